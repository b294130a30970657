/**
 * Map sprites of units and NPCs, cached by sprite id (0 to 28) and shared by every map and battle.
 */
public final class FightSprites {
    public static Sprite[] sprites = new Sprite[29];
}
