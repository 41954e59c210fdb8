package unnamed;

public final class Link
{
	public Entity from;
	public Entity to;
	public short cost;
	
	public Link(Entity o1, Entity o2, int cost) {
		from = o1;
		to = o2;
		this.cost = (short) cost;
	}
}
