/*
 * Starts level one, runs 40 frames and backs out with the right soft key. It then checks that
 * Continue is enabled and sits at the top of playMenu, that selecting it resumes the same race
 * paused with its clock and segment unchanged, and that a further fire unpauses it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** While a race is in progress, Continue returns to it, paused. */
public class ContinueTest {

  @Test
  public void continueReturnsToTheRacePaused() throws Exception {
    GameHost host = Phone.menu();
    assertFalse(MenuScreen.continueItem.enabled);
    Phone.levels(false);
    Phone.press(Phone.FIRE);
    Backdrop race = host.race;
    Phone.frames(40);
    Phone.press(Phone.SOFT2);
    assertSame(host.menuScreen, host.screen);
    assertTrue(MenuScreen.continueItem.enabled);
    assertSame(MenuScreen.playMenu, MenuScreen.current);
    assertEquals(0, MenuScreen.playMenu.cursor);
    int remaining = race.remaining;
    int segment = race.segmentIndex;

    Phone.press(Phone.FIRE);
    assertSame(race, host.screen);
    assertEquals(1, race.pauseState);
    assertEquals(remaining, race.remaining);
    assertEquals(segment, race.segmentIndex);
    Phone.press(Phone.FIRE);
    assertEquals(0, race.pauseState);
    // After unpausing, nine frames are enough for the clock to lose one unit.
    Phone.frames(9);
    assertEquals(remaining - 1, race.remaining);
  }
}
