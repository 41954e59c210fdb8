package unnamed;

import javax.microedition.lcdui.Graphics;

/** Draws the outline of a rider's body, width pixels outside its points. */
public final class Painter
{
	private int width;
	private int[] xs;
	private int[] ys;
	private int centerX;
	private int centerY;
	private int count;
	
	public Painter(byte width, int count) {
		this.width = width;
		xs = new int[count];
		ys = new int[count];
	}
	
	/** Takes the outline of the points, each pushed width pixels away from the centre. */
	public final void track(Entity[] points, Point center) {
		count = points.length < xs.length ? points.length : xs.length;
		centerX = center.x >> 10;
		centerY = center.y >> 10;
		for(int i = 0; i < count; i++) {
			Point p = points[i].pos;
			int dx = p.x - center.x;
			int dy = p.y - center.y;
			int length = Geometry.length(dx, dy);
			xs[i] = p.x + (int) (((long) dx * width << 10) / length) >> 10;
			ys[i] = p.y + (int) (((long) dy * width << 10) / length) >> 10;
		}
	}
	
	/** Fills the outline, as a fan of triangles from the centre. */
	public final void draw(Graphics g, int color) {
		if(count == 0) {
			return;
		}
		g.setColor(color);
		for(int i = 0, j = count - 1; i < count; j = i++) {
			g.fillTriangle(centerX, centerY, xs[j], ys[j], xs[i], ys[i]);
		}
	}
}
