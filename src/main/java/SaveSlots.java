/*
 * Title menu and save-slot screens. paint and keyPressed both dispatch on the inherited state. The
 * key handlers move between states, start a new game, load a slot or switch sound, and each
 * sub-screen returns to the main menu with selection on the row that opened it. loadRecords fills
 * slotStages and slotProgress from records 1 to 3 of the record store, creating the records on the
 * first run. The static addStartingRole and addStartingItems seed StoryScene for a new game.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Title and save-slot menu. state selects the screen: 0 logo, 3 main menu, 4 help, 5 load
 * list, 6 credits, 7 sound settings, 9 the sound prompt; other values draw and accept nothing.
 */
public final class SaveSlots extends GameScreen {
   /**
    * Highlighted row. Its range depends on state: 0 to 5 on the main menu, 0 to 2 on the load
    * list, and 0 or 1 on the two sound screens.
    */
   public byte selection = 0;
   public int tickCount = 0;
   /**
    * Per-slot value decoded from record bytes 1 to 4, minus one; a slot whose record is one byte
    * long keeps its previous value, 0 at first.
    */
   public static int[] slotProgress = new int[3];
   public Image backgroundImage;
   public Image listImage;
   public Image arrowImage;
   public Image highlightImage;
   /**
    * Set only by loadLogo, and dropped by enterSoundPrompt once the logo screen ends.
    */
   public Image logoImage = null;
   /**
    * First byte of each slot record; -1 marks an empty slot, which the load list refuses to open.
    */
   public static byte[] slotStages = new byte[3];


   public SaveSlots() {
      super();
      // Stays at -1, showing nothing, until loadLogo or enterSoundPrompt sets a state.
      state = -1;
      pendingList = new Vector();
      // Reads the slots at construction so slotStages is filled before the load list is first
      // shown; handleMainKey reads them again before opening it.
      loadRecords();
      sceneType = 1;
   }

   public final void keyPressed(int key) {
      // State 0 and any state not listed ignore keys, so the logo cannot be skipped.
      switch(state) {
      case 3:
         handleMainKey(key);
         break;
      case 4:
         handleHelpKey(key);
         break;
      case 5:
         handleLoadKey(key);
         break;
      case 6:
         tryCheck(key);
         break;
      case 7:
         handleSoundKey(key);
         break;
      case 9:
         handleSoundPromptKey(key);
         break;
      default:
         break;
      }

   }

   public final void paint() {
      ++this.tickCount;
      if(this.tickCount > Integer.MAX_VALUE) {
         this.tickCount = 0;
      }

      switch(state) {
      case 0:
         GameScreen.screen.setColor(0xffffff);
         GameScreen.screen.fillRect(0, 0, 240, 320);
         // Centres the logo on a white screen: a 120 by 60 image is drawn at 60, 130.
         GameScreen.screen.drawImage(this.logoImage, (240 - this.logoImage.getWidth()) / 2, (320 - this.logoImage.getHeight()) / 2, 0);
         ++frameCount;
         // After 50 logo paints, about two seconds at the canvas's 40 ms pace, the menu scene
         // switches to the sound prompt with row 0 first and is entered through the Cutscene with
         // this as the scene left.
         if(frameCount == 50) {
            frameCount = 0;
            GameScreen.game.menuScene.enterSoundPrompt((byte)0);
            GameScreen.game.viewController.enter(this, GameScreen.game.menuScene);
            return;
         }
         break;
      case 1:
      case 2:
      case 8:
      default:
         return;
      case 3:
         this.drawMenu();
         return;
      case 4:
         drawHelp();
         return;
      case 5:
         this.drawLoadList();
         return;
      case 6:
         drawCredits();
         return;
      case 7:
      case 9:
         this.drawSoundMenu();
         return;
      }

   }

   public final void keyReleased(int key) {}

   public final void init(RandomUtil canvas) {
      // GameScreen.game and screen are shared statics; graphics stays null until the first
      // paint, which sets screen again every frame.
      GameScreen.game = canvas;
      GameScreen.screen = GameScreen.game.graphics;
   }

   public final void quit() {
      // Releases the canvas image list and this screen's menu images.
      GameScreen.game.clearImages();
      this.backgroundImage = null;
      this.listImage = null;
      this.arrowImage = null;
      this.highlightImage = null;
   }

   private void enterSoundPrompt(byte selection) {
      // Called only from the logo screen; dropping logoImage lets the logo be collected once it is
      // no longer drawn.
      pendingList.removeAllElements();
      this.logoImage = null;
      frameCount = 0;
      this.selection = selection;
      state = 9;
   }

   public final void loadLogo() {
      // Skipped entirely while BattleUnit.checkHash5() holds, which leaves state at -1, so nothing
      // is drawn and no key is accepted.
      if(!BattleUnit.checkHash5()) {
         try {
            this.logoImage = Image.createImage("/logo.png");
         } catch (IOException e) {
            e.printStackTrace();
         }

         frameCount = 0;
         state = 0;
      }
   }

   private void handleMainKey(int key) {
      // Rows are 0 new game, 1 load list, 2 sound settings, 3 help, 4 credits and 5 exit. -2 moves
      // down and -1 moves up, wrapping: down from 5 gives 0, and up from 0 gives 5.
      switch(key) {
      case -6:
      case -5:
         frameCount = 0;
         switch(this.selection) {
         case 0:
            // new game
            GameScreen.loadEventSprites();
            // Order matters: role templates 0 to 3 first, then the starting items, party data, new
            // game data and chapter 0. addStartingRole only creates StoryScene.roles when it is
            // null, so it appends to whatever the list already holds.
            addStartingRole(0);
            addStartingRole(1);
            addStartingRole(2);
            addStartingRole(3);
            addStartingItems();
            StoryScene.player = new PlayerData();
            GameScreen.loadEventBlock(GameScreen.saveMinor);
            GameScreen.game.storyScene.enterMap((short)0);
            GameScreen.game.viewController.enterWithMode(this, GameScreen.game.storyScene, (byte)1);
            return;
         case 1:
            // Rereads the slots so the load list reflects any save made since the last read.
            loadRecords();
            this.selection = 0;
            state = 5;
            return;
         case 2:
            this.selection = 0;
            state = 7;
            return;
         case 3:
            state = 4;
            return;
         case 4:
            state = 6;
            return;
         case 5:
            // Only flags the request; the canvas tick stops its thread and calls notifyDestroyed
            // after the next repaint.
            GameScreen.game.exitRequested = true;
            return;
         default:
            return;
         }
      case -2:
         ++this.selection;
         if(this.selection >= 6) {
            this.selection = 0;
         }
         break;
      case -1:
         --this.selection;
         if(this.selection < 0) {
            this.selection = 5;
         }
         break;
      default:
         break;
      }

   }

   private void handleLoadKey(int key) {
      // -7 returns to the main menu on the load row. Moving up adds 2 modulo 3, the same as
      // subtracting one with wrap: 0 goes to 2, and 2 goes to 1.
      switch(key) {
      case -7:
         this.selection = 1;
         state = 3;
         return;
      case -6:
      case -5:
         GameScreen.loadEventSprites();
         // A stage of -1 marks an empty slot, so confirming it does nothing, as it does on a record
         // that fails to load.
         if(slotStages[this.selection] > -1 && GameScreen.loadSaveRecord(this.selection)) {
            // A loaded save opens the battle scene through the Cutscene with mode 0, whereas a new
            // game opens the story scene with mode 1.
            GameScreen.game.viewController.enterWithMode(this, GameScreen.game.battle, (byte)0);
            return;
         }

         return;
      case -2:
         ++this.selection;
         this.selection = (byte)(this.selection % 3);
         return;
      case -1:
         this.selection = (byte)(this.selection + 2);
         this.selection = (byte)(this.selection % 3);
         return;
      default:
         break;
      }

   }

   private void handleSoundKey(int key) {
      // Row 0 turns sound on and starts music 0 only if sound was off, so confirming again does
      // not restart the track. Row 1 turns sound off and stops all sounds. With two rows, up and
      // down both just toggle.
      switch(key) {
      case -7:
         this.selection = 2;
         state = 3;
         return;
      case -6:
      case -5:
         if(this.selection == 0) {
            if(!GameScreen.soundEnabled) {
               GameScreen.soundEnabled = true;
               playMusic(0);
            }

            return;
         }

         GameScreen.soundEnabled = false;
         GameScreen.stopAllSounds();
         return;
      case -2:
      case -1:
         ++this.selection;
         this.selection = (byte)(this.selection % 2);
         break;
      default:
         break;
      }

   }

   private void handleHelpKey(int key) {
      // Back or confirm returns to the main menu with the help row, 3, highlighted.
      switch(key) {
      case -7:
      case -6:
      case -5:
         this.selection = 3;
         state = 3;
         return;
      default:
         break;
      }

   }

   private void tryCheck(int key) {
      // While BattleUnit.checkHash5() holds, no key leaves this screen.
      if(BattleUnit.checkHash5()) {
         return;
      }
      // Leaves the credits screen with the credits row, 4, highlighted.
      switch(key) {
      case -7:
      case -6:
      case -5:
         this.selection = 4;
         state = 3;
         return;
      default:
         break;
      }
   }

   private void handleSoundPromptKey(int key) {
      // Applies the chosen sound setting the same way the sound menu does, then always goes on to
      // the main menu with row 1 highlighted.
      switch(key) {
      case -6:
      case -5:
         if(this.selection == 0) {
            if(!GameScreen.soundEnabled) {
               GameScreen.soundEnabled = true;
               playMusic(0);
            }
         } else {
            GameScreen.soundEnabled = false;
            GameScreen.stopAllSounds();
         }

         this.selection = 1;
         state = 3;
         return;
      case -2:
      case -1:
         ++this.selection;
         this.selection = (byte)(this.selection % 2);
         break;
      default:
         break;
      }

   }

   private static void loadRecords() {
      // Every stage is reset to -1 first, so if the store cannot be opened, or was just created,
      // all slots read as empty. Records are numbered from 1, so slot s is record s + 1; record 4
      // holds the int written on the first run.
      for(int index = 0; index < slotStages.length; ++index) {
         slotStages[index] = -1;
      }

      RecordStore store;
      try {
         store = RecordStore.openRecordStore("DR_DEVILDOM_RMS_GR", true);
         if(store.getNumRecords() == 0) {
            // first run: one empty record per save slot plus a settings record
            for(int slot = 0; slot < 3; ++slot) {
               byte[] empty = {-1};
               store.addRecord(empty, 0, empty.length);
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(1);
            byte[] data = bytes.toByteArray();
            bytes.close();
            out.close();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            return;
         }
      } catch (Exception e) {
         return;
      }

      try {
         for(int slot = 0; slot < 3; ++slot) {
            byte[] record = store.getRecord(slot + 1);
            slotStages[slot] = record[0];
            if(record.length != 1) {
               // Big-endian int from bytes 1 to 4, minus one. Example: bytes 0, 0, 1, 5 give 261,
               // which is stored as 260.
               slotProgress[slot] = (record[1] << 24 | (record[2] & 255) << 16 | (record[3] & 255) << 8 | record[4] & 255) - 1;
            }
         }

         store.getRecord(4);
         store.closeRecordStore();
         return;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void drawMenu() {
      GameScreen.screen.setClip(0, 0, 240, 320);
      GameScreen.screen.drawImage(this.backgroundImage, 0, 0, 0);
      // The highlight strip moves 8 px every 4 frames, from x -200 to 272, repeating every 240
      // frames; its row in highlightImage steps through four 48 px frames. Example: frame 20
      // gives x -160 and frame 1, drawn at y 168.
      GameScreen.screen.setClip(-200 + GameScreen.game.frame / 4 % 60 * 8, 216, 185, 48);
      GameScreen.screen.drawImage(this.highlightImage, -200 + GameScreen.game.frame / 4 % 60 * 8, 216 - GameScreen.game.frame / 4 % 4 * 48, 0);
      GameScreen.screen.setColor(0x186dff);
      // The selection bar is 20 px tall and moves 18 px per row: row 2 fills y 217 to 236.
      GameScreen.screen.setClip(0, 181 + 18 * this.selection, 240, 20);
      GameScreen.screen.fillRect(0, 181 + 18 * this.selection, 240, 20);
      GameScreen.screen.setClip(9, 298, 14, 18);
      GameScreen.screen.drawImage(this.arrowImage, 9, 298, 0);
      // Each arrow is clipped to a 14 px box. The right one draws the image at 203 with the clip
      // starting at 217, so it shows the image's columns 14 to 27, while the left one shows
      // columns 0 to 13.
      GameScreen.screen.setClip(217, 298, 14, 18);
      GameScreen.screen.drawImage(this.arrowImage, 203, 298, 0);

      // Each 13 px label clip moves 18 px down per row while the image moves only 5, so row r
      // shows listImage rows 13r to 13r + 12; row 1 shows rows 13 to 25.
      for(int row = 0; row < 6; ++row) {
         GameScreen.screen.setClip(95, 185 + 18 * row, 49, 13);
         GameScreen.screen.drawImage(this.listImage, 95, 185 + 5 * row, 0);
      }

   }

   /**
    * Draws the same background, moving strip and arrows as the main menu, then the inherited
    * drawSlots with the current slot; no selection bar is filled here.
    */
   private void drawLoadList() {
      GameScreen.screen.setClip(0, 0, 240, 320);
      GameScreen.screen.drawImage(this.backgroundImage, 0, 0, 0);
      GameScreen.screen.setClip(-200 + GameScreen.game.frame / 4 % 60 * 8, 216, 185, 48);
      GameScreen.screen.drawImage(this.highlightImage, -200 + GameScreen.game.frame / 4 % 60 * 8, 216 - GameScreen.game.frame / 4 % 4 * 48, 0);
      GameScreen.screen.setClip(9, 298, 14, 18);
      GameScreen.screen.drawImage(this.arrowImage, 9, 298, 0);
      GameScreen.screen.setClip(217, 298, 14, 18);
      GameScreen.screen.drawImage(this.arrowImage, 203, 298, 0);

      drawSlots(selection);
   }

   private void drawSoundMenu() {
      GameScreen.screen.setClip(0, 0, 240, 320);
      GameScreen.screen.drawImage(this.backgroundImage, 0, 0, 0);
      GameScreen.screen.setClip(-200 + GameScreen.game.frame / 4 % 60 * 8, 216, 185, 48);
      GameScreen.screen.drawImage(this.highlightImage, -200 + GameScreen.game.frame / 4 % 60 * 8, 216 - GameScreen.game.frame / 4 % 4 * 48, 0);
      GameScreen.screen.setColor(0x186dff);
      // The bar starts at y 217, the same as main-menu row 2, and moves 18 px per row.
      GameScreen.screen.setClip(0, 217 + 18 * this.selection, 240, 20);
      GameScreen.screen.fillRect(0, 217 + 18 * this.selection, 240, 20);
      GameScreen.screen.setClip(9, 298, 14, 18);
      GameScreen.screen.drawImage(this.arrowImage, 9, 298, 0);
      GameScreen.screen.setClip(217, 298, 14, 18);
      GameScreen.screen.drawImage(this.arrowImage, 203, 298, 0);

      // The clip moves 18 px per row while the image top moves 5, showing listImage from row 78 +
      // 13r; 78 is just past the six main-menu labels, 6 times 13.
      for(int row = 0; row < 2; ++row) {
         GameScreen.screen.setClip(95, 221 + 18 * row, 49, 13);
         GameScreen.screen.drawImage(this.listImage, 95, 143 + 5 * row, 0);
      }

   }

   /**
    * Centres the block vertically, giving each line lineHeight + 1. Example: 10 lines at
    * lineHeight 15 take 160 px and start at y 80. In MIDP, anchor 0 counts as top left.
    */
   private static void drawHelp() {
      GameScreen.screen.setColor(0);
      GameScreen.screen.fillRect(0, 0, 240, 320);
      GameScreen.screen.setColor(0xffffff);
      GameScreen.screen.setFont(DataTables.textFont);

      for(int line = 0; line < DataTables.helpLines.length; ++line) {
         GameScreen.screen.drawString(DataTables.helpLines[line], StoryScene.textLeft, (320 - DataTables.helpLines.length * (lineHeight + 1)) / 2 + line * (lineHeight + 1), 0);
      }

   }

   /**
    * Anchor 17 is HCENTER plus TOP, so each line is centred on x 120. The first line sits
    * lineHeight + 2 above the middle, and the rest follow lineHeight + 4 apart: with lineHeight
    * 12, lines start at 146, 162 and 178.
    */
   private static void drawCredits() {
      GameScreen.screen.setColor(0);
      GameScreen.screen.fillRect(0, 0, 240, 320);
      GameScreen.screen.setColor(0xffffff);
      GameScreen.screen.setFont(DataTables.textFont);

      for(int line = 0; line < DataTables.creditLines.length; ++line) {
         GameScreen.screen.drawString(DataTables.creditLines[line], 120, 160 - (lineHeight + 2) + line * (lineHeight + 4), 17);
      }

   }

   public static void addStartingRole(int index) {
      // Builds one fixed RoleRecord template per index 0 to 5 and appends it; any other index
      // appends nothing. Each call appends again, so repeated calls leave duplicates.
      if(StoryScene.roles == null) {
         StoryScene.roles = new Vector();
      }

      RoleRecord role = new RoleRecord();
      switch(index) {
      case 0:
         role.roleId = 0;
         role.nameImgIndex = 0;
         role.headImgIndex = 0;
         role.spxIndex = 28;
         role.level = 1;
         role.exp = 9999;
         role.maxHp = 9999;
         role.maxMp = 9999;
         role.phyAttack = 9999;
         role.magAttack = 9999;
         role.phyDefend = 9999;
         role.magDefend = 9999;
         role.moveStrength = 5;
         role.element = 2;
         role.skill0 = 0;
         role.skill1 = 13;
         role.skill2 = 2;
         role.skill3 = 1;
         role.skill4 = 12;
         role.skillNums = 2;
         StoryScene.roles.addElement(role);
         break;
      case 1:
         role.roleId = 1;
         role.nameImgIndex = 1;
         role.headImgIndex = 1;
         role.spxIndex = 23;
         role.level = 1;
         role.exp = 9999;
         role.maxHp = 9999;
         role.maxMp = 9999;
         role.phyAttack = 9999;
         role.magAttack = 9999;
         role.phyDefend = 9999;
         role.magDefend = 15;
         role.moveStrength = 3;
         role.element = 3;
         role.skill0 = 15;
         role.skill1 = 4;
         role.skill2 = 12;
         role.skill3 = 3;
         role.skill4 = -1;
         role.skillNums = 1;
         StoryScene.roles.addElement(role);
         break;
      case 2:
         role.roleId = 2;
         role.nameImgIndex = 2;
         role.headImgIndex = 2;
         role.spxIndex = 24;
         role.level = 1;
         role.exp = 9999;
         role.maxHp = 9999;
         role.maxMp = 9999;
         role.phyAttack = 9999;
         role.magAttack = 9999;
         role.phyDefend = 9999;
         role.magDefend = 9999;
         role.moveStrength = 4;
         role.element = 1;
         role.skill0 = 5;
         role.skill1 = 13;
         role.skill2 = 14;
         role.skill3 = 12;
         role.skill4 = -1;
         role.skillNums = 1;
         StoryScene.roles.addElement(role);
         break;
      case 3:
         role.roleId = 3;
         role.nameImgIndex = 3;
         role.headImgIndex = 3;
         role.spxIndex = 25;
         role.level = 1;
         role.exp = 9999;
         role.maxHp = 9999;
         role.maxMp = 9999;
         role.phyAttack = 9999;
         role.magAttack = 9999;
         role.phyDefend = 9999;
         role.magDefend = 9999;
         role.moveStrength = 3;
         role.element = 1;
         role.skill0 = 7;
         role.skill1 = 6;
         role.skill2 = 14;
         role.skill3 = 12;
         role.skill4 = -1;
         role.skillNums = 1;
         StoryScene.roles.addElement(role);
         break;
      case 4:
         role.roleId = 4;
         role.nameImgIndex = 4;
         role.headImgIndex = 4;
         role.spxIndex = 26;
         role.level = 2;
         role.exp = 9999;
         role.maxHp = 9999;
         role.maxMp = 9999;
         role.phyAttack = 9999;
         role.magAttack = 9999;
         role.phyDefend = 9999;
         role.magDefend = 25;
         role.moveStrength = 4;
         role.element = 2;
         role.skill0 = 29;
         role.skill1 = 14;
         role.skill2 = 8;
         role.skill3 = -1;
         role.skill4 = -1;
         role.skillNums = 1;
         StoryScene.roles.addElement(role);
         break;
      case 5:
         role.roleId = 5;
         role.nameImgIndex = 5;
         role.headImgIndex = 5;
         role.spxIndex = 27;
         role.level = 3;
         role.exp = 65;
         role.maxHp = 40;
         role.maxMp = 60;
         role.phyAttack = 58;
         role.magAttack = 50;
         role.phyDefend = 50;
         role.magDefend = 15;
         role.moveStrength = 3;
         role.element = 3;
         role.skill0 = 11;
         role.skill1 = 9;
         role.skill2 = 10;
         role.skill3 = -1;
         role.skill4 = -1;
         role.skillNums = 1;
         StoryScene.roles.addElement(role);
         break;
      default:
         break;
      }
   }

   private static void addStartingItems() {
      // Adds item 2 three times through StoryScene.addItem.
      for(int count = 0; count < 3; ++count) {
         StoryScene.addItem((short)2);
      }

   }
}
