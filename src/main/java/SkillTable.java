/**
 * The skills units can hold, by skill id. type 0 targets allies, 1 enemies, 3 cannot be cast from
 * the menu; range is the reach and area shape; effectType picks the damage formula; harmful 1
 * damages and 0 heals.
 */
public final class SkillTable {
    public static Skill[] skills;

    public static void init() {
        // type, mpCost, range, effectType, harmful
        int[][] rows = {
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
