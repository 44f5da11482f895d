import java.util.Vector;

/**
 * The player's numbers. The statics (level and the two currencies) belong to the game; the
 * instance fields are the figures that recalc derives from them and from the gear.
 */
public final class Role {
    /** Player level, 1 at the start. */
    public static int level = 1;
    public static int chips = 0;
    public static int crystals = 0;

    public int hp;
    public int maxHp;
    public int energy;
    public int maxEnergy;
    public int fight;
    public int shoot;
    public int defense;
    public int hit;
    public int dodge;
    public int crit;
    /** The running TimedEffects. */
    public Vector effects = new Vector();

    /**
     * Starts with the base stats of the current level and full hp and energy.
     */
    public Role() {
        setBase(this);
        hp = maxHp;
        energy = maxEnergy;
    }

    /**
     * Recomputes the stats: the base of the level, plus the five equipment slots (slot 0 adds its
     * attack to fight, slot 1 to shoot), plus the chosen pet. energyBonus is a percent of max
     * energy. hp and energy are then clamped to the new maxima.
     */
    public static void recalc(Role r) {
        setBase(r);
        int energyBonus = 0;
        MainScene scene = Game.mainScene;
        if (scene != null) {
            for (int i = 0; i < 5; i++) {
                ItemBag slot = scene.equipment.slots[i];
                if (slot.items[0] != null) {
                    ItemStats s = slot.items[0].stats;
                    if (i == 0) {
                        r.fight += s.attack;
                    } else if (i == 1) {
                        r.shoot += s.attack;
                    }
                    energyBonus += add(r, s);
                }
            }
            if (Game.petIndex != -1) {
                ItemBag slot = scene.pets.slots[Game.petIndex];
                if (slot.items[0] != null) {
                    energyBonus += add(r, slot.items[0].stats);
                }
            }
        }
        r.maxEnergy += r.maxEnergy * energyBonus / 100;
        if (r.hp > r.maxHp) {
            r.hp = r.maxHp;
        }
        if (r.energy > r.maxEnergy) {
            r.energy = r.maxEnergy;
        }
    }

    /**
     * Base stats of Role.level.
     */
    private static void setBase(Role r) {
        int l = level - 1;
        r.maxHp = 100 + 20 * l;
        r.maxEnergy = 50 + 10 * l;
        r.fight = 10 + 3 * l;
        r.shoot = 8 + 3 * l;
        r.defense = 5 + 2 * l;
        r.hit = 80 + l;
        r.dodge = 5 + l / 2;
        r.crit = 5 + l / 2;
    }

    /**
     * Adds the stats every item gives and returns its energyBonus.
     */
    private static int add(Role r, ItemStats s) {
        r.crit += s.crit;
        r.defense += s.defense;
        r.hit += s.hit;
        r.dodge += s.dodge;
        r.maxHp += s.life;
        r.maxEnergy += s.energy;
        return s.energyBonus;
    }
}
