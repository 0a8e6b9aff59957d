import javax.microedition.lcdui.Graphics;

class Entity {
    static Entity alarmEntity;
    static Animation bossSprite;
    static short[] childOffsetX;
    static short[] childOffsetY;
    static int defaultDelay;
    static Entity focus;
    static Entity followEntity;
    static boolean followEntityMode;
    static int followPercentX;
    static int followPercentY;
    static int followTargetId;
    static int[][][] frameData;
    static boolean holdCamera;
    static Animation hudIcon;
    static int panDX;
    static int panDY;
    static boolean panPending;
    static boolean panStarted;
    static int panSteps;
    static Entity panTarget;
    static int pathCount;
    static boolean pendingRespawn;
    static int[][] routeX;
    static int[][] routeY;
    static int shakeDirX;
    static int shakeDirY;
    static int shakeTimer;
    static Player shieldLeft;
    static Player shieldRight;
    static boolean stepPending;
    Animation anim;
    Entity[] children;
    int depth;
    int lastY;
    Entity parent;
    int[] pathX;
    int[] pathY;
    int posX;
    int posY;
    int[] props;
    boolean removeFlag;
    int spawnFlag;
    int spriteId;
    int typeId;
    int frame;
    int[] pathFlags;
    int pathIndex;
    boolean animDone;
    int animTimer;
    int frameTick;
    Entity partner;

    Entity(int type, int x, int y, int sprite, int depth) { }
    Entity(int type, int x, int y, int sprite, int depth, int extra) { }
    boolean contains(int x, int y) { return false; }
    void paintOverlay(Graphics g) { }
    void paintShadow(Graphics g) { }
    int flags;
    boolean canBeHit() { return false; }
    int[] getBounds() { return null; }
    boolean isAlive() { return false; }
    boolean isOnScreen() { return false; }
    boolean isVisible() { return false; }
    void paint(Graphics a0) { }
    static void register(Player a0) { }
    void setAnim(int a0) { }
    void update() { }
}
