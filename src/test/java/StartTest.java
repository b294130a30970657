import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesMainMenuThroughLogoAndSoundPrompt() throws Exception {
        Harness h = Harness.start();
        SaveSlots title = h.canvas.menuScene;
        // The loading screen is current first and loads the title pack, one image a frame.
        assertSame(h.canvas.viewController, h.canvas.scene);
        h.frames(5);
        assertSame(title, h.canvas.scene);
        assertNotNull(title.backgroundImage);
        assertEquals(0, title.state);
        // The logo stays 50 frames, then the sound prompt opens through the loading screen.
        h.frames(50);
        assertEquals(9, title.state);
        h.frames(5);
        assertSame(title, h.canvas.scene);
        h.key(-6);
        assertEquals(3, title.state);
        assertEquals(1, title.selection);
    }
}
