import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas and game loop. It builds the menu and race screens, loads their images and the saved
 * state, and runs eight frames a second on its own thread: the waiting key press and release go
 * to the current screen, a screen switch asked for by setScreen is made, then update and paint.
 */
public final class GameHost extends Canvas implements Runnable {

  public static MIDlet midlet;

  public MenuScreen menuScreen;
  public Backdrop race;
  public Screen screen;
  public Screen nextScreen;
  public Thread thread;

  /* a press or a release waiting for the next frame */
  public boolean keyPending;
  public boolean releasePending;
  public int pressedKey;
  public int releasedKey;

  public GameHost() {
    setFullScreenMode(true);
    menuScreen = new MenuScreen(this);
    race = new Backdrop(this);
    menuScreen.loadImages();
    race.loadImages();
    // A race saved in progress is restored, and Continue then resumes it.
    if (menuScreen.loadState() && race.inProgress) race.inProgress = race.restoreState();
    menuScreen.refreshMenu();
    screen = menuScreen;
  }

  public void run() {
    while (thread == Thread.currentThread()) {
      long start = System.currentTimeMillis();
      frame();
      long rest = 125 - (System.currentTimeMillis() - start);
      try {
        Thread.sleep(rest > 10 ? rest : 10);
      } catch (InterruptedException e) {
      }
    }
  }

  public void frame() {
    int pressed = 0;
    int released = 0;
    synchronized (this) {
      if (keyPending) pressed = pressedKey;
      if (releasePending) released = releasedKey;
      keyPending = false;
      releasePending = false;
    }
    if (pressed != 0) screen.keyPressed(pressed);
    if (released != 0) screen.keyReleased(released);
    // the game has ended (quit)
    if (thread == null) return;
    if (nextScreen != null) {
      Screen next = nextScreen;
      nextScreen = null;
      if (next == race) {
        // the menu shows its loading text while the race is built
        show();
        menuScreen.playMusic();
        race.prepareStage();
      } else {
        race.pause();
        menuScreen.refreshMenu();
      }
      screen = next;
    }
    screen.update();
    show();
  }

  /* paints the current screen now, while the canvas is on the display */
  private void show() {
    if (isShown()) {
      repaint();
      serviceRepaints();
    }
  }

  protected void paint(Graphics g) {
    g.setColor(0x000000);
    g.fillRect(0, 0, getWidth(), getHeight());
    screen.paint(g);
  }

  protected synchronized void keyPressed(int keyCode) {
    pressedKey = mapKey(keyCode);
    keyPending = true;
  }

  protected synchronized void keyReleased(int keyCode) {
    releasedKey = mapKey(keyCode);
    releasePending = true;
  }

  /* soft keys 304 and 305, the game actions 299..303, other keys as they are */
  private int mapKey(int keyCode) {
    if (keyCode == -6) return 304;
    if (keyCode == -7) return 305;
    if (keyCode == KEY_NUM7 || keyCode == KEY_NUM9) return keyCode;
    try {
      switch (getGameAction(keyCode)) {
        case FIRE: return 299;
        case UP: return 300;
        case DOWN: return 301;
        case LEFT: return 302;
        case RIGHT: return 303;
      }
    } catch (IllegalArgumentException e) {
    }
    return keyCode;
  }

  public void setScreen(Screen next) {
    nextScreen = next;
  }

  /** Loads /prefix0.png, /prefix1.png, ... into the slots; a missing one stays null. */
  public void loadImages(String prefix, Image[] images) {
    for (int i = 0; i < images.length; i++) {
      try {
        images[i] = Image.createImage("/" + prefix + i + ".png");
      } catch (Exception e) {
      }
    }
  }

  /** Saves the menu's state and, while a race is in progress, the race's. */
  public void saveState() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    menuScreen.saveState(new DataOutputStream(bytes));
    MonsterPolice.writeToRMS("bp_mpM1.01", bytes.toByteArray());
    if (race.inProgress) {
      bytes.reset();
      race.saveState(new DataOutputStream(bytes));
      MonsterPolice.writeToRMS("bp_mpR1.01", bytes.toByteArray());
    }
  }

  public void quit() {
    thread = null;
    saveState();
    midlet.notifyDestroyed();
  }
}
