/*
 * A sprite: frames cut from one image, each with its size, an anchor (the point inside the frame
 * that a draw puts at the given position), a hit box and marker rectangles; animations are lists
 * of frames. The definition comes from pack group "s", the image from group "i": a PNG with the
 * frames side by side, one row of them per palette.
 *
 * Definition, little-endian as DataReader reads it: a byte frame count; per frame width, height,
 * anchor x, anchor y, hit width, hit height (16 bits each), a byte marker count and per marker
 * x, y, w, h (16 bits each); then a byte animation count and per animation a byte length and its
 * frame numbers (a byte each).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
  short[] frameWidths;
  short[] frameHeights;
  private short[] anchorX;
  private short[] anchorY;
  private short[] hitWidths;
  private short[] hitHeights;
  /** Marker rectangles inside a frame: [frame][marker], relative to the frame's top left. */
  int[][] frameX;
  int[][] frameY;
  int[][] frameW;
  int[][] frameH;
  /** The frames of each animation, and how many each has. */
  private byte[][] animFrames;
  int[] frameCounts;
  /** The row of the image that draws use. */
  int paletteIndex;
  /** An animation of this sprite of its own, made at load. */
  Animation animation;
  /** The image bytes as loaded. */
  byte[] pixels;
  private Image image;
  /** Where each frame starts in its image row, and the height of a row. */
  private int[] sheetX;
  private int rowHeight;

  void load(byte[] data, int offset) {
    int count = DataReader.readByte(data, offset++);
    frameWidths = new short[count];
    frameHeights = new short[count];
    anchorX = new short[count];
    anchorY = new short[count];
    hitWidths = new short[count];
    hitHeights = new short[count];
    frameX = new int[count][];
    frameY = new int[count][];
    frameW = new int[count][];
    frameH = new int[count][];
    sheetX = new int[count];
    int x = 0;
    for (int f = 0; f < count; ++f) {
      frameWidths[f] = DataReader.readShort(data, offset);
      frameHeights[f] = DataReader.readShort(data, offset + 2);
      anchorX[f] = DataReader.readShort(data, offset + 4);
      anchorY[f] = DataReader.readShort(data, offset + 6);
      hitWidths[f] = DataReader.readShort(data, offset + 8);
      hitHeights[f] = DataReader.readShort(data, offset + 10);
      int markers = DataReader.readByte(data, offset + 12);
      offset += 13;
      frameX[f] = new int[markers];
      frameY[f] = new int[markers];
      frameW[f] = new int[markers];
      frameH[f] = new int[markers];
      for (int k = 0; k < markers; ++k) {
        frameX[f][k] = DataReader.readShort(data, offset);
        frameY[f][k] = DataReader.readShort(data, offset + 2);
        frameW[f][k] = DataReader.readShort(data, offset + 4);
        frameH[f][k] = DataReader.readShort(data, offset + 6);
        offset += 8;
      }
      sheetX[f] = x;
      x += frameWidths[f];
      if (frameHeights[f] > rowHeight) {
        rowHeight = frameHeights[f];
      }
    }
    count = DataReader.readByte(data, offset++);
    animFrames = new byte[count][];
    frameCounts = new int[count];
    for (int a = 0; a < count; ++a) {
      frameCounts[a] = DataReader.readByte(data, offset++);
      animFrames[a] = new byte[frameCounts[a]];
      System.arraycopy(data, offset, animFrames[a], 0, frameCounts[a]);
      offset += frameCounts[a];
    }
    animation = new Animation(this);
  }

  void loadImage(byte[] data) {
    pixels = data;
    image = Image.createImage(data, 0, data.length);
  }

  void setPalette(int palette) {
    paletteIndex = palette;
  }

  int frameWidth(int frame) {
    return frameWidths[frame];
  }

  int frameHeight(int frame) {
    return frameHeights[frame];
  }

  /** How far right of the frame's left edge its anchor lies. */
  int frameOffset(int frame) {
    return anchorX[frame];
  }

  /** How far below the frame's top edge its anchor lies. */
  int frameOffsetY(int frame) {
    return anchorY[frame];
  }

  /** The hit box width of frame index of animation anim. */
  int hitWidth(int anim, int index) {
    return hitWidths[animFrames[anim][index]];
  }

  int hitHeight(int anim, int index) {
    return hitHeights[animFrames[anim][index]];
  }

  /**
   * Draws a frame with its anchor at (x, y) in the palette's row. transform is drawRegion's
   * transform (0 as drawn).
   */
  void draw(Graphics g, int frame, int x, int y, int transform) {
    g.drawRegion(image, sheetX[frame], paletteIndex * rowHeight, frameWidths[frame], frameHeights[frame], transform,
        x - anchorX[frame], y - anchorY[frame], Graphics.TOP | Graphics.LEFT);
  }

  /** Draws frame index of animation anim. */
  void drawFrame(Graphics g, int anim, int index, int x, int y, int transform) {
    draw(g, animFrames[anim][index], x, y, transform);
  }
}
