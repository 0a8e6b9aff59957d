/*
 * The things of a mission. Every object of a stage is an Entity in Stage.entities, kept in order of
 * depth (5 and less lie on the ground, under the plane's shadow). typeId says what it is: 0 the
 * player's plane and 1 its wingmen (Player), 50 to 56 enemies (Enemy), 3 the player's shots and
 * missiles, 70 power-ups, 71 the sight ahead of the plane, 100 to 121 the triggers of the stage
 * data: 100 markers to fly through, 101, 108, 109 and 116 checkpoints, 106 the exit, 117 the gate
 * (the alert: destroy props[5] enemies within props[4] seconds), 118 three drones, 119 a group that
 * holds enemies back. Positions are the centre, in 22.10 fixed point world coordinates; props holds
 * the state of each type (for triggers 1 and 2 the width and height of the area in pixels).
 */
import javax.microedition.lcdui.Graphics;

class Entity {
    /** The entity whose props[1] (and its partner's) turns 3 when the alert is won: the gate. */
    static Entity alarmEntity;
    static Animation bossSprite;
    static short[] childOffsetX;
    static short[] childOffsetY;
    /** Frames between losing the plane and what follows. */
    static int defaultDelay;
    /** The plane the camera, the enemies and the enemy bullets look at: the registered player. */
    static Entity focus;
    static Entity followEntity;
    static boolean followEntityMode;
    static int followPercentX;
    static int followPercentY;
    static int followTargetId;
    static int[][][] frameData;
    static boolean holdCamera;
    static Animation freeFlightPlane;
    static int panDX;
    static int panDY;
    static boolean panPending;
    static boolean panStarted;
    static int panSteps;
    static Entity panTarget;
    static int pathCount;
    /** A spare plane takes over when the plane is lost. */
    static boolean pendingRespawn;
    static int[][] routeX;
    static int[][] routeY;
    /** The camera shakes while shakeTimer runs, in the direction shakeDirX/shakeDirY. */
    static int shakeDirX;
    static int shakeDirY;
    static int shakeTimer;
    /** The two wingmen; props[0] 8 while one is not flying. */
    static Player leftWingman;
    static Player rightWingman;
    static boolean stepPending;
    /** The explosion played when the entity is destroyed. */
    Animation anim;
    Entity[] children;
    int depth;
    int lastY;
    Entity parent;
    int[] pathX;
    int[] pathY;
    int[] pathFlags;
    int pathIndex;
    int posX;
    int posY;
    int[] props;
    boolean removeFlag;
    /** 0 until the entity has come into play (enemies wait above the view). */
    int spawnFlag;
    int spriteId;
    int typeId;
    /** The animation of the sprite shown (frame), the index in it (frameTick) and its timer. */
    int frame;
    int frameTick;
    int animTimer;
    boolean animDone;
    Entity partner;
    int flags;

    Entity(int type, int x, int y, int sprite, int depth) {
        typeId = type;
        posX = x;
        posY = lastY = y;
        spriteId = sprite;
        this.depth = depth;
        props = new int[20];
    }

    /** extra is the spawnFlag the entity starts with. */
    Entity(int type, int x, int y, int sprite, int depth, int extra) {
        this(type, x, y, sprite, depth);
        spawnFlag = extra;
    }

    /** Registers the plane: the focus of the stage and the object a flag-2 panel releases. */
    static void register(Player player) {
        focus = player;
        Player.panelOwner = player;
    }

    void setAnim(int animation) {
        frame = animation;
        frameTick = 0;
        animTimer = 0;
        animDone = false;
    }

    boolean isAlive() {
        return !removeFlag;
    }

    /** In play and not destroyed: shots and bombs can hit it. */
    boolean canBeHit() {
        return spawnFlag != 0 && !removeFlag && props[0] != 1 && props[0] != 33;
    }

    /** The hit box {left, top, right, bottom} about the centre; 24 pixels square without a sprite. */
    int[] getBounds() {
        int w = 12 << 10;
        int h = 12 << 10;
        if (spriteId >= 0) {
            w = Display.sprites[spriteId].hitWidth(frame, frameTick) << 9;
            h = Display.sprites[spriteId].hitHeight(frame, frameTick) << 9;
        }
        return new int[] {posX - w, posY - h, posX + w, posY + h};
    }

    boolean contains(int x, int y) {
        int[] b = getBounds();
        return x >= b[0] && x <= b[2] && y >= b[1] && y <= b[3];
    }

    boolean isOnScreen() {
        int[] b = getBounds();
        return b[2] > Stage.cameraX && b[0] < Stage.cameraX + (Display.screenWidth << 10) && b[3] > Stage.cameraY
                && b[1] < Stage.cameraY + Stage.viewHeight;
    }

    /** Drawn: a sprite, a shot or a marker (a ring) in view. */
    boolean isVisible() {
        return (spriteId >= 0 || typeId == 3 || typeId == 100) && !removeFlag && isOnScreen();
    }

    /** Plays the sprite's animation, two game frames a picture; then what its type does. */
    void update() {
        if (spriteId >= 0 && ++animTimer > 1) {
            animTimer = 0;
            if (++frameTick >= Display.sprites[spriteId].frameCounts[frame]) {
                frameTick = 0;
                animDone = true;
            }
        }
        Player player = Stage.player;
        switch (typeId) {
        case 3: { // a shot: props[1] damage, props[2] speed, props[5] heading; a missile when props[4] is 1
            Entity target = Player.target;
            if (props[4] == 1 && target != null && target.typeId == 50 && target.canBeHit()) {
                int step = Player.turnRate >> 8;
                int turn = (Display.angleOf(target.posX - posX >> 10, target.posY - posY >> 10) - props[5] + 540) % 360 - 180;
                props[5] = (props[5] + (turn > step ? step : turn < -step ? -step : turn) + 360) % 360;
            }
            posX += Display.sinDegrees(props[5]) * props[2] / 1000;
            posY += Display.cosDegrees(props[5]) * props[2] / 1000;
            Enemy hit = Enemy.at(posX, posY);
            if (hit != null) {
                hit.hit(props[1]);
                removeFlag = true;
            } else if (!isOnScreen()) {
                removeFlag = true;
            }
            return;
        }
        case 70: // a power-up of kind props[1], drifting down until the plane takes it
            posY += 256;
            if (focus.contains(posX, posY)) {
                Player.collect(props[1]);
                removeFlag = true;
            } else if (posY > Stage.cameraY + Stage.viewHeight + 24576) {
                removeFlag = true;
            }
            return;
        case 71: // the sight, a quarter of the view ahead of the plane
            posX = player.posX;
            posY = player.posY - (Stage.viewHeight / 4 & ~0x3ff);
            return;
        case 100: // a marker: points for flying through it; one passed by is gone
            if (player.contains(posX, posY)) {
                Display.markersPassed++;
                Player.score(50, posX, posY);
                removeFlag = true;
            } else if (posY > player.posY + 24576) {
                removeFlag = true;
            }
            return;
        case 101:
        case 108:
        case 109:
        case 116: // a checkpoint: a retry starts here, with the score of the moment
            if (props[3] != 1 && player.posY < posY) {
                props[3] = 1;
                Player.restoreFlag = true;
                Player.restoreY = posY;
                Player.checkpointScore = Player.levelScore;
            }
            return;
        case 106: // the exit: open once no marker is left; flying past it in the stage's own mode ends the stage
            if (props[4] == 0) {
                props[4] = 1;
                for (int i = 0; i < Stage.entityCount; i++) {
                    if (Stage.entities[i] != null && Stage.entities[i].typeId == 100) {
                        props[4] = 0;
                    }
                }
            }
            if (props[4] == 1 && Stage.stageMode == Stage.stageType && player.posY < posY && inWidth(player)) {
                Stage.endRequested = true;
                removeFlag = true;
            }
            return;
        case 117: // the gate: reached, it starts the alert and keeps ahead of the plane
            spriteId = 15;
            if (props[2] == 0 && posY - (Display.sprites[15].frameHeights[0] << 9) >= Stage.cameraY) {
                props[1] = 0;
                props[2] = 1;
                props[3] = posY - Stage.cameraY;
                alarmEntity = this;
                partner = this;
                Stage.bossAlert = true;
                Stage.bossSpawned = true;
                Stage.alertStarted = true;
                Stage.alertTimer = props[4] * 15;
                Stage.alertKillsLeft = Stage.alertKillsNeeded = props[5];
            }
            if (props[2] == 1) {
                // Won (props[1] 3), it flies off ahead; the stage ends once it has left the view.
                if (props[1] == 3) {
                    props[3] -= 6144;
                }
                posY = Stage.cameraY + props[3];
            }
            return;
        case 118: // three drones (sprite 20) of props[4] health, sent down when it comes into view
            if (posY >= Stage.cameraY) {
                for (int i = -1; i <= 1; i++) {
                    Enemy drone = new Enemy(50, posX + i * 24576, posY - (i * i << 14), 20, 70, 0);
                    drone.props[2] = props[4];
                    drone.props[5] = 2048;
                    drone.props[6] = 60;
                    drone.props[8] = 90;
                    drone.props[12] = -1;
                    drone.anim = new Animation(Display.sprites[18]);
                    drone.anim.setSequence((short) 1);
                    drone.setAnim(12);
                    Stage.addEntity(drone);
                }
                removeFlag = true;
            }
            return;
        case 119: // a group: its enemies start when it comes into view
            if (posY >= Stage.cameraY) {
                for (int i = 0; i < props[4]; i++) {
                    children[i].props[4] = 0;
                }
                removeFlag = true;
            }
            return;
        default:
            return;
        }
    }

    /** True when the entity is within the area's width (props[1]) across; 0 is the whole width. */
    boolean inWidth(Entity other) {
        return props[1] == 0 || Math.abs(other.posX - posX) <= props[1] << 9;
    }

    /** Draws the sprite at the entity's place (shots and markers drawn plain), its explosion while destroyed, then its children. */
    void paint(Graphics g) {
        int x = posX - Stage.cameraX >> 10;
        int y = posY - Stage.cameraY >> 10;
        if (props[0] == 1 && anim != null) {
            anim.setPosition(x, y);
            anim.paint(g);
        } else if (typeId == 3) {
            g.setColor(props[4] == 1 ? 0xFF8000 : 0xFFFF80);
            g.fillRect(x - 1, y - 4, 3, 8);
        } else if (typeId == 100) {
            g.setColor(0xFFFF00);
            g.drawArc(x - 12, y - 12, 24, 24, 0, 360);
        } else if (spriteId >= 0 && props[0] != 33) {
            Display.sprites[spriteId].drawFrame(g, frame, frameTick, x, y, 0);
        }
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null && children[i].props[4] != 2) {
                    children[i].paint(g);
                }
            }
        }
    }

    /** The plane's shadow on the ground, below and to the right of it. */
    void paintShadow(Graphics g) {
        g.setColor(0x202020);
        g.fillArc((posX - Stage.cameraX >> 10) + 4, (posY - Stage.cameraY >> 10) + 20, 16, 6, 0, 360);
    }

    /** Over everything: the box around the locked target. */
    void paintOverlay(Graphics g) {
        Entity target = Player.target;
        if (target != null && target.typeId == 50) {
            int[] b = target.getBounds();
            g.setColor(0xFFFF00);
            g.drawRect((b[0] - Stage.cameraX >> 10) - 2, (b[1] - Stage.cameraY >> 10) - 2, (b[2] - b[0] >> 10) + 4,
                    (b[3] - b[1] >> 10) + 4);
        }
    }
}
