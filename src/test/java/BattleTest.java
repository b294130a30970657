import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import org.junit.Test;

/**
 * The battle as the story enters it: map 2 holds the party on row 10 (lead (3,10), (4,10), (5,10),
 * (6,10)), a wall on row 8 (x 1-3, 8, 9), soldiers at (4,6) and (6,7) and an archer at (11,0).
 * Every random draw is 40: no miss, no critical, a roll of 10, no enemy skill, the first drop.
 */
public class BattleTest {
    private Harness h;
    private BattleScene b;

    private void enterBattle() throws Exception {
        h = Harness.enterBattle();
        Harness.setStatic(RandomUtil.class, "random", new Random() {
            public int nextInt() {
                return 40;
            }
        });
        b = h.canvas.battle;
        assertSame(b, h.canvas.scene);
        waitFor(0);
        assertTrue(BattleScene.playerTurn);
    }

    private void waitFor(int state) {
        for (int i = 0; i < 400 && b.state != state; i++) {
            h.frame();
        }
        assertEquals(state, b.state);
    }

    private void waitForScene(GameScreen scene) {
        for (int i = 0; i < 20 && h.canvas.scene != scene; i++) {
            h.frame();
        }
        assertSame(scene, h.canvas.scene);
    }

    /** Selects the unit under the cursor, moves the cursor by the keys, confirms and waits for the menu. */
    private void walk(int... path) {
        h.key(-6);
        h.keys(path);
        h.key(-6);
        waitFor(1);
    }

    /** The lead walks beside the soldier at (4,6) and attacks it. */
    private void attackFirstSoldier() {
        walk(-4, -1, -1, -1);
        h.keys(-6, -1, -6);
    }

    /** Frames until the player's turn, checking each one and closing any level-up panel. */
    private void enemyTurn(Runnable check) {
        for (int i = 0; i < 2000 && !BattleScene.playerTurn; i++) {
            check.run();
            if (b.state == 15) {
                h.key(-6);
            } else {
                h.frame();
            }
        }
        assertTrue(BattleScene.playerTurn);
    }

    /** Only the party unit at (4,10) stays, with 1 hp. */
    private BattleUnit leaveOnlyTheGuard() {
        BattleUnit guard = b.unitAt(4, 10);
        b.units.removeElement(b.unitAt(3, 10));
        b.units.removeElement(b.unitAt(5, 10));
        b.units.removeElement(b.unitAt(6, 10));
        guard.hp = 1;
        return guard;
    }

    private boolean reachable(int x, int y) {
        for (int i = 0; i < b.reachableTiles.length; i++) {
            if (b.reachableTiles[i][0] == x && b.reachableTiles[i][1] == y) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void unitShowsItsRangeWalksItsPathAndBackUndoes() throws Exception {
        enterBattle();
        BattleUnit lead = b.unitAt(3, 10);
        h.key(-6);
        assertSame(lead, b.activeUnit);
        // Five steps: through a party unit's tile, around the wall, not onto an enemy.
        assertTrue(reachable(4, 10));
        assertTrue(reachable(3, 7));
        assertFalse(reachable(3, 8));
        assertFalse(reachable(4, 6));
        assertFalse(reachable(2, 7));
        h.keys(-4, -1, -1, -1);
        assertEquals(5, b.pathLength);
        h.key(-6);
        assertEquals(4, lead.state);
        waitFor(1);
        assertEquals(4, lead.tileX);
        assertEquals(7, lead.tileY);
        h.key(-7);
        assertEquals(0, b.state);
        assertEquals(3, lead.tileX);
        assertEquals(10, lead.tileY);
        assertEquals(5, lead.state);
    }

    /** The colour at the middle of a tile's unit sprite, which stands 6 px low on its tile. */
    private int unitPixel(int x, int y) {
        return h.pixel(x * 24 + 12 - BattleScene.cameraX, y * 24 + 18 - BattleScene.cameraY);
    }

    @Test
    public void mapUnitsAndCursorShowEachInItsOwnColour() throws Exception {
        enterBattle();
        h.frame();
        int ground = unitPixel(1, 10);
        int party = unitPixel(4, 10);
        int enemy = unitPixel(4, 6);
        // The cursor stands on the lead and lets it show through.
        int lead = unitPixel(3, 10);
        assertTrue(ground != 0xFFFFFF && ground != party && party != enemy && enemy != ground);
        assertTrue(lead != party && lead != ground);
        assertEquals(unitPixel(6, 10), party);
        assertEquals(unitPixel(6, 7), enemy);
    }

    @Test
    public void attackHitsByTheFormulaThenDeathDropExperienceAndLevelUp() throws Exception {
        enterBattle();
        BattleUnit lead = b.unitAt(3, 10);
        BattleUnit soldier = b.unitAt(4, 6);
        attackFirstSoldier();
        assertEquals(9, b.state);
        waitFor(13);
        int damage = (lead.level + 20 + (lead.attack - soldier.defense) / 2)
                * DataTables.typeMultiplier[soldier.elementType][lead.elementType] * 10 * 10 / 1000;
        assertEquals(damage, soldier.damage);
        assertEquals(0, soldier.hp);
        waitFor(36);
        assertFalse(b.units.contains(soldier));
        assertEquals(Integer.valueOf(soldier.dropItem), b.drops.elementAt(0));
        assertEquals(soldier.dropItem, ((BagEntry) StoryScene.medicine.lastElement()).itemId);
        waitFor(15);
        // Ten frames of (damage + the kill's exp) / 10.
        assertEquals(9999 + (damage + soldier.exp) / 10 * 10, lead.exp);
        int maxHp = lead.maxHp;
        int exp = lead.exp;
        h.key(-6);
        assertEquals(2, lead.level);
        assertEquals(maxHp + DataTables.growth[0][0], lead.maxHp);
        assertEquals(exp - 180, lead.exp);
        assertEquals(3, lead.state);
        assertEquals(0, b.state);
        assertSame(b.unitAt(4, 10), b.hoverUnit);
    }

    @Test
    public void skillCostsMpAndHitsEveryEnemyAroundTheCaster() throws Exception {
        enterBattle();
        BattleUnit lead = b.unitAt(3, 10);
        BattleUnit first = b.unitAt(4, 6);
        BattleUnit second = b.unitAt(6, 7);
        // Another unit ends its action first, which renews the list of units a skill hits.
        h.key(-4);
        walk();
        h.keys(-1, -6, -3, -3);
        assertSame(lead, b.hoverUnit);
        walk(-4, -1, -1, -1, -4);
        h.keys(-2, -6, -2);
        assertEquals(2, b.state);
        lead.mp = 5;
        h.key(-6);
        assertEquals(34, b.state);
        waitFor(2);
        lead.mp = lead.maxMp;
        h.key(-6);
        assertEquals(13, BattleUnit.currentSkill);
        // Skill 13 strikes the eight tiles around the caster at (5,7): the target at (4,6) and the
        // second soldier beside it.
        h.keys(-3, -1, -6);
        assertEquals(10, b.state);
        waitFor(41);
        assertEquals(lead.maxMp - SkillTable.skills[13].mpCost, lead.mp);
        assertSame(second, b.affectedUnits[0]);
        assertSame(first, b.affectedUnits[5]);
        assertEquals(0, first.hp);
        assertEquals(0, second.hp);
        int lost = first.damage + second.damage;
        waitFor(15);
        // Experience counts the loss of every unit hit, plus the target's exp for the kill.
        assertEquals(9999 + (lost + first.exp) / 10 * 10, lead.exp);
    }

    @Test
    public void itemRestoresAnAdjacentAllyUnlessFull() throws Exception {
        enterBattle();
        h.keys(-4, -4);
        BattleUnit user = b.unitAt(5, 10);
        BattleUnit ally = b.unitAt(6, 10);
        walk();
        h.keys(-2, -2, -6);
        assertEquals(28, b.state);
        h.key(-6);
        assertEquals(18, b.state);
        h.keys(-3, -6);
        assertEquals(38, b.state);
        waitFor(18);
        ally.mp = 100;
        h.keys(-4, -4, -6);
        assertEquals(17, b.state);
        assertEquals(2, ((BagEntry) StoryScene.medicine.elementAt(0)).count);
        waitFor(0);
        assertEquals(100 + DataTables.itemEffects[2].mpAmount, ally.mp);
        assertEquals(3, user.state);
    }

    @Test
    public void enemiesAttackFromBesideOrWalkUpAndAttack() throws Exception {
        enterBattle();
        BattleUnit lead = b.unitAt(3, 10);
        BattleUnit first = b.unitAt(4, 6);
        BattleUnit second = b.unitAt(6, 7);
        BattleUnit archer = b.unitAt(11, 0);
        walk(-4, -1, -1, -1);
        h.keys(-1, -6);
        assertEquals(3, lead.state);
        h.keys(-1, -6);
        assertEquals(20, b.state);
        h.key(-6);
        assertFalse(BattleScene.playerTurn);
        // The cursor stays where the player left it while the enemies act.
        enemyTurn(() -> assertEquals(9, b.cursorY));
        // The first soldier struck from beside the lead and fell to its counter; the second still
        // had its turn: it walked up beside the lead and struck. Each hit did at least 1.
        assertFalse(b.units.contains(first));
        assertFalse(b.units.contains(second));
        assertEquals(5, second.tileX);
        assertEquals(7, second.tileY);
        assertEquals(lead.maxHp - 2, lead.hp);
        // The archer is more than six tiles away and waits.
        assertEquals(11, archer.tileX);
        assertEquals(0, archer.tileY);
        assertEquals(1, b.roundNum);
    }

    @Test
    public void anEnemyOnThePriorityTileActsFirst() throws Exception {
        enterBattle();
        BattleUnit second = b.unitAt(6, 7);
        BattleScene.priorityX = 6;
        BattleScene.priorityY = 7;
        h.keys(-1, -6, -6);
        assertFalse(BattleScene.playerTurn);
        // The second soldier, moved to the front of the list, leaves its tile before the index moves on.
        h.until(false, () -> b.enemyTurnIndex > 5 || second.tileX != 6 || second.tileY != 7);
        assertSame(second, b.units.elementAt(0));
        assertEquals(5, b.enemyTurnIndex);
    }

    @Test
    public void aSoldierThatKilledItsAttackerByCounterGivesNoExperienceWhenItCastsLater() throws Exception {
        enterBattle();
        BattleUnit lead = b.unitAt(3, 10);
        BattleUnit first = b.unitAt(4, 6);
        b.units.removeElement(b.unitAt(6, 7));
        first.hp = first.maxHp = 9999;
        first.skillRate = 100;
        lead.hp = 1;
        attackFirstSoldier();
        waitFor(0);
        assertFalse(b.units.contains(lead));
        h.keys(-1, -6, -6);
        // The skill meets no counter, so no party unit earns anything.
        enemyTurn(() -> assertTrue(b.state != 14));
    }

    @Test
    public void unitsHitWhenABattleIsLostCountForNothingInTheNext() throws Exception {
        enterBattle();
        leaveOnlyTheGuard();
        b.unitAt(4, 6).skillRate = 100;
        h.keys(-6, -6);
        waitFor(32);
        h.key(-6);
        waitForScene(h.canvas.menuScene);
        h.key(-6);
        h.until(true, () -> h.canvas.scene == b);
        waitFor(0);
        BattleUnit lead = b.unitAt(3, 10);
        BattleUnit soldier = b.unitAt(4, 6);
        attackFirstSoldier();
        waitFor(13);
        int damage = soldier.damage;
        waitFor(15);
        assertEquals(9999 + (damage + soldier.exp) / 10 * 10, lead.exp);
    }

    @Test
    public void victoryWritesGrowthBackAndReturnsToTheStory() throws Exception {
        enterBattle();
        b.units.removeElement(b.unitAt(6, 7));
        b.units.removeElement(b.unitAt(11, 0));
        attackFirstSoldier();
        waitFor(15);
        h.key(-6);
        assertEquals(31, b.state);
        h.key(-6);
        waitForScene(h.canvas.storyScene);
        assertEquals(1, h.canvas.storyScene.state);
        assertEquals(1, GameScreen.stage);
        assertEquals(1, GameScreen.saveMinor);
        assertEquals(2, ((RoleRecord) StoryScene.roles.elementAt(0)).level);
        assertTrue(b.units.isEmpty());
    }

    @Test
    public void defeatReturnsToTheTitleMenu() throws Exception {
        enterBattle();
        BattleUnit guard = leaveOnlyTheGuard();
        h.key(-6);
        assertEquals(20, b.state);
        h.key(-6);
        waitFor(32);
        assertEquals(0, guard.hp);
        h.key(-6);
        waitForScene(h.canvas.menuScene);
        assertEquals(3, h.canvas.menuScene.state);
        assertTrue(StoryScene.roles.isEmpty());
    }

    @Test
    public void systemMenuShowsPartyAndGoalTogglesSoundAndQuits() throws Exception {
        enterBattle();
        h.keys(-1, -6, -2, -6);
        assertEquals(21, b.state);
        assertSame(b.unitAt(3, 10), b.infoUnit);
        h.key(-3);
        assertSame(b.unitAt(6, 10), b.infoUnit);
        h.keys(-7, -6, -2, -2, -6);
        assertEquals(22, b.state);
        h.keys(-6, -2, -6);
        assertEquals(23, b.state);
        h.keys(-2, -2, -6);
        assertTrue(GameScreen.soundEnabled);
        h.keys(-2, -6);
        assertFalse(GameScreen.soundEnabled);
        h.keys(-2, -6);
        waitForScene(h.canvas.menuScene);
        assertEquals(3, h.canvas.menuScene.state);
    }

    @Test
    public void attackAndSkillRangesFollowTheUnitAndTheSkill() throws Exception {
        enterBattle();
        BattleUnit lead = b.unitAt(3, 10);
        BattleUnit archer = b.unitAt(11, 0);
        assertTrue(lead.isInAttackRange(3, 9));
        assertFalse(lead.isInAttackRange(3, 10));
        assertFalse(lead.isInAttackRange(4, 9));
        assertTrue(archer.isInAttackRange(11, 3));
        assertTrue(archer.isInAttackRange(9, 1));
        assertFalse(archer.isInAttackRange(10, 3));
        // Skill 15 reaches a diamond of 2, skill 2 the 3 x 3 square, skill 3 a straight line of 2;
        // a wall is out of every reach.
        BattleUnit.currentSkill = 15;
        assertTrue(lead.isInSkillRange(4, 9));
        assertTrue(lead.isInSkillRange(5, 10));
        assertFalse(lead.isInSkillRange(3, 8));
        assertFalse(lead.isInSkillRange(5, 9));
        BattleUnit.currentSkill = 2;
        assertTrue(lead.isInSkillRange(2, 9));
        assertFalse(lead.isInSkillRange(3, 12));
        BattleUnit.currentSkill = 3;
        assertTrue(lead.isInSkillRange(1, 10));
        assertFalse(lead.isInSkillRange(4, 9));
    }

    @Test
    public void damageIsAtLeastOneAndHpStaysWithinZeroAndMax() throws Exception {
        enterBattle();
        BattleUnit lead = b.unitAt(3, 10);
        BattleUnit soldier = b.unitAt(4, 6);
        soldier.attack(lead, (byte) 0);
        assertEquals(1, lead.damage);
        BattleUnit.currentSkill = 11;
        soldier.applySkill(lead);
        assertEquals(1, lead.damage);
        assertEquals(lead.maxHp - 2, lead.hp);
        lead.attack(soldier, (byte) 0);
        assertEquals(0, soldier.hp);
        BattleUnit.currentSkill = 4;
        lead.applySkill(lead);
        assertEquals(lead.maxHp, lead.hp);
        lead.mp = (short) (lead.maxMp - 1);
        StoryScene.refreshQuickItems();
        BattleScene.menuIndex = 0;
        BattleUnit.applyItemEffect(lead);
        assertEquals(lead.maxMp, lead.mp);
    }

    @Test
    public void pathFinderGoesAroundWallsAndEndsOnTheGoal() throws Exception {
        enterBattle();
        Method find = BattleScene.class.getDeclaredMethod("findPath", int.class, int.class, int.class, int.class, int.class);
        find.setAccessible(true);
        b.activeUnit = b.unitAt(4, 6);
        Vector path = (Vector) find.invoke(b, 2, 7, 2, 9, 26);
        assertEquals(7, path.size());
        for (int i = 1; i < path.size(); i++) {
            PathNode from = (PathNode) path.elementAt(i - 1);
            PathNode to = (PathNode) path.elementAt(i);
            assertEquals(1, Math.abs(from.x - to.x) + Math.abs(from.y - to.y));
            assertEquals(0, b.blockAt(to.x, to.y));
        }
        // Units block an enemy's way, but the goal may hold one.
        path = (Vector) find.invoke(b, 4, 6, 3, 10, 26);
        PathNode last = (PathNode) path.lastElement();
        assertEquals(3, last.x);
        assertEquals(10, last.y);
        for (int i = 1; i < path.size() - 1; i++) {
            assertNull(b.unitAt(((PathNode) path.elementAt(i)).x, ((PathNode) path.elementAt(i)).y));
        }
    }
}
