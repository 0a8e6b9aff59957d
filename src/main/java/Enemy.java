import javax.microedition.lcdui.Graphics;

final class Enemy extends Entity {
    static boolean hasTarget;
    static boolean hitFlash;
    static boolean[] queueActive;
    static short queueEnd;
    static boolean[] queueSolid;
    static short queueStart;
    static int[] queueVx;
    static int[] queueVy;
    static int[] queueX;
    static int[] queueY;
    static boolean threatAhead;
    Animation overlay;

    Enemy(int type, int x, int y, int sprite, int depth, int kind) { super(type, x, y, sprite, depth); }
    Enemy(int x, int y, int sprite, int depth) { super(0, x, y, sprite, depth); }
    static void drawBullets(Graphics a0) { }
    int[] getBounds() { return null; }
    int[][] getPathTable() { return null; }
    boolean isBoss() { return false; }
    int pathLength() { return 0; }
}
