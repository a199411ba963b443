import javax.microedition.lcdui.Graphics;

/**
 * Base of the screens that GameHost runs: it delivers keys, then calls update and paint once a
 * frame on the current screen.
 */
public abstract class Screen {

  /** The middle of the 176-pixel wide screen. */
  public static final int centerX = 88;

  public GameHost host;

  public abstract void loadImages();

  public abstract void update();

  public abstract void paint(Graphics g);

  public abstract void keyPressed(int key);

  public abstract void keyReleased(int key);
}
