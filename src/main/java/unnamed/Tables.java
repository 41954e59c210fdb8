package unnamed;

import com.zenvalin.blob.Main;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The level's controller and HUD: runs each tick, follows the player, keeps the options. */
public final class Tables
{
	/** The loading tips (string ids) and the theme each one belongs to. */
	public static final short[] entries = { 140, 141, 142, 143, 144, 145 };
	/**
	 * This runs parallel to entries: entry i is a tip for theme entryGroups[i].
	 */
	public static final byte[] entryGroups = { 0, 0, 1, 1, 2, 2 };
	/**
	 * These are the image ids of tile type 0 in layers 0, 1 and 2; a type's image is
	 * layerBase[layer] + type.
	 */
	public static final int[] layerBase = { 256, 330, 404 };
	/** Per message id, the bits of maskImages that its box shows: none, the hints are drawn as text. */
	public static final short[] groupMasks = new short[256];
	public static final int[] maskImages = new int[12];
	/**
	 * Full health; paintHud scales it to a 64-pixel bar.
	 */
	private static final int HP_MAX = 102400;
	/** Effect slots: puffs x, y, type, age, life; debris x, y (units), vx, vy, type, age, life; glows x, y, radius, type, age, life; points x, y, age, life. */
	private static final int PUFFS = 12;
	private static final int DEBRIS = 32;
	private static final int GLOWS = 12;
	private static final int LABELS = 8;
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
	private final int[][] puffs = new int[PUFFS][5];
	private final int[][] debris = new int[DEBRIS][7];
	private final int[][] glows = new int[GLOWS][6];
	private final int[][] labels = new int[LABELS][4];
	private final String[] labelTexts = new String[LABELS];
	/**
	 * The next* indexes make each pool a ring, so once every slot is used the oldest is
	 * overwritten. A life of 0 marks a slot free.
	 */
	private int nextPuff;
	private int nextDebris;
	private int nextGlow;
	private int nextLabel;
	private int pulseTicks;
	private int messageId = -1;
	private String messageText;
	private String[] messageLines;
	private int lastStep;
	private int stepStart;
	private int fallenAt = -1;
	private boolean menuShown;
	private int shownPoints = -1;
	private String pointsText;
	private int shownGems = -1;
	private int shownTotal = -1;
	private String gemsText;
	
	public Tables(Main host, Game game) {
		this.host = host;
		this.game = game;
	}
	
	/** A level has loaded: the game runs, the camera is on the player. */
	public final void start() {
		host.state = 0;
		level = host.level;
		step = 0;
		messageCount = 0;
		ticks = 0;
		data = 0;
		lastStep = 0;
		stepStart = 0;
		fallenAt = -1;
		menuShown = false;
		// clear runs before follow, and follow puts the camera on the player before the first
		// frame.
		clear();
		follow();
	}
	
	/** One tick of the level. */
	public final void update() {
		// flashPhase and ticks advance even during the resume countdown, so the countdown can
		// blink and the timers keep running.
		flashPhase++;
		ticks++;
		if(game.resumeDelay > 0) {
			game.resumeDelay--;
			return;
		}
		// The demo only stands behind the main menu
		if(game.slot == -1) {
			// menuShown makes the switch to the menu happen only once per demo.
			if(!menuShown) {
				menuShown = true;
				host.menu.changeState((byte) 0);
				host.state = 1;
			}
			return;
		}
		// Any change of step, wherever it is made, restarts the step's timer.
		if(step != lastStep) {
			lastStep = step;
			stepStart = ticks;
		}
		if(game.slot == 0) {
			// The intro: the creature waits while message 9 shows, then runs
			if(step == 1 && ticks - stepStart >= 40) {
				step = 2;
			} else if(step == 2 && ticks - stepStart >= 30) {
				step = 3;
			}
		} else if(game.slot == 34 && step == 0 && ticks - stepStart >= 40) {
			// Level 34 holds the player at its start (Rider reads step 0), then lets it go
			step = 1;
		}
		// showMessage sets timeout from ticks, so a message lasts 80 ticks after its last call.
		if(messageText != null && ticks >= timeout) {
			messageText = null;
			messageLines = null;
			messageId = -1;
		}
		// A slower frame runs more steps (Main.updateSpeed), so the game keeps its pace
		for(int s = 0; s < Main.speedStep; s++) {
			game.world.step();
			// riders, joints and triggers are also read from game on each pass.
			for(int i = 0; i < game.riders.length; i++) {
				game.riders[i].update();
			}
			// Units may swap the arrays (the intro's end): read them each time
			for(int i = 0; i < game.units.length; i++) {
				game.units[i].update();
			}
			for(int i = 0; i < game.joints.length; i++) {
				game.joints[i].update();
			}
			for(int i = 0; i < game.triggers.length; i++) {
				game.triggers[i].update();
			}
		}
		ageEffects();
		follow();
		// The level is won once every gem is collected, but only when no other state change is
		// pending. The intro and the demo never win this way.
		if(game.slot > 0 && game.gemTotal > 0 && game.gems[0] >= game.gemTotal && game.nextState == 0) {
			game.nextState = 4;
		}
	}
	
	/** Drops the effects and the message of the last level. */
	public final void clear() {
		for(int i = 0; i < PUFFS; i++) {
			// Only the life fields are zeroed, and that alone frees the slots.
			puffs[i][4] = 0;
		}
		for(int i = 0; i < DEBRIS; i++) {
			debris[i][6] = 0;
		}
		for(int i = 0; i < GLOWS; i++) {
			glows[i][5] = 0;
		}
		for(int i = 0; i < LABELS; i++) {
			labels[i][3] = 0;
			labelTexts[i] = null;
		}
		pulseTicks = 0;
		messageId = -1;
		messageText = null;
		messageLines = null;
	}
	
	/** The intro's creature has fallen: a clean screen for the last message. */
	public final void reset() {
		clear();
		// fallenAt starts the 60-tick wait that advance checks.
		fallenAt = ticks;
	}
	
	/** The pause menu resumes: no key is held any more. */
	public final void restore() {
		Rider rider;
		if(game.riders != null && game.riders.length > 0 && (rider = game.riders[0]) != null) {
			rider.clearInput();
		}
	}
	
	public final void keyPressed(int keyCode) {
		// -7 is the select key. It opens the pause menu only while a level with slot 0 or above is
		// in state 0, and the held inputs are cleared first.
		if(keyCode == -7) {
			if(game.slot >= 0 && game.state == 0) {
				restore();
				host.menu.changeState((byte) 1);
				host.state = 1;
			}
			return;
		}
		Rider rider;
		if((rider = player()) == null) {
			return;
		}
		int pose;
		// Pose keys set the pose and go no further, so they never hold a direction.
		if((pose = pose(keyCode)) != -1) {
			rider.ridePose = (byte) pose;
			return;
		}
		hold(rider, keyCode, true);
	}
	
	/** The pose a key picks: 1 normal, 7 weightless, 3 sticky; -1 for the others (2 4 6 8 move). */
	private static int pose(int keyCode) {
		// Keys '1', '7' and '3' (49, 55 and 51) give poses 0, 1 and 2.
		return keyCode == 49 ? 0 : keyCode == 55 ? 1 : keyCode == 51 ? 2 : -1;
	}
	
	public final void keyReleased(int keyCode) {
		Rider rider;
		// Releasing a pose key does nothing, and the pose stays.
		if((rider = player()) == null || pose(keyCode) != -1) {
			return;
		}
		hold(rider, keyCode, false);
	}
	
	/** Holds or lets go of the rider's input that the key stands for. */
	private void hold(Rider rider, int keyCode, boolean down) {
		switch(action(keyCode)) {
			case 0:
				rider.upHeld = down;
				break;
			case 1:
				rider.downHeld = down;
				break;
			case 2:
				rider.leftHeld = down;
				break;
			case 3:
				rider.rightHeld = down;
				break;
			case 8:
				rider.fireHeld = down;
				break;
		}
	}
	
	/** The rider the keys steer, or null where the riders are scripted. */
	private Rider player() {
		// Keys steer rider 0 only when slot is above 0.
		if(game.slot <= 0 || game.riders == null || game.riders.length == 0) {
			return null;
		}
		return game.riders[0];
	}
	
	private int action(int keyCode) {
		int action = GameCanvas.gameAction(keyCode);
		if(invertY && (action == 0 || action == 1)) {
			// With invertY, up (0) and down (1) swap by flipping the low bit.
			action ^= 1;
		}
		return action;
	}
	
	/** Shows the string id in the box for 80 ticks; ids from 250 are the level's own texts. */
	public final void showMessage(int id) {
		// the map's hints: not when hints are off, nor over the intro's own messages
		if((!showHints || game.slot == 0) && (id >= 70 && id <= 79 || id >= 250)) {
			return;
		}
		String text;
		if(id >= 250) {
			if(game.messages == null || id - 250 >= game.messages.length) {
				return;
			}
			text = game.messages[id - 250];
		} else {
			text = host.renderer.getString(id);
		}
		if(text == null || text.length() == 0) {
			return;
		}
		// Repeating the shown id only extends its time and keeps its wrapped lines. New text
		// clears the lines, so paintHud wraps it afresh.
		if(id != messageId || messageText == null) {
			messageId = id;
			messageText = text;
			messageLines = null;
		}
		timeout = ticks + 80;
	}
	
	/** A floating "+points" at pixel (x, y) for duration ticks. */
	public final void showPoints(int x, int y, int points, int duration) {
		int[] label = labels[nextLabel];
		labelTexts[nextLabel] = "+" + points;
		nextLabel = (nextLabel + 1) % LABELS;
		label[0] = x;
		label[1] = y;
		label[2] = 0;
		// A duration of 0 or less still lives one tick.
		label[3] = duration > 0 ? duration : 1;
	}
	
	/** A short puff at pixel (x, y): 1 dust, 2 splash, 4 sparkle, 5 heal. */
	public final void spawnEffect(int x, int y, int type) {
		int[] puff = puffs[nextPuff];
		nextPuff = (nextPuff + 1) % PUFFS;
		puff[0] = x;
		puff[1] = y;
		puff[2] = type;
		puff[3] = 0;
		// Every puff lives 12 ticks.
		puff[4] = 12;
	}
	
	/** count pieces flying from pixel (x, y) under gravity. */
	public final void spawnDebris(int x, int y, int count, int type) {
		// More than 32 pieces would only overwrite each other, so the count is capped.
		if(count > DEBRIS) {
			count = DEBRIS;
		}
		for(int i = 0; i < count; i++) {
			int[] piece = debris[nextDebris];
			nextDebris = (nextDebris + 1) % DEBRIS;
			// Positions are in units. Pieces start within 8 pixels of (x, y), drift up to 3 pixels
			// a tick sideways, rise 1 to 6 pixels a tick, and live 16 to 28 ticks.
			piece[0] = (x << 10) + Geometry.randomInt(-8192, 8192);
			piece[1] = (y << 10) + Geometry.randomInt(-8192, 8192);
			piece[2] = Geometry.randomInt(-3072, 3072);
			piece[3] = Geometry.randomInt(-6144, -1024);
			piece[4] = type;
			piece[5] = 0;
			piece[6] = Geometry.randomInt(16, 28);
		}
	}
	
	/** A short glow at pixel (x, y): 1 a ripple on a surface, 2 a bubble. */
	public final void glow(int x, int y, int radius, int type) {
		int[] light = glows[nextGlow];
		nextGlow = (nextGlow + 1) % GLOWS;
		light[0] = x;
		light[1] = y;
		light[2] = radius;
		light[3] = type;
		light[4] = 0;
		// Every glow lives 8 ticks.
		light[5] = 8;
	}
	
	/** The gem counter flashes. */
	public final void pulse() {
		pulseTicks = 12;
	}
	
	/** The intro's last step: once the creature has fallen and its message shown a while, level 1 follows. */
	public final void advance() {
		// Level 1 follows 60 ticks after the fall, unless a state change is already pending.
		if(fallenAt >= 0 && ticks - fallenAt >= 60 && game.nextState == 0) {
			game.nextState = 4;
		}
	}
	
	/** Whether no solid tile lies on the line between the two points, in units. */
	public final boolean canReach(int fromX, int fromY, int toX, int toY) {
		int dx = toX - fromX;
		int dy = toY - fromY;
		int length = (dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy) ? (dx < 0 ? -dx : dx) : (dy < 0 ? -dy : dy);
		// A sample every 4 pixels
		int samples = (length >> 12) + 1;
		int lastX = Integer.MIN_VALUE;
		int lastY = Integer.MIN_VALUE;
		for(int i = 0; i <= samples; i++) {
			// A tile is 32768 units, hence >> 15; + binds before >>. long keeps dx * i from
			// overflowing. A 40-pixel line gives 11 samples about 3.6 pixels apart.
			int tileX = fromX + (int) ((long) dx * i / samples) >> 15;
			int tileY = fromY + (int) ((long) dy * i / samples) >> 15;
			// Consecutive samples in the same tile test it only once.
			if(tileX == lastX && tileY == lastY) {
				continue;
			}
			lastX = tileX;
			lastY = tileY;
			// Points outside the map never block. A tile blocks only when it has both a shape id
			// and a layer 1 tile.
			if(tileX >= 0 && tileY >= 0 && tileX < game.mapWidth && tileY < game.mapHeight
					&& game.tileIds[tileX][tileY] != -1 && game.layers[1][tileX][tileY] != -1) {
				return false;
			}
		}
		return true;
	}
	
	/** The camera on the player, kept in the map; the world steps what is near it. */
	private void follow() {
		Rider rider;
		if(game.riders == null || game.riders.length == 0 || (rider = game.riders[0]) == null || rider.player == null) {
			return;
		}
		Point center = rider.player.center();
		int width = GameCanvas.screenWidth << 10;
		int height = GameCanvas.screenHeight << 10;
		// viewport holds left, top, right and bottom in units; a map tile is 32768 units.
		viewport[0] = clamp(center.x - (width >> 1), game.mapWidth << 15, width);
		viewport[1] = clamp(center.y - (height >> 1), game.mapHeight << 15, height);
		viewport[2] = viewport[0] + width;
		viewport[3] = viewport[1] + height;
		if(game.regionBounds != null) {
			int[] region = game.regionBounds[0];
			// Region 0 is the view grown by 128 pixels (131072 units) on every side.
			region[0] = viewport[0] - 131072;
			region[1] = viewport[1] - 131072;
			region[2] = viewport[2] + 131072;
			region[3] = viewport[3] + 131072;
		}
	}
	
	/** The view's edge: inside the map, or the map centred when it is smaller. */
	private static int clamp(int edge, int size, int span) {
		if(size <= span) {
			// A map smaller than the screen gets a negative edge that centres it. A 200-pixel map
			// on a 240-pixel screen puts the edge at -20 pixels.
			return size - span >> 1;
		}
		if(edge < 0) {
			return 0;
		}
		return edge > size - span ? size - span : edge;
	}
	
	private void ageEffects() {
		for(int i = 0; i < PUFFS; i++) {
			int[] puff = puffs[i];
			if(puff[4] > 0 && ++puff[3] >= puff[4]) {
				puff[4] = 0;
			}
		}
		for(int i = 0; i < DEBRIS; i++) {
			int[] piece = debris[i];
			if(piece[6] > 0) {
				// Gravity adds 384 units (3/8 pixel) a tick to the fall speed.
				piece[3] += 384;
				piece[0] += piece[2];
				piece[1] += piece[3];
				if(++piece[5] >= piece[6]) {
					piece[6] = 0;
				}
			}
		}
		for(int i = 0; i < GLOWS; i++) {
			int[] light = glows[i];
			if(light[5] > 0 && ++light[4] >= light[5]) {
				light[5] = 0;
			}
		}
		for(int i = 0; i < LABELS; i++) {
			int[] label = labels[i];
			if(label[3] > 0 && ++label[2] >= label[3]) {
				label[3] = 0;
				labelTexts[i] = null;
			}
		}
		if(pulseTicks > 0) {
			pulseTicks--;
		}
	}
	
	/** The effects, in world pixels (g is translated by the camera). */
	public final void paintWorld(Graphics g) {
		for(int i = 0; i < GLOWS; i++) {
			int[] light = glows[i];
			if(light[5] == 0) {
				continue;
			}
			int age = light[4];
			int r;
			switch(light[3]) {
				case 1:
					// A ripple is a flat ring a quarter as high as it is wide, growing 2 pixels a
					// tick.
					r = light[2] + (age << 1);
					g.setColor(age < 4 ? 0xE0F4FF : 0x90C8F0);
					g.drawArc(light[0] - r, light[1] - (r >> 2), r << 1, r >> 1, 0, 360);
					break;
				case 2:
					r = 2 + light[2];
					g.setColor(0xD8ECFF);
					// A bubble rises 2 pixels a tick.
					g.drawArc(light[0] - r, light[1] - (age << 1) - r, r << 1, r << 1, 0, 360);
					break;
				default:
					r = light[2] + age;
					g.setColor(0xFFF0B0);
					g.drawArc(light[0] - r, light[1] - r, r << 1, r << 1, 0, 360);
			}
		}
		for(int i = 0; i < PUFFS; i++) {
			int[] puff = puffs[i];
			if(puff[4] == 0) {
				continue;
			}
			int x = puff[0];
			int y = puff[1];
			int age = puff[3];
			switch(puff[2]) {
				case 1:
					// Dust rolls out to both sides
					g.setColor(age < 6 ? 0xA89878 : 0x7A6E58);
					for(int k = -1; k <= 1; k++) {
						int r = 2 + age / 3;
						g.fillArc(x + k * (age << 1) - r, y - age - r, r << 1, r << 1, 0, 360);
					}
					break;
				case 2:
					// Drops thrown up and falling back
					g.setColor(0x80C0FF);
					for(int k = -2; k <= 2; k++) {
						// The offset -3·age + age²/4 peaks 9 pixels up at age 6 and is back to 0
						// at age 12.
						g.fillRect(x + k * (1 + age), y - age * 3 + (age * age >> 2) - (k == 0 ? age : 0), 2, 3);
					}
					break;
				case 4: {
					// The sparkle grows from 2 to 7 pixels by age 5, then goes from 8 at age 6
					// down to 3 at age 11.
					int s = age < 6 ? 2 + age : 14 - age;
					g.setColor((age & 1) == 0 ? 0xFFF080 : 0xFFFFFF);
					g.drawLine(x - s, y, x + s, y);
					g.drawLine(x, y - s, x, y + s);
					g.drawLine(x - (s >> 1), y - (s >> 1), x + (s >> 1), y + (s >> 1));
					g.drawLine(x - (s >> 1), y + (s >> 1), x + (s >> 1), y - (s >> 1));
					break;
				}
				case 5: {
					// The heal cross rises 2 pixels a tick.
					int top = y - (age << 1);
					g.setColor(0x50F070);
					g.fillRect(x - 1, top - 4, 3, 9);
					g.fillRect(x - 4, top - 1, 9, 3);
					break;
				}
				default: {
					int r = 2 + age;
					g.setColor(0xFFFFFF);
					g.drawArc(x - r, y - r, r << 1, r << 1, 0, 360);
				}
			}
		}
		for(int i = 0; i < DEBRIS; i++) {
			int[] piece = debris[i];
			if(piece[6] == 0) {
				continue;
			}
			g.setColor(piece[4] == 0 ? 0x8A6A48 : 0xC0C0C0);
			g.fillRect((piece[0] >> 10) - 1, (piece[1] >> 10) - 1, 3, 3);
		}
		Font font = Renderer.getFont(0);
		g.setFont(font);
		for(int i = 0; i < LABELS; i++) {
			int[] label = labels[i];
			if(label[3] == 0 || labelTexts[i] == null) {
				continue;
			}
			// A label starts 8 pixels above its point and rises one pixel per tick of age. It has
			// a black shadow 1 pixel down and to the right.
			int y = label[1] - label[2] - 8;
			g.setColor(0x000000);
			g.drawString(labelTexts[i], label[0] + 1, y + 1, Graphics.HCENTER | Graphics.BOTTOM);
			g.setColor(0xFFE060);
			g.drawString(labelTexts[i], label[0], y, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}
	
	/** The HUD, in screen space: hp, points, gems, the message box and the resume countdown. */
	public final void paintHud(Graphics g) {
		int width = GameCanvas.screenWidth;
		int height = GameCanvas.screenHeight;
		Font font = Renderer.getFont(0);
		g.setFont(font);
		Rider rider;
		if(game.slot > 0 && game.riders != null && game.riders.length > 0 && (rider = game.riders[0]) != null) {
			// hp is clamped to 0..HP_MAX, so half health (51200) fills 32 of the 64 pixels. At a
			// third or less, the bar turns red and blinks every 2 ticks.
			int hp = rider.hp < 0 ? 0 : rider.hp > HP_MAX ? HP_MAX : rider.hp;
			g.setColor(0x000000);
			g.fillRect(4, 4, 66, 10);
			g.setColor(hp > HP_MAX / 3 ? 0x30D040 : (flashPhase & 2) == 0 ? 0xE03020 : 0x901808);
			g.fillRect(5, 5, hp * 64 / HP_MAX, 8);
			g.setColor(0xFFFFFF);
			g.drawRect(4, 4, 65, 9);
			// The texts are rebuilt only when the numbers change, and the -1 starting values force
			// the first build.
			if(game.scores[0] != shownPoints) {
				shownPoints = game.scores[0];
				pointsText = String.valueOf(shownPoints);
			}
			g.setColor(0x000000);
			g.drawString(pointsText, width - 5, 4, Graphics.RIGHT | Graphics.TOP);
			g.setColor(0xFFE060);
			g.drawString(pointsText, width - 6, 3, Graphics.RIGHT | Graphics.TOP);
			if(game.gemTotal > 0) {
				if(game.gems[0] != shownGems || game.gemTotal != shownTotal) {
					shownGems = game.gems[0];
					shownTotal = game.gemTotal;
					gemsText = shownGems + "/" + shownTotal;
				}
				int textWidth = font.stringWidth(gemsText);
				// The 10-pixel diamond and a 4-pixel gap come before the text, and the whole group
				// is centred.
				int left = (width - textWidth - 14) >> 1;
				int boxHeight = font.getHeight() + 2;
				// While pulsing, a white back shows on alternate pairs of ticks.
				if(pulseTicks > 0 && (pulseTicks & 2) != 0) {
					g.setColor(0xFFFFFF);
					g.fillRect(left - 3, 2, textWidth + 20, boxHeight);
				}
				int mid = 2 + (boxHeight >> 1);
				g.setColor(0x40E8FF);
				g.fillTriangle(left + 5, mid - 6, left + 10, mid, left, mid);
				g.fillTriangle(left, mid, left + 10, mid, left + 5, mid + 6);
				g.setColor(pulseTicks > 0 ? 0x006080 : 0x000000);
				g.drawString(gemsText, left + 15, 4, Graphics.LEFT | Graphics.TOP);
				g.setColor(pulseTicks > 0 ? 0x40E8FF : 0xFFFFFF);
				g.drawString(gemsText, left + 14, 3, Graphics.LEFT | Graphics.TOP);
			}
		}
		if(messageText != null) {
			Font body = Renderer.getFont(1);
			// The message is wrapped on its first paint and reused until showMessage changes it.
			if(messageLines == null) {
				messageLines = GameCanvas.wrap(messageText, width - 20, body);
			}
			int lineHeight = body.getHeight();
			int boxHeight = messageLines.length * lineHeight + 8;
			// The box sits 6 pixels above the bottom and grows upward with its line count.
			int top = height - boxHeight - 6;
			g.setColor(0x202028);
			g.fillRect(4, top, width - 8, boxHeight);
			g.setColor(0xB4B4B4);
			g.drawRect(4, top, width - 9, boxHeight - 1);
			g.setFont(body);
			g.setColor(0xFFFFFF);
			for(int i = 0; i < messageLines.length; i++) {
				g.drawString(messageLines[i], width >> 1, top + 4 + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
			}
		}
		if(game.resumeDelay > 0) {
			Font title = Renderer.getFont(2);
			g.setFont(title);
			String ready = host.renderer.getString(154);
			g.setColor(0x000000);
			g.drawString(ready, (width >> 1) + 1, (height >> 1) + 1, Graphics.HCENTER | Graphics.BASELINE);
			// The resume text blinks between white and yellow every 2 ticks of the countdown.
			g.setColor((game.resumeDelay & 2) == 0 ? 0xFFFFFF : 0xFFD448);
			g.drawString(ready, width >> 1, height >> 1, Graphics.HCENTER | Graphics.BASELINE);
		}
	}
}
