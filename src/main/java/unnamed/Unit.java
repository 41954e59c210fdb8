/*
 * Runs a pool of enemy units. Each Unit is a reusable slot in game.units: spawn fills it for a
 * kind, update advances it once per tick, and paint draws it. spawn creates one physics Event, or
 * two linked Events for kind 1, and registers them with game.world. update then steps the
 * animation from the static per-row tables, applies impact death, buoyancy and partner coupling,
 * picks the nearest rider and moves toward it, and drives an idle/walk/attack state machine. die()
 * puts the unit in state 1 and update plays the death row until state 2 frees the slot. Kinds 2
 * and 5 refill free kind-0 slots at their hit frame. paint reads the sprites array that loadImages
 * fills.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit {

    /**
     * Main physics event; spawn creates it for kinds 0, 1, 2, 4, 5 and 6 and registers it with
     * game.world when the world exists and is enabled (kind 4 returns before that step).
     */
    public Event body;
    /**
     * Set only for kind 1: a second event 0x8000 above the body, linked both ways and pulled
     * toward heightGap from the body on each update.
     */
    public Event partner;
    /**
     * partner.y minus body.y at spawn; both events start from the same shifted point, so for kind
     * 1 this is -0x8000 = -32768 (32 px above).
     */
    private int heightGap;
    /**
     * Reused [left, top, right, bottom] array for kind 6 and partnered units; each getBounds call
     * overwrites it, so a caller must copy values it needs to keep.
     */
    private int[] bounds;              // cached bounding box array
    /**
     * Indexed by kind and passed to Rider.takeDamage on each hit.
     */
    public static final int[] DAMAGE;
    /**
     * The sprite tables below are indexed by sprite set, which is typeIndex[kind], and then by the
     * animation row from getFrameRow.
     */
    private static final int[][] spriteIds;
    private static final int[][] frameCounts;
    private static final byte[][] framesPlayed;
    private static final byte[][] ticksPerFrame;
    /**
     * Indexed by kind; an attack lands only in the update where frame equals this value and tick
     * is 1.
     */
    private static int[] hitFrame;
    // Base stat arrays, indexed by kind.
    private static final int[] MAX_TARGET_DISTANCE;
    /**
     * Pixels are 1024 units and tiles are 32 px (1 << 15 units), so kind 0 walks 500 units, about
     * half a pixel, per update.
     */
    private static final int[] SPEED;
    /**
     * Compared against pos.y minus oldPos.y; 3 << 10 is 3 px per update, and MAX_VALUE makes
     * impact death practically unreachable.
     */
    private static final int[] IMPACT_SPEED;
    /**
     * Compared against the horizontal displacement per update to switch between walk and idle
     * rows.
     */
    private static final int[] STOP_DISTANCE;
    /**
     * Compared with lengthSquared, so it is a squared distance; kind 4 moves only while farther
     * than half of it.
     */
    private static int[] MAX_CHASE_RANGE;
    /**
     * Also a squared distance; MAX_VALUE means an attack is never cancelled by distance.
     */
    private static final int[] ATTACK_RANGE;
    // Maps a kind to its sprite row; -1 → invalid.
    public static final int[] typeIndex = new int[]{
        0,
        1,
        2,
        -1,
        3,
        4,
        5
    };
    /**
     * [set][row][frame]; sets 0 and 1 hold each frame followed by its mirrored copy, so they have
     * twice as many entries as frameCounts.
     */
    private static Image[][][] sprites;

    /**
     * Shared owner: update and paint read and write its units, riders, world, view, layers and
     * slot.
     */
    private Game game;
    /**
     * Nearest live rider within MAX_TARGET_DISTANCE; cleared when it dies or moves out of range.
     */
    private Rider target;

    /**
     * 0 idle and 6 special both use row 0, 3 walks (row 1), 4 attacks (row 3), 1 dies (row 2), 5
     * dissolves (row 4), and 2 frees the slot so update and paint skip it.
     */
    public byte state;
    /**
     * Indexes the stat arrays directly and the sprite tables through typeIndex.
     */
    public byte kind;
    /**
     * Counted down once per update and dies on reaching 0; -1 disables it.
     */
    public int timer;
    private byte frame;           // animation frame index
    private byte tick;            // ticks spent on the current frame
    private boolean facingRight;
    private boolean inLiquid;   // set while the body is in a liquid
    private boolean walks;    // whether this unit walks towards its target
    /**
     * Outside kind 6 it counts down each update while positive; attack entry needs it at 0, and an
     * attack row that finishes while it is positive drops to idle.
     */
    private int offset;       // cooldown counter; for kind 6 the signed column length

    /**
     * A new slot starts in state 2, so it stays inert until spawn is called.
     */
    public Unit(Game game) {
        this.game = game;
        state = 2;
    }

    /**
     * Resets every per-use field because the object is recycled from the pool. Kind 4 returns
     * early, so its body keeps charge 0, gets no type or owner, and is not added to the world.
     */
    public final void spawn(byte type, Point position, boolean removeOnDeath) {
        kind = type;
        state = 0;
        facingRight = false;
        inLiquid = false;
        body = null;
        partner = null;
        frame = 0;      // start at first animation frame
        tick = 0;     // reset timer
        timer = -1;       // -1 → infinite lifetime
        offset = 0;
        if (kind == 4) {
            body = new Event(new Entity(position, 0), 0x9C00);
            body.charge = 0;
            walks = false;
            return;
        }
        if (kind == 0) {
            body = new Event(new Entity(position, 6144), 0x3000);
            walks = true;
        } else if (kind == 1) {
            // Mutates the caller's Point before both events are built from it, so the body sits 3
            // px lower than requested.
            position.y += 3072;
            body = new Event(new Entity(position, 0x4000), 0x3400);
            partner = new Event(new Entity(position.minus(new Point(0, 0x8000)), 0x4000), 0x3800);
            partner.type = 2;
            partner.owner = this;
            body.type = 5;
            body.owner = this;
            partner.charge = 0;
            // The partner is registered only when a world is present and enabled, the same as the
            // body below.
            if (game.world != null && game.world.enabled) {
                game.world.addParticle(partner);
            }
            heightGap = partner.entity.pos.y - body.entity.pos.y;
            partner.linked = body;
            body.linked = partner;
            walks = true;
        } else if (kind == 2) {
            body = new Event(new Entity(position, 1000000), 0x3C00);
            walks = false;
        } else if (kind == 5) {
            // The body sits 32 px above the spawn point; offset 40 delays its first attack by 40
            // updates.
            body = new Event(new Entity(position.minus(new Point(0, 0x8000)), 0x7FFFFFFF), 0xB000);
            body.charge = 0;
            offset = 40;
            walks = false;
        } else if (kind == 6) {
            // Raised 13 px; the column drawn by paint grows from here according to offset and
            // charge.
            body = new Event(new Entity(position.minus(new Point(0, 13312)), 0x7FFFFFFF), 0x3400);
            body.charge = 0;
            walks = false;
        }
        // Single-event units give their body type 2, while kind 1 uses type 5 for its body and 2
        // for its partner.
        if (partner == null) {
            body.type = 2;
            body.owner = this;
        }
        // Kinds 5 and 6 keep charge at 0 because update uses it as a counter for them: proximity
        // steps 0–3 for kind 5 and pixels risen for kind 6.
        if (kind != 5 && kind != 6) {
            body.charge = 0x66;
        }
        if (game.world != null && game.world.enabled) {
            game.world.addParticle(body);
        }
    }

    // ============================================================
    // Collision rect (world space)
    // ============================================================
    public final int[] getBounds() {
        // Kind 6 spans from the body edge for |offset| tiles. With offset 2 the bottom is y+radius
        // and the top is 64 px higher; with offset -1 the top is y-radius and the bottom extends
        // 32 px lower.
        if (kind == 6) {
            if (bounds == null) {
                bounds = new int[4];
            }
            bounds[0] = body.entity.pos.x - body.radius;
            bounds[2] = body.entity.pos.x + body.radius;
            bounds[3] = bounds[1] = body.entity.pos.y + body.radius * ((offset < 0) ? -1 : 1);
            if (offset < 0) {
                bounds[3] -= offset << 15;
            } else {
                bounds[1] -= offset << 15;
            }
            return bounds;
        }
        // Returns the event's own array, not the cached one.
        if (partner == null) {
            return body.bounds();
        }
        if (bounds == null) {
            bounds = new int[4];
        }
        // Kind 1 uses the partner's box, with the bottom extended by 38912 (38 px) toward the body
        // below.
        int[] partnerBounds = partner.bounds();
        bounds[0] = partnerBounds[0];
        bounds[1] = partnerBounds[1];
        bounds[2] = partnerBounds[2];
        bounds[3] = partnerBounds[3];
        if (kind == 1) {
            bounds[3] += 38912;
        }
        return bounds;
    }

    static {
        // Image ids of the first frame of each animation row, per sprite set; -1 → no row.
        spriteIds = new int[][]{{279, 280, 288, 293}, {218, 219, 230, 234, 227}, {238, -1, 239, 242, 248}, {251, -1, 256, 252, 304}, {297, 306}, {300}};
        // Number of images loaded per row (corresponding to spriteIds).
        frameCounts = new int[][]{{1, 8, 4, 4, 0}, {1, 8, 4, 4, 3}, {1, 0, 3, 6, 3}, {1, 0, 3, 4, 2}, {3, 2}, {4}};
        // Number of animation frames played per row.
        framesPlayed = new byte[][]{{1, 8, 4, 4, 0}, {1, 8, 4, 4, 0}, {1, 0, 3, 6, 3}, {8, 0, 3, 4, 0}, {4, 0, 12, 2, 0}, {4, 0, 10, 0, 0}};
        // Animation delay vector (ticks per frame) — controls animation speed per row.
        ticksPerFrame = new byte[][]{{0, 2, 2, 4, 0}, {0, 2, 4, 6, 0}, {0, 0, 4, 4, 0}, {2, 0, 4, 4, 0}, {4, 0, 2, 0, 0}, {4, 0, 2, 0, 0}};
        // Frame index at which this unit deals damage during the attack animation.
        hitFrame = new int[]{3, 1, 4, -1, 2, 1, 1};
        // Maximum distance at which this type can target an enemy.
        MAX_TARGET_DISTANCE = new int[]{50 << 20, 1000 << 20, 1000 << 20, -1, 2147483647, 2147483647, 2147483647};
        // Movement speed in fixed-point units per tick.
        SPEED = new int[]{500, 400, 250, 0, 2764, 0, 0};
        // Distance within which the unit starts or keeps attacking.
        ATTACK_RANGE = new int[]{3 << 20, (int) (2.5f * 1048576f), 2147483647, -1, 5 << 20, 2147483647, 3 << 20};
        // Distance beyond which the unit moves towards its target; attacks hit only within it.
        MAX_CHASE_RANGE = new int[]{1992294, (int) (2.5f * 1048576f), 0, -1, 6 << 20, -1, 3 << 20};
        // Horizontal movement per tick below which the unit counts as standing.
        STOP_DISTANCE = new int[]{500, 300, 200, 0, 0, 0, 0};
        // Damage dealt to the target per hit.
        DAMAGE = new int[]{10 * 1024, 20 * 1024, 0, -1, 5 * 1024 / 2, 1024 / 2, 1024 / 2};
        // Vertical movement per tick beyond which the unit dies from the impact.
        IMPACT_SPEED = new int[]{3 << 10, 3 << 10, 0, -1, 0, 2147483647, 2147483647};
    }

    /**
     * Call after the images are available: a set whose first image is missing is left null, and
     * paint indexes sets without checking. Ids are 256 plus the table value.
     */
    public static void loadImages(GameCanvas gc) {
        if (sprites == null) {
            sprites = new Image[spriteIds.length][][];
        }
        for (int s = 0; s < sprites.length; s++) {
            int firstId = 256 + spriteIds[s][0];
            if (gc.getImage(firstId) == null) {
                sprites[s] = null;
                continue;
            }
            sprites[s] = new Image[spriteIds[s].length][];
            for (int i = 0; i < sprites[s].length; i++) {
                if (spriteIds[s][i] == -1) {
                    continue;
                }
                // Sets 0 and 1 are stored mirrored. For example, set 1 row 1 loads ids 475–482 and
                // stores 16 images, each original followed by its mirror.
                sprites[s][i] = loadedFrames(gc, 256 + spriteIds[s][i], frameCounts[s][i], s >= 2 ? 0 : 1);
            }
        }
    }

    // Loads count images; when mirrored, each one is followed by its horizontal mirror.
    private static Image[] loadedFrames(GameCanvas gc, int firstId, int count, int mirrored) {
        Image[] frames;
        if (mirrored != 0) {
            frames = new Image[count << 1];
            for (int i = 0; i < count; i++) {
                Image image = gc.getImage(firstId + i);
                frames[i << 1] = image;
                // Transform 2 is Sprite.TRANS_MIRROR in MIDP 2.0, applied to the full image
                // region.
                frames[(i << 1) + 1] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), 2);
            }
        } else {
            frames = new Image[count];
            for (int i = 0; i < count; i++) {
                frames[i] = gc.getImage(firstId + i);
            }
        }
        return frames;
    }

    /**
     * Requests exactly the ids that loadImages reads for one set: 256 plus spriteIds, over
     * frameCounts frames, skipping rows marked -1.
     */
    public static void requestImages(GameCanvas gc, int spriteSet) {
        for (int i = 0; i < spriteIds[spriteSet].length; i++) {
            if (spriteIds[spriteSet][i] == -1) {
                continue;
            }
            for (int j = 0; j < frameCounts[spriteSet][i]; j++) {
                gc.requestImage(256 + spriteIds[spriteSet][i] + j);
            }
        }
    }

    // ============================================================
    // Animation row selection
    // ============================================================
    // Map unit state to animation row.
    private int getFrameRow() {
        switch (state) {
            case 0:
                return 0;
            case 1: return 2;
            case 3:
                return 1;
            case 4:
                return 3;
            case 5:
                return 4;
            case 6:
                return 0;
        }
        return 0;
    }

    /**
     * For kinds 2 and 5, attack needs a free kind-0 slot (state 2), because their attack refills
     * one. Without a free slot the state and frame stay as they are, but kind 5 still gets a
     * 100-update cooldown. Kind 2 gets 45 only when a slot is found.
     */
    private void setState(byte newState) {
        if ((kind == 2 || kind == 5) && newState == 4) {
            boolean idleFound = false;
            for (int i = 0, count = game.units.length; i < count; i++) {
                if (game.units[i].state == 2 && game.units[i].kind == 0) {
                    idleFound = true;
                    break;
                }
            }
            if (kind == 5) {
                offset = 100;
            }
            if (idleFound && kind == 2) {
                offset = 45;
            }
            if (!idleFound) {
                return;
            }
        }
        // Every accepted change restarts the animation, even a change to the current state.
        state = newState;
        frame = 0;
        tick = 0;
    }

    public final boolean isDead() {
        return state == 1 || state == 2 || state == 5;
    }

    /**
     * Body sprites are drawn only while frame is below the row length; the partner is drawn
     * regardless.
     */
    public final void paint(Graphics g) {
        if (state == 2) return;
        int fr = getFrameRow();
        if (frame < framesPlayed[typeIndex[kind]][fr]) {
            // World units to pixels: >> 10.
            int[] p = {body.entity.pos.x >> 10, body.entity.pos.y >> 10};
            if (kind == 4) {
                Image idleImage = sprites[typeIndex[kind]][0][0];
                byte drawnFrame = frame;
                // Idle bobs on frame 0's image: frames 0–3 give -4, -2, 0, 2 px and frames 4–7
                // give 2, 0, -2, -4.
                if (fr == 0) {
                    drawnFrame = 0;
                    if (frame < 4) {
                        p[1] += (frame * 2) - 4;
                    } else {
                        p[1] += (7 - frame) * 2 - 4;
                    }
                }
                // Shifts by half the width difference to the idle image in the facing direction,
                // so wider rows stay aligned; anchor 0x21 is HCENTER|BOTTOM.
                GameCanvas.drawSprite(g, sprites[typeIndex[kind]][fr],
                        p[0] + ((((sprites[typeIndex[kind]][fr][drawnFrame].getWidth() - idleImage.getWidth()) >> 1)) * (facingRight ? 1 : -1)),
                        p[1] + (idleImage.getHeight() >> 1),
                        drawnFrame, !facingRight, false, 0x21);
                // Blink overlay from row 4. Of each 32 flashPhase values, only low-bit values 0–5
                // draw: 0–1 and 4–5 draw frame 0, 2–3 draw frame 1.
                if (state == 0 || state == 3) {
                    int a = -1;
                    if ((game.view.flashPhase & 0x0010) == 0) {
                        switch (game.view.flashPhase >> 1 & 0x000F) {
                            case 0:
                            case 2: a = 0;
                                break;
                            case 1: a = 1;
                                break;
                            default: break;
                        }
                    }
                    if (a != -1) {
                        // Anchor 3 is HCENTER|VCENTER.
                        GameCanvas.drawSprite(g, sprites[typeIndex[kind]][4], p[0] + 11 * (facingRight ? 1 : -1), p[1] - 15, a, !facingRight, false, 3);
                    }
                }
            } else if (kind == 5) {
                // Drawn 48 px lower; while dying it sinks a further 7 px per frame in slot 32 and
                // 10 px otherwise.
                p[1] += 48;
                if (state == 1) {
                    if (game.slot == 32) {
                        p[1] += frame * 7;
                    } else {
                        p[1] += frame * 10;
                    }
                }
                int a = -1;
                Image[] pieces = sprites[typeIndex[kind]][0];
                g.drawImage(pieces[0], p[0], p[1], 0x21);
                if ((game.view.flashPhase & 0x0010) == 0) {
                    switch (game.view.flashPhase >> 1 & 0x000F) {
                        case 0: case 2:
                            a = 0;
                            break;
                        case 1: a = 1;
                            break;
                    }
                }
                if (state == 6) {
                    a = 1;
                }
                // Same blink rule as kind 4, except state 6 forces overlay frame 1.
                if (a != -1) {
                    g.drawImage(sprites[typeIndex[kind]][1][a], p[0], p[1], 0x21);
                }
                // Frame 2 is drawn on both sides 16 px out, the right one mirrored; anchor 40 is
                // RIGHT|BOTTOM and 36 is LEFT|BOTTOM.
                GameCanvas.drawSprite(g, pieces, p[0] - 16, p[1], 2, false, false, 40);
                GameCanvas.drawSprite(g, pieces, p[0] + 16, p[1], 2, true, false, 36);
                p[1] -= 37;
                final byte idleFrames = framesPlayed[typeIndex[kind]][0];
                a = 0;
                if (!isDead()) {
                    // With idleFrames 4, frames 0–3 give a = 0, 2, 0, -2; dead units stay at 0.
                    a = frame << 1 < idleFrames >> 1 ? frame << 1 : idleFrames - (frame << 1);
                }
                // Side pieces open 6 px per charge step, from -2 at 0 to 16 at 3. With charge
                // above 0 the bob moves into the spread, so charge 2 at frame 1 gives spread 12
                // and a = 0.
                int spread = -2 + body.charge * 6;
                if (body.charge > 0) {
                    spread += a;
                    a = 0;
                }
                if (state == 6) {
                    spread = -10;
                    a = -3;
                    p[1] += 5;
                }
                // Left and right pieces move vertically in opposite directions, and the left one
                // sits 2 px (idleFrames >> 1) lower.
                GameCanvas.drawSprite(g, pieces, p[0] - spread, p[1] - a + (idleFrames >> 1), 1, false, false, 40);
                GameCanvas.drawSprite(g, pieces, p[0] + spread, p[1] + a, 1, true, false, 36);
            } else if (kind == 6) {
                // |offset| gives the number of 32 px segments, and its sign the direction.
                int length = (offset < 0) ? -offset : offset;
                final int sign = (offset < 0) ? -1 : 1;
                // The shift and division cancel, so sink = 32·length − charge + radius px. With
                // offset 2, charge 0 and radius r, the column starts 64+r px below and rises as
                // charge climbs to 64.
                int sink = length << 5;
                sink -= body.charge;
                sink <<= 5;
                sink /= 32;
                sink += (body.radius >> 10);
                p[1] += sink * sign;
                for (int i = 0; i < length; i++) {
                    // Anchor is HCENTER|TOP for downward columns and HCENTER|BOTTOM for upward
                    // ones.
                    g.drawImage(sprites[typeIndex[kind]][0][frame], p[0], p[1] - (i << 5) * sign, 0x01 | ((offset < 0) ? 0x10 : 0x20));
                }
            } else if (kind == 2) {
                g.drawImage(sprites[typeIndex[kind]][fr][frame], p[0], p[1] + 16, 0x21);
                // During attack frames 3–5 an extra image from row 4, frames 0–2, is drawn 14 px
                // above; the nested typeIndex resolves to set 2 here.
                if (fr == 3 && frame >= 3 && frame <= 5) {
                    g.drawImage(sprites[typeIndex[typeIndex[kind]]][4][frame - 3], p[0], p[1] - 14, 0x21);
                }
            } else {
                if (kind == 0) {
                    p[1] += 12;
                } else if (kind == 1) {
                    p[1] += 13;
                }
                // Kinds 0 and 1 are drawn with facing and baseline offsets of 12 and 13 px.
                GameCanvas.drawSprite(g, sprites[typeIndex[kind]][fr],
                        p[0], p[1], frame, facingRight, true, 0x21);
            }
        }
        if (partner != null) {
            if (state != 5) {
                // Frame 2 while attacking or dying, otherwise 1.
                int neckFrame = state != 4 && state != 1 ? 1 : 2;
                if (target != null) {
                    Point pd = target.player.center().minus(partner.entity.pos);
                    // Frame 0 is used when the target is above the partner within 45° of vertical,
                    // e.g. dx 10, dy -20; that frame is drawn unmirrored.
                    if (pd.y < 0 && ((pd.x < 0 ? -pd.x : pd.x) < -pd.y)) {
                        neckFrame = 0;
                    }
                }
                GameCanvas.drawSprite(g, sprites[kind][4], partner.entity.pos.x >> 10, partner.entity.pos.y >> 10, neckFrame, (neckFrame == 0 ? false : facingRight), true, 0x03);
            } else {
                // The dissolve disc shrinks linearly: full partner radius at frame 0, 4/5 at frame
                // 1, and so on; update frees the slot at frame 5.
                final int r = (partner.radius * (5 - frame)) / 5 >> 10;
                g.setColor(49, 49, 49);
                g.fillArc((partner.entity.pos.x >> 10) - r,
                        (partner.entity.pos.y >> 10) - r,
                        r << 1, r << 1,
                        0, 360);
            }
        }
    }

    // Spawns the rising column unit held in item slot i next to this unit.
    private void summonAlly(int i) {
        // The caller passes the index of a free kind-0 slot; the unit's position is converted to
        // tile coordinates with >> 15.
        final Unit u = game.units[i];
        int mx = (body.entity.pos.x >> 15);
        int my = (body.entity.pos.y >> 15);
        int fromAbove;
        Point spawnPos;
        // Placement is random except slots 0 and 1 in slot 32, which go 3 tiles to either side and
        // 9.5 tiles (0x4C000) lower.
        if (game.slot != 32 || i > 1) {
            // A coin flip chooses a downward-hanging column placed above; the occupancy row is
            // then checked 3 tiles higher.
            fromAbove = Geometry.randomInt(0, 1) == 1 ? 1 : 0;
            if (fromAbove != 0) {
                my -= 3;
            }
            int tries = 0;
            while (true) {
                int tx;
                // In slot 32, even slots spawn to the left (-6 to -2 tiles) and odd slots to the
                // right (2 to 6).
                if (game.slot == 32) {
                    tx = (i & 1) == 0 ? Geometry.randomInt(-6, -2) : Geometry.randomInt(2, 6);
                } else if (fromAbove != 0) {
                    tx = Geometry.randomInt(-8, 1);
                } else {
                    tx = Geometry.randomInt(-7, -2);
                }
                boolean occupied = false;
                // A tile counts as occupied when a live kind-6 unit has the same tile column and
                // row; after 100 tries the last pick is used anyway.
                for (int j = 0; j < game.units.length; j++) {
                    final Unit other = game.units[j];
                    if (other.kind == 6 && !other.isDead()
                            && other.body.entity.pos.x >> 15 == mx + tx
                            && other.body.entity.pos.y >> 15 == my) {
                        occupied = true;
                    }
                }
                tries++;
                if (!occupied || tries >= 100) {
                    // The y offset is +0.5 tile, or -3.5 tiles (16384 - 0x20000) from above; spawn
                    // then raises a kind-6 body 13 px more.
                    spawnPos = body.entity.pos.plus(new Point(tx << 15, 16384 - (fromAbove != 0 ? 0x20000 : 0)));
                    break;
                }
            }
        } else {
            fromAbove = 0;
            final int side = i == 0 ? -3 : 3;
            spawnPos = body.entity.pos.plus(new Point(side << 15, 0x4C000));
        }
        u.spawn((byte) 6, spawnPos, true);
        // In slot 28, columns die after 200 updates.
        if (game.slot == 28) {
            u.timer = 200;
        }
        // A column from above is moved down by its diameter and given negative offset 1–2, so
        // getBounds and paint extend it downward.
        if (fromAbove != 0) {
            u.body.entity.pos.y += u.body.radius << 1;
            u.offset = -(Geometry.randomInt(1, 2));
            return;
        }
        if (game.slot == 32 && i <= 1) {
            u.offset = 2;
            return;
        }
        u.offset = (Geometry.randomInt(1, 2));
    }

    // Main AI update — handles animation, movement, attack and target acquisition.
    public final void update() {
        if (state == 2) {
            return;
        }
        // A dying column retracts 3 px per update. On reaching 0 the slot is freed with kind reset
        // to 0, so the free-slot searches in setState and update can reuse it.
        if (kind == 6 && state == 1) {
            body.charge -= 3;
            if (body.charge <= 0) {
                state = 2;
                kind = 0;
            }
            return;
        }
        final int fr = getFrameRow();
        // Only kind 1 reaches state 5, since that change needs a partner; 5 frames at 2 updates
        // each frees the slot after 10 updates.
        if (fr == 4) {
            // Dissolving: advance every other tick, then drop the partner body.
            if (tick == 1) {
                tick = 0;
                frame++;
                if (frame == 5) {
                    state = 2;
                    game.world.removeParticle(partner.entity);
                }
            }
            tick++;
            return;
        }
        // The frame advances when tick reaches the row delay; rows with delay 0 advance every
        // update. Afterwards tick is 1 exactly once per frame, which the hit checks rely on.
        if (tick >= ticksPerFrame[typeIndex[kind]][fr]) {
            tick = 0;
            frame++;

            if (state == 1) {
                if (partner != null) {
                    // Kind 1 keeps counting frames past its 4-frame death row, which paint no
                    // longer draws, until frame 15 and partner flag bit 2 both hold.
                    if (frame >= 15 && (partner.entity.flags & 2) != 0) {
                        state = 5;
                        frame = 0;
                        tick = 0;
                        return;
                    }
                } else if (frame == framesPlayed[typeIndex[kind]][fr]) {
                    state = 2;
                    if (kind == 4 || kind == 5) {
                        game.view.step = 6;
                    }
                    // Kind 5 steps back one frame and stays in state 1, so its last frame stays
                    // drawn and this end-of-row step repeats each time the frame comes round.
                    if (kind == 5) {
                        frame--;
                        state = 1;
                    }
                    return;
                }
            } else {
                if (frame == framesPlayed[typeIndex[kind]][fr]) {
                    frame = 0;
                    // An attack that finishes while the cooldown is running returns to idle.
                    if (fr == 3 && offset > 0) {
                        setState((byte) 0);
                    }
                }
            }
        }
        tick++;
        // Dying units only animate.
        if (state == 1) {
            return;
        }

        int impactSpeed;
        // Vertical speed is pos minus oldPos, checked in both directions. Kind 2's threshold is 0,
        // so any vertical movement with flags 2 and 64 set kills it; each rider scores 30.
        if (game.slot != 5 && (body.entity.flags & 2) != 0 && (body.entity.flags & 64) != 0
                && ((impactSpeed = body.entity.pos.y - body.entity.oldPos.y) > IMPACT_SPEED[kind] || impactSpeed < -IMPACT_SPEED[kind])) {
            for (int i = 0; i < game.riders.length; i++) {
                game.scores[i] += 30;
            }
            game.view.showPoints(body.entity.pos.x >> 10, body.entity.pos.y >> 10, 30, 30);
            die();
            return;
        }
        // Remove the brute once it falls below the map.
        if (kind == 2 && body.bounds()[1] >= game.mapHeight << 15) {
            state = 2;
            return;
        }

        // Splashes only on entering the liquid and only when the unit is on screen at a level
        // above 0.
        final int liquidRow = game.getLiquidRow(body.bounds());
        if (liquidRow != -1) {
            if (!inLiquid) {
                if (game.view.level > 0 && Geometry.overlaps(game.view.viewport, this.body.bounds())) {
                    game.view.spawnEffect(body.entity.pos.x >> 10, liquidRow << 5, 2);
                }
            }
            inLiquid = true;
            final int surfaceY = liquidRow << 15;
            int depth;
            // Submerged fraction of the limits span in 1024ths, computed in long so the << 10
            // cannot overflow, and capped at 1024. Limits 0..32768 with the surface at 16384 give
            // 512.
            if ((depth = (int) (((long) (body.limits[3] - surfaceY) << 10) / (body.limits[3] - body.limits[1]))) > 1024) {
                depth = 1024;
            }
            if (depth > 0) {
                // Buoyancy scales to -400 when fully submerged; subtracting vertical speed / 64
                // damps it. At half depth moving down 640, push = -200 - 10 = -210.
                final int lift = (int) ((long) -200 * depth >> 9);
                final int verticalSpeed = body.entity.pos.y - body.entity.oldPos.y;
                final int push = lift - (verticalSpeed >> 6);
                body.moveBy(new Point(0, push));
            }
        } else {
            inLiquid = false;
        }
        if (partner != null) {
            // Both events share the averaged x, and each closes half of the y error against
            // heightGap. For a gap of -30000: stretch = 1384, the partner rises 1384 and the body
            // drops 1384, restoring -32768.
            partner.entity.pos.x = (partner.entity.pos.x + body.entity.pos.x) >> 1;
            body.entity.pos.x = partner.entity.pos.x;
            int stretch = partner.entity.pos.y - body.entity.pos.y - heightGap;
            stretch = stretch >> 1;
            partner.entity.pos.y -= stretch;
            body.entity.pos.y += stretch;
        }
        // Scripted sequence that reads partner and game.actors[0] and [1], so it needs a partnered
        // unit and two actors.
        if (game.slot == 0) {
            int spX = 0;
            if (game.view.step <= 1) {
                // Before step 2 the unit drifts left at a quarter of its speed. Afterwards it
                // moves right at double speed until tile column 19, then drifts left while still
                // facing right. For SPEED 400 that is -100 or +800.
                spX = -SPEED[kind] >> 2;
                facingRight = false;
            } else {
                if (body.entity.pos.x >> 15 < 19) {
                    spX = SPEED[kind] << 1;
                } else {
                    spX = -SPEED[kind] >> 2;
                }
                facingRight = true;
            }
            body.moveBy(new Point(spX, 0));
            if (state != 3) {
                setState((byte) 3);
            }
            // Once the partner passes the map bottom, the level contents are torn down: bodies and
            // particles are removed, actors, springs and units become empty arrays, and the view
            // is reset.
            if (this.partner.entity.pos.y >> 15 >= game.mapHeight) {
                game.view.step++;
                game.world.removeBody(game.actors[0].body);
                game.world.removeBody(game.actors[1].body);
                game.world.removeParticle(body.entity);
                game.world.removeParticle(partner.entity);
                game.actors = null;
                game.actors = new Actor[0];
                game.springs = null;
                game.springs = new Constraint[0];
                game.units = null;
                game.units = new Unit[0];
                game.view.reset();
                game.view.showMessage(15);
            }
            return;
        }
        // Same object as the body position, so p.add below moves the body directly.
        final Point p = body.entity.pos;
        if (target != null) {
            if (target.isDead()) {
                target = null;
            } else if ((target.player.center().minus(p)).lengthSquared() > MAX_TARGET_DISTANCE[kind]) {
                target = null;
            }
        }
        if (target == null) {
            // Picks the nearest live rider within range; a negative squared length is skipped, and
            // ties keep the earlier rider.
            for (int i = 0; i < game.riders.length; i++) {
                if (game.riders[i].isDead()) {
                    continue;
                }
                final long distanceSquared = (game.riders[i].player.center().minus(p)).lengthSquared();
                if (distanceSquared < 0 || distanceSquared > MAX_TARGET_DISTANCE[kind]) {
                    continue;
                }
                if (target == null || distanceSquared < (target.player.center().minus(p)).lengthSquared()) {
                    target = game.riders[i];
                }
            }
        }
        if (target != null) {
            final Point pd = target.player.center().minus(p);
            if (kind == 4) {
                // Slot -1 forces step 1. In these slots only step 1 reaches the state logic below;
                // other steps return early.
                if (game.slot == -1 || game.slot == 20) {
                    if (game.slot == -1) {
                        game.view.step = 1;
                    }
                    if (game.view.step == 0) {
                        facingRight = true;
                        return;
                    }
                    if (pd.lengthSquared() > MAX_CHASE_RANGE[kind] / 2) {
                        pd.normalize();
                        // Speed ramps by SPEED/30 = 92 per update. After 30 updates charge is
                        // 2760, still below 2764, so the cap ends at 2852.
                        if (body.charge < SPEED[kind]) {
                            body.charge += SPEED[kind] / 30;
                        }
                        pd.scale(body.charge);
                        p.add(pd);
                        facingRight = pd.x >= 0;
                        // Moves by editing the position rather than through moveBy, so the body is
                        // flagged dirty.
                        body.dirty = true;
                    }
                    if (game.view.step == 3) {
                        int x = p.x >> 15;
                        int y = p.y >> 15;
                        boolean reachedTile = false;
                        for (int i = x - 1; i <= x + 1; i++) {
                            for (int j = y - 1; j <= y + 1; j++) {
                                // Reaching a layer-0 tile with value 30 in the 3×3 area around the
                                // unit advances step 4, which kills the unit on the next update.
                                if (i >= 0 && j >= 0 && i < game.mapWidth && j < game.mapHeight && game.layers[0][i][j] == 30) {
                                    reachedTile = true;
                                }
                            }
                        }
                        if (reachedTile) {
                            game.view.step = 4;
                            return;
                        }
                    }
                    if (game.view.step == 4) {
                        game.view.step = 5;
                        die();
                    }
                    if (game.view.step != 1) {
                        return;
                    }
                } else {
                    if (game.view.step == 0) {
                        facingRight = true;
                        return;
                    }
                    if (game.view.step == 4) {
                        game.view.step = 5;
                        die();
                    }
                    if (pd.lengthSquared() > MAX_CHASE_RANGE[kind] / 2) {
                        pd.normalize();
                        // Half speed here: SPEED/60 = 46 per update, ending at 1426 after 31
                        // updates.
                        if (body.charge < SPEED[kind] / 2) {
                            body.charge += SPEED[kind] / 60;
                        }
                        pd.scale(body.charge);
                        p.add(pd);
                        facingRight = pd.x >= 0;
                        body.dirty = true;
                    }
                    // At step 3, step 4 and message 92 are shown once the unit is on screen.
                    if (game.view.step == 3 && Geometry.overlaps(game.view.viewport, this.body.bounds())) {
                        game.view.step = 4;
                        game.view.showMessage(92);
                    }
                }
            } else {
                // Facing changes only when the target is more than 5 px away horizontally, so it
                // does not flip back and forth at close range.
                if (pd.x < -5 << 10) {
                    facingRight = false;
                }
                if (pd.x > 5 << 10) {
                    facingRight = true;
                }
                // Walkers move only when farther than MAX_CHASE_RANGE and either in liquid or with
                // flag 1 set. Kind 0 moves 250 per update in both, 31 in liquid only, and 500
                // otherwise.
                if (pd.lengthSquared() > MAX_CHASE_RANGE[kind] && walks && (inLiquid || (body.entity.flags & 1) != 0)) {
                    int spX;
                    if ((body.entity.flags & 1) != 0 && inLiquid) {
                        spX = SPEED[kind] >> 1;
                    } else if (inLiquid) {
                        spX = SPEED[kind] >> 4;
                    } else {
                        spX = SPEED[kind];
                    }
                    body.moveBy(new Point(facingRight ? spX : -spX, 0));
                }
            }
        }
        if (state == 4) {
            // Kind 2 keeps attacking without a target.
            if (target == null && kind != 2) {
                this.setState((byte) 0);
            } else if (target != null && (target.player.center().minus(p)).lengthSquared() > ATTACK_RANGE[kind]) {
                if (!walks) {
                    this.setState((byte) 0);
                } else {
                    this.setState((byte) 3);
                }
            }
            // Direct attack on the target at the hit frame.
            else if (kind != 2 && kind != 5 || game.slot == 67) {
                // Damage lands once per attack cycle: at the hit frame with tick 1, and only
                // within MAX_CHASE_RANGE squared. Kind 0 hits on frame 3.
                if (frame == hitFrame[kind] && tick == 1
                        && (target.player.center().minus(p)).lengthSquared() <= MAX_CHASE_RANGE[kind]) {
                    if (this.timer == -1) {
                        getBounds();
                    }
                    // Attack hit detected – apply damage to the player.
                    target.takeDamage(DAMAGE[kind]);
                    // Kind 4 loses its accumulated movement speed after each hit.
                    if (kind == 4) {
                        body.charge = 0;
                    }
                }
            } else if (frame == hitFrame[kind] && tick == 1) {
                // Brute and upper kinds revive an idle unit instead of hitting directly.
                final int count = game.units.length;
                for (int i = 0; i < count; i++) {
                    Unit u = game.units[i];
                    // Only a free kind-0 slot is used, matching the gate in setState.
                    if (u.state == 2 && u.kind == 0) {
                        if (kind == 2) {
                            getBounds();
                            // Kind 2 respawns the slot 23 px above itself with a 60-update life.
                            u.spawn((byte) 0, p.plus(new Point(0, -23552)), true);
                            u.timer = 60;
                            // Speed is read elsewhere as pos minus oldPos, so placing oldPos 1–2
                            // px behind the facing side and 2–5 px lower launches the unit forward
                            // and upward.
                            u.body.entity.oldPos.x = u.body.entity.pos.x + ((facingRight ? -1 : 1) * Geometry.randomInt(1, 2) << 10);
                            u.body.entity.oldPos.y = u.body.entity.pos.y + ((Geometry.randomInt(2, 5) << 10));
                            break;
                        }
                        // In slot 32, unit slots 0 and 1 are not refilled here.
                        if (game.slot != 32 || i > 1) {
                            summonAlly(i);
                            break;
                        }
                    }
                }
            }
        } else if (kind == 5) {
            // In slot 28 at step 2, the unit dies as soon as it is on screen.
            if (game.slot == 28 && game.view.step == 2 && Geometry.overlaps(game.view.viewport, getBounds())) {
                die();
                return;
            }
            if (game.slot == 32 && game.view.step == 0) {
                // Summons into every unit slot except the last, then moves to step 1 so this runs
                // once.
                for (int i = 0; i < game.units.length - 1; i++) {
                    summonAlly(i);
                }
                game.view.step = 1;
            }
            // Tries to attack when idle, at step 1, with nothing close and the cooldown over;
            // setState still needs a free slot.
            if (state == 0 && game.view.step == 1 && this.body.charge == 0 && offset == 0) {
                setState((byte) 4);
            }
            if (state == 0 && target != null && (game.slot == -1 || game.slot == 32)) {
                int dx = body.entity.pos.x - target.player.center().x;
                if (dx < 0) {
                    dx = -dx;
                }
                // A target within one tile (0x8000) horizontally counts as close. Once units 0 and
                // 1 are dead, a target whose bottom is above the unit's top edge no longer counts.
                boolean targetClose = dx < 0x8000;
                if (game.units[0].isDead() && game.units[1].isDead()) {
                    if (target.player.bounds()[3] < (body.entity.pos.y - body.radius)) {
                        targetClose = false;
                    }
                }
                // charge counts 0–3. At 3 the body leaves the world, and dropping from 3 to 2 puts
                // it back; die checks charge 3 to avoid removing it twice.
                if (targetClose && body.charge < 3) {
                    body.charge++;
                    if (body.charge == 3) {
                        game.world.removeParticle(body.entity);
                    }
                } else if (!targetClose && body.charge > 0) {
                    if (body.charge-- == 3) {
                        game.world.addParticle(body);
                    }
                }
            }
            // Slot 32 finale: with units 0 and 1 dead and nothing close, a target higher than the
            // unit's bottom edge triggers state 6, message 118 and ridePose 2.
            if (state == 0 && game.slot == 32 && body.charge == 0 && game.units[0].isDead() && game.units[1].isDead()) {
                if (target != null && target.player.center().y < body.entity.pos.y + body.radius) {
                    this.setState((byte) 6);
                    game.view.showMessage(118);
                    target.ridePose = 2;
                }
            }
        } else if (kind == 6) {
            int maxCharge;
            // Rises 3 px per update up to 32 px per segment, matching the sink formula in paint.
            if (this.body.charge < (maxCharge = 32 * (offset < 0 ? -offset : offset))) {
                this.body.charge += 3;
                if (this.body.charge > maxCharge) {
                    this.body.charge = maxCharge;
                }
            }
            if (target != null) {
                // Damages the target on every update of overlap; there is no hit-frame limit here.
                if (Geometry.overlaps(target.player.bounds(), getBounds())) {
                    target.takeDamage(DAMAGE[kind]);
                }
            }
        } else if (kind == 2 || target != null && offset == 0 && (target.player.center().minus(p)).lengthSquared() <= ATTACK_RANGE[kind]) {
            setState((byte) 4);
        } else if (state == 3) {
            int horizontalSpeed;
            // Kind 0 switches from walking to idle when it moves less than 500 horizontally in one
            // update.
            if ((horizontalSpeed = (body.entity.pos.x - body.entity.oldPos.x)) > -STOP_DISTANCE[kind] && horizontalSpeed < STOP_DISTANCE[kind]) {
                this.setState((byte) 0);
            }
        } else {
            int horizontalSpeed;
            if (walks && state == 0 && ((horizontalSpeed = (body.entity.pos.x - body.entity.oldPos.x)) <= -STOP_DISTANCE[kind] || horizontalSpeed >= STOP_DISTANCE[kind])) {
                this.setState((byte) 3);
            }
        }
        // Kind 6 is excluded because its offset is the column length, not a cooldown.
        if (kind != 6 && offset > 0) {
            offset--;
        }
        // A timer of 60 kills the unit on its 60th update.
        if (timer != -1 && --timer == 0) {
            die();
        }
    }

    // Kill the unit if it's still active.
    public final void die() {
        // Runs once: units already dying, dissolving or freed are ignored.
        if (!isDead()) {
            if (kind != 5 || game.slot == 32) {
                if (timer == -1) {
                    getBounds();
                }
            }
            setState((byte) 1);
            target = null;
            // Kind 4's body was never added to the world, and a kind-5 body at charge 3 was
            // already removed.
            if (kind != 4 && !(kind == 5 && body.charge == 3)) {
                game.world.removeParticle(body.entity);
            }
            if (kind == 5) {
                // In slot 28, the three layer-1 tiles in the row below are cleared and redrawn.
                if (game.slot == 28) {
                    int x = body.entity.pos.x >> 15;
                    int y = body.entity.pos.y >> 15;
                    game.layers[1][x][y + 1] = -1;
                    game.layers[1][x - 1][y + 1] = -1;
                    game.layers[1][x + 1][y + 1] = -1;
                    game.host.updateTile(x - 1, y + 1);
                    game.host.updateTile(x, y + 1);
                    game.host.updateTile(x + 1, y + 1);
                } else if (game.slot == 32) {
                    int x = body.entity.pos.x >> 15;
                    int y = body.entity.pos.y >> 15;
                    // In slot 32, tile 69 is set two rows below and redrawn.
                    game.layers[1][x][y + 2] = 69;
                    game.host.updateTile(x, y + 2);
                }
            }
            // Unlinks the events so nothing still points from them to each other.
            body.linked = null;

            if (partner != null) {
                partner.linked = null;
            }
        }
    }
}
