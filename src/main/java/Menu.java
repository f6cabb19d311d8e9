/*
 * Draws a vertically centred list of text items with a drop shadow, and moves a highlight through
 * the list from key releases read off a GameScreen. It reports the confirmed index back through
 * onMenuSelect. Slot 0 of the item array is hidden and unselectable unless startsAtZero is true.
 * Both the vertical offset and the first selectable index depend on that flag, so updateSelection
 * must run after it changes.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Menu {
    private String[] items;
    private int itemCount;
    public int selected = 0;
    private Bounds layout;
    private Font font;
    /**
     * Top edge of the first drawn item in screen coordinates, set by computeLayout and read by
     * paint.
     */
    private int startY;
    private int menuId = 0;
    public boolean startsAtZero = false;


    /**
     * Only the first itemCount entries of itemList are read, so the array needs at least that
     * many; the flag is cleared before the layout is computed.
     */
    public Menu(int menuId, String[] itemList, int itemCount, Bounds layout, Font font) {
        this.menuId 		= menuId;
        this.items 			= itemList;
        this.itemCount 		= itemCount;
        this.layout 		= layout;
        this.font 			= font;
        this.startsAtZero 	= false;

        computeLayout();
        updateSelection();
    }

    /**
     * Resets the highlight to the first selectable slot (0 or 1 depending on startsAtZero) and
     * recomputes the offset, so it must follow any change to startsAtZero.
     */
    public final void updateSelection() {
        selected = startsAtZero ? 0 : 1;
        computeLayout();
    }

    // centres the visible items vertically inside the layout
    private void computeLayout() {
        // Block height is the drawn items times the font height plus 2-pixel gaps between them;
        // with height 100, font height 12 and itemCount 4 without startsAtZero, three items give
        // 36 + 4 = 40, so startY = (100 - 40) / 2 = 30 before layout.y is added.
        startY = (startsAtZero ? (layout.height() - (font.getHeight() * itemCount + 2 * (itemCount - 1)))
                : (layout.height() - (font.getHeight() * (itemCount - 1) + 2 * (itemCount - 2)))) / 2;
        startY += layout.y;
    }

    public final void handleInput(GameScreen screen) {

        // Keys 4 and 5 step the highlight back and forward with wrap-around and key 6 confirms;
        // each flag is cleared once consumed so a release acts only once.
        if (startsAtZero) {
            if (screen.released[4]) {
                screen.released[4] = false;
                selected--;
                if (selected < 0) {
                    selected = itemCount - 1;
                }
            }
            if (screen.released[5]) {
                screen.released[5] = false;
                selected++;
                if (selected >= itemCount) {
                    selected = 0;
                }
            }
            if (screen.released[6]) {
                screen.released[6] = false;
                screen.onMenuSelect(menuId, selected);
            }
            return;
        }
        if (screen.released[4]) {
            screen.released[4] = false;
            selected--;
            // Wrapping skips slot 0 here: stepping back from 1 lands on itemCount - 1.
            if (selected < 1) {
                selected = itemCount - 1;
            }
        }
        if (screen.released[5]) {
            screen.released[5] = false;
            selected++;
            if (selected >= itemCount) {
                selected = 1;
            }
        }
        if (screen.released[6]) {
            screen.released[6] = false;
            screen.onMenuSelect(menuId, selected);
        }
    }

    public final void paint(Graphics g) {
        int py = startY;
        for (int i = startsAtZero ? 0 : 1; i < itemCount; i++) {
            int px = layout.x + (layout.width() - font.stringWidth(items[i])) / 2;
            g.setFont(font);
            // The selected item's top copy is white, the others light grey.
            if (i == selected) {
                g.setColor(64, 64, 64);
                g.drawString(items[i], px , py, Graphics.TOP | Graphics.LEFT);
                g.setColor(255, 255, 255);
            } else {
                g.setColor(64, 64, 64);
                g.drawString(items[i], px , py, Graphics.TOP | Graphics.LEFT);
                g.setColor(200, 200, 200);
            }
            // The dark copy drawn first sits one pixel up-left as a shadow.
            g.drawString(items[i], px + 1, py + 1, Graphics.TOP | Graphics.LEFT);
            // The step matches the 2-pixel gap assumed in computeLayout, keeping the drawn block
            // centred.
            py += font.getHeight() + 2;
        }
    }
}
