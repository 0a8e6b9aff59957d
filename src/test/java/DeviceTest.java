import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/*
 * The platform class in the running game: line layout and anchors, and the save in the record
 * store. The game is booted and then hidden, so that only the paused picture (drawn in font 1)
 * paints while the tests measure.
 */
public class DeviceTest {
  @BeforeClass
  public static void bootAndPause() throws Exception {
    TestHost.start();
    for (int i = 0; i < 600 && !Device.pauseAllowed; ++i) {
      Thread.sleep(50);
    }
    assertTrue("the boot reaches the keys step", Device.pauseAllowed);
    Display.instance.hideNotify();
    Thread.sleep(400);
    Device.setFont(1);
  }

  @Test
  public void linesFitTheWidthAndKeepEveryWord() {
    String text = Device.getText(303);
    Vector lines = Device.wrap(text, 100);
    StringBuffer joined = new StringBuffer();
    for (int i = 0; i < lines.size(); ++i) {
      String line = (String) lines.elementAt(i);
      assertTrue(line, Device.textWidth(line) <= 100);
      joined.append(i == 0 ? "" : " ").append(line);
    }
    assertEquals(text.replace('\n', ' '), joined.toString());
    assertEquals(lines.size(), Device.countLines(303, 100));
    assertTrue(Device.countLines(303, 200) < lines.size());
    // the menu spacer text is empty and has no lines; an empty paragraph is a line
    assertEquals(0, Device.countLines(103, 100));
    assertEquals(3, Device.wrapLineCount(Device.wrapText("a\n\nb"), 100));
    // a word wider than the line is cut, and nothing of it is lost
    Vector cut = Device.wrap("ABCDEFGHIJKLMNOPQRSTUVWXYZ", 40);
    assertTrue(cut.size() > 1);
    assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ", concat(cut));
  }

  @Test
  public void anAreaDrawsItsLinesWhereTheAnchorPutsThem() {
    Image image = Image.createImage(240, 320);
    Graphics g = image.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    Device.setHighlight(0);
    // two lines from the third, centred at the bottom of the box 20, 100, 120 x 200
    Device.drawTextArea(g, 303, 20, 100, 120, 2 * Device.lineHeight + 5, 2, Graphics.HCENTER | Graphics.BOTTOM);
    int[] rgb = new int[240 * 320];
    image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
    int top = 320, bottom = 0, left = 240, right = 0;
    for (int i = 0; i < rgb.length; ++i) {
      if ((rgb[i] & 0xffffff) == 0xffffff) {
        top = Math.min(top, i / 240);
        bottom = Math.max(bottom, i / 240);
        left = Math.min(left, i % 240);
        right = Math.max(right, i % 240);
      }
    }
    assertTrue("top " + top, top >= 105);
    assertTrue("bottom " + bottom, bottom < 100 + 2 * Device.lineHeight + 5);
    assertTrue("left " + left, left >= 20 && right < 140);
    assertTrue("centred", Math.abs(left - 20 - (139 - right)) <= 20);
  }

  @Test
  public void theSaveKeepsTheSettingsAndAMissingOrEmptyStoreIsNoSave() throws Exception {
    assertNull(Device.readState());
    assertFalse(Device.hasProgress());
    RecordStore.openRecordStore("acecombat", true).closeRecordStore();
    assertNull(Device.readState());
    assertFalse(Device.hasProgress());

    GameEngine.soundMode = 1;
    Device.setSoundOn(true);
    GameEngine.saveGame(false);
    assertTrue(Device.hasProgress());
    GameEngine.soundMode = 0;
    Device.setSoundOn(false);
    Method load = GameEngine.class.getDeclaredMethod("loadGame");
    load.setAccessible(true);
    load.invoke(null);
    assertEquals(1, GameEngine.soundMode);
    assertTrue(Device.isSoundOn());
  }

  private static String concat(Vector lines) {
    StringBuffer all = new StringBuffer();
    for (int i = 0; i < lines.size(); ++i) {
      all.append((String) lines.elementAt(i));
    }
    return all.toString();
  }
}
