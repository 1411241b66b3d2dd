#!/usr/bin/env python3
"""Writes the game's data files beside this script: blank placeholder images and silent MIDI
files, the media packs, the tables (/database/db), the scenes (/database/scenes) and the fight
table. Run it again after changing it: python3 src/main/resources/make_data.py"""
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))


def write(path, data):
    full = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def png(w, h, rgba=(128, 128, 128, 255)):
    """A blank w x h image of one colour."""
    return png_rows(w, h, (b'\0' + bytes(rgba) * w) * h)


def tiles(*colours):
    """A tileset: one 16x16 tile of each colour, left to right."""
    w = 16 * len(colours)
    row = b'\0' + b''.join(bytes(c) * 16 for c in colours)
    return png_rows(w, 16, row * 16)


def png_rows(w, h, raw):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def midi():
    """A silent MIDI file: one track with a tempo and its end."""
    track = b'\x00\xff\x51\x03\x07\xa1\x20\x83\x60\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def pack(blobs):
    """MediaLoader.readChunk's layout: a count, then {offset, size} per blob, then the blobs."""
    n = len(blobs)
    head = struct.pack('>i', n)
    pos = 0
    for i, blob in enumerate(blobs):
        head += struct.pack('>ii', 8 * (n - 1 - i) + pos, len(blob))
        pos += len(blob)
    return head + b''.join(blobs)


def anu(anims, frames, cells, markers=()):
    """AnimatedSprite.readData's layout. anims: (first, last) frame; frames: (cell, hold); cells: lists of
    (part, x, y, type) commands, type 0 a clip of image 0, 15 a marker; one 16x16 clip; markers: (w, h)."""
    d = struct.pack('>h', 0) + struct.pack('>H', 0) + struct.pack('>b', len(anims))
    for first, last in anims:
        d += struct.pack('>hh', first, last)
    d += struct.pack('>h', len(frames))
    for cell, hold in frames:
        d += struct.pack('>hbhh', cell, hold, 0, 0)
    d += struct.pack('>hh', 4 * sum(len(c) for c in cells), len(cells))
    for cell in cells:
        d += struct.pack('>h', len(cell))
        for part, x, y, kind in cell:
            d += struct.pack('>hhhb', part, x, y, kind)
    d += struct.pack('>hbh', 1, 1, 1) + struct.pack('>hhhh', 0, 0, 16, 16)
    d += struct.pack('>hhhh', 0, 0, 0, 0) + struct.pack('>h', len(markers))
    for w, h in markers:
        d += struct.pack('>hh', w, h)
    return d


CLIP = (0, -8, -16, 0)
# One animation, one frame, one cell: a 16x16 clip of image 0 drawn at (-8, -16).
ANU = anu([(0, 0)], [(0, 0)], [[CLIP]])
# A fighter: 0 stands, 1 attacks (its middle frame carries a hit marker: damage multiplier 10), 2 guards,
# 3 is hurt, 4 casts.
FIGHTER = anu([(0, 0), (1, 3), (4, 4), (5, 6), (7, 7)],
              [(0, 0), (0, 2), (1, 0), (0, 2), (0, 0), (0, 2), (0, 2), (0, 3)],
              [[CLIP], [CLIP, (0, 0, 0, 15)]], [(20, 10)])

# A skill's or an item's effect: it plays once, and its middle frame hits (damage multiplier 10).
EFFECT = anu([(0, 2)], [(0, 1), (1, 0), (0, 1)], [[CLIP], [CLIP, (0, 0, 0, 15)]], [(20, 10)])

FIGHTERS = set(range(100, 105)) | set(range(109, 115))
EFFECTS = {27, 105, 106, 107, 108}


class Data:
    def __init__(self):
        self.b = b''

    def i(self, *values):
        for v in values:
            self.b += struct.pack('>i', v)
        return self

    def z(self, *values):
        for v in values:
            self.b += struct.pack('>?', v)
        return self

    def y(self, v):
        self.b += struct.pack('>b', v)
        return self

    def s(self, text):
        raw = text.encode('utf-8')
        self.b += struct.pack('>H', len(raw)) + raw
        return self

    def ints(self, values):
        return self.i(len(values), *values)

    def bools(self, values):
        self.i(len(values))
        return self.z(*values)

    def bytes_(self, values):
        self.i(len(values))
        self.b += struct.pack('>%db' % len(values), *values)
        return self

    def strings(self, values):
        self.i(len(values))
        for v in values:
            self.s(v)
        return self

    def args(self, values):
        """Assets.readBlockData: a count, then each argument tagged 0 int, 1 boolean, 2 byte, 3 string."""
        self.b += struct.pack('>h', len(values))
        for v in values:
            if isinstance(v, bool):
                self.b += b'\1' + struct.pack('>?', v)
            elif isinstance(v, Byte):
                self.b += b'\2' + struct.pack('>b', v.value)
            elif isinstance(v, str):
                self.b += b'\3'
                self.s(v)
            else:
                self.b += b'\0' + struct.pack('>i', v)
        return self

    def commands(self, cmds):
        self.i(len(cmds))
        for op, args in cmds:
            self.i(op)
            self.args(args)
        return self


class Byte:
    def __init__(self, value):
        self.value = value


# ---------------------------------------------------------------- images and sounds
for i in range(2):
    write('/logo/logo_%d.png' % i, png(200, 100, (255, 255, 255, 255)))
for name, size in {'menuBg0': (240, 240), 'menuBg1': (240, 120), 'words': (200, 40), 'last': (240, 240),
                   'cover': (240, 320), 'title': (200, 80)}.items():
    write('/menu/%s.png' % name, png(*size, (40, 40, 80, 255)))
for name in ('menu/0', 'common/01', 'fight/fight'):
    write('/%s.mid' % name, midi())
write('/ui/text_bubble.png', png(27, 27, (230, 220, 180, 255)))
write('/ui/text_bubblev.png', png(16, 16, (230, 220, 180, 255)))
for i in range(1, 41):
    write('/string/%d.png' % i, png(64, 40, (200, 200, 200, 255)))
DIGITS = (100, 12)
for name, size in {'kuang': (27, 27), 'move0': (8, 64), 'move1': (8, 16), 'select': (64, 64), 'num0': DIGITS,
                   'num1': DIGITS, 'gameMenu2': (64, 64), 'gold': (16, 16), 'exp': (64, 8), 'light': (64, 8)}.items():
    write('/gamemenu/%s.png' % name, png(*size, (180, 160, 120, 255)))
for name, size in {'lizi': (54, 54), 'kuang': (27, 27), 'enemyHP': (64, 8), 'hp1': (64, 8), 'mp1': (64, 8),
                   'baoji': (64, 32), 'black': (320, 240), 'select': (64, 64), 'selectPlayer': (64, 64),
                   'map_choose': (64, 64), 'gang': (64, 32), 'shadow': (48, 16), 'fightHead0': (48, 48),
                   'fightHead1': (48, 48), 'fightHead2': (48, 48), 'head1': (48, 48), 'head2': (48, 48),
                   'head3': (48, 48), 'head4': (48, 48), 'myFightMenu0': (64, 64), 'myFightMenu1': (64, 64),
                   'myFightMenu2': (64, 64)}.items():
    write('/fight/%s.png' % name, png(*size, (160, 60, 60, 255)))
write('/fight/myFightMenu.anu', ANU)
for name in ('num02', 'num03', 'num04', 'num06', 'num08', 'num09', 'num10', 'menuExpNum'):
    write('/common/%s.png' % name, png(*DIGITS, (255, 255, 255, 255)))
for name in ('numbg', 'combalwords', 'menuExpSemi'):
    write('/common/%s.png' % name, png(64, 32, (90, 90, 90, 255)))
for name, size in {'backdrop': (240, 56), 'prop': (64, 40), 'fade': (20, 20), 'frame': (24, 24),
                   'stage1': (240, 240), 'stage2': (240, 240), 'stage3': (240, 240), 'bar': (160, 36)}.items():
    write('/story/%s.png' % name, png(*size, (60, 50, 40, 255)))

# ---------------------------------------------------------------- media packs
SPRITES = 190
write('/media/m_g_anime', pack([png(16, 16, (220, 120, 40, 255))] * 4))
write('/media/m_g_background', pack([png(320, 240, (30, 60, 30, 255))] * 3))
write('/media/m_g_face', pack([png(48, 48, (200, 170, 150, 255))] * 2))
write('/media/m_g_head', pack([png(48, 48, (200, 170, 150, 255))] * 4))
write('/media/m_g_icon', pack([png(16, 16, (100, 100, 200, 255))] * 2))
write('/media/m_g_tiles', pack([tiles((70, 140, 70, 255), (110, 80, 50, 255))]))
write('/media/m_d_anu', pack([ANU, FIGHTER, EFFECT]))
write('/media/m_d_bgm', pack([midi(), midi()]))


# ---------------------------------------------------------------- tables (Assets.load)
STATS = ['生命', '法力', '攻击', '防御', '命中', '闪避', '力量', '速度']
ELEMENTS = ['金', '木', '水', '火', '土']
SLOTS = ['武器', '头部', '身体', '手部', '脚部']
MAPS = [('青石村', 30, 20), ('竹林小径', 20, 15), ('六道空间', 20, 15)]


def pad(values, n=30):
    return list(values) + [0] * (n - len(values))


db = Data()
db.i(2, 4, 1, 5, 5, 500)                       # text delay, hero speed, start scene, cell, gold
db.strings(STATS).strings(['技能%d' % i for i in range(8)]).strings(ELEMENTS).strings(SLOTS).strings(['默认'])
db.i(SPRITES)                                    # sprite definitions: m_d_anu entry, m_g_anime images, size
for i in range(SPRITES):
    db.i(1 if i in FIGHTERS else 2 if i in EFFECTS else 0).ints([i % 4]).i(16, 16)
db.i(len(MAPS))
for k, (name, cols, rows) in enumerate(MAPS):
    db.s(name).z(True, False).i(k, 0, 0, cols, rows, 16, 16)
db.i(1).commands([(51, [True, True, '旁白', 0, False, 0, Byte(0), False, 0, False, '风吹过树梢。']), (100, [])])
HEROES = [('白小荷', 0), ('小桃仙', 1), ('韩湘子', 2)]
db.i(len(HEROES))
for name, sprite in HEROES:
    db.s(name).i(1, 10, 0, 0, sprite)
    db.i(len(STATS))
    for k in range(len(STATS)):
        base = [120, 40, 30, 12, 150, 10, 20, 20][k]
        db.ints([base + base * lv // 5 for lv in range(10)])
    db.ints([20 * (lv + 1) * (lv + 1) for lv in range(10)])
    db.ints([1, 1, 2]).ints([0, 1, 2])           # the normal attack and skill 1 at level 1, skill 2 at level 2
    db.ints([0, 1, 2, 3, 4])
EQUIP = [('木剑', '普通的木剑', 0, 100, [0, 0, 8, 0]), ('布帽', '布做的帽子', 1, 60, [0, 0, 0, 3]),
         ('布衣', '布做的衣服', 1, 80, [0, 0, 0, 5]), ('护腕', '皮护腕', 1, 50, [0, 0, 0, 2]),
         ('草鞋', '草编的鞋', 1, 40, [0, 0, 0, 1, 0, 0, 0, 2]), ('铁剑', '锋利的铁剑', 0, 300, [0, 0, 15, 0])]
db.i(len(EQUIP))
for title, text, kind, price, values in EQUIP:
    values = pad(values)
    values[17] = 3                                 # sold in the shop
    flags = [title == '布衣'] + [False] * 4          # 布衣 carries element 0, the one status 0 rides on
    db.s(title).s(text).i(kind, 0, price).ints(values).bools(flags).bools([False] * 5)
ITEMS = [('止血草', '恢复四成生命', 0x12, {14: 40}), ('回气丹', '恢复四成法力', 0x12, {15: 40}),
         ('飞刀', '对一个敌人造成伤害', 0x14, {2: 40}), ('遁地符', '逃离战斗', 0x11, {8: 4})]
db.i(30)
for k in range(30):
    name, text, kind, effect = ITEMS[k % 4]
    ints = pad([])
    for index, value in effect.items():
        ints[index] = value
    db.s(name).s(text).y(kind).i(0, 20 + 10 * (k % 4), 1, -1).z(True).ints(ints).bools([False] * 5)
    db.bytes_([0] * 4)
SKILLS = 16
db.i(SKILLS)
for k in range(SKILLS):
    values = pad([0, 10, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 0, 0])
    db.s('普通攻击' if k == 0 else '法术%d' % k).y(0x14).i(1, 0, 0, -1 if k == 0 else 105)
    db.ints(values).bools([False] * 5).bytes_([0] * 4)
STATUS = ['中毒', '麻痹', '混乱', '昏睡']
db.i(len(STATUS))
for k, label in enumerate(STATUS):
    db.s(label).i(4 if k == 3 else 0, 5).z(k != 0).ints([0, 0, 0, -3 if k == 0 else 0, 0, 0, 0, 0]).i(0)
# The normal attack's statuses: 中毒 at a 100 % chance.
db.i(1).s('').s('').i(0, 0, 0).ints(pad([0] * 9 + [100], 12)).bools([True, False, False, False])
db.bools([False] * 4)
MONSTERS = [('山贼', 30, 50, [400, 20, 18, 6, 80, 5, 10, 15]), ('狼妖', 50, 80, [120, 30, 22, 8, 85, 8, 12, 18])]
db.i(len(MONSTERS))
for name, exp, money, stats in MONSTERS:
    db.s(name).i(exp, money).ints(pad(stats, 14)).bytes_([1] * 5).ints([0]).bools([True]).ints([0]).bools([False])
db.i(2).s('无').ints([0] * 8).s('强化').ints([2] * 8)
db.i(1).s('普通').ints([1] * 5)
db.i(len(MONSTERS))
for _ in MONSTERS:
    db.ints([0, 2])                              # a normal attack, then skill 1, in turn
db.i(len(HEROES))
for _ in HEROES:
    db.ints([0] * 11)
write('/database/db', db.b)

# ---------------------------------------------------------------- texts (TokenReader: a count, then the tokens)
def tokens(words):
    return ('%d\r\n' % len(words) + '\r\n'.join(words)).encode('utf-8')


write('/help.txt', tokens(['主菜单：上下键选择，确定键进入。', '新游戏：从青石村开始新的旅程。',
                           '读取记录：选择一个记录继续游戏，空记录无法读取。', '游戏帮助、关于：上下键翻看，右软键返回。',
                           '声音开关：左右键选择开启或关闭，确定键保存，右软键取消。',
                           'QQ游戏中心、下载：进入联网模块将退出游戏。', '方向键：行走，两键同按走斜线',
                           '确定键（5、回车）：对话、调查、确认', '对话中按确定键翻页，有选项时用上下键选择。',
                           '地图上按左软键（F1）或右软键（F2）：存档', '菜单中右软键（F2）：返回',
                           'r键（手机的1）：前往六道空间', 'n键（手机的9）：天雷符',
                           '战斗中用方向键选择攻击、法术、物品、变身和商店，确定键执行。', '法术消耗法力，怒气足够时才能变身。',
                           '战斗胜利获得经验、金钱和物品，经验足够就会升级。', '战斗失败可以复活再战，否则回到主菜单。',
                           '商店里可以买卖物品和装备。', '商店中左右键选择数量，确定键买卖；金钱不足时可以购买金钱。',
                           '存档界面：上下键选择记录，确定键保存，右软键返回。',
                           '在存档界面选择一个记录位置保存进度，主菜单的读取记录可以继续游戏。',
                           '游戏中断后按任意键恢复游戏。']))
write('/about.txt', tokens(['白小荷踏上寻找紫娟的旅程，', '途中结识小桃仙与韩湘子，', '一同对抗山中妖魔。']))
news = Data().y(1).s('新的冒险即将开始').s('http://localhost/game').s('menu/last.png')
write('/news', news.b)

# ---------------------------------------------------------------- scenes (MapScene's stream)
def say(text, name=None, portrait=None):
    """Op4: a dialog page, with a speaker's name and a portrait (m_g_head) when given."""
    return (4, [name is not None, True, name or '', 0, portrait is not None, True, portrait or 0, 0, Byte(0),
                True, 0, False, text])


def cond_flag(flag, value, then_range, else_range):
    """Op5: flag == value picks the then-range, else the else-range."""
    return (5, [0, True, then_range[0], then_range[1], else_range[0], else_range[1], flag, value, Byte(9)])


def warp(scene, col, row, facing):
    return (33, [True, scene, col, row, Byte(facing)])


END = (100, [])


def event(d, eid, col, row, cmds, kind=0, sprite=None, flag=None, passable=False, route=None):
    d.i(eid, col, row)
    d.z(sprite is not None)
    if sprite is not None:
        d.i(sprite)
    d.z(flag is not None)
    if flag is not None:
        d.i(flag)
    d.z(False, False, False, False)
    if route:
        d.i(len(route))
        for op, args in route:
            d.i(op).args(args)
        d.z(True, True)
    else:
        d.i(0)
    d.i(kind).z(passable, False, False, False).i(0)
    d.commands(cmds)


def scene(map_index, blocked, events):
    name, cols, rows = MAPS[map_index]
    d = Data().i(map_index)
    for r in range(rows):
        for c in range(cols):
            d.b += b'\1' if (c, r) in blocked else b'\0'
    d.i(len(events))
    for e in events:
        event(d, *e[:4], **e[4] if len(e) > 4 else {})
    return d.b


def walls(cols, rows, extra=()):
    cells = {(c, r) for c in range(cols) for r in range(rows) if c in (0, cols - 1) or r in (0, rows - 1)}
    return cells | set(extra)


def map_chunk(cols, rows, blocked):
    d = Data().i(cols, rows, 16, 16)
    for r in range(rows):
        for c in range(cols):
            d.b += struct.pack('>h', 2 if (c, r) in blocked else 1)
    return d.b


VILLAGE = walls(30, 20, [(15, r) for r in range(3, 9)] + [(c, 12) for c in range(18, 24)])
PATH = walls(20, 15, [(8, r) for r in range(4, 11)])
SPACE = walls(20, 15)
write('/media/m_d_map', pack([map_chunk(30, 20, VILLAGE), map_chunk(20, 15, PATH), map_chunk(20, 15, SPACE)]))

ELDER = [
    (1, [Byte(2), Byte(0), 2, True, False, 0, 0, 0, 0]),                       # 0 dialog layout
    say('欢迎来到青石村。/T[4]我是这里的村长。', '村长', 0),                      # 1 name and portrait
    (2, [2, '问路', 3, 5, '告辞', 6, 7]),                                        # 2 a two-way choice
    say('往东走就是竹林小径，路已经为你打开了。', '村长', 0),                    # 3
    (16, [150, True]),                                                          # 4 flag 150 opens the path
    END,                                                                        # 5
    say('慢走。', '村长', 0),                                                    # 6
    END,                                                                        # 7
    (17, [0, 1, 0, 1]),                                                         # 8 vars[0] += 1
    (5, [1, True, 10, 11, 12, 13, 0, 2, Byte(3)]),                              # 9 vars[0] >= 2 ?
    say('你又来了。', '村长', 0),                                                # 10
    END,                                                                        # 11
    (51, [True, True, '村长', 0, False, 0, Byte(0), False, 20, False, '看，天要变了。']),  # 12
    END,                                                                        # 13
    (10, [0, 10]),                                                              # 14 fade
    (11, [3, 10]),                                                              # 15 shake
    (12, [Byte(1)]),                                                            # 16 rain
    (13, [True, 1, 0, 60]),                                                     # 17 map music 1
    (36, [5, True, False, 19, 22]),                                             # 18 the dog's route
    (3, []), (3, []), (1, []), (1, []),                                         # 19..22 right, right, left, left
    (37, []),                                                                   # 23 wait for the route
    (50, [True, True, '小狗', 0, False, 0, Byte(0), 5, Byte(8), Byte(1), '汪汪！']),   # 24 a prompt over the dog
    (12, [Byte(0)]),                                                            # 25 weather off
    END,
]
WELCOME = [cond_flag(160, True, (1, 2), (3, 5)), (15, []), END, say('欢迎来到青石村！'), (16, [160, True]), (15, []), END,
           END]
village = scene(0, VILLAGE, [
    (3, 8, 5, ELDER, {'sprite': 1}),
    (4, 3, 3, WELCOME, {'kind': 3, 'passable': True}),
    (5, 8, 9, [say('汪！'), END], {'sprite': 2}),
    (6, 10, 9, [say('石碑上刻着：青石村。'), END], {'kind': 1, 'sprite': 3}),
    (7, 6, 12, [(3, ['是否开启正式版？', '开启', 1, 2, '取消', 3, 4]), say('感谢支持，前方的路已为你开启。'), END,
                say('试玩就到这里。'), END, END], {'sprite': 1}),
    (12, 20, 5, [(38, [True, False, 0, 1, 0, 0, 1, 2, 3, 4, 5, 6]), say('山贼被打跑了。'), END, say('你被打倒了。'), END,
                 say('你逃走了。'), END, END], {'sprite': 1}),
    (9, 4, 14, [(39, [0, 1, Byte(1), 0, 0]), END, END], {'sprite': 1}),
    (10, 6, 14, [(16, [1, True]), (39, [0, 1, Byte(0), 0, 0]), (16, [1, False]), END], {'sprite': 2}),
    (11, 8, 14, [(40, []), END, END], {'sprite': 3}),
    (8, 9, 12, [(46, [2, '发送短信领取新手礼包', '', '', 1, 2, 3, 4]), say('礼包已经送到。'), END, say('下次再来吧。'), END,
                END], {'sprite': 2}),
    (1, 28, 10, [warp(2, 2, 7, 3), END], {'kind': 2, 'passable': True}),
    (2, 12, 5, [say('这就回主菜单。', '守门人'), (43, []), END], {'sprite': 2}),
])
path = scene(1, PATH, [
    (1, 1, 7, [warp(1, 27, 10, 1), END], {'kind': 2, 'passable': True}),
    (2, 18, 7, [cond_flag(150, True, (1, 2), (3, 4)), warp(1, 5, 5, 0), END, say('前方道路不通。'), END, END],
     {'sprite': 2}),
])
space = scene(2, SPACE, [(1, 10, 7, [say('这里是六道空间。'), END], {'sprite': 3})])
write('/database/scenes', pack([village, village, path] + [village] * 61 + [space]))

# ---------------------------------------------------------------- the fight table (TitleScene.loadFightData)
fight = Data().ints([0])
fight.ints([100, 101, 102])
for _ in range(3):
    fight.i(*[0] * 8)
fight.ints([103, 104])
for _ in range(2):
    fight.i(*[0] * 8)
fight.i(160, 60).i(90, 20, 110, 60, 130, 100)
write('/database/fights/d_d_fight_240_320', fight.b)
