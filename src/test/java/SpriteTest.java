import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
  /** Boots the game, whose loader reads its sprites from the packs; the menu then leaves them be. */
  @BeforeClass
  public static void boot() throws Exception {
    TestHost.start();
    assertTrue("the boot loader reaches the first menu", TestHost.waitScreen(50, 20000));
  }

  static Sprite load(int slot) {
    ResourcePack.openResource("s", Device.spriteGroup);
    Sprite sprite = new Sprite();
    sprite.load(ResourcePack.readResource(slot), 0);
    ResourcePack.closeResource();
    ResourcePack.openResource("i", Device.imageGroup);
    sprite.loadImage(ResourcePack.readResource(slot));
    ResourcePack.closeResource();
    return sprite;
  }

  static boolean painted(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return (rgb[0] & 0xFFFFFF) != 0xFFFFFF;
  }

  @Test
  public void theBootLoaderLoadsItsSpritesAndAFrameDrawsByItsAnchor() {
    for (int slot : new int[] {41, 46, 49, 50, 51, 54}) {
      assertNotNull("sprite " + slot, Display.sprites[slot]);
    }
    Image image = Image.createImage(240, 320);
    Sprite buttons = load(49);
    // The right soft key is drawn at the screen's bottom right corner and must lie inside it.
    buttons.draw(image.getGraphics(), 11, 240, 320, 0);
    assertTrue(painted(image, 239, 319));
    assertTrue(painted(image, 240 - buttons.frameWidths[11], 320 - buttons.frameHeights[11]));
    assertFalse(painted(image, 239 - buttons.frameWidths[11], 319));
  }

  @Test
  public void anAnimationShowsItsOwnFramesAndLoops() {
    Sprite title = load(47);
    Animation animation = new Animation(title);
    animation.setSequence((short) 0);
    animation.setPosition(120, 160);
    int frames = title.frameCounts[0];
    for (int i = 0; i < 3; ++i) {
      animation.update();
    }
    // The fourth frame of the title's animation is its frame 2, centred on the position.
    Image image = Image.createImage(240, 320);
    Graphics g = image.getGraphics();
    animation.paint(g);
    assertTrue(painted(image, 120 - title.frameWidths[2] / 2, 160));
    assertFalse(painted(image, 120 - title.frameWidths[2] / 2 - 1, 160));
    for (int i = 3; i < frames; ++i) {
      animation.update();
    }
    assertEquals(0, animation.frame);
  }
}
