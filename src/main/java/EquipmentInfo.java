/**
 * One record of /equipment.bin.
 */
public final class EquipmentInfo {
    public short id;
    public short attack;
    public short defense;
}
