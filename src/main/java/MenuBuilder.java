/**
 * Builds the text list screen's entries: each line of the text is one entry, wrapped to width.
 */
public final class MenuBuilder {
    public final MenuEntry[] build(String text, int width) {
        String[] paragraphs = Game.split(text, '\n');
        MenuEntry[] entries = new MenuEntry[paragraphs.length];
        for (int i = 0; i < paragraphs.length; i++) {
            entries[i] = new MenuEntry(Game.wrapText(paragraphs[i], width, GameCanvas.font, false));
        }
        return entries;
    }
}
