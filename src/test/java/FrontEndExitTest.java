import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/*
 * The exit from the main menu, in a game of its own because it ends the MIDlet: "No" returns to
 * the menu, "Yes" saves, stops the loop and destroys the MIDlet.
 */
public class FrontEndExitTest {
  @Test
  public void exitAsksAndEndsTheMidlet() throws Exception {
    FrontEndTest.mainMenu();
    FrontEndTest.choose(13);
    assertTrue(FrontEndTest.waitMenu(7, 1000));
    TestHost.key(FrontEndTest.OK, 2);
    assertTrue(FrontEndTest.waitMenu(2, 1000));
    FrontEndTest.choose(13);
    TestHost.key(FrontEndTest.UP, 2);
    TestHost.key(FrontEndTest.OK, 10);
    assertEquals(120, Display.screenId);
    int frame = Display.frameCounter;
    Thread.sleep(500);
    assertEquals(frame, Display.frameCounter);
  }
}
