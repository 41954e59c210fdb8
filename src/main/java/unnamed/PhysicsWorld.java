/*
 * Runs a fixed-point 2D Verlet world, in which 1024 stands for 1.0, where soft bodies (Collider)
 * made of point chains, single-point round particles (Event) and static shape groups (Group)
 * collide with a tile map and with each other. Objects added before setup wait in the pending
 * vectors; setup sizes the arrays and three BitGrids and drains the queues, and from then on each
 * object's array slot is also its id and its bit in its grid. step builds the lists of active
 * slots from the grids, moves and solves the points, pushes them out of tiles and static groups,
 * resolves body–body and particle–body contacts, then adds gravity and re-marks the grids. Removal
 * moves the last object into the freed slot so each array stays dense, and Game, when set, hears
 * about contacts and wakes sleepers.
 */
package unnamed;

import java.util.Vector;

public final class PhysicsWorld {

    /**
     * Default capacities only; setup replaces all three before any array is allocated.
     */
    private int staticCapacity = 16;
    private int bodyCapacity = 32;
    private int particleCapacity = 32;
    /**
     * Queues for objects added while built is false; the caller must create them before such an
     * add, and setup empties and nulls them, so later adds go straight into the arrays.
     */
    public Vector pendingStaticBodies;
    public Vector pendingBodies;
    public Vector pendingParticles;
    /**
     * Set only by setup when it receives a tile map; until then adds are queued and step returns
     * at once.
     */
    public boolean built;
    /**
     * Slots 0 to staticBodyCount - 1 are filled with no gaps; a group's id equals its slot and its
     * bit in staticGrid.
     */
    public Group[] staticBodies;
    public int staticBodyCount;
    /**
     * Dense like staticBodies: the slot equals Collider.index and the body's bit in bodyGrid, and
     * removal moves the last body into the hole, so a body's index can change while it stays in
     * the world.
     */
    public Collider[] bodies;
    public int bodyCount;
    /**
     * Dense in the same way; the slot equals Event.index and the particle's bit in particleGrid.
     */
    public Event[] particles;
    public int particleCount;
    /**
     * Indexed [cellX][cellY]; -1 marks an empty cell and any other value indexes tileShapes. The
     * cell's tileFlags value indexes tileSolid, and a cell whose tileSolid entry is false gives
     * points no friction and no sticky anchor.
     */
    public byte[][] tileMap;
    public byte[][] tileFlags;
    /**
     * Outlines in cell-local units, possibly split into pieces by null entries; entry 14 is also
     * applied to points that fall outside the map.
     */
    public Point[][] tileShapes;
    public boolean[] tileSolid;
    /**
     * Log2 of the tile size in world units; setup fixes it at 15, so a tile spans 32768 units and
     * a point's cell is pos >> 15.
     */
    private int gridShift;
    public int iterations;
    /**
     * Optional receiver of wake, link, tile and interaction callbacks, and holder of the springs
     * solved each tick; every use is guarded by a null check.
     */
    public Game listener;
    /**
     * Each grid records, per slot bit, the cells covered by the bounds last marked for that slot;
     * query results hold the hit count at element 0 and slot indices after it.
     */
    public BitGrid bodyGrid;
    public BitGrid staticGrid;
    public BitGrid particleGrid;
    /**
     * Row 0 is the box, in bounds() order, whose objects buildContacts puts in the active lists.
     */
    public int[][] regionBounds;
    /**
     * Slot indices of the bodies active this tick, with the count at element 0 and entries from 1;
     * null means not yet built. step nulls it at the start of every tick, and the remove methods
     * keep it matched to slot moves.
     */
    public int[] bodyContacts;
    public int[] particleContacts;
    /**
     * Rows of {cellX, cellY} listing the distinct tiles one body touched in resolveCollisions;
     * cellCount stops growing at 15, so the array needs at least 15 rows of two.
     */
    public int[][] cellScratch;
    private int cellCount;


    public boolean paused = false;
    /**
     * step does nothing unless this is true and the world is built.
     */
    public boolean enabled;
    /**
     * Gravity in units a tick squared: light enough that a sticky rider can climb a wall with its
     * own push (350 a point) and that a fall of four tiles ends at about 7 px a tick.
     */
    public static final int GRAVITY = 200;
    /** No point moves further in a tick, well under half a tile. */
    public static final int MAX_SPEED = 12288;
    /** A body on the ground loses 1 / 2^ROLLING of its spin a step. */
    private static final int ROLLING = 4;
    /**
     * Count of ticks run by step, handed to resolveCollisions.
     */
    private int steps;

    /**
     * Stores the capacities and tile tables, builds the arrays and grids, then moves the queued
     * objects in. A null tile map returns before anything is allocated, leaving built false so
     * adds keep queuing and step stays idle. Queued objects take slots in queue order: bodies
     * first, then static groups, then particles.
     */
    public final void setup(byte[][] tiles, byte[][] flags, Point[][] shapes, boolean[] solid, int iterCount, int bodyCap, int staticCap, int particleCap) {
        this.bodyCapacity = bodyCap;
        this.staticCapacity = staticCap;
        this.particleCapacity = particleCap;
        this.tileMap = tiles;
        this.tileFlags = flags;
        if (this.tileMap == null) {
            return;
        }
        this.tileShapes = shapes;
        this.tileSolid = solid;
        this.gridShift = 15;
        // Each grid spans the whole map in world units: a 20 x 10 map gives 655360 x 327680, that
        // is 20 << 15 by 10 << 15.
        this.bodyGrid = new BitGrid(this.tileMap.length << this.gridShift, this.tileMap[0].length << this.gridShift, this.bodyCapacity);
        this.particleGrid = new BitGrid(this.tileMap.length << this.gridShift, this.tileMap[0].length << this.gridShift, this.particleCapacity);
        this.staticGrid = new BitGrid(this.tileMap.length << this.gridShift, this.tileMap[0].length << this.gridShift, this.staticCapacity);
        this.bodies = new Collider[this.bodyCapacity];
        this.bodyCount = 0;
        this.staticBodies = new Group[this.staticCapacity];
        this.staticBodyCount = 0;
        this.particles = new Event[this.particleCapacity];
        this.particleCount = 0;
        // built goes true before the queues are drained so that the add calls below take the array
        // path instead of queuing the object again into the vector being read.
        this.built = true;
        int count = this.pendingBodies.size();
        int index = 0;
        while (index < count) {
            this.addBody((Collider)this.pendingBodies.elementAt(index));
            ++index;
        }
        count = this.pendingStaticBodies.size();
        index = 0;
        while (index < count) {
            this.addStaticBody((Group)this.pendingStaticBodies.elementAt(index));
            ++index;
        }
        count = this.pendingParticles.size();
        index = 0;
        while (index < count) {
            this.addParticle((Event)this.pendingParticles.elementAt(index));
            ++index;
        }
        // Once drained the queues are dropped; any later add finds built true and never touches
        // them.
        this.pendingBodies.removeAllElements();
        this.pendingStaticBodies.removeAllElements();
        this.pendingParticles.removeAllElements();
        this.pendingBodies = null;
        this.pendingStaticBodies = null;
        this.pendingParticles = null;
        // Every filled slot is marked again from its current bounds once all queues are in.
        int slot = 0;
        while (slot < this.bodyCount) {
            this.bodyGrid.markCell(slot, this.bodies[slot].bounds());
            ++slot;
        }
        slot = 0;
        while (slot < this.staticBodyCount) {
            this.staticGrid.markCell(slot, this.staticBodies[slot].worldBounds());
            ++slot;
        }
        slot = 0;
        while (slot < this.particleCount) {
            this.particleGrid.markCell(slot, this.particles[slot].bounds());
            ++slot;
        }
    }

    /**
     * Before setup the body is only queued. After it, the body takes the next slot and its bounds
     * are marked under that slot; the caller must keep bodyCount below bodyCapacity.
     */
    public final void addBody(Collider body) {
        if (!this.built) {
            this.pendingBodies.addElement(body);
            return;
        }
        if (this.bodyCount == this.bodyCapacity) {
            System.out.println("AIOOB addDynamicBody");
        }
        // Bit 16 marks membership in bodyContacts; clearing it lets buildContacts and the pair
        // loop treat the newcomer as not yet listed.
        body.flags &= -17;
        body.index = this.bodyCount;
        this.bodies[this.bodyCount++] = body;
        if (this.bodyGrid != null) {
            this.bodyGrid.markCell(this.bodyCount - 1, body.bounds());
        }
    }

    /**
     * Same flow as addBody; the group's id becomes its slot so the grid bit and the array agree.
     */
    public final void addStaticBody(Group group) {
        if (!this.built) {
            this.pendingStaticBodies.addElement(group);
            return;
        }
        if (this.staticBodyCount == this.staticCapacity) {
            System.out.println("AIOOB addStaticBody");
        }
        this.staticBodies[this.staticBodyCount++] = group;
        group.id = this.staticBodyCount - 1;
        if (this.staticGrid != null) {
            this.staticGrid.markCell(group.id, group.worldBounds());
        }
    }

    /**
     * Finds the body by identity with a linear scan; a body not in the world leaves everything
     * unchanged.
     */
    public final void removeBody(Collider body) {
        int index = 0;
        while (index < this.bodyCount) {
            if (this.bodies[index] == body) {
                this.removeBodyAt(index);
                return;
            }
            ++index;
        }
    }

    /**
     * Swap-removes: the last body moves into the freed slot and both the grid and bodyContacts are
     * patched to follow. Example with five bodies, removing slot 2 while bodyContacts is [3, 2, 4,
     * 1]: the body in slot 4 moves to slot 2, its entry 4 is rewritten to 2, the entry for the
     * removed slot is overwritten by the last entry, and the list becomes [2, 1, 2]. The removed
     * body's own index field is left as it was.
     */
    public final void removeBodyAt(int index) {
        // The removed slot's bits are cleared using the removed body's bounds, before anything
        // moves.
        this.bodyGrid.clearCell(index, this.bodies[index].bounds());
        --this.bodyCount;
        // The last body's bits are cleared under its old slot because it is about to be marked
        // under the freed slot instead; when the removed body was itself last, nothing moves.
        if (index != this.bodyCount) {
            this.bodyGrid.clearCell(this.bodyCount, this.bodies[this.bodyCount].bounds());
        }
        // Read before the slot is nulled so the contact patch below can use its new index; when
        // the removed slot was the last one this is the removed body itself.
        Collider moved = this.bodies[this.bodyCount];
        // the last body fills the freed slot
        if (this.bodyCount > index) {
            this.bodies[index] = this.bodies[this.bodyCount];
            this.bodies[index].index = index;
            this.bodyGrid.markCell(index, this.bodies[index].bounds());
        }
        this.bodies[this.bodyCount] = null;
        // One pass both finds the entry of the removed slot and renames the moved body's old slot
        // to its new one; the found entry is then replaced by the last entry so the list stays
        // packed.
        if (this.bodyContacts != null) {
            int found = -1;
            int k = 1;
            while (k <= this.bodyContacts[0]) {
                if (this.bodyContacts[k] == index) {
                    found = k;
                }
                if (this.bodyContacts[k] == this.bodyCount) {
                    this.bodyContacts[k] = moved.index;
                }
                ++k;
            }
            if (found != -1) {
                if (found < this.bodyContacts[0]) {
                    this.bodyContacts[found] = this.bodyContacts[this.bodyContacts[0]];
                }
                --this.bodyContacts[0];
            }
        }
    }

    /**
     * Same flow as addBody, for particles and particleGrid.
     */
    public final void addParticle(Event particle) {
        if (!this.built) {
            this.pendingParticles.addElement(particle);
            return;
        }
        if (this.particleCount == this.particleCapacity) {
            System.out.println("AIOOB addParticle");
        }
        this.particles[this.particleCount++] = particle;
        particle.index = this.particleCount - 1;
        if (this.particleGrid != null) {
            this.particleGrid.markCell(this.particleCount - 1, particle.bounds());
        }
    }

    /**
     * Matches by the particle's entity with equals rather than by the Event itself; only the first
     * match is removed.
     */
    public final void removeParticle(Entity entity) {
        int index = 0;
        while (index < this.particleCount) {
            if (this.particles[index].entity.equals(entity)) {
                this.removeParticleAt(index);
                return;
            }
            ++index;
        }
    }

    /**
     * Swap-removes like removeBodyAt: the last particle moves into the freed slot, its grid bits
     * move with it, and particleContacts is patched in the same way.
     */
    public final void removeParticleAt(int index) {
        this.particleGrid.clearCell(index, this.particles[index].bounds());
        --this.particleCount;
        Event moved = this.particles[this.particleCount];
        // the last particle fills the freed slot
        if (index < this.particleCount) {
            this.particleGrid.clearCell(this.particleCount, this.particles[this.particleCount].bounds());
            this.particles[index] = this.particles[this.particleCount];
            this.particleGrid.markCell(index, this.particles[index].bounds());
            this.particles[index].index = index;
        }
        this.particles[this.particleCount] = null;
        if (this.particleContacts != null) {
            int found = -1;
            int k = 1;
            while (k <= this.particleContacts[0]) {
                if (this.particleContacts[k] == index) {
                    found = k;
                }
                if (this.particleContacts[k] == this.particleCount) {
                    this.particleContacts[k] = moved.index;
                }
                ++k;
            }
            if (found != -1) {
                if (found < this.particleContacts[0]) {
                    this.particleContacts[found] = this.particleContacts[this.particleContacts[0]];
                }
                --this.particleContacts[0];
            }
        }
    }

    /**
     * Builds each active list only while it is null, so the call inside resolveCollisions costs
     * nothing during step but lets resolveCollisions build the lists when called on its own. The
     * grid queries over regionBounds[0] pass -1 where step's pair query passes the asking body's
     * own slot.
     */
    public void buildContacts() {
        if (this.bodyContacts == null) {
            this.bodyContacts = this.bodyGrid.query(-1, this.bodyCount, this.regionBounds[0], true);
            int total = this.bodyContacts[0];
            int k = 1;
            while (k <= total) {
                // Bit 16 marks listed bodies: the link pass below skips them, step's pair loop
                // accepts only them, and step clears it on all bodies before rebuilding.
                this.bodies[this.bodyContacts[k]].flags |= 16;
                ++k;
            }
            // linked bodies are pulled in as well; the list grows while it is walked
            int entry = 1;
            while (entry <= total) {
                Collider body = this.bodies[this.bodyContacts[entry]];
                if (body.linked != null) {
                    k = 0;
                    while (k < body.linked.length) {
                        // A linked body with bit 16 or bit 32 set (mask 48) is not appended, which
                        // also keeps a body from being listed twice.
                        if ((body.linked[k].flags & 48) == 0) {
                            body.linked[k].flags |= 16;
                            this.bodyContacts[++this.bodyContacts[0]] = body.linked[k].index;
                            ++total;
                        }
                        ++k;
                    }
                }
                ++entry;
            }
        }
        if (this.particleContacts == null) {
            this.particleContacts = this.particleGrid.query(-1, this.particleCount, this.regionBounds[0], true);
            int total = this.particleContacts[0];
            int entry = 1;
            // Each particle pulls in its one linked partner unless the partner's slot is already
            // listed; total grows with each append, so appended partners pull in their own
            // partners too.
            while (entry <= total) {
                boolean listed = false;
                Event particle = this.particles[this.particleContacts[entry]];
                if (particle.linked != null) {
                    int other = 1;
                    while (other <= total) {
                        if (entry != other && this.particleContacts[other] == particle.linked.index) {
                            listed = true;
                            break;
                        }
                        ++other;
                    }
                    if (!listed) {
                        this.particleContacts[++this.particleContacts[0]] = particle.linked.index;
                        ++total;
                    }
                }
                ++entry;
            }
        }
    }

    /** One tick of the world, for the bodies and particles in regionBounds[0]. */
    public final void step() {
        // Returns before touching any state, so steps counts only ticks that ran.
        if (!this.enabled || !this.built) {
            return;
        }
        ++this.steps;
        // Both lists are dropped and bit 16 cleared on every body so buildContacts rebuilds from
        // the grids' current contents; a stale bit would let the pair loop accept a body outside
        // the region.
        this.bodyContacts = null;
        this.particleContacts = null;
        for (int i = 0; i < this.bodyCount; ++i) {
            this.bodies[i].flags &= ~16;
        }
        this.buildContacts();
        for (int k = 1; k <= this.bodyContacts[0]; ++k) {
            Collider body = this.bodies[this.bodyContacts[k]];
            // A paused body keeps its entry in the list, so others still collide with it and
            // particles still test it, but it is neither moved nor solved.
            if (body.paused) {
                // a sleeping body wakes when something has moved one of its points
                if (this.listener != null && body.disturbed()) {
                    this.listener.wakeActors(body);
                }
                continue;
            }
            body.contactFlags = 0;
            for (int i = 0; i < body.points.length; ++i) {
                Entity point = body.points[i];
                // Mask 67 clears bits 1, 2 and 64, the contact bits the collision code sets (0x3
                // for tiles, 0x43 for static groups, 0x1 for chains and bodies), so they describe
                // only this tick.
                point.flags &= ~67;
                PhysicsWorld.integrate(point);
            }
            // Nodes take part only when bit 32 is set on them.
            for (int i = 0; i < body.nodes.length; ++i) {
                if ((body.nodes[i].flags & 32) != 0) {
                    PhysicsWorld.integrate(body.nodes[i]);
                }
            }
            // The body's own solve runs after all its points have moved and before any collision
            // pushes, and mark then moves its grid bits so the pair queries below see the new
            // bounds.
            body.solve();
            this.mark(body);
        }
        for (int k = 1; k <= this.particleContacts[0]; ++k) {
            Entity entity = this.particles[this.particleContacts[k]].entity;
            entity.flags &= ~67;
            PhysicsWorld.integrate(entity);
        }
        // The listener's springs are solved once, after all bodies and particles have moved and
        // before the collision passes.
        if (this.listener != null && this.listener.springs != null) {
            Constraint[] springs = this.listener.springs;
            for (int i = 0; i < springs.length; ++i) {
                if (springs[i] != null) {
                    springs[i].solve();
                }
            }
        }
        this.resolveCollisions(this.steps);
        // bodies against bodies, each pair once
        for (int k = 1; k <= this.bodyContacts[0]; ++k) {
            Collider a = this.bodies[this.bodyContacts[k]];
            // The query excludes a's own slot and returns the bodies whose marked cells meet a's
            // bounds; the conditions below then filter them.
            int[] near = this.bodyGrid.query(a.index, this.bodyCount, a.bounds(), false);
            for (int n = 1; n <= near[0]; ++n) {
                Collider b = this.bodies[near[n]];
                // A pair is skipped when b is not listed this tick (bit 16 clear), both sleep,
                // their collisionType masks share no bit (1 and 2 give 0), or their bounds do not
                // overlap.
                if ((b.flags & 16) == 0 || a.paused && b.paused || (a.collisionType & b.collisionType) == 0
                        || !Geometry.overlaps(a.bounds(), b.bounds())) {
                    continue;
                }
                // Both calls always run: the first pushes a's vertices out of b, the second b's
                // vertices out of a, and the pair counts as hit if either moved anything.
                boolean hit = PhysicsWorld.collideBodies(a, b);
                if (PhysicsWorld.collideBodies(b, a)) {
                    hit = true;
                }
                if (hit) {
                    a.contactFlags |= 1;
                    b.contactFlags |= 1;
                    if (this.listener != null) {
                        Game.linkPair(a, b);
                        this.listener.wakeActors(a);
                        this.listener.wakeActors(b);
                    }
                }
            }
        }
        // particles against bodies
        for (int k = 1; k <= this.particleContacts[0]; ++k) {
            Event particle = this.particles[this.particleContacts[k]];
            // Particles marked spawned skip the body pass this tick.
            if (particle.spawned) {
                continue;
            }
            Entity atom = particle.entity;
            int radius = particle.radius;
            for (int n = 1; n <= this.bodyContacts[0]; ++n) {
                Collider body = this.bodies[this.bodyContacts[n]];
                // A particle never touches bodies that share its non-null owner.
                if (particle.owner != null && particle.owner == body.owner) {
                    continue;
                }
                int[] box = body.bounds();
                // The box test, widened by the radius, rejects far bodies before solveChain walks
                // the body's outline; particle.charge goes in as the friction value.
                if (atom.pos.x + radius < box[0] || atom.pos.x - radius > box[2] || atom.pos.y + radius < box[1]
                        || atom.pos.y - radius > box[3] || !PhysicsWorld.solveChain(atom, radius, body.points, particle.charge)) {
                    continue;
                }
                body.contactFlags |= 1;
                if (this.listener != null) {
                    this.listener.wakeActors(body);
                    this.listener.handleInteract(body, particle);
                    // the handler may have taken the particle out of the world
                    if (k > this.particleContacts[0] || this.particles[this.particleContacts[k]] != particle) {
                        --k;
                        break;
                    }
                }
            }
        }
        // the shapes settle on what holds them, gravity goes into the speed for the next step
        // (so that what rests shows it is pressed down) and the grids follow what moved
        for (int k = 1; k <= this.bodyContacts[0]; ++k) {
            Collider body = this.bodies[this.bodyContacts[k]];
            if (!body.paused) {
                body.settle();
                // contactFlags bit 2 is set only by tile and static-group contacts (0x7 and 0xB),
                // not by body or particle hits, so the rolling loss applies only on the ground.
                if ((body.contactFlags & 2) != 0) {
                    body.brake(ROLLING);
                }
                // gravityScale is out of 1024: a scale of 512 gives 200 * 512 >> 10 = 100, while
                // particles below always fall with the full GRAVITY.
                int gravity = GRAVITY * body.gravityScale >> 10;
                for (int i = 0; i < body.points.length; ++i) {
                    PhysicsWorld.fall(body.points[i], gravity);
                }
                for (int i = 0; i < body.nodes.length; ++i) {
                    if ((body.nodes[i].flags & 32) != 0) {
                        PhysicsWorld.fall(body.nodes[i], gravity);
                    }
                }
                this.mark(body);
            }
        }
        for (int k = 1; k <= this.particleContacts[0]; ++k) {
            Event particle = this.particles[this.particleContacts[k]];
            int mass = particle.entity.mass;
            PhysicsWorld.fall(particle.entity, GRAVITY);
            // Only particles that can move (mass neither 0 nor Integer.MAX_VALUE) or are flagged
            // dirty re-mark their cells, clearing the cells recorded in limits and marking the
            // current bounds.
            if (particle.dirty || mass != 0 && mass != Integer.MAX_VALUE) {
                this.particleGrid.clearCell(particle.index, particle.limits);
                this.particleGrid.markCell(particle.index, particle.bounds());
                particle.dirty = false;
            }
        }
    }

    /** Verlet: keeps the velocity less a little air drag and adds the pushes gathered in delta. */
    private static void integrate(Entity point) {
        // Mass 0 and Integer.MAX_VALUE both mean the world never moves the point; it is neither
        // integrated nor pulled by gravity.
        if (point.mass == Integer.MAX_VALUE || point.mass == 0) {
            return;
        }
        int vx = point.pos.x - point.oldPos.x;
        int vy = point.pos.y - point.oldPos.y;
        // Drag divides by 128 with truncation toward zero, so 1280 becomes 1270 but any speed
        // under 128 keeps all of it.
        vx += point.delta.x - vx / 128;
        vy += point.delta.y - vy / 128;
        // The pushes are consumed here, so each delta applies to one tick only.
        point.delta.x = 0;
        point.delta.y = 0;
        // The per-axis test spares a square root at ordinary speeds; past it the vector is scaled
        // to MAX_SPEED keeping its direction, e.g. (20000, 0) becomes (12288, 0). Clamping starts
        // only once one axis exceeds MAX_SPEED.
        if (vx > MAX_SPEED || vx < -MAX_SPEED || vy > MAX_SPEED || vy < -MAX_SPEED) {
            int speed = Geometry.length(vx, vy);
            if (speed > MAX_SPEED) {
                vx = (int) ((long) vx * MAX_SPEED / speed);
                vy = (int) ((long) vy * MAX_SPEED / speed);
            }
        }
        // The position before the move becomes oldPos, so pos - oldPos is exactly this tick's move
        // and serves as next tick's velocity.
        point.oldPos.x = point.pos.x;
        point.oldPos.y = point.pos.y;
        point.pos.x += vx;
        point.pos.y += vy;
    }

    /** Adds gravity to the speed of a point that the world moves. */
    private static void fall(Entity point, int gravity) {
        // Lowering oldPos.y raises pos.y - oldPos.y, so the next integrate moves the point gravity
        // units further along +y; with GRAVITY 200 a resting point leaves the tick with a y speed
        // of 200.
        if (point.mass != Integer.MAX_VALUE && point.mass != 0) {
            point.oldPos.y -= gravity;
        }
    }

    /** Moves the body's cells in the body grid from the bounds last marked to its bounds now. */
    private void mark(Collider body) {
        // body.marked holds the bounds last marked and must exist before the first call; it is
        // overwritten in place after the move so the next call starts from these bounds.
        int[] was = body.marked;
        int[] now = body.bounds();
        this.bodyGrid.relocate(body.index, was[0], was[1], was[2], was[3], now[0], now[1], now[2], now[3]);
        System.arraycopy(now, 0, was, 0, 4);
    }


    /**
     * Pushes every listed body, then every listed particle, out of the tile map and the static
     * groups. For each body it tests each point against the tile holding it, then each edge of the
     * closed outline against each tile its box touches, reports the distinct touched tiles, then
     * tests points and then edges against nearby static groups. Tile contact gives points bits 1
     * and 2 and the body contactFlags 0x7; static contact adds bit 64 on points and gives the body
     * 0xB.
     */
    public final void resolveCollisions(int step) {
        this.buildContacts();
        int contact = 1;
        while (contact <= this.bodyContacts[0]) {
            Collider body = this.bodies[this.bodyContacts[contact]];
            int pointCount = body.points.length;
            // Bounds are taken once, before the tile pushes, and serve both static-group queries.
            int[] bodyBounds = body.bounds();
            // cellScratch restarts for each body, so each touched tile is reported once per body.
            this.cellCount = 0;
            int pt = 0;
            while (pt < pointCount) {
                Entity atom = body.points[pt];
                // Points with mass Integer.MAX_VALUE stay where they are; mass 0 points are still
                // projected here.
                if (atom.mass != Integer.MAX_VALUE) {
                    // The shift turns world units into cell indices; a negative coordinate gives a
                    // negative cell and takes the off-map branch.
                    int cellX = atom.pos.x >> this.gridShift;
                    int cellY = atom.pos.y >> this.gridShift;
                    if (cellX >= 0 && cellY >= 0 && cellX < this.tileMap.length && cellY < this.tileMap[0].length) {
                        Point normal;
                        // The point is tested in the cell's local frame; projectPoint returns null
                        // when the point lies outside the shape and otherwise has already moved
                        // it. A cell whose tileSolid entry is false passes friction 0, so the
                        // point keeps its velocity.
                        if (this.tileMap[cellX][cellY] != -1 && (normal = PhysicsWorld.projectPoint(atom, this.tileShapes[this.tileMap[cellX][cellY]], atom.pos.x - (cellX << this.gridShift), atom.pos.y - (cellY << this.gridShift), this.tileSolid != null && !this.tileSolid[this.tileFlags[cellX][cellY]] ? 0 : body.friction)) != null) {
                            // pos - normal is the point moved about 1024 units further along the
                            // push; if that lands in another non-empty tile, for example at a
                            // corner between two tiles, the point is projected out of that tile's
                            // shape too.
                            int pushedX = atom.pos.x - normal.x >> this.gridShift;
                            int pushedY = atom.pos.y - normal.y >> this.gridShift;
                            if ((pushedX != cellX || pushedY != cellY) && pushedX >= 0 && pushedY >= 0 && pushedX < this.tileMap.length && pushedY < this.tileMap[0].length && this.tileMap[pushedX][pushedY] != -1) {
                                PhysicsWorld.projectPoint(atom, this.tileShapes[this.tileMap[pushedX][pushedY]], body.points[pt].pos.x - (pushedX << this.gridShift), atom.pos.y - (pushedY << this.gridShift), body.friction);
                            }
                            atom.flags |= 0x3;
                            // A sticky body (flag bit 1) anchors a point that has no anchor yet
                            // (bit 4 clear) to a copy of its current position on a solid tile;
                            // bits 4 and 8 are set only if addConstraint accepts it, so a refused
                            // anchor is tried again on a later contact.
                            if ((this.tileSolid == null || this.tileSolid[this.tileFlags[cellX][cellY]]) && (body.flags & 1) != 0 && (atom.flags & 0x4) == 0 && body.addConstraint(new Constraint(atom, new Point(atom.pos), 204, 10240, 0))) {
                                atom.flags |= 0xC;
                            }
                            body.contactFlags |= 0x7;
                            // At 15 distinct cells the list is full and further tiles go
                            // unreported, though their pushes still happen.
                            if (this.cellCount != 15) {
                                boolean seen = false;
                                int k = 0;
                                while (k < this.cellCount) {
                                    if (this.cellScratch[k][0] == cellX && this.cellScratch[k][1] == cellY) {
                                        seen = true;
                                        break;
                                    }
                                    ++k;
                                }
                                if (!seen) {
                                    this.cellScratch[this.cellCount][0] = cellX;
                                    this.cellScratch[this.cellCount][1] = cellY;
                                    ++this.cellCount;
                                }
                            }
                        }
                    } else {
                        // A point outside the map is projected against tileShapes[14] in the local
                        // frame of its out-of-range cell, so the map border acts as if filled with
                        // that shape.
                        PhysicsWorld.projectPoint(atom, this.tileShapes[14], atom.pos.x - (cellX << this.gridShift), atom.pos.y - (cellY << this.gridShift), body.friction);
                    }
                }
                ++pt;
            }
            // prev starts at the last point so the first edge closes the outline from last to
            // first.
            int prev = pointCount - 1;
            int cur = 0;
            while (cur < pointCount) {
                Entity atom = body.points[cur];
                Entity prevAtom = body.points[prev];
                // Every cell in the edge's bounding box is tested, e.g. an edge from cell (2,3) to
                // cell (4,3) tests cells 2, 3 and 4 of row 3.
                int minCellX = (atom.pos.x < prevAtom.pos.x ? atom.pos.x : prevAtom.pos.x) >> this.gridShift;
                int minCellY = (atom.pos.y < prevAtom.pos.y ? atom.pos.y : prevAtom.pos.y) >> this.gridShift;
                int maxCellX = (atom.pos.x > prevAtom.pos.x ? atom.pos.x : prevAtom.pos.x) >> this.gridShift;
                int maxCellY = (atom.pos.y > prevAtom.pos.y ? atom.pos.y : prevAtom.pos.y) >> this.gridShift;
                int cellX = minCellX;
                while (cellX <= maxCellX) {
                    int cellY = minCellY;
                    while (cellY <= maxCellY) {
                        // Both endpoints are given in the cell's local frame; body flag bit 2
                        // selects sliding friction in collideEdge.
                        if (cellX >= 0 && cellY >= 0 && cellX < this.tileMap.length && cellY < this.tileMap[0].length && this.tileMap[cellX][cellY] != -1 && PhysicsWorld.collideEdge(prevAtom, atom, this.tileShapes[this.tileMap[cellX][cellY]], prevAtom.pos.x - (cellX << this.gridShift), prevAtom.pos.y - (cellY << this.gridShift), atom.pos.x - (cellX << this.gridShift), atom.pos.y - (cellY << this.gridShift), body.friction, (body.flags & 2) != 0)) {
                            atom.flags |= 0x3;
                            prevAtom.flags |= 0x3;
                            body.contactFlags |= 0x7;
                            if (this.cellCount != 15) {
                                boolean seen = false;
                                int k = 0;
                                while (k < this.cellCount) {
                                    if (this.cellScratch[k][0] == cellX && this.cellScratch[k][1] == cellY) {
                                        seen = true;
                                        break;
                                    }
                                    ++k;
                                }
                                if (!seen) {
                                    this.cellScratch[this.cellCount][0] = cellX;
                                    this.cellScratch[this.cellCount][1] = cellY;
                                    ++this.cellCount;
                                }
                            }
                        }
                        ++cellY;
                    }
                    ++cellX;
                }
                prev = cur++;
            }
            // Tiles are reported only after both tile passes, so a tile hit by both a point and an
            // edge is reported once.
            if (this.listener != null) {
                int k = 0;
                while (k < this.cellCount) {
                    this.listener.onTileTouched(body, this.cellScratch[k][0], this.cellScratch[k][1]);
                    ++k;
                }
            }
            // Only groups whose grid cells meet the body's bounds are fetched; the exact bounds
            // test follows.
            int[] nearby = this.staticGrid.query(-1, this.staticBodyCount, bodyBounds, false);
            int near = 0;
            while (near < nearby[0]) {
                Group group = this.staticBodies[nearby[near + 1]];
                int[] groupBounds = group.worldBounds();
                if (Geometry.overlaps(bodyBounds, groupBounds)) {
                    int k = 0;
                    while (k < pointCount) {
                        Entity atom = body.points[k];
                        // A point must lie in the group's bounds and inside its parts, measured
                        // from group.origin.
                        if (Geometry.boundsContain(groupBounds, atom.pos) && PhysicsWorld.projectPoint(atom, group.parts, atom.pos.x - group.origin.x, atom.pos.y - group.origin.y, body.friction) != null) {
                            atom.flags |= 0x43;
                            body.contactFlags |= 0xB;
                            // Same sticky rule as for tiles, except the constraint uses 512 and
                            // 5120 and its anchor point is also handed to the group with addChild.
                            if ((body.flags & 1) != 0 && (atom.flags & 0x4) == 0) {
                                Point anchor = new Point(atom.pos);
                                if (body.addConstraint(new Constraint(atom, anchor, 512, 5120, 0))) {
                                    atom.flags |= 0xC;
                                    group.addChild(anchor);
                                }
                            }
                        }
                        ++k;
                    }
                }
                ++near;
            }
            // The edge pass against groups runs after every point of the body has been pushed out
            // of them, with the same bounds as the point pass.
            int[] nearbyEdges = this.staticGrid.query(-1, this.staticBodyCount, bodyBounds, false);
            near = 0;
            while (near < nearbyEdges[0]) {
                Group group = this.staticBodies[nearbyEdges[near + 1]];
                if (Geometry.overlaps(bodyBounds, group.worldBounds())) {
                    int before = pointCount - 1;
                    int k = 0;
                    while (k < pointCount) {
                        Entity atom = body.points[k];
                        Entity prevAtom = body.points[before];
                        // Edge contact with a group marks both endpoints with 0x43 but adds no
                        // anchor.
                        if (PhysicsWorld.collideEdge(prevAtom, atom, group.parts, prevAtom.pos.x - group.origin.x, prevAtom.pos.y - group.origin.y, atom.pos.x - group.origin.x, atom.pos.y - group.origin.y, body.friction, (body.flags & 2) != 0)) {
                            atom.flags |= 0x43;
                            prevAtom.flags |= 0x43;
                            body.contactFlags |= 0xB;
                        }
                        before = k++;
                    }
                }
                ++near;
            }
            ++contact;
        }
        contact = 1;
        while (contact <= this.particleContacts[0]) {
            Event particle = this.particles[this.particleContacts[contact]];
            Entity atom = particle.entity;
            // Particles with mass Integer.MAX_VALUE get no tile or group pushes.
            if (atom.mass != Integer.MAX_VALUE) {
                // Tiles are visited over the box of the particle's circle, one radius on each side
                // of the centre; onStep reports each tile that reached the particle.
                int minCellX = atom.pos.x - particle.radius >> this.gridShift;
                int minCellY = atom.pos.y - particle.radius >> this.gridShift;
                int maxCellX = atom.pos.x + particle.radius >> this.gridShift;
                int maxCellY = atom.pos.y + particle.radius >> this.gridShift;
                int cellX = minCellX;
                while (cellX <= maxCellX) {
                    int cellY = minCellY;
                    while (cellY <= maxCellY) {
                        // particle.charge is passed as the stiffness of the push.
                        if (cellX >= 0 && cellY >= 0 && cellX < this.tileMap.length && cellY < this.tileMap[0].length && this.tileMap[cellX][cellY] != -1 && PhysicsWorld.projectPointRadius(atom, particle.radius, this.tileShapes[this.tileMap[cellX][cellY]], atom.pos.x - (cellX << this.gridShift), atom.pos.y - (cellY << this.gridShift), particle.charge) != null) {
                            particle.entity.flags |= 0x3;
                            if (this.listener != null) {
                                this.listener.onStep(particle, cellX, cellY);
                            }
                        }
                        ++cellY;
                    }
                    ++cellX;
                }
                int k = 0;
                // Groups are scanned in full rather than through staticGrid, each after a bounds
                // test widened by the radius; contact sets bits 1 and 64 but makes no listener
                // call.
                while (k < this.staticBodyCount) {
                    Group group = this.staticBodies[k];
                    int[] groupBounds = group.worldBounds();
                    if (atom.pos.x - particle.radius <= groupBounds[2] && atom.pos.x + particle.radius >= groupBounds[0] && atom.pos.y - particle.radius <= groupBounds[3] && atom.pos.y + particle.radius >= groupBounds[1] && PhysicsWorld.projectPointRadius(atom, particle.radius, group.parts, atom.pos.x - group.origin.x, atom.pos.y - group.origin.y, particle.charge) != null) {
                        particle.entity.flags |= 0x41;
                    }
                    ++k;
                }
            }
            ++contact;
        }
    }

    /**
     * Tests the edge from start to end, given in the shape's local frame, against the shape's
     * vertices and, if a vertex pokes through it, moves both ends by that vertex's depth along the
     * edge normal. The normal (startY - endY, endX - startX) is the edge turned a quarter and as
     * long as the edge, so depths carry a factor of edge length / 1024. The shallowest qualifying
     * vertex wins; true is returned whenever one is found, whether or not friction applies.
     */
    private static boolean collideEdge(Entity start, Entity end, Point[] shape, int startX, int startY, int endX, int endY, int friction, boolean slide) {
        int normalX = startY - endY;
        int normalY = endX - startX;
        int best = Integer.MAX_VALUE;
        int i = 1;
        int prev = 0;
        // a closed outline repeats its first vertex at the end
        if (shape[0].x == shape[shape.length - 1].x && shape[0].y == shape[shape.length - 1].y) {
            i = 0;
            prev = shape.length - 2;
        }
        for (; i < shape.length - 1; i++) {
            int next = i + 1;
            // A null ends a piece: the vertex before it and the vertex after it are not tested,
            // the latter only becoming the predecessor of the next corner.
            if (shape[next] == null) {
                i += 2;
            } else {
                Point before = shape[prev];
                Point corner = shape[i];
                Point after = shape[next];
                int depth;
                // depth >= 0 keeps corners on the normal side of the edge line.
                if ((depth = (int)((long)normalX * (corner.x - startX) + (long)normalY * (corner.y - startY) >> 10)) >= 0 && depth < best) {
                    // mid is the midpoint of the corner's two neighbours. The edge must cross the
                    // line through mid and corner (start and end on opposite sides of it, the
                    // first sign test), and mid and corner must lie on opposite sides of the edge
                    // line (the second test, where crossSum equals the corner's own cross
                    // product), so the corner's tip sticks through the edge.
                    int midX = before.x + after.x >> 1;
                    int midY = before.y + after.y >> 1;
                    int crossEnd = (int)((long)(midX - endX) * (corner.y - endY) - (long)(midY - endY) * (corner.x - endX) >> 10);
                    int crossStart = (int)((long)(midX - startX) * (corner.y - startY) - (long)(midY - startY) * (corner.x - startX) >> 10);
                    if ((crossEnd ^ crossStart) < 0) {
                        int crossMid;
                        int crossSum = (crossMid = (int)((long)(startX - midX) * (endY - midY) - (long)(startY - midY) * (endX - midX) >> 10))
                                + crossStart - crossEnd;
                        if ((crossMid ^ crossSum) < 0) {
                            best = depth;
                        }
                    }
                }
            }
            prev = i;
        }
        if (best == Integer.MAX_VALUE) {
            return false;
        }
        // depth carries one factor of the normal's length and lenSq two, so the push is normal *
        // (normal · offset) / |normal|², the projection of the corner's offset onto the normal.
        // Example: edge (0,0) to (2048,0) gives normal (0,2048); a corner at (1024,512) has depth
        // 1024, lenSq 4096 and push (0,512), so the edge line moves onto the corner.
        long lenSq = (long)normalX * normalX + (long)normalY * normalY >> 10;
        int pushX = (int)((long)normalX * best / lenSq);
        int pushY = (int)((long)normalY * best / lenSq);
        // Ends with mass Integer.MAX_VALUE stay put while the other end still moves.
        if (start.mass != Integer.MAX_VALUE) {
            start.pos.x += pushX;
            start.pos.y += pushY;
        }
        if (end.mass != Integer.MAX_VALUE) {
            end.pos.x += pushX;
            end.pos.y += pushY;
        }
        if (friction != 0) {
            // Sliding friction removes only motion along the edge: the tangential speed of the
            // edge's midpoint is scaled by friction / 1024 and half of it is taken off each end
            // through oldPos.
            if (slide) {
                int len = Geometry.length(normalX, normalY);
                int unitX = (int)(((long)normalX << 10) / len);
                int unitY = (int)(((long)normalY << 10) / len);
                int tangent = -unitY * ((start.pos.x + end.pos.x >> 1) - (start.oldPos.x + end.oldPos.x >> 1))
                        + unitX * ((start.pos.y + end.pos.y >> 1) - (start.oldPos.y + end.oldPos.y >> 1)) >> 10;
                if (friction != 1024) {
                    tangent = tangent * friction >> 10;
                }
                int tangentX = -unitY * tangent >> 10;
                int tangentY = unitX * tangent >> 10;
                start.oldPos.x += tangentX >> 1;
                start.oldPos.y += tangentY >> 1;
                end.oldPos.x += tangentX >> 1;
                end.oldPos.y += tangentY >> 1;
            } else if (friction == 1024) {
                // Without sliding, full friction (1024) stops both ends; a smaller value moves
                // oldPos toward pos, e.g. 512 halves the velocity in every direction.
                start.oldPos.x = start.pos.x;
                start.oldPos.y = start.pos.y;
                end.oldPos.x = end.pos.x;
                end.oldPos.y = end.pos.y;
            } else {
                start.oldPos.x += (start.pos.x - start.oldPos.x) * friction >> 10;
                start.oldPos.y += (start.pos.y - start.oldPos.y) * friction >> 10;
                end.oldPos.x += (end.pos.x - end.oldPos.x) * friction >> 10;
                end.oldPos.y += (end.pos.y - end.oldPos.y) * friction >> 10;
            }
        }
        return true;
    }

    /**
     * Point-in-convex-outline test with push-out: the point at (px, py) in the shape's frame is
     * inside only if it lies on the non-negative side of every edge normal (prev.y - cur.y, cur.x
     * - prev.x). Inside, the point moves out across the nearest edge and that edge's normal is
     * returned; outside, the result is null and nothing changes. Example: square (0,0), (32768,0),
     * (32768,32768), (0,32768), (0,0) and point (1000,5000) give distances 5000, 31768, 27768 and
     * 1000, so the point moves 1000 back to x = 0.
     */
    private static Point projectPoint(Entity point, Point[] shape, int px, int py, int stiffness) {
        int best = Integer.MAX_VALUE;
        int bestNx = 0;
        int bestNy = 0;
        Point normal = new Point();
        int prev = 0;
        int i = 1;
        while (i < shape.length) {
            // A null entry is skipped and the vertex after it restarts the chain, so no edge spans
            // the gap.
            if (shape[i] == null) {
                ++i;
            } else {
                normal.x = shape[prev].y - shape[i].y;
                normal.y = shape[i].x - shape[prev].x;
                int vpx = px - shape[prev].x;
                int vpy = py - shape[prev].y;
                // outside one edge means outside the convex shape
                if ((long)vpx * (long)normal.x + (long)vpy * (long)normal.y < 0L) {
                    return null;
                }
                // From here the normal is used as a 1024-scaled unit vector, so dist is in world
                // units.
                normal.normalize();
                int dist = vpx * normal.x + vpy * normal.y >> 10;
                if (dist < best) {
                    best = dist;
                    bestNx = normal.x;
                    bestNy = normal.y;
                }
            }
            prev = i;
            ++i;
        }
        // The move along the chosen normal equals that edge's distance, which puts the point on
        // the edge line.
        point.pos.x -= bestNx * best >> 10;
        point.pos.y -= bestNy * best >> 10;
        // Stiffness 0 keeps the velocity; 1024 stops the point; in between oldPos moves toward
        // pos, e.g. 256 removes a quarter of the velocity.
        if (stiffness != 0) {
            if (stiffness == 1024) {
                point.oldPos.x = point.pos.x;
                point.oldPos.y = point.pos.y;
            } else {
                int dx = point.pos.x - point.oldPos.x;
                if (stiffness != 0) {
                    dx = dx * stiffness >> 10;
                }
                point.oldPos.x += dx;
                int dy = point.pos.y - point.oldPos.y;
                if (stiffness != 0) {
                    dy = dy * stiffness >> 10;
                }
                point.oldPos.y += dy;
            }
        }
        // The scratch Point, new on each call, is returned holding the winning normal.
        normal.x = bestNx;
        normal.y = bestNy;
        return normal;
    }

    /**
     * Circle-versus-outline push-out for a particle of the given radius. Each edge contributes by
     * where the centre projects onto it: before its start, the start vertex counts if within the
     * radius; along it, the distance to the edge line plus the radius; past its end, the end
     * vertex counts only at the end of a piece. The circle leaves across the smallest penetration,
     * whose normal is returned; null comes back, with no move, when the circle lies wholly outside
     * the line of an edge it projects onto.
     */
    private static Point projectPointRadius(final Entity point, final int radius, final Point[] shape, final int px, final int py, final int stiffness) {
        int best = Integer.MAX_VALUE;
        int bestNx = 0;
        int bestNy = 0;
        final Point normal = new Point();
        final int count = shape.length;
        int prev = 0;
        int i = 1;
        while (i < count) {
            if (shape[i] == null) {
                ++i;
            }
            else {
                final Point end = shape[i];
                final Point start = shape[prev];
                final int ex = end.x - start.x;
                final int ey = end.y - start.y;
                final int vpx = px - start.x;
                final int vpy = py - start.y;
                final int dot = (int)((long)ex * (long)vpx + (long)ey * (long)vpy >> 10);
                if (dot < 0) {
                    // The normal points from the centre toward the vertex, so subtracting it times
                    // the depth moves the point away, e.g. radius 1000 at 600 from the vertex
                    // moves it 400 away.
                    final int len = Geometry.length(vpx, vpy);
                    final int dist = radius - len;
                    if (dist >= 0 && dist < best) {
                        best = dist;
                        bestNx = (int)(((long)-vpx << 10) / len);
                        bestNy = (int)(((long)-vpy << 10) / len);
                    }
                }
                else if (dot <= (int)((long)ex * (long)ex + (long)ey * (long)ey >> 10)) {
                    // Reached when the projection lies between the edge's ends, since dot and the
                    // squared length share the >> 10 scale.
                    normal.x = -ey;
                    normal.y = ex;
                    normal.normalize();
                    int dist = normal.x * vpx + normal.y * vpy >> 10;
                    // dist is the signed distance inside the edge line plus the radius; below zero
                    // the circle is clear of this edge's line.
                    if ((dist += radius) < 0) {
                        return null;
                    }
                    if (dist < best) {
                        best = dist;
                        bestNx = normal.x;
                        bestNy = normal.y;
                    }
                }
                else if (i == count - 1 || shape[i + 1] == null) {
                    // Only the last vertex, or a vertex before a null, is tested here, since
                    // otherwise the next edge tests it as its start.
                    final int fromEndX = px - end.x;
                    final int fromEndY = py - end.y;
                    final int len = Geometry.length(fromEndX, fromEndY);
                    final int dist = radius - len;
                    if (dist >= 0 && dist < best) {
                        best = dist;
                        bestNx = (int)(((long)-fromEndX << 10) / len);
                        bestNy = (int)(((long)-fromEndY << 10) / len);
                    }
                }
            }
            prev = i;
            ++i;
        }
        point.pos.x -= bestNx * best >> 10;
        point.pos.y -= bestNy * best >> 10;
        // Same stiffness rule as in projectPoint.
        if (stiffness != 0) {
            if (stiffness == 1024) {
                point.oldPos.x = point.pos.x;
                point.oldPos.y = point.pos.y;
            }
            else {
                int dx = point.pos.x - point.oldPos.x;
                if (stiffness != 0) {
                    dx = dx * stiffness >> 10;
                }
                point.oldPos.x += dx;
                int dy = point.pos.y - point.oldPos.y;
                if (stiffness != 0) {
                    dy = dy * stiffness >> 10;
                }
                point.oldPos.y += dy;
            }
        }
        normal.x = bestNx;
        normal.y = bestNy;
        return normal;
    }

    /**
     * Pushes a circle (point plus radius) out of the closed chain of points, testing each
     * segment's start vertex and then the segment itself, and shares each push between circle and
     * chain by mass. share is the chain's part out of 1024 and 1024 - share the circle's: equal
     * masses give 512, a point twice as heavy 682, half as heavy 341, a fixed point 1024 and a
     * fixed vertex 0. Friction scales the relative tangential motion taken off through oldPos.
     * Returns true if any contact was found.
     */
    public static boolean solveChain(final Entity point, final int radius, final Entity[] chain, final int friction) {
        boolean found = false;
        // j trails i, starting at the last point, so the chain is closed.
        int j = chain.length - 1;
        int i = 0;
        while (i < chain.length) {
            final Entity segEnd = chain[i];
            final Entity segStart = chain[j];
            int dx = point.pos.x - segStart.pos.x;
            int dy = point.pos.y - segStart.pos.y;
            final int distance = Geometry.length(dx, dy);
            int vertexDepth;
            // point against the segment's start vertex
            if ((vertexDepth = radius - distance) >= 0) {
                found = true;
                // The normal points from the circle's centre toward the vertex; the circle moves
                // back by (1024 - share) of the depth and the vertex forward by share.
                final int normalX = (int)(((long)-dx << 10) / distance);
                final int normalY = (int)(((long)-dy << 10) / distance);
                int share;
                if (point.mass == Integer.MAX_VALUE) {
                    share = 1024;
                }
                else if (segStart.mass == Integer.MAX_VALUE) {
                    share = 0;
                }
                else if (point.mass == segStart.mass) {
                    share = 512;
                }
                else if (point.mass == segStart.mass << 1) {
                    share = 682;
                }
                else if (point.mass == segStart.mass >> 1) {
                    share = 341;
                }
                else {
                    // Formula form of the same rule, point.mass * 1024 / (point.mass + vertex
                    // mass); e.g. masses 3 and 1 give 768.
                    share = (int)(((long)point.mass << 10) / (point.mass + segStart.mass));
                }
                final int shareA = share - 1024;
                if ((normalX != 0 || normalY != 0) && friction != 0) {
                    int tangent = -normalY * (point.pos.x - point.oldPos.x - segStart.pos.x + segStart.oldPos.x) + normalX * (point.pos.y - point.oldPos.y - segStart.pos.y + segStart.oldPos.y) >> 10;
                    if (friction != 1024) {
                        tangent = tangent * friction >> 10;
                    }
                    final int tangentX = -normalY * tangent >> 10;
                    final int tangentY = normalX * tangent >> 10;
                    point.oldPos.x -= tangentX * shareA >> 10;
                    point.oldPos.y -= tangentY * shareA >> 10;
                    segStart.oldPos.x -= tangentX * share >> 10;
                    segStart.oldPos.y -= tangentY * share >> 10;
                }
                final int pushX = normalX * vertexDepth >> 10;
                final int pushY = normalY * vertexDepth >> 10;
                point.pos.x += pushX * shareA >> 10;
                point.pos.y += pushY * shareA >> 10;
                segStart.pos.x += pushX * share >> 10;
                segStart.pos.y += pushY * share >> 10;
                point.flags |= 0x1;
                segStart.flags |= 0x1;
                // The offsets are refreshed after the vertex push so the segment test sees the
                // moved positions.
                dx = point.pos.x - segStart.pos.x;
                dy = point.pos.y - segStart.pos.y;
            }
            final int segX = chain[i].pos.x - chain[j].pos.x;
            final int segY = chain[i].pos.y - chain[j].pos.y;
            final int segLen = Geometry.length(segX, segY);
            final int ux = (int)(((long)segX << 10) / segLen);
            final int uy = (int)(((long)segY << 10) / segLen);
            int proj;
            // point against the segment itself
            if ((proj = ux * dx + uy * dy >> 10) >= 0 && proj <= segLen) {
                int dist;
                // The side is folded so dist is at most zero, so the chain is treated as
                // two-sided; a centre exactly on the line (dist 0) is skipped.
                if ((dist = ux * dy - uy * dx >> 10) > 0) {
                    dist = -dist;
                }
                int depth;
                if ((depth = dist + radius) >= 0 && dist < 0) {
                    found = true;
                    final int normalX = -uy;
                    final int normalY = ux;
                    int share;
                    if (point.mass == Integer.MAX_VALUE) {
                        share = 1024;
                    }
                    else if (segEnd.mass != Integer.MAX_VALUE && segStart.mass != Integer.MAX_VALUE) {
                        if (point.mass == segStart.mass && segStart.mass == segEnd.mass) {
                            share = 512;
                        }
                        else if (point.mass == segStart.mass << 1 && segStart.mass == segEnd.mass) {
                            share = 682;
                        }
                        else if (point.mass == segStart.mass >> 1 && segStart.mass == segEnd.mass) {
                            share = 341;
                        }
                        else {
                            // The segment's mass is the average of its two ends; a fixed end
                            // (Integer.MAX_VALUE) gives share 0 so only the circle moves.
                            share = (int)(((long)point.mass << 10) / (point.mass + (segEnd.mass + segStart.mass >> 1)));
                        }
                    }
                    else {
                        share = 0;
                    }
                    final int shareA = share - 1024;
                    // along is how far the contact lies from segStart, out of 1024; segStart takes
                    // alongRest of the segment's push and segEnd along, e.g. a quarter of the way
                    // gives 768 and 256.
                    final int along = (int)(((long)proj << 10) / segLen);
                    final int alongRest = 1024 - along;
                    if ((normalX != 0 || normalY != 0) && friction != 0) {
                        int tangent = -normalY * (point.pos.x - point.oldPos.x - (segStart.pos.x + segEnd.pos.x >> 1) + (segStart.oldPos.x + segEnd.oldPos.x >> 1))
                                + normalX * (point.pos.y - point.oldPos.y - (segStart.pos.y + segEnd.pos.y >> 1) + (segStart.oldPos.y + segEnd.oldPos.y >> 1)) >> 10;
                        if (friction != 1024) {
                            tangent = tangent * friction >> 10;
                        }
                        final int tangentX = -normalY * tangent >> 10;
                        final int tangentY = normalX * tangent >> 10;
                        point.oldPos.x -= tangentX * shareA >> 10;
                        point.oldPos.y -= tangentY * shareA >> 10;
                        final int edgeTangentX = tangentX * share >> 10;
                        final int edgeTangentY = tangentY * share >> 10;
                        segStart.oldPos.x -= edgeTangentX * alongRest >> 10;
                        segStart.oldPos.y -= edgeTangentY * alongRest >> 10;
                        segEnd.oldPos.x -= edgeTangentX * along >> 10;
                        segEnd.oldPos.y -= edgeTangentY * along >> 10;
                    }
                    final int pushX = normalX * depth >> 10;
                    final int pushY = normalY * depth >> 10;
                    point.pos.x += pushX * shareA >> 10;
                    point.pos.y += pushY * shareA >> 10;
                    final int edgePushX = pushX * share >> 10;
                    final int edgePushY = pushY * share >> 10;
                    segStart.pos.x += edgePushX * alongRest >> 10;
                    segStart.pos.y += edgePushY * alongRest >> 10;
                    segEnd.pos.x += edgePushX * along >> 10;
                    segEnd.pos.y += edgePushY * along >> 10;
                    point.flags |= 0x1;
                    segStart.flags |= 0x1;
                    segEnd.flags |= 0x1;
                }
            }
            j = i;
            ++i;
        }
        return found;
    }

    /**
     * Pushes each movable vertex of bodyA that lies inside bodyB back out to the nearest feature
     * of bodyB's outline, a vertex or an edge, sharing the correction by mass and applying the
     * mean friction of the two bodies. It handles only A's vertices in B, which is why step calls
     * it in both orders. A sticky body (flag bit 1) also gains a constraint holding the contact.
     * Returns true if any vertex was pushed.
     */
    public static boolean collideBodies(Collider bodyA, Collider bodyB) {
        boolean hit = false;
        int countA = bodyA.points.length;
        int countB = bodyB.points.length;
        int[] boundsA = bodyA.bounds();
        int[] boundsB = bodyB.bounds();
        int bestStart = 0;
        int bestEnd = 0;
        int bestLenSq = 0;
        int altStart = 0;
        int altEnd = 0;
        int altLenSq = 0;
        int bestNx = 0;
        int bestNy = 0;
        int altNx = 0;
        int altNy = 0;
        // vertex walks A's outline with before and after as its neighbours, starting at the last
        // vertex, so the walk wraps and needs at least two points.
        int vertex = countA - 1;
        int before = countA - 2;
        for (int after = 0; after < countA; after++) {
            Entity atom = bodyA.points[vertex];
            Point pos = atom.pos;
            if (atom.mass != Integer.MAX_VALUE && Geometry.boundsContain(boundsB, pos) && bodyB.contains(pos)) {
                // normal of the chord between the neighbouring vertices
                int chordNx = bodyA.points[before].pos.y - bodyA.points[after].pos.y;
                int chordNy = bodyA.points[after].pos.x - bodyA.points[before].pos.x;
                // Candidates fall into two sets: features on edges whose normal agrees with A's
                // chord normal (positive dot) go to alt, the others to best.
                int bestDepth = Integer.MAX_VALUE;
                int bestProj = -1;
                int altDepth = Integer.MAX_VALUE;
                int altProj = -1;
                int edgeStart = countB - 1;
                for (int edgeEnd = 0; edgeEnd < countB; edgeEnd++) {
                    Entity end = bodyB.points[edgeEnd];
                    Entity start = bodyB.points[edgeStart];
                    int maxX;
                    int minX;
                    if (start.pos.x > end.pos.x) {
                        maxX = start.pos.x;
                        minX = end.pos.x;
                    } else {
                        maxX = end.pos.x;
                        minX = start.pos.x;
                    }
                    // Edges whose box misses A's bounds are skipped.
                    if (maxX >= boundsA[0] && minX <= boundsA[2]) {
                        int maxY;
                        int minY;
                        if (start.pos.y > end.pos.y) {
                            maxY = start.pos.y;
                            minY = end.pos.y;
                        } else {
                            maxY = end.pos.y;
                            minY = start.pos.y;
                        }
                        if (maxY >= boundsA[1] && minY <= boundsA[3]) {
                            int ex = end.pos.x - start.pos.x;
                            int ey = end.pos.y - start.pos.y;
                            int rx = pos.x - start.pos.x;
                            int ry = pos.y - start.pos.y;
                            int proj;
                            if ((proj = (int)((long)ex * rx + (long)ey * ry >> 10)) < 0) {
                                // nearest feature is the edge's start vertex
                                int len = Geometry.length(rx, ry);
                                // An edge facing along A's chord normal makes its start vertex an
                                // alt candidate; either way the raw offset from that vertex is
                                // stored as the push, so its length is the depth.
                                if ((int)((long)-ey * chordNx + (long)ex * chordNy >> 10) > 0) {
                                    if (len < altDepth) {
                                        altDepth = len;
                                        altNx = rx;
                                        altNy = ry;
                                        altProj = -1;
                                        altStart = edgeStart;
                                    }
                                } else if (len < bestDepth) {
                                    bestDepth = len;
                                    bestNx = rx;
                                    bestNy = ry;
                                    bestProj = -1;
                                    bestStart = edgeStart;
                                }
                            } else {
                                int lenSq = (int)((long)ex * ex + (long)ey * ey >> 10);
                                // Past the edge's end nothing is recorded, since that vertex is
                                // the start of the next edge.
                                if (proj <= lenSq) {
                                    int len = Geometry.length(ex, ey);
                                    int ux = (int)(((long)ex << 10) / len);
                                    int uy = (int)(((long)ey << 10) / len);
                                    // dist is the signed distance from the edge line along the
                                    // unit normal (-uy, ux).
                                    int dist = (int)((long)ux * ry - (long)uy * rx >> 10);
                                    if ((int)((long)-uy * chordNx + (long)ux * chordNy >> 10) > 0) {
                                        if (dist < altDepth) {
                                            altDepth = dist;
                                            altNx = -uy;
                                            altNy = ux;
                                            altStart = edgeStart;
                                            altEnd = edgeEnd;
                                            altProj = proj;
                                            altLenSq = lenSq;
                                        }
                                    } else if (dist < bestDepth) {
                                        bestDepth = dist;
                                        bestNx = -uy;
                                        bestNy = ux;
                                        bestStart = edgeStart;
                                        bestEnd = edgeEnd;
                                        bestProj = proj;
                                        bestLenSq = lenSq;
                                    }
                                }
                            }
                        }
                    }
                    edgeStart = edgeEnd;
                }
                // alt is used when there is no best, or when alt is less than half as deep: best
                // 4000 with alt 1500 picks alt, while alt 2500 keeps best.
                if (bestDepth == Integer.MAX_VALUE
                        || altDepth != Integer.MAX_VALUE && (altDepth < 0 ? -altDepth : altDepth) < (bestDepth < 0 ? -bestDepth : bestDepth) >> 1) {
                    bestDepth = altDepth;
                    bestNx = altNx;
                    bestNy = altNy;
                    bestStart = altStart;
                    bestEnd = altEnd;
                    bestProj = altProj;
                    bestLenSq = altLenSq;
                }
                // bestProj -1 marks a vertex candidate.
                if (bestProj == -1) {
                    // vertex against vertex
                    Entity vertexA = bodyA.points[vertex];
                    Entity vertexB = bodyB.points[bestStart];
                    int share;
                    // share is B's part of the push: a fixed B vertex gives 0 and A's vertex moves
                    // all the way; A's vertex cannot be fixed, since such vertices were skipped
                    // above.
                    if (vertexB.mass == Integer.MAX_VALUE) {
                        share = 0;
                    } else if (vertexA.mass == vertexB.mass) {
                        share = 512;
                    } else if (vertexA.mass == vertexB.mass << 1) {
                        share = 682;
                    } else if (vertexA.mass == vertexB.mass >> 1) {
                        share = 341;
                    } else {
                        share = (int)(((long)vertexA.mass << 10) / (vertexA.mass + vertexB.mass));
                    }
                    int shareA = share - 1024;
                    int friction;
                    if ((bestNx != 0 || bestNy != 0) && (friction = bodyA.friction + bodyB.friction >> 1) != 0) {
                        // The vertex offset is not unit length, so the tangential speed is divided
                        // by its squared length.
                        long tangent = ((long)-bestNy * (vertexA.pos.x - vertexA.oldPos.x - vertexB.pos.x + vertexB.oldPos.x)
                                + (long)bestNx * (vertexA.pos.y - vertexA.oldPos.y - vertexB.pos.y + vertexB.oldPos.y) << 10)
                                / ((long)bestNx * bestNx + (long)bestNy * bestNy);
                        if (friction != 1024) {
                            tangent = tangent * friction >> 10;
                        }
                        int tangentX = (int)(-bestNy * tangent >> 10);
                        int tangentY = (int)(bestNx * tangent >> 10);
                        vertexA.oldPos.x -= tangentX * shareA >> 10;
                        vertexA.oldPos.y -= tangentY * shareA >> 10;
                        vertexB.oldPos.x -= tangentX * share >> 10;
                        vertexB.oldPos.y -= tangentY * share >> 10;
                    }
                    // A's vertex moves toward B's by (1024 - share) of the offset and B's vertex
                    // toward A's by share, so the two meet.
                    vertexA.pos.x += bestNx * shareA >> 10;
                    vertexA.pos.y += bestNy * shareA >> 10;
                    vertexB.pos.x += bestNx * share >> 10;
                    vertexB.pos.y += bestNy * share >> 10;
                    vertexA.flags |= 1;
                    vertexB.flags |= 1;
                    // When either body is sticky and neither vertex is anchored yet (bit 4), a
                    // constraint joins the two vertices; it goes to bodyA if that one is sticky,
                    // else to bodyB, and bit 4 is set on both only if it is accepted.
                    if (((bodyA.flags & 1) != 0 || (bodyB.flags & 1) != 0) && (vertexA.flags & 4) == 0 && (vertexB.flags & 4) == 0) {
                        Constraint constraint = new Constraint(vertexA, vertexB, 512, 10240, 0);
                        boolean attached;
                        if ((bodyA.flags & 1) != 0) {
                            attached = bodyA.addConstraint(constraint);
                        } else {
                            attached = bodyB.addConstraint(constraint);
                        }
                        if (attached) {
                            vertexA.flags |= 4;
                            vertexB.flags |= 4;
                        }
                    }
                } else {
                    // vertex against edge
                    Entity vertexA = bodyA.points[vertex];
                    Entity edgeB = bodyB.points[bestEnd];
                    Entity edgeA = bodyB.points[bestStart];
                    int share;
                    if (vertexA.mass == Integer.MAX_VALUE) {
                        share = 1024;
                    } else if (edgeA.mass == Integer.MAX_VALUE || edgeB.mass == Integer.MAX_VALUE) {
                        share = 0;
                    } else if (vertexA.mass == edgeA.mass && edgeA.mass == edgeB.mass) {
                        share = 512;
                    } else if (vertexA.mass == edgeA.mass << 1 && edgeA.mass == edgeB.mass) {
                        share = 682;
                    } else if (vertexA.mass == edgeA.mass >> 1 && edgeA.mass == edgeB.mass) {
                        share = 341;
                    } else {
                        // The edge's mass is the average of its ends; any fixed end gives share 0.
                        share = (int)(((long)vertexA.mass << 10) / (vertexA.mass + (edgeB.mass + edgeA.mass >> 1)));
                    }
                    int shareA = share - 1024;
                    int along;
                    // along is bestProj / bestLenSq out of 1024, both on the same >> 10 scale; a
                    // zero-length edge counts as its start.
                    if (bestLenSq == 0) {
                        along = 0;
                    } else {
                        along = (int)(((long)bestProj << 10) / bestLenSq);
                    }
                    int alongRest = 1024 - along;
                    int friction;
                    if ((bestNx != 0 || bestNy != 0) && (friction = bodyA.friction + bodyB.friction >> 1) != 0) {
                        int tangent = -bestNy * (vertexA.pos.x - vertexA.oldPos.x - (edgeA.pos.x + edgeB.pos.x >> 1) + (edgeA.oldPos.x + edgeB.oldPos.x >> 1))
                                + bestNx * (vertexA.pos.y - vertexA.oldPos.y - (edgeA.pos.y + edgeB.pos.y >> 1) + (edgeA.oldPos.y + edgeB.oldPos.y >> 1)) >> 10;
                        if (friction != 1024) {
                            tangent = tangent * friction >> 10;
                        }
                        int tangentX = -bestNy * tangent >> 10;
                        int tangentY = bestNx * tangent >> 10;
                        vertexA.oldPos.x -= tangentX * shareA >> 10;
                        vertexA.oldPos.y -= tangentY * shareA >> 10;
                        int edgeTangentX = tangentX * share >> 10;
                        int edgeTangentY = tangentY * share >> 10;
                        edgeA.oldPos.x -= edgeTangentX * alongRest >> 10;
                        edgeA.oldPos.y -= edgeTangentY * alongRest >> 10;
                        edgeB.oldPos.x -= edgeTangentX * along >> 10;
                        edgeB.oldPos.y -= edgeTangentY * along >> 10;
                    }
                    // The unit normal becomes the push by scaling with the signed depth.
                    bestNx = bestNx * bestDepth >> 10;
                    bestNy = bestNy * bestDepth >> 10;
                    vertexA.pos.x += bestNx * shareA >> 10;
                    vertexA.pos.y += bestNy * shareA >> 10;
                    int edgePushX = bestNx * share >> 10;
                    int edgePushY = bestNy * share >> 10;
                    edgeA.pos.x += edgePushX * alongRest >> 10;
                    edgeA.pos.y += edgePushY * alongRest >> 10;
                    edgeB.pos.x += edgePushX * along >> 10;
                    edgeB.pos.y += edgePushY * along >> 10;
                    vertexA.flags |= 1;
                    edgeA.flags |= 1;
                    edgeB.flags |= 1;
                    if (((bodyA.flags & 1) != 0 || (bodyB.flags & 1) != 0) && (vertexA.flags & 4) == 0) {
                        // An edge contact is held by a constraint from the vertex to a Link placed
                        // at along between the edge's ends; only the vertex gets bit 4.
                        Constraint constraint = new Constraint(vertexA, new Link(edgeA, edgeB, along), 512, 10240, 0);
                        boolean attached;
                        if ((bodyA.flags & 1) != 0) {
                            attached = bodyA.addConstraint(constraint);
                        } else {
                            attached = bodyB.addConstraint(constraint);
                        }
                        if (attached) {
                            vertexA.flags |= 4;
                        }
                    }
                }
                hit = true;
            }
            before = vertex;
            vertex = after;
        }
        return hit;
    }

    /**
     * Finds the face of a point set that lies lowest along axis (1024-scaled): every point within
     * 1024 units of the minimum projection is a candidate, and the two candidates farthest apart
     * across the axis go into edge[0] and edge[1]. Returns how many were stored, 1 when there is a
     * single candidate, so edge needs room for two. Example: axis (0,1024) with points at y 0, 0,
     * 500 and 3000 gives three candidates, of which the two with extreme x are kept.
     */
    public static int pickExtremes(Point axis, Entity[] points, Entity[] edge) {
        int[] axisProj = new int[points.length];
        int lo = (int)((long)points[0].pos.x * axis.x + (long)points[0].pos.y * axis.y >> 10);
        axisProj[0] = lo;
        int k = 1;
        while (k < points.length) {
            axisProj[k] = (int)((long)points[k].pos.x * axis.x + (long)points[k].pos.y * axis.y >> 10);
            if (axisProj[k] < lo) {
                lo = axisProj[k];
            }
            ++k;
        }
        int found = 0;
        int[] edgeProj = new int[2];
        int maxIdx = 0;
        int i = 0;
        // among the vertices nearest along the axis, keep the two outermost across it
        while (i < points.length) {
            if (axisProj[i] < lo + 1024) {
                int proj = (int)((long)points[i].pos.x * -axis.y + (long)points[i].pos.y * axis.x >> 10);
                if (found < 2) {
                    edgeProj[found] = proj;
                    edge[found] = points[i];
                    if (++found > 1) {
                        // maxIdx tells which slot holds the larger cross-axis value; later
                        // replacements only lower the smaller or raise the larger, so the roles
                        // never swap and maxIdx stays right.
                        maxIdx = edgeProj[1] > edgeProj[0] ? 1 : 0;
                    }
                } else {
                    int minSlot = maxIdx != 0 ? 0 : 1;
                    int maxSlot = maxIdx != 0 ? 1 : 0;
                    if (proj < edgeProj[minSlot]) {
                        edgeProj[minSlot] = proj;
                        edge[minSlot] = points[i];
                    } else if (proj > edgeProj[maxSlot]) {
                        edgeProj[maxSlot] = proj;
                        edge[maxSlot] = points[i];
                    }
                }
            }
            ++i;
        }
        return found;
    }

    /**
     * Tests whether the projections of two point sets onto axes[axisIdx] (1024-scaled) overlap.
     * A's interval is folded into B's by subtracting A's midpoint and widening by A's half width,
     * so the sets overlap when the result contains 0. On overlap it stores the smaller push
     * distance in overlaps[axisIdx], negates the axis in place when that push points to the low
     * side, and returns true; on a gap it returns false and writes nothing. Example: A on 0..100
     * and B on 80..200 give -20..200, so the axis is negated and 20 stored.
     */
    public static boolean separateAlongAxis(final Entity[] pointsA, final Entity[] pointsB, final int[][] axes, final int[] overlaps, final int axisIdx) {
        final int[] axis = axes[axisIdx];
        int aHalf = 0;
        int aMid = 0;
        int bLo = 0;
        int bHi = 0;
        for (int side = 0; side < 2; ++side) {
            final Entity[] points;
            if (side == 0) {
                points = pointsA;
            }
            else {
                points = pointsB;
            }
            final Point point = points[0].pos;
            int hi;
            int lo = hi = (int)((long)point.x * axis[0] + (long)point.y * axis[1] >> 10);
            final int length = points.length;
            int k = 1;
            while (k < length) {
                final Point other = points[k].pos;
                int proj;
                if ((proj = (int)((long)other.x * axis[0] + (long)other.y * axis[1] >> 10)) < lo) {
                    lo = proj;
                }
                else if (proj > hi) {
                    hi = proj;
                }
                ++k;
            }
            if (side == 0) {
                // Halving with >> 1 rounds down, so an odd width loses a unit.
                aHalf = hi - lo >> 1;
                aMid = hi + lo >> 1;
            }
            else {
                bLo = lo - aHalf - aMid;
                bHi = hi + aHalf - aMid;
            }
        }
        if (bLo <= 0 && bHi >= 0) {
            // push out along the shorter direction
            if ((bLo < 0 ? -bLo : bLo) < (bHi < 0 ? -bHi : bHi)) {
                // Negating the stored axis lets the caller push along it with a positive overlap.
                axis[0] = -axis[0];
                axis[1] = -axis[1];
                overlaps[axisIdx] = -bLo;
            }
            else {
                overlaps[axisIdx] = bHi;
            }
            return true;
        }
        return false;
    }

}
