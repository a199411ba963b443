/*
 * The first test walks New game, the tutorial and the group menu into the first level list. It
 * checks that selecting the locked second level does nothing and that the first level starts race
 * mode 0. The second test checks the order and lock of the second list.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** New game, the tutorial, a level list; locked levels ignore select, an open one races. */
public class LevelChoiceTest {

  @Test
  public void openLevelStartsItsRaceAndLockedOnesDoNot() throws Exception {
    GameHost host = Phone.menu();
    Phone.press(new int[] {Phone.FIRE, Phone.FIRE});
    assertTrue(host.menuScreen.tutorialActive);
    assertSame(MenuScreen.tutorialScreen, MenuScreen.current);
    Phone.press(Phone.FIRE);
    assertSame(MenuScreen.levelGroupMenu, MenuScreen.current);
    Phone.press(Phone.FIRE);
    assertSame(MenuScreen.levelsMenuA, MenuScreen.current);

    // On a fresh start only one level is open, so level two ignores select.
    Phone.press(new int[] {Phone.DOWN, Phone.FIRE});
    assertSame(host.menuScreen, host.screen);
    assertFalse(host.menuScreen.stageStarting);

    Phone.press(new int[] {Phone.UP, Phone.FIRE});
    assertTrue(host.menuScreen.stageStarting);
    Backdrop race = host.race;
    assertSame(race, host.screen);
    assertEquals(0, race.levelIndex);
    assertEquals(0, race.mode);
    assertTrue(race.inProgress);
  }

  @Test
  public void secondListHoldsLevelsSixToTen() throws Exception {
    Phone.menu();
    Phone.levels(true);
    assertSame(MenuScreen.levelsMenuB, MenuScreen.current);
    // No ninth-level item appears: level nine is index 8, and 8 mod 5 is 3, the index that
    // GameDataTest and EndlessTest skip.
    assertEquals(Arrays.asList(new MenuItem[] {MenuScreen.level6Item, MenuScreen.level7Item,
        MenuScreen.level8Item, MenuScreen.level10Item, MenuScreen.backItem}), MenuScreen.levelsMenuB.items);
    assertFalse(MenuScreen.level6Item.enabled);
  }
}
