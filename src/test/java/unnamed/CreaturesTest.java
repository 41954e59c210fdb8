package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvalin.blob.Main;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The creatures and the enemy riders that the one map cannot all hold, run by the level's own tick
 * (world step, riders, units) on a hand-made map of 20 x 8 tiles with a floor on its last row.
 */
public class CreaturesTest {

	/**
	 * The top of row 7, the floor row: 7 << 5 = 224.
	 */
	private static final int FLOOR_Y = 7 << 5;

	private Main main;
	private Game game;
	private Tables view;
	private Rider player;

	@Before
	public void setUp() throws Exception {
		game = TablesTest.newGame();
		main = game.host;
		view = game.view;
		view.soundOn = false;
		game.slot = 1;
		// Screen size set by hand, since no canvas exists outside the emulator.
		GameCanvas.screenWidth = 240;
		GameCanvas.screenHeight = 320;
		map(20, 8);
		// The world as Game.init makes it, with every tile solid
		game.regionBounds = new int[1][4];
		game.world.iterations = 200;
		game.world.regionBounds = game.regionBounds;
		game.world.pendingBodies = new Vector();
		game.world.pendingStaticBodies = new Vector();
		game.world.pendingParticles = new Vector();
		game.world.cellScratch = new int[16][2];
		game.world.built = false;
		game.world.enabled = true;
		game.world.setup(game.tileIds, game.layers[1], game.tileShapes, null, 15, 8, 1, 64);
		game.actors = new Actor[0];
		game.joints = new Joint[0];
		game.triggers = new Trigger[0];
		game.units = new Unit[0];
		player = new Rider(game, (byte) 0, (byte) 0, 300, FLOOR_Y - 24);
		game.riders = new Rider[] { player };
	}

	/** An empty map with a floor of plain ground on its last row; Main lays out its tile shapes. */
	private void map(int width, int height) {
		game.mapWidth = width;
		game.mapHeight = height;
		game.layers = new byte[3][width][height];
		for(int layer = 0; layer < 3; layer++) {
			for(int x = 0; x < width; x++) {
				for(int y = 0; y < height; y++) {
					// Only the last row of layer 1 holds tile 0; every other cell is -1.
					game.layers[layer][x][y] = (byte) (layer == 1 && y == height - 1 ? 0 : -1);
				}
			}
		}
		// Each pair shares one array.
		game.colFlags = game.hintColumns = new boolean[width];
		game.rowFlags = game.hintRows = new boolean[height];
		main.initTileMaps();
	}

	private Unit creature(int kind, int x, int y) {
		Unit unit = new Unit(game);
		// Positions are given in pixels and shifted into the world's << 10 units.
		unit.spawn((byte) kind, new Point(x << 10, y << 10), true);
		return unit;
	}

	/**
	 * An enemy rider of the given brain standing on the floor. Made as side 0 and then turned: the side 1
	 * constructor asks the canvas for its images, and a canvas needs the emulator.
	 */
	private Rider enemy(int brain, int x, int index) {
		Rider rider = new Rider(game, (byte) 0, (byte) brain, x, FLOOR_Y - 30);
		rider.side = 1;
		rider.playerIndex = index;
		return rider;
	}

	private void tick(int times) {
		for(int i = 0; i < times; i++) {
			view.update();
		}
	}

	private static int distance(Point a, Point b) {
		// Back from world units to pixels.
		return a.minus(b).length() >> 10;
	}

	@Test
	public void aWalkerComesToThePlayerAndBitesAtItsAttackFrame() {
		Unit walker = creature(0, 100, FLOOR_Y - 12);
		game.units = new Unit[] { walker };
		int start = distance(walker.body.entity.pos, player.player.center());
		tick(30);
		assertTrue("walks to the right, where the player is", walker.body.entity.pos.x > 110 << 10);
		assertEquals("not yet in reach", 102400, player.hp);
		int ticks = 0;
		// Capped at 600 ticks, so a walker that never bites fails rather than hangs.
		while(player.hp == 102400 && ticks < 600) {
			tick(1);
			ticks++;
		}
		assertTrue(distance(walker.body.entity.pos, player.player.center()) < start);
		assertEquals("one bite", 102400 - Unit.DAMAGE[0], player.hp);
		// State 4 right after the bite.
		assertEquals(4, walker.state);
		// No bite for 15 ticks, then one on the 16th: the attack repeats every 16 ticks.
		tick(15);
		assertEquals(102400 - Unit.DAMAGE[0], player.hp);
		tick(1);
		assertEquals("the next bite, a round of the attack later", 102400 - 2 * Unit.DAMAGE[0], player.hp);
	}

	@Test
	public void aBruteRevivesAnIdleWalker() {
		Unit idle = new Unit(game);
		game.units = new Unit[] { creature(2, 100, FLOOR_Y - 15), idle };
		int ticks = 0;
		// A Unit that was never spawned is in state 2, the same state as a gone one.
		while(idle.state == 2 && ticks < 100) {
			tick(1);
			ticks++;
		}
		assertEquals("a walker again", 0, idle.kind);
		assertFalse("up and about", idle.isDead());
		assertTrue("risen above the brute", idle.body.entity.pos.y < game.units[0].body.entity.pos.y);
	}

	@Test
	public void aFlyerFliesToThePlayer() {
		Unit flyer = creature(4, 150, 80);
		game.units = new Unit[] { flyer };
		// At step 0 a flyer waits: the level's script wakes it
		view.step = 1;
		Point start = new Point(flyer.body.entity.pos);
		int before = distance(start, player.player.center());
		tick(60);
		Point now = flyer.body.entity.pos;
		assertTrue(now.x > start.x);
		assertTrue(now.y > start.y);
		// It must close by more than 40 pixels in 60 ticks.
		assertTrue(distance(now, player.player.center()) < before - 40);
	}

	@Test
	public void aColumnHurtsOnlyAPlayerThatOverlapsIt() {
		Unit column = creature(6, 200, FLOOR_Y - 24);
		Unit under = new Unit(game);
		game.units = new Unit[] { column, under };
		// A column 200 pixels away leaves the player unhurt.
		tick(5);
		assertEquals(102400, player.hp);
		Point center = player.player.center();
		// The second column is spawned on the player's centre.
		under.spawn((byte) 6, new Point(center), true);
		tick(1);
		assertEquals(102400 - Unit.DAMAGE[6], player.hp);
	}

	@Test
	public void aDeadWalkerFallsOnceAndIsGone() {
		Unit walker = creature(0, 100, FLOOR_Y - 12);
		game.units = new Unit[] { walker };
		tick(2);
		assertFalse(walker.isDead());
		int particles = game.world.particleCount;
		walker.die();
		assertTrue(walker.isDead());
		assertEquals(1, walker.state);
		// Dying takes the body out of the world at once, one particle fewer.
		assertEquals("out of the world", particles - 1, game.world.particleCount);
		// Killed again while falling, it neither falls anew nor stays
		int ticks = 0;
		while(walker.state == 1 && ticks < 50) {
			walker.die();
			tick(1);
			ticks++;
		}
		assertEquals(2, walker.state);
		walker.die();
		assertEquals("gone stays gone", 2, walker.state);
	}

	@Test
	public void aChasingRiderSteersToThePlayer() {
		Rider left = enemy(2, 150, 1);
		Rider right = enemy(2, 450, 2);
		game.riders = new Rider[] { player, left, right };
		tick(1);
		assertTrue(left.rightHeld);
		assertFalse(left.leftHeld);
		assertTrue(right.leftHeld);
		assertFalse(right.rightHeld);
		// Pose 2 is the one asserted as "sticky" here.
		assertEquals("sticky", 2, left.ridePose);
	}

	@Test
	public void onlyTheRacingRiderDies() {
		Rider chaser = enemy(2, 150, 1);
		Rider racer = enemy(3, 450, 2);
		// 102400 is a full hp, yet only the brain 3 rider dies from it.
		chaser.takeDamage(102400);
		racer.takeDamage(102400);
		assertFalse(chaser.isDead());
		assertTrue(racer.isDead());
	}
}
