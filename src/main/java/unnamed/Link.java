/*
 * Pairs a source and a target entity with a cost stored as a short.
 */
package unnamed;

public final class Link
{
	public Entity from;
	public Entity to;
	public short cost;
	
	public Link(Entity from, Entity to, int cost) {
		this.from = from;
		this.to = to;
		this.cost = (short) cost;
	}
}
