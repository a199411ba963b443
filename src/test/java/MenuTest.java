import static org.junit.Assert.*;

import org.junit.Test;

/** Up/down move the cursor, select opens, back returns to the parent menu. */
public class MenuTest {

  @Test
  public void cursorSelectAndBack() throws Exception {
    Phone.menu();
    Menu main = MenuScreen.mainMenu;
    Phone.press(Phone.DOWN);
    assertEquals(1, main.cursor);
    Phone.press(new int[] {Phone.UP, Phone.UP});
    assertEquals(4, main.cursor);
    Phone.press(Phone.DOWN);
    assertEquals(0, main.cursor);
    Phone.press(Phone.FIRE);
    assertSame(MenuScreen.playMenu, MenuScreen.current);
    assertEquals(1, MenuScreen.playMenu.cursor);
    Phone.press(Phone.SOFT2);
    assertSame(main, MenuScreen.current);
    // back on the main menu goes to Exit
    Phone.press(Phone.SOFT2);
    assertSame(main, MenuScreen.current);
    assertEquals(4, main.cursor);
    // the left soft key selects too, and the Back item climbs as the back key does
    Phone.press(new int[] {Phone.DOWN, Phone.DOWN, Phone.SOFT1});
    assertSame(MenuScreen.optionsMenu, MenuScreen.current);
    Phone.press(new int[] {Phone.UP, Phone.FIRE});
    assertSame(main, MenuScreen.current);
  }
}
