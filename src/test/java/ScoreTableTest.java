/*
 * Checks that the score table, opened from the menu, moves forward one tab for each of six keys
 * and wraps from the last tab to the first. Another key leaves the tab alone, and the second soft
 * key closes the table and returns to the play menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The score table's four tabs flip with the six keys; back leaves. */
public class ScoreTableTest {

  @Test
  public void tabsFlipAndBackLeaves() throws Exception {
    GameHost host = Phone.menu();
    Backdrop.bestTimes[0][0] = 34;
    // Fire, down, down, fire is the key path from the starting menu that opens the score table on
    // its first tab.
    Phone.press(new int[] {Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE});
    assertTrue(host.menuScreen.scoresActive);
    assertEquals(0, host.menuScreen.tabIndex);
    int[] keys = {Phone.RIGHT, Phone.LEFT, Phone.UP, Phone.DOWN, Phone.SOFT1, Phone.FIRE};
    // Each key moves one tab forward, so the six presses give 1, 2, 3, then wrap to 0, then 1 and
    // 2.
    int[] tabs = {1, 2, 3, 0, 1, 2};
    for (int i = 0; i < keys.length; i++) {
      Phone.press(keys[i]);
      assertEquals(tabs[i], host.menuScreen.tabIndex);
      // A pixel is read back after each change of tab.
      Phone.pixel(0, 0);
    }
    // KEY7 is not one of the tab keys, so the table stays on tab 2.
    Phone.press(Phone.KEY7);
    assertEquals(2, host.menuScreen.tabIndex);
    Phone.press(Phone.SOFT2);
    assertFalse(host.menuScreen.scoresActive);
    assertSame(MenuScreen.playMenu, MenuScreen.current);
  }
}
