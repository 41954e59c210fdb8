package unnamed;

/**
 * A moving platform: a group of the world that travels between two nodes.
 * state 0 rests, 1 travels from A to B and back; route + 1 is its speed in pixels a tick.
 */
public final class Joint
{
	public Game game;
	public Group path;
	public boolean locked;
	/** 1: the platform is not drawn. */
	public int hide;
	private Point nodeA;
	private Point nodeB;
	private int speed;
	private int length;
	private byte state;
	/** The distance travelled from A, in units. */
	private int progress;
	private int direction = 1;
	
	/**
	 * Positions and lengths are in units, 1024 to a pixel.
	 */
	public Joint(Game game, byte route, Point nodeA, Point nodeB, int hide) {
		this.game = game;
		// The nodes are copied, so later changes to the caller's points do not move the route.
		this.nodeA = new Point(nodeA);
		this.nodeB = new Point(nodeB);
		this.hide = hide;
		// A route of 2 gives 3 pixels a tick (3072 units); a route of 0 or less gives 1 pixel.
		speed = (route > 0 ? route + 1 : 1) << 10;
		length = Geometry.length(nodeB.x - nodeA.x, nodeB.y - nodeA.y);
		// The platform is a 32-pixel square (32768 units) whose outline ends back at its first
		// point.
		Point[] square = { new Point(0, 0), new Point(32768, 0), new Point(32768, 32768), new Point(0, 32768),
			new Point(0, 0) };
		path = new Group(game.world, square, new Point(nodeA));
		if(game.world != null && game.world.enabled) {
			game.world.addStaticBody(path);
		}
	}
	
	/** Sets the state, with the platform progress units along its way from A. */
	public final void setState(byte state, int progress) {
		this.state = state;
		// Progress is clamped to 0..length.
		this.progress = progress < 0 ? 0 : progress > length ? length : progress;
		place();
	}
	
	/** Puts the platform back at A, or progress units from it, heading for B in the given state. */
	public final void reset(byte state, int progress) {
		direction = 1;
		setState(state, progress);
	}
	
	/** Moves the platform a step along its way, turning back at either end. */
	public final void update() {
		// A length of 0 or 1 unit never moves, which also keeps place from dividing by it.
		if(state != 1 || locked || length <= 1) {
			return;
		}
		progress += speed * direction;
		if(progress >= length) {
			progress = length;
			direction = -1;
		} else if(progress <= 0) {
			progress = 0;
			direction = 1;
		}
		place();
	}
	
	private void place() {
		// along is the share of the way covered, in 1024ths, and long keeps progress << 10 from
		// overflowing. Halfway gives 512, placing the platform at A plus half of B - A.
		long along = length <= 1 ? 0 : ((long) progress << 10) / length;
		path.moveTo(new Point(nodeA.x + (int) ((nodeB.x - nodeA.x) * along >> 10),
			nodeA.y + (int) ((nodeB.y - nodeA.y) * along >> 10)));
	}
}
