/**
 * The skills units can hold, by skill id. type 0 targets allies, 1 enemies, 3 cannot be cast from
 * the menu; range is the reach and area shape; effectType picks the damage formula; harmful 1
 * damages and 0 heals.
 */
public final class SkillTable {
    public static Skill[] skills;

    public static void init() {
        // type, mpCost, range, effectType, harmful. One range serves both readings: 0 the caster
        // itself, 1 a cross on a target next to it, 2 and 3 a line from the caster, 5 the eight
        // tiles around it, 6 one target in a straight line of 2. Rows 16 to 28 belong to no unit.
        int[][] rows = {
            {1, 5, 1, 1, 1}, {1, 8, 3, 2, 1}, {1, 6, 5, 3, 1}, {1, 10, 6, 4, 1},
            {0, 6, 1, 6, 0}, {0, 4, 2, 6, 0}, {1, 7, 2, 1, 1}, {0, 5, 0, 5, 0},
            {1, 12, 3, 4, 1}, {1, 9, 6, 3, 1}, {0, 10, 6, 6, 0}, {1, 5, 1, 1, 1},
            {0, 8, 1, 5, 0}, {1, 7, 5, 2, 1}, {0, 9, 5, 6, 0}, {1, 6, 2, 3, 1},
            {3, 0, 0, 0, 0}, {3, 0, 0, 0, 0}, {3, 0, 0, 0, 0}, {3, 0, 0, 0, 0},
            {3, 0, 0, 0, 0}, {3, 0, 0, 0, 0}, {3, 0, 0, 0, 0}, {3, 0, 0, 0, 0},
            {3, 0, 0, 0, 0}, {3, 0, 0, 0, 0}, {3, 0, 0, 0, 0}, {3, 0, 0, 0, 0},
            {3, 0, 0, 0, 0}, {0, 15, 5, 5, 0},
        };
        skills = new Skill[rows.length];
        for (int i = 0; i < rows.length; i++) {
            skills[i] = new Skill();
            skills[i].type = (byte) rows[i][0];
            skills[i].mpCost = (short) rows[i][1];
            skills[i].range = (byte) rows[i][2];
            skills[i].effectType = (byte) rows[i][3];
            skills[i].harmful = (byte) rows[i][4];
        }
    }

    public static final class Skill {
        public byte type;
        public short mpCost;
        public byte range;
        public byte effectType;
        public byte harmful;
    }
}
