/**
 * One entry of the text list screen, wrapped to its lines.
 */
public final class MenuEntry {
    public String[] lines;

    public MenuEntry(String[] lines) {
        this.lines = lines;
    }
}
