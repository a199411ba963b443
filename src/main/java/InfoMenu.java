import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A page of text `textId`, broken into lines that fit the width. It shows as many lines as fit
 * half the height, from line `scroll`; up and down scroll it.
 */
public final class InfoMenu extends Menu {

  public int scroll;
  public Vector lines = new Vector();
  public int rows;

  public InfoMenu(int w, int h, int textId) {
    super(w, h);
    int lineHeight = MonsterPolice.fontHeight[0] + 2;
    String line = "";
    String text = MonsterPolice.texts[textId] + " ";
    for (int start = 0, end; (end = text.indexOf(' ', start)) >= 0; start = end + 1) {
      String word = text.substring(start, end);
      String longer = line.length() == 0 ? word : line + " " + word;
      if (line.length() > 0 && MonsterPolice.getTextWidth(longer, 0, 0) > w - 20) {
        lines.addElement(line);
        longer = word;
      }
      line = longer;
    }
    lines.addElement(line);
    rows = Math.min(lines.size(), (h >> 1) / lineHeight);
    contentHeight = rows * lineHeight;
  }

  public final void keyPressed(int key) {
    if (key == 300 && scroll > 0) {
      scroll--;
    } else if (key == 301 && scroll + rows < lines.size()) {
      scroll++;
    }
  }

  public final void paint(Graphics g, int x, int y) {
    int lineHeight = MonsterPolice.fontHeight[0] + 2;
    for (int i = 0; i < rows; i++) {
      MonsterPolice.drawGraphicText((String) lines.elementAt(scroll + i), x - (width >> 1) + 10,
          y + i * lineHeight, 0, 0, g);
    }
  }
}
