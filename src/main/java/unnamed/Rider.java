/*
 * Models one round soft-body rider, player-driven or run by a scripted brain, on top of a Collider
 * ring of points. reset builds the ring and adds it to the world. update runs once per frame: it
 * reads tiles under the body, handles liquid and runs the brain or level scripts, then turns the
 * held-key fields into per-point deltas for throws, jumps, pushes and rolling. render draws blood
 * drops, the filled body, a pickup marker and an animated face. takeDamage moves state from 0
 * (alive) to 1 (dead) and hands the ring's points to the world as particles. Positions are fixed
 * point with 10 fractional bits and tiles are 32 px, so a shift by 15 turns a position into a tile
 * index.
 */
package unnamed;

import com.zenvalin.blob.Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Rider {

	/**
	 * Used both as the score for a unit kill and as the age at which a blood drop starts to
	 * shrink.
	 */
	private static final int   OVERLAY_BURST_COUNT  = 30;
	/**
	 * 0 or 1; selects face images, marker and body colors, and whether the brain scripts in update
	 * run.
	 */
	public  byte      side;
	/**
	 * Up to 16 live drops, with bloodState[i] holding {age, shrink step}; only the first
	 * bloodCount slots are in use, and a removal swaps the last entry into the gap.
	 */
	private Event[]   bloodDrops;
	private int[][]   bloodState;
	private int       bloodCount;
	/**
	 * Updates left before takeDamage may spawn more drops; takeDamage sets it to 2 and update
	 * counts it down.
	 */
	private int       bloodCooldown;
	public  int       playerIndex;
	/**
	 * Fill color for side 0 riders, indexed by playerIndex; side 1 riders use grey instead.
	 */
	private static int[] BODY_COLOR               = { 0xFF000000, 0xFF121516 };
	/**
	 * RGB of the pickup marker, indexed [hud.theme][side].
	 */
	private static final int[][][] MARKER_COLOR = {
		{
			{ 50, 49, 20 },
			{ 200, 200, 200 }
		},
		{
			{ 58, 49, 20 },
			{ 200, 200, 200 }
		},
		{
			{ 38, 30, 10 },
			{ 200, 200, 200 }
		}
	};
	/**
	 * Requested pose 0, 1 or 2, set by keys or scripts and copied into animPose each update; pose
	 * 1 turns gravity off and pose 2 sets the body's flag bit 1.
	 */
	public   byte     ridePose;
	public   byte     animPose;
	/**
	 * 0 while alive, 1 after death; only reset and takeDamage change it.
	 */
	private  byte     state;
	private  int      radius;
	private  int      hitFlashTimer;
	/**
	 * Health in 10-bit fixed point; 102400 is 100 whole units and the healing cap.
	 */
	public   int      hp;
	/**
	 * Counted down each alive update, and an attack is live while it is positive.
	 * Integer.MIN_VALUE means no attack yet, and a new attack needs a value below -20.
	 */
	public   int      attackTimer;
	private  Collider     grabbed;
	/**
	 * Set to 3 by grab; update clears grabbed when it reaches 0, so a throw must follow within
	 * three updates.
	 */
	private  int      grabTimer;
	private  boolean  inLiquid;
	public   boolean  usedStuffThisFrame;
	public   boolean  sheltered;
	private  Game     game;
	private  Tables      hud;
	public   Collider     player;
	private  Painter  painter;
	private  static   Image[][] faceImages;
	/**
	 * Face direction in Point.angle units, where a full turn is 6588397; MAX_VALUE means unset, so
	 * the first velocity angle is taken as is.
	 */
	private  int      angle = Integer.MAX_VALUE;
	/**
	 * -1 when idle, otherwise the blink frame 0 to 4.
	 */
	private  int      blinkFrame;
	private  int      blinkCooldown;
	/**
	 * -1 when idle; 0 to 2 play on leaving the ground and 3 to 5 after landing.
	 */
	private  int      airFrame;
	/**
	 * Shared by the death countdown in update and the take-off delay in render.
	 */
	private  int      waitTimer;
	private  int      celebrationFrame;
	private  int      hitFlashFrame;
	/**
	 * Tile of the last successful pickup search; pickupCol and pickupRow hold the tile it found,
	 * reused while the center stays in that tile.
	 */
	private  int      searchCol;
	private  int      searchRow;
	private  int      pickupCol;
	private  int      pickupRow;
	/**
	 * Up from the previous update, so a jump starts only on a new press.
	 */
	private  boolean  prevUpHeld;
	public   boolean  upHeld;
	public   boolean  downHeld;
	public   boolean  leftHeld;
	public   boolean  rightHeld;
	public   boolean  fireHeld;
	/**
	 * 0 when idle; counts up while a delayed jump waits for the body to squash.
	 */
	private  int      jumpTimer;
	public   int      pointerX;
	public   int      pointerY;
	private  boolean  handsFull;
	/**
	 * Extra movement bits read once per update and then cleared: 0x82 right, 0x44 left, 0xC0 up,
	 * 0x08 a stronger up, and 0x20 and 0x10 steer rolling.
	 */
	public   int      controlFlags;
	/**
	 * 0 for a rider driven by keys; 1, 2 and 3 select scripted behaviour and a body size in reset.
	 */
	public   byte     brain;
	
	public Rider(final Game game, final byte side, final byte brain, final int x, final int y) {
		this.game = game;
		this.side = side;
		this.brain = brain;
		this.hud = this.game.view;
		reset(x, y);
		// Side 1 riders request image ids 516 to 530, which loadImages checks before loading the
		// side 1 face strip.
		if (this.side == 1) for (int i = 516; i <= 530; ++i) this.game.canvas.requestImage(i);
	}
	
	/**
	 * Faces for side 0 come from id 110; side 1 uses id 516 only when the canvas already holds it,
	 * and its slot stays null otherwise.
	 */
	public static void loadImages(final GameCanvas assets) {
		faceImages = new Image[2][];
		faceImages[0] = assets.loadImage(110, true);
		if (assets.getImage(516) == null) faceImages[1] = null;
		else faceImages[1] = assets.loadImage(516, true);
	}
	
	/**
	 * Rebuilds the body at pixel (x, y), or at the old body's center when one exists, and returns
	 * every counter and timer to its starting value.
	 */
	private void reset(final int x, final int y) {
		Point offset = new Point(x << 10, y << 10);
		if (this.player != null) {
			// A dead rider's points live in the world as separate particles, so each is removed; a
			// living body is removed as one.
			if (this.state == 1) {
				offset = this.player.center();
				final int count = this.player.points.length;
				if (this.game.world != null && this.game.world.enabled) for (int i = 0; i < count; ++i) this.game.world.removeParticle(this.player.points[i]);
			} else {
				offset = this.player.center();
				if (this.game.world != null && this.game.world.enabled) this.game.world.removeBody(this.player);
			}
			{
				Collider old = this.player;
				{
					old.contacts = null;
					old.points = null;
					old.anchor = null;
					old.hinge = null;
					old.constraints = null;
					old.pairs = null;
					old.pairIndex = null;
					old.pairCount = null;
					old.hook = null;
					old.joint = null;
				}
			}
		}
		this.state = 0;
		this.jumpTimer = 0;
		this.controlFlags = 0;
		this.usedStuffThisFrame = false;
		this.inLiquid = false;
		this.hitFlashTimer = 0;
		this.hp = 102400;
		// MIN_VALUE is below -20, so the first press of fire can start an attack.
		this.attackTimer = Integer.MIN_VALUE;
		this.blinkFrame = -1;
		this.blinkCooldown = 20;
		this.airFrame = -1;
		this.celebrationFrame = -1;
		this.hitFlashFrame = -1;
		this.bloodDrops = null;
		this.bloodState = null;
		this.bloodDrops = new Event[16];
		this.bloodState = new int[16][2];
		this.bloodCount = 0;
		this.bloodCooldown = 0;
		this.searchCol = -1;
		this.player = null;
		this.player = new Collider(0, true, true, false, false);
		this.player.kind = 1;
		this.player.owner = this;
		this.player.collisionType = 2;
		this.radius = 24;
		// Default ring is 24 px with 18 points; brain 1 uses 20 px and 14 points, brain 2 26 px
		// and brain 3 30 px.
		int pointCount = 18;
		if (this.brain == 1) {
			this.radius = 20;
			pointCount = 14;
		} else if (this.brain == 2) this.radius = 26;
		else if (this.brain == 3) this.radius = 30;
		// The ring is built around the origin and then shifted to the spawn point.
		Point[] shape = Geometry.ringPoints(this.radius, pointCount);
		for (int i = 0; i < shape.length; ++i) shape[i].add(offset);
		this.player.setShape(shape, 1024);
		this.player.setLimits(1024, 1024, -1, -1);
		this.player.commit();
		this.player.finish();
		if (this.game.world != null && this.game.world.enabled) this.game.world.addBody(this.player);
		this.painter = null;
		// The painter is sized to the ring's point count, which render later feeds it through
		// track.
		this.painter = new Painter((byte) 4, shape.length);
		this.animPose = 0;
		this.ridePose = 0;
	}
	
	public final void onContact(final Unit unit) {
		if (unit.isDead() || unit.kind == 2) return;
		// Kind 5 units hurt the rider unless the slot is 28 and step is past 1, or the unit is in
		// state 6; those hits end the contact without a kill.
		if (unit.kind == 5 && (this.game.slot != 28 || this.hud.step <= 1) && unit.state != 6) {
			this.takeDamage(Unit.DAMAGE[unit.kind]);
			return;
		}
		long energy;
		// Otherwise the unit dies when the body's energy exceeds 52428800, or when an attack is
		// live and the energy is above 0. The 30-point award is given only when the unit's timer
		// is -1, or in any case in slot 28.
		if ((energy = this.player.energy()) > 52428800L || this.attackTimer > 0 && energy > 0L) {
			if (unit.timer == -1 || this.game.slot == 28) {
				this.game.scores[this.playerIndex] += OVERLAY_BURST_COUNT;
				Point pos = unit.body.entity.pos;
				this.hud.showPoints(pos.x >> 10, pos.y >> 10, OVERLAY_BURST_COUNT, OVERLAY_BURST_COUNT);
			}
			unit.die();
		}
	}
	
	/**
	 * Only a living rider grabs. A side 1 brain 1 rider can never be taken, and non-rider bodies
	 * need pose 2, while rider bodies are taken in any pose.
	 */
	public final void grab(final Collider body) {
		if (this.state != 0) return;
		if (body.kind == 1 && ((Rider) body.owner).side == 1 && ((Rider) body.owner).brain == 1) return;
		if (body.kind != 1 && this.animPose != 2) return;
		this.grabbed = body;
		this.grabTimer = 3;
	}
	
	/**
	 * Checks every constraint against every point of body; if any constraint ends on one of them,
	 * release is called on the player and grabbed is cleared, otherwise nothing changes.
	 */
	public final void releaseBody(final Collider body) {
		boolean connected = false;
		for (int i = 0; i < this.player.constraintCount; ++i) for (int j = 0; j < body.points.length; ++j) if (this.player.constraints[i].from == body.points[j] || this.player.constraints[i].to == body.points[j]) connected = true;
		if (connected) {
			this.player.release();
			this.grabbed = null;
		}
	}
	
	/**
	 * Alive, one call handles in order: tile pickups and hints, liquid, brain or script keys,
	 * throw, jump, pushes and rolling, then the tilt check. Dead, it counts toward the end of the
	 * round. Drops age in both states, and usedStuffThisFrame is cleared last, so it must be set
	 * again before each update that needs it.
	 */
	public final void update() {
		// Recomputed each frame from slot and step; a tile 13 under the body may set it again
		// below.
		this.sheltered = this.hud.step == 6 && (this.game.slot == 20 || this.game.slot == 23 || this.game.slot == 28 || this.game.slot == 32) || this.hud.step == 2 && this.game.slot == 34;
		if (this.state == 0) {
			// In slot 28, reaching 180 points at step 1 shows message 110, advances the step and
			// kills every kind 6 unit.
			if (this.game.slot == 28 && this.hud.step == 1 && this.game.scores[this.playerIndex] >= 180) {
				this.hud.showMessage(110);
				++this.hud.step;
				for (int i = 0; i < this.game.units.length; ++i) if (this.game.units[i].kind == 6) this.game.units[i].die();
			}
			// In slot 32, once units 0 and 1 are dead, the rider is pushed up and put in pose 1
			// while it shares a tile column with the last unit and is at or below its row.
			if (this.game.slot == 32 && this.game.units[0].isDead() && this.game.units[1].isDead() && !this.game.units[this.game.units.length - 1].isDead() && (this.player.center().x >> 15) == (this.game.units[this.game.units.length - 1].body.entity.pos.x >> 15) && (this.player.center().y >> 15) >= (this.game.units[this.game.units.length - 1].body.entity.pos.y >> 15)) {
				this.player.push(new Point(0, -5000));
				this.ridePose = 1;
			}
			int[] bounds = this.player.bounds();
			// Tile effects apply to side 0 riders and to any rider whose brain is 0.
			if (this.side != 1 || this.brain == 0) {
				int startCol = bounds[0] >> 15;
				int startRow = bounds[1] >> 15;
				int endCol = bounds[2] >> 15;
				int endRow = bounds[3] >> 15;
				if (startCol < 0) startCol = 0;
				if (startRow < 0) startRow = 0;
				if (endCol >= this.game.mapWidth) endCol = this.game.mapWidth - 1;
				if (endRow >= this.game.mapHeight) endRow = this.game.mapHeight - 1;
				Point p = new Point();
				for (int column = startCol; column <= endCol; ++column)
					for (int row = startRow; row <= endRow; ++row) {
						byte tile;
						// Tiles 8, 9 and 70 count only when the tile's center lies inside the
						// ring, not just inside its box, and the continue keeps them from being
						// read as hints.
						if ((tile = this.game.layers[1][column][row]) == 8 || tile == 9 || tile == 70) {
							p.x = (column << 15) + 16384;
							p.y = (row << 15) + 16384;
							if (this.player.contains(p)) {
								switch (tile) {
									case 8:
										if (this.playerIndex == 0) this.hud.spawnEffect(p.x >> 10, p.y >> 10, 5);
										// Tile 8 heals 10 units: from 95 units it would reach 105
										// and is clamped back to 102400.
										this.hp += 10240;
										if (this.hp > 102400) this.hp = 102400;
										break;
									case 9:
										if (this.playerIndex == 0) this.hud.spawnEffect(p.x >> 10, p.y >> 10, 4);
										this.game.scores[this.playerIndex] += 10;
										this.hud.showPoints(p.x >> 10, p.y >> 10, 10, 10);
										break;
									default:break;
								}
								this.game.layers[1][column][row] = -1;
							}
							continue;
						}
						if (tile == 13) this.sheltered = true;
						else if (tile == 43 && this.game.selectedMode == 1) {
							this.game.gems[this.playerIndex]++;
							this.game.layers[1][column][row] = -1;
							if (this.playerIndex == 0) this.hud.pulse();
						} else if (this.game.hintColumns[column] && this.game.hintRows[row]) {
							boolean shown = false;
							short messageId = 0;
							for (int i = 0; i < this.game.hintCount; ++i) {
								// Only the first hint at this exact cell is handled, since the
								// break after it ends the search.
								if (this.game.hints[i][0] != column || this.game.hints[i][1] != row) continue;
								messageId = this.game.hints[i][2];
								// In slot 35, hint 131 may show each time step is 0 and is never
								// removed, while hint 3 only sets step back to 0 and shows
								// nothing.
								boolean repeats = this.game.slot == 35 && messageId == 131;
								boolean resetsStep = this.game.slot == 35 && messageId == 3;
								if (resetsStep) this.hud.step = 0;
								else if (!repeats || this.hud.step == 0) {
									shown = true;
									if (this.playerIndex == 0) this.hud.showMessage(messageId);
									if (repeats) break;
									// remove every trigger of the same id in the surrounding area
									int j = 0;
									// Removal swaps the last hint into slot j and steps j back, so
									// the moved entry is checked too; each removal clears its row
									// and column flags, which other hints may share.
									while (j < this.game.hintCount) {
										if (this.game.hints[j][2] == messageId && this.game.hints[j][0] >= column - 4 && this.game.hints[j][0] <= column + 4 && this.game.hints[j][1] >= row - 4 && this.game.hints[j][1] <= row + 4) {
											this.game.hintRows[this.game.hints[j][1]] = this.game.hintColumns[this.game.hints[j][0]] = false;
											--this.game.hintCount;
											if (j != this.game.hintCount) this.game.hints[j] = this.game.hints[this.game.hintCount];
											this.game.hints[this.game.hintCount] = null;
											--j;
										}
										++j;
									}
								}
								break;
							}
							// Clearing a shared row or column flag could hide other hints, so the
							// flags are rebuilt from every hint that remains.
							if (shown) for (int j = 0; j < this.game.hintCount; ++j) this.game.hintRows[this.game.hints[j][1]] = this.game.hintColumns[this.game.hints[j][0]] = true;
						}
					}
			}
			// The sentinel is never decremented, so a rider that has not attacked stays below -20.
			if (this.attackTimer != Integer.MIN_VALUE) this.attackTimer--;
			if (this.grabbed != null) {
				this.grabTimer--;
				if (this.grabTimer == 0) this.grabbed = null;
			}
			// -1 means the bounds touch no liquid; otherwise the row is used as the surface.
			int surfaceRow = this.game.getLiquidRow(bounds);
			if (surfaceRow != -1) {
				if (Geometry.overlaps(this.hud.viewport, bounds)) {
					// A splash is spawned only on the update the body enters the liquid, while
					// visible and moving faster than 10240.
					if (!this.inLiquid && this.player.speed() > 10240 && this.hud.level > 0 && !Game.foundHazard) {
						int splashX = this.player.center().x >> 10;
						int column = splashX >> 5;
						// If the center's column is not liquid at the surface row, the search
						// walks left to the body's left edge, then right to its right edge, and
						// the splash goes at the center of the column where it stopped.
						if (!this.game.isLiquid(column, surfaceRow)) {
							int left = this.player.bounds()[0] >> 15;
							int c;
							for (c = column - 1; c >= left && !this.game.isLiquid(c, surfaceRow); c--) {}
							if (!this.game.isLiquid(c, surfaceRow)) {
								int right = this.player.bounds()[2] >> 15;
								for (c = column + 1; c <= right && !this.game.isLiquid(c, surfaceRow); c++) {}
							}
							splashX = (c << 5) + 16;
						}
						this.hud.spawnEffect(splashX, surfaceRow << 5, 2);
					}
					if (this.hud.level > 1 && (this.player.bounds()[1] >> 15) < surfaceRow) this.hud.glow(this.player.center().x >> 10, surfaceRow << 5, 16, 1);
				}
				this.inLiquid = true;
				// The body is steered toward the surface row; with the hazard flag set, liquid
				// also costs 2 hp units each update.
				this.player.steer(surfaceRow << 15, 200, 5, false);
				if (Game.foundHazard) this.takeDamage(2048);
			} else this.inLiquid = false;
			if (this.side == 1 && this.brain > 0) {
				// Brains start each update from cleared keys and set only the ones they want.
				this.clearInput();
				switch (this.brain) {
					case 1:
						// scripted tutorial walk-through
						{
							Point center = this.player.center();
							if (this.game.layers[1][center.x >> 15][center.y >> 15] == 13) this.hud.showMessage(67);
						}
						// Brain 1 follows hud.step as a fixed route: each case holds keys and sets
						// a pose until the center passes a tile column or row, then advances the
						// step. Cases 4 and 5 fall back to step 2 below row 10 left of column 29,
						// and case 8 falls back to 7 at row 5 or below up to column 30.
						switch (this.hud.step) {
							case 0:
								if ((this.player.center().x >> 15) < 7) this.rightHeld = true;
								else if ((this.player.center().x >> 15) > 7) this.leftHeld = true;
								break;
							case 1:
								this.ridePose = 0;
								this.rightHeld = true;
								if ((this.player.center().x >> 15) >= 10) ++this.hud.step;
								break;
							case 2:
								this.ridePose = 2;
								this.rightHeld = true;
								if ((this.player.center().x >> 15) >= 13) ++this.hud.step;
								break;
							case 3:
								this.ridePose = 0;
								this.rightHeld = true;
								if ((this.player.center().x >> 15) > 28) ++this.hud.step;
								break;
							case 4:
								this.ridePose = 2;
								this.rightHeld = true;
								this.upHeld = true;
								if ((this.player.center().y >> 15) <= 5) ++this.hud.step;
								else if (this.player.center().x >> 15 < 29 && (this.player.center().y >> 15) >= 10) this.hud.step = 2;
								break;
							case 5:
								this.ridePose = 2;
								this.leftHeld = true;
								this.upHeld = true;
								if ((this.player.center().x >> 15) < 27) ++this.hud.step;
								else if (this.player.center().x >> 15 < 29 && (this.player.center().y >> 15) >= 10) this.hud.step = 2;
								break;
							case 6:
								this.ridePose = 0;
								this.downHeld = true;
								this.leftHeld = true;
								if ((this.player.center().x >> 15) <= 22) ++this.hud.step;
								break;
							case 7:
								this.ridePose = 2;
								this.upHeld = true;
								this.leftHeld = true;
								if ((this.player.center().y >> 15) <= 1) ++this.hud.step;
								break;
							case 8:
								this.ridePose = 0;
								this.rightHeld = true;
								if ((this.player.center().y >> 15) >= 18) ++this.hud.step;
								else if (this.player.center().x >> 15 <= 30 && (this.player.center().y >> 15) >= 5) this.hud.step = 7;
								break;
							case 9:
								this.ridePose = 2;
								this.rightHeld = true;
								break;
							default:break;
						}
						break;
					case 2:
						if (this.hud.step == 0) this.hud.step = 1;
						// Brain 2 chases rider 0 in pose 2. When the target is above, the chaser
						// is below row 1 and the target is above row 15, it climbs a side: toward
						// column 1 if the target is left of column 7, toward column 13 if right of
						// it, and holds nothing in column 7.
						if (this.hud.step == 1) {
							final Rider target = this.game.riders[0];
							this.ridePose = 2;
							Point targetCenter = target.player.center();
							Point center = this.player.center();
							Point delta = targetCenter.minus(center);
							if (targetCenter.y < center.y && center.y >> 15 > 1 && targetCenter.y >> 15 < 15) {
								int targetColumn = targetCenter.x >> 15;
								int ownColumn = center.x >> 15;
								if (targetColumn < 7) {
									if (ownColumn > 1) this.leftHeld = true;
									this.upHeld = true;
								} else if (targetColumn > 7) {
									if (ownColumn < 13) this.rightHeld = true;
									this.upHeld = true;
								}
								break;
							}
							// Otherwise it holds the keys that point toward the target on each
							// axis.
							if (delta.x > 0) this.rightHeld = true;
							else if (delta.x < 0) this.leftHeld = true;
							if (delta.y > 0) this.downHeld = true;
							else if (delta.y < 0) this.upHeld = true;
						}
						break;
					case 3:
						// Brain 3 unlocks both joints while step is 0. Afterwards it keeps step at
						// 1, resets the joints once they are unlocked, and chases rider 0 like
						// brain 2, except that with nothing grabbed it only climbs while below row
						// 5.
						if (this.hud.step == 0) {
							this.game.joints[0].locked = false;
							this.game.joints[1].locked = false;
						} else {
							this.hud.step = 1;
							if (!this.game.joints[0].locked) {
								this.game.joints[0].reset((byte) 0, 0);
								this.game.joints[1].reset((byte) 0, 0);
							}
							final Rider target = this.game.riders[0];
							this.ridePose = 2;
							Point targetCenter = target.player.center();
							Point center = this.player.center();
							Point delta;
							if ((delta = targetCenter.minus(center)).x > 0) this.rightHeld = true;
							else if (delta.x < 0) this.leftHeld = true;
							if (this.grabbed == null && center.y >> 15 > 5) {
								this.upHeld = true;
								break;
							}
							if (delta.y > 0) this.downHeld = true;
							else if (delta.y < 0) this.upHeld = true;
						}
						break;
					default:break;
				}
			}
			// Level scripts may override the keys here. In slot 34 at step 0 the whole block is
			// skipped, so no throw, jump or push runs and controlFlags are not cleared.
			input: {
				if (this.game.slot == 0) {
					if (this.hud.step == 0) {
						this.rightHeld = true;
						this.ridePose = 2;
						if ((this.player.center().x >> 15) >= 7) {
							++this.hud.step;
							this.hud.showMessage(9);
						}
					} else if (this.hud.step == 1) this.rightHeld = true;
					else if (this.hud.step == 2) {
						this.ridePose = 0;
						this.rightHeld = false;
					} else if (this.hud.step >= 3) {
						this.hud.advance();
						this.rightHeld = true;
					}
				} else if (this.game.slot == 14 && this.side == 0) {
					// In slot 14, passing the x threshold at step 0 moves to step 1, sets each
					// point's oldPos to its pos and shows message 61.
					if (this.hud.step == 0 && this.player.center().x > 206438) {
						this.hud.step = 1;
						for (int i = 0; i < this.player.points.length; ++i) this.player.points[i].oldPos.set(this.player.points[i].pos);
						this.hud.showMessage(61);
					}
				} else {
					if (this.game.slot == 34 && this.hud.step == 0) break input;
					if (this.game.slot == 35 && this.hud.step == 2) {
						this.clearInput();
						this.rightHeld = true;
						this.ridePose = 0;
					} else if (this.game.slot == 28 && this.hud.step == 2) {
						this.clearInput();
						this.rightHeld = true;
						this.upHeld = true;
						this.ridePose = 0;
					}
				}
				// Throws go from this rider's center toward the grabbed body's center. The grabbed
				// body gets 5700 if it is a brain 2 rider, 2800 for other riders and 11400 for
				// anything else. This rider recoils by 512 for brain 2 or 3 riders, 1024 for other
				// riders and 256 otherwise.
				if (this.fireHeld && this.grabbed != null) {
					Point throwDir;
					(throwDir = this.grabbed.center().minus(this.player.center())).normalize();
					boolean rider = this.grabbed.kind == 1;
					boolean chaser = rider && ((Rider) this.grabbed.owner).brain == 2;
					boolean racer = rider && ((Rider) this.grabbed.owner).brain == 3;
					if (rider) ((Rider) this.grabbed.owner).player.release();
					throwDir.setLength((chaser ? 57 : rider ? 28 : 114) * 100);
					this.grabbed.push(throwDir);
					throwDir.setLength(!chaser && !racer ? rider ? -1024 : -256 : -512);
					this.player.push(throwDir);
					this.player.release();
					this.grabbed = null;
					this.attackTimer = 0;
				}
				// An attack lasts 56 updates, and a new one can start once the timer has fallen
				// from 56 to -21, 77 updates later.
				if (this.fireHeld && this.attackTimer < -20) this.attackTimer = 56;
				if (this.ridePose != this.animPose) {
					// Leaving pose 2 releases any hold and forgets the grabbed body.
					if (this.ridePose != 2 && this.animPose == 2) {
						this.player.release();
						this.grabbed = null;
					}
					this.animPose = this.ridePose;
				}
				boolean jump = false;
				Point velocity = this.player.velocity();
				if (this.jumpTimer == 0 && this.upHeld && !this.prevUpHeld) {
					// A jump needs ground contact bit 1 and a velocity pointing down more than
					// sideways, so vy is greater than |vx|.
					if ((this.player.contactFlags & 1) != 0 && velocity.x < velocity.y && velocity.x > -velocity.y && velocity.y > 0) {
						this.handsFull = false;
						// With contact bit 2 set, the jump is delayed instead: jumpTimer runs
						// while up stays held.
						if ((this.player.contactFlags & 2) == 0) jump = true;
						else this.jumpTimer = 1;
					}
				}
				if (!this.upHeld) this.jumpTimer = 0;
				if (this.jumpTimer > 0) {
					int[] box = this.player.bounds();
					// The delayed jump fires after more than 10 updates, or on the second if the
					// body has squashed below 1.4 times its radius; for radius 24 that is 34406,
					// about 33.6 px against a round height of 48 px.
					if (++this.jumpTimer > 10 || this.jumpTimer == 2 && box[3] - box[1] < (this.radius << 10) * 14 / 10) {
						jump = true;
						this.jumpTimer = 0;
					}
				}
				this.prevUpHeld = this.upHeld;
				if (!this.handsFull) this.handsFull = true;
				// Pose 1 turns gravity off and other poses use full scale 1024; bit 1 is set on
				// the body only in pose 2, and the printed warning shows bit 8 is expected first.
				if (this.animPose == 1) this.player.gravityScale = 0;
				else this.player.gravityScale = 1024;
				final boolean stuck = this.animPose == 2;
				if ((this.player.flags & 8) == 0) System.out.println("Can't stick nonsticky body!");
				if (stuck) this.player.flags |= 1;
				else this.player.flags &= ~1;
				if (jump && !velocity.isZero()) {
					// jump impulse, scaled by how many points touch the ground
					Point dir = new Point(0, -1024);
					int min = Integer.MAX_VALUE;
					int max = Integer.MIN_VALUE;
					int pinned = 0;
					int count = this.player.points.length;
					int[] proj = new int[count];
					for (int i = 0; i < count; ++i) {
						// With dir straight up, proj is each point's height as -y, so the top
						// point has the largest value.
						proj[i] = (this.player.points[i].pos.x * dir.x + this.player.points[i].pos.y * dir.y) >> 10;
						if (proj[i] < min) min = proj[i];
						if (proj[i] > max) max = proj[i];
						if ((this.player.points[i].flags & 1) != 0) ++pinned;
					}
					int range = max - min;
					if (range != 0 && pinned > 0) {
						dir.setLength(25000);
						// The impulse per unit of height is 25000 × pinned / (range × count). With
						// 18 points, 6 pinned and a range of 49152 (48 px), that gives about 173;
						// the top point then gains 173 × 49152 >> 10 = 8304 upward, and the lowest
						// point gains nothing.
						dir.setLength((int) (((long) dir.length() * pinned << 10) / ((long) range * count)));
						// Pinned points are left alone; the rest get a share that grows with their
						// height above the lowest point.
						for (int i = 0; i < count; ++i) if ((this.player.points[i].flags & 1) == 0) {
							proj[i] -= min;
							Point delta = this.player.points[i].delta;
							delta.x = (int) (delta.x + (((long) dir.x * proj[i]) >> 10));
							delta.y = (int) (delta.y + (((long) dir.y * proj[i]) >> 10));
						}
					}
					if (this.animPose == 2) this.player.release();
				}
				boolean attached;
				// In pose 2, attached is true when usedStuffThisFrame is set or any constraint
				// carries a lock.
				if (this.animPose == 2) {
					if (!this.usedStuffThisFrame) {
						attached = false;
						for (int i = 0; i < this.player.constraintCount; ++i) if (this.player.constraints[i].lock != null) {
							attached = true;
							break;
						}
					} else attached = true;
				} else attached = false;
				Point push = new Point();
				// The horizontal push is 150 when attached, 100 in liquid without contact bit 2,
				// and 50 otherwise.
				if (this.leftHeld || this.rightHeld) {
					push.addXY(((this.leftHeld ? -1 : this.rightHeld ? 1 : 0) * (attached ? 150 : (this.inLiquid && (this.player.contactFlags & 2) == 0) ? 100 : 50)), 0);
				}
				// Attached and climbing, the rider gets a full 350 up while already rising;
				// otherwise 350 is scaled by |vx| over speed, so a straight fall gives no climb
				// push.
				if (this.upHeld) if (attached) {
					if (velocity.y < 0) push.addXY(0, -350);
					else if (!velocity.isZero()) push.addXY(0, (int) (-350L * (velocity.x < 0 ? -velocity.x : velocity.x) / velocity.length()));
				} else if (!this.inLiquid) push.addXY(0, -100);
				// While a delayed jump waits, a push of 1000 down squashes the body.
				if (this.jumpTimer > 0) push.addXY(0, 1000);
				else if (this.downHeld) push.addXY(0, (this.player.contactFlags & 2) != 0 ? 500 : (this.inLiquid ? 400 : 100));
				if ((this.controlFlags & 0x82) != 0) push.addXY(150, 0);
				if ((this.controlFlags & 0x44) != 0) push.addXY(-150, 0);
				if ((this.controlFlags & 0xC0) != 0) push.addXY(0, -350);
				else if ((this.controlFlags & 0x08) != 0) push.addXY(0, -700);
				// Brain riders use a fixed push length whatever keys combine: 1945 for brain 1,
				// and 1331 for brains 2 and 3.
				if (this.brain == 1) push.setLength(1945);
				else if (this.brain == 2 || this.brain == 3) push.setLength(1331);
				if (!push.isZero()) {
					for (int i = 0; i < this.player.points.length; ++i) {
						Entity p;
						// Points with flag bit 1 or 4 set, or with mass Integer.MAX_VALUE, take no
						// push.
						if (((p = this.player.points[i]).flags & 5) != 0 || p.mass == Integer.MAX_VALUE) continue;
						p.delta.x += push.x;
						p.delta.y += push.y;
					}
				}
				// Rolling torque needs ground contact. spin is -1 when the velocity already runs
				// along the key direction and +1 against it; holding only up while moving down
				// gives no torque.
				if ((this.player.contactFlags & 1) != 0) {
					Point rDir = new Point(!this.leftHeld && (this.controlFlags & 0x20) == 0 ? !this.rightHeld && (this.controlFlags & 0x10) == 0 ? 0 : 1 : -1, this.upHeld ? -1 : this.downHeld ? 1 : 0);
					boolean noDirection = false;
					if (rDir.isZero()) {
						rDir.set(0, 0);
						noDirection = true;
					}
					if (!rDir.isZero() && !velocity.isZero() && (rDir.x != 0 || rDir.y != -1 || velocity.y <= 0 || velocity.x >= velocity.y && velocity.x <= -velocity.y)) {
						int dot = velocity.dot(rDir);
						int spin = dot > 0 ? -1 : dot < 0 ? 1 : 0;
						Point center = this.player.center();
						int force;
						if (noDirection) force = (rDir.length() * (spin * (!attached && this.player.isGrounded() ? 200 : 300)) / 127) << 10;
						else force = (spin * (!attached && this.player.isGrounded() ? 200 : 300)) << 10;
						int count = this.player.points.length;
						// The tangent (px, py) has the radius as its length r and df is force / r,
						// so each point gains about force >> 10, 200 or 300, whatever its distance
						// from the center.
						for (int i = 0; i < count; ++i) {
							Entity b = this.player.points[i];
							int px = -b.pos.y + center.y;
							int py = b.pos.x - center.x;
							// Points lying exactly on the center's horizontal or vertical line are
							// skipped.
							if (px == 0 || py == 0) continue;
							int df = force / Geometry.length(px, py);
							b.delta.x += px * df >> 10;
							b.delta.y += py * df >> 10;
						}
					}
				}
				this.controlFlags = 0;
			}
			// Outside slot 32, a body whose |tilt()| falls below half its size takes 102400, a
			// full health bar.
			if (this.game.slot != 32) {
				int tilt;
				if ((tilt = this.player.tilt()) < 0) tilt = -tilt;
				if (tilt < this.player.size >> 1) this.takeDamage(102400);
			}
		} else if (this.state == 1) {
			// After 100 dead updates, a side 0 rider sets nextState to 2. A brain 3 rider shows
			// message 129 each update while rider 0 is alive and not sheltered.
			this.player.paused = true;
			this.player.freeze();
			this.player.thaw();
			if (this.waitTimer++ >= 100) {
				if (this.side == 0) this.game.nextState = 2;
				else if (this.brain == 3 && this.game.riders[0].state == 0 && !this.game.riders[0].sheltered) this.hud.showMessage(129);
			}
		}
		// Drops age only when hud.level is above 1 or in slot 11, the same test that render and
		// takeDamage use.
		if (this.hud.level > 1 || this.game.slot == 11) {
			for (int i = 0; i != this.bloodCount; ++i) {
				int[] dropState = this.bloodState[i];
				// Off-screen drops jump to age 30 and step 3, so the check below removes them in
				// this same update.
				if (!Geometry.overlaps(this.hud.viewport, this.bloodDrops[i].bounds())) {
					dropState[0] = OVERLAY_BURST_COUNT;
					dropState[1] = 3;
				}
				if (dropState[0] == OVERLAY_BURST_COUNT) {
					// At age 30 the step rises each update, and at 4 the drop leaves the world;
					// the last drop is swapped into its slot and i steps back so that drop is aged
					// too.
					if (++dropState[1] == 4) {
						this.game.world.removeParticleAt(this.bloodDrops[i].index);
						if (i != --this.bloodCount) {
							this.bloodDrops[i] = this.bloodDrops[this.bloodCount];
							dropState[0] = this.bloodState[this.bloodCount][0];
							dropState[1] = this.bloodState[this.bloodCount][1];
						}
						this.bloodDrops[this.bloodCount] = null;
						--i;
					}
				} else if (dropState[0] < OVERLAY_BURST_COUNT - 1 || (this.bloodDrops[i].entity.flags & 1) != 0) dropState[0]++;
			}
			if (this.bloodCooldown > 0) this.bloodCooldown--;
		}
		this.usedStuffThisFrame = false;
	}
	
	public final boolean isDead() {
		return this.state == 1;
	}
	
	/**
	 * amount uses 1024 per hp unit. hp is clamped at 0, but only side 0, brain 0 or brain 3 riders
	 * die; side 1 riders with brain 1 or 2 stay alive at 0 hp. Death re-adds every ring point to
	 * the world as a particle owned by this rider.
	 */
	public final void takeDamage(int amount) {
		if (this.playerIndex == 0) this.game.host.vibrate(Main.frameDelay / Main.speedStep);
		// render uses this to show two frames of hit flash.
		this.hitFlashTimer = 2;
		this.hp -= amount;
		if (this.hp <= 0) {
			this.hp = 0;
			if (this.state == 0 && (this.side != 1 || this.brain == 0 || this.brain == 3)) {
				this.player.bounds();
				this.state = 1;
				this.waitTimer = 0;
				this.game.world.removeBody(this.player);
				for (int i = 0, count = this.player.points.length; i < count; ++i) {
					Event particle = new Event(this.player.points[i], 4096);
					if (this.side != 1 || this.brain == 0) particle.type = 6;
					particle.owner = this;
					this.game.world.addParticle(particle);
				}
			}
		}
		// spawn blood droplets
		if ((this.hud.level > 1 || this.game.slot == 11) && this.bloodCooldown == 0) {
			this.bloodCooldown = 2;
			// One drop per whole hp unit, at least one: 2048 gives 2 drops, and 102400 would give
			// 100 but stops at the 16 slots.
			int particleCount = amount >> 10;
			if (particleCount == 0) particleCount = 1;
			int[] bounds = this.player.bounds();
			for (int i = 0; this.bloodCount != 16 && i < particleCount; ++i) {
				// Drops start inside the bounds, inset 5 px at the sides and top and 10 px at the
				// bottom; oldPos sits 2 to 3 px below and up to 3 px to either side.
				Entity drop = new Entity(new Point(Geometry.randomInt(bounds[0] + 5120, bounds[2] - 5120), Geometry.randomInt(bounds[1] + 5120, bounds[3] - 10240)), 2048);
				drop.oldPos.x = drop.pos.x + Geometry.randomInt(-3072, 3072);
				drop.oldPos.y = drop.pos.y + Geometry.randomInt(2048, 3072);
				this.bloodDrops[this.bloodCount] = new Event(drop, 5120);
				this.bloodDrops[this.bloodCount].spawned = true;
				this.game.world.addParticle(this.bloodDrops[this.bloodCount]);
				this.bloodState[this.bloodCount][0] = 0;
				this.bloodState[this.bloodCount][1] = 0;
				this.bloodCount++;
			}
		}
	}

	/**
	 * Brains call this each update, and some level scripts call it before setting their own keys.
	 */
	public final void clearInput() {
		this.fireHeld = false;
		this.rightHeld = false;
		this.leftHeld = false;
		this.downHeld = false;
		this.upHeld = false;
		this.pointerY = 0;
		this.pointerX = 0;
		this.handsFull = true;
	}
	
	/**
	 * Blink, air, celebration, hit flash and face angle all advance here, so they step once per
	 * render call rather than once per update.
	 */
	public final void render(final Graphics g) {
		if (this.hud.level > 1 || this.game.slot == 11) {
			g.setColor(74, 0, 0);
			for (int i = 0, particleX = 0, particleY = 0; i != this.bloodCount; ++i) {
				particleX = this.bloodDrops[i].entity.pos.x >> 10;
				particleY = this.bloodDrops[i].entity.pos.y >> 10;
				if (this.bloodState[i][0] == 30) {
					// Shrinking drops use radius 5 × (5 - step) / 6, which is 4, 3, 2 and 1 px for
					// steps 0 to 3; younger drops use image 118 up to age 15 and image 129 after.
					int r = 5 * (5 - this.bloodState[i][1]) / 6 << 10 >> 10;
					g.fillArc(particleX - r, particleY - r, r + r, r + r, 0, 360);
				} else g.drawImage(this.game.canvas.getImage(this.bloodState[i][0] > 15 ? 129 : 118), particleX, particleY, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		if (this.state == 0) {
			if (this.inLiquid && this.hud.level > 1 && (this.hud.flashPhase & 1) == 0 && Geometry.randomInt(0, 1) == 0) {
				Point center = this.player.center();
				this.hud.glow(center.x >> 10, center.y >> 10, 0, 2);
			}
			if (this.blinkFrame == -1) {
				int dA = 1647099 - this.angle;
				// A blink may start after its cooldown, on the ground, nearly still and with the
				// face within 183011 of a quarter turn; when randomInt(0, 2) is not 0, it waits 5
				// more frames.
				if (this.blinkCooldown == 0 && (this.player.contactFlags & 1) != 0 && dA < 183011 && dA > -183011) {
					if (this.player.speed() < 1024) {
						if (Geometry.randomInt(0, 2) == 0) this.blinkFrame = 0;
						else this.blinkCooldown = 5;
					}
				}
			} else if (++this.blinkFrame == 5) {
				this.blinkFrame = -1;
				this.blinkCooldown = 20;
				this.angle = 1647099;
			}
			if (this.blinkCooldown > 0) this.blinkCooldown--;
			// An attack drives celebrationFrame up to 1, and afterwards it steps back down to -1
			// before the air animation can resume.
			if (this.attackTimer > 0) {
				this.angle = 1647099;
				this.airFrame = -1;
				if (this.celebrationFrame < 1) this.celebrationFrame++;
			} else if (this.celebrationFrame > -1) this.celebrationFrame--;
			else if (this.airFrame == -1 && (this.player.contactFlags & 1) == 0) {
				int dA = 1647099 - this.angle;
				if (dA < 253399 && dA > -253399) {
					if (++this.waitTimer == 2) {
						this.airFrame = 0;
						this.waitTimer = 0;
					}
				}
			} else if (this.airFrame < 2 && this.airFrame > -1) this.airFrame++;
			else if (this.airFrame == 2 && (this.player.contactFlags & 1) != 0) this.airFrame = 3;
			else if (this.airFrame > 2) {
				if (++this.airFrame == 6) {
					this.airFrame = -1;
					this.waitTimer = 0;
				}
			} else this.waitTimer = 0;
			if (this.airFrame == -1 && this.celebrationFrame == -1 && this.hitFlashFrame == -1) {
				if (this.blinkFrame == -1) {
					Point vDir;
					// The face follows velocity only when no other animation runs, and a zero
					// velocity counts as straight down.
					if ((vDir = this.player.velocity()).isZero()) vDir.y = 1024;
					int vAng = vDir.angle();
					if (this.angle == Integer.MAX_VALUE) this.angle = vAng;
					else {
						int dA;
						// The gap is wrapped into half a turn either way, so the face turns the
						// short way and closes a sixth of it per frame: from 0 toward 600000 it
						// reaches 100000.
						if ((dA = vAng - this.angle) < -3294198) dA += 6588397;
						else if (dA > 3294198) dA -= 6588397;
						this.angle = Geometry.wrap(this.angle + dA / 6);
					}
				}
			} else this.angle = 1647099;
			this.painter.track(this.player.points, this.player.center());
			int bodyColor = this.side == 1 ? 0xFF999999 : BODY_COLOR[this.playerIndex];
			if (this.hitFlashTimer > 0) {
				// The flash cycles 0, 1, 2, 0 through three reds while hitFlashTimer lasts, and
				// from -1 the first call shows frame 0.
				if (this.hitFlashFrame++ == 2) this.hitFlashFrame = 0;
				final int[] hitColors = new int[] { 0xFFFF0000, 0xFFB10000, 0xFF5A0000 };
				bodyColor = hitColors[this.hitFlashFrame];
				this.hitFlashTimer--;
			} else this.hitFlashFrame = -1;
			this.painter.draw(g, bodyColor);
			// marker on the body edge pointing toward the nearest reachable pickup
			if (this.hud.level > 1 && this.hitFlashFrame == -1) {
				Point center = this.player.center();
				int curTileX = center.x >> 15;
				int curTileY = center.y >> 15;
				byte curCellType;
				// The marker is drawn only while the center's tile lies in the map, has a layer 0
				// cell, and that cell is not passable.
				if (curTileX >= 0 && curTileY >= 0 && curTileX < this.game.mapWidth && curTileY < this.game.mapHeight && (curCellType = this.game.layers[0][curTileX][curTileY]) > -1 && !Game.passable[curCellType]) {
					int count = this.player.points.length;
					int bestX = -1;
					int bestY = 0;
					// A failed search is not cached, so it repeats each frame until a target is
					// found.
					if (this.searchCol == curTileX && this.searchRow == curTileY) {
						bestX = this.pickupCol;
						bestY = this.pickupRow;
					} else {
						int bestDist = Integer.MAX_VALUE;
						// The search scans a 17 by 17 tile window for layer 0 cells 8, 9 or 30, or
						// layer 2 cell 37, that canReach allows, keeping the least squared tile
						// distance; ties keep the first found, column by column.
						int startCol = curTileX - 8;
						int startRow = curTileY - 8;
						int endCol = curTileX + 8;
						int endRow = curTileY + 8;
						if (startCol < 0) startCol = 0;
						if (startRow < 0) startRow = 0;
						if (endCol >= this.game.mapWidth) endCol = this.game.mapWidth - 1;
						if (endRow >= this.game.mapHeight) endRow = this.game.mapHeight - 1;
						for (int cx = startCol; cx <= endCol; ++cx)
							for (int cy = startRow; cy <= endRow; ++cy) {
								byte cell = this.game.layers[0][cx][cy];
								if ((cell == 8 || cell == 9 || cell == 30 || this.game.layers[2][cx][cy] == 37) && this.hud.canReach(center.x, center.y, cx << 15, cy << 15)) {
									int ox = cx - curTileX;
									int oy = cy - curTileY;
									int dist;
									if ((dist = ox * ox + oy * oy) < bestDist) {
										bestX = cx;
										bestY = cy;
										bestDist = dist;
									}
								}
							}
					}
					// Theme 2 falls back to 2 columns left and 4 rows up, and -1 becomes -2
					// because -1 means none found.
					if (this.hud.theme == 2 && bestX == -1) {
						bestX = (center.x >> 15) - 2;
						bestY = (center.y >> 15) - 4;
						if (bestX == -1) bestX = -2;
					}
					if (bestX != -1) {
						this.searchCol = curTileX;
						this.searchRow = curTileY;
						this.pickupCol = bestX;
						this.pickupRow = bestY;
						// (dx, dy) runs to the target tile's center, and (ux, uy) is its direction
						// scaled to length 1024.
						int dx = (bestX << 15) + 16384 - center.x;
						int dy = (bestY << 15) + 16384 - center.y;
						int len = Geometry.length(dx, dy);
						int ux = (int) (((long) dx << 10) / len);
						int uy = (int) (((long) dy << 10) / len);
						g.setColor(MARKER_COLOR[this.hud.theme][this.side][0], MARKER_COLOR[this.hud.theme][this.side][1], MARKER_COLOR[this.hud.theme][this.side][2]);
						// p1, p2 and p3 are the three previous indices, wrapping at the start, so
						// edge n2 to n1 is tested at each i; this needs at least three points.
						for (int p1 = count - 1, p2 = count - 2, p3 = count - 3, i = 0, nx = 0, ny = 0; i < count; p3 = p2, p2 = p1, p1 = i, ++i) {
							Point p = this.player.points[i].pos;
							Point n1 = this.player.points[p1].pos;
							Point n2 = this.player.points[p2].pos;
							Point n3 = this.player.points[p3].pos;
							nx = n1.y - n2.y;
							ny = n2.x - n1.x;
							// An edge is marked only when its normal faces the target, neither
							// neighbouring turn is reversed, and the normal is within about 19.5
							// degrees of the target (|sin| below 341/1024).
							boolean visible = (nx * ux + ny * uy) > 0;
							if (!visible || ny * (p.x - n1.x) - nx * (p.y - n1.y) > 0 || ny * (n2.x - n3.x) - nx * (n2.y - n3.y) > 0) continue;
							int nLen = Geometry.length(nx, ny);
							nx = (int) (((long) nx << 10) / nLen);
							ny = (int) (((long) ny << 10) / nLen);
							int sinAngle = nx * uy - ny * ux >> 10;
							if (sinAngle >= 341 || sinAngle <= -341) continue;
							// The marker sits at the edge midpoint, 5 px against the normal. Its
							// radii run from 2 to 10 px and shrink along the normal's axis: a
							// horizontal normal with |nx| of 1024 gives rX 2 and rY 10.
							int markerX = ((n1.x + n2.x) >> 1) - nx * 5;
							int markerY = ((n1.y + n2.y) >> 1) - ny * 5;
							if (nx < 0) nx = -nx;
							if (ny < 0) ny = -ny;
							int rX = (8 * (1024 - nx) >> 10) + 2;
							int rY = (8 * (1024 - ny) >> 10) + 2;
							g.fillArc((markerX >> 10) - rX, (markerY >> 10) - rY, rX + rX, rY + rY, 0, 360);
						}
					}
				}
			}
			// Outline color shows the pose, with separate shades by side, theme and detail level.
			if (this.side == 1) this.player.draw(g, Point.ORIGIN, this.animPose == 0 ? 0x5D5D5D : this.animPose == 2 ? 0xCCCCCC : 0xA5530B);
			else this.player.draw(g, Point.ORIGIN, this.animPose == 1 ? this.hud.theme == 2 ? 0xA77C15 : 0x83610F : this.animPose == 2 ? this.hud.theme == 2 ? 0xBBBBBB : this.hud.level == 0 ? 0x888888 : 0x636363 : this.hud.level == 0 ? 0x363636 : 0x000000);
			Point center = this.player.center();
			// The face is drawn away from the center by a point built from the face angle and
			// 3072, then shifted to pixels.
			Point emotePos = center.minus(new Point(this.angle, 3072L, false));
			emotePos.x >>= 10;
			emotePos.y >>= 10;
			if (this.hitFlashFrame != -1) {
				g.drawImage(this.game.canvas.getImage(this.side == 1 ? 0x20D : 0x7D), center.x >> 10, (center.y >> 10) - 1, Graphics.VCENTER | Graphics.HCENTER);
				g.drawImage(this.game.canvas.getImage(0x7E + this.hitFlashFrame), center.x >> 10, (center.y >> 10) - 20, Graphics.VCENTER | Graphics.HCENTER);
			} else if (this.celebrationFrame != -1) g.drawImage(this.game.canvas.getImage(this.side == 1 ? 0x211 + this.celebrationFrame : 0x7B + this.celebrationFrame), center.x >> 10, center.y >> 10, Graphics.VCENTER | Graphics.HCENTER);
			else {
				if (this.airFrame == -1) {
					if (this.blinkFrame == -1) {
						Image[] images = faceImages[this.side];
						// The full turn is split into 32 sectors measured from a quarter turn;
						// adding 102943, half a sector, rounds each angle to the nearest sector.
						int frame = (Geometry.wrap(this.angle - 1647099 + 102943) << 5) / 6588397;
						// only 8 frames stored: the rest are drawn rotated/mirrored
						if (images.length <= 8 && frame >= 8) {
							Image image = images[frame & 7];
							// Frames 8 to 15, 16 to 23 and 24 to 31 reuse frames 0 to 7 with
							// Sprite transforms 5, 3 and 6, the 90, 180 and 270 degree rotations.
							int transform = frame < 16 ? 5 : frame < 24 ? 3 : 6;
							g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, emotePos.x, emotePos.y, Graphics.VCENTER | Graphics.HCENTER);
							return;
						}
						g.drawImage(images[frame], emotePos.x, emotePos.y, Graphics.VCENTER | Graphics.HCENTER);
					} else if (this.blinkFrame != 2) g.drawImage(this.game.canvas.getImage(this.blinkFrame != 0 && this.blinkFrame != 4 ? this.side == 1 ? 0x20C : 0x77 : this.side == 1 ? 0x204 : 0x6E), emotePos.x, emotePos.y, Graphics.VCENTER | Graphics.HCENTER);
					return;
				}
				// Landing frames 3, 4 and 5 map to 2, 1 and 0, so the take-off images replay in
				// reverse.
				int frame = this.airFrame < 3 ? this.airFrame : 5 - this.airFrame;
				g.drawImage(this.game.canvas.getImage(this.side == 1 ? 0x20E + frame : 0x78 + frame), center.x >> 10, (center.y >> 10) + 1, Graphics.VCENTER | Graphics.HCENTER);
			}
		} else if (this.state == 1) {
			for (int i = 0, count = this.player.points.length; i < count; ++i) {
				// Points with flag 0x10 set are not drawn.
				if ((this.player.points[i].flags & 0x10) != 0) continue;
				int particleX = this.player.points[i].pos.x >> 10;
				int particleY = this.player.points[i].pos.y >> 10;
				if (this.side == 1) {
					g.setColor(0xFF999999);
					g.fillArc(particleX - 4, particleY - 4, 8, 8, 0, 360);
				} else g.drawImage(this.game.canvas.getImage(109), particleX, particleY, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
	}
}
