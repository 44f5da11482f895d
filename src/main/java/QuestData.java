import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The quests of the quest script and their state. The script is UTF-8 text, one entry a line:
 * a header "QSC version", then "npc id name" lines and quest blocks opened by "quest id name"
 * (see /res/script.qsc). List type 0 is the current NPC's quests, type 1 the player's taken ones.
 */
public final class QuestData {
    /** Every quest of the script, by quest id. */
    public static Quest[] quests = new Quest[0];
    private static String[] npcNames = new String[0];
    /** Quest ids of the current NPC's list, refreshed by getCount(0). */
    private static short[] npcList = null;
    /** Pixel width the descriptions are wrapped to. */
    private static int wrapWidth = 156;

    /**
     * Reads the script. version must match the header's version; width is the pixel width used
     * to wrap the quest descriptions.
     */
    public QuestData(String resource, int version, int width) {
        wrapWidth = width;
        Vector questList = new Vector();
        Vector names = new Vector();
        Vector targets = new Vector();
        Vector rewards = new Vector();
        Quest quest = null;
        String[] lines = readLines(resource);
        if (lines.length == 0 || !lines[0].trim().equals("QSC " + version)) {
            throw new RuntimeException("quest script: header is not QSC " + version);
        }
        for (int n = 1; n < lines.length; n++) {
            String line = lines[n].trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            int space = line.indexOf(' ');
            String key = space < 0 ? line : line.substring(0, space);
            String rest = space < 0 ? "" : line.substring(space + 1).trim();
            String[] words = Game.split(rest, ' ');
            if (key.equals("npc")) {
                names.addElement(rest.substring(words[0].length()).trim());
            } else if (key.equals("quest")) {
                close(quest, targets, rewards);
                quest = new Quest();
                quest.name = rest.substring(words[0].length()).trim();
                questList.addElement(quest);
            } else if (key.equals("state")) {
                quest.initialState = Byte.parseByte(words[0]);
            } else if (key.equals("npcs")) {
                quest.npcs[0] = Short.parseShort(words[0]);
                quest.npcs[1] = Short.parseShort(words[1]);
            } else if (key.equals("pre")) {
                quest.pre = Short.parseShort(words[0]);
            } else if (key.equals("dialogs")) {
                quest.dialogs[0] = Short.parseShort(words[0]);
                quest.dialogs[1] = Short.parseShort(words[1]);
            } else if (key.equals("desc")) {
                quest.description = quest.description.length() == 0 ? rest : quest.description + rest;
            } else if (key.equals("target")) {
                Target target = new Target();
                target.type = Byte.parseByte(words[0]);
                target.params = new int[words.length - 1];
                for (int i = 1; i < words.length; i++) {
                    target.params[i - 1] = Integer.parseInt(words[i]);
                }
                targets.addElement(target);
            } else if (key.equals("reward")) {
                if (words[0].equals("chips")) {
                    quest.chips += Integer.parseInt(words[1]);
                } else if (words[0].equals("crystals")) {
                    quest.crystals += Integer.parseInt(words[1]);
                } else if (words[0].equals("item")) {
                    rewards.addElement(new int[]{Integer.parseInt(words[1]), Integer.parseInt(words[2])});
                }
            } else if (key.equals("ending")) {
                quest.ending = true;
            }
        }
        close(quest, targets, rewards);
        quests = new Quest[questList.size()];
        questList.copyInto(quests);
        npcNames = new String[names.size()];
        names.copyInto(npcNames);
        reset();
    }

    /** Hands the collected targets and reward items to the quest and empties the collectors. */
    private static void close(Quest quest, Vector targets, Vector rewards) {
        if (quest == null) {
            return;
        }
        quest.targets = new Target[targets.size()];
        targets.copyInto(quest.targets);
        quest.rewardItems = new int[rewards.size()][];
        rewards.copyInto(quest.rewardItems);
        targets.removeAllElements();
        rewards.removeAllElements();
    }

    /** The resource as UTF-8 text, split into lines without their line ends. */
    private String[] readLines(String resource) {
        try {
            String[] lines = Game.split(new String(Game.readResource(resource), "UTF-8"), '\n');
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].endsWith("\r")) {
                    lines[i] = lines[i].substring(0, lines[i].length() - 1);
                }
            }
            return lines;
        } catch (Exception e) {
            throw new RuntimeException("quest script unreadable: " + resource + ": " + e);
        }
    }

    /**
     * Whether quest q belongs to list type: type 0 the current NPC's quests (announced or takeable
     * ones of their giver, taken ones of their hand-in NPC), type 1 the taken quests.
     */
    private static boolean inList(Quest q, int type) {
        if (type == 1) {
            return q.state == 3;
        }
        if (Game.npc == null) {
            return false;
        }
        if (q.state == 1 || q.state == 2) {
            return q.npcs[0] == Game.npc.id;
        }
        return q.state == 3 && q.npcs[1] == Game.npc.id;
    }

    /** Rebuilds the current NPC's list. */
    private static void refreshNpcList() {
        int count = 0;
        for (int i = 0; i < quests.length; i++) {
            if (inList(quests[i], 0)) {
                count++;
            }
        }
        npcList = new short[count];
        count = 0;
        for (int i = 0; i < quests.length; i++) {
            if (inList(quests[i], 0)) {
                npcList[count++] = (short) i;
            }
        }
    }

    /**
     * Number of quests in list type. Type 0 refreshes the NPC's list, whose rows then stay fixed
     * until the next refresh, so a quest keeps its row while it is accepted or handed in.
     */
    public static final int getCount(int type) {
        if (type == 0) {
            refreshNpcList();
            return npcList.length;
        }
        int count = 0;
        for (int i = 0; i < quests.length; i++) {
            if (inList(quests[i], type)) {
                count++;
            }
        }
        return count;
    }

    /** Quest id of row i of list type, or -1 when the row is empty. */
    public static final int getQuestIndex(int i, int type) {
        if (type == 0) {
            if (npcList == null) {
                refreshNpcList();
            }
            return i >= 0 && i < npcList.length ? npcList[i] : -1;
        }
        int row = 0;
        for (int k = 0; k < quests.length; k++) {
            if (inList(quests[k], type)) {
                if (row == i) {
                    return k;
                }
                row++;
            }
        }
        return -1;
    }

    /** Row i of list type as a quest, or null. */
    private static Quest get(int i, int type) {
        int index = getQuestIndex(i, type);
        return index < 0 ? null : quests[index];
    }

    /** The quest's name; x is not used. */
    public static final String getName(int i, int type, int x) {
        Quest q = get(i, type);
        return q == null ? "" : q.name;
    }

    /** 1 when a taken quest has all its items, -1 when it failed, else 0. */
    public static final int getStatus(int i, int type) {
        Quest q = get(i, type);
        if (q == null || q.state != 3) {
            return 0;
        }
        if (q.failed) {
            return -1;
        }
        for (int k = 0; k < q.targets.length; k++) {
            if (q.targets[k].type == 8 && Game.mainScene.bag.countItem(q.targets[k].params[0]) < q.targets[k].params[1]) {
                return 0;
            }
        }
        return 1;
    }

    /** Whether row i of the NPC's list is taken. */
    public static final boolean isTaken(int i) {
        Quest q = get(i, 0);
        return q != null && q.state == 3;
    }

    /** Whether row i of the NPC's list is takeable and its prerequisite is handed in. */
    public static final boolean canTake(int i) {
        Quest q = get(i, 0);
        return q != null && q.state == 2 && (q.pre < 0 || quests[q.pre].state == 4);
    }

    /** The description wrapped to the width given to the constructor, lines joined by '\n'. */
    public static final String getDescription(int i, int type) {
        Quest q = get(i, type);
        if (q == null) {
            return "";
        }
        String[] lines = Game.wrapText(q.description, wrapWidth, GameCanvas.font, true);
        StringBuffer text = new StringBuffer();
        for (int k = 0; k < lines.length; k++) {
            if (k > 0) {
                text.append('\n');
            }
            text.append(lines[k]);
        }
        return text.toString();
    }

    /** One line per item target: "name have/needed"; null for an empty row. */
    public static final String[] getObjectives(int i, int type) {
        Quest q = get(i, type);
        if (q == null) {
            return null;
        }
        Vector lines = new Vector();
        for (int k = 0; k < q.targets.length; k++) {
            if (q.targets[k].type == 8) {
                int id = q.targets[k].params[0];
                int have = Game.mainScene.bag.countItem(id);
                int needed = q.targets[k].params[1];
                lines.addElement(new Item(id).name + " " + (have < needed ? have : needed) + "/" + needed);
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** One line per reward: "芯片 x100", "水晶 x5", "name x1"; null for an empty row. */
    public static final String[] getRewards(int i, int type) {
        Quest q = get(i, type);
        if (q == null) {
            return null;
        }
        Vector lines = new Vector();
        if (q.chips > 0) {
            lines.addElement("\u82af\u7247 x" + q.chips);
        }
        if (q.crystals > 0) {
            lines.addElement("\u6c34\u6676 x" + q.crystals);
        }
        for (int k = 0; k < q.rewardItems.length; k++) {
            lines.addElement(new Item(q.rewardItems[k][0]).name + " x" + q.rewardItems[k][1]);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Name of NPC npcId from the script, "" when unknown. */
    public static final String getNpcName(int npcId) {
        return npcId >= 0 && npcId < npcNames.length ? npcNames[npcId] : "";
    }

    /** Takes row i of the NPC's list. */
    public final void accept(int i) {
        Quest q = get(i, 0);
        q.state = 3;
        q.failed = false;
    }

    /**
     * Hands in row i of the NPC's list: takes the target items, gives the rewards, makes the
     * follow-up quests takeable and plays the ending after the story's last quest.
     */
    public final void finish(int i) {
        int index = getQuestIndex(i, 0);
        Quest q = quests[index];
        for (int k = 0; k < q.targets.length; k++) {
            if (q.targets[k].type == 8) {
                Game.mainScene.bag.removeItem(q.targets[k].params[0], q.targets[k].params[1]);
            }
        }
        for (int k = 0; k < q.rewardItems.length; k++) {
            for (int n = 0; n < q.rewardItems[k][1]; n++) {
                Game.mainScene.bag.addItem(new Item(q.rewardItems[k][0]));
            }
        }
        Role.chips += q.chips;
        Role.crystals += q.crystals;
        q.state = 4;
        for (int k = 0; k < quests.length; k++) {
            if (quests[k].pre == index && quests[k].state < 2) {
                quests[k].state = 2;
            }
        }
        if (q.ending) {
            Game.canvas.changeScreen(Game.canvas.storyScreen, (byte) 7, (byte) 0);
        }
    }

    /** Gives up row i of the player's own list; it becomes takeable again. */
    public final void abandon(int i) {
        Quest q = get(i, 1);
        q.state = 2;
        q.failed = false;
    }

    /** Marks every taken quest that needs item id as failed when the item was lost. */
    public final void onItemChanged(int id, int delta, boolean lost) {
        if (!lost) {
            return;
        }
        for (int k = 0; k < quests.length; k++) {
            if (quests[k].state != 3) {
                continue;
            }
            for (int t = 0; t < quests[k].targets.length; t++) {
                if (quests[k].targets[t].type == 8 && quests[k].targets[t].params[0] == id) {
                    quests[k].failed = true;
                }
            }
        }
    }

    /** Every quest back to its state in the script. */
    public final void reset() {
        for (int k = 0; k < quests.length; k++) {
            quests[k].state = quests[k].initialState;
            quests[k].failed = false;
        }
        npcList = null;
    }

    /** Writes the count, then the state and failed mark of each quest. */
    public static final void save(DataOutputStream out) throws Exception {
        out.writeShort(quests.length);
        for (int k = 0; k < quests.length; k++) {
            out.writeByte(quests[k].state);
            out.writeBoolean(quests[k].failed);
        }
    }

    /** Reads what save wrote; quests the save does not hold keep their script state. */
    public final void load(DataInputStream in) throws Exception {
        reset();
        int count = in.readShort();
        for (int k = 0; k < count; k++) {
            byte state = in.readByte();
            boolean failed = in.readBoolean();
            if (k < quests.length) {
                quests[k].state = state;
                quests[k].failed = failed;
            }
        }
    }

    /** One quest of the script. */
    public static final class Quest {
        /** 0 locked, 1 announced (shown, not takeable), 2 takeable, 3 taken, 4 handed in. */
        public byte state = 0;
        byte initialState = 0;
        boolean failed = false;
        /** The quest story ends with this quest. */
        boolean ending = false;
        String name = "";
        String description = "";
        /** Quest that must be handed in first, -1 none. */
        short pre = -1;
        /** Giver and hand-in NPC ids. */
        public short[] npcs = {0, 0};
        /** Dialog ids after accepting and after handing in, -1 none. */
        public short[] dialogs = {-1, -1};
        public Target[] targets = new Target[0];
        int chips = 0;
        int crystals = 0;
        /** {item id, count} pairs. */
        int[][] rewardItems = new int[0][];
    }

    /** One goal of a quest; type 8 = bring params[1] of item params[0]. */
    public static final class Target {
        public byte type = 0;
        public int[] params = new int[0];
    }
}
