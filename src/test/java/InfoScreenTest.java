/*
 * Wraps up twice from the first row of the main menu to reach the scores screen. It checks that
 * scrolling stops at 0 and at lines.size() - rows and that back returns to the main menu, then
 * opens the achievements and extras screens.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The info screens show their text, scroll with up/down and leave with back. */
public class InfoScreenTest {

  @Test
  public void textScrollsWithinItsLinesAndBackLeaves() throws Exception {
    Phone.menu();
    Phone.press(new int[] {Phone.UP, Phone.UP, Phone.FIRE});
    InfoMenu info = MenuScreen.scoresScreen;
    assertSame(info, MenuScreen.current);
    assertTrue(info.lines.size() > info.rows);
    Phone.press(Phone.UP);
    assertEquals(0, info.scroll);
    Phone.press(Phone.DOWN);
    assertEquals(1, info.scroll);
    for (int i = 0; i < 20; i++) Phone.press(Phone.DOWN);
    // With 12 lines and 5 rows, scrolling stops at 7, so twenty downs are enough.
    assertEquals(info.lines.size() - info.rows, info.scroll);
    Phone.press(Phone.SOFT2);
    assertSame(MenuScreen.mainMenu, MenuScreen.current);

    Phone.press(new int[] {Phone.UP, Phone.FIRE, Phone.FIRE});
    assertSame(MenuScreen.achievementsScreen, MenuScreen.current);
    Phone.press(Phone.SOFT2);
    Phone.press(new int[] {Phone.DOWN, Phone.FIRE});
    assertSame(MenuScreen.extrasScreen, MenuScreen.current);
    Phone.press(Phone.SOFT2);
    // Back from extras lands on bonusMenu, its parent, not the main menu.
    assertSame(MenuScreen.bonusMenu, MenuScreen.current);
  }
}
