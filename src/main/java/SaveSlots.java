import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Title and save-slot menu. stateFlag selects the screen: 0 logo, 3 main menu, 4 help, 5 load
 * list, 6 credits, 7 sound settings, 9 the sound prompt; other values draw and accept nothing.
 */
public final class SaveSlots extends GameScreen {
   public byte selection = 0;
   public int tickCount = 0;
   public static int[] slotProgress = new int[3];
   public Image backgroundImage;
   public Image listImage;
   public Image arrowImage;
   public Image highlightImage;
   public Image logoImage = null;
   public static byte[] recordFlags = new byte[3];


   public SaveSlots() {
      super();
      // Stays at -1, showing nothing, until loadLogo or enterDialog sets a state.
      stateFlag = -1;
      pendingList = new Vector();
      loadRecords();
      rank = 1;
   }

   public final void handleEvent(int key) {
      switch(stateFlag) {
      case 3:
         handleMainKey(key);
         break;
      case 4:
         handleHelpKey(key);
         break;
      case 5:
         handleSubKey(key);
         break;
      case 6:
         tryCheck(key);
         break;
      case 7:
         handleSoundKey(key);
         break;
      case 9:
         handleToggleKey(key);
         break;
      default:
         break;
      }

   }

   public final void update() {
      ++this.tickCount;
      if(this.tickCount > 2147483647) {
         this.tickCount = 0;
      }

      switch(stateFlag) {
      case 0:
         GameScreen.screenGraphics.setColor(16777215);
         GameScreen.screenGraphics.fillRect(0, 0, 240, 320);
         GameScreen.screenGraphics.drawImage(this.logoImage, (240 - this.logoImage.getWidth()) / 2, (320 - this.logoImage.getHeight()) / 2, 0);
         ++pageIndex;
         // The logo stays up for 50 frames, at least two seconds at 40 ms a frame, then the sound
         // prompt (state 9) opens with its first option selected.
         if(pageIndex == 50) {
            pageIndex = 0;
            GameScreen.game.menuScene.enterDialog((byte)0);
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
         this.drawMenuOptions();
         return;
      case 6:
         drawCredits();
         return;
      case 7:
      case 9:
         this.drawPanel();
         return;
      }

   }

   public final void onAction(int key) {}

   public final void handleInput(RandomUtil canvas) {
      // GameScreen.game and screenGraphics are shared statics; graphics stays null until the first
      // paint, which sets screenGraphics again every frame.
      GameScreen.game = canvas;
      GameScreen.screenGraphics = GameScreen.game.graphics;
   }

   public final void render() {
      GameScreen.game.clearImages();
      this.backgroundImage = null;
      this.listImage = null;
      this.arrowImage = null;
      this.highlightImage = null;
   }

   private void enterDialog(byte selection) {
      pendingList.removeAllElements();
      this.logoImage = null;
      pageIndex = 0;
      this.selection = selection;
      stateFlag = 9;
   }

   public final void loadLogo() {
      if(!BattleUnit.isLocked()) {
         try {
            this.logoImage = Image.createImage("/logo.png");
         } catch (IOException e) {
            e.printStackTrace();
         }

         pageIndex = 0;
         stateFlag = 0;
      }
   }

   private void handleMainKey(int key) {
      switch(key) {
      case -6:
      case -5:
         pageIndex = 0;
         switch(this.selection) {
         case 0:
            // new game
            GameScreen.normalLoop();
            // Order matters: item templates 0 to 3 first, then the starting items, party data, new
            // game data and chapter 0. loadSound only creates StoryScene.itemList when it is null,
            // so it appends to whatever the list already holds.
            loadSound(0);
            loadSound(1);
            loadSound(2);
            loadSound(3);
            addStartingItems();
            StoryScene.partyData = new PartyData();
            GameScreen.prepareNewGame(GameScreen.newGameData);
            GameScreen.game.manager.startChapter((short)0);
            GameScreen.game.viewController.enterWithMode(this, GameScreen.game.manager, (byte)1);
            return;
         case 1:
            loadRecords();
            this.selection = 0;
            stateFlag = 5;
            return;
         case 2:
            this.selection = 0;
            stateFlag = 7;
            return;
         case 3:
            stateFlag = 4;
            return;
         case 4:
            stateFlag = 6;
            return;
         case 5:
            GameScreen.game.exitRequested = true;
            return;
         default:
            return;
         }
      // Six entries, 0 to 5, wrapping at both ends.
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

   private void handleSubKey(int key) {
      switch(key) {
      case -7:
         // Back returns to the main menu with the cursor on entry 1, the one that opened this
         // list; the other screens do the same with their own entry.
         this.selection = 1;
         stateFlag = 3;
         return;
      case -6:
      case -5:
         GameScreen.normalLoop();
         // A flag of -1 marks an empty slot, so confirming it does nothing.
         if(recordFlags[this.selection] > -1) {
            GameScreen.loadSaveRecord(this.selection);
            GameScreen.game.viewController.enterWithMode(this, GameScreen.game.optionScene, (byte)0);
            return;
         }

         return;
      case -2:
         ++this.selection;
         this.selection = (byte)(this.selection % 3);
         return;
      case -1:
         // Adding 2 modulo 3 steps up without going negative: 0 becomes 2, 2 becomes 1.
         this.selection = (byte)(this.selection + 2);
         this.selection = (byte)(this.selection % 3);
         return;
      default:
         break;
      }

   }

   private void handleSoundKey(int key) {
      switch(key) {
      case -7:
         this.selection = 2;
         stateFlag = 3;
         return;
      case -6:
      case -5:
         // Entry 0 turns sound on, playing sound 0 only when it was off; entry 1 turns it off.
         // With two entries, up and down both just toggle.
         if(this.selection == 0) {
            if(!GameScreen.soundEnabled) {
               GameScreen.soundEnabled = true;
               playSound(0);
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
      switch(key) {
      case -7:
      case -6:
      case -5:
         this.selection = 3;
         stateFlag = 3;
         return;
      default:
         break;
      }

   }

   private void tryCheck(int key) {
      // While BattleUnit.isLocked() holds, no key leaves this screen.
      if(BattleUnit.isLocked()) {
         return;
      }
      switch(key) {
      case -7:
      case -6:
      case -5:
         this.selection = 4;
         stateFlag = 3;
         return;
      default:
         break;
      }
   }

   private void handleToggleKey(int key) {
      switch(key) {
      case -6:
      case -5:
         if(this.selection == 0) {
            if(!GameScreen.soundEnabled) {
               GameScreen.soundEnabled = true;
               playSound(0);
            }
         } else {
            GameScreen.soundEnabled = false;
            GameScreen.stopAllSounds();
         }

         // Unlike the sound settings screen, confirming here also leaves for the main menu with
         // the cursor on entry 1.
         this.selection = 1;
         stateFlag = 3;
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
      // Every slot reads as empty (-1) unless a record says otherwise, including on first run and
      // when the store cannot be opened.
      for(int index = 0; index < recordFlags.length; ++index) {
         recordFlags[index] = -1;
      }

      RecordStore store;
      try {
         store = RecordStore.openRecordStore("DR_DEVILDOM_RMS_GR", true);
         if(store.getNumRecords() == 0) {
            // first run: one empty record per save slot plus a settings record
            for(int slot = 0; slot < 3; ++slot) {
               byte[] empty;
               (empty = new byte[1])[0] = -1;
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
            // Record IDs start at 1, so slot n lives in record n + 1; record 4 is the settings
            // record.
            byte[] record = store.getRecord(slot + 1);
            recordFlags[slot] = record[0];
            if(record.length != 1) {
               // Bytes 1 to 4 hold a big-endian int stored one higher than the progress value.
               // Example: 00 00 01 05 is 261, giving 260.
               slotProgress[slot] = (record[1] << 24 | record[2] << 16 | record[3] << 8 | record[4] & 255) - 1;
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
      GameScreen.screenGraphics.setClip(0, 0, 240, 320);
      GameScreen.screenGraphics.drawImage(this.backgroundImage, 0, 0, 0);
      // The highlight strip moves 8 px every 4 frames, from x -200 to 272, repeating every 240
      // frames; its row in highlightImage steps through four 48 px frames. Example: frameCount 20
      // gives x -160 and frame 1, drawn at y 168.
      GameScreen.screenGraphics.setClip(-200 + GameScreen.game.frameCount / 4 % 60 * 8, 216, 185, 48);
      GameScreen.screenGraphics.drawImage(this.highlightImage, -200 + GameScreen.game.frameCount / 4 % 60 * 8, 216 - GameScreen.game.frameCount / 4 % 4 * 48, 0);
      GameScreen.screenGraphics.setColor(1601023);
      // The bar follows the 18 px row spacing, 20 px tall, starting at y 181 for entry 0.
      GameScreen.screenGraphics.setClip(0, 181 + 18 * this.selection, 240, 20);
      GameScreen.screenGraphics.fillRect(0, 181 + 18 * this.selection, 240, 20);
      GameScreen.screenGraphics.setClip(9, 298, 14, 18);
      GameScreen.screenGraphics.drawImage(this.arrowImage, 9, 298, 0);
      GameScreen.screenGraphics.setClip(217, 298, 14, 18);
      // The right clip starts 14 px into the image, so it shows image columns 14 to 27 while the
      // left clip shows columns 0 to 13.
      GameScreen.screenGraphics.drawImage(this.arrowImage, 203, 298, 0);

      for(int row = 0; row < 6; ++row) {
         GameScreen.screenGraphics.setClip(95, 185 + 18 * row, 49, 13);
         // The clip steps 18 px per row while the image steps 5 px, so row r shows the 13 px label
         // starting 13 * r px down listImage. Example: row 2 shows image rows 26 to 38.
         GameScreen.screenGraphics.drawImage(this.listImage, 95, 185 + 5 * row, 0);
      }

   }

   private void drawMenuOptions() {
      GameScreen.screenGraphics.setClip(0, 0, 240, 320);
      GameScreen.screenGraphics.drawImage(this.backgroundImage, 0, 0, 0);
      GameScreen.screenGraphics.setClip(-200 + GameScreen.game.frameCount / 4 % 60 * 8, 216, 185, 48);
      GameScreen.screenGraphics.drawImage(this.highlightImage, -200 + GameScreen.game.frameCount / 4 % 60 * 8, 216 - GameScreen.game.frameCount / 4 % 4 * 48, 0);
      GameScreen.screenGraphics.setClip(9, 298, 14, 18);
      GameScreen.screenGraphics.drawImage(this.arrowImage, 9, 298, 0);
      GameScreen.screenGraphics.setClip(217, 298, 14, 18);
      GameScreen.screenGraphics.drawImage(this.arrowImage, 203, 298, 0);

      drawSlots(selection);
   }

   private void drawPanel() {
      GameScreen.screenGraphics.setClip(0, 0, 240, 320);
      GameScreen.screenGraphics.drawImage(this.backgroundImage, 0, 0, 0);
      GameScreen.screenGraphics.setClip(-200 + GameScreen.game.frameCount / 4 % 60 * 8, 216, 185, 48);
      GameScreen.screenGraphics.drawImage(this.highlightImage, -200 + GameScreen.game.frameCount / 4 % 60 * 8, 216 - GameScreen.game.frameCount / 4 % 4 * 48, 0);
      GameScreen.screenGraphics.setColor(1601023);
      GameScreen.screenGraphics.setClip(0, 217 + 18 * this.selection, 240, 20);
      GameScreen.screenGraphics.fillRect(0, 217 + 18 * this.selection, 240, 20);
      GameScreen.screenGraphics.setClip(9, 298, 14, 18);
      GameScreen.screenGraphics.drawImage(this.arrowImage, 9, 298, 0);
      GameScreen.screenGraphics.setClip(217, 298, 14, 18);
      GameScreen.screenGraphics.drawImage(this.arrowImage, 203, 298, 0);

      for(int row = 0; row < 2; ++row) {
         GameScreen.screenGraphics.setClip(95, 221 + 18 * row, 49, 13);
         // Same strip as the main menu: the offset 221 - 143 = 78 is 6 * 13, so these two rows
         // show labels 6 and 7.
         GameScreen.screenGraphics.drawImage(this.listImage, 95, 143 + 5 * row, 0);
      }

   }

   private static void drawHelp() {
      GameScreen.screenGraphics.setColor(0);
      GameScreen.screenGraphics.fillRect(0, 0, 240, 320);
      GameScreen.screenGraphics.setColor(16777215);
      GameScreen.screenGraphics.setFont(DataTables.textFont);

      for(int line = 0; line < DataTables.listLines.length; ++line) {
         // Centres the block vertically, each line taking lineHeight + 1 px. Example: 10 lines of
         // height 15 start at y (320 - 160) / 2 = 80.
         GameScreen.screenGraphics.drawString(DataTables.listLines[line], StoryScene.textOffsetX, (320 - DataTables.listLines.length * (DataTables.lineHeight + 1)) / 2 + line * (DataTables.lineHeight + 1), 0);
      }

   }

   private static void drawCredits() {
      GameScreen.screenGraphics.setColor(0);
      GameScreen.screenGraphics.fillRect(0, 0, 240, 320);
      GameScreen.screenGraphics.setColor(16777215);
      GameScreen.screenGraphics.setFont(DataTables.textFont);

      for(int line = 0; line < DataTables.creditLines.length; ++line) {
         // Anchor 17 is HCENTER | TOP, so lines are centred on x 120; they start lineHeight + 2 px
         // above the middle and step lineHeight + 4 px.
         GameScreen.screenGraphics.drawString(DataTables.creditLines[line], 120, 160 - (DataTables.lineHeight + 2) + line * (DataTables.lineHeight + 4), 17);
      }

   }

   public static void loadSound(int index) {
      // Builds one fixed ItemEntry template per index 0 to 5 and appends it; any other index
      // appends nothing. Each call appends again, so repeated calls leave duplicates.
      if(StoryScene.itemList == null) {
         StoryScene.itemList = new Vector();
      }

      ItemEntry item = new ItemEntry();
      switch(index) {
      case 0:
         item.id = 0;
         item.type = 0;
         item.subtype = 0;
         item.iconId = 28;
         item.stack = 1;
         item.atkBonus = 9999;
         item.defBonus = 9999;
         item.magBonus = 9999;
         item.spdBonus = 9999;
         item.lckBonus = 9999;
         item.resBonus = 9999;
         item.hitBonus = 9999;
         item.targetCount = 5;
         item.targetType = 2;
         item.effectValue = 0;
         item.animationId = 13;
         item.costValue = 2;
         item.elementType = 1;
         item.weaponKind = 12;
         item.equipFlag = 2;
         StoryScene.itemList.addElement(item);
         break;
      case 1:
         item.id = 1;
         item.type = 1;
         item.subtype = 1;
         item.iconId = 23;
         item.stack = 1;
         item.atkBonus = 9999;
         item.defBonus = 9999;
         item.magBonus = 9999;
         item.spdBonus = 9999;
         item.lckBonus = 9999;
         item.resBonus = 9999;
         item.hitBonus = 15;
         item.targetCount = 3;
         item.targetType = 3;
         item.effectValue = 15;
         item.animationId = 4;
         item.costValue = 12;
         item.elementType = 3;
         item.weaponKind = -1;
         item.equipFlag = 1;
         StoryScene.itemList.addElement(item);
         break;
      case 2:
         item.id = 2;
         item.type = 2;
         item.subtype = 2;
         item.iconId = 24;
         item.stack = 1;
         item.atkBonus = 9999;
         item.defBonus = 9999;
         item.magBonus = 9999;
         item.spdBonus = 9999;
         item.lckBonus = 9999;
         item.resBonus = 9999;
         item.hitBonus = 9999;
         item.targetCount = 4;
         item.targetType = 1;
         item.effectValue = 5;
         item.animationId = 13;
         item.costValue = 14;
         item.elementType = 12;
         item.weaponKind = -1;
         item.equipFlag = 1;
         StoryScene.itemList.addElement(item);
         break;
      case 3:
         item.id = 3;
         item.type = 3;
         item.subtype = 3;
         item.iconId = 25;
         item.stack = 1;
         item.atkBonus = 9999;
         item.defBonus = 9999;
         item.magBonus = 9999;
         item.spdBonus = 9999;
         item.lckBonus = 9999;
         item.resBonus = 9999;
         item.hitBonus = 9999;
         item.targetCount = 3;
         item.targetType = 1;
         item.effectValue = 7;
         item.animationId = 6;
         item.costValue = 14;
         item.elementType = 12;
         item.weaponKind = -1;
         item.equipFlag = 1;
         StoryScene.itemList.addElement(item);
         break;
      case 4:
         item.id = 4;
         item.type = 4;
         item.subtype = 4;
         item.iconId = 26;
         item.stack = 2;
         item.atkBonus = 9999;
         item.defBonus = 9999;
         item.magBonus = 9999;
         item.spdBonus = 9999;
         item.lckBonus = 9999;
         item.resBonus = 9999;
         item.hitBonus = 25;
         item.targetCount = 4;
         item.targetType = 2;
         item.effectValue = 29;
         item.animationId = 14;
         item.costValue = 8;
         item.elementType = -1;
         item.weaponKind = -1;
         item.equipFlag = 1;
         StoryScene.itemList.addElement(item);
         break;
      case 5:
         item.id = 5;
         item.type = 5;
         item.subtype = 5;
         item.iconId = 27;
         item.stack = 3;
         item.atkBonus = 65;
         item.defBonus = 40;
         item.magBonus = 60;
         item.spdBonus = 58;
         item.lckBonus = 50;
         item.resBonus = 50;
         item.hitBonus = 15;
         item.targetCount = 3;
         item.targetType = 3;
         item.effectValue = 11;
         item.animationId = 9;
         item.costValue = 10;
         item.elementType = -1;
         item.weaponKind = -1;
         item.equipFlag = 1;
         StoryScene.itemList.addElement(item);
         break;
      default:
         break;
      }
   }

   private static void addStartingItems() {
      // Adds item id 2 three times.
      for(int count = 0; count < 3; ++count) {
         StoryScene.addItem((short)2);
      }

   }
}
