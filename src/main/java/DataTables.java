import javax.microedition.lcdui.Font;

/**
 * Fixed game data: packed-image offsets, fonts, texts, and the story and battle tables indexed by
 * map id, stage, role, item or element.
 */
public final class DataTables {

    /** Offsets of the 34 image blocks in /normalUI/n.bin, in uiImages order. */
    public static long[] uiImageOffsets = {
        0L, 185L, 370L, 459L, 541L, 619L, 706L, 793L, 1175L, 1270L,
        1348L, 1486L, 1573L, 1870L, 2193L, 2288L, 2426L, 2576L, 2656L, 2735L,
        2816L, 2897L, 3003L, 3109L, 3187L, 3269L, 3370L, 3451L, 3612L, 3786L,
        3953L, 4120L, 4239L, 4346L,
    };

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font textFont = font;
    public static int fontHeight = font.getHeight();

    /**
     * Help (helpLines) and about (creditLines) screens of the title menu. Help lines start at x 15
     * and take lineHeight + 1 px each, so at most 15 characters and 21 lines; about lines start
     * just above the middle and step lineHeight + 4 px, so at most 10.
     */
    public static String[] helpLines = {
        "【操作】",
        "方向鍵或2468：移動游標",
        "5、*或左軟鍵：確定",
        "#或右軟鍵：取消",
        "0：跳到下一名可行動隊員",
        "",
        "【玩法】",
        "故事的事件自動演出，",
        "對話中按確定翻頁。",
        "戰鬥中依序指揮每名隊員，",
        "移動後選攻擊、技能或道具。",
        "在空地按確定開啟系統選單，",
        "可結束回合、查看隊伍與目標，",
        "或在檔案選單存檔、讀檔。",
    };
    public static String[] creditLines = {
        "戰棋角色扮演遊戲",
        "版本 1.0",
        "感謝您的遊玩",
    };

    /** Indexed by stage, as saved in a slot's first byte. */
    public static String[] chapterNumbers = {
        "一", "二",
    };
    public static String[] chapterTitles = {
        "守護村口", "歸途",
    };
    public static String[] stageGoals = {
        "擊退所有妖兵", "擊退所有妖兵",
    };
    /** Battle map id of each stage, and the number of its fight backdrop and ground images. */
    public static byte[] battleMaps = {
        2, 2,
    };
    public static byte[] fightScenery = {
        0, 0,
    };

    /** Indexed by map id: the tile sheet file and the tile set (0 to 6) that says which tiles block. */
    public static int[] mapImageFiles = {
        0, 1, 2,
    };
    public static byte[] mapTypes = {
        2, 2, 2,
    };
    /** Map sprite of each story NPC, by NPC id. */
    public static byte[] npcSpriteIds = {
        23, 24, 25, 0,
    };

    /** Damage multiplier in tenths, [target element][attacker element]. */
    public static int[][] typeMultiplier = {
        {10, 10, 10, 10},
        {10, 10, 8, 12},
        {10, 12, 10, 8},
        {10, 8, 12, 10},
    };

    /** What each item restores: kind 0 and 1 hp, 2 and 3 mp, 4 and 5 both. */
    public static ItemEffect[] itemEffects = {
        new ItemEffect(0, 50, 0), new ItemEffect(1, 150, 0), new ItemEffect(2, 0, 30),
        new ItemEffect(3, 0, 90), new ItemEffect(4, 60, 30), new ItemEffect(5, 200, 100),
    };
    public static String[] itemNames = {
        "止血草", "金創藥", "清心露", "凝神丹", "回元散", "九轉丹",
    };

    /** Level-up gains of party roles 0 to 5: hp, mp, attack, defense, magic, magic defense. */
    public static int[][] growth = {
        {12, 6, 4, 3, 3, 2},
        {8, 8, 3, 2, 4, 3},
        {10, 5, 4, 3, 2, 2},
        {9, 9, 2, 2, 4, 4},
        {11, 7, 3, 3, 3, 3},
        {8, 10, 2, 2, 5, 4},
    };

    /** Read from /equipment.bin when the canvas starts. */
    public static EquipmentInfo[] equipment;

    public static final class ItemEffect {
        public byte kind;
        public short hpAmount;
        public short mpAmount;

        ItemEffect(int kind, int hpAmount, int mpAmount) {
            this.kind = (byte) kind;
            this.hpAmount = (short) hpAmount;
            this.mpAmount = (short) mpAmount;
        }
    }
}
