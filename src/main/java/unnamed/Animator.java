/*
 * Animates one unit by interpreting short-array scripts. On each call, runScript counts ticks
 * down; at zero it runs opcodes until an instruction sets a new wait. Opcodes set frames and
 * flags, write the velocity vector shared with the unit, branch, jump between scripts, or end the
 * script. When the frame changes, the sprite rectangle and anchor are looked up in frameData by
 * group, row and column and pushed into the CameraView. The static block fills every one of the
 * 137 script slots, and frame data is read once, on the first construction.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * 角色动画脚本系统
 * 将帧序列控制、脚本驱动和渲染分离
 */
public final class Animator {

	// 帧数据：每个精灵表的帧数和每帧矩形与锚点
	private static int[] frameCounts = new int[18];
	// 阻挡相持时按 nextDir 推进的速度（x / z，每帧世界单位，再乘速度倍率 >> 8）
	static  int[] blockPushX = { 0, 14, 20, 14, 0, -14, -20, -14 };
	/**
	 * Paired with blockPushX by the same direction index 0-7, so each index gives one (x, z) push.
	 */
	static  int[] blockPushZ = { -20, -14, 0, 14, 20, 14, 0, -14 };
	/**
	 * Values of 0x4000 and above are opcodes and 0 is skipped. Any other value starts a
	 * three-short frame instruction: rawFrame, column, then ticks to hold.
	 */
	static  short[][] scripts = new short[137][];
	private static boolean loaded = false;
	/**
	 * Six values per frame. The first four go to renderer.bounds and the last two to the anchor,
	 * at offset row * frameCounts * 6 + frame * 6.
	 */
	private static int[][] frameData = new int[18][];

	/*
	 * 动画脚本，编号即 RouteLoader 各表与代码中的字面量
	 * 表 A-J：runScripts、standScripts、blockScripts、tackleScripts、knockedDownScripts、draggedScripts、
	 *   tangleScripts、handsUpScripts、stiffArmScripts、handoffScripts
	 * 帧 = rawFrame（(组 + 1) << 8 | 行），列，帧数；行 = 朝向 0-7
	 * 组 0：列 0 站立，1、2 跑动，3 预备姿势；组 1：0 阻挡/撞击，1 投掷/踢球，2 举手，3 扑出；组 2：0 倒地，1 跪
	 * 标志：1 锁定动作，2 持球者倒地，4 相持，0x10/0x20/0x100/0x200 过人动作，0x80 扑出，0x400 扶球待踢
	 * 0x4007 的两个分支值是本脚本内存放目标脚本号的下标（按 runScript 的写法）
	 *   0-7      保持当前速度跑动（过人动作之后）
	 *   8        待机（朝下站立）         9        起身，再按朝向站立
	 *   10、11   直立预备（停下站立）     12       防守预备       13  进攻预备
	 *   14       四分卫中锋后预备，拿到球后站起
	 *   16-23    跑动（A），速度取 lastDirection     24-31  停下站立（B）
	 *   32-39    阻挡相持（C），速度取 blockPushX/Z[nextDir]，脱离后站立
	 *   40-47    擒抱并倒地（D[f]、D[8+f]）         48-55  撞击后站稳（D[16+f]）
	 *   56-63    鱼跃扑出，落地倒下（D[24+f]）      64-71  被撞倒（E[f]、E[8+f]）
	 *   72-79    抱住被拖行（F）                    80-87  线上纠缠后站立（G）
	 *   88-95    边跑边举手等球（H）                96-103 直臂推挡（I[f]、I[8+f]）
	 *   104、105 递球/假递球（J，0x400D）          106、107 横移向右/左（sideStepScripts）
	 *   108、116 甩开贴身防守                      109、110 转身摆脱（敌在左/右）
	 *   111      弃踢手预备，拿到球后弃踢（114，0x4015）
	 *   112、135 扶球手预备，拿到球后扶球（115，标志 0x400）
	 *   113      庆祝    124、125 右/左边线停住接球    126 被甩开踉跄
	 *   127-134  跳跃过人（I[16+f]）
	 *   其余（15、117-123、136 = 无）为待机
	 */
	static {

		// d is the facing row. Groups are stored as group + 1 in the high byte, so d = 3 gives run
		// 0x103, act 0x203 and down 0x303.
		for (short d = 0; d < 8; d++) {

			short run   = (short) (0x100 | d);
			short act   = (short) (0x200 | d);
			short down  = (short) (0x300 | d);
			// A script number used as a 0x4006 jump target, not a frame.
			short stand = (short) (24 + d);

			// Run cycle: column 1 for 3 ticks, column 2 for 3 ticks, then 0x4005 loops back to the
			// start.
			scripts[d]       = new short[] { run, 1, 3, run, 2, 3, 0x4005 };
			scripts[16 + d]  = new short[] { 0x4000, 0, 0x4018, -1, 80, 0x4016, run, 1, 3, run, 2, 3, 0x4005 };
			scripts[24 + d]  = new short[] { 0x4001, 0x4000, 0, run, 0, 10, 0x4005 };
			scripts[32 + d]  = new short[] { 0x4000, 5, 0x400B, act, 0, 4, 0x4010, 0, 0x4006, stand, 0x4012, 0x4005 };
			scripts[40 + d]  = new short[] { 0x4000, 1, 0x4001, act, 3, 2, 0x400F, down, 0, 1, 0x4019 };
			scripts[48 + d]  = new short[] { 0x4000, 1, 0x4001, act, 0, 5, 0x4000, 0, 0x4006, stand };
			scripts[56 + d]  = new short[] { 0x4000, 0x81, 0x4018, -1, 100, 0x4003, 36, act, 3, 2, 0x4008,
					0x4000, 0x83, 0x4001, 0x400F, down, 0, 1, 0x4019 };
			scripts[64 + d]  = new short[] { 0x4000, 3, 0x4001, act, 0, 2, 0x400F, down, 0, 1, 0x4019 };
			scripts[72 + d]  = new short[] { 0x4000, 1, 0x4001, act, 0, 4, 0x4010, 0, 0x4006, stand, 0x4012, 0x4005 };
			scripts[80 + d]  = new short[] { 0x4000, 1, 0x4001, act, 0, 6, 0x4000, 0, 0x4006, stand };
			scripts[88 + d]  = new short[] { 0x4000, 0, 0x4018, -1, 80, act, 2, 3, run, 1, 3, 0x4005 };
			scripts[96 + d]  = new short[] { 0x4000, 0x21, act, 0, 6, 0x4000, 0, 0x4006, d };
			scripts[127 + d] = new short[] { 0x4000, 0x11, 0x4003, 36, act, 2, 2, 0x4008, 0x4000, 0, 0x4006, d };
		}

		scripts[8]   = scripts[28];
		// The 0x4007 operands 15 and 16 are positions in this array. When facing < 4 the target is
		// s[15] = 24, otherwise s[16] = 28.
		scripts[9]   = new short[] { 0x4000, 1, 0x4001, 0x304, 0, 3, 0x304, 1, 4, 0x4000, 0, 0x4007, 0, 15, 16, 24, 28 };
		// With condition 0, s[4] = 24 is taken when facing < 4 and s[5] = 28 otherwise.
		scripts[10]  = new short[] { 0x4007, 0, 4, 5, 24, 28 };
		scripts[11]  = scripts[10];
		scripts[12]  = new short[] { 0x4001, 0x4000, 0, 0x104, 3, 30, 0x4005 };
		scripts[13]  = new short[] { 0x4001, 0x4000, 0, 0x100, 3, 30, 0x4005 };
		// The ball holder jumps to s[11] = 24. Anyone else hits the -1 branch, skips both operands
		// to reach 0x4005 and repeats the two-tick wait.
		scripts[14]  = new short[] { 0x4001, 0x4000, 0, 0x100, 3, 2, 0x4007, 1, 11, -1, 0x4005, 24 };
		scripts[104] = new short[] { 0x4000, 1, 0x4001, 0x200, 1, 4, 0x400D, 0x200, 1, 4, 0x4000, 0, 0x100, 0, 1, 0x4019 };
		scripts[105] = new short[] { 0x4000, 1, 0x4001, 0x204, 1, 4, 0x400D, 0x204, 1, 4, 0x4000, 0, 0x104, 0, 1, 0x4019 };
		scripts[106] = new short[] { 0x4000, 0, 0x4018, -1, 48, 0x102, 1, 4, 0x102, 2, 4, 0x4005 };
		scripts[107] = new short[] { 0x4000, 0, 0x4018, -1, 48, 0x106, 1, 4, 0x106, 2, 4, 0x4005 };
		scripts[108] = new short[] { 0x4000, 1, 0x200, 1, 4, 0x4000, 0, 0x4007, 0, 11, 12, 0, 4 };
		scripts[109] = new short[] { 0x4000, 0x201, 0x100, 0, 2, 0x102, 0, 2, 0x104, 0, 2, 0x106, 0, 2,
				0x4000, 0, 0x4007, 0, 20, 21, 0, 4 };
		scripts[110] = new short[] { 0x4000, 0x101, 0x100, 0, 2, 0x106, 0, 2, 0x104, 0, 2, 0x102, 0, 2,
				0x4000, 0, 0x4007, 0, 20, 21, 0, 4 };
		scripts[111] = new short[] { 0x4001, 0x4000, 1, 0x100, 0, 2, 0x4007, 1, 11, -1, 0x4005, 114 };
		scripts[112] = new short[] { 0x4001, 0x4000, 1, 0x300, 1, 2, 0x4007, 1, 11, -1, 0x4005, 115 };
		scripts[113] = new short[] { 0x4000, 1, 0x4001, 0x4003, 30, 0x204, 2, 2, 0x4008, 0x104, 0, 3,
				0x4003, 30, 0x204, 2, 2, 0x4008, 0x104, 0, 3, 0x4000, 0, 0x4006, 28 };
		scripts[114] = new short[] { 0x4000, 1, 0x100, 0, 3, 0x200, 1, 2, 0x4015, 0x200, 1, 6, 0x4000, 0, 0x4006, 24 };
		scripts[115] = new short[] { 0x4000, 0x401, 0x300, 1, 2, 0x4007, 1, 11, -1, 0x4006, 24, 115 };
		scripts[116] = new short[] { 0x4000, 1, 0x200, 0, 4, 0x4000, 0, 0x4007, 0, 11, 12, 0, 4 };
		scripts[124] = new short[] { 0x4001, 0x4000, 0, 0x202, 2, 30, 0x4005 };
		scripts[125] = new short[] { 0x4001, 0x4000, 0, 0x206, 2, 30, 0x4005 };
		scripts[126] = new short[] { 0x4000, 1, 0x4001, 0x304, 1, 6, 0x4000, 0, 0x4007, 0, 12, 13, 24, 28 };
		scripts[135] = scripts[112];

		// Any slot left unset shares scripts[28], which stands facing row 4.
		for (int i = 0; i < 137; i++)
			if (scripts[i] == null)
				scripts[i] = scripts[28];
	}

	// 当前脚本及其程序计数器
	private int script;
	private int pc;
	int  ticks;
	int  flags;
	private int rawFrame;
	int  facing;
	int  lastDirection;
	boolean locked;
	private short lastGroup;
	private int   frameGroup;
	private int   frame;
	private int   frameOffset;
	int  duration;

	// 关联的角色实体
	private Unit actor;
	// 动画渲染视图
	CameraView renderer;
	private Vec3 velocity;

	/**
	 * The velocity object is shared with the unit, so opcodes that write velocity move the unit
	 * directly.
	 */
	public Animator(Unit character) {

		if (actor == null) {

			actor = character;
			velocity = actor.velocity;
		}

		// Frame data is static, so later instances reuse it.
		if (!loaded)
			loadFrameData();

		// 创建渲染视图并设置初始帧
		renderer = new CameraView(Resources.loadSheet(0, actor.side));
		renderer.bounds.set(
				frameData[0][4], frameData[0][5],
				frameData[0][2], frameData[0][3]);
		renderer.position = actor.position;
	}

	final void reset() {

		// Setting the -1 sentinels makes the next runScript see a frame change and load the group
		// sheet.
		lastGroup = -1;
		frameGroup = 0;
		rawFrame  = -1;
		frame     = -1;
		frameOffset = 0;

		startScript(8);

		// These defaults are written after script 8 has run, so they override anything it set.
		flags = 0;
		facing = 4;
		lastDirection = -1;
		locked = false;

		duration = 0;
	}

	final void startScript(int scriptId) {

		script = scriptId;
		pc     = 0;
		// ticks = 1 lets runScript's decrement reach zero and execute at once.
		ticks  = 1;
		runScript();
	}

	final boolean isBlocking() {

		// True when flag 2 (carrier down) or flag 4 (standoff) is set.
		if ((flags & 0x06) != 0)
			return true;

		return false;
	}

	// 当前脚本已结束（0x4019 置 ticks = -1）
	final boolean isFinished() {

		return ticks < 0;
	}

	// 执行动画脚本指令
	final void runScript() {

		int prevRawFrame = rawFrame;
		int prevFrame = frame;
		short[] s = scripts[script];

		// Instructions run only when this reaches zero. They keep running until one sets ticks
		// nonzero. After 0x4019, ticks stays negative and keeps falling, so isFinished stays true.
		--ticks;

		while (ticks == 0) {

			switch (s[pc]) {

			case 0:
				++pc;
				break;

			// 设置帧和持续时间
			default:

				rawFrame = s[pc++];
				frame    = s[pc++];
				ticks    = s[pc++];

				// This stretches frames in pass mode. For example, speedPercent 50 doubles ticks
				// and 25 quadruples them.
				if (RouteLoader.passMode)
					ticks *= 100 / RouteLoader.speedPercent;

				// A moving ball carrier in state 2 who is not locked holds each frame four times
				// longer.
				if (actor.hasBall
						&& !locked
						&& actor.state == 2
						&& (velocity.x != 0 || velocity.z != 0))
					ticks <<= 2;

				break;

			// 设置标志位
			case 0x4000:
				++pc;

				// Without the ball, flag 2 is cleared by XOR, so 0x3 becomes 0x1.
				if ((s[pc] & 2) != 0 && !actor.hasBall)
					flags = s[pc++] ^ 2;
				else
					flags = s[pc++];

				locked = (flags & 1) != 0;
				duration = 0;
				break;

			// 停止速度
			case 0x4001:
				lastDirection = -1;
				velocity.x = velocity.y = 0;
				velocity.z = 0;
				++pc;
				break;

			// 设置速度和移动方向
			case 0x4002:
				++pc;
				velocity.x = s[pc++];
				velocity.y = s[pc++];
				velocity.z = s[pc++];
				break;

			// 以当前阶段速度移动
			case 0x4003:
				++pc;
				velocity.y = s[pc++];
				break;

			// 设置阶段计数器速度
			case 0x4004:
				++pc;
				velocity.x = s[pc++];
				velocity.z = s[pc++];
				break;

			// 从头循环执行
			case 0x4005:
				pc = 0;
				break;

			// 跳转到其他脚本
			case 0x4006:
				++pc;
				// The target script starts at pc 0 within the same tick.
				script = s[pc];
				pc     = 0;
				s      = scripts[script];
				break;

			// 条件分支
			case 0x4007:
				++pc;
				boolean cond = false;

				switch (s[pc++]) {

				case 0:
					// Condition 0 tests facing < 4 and condition 1 tests holding the ball. Any
					// other code leaves cond false.
					cond = facing < 4;
					break;

				case 1:
					cond = actor.index == RouteLoader.ballHolder;
				}

				int branch;
				// s[pc] is the branch used when true and s[pc + 1] when false. Each is an index
				// into this same script that holds the target script number. A value of -1 steps
				// past both and continues inline.
				if ((branch = s[pc + (cond ? 0 : 1)]) == -1) {

					pc += 2;
					break;
				}

				script = s[branch];
				pc     = 0;
				s      = scripts[script];
				break;

			// 等待移动结束且高度归零
			case 0x4008:
				// Setting ticks = 1 leaves the loop. The next call decrements it back to zero and
				// tests again.
				if (velocity.y != 0 || actor.position.y != 0)
					ticks = 1;
				else
					++pc;

				break;

			// 等待移动计时结束
			case 0x4009:
				if (velocity.y > 0)
					ticks = 1;
				else
					++pc;

				break;

			// 平移位置
			case 0x400A:
				++pc;
				actor.position.x += s[pc++];
				actor.position.z += s[pc++];
				break;

			// 按下一方向设置速度
			case 0x400B:
				++pc;
				velocity.y = 0;

				// 无下一个方向时停止
				if (actor.nextDir == -1) {

					velocity.x = velocity.z = 0;
				} else {

					// 设置移动速度
					velocity.x = blockPushX[actor.nextDir];
					velocity.z = blockPushZ[actor.nextDir];
				}

				break;

			// 非玩家时等待
			case 0x400C:
				if (actor.hasBall)
					++pc;
				else
					ticks = 1;

				break;

			// 执行攻击
			case 0x400D:
				++pc;
				actor.navigator.handOff();
				break;

			// 设置阶段和方向
			case 0x400E:
				++pc;

				int off = 0;

				// off is 0 without the ball, 1 if the unit's side is quarterbackTeam, and 2
				// otherwise. It picks one of three rawFrame values, then pc skips all three.
				if (actor.hasBall)
					off = actor.side != RouteLoader.quarterbackTeam ? 2 : 1;

				rawFrame = s[pc + off];
				pc += 3;
				frame = s[pc++];
				ticks = s[pc++];
				break;

			// 切换状态
			case 0x400F:
				++pc;

				// Both engaged units are reset to state 0 before this unit enters state 3.
				if (actor.isEngaged) {

					RouteLoader.units[actor.targetIndex].setState(0);
					actor.setState(0);
				}

				actor.setState(3);
				break;

			// 条件块开始
			case 0x4010:
				++pc;

				boolean ready = false;

				// For a code other than 0 or 1, pc stays on the code and ready stays false.
				switch (s[pc]) {

				case 0:
					pc++;
					ready = actor.isReady;
					break;

				case 1:
					pc++;
					ready = RouteLoader.hasNoResult();

				}

				// 条件不满足则跳过到下一个标记
				if (!ready) {

					// Skips forward to the next 0x4011 or 0x4012 and steps past it. In {0x4010, 0,
					// 0x4006, stand, 0x4012, 0x4005}, a ready unit jumps to stand, while any other
					// unit lands on 0x4005 and loops.
					while (s[pc] != 0x4011 && s[pc] != 0x4012)
						pc++;

					pc++;
				}

				break;

			// 块结束标记 0x4011
			case 0x4011:
				// Stops on 0x4012 without stepping past it; the 0x4012 case then advances.
				while (s[pc] != 0x4012)
					pc++;

				break;

			// 标签 0x4012
			case 0x4012:
				++pc;
				break;

			// 设置持续时间
			case 0x4013:
				duration = s[pc + 1];
				pc += 2;
				break;

			// 空指令
			case 0x4014:
				++pc;
				break;

			// 开始外部事件
			case 0x4015:
				++pc;
				CameraController.punt(actor);
				break;

			// 超出深度时减速
			case 0x4016:
				++pc;

				// Scales speed to 3/4, so 80 becomes 60.
				if (actor.position.z > Config.line
						&& RouteLoader.nextPlayType == 3
						&& RouteLoader.pocketBroken == 0) {

					velocity.x = velocity.x * 3 >> 2;
					velocity.z = velocity.z * 3 >> 2;
				}
				break;

			// 按距离计算移动计时
			case 0x4017:
				++pc;

				int timer;
				// The division runs before the shift. With distance 200 and speed 10: 200 / 10 =
				// 20, and 20 >> 1 gives timer 10. Then 48 / 10 = 4, and 4 >> 1 gives velocity.y 2.
				timer = Geometry.isqrt(actor.distanceSqToPlayer())
						/ Geometry.isqrt(velocity.x * velocity.x + velocity.z * velocity.z) >> 1;
				
				if (timer != 0)
					velocity.y = 48 / timer >> 1;

				else
					velocity.y = 0;
				
				break;

			// 设置直接方向移动
			case 0x4018:
				// An engaged unit skips the opcode and both operands unchanged.
				if (!actor.isEngaged) {

					int dir = s[++pc];
					short magnitude = s[++pc];

					// 方向无效时的回退处理
					if (dir == -1)
						dir = lastDirection;
					// A dir of -1 falls back to lastDirection, then to facing.
					if (dir == -1)
						dir = facing;

					// 按方向表计算移动向量
					velocity.x = Geometry.dirX[dir] * magnitude >> 8;
					velocity.z = Geometry.dirZ[dir] * magnitude >> 8;
					++pc;
				} else
					pc += 3;

				break;

			// 脚本结束 0x4019
			case 0x4019:
				// pc is not advanced, so the loop ends with ticks -1.
				ticks = -1;

			}
		}

		if (rawFrame != prevRawFrame || frame != prevFrame) {

			// The high byte selects the group and the low 7 bits the row. 0x203 gives group 1, row
			// 3.
			short groupKey = (short) (rawFrame & 0xFF00);
			short row = (short) (rawFrame & 0x007F);

			if (lastGroup != groupKey) {

				// The sheet is reloaded only when the group changes.
				frameGroup = (rawFrame >> 8 & 0x00FF) - 1;
				renderer.sheet = Resources.loadSheet(frameGroup, actor.side);
			}

			lastGroup   = groupKey;
			// With row 3, frameCounts 4 and frame 1, the offset is 3 * 4 * 6 + 1 * 6 = 78.
			frameOffset = row * frameCounts[frameGroup] * 6 + frame * 6;
			renderer.bounds.set(
					frameData[frameGroup][frameOffset],
					frameData[frameGroup][frameOffset + 1],
					frameData[frameGroup][frameOffset + 2],
					frameData[frameGroup][frameOffset + 3]);
			renderer.anchor.x = frameData[frameGroup][frameOffset + 4];
			renderer.anchor.y = frameData[frameGroup][frameOffset + 5];
		}
	}

	private static void loadFrameData() {

		try {

			// For each sheet whose slot is not -1, the stream holds an unsigned-short length, an
			// unsigned-byte frame count, then that many unsigned bytes. Skipped sheets read
			// nothing and keep null data.
			DataInputStream data = Assets.open(37);

			for (int i = 0; i < 18; ++i) {

				if (Resources.sheetSlots[i] == -1)
					continue;

				frameData[i] = new int[data.readUnsignedShort()];
				frameCounts[i] = data.readUnsignedByte();

				for (int j = 0; j < frameData[i].length; ++j)
					frameData[i][j] = data.readUnsignedByte();
			}

			data.close();

		} catch (Exception e) {
		}

		// Set even when reading failed, so a partial load is never retried.
		loaded = true;
	}
}
