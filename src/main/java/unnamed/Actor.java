package unnamed;

/** A block of the level that falls, can be pushed and holds springs: nine types, laid out in tiles. */
public final class Actor
{
	public Game game;
	public byte kind;
	public Collider body;
	private int tileX;
	private int tileY;
	
	public Actor(Game game, byte kind, int tileX, int tileY) {
		this.game = game;
		this.kind = kind;
		this.tileX = tileX;
		this.tileY = tileY;
	}
	
	public static void loadTypes() {
		// TODO
	}
	
	public final void createBody() {
		// TODO
	}
	
	public final void wake() {
		// TODO
	}
}
