import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;

final class Device {
    static int groupS;
    static int groupI;
    static int groupL;
    static int groupT;
    static int groupP;
    static int lineHeight;
    static boolean musicPlaying;
    static int overlayMode;
    static boolean pauseAllowed;

    static void initRenderer() { }
    static void initText() { }
    static void initKeys() { }
    static void initAudio() { }
    static void loadFonts() { }
    static void loadColors() { }
    static void loadTexts() { }
    static int[] paletteAt(int index) { return null; }
    static void applyPalette(int[] palette) { }
    static void selectFont(int font) { }
    static void setFont(int font) { }
    static void setHighlight(int colour) { }
    static String getText(int id) { return ""; }
    static void drawText(Graphics g, String text, int x, int y, int anchor) { }
    static void drawText(Graphics g, short[] text, int x, int y, int anchor) { }
    static void drawTextById(Graphics g, int id, int x, int y, int anchor) { }
    static void drawTextArea(Graphics g, int id, int x, int y, int w, int h, int firstLine, int anchor) { }
    static void drawWrapped(Graphics g, short[] text, int x, int y, int w, int h, int anchor) { }
    static short[] wrapText(String text) { return null; }
    static int countLines(int id, int width) { return 0; }
    static int wrapLineCount(short[] text, int width) { return 0; }
    static int measureLine(short[] text) { return 0; }
    static int textWidth(String text) { return 0; }
    static int textWidthOf(int id) { return 0; }
    static void playSound(int id, int loops) { }
    static void queueSound(int id) { }
    static void stopSound(int id) { }
    static void stopMusic() { }
    static void stopAllSounds() { }
    static boolean isSoundPlaying(int id) { return false; }
    static void setMusic(boolean music, boolean effects) { }
    static void configureMusic(boolean music, boolean effects, boolean restart) { }
    static void setSoundOn(boolean on) { }
    static boolean isSoundOn() { return false; }
    static void restartSound() { }
    static ByteArrayInputStream readState() { return null; }
    static void writeState(ByteArrayOutputStream state) { }
    static boolean hasProgress() { return false; }
    static void exitApp() { }
    static boolean isExiting() { return false; }
    static void shutdown() { }
    static void drawOverlay(Graphics g) { }
    static void updateOverlay() { }
    static void drawMessage(Graphics g) { }
    static void showPauseMenu() { }
    static void releaseResources() { }
    static void reloadResources() { }
    static void endFrame() { }
}
