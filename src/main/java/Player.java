import javax.microedition.lcdui.Graphics;

final class Player extends Entity {
    static int acceleration;
    static boolean autoMove;
    static int autoTargetX;
    static int autoTargetY;
    static short[] bodySprites;
    static int bombCount;
    static int bombTimer;
    static boolean bossCleared;
    static Entity bossEntity;
    static boolean bossPhase;
    static int bulletsAlive;
    static Sprite cachedSprite;
    static int countdown;
    static Entity elevatorEnemy;
    static int energy;
    static short[] engineSprites;
    static boolean extraLifeAwarded;
    static int fireRate;
    static int firepower;
    static int gauge;
    static int[] gaugeValues;
    static int health;
    static int hitState;
    static boolean hudHidden;
    static int hurtTimer;
    static int idleTimer;
    static boolean inputLocked;
    static boolean isBoosting;
    static int jumpTimer;
    static int kills;
    static int[] lagA;
    static int[] lagB;
    static int lagEnd;
    static int lagStart;
    static boolean[] lagUsed;
    static int lastFocusY;
    static int levelScore;
    static int lives;
    static int lockTimer;
    static int maxHealth;
    static int maxSpeed;
    static int moveSpeed;
    static int moveTimer;
    static Entity nearestEnemy;
    static Entity nearestTarget;
    static byte nextStageMode;
    static int panSpeedX;
    static int panSpeedY;
    static int pauseTimer;
    static int pendingEvent;
    static int posCount;
    static int posEnd;
    static int posStart;
    static boolean[] posUsed;
    static boolean ready;
    static Player release;
    static int reserve;
    static boolean restoreFlag;
    static int restoreY;
    static int savedPoint;
    static int shield;
    static int shotCooldown;
    static int shotCount;
    static Entity spawnEnemy;
    static boolean stageLocked;
    static short[] stageSpriteIds;
    static int startPoint;
    static boolean stepPending;
    static Entity target;
    static int targetX;
    static int targetY;
    static int ticksLeft;
    static int turnRate;
    static Entity turretEnemy;
    static int waitTimer;
    static int[] weaponLevels;
    static int[] trailX;
    static int[] trailY;
    Animation anim2;

    Player(int x, int y, int sprite, int depth) { super(0, x, y, sprite, depth); }
    Player(int type, int x, int y, int sprite, int depth, int extra) { super(type, x, y, sprite, depth, extra); }
    void hit(int damage) { }
    void release() { }
    static void beginAutoMove() { }
    void restore() { }
    void setDirection(int a0) { }
    void setState(int a0) { }
    static void takeHit(int a0) { }
    void update() { }
}
