package unnamed;

/**
 * A spring from the entity from to another entity, to a fixed point (lock) or to a
 * place along the edge of another body (link). type 1 is a rope that only pulls.
 * stiffness: 1024 is rigid, the ends are moved back at once; below that it is a spring
 * that changes their speed by stiffness / 1024 of the stretch each solve;
 * damping: the share of their speed along it taken away each solve, over 32768;
 * length: -1 takes the length at the first solve, 0 pulls the ends together.
 */
public final class Constraint
{
	public Entity from;
	public Entity to;
	public Point lock;
	public Link link;
	public int stiffness;
	public int damping;
	public int length;
	public int type;
	/** The body that holds this constraint among its sticky ones, or null. */
	Collider body;
	
	public Constraint(Entity from, Entity to, int stiffness, int damping, int length) {
		this.from = from;
		this.to = to;
		this.stiffness = stiffness;
		this.damping = damping;
		this.length = length;
	}
	
	public Constraint(Entity from, Point lock, int stiffness, int damping, int length) {
		this(from, (Entity) null, stiffness, damping, length);
		this.lock = lock;
	}
	
	public Constraint(Entity from, Link link, int stiffness, int damping, int length) {
		this(from, (Entity) null, stiffness, damping, length);
		this.link = link;
	}
	
	/** Lets go: the body that holds it drops it at its next solve, and its ends are free. */
	public final void release() {
		body = null;
		from.flags &= ~12;
		if(to != null) {
			to.flags &= ~12;
		}
	}
	
	/** The distance between the ends, in units. */
	public final int stretch() {
		Point target = target();
		return Geometry.length(target.x - from.pos.x, target.y - from.pos.y);
	}
	
	/** Pulls the ends towards the rest length, then damps their speed along the spring. */
	public final void solve() {
		solve(0);
	}
	
	/** The same, with the ends whose flags share a bit with pinned held in place. */
	final void solve(int pinned) {
		Point target = target();
		int dx = target.x - from.pos.x;
		int dy = target.y - from.pos.y;
		int distance = Geometry.length(dx, dy);
		if(length == -1) {
			length = distance;
		}
		int error = distance - length;
		if(error < 0 && type == 1) {
			return;
		}
		// shares of the correction: fixed and owner-moved ends take none
		int massA = mass(from, pinned);
		int massB;
		if(to != null) {
			massB = mass(to, pinned);
		} else if(link != null) {
			massB = mass(link.from, pinned) == 0 || mass(link.to, pinned) == 0 ? 0 : mass(link.from, pinned) + mass(link.to, pinned) >> 1;
		} else {
			massB = 0;
		}
		if(massA == 0 && massB == 0) {
			return;
		}
		int shareA = massA == 0 ? 0 : massB == 0 ? 1024 : (int) (((long) massB << 10) / ((long) massA + massB));
		int shareB = massA == 0 ? 1024 : 1024 - shareA;
		int nx = (int) ((long) dx * 1024 / distance);
		int ny = (int) ((long) dy * 1024 / distance);
		int pull = (int) ((long) error * stiffness / 1024);
		int vx = from.pos.x - from.oldPos.x;
		int vy = from.pos.y - from.oldPos.y;
		if(to != null) {
			vx -= to.pos.x - to.oldPos.x;
			vy -= to.pos.y - to.oldPos.y;
		} else if(link != null) {
			vx -= (link.from.pos.x - link.from.oldPos.x) + (link.to.pos.x - link.to.oldPos.x) >> 1;
			vy -= (link.from.pos.y - link.from.oldPos.y) + (link.to.pos.y - link.to.oldPos.y) >> 1;
		}
		// the closing speed, negative when the ends part
		int speed = (int) (((long) vx * nx + (long) vy * ny) / 1024);
		int brake = (int) ((long) speed * damping / 32768);
		// a rigid constraint moves the ends, a softer one pulls on their speed like a spring
		if(stiffness < 1024) {
			brake -= pull;
			pull = 0;
		}
		if(shareA != 0) {
			move(from, nx, ny, pull * shareA / 1024, -brake * shareA / 1024);
		}
		if(shareB != 0) {
			int push = -pull * shareB / 1024;
			int slow = brake * shareB / 1024;
			if(to != null) {
				move(to, nx, ny, push, slow);
			} else if(link != null) {
				int along = link.cost;
				move(link.from, nx, ny, push * (1024 - along) / 1024, slow * (1024 - along) / 1024);
				move(link.to, nx, ny, push * along / 1024, slow * along / 1024);
			}
		}
	}
	
	/** The other end: the entity, the lock or the place along the linked edge. */
	private Point target() {
		if(to != null) {
			return to.pos;
		}
		if(link != null) {
			Point a = link.from.pos;
			Point b = link.to.pos;
			return new Point(a.x + (int) ((long) (b.x - a.x) * link.cost >> 10), a.y + (int) ((long) (b.y - a.y) * link.cost >> 10));
		}
		return lock;
	}
	
	/** The mass that shares a correction, 0 when the entity is fixed, pinned or moved only by its owner. */
	private static int mass(Entity e, int pinned) {
		return e.mass == Integer.MAX_VALUE || (e.flags & pinned) != 0 ? 0 : e.mass;
	}
	
	/** Moves e along the normal by offset and changes its speed along it by boost. */
	private static void move(Entity e, int nx, int ny, int offset, int boost) {
		if(e.mass == Integer.MAX_VALUE || e.mass == 0) {
			return;
		}
		e.pos.x += nx * offset / 1024;
		e.pos.y += ny * offset / 1024;
		e.oldPos.x -= nx * boost / 1024;
		e.oldPos.y -= ny * boost / 1024;
	}
}
