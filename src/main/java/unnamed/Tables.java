package unnamed;

import com.zenvalin.blob.Main;

import javax.microedition.lcdui.Image;

/** The level's controller and HUD: runs each tick, follows the player, keeps the options. */
public final class Tables
{
	public static final short[] entries = { 0 };
	public static final byte[] entryGroups = { 0 };
	public static final int[] layerBase = { 256, 330, 404 };
	public static final short[] groupMasks = new short[256];
	public static final int[] maskImages = new int[12];
	private Main host;
	private Game game;
	public int step;
	public int level;
	public int theme = -1;
	public int loadedGroup = -1;
	public int[] viewport = new int[4];
	public int flashPhase;
	public boolean soundOn = true;
	public int difficulty;
	public boolean showHints = true;
	public boolean invertY;
	public int timeout;
	public int ticks;
	public int messageCount;
	public int entryIndex;
	public int data;
	public Image cursor;
	
	public Tables(Main host, Game game) {
		this.host = host;
		this.game = game;
	}
	
	public final void start() {
		// TODO
	}
	
	public final void update() {
		// TODO
	}
	
	public final void clear() {
		// TODO
	}
	
	public final void reset() {
		// TODO
	}
	
	public final void restore() {
		// TODO
	}
	
	public final void keyPressed(int keyCode) {
		// TODO
	}
	
	public final void showMessage(int id) {
		// TODO
	}
	
	public final void showPoints(int x, int y, int points, int duration) {
		// TODO
	}
	
	public final void spawnEffect(int x, int y, int type) {
		// TODO
	}
	
	public final void spawnDebris(int x, int y, int count, int type) {
		// TODO
	}
	
	public final void glow(int x, int y, int radius, int type) {
		// TODO
	}
	
	public final void pulse() {
		// TODO
	}
	
	public final void advance() {
		// TODO
	}
	
	public final boolean canReach(int fromX, int fromY, int toX, int toY) {
		return false; // TODO
	}
}
