/*
 * Steers one unit per frame by turning a route script and a mode state machine into a target point
 * and a pending input code on that unit. tick() first runs opcodes from the int array that
 * setAction() chose, until one ends the frame. It then runs the branch for the current mode, which
 * may hand over to another mode in the same frame, and finally turns targetX/targetZ,
 * arrivalRadius and steerLimit into entity.pendingAction. setAction() must load a script before
 * tick() runs, because reset() clears it and tick() indexes it directly. The static scratch
 * objects are shared by every instance, and pickTarget() writes claims into the shared
 * RouteLoader.pairIds table.
 */
package unnamed;

/**
 * Navigator for a single unit. Each frame it runs the unit's route
 * script and then a mode state machine that picks a steering target
 * and the action to issue to the unit.
 */
public final class UnitAi {
	/**
	 * Input codes issued when a pass is chosen, selected by passIndex; choosePass() and
	 * pickRandomReceiver() store a position within RouteLoader.receiverIds there, from 0 to 3.
	 */
	private static int[] passKeys = {
	 4096,  131072,     128,  262144
	};
	
    /**
     * The unit being steered; tick() reads its position throughout and writes the frame's result
     * into its pendingAction and hasPending fields.
     */
    private Unit entity;
    /**
     * Route opcodes chosen by setAction() from the RouteLoader route tables, read at scriptPos;
     * each opcode is a value from 4096 upward followed by its operand words, and reset() leaves
     * this null until setAction() loads a route.
     */
    private int[] script;
    private int scriptPos = 0;

    /** Current navigator mode. */
    int mode;
    /** Sub-state within the current mode. */
    int subMode;
    /** Frame counter for the current mode. Reset to 0 on every mode
     *  transition. */
    private int modeTicks;
    /** Left edge of the target area; some modes reuse it as a counter
     *  or a slot index. */
    private int boundLeft;
    /** Right edge of the target area; some modes reuse it as a flag. */
    private int boundRight;
    /** Top edge of the target area. */
    private int boundTop;
    /** Bottom edge of the target area. */
    private int boundBottom;
    /** Slot of the unit currently targeted. */
    private int targetIndex;
    /** Frames left to keep following {@link #targetIndex}. */
    private int waitTicks;
    /** X coordinate of the navigator's destination. */
    int targetX;
    /** Z coordinate of the navigator's destination. */
    int targetZ;
    /** Arrival radius for the current steering target. */
    private int arrivalRadius;
    /** Distance within which the current heading is kept. */
    private int steerLimit;
    /** True once the unit is within the arrival radius of the target. */
    private boolean arrived;
    /** Frames since the heading was last changed. */
    private int steerCounter;
    /** Z offset used when following a unit. */
    private int offset;
    /**
     * handOff() skips responders with this set when it lets the other side react; here only
     * reset() and setAction(1, ...) clear it.
     */
    boolean reserved;
    /**
     * In mode 4, while set, the followed unit's z is copied without offset as long as it stays at
     * or beyond Config.line - 960; on the first frame it drops below, the flag clears and
     * computeOffset() applies from then on.
     */
    boolean lowered;
    /** True when a pass key should be issued this frame. */
    private boolean throwPass;
    /** Index into {@link #passKeys} for the pass key. */
    private int passIndex;
    /** True when the fire action should be issued this frame. */
    private boolean pressFire;

    /** Sub-step within the current mode. */
    int phase;
    /** Index of a focus entity for the current phase. */
    int focusId;
    /**
     * Set by setAction(2, ...) in mode 4, and in modes 10 and 11 when pickTarget() finds a unit in
     * phase 13; those modes keep covering and call setAction(8, 0) on the first frame the followed
     * unit is no longer in phase 13. It also shortens the wait set at the end of setAction() by 3
     * frames.
     */
    private boolean interrupted;

    // ---- shared static scratch objects ----
    private static Point targetPoint = new Point();
    /**
     * Scratch objects shared by every instance and reused from call to call; the two sort arrays
     * hold four entries to match the four receiver slots copied into them.
     */
    private static Point directionOffset = new Point();
    private static Point probePoint = new Point();
    private static int[] scratchInt = new int[1];
    private static Point originPoint = new Point();
    private static Point bestPair = new Point();
    private static int[] sortedDistances = new int[4];
    private static int[] sortedIndices = new int[4];
    private static Point centerPoint = new Point();
    private static Point nearestTarget = new Point();

    /**
     * Only stores the unit; every other field starts at its Java default, and setAction() must
     * load a script before the first tick().
     */
    public UnitAi(Unit entity) {
        this.entity = entity;
    }

    /** Reset all navigator state. */
    final void reset() {
        mode = 0;
        subMode = 0;
        focusId = 0;
        passIndex = 0;
        offset = 0;
        steerLimit = 0;
        arrivalRadius = 0;
        steerCounter = 0;
        waitTicks = 0;
        targetIndex = 0;
        boundBottom = 0;
        boundTop = 0;
        boundRight = 0;
        boundLeft = 0;
        modeTicks = 0;
        script = null;
        interrupted = pressFire = arrived = lowered = reserved = throwPass = false;
        phase = 0;
        // Targeting the current position with arrivalRadius 0 gives a squared distance of 0 <= 0,
        // so the unit counts as arrived and the steering step issues no new pending direction
        // until a script or mode sets a target.
        targetX = entity.position.x;
        targetZ = entity.position.z;
    }

    /**
     * Drive the current action one frame.
     */
    final void tick() {
        // Counts passes through the mode loop below; modes that switch mode set done to false and
        // rerun in the same frame. After 100 passes each further pass calls setAction(10, 0),
        // which for arg 0 loads baseRoutes[0] and selects mode 1, and mode 1 always ends the loop.
        int iterations = 0;
        // Cleared every frame so a pass or fire input is only issued on the frame that decides it.
        throwPass = false;
        pressFire = false;
        // Computed before the script runs so the waiting opcodes 4099, 4100 and 4118 see this
        // frame's position; it is computed again after the modes change the target.
        arrived = Geometry.distanceSq(entity.position.x, entity.position.z, targetX, targetZ) <= arrivalRadius;

        // Any mode other than 1 is forced into mode 1 when RouteLoader.hasNoResult() is false and
        // either randomRange(0, 20) returns 0 or the camera is in mode 256; setMode() also clears
        // subMode and phase.
        if (mode != 1 && !RouteLoader.hasNoResult() && (RouteLoader.randomRange(0, 20) == 0 || CameraController.mode == 256)) {
            setMode(1);
        }

        // Phase 14 is a pause started by opcode 4108: focusId counts down by 63 per frame and the
        // rest of tick(), including steering and the modeTicks increment, is skipped. Example:
        // operand 200 gives 137, 74, 11 and then -52, so the fourth frame resets phase and focusId
        // but still returns, and normal ticks resume on the fifth.
        if (phase == 14) {
            focusId -= 63;
            if (focusId <= 0) {
                phase = 0;
                focusId = 0;
            }
            return;
        }

        // run script opcodes until one of them stops the script for this frame
        boolean scriptDone = false;
        // Each case either continues with the next opcode in the same frame or breaks, which ends
        // the script for this frame. Waiting opcodes break without moving scriptPos, so they are
        // tested again next frame; operand words follow their opcode and are consumed with it.
        while (!scriptDone) {
            switch (script[scriptPos]) {
            // Waits until RouteLoader.matchState reaches 4.
            case 4096:
                if (RouteLoader.matchState == 4) {
                    scriptPos += 1;
                    continue;
                }
                break;

            // Two operands, each scaled by 64 (shift by 6): the first moves the target back in z,
            // the second sideways in x. Example: at (100, 1000) with operands 2 and 3 the target
            // becomes x 292, z 872. Clearing arrived makes a following 4099 wait at least until
            // the next frame.
            case 4097:
                scriptPos += 1;
                targetZ = entity.position.z - (script[scriptPos++] << 6);
                targetX = entity.position.x + (script[scriptPos++] << 6);
                arrivalRadius = 6773;
                steerLimit = 4153;
                arrived = false;
                continue;

            // Three operands col, row and amount; the opcode consumes four words whichever branch
            // runs. For a unit whose role is not 4, the unit named in coverageIds for its facing
            // may be redirected; for role 4 with col 0, rows 1 and 2 select a teammate to hand off
            // to.
            case 4098: {
                int col = script[scriptPos + 1];
                int row = script[scriptPos + 2];
                int amount = script[scriptPos + 3];

                if (entity.role != 4) {
                    int defenderId = RouteLoader.coverageIds[entity.facing];
                    if (defenderId != -1 && defenderId < 22) {
                        Unit defender = RouteLoader.units[defenderId];
                        // The chance is compared with randomByte(): amount times this unit's table
                        // value 6 times the defender's table value 7, shifted right by 16.
                        // Example: 128 x 256 x 256 >> 16 = 128, halved to 64 when
                        // Config.possession is 0.
                        int chance = amount * entity.getTableValue(6, false) * defender.getTableValue(7, true) >> 16;

                        if (Config.possession == 0) {
                            chance /= 2;
                        }

                        UnitAi defenderAi = defender.navigator;
                        // Only a defender in mode 4 that can hide is redirected; setting its
                        // boundLeft to 1 makes mode 4 hold this point, counting frames in
                        // boundLeft, until it arrives.
                        if (defenderAi.entity.canHide(true) && defenderAi.mode == 4
                                && RouteLoader.randomByte() <= chance) {
                            defenderAi.boundLeft = 1;
                            defenderAi.targetX = entity.position.x + (row << 6);
                            defenderAi.targetZ = entity.position.z + (-col << 6);
                            defenderAi.arrived = false;
                        }
                    }
                } else if (col == 0) {
                    // Searches the quarterback team's 11 slots for the first unit whose rosterSlot
                    // lies in [rosterFrom, rosterTo): row 1 wants rosterSlot 2 and row 2 wants 3,
                    // while other rows do nothing.
                    int targetSlot = 11 * RouteLoader.quarterbackTeam;
                    int slotEnd = targetSlot + 11;
                    int rosterTo = 0;
                    int rosterFrom = 0;
                    boolean found = true;

                    switch (row) {
                    case 1:
                        rosterFrom = 2;
                        rosterTo = 3;
                        break;
                    case 2:
                        rosterFrom = 3;
                        rosterTo = 4;
                        break;
                    default:
                        found = false;
                        break;
                    }

                    if (found) {
                        while (targetSlot != slotEnd) {
                            Unit candidate = RouteLoader.units[targetSlot];
                            if (candidate.stats.rosterSlot >= rosterFrom && candidate.stats.rosterSlot < rosterTo) {
                                break;
                            }
                            targetSlot++;
                        }
                        if (targetSlot != slotEnd) {
                            // boundLeft keeps the chosen slot, and boundRight 1 sends handOff() to
                            // its branch where units of the other side react instead of the ball
                            // being given directly.
                            boundLeft = targetSlot;
                            boundRight = 1;

                            int dirToTarget = entity.angleToUnit(boundLeft);
                            int targetFacing = RouteLoader.units[boundLeft].sprite.facing;
                            // The handoff animation uses handoffScripts[1] only when the direction
                            // to the receiver is outside 1 to 3 and the receiver faces 5, 6 or 7,
                            // and index 0 otherwise; opcode 4122 applies the same rule.
                            int codeIdx = 0;
                            if (dirToTarget != 1 && dirToTarget != 2 && dirToTarget != 3
                                    && (targetFacing == 7 || targetFacing == 6 || targetFacing == 5)) {
                                codeIdx = 1;
                            }
                            entity.sprite.startScript(RouteLoader.handoffScripts[codeIdx]);
                        }
                    }
                }

                scriptPos += 4;
                continue;
            }

            // Waits until the unit is within arrivalRadius of its target.
            case 4099:
                if (arrived) {
                    scriptPos += 1;
                    continue;
                }
                break;

            // Never advances, so the script stays here for good; each frame that finds the unit
            // arrived picks a new x from randomRange(-4864, 4864) and keeps the old z.
            case 4100:
                if (arrived) {
                    targetX = RouteLoader.randomRange(-4864, 4864);
                }
                break;

            // Switches to the mode given by the operand; setMode() also clears subMode, modeTicks
            // and phase.
            case 4101:
                scriptPos += 1;
                setMode(script[scriptPos++]);
                continue;

            case 4102:
                scriptPos += 1;
                subMode = script[scriptPos++];
                continue;

            // Opcodes 4103 to 4105 set chaseState to 1, 2 or 3 and take the timer from their
            // single operand.
            case 4103:
                scriptPos += 1;
                entity.chaseState = 1;
                entity.chaseTimer = script[scriptPos++];
                continue;

            case 4104:
                scriptPos += 1;
                entity.chaseState = 2;
                entity.chaseTimer = script[scriptPos++];
                continue;

            case 4105:
                scriptPos += 1;
                entity.chaseState = 3;
                entity.chaseTimer = script[scriptPos++];
                continue;

            case 4106:
                scriptPos++;
                boundLeft = Config.hashOffset + (script[scriptPos++] << 6);
                boundRight = Config.hashOffset + (script[scriptPos++] << 6);
                if (RouteLoader.formationSide != 1) {
                    boundLeft = -boundLeft;
                    boundRight = -boundRight;
                }
                boundTop = Config.line - (script[scriptPos++] << 6);
                boundBottom = Config.line - (script[scriptPos++] << 6);
                // Each edge is clamped on its outer side only: x into [-5120, 5120] and z into
                // [-11520, 11520].
                if (boundLeft < -5120) {
                    boundLeft = -5120;
                }
                if (boundRight > 5120) {
                    boundRight = 5120;
                }
                if (boundTop > 11520) {
                    boundTop = 11520;
                }
                if (boundBottom < -11520) {
                    boundBottom = -11520;
                }
                continue;

            // One operand scaled by 64; computeOffset() later clamps it to [-960, 512], so the
            // value 256 set by setAction(1, ...) stays as it is.
            case 4107:
                scriptPos += 1;
                offset = script[scriptPos++] << 6;
                continue;

            // Starts the phase 14 countdown with its operand, steps past the operand and ends the
            // frame; the pause at the top of tick() then skips the script until the countdown runs
            // out.
            case 4108:
                phase = 14;
                focusId = script[++scriptPos];
                scriptPos += 1;
                break;

            // Never advances, so the script stops here on every later frame while the mode machine
            // keeps running.
            case 4109:
                break;

            // Accepted without effect: this group skips the opcode and two operands, the next
            // group skips only the opcode, and 4117, 4120 and 4141 skip one operand.
            case 4110:
            case 4112:
            case 4114:
            case 4115:
            case 4116:
                scriptPos += 3;
                continue;

            case 4111:
            case 4113:
            case 4121:
                scriptPos += 1;
                continue;

            case 4117:
            case 4120:
            case 4141:
                scriptPos += 2;
                continue;

            case 4118:
                if (arrived) {
                    targetZ = RouteLoader.randomRange(Config.line + 960, Math.min(Config.line + 9600, 10944));
                }
                break;

            // Issues the first pass key (passIndex 0) this frame and carries on with the next
            // opcode.
            case 4119:
                throwPass = true;
                passIndex = 0;
                scriptPos += 1;
                continue;

            // Waits while the unit neither holds the ball nor has a finished sprite script. The
            // operand is a slot within the quarterback team's 11, and boundRight 0 tells handOff()
            // to give the ball directly.
            case 4122: {
                if (RouteLoader.ballHolder != entity.index && !entity.sprite.isFinished()) {
                    break;
                }
                scriptPos += 1;
                boundLeft = script[scriptPos++] + 11 * RouteLoader.quarterbackTeam;

                int dirToTarget = entity.angleToUnit(boundLeft);
                int targetFacing = RouteLoader.units[boundLeft].sprite.facing;
                int codeIdx = 0;
                if (dirToTarget != 1 && dirToTarget != 2 && dirToTarget != 3
                        && (targetFacing == 7 || targetFacing == 6 || targetFacing == 5)) {
                    codeIdx = 1;
                }

                entity.sprite.startScript(RouteLoader.handoffScripts[codeIdx]);
                boundRight = 0;
                continue;
            }

            // Waits until the sprite's tick count goes negative.
            case 4123:
                if (entity.sprite.ticks < 0) {
                    scriptPos += 1;
                    continue;
                }
                break;

            // Selector 0 to 5 picks which field takes the value operand; any other selector skips
            // the value, so the opcode always consumes three words.
            case 4124:
                switch (script[++scriptPos]) {
                case 0:
                    boundLeft = script[++scriptPos];
                    break;
                case 1:
                    boundRight = script[++scriptPos];
                    break;
                case 2:
                    boundTop = script[++scriptPos];
                    break;
                case 3:
                    boundBottom = script[++scriptPos];
                    break;
                case 4:
                    targetIndex = script[++scriptPos];
                    break;
                case 5:
                    waitTicks = script[++scriptPos];
                    break;
                default:
                    scriptPos += 1;
                    break;
                }
                scriptPos += 1;
                continue;

            // Waits until the current mode equals the operand.
            case 4125:
                if (mode == script[scriptPos + 1]) {
                    scriptPos += 2;
                    continue;
                }
                break;

            // The operand plus 10 indexes RouteLoader.lineZones. A lane is only chosen outside
            // mode 1; in mode 1 the operand is consumed and nothing else changes.
            case 4126: {
                scriptPos += 1;
                int zoneOffset = script[scriptPos++];
                int lane = zoneOffset + 10;

                if (mode != 1) {
                    int distCenter = RouteLoader.nearestOpponentDistance(entity.side, RouteLoader.lineZones[lane], Config.line);
                    int laneWest = lane - 2;
                    int laneEast = lane + 2;
                    int distWest = 0;
                    int distEast = 0;
                    int pick = lane;

                    // Lanes two places away are probed only when the centre lane's opponent
                    // distance is below 145924, and the centre is then penalised by 16129.
                    // Otherwise distWest and distEast stay 0, and the positive centre distance
                    // can't be below them, so the centre lane is kept.
                    if (distCenter < 145924) {
                        distWest = RouteLoader.nearestOpponentDistance(entity.side, RouteLoader.lineZones[laneWest], Config.line);
                        distEast = RouteLoader.nearestOpponentDistance(entity.side, RouteLoader.lineZones[laneEast], Config.line);
                        distCenter += 16129;
                    }

                    // When the penalised centre distance is below either neighbour's, the unit
                    // shifts east if the west distance is below the east one and the lane is below
                    // 9, or else west if the centre is below the west distance. Example: centre
                    // 100000 + 16129, west 90000 and east 200000, with the lane below 9, give the
                    // east lane.
                    if (distCenter < distWest || distCenter < distEast) {
                        if (distWest < distEast && lane < 9) {
                            pick = laneEast;
                        } else if (distCenter < distWest && lane > -9) {
                            pick = laneWest;
                        }
                    }

                    // The target is the chosen lane on the line; phase 12 is what mode 8 sub-mode
                    // 1 waits for together with arrival before evading.
                    targetX = RouteLoader.lineZones[pick];
                    targetZ = Config.line;
                    subMode = 1;
                    phase = 12;
                    arrived = false;
                    steerLimit = 4153;
                    arrivalRadius = 6773;
                }
                continue;
            }

            // Stores a lane x in boundTop and a z just past the line in boundBottom; mode 2
            // sub-mode 1 reads this pair as its target point until the unit reaches Config.line.
            // The smaller radii make arrival stricter than the usual 6773 and 4153.
            case 4127: {
                scriptPos += 1;
                int idx = script[scriptPos++] + 10;
                boundTop = RouteLoader.lineZones[idx];
                boundBottom = Config.line + 192;
                steerLimit = 2076;
                arrivalRadius = 3386;
                phase = 3;
                subMode = 1;
                continue;
            }

            // Opcodes 4128 and 4129 set or clear the unit flag given by their operand.
            case 4128:
                scriptPos += 1;
                entity.setFlag(script[scriptPos++]);
                continue;

            case 4129:
                scriptPos += 1;
                entity.clearFlag(script[scriptPos++]);
                continue;

            // Registers the unit with RouteLoader as a receiver and moves on.
            case 4131:
                RouteLoader.addReceiver(entity);
                scriptPos += 1;
                continue;

            // Waits until this unit is the ball holder.
            case 4132:
                if (RouteLoader.ballHolder == entity.index) {
                    scriptPos += 1;
                    continue;
                }
                break;

            // Opcodes 4133 to 4140 each set a fixed target on one or both axes, step past the
            // opcode and end the frame, so the script resumes on the next frame.
            case 4133:
                targetZ = -12800;
                scriptPos += 1;
                break;

            case 4134:
                targetZ = -12800;
                targetX = 10240;
                scriptPos += 1;
                break;

            case 4135:
                targetX = 6400;
                scriptPos += 1;
                break;

            case 4136:
                targetZ = 12800;
                targetX = 12800;
                scriptPos += 1;
                break;

            case 4137:
                targetZ = 12800;
                scriptPos += 1;
                break;

            case 4138:
                targetZ = 12800;
                targetX = -12800;
                scriptPos += 1;
                break;

            case 4139:
                targetX = -6400;
                scriptPos += 1;
                break;

            case 4140:
                targetZ = -12800;
                targetX = -12800;
                scriptPos += 1;
                break;

            // Unknown words are skipped until a value from 4096 to 4140 is found, and the frame
            // ends there.
            default:
                while (script[scriptPos] < 4096 || script[scriptPos] >= 4141) {
                    scriptPos++;
                }
                break;
            }
            scriptDone = true;
        }

        // A bursting unit of the side without possession skips the mode machine and aims 64 units
        // along burstFacing; with radius and steer limit 0, neither arrival nor the keep-heading
        // rule applies while any distance remains.
        boolean done = false;
        if (entity.isBursting() && entity.side != Config.possession) {
            int dir = entity.burstFacing;
            entity.sprite.lastDirection = dir;
            entity.sprite.facing = dir;
            targetX = entity.position.x + 64 * Geometry.dirX[dir];
            targetZ = entity.position.z + 64 * Geometry.dirZ[dir];
            arrivalRadius = 0;
            steerLimit = 0;
        } else {

        // A mode that hands over sets done to false and the loop runs the new mode in the same
        // frame; every other mode ends the loop.
        while (!done) {
            switch (mode) {
            // Mode 0 only moves to mode 1, and the loop ends, so mode 1 first runs on the next
            // frame.
            case 0:
                setMode(1);
                done = true;
                break;

            // Holds position: targeting itself with radius 0 gives distance 0, so the steering
            // step issues no pending direction.
            case 1:
                targetX = entity.position.x;
                targetZ = entity.position.z;
                arrivalRadius = 0;
                steerLimit = 0;
                done = true;
                break;

            case 2: {
                arrivalRadius = 6773;
                steerLimit = 4153;

                // While waitTicks, set by handOff(), runs down, the unit tracks targetIndex,
                // except that in sub-mode 1 or with no target it keeps its previous target.
                if (waitTicks != 0) {
                    waitTicks--;
                    if (subMode == 1 || targetIndex == -1) {
                        done = true;
                        break;
                    }
                    Vec3 p = RouteLoader.units[targetIndex].position;
                    targetX = p.x;
                    targetZ = p.z;
                    done = true;
                    break;
                }

                if (RouteLoader.ballHeld) {
                    Unit focus = RouteLoader.getBallHolder();
                    // The z gap is multiplied by RouteLoader.getDirection(), so one sign test
                    // serves both values that method returns; relZ > 0 below counts as ahead.
                    int relZ = (entity.position.z - focus.position.z) * RouteLoader.getDirection();
                    int distSq = entity.distanceSqTo(RouteLoader.ballHolder);

                    // Sub-mode 1, from opcode 4127, aims at the point stored in boundTop and
                    // boundBottom until the unit's z reaches Config.line, and then uses the
                    // predicted intercept like sub-mode 0.
                    if (subMode == 1) {
                        targetPoint.x = boundTop;
                        targetPoint.y = boundBottom;
                        if (entity.position.z >= Config.line) {
                            subMode = 0;
                        }
                    }

                    if (subMode != 1) {
                        targetPoint.setFrom(focus.predictPosition(entity), true);
                    }

                    // The leader role is only allowed after 20 state frames and outside sub-mode
                    // 1.
                    boolean bypassed = RouteLoader.stateFrames >= 20 && subMode != 1;

                    // Engaged, or farther than 921600 and ahead, gives phase 2; nearer than 921600
                    // gives phase 3; exactly 921600, or farther while not ahead, leaves the choice
                    // to the team balance below.
                    if (entity.isEngaged) {
                        phase = 2;
                    } else if (distSq > 921600 && relZ > 0) {
                        phase = 2;
                    } else if (distSq < 921600) {
                        phase = 3;
                        if (subMode != 2 && subMode != 1) {
                            subMode = 0;
                        }
                    } else {
                        // count teammates in phase 3 and phase 4
                        int start = 11 * entity.side;
                        int end = start + 11;

                        int leaderCount = 0;
                        int chaserCount = 0;
                        boolean chaserAhead = false;
                        boolean leaderBehind = false;
                        for (int i = start; i < end; i++) {
                            Unit mate = RouteLoader.units[i];
                            switch (mate.navigator.phase) {
                            case 3:
                                if (!chaserAhead && RouteLoader.unitScores[i] > distSq) {
                                    chaserAhead = true;
                                }
                                chaserCount++;
                                break;
                            case 4:
                                if (!leaderBehind && RouteLoader.unitScores[i] < distSq) {
                                    leaderBehind = true;
                                }
                                leaderCount++;
                                break;
                            default:
                                break;
                            }
                        }

                        // Only plays with bit 0 or 1 of playFlags balance roles; otherwise the
                        // unit chases. Example: a side with no chasers makes this unit a chaser
                        // unless it is already a leader and a leader is behind; the last check
                        // leaves only phase 3 or 4.
                        if ((RouteLoader.currentPlay.playFlags & 1) != 0 || (RouteLoader.currentPlay.playFlags & 2) != 0) {
                            if (phase != 3 && (chaserCount == 0 || leaderCount > chaserCount + 1)) {
                                if (!leaderBehind || phase != 4) {
                                    phase = 3;
                                    subMode = 0;
                                }
                            } else if (bypassed && phase != 4
                                    && chaserCount > leaderCount + 1 && (!chaserAhead || phase != 3)) {
                                phase = 4;
                                subMode = 0;
                            }
                            if (phase != 3 && phase != 4) {
                                phase = 3;
                                subMode = 0;
                            }
                        } else {
                            phase = 3;
                            subMode = 0;
                        }
                    }

                    // In sub-mode 0 a lunge target is set when go holds within 147456, or by
                    // chance within 36864 (randomByte above 191) or within 147456 (above 249).
                    // That target is the holder, or the camera position jittered by up to two
                    // 64-unit steps when hasNoResult() is false. Sub-mode 2 then presses fire on
                    // the next frame and returns to 0.
                    switch (phase) {
                    case 2:
                    case 3:
                        if (subMode == 0) {
                            boolean go = ((!RouteLoader.hasNoResult() || (RouteLoader.ballHolder != -1 && (RouteLoader.getBallHolder().sprite.flags & 3072) != 0))
                                    && distSq < 1048576);

                            if (go && distSq < 147456 || (distSq < 36864 && RouteLoader.randomByte() > 191) || (distSq < 147456 && RouteLoader.randomByte() > 249)) {
                                targetPoint.x = focus.position.x;
                                targetPoint.y = focus.position.z;
                                if (!RouteLoader.hasNoResult()) {
                                    targetPoint.x = CameraController.position.x + (RouteLoader.randomRange(-2, 2) << 6);
                                    targetPoint.y = CameraController.position.z + (RouteLoader.randomRange(-2, 2) << 6);
                                }
                                subMode = 2;
                            }
                        } else if (subMode == 2) {
                            pressFire = true;
                            subMode = 0;
                        }
                        // The lunge target is used only on the frame it is chosen; on the next
                        // frame targetPoint already holds the predicted position again.
                        targetX = targetPoint.x;
                        targetZ = targetPoint.y;
                        break;
                    // Phase 4 shadows the holder's x and only closes in z once within 384 in x, so
                    // it first moves sideways.
                    case 4:
                        targetX = focus.position.x;
                        int dx = focus.position.x - entity.position.x;
                        if (dx < 0) dx = -dx;
                        if (dx < 384) {
                            targetZ = focus.position.z;
                        } else {
                            targetZ = entity.position.z;
                        }
                        break;
                    }
                } else if ((CameraController.mode == 128 || CameraController.mode == 64)
                		&& CameraController.position.y != 0) {
                	targetX = CameraController.targetX;
                	targetZ = CameraController.targetY;
                } else {
                	targetX = CameraController.position.x;
                	targetZ = CameraController.position.z;
                }

                arrivalRadius = 6773;
                steerLimit = 4153;
                done = true;
                break;
            }

            // Mode 3 acts only while matchState is 4; otherwise the target from earlier frames
            // stays.
            case 3:
                if (RouteLoader.matchState == 4) {
                    stance: switch (subMode) {
                    case 0:
                    case 7:
                        stepToTarget();
                        break;

                    // The three probes form a widening fan: 181 on both axes reaches about as far
                    // as 256 on one (181 x 181 x 2 = 65522 against 65536). Later probes join after
                    // 5 and 8 frames with smaller ranges, and after 50 frames sub-mode 5 takes
                    // over next frame while this frame still searches. Sub-mode 3 is the mirror
                    // image.
                    case 1: {
                        if (!entity.isEngaged) {
                            if (modeTicks >= 50) {
                                subMode = 5;
                            }

                            Unit target = null;
                            directionOffset.x = -181;
                            directionOffset.y = -181;
                            target = findEntityAt(directionOffset, 585225);
                            if (target == null && modeTicks >= 5) {
                                directionOffset.x = 0;
                                directionOffset.y = -256;
                                target = findEntityAt(directionOffset, 260100);
                            }
                            if (target == null && modeTicks >= 8) {
                                directionOffset.x = 181;
                                directionOffset.y = -181;
                                target = findEntityAt(directionOffset, 145924);
                            }
                            if (target != null) {
                                moveToEntity(target, -1);
                            }
                        }
                        break;
                    }

                    // Sub-mode 2 tries straight ahead first, then both diagonals, using the larger
                    // diagonal range once 8 frames have passed.
                    case 2: {
                        if (!entity.isEngaged) {
                            if (modeTicks >= 50) {
                                subMode = 5;
                            }

                            Unit target = null;
                            directionOffset.x = 0;
                            directionOffset.y = -256;
                            target = findEntityAt(directionOffset, 585225);
                            if (target == null) {
                                directionOffset.x = -181;
                                directionOffset.y = -181;
                                if (modeTicks >= 8) {
                                	target = findEntityAt(directionOffset, 260100);
                                	if (target == null) {
                                		directionOffset.x = 181;
                                		target = findEntityAt(directionOffset, 260100);
                                	}
                                } else {
                                	target = findEntityAt(directionOffset, 145924);
                                	if (target == null) {
                                		directionOffset.x = 181;
                                		target = findEntityAt(directionOffset, 145924);
                                	}
                                }
                                if (target != null) moveToEntity(target, -1);
                            } else moveToEntity(target, -1);
                        }
                        break;
                    }

                    case 3: {
                        if (!entity.isEngaged) {
                            if (modeTicks >= 50) {
                                subMode = 5;
                            }

                            Unit target = null;
                            directionOffset.x = 181;
                            directionOffset.y = -181;
                            target = findEntityAt(directionOffset, 585225);
                            if (target == null && modeTicks >= 5) {
                                directionOffset.x = 0;
                                directionOffset.y = -256;
                                target = findEntityAt(directionOffset, 260100);
                            }
                            if (target == null && modeTicks >= 8) {
                                directionOffset.x = -181;
                                directionOffset.y = -181;
                                target = findEntityAt(directionOffset, 145924);
                            }
                            if (target != null) {
                                moveToEntity(target, -1);
                            }
                        }
                        break;
                    }

                    // A valid unitValues entry for this unit's position within its side returns it
                    // to sub-mode 0 and follows that ally through stepToTarget(); otherwise the
                    // unit heads for the nearest enemy, keeping its old target when none is valid.
                    case 5: {
                        UnitAi self = this;
                        int slot = RouteLoader.unitValues[self.entity.index % 11];
                        if (!Geometry.isValidIndex(slot)) {
                            if (Geometry.isValidIndex(slot = self.entity.findNearestEnemy(scratchInt, true, false))) {
                                Vec3 targetPos = RouteLoader.units[slot].position;
                                self.targetX = targetPos.x;
                                self.targetZ = targetPos.z;
                            }
                        } else {
                            self.subMode = 0;
                            self.stepToTarget();
                        }
                        break;
                    }

                    // On the first frame the unit enters phase 11 with no focus; once
                    // moveToEntity() sets a focus it keeps following that unit. A standing unit
                    // does nothing this frame, and one with no heading leaves the stance switch.
                    case 4: {
                        UnitAi self = this;
                        if (self.modeTicks == 0) {
                            self.phase = 11;
                            self.focusId = -1;
                        }

                        if (self.focusId != -1) {
                            self.moveToEntity(RouteLoader.units[self.focusId], -1);
                            break;
                        }
                        if (self.entity.velocity.x == 0 && self.entity.velocity.z == 0) {
                            break;
                        }

                        // probe direction from the unit's heading
                        switch (self.entity.sprite.lastDirection) {
                        case -1:
                            break stance;
                        default:
                            break;
                        case 0:
                            directionOffset.x = 0;
                            directionOffset.y = -256;
                            break;
                        case 1:
                            directionOffset.x = 181;
                            directionOffset.y = -181;
                            break;
                        case 2:
                            directionOffset.x = 256;
                            directionOffset.y = 0;
                            break;
                        case 3:
                            directionOffset.x = 181;
                            directionOffset.y = 181;
                            break;
                        case 4:
                            directionOffset.x = 0;
                            directionOffset.y = 256;
                            break;
                        case 5:
                            directionOffset.x = -181;
                            directionOffset.y = 181;
                            break;
                        case 6:
                            directionOffset.x = -256;
                            directionOffset.y = 0;
                            break;
                        case 7:
                            directionOffset.x = -181;
                            directionOffset.y = -181;
                            break;
                        }

                        probePoint.x = self.entity.position.x;
                        probePoint.y = self.entity.position.z;
                        // Neighbours within 589824 along the probe are counted; the unit only
                        // moves when at least one of them is neither engaged nor in state 3, and
                        // then it targets neighbors[blocked].
                        int neighborCount = self.entity.findNeighbors(directionOffset, probePoint, 589824);
                        if (neighborCount != 0) {
                            Unit[] neighbors = Unit.neighbors;
                            int blocked = 0;
                            for (int i = 0; i < neighborCount; i++) {
                            	if (neighbors[i].isEngaged || neighbors[i].state == 3) {
                            		blocked++;
                            	}
                            }

                            if (blocked != neighborCount) {
                                self.moveToEntity(neighbors[blocked], -1);
                            }
                        }

                        break;
                    }

                    case 6:
                        stepToTarget();
                        break;

                    default:
                        subMode = 5;
                        break;
                    }
                }
                done = true;
                break;

            // On the first frame the followed unit comes from slotPlayerIds[facing], falling back
            // to slot 0's entry; facing -2 or no unit hands over to mode 2 in the same frame.
            case 4: {
                if (modeTicks == 0) {
                	boundLeft = 0;
                    if (entity.facing == -2) {
                        setMode(2);
                        done = false;
                        break;
                    }
                    int slot = RouteLoader.slotPlayerIds[entity.facing];
                    if (slot == -1) {
                    	slot = RouteLoader.slotPlayerIds[0];
                    }
                    if (slot == -1) {
                        setMode(2);
                        done = false;
                        break;
                    }
                    phase = 5;
                    focusId = slot;
                }
                // boundLeft is non-zero after opcode 4098 redirects this unit: it then counts
                // frames toward the redirect point, and following resumes only once the unit has
                // arrived.
                if (boundLeft != 0) {
                    if (!arrived) {
                        boundLeft++;
                        done = true;
                        break;
                    }
                    boundLeft = 0;
                }
                // An interrupted follower reroutes with setAction(8, 0) as soon as the followed
                // unit is no longer in phase 13.
                if (RouteLoader.units[focusId].navigator.phase != 13 && interrupted) {
                    setAction(8, 0);
                    done = true;
                    break;
                }
                // x follows the unit exactly, while z gets the offset from computeOffset() unless
                // lowered is set and the unit is still near the line.
                Vec3 targetPos = RouteLoader.units[focusId].position;
                targetX = targetPos.x;
                if (lowered) {
                    if (targetPos.z >= Config.line - 960) {
                    	targetZ = targetPos.z;
                    } else {
                    	lowered = false;
                    	targetZ = targetPos.z + computeOffset(focusId);
                    }
                } else {
                	targetZ = targetPos.z + computeOffset(focusId);
                }
                arrivalRadius = 6773;
                steerLimit = 4153;
                done = true;
                break;
            }

            // On the first frame the unit enters phase 13. Beyond 4800 in x a sideways heading
            // turns back across the field and a diagonal heading aims at (4736, -12800) or its
            // mirror. Otherwise z beyond Config.line + 2880, or beyond + 1344 while heading 4,
            // sends it to z -12800, and z below -11456 brings it to Config.line + 2880.
            case 5:
                if (modeTicks == 0) {
                    phase = 13;
                }

                if (entity.sprite.lastDirection != -1) {
                    int x = entity.position.x;
                    int z = entity.position.z;
                    int dir = entity.sprite.lastDirection;

                    if (x > 4800) {
                        if (dir == 2) {
                            targetX = -6400;
                        } else if (dir == 1 || dir == 3) {
                            targetX = 4736;
                            targetZ = -12800;
                        }
                    } else if (x < -4800) {
                        if (dir == 6) {
                            targetX = 6400;
                        } else if (dir == 7 || dir == 5) {
                            targetX = -4736;
                            targetZ = -12800;
                        }
                    } else if (z > Config.line + 1344 && dir == 4 || z > Config.line + 2880) {
                    	targetZ = -12800;
                    } else if (z < -11456) {
                    	targetZ = Config.line + 2880;
                    }
                }
                done = true;
                break;

            // The camera target is captured once, on the first frame, and not updated afterwards.
            case 6:
                if (modeTicks == 0) {
                    targetX = CameraController.targetX;
                    targetZ = CameraController.targetY;
                    arrivalRadius = 6773;
                    steerLimit = 4153;
                }
                done = true;
                break;

            // Sub-mode 0 and unknown sub-modes go through chooseStance(), which stores a pass
            // delay in boundLeft and selects sub-mode 4 or 5 for the next frame.
            case 7:
                switch (subMode) {
                case 0:
                    done = chooseStance();
                    break;
                // Sub-mode 1 only decides on a pass and leaves the target unchanged.
                case 1: {
                    int nearby = findNearestActive(false);
                    int distance = -1;
                    if (Geometry.isValidIndex(nearby)) {
                        distance = entity.distanceSqTo(nearby);
                    }
                    done = choosePass(distance);
                    break;
                }
                // Sub-modes 2 to 5 try a pass first, and only without one choose a heading.
                // Sub-modes 2 and 3 step toward heading 2 or 6 when the distance is below 3211264,
                // which includes -1 for no unit. Sub-mode 4 holds still and sidesteps away from a
                // unit within 1638400, and sub-mode 5 may pass to a random receiver within 409600.
                case 2: case 3: case 4: case 5: {
                    int nearby = findNearestActive(false);

                    Unit nearestUnit = null;
                    int distance = -1;
                    if (Geometry.isValidIndex(nearby)) {
                    	distance = entity.distanceSqTo(nearby);
                    	nearestUnit = RouteLoader.units[nearby];
                    }

                    arrivalRadius = 6773;
                    steerLimit = 4153;
                    choosePass(distance);

                    if (!throwPass) {
                        int facing = -1;

                        switch (subMode) {
                        case 2:
                            if (distance < 3211264) {
                            	facing = 2;
                            }
                            break;
                        case 3:
                            if (distance < 3211264) {
                            	facing = 6;
                            }
                            break;
                        case 4:
                            targetX = entity.position.x;
                            targetZ = entity.position.z;
                            if (distance != -1 && distance < 1638400) {
                            	Vec3 pos = RouteLoader.units[nearby].position;
                            	if (pos.x >= entity.position.x) {
                            		facing = 6;
                            	} else {
                            		facing = 2;
                            	}
                            }
                            break;
                        case 5:
                            if (distance < 409600) {
                                if (RouteLoader.randomRange(0, 2) < 2) {
                                    int slot = pickRandomReceiver();
                                    if (slot != -2) {
                                        throwPass = true;
                                        passIndex = slot;
                                    }
                                }
                            }
                            break;
                        }

                        // With a nearby flagged unit: if the own heading equals the chosen one or
                        // is none, and the unit's heading is not 0 or 4, the step turns two places
                        // and flips by 4 when that would lead toward the unit's z; otherwise the
                        // current heading is kept. Example: chosen 2 becomes 4, and with own z at
                        // or below the unit's it flips to 0.
                        if (facing != -1) {
                            if (distance != -1) {
                                if (nearestUnit.isFlagged()) {
                                    if (entity.sprite.lastDirection == facing || entity.sprite.lastDirection == -1) {
                                        int otherDir = nearestUnit.sprite.lastDirection;
                                        if (otherDir != 0 && otherDir != 4) {
                                            facing = (facing + 1 & 7) + 1 & 7;
                                            if ((facing == 7 || facing == 0 || facing == 1)
                                                    && entity.position.z >= nearestUnit.position.z
                                                    || (facing == 5 || facing == 4 || facing == 3)
                                                    && entity.position.z <= nearestUnit.position.z) {
                                                facing = facing + 4 & 7;
                                            }
                                        }
                                    } else facing = entity.sprite.lastDirection;
                                } else if (entity.sprite.lastDirection != -1 && (entity.sprite.lastDirection == 2 || entity.sprite.lastDirection == 6)
                                        && facing == (entity.sprite.lastDirection + 4 & 7)) {
                                    int reversed = facing + 4 & 7;
                                    if (reversed != 7 && reversed != 6 && reversed != 5) {
                                        facing = reversed + 1 & 7;
                                    } else {
                                        facing = reversed + 7 & 7;
                                    }
                                } else if (entity.sprite.lastDirection != 2 && entity.sprite.lastDirection != 6
                                        && entity.sprite.lastDirection != -1 && entity.sprite.lastDirection != 4) {
                                    facing = entity.sprite.lastDirection;
                                }
                            }

                            // The step target is 64 units along the final heading from the unit's
                            // current position.
                            targetX = entity.position.x + 64 * Geometry.dirX[facing];
                            targetZ = entity.position.z + 64 * Geometry.dirZ[facing];
                        }
                    }

                    done = true;
                    break;
                }
                default: {
                	done = chooseStance();
                    break;
                }
                }
                break;

            case 8: {
                switch (subMode) {
                case 0: {
                    // Sub-mode 0 steers the evading unit; units on the side other than the
                    // quarterback team count as returning.
                    boolean returning = (entity.side != RouteLoader.quarterbackTeam);
                    boolean stunned = entity.isRunningOutOfBounds();
                    int posZMag = entity.position.z;
                    if (posZMag < 0) posZMag = -posZMag;
                    // Past 9600 in |z| after starting in the end zone, doubling z puts the target
                    // farther out on the same side of 0, with zero radii.
                    if (RouteLoader.startedInEndZone && posZMag > 9600) {
                        targetX = entity.position.x;
                        targetZ = entity.position.z << 1;
                        arrivalRadius = 0;
                        steerLimit = 0;
                        done = true;
                        break;
                    }

                    int nearest = findNearestActive(true);
                    // The base heading is 2 for positive x and 6 otherwise while
                    // isRunningOutOfBounds() is true, else 4 when returning; it stays 0 when
                    // covering up or in the remaining cases.
                    int chosenDir = 0;

                    if (!entity.isCoveringUp()) {
                        if (stunned) {
                            chosenDir = entity.position.x > 0 ? 2 : 6;
                        } else if (returning) {
                            chosenDir = 4;
                        }
                    }

                    if (nearest != -1 && !stunned) {
                        int dirToNearest = entity.angleToUnit(nearest);
                        int distance = entity.distanceSqTo(nearest);

                        // The fire roll within 147456: randomRange(0, 1000) times scales[tier],
                        // shifted right by 8, must stay below 500; a scale of 256 leaves the plain
                        // draw below 500, and 512 needs a draw below 250.
                        if (distance < 147456
                                && (RouteLoader.randomRange(0, 1000) * Unit.scales[entity.profile.tier] >> 8) < 500) {
                            pressFire = true;
                        }

                        // The direction to the nearest unit picks a diagonal away from it:
                        // returning units turn 6 or 5 into 3 and 3 or 2 into 5, and others take 1
                        // for 6 or 7 and 7 for 1 or 2.
                        if (returning) {
                        	if (dirToNearest == 6 || dirToNearest == 5) {
                        		chosenDir = 3;
                        	} else if (dirToNearest == 3 || dirToNearest == 2) {
                        		chosenDir = 5;
                        	}
                        } else if (dirToNearest == 6 || dirToNearest == 7) {
                            chosenDir = 1;
                        } else if (dirToNearest == 1 || dirToNearest == 2) {
                            chosenDir = 7;
                        }
                    }

                    // Beyond 4736 in x, a heading of 1 to 3 (or beyond -4736, one above 4) is
                    // replaced by 4 when returning and 0 otherwise.
                    if (chosenDir > 0 && chosenDir < 4 && entity.position.x > 4736) {
                    	chosenDir = returning ? 4 : 0;
                   }
                    if (chosenDir > 4 && entity.position.x < -4736) {
                    	chosenDir = returning ? 4 : 0;
                   }

                    targetX = entity.position.x + 64 * Geometry.dirX[chosenDir];
                    targetZ = entity.position.z + 64 * Geometry.dirZ[chosenDir];
                    arrivalRadius = 0;
                    steerLimit = 0;
                    done = true;
                    break;
                }
                // Sub-mode 1 waits until the unit has arrived in phase 12, from opcode 4126, or is
                // covering up, and then reruns as sub-mode 0 in the same frame; other sub-modes,
                // such as 2 set by stepToTarget(), leave the target alone.
                case 1:
                    if (arrived && phase == 12 || entity.isCoveringUp()) {
                        subMode = 0;
                        done = false;
                    } else done = true;
                    break;
                default:
                    done = true;
                    break;
                }
                break;
            }

            case 9:
                // Defenders mirror the x of their assigned slot unit once that unit moves, keeping
                // their own z; otherwise the target is left as it was.
                if (entity.side != RouteLoader.quarterbackTeam
                        && entity.facing != -2
                        && RouteLoader.slotPlayerIds[entity.facing] != -1
                        && RouteLoader.units[RouteLoader.slotPlayerIds[entity.facing]].sprite.lastDirection != -1) {
                    targetX = RouteLoader.units[RouteLoader.slotPlayerIds[entity.facing]].position.x;
                    targetZ = entity.position.z;
                    arrivalRadius = 0;
                    steerLimit = 0;
                }
                done = true;
                break;

            // Zone coverage inside boundLeft..boundRight in x and boundBottom..boundTop in z.
            // While waitTicks runs down the unit tracks targetIndex; after that it enters phase 6
            // and its sub-mode picks a target.
            case 10: {
                int left = boundLeft;
                int right = boundRight;
                int top = boundTop;
                int bottom = boundBottom;

                if (waitTicks != 0) {
                    waitTicks--;
                    Vec3 p = RouteLoader.units[targetIndex].position;
                    targetX = p.x;
                    targetZ = p.z;
                    done = true;
                    break;
                }
                phase = 6;

                acquire: while (!done) {
                    done = true;
                    switch (subMode) {
                    case 0:
                        targetIndex = -1;
                        subMode = 1;
                        focusId = -1;
                        done = false;
                        continue acquire;

                    case 1: {
                        // pickTarget() gives a slot unit inside the zone, and findNearestTarget()
                        // reports whether a receiver lies inside the x edges beyond the top,
                        // storing a fallback receiver in nearestTarget.x in both cases.
                        targetIndex = pickTarget();
                        boolean farTarget = findNearestTarget();
                        int fallback = nearestTarget.x;

                        // With a receiver beyond the top, the zone target is covered only when it
                        // is unclaimed or claimed by this unit; otherwise, or with no zone target,
                        // the unit heads for that receiver.
                        if (farTarget) {
                            if (targetIndex != -1) {
                                if (RouteLoader.pairIds[targetIndex] == entity.index
                                        || RouteLoader.pairIds[targetIndex] == -1) {
                                    subMode = 2;
                                    done = false;
                                    continue acquire;
                                }
                                Vec3 p = RouteLoader.units[fallback].position;
                                targetX = p.x;
                                targetZ = p.z;
                            } else {
                                Vec3 p = RouteLoader.units[fallback].position;
                                targetX = p.x;
                                targetZ = p.z;
                            }
                        } else {
                            // Without such a receiver any zone target is covered; failing that,
                            // the unit heads for the fallback receiver or the zone centre.
                            // Example: left -640, right 640, top 0 and bottom -1280 give the
                            // centre (0, -640).
                            if (targetIndex != -1) {
                                subMode = 2;
                                done = false;
                                continue acquire;
                            }
                            if (fallback != -1) {
                                Vec3 p = RouteLoader.units[fallback].position;
                                targetX = p.x;
                                targetZ = p.z;
                            } else {
                                targetX = (left + right) / 2;
                                targetZ = (bottom + top) / 2;
                            }
                        }

                        // The point is clamped into the zone; top is the larger z edge and bottom
                        // the smaller.
                        if (targetX < left) targetX = left;
                        else if (targetX > right) targetX = right;
                        if (targetZ > top) targetZ = top;
                        else if (targetZ < bottom) targetZ = bottom;
                        arrivalRadius = 6773;
                        steerLimit = 4153;
                        focusId = -1;
                        break;
                    }

                    case 2: {
                        // All checks are skipped while the camera is in mode 2. Otherwise a
                        // missing target, or one outside the zone, sends an interrupted unit to
                        // setAction(8, 0) and any other back to sub-mode 1, keeping this frame's
                        // target.
                        if (CameraController.mode != 2) {
                            boolean stillOk = false;
                            if (Geometry.isValidIndex(targetIndex)) {
                                Vec3 p = RouteLoader.units[targetIndex].position;
                                int x = p.x;
                                int z = p.z;
                                if (x <= right && x >= left && z <= top && z >= bottom) {
                                    stillOk = true;
                                }
                            }

                            if (!stillOk) {
                                if (interrupted) {
                                    setAction(8, 0);
                                    break;
                                }
                                subMode = 1;
                                break;
                            }

                            if (RouteLoader.units[targetIndex].navigator.phase != 13 && interrupted) {
                                setAction(8, 0);
                                break;
                            }

                            // True only when modeTicks + 1 is a multiple of 8, for example at 7
                            // (bit 3 is 0 at 7 and 1 at 8) and at 15. A target claimed by another
                            // teammate is then re-picked, and the unit falls back to sub-mode 1 if
                            // a far receiver exists and the new pick is also claimed by someone
                            // else.
                            if ((modeTicks & 8) != (modeTicks + 1 & 8)
                                    && RouteLoader.pairIds[targetIndex] != entity.index
                                    && RouteLoader.pairIds[targetIndex] != -1) {
                                targetIndex = pickTarget();
                                boolean farTarget = findNearestTarget();
                                if (farTarget && RouteLoader.pairIds[targetIndex] != -1
                                        && RouteLoader.pairIds[targetIndex] != entity.index) {
                                    subMode = 1;
                                    break;
                                }
                            }
                        }

                        // The follow point is the target plus computeOffset() in z, and focusId
                        // records the followed unit.
                        Vec3 p = RouteLoader.units[targetIndex].position;
                        targetX = p.x;
                        targetZ = p.z + computeOffset(targetIndex);
                        focusId = targetIndex;
                        break;
                    }
                    }
                }

                done = true;
                break;
            }

            // Like mode 10, but with no receiver claimable, the receiver with the lowest z is
            // chosen.
            case 11: {
                int left = boundLeft;
                int right = boundRight;
                int top = boundTop;
                int bottom = boundBottom;

                if (waitTicks != 0) {
                    waitTicks--;
                    Vec3 targetPos = RouteLoader.units[targetIndex].position;
                    targetX = targetPos.x;
                    targetZ = targetPos.z;
                    done = true;
                    break;
                }
                phase = 6;

                while (!done) {
                    done = true;
                    switch (subMode) {
                    case 0: {
                        targetIndex = -1;
                        subMode = 1;
                        focusId = -1;
                        done = false;
                        break;
                    }
                    case 1: {
                        targetIndex = pickTarget();
                        if (targetIndex != -1
                                && (RouteLoader.pairIds[targetIndex] == entity.index
                                || RouteLoader.pairIds[targetIndex] == -1
                                || RouteLoader.coverageIds[RouteLoader.units[targetIndex].facing] == -1)) {
                        	subMode = 2;
                        	done = false;
                        	break;
                        }

                        // x: unit with the lowest z; y: same search with the claim check
                        bestPair.x = -1;
                        bestPair.y = -1;
                        // bestPair.y only takes a claimable receiver that is below the running
                        // lowest z at that moment, so it can stay -1 even when one exists.
                        // Example: a claimed receiver at z -100 followed by a claimable one at -50
                        // leaves x on the first and y at -1.
                        int lowestZ = 11520;
                        for (int i = 0; i != 4; i++) {
                        	int u = RouteLoader.receiverIds[i];
                        	if (u == -1) {
                        		continue;
                        	}

                        	int uz = RouteLoader.units[u].position.z;
                        	short claimedBy = RouteLoader.pairIds[u];
                        	if (uz < lowestZ && (claimedBy == entity.index || claimedBy == -1
                        			|| RouteLoader.coverageIds[RouteLoader.units[u].facing] == -1)) {
                        		bestPair.y = u;
                        	}
                        	if (uz < lowestZ) {
                        		bestPair.x = u;
                        		lowestZ = uz;
                        	}
                        }

                        int freeSlot = bestPair.y;
                        int lowestSlot = bestPair.x;

                        // With no claimable receiver the unit covers the zone target if any, else
                        // the lowest receiver, else the middle x of the zone at its top edge. A
                        // receiver beyond the top and outside the x edges is swapped for
                        // findNearestTarget()'s far receiver when one exists.
                        if (freeSlot == -1) {
                            if (targetIndex != -1) {
                                subMode = 2;
                                done = false;
                                break;
                            }
                            if (lowestSlot != -1) {
                                targetX = RouteLoader.units[lowestSlot].position.x;
                                targetZ = RouteLoader.units[lowestSlot].position.z;
                                if (targetZ > top && (targetX < left || targetX > right) && findNearestTarget()) {
                                    Vec3 p = RouteLoader.units[nearestTarget.x].position;
                                    targetX = p.x;
                                    targetZ = p.z;
                                }
                            } else {
                                targetX = (left + right) / 2;
                                targetZ = top;
                            }
                        } else {
                            targetX = RouteLoader.units[freeSlot].position.x;
                            targetZ = RouteLoader.units[freeSlot].position.z;
                            if (targetZ > top && (targetX < left || targetX > right) && findNearestTarget()) {
                                Vec3 p = RouteLoader.units[nearestTarget.x].position;
                                targetX = p.x;
                                targetZ = p.z;
                            }
                        }

                        // clamp into the bounds
                        if (targetX < left) targetX = left;
                        else if (targetX > right) targetX = right;
                        if (targetZ < bottom) targetZ = bottom;
                        else if (targetZ > top) targetZ = top;

                        arrivalRadius = 6773;
                        steerLimit = 4153;
                        focusId = -1;
                        break;
                    }
                    case 2: {
                        // Every 8 frames (modeTicks divisible by 8) the code checks whether any
                        // teammate's pairIds entry names the target; an unclaimed target is kept,
                        // and a claimed one is re-picked with the same interrupt rules as mode 10.
                        if (CameraController.mode != 2 && modeTicks % 8 == 0) {
                            boolean claimed = false;
                            int start = entity.side * 11;
                            int end = start + 11;
                            while (start != end) {
                                if (RouteLoader.pairIds[start] == targetIndex) {
                                	claimed = true;
                                    break;
                                }
                                start++;
                            }

                            if (!claimed) {
                                break;
                            }

                            targetIndex = pickTarget();
                            if (targetIndex == -1) {
                                if (interrupted) {
                                    setAction(8, 0);
                                    break;
                                }
                                subMode = 1;
                                break;
                            }

                            if (RouteLoader.units[targetIndex].navigator.phase != 13 && interrupted) {
                                setAction(8, 0);
                                break;
                            }
                        }

                        Vec3 targetPos = RouteLoader.units[targetIndex].position;
                        targetX = targetPos.x;
                        // computeOffset() is negated in mode 11 and subtracted here, so the offset
                        // ends up added as in mode 10: offset 256 gives -256 and targetZ = z +
                        // 256.
                        targetZ = targetPos.z - computeOffset(targetIndex);
                        focusId = targetIndex;
                        break;
                    }
                    }
                }

                done = true;
                break;

            }

            case 12:
                // On the side without possession, the first unit of the side follows the camera
                // position in camera mode 32 and otherwise holds. The other units hold x and take
                // the smaller of the leader's and their own z in camera mode 32, follow the camera
                // target in mode 64, and follow the camera position otherwise.
                if (entity.side != Config.possession) {
                    if (entity.index % 11 == 0) {
                        if (modeTicks >= 0 && CameraController.mode == 32) {
                            targetX = CameraController.position.x;
                            targetZ = CameraController.position.z;
                        } else {
                            targetX = entity.position.x;
                            targetZ = entity.position.z;
                        }
                    } else if (CameraController.mode == 32) {
                        Vec3 leaderPos = RouteLoader.units[entity.side * 11].position;
                        targetX = entity.position.x;
                        targetZ = leaderPos.z < entity.position.z ? leaderPos.z : entity.position.z;
                    } else if (CameraController.mode != 64) {
                        targetX = CameraController.position.x;
                        targetZ = CameraController.position.z;
                    } else {
                        targetX = CameraController.targetX;
                        targetZ = CameraController.targetY;
                    }
                    done = true;
                } else if (entity.index % 11 != 0 && CameraController.mode != 32) {
                    setMode(3);
                    done = false;
                } else {
                    if (RouteLoader.isOnsideKick()) {
                        if (CameraController.mode == 32) {
                            targetX = entity.position.x;
                            targetZ = Config.line + 1920;
                            arrivalRadius = 0;
                            steerLimit = 0;
                        } else {
                            targetX = CameraController.targetX;
                            targetZ = CameraController.targetY;
                        }
                    } else {
                        targetX = entity.position.x;
                        targetZ = entity.position.z;
                    }
                    done = true;
                }
                break;

            case 13: {
                // Stays 192 toward negative x from the first unit of its own side, at the same z.
                Vec3 p = RouteLoader.units[entity.side * 11].position;
                targetX = p.x - 192;
                targetZ = p.z;
                arrivalRadius = 6773;
                steerLimit = 4153;
                done = true;
                break;
            }

            case 14: {
                // Follows the ball holder, or the camera's target unit when the ball is not held;
                // an invalid slot, or a focus less than 192 ahead of Config.line, hands over to
                // mode 2 in the same frame.
                int slot = RouteLoader.ballHeld ? RouteLoader.ballHolder : CameraController.targetIndex;
                if (!Geometry.isValidIndex(slot)) {
                    setMode(2);
                    done = false;
                    break;
                }

                Vec3 focusPos = RouteLoader.units[slot].position;
                int focusX = focusPos.x;
                int offCenter = focusX - Config.hashOffset;
                if (offCenter < 0) {
                    offCenter = -offCenter;
                }
                // Within 960 of the hash in x counts as centre; off centre, a focus within 960 of
                // the line and within 192 of this unit in x also hands over to mode 2.
                boolean isCenterline = offCenter < 960;
                int dist = focusPos.z - Config.line;
                if (dist < 192) {
                    setMode(2);
                    done = false;
                    break;
                }

                int dx = entity.position.x - focusX;
                if (dx < 0) dx = -dx;

                if (!isCenterline && dist < 960 && dx < 192) {
                    setMode(2);
                    done = false;
                    break;
                }

                targetX = CameraController.position.x;
                int depth = dist;
                if (isCenterline && depth < 192) {
                    depth = 192;
                }
                if (!isCenterline && depth < 128) {
                    depth = 128;
                }
                if (depth > 960) {
                    depth = 960;
                }
                targetZ = Config.line - depth;
                done = true;
                break;
            }
            }

            // fall back to a default route if the modes keep handing over
            if (++iterations >= 100) {
                setAction(10, 0);
            }
        }
        }

        // The steering step: dir is the direction index toward the target, and arrived is
        // refreshed against the target chosen this frame.
        int dist = Geometry.distanceSq(entity.position.x, entity.position.z, targetX, targetZ);
        int dir = Geometry.angleOf(targetX - entity.position.x, targetZ - entity.position.z, false);
        arrived = dist <= arrivalRadius;

        // A heading change needs steerCounter above holdTurns. With 3 the unit turns at most every
        // fourth frame; with 0 (mode 3, phase 9) it can turn every frame. Trace: a change sets 0,
        // the increment below makes it 1, and the frames that see 1, 2 and 3 fail the check.
        int holdTurns = 3;
        if (mode == 3 && phase == 9) {
        	holdTurns = 0;
        }

        // A pass beats fire, which beats steering; both pass and fire mark the action as pending.
        if (throwPass) {
            entity.pendingAction = passKeys[passIndex];
            entity.hasPending = true;
        } else if (pressFire) {
            entity.pendingAction = 4112;
            entity.hasPending = true;
        } else if (entity.sprite.lastDirection == -1 && dist > arrivalRadius && steerCounter > holdTurns) {
            steerCounter = 0;
            entity.pendingAction = RouteLoader.directionKeys[dir];
            entity.hasPending = true;
        } else if (entity.sprite.lastDirection != -1) {
            // In mode 9 a unit of the side with possession, other than index 0, re-aims once on
            // arrival, and boundRight 1 records that the turn was made; isShielded() reads the
            // same value.
            if (mode == 9 && arrived && boundRight != 1 && entity.side == Config.possession && entity.index != 0) {
                boundRight = 1;
                steerCounter = 0;
                entity.pendingAction = RouteLoader.directionKeys[dir];
                entity.hasPending = true;
            } else if (dist <= steerLimit && (mode != 9 || entity.side != Config.possession)) {
                steerCounter = 0;
                entity.pendingAction = RouteLoader.directionKeys[entity.sprite.lastDirection];
                entity.hasPending = false;
            } else if (entity.sprite.lastDirection != dir && steerCounter > holdTurns) {
                entity.pendingAction = RouteLoader.directionKeys[dir];
                entity.hasPending = true;
                steerCounter = 0;
            }
        }

        // Both counters advance on every tick that reaches this point; the phase 14 pause returns
        // earlier and skips them.
        steerCounter++;
        modeTicks++;
    }

    // ---- routing actions ----

    /**
     * Load the route script for the given action and switch to the
     * matching mode.
     */
    final void setAction(int action, int arg) {
        // A ball carrier, or the camera's tracked unit in camera mode 8, ignores every action
        // while in mode 8 sub-mode 1.
        if (entity.hasBall || CameraController.mode == 8 && CameraController.targetIndex == entity.index) {
        	if (mode == 8 && subMode == 1) {
        		return;
        	}
        }

        boolean rerouted = false;
        // Action 1 starts a fresh route: arg below 5 selects a base route, otherwise the offense
        // or defense table depending on whether this unit's side has possession; follow and claim
        // state is reset and mode 9 starts.
        if (action == 1) {
            if (arg < 5) {
                script = RouteLoader.baseRoutes[arg];
            } else if (Config.possession == entity.side) {
                script = RouteLoader.offenseRoutes[arg];
            } else {
                script = RouteLoader.defenseRoutes[arg];
            }
            scriptPos = 0;
            targetX = entity.position.x;
            targetZ = entity.position.z;
            offset = 256;
            interrupted = false;
            lowered = false;
            reserved = false;
            arrivalRadius = 6773;
            steerLimit = 4153;
            setMode(9);
            targetIndex = -1;
            waitTicks = 0;
            boundLeft = 0;
            return;
        } else if (action == 2) {
            if (mode == 3) {
                return;
            }

            if (CameraController.mode != 2) {
                if (mode == 5) {
                    if ((entity.flags & 524288) != 0) {
                        return;
                    }
                    phase = 0;
                } else if (mode == 10 || mode == 11) {
                    int pick = pickTarget();
                    if (pick != -1 && RouteLoader.units[pick].navigator.phase == 13) {
                        interrupted = true;
                        return;
                    }
                    rerouted = true;
                } else if (mode == 4) {
                    interrupted = true;
                    if (RouteLoader.units[focusId].navigator.phase == 13) {
                        return;
                    }
                }
            } else if ((entity.flags & 524288) != 0) {
                entity.clearFlag(524288);
            }
        } else if (action == 3) {
            // Actions 3, 6 and 7 load base routes 2, 1 and 3 and start mode 1; action 7 does
            // nothing while RouteLoader.spareFlag is set.
            script = RouteLoader.baseRoutes[2];
            scriptPos = 0;
            setMode(1);
            return;
        } else if (action == 4) {
            // Action 4 chooses by arg like action 1 but never from the defense table, and starts
            // mode 6.
            if (arg < 5) {
                script = RouteLoader.baseRoutes[arg];
            } else {
                script = RouteLoader.offenseRoutes[arg];
            }
            scriptPos = 0;
            setMode(6);
            return;
        } else if (action == 6) {
            script = RouteLoader.baseRoutes[1];
            scriptPos = 0;
            setMode(1);
            return;
        } else if (action == 7) {
            if (RouteLoader.spareFlag) {
                return;
            }
            script = RouteLoader.baseRoutes[3];
            scriptPos = 0;
            setMode(1);
            return;
        } else if (action == 9) {
            // Action 9 aims at the camera target with zero radii and switches to mode 2, whose
            // branch sets its own target on the next tick.
            targetX = CameraController.targetX;
            targetZ = CameraController.targetY;
            arrivalRadius = 0;
            steerLimit = 0;
            setMode(2);
            return;
        } else if (action != 5 && action != 8) {
            if (arg < 5) {
                script = RouteLoader.baseRoutes[arg];
            } else if (Config.possession == entity.side) {
                script = RouteLoader.offenseRoutes[arg];
            } else {
                script = RouteLoader.defenseRoutes[arg];
            }
            scriptPos = 0;
            setMode(1);
            return;
        }

        // Actions 2, 5 and 8 end here with a base route picked by possession and ball: route 1 for
        // the side without possession, 2 without the ball and 3 with it.
        if (entity.side != Config.possession) {
            script = RouteLoader.baseRoutes[1];
        } else if (!entity.hasBall) {
            script = RouteLoader.baseRoutes[2];
        } else {
            script = RouteLoader.baseRoutes[3];
        }

        targetIndex = -1;
        waitTicks = 0;
        scriptPos = 0;

        // A deferred or rerouted unit gets a wait from randomRange(8, 12), 3 frames shorter when
        // interrupted; a draw of 10 with interrupted set gives 7.
        if (rerouted || interrupted) {
            waitTicks = RouteLoader.randomRange(8, 12);
            if (interrupted) {
                waitTicks -= 3;
            }
        }

        setMode(1);
    }

    /** Set a new mode and reset the mode-local state. */
    private final void setMode(int newMode) {
        // Clears mode-local state only; targets, radii, bounds and waitTicks are kept, so a new
        // mode starts toward the previous target until it sets its own.
        mode = newMode;
        subMode = 0;
        modeTicks = 0;
        phase = 0;
    }

    // ---- target acquisition ----

    /**
     * Pick the unit inside the bounds with the highest z, updating the
     * slot claims of the own side on the way.
     *
     * @return the slot index of the target, or {@code -1} if no
     *         acceptable target was found.
     */
    private final int pickTarget() {
        int left = boundLeft;
        int right = boundRight;
        int top = boundTop;
        int bottom = boundBottom;

        int bestIdx = -1;
        int bestZ = 0;

        // Only the four slotPlayerIds entries are candidates, and only those inside the zone,
        // edges included.
        for (int slotNo = 0; slotNo < 4; slotNo++) {
            int slot = RouteLoader.slotPlayerIds[slotNo];
            if (slot == -1) continue;

            Vec3 p = RouteLoader.units[slot].position;
            int px = p.x;
            int pz = p.z;

            if (px <= right && px >= left && pz <= top && pz >= bottom) {
                int start = 11 * entity.side;
                int end = start + 11;
                int i = start;
                // A later candidate replaces the best when it is at or below the best's z and no
                // other teammate's pairIds entry names it, or when it is above and some other
                // teammate's entry names the current best. Whenever such a teammate is found, the
                // checked unit's pairIds entry is set to that teammate's index, so claims are
                // written back along the way.
                if (bestIdx != -1) {
                    if (bestZ >= pz) {
                        for (; i != end; i++) {
                        	if (i != entity.index && RouteLoader.pairIds[i] == slot) {
                        		RouteLoader.pairIds[slot] = (short) i;
                        		break;
                        	}
                        }
                        if (i != end) continue;
                    } else {
                        for (; i != end; i++) {
                        	if (i != entity.index && RouteLoader.pairIds[i] == bestIdx) {
                        		RouteLoader.pairIds[bestIdx] = (short) i;
                        		break;
                        	}
                        }
                        if (i == end) continue;
                    }
                } else {
                    // The first in-zone candidate is accepted without condition; the search only
                    // records which other teammate, if any, already names it.
                    for (; i != end; i++) {
                    	if (i != entity.index && RouteLoader.pairIds[i] == slot) {
                    		RouteLoader.pairIds[slot] = (short) i;
                    		break;
                    	}
                    }
                }
                bestIdx = slot;
                bestZ = pz;
            }
        }

        return bestIdx;
    }

    // ---- movement action dispatch ----

    /**
     * Choose the next unit to move to, or fall back to the camera
     * position when there is none.
     */
    private final void stepToTarget() {
        // Sub-mode 7 counts waitTicks down to 0, clamping below zero; at 0 the unit moves to mode
        // 8 sub-mode 2, dropping any engagement and flag 2. Example: entering with waitTicks 0
        // gives -1, clamped to 0, so the switch happens at once.
        if (subMode == 7) {
            // count down the wait and switch to mode 8 when it runs out
            waitTicks--;
            if (waitTicks < 0) waitTicks = 0;
            if (waitTicks == 0) {
                setMode(8);
                subMode = 2;
                if (entity.isEngaged) {
                	entity.breakEngagement();
                }
                entity.clearFlag(2);
                return;
            }
        }

        // An engaged unit only records its engagement partner as focus in phase 8 and leaves its
        // target alone.
        if (entity.isEngaged) {
            phase = 8;
            focusId = entity.targetIndex;
            return;
        }

        // The followed ally comes from unitValues by position within the side; the ball slot falls
        // back to the camera's target in camera modes 2, 4, 8, 64 and 128.
        int followedAlly = RouteLoader.unitValues[entity.index % 11];
        arrivalRadius = 6773;
        steerLimit = 4153;

        int ballSlot = RouteLoader.ballHolder;
        if (!Geometry.isValidIndex(ballSlot)) {
            switch (CameraController.mode) {
            case 2:
            case 4:
            case 8:
            case 64:
            case 128:
                ballSlot = CameraController.targetIndex;
                break;
            }
        }

        if (Geometry.isValidIndex(followedAlly)) {
            moveToEntity(RouteLoader.units[followedAlly], ballSlot);
            return;
        }

        // With a valid ball slot but no ally, the target stays, and phase 9 is cleared so the
        // steering hold and isIdle() no longer treat the unit as chasing a unit.
        if (Geometry.isValidIndex(ballSlot)) {
            if (phase == 9) {
                phase = 0;
            }
            return;
        }

        if (!Geometry.isValidIndex(ballSlot)) {
            // With neither an ally nor a ball slot, the unit heads for the camera position in
            // phase 7.
            targetX = CameraController.position.x;
            targetZ = CameraController.position.z;
            phase = 7;
        }
    }

    /**
     * Steer toward a target entity. Sets up targetX/targetY and the
     * navigator phase.
     */
    private final void moveToEntity(Unit target, int ballSlot) {
        // Leaving phase 10, which moveTo() sets, releases the reservation held on the old focus
        // before focusId is overwritten.
        if (phase == 10) Ticker.releaseReservation(focusId);
        phase = 9;
        focusId = target.index;
        if (Geometry.isValidIndex(ballSlot)) {
            Unit ballUnit = RouteLoader.units[ballSlot];

            int dirToTarget = entity.angleToUnit(focusId);
            int dirToBall = entity.angleToUnit(ballSlot);
            // Aim halfway only when the direction to the target is not opposite the direction to
            // the ball and the target's squared distance is at least 147456.
            boolean farEnough = (dirToTarget != (dirToBall + 4 & 7)) && entity.distanceSqTo(focusId) >= 147456;

            // Addition binds tighter than >>, so the sum is halved and rounded down: x 300 and
            // -101 give 199 >> 1 = 99, and -3 and 0 give -2.
            if (farEnough) {
            	// aim halfway between both units
                targetX = target.position.x + ballUnit.position.x >> 1;
                targetZ = target.position.z + ballUnit.position.z >> 1;
            } else {
                targetX = target.position.x;
                targetZ = target.position.z;
            }
        } else {
            targetX = target.position.x;
            targetZ = target.position.z;
        }
    }

    /**
     * Find a unit in the given direction from this unit.
     *
     * @return the first neighbour that is neither moving nor in state 3,
     *         or {@code null} if there is none.
     */
    private final Unit findEntityAt(Point direction, int range) {
        // Neighbours come back through the shared Unit.neighbors array filled by findNeighbors();
        // the first one that is neither engaged nor in state 3 is returned.
        originPoint.x = entity.position.x;
        originPoint.y = entity.position.z;
        int count = entity.findNeighbors(direction, originPoint, range);
        if (count == 0) return null;

        Unit candidate = null;
        int found = -1;
        Unit[] units = Unit.neighbors;
        for (int n = 0; n < count; n++) {
        	candidate = units[n];
        	if (!candidate.isEngaged && candidate.state != 3) {
        		found = n;
        		break;
        	}
        }
        if (found == -1) {
            return null;
        }
        return candidate;
    }

    // ---- decision tree primitives ----

    /**
     * Derive {@link #boundLeft} from the unit's flags and pick sub-mode
     * 4 or 5.
     *
     * @return always true
     */
    private final boolean chooseStance() {
        // The mask keeps the top five flag bits. One bit alone sets the pass delay: bit 27 gives
        // 8, bit 28 gives 16, bit 29 gives 32, bit 30 gives 64 and the sign bit 96, while no bit
        // or several bits give 0. choosePass() waits until modeTicks reaches this value.
        switch (entity.flags & -134217728) {
        case -2147483648:
            boundLeft = 0x60;
            break;
        case 134217728:
            boundLeft = 0x08;
            break;
        case 268435456:
            boundLeft = 0x10;
            break;
        case 0x20000000:
            boundLeft = 0x20;
            break;
        case 1073741824:
            boundLeft = 0x40;
            break;
        default:
            boundLeft = 0x00;
            break;
        }

        if (RouteLoader.randomByte() < 256) {
            subMode = 4;
        } else {
        	subMode = 5;
        }

        return true;
    }

    /**
     * Decide whether to issue a pass key and which one.
     *
     * @param distanceSq  squared distance to the nearest active unit,
     *                    or -1 if there is none
     * @return always true
     */
    private final boolean choosePass(int distanceSq) {
        // With no receivers registered no pass is chosen.
        if (RouteLoader.receiverCount == 0) {
            return true;
        }

        // boundLeft here is the delay stored by chooseStance(); no pass is chosen before modeTicks
        // reaches it.
        if (modeTicks < boundLeft) {
            return true;
        }

        // pick the eligible slot with the lowest z
        int bestIdx = -2;
        int bestZ = 0;
        for (int receiverNo = 0; receiverNo < 4; receiverNo++) {
            int slot = RouteLoader.receiverIds[receiverNo];
            if (slot == -1) continue;

            Unit target = RouteLoader.units[slot];
            if (target.threatLevel() != 0) continue;

            int zPos = target.position.z;
            switch (target.flags & 0x7c00000) {
            case 0x00400000:
            	if (zPos > Config.line) {
            		continue;
            	}
            	break;
            case 0x00800000:
            	if (Config.line - zPos < 768) {
            		continue;
            	}
            	break;
            case 0x01000000:
            	if (Config.line - zPos < 1920) {
            		continue;
            	}
            	break;
            case 0x02000000:
            	if (Config.line - zPos < 2880) {
            		continue;
            	}
            	break;
            case 0x04000000:
            	if (Config.line - zPos < 3840) {
            		continue;
            	}
            	break;
            }

            // Among eligible receivers the one with the lowest z wins, and ties go to the earlier
            // position.
            if (bestIdx == -2 || zPos < bestZ) {
                bestIdx = receiverNo;
                bestZ = zPos;
            }
        }

        if (bestIdx != -2) {
            throwPass = true;
            passIndex = bestIdx;
        }

        // chance to re-target if currently close
        if (distanceSq < 1048576 && RouteLoader.randomRange(0, 4) == 0) {
            passIndex = pickRandomReceiver();
            if (passIndex != -2) throwPass = true;

            // Very close, under 262144, a pass with randomRange(0, receiverCount - 1) as index is
            // forced when no pass has been chosen yet.
            if (!throwPass && distanceSq < 262144) {
                throwPass = true;
                passIndex = RouteLoader.randomRange(0, RouteLoader.receiverCount - 1);
            }
        }

        // fallback random target
        if (!throwPass && modeTicks > 220) {
            // After 220 frames in the mode a pass is forced with a random index.
            throwPass = true;
            passIndex = RouteLoader.randomRange(0, RouteLoader.receiverCount - 1);
        }

        return true;
    }

    /**
     * Find the nearest ready unit of the other side.
     *
     * @param respectSide only consider units behind this one
     * @return the slot index of the nearest unit, or {@code -1} if
     *         there is none.
     */
    private final int findNearestActive(boolean respectSide) {
    	int side = entity.side;
        // sideValue is 1 for the quarterback team and -1 otherwise, so one comparison means lower
        // z for one side and higher z for the other.
        int sideValue = side == RouteLoader.quarterbackTeam ? 1 : -1;
    	int foundSlot = -1;
        int foundDist = 0;
        // Flipping the side bit and multiplying by 11 gives the other side's slots: side 0 scans
        // 11 to 21 and side 1 scans 0 to 10.
        side ^= 1;
        side *= 11;
        int slot = side;
        int bound = side + 11;
        bound--;

        for (; slot <= bound; slot++) {
        	// Only units with isReady count, and ties keep the earlier slot.
        	if (RouteLoader.units[slot].isReady) {
        		if (!respectSide ||
        				RouteLoader.units[slot].position.z * sideValue
        				< entity.position.z * sideValue) {
        			int dist = entity.distanceSqTo(slot);
        			if (foundSlot == -1 || dist < foundDist) {
        				foundSlot = slot;
        				foundDist = dist;
        			}
        		}
        	}
        }

        return foundSlot;
    }

    /**
     * Pick a random valid target slot.
     *
     * @return the chosen slot index, or {@code -2} if no valid
     *         target is available.
     */
    private static int pickRandomReceiver() {
        // Reservoir-style pick over receivers whose threat level is not 2: the k-th eligible one
        // replaces the choice when randomByte() is below 256 / k in integer division, so k = 1
        // needs below 256, k = 2 below 128 and k = 3 below 85. The result is a position in
        // receiverIds, not a unit index.
        int chosenIdx = -2;
        int count = 0;
        for (int i = 0; i < 4; i++) {
            int idx = RouteLoader.receiverIds[i];
            if (idx == -1) continue;

            if (RouteLoader.units[idx].threatLevel() == 2) continue;
            if (RouteLoader.randomByte() < 256 / ++count)
            	chosenIdx = i;
        }
        return chosenIdx;
    }

    // ---- formation / priority ----

    /**
     * Compare the given unit's position with this unit's when it is
     * the unit this navigator follows.
     *
     * @return -1 if this unit is further along z, 1 if not, 0 if the
     *         given unit is not followed.
     */
    final int priority(Unit caller) {
    	// Unit.foundAny is a shared flag: true only when this unit is in mode 4 following the
    	// caller, and false for every other result, including the mode 10 and 11 match.
    	if (mode == 4
    			&& caller.index == RouteLoader.slotPlayerIds[entity.facing]) {
    		Unit.foundAny = true;
    		// -1 means this unit's z is greater than the caller's; equal z gives +1.
    		if (entity.position.z > caller.position.z) {
    			return -1;
    		}
    		return +1;
    	}
    	Unit.foundAny = false;
    	if ((mode == 10 || mode == 11) && caller.index == targetIndex) {
    		if (entity.position.z > caller.position.z) {
    			return -1;
    		}
    		return +1;
    	}
    	return 0;
    }

    /**
     * Redirect the navigator when the given position leaves the
     * allowed area, and pull the position back to the unit's own.
     */
    final void clampToBounds(Vec3 v) {
        // Does nothing for facing -2 or a standing unit. Otherwise v is a proposed position, and
        // when it crosses a limit the offending axis is reset to the unit's current value and a
        // new target is set.
        if (entity.facing == -2) return;

        int dir = entity.sprite.lastDirection;
        if (dir == -1) return;

        // Past the x limits, a diagonal heading toward that edge aims at (-4736, -12800) or (4736,
        // -12800); any other heading turns back across the field to x 6400 or -6400, keeping z.
        if (v.x < -5120) {
            if (dir == 5 || dir == 7) {
                targetX = -4736;
                targetZ = -12800;
            } else {
                targetZ = entity.position.z;
                targetX = 6400;
            }
            v.x = entity.position.x;
        } else if (v.x > 5120) {
            if (dir == 3 || dir == 1) {
                targetX = 4736;
                targetZ = -12800;
            } else {
                targetZ = entity.position.z;
                targetX = -6400;
            }
            v.x = entity.position.x;
        } else if (v.z < -11520) {
            // Below z -11520 the target z is randomRange(3, 15) steps of 64 in from that edge, so
            // a draw of 5 gives -11200. Heading 0 is first replaced by 1 or 7 at random; heading 1
            // then aims at x 6400 and any other at -6400.
            targetZ = -11520 + (RouteLoader.randomRange(3, 15) << 6);
            if (dir == 0) {
                dir = RouteLoader.randomBoolean() ? 1 : 7;
            }
            if (dir == 1) {
                targetX = 6400;
            } else {
                targetX = -6400;
            }
            v.z = entity.position.z;
        } else if (entity.position.z < Config.line - 320
        && v.z > Config.line - 320) {
        	// Moving from behind Config.line - 320 to beyond it sends the unit to z -12800 and
        	// cancels the z move.
        	targetX = entity.position.x;
        	targetZ = -12800;
        	v.z = entity.position.z;
        }
    }

    /** Returns true in mode 9 once the turn flag is set, the unit is on
     *  the local side and it has arrived. */
    final boolean isShielded() {
        // The turn flag is boundRight 1, set by the mode 9 steering step on arrival.
        if (mode != 9) return false;
        if (boundRight != 1) return false;
        if (entity.side != RouteLoader.quarterbackTeam) return false;
        if (!arrived) return false;
        return true;
    }

    /**
     * Act on the unit stored in {@link #boundLeft}: either engage it
     * directly, or let units of the other side react to it.
     */
    final void handOff() {
        // The sprite's last direction becomes the opposite of its facing. boundLeft holds the
        // receiving slot written by opcode 4098 or 4122, and boundRight chooses the branch.
        entity.sprite.lastDirection = entity.sprite.facing + 4 & 7;

        int target = boundLeft;
        // boundRight 0, from opcode 4122: within 147456 the ball is given, the receiver is ticked
        // at once and RouteLoader.setAllActions(2) is called; farther away the camera pitches from
        // this unit to the receiver. Both paths set this unit's role to 1.
        if (boundRight == 0) {
            Unit t = RouteLoader.units[target];
            int distanceSq = entity.distanceSqTo(target);
            entity.role = 1;

            if (distanceSq < 147456) {
                RouteLoader.giveBallTo(target);
                t.tick();
                RouteLoader.setAllActions(2);
            } else {
                CameraController.pitchTo(entity.index, target);
                if ((entity.flags & 512) != 0) {
                    entity.clearFlag(512);
                }
            }
            return;
        }

        // let units of the other side follow the target by chance
        int side = Config.possession;
        side ^= 1;
        side *= 11;
        int slot = side;
        int bound = side + 11;
        for (; slot < bound; slot++) {
            UnitAi responder = RouteLoader.units[slot].navigator;
            if (responder.entity.isEngaged || responder.reserved) continue;

            // helperChance is the possession side's teamBoost times table value 6 of slot
            // quarterbackTeam * 11 times the responder's table value 7, shifted right by 16.
            // Example: 128 x 256 x 256 >> 16 = 128, so a responder reacts when randomByte() is at
            // most 128.
            int helperChance = RouteLoader.teamBoost[Config.possession] * RouteLoader.units[RouteLoader.quarterbackTeam * 11].getTableValue(6, false) * responder.entity.getTableValue(7, true) >> 16;

            if (RouteLoader.randomByte() > helperChance) continue;

            // A responder already in phase 5 also needs a second roll to fail; one that reacts
            // tracks the receiver for randomRange(6, 15) frames through waitTicks.
            boolean following = responder.phase == 5;
            if (following && RouteLoader.randomByte() < helperChance) continue;

            responder.waitTicks = RouteLoader.randomRange(6, 15);
            responder.targetIndex = target;
            Vec3 t = RouteLoader.units[target].position;
            responder.targetX = t.x;
            responder.targetZ = t.z;
        }

        // After each such call the teamBoost of the side without possession is halved and capped
        // at 128.
        RouteLoader.teamBoost[Config.possession ^ 1] /= 2;
        if (RouteLoader.teamBoost[Config.possession ^ 1] > 128) {
        	RouteLoader.teamBoost[Config.possession ^ 1] = 128;
       }
    }

    /** Compute the clamped z offset used when following a unit;
     *  negated in mode 11. */
    private final int computeOffset(int targetSlot) {
        // Clamped to [-960, 512], so 1024 gives 512 and -2000 gives -960; the sign flips in mode
        // 11, which subtracts the result.
        int base = offset;
        if (base < -960) base = -960;
        else if (base > 512) base = 512;
        return base * (mode == 11 ? -1 : 1);
    }

    /** Adjust a direction based on the current navigator state and the
     *  unit's role. Returns the adjusted direction. */
    final int adjustDirection(int dir) {
        // Heading 4 becomes 0 for a role 4 unit within 480 of the hash in x and less than 2880
        // ahead of Config.line, and for a role 1 unit in sub-mode 6; in that sub-mode a role 1
        // unit also turns 3 into 7 and 5 into 1.
        if (dir == 4) {
            if (entity.role == 4 && Math.abs(entity.position.x - Config.hashOffset) < 480 && entity.position.z - Config.line < 2880) {
                return 0;
            }
            if (entity.role == 1 && subMode == 6) {
                return 0;
            }
        }
        if (dir == 5 || dir == 3) {
            if (entity.role == 1 && subMode == 6) {
                return dir + 4 & 7;
            }
        }
        // In matchState 3 a unit off the quarterback team has heading 0 turned into 4.
        if (RouteLoader.matchState == 3 && dir == 0 && entity.side != RouteLoader.quarterbackTeam) {
            return 4;
        }
        return dir;
    }

    /**
     * Store a unit near the bounds in {@code nearestTarget.x}.
     *
     * @return true if a unit inside the x bounds and beyond the top
     *         edge was found; false otherwise, in which case the unit
     *         nearest to the center within the z bounds (or -1) is
     *         stored.
     */
	private boolean findNearestTarget() {
        // sortedIndices starts as a copy of receiverIds so it can be reordered together with the
        // distances.
        System.arraycopy(RouteLoader.receiverIds, 0, sortedIndices, 0, 4);
        int left = boundLeft;
        int right = boundRight;
        int top = boundTop;
        int bottom = boundBottom;

        centerPoint.x = (left + right) / 2;
        centerPoint.y = (bottom + top) / 2;

        // The first receiver, in receiverIds order, strictly inside the x edges and beyond the top
        // edge is stored and reported with true.
        for (int i = 0; i != 4; i++) {
            if (RouteLoader.receiverIds[i] == -1) continue;
            Vec3 p = RouteLoader.units[RouteLoader.receiverIds[i]].position;
            if (!(p.x > left && p.x < right && p.z > top)) continue;
            nearestTarget.x = RouteLoader.receiverIds[i];
            return true;
        }

        // Otherwise squared distances to the zone centre are computed, with -1 for empty slots, so
        // those sort first and are then skipped.
        for (int i = 0; i != 4; i++) {
            if (RouteLoader.receiverIds[i] != -1) {
                sortedDistances[i] = RouteLoader.units[RouteLoader.receiverIds[i]].distanceSqToPoint(centerPoint);
            } else {
                sortedDistances[i] = -1;
            }
        }

        // An exchange sort orders both arrays by ascending distance, moving each index together
        // with its distance.
        for (int i = 0; i != 4; i++) {
            for (int j = i + 1; j != 4; j++) {
                if (sortedDistances[i] > sortedDistances[j]) {
                    int swapDist = sortedDistances[i];
                    sortedDistances[i] = sortedDistances[j];
                    sortedDistances[j] = swapDist;
                    int swapIdx = sortedIndices[i];
                    sortedIndices[i] = sortedIndices[j];
                    sortedIndices[j] = swapIdx;
                }
            }
        }

        // The first match in sorted order is the receiver nearest the centre; with no match,
        // nearestTarget.x becomes -1 and false is returned as well.
        for (int i = 0; i != 4; i++) {
            if (sortedIndices[i] != -1) {
            	int z = RouteLoader.units[sortedIndices[i]].position.z;
            	// only consider targets between bottom and top
            	if (z > bottom && z < top) {
            		nearestTarget.x = sortedIndices[i];
            		return false;
            	}
            }
        }

        nearestTarget.x = -1;
        return false;
    }

    /** Returns true in mode 3, sub-mode 6. */
    final boolean isRetreating() {
        if (mode != 3) return false;
        if (subMode != 6) return false;
        return true;
    }

    /** Move the navigator to a specific coordinate and enter phase 10
     *  with the given focus. */
    final void moveTo(int x, int z, int focus) {
    	// Ignored while engaged; phase 10 makes the next moveToEntity() release the reservation on
    	// this focus.
    	if (entity.isEngaged) return;
        targetX = x;
        targetZ = z;
        phase = 10;
        focusId = focus;
    }

    /** Returns the navigator's focus in mode 3, sub-mode 4, or -1
     *  otherwise. */
    final int getFocus() {
        if (mode != 3) return -1;
        if (subMode != 4) return -1;
        return focusId;
    }

    /** Returns true if the navigator is in idle mode (mode 3, sub 0). */
    final boolean isIdle() {
        if (entity.isEngaged) return false;
        if (mode != 3) return false;
        if (subMode != 0) return false;
        // Phase 9 means moveToEntity() is chasing a unit, so such a unit is not idle even in
        // sub-mode 0.
        if (phase == 9) return false;
        return true;
    }
}
