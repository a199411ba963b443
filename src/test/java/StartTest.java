/*
 * Checks the start-up order on a fresh host: a splash, then a logo, then the main menu. Each stage
 * ends by itself after a number of frames or early on any key press. The test also checks the main
 * menu's five items, their order and two of their labels.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The MIDlet starts with the splash, then the logo, then the main menu. */
public class StartTest {

  @Test
  public void splashThenLogoThenMainMenu() throws Exception {
    GameHost host = Phone.fresh();
    MenuScreen menu = host.menuScreen;
    assertSame(menu, host.screen);
    assertTrue(menu.showingSplash);
    // The splash lasts 32 frames, and the logo is shown next.
    Phone.frames(32);
    assertFalse(menu.showingSplash);
    assertTrue(menu.showingLogo);
    // Twelve more frames end the logo and bring up the main menu.
    Phone.frames(12);
    assertFalse(menu.showingLogo);
    assertSame(MenuScreen.mainMenu, MenuScreen.current);
    // The main menu lists new game, options, bonus, scores and exit, in that order.
    assertEquals(Arrays.asList(new MenuItem[] {MenuScreen.newGameItem, MenuScreen.optionsItem,
        MenuScreen.bonusItem, MenuScreen.scoresItem, MenuScreen.exitItem}), MenuScreen.mainMenu.items);
    // Each item stores only an index into the shared text table, and the label is looked up there.
    assertEquals("New game", MonsterPolice.texts[MenuScreen.newGameItem.textId]);
    assertEquals("Exit", MonsterPolice.texts[MenuScreen.exitItem.textId]);
    // the bar behind the selected first item
    assertEquals(0x3050a0, Phone.pixel(30, MenuScreen.menuY + 2));
  }

  @Test
  public void anyKeyEndsTheSplashAndTheLogoEarly() throws Exception {
    GameHost host = Phone.fresh();
    // A key press during the splash skips to the logo, and the next key press skips the logo.
    Phone.press(Phone.KEY7);
    assertFalse(host.menuScreen.showingSplash);
    assertTrue(host.menuScreen.showingLogo);
    Phone.press(Phone.DOWN);
    assertFalse(host.menuScreen.showingLogo);
    // neither key moved the cursor
    assertEquals(0, MenuScreen.mainMenu.cursor);
  }
}
