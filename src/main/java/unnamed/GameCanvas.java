/*
 * Paints the screen according to main.state and game.state: the splash, the loading bar, a level's
 * loading page, the menu, the results and the level itself. It also loads images from a pack
 * resource, keeps the scrolling message box and hands keys to the menu or the view. Each image id
 * maps through imageIndex to a position: 0-2 are splash images, 3-6 are icons and 7 up are images.
 * Base images are expected to be loaded already; extra images are read only when requested and
 * dropped between levels. A level is painted in world pixels in this order: sky and background,
 * background tiles, terrain tiles, joints, actors, springs, units, riders and liquids, then the
 * view's world layer and, back in screen pixels, its HUD.
 */
package unnamed;

import com.zenvalin.blob.Main;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** The screen: splash, loading bar, menus, the level and its HUD; hands the keys on. */
public final class GameCanvas extends Canvas
{
	/**
	 * Static so that other painters can read the screen size; the constructor and sizeChanged keep
	 * these in step with the canvas.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	private Main main;
	/**
	 * Loading steps done so far; totalProgress gives the total the bar is measured against.
	 */
	public int progress;
	public int progressBarWidth;
	public Image[] splashImages;
	public Image[] iconImages;
	public int splashIndex;
	/**
	 * Maps an image id to a position: negative means no image, below 3 a splash image, 3 to 6 an
	 * icon, 7 and up an entry of images.
	 */
	public int[] imageIndex;
	public Image[] images;
	/**
	 * Positions from here up are extras, and their flags sit in extraImageLoaded at position -
	 * baseImageCount.
	 */
	public int baseImageCount;
	public boolean[] extraImageLoaded;
	public boolean paused;
	public boolean interrupted;
	public boolean loading;
	/**
	 * Only keyPressed checks this; key releases still reach the menu or the view.
	 */
	public boolean suspendInput;
	public String[] items = new String[0];
	/**
	 * -1 or 1 while onLeftKey or onRightKey holds a scroll direction; only reset in this class
	 * sets it back to 0.
	 */
	public int keyLatch;
	private DataInputStream pack;
	/**
	 * Parallel to extraImageLoaded; the extras marked for the next loadRequestedImages.
	 */
	private boolean[] requested;
	/**
	 * Index of the first item shown in the message box.
	 */
	private int scroll;
	private int holdTicks;
	/**
	 * The margins round the text and the box's fill colour, as drawText stores them for drawFrame.
	 */
	private int textX;
	private int textY;
	private int textColor;
	/**
	 * Height of the text area in pixels; maxScroll divides it by the line height.
	 */
	private int frameHeight;
	/**
	 * One 32 x 32 tile per ARGB colour used by shade, made on first use and kept from then on.
	 */
	private Hashtable shades = new Hashtable();
	private String lastError;
	/** Per theme: sky, background tiles, terrain, terrain edge. */
	private static final int[][] themeColors = {
		{ 0x1E2A44, 0x141C2E, 0x5C4A36, 0xA0D060 },
		{ 0x2A1E14, 0x1C140E, 0x4A4A52, 0xB0B0C0 },
		{ 0x14281C, 0x0E1A12, 0x3C5A32, 0xD0C070 } };
	private static final int[] actorColors = { 0xFF9A6A3A, 0xFF8A7A5A, 0xFF8A7A5A, 0xFF7A7A8A, 0xFFB08040, 0xFF9A6A3A,
		0xFF7A7A8A, 0xFF6A8A9A, 0xFF8A6A9A };
	
	public GameCanvas(Main main) {
		this.main = main;
		// The size is read after full-screen mode is set, so it covers the whole display.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		centerX = screenWidth >> 1;
	}
	
	protected final void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
		centerX = w >> 1;
	}
	
	/** 0 up, 1 down, 2 left, 3 right, 8 fire, -1 none. */
	public static int gameAction(int keyCode) {
		// A negative code and a digit key give each action; for example -3 and '4' both give 2,
		// left.
		switch(keyCode) {
			case -1:
			case '2':
				return 0;
			case -2:
			case '8':
				return 1;
			case -3:
			case '4':
				return 2;
			case -4:
			case '6':
				return 3;
			case -5:
			case '5':
				return 8;
		}
		return -1;
	}
	
	public static boolean isSelectKey(int keyCode) {
		return keyCode == -7;
	}
	
	public static boolean isBackKey(int keyCode) {
		return keyCode == -6;
	}
	
	/** Paired sets hold a normal and a mirrored image per frame; others are mirrored when drawn. */
	public static void drawSprite(Graphics g, Image[] frames, int x, int y, int frame, boolean flip, boolean paired, int anchor) {
		if(frames == null) {
			return;
		}
		// Paired sets hold two images per frame: frame 3 flipped is index 3 * 2 + 1 = 7.
		if(paired) {
			int index = (frame << 1) + (flip ? 1 : 0);
			if(index >= 0 && index < frames.length && frames[index] != null) {
				g.drawImage(frames[index], x, y, anchor);
			}
			return;
		}
		if(frame < 0 || frame >= frames.length || frames[frame] == null) {
			return;
		}
		Image image = frames[frame];
		// Unpaired sets are mirrored at draw time with drawRegion.
		if(flip) {
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
		} else {
			g.drawImage(image, x, y, anchor);
		}
	}
	
	// ── The image pack: a 4-byte length, then the PNG, for each image ──
	
	public final void openImagePack(String name) {
		// Only one pack stream is open at a time. If opening fails, pack stays null and readImage
		// catches the failure and returns null.
		closeImagePack();
		try {
			pack = new DataInputStream(Main.openResource(name));
		}
		catch(Exception e) {
			Main.logError("openImagePack:" + e.getClass() + ":" + e.getMessage());
		}
	}
	
	public final Image readImage() {
		try {
			// DataInputStream.readInt reads the length big-endian, and readFully then reads
			// exactly that many bytes of PNG.
			int length = pack.readInt();
			byte[] data = new byte[length];
			pack.readFully(data);
			return Image.createImage(data, 0, length);
		}
		catch(Exception e) {
			Main.logError("readImage:" + e.getClass() + ":" + e.getMessage());
		}
		return null;
	}
	
	public final void closeImagePack() {
		// The empty catch also covers pack being null.
		try {
			pack.close();
		}
		catch(Exception e) {
		}
		pack = null;
	}
	
	/** The base images (ids below 256) plus the steps Main adds after them. */
	private int totalProgress() {
		// Counts the ids 0..255 that map into images; with 120 such ids the total is 120 + 50 =
		// 170.
		int count = 0;
		if(imageIndex != null) {
			for(int id = 0; id < 256; id++) {
				if(imageIndex[id] >= 7) {
					count++;
				}
			}
		}
		return count + 50;
	}
	
	public final void addProgress(int amount) {
		progress += amount;
		repaint();
	}
	
	public final void finishLoading() {
		// Makes the bar full, whatever progress had reached.
		progress = totalProgress();
		loading = false;
		redraw();
	}
	
	public final Image getImage(int id) {
		if(imageIndex == null || id < 0 || id >= imageIndex.length) {
			return null;
		}
		int pos = imageIndex[id];
		if(pos < 0) {
			return null;
		}
		if(pos < 3) {
			return splashImages == null ? null : splashImages[pos];
		}
		if(pos < 7) {
			return iconImages == null ? null : iconImages[pos - 3];
		}
		// An extra that is not loaded yet has a null entry, so this also gives null.
		if(images == null || pos >= images.length) {
			return null;
		}
		return images[pos];
	}
	
	/** The eight rotations firstId..firstId+7, or the one image. */
	public final Image[] loadImage(int firstId, boolean rotations) {
		if(!rotations) {
			return new Image[] { getImage(firstId) };
		}
		// Missing rotations stay null in the array.
		Image[] frames = new Image[8];
		for(int i = 0; i < 8; i++) {
			frames[i] = getImage(firstId + i);
		}
		return frames;
	}
	
	/** Marks an extra image for loadRequestedImages; base images are always there. */
	public final void requestImage(int id) {
		if(imageIndex == null || extraImageLoaded == null || id < 0 || id >= imageIndex.length) {
			return;
		}
		int extra = imageIndex[id] - baseImageCount;
		if(imageIndex[id] < 0 || extra < 0 || extra >= extraImageLoaded.length) {
			return;
		}
		// A new array is made when the extras' count changes, which drops the earlier marks.
		if(requested == null || requested.length != extraImageLoaded.length) {
			requested = new boolean[extraImageLoaded.length];
		}
		requested[extra] = true;
	}
	
	/** Reads the marked extra images, skipping the others by their lengths. */
	public final void loadRequestedImages() {
		if(requested == null || extraImageLoaded == null) {
			return;
		}
		// The highest marked and unloaded extra; the pack is read no further than it.
		int last = -1;
		for(int k = 0; k < requested.length; k++) {
			if(requested[k] && !extraImageLoaded[k]) {
				last = k;
			}
		}
		if(last == -1) {
			return;
		}
		openImagePack("/images.img");
		try {
			// The pack holds the images in position order, so the walk starts at the first record.
			// With 200 base images and last = 5, it reads 206 records and decodes only the marked
			// extras among them.
			for(int pos = 0; pos <= baseImageCount + last; pos++) {
				int length = pack.readInt();
				int extra = pos - baseImageCount;
				if(extra >= 0 && requested[extra] && !extraImageLoaded[extra]) {
					byte[] data = new byte[length];
					pack.readFully(data);
					images[pos] = Image.createImage(data, 0, length);
					extraImageLoaded[extra] = true;
				} else {
					// skipBytes may skip fewer bytes than asked. When it skips none, readByte
					// forces progress, and at the end of the stream that throws EOFException,
					// which the catch below logs.
					while(length > 0) {
						int skipped = pack.skipBytes(length);
						if(skipped <= 0) {
							pack.readByte();
							skipped = 1;
						}
						length -= skipped;
					}
				}
			}
		}
		catch(Exception e) {
			Main.logError("loadRequestedImages:" + e.getClass() + ":" + e.getMessage());
		}
		// The pack is closed even after a failure.
		closeImagePack();
	}
	
	private void dropImage(int id) {
		if(imageIndex == null || extraImageLoaded == null || id < 0 || id >= imageIndex.length) {
			return;
		}
		int extra = imageIndex[id] - baseImageCount;
		// Only extras are dropped; base images stay loaded.
		if(imageIndex[id] >= 0 && extra >= 0 && extra < extraImageLoaded.length) {
			images[imageIndex[id]] = null;
			extraImageLoaded[extra] = false;
		}
	}
	
	/** Drops the extra images of the last level, but for the theme's background. */
	public final void resetLevelImages() {
		if(extraImageLoaded == null) {
			return;
		}
		// The theme background's extra index, or -1 when there is none. A base image gives a
		// negative index, which matches no k.
		int keep = -1;
		int id = 468 + main.game.view.theme;
		if(imageIndex != null && id >= 0 && id < imageIndex.length) {
			keep = imageIndex[id] - baseImageCount;
		}
		for(int k = 0; k < extraImageLoaded.length; k++) {
			if(requested != null) {
				// Every request is cleared, including the kept background's.
				requested[k] = false;
			}
			if(k != keep && extraImageLoaded[k]) {
				images[baseImageCount + k] = null;
				extraImageLoaded[k] = false;
			}
		}
		System.gc();
	}
	
	// ── Frames ──
	
	public final void render() {
		// endState 1 turns into the menu state before this frame is painted.
		if(main.endState == 1) {
			// the story is over and Game.tick has set up the main menu: show it
			main.endState = 0;
			main.state = 1;
		}
		repaint();
		serviceRepaints();
		// State 2 is the splash: each frame is held for 800 ms.
		if(main.state == 2) {
			try {
				Thread.sleep(800L);
			}
			catch(InterruptedException e) {
			}
		}
	}
	
	public final void redraw() {
		repaint();
		serviceRepaints();
	}
	
	/** Takes the changed options on and draws them. */
	public final void refresh() {
		main.game.view.level = main.level;
		redraw();
	}
	
	/** Scrolls on while an arrow is held, and draws the message. */
	public final void flushPending() {
		// holdTicks grows on each call while a direction is latched. Scrolling starts on the
		// fourth call after the press and then moves one line per call.
		if(keyLatch != 0 && ++holdTicks > 3) {
			scrollBy(keyLatch);
		}
		repaint();
	}
	
	/** A new level: no message box, no held keys. */
	public final void reset() {
		items = new String[0];
		scroll = 0;
		keyLatch = 0;
		holdTicks = 0;
		interrupted = false;
	}
	
	/** Loads the theme's background. */
	public final void prepare() {
		Tables view = main.game.view;
		requestImage(468 + view.theme);
		loadRequestedImages();
		view.loadedGroup = view.theme;
	}
	
	/** Drops the background of the last theme. */
	public final void unload() {
		Tables view = main.game.view;
		if(view.loadedGroup >= 0) {
			dropImage(468 + view.loadedGroup);
		}
		view.loadedGroup = -1;
		System.gc();
	}
	
	/** The results screen: counts the points up, then the next level. */
	public final void update() {
		Game game = main.game;
		Tables view = game.view;
		view.ticks++;
		int points = game.scores[0];
		// Counts up by a twentieth of the points, at least 1, and stops at the total: 1000 points
		// rise 50 a tick and are reached after 20 ticks. At 45 ticks nextState becomes 8 whether
		// or not the count has finished.
		if(view.data < points) {
			view.data += Math.max(1, points / 20);
			if(view.data > points) {
				view.data = points;
			}
		}
		if(view.ticks >= 45) {
			game.nextState = 8;
		}
	}
	
	// ── The message box ──
	
	static String[] wrap(String text, int width, Font font) {
		Vector lines = new Vector();
		int start = 0;
		// Uses <= so that a trailing newline gives an empty last line: "a\n" gives "a" and "".
		// Empty text gives one empty line.
		while(start <= text.length()) {
			int end = text.indexOf('\n', start);
			if(end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			while(font.stringWidth(line) > width) {
				int cut = 0;
				// Takes the last space whose prefix still fits, and stops at the first space whose
				// prefix is too wide.
				for(int i = 1; i < line.length(); i++) {
					if(line.charAt(i) == ' ') {
						if(font.substringWidth(line, 0, i) > width) {
							break;
						}
						cut = i;
					}
				}
				// With no space that fits, the cut is as many characters as fit, but at least 1,
				// so the loop always shortens the line.
				if(cut == 0) {
					// One long word: cut it where it fills the line
					cut = 1;
					while(cut < line.length() - 1 && font.substringWidth(line, 0, cut + 1) <= width) {
						cut++;
					}
				}
				lines.addElement(line.substring(0, cut));
				// trim drops the space the line was broken at.
				line = line.substring(cut).trim();
			}
			lines.addElement(line);
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
	
	private int lineHeight() {
		// Font 1's height plus one pixel between lines.
		return Renderer.fontHeight(1) + 1;
	}
	
	private int maxScroll() {
		// At least one line is taken as visible. With frameHeight 60 and 15 px lines, 4 lines
		// show, so 10 items give a maximum scroll of 6.
		int visible = frameHeight / lineHeight();
		return Math.max(0, items.length - Math.max(1, visible));
	}
	
	private void scrollBy(int lines) {
		scroll += lines;
		if(scroll > maxScroll()) {
			scroll = maxScroll();
		}
		if(scroll < 0) {
			scroll = 0;
		}
	}
	
	/** Draws the message box: x, y the text's top left, right its right edge; the box has the margins round it. */
	public final void drawFrame(Graphics g, int x, int y, int height, int right) {
		// Stored before clamping, so that maxScroll uses this frame's height.
		frameHeight = height;
		if(scroll > maxScroll()) {
			scroll = maxScroll();
		}
		int boxX = x - textX;
		int boxY = y - textY;
		// The box extends textX on each side and textY above and below the text area.
		int boxW = right - x + (textX << 1);
		int boxH = height + (textY << 1);
		// Only the RGB part of textColor is used here.
		g.setColor(textColor & 0xFFFFFF);
		g.fillRect(boxX, boxY, boxW, boxH);
		g.setColor(0xB4B4B4);
		g.drawRect(boxX, boxY, boxW - 1, boxH - 1);
		// The clip is saved and restored, so only the text is cut to the area and the arrows in
		// the margin are still drawn.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, right - x, height);
		g.setFont(Renderer.getFont(1));
		g.setColor(0xFFFFFF);
		int lineHeight = lineHeight();
		// Lines are drawn until one starts below the area; a partly visible last line is cut by
		// the clip.
		for(int i = scroll, lineY = y; i < items.length && lineY < y + height; i++, lineY += lineHeight) {
			g.drawString(items[i], x, lineY, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(cx, cy, cw, ch);
		// More text above or below
		g.setColor(0xFFD448);
		// The arrows sit in the box's right margin: an up arrow when lines are hidden above, a
		// down arrow when lines remain below.
		int arrowX = boxX + boxW - 7;
		if(scroll > 0) {
			g.fillTriangle(arrowX - 4, boxY + 7, arrowX + 4, boxY + 7, arrowX, boxY + 2);
		}
		if(scroll < maxScroll()) {
			g.fillTriangle(arrowX - 4, boxY + boxH - 7, arrowX + 4, boxY + boxH - 7, arrowX, boxY + boxH - 2);
		}
	}
	
	/** Splits the text into the box's lines: breaks at \n and wraps to the menu's width in font 1. */
	public final void drawText(String text, int x, int y, int color, int height) {
		// Nothing is drawn here; x and y become the margins that drawFrame adds round the text.
		textX = x;
		textY = y;
		textColor = color;
		frameHeight = height;
		// The menu's width as Menu.layout sets it; a list may have shrunk menuWidth since
		items = wrap(text, screenWidth - 42, Renderer.getFont(1));
		scroll = 0;
		holdTicks = 0;
	}
	
	public final void onLeftKey() {
		scrollBy(-1);
		// Latches the direction so that flushPending keeps scrolling while the key is held.
		keyLatch = -1;
		holdTicks = 0;
		repaint();
	}
	
	public final void onRightKey() {
		scrollBy(1);
		keyLatch = 1;
		holdTicks = 0;
		repaint();
	}
	
	// ── Keys ──
	
	protected final void keyPressed(int keyCode) {
		if(suspendInput) {
			return;
		}
		try {
			Game game = main.game;
			// In the menu, '#' (35) opens the error log. In a level, the results screen (game
			// state 6) takes any key after 4 ticks and moves on to state 8. State 7 takes no keys.
			if(main.state == 1) {
				if(keyCode == 35) {
					showLog();
				} else {
					main.menu.keyPressed(keyCode);
				}
			} else if(main.state == 0) {
				if(game.state == 6) {
					if(game.view.ticks > 4) {
						game.nextState = 8;
					}
				} else if(game.state != 7) {
					game.view.keyPressed(keyCode);
				}
			}
		}
		catch(Exception e) {
			// A failure is logged and does not leave the key event.
			Main.logError("keyPressed:" + e.getClass());
		}
	}
	
	protected final void keyReleased(int keyCode) {
		try {
			Game game = main.game;
			if(main.state == 1) {
				main.menu.keyReleased(keyCode);
			} else if(main.state == 0 && game.state != 6 && game.state != 7) {
				game.view.keyReleased(keyCode);
			}
		}
		catch(Exception e) {
			Main.logError("keyReleased:" + e.getClass());
		}
	}
	
	/** The error log form, shown with '#' in the menu. */
	private void showLog() {
		Form form = main.menu.errorForm;
		form.deleteAll();
		String[] log = Main.readLog();
		for(int i = 0; i < log.length; i++) {
			form.append(log[i]);
		}
		main.display.setCurrent(form);
	}
	
	// ── Painting ──
	
	/** Fills a rectangle with a see-through colour (ARGB): tiles of an alpha image, cut to the rectangle. */
	private void shade(Graphics g, int x, int y, int w, int h, int argb) {
		// One cached translucent tile per colour; the clip cuts the last row and column of tiles
		// to the rectangle.
		Integer key = new Integer(argb);
		Image tile = (Image) shades.get(key);
		if(tile == null) {
			int[] pixels = new int[32 * 32];
			for(int i = 0; i < pixels.length; i++) {
				pixels[i] = argb;
			}
			tile = Image.createRGBImage(pixels, 32, 32, true);
			shades.put(key, tile);
		}
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		for(int sy = y; sy < y + h; sy += 32) {
			for(int sx = x; sx < x + w; sx += 32) {
				g.drawImage(tile, sx, sy, Graphics.LEFT | Graphics.TOP);
			}
		}
		g.setClip(cx, cy, cw, ch);
	}
	
	/** The menu's background once its images are loaded, black before. */
	private void paintBackground(Graphics g) {
		// Each of the images 238 to 244 must be loaded; if any is missing the screen is painted
		// black.
		for(int id = 238; id <= 244; id++) {
			if(getImage(id) == null) {
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				return;
			}
		}
		main.menu.drawBackground(g);
	}
	
	private void paintSplash(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if(splashImages != null && splashIndex >= 0 && splashIndex < splashImages.length
				&& splashImages[splashIndex] != null) {
			g.drawImage(splashImages[splashIndex], centerX, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
	
	private void paintProgress(Graphics g) {
		paintBackground(g);
		int total = totalProgress();
		// totalProgress is always at least 50, so the division is safe. A 100 px bar with 85 of
		// 170 steps done is filled 50 px wide.
		int done = Math.min(progress, total);
		int barX = centerX - (progressBarWidth >> 1);
		int barY = screenHeight * 3 / 4;
		g.setColor(0x5A5A5A);
		g.drawRect(barX - 2, barY - 2, progressBarWidth + 3, 11);
		g.setColor(0x60A0E0);
		g.fillRect(barX, barY, progressBarWidth * done / total, 8);
		// Icons 2 and 3 flank the bar, spaced by half the width of icon 1.
		if(iconImages != null && iconImages[1] != null) {
			int margin = iconImages[1].getWidth();
			if(iconImages[2] != null) {
				g.drawImage(iconImages[2], barX - (margin >> 1) - 2, barY + 4, Graphics.HCENTER | Graphics.VCENTER);
			}
			if(iconImages[3] != null) {
				g.drawImage(iconImages[3], barX + progressBarWidth + (margin >> 1) + 2, barY + 4,
						Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		String text = main.renderer.getString(150);
		if(text.length() > 0) {
			g.setFont(Renderer.getFont(0));
			g.setColor(0xFFFFFF);
			g.drawString(text, centerX, barY - 6, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}
	
	/** A level is loading: its title and a tip. */
	private void paintLoading(Graphics g) {
		paintBackground(g);
		Renderer renderer = main.renderer;
		Font font = Renderer.getFont(0);
		int y = screenHeight >> 1;
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.drawString(renderer.getString(150), centerX, y, Graphics.HCENTER | Graphics.TOP);
		y += font.getHeight() + 10;
		int entry = main.game.view.entryIndex;
		// The tip is shown only when entryIndex is within the tips table.
		if(entry >= 0 && entry < Tables.entries.length) {
			Font tipFont = Renderer.getFont(1);
			String[] tip = wrap(renderer.getString(Tables.entries[entry]), screenWidth - 40, tipFont);
			g.setFont(tipFont);
			g.setColor(0xB4B4B4);
			for(int i = 0; i < tip.length; i++, y += tipFont.getHeight() + 1) {
				g.drawString(tip[i], centerX, y, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}
	
	private void paintResults(Graphics g) {
		paintBackground(g);
		Game game = main.game;
		Renderer renderer = main.renderer;
		Font title = Renderer.getFont(2);
		Font font = Renderer.getFont(0);
		int y = screenHeight / 3;
		g.setFont(title);
		g.setColor(0xFFD448);
		g.drawString(renderer.getString(151), centerX, y, Graphics.HCENTER | Graphics.TOP);
		y += title.getHeight() + 16;
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.drawString(renderer.getString(152) + ": " + game.view.data, centerX, y, Graphics.HCENTER | Graphics.TOP);
		y += font.getHeight() + 6;
		g.drawString(renderer.getString(153) + ": " + game.gems[0] + " / " + game.gemTotal, centerX, y,
				Graphics.HCENTER | Graphics.TOP);
	}
	
	private static void fillParts(Graphics g, Point[] cell, int px, int py) {
		int start = 0;
		// A cell holds polygons separated by nulls, and each run of 3 or more points is filled as
		// a fan from its first point. [a, b, c, null, d, e] fills only the triangle a b c.
		for(int i = 0; i <= cell.length; i++) {
			if(i == cell.length || cell[i] == null) {
				Point a = i - start >= 3 ? cell[start] : null;
				for(int k = start + 1; a != null && k < i - 1; k++) {
					g.fillTriangle(px + (a.x >> 10), py + (a.y >> 10), px + (cell[k].x >> 10), py + (cell[k].y >> 10),
							px + (cell[k + 1].x >> 10), py + (cell[k + 1].y >> 10));
				}
				start = i + 1;
			}
		}
	}
	
	private static void drawParts(Graphics g, Point[] cell, int px, int py, int thickness) {
		// Draws open polylines, breaking at nulls; no closing edge is drawn.
		for(int i = 1; i < cell.length; i++) {
			Point a = cell[i - 1];
			Point b = cell[i];
			if(a == null || b == null) {
				continue;
			}
			int ax = px + (a.x >> 10);
			int ay = py + (a.y >> 10);
			int bx = px + (b.x >> 10);
			int by = py + (b.y >> 10);
			for(int t = 0; t < thickness; t++) {
				// Thicken across the line
				if(ay == by) {
					g.drawLine(ax, ay + t, bx, by + t);
				} else {
					g.drawLine(ax + t, ay, bx + t, by);
				}
			}
		}
	}
	
	/** A layer 1 tile: its terrain from the tile shapes, pickups, hazards in red, then its image. */
	private void paintTile(Graphics g, Game game, int x, int y, int[] colors) {
		// -1 marks an empty cell of layer 1.
		byte type = game.layers[1][x][y];
		if(type == -1) {
			return;
		}
		int px = x << 5;
		int py = y << 5;
		switch(type) {
			case 8:
			case 9:
			case 43:
				// Pickups move down 1 px when bit 2 of flashPhase is set, so they bob every four
				// phases.
				int bob = (game.view.flashPhase >> 2 & 1) == 0 ? 0 : 1;
				if(type == 43) {
					g.setColor(0x40E8FF);
					g.fillTriangle(px + 16, py + 7 + bob, px + 24, py + 16 + bob, px + 8, py + 16 + bob);
					g.fillTriangle(px + 8, py + 16 + bob, px + 24, py + 16 + bob, px + 16, py + 25 + bob);
					g.setColor(0xE0FFFF);
					g.drawLine(px + 13, py + 13 + bob, px + 16, py + 10 + bob);
				} else {
					g.setColor(type == 8 ? 0xFFD040 : 0x70F070);
					g.fillArc(px + 10, py + 10 + bob, 12, 12, 0, 360);
					g.setColor(0xFFFFFF);
					g.drawArc(px + 10, py + 10 + bob, 12, 12, 0, 360);
				}
				break;
			default:
				// Hazard tiles are drawn in red, with thicker edges.
				boolean hazard = type == 7 || type == 10 || type == 11 || type == 12;
				if(main.tileAt(x, y) == 0) {
					g.setColor(colors[2]);
					g.fillRect(px, py, 32, 32);
				}
				byte id = game.tileIds == null ? -1 : game.tileIds[x][y];
				if(id >= 0 && id < game.tileShapes.length) {
					// A slope over a block has only its slanted edge: fill its whole triangle
					Point[] fill = id >= 15 && id <= 18 ? game.tileShapes[id + 8] : game.tileShapes[id];
					g.setColor(hazard ? 0xC00000 : colors[2]);
					fillParts(g, fill, px, py);
					g.setColor(hazard ? 0xFF2020 : colors[3]);
					drawParts(g, game.tileShapes[id], px, py, hazard ? 3 : 2);
				} else if(hazard) {
					g.setColor(0xFF2020);
					g.fillRect(px, py + 12, 32, 8);
				}
		}
		// Every type's image, pickups included, is drawn over the shapes.
		Image image = getImage(Tables.layerBase[1] + type);
		if(image != null) {
			g.drawImage(image, px, py, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	private void paintLevel(Graphics g) {
		Game game = main.game;
		Tables view = game.view;
		byte[][][] layers = game.layers;
		if(layers == null || game.tileShapes == null) {
			paintBackground(g);
			return;
		}
		// The colour table wraps themes above its size, and a negative theme uses the first.
		int theme = view.theme < 0 ? 0 : view.theme % themeColors.length;
		int[] colors = themeColors[theme];
		// World positions are 1024 units to a pixel, and tiles are 32 px (<< 5).
		int left = view.viewport[0] >> 10;
		int top = view.viewport[1] >> 10;
		g.setColor(colors[0]);
		g.fillRect(0, 0, screenWidth, screenHeight);
		Image back = getImage(468 + view.theme);
		if(back != null) {
			// The background scrolls at a quarter of the speed
			int w = back.getWidth();
			int h = back.getHeight();
			// The start is the quarter offset made non-negative modulo the image size: with top
			// 100 and an image 64 high, 25 % 64 = 25, so drawing starts at y = -25.
			for(int y = -(((top >> 2) % h + h) % h); y < screenHeight; y += h) {
				for(int x = -(((left >> 2) % w + w) % w); x < screenWidth; x += w) {
					g.drawImage(back, x, y, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
		int fromX = Math.max(0, left >> 5);
		int fromY = Math.max(0, top >> 5);
		// Only the tiles on screen are painted, clamped to the map.
		int toX = Math.min(game.mapWidth - 1, left + screenWidth >> 5);
		int toY = Math.min(game.mapHeight - 1, top + screenHeight >> 5);
		// From here on, drawing is in world pixels until the translation is undone before the HUD.
		g.translate(-left, -top);
		for(int x = fromX; x <= toX; x++) {
			for(int y = fromY; y <= toY; y++) {
				byte type = layers[0][x][y];
				if(type != -1) {
					Image image = getImage(Tables.layerBase[0] + type);
					// A background cell is filled first, so a missing image still shows the tile.
					g.setColor(colors[1]);
					g.fillRect(x << 5, y << 5, 32, 32);
					if(image != null) {
						g.drawImage(image, x << 5, y << 5, Graphics.LEFT | Graphics.TOP);
					}
				}
			}
		}
		for(int x = fromX; x <= toX; x++) {
			for(int y = fromY; y <= toY; y++) {
				paintTile(g, game, x, y, colors);
			}
		}
		Joint[] joints = game.joints;
		for(int i = 0; joints != null && i < joints.length; i++) {
			Group path;
			// Hidden joints and paths without parts are skipped; the parts are relative to the
			// path's origin.
			if(joints[i] == null || joints[i].hide == 1 || (path = joints[i].path) == null || path.parts == null) {
				continue;
			}
			int ox = path.origin.x >> 10;
			int oy = path.origin.y >> 10;
			g.setColor(0x7A7A90);
			fillParts(g, path.parts, ox, oy);
			g.setColor(0xD0D0E0);
			drawParts(g, path.parts, ox, oy, 1);
			// drawParts leaves the polygon open, so its closing edge is drawn here.
			if(path.parts.length > 2) {
				Point a = path.parts[path.parts.length - 1];
				Point b = path.parts[0];
				g.drawLine(ox + (a.x >> 10), oy + (a.y >> 10), ox + (b.x >> 10), oy + (b.y >> 10));
			}
		}
		Actor[] actors = game.actors;
		for(int i = 0; actors != null && i < actors.length; i++) {
			if(actors[i] != null && actors[i].body != null) {
				// kind & 255 reads the byte as unsigned before it picks a colour.
				actors[i].body.draw(g, Point.ORIGIN, actorColors[(actors[i].kind & 255) % actorColors.length]);
			}
		}
		Constraint[] springs = game.springs;
		for(int i = 0; springs != null && i < springs.length; i++) {
			Constraint c = springs[i];
			if(c == null || c.from == null) {
				continue;
			}
			int tx;
			int ty;
			if(c.to != null) {
				tx = c.to.pos.x;
				ty = c.to.pos.y;
			} else if(c.lock != null) {
				tx = c.lock.x;
				ty = c.lock.y;
			} else if(c.link != null) {
				// A link is drawn to the middle of the linked edge, not to the place along it.
				tx = c.link.from.pos.x + c.link.to.pos.x >> 1;
				ty = c.link.from.pos.y + c.link.to.pos.y >> 1;
			} else {
				continue;
			}
			g.setColor(c.type == 1 ? 0xC8A060 : 0xE0E0E0);
			g.drawLine(c.from.pos.x >> 10, c.from.pos.y >> 10, tx >> 10, ty >> 10);
		}
		Unit[] units = game.units;
		for(int i = 0; units != null && i < units.length; i++) {
			if(units[i] != null) {
				units[i].paint(g);
			}
		}
		Rider[] riders = game.riders;
		for(int i = 0; riders != null && i < riders.length; i++) {
			if(riders[i] != null) {
				riders[i].render(g);
			}
		}
		// Liquids see-through on top
		for(int x = fromX; x <= toX; x++) {
			for(int y = fromY; y <= toY; y++) {
				byte type = layers[2][x][y];
				if(type == -1) {
					continue;
				}
				// Liquid types 6, 7 and 36 are shaded after the bodies, so the bodies show through
				// them.
				if(type == 6 || type == 7 || type == 36) {
					shade(g, x << 5, y << 5, 32, 32, type == 36 ? 0x785A28D0 : 0x702868E0);
				}
				Image image = getImage(Tables.layerBase[2] + type);
				if(image != null) {
					g.drawImage(image, x << 5, y << 5, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
		view.paintWorld(g);
		// The view's world layer is still drawn translated; the HUD is then drawn in screen
		// pixels.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		view.paintHud(g);
	}
	
	private void paintPaused(Graphics g) {
		shade(g, 0, 0, screenWidth, screenHeight, 0x90000000);
		Font font = Renderer.getFont(2);
		int w = font.stringWidth("PAUSED") + 24;
		int h = font.getHeight() + 12;
		g.setColor(0x303030);
		g.fillRect(centerX - (w >> 1), (screenHeight - h) >> 1, w, h);
		g.setColor(0xB4B4B4);
		g.drawRect(centerX - (w >> 1), (screenHeight - h) >> 1, w - 1, h - 1);
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.drawString("PAUSED", centerX, screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
	}
	
	protected final void paint(Graphics g) {
		try {
			// Starts from the screen's origin with the full screen as the clip.
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setClip(0, 0, screenWidth, screenHeight);
			Game game = main.game;
			switch(main.state) {
				case 2:
					paintSplash(g);
					break;
				case 3:
					paintProgress(g);
					break;
				default:
					// The loading page takes priority over the menu, and the results states 4, 5,
					// 6 and 8 over the level.
					if(loading || game.state == 7) {
						paintLoading(g);
					} else if(main.state == 1) {
						main.menu.paint(g);
					} else if(game.state == 4 || game.state == 5 || game.state == 6 || game.state == 8) {
						paintResults(g);
					} else {
						paintLevel(g);
					}
			}
			// The pause overlay is drawn over any state, from a reset origin and clip.
			if(paused) {
				g.translate(-g.getTranslateX(), -g.getTranslateY());
				g.setClip(0, 0, screenWidth, screenHeight);
				paintPaused(g);
			}
		}
		catch(Exception e) {
			String error = "GameCanvas.paint:" + e.getClass() + ":" + e.getMessage();
			// Once per kind, not every frame
			if(!error.equals(lastError)) {
				lastError = error;
				Main.logError(error);
			}
		}
	}
}
