package unnamed;

/** A tile that sets its joint going when a body or a particle touches it. */
public final class Trigger
{
	public Game game;
	public byte type;
	public Joint joint;
	public int tileX;
	public int tileY;
	public boolean triggered;
	private boolean started;
	
	public Trigger(Game game, byte type, Joint joint, int tileX, int tileY) {
		this.game = game;
		this.type = type;
		this.joint = joint;
		this.tileX = tileX;
		this.tileY = tileY;
	}
	
	/** The first tick after something touched the tile, the joint starts. */
	public final void update() {
		if(triggered && !started) {
			started = true;
			joint.setState((byte) 1, 0);
		}
	}
}
