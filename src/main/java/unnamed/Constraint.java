package unnamed;

/**
 * A spring from the entity from to another entity, to a fixed point (lock) or to a
 * place along the edge of another body (link). type 1 is a rope that only pulls.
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
	
	public final void release() {
		// TODO
	}
}
