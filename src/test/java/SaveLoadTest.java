/*
 * Checks saving and loading by driving keys and frames through a Harness game. Tests reach a known
 * battle with playABit, save through fileMenu and save, and compare snapshot strings taken before
 * and after a load. Some tests change units, the bag or NPC arrays between snapshot and load, so a
 * match proves the load replaced them. The party, bag and NPC arrays are statics, so each test
 * starts a new game through Harness first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Test;

/** Saving from the battle's file menu and loading from the title's load list and the battle's. */
public class SaveLoadTest {
    private Harness h;
    private BattleScene b;

    /**
     * Harness.until fails after 1200 frames without the state, so a stuck menu ends the test
     * instead of hanging it.
     */
    private void waitFor(int state) {
        h.until(false, () -> b.state == state);
    }

    /** From the battle map: the system menu on an empty tile, then file menu entry entry. */
    private void fileMenu(int entry) {
        // Moves the cursor up off the lead so that confirm opens the system menu, not the unit.
        h.key(-1);
        h.key(-6);
        assertEquals(20, b.state);
        // The fourth system menu entry is the file menu, state 23; entry 0 then saves (26), 1
        // loads (27) and 4 quits to the title.
        h.keys(-2, -2, -2, -6);
        assertEquals(23, b.state);
        for (int i = 0; i < entry; i++) {
            h.key(-2);
        }
        h.key(-6);
    }

    private void save(int slot) {
        fileMenu(0);
        assertEquals(26, b.state);
        for (int i = 0; i < slot; i++) {
            h.key(-2);
        }
        h.key(-6);
        // Waiting for 40 and then 26 checks that the save passes through state 40 and returns to
        // the slot list before the slot's stage is read.
        waitFor(40);
        waitFor(26);
        assertEquals(GameScreen.stage, SaveSlots.slotStages[slot]);
        // Three back keys leave the slot list, the file menu and the system menu, back to the map
        // in state 0.
        h.keys(-7, -7, -7);
        assertEquals(0, b.state);
    }

    /** Everything a save holds, as text. */
    private static String snapshot(BattleScene b) {
        // Two saves are equal only if every value below matches, including all 400 NPC entries and
        // each unit's fields in list order.
        StringBuffer s = new StringBuffer();
        s.append(GameScreen.stage).append(' ').append(GameScreen.saveMinor).append(' ')
                .append(StoryScene.player.progress).append(' ').append(StoryScene.player.tileIndex).append(' ')
                .append(StoryScene.currentMap.mapId).append(' ').append(b.roundNum).append('\n');
        for (int i = 0; i < StoryScene.roles.size(); i++) {
            RoleRecord r = (RoleRecord) StoryScene.roles.elementAt(i);
            s.append(r.roleId).append(r.spxIndex).append(' ').append(r.level).append(' ').append(r.exp).append(' ')
                    .append(r.maxHp).append(' ').append(r.phyAttack).append(' ').append(r.magDefend).append(' ')
                    .append(r.moveStrength).append(r.skill0).append(r.skill4).append(r.skillNums).append('\n');
        }
        for (int i = 0; i < StoryScene.medicine.size(); i++) {
            BagEntry e = (BagEntry) StoryScene.medicine.elementAt(i);
            s.append(e.itemId).append('x').append(e.count).append(' ');
        }
        for (int i = 0; i < 400; i++) {
            s.append(Npc.alive[i] ? '1' : '0').append(Npc.target[i]);
        }
        Vector units = b.units;
        for (int i = 0; i < units.size(); i++) {
            BattleUnit u = (BattleUnit) units.elementAt(i);
            s.append('\n').append(u.roleId).append(' ').append(u.side).append(' ').append(u.tileX).append(',')
                    .append(u.tileY).append(' ').append(u.state).append(' ').append(u.hp).append('/').append(u.maxHp)
                    .append(' ').append(u.mp).append('/').append(u.maxMp).append(' ').append(u.level).append(' ')
                    .append(u.exp).append(' ').append(u.spriteId).append(' ').append(u.attack).append(' ')
                    .append(u.magicDefense).append(' ').append(u.moveStrength).append(' ')
                    .append(u.skills == null ? -1 : u.skills[0]).append(u.skillNums);
        }
        return s.toString();
    }

    /** A battle with a unit moved and done, an enemy hurt, an item gained and two NPC values set. */
    private void playABit() throws Exception {
        h = Harness.enterBattle();
        b = h.canvas.battle;
        waitFor(0);
        // Selects the lead, moves it up one tile, confirms, and then picks the action menu's
        // fourth entry.
        h.keys(-6, -1, -6);
        waitFor(1);
        h.keys(-2, -2, -2, -6);
        ((BattleUnit) b.units.elementAt(0)).hp -= 7;
        StoryScene.addItem((short) 4);
        Npc.alive[5] = false;
        Npc.target[7] = 3;
    }

    @Test
    public void battleSavedAndLoadedFromTheTitleComesBackTheSame() throws Exception {
        playABit();
        save(2);
        String saved = snapshot(b);
        // Quit to the title menu, which resets the party, bag, flags and stage.
        fileMenu(4);
        h.until(false, () -> h.canvas.scene == h.canvas.menuScene);
        h.keys(-2, -6);
        assertEquals(5, h.canvas.menuScene.state);
        assertEquals(0, SaveSlots.slotStages[2]);
        // Two steps down from slot 0 reach slot 2, the slot saved above.
        h.keys(-2, -2, -6);
        h.until(false, () -> h.canvas.scene == b);
        assertEquals(0, b.state);
        assertEquals(saved, snapshot(b));
    }

    @Test
    public void emptySlotDoesNothingAndASecondSaveReplacesTheFirst() throws Exception {
        playABit();
        save(1);
        ((BattleUnit) b.units.elementAt(1)).hp -= 5;
        StoryScene.addItem((short) 4);
        save(1);
        String second = snapshot(b);
        ((BattleUnit) b.units.elementAt(1)).hp = 1;
        fileMenu(1);
        assertEquals(27, b.state);
        h.key(-6);
        // Slot 0 is empty: confirm does nothing.
        assertEquals(27, b.state);
        // One step down reaches slot 1, so the second save, not the first, must come back.
        h.keys(-2, -6);
        h.until(false, () -> h.canvas.scene == b);
        assertEquals(second, snapshot(b));
    }

    @Test
    public void aRecordThatDoesNotReadWholeStaysOnTheTitlesLoadList() throws Exception {
        h = Harness.start();
        SaveSlots title = h.canvas.menuScene;
        h.frames(60);
        h.key(-6);
        // Stage 0, block 0, progress 0 and a tile, then nothing.
        Harness.setSlot0(new byte[] {0, 0, 0, 0, 0});
        try {
            while (title.selection != 1) {
                h.key(-2);
            }
            h.key(-6);
            assertEquals(0, SaveSlots.slotStages[0]);
            h.key(-6);
            assertFalse(GameScreen.loadSaveRecord(0));
        } finally {
            // Restores slot 0 even when an assertion fails, so the short record does not reach
            // later tests.
            Harness.setSlot0(new byte[] {-1});
        }
        // After the failed load the title keeps its load list, state 5, and stays the current
        // scene.
        assertEquals(5, title.state);
        assertSame(title, h.canvas.scene);
    }
}
