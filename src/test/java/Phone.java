import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: the MIDlet as MicroEmulator's headless phone starts it, with its loop stopped so
 * that a test sends the device's key codes and runs the frames itself.
 */
final class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, KEY7 = 55;

  static MonsterPolice midlet;
  static GameHost host;

  /** A first start: no records, no opened levels or best times. */
  static GameHost fresh() throws Exception {
    if (midlet == null) return launch();
    close();
    String[] names = RecordStore.listRecordStores();
    for (int i = 0; names != null && i < names.length; i++) RecordStore.deleteRecordStore(names[i]);
    MenuScreen.unlockedLevels = 1;
    for (int i = 0; i < 10; i++) Backdrop.bestTimes[0][i] = Backdrop.bestTimes[1][i] = 1000;
    Backdrop.bestStreaks[0] = Backdrop.bestStreaks[1] = 0;
    return launch();
  }

  /** Closes the MIDlet as the emulator does: destroyApp, then back to the emulator's launcher. */
  static void close() throws Exception {
    if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
      MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
      midlet.notifyDestroyed();
    }
  }

  /** Starts the MIDlet again, as the player does from the emulator's launcher. */
  static GameHost launch() throws Exception {
    MonsterPolice before = midlet;
    if (before == null) {
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MonsterPolice"});
    } else {
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }
    for (int i = 0; i < 200; i++) {
      midlet = (MonsterPolice) GameHost.midlet;
      if (midlet != before && midlet.host != null && midlet.host.thread != null) break;
      Thread.sleep(20);
    }
    host = midlet.host;
    Thread loop = host.thread;
    host.thread = new Thread();
    loop.join();
    return host;
  }

  static void frames(int count) {
    for (int i = 0; i < count; i++) host.frame();
  }

  /** Presses and releases a key, then runs a frame. */
  static void press(int key) {
    host.keyPressed(key);
    host.keyReleased(key);
    host.frame();
  }

  static void press(int[] keys) {
    for (int i = 0; i < keys.length; i++) press(keys[i]);
  }

  /** Holds a key down for some frames. */
  static void hold(int key, int count) {
    host.keyPressed(key);
    frames(count);
    host.keyReleased(key);
    host.frame();
  }

  /** Past the splash and the logo to the main menu. */
  static GameHost menu() throws Exception {
    fresh();
    press(FIRE);
    press(FIRE);
    return host;
  }

  /** From the main menu: New game, Tutorial, its screen, then the first or second level list. */
  static void levels(boolean second) {
    press(new int[] {FIRE, FIRE, FIRE});
    if (second) press(DOWN);
    press(FIRE);
  }

  /**
   * Plays the race as a player would until `frames` run out or the menu is back: boosts while
   * chasing, otherwise shoots whenever no shot is in flight.
   */
  static void chase(int frames) {
    Backdrop race = host.race;
    for (int f = 0; f < frames && host.screen == race; f++) {
      if (race.introActive || race.stageOver) {
        host.frame();
      } else if (race.onFirstLeg && race.boostsLeft > 0 && !race.boosting) {
        press(UP);
      } else if (!race.shotActive) {
        press(FIRE);
      } else {
        host.frame();
      }
    }
  }

  static int pixel(int x, int y) {
    Image image = Image.createImage(176, 204);
    host.screen.paint(image.getGraphics());
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }
}
