package unnamed;

/**
 * A fixed-point vector: 1024 = 1.0, a pixel is 1024 units and a tile 32768.
 * Angles are in 2^20 fixed-point radians (a full turn is 6588397).
 */
public final class Point
{
	public static final Point ORIGIN = new Point();
	public int x;
	public int y;
	
	public Point() {
	}
	
	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}
	
	public Point(Point p) {
		x = p.x;
		y = p.y;
	}
	
	/**
	 * A vector of the given length pointing at the given angle; when
	 * inPixels is set the length is in pixels rather than in units.
	 */
	public Point(int angle, long length, boolean inPixels) {
		if(inPixels) {
			length <<= 10;
		}
		double a = angle / 1048576.0;
		x = (int) (Math.cos(a) * length);
		y = (int) (Math.sin(a) * length);
	}
	
	public final void set(int x, int y) {
		this.x = x;
		this.y = y;
	}
	
	public final void set(Point p) {
		x = p.x;
		y = p.y;
	}
	
	public final void add(Point p) {
		x += p.x;
		y += p.y;
	}
	
	public final void addXY(int dx, int dy) {
		x += dx;
		y += dy;
	}
	
	public final Point plus(Point p) {
		return new Point(x + p.x, y + p.y);
	}
	
	public final Point minus(Point p) {
		return new Point(x - p.x, y - p.y);
	}
	
	public final void scale(int factor) {
		x = (int) ((long) x * factor >> 10);
		y = (int) ((long) y * factor >> 10);
	}
	
	public final int dot(Point p) {
		return (int) ((long) x * p.x + (long) y * p.y >> 10);
	}
	
	public final boolean isZero() {
		return x == 0 && y == 0;
	}
	
	public final int length() {
		return Geometry.length(x, y);
	}
	
	/** The squared length, in units squared over 1024. */
	public final long lengthSquared() {
		return (long) x * x + (long) y * y >> 10;
	}
	
	public final void setLength(int length) {
		int current = length();
		if(current != 0) {
			x = (int) ((long) x * length / current);
			y = (int) ((long) y * length / current);
		}
	}
	
	public final void normalize() {
		setLength(1024);
	}
	
	/** The angle of this vector, from 0 up to a full turn. */
	public final int angle() {
		return Geometry.wrap((int) (Math.atan2(y, x) * 1048576.0));
	}
}
