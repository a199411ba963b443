/*
 * Each test starts level one from a fresh start. They cover a won race with its best time and next
 * level, a slower win, steering, boost, brake, shots, the key-7 jump, pause and quit, and a race
 * lost on time.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The race, its controls, winning and running out of time. */
public class RaceTest {

  private static Backdrop startLevelOne() throws Exception {
    GameHost host = Phone.menu();
    Phone.levels(false);
    Phone.press(Phone.FIRE);
    assertSame(host.race, host.screen);
    return host.race;
  }

  @Test
  public void catchingTheMonsterWinsRecordsTheTimeAndOpensTheNextLevel() throws Exception {
    Backdrop race = startLevelOne();
    Phone.chase(2000);
    assertSame(Phone.host.menuScreen, Phone.host.screen);
    // Phone.fresh sets every best time to 1000, so any win replaces it.
    assertTrue(Backdrop.bestTimes[0][0] < 90);
    assertEquals(2, MenuScreen.unlockedLevels);
    assertTrue(MenuScreen.level2Item.enabled);
    assertFalse(race.inProgress);
    assertFalse(MenuScreen.continueItem.enabled);
  }

  @Test
  public void aSlowerWinKeepsTheBestTime() throws Exception {
    Phone.menu();
    Backdrop.bestTimes[0][0] = 5;
    Phone.levels(false);
    Phone.press(Phone.FIRE);
    Phone.chase(2000);
    assertEquals(5, Backdrop.bestTimes[0][0]);
    // A win slower than the stored 5 leaves the flag down but still opens level two.
    assertFalse(Phone.host.race.highScoreFlag);
    assertEquals(2, MenuScreen.unlockedLevels);
  }

  @Test
  public void controls() throws Exception {
    Backdrop race = startLevelOne();
    // Steering has no effect during the intro.
    Phone.hold(Phone.LEFT, 3);
    assertEquals(0, race.carX);
    // Thirty frames are enough for the intro to end.
    Phone.frames(30);
    assertFalse(race.introActive);

    Phone.hold(Phone.LEFT, 3);
    assertTrue(race.carX < 0);
    int x = race.carX;
    Phone.hold(Phone.RIGHT, 4);
    assertTrue(race.carX > x);

    Phone.press(Phone.UP);
    assertTrue(race.boosting);
    // One boost is spent, so a race starts with five.
    assertEquals(4, race.boostsLeft);
    // Down is held without a release, so braking stays on and the boost stops until the release
    // frame.
    Phone.host.keyPressed(Phone.DOWN);
    Phone.frames(1);
    assertTrue(race.braking);
    assertFalse(race.boosting);
    Phone.host.keyReleased(Phone.DOWN);
    Phone.frames(1);
    assertFalse(race.braking);

    // a shot that hits no obstacle takes none off the track
    for (int s = 0; s < race.segmentCount; s++) {
      // Each segment gets obstacle type 1 at 150 in both lists, so a hit would show as a changed
      // type.
      race.startObstacles[s] = new short[] {1, 150};
      race.midObstacles[s] = new short[] {1, 150};
    }
    Phone.press(Phone.FIRE);
    assertTrue(race.shotActive);
    // One shot is spent, leaving 24.
    assertEquals(24, race.shots);
    for (int i = 0; i < 100 && race.shotActive; i++) Phone.frames(1);
    assertFalse(race.shotActive);
    for (int s = 0; s < race.segmentCount; s++) assertEquals(1, race.midObstacles[s][0]);

    // mapKey passes key 7 through unchanged, and it lifts the car off the track.
    Phone.press(Phone.KEY7);
    assertTrue(race.airHeight > 0);

    Phone.press(Phone.SOFT1);
    assertEquals(1, race.pauseState);
    int remaining = race.remaining;
    Phone.press(Phone.LEFT);
    // While paused, steering and 16 frames leave the clock alone.
    Phone.frames(16);
    assertEquals(remaining, race.remaining);
    assertEquals(1, race.pauseState);
    Phone.press(Phone.FIRE);
    assertEquals(0, race.pauseState);

    Phone.press(Phone.SOFT2);
    assertSame(Phone.host.menuScreen, Phone.host.screen);
  }

  @Test
  public void runningOutOfTimeEndsTheRace() throws Exception {
    Backdrop race = startLevelOne();
    // Braking through the whole run keeps the monster out of reach until time runs out, with a cap
    // of 1000 frames.
    Phone.host.keyPressed(Phone.DOWN);
    for (int i = 0; i < 1000 && Phone.host.screen == race; i++) Phone.frames(1);
    assertSame(Phone.host.menuScreen, Phone.host.screen);
    assertTrue(race.remaining < 0);
    assertEquals(47, race.messageId);
    // A lost race leaves the best time at its fresh value of 1000 and opens no level.
    assertEquals(1000, Backdrop.bestTimes[0][0]);
    assertEquals(1, MenuScreen.unlockedLevels);
    // the race is over, so Continue is off and ignores select
    assertFalse(MenuScreen.continueItem.enabled);
    Phone.press(new int[] {Phone.UP, Phone.FIRE});
    assertSame(Phone.host.menuScreen, Phone.host.screen);
  }
}
