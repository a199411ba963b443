/**
 * A menu row showing text `textId`. A disabled item is drawn dimmed and MenuScreen ignores select
 * on it.
 */
public class MenuItem {

  public int textId;
  public boolean enabled = true;

  public MenuItem(int textId) {
    this.textId = textId;
  }
}
