/*
 * The pack generator, run by the build before the game compiles (generate-resources): writes the
 * resource groups that ResourcePack opens into the folder given as the argument (the classes
 * folder). "s" holds the definitions and "i" the images of the 56 sprite slots, in the formats that
 * Sprite reads; "l", "t" and "p" are MissionData's entries as they are. The art is placeholder:
 * every frame is a flat rectangle in the sprite's own colour, one shade of it per palette, sized
 * so that the layouts of the game fit on its 240x320 screen.
 *
 * A group file: an int count, then each entry as an int length and its bytes (DataOutputStream).
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

final class PackBuilder {
  /** Anchors, as the lcdui anchor bits: centred across, centred down, right edge, bottom edge. */
  static final int HCENTER = 1, VCENTER = 2, CENTER = 3, RIGHT = 8, BOTTOM = 32;

  public static void main(String[] args) throws IOException {
    File dir = new File(args[0]);
    dir.mkdirs();
    byte[][] definitions = new byte[56][];
    byte[][] images = new byte[56][];
    for (int n = 0; n < 56; ++n) {
      Art art = art(n);
      definitions[n] = art.definition();
      images[n] = art.image(n);
    }
    write(new File(dir, "s"), definitions);
    write(new File(dir, "i"), images);
    write(new File(dir, "l"), MissionData.levelEntries());
    write(new File(dir, "t"), MissionData.tileSetEntries());
    write(new File(dir, "p"), MissionData.shipEntries());
  }

  static void write(File file, byte[][] entries) throws IOException {
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
      out.writeInt(entries.length);
      for (byte[] entry : entries) {
        out.writeInt(entry.length);
        out.write(entry);
      }
    }
  }

  /** The sprite of each slot, with every frame, animation and marker that the game uses. */
  static Art art(int n) {
    switch (n) {
      case 8: case 32: case 36:
        return game(32, 32);
      case 15: // a boss: the radar and the camera measure frame 0
        return game(64, 48);
      case 18: case 19:
        return game(12, 12);
      case 29:
        return game(6, 6);
      case 33: case 34:
        return game(16, 16);
      case 30: { // effects (animation 0), then the edge markers of off-screen enemies: 1 left, 2 right, 3 bottom
        Art a = new Art(4, 4, 16, 16, CENTER).add(2, 8, 12, VCENTER).add(2, 8, 12, RIGHT | VCENTER)
            .add(2, 12, 8, HCENTER | BOTTOM);
        a.anim(0, 1, 2, 3).anim(4, 5).anim(6, 7).anim(8, 9);
        for (int i = 4; i < 40; ++i) {
          a.anim(0, 1, 2, 3);
        }
        return a;
      }
      case 40: // the panel of screen 56: frame 0 with markers 0 the portrait, 1 its label, 2 the text; 2 "more pages"
        return new Art(1, 3, 8, 8, 0).set(0, 240, 120, 0, 0, 8, 8, 40, 72, 4, 84, 48, 16, 56, 6, 178, 108)
            .set(2, 12, 8, -224, -108);
      case 41: // the splash logo
        return new Art(1, 1, 160, 80, CENTER).anim(0);
      case 42: { // the HUD
        Art a = new Art(1, 23, 8, 8, 0).set(1, 10, 30, 0).set(2, 10, 30, 0).set(4, 10, 30, 0).set(5, 10, 30, 0);
        for (int f = 7; f <= 11; ++f) {
          a.set(f, 24, 24, 0); // health
        }
        return a.set(12, 8, 24, 0).set(13, 8, 24, 0).set(14, 8, 24, 0).set(15, 60, 60, 0).set(16, 60, 60, 0)
            .set(17, 14, 50, 0).set(18, 6, 4, 0).set(19, 6, 4, 0).set(20, 6, 8, 0).set(21, 6, 4, 0).set(22, 6, 6, 0);
      }
      case 43: // the portrait of the panel; the ending puts 3 lines and a medal beside it
        return new Art(1, 1, 40, 72, 0);
      case 44: // the ships 0-6, the special ship 7, the lock 8; palette 0 lit, 1 dimmed
        return new Art(2, 8, 40, 36, CENTER).add(1, 16, 16, CENTER);
      case 45: // the hangar backdrop, placed by its top right corner
        return new Art(1, 1, 150, 240, RIGHT);
      case 46: { // panels, bars and arrows of the menus
        Art a = new Art(1, 62, 8, 8, 0).set(0, 10, 6, RIGHT).set(1, 10, 6, RIGHT | BOTTOM).set(6, 8, 12, 0)
            .set(7, 8, 12, 0).set(8, 100, 8, 0).set(9, 100, 8, 0).set(36, 220, 24, 0).set(37, 220, 24, 0)
            .set(38, 130, 24, 0).set(39, 130, 24, 0).set(40, 130, 24, 0).set(41, 20, 8, 0).set(43, 130, 110, 0)
            .set(44, 130, 110, 0).set(45, 100, 8, 0).set(46, 100, 24, 0).set(47, 220, 60, 0).set(50, 220, 64, 0);
        for (int f = 54; f <= 61; ++f) {
          a.set(f, 6, 6, 0); // the frame of text pages: corners 54-57, edges 58-61
        }
        return a;
      }
      case 47: // the title: an animation pulsing about the centre, and the bar at the top (frame 1)
        return new Art(1, 1, 180, 110, CENTER).add(1, 240, 40, 0).add(1, 172, 104, CENTER).add(1, 164, 98, CENTER)
            .anim(0, 0, 0, 2, 2, 2, 3, 3, 3, 2, 2, 2);
      case 48: { // the world map (frame 0, markers 0-9 the levels) and the marks drawn at a level
        int[] levels = new int[40];
        for (int i = 0; i < 10; ++i) {
          levels[4 * i] = i < 5 ? 17 + 44 * i : 193 - 44 * (i - 5);
          levels[4 * i + 1] = (i < 5 ? 130 : 45) + 15 * (i % 2);
          levels[4 * i + 2] = levels[4 * i + 3] = 10;
        }
        return new Art(1, 8, 10, 10, CENTER).set(0, 220, 180, 0, 0, levels).set(1, 8, 8, 0).set(2, 24, 24, CENTER)
            .set(3, 20, 20, CENTER).set(4, 12, 12, CENTER).set(6, 12, 12, CENTER);
      }
      case 49: { // menu rows 0-1, soft keys 2-24 (at the bottom corner of their side; 9 none), row arrows 25-26
        Art a = new Art(1, 2, 180, 24, 0).add(23, 56, 20, BOTTOM).add(1, 10, 12, VCENTER)
            .add(1, 10, 12, RIGHT | VCENTER);
        a.blank = 1 << 9;
        return a.set(10, 56, 20, RIGHT | BOTTOM).set(11, 56, 20, RIGHT | BOTTOM).set(12, 56, 20, RIGHT | BOTTOM);
      }
      case 50: // the menu background
        return new Art(1, 1, 240, 320, 0);
      case 51: // the logo above the menus
        return new Art(1, 1, 200, 56, 0);
      case 52: { // ranks 0-5, the level slots 6-14, the star 15 (light), the medals 16-29
        Art a = new Art(1, 6, 24, 20, 0).add(9, 64, 22, 0).add(1, 12, 12, 0).add(14, 26, 24, 0);
        a.light = 1 << 15;
        return a;
      }
      case 53: // the slot cursor 0, locked slots 1-9, locked medals 10-23, the medal cursor 24-37 (cursors: a bar)
        return new Art(1, 1, 4, 24, 0).add(9, 64, 22, 0).add(14, 26, 24, 0).add(14, 4, 24, 0);
      case 54: // the loading bar: its back, its fill, its tip
        return new Art(1, 2, 16, 8, 0).add(1, 4, 8, 0);
      case 55: { // the objective marks, a line high: done (light), not done
        Art a = new Art(1, 2, 12, 12, 0);
        a.light = 1;
        return a;
      }
      default:
        return game(24, 24);
    }
  }

  /**
   * A sprite of the missions: 8 frames in 4 palettes, 40 animations of frames 0-3 (Stage picks
   * animations up to 33 by a heading).
   */
  static Art game(int w, int h) {
    Art a = new Art(4, 8, w, h, CENTER);
    for (int i = 0; i < 40; ++i) {
      a.anim(0, 1, 2, 3);
    }
    return a;
  }

  /** One sprite: its frames (width, height, anchor x, anchor y, markers) and animations. */
  static final class Art {
    final int palettes;
    /** The frames (bits) left transparent, and those drawn light yellow (stars, marks). */
    long blank, light;
    final List<int[]> frames = new ArrayList<>();
    final List<int[]> anims = new ArrayList<>();

    Art(int palettes, int count, int w, int h, int anchor) {
      this.palettes = palettes;
      add(count, w, h, anchor);
    }

    Art add(int count, int w, int h, int anchor) {
      for (int i = 0; i < count; ++i) {
        frames.add(null);
        set(frames.size() - 1, w, h, anchor);
      }
      return this;
    }

    Art set(int f, int w, int h, int anchor) {
      return set(f, w, h, (anchor & HCENTER) != 0 ? w / 2 : (anchor & RIGHT) != 0 ? w : 0,
          (anchor & VCENTER) != 0 ? h / 2 : (anchor & BOTTOM) != 0 ? h : 0);
    }

    /** A frame with its anchor and markers (x, y, w, h each). */
    Art set(int f, int w, int h, int ax, int ay, int... markers) {
      int[] frame = new int[4 + markers.length];
      frame[0] = w;
      frame[1] = h;
      frame[2] = ax;
      frame[3] = ay;
      System.arraycopy(markers, 0, frame, 4, markers.length);
      frames.set(f, frame);
      return this;
    }

    Art anim(int... frameList) {
      anims.add(frameList);
      return this;
    }

    byte[] definition() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(frames.size());
      for (int[] f : frames) {
        for (int v : new int[] {f[0], f[1], f[2], f[3], f[0] * 3 / 4, f[1] * 3 / 4}) {
          short16(out, v);
        }
        out.write((f.length - 4) / 4);
        for (int i = 4; i < f.length; ++i) {
          short16(out, f[i]);
        }
      }
      out.write(anims.size());
      for (int[] a : anims) {
        out.write(a.length);
        for (int f : a) {
          out.write(f);
        }
      }
      return out.toByteArray();
    }

    static void short16(ByteArrayOutputStream out, int v) {
      out.write(v);
      out.write(v >> 8);
    }

    /**
     * The frames side by side, a row a palette: a flat colour per sprite, shifted a little from
     * frame to frame, darker a palette.
     */
    byte[] image(int slot) throws IOException {
      int width = 0;
      int rowHeight = 0;
      for (int[] f : frames) {
        width += f[0];
        rowHeight = Math.max(rowHeight, f[1]);
      }
      BufferedImage image = new BufferedImage(width, rowHeight * palettes, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = image.createGraphics();
      for (int p = 0; p < palettes; ++p) {
        int x = 0;
        for (int i = 0; i < frames.size(); ++i) {
          int[] f = frames.get(i);
          g.setColor(new Color(Color.HSBtoRGB(slot * 0.618f + i % 4 * 0.04f, 0.55f, 0.95f - 0.2f * p - 0.1f * (i & 1))));
          if ((light >> i & 1) != 0) {
            g.setColor(new Color(255, 240, 96));
          }
          if ((blank >> i & 1) == 0) {
            g.fillRect(x, p * rowHeight, f[0], f[1]);
          }
          x += f[0];
        }
      }
      g.dispose();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, "png", out);
      return out.toByteArray();
    }
  }
}
