/*
 * MIDlet entry point. The first startApp hands control to a new BattleUnit's start2. Every later
 * startApp, and resumeGame, builds a fresh RandomUtil canvas, makes it current and starts its
 * frame thread. destroyApp only drops the canvas reference, and the pause hooks do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameAppBase extends MIDlet {
    public RandomUtil canvas;
    /**
     * Counts startApp calls that took the first branch; being static, it persists across calls for
     * as long as the class stays loaded.
     */
    public static int started = 0;

    public void pauseApp() {
    }

    public void startApp() throws MIDletStateChangeException {
        if (started == 0) {
           new BattleUnit(this, 0 ,0 ,0, 0).start2();
           started++;
        }
        else {
            createCanvas();
        }
    }

    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        canvas = null;
    }

    public void suspendGame() {
    }


    public void createCanvas() throws MIDletStateChangeException {
            canvas = new RandomUtil( this );
            Display.getDisplay( this ).setCurrent( canvas );
            canvas.startThread();
    }

    public void pauseGame() {
        suspendGame();
    }

    public void resumeGame() {
        try {
            createCanvas();
        } catch ( MIDletStateChangeException e ) {
            // createCanvas never actually throws this
        }
    }
}
