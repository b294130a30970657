/*
 * Runs the story and map screen, where the state field decides what paint and the key handlers do
 * on each frame. State 1 walks the NpcEvent table in EventData and, by event type, moves to
 * dialogue (2), caption (4), fade text (3, entered through 7), credits (9) or a map change that
 * comes back through 8, or hands control to game.battle through the view controller. Each drawing
 * state renders the map through MapView, then NPCs and the player in tile-row order, then its own
 * overlay. Dialogue text comes from the static BoxStr, and BoxFlag counts opening frames while
 * negative and revealed characters once positive.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryScene extends GameScreen {

	// ============ 文本框参数 ============
	public static final int textWrapChars = 220 / lineHeight;
	public static final int textLeft = (240 - textWrapChars * lineHeight) / 2;
	public static final int textTop = 307 - lineHeight * 2;
	public static byte BoxCnt = 0;
	public static byte currBox = 0;
	/**
	 * -2 and -1 are opening-animation frames in the caption and dialogue states; from 1 up it is
	 * the count of characters revealed; in fade text it counts fade steps.
	 */
	public static short BoxFlag = -2;
	public static boolean BoxFinish = false;
	/**
	 * For dialogue, BoxStr[box][0] is the speaker name and BoxStr[box][1] the text; fade text
	 * instead draws every string of BoxStr[BoxID] as one centred line.
	 */
	public static String[][] BoxStr = null;

	/**
	 * Index of the fade-text paragraph now shown; drawFadeText steps it and wraps it to 0 after
	 * the last one.
	 */
	public int BoxID;
	private String[] lines; // 结尾画面文字

	private boolean creditFinish = false;

	public Image[] tileImages;
	public static Vector roles;

	/**
	 * BagEntry stacks with at most one entry per itemId, because addItem bumps an existing entry
	 * before it adds one.
	 */
	public static Vector medicine = new Vector();
	public static Vector quickItem = new Vector();
	/**
	 * Shared scratch for the static bag helpers; each helper nulls item when it is done, so these
	 * hold nothing between calls.
	 */
	public static Enumeration enumer;
	public static BagEntry item;
	public static MapView currentMap;
	public static PlayerData player = new PlayerData();

	public static boolean isMapReady = false;

	public int fadeColor;
	public boolean fadeOut;

	// 逐个绘制
	public static int[] drawIndex = null;

	/** 地图绘制：按玩家坐标把可见瓦片画到屏幕上 */
	public final class MapView {
		public short mapId; // 当前地图编号
		public TileMap tileMap = null;

		// 地图
		public byte numHoriTile;// 横向瓦片數
		public byte numVerTile;// 縱向瓦片數

		public int row;
		public int col;
		public int startY;
		public int startX;
		/**
		 * Pixel offset of the view inside its top-left tile; drawMap shifts every tile left and up
		 * by this amount.
		 */
		public int startXOnPixel; // 屏幕坐标为（0, 0）的格子索引值及格内偏移量（像素）
		public int startYOnPixel;

		public int tileID; // 瓦片ID;

		/**
		 * A new TileMap is built only while tileMap is null, which is why enterMap nulls it first.
		 * On a fresh game (passingMajor 0) the player is placed at tile 63 facing 0.
		 */
		public final void loadMap(short mapID) {
			mapId = mapID;

			if (tileMap == null) {
				tileMap = new TileMap("/map/" + mapID + ".tmx.ff", mapId);
				if (player.passingMajor == 0) {
					player.moveTo((short) 63, (byte) 0);
				}
			}
			numHoriTile = 10;
			numVerTile = 20;
		}

		/**
		 * The view position in pixels splits into a tile index and a remainder. For example, viewX
		 * 50 gives startX 2 and offset 2, so column 0 is drawn at x = -2. A 12 by 15 grid of
		 * 24-pixel tiles spans 288 by 360, which covers the 240 by 320 screen even when shifted.
		 */
		public final void drawMap() {
			startX = player.viewX / 24;
			startY = player.viewY / 24;
			startXOnPixel = player.viewX % 24;
			startYOnPixel = player.viewY % 24;
			// 遍历所有瓦片
			for (row = 0; row < 15; row++) {
				for (col = 0; col < 12; col++) {
					// Tiles are stored row-major with mapWidth (the file's first int) per row.
					// Only the upper bound is checked.
					tileID = (row + startY) * tileMap.mapWidth + col + startX;
					if (tileID < tileMap.tiles.length) {
						screen.setClip(col * 24 - startXOnPixel,
								row * 24 - startYOnPixel, 24, 24);
						// Only layer 0 of each tile is drawn; its value indexes the images cut by
						// splitTiles.
						screen.drawImage(tileImages[tileMap.tiles[tileID][0]],
								col * 24 - startXOnPixel, row * 24 - startYOnPixel,
								Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
	}

	/**
	 * Searches the bag in order for id; a match gains one up to 99, so a stack at 99 stays at 99.
	 * With no match, a new entry with count 1 is appended. An empty bag gets a fresh Vector
	 * holding only the new entry.
	 */
	public static void addItem(short id) {
		boolean isNew = true;

		if (medicine.size() != 0) {
			enumer = medicine.elements();
			while (enumer.hasMoreElements()) {
				item = (BagEntry) (enumer.nextElement());

				if (id == item.itemId) {
					System.out.println("药品个数为：" + item.count);

					isNew = false;

					if (item.count < 99) {
						item.count++;
					}

					break;
				}
			}

			if (isNew) {
				item = new BagEntry();
				item.itemId = id;
				item.count = 1;
				medicine.addElement(item);
			}
		} else {
			medicine = new Vector();
			item = new BagEntry();
			item.itemId = id;
			item.count = 1;
			medicine.addElement(item);
		}
		item = null;
	}

	/**
	 * Takes one from the first entry with this id and drops the entry at zero. An id not in the
	 * bag changes nothing. The break ends the enumeration right after the vector may have been
	 * changed.
	 */
	public static void removeItem(short id) {
		enumer = medicine.elements();
		while (enumer.hasMoreElements()) {
			item = (BagEntry) (enumer.nextElement());

			if (id == item.itemId) {
				item.count--;
				if (item.count == 0)
					medicine.removeElement(item);
				break;
			}
		}

		item = null;
	}

	/**
	 * Rebuilds the quick bar from the bag, keeping entries with ids 0 to 5 in bag order. The same
	 * BagEntry objects are shared, so count changes show in both lists, but removals from the bag
	 * show only after the next rebuild.
	 */
	public static void refreshQuickItems() {
		if (quickItem == null) {
			quickItem = new Vector();
		} else {
			if (!quickItem.isEmpty()) {
				quickItem.removeAllElements();
			}
		}

		enumer = medicine.elements();
		while (enumer.hasMoreElements()) {
			item = (BagEntry) (enumer.nextElement());
			if (item.itemId >= 0 && item.itemId <= 5) {
				quickItem.addElement(item); // 将药品加入快捷栏
			}
		}
		item = null;
	}

	/**
	 * Starts in state 0, the free-walking map state, where only key releases act.
	 */
	public StoryScene() {
		pendingList = new Vector();
		currentMap = new MapView();
		state = 0;
		sceneType = 0;
	}

	/** 拆分图片 */
	public final void splitTiles(Image img) {
		tileImages = null; // 释放原资源
		int numRows = img.getHeight() / 24;
		byte numCols = (byte) (img.getWidth() / 24);

		tileImages = new Image[numRows * numCols];

		Graphics g = null;
		for (int r = 0; r < numRows; r++) {
			for (int c = 0; c < numCols; c++) {
				tileImages[r * numCols + c] = Image.createImage(24, 24);
				g = tileImages[r * numCols + c].getGraphics();
				g.drawImage(img, -c * 24, -r * 24, Graphics.TOP | Graphics.LEFT);
				g = null;
			}
		}
	}

	/** 地图状态下的按键：键值 -1 到 -4 交给玩家处理 */
	private void pressKeyInMap(int keyCode) {
		switch (state) {
			case 0:
				switch (keyCode) {
					case -4:
					case -3:
					case -2:
					case -1:
						PlayerData.onDirectionKey(keyCode);
						return;
					default:
						return;
				}
			default:
				break;
		}
	}

	/**
	 * Dialogue, fade text, caption and credits react on key press; map movement is handled in
	 * keyReleased instead.
	 */
	public final void keyPressed(int keyCode) {
		switch (state) {
			case 2:
				pressKeyInDialog(keyCode);
				return;
			case 3:
				pressKeyInFadeText(keyCode);
				return;
			case 4:
				pressKeyInCaption(keyCode);
				return;
			case 9:
				pressKeyInCredit(keyCode);
				break;
			default:
				break;
		}
	}

	public final void keyReleased(int keyCode) {
		if (state == 0) {
			pressKeyInMap(keyCode);
		}
	}

	public final void paint() {
		switch (state) {
			case 0:
				return;
			case 1:
				frameCount = 0;
				// finished was set at the end of an earlier frame, so this frame clears the block
				// and loads the next block number while staying in state 1.
				if (EventData.finished) {
					System.out.println("事件结束~~~~~~~~~~~~~~~~~~~·");
					resetScene();
					GameScreen.saveMinor++;
					GameScreen.loadEventBlock(GameScreen.saveMinor);
					state = 1;
					return;
				}
				try {
					// 使用表驱动的 NpcEvent 队列
					EventData.triggerEvents();
					// The event table may finish during triggerEvents; the scene is still drawn
					// for this frame.
					if (EventData.finished) {
						player.sync();
						updateSprites();
						player.update();
						drawSprites();
						return;
					}
					final NpcEvent curr = EventData.npcEvents[EventData.eventIndex];
					switch (curr.type) {
						case 0: {
							// 对话框
							if (BoxStr != null) {
								state = 2; // 显示对话框
							}
							break;
						}
						case 4: {
							// 进入主画面
							if (player.progress >= curr.minProgress && player.progress <= curr.maxProgress) {
								game.viewController.enterWithMode(this, game.battle, (byte) 30);
							}
							break;
						}
						case 8: {
							System.out.println("~~~~~~~~~~~~~~~~切换场景~~~~~~~~~~~~~~~~~");
							// 切换地图
							if (player.progress >= curr.minProgress && player.progress <= curr.maxProgress) {
								// Drops every portrait and makes an empty 29-slot array; indexOf
								// results index into it.
								for (int i = 0; i < headImages.length; i++) {
									headImages[i] = null;
								}
								headImages = null;
								headImages = new Image[29];

								enterMap(curr.mapId);

								// A negative direction means facing up (0).
								if (curr.direction < 0) {
									player.moveTo(curr.spawnTile, (byte) 0);
								} else {
									player.moveTo(curr.spawnTile, curr.direction);
								}
								// The event is consumed before the transition, so resumeEvents
								// (state 8) goes on with the next event rather than repeating the
								// map change.
								EventData.eventIndex++;
								game.viewController.enterWithMode(this, game.storyScene, (byte) 8);
								screen.setColor(0);
								screen.setClip(0, 0, 240, 320);
								screen.fillRect(0, 0, 240, 320);
								return;
							}
							break;
						}
						case 10: {
							// 过场对白
							if (BoxStr != null) {
								state = 4;
							}
							break;
						}
						case 11: {
							// 出字幕
							loadCredit();
							frameCount = 0;
							state = 9;
							return;
						}
						case 16: {
							// 剧情结束
							if (player.progress >= curr.minProgress && player.progress <= curr.maxProgress && BoxStr != null) {
								// At progress 0 the fade text starts at once. Otherwise state 7
								// draws one more frame, and beginFadeText then enters state 3.
								if (player.progress == 0) {
									state = 3;
									fadeColor = 0xff000000;
									EventData.eventIndex++;
									screen.setColor(0);
									screen.setClip(0, 0, 240, 320);
									screen.fillRect(0, 0, 240, 320);
									return;
								}
								state = 7;
								fadeColor = 0xf000000;
								EventData.eventIndex++;
							}
							break;
						}
						default:
							break;
					}
					// 前进到下一个事件. A fade text event may already have stepped past the last one.
					if (EventData.eventIndex < EventData.npcEvents.length && EventData.npcEvents[EventData.eventIndex].autoNext) {
						EventData.eventIndex++;
					}
					// Once past the last event, the next paint resets the scene and loads event
					// block saveMinor + 1.
					if (EventData.eventIndex >= EventData.npcEvents.length) {
						EventData.finished = true;
					}
				} catch (Exception e) {
					// A failing event is printed and the frame is still drawn below.
					e.printStackTrace();
				}
				player.sync();
				updateSprites();
				player.update();
				drawSprites();
				return;
			case 2:
				updateSprites();
				drawSprites();
				drawWindow();
				return;
			case 3:
				drawFadeText();
				return;
			case 4:
				updateSprites();
				drawSprites();
				drawCaption();
				return;
			case 5:
				// State 5 waits one frame and resets frameCount; state 6 then draws the scene once
				// and enters battle mode 0.
				state = 6;
				frameCount = 0;
				return;
			case 6:
				updateSprites();
				drawSprites();
				screen.setClip(0, 0, 240, 320);
				game.viewController.enterWithMode(this, game.battle, (byte) 0);
				return;
			case 7:
				updateSprites();
				drawSprites();
				beginFadeText();
				return;
			case 8:
				updateSprites();
				drawSprites();
				resumeEvents();
				return;
			case 9:
				if (!creditFinish) {
					drawCredit();
				} else {
					// The prompt blinks by swapping white and black on alternate frames.
					if (frameCount % 2 == 0) {
						screen.setColor(0xffffff);
					} else {
						screen.setColor(0);
					}
					screen.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					screen.drawString("按任意鍵返回...", GameScreen.halfWidth, 190, Graphics.TOP | Graphics.HCENTER);
				}
				frameCount++;
				break;
			default:
				break;
		}
	}

	public final void init(RandomUtil game) {
		this.game = game;
		screen = game.graphics;

		// Viewport size comes from the MapView tile counts, which loadMap sets to 10 by 20.
		RandomUtil.setViewport(currentMap.numHoriTile, currentMap.numVerTile);
	}

	public final void quit() {
		game.clearImages();
	}

	/**
	 * Nulling tileMap forces loadMap to read the new map file. Spawn index and pending list are
	 * reset for the new map.
	 */
	public final void enterMap(short mapID) {
		currentMap.tileMap = null;
		currentMap.loadMap(mapID);
		player.spawnIndex = 0;

		clearPendingList();
	}

	private void clearPendingList() {
		pendingList.removeAllElements();
	}

	// ============ 私有函数 ===========
	// 绘制地图并更新可见角色
	private static void updateSprites() {
		currentMap.drawMap();
		if (currentMap.tileMap.npcCount != 0) {
			for (int i = 0; i < currentMap.tileMap.npcs.length; i++) {
				if (currentMap.tileMap.npcs[i] != null && currentMap.tileMap.npcs[i].isVisible) {
					currentMap.tileMap.npcs[i].update();
				}
			}
		}
	}

	// 按纵深排序后绘制角色，玩家插在合适的位置
	private static void drawSprites() {
		int i;
		boolean hasDrawnPlayer = false;

		for (i = 0; i < currentMap.tileMap.npcs.length; i++) {

			if (currentMap.tileMap.npcs[i] != null) {
				// Packs the sort key as index + tileX*100 + tileY*10000, so ascending order runs by
				// tileY, then tileX, then slot. For example, slot 7 at tileX 3, tileY 2 gives 20307.
				// This only works while there are fewer than 100 slots and tileX stays under 100.
				drawIndex[i] = i + currentMap.tileMap.npcs[i].tileX * 100 + currentMap.tileMap.npcs[i].tileY * 10000;
			} else
				drawIndex[i] = i;
		}

		// Exchange sort over the whole array; it is quadratic but the slot count is small.
		for (i = 0; i < drawIndex.length; i++) {
			for (int j = i + 1; j < drawIndex.length; j++) {
				if (drawIndex[i] > drawIndex[j]) {
					int temp = drawIndex[i];
					drawIndex[i] = drawIndex[j];
					drawIndex[j] = temp;
				}
			}
		}

		for (i = 0; i < currentMap.tileMap.npcs.length; i++) {
			// The slot number comes back as key % 100. Empty slots are keyed by their slot alone,
			// so they sort to the front and are skipped.
			if (currentMap.tileMap.npcs[drawIndex[i] % 100] == null || !Npc.alive[currentMap.tileMap.npcs[drawIndex[i] % 100].id]) {
				continue;
			}

			// The player is drawn just before the first sprite whose tileY exceeds the player's, or
			// after all of them. On map 24 the player is never drawn.
			if (!hasDrawnPlayer && (player.tileY < currentMap.tileMap.npcs[drawIndex[i] % 100].tileY)) {
				if (currentMap.mapId != 24) {
					player.draw(game);
				}
				hasDrawnPlayer = true;
			}

			currentMap.tileMap.npcs[drawIndex[i] % 100].draw(game);
		}

		if (!hasDrawnPlayer) {
			if (currentMap.mapId != 24) {
				player.draw(game);
			}
		}
	}

	/**
	 * Two frames pass with nothing drawn while BoxFlag climbs from -2 to 0; after that only the
	 * name field of the current box is shown as a one-line caption.
	 */
	private void drawCaption() {
		if (BoxFlag < -1) {
			BoxFlag++;
			return;
		}
		if (BoxFlag < 0) {
			BoxFlag++;
			return;
		}

		drawPanel(0, 0, 145, 240, 30);
		screen.setClip(0, 0, 240, 320);
		screen.setFont(RandomUtil.font);
		// Centres the text in the 25-pixel band; for example, a 17-pixel character width gives an
		// offset of 4.
		int textOffsetY = (25 - RandomUtil.font.charWidth('正')) / 2;

		screen.setColor(0xffffff);
		screen.drawString(BoxStr[currBox][0], 120, 146 + textOffsetY,
				Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Any non-zero key closes the caption and resets the box counters for the next text event.
	 */
	private void pressKeyInCaption(int keyCode) {
		if (keyCode != 0) {
			BoxFlag = -2;
			currBox = 0;
			state = 1;
		}
	}

	/** 按姓名查找头像索引，找不到返回 -1 */
	private static int indexOf(String name) {
		for (int i = 0; i < headNames.length; i++) {
			if (name.equalsIgnoreCase(headNames[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 画对话框：头像、姓名框与逐字显示的两行文本
	 */
	private void drawWindow() {
		if (BoxFlag < -1) {
			BoxFlag++;
			drawPanel(0, 80, 290, 80, 15);
			return;
		} else if (BoxFlag < 0) {
			BoxFlag++;
			drawPanel(0, 40, 290, 160, 30);
			return;
		}

		// Reveal stops at each full page or at the end of the string and waits there.
		// pressKeyInDialog then adds one, which starts the next page.
		if (BoxFlag != 0) {
			if ((BoxFlag % (2 * textWrapChars)) == 0 || BoxFlag >= BoxStr[currBox][1].length()) {
			} else {
				BoxFlag++;
			}
		} else {
			// From 0 the reveal starts at once with the first character.
			BoxFlag++;
		}

		if (currBox == -1) {
			currBox = 0;
		}

		// 绘制头像
		int index = indexOf(BoxStr[currBox][0]);
		if (index > -1) {
			// Portraits 0 to 22 sit at the right edge and the rest at the left. A name not found
			// (-1) also counts as below 23, so its name box goes on the right.
			if (index < 23) {
				screen.setClip(200, (320 - ((lineHeight * 2) + 22)) - 40, 40, 40);
				screen.drawImage(headImages[index], 200,
						(320 - ((lineHeight * 2) + 22)) - 40,
						Graphics.TOP | Graphics.LEFT);
			} else {
				screen.setClip(0, (320 - ((lineHeight * 2) + 22)) - 40, 40, 40);
				screen.drawImage(headImages[index], 0,
						(320 - ((lineHeight * 2) + 22)) - 40,
						Graphics.TOP | Graphics.LEFT);
			}
		}

		// 绘制姓名框
		int nameLeft = 40;
		if (index < 23) {
			nameLeft = 200 - (lineHeight * 3) - 30;
		}
		drawPanel(0, nameLeft, 320 - ((lineHeight * 3) + 39), (lineHeight * 3) + 30, lineHeight + 17);
		screen.setClip(nameLeft, 320 - ((lineHeight * 3) + 39), (lineHeight * 3) + 30, lineHeight + 17);
		screen.setClip(0, 0, 240, 320);
		screen.setFont(RandomUtil.font);
		screen.setColor(0xF2E5F3);
		// 画姓名
		screen.drawString(BoxStr[currBox][0],
				nameLeft + (lineHeight * 3 + 30) / 2,
				320 - (lineHeight * 3 + 30) - 2,
				Graphics.TOP | Graphics.HCENTER);

		// 文本框
		drawPanel(0, 0, 320 - ((lineHeight * 2) + 22), 240, (2 * lineHeight + 22));

		screen.setFont(RandomUtil.font);
		screen.setColor(0xF2E5F3);
		screen.setClip(0, 0, 240, 320);

		// Pages hold 2 * textWrapChars characters. With w = textWrapChars, p = (BoxFlag - 1) %
		// (2w) is the position inside the page, and the page starts at (BoxFlag - 1) / (2w) * 2w.
		// For example, with w 13 and BoxFlag 20, p is 19: line one shows 13 characters from 0 and
		// line two shows 7 from 13. BoxFlag 27 starts a new page at 26 with one character.
		if ((((BoxFlag - 1) % (2 * textWrapChars)) < textWrapChars)) {
			screen.drawSubstring(
					BoxStr[currBox][1],
					((BoxFlag - 1) / (2 * textWrapChars))
							* (2 * textWrapChars),
					(((BoxFlag - 1) % (2 * textWrapChars)) + 1),
					textLeft,
					textTop, Graphics.TOP
							| Graphics.LEFT);
		} else {
			screen.drawSubstring(
					BoxStr[currBox][1],
					((BoxFlag - 1) / (2 * textWrapChars))
							* (2 * textWrapChars),
					textWrapChars,
					textLeft, textTop, Graphics.TOP
							| Graphics.LEFT);
		}

		if ((((BoxFlag - 1) % (2 * textWrapChars)) >= textWrapChars)) {
			screen
					.drawSubstring(
							BoxStr[currBox][1],
							((BoxFlag - 1) / (2 * textWrapChars))
									* (2 * textWrapChars)
									+ textWrapChars,
							((BoxFlag - 1) % (2 * textWrapChars)) + 1
									- textWrapChars, textLeft,

							textTop + lineHeight + 3, Graphics.TOP
									| Graphics.LEFT);
		}

		screen.setClip(0, 0, screenWidth, screenHeight);

		// pressKeyInDialog accepts a key only while this is set, i.e. once the page or the whole
		// text is shown.
		if ((BoxFlag % (2 * textWrapChars)) == 0 || BoxFlag == BoxStr[currBox][1].length()) {
			BoxFinish = true;
		} else {
			BoxFinish = false;
		}
	}

	/** 黑底居中文字渐显、按键后渐隐，依次播放 BoxStr 的每一段 */
	private void drawFadeText() {
		screen.setColor(0);
		screen.setClip(0, 0, 240, 320);
		screen.fillRect(0, 0, 240, 320);
		screen.setColor(0);
		if (!fadeOut) {
			if (BoxFlag < 14) {
				BoxFlag++;
				// Both starting values of fadeColor have zero in the low 24 bits that setColor uses,
				// so the text fades in from black. 14 steps of 0x0f0f0f end at 0xd2d2d2.
				fadeColor += 0x0f0f0f;
			}
			screen.setColor(fadeColor);
			screen.setFont(RandomUtil.font);
			for (int i = 0; i < BoxStr[BoxID].length; i++) {
				screen.drawString(BoxStr[BoxID][i], 120,
						160 - lineHeight / 2 - (lineHeight + 2) / 2 * (BoxStr[BoxID].length - 1) + i * (lineHeight + 2),
						Graphics.TOP | Graphics.HCENTER);
			}
			return;
		}
		if (BoxFlag > 0) {
			BoxFlag--;
			// Fade-out mirrors the fade-in steps, so the text dims back toward black.
			fadeColor -= 0x0f0f0f;
			screen.setColor(fadeColor);
			screen.setFont(RandomUtil.font);
			for (int i = 0; i < BoxStr[BoxID].length; i++) {
				screen.drawString(BoxStr[BoxID][i], 120,
						160 - lineHeight / 2 - (lineHeight + 2) / 2 * (BoxStr[BoxID].length - 1) + i * (lineHeight + 2),
						Graphics.TOP | Graphics.HCENTER);
			}
			return;
		}
		fadeOut = false;
		BoxID++;
		if (BoxID >= BoxStr.length) {
			// After the last paragraph, fadeColor and the counters go back to their start values
			// for the next fade-text event.
			fadeColor = 0xff000000;
			BoxID = 0;
			BoxFlag = -2;
			state = 1;
		}
	}

	private void beginFadeText() {
		BoxFlag = -2;
		state = 3;
	}

	/**
	 * With an event table the story goes on in state 1, and finished is set when no event is left.
	 * Without a table the scene returns to free walking.
	 */
	private void resumeEvents() {
		BoxFlag = -2;
		if (EventData.npcEvents != null) {
			if (EventData.eventIndex < EventData.npcEvents.length) {
				state = 1;
				return;
			}
			// A map change was the block's last event: state 1 then loads the next block.
			EventData.finished = true;
			state = 1;
			return;
		}
		state = 0;
	}

	/**
	 * Keys count only once BoxFinish is set. Text still left moves one character past the page
	 * end, which opens the next page. At the end of the text the next box opens with its two
	 * opening frames, and after the last box state 1 resumes.
	 */
	private void pressKeyInDialog(int keyCode) {
		if (BoxFinish && keyCode != 0) {
			if (BoxFlag < BoxStr[currBox][1].length()) {
				BoxFlag++;
			} else {
				currBox++;
				if (currBox >= BoxStr.length) {
					BoxFlag = -2;
					currBox = 0;
					state = 1;
				} else {
					BoxFlag = -2;
				}
				BoxFinish = false;
			}
		}
	}

	private void pressKeyInFadeText(int keyCode) {

		// Any key starts the fade-out; drawFadeText clears the flag once it has finished.
		if (keyCode != 0) {
			fadeOut = true;
		}
	}

	/** 载入结尾文字（三行） */
	private void loadCredit() {
		lines = new String[3];
		lines[0] = ( "《西遊伏魔錄》");
		lines[1] = ( "星河遊戲工作室");
		lines[2] = ( "2009發行");
	}

	/**
	 * 画结尾字幕，文字从下向上滚动
	 */
	private void drawCredit() {
		screen.setColor(0x000000);
		screen.fillRect(0, 0, 240, 320);
		screen.setColor(0xffffff);

		screen.setFont(Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_PLAIN, Font.SIZE_SMALL));

		for (int i = 0; i < lines.length; i++) {
			screen.drawString(
					lines[i],
					120,
					320 - frameCount * 2 + i * RandomUtil.font.getHeight()
							+ 4, Graphics.TOP | Graphics.HCENTER);
		}

		if (320 - frameCount * 2 < -177) {
			creditFinish = true;
		} else {
			creditFinish = false;
		}
	}

	/**
	 * 结尾画面中按键
	 *
	 * @param keyCode
	 */
	private void pressKeyInCredit(int keyCode) {
		// While BattleUnit.checkHash5() is true, keys are ignored on this screen.
		if (BattleUnit.checkHash5()) {
			return;
		}
		if (keyCode != 0 && creditFinish) {
			// The story is over; as after a lost battle, a new game starts again from block 0.
			creditFinish = false;
			resetScene();
			resetGame();
			game.viewController.enterWithMode(this, game.menuScene, (byte) 3);
		}

	}

	/** 静态重置：清理事件队列、对话文本与当前画面 */
	public static void resetScene() {
		EventData.eventIndex = 0;
		EventData.finished = false;
		EventData.dialogs = null;
		EventData.npcEvents = null;
		BoxStr = null;
		currentEvents = null;
	}

	public static void resetGame() {
		// 重置进度与物品容器，恢复全部 NPC 状态
		player.progress = 0;
		GameScreen.saveMinor = 0;
		GameScreen.stage = 0;
		quickItem.removeAllElements();
		medicine.removeAllElements();
		roles.removeAllElements();
		// Resets 400 NPC entries as alive with target -1.
		for(int i=0;i<400;i++){
			Npc.alive[i] = true;
			Npc.target[i] = -1;
		}
	}

}
