import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.sound.midi.MidiSystem;

import org.junit.Test;

/** The title menu's jobs as a player reaches them: keys into the canvas, then the screen state. */
public class TitleMenuTest {
    private Harness h;
    private SaveSlots title;

    /** Starts the game as a fresh run does (sound off, nothing playing), up to the sound prompt. */
    private void toPrompt() throws Exception {
        GameScreen.soundEnabled = false;
        GameScreen.stopAllSounds();
        h = Harness.start();
        title = h.canvas.menuScene;
        h.frames(60);
        assertEquals(9, title.state);
    }

    private void toMenu() throws Exception {
        toPrompt();
        h.key(-6);
    }

    private void assertMenu(int selection) {
        assertEquals(3, title.state);
        assertEquals(selection, title.selection);
    }

    @Test
    public void soundPromptTogglesAndConfirmTurnsSoundOn() throws Exception {
        toPrompt();
        h.key(-2);
        assertEquals(1, title.selection);
        h.keys(-1, 53);
        assertTrue(GameScreen.soundEnabled);
        assertEquals(Player.STARTED, GameScreen.sounds[0].getState());
        assertMenu(1);
        // Every track the game plays reads as a Standard MIDI file (the player here has no device).
        int[] tracks = {0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11};
        for (int i = 0; i < tracks.length; i++) {
            assertEquals(1, MidiSystem.getSequence(BattleUnit.getResource(GameScreen.class, "/sound/" + tracks[i] + ".mid")).getTracks().length);
        }
    }

    @Test
    public void soundSettingsTurnOffAndOnThenBackReturnsOnEntryTwo() throws Exception {
        toMenu();
        Player first = GameScreen.sounds[0];
        h.keys(-2, -6);
        assertEquals(7, title.state);
        h.keys(-2, -6);
        assertFalse(GameScreen.soundEnabled);
        assertEquals(Player.PREFETCHED, first.getState());
        assertEquals(7, title.state);
        h.keys(-1, -6);
        assertTrue(GameScreen.soundEnabled);
        assertEquals(Player.STARTED, GameScreen.sounds[0].getState());
        h.key(-7);
        assertMenu(2);
    }

    @Test
    public void helpShowsItsLinesAndReturnsOnEntryThree() throws Exception {
        toMenu();
        h.keys(-2, -2, -6);
        assertEquals(4, title.state);
        assertTrue(DataTables.helpLines.length * (GameScreen.lineHeight + 1) <= 320);
        for (int i = 0; i < DataTables.helpLines.length; i++) {
            assertTrue(DataTables.textFont.stringWidth(DataTables.helpLines[i]) <= 240 - StoryScene.textLeft);
        }
        h.key(35);
        assertMenu(3);
    }

    @Test
    public void aboutStaysWhileTheProtectionCheckFailsAndLeavesOnEntryFour() throws Exception {
        toMenu();
        h.keys(-2, -2, -2, -6);
        assertEquals(6, title.state);
        assertTrue(DataTables.creditLines.length > 0);
        Harness.setStatic(BattleUnit.class, "expectedHash5", Long.valueOf(1L));
        try {
            h.key(-6);
            assertEquals(6, title.state);
        } finally {
            Harness.passProtection();
        }
        h.key(-6);
        assertMenu(4);
    }

    @Test
    public void menuWrapsAtBothEndsAndExitStopsTheLoopAndDestroysTheMidlet() throws Exception {
        toMenu();
        h.keys(-1, -1);
        assertMenu(5);
        h.key(-2);
        assertMenu(0);
        h.keys(-1, -6);
        assertTrue(h.canvas.exitRequested);
        // The canvas's own loop: its first tick sees the request, clears the thread and calls
        // notifyDestroyed, which marks the MIDlet destroyed (MicroEmulator then skips destroyApp,
        // and without --quit calls no System.exit).
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertFalse(destroyed.getBoolean(h.app));
        h.canvas.startThread();
        for (int i = 0; i < 250 && !destroyed.getBoolean(h.app); i++) {
            Thread.sleep(20);
        }
        assertTrue(destroyed.getBoolean(h.app));
        assertNull(h.canvas.thread);
    }
}
