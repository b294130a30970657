/*
 * Provides the shared base for the game's screens: the contract that subclasses fill in (init, key
 * press and release, paint, quit), static caches for UI images, portraits, event sprites and MIDI
 * players, loading of a saved game from the record store, and drawing helpers for framed panels,
 * unit stat panels, the save slot list and numbers made from digit strips. Every helper draws
 * through the static Graphics screen, and the panel helpers index uiImages without checks, so
 * screen must be set and loadUiImages run before they are called. loadSaveRecord reads one record
 * in a fixed byte order and writes straight into StoryScene, Npc and game.battle state, building
 * the map partway through the stream. All players live in one static array, and playMusic keeps at
 * most one track open at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Base for screens. It holds shared static images, sounds, save loading and drawing helpers, and
 * subclasses supply init and quit (the screen is entered and left), paint, and key handling.
 */
public abstract class GameScreen {
    /**
     * The running game object; loadSaveRecord reaches storyScene and battle through it, so it must
     * be set before a save is loaded.
     */
    public static RandomUtil game;
    /**
     * Shared Graphics target for the panel and slot helpers; they change its clip and font and
     * leave them changed, so later drawing must set its own clip.
     */
    public static Graphics screen;
    public byte state;
    public int frameCount;
    public Vector pendingList;
    /**
     * These values are copied from RandomUtil when this class is initialized. Later changes to RandomUtil's
     * fields are not seen here. Example: a width of 240 gives halfWidth 120.
     */
    public static int screenWidth = RandomUtil.screenWidth;
    public static int screenHeight = RandomUtil.screenHeight;
    public static int halfWidth = screenWidth / 2;
    /**
     * Filled from the first byte of a save record by loadSaveRecord; drawSlots reads each slot's
     * stage from SaveSlots instead.
     */
    public static byte stage = 0;
    /**
     * Filled from the second byte of a save record.
     */
    public static byte saveMinor = 0;
    /**
     * Null until loadUiImages fills it; the drawing helpers index it directly, so calling them
     * first throws.
     */
    public static Image[] uiImages = null;
    /**
     * Portrait cache indexed by spriteId and filled lazily, for example by loadSaveRecord for
     * party units; with 29 entries, a spriteId of 29 or more throws.
     */
    public static Image[] headImages = new Image[29];
    /** Speaker names of the portraits in headImages, matched by the dialog window. */
    public static String[] headNames = {
        "村長", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "青蘿", "石岳", "白芷", "", "", "凌風",
    };
    /** Text line height in pixels; the dialog window also takes it as a character's width. */
    public static final int lineHeight = 14;
    public static Image backgroundImage = null;
    public static Sprite beCureSprite;
    public static Sprite deathSprite;
    public static boolean soundEnabled;
    public static byte currentMusic = -1;
    public static byte category;
    public byte sceneType;
    public static EventData currentEvents = null;
    /**
     * sounds is sized from this value once, at class initialization, and stopAllSounds loops up to
     * it, so the two must agree.
     */
    public static int maxSounds = 12;
    /**
     * One player per sound index, created on demand by loadSound from the MIDI file named after
     * the index.
     */
    public static Player[] sounds = new Player[maxSounds];
    /**
     * Index of the player that playMusic last set up, or -1 when none; playMusic closes and drops
     * that player before it starts another.
     */
    public static int playingIndex = -1;


    public abstract void init(RandomUtil game);
    
    public abstract void keyPressed(int key);
    public abstract void quit();
    public abstract void paint();
    public abstract void keyReleased(int key);

    /**
     * Each of the 34 UI images is read from the same packed file at its own offset from
     * DataTables.uiImageOffsets. Later calls do nothing while uiImages is non-null. An entry whose
     * read fails stays null, because loadImage returns null on error.
     */
    public static void loadUiImages() {
        if (uiImages == null) {
            uiImages = new Image[34];
            for (int i = 0; i < uiImages.length; i++) {
                uiImages[i] = loadImage("/normalUI/n.bin", DataTables.uiImageOffsets[i]);
            }
        }
    }

    /**
     * Each sprite pairs a .sprite description with an image stored at offset 0 of the matching
     * .bin file. Both are reloaded and replaced on every call.
     */
    public static void loadEventSprites() {
        beCureSprite = new Sprite("/eventSpx/beCure.sprite", loadImage("/eventSpx/beCure.bin", 0L));
        deathSprite = new Sprite("/eventSpx/death.sprite", loadImage("/eventSpx/death.bin", 0L));
    }

    /**
     * The previous EventData is dropped and replaced by one built for eventId.
     */
    public static void loadEventBlock(int eventId) {
        currentEvents = new EventData(eventId);
    }

    /**
     * Sets category to a value from 1 to 5 for the listed map ids. Any id without an assignment,
     * including those listed just above default, leaves category as it was. Example: mapId 13 sets
     * 2, while mapId 2 keeps whatever the last call set.
     */
    public static void classifyCategory(int mapId) {
        switch (mapId) {
            case 0:
            case 1:
            case 4:
            case 5:
                category = 1;
                break;
            case 2:
            case 3:
            case 6:
            case 8:
            case 10:
            case 11:
            case 15:
            case 16:
            case 17:
            case 19:
            case 21:
            case 22:
            case 25:
            case 27:
            case 28:
            default:
                break;
            case 7:
            case 9:
                category = 3;
                break;
            case 12:
            case 13:
            case 14:
                category = 2;
                break;
            case 18:
            case 20:
            case 23:
            case 24:
            case 26:
                category = 4;
                break;
            case 29:
                category = 5;
                break;
        }
    }

    /**
     * Returns false when the store is missing or empty, when the slot has no record, or when
     * reading fails. On success it has replaced StoryScene.player and StoryScene.roles, appended
     * to StoryScene.medicine and game.battle.units, overwritten the Npc arrays and entered the
     * saved map. The order of the reads below is the save format itself.
     */
    public static boolean loadSaveRecord(int slot) {
        byte[] recordData;
        try {
            // Passing false means the store is not created when absent; a missing store throws
            // RecordStoreException, which returns false.
            RecordStore rs = RecordStore.openRecordStore("DR_DEVILDOM_RMS_GR", false);
            System.out.println("rs.length:" + rs.getNumRecords());
            // A store that exists but holds no records counts as having no save, and it is closed
            // before returning.
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return false;
            }
            // RMS record IDs start at 1, so slot (0-based) is stored in record slot + 1. Slot 0
            // reads record 1.
            try {
                recordData = rs.getRecord(slot + 1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
            // Covers both a missing store and a slot with no record, since an invalid record id is
            // also a RecordStoreException.
            return false;
        }
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordData);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        // The player is replaced before any field is read, so a failed read leaves a partly filled
        // PlayerData and returns false.
        StoryScene.player = new PlayerData();
        try {
            // The header is stage byte, minor byte, progress byte, tile short, facing byte and map
            // id byte, so 7 bytes in all.
            stage = dataInputStream.readByte();
            saveMinor = dataInputStream.readByte();
            StoryScene.player.progress = dataInputStream.readByte();
            System.out.println("m_sMissionID:" + StoryScene.player.progress);
            StoryScene.player.tileIndex = dataInputStream.readShort();
            System.out.println("m_sMapItemIndex:" + StoryScene.player.tileIndex);
            StoryScene.player.facing = dataInputStream.readByte();
            // Only the map id is read here; the map itself is built from it below.
            StoryScene.currentMap.mapId = dataInputStream.readByte();
            StoryScene.roles = new Vector();
            // Each role record is 28 bytes: five bytes, seven shorts, three bytes, five skill
            // bytes and a skill count. The count is a signed byte, so a negative value reads no
            // roles.
            byte roleCount = dataInputStream.readByte();
            for (int s = 0; s < roleCount; ++s) {
                RoleRecord role = new RoleRecord();
                role.roleId = dataInputStream.readByte();
                role.nameImgIndex = dataInputStream.readByte();
                role.headImgIndex = dataInputStream.readByte();
                role.spxIndex = dataInputStream.readByte();
                role.level = dataInputStream.readByte();
                role.exp = dataInputStream.readShort();
                role.maxHp = dataInputStream.readShort();
                role.maxMp = dataInputStream.readShort();
                role.phyAttack = dataInputStream.readShort();
                role.magAttack = dataInputStream.readShort();
                role.phyDefend = dataInputStream.readShort();
                role.magDefend = dataInputStream.readShort();
                role.doubleRate = dataInputStream.readByte();
                role.moveStrength = dataInputStream.readByte();
                role.element = dataInputStream.readByte();
                role.skill0 = dataInputStream.readByte();
                role.skill1 = dataInputStream.readByte();
                role.skill2 = dataInputStream.readByte();
                role.skill3 = dataInputStream.readByte();
                role.skill4 = dataInputStream.readByte();
                role.skillNums = dataInputStream.readByte();
                StoryScene.roles.addElement(role);
            }
            // Unlike roles, medicine is reused when it already exists, so the loaded
            // entries are appended to whatever it holds.
            short medicineCount = dataInputStream.readShort();
            if (StoryScene.medicine == null) {
                StoryScene.medicine = new Vector();
            }
            for (int s = 0; s < medicineCount; ++s) {
                BagEntry medicineData = new BagEntry();
                medicineData.itemId = dataInputStream.readShort();
                medicineData.count = dataInputStream.readByte();
                StoryScene.medicine.addElement(medicineData);
            }
            // The number of booleans and shorts read here comes from the current lengths of
            // Npc.alive and Npc.target. Changing either array's length shifts every
            // later field in an existing save.
            for (int s = 0; s < Npc.alive.length; ++s) {
                Npc.alive[s] = dataInputStream.readBoolean();
            }
            for (int s = 0; s < Npc.target.length; ++s) {
                Npc.target[s] = dataInputStream.readShort();
            }
            // The map is loaded before moveTo so the saved tileIndex refers to the loaded map.
            // This happens partway through the stream, before the battle data is read. Building
            // the map first puts the player on its default tile, so the saved tile is kept aside.
            short savedTile = StoryScene.player.tileIndex;
            game.storyScene.enterMap(StoryScene.currentMap.mapId);
            StoryScene.player.moveTo(savedTile, (byte) 0);
            // A loaded battle always resumes on the player's turn, whichever side was acting when
            // the save was written.
            BattleScene.playerTurn = true;
            // The battle section is an int round number and an int unit count. Each unit then has
            // three ints (tileX, tileY, roleId), a side byte and an int state, which is 17 bytes
            // before the side-specific part.
            game.battle.roundNum = dataInputStream.readInt();
            int unitCount = dataInputStream.readInt();
            // As with medicine, an existing units Vector is reused, so loaded units are appended
            // to any already present.
            if (game.battle.units == null) {
                game.battle.units = new Vector();
            }
            for (int s = 0; s < unitCount; ++s) {
                int tileX = dataInputStream.readInt();
                int tileY = dataInputStream.readInt();
                int roleId = dataInputStream.readInt();
                // Enemy records end after 4 more bytes (21 bytes in all); other sides carry 31
                // more bytes (48 in all). Any side other than the enemy value is read as a party
                // unit.
                byte side = dataInputStream.readByte();
                BattleUnit battleUnit = new BattleUnit(tileX, tileY, roleId, side);
                battleUnit.state = dataInputStream.readInt();
                // enemy units only store their current hp and mp
                if (side == BattleUnit.sideEnemy) {
                    battleUnit.hp = dataInputStream.readShort();
                    battleUnit.mp = dataInputStream.readShort();
                } else {
                    // Party units carry their full stat block and five extra bytes in
                    // skills.
                    battleUnit.headImgIndex = dataInputStream.readByte();
                    battleUnit.nameImgIndex = dataInputStream.readByte();
                    battleUnit.spriteId = dataInputStream.readByte();
                    battleUnit.level = dataInputStream.readByte();
                    battleUnit.exp = dataInputStream.readShort();
                    battleUnit.hp = dataInputStream.readShort();
                    battleUnit.mp = dataInputStream.readShort();
                    battleUnit.maxHp = dataInputStream.readShort();
                    battleUnit.maxMp = dataInputStream.readShort();
                    battleUnit.attack = dataInputStream.readShort();
                    battleUnit.magic = dataInputStream.readShort();
                    battleUnit.defense = dataInputStream.readShort();
                    battleUnit.magicDefense = dataInputStream.readShort();
                    battleUnit.critRate = dataInputStream.readByte();
                    battleUnit.moveStrength = dataInputStream.readByte();
                    battleUnit.elementType = dataInputStream.readByte();
                    // The skill array is always allocated with five entries; skillNums is stored
                    // separately after them.
                    battleUnit.skills = new byte[5];
                    battleUnit.skills[0] = dataInputStream.readByte();
                    battleUnit.skills[1] = dataInputStream.readByte();
                    battleUnit.skills[2] = dataInputStream.readByte();
                    battleUnit.skills[3] = dataInputStream.readByte();
                    battleUnit.skills[4] = dataInputStream.readByte();
                    battleUnit.skillNums = dataInputStream.readByte();
                    // The fight sprite and portrait are loaded only when their cache slot, keyed
                    // by spriteId, is still empty, so units sharing a sprite load it once.
                    if (FightSprites.sprites[battleUnit.spriteId] == null) {
                        FightSprites.sprites[battleUnit.spriteId] = new Sprite("/npcSpx/" + battleUnit.spriteId + ".sprite", loadImage("/npcSpx/" + battleUnit.spriteId + ".bin", 0L));
                    }
                    if (headImages[battleUnit.spriteId] == null) {
                        headImages[battleUnit.spriteId] = loadImage("/head/" + battleUnit.spriteId + ".bin", 0L);
                    }
                }
                game.battle.units.addElement(battleUnit);
            }
            // Any bytes left after the last unit are ignored.
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

  
    /**
     * Draws a bordered frame of frameWidth by frameHeight at frameX, frameY, with drawType
     * selecting the background image (0 or 1 in the callers). It assumes the frame is at least 18
     * wide and 16 tall so that the edge lengths stay positive.
     */
    public static void drawPanel(final int drawType, final int frameX, final int frameY, final int frameWidth, final int frameHeight) {
        screen.setClip(frameX, frameY, frameWidth, frameHeight);
        // The background image is repeated every 49 px down the frame. Example: frameHeight 54
        // gives 54/49 = 1, so copies are drawn at frameY and frameY+49, and the clip cuts the
        // second copy off at 54.
        for (int i = 0; i <= frameHeight / 49; ++i) {
            screen.drawImage(uiImages[drawType], frameX, frameY + 49 * i, 0);
        }
        // The border is layered in three colours from the outer edge inward. Horizontal edges stop
        // 9 px short of each end and vertical edges stop 8 px short, which leaves 9×8 corners for
        // the corner image.
        screen.setColor(0x76934d);
        screen.fillRect(frameX + 9, frameY, frameWidth - 18, 1);
        screen.fillRect(frameX + 9, frameY + frameHeight - 1, frameWidth - 18, 1);
        screen.fillRect(frameX, frameY + 8, 1, frameHeight - 16);
        screen.fillRect(frameX + 3, frameY + 8, 2, frameHeight - 16);
        screen.fillRect(frameX + frameWidth - 1, frameY + 8, 1, frameHeight - 16);
        screen.fillRect(frameX + frameWidth - 4, frameY + 8, 2, frameHeight - 16);
        screen.setColor(0x52683d);
        screen.fillRect(frameX + 9, frameY + 1, frameWidth - 18, 2);
        screen.fillRect(frameX + 9, frameY + frameHeight - 3, frameWidth - 18, 2);
        screen.fillRect(frameX + 1, frameY + 8, 2, frameHeight - 16);
        screen.fillRect(frameX + frameWidth - 3, frameY + 8, 2, frameHeight - 16);
        screen.setColor(0x000b00);
        screen.fillRect(frameX + 9, frameY + 3, frameWidth - 18, 1);
        screen.fillRect(frameX + 9, frameY + frameHeight - 4, frameWidth - 18, 1);
        screen.fillRect(frameX + 5, frameY + 8, 1, frameHeight - 16);
        screen.fillRect(frameX + frameWidth - 6, frameY + 8, 1, frameHeight - 16);
        // Each corner is a 9×8 clip window over uiImages[8]. The image is drawn at a different
        // offset for each corner, so a different part of it shows; the top-left corner shows the
        // image's origin.
        screen.setClip(frameX, frameY, 9, 8);
        screen.drawImage(uiImages[8], frameX, frameY, 0);
        screen.setClip(frameX, frameY + frameHeight - 8, 9, 8);
        screen.drawImage(uiImages[8], frameX - 26, frameY + frameHeight - 13, 0);
        screen.setClip(frameX + frameWidth - 9, frameY, 9, 8);
        screen.drawImage(uiImages[8], frameX + frameWidth - 26, frameY, 0);
        screen.setClip(frameX + frameWidth - 9, frameY + frameHeight - 8, 9, 8);
        // The clip is left at the bottom-right corner window, so anything drawn next without a new
        // setClip is cut to those 9×8 pixels.
        screen.drawImage(uiImages[8], frameX + frameWidth - 52, frameY + frameHeight - 13, 0);
    }

    /**
     * Uses fixed 240×320 coordinates. Party units are drawn in a bottom-left panel and enemies
     * in a top-right panel. A null unit, or a unit on any other side, draws nothing.
     */
    public final void drawUnitPanel(final BattleUnit unit) {
        screen.setFont(DataTables.font);
        if (unit != null) {
            if (unit.side == BattleUnit.sideFriendly) {
                // The friendly panel is 165 wide, as tall as uiImages[0], and sits flush with the
                // bottom of a 320-pixel screen.
                drawPanel(0, 0, 320 - uiImages[0].getHeight(), 165, uiImages[0].getHeight());
               
                screen.setClip(0, 0, 240, 320);
                screen.drawImage(headImages[unit.spriteId], 10, 276, 20);
            
	            // uiImages[7] stacks 29 rows of names vertically, and the clip shows one row of
	            // height/29. Shifting the image up 15 px per spriteId brings row spriteId into the
	            // window, so the rows are taken to be 15 px tall.
	            screen.setClip(55, 276, uiImages[7].getWidth(), uiImages[7].getHeight() / 29);
	            screen.drawImage(uiImages[7], 55, 276 - 15 * unit.spriteId, 20);
                
	            screen.setClip(35, 301, 13, 13);
	            // Element icons sit side by side, 13 px each, in uiImages[14]. Example:
	            // elementType 2 draws the image at x 9, so pixels 26 to 38 of it fill the window
	            // at 35.
	            screen.drawImage(uiImages[14], 35 - unit.elementType * 13, 301, 0);
               
	            screen.setClip(0, 0, 240, 320);
	            // The level label's x is built from the portrait width, the gaps and the name
	            // strip width, so this layout moves if those images change size.
	            screen.drawImage(uiImages[3], 8 + headImages[unit.spriteId].getWidth() + 5 + uiImages[7].getWidth(), 320 - uiImages[0].getHeight() + 5 + 2, 20);
	            drawNumberCentered(unit.level, 8 + headImages[unit.spriteId].getWidth() + 5 + uiImages[7].getWidth() + uiImages[3].getWidth() + 4, 320 - uiImages[0].getHeight() + 6 + 2, 0, uiImages[5], screen);

	            // The clip keeps only the left half of uiImages[2] visible for the HP bar.
	            screen.setClip(10 + headImages[unit.spriteId].getWidth() + 5, 320 - uiImages[0].getHeight() + 5 + uiImages[7].getHeight() / 29 + 1, uiImages[2].getWidth() / 2, uiImages[2].getHeight());
	            screen.drawImage(uiImages[2], 10 + headImages[unit.spriteId].getWidth() + 5, 320 - uiImages[0].getHeight() + 5 + uiImages[7].getHeight() / 29 + 1, 20);
	            // HP is right-aligned to end at x 104, the separator uiImages[4] goes at 106, and
	            // the maximum starts at 118.
	            drawNumberLeft(unit.hp, 104, 293, 0, uiImages[5], screen);
	            screen.setClip(0, 0, 240, 320);
	            screen.drawImage(uiImages[4], 106, 293, 20);
	            drawNumber(unit.maxHp, 118, 293, 0, uiImages[5], screen);

	            screen.setClip(10 + headImages[unit.spriteId].getWidth() + 5, 320 - uiImages[0].getHeight() + 5 + uiImages[7].getHeight() / 29 + 1 + uiImages[2].getHeight() + 2, uiImages[2].getWidth() / 2, uiImages[2].getHeight());
	            // The image is drawn half its width left of the clip, so the MP bar shows the
	            // right half of uiImages[2].
	            screen.drawImage(uiImages[2], 10 + headImages[unit.spriteId].getWidth() + 5 - uiImages[2].getWidth() / 2, 320 - uiImages[0].getHeight() + 5 + uiImages[7].getHeight() / 29 + 1 + uiImages[2].getHeight() + 2, 20);
	            // MP numbers use the digit strip uiImages[6]; HP numbers use uiImages[5].
	            drawNumberLeft(unit.mp, 104, 305, 0, uiImages[6], screen);
	            screen.setClip(0, 0, 240, 320);
	            screen.drawImage(uiImages[33], 106, 305, 20);
	            drawNumber(unit.maxMp, 118, 305, 0, uiImages[6], screen);
            } else if (unit.side == BattleUnit.sideEnemy) {
                // The enemy panel spans x 75 to 240 at the top and uses background image 1.
                drawPanel(1, 75, 0, 165, uiImages[0].getHeight());

                screen.setClip(0, 0, 240, 320);
	            screen.drawImage(headImages[unit.spriteId], 191, 5, 20);
                
	            screen.setClip(10 + headImages[unit.spriteId].getWidth() + 5 + 40, 4, uiImages[7].getWidth(), uiImages[7].getHeight() / 29);
	            screen.drawImage(uiImages[7], 10 + headImages[unit.spriteId].getWidth() + 5 + 40, 4 - 15 * unit.spriteId, 20);
               
	            screen.setClip(216, 30, 13, 13);
	            screen.drawImage(uiImages[14], 216 - unit.elementType * 13, 30, 0);
               
	            screen.setClip(0, 0, 240, 320);
	            screen.drawImage(uiImages[3], 8 + headImages[unit.spriteId].getWidth() + 5 + uiImages[7].getWidth() + 40, 6, 20);
	            drawNumberCentered(unit.level, 8 + headImages[unit.spriteId].getWidth() + 5 + uiImages[7].getWidth() + uiImages[3].getWidth() + 4 + 40, 7, 0, uiImages[5], screen);
                
	            screen.setClip(87, 20, uiImages[2].getWidth() / 2, uiImages[2].getHeight());
	            screen.drawImage(uiImages[2], 87, 20, 20);
	            drawNumberLeft(unit.hp, 144, 21, 0, uiImages[5], screen);
	            screen.setClip(0, 0, 240, 320);
	            screen.drawImage(uiImages[4], 146, 21, 20);
	            drawNumber(unit.maxHp, 160, 21, 0, uiImages[5], screen);
	            screen.setClip(87, 32, uiImages[2].getWidth() / 2, uiImages[2].getHeight());
	            // Here the image is drawn 22 px left of its clip at 87, so a different part of
	            // uiImages[2] fills the MP window than fills the HP window above it.
	            screen.drawImage(uiImages[2], 65, 32, 20);
	            drawNumberLeft(unit.mp, 144, 33, 0, uiImages[6], screen);
	            screen.setClip(0, 0, 240, 320);
	            screen.drawImage(uiImages[33], 146, 33, 20);
	            drawNumber(unit.maxMp, 160, 33, 0, uiImages[6], screen);
            }
        }
    }

    /**
     * Draws two full-width 240×49 panels, bottomUnit's at y 271 on background 0 and topUnit's at
     * the top on background 1. It uses the same element and digit layout as drawUnitPanel but with
     * more fixed coordinates, and unlike drawUnitPanel it requires both units to be non-null.
     */
    public final void drawFightStatus(final BattleUnit bottomUnit, final BattleUnit topUnit) {
        drawPanel(0, 0, 271, 240, 49);

        screen.setClip(0, 0, 240, 320);
        screen.drawImage(headImages[bottomUnit.spriteId], 10, 276, 20);
        
        // The name window is fixed at 57×15 to match the 15-pixel rows of uiImages[7].
        screen.setClip(55, 275, 57, 15);
        screen.drawImage(uiImages[7], 55, 275 - bottomUnit.spriteId * 15, 20);
       
        screen.setClip(35, 301, 13, 13);
        screen.drawImage(uiImages[14], 35 - bottomUnit.elementType * 13, 301, 0);
       
        screen.setClip(0, 0, 240, 320);
        screen.drawImage(uiImages[3], 110, 278, 20);
        drawNumberCentered(bottomUnit.level, 135, 279, 0, uiImages[5], screen);
        
        screen.setClip(55, 320 - uiImages[0].getHeight() + 5 + uiImages[7].getHeight() / 29 + 1, uiImages[2].getWidth() / 2, uiImages[2].getHeight());
        screen.drawImage(uiImages[2], 55, 320 - uiImages[0].getHeight() + 5 + uiImages[7].getHeight() / 29 + 1, 20);
        drawNumberLeft(bottomUnit.hp, 104, 293, 0, uiImages[5], screen);
        screen.setClip(0, 0, 240, 320);
        screen.drawImage(uiImages[4], 106, 293, 20);
        drawNumber(bottomUnit.maxHp, 118, 293, 0, uiImages[5], screen);

        screen.setClip(10 + headImages[bottomUnit.spriteId].getWidth() + 5, 320 - uiImages[0].getHeight() + 5 + uiImages[7].getHeight() / 29 + 1 + uiImages[2].getHeight() + 2, uiImages[2].getWidth() / 2, uiImages[2].getHeight());
        screen.drawImage(uiImages[2], 10 + headImages[bottomUnit.spriteId].getWidth() + 5 - uiImages[2].getWidth() / 2, 320 - uiImages[0].getHeight() + 5 + uiImages[7].getHeight() / 29 + 1 + uiImages[2].getHeight() + 2, 20);
        drawNumberLeft(bottomUnit.mp, 104, 305, 0, uiImages[6], screen);
        screen.setClip(0, 0, 240, 320);
        screen.drawImage(uiImages[33], 106, 305, 20);
        drawNumber(bottomUnit.maxMp, 118, 305, 0, uiImages[6], screen);

        drawPanel(1, 0, 0, 240, 49);
        
        screen.setClip(0, 0, 240, 320);
        screen.drawImage(headImages[topUnit.spriteId], 191, 5, 20);
       
        screen.setClip(95, 4, 57, 15);
        screen.drawImage(uiImages[7], 95, 4 - topUnit.spriteId * 15, 20);
        
        screen.setClip(216, 30, 13, 13);
        screen.drawImage(uiImages[14], 216 - topUnit.elementType * 13, 30, 0);
        
        screen.setClip(0, 0, 240, 320);
        screen.drawImage(uiImages[3], 150, 6, 20);
        drawNumberCentered(topUnit.level, 175, 7, 0, uiImages[5], screen);

        screen.setClip(87, 20, uiImages[2].getWidth() / 2, uiImages[2].getHeight());
        screen.drawImage(uiImages[2], 87, 20, 20);
        drawNumberLeft(topUnit.hp, 144, 21, 0, uiImages[5], screen);
        screen.setClip(0, 0, 240, 320);
        screen.drawImage(uiImages[4], 146, 21, 20);
        drawNumber(topUnit.maxHp, 160, 21, 0, uiImages[5], screen);
        screen.setClip(87, 32, uiImages[2].getWidth() / 2, uiImages[2].getHeight());
        screen.drawImage(uiImages[2], 65, 32, 20);
        drawNumberLeft(topUnit.mp, 144, 33, 0, uiImages[6], screen);
        screen.setClip(0, 0, 240, 320);
        screen.drawImage(uiImages[33], 146, 33, 20);
        drawNumber(topUnit.maxMp, 160, 33, 0, uiImages[6], screen);
    }

    /**
     * Draws three stacked 160×54 slot panels starting at y 81. The selected slot gets background 1
     * and one text colour, the others background 0 and another. Example: slot 2 sits at y 81+108 =
     * 189.
     */
    public final void drawSlots(final int selected) {
        screen.setFont(DataTables.font);
        for (int i = 0; i < 3; ++i) {
            if (selected == i) {
                drawPanel(1, 40, 81 + 54 * i, 160, 54);
                screen.setColor(0x3dff43);
            } else {
                drawPanel(0, 40, 81 + 54 * i, 160, 54);
                screen.setColor(0x3dd5ff);
            }

            screen.setClip(40, 81 + 54 * i, 160, 54);
            // A negative stage marks an empty slot, drawn as one line centred on the panel's
            // middle. Otherwise two lines are drawn, above and below the middle, both looked up by
            // stage, so stage must index DataTables.chapterNumbers and chapterTitles.
            if (SaveSlots.slotStages[i] < 0) {
                // Anchor 17 is TOP|HCENTER, so the text is centred on x 120, the middle of the
                // panel's span from 40 to 200.
                screen.drawString("空", 120, 81 + 54 * i + 27 - DataTables.fontHeight / 2, 17);
            } else {
                screen.drawString("第" + DataTables.chapterNumbers[SaveSlots.slotStages[i]] + "回", 120, 81 + 54 * i + 26 - DataTables.fontHeight, 17);
                screen.drawString(DataTables.chapterTitles[SaveSlots.slotStages[i]], 120, 81 + 54 * i + 28, 17);
            }
        }
    }

    /**
     * Draws value right-aligned so that the last digit ends at x, working from the ones digit
     * leftward. The strip holds ten cells: digits 1 to 9 in cells 0 to 8 and 0 in cell 9. Example:
     * value 42 with 7-px cells and spacing 0 draws the 2 in a window at x-7, with the image at
     * x-14 so cell 1 shows, and then the 4 at x-14. Negative values draw nothing.
     */
    public static void drawNumberLeft(final int value, final int x, final int y, final int spacing, final Image image, final Graphics graphics) {
        final int digitWidth = image.getWidth() / 10;
        final int height = image.getHeight();
        int rest = value;
        int digitX = x;
        if (value == 0) {
            // Zero goes in a window at x-6 regardless of digitWidth, unlike the other digits,
            // which step by digitWidth.
            graphics.setClip(x - 6, y, digitWidth, height);
            graphics.drawImage(image, x - 6 - 9 * digitWidth, y, 20);
        }
        while (rest > 0) {
            final int mod = rest % 10;
            rest /= 10;
            digitX -= digitWidth + spacing;
            graphics.setClip(digitX, y, digitWidth, height);
            if (mod != 0) {
                graphics.drawImage(image, digitX - (mod - 1) * digitWidth, y, 20);
            } else {
                graphics.drawImage(image, digitX - 9 * digitWidth, y, 20);
            }
        }
    }

    /**
     * Left-aligned counterpart of drawNumberLeft using the same strip order. Example: value 305,
     * 7-px cells, x 118. It starts at 139; the 5 goes at 132 with the image at 104, the 0 at 125
     * with the image at 62, and the 3 at 118 with the image at 104.
     */
    public static void drawNumber(final int value, final int x, final int y, final int spacing, final Image image, final Graphics graphics) {
        final int digitWidth = image.getWidth() / 10;
        final int height = image.getHeight();
        final int digitCount = countDigits(value);
        int rest = value;
        int digitX = x;
        if (value == 0) {
            graphics.setClip(x, y, digitWidth, height);
            graphics.drawImage(image, x - 9 * digitWidth, y, 0);
        }
        // The start ignores spacing, so with a spacing s the leftmost digit begins at x minus
        // digitCount times s, not at x.
        digitX = x + digitCount * digitWidth;
        while (rest > 0) {
            final int mod = rest % 10;
            rest /= 10;
            digitX -= digitWidth + spacing;
            graphics.setClip(digitX, y, digitWidth, height);
            if (mod != 0) {
                graphics.drawImage(image, digitX - (mod - 1) * digitWidth, y, 20);
            } else {
                graphics.drawImage(image, digitX - 9 * digitWidth, y, 20);
            }
        }
    }

    /**
     * Counts decimal digits by repeated division by 10. Zero and any negative value count as 1.
     * Example: 305 gives 3.
     */
    public static int countDigits(int value) {
        int count = 0;
        while (value > 0) {
            value /= 10;
            ++count;
        }
        if (count == 0) {
            ++count;
        }
        return count;
    }

    /**
     * The label is clipped to 21×10. The level starts at x+24, and drawNumber leaves the clip
     * set to the last digit it drew.
     */
    public final void drawLevelBar(final Graphics graphics, final int level, final int x, final int y) {
        graphics.setClip(x, y, 21, 10);
        // The label is drawn at y and the digits 2 px lower; uiImages[5] is the same strip used
        // for levels elsewhere.
        graphics.drawImage(uiImages[3], x, y, 0);
        drawNumber(level, x + 24, y + 2, 0, uiImages[5], graphics);
    }

    /**
     * The layout is identical to drawNumber: with spacing 0, the leftmost digit starts at x.
     */
    public static void drawNumberCentered(final int value, final int x, final int y, final int spacing, final Image image, final Graphics graphics) {
        final int digitWidth = image.getWidth() / 10;
        final int height = image.getHeight();
        final int digitCount = countDigits(value);
        int rest = value;
        int digitX = x;
        if (value == 0) {
            graphics.setClip(x, y, digitWidth, height);
            graphics.drawImage(image, x - 9 * digitWidth, y, 0);
        }
        digitX = x + digitCount * digitWidth;
        while (rest > 0) {
            final int mod = rest % 10;
            rest /= 10;
            digitX -= digitWidth + spacing;
            graphics.setClip(digitX, y, digitWidth, height);
            if (mod != 0) {
                graphics.drawImage(image, digitX - (mod - 1) * digitWidth, y, 20);
            } else {
                graphics.drawImage(image, digitX - 9 * digitWidth, y, 20);
            }
        }
    }

    // Draws up to three digits, each lifted by an amount that depends on the animation frame.
    public static void drawDigitsWithOffset(final int value, final int x, final int y, final Image image, final Graphics graphics, final int frame) {
        // Each animation step lasts two frames. Steps 0 to 10 draw something, while frame 22 and
        // above draw nothing.
        final int step = frame / 2;
        // A single digit is centred on x, with the clip one digit wide starting half a digit left
        // of x. This strip puts digit d in cell d, unlike the 1 to 9 then 0 order of the other
        // number helpers. Example: width 100, value 7, x 50 gives a clip from 45 to 55 and the
        // image at -25, so cell 7 starts at 45.
        if (countDigits(value) == 1) {
            // The resting height is 26 px above y. Step 1 rises to 32, step 2 to 38, and step 4
            // dips to 22.
            if (step == 0) {
                graphics.setClip(x - image.getWidth() / 20, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20, y - 26, 0);
                return;
            }
            if (step == 1) {
                graphics.setClip(x - image.getWidth() / 20, y - 32, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20, y - 32, 0);
                return;
            }
            if (step == 2) {
                graphics.setClip(x - image.getWidth() / 20, y - 38, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20, y - 38, 0);
                return;
            }
            if (step == 3) {
                graphics.setClip(x - image.getWidth() / 20, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20, y - 26, 0);
                return;
            }
            if (step == 4) {
                graphics.setClip(x - image.getWidth() / 20, y - 22, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20, y - 22, 0);
                return;
            }
            if (step == 5) {
                graphics.setClip(x - image.getWidth() / 20, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20, y - 26, 0);
                return;
            }
            if (step == 6) {
                graphics.setClip(x - image.getWidth() / 20, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20, y - 26, 0);
                return;
            }
            if (step == 7 || step == 8 || step == 9 || step == 10) {
                graphics.setClip(x - image.getWidth() / 20, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20, y - 26, 0);
            }
        } else if (countDigits(value) == 2) {
            // Shifting by half a digit centres the pair on x, with the tens cell one digit left of
            // the ones cell. The tens digit is missing at step 0 and then follows its own heights
            // (20, 30, 36, 30, 20, 32) before resting at 26 from step 7, so the two digits bounce
            // out of phase.
            final int shift = image.getWidth() / 20;
            if (step == 0) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 26, 0);
                return;
            }
            if (step == 1) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 32, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 32, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 20, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 20, 0);
                return;
            }
            if (step == 2) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 38, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 38, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 30, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 30, 0);
                return;
            }
            if (step == 3) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 26, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 36, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 36, 0);
                return;
            }
            if (step == 4) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 22, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 22, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 30, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 30, 0);
                return;
            }
            if (step == 5) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 26, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 20, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 20, 0);
                return;
            }
            if (step == 6) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 26, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 32, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 32, 0);
                return;
            }
            if (step == 7 || step == 8 || step == 9 || step == 10) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 26, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 26, 0);
            }
        } else if (countDigits(value) == 3) {
            // Shifting by a full digit centres three digits on x. The hundreds digit joins at step
            // 2 with heights 22, 26, 36, 26, 20 and rests at 26 from step 7. Values of four or
            // more digits match no branch and draw nothing.
            final int shift = image.getWidth() / 10;
            if (step == 0) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 26, 0);
                return;
            }
            if (step == 1) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 32, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 32, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 20, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 20, 0);
                return;
            }
            if (step == 2) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 38, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 38, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 30, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 30, 0);
                graphics.setClip(x - image.getWidth() / 20 * 5 + shift, y - 22, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value / 100 * 2 + 5) * image.getWidth() / 20 + shift, y - 22, 0);
                return;
            }
            if (step == 3) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 26, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 36, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 36, 0);
                graphics.setClip(x - image.getWidth() / 20 * 5 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value / 100 * 2 + 5) * image.getWidth() / 20 + shift, y - 26, 0);
                return;
            }
            if (step == 4) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 22, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 22, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 30, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 30, 0);
                graphics.setClip(x - image.getWidth() / 20 * 5 + shift, y - 36, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value / 100 * 2 + 5) * image.getWidth() / 20 + shift, y - 36, 0);
                return;
            }
            if (step == 5) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 26, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 20, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 20, 0);
                graphics.setClip(x - image.getWidth() / 20 * 5 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value / 100 * 2 + 5) * image.getWidth() / 20 + shift, y - 26, 0);
                return;
            }
            if (step == 6) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 26, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 32, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 32, 0);
                graphics.setClip(x - image.getWidth() / 20 * 5 + shift, y - 20, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value / 100 * 2 + 5) * image.getWidth() / 20 + shift, y - 20, 0);
                return;
            }
            if (step == 7 || step == 8 || step == 9 || step == 10) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 26, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 26, 0);
                graphics.setClip(x - image.getWidth() / 20 * 5 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - (value / 100 * 2 + 5) * image.getWidth() / 20 + shift, y - 26, 0);
            }
        }
    }
    
    /**
     * Only players in the STARTED state are stopped; none are closed or released, so they stay
     * cached in sounds. Any exception is ignored.
     */
    public static void stopAllSounds() {
        try {
            for (int index = 0; index < maxSounds; ++index) {
                // Only players that are actually running get stopped.
                if (sounds[index] != null && sounds[index].getState() == Player.STARTED) {
                    sounds[index].stop();
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Does nothing while sound is disabled. Otherwise it stops every player, then closes and
     * forgets the previously played one so that it is rebuilt from its file next time. It then
     * creates the requested player if needed, realizes and prefetches it, and starts it: index 10
     * plays once, and every other index loops endlessly, since a loop count of -1 means forever.
     */
    public final void playMusic(final int index) {
        if (!soundEnabled) {
            return;
        }
        stopAllSounds();
        if (playingIndex >= 0) {
            if (sounds[playingIndex] != null) {
                sounds[playingIndex].close();
            }
            sounds[playingIndex] = null;
            playingIndex = -1;
        }
        try {
            // If createPlayer returned null, realize throws a NullPointerException that the catch
            // below swallows, so nothing plays and playingIndex is not set.
            if (sounds[index] == null) {
                loadSound(index);
            }
            sounds[index].realize();
            sounds[index].prefetch();
            // This is recorded before start, so the next call closes this player even if start
            // threw.
            playingIndex = index;
            if (sounds[index] != null) {
                if (index == 10) {
                    sounds[index].setLoopCount(1);
                } else {
                    sounds[index].setLoopCount(-1);
                }
                sounds[index].start();
            }
        } catch (Exception ex) {}
    }

    /**
     * Opens the resource through BattleUnit.getResource and wraps it in a Player of the given
     * content type. IO or media errors are printed and give null.
     */
    private Player createPlayer(final String path, final String contentType) {
        InputStream inputStream = BattleUnit.getResource(this.getClass(), path);
        try {
            return Manager.createPlayer(inputStream, contentType);
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (MediaException ex2) {
            ex2.printStackTrace();
        }
        return null;
    }

    private void loadSound(final int index) {
        // The file is named by the index, so index 3 loads /sound/3.mid.
        sounds[index] = this.createPlayer("/sound/" + index + ".mid", "audio/midi");
    }

    /**
     * Class handle that loadImage looks up once and then reuses for every resource stream.
     */
    public static Class cachedClass;
  
    // Reads a big-endian length followed by that many bytes of image data, starting at offset.
    public static Image loadImage(final String name, final long offset) {
        InputStream resourceAsStream = null;
        byte[] array = null;
        try {
            Class cachedClass = GameScreen.cachedClass;

            if (cachedClass == null) {
                Class loadedClass;
                try {
                    final String classname = "GameScreen";
                    loadedClass = ((!classname.equals("XMessage") && !classname.equals("XConnection")) ? Class.forName(classname) : null);
                }
                catch (ClassNotFoundException ex) {
                	throw new NoClassDefFoundError(ex.getMessage());
                }
                cachedClass = GameScreen.cachedClass = loadedClass;
            }

            // A new stream is opened per call and skipped forward to offset, which lets many
            // images share one packed file at different offsets.
            resourceAsStream = cachedClass.getClass().getResourceAsStream(name);
            resourceAsStream.skip(offset);
            // Four bytes are read as unsigned values and joined big-endian; example: bytes 00 00
            // 01 2C give a length of 300. readFully then takes exactly that many bytes and throws
            // if the file ends first.
            array = new byte[((((resourceAsStream.read() & 0xFF) << 24 | (resourceAsStream.read() & 0xFF) << 16) | (resourceAsStream.read() & 0xFF) << 8) | (resourceAsStream.read() & 0xFF))];
            new DataInputStream(resourceAsStream).readFully(array, 0, array.length);
            resourceAsStream.close();
            System.gc();
        } catch (Exception ex2) {
            ex2.printStackTrace();
            System.gc();
            return null;
        }
        // createImage runs outside the try, so an exception from undecodable image data reaches
        // the caller instead of becoming a null return.
        return Image.createImage(array, 0, array.length);
    }
    

    
}
