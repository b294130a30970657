/*
 * Runs a tactical-battle unit and a start-up logo canvas in one class. For battle, a unit's stats
 * come from a 32-byte monster record, drawUnit advances path movement and draws by state,
 * floodMoveRange fills the static reachTiles, the get*Tiles methods fill the shared targetTiles,
 * and attack, applySkill and applyItemEffect change hp and mp. For start-up, the five-argument
 * constructor decrypts the bundled resource into twenty integer strings and a logo image. run then
 * counts shown frames, increments the static started counter and calls the midlet's pause and
 * resume. getTime, getResource and getCurrentDisplay return real values only once started is at
 * least 1.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BattleUnit extends Canvas implements Runnable {

	public short roleId;
	public byte  nameImgIndex;
	public byte  headImgIndex;
	public byte  spriteId;
	public byte  level;
	public short hp;
	public short maxHp;
	public short mp;
	public short maxMp;
	public short attack;
	public short magic;
	public short defense;
	public short magicDefense;
	public byte  critRate;
	public byte  moveStrength;
	public byte  elementType;
	public byte  skillIndex;
	public byte  skillRate;
	public short dropItem;
	public byte  dropRate;
	public short dropItem2;
	public byte  dropRate2;
	public  byte[]  skills;
	/**
	 * Static, so one chosen skill index into SkillTable.skills is shared by all units;
	 * isInSkillRange and applySkill both read it.
	 */
	public  static byte   currentSkill;
	/**
	 * Raised only by levelUp at fixed level thresholds per roleId.
	 */
	public  byte   skillNums;
	public  short  exp;
	private static MIDlet midlet;
	/**
	 * Set to 0 and 1 by the static initializer; each unit's side is compared against these two
	 * values.
	 */
	public  static byte   sideFriendly;
	public  static byte   sideEnemy;
	public  static Image  hitDigits;
	public  static Image  healDigits;
	/**
	 * Cleared by setPath and set when a friendly unit runs out of path nodes.
	 */
	public  boolean  finished;
	/**
	 * Selects the drawUnit branch. 4 moves along path and 6 draws hit digits. 7 plays the death
	 * sprite and 8 draws the cure effect. 2, 9 and 10 draw nothing, and 11 draws only
	 * uiImages[17].
	 */
	public  int  state;
	public  int  savedState;
	public  int  tileX;
	public  int  tileY;
	/**
	 * Pixel offset from tileX/tileY while moving, stepped by 4 each frame and zeroed when a whole
	 * tile is crossed.
	 */
	public  byte offsetX;
	public  byte offsetY;
	/**
	 * Holds the 32 bytes of one monster.bin record, parsed by readData.
	 */
	public  byte[]   monsterData;
	/**
	 * Counted down once per drawUnit call and never taken below 0.
	 */
	public  int       waitFrames;
	/**
	 * Each row starts with a tile x and y; row 0 is the start tile, which is why setPath begins at
	 * index 1.
	 */
	public  int[][] path;
	public  int  pathIndex;
	/**
	 * Cells of [x, y, points left on arrival] built by computeMoveRange and read by
	 * findEmptyMoveTile.
	 */
	public  static Vector reachTiles;
	/**
	 * One Vector reused by getAttackTiles, getSkillRangeTiles and getAdjacentTiles, so each call
	 * clears what the previous one returned.
	 */
	public  static Vector targetTiles;
	public  int[] cell;
	public  int   frameCounter;
	/**
	 * Holds the unit that the latest getTileCost call found on its tile, or null.
	 */
	public  static BattleUnit tileOccupant;
	public  byte   side;
	public  static int randomRoll;
	/**
	 * Amount last dealt to or restored on this unit; states 6 and 8 draw it as digits.
	 */
	public  int    damage;

	/**
	 * Filled by loadAllStrings with the decimal text of twenty integers, then turned in place by
	 * paint, one entry per frame, through decodeString.
	 */
	private static String encodedStrings[] = new String[20];
	/**
	 * Raw bytes of the "/_bb" resource until loadAllStrings swaps in the decrypted bytes and then
	 * drops them.
	 */
	private static byte[]  packedData = new byte[2915];

	private int decodeCount   = 0;
	/**
	 * Milliseconds per frame in run, and also the amount added to elapsed for every shown frame.
	 */
	private int frameDelay;
	/**
	 * run stops once elapsed reaches this; at 64 ms per frame, 2048 takes 32 shown frames.
	 */
	private long runLimit;
	/**
	 * Static running total from run, subtracted from the string hash in each checkHash method.
	 */
	private static long elapsed;

	private Image  logoImage;
	/**
	 * decryptData rejects any packed buffer whose first byte differs from this.
	 */
	private byte   magicHeader    = 2;
	private final byte rc4State[] = new byte[256];
	private int    rc4I;
	private int    rc4J;
	private int digestH0, digestH1, digestH2, digestH3, digestH4;
	private long   digestLength;
	private int    bufferLength;
	private byte[] digestBuffer;
	private int[]  digestWords;

	/**
	 * Stays 0 until run finishes its frame loop, and gates paint, getTime, getResource and
	 * getCurrentDisplay.
	 */
	private static int started = 0;

	/**
	 * checkHash3, checkHash5 and checkHash12 compare entries 3, 5 and 12 of these against
	 * hashString results.
	 */
	private static int expectedHash0   = -1634563036;
	private static long expectedHash1  = -1600075853L;
	private static int expectedHash2   = 1788025160;
	private static long expectedHash3  = -150703931L;
	private static int expectedHash4   = 1402502940;
	private static long expectedHash5  = -72193853L;
	private static int expectedHash6   = 19526;
	private static long expectedHash7  = 1872123418L;
	private static int expectedHash8   = 19526;
	private static long expectedHash9  = -779149751L;
	private static int expectedHash10  = -1564829454;
	private static long expectedHash11 = -878719529L;
	private static int expectedHash12  = 1333092873;
	private static long expectedHash13 = -778967528L;
	private static int expectedHash14  = 2002643396;
	private static long expectedHash15 = 2002643396L;
	private static int expectedHash16  = -1057618813;
	private static long expectedHash17 = -150703931L;
	private static int expectedHash18  = 95909070;
	private static long expectedHash19 = -1564829454L;

	static {
		new Random();
		sideFriendly = 0;
		sideEnemy = 1;
		reachTiles = new Vector();
		new Vector();
		targetTiles = new Vector();
		byte[] readBuf = new byte[2915];
		try {
			// Any failure, such as a missing resource, is swallowed and leaves packedData as it
			// was allocated.
			InputStream is = "".getClass().getResourceAsStream("/_bb");
			is.read(packedData);
			is.close();
		} catch (Exception e) {}
	}

	/**
	 * Returns true when the values differ, so true signals a mismatch. Because elapsed grows
	 * during run, the result depends on when it is called. The hashed entry is still decimal text
	 * until paint has decoded index 3.
	 */
	public static boolean checkHash3() {
		return expectedHash3 != hashString(encodedStrings[3]) - elapsed;
	}

	public static boolean checkHash5() {
		return expectedHash5 != hashString(encodedStrings[5]) - elapsed;
	}

	public static boolean checkHash12() {
		return expectedHash12 != hashString(encodedStrings[12]) - elapsed;
	}

	/**
	 * Starts every unit in state 5.
	 */
	public BattleUnit(int x, int y, int roleType, byte unitSide) {
		finished = false;
		tileX = x;
		tileY = y;
		roleId = (short)roleType;
		side = unitSide;
		state = 5;
		// Only enemy units read their monster record here. Party units get their stats from their
		// role record after construction.
		if (side == sideEnemy) {
			readData(roleId);
		}
	}

	/**
	 * Parses the record big-endian in a fixed order: 22 fields plus one skipped byte after
	 * moveStrength add up to exactly 32 bytes. hp and maxHp take the same value, as do mp and
	 * maxMp. On an exception, the stack trace is printed and fields read before the failure keep
	 * their new values.
	 */
	private void readData(int roleType) {
		readMonsterRecord(roleType);
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(monsterData));
		try {
			this.roleId       = dis.readShort();
			this.nameImgIndex = dis.readByte();
			this.headImgIndex = dis.readByte();
			this.spriteId     = dis.readByte();
			this.level        = dis.readByte();
			this.exp    = dis.readShort();
			this.maxHp        = this.hp = dis.readShort();
			this.maxMp        = this.mp = dis.readShort();
			this.attack       = dis.readShort();
			this.defense      = dis.readShort();
			this.magic        = dis.readShort();
			this.magicDefense = dis.readShort();
			this.critRate     = dis.readByte();
			this.moveStrength    = dis.readByte();
			dis.readByte();
			this.elementType  = dis.readByte();
			this.skillIndex   = dis.readByte();
			this.skillRate    = dis.readByte();
			this.dropItem        = dis.readShort();
			this.dropRate    = dis.readByte();
			this.dropItem2      = dis.readShort();
			this.dropRate2   = dis.readByte();

			// Sprite and portrait are loaded once per sprite id and shared
			if (FightSprites.sprites[this.spriteId] == null) {
				String sequenceFile = "/npcSpx/" + this.spriteId + ".sprite";
				String imageFile    = "/npcSpx/" + this.spriteId + ".bin";
				FightSprites.sprites[this.spriteId] = new Sprite(sequenceFile, GameScreen.loadImage(imageFile, 0L));
			}
			if (GameScreen.headImages[this.spriteId] == null) {
				GameScreen.headImages[this.spriteId] =
				    GameScreen.loadImage("/head/" + this.spriteId + ".bin", 0L);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// monster.bin: a short record count followed by 32-byte records
	private void readMonsterRecord(int roleType) {
		// Record n starts after the 2-byte count at offset 2 + n*32; roleType 3 skips 96 bytes and
		// reads file bytes 98 to 129. The count is only printed. Errors are swallowed and leave
		// monsterData unchanged.
		DataInputStream dis = new DataInputStream(getResource(this.getClass(), "/monster.bin"));
		try {
			short roleCount = dis.readShort();
			System.out.println("roleNum:" + roleCount);
			dis.skipBytes(roleType * 32);
			this.monsterData = new byte[32];
			dis.readFully(this.monsterData, 0, this.monsterData.length);
			dis.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Called once per frame. In state 4 it first moves the unit and camera one step along path,
	 * then draws whatever branch state selects.
	 */
	public final void drawUnit(Graphics g) {
		if (waitFrames > 0) {
			waitFrames--;
		}

		// Moving along the path: step the offset and scroll the camera
		if (state == 4) {
			if (pathIndex < path.length) {

				// Moving right, the camera moves 4 px with the unit once its column is half a
				// screen of tiles (240 / tileWidth / 2) past firstCol, and 6 px when further, so
				// it catches up. With 24-px tiles, that threshold is 5 columns.
				if (path[pathIndex][0] > tileX) {
					offsetX += 4;
					if (tileX - BattleScene.firstCol
					    == 240 / BattleScene.tileWidth / 2) {
						BattleScene.cameraX += 4;
					} else if (tileX - BattleScene.firstCol
					           > 240 / BattleScene.tileWidth / 2) {
						BattleScene.cameraX += 6;
					}
					// Keeps the 240-px-wide view inside the map's right edge.
					if (BattleScene.cameraX > BattleScene.mapWidth * BattleScene.tileWidth - 240) {
						BattleScene.cameraX = BattleScene.mapWidth * BattleScene.tileWidth - 240;
					}
				} else if (path[pathIndex][0] < tileX) {
					offsetX -= 4;
					if (tileX - BattleScene.firstCol
					    == 240 / BattleScene.tileWidth / 2) {
						BattleScene.cameraX -= 4;
					} else if (tileX - BattleScene.firstCol
					           < 240 / BattleScene.tileWidth / 2) {
						BattleScene.cameraX -= 6;
					}
					if (BattleScene.cameraX < 0) {
						BattleScene.cameraX = 0;
					}
				}

				// Vertical movement mirrors the horizontal case, using a 320-px-high view and
				// tileHeight.
				if (path[pathIndex][1] > tileY) {
					offsetY += 4;
					if (tileY - BattleScene.firstRow
					    == 320 / BattleScene.tileHeight / 2) {
						BattleScene.cameraY += 4;
					} else if (tileY - BattleScene.firstRow
					           > 320 / BattleScene.tileHeight / 2) {
						BattleScene.cameraY += 6;
					}
					if (BattleScene.cameraY > BattleScene.mapHeight * BattleScene.tileHeight - 320) {
						BattleScene.cameraY = BattleScene.mapHeight * BattleScene.tileHeight - 320;
					}
				} else if (path[pathIndex][1] < tileY) {
					offsetY -= 4;
					if (tileY - BattleScene.firstRow
					    == 320 / BattleScene.tileHeight / 2) {
						BattleScene.cameraY -= 4;
					} else if (tileY - BattleScene.firstRow
					           < 320 / BattleScene.tileHeight / 2) {
						BattleScene.cameraY -= 6;
					}
					if (BattleScene.cameraY < 0) {
						BattleScene.cameraY = 0;
					}
				}

				// A full tile has been crossed: snap to the next path node
				if (offsetX == -BattleScene.tileWidth || offsetX == BattleScene.tileWidth
				    || offsetY == -BattleScene.tileHeight || offsetY == BattleScene.tileHeight) {
					offsetX = 0;
					offsetY = 0;
					tileX = path[pathIndex][0];
					tileY = path[pathIndex][1];
					pathIndex++;
				}
			} else {
				// With no nodes left, a friendly unit returns to idle and reports finished. An
				// enemy attacks the best-scoring friendly it can reach, or switches to state 3.
				if (this.side == sideFriendly) {
					state = 5;
					finished = true;
				} else {
					int[] nearest = findNearestEnemy(BattleScene.instance.units);
					// Any real score is positive, so a value above 0 means findNearestEnemy found
					// a target; the -5000 start means it found none.
					if (nearest[2] > 0) {
						BattleScene.instance.enemyAttack(nearest[0], nearest[1]);
					} else {
						state = 3;
					}
				}
			}
		} else {
			offsetX = 0;
			offsetY = 0;
		}

		frameCounter++;
		// Wraps the counter before it can overflow, restarting the frame-index arithmetic below.
		if (frameCounter == Integer.MAX_VALUE) {
			frameCounter = 0;
		}

		if (state == 1) {
			// Drawing uses a fixed 24 px per tile. uiImages[17] is clipped to a 20x9 box 2 px in
			// and 16 px down, and the sprite is drawn 6 px lower than the tile's top.
			g.setClip((tileX * 24) + 2 + offsetX, (tileY * 24) + 16, 20, 9);
			g.drawImage(GameScreen.uiImages[17], (tileX * 24) + 2 + offsetX,
			            (tileY * 24) + 16, 20);
			FightSprites.sprites[this.spriteId].currentSequence = 0;
			g.translate((tileX * 24) + offsetX, (tileY * 24) + 6 + offsetY);
			FightSprites.sprites[this.spriteId].setFrame(
			    frameCounter % FightSprites.sprites[this.spriteId].getSequenceLength());
			FightSprites.sprites[this.spriteId].paint(g);
			// Undoes the translate exactly, so later drawing keeps the caller's origin.
			g.translate(-(tileX * 24) - offsetX, -((tileY * 24) + 6) - offsetY);

		} else if (state == 2) {

		} else if (state == 3) {
			g.setClip((tileX * 24) + 2 + offsetX, (tileY * 24) + 16, 20, 9);
			g.drawImage(GameScreen.uiImages[17], (tileX * 24) + 2 + offsetX,
			            (tileY * 24) + 16, 20);
			// Holds frame 0 of sequence 3 instead of animating.
			FightSprites.sprites[this.spriteId].setSequence(3);
			FightSprites.sprites[this.spriteId].setFrame(0);
			g.translate((tileX * 24) + offsetX, (tileY * 24) + 6 + offsetY);
			FightSprites.sprites[this.spriteId].paint(g);
			g.translate(-(tileX * 24) - offsetX, -((tileY * 24) + 6) - offsetY);
		} else if (state == 4) {
			g.setClip((tileX * 24) + 2 + offsetX, (tileY * 24) + 16 + offsetY, 20, 9);
			g.drawImage(GameScreen.uiImages[17], (tileX * 24) + 2 + offsetX,
			            (tileY * 24) + 16 + offsetY, 20);
			FightSprites.sprites[this.spriteId].currentSequence = 0;
			g.translate((tileX * 24) + offsetX, (tileY * 24) + 6 + offsetY);
			// The sprite frame changes only on frames where frameCounter is a multiple of 4.
			if (frameCounter % 4 == 0) {
				FightSprites.sprites[this.spriteId].setFrame(
				    frameCounter % FightSprites.sprites[this.spriteId].getSequenceLength());
			}
			FightSprites.sprites[this.spriteId].paint(g);
			g.translate(-(tileX * 24) - offsetX, -((tileY * 24) + 6) - offsetY);
		} else if (state == 5) {
			g.setClip((tileX * 24) + 2 + offsetX, (tileY * 24) + 16, 20, 9);
			g.drawImage(GameScreen.uiImages[17], (tileX * 24) + 2 + offsetX,
			            (tileY * 24) + 16, 20);
			FightSprites.sprites[this.spriteId].currentSequence = 0;
			g.translate((tileX * 24) + offsetX, (tileY * 24) + 6 + offsetY);
			FightSprites.sprites[this.spriteId].setFrame(
			    frameCounter % FightSprites.sprites[this.spriteId].getSequenceLength());
			FightSprites.sprites[this.spriteId].paint(g);
			g.translate(-(tileX * 24) - offsetX, -((tileY * 24) + 6) - offsetY);
		} else if (state == 6) {
			g.setClip((tileX * 24) + 2 + offsetX, (tileY * 24) + 16, 20, 9);
			g.drawImage(GameScreen.uiImages[17], (tileX * 24) + 2 + offsetX,
			            (tileY * 24) + 16, 20);
			FightSprites.sprites[this.spriteId].setSequence(0);
			g.translate((tileX * 24) + offsetX, (tileY * 24) + 6 + offsetY);
			FightSprites.sprites[this.spriteId].setFrame(
			    frameCounter % FightSprites.sprites[this.spriteId].getSequenceLength());
			FightSprites.sprites[this.spriteId].paint(g);
			g.translate(-(tileX * 24) - offsetX, -((tileY * 24) + 6) - offsetY);
			// Digits appear only after Constants.effectDelay frames; the last argument grows by 1
			// every two frames, so 10 frames past the delay passes 5.
			if (frameCounter > Constants.effectDelay) {
				GameScreen.drawDigitsWithOffset(
				    damage, (tileX * 24) + offsetX + 12, (tileY * 24) + offsetY,
				    hitDigits, g, (frameCounter - Constants.effectDelay) / 2);
			}
		} else if (state == 9) {

		} else if (state == 7) {
			// The death sprite shows frame frameCounter and stops drawing once frameCounter
			// reaches its sequence length.
			if (frameCounter < GameScreen.deathSprite.getSequenceLength()) {
				g.translate((tileX * 24) + offsetX, (tileY * 24) + 6 + offsetY);
				GameScreen.deathSprite.setFrame(frameCounter);
				GameScreen.deathSprite.paint(g);
				g.translate(-(tileX * 24) - offsetX, -((tileY * 24) + 6) - offsetY);
			}
		} else if (state == 10) {

		} else if (state == 8) {
			g.setClip((tileX * 24) + 2 + offsetX, (tileY * 24) + 16, 20, 9);
			g.drawImage(GameScreen.uiImages[17], (tileX * 24) + 2 + offsetX,
			            (tileY * 24) + 16, 20);
			FightSprites.sprites[this.spriteId].currentSequence = 0;
			g.translate((tileX * 24) + offsetX, (tileY * 24) + 6 + offsetY);
			FightSprites.sprites[this.spriteId].setFrame(
			    frameCounter % FightSprites.sprites[this.spriteId].getSequenceLength());
			FightSprites.sprites[this.spriteId].paint(g);
			g.translate(-(tileX * 24) - offsetX, -((tileY * 24) + 6) - offsetY);
			// The cure sprite plays its frames 0 to 23 during the 24 frames after effectDelay.
			if (frameCounter >= Constants.effectDelay && frameCounter < Constants.effectDelay + 24) {
				GameScreen.beCureSprite.setFrame(frameCounter - Constants.effectDelay);
				g.translate((tileX * 24) + offsetX + 4, (tileY * 24) + offsetY + 6);
				GameScreen.beCureSprite.paint(g);
				g.translate(-(tileX * 24) - offsetX - 4, -(tileY * 24) - offsetY - 6);
			}
			if (frameCounter > Constants.effectDelay) {
				GameScreen.drawDigitsWithOffset(
				    damage, (tileX * 24) + offsetX + 12, (tileY * 24) + offsetY,
				    healDigits, g, (frameCounter - Constants.effectDelay) / 2);
			}
		} else if (state == 11) {
			// Draws only this image, without setting a clip.
			g.drawImage(GameScreen.uiImages[17], (tileX * 24) + 2 + offsetX,
			            (tileY * 24) + 16, 20);
		}
	}

	// Picks the attackable enemy with the highest score; best[2] stays -5000 if none
	public final int[] findNearestEnemy(Vector units) {
		int[] best = new int[3];
		best[2] = -5000;
		Enumeration e = units.elements();
		while (e.hasMoreElements()) {
			BattleUnit other = (BattleUnit)e.nextElement();
			// Skips every unit not on the friendly side, so only friendlies can be chosen.
			if (other.side != sideFriendly) {
				continue;
			}
			if (canAttack(other)) {
				// Only sideFriendly units are scored.
				int score = calcDistanceScore(other);
				// Strict comparison keeps the first of several equally scored targets.
				if (score > best[2]) {
					best[0] = other.tileX;
					best[1] = other.tileY;
					best[2] = score;
				}
			}
		}
		return best;
	}

	/**
	 * arraycopy copies row references into the new outer array, replacing its preallocated rows,
	 * so the caller's rows are shared rather than copied.
	 */
	public final void setPath(int[][] path) {
		finished = false;
		this.path = new int[path.length][3];
		System.arraycopy(path, 0, this.path, 0, path.length);
		offsetX = 0;
		offsetY = 0;
		pathIndex = 1;
		state = 4;
	}

	public final void computeMoveRange() {
		reachTiles.removeAllElements();
		// The start tile's cost is added so that leaving the start tile does not use up moveStrength.
		floodMoveRange(tileX, tileY, this.moveStrength + getTileCost(tileX, tileY));
	}

	// Recursive flood fill; keeps each tile with the most movement points left
	private void floodMoveRange(int x, int y, int remainingMove) {
		if (remainingMove - getTileCost(x, y) < 0) {
			return;
		}

		for (int i = 0; i < reachTiles.size(); i++) {
			this.cell = (int[])reachTiles.elementAt(i);
			if (this.cell[0] == x && this.cell[1] == y) {
				// A revisit arriving with no more points than before is pruned; a better arrival
				// replaces the old cell.
				if (this.cell[2] >= remainingMove) {
					return;
				}

				reachTiles.removeElementAt(i);
			}
		}
		this.cell = new int[3];
		this.cell[0] = x;
		this.cell[1] = y;
		this.cell[2] = remainingMove;
		reachTiles.addElement(this.cell);

		if (y - 1 >= 0) {
			floodMoveRange(x, y - 1, remainingMove - getTileCost(x, y));
		}
		if (y + 1 < BattleScene.mapHeight) {
			floodMoveRange(x, y + 1, remainingMove - getTileCost(x, y));
		}
		if (x - 1 >= 0) {
			floodMoveRange(x - 1, y, remainingMove - getTileCost(x, y));
		}
		if (x + 1 < BattleScene.mapWidth) {
			floodMoveRange(x + 1, y, remainingMove - getTileCost(x, y));
		}
	}

	// 1000 marks an impassable tile
	public static int getTileCost(int i, int j) {
		if (BattleScene.instance.blockAt(i, j) == 1) {
			return 1000;
		}
		// Side effect: leaves the unit on this tile in the static tileOccupant. An enemy active
		// role is blocked by any unit, while a party unit is blocked only by enemies.
		tileOccupant = BattleScene.instance.unitAt(i, j);
		if (tileOccupant != null) {
			if (BattleScene.instance.activeUnit.side == sideEnemy) {
				return 1000;
			} else if (BattleScene.instance.activeUnit.side == sideFriendly && tileOccupant.side == sideEnemy) {
				return 1000;
			}
		}
		return 1;
	}

	public static boolean isPassable(int i, int j) {
		return getTileCost(i, j) != 1000;
	}

	/**
	 * Only opposite sides can attack each other; the distance test is in isInAttackRange.
	 */
	public final boolean canAttack(BattleUnit other) {
		if ((side == sideEnemy && other.side == sideFriendly)
		    || (side == sideFriendly && other.side == sideEnemy)) {
			return isInAttackRange(other.tileX, other.tileY);
		}
		return false;
	}

	/**
	 * Scans a 10x10 window from -5 to +4 around the unit, which covers the largest attack reach of
	 * 3 in every direction. Each hit is printed to standard output.
	 */
	public final Vector getAttackTiles() {
		targetTiles.removeAllElements();
		for (int i = tileX - 5; i < tileX + 5; i++) {
			for (int j = tileY - 5; j < tileY + 5; j++) {
				if (isInAttackRange(i, j)) {
					System.out.println("i:" + i);
					System.out.println("j:" + j);
					System.out.println();
					this.cell = new int[3];
					this.cell[0] = i;
					this.cell[1] = j;
					targetTiles.addElement(this.cell);
				}
			}
		}
		return targetTiles;
	}

	/**
	 * Uses the same -5..+4 window; the widest range code, 4, fits inside it.
	 */
	public final Vector getSkillRangeTiles() {
		targetTiles.removeAllElements();
		for (int i = tileX - 5; i < tileX + 5; i++) {
			for (int j = tileY - 5; j < tileY + 5; j++) {
				if (isInSkillRange(i, j)) {
					this.cell = new int[3];
					this.cell[0] = i;
					this.cell[1] = j;
					targetTiles.addElement(this.cell);
				}
			}
		}
		return targetTiles;
	}

	/**
	 * The 3x3 window is filtered by isAdjacent, which yields the four neighbours plus the unit's
	 * own tile.
	 */
	public final Vector getAdjacentTiles() {
		targetTiles.removeAllElements();
		for (int i = tileX - 1; i < tileX + 2; i++) {
			for (int j = tileY - 1; j < tileY + 2; j++) {
				if (isAdjacent(i, j)) {
					this.cell = new int[3];
					this.cell[0] = i;
					this.cell[1] = j;
					targetTiles.addElement(this.cell);
				}
			}
		}
		return targetTiles;
	}

	public final boolean isInAttackRange(int i, int j) {
		if (BattleScene.instance.blockAt(i, j) == 1) {
			return false;
		}
		byte attackType = getAttackType();
		if (attackType == 0) {
			// Melee reaches exactly the four orthogonal neighbours. Ranged reach, at Manhattan
			// distance 3 or less, also includes the unit's own tile.
			if (Math.abs(this.tileX - i) + Math.abs(this.tileY - j) == 1) {
				return true;
			}
		} else if (attackType == 1) {
			if (Math.abs(this.tileX - i) + Math.abs(this.tileY - j) <= 3) {
				return true;
			}
		}
		return false;
	}

	public final boolean isInSkillRange(int i, int j) {
		if (BattleScene.instance.blockAt(i, j) == 1) {
			return false;
		}

		// Range codes 1 to 4 give a diamond of that radius, including the own tile. Code 5 gives
		// the 3x3 square, codes 6 and 7 give straight lines of length 2 and 3, and code 0 gives
		// the own tile only. Any other code matches nothing.
		if (SkillTable.skills[currentSkill].range == 1) {
			if (Math.abs(this.tileX - i) + Math.abs(this.tileY - j) <= 1) {
				return true;
			}
		} else if (SkillTable.skills[currentSkill].range == 2) {
			if (Math.abs(this.tileX - i) + Math.abs(this.tileY - j) <= 2) {
				return true;
			}
		} else if (SkillTable.skills[currentSkill].range == 3) {
			if (Math.abs(this.tileX - i) + Math.abs(this.tileY - j) <= 3) {
				return true;
			}
		} else if (SkillTable.skills[currentSkill].range == 4) {
			if (Math.abs(this.tileX - i) + Math.abs(this.tileY - j) <= 4) {
				return true;
			}
		} else if (SkillTable.skills[currentSkill].range == 5) {
			if (Math.abs(this.tileX - i) + Math.abs(this.tileY - j) <= 1) {
				return true;
			} else if (Math.abs(this.tileX - i) == 1 && Math.abs(this.tileY - j) == 1) {
				return true;
			}
		} else if (SkillTable.skills[currentSkill].range == 6) {
			// A product of 0 means one axis offset is 0. For example, offset (1,1) has sum 2 but
			// product 1, so it is excluded.
			if (Math.abs(this.tileX - i) + Math.abs(this.tileY - j) <= 2
			    && Math.abs(this.tileX - i) * Math.abs(this.tileY - j) == 0) {
				return true;
			}
		} else if (SkillTable.skills[currentSkill].range == 7) {
			if (Math.abs(this.tileX - i) + Math.abs(this.tileY - j) <= 3
			    && Math.abs(this.tileX - i) * Math.abs(this.tileY - j) == 0) {
				return true;
			}
		} else if (SkillTable.skills[currentSkill].range == 0) {
			if (Math.abs(this.tileX - i) + Math.abs(this.tileY - j) == 0) {
				return true;
			}
		}
		return false;
	}

	// 1 for ranged units, 0 for melee
	private byte getAttackType() {
		if (this.side == sideFriendly) {
			switch (this.roleId) {
				case 1:
				case 5:
					return 1;
			}
		} else if (this.side == sideEnemy) {
			switch (this.roleId) {
				case 27:
				case 34:
					return 1;
			}
		}
		return 0;
	}

	public final boolean isAdjacent(int i, int j) {
		if (BattleScene.instance.blockAt(i, j) == 1) {
			return false;
		}
		if (Math.abs(this.tileX - i) + Math.abs(this.tileY - j) <= 1) {
			return true;
		}
		return false;
	}

	/**
	 * Walks every cell and overwrites best each time, so it returns the last unoccupied cell in
	 * reachTiles order. If none is free, best[0] stays -1.
	 */
	public static int[] findEmptyMoveTile() {
		int[] best = new int[3];
		best[0] = -1;
		Enumeration e = reachTiles.elements();
		while (e.hasMoreElements()) {
			int[] cell = (int[])e.nextElement();
			if (BattleScene.instance.unitAt(cell[0], cell[1]) == null) {
				System.arraycopy(cell, 0, best, 0, 3);
			}
		}
		return best;
	}

	/**
	 * Nearer targets score higher. A unit at (5,5) against a target at (7,4) scores 10000 + 100*98
	 * + 100*99 = 29700.
	 */
	private int calcDistanceScore(BattleUnit target) {
		return 10000 + 100 * (100 - Math.abs(this.tileX - target.tileX))
		    + 100 * (100 - Math.abs(this.tileY - target.tileY));
	}

	/**
	 * A miss, when randomBetween(0,100) is at most 10, leaves damage at 0 and hp untouched. Only
	 * attackType 0 computes damage. The typeMultiplier row is the target's element and the column
	 * is the attacker's. Example: level 5, attack 30, defense 10, an entry of 10 and a roll of 10
	 * give 35*10*10*10/1000 = 35 damage, or 52 with the critical multiplier of 15.
	 */
	public final void attack(BattleUnit target, byte attackType) {
		if (rollMiss()) {
			target.damage = 0;
			return;
		}
		randomRoll = RandomUtil.randomBetween(9, 11);
		int critMultiplier = 10;
		if (rollCritical()) {
			critMultiplier = 15;
		}
		switch (attackType) {
			case 0:
				target.damage =
				    (this.level + 20 + (this.attack - target.defense) / 2)
				    * DataTables.typeMultiplier[target.elementType][elementType] * critMultiplier * randomRoll / 1000;
				break;
		}
		// Every hit deals at least 1, and hp is floored at 0.
		if (target.damage <= 0) {
			target.damage = 1;
		}
		target.hp -= target.damage;
		if (target.hp < 0) {
			target.hp = 0;
		}
		System.out.println("HP:" + target.hp);
	}

	/**
	 * Unlike attack, this has no miss roll. Effects 5 and 6 ignore critical and element. For
	 * example, effect 5 with a caster maxHp of 90 gives 30 times the roll over 10, which is 27 to
	 * 33 for rolls of 9 to 11.
	 */
	public final void applySkill(BattleUnit target) {
		int critMultiplier = 10;
		if (rollCritical()) {
			critMultiplier = 15;
		}
		switch (SkillTable.skills[currentSkill].effectType) {
			case 1:
				target.damage =
				    (this.level + 40 + (this.magic - target.magicDefense) / 2)
				    * DataTables.typeMultiplier[target.elementType][elementType] * critMultiplier * RandomUtil.randomBetween(9, 11) / 1000;
				break;
			case 2:
				target.damage =
				    (this.level + 60 + (this.magic - target.magicDefense) / 2)
				    * DataTables.typeMultiplier[target.elementType][elementType] * critMultiplier * RandomUtil.randomBetween(9, 11) / 1000;
				break;
			case 3:
				target.damage =
				    (this.level + 40 + (this.magic + this.attack - (target.magicDefense << 1)) / 4)
				    * DataTables.typeMultiplier[target.elementType][elementType] * critMultiplier * RandomUtil.randomBetween(9, 11) / 1000;
				break;
			case 4:
				target.damage =
				    (this.level + 60 + (this.magic + this.attack - (target.magicDefense << 1)) / 4)
				    * DataTables.typeMultiplier[target.elementType][elementType] * critMultiplier * RandomUtil.randomBetween(9, 11) / 1000;
				break;
			case 5:
				target.damage = (this.maxHp / 3) * RandomUtil.randomBetween(9, 11) / 10;
				break;
			case 6:
				target.damage =
				    (this.level + 40 + this.magic / 2) * RandomUtil.randomBetween(9, 11) / 10;
				break;
		}
		if (target.damage <= 0) {
			target.damage = 1;
		}
		// harmful 1 subtracts and floors at 0; harmful 0 heals and caps at maxHp.
		if (SkillTable.skills[currentSkill].harmful == 1) {
			target.hp -= target.damage;
			if (target.hp < 0) {
				target.hp = 0;
			}
		} else if (SkillTable.skills[currentSkill].harmful == 0) {
			target.hp += target.damage;
			if (target.hp > target.maxHp) {
				target.hp = target.maxHp;
			}
		}
	}

	/**
	 * Uses the quickItem entry at BattleScene.menuIndex. Kinds 0 and 1 restore hp, 2 and 3 restore
	 * mp, and 4 and 5 restore both, leaving damage holding the hp amount that gets drawn. Other
	 * kinds change nothing.
	 */
	public static void applyItemEffect(BattleUnit target) {
		BagEntry entry = (BagEntry)StoryScene.quickItem.elementAt(BattleScene.menuIndex);
		if (DataTables.itemEffects[entry.itemId].kind == 0
		    || DataTables.itemEffects[entry.itemId].kind == 1) {
			target.damage = DataTables.itemEffects[entry.itemId].hpAmount;
			target.hp += target.damage;
			if (target.hp > target.maxHp) {
				target.hp = target.maxHp;
			}
		} else if (DataTables.itemEffects[entry.itemId].kind == 2
		           || DataTables.itemEffects[entry.itemId].kind == 3) {
			target.damage = DataTables.itemEffects[entry.itemId].mpAmount;
			target.mp += target.damage;
			if (target.mp > target.maxMp) {
				target.mp = target.maxMp;
			}
			System.out.println("role2.mp:" + target.mp);
		} else if (DataTables.itemEffects[entry.itemId].kind == 4
		           || DataTables.itemEffects[entry.itemId].kind == 5) {
			target.damage = DataTables.itemEffects[entry.itemId].mpAmount;
			target.mp += target.damage;
			target.damage = DataTables.itemEffects[entry.itemId].hpAmount;
			target.hp += target.damage;
			if (target.mp > target.maxMp) {
				target.mp = target.maxMp;
			}
			if (target.hp > target.maxHp) {
				target.hp = target.maxHp;
			}
		}
	}

	/**
	 * Adds the growth row for roleId: hp and mp, attack, defense, magic and magicDefense, in
	 * columns 0 to 5. It does not check that exp covers the cost.
	 */
	public final void levelUp() {
		this.hp += DataTables.growth[this.roleId][0];
		this.mp += DataTables.growth[this.roleId][1];
		this.maxHp += DataTables.growth[this.roleId][0];
		this.maxMp += DataTables.growth[this.roleId][1];
		this.attack += DataTables.growth[this.roleId][2];
		this.defense += DataTables.growth[this.roleId][3];
		this.magic += DataTables.growth[this.roleId][4];
		this.magicDefense += DataTables.growth[this.roleId][5];
		// Uses the level before the increment, so level 3 subtracts 240. hp and mp rise along with
		// their maximums.
		this.exp -= this.level * 30 + 150;
		this.level++;
		// Role 0 gains its 3rd, 4th and 5th skill at levels 4, 8 and 12. Roles 1 to 3 step at
		// levels 4, 7 and 10, and roles 4 and 5 at levels 5 and 10.
		switch (this.roleId) {
			case 0:
				if (this.level == 4) {
					skillNums = 3;
				} else if (this.level == 8) {
					skillNums = 4;
				} else if (this.level == 12) {
					skillNums = 5;
				}
				break;
			case 1:
			case 2:
			case 3:
				if (this.level == 4) {
					skillNums = 2;
				} else if (this.level == 7) {
					skillNums = 3;
				} else if (this.level == 10) {
					skillNums = 4;
				}
				break;
			case 4:
			case 5:
				if (this.level == 5) {
					skillNums = 2;
				} else if (this.level == 10) {
					skillNums = 3;
				}
				break;
		}
	}

	private boolean rollCritical() {
		// critRate is divided by 10 first; a critRate of 50 crits when the roll is at most 5.
		if (RandomUtil.randomBetween(0, 100) <= critRate / 10) {
			return true;
		}
		return false;
	}

	private static boolean rollMiss() {
		if (RandomUtil.randomBetween(0, 100) <= 10) {
			return true;
		}
		return false;
	}

	// RC4 key schedule
	private void initRc4(byte[] key) {
		for (int i = 0; i < 256; i++) {
			rc4State[i] = (byte)i;
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			// The & binds after the additions, so the sum of signed bytes and j is taken mod 256.
			j = rc4State[i] + (int)key[i % key.length] + j & 0xff;
			byte tmp  = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = tmp;
		}
		rc4I = 0;
		rc4J = 0;
	}

	// Multiplicative hash over the bytes, last byte first
	private static final int hashString(String text) {
		// Bytes come from the platform default encoding. An empty string returns 147, and int
		// overflow wraps silently.
		byte[] data   = text.getBytes();
		int    result = 147;
		try {
			// The body decrements i before the update reads data[i], so the loop visits the bytes
			// from last to first; for "ab", the result is ((147*147 ^ 'b')*147) ^ 'a'.
			for (int i = data.length; i > 0; result = result * 147 ^ data[i] ) {
				i--;
			}
			return result;
		} catch (Exception ex) {
			return result;
		}
	}

	public static long getTime() {
		if (BattleUnit.started >= 1) {
			return System.currentTimeMillis();
		}
		return 0L;
	}

	/**
	 * Returns null until started is at least 1. Without a class, the name gets a leading "/" and
	 * is looked up through String's class.
	 */
	public static InputStream getResource(Class clazz, String resourceName) {
		if (BattleUnit.started >= 1) {
			if (clazz != null) {
				return clazz.getResourceAsStream(resourceName);
			}
			if (!resourceName.startsWith("/")) {
				resourceName = "/".concat(resourceName);
			}
			return "".getClass().getResourceAsStream(resourceName);
		}
		return null;
	}

	/**
	 * Each char becomes (c - 1) XOR its index: index 0 only subtracts 1, and index 1 also flips
	 * the lowest bit.
	 */
	private String decodeString(String encoded) {
		char[] chars   = new char[encoded.length()];
		encoded.getChars(0, encoded.length(), chars, 0);
		char   keyChar = (char)0;
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char)(chars[i] - 1 ^ keyChar);
			keyChar++;
		}
		return new String(chars);
	}

	// RC4 keystream applied to src, written to dst
	private void rc4Crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int length) {
		// Resumes from the saved indices, so consecutive calls continue one keystream instead of
		// restarting it.
		int rawKey = this.rc4I;
		int srcI   = this.rc4J;
		for (int i = 0; i < length; i++) {
			rawKey = rawKey + 1 & 0xff;
			srcI   = srcI + this.rc4State[rawKey] & 0xff;
			byte swap = this.rc4State[rawKey];
			this.rc4State[rawKey] = this.rc4State[srcI];
			this.rc4State[srcI] = swap;
			dst[dstOff + i] = (byte)(src[srcOff + i]
			                         ^ this.rc4State[this.rc4State[rawKey] + this.rc4State[srcI] & 0xff]);
		}
		this.rc4I = rawKey;
		this.rc4J = srcI;
		return;
	}

	// SHA-1 initial state
	private final void resetDigest() {
		digestH0 = 0x67452301;
		digestH1 = 0xEFCDAB89;
		digestH2 = 0x98BADCFE;
		digestH3 = 0x10325476;
		digestH4 = 0xC3D2E1F0;
		digestLength = 0L;
		bufferLength = 0;
		digestH4 = 0xC3D2E1F0;
		digestBuffer = new byte[64];
		digestWords  = new int[80];
	}

	/**
	 * Writes value big-endian into four bytes.
	 */
	private static void writeIntBE(byte[] dst, int offset, int value) {
		dst[offset]     = (byte)(value >>> 24);
		dst[offset + 1] = (byte)(value >>> 16);
		dst[offset + 2] = (byte)(value >>> 8);
		dst[offset + 3] = (byte)value;
	}

	// SHA-1 compression of one 64-byte block
	private void processBlock(byte[] data, int offset) {
		int[] w = this.digestWords;
		// Reads sixteen big-endian words. The first byte needs no mask because the shift by 24
		// discards its sign bits.
		for (int i = 0; i < 16; offset += 4) {
			w[i]    = (data[offset]     << 24)
			           | ((data[offset + 1] & 0xff) << 16)
			           | ((data[offset + 2] & 0xff) << 8)
			           |  (data[offset + 3] & 0xff);
			i++;
		}
		for (int j = 16; j < 80; j++) {
			int val = w[j - 3] ^ w[j - 8] ^ w[j - 14] ^ w[j - 16];
			w[j] = val << 1 | val >>> 31;
		}
		int a = this.digestH0;
		int b = this.digestH1;
		int c = this.digestH2;
		int d = this.digestH3;
		int e = this.digestH4;
		int j;
		for (j = 0; j < 20; j++) {
			int tmp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[j] + 0x5A827999;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = tmp;
		}
		for (; j < 40; j++) {
			int tmp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[j] + 0x6ED9EBA1;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = tmp;
		}
		for (; j < 60; j++) {
			// Subtracting these two constants equals adding 0x8F1BBCDC and 0xCA62C1D6 in 32-bit
			// arithmetic.
			int tmp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[j] - 0x70E44324;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = tmp;
		}
		for (; j < 80; j++) {
			int tmp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[j] - 0x359D3E2A;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = tmp;
		}
		this.digestH0 += a;
		this.digestH1 += b;
		this.digestH2 += c;
		this.digestH3 += d;
		this.digestH4 += e;
		// Counts message bits: 512 per 64-byte block.
		this.digestLength += 512L;
	}

	// Pads the message once, then writes the 20-byte digest
	private final void finishDigest(byte[] output, int offset) {
		if (digestBuffer != null) {
			int index = bufferLength;
			// Message length is taken before padding, because the padding blocks also add 512 to
			// digestLength. With 60 bytes buffered, the 0x80 lands at index 60, index passes 56,
			// and an extra zero-filled block is needed.
			long bitLen = digestLength + (index << 3);
			digestBuffer[index++] = (byte)0x80;
			if (index > 56) {
				for (; index < 64; index++) {
					digestBuffer[index] = 0;
				}
				processBlock(digestBuffer, 0);
				index = 0;
			}
			for (; index < 56; index++) {
				digestBuffer[index] = 0;
			}
			writeIntBE(digestBuffer, 56, (int)(bitLen >> 32));
			writeIntBE(digestBuffer, 60, (int)bitLen);
			processBlock(digestBuffer, 0);
			// Dropping the buffer makes a second call skip padding and rewrite the same 20 bytes.
			digestBuffer = null;
			digestWords  = null;
		}
		writeIntBE(output, offset,      digestH0);
		writeIntBE(output, offset + 4,  digestH1);
		writeIntBE(output, offset + 8,  digestH2);
		writeIntBE(output, offset + 12, digestH3);
		writeIntBE(output, offset + 16, digestH4);
	}

	/**
	 * Returns a newly allocated 20-byte array holding the finished digest.
	 */
	private final byte[] digestBytes() {
		byte[] digest = new byte[20];
		finishDigest(digest, 0);
		return digest;
	}

	/**
	 * Tops up a partly filled buffer first, then hashes whole 64-byte blocks directly from data
	 * and buffers the remainder. Example: 7 bytes buffered plus 16 more simply buffers 23, because
	 * 16 is less than the 57 bytes of space left.
	 */
	private final void updateDigest(byte[] data, int offset, int length) {
		if (bufferLength > 0) {
			int space = 64 - bufferLength;
			if (length >= space) {
				System.arraycopy(data, offset, digestBuffer, bufferLength, space);
				processBlock(digestBuffer, 0);
				bufferLength = 0;
				offset += space;
				length -= space;
			}
		}
		while (length >= 64) {
			processBlock(data, offset);
			offset += 64;
			length -= 64;
		}
		System.arraycopy(data, offset, digestBuffer, bufferLength, length);
		bufferLength += length;
	}

	public static Displayable getCurrentDisplay() {
		// Returns null while started is below 1, even if a displayable is current.
		return Display.getDisplay(midlet).getCurrent() == null ? null : BattleUnit.started < 1 ? null : Display.getDisplay(midlet).getCurrent();
	}

	private void markStarted() {
		BattleUnit.started++;
		return;
	}

	/**
	 * Reads four bytes as one big-endian int.
	 */
	private static int readIntBE(byte[] data, int offset) {
		return (data[offset] & 0xff) << 24
		       | (data[offset + 1] & 0xff) << 16
		       | (data[offset + 2] & 0xff) << 8
		       | (data[offset + 3] & 0xff);
	}

	// Packed layout: header byte and 7 salt bytes, then RC4 payload with a trailing SHA-1 check
	private byte[] decryptData(byte[] key, byte[] packed) {
		// The RC4 key is the SHA-1 of the 7 salt bytes followed by key. The decrypted text, which
		// is total - 8 bytes long, ends with 20 bytes that must equal the SHA-1 of the 8 header
		// bytes plus the rest of the text. It starts with a length and a marker that must be -1.
		// Example: 100 packed bytes give 92 decrypted bytes, with the check at 72 to 91 and a
		// 64-byte payload; 36 is the smallest possible size.
		int total = packed.length;
		if (total < 36 || packed[0] != magicHeader) {
			throw new IllegalArgumentException();
		}
		resetDigest();
		updateDigest(packed, 1, 7);
		updateDigest(key, 0, key.length);
		byte[] rc4Key = digestBytes();
		initRc4(rc4Key);
		byte[] plain = new byte[total - 8];
		rc4Crypt(packed, 8, plain, 0, total - 8);
		resetDigest();
		updateDigest(packed, 0, 8);
		updateDigest(plain, 0, total - 28);
		byte[] expectedDigest = digestBytes();
		for (int i = 0; i < 20; i++) {
			if (expectedDigest[i] != plain[total - 28 + i]) {
				throw new IllegalArgumentException();
			}
		}
		int decodedLength = readIntBE(plain, 0);
		int magic        = readIntBE(plain, 4);
		byte[] result    = new byte[decodedLength];
		if (magic == -1) {
			System.arraycopy(plain, 8, result, 0, total - 36);
		} else {
			throw new IllegalArgumentException();
		}
		return result;
	}

	/**
	 * The 16-byte key is the two 8-char literals after decodeString. Any failure yields null.
	 */
	private byte[] decryptResource() {
		try {
			byte[] key   = new byte[16];
			byte[] part1 = decodeString("1dg7=a?d").getBytes();
			System.arraycopy(part1, 0, key, 0, 8);
			byte[] part2 = decodeString("f846684?").getBytes();
			System.arraycopy(part2, 0, key, 8, 8);
			return decryptData(key, packedData);
		} catch (Exception ex) {
			return null;
		}
	}

	// First 80 bytes hold 20 integers kept as strings; the rest is the logo image
	private void loadAllStrings() {
		try {
			// A null from decryptResource fails in the loop below and lands in the catch, which
			// destroys the midlet.
			packedData = decryptResource();
			int offset = 0;
			for (int i = 0; i < encodedStrings.length; offset += 4, i++) {
				// Each group of four bytes becomes its signed decimal text; bytes 00 00 01 00 give
				// "256".
				encodedStrings[i] = ""
				                    + ((packedData[offset]     & 0xff) << 24
				                       | (packedData[offset + 1] & 0xff) << 16
				                       | (packedData[offset + 2] & 0xff) << 8
				                       | (packedData[offset + 3] & 0xff));
			}
			// An undecodable image throws and is also handled by the catch.
			logoImage = Image.createImage(packedData, 80, packedData.length - 80);
			packedData = null;
			if (logoImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception ex) {
			packedData = null;
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Outlines text: black copies at four 1-px offsets, then white on top, with anchor 20 meaning
	 * TOP|LEFT.
	 */
	private static final void DrawEffect(Graphics g, String text, int x, int y) {
		g.setColor(0);
		g.drawString(text, x, y - 1, 20);
		g.drawString(text, x - 1, y, 20);
		g.drawString(text, x + 1, y, 20);
		g.drawString(text, x, y + 1, 20);
		g.setColor(0xffffff);
		g.drawString(text, x, y, 20);
		return;
	}

	/**
	 * Fails with ClassCastException unless midlet is a GameAppBase; run ignores any exception.
	 */
	public void finishGame() throws Exception {
		((GameAppBase)midlet).pauseGame();
		((GameAppBase)midlet).resumeGame();
		return;
	}

	/**
	 * Per-frame hook called by run; it does nothing.
	 */
	private void tick() {}

	/**
	 * The last two arguments are not used. This constructor must run before start2, because it
	 * resets elapsed, sets midlet, decrypts the logo and makes the canvas current.
	 */
	public BattleUnit(MIDlet midletApp, int width, int height, int ignored1, int ignored2) {
		frameDelay = 64;
		runLimit = 2048L;
		elapsed = 0L;
		midlet = midletApp;
		loadAllStrings();
		this.setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	public void run() {
		// Time counts only while the canvas is shown, and each shown frame adds frameDelay however
		// long it really took.
		while (elapsed < runLimit) {
			if (this.isShown()) {
				long startTime = System.currentTimeMillis();
				tick();
				repaint();
				serviceRepaints();
				int used = (int)(System.currentTimeMillis() - startTime);
				if (used < frameDelay) {
					try {
						Thread.sleep(frameDelay - used);
					} catch (Exception ignore) {}
					elapsed += frameDelay;
				} else {
					elapsed += frameDelay;
				}
			}
		}
		// started becomes 1 here, unlocking the methods it gates, just before the midlet is paused
		// and resumed.
		markStarted();
		try {
			finishGame();
		} catch (Exception ignore) {}
	}

	public void start2() {
		new Thread(this).start();
	}

	/**
	 * Until started is set, each repaint decodes one more encodedStrings entry, so all 20 are
	 * decoded by the 20th paint. It then clears the screen to black and centres the logo using
	 * anchor 3, HCENTER|VCENTER. After that it draws nothing.
	 */
	public void paint(Graphics g) {
		if (BattleUnit.started < 1) {
			if (decodeCount < 20) {
				encodedStrings[decodeCount] = decodeString(encodedStrings[decodeCount]);
				decodeCount++;
			}
			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			g.setColor(0xffffff);
			if (logoImage != null) {
				g.drawImage(logoImage, this.getWidth() / 2, this.getHeight() / 2, 3);
			}
		}
	}

}
