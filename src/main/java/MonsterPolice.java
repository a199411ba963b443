import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: loads the fonts and texts, puts a full-screen GameHost on the display and starts its
 * loop. Its static helpers draw the texts, play the sounds, vibrate and keep records.
 */
public final class MonsterPolice extends MIDlet {

  public static int[] fontHeight = new int[3];
  public static Font[] fonts = new Font[3];
  /** The texts that the screens show, by id: line id of /texts.txt. */
  public static String[] texts;
  public static Player[] players = new Player[7];
  public static Player player;

  public GameHost host;

  protected void startApp() {
    if (host != null) return;
    GameHost.midlet = this;
    int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
    for (int i = 0; i < 3; i++) {
      fonts[i] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, sizes[i]);
      fontHeight[i] = fonts[i].getHeight();
    }
    texts = readTexts();
    host = new GameHost();
    Display.getDisplay(this).setCurrent(host);
    host.thread = new Thread(host);
    host.thread.start();
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    if (host != null) {
      host.thread = null;
      host.saveState();
    }
  }

  private String[] readTexts() {
    Vector lines = new Vector();
    StringBuffer line = new StringBuffer();
    try {
      InputStream stream = getClass().getResourceAsStream("/texts.txt");
      InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
      for (int c; (c = reader.read()) != -1;) {
        if (c == '\n') {
          lines.addElement(line.toString());
          line.setLength(0);
        } else if (c != '\r') {
          line.append((char) c);
        }
      }
      reader.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    lines.addElement(line.toString());
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /** Vibrates while the vibrate option is on (value 0). */
  public static void vibrate() {
    if (MenuScreen.vibrateOption.value == 0) Display.getDisplay(GameHost.midlet).vibrate(200);
  }

  /**
   * Stops what plays; then, unless id is 100, plays sound id while the sound option is on. Each
   * sound's player is made once and started again from the beginning.
   */
  public static void playSound(int id) {
    try {
      if (player != null) {
        player.stop();
        player = null;
      }
      if (id == 100 || MenuScreen.sfxOption.value != 0) return;
      if (players[id] == null) {
        InputStream stream = GameHost.midlet.getClass().getResourceAsStream("/s" + id + ".wav");
        players[id] = Manager.createPlayer(stream, "audio/x-wav");
      }
      player = players[id];
      player.setMediaTime(0);
      player.start();
    } catch (Exception e) {
      // no audio line: the game goes on in silence
    }
  }

  public static int getGraphicTextWidth(int id, int font) {
    return fonts[font].stringWidth(texts[id]);
  }

  public static void drawGraphicText(int id, int font, int x, int y, Graphics g) {
    drawGraphicText(texts[id], x, y, font, 0, g);
  }

  /** Draws text with a dark shadow; b 0 is white, b 1 dimmed. */
  public static void drawGraphicText(String text, int x, int y, int font, int b, Graphics g) {
    g.setFont(fonts[font]);
    g.setColor(0x000000);
    g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    g.setColor(b == 0 ? 0xffffff : 0x8c8c8c);
    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public static int getTextWidth(String text, int font, int b) {
    return fonts[font].stringWidth(text);
  }

  /** The first record of the record store `name`, or null when there is none. */
  public static byte[] readFromRMS(String name) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(name, false);
      return store.getRecord(1);
    } catch (Exception e) {
      return null;
    } finally {
      close(store);
    }
  }

  public static void writeToRMS(String name, byte[] data) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(name, true);
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      close(store);
    }
  }

  private static void close(RecordStore store) {
    try {
      if (store != null) store.closeRecordStore();
    } catch (Exception e) {
    }
  }
}
