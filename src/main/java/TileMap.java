/*
 * Builds a map from a resource of ints (row length, row count, then one coded int per cell) by
 * reading it twice. The first pass only counts cells that carry an NPC, so that the second pass
 * can size the NPC array and StoryScene.drawIndex before filling them. The second pass decodes
 * each cell into a tile index, a pixel offset and a block flag. For each NPC it creates an Npc,
 * loads its sprite and head image into shared static caches if they are absent, and places it.
 * DataTables.mapTypes picks the tile-sheet width and the block-flag list used by getBlockFlag.
 */
import java.io.DataInputStream;

/**
 * Map grid loaded from an int resource: the row length (tiles along x), the number of rows, then
 * one int per cell, row by row, with 24-pixel tiles.
 */
public final class TileMap {

    public boolean loading = false;//是否正在加载地图

    public byte mapWidth;	// tiles per row, x
    public byte mapHeight;	// number of rows, y
    public short pixelWidth;// 地图的像素宽
    public short pixelHeight;// 地图的像素高
    /**
     * Copied from DataTables.mapTypes for the map index; it selects both tilesPerRow and which
     * list getBlockFlag checks.
     */
    public byte mapType;
    /**
     * Divides a tile index into a column and a row, giving the pixel offsets stored in tiles[i][1]
     * and tiles[i][2].
     */
    public byte tilesPerRow;//每行tile数目

    /**
     * One row per map cell, row by row, of six shorts: [0] tile index, [1] x offset, [2] y offset,
     * [3] block flag; loadMap writes nothing to [4] and [5], so they stay 0.
     */
    public short[][] tiles;
    /**
     * Filled in cell order during the second pass, with npcIndex as the next free slot.
     */
    public Npc[] npcs;
    public byte npcCount;//地图上NPC的个数

    /**
     * Leaves every field at its default, so tiles and npcs are null until something else fills
     * them.
     */
    public TileMap() {
    }

    /**
     * The first argument is used as the resource path, and loading happens at once.
     */
    public TileMap(String tileType, short tileIndex) {
        loadMap(tileType, tileIndex);
    }

    /**
     * The resource is opened twice because an array cannot be sized until all cells have been
     * read. The first pass counts NPC cells, and the second rereads from the start and decodes
     * everything.
     */
    private void loadMap(String path, short mapIndex) {
        System.out.println("path:" + path);

        //得到NPC个数
        DataInputStream stream = new DataInputStream(BattleUnit.getResource(this.getClass(), path));

        // Any exception is printed and swallowed, so loading goes on with whatever fields were set
        // before the failure.
        try {
            // The byte cast keeps only the low 8 bits, so the file must hold sizes up to 127 for
            // the grid to match the data.
            this.mapWidth = (byte) stream.readInt();
            this.mapHeight = (byte) stream.readInt();
            System.out.println("m_byt_verNum:" + this.mapWidth);
            System.out.println("m_byt_horNum:" + this.mapHeight);
            // Reset so that the count reflects only this resource.
            this.npcCount = 0;

            // Reads and counts every cell but keeps none of them. For example, cell 305 gives 305
            // / 100 - 1 = 2 and is counted, while cell 42 gives -1 and is not.
            for (int cellIndex = 0; cellIndex < this.mapHeight * this.mapWidth; ++cellIndex) {
                int cell = stream.readInt();
                int npcId = cell / 100 - 1;
                if (npcId >= 0) {
                    ++this.npcCount;
                }
            }

            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Type 0 uses 7 tiles per row, types 1 to 5 use 10, and type 6 uses 9. Any other type
        // leaves tilesPerRow unchanged, which is 0 on a freshly built map.
        if ((this.mapType = DataTables.mapTypes[mapIndex]) == 0) {
            this.tilesPerRow = 7;
        } else if (this.mapType == 1) {
            this.tilesPerRow = 10;
        } else if (this.mapType == 2) {
            this.tilesPerRow = 10;
        } else if (this.mapType == 3) {
            this.tilesPerRow = 10;
        } else if (this.mapType == 4) {
            this.tilesPerRow = 10;
        } else if (this.mapType == 5) {
            this.tilesPerRow = 10;
        } else if (this.mapType == 6) {
            this.tilesPerRow = 9;
        }

        // A new stream starts again at the first int, which is why width and height are read a
        // second time.
        stream = new DataInputStream(BattleUnit.getResource(this.getClass(), path));

        try {
            this.mapWidth = (byte) stream.readInt();
            this.mapHeight = (byte) stream.readInt();
            // Map size in pixels, for example 20 tiles per row give a pixelWidth of 480. Nothing
            // reads either.
            this.pixelWidth = (short) (this.mapWidth * 24);
            this.pixelHeight = (short) (this.mapHeight * 24);
            // Empty on a map without NPCs, so StoryScene's drawing loops run no times.
            this.npcs = new Npc[this.npcCount];
            // This static array is shared with StoryScene and replaced on every load, sized to the
            // NPC count from the first pass.
            StoryScene.drawIndex = new int[this.npcCount];

            // Short is wide enough here, since each side is at most 127 tiles.
            short tileCount = (short) (this.mapHeight * this.mapWidth);
            System.out.println("tileNum:" + tileCount);
            // Six columns per cell, although only the first four are written below.
            this.tiles = new short[tileCount][6];
            // Advances only when an NPC is created, so NPCs are packed at the front of npcs in
            // cell order.
            int npcIndex = 0;

            for (int tileIndex = 0; tileIndex < this.tiles.length; ++tileIndex) {
                int cell = stream.readInt();
                // The two low decimal digits, minus one, give the tile index. Cell 305 gives 4,
                // and a cell ending in 00 gives -1.
                this.tiles[tileIndex][0] = (short) (cell % 100 - 1);
                // With 10 tiles per row, tile 23 gives an x offset of 3 * 24 = 72 and a y offset
                // of 2 * 24 = 48. Tile 4 gives 96 and 0.
                this.tiles[tileIndex][1] = (short) (this.tiles[tileIndex][0] % this.tilesPerRow * 24);
                this.tiles[tileIndex][2] = (short) (this.tiles[tileIndex][0] / this.tilesPerRow * 24);
                // The tile index, as BattleScene.blockFlag takes it from the same lists.
                this.tiles[tileIndex][3] = this.getBlockFlag(this.tiles[tileIndex][0]);
                // The hundreds and thousands digits, minus one, give the NPC id. Cell 305 gives 3
                // % 100 - 1 = 2, and a cell below 100 gives -1, so no NPC.
                if (cell / 100 % 100 - 1 >= 0) {
                    this.npcs[npcIndex] = new Npc();
                    this.npcs[npcIndex].id = (short) (cell / 100 % 100 - 1);

                    // Maps 26 and 29 move their NPC ids up by 100, so the lookups in npcSpriteIds
                    // and presetTiles that follow read entries at id + 100.
                    if (mapIndex == 26 || mapIndex == 29) {
                        this.npcs[npcIndex].id = (short) (this.npcs[npcIndex].id + 100);
                    }

                    // The NPC starts on the cell it was found in; a preset position may replace
                    // this below.
                    this.npcs[npcIndex].tileIndex = (short) tileIndex;
                    this.npcs[npcIndex].spriteId = DataTables.npcSpriteIds[this.npcs[npcIndex].id];
                    // The sprite cache is static and shared across maps, so each sprite id is
                    // built from its .sprite and .bin pair only the first time it is seen.
                    if (FightSprites.sprites[this.npcs[npcIndex].spriteId] == null) {
                        FightSprites.sprites[this.npcs[npcIndex].spriteId] =
                                new Sprite("/npcSpx/" + this.npcs[npcIndex].spriteId + ".sprite",
                                        GameScreen.loadImage("/npcSpx/" + this.npcs[npcIndex].spriteId + ".bin", 0L));
                    }

                    // Head images are cached the same way, keyed by sprite id, so two NPCs sharing
                    // a sprite load one image.
                    if (GameScreen.headImages[this.npcs[npcIndex].spriteId] == null) {
                        GameScreen.headImages[this.npcs[npcIndex].spriteId] =
                                GameScreen.loadImage("/head/" + this.npcs[npcIndex].spriteId + ".bin", 0L);
                    }

                    // some NPCs have a preset tile position
                    if (Npc.presetTiles[this.npcs[npcIndex].id] != -1) {
                        // A value of -1 in presetTiles means no preset, so the NPC keeps the tile
                        // where it appears in the grid.
                        this.npcs[npcIndex].tileIndex = Npc.presetTiles[this.npcs[npcIndex].id];
                    }

                    // The preset tile must be applied before x and y are derived. The position
                    // splits tileIndex by mapWidth at 24 pixels per step, so tileIndex 25 with 10
                    // tiles per row gives x 120 and y 48.
                    this.npcs[npcIndex].x = (short) (this.npcs[npcIndex].tileIndex % this.mapWidth * 24);
                    // Unlike the tile offsets above, which use tilesPerRow, the NPC position is
                    // split by mapWidth.
                    this.npcs[npcIndex].y = (short) (this.npcs[npcIndex].tileIndex / this.mapWidth * 24);
                    ++npcIndex;
                }
            }


            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set after both passes whether or not either one failed.
        this.loading = false;

    }

    /**
     * Returns 1 when the tile code is in the list for the current mapType, otherwise 0. tileCode
     * is the tile index (cell % 100 - 1). A mapType outside 0 to 6 always gives 0. When
     * BattleUnit.checkHash3() returns true, every tile gets 0.
     */
    private short getBlockFlag(int tileCode) {
        Object placeholder = null;
        // checkHash3 is called once per tile and, when true, turns off every block flag before
        // mapType is checked. Otherwise the nested conditionals pick one fixed list by mapType.
        // For example, with mapType 0, tileCode 4 gives 1 and tileCode 3 gives 0. An empty cell's
        // tileCode of -1 appears in no list, so it always gives 0.
        return (short) (BattleUnit.checkHash3() ? 0 : (
                this.mapType == 0 ?
                        (
                                tileCode == 0 || tileCode == 1 || tileCode == 2 || tileCode == 4 || tileCode == 5 || tileCode == 6 || tileCode == 7 ||
                                        tileCode == 8 || tileCode == 9 || tileCode == 10 || tileCode == 11 || tileCode == 12 || tileCode == 13 ||
                                        tileCode == 17 || tileCode == 18 || tileCode == 19 || tileCode == 20 || tileCode == 25 || tileCode == 26 ||
                                        tileCode == 27 || tileCode == 31 || tileCode == 33 || tileCode == 38 || tileCode == 39 || tileCode == 40 ||
                                        tileCode == 41 || tileCode == 44 || tileCode == 45 || tileCode == 46 || tileCode == 51 || tileCode == 52 ||
                                        tileCode == 53 || tileCode == 55 || tileCode == 56 || tileCode == 57 || tileCode == 61 || tileCode == 63 ||
                                        tileCode == 64 || tileCode == 65 || tileCode == 68 || tileCode == 69 ? 1 : 0
                        ) :
                        (this.mapType == 1 ?
                                (
                                        tileCode == 0 || tileCode == 1 || tileCode == 2 || tileCode == 4 || tileCode == 5 || tileCode == 6 || tileCode == 7 ||
                                                tileCode == 8 || tileCode == 9 || tileCode == 10 || tileCode == 11 || tileCode == 12 || tileCode == 17 ||
                                                tileCode == 18 || tileCode == 19 || tileCode == 20 || tileCode == 25 || tileCode == 26 || tileCode == 27 ||
                                                tileCode == 31 || tileCode == 33 || tileCode == 38 || tileCode == 39 || tileCode == 40 || tileCode == 41 ||
                                                tileCode == 44 || tileCode == 46 || tileCode == 51 || tileCode == 52 || tileCode == 53 || tileCode == 54 ||
                                                tileCode == 55 || tileCode == 56 || tileCode == 57 || tileCode == 61 || tileCode == 62 || tileCode == 63 ||
                                                tileCode == 64 || tileCode == 65 || tileCode == 68 ? 1 : 0
                                ) :
                                (this.mapType == 2 ?
                                        (
                                                tileCode == 6 || tileCode == 7 || tileCode == 8 || tileCode == 15 || tileCode == 16 || tileCode == 17 ||
                                                        tileCode == 22 || tileCode == 23 || tileCode == 24 || tileCode == 25 || tileCode == 26 || tileCode == 28 ||
                                                        tileCode == 29 || tileCode == 30 || tileCode == 31 || tileCode == 32 || tileCode == 33 || tileCode == 34 ||
                                                        tileCode == 35 || tileCode == 36 || tileCode == 37 || tileCode == 38 || tileCode == 39 || tileCode == 40 ||
                                                        tileCode == 41 || tileCode == 42 || tileCode == 43 || tileCode == 44 || tileCode == 45 || tileCode == 46 ||
                                                        tileCode == 47 || tileCode == 48 || tileCode == 49 || tileCode == 50 || tileCode == 51 || tileCode == 52 ||
                                                        tileCode == 53 || tileCode == 54 || tileCode == 55 || tileCode == 56 ||
                                                        tileCode == 57 || tileCode == 58 || tileCode == 59 || tileCode == 60 || tileCode == 61 || tileCode == 62 ||
                                                        tileCode == 63 || tileCode == 64 || tileCode == 65 || tileCode == 66 || tileCode == 67 || tileCode == 68 ||
                                                        tileCode == 69 || tileCode == 70 || tileCode == 71 ? 1 : 0
                                        ) :
                                        (this.mapType == 3 ?
                                                (
                                                        tileCode == 0 || tileCode == 1 || tileCode == 5 || tileCode == 6 || tileCode == 7 || tileCode == 12 ||
                                                                tileCode == 13 || tileCode == 20 || tileCode == 21 || tileCode == 23 || tileCode == 24 || tileCode == 25 ||
                                                                tileCode == 26 || tileCode == 27 || tileCode == 29 || tileCode == 30 || tileCode == 31 || tileCode == 32 ||
                                                                tileCode == 33 || tileCode == 34 || tileCode == 36 || tileCode == 37 || tileCode == 38 || tileCode == 39 ||
                                                                tileCode == 41 || tileCode == 43 || tileCode == 44 || tileCode == 45 || tileCode == 46 || tileCode == 48 ||
                                                                tileCode == 49 || tileCode == 50 || tileCode == 51 || tileCode == 52 || tileCode == 53 ||
                                                                tileCode == 55 || tileCode == 58 || tileCode == 59 ? 1 : 0
                                                ) :
                                                (this.mapType == 4 ?
                                                        (
                                                                tileCode == 1 || tileCode == 2 || tileCode == 4 || tileCode == 6 || tileCode == 8 || tileCode == 9 ||
                                                                        tileCode == 10 || tileCode == 11 || tileCode == 12 || tileCode == 13 || tileCode == 14 ||
                                                                        tileCode == 15 || tileCode == 16 || tileCode == 17 || tileCode == 20 || tileCode == 21 ||
                                                                        tileCode == 22 || tileCode == 23 || tileCode == 24 || tileCode == 25 || tileCode == 26 ||
                                                                        tileCode == 28 || tileCode == 29 || tileCode == 32 || tileCode == 33 || tileCode == 34 ||
                                                                        tileCode == 35 || tileCode == 36 || tileCode == 38 || tileCode == 39 || tileCode == 42 ||
                                                                        tileCode == 44 || tileCode == 46 || tileCode == 47 || tileCode == 48 || tileCode == 53 ||
                                                                        tileCode == 56 || tileCode == 58 || tileCode == 65 || tileCode == 66 || tileCode == 67 ||
                                                                        tileCode == 68 ? 1 : 0
                                                        ) :
                                                        (this.mapType == 5 ?
                                                                (
                                                                        tileCode == 3 || tileCode == 4 || tileCode == 5 || tileCode == 13 || tileCode == 15 ||
                                                                                tileCode == 16 || tileCode == 23 || tileCode == 24 || tileCode == 25 || tileCode == 26 ||
                                                                                tileCode == 33 || tileCode == 34 || tileCode == 35 || tileCode == 36 || tileCode == 43 ||
                                                                                tileCode == 44 || tileCode == 45 || tileCode == 46 || tileCode == 47 || tileCode == 48 ||
                                                                                tileCode == 53 || tileCode == 54 || tileCode == 55 || tileCode == 56 || tileCode == 57 ||
                                                                                tileCode == 58 || tileCode == 59 || tileCode == 60 || tileCode == 61 || tileCode == 62 ||
                                                                                tileCode == 63 || tileCode == 64 || tileCode == 65 || tileCode == 66 || tileCode == 67 ||
                                                                                tileCode == 68 || tileCode == 69 || tileCode == 70 || tileCode == 71 || tileCode == 72 ||
                                                                                tileCode == 73 || tileCode == 74 || tileCode == 75 || tileCode == 76 || tileCode == 77 ||
                                                                                tileCode == 78 || tileCode == 79 || tileCode == 80 || tileCode == 81 || tileCode == 83 ||
                                                                                tileCode == 84 || tileCode == 85 || tileCode == 86 || tileCode == 87 || tileCode == 88 ||
                                                                                tileCode == 89 || tileCode == 90 || tileCode == 94 || tileCode == 95 || tileCode == 96 ||
                                                                                tileCode == 97 || tileCode == 98 ? 1 : 0
                                                                ) :
                                                                (this.mapType == 6 ?
                                                                        (
                                                                                tileCode == 3 || tileCode == 4 || tileCode == 5 || tileCode == 6 || tileCode == 7 ||
                                                                                        tileCode == 8 || tileCode == 13 || tileCode == 15 || tileCode == 16 || tileCode == 17 ||
                                                                                        tileCode == 24 || tileCode == 25 || tileCode == 26 || tileCode == 30 || tileCode == 35 ||
                                                                                        tileCode == 39 || tileCode == 44 || tileCode == 48 || tileCode == 49 || tileCode == 50 ||
                                                                                        tileCode == 51 || tileCode == 52 || tileCode == 53 || tileCode == 54 || tileCode == 55 ||
                                                                                        tileCode == 56 || tileCode == 57 || tileCode == 58 || tileCode == 59 || tileCode == 60 ||
                                                                                        tileCode == 61 || tileCode == 62 || tileCode == 65 || tileCode == 66 ||
                                                                                        tileCode == 67 || tileCode == 68 || tileCode == 69 || tileCode == 70 || tileCode == 71 ||
                                                                                        tileCode == 74 || tileCode == 75 ? 1 : 0
                                                                        ) :
                                                                        0))))))));
    }
}
