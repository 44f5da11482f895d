/**
 * The non-player character of a stage: its menu option codes (0 talk, 1 quests, 2 chip shop, 3
 * forge, 4 storage, 5 save, 6 and 8 stage select, 7 crystal shop) and its dialog.
 */
public final class Npc {
    public int id;
    public String name;
    public byte[] menuOptions;
    public String dialogId;
    /**
     * Where the NPC stands on the stage, in screen pixels.
     */
    public int x;
}
