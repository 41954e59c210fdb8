package unnamed;

/** A block of the level that falls, can be pushed and holds springs: nine types, laid out in tiles. */
public final class Actor
{
	/** The mass of each point: twice a rider's, so that a rider can push a small block. */
	private static final int MASS = 2048;
	/** Width and height in tiles, by type. */
	private static int[][] sizes;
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
		if(sizes == null) {
			sizes = new int[][] { { 1, 1 }, { 3, 1 }, { 3, 1 }, { 1, 3 }, { 2, 2 }, { 1, 1 }, { 1, 3 }, { 2, 1 },
				{ 4, 1 } };
		}
	}
	
	/**
	 * Builds the block: a box whose bottom-left tile is (tileX, tileY), with points every
	 * half tile along its outline, 1 px inside it. Its nodes are the points at tile corners
	 * and, for blocks one tile wide, a node at the centre.
	 */
	public final void createBody() {
		loadTypes();
		int width = sizes[kind][0];
		int height = sizes[kind][1];
		int left = tileX << 15;
		int top = tileY - height + 1 << 15;
		int right = left + (width << 15);
		int bottom = top + (height << 15);
		Point[] shape = new Point[width + height << 2];
		int n = 0;
		// clockwise on the screen: along the top, down the right, back along the bottom, up the left
		for(int i = 0; i < width << 1; i++) {
			shape[n++] = new Point(left + (i << 14), top);
		}
		for(int i = 0; i < height << 1; i++) {
			shape[n++] = new Point(right, top + (i << 14));
		}
		for(int i = 0; i < width << 1; i++) {
			shape[n++] = new Point(right - (i << 14), bottom);
		}
		for(int i = 0; i < height << 1; i++) {
			shape[n++] = new Point(left, bottom - (i << 14));
		}
		for(int i = 0; i < shape.length; i++) {
			Point p = shape[i];
			p.x += p.x == left ? 1024 : p.x == right ? -1024 : 0;
			p.y += p.y == top ? 1024 : p.y == bottom ? -1024 : 0;
		}
		body = new Collider(kind == 5 || kind == 6 ? 4 : 3, false, false, false, false);
		body.owner = this;
		body.collisionType = 3;
		body.setShape(shape, MASS);
		body.setLimits(768, 1024, -1, -1);
		for(int i = 0; i < shape.length; i++) {
			Point p = body.points[i].pos;
			if((p.x - left + 1024 & 32767) <= 2048 && (p.y - top + 1024 & 32767) <= 2048) {
				body.addNode(body.points[i]);
			}
		}
		if(width == 1) {
			Entity middle = new Entity(new Point(left + right >> 1, top + bottom >> 1), MASS);
			middle.flags |= 32;
			body.addNode(middle);
		}
		body.commit();
		body.finish();
		body.paused = true;
		if(game.world != null && game.world.enabled) {
			game.world.addBody(body);
		}
	}
	
	/** Lets the block fall, with the blocks linked to it. */
	public final void wake() {
		if(!body.paused) {
			return;
		}
		body.paused = false;
		Collider[] linked = body.linked;
		for(int i = 0; linked != null && i < linked.length; i++) {
			if(linked[i].owner instanceof Actor) {
				((Actor) linked[i].owner).wake();
			}
		}
	}
}
