package unnamed;

import com.zenvalin.blob.Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Rider {

	private static final int   OVERLAY_BURST_COUNT  = 30;
	public  byte      side;
	private Event[]   bloodDrops;
	private int[][]   bloodState;
	private int       bloodCount;
	private int       bloodCooldown;
	public  int       playerIndex;
	private static int[] TEAM_COLOR               = { 0xFF000000, 0xFF121516 };
	private static final int[][][] EXCL_POINT_COLOR = {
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
	public   byte     ridePose;
	public   byte     animPose;
	private  byte     driveMode;
	private  int      radius;
	private  int      illuminationTimer;
	public   int      hp;
	public   int      turnCount;
	private  Collider     grabbed;
	private  int      grabTimer;
	private  boolean  landed;
	public   boolean  usedStuffThisFrame;
	public   boolean  sheltered;
	private  Game     game;
	private  Tables      hud;
	public   Collider     player;
	private  Painter  painter;
	private  static   Image[][] faceImages;
	private  int      angle = Integer.MAX_VALUE;
	private  int      flipCooldown;
	private  int      illuminationCooldown;
	private  int      stuntAnim;
	private  int      dontCareTimer;
	private  int      celebrationFrame;
	private  int      hitFlashFrame;
	private  int      lastBurpCol;
	private  int      lastBurpRow;
	private  int      lastSafeCol;
	private  int      lastSafeRow;
	private  boolean  prevBraking;
	public   boolean  stunt;
	public   boolean  handsClear;
	public   boolean  handBack;
	public   boolean  braking;
	public   boolean  wantsToRelease;
	private  int      jumpTimer;
	public   int      pointerX;
	public   int      pointerY;
	private  boolean  handsFull;
	public   int      controlFlags;
	public   byte     brain;
	
	public Rider(final Game game, final byte side, final byte brain, final int x, final int y) {
		this.game = game;
		this.side = side;
		this.brain = brain;
		this.hud = this.game.view;
		reset(x, y);
		if (this.side == 1) for (int i = 516; i <= 530; ++i) this.game.canvas.requestImage(i);
	}
	
	public static void loadImages(final GameCanvas assets) {
		faceImages = new Image[2][];
		faceImages[0] = assets.loadImage(110, true);
		if (assets.getImage(516) == null) faceImages[1] = null;
		else faceImages[1] = assets.loadImage(516, true);
	}
	
	private void reset(final int x, final int y) {
		Point offset = new Point(x << 10, y << 10);
		if (this.player != null) {
			if (this.driveMode == 1) {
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
		this.driveMode = 0;
		this.jumpTimer = 0;
		this.controlFlags = 0;
		this.usedStuffThisFrame = false;
		this.landed = false;
		this.illuminationTimer = 0;
		this.hp = 102400;
		this.turnCount = Integer.MIN_VALUE;
		this.flipCooldown = -1;
		this.illuminationCooldown = 20;
		this.stuntAnim = -1;
		this.celebrationFrame = -1;
		this.hitFlashFrame = -1;
		this.bloodDrops = null;
		this.bloodState = null;
		this.bloodDrops = new Event[16];
		this.bloodState = new int[16][2];
		this.bloodCount = 0;
		this.bloodCooldown = 0;
		this.lastBurpCol = -1;
		this.player = null;
		this.player = new Collider(0, true, true, false, false);
		this.player.kind = 1;
		this.player.owner = this;
		this.player.collisionType = 2;
		this.radius = 24;
		int pointCount = 18;
		if (this.brain == 1) {
			this.radius = 20;
			pointCount = 14;
		} else if (this.brain == 2) this.radius = 26;
		else if (this.brain == 3) this.radius = 30;
		Point[] shape = Geometry.ringPoints(this.radius, pointCount);
		for (int i = 0; i < shape.length; ++i) shape[i].add(offset);
		this.player.setShape(shape, 1024);
		this.player.setLimits(1024, 1024, -1, -1);
		this.player.commit();
		this.player.finish();
		if (this.game.world != null && this.game.world.enabled) this.game.world.addBody(this.player);
		this.painter = null;
		this.painter = new Painter((byte) 4, shape.length);
		this.animPose = 0;
		this.ridePose = 0;
	}
	
	public final void onContact(final Unit unit) {
		if (unit.isDead() || unit.kind == 2) return;
		if (unit.kind == 5 && (this.game.slot != 28 || this.hud.step <= 1) && unit.state != 6) {
			this.takeDamage(Unit.DAMAGE[unit.kind]);
			return;
		}
		long energy;
		if ((energy = this.player.energy()) > 52428800L || this.turnCount > 0 && energy > 0L) {
			if (unit.timer == -1 || this.game.slot == 28) {
				this.game.scores[this.playerIndex] += OVERLAY_BURST_COUNT;
				Point pos = unit.body.entity.pos;
				this.hud.showPoints(pos.x >> 10, pos.y >> 10, OVERLAY_BURST_COUNT, OVERLAY_BURST_COUNT);
			}
			unit.die();
		}
	}
	
	public final void grab(final Collider body) {
		if (this.driveMode != 0) return;
		if (body.kind == 1 && ((Rider) body.owner).side == 1 && ((Rider) body.owner).brain == 1) return;
		if (body.kind != 1 && this.animPose != 2) return;
		this.grabbed = body;
		this.grabTimer = 3;
	}
	
	public final void releaseBody(final Collider body) {
		boolean connected = false;
		for (int i = 0; i < this.player.constraintCount; ++i) for (int j = 0; j < body.points.length; ++j) if (this.player.constraints[i].from == body.points[j] || this.player.constraints[i].to == body.points[j]) connected = true;
		if (connected) {
			this.player.release();
			this.grabbed = null;
		}
	}
	
	public final void update() {
		this.sheltered = this.hud.step == 6 && (this.game.slot == 20 || this.game.slot == 23 || this.game.slot == 28 || this.game.slot == 32) || this.hud.step == 2 && this.game.slot == 34;
		if (this.driveMode == 0) {
			if (this.game.slot == 28 && this.hud.step == 1 && this.game.scores[this.playerIndex] >= 180) {
				this.hud.showMessage(110);
				++this.hud.step;
				for (int i = 0; i < this.game.units.length; ++i) if (this.game.units[i].kind == 6) this.game.units[i].die();
			}
			if (this.game.slot == 32 && this.game.units[0].isDead() && this.game.units[1].isDead() && !this.game.units[this.game.units.length - 1].isDead() && (this.player.center().x >> 15) == (this.game.units[this.game.units.length - 1].body.entity.pos.x >> 15) && (this.player.center().y >> 15) >= (this.game.units[this.game.units.length - 1].body.entity.pos.y >> 15)) {
				this.player.push(new Point(0, -5000));
				this.ridePose = 1;
			}
			int[] bounds = this.player.bounds();
			if (this.side != 1 || this.brain == 0) {
				int column1 = bounds[0] >> 15;
				int row1 = bounds[1] >> 15;
				int column2 = bounds[2] >> 15;
				int row2 = bounds[3] >> 15;
				if (column1 < 0) column1 = 0;
				if (row1 < 0) row1 = 0;
				if (column2 >= this.game.mapWidth) column2 = this.game.mapWidth - 1;
				if (row2 >= this.game.mapHeight) row2 = this.game.mapHeight - 1;
				Point p = new Point();
				for (int column = column1; column <= column2; ++column)
					for (int row = row1; row <= row2; ++row) {
						byte tile;
						if ((tile = this.game.layers[1][column][row]) == 8 || tile == 9 || tile == 70) {
							p.x = (column << 15) + 16384;
							p.y = (row << 15) + 16384;
							if (this.player.contains(p)) {
								switch (tile) {
									case 8:
										if (this.playerIndex == 0) this.hud.spawnEffect(p.x >> 10, p.y >> 10, 5);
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
							boolean close = false;
							short pairId = 0;
							for (int i = 0; i < this.game.hintCount; ++i) {
								if (this.game.hints[i][0] != column || this.game.hints[i][1] != row) continue;
								pairId = this.game.hints[i][2];
								boolean canPass = this.game.slot == 35 && pairId == 131;
								boolean isOpenFlag = this.game.slot == 35 && pairId == 3;
								if (isOpenFlag) this.hud.step = 0;
								else if (!canPass || this.hud.step == 0) {
									close = true;
									if (this.playerIndex == 0) this.hud.showMessage(pairId);
									if (canPass) break;
									// remove every trigger of the same id in the surrounding area
									int j = 0;
									while (j < this.game.hintCount) {
										if (this.game.hints[j][2] == pairId && this.game.hints[j][0] >= column - 4 && this.game.hints[j][0] <= column + 4 && this.game.hints[j][1] >= row - 4 && this.game.hints[j][1] <= row + 4) {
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
							if (close) for (int j = 0; j < this.game.hintCount; ++j) this.game.hintRows[this.game.hints[j][1]] = this.game.hintColumns[this.game.hints[j][0]] = true;
						}
					}
			}
			if (this.turnCount != Integer.MIN_VALUE) this.turnCount--;
			if (this.grabbed != null) {
				this.grabTimer--;
				if (this.grabTimer == 0) this.grabbed = null;
			}
			int groundRow = this.game.getRowHeight(bounds);
			if (groundRow != -1) {
				if (Geometry.overlaps(this.hud.viewport, bounds)) {
					if (!this.landed && this.player.speed() > 10240 && this.hud.level > 0 && !Game.foundHazard) {
						int splashX = this.player.center().x >> 10;
						int column = splashX >> 5;
						if (!this.game.isPassable(column, groundRow)) {
							int left = this.player.bounds()[0] >> 15;
							int c;
							for (c = column - 1; c >= left && !this.game.isPassable(c, groundRow); c--) {}
							if (!this.game.isPassable(c, groundRow)) {
								int right = this.player.bounds()[2] >> 15;
								for (c = column + 1; c <= right && !this.game.isPassable(c, groundRow); c++) {}
							}
							splashX = (c << 5) + 16;
						}
						this.hud.spawnEffect(splashX, groundRow << 5, 2);
					}
					if (this.hud.level > 1 && (this.player.bounds()[1] >> 15) < groundRow) this.hud.glow(this.player.center().x >> 10, groundRow << 5, 16, 1);
				}
				this.landed = true;
				this.player.steer(groundRow << 15, 200, 5, false);
				if (Game.foundHazard) this.takeDamage(2048);
			} else this.landed = false;
			if (this.side == 1 && this.brain > 0) {
				this.clearInput();
				switch (this.brain) {
					case 1:
						// scripted tutorial walk-through
						{
							Point center = this.player.center();
							if (this.game.layers[1][center.x >> 15][center.y >> 15] == 13) this.hud.showMessage(67);
						}
						switch (this.hud.step) {
							case 0:
								if (((this.player.center().x) >> 15) < 7) this.braking = true;
								else if (((this.player.center().x) >> 15) > 7) this.handBack = true;
								break;
							case 1:
								this.ridePose = 0;
								this.braking = true;
								if (((this.player.center().x) >> 15) >= 10) ++this.hud.step;
								break;
							case 2:
								this.ridePose = 2;
								this.braking = true;
								if (((this.player.center().x) >> 15) >= 13) ++this.hud.step;
								break;
							case 3:
								this.ridePose = 0;
								this.braking = true;
								if (((this.player.center().x) >> 15) > 28) ++this.hud.step;
								break;
							case 4:
								this.ridePose = 2;
								this.braking = true;
								this.stunt = true;
								if (((this.player.center().y) >> 15) <= 5) ++this.hud.step;
								else if ((this.player.center().x) >> 15 < 29 && ((this.player.center().y) >> 15) >= 10) this.hud.step = 2;
								break;
							case 5:
								this.ridePose = 2;
								this.handBack = true;
								this.stunt = true;
								if (((this.player.center().x) >> 15) < 27) ++this.hud.step;
								else if ((this.player.center().x) >> 15 < 29 && ((this.player.center().y) >> 15) >= 10) this.hud.step = 2;
								break;
							case 6:
								this.ridePose = 0;
								this.handsClear = true;
								this.handBack = true;
								if (((this.player.center().x) >> 15) <= 22) ++this.hud.step;
								break;
							case 7:
								this.ridePose = 2;
								this.stunt = true;
								this.handBack = true;
								if (((this.player.center().y) >> 15) <= 1) ++this.hud.step;
								break;
							case 8:
								this.ridePose = 0;
								this.braking = true;
								if (((this.player.center().y) >> 15) >= 18) ++this.hud.step;
								else if ((this.player.center().x) >> 15 <= 30 && ((this.player.center().y) >> 15) >= 5) this.hud.step = 7;
								break;
							case 9:
								this.ridePose = 2;
								this.braking = true;
								break;
							default:break;
						}
						break;
					case 2:
						if (this.hud.step == 0) this.hud.step = 1;
						if (this.hud.step == 1) {
							final Rider target = this.game.riders[0];
							this.ridePose = 2;
							Point ep = target.player.center();
							Point dp = this.player.center();
							Point delta = ep.minus(dp);
							if (ep.y < dp.y && dp.y >> 15 > 1 && ep.y >> 15 < 15) {
								int targetColumn = ep.x >> 15;
								int ownColumn = dp.x >> 15;
								if (targetColumn < 7) {
									if (ownColumn > 1) this.handBack = true;
									this.stunt = true;
								} else if (targetColumn > 7) {
									if (ownColumn < 13) this.braking = true;
									this.stunt = true;
								}
								break;
							}
							if (delta.x > 0) this.braking = true;
							else if (delta.x < 0) this.handBack = true;
							if (delta.y > 0) this.handsClear = true;
							else if (delta.y < 0) this.stunt = true;
						}
						break;
					case 3:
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
							Point ep = target.player.center();
							Point dp = this.player.center();
							Point delta;
							if ((delta = ep.minus(dp)).x > 0) this.braking = true;
							else if (delta.x < 0) this.handBack = true;
							if (this.grabbed == null && dp.y >> 15 > 5) {
								this.stunt = true;
								break;
							}
							if (delta.y > 0) this.handsClear = true;
							else if (delta.y < 0) this.stunt = true;
						}
						break;
					default:break;
				}
			}
			input: {
				if (this.game.slot == 0) {
					if (this.hud.step == 0) {
						this.braking = true;
						this.ridePose = 2;
						if (((this.player.center().x) >> 15) >= 7) {
							++this.hud.step;
							this.hud.showMessage(9);
						}
					} else if (this.hud.step == 1) this.braking = true;
					else if (this.hud.step == 2) {
						this.ridePose = 0;
						this.braking = false;
					} else if (this.hud.step >= 3) {
						this.hud.advance();
						this.braking = true;
					}
				} else if (this.game.slot == 14 && this.side == 0) {
					if (this.hud.step == 0 && this.player.center().x > 206438) {
						this.hud.step = 1;
						for (int i = 0; i < this.player.points.length; ++i) this.player.points[i].oldPos.set(this.player.points[i].pos);
						this.hud.showMessage(61);
					}
				} else {
					if (this.game.slot == 34 && this.hud.step == 0) break input;
					if (this.game.slot == 35 && this.hud.step == 2) {
						this.clearInput();
						this.braking = true;
						this.ridePose = 0;
					} else if (this.game.slot == 28 && this.hud.step == 2) {
						this.clearInput();
						this.braking = true;
						this.stunt = true;
						this.ridePose = 0;
					}
				}
				if (this.wantsToRelease && this.grabbed != null) {
					Point throwDir;
					(throwDir = this.grabbed.center().minus(this.player.center())).normalize();
					boolean car = this.grabbed.kind == 1;
					boolean truck = car && ((Rider) this.grabbed.owner).brain == 2;
					boolean bike = car && ((Rider) this.grabbed.owner).brain == 3;
					if (car) ((Rider) this.grabbed.owner).player.release();
					throwDir.setLength((truck ? 57 : car ? 28 : 114) * 100);
					this.grabbed.push(throwDir);
					throwDir.setLength(!truck && !bike ? car ? -1024 : -256 : -512);
					this.player.push(throwDir);
					this.player.release();
					this.grabbed = null;
					this.turnCount = 0;
				}
				if (this.wantsToRelease && this.turnCount < -20) this.turnCount = 56;
				if (this.ridePose != this.animPose) {
					if (this.ridePose != 2 && this.animPose == 2) {
						this.player.release();
						this.grabbed = null;
					}
					this.animPose = this.ridePose;
				}
				boolean resetRideTimer = false;
				Point velocity = this.player.velocity();
				if (this.jumpTimer == 0 && this.stunt && !this.prevBraking) {
					if ((this.player.contactFlags & 1) != 0 && velocity.x < velocity.y && velocity.x > -velocity.y && velocity.y > 0) {
						this.handsFull = false;
						if ((this.player.contactFlags & 2) == 0) resetRideTimer = true;
						else this.jumpTimer = 1;
					}
				}
				if (!this.stunt) this.jumpTimer = 0;
				if (this.jumpTimer > 0) {
					int[] box = this.player.bounds();
					if (++this.jumpTimer > 10 || this.jumpTimer == 2 && box[3] - box[1] < (this.radius << 10) * 14 / 10) {
						resetRideTimer = true;
						this.jumpTimer = 0;
					}
				}
				this.prevBraking = this.stunt;
				if (!this.handsFull) this.handsFull = true;
				if (this.animPose == 1) this.player.gravityScale = 0;
				else this.player.gravityScale = 1024;
				Collider body = this.player;
				final boolean stuck = this.animPose == 2;
				if ((body.flags & 8) == 0) System.out.println("Can't stick nonsticky body!");
				if (stuck) body.flags |= 1;
				else body.flags &= ~1;
				if (resetRideTimer && !velocity.isZero()) {
					// jump impulse, scaled by how many points touch the ground
					Point dir = new Point(0, -1024);
					int min = Integer.MAX_VALUE;
					int max = Integer.MIN_VALUE;
					int pinned = 0;
					int count = this.player.points.length;
					int[] proj = new int[count];
					for (int i = 0; i < count; ++i) {
						proj[i] = (this.player.points[i].pos.x * dir.x + this.player.points[i].pos.y * dir.y) >> 10;
						if (proj[i] < min) min = proj[i];
						if (proj[i] > max) max = proj[i];
						if ((this.player.points[i].flags & 1) != 0) ++pinned;
					}
					int range = max - min;
					if (range != 0 && pinned > 0) {
						dir.setLength(25000);
						dir.setLength((int) (((long) dir.length() * pinned << 10) / ((long) range * count)));
						for (int i = 0; i < count; ++i) if ((this.player.points[i].flags & 1) == 0) {
							proj[i] -= min;
							Point c = this.player.points[i].delta;
							c.x = (int) (c.x + (((long) dir.x * proj[i]) >> 10));
							c.y = (int) (c.y + (((long) dir.y * proj[i]) >> 10));
						}
					}
					if (this.animPose == 2) this.player.release();
				}
				boolean onWall;
				if (this.animPose == 2) {
					if (!this.usedStuffThisFrame) {
						onWall = false;
						for (int i = 0; i < this.player.constraintCount; ++i) if (this.player.constraints[i].lock != null) {
							onWall = true;
							break;
						}
					} else onWall = true;
				} else onWall = false;
				final boolean sticky = onWall;
				Point vel = new Point();
				if (this.handBack || this.braking) {
					vel.addXY(((this.handBack ? -1 : this.braking ? 1 : 0) * (sticky ? 150 : ((this.landed && (this.player.contactFlags & 2) == 0)) ? 100 : 50)), 0);
				}
				if (this.stunt) if (sticky) {
					if (velocity.y < 0) vel.addXY(0, -350);
					else if (!velocity.isZero()) vel.addXY(0, (int) (-350L * (velocity.x < 0 ? -velocity.x : velocity.x) / velocity.length()));
				} else if (!this.landed) vel.addXY(0, -100);
				if (this.jumpTimer > 0) vel.addXY(0, 1000);
				else if (this.handsClear) vel.addXY(0, (this.player.contactFlags & 2) != 0 ? 500 : ((this.landed) ? 400 : 100));
				if ((this.controlFlags & 0x82) != 0) vel.addXY(150, 0);
				if ((this.controlFlags & 0x44) != 0) vel.addXY(-150, 0);
				if ((this.controlFlags & 0xC0) != 0) vel.addXY(0, -350);
				else if ((this.controlFlags & 0x08) != 0) vel.addXY(0, -700);
				if (this.brain == 1) vel.setLength(1945);
				else if (this.brain == 2 || this.brain == 3) vel.setLength(1331);
				if (!vel.isZero()) {
					for (int i = 0; i < this.player.points.length; ++i) {
						Entity p;
						if (((p = this.player.points[i]).flags & 5) != 0 || p.mass == Integer.MAX_VALUE) continue;
						p.delta.x += vel.x;
						p.delta.y += vel.y;
					}
				}
				if ((this.player.contactFlags & 1) != 0) {
					Point rDir = new Point(!this.handBack && (this.controlFlags & 0x20) == 0 ? !this.braking && (this.controlFlags & 0x10) == 0 ? 0 : 1 : -1, this.stunt ? -1 : this.handsClear ? 1 : 0);
					boolean goingUp = false;
					if (rDir.isZero()) {
						rDir.set(0, 0);
						goingUp = true;
					}
					if (!rDir.isZero() && !velocity.isZero() && (rDir.x != 0 || rDir.y != -1 || velocity.y <= 0 || velocity.x >= velocity.y && velocity.x <= -velocity.y)) {
						int e = velocity.dot(rDir);
						int spin = e > 0 ? -1 : e < 0 ? 1 : 0;
						Point center = this.player.center();
						int force;
						if (goingUp) force = (rDir.length() * (spin * (!sticky && this.player.isGrounded() ? 200 : 300)) / 127) << 10;
						else force = (spin * (!sticky && this.player.isGrounded() ? 200 : 300)) << 10;
						int count = this.player.points.length;
						for (int i = 0; i < count; ++i) {
							Entity b = this.player.points[i];
							int px = -b.pos.y + center.y;
							int py = b.pos.x - center.x;
							if (px == 0 || py == 0) continue;
							int df = force / Geometry.length(px, py);
							b.delta.x += px * df >> 10;
							b.delta.y += py * df >> 10;
						}
					}
				}
				this.controlFlags = 0;
			}
			if (this.game.slot != 32) {
				int tilt;
				if ((tilt = this.player.tilt()) < 0) tilt = -tilt;
				if (tilt < this.player.size >> 1) this.takeDamage(102400);
			}
		} else if (this.driveMode == 1) {
			this.player.paused = true;
			this.player.freeze();
			this.player.thaw();
			if (this.dontCareTimer++ >= 100) {
				if (this.side == 0) this.game.nextState = 2;
				else if (this.brain == 3 && this.game.riders[0].driveMode == 0 && !this.game.riders[0].sheltered) this.hud.showMessage(129);
			}
		}
		if (this.hud.level > 1 || this.game.slot == 11) {
			for (int i = 0; i != this.bloodCount; ++i) {
				int[] c = this.bloodState[i];
				if (!Geometry.overlaps(this.hud.viewport, this.bloodDrops[i].bounds())) {
					c[0] = OVERLAY_BURST_COUNT;
					c[1] = 3;
				}
				if (c[0] == OVERLAY_BURST_COUNT) {
					if (++c[1] == 4) {
						this.game.world.removeParticleAt(this.bloodDrops[i].index);
						if (i != --this.bloodCount) {
							this.bloodDrops[i] = this.bloodDrops[this.bloodCount];
							c[0] = this.bloodState[this.bloodCount][0];
							c[1] = this.bloodState[this.bloodCount][1];
						}
						this.bloodDrops[this.bloodCount] = null;
						--i;
					}
				} else if (c[0] < OVERLAY_BURST_COUNT - 1 || (this.bloodDrops[i].entity.flags & 1) != 0) c[0]++;
			}
			if (this.bloodCooldown > 0) this.bloodCooldown--;
		}
		this.usedStuffThisFrame = false;
	}
	
	public final boolean isDead() {
		return this.driveMode == 1;
	}
	
	public final void takeDamage(int amount) {
		if (this.playerIndex == 0) this.game.host.vibrate(Main.frameDelay / Main.speedStep);
		this.illuminationTimer = 2;
		this.hp -= amount;
		if (this.hp <= 0) {
			this.hp = 0;
			if (this.driveMode == 0 && (this.side != 1 || this.brain == 0 || this.brain == 3)) {
				this.player.bounds();
				this.driveMode = 1;
				this.dontCareTimer = 0;
				this.game.world.removeBody(this.player);
				for (int i = 0, count = this.player.points.length; i < count; ++i) {
					Event b = new Event(this.player.points[i], 4096);
					if (this.side != 1 || this.brain == 0) b.type = 6;
					b.owner = this;
					this.game.world.addParticle(b);
				}
			}
		}
		// spawn blood droplets
		if ((this.hud.level > 1 || this.game.slot == 11) && this.bloodCooldown == 0) {
			this.bloodCooldown = 2;
			int particleCount = amount >> 10;
			if (particleCount == 0) particleCount = 1;
			int[] b = this.player.bounds();
			for (int i = 0; this.bloodCount != 16 && i < particleCount; ++i) {
				Entity drop = new Entity(new Point(Geometry.randomInt(b[0] + 5120, b[2] - 5120), Geometry.randomInt(b[1] + 5120, b[3] - 10240)), 2048);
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

	public final void clearInput() {
		this.wantsToRelease = false;
		this.braking = false;
		this.handBack = false;
		this.handsClear = false;
		this.stunt = false;
		this.pointerY = 0;
		this.pointerX = 0;
		this.handsFull = true;
	}
	
	public final void render(final Graphics g2) {
		if (this.hud.level > 1 || this.game.slot == 11) {
			g2.setColor(74, 0, 0);
			for (int i = 0, particleX = 0, particleY = 0; i != this.bloodCount; ++i) {
				particleX = this.bloodDrops[i].entity.pos.x >> 10;
				particleY = this.bloodDrops[i].entity.pos.y >> 10;
				if (this.bloodState[i][0] == OVERLAY_BURST_COUNT) {
					int r = 5 * (5 - this.bloodState[i][1]) / 6 << 10 >> 10;
					g2.fillArc(particleX - r, particleY - r, r + r, r + r, 0, 360);
				} else g2.drawImage(this.game.canvas.getImage(this.bloodState[i][0] > 15 ? 129 : 118), particleX, particleY, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		if (this.driveMode == 0) {
			if (this.landed && this.hud.level > 1 && (this.hud.flashPhase & 1) == 0 && Geometry.randomInt(0, 1) == 0) {
				Point pp = this.player.center();
				this.hud.glow(pp.x >> 10, pp.y >> 10, 0, 2);
			}
			if (this.flipCooldown == -1) {
				int dA = 1647099 - this.angle;
				if (this.illuminationCooldown == 0 && (this.player.contactFlags & 1) != 0 && dA < 183011 && dA > -183011) {
					if (this.player.speed() < 1024) {
						if (Geometry.randomInt(0, 2) == 0) this.flipCooldown = 0;
						else this.illuminationCooldown = 5;
					}
				}
			} else if (++this.flipCooldown == 5) {
				this.flipCooldown = -1;
				this.illuminationCooldown = 20;
				this.angle = 1647099;
			}
			if (this.illuminationCooldown > 0) this.illuminationCooldown--;
			if (this.turnCount > 0) {
				this.angle = 1647099;
				this.stuntAnim = -1;
				if (this.celebrationFrame < 1) this.celebrationFrame++;
			} else if (this.celebrationFrame > -1) this.celebrationFrame--;
			else if (this.stuntAnim == -1 && (this.player.contactFlags & 1) == 0) {
				int dA = 1647099 - this.angle;
				if (dA < 253399 && dA > -253399) {
					if (++this.dontCareTimer == 2) {
						this.stuntAnim = 0;
						this.dontCareTimer = 0;
					}
				}
			} else if (this.stuntAnim < 2 && this.stuntAnim > -1) this.stuntAnim++;
			else if (this.stuntAnim == 2 && (this.player.contactFlags & 1) != 0) this.stuntAnim = 3;
			else if (this.stuntAnim > 2) {
				if (++this.stuntAnim == 6) {
					this.stuntAnim = -1;
					this.dontCareTimer = 0;
				}
			} else this.dontCareTimer = 0;
			if (this.stuntAnim == -1 && this.celebrationFrame == -1 && this.hitFlashFrame == -1) {
				if (this.flipCooldown == -1) {
					Point vDir;
					if ((vDir = this.player.velocity()).isZero()) vDir.y = 1024;
					int vAng = vDir.angle();
					if (this.angle == Integer.MAX_VALUE) this.angle = vAng;
					else {
						int dA;
						if ((dA = vAng - this.angle) < -3294198) dA += 6588397;
						else if (dA > 3294198) dA -= 6588397;
						this.angle = Geometry.wrap(this.angle + dA / 6);
					}
				}
			} else this.angle = 1647099;
			this.painter.track(this.player.points, this.player.center());
			int bodyColor = this.side == 1 ? 0xFF999999 : TEAM_COLOR[this.playerIndex];
			if (this.illuminationTimer > 0) {
				if (this.hitFlashFrame++ == 2) this.hitFlashFrame = 0;
				final int[] hitColors = new int[] { 0xFFFF0000, 0xFFB10000, 0xFF5A0000 };
				bodyColor = hitColors[this.hitFlashFrame];
				this.illuminationTimer--;
			} else this.hitFlashFrame = -1;
			this.painter.draw(g2, bodyColor);
			// marker on the body edge pointing toward the nearest reachable pickup
			if (this.hud.level > 1 && this.hitFlashFrame == -1) {
				Point bp = this.player.center();
				int curTileX = bp.x >> 15;
				int curTileY = bp.y >> 15;
				byte curCellType;
				if (curTileX >= 0 && curTileY >= 0 && curTileX < this.game.mapWidth && curTileY < this.game.mapHeight && (curCellType = this.game.layers[0][curTileX][curTileY]) > -1 && !Game.passable[curCellType]) {
					int count = this.player.points.length;
					int bestX = -1;
					int bestY = 0;
					if (this.lastBurpCol == curTileX && this.lastBurpRow == curTileY) {
						bestX = this.lastSafeCol;
						bestY = this.lastSafeRow;
					} else {
						int bestDist = Integer.MAX_VALUE;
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
								if ((cell == 8 || cell == 9 || cell == 30 || this.game.layers[2][cx][cy] == 37) && this.hud.canReach(bp.x, bp.y, cx << 15, cy << 15)) {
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
					if (this.hud.theme == 2 && bestX == -1) {
						bestX = (bp.x >> 15) - 2;
						bestY = (bp.y >> 15) - 4;
						if (bestX == -1) bestX = -2;
					}
					if (bestX != -1) {
						this.lastBurpCol = curTileX;
						this.lastBurpRow = curTileY;
						this.lastSafeCol = bestX;
						this.lastSafeRow = bestY;
						int dx = (bestX << 15) + 16384 - bp.x;
						int dy = (bestY << 15) + 16384 - bp.y;
						int len = Geometry.length(dx, dy);
						int ux = (int) (((long) dx << 10) / len);
						int uy = (int) (((long) dy << 10) / len);
						g2.setColor(EXCL_POINT_COLOR[this.hud.theme][this.side][0], EXCL_POINT_COLOR[this.hud.theme][this.side][1], EXCL_POINT_COLOR[this.hud.theme][this.side][2]);
						for (int p1 = count - 1, p2 = count - 2, p3 = count - 3, i = 0, nx = 0, ny = 0; i < count; p3 = p2, p2 = p1, p1 = i, ++i) {
							Point p = this.player.points[i].pos;
							Point n1 = this.player.points[p1].pos;
							Point n2 = this.player.points[p2].pos;
							Point n3 = this.player.points[p3].pos;
							nx = n1.y - n2.y;
							ny = n2.x - n1.x;
							boolean visible = (nx * ux + ny * uy) > 0;
							if (!visible || ny * (p.x - n1.x) - nx * (p.y - n1.y) > 0 || ny * (n2.x - n3.x) - nx * (n2.y - n3.y) > 0) continue;
							int nLen = Geometry.length(nx, ny);
							nx = (int) (((long) nx << 10) / nLen);
							ny = (int) (((long) ny << 10) / nLen);
							int sinAngle = nx * uy - ny * ux >> 10;
							if (sinAngle >= 341 || sinAngle <= -341) continue;
							int markerX = ((n1.x + n2.x) >> 1) - nx * 5;
							int markerY = ((n1.y + n2.y) >> 1) - ny * 5;
							if (nx < 0) nx = -nx;
							if (ny < 0) ny = -ny;
							int rX = (8 * (1024 - nx) >> 10) + 2;
							int rY = (8 * (1024 - ny) >> 10) + 2;
							g2.fillArc((markerX >> 10) - rX, (markerY >> 10) - rY, rX + rX, rY + rY, 0, 360);
						}
					}
				}
			}
			if (this.side == 1) this.player.draw(g2, Point.ORIGIN, this.animPose == 0 ? 0x5D5D5D : this.animPose == 2 ? 0xCCCCCC : 0xA5530B);
			else this.player.draw(g2, Point.ORIGIN, this.animPose == 1 ? this.hud.theme == 2 ? 0xA77C15 : 0x83610F : this.animPose == 2 ? this.hud.theme == 2 ? 0xBBBBBB : this.hud.level == 0 ? 0x888888 : 0x636363 : this.hud.level == 0 ? 0x363636 : 0x000000);
			Point thePlayer = this.player.center();
			Point emotePos = thePlayer.minus(new Point(this.angle, 3072L, false));
			emotePos.x >>= 10;
			emotePos.y >>= 10;
			if (this.hitFlashFrame != -1) {
				g2.drawImage(this.game.canvas.getImage(this.side == 1 ? 0x20D : 0x7D), thePlayer.x >> 10, (thePlayer.y >> 10) - 1, Graphics.VCENTER | Graphics.HCENTER);
				g2.drawImage(this.game.canvas.getImage(0x7E + this.hitFlashFrame), thePlayer.x >> 10, (thePlayer.y >> 10) - 20, Graphics.VCENTER | Graphics.HCENTER);
			} else if (this.celebrationFrame != -1) g2.drawImage(this.game.canvas.getImage(this.side == 1 ? 0x211 + this.celebrationFrame : 0x7B + this.celebrationFrame), thePlayer.x >> 10, thePlayer.y >> 10, Graphics.VCENTER | Graphics.HCENTER);
			else {
				if (this.stuntAnim == -1) {
					if (this.flipCooldown == -1) {
						Image[] images = faceImages[this.side];
						int frame = (Geometry.wrap(this.angle - 1647099 + 102943) << 5) / 6588397;
						// only 8 frames stored: the rest are drawn rotated/mirrored
						if (images.length <= 8 && frame >= 8) {
							Image image = images[frame & 7];
							int transform = frame < 16 ? 5 : frame < 24 ? 3 : 6;
							g2.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, emotePos.x, emotePos.y, Graphics.VCENTER | Graphics.HCENTER);
							return;
						}
						g2.drawImage(images[frame], emotePos.x, emotePos.y, Graphics.VCENTER | Graphics.HCENTER);
					} else if (this.flipCooldown != 2) g2.drawImage(this.game.canvas.getImage(this.flipCooldown != 0 && this.flipCooldown != 4 ? this.side == 1 ? 0x20C : 0x77 : this.side == 1 ? 0x204 : 0x6E), emotePos.x, emotePos.y, Graphics.VCENTER | Graphics.HCENTER);
					return;
				}
				int adjusted = this.stuntAnim < 3 ? this.stuntAnim : 5 - this.stuntAnim;
				g2.drawImage(this.game.canvas.getImage(this.side == 1 ? 0x20E + adjusted : 0x78 + adjusted), thePlayer.x >> 10, (thePlayer.y >> 10) + 1, Graphics.VCENTER | Graphics.HCENTER);
			}
		} else if (this.driveMode == 1) {
			for (int i = 0, count = this.player.points.length; i < count; ++i) {
				if ((this.player.points[i].flags & 0x10) != 0) continue;
				int particleX = this.player.points[i].pos.x >> 10;
				int particleY = this.player.points[i].pos.y >> 10;
				if (this.side == 1) {
					g2.setColor(0xFF999999);
					g2.fillArc(particleX - 4, particleY - 4, 8, 8, 0, 360);
				} else g2.drawImage(this.game.canvas.getImage(109), particleX, particleY, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
	}
}
