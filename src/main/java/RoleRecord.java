/**
 * A party member between battles, in the order it is saved: ids and level, exp and stats, then
 * crit rate, move, element, the five skill slots and how many of them are open.
 */
public final class RoleRecord {
    public byte roleId;
    public byte nameImgIndex;
    public byte headImgIndex;
    public byte spxIndex;
    public byte level;
    public short exp;
    public short maxHp;
    public short maxMp;
    public short phyAttack;
    public short magAttack;
    public short phyDefend;
    public short magDefend;
    public byte doubleRate;
    public byte moveStrength;
    public byte element;
    public byte skill0;
    public byte skill1;
    public byte skill2;
    public byte skill3;
    public byte skill4;
    public byte skillNums;
}
