package unnamed;

/** A moving platform: a group of the world that travels between two nodes. */
public final class Joint
{
	public Game game;
	public Group path;
	public boolean locked;
	
	public Joint(Game game, byte route, Point nodeA, Point nodeB, int hide) {
		this.game = game;
		// TODO
	}
	
	public final void setState(byte state, int progress) {
		// TODO
	}
	
	public final void reset(byte state, int progress) {
		// TODO
	}
}
