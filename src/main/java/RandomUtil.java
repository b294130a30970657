/*
 * Game canvas and frame loop. The constructor fills the Npc and DataTables equipment statics, runs
 * SkillTable.init, builds the story, menu, battle and Cutscene objects, and enters the menu
 * through the Cutscene. startThread launches run, which calls tick about every 40 ms; tick
 * repaints synchronously, handles an exit request and advances frame. paint and the key callbacks
 * forward to whatever GameScreen is held in scene, after mapKey normalises the key codes.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RandomUtil extends Canvas implements Runnable {
   public GameAppBase app;
   public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public Graphics graphics = null;
   /**
    * Index of the next free slot in images; loadImage fills slots in order and only clearImages
    * resets it, so at most 25 images fit between clears.
    */
   public short imageCount = 0;
   public Image[] images;
   public GameScreen scene = null;
   public Cutscene viewController = null;
   public StoryScene storyScene = null;
   public BattleScene battle = null;
   public SaveSlots menuScene = null;
   public int frame = 0;
   public boolean paused = false;
   /**
    * startThread backdates startTime by savedElapsed, so time spent stopped is not counted.
    * Example: a run started at 1000 and stopped at 5000 saves 4000; restarting at 9000 sets
    * startTime to 5000.
    */
   private long startTime;
   private long savedElapsed;
   public static int screenWidth;
   public static int screenHeight;
   public Thread thread = null;
   static {
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
   }
   private static Random random = new Random();
   public boolean exitRequested = false;
   /** Size of the story map's view in tiles, set when the story scene starts. */
   public static int viewCols;
   public static int viewRows;


   // returns a random value between min and max, both inclusive
   public static int randomBetween(int min, int max) {
      // Negation leaves Integer.MIN_VALUE negative, which is why Math.abs is also applied to the
      // remainder. Example: min 2 and max 5 give a span of 4; a value of 11 gives 11 % 4 = 3,
      // returning 5.
      int value = random.nextInt();
      if(value < 0) {
         value = -value;
      }

      return Math.abs(value % (max + 1 - min)) + min;
   }

   public RandomUtil(GameAppBase gameApp) {
      super();
      setFullScreenMode(true);
      this.app = gameApp;


      try {
         String protection = this.app.getAppProperty("DigitalRed-Define-1");

         protection.equals("1");
      } catch (Exception e) {
      }

      try {
         String ver = this.app.getAppProperty("MIDlet-Version");
         if (ver != null) {
            String versionText = "Ver " + ver.substring(0, 3);
         }
      } catch (Exception e) {
      }


      // The logical screen is fixed at 240 by 320 rather than read from the device, and the menus
      // draw with the same constants.
      screenWidth = 240;
      screenHeight = 320;
      this.images = new Image[25];
      this.loadEquipment();
      initAssets();
      this.storyScene = new StoryScene();
      this.menuScene = new SaveSlots();
      this.battle = new BattleScene();
      this.viewController = new Cutscene();
      this.viewController.init(this);
      this.menuScene.loadLogo();
      GameScreen.loadUiImages();
      // loadLogo has already put the menu scene into its logo state unless BattleUnit.checkHash5()
      // holds; otherwise the menu stays at state -1.
      this.viewController.enter(null, this.menuScene);
   }

   public final void clearImages() {
      for(int i = this.images.length - 1; i >= 0; --i) {
         if(this.images[i] != null) {
            this.images[i] = null;
         }
      }

      this.images = new Image[25];
      this.imageCount = 0;
   }

   public final Image loadImage(ImageRef ref) {
      this.images[this.imageCount] = GameScreen.loadImage(ref.path, ref.offset);
      ++this.imageCount;
      return this.images[this.imageCount - 1];
   }

   public final void showNotify() {
      if(this.paused) {
         this.paused = false;
      }

   }

   public final void hideNotify() {
      this.paused = true;
   }

   public final void paint(Graphics g) {
      // Publishes the current Graphics to GameScreen.screen on every paint before the scene draws;
      // scene must already be set by then.
      this.graphics = g;
      GameScreen.screen = g;
      this.scene.paint();
   }

   /**
    * Each call makes a new Thread; run keeps looping only while it is the thread stored here, so
    * replacing or clearing thread ends the older loop after its current pass.
    */
   public final void startThread() {
      long now = BattleUnit.getTime();
      this.startTime = now - this.savedElapsed;
      this.thread = new Thread(this);
      this.thread.start();
   }

   private void stopThread() {
      long now = BattleUnit.getTime();
      this.savedElapsed = now - this.startTime;
      this.thread = null;
   }

   private void tick() {
      if(this.scene == null) {
         return;
      } else {
         this.repaint(0, 0, screenWidth, screenHeight);
         this.serviceRepaints();
         // The exit check comes after the frame is painted, and stopThread makes run's loop end
         // after this pass.
         if(this.exitRequested) {
            this.stopThread();
            this.app.notifyDestroyed();
         }

         ++this.frame;
         // Resets before the count overflows, so frame / 4 % 60 in the menu animations never
         // goes negative.
         if(this.frame >= Integer.MAX_VALUE) {
            this.frame = 0;
         }

      }
   }

   public final void keyPressed(int keyCode) {
      this.scene.keyPressed(mapKey(keyCode));
   }

   public final void keyRepeated(int keyCode) {
      this.scene.keyPressed(mapKey(keyCode));
   }

   public final void keyReleased(int keyCode) {
      this.scene.keyReleased(mapKey(keyCode));
   }

   // maps number-pad keys onto the soft key and direction codes
   private static int mapKey(int keyCode) {
      // Folds several keys onto one code each: 5, star and -5 become -6, and pound becomes -7; 6,
      // 4, 8 and 2 become -4, -3, -2 and -1. Example: KEY_NUM8 returns -2, and any code not listed
      // comes back unchanged.
      switch(keyCode) {
      case -6:
      case -5:
      case KEY_STAR:
      case KEY_NUM5:
         keyCode = -6;
         break;
      case -4:
      case KEY_NUM6:
         return -4;
      case -3:
      case KEY_NUM4:
         return -3;
      case -2:
      case KEY_NUM8:
         return -2;
      case -1:
      case KEY_NUM2:
         return -1;
      case -7:
      case KEY_POUND:
         keyCode = -7;
         break;
      default:
         break;
      }

      return keyCode;
   }

   public final void run() {
      Thread current = Thread.currentThread();

      try {
         while(current == this.thread) {
            long start = BattleUnit.getTime();
            this.tick();
            long end = BattleUnit.getTime();
            long elapsed = end - start;
            // Aims at one tick per 40 ms. Example: a 15 ms tick waits 25 ms, while a tick of 40 ms
            // or more only yields. Waiting on this with a timeout serves as a sleep, and an
            // interrupt ends the loop.
            if(elapsed < 40L) {
               synchronized(this) {
                  this.wait(40L - elapsed);
               }
            } else {
               Thread.yield();
            }
         }
      } catch (InterruptedException e) {
      }

   }

   private void loadEquipment() {
      // Marks all 400 Npc entries alive with target -1. It then reads a short count followed by
      // 19-byte records, keeping only the id, attack and defense shorts. A read error prints the
      // trace and leaves the entries not yet read null.
      Npc.alive = new boolean[400];
      Npc.target = new short[400];

      for(int i = 0; i < Npc.alive.length; ++i) {
         Npc.alive[i] = true;
         Npc.target[i] = -1;
      }

      DataInputStream in = new DataInputStream(BattleUnit.getResource(this.getClass(), "/equipment.bin"));

      try {
         short len = in.readShort();
         DataTables.equipment = new EquipmentInfo[len];

         for(int i = 0; i < len; ++i) {
            DataTables.equipment[i] = new EquipmentInfo();
            DataTables.equipment[i].id = in.readShort();
            in.readByte();
            in.readByte();
            in.readByte();
            DataTables.equipment[i].attack = in.readShort();
            DataTables.equipment[i].defense = in.readShort();
            in.readShort();
            in.readShort();
            in.readShort();
            in.readShort();
            in.readByte();
            in.readByte();
         }

         in.close();
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static void setViewport(int cols, int rows) {
      viewCols = cols;
      viewRows = rows;
   }

   private static void initAssets() {
      SkillTable.init();
   }
}
