/*
 * The first test enters endless mode from the main menu and chases until startDistance leaves 60.
 * It then checks the streak, the best streak, distance, stamina, time bonus and monster after one
 * won round. The second test starts forty endless rounds and checks each levelIndex.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The endless screen starts a random level in mode 1; each won round makes the next. */
public class EndlessTest {

  @Test
  public void endlessStartsARandomLevelAndWonRoundsGoOn() throws Exception {
    GameHost host = Phone.menu();
    Phone.press(new int[] {Phone.FIRE, Phone.DOWN, Phone.FIRE});
    assertSame(MenuScreen.endlessScreen, MenuScreen.current);
    Phone.press(Phone.FIRE);
    Backdrop race = host.race;
    assertSame(race, host.screen);
    assertEquals(1, race.mode);
    assertEquals(60, race.startDistance);
    assertEquals(50, Backdrop.staminaMax);

    int remaining = 0;
    int monster = race.monsterType;
    // remaining is sampled before each step, so its last value comes from just before the winning
    // frame.
    for (int i = 0; i < 3000 && race.startDistance == 60; i++) {
      remaining = race.remaining;
      Phone.chase(1);
    }
    assertEquals(1, race.streakCount);
    assertEquals(1, Backdrop.bestStreaks[0]);
    assertEquals(65, race.startDistance);
    assertEquals(60, Backdrop.staminaMax);
    // the clock unit that ends the round ticks too
    assertEquals(remaining - 1 + 45, race.remaining);
    assertEquals(monster + 1, race.monsterType);
  }

  @Test
  public void theRandomLevelIsNeverOneOfArenaThree() throws Exception {
    GameHost host = Phone.menu();
    Phone.press(Phone.FIRE);
    for (int i = 0; i < 40; i++) {
      Phone.press(new int[] {Phone.DOWN, Phone.FIRE, Phone.FIRE});
      assertSame(host.race, host.screen);
      assertTrue(host.race.levelIndex % 5 != 3);
      Phone.press(Phone.SOFT2);
      // After a race the play menu's cursor may rest elsewhere, as ContinueTest shows with 0.
      // Resetting it to 1 makes the next DOWN reach the endless entry again.
      MenuScreen.playMenu.cursor = 1;
      Thread.sleep(1);
    }
  }
}
