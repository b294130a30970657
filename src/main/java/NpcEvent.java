/**
 * One story event as EventData parses it. StoryScene runs execute() every frame while the event is
 * current and moves on once autoNext is set; it handles the battle (4), map change (8) and credits
 * (11) itself. Directions are 0 up, 1 down, 2 left, 3 right.
 */
public final class NpcEvent {
    public byte type;
    public short minProgress;
    public short maxProgress;
    public short dialogId;
    public byte direction;
    public byte moveStep;
    public short targetIndex;
    public short targetValue;
    public byte faceDirection;
    public byte faceStep;
    public short faceTarget;
    public short musicId;
    public short mapId;
    public short spawnTile;
    public short itemId;
    public short itemCount;
    public short progressValue;
    public boolean autoNext;
    private boolean started;

    public final void execute() {
        switch (type) {
            case 0:
            case 10:
            case 16:
                // Dialog, caption and fade text show dialog dialogId of this block. Once the
                // scene has shown it and come back, the event is done.
                if (!started) {
                    StoryScene.BoxStr = EventData.dialogs[dialogId].texts;
                } else if (type != 16) {
                    StoryScene.BoxStr = null;
                    autoNext = true;
                }
                break;
            case 1:
                // The player walks moveStep tiles.
                if (!started) {
                    StoryScene.player.walk(direction, moveStep);
                } else {
                    autoNext = StoryScene.player.stepsLeft == 0;
                }
                break;
            case 5:
                // NPC faceTarget turns to faceDirection and walks faceStep tiles.
                autoNext = walkNpc(faceTarget, faceDirection, faceStep);
                break;
            case 12:
                // NPC targetIndex walks moveStep tiles.
                autoNext = walkNpc(targetIndex, direction, moveStep);
                break;
            case 2:
                Npc.target[targetIndex] = targetValue;
                autoNext = true;
                break;
            case 3:
                // The NPC leaves the map.
                Npc.alive[targetIndex] = false;
                autoNext = true;
                break;
            case 6:
                GameScreen.game.storyScene.playMusic(musicId);
                autoNext = true;
                break;
            case 17:
                // The party is given itemCount of item itemId.
                for (int i = 0; i < itemCount; i++) {
                    StoryScene.addItem(itemId);
                }
                autoNext = true;
                break;
            case 18:
                StoryScene.player.progress = progressValue;
                autoNext = true;
                break;
            case 4:
            case 8:
            case 11:
                break;
            default:
                autoNext = true;
                break;
        }
        started = true;
    }

    /**
     * Starts the walk on the first call; true once the NPC has arrived or is not on this map.
     */
    private boolean walkNpc(short npcId, byte dir, byte steps) {
        Npc[] npcs = StoryScene.currentMap.tileMap.npcs;
        for (int i = 0; npcs != null && i < npcs.length; i++) {
            if (npcs[i] != null && npcs[i].id == npcId) {
                if (!started) {
                    npcs[i].walk(dir, steps);
                }
                return started && npcs[i].stepsLeft == 0;
            }
        }
        return true;
    }
}
