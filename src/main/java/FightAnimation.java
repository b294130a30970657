/**
 * The fight scene's sprites and timeline, shared while one attack or skill plays. The left sprite
 * is always the party unit; rightSprite is null on a skill cast on oneself.
 */
public final class FightAnimation {
    public static Sprite leftSprite;
    public static Sprite rightSprite;
    public static Sprite effect;
    /** Frame at which the attacker's strike lands, and how long the strike lasts. */
    public static int attackStart;
    public static int attackLength;
    /** The same two timings for the defender's counter. */
    public static int counterStart;
    public static int counterLength;
}
