/*
 * Plays a new game through the shipped event, dialog and map data by driving a Harness with
 * frames, key codes and wait conditions, then asserting on static fields of StoryScene, EventData
 * and GameScreen. Because the game keeps its story state in statics, each test first calls
 * Harness.newGame or Harness.start, and tests that replace that state undo it afterwards: the save
 * slot is restored in a finally block, and the block-reader test ends with StoryScene.resetScene.
 * The tests follow the story in order, from the opening dialog, a scripted walk and a map change,
 * through an NPC gift and the battle hand-off, to the credits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The story of a new game, played through the shipped event, dialog and map data. */
public class StoryTest {

    @Test
    public void newGameEntersTheStoryWithPartyAndItems() throws Exception {
        Harness h = Harness.newGame();
        assertSame(h.canvas.storyScene, h.canvas.scene);
        assertEquals(1, h.canvas.storyScene.state);
        assertEquals(4, StoryScene.roles.size());
        assertEquals(1, StoryScene.medicine.size());
        BagEntry bag = (BagEntry) StoryScene.medicine.elementAt(0);
        assertEquals(2, bag.itemId);
        assertEquals(3, bag.count);
        assertEquals(0, StoryScene.currentMap.mapId);
        assertEquals(63, StoryScene.player.tileIndex);
    }

    @Test
    public void dialogPagesThroughBothSpeakersAndResumesTheEvents() throws Exception {
        Harness h = Harness.newGame();
        StoryScene story = h.canvas.storyScene;
        h.frame();
        assertEquals(2, story.state);
        // Row 0 is the first speaker's box, and the test measures the first page against the
        // length of this text.
        String words = StoryScene.BoxStr[0][1];
        h.until(false, () -> StoryScene.BoxFinish);
        // The first page holds two lines and waits for a key.
        assertEquals(2 * StoryScene.textWrapChars, StoryScene.BoxFlag);
        h.key(-6);
        h.until(false, () -> StoryScene.BoxFinish);
        // The second page reveals up to the full length, so this text runs longer than two wrapped
        // lines but fits within the second page.
        assertEquals(words.length(), StoryScene.BoxFlag);
        h.key(-6);
        // One more key moves on to the second speaker's box instead of ending the dialog.
        assertEquals(1, StoryScene.currBox);
        h.until(false, () -> StoryScene.BoxFinish);
        h.key(-6);
        // When the last box closes, the scene goes back to state 1 and the event index has already
        // moved on, but progress only changes on the next frame.
        assertEquals(1, story.state);
        assertEquals(1, EventData.eventIndex);
        h.frame();
        assertEquals(1, StoryScene.player.progress);
    }

    @Test
    public void scriptedWalkStopsBeforeABlockedTile() throws Exception {
        Harness h = Harness.newGame();
        h.until(true, () -> EventData.eventIndex == 2);
        assertEquals(63, StoryScene.player.tileIndex);
        // Three tiles north are asked; tile 33 is blocked, so the player stops after two.
        h.until(false, () -> EventData.eventIndex == 3);
        // Each step north takes 10 off the index here (63 to 53 to 43), and 43 lies in row 4,
        // which matches tileY.
        assertEquals(43, StoryScene.player.tileIndex);
        assertEquals(4, StoryScene.player.tileY);
    }

    @Test
    public void mapChangeLoadsTheNewMapAndReturnsToTheEvents() throws Exception {
        Harness h = Harness.newGame();
        h.until(true, () -> StoryScene.currentMap.mapId == 1);
        // A map change goes through the view controller with the story set as the next scene, and
        // the story waits in state 8 until control returns.
        assertSame(h.canvas.viewController, h.canvas.scene);
        assertSame(h.canvas.storyScene, h.canvas.viewController.nextScene);
        assertEquals(8, h.canvas.storyScene.state);
        // The new map's height is already 30 while the transition is still running, so loading
        // happens before the hand-back.
        assertEquals(30, StoryScene.currentMap.tileMap.mapHeight);
        h.until(false, () -> h.canvas.scene == h.canvas.storyScene && h.canvas.storyScene.state == 1);
        assertEquals(204, StoryScene.player.tileIndex);
        // The view is centred on the player, 20 rows down a 30-row map.
        assertEquals(20 * 24 + 12 - 160, StoryScene.player.viewY);
        assertNotNull(GameScreen.headImages[23]);
    }

    @Test
    public void npcWalksAndAGiftJoinsTheBag() throws Exception {
        Harness h = Harness.newGame();
        h.until(true, () -> EventData.eventIndex == 7);
        // Slot 1 of the map's NPC array holds the NPC whose id is 0, so the slot and the id
        // differ.
        Npc npc = StoryScene.currentMap.tileMap.npcs[1];
        assertEquals(0, npc.id);
        assertEquals(193, npc.tileIndex);
        h.until(false, () -> EventData.eventIndex == 9);
        // Two rows north, since 193 - 2 * 10 = 173.
        assertEquals(173, npc.tileIndex);
        // The gift is appended, and the opening entry (item 2, count 3) stays first.
        BagEntry gift = (BagEntry) StoryScene.medicine.lastElement();
        assertEquals(0, gift.itemId);
        assertEquals(2, gift.count);
    }

    @Test
    public void aSpritePieceTurnedOnItsSideShowsWhole() throws Exception {
        Harness h = Harness.start();
        // A mutable MIDP image starts out white, so any pixel the piece draws comes out white
        // against the black fill.
        Sprite sprite = new Sprite("/npcSpx/0.sprite", Image.createImage(4, 12));
        // One piece, 4 wide and 12 high, turned a quarter (transform 5): 12 wide and 4 high.
        sprite.regions = new int[][] {{0, 0, 4, 12}};
        sprite.parts = new int[][] {{7, 1, 0, 0, 0, 0, 5}};
        sprite.sequences = new int[][] {{4, 1, 0, 0}};
        sprite.currentSequence = 0;
        sprite.currentFrame = 0;
        h.g.setClip(0, 0, 240, 320);
        h.g.setColor(0);
        h.g.fillRect(0, 0, 240, 320);
        sprite.paint(h.g);
        // The point (11, 3) lies inside the turned 12-by-4 piece, while (3, 4) lies one row below
        // it and keeps the black fill.
        assertEquals(0xFFFFFF, h.pixel(11, 3));
        assertEquals(0, h.pixel(3, 4));
    }

    @Test
    public void battleEventHandsOverToTheBattle() throws Exception {
        Harness h = Harness.newGame();
        h.until(true, () -> h.canvas.viewController.nextScene == h.canvas.battle);
        assertSame(h.canvas.viewController, h.canvas.scene);
        assertEquals(30, h.canvas.battle.state);
        // The battle begins from the last event of the block.
        assertEquals(EventData.npcEvents.length - 1, EventData.eventIndex);
    }

    @Test
    public void afterTheBattleTheStoryEndsWithCreditsAndReturnsToTheTitle() throws Exception {
        Harness h = Harness.newGame();
        h.until(true, () -> h.canvas.viewController.nextScene == h.canvas.battle);
        // What a victory does: the next block, and the story again in state 1.
        StoryScene.resetScene();
        GameScreen.saveMinor++;
        GameScreen.loadEventBlock(GameScreen.saveMinor);
        h.canvas.viewController.enterWithMode(h.canvas.battle, h.canvas.storyScene, (byte) 1);
        // Block 1 ends with a fade text and block 2 with a map change; each moves on.
        h.until(true, () -> h.canvas.storyScene.state == 9);
        // The counter went from 1 to 3: the fade text at the end of block 1 and the map change at
        // the end of block 2 each advanced it once.
        assertEquals(3, GameScreen.saveMinor);
        assertEquals(0, StoryScene.currentMap.mapId);
        h.until(true, () -> h.canvas.scene == h.canvas.menuScene);
        assertEquals(3, h.canvas.menuScene.state);
        // Once the credits reach the title menu, the block counter is back at 0.
        assertEquals(0, GameScreen.saveMinor);
    }

    @Test
    public void fadeTextEndingABlockAtProgressZeroMovesOn() throws Exception {
        Harness h = Harness.newGame();
        NpcEvent fade = new NpcEvent();
        fade.type = 16;
        fade.dialogId = 2;
        EventData.npcEvents = new NpcEvent[] {fade};
        // A block made of a single fade event (type 16) still moves the counter from 0 to 1.
        h.until(true, () -> GameScreen.saveMinor == 1);
    }

    @Test
    public void loadedSaveBuildsItsOwnStoryMap() throws Exception {
        Harness.newGame();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // stage, block, progress, player tile, facing, map 1, no roles, no items
        out.write(new byte[] {0, 1, 1});
        // The player tile is written as a two-byte short.
        out.writeShort(204);
        out.write(new byte[] {0, 1, 0, 0, 0});
        for (int i = 0; i < 400; i++) {
            out.writeBoolean(true);
        }
        for (int i = 0; i < 400; i++) {
            out.writeShort(-1);
        }
        out.writeInt(0);
        out.writeInt(0);
        // The record is removed again in the finally block so that no later test loads it.
        Harness.setSlot0(bytes.toByteArray());
        try {
            assertTrue(GameScreen.loadSaveRecord(0));
        } finally {
            Harness.setSlot0(new byte[] {-1});
        }
        assertEquals(1, StoryScene.currentMap.mapId);
        assertEquals(30, StoryScene.currentMap.tileMap.mapHeight);
        // Tile 204 lies in row 20, so its top is 20 * 24 = 480 pixels down.
        assertEquals(20 * 24, StoryScene.player.pixelY);
    }

    @Test
    public void readersTakeTheBlockOfTheId() throws Exception {
        Harness.start();
        // Block 2 holds only a map change to map 0 at tile 63 facing 1, and it has no dialogs.
        new EventData(2);
        assertEquals(1, EventData.npcEvents.length);
        NpcEvent mapChange = EventData.npcEvents[0];
        assertEquals(8, mapChange.type);
        assertEquals(0, mapChange.mapId);
        assertEquals(63, mapChange.spawnTile);
        assertEquals(1, mapChange.direction);
        assertEquals(0, EventData.dialogs.length);
        new EventData(1);
        assertEquals(16, EventData.npcEvents[0].type);
        assertEquals("山路重歸平靜。", EventData.dialogs[0].texts[0][1]);
        new EventData(3);
        assertEquals(11, EventData.npcEvents[0].type);
        new EventData(0);
        assertEquals(4, EventData.npcEvents[9].type);
        assertEquals("石岳", EventData.dialogs[3].texts[1][0]);
        // Every EventData constructor replaced the shared event and dialog arrays, so the scene is
        // reset for the tests that follow.
        StoryScene.resetScene();
    }
}
