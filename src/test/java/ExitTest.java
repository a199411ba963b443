/*
 * Checks that back then fire on the main menu saves the menu record, clears the loop thread and
 * ends this MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit saves and ends the MIDlet. */
public class ExitTest {

  @Test
  public void exitSavesAndEndsTheMidlet() throws Exception {
    GameHost host = Phone.menu();
    assertNull(MonsterPolice.readFromRMS("bp_mpM1.01"));
    Phone.press(new int[] {Phone.SOFT2, Phone.FIRE});
    assertNotNull(MonsterPolice.readFromRMS("bp_mpM1.01"));
    assertNull(host.thread);
    assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
  }
}
