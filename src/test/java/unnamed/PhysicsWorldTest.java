package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The world stepped by hand on a small map: a floor of tiles along row 4 of 8 x 6. */
public class PhysicsWorldTest
{
	/** The floor's top in units: the surface shape lies half a pixel above the tile. */
	private static final int FLOOR = (4 << 15) - 512;
	
	/** Main.initTileMaps' shapes 0 (a tile's top edge) and 14 (a closed square, also the map's border). */
	private static Point[][] shapes() {
		// Units are 1/1024 px and a tile is 32768 units (32 px), so -512 puts the edge half a
		// pixel outside the tile's top and left.
		Point topLeft = new Point(-512, -512);
		Point topRight = new Point(32768, -512);
		Point bottomLeft = new Point(-512, 32768);
		Point bottomRight = new Point(32768, 32768);
		Point[][] shapes = new Point[15][];
		shapes[0] = new Point[] { topLeft, topRight };
		shapes[14] = new Point[] { topLeft, topRight, bottomRight, bottomLeft, topLeft };
		return shapes;
	}
	
	/** A world like Game.init builds, with the given bodies and particles. */
	private static PhysicsWorld world(Collider[] bodies, Event[] particles) {
		PhysicsWorld world = new PhysicsWorld();
		world.pendingBodies = new Vector();
		world.pendingStaticBodies = new Vector();
		world.pendingParticles = new Vector();
		world.cellScratch = new int[16][2];
		// One region spanning the whole 8 x 6 tile map, in units.
		world.regionBounds = new int[][] { { 0, 0, 8 << 15, 6 << 15 } };
		world.enabled = true;
		for(int i = 0; i < bodies.length; i++) {
			world.addBody(bodies[i]);
		}
		for(int i = 0; i < particles.length; i++) {
			world.addParticle(particles[i]);
		}
		byte[][] tiles = new byte[8][6];
		for(int x = 0; x < 8; x++) {
			for(int y = 0; y < 6; y++) {
				// Only row 4 holds shape 0; -1 leaves a cell empty.
				tiles[x][y] = (byte) (y == 4 ? 0 : -1);
			}
		}
		world.setup(tiles, new byte[8][6], shapes(), new boolean[] { true }, 15, 4, 2, 4);
		return world;
	}
	
	/** A blob as Rider builds it: 18 points on a ring of 24 px around (x, y) in pixels. */
	private static Collider blob(int x, int y) {
		Collider blob = new Collider(0, true, true, false, false);
		blob.kind = 1;
		blob.collisionType = 2;
		Point[] shape = Geometry.ringPoints(24, 18);
		for(int i = 0; i < shape.length; i++) {
			// Shifting by 10 turns pixels into units before the ring is moved to (x, y).
			shape[i].add(new Point(x << 10, y << 10));
		}
		blob.setShape(shape, 1024);
		blob.setLimits(1024, 1024, -1, -1);
		blob.commit();
		blob.finish();
		return blob;
	}
	
	/** A rigid square of side px pixels with its top-left at (x, y) in pixels, clockwise. */
	private static Collider box(int x, int y, int side) {
		Collider box = new Collider(3, false, false, false, false);
		box.collisionType = 3;
		int l = x << 10;
		int t = y << 10;
		int s = side << 10;
		box.setShape(new Point[] { new Point(l, t), new Point(l + s, t), new Point(l + s, t + s), new Point(l, t + s) }, 2048);
		box.setLimits(768, 1024, -1, -1);
		box.commit();
		box.finish();
		return box;
	}
	
	private static void run(PhysicsWorld world, int ticks) {
		for(int i = 0; i < ticks; i++) {
			world.step();
		}
	}
	
	@Test
	public void particleFallsOntoATileAndRestsOnIt() {
		// Dropped from 20 px high over column 3; 4096 units is 4 px.
		Event drop = new Event(new Entity(new Point(100 << 10, 20 << 10), 1024), 4096);
		PhysicsWorld world = world(new Collider[0], new Event[] { drop });
		run(world, 60);
		// It settles 4 px above the floor, within a pixel, and must hold there for 30 more steps.
		assertEquals(FLOOR - 4096, drop.entity.pos.y, 1024);
		for(int i = 0; i < 30; i++) {
			world.step();
			assertEquals(FLOOR - 4096, drop.entity.pos.y, 1024);
		}
	}
	
	@Test
	public void blobLandsAndKeepsItsShape() {
		Collider blob = blob(100, 40);
		PhysicsWorld world = world(new Collider[] { blob }, new Event[0]);
		run(world, 80);
		int[] bounds = blob.bounds();
		// bounds[1] is the top and bounds[3] the bottom; the bottom lies within 2 px of the floor.
		assertEquals(FLOOR, bounds[3], 2048);
		// resting points touch the map's edge every other step
		boolean grounded = false;
		for(int i = 0; i < 3; i++) {
			world.step();
			grounded |= blob.isGrounded();
		}
		assertTrue(grounded);
		assertTrue(blob.tilt() > blob.size * 8 / 10);
		// However squashed, the ring stays more than 36 px tall.
		assertTrue(bounds[3] - bounds[1] > 36 << 10);
		assertTrue(blob.speed() < 1024);
	}
	
	@Test
	public void springsPullBackToTheirLength() {
		// a rigid spring at once, a soft one swinging back and settling
		Entity rigid = new Entity(new Point(0, 0), 1024);
		Constraint stiff = new Constraint(rigid, new Point(10240, 0), 1024, 0, -1);
		stiff.solve();
		// Now 30 px from the anchor at 10 px; a single solve brings the length back to 10 px,
		// within 2 units.
		rigid.pos.x = -20480;
		stiff.solve();
		assertEquals(10240, stiff.stretch(), 2);
		Entity end = new Entity(new Point(0, 0), 1024);
		Entity start = new Entity(new Point(32768, 0), 1024);
		Constraint soft = new Constraint(end, start, 256, 10240, -1);
		soft.solve();
		// Moving oldPos too adds no speed, so the pair, now 64 px apart, swings back under the
		// spring alone.
		end.pos.x = end.oldPos.x = -32768;
		for(int i = 0; i < 40; i++) {
			soft.solve();
			step(end);
			step(start);
		}
		// After 40 rounds the length is back to the 32 px it had at the first solve, within one
		// pixel.
		assertEquals(32768, soft.stretch(), 1024);
	}
	
	/**
	 * Verlet step along x only: speed is what moved last step, with no gravity and no damping.
	 */
	private static void step(Entity e) {
		int vx = e.pos.x - e.oldPos.x;
		e.oldPos.set(e.pos);
		e.pos.x += vx;
	}
	
	@Test
	public void stickyBlobHoldsTheMapUntilReleased() {
		Collider blob = blob(100, 70);
		blob.flags |= 1;
		PhysicsWorld world = world(new Collider[] { blob }, new Event[0]);
		run(world, 30);
		assertTrue(blob.constraintCount > 0);
		Constraint held = blob.constraints[0];
		// The first constraint has a lock and holds a point with both 4 and 8 set.
		assertTrue(held.lock != null && (held.from.flags & 12) == 12);
		// With the sticky bit cleared, release drops every constraint and clears both bits on
		// every point.
		blob.flags &= ~1;
		blob.release();
		assertEquals(0, blob.constraintCount);
		for(int i = 0; i < blob.points.length; i++) {
			assertEquals(0, blob.points[i].flags & 12);
		}
	}
	
	@Test
	public void bodiesPushEachOtherApart() {
		// a box dropped onto another comes to rest on it
		Collider below = box(100, 96, 32);
		Collider above = box(104, 40, 32);
		PhysicsWorld world = world(new Collider[] { below, above }, new Event[0]);
		run(world, 60);
		// on it within two pixels, neither floating nor sunk in
		assertEquals(below.bounds()[1], above.bounds()[3], 2048);
		// The upper box's centre lies outside the lower one, so it has not sunk in.
		assertFalse(below.contains(above.center()));
		assertEquals(FLOOR, below.bounds()[3], 1024);
		assertTrue(below.tilt() > below.size * 9 / 10 && above.tilt() > above.size * 9 / 10);
	}
}
