/*
 * Exercises the level controller (Tables) of a Game built around a Main outside the emulator.
 * setUp makes a fresh Game through newGame and takes its host and view; helpers then write map
 * layers, tile ids, slot and riders straight into the Game, and each test drives the view's key,
 * message, camera, intro, countdown and effect methods against that state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvalin.blob.Main;

import org.junit.Before;
import org.junit.Test;

/** The level controller outside the emulator: no canvas, no menu, no strings. */
public class TablesTest {

	private Main main;
	private Game game;
	private Tables view;

	@Before
	public void setUp() throws Exception {
		game = newGame();
		main = game.host;
		view = game.view;
	}

	/**
	 * A Main and its Game outside the emulator, playing. The MIDlet is made on a thread of its own,
	 * so that it does not become this thread's MIDlet.
	 */
	static Game newGame() throws Exception {
		// The one-element array carries the Main out of the anonymous thread; join returns only
		// after run has stored it, so made[0] is set when read.
		final Main[] made = new Main[1];
		Thread maker = new Thread() {
			public void run() {
				made[0] = new Main();
			}
		};
		maker.start();
		maker.join();
		Main main = made[0];
		Game game = new Game(main);
		main.game = game;
		main.renderer = new Renderer(main);
		// Both states start at 0, so a test that expects nextState 4 sees a change made by the
		// view.
		game.nextState = 0;
		game.state = 0;
		return game;
	}

	/** A map of width x height empty tiles. */
	private void emptyMap(int width, int height) {
		game.mapWidth = width;
		game.mapHeight = height;
		game.layers = new byte[3][width][height];
		game.tileIds = new byte[width][height];
		for(int layer = 0; layer < 3; layer++) {
			for(int x = 0; x < width; x++) {
				for(int y = 0; y < height; y++) {
					// Layer and tile id -1 mean an empty cell; tileIds is rewritten on each of the
					// three layer passes, with the same value.
					game.layers[layer][x][y] = -1;
					game.tileIds[x][y] = -1;
				}
			}
		}
	}

	private void solid(int x, int y) {
		// Layer 1 value 0 with tile id 14 blocks a line; the pickup case below shows a layer 1
		// value of 8 alone does not.
		game.layers[1][x][y] = 0;
		game.tileIds[x][y] = 14;
	}

	private Rider player() {
		// Slot 1 lets keys reach this rider; the scripted test shows slot 0 does not.
		game.slot = 1;
		game.riders = new Rider[] { new Rider(game, (byte) 0, (byte) 0, 48, 48) };
		return game.riders[0];
	}

	@Test
	public void everyThemeHasALoadingTip() {
		assertEquals(Tables.entries.length, Tables.entryGroups.length);
		for(int theme = 0; theme <= 2; theme++) {
			boolean found = false;
			for(int i = 0; i < Tables.entryGroups.length; i++) {
				found |= Tables.entryGroups[i] == theme;
			}
			assertTrue("theme " + theme, found);
		}
		for(int i = 0; i < Tables.entries.length; i++) {
			// Entries run consecutively, entry i being 140 + i.
			assertEquals(140 + i, Tables.entries[i]);
		}
		assertEquals(12, Tables.maskImages.length);
		assertEquals(256, Tables.groupMasks.length);
	}

	@Test
	public void aSolidTileBlocksTheLine() {
		emptyMap(10, 5);
		// A tile spans 1 << 15 units, so 16384 is a tile's middle: this line runs along row 0 from
		// tile 0 to tile 9.
		assertTrue(view.canReach(16384, 16384, (9 << 15) + 16384, 16384));
		solid(5, 0);
		assertFalse(view.canReach(16384, 16384, (9 << 15) + 16384, 16384));
		// Under it the line is open, and off the map nothing blocks
		assertTrue(view.canReach(16384, (2 << 15) + 16384, (9 << 15) + 16384, (2 << 15) + 16384));
		// -65536 is two tiles above and left of the map.
		assertTrue(view.canReach(-65536, -65536, (12 << 15), -65536));
		// A diagonal through the corner tile
		solid(2, 2);
		assertFalse(view.canReach(16384, 16384, (4 << 15) + 16384, (4 << 15) + 16384));
		// A tile with no shape, a pickup, does not block
		game.layers[1][3][3] = 8;
		assertTrue(view.canReach((3 << 15) + 16384, 16384, (3 << 15) + 16384, (4 << 15) + 16384));
	}

	@Test
	public void theLevelsOwnTextsShowAndHintsCanBeOff() {
		game.messages = new String[] { "First", "Second" };
		view.ticks = 100;
		view.timeout = 0;
		view.showMessage(251);
		assertEquals(180, view.timeout);
		view.timeout = 0;
		view.showMessage(252);
		// Only 251 of the two ids tried here sets a timeout, with two level messages loaded.
		assertEquals("no such text", 0, view.timeout);
		view.showHints = false;
		view.showMessage(72);
		assertEquals(0, view.timeout);
	}

	@Test
	public void keysSteerThePlayer() {
		Rider rider = player();
		view.keyPressed(-3);
		assertTrue(rider.leftHeld);
		view.keyReleased(-3);
		assertFalse(rider.leftHeld);
		view.keyPressed('6');
		assertTrue(rider.rightHeld);
		view.keyPressed('2');
		assertTrue(rider.upHeld);
		view.keyReleased('2');
		assertFalse(rider.upHeld);
		view.keyPressed(-1);
		assertTrue(rider.upHeld);
		view.keyPressed(-2);
		assertTrue(rider.downHeld);
		view.keyPressed(-5);
		assertTrue(rider.fireHeld);
		view.keyReleased(-5);
		assertFalse(rider.fireHeld);
		view.keyPressed('3');
		// Keys '3', '7' and '1' pick poses 2, 1 and 0.
		assertEquals(2, rider.ridePose);
		view.keyPressed('7');
		assertEquals(1, rider.ridePose);
		view.keyPressed('1');
		assertEquals(0, rider.ridePose);
		view.restore();
		assertFalse(rider.rightHeld || rider.upHeld || rider.downHeld);
		view.invertY = true;
		// With invertY, key -1 holds down instead of up.
		view.keyPressed(-1);
		assertTrue(rider.downHeld);
		assertFalse(rider.upHeld);
	}

	@Test
	public void scriptedRidersTakeNoKeysAndTheDemoDoesNotPause() {
		Rider rider = player();
		game.slot = 0;
		view.keyPressed(-4);
		assertFalse(rider.rightHeld);
		game.slot = -1;
		main.state = 0;
		view.keyPressed(-7);
		assertEquals(0, main.state);
	}

	@Test
	public void theIntroEndsAWhileAfterTheCreatureHasFallen() {
		game.slot = 0;
		// At step 3 nothing ends, even at tick 500; at step 4, 59 ticks after reset still wait and
		// the 60th sets nextState 4.
		view.step = 3;
		view.ticks = 500;
		view.advance();
		assertEquals(0, game.nextState);
		view.step = 4;
		view.reset();
		view.ticks += 59;
		view.advance();
		assertEquals(0, game.nextState);
		view.ticks++;
		view.advance();
		assertEquals(4, game.nextState);
	}

	@Test
	public void theCameraFollowsThePlayerInsideTheMap() {
		emptyMap(40, 12);
		GameCanvas.screenWidth = 240;
		GameCanvas.screenHeight = 320;
		game.regionBounds = new int[1][4];
		game.slot = 1;
		game.riders = new Rider[] { new Rider(game, (byte) 0, (byte) 0, 600, 300) };
		main.level = 1;
		main.state = 3;
		view.start();
		assertEquals(0, main.state);
		assertEquals(1, view.level);
		int[] v = view.viewport;
		// The left edge is the rider's x less half the 240-pixel screen: 600 - 120 = 480 pixels,
		// shifted by 10 into units.
		assertEquals((600 - 120) << 10, v[0], 2048);
		// The map is 384 pixels high: the view stops at its bottom
		assertEquals(64 << 10, v[1]);
		assertEquals(v[0] + (240 << 10), v[2]);
		assertEquals(v[1] + (320 << 10), v[3]);
		// The region reaches four tiles beyond the viewport.
		assertEquals(v[0] - (4 << 15), game.regionBounds[0][0]);
		assertEquals(v[3] + (4 << 15), game.regionBounds[0][3]);
		game.riders[0] = new Rider(game, (byte) 0, (byte) 0, 20, 20);
		view.start();
		// A rider near the corner clamps both edges at 0.
		assertEquals(0, view.viewport[0]);
		assertEquals(0, view.viewport[1]);
	}

	@Test
	public void nothingRunsWhileGetReadyCountsDown() {
		game.slot = 1;
		game.resumeDelay = 2;
		int phase = view.flashPhase;
		view.update();
		// With resumeDelay 2, one update only counts it to 1, while ticks and flashPhase still
		// advance by one.
		assertEquals(1, game.resumeDelay);
		assertEquals(1, view.ticks);
		assertEquals(phase + 1, view.flashPhase);
	}

	@Test
	public void effectsNeverOutgrowTheirSlots() {
		for(int i = 0; i < 100; i++) {
			// A hundred rounds of every spawn, then pulse and clear; the test passes when none of
			// them throws.
			view.spawnDebris(10, 10, 40, 0);
			view.spawnEffect(10, 10, i % 6);
			view.glow(10, 10, 4, 1 + (i & 1));
			view.showPoints(10, 10, 30, 30);
		}
		view.pulse();
		view.clear();
	}
}
