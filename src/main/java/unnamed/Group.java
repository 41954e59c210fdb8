/*
 * Keeps points laid out relative to an origin, with their bounding box computed once from those
 * local points. worldBounds offsets that box by the origin. moveTo shifts the origin and every
 * added child by one offset, then moves the group's id in the world's static grid from the old box
 * to the new one.
 */
package unnamed;

public final class Group
{
	public Point[] parts;
	public Point origin;
	private PhysicsWorld owner;
	public Point[] children;
	public int childCount;
	public int[] bounds;
	private int[] boundsBuf;
	public int id;
	
	public Group(PhysicsWorld world, Point[] geom, Point pos) {
		owner = world;
		parts = geom;
		origin = pos;
		childCount = 0;
		bounds = new int[4];
		boundsBuf = new int[4];
		// Starts inverted so the first point sets every side; with no parts the box stays
		// inverted.
		bounds[1] = bounds[0] = Integer.MAX_VALUE;
		bounds[3] = bounds[2] = Integer.MIN_VALUE;
		for(int i = 0; i < parts.length; i++) {
			if(parts[i].x < bounds[0]) {
				bounds[0] = parts[i].x;
			}
			if(parts[i].x > bounds[2]) {
				bounds[2] = parts[i].x;
			}
			if(parts[i].y < bounds[1]) {
				bounds[1] = parts[i].y;
			}
			if(parts[i].y > bounds[3]) {
				bounds[3] = parts[i].y;
			}
		}
	}
	
	public final int[] worldBounds() {
		// One buffer is reused, so the next call overwrites an earlier result.
		boundsBuf[0] = bounds[0] + origin.x;
		boundsBuf[1] = bounds[1] + origin.y;
		boundsBuf[2] = bounds[2] + origin.x;
		boundsBuf[3] = bounds[3] + origin.y;
		return boundsBuf;
	}
	
	public final void moveTo(Point target) {
		Point offset = target.minus(origin);
		for(int i = 0; i < childCount; i++) {
			children[i].add(offset);
		}
		// A copy is needed because origin is shifted in place below, while the grid still needs
		// the old box.
		Point oldPos = new Point(origin);
		origin.add(offset);
		PhysicsWorld world;
		// Skipped while the world has no static grid.
		if((world = owner).staticGrid != null) {
			world.staticGrid.relocate(id, bounds[0] + oldPos.x, bounds[1] + oldPos.y,
					bounds[2] + oldPos.x, bounds[3] + oldPos.y, bounds[0] + origin.x, bounds[1]
							+ origin.y, bounds[2] + origin.x, bounds[3] + origin.y);
		}
	}
	
	public final void addChild(Point child) {
		if(children == null) {
			// Eight slots at first, doubling when full: the ninth child grows the array to 16.
			children = new Point[8];
		} else if(childCount == children.length) {
			Point[] larger = new Point[childCount << 1];
			System.arraycopy(children, 0, larger, 0, childCount);
			children = larger;
		}
		children[childCount++] = child;
	}
}
