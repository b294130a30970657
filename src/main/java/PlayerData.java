import javax.microedition.lcdui.Graphics;

/**
 * The player on the story map: the tile it stands on, its pixel position while walking, the view
 * (viewX, viewY is the top-left pixel of the view) and the story progress the events test.
 */
public final class PlayerData {
    /** Pixel step per direction: 0 up, 1 down, 2 left, 3 right. */
    static final int[] STEP_X = {0, 0, -1, 1};
    static final int[] STEP_Y = {-1, 1, 0, 0};

    public short progress;
    public short tileIndex;
    public byte facing;
    public byte passingMajor;
    public byte spawnIndex;
    /** The tile line the player stands on, its depth among the NPCs. */
    public int tileY;
    public int viewX;
    public int viewY;
    public int pixelX;
    public int pixelY;
    public int stepsLeft;

    /**
     * Places the player on a tile of the current map, facing dir, and stops any walk.
     */
    public final void moveTo(short tile, byte dir) {
        tileIndex = tile;
        facing = dir;
        stepsLeft = 0;
        pixelX = tile % StoryScene.currentMap.tileMap.mapWidth * 24;
        pixelY = tile / StoryScene.currentMap.tileMap.mapWidth * 24;
        tileY = pixelY / 24;
        sync();
    }

    /**
     * Starts a walk of the given number of tiles; it stops early at a blocked tile or the map edge.
     */
    public final void walk(byte dir, int steps) {
        facing = dir;
        stepsLeft = steps;
    }

    /** A direction key on the map walks one tile that way. */
    public static void onDirectionKey(int keyCode) {
        if (StoryScene.player.stepsLeft == 0) {
            // Keys -1 to -4 are up, down, left and right, the same order as the directions.
            StoryScene.player.walk((byte) (-1 - keyCode), 1);
        }
    }

    public final void update() {
        if (stepsLeft <= 0) {
            return;
        }
        TileMap map = StoryScene.currentMap.tileMap;
        if (pixelX % 24 == 0 && pixelY % 24 == 0) {
            int nextX = pixelX / 24 + STEP_X[facing];
            int nextY = pixelY / 24 + STEP_Y[facing];
            if (nextX < 0 || nextY < 0 || nextX >= map.mapWidth || nextY >= map.mapHeight
                    || map.tiles[nextY * map.mapWidth + nextX][3] == 1) {
                stepsLeft = 0;
                return;
            }
        }
        pixelX += STEP_X[facing] * 4;
        pixelY += STEP_Y[facing] * 4;
        FightSprites.sprites[28].nextFrame();
        if (pixelX % 24 == 0 && pixelY % 24 == 0) {
            stepsLeft--;
            tileIndex = (short) (pixelY / 24 * map.mapWidth + pixelX / 24);
            tileY = pixelY / 24;
        }
    }

    /**
     * Centres the view on the player, kept inside the map; the view is at most the viewport given
     * to RandomUtil.setViewport and never more than the screen.
     */
    public final void sync() {
        TileMap map = StoryScene.currentMap.tileMap;
        int viewWidth = Math.min(RandomUtil.viewCols * 24, GameScreen.screenWidth);
        int viewHeight = Math.min(RandomUtil.viewRows * 24, GameScreen.screenHeight);
        viewX = Math.max(0, Math.min(pixelX + 12 - viewWidth / 2, map.mapWidth * 24 - viewWidth));
        viewY = Math.max(0, Math.min(pixelY + 12 - viewHeight / 2, map.mapHeight * 24 - viewHeight));
    }

    public final void draw(RandomUtil game) {
        Graphics g = GameScreen.screen;
        g.translate(pixelX - viewX, pixelY - viewY);
        FightSprites.sprites[28].paint(g);
        g.translate(viewX - pixelX, viewY - pixelY);
        g.setClip(0, 0, 240, 320);
    }
}
