/*
 * Boots the game and checks that the canvas exists and that its frame counter rises within three
 * frames.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
  @Test
  public void theMidletStartsTheCanvasAndItsLoop() throws Exception {
    TestHost.start();
    assertTrue(Display.instance != null);
    int before = Display.frameCounter;
    TestHost.waitFrames(3);
    assertTrue(Display.frameCounter > before);
  }
}
