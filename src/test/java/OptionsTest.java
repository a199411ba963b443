/*
 * Toggles each option in turn, then starts level one and checks that difficulty picks the race's
 * start distance row.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Sound, vibrate and difficulty change on select; difficulty sets the race tables. */
public class OptionsTest {

  @Test
  public void optionsChangeAndDifficultySetsTheRace() throws Exception {
    GameHost host = Phone.menu();
    Phone.press(new int[] {Phone.DOWN, Phone.FIRE});
    assertSame(MenuScreen.optionsMenu, MenuScreen.current);
    Phone.press(Phone.FIRE);
    // The first select moves the value from 0 to 1, and the second wraps it back to 0.
    assertEquals(1, MenuScreen.sfxOption.value);
    Phone.press(Phone.FIRE);
    assertEquals(0, MenuScreen.sfxOption.value);
    Phone.press(new int[] {Phone.DOWN, Phone.FIRE});
    assertEquals(1, MenuScreen.vibrateOption.value);
    Phone.press(new int[] {Phone.DOWN, Phone.FIRE});
    assertEquals(1, MenuScreen.difficultyOption.value);

    Phone.press(Phone.SOFT2);
    Phone.press(Phone.UP);
    Phone.levels(false);
    Phone.press(Phone.FIRE);
    Backdrop race = host.race;
    assertSame(race, host.screen);
    assertEquals(1, race.difficulty);
    assertEquals(Backdrop.startDistances[1][0], race.startDistance);
    // Difficulty 1 selects row 1 of startDistances, whose first level is 75.
    assertEquals(75, race.startDistance);
  }
}
