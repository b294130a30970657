/**
 * A tile position on the battle map.
 */
public final class TilePoint {
    public int x;
    public int y;

    public TilePoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
