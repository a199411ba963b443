/*
 * Checks values read from the game data. Then, for eight level indices, it starts a round, builds
 * the stage, checks the segments, the bend table and the sprites for placed obstacles, and runs
 * 400 update-and-paint frames into a 176x204 off-screen image.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The race reads /PAR.txt, /e and each offered level's record of /r. */
public class GameDataTest {

  @Test
  public void parametersAndEveryOfferedLevelLoadAndRun() throws Exception {
    GameHost host = Phone.fresh();
    assertEquals(60, Backdrop.startDistances[0][4]);
    assertEquals(180, Backdrop.startDistanceCap[1]);
    assertEquals(9000000, Backdrop.baseChaseSpeed);
    // the two damage tables are read into their own rows
    assertEquals(1, Backdrop.damageTable[0][1]);
    assertEquals(2, Backdrop.damageTable[1][1]);

    Backdrop race = host.race;
    Image screen = Image.createImage(176, 204);
    // Indices 3 and 8, whose remainder mod 5 is 3, are left out, matching EndlessTest.
    int[] levels = {0, 1, 2, 4, 5, 6, 7, 9};
    for (int i = 0; i < levels.length; i++) {
      race.startRound(levels[i], 0, 0);
      race.prepareStage();
      assertEquals(40, race.segmentCount);
      assertEquals(2, race.bendTable[1][0]);
      for (int s = 0; s < race.segmentCount; s++) {
        assertPlaced(race, race.startObstacles[s][0]);
        assertPlaced(race, race.midObstacles[s][0]);
      }
      for (int f = 0; f < 400; f++) {
        race.update();
        race.paint(screen.getGraphics());
      }
    }
  }

  private static void assertPlaced(Backdrop race, int type) {
    // Type 0 means an empty slot. Arena 1 allows types up to 9 and the others up to 10, and type t
    // uses sprite t - 1.
    if (type == 0) return;
    assertTrue(type <= (race.arena == 1 ? 9 : 10));
    assertNotNull(race.sprites[type - 1]);
  }
}
