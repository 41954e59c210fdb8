package unnamed;

import java.util.Random;

/**
 * Fixed-point helpers shared by the world, the riders and the units.
 * Bounds are int[4] arrays: left, top, right, bottom.
 */
public final class Geometry
{
	private static final Random random = new Random();
	
	/** Whether the point lies inside the bounds. */
	public static boolean boundsContain(int[] bounds, Point p) {
		return p.x >= bounds[0] && p.x <= bounds[2] && p.y >= bounds[1] && p.y <= bounds[3];
	}
	
	/** Whether the two bounds overlap. */
	public static boolean overlaps(int[] a, int[] b) {
		return a[0] <= b[2] && a[2] >= b[0] && a[1] <= b[3] && a[3] >= b[1];
	}
	
	/** Whether the two points are within a pixel of each other. */
	public static boolean samePosition(Point a, Point b) {
		int dx = a.x - b.x;
		int dy = a.y - b.y;
		return dx > -1024 && dx < 1024 && dy > -1024 && dy < 1024;
	}
	
	/** The length of the vector (x, y), never 0 so that it can divide. */
	public static int length(int x, int y) {
		long length = (long) Math.sqrt((double) x * x + (double) y * y);
		return length == 0 ? 1 : (int) length;
	}
	
	/** A random number from min to max, both included. */
	public static int randomInt(int min, int max) {
		if(max <= min) {
			return min;
		}
		return min + random.nextInt(max - min + 1);
	}
	
	/** The angle brought into the range from 0 to a full turn. */
	public static int wrap(int angle) {
		angle %= 6588397;
		return angle < 0 ? angle + 6588397 : angle;
	}
	
	/** count points on a circle of the given radius in pixels, around the origin. */
	public static Point[] ringPoints(int radius, int count) {
		Point[] ring = new Point[count];
		for(int i = 0; i < count; i++) {
			ring[i] = new Point((int) (6588397L * i / count), radius, true);
		}
		return ring;
	}
}
