/*
 * Keeps one match's state in static fields and drives it. The 22 units form two teams of 11, with
 * indices 0–10 and 11–21, so a unit's team is its index divided by 11. loadOffense and loadDefense
 * read the play and route tables from binary assets in guarded load steps. startMatch creates the
 * units. setupFormation places both teams for the chosen pair of plays, startPlay switches roles
 * at the snap, and updateUnits ticks navigators and then units each frame. advanceClock runs the
 * phase timer and the game clock. savePlayState snapshots the down, line, marker and possession
 * into the saved fields, the down helpers edit that snapshot, and applyPlayState writes it back to
 * Config. Most methods index units, so startMatch must run before them.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;

/**
 * Every field and method is static, so all callers share one match.
 */
public final class RouteLoader
{
    /**
     * Script id tables, eight consecutive ids per group. tackleScripts lists 40–47 twice before
     * 48–63, knockedDownScripts lists 64–71 twice, and stiffArmScripts lists 96–103 twice before
     * 127–134.
     */
    static int[] runScripts = { 16, 17, 18, 19, 20, 21, 22, 23 };
    static int[] standScripts = { 24, 25, 26, 27, 28, 29, 30, 31 };
    static int[] blockScripts = { 32, 33, 34, 35, 36, 37, 38, 39 };
    static int[] tackleScripts = { 40, 41, 42, 43, 44, 45, 46, 47, 40, 41, 42, 43, 44, 45, 46, 47,
            48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63 };
    static int[] knockedDownScripts = { 64, 65, 66, 67, 68, 69, 70, 71, 64, 65, 66, 67, 68, 69, 70, 71 };
    static int[] draggedScripts = { 72, 73, 74, 75, 76, 77, 78, 79 };
    static int[] tangleScripts = { 80, 81, 82, 83, 84, 85, 86, 87 };
    static int[] handsUpScripts = { 88, 89, 90, 91, 92, 93, 94, 95 };
    static int[] stiffArmScripts = { 96, 97, 98, 99, 100, 101, 102, 103, 96, 97, 98, 99, 100, 101, 102, 103,
            127, 128, 129, 130, 131, 132, 133, 134 };
    static int[] handoffScripts = { 104, 105 };
    static int[] sideStepScripts = { 106, 107 };
    /**
     * True only while setBallHolder holds a non -1 index. getBallHolder tests this flag rather
     * than ballHolder.
     */
    static boolean ballHeld;
    /**
     * Current match state. Apart from startMatch, it only changes when updateState copies in
     * pendingMatchState. switchPlayer treats state 3 specially, and rollCollision treats state 4
     * specially.
     */
    static int matchState;
    static int pendingMatchState;
    /**
     * While nonzero, updateUnits does nothing for that frame.
     */
    static int suspendCount;
    /**
     * Frames since the last state switch. updateState resets it to 0 on the frame a pending state
     * is applied.
     */
    static int stateFrames;
    /**
     * When this is a valid unit index, it takes precedence over controlledIndex in getActiveUnit
     * and getActiveIndex. startMatch sets it to -1.
     */
    static int overrideIndex;
    /**
     * Unit index holding the ball, or -1 for none. Change it only through setBallHolder, so that
     * the hasBall flags and the camera stay in step.
     */
    static int ballHolder;
    /**
     * Player-controlled unit. hasControlled accepts only 0..21, so -1 means no unit is controlled.
     */
    static int controlledIndex;
    static int resetCounter;
    /**
     * Team whose unit at index team*11 is treated as the quarterback by getQuarterback and
     * isQuarterbackReady. getDirection returns 1 while this team has possession and -1 otherwise.
     */
    static int quarterbackTeam;
    /**
     * Set by setupFormation for non-kickoff plays. startPlay acts only while it is true, and then
     * clears it.
     */
    static boolean awaitingSnap;
    static boolean spareFlag;
    /**
     * Play clock in milliseconds, starting at 15000. startPhaseTimer stores the value before its
     * adjustment in savedPhaseTimer.
     */
    private static int phaseTimer;
    private static int savedPhaseTimer;
    /**
     * The game clock only counts down while this is set and phaseTimer has not reached zero.
     */
    static boolean clockRunning;
    static boolean phaseTimerRunning;
    /**
     * Latched by advanceClock when the clock crosses 120000 ms in quarter 1 or 3. Quarters count
     * from 0, so these are the second and fourth.
     */
    static boolean twoMinuteWarning;
    static boolean enabledFlag = true;
    /**
     * Set by setMarker and cleared by clearPositionChanged.
     */
    static boolean positionChanged;
    static int receiverCount;
    private static Random random = new Random();
    /**
     * Selected play per team. getTeamPlay and getOpponentPlay pick from it by possession.
     */
    static Segment[] playSlots = new Segment[2];
    /**
     * Key bit masks for the eight directions, filled in by resetMatch.
     */
    static int[] directionKeys = new int[8];
    static int[] unitValues = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    /**
     * Per receiver slot 0..3, the defender index assigned to cover it, or -1.
     */
    static int[] coverageIds = new int[4];
    /**
     * Per receiver slot 0..3, the offensive unit index flagged as that receiver, or -1.
     * receiverCount counts the filled slots.
     */
    static int[] receiverIds = new int[4];
    /**
     * Per route slot 0..3, the offensive unit index taken from flag bits 0x8..0x40, or -1.
     */
    static int[] slotPlayerIds = new int[4];
    /**
     * Twenty-one x boundaries along the line. Entry 10 is the centre's x. Moving outward, the
     * entries alternate between a midpoint and a lineman's x, and the rest continue in steps of
     * 510.
     */
    static int[] lineZones = new int[21];
    static InputConfig inputConfig = null;
    static Segment[] offensePlays;
    static Segment[] defensePlays;
    /**
     * The first five route tables, shared between offense and defense. Only the offense route file
     * fills them.
     */
    static int[][] baseRoutes;
    static int[][] offenseRoutes;
    static int[][] defenseRoutes;
    /**
     * The 24 offense plays laid out as 4 rows of 6; play i sits at row i/6, column i%6.
     */
    static int[][] offenseGrid = new int[4][6];
    static int[][] defenseGrid = new int[4][6];
    static int offensePlayCount;
    private static int offenseListSize;
    static int defensePlayCount;
    /**
     * Pairs of ints: the even entry holds the play index, and the odd entry is left at 0.
     */
    static int[] offenseList;
    static int[] defenseList;
    /**
     * Play ids 24..27, the extra defense plays taken from the end of the playbook file.
     */
    static int[][] defenseSpecialPlays = new int[1][4];
    static int[][] offenseSpecialPlays = new int[1][2];
    static Segment currentPlay;
    /**
     * Squared distance from each unit to the player, refreshed at the start of updateUnits.
     */
    static int[] unitScores = new int[22];
    /**
     * Partner index for each unit caught in a navigator phase 5 or 6 pairing, stored for both
     * sides, otherwise -1.
     */
    static short[] pairIds = new short[22];
    static Unit[] units;
    /**
     * Offensive linemen, meaning roster slots 8 to 15, gathered by setupFormation and then sorted
     * by x.
     */
    private static Unit[] lineUnits = new Unit[10];
    /**
     * Per-team value in 0..255, starting at 179. The defending team gains 20, capped at 255, when
     * an offense play has no route-slot-0 player.
     */
    static int[] teamBoost = new int[2];
    static boolean playStarted;
    /**
     * Ends each setupFormation call as +1 or -1, depending on whether more of the placed offensive
     * players stood at or right of the hash or left of it.
     */
    static int formationSide;
    static boolean speedScaled = false;
    static boolean passMode = false;
    /**
     * Percentage used while speedScaled is set. setSpeed and resetSpeed change it.
     */
    static int speedPercent = 100;
    /**
     * Milliseconds granted for the current pass phase, with 0 meaning none.
     */
    static int passTimeout = 0;
    static boolean passAiming = false;
    static boolean receiverSelect;
    static boolean passReleased;
    static int releaseTimer;
    /**
     * Receiver candidates from setReceiverSelect, sorted by ascending receiverScore and padded
     * with -1.
     */
    static int[] candidates = new int[11];
    static int candidateIndex;
    /**
     * Which units canSelect accepts: 0 none, 1 only role 4, 2 any.
     */
    private static int selectionMode;
    /**
     * Multipliers in 8.8 fixed point, from 1.0 (256) up to about 1.4 (358), indexed by engaged
     * steps in rollCollision.
     */
    private static int[] engagedScale = {256, 282, 307, 332, 358};
    /**
     * The 24 regular play ids followed by the extras chosen in loadPlaybook.
     */
    private static int[] playIds;
    /**
     * Name buffer reused for every play read in loadPlaybook.
     */
    private static Sequence playName = new Sequence(20);
    private static DataInputStream input = null;
    /**
     * Scratch point for nearestOpponentDistance; its y field carries the z coordinate.
     */
    private static Point probe = new Point();
    /**
     * Per-play event indices, each reset to -1 by resetPlayEvents.
     */
    static int runnerIndex;
    static int passerIndex;
    static int carrierIndex;
    static int receiverIndex;
    static int kickerIndex;
    static int tacklerIndex;
    static int defenderIndex;
    // 弃踢时的踢球者，-1 = 本回合无弃踢
    static int puntTarget;
    // 掉球的持球者及掉球处 z，-1 = 无掉球
    static int fumblerIndex;
    static int fumbleZ;
    // 捡回掉球的队员及其 z
    static int recoverIndex;
    static int recoverZ;
    // 接住踢球处的 z
    static int catchZ;
    // 开球被接住
    static boolean kickCaught;
    // 持球者推进到的最远 z（结果线）
    static int progressZ;
    // 四分卫已离开口袋（非 0）
    static int pocketBroken;
    // 持球者从端区开始跑（倒地则为 touchback）
    static boolean startedInEndZone;
    // 尚未有玩家按键接管队员
    static boolean waitingForInput;
    /**
     * Per-play counters, zeroed by resetPlayEvents.
     */
    static int passCount;
    static int turnovers;
    static int fumbles;
    static int penalties;
    static int sacks;
    /**
     * Play type for the next play. savePlayState copies it into savedPlayType, and applyPlayState
     * writes that to Config.playType.
     */
    static int nextPlayType;
    /**
     * Outcome of the play, where 0 means no result. savePlayState tests the values 1, 5 and 6.
     */
    static int resultType;
    static int resultValue;
    /**
     * Always stored after roundResultLine, so it is a multiple of 192.
     */
    static int resultLine;
    /**
     * True when a role-4 holder carried the ball past the line without result type 1, 5 or 6.
     */
    static boolean advanced;
    /**
     * Yards gained, measured as Config.line minus the clamped resultLine. It is nonzero only for
     * type 3 plays with no turnover and no kicker.
     */
    static int gainDistance;
    /**
     * Snapshot taken by savePlayState. nextDown, setFirstDownMarker and setSavedLine edit it, and
     * applyPlayState writes it back to Config.
     */
    static int savedPlayType;
    static int savedLine;
    static int savedMarker;
    static int savedHash;
    static int savedQuarterbackTeam;
    static int savedPossession;
    static int savedDown;
    /**
     * Points to add to each team in applyPlayState; savePlayState zeroes them.
     */
    static short[] scoreDelta = new short[2];

    static boolean hasNoResult()
    {
        if (resultType == 0)
            return true;
        return false;
    }

    // 下一帧 updateState 切换到的比赛状态
    static void setPendingState(int state)
    {
        pendingMatchState = state;
    }

    /**
     * startPhaseTimer can raise phaseTimer above its start value, so the result is capped at
     * savedPhaseTimer. Example: phaseTimer 15000 with clock 179450 becomes 15450, but this still
     * returns 15000 until the timer falls below it.
     */
    static int getPhaseTimer()
    {
        if (phaseTimer > savedPhaseTimer)
            return savedPhaseTimer;
        return phaseTimer;
    }

    static int getDirection()
    {
        if (Config.possession != quarterbackTeam)
            return -1;
        return 1;
    }

    static final void setSelectionMode(int mode)
    {
        selectionMode = mode;
    }

    /**
     * Needs a valid unit index when selectionMode is 1; modes other than 1 and 2 return false.
     */
    static final boolean canSelect(int index)
    {
        switch (selectionMode)
        {
            case 0:
                return false;

            case 1:
                if (units[index].role == 4)
                    return true;
                return false;

            case 2:
                return true;
        }
        return false;
    }

    static final boolean hasBallHolder()
    {
        if (ballHolder != -1)
            return true;
        return false;
    }

    static final int getClock()
    {
        return Config.clock;
    }

    /**
     * Zero points leave the score untouched.
     */
    private static void addScore(int team, short points)
    {
        if (points == 0)
            return;
        Config.scores[team] += points;
    }

    /**
     * With Config flag 65536 set, the match values are kept and only the per-play tables below are
     * reset. Otherwise the clock starts at 180000 ms, the phase timer at 15000 ms, the scores at
     * 0, and no team has possession.
     */
    static void resetMatch()
    {
        if (!Config.hasFlag(65536))
        {
            suspendCount = 0;
            stateFrames = 0;
            Config.playType = 0;
            ballHolder = -1;
            Config.possession = -1;
            Config.line = 0;
            Config.marker = 0;
            Config.hashOffset = 0;
            resetCounter = 0;
            quarterbackTeam = -1;
            Config.down = 0;
            awaitingSnap = false;
            matchState = 0;
            pendingMatchState = 0;
            Config.clock = 180000;
            phaseTimer = 15000;
            savedPhaseTimer = 15000;
            Config.quarter = 0;
            Config.timeouts = 3;
            clockRunning = false;
            phaseTimerRunning = false;
            twoMinuteWarning = false;
            positionChanged = true;

            for (int i = 0; i < 2; i++)
            {
                Config.scores[i] = 0;
            }
        }
        // Reached on both paths: the team boosts, direction key masks and receiver and coverage
        // slots are always reset.
        teamBoost[0] = 179;
        teamBoost[1] = 179;
        directionKeys[0] = 512;
        directionKeys[1] = 1024;
        directionKeys[2] = 8192;
        directionKeys[3] = 65536;
        directionKeys[4] = 32768;
        directionKeys[5] = 16384;
        directionKeys[6] = 2048;
        directionKeys[7] = 256;
        receiverIds[0] = -1;
        receiverIds[1] = -1;
        receiverIds[2] = -1;
        receiverIds[3] = -1;
        coverageIds[0] = -1;
        coverageIds[1] = -1;
        coverageIds[2] = -1;
        coverageIds[3] = -1;
    }

    static boolean startMatch()
    {
        Ticker.messageVisible = false;
        Ticker.bannerVisible = false;
        overrideIndex = -1;

        if (Config.hasFlag(65536))
        {
            resetPhaseTimer();
            matchState = 2;
            stateFrames = 0;

            // Resuming counts as not started only at quarter 0 with a full clock of
            // quarterMinutes*60*1000 ms.
            if (Config.quarter == 0 && Config.clock == Config.quarterMinutes * 60 * 1000)
            {
                playStarted = false;
            }
            else
            {
                playStarted = true;
            }
        }
        else
        {
            playStarted = false;
            Config.scores[0] = 0;
            Config.scores[1] = 0;
            resetClock();
            resetPhaseTimer();

            if (Config.firstTeam == -1)
            {
                // setPossession records the first team, so after this Config.firstTeam is no
                // longer -1.
                setPossession(0);
            }
            else
            {
                setPossession(Config.firstTeam);
            }
            // Read after setPossession, so here the quarterback team equals the team that just
            // received possession.
            quarterbackTeam = Config.firstTeam;

            matchState = 1;
            Config.down = 0;
            Config.quarter = 0;
            Config.playType = 1;
            setLine(3840);

            positionChanged = false;
            setKickoffFlags();
        }

        inputConfig = Input.layout;

        // Units are built once, on first start, and reused by later matches; each spawns with its
        // own index.
        if (units == null)
        {
            units = new Unit[22];
            for (int i = 0; i < 22; i++)
            {
                units[i] = new Unit();
                units[i].spawn((short) i);
            }
        }
        ballHolder = -1;
        ballHeld = false;
        suspendCount = 0;
        pendingMatchState = 0;
        stateFrames = 0;
        GameCanvas.resetInput();
        setHashOffset(0);

        return true;
    }

    /**
     * Negates negative draws from the shared Random.
     */
    static final int randomPositive()
    {
        int value;

        if ((value = random.nextInt()) < 0)
            value = -value;
        return value;
    }

    /**
     * Uniform in 0..255 inclusive. rollCollision compares it with its chance values out of 256.
     */
    static final short randomByte()
    {
        return(short)randomRange(0, 255);
    }

    static final boolean randomBoolean()
    {
        if ((random.nextInt() & 1) != 0)
            return true;
        return false;
    }

    /**
     * Both bounds are inclusive; randomRange(0, 255) takes the draw modulo 256. An inverted range
     * returns low.
     */
    static final int randomRange(int low, int high)
    {
        if (low > high)
        {
            return low;
        }
        else
        {
            return low + randomPositive() % (high + 1 - low);
        }
    }

    /**
     * The phase timer counts down first and clamps at 0. The game clock then runs only while
     * clockRunning is set and the phase timer is still above 0, so a phase timer that expires in
     * this call freezes the clock in the same call. Example: phaseTimer 300 with elapsed 500 gives
     * 0, and the clock does not move.
     */
    static void advanceClock(int elapsed)
    {
        int step = elapsed;

        if (phaseTimerRunning)
        {
            if (phaseTimer > step)
            {
                phaseTimer -= step;
            }
            else if (phaseTimer != 0)
            {
                phaseTimer = 0;
            }
        }

        if (clockRunning && phaseTimer != 0)
        {
            int previousClock = Config.clock;

            if (Config.clock > step)
            {
                Config.clock -= step;
            }
            else if (Config.clock != 0)
            {
                Config.clock = 0;
            }

            // Compares against the clock before this step, so the warning fires only on the step
            // that crosses 120000.
            if ((Config.quarter == 1 || Config.quarter == 3) && previousClock > 120000 && Config.clock <= 120000)
            {
                twoMinuteWarning = true;
            }
        }
    }

    /**
     * Refreshes the distance scores and pairings before ticking. All navigators tick, from index
     * 21 down to 0, before any unit ticks, so each unit sees every navigator's update of this
     * frame.
     */
    static void updateUnits()
    {
        if (suspendCount != 0)
            return;

        for (int i = 0; i < 22; i++)
        {
            unitScores[i] = units[i].distanceSqToPlayer();
            pairIds[i] = -1;
        }
        int index;
        int end;
        // Start index of the team without possession.
        index = (Config.possession ^ 1) * 11;

        for (end = index + 11; index < end; index++)
        {
            switch (units[index].navigator.phase)
            {
                case 5:
                case 6:
                    // A partner set by an earlier defender can be overwritten by a later one
                    // naming the same partner.
                    int partner = units[index].navigator.focusId;

                    if (partner != -1)
                    {
                        pairIds[index] = (short)partner;
                        pairIds[partner] = (short)index;
                    }
                    break;
            }
        }

        for (int i = 21; i >= 0; i--)
        {
            Unit unit;
            (unit = units[i]).nearestIndex = 0;
            unit.navigator.tick();
        }

        for (int i = 21; i >= 0; i--)
        {
            units[i].tick();
        }
    }

    /**
     * Places both teams for a play pair. The offense goes first, because defenders read
     * receiverIds, slotPlayerIds and formationSide from it. Returns 2 when a non-kickoff play has
     * no route-slot-0 player, otherwise 1.
     */
    static int setupFormation(Segment play, Segment opponent)
    {
        selectionMode = 0;
        currentPlay = play;
        // Bit 1 of playFlags marks a kickoff. It suppresses the snap wait and the line zones, and
        // it picks the kickoff scripts and roles.
        int kickoff = (play.playFlags & 1) != 0 ? 1 : 0;
        int result = 1;
        int line = Config.line;
        int hash = Config.hashOffset;
        int offenseBase = Config.possession * 11;
        int defenseBase = (Config.possession ^ 1) * 11;
        for (int i = 3; i >= 0; i--)
        {
            receiverIds[i] = -1;
            coverageIds[i] = -1;
            slotPlayerIds[i] = -1;
        }
        receiverCount = 0;
        awaitingSnap = kickoff == 0;
        int lineCount = 0;
        formationSide = 0;

        for (int i = 0; i < 11; i++)
        {
            Unit unit;
            (unit = units[offenseBase + i]).stats = play.frames[i];
            unit.profile = Roster.players[unit.side][unit.stats.rosterSlot];
            unit.flags = unit.stats.flags;
            int flags = unit.flags;

            if (unit.stats.rosterSlot >= 8 && unit.stats.rosterSlot <= 15)
            {
                lineUnits[lineCount++] = unit;
            }
            int receiverSlot = -2;

            // Receiver bits are tested from low to high, so when several are set the highest one
            // decides the slot.
            if ((flags & 0x8000) != 0)
            {
                receiverSlot = 0;
            }

            if ((flags & 0x10000) != 0)
            {
                receiverSlot = 1;
            }

            if ((flags & 0x20000) != 0)
            {
                receiverSlot = 2;
            }

            if ((flags & 0x40000) != 0)
            {
                receiverSlot = 3;
            }

            if (receiverSlot != -2)
            {
                receiverIds[receiverSlot] = unit.index;
                receiverCount++;
            }
            int routeSlot = -2;

            // Route bits 0x8..0x40 are tested the same way, with the highest set bit winning; -2
            // means no route slot.
            if ((flags & 0x8) != 0)
            {
                routeSlot = 0;
            }

            if ((flags & 0x10) != 0)
            {
                routeSlot = 1;
            }

            if ((flags & 0x20) != 0)
            {
                routeSlot = 2;
            }

            if ((flags & 0x40) != 0)
            {
                routeSlot = 3;
            }

            if (routeSlot != -2)
            {
                slotPlayerIds[routeSlot] = unit.index;
            }
            unit.setFacing(routeSlot);
            // Frame coordinates are in steps of 64 from the hash and the line. Example: frame x -3
            // and z 2 give hash-192 and line+128.
            unit.position.x = hash + 64 * play.frames[i].x;
            unit.position.y = 0;
            unit.position.z = line + 64 * play.frames[i].z;
            // Players whose position group is 5 do not count toward the formation side.
            if (Roster.positionGroups[unit.profile.positionType] != 5)
            {
                if (unit.position.x >= hash)
                {
                    formationSide++;
                }
                else
                {
                    formationSide--;
                }
            }
            unit.resetAll(unit.stats.route);
            // Kickoff wins first, then the flags in the order tested. 0x80 combined with 0x2000
            // overrides everything with script 135.
            int animation = 13;

            if (kickoff != 0)
            {
                animation = 10;
            }
            else if ((flags & 0x200) != 0)
            {
                animation = 9;
            }
            else if ((flags & 0x1000) != 0)
            {
                animation = 111;
            }
            else if ((flags & 0x2000) != 0)
            {
                animation = 112;
            }
            else if ((flags & 0x80) != 0)
            {
                animation = 14;
            }
            else if ((flags & 0x1) != 0)
            {
                animation = 11;
            }

            if ((flags & 0x80) != 0 && (flags & 0x2000) != 0)
            {
                animation = 135;
            }
            unit.sprite.startScript(animation);
            // Role by priority: kickoff 6, flag 0x3080 gives 4, flag 0x4000 gives 5, any route
            // flag gives 2, otherwise 1.
            int role = 1;

            if ((play.playFlags & 1) != 0)
            {
                role = 6;
            }
            else if ((flags & 0x3080) != 0)
            {
                role = 4;
            }
            else if ((flags & 0x4000) != 0)
            {
                role = 5;
            }
            else if ((flags & 0x78) != 0)
            {
                role = 2;
            }
            unit.role = role;
        }

        if ((play.playFlags & 1) == 0)
        {
            int count = lineCount;

            // sort the line by x
            for (int i = 0; i != count; i++)
            {
                for (int j = i + 1; j != count; j++)
                {
                    if (lineUnits[j].position.x < lineUnits[i].position.x)
                    {
                        Unit swap = lineUnits[j];
                        lineUnits[j] = lineUnits[i];
                        lineUnits[i] = swap;
                    }
                }
            }
            int center;

            // Scans for the lineman with roster slot 10; the zones are built outward from his x.
            for (center = 0; center != lineCount && lineUnits[center].stats.rosterSlot != 10; center++)
            {
            }
            lineZones[10] = lineUnits[center].position.x;

            int zone = 9;

            // Each lineman left of the centre adds two entries: the midpoint to the boundary just
            // outside, then his own x. Example: centre at 0 and a guard at -256 give lineZones[9]
            // = -128 and lineZones[8] = -256.
            for (int i = center - 1; i >= 0; i--)
            {
                int x = lineUnits[i].position.x;
                int next = lineZones[zone + 1];
                lineZones[zone--] = next - (next - x) / 2;
                lineZones[zone--] = x;
            }

            // Unfilled left entries continue 510 apart.
            for (int i = zone; i >= 0; i--)
                lineZones[i] = lineZones[i + 1] - 510;
            int rightZone = 11;

            // Mirror of the left pass. Example: centre at 0 and a guard at 256 give lineZones[11]
            // = 128 and lineZones[12] = 256.
            for (int i = center + 1; i != lineCount; i++)
            {
                int x = lineUnits[i].position.x;
                int previous = lineZones[rightZone - 1];
                lineZones[rightZone++] = previous + (x - previous) / 2;
                lineZones[rightZone++] = x;
            }

            for (int i = rightZone; i != lineZones.length; i++)
                lineZones[i] = lineZones[i - 1] + 510;
        }

        // The defending team is the one boosted here, by 20, capped at 255.
        if ((play.playFlags & 1) == 0 && slotPlayerIds[0] == -1)
        {
            result = 2;

            if (teamBoost[Config.possession ^ 1] >= 235)
                teamBoost[Config.possession ^ 1] = 255;
            else
                teamBoost[Config.possession ^ 1] += 20;
        }

        // A balanced count of 0 counts as the right side.
        if (formationSide < 0)
            formationSide = -1;
        else
            formationSide = 1;

        // For a left-leaning formation the zone array is reversed end for end.
        if (formationSide != 1)
        {
            int last = lineZones.length - 1;

            for (int i = 0; i != last; i++, last--)
            {
                int swap = lineZones[last];
                lineZones[last] = lineZones[i];
                lineZones[i] = swap;
            }
        }

        for (int i = 0; i < 11; i++)
        {
            Unit unit;
            (unit = units[defenseBase + i]).stats = opponent.frames[i];
            unit.profile = Roster.players[unit.side][unit.stats.rosterSlot];
            unit.flags = unit.stats.flags;
            int flags = unit.flags;
            int coverSlot = -2;

            // A coverage bit counts only when that receiver slot is filled; as with the offense,
            // the highest matching bit wins.
            if ((flags & 8) != 0 && receiverIds[0] != -1)
            {
                coverSlot = 0;
            }

            if ((flags & 0x10) != 0 && receiverIds[1] != -1)
            {
                coverSlot = 1;
            }

            if ((flags & 0x20) != 0 && receiverIds[2] != -1)
            {
                coverSlot = 2;
            }

            if ((flags & 0x40) != 0 && receiverIds[3] != -1)
            {
                coverSlot = 3;
            }

            if (coverSlot != -2)
            {
                coverageIds[coverSlot] = defenseBase + i;
            }
            // Defender frame x is mirrored by formationSide, so the defense follows the offense's
            // lean.
            int x = hash + 64 * opponent.frames[i].x * formationSide;

            // A covering defender lines up on his route player's x, but is pushed out to at least
            // 892 from the camera x. Example: camera at 0 with x 500 gives 892, and x -500 gives
            // -892.
            if (coverSlot != -2)
            {
                x = units[slotPlayerIds[coverSlot]].position.x;
                int ballX = CameraController.position.x;

                if (x > ballX - 892 && x < ballX + 892)
                {
                    if (x < ballX)
                    {
                        x = ballX - 892;
                    }
                    else
                    {
                        x = ballX + 892;
                    }
                }
            }

            // On an offense play with flag 2, the last defender of a punt-type defense play stands
            // on the hash 5760 behind the line.
            if ((play.playFlags & 2) != 0 && i == 10 && isPuntPlay(opponent))
            {
                unit.position.x = hash;
                unit.position.y = 0;
                int z;
                if ((z = line - 5760) < -11520) z = -11520;
                unit.position.z = z;
            }
            else
            {
                unit.position.x = x;
                unit.position.y = 0;
                int z;
                // Defender z is measured from the line in the opposite direction to the offense's
                // and is clamped at -11520.
                if ((z = line - 64 * opponent.frames[i].z) < -11520) z = -11520;
                unit.position.z = z;
            }
            unit.resetAll(opponent.frames[i].route);
            unit.setFacing(coverSlot);

            if ((flags & 0x400) != 0)
                unit.navigator.lowered = true;

            if ((flags & 0x800) != 0)
                unit.navigator.reserved = true;
            // Default script 12; kickoff uses 11, and flag 1 uses 10.
            int animation = 12;

            if (kickoff != 0)
                animation = 11;
            else if ((flags & 0x1) != 0)
            {
                animation = 10;
            }
            unit.sprite.startScript(animation);
            unit.role = 6;
        }

        return result;
    }

    /**
     * The camera position is set to the holder's position object, so it follows the holder as that
     * unit moves. With no holder it goes back to the origin.
     */
    static void setBallHolder(int index)
    {
        if (ballHolder != -1)
            units[ballHolder].hasBall = false;
        ballHolder = index;

        if (index != -1)
        {
            Unit unit;
            (unit = units[ballHolder]).hasBall = true;
            ballHeld = true;
            CameraController.position = unit.position;
        }
        else
        {
            ballHeld = false;
            CameraController.position = CameraController.origin;
        }
    }

    /**
     * Possession passes to the receiving unit's team. Only units below index 11 take player
     * control, and taking control also clears the selection mode.
     */
    static void giveBallTo(int index)
    {
        setBallHolder(index);
        setPossession(index / 11);
        units[index].navigator.setAction(7, 0);

        if (index < 11 && index != -1)
        {
            if (index == controlledIndex)
                return;
            setControlled(index);
            selectionMode = 0;
        }
    }

    /**
     * The previous unit releases its input before the switch. A unit with flag 0x200 cannot be
     * controlled, so choosing one leaves no unit controlled.
     */
    static void setControlled(int index)
    {
        if (controlledIndex == index)
            return;

        if (hasControlled())
            getControlled().releaseInput();

        if (Geometry.isValidIndex(index) && (units[index].flags & 0x200) != 0)
        {
            controlledIndex = -1;
        }
        else
        {
            controlledIndex = index;

            if (hasControlled())
                getControlled().tryFollow();
        }
    }

    /**
     * The first team ever given possession is recorded as Config.firstTeam.
     */
    static void setPossession(int team)
    {
        if (Config.firstTeam == -1)
            Config.firstTeam = team;
        Config.possession = team;
    }

    /**
     * Clamped to -640..640.
     */
    static void setHashOffset(int offset)
    {
        Config.hashOffset = offset;

        if (Config.hashOffset < -640)
        {
            Config.hashOffset = -640;
        }

        if (Config.hashOffset > 640)
        {
            Config.hashOffset = 640;
        }
    }

    /**
     * Clamped to -9408..9408.
     */
    static void setLine(int line)
    {
        Config.line = line;

        if (Config.line < -9408)
        {
            Config.line = -9408;
        }

        if (Config.line > 9408)
        {
            Config.line = 9408;
        }
    }

    /**
     * Clamped to -9600..9600 and flagged as a position change.
     */
    static void setMarker(int marker)
    {
        Config.marker = marker;

        if (Config.marker < -9600)
        {
            Config.marker = -9600;
        }

        if (Config.marker > 9600)
        {
            Config.marker = 9600;
        }
        positionChanged = true;
    }

    static void clearPositionChanged()
    {
        positionChanged = false;
    }

    /**
     * Offense first, then defense; every one of the 22 navigators gets the action with argument 0.
     */
    static final void setAllActions(int action)
    {
        int index;
        int end;

        for (end = (index = Config.possession * 11) + 11; index < end; index++)
        {
            units[index].navigator.setAction(action, 0);
        }

        for (end = (index = (Config.possession ^ 1) * 11) + 11; index < end; index++)
        {
            units[index].navigator.setAction(action, 0);
        }
    }

    /**
     * Runs once per snap. Offense units without flag 0x80000 become role 1, or 3 if carrying the
     * ball, and every defender becomes role 6.
     */
    static final void startPlay()
    {
        if (!awaitingSnap)
            return;
        setAllActions(2);
        awaitingSnap = false;
        int offenseBase = Config.possession * 11;
        int defenseBase = (Config.possession ^ 1) * 11;
        for (int i = 10; i >= 0; i--)
        {
            Unit unit;

            if (((unit = units[offenseBase + i]).flags & 0x80000) == 0)
            {
                unit.role = 1;

                if (unit.hasBall)
                    unit.role = 3;
            }
            units[defenseBase + i].role = 6;
        }
    }

    /**
     * A quarter length of 0 falls back to 180000 ms.
     */
    static void resetClock()
    {
        Config.clock = (Config.quarterMinutes != 0 ? (Config.quarterMinutes * 60 * 1000) : 180000);
        clockRunning = false;
    }

    static void resetPhaseTimer()
    {
        phaseTimer = 15000;
        phaseTimerRunning = false;
    }

    /**
     * Does nothing while paused or already running. Example: clock 179450 adds 450, so phaseTimer
     * goes from 15000 to 15450 and savedPhaseTimer keeps 15000.
     */
    static void startPhaseTimer()
    {
        if (Ticker.paused)
            return;

        if (phaseTimerRunning)
            return;
        savedPhaseTimer = phaseTimer;
        phaseTimer += (Config.clock % 1000);
        phaseTimerRunning = true;
    }

    static void stopClock()
    {
        clockRunning = false;
        // round the clock up to a whole second
        Config.clock += 999;
        Config.clock /= 1000;
        Config.clock *= 1000;
    }

    /**
     * Rebuilds roles from possession: carrier 3, other offense 1, defense 6.
     */
    static void resetRoles()
    {
        for (int i = 0; i < 22; i++)
        {
            if (units[i].side == Config.possession)
            {
                if (units[i].hasBall)
                {
                    units[i].role = 3;
                }
                else
                {
                    units[i].role = 1;
                }
            }
            else
            {
                units[i].role = 6;
            }
        }
    }

    /**
     * Sets role 6 on every unit that exists.
     */
    static void setAllDefending(int value)
    {
        for (int i = 0; i < 22; i++)
        {
            if (units[i] != null)
            {
                units[i].role = 6;
            }
        }
    }

    static void setKickoffFlags()
    {
        Config.setFlag(1, true);
        Config.setFlag(1024, false);
    }

    /**
     * Every unit goes to state 0 and plays script 8.
     */
    static void stopAllUnits()
    {
        for (int i = 0; i < 22; i++)
        {
            units[i].setState(0);
            units[i].sprite.startScript(8);
        }
    }

    /**
     * In state 3 it cycles through indices 0..10 after the current one until canSwitchTo accepts a
     * unit. Otherwise it picks the ready unit below index 11 nearest the camera focus, skipping
     * the current one. A chosen role-1 unit becomes role 6 before taking control.
     */
    static void switchPlayer()
    {
        int target = -1;

        if (matchState == 3)
        {
            target = controlledIndex;

            do
            {
                // With no controlled unit (-1), the cycle starts at index 0.
                target = (target + 1) % 11;
            }
            while (!units[target].canSwitchTo());
        }
        else
        {
            int focusIndex;
            int x;
            int z;
            // In camera mode 2 with a target, distances are measured from that target unit;
            // otherwise from the camera position.
            if (CameraController.mode == 2 && (focusIndex = CameraController.targetIndex) != -1)
            {
                x = units[focusIndex].position.x;
                z = units[focusIndex].position.z;
            }
            else
            {
                x = CameraController.position.x;
                z = CameraController.position.z;
            }
            int best = 0;

            for (short i = 0; i < 11; i++)
            {
                int distance;

                // The first eligible unit is always taken because target is still -1. After that,
                // ties go to the later index because of <=.
                if (units[i].isReady && i != controlledIndex
                    && ((distance = Geometry.distanceSq(x, z, units[i].position.x, units[i].position.z)) <= best
                        || target == -1))
                {
                    best = distance;
                    target = i;
                }
            }
        }

        if (target == -1)
            return;

        if (units[target].role == 1)
            units[target].role = 6;
        setControlled(target);
    }

    /**
     * stateFrames is incremented before a pending state is applied, so the first frame in a new
     * state reads 0.
     */
    static void updateState()
    {
        stateFrames++;

        if (pendingMatchState != 0)
        {
            matchState = pendingMatchState;
            pendingMatchState = 0;
            stateFrames = 0;
        }
    }

    static final boolean hasControlled()
    {
        if (controlledIndex < 22 && controlledIndex >= 0)
            return true;
        return false;
    }

    static final boolean hasActiveUnit()
    {
        if (Geometry.isValidIndex(overrideIndex))
            return true;
        return hasControlled();
    }

    /**
     * With no controlled unit it falls back to units[0], so callers should check hasControlled
     * when that matters.
     */
    static final Unit getControlled()
    {
        if (hasControlled())
        {
            return units[controlledIndex];
        }
        else
        {
            return units[0];
        }
    }

    static final Unit getActiveUnit()
    {
        if (Geometry.isValidIndex(overrideIndex))
        {
            return units[overrideIndex];
        }
        else
        {
            return getControlled();
        }
    }

    /**
     * Falls back to units[0] when no ball is held.
     */
    static final Unit getBallHolder()
    {
        if (ballHeld)
            return units[ballHolder];
        return units[0];
    }

    static final Unit getCameraTarget()
    {
        return CameraController.currentTarget();
    }

    static final int getActiveIndex()
    {
        if (Geometry.isValidIndex(overrideIndex))
            return overrideIndex;
        return controlledIndex;
    }

    /**
     * Compares sign bits with XOR, so zero counts as positive.
     */
    private static boolean sameSign(int first, int second)
    {
        if ((first ^ second) >= 0) return true;
        return false;
    }

    // Intersects the segments (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4); on a hit the rounded point goes into out.
    static final boolean intersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, Point out)
    {
        // Rejects by bounding box first, on x and then on y; x2 and y2 are reused to hold the
        // first segment's maximum.
        int dx1 = x2 - x1;
        int dx2 = x3 - x4;
        int minX;

        if (dx1 < 0)
        {
            minX = x2;
            x2 = x1;
        }
        else
        {
            minX = x1;
        }

        if (dx2 > 0)
        {
            if (x2 < x4 || x3 < minX)
            {
                return false;
            }
        }
        else
        {
            if (x2 < x3 || x4 < minX)
            {
                return false;
            }
        }
        int dy1 = y2 - y1;
        int dy2 = y3 - y4;
        int minY;

        if (dy1 < 0)
        {
            minY = y2;
            y2 = y1;
        }
        else
        {
            minY = y1;
        }

        if (dy2 > 0)
        {
            if (y2 < y4 || y3 < minY)
            {
                return false;
            }
        }
        else
        {
            if (y2 < y3 || y4 < minY)
            {
                return false;
            }
        }
        // Then solves parametrically. numerator/denominator and otherNumerator/denominator must
        // both lie in [0,1], with the sign of denominator deciding the direction of the checks.
        // Parallel segments, where denominator is 0, fail.
        int offsetX = x1 - x3;
        int offsetY = y1 - y3;
        int numerator = dy2 * offsetX - dx2 * offsetY;
        int denominator;

        if ((denominator = dy1 * dx2 - dx1 * dy2) > 0)
        {
            if (numerator < 0 || numerator > denominator)
                return false;
        }
        else
        {
            if (numerator > 0 || numerator < denominator)
                return false;
        }
        int otherNumerator = dx1 * offsetY - dy1 * offsetX;

        if (denominator > 0)
        {
            if (otherNumerator < 0 || otherNumerator > denominator)
            {
                return false;
            }
        }
        else
        {
            if (otherNumerator > 0 || otherNumerator < denominator)
            {
                return false;
            }
        }

        if (denominator == 0)
            return false;
        int stepX;
        // Adds half the denominator with the quotient's sign before dividing. Example: (0,0)-(4,4)
        // against (0,4)-(4,0) gives numerator -16 and denominator -32, so x = (-64 - 16) / -32 =
        // 2, and y is 2 likewise.
        int roundX = sameSign(stepX = numerator * dx1, denominator) ? denominator / 2 : -denominator / 2;
        out.x = x1 + (stepX + roundX) / denominator;
        int stepY;
        int roundY = sameSign(stepY = numerator * dy1, denominator) ? denominator / 2 : -denominator / 2;
        out.y = y1 + (stepY + roundY) / denominator;
        return true;
    }

    /**
     * Returns 0, 1 or 2. The result is 0 when the second unit is not AI, when the first is engaged
     * with another unit, or when the first is not moving. Otherwise sprite flags, rating tables
     * and random bytes pick the outcome.
     */
    static final int rollCollision(Unit first, Unit second)
    {
        if (!second.isAI)
        {
            return 0;
        }

        if (first.isEngaged && first.targetIndex != second.index)
        {
            return 0;
        }

        if ((first.velocity.x == 0) && (first.velocity.z == 0))
        {
            return 0;
        }

        if ((first.sprite.flags & 0x300) != 0)
        {
            if (second.directionTo(units[first.index]) <= 1)
                return 2;
        }

        if (second.isFlagged() && (first.sprite.flags & 0x10) != 0)
            return 2;

        // Sprite flag 0x20 gives an even split, since 128 of the 256 byte values return 2.
        if ((first.sprite.flags & 0x20) != 0)
        {
            if (randomByte() < 128)
                return 2;
            else
                return 1;
        }
        // The base chance out of 256 is the second unit's table value times the first unit's speed
        // scale, times 64, shifted right by 16. Sprite flag 0x10 doubles it.
        int chance = 64 * second.getTableValue(1, false) * Unit.opponentRatingScale[first.profile.speedIndex] >> 16;

        if ((first.sprite.flags & 0x20) != 0)
            chance = chance * 9 / 10 * Unit.opponentRatingScale[first.profile.tier] >> 8;

        if ((first.sprite.flags & 0x40) != 0)
            chance = chance * 9 / 10 * Unit.opponentRatingScale[first.profile.tier] >> 8;

        if ((first.sprite.flags & 0x10) != 0)
        {
            chance <<= 1;
        }

        if (matchState == 4)
        {
            // In state 4 an engaged second unit raises the chance. Example: 20 engaged ticks give
            // (20*77)>>9 = 3 steps, so the chance is scaled by 332/256. Steps are capped at 4.
            int engagedSteps = 0;

            if (second.isEngaged)
                engagedSteps = (second.engagedTicks * 77) >> 9;

            if (engagedSteps > 4)
                engagedSteps = 4;
            chance = (chance * engagedScale[engagedSteps]) >> 8;
        }

        if (randomByte() < chance)
            return 0;
        // If the first roll misses, a smaller drop roll returns 2. Otherwise a flagged second unit
        // returns 2 or 0 on a coin flip, and any other second unit returns 1.
        int dropChance = 8 * Unit.ownRatingScale[first.profile.speedIndex] * second.getTableValue(1, true) >> 16;

        if (randomByte() < dropChance)
            return 2;

        if (second.isFlagged())
        {
            if (randomBoolean())
                return 2;
            else
                return 0;
        }
        else
        {
            return 1;
        }
    }

    /**
     * Runs in guarded steps. The block only runs when Geometry.loadStepPending is true and then
     * calls Engine.loadStep; any exception goes to Geometry.onLoadError. The 24 regular plays map
     * to themselves, and two extra ids follow in playIds.
     */
    public static final void loadOffense()
    {
        if (Geometry.loadStepPending())
        {
            try
            {
                playIds = new int[26];
                offenseListSize = 24;
                offensePlayCount = 24;

                for (int i = 0; i < 24; i++)
                {
                    playIds[i] = i;
                    offenseGrid[i / 6][i % 6] = i;
                }
                // Twice the list size, because offenseList holds pairs.
                offenseList = new int[offenseListSize << 1];

                for (int i = 0; i < offenseList.length; i += 2)
                {
                    offenseList[i] = i >> 1;
                }
                Engine.loadStep();
            }
            catch (Exception e)
            {
                Geometry.onLoadError();
            }
        }
        // Resource 16 is the offense playbook, with 2 extras; the special plays then point at
        // slots 24 and 25.
        loadPlaybook(16, playIds, 24, 2);
        offenseSpecialPlays[0][0] = 24;
        offenseSpecialPlays[0][1] = 25;
    }

    /**
     * Same step pattern as loadOffense, with 28 ids so that the 4 extra defense plays fit after
     * the 24 regular ones.
     */
    public static final void loadDefense()
    {
        if (Geometry.loadStepPending())
        {
            try
            {
                playIds = new int[28];
                defensePlayCount = 24;
                defenseList = new int[24];

                for (int i = 0; i < 24; i++)
                {
                    playIds[i] = i;
                    defenseGrid[i / 6][i % 6] = i;
                    defenseList[i] = i;
                }
                Engine.loadStep();
            }
            catch (Exception e)
            {
                Geometry.onLoadError();
            }
        }
        loadPlaybook(17, playIds, 24, 4);
        defenseSpecialPlays[0][0] = 24;
        defenseSpecialPlays[0][1] = 25;
        defenseSpecialPlays[0][2] = 26;
        defenseSpecialPlays[0][3] = 27;
    }

    /**
     * Two guarded steps: the play records, then the route tables. Resource 16 marks the offense;
     * anything else fills the defense arrays. Any exception outside the inner handlers is
     * swallowed.
     */
    private static final void loadPlaybook(int resource, int[] ids, int baseCount, int extraCount)
    {
        int offense = resource == 16 ? 1 : 0;

        try
        {
            if (Geometry.loadStepPending())
            {
                try
                {
                    byte playCount = (input = Assets.open(resource)).readByte();

                    // The extras are the last extraCount plays of the file. Example: 26 plays with
                    // 2 extras give ids 24 and 25.
                    for (int i = 0; i < extraCount; i++)
                    {
                        ids[i + 24] = playCount - (extraCount - i);
                    }
                    int total = extraCount + 24;
                    input.skipBytes(2);
                    Segment[] plays;

                    if (offense != 0)
                        plays = offensePlays = new Segment[total];
                    else
                        plays = defensePlays = new Segment[total];
                    playName.setLength(0);
                    Frame[] frames = new Frame[11];
                    int count = 0;

                    for (int i = 0; i < playCount; i++)
                    {
                        byte nameLength = input.readByte();
                        Assets.readText(input, playName, nameLength);
                        int packed;
                        // The high nibble is the formation and the low nibble the variant.
                        int formation = (packed = input.readUnsignedByte()) >> 4;
                        int variant = packed & 0xF;

                        for (int j = 0; j < 11; j++)
                        {
                            // Each player record holds x, z, roster slot and stance as signed
                            // bytes, then a flags field of one or four bytes.
                            byte x = input.readByte();
                            byte z = input.readByte();
                            byte rosterSlot = input.readByte();
                            byte stance = input.readByte();
                            int header;
                            int flags;

                            // a short flag set fits into the header byte itself
                            if (((header = input.readUnsignedByte()) & 0xF0) == 0xC0)
                            {
                                flags = header & 0x3F;
                            }
                            else
                            {
                                // Otherwise the header byte is the top byte of a big-endian 32-bit
                                // flag word.
                                flags = (header << 24)
                                        | (input.readUnsignedByte() << 16)
                                        | (input.readUnsignedByte() << 8)
                                        | (input.readUnsignedByte());
                            }
                            frames[j] = new Frame((short)x, (short)z, rosterSlot, stance, flags);
                        }
                        // Each play ends with a signed value byte and two unsigned bytes, passed
                        // on with the play's file position i.
                        byte value = input.readByte();
                        int first = input.readUnsignedByte();
                        int second = input.readUnsignedByte();
                        plays[count] = new Segment(playName, formation, variant, frames, value, first, second, i);
                        count++;
                    }
                    input.close();
                    Engine.loadStep();
                }
                catch (Exception e)
                {
                    Geometry.onLoadError();
                }
            }

            if (Geometry.loadStepPending())
            {
                try
                {
                    int routeResource;

                    if (offense != 0)
                        routeResource = 14;
                    else
                        routeResource = 15;
                    int size = Assets.size(routeResource);
                    // The file starts with a header size and a route count, and after the header
                    // comes a table of unsigned shorts giving each route's start in 16-bit words.
                    int headerSize = (input = Assets.open(routeResource)).readUnsignedShort();
                    int routeCount = input.readUnsignedShort();
                    int[][] routes;

                    if (offense != 0)
                        routes = offenseRoutes = new int[routeCount][];
                    else
                        routes = defenseRoutes = new int[routeCount][];

                    if (baseRoutes == null)
                    {
                        baseRoutes = new int[5][];
                    }
                    int offset = 0;
                    input.reset();
                    input.skipBytes(headerSize);
                    // The mark sits just past the header. Each lookup resets to it and skips
                    // offset bytes to read table entry i, with offset growing by 2 per route.
                    input.mark(size);

                    for (int i = 0; i < routeCount; i++)
                    {
                        if (i == routeCount - 1)
                            System.out.println("last route to be read ");
                        input.reset();
                        input.skipBytes(offset);
                        int start = input.readUnsignedShort();
                        int length;

                        // A route's length in shorts is the next entry minus its start; the last
                        // route runs to the end of the file.
                        if (i == routeCount - 1)
                            length = (size - (start << 1)) / 2;
                        else
                            length = input.readUnsignedShort() - start;
                        int position = start << 1;

                        // the first five routes are shared and only stored once, from the offense data
                        if (i < 5)
                        {
                            if (offense != 0)
                                baseRoutes[i] = new int[length];
                        }
                        else
                        {
                            routes[i] = new int[length];
                        }
                        input.reset();
                        // Start is in words from the file start; after a reset to the mark it must
                        // be reduced by headerSize. Example: start 100 is byte 200, so the skip is
                        // 200-headerSize.
                        input.skipBytes(position - headerSize);

                        for (int j = 0; j < length; j++)
                        {
                            // In the defense file the first five routes are read past without
                            // storing, so slots 0..4 of defenseRoutes stay null.
                            if (i < 5)
                            {
                                if (offense != 0)
                                    baseRoutes[i][j] = input.readShort();
                            }
                            else
                            {
                                short value = 0;

                                try
                                {
                                    value = input.readShort();
                                }
                                catch (Exception e)
                                {
                                    System.out.println("****************************** CRASH IN readShort");
                                }
                                routes[i][j] = value;
                            }
                        }
                        offset += 2;
                    }
                    input.close();
                    Engine.loadStep();
                }
                catch (Exception e)
                {
                    Geometry.onLoadError();
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Needs a kickoff (play type 1) whose team play name starts with 'O'.
     */
    static final boolean isOnsideKick()
    {
        if (Config.playType == 1 && getTeamPlay().name.charAt(0) == 'O')
            return true;
        return false;
    }

    /**
     * Returns the smallest squared distance from (x, z) to any unit of the other team, starting
     * from a large sentinel.
     */
    static final int nearestOpponentDistance(int team, int x, int z)
    {
        probe.x = x;
        probe.y = z;
        int index;
        int end;
        int nearest = 268435455;

        for (end = (index = (team ^ 1) * 11) + 11; index < end; index++)
        {
            int distance = units[index].distanceSqToPoint(probe);

            if (nearest > distance)
                nearest = distance;
        }
        return nearest;
    }

    /**
     * Fills the first free receiver slot and the first free route slot independently. When either
     * table is full, that part is skipped, but the unit still becomes role 2.
     */
    static final void addReceiver(Unit unit)
    {
        for (int i = 0; i != 4; i++)
        {
            if (receiverIds[i] == -1)
            {
                receiverIds[i] = unit.index;
                receiverCount++;
                Renderer.setReceiverMarkers(true);
                break;
            }
        }

        for (int i = 0; i != 4; i++)
        {
            if (slotPlayerIds[i] == -1)
            {
                slotPlayerIds[i] = unit.index;
                unit.setFacing(i);
                break;
            }
        }
        unit.role = 2;
    }

    /**
     * Reads the bonus of roster slot 31 on the given team.
     */
    static final int getKickRange(int team)
    {
        return 40 + Roster.players[team][31].bonus;
    }

    static final void resetPlayEvents()
    {
        runnerIndex = -1;
        passerIndex = -1;
        carrierIndex = -1;
        receiverIndex = -1;
        kickerIndex = -1;
        tacklerIndex = -1;
        defenderIndex = -1;
        puntTarget = -1;
        fumblerIndex = -1;
        fumbleZ = 0;
        recoverIndex = -1;
        kickCaught = false;
        pocketBroken = 0;
        startedInEndZone = false;
        turnovers = 0;
        passCount = 0;
        fumbles = 0;
        penalties = 0;
        sacks = 0;
        nextPlayType = 0;
    }

    /**
     * Also rounds resultLine even though it keeps that value.
     */
    static void clearResult()
    {
        resultType = 0;
        roundResultLine();
    }

    static void setResult(int type, int value, int line)
    {
        resultType = type;
        resultValue = value;
        resultLine = line;
        roundResultLine();
    }

    // Rounds resultLine to a multiple of 192, away from zero inside the field.
    private static void roundResultLine()
    {
        int line;

        // Example: 100 becomes 196, which truncates to 192. From 9408 upward there is no offset,
        // so 9500 truncates to 9408.
        if ((line = resultLine) > 0 && line < 9408)
        {
            line += 96;
        }

        if (line < 0 && line > -9408)
        {
            line -= 96;
        }
        resultLine = (line / 192) * 192;
    }

    /**
     * Must run before nextDown, setFirstDownMarker and setSavedLine, because it overwrites the
     * saved fields they edit and zeroes scoreDelta.
     */
    final static void savePlayState()
    {
        advanced = (ballHeld && getBallHolder().role == 4 && resultLine > Config.line && resultType != 6 && resultType != 5 && resultType != 1);

        if (turnovers == 0 && kickerIndex == -1 && nextPlayType == 3 && resultType != 6)
        {
            int line;

            if ((line = resultLine) < -9600)
                line = -9600;
            else if (line > 9600)
                line = 9600;
            gainDistance = Config.line - line;
        }
        else
        {
            gainDistance = 0;
        }
        savedPlayType = nextPlayType;
        savedLine = Config.line;
        savedMarker = Config.marker;
        savedHash = Config.hashOffset;
        savedQuarterbackTeam = quarterbackTeam;
        savedPossession = Config.possession;
        savedDown = Config.down;
        scoreDelta[0] = 0;
        scoreDelta[1] = 0;
    }

    /**
     * Adds scoreDelta first, then restores the snapshot. The setters clamp the hash, marker and
     * line, and setMarker raises positionChanged.
     */
    final static void applyPlayState()
    {
        addScore(0, scoreDelta[0]);
        addScore(1, scoreDelta[1]);
        Config.down = savedDown;
        setPossession(savedPossession);
        quarterbackTeam = savedQuarterbackTeam;
        setHashOffset(savedHash);
        setMarker(savedMarker);
        setLine(savedLine);
        Config.playType = savedPlayType;

        // Adds the carrier's play yards to his total only when the gain reached the play's count,
        // the carrier was the runner, and the result type is not 6.
        if (gainDistance >= currentPlay.count && runnerIndex != -1 &&
            carrierIndex == runnerIndex &&
            resultType != 6)
        {
            units[carrierIndex].totalYards += units[carrierIndex].playYards;
        }

        if (!playStarted)
            playStarted = true;
    }

    /**
     * Downs count from 0, so a saved down of 3 returns true and is left unchanged; otherwise the
     * saved down advances.
     */
    final static boolean nextDown()
    {
        if (savedDown == 3)
            return true;
        savedDown++;
        return false;
    }

    final static void setFirstDownMarker()
    {
        // The marker goes 1920 toward negative z. Example: savedLine 0 gives -1920, clamped at
        // -9600.
        if ((savedMarker = savedLine - 1920) < -9600)
        {
            savedMarker = -9600;
        }
    }

    final static void setSavedLine(int line)
    {
        // A line at or past -9600 is replaced by half of (-9600 minus savedLine), plus 64.
        if (line <= -9600)
            line = ((-9600 - savedLine) / 2) + 64;
        savedLine = line;
    }

    final static Segment getTeamPlay()
    {
        // Any possession other than 1, including -1, selects slot 0.
        if (Config.possession != 1)
        {
            return playSlots[0];
        }
        else
        {
            return playSlots[1];
        }
    }

    // 防守方（非持球方）的战术
    final static Segment getOpponentPlay()
    {
        if (Config.possession != 1)
        {
            return playSlots[1];
        }
        else
        {
            return playSlots[0];
        }
    }

    // 最后一节
    final static boolean isFinalPhase()
    {
        if (Config.quarter == 3)
            return true;
        return false;
    }

    /**
     * Fails when the quarterback does not hold the ball, unless the camera is in mode 4; otherwise
     * the unit's own isReady decides.
     */
    final static boolean isQuarterbackReady()
    {
        Unit unit;

        if (!(unit = units[quarterbackTeam * 11]).hasBall && CameraController.mode != 4)
            return false;

        return unit.isReady();
    }

    final static Unit getQuarterback()
    {
        return units[quarterbackTeam * 11];
    }

    final static boolean isPuntPlay(Segment play)
    {
        // Needs names starting with "PU" to be at least six characters long, since the sixth
        // character is read.
        if (play.name.charAt(0) == 'P' && play.name.charAt(1) == 'U' && play.name.charAt(5) != 'B')
            return true;
        return false;
    }

    final static void setSpeed(int percent)
    {
        speedScaled = true;
        speedPercent = percent;
    }

    final static void resetSpeed()
    {
        speedScaled = false;
        speedPercent = 100;
    }

    /**
     * Slows the game to 25% and allows only role-4 units to be selected. Example: primaryRate 5
     * gives 4000 - 2*500 = 3000 ms, and 7 gives 4000 ms.
     */
    final static void beginPassAim()
    {
        selectionMode = 1;
        Input.setSoftkey(13, 4);
        passAiming = true;
        setSpeed(25);
        passMode = true;
        byte accuracy = getQuarterback().profile.primaryRate;
        int timeout = 4000 - (7 - accuracy) * 500;
        System.out.println("Pass ACC = " + accuracy + " TIMEOUT = " + timeout);
        passTimeout = timeout;
    }

    /**
     * Clears speedScaled but leaves speedPercent as setSpeed set it.
     */
    final static void endPassAim()
    {
        Input.clearSoftkey(13);
        passAiming = false;
        passTimeout = 0;
        speedScaled = false;
        passMode = false;
    }

    /**
     * When enabled, it ranks units 0..10 by receiverScore into candidates and hands control to the
     * best one. When disabled, it stops the timer and resets the menu.
     */
    final static void setReceiverSelect(boolean enabled)
    {
        int found = 0;
        receiverSelect = enabled;
        passReleased = false;
        passMode = enabled;
        speedScaled = enabled;
        candidateIndex = -1;

        if (enabled)
        {
            setSpeed(25);
            passTimeout = 1000;
            int[] scores = new int[11];

            for (int i = 0; i < 11; i++)
            {
                candidates[i] = -1;
                scores[i] = 268435455;
            }
            int bestScore = Integer.MAX_VALUE;
            int bestIndex = 0;

            for (int i = 0; i < 11; i++)
            {
                int score;

                if ((score = receiverScore(units[i])) < bestScore)
                {
                    bestScore = score;
                    bestIndex = i;
                }

                // receiverScore returns exactly 14745600 for unavailable units, so they are never
                // inserted.
                if (score < 14745600)
                {
                    // insert into the candidate list, kept sorted by score
                    for (int j = 0; j < 11; j++)
                    {
                        if (score < scores[j])
                        {
                            // Insertion shifts the tail down one place, so the entry in slot 10 is
                            // dropped.
                            for (int k = 10; k > j; k--)
                            {
                                candidates[k] = candidates[k - 1];
                                scores[k] = scores[k - 1];
                            }
                            candidates[j] = i;
                            scores[j] = score;
                            found++;
                            break;
                        }
                    }
                }
            }

            // If no unit qualified, the lowest-scoring unit is used anyway, so an enabled call
            // always ends with a candidate.
            if (found == 0)
            {
                candidates[0] = bestIndex;
                scores[0] = bestScore;
                found = 1;
            }

            if (found > 0)
            {
                candidateIndex = 0;
                setControlled(candidates[candidateIndex]);
                Renderer.resetMenu();
                getControlled().offerActions();
            }
        }

        if (!enabled || found == 0)
        {
            if (found == 0)
            {
                receiverSelect = false;
                passMode = false;
                speedScaled = false;
            }
            passTimeout = 0;
            Renderer.resetMenu();
        }
    }

    final static void releasePass()
    {
        passReleased = true;
        releaseTimer = 1500;
        passTimeout = 1500;
    }

    /**
     * The score is a squared distance: to the ball holder, times 4 when the unit is farther in z;
     * else to the camera target in mode 2, doubled when farther; else to the player. Camera mode
     * 128, a downed unit or a running cooldown gives 14745600.
     */
    final static int receiverScore(Unit unit)
    {
        if (CameraController.mode != 128 && !unit.isDown() && unit.cooldownTimer <= 0)
        {
            int score;

            if (hasBallHolder())
            {
                score = unit.distanceSqTo(getBallHolder().index);

                if (unit.position.z > getBallHolder().position.z)
                {
                    score <<= 2;
                }
            }
            else if (CameraController.mode == 2)
            {
                score = unit.distanceSqTo(CameraController.currentTarget().index);

                if (unit.position.z > CameraController.currentTarget().position.z)
                {
                    score <<= 1;
                }
            }
            else
            {
                score = unit.distanceSqToPlayer();
            }
            return score;
        }
        return 14745600;
    }
}
