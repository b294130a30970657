/*
 * Runs the tactical battle screen as one state machine: the int state decides both what keyPressed
 * does with a key and what paint draws each frame, and most handlers move on by writing a new
 * state. The map view draws tiles, range overlays, units and the cursor, and on the enemy turn it
 * also drives the AI through updateEnemyTurn. Attacks and skills go through a loader state, a
 * fight animation timed by fightTick, then finishAction, death, experience and level-up states
 * before the next unit or turn. Units, cursor, camera and menuIndex are shared fields that every
 * step reads and overwrites.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * State values used here: 0 map, 1 command menu, 2 skill menu, 3 attack target, 4 and 5 enemy and
 * ally skill target, 6 to 8 fight loaders, 9 to 11 fight animations, 13 deaths, 14 experience, 15
 * level-up, 16 turn banner, 17 item use, 18 item target, 20 system menu, 21 role info, 22 stage
 * goal, 23 file menu, 26 and 27 save and load slots, 28 item menu, 30 round start, 31 victory, 32
 * defeat, 34 to 40 timed notices and saving, 41 skill aftermath on the map.
 */
public final class BattleScene extends GameScreen {
    /**
     * Overlay strips for the enemy-skill area, the ally-skill area (also used for item targets),
     * the attack or skill range and the move range. drawMap clips each to a 16x16 box and shifts
     * the strip left by blinkFrames times 16 to pick a frame.
     */
    public Image enemyAreaImage;
    public Image allyAreaImage;
    public Image targetRangeImage;
    public Image moveRangeImage;
    /**
     * Cursor strip whose frames are 22 pixels wide, picked the same way as the overlay frames.
     */
    public Image cursorImage;
    /**
     * Fight-scene images, loaded by the three loaders and set back to null by finishAction and
     * updateSkillAftermath so the memory can be reclaimed.
     */
    private Image damageDigits;
    private Image fightBackground;
    private Image fightGround;
    /**
     * Cursor position in tiles, not pixels; drawMap multiplies by 24 to place the cursor frame.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Tile the cursor returns to when a targeting state is cancelled. nextReadyUnit also starts
     * its search from the unit on this tile.
     */
    public int savedX;
    public int savedY;
    /**
     * Tile the selected unit moved from, set in confirmMove; cancelling the command menu puts the
     * unit back here.
     */
    public int originX;
    public int originY;
    public boolean showCursor;
    /**
     * Static row index shared by every menu. Besides the highlighted row, it carries the skill
     * slot into the fight loaders (sprite sequence 3 + 2 * menuIndex) and the picked row into
     * keyItemTarget, so it must not be reset between those steps.
     */
    public static byte menuIndex;
    /**
     * Vector of int[]{x, y} tiles drawn as the blinking range overlay in states 3, 4, 5 and 18.
     */
    public Vector areaTiles;
    /**
     * Frame countdown shared by banners and timed notices; each owner decrements it once per paint
     * and changes state when it reaches zero.
     */
    public int timer;
    /**
     * Zero-based round count: drawRoundStart shows roundNum + 1, and the enemy turn raises it just
     * before the next player round.
     */
    public int roundNum;
    /**
     * Map size in tiles, read in loadMap. Stored as bytes, so loadMap keeps only the low eight
     * bits of the ints it reads.
     */
    public static byte mapWidth;
    public static byte mapHeight;
    /**
     * Tile size in pixels, set to 24 in loadMap; many methods use the literal 24 for the same
     * size.
     */
    public static byte tileWidth;
    public static byte tileHeight;
    /**
     * Tile images cut from the tileset by splitTiles, indexed by the values in map layer 0.
     */
    public static Image[] tiles;
    public byte layerCount;
    /**
     * Tiles of the skill's area of effect as {x, y} pairs, rebuilt by updateSkillArea each time
     * the cursor moves in states 4 and 5; null means no area to draw.
     */
    public int[][] skillArea;
    /**
     * Map layers as [layer][row][col]: layer 0 is the tile index (-1 for none), layer 1 the unit
     * marker read from the map file, layer 2 the flag from blockFlag that blockAt returns.
     */
    public byte[][][] mapData;
    /**
     * Every unit on the field. The list order is the enemy-turn action order, and the index is
     * part of the draw-order key in drawMap.
     */
    public Vector units = new Vector();
    /**
     * Party units gathered by collectPartyUnits for the role-info screen; keyRoleInfo pages
     * through it with infoIndex.
     */
    public Vector partyUnits = new Vector();
    /**
     * infoUnit is shown on the role-info screen, activeUnit acts, targetUnit receives, and
     * hoverUnit is the unit under the cursor, shown in the side panel.
     */
    public BattleUnit infoUnit = null;
    public BattleUnit activeUnit = null;
    public BattleUnit targetUnit = null;
    public BattleUnit hoverUnit = null;
    /**
     * Extra units caught by a skill's area. Eight slots are enough for range 5, the largest shape,
     * which fills all eight neighbours.
     */
    public BattleUnit[] affectedUnits = new BattleUnit[8];
    /**
     * Tiles the selected unit can reach as {x, y} rows, copied from BattleUnit.reachTiles in
     * selectUnit; null hides the move overlay.
     */
    public int[][] reachableTiles;
    /**
     * The path being drawn with the cursor, as rows of {x, y, direction code}. Row 0 is the unit's
     * own tile, and pathLength rows are in use.
     */
    public int[][] movePath;
    public int pathLength;
    /**
     * Movement budget left for the hand-drawn path; moveCursor subtracts each added tile's cost
     * from it.
     */
    public int movePoints;
    /**
     * Loop scratch for drawMap's tile pass, kept as fields.
     */
    public int tileIndex;
    public int drawRow;
    public int drawCol;
    /**
     * Pixel position of the view's top-left corner on the map; drawMap clamps it so the 240x320
     * view stays inside the map.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * First tile column and row visible in the view, derived from the camera in drawMap and reused
     * by focusOn.
     */
    public static int firstCol;
    public static int firstRow;
    /**
     * Column and row that a player-turn camera pan is heading for; drawMap moves the camera 6
     * pixels per frame toward them while scrollDirX or scrollDirY is non-zero.
     */
    public int targetCol;
    public int targetRow;
    public int scrollDirX;
    public int scrollDirY;
    /**
     * Enemy-turn progress. Values 0 to 4 are the setup phase, and from 5 on, enemyTurnIndex - 5 is
     * the index in units of the unit now acting.
     */
    public int enemyTurnIndex;
    /**
     * True on the player turn. It is static and also decides which fight sprite is on which side
     * and who gains experience.
     */
    public static boolean playerTurn;
    /**
     * Party start tiles, found in map layer 1 with a marker of 0; createPartyUnits uses them by
     * index and then clears the list.
     */
    public Vector spawnPoints = new Vector();
    /**
     * True while a camera pan runs; drawMap clears it once both scroll directions are zero, and
     * enemy units wait while it is set.
     */
    public boolean scrolling;
    /**
     * updateEnemyTurn holds each enemy unit while this is true.
     */
    public boolean paused;
    /**
     * Enumeration and result fields used as scratch by unitAt and nextReadyUnit; one call's values
     * are overwritten by the next.
     */
    public Enumeration unitEnum;
    public Enumeration searchEnum;
    public BattleUnit foundUnit;
    public BattleUnit searchUnit;
    /**
     * Unit found on the priority tile, moved to the front of units at the start of the enemy turn.
     */
    public BattleUnit raisedUnit;
    /**
     * Working lists for findPath. They are fields, so each search clears them first, and neighbors
     * returns neighborList itself, which the caller must finish reading before the next call.
     */
    public Vector openList = new Vector();
    public Vector closedList = new Vector();
    public Vector neighborList = new Vector();
    /**
     * Tile whose unit acts first on the enemy turn; loadMap sets -1, which updateEnemyTurn reads
     * as none.
     */
    public static int priorityX;
    public static int priorityY;
    /**
     * Last constructed scene, kept in a static field for access from elsewhere.
     */
    public static BattleScene instance;
    /**
     * Position of infoUnit in partyUnits.
     */
    public byte infoIndex;
    /**
     * Frames spent in the experience state; experience is added on ticks 1 to 10, and the state
     * ends at 18.
     */
    private byte expTicks;
    private byte[] bounceOffsets;
    /**
     * Top-left of the 128x160 info and level-up panels.
     */
    public int panelX;
    public int panelY;
    /**
     * Draw-order keys built in drawMap, one per unit as row*10000 + column*100 + index.
     */
    public int sortIndex;
    public int[] sortKeys;
    public BattleUnit sortUnit;
    public byte[] arrowOffsets;
    public byte[] blinkFrames;
    /**
     * Frame counter of the current fight animation; every timed event in drawAttack, drawSkill and
     * drawSupportSkill compares against it, and finishAction resets it.
     */
    private byte fightTick;
    /**
     * Frame counters for the skill aftermath and the death sequence, each reset to 0 when its
     * sequence ends.
     */
    public byte aftermathTick;
    private byte deathTick;
    /**
     * Item ids (as Integer) dropped by units removed this action, and which one drawDrops is
     * showing.
     */
    public byte dropIndex;
    public Vector drops;

    public BattleScene() {
        // The one-pixel bob used on the level-up and info panels.
        bounceOffsets = new byte[] {0, -1, 0, 1};
        // These centre the 128x160 panel on the 240x320 screen: (240 - 128) / 2 = 56 and (320 -
        // 160) / 2 = 80.
        panelX = 56;
        panelY = 80;
        // 100 slots matches the % 100 decoding of the index in drawMap's sort keys, so the code
        // expects fewer than 100 units.
        sortKeys = new int[100];
        // Makes the cursor arrow bob.
        arrowOffsets = new byte[] {2, 0, -2, 0};
        // Picks the frame column for overlay and cursor strips, going back and forth over three
        // frames.
        blinkFrames = new byte[] {0, 1, 2, 1};
        fightTick = 0;
        aftermathTick = 0;
        deathTick = 0;
        dropIndex = 0;
        drops = new Vector();
        instance = this;
        pendingList = new Vector();
        sceneType = 4;
        showCursor = true;
        playerTurn = true;
        // A new scene starts on the map view on the player turn with the cursor shown.
        state = 0;
    }

    /**
     * Hands the key to the handler for the current state. States without a case here (loaders,
     * fight animations, death, experience, banners and notices) ignore input until their timers
     * run out.
     */
    public final void keyPressed(int key) {
        switch (state) {
            case 0:
                keyMap(key);
                return;
            case 1:
                keyCommandMenu(key);
                return;
            case 2:
                keySkillMenu(key);
                return;
            case 3:
                keyAttackTarget(key);
                return;
            case 4:
                keySkillEnemyTarget(key);
                return;
            case 5:
                keySkillAllyTarget(key);
                return;
            case 15:
                keyLevelUp(key);
                return;
            case 18:
                keyItemTarget(key);
                return;
            case 20:
                keySystemMenu(key);
                return;
            case 21:
                keyRoleInfo(key);
                return;
            case 22:
                keyStageGoal(key);
                return;
            case 23:
                keyFileMenu(key);
                break;
            case 26:
                keySaveSlots(key);
                return;
            case 27:
                keyLoadSlots(key);
                return;
            case 28:
                keyItemMenu(key);
                return;
            case 30:
                keyRoundStart(key);
                return;
            // In the victory and defeat states any key leaves the battle.
            case 31:
                onVictory();
                return;
            case 32:
                onDefeat();
                return;
            default:
                break;
        }
    }

    /**
     * Draws one frame for the current state. Most states draw the map first and an overlay on top;
     * the fight loaders and fight animations (6 to 11) clear and repaint the whole screen instead.
     */
    public final void paint() {
        switch (state) {
            case 0:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                drawUnitPanel(hoverUnit);
                return;
            case 1:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                drawCommandMenu();
                return;
            case 2:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                drawSkillMenu();
                return;
            case 3:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                drawUnitPanel(hoverUnit);
                return;
            case 4:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                drawUnitPanel(hoverUnit);
                return;
            case 5:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                drawUnitPanel(hoverUnit);
                return;
            case 6:
                loadAttackScene();
                return;
            case 7:
                loadEnemySkillScene();
                return;
            case 8:
                loadAllySkillScene();
                return;
            case 9:
                drawAttack();
                return;
            case 10:
                drawSkill();
                return;
            case 11:
                drawSupportSkill();
                return;
            case 13:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                updateDeath();
                return;
            case 14:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                drawExpGain();
                return;
            case 15:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                // The level-up panel always shows the party unit that gained experience: the
                // attacker on the player turn, the target on the enemy turn.
                if (playerTurn) {
                    drawLevelUp(activeUnit);
                    return;
                }
                drawLevelUp(targetUnit);
                return;
            case 16:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                drawTurnBanner();
                return;
            case 17:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                updateItemUse();
                return;
            case 18:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                drawUnitPanel(hoverUnit);
                return;
            case 20:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                drawSystemMenu();
                return;
            case 21:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                drawRoleInfo();
                return;
            case 22:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                drawStageGoal();
                return;
            case 23:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                drawFileMenu();
                return;
            case 26:
            case 27:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                drawSlots(menuIndex);
                return;
            case 28:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                drawItemMenu();
                return;
            case 30:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                drawRoundStart();
                return;
            case 31:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                drawVictory();
                return;
            case 32:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                drawDefeat();
                return;
            case 34:
            case 35:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                drawSkillNotice();
                return;
            case 36:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                drawDrops();
                return;
            case 37:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                drawNoItems();
                return;
            case 38:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                drawItemNotice();
                return;
            case 39:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                drawSaving();
                return;
            case 40:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                drawSaved();
                return;
            case 41:
                drawMap(GameScreen.screen, GameScreen.game.frame);
                updateSkillAftermath();
                break;
            default:
                break;
        }
    }

    public final void keyReleased(int key) {}

    /**
     * Stores the canvas and its Graphics in GameScreen's statics, which every draw method here
     * uses. The early return when BattleUnit.checkHash12() is true leaves them unset.
     */
    public final void init(RandomUtil gameCanvas) {
        Object none = null;
        if (BattleUnit.checkHash12()) {
            return;
        }
        GameScreen.game = gameCanvas;
        GameScreen.screen = GameScreen.game.graphics;
        frameCount = 0;
        timer = 30;
    }

    /**
     * Clears the images held by the canvas; returns early in the same case as init.
     */
    public final void quit() {
        Object none = null;
        if (BattleUnit.checkHash12()) {
            return;
        }
        GameScreen.game.clearImages();
    }

    /**
     * Handles keys on the map view: moving the cursor, selecting a unit, confirming a drawn path,
     * opening the system menu and jumping to the next ready unit.
     */
    private void keyMap(int key) {
        // Keys are taken only on the player turn, and not while the selected unit is in state 4.
        if (playerTurn && (activeUnit == null || activeUnit.state != 4)) {
            switch (key) {
                // Cancel drops the selection, which also clears the move overlay and the path.
                case -7:
                    if (activeUnit != null) {
                        if (activeUnit.state == 4) {
                            return;
                        }
                        selectUnit(null);
                        return;
                    }
                    break;
                case -6:
                    {
                        // Confirm with a party unit selected commits the drawn path; savedX and
                        // savedY still hold that unit's start tile, which confirmMove checks.
                        scrolling = false;
                        hoverUnit = null;
                        if (playerTurn && activeUnit != null) {
                            if (activeUnit.side == BattleUnit.sideFriendly) {
                                confirmMove(cursorX, cursorY, savedX, savedY);
                                return;
                            }
                            break;
                        }
                        // With nothing selected, confirm either selects the unit under the cursor
                        // or, on an empty tile, opens the system menu.
                        BattleUnit unit = unitAt(cursorX, cursorY);
                        // startTurn sets every unit to state 5, enemies included, so an enemy can
                        // be selected to show its move range. Confirm then does nothing for it,
                        // and moveCursor builds no path for it.
                        if (playerTurn && unit != null && unit.state == 5) {
                            System.out.println("case 3");
                            savedX = cursorX;
                            savedY = cursorY;
                            selectUnit(unit);
                        }
                        if (playerTurn && unit == null) {
                            menuIndex = 0;
                            state = 20;
                            return;
                        }
                        break;
                    }
                // Moving right recentres the camera on the cursor. With cursorX 10 it asks for
                // 10*24 - 120 = 120, capped by the map's right edge (mapWidth*24 - 240); drawMap
                // applies the lower bound.
                case -4:
                    cursorX++;
                    cursorX = Math.min(mapWidth - 1, cursorX);
                    cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
                    moveCursor(cursorX, cursorY);
                    return;
                case -3:
                    // Moving left stops at column 0 and keeps the camera from going below 0;
                    // drawMap applies the upper bound.
                    cursorX = cursorX < 1 ? 0 : cursorX - 1;
                    cameraX = Math.max(cursorX * 24 - 120, 0);
                    moveCursor(cursorX, cursorY);
                    return;
                // Moving down works the same way vertically, centring on the cursor with a
                // 160-pixel half-height; cursorY 3 asks for -88, which drawMap raises to 0.
                case -2:
                    cursorY++;
                    cursorY = Math.min(mapHeight - 1, cursorY);
                    cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
                    moveCursor(cursorX, cursorY);
                    return;
                case -1:
                    cursorY = cursorY < 1 ? 0 : cursorY - 1;
                    cameraY = Math.max(cursorY * 24 - 160, 0);
                    moveCursor(cursorX, cursorY);
                    return;
                // Key code 48, the 0 key on MIDP devices, jumps the cursor to the next ready party
                // unit after the one on savedX and savedY.
                case 48:
                    {
                        BattleUnit unit;
                        if ((unit = nextReadyUnit(true)) != null) {
                            cursorX = unit.tileX;
                            cursorY = unit.tileY;
                            cameraY = Math.max(cursorY * 24 - 160, 0);
                            cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
                            cameraX = Math.max(cursorX * 24 - 120, 0);
                            cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
                            hoverUnit = unit;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Handles the four-row command menu shown after a move: 0 attack, 1 skill, 2 item, 3 end this
     * unit's action; cancel undoes the move.
     */
    private void keyCommandMenu(int key) {
        switch (key) {
            case -7:
                // Undoing puts the unit straight back on its origin tile with no walk back, and
                // drops the selection so it can be moved again.
                activeUnit.tileX = originX;
                activeUnit.tileY = originY;
                savedX = originX;
                savedY = originY;
                cursorX = originX;
                cursorY = originY;
                cameraY = Math.max(cursorY * 24 - 160, 0);
                cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
                cameraX = Math.max(cursorX * 24 - 120, 0);
                cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
                state = 0;
                menuIndex = 0;
                activeUnit = null;
                targetUnit = null;
                break;
            case -6:
                // Attack keeps the current tile in savedX and savedY for cancel, and shows the
                // unit's attack range as the overlay.
                if (menuIndex == 0) {
                    savedX = cursorX;
                    savedY = cursorY;
                    areaTiles = null;
                    areaTiles = activeUnit.getAttackTiles();
                    state = 3;
                    return;
                }
                if (menuIndex == 1) {
                    menuIndex = 0;
                    state = 2;
                    return;
                }
                if (menuIndex == 2) {
                    // The quick-item list is rebuilt before use. With no items, the notice state
                    // 37 shows for 30 frames and returns to this menu.
                    StoryScene.refreshQuickItems();
                    if (!StoryScene.quickItem.isEmpty()) {
                        menuIndex = 0;
                        state = 28;
                        return;
                    }
                    timer = 30;
                    state = 37;
                    return;
                }
                // Ending the action marks the unit done (3), moves the cursor to the next ready
                // party unit, or starts the enemy turn when none is left.
                if (menuIndex == 3) {
                    activeUnit.state = 3;
                    state = 0;
                    menuIndex = 0;
                    BattleUnit unit;
                    if ((unit = nextReadyUnit(true)) != null) {
                        cursorX = unit.tileX;
                        cursorY = unit.tileY;
                        cameraY = Math.max(cursorY * 24 - 160, 0);
                        cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
                        cameraX = Math.max(cursorX * 24 - 120, 0);
                        cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
                        hoverUnit = unitAt(cursorX, cursorY);
                        showCursor = true;
                    } else {
                        timer = 30;
                        startTurn(false);
                    }
                    activeUnit = null;
                    targetUnit = null;
                    affectedUnits = null;
                    affectedUnits = new BattleUnit[8];
                    return;
                }
                break;
            case -2:
                // Adding 3 modulo 4 steps back one row without a negative index: 0 goes to 3.
                menuIndex = (byte) ((menuIndex + 1) % 4);
                return;
            case -1:
                menuIndex = (byte) ((menuIndex + 3) % 4);
                return;
            default:
                break;
        }
    }

    /**
     * Picks one of the active unit's skills. The chosen id goes into the static
     * BattleUnit.currentSkill, which the targeting, loader and fight code all read.
     */
    private void keySkillMenu(int key) {
        Object none = null;
        if (BattleUnit.checkHash3()) {
            return;
        }
        switch (key) {
            case -7:
                menuIndex = 1;
                state = 1;
                break;
            case -6:
                BattleUnit.currentSkill = activeUnit.skills[menuIndex];
                // Skills of type 3 skip the MP check; any other skill costing more MP than the
                // unit has shows the MP notice (state 34) for 30 frames.
                if (SkillTable.skills[BattleUnit.currentSkill].type != 3 && activeUnit.mp < SkillTable.skills[BattleUnit.currentSkill].mpCost) {
                    timer = 30;
                    state = 34;
                    return;
                }
                savedX = cursorX;
                savedY = cursorY;
                areaTiles = null;
                // Shows the skill's range and works out the area with the cursor still on the
                // caster; updateSkillArea gives no area for ranges 0 to 3 in that position.
                areaTiles = activeUnit.getSkillRangeTiles();
                updateSkillArea();
                // Type 1 skills target enemies (state 4) and type 0 skills target allies (state
                // 5); for any other type the menu stays open.
                if (SkillTable.skills[BattleUnit.currentSkill].type == 1) {
                    state = 4;
                    return;
                }
                if (SkillTable.skills[BattleUnit.currentSkill].type == 0) {
                    state = 5;
                    return;
                }
                break;
            case -2:
                // menuIndex wraps over the unit's skillNums slots, so with three skills, down from
                // slot 2 goes to 0.
                menuIndex++;
                if (menuIndex > (byte) (activeUnit.skillNums - 1)) {
                    menuIndex = 0;
                    return;
                }
                break;
            case -1:
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = (byte) (activeUnit.skillNums - 1);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Chooses an attack target. Confirm needs the cursor inside the attack range and on an enemy;
     * anything else is ignored.
     */
    private void keyAttackTarget(int key) {
        switch (key) {
            case -7:
                cursorX = savedX;
                cursorY = savedY;
                cameraY = Math.max(cursorY * 24 - 160, 0);
                cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
                cameraX = Math.max(cursorX * 24 - 120, 0);
                cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
                state = 1;
                break;
            case -6:
                if (activeUnit.isInAttackRange(cursorX, cursorY)) {
                    targetUnit = unitAt(cursorX, cursorY);
                    if (targetUnit != null && targetUnit.side == BattleUnit.sideEnemy) {
                        showCursor = false;
                        hoverUnit = null;
                        // Sets the attacker and defender unit states and frame counters before the
                        // fight loader runs.
                        startAttack(activeUnit, targetUnit);
                        // State 6 loads the fight scene on the next paint, and frameCount restarts
                        // that loader.
                        state = 6;
                        frameCount = 0;
                        return;
                    }
                }
                break;
            case -4:
                cursorX++;
                cursorX = Math.min(mapWidth - 1, cursorX);
                cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
                hoverUnit = unitAt(cursorX, cursorY);
                return;
            case -3:
                cursorX = cursorX < 1 ? 0 : cursorX - 1;
                cameraX = Math.max(cursorX * 24 - 120, 0);
                hoverUnit = unitAt(cursorX, cursorY);
                return;
            case -2:
                cursorY++;
                cursorY = Math.min(mapHeight - 1, cursorY);
                cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
                hoverUnit = unitAt(cursorX, cursorY);
                return;
            case -1:
                cursorY = cursorY < 1 ? 0 : cursorY - 1;
                cameraY = Math.max(cursorY * 24 - 160, 0);
                hoverUnit = unitAt(cursorX, cursorY);
                return;
            default:
                break;
        }
    }

    /**
     * Chooses a target for an enemy-affecting skill. Each cursor move recomputes the area so the
     * preview follows the cursor.
     */
    private void keySkillEnemyTarget(int key) {
        Object none = null;
        if (BattleUnit.checkHash12()) {
            return;
        }
        switch (key) {
            case -7:
                cursorX = savedX;
                cursorY = savedY;
                cameraY = Math.max(cursorY * tileHeight - 160, 0);
                cameraY = Math.min(cursorY * tileHeight - 160, mapHeight * tileHeight - 320);
                cameraX = Math.max(cursorX * tileWidth - 120, 0);
                cameraX = Math.min(cursorX * tileWidth - 120, mapWidth * tileWidth - 240);
                state = 2;
                break;
            case -6:
                // Confirm needs the tile within skill range, a unit on it and that unit on the
                // enemy side; collectSkillTargets then fills affectedUnits from the skill's range
                // shape.
                if (activeUnit.isInSkillRange(cursorX, cursorY)) {
                    targetUnit = unitAt(cursorX, cursorY);
                    if (targetUnit != null && SkillTable.skills[BattleUnit.currentSkill].type == 1 && targetUnit.side == BattleUnit.sideEnemy) {
                        showCursor = false;
                        hoverUnit = null;
                        collectSkillTargets(activeUnit, targetUnit);
                        state = 7;
                        frameCount = 0;
                        return;
                    }
                }
                break;
            case -4:
                cursorX++;
                cursorX = Math.min(mapWidth - 1, cursorX);
                cameraX = Math.min(cursorX * tileWidth - 120, mapWidth * tileWidth - 240);
                hoverUnit = unitAt(cursorX, cursorY);
                updateSkillArea();
                return;
            case -3:
                cursorX = cursorX < 1 ? 0 : cursorX - 1;
                cameraX = Math.max(cursorX * tileWidth - 120, 0);
                hoverUnit = unitAt(cursorX, cursorY);
                updateSkillArea();
                return;
            case -2:
                cursorY++;
                cursorY = Math.min(mapHeight - 1, cursorY);
                cameraY = Math.min(cursorY * tileHeight - 160, mapHeight * tileHeight - 320);
                hoverUnit = unitAt(cursorX, cursorY);
                updateSkillArea();
                return;
            case -1:
                cursorY = cursorY < 1 ? 0 : cursorY - 1;
                cameraY = Math.max(cursorY * tileHeight - 160, 0);
                hoverUnit = unitAt(cursorX, cursorY);
                updateSkillArea();
                return;
            default:
                break;
        }
    }

    /**
     * Chooses a target for an ally-affecting skill; the caster's own tile is allowed, which
     * loadAllySkillScene handles with no right-hand sprite.
     */
    private void keySkillAllyTarget(int key) {
        Object none = null;
        if (BattleUnit.checkHash3()) {
            return;
        }
        switch (key) {
            case -7:
                cursorX = savedX;
                cursorY = savedY;
                cameraY = Math.max(cursorY * tileHeight - 160, 0);
                cameraY = Math.min(cursorY * tileHeight - 160, mapHeight * tileHeight - 320);
                cameraX = Math.max(cursorX * tileWidth - 120, 0);
                cameraX = Math.min(cursorX * tileWidth - 120, mapWidth * tileWidth - 240);
                state = 2;
                break;
            case -6:
                if (activeUnit.isInSkillRange(cursorX, cursorY)) {
                    targetUnit = unitAt(cursorX, cursorY);
                    if (targetUnit != null && SkillTable.skills[BattleUnit.currentSkill].type == 0 && targetUnit.side == BattleUnit.sideFriendly) {
                        // A target already at full HP gets the notice state 35 for 30 frames,
                        // which returns here without spending anything.
                        if (targetUnit.hp == targetUnit.maxHp) {
                            timer = 30;
                            state = 35;
                            return;
                        }
                        hoverUnit = null;
                        collectSkillTargets(activeUnit, targetUnit);
                        state = 8;
                        frameCount = 0;
                        return;
                    }
                }
                break;
            case -4:
                cursorX++;
                cursorX = Math.min(mapWidth - 1, cursorX);
                cameraX = Math.min(cursorX * tileWidth - 120, mapWidth * tileWidth - 240);
                hoverUnit = unitAt(cursorX, cursorY);
                updateSkillArea();
                return;
            case -3:
                cursorX = cursorX < 1 ? 0 : cursorX - 1;
                cameraX = Math.max(cursorX * tileWidth - 120, 0);
                hoverUnit = unitAt(cursorX, cursorY);
                updateSkillArea();
                return;
            case -2:
                cursorY++;
                cursorY = Math.min(mapHeight - 1, cursorY);
                cameraY = Math.min(cursorY * tileHeight - 160, mapHeight * tileHeight - 320);
                hoverUnit = unitAt(cursorX, cursorY);
                updateSkillArea();
                return;
            case -1:
                cursorY = cursorY < 1 ? 0 : cursorY - 1;
                cameraY = Math.max(cursorY * tileHeight - 160, 0);
                hoverUnit = unitAt(cursorX, cursorY);
                updateSkillArea();
                return;
            default:
                break;
        }
    }

    /**
     * Chooses which adjacent party unit gets the item picked in the item menu.
     */
    private void keyItemTarget(int key) {
        switch (key) {
            case -7:
                cursorX = savedX;
                cursorY = savedY;
                cameraY = Math.max(cursorY * 24 - 160, 0);
                cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
                cameraX = Math.max(cursorX * 24 - 120, 0);
                cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
                menuIndex = 2;
                state = 1;
                break;
            case -6:
                // Only tiles next to the user qualify, per activeUnit.isAdjacent.
                if (activeUnit.isAdjacent(cursorX, cursorY)) {
                    targetUnit = unitAt(cursorX, cursorY);
                    if (targetUnit != null && targetUnit.side == BattleUnit.sideFriendly) {
                        // menuIndex still holds the row picked in the item menu, so it indexes
                        // quickItem here.
                        BagEntry entry = (BagEntry) StoryScene.quickItem.elementAt(menuIndex);
                        // An item that restores both HP and MP is refused only when both are full;
                        // an HP-only item is refused at full HP and an MP-only item at full MP. A
                        // refusal shows state 38 for 30 frames and returns to targeting.
                        if (DataTables.itemEffects[entry.itemId].hpAmount > 0 && DataTables.itemEffects[entry.itemId].mpAmount > 0) {
                            if (targetUnit.hp == targetUnit.maxHp && targetUnit.mp == targetUnit.maxMp) {
                                state = 38;
                                timer = 30;
                                return;
                            }
                        } else if (DataTables.itemEffects[entry.itemId].hpAmount > 0) {
                            if (targetUnit.hp == targetUnit.maxHp) {
                                state = 38;
                                timer = 30;
                                return;
                            }
                        } else if (DataTables.itemEffects[entry.itemId].mpAmount > 0 && targetUnit.mp == targetUnit.maxMp) {
                            state = 38;
                            timer = 30;
                            return;
                        }
                        // The item leaves the bag before the animation starts, so backing out is
                        // no longer possible past this point.
                        StoryScene.removeItem(entry.itemId);
                        startItemUse(activeUnit, targetUnit);
                        showCursor = false;
                        state = 17;
                        return;
                    }
                }
                break;
            case -4:
                cursorX++;
                cursorX = Math.min(mapWidth - 1, cursorX);
                cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
                hoverUnit = unitAt(cursorX, cursorY);
                return;
            case -3:
                cursorX = cursorX < 1 ? 0 : cursorX - 1;
                cameraX = Math.max(cursorX * 24 - 120, 0);
                hoverUnit = unitAt(cursorX, cursorY);
                return;
            case -2:
                cursorY++;
                cursorY = Math.min(mapHeight - 1, cursorY);
                cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
                hoverUnit = unitAt(cursorX, cursorY);
                return;
            case -1:
                cursorY = cursorY < 1 ? 0 : cursorY - 1;
                cameraY = Math.max(cursorY * 24 - 160, 0);
                hoverUnit = unitAt(cursorX, cursorY);
                return;
            default:
                break;
        }
    }

    /**
     * Handles the four-row system menu opened from an empty tile: 0 ends the player turn, 1 role
     * info, 2 stage goal, 3 file menu.
     */
    private void keySystemMenu(int key) {
        switch (key) {
            case -7:
                menuIndex = 0;
                state = 0;
                break;
            case -6:
                if (menuIndex == 0) {
                    // Ending the turn starts the enemy turn at once, whatever party units are
                    // still ready.
                    timer = 30;
                    startTurn(false);
                    return;
                }
                if (menuIndex == 1) {
                    collectPartyUnits();
                    state = 21;
                    return;
                }
                if (menuIndex == 2) {
                    state = 22;
                    return;
                }
                if (menuIndex == 3) {
                    menuIndex = 0;
                    state = 23;
                    return;
                }
                break;
            case -2:
                menuIndex++;
                menuIndex %= 4;
                return;
            case -1:
                menuIndex += 3;
                menuIndex %= 4;
                return;
            default:
                break;
        }
    }

    /**
     * Pages through party units on the role-info screen, wrapping at both ends.
     */
    private void keyRoleInfo(int key) {
        switch (key) {
            case -7:
                infoIndex = 0;
                menuIndex = 0;
                state = 0;
                break;
            case -4:
                infoIndex++;
                infoIndex %= partyUnits.size();
                infoUnit = (BattleUnit) partyUnits.elementAt(infoIndex);
                return;
            case -3:
                // Adding size - 1 before the modulo steps back one without going negative: with
                // three units, index 0 goes to 2.
                infoIndex += partyUnits.size() - 1;
                infoIndex %= partyUnits.size();
                infoUnit = (BattleUnit) partyUnits.elementAt(infoIndex);
                return;
            default:
                break;
        }
    }

    private void keyStageGoal(int key) {
        switch (key) {
            case -6:
                state = 20;
                break;
            default:
                break;
        }
    }

    /**
     * Picks one of three save slots. Confirm waits 20 frames in the saving state 39 before
     * drawSaving calls saveGame with this row.
     */
    private void keySaveSlots(int key) {
        switch (key) {
            case -7:
                menuIndex = 0;
                state = 23;
                break;
            case -6:
                timer = 20;
                state = 39;
                return;
            case -2:
                menuIndex++;
                menuIndex %= 3;
                return;
            case -1:
                menuIndex += 2;
                menuIndex %= 3;
                return;
            default:
                break;
        }
    }

    /**
     * Picks one of three slots to load; the battle is rebuilt by re-entering this scene through
     * the view controller.
     */
    private void keyLoadSlots(int key) {
        switch (key) {
            case -7:
                menuIndex = 1;
                state = 23;
                break;
            case -6:
                // A negative slotStages entry marks an empty slot, which is ignored. Battle state
                // is torn down before loadSaveRecord, so the loaded data starts from empty lists.
                if (SaveSlots.slotStages[menuIndex] >= 0) {
                    StoryScene.resetScene();
                    StoryScene.resetGame();
                    activeUnit = null;
                    targetUnit = null;
                    selectUnit(null);
                    units.removeAllElements();
                    StoryScene.medicine.removeAllElements();
                    GameScreen.loadSaveRecord(menuIndex);
                    menuIndex = 0;
                    GameScreen.game.viewController.enterWithMode(this, GameScreen.game.battle, (byte) 0);
                    return;
                }
                break;
            case -2:
                menuIndex++;
                menuIndex %= 3;
                return;
            case -1:
                menuIndex += 2;
                menuIndex %= 3;
                return;
            default:
                break;
        }
    }

    /**
     * Scrolls the quick-item list. The command menu opens this state only when the list is
     * non-empty, so the modulo divisor is at least 1.
     */
    private void keyItemMenu(int key) {
        switch (key) {
            case -7:
                menuIndex = 2;
                state = 1;
                return;
            case -6:
                // Confirm keeps the cursor tile for cancel and shows the tiles next to the user as
                // targets.
                if (StoryScene.quickItem.size() > 0) {
                    savedX = cursorX;
                    savedY = cursorY;
                    areaTiles = null;
                    areaTiles = activeUnit.getAdjacentTiles();
                    state = 18;
                    return;
                }
                break;
            case -2:
                menuIndex++;
                menuIndex %= StoryScene.quickItem.size();
                break;
            case -1:
                menuIndex += StoryScene.quickItem.size() - 1;
                menuIndex %= StoryScene.quickItem.size();
                return;
            default:
                break;
        }
    }

    /**
     * Confirming the level-up panel applies the level to whichever unit gained it, then finishes
     * the action like the other end-of-action paths.
     */
    private void keyLevelUp(int key) {
        switch (key) {
            case -6:
                {
                    if (playerTurn) {
                        activeUnit.levelUp();
                    } else {
                        targetUnit.levelUp();
                    }
                    // If a side has no units left, endBattle has already set the victory or defeat
                    // state, and the normal follow-up is skipped.
                    if (checkSidesRemaining()) {
                        return;
                    }
                    activeUnit.state = 3;
                    if (playerTurn) {
                        playMusic(6);
                    } else {
                        playMusic(11);
                    }
                    state = 0;
                    BattleUnit unit;
                    // On the enemy turn only the enemy's action ends; updateEnemyTurn goes on.
                    if (playerTurn && (unit = nextReadyUnit(true)) != null) {
                        cursorX = unit.tileX;
                        cursorY = unit.tileY;
                        cameraY = Math.max(cursorY * 24 - 160, 0);
                        cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
                        cameraX = Math.max(cursorX * 24 - 120, 0);
                        cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
                        hoverUnit = unitAt(cursorX, cursorY);
                        showCursor = true;
                    } else if (playerTurn) {
                        timer = 30;
                        startTurn(false);
                    }
                    activeUnit = null;
                    targetUnit = null;
                    affectedUnits = null;
                    affectedUnits = new BattleUnit[8];
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Confirm cuts the round-start banner short by zeroing its timer.
     */
    private void keyRoundStart(int key) {
        switch (key) {
            case -6:
                timer = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Leaves a won battle. storePartyUnits copies party stats back into the role records and
     * empties units before the story scene starts, so the next loadMap builds fresh units; stage
     * and saveMinor then advance and the next event block loads.
     */
    private void onVictory() {
        storePartyUnits();
        roundNum = 0;
        GameScreen.game.viewController.enterWithMode(this, GameScreen.game.storyScene, (byte) 1);
        StoryScene.resetScene();
        GameScreen.saveMinor++;
        GameScreen.stage++;
        GameScreen.loadEventBlock(GameScreen.saveMinor);
    }

    /**
     * Leaves a lost battle: clears the selection and all units, resets story state and returns to
     * the main menu at its first row.
     */
    private void onDefeat() {
        activeUnit = null;
        targetUnit = null;
        selectUnit(null);
        roundNum = 0;
        units.removeAllElements();
        StoryScene.resetScene();
        StoryScene.resetGame();
        menuIndex = 0;
        GameScreen.game.menuScene.selection = 0;
        GameScreen.game.viewController.enterWithMode(this, GameScreen.game.menuScene, (byte) 3);
    }

    /**
     * Draws the command menu from uiImages[10], a strip of eight equal rows. Rows 0 to 3 are the
     * plain labels and rows 4 to 7 the highlighted ones.
     */
    private void drawCommandMenu() {
        GameScreen.drawPanel(0, 0, 242, 60, 78);
        GameScreen.screen.setClip(0, 0, 240, 320);
        for (int index = 0; index < 4; index++) {
            if (index == menuIndex) {
                GameScreen.screen.setClip(0, 0, 240, 320);
                // For the selected row the strip is drawn half its height higher, so the clip
                // shows row menuIndex + 4; with strip height H, the clip top minus the draw top is
                // H/2 + menuIndex*H/8.
                GameScreen.screen.drawImage(GameScreen.uiImages[9], 6, 250 + menuIndex * GameScreen.uiImages[10].getHeight() / 8, 20);
                GameScreen.screen.setClip(6 + GameScreen.uiImages[9].getWidth() + 2, 250 + menuIndex * (GameScreen.uiImages[10].getHeight() / 8 + 2), GameScreen.uiImages[10].getWidth(),
                        GameScreen.uiImages[10].getHeight() / 8);
                GameScreen.screen.drawImage(GameScreen.uiImages[10], 6 + GameScreen.uiImages[9].getWidth() + 2,
                        250 - GameScreen.uiImages[10].getHeight() / 2 + menuIndex * (GameScreen.uiImages[10].getHeight() / 8 + 2)
                        - menuIndex * (GameScreen.uiImages[10].getHeight() / 8), 20);
                GameScreen.screen.setClip(0, 0, 240, 320);
            } else {
                // Plain rows are spaced H/8 + 2 pixels apart, and the clip shows row index of the
                // strip.
                GameScreen.screen.setClip(10, 250 + index * (GameScreen.uiImages[10].getHeight() / 8 + 2), GameScreen.uiImages[10].getWidth(), GameScreen.uiImages[10].getHeight() / 8);
                GameScreen.screen.drawImage(GameScreen.uiImages[10], 10, 250 + index * (GameScreen.uiImages[10].getHeight() / 8 + 2) - index * GameScreen.uiImages[10].getHeight() / 8, 20);
            }
        }
    }

    /**
     * Shows the experience bar after an exchange, adds experience during its first ten frames, and
     * after 18 frames clears damage fields and moves to level-up or to the next unit or turn.
     */
    private void drawExpGain() {
        GameScreen.drawPanel(0, 32, 140, 176, 40);
        GameScreen.screen.setClip(0, 0, 240, 320);
        GameScreen.screen.setColor(0);
        GameScreen.screen.fillRect(70, 157, 100, 5);
        expTicks++;
        GameScreen.screen.drawImage(GameScreen.uiImages[26], 45, 157, 0);
        // On the player turn the attacker gains; on the enemy turn the else branch credits the
        // party unit that was attacked.
        if (activeUnit.side == BattleUnit.sideFriendly) {
            if (expTicks <= 10) {
                // Experience counts the damage done to the target plus that done to every other
                // unit in affectedUnits.
                int gained = targetUnit.damage;
                for (int index = 0; index < affectedUnits.length; index++) {
                    if (affectedUnits[index] != null && affectedUnits[index] != targetUnit) {
                        gained += affectedUnits[index].damage;
                    }
                }
                if (targetUnit.side == BattleUnit.sideEnemy) {
                    // The level factor is integer math. A gap of 2 (level 5 against 3) gives 2/12
                    // = 0 and a factor of 1, a gap of 14 gives 0, and -14 gives 2. A target in the
                    // zero-HP state 7 adds its own exp. Gained 35 against a live enemy gives 3 per
                    // frame, 30 over ten frames.
                    activeUnit.exp += (gained * (1 - (activeUnit.level - targetUnit.level) / 12) + (targetUnit.state == 7 ? targetUnit.exp : 0)) / 10;
                } else {
                    // Experience from a same-side target, as when healing an ally, is divided by
                    // 30 instead of 10.
                    activeUnit.exp += (gained * (1 - (activeUnit.level - targetUnit.level) / 12) + (targetUnit.state == 7 ? targetUnit.exp : 0)) / 30;
                }
            }
            GameScreen.screen.setColor(0xffffff);
            // The level threshold is level*30 + 150, so 210 at level 2. Below it, the bar is
            // 98*exp/threshold pixels wide and the number is a percentage.
            if (activeUnit.exp < activeUnit.level * 30 + 150) {
                GameScreen.screen.fillRect(71, 158, 98 * activeUnit.exp / (activeUnit.level * 30 + 150), 3);
                GameScreen.drawNumber(100 * activeUnit.exp / (activeUnit.level * 30 + 150), 175, 154, 0, GameScreen.uiImages[6], GameScreen.screen);
            } else {
                // Past the threshold the bar shows the surplus against the next level's span,
                // level*30 + 180: at level 2 with 230 exp that is 20 of 240, 8 pixels.
                GameScreen.screen.fillRect(71, 158, 98 * (activeUnit.exp - (activeUnit.level * 30 + 150)) / (activeUnit.level * 30 + 180), 3);
                GameScreen.drawNumber(100 * (activeUnit.exp - (activeUnit.level * 30 + 150)) / (activeUnit.level * 30 + 180), 175, 154, 0, GameScreen.uiImages[6], GameScreen.screen);
            }
        } else if (targetUnit.side == BattleUnit.sideFriendly) {
            if (expTicks <= 10) {
                // Here the party unit gains from the damage it did on the counter
                // (activeUnit.damage), plus the enemy's exp if that enemy is now in state 7.
                targetUnit.exp += (activeUnit.damage * (1 - (targetUnit.level - activeUnit.level) / 12) + (activeUnit.state == 7 ? activeUnit.exp : 0)) / 10;
            }
            GameScreen.screen.setColor(0xffffff);
            if (targetUnit.exp < targetUnit.level * 30 + 150) {
                GameScreen.screen.fillRect(71, 158, 98 * targetUnit.exp / (targetUnit.level * 30 + 150), 3);
                GameScreen.drawNumber(100 * targetUnit.exp / (targetUnit.level * 30 + 150), 175, 154, 0, GameScreen.uiImages[6], GameScreen.screen);
            } else {
                GameScreen.screen.fillRect(71, 158, 98 * (targetUnit.exp - (targetUnit.level * 30 + 150)) / (targetUnit.level * 30 + 180), 3);
                GameScreen.drawNumber(100 * (targetUnit.exp - (targetUnit.level * 30 + 150)) / (targetUnit.level * 30 + 180), 175, 154, 0, GameScreen.uiImages[6], GameScreen.screen);
            }
        }
        // Damage fields are cleared here, after experience has been counted from them; when the
        // party attacker dies on its own turn, updateDeath clears the target's.
        if (expTicks >= 18) {
            expTicks = 0;
            activeUnit.damage = 0;
            targetUnit.damage = 0;
            for (int index = 0; index < affectedUnits.length; index++) {
                if (affectedUnits[index] != null) {
                    affectedUnits[index].damage = 0;
                }
            }
            // A party attacker still below its threshold ends its action here; reaching the
            // threshold goes to the level-up state 15 with music 10 instead.
            if (activeUnit.side == BattleUnit.sideFriendly) {
                if (activeUnit.exp < activeUnit.level * 30 + 150) {
                    if (checkSidesRemaining()) {
                        return;
                    }
                    activeUnit.state = 3;
                    state = 0;
                    BattleUnit unit;
                    if ((unit = nextReadyUnit(true)) != null) {
                        cursorX = unit.tileX;
                        cursorY = unit.tileY;
                        cameraY = Math.max(cursorY * 24 - 160, 0);
                        cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
                        cameraX = Math.max(cursorX * 24 - 120, 0);
                        cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
                        hoverUnit = unitAt(cursorX, cursorY);
                        showCursor = true;
                    } else {
                        timer = 30;
                        startTurn(false);
                    }
                    activeUnit = null;
                    targetUnit = null;
                    affectedUnits = null;
                    affectedUnits = new BattleUnit[8];
                    return;
                }
                playMusic(10);
                state = 15;
                return;
            }
            // On the enemy turn the enemy's action ends, or the party target goes to level-up, and
            // updateEnemyTurn moves on once the enemy is in state 3.
            if (activeUnit.side == BattleUnit.sideEnemy) {
                if (targetUnit.exp < targetUnit.level * 30 + 150) {
                    if (checkSidesRemaining()) {
                        return;
                    }
                    activeUnit.state = 3;
                    activeUnit = null;
                    targetUnit = null;
                    affectedUnits = null;
                    affectedUnits = new BattleUnit[8];
                    state = 0;
                    return;
                }
                playMusic(10);
                state = 15;
            }
            return;
        }
    }

    /**
     * Draws the level-up panel: portrait, name, current level and level + 1, and each stat before
     * and after the role's growth bonus, with small arrows bobbing by one pixel.
     */
    private void drawLevelUp(BattleUnit unit) {
        GameScreen.drawPanel(0, panelX, panelY, 128, 160);
        GameScreen.screen.setClip(0, 0, 240, 320);
        GameScreen.screen.drawImage(GameScreen.headImages[unit.spriteId], panelX + 10, panelY + 5, 20);
        // The badge sits further right for roleId 4 and above.
        if (unit.roleId < 4) {
            GameScreen.screen.drawImage(GameScreen.uiImages[24], panelX + 97, panelY + bounceOffsets[GameScreen.game.frame / 3 % 4], 0);
        } else {
            GameScreen.screen.drawImage(GameScreen.uiImages[24], panelX + 115, panelY + bounceOffsets[GameScreen.game.frame / 3 % 4], 0);
        }
        GameScreen.screen.setClip(panelX + 95 + bounceOffsets[GameScreen.game.frame / 3 % 4], panelY + 32, 3, 6);
        GameScreen.screen.drawImage(GameScreen.uiImages[23], panelX + 92 + bounceOffsets[GameScreen.game.frame / 3 % 4], panelY + 32, 0);
        for (int index = 0; index < 7; index++) {
            GameScreen.screen.setClip(panelX + 82 + bounceOffsets[GameScreen.game.frame / 3 % 4], panelY + 50 + 16 * index, 3, 6);
            GameScreen.screen.drawImage(GameScreen.uiImages[23], panelX + 79 + bounceOffsets[GameScreen.game.frame / 3 % 4], panelY + 50 + 16 * index, 0);
        }
        GameScreen.screen.setClip(panelX + 53, panelY + 6, 57, 15);
        // The name strip uiImages[7] holds 15-pixel rows, one per spriteId.
        GameScreen.screen.drawImage(GameScreen.uiImages[7], panelX + 53, panelY + 6 - 15 * unit.spriteId, 0);
        drawLevelBar(GameScreen.screen, unit.level, panelX + 52, panelY + 29);
        GameScreen.drawNumber(unit.level + 1, panelX + 103, panelY + 31, 0, GameScreen.uiImages[5], GameScreen.screen);
        GameScreen.screen.setClip(panelX + 17, panelY + 47, 22, 10);
        GameScreen.screen.drawImage(GameScreen.uiImages[2], panelX + 17, panelY + 47, 0);
        GameScreen.screen.setClip(panelX + 17, panelY + 63, 22, 10);
        // The same label image is drawn 22 pixels to the left inside the same clip, so this row
        // shows the image's second 22-pixel column.
        GameScreen.screen.drawImage(GameScreen.uiImages[2], panelX - 5, panelY + 63, 0);
        // Each clip is 16 pixels further down while the image moves only 5, so row index shows the
        // image's slice starting at 11*index.
        for (int index = 0; index < 5; index++) {
            GameScreen.screen.setClip(panelX + 16, panelY + 79 + 16 * index, 23, 11);
            GameScreen.screen.drawImage(GameScreen.uiImages[21], panelX + 16, panelY + 79 + 5 * index, 0);
        }
        GameScreen.drawNumberLeft(unit.maxHp, panelX + 74, panelY + 49, 0, GameScreen.uiImages[5], GameScreen.screen);
        GameScreen.drawNumberLeft(unit.maxMp, panelX + 74, panelY + 65, 0, GameScreen.uiImages[5], GameScreen.screen);
        GameScreen.drawNumberLeft(unit.attack, panelX + 74, panelY + 81, 0, GameScreen.uiImages[5], GameScreen.screen);
        GameScreen.drawNumberLeft(unit.magic, panelX + 74, panelY + 97, 0, GameScreen.uiImages[5], GameScreen.screen);
        GameScreen.drawNumberLeft(unit.critRate, panelX + 74, panelY + 113, 0, GameScreen.uiImages[5], GameScreen.screen);
        GameScreen.drawNumberLeft(unit.defense, panelX + 74, panelY + 129, 0, GameScreen.uiImages[5], GameScreen.screen);
        GameScreen.drawNumberLeft(unit.magicDefense, panelX + 74, panelY + 145, 0, GameScreen.uiImages[5], GameScreen.screen);
        // growth columns are 0 HP, 1 MP, 2 physical attack, 3 physical defence, 4 magic attack
        // and 5 magic defence, which differs from the display order. doubleRate has no bonus.
        GameScreen.drawNumber(unit.maxHp + DataTables.growth[unit.roleId][0], panelX + 93, panelY + 49, 0, GameScreen.uiImages[5], GameScreen.screen);
        GameScreen.drawNumber(unit.maxMp + DataTables.growth[unit.roleId][1], panelX + 93, panelY + 65, 0, GameScreen.uiImages[5], GameScreen.screen);
        GameScreen.drawNumber(unit.attack + DataTables.growth[unit.roleId][2], panelX + 93, panelY + 81, 0, GameScreen.uiImages[5], GameScreen.screen);
        GameScreen.drawNumber(unit.magic + DataTables.growth[unit.roleId][4], panelX + 93, panelY + 97, 0, GameScreen.uiImages[5], GameScreen.screen);
        GameScreen.drawNumber(unit.critRate, panelX + 93, panelY + 113, 0, GameScreen.uiImages[5], GameScreen.screen);
        GameScreen.drawNumber(unit.defense + DataTables.growth[unit.roleId][3], panelX + 93, panelY + 129, 0, GameScreen.uiImages[5], GameScreen.screen);
        GameScreen.drawNumber(unit.magicDefense + DataTables.growth[unit.roleId][5], panelX + 93, panelY + 145, 0, GameScreen.uiImages[5], GameScreen.screen);
    }

    /**
     * Waits on the user's animation counter, which advances outside this class, to apply and then
     * close an item use.
     */
    private void updateItemUse() {
        // The item takes effect once the user's animation reaches effectDelay. At effectDelay +
        // effectFrames both units settle, and the target returns to the state it had before the
        // item.
        if (activeUnit.frameCounter == Constants.effectDelay) {
            BattleUnit.applyItemEffect(targetUnit);
            return;
        }
        if (activeUnit.frameCounter == Constants.effectDelay + Constants.effectFrames) {
            targetUnit.frameCounter = 0;
            activeUnit.frameCounter = 0;
            activeUnit.state = 3;
            targetUnit.state = targetUnit.savedState;
            // The action passes on only when the target's damage field is positive once the effect
            // is applied.
            if (targetUnit.damage > 0) {
                activeUnit.state = 3;
                state = 0;
                menuIndex = 0;
                BattleUnit unit;
                if ((unit = nextReadyUnit(true)) != null) {
                    cursorX = unit.tileX;
                    cursorY = unit.tileY;
                    cameraY = Math.max(cursorY * 24 - 160, 0);
                    cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
                    cameraX = Math.max(cursorX * 24 - 120, 0);
                    cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
                    hoverUnit = unitAt(cursorX, cursorY);
                    showCursor = true;
                } else {
                    timer = 30;
                    startTurn(false);
                }
                activeUnit = null;
                targetUnit = null;
                affectedUnits = null;
                affectedUnits = new BattleUnit[8];
            }
        }
    }

    /**
     * Draws the system menu from uiImages[15] the same way as the command menu, with rows H/8 + 4
     * pixels apart; the selected row shows strip row menuIndex + 4.
     */
    private void drawSystemMenu() {
        GameScreen.drawPanel(0, 0, 227, 92, 93);
        GameScreen.screen.setClip(0, 0, 240, 320);
        for (int index = 0; index < 4; index++) {
            if (index == menuIndex) {
                GameScreen.screen.setClip(0, 0, 240, 320);
                GameScreen.screen.drawImage(GameScreen.uiImages[9], 10, 230 + menuIndex * (GameScreen.uiImages[15].getHeight() / 8 + 4) + 4, 20);
                GameScreen.screen.setClip(10 + GameScreen.uiImages[9].getWidth() + 2, 230 + (GameScreen.uiImages[15].getHeight() / 8 + 4) * menuIndex + 8,
                        GameScreen.uiImages[15].getWidth(), GameScreen.uiImages[15].getHeight() / 8);
                GameScreen.screen.drawImage(GameScreen.uiImages[15], 10 + GameScreen.uiImages[9].getWidth() + 2,
                        230 - GameScreen.uiImages[15].getHeight() / 2 + (GameScreen.uiImages[15].getHeight() / 8 + 4) * menuIndex
                        - GameScreen.uiImages[15].getHeight() / 8 * index + 8, 0);
            } else {
                GameScreen.screen.setClip(10, 230 + (GameScreen.uiImages[15].getHeight() / 8 + 4) * index + 8, GameScreen.uiImages[15].getWidth(),
                        GameScreen.uiImages[15].getHeight() / 8);
                GameScreen.screen.drawImage(GameScreen.uiImages[15], 10, 230 + (GameScreen.uiImages[15].getHeight() / 8 + 4) * index - GameScreen.uiImages[15].getHeight() / 8 * index + 8, 0);
            }
        }
    }

    /**
     * Draws the role-info panel for infoUnit: portrait, name, element icon, level, exp bar, HP and
     * MP with bars, five stats and up to five skill names.
     */
    private void drawRoleInfo() {
        Object none = null;
        if (BattleUnit.checkHash12()) {
            return;
        }
        GameScreen.drawPanel(0, panelX, panelY, 128, 160);
        GameScreen.screen.setClip(0, 0, 240, 320);
        GameScreen.screen.setColor(0);
        GameScreen.screen.fillRect(panelX + 7, panelY + 47, 41, 5);
        GameScreen.screen.fillRect(panelX + 55, panelY + 31, 66, 5);
        GameScreen.screen.fillRect(panelX + 55, panelY + 47, 66, 5);
        GameScreen.screen.drawImage(GameScreen.headImages[infoUnit.spriteId], panelX + 10, panelY + 5, 20);
        GameScreen.screen.setClip(panelX + 51, panelY + 4, 57, 15);
        GameScreen.screen.drawImage(GameScreen.uiImages[7], panelX + 51, panelY + 4 - 15 * infoUnit.spriteId, 0);
        GameScreen.screen.setClip(panelX + 107, panelY + 5, 13, 13);
        // The element strip uiImages[14] has 13-pixel columns, one per elementType.
        GameScreen.screen.drawImage(GameScreen.uiImages[14], panelX + 107 - 13 * infoUnit.elementType, panelY + 5, 0);
        drawLevelBar(GameScreen.screen, infoUnit.level, panelX + 8, panelY + 37);
        // The exp bar is 39*exp/(level*30 + 150) pixels: 90 exp at level 1 (threshold 180) gives
        // 19.
        GameScreen.screen.setClip(panelX + 8, panelY + 48, 39 * infoUnit.exp / (infoUnit.level * 30 + 150), 3);
        GameScreen.screen.drawImage(GameScreen.uiImages[18], panelX + 8, panelY + 48, 0);
        GameScreen.drawNumberLeft(infoUnit.hp, panelX + 81, panelY + 22, 0, GameScreen.uiImages[5], GameScreen.screen);
        GameScreen.drawNumber(infoUnit.maxHp, panelX + 95, panelY + 22, 0, GameScreen.uiImages[5], GameScreen.screen);
        GameScreen.screen.setClip(panelX + 83, panelY + 22, 10, 8);
        GameScreen.screen.drawImage(GameScreen.uiImages[4], panelX + 83, panelY + 22, 0);
        // The HP bar is 64*hp/maxHp pixels, so 30 of 120 HP gives 16; MP is drawn the same way
        // below.
        GameScreen.screen.setClip(panelX + 56, panelY + 32, 64 * infoUnit.hp / infoUnit.maxHp, 3);
        GameScreen.screen.drawImage(GameScreen.uiImages[19], panelX + 56, panelY + 32, 0);
        GameScreen.drawNumberLeft(infoUnit.mp, panelX + 81, panelY + 38, 0, GameScreen.uiImages[6], GameScreen.screen);
        GameScreen.drawNumber(infoUnit.maxMp, panelX + 95, panelY + 38, 0, GameScreen.uiImages[6], GameScreen.screen);
        GameScreen.screen.setClip(panelX + 83, panelY + 38, 10, 8);
        GameScreen.screen.drawImage(GameScreen.uiImages[33], panelX + 83, panelY + 38, 0);
        GameScreen.screen.setClip(panelX + 56, panelY + 48, 64 * infoUnit.mp / infoUnit.maxMp, 3);
        GameScreen.screen.drawImage(GameScreen.uiImages[20], panelX + 56, panelY + 48, 0);
        GameScreen.screen.setClip(panelX + 6 + bounceOffsets[GameScreen.game.frame / 3 % 4], panelY + 22, 3, 6);
        GameScreen.screen.drawImage(GameScreen.uiImages[23], panelX + 6 + bounceOffsets[GameScreen.game.frame / 3 % 4], panelY + 22, 0);
        GameScreen.screen.setClip(panelX + 122 - bounceOffsets[GameScreen.game.frame / 3 % 4], panelY + 22, 3, 6);
        GameScreen.screen.drawImage(GameScreen.uiImages[23], panelX + 119 - bounceOffsets[GameScreen.game.frame / 3 % 4], panelY + 22, 0);
        // The five stat labels come from 11-pixel rows of uiImages[22], placed by the same
        // clip-versus-draw offset trick as the level-up panel.
        for (int index = 0; index < 5; index++) {
            GameScreen.screen.setClip(panelX + 12, panelY + 66 + 18 * index, 23, 11);
            GameScreen.screen.drawImage(GameScreen.uiImages[22], panelX + 12, panelY + 66 + 7 * index, 0);
            if (index < infoUnit.skillNums) {
                GameScreen.screen.setClip(panelX + 77, panelY + 66 + 18 * index, 42, 14);
                // Skill names are 14-pixel rows of uiImages[12] indexed by skill id, except skill
                // 29, which uses row 32 (448 / 14).
                if (infoUnit.skills[index] == 29) {
                    GameScreen.screen.drawImage(GameScreen.uiImages[12], panelX + 77, panelY + 66 + 18 * index - 448, 0);
                } else {
                    GameScreen.screen.drawImage(GameScreen.uiImages[12], panelX + 77, panelY + 66 + 18 * index - infoUnit.skills[index] * 14, 0);
                }
            }
        }
        GameScreen.drawNumber(infoUnit.attack, panelX + 44, panelY + 68, 0, GameScreen.uiImages[6], GameScreen.screen);
        GameScreen.drawNumber(infoUnit.magic, panelX + 44, panelY + 86, 0, GameScreen.uiImages[6], GameScreen.screen);
        GameScreen.drawNumber(infoUnit.critRate, panelX + 44, panelY + 104, 0, GameScreen.uiImages[6], GameScreen.screen);
        GameScreen.drawNumber(infoUnit.defense, panelX + 44, panelY + 122, 0, GameScreen.uiImages[6], GameScreen.screen);
        GameScreen.drawNumber(infoUnit.magicDefense, panelX + 44, panelY + 140, 0, GameScreen.uiImages[6], GameScreen.screen);
    }

    /**
     * Draws the current stage's goal text centred on the screen; anchor 17 is HCENTER|TOP.
     */
    private void drawStageGoal() {
        GameScreen.drawPanel(playerTurn ? 0 : 1, 0, 145, 240, 30);
        GameScreen.screen.setColor(0xffffff);
        GameScreen.screen.setFont(DataTables.font);
        GameScreen.screen.setClip(0, 0, 240, 320);
        GameScreen.screen.drawString(DataTables.stageGoals[GameScreen.stage], 120, (320 - DataTables.fontHeight) / 2 - 1, 17);
    }

    /**
     * Counts down the round-start banner, then runs startTurn(true) and hands over to the turn
     * banner (state 16) for 20 frames; the state 30 that startTurn sets is overwritten straight
     * away.
     */
    private void drawRoundStart() {
        if (--timer <= 0) {
            startTurn(true);
            showCursor = true;
            state = 16;
            timer = 20;
        }
        GameScreen.screen.setClip(0, 0, 240, 320);
        GameScreen.drawPanel(0, 0, 145, 240, 30);
        int width = GameScreen.uiImages[31].getWidth();
        int height = GameScreen.uiImages[31].getHeight();
        GameScreen.screen.setClip((240 - width) / 2, (320 - height) / 2, width, height);
        GameScreen.screen.drawImage(GameScreen.uiImages[31], (240 - width) / 2, (320 - height) / 2, 20);
        int round;
        // Two-digit round numbers start 4 pixels further left so they stay centred on the banner.
        if ((round = roundNum + 1) < 10) {
            GameScreen.drawNumber(round, (240 - width) / 2 + 17, 156, 0, GameScreen.uiImages[6], GameScreen.screen);
            return;
        }
        GameScreen.drawNumber(round, (240 - width) / 2 + 13, 156, 0, GameScreen.uiImages[6], GameScreen.screen);
    }

    /**
     * uiImages[29] stacks two banners; victory shows the top half.
     */
    private void drawVictory() {
        GameScreen.drawPanel(0, 0, 145, 240, 30);
        int width = GameScreen.uiImages[29].getWidth();
        int height = GameScreen.uiImages[29].getHeight() / 2;
        GameScreen.screen.setClip((240 - width) / 2, (320 - height) / 2, width, height);
        GameScreen.screen.drawImage(GameScreen.uiImages[29], (240 - width) / 2, (320 - height) / 2, 20);
    }

    /**
     * Defeat shows the bottom half by drawing the image one half-height higher inside the same
     * clip.
     */
    private void drawDefeat() {
        GameScreen.drawPanel(0, 0, 145, 240, 30);
        int width = GameScreen.uiImages[29].getWidth();
        int height = GameScreen.uiImages[29].getHeight() / 2;
        GameScreen.screen.setClip((240 - width) / 2, (320 - height) / 2, width, height);
        GameScreen.screen.drawImage(GameScreen.uiImages[29], (240 - width) / 2, (320 - height) / 2 - height, 20);
    }

    /**
     * Draws the map view and advances map-side logic. It clamps and pans the camera, draws layer 0
     * tiles, state-dependent overlays, units in row order and the cursor, opens the command menu
     * when a move finishes and runs the enemy AI on the enemy turn.
     */
    private void drawMap(Graphics graphics, int frame) {
        // Clamps the camera between 0 and the map size minus the view size. On a map narrower than
        // the view, mapWidth 8 gives a limit of 192 - 240 = -48, so the next two lines raise it
        // back to 0.
        cameraX = cameraX < 0 ? 0 : cameraX > mapWidth * tileWidth - 240 ? mapWidth * tileWidth - 240 : cameraX;
        cameraY = cameraY < 0 ? 0 : cameraY > mapHeight * tileHeight - 320 ? mapHeight * tileHeight - 320 : cameraY;
        cameraX = cameraX < 0 ? 0 : cameraX;
        cameraY = cameraY < 0 ? 0 : cameraY;
        firstCol = cameraX / tileWidth;
        firstRow = cameraY / tileHeight;
        // A pan stops once the camera is within 4 pixels of its target, which also keeps the sign
        // division below from seeing a zero difference.
        if (Math.abs(cameraX - targetCol * tileWidth) < 4) {
            scrollDirX = 0;
        }
        if (Math.abs(cameraY - targetRow * tileHeight) < 4) {
            scrollDirY = 0;
        }
        if (scrollDirX != 0) {
            // The difference over its absolute value gives its sign; if an earlier step overshot
            // the target, the sign no longer matches and the pan stops rather than turning around.
            if ((targetCol * tileWidth - cameraX) / Math.abs(targetCol * tileWidth - cameraX) == scrollDirX) {
                cameraX += scrollDirX * 6;
            } else {
                scrollDirX = 0;
            }
        }
        if (scrollDirY != 0) {
            if ((targetRow * tileHeight - cameraY) / Math.abs(targetRow * tileHeight - cameraY) == scrollDirY) {
                cameraY += scrollDirY * 6;
            } else {
                scrollDirY = 0;
            }
        }
        if (scrollDirX == 0 && scrollDirY == 0) {
            scrolling = false;
        }
        // Everything up to the matching translate back draws in map pixel coordinates.
        graphics.translate(-cameraX, -cameraY);
        graphics.setClip(0, 0, mapWidth * tileWidth, mapHeight * tileHeight);
        drawRow = 0;
        // Draws 320/24 + 2 = 15 rows and 240/24 + 2 = 12 columns from the first visible tile, so
        // partly visible edge tiles are covered; tiles off the map are skipped.
        while (drawRow < 320 / tileHeight + 2) {
            drawCol = firstCol;
            while (drawCol < firstCol + 240 / tileWidth + 2) {
                if (firstRow + drawRow < mapHeight && drawCol < mapWidth) {
                    tileIndex = mapData[0][firstRow + drawRow][drawCol];
                    // Index -1, from a cell value of 0 in the map file, is an empty tile and is
                    // not drawn.
                    if (tileIndex > -1) {
                        graphics.drawImage(tiles[tileIndex], drawCol * tileWidth, (firstRow + drawRow) * tileHeight, 20);
                    }
                }
                drawCol++;
            }
            drawRow++;
        }
        graphics.setClip(0, 0, mapWidth * tileWidth, mapHeight * tileHeight);
        // The move range shows only on the map state 0, the attack or skill range in the targeting
        // states 3 to 5, and adjacent item targets in state 18.
        if (state == 0 && reachableTiles != null) {
            for (int index = 0; index < reachableTiles.length; index++) {
                graphics.setClip(reachableTiles[index][0] * tileWidth + 4, reachableTiles[index][1] * tileHeight + 4, 16, 16);
                graphics.drawImage(moveRangeImage, reachableTiles[index][0] * tileWidth - blinkFrames[frame / 3 % 4] * 16 + 4, reachableTiles[index][1] * tileHeight + 4, 0);
            }
        }
        if ((state == 3 || state == 4 || state == 5) && areaTiles != null) {
            for (int index = 0; index < areaTiles.size(); index++) {
                graphics.setClip(((int[]) areaTiles.elementAt(index))[0] * tileWidth + 4, ((int[]) areaTiles.elementAt(index))[1] * tileHeight + 4, 16,
                        16);
                graphics.drawImage(targetRangeImage, ((int[]) areaTiles.elementAt(index))[0] * tileWidth - blinkFrames[frame / 3 % 4] * 16 + 4,
                        ((int[]) areaTiles.elementAt(index))[1] * tileHeight + 4, 0);
            }
        }
        // The skill area uses the enemy-area strip for type 1 skills and the ally-area strip for
        // every other type.
        if ((state == 4 || state == 5) && skillArea != null) {
            if (SkillTable.skills[BattleUnit.currentSkill].type == 1) {
                for (int index = 0; index < skillArea.length; index++) {
                    graphics.setClip(skillArea[index][0] * tileWidth + 4, skillArea[index][1] * tileHeight + 4, 16, 16);
                    graphics.drawImage(enemyAreaImage, skillArea[index][0] * tileWidth + 4 - blinkFrames[frame / 3 % 4] * 16, skillArea[index][1] * tileHeight + 4, 0);
                }
            } else {
                for (int index = 0; index < skillArea.length; index++) {
                    graphics.setClip(skillArea[index][0] * tileWidth + 4, skillArea[index][1] * tileHeight + 4, 16, 16);
                    graphics.drawImage(allyAreaImage, skillArea[index][0] * tileWidth + 4 - blinkFrames[frame / 3 % 4] * 16, skillArea[index][1] * tileHeight + 4, 0);
                }
            }
        }
        if (state == 18 && areaTiles != null) {
            for (int index = 0; index < areaTiles.size(); index++) {
                graphics.setClip(((int[]) areaTiles.elementAt(index))[0] * tileWidth + 4, ((int[]) areaTiles.elementAt(index))[1] * tileHeight + 4, 16,
                        16);
                graphics.drawImage(allyAreaImage, ((int[]) areaTiles.elementAt(index))[0] * tileWidth - blinkFrames[frame / 3 % 4] * 16 + 4,
                        ((int[]) areaTiles.elementAt(index))[1] * tileHeight + 4, 0);
            }
        }
        // size is taken before removals, so later loops use the count from the start of this
        // frame.
        int size = units.size();
        sortIndex = 0;
        while (sortIndex < units.size()) {
            sortUnit = (BattleUnit) units.elementAt(sortIndex);
            // Units in state 7 are removed when deathTick is 16, during the death state, and may
            // leave a drop first; continue skips the increment because removing shifts the next
            // unit into this index.
            if (sortUnit.state == 7 && deathTick == 16) {
                rollDrop(sortUnit);
                units.removeElement(sortUnit);
                sortUnit = null;
                System.out.println("\u6389\u843d\u7684\u7269\u54c1\u7684\u6570\u91cf\u4e3a:" + drops.size());
                continue;
            }
            // draw order key: row, then column, then list index
            sortKeys[sortIndex] = sortUnit.tileY * 10000 + sortUnit.tileX * 100 + sortIndex;
            sortIndex++;
        }
        sortIndex = 0;
        // Sorts the keys in ascending order, so units higher on the map are drawn first and lower
        // ones over them.
        for (int first = 0; first < size; first++) {
            for (int second = first + 1; second < size; second++) {
                if (sortKeys[first] > sortKeys[second]) {
                    int swap = sortKeys[first];
                    sortKeys[first] = sortKeys[second];
                    sortKeys[second] = swap;
                }
            }
        }
        for (int index = 0; index < size; index++) {
            // The low two digits of a key give back the list index: key 70503 is row 7, column 5,
            // unit 3. Indices past the list's current end are skipped.
            if (sortKeys[index] % 100 < units.size()) {
                ((BattleUnit) units.elementAt(sortKeys[index] % 100)).drawUnit(graphics);
            }
        }
        graphics.setColor(0x7f0000);
        if (showCursor) {
            // The cursor frame and the arrow above it use the same frame step; arrowOffsets moves
            // the arrow up and down by 2 pixels.
            graphics.setClip(cursorX * 24 + 1, cursorY * 24 + 1, 22, 22);
            graphics.drawImage(cursorImage, cursorX * 24 - blinkFrames[frame / 3 % 4] * 22 + 1, cursorY * 24 + 1, 0);
            graphics.setClip(cursorX * 24 + 4, cursorY * 24 - 28 + arrowOffsets[frame / 3 % 4] + 6, 16, 12);
            graphics.drawImage(GameScreen.uiImages[25], cursorX * 24 - frame / 3 % 4 * 16 + 4, cursorY * 24 - 28 + arrowOffsets[frame / 3 % 4] + 6, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.translate(cameraX, cameraY);
        // A unit that has finished walking its path raises finished; the command menu (state 1)
        // then opens and the flag is cleared.
        if (activeUnit != null && activeUnit.finished) {
            state = 1;
            activeUnit.finished = false;
        }
        // During the round-start state 30 the enemy AI is not stepped.
        if (!playerTurn && state != 30) {
            updateEnemyTurn();
        }
    }

    /**
     * Reads a battle map: size, then one int per cell holding the tile and a unit marker. It fills
     * the layers, creates enemies and the party when units is empty, cuts the tileset and points
     * the cursor at a ready party unit.
     */
    public final void loadMap(DataInputStream stream) throws Exception {
        Object none = null;
        if (BattleUnit.checkHash3()) {
            return;
        }
        tileWidth = 24;
        tileHeight = 24;
        // Width and height are stored as ints in the stream but kept as bytes.
        mapWidth = (byte) stream.readInt();
        mapHeight = (byte) stream.readInt();
        System.out.println("mapRow:" + mapWidth);
        System.out.println("mapCol:" + mapHeight);
        layerCount = 3;
        mapData = new byte[layerCount][mapHeight][mapWidth];
        if (units == null) {
            units = new Vector();
        }
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                int cell = stream.readInt();
                // Each cell packs two numbers: cell 305 gives tile 305 % 100 - 1 = 4 and marker
                // 305 / 100 % 100 - 1 = 2. A marker of 0 is a party start tile, and n > 0 places
                // an enemy with roleId n - 1, so 2 gives roleId 1.
                mapData[0][row][col] = (byte) (cell % 100 - 1);
                mapData[1][row][col] = (byte) (cell / 100 % 100 - 1);
                mapData[2][row][col] = blockFlag(mapData[0][row][col]);
            }
        }
        priorityX = -1;
        priorityY = -1;
        affectedUnits = new BattleUnit[8];
        // After a load units is already filled from the save, and markers are not used to create
        // units.
        if (units.isEmpty()) {
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    if (mapData[1][row][col] == 0) {
                        spawnPoints.addElement(new TilePoint(col, row));
                    } else if (mapData[1][row][col] > 0) {
                        System.out.println("ID:" + mapData[1][row][col]);
                        units.addElement(new BattleUnit(col, row, mapData[1][row][col] - 1, BattleUnit.sideEnemy));
                    }
                }
            }
            // Party units take the start tiles in the order they were read, row by row.
            createPartyUnits();
        }
        // The tileset image is cut into tiles and then released so only the tile copies stay in
        // memory.
        splitTiles(GameScreen.backgroundImage);
        GameScreen.backgroundImage = null;
        System.gc();
        BattleUnit unit;
        if ((unit = nextReadyUnit(true)) != null) {
            cursorX = unit.tileX;
            cursorY = unit.tileY;
            cameraY = Math.max(cursorY * 24 - 160, 0);
            cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
            cameraX = Math.max(cursorX * 24 - 120, 0);
            cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
            hoverUnit = unit;
        }
        showCursor = true;
        scrolling = false;
    }

    /**
     * Cuts a tileset into tile-sized images numbered row by row, matching layer 0 values. A 240x96
     * image gives 4 rows of 10, and tile 13 is row 1, column 3.
     */
    private static void splitTiles(Image image) {
        if (image == null) {
            return;
        }
        int rows = image.getHeight() / tileHeight;
        byte cols = (byte) (image.getWidth() / tileWidth);
        tiles = new Image[rows * cols];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                tiles[row * cols + col] = Image.createImage(tileWidth, tileHeight);
                tiles[row * cols + col].getGraphics().drawImage(image, -tileWidth * col, -tileHeight * row, 20);
            }
        }
    }

    /**
     * Gives the layer 2 flag for a tile index. The tile set used depends on the terrain type of
     * this stage's battle map; listed tiles give 1, like off-map tiles in blockAt, and all others,
     * including the empty tile -1 and unknown terrain types, give 0.
     */
    private static byte blockFlag(int tile) {
        byte terrain;
        if ((terrain = DataTables.mapTypes[DataTables.battleMaps[GameScreen.stage]]) == 0) {
            switch (tile) {
                case 0:
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 17:
                case 18:
                case 19:
                case 20:
                case 25:
                case 26:
                case 27:
                case 31:
                case 33:
                case 38:
                case 39:
                case 40:
                case 41:
                case 44:
                case 45:
                case 46:
                case 51:
                case 52:
                case 53:
                case 55:
                case 56:
                case 57:
                case 61:
                case 63:
                case 64:
                case 65:
                case 68:
                case 69:
                    return 1;
                default:
                    break;
            }
        } else if (terrain == 1) {
            switch (tile) {
                case 0:
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 17:
                case 18:
                case 19:
                case 20:
                case 25:
                case 26:
                case 27:
                case 31:
                case 33:
                case 38:
                case 39:
                case 40:
                case 41:
                case 44:
                case 46:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                case 68:
                    return 1;
                default:
                    break;
            }
        } else if (terrain == 2) {
            switch (tile) {
                case 6:
                case 7:
                case 8:
                case 15:
                case 16:
                case 17:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                    return 1;
                default:
                    break;
            }
        } else if (terrain == 3) {
            switch (tile) {
                case 0:
                case 1:
                case 5:
                case 6:
                case 7:
                case 12:
                case 13:
                case 20:
                case 21:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 36:
                case 37:
                case 38:
                case 39:
                case 41:
                case 43:
                case 44:
                case 45:
                case 46:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 55:
                case 58:
                case 59:
                    return 1;
                default:
                    break;
            }
        } else if (terrain == 4) {
            switch (tile) {
                case 1:
                case 2:
                case 4:
                case 6:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 28:
                case 29:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 38:
                case 39:
                case 42:
                case 44:
                case 46:
                case 47:
                case 48:
                case 53:
                case 56:
                case 58:
                case 65:
                case 66:
                case 67:
                case 68:
                    return 1;
                default:
                    break;
            }
        } else if (terrain == 5) {
            switch (tile) {
                case 3:
                case 4:
                case 5:
                case 13:
                case 15:
                case 16:
                case 23:
                case 24:
                case 25:
                case 26:
                case 33:
                case 34:
                case 35:
                case 36:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                case 76:
                case 77:
                case 78:
                case 79:
                case 80:
                case 81:
                case 83:
                case 84:
                case 85:
                case 86:
                case 87:
                case 88:
                case 89:
                case 90:
                case 94:
                case 95:
                case 96:
                case 97:
                case 98:
                    return 1;
                default:
                    break;
            }
        } else if (terrain == 6) {
            switch (tile) {
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 13:
                case 15:
                case 16:
                case 17:
                case 24:
                case 25:
                case 26:
                case 30:
                case 35:
                case 39:
                case 44:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 65:
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                case 74:
                case 75:
                    return 1;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * Creates one party unit per role record, placed on the start tile with the same index. It
     * needs at least as many start tiles as roles, and the start tiles are cleared afterwards.
     */
    private void createPartyUnits() {
        for (int index = 0; index < StoryScene.roles.size(); index++) {
            TilePoint point = (TilePoint) spawnPoints.elementAt(index);
            RoleRecord record = (RoleRecord) StoryScene.roles.elementAt(index);
            BattleUnit unit;
            (unit = new BattleUnit(point.x, point.y, record.roleId, BattleUnit.sideFriendly)).headImgIndex = record.headImgIndex;
            unit.nameImgIndex = record.nameImgIndex;
            unit.spriteId = record.spxIndex;
            unit.level = record.level;
            unit.exp = record.exp;
            unit.maxHp = unit.hp = record.maxHp;
            unit.maxMp = unit.mp = record.maxMp;
            unit.attack = record.phyAttack;
            unit.magic = record.magAttack;
            unit.defense = record.phyDefend;
            unit.magicDefense = record.magDefend;
            unit.critRate = record.doubleRate;
            unit.moveStrength = record.moveStrength;
            unit.elementType = record.element;
            unit.skills = new byte[5];
            unit.skills[0] = record.skill0;
            unit.skills[1] = record.skill1;
            unit.skills[2] = record.skill2;
            unit.skills[3] = record.skill3;
            unit.skills[4] = record.skill4;
            unit.skillNums = record.skillNums;
            units.addElement(unit);
        }
        spawnPoints.removeAllElements();
    }

    /**
     * Copies each party unit's stats back into the role record with the same roleId, then empties
     * units. Units already removed at zero HP are not in the list, so their records keep their
     * pre-battle values.
     */
    private void storePartyUnits() {
        for (int index = 0; index < units.size(); index++) {
            BattleUnit unit;
            if ((unit = (BattleUnit) units.elementAt(index)).side == BattleUnit.sideFriendly) {
                for (int roleIndex = 0; roleIndex < StoryScene.roles.size(); roleIndex++) {
                    RoleRecord record = (RoleRecord) StoryScene.roles.elementAt(roleIndex);
                    if (unit.roleId == record.roleId) {
                        record.level = unit.level;
                        record.exp = unit.exp;
                        record.maxHp = unit.maxHp;
                        record.maxMp = unit.maxMp;
                        record.phyAttack = unit.attack;
                        record.magAttack = unit.magic;
                        record.phyDefend = unit.defense;
                        record.magDefend = unit.magicDefense;
                        record.doubleRate = unit.critRate;
                        record.moveStrength = unit.moveStrength;
                        record.element = unit.elementType;
                        record.skill0 = unit.skills[0];
                        record.skill1 = unit.skills[1];
                        record.skill2 = unit.skills[2];
                        record.skill3 = unit.skills[3];
                        record.skill4 = unit.skills[4];
                        record.skillNums = unit.skillNums;
                        break;
                    }
                }
            }
        }
        units.removeAllElements();
    }

    /**
     * Record layout, in write order: stage, saveMinor, progress, tileIndex (short), facing,
     * the story map id and role count. Each role follows as its ids and level (bytes), exp and six stats
     * (shorts), then doubleRate, moveStrength, element, five skills and skillNums (bytes). Next
     * come the item count (short), with id (short) and count (byte) per item, then every NPC flag
     * and NPC value. Last are roundNum and the unit count (ints), and per unit x, y, roleId
     * (ints), side (byte) and state (int). Non-enemies then carry full stats, enemies only hp and
     * mp. A reader must consume fields in exactly this order and width.
     */
    private void saveGame(int slot) {
        byte[] data = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            // The slot's stage number is updated before the record is written, so the slot list
            // shows it from now on.
            SaveSlots.slotStages[slot] = GameScreen.stage;
            out.writeByte(GameScreen.stage);
            out.writeByte(GameScreen.saveMinor);
            out.writeByte(StoryScene.player.progress);
            // writeShort keeps the low 16 bits, so a tile index above 32767 reads back negative
            // through readShort.
            out.writeShort(StoryScene.player.tileIndex);
            out.writeByte(StoryScene.player.facing);
            out.writeByte(StoryScene.currentMap.mapId);
            out.writeByte(StoryScene.roles.size());
            for (int index = 0; index < StoryScene.roles.size(); index++) {
                out.writeByte(((RoleRecord) StoryScene.roles.elementAt(index)).roleId);
                out.writeByte(((RoleRecord) StoryScene.roles.elementAt(index)).nameImgIndex);
                out.writeByte(((RoleRecord) StoryScene.roles.elementAt(index)).headImgIndex);
                out.writeByte(((RoleRecord) StoryScene.roles.elementAt(index)).spxIndex);
                out.writeByte(((RoleRecord) StoryScene.roles.elementAt(index)).level);
                out.writeShort(((RoleRecord) StoryScene.roles.elementAt(index)).exp);
                out.writeShort(((RoleRecord) StoryScene.roles.elementAt(index)).maxHp);
                out.writeShort(((RoleRecord) StoryScene.roles.elementAt(index)).maxMp);
                out.writeShort(((RoleRecord) StoryScene.roles.elementAt(index)).phyAttack);
                out.writeShort(((RoleRecord) StoryScene.roles.elementAt(index)).magAttack);
                out.writeShort(((RoleRecord) StoryScene.roles.elementAt(index)).phyDefend);
                out.writeShort(((RoleRecord) StoryScene.roles.elementAt(index)).magDefend);
                out.writeByte(((RoleRecord) StoryScene.roles.elementAt(index)).doubleRate);
                out.writeByte(((RoleRecord) StoryScene.roles.elementAt(index)).moveStrength);
                out.writeByte(((RoleRecord) StoryScene.roles.elementAt(index)).element);
                out.writeByte(((RoleRecord) StoryScene.roles.elementAt(index)).skill0);
                out.writeByte(((RoleRecord) StoryScene.roles.elementAt(index)).skill1);
                out.writeByte(((RoleRecord) StoryScene.roles.elementAt(index)).skill2);
                out.writeByte(((RoleRecord) StoryScene.roles.elementAt(index)).skill3);
                out.writeByte(((RoleRecord) StoryScene.roles.elementAt(index)).skill4);
                out.writeByte(((RoleRecord) StoryScene.roles.elementAt(index)).skillNums);
            }
            short itemCount = (short) StoryScene.medicine.size();
            out.writeShort(itemCount);
            for (int index = 0; index < itemCount; index++) {
                BagEntry entry = (BagEntry) StoryScene.medicine.elementAt(index);
                out.writeShort(entry.itemId);
                out.writeByte(entry.count);
            }
            // NPC flags and values are written for the whole of both arrays; a reader must use the
            // same array lengths.
            for (int index = 0; index < Npc.alive.length; index++) {
                out.writeBoolean(Npc.alive[index]);
            }
            for (int index = 0; index < Npc.target.length; index++) {
                out.writeShort(Npc.target[index]);
            }
            out.writeInt(roundNum);
            out.writeInt(units.size());
            System.out.println("roundNum:" + roundNum);
            System.out.println("roleVector.size():" + units.size());
            for (int index = 0; index < units.size(); index++) {
                BattleUnit unit = (BattleUnit) units.elementAt(index);
                out.writeInt(unit.tileX);
                out.writeInt(unit.tileY);
                out.writeInt(unit.roleId);
                out.writeByte(unit.side);
                out.writeInt(unit.state);
                // Units not on the enemy side are saved with full stats; enemies are stored by
                // roleId with only current HP and MP.
                if (unit.side != BattleUnit.sideEnemy) {
                    out.writeByte(unit.headImgIndex);
                    out.writeByte(unit.nameImgIndex);
                    out.writeByte(unit.spriteId);
                    out.writeByte(unit.level);
                    out.writeShort(unit.exp);
                    out.writeShort(unit.hp);
                    out.writeShort(unit.mp);
                    out.writeShort(unit.maxHp);
                    out.writeShort(unit.maxMp);
                    out.writeShort(unit.attack);
                    out.writeShort(unit.magic);
                    out.writeShort(unit.defense);
                    out.writeShort(unit.magicDefense);
                    out.writeByte(unit.critRate);
                    out.writeByte(unit.moveStrength);
                    out.writeByte(unit.elementType);
                    for (int skill = 0; skill < 5; skill++) {
                        out.writeByte(unit.skills[skill]);
                    }
                    out.writeByte(unit.skillNums);
                    System.out.println("r.kind:" + unit.headImgIndex);
                    System.out.println("r.grade:" + unit.nameImgIndex);
                    System.out.println("r.spriteId:" + unit.spriteId);
                    System.out.println("r.level:" + unit.level);
                    System.out.println("r.exp:" + unit.exp);
                    System.out.println("r.hp:" + unit.hp);
                    System.out.println("r.mp:" + unit.mp);
                    System.out.println("r.maxHp:" + unit.maxHp);
                    System.out.println("r.maxMp:" + unit.maxMp);
                    System.out.println("r.attack:" + unit.attack);
                    System.out.println("r.magic:" + unit.magic);
                    System.out.println("r.defense:" + unit.defense);
                    System.out.println("r.magicDefense:" + unit.magicDefense);
                    System.out.println("r.critRate:" + unit.critRate);
                    System.out.println("r.moveStrength:" + unit.moveStrength);
                    System.out.println("r.elementType:" + unit.elementType);
                    System.out.println("r.skill[0]:" + unit.skills[0]);
                    System.out.println("r.skill[1]:" + unit.skills[1]);
                    System.out.println("r.skill[2]:" + unit.skills[2]);
                    System.out.println("r.skill[3]:" + unit.skills[3]);
                    System.out.println("r.skill[4]:" + unit.skills[4]);
                    System.out.println("r.skillnums:" + unit.skillNums);
                } else {
                    out.writeShort(unit.hp);
                    out.writeShort(unit.mp);
                    System.out.println("r.hp:" + unit.hp);
                    System.out.println("r.mp:" + unit.mp);
                }
            }
            // If anything in the block above throws, data stays null, and the write below fails
            // and only prints the trace.
            data = stream.toByteArray();
            out.close();
            stream.close();
        } catch (Exception e) {}
        try {
            RecordStore store;
            (store = RecordStore.openRecordStore("DR_DEVILDOM_RMS_GR", true)).setRecord(slot + 1, data, 0, data.length);
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Rebuilds partyUnits from units in list order and shows the first one; it expects at least
     * one party unit.
     */
    private void collectPartyUnits() {
        if (!partyUnits.isEmpty()) {
            partyUnits.removeAllElements();
        }
        for (int index = 0; index < units.size(); index++) {
            BattleUnit unit;
            if ((unit = (BattleUnit) units.elementAt(index)).side == BattleUnit.sideFriendly) {
                partyUnits.addElement(unit);
            }
        }
        infoUnit = (BattleUnit) partyUnits.elementAt(0);
    }

    /**
     * Resets both animation counters and sets the defender to state 6 and the attacker to state 1;
     * nothing happens if either is null.
     */
    private static void startAttack(BattleUnit attacker, BattleUnit defender) {
        if (defender != null && attacker != null) {
            defender.frameCounter = 0;
            defender.state = 6;
            attacker.frameCounter = 0;
            attacker.state = 1;
        }
    }

    /**
     * Keeps the receiver's state in savedState so updateItemUse can restore it, then shows the
     * receiving state 8.
     */
    private static void startItemUse(BattleUnit user, BattleUnit receiver) {
        if (receiver != null && user != null) {
            receiver.frameCounter = 0;
            receiver.savedState = receiver.state;
            receiver.state = 8;
            user.frameCounter = 0;
            return;
        }
        System.out.println("MedicRoll or beMedicRole can't find");
    }

    /**
     * Returns the first unit standing on the tile, or null; a linear scan over units.
     */
    public final BattleUnit unitAt(int x, int y) {
        unitEnum = units.elements();
        do {
            if (!unitEnum.hasMoreElements()) {
                return null;
            }
            foundUnit = (BattleUnit) unitEnum.nextElement();
        } while (foundUnit.tileX != x || foundUnit.tileY != y);
        return foundUnit;
    }

    /**
     * Finds the next party unit in state 5 after the unit on savedX and savedY in list order,
     * wrapping to the start. With [P0, E1, P2, P3] and P2 saved, it tries P3, then P0, E1 is
     * skipped, then P2 itself.
     */
    private BattleUnit nextReadyUnit(boolean readyOnly) {
        searchUnit = unitAt(savedX, savedY);
        // With no unit on the saved tile, the first party unit is taken; when readyOnly is false
        // its state does not matter, as startTurn uses it.
        if (searchUnit == null) {
            searchEnum = units.elements();
            while (searchEnum.hasMoreElements()) {
                searchUnit = (BattleUnit) searchEnum.nextElement();
                if (searchUnit.side == BattleUnit.sideFriendly && (!readyOnly || readyOnly && searchUnit.state == 5)) {
                    return searchUnit;
                }
                searchUnit = null;
            }
            return null;
        }
        boolean found = false;
        searchEnum = units.elements();
        while (searchEnum.hasMoreElements()) {
            BattleUnit unit = (BattleUnit) searchEnum.nextElement();
            if (found) {
                if (unit.side == BattleUnit.sideFriendly && unit.state == 5) {
                    return unit;
                }
                continue;
            }
            if (unit == searchUnit) {
                found = true;
            }
        }
        searchEnum = units.elements();
        while (searchEnum.hasMoreElements()) {
            searchUnit = (BattleUnit) searchEnum.nextElement();
            if (searchUnit.side == BattleUnit.sideFriendly && searchUnit.state == 5) {
                return searchUnit;
            }
            searchUnit = null;
        }
        return null;
    }

    /**
     * Commits the drawn path when the cursor is on its last tile and the unit has not moved yet. A
     * path ending on another unit is cut back to just the start tile.
     */
    private void confirmMove(int x, int y, int fromX, int fromY) {
        if (activeUnit != null && activeUnit.state != 4 && activeUnit.tileX == fromX && activeUnit.tileY == fromY) {
            if (movePath[pathLength - 1][0] == x && movePath[pathLength - 1][1] == y) {
                BattleUnit unit;
                if ((unit = unitAt(x, y)) != null && unit != activeUnit) {
                    pathLength = 1;
                    return;
                }
                reachableTiles = null;
                int[][] path = new int[pathLength][3];
                // The copy holds exactly pathLength rows, so the unit walks only the used part of
                // movePath.
                System.arraycopy(movePath, 0, path, 0, path.length);
                // savedX/savedY still hold the start tile, so origin keeps where the unit came from.
                // Cancelling the command menu puts the unit back there.
                originX = savedX;
                originY = savedY;
                activeUnit.setPath(path);
                pathLength = 0;
                return;
            }
            return;
        }
    }

    /**
     * Returns the layer 2 flag; tiles outside the map read as 1.
     */
    public final int blockAt(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            return mapData[2][y][x];
        }
        return 1;
    }

    /**
     * Selects a unit, or clears the selection when given null. Selecting computes its reachable
     * tiles, copies them into reachableTiles and starts a path holding only its own tile.
     */
    private void selectUnit(BattleUnit unit) {
        activeUnit = unit;
        if (activeUnit != null) {
            movePoints = unit.moveStrength;
            int count = 0;
            activeUnit.computeMoveRange();
            reachableTiles = new int[BattleUnit.reachTiles.size()][2];
            Enumeration enumeration = BattleUnit.reachTiles.elements();
            while (enumeration.hasMoreElements()) {
                int[] tile = (int[]) enumeration.nextElement();
                reachableTiles[count][0] = tile[0];
                reachableTiles[count++][1] = tile[1];
            }
            pathLength = 0;
            // movePath has one row per reachable tile, the longest a hand-drawn path can use.
            movePath = new int[count][3];
            movePath[pathLength][0] = unit.tileX;
            movePath[pathLength][1] = unit.tileY;
            pathLength++;
            return;
        }
        BattleUnit.reachTiles.removeAllElements();
        reachableTiles = null;
        pathLength = 0;
    }

    /**
     * Updates the hovered unit and extends, shortens or rebuilds the selected party unit's path to
     * reach the new cursor tile.
     */
    private void moveCursor(int x, int y) {
        hoverUnit = unitAt(cursorX, cursorY);
        if (activeUnit != null && activeUnit.state != 4 && activeUnit.side != BattleUnit.sideEnemy) {
            BattleUnit unit;
            // A tile held by an enemy is never added to the path.
            if ((unit = unitAt(x, y)) != null && unit.side == BattleUnit.sideEnemy) {
                movePoints -= BattleUnit.getTileCost(x, y);
                return;
            }
            boolean reachable = false;
            for (int index = 0; index < reachableTiles.length; index++) {
                if (reachableTiles[index][0] == x && reachableTiles[index][1] == y) {
                    reachable = true;
                    break;
                }
            }
            if (reachable) {
                // Moving onto a tile already on the path cuts the path back to it. With path A, B,
                // C, D and the cursor back on B, pathLength becomes 2, and dividing B's code by 10
                // removes the turn digit added when C was appended.
                for (int index = 0; index < pathLength; index++) {
                    if (movePath[index][0] == x && movePath[index][1] == y) {
                        if (index + 1 < pathLength) {
                            movePath[index][2] = movePath[index][2] / 10;
                        }
                        pathLength = index;
                        pathLength++;
                        return;
                    }
                }
                // If the budget covers the tile, it is appended with its step code.
                if (movePoints >= BattleUnit.getTileCost(x, y)) {
                    movePoints -= BattleUnit.getTileCost(x, y);
                    movePath[pathLength][0] = x;
                    movePath[pathLength][1] = y;
                    movePath[pathLength][2] = stepDirection(x, y);
                    pathLength++;
                    return;
                }
                // Otherwise the path is rebuilt with A* from the unit's tile and the budget
                // recharged from full, including the cost of the start tile.
                movePoints = activeUnit.moveStrength;
                Vector path = findPath(activeUnit.tileX, activeUnit.tileY, x, y, activeUnit.roleId);
                pathLength = 0;
                for (int index = 0; index < path.size(); index++) {
                    PathNode node = (PathNode) path.elementAt(index);
                    movePoints -= BattleUnit.getTileCost(node.x, node.y);
                    movePath[pathLength][0] = node.x;
                    movePath[pathLength][1] = node.y;
                    if (pathLength != 0) {
                        movePath[pathLength][2] = stepDirection(node.x, node.y);
                    }
                    pathLength++;
                }
                return;
            }
            movePoints -= BattleUnit.getTileCost(x, y);
            return;
        }
    }

    // 0 up, 1 down, 2 left, 3 right; turns are merged into the previous step as a two-digit code
    private int stepDirection(int x, int y) {
        int direction;
        if (movePath[pathLength - 1][0] > x) {
            direction = 2;
        } else if (movePath[pathLength - 1][0] < x) {
            direction = 3;
        } else if (movePath[pathLength - 1][1] > y) {
            direction = 0;
        } else {
            direction = 1;
        }
        // Merging starts only once the previous row is a real step; row 0 is the start tile and
        // its code is unused.
        if (pathLength > 1) {
            int turn = 0;
            if (movePath[pathLength - 1][2] == direction) {
                // Two steps the same way give 5 for vertical and 4 for horizontal, so up then up
                // makes the previous code 0*10 + 5 = 5, and left then left makes 24.
                turn = direction < 2 ? 5 : 4;
            }
            // Turns give 6 to 9: up then left makes the previous code 7, down then left 19, left
            // then up 28, right then down 37. Dividing by 10 gives back the direction.
            if (movePath[pathLength - 1][2] == 0) {
                if (direction == 2) {
                    turn = 7;
                } else if (direction == 3) {
                    turn = 6;
                }
            } else if (movePath[pathLength - 1][2] == 1) {
                if (direction == 2) {
                    turn = 9;
                } else if (direction == 3) {
                    turn = 8;
                }
            } else if (movePath[pathLength - 1][2] == 2) {
                if (direction == 0) {
                    turn = 8;
                } else if (direction == 1) {
                    turn = 6;
                }
            } else if (movePath[pathLength - 1][2] == 3) {
                if (direction == 0) {
                    turn = 9;
                } else if (direction == 1) {
                    turn = 7;
                }
            }
            if (turn != 0) {
                movePath[pathLength - 1][2] = movePath[pathLength - 1][2] * 10 + turn;
            }
        }
        return direction;
    }

    /**
     * Starts a turn. For the player it switches to music 6, places the cursor on a party unit,
     * sets every unit to state 5 and shows the round banner. For the enemy it switches to music
     * 11, sets every unit to 5 and shows the turn banner (state 16).
     */
    private void startTurn(boolean player) {
        Object none = null;
        if (BattleUnit.checkHash3()) {
            return;
        }
        if (player) {
            GameScreen.category = 6;
            // Music restarts only when the category changes, so repeated calls during one turn do
            // not restart the track.
            if (GameScreen.currentMusic != GameScreen.category) {
                GameScreen.currentMusic = GameScreen.category;
                playMusic(GameScreen.category);
            }
            BattleUnit unit;
            if ((unit = nextReadyUnit(false)) != null) {
                cursorX = unit.tileX;
                cursorY = unit.tileY;
                hoverUnit = unit;
                // Puts the unit 4 columns and 5 rows from the view's top-left, clamped to the map:
                // a unit at column 2 gives firstCol 0.
                firstCol = unit.tileX - 4;
                firstRow = unit.tileY - 5;
                firstCol = firstCol < 0 ? 0 : firstCol;
                firstCol = Math.min((mapWidth * tileWidth - 240) / tileWidth, firstCol);
                firstRow = firstRow < 0 ? 0 : firstRow;
                firstRow = Math.min((mapHeight * tileHeight - 320) / tileHeight, firstRow);
                cameraX = firstCol * tileWidth;
                cameraY = firstRow * tileHeight;
                scrolling = false;
                // Every unit, enemies and party alike, is set back to state 5.
                Enumeration enumeration = units.elements();
                while (enumeration.hasMoreElements()) {
                    activeUnit = (BattleUnit) enumeration.nextElement();
                    activeUnit.state = 5;
                }
                activeUnit = null;
                playerTurn = true;
                timer = 30;
                state = 30;
            } else {
                scrolling = false;
                Enumeration enumeration = units.elements();
                while (enumeration.hasMoreElements()) {
                    activeUnit = (BattleUnit) enumeration.nextElement();
                    activeUnit.state = 5;
                }
                activeUnit = null;
                playerTurn = true;
                timer = 30;
                state = 30;
            }
            cameraY = Math.max(cursorY * 24 - 160, 0);
            cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
            cameraX = Math.max(cursorX * 24 - 120, 0);
            cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
            return;
        }
        GameScreen.category = 11;
        if (GameScreen.currentMusic != GameScreen.category) {
            GameScreen.currentMusic = GameScreen.category;
            playMusic(GameScreen.category);
        }
        Enumeration enumeration = units.elements();
        while (enumeration.hasMoreElements()) {
            activeUnit = (BattleUnit) enumeration.nextElement();
            activeUnit.state = 5;
        }
        activeUnit = null;
        // The enemy turn restarts in its setup phase.
        enemyTurnIndex = 0;
        playerTurn = false;
        showCursor = false;
        state = 16;
    }

    /**
     * Runs one step of the enemy turn per map frame. Index 0 to 4 is setup, where the unit on the
     * priority tile moves to the front of units. Later each unit in list order is panned to, then
     * attacks, approaches or wanders, and after the last one the round ends.
     */
    private void updateEnemyTurn() {
        // Setup finishes in one call by jumping straight to 5, and runs even while the turn banner
        // is up.
        if (enemyTurnIndex < 5) {
            if (priorityX != -1 && priorityY != -1) {
                raisedUnit = unitAt(priorityX, priorityY);
                if (raisedUnit != null) {
                    units.removeElement(raisedUnit);
                    units.insertElementAt(raisedUnit, 0);
                    enemyTurnIndex = 5;
                } else {
                    enemyTurnIndex = 5;
                }
            } else {
                enemyTurnIndex = 5;
            }
            return;
        }
        // While an attack, skill, death, experience, level-up, banner, drop or defeat state is
        // active, the unit waits.
        if (enemyTurnIndex < 5 + units.size()) {
            if (state != 16 && state != 6 && state != 7 && state != 8 && state != 9 && state != 10 && state != 11 && state != 13 && state != 14 && state != 15
                    && state != 32 && state != 36 && state != 41) {
                if (activeUnit != null) {
                    activeUnit = null;
                }
                activeUnit = (BattleUnit) units.elementAt(enemyTurnIndex - 5);
                // The unit must not be in state 4 or state 7, and the camera must not be panning
                // or paused.
                if (activeUnit.state != 4 && !scrolling && !paused && activeUnit.state != 7) {
                    if (activeUnit.side != BattleUnit.sideFriendly && activeUnit.state != 3) {
                        BattleUnit nearest;
                        // An enemy more than 6 tiles away from the nearest party unit along either
                        // axis is skipped without acting.
                        if ((nearest = nearestPlayerUnit(activeUnit)) != null && (Math.abs(activeUnit.tileX - nearest.tileX) > 6 || Math.abs(activeUnit.tileY - nearest.tileY) > 6)) {
                            enemyTurnIndex++;
                            return;
                        }
                        // The camera pans toward the unit first; it acts on the call where focusOn
                        // reports the camera in place.
                        if (!focusOn(activeUnit)) {
                            scrolling = true;
                            return;
                        }
                        activeUnit.computeMoveRange();
                        // findNearestEnemy returns {x, y, score}. A positive score attacks the unit on
                        // (x, y), -5000 means approach the nearest party unit, and anything else
                        // walks toward a random tile.
                        int[] action = activeUnit.findNearestEnemy(units);
                        System.out.println("km = " + action[2]);
                        if (action[2] > 0) {
                            System.out.println("attack !!!");
                            // The index moves on once the unit is done (state 3), as after a walk,
                            // so a death that shifts the list skips no one.
                            enemyAttack(action[0], action[1]);
                            return;
                        }
                        if (action[2] == -5000) {
                            BattleUnit target;
                            if ((target = nearestPlayerUnit(activeUnit)) == null) {
                                endBattle(BattleUnit.sideFriendly);
                                return;
                            }
                            // The unit approaches only if the nearest party unit is within 6 tiles
                            // on both axes; otherwise it is marked done and skipped.
                            if (Math.abs(activeUnit.tileX - target.tileX) <= 6 && Math.abs(activeUnit.tileY - target.tileY) <= 6) {
                                moveToward(activeUnit, target.tileX, target.tileY, false);
                                return;
                            }
                            activeUnit.state = 3;
                            enemyTurnIndex++;
                            return;
                        }
                        System.out.println("defeat !!!");
                        // Otherwise the unit walks toward a tile from
                        // BattleUnit.findEmptyMoveTile.
                        int[] tile = BattleUnit.findEmptyMoveTile();
                        moveToward(activeUnit, tile[0], tile[1], false);
                        return;
                    }
                    // Party units and enemies already done (state 3) only advance the index.
                    enemyTurnIndex++;
                    return;
                }
                return;
            }
            return;
        }
        // After the last unit the round ends unless one side is gone; then the round count rises
        // and startTurn(true) shows the next round.
        if (checkBattleOver()) {
            playerTurn = true;
            return;
        }
        roundNum++;
        startTurn(true);
    }

    /**
     * On the enemy turn, moves the camera toward a view that puts the unit 4 columns and 5 rows
     * from the top-left, and returns true once it is there. On the player turn it sets a pan
     * target for drawMap and returns false.
     */
    private boolean focusOn(BattleUnit unit) {
        if (!playerTurn) {
            firstCol = unit.tileX - 4;
            firstRow = unit.tileY - 5;
            firstCol = firstCol < 0 ? 0 : firstCol;
            firstCol = Math.min((mapWidth * tileWidth - 240) / tileWidth, firstCol);
            firstRow = firstRow < 0 ? 0 : firstRow;
            firstRow = Math.min((mapHeight * tileHeight - 320) / tileHeight, firstRow);
            // Within 100 pixels on both axes the camera creeps 4 pixels per call until it is
            // within 4; further away it jumps. For a unit at (12, 9) on a 30x20 map the target is
            // column 8, row 4, pixel (192, 96).
            if (Math.abs(cameraX - firstCol * tileWidth) <= 100 && Math.abs(cameraY - firstRow * tileHeight) <= 100) {
                if (Math.abs(cameraX - firstCol * tileWidth) < 4 && Math.abs(cameraY - firstRow * tileHeight) < 4) {
                    scrollDirX = 0;
                    scrollDirY = 0;
                    return true;
                }
                cameraX = cameraX > firstCol * tileWidth ? cameraX - 4 : cameraX < firstCol * tileWidth ? cameraX + 4 : cameraX;
                cameraY = cameraY > firstRow * tileHeight ? cameraY - 4 : cameraY < firstRow * tileHeight ? cameraY + 4 : cameraY;
                return false;
            }
            cameraX = firstCol * tileWidth;
            cameraY = firstRow * tileHeight;
            return true;
        }
        // On the player turn the cursor jumps to the unit and the pan target is clamped like the
        // enemy-turn view; drawMap then scrolls there.
        cursorX = unit.tileX;
        cursorY = unit.tileY;
        targetCol = unit.tileX - 4;
        targetRow = unit.tileY - 5;
        targetCol = targetCol < 0 ? 0 : targetCol;
        targetCol = Math.min((mapWidth * tileWidth - 240) / tileWidth, targetCol);
        targetRow = targetRow < 0 ? 0 : targetRow;
        targetRow = Math.min((mapHeight * tileHeight - 320) / tileHeight, targetRow);
        scrollDirX = 0;
        scrollDirY = 0;
        if (firstCol > targetCol) {
            scrollDirX = -1;
        } else if (firstCol < targetCol) {
            scrollDirX = 1;
        }
        if (firstRow > targetRow) {
            scrollDirY = -1;
        } else if (firstRow < targetRow) {
            scrollDirY = 1;
        }
        return false;
    }

    /**
     * An enemy attack: when the roll from randomBetween(0, 100) is at least the unit's skillRate
     * it is a plain attack (state 6), otherwise the unit's own skill (state 7) with its area
     * targets collected.
     */
    public final void enemyAttack(int x, int y) {
        targetUnit = unitAt(x, y);
        if (RandomUtil.randomBetween(0, 100) >= activeUnit.skillRate) {
            startAttack(activeUnit, targetUnit);
            state = 6;
        } else {
            System.out.println("\u6280\u80fd\u653b\u51fb");
            System.out.println("skillIndex:" + activeUnit.skillIndex);
            BattleUnit.currentSkill = activeUnit.skillIndex;
            collectSkillTargets(activeUnit, targetUnit);
            state = 7;
        }
        if (targetUnit != null) {
            startAttack(activeUnit, targetUnit);
        }
    }

    /**
     * Walks a unit toward a tile along an A* path, shortened so it never ends on an occupied tile
     * and never takes more than moveStrength steps. With includeTarget false the target tile
     * itself is dropped.
     */
    private void moveToward(BattleUnit unit, int x, int y, boolean includeTarget) {
        int count = 0;
        Vector path;
        // With no path, the unit is skipped by advancing the enemy index.
        if ((path = findPath(unit.tileX, unit.tileY, x, y, unit.roleId)) == null) {
            enemyTurnIndex++;
            return;
        }
        if (!includeTarget) {
            path.removeElementAt(path.size() - 1);
        }
        // Occupied tiles at the end of the path are dropped; the start tile holds the unit itself
        // and counts as occupied, so if every tile is taken the path empties.
        while (path.size() > 0) {
            PathNode node = (PathNode) path.elementAt(path.size() - 1);
            if (unitAt(node.x, node.y) == null) {
                break;
            }
            path.removeElementAt(path.size() - 1);
        }
        int steps = unit.moveStrength;
        int size = path.size();
        // With moveStrength 3 and six nodes, the counter reaches -1 at index 4, so size becomes 4:
        // the start plus three steps.
        for (int index = 1; index < path.size(); index++) {
            if (--steps < 0) {
                size = index;
                break;
            }
        }
        // Backs off further while the last kept tile is occupied, so the route never ends on
        // another unit.
        for (; size > 0; size--) {
            PathNode node = (PathNode) path.elementAt(size - 1);
            if (unitAt(node.x, node.y) == null) {
                break;
            }
        }
        int[][] route = new int[size][3];
        Enumeration enumeration = path.elements();
        for (; count < size && enumeration.hasMoreElements(); count++) {
            PathNode node = (PathNode) enumeration.nextElement();
            route[count][0] = node.x;
            route[count][1] = node.y;
        }
        System.out.println("speed:" + unit.moveStrength);
        for (int index = 0; index < route.length; index++) {
            System.out.println("rrr.x = " + route[index][0]);
            System.out.println("rrr.y = " + route[index][1]);
        }
        unit.setPath(route);
    }

    // A* search over the tile grid
    private Vector findPath(int fromX, int fromY, int toX, int toY, int roleId) {
        // Runs A* from one tile to another. Each node's cost is the parent's cost plus the tile
        // cost of the parent, expanding in four directions over passable tiles. It returns the
        // node chain from start to goal, or null when the open list runs dry.
        openList.removeAllElements();
        closedList.removeAllElements();
        PathNode start = new PathNode();
        PathNode goal = new PathNode(toX, toY);
        start.x = fromX;
        start.y = fromY;
        start.cost = 0;
        start.estimate = estimateCost(fromX, fromY, toX, toY);
        openList.addElement(start);
        while (openList.size() > 0) {
            // The next node is taken by lowest accumulated cost.
            PathNode current = lowestCostNode(openList);
            openList.removeElement(current);
            if (current.sameTile(goal)) {
                return buildPath(current);
            }
            closedList.addElement(current);
            Vector next = neighbors(current, roleId, toX, toY);
            for (int index = 0; index < next.size(); index++) {
                PathNode node = (PathNode) next.elementAt(index);
                boolean inOpen = containsNode(openList, node);
                // Tiles already expanded are ignored; new tiles join the open list with current as
                // parent.
                if (!containsNode(closedList, node)) {
                    if (!inOpen) {
                        node.cost = current.cost + BattleUnit.getTileCost(current.x, current.y);
                        node.estimate = estimateCost(node.x, node.y, toX, toY);
                        node.parent = current;
                        openList.addElement(node);
                    } else if (current.cost + BattleUnit.getTileCost(current.x, current.y) < node.cost) {
                        node.parent = current;
                        node.estimate = estimateCost(node.x, node.y, toX, toY);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Membership is by tile position, because neighbors builds new node objects on every call.
     */
    private static boolean containsNode(Vector vector, PathNode node) {
        for (int index = 0; index < vector.size(); index++) {
            if (((PathNode) vector.elementAt(index)).sameTile(node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks parent links back from the goal, inserting each at the front, so the result runs start
     * first and goal last; both search lists are cleared afterwards.
     */
    private Vector buildPath(PathNode node) {
        Vector vector;
        (vector = new Vector()).addElement(node);
        for (; node.parent != null; node = node.parent) {
            vector.insertElementAt(node.parent, 0);
        }
        openList.removeAllElements();
        closedList.removeAllElements();
        return vector;
    }

    /**
     * Estimates the remaining cost as the sum of tile costs over the rectangle spanned by the two
     * tiles, divided by the Manhattan distance. From (2, 3) to (4, 3) with cost 1 per tile, that
     * is 3 / 2 = 1; on the same tile it is just that tile's cost.
     */
    private static int estimateCost(int fromX, int fromY, int toX, int toY) {
        int total = 0;
        int minX = Math.min(fromX, toX);
        int minY = Math.min(fromY, toY);
        int maxX = Math.max(fromX, toX);
        int maxY = Math.max(fromY, toY);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                total += BattleUnit.getTileCost(x, y);
            }
        }
        if (Math.abs(maxY - minY) + Math.abs(maxX - minX) != 0) {
            total /= Math.abs(maxY - minY) + Math.abs(maxX - minX);
        }
        return total;
    }

    /**
     * Lists the in-map tiles above, below, left and right that are passable. The goal is allowed
     * even when it is not passable, so a path can end on an occupied target.
     */
    private Vector neighbors(PathNode node, int roleId, int toX, int toY) {
        neighborList.removeAllElements();
        if (node.y - 1 >= 0 && (BattleUnit.isPassable(node.x, node.y - 1) || node.x == toX && node.y - 1 == toY)) {
            neighborList.addElement(new PathNode(node.x, node.y - 1));
        }
        if (node.y + 1 < mapHeight && (BattleUnit.isPassable(node.x, node.y + 1) || node.x == toX && node.y + 1 == toY)) {
            neighborList.addElement(new PathNode(node.x, node.y + 1));
        }
        if (node.x - 1 >= 0 && (BattleUnit.isPassable(node.x - 1, node.y) || node.x - 1 == toX && node.y == toY)) {
            neighborList.addElement(new PathNode(node.x - 1, node.y));
        }
        if (node.x + 1 < mapWidth && (BattleUnit.isPassable(node.x + 1, node.y) || node.x + 1 == toX && node.y == toY)) {
            neighborList.addElement(new PathNode(node.x + 1, node.y));
        }
        return neighborList;
    }

    /**
     * Returns the node with the lowest cost; ties keep the earlier one.
     */
    private static PathNode lowestCostNode(Vector vector) {
        int best = -1;
        int bestCost = 90000;
        for (int index = 0; index < vector.size(); index++) {
            PathNode node;
            if ((node = (PathNode) vector.elementAt(index)).cost < bestCost) {
                best = index;
                bestCost = node.cost;
            }
        }
        return (PathNode) vector.elementAt(best);
    }

    /**
     * Returns the party unit with the smallest Manhattan distance to the given unit, keeping the
     * earlier one on a tie, or null when no party unit is left.
     */
    private BattleUnit nearestPlayerUnit(BattleUnit unit) {
        BattleUnit nearest = null;
        Enumeration enumeration = units.elements();
        while (enumeration.hasMoreElements()) {
            BattleUnit other;
            if ((other = (BattleUnit) enumeration.nextElement()).side == BattleUnit.sideFriendly) {
                if (nearest == null) {
                    nearest = other;
                    continue;
                }
                if (Math.abs(unit.tileX - other.tileX) + Math.abs(unit.tileY - other.tileY) < Math.abs(nearest.tileX - unit.tileX) + Math.abs(nearest.tileY - unit.tileY)) {
                    nearest = other;
                }
            }
        }
        return nearest;
    }

    /**
     * Counts units on each side and ends the battle when one side has none; a missing party counts
     * before a missing enemy.
     */
    private boolean checkBattleOver() {
        byte friendly = 0;
        byte enemy = 0;
        Enumeration enumeration = units.elements();
        while (enumeration.hasMoreElements()) {
            BattleUnit unit;
            if ((unit = (BattleUnit) enumeration.nextElement()).side == BattleUnit.sideFriendly) {
                friendly++;
                continue;
            }
            if (unit.side == BattleUnit.sideEnemy) {
                enemy++;
            }
        }
        if (friendly == 0) {
            endBattle(BattleUnit.sideFriendly);
            return true;
        }
        if (enemy == 0) {
            endBattle(BattleUnit.sideEnemy);
            return true;
        }
        return false;
    }

    /**
     * Same count and outcome as checkBattleOver, used at the end of an action.
     */
    private boolean checkSidesRemaining() {
        byte friendly = 0;
        byte enemy = 0;
        Enumeration enumeration = units.elements();
        while (enumeration.hasMoreElements()) {
            BattleUnit unit = (BattleUnit) enumeration.nextElement();
            if (BattleUnit.sideFriendly == unit.side) {
                friendly++;
                continue;
            }
            if (BattleUnit.sideEnemy == unit.side) {
                enemy++;
            }
        }
        if (friendly == 0) {
            endBattle(BattleUnit.sideFriendly);
            return true;
        }
        if (enemy == 0) {
            endBattle(BattleUnit.sideEnemy);
            return true;
        }
        return false;
    }

    /**
     * Takes the side that has run out: enemies gone plays music 9 and shows victory (31), party
     * gone plays music 7 and shows defeat (32).
     */
    private void endBattle(byte defeatedSide) {
        if (defeatedSide == BattleUnit.sideEnemy) {
            playMusic(9);
            state = 31;
            return;
        }
        if (defeatedSide == BattleUnit.sideFriendly) {
            playMusic(7);
            state = 32;
        }
    }

    private void loadAttackScene() {
        // frameCount is raised before the test, so starting from 0 the scene switches after this one
        // call. Every image loads synchronously inside that call.
        frameCount++;
        GameScreen.screen.setClip(0, 0, 240, 320);
        GameScreen.screen.setColor(0);
        GameScreen.screen.fillRect(0, 0, 240, 320);
        // Draws a loading screen, black with a bar and three red dots, while the fight resources
        // load.
        GameScreen.screen.drawImage(GameScreen.game.viewController.barImage, 100, 282, 0);
        GameScreen.screen.setColor(0xff0000);
        for (int index = 0; index < 3; index++) {
            GameScreen.screen.drawImage(GameScreen.game.viewController.dotImage, 184 + index * 13, 290, 0);
        }
        // The party unit is always the left sprite: on the player turn that is the attacker, on
        // the enemy turn the target.
        if (playerTurn) {
            FightAnimation.leftSprite = new Sprite("/fightSpx/" + activeUnit.spriteId + ".sprite",
                    GameScreen.loadImage("/fightSpx/" + activeUnit.spriteId + ".bin", 0L));
            FightAnimation.rightSprite = new Sprite("/fightSpx/" + targetUnit.spriteId + ".sprite",
                    GameScreen.loadImage("/fightSpx/" + targetUnit.spriteId + ".bin", 0L));
            FightAnimation.leftSprite.setSequence(0);
            FightAnimation.rightSprite.setSequence(2);
            // The timing values are taken from column 1 of rows 0 and 1 of the attacker's
            // sequences table, and the counter timings from the defender's.
            FightAnimation.attackStart = FightAnimation.leftSprite.sequences[0][1];
            FightAnimation.attackLength = FightAnimation.leftSprite.sequences[1][1];
            FightAnimation.counterStart = FightAnimation.rightSprite.sequences[0][1];
            FightAnimation.counterLength = FightAnimation.rightSprite.sequences[1][1];
        } else {
            FightAnimation.leftSprite = new Sprite("/fightSpx/" + targetUnit.spriteId + ".sprite",
                    GameScreen.loadImage("/fightSpx/" + targetUnit.spriteId + ".bin", 0L));
            FightAnimation.rightSprite = new Sprite("/fightSpx/" + activeUnit.spriteId + ".sprite",
                    GameScreen.loadImage("/fightSpx/" + activeUnit.spriteId + ".bin", 0L));
            FightAnimation.leftSprite.setSequence(2);
            FightAnimation.rightSprite.setSequence(0);
            FightAnimation.attackStart = FightAnimation.rightSprite.sequences[0][1];
            FightAnimation.attackLength = FightAnimation.rightSprite.sequences[1][1];
            FightAnimation.counterStart = FightAnimation.leftSprite.sequences[0][1];
            FightAnimation.counterLength = FightAnimation.leftSprite.sequences[1][1];
        }
        // Plain attacks use effect sprite 28; the fight background and ground images depend on the
        // stage.
        FightAnimation.effect = new Sprite("/effectSpx/28.sprite", GameScreen.loadImage("/effectSpx/28.bin", 0L));
        damageDigits = GameScreen.loadImage("/fightImage/b.bin", 143L);
        fightBackground = GameScreen.loadImage("/fightBg/" + DataTables.fightScenery[GameScreen.stage] + ".bin", 0L);
        fightGround = GameScreen.loadImage("/fightSurface/" + DataTables.fightScenery[GameScreen.stage] + ".bin", 0L);
        if (frameCount >= 1) {
            state = 9;
            frameCount = 0;
        }
    }

    /**
     * Loads the fight scene for a skill used against the other side; it moves to state 10 after
     * one call.
     */
    private void loadEnemySkillScene() {
        frameCount++;
        GameScreen.screen.setClip(0, 0, 240, 320);
        GameScreen.screen.setColor(0);
        GameScreen.screen.fillRect(0, 0, 240, 320);
        if (playerTurn) {
            FightAnimation.leftSprite = new Sprite("/fightSpx/" + activeUnit.spriteId + ".sprite",
                    GameScreen.loadImage("/fightSpx/" + activeUnit.spriteId + ".bin", 0L));
            FightAnimation.rightSprite = new Sprite("/fightSpx/" + targetUnit.spriteId + ".sprite",
                    GameScreen.loadImage("/fightSpx/" + targetUnit.spriteId + ".bin", 0L));
            // A party caster uses the sequence pair for its skill slot: slot 1 gives sequences 5
            // and 6. An enemy caster always uses 3 and 4.
            FightAnimation.leftSprite.setSequence(3 + 2 * menuIndex);
            FightAnimation.rightSprite.setSequence(2);
            FightAnimation.attackStart = FightAnimation.leftSprite.sequences[3 + 2 * menuIndex][1];
            FightAnimation.attackLength = FightAnimation.leftSprite.sequences[4 + 2 * menuIndex][1];
        } else {
            FightAnimation.leftSprite = new Sprite("/fightSpx/" + targetUnit.spriteId + ".sprite",
                    GameScreen.loadImage("/fightSpx/" + targetUnit.spriteId + ".bin", 0L));
            FightAnimation.rightSprite = new Sprite("/fightSpx/" + activeUnit.spriteId + ".sprite",
                    GameScreen.loadImage("/fightSpx/" + activeUnit.spriteId + ".bin", 0L));
            FightAnimation.leftSprite.setSequence(2);
            FightAnimation.rightSprite.setSequence(3);
            FightAnimation.attackStart = FightAnimation.rightSprite.sequences[3][1];
            FightAnimation.attackLength = FightAnimation.rightSprite.sequences[4][1];
        }
        // The effect sprite file is named by the skill id.
        FightAnimation.effect = new Sprite("/effectSpx/" + BattleUnit.currentSkill + ".sprite",
                GameScreen.loadImage("/effectSpx/" + BattleUnit.currentSkill + ".bin", 0L));
        damageDigits = GameScreen.loadImage("/fightImage/b.bin", 143L);
        fightBackground = GameScreen.loadImage("/fightBg/" + DataTables.fightScenery[GameScreen.stage] + ".bin", 0L);
        fightGround = GameScreen.loadImage("/fightSurface/" + DataTables.fightScenery[GameScreen.stage] + ".bin", 0L);
        if (frameCount >= 1) {
            state = 10;
            frameCount = 0;
        }
    }

    /**
     * Loads the fight scene for a skill on one's own side; it moves to state 11 after one call.
     */
    private void loadAllySkillScene() {
        frameCount++;
        GameScreen.screen.setClip(0, 0, 240, 320);
        GameScreen.screen.setColor(0);
        GameScreen.screen.fillRect(0, 0, 240, 320);
        FightAnimation.leftSprite = new Sprite("/fightSpx/" + activeUnit.spriteId + ".sprite",
                GameScreen.loadImage("/fightSpx/" + activeUnit.spriteId + ".bin", 0L));
        // A skill cast on the caster itself has no right-hand sprite; drawSupportSkill then draws
        // the effect on the caster.
        if (targetUnit != activeUnit) {
            FightAnimation.rightSprite = new Sprite("/fightSpx/" + targetUnit.spriteId + ".sprite",
                    GameScreen.loadImage("/fightSpx/" + targetUnit.spriteId + ".bin", 0L));
        } else {
            FightAnimation.rightSprite = null;
        }
        FightAnimation.leftSprite.setSequence(3 + 2 * menuIndex);
        if (FightAnimation.rightSprite != null) {
            FightAnimation.rightSprite.setSequence(2);
        }
        FightAnimation.attackStart = FightAnimation.leftSprite.sequences[3 + 2 * menuIndex][1];
        FightAnimation.attackLength = FightAnimation.leftSprite.sequences[4 + 2 * menuIndex][1];
        // Skill 29 uses effect sprite 15 instead of one named after its own id.
        if (BattleUnit.currentSkill == 29) {
            FightAnimation.effect = new Sprite("/effectSpx/15.sprite", GameScreen.loadImage("/effectSpx/15.bin", 0L));
        } else {
            FightAnimation.effect = new Sprite("/effectSpx/" + BattleUnit.currentSkill + ".sprite",
                    GameScreen.loadImage("/effectSpx/" + BattleUnit.currentSkill + ".bin", 0L));
        }
        damageDigits = GameScreen.loadImage("/fightImage/b.bin", 143L);
        fightBackground = GameScreen.loadImage("/fightBg/" + DataTables.fightScenery[GameScreen.stage] + ".bin", 0L);
        fightGround = GameScreen.loadImage("/fightSurface/" + DataTables.fightScenery[GameScreen.stage] + ".bin", 0L);
        if (frameCount >= 1) {
            state = 11;
            frameCount = 0;
        }
    }

    /**
     * Plays a normal attack and a possible counter. Hit, damage and counter are fixed frame
     * offsets from attackStart, and the exchange ends in finishAction.
     */
    private void drawAttack() {
        GameScreen.screen.setClip(0, 0, 240, 320);
        GameScreen.screen.setColor(0);
        GameScreen.screen.fillRect(0, 0, 240, 320);
        GameScreen.screen.drawImage(fightBackground, 120, 160, 3);
        GameScreen.screen.drawImage(fightGround, 120, 190, 3);
        if (activeUnit.side == BattleUnit.sideFriendly) {
            drawFightStatus(activeUnit, targetUnit);
        } else {
            drawFightStatus(targetUnit, activeUnit);
        }
        GameScreen.screen.translate(70, 180);
        // A fighter with no HP left is not drawn.
        if (playerTurn && activeUnit.hp > 0 || !playerTurn && targetUnit.hp > 0) {
            FightAnimation.leftSprite.paint(GameScreen.screen);
            FightAnimation.leftSprite.nextFrame();
        }
        if (playerTurn && targetUnit.hp > 0 || !playerTurn && activeUnit.hp > 0) {
            FightAnimation.rightSprite.paint(GameScreen.screen);
            FightAnimation.rightSprite.nextFrame();
        }
        GameScreen.screen.translate(-70, -180);
        // The hit effect shows for 16 frames from attackStart on the defender's side, x 150 on the
        // player turn and x 70 on the enemy turn.
        if (fightTick >= FightAnimation.attackStart && fightTick < FightAnimation.attackStart + 16) {
            GameScreen.screen.translate(playerTurn ? 150 : 70, 180);
            FightAnimation.effect.paint(GameScreen.screen);
            FightAnimation.effect.nextFrame();
            GameScreen.screen.translate(playerTurn ? -150 : -70, -180);
        }
        if (fightTick >= FightAnimation.attackStart + 26 + FightAnimation.counterStart && fightTick < FightAnimation.attackStart + 42 + FightAnimation.counterStart) {
            GameScreen.screen.translate(playerTurn ? 70 : 150, 180);
            FightAnimation.effect.paint(GameScreen.screen);
            FightAnimation.effect.nextFrame();
            GameScreen.screen.translate(playerTurn ? -70 : -150, -180);
        }
        // Damage numbers rise one pixel per frame for ten frames starting 4 frames after the hit;
        // a zero damage shows the miss label instead.
        if (fightTick >= FightAnimation.attackStart + 4 && fightTick < FightAnimation.attackStart + 14) {
            if (targetUnit.damage != 0) {
                drawDamage(targetUnit.damage, fightTick - (FightAnimation.attackStart + 4), playerTurn ? 158 : 82, 120 - (fightTick - (FightAnimation.attackStart + 4)), 0, damageDigits, GameScreen.screen);
            } else {
                drawMiss(playerTurn ? 158 : 82, 120, GameScreen.screen);
            }
        }
        if (fightTick >= FightAnimation.attackStart + 26 + FightAnimation.counterStart + 4 && fightTick < FightAnimation.attackStart + 26 + FightAnimation.counterStart + 14) {
            if (activeUnit.damage != 0) {
                drawDamage(activeUnit.damage, fightTick - (FightAnimation.attackStart + 26 + FightAnimation.counterStart + 4), playerTurn ? 82 : 158, 120 - (fightTick - (FightAnimation.attackStart + 26 + FightAnimation.counterStart + 4)), 0, damageDigits, GameScreen.screen);
            } else {
                drawMiss(playerTurn ? 82 : 158, 120, GameScreen.screen);
            }
        }
        fightTick++;
        if (playerTurn) {
            // With attackStart 10 and counterStart 8: the hit lands at 10, the counter decision is
            // at 36, the counter lands at 44 and the exchange ends at 70. The attack call sets the
            // damage fields drawn above.
            if (fightTick == FightAnimation.attackStart) {
                FightAnimation.leftSprite.setSequence(1);
                activeUnit.attack(targetUnit, (byte) 0);
                return;
            }
            if (fightTick == FightAnimation.attackStart + FightAnimation.attackLength) {
                FightAnimation.leftSprite.setSequence(2);
                return;
            }
            if (fightTick == FightAnimation.attackStart + 26) {
                // A counter needs the target alive and canAttack true. Otherwise the exchange
                // ends at frame attackStart + 26.
                if (targetUnit.hp > 0 && targetUnit.canAttack(activeUnit)) {
                    FightAnimation.rightSprite.setSequence(0);
                    return;
                }
                finishAction();
                return;
            }
            if (fightTick == FightAnimation.attackStart + 26 + FightAnimation.counterStart) {
                FightAnimation.rightSprite.setSequence(1);
                targetUnit.attack(activeUnit, (byte) 0);
                return;
            }
            if (fightTick == FightAnimation.attackStart + 26 + FightAnimation.counterStart + FightAnimation.counterLength) {
                FightAnimation.rightSprite.setSequence(2);
                return;
            }
            if (fightTick == FightAnimation.attackStart + 26 + FightAnimation.counterStart + 26) {
                finishAction();
                return;
            }
        } else {
            if (fightTick == FightAnimation.attackStart) {
                FightAnimation.rightSprite.setSequence(1);
                activeUnit.attack(targetUnit, (byte) 0);
                return;
            }
            if (fightTick == FightAnimation.attackStart + FightAnimation.attackLength) {
                FightAnimation.rightSprite.setSequence(2);
                return;
            }
            if (fightTick == FightAnimation.attackStart + 26) {
                if (targetUnit.hp > 0 && targetUnit.canAttack(activeUnit)) {
                    FightAnimation.leftSprite.setSequence(0);
                    return;
                }
                finishAction();
                return;
            }
            if (fightTick == FightAnimation.attackStart + 26 + FightAnimation.counterStart) {
                FightAnimation.leftSprite.setSequence(1);
                targetUnit.attack(activeUnit, (byte) 0);
                return;
            }
            if (fightTick == FightAnimation.attackStart + 26 + FightAnimation.counterStart + FightAnimation.counterLength) {
                FightAnimation.leftSprite.setSequence(2);
                return;
            }
            if (fightTick == FightAnimation.attackStart + 26 + FightAnimation.counterStart + 26) {
                finishAction();
                return;
            }
        }
    }

    /**
     * Plays a skill against the other side. Its timing follows the effect sprite's length L: the
     * skill applies at frame L - 12, and the scene ends 10 frames after the caster's attack
     * sequence.
     */
    private void drawSkill() {
        Object none = null;
        if (BattleUnit.checkHash12()) {
            return;
        }
        GameScreen.screen.setClip(0, 0, 240, 320);
        GameScreen.screen.setColor(0);
        GameScreen.screen.fillRect(0, 0, 240, 320);
        GameScreen.screen.drawImage(fightBackground, 120, 160, 3);
        GameScreen.screen.drawImage(fightGround, 120, 190, 3);
        if (activeUnit.side == BattleUnit.sideFriendly) {
            drawFightStatus(activeUnit, targetUnit);
        } else {
            drawFightStatus(targetUnit, activeUnit);
        }
        GameScreen.screen.translate(70, 180);
        // Both fighters stay visible while the effect is playing, even at zero HP, so the hit is
        // seen before they vanish.
        if (playerTurn && activeUnit.hp > 0 || !playerTurn && targetUnit.hp > 0 || fightTick < FightAnimation.effect.getSequenceLength()) {
            FightAnimation.leftSprite.paint(GameScreen.screen);
            FightAnimation.leftSprite.nextFrame();
        }
        if (playerTurn && targetUnit.hp > 0 || !playerTurn && activeUnit.hp > 0 || fightTick < FightAnimation.effect.getSequenceLength()) {
            FightAnimation.rightSprite.paint(GameScreen.screen);
            FightAnimation.rightSprite.nextFrame();
        }
        GameScreen.screen.translate(-70, -180);
        if (fightTick >= 0 && fightTick < FightAnimation.effect.getSequenceLength()) {
            // The effect is drawn 92 pixels further left when the caster's spriteId is 18 to 21.
            if (activeUnit.spriteId >= 18 && activeUnit.spriteId <= 21) {
                GameScreen.screen.translate(-22, 180);
                FightAnimation.effect.paint(GameScreen.screen);
                FightAnimation.effect.nextFrame();
                GameScreen.screen.translate(22, -180);
            } else {
                GameScreen.screen.translate(70, 180);
                FightAnimation.effect.paint(GameScreen.screen);
                FightAnimation.effect.nextFrame();
                GameScreen.screen.translate(-70, -180);
            }
        }
        // Damage numbers run from the effect's length - 12 to length - 3, starting when the skill is
        // applied.
        if (fightTick >= FightAnimation.effect.getSequenceLength() - 12 && fightTick < FightAnimation.effect.getSequenceLength() - 2) {
            drawDamage(targetUnit.damage, fightTick - (FightAnimation.effect.getSequenceLength() - 12), playerTurn ? 158 : 82, 120 - (fightTick - (FightAnimation.effect.getSequenceLength() - 12)), 0, damageDigits, GameScreen.screen);
        }
        fightTick++;
        if (playerTurn) {
            // With L = 30 the skill is applied to the target and every other affected unit when
            // fightTick becomes 18, its MP cost is paid once, and the numbers drawn above show
            // from frame 18 to 27.
            if (fightTick == FightAnimation.effect.getSequenceLength() - 12) {
                activeUnit.applySkill(targetUnit);
                if (affectedUnits != null) {
                    for (int index = 0; index < affectedUnits.length; index++) {
                        if (affectedUnits[index] != null && affectedUnits[index] != targetUnit) {
                            activeUnit.applySkill(affectedUnits[index]);
                        }
                    }
                }
                activeUnit.mp -= SkillTable.skills[BattleUnit.currentSkill].mpCost;
            }
            if (fightTick == FightAnimation.attackStart) {
                FightAnimation.leftSprite.setSequence(4 + 2 * menuIndex);
            }
            if (fightTick == FightAnimation.attackStart + FightAnimation.attackLength) {
                FightAnimation.leftSprite.setSequence(2);
            }
            // Ranges 0 and 6 touch only the target and end here; other ranges go to the map
            // aftermath (state 41) so every unit in the area shows its hit.
            if (fightTick == FightAnimation.attackStart + FightAnimation.attackLength + 10) {
                if (SkillTable.skills[BattleUnit.currentSkill].range != 0 && SkillTable.skills[BattleUnit.currentSkill].range != 6) {
                    state = 41;
                    return;
                }
                finishAction();
                return;
            }
        } else {
            if (fightTick == FightAnimation.effect.getSequenceLength() - 12) {
                activeUnit.applySkill(targetUnit);
                if (affectedUnits != null) {
                    for (int index = 0; index < affectedUnits.length; index++) {
                        if (affectedUnits[index] != null && affectedUnits[index] != targetUnit) {
                            activeUnit.applySkill(affectedUnits[index]);
                        }
                    }
                }
                activeUnit.mp -= SkillTable.skills[BattleUnit.currentSkill].mpCost;
            }
            if (fightTick == FightAnimation.attackStart) {
                FightAnimation.rightSprite.setSequence(4);
            }
            if (fightTick == FightAnimation.attackStart + FightAnimation.attackLength) {
                FightAnimation.rightSprite.setSequence(2);
            }
            if (fightTick == FightAnimation.attackStart + FightAnimation.attackLength + 10) {
                if (SkillTable.skills[BattleUnit.currentSkill].range == 0 || SkillTable.skills[BattleUnit.currentSkill].range == 6) {
                    finishAction();
                    return;
                }
                state = 41;
            }
        }
    }

    /**
     * Plays a skill on one's own side. The target stands mirrored at x 170, or is absent for a
     * self-cast, and the effect, damage and ending follow the same frames as drawSkill.
     */
    private void drawSupportSkill() {
        GameScreen.screen.setClip(0, 0, 240, 320);
        GameScreen.screen.setColor(0);
        GameScreen.screen.fillRect(0, 0, 240, 320);
        GameScreen.screen.drawImage(fightBackground, 120, 160, 3);
        GameScreen.screen.drawImage(fightGround, 120, 190, 3);
        drawFightStatus(activeUnit, targetUnit);
        GameScreen.screen.translate(70, 180);
        FightAnimation.leftSprite.paint(GameScreen.screen);
        FightAnimation.leftSprite.nextFrame();
        GameScreen.screen.translate(-70, -180);
        if (FightAnimation.rightSprite != null) {
            GameScreen.screen.translate(170, 180);
            // Mirroring is toggled on just for this paint and back off, so the sprite's own
            // setting is left as it was.
            FightAnimation.rightSprite.toggleMirror();
            FightAnimation.rightSprite.paint(GameScreen.screen);
            FightAnimation.rightSprite.toggleMirror();
            GameScreen.screen.translate(-170, -180);
            FightAnimation.rightSprite.nextFrame();
        }
        if (fightTick >= 0 && fightTick < FightAnimation.effect.getSequenceLength()) {
            if (FightAnimation.rightSprite == null) {
                GameScreen.screen.translate(70, 180);
                FightAnimation.effect.paint(GameScreen.screen);
                FightAnimation.effect.nextFrame();
                GameScreen.screen.translate(-70, -180);
            } else {
                GameScreen.screen.translate(140, 180);
                FightAnimation.effect.paint(GameScreen.screen);
                FightAnimation.effect.nextFrame();
                GameScreen.screen.translate(-140, -180);
            }
        }
        if (fightTick >= FightAnimation.effect.getSequenceLength() - 12 && fightTick < FightAnimation.effect.getSequenceLength() - 2) {
            drawDamage(targetUnit.damage, fightTick - (FightAnimation.effect.getSequenceLength() - 12), FightAnimation.rightSprite == null ? 82 : 158, 120 - (fightTick - (FightAnimation.effect.getSequenceLength() - 12)), 0, damageDigits, GameScreen.screen);
        }
        fightTick++;
        if (fightTick == FightAnimation.effect.getSequenceLength() - 12) {
            activeUnit.applySkill(targetUnit);
            if (affectedUnits != null) {
                for (int index = 0; index < affectedUnits.length; index++) {
                    if (affectedUnits[index] != null && affectedUnits[index] != targetUnit) {
                        activeUnit.applySkill(affectedUnits[index]);
                        // Each affected ally's state after the skill is kept in savedState, which
                        // finishAction restores.
                        affectedUnits[index].savedState = affectedUnits[index].state;
                    }
                }
            }
            activeUnit.mp -= SkillTable.skills[BattleUnit.currentSkill].mpCost;
        }
        if (fightTick == FightAnimation.attackStart) {
            FightAnimation.leftSprite.setSequence(4 + 2 * menuIndex);
        }
        if (fightTick == FightAnimation.attackStart + FightAnimation.attackLength) {
            FightAnimation.leftSprite.setSequence(2);
        }
        if (fightTick == FightAnimation.attackStart + FightAnimation.attackLength + 10) {
            if (SkillTable.skills[BattleUnit.currentSkill].range == 0 || SkillTable.skills[BattleUnit.currentSkill].range == 6) {
                // The target's state is also saved before finishAction, which restores same-side
                // units from savedState.
                targetUnit.savedState = targetUnit.state;
                finishAction();
                return;
            }
            state = 41;
        }
    }

    private void updateSkillAftermath() {
        // On the first frame, all fight resources are dropped. On the map, opposite-side affected
        // units get the hit state 6, and same-side ones get 8 with their state saved. The whole
        // sequence lasts effectDelay + effectFrames frames before finishAction runs.
        if (aftermathTick == 0) {
            FightAnimation.leftSprite = null;
            FightAnimation.rightSprite = null;
            FightAnimation.effect = null;
            damageDigits = null;
            fightBackground = null;
            fightGround = null;
            System.gc();
            for (int index = 0; index < affectedUnits.length; index++) {
                if (affectedUnits[index] != null) {
                    if (activeUnit.side != affectedUnits[index].side) {
                        affectedUnits[index].state = 6;
                    } else {
                        affectedUnits[index].savedState = affectedUnits[index].state;
                        affectedUnits[index].state = 8;
                    }
                    affectedUnits[index].frameCounter = 0;
                }
            }
        } else if (aftermathTick >= Constants.effectDelay + Constants.effectFrames) {
            aftermathTick = 0;
            finishAction();
            return;
        }
        aftermathTick++;
    }

    /**
     * Ends an action. It drops fight resources, sets the units back to state 5 or their saved
     * state, marks zero-HP units for the death state, and otherwise chooses between the experience
     * state and the next unit or turn.
     */
    private void finishAction() {
        FightAnimation.leftSprite = null;
        FightAnimation.rightSprite = null;
        FightAnimation.effect = null;
        damageDigits = null;
        fightBackground = null;
        fightGround = null;
        System.gc();
        fightTick = 0;
        menuIndex = 0;
        activeUnit.state = 5;
        // Only an opposing target is reset to 5; a same-side target keeps the state it was given.
        if (activeUnit.side != targetUnit.side) {
            targetUnit.state = 5;
        }
        for (int index = 0; index < affectedUnits.length; index++) {
            if (affectedUnits[index] != null) {
                if (activeUnit.side != affectedUnits[index].side) {
                    affectedUnits[index].state = 5;
                } else {
                    affectedUnits[index].state = affectedUnits[index].savedState;
                }
            }
        }
        boolean someoneDied = false;
        // Any unit at exactly 0 HP becomes dead with frameCounter -1. State 13 then runs the death
        // sequence on the map.
        if (activeUnit.hp == 0) {
            activeUnit.state = 7;
            activeUnit.frameCounter = -1;
            someoneDied = true;
        }
        if (targetUnit.hp == 0) {
            targetUnit.state = 7;
            targetUnit.frameCounter = -1;
            someoneDied = true;
        }
        for (int index = 0; index < affectedUnits.length; index++) {
            if (affectedUnits[index] != null && affectedUnits[index].hp == 0) {
                affectedUnits[index].state = 7;
                affectedUnits[index].frameCounter = -1;
                someoneDied = true;
            }
        }
        if (someoneDied) {
            state = 13;
            return;
        }
        showCursor = true;
        fightTick = 0;
        // With no damage dealt by the side that gains experience (the target on the player turn,
        // the enemy on its own turn), there is no experience screen and the action ends here.
        if (playerTurn && targetUnit.damage == 0 || !playerTurn && activeUnit.damage == 0) {
            activeUnit.state = 3;
            state = 0;
            BattleUnit unit;
            // On the enemy turn only the enemy's action ends; updateEnemyTurn goes on.
            if (playerTurn && (unit = nextReadyUnit(true)) != null) {
                cursorX = unit.tileX;
                cursorY = unit.tileY;
                cameraY = Math.max(cursorY * 24 - 160, 0);
                cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
                cameraX = Math.max(cursorX * 24 - 120, 0);
                cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
                hoverUnit = unitAt(cursorX, cursorY);
                showCursor = true;
            } else if (playerTurn) {
                timer = 30;
                startTurn(false);
            }
            activeUnit = null;
            targetUnit = null;
            affectedUnits = null;
            affectedUnits = new BattleUnit[8];
            return;
        }
        // Otherwise the experience state 14 runs next.
        state = 14;
    }

    /**
     * Steps the death state once per paint. drawMap removes state-7 units when deathTick is 16,
     * and at 17 this either shows drops or finishes the action.
     */
    private void updateDeath() {
        deathTick++;
        // With drops waiting, deathTick stays at 17 while state 36 shows them; back in state 13,
        // the next call passes 17 again with the list empty.
        if (deathTick >= 17) {
            if (!drops.isEmpty()) {
                timer = 40;
                state = 36;
                return;
            }
            deathTick = 0;
            showCursor = true;
            fightTick = 0;
            // A party attacker killed by the counter on its own turn earns nothing, so the turn
            // moves on and the target's damage is cleared here, not in drawExpGain.
            if (playerTurn && activeUnit.state == 7) {
                if (checkSidesRemaining()) {
                    return;
                }
                state = 0;
                BattleUnit unit;
                if ((unit = nextReadyUnit(true)) != null) {
                    cursorX = unit.tileX;
                    cursorY = unit.tileY;
                    cameraY = Math.max(cursorY * 24 - 160, 0);
                    cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
                    cameraX = Math.max(cursorX * 24 - 120, 0);
                    cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
                    hoverUnit = unitAt(cursorX, cursorY);
                    showCursor = true;
                } else {
                    timer = 30;
                    startTurn(false);
                }
                targetUnit.damage = 0;
                activeUnit = null;
                targetUnit = null;
                affectedUnits = null;
                affectedUnits = new BattleUnit[8];
                return;
            }
            // A party unit killed on the enemy turn ends that enemy's action; updateEnemyTurn goes
            // on once the enemy is in state 3.
            if (!playerTurn && targetUnit.state == 7) {
                if (checkSidesRemaining()) {
                    return;
                }
                activeUnit.state = 3;
                activeUnit = null;
                targetUnit = null;
                affectedUnits = null;
                affectedUnits = new BattleUnit[8];
                state = 0;
                return;
            }
            // In other cases, such as a target killed on the player turn, the experience state
            // follows.
            state = 14;
        }
    }

    /**
     * Draws a number from a digit sheet of 10 columns by 3 rows. Digits 1 to 9 are columns 0 to 8
     * and zero is column 9; the row steps from 0 to 2 at ticks 6 and 8, and from tick 10 nothing
     * is drawn. Digits go right to left from x + digits*width/2.
     */
    private static void drawDamage(int value, int tick, int x, int y, int gap, Image image, Graphics graphics) {
        int digitWidth = image.getWidth() / 10;
        int digitHeight = image.getHeight() / 3;
        int digits = GameScreen.countDigits(value);
        if (value != 0) {
            // For 205 with 10-pixel digits and countDigits giving 3, drawing starts at x + 15: 5
            // lands at x + 5, 0 at x - 5 and 2 at x - 15, centred on x.
            int drawX = x + digits * digitWidth / 2;
            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                drawX -= digitWidth + gap;
                graphics.setClip(drawX, y, digitWidth, digitHeight);
                if (digit != 0) {
                    if (tick < 6) {
                        graphics.drawImage(image, drawX - (digit - 1) * digitWidth, y, 20);
                        continue;
                    }
                    if (tick < 8) {
                        graphics.drawImage(image, drawX - (digit - 1) * digitWidth, y - digitHeight, 20);
                        continue;
                    }
                    if (tick < 10) {
                        graphics.drawImage(image, drawX - (digit - 1) * digitWidth, y - digitHeight * 2, 20);
                    }
                    continue;
                }
                if (tick < 6) {
                    graphics.drawImage(image, drawX - 9 * digitWidth, y, 20);
                    continue;
                }
                if (tick < 8) {
                    graphics.drawImage(image, drawX - 9 * digitWidth, y - digitHeight, 20);
                    continue;
                }
                if (tick < 10) {
                    graphics.drawImage(image, drawX - 9 * digitWidth, y - digitHeight * 2, 20);
                }
            }
            return;
        }
        // Zero is drawn as a single zero glyph centred on x.
        graphics.setClip(x - digitWidth / 2, y, digitWidth, digitHeight);
        if (tick < 6) {
            graphics.drawImage(image, x - digitWidth / 2 - 9 * digitWidth, y, 0);
            return;
        }
        if (tick < 8) {
            graphics.drawImage(image, x - digitWidth / 2 - 9 * digitWidth, y - digitHeight, 0);
            return;
        }
        if (tick < 10) {
            graphics.drawImage(image, x - digitWidth / 2 - 9 * digitWidth, y - digitHeight * 2, 0);
            return;
        }
    }

    /**
     * Builds the miss label from slices of uiImages[32]: its first 40 pixels, then its columns 45
     * to 62 drawn twice, at x + 4 and x + 22.
     */
    private static void drawMiss(int x, int y, Graphics graphics) {
        graphics.setClip(x - 36, y, 40, 22);
        graphics.drawImage(GameScreen.uiImages[32], x - 36, y, 0);
        graphics.setClip(x + 4, y, 18, 22);
        graphics.drawImage(GameScreen.uiImages[32], x - 41, y, 0);
        graphics.setClip(x + 22, y, 18, 22);
        graphics.drawImage(GameScreen.uiImages[32], x - 23, y, 0);
    }

    /**
     * Shows a skill notice for the frames left in timer, then returns: state 34 goes back to the
     * skill menu, state 35 to ally targeting.
     */
    private void drawSkillNotice() {
        if (--timer <= 0) {
            if (state == 34) {
                state = 2;
            } else {
                state = 5;
            }
        }
        GameScreen.drawPanel(0, 0, 145, 240, 30);
        GameScreen.screen.setClip(0, 0, 240, 320);
        GameScreen.screen.setColor(0xffffff);
        GameScreen.screen.setFont(DataTables.font);
        if (state == 34) {
            GameScreen.screen.drawString("\u6cd5\u529b\u4e0d\u8db3", 120, 160 - DataTables.fontHeight / 2, 17);
        }
        if (state == 35) {
            GameScreen.screen.drawString("\u76ee\u6a19\u7cbe\u529b\u5145\u6c9b", 120, 160 - DataTables.fontHeight / 2, 17);
        }
    }

    /**
     * Shows the item notice, then returns to item targeting (state 18).
     */
    private void drawItemNotice() {
        if (--timer <= 0) {
            state = 18;
        }
        GameScreen.drawPanel(0, 0, 145, 240, 30);
        GameScreen.screen.setClip(0, 0, 240, 320);
        GameScreen.screen.setColor(0xffffff);
        GameScreen.screen.setFont(DataTables.font);
        GameScreen.screen.drawString("\u76ee\u6a19\u7cbe\u529b\u5145\u6c9b", 120, 160 - DataTables.fontHeight / 2, 17);
    }

    /**
     * Shows the no-items notice, then returns to the command menu.
     */
    private void drawNoItems() {
        if (--timer <= 0) {
            state = 1;
        }
        GameScreen.drawPanel(0, 0, 145, 240, 30);
        GameScreen.screen.setClip(0, 0, 240, 320);
        GameScreen.screen.setColor(0xffffff);
        GameScreen.screen.setFont(DataTables.font);
        GameScreen.screen.drawString("\u6c92\u6709\u6d88\u8017\u54c1\u4e86", 120, 160 - DataTables.fontHeight / 2, 17);
    }

    /**
     * Shows the saving text first and writes the save only when the countdown ends, so the text is
     * on screen during the write; then the saved notice runs for 20 frames.
     */
    private void drawSaving() {
        if (--timer <= 0) {
            timer = 20;
            saveGame(menuIndex);
            state = 40;
        }
        GameScreen.drawPanel(0, 0, 145, 240, 30);
        GameScreen.screen.setClip(0, 0, 240, 320);
        GameScreen.screen.setColor(0xffffff);
        GameScreen.screen.setFont(DataTables.font);
        GameScreen.screen.drawString("\u4fdd\u5b58\u4e2d", 120, 160 - DataTables.fontHeight / 2, 17);
    }

    /**
     * Shows the saved notice, then returns to the save-slot list.
     */
    private void drawSaved() {
        Object none = null;
        if (BattleUnit.checkHash12()) {
            return;
        }
        if (--timer <= 0) {
            state = 26;
        }
        GameScreen.drawPanel(0, 0, 145, 240, 30);
        GameScreen.screen.setClip(0, 0, 240, 320);
        GameScreen.screen.setColor(0xffffff);
        GameScreen.screen.setFont(DataTables.font);
        GameScreen.screen.drawString("\u4fdd\u5b58\u6210\u529f", 120, 160 - DataTables.fontHeight / 2, 17);
    }

    /**
     * Shows each dropped item's name for 40 frames; after the last one it clears the list and
     * returns to the death state 13.
     */
    private void drawDrops() {
        if (--timer <= 0) {
            dropIndex++;
            if (dropIndex == drops.size()) {
                dropIndex = 0;
                drops.removeAllElements();
                state = 13;
                return;
            }
            timer = 40;
        }
        GameScreen.drawPanel(0, 0, 145, 240, 30);
        GameScreen.screen.setClip(0, 0, 240, 320);
        GameScreen.screen.setColor(0xffffff);
        GameScreen.screen.setFont(DataTables.font);
        GameScreen.screen.drawString("\u7372\u5f97" + DataTables.itemNames[((Integer) drops.elementAt(dropIndex)).intValue()],
                120, 160 - DataTables.fontHeight / 2, 17);
    }

    /**
     * Shows the turn banner until timer runs out, then starts the turn again and returns to the
     * map. uiImages[30] stacks the two banners, player on top and enemy below.
     */
    private void drawTurnBanner() {
        if (playerTurn) {
            if (--timer <= 0) {
                startTurn(true);
                showCursor = true;
                state = 0;
            }
        } else if (--timer <= 0) {
            startTurn(false);
            state = 0;
        }
        GameScreen.screen.setClip(0, 0, 240, 320);
        GameScreen.drawPanel(playerTurn ? 0 : 1, 0, 145, 240, 30);
        int width = GameScreen.uiImages[30].getWidth();
        int height = GameScreen.uiImages[30].getHeight() / 2;
        if (playerTurn) {
            GameScreen.screen.setClip((240 - width) / 2, (320 - height) / 2, width, height);
            GameScreen.screen.drawImage(GameScreen.uiImages[30], (240 - width) / 2, (320 - height) / 2, 20);
            return;
        }
        GameScreen.screen.setClip((240 - width) / 2, (320 - height) / 2, width, height);
        GameScreen.screen.drawImage(GameScreen.uiImages[30], (240 - width) / 2, (320 - height) / 2 - height, 20);
    }

    /**
     * Draws the skill list above a description bar, sized to skillNums rows of 16 pixels with the
     * bottom at 290. With three skills, slot 0's name row is at 290 - 48 - 8 = 234.
     */
    private void drawSkillMenu() {
        GameScreen.drawPanel(0, 0, 320 - (activeUnit.skillNums + 1) * 16 - 30, 120, (activeUnit.skillNums + 1) * 16);
        for (int index = 0; index < activeUnit.skillNums; index++) {
            if (menuIndex == index) {
                GameScreen.screen.setClip(0, 0, 240, 320);
                GameScreen.screen.drawImage(GameScreen.uiImages[9], 12, 290 - (activeUnit.skillNums - index + 1) * 16 + 5, 0);
                GameScreen.screen.setClip(29, 290 - (activeUnit.skillNums - index) * 16 - 8, 42, 14);
                if (activeUnit.skills[index] == 29) {
                    // Highlighted names sit 16 rows lower in the 14-pixel name strip (224 =
                    // 16*14); skill 29 uses row 33 highlighted and row 32 plain.
                    GameScreen.screen.drawImage(GameScreen.uiImages[12], 29, 290 - (activeUnit.skillNums - index) * 16 - 8 - 462, 0);
                } else {
                    GameScreen.screen.drawImage(GameScreen.uiImages[12], 29, 290 - (activeUnit.skillNums - index) * 16 - 8 - 224 - activeUnit.skills[index] * 14, 0);
                }
                GameScreen.drawNumber(SkillTable.skills[activeUnit.skills[index]].mpCost, 79, 290 - (activeUnit.skillNums - index) * 16 - 3, 0, GameScreen.uiImages[11], GameScreen.screen);
            } else {
                GameScreen.screen.setClip(12, 290 - (activeUnit.skillNums - index) * 16 - 8, 42, 14);
                if (activeUnit.skills[index] == 29) {
                    GameScreen.screen.drawImage(GameScreen.uiImages[12], 12, 290 - (activeUnit.skillNums - index) * 16 - 8 - 448, 0);
                } else {
                    GameScreen.screen.drawImage(GameScreen.uiImages[12], 12, 290 - (activeUnit.skillNums - index) * 16 - 8 - activeUnit.skills[index] * 14, 0);
                }
                GameScreen.drawNumber(SkillTable.skills[activeUnit.skills[index]].mpCost, 62, 290 - (activeUnit.skillNums - index) * 16 - 3, 0, GameScreen.uiImages[6], GameScreen.screen);
            }
        }
        GameScreen.drawPanel(0, 0, 290, 240, 30);
        GameScreen.screen.setClip(60, 299, 119, 11);
        // The description strip uiImages[13] has 11-pixel rows by skill id; skill 29 is drawn at y
        // 123, which is row 16.
        if (activeUnit.skills[menuIndex] == 29) {
            GameScreen.screen.drawImage(GameScreen.uiImages[13], 60, 123, 0);
            return;
        }
        GameScreen.screen.drawImage(GameScreen.uiImages[13], 60, 299 - activeUnit.skills[menuIndex] * 11, 0);
    }

    /**
     * Draws the quick-item list like the skill list: names are 14-pixel rows of uiImages[27] by
     * itemId, the highlighted row is 6 rows lower (84 = 6*14), and descriptions are 11-pixel rows
     * of uiImages[28].
     */
    private void drawItemMenu() {
        int size = StoryScene.quickItem.size();
        GameScreen.drawPanel(0, 0, 320 - (size + 1) * 16 - 30, 120, (size + 1) * 16);
        Object none = null;
        for (int index = 0; index < size; index++) {
            BagEntry entry = (BagEntry) StoryScene.quickItem.elementAt(index);
            if (menuIndex == index) {
                GameScreen.screen.setClip(0, 0, 240, 320);
                GameScreen.screen.drawImage(GameScreen.uiImages[9], 12, 290 - (size - index + 1) * 16 + 5, 0);
                GameScreen.screen.setClip(29, 290 - (size - index) * 16 - 8, 40, 14);
                GameScreen.screen.drawImage(GameScreen.uiImages[27], 29, 290 - (size - index) * 16 - 8 - 84 - entry.itemId * 14, 0);
                GameScreen.drawNumber(entry.count, 79, 290 - (size - index) * 16 - 3, 0, GameScreen.uiImages[11], GameScreen.screen);
            } else {
                GameScreen.screen.setClip(12, 290 - (size - index) * 16 - 8, 40, 14);
                GameScreen.screen.drawImage(GameScreen.uiImages[27], 12, 290 - (size - index) * 16 - 8 - entry.itemId * 14, 0);
                GameScreen.drawNumber(entry.count, 62, 290 - (size - index) * 16 - 3, 0, GameScreen.uiImages[6], GameScreen.screen);
            }
        }
        // This relies on menuIndex still being within quickItem.
        BagEntry entry = (BagEntry) StoryScene.quickItem.elementAt(menuIndex);
        GameScreen.drawPanel(0, 0, 290, 240, 30);
        GameScreen.screen.setClip(70, 299, 119, 11);
        GameScreen.screen.drawImage(GameScreen.uiImages[28], 70, 299 - entry.itemId * 11, 0);
    }

    /**
     * Builds the area preview for the current skill from its range code. 0 is the cursor tile, 1 a
     * plus of five around it, 2 and 3 lines of two or three from the caster toward the cursor, 4
     * the caster's four neighbours and 5 its eight; any other code gives no area.
     */
    private void updateSkillArea() {
        skillArea = null;
        switch (SkillTable.skills[BattleUnit.currentSkill].range) {
            case 0:
                // For ranges 0 to 3 there is no area while the cursor is on the caster itself.
                if (activeUnit.tileX == cursorX && activeUnit.tileY == cursorY) {
                    break;
                }
                skillArea = new int[1][2];
                skillArea[0][0] = cursorX;
                skillArea[0][1] = cursorY;
                return;
            case 1:
                if (activeUnit.tileX == cursorX && activeUnit.tileY == cursorY) {
                    break;
                }
                skillArea = new int[5][2];
                skillArea[0][0] = cursorX;
                skillArea[0][1] = cursorY;
                skillArea[1][0] = cursorX - 1;
                skillArea[1][1] = cursorY;
                skillArea[2][0] = cursorX + 1;
                skillArea[2][1] = cursorY;
                skillArea[3][0] = cursorX;
                skillArea[3][1] = cursorY - 1;
                skillArea[4][0] = cursorX;
                skillArea[4][1] = cursorY + 1;
                return;
            case 2:
                if (activeUnit.tileX == cursorX && activeUnit.tileY == cursorY) {
                    break;
                }
                // Lines need the cursor in the caster's row or column; diagonal cursor positions
                // give no area.
                if (cursorX > activeUnit.tileX && cursorY == activeUnit.tileY) {
                    skillArea = new int[2][2];
                    skillArea[0][0] = activeUnit.tileX + 1;
                    skillArea[0][1] = activeUnit.tileY;
                    skillArea[1][0] = activeUnit.tileX + 2;
                    skillArea[1][1] = activeUnit.tileY;
                    return;
                }
                if (cursorX < activeUnit.tileX && cursorY == activeUnit.tileY) {
                    skillArea = new int[2][2];
                    skillArea[0][0] = activeUnit.tileX - 1;
                    skillArea[0][1] = activeUnit.tileY;
                    skillArea[1][0] = activeUnit.tileX - 2;
                    skillArea[1][1] = activeUnit.tileY;
                    return;
                }
                if (cursorX == activeUnit.tileX && cursorY < activeUnit.tileY) {
                    skillArea = new int[2][2];
                    skillArea[0][0] = activeUnit.tileX;
                    skillArea[0][1] = activeUnit.tileY - 1;
                    skillArea[1][0] = activeUnit.tileX;
                    skillArea[1][1] = activeUnit.tileY - 2;
                    return;
                }
                if (cursorX == activeUnit.tileX && cursorY > activeUnit.tileY) {
                    skillArea = new int[2][2];
                    skillArea[0][0] = activeUnit.tileX;
                    skillArea[0][1] = activeUnit.tileY + 1;
                    skillArea[1][0] = activeUnit.tileX;
                    skillArea[1][1] = activeUnit.tileY + 2;
                    return;
                }
                break;
            case 3:
                if (activeUnit.tileX == cursorX && activeUnit.tileY == cursorY) {
                    break;
                }
                if (cursorX > activeUnit.tileX && cursorY == activeUnit.tileY) {
                    skillArea = new int[3][2];
                    skillArea[0][0] = activeUnit.tileX + 1;
                    skillArea[0][1] = activeUnit.tileY;
                    skillArea[1][0] = activeUnit.tileX + 2;
                    skillArea[1][1] = activeUnit.tileY;
                    skillArea[2][0] = activeUnit.tileX + 3;
                    skillArea[2][1] = activeUnit.tileY;
                    return;
                }
                if (cursorX < activeUnit.tileX && cursorY == activeUnit.tileY) {
                    skillArea = new int[3][2];
                    skillArea[0][0] = activeUnit.tileX - 1;
                    skillArea[0][1] = activeUnit.tileY;
                    skillArea[1][0] = activeUnit.tileX - 2;
                    skillArea[1][1] = activeUnit.tileY;
                    skillArea[2][0] = activeUnit.tileX - 3;
                    skillArea[2][1] = activeUnit.tileY;
                    return;
                }
                if (cursorX == activeUnit.tileX && cursorY < activeUnit.tileY) {
                    skillArea = new int[3][2];
                    skillArea[0][0] = activeUnit.tileX;
                    skillArea[0][1] = activeUnit.tileY - 1;
                    skillArea[1][0] = activeUnit.tileX;
                    skillArea[1][1] = activeUnit.tileY - 2;
                    skillArea[2][0] = activeUnit.tileX;
                    skillArea[2][1] = activeUnit.tileY - 3;
                    return;
                }
                if (cursorX == activeUnit.tileX && cursorY > activeUnit.tileY) {
                    skillArea = new int[3][2];
                    skillArea[0][0] = activeUnit.tileX;
                    skillArea[0][1] = activeUnit.tileY + 1;
                    skillArea[1][0] = activeUnit.tileX;
                    skillArea[1][1] = activeUnit.tileY + 2;
                    skillArea[2][0] = activeUnit.tileX;
                    skillArea[2][1] = activeUnit.tileY + 3;
                    return;
                }
                break;
            case 4:
                skillArea = new int[4][2];
                skillArea[0][0] = activeUnit.tileX;
                skillArea[0][1] = activeUnit.tileY + 1;
                skillArea[1][0] = activeUnit.tileX;
                skillArea[1][1] = activeUnit.tileY - 1;
                skillArea[2][0] = activeUnit.tileX + 1;
                skillArea[2][1] = activeUnit.tileY;
                skillArea[3][0] = activeUnit.tileX - 1;
                skillArea[3][1] = activeUnit.tileY;
                return;
            case 5:
                skillArea = new int[8][2];
                skillArea[0][0] = activeUnit.tileX;
                skillArea[0][1] = activeUnit.tileY + 1;
                skillArea[1][0] = activeUnit.tileX;
                skillArea[1][1] = activeUnit.tileY - 1;
                skillArea[2][0] = activeUnit.tileX + 1;
                skillArea[2][1] = activeUnit.tileY;
                skillArea[3][0] = activeUnit.tileX - 1;
                skillArea[3][1] = activeUnit.tileY;
                skillArea[4][0] = activeUnit.tileX + 1;
                skillArea[4][1] = activeUnit.tileY + 1;
                skillArea[5][0] = activeUnit.tileX + 1;
                skillArea[5][1] = activeUnit.tileY - 1;
                skillArea[6][0] = activeUnit.tileX - 1;
                skillArea[6][1] = activeUnit.tileY + 1;
                skillArea[7][0] = activeUnit.tileX - 1;
                skillArea[7][1] = activeUnit.tileY - 1;
                break;
            default:
                break;
        }
    }

    /**
     * Fills affectedUnits with the units inside the skill's range shape around the target or
     * caster, matching updateSkillArea, and keeps only allies for type 0 skills and only opponents
     * for type 1. Other skill types keep every unit found.
     */
    private void collectSkillTargets(BattleUnit caster, BattleUnit target) {
        Object none = null;
        if (BattleUnit.checkHash12()) {
            return;
        }
        for (int index = 0; index < affectedUnits.length; index++) {
            affectedUnits[index] = null;
        }
        System.gc();
        if (target != null && caster != null) {
            switch (SkillTable.skills[BattleUnit.currentSkill].range) {
                case 0:
                    // Range 0 and range 6 catch only the chosen target.
                    affectedUnits[0] = target;
                    break;
                case 1:
                    affectedUnits[0] = target;
                    affectedUnits[1] = unitAt(target.tileX + 1, target.tileY);
                    affectedUnits[2] = unitAt(target.tileX - 1, target.tileY);
                    affectedUnits[3] = unitAt(target.tileX, target.tileY + 1);
                    affectedUnits[4] = unitAt(target.tileX, target.tileY - 1);
                    break;
                case 2:
                    // Lines start next to the caster and run toward the target, so the target
                    // itself is caught only if it stands within two or three tiles in that line.
                    if (caster.tileX == target.tileX) {
                        if (caster.tileY < target.tileY) {
                            affectedUnits[0] = unitAt(caster.tileX, caster.tileY + 1);
                            affectedUnits[1] = unitAt(caster.tileX, caster.tileY + 2);
                            break;
                        }
                        if (caster.tileY > target.tileY) {
                            affectedUnits[0] = unitAt(caster.tileX, caster.tileY - 1);
                            affectedUnits[1] = unitAt(caster.tileX, caster.tileY - 2);
                        }
                        break;
                    }
                    if (caster.tileY == target.tileY) {
                        if (caster.tileX < target.tileX) {
                            affectedUnits[0] = unitAt(caster.tileX + 1, caster.tileY);
                            affectedUnits[1] = unitAt(caster.tileX + 2, caster.tileY);
                            break;
                        }
                        if (caster.tileX > target.tileX) {
                            affectedUnits[0] = unitAt(caster.tileX - 1, caster.tileY);
                            affectedUnits[1] = unitAt(caster.tileX - 2, caster.tileY);
                        }
                    }
                    break;
                case 3:
                    if (caster.tileX == target.tileX) {
                        if (caster.tileY < target.tileY) {
                            affectedUnits[0] = unitAt(caster.tileX, caster.tileY + 1);
                            affectedUnits[1] = unitAt(caster.tileX, caster.tileY + 2);
                            affectedUnits[2] = unitAt(caster.tileX, caster.tileY + 3);
                            break;
                        }
                        if (caster.tileY > target.tileY) {
                            affectedUnits[0] = unitAt(caster.tileX, caster.tileY - 1);
                            affectedUnits[1] = unitAt(caster.tileX, caster.tileY - 2);
                            affectedUnits[2] = unitAt(caster.tileX, caster.tileY - 3);
                        }
                        break;
                    }
                    if (caster.tileY == target.tileY) {
                        if (caster.tileX < target.tileX) {
                            affectedUnits[0] = unitAt(caster.tileX + 1, caster.tileY);
                            affectedUnits[1] = unitAt(caster.tileX + 2, caster.tileY);
                            affectedUnits[2] = unitAt(caster.tileX + 3, caster.tileY);
                            break;
                        }
                        if (caster.tileX > target.tileX) {
                            affectedUnits[0] = unitAt(caster.tileX - 1, caster.tileY);
                            affectedUnits[1] = unitAt(caster.tileX - 2, caster.tileY);
                            affectedUnits[2] = unitAt(caster.tileX - 3, caster.tileY);
                        }
                    }
                    break;
                case 4:
                    affectedUnits[0] = unitAt(caster.tileX + 1, caster.tileY);
                    affectedUnits[1] = unitAt(caster.tileX - 1, caster.tileY);
                    affectedUnits[2] = unitAt(caster.tileX, caster.tileY + 1);
                    affectedUnits[3] = unitAt(caster.tileX, caster.tileY - 1);
                    break;
                case 5:
                    affectedUnits[0] = unitAt(caster.tileX + 1, caster.tileY);
                    affectedUnits[1] = unitAt(caster.tileX - 1, caster.tileY);
                    affectedUnits[2] = unitAt(caster.tileX, caster.tileY + 1);
                    affectedUnits[3] = unitAt(caster.tileX, caster.tileY - 1);
                    affectedUnits[4] = unitAt(caster.tileX + 1, caster.tileY + 1);
                    affectedUnits[5] = unitAt(caster.tileX - 1, caster.tileY - 1);
                    affectedUnits[6] = unitAt(caster.tileX - 1, caster.tileY + 1);
                    affectedUnits[7] = unitAt(caster.tileX + 1, caster.tileY - 1);
                    break;
                case 6:
                    affectedUnits[0] = target;
                    break;
                default:
                    break;
            }
            for (int index = 0; index < affectedUnits.length; index++) {
                if (affectedUnits[index] != null) {
                    if (SkillTable.skills[BattleUnit.currentSkill].type == 0) {
                        if (caster.side != affectedUnits[index].side) {
                            affectedUnits[index] = null;
                        }
                    } else if (SkillTable.skills[BattleUnit.currentSkill].type == 1 && caster.side == affectedUnits[index].side) {
                        affectedUnits[index] = null;
                    }
                }
            }
            return;
        }
        System.out.println("AttackRoll or DefRole can't find");
    }

    /**
     * Draws the five-row file menu from uiImages[16], a strip of ten rows: rows 0 to 4 plain, and
     * the selected row shown as row menuIndex + 5.
     */
    private void drawFileMenu() {
        GameScreen.drawPanel(0, 0, 220, 80, 100);
        GameScreen.screen.setClip(0, 0, 240, 320);
        for (int index = 0; index < 5; index++) {
            if (index == menuIndex) {
                GameScreen.screen.setClip(0, 0, 240, 320);
                GameScreen.screen.drawImage(GameScreen.uiImages[9], 6, 230 + menuIndex * GameScreen.uiImages[16].getHeight() / 10, 20);
                GameScreen.screen.setClip(6 + GameScreen.uiImages[9].getWidth() + 2, 230 + menuIndex * (GameScreen.uiImages[16].getHeight() / 10 + 2), GameScreen.uiImages[16].getWidth(),
                        GameScreen.uiImages[16].getHeight() / 10);
                GameScreen.screen.drawImage(GameScreen.uiImages[16], 6 + GameScreen.uiImages[9].getWidth() + 2,
                        230 - GameScreen.uiImages[16].getHeight() / 2 + menuIndex * (GameScreen.uiImages[16].getHeight() / 10 + 2)
                        - menuIndex * (GameScreen.uiImages[16].getHeight() / 10), 20);
                GameScreen.screen.setClip(0, 0, 240, 320);
            } else {
                GameScreen.screen.setClip(10, 230 + index * (GameScreen.uiImages[16].getHeight() / 10 + 2), GameScreen.uiImages[16].getWidth(), GameScreen.uiImages[16].getHeight() / 10);
                GameScreen.screen.drawImage(GameScreen.uiImages[16], 10, 230 + index * (GameScreen.uiImages[16].getHeight() / 10 + 2) - index * GameScreen.uiImages[16].getHeight() / 10, 20);
            }
        }
    }

    /**
     * Handles the file menu: 0 save, 1 load, 2 sound on, 3 sound off, 4 quit to the main menu.
     * Turning sound on restarts music 6, and turning it off stops every sound.
     */
    private void keyFileMenu(int key) {
        switch (key) {
            case -7:
                state = 20;
                menuIndex = 0;
                break;
            case -6:
                if (menuIndex == 0) {
                    menuIndex = 0;
                    state = 26;
                    return;
                }
                if (menuIndex == 1) {
                    menuIndex = 0;
                    state = 27;
                    return;
                }
                if (menuIndex == 2) {
                    if (!GameScreen.soundEnabled) {
                        GameScreen.soundEnabled = true;
                        GameScreen.category = 6;
                        playMusic(GameScreen.category);
                        return;
                    }
                    break;
                }
                if (menuIndex == 3) {
                    if (GameScreen.soundEnabled) {
                        GameScreen.soundEnabled = false;
                        GameScreen.stopAllSounds();
                        return;
                    }
                    break;
                }
                // Quitting clears the selection, units and story state, the same as after a
                // defeat.
                if (menuIndex == 4) {
                    activeUnit = null;
                    targetUnit = null;
                    selectUnit(null);
                    roundNum = 0;
                    units.removeAllElements();
                    StoryScene.resetScene();
                    StoryScene.resetGame();
                    menuIndex = 0;
                    GameScreen.game.menuScene.selection = 0;
                    GameScreen.game.viewController.enterWithMode(this, GameScreen.game.menuScene, (byte) 3);
                    return;
                }
                break;
            case -2:
                // Adding 4 modulo 5 steps back one row: 0 goes to 4.
                menuIndex = (byte) ((menuIndex + 1) % 5);
                return;
            case -1:
                menuIndex = (byte) ((menuIndex + 4) % 5);
                return;
            default:
                break;
        }
    }

    /**
     * Gives an enemy's drop: a roll below dropRate yields dropItem, and only if that fails a
     * second roll below dropRate2 yields dropItem2, so a unit drops at most one item. Each drop
     * goes into the bag and onto the list drawDrops shows.
     */
    private void rollDrop(BattleUnit unit) {
        if (unit.side == BattleUnit.sideEnemy) {
            if (RandomUtil.randomBetween(0, 100) < unit.dropRate) {
                StoryScene.addItem(unit.dropItem);
                drops.addElement(new Integer(unit.dropItem));
                return;
            }
            if (RandomUtil.randomBetween(0, 100) < unit.dropRate2) {
                StoryScene.addItem(unit.dropItem2);
                drops.addElement(new Integer(unit.dropItem2));
            }
        }
    }
}
