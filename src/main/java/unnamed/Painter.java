package unnamed;

import javax.microedition.lcdui.Graphics;

/** Draws the outline of a rider's body, width pixels outside its points. */
public final class Painter
{
	public Painter(byte width, int count) {
		// TODO
	}
	
	public final void track(Entity[] points, Point center) {
		// TODO
	}
	
	public final void draw(Graphics g, int color) {
		// TODO
	}
}
