/*
 * An enemy (types 50 to 56) or a gun or escort it carries (its children, which it moves, updates and
 * draws). props: 0 state (1 exploding, 33 destroyed child), 1 kind, 2 health and 3 full health,
 * 4 2 while a group holds it back, 5 speed, 6 frames between shots, 7 the power-up it leaves (kind
 * + 1, 0 none), 8 heading in degrees (kind 0; 90 is down the screen), 11 the label timer (above 0
 * the health, -11 to -40 the name), 12 the name's text id, 19 the shot timer. An enemy waits above
 * the view until it comes near, then flies its path point to point (firing at points with flag 1)
 * or its heading, fires at the plane every props[6] frames and rams it.
 *
 * The great enemies of the stage modes hand the plane to the autopilot for their modes: kind 13
 * (turretEnemy, mode 4) coming into play, kinds 12 (chaseEnemy, mode 3) and 25 (carrierEnemy,
 * mode 6) a third of the way down the view. In mode 3 kind 12 weaves a quarter of the view ahead,
 * in mode 4 kind 13 fires, in mode 6 kind 25 rises after Player.waitTimer frames. Destroyed, the
 * stage goes back to its own mode. Kind 28, in a stage that waits on its bosses (mode 5), holds
 * the view (Stage.cameraLocked) until bossKills reaches bossKillTarget, bouncing about the upper
 * half (down to props[9] pixels). Waves (types 55 and 56) send props[15] - 1 copies after them
 * from their start, props[16] frames apart. In mode 1 enemies stay in play and fly their paths
 * round.
 *
 * Each kind counts its kills in one counter of the canvas, as the stage's totals count them: killsB
 * kinds 8, 19, 29; vehicleKills 4, 5; buildingKills 16, 17; boatKills 22, 24; killsA the others.
 * powerUpsTaken counts the power-ups taken, bombsDropped the bombs dropped, markersPassed the
 * markers flown through and groundTargetKills the enemies destroyed on the ground (depth 5 or
 * less).
 *
 * The enemy bullets are the ring queueStart..queueEnd of 70 slots that Stage moves and tests.
 */
import javax.microedition.lcdui.Graphics;

final class Enemy extends Entity {
    static boolean hasTarget;
    static boolean hitFlash;
    static boolean threatAhead;
    static short queueStart;
    static short queueEnd;
    static boolean[] queueActive;
    static boolean[] queueSolid;
    static int[] queueX;
    static int[] queueY;
    static int[] queueVx;
    static int[] queueVy;
    Animation overlay;

    Enemy(int type, int x, int y, int sprite, int depth, int kind) {
        super(type, x, y, sprite, depth);
        props[1] = kind;
    }

    /** A child: it moves with its parent. */
    Enemy(int x, int y, int sprite, int depth) {
        super(50, x, y, sprite, depth);
    }

    /** Kinds 12, 13, 25 and 28, the big ones of the stages. */
    boolean isBoss() {
        return props[1] == 12 || props[1] == 13 || props[1] == 25 || props[1] == 28;
    }

    /** The ring of six places 48 pixels about the enemy where its escorts fly; column 4 their kind. */
    int[][] getPathTable() {
        int[][] table = new int[6][5];
        for (int i = 0; i < 6; i++) {
            table[i][0] = posX + Display.sinDegrees(i * 60) * 48;
            table[i][1] = posY + Display.cosDegrees(i * 60) * 48;
            table[i][4] = i % 3;
        }
        return table;
    }

    int pathLength() {
        return 6;
    }

    /** The enemy or child in play that holds the point, or null. */
    static Enemy at(int x, int y) {
        for (int i = 0; i < Stage.entityCount; i++) {
            Entity e = Stage.entities[i];
            if (e == null || e.typeId < 50 || e.typeId > 56) {
                continue;
            }
            if (e.children != null) {
                for (int c = 0; c < e.children.length; c++) {
                    if (e.children[c] != null && e.children[c].canBeHit() && e.children[c].contains(x, y)) {
                        return (Enemy) e.children[c];
                    }
                }
            }
            if (e.canBeHit() && e.props[4] != 2 && e.contains(x, y)) {
                return (Enemy) e;
            }
        }
        return null;
    }

    void update() {
        super.update();
        if (props[0] == 1) {
            anim.update();
            if (--props[19] <= 0) {
                if (parent == null) {
                    removeFlag = true;
                } else {
                    props[0] = 33;
                }
            }
            return;
        }
        if (props[0] == 33 || props[4] == 2) {
            return;
        }
        if (spawnFlag == 0) {
            if (parent == null && posY < Stage.cameraY - 24576) {
                return;
            }
            spawnFlag = 1;
            props[3] = props[2];
            props[19] = props[6];
            if (parent == null) {
                begin();
            }
        }
        if (props[11] > 0 && ++props[11] > 30 || props[11] < -40) {
            props[11] = 0;
        } else if (props[11] < 0) {
            props[11]--;
        }
        if (overlay != null) {
            overlay.update();
        }
        if (parent == null) {
            switch (props[1]) {
            case 12:
            case 25:
                // A third of the way down the view, it hands the plane to the autopilot for its mode.
                if (Stage.stageMode == Stage.stageType && !Player.autoMove && posY > Stage.cameraY + (Display.screenHeight << 10) / 3) {
                    startMode();
                }
                if (Stage.stageMode == 3) {
                    props[6] = 30;
                    posX = Stage.worldWidth / 2 + Display.sinDegrees(Stage.frameCounter * 3) * 80;
                    posY += (Stage.cameraY + (Display.screenHeight << 8) - posY) / 8;
                }
                if (Stage.stageMode == 6 && --Player.waitTimer < 0) {
                    posY -= 512;
                }
                break;
            case 13:
                props[6] = Stage.stageMode == 4 ? 40 : 0;
                break;
            case 28:
                props[14] = posX < 49152 ? 1 : posX > Stage.worldWidth - 49152 ? -1 : props[14];
                props[8] = posY < Stage.cameraY + 49152 ? 1 : posY > Stage.cameraY + (props[9] << 10) ? -1 : props[8];
                posX += props[14] << 11;
                posY += props[8] << 10;
                break;
            default:
                move();
            }
        }
        if (typeId >= 55 && props[15] > 1 && ++props[18] >= props[16]) {
            props[18] = 0;
            props[15]--;
            Enemy copy = new Enemy(50, props[9], lastY, spriteId, depth, props[1]);
            copy.props[2] = props[3];
            copy.props[5] = props[5];
            copy.props[6] = props[6];
            copy.props[12] = props[12];
            copy.props[13] = props[13];
            copy.pathX = pathX;
            copy.pathY = pathY;
            copy.pathFlags = pathFlags;
            copy.anim = new Animation(Display.sprites[18]);
            copy.anim.setSequence((short) 1);
            copy.setAnim(frame);
            Stage.addEntity(copy);
        }
        if (children != null) {
            int[][] ring = getPathTable();
            for (int i = 0; i < children.length; i++) {
                Entity child = children[i];
                if (child.spawnFlag == 0) {
                    // An escort that starts on the enemy takes its place on the ring.
                    child.props[15] = child.posX == posX && child.posY == posY ? ring[4 - i % 4][0] - posX : child.posX - posX;
                    child.props[16] = child.posX == posX && child.posY == posY ? ring[4 - i % 4][1] - posY : child.posY - posY;
                }
                child.posX = posX + child.props[15];
                child.posY = posY + child.props[16];
                child.update();
            }
        }
        if (props[6] > 0 && --props[19] <= 0) {
            props[19] = props[6];
            if (isOnScreen()) {
                fire();
            }
        }
        if (depth > 5 && Player.hitState == 0 && focus.contains(posX, posY)) {
            Player.takeHit(5);
            hit(isBoss() ? 5 : props[2]);
        }
        if (parent == null && !isBoss() && Stage.stageMode != 1 && (posY > Stage.cameraY + Stage.viewHeight + 49152 || posY < Stage.cameraY - 98304
                || posX < -49152 || posX > Stage.worldWidth + 49152)) {
            removeFlag = true;
            if (typeId == 50) {
                Player.enemiesAlive--;
            }
        }
    }

    /** Hands the plane to the autopilot, which starts the stage mode of this great enemy. */
    private void startMode() {
        Player.nextStageMode = (byte) (props[1] == 12 ? 3 : props[1] == 13 ? 4 : 6);
        Player.handoverTextId = props[1] == 12 ? 151 : -1;
        Player.beginAutoMove();
        bossMusic(true);
    }

    /** The boss track (Stage.useBossMusic) in place of the stage track while a fight lasts, or the stage track back. */
    private static void bossMusic(boolean on) {
        Stage.stopStageMusic();
        Stage.useBossMusic = on;
        Stage.playStageMusic();
    }

    /** Comes into play: the ground target starts its stage mode, a boss of mode 5 holds the view, a wave keeps its start. */
    private void begin() {
        int kind = props[1];
        props[9] = typeId >= 55 ? posX : props[9];
        if (kind == 13) {
            startMode();
        } else if (kind == 28 && Stage.bossIntro) {
            if (!Stage.cameraLocked) {
                Stage.bossKillTarget = Stage.bossKills;
                Stage.cameraLocked = true;
                Stage.cameraLockY = Stage.cameraY;
                Display.openPanel(149, 1, 0);
                bossMusic(true);
            }
            Stage.bossKillTarget++;
            Stage.messageId = 146;
            props[6] = 30;
        }
    }

    /** Flies to the next point of the path, or along the heading; off the path's end, down (mode 1: round again). */
    private void move() {
        int speed = props[5];
        if (pathX != null && pathIndex == pathX.length && Stage.stageMode == 1) {
            pathIndex = 0;
        }
        if (pathX != null && pathIndex >= 0 && pathIndex < pathX.length) {
            int dx = pathX[pathIndex] - posX;
            int dy = pathY[pathIndex] - posY;
            if (Math.abs(dx) <= speed && Math.abs(dy) <= speed) {
                posX += dx;
                posY += dy;
                if ((pathFlags[pathIndex] & 1) != 0) {
                    fire();
                }
                pathIndex++;
                return;
            }
            props[8] = Display.angleOf(dx >> 10, dy >> 10);
        } else if (pathX != null) {
            props[8] = 90;
        }
        posX += Display.sinDegrees(props[8]) * speed / 1000;
        posY += Display.cosDegrees(props[8]) * speed / 1000;
    }

    /** A bullet at the plane, 3 pixels a frame on the screen; ground guns' bullets stop at high ground. */
    private void fire() {
        int next = (queueEnd + 1) % 70;
        if (next == queueStart || Player.hitState == 2) {
            return;
        }
        int angle = Display.angleOf(focus.posX - posX >> 10, focus.posY - posY >> 10);
        queueX[queueEnd] = posX;
        queueY[queueEnd] = posY;
        queueVx[queueEnd] = Display.sinDegrees(angle) * 3072 / 1000;
        // Aimed on the screen: the bullet also moves with the camera.
        queueVy[queueEnd] = Display.cosDegrees(angle) * 3072 / 1000 + Stage.cameraY - Stage.cameraYPrev;
        queueSolid[queueEnd] = depth <= 5;
        queueActive[queueEnd] = true;
        queueEnd = (short) next;
    }

    /** Takes damage; shows the health label; at 0 health the enemy explodes. */
    void hit(int damage) {
        if (!canBeHit()) {
            return;
        }
        props[2] -= damage;
        props[11] = 1;
        if (props[2] <= 0) {
            die();
        }
    }

    /** Explodes: the points float up, the kill is counted, the alert counts down, a power-up drops. */
    private void die() {
        props[2] = 0;
        props[0] = 1;
        props[11] = 0;
        props[19] = 10;
        anim.setSequence((short) anim.sequence);
        int kind = props[1];
        int points;
        if (kind == 8 || kind == 19 || kind == 29) {
            Display.killsB++;
            points = 200;
        } else if (kind == 4 || kind == 5) {
            Display.vehicleKills++;
            points = 300;
        } else if (kind == 16 || kind == 17) {
            Display.buildingKills++;
            points = 150;
        } else if (kind == 22 || kind == 24) {
            Display.boatKills++;
            points = 500;
        } else {
            Display.killsA++;
            points = isBoss() ? 1000 : 100;
        }
        if (depth <= 5) {
            Display.groundTargetKills++;
        }
        Player.score(points, posX, posY);
        if (Stage.bossAlert && Stage.alertKillsLeft > 0 && --Stage.alertKillsLeft == 0) {
            Stage.alertTimer = 1;
        }
        if (kind == 28 && Stage.bossIntro) {
            if (++Stage.bossKills >= Stage.bossKillTarget) {
                bossMusic(false);
            }
            Stage.messageId = 150;
        } else if (kind == 12 || kind == 13 || kind == 25) {
            // Its mode ends (or the autopilot to it): the stage goes on in its own mode.
            Player.autoMove = false;
            Player.nextStageMode = 0;
            Stage.stageMode = Stage.stageType;
            Stage.initCamera();
            focus.spriteId = Stage.typeTable[0];
            Display.openPanel(248, 1, 0);
            bossMusic(false);
        }
        if (props[7] > 0) {
            Entity powerUp = new Entity(70, posX, posY, 34, depth, 1);
            powerUp.props[1] = props[7] - 1;
            powerUp.setAnim(props[7] - 1);
            Stage.addEntity(powerUp);
        }
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i].canBeHit()) {
                    children[i].props[0] = 1;
                    children[i].props[19] = 10;
                }
            }
        }
        if (parent == null && typeId == 50) {
            Player.enemiesAlive--;
        }
    }

    void paint(Graphics g) {
        super.paint(g);
        if (overlay != null && props[0] == 0) {
            overlay.setPosition(posX - Stage.cameraX >> 10, posY - Stage.cameraY >> 10);
            overlay.paint(g);
        }
    }

    static void drawBullets(Graphics g) {
        g.setColor(0xFF4040);
        for (int slot = queueStart; slot != queueEnd; slot = (slot + 1) % 70) {
            if (queueActive[slot]) {
                g.fillRect((queueX[slot] - Stage.cameraX >> 10) - 2, (queueY[slot] - Stage.cameraY >> 10) - 2, 4, 4);
            }
        }
    }
}
