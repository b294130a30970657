import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loading screen shown between two scenes. It runs the next scene's pending load tasks and its
 * resources, one step per paint where possible.
 */
public final class Cutscene extends GameScreen {

    public boolean autoAdvance = true;
    public Image barImage = null;
    public Image dotImage = null;

    public GameScreen previousScene;
    public GameScreen nextScene;
    public int pendingCount;

    public Cutscene() {
        if (this.barImage == null) {
            this.barImage = loadImage("/l.bin", 181L);
        }

        if (this.dotImage == null) {
            this.dotImage = loadImage("/l.bin", 0L);
        }

        // Scene type 3 marks this screen; switchScene stops all sounds when a type 3 screen becomes
        // current.
        this.sceneType = 3;
    }

    public final void keyReleased(int key) {
    }

    public final void keyPressed(int key) {
    }

    public final void init(RandomUtil game) {
        GameScreen.game = game;
        GameScreen.screen = GameScreen.game.graphics;
    }

    public final boolean enter(GameScreen previousScene, GameScreen nextScene) {
        return enterWithAutoAdvance(previousScene, nextScene, true);
    }

    /**
     * Returns false and changes nothing when nextScene is null. The previous scene quits, freeing
     * its images, before this screen becomes current.
     */
    public final boolean enterWithMode(GameScreen previousScene, GameScreen nextScene, byte state) {
        if (nextScene == null) {
            return false;
        } else {
            this.previousScene = previousScene;
            this.nextScene = nextScene;
            this.nextScene.state = state;
            this.autoAdvance = true;
            if (this.previousScene != null) {
                this.previousScene.quit();
            }
            // The pending count is taken once here; items added to the list later are not run.
            this.pendingCount = this.nextScene.pendingList.size();
            GameScreen.game.scene = this;

            // Restarts the walk over the pending list.
            frameCount = 0;
            return true;
        }
    }

    private boolean enterWithAutoAdvance(GameScreen previousScene, GameScreen nextScene, boolean autoAdvance) {
        if (nextScene == null) {
            return false;
        } else {
            this.previousScene = previousScene;
            this.nextScene = nextScene;
            this.autoAdvance = autoAdvance;
            if (this.previousScene != null) {
                this.previousScene.quit();
            }
            this.pendingCount = this.nextScene.pendingList.size();
            GameScreen.game.scene = this;

            frameCount = 0;
            return true;
        }
    }

    /**
     * Returns true while more work remains, so paint keeps calling it on later frames. Returns
     * false once the next scene can be shown.
     */
    private boolean drawProgress() {
        //paint progress bar
        screen.setClip(0, 0, 240, 320);
        // The whole 240x320 screen is cleared each call before the bar and dots are drawn.
        screen.setColor(0);
        screen.fillRect(0, 0, 240, 320);
        screen.drawImage(this.barImage, 100, 282, 0);
        screen.setColor(0xff0000);

        for (int i = 0; i < 3; i++) {
            screen.drawImage(this.dotImage, 184 + i * 13, 290, 0);
        }

        //load the next pending item, then the resources of the next scene
        if (frameCount < this.pendingCount) {
            // One pending item per call, which spreads the work across frames.
            game.loadImage((ImageRef) this.nextScene.pendingList.elementAt(frameCount));
            frameCount++;

            return true;
        } else {
            // Scene type 0 resources all load in a single call.
            if (this.nextScene.sceneType == 0) {
                if (FightSprites.sprites[28] == null) {
                    FightSprites.sprites[28] = new Sprite("/npcSpx/28.sprite", loadImage("/npcSpx/28.bin", 0L));
                }

                if (headImages[28] == null) {
                    headImages[28] = loadImage("/head/28.bin", 0L);
                }

                game.storyScene.splitTiles(loadImage("/mapImg/" + DataTables.mapImageFiles[StoryScene.currentMap.mapId] + ".bin", 0L));
            } else if (this.nextScene.sceneType == 1) {
                // Type 1 loads one start menu image per call and returns true; once all four are
                // present it falls through to return false.
                if (game.menuScene.backgroundImage == null) {
                    game.menuScene.backgroundImage = loadImage("/startUI/s.bin", 3033L);

                    return true;
                } else if (game.menuScene.arrowImage == null) {
                    game.menuScene.arrowImage = loadImage("/startUI/s.bin", 2162L);

                    return true;
                } else if (game.menuScene.listImage == null) {
                    game.menuScene.listImage = loadImage("/startUI/s.bin", 27148L);

                    return true;
                } else if (game.menuScene.highlightImage == null) {
                    game.menuScene.highlightImage = loadImage("/startUI/s.bin", 0L);

                    return true;
                }
            } else if (this.nextScene.sceneType == 4) {
                // Type 4 loads one battle image per call like the start menu. The effects,
                // background and map below load together in the final call.
                if (game.battle.enemyAreaImage == null) {
                    game.battle.enemyAreaImage = loadImage("/fightImage/b.bin", 1435L);

                    return true;
                } else if (game.battle.cursorImage == null) {
                    game.battle.cursorImage = loadImage("/fightImage/b.bin", 1131L);

                    return true;
                } else if (game.battle.allyAreaImage == null) {
                    game.battle.allyAreaImage = loadImage("/fightImage/b.bin", 1694L);

                    return true;
                } else if (game.battle.moveRangeImage == null) {
                    game.battle.moveRangeImage = loadImage("/fightImage/b.bin", 0L);

                    return true;
                } else if (game.battle.targetRangeImage == null) {
                    game.battle.targetRangeImage = loadImage("/fightImage/b.bin", 1290L);

                    return true;
                }

                if (BattleUnit.hitDigits == null) {
                    BattleUnit.hitDigits = loadImage("/n.bin", 389L);
                }

                if (BattleUnit.healDigits == null) {
                    BattleUnit.healDigits = loadImage("/n.bin", 0L);
                }

                byte mapIdx = DataTables.battleMaps[GameScreen.stage];
                backgroundImage = loadImage("/mapImg/" + DataTables.mapImageFiles[mapIdx] + ".bin", 0L);
                InputStream stream = BattleUnit.getResource(getClass(), "/map/" + mapIdx + ".tmx.ff");
                DataInputStream input = new DataInputStream(stream);
                try {
                    game.battle.loadMap(input);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return false;
        }
    }

    /**
     * Without auto advance, all pending items run within this one paint before switching. With
     * it, one step runs per paint until drawProgress reports nothing left.
     */
    public final void paint() {
        if (!this.autoAdvance) {
            for (int i = 0; i < this.pendingCount; i++) {
                drawProgress();
            }

            switchScene();
        } else {
            if (!drawProgress()) {
                switchScene();
            }

        }
    }

    public final void quit() {
    }

    /**
     * The next scene gets the game context before it becomes the current screen.
     */
    private void switchScene() {
        if (this.nextScene != null) {
            this.nextScene.init(GameScreen.game);
            game.scene = this.nextScene;
        }

        if (soundEnabled) {
            if (game.scene.sceneType == 3) {
                stopAllSounds();
            } else if (game.scene.sceneType == 4) {
                category = 6;
                // Playback starts only when the category changes, so entering a scene with the
                // same category does not restart its sound.
                if (currentMusic != category) {
                    currentMusic = category;
                    playMusic(category);
                }
            } else if (game.scene.sceneType == 0) {
                classifyCategory(StoryScene.currentMap.mapId);
                if (currentMusic != category) {
                    currentMusic = category;
                    playMusic(category);
                }
            } else if (game.scene.sceneType == 1) {
                category = 0;
                if (currentMusic != category) {
                    currentMusic = category;
                    playMusic(category);
                }
            }

        }
    }
}
