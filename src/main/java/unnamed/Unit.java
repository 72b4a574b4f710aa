/*
 * Simulates one of 22 football players stored in RouteLoader.units: slots 0-10 form side 0 and
 * slots 11-21 form side 1. The per-frame tick() sends input to onInput or onRelease, advances the
 * state machine (0 free, 1 and 2 paired through targetIndex, 3 down) and moves the unit using
 * getSpeed and situational multipliers. It then clamps the unit to the field, handles contacts
 * through findBlocker, the block-pairing rolls and resolveCollision, and checks for play results
 * while matchState is 4. Special moves check the shared cooldownTimer, most restart it at 40
 * frames, and they record RouteLoader.stateFrames stamps that the bonus and speed queries compare
 * against. Rating helpers turn 0-7 profile indices into ×256 factors through the static tables,
 * and every static work object is shared by all units, so a returned Point is overwritten by the
 * next call. setState clears command, cooldown and targetIndex, so any code that pairs two units
 * must call setState before assigning partners.
 */
package unnamed;

public final class Unit {
    // 速度倍率（×256），按 profile.speedIndex 0-7；位移 = 速度 × 倍率 >> 8
    static int[] speeds = { 200, 212, 224, 236, 248, 260, 272, 284 };
    // 己方评分倍率（×256），按 attackRange 0-7：评分越高越大
    static int[] rates = { 192, 208, 224, 240, 256, 272, 288, 304 };
    // 对方评分倍率（×256），按 attackRange / tier 0-7：评分越高越小
    static int[] scales = { 320, 304, 288, 272, 256, 240, 224, 208 };
    // getTableValue(.., false)：己方评分倍率（×256），评分越高越大
    static int[] ownRatingScale = { 192, 208, 224, 240, 256, 272, 288, 304 };
    // getTableValue(.., true)：对方评分倍率（×256），评分越高越小
    static int[] opponentRatingScale = { 320, 304, 288, 272, 256, 240, 224, 208 };
    // 传球射程（世界单位，30-65 码），按 profile.radiusIndex 0-7
    static int[] radii = { 5760, 6720, 7680, 8640, 9600, 10560, 11520, 12480 };
    /**
     * Values for runMode; resetAll sets runMode to -1, so neither isCoveringUp nor
     * isRunningOutOfBounds holds until coverUp or runOutOfBounds runs.
     */
    private static int MODE_COVER_UP = 1;
    private static int MODE_OUT_OF_BOUNDS = 2;
    /**
     * Shared result buffer for predictPosition and isOffScreen; its y field holds a z coordinate,
     * and the next call from any unit overwrites it, so callers copy the values they need to keep.
     */
    private static Point scratchPoint = new Point();

    int chosenAction;
    /**
     * RouteLoader.stateFrames value at the last intercept(); interceptBonus pays 100 while fewer
     * than 50 frames have passed, and resetAll sets -10000 so no window is open after a reset.
     */
    private int lastInterceptTick;
    private int lastSwatTick;
    /**
     * Set by stripBall; when this unit is the second party of resolveCollision, a randomByte at or
     * below stripChance (150) makes the first party fumble. Only resetAll clears it.
     */
    private boolean isStripping;
    private int stripChance;
    /**
     * Set by dive(); while it stays set, tick reports result 3 at CameraController's x and z on
     * any frame where this unit's velocity is zero on all three axes.
     */
    private boolean isDiving;
    private int diveScript;
    private int lastBurstTick;
    /**
     * Compared in getSpeed: within 23 frames of this stamp the unit gets the same +10% as a burst.
     */
    private int lastHitTick;
    private int runMode;
    int burstFacing;
    int role;
    /**
     * 0 free, 1 and 2 paired with targetIndex, 3 down; setState keeps isReady and isEngaged in
     * step with it.
     */
    int state;
    /**
     * Per-state countdown in tick: the get-up delay while down, and the frames until the next
     * pairing roll while engaged. setState resets it to 0. It is separate from cooldownTimer.
     */
    private int cooldown;
    /**
     * Bit 1 marks the unit that started a pairing; only that unit runs the pairing rolls in tick,
     * so each pair is rolled once per cycle rather than by both partners.
     */
    private int command;
    /**
     * Slot of the engagement partner, or -1 when unpaired; every setState call clears it.
     */
    int targetIndex;
    /**
     * When not -1, computeCatchChance returns this value unchanged and threatLevel treats the unit
     * as a receiver; tick resets it once RouteLoader.ballHeld is set.
     */
    int focusIndex;
    int index;
    /**
     * setFacing stores 0-3 here and -2 otherwise, which is also the value spawn starts with.
     */
    int facing;
    /**
     * Frames left before a released direction turns into a standing script; onRelease sets 10, or
     * 1 in camera modes 0x1c0, and tick counts it down.
     */
    private int waitTicks;
    /**
     * Read when a block starts: it selects which way an AI defender turns and which nextDir the
     * blocker takes (cases 1, 2, 3 or default).
     */
    int chaseState;
    /**
     * Countdown that clears chaseState when it reaches zero.
     */
    int chaseTimer;
    /**
     * Direction picked for the blocker when a block starts; -1 when none was picked.
     */
    int nextDir;
    /**
     * Consecutive frames with isEngaged set; tick zeroes it on any frame the unit is free. It
     * raises the retreat-pairing threshold by 262 per frame, and at 15 or more it forces immediate
     * rolls for stalled ball carriers and turns roll 1 in resolveCollision into 0 or 2.
     */
    short engagedTicks;
    /**
     * Team of this unit: 0 for slots 0-10, 1 for slots 11-21.
     */
    int side;
    /**
     * Shared cooldown for the special moves: most of them set it to 40 and tick lowers it by one
     * per frame, so those moves are at least 40 frames apart. offerActions opens no menu while it
     * is positive.
     */
    int cooldownTimer;
    /**
     * Bit 0x200 removes the unit from player control through setFlag and clearFlag; bits 2, 4 and
     * 0x200000 gate blocking and catch checks.
     */
    int flags;
    /**
     * Both are derived from state by setState: isReady only in state 0, isEngaged only in states 1
     * and 2.
     */
    boolean isEngaged;
    boolean isReady;
    /**
     * False while the player drives this unit; tick then polls GameCanvas.keyState instead of
     * using pendingAction.
     */
    boolean isAI;
    boolean hasBall;
    /**
     * Queued input for units not polled from the keyboard: tick hands it to onInput when
     * hasPending is set and to onRelease otherwise, then clears pendingAction, so each queued
     * value is delivered once.
     */
    int pendingAction;
    boolean hasPending;

    Vec3 position = new Vec3();
    Vec3 velocity = new Vec3();
    Animator sprite;
    UnitAi navigator;
    Frame stats;
    Profile profile;

    int nearestIndex;
    /**
     * Written by beginTurn with the chosen priority of the opposing units.
     */
    int spare;
    // 累计推进码数（持球跑动统计）
    int totalYards;
    // 本次进攻的推进码数
    int playYards;

    private boolean alerted;
    private boolean chooseSide;

    /**
     * Static work buffers shared by all units; a method that fills one must read it before any
     * other call can refill it.
     */
    private static int[] scratch = new int[1];
    private static int[] scratch2 = new int[1];
    private static Point tmpDelta = new Point();
    private static Point tmpVelocity = new Point();
    private static Point tmpPoint = new Point();
    /**
     * The two closest free defenders found by findClosest for computeCatchChance; -1 entries are
     * skipped.
     */
    private static int[] threatIds = new int[2];
    private static int[] nearestEnemyDist = new int[1];
    private static Vec3 clampedPos = new Vec3();
    private static Vec3 tmpA = new Vec3();
    private static Vec3 tmpB = new Vec3();
    private static Vec3 tmpOrigin = new Vec3();
    private static Vec3 tmpDest = new Vec3();
    /**
     * Receives in its x field the slot of the unit that findBlocker hit.
     */
    private static Point blockerOut = new Point();
    /**
     * Dummy outputs for probe-mode findBlocker calls, which return before writing hit or slide.
     */
    private static Vec3 zeroVec = new Vec3();
    /**
     * stopPos and movedPos hold tick's stop and slide results after a collision; movedPos is where
     * a free unit ends up when the contact starts no reaction.
     */
    private static Vec3 stopPos = new Vec3();
    private static Vec3 movedPos = new Vec3();
    private static Point tmpCorner = new Point();
    // 被缠住的持球四分卫每帧被对手朝其朝向推动的位移（八方向）
    static int[] dirX = { 0, 17, 24, 17, 0, -17, -24, -17 };
    static int[] dirZ = { -24, -17, 0, 17, 24, 17, 0, -17 };
    private static int[] moveDelta = new int[3];
    // 缠斗双方间距的一半（八方向，128 = 两人相距 256，正好在碰撞框 ±255 之外）
    static int[] stepX = { 0, 90, 128, 90, 0, -90, -128, -90 };
    static int[] stepZ = { -128, -90, 0, 90, 128, 90, 0, -90 };
    /**
     * 21 entries: every slot except the mover, rebuilt by each findBlocker call.
     */
    private static int[] candidates = new int[21];
    private static Point tmpHit = new Point();
    /**
     * Output of findNeighbors; after a call only the first count entries, sorted nearest first,
     * are valid.
     */
    static Unit[] neighbors = new Unit[11];
    private static int[] neighborDist = new int[11];
    private static Point tmpDir = new Point();

    /**
     * beginTurn clears it before each navigator.priority call and stops scanning when it is set
     * afterwards.
     */
    static boolean foundAny;


    final boolean isDown() {
        return state == 3;
    }

    // 空闲（状态 0）时可行动
    final boolean isReady() {
        return isReady;
    }

    // 带 0x200 标志的单位不能接受控制
    final boolean canSwitchTo() {
        return (flags & 0x200) == 0;
    }

    /**
     * Resets every per-play field, derives side from the slot, reuses the Animator and UnitAi if
     * they already exist, and lines the unit up on a default formation: x = 1792 × (slot mod 11 −
     * 5), so slot 0 sits at −8960 and slots 5 and 16 at 0. Always returns true.
     */
    final boolean spawn(short index) {
        role = 0;
        state = 0;
        isEngaged = false;
        isReady = true;
        command = 0;
        targetIndex = -1;
        focusIndex = -1;
        this.index = -1;
        facing = -2;
        waitTicks = 0;
        chaseState = 0;
        chaseTimer = 0;
        nextDir = -1;
        engagedTicks = 0;
        pendingAction = 0;
        hasPending = false;
        this.index = index;
        // Slots below 11 are side 0 and slots 11 and up are side 1, so side × 11 is the team's
        // first slot everywhere in this class.
        side = this.index < 11 ? 0 : 1;
        isAI = true;
        hasBall = false;
        // The Animator and UnitAi are created once per Unit and only reset on later spawns.
        if (this.sprite == null) {
            this.sprite = new Animator(this);
        }
        sprite.reset();

        position.x = 1792 * (this.index % 11 - 5);
        position.y = 0;
        // 256 × ±10 puts side 0 at z = −2560 and side 1 at z = 2560.
        position.z = 256 * (this.index >= 11 ? 10 : -10);

        velocity.x = 0;
        velocity.y = 0;
        velocity.z = 0;

        if (navigator == null) {
            navigator = new UnitAi(this);
        }
        navigator.reset();

        return true;
    }

    /**
     * Per-frame update in a fixed order: timers, input delivery, the state machine, waitTicks, the
     * sprite script, movement with clamping and collisions, engagement counters, then the
     * live-play result checks. Later steps see the state and position changes made by earlier
     * steps in the same frame.
     */
    final void tick() {
        // The special-move cooldown drops by one each frame, whatever the state.
        if (cooldownTimer > 0) {
            cooldownTimer--;
        }
        if (isDiving && velocity.x == 0 && velocity.y == 0 && velocity.z == 0) {
            RouteLoader.setResult(3, CameraController.position.x, CameraController.position.z);
        }
        // A player-driven unit that RouteLoader lets the player select polls the keyboard; every
        // other unit consumes its queued pendingAction instead.
        if (!isAI && RouteLoader.canSelect(index)) {
            if (!sprite.locked) {
                // 0x1ef0f selects the direction bits; onInput, onRelease and releaseInput use the
                // same mask.
                int input = GameCanvas.keyState & 0x1ef0f;
                if (input != 0) {
                    if ((GameCanvas.keyState & Input.pressed) != 0) {
                        // onInput only runs when the pressed key maps to a new direction, so
                        // holding a key does not restart the run script every frame.
                        if (sprite.lastDirection != Input.directionFor(Input.pressed)) {
                            onInput(Input.pressed);
                        }
                    }
                } else if (sprite.lastDirection != -1) {
                    // With no direction held, the last direction is released once waitTicks has
                    // run out, or at once in camera modes 0x1c0.
                    if (waitTicks == 0 || !isAI && (CameraController.mode & 0x1c0) != 0) {
                        onRelease(RouteLoader.directionKeys[sprite.lastDirection]);
                    }
                }
            }
        } else if (pendingAction != 0) {
            if (hasPending) {
                onInput(pendingAction);
            } else {
                onRelease(pendingAction);
            }
            pendingAction = 0;
        }
        // chaseTimer only counts down while chaseState is non-zero, and it clears chaseState on
        // reaching zero.
        if (this.chaseState != 0 && --chaseTimer == 0) {
            this.chaseState = 0;
        }
        Unit self = this;
        switch (state) {
            // Down state: the first frame picks the get-up delay (40 on plays with flag bit 1 or
            // 2, otherwise 25 for AI units or ball carriers, and 8 for a player-driven unit
            // without the ball). The count then drops to 1, and at 1 the unit stands with script 9
            // and returns to state 0 only if RouteLoader has no result yet; otherwise it waits at
            // 1. Example: a delay of 25 counts down over 24 frames and the unit stands on the next
            // frame.
            case 3: {
                if (self.cooldown == 0) {
                    if (self.isAI || self.hasBall) {
                        if ((RouteLoader.currentPlay.playFlags & 1) != 0 || (RouteLoader.currentPlay.playFlags & 2) != 0) {
                            self.cooldown = 40;
                        } else {
                            self.cooldown = 25;
                        }
                    } else {
                        self.cooldown = 8;
                    }
                    break;
                }
                if (self.cooldown == 1) {
                    if (RouteLoader.hasNoResult()) {
                        self.sprite.startScript(9);
                        self.setState(0);
                    }
                    break;
                }
                self.cooldown--;
                break;
            }
            // State 2 freezes once a play result exists; until then it falls through to the
            // state-1 logic.
            case 2: {
                if (!RouteLoader.hasNoResult()) break;
            }
            case 1: {
                boolean handled;
                // Only a defender (the side without possession) in state 1 may break away before
                // the roll. For a player-driven defender, pushing within one step of the partner's
                // facing counts as breaking free.
                if (self.side != Config.possession && self.state == 1) {
                    Unit unit2 = self;
                    boolean blocked = false;
                    if (!unit2.isAI) {
                        blocked = unit2.isAdjacentTo(unit2.sprite.lastDirection);
                    }
                    if (!blocked) {
                        Unit unit3 = unit2;
                        // Direction from the unit to CameraController.position, compared with the
                        // sprite facing as a 0-4 step distance: for example ballDir 7 and facing 1
                        // give (7 + 8 − 1) & 7 = 6, which folds to 2.
                        int ballDir = Geometry.angleOf(CameraController.position.x - unit3.position.x, CameraController.position.z - unit3.position.z, false);
                        int steps;
                        if ((steps = ballDir + 8 - unit3.sprite.facing & 7) > 4) {
                            steps = 8 - steps;
                        }
                        if (steps == 2) {
                            // If that point lies exactly to the side (two steps) and farther
                            // toward the sideline than the unit, the defender slips the block: the
                            // partner is read before breakEngagement clears targetIndex and is
                            // knocked into state 3, while this unit turns toward the point in
                            // state 0 and skips the roll for this frame.
                            if (unit2.position.x <= 0 && CameraController.position.x < unit2.position.x || unit2.position.x > 0 && CameraController.position.x > unit2.position.x) {
                                Unit unit6 = unit2;
                                Unit partner = RouteLoader.units[unit6.targetIndex];
                                unit6.breakEngagement();
                                unit6.sprite.facing = Geometry.angleOf(CameraController.position.x - unit6.position.x, CameraController.position.z - unit6.position.z, false);
                                unit6.sprite.startScript(RouteLoader.runScripts[unit6.sprite.facing]);
                                partner.sprite.startScript(RouteLoader.knockedDownScripts[partner.sprite.facing]);
                                partner.setState(3);
                                unit6.setState(0);
                                break;
                            }
                        } else if (steps > 2) {
                            blocked = true;
                        }
                    }
                    // The pairing also breaks when the partner no longer accepts signals from this
                    // unit (see canAcceptSignal).
                    if (!RouteLoader.units[unit2.targetIndex].canAcceptSignal(unit2.index)) {
                        blocked = true;
                    }
                    if (blocked) {
                        unit2.breakEngagement();
                    }
                    handled = blocked;
                } else {
                    handled = false;
                }
                // Only the initiator (command bit 1) rolls, and only if the engagement was not
                // just broken.
                if (!handled && (self.command & 1) != 0) {
                    // A stalled ball carrier other than role 4, with zero x/z velocity and 15 or
                    // more engaged frames, rolls at once.
                    if (self.hasBall && self.role != 4 && self.velocity.x == 0 && self.velocity.z == 0 && self.engagedTicks >= 15) {
                        self.cooldown = 0;
                    }
                    Unit partner = RouteLoader.units[self.targetIndex];
                    if (self.cooldown == 0) {
                        if (self.state == 1) {
                            Unit me = self;
                            // Retreating blocker: threshold = 50 + 262 × engagedTicks, plus 150
                            // when the partner is player-driven, against a 0-65535 roll. Example:
                            // 10 frames against an AI partner gives 2670, so rolls below 2670 call
                            // engage, the next 50 call disengage, and the rest keep the pair.
                            if (self.navigator.isRetreating()) {
                                Unit other = partner;
                                Unit mover = me;
                                int threshold = 50 + mover.engagedTicks * 262 + (other.isAI ? 0 : 150);
                                int roll;
                                if ((roll = RouteLoader.randomRange(0, 65535)) < threshold) {
                                    engage(mover, other);
                                } else if (roll < threshold + 50) {
                                    disengage(mover, other);
                                }
                            } else {
                                Unit other = partner;
                                Unit mover = me;
                                // Otherwise rolls below 3276 call engage and rolls below threshold
                                // call disengage; threshold stays 6552 while stateFrames is below
                                // 25, then grows by 1966 per frame, for example 6552 + 19660 =
                                // 26212 at frame 35.
                                int threshold = 6552;
                                if (RouteLoader.stateFrames >= 25) {
                                    threshold = 6552 + 1966 * (RouteLoader.stateFrames - 25);
                                }
                                int roll;
                                if ((roll = RouteLoader.randomRange(0, 65535)) < 3276) {
                                    engage(mover, other);
                                } else if (roll < threshold) {
                                    disengage(mover, other);
                                }
                            }
                        } else {
                            // State 2 pairs use resolveCollision in non-strict mode on each roll.
                            resolveCollision(self, partner, false);
                        }
                        // The next roll comes in 4 to 8 frames, or 1 to 6 once pocketBroken is
                        // set, so pairs resolve faster after that.
                        self.cooldown = RouteLoader.randomRange(RouteLoader.pocketBroken != 0 ? 1 : 4, RouteLoader.pocketBroken != 0 ? 6 : 8);
                    } else {
                        self.cooldown--;
                    }
                }
            }
        }
        // When waitTicks reaches zero the unit stands; a locked sprite retries on the next frame
        // by setting waitTicks back to 1. On playType 1 with no kicker chosen, units outside
        // position group 16 are turned to facing 4.
        if (waitTicks != 0 && --waitTicks == 0) {
            if (sprite.locked) {
                waitTicks = 1;
            } else {
                sprite.lastDirection = -1;
                int facing = sprite.facing;
                if (Config.playType == 1 && RouteLoader.kickerIndex == -1) {
                    if (Roster.positionGroups[profile.positionType] != 16) {
                        facing = 4;
                    }
                }
                sprite.startScript(RouteLoader.standScripts[facing]);
            }
        }
        // The sprite script advances before movement is integrated below.
        sprite.runScript();
        Unit self2 = this;
        {
            // z limits are ±11584 normally; in matchState 3 the possession side may not go below
            // Config.line and the other side may not go above Config.line − 384, which keeps 384
            // units between the teams at the line.
            int zMin = -11584;
            int zMax = 11584;
            if (RouteLoader.matchState == 3) {
                if (self2.side == Config.possession) {
                    zMin = Config.line;
                } else {
                    zMax = Config.line - 384;
                }
            }
            int[] offsets = moveDelta;
            Unit me2 = self2;
            int vx = me2.velocity.x;
            int vy = me2.velocity.y;
            int vz = me2.velocity.z;
            // Displacement = velocity × speed >> 8; for example, velocity 16 at speed 248 moves 15
            // units per frame.
            int speed = me2.getSpeed();
            int dx = vx * speed >> 8;
            int dy = vy * speed >> 8;
            int dz = vz * speed >> 8;
            // In pass mode every axis is scaled by speedPercent / 100.
            if (RouteLoader.passMode) {
                dx = dx * RouteLoader.speedPercent / 100;
                dy = dy * RouteLoader.speedPercent / 100;
                dz = dz * RouteLoader.speedPercent / 100;
            }
            // A ball carrier in state 2 moves on x and z at a quarter of the speed (>> 2) unless
            // its sprite is locked.
            if (me2.hasBall && !me2.sprite.locked) {
                if (me2.state == 2) {
                    dx >>= 2;
                    dz >>= 2;
                }
            }
            // An engaged role 4 carrier is pushed one dirX/dirZ step along the partner's facing
            // each frame, on top of its own motion.
            if (me2.hasBall && me2.isEngaged) {
                if (!me2.sprite.locked && me2.role == 4) {
                    int partnerFacing = RouteLoader.units[me2.targetIndex].sprite.facing;
                    dx += dirX[partnerFacing];
                    dz += dirZ[partnerFacing];
                }
            }
            // In camera mode 64 the side without possession moves 4/3 as fast.
            if (CameraController.mode == 64) {
                if (me2.side != Config.possession) {
                    dx = (dx << 2) / 3;
                    dz = (dz << 2) / 3;
                }
            }
            // The chain below applies at most one speed factor. A free player-driven unit, while
            // side 0 is not in possession, moves 1.4× (dx × 14 / 10), or 1.2× once it is at or
            // past Config.line with the clock running; for example, dx 10 becomes 14 or 12.
            if (!me2.isAI && Config.possession != 0 && !me2.isEngaged) {
                int scaleX;
                int scaleZ;
                if (RouteLoader.clockRunning && me2.position.z >= Config.line) {
                    scaleX = dx * 12;
                    scaleZ = dz * 12;
                } else {
                    scaleX = dx * 14;
                    scaleZ = dz * 14;
                }
                dx = scaleX / 10;
                dz = scaleZ / 10;
            } else if (me2.side != Config.possession && (!RouteLoader.clockRunning || RouteLoader.units[RouteLoader.quarterbackTeam * 11].isNearCenter() || RouteLoader.units[RouteLoader.quarterbackTeam * 11].position.z > Config.line + 1344)) {
                if (RouteLoader.units[RouteLoader.quarterbackTeam * 11].position.z > Config.line + 1344) {
                    int scaleX = dx * 333;
                    int scaleZ = dz * 333;
                    dx = scaleX >> 8;
                    dz = scaleZ >> 8;
                } else {
                    int scaleX = dx * 307;
                    int scaleZ = dz * 307;
                    dx = scaleX >> 8;
                    dz = scaleZ >> 8;
                }
            } else if (me2.side == Config.possession && me2.position.z > Config.line && RouteLoader.matchState == 4 && Roster.positionGroups[me2.profile.positionType] == 3) {
                int scaleX = dx * 307;
                int scaleZ = dz * 307;
                dx = scaleX >> 8;
                dz = scaleZ >> 8;
            }
            offsets[0] = dx;
            offsets[1] = dy;
            offsets[2] = dz;
            int ox = moveDelta[0];
            int oy = moveDelta[1];
            int oz = moveDelta[2];
            // Movement is skipped only when the displacement is zero and the unit is on the
            // ground; an airborne unit sinks by 6 and loses 12 of vertical velocity per frame.
            if (ox != 0 || oy != 0 || oz != 0 || self2.position.y != 0) {
                int nx = self2.position.x + ox;
                int ny = self2.position.y + oy - 6;
                int nz = self2.position.z + oz;
                // Field clamp on x at ±5504: a unit already outside may not move farther out but
                // may come back in, while a unit inside is stopped at the edge. The z clamp below
                // does the same with zMin and zMax.
                if (self2.position.x < -5504) {
                    if (self2.position.x > nx) {
                        nx = self2.position.x;
                    }
                } else if (-5504 > nx) {
                    nx = -5504;
                }
                if (self2.position.x > 5504) {
                    if (self2.position.x < nx) {
                        nx = self2.position.x;
                    }
                } else if (5504 < nx) {
                    nx = 5504;
                }
                // Landing resets vertical velocity so the unit does not keep sinking below 0.
                if (ny <= 0) {
                    ny = 0;
                    self2.velocity.y = 0;
                }
                if (self2.position.y > 0) {
                    self2.velocity.y -= 12;
                }
                if (self2.position.z < zMin) {
                    if (self2.position.z > nz) {
                        nz = self2.position.z;
                    }
                } else if (zMin > nz) {
                    nz = zMin;
                }
                if (self2.position.z > zMax) {
                    if (self2.position.z < nz) {
                        nz = self2.position.z;
                    }
                } else if (zMax < nz) {
                    nz = zMax;
                }
                tmpA.z = 0;
                tmpA.y = 0;
                tmpA.x = 0;
                tmpB.z = 0;
                tmpB.y = 0;
                tmpB.x = 0;
                clampedPos.x = nx;
                clampedPos.y = ny;
                clampedPos.z = nz;
                // AI units (always outside matchState 4, and during it only the centered group-0
                // ball carrier) snap to the navigator target when this step reaches or passes it,
                // which is when (new − goal) × (goal − old) ≥ 0. Example: old x 100, goal 150 and
                // new 170 give 20 × 50 ≥ 0, so x becomes 150; new 120 gives −30 × 50 < 0 and is
                // kept.
                if (self2.isAI && (RouteLoader.matchState != 4 || Roster.positionGroups[self2.profile.positionType] == 0 && self2.isNearCenter() && self2.hasBall)) {
                    int goalX = self2.navigator.targetX;
                    int goalZ = self2.navigator.targetZ;
                    if ((clampedPos.x - goalX) * (goalX - self2.position.x) >= 0) {
                        clampedPos.x = goalX;
                    }
                    if ((clampedPos.z - goalZ) * (goalZ - self2.position.z) >= 0) {
                        clampedPos.z = goalZ;
                    }
                    self2.navigator.clampToBounds(clampedPos);
                }
                // A free unit moves unless findBlocker reports a hit. After a hit it moves to the
                // slide point when both legs (position to hit point, and hit point to slide point)
                // are clear. It moves to the hit point when only the slide is blocked, and stays
                // put when even the first leg is blocked.
                if (self2.targetIndex == -1) {
                    if (!findBlocker(self2, self2.position, clampedPos, tmpA, tmpB, blockerOut, false)) {
                        self2.position.x = clampedPos.x;
                        self2.position.y = clampedPos.y;
                        self2.position.z = clampedPos.z;
                    } else {
                        if (findBlocker(self2, self2.position, tmpA, zeroVec, zeroVec, tmpCorner, true)) {
                            stopPos.x = self2.position.x;
                            movedPos.x = self2.position.x;
                            stopPos.y = self2.position.y;
                            movedPos.y = self2.position.y;
                            stopPos.z = self2.position.z;
                            movedPos.z = self2.position.z;
                        } else {
                            stopPos.x = tmpA.x;
                            stopPos.y = tmpA.y;
                            stopPos.z = tmpA.z;
                            if (!findBlocker(self2, tmpA, tmpB, zeroVec, zeroVec, tmpCorner, true)) {
                                movedPos.x = tmpB.x;
                                movedPos.y = tmpB.y;
                                movedPos.z = tmpB.z;
                            } else {
                                movedPos.x = tmpA.x;
                                movedPos.y = tmpA.y;
                                movedPos.z = tmpA.z;
                            }
                        }
                        // Of the two units, the one on the possession side is treated as offense
                        // and the other as defense, whichever of them was moving.
                        int offenseIdx = blockerOut.x;
                        int defenseIdx = self2.index;
                        if (self2.side == Config.possession) {
                            defenseIdx = blockerOut.x;
                            offenseIdx = self2.index;
                        }
                        Unit hitUnit = RouteLoader.units[blockerOut.x];
                        Unit offense = RouteLoader.units[offenseIdx];
                        Unit defense = RouteLoader.units[defenseIdx];
                        // Contacts start reactions only outside matchState 3 and 5 and camera
                        // modes 256 and 16, and only between opposing sides; otherwise the unit
                        // just takes movedPos.
                        if (RouteLoader.matchState != 3 && RouteLoader.matchState != 5 && CameraController.mode != 256 && CameraController.mode != 16) {
                            if (offense.side != defense.side) {
                                // Touching the ball carrier resolves a strict collision with the
                                // carrier first.
                                if (offense.hasBall) {
                                    resolveCollision(offense, defense, true);
                                } else if (!hitUnit.isEngaged) {
                                    // Role 1 blocker: the block is allowed only if an AI blocker
                                    // accepts signals from this defender and the blocker lies
                                    // within two steps of the defender's facing.
                                    if (offense.role == 1) {
                                        Unit first = defense;
                                        Unit second = offense;
                                        boolean okay = !(second.isAI && !second.canAcceptSignal(first.index) || first.directionTo(second) >= 3);
                                        if (okay) {
                                            // A block starts when the blocker has flag bit 2, is
                                            // not flagged, and either nobody holds the ball or the
                                            // holder is at least 192 past the line; otherwise the
                                            // tackle roll further below runs.
                                            if ((offense.flags & 2) != 0 && (RouteLoader.ballHolder == -1 || RouteLoader.units[RouteLoader.ballHolder].position.z >= Config.line + 192)
                                                    && !offense.isFlagged()) {
                                                // setState comes first because it clears targetIndex
                                                // and command, which are set right after it.
                                                offense.setState(1);
                                                defense.setState(1);
                                                offense.command = 1;
                                                offense.targetIndex = defense.index;
                                                defense.targetIndex = offense.index;
                                                int weightA;
                                                int weightB;
                                                int weightC;
                                                // Three weights decide who picks the side: weightA
                                                // lets the defender pick, weightB lets neither,
                                                // weightC lets the blocker. With every rating at 4
                                                // each factor is 256, so 50 × 256 × 256 >> 16 = 50
                                                // and a base of 25 gives 25. An AI defender against
                                                // a blocker that is not retreating always leaves the
                                                // choice to the blocker, because only weightC = 1 is
                                                // non-zero.
                                                if (offense.navigator.isRetreating()) {
                                                    if (defense.isAI) {
                                                        weightA = 50 * defense.getTableValue(2, false) * offense.getTableValue(4, true) >> 16;
                                                        weightB = 25 * defense.getTableValue(2, false) * offense.getTableValue(4, true) >> 16;
                                                        weightC = 25 * offense.getTableValue(4, false) * defense.getTableValue(2, true) >> 16;
                                                    } else {
                                                        weightA = 50 * defense.getTableValue(2, false) * offense.getTableValue(4, true) >> 16;
                                                        weightB = 50 * defense.getTableValue(2, false) * offense.getTableValue(4, true) >> 16;
                                                        weightC = 0;
                                                    }
                                                } else if (!defense.isAI) {
                                                    weightA = 50 * defense.getTableValue(2, false) * offense.getTableValue(4, true) >> 16;
                                                    weightB = 50 * defense.getTableValue(2, false) * offense.getTableValue(4, true) >> 16;
                                                    weightC = 0;
                                                } else {
                                                    weightA = 0;
                                                    weightB = 0;
                                                    weightC = 1;
                                                }
                                                int pick;
                                                // pick falls into weightA, then weightB, then
                                                // weightC.
                                                if ((pick = RouteLoader.randomRange(0, weightA + weightB + weightC - 1)) < weightA) {
                                                    offense.chooseSide = false;
                                                    defense.chooseSide = true;
                                                } else if (pick < weightB + weightA) {
                                                    offense.chooseSide = false;
                                                    defense.chooseSide = false;
                                                } else {
                                                    offense.chooseSide = true;
                                                    defense.chooseSide = false;
                                                }
                                                Unit uA = defense;
                                                Unit uB = offense;
                                                // heading points from the blocker to the defender;
                                                // nextDir is cleared for both before it may be set
                                                // again below.
                                                int heading = Geometry.angleOf(uA.position.x - uB.position.x, uA.position.z - uB.position.z, false);
                                                uB.nextDir = -1;
                                                uA.nextDir = -1;
                                                int facingA;
                                                int mode;
                                                // A player-driven defender keeps heading (no turn)
                                                // and uses centered placement. An AI defender uses
                                                // placement 0 when the blocker chose the side. It
                                                // faces by the blocker's chaseState (7, 0 or 2) when
                                                // the quarterback is ready, and otherwise faces
                                                // along the direction from the CameraController
                                                // point to the blocker.
                                                if (!uA.isAI) {
                                                    facingA = heading;
                                                    mode = 1;
                                                } else {
                                                    mode = uB.chooseSide ? 0 : 1;
                                                    if (RouteLoader.isQuarterbackReady()) {
                                                        switch (uB.chaseState) {
                                                            case 1:
                                                                facingA = 7;
                                                                break;
                                                            case 2:
                                                                facingA = 0;
                                                                break;
                                                            case 3:
                                                                facingA = 2;
                                                                break;
                                                            default:
                                                                facingA = Geometry.angleOf(uB.position.x - CameraController.position.x, uB.position.z - CameraController.position.z, false);
                                                                break;
                                                        }
                                                    } else {
                                                        facingA = Geometry.angleOf(uB.position.x - CameraController.position.x, uB.position.z - CameraController.position.z, false);
                                                    }
                                                }
                                                int turnDiff;
                                                // heading moves one step toward facingA: turnDiff is
                                                // the number of clockwise steps from heading to
                                                // facingA, and more than 4 turns back one step,
                                                // exactly 4 turns either way at random, 1 to 3 turns
                                                // forward one step, and 0 leaves it. Example:
                                                // heading 2 and facingA 0 give 0 + 8 − 2 = 6, so
                                                // heading becomes 1.
                                                if ((turnDiff = (facingA < heading ? facingA + 8 : facingA) - heading) > 4) {
                                                    heading = heading + 7 & 7;
                                                } else if (turnDiff == 4) {
                                                    if (RouteLoader.randomBoolean()) {
                                                        heading = heading + 7 & 7;
                                                    } else {
                                                        heading = heading + 1 & 7;
                                                    }
                                                } else if (turnDiff > 0) {
                                                    heading = heading + 1 & 7;
                                                }
                                                int dirA = heading;
                                                int dirB = heading + 4 & 7;
                                                int midX;
                                                int midZ;
                                                // Placement 0 moves only the defender, to 256 units
                                                // from the blocker along dirA; placement 1 puts the
                                                // two 128 units either side of their midpoint.
                                                // Example: dirA 2 with stepX[2] = 128 puts the
                                                // blocker at mid − 128 and the defender at mid + 128
                                                // on x.
                                                switch (mode) {
                                                    case 0: {
                                                        uA.position.x = uB.position.x - (stepX[dirB] << 1);
                                                        uA.position.y = 0;
                                                        uA.position.z = uB.position.z - (stepZ[dirB] << 1);
                                                        break;
                                                    }
                                                    case 1:
                                                        midX = (uB.position.x + uA.position.x) / 2;
                                                        midZ = (uB.position.z + uA.position.z) / 2;
                                                        uB.position.x = midX - stepX[dirA];
                                                        uB.position.y = 0;
                                                        uB.position.z = midZ - stepZ[dirA];
                                                        uA.position.x = midX - stepX[dirB];
                                                        uA.position.y = 0;
                                                        uA.position.z = midZ - stepZ[dirB];
                                                        break;
                                                    case 2:
                                                        uB.position.x = uA.position.x - (stepX[dirA] << 1);
                                                        uB.position.y = 0;
                                                        uB.position.z = uA.position.z - (stepZ[dirA] << 1);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // Each faces the other and starts its block script
                                                // for that facing.
                                                uB.sprite.facing = dirA;
                                                uA.sprite.facing = dirB;
                                                uB.sprite.startScript(RouteLoader.blockScripts[dirA]);
                                                uA.sprite.startScript(RouteLoader.blockScripts[dirB]);
                                                Unit defUnit = uA;
                                                Unit offUnit = uB;
                                                // When the blocker did not choose the side it gets a
                                                // nextDir. If the defender is AI and either did not
                                                // choose the side or the blocker is retreating, a
                                                // retreating blocker gets 4 and any other gets a
                                                // direction taken from the defender's facing by
                                                // chaseState. Otherwise it gets the reverse of its
                                                // own facing.
                                                if (!uB.chooseSide) {
                                                    if (defUnit.isAI && (!defUnit.chooseSide || offUnit.navigator.isRetreating())) {
                                                        if (offUnit.navigator.isRetreating()) {
                                                            offUnit.nextDir = 4;
                                                        } else {
                                                            switch (offUnit.chaseState) {
                                                                case 1:
                                                                    offUnit.nextDir = defUnit.sprite.facing + 1 & 7;
                                                                    break;
                                                                case 2:
                                                                    int cDir;
                                                                    // chaseState 2 takes the reverse of the defender's
                                                                    // facing turned one step: facing 6 gives (6 + 4) & 7
                                                                    // = 2 and then 3, facing 2 gives 6 and then 5, and
                                                                    // facings 0 and 4 are kept unchanged.
                                                                    if ((cDir = defUnit.sprite.facing) > 4) {
                                                                        offUnit.nextDir = (cDir + 4 & 7) + 1 & 7;
                                                                    } else if (cDir < 4 && cDir != 0) {
                                                                        offUnit.nextDir = (cDir + 4 & 7) + 7 & 7;
                                                                    } else {
                                                                        offUnit.nextDir = cDir;
                                                                    }
                                                                    break;
                                                                case 3:
                                                                    offUnit.nextDir = defUnit.sprite.facing + 7 & 7;
                                                                    break;
                                                                default:
                                                                    offUnit.nextDir = defUnit.sprite.facing;
                                                            }
                                                        }
                                                    } else {
                                                        offUnit.nextDir = offUnit.sprite.facing + 4 & 7;
                                                    }
                                                }
                                                // Both cooldowns start at 1, so the initiator's
                                                // first roll waits for one decrement in tick.
                                                offense.cooldown = 1;
                                                defense.cooldown = 1;
                                            } else {
                                                // Tackle roll on a 0-1200 draw: below weightE the
                                                // defender goes down and the blocker stays up; below
                                                // weightE + weightF the blocker goes down and the
                                                // defender usually plays a tackle script; otherwise
                                                // both go down. weightD is 500 on plays with flag
                                                // bit 1, and weightE's base is 500 for a group-2
                                                // blocker on plays without it; both are 250
                                                // otherwise. With every rating at 4, weightE =
                                                // weightF = 250, so draws 0-249, 250-499 and the
                                                // rest give the three outcomes.
                                                Unit unitD = defense;
                                                Unit unitE = offense;
                                                int weightD = 250 + ((RouteLoader.currentPlay.playFlags & 1) != 0 ? 250 : 0);
                                                int weightE = (250 + ((RouteLoader.currentPlay.playFlags & 1) == 0 && Roster.positionGroups[unitE.profile.positionType] == 2 ? 250 : 0))
                                                        * unitD.getTableValue(2, true) * unitE.getTableValue(4, false) >> 16;
                                                int weightF = weightD * unitD.getTableValue(2, false) * unitE.getTableValue(4, true) >> 16;
                                                int pickD;
                                                if ((pickD = RouteLoader.randomRange(0, 1200)) < weightE) {
                                                    unitD.sprite.startScript(RouteLoader.knockedDownScripts[unitD.sprite.facing + 8]);
                                                    unitE.sprite.startScript(RouteLoader.tackleScripts[unitE.sprite.facing + 16]);
                                                    unitE.setState(0);
                                                    unitD.setState(3);
                                                } else if (pickD < weightE + weightF) {
                                                    unitE.sprite.startScript(RouteLoader.knockedDownScripts[unitE.sprite.facing + 8]);
                                                    if (RouteLoader.randomRange(0, 3) != 0) {
                                                        unitD.sprite.startScript(RouteLoader.tackleScripts[unitD.sprite.facing + 16]);
                                                    }
                                                    unitE.setState(3);
                                                    unitD.setState(0);
                                                } else {
                                                    unitE.sprite.startScript(RouteLoader.tackleScripts[unitE.sprite.facing]);
                                                    unitD.sprite.startScript(RouteLoader.knockedDownScripts[(unitD.sprite.facing + 4 & 7) + 8]);
                                                    unitE.setState(3);
                                                    unitD.setState(3);
                                                }
                                            }
                                        } else {
                                            self2.position.x = movedPos.x;
                                            self2.position.y = movedPos.y;
                                            self2.position.z = movedPos.z;
                                        }
                                    } else if (offense.role == 2 && defense.isFlagged()) {
                                        if (CameraController.mode == 2 && !offense.sprite.locked) {
                                            offense.sprite.startScript(RouteLoader.knockedDownScripts[defense.sprite.facing]);
                                        }
                                    } else if (offense.role == 2 && defense.canHide(true) && defense.navigator.lowered) {
                                        Unit unitF = defense;
                                        Unit unitG = offense;
                                        unitF.navigator.lowered = false;
                                        int chance = 76;
                                        if (unitG.side == 0) {
                                            chance = 179;
                                        }
                                        if (chance * scales[unitG.profile.strength] * rates[unitF.profile.strength] >> 16 > RouteLoader.randomByte()) {
                                            int headA = Geometry.angleOf(unitF.position.x - unitG.position.x, unitF.position.z - unitG.position.z, false);
                                            int headB = headA + 4 & 7;
                                            int midX = unitG.position.x + unitF.position.x >> 1;
                                            int midZ = unitG.position.z + unitF.position.z >> 1;
                                            unitG.position.x = midX - stepX[headA];
                                            unitG.position.y = 0;
                                            unitG.position.z = midZ - stepZ[headA];
                                            unitF.position.x = midX - stepX[headB];
                                            unitF.position.y = 0;
                                            unitF.position.z = midZ - stepZ[headB];
                                            unitG.sprite.facing = headA;
                                            unitG.sprite.lastDirection = -1;
                                            unitG.sprite.startScript(RouteLoader.tangleScripts[unitG.sprite.facing]);
                                            unitF.sprite.facing = headB;
                                            unitF.sprite.lastDirection = -1;
                                            unitF.sprite.startScript(RouteLoader.tangleScripts[unitF.sprite.facing]);
                                        } else {
                                            unitG.sprite.startScript(RouteLoader.randomBoolean() ? 116 : 108);
                                            unitF.sprite.startScript(126);
                                        }
                                    } else {
                                        self2.position.x = movedPos.x;
                                        self2.position.y = movedPos.y;
                                        self2.position.z = movedPos.z;
                                    }
                                } else {
                                    self2.position.x = movedPos.x;
                                    self2.position.y = movedPos.y;
                                    self2.position.z = movedPos.z;
                                }
                            } else {
                                self2.position.x = movedPos.x;
                                self2.position.y = movedPos.y;
                                self2.position.z = movedPos.z;
                            }
                        } else {
                            self2.position.x = movedPos.x;
                            self2.position.y = movedPos.y;
                            self2.position.z = movedPos.z;
                        }
                    }
                } else {
                    // A paired unit moves its partner with it: both move by the same x/z offset,
                    // and only when neither probe finds a block (findBlocker skips the partner
                    // through targetIndex). Otherwise neither unit moves.
                    Unit partner = RouteLoader.units[self2.targetIndex];
                    tmpOrigin.x = partner.position.x;
                    tmpOrigin.y = 0;
                    tmpOrigin.z = partner.position.z;
                    tmpDest.x = tmpOrigin.x + ox;
                    tmpDest.y = 0;
                    tmpDest.z = tmpOrigin.z + oz;
                    // blockA and blockB are true when the probe reports no hit.
                    boolean blockA = !findBlocker(self2, self2.position, clampedPos, tmpA, tmpB, blockerOut, true);
                    boolean blockB = !findBlocker(partner, tmpOrigin, tmpDest, tmpA, tmpB, blockerOut, true);
                    if (blockA && blockB) {
                        self2.position.x = clampedPos.x;
                        self2.position.y = clampedPos.y;
                        self2.position.z = clampedPos.z;
                        partner.position.x += ox;
                        partner.position.z += oz;
                    }
                }
            }
        }
        if (isEngaged) {
            engagedTicks++;
        } else {
            engagedTicks = 0;
        }
        if (this.focusIndex != -1 && RouteLoader.ballHeld) {
            this.focusIndex = -1;
        }
        // The live-play checks below run only while matchState is 4.
        if (RouteLoader.matchState == 4) {
            // An AI ball carrier that is ready, not facing sideways (2 or 6), and has a ready
            // enemy within 384 units (147456 = 384²) plays tackleScripts[24 + facing], the script
            // dive() uses. For the quarterback team this needs facing 7, 0 or 1 at z ≤ −8960; for
            // the other team it needs facing 3, 4 or 5 at z ≥ 8960.
            if (hasBall && isReady && sprite.facing != 2 && sprite.facing != 6 && findNearestEnemy(scratch, true, false) != -1 && scratch[0] < 147456 && isAI) {
                if (side == RouteLoader.quarterbackTeam) {
                    if ((sprite.facing == 7 || sprite.facing == 0 || sprite.facing == 1) && position.z <= -8960 && !sprite.locked) {
                        sprite.startScript(RouteLoader.tackleScripts[24 + sprite.facing]);
                    }
                } else if ((sprite.facing == 3 || sprite.facing == 4 || sprite.facing == 5) && position.z >= 8960 && !sprite.locked) {
                    sprite.startScript(RouteLoader.tackleScripts[24 + sprite.facing]);
                }
            }
            // progressZ follows the carrier while it is not blocking and not engaged; while
            // blocking or engaged it only moves when the carrier falls behind it (lower z for the
            // quarterback team, higher for the other). sprite.duration is added on top of z.
            if (hasBall && (!sprite.isBlocking() && !isEngaged || (side == RouteLoader.quarterbackTeam ? position.z < RouteLoader.progressZ : position.z > RouteLoader.progressZ))) {
                RouteLoader.progressZ = position.z + sprite.duration;
            }
            if (hasBall && RouteLoader.startedInEndZone) {
                if (Math.abs(position.z) < 9600) {
                    RouteLoader.startedInEndZone = false;
                }
            }
            // Once per reset (resetAll clears alerted), a carrier behind Config.line on a play
            // whose flags are not 2 resets speed, queues pending state 2 and hides the receiver
            // markers.
            if (hasBall && position.z < Config.line && RouteLoader.getTeamPlay().playFlags != 2) {
                if (!alerted) {
                    alerted = true;
                    RouteLoader.resetSpeed();
                    RouteLoader.setPendingState(2);
                    Renderer.setReceiverMarkers(false);
                }
            }
            // The first time the role 4 unit leaves the center band, pocketBroken is set and every
            // state-1 teammate gets cooldown 0, so their pairs roll on the next tick with the
            // shorter 1-6 delays.
            if (this.role == 4 && RouteLoader.pocketBroken == 0) {
                if (!isNearCenter()) {
                    RouteLoader.pocketBroken = 1;
                    int i8 = side * 11;
                    int i9 = i8 + 11;
                    while (i8 < i9) {
                        Unit mate;
                        if ((mate = RouteLoader.units[i8]).state == 1) {
                            mate.cooldown = 0;
                        }
                        i8++;
                    }
                }
            }
            // A carrier outside ±5120 on x or ±11520 on z (the isInBounds box) gets result 5 when
            // z × getDirection() is at least 9600 and result 1 otherwise; 5 becomes 9 if the play
            // started in the end zone. An existing resultType of 6 is never overwritten here.
            if (hasBall && (position.x < -5120 || position.x > 5120 || position.z < -11520 || position.z > 11520)) {
                int result;
                if ((result = position.z * RouteLoader.getDirection() >= 9600 ? 5 : 1) == 5 && RouteLoader.startedInEndZone) {
                    result = 9;
                }
                if (RouteLoader.resultType != 6) {
                    RouteLoader.setResult(result, position.x, RouteLoader.progressZ);
                }
            }
            // hz is progressZ with its sign flipped when the quarterback team is not in
            // possession, so one set of thresholds serves both directions.
            int hz = RouteLoader.progressZ;
            if (RouteLoader.quarterbackTeam != Config.possession) {
                hz = -hz;
            }
            // Sprite flag 2 on the carrier ends the play: result 5 at hz ≥ 9600 and 3 otherwise,
            // with 9 for an end-zone start.
            if (hasBall && (sprite.flags & 2) != 0) {
                int result;
                if ((result = hz >= 9600 ? 5 : 3) == 5 && RouteLoader.startedInEndZone) {
                    result = 9;
                }
                RouteLoader.setResult(result, position.x, RouteLoader.progressZ);
            }
            // At hz of −9600 or below, progressZ is clamped to ±9600 before result 4 is set; a
            // quarterback-team carrier with an unlocked sprite also plays script 113.
            if (hasBall && hz <= -9600) {
                if (RouteLoader.progressZ > 9600) {
                    RouteLoader.progressZ = 9600;
                }
                if (RouteLoader.progressZ < -9600) {
                    RouteLoader.progressZ = -9600;
                }
                RouteLoader.setResult(4, position.x, RouteLoader.progressZ);
                if (side == RouteLoader.quarterbackTeam && !sprite.locked) {
                    sprite.startScript(113);
                }
            }
            if (hasBall && RouteLoader.overrideIndex == this.index) {
                RouteLoader.overrideIndex = -1;
            }
            // A role 5 unit within 256 units (65536 = 256²) of the holder, while the holder's
            // sprite has flag 0x400, becomes the kicker and starts the field goal.
            if (this.role == 5 && RouteLoader.ballHeld && distanceSqTo(RouteLoader.ballHolder) < 65536 && (RouteLoader.getBallHolder().sprite.flags & 0x400) != 0) {
                RouteLoader.kickerIndex = this.index;
                CameraController.kickFieldGoal();
            }
        }
    }

    /**
     * Routes a key mask. Direction bits steer running, with side-steps for shielded units and a
     * partner check while engaged. Other bits act by role: a dive for roles 1 and 3, pass target
     * selection for role 4, and candidate cycling and player switching for role 6. The early
     * returns filter out repeats and inputs that a locked or unselectable unit may not take.
     */
    final void onInput(int input) {
        // The controlled unit ignores its own queued 16 or 4096 action when it arrives again as
        // input.
        if (index == RouteLoader.controlledIndex && input == this.pendingAction && (this.pendingAction == 16 || this.pendingAction == 4096)) {
            return;
        }
        // While the ball holder is not on side 0, a unit the player cannot select only accepts its
        // queued action, unless receiver selection is open.
        if (RouteLoader.getBallHolder().side != 0 && !RouteLoader.canSelect(index) && input != this.pendingAction && !RouteLoader.receiverSelect) {
            return;
        }
        // A locked sprite takes no input, except during receiver selection or for the controlled
        // unit in state 1.
        if (!RouteLoader.receiverSelect && (RouteLoader.controlledIndex != index || state != 1) && sprite.locked) {
            return;
        }
        boolean isDirection = false;
        if ((input & 0x1ef0f) != 0) {
            isDirection = true;
        }
        // During pass aiming, and for the controlled unit during receiver selection, direction
        // bits skip steering and reach the role handling below as target picks.
        if (RouteLoader.passAiming) {
            isDirection = false;
        }
        if (RouteLoader.receiverSelect && index == RouteLoader.controlledIndex) {
            isDirection = false;
        }
        if (isDirection) {
            // The first direction from the controlled unit, while side 0 has possession and
            // nothing is queued, switches the selection mode to 2.
            if (Config.possession == 0 && index == RouteLoader.controlledIndex && this.pendingAction == 0) {
                RouteLoader.setSelectionMode(2);
            }
            int slotIdx = Input.directionFor(input);
            // Steering applies outside matchState 3, or in it while isShielded holds.
            if (RouteLoader.matchState != 3 || isShielded()) {
                waitTicks = 0;
                int prevFacing = sprite.lastDirection;
                sprite.lastDirection = slotIdx;
                sprite.facing = navigator.adjustDirection(slotIdx);
                // A shielded navigator restricts a non-controlled unit to side-steps: directions
                // 5-7 map to 6 and 1-3 map to 2, while 0 or 4 give 2 if the previous direction was
                // 2 and 6 otherwise.
                if (navigator.isShielded() && RouteLoader.controlledIndex != index) {
                    int newFacing = slotIdx <= 7 && slotIdx > 4 ? 6 : (slotIdx > 0 && slotIdx < 4 ? 2 : (prevFacing == 2 ? 2 : 6));
                    sprite.lastDirection = newFacing;
                    sprite.facing = newFacing;
                    sprite.startScript(RouteLoader.sideStepScripts[newFacing == 2 ? 0 : 1]);
                    return;
                }
                // In state 1 the run script starts only for a direction within one step of the
                // partner's facing.
                if (state != 1 || isAdjacentTo(slotIdx)) {
                    sprite.startScript(RouteLoader.runScripts[sprite.facing]);
                }
            }
            return;
        }
        // A role 4 unit becomes a runner (role 3) while side 0 has possession and play slot 0 has
        // none of flag bits 2, 4, 0x20 and 0x40.
        if (this.role == 4 && Config.possession == 0) {
            if ((RouteLoader.playSlots[0].playFlags & 6) == 0 && (RouteLoader.playSlots[0].playFlags & 0x20) == 0 && (RouteLoader.playSlots[0].playFlags & 0x40) == 0) {
                this.role = 3;
            }
        }
        switch (this.role) {
            case 1: {
                // Either action bit (0x1010) makes a role 1 unit dive.
                if ((input & 0x1010) != 0) {
                    sprite.startScript(RouteLoader.tackleScripts[24 + sprite.facing]);
                }
                break;
            }
            case 3: {
                if (sprite.locked) {
                    return;
                }
                // Role 3: an exact 16 or 4096 press opens the action menu while side 0 has
                // possession, and an engaged runner stops there. It dives only near an end while
                // facing it: the quarterback team below −8960 facing 7, 0 or 1, the other side
                // above 8960 facing 5, 4 or 3. The value 136 marks no dive.
                if ((input & 0x1010) != 0) {
                    if (Config.possession == 0 && (Input.lastPressed == 16 || Input.lastPressed == 4096)) {
                        offerActions();
                    }
                    if (isEngaged) {
                        return;
                    }
                    int anim = 136;
                    int animFacing = sprite.facing;
                    if (side == RouteLoader.quarterbackTeam && position.z < -8960 && (animFacing == 7 || animFacing == 0 || animFacing == 1)
                            || side != RouteLoader.quarterbackTeam && position.z > 8960 && (animFacing == 5 || animFacing == 4 || animFacing == 3)) {
                        anim = RouteLoader.tackleScripts[animFacing + 24];
                    }
                    if (anim != 136) {
                        // A dive from standing keeps the current facing as lastDirection.
                        if (sprite.lastDirection == -1) {
                            sprite.lastDirection = sprite.facing;
                        }
                        sprite.startScript(anim);
                    }
                    return;
                }
                break;
            }
            case 4: {
                if (sprite.locked) {
                    return;
                }
                // Role 4 takes nothing while the game waits for the player to take over and side 0
                // has possession.
                if (RouteLoader.waitingForInput && Config.possession == 0) {
                    return;
                }
                int target = -1;
                int humanHasBall;
                // For side 0's quarterback, an action press while aiming cancels aiming and turns
                // the unit into a runner, and a 16 or 4096 press starts aiming and is consumed.
                // Other keys while aiming pick receivers 0-3 by the direction bit pairs 0x201,
                // 0x804, 0x2008 and 0x8002.
                if ((humanHasBall = Config.possession == 0 ? 1 : 0) != 0) {
                    if (RouteLoader.passAiming && (Input.lastPressed & 0x1010) != 0) {
                        RouteLoader.endPassAim();
                        Renderer.setReceiverMarkers(false);
                        this.role = 3;
                        RouteLoader.setSelectionMode(0);
                        return;
                    }
                    if (!RouteLoader.passAiming && (Input.lastPressed == 16 || Input.lastPressed == 4096)) {
                        RouteLoader.beginPassAim();
                        Input.consume();
                        return;
                    }
                    if (Input.lastPressed != 16 && Input.lastPressed != 4096) {
                        if (RouteLoader.passAiming) {
                            if ((input & 0x201) != 0) {
                                target = RouteLoader.receiverIds[0];
                                Renderer.setReceiverMarkers(false);
                            } else if ((input & 0x804) != 0) {
                                target = RouteLoader.receiverIds[1];
                                Renderer.setReceiverMarkers(false);
                            } else if ((input & 0x2008) != 0) {
                                target = RouteLoader.receiverIds[2];
                                Renderer.setReceiverMarkers(false);
                            } else if ((input & 0x8002) != 0) {
                                target = RouteLoader.receiverIds[3];
                                Renderer.setReceiverMarkers(false);
                            }
                        }
                    } else {
                        offerActions();
                    }
                }
                // When side 0 is not in possession, the queued bits 0x1000, 0x20000, 0x80 and
                // 0x40000 pick receivers 0-3.
                if ((input & 0x1000) != 0) {
                    if (humanHasBall == 0) {
                        target = RouteLoader.receiverIds[0];
                    }
                } else if ((input & 0x20000) != 0) {
                    if (humanHasBall == 0) {
                        target = RouteLoader.receiverIds[1];
                    }
                } else if ((input & 0x80) != 0) {
                    if (humanHasBall == 0) {
                        target = RouteLoader.receiverIds[2];
                    }
                } else if ((input & 0x40000) != 0 && humanHasBall == 0) {
                    target = RouteLoader.receiverIds[3];
                }
                // A throw happens only to a teammate: the ball holder is cleared, control is
                // released if it was here, the navigators get actions 3 (thrower) and 4
                // (receiver), the pass is thrown, and the thrower becomes role 1. An engaged
                // thrower plays a knocked-down script, and both partners return to state 0, the
                // partner first while targetIndex is still set.
                if (target != -1) {
                    int targetId = target;
                    Unit me = this;
                    if (RouteLoader.passAiming) {
                        RouteLoader.endPassAim();
                    }
                    if (me.side == RouteLoader.units[targetId].side) {
                        RouteLoader.setBallHolder(-1);
                        if (RouteLoader.controlledIndex == me.index) {
                            RouteLoader.setControlled(-1);
                        }
                        me.navigator.setAction(3, 0);
                        RouteLoader.units[targetId].navigator.setAction(4, 0);
                        CameraController.throwPass(me.index, targetId);
                        Renderer.setReceiverMarkers(false);
                        me.role = 1;
                        if (me.isEngaged) {
                            me.sprite.startScript(RouteLoader.knockedDownScripts[me.sprite.facing]);
                            RouteLoader.units[me.targetIndex].setState(0);
                            me.setState(0);
                        }
                    }
                }
                return;
            }
            // Role 6 with receiver selection open and nothing queued: inputs 1 and 512 step to the
            // next candidate, wrapping to 0 at the end of the list (the first -1 entry, or entry
            // 10), and inputs 2 and 32768 step back, wrapping to the last valid entry. A changed
            // index takes control of that candidate and reopens its action menu; an unchanged
            // index with 4112 (both action bits) confirms and releases the pass. A candidateIndex
            // of -1 becomes 0 first and so always counts as changed.
            case 6: {
                int input2 = input;
                if (RouteLoader.receiverSelect && this.pendingAction == 0) {
                    int changed = 0;
                    int prevCandidate = RouteLoader.candidateIndex;
                    if (RouteLoader.candidateIndex == -1) {
                        RouteLoader.candidateIndex = 0;
                    }
                    if (input2 == 1) {
                        Input.consume();
                        if (RouteLoader.candidateIndex < 10) {
                            if (RouteLoader.candidates[RouteLoader.candidateIndex + 1] != -1) {
                                RouteLoader.candidateIndex++;
                            } else {
                                RouteLoader.candidateIndex = 0;
                            }
                        } else {
                            RouteLoader.candidateIndex = 0;
                        }
                    } else if (input2 == 2) {
                        Input.consume();
                        if (RouteLoader.candidateIndex > 0) {
                            RouteLoader.candidateIndex--;
                        } else {
                            RouteLoader.candidateIndex = 10;
                            while (RouteLoader.candidates[RouteLoader.candidateIndex] == -1) {
                                RouteLoader.candidateIndex--;
                            }
                        }
                    }
                    if (input2 == 512) {
                        Input.consume();
                        if (RouteLoader.candidateIndex < 10) {
                            if (RouteLoader.candidates[RouteLoader.candidateIndex + 1] != -1) {
                                RouteLoader.candidateIndex++;
                            } else {
                                RouteLoader.candidateIndex = 0;
                            }
                        } else {
                            RouteLoader.candidateIndex = 0;
                        }
                    } else if (input2 == 32768) {
                        Input.consume();
                        if (RouteLoader.candidateIndex > 0) {
                            RouteLoader.candidateIndex--;
                        } else {
                            RouteLoader.candidateIndex = 10;
                            while (RouteLoader.candidates[RouteLoader.candidateIndex] == -1) {
                                RouteLoader.candidateIndex--;
                            }
                        }
                    }
                    if (prevCandidate != RouteLoader.candidateIndex) {
                        RouteLoader.setControlled(RouteLoader.candidates[RouteLoader.candidateIndex]);
                        RouteLoader.overrideIndex = -1;
                        Renderer.resetMenu();
                        RouteLoader.getControlled().offerActions();
                    } else if (input2 == 4112) {
                        changed = 1;
                    }
                    if (changed != 0) {
                        RouteLoader.setControlled(RouteLoader.candidates[RouteLoader.candidateIndex]);
                        RouteLoader.releasePass();
                    }
                }
                if (sprite.locked) {
                    return;
                }
                // An action press switches players when this unit is more than 2880 units (8294400
                // = 2880²) away from the receiver in camera mode 2, or from the CameraController
                // point otherwise, and the camera is outside modes 0x1c0.
                if ((input & 0x1010) != 0) {
                    int dist;
                    if (CameraController.mode == 2 && RouteLoader.receiverIndex != -1) {
                        dist = distanceSqTo(RouteLoader.receiverIndex);
                    } else {
                        dist = distanceSqToPlayer();
                    }
                    if (dist > 8294400 && (CameraController.mode & 0x1c0) == 0) {
                        RouteLoader.switchPlayer();
                    }
                    return;
                }
                // Input 64 closes receiver selection.
                if (input == 64 && RouteLoader.receiverSelect) {
                    RouteLoader.setReceiverSelect(false);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Each special move below checks cooldownTimer, plays or records its effect and restarts the
     * 40-frame cooldown; stiffArm uses the stiff-arm script for the current facing.
     */
    final void stiffArm() {
        if (cooldownTimer <= 0) {
            playFrame(RouteLoader.stiffArmScripts[sprite.facing]);
            cooldownTimer = 40;
        }
    }

    /**
     * Plays a sideways animation when the nearest enemy is close and to the side.
     */
    final void spin() {
        // The nearest enemy of either kind must be within 512 units (262144 = 512²) while the
        // quarterback team has possession; angle 2 plays 110 and angle 6 plays 109. Without those
        // conditions no cooldown starts.
        if (cooldownTimer <= 0) {
            int[] enemyDist = new int[2];
            int angle = angleToUnit(findNearestEnemy(enemyDist, false, false));
            if (enemyDist[0] < 262144 && RouteLoader.quarterbackTeam == Config.possession && (angle == 2 || angle == 6)) {
                if (angle == 2) {
                    playFrame(110);
                    cooldownTimer = 40;
                    return;
                }
                playFrame(109);
                cooldownTimer = 40;
            }
        }
    }

    final void hurdle() {
        if (cooldownTimer <= 0) {
            // Uses the same table as stiffArm, 16 entries past the facing.
            playFrame(RouteLoader.stiffArmScripts[sprite.facing + 16]);
            cooldownTimer = 40;
        }
    }

    final void dive() {
        if (cooldownTimer <= 0) {
            // Records the dive script and sets isDiving, which tick uses to end the play once the
            // unit stops.
            isDiving = true;
            diveScript = RouteLoader.tackleScripts[24 + sprite.facing];
            playFrame(diveScript);
            cooldownTimer = 40;
        }
    }

    final void diveTackle() {
        // Within 256 units of the ball holder the dive becomes a strict resolveCollision with the
        // holder first; farther away it only plays the dive script. The cooldown starts in both
        // cases, and nothing happens when there is no ball holder.
        if (cooldownTimer <= 0 && RouteLoader.hasBallHolder()) {
            if (distanceSqTo(RouteLoader.ballHolder) < 65536) {
                resolveCollision(RouteLoader.getBallHolder(), this, true);
            } else {
                playFrame(RouteLoader.tackleScripts[24 + sprite.facing]);
            }
            cooldownTimer = 40;
        }
    }

    final void intercept() {
        if (cooldownTimer <= 0) {
            // Only stamps the frame; interceptBonus reads it for 50 frames.
            lastInterceptTick = RouteLoader.stateFrames;
            cooldownTimer = 40;
        }
    }

    final void swat() {
        if (cooldownTimer <= 0) {
            // Only stamps the frame; swatBonus and swatActiveBonus read it for 50 frames.
            lastSwatTick = RouteLoader.stateFrames;
            cooldownTimer = 40;
        }
    }

    final void hardCount() {
        if (cooldownTimer <= 0) {
            playFrame(113);
            cooldownTimer = 40;
        }
    }

    final void stripBall() {
        if (cooldownTimer <= 0) {
            // Arms a strip chance of 150 against randomByte and then performs diveTackle, whose
            // own cooldown check still passes because nothing has started the timer yet. The strip
            // stays armed until resetAll.
            isStripping = true;
            stripChance = 150;
            diveTackle();
        }
    }

    final void speedBurst() {
        if (cooldownTimer <= 0) {
            // burstFacing and lastBurstTick drive getSpeed: +10% for 23 frames, then −10% until
            // frame 38.
            burstFacing = sprite.facing;
            lastBurstTick = RouteLoader.stateFrames;
            cooldownTimer = 40;
        }
    }

    final void coverUp() {
        if (cooldownTimer <= 0) {
            runMode = MODE_COVER_UP;
        }
    }

    final void runOutOfBounds() {
        if (cooldownTimer <= 0) {
            runMode = MODE_OUT_OF_BOUNDS;
            cooldownTimer = 40;
        }
    }

    final void shedBlock() {
        if (cooldownTimer <= 0) {
            // shedBlock, bullRush and swimMove only start the cooldown.
            cooldownTimer = 40;
        }
    }

    final void bullRush() {
        if (cooldownTimer <= 0) {
            cooldownTimer = 40;
        }
    }

    final void swimMove() {
        if (cooldownTimer <= 0) {
            cooldownTimer = 40;
        }
    }

    final int swatBonus() {
        // swatBonus and swatActiveBonus share the 50-frame window from swat() and pay 200 and 150.
        return isSwatting() ? 200 : 0;
    }

    final int interceptBonus() {
        return (RouteLoader.stateFrames - this.lastInterceptTick < 50) ? 100 : 0;
    }

    final int swatActiveBonus() {
        return isSwatting() ? 150 : 0;
    }

    private boolean isSwatting() {
        return RouteLoader.stateFrames - this.lastSwatTick < 50;
    }

    final boolean isBursting() {
        // The 23-frame burst window also gates the +10% in getSpeed.
        return RouteLoader.stateFrames - this.lastBurstTick < 23;
    }

    final boolean isCoveringUp() {
        return runMode == MODE_COVER_UP;
    }

    final boolean isRunningOutOfBounds() {
        return runMode == MODE_OUT_OF_BOUNDS;
    }

    /**
     * Fills the Renderer action menu according to the situation, then opens it; nothing happens
     * while cooldownTimer is positive. When side 0 has possession it offers ball-carrier actions;
     * otherwise, outside camera mode 2 and with a ball holder, it offers pressure actions; every
     * other case gets the target-based list.
     */
    final void offerActions() {
        if (cooldownTimer > 0) {
            return;
        }
        if (Config.possession == 0) {
            // Counts side-1 units in the unit's current running direction and those within 2880
            // units (8294400 = 2880²); more than one of either kind adds action 11.
            int aheadCount = 0;
            int nearCount = 0;
            int i = 11;
            while (i < 22) {
                int rel = angleTo(RouteLoader.units[i]);
                if (rel == sprite.lastDirection) {
                    aheadCount++;
                }
                if (distanceSqTo(i) < 8294400) {
                    nearCount++;
                }
                i++;
            }
            Renderer.addAction(6);
            // Action 12 appears when the clock is at or below 60000.
            if (RouteLoader.getClock() <= 60000) {
                Renderer.addAction(12);
            }
            int[] enemyDist = new int[2];
            findNearestEnemy(enemyDist, true, false);
            // A ready enemy within 960 units (921600 = 960²) adds action 1 first; action 5 needs z
            // within 576 of Config.marker or z above 8640.
            if (enemyDist[0] < 921600) {
                Renderer.addAction(1);
                if (position.z + 576 > Config.marker || position.z + 960 > 9600) {
                    Renderer.addAction(5);
                }
                if (aheadCount > 1 || nearCount > 1) {
                    Renderer.addAction(11);
                }
            } else {
                if (position.z + 576 > Config.marker || position.z + 960 > 9600) {
                    Renderer.addAction(5);
                }
                if (aheadCount > 1 || nearCount > 1) {
                    Renderer.addAction(11);
                }
            }
        } else if (CameraController.mode != 2 && RouteLoader.hasBallHolder()) {
            // Roster slots 15-21 do not get action 6 while free.
            boolean condA = stats.rosterSlot >= 15 && stats.rosterSlot <= 21;
            if (!isEngaged && !condA) {
                Renderer.addAction(6);
            }
            if (isEngaged) {
                // Engaged units get 16 when threatRange is above 4 and 15 when strength is above
                // 4.
                if (profile.threatRange > 4) {
                    Renderer.addAction(16);
                }
                if (profile.strength > 4) {
                    Renderer.addAction(15);
                }
            }
            // Against a role 4 holder, an engaged unit always gets 14 and also gets 10 within 576
            // units (331776 = 576²); a free one gets 10 within 960 units, plus 9 when strength or
            // threatRange exceeds 4. Other holders use the same distances without 14.
            if (RouteLoader.getBallHolder().role == 4) {
                if (isEngaged) {
                    Renderer.addAction(14);
                    if (distanceSqTo(RouteLoader.ballHolder) < 331776) {
                        Renderer.addAction(10);
                    }
                } else if (distanceSqTo(RouteLoader.ballHolder) < 921600) {
                    Renderer.addAction(10);
                    if (profile.strength > 4 || profile.threatRange > 4) {
                        Renderer.addAction(9);
                    }
                }
            } else if (isEngaged) {
                if (distanceSqTo(RouteLoader.ballHolder) < 331776) {
                    Renderer.addAction(10);
                }
            } else if (distanceSqTo(RouteLoader.ballHolder) < 921600) {
                Renderer.addAction(10);
                if (profile.strength > 4 || profile.threatRange > 4) {
                    Renderer.addAction(9);
                }
            }
            // If nothing was added, 14 (engaged) or 6 keeps the menu non-empty.
            if (Renderer.itemCount == 0) {
                if (isEngaged) {
                    Renderer.addAction(14);
                } else {
                    Renderer.addAction(6);
                }
            }
        } else {
            Renderer.addAction(6);
            // Fallback list: 6, plus 7, 8 and possibly 9 within 576 units of the camera target, or
            // only 8 within 960 units when the CameraController point is also within 960 and below
            // height 384.
            if (CameraController.currentTarget() != null) {
                int dist = distanceSqTo(CameraController.currentTarget().index);
                if (CameraController.currentTarget().index != -1 && dist < 331776) {
                    Renderer.addAction(7);
                    Renderer.addAction(8);
                    if (profile.strength > 4 || profile.threatRange > 4) {
                        Renderer.addAction(9);
                    }
                } else if (CameraController.currentTarget().index != -1 && dist < 921600 && distanceSqToPlayer() < 921600 && CameraController.position.y < 384) {
                    Renderer.addAction(8);
                }
            }
        }
        Renderer.openActionMenu();
    }

    /**
     * Handles the release of the direction currently held. AI units, role 4 and every unit during
     * matchState 3 stop at once, facing 0 on the possession side and 4 on the other, and an AI in
     * matchState 3 plays script 10. Other units set waitTicks and let tick stop them later.
     * Releasing any other input does nothing.
     */
    final void onRelease(int input) {
        if (sprite.locked) {
            return;
        }
        if ((input & 0x1ef0f) != 0) {
            if (Input.directionFor(input) == sprite.lastDirection) {
                if (isAI || role == 4 || RouteLoader.matchState == 3) {
                    int dir = side == Config.possession ? 0 : 4;
                    sprite.lastDirection = -1;
                    sprite.facing = dir;
                    if (isAI && RouteLoader.matchState == 3) {
                        sprite.startScript(10);
                        return;
                    }
                    sprite.startScript(RouteLoader.standScripts[dir]);
                    return;
                }
                if (!isAI && (CameraController.mode & 0x1c0) != 0) {
                    waitTicks = 1;
                } else {
                    waitTicks = 10;
                }
            }
        }
    }

    /**
     * Sets state and the derived flags, and always clears command, cooldown and targetIndex, so
     * callers that pair two units assign targetIndex and command after this call.
     */
    final void setState(int state) {
        command = 0;
        cooldown = 0;
        this.state = state;
        if (state == 0) {
            isReady = true;
            isEngaged = false;
        } else {
            if (state == 1 || state == 2) {
                isReady = false;
                isEngaged = true;
            } else {
                isReady = false;
                isEngaged = false;
            }
        }
        targetIndex = -1;
    }

    final void setFacing(int facing) {
        if (facing < 4) {
            this.facing = facing;
        } else {
            this.facing = -2;
        }
    }

    /**
     * Per-play reset: the timers go to −10000, so every stateFrames window (burst, hit, intercept,
     * swat) is closed; run mode, strip and dive are cleared; state returns to 0; and the navigator
     * starts action 1 with the given route. navigator must already exist, which spawn ensures.
     */
    final void resetAll(int route) {
        this.cooldownTimer = 0;
        this.alerted = false;
        this.chaseState = 0;
        this.targetIndex = -1;
        setState(0);
        this.waitTicks = 0;
        this.focusIndex = -1;
        this.engagedTicks = 0;
        this.pendingAction = 0;
        this.hasPending = false;
        this.lastBurstTick = -10000;
        this.lastInterceptTick = -10000;
        this.lastSwatTick = -10000;
        this.isStripping = false;
        this.stripChance = 0;
        this.isDiving = false;
        this.diveScript = -1;
        this.lastHitTick = -10000;
        this.runMode = -1;
        this.burstFacing = -1;
        this.navigator.setAction(1, route);
    }

    /**
     * Hands control of this unit to the player when a direction is pressed.
     */
    final void tryFollow() {
        // Takes over only when a pressed key is held and the unit is selectable; otherwise it
        // marks that the game is still waiting for input.
        if ((GameCanvas.keyState & Input.pressed) != 0 && RouteLoader.canSelect(index)) {
            onInput(Input.pressed);
            isAI = false;
            this.navigator.phase = 1;
            RouteLoader.waitingForInput = false;
            return;
        }
        RouteLoader.waitingForInput = true;
    }

    /**
     * Releases every held direction and hands the unit back to the AI.
     */
    final void releaseInput() {
        int pressed = GameCanvas.keyState & 0x1ef0f;
        // Walks all 32 bits until the shift overflows to 0; only held direction bits (0x1ef0f) are
        // released.
        for (int bit = 1; bit != 0; bit <<= 1) {
            if ((pressed & bit) != 0) {
                onRelease(bit);
            }
        }
        this.isAI = true;
        this.navigator.phase = 0;
    }

    /**
     * Restarts the hands-up script for the last direction. Near a sideline target (|targetX| ≥
     * 4544), a unit past targetX − 448 with direction 2 plays 124, and a unit below targetX + 448
     * with direction 6 plays 125. Nothing happens without a direction.
     */
    final void updateSprite() {
        int dir = this.sprite.lastDirection;
        if (dir == -1) {
            return;
        }
        int anim = RouteLoader.handsUpScripts[dir];
        int c;
        if ((c = this.navigator.targetX) >= 4544) {
            if (this.position.x > c - 448 && dir == 2) {
                anim = 124;
            }
        } else if (c <= -4544) {
            if (this.position.x < c + 448 && dir == 6) {
                anim = 125;
            }
        }
        this.sprite.startScript(anim);
    }

    final void beginTurn() {
        // Starts a carry: progressZ moves to this unit, and the unit becomes role 4 in camera mode
        // 4 and role 3 otherwise. A role 3 carrier on the quarterback team then stores in spare
        // the first non-zero priority from the 11 opposing navigators, or the one returned when
        // foundAny becomes set, which ends the scan; 0 if all are zero.
        RouteLoader.progressZ = this.position.z;
        if (CameraController.mode == 4) {
            this.role = 4;
            return;
        }
        this.role = 3;
        if (this.side == RouteLoader.quarterbackTeam) {
            // (quarterbackTeam ^ 1) × 11 is the first slot of the other team.
            int idx = (RouteLoader.quarterbackTeam ^ 1) * 11;
            int i = idx;
            int i2 = idx + 11;
            int best = 0;
            while (i != i2) {
                int priority;
                foundAny = false;
                priority = RouteLoader.units[i].navigator.priority(this);
                if (foundAny) {
                    best = priority;
                    break;
                } else {
                    if (best == 0) {
                        if (priority != 0) {
                            best = priority;
                        }
                    }
                }
                i++;
            }
            this.spare = best;
            return;
        }
    }

    private void fumble() {
        // Makes the ball loose through CameraController.fumble, turns this unit into role 6 and
        // records its slot and z as the fumble spot; it then formats text 184, calls
        // showMessage(30) and queues pending state 6.
        CameraController.fumble(index);
        RouteLoader.resetSpeed();
        Renderer.setReceiverMarkers(false);
        role = 6;
        RouteLoader.fumblerIndex = index;
        RouteLoader.fumbleZ = position.z;
        Sound.formatText(184, Input.message);
        Renderer.showMessage(30);
        RouteLoader.setPendingState(6);
    }

    final void setPosition(int x, int z) {
        // Places the unit on the ground and gives the navigator action 9.
        this.position.x = x;
        this.position.y = 0;
        this.position.z = z;
        this.navigator.setAction(9, 0);
    }

    private void playFrame(int script) {
        this.sprite.startScript(script);
    }

    final int distanceSqToPlayer() {
        // Squared x/z distance to CameraController.position, without the per-axis cap that
        // distanceSqTo applies.
        int dx = this.position.x - CameraController.position.x;
        int dz = this.position.z - CameraController.position.z;
        return dx * dx + dz * dz;
    }

    /**
     * Returns squared distance to another unit, 0x7FFE0002 for an index past the last unit.
     */
    final int distanceSqTo(int i) {
        if (i >= 22) {
            return 0x7FFE0002;
        }
        Vec3 otherPos = RouteLoader.units[i].position;
        int dx = this.position.x - otherPos.x;
        int dz = this.position.z - otherPos.z;
        // The per-axis cap 0x3FFF0001 is 32767², so the sum is at most 0x7FFE0002, the same value
        // returned for slots past 21 and used as the starting best by the search methods; a unit
        // that far away never beats that value.
        int sx = dx * dx;
        int sz = dz * dz;
        if (sx > 0x3FFF0001) {
            sx = 0x3FFF0001;
        }
        if (sz > 0x3FFF0001) {
            sz = 0x3FFF0001;
        }
        return sx + sz;
    }

    /**
     * Returns squared distance to a point, each axis capped at 0x3FFF0001.
     */
    final int distanceSqToPoint(Point v) {
        int dx = this.position.x - v.x;
        // Point.y holds the z coordinate.
        int dz = this.position.z - v.y;
        int sx = dx * dx;
        int sz = dz * dz;
        if (sx > 0x3FFF0001) {
            sx = 0x3FFF0001;
        }
        if (sz > 0x3FFF0001) {
            sz = 0x3FFF0001;
        }
        return sx + sz;
    }

    /**
     * Returns direction index (0-7) toward other.
     */
    private int angleTo(Unit other) {
        return Geometry.angleOf(other.position.x - this.position.x, other.position.z - this.position.z, false);
    }

    final int angleToUnit(int i) {
        return angleTo(RouteLoader.units[i]);
    }

    /**
     * Returns how many direction steps (0-4) other lies away from this unit's facing.
     */
    final int directionTo(Unit other) {
        int i;
        // Example: target direction 7 with facing 1 gives (7 + 8 − 1) & 7 = 6, which folds to 8 −
        // 6 = 2.
        if ((i = angleTo(other) + 8 - this.sprite.facing & 7) > 4) {
            i = 8 - i;
        }
        return i;
    }

    /**
     * Returns the index of the nearest enemy and stores its squared distance in out[0].
     */
    final int findNearestEnemy(int[] out, boolean onlyReady, boolean unused) {
        int i;
        // Scans the 11 slots of the other side. With onlyReady, units that are not ready count
        // only if they are this unit's partner. With no candidate, out[0] gets 0x7FFE0002 and the
        // result is -1.
        int i1 = (i = (this.side ^ 1) * 11) + 11;
        int best = 0x7FFE0002;
        int bestIndex = -1;
        while (i < i1) {
            Unit other = RouteLoader.units[i];
            int dist;
            if (!onlyReady || other.isReady || this.targetIndex == i) {
                if ((dist = distanceSqTo(i)) < best) {
                    best = dist;
                    bestIndex = i;
                }
            }
            i++;
        }
        out[0] = best;
        return bestIndex;
    }

    final void findTarget(Point out) {
        findClosest(out, 9);
    }

    /**
     * Stores the indices of the two closest free enemies in out.x and out.y.
     */
    private void findClosest(Point out, int i) {
        int i1;
        int idx = (this.side ^ 1) * 11;
        int i2 = (i1 = idx) + 11;
        int best = 0x7FFE0002;
        int second = 0x7FFE0002;
        int bestIndex = -1;
        int secondIndex = -1;
        // Keeps the two smallest distances among enemies that are free and pass canHide(true): a
        // new best pushes the old best to second place. Slots not found stay -1.
        while (i1 < i2) {
            int dist = distanceSqTo(i1);
            Unit other;
            if (!(other = RouteLoader.units[i1]).isEngaged && other.canHide(true)) {
                if (dist < best) {
                    second = best;
                    best = dist;
                    secondIndex = bestIndex;
                    bestIndex = i1;
                } else if (dist < second) {
                    second = dist;
                    secondIndex = i1;
                }
            }
            i1++;
        }
        out.x = bestIndex;
        out.y = secondIndex;
    }

    /**
     * Looks up an ability value by stat type.
     */
    final int getTableValue(int i, boolean opponent) {
        // Picks a 0-7 profile index by stat type and position group, then maps it through
        // ownRatingScale (192-304, rising) or opponentRatingScale (320-208, falling). Types 0 and
        // 1 use primaryRate (groups 0-4 and 8-15); type 2 uses strength for groups 8-15 and 1
        // otherwise; type 3 uses tertiaryRate or radiusIndex in navigator phase 5 or 6; types 4
        // and 5 use strength and extraRate for groups 0-7; types 6 and 7 read tertiaryRate and
        // extraRate for every group. Any case whose condition fails uses index 0, giving 192 (own)
        // or 320 (opponent). Index 4 gives 256 either way, a neutral ×1 after >> 8.
        int value = 0;
        int type = i;
        int group = Roster.positionGroups[this.profile.positionType];
        switch (type) {
            case 0:
                if (group >= 0 && group <= 4) {
                    value = this.profile.primaryRate;
                }
                break;
            case 1:
            case 2:
            case 3: {
                if (type == 2) {
                    value = 1;
                }
                if (group >= 8 && group <= 15) {
                    if (type == 1) {
                        value = this.profile.primaryRate;
                    } else if (type == 2) {
                        value = this.profile.strength;
                    } else {
                        int phase;
                        if ((phase = this.navigator.phase) == 5) {
                            value = this.profile.tertiaryRate;
                        } else if (phase == 6) {
                            value = this.profile.radiusIndex;
                        }
                    }
                }
                break;
            }
            case 4:
            case 5: {
                if (group >= 0 && group <= 7) {
                    value = (type == 4) ? this.profile.strength : this.profile.extraRate;
                }
                break;
            }
            case 6:
                value = this.profile.tertiaryRate;
                break;
            case 7:
                value = this.profile.extraRate;
                break;
            default:
                break;
        }
        if (opponent) {
            return opponentRatingScale[value];
        }
        return ownRatingScale[value];
    }

    /**
     * Collects free enemies within limit whose direction from origin matches direction,
     * sorted by distance into units; returns how many were found.
     */
    final int findNeighbors(Point direction, Point origin, int limit) {
        int i1;
        int i2 = (i1 = (this.side ^ 1) * 11) + 11;
        int count = 0;
        while (i1 < i2) {
            int dist;
            Unit other;
            // Enemies closer than limit (squared) that are free and not down are kept when
            // direction · (offset / dist) is at most 181, where offset is this unit's position
            // minus origin.
            if ((dist = distanceSqTo(i1)) < limit && !(other = RouteLoader.units[i1]).isEngaged && other.state != 3) {
                int dx = this.position.x - origin.x;
                int dz = this.position.z - origin.y;
                tmpDir.x = dx / dist;
                tmpDir.y = dz / dist;
                if (direction.dot(tmpDir) <= 181) {
                    neighbors[count] = other;
                    neighborDist[count] = dist;
                    count++;
                }
            }
            i1++;
        }
        // Exchange sort that orders neighbors and neighborDist together, nearest first.
        for (int i4 = 0; i4 != count; i4++) {
            for (int i5 = i4 + 1; i5 != count; i5++) {
                if (neighborDist[i5] < neighborDist[i4]) {
                    int tmp = neighborDist[i5];
                    neighborDist[i5] = neighborDist[i4];
                    neighborDist[i4] = tmp;
                    Unit swap = neighbors[i5];
                    neighbors[i5] = neighbors[i4];
                    neighbors[i4] = swap;
                }
            }
        }
        return count;
    }

    final void clearFlag(int i) {
        flags &= ~i;
        // Clearing 0x200 (512) hands control back to this unit if no unit is controlled and this
        // one holds the ball.
        if (i == 512) {
            if (RouteLoader.controlledIndex == -1) {
                if (RouteLoader.ballHolder == this.index) {
                    RouteLoader.setControlled(this.index);
                }
            }
        }
    }

    final void setFlag(int i) {
        flags |= i;
        // Setting 512 takes the controlled unit out of player control.
        if (i == 512) {
            if (RouteLoader.controlledIndex == this.index) {
                RouteLoader.setControlled(-1);
            }
        }
    }

    final boolean isFlagged() {
        boolean flagged = false;
        // Sprite flag 128; resolveCollision clears it with & −129.
        if ((this.sprite.flags & 128) != 0) {
            flagged = true;
        }
        return flagged;
    }

    /**
     * Returns a threat grade from 0 (low) to 2 (high).
     */
    final int threatLevel() {
        // A unit that is not free and is blocking always rates 2. Receivers use
        // computeCatchChance's buckets (245 gives 0, 184 gives 1, 5 or 0 give 2), and the role 4
        // unit uses computePassQuality (205 or more gives 0, 51 or more gives 1). Any other unit
        // uses the nearest enemy: beyond 768 units (589824 = 768²) it rates 0, beyond 384 units 1,
        // otherwise 2.
        if (!this.isReady && this.sprite.isBlocking()) {
            return 2;
        }
        if (this.role == 2 || this.focusIndex != -1) {
            int safe;
            if ((safe = computeCatchChance()) >= 245) {
                return 0;
            }
            if (safe >= 184) {
                return 1;
            }
            return 2;
        }
        if (this.role == 4) {
            int pressure;
            if ((pressure = computePassQuality()) >= 205) {
                return 0;
            }
            if (pressure >= 51) {
                return 1;
            }
            return 2;
        }
        if (findNearestEnemy(scratch2, false, false) == -1) {
            return 0;
        }
        if (scratch2[0] > 589824) {
            return 0;
        }
        if (scratch2[0] > 147456) {
            return 1;
        }
        return 2;
    }

    /**
     * Predicts where this unit will be when it reaches other, from its current velocity.
     */
    final Point predictPosition(Unit other) {
        if (this.velocity.x == 0 && this.velocity.z == 0) {
            scratchPoint.x = this.position.x;
            scratchPoint.y = this.position.z;
            return scratchPoint;
        }
        tmpDelta.x = other.position.x - position.x;
        tmpDelta.y = other.position.z - position.z;
        tmpVelocity.x = this.velocity.x;
        tmpVelocity.y = this.velocity.z;

        int closing;
        // Moving away or sideways (velocity · offset ≤ 0) gives the point 20 frames ahead.
        if ((closing = tmpVelocity.dot(tmpDelta)) <= 0) {
            scratchPoint.x = this.position.x + 20 * this.velocity.x;
            scratchPoint.y = this.position.z + 20 * this.velocity.z;
            return scratchPoint;
        }
        // t = 88 × |offset|² / (2 × velocity · offset) in 1/88 frames, and the move is velocity ×
        // t / 88, which lands halfway along the offset when the velocity points straight at other.
        // Example: offset (1000, 0) and velocity (10, 0) give closing 10000 and t = 88 × 1000000 /
        // 20000 = 4400, so x grows by 10 × 4400 / 88 = 500.
        int timeInTicks = (int) (88L * distanceSqTo(other.index) / (closing << 1));
        scratchPoint.x = this.position.x + (this.velocity.x * timeInTicks) / 88;
        scratchPoint.y = this.position.z + (this.velocity.z * timeInTicks) / 88;
        return scratchPoint;
    }

    final boolean canAcceptSignal(int i) {
        // Only role 1 units whose navigator is in mode 3 accept; in subMode 4 only the navigator's
        // focusId is accepted, and never -1.
        if (this.role != 1) {
            return false;
        }
        if (this.navigator.mode != 3) {
            return false;
        }
        if (this.navigator.subMode == 4 && (i != this.navigator.focusId || i == -1)) {
            return false;
        }
        return true;
    }

    final boolean isShielded() {
        // False only for the last slot of a side (10 or 21) on a play with flag bit 2 when the
        // other team's play slot holds a punt play; every other unit counts as shielded.
        if (index == side * 11 + 11 - 1 && (RouteLoader.currentPlay.playFlags & 2) != 0
                && RouteLoader.isPuntPlay(RouteLoader.playSlots[RouteLoader.quarterbackTeam ^ 1])) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether the projected screen position lies within 10 pixels of the screen edge or beyond.
     */
    final boolean isOffScreen(int i) {
        // The projection lands in the shared scratchPoint, overwriting any predictPosition result.
        Renderer.projectPosition(this.position, Unit.scratchPoint);
        int x = Unit.scratchPoint.x;
        int y = Unit.scratchPoint.y;
        if (x - 10 >= 0 && x + 10 <= Renderer.screenBounds.width) {
            if (y - 10 >= 0 && y + 10 <= Renderer.screenBounds.height) {
                return false;
            }
        }
        return true;
    }

    final int getSpeed() {
        int speed;
        // Base speed comes from speeds by speedIndex (200-284), and is fixed at speeds[3] = 236 on
        // playType 1 in camera mode 32. Inside the burst or hit window it rises by 10%; in frames
        // 23-37 after a burst it drops by 10%. Example for speedIndex 4: 248 becomes 272 while
        // bursting and 224 just after.
        if (Config.playType == 1 && CameraController.mode == 32) {
            speed = Unit.speeds[3];
        } else {
            speed = Unit.speeds[this.profile.speedIndex];
        }
        if (!isBursting() && !(RouteLoader.stateFrames - this.lastHitTick < 23)) {
            if (RouteLoader.stateFrames - this.lastBurstTick < 38) {
                speed -= speed * 10 / 100;
            }
        } else {
            speed += speed * 10 / 100;
        }
        return speed;
    }

    final int computeCatchChance() {
        // A set focusIndex replaces the whole computation.
        if (this.focusIndex != -1) {
            return this.focusIndex;
        }
        // With z above −9600, a flag-4 unit beyond Config.line − 384, or a flag-0x200000 unit
        // beyond Config.line − 960, cannot catch.
        if (this.position.z > -9600) {
            if ((this.flags & 4) != 0) {
                if (this.position.z > Config.line - 384) {
                    return 0;
                }
            } else {
                if ((this.flags & 0x200000) != 0) {
                    if (this.position.z > Config.line - 960) {
                        return 0;
                    }
                }
            }
        }
        // Base = own extraRate factor × currentPassQuality >> 8 (256 × a × b >> 16), halved while
        // down.
        int chance = 256 * getTableValue(5, false) * CameraController.currentPassQuality() >> 16;
        if (this.state == 3) {
            chance /= 2;
        }
        findClosest(tmpPoint, 9);
        threatIds[0] = tmpPoint.x;
        threatIds[1] = tmpPoint.y;
        // Each of the two nearest free defenders scales the chance by its opponent factor: within
        // 256 units by 90/256, within 512 by 125/256 (140 for side 1), within 768 by 180/256 (200
        // for side 1). A player-driven defender adds a further 230/256 and a reserved navigator a
        // further 205/256. Example: a chance of 230 with one AI defender at 316 units, rating 4,
        // side 0 gives 230 × 125 × 256 >> 16 = 112.
        for (int i1 = 0; i1 < 2; i1++) {
            if (threatIds[i1] != -1) {
                int dist;
                if ((dist = distanceSqTo(threatIds[i1])) < 65536) {
                    chance = chance * 90 * RouteLoader.units[threatIds[i1]].getTableValue(3, true) >> 16;
                    if (!RouteLoader.units[threatIds[i1]].isAI) {
                        chance = chance * 230 >> 8;
                    }
                    if (RouteLoader.units[threatIds[i1]].navigator.reserved) {
                        chance = chance * 205 >> 8;
                    }
                } else if (dist < 262144) {
                    chance = chance * (this.side == 0 ? 125 : 140) * RouteLoader.units[threatIds[i1]].getTableValue(3, true) >> 16;
                    if (!RouteLoader.units[threatIds[i1]].isAI) {
                        chance = chance * 230 >> 8;
                    }
                    if (RouteLoader.units[threatIds[i1]].navigator.reserved) {
                        chance = chance * 205 >> 8;
                    }
                } else if (dist < 589824) {
                    chance = chance * (this.side == 0 ? 180 : 200) * RouteLoader.units[threatIds[i1]].getTableValue(3, true) >> 16;
                    if (!RouteLoader.units[threatIds[i1]].isAI) {
                        chance = chance * 230 >> 8;
                    }
                    if (RouteLoader.units[threatIds[i1]].navigator.reserved) {
                        chance = chance * 205 >> 8;
                    }
                }
            }
        }
        // Outside the ball holder's getRadius the chance becomes 0.
        if (RouteLoader.ballHolder != -1) {
            int radius = RouteLoader.units[RouteLoader.ballHolder].getRadius();
            if (distanceSqTo(RouteLoader.ballHolder) > radius * radius) {
                chance = 0;
            }
        }
        // The result is quantized to 245 (≥ 205), 5 (< 51, including the zero above) or 184
        // otherwise, so the 112 above becomes 184; threatLevel depends on these three values.
        if (chance >= 205) {
            chance = 245;
        }
        if (chance < 51) {
            chance = 5;
        }
        if (chance > 5) {
            if (chance < 245) {
                chance = 184;
            }
        }
        return chance;
    }

    final int computeAttackChance() {
        if (CameraController.currentTarget() == null) {
            return 0;
        }
        int dist;
        int mul;
        // Distance to the camera target: within 192 units ×256, within 384 ×179, within 576 ×77,
        // otherwise 0. The multiplier is combined with the opponent type-3 factor and speedScale
        // >> 16, and a player-driven unit gets a further 282/256.
        if ((dist = distanceSqTo(CameraController.targetIndex)) < 36864) {
            mul = 256;
        } else if (dist < 147456) {
            mul = 179;
        } else if (dist < 331776) {
            mul = 77;
        } else {
            return 0;
        }
        int result;
        result = getTableValue(3, true) * mul * CameraController.speedScale() >> 16;
        if (!this.isAI) {
            result = result * 282 >> 8;
        }
        return result;
    }

    final int computePassQuality() {
        // Openness from the nearest ready enemy's distance d: 76 + (d − 192) × 180 / 576, clamped
        // to 76-256, so d = 192 gives 76 and d = 768 gives 256. Example: d = 480 gives 76 + 90 =
        // 166. With no ready enemy the capped distance clamps to 256.
        findNearestEnemy(nearestEnemyDist, true, false);
        int chance;
        if ((chance = 76 + (Geometry.isqrt(nearestEnemyDist[0]) - 192) * 180 / 576) < 76) {
            chance = 76;
        }
        if (chance > 256) {
            chance = 256;
        }
        int result;
        // Scaled by the own type-0 factor >> 8; then 205 or more snaps to 256, and 50 or less to
        // 0.
        if ((result = getTableValue(0, false) * chance >> 8) >= 205) {
            result = 256;
        }
        if (result <= 50) {
            result = 0;
        }
        return result;
    }

    final boolean isInBounds() {
        // The same box tick uses to end a carry out of bounds.
        if (this.position.x < -5120) {
            return false;
        }
        if (this.position.x > 5120) {
            return false;
        }
        if (this.position.z < -11520) {
            return false;
        }
        if (this.position.z > 11520) {
            return false;
        }
        return true;
    }

    final boolean canHide(boolean strict) {
        // Requires a running clock and the side without possession. Non-strict calls also exclude
        // AI units beyond Config.line and player-driven units beyond Config.line − 384.
        // Player-driven units then qualify, and AI units only in navigator phase 5 or 6.
        if (!RouteLoader.clockRunning) {
            return false;
        }
        if (!strict) {
            if (this.isAI) {
                if (this.position.z > Config.line) {
                    return false;
                }
            } else if (this.position.z > Config.line - 384) {
                return false;
            }
        }
        if (this.side == Config.possession) {
            return false;
        }
        if (!this.isAI) {
            return true;
        }
        switch (this.navigator.phase) {
            case 5:
            case 6:
                return true;
            default:
                return false;
        }
    }

    private static final void resolveCollision(Unit first, Unit second, boolean strict) {
        // Resolves contact between first and second using RouteLoader.rollCollision. Outcome 0
        // plays a tackle script, may fumble, then either pairs both units or knocks first back.
        // Outcome 1 pairs both in state 2 with second moved past first. Outcome 2 knocks second
        // down. Strict calls come from open-field contacts and dive tackles; non-strict calls come
        // from the state-2 pairing rolls, where outcome 2 always ends with first free and second
        // down.
        int roll = RouteLoader.rollCollision(first, second);
        Animator s;
        // An armed strip can make first fumble before any outcome is chosen.
        if (second.isStripping && RouteLoader.randomByte() <= second.stripChance) {
            first.fumble();
        }
        // A blocking first always gets outcome 0; at 15 or more engaged frames, outcome 1 becomes
        // 0 unless randomRange(0, 3) returns 0, which makes it 2.
        if (first.sprite.isBlocking()) {
            roll = 0;
        }
        if (first.engagedTicks >= 15 && roll == 1) {
            roll = RouteLoader.randomRange(0, 3) != 0 ? 0 : 2;
        }
        boolean lockA = false;
        boolean lockB = false;
        boolean lockC = false;
        switch (roll) {
            case 0:
                lockA = true;
                break;
            case 1:
                lockB = true;
                break;
            case 2:
                lockC = true;
                break;
            default:
                break;
        }
        if (lockC) {
            // Outcome 2: a flagged second only loses sprite flag 128. If first's sprite has any of
            // bits 112, second plays a tackle script and goes down. Otherwise second goes down
            // only when it lies within one step of first's facing.
            if (second.isFlagged()) {
                s = second.sprite;
                s.flags = s.flags & -129;
            } else if ((first.sprite.flags & 112) != 0) {
                s = second.sprite;
                s.startScript(RouteLoader.tackleScripts[s.facing]);
                second.setState(3);
            } else {
                if (first.directionTo(second) > 1) {
                    s = second.sprite;
                    s.startScript(RouteLoader.knockedDownScripts[s.facing]);
                } else {
                    s = second.sprite;
                    s.startScript(RouteLoader.knockedDownScripts[s.facing + 8]);
                    second.setState(3);
                }
            }
            if (!strict) {
                first.setState(0);
                second.setState(3);
            }
            return;
        }
        if (lockA) {
            // Outcome 0 with a blocking first: second plays its tackle script unless flagged, and
            // nothing else changes.
            if (first.sprite.isBlocking()) {
                if (!second.isFlagged()) {
                    s = second.sprite;
                    s.startScript(RouteLoader.tackleScripts[s.facing]);
                }
                return;
            }
            Unit leader;
            // The tackle script goes to first's current partner when first is engaged with a valid
            // one, and to second otherwise.
            if (first.isEngaged && Geometry.isValidIndex(first.targetIndex)) {
                leader = RouteLoader.units[first.targetIndex];
            } else {
                leader = RouteLoader.units[second.index];
            }
            s = leader.sprite;
            s.startScript(RouteLoader.tackleScripts[s.facing]);
            Unit unit4 = second;
            Unit unit5 = first;
            int fumbles;
            // Fumble roll, never on playType 2: first blocking or engaged lowers first's tier by
            // one (or, at 0, raises second's up to 7); second's flag 128 adds another step only in
            // that case, and first's sprite bits 112 add one more. weight = 15 + 5 × (secondTier −
            // firstTier), or 1 at a difference of −3 or less, is compared with randomRange(0,
            // 1000), plus 150 in the final phase within 5 ticks of a catch. Example: tiers 4 and 5
            // give 20.
            if (Config.playType == 2) {
                fumbles = 0;
            } else {
                int pick = 0;
                int firstTier = unit5.profile.tier;
                int secondTier = unit4.profile.tier;
                if (unit5.sprite.isBlocking() || unit5.isEngaged) {
                    if (firstTier > 0) {
                        firstTier--;
                    } else if (secondTier < 7) {
                        secondTier++;
                    }
                    if ((unit4.sprite.flags & 128) != 0) {
                        if (firstTier > 0) {
                            firstTier--;
                        } else if (secondTier < 7) {
                            secondTier++;
                        }
                    }
                }
                if ((unit5.sprite.flags & 112) != 0) {
                    if (firstTier > 0) {
                        firstTier--;
                    } else if (secondTier < 7) {
                        secondTier++;
                    }
                }
                int diff;
                int weight;
                if ((diff = secondTier - firstTier) <= -3) {
                    weight = 1;
                } else {
                    weight = 15 + diff * 5;
                }
                int roll2 = RouteLoader.randomRange(0, 1000);
                if (RouteLoader.isFinalPhase() && CameraController.catchTick > Ticker.ticks - 5) {
                    weight += 150;
                }
                if (roll2 < weight) {
                    pick = 1;
                }
                fumbles = pick;
            }
            if (fumbles != 0) {
                first.fumble();
            }
            // First's old pairing is released before the outcome below may pair it again.
            if (first.isEngaged) {
                if (Geometry.isValidIndex(first.targetIndex)) {
                    RouteLoader.units[first.targetIndex].setState(0);
                    first.setState(0);
                }
            }
            // In non-strict mode, when randomBoolean() is false, or when second is flagged, both
            // pair up (state 2 if first has the ball, else 1) 128 units either side of their
            // midpoint, with first as initiator. Otherwise first is knocked back to 256 units from
            // second and goes down, while second plays a tackle script.
            if (!strict || !RouteLoader.randomBoolean() || second.isFlagged()) {
                if (first.hasBall) {
                    first.setState(2);
                    second.setState(2);
                } else {
                    first.setState(1);
                    second.setState(1);
                }
                first.targetIndex = second.index;
                second.targetIndex = first.index;
                first.command = 1;
                int headN = Geometry.angleOf(second.position.x - first.position.x, second.position.z - first.position.z, false);
                int backM = headN + 4 & 7;
                int midX = first.position.x + second.position.x >> 1;
                int midZ = first.position.z + second.position.z >> 1;
                first.position.x = midX - Unit.stepX[headN];
                first.position.y = 0;
                first.position.z = midZ - Unit.stepZ[headN];
                second.position.x = midX - Unit.stepX[backM];
                second.position.y = 0;
                second.position.z = midZ - Unit.stepZ[backM];
                first.sprite.lastDirection = -1;
                s = first.sprite;
                s.startScript(RouteLoader.knockedDownScripts[s.facing]);
                if (!second.isFlagged()) {
                    second.sprite.lastDirection = -1;
                    second.sprite.facing = backM;
                    if (first.directionTo(second) > 1) {
                        s = second.sprite;
                        s.startScript(RouteLoader.tackleScripts[backM]);
                    } else {
                        s = second.sprite;
                        s.startScript(RouteLoader.tackleScripts[backM + 8]);
                    }
                }
                return;
            }
            int headS = Geometry.angleOf(second.position.x - first.position.x, second.position.z - first.position.z, false);
            int backS = headS + 4 & 7;
            first.position.x = second.position.x - (Unit.stepX[headS] << 1);
            first.position.y = 0;
            first.position.z = second.position.z - (Unit.stepZ[headS] << 1);
            first.sprite.facing = headS;
            first.sprite.lastDirection = -1;
            first.setState(3);
            first.sprite.startScript(RouteLoader.knockedDownScripts[headS + 8]);
            second.sprite.facing = backS;
            second.sprite.lastDirection = -1;
            second.sprite.startScript(RouteLoader.tackleScripts[backS + 16]);
            return;
        }
        // Outcome 1: both enter state 2 with first as initiator; second is placed 256 units past
        // first along the line from first to second and faces back toward first.
        if (lockB) {
            first.setState(2);
            second.setState(2);
            first.targetIndex = second.index;
            second.targetIndex = first.index;
            first.command = 1;
            int dirT = Geometry.angleOf(second.position.x - first.position.x, second.position.z - first.position.z, false);
            int backT = dirT + 4 & 7;
            int baseX = first.position.x;
            int baseZ = first.position.z;
            second.position.x = baseX - (Unit.stepX[backT] << 1);
            second.position.y = 0;
            second.position.z = baseZ - (Unit.stepZ[backT] << 1);
            second.sprite.facing = backT;
            s = second.sprite;
            s.startScript(RouteLoader.draggedScripts[backT]);
        }
    }

    /**
     * Ends the current engagement for both this unit and its partner.
     */
    final void breakEngagement() {
        // The partner is looked up before any setState, because setState clears targetIndex; both
        // play stand scripts and return to state 0, and this unit's lastDirection points toward
        // CameraController.position.
        Unit partner;
        partner = RouteLoader.units[this.targetIndex];
        partner.sprite.startScript(RouteLoader.standScripts[partner.sprite.facing]);
        partner.setState(0);
        partner.sprite.lastDirection = -1;
        this.sprite.startScript(RouteLoader.standScripts[this.sprite.facing]);
        this.setState(0);
        this.sprite.lastDirection = Geometry.angleOf(CameraController.position.x - this.position.x, CameraController.position.z - this.position.z, false);
    }

    /**
     * Checks the move of unit from "from" to "to" against every other unit's box.
     * In probe mode only reports a hit; otherwise fills hit and slide with the
     * stop and slide positions and stores the blocking unit's index in blocker.x.
     */
    private static final boolean findBlocker(Unit unit, Vec3 from, Vec3 to, Vec3 hit, Vec3 slide, Point blocker, boolean probe) {
        // Down units and sprites with flag 8 never block or get blocked.
        if (unit.state == 3) {
            return false;
        }
        if ((unit.sprite.flags & 8) != 0) {
            return false;
        }
        int count = 0;
        // Candidates run in slot order, and the first one that passes the filter decides the
        // result.
        for (int i = 0; i < 22; i++) {
            if (i != unit.index) {
                candidates[count++] = i;
            }
        }
        for (int i = 0; i < 21; i++) {
            Unit other = RouteLoader.units[candidates[i]];
            // The filter requires other's ±255 box to contain the destination, and other must not
            // be down, must not be the partner and must not have sprite flag 8. Free teammates
            // pass through each other, and a free unit passes state-2 units without the ball. Lock
            // and flag rules depend on which side has possession, and role 2 contacts need a
            // lowered navigator or a flag. Two hideable units pass, two free role 6 units pass,
            // and role 5 never collides.
            if (to.x + 255 >= other.position.x && to.x - 255 <= other.position.x && to.z + 255 >= other.position.z && to.z - 255 <= other.position.z
                    && other.state != 3 && unit.targetIndex != other.index && (other.sprite.flags & 8) == 0
                    && (unit.state != 0 || other.state != 0 || unit.side != other.side) && (unit.state != 0 || other.state != 2 || other.hasBall)
                    && (unit.side == Config.possession ? !other.sprite.locked || other.isFlagged() : !unit.sprite.locked || unit.isFlagged())
                    && (unit.role == 2
                    ? other.navigator.lowered || other.isFlagged() : other.role == 2 ? unit.navigator.lowered || unit.isFlagged() : !unit.canHide(true) || !other.canHide(true))
                    && (unit.role != 6 || other.role != 6 || unit.state != 0 || other.state != 0) && unit.role != 5 && other.role != 5) {
                int left = other.position.x - 255;
                int right = other.position.x + 255;
                int near = other.position.z - 255;
                int far = other.position.z + 255;
                // Already inside the box: moving farther from its center is allowed (probe returns
                // false, full mode outputs the destination), while moving closer is stopped at the
                // start point.
                if (from.x >= left && from.x <= right && from.z >= near && from.z <= far) {
                    int fromX = from.x - other.position.x;
                    int fromZ = from.z - other.position.z;
                    int toX = to.x - other.position.x;
                    int toZ = to.z - other.position.z;
                    if (toX * toX + toZ * toZ > fromX * fromX + fromZ * fromZ) {
                        if (probe) {
                            return false;
                        }
                        hit.x = to.x;
                        hit.y = to.y;
                        hit.z = to.z;
                        slide.x = to.x;
                        slide.y = to.y;
                        slide.z = to.z;
                    } else {
                        if (probe) {
                            return true;
                        }
                        hit.x = from.x;
                        hit.y = from.y;
                        hit.z = from.z;
                        slide.x = from.x;
                        slide.y = from.y;
                        slide.z = from.z;
                    }
                    blocker.x = other.index;
                    return true;
                }
                // Entering the box from outside is always a hit in probe mode.
                if (probe) {
                    return true;
                }
                // Edges are tested in the order near, right, far, left. The hit point is pushed
                // one unit outside the box, and the slide point keeps the destination's value on
                // the axis along that edge. Example: crossing the near edge at z = other.z − 255
                // gives hit z = other.z − 256 and slide (to.x, hit z). If no edge is crossed,
                // false is returned without trying later candidates.
                if (RouteLoader.intersect(from.x, from.z, to.x, to.z, left, near, right, near, tmpHit)) {
                    hit.x = tmpHit.x;
                    hit.z = tmpHit.y;
                    hit.z--;
                    slide.x = to.x;
                    slide.z = hit.z;
                } else if (RouteLoader.intersect(from.x, from.z, to.x, to.z, right, near, right, far, tmpHit)) {
                    hit.x = tmpHit.x;
                    hit.z = tmpHit.y;
                    hit.x++;
                    slide.x = hit.x;
                    slide.z = to.z;
                } else if (RouteLoader.intersect(from.x, from.z, to.x, to.z, left, far, right, far, tmpHit)) {
                    hit.x = tmpHit.x;
                    hit.z = tmpHit.y;
                    hit.z++;
                    slide.x = to.x;
                    slide.z = hit.z;
                } else {
                    if (!RouteLoader.intersect(from.x, from.z, to.x, to.z, left, near, left, far, tmpHit)) {
                        return false;
                    }
                    hit.x = tmpHit.x;
                    hit.z = tmpHit.y;
                    hit.x--;
                    slide.x = hit.x;
                    slide.z = to.z;
                }
                hit.y = 0;
                slide.y = 0;
                blocker.x = other.index;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if within 640 on x of the center of the field.
     */
    final boolean isNearCenter() {
        // The 640 band is measured from Config.hashOffset, not from x = 0.
        if (Math.abs(this.position.x - Config.hashOffset) <= 640) {
            return true;
        }
        return false;
    }

    private boolean isAdjacentTo(int i) {
        // True when direction i is the partner's facing or one step either side of it; false with
        // no partner or with i = -1.
        if (i == -1) {
            return false;
        }
        if (this.targetIndex == -1) {
            return false;
        }
        int facing = RouteLoader.units[this.targetIndex].sprite.facing;
        if (i == facing || i == (facing + 1 & 7) || i == (facing + 7 & 7)) {
            return true;
        }
        return false;
    }

    final int getRadius() {
        // Position groups 0-4 use radii by radiusIndex; all other groups get radii[0] = 5760.
        switch (Roster.positionGroups[profile.positionType]) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return radii[profile.radiusIndex];
            default:
                return radii[0];
        }
    }

    /**
     * Both outcomes of the pairing roll leave first down (state 3) and second free (state 0);
     * engage plays the knocked-down script for first and the run script for second, while
     * disengage plays the stand script for first and the knocked-down script for second.
     */
    private static void engage(Unit first, Unit second) {
        first.sprite.startScript(RouteLoader.knockedDownScripts[first.sprite.facing]);
        second.sprite.startScript(RouteLoader.runScripts[second.sprite.facing]);
        first.setState(3);
        second.setState(0);
    }

    private static void disengage(Unit first, Unit second) {
        first.sprite.startScript(RouteLoader.standScripts[first.sprite.facing]);
        second.sprite.startScript(RouteLoader.knockedDownScripts[second.sprite.facing]);
        first.setState(3);
        second.setState(0);
    }
}
