import javax.microedition.lcdui.Graphics;

final class Sprite {
    short[] frameWidths;
    short[] frameHeights;
    int[][] frameX;
    int[][] frameY;
    int[][] frameW;
    int[][] frameH;
    int[] frameCounts;
    int paletteIndex;
    Animation animation;
    byte[] pixels;
    void load(byte[] data, int offset) { }
    void loadImage(byte[] data) { }
    void setPalette(int palette) { }
    int frameWidth(int frame) { return frameWidths[frame]; }
    int frameHeight(int frame) { return frameHeights[frame]; }
    int frameOffset(int frame) { return 0; }
    int frameOffsetY(int frame) { return 0; }
    int getHitX(int anim, int index) { return 0; }
    int getHitY(int anim, int index) { return 0; }
    void draw(Graphics g, int frame, int x, int y, int flags) { }
    void drawFrame(Graphics g, int anim, int index, int x, int y, int flags) { }
}
