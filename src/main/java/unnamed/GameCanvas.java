package unnamed;

import com.zenvalin.blob.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The screen: splash, loading bar, menus, the level and its HUD; hands the keys on. */
public final class GameCanvas extends Canvas
{
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	private Main main;
	public int progress;
	public int progressBarWidth;
	public Image[] splashImages;
	public Image[] iconImages;
	public int splashIndex;
	public int[] imageIndex;
	public Image[] images;
	public int baseImageCount;
	public boolean[] extraImageLoaded;
	public boolean paused;
	public boolean interrupted;
	public boolean loading;
	public boolean suspendInput;
	public String[] items = new String[0];
	public int keyLatch;
	
	public GameCanvas(Main main) {
		this.main = main;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		centerX = screenWidth >> 1;
	}
	
	public static int gameAction(int keyCode) {
		return -1; // TODO
	}
	
	public static boolean isSelectKey(int keyCode) {
		return keyCode == -7;
	}
	
	public static boolean isBackKey(int keyCode) {
		return keyCode == -6;
	}
	
	public static void drawSprite(Graphics g, Image[] frames, int x, int y, int frame, boolean flip, boolean paired, int anchor) {
		// TODO
	}
	
	public final void openImagePack(String name) {
		// TODO
	}
	
	public final Image readImage() {
		return null; // TODO
	}
	
	public final void closeImagePack() {
		// TODO
	}
	
	public final void addProgress(int amount) {
		progress += amount;
		// TODO
	}
	
	public final void finishLoading() {
		// TODO
	}
	
	public final Image getImage(int id) {
		return null; // TODO
	}
	
	public final Image[] loadImage(int firstId, boolean rotations) {
		return null; // TODO
	}
	
	public final void requestImage(int id) {
		// TODO
	}
	
	public final void loadRequestedImages() {
		// TODO
	}
	
	public final void releaseImage(int id) {
		// TODO
	}
	
	public final void resetLevelImages() {
		// TODO
	}
	
	public final void render() {
		// TODO
	}
	
	public final void redraw() {
		// TODO
	}
	
	public final void refresh() {
		// TODO
	}
	
	public final void flushPending() {
		// TODO
	}
	
	public final void reset() {
		// TODO
	}
	
	public final void prepare() {
		// TODO
	}
	
	public final void unload() {
		// TODO
	}
	
	public final void update() {
		// TODO
	}
	
	public final void drawFrame(Graphics g, int x, int y, int height, int right) {
		// TODO
	}
	
	public final void drawText(String text, int x, int y, int color, int height) {
		// TODO
	}
	
	public final void onLeftKey() {
		// TODO
	}
	
	public final void onRightKey() {
		// TODO
	}
	
	protected final void paint(Graphics g) {
		// TODO
	}
}
