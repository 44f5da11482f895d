import java.util.Hashtable;

/**
 * An item made from its line in /res/items.txt. The file is read once; every new Item gets fresh
 * stats and growth, so two items of the same id never share them.
 */
public final class Item {
    /** Lines of /res/items.txt split into fields, keyed by id; filled on first use. */
    private static Hashtable table = null;

    public int id;
    /** 0 weapon, 1-3 armour (equipment slot type + 1), 5-7 usable, 8 and up others. */
    public byte type;
    public String name;
    public String displayName;
    public String summary;
    public String description;
    public int price;
    /** Price in crystals, -1 when the crystal shop does not sell it. */
    public int crystalPrice;
    public byte maxStack;
    public boolean sellable;
    public boolean autoUsable;
    public boolean ranged;
    /** Null for items without stats. */
    public ItemStats stats;
    /** {level, exp, expNeeded} for pets, else null. */
    public int[] growth;
    /** TimedEffect type started on use, -1 none. */
    public byte effect;
    public int restoreHp;
    public int restoreEnergy;

    public Item(int id) {
        this.id = id;
        String[] f = (String[]) getTable().get(new Integer(id));
        type = (byte) Integer.parseInt(f[1]);
        name = f[2];
        displayName = f[3].length() == 0 ? f[2] : f[3];
        price = Integer.parseInt(f[4]);
        crystalPrice = Integer.parseInt(f[5]);
        maxStack = (byte) Integer.parseInt(f[6]);
        sellable = "1".equals(f[7]);
        autoUsable = "1".equals(f[8]);
        ranged = "1".equals(f[9]);
        effect = (byte) Integer.parseInt(f[10]);
        restoreHp = Integer.parseInt(f[11]);
        restoreEnergy = Integer.parseInt(f[12]);
        if (!"-".equals(f[13])) {
            int[] v = parseInts(f[13]);
            stats = new ItemStats();
            stats.quality = v[0];
            stats.attack = v[1];
            stats.crit = v[2];
            stats.defense = v[3];
            stats.hit = v[4];
            stats.energyBonus = v[5];
            stats.dodge = v[6];
            stats.life = v[7];
            stats.energy = v[8];
            stats.level = v[9];
            stats.forgeLevel = v[10];
            stats.flags = v[11];
        }
        if (!"-".equals(f[14])) {
            growth = parseInts(f[14]);
        }
        summary = f[15];
        description = f[16];
    }

    /**
     * Reads /res/items.txt once, keyed by id.
     */
    private static Hashtable getTable() {
        if (table == null) {
            table = new Hashtable();
            String[][] rows = Game.readTable("/res/items.txt");
            for (int i = 0; i < rows.length; i++) {
                table.put(new Integer(Integer.parseInt(rows[i][0])), rows[i]);
            }
        }
        return table;
    }

    private static int[] parseInts(String s) {
        String[] parts = Game.split(s, ',');
        int[] v = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            v[i] = Integer.parseInt(parts[i]);
        }
        return v;
    }
}
