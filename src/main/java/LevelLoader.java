/**
 * Reads a stage from /res/level.txt. A stage line is
 * id|type|npc id|npc x|menu options|dialog|chip shop stock|crystal shop stock, the options
 * comma-separated and the stock as id:count pairs. An event line is e&lt;n&gt;|dialog|item ids.
 */
public final class LevelLoader {
    private static String[][] table = null;
    public static Npc npc = null;

    public static String[] find(String id) {
        if (table == null) {
            table = Game.readTable("/res/level.txt");
        }
        for (int i = 0; i < table.length; i++) {
            if (table[i][0].equals(id)) {
                return table[i];
            }
        }
        return null;
    }

    public static String[] find(int stage) {
        return find(String.valueOf(stage));
    }

    /**
     * Makes the stage current: its NPC and the stock of both shops.
     */
    public static void load(int stage) {
        String[] row = find(stage);
        Game.stageId = (byte) stage;
        npc = new Npc();
        npc.id = Integer.parseInt(row[2]);
        npc.name = QuestData.getNpcName(npc.id);
        npc.x = Integer.parseInt(row[3]);
        String[] options = Game.split(row[4], ',');
        npc.menuOptions = new byte[options.length];
        for (int i = 0; i < options.length; i++) {
            npc.menuOptions[i] = Byte.parseByte(options[i]);
        }
        npc.dialogId = row[5];
        fillShop(Game.mainScene.chipShop, row[6]);
        fillShop(Game.mainScene.crystalShop, row[7]);
    }

    private static void fillShop(Inventory shop, String stock) {
        shop.slots[0] = new ItemBag(shop);
        shop.slots[0].init(18);
        shop.layout();
        // Down from the shop leads to the bag, as from the storage.
        shop.slots[0].setLink(new int[]{0, 0}, 1);
        if (stock.length() == 0) {
            return;
        }
        String[] pairs = Game.split(stock, ',');
        for (int i = 0; i < pairs.length; i++) {
            String[] pair = Game.split(pairs[i], ':');
            shop.addItems(new Item(Integer.parseInt(pair[0])), Integer.parseInt(pair[1]));
        }
    }
}
