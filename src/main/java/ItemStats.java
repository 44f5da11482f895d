/**
 * The changeable numbers of an equipment item or a pet. Each item holds its own copy, so forging,
 * feeding and the start-up boosts change only that item.
 */
public final class ItemStats {
    /** Quality 0 to 3, the index into Game.qualityColors and the feeding table. */
    public int quality;
    public int attack;
    public int crit;
    public int defense;
    public int hit;
    /** Percent added to the wearer's max energy. */
    public int energyBonus;
    public int dodge;
    /** Added to max hp. */
    public int life;
    /** Added to max energy. */
    public int energy;
    /** Role level needed to equip. */
    public int level;
    public int forgeLevel;
    public int flags;
}
