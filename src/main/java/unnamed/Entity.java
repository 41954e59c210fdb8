package unnamed;

/**
 * A point mass moved by Verlet integration: its velocity is pos - oldPos.
 * A mass of Integer.MAX_VALUE is fixed, a mass of 0 is moved only by its owner.
 * Flags: 1 touched something this step, 2 touched the map, 4 held by a sticky
 * constraint, 8 held to the map, 16 hidden, 32 spring node, 64 touched a moving group.
 */
public final class Entity
{
	public Point pos;
	public Point oldPos;
	public Point delta;
	public int mass;
	public int flags;
	
	public Entity(Point position, int mass) {
		pos = position;
		oldPos = new Point(position);
		delta = new Point();
		this.mass = mass;
	}
}
