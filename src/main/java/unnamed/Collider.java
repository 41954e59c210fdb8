package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A soft body: a ring of points held in shape by springs, with the sticky
 * constraints it makes where it touches things.
 * kind: 1 a rider, 3 an actor, 4 an actor a rider can climb.
 * flags: 1 sticky now, 2 slick, 8 able to stick, 16 in the world's contact list.
 * contactFlags: 1 touched anything, 2 touched the map or a group, 4 the map, 8 a group.
 */
public final class Collider
{
	public int kind;
	public Object owner;
	public int collisionType;
	public int flags;
	public int contactFlags;
	public int friction;
	public int index;
	public int gravityScale = 1024;
	public boolean paused;
	public int size;
	public Entity[] points;
	public Constraint[] constraints;
	public int constraintCount;
	public Constraint[] contacts;
	public Point anchor;
	public Point hinge;
	public Constraint[] pairs;
	public int[] pairIndex;
	public int[] pairCount;
	public Point hook;
	public Point joint;
	public Entity[] nodes;
	public Vector springs = new Vector();
	public Collider[] linked;
	private Vector links;
	private int[] box = new int[4];
	
	public Collider(int kind, boolean sticky, boolean round, boolean fixed, boolean slick) {
		this.kind = kind;
		// TODO
	}
	
	public final void setShape(Point[] shape, int mass) {
		// TODO
	}
	
	public final void setLimits(int friction, int stiffness, int minX, int maxX) {
		// TODO
	}
	
	public final void commit() {
		// TODO
	}
	
	public final void finish() {
		// TODO
	}
	
	public final int[] bounds() {
		return box; // TODO
	}
	
	public final Point center() {
		return new Point(); // TODO
	}
	
	public final Point velocity() {
		return new Point(); // TODO
	}
	
	public final long energy() {
		return 0; // TODO
	}
	
	public final int speed() {
		return 0; // TODO
	}
	
	public final int tilt() {
		return 0; // TODO
	}
	
	public final boolean contains(Point p) {
		return false; // TODO
	}
	
	public final boolean isGrounded() {
		return false; // TODO
	}
	
	public final void push(Point v) {
		// TODO
	}
	
	public final void steer(int surfaceY, int force, int damping, boolean flag) {
		// TODO
	}
	
	public final boolean addConstraint(Constraint c) {
		return false; // TODO
	}
	
	public final void release() {
		// TODO
	}
	
	public final void freeze() {
		// TODO
	}
	
	public final void thaw() {
		// TODO
	}
	
	public final void addNode(Entity node) {
		// TODO
	}
	
	public final void link(Collider other) {
		// TODO
	}
	
	public final void buildLinks() {
		// TODO
	}
	
	public final void draw(Graphics g, Point offset, int color) {
		// TODO
	}
}
