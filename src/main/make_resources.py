#!/usr/bin/env python3
"""Writes the game's binary resources into src/main/resources, in the layouts the game reads.

All art is a blank placeholder of the size the drawing code implies: one flat colour by kind,
nothing drawn on it.
Run from anywhere: python3 src/main/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "resources")


# Placeholder colours by kind: (r, g, b) is opaque, (r, g, b, a) half-transparent.
DARK = (0x1c, 0x24, 0x38)         # screen backgrounds, panels, frames, the fight backdrop, shadows
GROUND = (0x2b, 0x3a, 0x22)       # map tile sheets and the fight ground
SWEEP = (0x34, 0x4c, 0x80)        # the title menu's moving highlight strip
LABEL = (0xc8, 0xa8, 0x50)        # labels, names, icons, bars, markers, banners, the logo
DIGITS = (0xff, 0xff, 0xff)       # digit strips
PARTY = (0x9c, 0xd4, 0xff)        # the party: map sprites, fight sprites, portraits
OTHER = (0xff, 0xcc, 0x99)        # enemies and NPCs: map sprites, fight sprites, portraits
CURSOR = (0xff, 0xff, 0x00, 0xa0) # the battle cursor and its arrow
AREA = (0x00, 0xff, 0xff, 0x80)   # range and area overlay strips
EFFECT = (0xff, 0x40, 0xff, 0x80) # effect sprites


def png(w, h, colour):
    """A PNG of w x h pixels, all one colour: RGB if the colour is opaque, else RGBA."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = (b"\0" + bytes(colour) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2 if len(colour) == 3 else 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def block(w, h, colour):
    """An image block as GameScreen.loadImage reads it: a big-endian length, then the PNG."""
    data = png(w, h, colour)
    return struct.pack(">I", len(data)) + data


def write(name, data):
    path = os.path.join(OUT, name.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def pack(name, blocks):
    """Writes (offset, block) pairs at fixed offsets, zero-padded between them."""
    data = b""
    for offset, b in sorted(blocks):
        assert len(data) <= offset, (name, offset, len(data))
        data += b"\0" * (offset - len(data)) + b
    write(name, data)


# Sizes and kinds of the 34 /normalUI/n.bin images, in uiImages order (see DataTables.uiImageOffsets):
# 0-1 panels, 5, 6 and 11 digits, 8 frame corners, 17 a unit's shadow, 25 the cursor's arrow, the
# rest labels, names, icons, bars and banners.
UI_IMAGES = [
    (242, 49, DARK), (242, 49, DARK), (44, 10, LABEL), (21, 10, LABEL), (10, 8, LABEL), (60, 8, DIGITS),
    (60, 8, DIGITS), (57, 435, LABEL), (52, 13, DARK), (8, 8, LABEL), (40, 112, LABEL), (60, 8, DIGITS),
    (42, 476, LABEL), (119, 187, LABEL), (52, 13, LABEL), (40, 112, LABEL), (40, 140, LABEL), (20, 9, DARK),
    (39, 3, LABEL), (64, 3, LABEL), (64, 3, LABEL), (23, 55, LABEL), (23, 55, LABEL), (6, 6, LABEL),
    (20, 10, LABEL), (64, 12, CURSOR), (24, 8, LABEL), (40, 168, LABEL), (119, 66, LABEL), (120, 60, LABEL),
    (120, 60, LABEL), (80, 30, LABEL), (63, 22, LABEL), (10, 8, LABEL),
]


def start_resources():
    write("/logo.png", png(120, 60, LABEL))
    pack("/l.bin", [(0, block(13, 8, LABEL)), (181, block(40, 10, LABEL))])
    # Title pack: highlight strip (4 frames of 48 rows), arrows, background, menu labels (8 of 13 rows).
    pack("/startUI/s.bin", [(0, block(185, 192, SWEEP)), (2162, block(28, 18, LABEL)),
                            (3033, block(240, 320, DARK)), (27148, block(49, 104, LABEL))])
    offsets, data = [], b""
    for w, h, colour in UI_IMAGES:
        offsets.append(len(data))
        data += block(w, h, colour)
    write("/normalUI/n.bin", data)
    # short count, then per record: short id, 3 bytes, short attack, short defense, 4 shorts, 2 bytes.
    records = []
    eq = struct.pack(">h", len(records))
    for ident, attack, defense in records:
        eq += struct.pack(">h3xhh8x2x", ident, attack, defense)
    write("/equipment.bin", eq)
    return offsets


def sprite(seq_lengths, w=24, h=24):
    """A .sprite file (Sprite's layout): one region of w x h, one part showing it at the origin,
    and one sequence per entry of seq_lengths, that many frames long, all showing part 0."""
    data = struct.pack(">iB", 0x53505258, 0)
    data += struct.pack(">i4i", 1, 0, 0, w, h)
    data += struct.pack(">iii4i", 1, 1, 0, 0, 0, 0, 0)
    data += struct.pack(">i", len(seq_lengths))
    for n in seq_lengths:
        data += struct.pack(">ii", n, 0) + struct.pack(">%di" % n, *([0] * n))
    return data


def map_file(width, height, cells):
    """A .tmx.ff map: width (the row length), height, then width x height cells row by row.
    A cell is npc_or_unit_code * 100 + tile index + 1."""
    assert len(cells) == width * height
    return struct.pack(">ii", width, height) + struct.pack(">%di" % len(cells), *cells)


def event_file(blocks):
    """/event.bin: the block count, cumulative event counts, then per block a count byte and
    11-byte events (type, min progress, max progress, three parameters)."""
    data, total, body = struct.pack(">h", len(blocks)), 0, b""
    for events in blocks:
        total += len(events)
        data += struct.pack(">h", total)
        body += struct.pack(">b", len(events))
        for e in events:
            body += struct.pack(">bhhhhh", *e)
    return data + body


def dialog_file(blocks):
    """/dialog.bin: the table size, cumulative end offsets, then per block its dialogs: kind and
    segments, each segment a line count and its UTF strings."""
    bodies = []
    for dialogs in blocks:
        b = struct.pack(">b", len(dialogs))
        for segments in dialogs:
            b += struct.pack(">bb", 0, len(segments))
            for lines in segments:
                b += struct.pack(">b", len(lines))
                for line in lines:
                    utf = line.encode("utf-8")
                    b += struct.pack(">H", len(utf)) + utf
        bodies.append(b)
    data, end = struct.pack(">h", 4 * len(bodies)), 0
    for b in bodies:
        end += len(b)
        data += struct.pack(">i", end)
    return data + b"".join(bodies)


def actor(sprite_id, colour):
    """Map sprite, portrait and nothing else for one character."""
    write("/npcSpx/%d.sprite" % sprite_id, sprite([2, 2, 2, 2]))
    write("/npcSpx/%d.bin" % sprite_id, block(24, 24, colour))
    write("/head/%d.bin" % sprite_id, block(40, 40, colour))


def story_resources():
    # Tile 0 is open ground and tile 8 a blocked rock in tile set 2 (DataTables.mapTypes; tile 8
    # is blocked by its index, not by the cell code 9); a cell is npc * 100 + tile + 1.
    ground, rock = 1, 9
    # Map 0, the village, 10 x 14: NPCs 0 to 2 are the party members on the map (sprites 23 to 25),
    # 3 the village elder. The player starts on tile 63 (x 3, y 6); the rock at tile 33 stops the
    # scripted walk north one tile short.
    cells = [ground] * (10 * 14)
    cells[33] = rock
    for npc, tile in ((0, 44), (1, 45), (2, 46), (3, 25)):
        cells[tile] = (npc + 1) * 100 + ground
    write("/map/0.tmx.ff", map_file(10, 14, cells))
    # Map 1, the mountain road, 10 x 30, where the battle starts: the party members again.
    cells = [ground] * (10 * 30)
    for i in range(0, 300, 10):
        cells[i] = cells[i + 9] = rock
    for npc, tile in ((0, 193), (1, 195), (2, 184)):
        cells[tile] = (npc + 1) * 100 + ground
    write("/map/1.tmx.ff", map_file(10, 30, cells))
    for sheet in (0, 1):
        write("/mapImg/%d.bin" % sheet, block(240, 72, GROUND))
    for sprite_id in (28, 23, 24, 25):
        actor(sprite_id, PARTY)
    actor(0, OTHER)
    # Events: (type, min progress, max progress, three parameters). File directions: 0 up,
    # 1 right, 2 down, 3 left.
    write("/event.bin", event_file([
        # Block 0, the opening: dialog, progress 1, the player walks 3 north, caption, fade text,
        # map change (map 1, facing up, tile 204), dialog on map 1, NPC 0 walks 2 north, two of
        # item 0 are given, and the battle last.
        [(0, 0, 0, 0, 0, 0), (18, 0, 0, 1, 0, 0), (1, 1, 1, 0, 3, 0), (10, 1, 1, 1, 0, 0),
         (16, 1, 1, 2, 0, 0), (8, 1, 1, 1, 0, 204), (0, 1, 1, 3, 0, 0), (12, 1, 1, 0, 2, 0),
         (17, 1, 1, 0, 2, 0), (4, 1, 1, 0, 0, 0)],
        # Blocks 1 to 3, after the victory: fade text, back to the village, credits.
        [(16, 1, 1, 0, 0, 0)],
        [(8, 1, 1, 0, 2, 63)],
        [(11, 1, 1, 0, 0, 0)],
    ]))
    write("/dialog.bin", dialog_file([
        [[["村長", "山後的妖兵昨夜又下山來了，燒了東邊兩戶人家。村裡的壯丁都受了傷，只能拜託你們守住村口。"],
          ["凌風", "村長放心，我們這就去山路上攔住他們。"]],
         [["三日後，山路"]],
         [["霧氣從山谷裡漫上來，", "遠處傳來妖兵的鼓聲。"]],
         [["青蘿", "前面就是他們的營地，人數不少。"], ["石岳", "怕什麼，一個一個打過去就是了！"]]],
        [[["妖兵退回了深山，", "山路重歸平靜。"]]],
        [],
        [],
    ]))


def sound_resources():
    """/sound/N.mid for each track GameScreen.playMusic plays: 0 title, 1-5 story maps (classifyCategory),
    6 player turn, 7 defeat, 9 victory, 10 level up, 11 enemy turn. Each a Standard MIDI file, format 0,
    one track: a note on, the note off a beat later, end of track."""
    for n in (0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11):
        track = bytes([0, 0x90, 60 + n, 64, 0x60, 0x80, 60 + n, 0, 0, 0xFF, 0x2F, 0])
        write("/sound/%d.mid" % n, b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
              + b"MTrk" + struct.pack(">I", len(track)) + track)


# Battle: enemy kinds in /monster.bin, by role id: (role id, sprite id, level, exp, hp, mp, attack,
# defense, magic, magic defense, crit, move, element, skill, skill %, item, item %, item 2, item 2 %).
# 26 is a melee soldier that casts skill 11, 27 an archer (BattleUnit.getAttackType: ranged).
MONSTERS = [
    (26, 9, 1, 30, 60, 30, 40, 20, 30, 15, 20, 3, 2, 11, 30, 0, 60, 2, 40),
    (27, 10, 1, 40, 45, 0, 35, 15, 10, 10, 30, 3, 3, 0, 0, 3, 50, 1, 50),
]
PARTY_SPRITES = (28, 23, 24, 25)


def battle_resources():
    # Overlay strips (3 frames of 16 px), damage digits (10 columns x 3 fade rows), cursor (3 x 22 px).
    strip = block(48, 16, AREA)
    pack("/fightImage/b.bin", [(0, strip), (143, block(80, 36, DIGITS)), (1131, block(66, 22, CURSOR)),
                               (1290, strip), (1435, strip), (1694, strip)])
    pack("/n.bin", [(0, block(70, 10, DIGITS)), (389, block(70, 10, DIGITS))])
    # Fight sprites: 0 wind-up (6 frames = attackStart), 1 strike (4), 2 idle, then a wind-up and
    # strike pair per skill slot: five slots for the party, one for an enemy.
    for sprite_id in PARTY_SPRITES + tuple(m[1] for m in MONSTERS):
        seqs = [6, 4, 2] + [6, 4] * (5 if sprite_id in PARTY_SPRITES else 1)
        write("/fightSpx/%d.sprite" % sprite_id, sprite(seqs, 48, 48))
        write("/fightSpx/%d.bin" % sprite_id, block(48, 48, PARTY if sprite_id in PARTY_SPRITES else OTHER))
    for sprite_id in tuple(m[1] for m in MONSTERS):
        actor(sprite_id, OTHER)
    # Effects: 28 the plain hit, one per skill id 0 to 15 (skill 29 shows 15). A skill lands 12
    # frames before its effect ends, which must fall within the 20 frames of the skill scene.
    for effect in list(range(16)) + [28]:
        write("/effectSpx/%d.sprite" % effect, sprite([16], 48, 48))
        write("/effectSpx/%d.bin" % effect, block(48, 48, EFFECT))
    write("/fightBg/0.bin", block(240, 200, DARK))
    write("/fightSurface/0.bin", block(240, 60, GROUND))
    write("/eventSpx/beCure.sprite", sprite([24]))
    write("/eventSpx/beCure.bin", block(24, 24, EFFECT))
    write("/eventSpx/death.sprite", sprite([12]))
    write("/eventSpx/death.bin", block(24, 24, EFFECT))
    records = [b"\0" * 32] * (max(m[0] for m in MONSTERS) + 1)
    for m in MONSTERS:
        rid, spr, lv, exp, hp, mp, atk, df, mag, mdf, crit, move, elem, skill, rate, i1, r1, i2, r2 = m
        records[rid] = struct.pack(">hbbbbhhhhhhhbbxbbbhbhb", rid, spr, spr, spr, lv, exp, hp, mp, atk, df,
                                   mag, mdf, crit, move, elem, skill, rate, i1, r1, i2, r2)
    write("/monster.bin", struct.pack(">h", len(records)) + b"".join(records))
    # Battle map 2 (12 x 14) on sheet 2; tile 6 blocks under tile set 2. Spawn points for six
    # roles on rows 10 and 11, a wall on row 8, two soldiers ahead of the party and an archer far
    # to the north-east.
    cells = [1] * (12 * 14)
    for x in (1, 2, 3, 8, 9):
        cells[8 * 12 + x] = 7
    for x, y in ((3, 10), (4, 10), (5, 10), (6, 10), (4, 11), (5, 11)):
        cells[y * 12 + x] = 100 + 1
    for (x, y), rid in (((4, 6), 26), ((6, 7), 26), ((11, 0), 27)):
        cells[y * 12 + x] = (rid + 2) * 100 + 1
    write("/map/2.tmx.ff", map_file(12, 14, cells))
    write("/mapImg/2.bin", block(240, 72, GROUND))


if __name__ == "__main__":
    print("uiImageOffsets:", start_resources())
    story_resources()
    sound_resources()
    battle_resources()
