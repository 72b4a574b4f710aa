"""Writes the playbooks and their route scripts into src/main/resources.

Run from anywhere: python3 tools/make_playbooks.py   (stdlib only, deterministic)

  14  offense routes, 15 defense routes (RouteLoader.loadPlaybook): u16 4 (byte offset of the index), u16 n,
      u16 start[n] = word offset of route i from the file start, then the routes one after the other, each a run of
      s16 UnitAi opcodes (UnitAi.tick); route i ends where route i+1 starts, the last one at the end of the file.
      Routes 0-4 are shared and read from 14 only (RouteLoader.baseRoutes); 15 keeps them empty.
  16  offense plays: 24 (the 4x6 grid) + KICKOFF, ONSIDE KICK (RouteLoader.offenseSpecialPlays = 24, 25).
  17  defense plays: 24 + KICK RETURN, HANDS TEAM, PUNT RETURN, PUNT BLOCK (defenseSpecialPlays = 24..27).
      s8 count, 2 bytes 0, then per play: s8 name length, the name, u8 formation << 4 | play flags
      (Segment.startY: 1 kickoff, 2 punt, 4 pass), 11 men x (s8 x, s8 z in 64-unit steps from the hash / the line,
      s8 Roster slot, s8 route id (Frame.route), flags: one byte 0xC0|f when f < 16, else 4 bytes), s8 value
      (Segment.count, gain needed to credit the carrier's yards: 0), u8 0, u8 0.

World: the offense attacks -z. Offense men stand at line + 64*z (z > 0 = backfield), defenders at line - 64*z
(z > 0 = downfield) and x = hash + 64*x*formationSide: defense x is drawn for a formation strong to the right.
Frame 0 of an offense play is the quarterback (kicker, punter, holder); frame 0 of KICK RETURN is the returner,
frame 10 of PUNT RETURN the returner (setupFormation puts him 30 yards deep).

Roster slots (as Roster.slotTypes has them): 0 QB (also the holder), 1 4 5 WR, 2 HB, 3 FB, 6 7 TE,
8-12 LT LG C RG RT, 13-15 extra linemen, 16-21 DL (16 19 21 DE, 17 18 20 DT), 22-25 LB, 26 27 30 CB, 28 29 S,
31 K (also the punter).

Frame flags (setupFormation): 0x1 down stance, 0x8<<k route slot k, 0x8000<<k receiver slot k (key k for the
pass), 0x80 QB, 0x1000 punter (his stance punts once he has the ball), 0x2000 holder (holds the ball for the
place kicker, 0x4000), 0x200 lineman (never the controlled man), 0x80000 keeps the role at the snap (route
runners, QB, holder, place kicker; never on a punter or kickoff kicker: CameraController reads it there as "kick
to the right"), 0x400000..0x4000000 depth the receiver must reach before the QB looks at him (0, 4, 10, 15, 20
yards), 0x8000000..0x80000000 ticks the QB waits before he throws (8, 16, 32, 64, 96); defense: 0x8<<k covers
receiver slot k (lines up on him), 0x400 press, 0x800 does not bite on fakes.

Routes. Every scrimmage route first sets a mode that RouteLoader.startPlay (setAllActions(2) at the snap) keeps
(3, or 5 with flag 0x80000), then waits for the snap (matchState 4); kick routes only wait for matchState 4.
Modes: 1 stand, 2 chase the ball, 3 block, 4 man cover, 5 run a pattern, 6 go to the ball, 7 QB reads and
throws, 8 carry the ball, 10 zone, 11 deep zone, 14 spy. A QB or back that must keep his route when the ball
reaches him waits in mode 8 sub-mode 1 (UnitAi.setAction(7) leaves such a carrier alone).
"""
import struct

from png import write

# ---------------------------------------------------------------- UnitAi opcodes (arguments in 64-unit steps)

SNAP = 4096        # wait for the snap (matchState 4)
MOVE = 4097        # fwd, side: target = here + (side, -fwd)
FAKE = 4098        # col, row, chance: route fake / (QB) play fake to the HB (row 1) or FB (row 2)
ARRIVE = 4099      # wait until at the target
MODE = 4101        # mode
SUB = 4102         # sub-mode
PUSH_L, PUSH, PUSH_R = 4103, 4104, 4105   # ticks: drive the blocked man left / straight / right
ZONE = 4106        # left, right (from the hash), top, bottom (depth from the line)
CUSHION = 4107     # z offset kept from the man followed (< 0 = deeper)
PAUSE = 4108       # n: stand still n / 63 frames (the hand-off / fake animations take 9)
STOP = 4109        # end of the route
HANDOFF = 4122     # i: hand the ball to man i of the team
LANE = 4126        # s: run for the hole s of the line (odd = gaps, + = strong side)
RECEIVER = 4131    # become an eligible receiver (RouteLoader.addReceiver: the first free receiver slot; the markers show)
HAS_BALL = 4132    # wait until holding the ball
GO = {'N': 4133, 'NE': 4134, 'NW': 4140}   # run far that way
SEC = 63           # PAUSE units per frame

# ---------------------------------------------------------------- route builders

def pre(mode=3):
    return [MODE, mode, SNAP]

def block_pass():
    return pre() + [SUB, 6, STOP]

def block_run(push):
    # push -1 / 0 / 1: drive the man left / straight / right (sub-modes 1 2 3 look that way first)
    return pre() + [(PUSH_L, PUSH, PUSH_R)[push + 1], 30, SUB, push + 2, STOP]

def block_near():
    return pre() + [SUB, 5, STOP]

def carry(*ops):
    return pre() + [MODE, 8, SUB, 1] + list(ops)

def qb_drop(steps):
    return carry(MOVE, -steps, 0, HAS_BALL, ARRIVE, MODE, 7, STOP)

def qb_hand(man, side, wait=0):
    # step back (and aside), hand off or pitch (UnitAi.attack), then block
    return carry(MOVE, -3, side, HAS_BALL, ARRIVE, *([PAUSE, wait * SEC] if wait else []),
                 HANDOFF, man, PAUSE, 10 * SEC, MODE, 3, SUB, 5, STOP)

def qb_draw(man):
    return qb_hand(man, 0, 4)

def qb_sneak():
    return carry(HAS_BALL, SUB, 0, STOP)

def qb_action(row, steps, side, sub=None):
    # play action; the fake leaves the QB facing back (UnitAi.attack), so he then drops back slanting aside
    ops = [MOVE, -3, 0, HAS_BALL, ARRIVE, FAKE, 0, row, 0, PAUSE, 10 * SEC, MOVE, -steps, side, ARRIVE, MODE, 7]
    return carry(*ops) + ([SUB, sub] if sub else []) + [STOP]

def back_run(lane, wait=0):
    return carry(*(([PAUSE, wait * SEC] if wait else []) + [LANE, lane, STOP]))

def lead(side):
    return pre() + [MODE, 5, MOVE, 12, side, ARRIVE, MODE, 3, SUB, 5, STOP]

# patterns of a receiver on the right (side < 0 mirrors): ('m', fwd, out), ('g', dir), ('p', frames), ('f', back)
PATTERNS = {
    'GO':     [('m', 45, 0), ('g', 'N')],
    'SLANT':  [('m', 3, 0), ('m', 12, -12), ('g', 'NIN')],
    'QOUT':   [('m', 9, 0), ('m', 0, 15)],
    'OUT':    [('m', 18, 0), ('m', 0, 21)],
    'HITCH':  [('m', 15, 0), ('m', -3, 0)],
    'CURL':   [('m', 36, 0), ('m', -6, -3)],
    'DIG':    [('m', 36, 0), ('m', 0, -36)],
    'DRAG':   [('m', 6, 0), ('m', 0, -45)],
    'POST':   [('m', 36, 0), ('g', 'NIN')],
    'CORNER': [('m', 36, 0), ('g', 'NOUT')],
    'HITCHGO': [('m', 15, 0), ('f', 6), ('g', 'N')],
    'FLAT':   [('m', 21, 18), ('m', 9, 3)],
    'SCREEN': [('p', 20), ('m', -6, 15)],
    'BUBBLE': [('m', -3, 6)],
}

def pattern(name, side):
    out = pre(5)
    for leg in PATTERNS[name]:
        if leg[0] == 'm':
            out += [MOVE, leg[1], leg[2] * side, ARRIVE]
        elif leg[0] == 'p':
            out += [PAUSE, leg[1] * SEC]
        elif leg[0] == 'f':
            out += [FAKE, -leg[1], 0, 200]   # the man covering him bites on a stop
        else:
            d = leg[1].replace('IN', 'W' if side > 0 else 'E').replace('OUT', 'E' if side > 0 else 'W')
            out += [GO[d]]
    return out + [STOP]

def rush(wait=0):
    return pre() + ([PAUSE, wait * SEC] if wait else []) + [MODE, 2, STOP]

def man(cushion=-4):
    return pre() + [CUSHION, cushion, MODE, 4, STOP]

def zone(left, right, top, bottom, deep=False):
    return pre() + [ZONE, left, right, top, bottom, CUSHION, -8 if deep else -3, MODE, 11 if deep else 10, STOP]

def spy():
    return pre() + [MODE, 14, STOP]

ZONES = {   # left, right from the hash, top, bottom depth from the line
    'FLAT_L': (-80, -24, 0, 21), 'FLAT_R': (24, 80, 0, 21),
    'HOOK_L': (-27, 0, 6, 33), 'HOOK_R': (0, 27, 6, 33), 'HOOK_M': (-15, 15, 6, 33),
    'HALF_L': (-80, 0, 30, 100), 'HALF_R': (0, 80, 30, 100),
    'THIRD_L': (-80, -27, 24, 100), 'THIRD_M': (-27, 27, 30, 100), 'THIRD_R': (27, 80, 24, 100),
    'QTR_1': (-80, -40, 24, 100), 'QTR_2': (-40, 0, 30, 100), 'QTR_3': (0, 40, 30, 100), 'QTR_4': (40, 80, 24, 100),
    'PREV_L': (-80, -27, 45, 120), 'PREV_M': (-27, 27, 51, 120), 'PREV_R': (27, 80, 45, 120),
}

# kick plays: no snap of their own (setupFormation leaves awaitingSnap false)
def kick_run(fwd, then):
    return [SNAP, MODE, 5, MOVE, fwd, 0, ARRIVE] + then + [STOP]

# ---------------------------------------------------------------- shared routes 0-4 (RouteLoader.baseRoutes)

BASE = [
    # 0 the receiver the pass is thrown to (setAction(4), mode 6 aims at the landing spot on its first frame):
    #   carry mode 8 sub 1 so that the catch keeps this route, then run
    [PAUSE, 1, MODE, 8, SUB, 1, HAS_BALL, SUB, 0, STOP],
    # 1 defender once the play breaks: chase the ball
    [MODE, 2, STOP],
    # 2 offense man once the play breaks (and the passer): block the nearest defender
    [MODE, 3, SUB, 5, STOP],
    # 3 any new ball carrier: run
    [MODE, 8, STOP],
    # 4 holder / punter: take the long snap and hold the ball for the kick
    carry(HAS_BALL, MODE, 1, STOP),
]

# ---------------------------------------------------------------- offense formations

LINE = [('LT', -10, 1, 8), ('LG', -5, 1, 9), ('C', 0, 1, 10), ('RG', 5, 1, 11), ('RT', 10, 1, 12)]
# name: formation id, men (key, x, z, roster slot), receiver slots 0-3 (left WR, right WR, TE/slot, back)
FORMS = {
    'I':    (0, [('QB', 0, 6, 0), ('HB', 0, 21, 2), ('FB', 0, 12, 3)] + LINE +
                [('TE', 15, 1, 6), ('X', -33, 1, 4), ('Z', 30, 3, 5)], ['X', 'Z', 'TE', 'HB']),
    'SING': (1, [('QB', 0, 6, 0), ('HB', 0, 18, 2)] + LINE +
                [('TE', 15, 1, 6), ('X', -33, 1, 4), ('SL', -21, 3, 1), ('Z', 30, 3, 5)], ['X', 'Z', 'SL', 'HB']),
    'GUN':  (2, [('QB', 0, 15, 0), ('HB', 6, 15, 2)] + LINE +
                [('X', -33, 1, 4), ('SL', -20, 3, 1), ('SR', 20, 3, 6), ('Z', 33, 1, 5)], ['X', 'Z', 'SR', 'HB']),
    'PRO':  (3, [('QB', 0, 6, 0), ('HB', -6, 15, 2), ('FB', 6, 15, 3)] + LINE +
                [('TE', 15, 1, 6), ('X', -33, 1, 4), ('Z', 30, 3, 5)], ['X', 'Z', 'TE', 'HB']),
    'GOAL': (4, [('QB', 0, 6, 0), ('HB', 0, 21, 2), ('FB', 0, 12, 3)] + LINE +
                [('TL', -15, 1, 7), ('TE', 15, 1, 6), ('Z', 24, 3, 5)], ['TL', 'Z', 'TE', 'HB']),
    'FG':   (5, [('H', 0, 21, 0), ('K', -3, 30, 31), ('L1', -15, 1, 13), ('LT', -10, 1, 8), ('LG', -5, 1, 9),
                 ('C', 0, 1, 10), ('RG', 5, 1, 11), ('RT', 10, 1, 12), ('L2', 15, 1, 14),
                 ('WL', -19, 4, 7), ('WG', 19, 4, 6)], []),
    'PUNT': (6, [('P', 0, 45, 31), ('L1', -15, 1, 13), ('LT', -10, 1, 8), ('LG', -5, 1, 9), ('C', 0, 1, 10),
                 ('RG', 5, 1, 11), ('RT', 10, 1, 12), ('L2', 15, 1, 14), ('GL', -36, 1, 4), ('GR', 36, 1, 5),
                 ('UP', 3, 15, 3)], ['GL', 'GR']),
    'KICK': (7, [('K', 0, 15, 31)] + [('C%d' % i, x, 3, s) for i, (x, s) in enumerate(
                 zip((-40, -32, -24, -16, -8, 8, 16, 24, 32, 40), (26, 22, 28, 23, 7, 24, 29, 25, 30, 27)))], []),
    'SIDE': (8, [('K', -3, 15, 31)] + [('C%d' % i, x, 3, s) for i, (x, s) in enumerate(
                 zip((-30, -18, -6, 4, 10, 16, 22, 28, 34, 40), (26, 22, 28, 23, 7, 24, 29, 25, 30, 27)))], []),
}

THROW = {'quick': 0x08000000, 'mid': 0x10000000, 'deep': 0x20000000}
DEPTH = {0: 0x400000, 4: 0x800000, 10: 0x1000000, 15: 0x2000000, 20: 0x4000000}

# ---------------------------------------------------------------- offense plays
# (name, formation, play flags, QB route, {man: route}, throw timing, {man: depth}); men not named block
# (run plays: the line and backs drive their man away from the hole, receivers block the nearest man; pass plays:
# pass protection). A man given a pattern name runs it. QB routes: ('drop', steps back), ('hand', man, step
# aside), ('fake', row, steps back, aside[, sub-mode]) play action, ('draw', man), ('sneak',).

WIDE = ('X', 'Z', 'SL', 'SR')

def lane_x(lane):
    # x of hole `lane` (RouteLoader.lineZones): linemen 5 apart, a gap between two, 8 per hole outside the tackles
    a = abs(lane)
    x = a * 2.5 if a <= 4 else 10 + (a - 4) * 8
    return int(x if lane >= 0 else -x)

OFFENSE = [
    # runs
    ('HB DIVE',     'I',    0, ('hand', 1, 0),   {'HB': ('run', 1), 'FB': ('lead', 1)}, None, None),
    ('FB DIVE',     'I',    0, ('hand', 2, 0),   {'FB': ('run', -1), 'HB': ('lead', -1)}, None, None),
    ('HB SWEEP',    'I',    0, ('hand', 1, 6),   {'HB': ('run', 7), 'FB': ('lead', 7)}, None, None),
    ('OFF TACKLE',  'SING', 0, ('hand', 1, -3),  {'HB': ('run', -3)}, None, None),
    ('HB TOSS',     'PRO',  0, ('hand', 1, -6),  {'HB': ('run', -7), 'FB': ('lead', -7)}, None, None),
    ('QB SNEAK',    'GOAL', 0, ('sneak',),       {}, None, None),
    # short passes
    ('SLANTS',      'SING', 4, ('drop', 9),      {'X': 'SLANT', 'Z': 'SLANT', 'SL': 'SLANT', 'HB': 'FLAT'},
     'quick', {'X': 0, 'Z': 0, 'SL': 0}),
    ('QUICK OUTS',  'GUN',  4, ('drop', 3),      {'X': 'QOUT', 'Z': 'QOUT', 'SL': 'HITCH', 'SR': 'HITCH',
                                                  'HB': 'FLAT'}, 'quick', {'X': 0, 'Z': 0}),
    ('CURLS',       'GUN',  4, ('drop', 6),      {'X': 'CURL', 'Z': 'CURL', 'SL': 'DRAG', 'SR': 'CURL'},
     'mid', {'X': 10, 'Z': 10, 'SR': 10}),
    ('HB SCREEN',   'I',    4, ('drop', 15),     {'HB': 'SCREEN', 'X': 'GO', 'Z': 'GO', 'TE': 'DRAG'},
     'mid', {'X': 20, 'Z': 20, 'TE': 20}),
    ('DRAG',        'SING', 4, ('drop', 9),      {'X': 'DRAG', 'Z': 'DIG', 'SL': 'HITCH', 'TE': 'DRAG'},
     'mid', {'Z': 10}),
    ('PA BOOT',     'I',    4, ('fake', 1, 6, 18, 2), {'TE': 'DRAG', 'X': 'DIG', 'Z': 'CORNER', 'FB': 'FLAT'},
     'mid', {'X': 10, 'Z': 10}),
    # long passes
    ('STREAKS',     'GUN',  4, ('drop', 6),      {'X': 'GO', 'Z': 'GO', 'SL': 'GO', 'SR': 'GO'},
     'deep', {'X': 15, 'Z': 15, 'SL': 15, 'SR': 15}),
    ('POST',        'I',    4, ('drop', 15),     {'X': 'POST', 'Z': 'POST', 'TE': 'CURL'},
     'deep', {'X': 10, 'Z': 10, 'TE': 4}),
    ('CORNERS',     'SING', 4, ('drop', 15),     {'X': 'CORNER', 'Z': 'CORNER', 'SL': 'POST', 'TE': 'HITCH'},
     'deep', {'X': 10, 'Z': 10, 'SL': 10}),
    ('HAIL MARY',   'GUN',  4, ('drop', 12),     {'X': 'GO', 'Z': 'GO', 'SL': 'POST', 'SR': 'POST'},
     'deep', {'X': 20, 'Z': 20, 'SL': 20, 'SR': 20}),
    ('FLOOD',       'SING', 4, ('drop', 15),     {'Z': 'GO', 'TE': 'OUT', 'HB': 'FLAT', 'X': 'DIG', 'SL': 'CORNER'},
     'mid', {'Z': 15, 'TE': 4, 'SL': 10}),
    ('PA DEEP',     'I',    4, ('fake', 1, 9, 4), {'X': 'POST', 'Z': 'GO', 'TE': 'CURL'},
     'mid', {'X': 15, 'Z': 15, 'TE': 10}),
    # others
    ('HB DRAW',     'GUN',  0, ('draw', 1),      {'HB': ('draw', 1)}, None, None),
    ('CROSSERS',    'GUN',  4, ('drop', 6),      {'X': 'DRAG', 'Z': 'DRAG', 'SL': 'DIG', 'SR': 'HITCHGO', 'HB': 'FLAT'},
     'mid', {'SL': 10, 'SR': 10}),
    ('WR SCREEN',   'GUN',  4, ('drop', 3),      {'Z': 'BUBBLE', 'X': 'GO', 'SL': 'GO', 'SR': 'DRAG'},
     'quick', {'X': 20, 'SL': 20, 'SR': 20}),
    ('POWER',       'GOAL', 0, ('hand', 1, 0),   {'HB': ('run', 3), 'FB': ('lead', 3)}, None, None),
    ('FIELD GOAL',  'FG',   0, None, {}, None, None),
    ('PUNT TEAM',   'PUNT', 2, None, {}, None, None),
    # specials
    ('KICKOFF',     'KICK', 1, None, {}, None, None),
    ('ONSIDE KICK', 'SIDE', 1, None, {}, None, None),
]

# ---------------------------------------------------------------- defense formations (strong side = +x)

DL4 = [('LE', -13, 6, 16), ('LT', -4, 6, 17), ('RT', 4, 6, 18), ('RE', 13, 6, 19)]
DFORMS = {
    '43':   (0, [('MLB', 0, 15, 23)] + DL4 + [('WLB', -12, 15, 22), ('SLB', 12, 15, 24), ('LCB', -33, 21, 26),
                 ('RCB', 33, 21, 27), ('FS', -12, 39, 28), ('SS', 12, 33, 29)]),
    '34':   (1, [('LIB', -5, 15, 23), ('LE', -9, 6, 16), ('NT', 0, 6, 20), ('RE', 9, 6, 19), ('LOB', -17, 9, 22),
                 ('RIB', 5, 15, 24), ('ROB', 17, 9, 25), ('LCB', -33, 21, 26), ('RCB', 33, 21, 27),
                 ('FS', -12, 39, 28), ('SS', 12, 33, 29)]),
    'NKL':  (2, [('MLB', -6, 15, 23)] + DL4 + [('WLB', 6, 15, 24), ('NB', 18, 15, 30), ('LCB', -33, 21, 26),
                 ('RCB', 33, 21, 27), ('FS', -12, 39, 28), ('SS', 12, 33, 29)]),
    'DIME': (3, [('MLB', 0, 15, 23)] + DL4 + [('DB', -18, 15, 25), ('NB', 18, 15, 30), ('LCB', -33, 21, 26),
                 ('RCB', 33, 21, 27), ('FS', -12, 39, 28), ('SS', 12, 39, 29)]),
    'GOAL': (4, [('MLB', 0, 12, 23), ('LE', -16, 6, 16), ('LT', -8, 6, 17), ('NT', 0, 6, 20), ('RT', 8, 6, 18),
                 ('RE', 16, 6, 19), ('WLB', -10, 12, 22), ('SLB', 10, 12, 24), ('LCB', -27, 9, 26),
                 ('RCB', 27, 9, 27), ('SS', 0, 24, 29)]),
    '46':   (5, [('MLB', 0, 15, 23)] + DL4 + [('WLB', -19, 6, 22), ('SLB', 19, 6, 24), ('LCB', -33, 6, 26),
                 ('RCB', 33, 6, 27), ('FS', 0, 39, 28), ('SS', 6, 18, 29)]),
    'FGB':  (6, [('M%d' % i, x, 6, s) for i, (x, s) in enumerate(
                 zip((-2, -22, -17, -12, -7, 4, 9, 14, 19), (23, 22, 16, 17, 20, 18, 19, 21, 24)))] +
                [('LS', -15, 30, 26), ('RS', 15, 30, 27)]),
    'KR':   (7, [('R', 0, 120, 1), ('R2', 15, 105, 2)] + [('F%d' % i, x, 30, s) for i, (x, s) in enumerate(
                 zip((-30, -15, 0, 15, 30), (22, 16, 24, 19, 25)))] +
                [('M%d' % i, x, 66, s) for i, (x, s) in enumerate(zip((-21, 0, 21, -6), (23, 28, 29, 30)))]),
    'HAND': (8, [('R', 0, 75, 1)] + [('F%d' % i, x, 30, s) for i, (x, s) in enumerate(
                 zip((-36, -27, -18, -9, 0, 9, 18, 27, 36), (26, 4, 6, 2, 23, 3, 7, 5, 27)))] +
                [('M', 0, 51, 28)]),
    'PR':   (9, [('D%d' % i, x, 6, s) for i, (x, s) in enumerate(
                 zip((-15, -9, -3, 3, 9, 15), (16, 17, 20, 18, 19, 21)))] +
                [('JL', -36, 6, 26), ('JR', 36, 6, 27), ('ML', -9, 45, 22), ('MR', 9, 45, 24), ('R', 0, 90, 1)]),
    'PB':   (10, [('D%d' % i, x, 6, s) for i, (x, s) in enumerate(
                 zip((-21, -15, -9, -3, 3, 9, 15, 21), (22, 16, 17, 20, 18, 19, 21, 24)))] +
                [('JL', -36, 6, 26), ('JR', 36, 6, 27), ('R', 0, 110, 1)]),
}
FRONT = ('LE', 'LT', 'RT', 'RE', 'NT')   # down linemen: stance flag 1, rush unless told otherwise

# (name, formation, {man: (route, cover slot or -1, extra flags)}); men not named rush.
# route: 'rush', 'blitz' (delayed rush), 'man', 'press', 'spy', 'block', 'ret', or a zone name
DEFENSE = [
    ('4-3 MAN',       '43',  {'LCB': ('man', 0), 'RCB': ('man', 1), 'SLB': ('man', 2), 'WLB': ('man', 3),
                              'MLB': ('spy',), 'SS': ('HOOK_M',), 'FS': ('THIRD_M', -1, 0x800)}),
    ('4-3 COVER 2',   '43',  {'LCB': ('FLAT_L', 0), 'RCB': ('FLAT_R', 1), 'WLB': ('HOOK_L',), 'SLB': ('HOOK_R',),
                              'MLB': ('HOOK_M',), 'FS': ('HALF_L',), 'SS': ('HALF_R',)}),
    ('4-3 COVER 3',   '43',  {'LCB': ('THIRD_L', 0), 'RCB': ('THIRD_R', 1), 'FS': ('THIRD_M',), 'SS': ('FLAT_R', 2),
                              'WLB': ('FLAT_L',), 'MLB': ('HOOK_M',), 'SLB': ('HOOK_R',)}),
    ('4-3 COVER 4',   '43',  {'LCB': ('QTR_1', 0), 'FS': ('QTR_2',), 'SS': ('QTR_3',), 'RCB': ('QTR_4', 1),
                              'WLB': ('FLAT_L',), 'MLB': ('HOOK_M',), 'SLB': ('FLAT_R',)}),
    ('4-3 BLITZ',     '43',  {'LCB': ('man', 0), 'RCB': ('man', 1), 'SS': ('man', 2), 'SLB': ('man', 3),
                              'MLB': ('blitz',), 'WLB': ('blitz',), 'FS': ('THIRD_M', -1, 0x800)}),
    ('SAFETY BLITZ',  '43',  {'LCB': ('man', 0), 'RCB': ('man', 1), 'SLB': ('man', 2), 'WLB': ('man', 3),
                              'SS': ('blitz',), 'MLB': ('HOOK_M',), 'FS': ('THIRD_M', -1, 0x800)}),
    ('3-4 MAN',       '34',  {'LCB': ('man', 0), 'RCB': ('man', 1), 'RIB': ('man', 2), 'LIB': ('man', 3),
                              'SS': ('HOOK_M',), 'FS': ('THIRD_M', -1, 0x800)}),
    ('3-4 COVER 2',   '34',  {'LCB': ('FLAT_L', 0), 'RCB': ('FLAT_R', 1), 'LIB': ('HOOK_L',), 'RIB': ('HOOK_R',),
                              'FS': ('HALF_L',), 'SS': ('HALF_R',), 'ROB': ('HOOK_M',)}),
    ('3-4 COVER 3',   '34',  {'LCB': ('THIRD_L', 0), 'RCB': ('THIRD_R', 1), 'FS': ('THIRD_M',), 'LOB': ('FLAT_L',),
                              'ROB': ('FLAT_R',), 'LIB': ('HOOK_L',), 'RIB': ('HOOK_R',)}),
    ('3-4 OLB BLITZ', '34',  {'LCB': ('man', 0), 'RCB': ('man', 1), 'RIB': ('man', 2), 'LIB': ('man', 3),
                              'SS': ('HOOK_M',), 'FS': ('THIRD_M', -1, 0x800)}),
    ('3-4 ZONE BLITZ', '34', {'LCB': ('THIRD_L', 0), 'RCB': ('THIRD_R', 1), 'FS': ('THIRD_M',), 'LE': ('FLAT_L',),
                              'SS': ('FLAT_R', 2), 'NT': ('HOOK_M',), 'LIB': ('blitz',), 'RIB': ('blitz',)}),
    ('3-4 PRESS',     '34',  {'LCB': ('press', 0), 'RCB': ('press', 1), 'RIB': ('man', 2), 'LIB': ('man', 3),
                              'SS': ('HOOK_M',), 'FS': ('HALF_L', -1, 0x800), 'LOB': ('HALF_R',)}),
    ('NICKEL MAN',    'NKL', {'LCB': ('man', 0), 'RCB': ('man', 1), 'NB': ('man', 2), 'WLB': ('man', 3),
                              'MLB': ('spy',), 'SS': ('HOOK_M',), 'FS': ('THIRD_M', -1, 0x800)}),
    ('NICKEL COVER 2', 'NKL', {'LCB': ('FLAT_L', 0), 'RCB': ('FLAT_R', 1), 'NB': ('HOOK_R', 2), 'MLB': ('HOOK_L',),
                               'WLB': ('HOOK_M',), 'FS': ('HALF_L',), 'SS': ('HALF_R',)}),
    ('NICKEL BLITZ',  'NKL', {'LCB': ('man', 0), 'RCB': ('man', 1), 'SS': ('man', 3), 'NB': ('blitz', 2),
                              'MLB': ('blitz',), 'WLB': ('HOOK_M',), 'FS': ('THIRD_M', -1, 0x800)}),
    ('DIME MAN',      'DIME', {'LCB': ('man', 0), 'RCB': ('man', 1), 'NB': ('man', 2), 'DB': ('man', 3),
                               'MLB': ('HOOK_M',), 'SS': ('HALF_R',), 'FS': ('HALF_L', -1, 0x800)}),
    ('DIME COVER 4',  'DIME', {'LCB': ('QTR_1', 0), 'FS': ('QTR_2',), 'SS': ('QTR_3',), 'RCB': ('QTR_4', 1),
                               'DB': ('FLAT_L',), 'MLB': ('HOOK_M',), 'NB': ('FLAT_R', 2)}),
    ('PREVENT',       'DIME', {'LCB': ('PREV_L', 0), 'FS': ('PREV_M', -1, 0x800), 'RCB': ('PREV_R', 1),
                               'SS': ('HALF_R',), 'DB': ('HOOK_L',), 'NB': ('HOOK_R', 2), 'MLB': ('HOOK_M',),
                               'LT': ('spy',)}),
    ('GOAL LINE',     'GOAL', {'LCB': ('press', 0), 'RCB': ('press', 1), 'SLB': ('man', 2), 'WLB': ('man', 3),
                               'MLB': ('spy',), 'SS': ('HOOK_M',)}),
    ('GOAL LINE BLITZ', 'GOAL', {'LCB': ('press', 0), 'RCB': ('press', 1), 'SS': ('man', 2), 'MLB': ('man', 3),
                                 'WLB': ('blitz',), 'SLB': ('blitz',)}),
    ('46 BLITZ',      '46',  {'LCB': ('press', 0), 'RCB': ('press', 1), 'SS': ('man', 2), 'MLB': ('man', 3),
                              'FS': ('THIRD_M', -1, 0x800)}),
    ('ALL OUT BLITZ', '43',  {'LCB': ('press', 0), 'RCB': ('press', 1), 'SS': ('man', 2), 'FS': ('man', 3)}),
    ('QB SPY',        '43',  {'LCB': ('THIRD_L', 0), 'RCB': ('THIRD_R', 1), 'FS': ('THIRD_M',), 'SS': ('FLAT_R', 2),
                              'WLB': ('FLAT_L',), 'SLB': ('HOOK_R',), 'MLB': ('spy', -1, 0x800)}),
    ('FG BLOCK',      'FGB', {'LS': ('ret',), 'RS': ('ret',)}),
    # specials
    ('KICK RETURN',   'KR',  None),
    ('HANDS TEAM',    'HAND', None),
    ('PUNT RETURN',   'PR',  {'JL': ('man', 0), 'JR': ('man', 1), 'ML': ('block',), 'MR': ('block',),
                              'R': ('ret',)} | {'D%d' % i: ('hold',) for i in range(6)}),
    ('PUNT BLOCK',    'PB',  {'JL': ('man', 0), 'JR': ('man', 1), 'R': ('ret',)}),
]

# ---------------------------------------------------------------- building

ARGS = {SNAP: 0, MOVE: 2, FAKE: 3, ARRIVE: 0, MODE: 1, SUB: 1, PUSH_L: 1, PUSH: 1, PUSH_R: 1, ZONE: 4, CUSHION: 1,
        PAUSE: 1, STOP: 0, HANDOFF: 1, LANE: 1, RECEIVER: 0, HAS_BALL: 0}
ARGS.update((op, 0) for op in GO.values())

def check(ops):
    # every opcode is one UnitAi knows, with its arguments, and the route ends in STOP (UnitAi stalls on others)
    i = 0
    while i < len(ops):
        assert ops[i] in ARGS, ops
        i += 1 + ARGS[ops[i]]
    assert i == len(ops) and (not ops or ops[-1] == STOP), ops


class Routes:
    """Route table of one file: ids 0-4 shared, the rest given out in order of first use."""

    def __init__(self, base):
        for r in base:
            check(r)
        self.list = list(base)
        self.ids = {tuple(r): i for i, r in enumerate(base)}

    def id(self, ops):
        key = tuple(ops)
        check(ops)
        if key not in self.ids:
            self.ids[key] = len(self.list)
            self.list.append(list(ops))
        return self.ids[key]

    def data(self):
        n = len(self.list)
        start = 2 + n   # words: header, count, index
        index, body = [], []
        for r in self.list:
            index.append(start + len(body))
            body += r
        assert start + len(body) < 0x10000
        return struct.pack('>HH', 4, n) + struct.pack('>%dH' % n, *index) + struct.pack('>%dh' % len(body), *body)


def flag_bytes(f):
    if 0 <= f < 16:
        return bytes([0xC0 | f])
    assert (f >> 24) & 0xF0 != 0xC0
    return struct.pack('>I', f & 0xFFFFFFFF)


def play_bytes(name, form, flags, men):
    assert len(men) == 11 and len(name) <= 20
    out = struct.pack('>b', len(name)) + name.encode('ascii') + bytes([form << 4 | flags])
    for x, z, slot, route, f in men:
        out += struct.pack('>bbbb', x, z, slot, route) + flag_bytes(f)
    return out + struct.pack('>bBB', 0, 0, 0)


def offense_men(routes, form, qb, assign, timing, depth):
    fid, men, slots = FORMS[form]
    if qb and qb[0] == 'sneak':
        slots = []   # no receivers: a QB (role 4) who dodges while carrying throws to receiver 0
    # on a pass play the last receiver running a pattern takes his slot at the snap (RECEIVER), which shows the markers
    late = -1
    if qb and not is_run(qb):
        late = max([k for k, key in enumerate(slots) if isinstance(assign.get(key), str)] or [-1])
    out = []
    for key, x, z, slot in men:
        side = -1 if x < 0 else 1
        f = 0
        if key in slots:
            k = slots.index(key)
            f |= (8 << k) | (0 if k == late else 0x8000 << k)
        if form in ('KICK', 'SIDE'):
            r = kick_run(17 if key == 'K' else 12, [MODE, 2])
        elif form == 'FG':
            f |= {'H': 0x82000, 'K': 0x84000}.get(key, 0)
            # the kicker waits for the long snap, then steps up beside the holder: Unit kicks (role 5) once he is
            # within 256 units of the holder holding the ball (stance 0x2000)
            r = BASE[4] if key == 'H' else \
                pre() + [MODE, 5, PAUSE, 8 * SEC, MOVE, 8, 3, ARRIVE, MODE, 1, STOP] if key == 'K' else block_pass()
        elif form == 'PUNT':
            f |= 0x1000 if key == 'P' else 0
            r = BASE[4] if key == 'P' else \
                pre() + [MODE, 5, MOVE, 45, 0, ARRIVE, MODE, 2, STOP] if key in ('GL', 'GR') else \
                pre() + [SUB, 6, PAUSE, 25 * SEC, MODE, 2, STOP]
        elif key == 'QB':
            f |= 0x80 | 0x80000 | (THROW[timing] if timing else 0)
            r = QB[qb[0]](*qb[1:])
        elif key in assign:
            a = assign[key]
            if isinstance(a, str):
                assert key in slots or not any(leg[0] == 'f' for leg in PATTERNS[a])
                r = pattern(a, side)
                if key in slots and slots.index(key) == late:
                    r = r[:3] + [RECEIVER] + r[3:]
                f |= 0x80000 | DEPTH.get((depth or {}).get(key, -1), 0)
            elif a[0] == 'run':
                r = back_run(a[1])
            elif a[0] == 'draw':
                r = back_run(a[1], 8)
            else:   # lead blocker through the hole
                r = lead(lane_x(a[1]) - x)
        elif not is_run(qb):
            r = block_pass()
        elif key in WIDE:
            r = block_near()
        else:
            r = block_run(-1 if x < lane_x(run_lane(assign)) else 1)
        if 8 <= slot <= 14 and form not in ('KICK', 'SIDE'):
            f |= 0x200
        if key in ('HB', 'FB') and form not in ('FG', 'PUNT'):
            f |= 1
        out.append((x, z, slot, routes.id(r), f))
    return fid, out


QB = {'drop': qb_drop, 'hand': qb_hand, 'draw': qb_draw, 'sneak': qb_sneak, 'fake': qb_action}

def is_run(qb):
    return qb[0] in ('hand', 'sneak', 'draw')


def run_lane(assign):
    for a in assign.values():
        if isinstance(a, tuple) and a[0] in ('run', 'draw'):
            return a[1]
    return 0


def defense_men(routes, form, assign):
    fid, men = DFORMS[form]
    out = []
    for key, x, z, slot in men:
        f = 1 if key in FRONT or form in ('FGB', 'PB', 'PR') and z == 6 and key[0] in 'MD' else 0
        a = (assign or {}).get(key, ('rush',))
        if len(a) > 1 and a[1] >= 0:
            f |= 8 << a[1]
            if a[1] == 3:   # on the back: a step deeper than the linebacker on the tight end beside him
                z += 3
        if len(a) > 2:
            f |= a[2]
        kind = a[0]
        if form == 'KR':
            r = kick_run(36, [MODE, 2]) if key == 'R' else \
                kick_run(27, [MODE, 2]) if key == 'R2' else kick_run(15, [MODE, 3, SUB, 5])
        elif form == 'HAND':
            r = [SNAP, PAUSE, 10 * SEC, MODE, 2, STOP]
        elif kind == 'rush':
            r = rush()
        elif kind == 'blitz':
            r = rush(4)
        elif kind == 'man':
            r = man()
        elif kind == 'press':
            r = man(0)
            f |= 0x400
            z = 6
        elif kind == 'spy':
            r = spy()
        elif kind == 'block':
            r = block_near()
        elif kind == 'hold':
            r = pre() + [PAUSE, 12 * SEC, SUB, 5, STOP]
        elif kind == 'ret':
            r = pre() + [PAUSE, 15 * SEC, MODE, 2, STOP]
        else:
            r = zone(*ZONES[kind], deep=kind[:4] in ('HALF', 'THIR', 'QTR_', 'PREV'))
        out.append((x, z, slot, routes.id(r), f))
    return fid, out


def main():
    oroutes = Routes(BASE)
    plays = []
    for name, form, flags, qb, assign, timing, depth in OFFENSE:
        fid, men = offense_men(oroutes, form, qb, assign, timing, depth)
        plays.append(play_bytes(name, fid, flags, men))
    offense = struct.pack('>b', len(plays)) + b'\0\0' + b''.join(plays)

    droutes = Routes([[]] * 5)
    plays = []
    for name, form, assign in DEFENSE:
        fid, men = defense_men(droutes, form, assign)
        plays.append(play_bytes(name, fid, 0, men))
    defense = struct.pack('>b', len(plays)) + b'\0\0' + b''.join(plays)

    assert len(OFFENSE) == 26 and len(DEFENSE) == 28
    write(14, oroutes.data())
    write(15, droutes.data())
    write(16, offense)
    write(17, defense)
    print('offense routes %d, defense routes %d' % (len(oroutes.list), len(droutes.list)))


if __name__ == '__main__':
    main()
