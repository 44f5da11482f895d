import java.io.InputStream;
import java.io.InputStreamReader;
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
        if (f == null) {
            Game.log("no item " + id + " in items.txt");
            f = split(id + "|9|?|?|1|-1|1|0|0|0|-1|0|0|-|-||", '|');
        }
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
     * Reads /res/items.txt as UTF-8 once. Blank lines and lines starting with '#' are skipped.
     */
    private static Hashtable getTable() {
        if (table == null) {
            table = new Hashtable();
            try {
                InputStream in = Item.class.getResourceAsStream("/res/items.txt");
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                StringBuffer line = new StringBuffer();
                int c;
                do {
                    c = reader.read();
                    if (c == -1 || c == '\n') {
                        String s = line.toString().trim();
                        line.setLength(0);
                        if (s.length() > 0 && s.charAt(0) != '#') {
                            String[] f = split(s, '|');
                            if (f.length >= 17) {
                                table.put(new Integer(Integer.parseInt(f[0].trim())), f);
                            } else {
                                Game.log("items.txt: short line " + s);
                            }
                        }
                    } else if (c != '\r' && c != 0xFEFF) {
                        line.append((char) c);
                    }
                } while (c != -1);
                reader.close();
            } catch (Exception e) {
                Game.log("items.txt: " + e);
            }
        }
        return table;
    }

    private static String[] split(String s, char sep) {
        int n = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == sep) {
                n++;
            }
        }
        String[] parts = new String[n];
        int start = 0;
        for (int i = 0; i < n; i++) {
            int end = s.indexOf(sep, start);
            if (end < 0) {
                end = s.length();
            }
            parts[i] = s.substring(start, end).trim();
            start = end + 1;
        }
        return parts;
    }

    private static int[] parseInts(String s) {
        String[] parts = split(s, ',');
        int[] v = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            v[i] = Integer.parseInt(parts[i]);
        }
        return v;
    }
}
