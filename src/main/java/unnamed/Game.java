/*
 * Runs one level session. init loads a level through the host, rebuilds the physics world's
 * pending lists and tables, and starts the view. tick updates the current state and, when
 * nextState differs, runs the new state's entry step once: load, save, advance or quit. reset
 * drops every level array and the world's bodies, so a fresh load starts empty. The remaining
 * methods apply gameplay rules to contacts between colliders, events and tiles: firing triggers,
 * killing units for 30 points per rider, breaking drop tiles, dealing damage and setting a rider's
 * edge control flags.
 */
package unnamed;

import com.zenvalin.blob.Main;

import java.io.DataInputStream;
import java.util.Vector;

public final class Game
{
	public static final int[] sizes = { 1024, 1024, 682, 341, 1024, 341 };
	public static final int[] masks = { -1, -1, -1536, -1, -1, -1536 };
	public static final int[] clears = { -1, -1, -1, -1, 32768, -1 };
	public int phase;
	public int mode;
	/**
	 * Indexed by the tile type in layer 1; a true entry marks a tile that a rider can break by
	 * hitting it hard.
	 */
	public static final boolean[] dropTiles = { false, false, false, false, false, false, false, false, false, false, false,
		false, false, false, true, false, false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
		false, false };
	public int tickCount;
	public int progress;
	public int waitTicks;
	public int paused;
	public int loadState;
	public Main host;
	public GameCanvas canvas;
	public Tables view;
	public byte selectedMode = -1;
	public byte state = -1;
	public byte nextState = -1;
	public int slot = -1;
	public PhysicsWorld world;
	public Actor[] actors;
	public Joint[] joints;
	public Unit[] units;
	public Trigger[] triggers;
	public Rider[] riders;
	public Constraint[] springs;
	public byte[][][] layers;
	public byte[][] tileIds;
	public Point[][] tileShapes;
	public boolean[] rowFlags;
	public boolean[] colFlags;
	public boolean[] hintRows;
	public boolean[] hintColumns;
	public short[][] hints;
	public int hintCount;
	public int mapWidth;
	public int mapHeight;
	public int[][] regionBounds;
	public int moveCount;
	public byte saveMode;
	public static final boolean[] passable = { true, true, true, false, false, false, false, false, false, true, false, true,
		false, true, false, true, true, false, false, false, false, true, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false, true };
	public int[] scores = new int[10];
	public int[] gems = new int[10];
	public int statA;
	public int statB;
	public int statC;
	public int frame;
	public int gemTotal;
	public String[] messages;
	public static boolean foundHazard;
	public int resumeDelay;
	/** Whether a background tile stays behind a solid tile of each type. */
	public static final boolean[] hasBackground = new boolean[73];
	/** The springs that a level lays out, by their kind: stiffness, damping and rest length (-1: as laid out). */
	public static final int[] springStiffness = { 512, 1024, 256, 128, 768, 512, 256, 128, 1024, 768, 512, 256, 128, 64, 32, 16 };
	public static final int[] springDamping = { 10240, 10240, 10240, 10240, 10240, 10240, 10240, 10240, 20480, 20480, 20480, 20480,
		20480, 20480, 20480, 20480 };
	public static final int[] springLength = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	/**
	 * Indexed by tile type; passed to the world setup and checked in onTileTouched before edge
	 * control flags are set.
	 */
	private static boolean[] reactive = { true, true, true, true, true, true, false, true, false, false, true, true, true,
		false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
		true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
		true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
		true, true, false, false, true, true };
	/**
	 * Indexed by tile id; bits 2, 4 and 8 and the groups 48 and 192 are the edges that
	 * onTileTouched tests against the rider's position.
	 */
	private static final short[] edgeMasks = { 0, 4, 8, 2, 4, 12, 10, 2, 8, 6, 12, 14, 10, 0, 14, 32, 
		16, 128, 64, 0, 0, 0, 0, 40, 24, 128, 64, 8, 0 };
	
	public Game(Main main) {
		host = main;
		canvas = main.canvas;
		world = new PhysicsWorld();
		world.listener = this;
		view = new Tables(main, this);
	}
	
	public final boolean init(byte type, byte mode) {
		try {
			reset();
			DataInputStream data; 
			if((data = host.openLevel("ed", null)) == null) {
				return false;
			}
			do {
				// At least one entry's group must equal the theme, or this loop never ends.
				view.entryIndex = Geometry.randomInt(0, Tables.entries.length - 1);
			} while(Tables.entryGroups[view.entryIndex] != view.theme);
			// A loading frame is drawn only when no group is loaded yet or the theme has changed;
			// the old group is unloaded only in the second case.
			if(view.loadedGroup == -1 || view.loadedGroup != view.theme) {
				canvas.loading = true;
				canvas.redraw();
				canvas.loading = false;
			}
			if(view.loadedGroup != -1 && view.loadedGroup != view.theme) {
				canvas.unload();
			}
			canvas.reset();
			canvas.prepare();
			host.canvas.loading = false;
			// State 7 with an endless timeout holds the view while the level loads.
			state = nextState = 7;
			view.timeout = Integer.MAX_VALUE;
			host.endState = 0;
			canvas.redraw();
			saveMode = mode;
			selectedMode = type;
			moveCount = 0;
			regionBounds = new int[1][4];
			world.iterations = 200;
			world.regionBounds = regionBounds;
			world.pendingBodies = new Vector<>();
			world.pendingStaticBodies = new Vector<>();
			world.pendingParticles = new Vector<>();
			world.cellScratch = new int[16][2];
			world.built = false;
			world.enabled = true;
			System.gc();
			host.loadMapData(data);
			System.gc();
			// The map data must have filled units, riders, actors, joints, tile ids, layers and
			// shapes by this point, because the next lines read them.
			host.initTileMaps();
			// Two per unit plus 34 per rider: 3 units and 1 rider give 40.
			int capacity = (units.length << 1) + riders.length * 18 + riders.length * 16;
			world.setup(tileIds, layers[1], tileShapes, reactive, 15, 
					riders.length + actors.length + units.length, joints.length, capacity);
			tickCount = 0;
			scores[1] = scores[0] = gems[1] = gems[0] = 0;
			view.start();
			phase = 10;
		}
		catch(Exception e) {
			Main.logError("Game.init:" + e.getClass() + ":" + e.getMessage());
			return false;
		}
		System.gc();
		Main.saveOnError = false;
		// Play begins in state 0 only after a complete load.
		state = nextState = 0;
		view.timeout = 0;
		return true;
	}
	
	/**
	 * Get the first tile row in a sensor area that holds a tile of type 6, 7 or 36, or -1.
	 * Passed sensor tile coordinates of form x1 * 32768, y1 * 32768, x2 * 32768, y2 * 32768.
	 */
	public final int getLiquidRow(int[] coords) {
		// The flag is static and is reset on each call, so it reflects only the latest scan.
		foundHazard = false;
		int leftX = coords[0] >> 15;
		int topY = coords[1] >> 15;
		int rightX = coords[2] >> 15;
		int bottomY = coords[3] >> 15;
		if(leftX < 0) {
			leftX = 0;
		}
		if(topY < 0) {
			topY = 0;
		}
		if(rightX >= mapWidth) {
			rightX = mapWidth - 1;
		}
		if(bottomY >= mapHeight) {
			bottomY = mapHeight - 1;
		}
		// Rows are scanned top-down, so the topmost match wins; type 36 also sets foundHazard and
		// then falls through to return its row.
		for(int y = topY; y <= bottomY; y++) {
			for(int x = leftX; x <= rightX; x++) {
				switch(layers[2][x][y]) {
					case 36:
						foundHazard = true;
					case 6: case 7:
						return y;
				}
			}
		}
		return -1;
	}
	
	public final boolean isLiquid(int x, int y) {
		// Unlike getLiquidRow, this does no clamping, so x and y must lie inside the map; it also
		// leaves foundHazard unchanged.
		switch(layers[2][x][y]) {
			case 36:
			case 6: case 7:
				return true;
		}
		return false;
	}
	
	
	
	public final void tick() {
		try {
			// This part runs every tick for the current state; states 4 and 5 last one tick each,
			// stepping nextState to 5 and then to 6.
			switch(state) {
				case 0:
					view.update();
					// Saving on error is turned on only after the view has run more than 10 ticks.
					if(view.ticks > 10) {
						Main.saveOnError = true;
					}
					break;
				case 4:
				case 5:
					nextState++;
					break;
				case 6:
					canvas.update();
					break;
			}
		}
		catch(Exception e) {
			Main.logError("Game.tick:" + e.getClass());
		}
		// Kept in its own try, so a failed update still lets a pending transition run.
		try {
			if(nextState == state) {
				return;
			}
			// state is set before the entry step, so each entry step runs only once; the steps
			// that call init end in state 0.
			state = nextState;
			switch(nextState) {
				case 2:
					init(selectedMode, saveMode);
					break;
				case 4:
					// Only save modes 0 and 2 record progress, each under its own name, and only
					// when Levels.next returns a slot.
					if(saveMode == 0 || saveMode == 2) {
						int nextSlot;
						if((nextSlot = Levels.next(slot)) != -1) {
							saveGame(saveMode == 0 ? "save" : "msave", nextSlot);
						}
					}
					break;
				case 5:
					// From slot 0, the next slot is saved and a fresh level starts at once.
					if(slot == 0) {
						slot = Levels.next(slot);
						saveGame("save", slot);
						init((byte) 1, (byte) 0);
						break;
					}
					view.ticks = 0;
					break;
				case 8:
					reset();
					if(saveMode == 0 || saveMode == 2) {
						// Slots 35 and 67 are the last for modes 0 and 2; reaching them ends the
						// run and returns to the menu instead of loading.
						if((saveMode == 0 && slot == 35) || (saveMode == 2 && slot == 67)) {
							host.endState = 1;
							host.menu.changeState((byte) 0);
							break;
						}
						slot = Levels.next(slot);
						// Setting nextState to 2 makes the next tick call init for the new slot.
						nextState = 2;
						break;
					}
					if(selectedMode == 1) {
						nextState = 2;
					}
			}
		}
		catch(Exception e) {
			Main.logError("Game.tick2:" + e.getClass());
		}
	}
	
	
	/** Leaves the level for the main menu, with the demo level behind it. */
	public final void finish() {
		slot = -1;
		init((byte) 1, (byte) 1);
	}
	
	private void saveGame(String name, int savedSlot) {
		try {
			host.openOutput(name);
			// Record layout: slot, then statA, statB and statC, all as ints.
			host.outStream.writeInt(savedSlot);
			host.outStream.writeInt(statA);
			host.outStream.writeInt(statB);
			host.outStream.writeInt(statC);
		}
		catch(Exception e) {
			Main.logError("save_game:" + e.getClass() + ":" + e.getMessage());
		}
		// Streams are closed whether or not the writes failed.
		host.closeStreams(true);
	}
	
	public final void reset() {
		view.clear();
		layers = null;
		colFlags = rowFlags = hintColumns = hintRows = null;
		hints = null;
		tileIds = null;
		tileShapes = null;
		actors = null;
		units = null;
		riders = null;
		joints = null;
		triggers = null;
		springs = null;
		// Disables the world, then empties each body array before dropping it and sets its count
		// to zero.
		if(world != null) {
			world.enabled = false;
			if(world.staticBodies != null) {
				for(int i = 0; i < world.staticBodyCount; i++) {
					world.staticBodies[i] = null;
				}
				world.staticBodies = null;
				world.staticBodyCount = 0;
			}
			if(world.bodies != null)
			{
				for(int i = 0; i < world.bodyCount; i++) {
					world.bodies[i] = null;
				}
				world.bodies = null;
				world.bodyCount = 0;
			}
			if(world.particles != null) {
				for(int i = 0; i < world.particleCount; i++) {
					world.particles[i] = null;
				}
				world.particles = null;
				world.particleCount = 0;
			}
			world.cellScratch = null;
			world.regionBounds = null;
			world.bodyContacts = null;
			world.particleContacts = null;
			world.bodyGrid = null;
			world.staticGrid = null;
			world.particleGrid = null;
			world.tileMap = null;
			world.tileFlags = null;
			world.tileShapes = null;
			world.tileSolid = null;
		}
		messages = null;
		System.gc();
	}
	
	
	public final void onStep(Event contact, int tileX, int tileY) {
		Point contactPos;
		// Column and row flags filter tiles before the trigger scan; a trigger fires when the
		// contact entity's y is less than tileY * 32768, the tile's top edge.
		if(colFlags[tileX] && rowFlags[tileY]) {
			for(int i = 0; i < triggers.length; i++) {
				Trigger trigger;
				if((trigger = triggers[i]).tileX == tileX && trigger.tileY == tileY
						&& (contactPos = contact.entity.pos).y < tileY << 15) {
					trigger.triggered = true;
				}
			}
		}
		byte tileType;
		// Contact types 2 and 5 on tile types 7, 10, 11 or 12 kill a living unit, and every rider
		// gets 30 points.
		if((contact.type == 2 || contact.type == 5) && ((tileType = layers[1][tileX][tileY]) == 7 || tileType == 10
				|| tileType == 11 || tileType == 12)) {
			Unit unit;
			if(!(unit = (Unit) contact.owner).isDead()) {
				unit.die();
				for(int i = 0; i < riders.length; i++) {
					scores[i] += 30;
				}
				contactPos = contact.entity.pos;
				// Shifting by 10 turns a position into pixels: a tile is 32768 units and 32
				// pixels, as in onTileTouched.
				view.showPoints(contactPos.x >> 10, contactPos.y >> 10, 30, 30);
			}
		}
	}
	
	public final void onTileTouched(Collider contact, int tileX, int tileY) {
		Point contactPos;
		if(colFlags[tileX] && rowFlags[tileY]) {
			for(int i = 0; i < triggers.length; i++) {
				Trigger trigger;
				if((trigger = triggers[i]).tileX == tileX && trigger.tileY == tileY) {
					boolean found = false;
					for(int j = 0; j < contact.points.length; j++) {
						// A point counts if it lies within the tile's columns and above its top
						// plus 4096, an eighth of a tile.
						if((contactPos = contact.points[j].pos).x >= tileX << 15
							&& contactPos.x <= tileX + 1 << 15 && contactPos.y < (tileY << 15) + 4096) {
							found = true;
							break;
						}
					}
					if(found) {
						trigger.triggered = true;
					}
				}
			}
		}
		if(contact.kind == 1) {
			Rider rider = (Rider) contact.owner;
			byte tileType = layers[1][tileX][tileY];
			long energy;
			// A drop tile breaks when the rider's energy exceeds 31457280, or when any energy
			// remains during an attack.
			if(dropTiles[tileType] && ((energy = rider.player.energy()) > 31457280
				|| (rider.attackTimer > 0 && energy > 0))) {
				// Effects are drawn only when the rider's centre is inside the viewport; the tile
				// breaks either way.
				if(Geometry.boundsContain(view.viewport, rider.player.center())) {
					// Tile centre in pixels: tile 3 gives 3 * 32 + 16 = 112.
					int pixX = (tileX << 5) + 16;
					int pixY = (tileY << 5) + 16;
					view.spawnEffect(pixX, pixY, 1);
					view.spawnDebris(pixX, pixY, 16, 0);
				}
				// The tile is grown by 2048 on each side, and constraints locked inside it are
				// released so the rider no longer holds the removed tile.
				int minX = (tileX << 15) - 2048;
				int minY = (tileY << 15) - 2048;
				int maxX = (tileX + 1 << 15) + 2048;
				int maxY = (tileY + 1 << 15) + 2048;
				for(int i = 0; i < rider.player.constraintCount; i++) {
					Constraint constraint;
					if((constraint = rider.player.constraints[i]).lock != null && constraint.lock.x >= minX
						&& constraint.lock.x <= maxX && constraint.lock.y >= minY && constraint.lock.y <= maxY) {
						constraint.release();
					}
				}
				// Clearing both layer 1 and the tile id removes the tile; the 3x3 block around it,
				// clipped to the map, is then updated.
				layers[1][tileX][tileY] = -1;
				tileIds[tileX][tileY] = -1;
				int leftX = tileX - 1;
				int topY = tileY - 1;
				int rightX = tileX + 1;
				int bottomY = tileY + 1;
				for(int x = leftX; x <= rightX; x++) {
					for(int y = topY; y <= bottomY; y++) {
						if(x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
							host.updateTile(x, y);
						}
					}
				}
			} else {
				// Each touch of one of these tile types costs 1024.
				if(tileType == 7 || tileType == 10 || tileType == 11 || tileType == 12 || tileType == 68
					|| tileType == 71 || tileType == 72) {
					rider.takeDamage(1024);
				}
				// Edge flags are added only for side 0 in pose 2 on reactive tiles; each flag
				// needs the rider on the matching side of the tile and, for most of them, the
				// opposing key released.
				if(rider.side == 0 && rider.animPose == 2 && reactive[tileType]) {
					contactPos = rider.player.center();
					int riderTileX = contactPos.x >> 15;
					int riderTileY = contactPos.y >> 15;
					short edgeMask = edgeMasks[tileIds[tileX][tileY]];
					if(!rider.leftHeld && riderTileX < tileX && (edgeMask & 2) != 0) {
						rider.controlFlags |= 2;
					}
					if(rider.upHeld && (rider.controlFlags & 6) != 0 && riderTileY <= tileY && (edgeMask & 48) != 0) {
						// Only the bits of 48 that the tile has are added: tile id 15 (mask 32)
						// adds just 32, and only if flag 2 or 4 is already set.
						rider.controlFlags |= edgeMask & 48;
					}
					if(!rider.rightHeld && riderTileX > tileX && (edgeMask & 4) != 0) {
						rider.controlFlags |= 4;
					}
					if(!rider.downHeld && !rider.upHeld && riderTileY > tileY && (edgeMask & 8) != 0) {
						rider.controlFlags |= 8;
					}
					if(!rider.downHeld && !rider.upHeld && riderTileY >= tileY && (edgeMask & 192) != 0) {
						// Sets both bits of 192 when the tile has either one.
						rider.controlFlags |= 192;
					}
				}
			}
		}
	}
	
	public final void wakeActors(Collider rb) {
		for(int i = 0, max = actors.length; i < max; i++) {
			// Matched with equals, so every actor sharing this body wakes.
			if(actors[i].body.equals(rb)) {
				actors[i].wake();
			}
		}
	}
	
	public static void linkPair(Collider rb1, Collider rb2) {
		// Each rider side grabs the other collider; a rider paired with kind 4 also sets
		// usedStuffThisFrame.
		if(rb1.kind == 1) {
			((Rider) rb1.owner).grab(rb2);
		}
		if(rb2.kind == 1) {
			((Rider) rb2.owner).grab(rb1);
		}
		if(rb1.kind == 1 && rb2.kind == 4) {
			((Rider) rb1.owner).usedStuffThisFrame = true;
		} else if(rb2.kind == 1 && rb1.kind == 4) {
			((Rider) rb2.owner).usedStuffThisFrame = true;
		}
	}
	
	
	public final void handleInteract(Collider rb, Event contact) {
		if(rb.kind == 1 && contact.type == 2) {
			((Rider) rb.owner).onContact((Unit) contact.owner);
			return;
		}
		if(rb.kind == 3 && contact.type == 2) {
			Actor block = (Actor) rb.owner;
			Unit unit = (Unit) contact.owner;
			// No kill in slot 0, for dead units, for kind 2 units unless the block is kind 4, for
			// kind 5 units, or when the block's energy is at most 10485760.
			if(block.game.slot == 0 || unit.isDead() || (unit.kind == 2 && block.kind != 4) || unit.kind == 5
				|| block.body.energy() <= 10485760) {
				return;
			}
			for(int i = 0; i < block.game.riders.length; i++) {
				block.game.scores[i] += 30;
			}
			Point contactPos = unit.body.entity.pos;
			block.game.view.showPoints(contactPos.x >> 10, contactPos.y >> 10, 30, 30);
			unit.die();
			return;
		}
		if(slot == 0 && rb.kind == 3 && contact.type == 5) {
			// A messageCount of 0 or 1 still shows the message, so starting from zero it appears
			// at most twice.
			if(view.messageCount > 1) {
				return;
			}
			view.messageCount++;
			view.showMessage(10);
		}
	}
}
