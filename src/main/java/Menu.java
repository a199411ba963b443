/*
 * Menu rows live in the items Vector, and contentHeight is kept equal to the item count times
 * spacing. keyPressed takes the up and down codes 300 and 301 that GameHost.mapKey produces. paint
 * draws every row, with a bar behind the cursor row. notifyChange relays layout to MenuScreen for
 * whatever menu MenuScreen.current holds.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A list of MenuItems drawn centred, `spacing` apart, with a bar behind the one at `cursor`.
 * Up and down move the cursor, wrapping at either end.
 */
public class Menu {

  public Vector items = new Vector();
  public Menu parent;
  public int cursor;
  /**
   * This is read when the menu is built, so MonsterPolice.startApp must fill fontHeight first;
   * otherwise spacing is just 4.
   */
  public int spacing = MonsterPolice.fontHeight[0] + 4;
  public int contentHeight;
  public int width;

  public Menu(int w, int h) {
    width = w;
  }

  public final void add(MenuItem item) {
    items.addElement(item);
    // With five items and a font height of 12, spacing is 16 and contentHeight becomes 80.
    contentHeight = items.size() * spacing;
  }

  public final Object selectedItem() {
    return items.elementAt(cursor);
  }

  public void keyPressed(int key) {
    int count = items.size();
    if (key == 300) {
      // Adding count - 1 keeps the dividend non-negative, so cursor 0 of 5 wraps to 4. The menu
      // needs at least one item, because a count of 0 divides by zero.
      cursor = (cursor + count - 1) % count;
    } else if (key == 301) {
      cursor = (cursor + 1) % count;
    }
  }

  public void paint(Graphics g, int x, int y) {
    for (int i = 0; i < items.size(); i++) {
      MenuItem item = (MenuItem) items.elementAt(i);
      int top = y + i * spacing;
      if (i == cursor) {
        g.setColor(0x3050a0);
        // The bar is inset 16 pixels on each side, starts one pixel above the text and is spacing
        // - 2 tall.
        g.fillRect(x - (width >> 1) + 16, top - 1, width - 32, spacing - 2);
      }
      drawCentred(g, item.textId, x, top, item.enabled);
      if (item instanceof ValueItem) {
        ValueItem value = (ValueItem) item;
        // Text ids for the values sit next to one another from firstValueText. The value line is
        // drawn ValueItem.step below the name and is never dimmed.
        drawCentred(g, value.firstValueText + value.value, x, top + ValueItem.step, true);
      }
    }
  }

  private static void drawCentred(Graphics g, int textId, int x, int y, boolean enabled) {
    String text = MonsterPolice.texts[textId];
    // Text is centred by subtracting half its font-0 width. Style 1 dims disabled rows.
    MonsterPolice.drawGraphicText(text, x - (MonsterPolice.getTextWidth(text, 0, 0) >> 1), y, 0,
        enabled ? 0 : 1, g);
  }

  /** Lays out the menu that MenuScreen.current now holds. */
  public static void notifyChange() {
    Menu menu = MenuScreen.current;
    // A menu with no items keeps the contentHeight it set itself; for example, InfoMenu sizes it
    // from its text rows.
    if (menu.items.size() > 0) menu.contentHeight = menu.items.size() * menu.spacing;
    MenuScreen.layoutMenu();
  }
}
