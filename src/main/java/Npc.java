import javax.microedition.lcdui.Graphics;

/**
 * A character on a story map. Positions are pixels (24 per tile); tileX and tileY are the tile it
 * stands on, and tileY orders the drawing by depth.
 */
public final class Npc {
    /** Per NPC id, 400 of each: whether the NPC is shown, and a value events may link to it. */
    public static boolean[] alive;
    public static short[] target;
    /** Per NPC id: a tile index that replaces the one in the map file, or -1. */
    public static short[] presetTiles = {-1, -1, -1, -1};

    public short id;
    public short tileIndex;
    public byte spriteId;
    public short x;
    public short y;
    public int tileX;
    public int tileY;
    /** Whether the NPC was within the view when last drawn; only visible NPCs are updated. */
    public boolean isVisible = true;
    /** Direction of the walk in progress (0 up, 1 down, 2 left, 3 right) and tiles left to go. */
    public byte direction;
    public int stepsLeft;

    /**
     * Starts a walk of the given number of tiles; 0 only turns the NPC.
     */
    public final void walk(byte dir, int steps) {
        direction = dir;
        stepsLeft = steps;
    }

    public final void update() {
        if (stepsLeft > 0) {
            // 4 px a frame, so one tile takes 6 frames.
            x += PlayerData.STEP_X[direction] * 4;
            y += PlayerData.STEP_Y[direction] * 4;
            if (x % 24 == 0 && y % 24 == 0) {
                stepsLeft--;
                tileIndex = (short) (y / 24 * StoryScene.currentMap.tileMap.mapWidth + x / 24);
            }
            FightSprites.sprites[spriteId].nextFrame();
        }
        tileX = x / 24;
        tileY = y / 24;
    }

    public final void draw(RandomUtil game) {
        int screenX = x - StoryScene.player.viewX;
        int screenY = y - StoryScene.player.viewY;
        isVisible = screenX > -48 && screenX < 264 && screenY > -48 && screenY < 344;
        Graphics g = GameScreen.screen;
        g.translate(screenX, screenY);
        FightSprites.sprites[spriteId].paint(g);
        g.translate(-screenX, -screenY);
        g.setClip(0, 0, 240, 320);
    }
}
