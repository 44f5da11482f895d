/**
 * The pictures of the stage screens: the loading flag, the stage select title and names, and the
 * NPC menu words and cursor.
 */
public final class StageUi {
    public boolean loading = false;
    public Image title = null;
    public Image titleBar = null;
    public Image[] stageNames = new Image[12];
    public Image[] npcMenuWords = new Image[9];
    public Image npcCursor = null;
}
