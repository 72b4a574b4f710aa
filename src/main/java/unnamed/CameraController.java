/*
 * Moves one tracked object through the field in 3D and decides which unit ends up holding it. The
 * launch methods (throwPass, snapTo, fumble, pitchTo, punt, kickFieldGoal) each set position,
 * velocity, timer, targetIndex and mode. The per-tick update then advances the object, usually
 * through updatePhysics, and checks for a handover, which giveTo completes by switching to mode 0.
 * All state is static and shared by these methods, and it is read by RouteLoader and Renderer.
 * initialize must run first, because it allocates origin, velocity and both views, which every
 * other method dereferences.
 */
package unnamed;

import javax.microedition.lcdui.Image;

///////////////////////////////////////////////////////////////////////////////
// module CAMERA
///////////////////////////////////////////////////////////////////////////////
// OWNS:
// - position (position) and velocity (velocity) as 3D vectors
//
// two views:
// - ballView is drawn at position; its sheet and frame are picked each tick
// - shadowView is kept on the ground (y = 0) below position
//
// mode state machine:
// - 0:        idle     — a unit has taken over
// - 1/64/128: flying   — the nearest reachable unit in bounds takes over
// - 2:        aimed    — flies at a target unit, decides what happens on arrival
// - 4:        moving toward the target unit along z
// - 8:        gliding toward a moving target unit
// - 16:       flying off in a random direction
// - 32:       waits for the first unit of the other side, then starts mode 64
// - 256/512:  flying, no pickup
//
// position uses 3D Vec3:
// - position.x / position.z = lateral & depth (same as unit position)
// - position.y              = altitude above the ground (>0 means airborne)
///////////////////////////////////////////////////////////////////////////////

public final class CameraController {
    // current mode (see file header for value list)
    static int mode;
    // index of unit currently being chased/tracked (-1 when none)
    static int targetIndex;

    /**
     * Decremented once per updatePhysics call. Modes 1/64/128 and 2 only check for pickup or
     * arrival once it reaches 0, so a launch can delay them, for example by 10 ticks after fumble.
     */
    private static int timer;                   // frames remaining in current mode
    /**
     * Comes from thrower.computePassQuality in throwPass. It is 256 after initialize and picks
     * ballView's sheet in mode 2: 50 or less gives sheet 2, 51..204 gives sheet 1, and higher
     * gives sheet 0.
     */
    private static int passQuality;             // pass quality n/256
    /**
     * Cleared by throwPass. Set the first time the horizontal distance to the receiver falls
     * between 384 and 960, the square roots of 147456 and 921600, so the two delays below are
     * armed only once per throw.
     */
    private static boolean lockedOn;            // set once the chased unit comes within range
    private static int receiverDelay;           // countdown before the chased unit's sprite update
    private static int defenderDelay;           // countdown before the nearby unit reacts
    /**
     * Set by pitchTo to the flight length in ticks. Mode 8 divides the remaining gap by it, so the
     * gap closes exactly on the tick it reaches 0.
     */
    private static int stepCount;               // remaining approach frames
    // value from Ticker.ticks at the last release
    static int catchTick;
    // last aim point
    static int targetX;
    /**
     * Holds the z coordinate of the aim point, not a height; every writer stores a tz or landZ
     * value here.
     */
    static int targetY;

    // three sprite sheets loaded from resource 25
    private static Image[] sheets;
    // primary marker (visible unless mode is 0)
    static CameraView ballView;
    // second marker, kept on the ground below position
    static CameraView shadowView;
    // position of ballView; position refers to this same vector
    static Vec3 origin;
    // current position (origin, or the holder's Unit.position while a unit holds it: RouteLoader.setBallHolder)
    static Vec3 position;
    // per-frame velocity (world units / frame, pre-gravity)
    private static Vec3 velocity;

    /**
     * One-element output buffer handed to Unit.findNearestEnemy in mode 2; its contents are not
     * read in this class.
     */
    private static int[] tmpResult = new int[1];

    // load the sprites once and reset all state
    static final boolean initialize() {
        // The null check makes resource loading and view creation happen only on the first call.
        // Later calls only reset state and keep the same vector objects, so ballView.position
        // still refers to origin.
        if (sheets == null) {
            // allocate inline vectors
            origin   = new Vec3();
            velocity = new Vec3();

            sheets = new Image[3];
            byte[] bytes = new byte[Assets.size(25)];
            Sound.readBytes(25, bytes, 0);
            // three sheets at byte offsets 0, 48 and 96
            sheets[0] = Sound.loadSheet(27, bytes, 0);
            sheets[1] = Sound.loadSheet(27, bytes, 48);
            sheets[2] = Sound.loadSheet(27, bytes, 96);

            // ballView draws at origin itself, so moving position while it equals origin moves the
            // sprite. The 8x8 bounds cell is later shifted by 8 pixels per frame index.
            ballView   = new CameraView(sheets[0]);
            ballView.position = origin;
            ballView.bounds.set(0, 0, 8, 8);
            ballView.anchor.set(4, 4, true);

            shadowView = new CameraView(sheets[0]);
            // The shadow uses the 8x8 cell at x 32 of the first sheet. onGround is set, and update
            // pins its y to 0.
            shadowView.bounds.set(32, 0, 8, 8);
            shadowView.anchor.set(4, 4, true);
            shadowView.onGround = true;
        }

        // start in mode 512
        mode        = 512;
        targetIndex = -1;
        passQuality = 256;
        lockedOn    = false;
        targetY     = 0;
        targetX     = 0;
        catchTick  = 0;
        stepCount   = 0;
        defenderDelay = 0;
        receiverDelay = 0;
        timer       = 0;

        // reset vectors in-place (preserve the original references)
        position = origin;
        origin.z = origin.y = origin.x = 0;
        velocity.z = velocity.y = velocity.x = 0;

        shadowView.visible = ballView.visible = false;
        return true;
    }

    // per-frame tick
    static final void update() {
        // Nothing moves and no frame is chosen while paused or while suspendCount is nonzero.
        // fumble and the mode 2 turnover branch set suspendCount to 40.
        if (Ticker.paused) return;
        if (RouteLoader.suspendCount != 0) return;

        switch (mode) {
            // modes 1/64/128: fly, then let the nearest reachable unit take over
            case 128:
            case 64:
            case 1: {
                updatePhysics();
                // Pickup waits for the launch timer and for no pending result. Only idle units
                // (state 0) that are in bounds are candidates. Each must be within 192
                // horizontally (36864 is 192 squared), and the object must be no more than 576
                // above the unit.
                if (timer == 0 && RouteLoader.hasNoResult()) {
                    // find the nearest idle unit within range that is in bounds
                    int best = -1, bestDist = 0;
                    // All 22 units are scanned. The strict < keeps the lowest index on a distance
                    // tie.
                    for (int i = 0; i < 22; i++) {
                        Unit u = RouteLoader.units[i];
                        int d;
                        if (u.state == 0) {
                            if ((d = Geometry.distanceSq(position.x, position.z, u.position.x, u.position.z)) <= 36864
                            && (d < bestDist || best == -1)
                            && position.y <= u.position.y + 576
                            && u.isInBounds()) {
                                best = i;
                                bestDist = d;
                            }
                        }
                    }
                    if (best != -1) {
                        Unit nearest = RouteLoader.units[best];

                        // During a punt, a unit of the side in possession ends the play with
                        // result 3 at the current spot. Otherwise a unit takes it unless playType
                        // is 2 and it belongs to the other side, which also yields result 3.
                        if (RouteLoader.puntTarget != -1 && nearest.side == Config.possession) {
                            setMode(512);
                            RouteLoader.setResult(3, position.x, position.z);
                        } else if (Config.playType != 2 || nearest.side == Config.possession) {
                            // After a fumble, this records who recovered and where.
                            // positionChanged is raised only when the recovering unit is not on
                            // quarterbackTeam's side.
                            if (RouteLoader.fumblerIndex != -1) {
                                RouteLoader.recoverIndex = best;
                                RouteLoader.recoverZ = nearest.position.z;
                                if (nearest.side != RouteLoader.quarterbackTeam) RouteLoader.positionChanged = true;
                            }
                            if (Config.playType == 1 || RouteLoader.puntTarget != -1) {
                                RouteLoader.catchZ = nearest.position.z;
                                RouteLoader.positionChanged = true;
                            }
                            giveTo(nearest);
                        } else {
                            setMode(512);
                            RouteLoader.setResult(3, position.x, position.z);
                        }
                    }
                }
                break;
            }

            // mode 4 = moving toward the target unit
            case 4: {
                updatePhysics();
                Unit target = RouteLoader.units[targetIndex];
                int d = Geometry.distanceSq(position.x, position.z, target.position.x, target.position.z);
                if (d > 36864) break;
                giveTo(target);
                break;
            }

            // mode 2 = aimed at a target unit → decides what happens on arrival
            case 2: {
                updatePhysics();
                // throwPass sets timer to half the flight frames, so arrival logic starts halfway
                // through the throw, and nothing happens while a result is pending.
                if (timer != 0) break;
                if (!RouteLoader.hasNoResult()) break;
                Unit receiver = RouteLoader.units[targetIndex];

                int distToReceiver = Geometry.distanceSq(position.x, position.z, receiver.position.x, receiver.position.z);
                // The enemy nearest the receiver is the unit that may react during the flight.
                int nearestIdx     = receiver.findNearestEnemy(tmpResult, true, false);
                Unit nearest       = RouteLoader.units[nearestIdx];
                int distToNearest  = Geometry.distanceSq(position.x, position.z, nearest.position.x, nearest.position.z);

                int defenderReacts = 0;
                // receiverDelay is set to 1, so the decrement on the next line reaches 0 in this
                // same tick and the receiver's sprite updates immediately. The defender's reaction
                // is delayed by a random 1 to 4 ticks.
                if (distToReceiver <= 921600 && distToReceiver >= 147456 && !lockedOn) {
                    lockedOn   = true;
                    receiverDelay = 1;
                    defenderDelay = RouteLoader.randomRange(1, 4);
                }
                if (receiverDelay != 0 && --receiverDelay == 0) receiver.updateSprite();

                // The defender's countdown advances only while that unit is within 960 of the
                // object, so it pauses if the unit is farther away.
                if (distToNearest <= 921600 && defenderDelay != 0 && --defenderDelay == 0) defenderReacts = 1;

                // A reacting defender that is not the controlled unit receives input 4112.
                if (defenderReacts != 0 && nearest.index != RouteLoader.controlledIndex) nearest.onInput(4112);

                // The arrival test is a horizontal distance of 128 or less (16384 is 128 squared).
                // The 921600 bound is also met whenever this holds.
                if (distToReceiver <= 921600 && distToReceiver <= 16384) {
                    Renderer.hideTargetMark();
                    // A side-0 receiver becomes the controlled unit with role 6 before the outcome
                    // is rolled.
                    if (receiver.side == 0) { RouteLoader.setControlled(targetIndex); receiver.role = 6; }

                    int decision = 0, defenderIdx = -1;
                    // findTarget fills scratchPair with up to two candidate indices; -1 means
                    // there is no candidate in that slot.
                    receiver.findTarget(Sound.scratchPair);
                    int candidateA = Sound.scratchPair.x;
                    int candidateB = Sound.scratchPair.y;

                    // random roll plus the candidates' bonuses against the receiver's chance
                    short rand = RouteLoader.randomByte();
                    int bonus = 0;
                    if (candidateA != -1) bonus += RouteLoader.units[candidateA].swatBonus();
                    if (candidateB != -1) bonus += RouteLoader.units[candidateB].swatBonus();

                    if (rand + bonus <= receiver.computeCatchChance()) {
                        decision = 1; defenderIdx = candidateA;
                    } else {
                        // a candidate may interfere (4); 3 takes precedence under the conditions below
                        if (candidateA != -1 && RouteLoader.randomByte() < RouteLoader.units[candidateA].computeAttackChance() && !RouteLoader.units[candidateA].isFlagged()) {
                            decision = 4; defenderIdx = candidateA;
                        }
                        if (decision == 0 && candidateB != -1 && RouteLoader.randomByte() < RouteLoader.units[candidateB].computeAttackChance() && !RouteLoader.units[candidateB].isFlagged()) {
                            decision = 4; defenderIdx = candidateB;
                        }
                        // defenderIdx is set only together with decision 4, so this promotes an
                        // interference to decision 3. That happens either on a roll below 51 when
                        // down is not 3, or always when the defender's interceptBonus is positive.
                        if (defenderIdx != -1
                         && (decision == 4 && Config.down != 3 && RouteLoader.randomByte() < 51 || RouteLoader.units[defenderIdx].interceptBonus() > 0)) {
                            decision = 3;
                        }
                    }
                    if (decision == 0) decision = 2;   // nobody interferes → fly

                    // In playType 2 a takeover (3) is reduced to a deflection (4).
                    if (Config.playType == 2 && decision == 3) decision = 4;

                    switch (decision) {
                        case 1: {
                            // the receiver takes over
                            giveTo(receiver);
                            break;
                        }
                        case 4: {
                            // fly off after the candidate
                            Unit defender = RouteLoader.units[defenderIdx]; deflect(defender);
                            break;
                        }
                        case 3: {
                            // the candidate takes over if on screen, otherwise fly off
                            Unit defender = RouteLoader.units[defenderIdx];
                            // A takeover by an out-of-bounds candidate becomes a deflection
                            // instead.
                            if (!defender.isInBounds()) {
                                deflect(defender);
                            } else {
                                // The handover is done here directly rather than through giveTo.
                                // Possession flips to the candidate's side, turnovers is
                                // incremented, and suspendCount freezes update for 40 counts.
                                // catchTick and giveTo's result checks are skipped.
                                setMode(0); targetIndex = -1;
                                RouteLoader.resetSpeed();
                                RouteLoader.giveBallTo(defender.index);
                                defender.beginTurn();
                                RouteLoader.setPossession(defender.side);
                                RouteLoader.resetRoles();
                                RouteLoader.positionChanged = true;
                                RouteLoader.nextPlayType = 5;
                                Sound.formatText(183, Input.message);
                                Renderer.showMessage(30);
                                RouteLoader.carrierIndex = defender.index;
                                ++RouteLoader.turnovers;
                                RouteLoader.suspendCount = 40;
                            }
                            break;
                        }
                        case 2: {
                            // fly off in a random direction
                            setMode(16);
                            targetIndex = -1;
                            // The range for z is -150..-75, so this flight always moves toward -z.
                            // timer is set high, and mode 16 never checks it.
                            velocity.x = RouteLoader.randomRange(-150, 150);
                            velocity.y = RouteLoader.randomRange(-75, 64);
                            velocity.z = RouteLoader.randomRange(-150, -75);
                            timer = 10000;
                            break;
                        }
                    }
                }
                break;
            }

            // mode 8 = glide toward the target unit over stepCount ticks
            case 8: {
                // currentTarget returns units[targetIndex] in mode 8, so this runs whenever the
                // slot holds a unit.
                Unit tgt = currentTarget();
                if (tgt != null) {
                    int dx = tgt.position.x - position.x;
                    int dz = tgt.position.z - position.z;
                    // Mode 8 bypasses updatePhysics, so speed scaling, bounds events and ground
                    // bounce do not apply. It uses the same vertical step: rise by vy - 6, then vy
                    // drops by 12.
                    position.y += velocity.y - 6;
                    velocity.y -= 12;
                    // Each tick moves 1/stepCount of the remaining gap to the target's current
                    // spot. For example, a gap of 300 with stepCount 3 moves 100, then 100, then
                    // the last 100, which tracks the target even if it moves.
                    position.x += dx / stepCount;
                    position.z += dz / stepCount;
                    if (--stepCount == 0) giveTo(RouteLoader.units[targetIndex]);
                }
                break;
            }

            // mode 16 = flying off
            case 16:
                updatePhysics();
                break;

            // mode 32 = wait for the other side's first unit, then launch toward a point
            case 32: {
                // The first unit (index possession*11) of the side in possession triggers the
                // launch once it is within 192 horizontally.
                Unit kicker = RouteLoader.units[Config.possession * 11];
                int d = Geometry.distanceSq(position.x, position.z, kicker.position.x, kicker.position.z);
                if (d > 36864) break;

                RouteLoader.kickerIndex = kicker.index;
                // Once triggered, the unit is placed on the spot with role 6 and the object is
                // released from any holder.
                boolean onside = RouteLoader.isOnsideKick();
                RouteLoader.resetSpeed();
                RouteLoader.setBallHolder(-1);
                kicker.role = 6;
                kicker.position.x = position.x;
                kicker.position.y = 0;
                kicker.position.z = position.z;
                int tx, tz, stepZ;
                if (onside) {
                    // Short kick: dz is 0 to 5 steps of -192, and tx moves 64 per step. For
                    // example, 3 steps give dz -576, tx 1920 - 192 = 1728 and tz 1344.
                    int dz = -RouteLoader.randomRange(0, 5) * 192;
                    if (Config.possession == 0) RouteLoader.setControlled(10); else RouteLoader.setControlled(0);
                    if ((tx = 1920 + (dz / 192 << 6)) < 0) tx = 0;
                    else if (tx > 4800) tx = 4800;
                    if ((tz = dz + 1920) < -2880) tz = -2880;
                    stepZ = 128; targetIndex = -1;
                    // Each unit of quarterbackTeam except the controlled one is told to go to the
                    // spot where it already stands.
                    for (int i = RouteLoader.quarterbackTeam * 11; i != RouteLoader.quarterbackTeam * 11 + 11; i++) {
                        if (RouteLoader.controlledIndex != i) {
                            int cx = RouteLoader.units[i].position.x;
                            int cz = RouteLoader.units[i].position.z;
                            RouteLoader.units[i].setPosition(cx, cz);
                        }
                    }
                } else {
                    // Deep kick: 43 to 50 steps of 192 toward -z. For example, 45 steps give
                    // -8640, or -6720 when line is 5760, and the result is capped at -2880.
                    tz = -(RouteLoader.randomRange(43, 50) * 192);
                    if (Config.line == 5760) tz += 1920;
                    if (tz > -2880) tz = -2880;
                    int dx = 0;
                    // Flag bits shift the lateral aim by ±4160. A random spread of up to (12 -
                    // kickAccuracy) * 96 is added on either side, so kickAccuracy 8 allows up to
                    // ±384.
                    if ((kicker.flags & 1048576) != 0) dx = -4160;
                    else if ((kicker.flags & 524288) != 0) dx = 4160;
                    tx = dx + RouteLoader.randomRange(0, (12 - kicker.profile.kickAccuracy) * 192 / 2) * (RouteLoader.randomBoolean() ? -1 : 1);
                    // The first unit of the side not in possession becomes the target. The
                    // controlled unit is that unit when possession is 1 and unit 0 otherwise, and
                    // gets role 6.
                    stepZ = 192; targetIndex = (Config.possession ^ 1) * 11;
                    if (Config.possession == 1) {
                        RouteLoader.setControlled(targetIndex);
                    } else {
                        RouteLoader.setControlled(0);
                    }
                    RouteLoader.getControlled().role = 6;
                }
                // n is the flight length in ticks. vy = 6n makes the rise n*vy exactly cancel the
                // accumulated 6n² drop, so the object lands after n ticks when speed is unscaled.
                // For example, a z gap of 5760 at stepZ 192 gives n 30 and vy 180.
                int n = Math.abs(tz - position.z) / stepZ;
                velocity.x = (tx - position.x) / n;
                velocity.y = n * 12 / 2;
                velocity.z = (tz - position.z) / n;
                // A short kick becomes catchable 5 ticks before landing, and timer is never below
                // 1.
                if ((timer = n - (onside ? 5 : 0)) < 1) timer = 1;
                targetX = tx; targetY = tz;
                Renderer.showTargetMark(tx, tz, 0);
                // Mode 64 makes the flight catchable through the modes 1/64/128 branch, and
                // placeReturner moves the target unit near the aim point.
                setMode(64);
                placeReturner();
                break;
            }

            // mode 256/512 = flying (no pickup)
            case 256:
            case 512:
                updatePhysics();
                break;

            default: return;
        }

        // pick sheet + frame based on pass quality and velocity heuristics
        int frameIdx = 0, sheetIdx = 0;
        int vx2 = velocity.x * velocity.x;
        int vy2 = velocity.y * velocity.y;
        int vz2 = velocity.z * velocity.z;
        if (mode == 2) {
            if (passQuality <= 50)       sheetIdx = 2;
            else if (passQuality <= 204) sheetIdx = 1;
        }
        // Mode 32 only stays set while waiting, because its launch switches to mode 64, so the
        // still frame shows only before the launch.
        if (mode == 32) { frameIdx = 1; sheetIdx = 0; }
        else if (mode == 16 || mode == 512 || (mode == 2 && passQuality <= 50)) {
            // random frame while moving
            if (velocity.x != 0 || velocity.y != 0 || velocity.z != 0) frameIdx = RouteLoader.randomRange(0, 3);
        } else {
            // classify by dominant velocity component
            if (vz2 >= vx2 << 4) { frameIdx = 1; }         // mostly along z
            else if (velocity.z > 0 && vz2 * 3 > vx2) { frameIdx = velocity.x > 0 ? 0 : 2; }   // diag z+
            else if (vy2 < 2304) { frameIdx = 3; }          // little vertical speed
            else if (velocity.x > 0) { frameIdx = velocity.y > 0 ? 2 : 0; }
            else                     { frameIdx = velocity.y > 0 ? 0 : 2; }
        }

        ballView.sheet = sheets[sheetIdx];
        // Each frame is one 8-pixel cell to the right, matching the 8x8 bounds set in initialize.
        ballView.bounds.setPosition(frameIdx << 3, 0, true);
        // keep shadowView on the ground below position
        shadowView.position.x = position.x;
        shadowView.position.y = 0;
        shadowView.position.z = position.z;
    }

    // launch from thrower toward the point where the receiver will be (mode 2)
    static final void throwPass(int throwerIndex, int receiverIdx) {
        // Out-of-range indices make the call do nothing, leaving the mode unchanged.
        if (throwerIndex >= 22 || receiverIdx >= 22) return;
        Unit thrower = RouteLoader.units[throwerIndex];
        Unit receiver = RouteLoader.units[receiverIdx];
        position.x = thrower.position.x;
        // The throw starts 320 above the thrower. focusIndex keeps the receiver's catch chance as
        // it stood at release.
        position.y = thrower.position.y + 320;
        position.z = thrower.position.z;
        RouteLoader.receiverIndex = receiverIdx;
        passQuality = thrower.computePassQuality();
        receiver.focusIndex = receiver.computeCatchChance();
        // Lead is estimated in two passes. The first uses the current distance at 256 per tick to
        // guess the flight time. The second measures to where the receiver would be after that
        // time and gives the final frame count, which is at least 1.
        int n = Geometry.isqrt(Geometry.distanceSq(thrower.position.x, thrower.position.z, receiver.position.x, receiver.position.z));
        int ahead = n / 256;
        int speedT = receiver.getSpeed();
        // Receiver velocity is scaled by getSpeed/256 to get its per-tick motion.
        int tvx = receiver.velocity.x * speedT >> 8;
        int tvz = receiver.velocity.z * speedT >> 8;
        int distAhead = Geometry.isqrt(Geometry.distanceSq(thrower.position.x, thrower.position.z, receiver.position.x + ahead * tvx, receiver.position.z + ahead * tvz));
        int frames = distAhead < 256 ? 1 : distAhead / 256;
        int tx = receiver.position.x + frames * tvx;
        int tz = receiver.position.z + frames * tvz;
        // A lead point past the side limits ±5120 is mirrored to the other side of the receiver.
        // One past -11520 in z is moved relative to that limit instead.
        if (tx > 5120) tx = receiver.position.x - frames * tvx;
        else if (tx < -5120) tx = receiver.position.x - frames * tvx;
        if (tz < -11520) tz = -11520 - frames * tvz;
        // Throws longer than the thrower's radius are pulled back along the same line onto the
        // radius. For example, radius 3000 and distance 4000 keep 3/4 of the offset, and frames
        // becomes 3000/256 = 11.
        if (distAhead > thrower.getRadius()) {
            tx = thrower.position.x + (tx - thrower.position.x) * thrower.getRadius() / distAhead;
            tz = thrower.position.z + (tz - thrower.position.z) * thrower.getRadius() / distAhead;
            frames = Geometry.isqrt(Geometry.distanceSq(thrower.position.x, thrower.position.z, tx, tz)) / 256;
        }
        targetX = tx; targetY = tz;
        // Horizontal velocity covers the gap to the aim point in frames ticks.
        velocity.x = (tx - position.x) / frames;
        velocity.y = 320 / frames + 12 * (frames / 2);
        velocity.z = (tz - position.z) / frames;
        // Arrival checks in mode 2 begin after half the flight.
        timer = frames >> 1;
        lockedOn = false;
        receiverDelay = 0; defenderDelay = 0;
        // The target mark is shown at the aim point, with the receiver's threatLevel as its third
        // argument.
        Renderer.showTargetMark(tx, tz, receiver.threatLevel());
        setMode(2);
        targetIndex = receiverIdx;
    }

    // move toward a unit along z (mode 4)
    static final void snapTo(int unitIndex) {
        Unit target = RouteLoader.units[unitIndex];
        setMode(4);
        targetIndex = unitIndex;
        // n is the z gap over speed 156 in 8.8 fixed point. For example, a gap of 1560 gives n
        // 2560, which is 10 ticks.
        int n = (target.position.z - position.z << 8) / 156;
        position.y = 0;
        velocity.x = 0;
        // With F = n/256 ticks this gives about 256/F + 6F. For the example, (6553 + 15360) >> 8 =
        // 85.
        velocity.y = 16777216 / n - (n * -12 >> 1) >> 8;
        // Only z moves, at 156 per tick, and mode 4 hands over when the object comes within 192 of
        // the target.
        velocity.z = 156;
    }

    // launch from a unit in a random direction (mode 1)
    static final void fumble(int unitIndex) {
        Unit unit = RouteLoader.units[unitIndex];
        // The object is released from its holder before its position is copied from the unit, so
        // it starts 320 above that unit.
        RouteLoader.setBallHolder(-1);
        position.x = unit.position.x;
        position.y = unit.position.y + 320;
        position.z = unit.position.z;
        setMode(1);
        RouteLoader.setPendingState(6);
        timer = 10;
        // update is frozen while suspendCount is nonzero, and pickup needs 10 more physics ticks
        // after that.
        RouteLoader.suspendCount = 40;
        // Eight directions come from the low three bits of a random byte. Each dirX/dirZ entry is
        // scaled by a rate of 55..105 over 256, and vertical speed starts at 0, so the object just
        // falls.
        int angle = RouteLoader.randomByte() & 7;
        int rate  = RouteLoader.randomRange(55, 105);
        velocity.x = Geometry.dirX[angle] * rate >> 8;
        velocity.y = 0;
        velocity.z = Geometry.dirZ[angle] * rate >> 8;
    }

    // glide from thrower toward where a moving receiver will be (mode 8)
    static final void pitchTo(int throwerIndex, int receiverIdx) {
        // A pending result cancels the pitch before anything changes.
        if (!RouteLoader.hasNoResult()) return;
        RouteLoader.setBallHolder(-1);
        if (RouteLoader.quarterbackTeam == 0) RouteLoader.setControlled(-1);
        setMode(8);
        targetIndex = receiverIdx;
        Unit thrower = RouteLoader.units[throwerIndex];
        Unit receiver = RouteLoader.units[receiverIdx];
        position.x = thrower.position.x;
        position.y = thrower.position.y + 256;
        position.z = thrower.position.z;
        int dist = Geometry.isqrt(Geometry.distanceSq(thrower.position.x, thrower.position.z, receiver.position.x, receiver.position.z));
        // The lead uses 196 per tick and the receiver's raw velocity without getSpeed scaling. The
        // frame count is at least 1.
        int ahead = dist / 196;
        int distAhead = Geometry.isqrt(Geometry.distanceSq(thrower.position.x, thrower.position.z, receiver.position.x + ahead * receiver.velocity.x, receiver.position.z + ahead * receiver.velocity.z));
        int n = distAhead < 196 ? 1 : distAhead / 196;
        int tx = receiver.position.x + n * receiver.velocity.x;
        int tz = receiver.position.z + n * receiver.velocity.z;
        velocity.x = (tx - position.x) / n;
        // vy = 6n for even n cancels the 6n² drop over n ticks, so the object comes back to its
        // launch height of 256 above the thrower.
        velocity.y = 12 * (n / 2);
        velocity.z = (tz - position.z) / n;
        stepCount = n;
    }

    // launch from a unit toward a random point (mode 128)
    static final void punt(Unit kicker) {
        // puntTarget becoming the kicker's index marks the play as a punt for the pickup branch
        // and for giveTo.
        RouteLoader.kickerIndex = RouteLoader.puntTarget = kicker.index;
        // The landing z is measured from position.z before position is moved to the kicker, 35 to
        // 45 steps of 192 toward -z.
        int landZ = position.z - RouteLoader.randomRange(35, 45) * 192;
        int dx = 0;
        if ((kicker.flags & 1048576) != 0) dx = -4160;
        else if ((kicker.flags & 524288) != 0) dx = 4160;
        RouteLoader.resetSpeed();
        RouteLoader.setBallHolder(-1);
        setMode(128);
        kicker.role = 6;
        position.x = kicker.position.x;
        position.y = 0;
        position.z = kicker.position.z;
        int tx = dx + RouteLoader.randomRange(0, (12 - kicker.profile.kickAccuracy) * 192 / 2) * (RouteLoader.randomBoolean() ? -1 : 1);
        int stepZ = RouteLoader.randomRange(128, 192);
        // vy = n*6 returns the object to the ground after n ticks, and timer = n blocks pickup
        // until then.
        int n = Math.abs(landZ - position.z) / stepZ;
        velocity.x = (tx - position.x) / n;
        velocity.y = n * 12 >> 1;
        velocity.z = (landZ - position.z) / n;
        timer = n; RouteLoader.nextPlayType = 6;
        targetX = tx; targetY = landZ;
        targetIndex = -1;
        int other = Config.possession ^ 1;
        // When the opponent's play is a punt play, the last unit of the other side (index other*11
        // + 10) becomes the target. When possession is 1, it is also made controlled with role 6.
        if (RouteLoader.isPuntPlay(RouteLoader.getOpponentPlay())) {
            targetIndex = other * 11 + 11 - 1;
            if (Config.possession == 1) { RouteLoader.setControlled(targetIndex); RouteLoader.getControlled().role = 6; }
        }
        // placeReturner runs even with no target, in which case it only shows the mark.
        placeReturner();
    }

    // launch from the lead unit toward a random point (mode 256)
    static final void kickFieldGoal() {
        boolean center = true;
        int dx = 0;
        int bias = 67 + Config.line / 192;
        int roll = RouteLoader.randomRange(0, 255);
        if (bias > 50) { if (roll < 192) center = false; }
        else if (bias > 45) { if (roll < 128) center = false; }
        else if (bias > 40) { if (roll < 65) center = false; }
        // The depth is random within ±2 steps of 192 around the side's kick range, offset by line
        // - 1920. Centred kicks go 960 further toward -z, and off-centre ones aim at x ±1920.
        int tz = RouteLoader.randomRange(-(RouteLoader.getKickRange(Config.possession) + 2) * 192, -(RouteLoader.getKickRange(Config.possession) - 2) * 192)
            + Config.line - 1920;
        if (center) { tz -= 960; }
        else { dx = 1920 * (RouteLoader.randomBoolean() ? 1 : -1); }
        // The holder is read before setBallHolder(-1) clears it, so its position can still be used
        // as the start.
        Unit holder = RouteLoader.getBallHolder();
        RouteLoader.resetSpeed();
        RouteLoader.setBallHolder(-1);
        setMode(256);
        holder.role = 6;
        position.x = holder.position.x;
        position.y = 0;
        position.z = holder.position.z;
        int stepZ = RouteLoader.randomRange(192, 256);
        int n = Math.abs(tz - position.z) / stepZ;
        // The x velocity aims at the absolute x dx rather than an offset from the holder. vy = 6n
        // again lands after n ticks.
        velocity.x = (dx - position.x) / n;
        velocity.y = n * 12 >> 1;
        velocity.z = (tz - position.z) / n;
        timer = n;
    }

    // hand over to a unit and go idle (mode 0)
    static final void giveTo(Unit unit) {
        int lastMode = mode;
        // A pickup from a loose or punted flight by the side other than quarterbackTeam counts as
        // a turnover, except in playType 1 or on an onside kick.
        if (Config.playType != 1 && (lastMode == 1 || lastMode == 128)
                && unit.side != RouteLoader.quarterbackTeam && !RouteLoader.isOnsideKick()) {
            ++RouteLoader.turnovers;
        }
        RouteLoader.giveBallTo(unit.index);
        unit.beginTurn();
        // An arrival by snapTo keeps the current speed setting.
        if (lastMode != 4) RouteLoader.resetSpeed();
        setMode(0); targetIndex = -1;
        // Pickups from modes 1, 64 and 128 reset roles and hide the aim mark.
        if (lastMode == 1 || lastMode == 64 || lastMode == 128) {
            RouteLoader.resetRoles();
            RouteLoader.nextPlayType = 8;
            Renderer.hideTargetMark();
        }
        // An onside recovery by the kicking side past z 1920 with no turnovers ends the play at
        // once with result 2 at the mirrored z. It returns before catchTick is recorded.
        if (RouteLoader.isOnsideKick() && unit.side == RouteLoader.units[RouteLoader.kickerIndex].side
                && position.z > 1920 && RouteLoader.turnovers == 0) {
            RouteLoader.setResult(2, position.x, -position.z);
            return;
        }
        // A catch from a throw or pitch by a unit out of bounds raises result 6 at that unit's
        // spot.
        if (lastMode == 2 || lastMode == 8) if (!unit.isInBounds()) RouteLoader.setResult(6, unit.position.x, unit.position.z);
        if (lastMode == 2) RouteLoader.carrierIndex = unit.index;
        catchTick = Ticker.ticks;
        if (Config.playType == 1) RouteLoader.kickCaught = true;
    }

    // back to mode 512 with both views hidden
    static final void reset() {
        setMode(512);
        shadowView.visible = ballView.visible = false;
        targetIndex = -1;
    }

    // set the mode; both views are visible unless the mode is 0
    static final void setMode(int newMode) {
        // This is the only place in the class, besides initialize and reset, that changes view
        // visibility, so entering mode 0 always hides both views.
        mode = newMode;
        boolean visible = newMode != 0;
        ballView.visible = visible; shadowView.visible = visible;
    }

    // unit being approached in modes 2, 4 and 8, else null
    static final Unit currentTarget() {
        switch (mode) {
            case 2:
            case 4:
            case 8:
                return RouteLoader.units[targetIndex];
            default:
                return null;
        }
    }

    // pass quality in mode 2, else 256
    static final int currentPassQuality() {
        if (mode == 2) {
            return passQuality;
        }
        return 256;
    }

    // scale factor stepped by currentPassQuality()
    static final int speedScale() {
        // Returns 256 at quality 256 or outside mode 2, 281 for 205..255, 307 for 128..204, and
        // 333 below that.
        if (currentPassQuality() >= 256) {
            return 256;
        }
        if (currentPassQuality() > 204) {
            return 281;
        }
        if (currentPassQuality() > 127) {
            return 307;
        }
        return 333;
    }

    // per-tick movement with gravity, out-of-bounds events and ground bounce
    private static void updatePhysics() {
        // The timer counts down even while the object rests.
        if (timer != 0) --timer;
        // When fully at rest on the ground, nothing moves and no events fire. Bounces zero small
        // speeds, so a bouncing object eventually stops here.
        if (velocity.x == 0 && velocity.y == 0 && velocity.z == 0 && position.y == 0) return;

        // Sound.scratch keeps the position from before this move, which the mode 256 bounds rule
        // below reads.
        Vec3 snapshot = Sound.scratch;
        snapshot.x = position.x;
        snapshot.y = position.y;
        snapshot.z = position.z;

        // per-frame position = prev + velocity − gravity (gravity accel is minus: −12)
        int vx = velocity.x, vy = velocity.y - 6, vz = velocity.z;
        int accY = -12;
        if (RouteLoader.speedScaled) {
            vx = vx * RouteLoader.speedPercent / 100;
            vy = vy * RouteLoader.speedPercent / 100;
            vz = vz * RouteLoader.speedPercent / 100;
            accY = -12 * RouteLoader.speedPercent / 100;
        }
        position.x += vx;
        position.y += vy;
        position.z += vz;
        velocity.y += accY;

        // low in mode 256/128 near a flagged unit of the other side → switch to mode 1
        if (RouteLoader.hasNoResult() && (mode == 256 || mode == 128) && position.y < 640) {
            int end = (RouteLoader.quarterbackTeam ^ 1) * 11 + 11;
            for (int i = (RouteLoader.quarterbackTeam ^ 1) * 11; i < end; ++i) {
                if (RouteLoader.units[i].isFlagged() && RouteLoader.units[i].distanceSqToPlayer() < 409600) {
                    if (RouteLoader.quarterbackTeam == 1) { RouteLoader.setControlled(i); }
                    setMode(1);
                    velocity.x = RouteLoader.randomRange(-175, 175);
                    velocity.y = 100;
                    velocity.z = RouteLoader.randomRange(-175, 175);
                    RouteLoader.setPendingState(6);
                    RouteLoader.nextPlayType = 6;
                    timer = 50;
                    break;
                }
            }
        }

        // left the field bounds → raise an event
        if (RouteLoader.hasNoResult() && mode != 512) {
            if (position.x > 5120 || position.x < -5120 || position.z > 11520 || position.z < -11520) {
                int evt = 6;
                switch (mode) {
                    case 256: {
                        // A field-goal flight that was low (under 640) or outside ±592 in x on the
                        // previous tick gives 8, and otherwise 7.
                        if (snapshot.y < 640 || snapshot.x < -592 || snapshot.x > 592) evt = 8;
                        else evt = 7;
                        break;
                    }
                    case 1: {
                        // A loose object leaving at the side, within ±9600 in z, gives 2. The play
                        // flag bit 2 of the team in possession adds a turnover.
                        if (position.z <= 9600 && position.z >= -9600) {
                            evt = 2;
                            if ((RouteLoader.playSlots[Config.possession].playFlags & 2) != 0) ++RouteLoader.turnovers;
                            break;
                        }
                        boolean ahead = RouteLoader.quarterbackTeam != Config.possession;
                        boolean front = position.z <= 0;
                        // Past an end, the result depends on whether that end matches the side not
                        // on quarterbackTeam: a match gives 9 in playType 1 and 5 otherwise, and a
                        // mismatch gives 9 and may add a turnover.
                        if (ahead == front) evt = Config.playType == 1 ? 9 : 5;
                        else {
                            evt = 9;
                            if ((RouteLoader.playSlots[Config.possession].playFlags & 2) != 0) ++RouteLoader.turnovers;
                        }
                        break;
                    }
                    case 64: {
                        Renderer.hideTargetMark();
                        evt = position.z > 9600 ? 9 : 2;
                        break;
                    }
                    case 128: {
                        Renderer.hideTargetMark();
                        // A punt leaving the field flips possession away from quarterbackTeam and
                        // counts a turnover, with 9 past -9600 in z and 2 otherwise.
                        RouteLoader.setPossession(RouteLoader.quarterbackTeam ^ 1);
                        RouteLoader.resetRoles();
                        ++RouteLoader.turnovers;
                        evt = position.z < -9600 ? 9 : 2;
                        break;
                    }
                }
                // A throw in mode 2 raises nothing here; its landing is handled by the ground rule
                // below.
                if (mode != 2) RouteLoader.setResult(evt, position.x, position.z);
            }
        }

        // ground bounce (altitude clamp + scatter)
        if (position.y < 0) {
            position.y = 0;
            // Bounce shaping applies only to kicks and punts (modes 128, 64 and 256).
            boolean bounce = mode == 128 || mode == 64 || mode == 256;
            if (mode == 256 && RouteLoader.hasNoResult()) RouteLoader.setResult(8, position.x, position.z);
            // Modes 256, 512 and 1 keep their mode. A throw or a deflection landing raises result
            // 6 and becomes loose (mode 1), while kicks and snap arrivals become loose without a
            // result. Any other mode returns without scattering.
            switch (mode) {
                case 256:
                case 512:
                case 1: break;
                case 2: Renderer.hideTargetMark(); // fall through
                case 16: RouteLoader.setResult(6, position.x, position.z); // fall through
                case 128: case 64: case 4:
                    setMode(1);
                    break;
                default: return;
            }
            // scale each velocity component randomly (y is reversed)
            int pctX = RouteLoader.randomRange(45, 125);
            velocity.x = velocity.x * pctX / 100;
            int pctY = RouteLoader.randomRange(-45, -20);
            velocity.y = velocity.y * pctY / 100;
            int pctZ = RouteLoader.randomRange(45, 125);
            velocity.z = velocity.z * pctZ / 100;
            if (bounce) {
                switch (RouteLoader.randomRange(0, 7)) {
                    case 0: velocity.z = -velocity.z; velocity.z /= 5; break;
                    case 1: velocity.z /= 5; break;
                    case 2: case 3: case 4: case 5: velocity.z /= 3; break;
                }
                switch (RouteLoader.randomRange(0, 3)) {
                    case 1: case 2: velocity.x /= 3; break;
                    case 3: velocity.x = -velocity.x; velocity.x /= 5; break;
                }
            } else {
                if (RouteLoader.randomBoolean()) { velocity.x = -velocity.x; velocity.x /= 3; }
                if (RouteLoader.randomBoolean()) { velocity.z = -velocity.z; velocity.z /= 3; }
            }
            // Speeds under 5 are zeroed so that repeated bounces die out.
            if (Math.abs(velocity.x) < 5) velocity.x = 0;
            if (Math.abs(velocity.y) < 5) velocity.y = 0;
            if (Math.abs(velocity.z) < 5) velocity.z = 0;
            Renderer.hideTargetMark();
        }
    }

    // fly off in a random direction, remembering the unit
    private static void deflect(Unit defender) {
        setMode(16);
        targetIndex = -1;
        velocity.x = RouteLoader.randomRange(-150, 150);
        velocity.y = RouteLoader.randomRange(-75, 64);
        // Unlike the random fly-off in mode 2, the z speed here is always positive. The defender's
        // index is left in RouteLoader.defenderIndex.
        velocity.z = RouteLoader.randomRange(75, 150);
        RouteLoader.defenderIndex = defender.index;
        timer = 10000;
    }

    // send the target unit to a jittered spot near the aim point and show the aim point
    private static void placeReturner() {
        // The target unit is sent about 864 from the aim point. Spots past the field limits are
        // pulled back inside to ±4800 or ±11200.
        if (targetIndex != -1) {
            Unit u = RouteLoader.units[targetIndex];
            int tx = targetX, tz = targetY;
            if (tx < 0) {
                tx += RouteLoader.randomRange(864, 864);
                tz += RouteLoader.randomRange(864, 864);
            } else {
                tx += RouteLoader.randomRange(-864, 864);
                tz += RouteLoader.randomRange(-864, 864);
            }
            if (tx < -5120)  tx = -4800;
            if (tx > 5120)   tx = 4800;
            if (tz < -11520) tz = -11200;
            if (tz > 11520)  tz = 11200;
            u.setPosition(tx, tz);
        }
        // The mark always shows the aim point itself, without the offset applied to the unit's
        // spot.
        Renderer.showTargetMark(targetX, targetY, 0);
    }
}
