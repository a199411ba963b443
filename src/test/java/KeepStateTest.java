/*
 * Both tests change state, save it through exit or the emulator's close, then relaunch and
 * compare.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Exit and the emulator closing the MIDlet save the state; the next start loads it. */
public class KeepStateTest {

  @Test
  public void exitSavesOptionsScoresAndTheRaceAndTheNextStartLoadsThem() throws Exception {
    Phone.menu();
    // Opens options, turns sound to 1, moves to difficulty, sets it to 1 and backs out.
    Phone.press(new int[] {Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.SOFT2});
    Phone.press(Phone.UP);
    Phone.levels(false);
    Phone.press(Phone.FIRE);
    Phone.chase(2000);
    int best = Backdrop.bestTimes[1][0];
    assertTrue(best < 1000);
    // These are written directly, so the reload can only reproduce them from the saved record.
    Backdrop.bestTimes[1][9] = 77;
    Backdrop.bestStreaks[1] = 4;
    Phone.press(new int[] {Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE});
    Backdrop race = Phone.host.race;
    assertEquals(1, race.levelIndex);
    // Plays until the race is past its first leg, so the saved race is mid-way.
    for (int i = 0; i < 2000 && Backdrop.onFirstLeg; i++) Phone.chase(1);
    assertFalse(Backdrop.onFirstLeg);
    int elapsed = race.elapsedTime;
    int remaining = race.remaining;
    // Backs out to the main menu and then selects Exit.
    Phone.press(new int[] {Phone.SOFT2, Phone.SOFT2, Phone.SOFT2, Phone.FIRE});

    // Overwriting the statics means the checks after relaunch can pass only if the saved records
    // are loaded.
    MenuScreen.unlockedLevels = 1;
    Backdrop.bestTimes[1][0] = Backdrop.bestTimes[1][9] = 1000;
    Backdrop.bestStreaks[1] = 0;
    GameHost host = Phone.launch();
    assertEquals(1, MenuScreen.sfxOption.value);
    assertEquals(1, MenuScreen.difficultyOption.value);
    assertEquals(2, MenuScreen.unlockedLevels);
    assertEquals(best, Backdrop.bestTimes[1][0]);
    assertEquals(77, Backdrop.bestTimes[1][9]);
    assertEquals(4, Backdrop.bestStreaks[1]);
    assertTrue(MenuScreen.continueItem.enabled);

    // Continue must resume the same level, difficulty, clock and leg.
    Phone.press(new int[] {Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.UP, Phone.FIRE});
    assertSame(host.race, host.screen);
    assertEquals(1, host.race.levelIndex);
    assertEquals(1, host.race.difficulty);
    assertEquals(remaining, host.race.remaining);
    assertEquals(elapsed, host.race.elapsedTime);
    assertFalse(Backdrop.onFirstLeg);
  }

  @Test
  public void theEmulatorClosingTheMidletSaves() throws Exception {
    Phone.menu();
    Phone.press(new int[] {Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE});
    // close runs destroyApp, which saves without going through Exit.
    Phone.close();
    Phone.launch();
    assertEquals(1, MenuScreen.vibrateOption.value);
  }
}
