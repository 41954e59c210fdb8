package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A soft body: a ring of points held in shape by springs, with the sticky
 * constraints it makes where it touches things.
 * kind: 1 a rider, 3 an actor, 4 an actor a rider can climb.
 * flags: 1 sticky now, 2 slick, 8 able to stick, 16 in the world's contact list.
 * contactFlags: 1 touched anything, 2 touched the map or a group, 4 the map, 8 a group.
 * The ring runs clockwise on the screen, so that its area (tilt) is positive.
 */
public final class Collider
{
	/** A sticky contact stretched further than this lets go, so that a sticky body can crawl. */
	private static final int BREAK_LENGTH = 3072;
	/** The sticky constraints a body can hold at once. */
	private static final int MAX_CONSTRAINTS = 24;
	/** Passes over the shape springs in a step. */
	private static final int PASSES = 2;
	public int kind;
	public Object owner;
	public int collisionType;
	public int flags;
	public int contactFlags;
	public int friction = 1024;
	public int index;
	public int gravityScale = 1024;
	public boolean paused;
	public int size;
	public Entity[] points;
	public Constraint[] constraints;
	public int constraintCount;
	/** The springs that hold the shape. */
	public Constraint[] pairs;
	/** Rider lets go of these when it rebuilds its body; this solver keeps nothing in them. */
	public Constraint[] contacts;
	public Point anchor;
	public Point hinge;
	public int[] pairIndex;
	public int[] pairCount;
	public Point hook;
	public Point joint;
	public Entity[] nodes = new Entity[0];
	public Vector springs = new Vector();
	public Collider[] linked;
	private Vector links;
	private int[] box = new int[4];
	/** The bounds last marked in the world's body grid. */
	final int[] marked = new int[4];
	private boolean round;
	private boolean fixed;
	private int stiffness = 1024;
	private int braces = -1;
	private int pressure = -1;
	
	public Collider(int kind, boolean sticky, boolean round, boolean fixed, boolean slick) {
		this.kind = kind;
		this.round = round;
		this.fixed = fixed;
		if(sticky) {
			flags |= 8;
		}
		if(slick) {
			flags |= 2;
		}
	}
	
	/** Makes the ring of points, one per shape point, each of the given mass. */
	public final void setShape(Point[] shape, int mass) {
		points = new Entity[shape.length];
		for(int i = 0; i < shape.length; i++) {
			points[i] = new Entity(new Point(shape[i]), fixed ? Integer.MAX_VALUE : mass);
		}
		constraints = new Constraint[MAX_CONSTRAINTS];
		constraintCount = 0;
	}
	
	/**
	 * friction against the map and other bodies, stiffness of the edges, stiffness of
	 * the cross braces and of the pressure that keeps the area (all 1024 = full, -1 default).
	 */
	public final void setLimits(int friction, int stiffness, int braces, int pressure) {
		this.friction = friction;
		this.stiffness = stiffness;
		this.braces = braces;
		this.pressure = pressure;
	}
	
	/**
	 * Builds the springs that hold the shape: the edges, cross braces (soft for a
	 * round body, rigid for a box) and springs from each inner node to every point;
	 * size becomes the area at rest.
	 */
	public final void commit() {
		if(braces == -1) {
			braces = round ? stiffness >> 2 : stiffness;
		}
		if(pressure == -1) {
			pressure = round ? stiffness >> 1 : 0;
		}
		int count = points.length;
		Vector built = new Vector();
		for(int i = 0; i < count; i++) {
			built.addElement(spring(points[i], points[(i + 1) % count], stiffness));
		}
		int half = count >> 1;
		for(int i = 0; i < count; i++) {
			if(count > 4) {
				built.addElement(spring(points[i], points[(i + 2) % count], braces));
			}
			if(i < half) {
				built.addElement(spring(points[i], points[i + half], braces));
			}
			if(!round && count > 8) {
				built.addElement(spring(points[i], points[(i + (count >> 2)) % count], braces));
			}
		}
		for(int n = 0; n < nodes.length; n++) {
			if((nodes[n].flags & 32) != 0) {
				for(int i = 0; i < count; i++) {
					built.addElement(spring(nodes[n], points[i], braces));
				}
			}
		}
		pairs = new Constraint[built.size()];
		built.copyInto(pairs);
		size = tilt();
	}
	
	private static Constraint spring(Entity a, Entity b, int stiffness) {
		return new Constraint(a, b, stiffness, 2048, Geometry.length(b.pos.x - a.pos.x, b.pos.y - a.pos.y));
	}
	
	/** Starts the body at rest and makes its bounds right. */
	public final void finish() {
		for(int i = 0; i < points.length; i++) {
			points[i].oldPos.set(points[i].pos);
			points[i].delta.set(0, 0);
		}
		System.arraycopy(bounds(), 0, marked, 0, 4);
	}
	
	/** The bounds of the points: left, top, right, bottom. */
	public final int[] bounds() {
		if(points == null) {
			return box;
		}
		box[0] = box[1] = Integer.MAX_VALUE;
		box[2] = box[3] = Integer.MIN_VALUE;
		for(int i = 0; i < points.length; i++) {
			Point p = points[i].pos;
			if(p.x < box[0]) {
				box[0] = p.x;
			}
			if(p.x > box[2]) {
				box[2] = p.x;
			}
			if(p.y < box[1]) {
				box[1] = p.y;
			}
			if(p.y > box[3]) {
				box[3] = p.y;
			}
		}
		return box;
	}
	
	/** The mean of the points. */
	public final Point center() {
		long x = 0;
		long y = 0;
		for(int i = 0; i < points.length; i++) {
			x += points[i].pos.x;
			y += points[i].pos.y;
		}
		return new Point((int) (x / points.length), (int) (y / points.length));
	}
	
	/** The mean speed of the points, in units a tick. */
	public final Point velocity() {
		long x = 0;
		long y = 0;
		for(int i = 0; i < points.length; i++) {
			x += points[i].pos.x - points[i].oldPos.x;
			y += points[i].pos.y - points[i].oldPos.y;
		}
		return new Point((int) (x / points.length), (int) (y / points.length));
	}
	
	/** The squared speed of the centre. */
	public final long energy() {
		Point v = velocity();
		return (long) v.x * v.x + (long) v.y * v.y;
	}
	
	public final int speed() {
		return velocity().length();
	}
	
	/** The signed area of the ring now, in units squared over 1024. */
	public final int tilt() {
		long twice = 0;
		for(int i = 0, j = points.length - 1; i < points.length; j = i++) {
			twice += (long) points[j].pos.x * points[i].pos.y - (long) points[i].pos.x * points[j].pos.y;
		}
		return (int) (twice >> 11);
	}
	
	/** Whether the point lies inside the ring. */
	public final boolean contains(Point p) {
		boolean inside = false;
		for(int i = 0, j = points.length - 1; i < points.length; j = i++) {
			Point a = points[i].pos;
			Point b = points[j].pos;
			if((a.y > p.y) != (b.y > p.y)
				&& p.x < a.x + (long) (b.x - a.x) * (p.y - a.y) / (b.y - a.y)) {
				inside = !inside;
			}
		}
		return inside;
	}
	
	public final boolean isGrounded() {
		return (contactFlags & 2) != 0;
	}
	
	/** Adds v to the velocity of every point. */
	public final void push(Point v) {
		for(int i = 0; i < points.length; i++) {
			Entity p = points[i];
			if(p.mass != Integer.MAX_VALUE) {
				p.oldPos.x -= v.x;
				p.oldPos.y -= v.y;
			}
		}
	}
	
	/**
	 * Buoyancy: the points below surfaceY are lifted, up to four times force when 16 px
	 * deep, and lose the share 1 / 2^damping of their vertical speed (of all their speed
	 * when flag is set).
	 */
	public final void steer(int surfaceY, int force, int damping, boolean flag) {
		for(int i = 0; i < points.length; i++) {
			Entity p = points[i];
			int depth = p.pos.y - surfaceY;
			if(depth <= 0 || p.mass == Integer.MAX_VALUE || p.mass == 0) {
				continue;
			}
			if(depth > 16384) {
				depth = 16384;
			}
			p.delta.y -= (int) ((long) force * depth >> 12);
			p.oldPos.y += (p.pos.y - p.oldPos.y) >> damping;
			if(flag) {
				p.oldPos.x += (p.pos.x - p.oldPos.x) >> damping;
			}
		}
	}
	
	/** Holds a sticky constraint; false when there is no room for it. */
	public final boolean addConstraint(Constraint c) {
		if(constraints == null || constraintCount == constraints.length) {
			return false;
		}
		c.body = this;
		constraints[constraintCount++] = c;
		return true;
	}
	
	/** Drops one sticky constraint, keeping the others in order. */
	/** Drops every sticky constraint. */
	public final void release() {
		for(int i = 0; i < constraintCount; i++) {
			Constraint c = constraints[i];
			constraints[i] = null;
			c.release();
		}
		constraintCount = 0;
		for(int i = 0; i < points.length; i++) {
			points[i].flags &= ~12;
		}
	}
	
	/** Holds still while the owner is dead: no leftover pushes, nothing held. */
	public final void freeze() {
		for(int i = 0; i < points.length; i++) {
			points[i].delta.set(0, 0);
		}
		if(constraints != null) {
			release();
		}
	}
	
	/** Forgets the contacts of the last step and makes the bounds follow the points again. */
	public final void thaw() {
		contactFlags = 0;
		bounds();
	}
	
	/** Adds a spring attachment node. */
	public final void addNode(Entity node) {
		Entity[] grown = new Entity[nodes.length + 1];
		System.arraycopy(nodes, 0, grown, 0, nodes.length);
		grown[nodes.length] = node;
		nodes = grown;
	}
	
	/** Notes a body that moves with this one; buildLinks makes the list. */
	public final void link(Collider other) {
		if(other == null || other == this) {
			return;
		}
		if(links == null) {
			links = new Vector();
		}
		if(!links.contains(other)) {
			links.addElement(other);
		}
	}
	
	public final void buildLinks() {
		linked = new Collider[links == null ? 0 : links.size()];
		if(links != null) {
			links.copyInto(linked);
		}
	}
	
	/** One step of the shape: springs and pressure, then the sticky constraints, which break when overstretched. */
	final void solve() {
		for(int pass = 0; pass < PASSES; pass++) {
			// every other pass runs backwards, so that the order leaves no twist
			for(int i = 0; i < pairs.length; i++) {
				pairs[(pass & 1) == 0 ? i : pairs.length - 1 - i].solve();
			}
			if(pressure != 0) {
				keepArea();
			}
		}
		int kept = 0;
		for(int i = 0; i < constraintCount; i++) {
			Constraint c = constraints[i];
			if(c.body == this && c.stretch() > BREAK_LENGTH) {
				c.release();
			}
			if(c.body == this) {
				c.solve();
				constraints[kept++] = c;
			}
		}
		for(int i = kept; i < constraintCount; i++) {
			constraints[i] = null;
		}
		constraintCount = kept;
	}
	
	/** Rolling resistance: takes the share 1 / 2^shift of the spin about the centre away. */
	final void brake(int shift) {
		Point c = center();
		long spin = 0;
		long inertia = 0;
		for(int i = 0; i < points.length; i++) {
			Entity p = points[i];
			long rx = p.pos.x - c.x;
			long ry = p.pos.y - c.y;
			spin += rx * (p.pos.y - p.oldPos.y) - ry * (p.pos.x - p.oldPos.x);
			inertia += rx * rx + ry * ry;
		}
		if(inertia == 0) {
			return;
		}
		for(int i = 0; i < points.length; i++) {
			Entity p = points[i];
			if(p.mass != Integer.MAX_VALUE && p.mass != 0) {
				// the point's share of the spin is (-ry, rx) times spin / inertia
				p.oldPos.x -= (int) ((p.pos.y - c.y) * spin / inertia >> shift);
				p.oldPos.y += (int) ((p.pos.x - c.x) * spin / inertia >> shift);
			}
		}
	}
	
	/**
	 * After the collisions: the rigid springs once more, with the points on the map held,
	 * so that what rests on the ground keeps its shape instead of sinking into itself.
	 */
	final void settle() {
		for(int pass = 0, passes = round ? 1 : PASSES; pass < passes; pass++) {
			for(int i = 0; i < pairs.length; i++) {
				if(pairs[i].stiffness >= 1024) {
					pairs[i].solve(2);
				}
			}
		}
	}
	
	/** Pushes the points out along the ring's normals, or in, towards the area at rest: a force, it leaves pos alone. */
	private void keepArea() {
		int count = points.length;
		long twice = 0;
		long sum = 0;
		for(int i = 0, j = count - 1; i < count; j = i++) {
			twice += (long) points[j].pos.x * points[i].pos.y - (long) points[i].pos.x * points[j].pos.y;
		}
		long rest = (long) size << 11;
		long missing = (rest - twice) * pressure / 1024;
		// the harder it is squeezed, the harder it pushes back
		if(missing > 0 && rest > 0) {
			missing += missing * (((rest - twice) << 10) / rest) >> 8;
		}
		for(int i = 0; i < count; i++) {
			if(points[i].mass != Integer.MAX_VALUE && points[i].mass != 0) {
				Point next = points[(i + 1) % count].pos;
				Point prev = points[(i + count - 1) % count].pos;
				long gx = next.y - prev.y;
				long gy = prev.x - next.x;
				sum += gx * gx + gy * gy;
			}
		}
		if(missing == 0 || sum == 0) {
			return;
		}
		for(int i = 0; i < count; i++) {
			Entity p = points[i];
			if(p.mass != Integer.MAX_VALUE && p.mass != 0) {
				Point next = points[(i + 1) % count].pos;
				Point prev = points[(i + count - 1) % count].pos;
				p.oldPos.x -= (int) (missing * (next.y - prev.y) / sum);
				p.oldPos.y -= (int) (missing * (prev.x - next.x) / sum);
			}
		}
	}
	
	/** Whether something moved a resting point since the body was last stepped. */
	final boolean disturbed() {
		for(int i = 0; i < points.length; i++) {
			if(points[i].pos.x != points[i].oldPos.x || points[i].pos.y != points[i].oldPos.y) {
				return true;
			}
		}
		return false;
	}
	
	/** Fills the ring in pixels, minus offset, as a fan of triangles from its centre. */
	public final void draw(Graphics g, Point offset, int color) {
		Point c = center();
		int cx = (c.x >> 10) - offset.x;
		int cy = (c.y >> 10) - offset.y;
		g.setColor(color);
		Point last = points[points.length - 1].pos;
		int lastX = (last.x >> 10) - offset.x;
		int lastY = (last.y >> 10) - offset.y;
		for(int i = 0; i < points.length; i++) {
			int x = (points[i].pos.x >> 10) - offset.x;
			int y = (points[i].pos.y >> 10) - offset.y;
			g.fillTriangle(cx, cy, lastX, lastY, x, y);
			lastX = x;
			lastY = y;
		}
	}
}
