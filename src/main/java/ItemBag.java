import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;

/**
 * One grid of item slots inside an Inventory: the items, their stack counts, the layout on screen
 * and the links to the neighbouring bags for the cursor.
 */
public final class ItemBag {
    public Inventory owner;
    public Item[] items = new Item[0];
    public short[] counts = new short[0];
    /** Number of slots that hold an item. */
    public int itemCount = 0;
    public int capacity = 0;
    /**
     * The neighbours for the cursor, one row per direction (0 up, 1 down, 2 left, 3 right), each
     * {inventory index, slot index}; {-1, -1} is none.
     */
    public byte[][] links = {{-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}};
    public byte columns = 1;
    public byte rows = 0;
    public byte lastRowColumns = 0;
    /** Centre of the top-left cell on screen. */
    public int originX;
    public int originY;
    public int scrollRow = 0;
    public short maxScroll = 0;

    public ItemBag(Inventory owner) {
        this.owner = owner;
    }

    /**
     * Empties the bag and gives it size slots.
     */
    public final void init(int size) {
        capacity = size;
        items = new Item[size];
        counts = new short[size];
        itemCount = 0;
        scrollRow = 0;
    }

    /**
     * Layout from the owner: owner.columns per row, rows enough for the capacity, the width of the
     * last row, and how far the rows can scroll past owner.visibleRows.
     */
    public final void update() {
        columns = owner.columns < 1 ? 1 : owner.columns;
        rows = (byte) ((capacity + columns - 1) / columns);
        lastRowColumns = (byte) (capacity - (rows - 1) * columns);
        if (rows == 0) {
            lastRowColumns = 0;
        }
        maxScroll = (short) (rows > owner.visibleRows ? rows - owner.visibleRows : 0);
        if (scrollRow > maxScroll) {
            scrollRow = maxScroll;
        }
    }

    public final void setLink(int[] link, int dir) {
        links[dir][0] = (byte) link[0];
        links[dir][1] = (byte) link[1];
    }

    public final void setPosition(int x, int y) {
        originX = x;
        originY = y;
    }

    /**
     * Draws the visible rows from scrollRow in cells of 21 x 22 pixels centred on the origin grid:
     * the frame (when not null) and then the item with its count.
     */
    public final void draw(Graphics g, Image frame, Image[] digits) {
        int lastRow = scrollRow + owner.visibleRows;
        for (int i = scrollRow * columns; i < capacity && i / columns < lastRow; i++) {
            int x = originX + i % columns * 21;
            int y = originY + (i / columns - scrollRow) * 22;
            if (frame != null) {
                frame.draw(g, x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (items[i] != null) {
                Game.drawItem(g, x, y, items[i], counts[i], digits);
            }
        }
    }

    /**
     * Puts one unit of the item into the first empty slot. An item with stats or growth goes in as
     * a copy, so that a shop's item or one added several times never shares its stats.
     */
    public final boolean add(Item item) {
        for (int i = 0; i < capacity; i++) {
            if (items[i] == null) {
                items[i] = item.stats != null || item.growth != null ? copy(item) : item;
                counts[i] = 1;
                itemCount++;
                return true;
            }
        }
        return false;
    }

    public final void clearAt(int idx) {
        if (items[idx] != null) {
            itemCount--;
        }
        items[idx] = null;
        counts[idx] = 0;
    }

    /**
     * Takes n units from the slot; the slot is emptied when none are left.
     */
    public final void removeAt(int idx, int n) {
        if (items[idx] == null) {
            return;
        }
        counts[idx] -= n;
        if (counts[idx] <= 0) {
            clearAt(idx);
        }
    }

    /**
     * Puts n units of item into the slot: into an empty slot as a new stack, onto a stack of the
     * same item by adding to its count.
     */
    public final void putAt(int idx, Item item, int n) {
        if (items[idx] == null) {
            items[idx] = item;
            counts[idx] = (short) n;
            itemCount++;
        } else {
            counts[idx] += n;
        }
    }

    /**
     * Throws the whole stack away; the quests are told that it is lost.
     */
    public final void discardAt(int idx) {
        if (items[idx] == null) {
            return;
        }
        int id = items[idx].id;
        int n = counts[idx];
        clearAt(idx);
        Game.mainScene.questData.onItemChanged(id, -n, true);
    }

    /**
     * Uses one unit of a usable item (types 5 to 7): restores hp and energy up to their maxima,
     * starts the item's TimedEffect on the player, then takes the unit.
     */
    public final void useItem(int idx) {
        Item item = items[idx];
        if (item == null || item.type < 5 || item.type > 7) {
            return;
        }
        Role player = Game.player;
        player.hp += item.restoreHp;
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        }
        player.energy += item.restoreEnergy;
        if (player.energy > player.maxEnergy) {
            player.energy = player.maxEnergy;
        }
        if (item.effect >= 0) {
            player.effects.addElement(new TimedEffect(item.effect));
        }
        removeAt(idx, 1);
        Game.mainScene.questData.onItemChanged(item.id, -1, false);
    }

    /**
     * The first slot holding the same item id with room left on its stack, else -1.
     */
    public final int findSlot(Item item) {
        for (int i = 0; i < capacity; i++) {
            if (items[i] != null && items[i].id == item.id && counts[i] < items[i].maxStack) {
                return i;
            }
        }
        return -1;
    }

    public final boolean hasFreeSlot() {
        return itemCount < capacity;
    }

    /**
     * Sets the count of an occupied slot; a count of 0 or less empties it.
     */
    public final void setCountAt(int idx, int n) {
        if (n <= 0) {
            clearAt(idx);
        } else if (items[idx] != null) {
            counts[idx] = (short) n;
        }
    }

    /**
     * Reads what save wrote into this bag's capacity slots and recounts the used slots.
     */
    public final void load(DataInputStream in) throws Exception {
        init(capacity);
        for (int i = 0; i < capacity; i++) {
            int id = in.readShort();
            if (id == -1) {
                continue;
            }
            Item item = new Item(id);
            counts[i] = in.readShort();
            if (item.stats != null) {
                ItemStats s = item.stats;
                s.quality = in.readInt();
                s.attack = in.readInt();
                s.crit = in.readInt();
                s.defense = in.readInt();
                s.hit = in.readInt();
                s.energyBonus = in.readInt();
                s.dodge = in.readInt();
                s.life = in.readInt();
                s.energy = in.readInt();
                s.level = in.readInt();
                s.forgeLevel = in.readInt();
                s.flags = in.readInt();
            }
            if (item.growth != null) {
                for (int k = 0; k < 3; k++) {
                    item.growth[k] = in.readInt();
                }
            }
            items[i] = item;
            itemCount++;
        }
    }

    /**
     * Per slot: the id as a short (-1 empty); for an item, the count as a short, then its stats
     * and its growth when it has them.
     */
    public final void save(DataOutputStream out) throws Exception {
        for (int i = 0; i < capacity; i++) {
            Item item = items[i];
            if (item == null) {
                out.writeShort(-1);
                continue;
            }
            out.writeShort(item.id);
            out.writeShort(counts[i]);
            if (item.stats != null) {
                ItemStats s = item.stats;
                out.writeInt(s.quality);
                out.writeInt(s.attack);
                out.writeInt(s.crit);
                out.writeInt(s.defense);
                out.writeInt(s.hit);
                out.writeInt(s.energyBonus);
                out.writeInt(s.dodge);
                out.writeInt(s.life);
                out.writeInt(s.energy);
                out.writeInt(s.level);
                out.writeInt(s.forgeLevel);
                out.writeInt(s.flags);
            }
            if (item.growth != null) {
                for (int k = 0; k < 3; k++) {
                    out.writeInt(item.growth[k]);
                }
            }
        }
    }

    /**
     * A new item of the same id, with its own copy of the given one's stats and growth.
     */
    private static Item copy(Item item) {
        Item c = new Item(item.id);
        if (item.stats != null) {
            ItemStats s = item.stats;
            ItemStats t = c.stats;
            t.quality = s.quality;
            t.attack = s.attack;
            t.crit = s.crit;
            t.defense = s.defense;
            t.hit = s.hit;
            t.energyBonus = s.energyBonus;
            t.dodge = s.dodge;
            t.life = s.life;
            t.energy = s.energy;
            t.level = s.level;
            t.forgeLevel = s.forgeLevel;
            t.flags = s.flags;
        }
        if (item.growth != null) {
            System.arraycopy(item.growth, 0, c.growth, 0, item.growth.length);
        }
        return c;
    }
}
