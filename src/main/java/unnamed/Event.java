package unnamed;

/**
 * A round particle of the world: one entity with a radius.
 * type tells its owner to the world's handlers: 2 and 5 a unit's parts, 6 a dead rider's pieces.
 * charge is its friction against the map, which units also use as a counter once they stop moving freely.
 */
public final class Event
{
	public Entity entity;
	public int radius;
	public int charge = 512;
	public int type;
	public Object owner;
	public Event linked;
	public int index;
	public int[] limits = new int[4];
	public boolean dirty;
	public boolean spawned;
	
	public Event(Entity entity, int radius) {
		this.entity = entity;
		this.radius = radius;
	}
	
	/** The bounds of the particle, in the array limits. */
	public final int[] bounds() {
		limits[0] = entity.pos.x - radius;
		limits[1] = entity.pos.y - radius;
		limits[2] = entity.pos.x + radius;
		limits[3] = entity.pos.y + radius;
		return limits;
	}
	
	/** Moves the particle by the given offset, which adds to its velocity. */
	public final void moveBy(Point offset) {
		entity.pos.add(offset);
		dirty = true;
	}
}
