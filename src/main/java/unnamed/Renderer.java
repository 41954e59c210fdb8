package unnamed;

import com.zenvalin.blob.Main;

import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The game's strings and the fonts that draw them. */
public final class Renderer
{
	public static byte fontStyle;
	private static String[] strings = new String[0];
	private static String[] labelStrings = new String[0];
	private static Font[] fonts;
	/** Label colours: selected, normal, option value selected, option value. */
	private static final int[] labelColors = { 0xFFFFFF, 0x9A9A9A, 0xFFD448, 0xB8943C };
	private Main main;
	public boolean[] usedTypes = new boolean[256];
	private byte[][] labels;
	
	public Renderer(Main main) {
		this.main = main;
	}
	
	/** Reads /labels.txt (menu labels and level names) and /strings.txt (texts and messages). */
	public static void loadTables() {
		labelStrings = readLines("/labels.txt");
		strings = readLines("/strings.txt");
	}
	
	/** Line n of the file is string n; a written \n is a line break. */
	private static String[] readLines(String name) {
		InputStream in = null;
		try {
			in = Main.openResource(name);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int count;
			while((count = in.read(chunk)) > 0) {
				buffer.write(chunk, 0, count);
			}
			String text = new String(buffer.toByteArray(), "UTF-8");
			Vector lines = new Vector();
			StringBuffer line = new StringBuffer();
			for(int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if(c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if(c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
					line.append('\n');
					i++;
				} else if(c != '\r' && c != '\uFEFF') {
					line.append(c);
				}
			}
			if(line.length() > 0) {
				lines.addElement(line.toString());
			}
			String[] table = new String[lines.size()];
			lines.copyInto(table);
			return table;
		}
		catch(Exception e) {
			Main.logError("loadTables:" + e.getClass() + ":" + e.getMessage());
			return new String[0];
		}
		finally {
			try {
				in.close();
			}
			catch(Exception e) {
			}
		}
	}
	
	/** Font 0 menu items, 1 body text, 2 titles; fontStyle picks the face. */
	public static void loadFonts() {
		int face = fontStyle == 1 ? Font.FACE_SYSTEM : fontStyle == 2 ? Font.FACE_MONOSPACE : Font.FACE_PROPORTIONAL;
		// made whole before it is shared: the screen may be painting meanwhile
		fonts = new Font[] { Font.getFont(face, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
			Font.getFont(face, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(face, Font.STYLE_BOLD, Font.SIZE_LARGE) };
	}
	
	public static Font getFont(int fontId) {
		if(fonts == null || fontId < 0 || fontId >= fonts.length) {
			return Font.getDefaultFont();
		}
		return fonts[fontId];
	}
	
	public static int fontHeight(int fontId) {
		return getFont(fontId).getHeight();
	}
	
	/** The text's ISO-8859-1 bytes; other characters become '?'. */
	public static byte[] encodeText(int fontId, String text) {
		byte[] bytes = new byte[text.length()];
		for(int i = 0; i < bytes.length; i++) {
			char c = text.charAt(i);
			bytes[i] = (byte) (c < 256 ? c : '?');
		}
		return bytes;
	}
	
	private static char[] toChars(byte[] text) {
		char[] chars = new char[text.length];
		for(int i = 0; i < chars.length; i++) {
			chars[i] = (char) (text[i] & 255);
		}
		return chars;
	}
	
	public static int textWidth(int fontId, byte[] text) {
		if(text == null || text.length == 0) {
			return 0;
		}
		return getFont(fontId).charsWidth(toChars(text), 0, text.length);
	}
	
	/**
	 * Draws a label in font 0, style 0 selected, 2 normal, 8 an option value. anchor is Graphics' horizontal
	 * anchor: 8 (RIGHT) ends the text at x, as Menu draws option values, in their own colour.
	 * The text is cut to clipLeft..clipRight.
	 */
	public static void drawLabel(Graphics g, int style, byte[] text, int x, int y, int clipLeft, int clipRight, int anchor) {
		if(text == null || text.length == 0) {
			return;
		}
		int color = style == 0 ? 0 : style == 8 ? 2 : 1;
		char[] chars = toChars(text);
		Font font = getFont(0);
		if((anchor & Graphics.RIGHT) != 0) {
			x -= font.charsWidth(chars, 0, chars.length);
			color |= 2;
		} else if((anchor & Graphics.HCENTER) != 0) {
			x -= font.charsWidth(chars, 0, chars.length) >> 1;
		}
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(clipLeft, cy, clipRight - clipLeft, ch);
		g.setFont(font);
		g.setColor(labelColors[color]);
		g.drawChars(chars, 0, chars.length, x, y, Graphics.LEFT | Graphics.TOP);
		g.setClip(cx, cy, cw, ch);
	}
	
	/** Caches the labels: the menu items and level names. */
	public final void prepare() {
		labels = new byte[labelStrings.length][];
		for(int id = 0; id < labelStrings.length; id++) {
			labels[id] = encodeText(0, labelStrings[id]);
		}
	}
	
	/** Forgets the message ids of the last level. */
	public final void reset() {
		for(int i = 0; i < usedTypes.length; i++) {
			usedTypes[i] = false;
		}
	}
	
	/** Makes sure that the table holds a text for every message the level uses. */
	public final void loadUsedTypes() {
		for(int id = 0; id < usedTypes.length; id++) {
			if(usedTypes[id] && id < 250 && getString(id).length() == 0) {
				Main.logError("Missing text " + id);
			}
		}
	}
	
	/** 0 for the labels, 1 for the texts. */
	public final byte getFontId(int id) {
		return (byte) (id >= 0 && id < labelStrings.length && labelStrings[id].length() > 0 ? 0 : 1);
	}
	
	public final int getWidth(int id) {
		return textWidth(getFontId(id), getLabel(id));
	}
	
	public final byte[] getLabel(int id) {
		if(labels == null || id < 0 || id >= labels.length) {
			return new byte[0];
		}
		return labels[id];
	}
	
	/** The name of level slot level: label 200 + level. */
	public final byte[] getLabelBytes(int level) {
		return getLabel(200 + level);
	}
	
	public final String getString(int id) {
		if(id < 0 || id >= strings.length) {
			return "";
		}
		return strings[id];
	}
}
