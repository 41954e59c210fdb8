package unnamed;

import com.zenvalin.blob.Main;

import javax.microedition.lcdui.Graphics;

/** The game's strings and the fonts that draw them. */
public final class Renderer
{
	public static byte fontStyle;
	private Main main;
	public boolean[] usedTypes = new boolean[256];
	
	public Renderer(Main main) {
		this.main = main;
	}
	
	public static void loadTables() {
		// TODO
	}
	
	public static void loadFonts() {
		// TODO
	}
	
	public static int fontHeight(int fontId) {
		return 12; // TODO
	}
	
	public static byte[] encodeText(int fontId, String text) {
		return text.getBytes(); // TODO
	}
	
	public static int textWidth(int fontId, byte[] text) {
		return 0; // TODO
	}
	
	public static void drawLabel(Graphics g, int style, byte[] text, int x, int y, int clipLeft, int clipRight, int clipTop) {
		// TODO
	}
	
	public final void prepare() {
		// TODO
	}
	
	public final void reset() {
		// TODO
	}
	
	public final void loadUsedTypes() {
		// TODO
	}
	
	public final byte getFontId(int id) {
		return 0; // TODO
	}
	
	public final int getWidth(int id) {
		return 0; // TODO
	}
	
	public final byte[] getLabel(int id) {
		return new byte[0]; // TODO
	}
	
	public final byte[] getLabelBytes(int level) {
		return new byte[0]; // TODO
	}
	
	public final String getString(int id) {
		return ""; // TODO
	}
}
