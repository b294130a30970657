/**
 * One stack in the item bag: the item id and how many are held (at most 99).
 */
public final class BagEntry {
    public short itemId;
    public byte count;
}
