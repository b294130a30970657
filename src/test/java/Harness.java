import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: sets up MicroEmulator's device without a window, starts the game behind the copy
 * protection (its state is set here by reflection, in test code only) and drives frames and keys
 * into the canvas as its own thread would.
 */
public final class Harness {
    private static boolean deviceReady;
    public GameAppBase app;
    public RandomUtil canvas;
    public final Image screen = Image.createImage(240, 320);
    public final Graphics g = screen.getGraphics();

    private Harness() {
    }

    public static synchronized void setUpDevice() {
        if (deviceReady) {
            return;
        }
        EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Harness.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(ctx);
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        try {
            common.setDevice(DeviceImpl.create(ctx, Harness.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        deviceReady = true;
    }

    /** Puts the protection into the state a completed splash with an intact /_bb leaves. */
    public static void passProtection() throws Exception {
        setStatic(BattleUnit.class, "started", Integer.valueOf(1));
        setStatic(BattleUnit.class, "elapsed", Long.valueOf(2048L));
        String[] slots = (String[]) getStatic(BattleUnit.class, "encodedStrings");
        Method hash = BattleUnit.class.getDeclaredMethod("hashString", String.class);
        hash.setAccessible(true);
        int[] checked = {3, 5, 12};
        for (int i = 0; i < checked.length; i++) {
            slots[checked[i]] = "slot" + checked[i];
            long value = ((Integer) hash.invoke(null, slots[checked[i]])).intValue() - 2048L;
            Field f = field(BattleUnit.class, "expectedHash" + checked[i]);
            if (f.getType() == long.class) {
                f.setLong(null, value);
            } else {
                f.setInt(null, (int) value);
            }
        }
    }

    /**
     * Starts the MIDlet behind the protection: the splash's hand-over (BattleUnit.finishGame) builds
     * the canvas. The canvas thread is stopped so that the test drives every frame.
     */
    public static Harness start() throws Exception {
        setUpDevice();
        passProtection();
        Harness h = new Harness();
        h.app = new GameAppBase();
        MIDletBridge.setCurrentMIDlet(h.app);
        setStatic(BattleUnit.class, "midlet", h.app);
        new BattleUnit(0, 0, 0, BattleUnit.sideFriendly).finishGame();
        h.canvas = h.app.canvas;
        Thread thread = h.canvas.thread;
        h.canvas.thread = null;
        thread.join();
        return h;
    }

    /** One frame of the canvas loop: paint, then the frame count. */
    public void frame() {
        canvas.paint(g);
        canvas.frame++;
    }

    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** A key press and release, then one frame. */
    public void key(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        frame();
    }

    /**
     * A new game from the title menu (entry 0). The party, bag and event block are statics, so an
     * earlier test's game is reset, as the title menu's quit does; only after the canvas exists,
     * because touching StoryScene first would give GameScreen a screen size of 0.
     */
    public static Harness newGame() throws Exception {
        Harness h = start();
        if (StoryScene.roles != null) {
            StoryScene.resetScene();
            StoryScene.resetGame();
        }
        h.until(false, () -> h.canvas.scene == h.canvas.menuScene && h.canvas.menuScene.state == 9);
        h.key(-6);
        h.key(-1);
        h.key(-6);
        return h;
    }

    /** A new game played with confirm keys until the story hands over to the battle. */
    public static Harness enterBattle() throws Exception {
        Harness h = newGame();
        h.until(true, () -> h.canvas.scene == h.canvas.battle);
        return h;
    }

    /** Frames until done holds, pressing confirm every fourth frame if asked. */
    public void until(boolean confirm, BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i >= 1200) {
                throw new AssertionError("not reached in 1200 frames");
            }
            if (confirm && i % 4 == 3) {
                key(-6);
            } else {
                frame();
            }
        }
    }

    /** The colour of the last frame at a screen point, 0xRRGGBB. */
    public int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Each key in turn, a press, a release and a frame. */
    public void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    /** Replaces the record of save slot 0. */
    public static void setSlot0(byte[] record) throws Exception {
        RecordStore store = RecordStore.openRecordStore("DR_DEVILDOM_RMS_GR", true);
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
    }

    public static Object getStatic(Class c, String name) throws Exception {
        return field(c, name).get(null);
    }

    public static void setStatic(Class c, String name, Object value) throws Exception {
        field(c, name).set(null, value);
    }

    private static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
