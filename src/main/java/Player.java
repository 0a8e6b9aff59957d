/*
 * The player's plane (type 0) and its two wingmen (type 1, Entity.leftWingman and rightWingman),
 * and the state of the plane that the stage, the HUD and the hangar share.
 *
 * The plane: left and right held (Display.isKeyDown) set props[0], the side Stage.movePlayer moves
 * it to at up to maxSpeed, banking in animation 1 or 2; let go or pressed the other way, it brakes
 * in animation 4 or 5 before it turns. Up and down move it on the screen at the acceleration stat:
 * posY and Stage.cameraOffsetY change together, so the camera stays. Fire or '5' held fires two
 * shots every 10 - fireRate frames (firepower each) and, at the target, a missile from each pod
 * whose reload (podReload 2 and 3, 70 frames; 0 and 1, 60 frames, while boosting) has run out;
 * missiles turn turnRate >> 8 degrees a frame. '0' drops a bomb at the sight (bombReload: 70
 * frames to the next). A boost (a power-up) flies faster for 450 frames (gauge). Health starts at
 * shield, the ship's armour; hits take it (hitState 1 and blinking for 15 frames); at 0 the plane
 * explodes (hitState 2) and after defaultDelay frames a spare plane (lives) flies on, or the
 * mission failed banner opens, whose end (release) opens the menu of a retry or quitting (18).
 *
 * The stage modes that the autopilot hands the plane to (nextStageMode) begin with the camera of
 * the mode: 3 the chase of chaseEnemy, which escapes when ticksLeft runs out; 4 the attack on
 * turretEnemy, in countdown frames from when it is in view ("Get ready!" at 105), the plane flying
 * about at panSpeedX/panSpeedY; 6 the carrier carrierEnemy, the plane flying about the view.
 * Mode 1 (free flight) turns the heading waitTimer (clockwise from up) 6 degrees a frame and fires
 * along it; the plane is Entity.freeFlightPlane, its health 50 (energy on the HUD).
 */
import javax.microedition.lcdui.Graphics;

final class Player extends Entity {
    /** The ship's stats, set by the hangar. */
    static int maxSpeed;
    static int acceleration;
    static int turnRate;
    static int shield;
    static int firepower;
    static int fireRate;
    /** For each of the 7 ships: the sprite flown and the image slot loaded into it. */
    static short[] shipSprites = {0, 1, 2, 3, 5, 6, 7};
    static short[] shipImageSlots = {0, 1, 2, 3, 5, 6, 7};
    /** The autopilot: while autoMove the plane flies to autoTargetX and to the screen height autoTargetY. */
    static boolean autoMove;
    static int autoTargetX;
    static int autoTargetY;
    static byte nextStageMode;
    static int bombCount;
    static int bombTimer;
    static boolean bossCleared;
    static boolean bossPhase;
    /** The gate of the stage, then the boss. */
    static Entity bossEntity;
    /** The enemies of type 50 alive. */
    static int enemiesAlive;
    static Sprite cachedSprite;
    static int countdown;
    static Entity chaseEnemy;
    static Entity turretEnemy;
    static Entity carrierEnemy;
    static int energy;
    static boolean extraLifeAwarded;
    /** The boost: its frames run (to 450). */
    static boolean isBoosting;
    static int gauge;
    static int[] podReload;
    static int health;
    static int maxHealth;
    /** 0 flying, 1 hit (untouchable while hurtTimer runs), 2 destroyed. */
    static int hitState;
    static int hurtTimer;
    static boolean hudHidden;
    static int idleTimer;
    /** Keys held while the stage loaded do nothing until let go. */
    static boolean inputLocked;
    static int jumpTimer;
    static int lastFocusY;
    /** The score of the mission. */
    static int levelScore;
    static int lives;
    static int lockTimer;
    static int moveSpeed;
    static int moveTimer;
    /** The nearest enemy and the nearest big one ahead, and the one the missiles fly at. */
    static Entity nearestEnemy;
    static Entity nearestBoss;
    static Entity target;
    static int panSpeedX;
    static int panSpeedY;
    static int pauseTimer;
    static int pendingEvent;
    static Player panelOwner;
    static int bombReload;
    /** The last checkpoint passed: a retry starts there (restoreY) with its score (checkpointScore). */
    static boolean restoreFlag;
    static int restoreY;
    static int checkpointScore;
    static int retryScore;
    /** The text shown when the autopilot hands back, or -1. */
    static int handoverTextId;
    static int shotCooldown;
    static boolean stageLocked;
    static boolean stepPending;
    static int targetX;
    static int targetY;
    static int ticksLeft;
    static int waitTimer;
    /**
     * The places of the plane the wingmen follow, 8 frames late: leftTrailX/leftTrailY from
     * leftTrailTail to leftTrailHead, rightTrailX/rightTrailY from rightTrailTail to
     * rightTrailHead.
     */
    static int[] leftTrailX;
    static int[] leftTrailY;
    static boolean[] leftTrailUsed;
    static int leftTrailHead;
    static int leftTrailTail;
    static int leftTrailCount;
    static int[] rightTrailX;
    static int[] rightTrailY;
    static boolean[] rightTrailUsed;
    static int rightTrailTail;
    static int rightTrailHead;
    /** The spark shown when hit. */
    Animation hitSpark;

    /** The plane, with the ship's armour as its health. */
    Player(int x, int y, int sprite, int depth) {
        super(0, x, y, sprite, depth);
        health = maxHealth = Stage.stageMode == 1 ? 50 : shield;
        hitState = 0;
        isBoosting = false;
        gauge = 0;
        bombReload = 0;
        target = nearestEnemy = nearestBoss = null;
    }

    /** A wingman. */
    Player(int type, int x, int y, int sprite, int depth, int extra) {
        super(type, x, y, sprite, depth, extra);
    }

    void update() {
        super.update();
        if (typeId == 1) {
            follow();
            return;
        }
        hitSpark.update();
        if (extraLifeAwarded) {
            extraLifeAwarded = false;
            lives++;
        }
        if (hitState == 2) {
            anim.update();
            if (--hurtTimer == 0) {
                if (pendingRespawn) {
                    lives--;
                    health = maxHealth;
                    setState(0);
                } else {
                    fail(197);
                }
            }
            return;
        }
        if (hurtTimer > 0 && --hurtTimer == 0) {
            setState(0);
        }
        int mode = Stage.stageMode;
        if (!autoMove && nextStageMode != 0 && nextStageMode == mode) {
            nextStageMode = 0;
            handoverTextId = -1;
            Stage.initCamera();
            ticksLeft = 450;
            countdown = 105;
        }
        if (mode == 1) {
            energy = health * 50 / maxHealth;
        } else if (mode == 3 && lockTimer-- <= 0 && --ticksLeft == 0) {
            fail(249);
        } else if (mode == 4 && (countdown < 105 || turretEnemy.isOnScreen()) && --countdown == 0) {
            fail(247);
        }
        leftTrailX[leftTrailHead] = posX - 24576;
        leftTrailY[leftTrailHead] = posY + 16384;
        leftTrailHead = (leftTrailHead + 1) % 54;
        if ((leftTrailHead - leftTrailTail + 54) % 54 > 8) {
            leftTrailTail = (leftTrailTail + 1) % 54;
        }
        rightTrailX[rightTrailHead] = posX + 24576;
        rightTrailY[rightTrailHead] = posY + 16384;
        rightTrailHead = (rightTrailHead + 1) % 54;
        if ((rightTrailHead - rightTrailTail + 54) % 54 > 8) {
            rightTrailTail = (rightTrailTail + 1) % 54;
        }
        if (autoMove) {
            int dx = autoTargetX - posX;
            int side = dx > 6144 ? 1 : dx < -6144 ? -1 : 0;
            if (side != props[0]) {
                setDirection(side);
            }
            int dy = autoTargetY - Stage.cameraOffsetY;
            moveOnScreen(dy > 4096 ? 4096 : dy < -4096 ? -4096 : dy);
        } else if (inputLocked) {
            inputLocked = Display.isKeyDown(-1L);
        } else {
            steer();
            fire();
        }
        if (bombReload > 0) {
            bombReload--;
        }
        if (Stage.flashTimer > 0 && --Stage.flashTimer == 0) {
            Stage.flashScreen = false;
        }
        if (isBoosting) {
            posY -= 768;
            isBoosting = ++gauge < 450;
        }
        aim();
    }

    /** Steering with the keys held: the side (mode 1: the heading) and the height on the screen. */
    private void steer() {
        int side = Display.isKeyDown(32784L) ? -1 : Display.isKeyDown(65600L) ? 1 : 0;
        int rise = Display.isKeyDown(131076L) ? -1 : Display.isKeyDown(262400L) ? 1 : 0;
        if (Stage.stageMode == 1) {
            waitTimer = (waitTimer + side * 6 + 360) % 360;
            return;
        }
        if (Stage.stageMode == 4 || Stage.stageMode == 6) {
            // The plane flies about the view; the camera of the mode follows it or the carrier.
            boolean attack = Stage.stageMode == 4;
            posX = Math.max(Stage.cameraX + 12288, Math.min(Stage.cameraX + (Display.screenWidth << 10) - 12288,
                    posX + side * (attack ? panSpeedX : maxSpeed)));
            posY = Math.max(Stage.cameraY + 24576, Math.min(Stage.cameraY + Stage.viewHeight - 24576,
                    posY + rise * (attack ? panSpeedY : acceleration)));
            return;
        }
        int banking = side < 0 ? 1 : side > 0 ? 2 : 0;
        if (props[0] == 0 || moveSpeed == 0 && side != props[0]) {
            if (side != props[0] || frame != banking) {
                setDirection(side);
            }
        } else {
            // Let go or pressed the other way, the plane brakes (animation 4 from the left, 5 from the right).
            int braking = side == props[0] ? banking : props[0] < 0 ? 4 : 5;
            if (frame != braking) {
                setAnim(braking);
            }
        }
        moveOnScreen(rise * acceleration);
    }

    /** Moves the plane up or down the screen, inside the view; the camera stays. */
    private void moveOnScreen(int step) {
        int half = spriteId >= 0 ? Display.sprites[spriteId].frameHeights[0] << 9 : 12288;
        int offset = Stage.cameraOffsetY + step;
        if (!autoMove) {
            offset = Math.max(half + 24576, Math.min((Display.screenHeight << 10) - half - 12288, offset));
        }
        posY += offset - Stage.cameraOffsetY;
        Stage.cameraOffsetY = offset;
    }

    /** The gun, the missile pods and the bomb. */
    private void fire() {
        boolean firing = Display.isKeyDown(0x5020L);
        if (shotCooldown > 0) {
            shotCooldown--;
        } else if (firing) {
            shotCooldown = fireRate < 8 ? 10 - fireRate : 2;
            // Mode 1 fires along the heading (waitTimer, clockwise from up).
            int heading = Stage.stageMode == 1 ? waitTimer + 270 : 270;
            int power = Stage.stageMode == 1 ? 2 : firepower;
            shoot(posX - 5120, posY, 12288, power, 0, heading);
            shoot(posX + 5120, posY, 12288, power, 0, heading);
        }
        for (int pod = isBoosting ? 0 : 2, end = pod + 2; pod < end; pod++) {
            if (podReload[pod] > 0) {
                podReload[pod]--;
            } else if (firing && target != null && target.typeId == 50) {
                podReload[pod] = isBoosting ? 60 : 70;
                shoot(posX + ((pod & 1) == 0 ? -8192 : 8192), posY, 6144, firepower * 4, 1, 270);
            }
        }
        if (Display.isKeyPressed(1L) && bombCount > 0 && bombReload == 0) {
            bombCount--;
            bombReload = 70;
            Display.bombsDropped++;
            Stage.flashScreen = true;
            Stage.flashTimer = 40;
            shakeTimer = 12;
            shakeDirX = 0;
            shakeDirY = 1;
            Entity sight = Stage.sight;
            for (int i = 0; i < Stage.entityCount; i++) {
                Entity e = Stage.entities[i];
                if (e != null && e.typeId >= 50 && e.typeId <= 56 && Math.abs(e.posX - sight.posX) < 49152
                        && Math.abs(e.posY - sight.posY) < 49152) {
                    ((Enemy) e).hit(firepower * 10);
                }
            }
        }
    }

    /** Adds a shot flying at heading (a missile when missile is 1). */
    private static void shoot(int x, int y, int speed, int damage, int missile, int heading) {
        Entity shot = new Entity(3, x, y, -1, 59, 1);
        shot.props[1] = damage;
        shot.props[2] = speed;
        shot.props[4] = missile;
        shot.props[5] = heading % 360;
        Stage.addEntity(shot);
    }

    /** Picks the nearest enemies ahead on the screen and the target; a new target shows its name. */
    private void aim() {
        nearestEnemy = nearestBoss = null;
        int enemyDistance = Integer.MAX_VALUE;
        int bossDistance = Integer.MAX_VALUE;
        for (int i = 0; i < Stage.entityCount; i++) {
            Entity e = Stage.entities[i];
            if (e != null && e.typeId >= 50 && e.typeId <= 56 && e.posY < posY && e.canBeHit() && e.isOnScreen()) {
                int distance = Math.abs(e.posX - posX) + posY - e.posY;
                if (((Enemy) e).isBoss()) {
                    if (distance < bossDistance) {
                        bossDistance = distance;
                        nearestBoss = e;
                    }
                } else if (distance < enemyDistance) {
                    enemyDistance = distance;
                    nearestEnemy = e;
                }
            }
        }
        Entity aimed = nearestEnemy != null ? nearestEnemy : nearestBoss != null ? nearestBoss : Stage.bossAlert ? bossEntity : null;
        if (aimed != target) {
            target = aimed;
            Stage.clearEnemyLabels();
            if (aimed != null && aimed.typeId == 50) {
                aimed.props[11] = -11;
            }
        }
        Enemy.hasTarget = aimed != null;
    }

    /** A wingman flies to the plane's place of 8 frames ago, beside it, and fires with it. */
    private void follow() {
        if (props[0] == 8) {
            return;
        }
        int x = this == leftWingman ? leftTrailX[leftTrailTail] : rightTrailX[rightTrailTail];
        int y = this == leftWingman ? leftTrailY[leftTrailTail] : rightTrailY[rightTrailTail];
        int speed = props[3] + 768;
        posX += Math.max(-speed, Math.min(speed, x - posX));
        posY += Math.max(-speed, Math.min(speed, y - posY));
        if (--props[19] <= 0 && (props[7] == 1 || !autoMove && Display.isKeyDown(0x5020L))) {
            props[19] = props[4];
            shoot(posX, posY, 12288, firepower, 0, 270);
        }
    }

    /** A power-up taken: 0 repairs, 1 and 3 bring a wingman, 2 a bomb, 4 and 5 a boost. */
    static void collect(int kind) {
        switch (kind) {
        case 0:
            health = maxHealth;
            break;
        case 1:
        case 3: {
            Player wingman = leftWingman.props[0] == 8 ? leftWingman : rightWingman;
            wingman.props[0] = 0;
            wingman.props[2] = 2;
            wingman.posX = focus.posX;
            wingman.posY = focus.posY;
            break;
        }
        case 2:
            bombCount++;
            break;
        default:
            isBoosting = true;
            gauge = 0;
            break;
        }
        Display.powerUpsTaken++;
        score(100, focus.posX, focus.posY);
    }

    /** Adds points to the mission's score and floats them up from the place. */
    static void score(int points, int x, int y) {
        levelScore += points;
        Display.addFloatingText(Device.wrapText(String.valueOf(points)), x >> 10, y >> 10);
    }

    /** A hit on the plane. */
    static void takeHit(int damage) {
        if (hitState != 0) {
            return;
        }
        Player plane = Stage.player;
        health -= damage;
        Display.damageTaken = true;
        shakeTimer = 8;
        shakeDirX = 0;
        shakeDirY = 1;
        if (health > 0) {
            plane.setState(1);
            plane.hitSpark.setSequence((short) plane.hitSpark.sequence);
        } else {
            health = 0;
            pendingRespawn = lives > 0;
            plane.setState(2);
            plane.anim.setSequence((short) plane.anim.sequence);
        }
    }

    /** A hit on a wingman: two and it is lost. */
    void hit(int damage) {
        props[2] -= damage;
        if (props[2] <= 0) {
            props[0] = 8;
        }
    }

    /** 0 flying, 1 hit, 2 destroyed; hurtTimer counts the frames of the state. */
    void setState(int state) {
        hitState = state;
        hurtTimer = state == 1 ? 15 : state == 2 ? defaultDelay : 0;
    }

    /** The side the plane moves to (props[0]: -1, 0 or 1) and its banking. */
    void setDirection(int side) {
        props[0] = side;
        if (side == 0) {
            moveSpeed = 0;
        }
        setAnim(side < 0 ? 1 : side > 0 ? 2 : 0);
    }

    /** A retry from a checkpoint: the score it was passed with. */
    void restore() {
        levelScore = retryScore;
    }

    /** The mission failed: its banner, whose end (release) opens the menu of a retry or quitting. */
    static void fail(int text) {
        Stage.stopMusic();
        Device.playSound(32777, 1);
        Display.openPanel(text, 1, 2);
    }

    /** The end of the mission failed banner: the menu of a retry or quitting; a retry starts in the stage's own mode. */
    void release() {
        Stage.stageMode = Stage.stageType;
        Stage.stopMusic();
        GameEngine.openMenu(18);
        Display.setNextScreen(50);
    }

    /** Hands the plane to the autopilot; unless the stage is ending, it centres the plane. */
    static void beginAutoMove() {
        autoMove = true;
        if (!Stage.transitioning) {
            autoTargetX = Stage.worldWidth / 2;
            autoTargetY = Stage.cameraOffsetY;
        }
    }

    /** In mode 1 the plane, drawn as Entity.freeFlightPlane, has no sprite of its own. */
    boolean isVisible() {
        return typeId == 0 && Stage.stageMode == 1 || super.isVisible();
    }

    void paint(Graphics g) {
        int x = posX - Stage.cameraX >> 10;
        int y = posY - Stage.cameraY >> 10;
        if (typeId == 1 && props[0] == 8 || typeId == 0 && hitState == 1 && (hurtTimer & 2) != 0) {
            return;
        }
        if (typeId == 0 && hitState == 2) {
            anim.setPosition(x, y);
            anim.paint(g);
        } else if (typeId == 0 && Stage.stageMode == 1) {
            freeFlightPlane.sequence = waitTimer / 15;
            freeFlightPlane.paint(g);
        } else if (spriteId >= 0) {
            Display.sprites[spriteId].drawFrame(g, frame, frameTick, x, y, 0);
        }
        if (typeId == 0 && hitState == 1) {
            hitSpark.setPosition(x, y);
            hitSpark.paint(g);
        }
    }
}
