/**
 * A tile in the battle path search: its position, the cost to reach it, an estimate of the rest,
 * and the node it was reached from.
 */
public final class PathNode {
    public int x;
    public int y;
    public int cost;
    public int estimate;
    public PathNode parent;

    public PathNode() {
    }

    public PathNode(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final boolean sameTile(PathNode other) {
        return x == other.x && y == other.y;
    }
}
