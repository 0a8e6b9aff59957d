/*
 * Runs the front end around the flying stages: start-up, the splash, logo and title screens, the
 * menus, the world map, the hangar shop, the medal and records screens, the save record, and the
 * stepped asset loaders. Most screens pair an update method, which reads keys and changes shared
 * Stage, Player and Display fields, with a paint method that draws from those same fields, and
 * screens change through Display.setNextScreen. Each loader is called repeatedly and runs one
 * numbered step per call through the shared loadStep counter, which beginLoading resets, until
 * advanceStep reports that loadStepTarget has been passed. saveGame packs progress into a single
 * byte record, and loadGame or resetGame rebuilds it; totalStars and the medal flags are derived
 * from that record, not stored in it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class GameEngine {
    /**
     * Number of mission slots on the medal screen. Slot s shows stageStars[s + 1], so the 9 slots
     * cover levels 1 to 9 and missionCursor stays within 0..8.
     */
    private static byte missionSlotCount = 9;
    /**
     * Length of medalFlags and newMedals and the number of medal icons. paintMedals breaks its row
     * after medal 6, so the layout expects 14 medals in two rows of seven, and the medal
     * descriptions are texts 215 + medalCursor.
     */
    static byte medalCount = 14;
    /**
     * One byte per medal, non-zero once earned. It is not part of the save record: loadGame and
     * resetGame start it at all zeros, and unlockAchievements sets entries from the stored
     * counters and progress flags.
     */
    private static byte[] medalFlags;
    /**
     * Medals whose condition holds while their medalFlags entry is still zero, filled by
     * collectNewAchievements. It is allocated on first use and cleared on every call.
     */
    static byte[] newMedals;
    /**
     * Seven bytes that are saved and loaded as they are. Medal 8 needs every entry non-zero,
     * together with Stage.lastStageDone.
     */
    static byte[] completedPlanes;
    /**
     * Which block of the medal screen has focus: 0 the rank row, 1 the mission slots, 2 the
     * medals. It wraps from 2 to 0 and from 0 to 2.
     */
    static int medalsSection;
    /**
     * Cursors for sections 1 and 2. Unlike medalsSection they stop at the ends rather than
     * wrapping.
     */
    static int missionCursor;
    static int medalCursor;
    /**
     * Sum of stageStars. Ship purchases compare it with shipRequiredStars, and the medal screen
     * derives the rank shown from it.
     */
    static int totalStars = 0;
    /**
     * Written to and read back from the save record; resetGame sets it to 0.
     */
    private static int saveSlot;
    /**
     * Pixel width of the focused menu label. updateMenuLabel recomputes it whenever the cursor
     * moves or a list menu opens.
     */
    private static int labelWidth;
    /**
     * Number of aboutTextIds entries that layoutTextLines lays out for menu 19. It must not exceed
     * that array's length of 7.
     */
    private static int aboutTextCount = 7;
    /**
     * runBootStep appends one space and the step number on each call, so after steps 0, 1 and 2 it
     * reads " 0 1 2".
     */
    private static String loadTrace;

    static {
        loadTrace = "";
    }

    /**
     * Handles the level map. It moves the selection among the unlocked levels, scrolls the
     * description text, and on confirm starts the chosen level. The selection wraps over
     * 0..maxLevelReached, so with maxLevelReached 3, stepping back from 0 lands on 3. Each change
     * of selection restarts the crosshair animation and recomputes scrolling for text 187 + level
     * at the panel's inner width.
     */
    static void updateWorldMap() {
        // When the cheat property was matched at start-up, mask 512 unlocks every level by raising
        // maxLevelReached to 9, the highest level index the map draws.
        if (Display.cheatEnabled && Display.isKeyPressed(512L)) {
            Stage.maxLevelReached = 9;
        }
        // crosshairStep counts from 0 to 10 and then holds. paintWorldMap uses it as tenths of
        // each crosshair line's length.
        if (crosshairStep < 10) {
            crosshairStep++;
        }
        // Scrolling keeps scrollOffset within 0..textLineCount - linesPerPage, the values
        // setTextScroll computed for the current description.
        if (Display.isKeyRepeating(131076L) && scrollOffset > 0) {
            scrollOffset--;
        }
        if (Display.isKeyRepeating(262400L) && scrollOffset + linesPerPage < textLineCount) {
            scrollOffset++;
        }
        // Mask 32784 decrements the selection and mask 65600 increments it. Each wraps at the ends
        // of 0..maxLevelReached.
        if (Display.isKeyRepeating(32784L)) {
            if (Stage.selectedLevel > 0) {
                Stage.selectedLevel--;
            } else {
                Stage.selectedLevel = Stage.maxLevelReached;
            }
            crosshairStep = 0;
            // The width passed is panel frame 47 minus frame 31 on each side and 8 more pixels,
            // the same box paintWorldMap draws the text in, so the line count matches what is
            // drawn.
            setTextScroll(187 + Stage.selectedLevel, Display.sprites[46].frameWidths[47] - 2 * Display.sprites[46].frameWidths[31] - 8, Display.sprites[46].frameHeights[47]);
        }
        if (Display.isKeyRepeating(65600L)) {
            if (Stage.selectedLevel < Stage.maxLevelReached) {
                Stage.selectedLevel++;
            } else {
                Stage.selectedLevel = 0;
            }
            crosshairStep = 0;
            setTextScroll(187 + Stage.selectedLevel, Display.sprites[46].frameWidths[47] - 2 * Display.sprites[46].frameWidths[31] - 8, Display.sprites[46].frameHeights[47]);
        }
        // Confirm. Level 4 goes straight to the loading screen (80) and skips screen 70. Any other
        // level opens screen 70 with targetShip aimed at the current ship, shopMode 0 and no
        // carousel turn in progress.
        if (Display.isKeyPressed(20512L)) {
            Display.levelRequested = true;
            if (4 == Stage.selectedLevel) {
                Display.setNextScreen(80);
                Device.queueSound(32769);
                Display.resetInput();
            } else {
                Display.setNextScreen(70);
                Stage.targetShip = Stage.playerType;
                Stage.shopMode = 0;
                Stage.carouselTimer = 0;
                updateSoftKeys();
            }
            // levelIndex is set after the branch, so the updateSoftKeys call above still sees the
            // previous levelIndex. updateHangar calls updateSoftKeys again at the end of every
            // call with the new value.
            Stage.levelIndex = Stage.selectedLevel;
        }
        // The back key queues a sound and returns to screen 110.
        if (Display.isKeyPressed(8192L)) {
            Device.queueSound(32769);
            Display.setNextScreen(110);
        }
    }

    /**
     * Draws the map sprite between the title bar and the description panel, a marker for every
     * unlocked level, the selected marker with its crosshair, the scrolling description, the title
     * bar with the level name and stars, and the two soft keys. originX and originY are the
     * selected level's point on the map: the level's frame offset plus the map's top-left corner.
     */
    static void paintWorldMap(Graphics graphics) {
        paintBackground(graphics);
        // The map's top-left is centred horizontally, and vertically in the band between the title
        // bar (10 plus frame 36's height) and the description panel (frame 47), which sits above a
        // soft-key strip of 1.5 times sprite 49 frame 19's height.
        int originX = Display.sprites[48].frameX[0][Stage.selectedLevel] + (Display.screenWidth - Display.sprites[48].frameWidths[0]) / 2;
        int originY = Display.sprites[48].frameY[0][Stage.selectedLevel] + (10 + Display.sprites[46].frameHeights[36] + (Display.screenHeight - 3 * Display.sprites[49].frameHeights[19] / 2
                - Display.sprites[46].frameHeights[47] - (10 + Display.sprites[46].frameHeights[36]) - Display.sprites[48].frameHeights[0]) / 2);
        Display.sprites[48].draw(graphics, 2, originX, originY, 0);
        Display.sprites[48].draw(graphics, 0, (Display.screenWidth - Display.sprites[48].frameWidths[0]) / 2,
                10 + Display.sprites[46].frameHeights[36] + (Display.screenHeight - 3 * Display.sprites[49].frameHeights[19] / 2 - Display.sprites[46].frameHeights[47]
                - (10 + Display.sprites[46].frameHeights[36]) - Display.sprites[48].frameHeights[0]) / 2, 0);
        // Markers are drawn only for levels 0..maxLevelReached; locked levels get none.
        for (int level = 0; level <= Stage.maxLevelReached; level++) {
            int levelX = Display.sprites[48].frameX[0][level] + (Display.screenWidth - Display.sprites[48].frameWidths[0]) / 2;
            int levelY = Display.sprites[48].frameY[0][level] + (10 + Display.sprites[46].frameHeights[36] + (Display.screenHeight - 3 * Display.sprites[49].frameHeights[19] / 2
                    - Display.sprites[46].frameHeights[47] - (10 + Display.sprites[46].frameHeights[36]) - Display.sprites[48].frameHeights[0]) / 2);
            // A level is drawn with frame 5 when it is the newest unlocked level (unless that is
            // level 9 already cleared), or when it is level 0 not yet cleared. All other levels
            // use frame 7. With maxLevelReached 3 and level 0 uncleared, levels 0 and 3 use frame
            // 5 and levels 1 and 2 use frame 7.
            if ((level == Stage.maxLevelReached && (Stage.maxLevelReached != 9 || Stage.maxLevelReached == 9 && !Stage.lastStageDone)) || (level == 0 && !Stage.firstStageDone)) {
                Display.sprites[48].draw(graphics, 5, levelX, levelY, 0);
            } else {
                Display.sprites[48].draw(graphics, 7, levelX, levelY, 0);
            }
        }
        // The selected marker follows the same rule, with frames 4 and 6 in place of 5 and 7.
        if ((Stage.selectedLevel == Stage.maxLevelReached && (Stage.maxLevelReached != 9 || Stage.maxLevelReached == 9 && !Stage.lastStageDone)) || (Stage.selectedLevel == 0 && !Stage.firstStageDone)) {
            Display.sprites[48].draw(graphics, 4, originX, originY, 0);
        } else {
            Display.sprites[48].draw(graphics, 6, originX, originY, 0);
        }
        Display.sprites[48].draw(graphics, 3, originX, originY, 0);
        graphics.setColor(65452);
        // left, right, top and bottom bound marker frame 3 centred on the origin; the fully grown
        // crosshair lines end at these edges.
        int left = originX - Display.sprites[48].frameWidths[3] / 2;
        int right = originX + Display.sprites[48].frameWidths[3] / 2;
        int top = originY - Display.sprites[48].frameHeights[3] / 2;
        int bottom = originY + Display.sprites[48].frameHeights[3] / 2;
        // Crosshair lines grow in over ten frames as crosshairStep runs from 0 to 10. Each frame
        // draws crosshairStep/10 of the distance between the screen edge and the marker.
        graphics.drawLine(0, originY, left * crosshairStep / 10, originY);
        // For the right line, with right at 150, screen width 240 and crosshairStep 5, the line
        // starts at 150 + 90 * 5 / 10 = 195. At step 10 it starts at 150 and touches the marker.
        graphics.drawLine(right + (Display.screenWidth - right) * (10 - crosshairStep) / 10, originY, Display.screenWidth, originY);
        graphics.drawLine(originX, 0, originX, top * crosshairStep / 10);
        graphics.drawLine(originX, bottom + (Display.screenHeight - bottom) * (10 - crosshairStep) / 10, originX, Display.screenHeight);
        Display.sprites[46].draw(graphics, 47, (Display.screenWidth - Display.sprites[46].frameWidths[47]) / 2,
                Display.screenHeight - 3 * Display.sprites[49].frameHeights[19] / 2 - Display.sprites[46].frameHeights[47], 0);
        Device.setFont(1);
        Device.setHighlight(0);
        // The description is text 187 + level, inset by frame 31's width on each side and started
        // scrollOffset lines down.
        Device.drawTextArea(graphics, 187 + Stage.selectedLevel, (Display.screenWidth - Display.sprites[46].frameWidths[47]) / 2 + Display.sprites[46].frameWidths[31],
                Display.screenHeight - 3 * Display.sprites[49].frameHeights[19] / 2 - Display.sprites[46].frameHeights[47], Display.sprites[46].frameWidths[47] - 2 * Display.sprites[46].frameWidths[31] - 8,
                Display.sprites[46].frameHeights[47], scrollOffset, 0);
        // Arrow frames 0 and 1 appear only when there is more text above or below the visible
        // page.
        if (scrollOffset > 0) {
            Display.sprites[46].draw(graphics, 0, (Display.screenWidth - Display.sprites[46].frameWidths[47]) / 2 + Display.sprites[46].frameWidths[47] - 4,
                    Display.screenHeight - 3 * Display.sprites[49].frameHeights[19] / 2 - Display.sprites[46].frameHeights[47], 0);
        }
        if (scrollOffset + linesPerPage < textLineCount) {
            Display.sprites[46].draw(graphics, 1, (Display.screenWidth - Display.sprites[46].frameWidths[47]) / 2 + Display.sprites[46].frameWidths[47] - 4,
                    Display.screenHeight - 3 * Display.sprites[49].frameHeights[19] / 2 - Display.sprites[46].frameHeights[47] + Display.sprites[46].frameHeights[47], 0);
        }
        Display.sprites[46].draw(graphics, 36, (Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2, 10, 0);
        // iconY centres frames 6 and 7 vertically using frame 37's height. The icons sit two icon
        // widths inside each end of the bar.
        int iconY = (Display.sprites[46].frameHeights[37] - Display.sprites[46].frameHeights[6]) / 2;
        Display.sprites[46].draw(graphics, 6, (Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 2 * Display.sprites[46].frameWidths[6], iconY + 10, 0);
        Display.sprites[46].draw(graphics, 7, (Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + Display.sprites[46].frameWidths[37] - 2 * Display.sprites[46].frameWidths[6], iconY + 10, 0);
        // The level name is text 177 + level. The stars string below is placed at screenWidth - 40
        // with anchor 8.
        Device.drawText(graphics, Device.getText(177 + Stage.selectedLevel), 40, 10 + (Display.sprites[46].frameHeights[36] - Device.lineHeight) / 2, 0);
        String stars = "";
        // Each earned star adds two spaces and text 121, so 2 stars give two copies of that text
        // separated by spaces.
        for (int star = 0; star < Stage.stageStars[Stage.selectedLevel]; star++) {
            stars = stars + "  " + Device.getText(121);
        }
        Device.drawText(graphics, stars, Display.screenWidth - 40, 10 + (Display.sprites[46].frameHeights[36] - Device.lineHeight) / 2, 8);
        // Soft keys: frame 11 on side 2 and frame 19 on side 0.
        paintSoftKey(graphics, 2, 11);
        paintSoftKey(graphics, 0, 19);
    }

    /**
     * Picks the hangar's soft-key frames from the current ship's state. The right key is frame 11
     * in every branch. The left key is 15 on level 9 or for an owned ship in shopMode 0. It is 17
     * for an unowned ship whose price 0 is covered by credits and whose star requirement is met,
     * and 16 for an owned ship below level 3 in shopMode 1 whose next upgrade is affordable.
     * Otherwise it is 9.
     */
    private static void updateSoftKeys() {
        if (9 == Stage.levelIndex) {
            leftSoftKeyFrame = 15;
            rightSoftKeyFrame = 11;
            return;
        }
        if (Stage.shipLevels[Stage.playerType] <= 0) {
            // The label shows a buy prompt only when the player can afford the ship and has enough
            // stars. Otherwise it shows the locked label.
            if (Stage.shipPrices[Stage.playerType][0] > Stage.credits || Stage.shipRequiredStars[Stage.playerType] > totalStars) {
                leftSoftKeyFrame = 9;
                rightSoftKeyFrame = 11;
                return;
            } else {
                leftSoftKeyFrame = 17;
                rightSoftKeyFrame = 11;
                return;
            }
        }
        if (Stage.shopMode == 0) {
            leftSoftKeyFrame = 15;
            rightSoftKeyFrame = 11;
        } else if (Stage.shopMode != 1 || Stage.shipLevels[Stage.playerType] >= 3 || Stage.credits < Stage.shipPrices[Stage.playerType][Stage.shipLevels[Stage.playerType]]) {
            leftSoftKeyFrame = 9;
            rightSoftKeyFrame = 11;
        } else {
            rightSoftKeyFrame = 11;
            leftSoftKeyFrame = 16;
        }
    }

    /**
     * Runs the hangar. It finishes carousel turns, then handles confirm (fly, buy or upgrade),
     * carousel turns, the shopMode toggle and back. Confirm, turn and toggle form one else-if
     * chain, so at most one of them acts per call. updateSoftKeys runs last, so the soft keys
     * match the state this call leaves.
     */
    static void updateHangar() {
        // carouselTimer counts down from 5 to 0 during a turn. Only when it reaches 0 does
        // playerType become targetShip, so paintHangar can slide the old arrangement in the frames
        // between. Landing on an unowned ship forces shopMode 0.
        if (Stage.carouselTimer > 0 && --Stage.carouselTimer == 0) {
            Stage.playerType = Stage.targetShip;
            if (Stage.shipLevels[Stage.playerType] <= 0) {
                Stage.shopMode = 0;
            }
        }
        if (Display.isKeyPressed(20512L)) {
            // Level 9 always flies ship 6 at upgrade row 2, whether owned or not. Each movement
            // stat is shifted left by 10 (the scale that cameraX >> 10 undoes), scaled by 12/16
            // and halved; a stat of 8 gives 8192 * 12 / 16 / 2 = 3072. The shield gets 20 added.
            if (9 == Stage.levelIndex) {
                Player.maxSpeed = (Stage.shipStats[6][2][0] << 10) * 12 / 16 / 2;
                Player.acceleration = (Stage.shipStats[6][2][1] << 10) * 12 / 16 / 2;
                Player.turnRate = (Stage.shipStats[6][2][2] << 10) * 12 / 16 / 2;
                Player.shield = Stage.shipStats[6][2][3] + 20;
                Player.firepower = Stage.shipStats[6][2][4];
                Player.fireRate = Stage.shipStats[6][2][5];
                Stage.typeTable[0] = 4;
                Stage.typeTable[1] = 4;
                Display.setNextScreen(80);
                Device.queueSound(32769);
                Display.resetInput();
            } else if (Stage.shopMode == 0 && Stage.shipRequiredStars[Stage.playerType] <= totalStars) {
                // Flying or buying needs shopMode 0 and enough total stars. The stats row is
                // max(0, level - 1): levels 0 and 1 use row 0, level 2 uses row 1 and level 3 uses
                // row 2. Movement stats get the same shift by 10 and 12/16 scale as on level 9,
                // but are not halved.
                if (Stage.shipLevels[Stage.playerType] > 0) {
                    Player.maxSpeed = (Stage.shipStats[Stage.playerType][0 >= Stage.shipLevels[Stage.playerType] - 1 ? 0 : Stage.shipLevels[Stage.playerType] - 1][0] << 10) * 12 / 16;
                    Player.acceleration = (Stage.shipStats[Stage.playerType][0 >= Stage.shipLevels[Stage.playerType] - 1 ? 0 : Stage.shipLevels[Stage.playerType] - 1][1] << 10) * 12 / 16;
                    Player.turnRate = (Stage.shipStats[Stage.playerType][0 >= Stage.shipLevels[Stage.playerType] - 1 ? 0 : Stage.shipLevels[Stage.playerType] - 1][2] << 10) * 12 / 16;
                    // Any wingman present gets the new maxSpeed in props[3], so its value matches
                    // the player's.
                    if (Entity.leftWingman != null) {
                        Entity.leftWingman.props[3] = Player.maxSpeed;
                    }
                    if (Entity.rightWingman != null) {
                        Entity.rightWingman.props[3] = Player.maxSpeed;
                    }
                    Player.shield = Stage.shipStats[Stage.playerType][0 >= Stage.shipLevels[Stage.playerType] - 1 ? 0 : Stage.shipLevels[Stage.playerType] - 1][3] + 20;
                    Player.firepower = Stage.shipStats[Stage.playerType][0 >= Stage.shipLevels[Stage.playerType] - 1 ? 0 : Stage.shipLevels[Stage.playerType] - 1][4];
                    Player.fireRate = Stage.shipStats[Stage.playerType][0 >= Stage.shipLevels[Stage.playerType] - 1 ? 0 : Stage.shipLevels[Stage.playerType] - 1][5];
                    // typeTable[0] and [1] take the chosen ship's entries from Player.shipSprites
                    // and Player.shipImageSlots. Level 9 sets both to 4 instead.
                    Stage.typeTable[0] = Player.shipSprites[Stage.playerType];
                    Stage.typeTable[1] = Player.shipImageSlots[Stage.playerType];
                    Display.setNextScreen(80);
                    Device.queueSound(32769);
                    Display.resetInput();
                } else if (Stage.shipPrices[Stage.playerType][0] <= Stage.credits) {
                    // Unowned ship: buying costs price 0 and sets level 1, but does not start the
                    // level; the next confirm flies it.
                    Stage.credits -= Stage.shipPrices[Stage.playerType][0];
                    Stage.shipLevels[Stage.playerType] = 1;
                }
            } else if (Stage.shopMode == 1 && Stage.shipLevels[Stage.playerType] > 0 && Stage.shipLevels[Stage.playerType] < 3 && Stage.credits >= Stage.shipPrices[Stage.playerType][Stage.shipLevels[Stage.playerType]]) {
                // Upgrade: a ship at level L (1 or 2) pays shipPrices[ship][L]. At level 1 with a
                // price of 500 and 800 credits, credits become 300 and the level becomes 2. Level
                // 3 is the top, since the check needs a level below 3.
                Stage.credits -= Stage.shipPrices[Stage.playerType][Stage.shipLevels[Stage.playerType]];
                Stage.shipLevels[Stage.playerType]++;
            }
        } else if (Stage.shopMode == 0 && Display.isKeyRepeating(32784L) && 9 != Stage.levelIndex) {
            // A turn starts only when none is running (carouselTimer 0). Stepping back wraps from
            // 0 to 6 over the seven ships with a slide of +9 pixels per frame; stepping forward
            // wraps from 6 to 0 with -9.
            if (Stage.carouselTimer == 0) {
                if (--Stage.targetShip < 0) {
                    Stage.targetShip = 6;
                }
                Stage.carouselStep = 9;
                Stage.carouselTimer = 5;
            }
        } else if (Stage.shopMode == 0 && Display.isKeyRepeating(65600L) && 9 != Stage.levelIndex) {
            if (Stage.carouselTimer == 0) {
                if (++Stage.targetShip >= 7) {
                    Stage.targetShip = 0;
                }
                Stage.carouselStep = -9;
                Stage.carouselTimer = 5;
            }
        } else if (Stage.shipLevels[Stage.playerType] > 0 && 9 != Stage.levelIndex) {
            // For an owned ship below level 3, masks 131076 and 262400 toggle shopMode between 0
            // and 1; both directions wrap over the two values. A ship at level 3 is held at
            // shopMode 0, because no upgrade is left to show.
            if (Stage.shipLevels[Stage.playerType] < 3) {
                if (Display.isKeyRepeating(131076L)) {
                    if (--Stage.shopMode < 0) {
                        Stage.shopMode = 1;
                    }
                } else if (Display.isKeyRepeating(262400L) && ++Stage.shopMode > 1) {
                    Stage.shopMode = 0;
                }
            } else {
                Stage.shopMode = 0;
            }
        }
        // Back clears scrollOffset before leaving for screen 60.
        if (Display.isKeyPressed(8192L)) {
            scrollOffset = 0;
            Display.setNextScreen(60);
        }
        updateSoftKeys();
    }

    /**
     * Draws the hangar: background, a five-ship carousel, the title bar with credits and stars,
     * the ship-name panel, the price or requirement text, four stat bars and the soft keys. Each
     * stat bar is made by clipping the full bar frame to a computed width. In shopMode 1 an
     * upgrade bar (frame 9) for the next level is drawn first, so the part that extends beyond the
     * current bar shows the gain. The clip is reset to the full screen before the soft keys.
     */
    static void paintHangar(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        Device.setFont(1);
        graphics.setColor(462609);
        graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        Display.sprites[45].draw(graphics, 0, Display.screenWidth, 0, 0);
        int offsetX = 0;
        int offsetY = 0;
        // During a turn the whole carousel slides diagonally by (5 - carouselTimer) *
        // carouselStep. With a step of 9, the offsets run 0, 9, 18, 27, 36 as the timer goes from
        // 5 to 1.
        if (Stage.carouselTimer > 0) {
            offsetX = offsetY = (5 - Stage.carouselTimer) * Stage.carouselStep;
        }
        // The carousel is drawn everywhere except level 9. Frame 8 over any ship marks one whose
        // required stars exceed totalStars.
        if (9 != Stage.levelIndex) {
            // The ship two places back is drawn only while the offset is positive, with palette 1.
            if (offsetX > 0) {
                Display.sprites[44].setPalette(1);
                int farPrevious;
                // Index arithmetic wraps modulo 7. For playerType 1, 1 - 2 = -1 gives 6; for
                // playerType 0, -2 gives 5.
                if (Stage.playerType - 2 == -1) {
                    farPrevious = 6;
                } else if (Stage.playerType - 2 < -1) {
                    farPrevious = 5;
                } else {
                    farPrevious = Stage.playerType - 2;
                }
                // The slots run along a diagonal 45 pixels apart: x from screenWidth - 178 to
                // screenWidth + 2, and y from 2 to 182. The current ship sits at (screenWidth -
                // 88, 92).
                Display.sprites[44].draw(graphics, farPrevious, Display.screenWidth - 88 - 90 + offsetX, offsetX + 2, 0);
                if (Stage.shipRequiredStars[farPrevious] > totalStars) {
                    Display.sprites[44].draw(graphics, 8, Display.screenWidth - 88 - 90 + offsetX, offsetX + 2, 0);
                }
            }
            int previous = Stage.playerType - 1 >= 0 ? Stage.playerType - 1 : 6;
            // On the last frame of a turn (carouselTimer 1), the ship about to become current
            // takes palette 0 and the current one takes palette 1, so the highlight moves one
            // frame before playerType changes.
            if (Stage.carouselTimer > 0 && Stage.carouselTimer < 2 && Stage.targetShip == previous) {
                Display.sprites[44].setPalette(0);
            } else {
                Display.sprites[44].setPalette(1);
            }
            Display.sprites[44].draw(graphics, previous, Display.screenWidth - 88 - 45 + offsetX, offsetY + 47, 0);
            if (Stage.shipRequiredStars[previous] > totalStars) {
                Display.sprites[44].draw(graphics, 8, Display.screenWidth - 88 - 45 + offsetX, offsetY + 47, 0);
            }
            if (Stage.carouselTimer > 0 && Stage.carouselTimer < 2 && Stage.targetShip != Stage.playerType) {
                Display.sprites[44].setPalette(1);
            } else {
                Display.sprites[44].setPalette(0);
            }
            Display.sprites[44].draw(graphics, Stage.playerType, Display.screenWidth - 88 + offsetX, offsetY + 92, 0);
            if (Stage.shipRequiredStars[Stage.playerType] > totalStars) {
                Display.sprites[44].draw(graphics, 8, Display.screenWidth - 88 + offsetX, offsetY + 92, 0);
            }
            // Forward neighbour, wrapping from 6 to 0.
            int next = Stage.playerType + 1 >= 7 ? 0 : Stage.playerType + 1;
            if (Stage.carouselTimer > 0 && Stage.carouselTimer < 2 && Stage.targetShip == next) {
                Display.sprites[44].setPalette(0);
            } else {
                Display.sprites[44].setPalette(1);
            }
            Display.sprites[44].draw(graphics, next, Display.screenWidth - 88 + 45 + offsetX, offsetY + 137, 0);
            if (Stage.shipRequiredStars[next] > totalStars) {
                Display.sprites[44].draw(graphics, 8, Display.screenWidth - 88 + 45 + offsetX, offsetY + 137, 0);
            }
            Display.sprites[44].setPalette(1);
            int farNext;
            // For playerType 5, 5 + 2 = 7 gives 0; for playerType 6, 8 gives 1.
            if (Stage.playerType + 2 == 7) {
                farNext = 0;
            } else if (Stage.playerType + 2 > 7) {
                farNext = 1;
            } else {
                farNext = Stage.playerType + 2;
            }
            Display.sprites[44].draw(graphics, farNext, Display.screenWidth - 88 + 90 + offsetX, offsetY + 182, 0);
            if (Stage.shipRequiredStars[farNext] > totalStars) {
                Display.sprites[44].draw(graphics, 8, Display.screenWidth - 88 + 90 + offsetX, offsetY + 182, 0);
            }
        } else {
            // Level 9 shows only frame 7 of the ship sprite, in the centre slot, with no carousel.
            Display.sprites[44].setPalette(0);
            Display.sprites[44].draw(graphics, 7, Display.screenWidth - 88 + offsetX, offsetY + 92, 0);
        }
        // Every lower panel is placed up from the bottom. screenHeight - h46 - h43 - h38 - h0 - 16
        // is the top of the ship-name panel (frame 39 or 40), and the stats panel (frame 43) sits
        // h38 + 4 below it.
        int panelX = (Display.screenWidth - Display.sprites[46].frameWidth(36)) / 2;
        Display.sprites[46].draw(graphics, 36, panelX, 8, 0);
        if (9 != Stage.levelIndex) {
            Display.sprites[46].draw(graphics, 39, panelX,
                    Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16, 0);
            int iconY = (Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(6)) / 2;
            Display.sprites[46].draw(graphics, 6, panelX + 2 * Display.sprites[46].frameWidth(6),
                    Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16 + iconY, 0);
            Display.sprites[46].draw(graphics, 7, panelX + Display.sprites[46].frameWidth(38) - 2 * Display.sprites[46].frameWidth(6),
                    Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16 + iconY, 0);
        } else {
            Display.sprites[46].draw(graphics, 39, panelX,
                    Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16, 0);
        }
        Display.sprites[46].draw(graphics, 43, panelX,
                Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16 + Display.sprites[46].frameHeight(38)
                + 4, 0);
        // Frame 46 at the bottom appears when something can be bought: an unowned ship in shopMode
        // 0, or an owned ship below level 3 in shopMode 1.
        if (9 != Stage.levelIndex && (Stage.shopMode == 0 && Stage.shipLevels[Stage.playerType] <= 0 || Stage.shopMode == 1 && Stage.shipLevels[Stage.playerType] < 3)) {
            Display.sprites[46].draw(graphics, 46, (Display.screenWidth - Display.sprites[46].frameWidth(46)) / 2, Display.screenHeight - Display.sprites[46].frameHeight(46) - 4, 0);
        }
        // Arrow frames 1 and 0, below and above the panels, appear only when shopMode can be
        // toggled, that is for an owned ship below level 3.
        if (Stage.shipLevels[Stage.playerType] > 0 && Stage.shipLevels[Stage.playerType] < 3 && 9 != Stage.levelIndex) {
            Display.sprites[46].draw(graphics, 1, Display.sprites[46].frameWidth(41) / 2 + Display.sprites[46].frameWidth(0),
                    Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16
                    + Display.sprites[46].frameHeight(38) + 4 + Display.sprites[46].frameHeight(43) + Display.sprites[46].frameHeight(0) + 4, 0);
            Display.sprites[46].draw(graphics, 0, Display.sprites[46].frameWidth(41) / 2 + Display.sprites[46].frameWidth(0),
                    Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16
                    - Display.sprites[46].frameHeight(0) - 4, 0);
        }
        int currentSpeed;
        int currentArmour;
        short currentFirepower;
        short currentFireRate;
        // Current stats use the same max(0, level - 1) row as updateHangar. Speed is the sum of
        // the three movement stats, the same sum the upgrade speed bar uses.
        if (9 != Stage.levelIndex) {
            currentSpeed = Stage.shipStats[Stage.playerType][0 >= Stage.shipLevels[Stage.playerType] - 1 ? 0 : Stage.shipLevels[Stage.playerType] - 1][0]
                    + Stage.shipStats[Stage.playerType][0 >= Stage.shipLevels[Stage.playerType] - 1 ? 0 : Stage.shipLevels[Stage.playerType] - 1][1]
                    + Stage.shipStats[Stage.playerType][0 >= Stage.shipLevels[Stage.playerType] - 1 ? 0 : Stage.shipLevels[Stage.playerType] - 1][2];
            currentArmour = Stage.shipStats[Stage.playerType][0 >= Stage.shipLevels[Stage.playerType] - 1 ? 0 : Stage.shipLevels[Stage.playerType] - 1][3];
            currentFirepower = Stage.shipStats[Stage.playerType][0 >= Stage.shipLevels[Stage.playerType] - 1 ? 0 : Stage.shipLevels[Stage.playerType] - 1][4];
            currentFireRate = Stage.shipStats[Stage.playerType][0 >= Stage.shipLevels[Stage.playerType] - 1 ? 0 : Stage.shipLevels[Stage.playerType] - 1][5];
        } else {
            // Level 9 shows the same converted and halved movement values that updateHangar
            // assigns to Player, and the shield with 20 added.
            currentSpeed = (Stage.shipStats[6][2][0] << 10) * 12 / 16 / 2 + (Stage.shipStats[6][2][1] << 10) * 12 / 16 / 2
                    + (Stage.shipStats[6][2][2] << 10) * 12 / 16 / 2;
            currentArmour = Stage.shipStats[6][2][3] + 20;
            currentFirepower = Stage.shipStats[6][2][4];
            currentFireRate = Stage.shipStats[6][2][5];
        }
        graphics.setColor(16711680);
        // In shopMode 0 an unowned ship shows its star requirement (text 120 and the number) only
        // while it is unmet, then the price line: text 116, the price and text 119.
        if (Stage.shopMode == 0) {
            Device.setHighlight(0);
            Display.sprites[46].draw(graphics, 40, panelX,
                    Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16, 0);
            if (Stage.shipLevels[Stage.playerType] <= 0 && 9 != Stage.levelIndex) {
                if (Stage.shipRequiredStars[Stage.playerType] > totalStars) {
                    Device.drawText(graphics, Device.getText(120) + " " + Stage.shipRequiredStars[Stage.playerType], 70,
                            Display.screenHeight - 2 * Device.lineHeight - 4 - 2, 0);
                }
                Device.drawTextById(graphics, 116, 70, Display.screenHeight - 2 * Device.lineHeight - 4 - 2 + Device.lineHeight, 0);
                Device.drawText(graphics, " " + Stage.shipPrices[Stage.playerType][0] + " " + Device.getText(119),
                        70 + Device.textWidthOf(116), Display.screenHeight - 2 * Device.lineHeight - 4 - 2 + Device.lineHeight, 0);
            }
        } else {
            Device.setHighlight(0);
            // In shopMode 1 below level 3, the upgrade line is text 122 + (level - 1), so level 1
            // uses 122 and level 2 uses 123, followed by the price of the next level.
            if (Stage.shopMode == 1 && Stage.shipLevels[Stage.playerType] < 3) {
                Device.drawTextById(graphics, 122 + (Stage.shipLevels[Stage.playerType] - 1), 70, Display.screenHeight - 2 * Device.lineHeight - 4 - 2, 0);
                Device.drawTextById(graphics, 116, 70, Display.screenHeight - 2 * Device.lineHeight - 4 - 2 + Device.lineHeight, 0);
                Device.drawText(graphics, " " + Stage.shipPrices[Stage.playerType][Stage.shipLevels[Stage.playerType]] + " " + Device.getText(119),
                        70 + Device.textWidthOf(116), Display.screenHeight - 2 * Device.lineHeight - 4 - 2 + Device.lineHeight, 0);
            }
        }
        // The ship name is highlighted in shopMode 0 and plain in shopMode 1.
        if (Stage.shopMode == 0) {
            Device.setHighlight(1);
        } else {
            Device.setHighlight(0);
        }
        if (9 != Stage.levelIndex) {
            // Ship names are texts 108 + ship; level 9 shows text 115.
            Device.drawTextById(graphics, 108 + Stage.playerType, panelX + Display.sprites[46].frameWidth(38) / 2,
                    Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16
                    + (Display.sprites[46].frameHeight(38) - Device.lineHeight) / 2, 17);
        } else {
            Device.drawTextById(graphics, 115, panelX + Display.sprites[46].frameWidth(38) / 2,
                    Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16
                    + (Display.sprites[46].frameHeight(38) - Device.lineHeight) / 2, 17);
        }
        Device.setHighlight(0);
        // Title bar: text 117 and the credits at x 20, then text 121 with a colon at x 150 and
        // totalStars after it.
        Device.drawTextById(graphics, 117, 20, 8 + (Display.sprites[46].frameHeight(36) - Device.lineHeight) / 2, 0);
        Device.drawText(graphics, " " + Stage.credits, 20 + Device.textWidthOf(117),
                8 + (Display.sprites[46].frameHeight(36) - Device.lineHeight) / 2, 0);
        Device.drawText(graphics, " " + Device.getText(121) + " " + ":", 150,
                8 + (Display.sprites[46].frameHeight(36) - Device.lineHeight) / 2, 0);
        Device.drawText(graphics, "   " + totalStars, 150 + Device.textWidthOf(121) + Device.textWidth("  "),
                8 + (Display.sprites[46].frameHeight(36) - Device.lineHeight) / 2, 0);
        graphics.setColor(255);
        // each stat bar: the upgraded value (frame 9) behind the current value (frame 8)
        if (Stage.shopMode == 1) {
            Device.setHighlight(1);
            graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
            // Frame 45 is drawn at the bar's position before any fill, and frame 44 over the stats
            // panel, in shopMode 1 only.
            Display.sprites[46].draw(graphics, 45, 7,
                    Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16
                    + Display.sprites[46].frameHeight(38) + 4 + 22, 0);
            Display.sprites[46].draw(graphics, 44, panelX,
                    Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16
                    + Display.sprites[46].frameHeight(38) + 4, 0);
            if (Stage.shipLevels[Stage.playerType] < 3 && Stage.credits >= Stage.shipPrices[Stage.playerType][Stage.shipLevels[Stage.playerType]]) {
                int upgradeSpeed = Stage.shipStats[Stage.playerType][Stage.shipLevels[Stage.playerType]][0] + Stage.shipStats[Stage.playerType][Stage.shipLevels[Stage.playerType]][1] + Stage.shipStats[Stage.playerType][Stage.shipLevels[Stage.playerType]][2];
                // The upgrade bar reads row shipLevels[ship], the row of the level being bought,
                // and is drawn only when that upgrade is affordable.
                int upgradeSpeedBarWidth = (Display.sprites[46].frameWidth(8) + 2 * Display.sprites[46].frameWidth(8) * (upgradeSpeed - Stage.minSpeed) / (1 >= Stage.maxSpeed - Stage.minSpeed ? 1 : Stage.maxSpeed - Stage.minSpeed)) / 3;
                // Clipping to the bar width and then drawing the whole frame shows only the bar's
                // left part.
                graphics.setClip(7,
                        Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16
                        + Display.sprites[46].frameHeight(38) + 4 + 22, upgradeSpeedBarWidth, Display.sprites[46].frameWidth(8));
                Display.sprites[46].draw(graphics, 9, 7,
                        Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16
                        + Display.sprites[46].frameHeight(38) + 4 + 22, 0);
            }
        }
        graphics.setColor(255);
        // Each stat row sits 25 pixels below the previous one. Labels 124 to 127 sit one line
        // above their bars, which lie 22, 47, 72 and 97 pixels below the stats panel top.
        Device.drawTextById(graphics, 124, 16,
                Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16 + Display.sprites[46].frameHeight(38)
                + 4 + 22 - Device.lineHeight - 1, 0);
        // A bar runs from a third of frame 8's width at the minimum to the full width at the
        // maximum: (w + 2w(v - min) / range) / 3, with range at least 1. For w 90, min 10, max 40
        // and v 25: 2 * 90 * 15 / 30 = 90, and (90 + 90) / 3 = 60.
        int speedBarWidth = (Display.sprites[46].frameWidth(8) + 2 * Display.sprites[46].frameWidth(8) * (currentSpeed - Stage.minSpeed) / (1 >= Stage.maxSpeed - Stage.minSpeed ? 1 : Stage.maxSpeed - Stage.minSpeed)) / 3;
        graphics.setClip(7,
                Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16 + Display.sprites[46].frameHeight(38)
                + 4 + 22, speedBarWidth, Display.sprites[46].frameWidth(8));
        Display.sprites[46].draw(graphics, 8, 7,
                Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16 + Display.sprites[46].frameHeight(38)
                + 4 + 22, 0);
        Device.setHighlight(0);
        if (Stage.shopMode == 1) {
            Device.setHighlight(1);
            graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
            Display.sprites[46].draw(graphics, 45, 7,
                    Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16
                    + Display.sprites[46].frameHeight(38) + 4 + 22 + 25, 0);
            if (Stage.shipLevels[Stage.playerType] < 3 && Stage.credits >= Stage.shipPrices[Stage.playerType][Stage.shipLevels[Stage.playerType]]) {
                short upgradeArmour = Stage.shipStats[Stage.playerType][Stage.shipLevels[Stage.playerType]][3];
                int upgradeArmourBarWidth = (Display.sprites[46].frameWidth(8) + 2 * Display.sprites[46].frameWidth(8) * (upgradeArmour - Stage.minShield) / (1 >= Stage.maxShield - Stage.minShield ? 1 : Stage.maxShield - Stage.minShield)) / 3;
                graphics.setClip(7,
                        Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16
                        + Display.sprites[46].frameHeight(38) + 4 + 22 + 25, upgradeArmourBarWidth, Display.sprites[46].frameWidth(8));
                Display.sprites[46].draw(graphics, 9, 7,
                        Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16
                        + Display.sprites[46].frameHeight(38) + 4 + 22 + 25, 0);
            }
        }
        graphics.setColor(255);
        Device.drawTextById(graphics, 125, 16,
                Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16 + Display.sprites[46].frameHeight(38)
                + 4 + 22 - Device.lineHeight - 1 + 25, 0);
        // Armour uses the minShield..maxShield range, firepower minPower..maxPower and fire rate
        // minRate..maxRate, each with the same formula and clip.
        int armourBarWidth = (Display.sprites[46].frameWidth(8) + 2 * Display.sprites[46].frameWidth(8) * (currentArmour - Stage.minShield) / (1 >= Stage.maxShield - Stage.minShield ? 1 : Stage.maxShield - Stage.minShield)) / 3;
        graphics.setClip(7,
                Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16 + Display.sprites[46].frameHeight(38)
                + 4 + 22 + 25, armourBarWidth, Display.sprites[46].frameWidth(8));
        Display.sprites[46].draw(graphics, 8, 7,
                Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16 + Display.sprites[46].frameHeight(38)
                + 4 + 22 + 25, 0);
        Device.setHighlight(0);
        if (Stage.shopMode == 1) {
            Device.setHighlight(1);
            graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
            Display.sprites[46].draw(graphics, 45, 7,
                    Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16
                    + Display.sprites[46].frameHeight(38) + 4 + 22 + 50, 0);
            if (Stage.shipLevels[Stage.playerType] < 3 && Stage.credits >= Stage.shipPrices[Stage.playerType][Stage.shipLevels[Stage.playerType]]) {
                short upgradeFirepower = Stage.shipStats[Stage.playerType][Stage.shipLevels[Stage.playerType]][4];
                int upgradeFirepowerBarWidth = (Display.sprites[46].frameWidth(8) + 2 * Display.sprites[46].frameWidth(8) * (upgradeFirepower - Stage.minPower) / (1 >= Stage.maxPower - Stage.minPower ? 1 : Stage.maxPower - Stage.minPower)) / 3;
                graphics.setClip(7,
                        Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16
                        + Display.sprites[46].frameHeight(38) + 4 + 22 + 50, upgradeFirepowerBarWidth, Display.sprites[46].frameWidth(8));
                Display.sprites[46].draw(graphics, 9, 7,
                        Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16
                        + Display.sprites[46].frameHeight(38) + 4 + 22 + 50, 0);
            }
        }
        graphics.setColor(255);
        Device.drawTextById(graphics, 126, 16,
                Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16 + Display.sprites[46].frameHeight(38)
                + 4 + 22 - Device.lineHeight - 1 + 50, 0);
        int firepowerBarWidth = (Display.sprites[46].frameWidth(8) + 2 * Display.sprites[46].frameWidth(8) * (currentFirepower - Stage.minPower) / (1 >= Stage.maxPower - Stage.minPower ? 1 : Stage.maxPower - Stage.minPower)) / 3;
        graphics.setClip(7,
                Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16 + Display.sprites[46].frameHeight(38)
                + 4 + 22 + 50, firepowerBarWidth, Display.sprites[46].frameWidth(8));
        Display.sprites[46].draw(graphics, 8, 7,
                Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16 + Display.sprites[46].frameHeight(38)
                + 4 + 22 + 50, 0);
        Device.setHighlight(0);
        if (Stage.shopMode == 1) {
            Device.setHighlight(1);
            graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
            Display.sprites[46].draw(graphics, 45, 7,
                    Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16
                    + Display.sprites[46].frameHeight(38) + 4 + 22 + 75, 0);
            if (Stage.shipLevels[Stage.playerType] < 3 && Stage.credits >= Stage.shipPrices[Stage.playerType][Stage.shipLevels[Stage.playerType]]) {
                short upgradeFireRate = Stage.shipStats[Stage.playerType][Stage.shipLevels[Stage.playerType]][5];
                int upgradeFireRateBarWidth = (Display.sprites[46].frameWidth(8) + 2 * Display.sprites[46].frameWidth(8) * (upgradeFireRate - Stage.minRate) / (1 >= Stage.maxRate - Stage.minRate ? 1 : Stage.maxRate - Stage.minRate)) / 3;
                graphics.setClip(7,
                        Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16
                        + Display.sprites[46].frameHeight(38) + 4 + 22 + 75, upgradeFireRateBarWidth, Display.sprites[46].frameWidth(8));
                Display.sprites[46].draw(graphics, 9, 7,
                        Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16
                        + Display.sprites[46].frameHeight(38) + 4 + 22 + 75, 0);
            }
        }
        Device.drawTextById(graphics, 127, 16,
                Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16 + Display.sprites[46].frameHeight(38)
                + 4 + 22 - Device.lineHeight - 1 + 75, 0);
        int fireRateBarWidth = (Display.sprites[46].frameWidth(8) + 2 * Display.sprites[46].frameWidth(8) * (currentFireRate - Stage.minRate) / (1 >= Stage.maxRate - Stage.minRate ? 1 : Stage.maxRate - Stage.minRate)) / 3;
        graphics.setClip(7,
                Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16 + Display.sprites[46].frameHeight(38)
                + 4 + 22 + 75, fireRateBarWidth, Display.sprites[46].frameWidth(8));
        Display.sprites[46].draw(graphics, 8, 7,
                Display.screenHeight - Display.sprites[46].frameHeight(46) - Display.sprites[46].frameHeight(43) - Display.sprites[46].frameHeight(38) - Display.sprites[46].frameHeight(0) - 16 + Display.sprites[46].frameHeight(38)
                + 4 + 22 + 75, 0);
        // Resets the clip left by the last bar so the soft keys are drawn in full.
        graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        paintSoftKey(graphics, 0, leftSoftKeyFrame);
        paintSoftKey(graphics, 2, rightSoftKeyFrame);
    }

    /**
     * Prepares scrolling for one text drawn in a box of the given size. It counts the text's
     * wrapped lines at that width, fits whole lines into the height, and returns to the top. A
     * height of 50 with 12-pixel lines gives 4 lines per page. It reads Device.lineHeight for
     * whichever font is currently selected.
     */
    static void setTextScroll(int textId, int width, int height) {
        textLineCount = Device.countLines(textId, width);
        linesPerPage = height / Device.lineHeight;
        scrollOffset = 0;
    }

    /**
     * Timer shared by the splash, logo and title screens. Each screen's init or finish sets the
     * value the next one counts from.
     */
    private static int splashTimer;
    /**
     * One 64 x 64 tile of ARGB pixels, all of one colour. It is allocated on the first paint and
     * dropped when the splash ends.
     */
    private static int[] pixelBuffer;
    /**
     * Colour last written into pixelBuffer. -1 forces a refill, since paintSplash caps alpha at
     * 254 and so never builds that value.
     */
    private static int lastFillColor;

    /**
     * Starts the splash: an animation on sprite 41 centred on screen, the timer at 595 and the
     * fill cache invalidated.
     */
    public static void initSplash() {
        (Display.splashAnim = new Animation(Display.sprites[41])).setSequence((short) 0);
        Display.splashAnim.setPosition(Display.screenWidth >> 1, Display.screenHeight >> 1);
        splashTimer = 595;
        lastFillColor = -1;
    }

    /**
     * Counts splashTimer down by 10 per call; from 595 it goes negative on the 60th call (595 -
     * 600 = -5). The tile buffer and splash sprite are then released, the timer reset for reuse,
     * and screen 40 requested.
     */
    public static void updateSplash() {
        boolean finished = false;
        if ((splashTimer -= 10) < 0) {
            pixelBuffer = null;
            splashTimer = 595;
            lastFillColor = -1;
            finished = true;
        }
        if (finished) {
            Display.splashAnim = null;
            Display.sprites[41] = null;
            Display.setNextScreen(40);
        }
    }

    /**
     * Draws the splash animation on white, then lays a white fade over the area of sprite 41 frame
     * 0. The timer's place in a 300-long period sets the alpha: in odd periods alpha is timer %
     * 300, in even periods it is 300 minus that, capped at 254. From 595 this gives 254, falling
     * to 145 at 445 and 5 at 305, then 5 at 295, rising back to 254 by the end.
     */
    public static void paintSplash(Graphics graphics) {
        if (Display.splashAnim != null) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
            Display.splashAnim.paint(graphics);
            boolean rising = (splashTimer / 300 & 1) == 0;
            int alpha = splashTimer % 300;
            if (rising) {
                alpha = 300 - alpha;
            }
            if (alpha > 254) {
                alpha = 254;
            }
            // Alpha goes in the top byte over white RGB; drawRGB with processAlpha true blends the
            // tile over what is already drawn.
            int fillColor = alpha << 24 | 0xffffff;
            // The animation position is shifted right by 10 to pixels, and frame 0's offsets turn
            // it into the frame's top-left corner.
            int left = (Display.splashAnim.posX >> 10) - Display.splashAnim.sprite.frameOffset(0);
            int top = (Display.splashAnim.posY >> 10) - Display.splashAnim.sprite.frameOffsetY(0);
            short width = Display.sprites[41].frameWidths[0];
            short height = Display.sprites[41].frameHeights[0];
            if (pixelBuffer == null) {
                // 4096 ints make one 64 x 64 tile, drawn with a scan length of 64.
                pixelBuffer = new int[4096];
                lastFillColor = -1;
            }
            // The buffer is refilled only when the alpha changes, which saves 4096 writes on
            // frames that keep the same colour.
            if (lastFillColor != fillColor) {
                for (int pixel = 0; pixel < 4096; pixel++) {
                    pixelBuffer[pixel] = fillColor;
                }
                lastFillColor = fillColor;
            }
            // the fading overlay is drawn in 64x64 tiles from one shared buffer
            int columns = width / 64 + 1;
            int rows = height / 64 + 1;
            int tileX = left;
            int tileWidth = 64;
            for (int column = 0; column < columns; column++) {
                // The last column and row are trimmed to end at the sprite's edge; a width of 150
                // gives tiles of 64, 64 and 22.
                if (left + width < tileX + tileWidth) {
                    tileWidth = left + width - tileX;
                }
                int tileY = top;
                int tileHeight = 64;
                for (int row = 0; row < rows; row++) {
                    if (top + height < tileY + tileHeight) {
                        tileHeight = top + height - tileY;
                    }
                    graphics.drawRGB(pixelBuffer, 0, 64, tileX, tileY, tileWidth, tileHeight, true);
                    tileY += 64;
                }
                tileX += 64;
            }
        }
    }

    /**
     * Starts the logo screen on sprite 47 and sets splashTimer to 595, so updateLogo counts up
     * from there to past 3000.
     */
    public static void initLogo() {
        (Display.logoAnim = new Animation(Display.sprites[47])).setSequence((short) 0);
        Display.logoAnim.setPosition(Display.screenWidth >> 1, Display.screenHeight >> 1);
        splashTimer = 595;
        lastFillColor = -1;
    }

    /**
     * Adds elapsed to splashTimer on each call and finishes once the total passes 3000, then
     * releases sprite 47 and requests screen 40. A timer of 0 is first moved to 1 without adding
     * elapsed. On finishing, the timer is left at 0.
     */
    public static void updateLogo(long elapsed) {
        boolean finished = false;
        if (splashTimer == 0) {
            splashTimer = 1;
        } else {
            splashTimer = (int) (splashTimer + elapsed);
        }
        if (splashTimer > 3000) {
            splashTimer = 0;
            finished = true;
        }
        if (finished) {
            Display.logoAnim = null;
            Display.sprites[47] = null;
            Display.setNextScreen(40);
        }
    }

    /**
     * Draws the logo animation centred on a solid colour, with sprite 47 frame 1 centred at the
     * top. The animation is repositioned to the screen centre on every paint.
     */
    static void paintLogo(Graphics graphics) {
        if (Display.logoAnim != null) {
            graphics.setColor(2652328);
            graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
            Display.logoAnim.setPosition(Display.screenWidth >> 1, Display.screenHeight >> 1);
            Display.logoAnim.paint(graphics);
            Display.sprites[47].draw(graphics, 1, (Display.screenWidth - Display.sprites[47].frameWidths[1]) / 2, 0, 0);
        }
    }

    /**
     * Loads sprite 47 afresh: its data from the "s" group first, then its image from the "i" group
     * into the same Sprite. It then starts the title animation at the screen centre.
     */
    public static void initTitle() {
        ResourcePack.openResource("s", Device.spriteGroup);
        byte[] spriteData = ResourcePack.readResource(47);
        Display.sprites[47] = new Sprite();
        Display.sprites[47].load(spriteData, 0);
        ResourcePack.closeResource();
        ResourcePack.openResource("i", Device.imageGroup);
        byte[] imageData = ResourcePack.readResource(47);
        Display.sprites[47].loadImage(imageData);
        ResourcePack.closeResource();
        (Display.titleAnim = new Animation(Display.sprites[47])).setSequence((short) 0);
        Display.titleAnim.setPosition(Display.screenWidth >> 1, Display.screenHeight >> 1);
    }

    /**
     * Advances the title animation and counts splashTimer up the same way as updateLogo. initTitle
     * does not set the timer, so counting continues from whatever value is there; a 0 left by a
     * finished count starts it at 1. Past 3000 it frees sprite 47, opens menu 2 and plays sound
     * 32773 with -1.
     */
    public static void updateTitle(long elapsed) {
        Display.titleAnim.update();
        boolean finished = false;
        if (splashTimer == 0) {
            splashTimer = 1;
        } else {
            splashTimer = (int) (splashTimer + elapsed);
        }
        if (splashTimer > 3000) {
            splashTimer = 0;
            finished = true;
        }
        if (finished) {
            Display.titleAnim = null;
            Display.sprites[47] = null;
            openMenu(2);
            Device.playSound(32773, -1);
        }
    }

    /**
     * Draws the title the same way as paintLogo, then leaves font 2 selected without highlight.
     */
    static void paintTitle(Graphics graphics) {
        if (Display.titleAnim != null) {
            graphics.setColor(2652328);
            graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
            Display.titleAnim.setPosition(Display.screenWidth >> 1, Display.screenHeight >> 1);
            Display.titleAnim.paint(graphics);
            Display.sprites[47].draw(graphics, 1, (Display.screenWidth - Display.sprites[47].frameWidths[1]) / 2, 0, 0);
        }
        Device.setFont(2);
        Device.setHighlight(0);
    }

    /**
     * Steps soundMode over 0..3 in the given direction and repeats while it lands on 2 or 3. From
     * 0 forward it tries 1 and stops; from 1 forward it passes 2 and 3 and stops at 0.
     * applySoundMode then applies the result.
     */
    private static void stepSoundMode(boolean forward) {
        boolean done = false;
        // modes 2 and 3 are skipped
        while (!done) {
            if (forward) {
                if (++soundMode > 3) {
                    soundMode = 0;
                }
            } else if (--soundMode < 0) {
                soundMode = 3;
            }
            done = true;
            if (soundMode == 2) {
                done = false;
            }
            if (soundMode == 3) {
                done = false;
            }
        }
        applySoundMode();
    }

    /**
     * Turns soundMode into the music option's label (94 for mode 0, 95 to 97 for modes 1 to 3) and
     * into two Device.setMusic flags: the first for modes 1 and 3, the second for modes 2 and 3.
     * Music is started here only in mode 1, off screens 10 and 90, with no pause menu showing, and
     * not on screen 50 while menu 1 is open.
     */
    private static void applySoundMode() {
        if (soundMode == 1) {
            musicSettingTextId = 95;
        } else if (soundMode == 2) {
            musicSettingTextId = 96;
        } else if (soundMode == 3) {
            musicSettingTextId = 97;
        } else {
            musicSettingTextId = 94;
        }
        Device.setMusic(soundMode == 1 || soundMode == 3, soundMode == 2 || soundMode == 3);
        if (Display.screenId != 10 && Display.screenId != 90 && !pauseMenuShown && (Display.screenId != 50 || currentMenuId != 1) && soundMode != 2 && soundMode == 1) {
            Device.playSound(32773, -1);
        }
    }

    /**
     * Flips the sound flag and restarts sound when the flag becomes on.
     */
    private static void toggleSound() {
        Device.setSoundOn(!Device.isSoundOn());
        if (Device.isSoundOn()) {
            Device.restartSound();
        }
    }

    /**
     * Serialises progress into a 72-byte record for Device.writeState: three setting bytes,
     * credits, ten counter ints, the streak byte, seven completedPlanes bytes, the maxLevelReached
     * and playerType ints, three flag bytes, two bytes of packed ship levels and one int of packed
     * stars. loadGame reads the fields in exactly this order, so the two must change together. An
     * exception anywhere closes the stream and returns, so a failure before the last field means
     * writeState is not called.
     */
    public static void saveGame(boolean onExit) {
        // Saving on exit is skipped on screen 50 while menu 1 is showing.
        if (Display.saveEnabled && (!onExit || Display.screenId != 50 || currentMenuId != 1)) {
            DataOutputStream stream = null;
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                (stream = new DataOutputStream(buffer)).writeByte(soundMode);
                stream.writeByte(Device.isSoundOn() ? 1 : 0);
                stream.writeByte(saveSlot);
                stream.writeInt(Stage.credits);
                stream.writeInt(Display.totalAircraft);
                stream.writeInt(Display.totalVehicles);
                stream.writeInt(Display.totalBuildings);
                stream.writeInt(Display.totalBoats);
                stream.writeInt(Display.totalBombsDropped);
                stream.writeInt(Display.totalPowerUps);
                stream.writeInt(Display.totalGroundTargets);
                stream.writeInt(Display.totalMarkers);
                stream.writeInt(Display.missionsFlown);
                stream.writeInt(Display.totalPoints);
                stream.writeByte(Display.streakCount);
                // completedPlanes is written as seven bytes. loadGame and resetGame both allocate
                // it, so it exists once either has run.
                for (int item = 0; item < 7; item++) {
                    stream.writeByte(completedPlanes[item]);
                }
                stream.writeInt(Stage.maxLevelReached);
                stream.writeInt(Stage.playerType);
                if (Stage.firstStageDone) {
                    stream.writeByte(1);
                } else {
                    stream.writeByte(0);
                }
                if (Stage.lastStageDone) {
                    stream.writeByte(1);
                } else {
                    stream.writeByte(0);
                }
                if (Display.rewardEnabled) {
                    stream.writeByte(1);
                } else {
                    stream.writeByte(0);
                }
                // ship levels are packed two bits each, four per byte
                int shift = 0;
                // For levels 1, 1, 0, 2, 3, 0, 0, the first byte is 1 + (1 << 2) + (0 << 4) + (2
                // << 6) = 133, written as the byte -123, and the second byte is 3. Each level must
                // fit in two bits, which the 0..3 level range keeps.
                byte packed = 0;
                for (int ship = 0; ship < 7; ship++) {
                    if (8 == shift) {
                        shift = 0;
                        stream.writeByte(packed);
                        packed = 0;
                    }
                    packed |= Stage.shipLevels[ship] << shift;
                    shift += 2;
                }
                stream.writeByte(packed);
                // level stars are packed two bits each, sixteen per int
                int stars = 0;
                // With ten levels only bits 0..19 are used, and the writeInt after the loop stores
                // the int. Level l sits in bits 2l and 2l + 1, so 3 stars on level 2 add 3 << 4 =
                // 48.
                for (int level = 0; level < 10; level++) {
                    if (level % 16 == 0) {
                        stars = 0;
                    }
                    stars |= Stage.stageStars[level] << 2 * (level % 16);
                    if (level % 16 == 15) {
                        stream.writeInt(stars);
                    }
                }
                stream.writeInt(stars);
                // The whole record goes to Device.writeState in one call, after every field is
                // written.
                Device.writeState(buffer);
            } catch (Throwable e) {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                    return;
                } catch (Throwable closeError) {
                    return;
                }
            }
            try {
                stream.close();
                return;
            } catch (Throwable e) {
                return;
            }
        }
    }

    /**
     * Reads the record written by saveGame field by field, in the same order, into Stage and
     * Display; an absent record falls back to resetGame. Settings take effect as they are read,
     * with applySoundMode run on the stored mode at once. Saving is enabled first, so a fresh
     * profile can also be saved afterwards.
     */
    private static void loadGame() {
        Display.saveEnabled = true;
        DataInputStream stream = null;
        ByteArrayInputStream saved = Device.readState();
        try {
            // A record with nothing available counts as no save.
            if (saved != null && saved.available() != 0) {
                soundMode = (stream = new DataInputStream(saved)).readByte();
                applySoundMode();
                Device.setSoundOn(stream.readByte() == 1);
                saveSlot = stream.readByte();
                Stage.credits = stream.readInt();
                Display.totalAircraft = stream.readInt();
                Display.totalVehicles = stream.readInt();
                Display.totalBuildings = stream.readInt();
                Display.totalBoats = stream.readInt();
                Display.totalBombsDropped = stream.readInt();
                Display.totalPowerUps = stream.readInt();
                Display.totalGroundTargets = stream.readInt();
                Display.totalMarkers = stream.readInt();
                Display.missionsFlown = stream.readInt();
                Display.totalPoints = stream.readInt();
                Display.streakCount = stream.readByte();
                completedPlanes = new byte[7];
                for (int item = 0; item < 7; item++) {
                    completedPlanes[item] = stream.readByte();
                }
                Stage.maxLevelReached = stream.readInt();
                Stage.playerType = stream.readInt();
                if (stream.readByte() == 0) {
                    Stage.firstStageDone = false;
                } else {
                    Stage.firstStageDone = true;
                }
                if (stream.readByte() == 0) {
                    Stage.lastStageDone = false;
                } else {
                    Stage.lastStageDone = true;
                }
                if (stream.readByte() == 0) {
                    Display.rewardEnabled = false;
                } else {
                    Display.rewardEnabled = true;
                }
                // shift starts at 8 so that the first ship reads a byte; each byte then supplies
                // four ships. The & 3 strips the sign extension of a stored byte: for -123, -123
                // >> 6 is -2, and -2 & 3 is 2, the level 2 packed there.
                int shift = 8;
                byte packed = 0;
                for (int ship = 0; ship < 7; ship++) {
                    if (8 == shift) {
                        shift = 0;
                        packed = stream.readByte();
                    }
                    Stage.shipLevels[ship] = (byte) (packed >> shift & 3);
                    shift += 2;
                }
                // totalStars is never read from storage. It is rebuilt here as the total of every
                // level's stars, so with ten levels of at most 3 stars it stays within 0..30.
                totalStars = 0;
                int stars = stream.readInt();
                for (int level = 0; level < 10; level++) {
                    Stage.stageStars[level] = (short) (stars >> (level << 1) & 3);
                    totalStars += Stage.stageStars[level];
                }
                // Medal flags are not in the record and start at zero here.
                medalFlags = new byte[medalCount];
                for (int medal = 0; medal < medalCount; medal++) {
                    medalFlags[medal] = 0;
                }
            } else {
                resetGame();
            }
        } catch (Exception e) {
            // A save cut short or unreadable is no save: a fresh profile replaces what was read.
            resetGame();
            try {
                if (stream != null) {
                    stream.close();
                }
                return;
            } catch (Throwable closeError) {
                return;
            }
        } catch (Throwable e) {
            // Errors that are not Exceptions still close the stream, but then propagate to the
            // caller.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Throwable closeError) {}
            throw e;
        }
        // The normal path closes the stream as well; failures on close are ignored.
        try {
            if (stream != null) {
                stream.close();
            }
            return;
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Fresh profile: sound mode 0 applied, sound off, no credits or stars, ships 0 and 1 owned at
     * level 1 and the rest unowned, all counters and flags cleared, and levels 0 and 1 open on the
     * map (maxLevelReached 1). Menu 15's action in dispatchAction clears the same progress, keeps
     * the sound settings and saveSlot, and saves afterwards.
     */
    private static void resetGame() {
        soundMode = 0;
        applySoundMode();
        Device.setSoundOn(false);
        saveSlot = 0;
        Stage.credits = 0;
        totalStars = 0;
        for (int ship = 0; ship < 7; ship++) {
            Stage.shipLevels[ship] = 0;
        }
        Stage.shipLevels[0] = 1;
        Stage.shipLevels[1] = 1;
        for (int level = 0; level < 10; level++) {
            Stage.stageStars[level] = 0;
        }
        Display.totalAircraft = 0;
        Display.totalVehicles = 0;
        Display.totalBuildings = 0;
        Display.totalBoats = 0;
        Display.totalBombsDropped = 0;
        Display.totalPowerUps = 0;
        Display.totalGroundTargets = 0;
        Display.totalMarkers = 0;
        Display.missionsFlown = 0;
        Display.totalPoints = 0;
        Display.streakCount = 0;
        Stage.maxLevelReached = 1;
        Stage.selectedLevel = 0;
        Stage.levelIndex = 0;
        Stage.playerType = 0;
        Stage.firstStageDone = false;
        Stage.lastStageDone = false;
        Display.rewardEnabled = false;
        medalFlags = new byte[medalCount];
        for (int medal = 0; medal < medalCount; medal++) {
            medalFlags[medal] = 0;
        }
        completedPlanes = new byte[7];
        for (int item = 0; item < 7; item++) {
            completedPlanes[item] = 0;
        }
    }

    /**
     * Row of MenuData.menuRows for the open menu. Index 0 holds n, index 1 the title text, 2..n-2
     * the items, and n-1 and n the left and right soft-key frames. An item keeps its text id in
     * the low 11 bits (0x7ff); 0x800 blocks confirm, and 0x1000 keeps the item from being drawn or
     * focused.
     */
    private static int[] currentMenuItems;
    /**
     * -1 until the first showMenu.
     */
    private static int currentMenuId;
    /**
     * Index into currentMenuItems of the focused item, normally within 2..n-2 for list menus.
     */
    private static int menuCursor;
    /**
     * Four-deep stacks used by showMenu and by action 2 in dispatchAction. Entries start at -1,
     * which popHistory turns into 2.
     */
    private static int[] menuHistoryIds;
    private static int[] menuHistoryCursors;
    /**
     * Set by showMenu: the number of items without 0x1000, the index of the first such item, the
     * rows that fit a page, and the rows actually used (the smaller of the two).
     */
    private static int visibleItemCount;
    private static int firstVisibleItem;
    private static int pageItemCount;
    private static int pageRowCount;
    /**
     * First item index drawn on the current page, chosen by paintMenu.
     */
    private static int menuLayoutRow;
    /**
     * Label text for the music option, 94 to 97, set by applySoundMode.
     */
    private static int musicSettingTextId;
    /**
     * True only while menu 9 is the most recent menu shown.
     */
    private static boolean pauseMenuShown;
    /**
     * Anchor passed to the menu text calls: 1 for list menus, 4 for text pages.
     */
    private static int textAlign;
    private static int menuX;
    /**
     * Scrolling counters shared by the world map, the text pages and the menu scroll keys.
     */
    private static int textLineCount;
    private static int linesPerPage;
    private static int visibleLineCount;
    static int scrollOffset;
    /**
     * One row per laid-out line: [0] is the text id and [1] the line number within that text. Its
     * 105 rows bound the total number of lines laid out.
     */
    private static int[][] pageLineTable;
    private static int[] singleTextId;
    /**
     * Line height of font 1, taken at boot step 1.
     */
    static int lineHeight;
    private static int largeFontHeight;
    /**
     * Height of a menu row frame (sprite 49 frame 1).
     */
    private static int rowHeight;
    /**
     * 0..3, stored in the save record; only 0 and 1 can be reached by stepping.
     */
    public static int soundMode;

    /**
     * Medal screen input. Mask 1 opens screen 108 with scrollOffset cleared, and back goes to
     * screen 111. Masks 131076 and 262400 cycle the focused section, and 32784 and 65600 move the
     * focused section's cursor. Section 0 has no cursor, so those two masks do nothing there.
     */
    static void updateMedals() {
        if (Display.isKeyPressed(1L)) {
            Display.setNextScreen(108);
            scrollOffset = 0;
        }
        if (Display.isKeyPressed(8192L)) {
            Display.setNextScreen(111);
        }
        if (Display.isKeyRepeating(131076L)) {
            if (medalsSection > 0) {
                medalsSection--;
            } else {
                medalsSection = 2;
            }
        }
        if (Display.isKeyRepeating(262400L)) {
            if (medalsSection < 2) {
                medalsSection++;
            } else {
                medalsSection = 0;
            }
        }
        if (Display.isKeyRepeating(32784L)) {
            if (medalsSection == 1 && missionCursor > 0) {
                missionCursor--;
            }
            if (medalsSection == 2 && medalCursor > 0) {
                medalCursor--;
            }
        }
        if (Display.isKeyRepeating(65600L)) {
            if (medalsSection == 1 && missionCursor < missionSlotCount - 1) {
                missionCursor++;
            }
            if (medalsSection == 2 && medalCursor < medalCount - 1) {
                medalCursor++;
            }
        }
    }

    /**
     * Draws the rank row, a three-by-three grid of mission slots, two rows of medals, a text panel
     * for the focused item, and separator lines around the focused section. Each block's y is the
     * sum of the blocks above it plus 9-pixel gaps, which is why the same expressions return for
     * the separator lines at the end.
     */
    static void paintMedals(Graphics graphics) {
        graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        paintBackground(graphics);
        Device.setHighlight(1);
        // titleY centres one text line in the rank row, which is frame 0's height plus 4.
        int titleY = 9 + (Display.sprites[52].frameHeights[0] + 4 - lineHeight) / 2;
        // The rank is totalStars/5, capped at 25, which gives 0..5. For example, 17 stars give
        // rank 3.
        Device.drawText(graphics, Device.getText(200) + " - " + Device.getText(201 + (totalStars <= 25 ? totalStars : 25) / 5), 20, titleY, 0);
        int rank = 0 + (totalStars <= 25 ? totalStars : 25) / 5;
        Display.sprites[52].draw(graphics, rank, Display.screenWidth - 20 - Display.sprites[52].frameWidths[rank], 9 + (Display.sprites[52].frameHeights[0] + 4 - Display.sprites[52].frameHeights[rank]) / 2,
                0);
        // Text 207 heads the mission grid and text 208 the medals, both centred.
        Device.drawText(graphics, Device.getText(207), Display.screenWidth >> 1, 9 + (Display.sprites[52].frameHeights[0] + 4) + 9, 1);
        int slotY = 9 + (Display.sprites[52].frameHeights[0] + 4) + 9 + lineHeight;
        int rowStartX;
        // The grid starts where three slots with two 5-pixel gaps are centred.
        int slotX = rowStartX = (Display.screenWidth - 3 * Display.sprites[52].frameWidths[6] - 10) / 2;
        // Slots map to levels 1..missionSlotCount, so index slot+1 skips level 0. Slots run three
        // to a row.
        for (int slot = 0; slot < missionSlotCount; slot++) {
            // A level with stars shows its slot frame (6 + slot) with one star icon per star,
            // spaced by gap = (slot width - 3 star widths) / 4. A level without stars shows sprite
            // 53 frame 1 + slot.
            if (Stage.stageStars[slot + 1] > 0) {
                Display.sprites[52].draw(graphics, slot + 6, slotX, slotY, 0);
                int gap = (Display.sprites[52].frameWidths[slot + 6] - 3 * Display.sprites[52].frameWidths[15]) / 4;
                int starY = slotY + (Display.sprites[52].frameHeights[slot + 6] - Display.sprites[52].frameHeights[15]) / 2;
                for (int star = 0; star < Stage.stageStars[slot + 1]; star++) {
                    Display.sprites[52].draw(graphics, 15, slotX + 1 + gap + (gap + Display.sprites[52].frameWidths[15]) * star, starY, 0);
                }
            } else {
                Display.sprites[53].draw(graphics, slot + 1, slotX, slotY, 0);
            }
            if (slot == missionCursor && medalsSection == 1) {
                Display.sprites[53].draw(graphics, 0, slotX - 1, slotY - 1, 0);
            }
            // After every third slot the row moves down by a slot height plus 5, and x returns to
            // the row start.
            if ((slot + 1) % 3 == 0) {
                slotY += Display.sprites[52].frameHeights[6] + 5;
                slotX = rowStartX;
            } else {
                slotX += Display.sprites[52].frameWidths[6] + 5;
            }
        }
        Device.drawText(graphics, Device.getText(208), Display.screenWidth >> 1,
                9 + (Display.sprites[52].frameHeights[0] + 4) + 9 + (lineHeight + 3 * (Display.sprites[52].frameHeights[6] + 5) + 4) + 9, 1);
        int medalY = 9 + (Display.sprites[52].frameHeights[0] + 4) + 9 + (lineHeight + 3 * (Display.sprites[52].frameHeights[6] + 5) + 4) + 9 + lineHeight;
        int medalRowX;
        // Medal rows centre seven medal widths with 14 pixels left for the 2-pixel gaps.
        int medalX = medalRowX = 0 + (Display.screenWidth - 7 * Display.sprites[52].frameWidths[18] - 14) / 2;
        for (int medal = 0; medal < medalCount; medal++) {
            // Earned medals use sprite 52 frames 16 to 29 and unearned ones sprite 53 frames 10 to
            // 23. The focused medal gets sprite 53 frame 24 + medal on top.
            if (medalFlags[medal] > 0) {
                Display.sprites[52].draw(graphics, medal + 16, medalX, medalY, 0);
            } else {
                Display.sprites[53].draw(graphics, medal + 10, medalX, medalY, 0);
            }
            if (medal == medalCursor && medalsSection == 2) {
                Display.sprites[53].draw(graphics, medal + 24, medalX, medalY, 0);
            }
            // The 14 medals are drawn as two rows of seven. The line break comes after medal 6.
            if (medal == 6) {
                medalY += Display.sprites[52].frameHeights[18] + 2;
                medalX = medalRowX;
            } else {
                medalX += Display.sprites[52].frameWidths[18] + 2;
            }
        }
        int panelX = (Display.screenWidth - Display.sprites[46].frameWidths[50]) / 2;
        int panelY = 9 + (Display.sprites[52].frameHeights[0] + 4) + 9 + (lineHeight + 3 * (Display.sprites[52].frameHeights[6] + 5) + 4) + 9
                + (lineHeight + 2 * (Display.sprites[53].frameHeights[24] + 2) + 4) + 9;
        Display.sprites[46].draw(graphics, 50, panelX, panelY, 0);
        Device.setHighlight(0);
        // The panel text is the medal description 215 + medalCursor, the mission description 230 +
        // missionCursor, or, in section 0, the rank progress line.
        if (medalsSection == 2) {
            Device.drawTextArea(graphics, 215 + medalCursor, panelX + 10, panelY, Display.screenWidth - 2 * (panelX + 10), 4 * Device.lineHeight, 0, 0);
        } else if (medalsSection == 1) {
            Device.drawTextArea(graphics, 230 + missionCursor, panelX + 10, panelY, Display.screenWidth - 2 * (panelX + 10), 4 * Device.lineHeight, 0, 0);
        } else {
            short[] lines;
            // At 25 stars or more, section 0 shows text 211; below that it shows text 212, the
            // number of missing stars and text 121.
            if (totalStars >= 25) {
                lines = Device.wrapText(Device.getText(211));
            } else {
                // This is the number of stars needed to reach the next multiple of five. For
                // example, 17 stars need 3.
                int missing = 5 - totalStars % 5;
                lines = Device.wrapText(Device.getText(212) + " " + missing + "" + " " + Device.getText(121));
            }
            Device.drawWrapped(graphics, lines, panelX + 10, panelY, Display.screenWidth - 2 * (panelX + 10), 2 * Device.lineHeight, 0);
        }
        int lineTop = 0;
        int lineBottom = 0;
        // Separator lines bracket the focused section, placed 2 pixels above each block's top
        // using the block heights computed above.
        switch (medalsSection) {
            case 0:
                lineTop = 7;
                lineBottom = 9 + (Display.sprites[52].frameHeights[0] + 4);
                break;
            case 1:
                lineTop = 9 + (Display.sprites[52].frameHeights[0] + 4) + 9 - 2;
                lineBottom = 9 + (Display.sprites[52].frameHeights[0] + 4) + 9 + (lineHeight + 3 * (Display.sprites[52].frameHeights[6] + 5) + 4);
                break;
            case 2:
                lineTop = 9 + (Display.sprites[52].frameHeights[0] + 4) + 9 + (lineHeight + 3 * (Display.sprites[52].frameHeights[6] + 5) + 4) + 9 - 2;
                lineBottom = 9 + (Display.sprites[52].frameHeights[0] + 4) + 9 + (lineHeight + 3 * (Display.sprites[52].frameHeights[6] + 5) + 4) + 9
                        + (lineHeight + 2 * (Display.sprites[53].frameHeights[24] + 2) + 4);
                break;
            default:
                break;
        }
        graphics.setColor(3866549);
        graphics.fillRect(0, lineTop, Display.screenWidth, 2);
        graphics.fillRect(0, lineBottom, Display.screenWidth, 2);
        Device.setHighlight(1);
        // Text 297 is centred about one and a third lines above the bottom.
        Device.drawText(graphics, Device.getText(297), Display.screenWidth >> 1, Display.screenHeight - 4 * lineHeight / 3, 1);
        paintSoftKey(graphics, 2, 11);
    }

    /**
     * Sets medal flags from lifetime counters and progress. It only ever sets flags, never clears
     * them, so earned medals stay earned. The thresholds are 200 aircraft, 200 vehicles plus
     * buildings, 200 boats, 100 each of power-ups, ground targets, markers and bombs, a streak of
     * 5, all seven completedPlanes plus the last stage, maxLevelReached 4 and 7, maxLevelReached 9
     * with the last stage done (medals 11 and 13), and 250000 points.
     */
    static void unlockAchievements() {
        if (Display.totalAircraft >= 200) {
            medalFlags[0] = 1;
        }
        if (Display.totalVehicles + Display.totalBuildings >= 200) {
            medalFlags[1] = 1;
        }
        if (Display.totalBoats >= 200) {
            medalFlags[2] = 1;
        }
        if (Display.totalPowerUps >= 100) {
            medalFlags[3] = 1;
        }
        if (Display.totalGroundTargets >= 100) {
            medalFlags[4] = 1;
        }
        if (Display.totalMarkers >= 100) {
            medalFlags[5] = 1;
        }
        if (Display.totalBombsDropped >= 100) {
            medalFlags[6] = 1;
        }
        if (Display.streakCount >= 5) {
            medalFlags[7] = 1;
        }
        boolean allPlanesFlown = true;
        if (Stage.lastStageDone) {
            for (int item = 0; item < 7; item++) {
                if (completedPlanes[item] == 0) {
                    allPlanesFlown = false;
                    break;
                }
            }
        } else {
            allPlanesFlown = false;
        }
        if (allPlanesFlown) {
            medalFlags[8] = 1;
        }
        if (Stage.maxLevelReached >= 4) {
            medalFlags[9] = 1;
        }
        if (Stage.maxLevelReached >= 7) {
            medalFlags[10] = 1;
        }
        if (Stage.maxLevelReached >= 9 && Stage.lastStageDone) {
            medalFlags[11] = 1;
        }
        if (Display.totalPoints >= 250000) {
            medalFlags[12] = 1;
        }
        if (Stage.maxLevelReached >= 9 && Stage.lastStageDone) {
            medalFlags[13] = 1;
        }
    }

    /**
     * Marks in newMedals each medal whose unlockAchievements threshold is met while its flag is
     * still zero. Because it compares against medalFlags, it yields the newly earned set only when
     * it runs before unlockAchievements records them.
     */
    static void collectNewAchievements() {
        if (newMedals == null) {
            newMedals = new byte[medalCount];
        }
        for (int medal = 0; medal < medalCount; medal++) {
            newMedals[medal] = 0;
        }
        if (Display.totalAircraft >= 200 && medalFlags[0] == 0) {
            newMedals[0] = 1;
        }
        if (Display.totalVehicles + Display.totalBuildings >= 200 && medalFlags[1] == 0) {
            newMedals[1] = 1;
        }
        if (Display.totalBoats >= 200 && medalFlags[2] == 0) {
            newMedals[2] = 1;
        }
        if (Display.totalPowerUps >= 100 && medalFlags[3] == 0) {
            newMedals[3] = 1;
        }
        if (Display.totalGroundTargets >= 100 && medalFlags[4] == 0) {
            newMedals[4] = 1;
        }
        if (Display.totalMarkers >= 100 && medalFlags[5] == 0) {
            newMedals[5] = 1;
        }
        if (Display.totalBombsDropped >= 100 && medalFlags[6] == 0) {
            newMedals[6] = 1;
        }
        if (Display.streakCount >= 5 && medalFlags[7] == 0) {
            newMedals[7] = 1;
        }
        boolean allPlanesFlown = true;
        if (Stage.lastStageDone && medalFlags[8] == 0) {
            for (int item = 0; item < 7; item++) {
                if (completedPlanes[item] == 0) {
                    allPlanesFlown = false;
                    break;
                }
            }
        } else {
            allPlanesFlown = false;
        }
        if (allPlanesFlown) {
            newMedals[8] = 1;
        }
        if (Stage.maxLevelReached >= 4 && medalFlags[9] == 0) {
            newMedals[9] = 1;
        }
        if (Stage.maxLevelReached >= 7 && medalFlags[10] == 0) {
            newMedals[10] = 1;
        }
        if (Stage.maxLevelReached >= 9 && Stage.lastStageDone && medalFlags[11] == 0) {
            newMedals[11] = 1;
        }
        if (Display.totalPoints >= 250000 && medalFlags[12] == 0) {
            newMedals[12] = 1;
        }
    }

    /**
     * Records screen input. Back goes to screen 52, and the scroll keys keep scrollOffset within
     * 0..12 - visibleRows, where visibleRows is the number of font-1 lines that fit the frame.
     * With a 150-pixel frame and 14-pixel lines, 10 rows fit and the offset stops at 2.
     */
    static void updateRecords() {
        if (Display.isKeyPressed(8192L)) {
            Display.setNextScreen(52);
        }
        // Font 1 is selected first, so Device.lineHeight below is the records font's height.
        Device.setFont(1);
        if (Display.isKeyRepeating(131076L) && scrollOffset > 0) {
            scrollOffset--;
        }
        if (Display.isKeyRepeating(262400L)) {
            int visibleRows = (Display.screenHeight - 30 - Display.sprites[46].frameHeights[36] - Display.sprites[49].frameHeights[2]) / Device.lineHeight;
            if (scrollOffset < 12 - visibleRows) {
                scrollOffset++;
            }
        }
    }

    /**
     * Draws the records title and a frame holding twelve rows of label and value. Row r sits (r -
     * scrollOffset) line heights below the frame top and is drawn only when that lands within
     * 0..visibleRows - 1; rows 4 and 9 have no entry and stay blank. When all twelve fit, marginY
     * centres them. Otherwise marginY is 0, visibleRows shrinks, the values move left by an
     * arrow's width, and arrows mark the hidden rows.
     */
    static void paintRecords(Graphics graphics) {
        graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        paintBackground(graphics);
        Display.sprites[46].draw(graphics, 36, (Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2, 10, 0);
        Device.setFont(1);
        Device.setHighlight(1);
        Device.drawText(graphics, Device.getText(296), Display.screenWidth >> 1, 10 + (Display.sprites[46].frameHeights[36] - Device.lineHeight) / 2, 1);
        int frameX = (Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10 - 10;
        int frameY = 20 + Display.sprites[46].frameHeights[36];
        int frameWidth = Display.screenWidth - 2 * ((Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10) + 20;
        int frameHeight = Display.screenHeight - 30 - Display.sprites[46].frameHeights[36] - Display.sprites[49].frameHeights[2];
        drawFrame(graphics, frameX, frameY, frameWidth, frameHeight);
        Device.setFont(1);
        Device.setHighlight(1);
        int labelX = frameX + 35;
        // Values end 10 pixels inside the frame, with the width of seven zero digits as the column
        // width.
        int valueX = frameX + frameWidth - 10 - Device.measureLine(Device.wrapText("0000000"));
        int marginY = (frameHeight - 12 * Device.lineHeight) / 2;
        int visibleRows = 12;
        if (12 * Device.lineHeight > frameHeight) {
            marginY = 0;
            visibleRows = (Display.screenHeight - 30 - Display.sprites[46].frameHeights[36] - Display.sprites[49].frameHeights[2]) / Device.lineHeight;
            valueX -= Display.sprites[46].frameWidths[0];
        }
        // With scrollOffset 2, row 0 lands at -2 and is skipped, and row 2 draws on the first
        // line.
        if (0 - scrollOffset >= 0 && 0 - scrollOffset < visibleRows) {
            Device.drawText(graphics, Device.getText(292), labelX, (0 - scrollOffset) * Device.lineHeight + (20 + Display.sprites[46].frameHeights[36]) + marginY, 0);
            Device.drawText(graphics, "" + Display.totalAircraft, valueX, (0 - scrollOffset) * Device.lineHeight + (20 + Display.sprites[46].frameHeights[36]) + marginY, 0);
        }
        if (1 - scrollOffset >= 0 && 1 - scrollOffset < visibleRows) {
            Device.drawText(graphics, Device.getText(283), labelX, (1 - scrollOffset) * Device.lineHeight + (20 + Display.sprites[46].frameHeights[36]) + marginY, 0);
            Device.drawText(graphics, "" + Display.totalVehicles, valueX, (1 - scrollOffset) * Device.lineHeight + (20 + Display.sprites[46].frameHeights[36]) + marginY, 0);
        }
        if (2 - scrollOffset >= 0 && 2 - scrollOffset < visibleRows) {
            Device.drawText(graphics, Device.getText(284), labelX, (2 - scrollOffset) * Device.lineHeight + (20 + Display.sprites[46].frameHeights[36]) + marginY, 0);
            Device.drawText(graphics, "" + Display.totalBuildings, valueX, (2 - scrollOffset) * Device.lineHeight + (20 + Display.sprites[46].frameHeights[36]) + marginY, 0);
        }
        if (3 - scrollOffset >= 0 && 3 - scrollOffset < visibleRows) {
            Device.drawText(graphics, Device.getText(285), labelX, (3 - scrollOffset) * Device.lineHeight + (20 + Display.sprites[46].frameHeights[36]) + marginY, 0);
            Device.drawText(graphics, "" + Display.totalBoats, valueX, (3 - scrollOffset) * Device.lineHeight + (20 + Display.sprites[46].frameHeights[36]) + marginY, 0);
        }
        if (5 - scrollOffset >= 0 && 5 - scrollOffset < visibleRows) {
            Device.drawText(graphics, Device.getText(286), labelX, (5 - scrollOffset) * Device.lineHeight + (20 + Display.sprites[46].frameHeights[36]) + marginY, 0);
            Device.drawText(graphics, "" + Display.totalPowerUps, valueX, (5 - scrollOffset) * Device.lineHeight + (20 + Display.sprites[46].frameHeights[36]) + marginY, 0);
        }
        if (6 - scrollOffset >= 0 && 6 - scrollOffset < visibleRows) {
            Device.drawText(graphics, Device.getText(288), labelX, (6 - scrollOffset) * Device.lineHeight + (20 + Display.sprites[46].frameHeights[36]) + marginY, 0);
            Device.drawText(graphics, "" + Display.totalGroundTargets, valueX, (6 - scrollOffset) * Device.lineHeight + (20 + Display.sprites[46].frameHeights[36]) + marginY, 0);
        }
        if (7 - scrollOffset >= 0 && 7 - scrollOffset < visibleRows) {
            Device.drawText(graphics, Device.getText(287), labelX, (7 - scrollOffset) * Device.lineHeight + (20 + Display.sprites[46].frameHeights[36]) + marginY, 0);
            Device.drawText(graphics, "" + Display.totalMarkers, valueX, (7 - scrollOffset) * Device.lineHeight + (20 + Display.sprites[46].frameHeights[36]) + marginY, 0);
        }
        if (8 - scrollOffset >= 0 && 8 - scrollOffset < visibleRows) {
            Device.drawText(graphics, Device.getText(289), labelX, (8 - scrollOffset) * Device.lineHeight + (20 + Display.sprites[46].frameHeights[36]) + marginY, 0);
            Device.drawText(graphics, "" + Display.totalBombsDropped, valueX, (8 - scrollOffset) * Device.lineHeight + (20 + Display.sprites[46].frameHeights[36]) + marginY, 0);
        }
        if (10 - scrollOffset >= 0 && 10 - scrollOffset < visibleRows) {
            Device.drawText(graphics, Device.getText(294), labelX, (10 - scrollOffset) * Device.lineHeight + (20 + Display.sprites[46].frameHeights[36]) + marginY, 0);
            Device.drawText(graphics, "" + Display.missionsFlown, valueX, (10 - scrollOffset) * Device.lineHeight + (20 + Display.sprites[46].frameHeights[36]) + marginY, 0);
        }
        if (11 - scrollOffset >= 0 && 11 - scrollOffset < visibleRows) {
            Device.drawText(graphics, Device.getText(293), labelX, (11 - scrollOffset) * Device.lineHeight + (20 + Display.sprites[46].frameHeights[36]) + marginY, 0);
            Device.drawText(graphics, "" + Display.totalPoints, valueX, (11 - scrollOffset) * Device.lineHeight + (20 + Display.sprites[46].frameHeights[36]) + marginY, 0);
        }
        paintSoftKey(graphics, 2, 11);
        if (12 * Device.lineHeight > frameHeight) {
            if (scrollOffset > 0) {
                Display.sprites[46].draw(graphics, 0, frameX + frameWidth - 4, frameY + 3, 0);
            }
            if (scrollOffset + visibleRows < 12) {
                Display.sprites[46].draw(graphics, 1, frameX + frameWidth - 4, frameY + frameHeight - 3, 0);
            }
        }
    }

    /**
     * Opens menu 1 with the cursor at index 2, saves, then clears pending input.
     */
    static void openSoundMenu() {
        showMenu(1, 2, true);
        saveGame(false);
        Display.resetInput();
    }

    /**
     * Sets up menu bookkeeping during start-up: no menu open (-1), a 105-row line table, and
     * four-entry history stacks filled with -1. rowHeight comes from sprite 49, so boot step 7,
     * which loads that sprite, must run before step 9.
     */
    private static void initMenuState() {
        currentMenuId = -1;
        menuCursor = -1;
        pageLineTable = new int[105][2];
        // A single-entry buffer lets layoutPageText pass one text id through layoutTextLines.
        singleTextId = new int[1];
        menuHistoryIds = new int[4];
        menuHistoryCursors = new int[4];
        for (int entry = 0; entry < 4; entry++) {
            menuHistoryIds[entry] = -1;
            menuHistoryCursors[entry] = -1;
        }
        rowHeight = 0;
        rowHeight = menuRowHeight();
    }

    /**
     * Menu input. In list menus, masks 131076 and 262400 move the cursor, wrapping between the
     * first and last items and skipping items with 0x1000. In menus 1, 3 and 9, masks 32784 and
     * 65600 change the setting under the cursor. Confirm (4096 or 20512) runs the action at index
     * n-1 unless the item has 0x800, and back (8192) runs the action at index n. The first two
     * masks also scroll text pages within 0..textLineCount - linesPerPage.
     */
    static void updateMenu() {
        if (Display.isKeyRepeating(131076L)) {
            if (menuType(currentMenuId) == 0) {
                do {
                    // Wrap example: with n 7 and items 2 to 5, stepping back from 2 goes to 5. The
                    // loop repeats while the item it lands on has 0x1000.
                    if (--menuCursor < 2) {
                        menuCursor = currentMenuItems[0] - 2;
                    }
                } while ((currentMenuItems[menuCursor] & 0x1000) != 0);
                updateMenuLabel();
            }
        } else if (Display.isKeyRepeating(262400L)) {
            if (menuType(currentMenuId) == 0) {
                do {
                    if (++menuCursor > currentMenuItems[0] - 2) {
                        menuCursor = 2;
                    }
                } while ((currentMenuItems[menuCursor] & 0x1000) != 0);
                updateMenuLabel();
            }
        } else if (Display.isKeyRepeating(32784L)) {
            switch (currentMenuId) {
                case 1:
                case 3:
                case 9:
                    // Action 5 on the focused item steps the sound mode backward here and forward
                    // on the other key; action 6 flips sound on either key.
                    if (MenuData.menuActions[currentMenuId][menuCursor] == 5) {
                        stepSoundMode(false);
                    }
                    if (MenuData.menuActions[currentMenuId][menuCursor] == 6) {
                        toggleSound();
                    }
                    break;
                default:
                    break;
            }
        } else if (Display.isKeyRepeating(65600L)) {
            switch (currentMenuId) {
                case 1:
                case 3:
                case 9:
                    if (MenuData.menuActions[currentMenuId][menuCursor] == 5) {
                        stepSoundMode(true);
                    }
                    if (MenuData.menuActions[currentMenuId][menuCursor] == 6) {
                        toggleSound();
                    }
                    break;
                default:
                    break;
            }
        } else if (Display.isKeyPressed(4096L)) {
            if ((MenuData.menuRows[currentMenuId][menuCursor] & 0x800) == 0) {
                dispatchAction(MenuData.menuActions[currentMenuId][MenuData.menuRows[currentMenuId][0] - 1]);
            }
        } else if (Display.isKeyPressed(8192L)) {
            dispatchAction(MenuData.menuActions[currentMenuId][MenuData.menuRows[currentMenuId][0]]);
        } else if (Display.isKeyPressed(20512L) && (MenuData.menuRows[currentMenuId][menuCursor] & 0x800) == 0) {
            dispatchAction(MenuData.menuActions[currentMenuId][MenuData.menuRows[currentMenuId][0] - 1]);
        }
        // The scroll step runs on the same keys after the item handling, so text pages, which
        // ignore the cursor, scroll instead.
        if (Display.isKeyRepeating(131076L)) {
            if (scrollOffset > 0) {
                scrollOffset--;
                return;
            }
        } else if (Display.isKeyRepeating(262400L) && scrollOffset < textLineCount - linesPerPage) {
            scrollOffset++;
        }
    }

    /**
     * Runs a menu action number. Some actions resolve to another and loop. Action 1 outside menu 1
     * runs the focused item's own action. Action 4 outside menu 18, and action 3 in menu 15, end
     * in action 2, which pops the history and reopens the previous menu. Action 0 does nothing,
     * and numbers without a case reach the final return.
     */
    private static void dispatchAction(int action) {
        while (true) {
            switch (action) {
                case 0:
                    return;
                case 1:
                    switch (currentMenuId) {
                        case 1:
                            saveGame(false);
                            Display.setNextScreen(20);
                            return;
                        default:
                            // For example, when a menu's confirm action is 1, it runs
                            // menuActions[menu][menuCursor], the focused item's action.
                            action = MenuData.menuActions[currentMenuId][menuCursor];
                            continue;
                    }
                case 2:
                    // The cursor history is popped first and the menu id second. This reverses the
                    // swapped push order in showMenu, so each value comes back from the array
                    // it was pushed to.
                    showMenu(popHistory(menuHistoryCursors), popHistory(menuHistoryIds), false);
                    return;
                case 3:
                    switch (currentMenuId) {
                        // Action 3 in menu 7 saves and goes to screen 120; in menu 8 it goes to
                        // screen 100.
                        case 7:
                            saveGame(false);
                            Display.setNextScreen(120);
                            return;
                        case 8:
                            Display.setNextScreen(100);
                            return;
                        case 10:
                            // In menu 10: restoreFlag off, level 9's halved movement stats set
                            // again as in updateHangar, stageMode back to stageType, then screen
                            // 85.
                            Player.restoreFlag = false;
                            if (9 == Stage.levelIndex) {
                                Player.maxSpeed = (Stage.shipStats[6][2][0] << 10) * 12 / 16 / 2;
                                Player.acceleration = (Stage.shipStats[6][2][1] << 10) * 12 / 16 / 2;
                                Player.turnRate = (Stage.shipStats[6][2][2] << 10) * 12 / 16 / 2;
                            }
                            Stage.stageMode = Stage.stageType;
                            Display.setNextScreen(85);
                            return;
                        case 15:
                            // Menu 15 wipes progress as resetGame does, keeping the sound settings
                            // and saveSlot, saves the wiped state, then backs out with action 2.
                            Stage.credits = 0;
                            totalStars = 0;
                            for (int ship = 0; ship < 7; ship++) {
                                Stage.shipLevels[ship] = 0;
                            }
                            Stage.shipLevels[0] = 1;
                            Stage.shipLevels[1] = 1;
                            for (int level = 0; level < 10; level++) {
                                Stage.stageStars[level] = 0;
                            }
                            Display.totalAircraft = 0;
                            Display.totalVehicles = 0;
                            Display.totalBuildings = 0;
                            Display.totalBoats = 0;
                            Display.totalBombsDropped = 0;
                            Display.totalPowerUps = 0;
                            Display.totalGroundTargets = 0;
                            Display.totalMarkers = 0;
                            Display.missionsFlown = 0;
                            Display.totalPoints = 0;
                            Display.streakCount = 0;
                            Stage.maxLevelReached = 1;
                            Stage.selectedLevel = 0;
                            Stage.levelIndex = 0;
                            Stage.playerType = 0;
                            medalFlags = new byte[medalCount];
                            for (int medal = 0; medal < medalCount; medal++) {
                                medalFlags[medal] = 0;
                            }
                            completedPlanes = new byte[7];
                            for (int item = 0; item < 7; item++) {
                                completedPlanes[item] = 0;
                            }
                            Stage.firstStageDone = false;
                            Stage.lastStageDone = false;
                            Display.rewardEnabled = false;
                            saveGame(false);
                            action = 2;
                            continue;
                        case 18:
                            Stage.stopMusic();
                            Display.setNextScreen(85);
                            return;
                        default:
                            return;
                    }
                case 4:
                    switch (currentMenuId) {
                        case 18:
                            Stage.stopMusic();
                            Display.setNextScreen(100);
                            return;
                        default:
                            action = 2;
                            continue;
                    }
                case 5:
                    stepSoundMode(true);
                    return;
                case 6:
                    toggleSound();
                    return;
                case 7:
                    openMenu(3);
                    return;
                case 8:
                    openMenu(4);
                    return;
                case 9:
                    openMenu(5);
                    return;
                case 10:
                    showMenu(7, 3, true);
                    return;
                case 11:
                    // Device is shut down before the application exits.
                    Device.shutdown();
                    Device.exitApp();
                    return;
                case 14:
                    showMenu(8, 3, true);
                    return;
                case 15:
                    Device.queueSound(32773);
                    Display.setNextScreen(55);
                    return;
                case 16:
                    Display.setNextScreen(90);
                    // Goes to screen 90, sets the music flags from soundMode with the third option
                    // false, restarts the stage music, clears any pending player event and resets
                    // input.
                    Device.configureMusic(soundMode == 1 || soundMode == 3, soundMode == 2 || soundMode == 3, false);
                    Stage.playStageMusic();
                    if (Player.pendingEvent != 0) {
                        Player.pendingEvent = 0;
                    }
                    Display.resetInput();
                    return;
                case 17:
                    showMenu(10, 3, true);
                    return;
                case 18:
                    openMenu(11);
                    return;
                case 19:
                    openMenu(12);
                    return;
                case 20:
                    openMenu(19);
                    return;
                case 21:
                    Display.setNextScreen(51);
                    return;
                case 22:
                    return;
                case 23:
                    showMenu(15, 3, true);
                    // Opens menu 15, then leaves through the final return.
                    break;
                case 25:
                    openMenu(16);
                    return;
                case 26:
                    openMenu(17);
                    return;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Measures the focused item. For items 36 and 37 the label is followed by ": " and the current
     * setting text (the music label id, or 93 or 94 depending on the sound flag), so labelWidth
     * covers the whole line. Other items measure their text alone.
     */
    private static void updateMenuLabel() {
        int textId;
        if ((textId = currentMenuItems[menuCursor] & 0x7ff) == 36) {
            labelWidth = Device.textWidthOf(musicSettingTextId) + Device.measureLine(Device.wrapText(": "));
        } else if (textId == 37) {
            labelWidth = Device.textWidthOf(Device.isSoundOn() ? 93 : 94) + Device.measureLine(Device.wrapText(": "));
        } else {
            labelWidth = 0;
        }
        labelWidth += Device.textWidthOf(textId);
    }

    /**
     * List menus (type 0) open with the cursor at index 1, which showMenu raises to the first
     * visible item; other types open at 0. Both remember the current menu in the history.
     */
    static void openMenu(int menuId) {
        if (menuType(menuId) == 0) {
            showMenu(menuId, 1, true);
            return;
        }
        showMenu(menuId, 0, true);
    }

    /**
     * Opens menu 2 with the cursor at index 4 and remembers the current menu; its two parameters
     * are not read.
     */
    static void returnFromMedals(int unusedA, int unusedB) {
        showMenu(2, 4, true);
    }

    /**
     * Makes menuId current. Menu 2 first shows or hides its item with text 306, and menu 9 sets
     * pauseMenuShown. With remember set, the old menu id and cursor are pushed. It then counts the
     * visible items, fits rows to the page, raises the cursor to the first visible item, lays out
     * text for text-page menus, and requests screen 50.
     */
    private static void showMenu(int menuId, int cursor, boolean remember) {
        pauseMenuShown = false;
        switch (menuType(menuId)) {
            case 0:
                switch (menuId) {
                    case 2: {
                        int optionIndex = -1;
                        // Searches rows 2..n-3 for the item whose text id is 306. Its 0x1000 bit
                        // is cleared to show it when Device.hasProgress() is true, and set
                        // otherwise.
                        for (int row = 2; row < MenuData.menuRows[2][0] - 2; row++) {
                            if ((MenuData.menuRows[2][row] & 0x7ff) == 306) {
                                optionIndex = row;
                                break;
                            }
                        }
                        if (Device.hasProgress() && optionIndex >= 0) {
                            MenuData.menuRows[2][optionIndex] &= ~0x1000;
                            break;
                        }
                        MenuData.menuRows[2][optionIndex] |= 0x1000;
                        break;
                    }
                    case 9:
                        pauseMenuShown = true;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                Device.setFont(2);
                linesPerPage = (Display.screenHeight - 30 - Display.sprites[46].frameHeights[36] - Display.sprites[49].frameHeights[2] - 10 - 10) / Device.lineHeight;
                layoutPageText(currentMenuItems[1], Display.screenWidth - 2 * ((Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10));
                break;
            default:
                break;
        }
        if (remember) {
            pushHistory(currentMenuId, menuHistoryCursors);
        }
        currentMenuId = menuId;
        if (remember) {
            pushHistory(menuCursor, menuHistoryIds);
        }
        menuCursor = cursor;
        currentMenuItems = MenuData.menuRows[currentMenuId];
        visibleItemCount = 0;
        firstVisibleItem = -1;
        // Visible items are those among indices 2..n-2 without 0x1000.
        for (int item = 2; item <= currentMenuItems[0] - 2; item++) {
            if ((currentMenuItems[item] & 0x1000) == 0) {
                if (firstVisibleItem == -1) {
                    firstVisibleItem = item;
                }
                visibleItemCount++;
            }
        }
        // Rows of rowHeight + 10 that fit availableHeight, at least 1; 200 pixels with 30-pixel
        // rows gives 200 / 40 = 5.
        pageItemCount = availableHeight() / (rowHeight + 10);
        if (menuCursor < firstVisibleItem) {
            menuCursor = firstVisibleItem;
        }
        if (pageItemCount == 0) {
            pageItemCount = 1;
        }
        pageRowCount = visibleItemCount > pageItemCount ? pageItemCount : visibleItemCount;
        // Text-page menus (type 1) lay out their text at the inner width; if it needs more lines
        // than a page holds, they lay it out again narrower by an arrow frame's width. Menu 19
        // lays out all seven aboutTextIds, and other text pages lay out the single text at index
        // 2.
        switch (menuType(currentMenuId)) {
            case 0:
                textAlign = 1;
                updateMenuLabel();
                break;
            case 1:
                textAlign = 4;
                if (currentMenuId == 19) {
                    layoutTextLines(aboutTextCount, aboutTextIds, Display.screenWidth - 2 * ((Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10));
                } else {
                    layoutPageText(currentMenuItems[2], Display.screenWidth - 2 * ((Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10));
                }
                if (visibleLineCount < textLineCount) {
                    if (currentMenuId == 19) {
                        layoutTextLines(aboutTextCount, aboutTextIds, Display.screenWidth - 2 * ((Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10) - Display.sprites[46].frameWidths[0]);
                        break;
                    }
                    layoutPageText(currentMenuItems[2], Display.screenWidth - 2 * ((Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10) - Display.sprites[46].frameWidths[0]);
                }
                break;
            default:
                break;
        }
        Display.setNextScreen(50);
    }

    /**
     * Menus 5, 11, 12, 16, 17 and 19 are text pages (1), menu 14 is type 4, and every other id is
     * a list menu (0).
     */
    private static int menuType(int menuId) {
        return menuId != 5 && menuId != 11 && menuId != 16 && menuId != 17
                && menuId != 12 && menuId != 19 ? (menuId == 14 ? 4 : 0) : 1;
    }

    /**
     * Shifts the four entries right, dropping the oldest, and stores value at index 0.
     */
    private static void pushHistory(int value, int[] history) {
        for (int entry = 3; entry > 0; --entry) {
            history[entry] = history[entry - 1];
        }
        history[0] = value;
    }

    /**
     * Returns index 0 and shifts the rest left, leaving index 3 at its old value. A negative
     * entry, as left by initMenuState, returns 2, so popping past the start reopens menu 2 with
     * the cursor at 2.
     */
    private static int popHistory(int[] history) {
        int value = history[0];
        for (int entry = 0; entry < 3; ++entry) {
            history[entry] = history[entry + 1];
        }
        if (value < 0) {
            return 2;
        }
        return value;
    }

    /**
     * Height between the logo (sprite 51 frame 0 at y 20, plus 1) and the soft-key strip (sprite
     * 49 frame 19).
     */
    private static int availableHeight() {
        return Display.screenHeight - (Display.sprites[51].frameHeights[0] + 20 + 1) - Display.sprites[49].frameHeights[19];
    }

    /**
     * Passes one text id through the shared single-entry array.
     */
    private static void layoutPageText(int textId, int width) {
        singleTextId[0] = textId;
        layoutTextLines(1, singleTextId, width);
    }

    /**
     * Lays out several texts as one scroll list. Each text's wrapped line count at the given width
     * (at least 1, so an empty text still takes a row) becomes rows of (text id, line) in
     * pageLineTable. Texts of 3 and 2 lines give rows (a,0), (a,1), (a,2), (b,0), (b,1) and a
     * textLineCount of 5. It uses font 1 and the boot-time lineHeight for the page size, and
     * returns to the top.
     */
    private static void layoutTextLines(int count, int[] textIds, int width) {
        Device.setFont(1);
        scrollOffset = 0;
        textLineCount = 0;
        for (int text = 0; text < count; text++) {
            int lines;
            if ((lines = Device.countLines(textIds[text], width)) == 0) {
                lines = 1;
            }
            for (int line = 0; line < lines; line++) {
                pageLineTable[textLineCount + line][0] = textIds[text];
                pageLineTable[textLineCount + line][1] = line;
            }
            textLineCount += lines;
        }
        linesPerPage = (Display.screenHeight - 30 - Display.sprites[46].frameHeights[36] - Display.sprites[49].frameHeights[2] - 10 - 10) / lineHeight;
        // visibleLineCount is the number of lines on screen, the smaller of the page size and the
        // total. When it is below textLineCount the caller lays the text out again, narrower, to
        // make room for the scroll arrows.
        visibleLineCount = textLineCount > linesPerPage ? linesPerPage : textLineCount;
    }

    private static int menuRowHeight() {
        return Display.sprites[49].frameHeights[1];
    }

    /**
     * Tiles sprite 50 frame 0 across the screen, centred vertically. When the width is not a
     * multiple of the tile, one extra tile is drawn flush with the right edge; width 240 with a
     * 100-pixel tile gives tiles at 0, 100 and 140.
     */
    static void paintBackground(Graphics graphics) {
        graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        int tileY = (Display.screenHeight - Display.sprites[50].frameHeights[0]) / 2;
        for (int tile = 0; tile < Display.screenWidth / Display.sprites[50].frameWidths[0]; tile++) {
            Display.sprites[50].draw(graphics, 0, tile * Display.sprites[50].frameWidths[0], tileY, 0);
        }
        if (Display.sprites[50].frameWidths[0] < Display.screenWidth && 0 != Display.screenWidth % Display.sprites[50].frameWidths[0]) {
            Display.sprites[50].draw(graphics, 0, Display.screenWidth - Display.sprites[50].frameWidths[0], tileY, 0);
        }
    }

    /**
     * Draws markers 25 and 26 at the left and right edges of the row frame, at the given y.
     */
    private static void paintOptionMarkers(Graphics graphics, int y) {
        int left = (Display.screenWidth - Display.sprites[49].frameWidths[1]) / 2;
        int right = (Display.screenWidth + Display.sprites[49].frameWidths[1]) / 2;
        Display.sprites[49].draw(graphics, 25, left, y, 0);
        Display.sprites[49].draw(graphics, 26, right, y, 0);
    }

    /**
     * Draws a text-page menu: a title bar with the menu's title text, a frame, and the laid-out
     * lines from scrollOffset, one per line height. Each line is drawn with drawTextArea starting
     * from its stored line number within its text. Lines narrow by an arrow's width when the text
     * does not fit, matching the narrower layout from showMenu, and arrows mark text above or
     * below the page.
     */
    private static void paintTextPage(Graphics graphics) {
        int textTop = 20 + Display.sprites[46].frameHeights[36];
        int textX = (Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10;
        int textWidth = Display.screenWidth - 2 * ((Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10);
        graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        Display.sprites[46].draw(graphics, 36, (Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2, 10, 0);
        Device.setFont(2);
        Device.drawText(graphics, Device.getText(currentMenuItems[1]), Display.screenWidth >> 1, 10 + (Display.sprites[46].frameHeights[36] - Device.lineHeight) / 2, 1);
        int frameWidth = Display.screenWidth - 2 * ((Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10) + 20;
        int frameHeight = Display.screenHeight - 30 - Display.sprites[46].frameHeights[36] - Display.sprites[49].frameHeights[2];
        int frameX = (Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10 - 10;
        int frameY = 20 + Display.sprites[46].frameHeights[36];
        drawFrame(graphics, frameX, frameY, frameWidth, frameHeight);
        Device.setFont(1);
        Device.setHighlight(1);
        int lineWidth = textWidth;
        if (visibleLineCount < textLineCount) {
            lineWidth = textWidth - Display.sprites[46].frameWidths[0];
        }
        int lineY = textTop + 5;
        for (int line = scrollOffset; line < scrollOffset + linesPerPage && line < textLineCount; line++) {
            if (pageLineTable[line][1] >= 0 && pageLineTable[line][0] != -100) {
                // The height passed shrinks with each line to (scrollOffset + linesPerPage - line)
                // lines, so each area ends at the bottom of the page.
                Device.drawTextArea(graphics, pageLineTable[line][0], textX, lineY, lineWidth, (scrollOffset + linesPerPage - line) * Device.lineHeight, pageLineTable[line][1], textAlign);
            }
            lineY += Device.lineHeight;
        }
        if (linesPerPage < textLineCount) {
            if (scrollOffset > 0) {
                Display.sprites[46].draw(graphics, 0, frameX + frameWidth - 4, frameY + 3, 0);
            }
            if (scrollOffset + linesPerPage < textLineCount) {
                Display.sprites[46].draw(graphics, 1, frameX + frameWidth - 4, frameY + frameHeight - 3, 0);
            }
        }
    }

    /**
     * Draws a menu. While Display.needsRedraw is set, menus 6, 7, 8, 10 and 15 put the cursor at
     * index 3 and menu 18 at index 2. The title text is drawn unless it is text 103. List menus
     * draw centred rows with the focused row highlighted, paged around the cursor when they do not
     * all fit; text pages use paintTextPage, and type 4 draws text 28. The soft keys come from
     * indices n-1 and n.
     */
    static void paintMenu(Graphics graphics) {
        if (Display.needsRedraw) {
            if (currentMenuId == 8 || currentMenuId == 10 || currentMenuId == 6 || currentMenuId == 7 || currentMenuId == 15) {
                menuCursor = 3;
            }
            if (currentMenuId == 18) {
                menuCursor = 2;
            }
            Display.needsRedraw = false;
        }
        graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        paintBackground(graphics);
        // largeFontHeight holds the large font's height, which is set during boot step 1.
        int listHeight = pageRowCount * (largeFontHeight + 10) - 10;
        // The title area's bottom lies below the logo plus half the space left under it once the
        // list height is taken off. For menus 6, 7, 8, 10, 15 and 18 it is pushed down to fit the
        // whole wrapped title.
        int titleBottom = Display.sprites[51].frameHeights[0] + 20 + (Display.screenHeight - (Display.sprites[51].frameHeights[0] + 20) - Display.sprites[49].frameHeights[19] - listHeight) / 2;
        if (currentMenuItems[1] != 103) {
            Device.setFont(2);
            Device.setHighlight(0);
            if (currentMenuId == 8 || currentMenuId == 10 || currentMenuId == 6 || currentMenuId == 7 || currentMenuId == 15 || currentMenuId == 18) {
                // minBottom leaves room for the logo, one large-font line and the full title
                // wrapped at screenWidth - 2.
                int minBottom = 20 + Display.sprites[51].frameHeights[0] + largeFontHeight + Device.lineHeight * Device.countLines(currentMenuItems[1], Display.screenWidth - 2);
                titleBottom = titleBottom >= minBottom ? titleBottom : minBottom;
            }
            Device.drawTextArea(graphics, currentMenuItems[1], 1, 0, Display.screenWidth - 2, titleBottom - largeFontHeight, 0, 33);
        }
        switch (menuType(currentMenuId)) {
            case 0: {
                if (Display.sprites[51] != null) {
                    Display.sprites[51].draw(graphics, 0, (Display.screenWidth - Display.sprites[51].frameWidths[0]) / 2, 20, 0);
                }
                Device.setFont(2);
                Device.setHighlight(0);
                // n - 3 > 0 means there is at least one item index in 2..n-2.
                if (MenuData.menuRows[currentMenuId][0] - 3 > 0) {
                    if (textAlign == 4) {
                        menuX = 1;
                    } else if (textAlign == 1) {
                        menuX = Display.screenWidth >> 1;
                    }
                    // itemsHeight allows rowHeight + 10 per row, less the last gap, and the rows
                    // start centred in availableHeight below the logo.
                    int itemsHeight = pageRowCount * (menuRowHeight() + 10) - 10;
                    int rowY = Display.sprites[51].frameHeights[0] + 20 + 1 + (availableHeight() - itemsHeight) / 2;
                    if (currentMenuId == 8 || currentMenuId == 10 || currentMenuId == 6 || currentMenuId == 7 || currentMenuId == 15 || currentMenuId == 18) {
                        int minY = 20 + Display.sprites[51].frameHeights[0] + largeFontHeight + Device.lineHeight * Device.countLines(currentMenuItems[1], Display.screenWidth - 2);
                        rowY = rowY >= minY ? rowY : minY;
                    }
                    menuLayoutRow = 2;
                    if (visibleItemCount > pageItemCount) {
                        // keep the cursor roughly centred in the visible page
                        int half = pageItemCount >> 1;
                        int[] recent = new int[pageItemCount];
                        int before = 0;
                        int after = 0;
                        for (int item = firstVisibleItem; item <= currentMenuItems[0] - 2; item++) {
                            if ((currentMenuItems[item] & 0x1000) == 0) {
                                if (item <= menuCursor) {
                                    before++;
                                    for (int slot = recent.length - 1; slot > 0; slot--) {
                                        recent[slot] = recent[slot - 1];
                                    }
                                    recent[0] = item;
                                } else {
                                    after++;
                                }
                            }
                        }
                        // recent holds the visible items up to the cursor, newest first. With 5
                        // rows, items 2 to 9 and the cursor at 6: before is 5, after is 3 and
                        // recent is [6,5,4,3,2]; since 3 >= 2 and 5 > 2, the page starts at
                        // recent[2] = 4 and shows items 4 to 8. With the cursor at 8, after is 1,
                        // so the page starts at recent[3] = 5 and ends at item 9.
                        if (after >= pageItemCount - half - 1) {
                            if (before > half) {
                                menuLayoutRow = recent[half];
                            } else {
                                menuLayoutRow = recent[before - 1];
                            }
                        } else {
                            menuLayoutRow = recent[pageItemCount - after - 1];
                        }
                    } else {
                        menuLayoutRow = firstVisibleItem;
                    }
                    int drawn = 0;
                    // Draws from menuLayoutRow until pageItemCount visible items are drawn,
                    // skipping items with 0x1000.
                    for (int item = menuLayoutRow; item <= currentMenuItems[0] - 2 && drawn < pageItemCount; item++) {
                        if ((currentMenuItems[item] & 0x1000) == 0) {
                            drawn++;
                            if (item == menuCursor) {
                                // The focused row uses frame 1 and highlighted text, other rows
                                // frame 0 and plain text; the frame is raised so the large font
                                // sits centred in the row.
                                Display.sprites[49].draw(graphics, 1, (Display.screenWidth - Display.sprites[49].frameWidths[1]) / 2, rowY - (rowHeight - largeFontHeight) / 2, 0);
                                Device.setFont(2);
                                Device.setHighlight(1);
                            } else {
                                Display.sprites[49].draw(graphics, 0, (Display.screenWidth - Display.sprites[49].frameWidths[0]) / 2, rowY - (rowHeight - largeFontHeight) / 2, 0);
                                Device.setFont(2);
                                Device.setHighlight(0);
                            }
                            // Items 36 and 37 are compared without masking, so they get the
                            // setting text and side markers only when they carry no flag bits.
                            if (currentMenuItems[item] == 36) {
                                Device.drawText(graphics, Device.getText(currentMenuItems[item]) + ": " + Device.getText(musicSettingTextId), menuX, rowY, textAlign);
                                paintOptionMarkers(graphics, rowY + largeFontHeight / 2);
                            } else if (currentMenuItems[item] == 37) {
                                Device.drawText(graphics, Device.getText(currentMenuItems[item]) + ": " + Device.getText(Device.isSoundOn() ? 93 : 94), menuX, rowY, textAlign);
                                paintOptionMarkers(graphics, rowY + largeFontHeight / 2);
                            } else {
                                Device.drawTextById(graphics, currentMenuItems[item] & 0x7ff, menuX, rowY, textAlign);
                            }
                            rowY += rowHeight + 10;
                        }
                    }
                    // When not all visible items fit the page, arrows are drawn half a row above
                    // and below the page.
                    if (visibleItemCount > pageItemCount) {
                        int upArrowY = Display.sprites[51].frameHeights[0] + 20 + 1 + (availableHeight() - itemsHeight) / 2 - (rowHeight + 10) / 2;
                        Display.sprites[46].draw(graphics, 0, Display.screenWidth / 2 + Display.sprites[46].frameWidths[0] / 2, upArrowY, 0);
                        int downArrowY = upArrowY + (rowHeight + 10) / 2 + (rowHeight + 10) * pageItemCount;
                        Display.sprites[46].draw(graphics, 1, Display.screenWidth / 2 + Display.sprites[46].frameWidths[0] / 2, downArrowY, 0);
                    }
                }
                break;
            }
            case 1:
                paintTextPage(graphics);
                break;
            case 2:
                paintTextPage(graphics);
                break;
            case 3:
                paintTextPage(graphics);
                break;
            case 4:
                Device.drawTextById(graphics, 28, 120, 40, textAlign);
                break;
            default:
                break;
        }
        paintSoftKey(graphics, 0, currentMenuItems[currentMenuItems[0] - 1]);
        paintSoftKey(graphics, 2, currentMenuItems[currentMenuItems[0]]);
    }

    /**
     * Side 0, 1 or 2 gives x = side * width / 2, which is the left edge, the centre or the right
     * edge; the frame is drawn at the bottom edge of the screen.
     */
    public static void paintSoftKey(Graphics graphics, int side, int frame) {
        int x = side * Display.screenWidth >> 1;
        graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        Display.sprites[49].draw(graphics, frame, x, Display.screenHeight, 0);
    }

    /**
     * Draws a bordered box. It fills the inside, repeats the top and bottom edge frames (61, 60)
     * and the left and right edge frames (59, 58) along the sides, adds one more edge tile flush
     * against each far corner to cover any remainder, and draws the corner frames last so they sit
     * over the edges: 54 top-left, 55 top-right, 56 bottom-left, 57 bottom-right.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(9005898);
        graphics.fillRect(x + Display.sprites[46].frameWidths[54], y + Display.sprites[46].frameHeights[54], w - Display.sprites[46].frameWidths[54] - Display.sprites[46].frameWidths[55],
                h - Display.sprites[46].frameHeights[54] - Display.sprites[46].frameHeights[56]);
        for (int edgeX = x + Display.sprites[46].frameWidths[54]; edgeX < x + w - Display.sprites[46].frameWidths[55]; edgeX += Display.sprites[46].frameWidths[61]) {
            Display.sprites[46].draw(graphics, 61, edgeX, y, 0);
            Display.sprites[46].draw(graphics, 60, edgeX, y + h - Display.sprites[46].frameHeights[60], 0);
        }
        Display.sprites[46].draw(graphics, 61, x + w - Display.sprites[46].frameWidths[55] - Display.sprites[46].frameWidths[61], y, 0);
        Display.sprites[46].draw(graphics, 60, x + w - Display.sprites[46].frameWidths[55] - Display.sprites[46].frameWidths[61], y + h - Display.sprites[46].frameHeights[60], 0);
        for (int edgeY = y + Display.sprites[46].frameHeights[54]; edgeY < y + h - Display.sprites[46].frameHeights[56] - Display.sprites[46].frameHeights[59]; edgeY += Display.sprites[46].frameHeights[59]) {
            Display.sprites[46].draw(graphics, 59, x, edgeY, 0);
            Display.sprites[46].draw(graphics, 58, x + w - Display.sprites[46].frameWidths[58], edgeY, 0);
        }
        Display.sprites[46].draw(graphics, 59, x, y + h - Display.sprites[46].frameHeights[57] - Display.sprites[46].frameHeights[59], 0);
        Display.sprites[46].draw(graphics, 58, x + w - Display.sprites[46].frameWidths[58], y + h - Display.sprites[46].frameHeights[57] - Display.sprites[46].frameHeights[59], 0);
        Display.sprites[46].draw(graphics, 54, x, y, 0);
        Display.sprites[46].draw(graphics, 56, x, y + h - Display.sprites[46].frameHeights[56], 0);
        Display.sprites[46].draw(graphics, 55, x + w - Display.sprites[46].frameWidths[55], y, 0);
        Display.sprites[46].draw(graphics, 57, x + w - Display.sprites[46].frameWidths[57], y + h - Display.sprites[46].frameHeights[57], 0);
    }

    /**
     * The seven texts laid out in this order for menu 19.
     */
    private static int[] aboutTextIds = new int[]{51, 54, 57, 103, 60, 103, 61};
    static int crosshairStep = 0;
    /**
     * Current step of the running loader, and the last step number it must run. beginLoading sets
     * both, and advanceStep moves the first.
     */
    private static int loadStep;
    private static int loadStepTarget;
    /**
     * Hangar soft-key frames chosen by updateSoftKeys and drawn by paintHangar.
     */
    private static int leftSoftKeyFrame;
    private static int rightSoftKeyFrame;

    /**
     * Loader for the map and hangar. Step 1 frees the stage and loads ship stats. Step 2 loads
     * sprites 44, 45, 43 and 48, all data first and then all images in the same order. Other steps
     * do nothing.
     */
    static boolean loadMapAssets() {
        switch (loadStep) {
            case 1:
                Stage.unloadStage();
                Stage.loadShipStats();
                break;
            case 2: {
                ResourcePack.openResource("s", Device.spriteGroup);
                byte[] shipData = ResourcePack.readResource(44);
                Display.sprites[44] = new Sprite();
                Display.sprites[44].load(shipData, 0);
                byte[] backdropData = ResourcePack.readResource(45);
                Display.sprites[45] = new Sprite();
                Display.sprites[45].load(backdropData, 0);
                byte[] iconData = ResourcePack.readResource(43);
                Display.sprites[43] = new Sprite();
                Display.sprites[43].load(iconData, 0);
                byte[] mapData = ResourcePack.readResource(48);
                Display.sprites[48] = new Sprite();
                Display.sprites[48].load(mapData, 0);
                ResourcePack.closeResource();
                ResourcePack.openResource("i", Device.imageGroup);
                byte[] shipImage = ResourcePack.readResource(44);
                Display.sprites[44].loadImage(shipImage);
                byte[] backdropImage = ResourcePack.readResource(45);
                Display.sprites[45].loadImage(backdropImage);
                byte[] iconImage = ResourcePack.readResource(43);
                Display.sprites[43].loadImage(iconImage);
                byte[] mapImage = ResourcePack.readResource(48);
                Display.sprites[48].loadImage(mapImage);
                ResourcePack.closeResource();
                break;
            }
            default:
                break;
        }
        return advanceStep();
    }

    /**
     * Start-up menu loader: step 0 loads sprite 51, step 1 the ship stats and step 2 the texts.
     */
    static boolean advanceLoad() {
        switch (loadStep) {
            case 0: {
                ResourcePack.openResource("s", Device.spriteGroup);
                // The Sprite is built from the "s" group before its image is read from the "i"
                // group.
                byte[] spriteData = ResourcePack.readResource(51);
                Display.sprites[51] = new Sprite();
                Display.sprites[51].load(spriteData, 0);
                ResourcePack.closeResource();
                ResourcePack.openResource("i", Device.imageGroup);
                byte[] imageData = ResourcePack.readResource(51);
                Display.sprites[51].loadImage(imageData);
                ResourcePack.closeResource();
                break;
            }
            case 1:
                Stage.loadShipStats();
                break;
            case 2:
                Device.loadTexts();
                break;
            default:
                break;
        }
        return advanceStep();
    }

    /**
     * A loader with no work. Each call only advances, so from step 0 it finishes on call
     * loadStepTarget + 1.
     */
    static boolean runEmptyLoadStep() {
        return advanceStep();
    }

    /**
     * Loader for the results screen. Step 1 frees the stage. Step 2 loads sprites 50, 55, 52, 53
     * and 43, plus sprite 44 only when Stage.rankChanged; the data read and the image read check
     * the same flag, so the image is loaded only into a Sprite this step created.
     */
    static boolean loadResultAssets() {
        switch (loadStep) {
            case 1:
                Stage.unloadStage();
                break;
            case 2: {
                ResourcePack.openResource("s", Device.spriteGroup);
                byte[] backgroundData = ResourcePack.readResource(50);
                Display.sprites[50] = new Sprite();
                Display.sprites[50].load(backgroundData, 0);
                byte[] extraData = ResourcePack.readResource(55);
                Display.sprites[55] = new Sprite();
                Display.sprites[55].load(extraData, 0);
                byte[] medalData = ResourcePack.readResource(52);
                Display.sprites[52] = new Sprite();
                Display.sprites[52].load(medalData, 0);
                byte[] lockedData = ResourcePack.readResource(53);
                Display.sprites[53] = new Sprite();
                Display.sprites[53].load(lockedData, 0);
                if (Stage.rankChanged) {
                    byte[] shipData = ResourcePack.readResource(44);
                    Display.sprites[44] = new Sprite();
                    Display.sprites[44].load(shipData, 0);
                }
                byte[] iconData = ResourcePack.readResource(43);
                Display.sprites[43] = new Sprite();
                Display.sprites[43].load(iconData, 0);
                ResourcePack.closeResource();
                ResourcePack.openResource("i", Device.imageGroup);
                byte[] backgroundImage = ResourcePack.readResource(50);
                Display.sprites[50].loadImage(backgroundImage);
                byte[] extraImage = ResourcePack.readResource(55);
                Display.sprites[55].loadImage(extraImage);
                byte[] medalImage = ResourcePack.readResource(52);
                Display.sprites[52].loadImage(medalImage);
                byte[] lockedImage = ResourcePack.readResource(53);
                Display.sprites[53].loadImage(lockedImage);
                if (Stage.rankChanged) {
                    byte[] shipImage = ResourcePack.readResource(44);
                    Display.sprites[44].loadImage(shipImage);
                }
                byte[] iconImage = ResourcePack.readResource(43);
                Display.sprites[43].loadImage(iconImage);
                ResourcePack.closeResource();
                break;
            }
            default:
                break;
        }
        return advanceStep();
    }

    /**
     * Step 1 frees sprites 45, 48 and 44, and step 2 reloads sprite 51.
     */
    static boolean unloadMapAssets() {
        switch (loadStep) {
            case 1:
                Display.sprites[45] = null;
                Display.sprites[48] = null;
                Display.sprites[44] = null;
                break;
            case 2: {
                ResourcePack.openResource("s", Device.spriteGroup);
                byte[] spriteData = ResourcePack.readResource(51);
                Display.sprites[51] = new Sprite();
                Display.sprites[51].load(spriteData, 0);
                ResourcePack.closeResource();
                ResourcePack.openResource("i", Device.imageGroup);
                byte[] imageData = ResourcePack.readResource(51);
                Display.sprites[51].loadImage(imageData);
                ResourcePack.closeResource();
                break;
            }
            default:
                break;
        }
        return advanceStep();
    }

    /**
     * Reloads the current level in place. Each call first turns stageMode 4 into 0. Step 0 sets
     * the music flags, and step 2 drops the cached player sprite and stage data. Step 6 reads
     * level resource levelIndex * 3 + 2, so level 3 reads 11. Step 10 resets the stage, and step
     * 15 loads entities, restores the player when restoreFlag is set, and places the camera.
     */
    static boolean runRestartStep() {
        if (4 == Stage.stageMode) {
            Stage.stageMode = 0;
        }
        switch (loadStep) {
            case 0:
                Device.setMusic(soundMode == 1 || soundMode == 3, soundMode == 2 || soundMode == 3);
                break;
            case 2:
                Player.cachedSprite = null;
                Stage.stageData = null;
                Player.inputLocked = true;
                Stage.releaseStageData();
                break;
            case 6:
                ResourcePack.openResource("l", Device.levelGroup);
                Stage.stageData = ResourcePack.readResource(Stage.levelIndex * 3 + 2);
                ResourcePack.closeResource();
                break;
            case 10:
                Stage.resetStage();
                break;
            case 15:
                Stage.loadEntities(true, false);
                if (Player.restoreFlag) {
                    Stage.player.restore();
                }
                Stage.initCamera();
                Stage.updateCamera();
                Stage.clampCamera();
                // The camera's pixel position is the camera position shifted right by 10.
                Stage.cameraPixelX = Stage.cameraX >> 10;
                Stage.cameraPixelY = Stage.cameraY >> 10;
                break;
            default:
                break;
        }
        return advanceStep();
    }

    /**
     * Full stage loader. Step 1 frees sprites 43, 44, 45 and 48 and resets music; 3 to 5 read
     * sprite data and 6 to 8 the matching images; 10 loads the layout; 11 to 20 the ten terrain
     * image parts; 21 the stage-mode sprite; 22 to 24 scale the map, reset the stage and load
     * entities; 25 to 54 load sprite data in index ranges and 55 to 84 their images; 85 builds
     * tile flags; 87 loads entities; 89 and 90 load effect sprites; 91 sets up radar and camera.
     * Image steps call loadImage on Sprites made in earlier data steps.
     */
    static boolean loadScreenAssets() {
        switch (loadStep) {
            case 1:
                Player.cachedSprite = null;
                Device.stopMusic();
                Device.setMusic(soundMode == 1 || soundMode == 3, soundMode == 2 || soundMode == 3);
                Display.sprites[44] = null;
                Display.sprites[45] = null;
                Display.sprites[48] = null;
                Display.sprites[43] = null;
                break;
            case 3: {
                ResourcePack.openResource("s", Device.spriteGroup);
                // Level 4 skips sprite 32 here and in step 6. The two conditions must match, or
                // step 6 would call loadImage on a slot this step left empty.
                if (Stage.levelIndex != 4) {
                    byte[] layerData = ResourcePack.readResource(32);
                    Display.sprites[32] = new Sprite();
                    Display.sprites[32].load(layerData, 0);
                }
                byte[] tileData = ResourcePack.readResource(31);
                Display.sprites[31] = new Sprite();
                Display.sprites[31].load(tileData, 0);
                ResourcePack.closeResource();
                break;
            }
            case 4: {
                ResourcePack.openResource("s", Device.spriteGroup);
                byte[] hudData = ResourcePack.readResource(42);
                Display.sprites[42] = new Sprite();
                Display.sprites[42].load(hudData, 0);
                byte[] firstData = ResourcePack.readResource(18);
                Display.sprites[18] = new Sprite();
                Display.sprites[18].load(firstData, 0);
                byte[] secondData = ResourcePack.readResource(19);
                Display.sprites[19] = new Sprite();
                Display.sprites[19].load(secondData, 0);
                ResourcePack.closeResource();
                break;
            }
            case 5: {
                ResourcePack.openResource("s", Device.spriteGroup);
                // Level 9 skips sprite 28 here and in step 8, under the same matching rule.
                if (Stage.levelIndex != 9) {
                    byte[] enemyData = ResourcePack.readResource(28);
                    Display.sprites[28] = new Sprite();
                    Display.sprites[28].load(enemyData, 0);
                }
                byte[] shotData = ResourcePack.readResource(29);
                Display.sprites[29] = new Sprite();
                Display.sprites[29].load(shotData, 0);
                byte[] effectData = ResourcePack.readResource(30);
                Display.sprites[30] = new Sprite();
                Display.sprites[30].load(effectData, 0);
                byte[] pickupData = ResourcePack.readResource(34);
                Display.sprites[34] = new Sprite();
                Display.sprites[34].load(pickupData, 0);
                ResourcePack.closeResource();
                break;
            }
            case 6: {
                ResourcePack.openResource("i", Device.imageGroup);
                if (Stage.levelIndex != 4) {
                    byte[] layerImage = ResourcePack.readResource(32);
                    Display.sprites[32].loadImage(layerImage);
                }
                byte[] tileImage = ResourcePack.readResource(31);
                Display.sprites[31].loadImage(tileImage);
                ResourcePack.closeResource();
                break;
            }
            case 7: {
                ResourcePack.openResource("i", Device.imageGroup);
                byte[] hudImage = ResourcePack.readResource(42);
                Display.sprites[42].loadImage(hudImage);
                byte[] firstImage = ResourcePack.readResource(18);
                Display.sprites[18].loadImage(firstImage);
                byte[] secondImage = ResourcePack.readResource(19);
                Display.sprites[19].loadImage(secondImage);
                ResourcePack.closeResource();
                break;
            }
            case 8: {
                ResourcePack.openResource("i", Device.imageGroup);
                if (Stage.levelIndex != 9) {
                    byte[] enemyImage = ResourcePack.readResource(28);
                    Display.sprites[28].loadImage(enemyImage);
                }
                byte[] shotImage = ResourcePack.readResource(29);
                Display.sprites[29].loadImage(shotImage);
                byte[] effectImage = ResourcePack.readResource(30);
                Display.sprites[30].loadImage(effectImage);
                byte[] pickupImage = ResourcePack.readResource(34);
                Display.sprites[34].loadImage(pickupImage);
                ResourcePack.closeResource();
                break;
            }
            case 10: {
                Stage.loadLayout(Stage.levelIndex);
                break;
            }
            case 11:
                // Steps 11 to 20 pass parts 0 to 9 for the stage's terrain type and mode.
                Stage.loadTileImages(Stage.terrainType, Stage.terrainMode, 0);
                break;
            case 12:
                Stage.loadTileImages(Stage.terrainType, Stage.terrainMode, 1);
                break;
            case 13:
                Stage.loadTileImages(Stage.terrainType, Stage.terrainMode, 2);
                break;
            case 14:
                Stage.loadTileImages(Stage.terrainType, Stage.terrainMode, 3);
                break;
            case 15:
                Stage.loadTileImages(Stage.terrainType, Stage.terrainMode, 4);
                break;
            case 16:
                Stage.loadTileImages(Stage.terrainType, Stage.terrainMode, 5);
                break;
            case 17:
                Stage.loadTileImages(Stage.terrainType, Stage.terrainMode, 6);
                break;
            case 18:
                Stage.loadTileImages(Stage.terrainType, Stage.terrainMode, 7);
                break;
            case 19:
                Stage.loadTileImages(Stage.terrainType, Stage.terrainMode, 8);
                break;
            case 20:
                Stage.loadTileImages(Stage.terrainType, Stage.terrainMode, 9);
                break;
            case 21:
                ResourcePack.openResource("s", Device.spriteGroup);
                // Only stageMode 1 loads sprite 35; the data switch and the image switch share
                // that case.
                switch (Stage.stageMode) {
                    case 1: {
                        byte[] stageData = ResourcePack.readResource(35);
                        Display.sprites[35] = new Sprite();
                        Display.sprites[35].load(stageData, 0);
                        break;
                    }
                    default:
                        break;
                }
                ResourcePack.closeResource();
                ResourcePack.openResource("i", Device.imageGroup);
                switch (Stage.stageMode) {
                    case 1: {
                        byte[] stageImage = ResourcePack.readResource(35);
                        Display.sprites[35].loadImage(stageImage);
                        break;
                    }
                    default:
                        break;
                }
                ResourcePack.closeResource();
                break;
            case 22:
                Stage.scaleMap(Stage.levelIndex);
                break;
            case 23:
                Stage.resetStage();
                break;
            case 24:
                Player.restoreFlag = false;
                Player.inputLocked = true;
                Stage.loadEntities(false, false);
                break;
            case 25:
                // Consecutive ranges share their boundaries (0-1, 1-3, ..., 54-56), spreading the
                // work over 30 calls of one or two sprites each.
                Stage.loadSprites(0, 1);
                break;
            case 26:
                Stage.loadSprites(1, 3);
                break;
            case 27:
                Stage.loadSprites(3, 5);
                break;
            case 28:
                Stage.loadSprites(5, 7);
                break;
            case 29:
                Stage.loadSprites(7, 9);
                break;
            case 30:
                Stage.loadSprites(9, 11);
                break;
            case 31:
                Stage.loadSprites(11, 13);
                break;
            case 32:
                Stage.loadSprites(13, 14);
                break;
            case 33:
                Stage.loadSprites(14, 16);
                break;
            case 34:
                Stage.loadSprites(16, 18);
                break;
            case 35:
                Stage.loadSprites(18, 20);
                break;
            case 36:
                Stage.loadSprites(20, 22);
                break;
            case 37:
                Stage.loadSprites(22, 24);
                break;
            case 38:
                Stage.loadSprites(24, 26);
                break;
            case 39:
                Stage.loadSprites(26, 28);
                break;
            case 40:
                Stage.loadSprites(28, 29);
                break;
            case 41:
                Stage.loadSprites(29, 31);
                break;
            case 42:
                Stage.loadSprites(31, 33);
                break;
            case 43:
                Stage.loadSprites(33, 35);
                break;
            case 44:
                Stage.loadSprites(35, 37);
                break;
            case 45:
                Stage.loadSprites(37, 39);
                break;
            case 46:
                Stage.loadSprites(39, 41);
                break;
            case 47:
                Stage.loadSprites(41, 42);
                break;
            case 48:
                Stage.loadSprites(42, 44);
                break;
            case 49:
                Stage.loadSprites(44, 46);
                break;
            case 50:
                Stage.loadSprites(46, 48);
                break;
            case 51:
                Stage.loadSprites(48, 50);
                break;
            case 52:
                Stage.loadSprites(50, 52);
                break;
            case 53:
                Stage.loadSprites(52, 54);
                break;
            case 54:
                Stage.loadSprites(54, 56);
                break;
            case 55:
                // Images follow over the same ranges, each after the data step that created those
                // sprites.
                Stage.loadSpriteImages(0, 1);
                break;
            case 56:
                Stage.loadSpriteImages(1, 3);
                break;
            case 57:
                Stage.loadSpriteImages(3, 5);
                break;
            case 58:
                Stage.loadSpriteImages(5, 7);
                break;
            case 59:
                Stage.loadSpriteImages(7, 9);
                break;
            case 60:
                Stage.loadSpriteImages(9, 11);
                break;
            case 61:
                Stage.loadSpriteImages(11, 13);
                break;
            case 62:
                Stage.loadSpriteImages(13, 14);
                break;
            case 63:
                Stage.loadSpriteImages(14, 16);
                break;
            case 64:
                Stage.loadSpriteImages(16, 18);
                break;
            case 65:
                Stage.loadSpriteImages(18, 20);
                break;
            case 66:
                Stage.loadSpriteImages(20, 22);
                break;
            case 67:
                Stage.loadSpriteImages(22, 24);
                break;
            case 68:
                Stage.loadSpriteImages(24, 26);
                break;
            case 69:
                Stage.loadSpriteImages(26, 28);
                break;
            case 70:
                Stage.loadSpriteImages(28, 29);
                break;
            case 71:
                Stage.loadSpriteImages(29, 31);
                break;
            case 72:
                Stage.loadSpriteImages(31, 33);
                break;
            case 73:
                Stage.loadSpriteImages(33, 35);
                break;
            case 74:
                Stage.loadSpriteImages(35, 37);
                break;
            case 75:
                Stage.loadSpriteImages(37, 39);
                break;
            case 76:
                Stage.loadSpriteImages(39, 41);
                break;
            case 77:
                Stage.loadSpriteImages(41, 42);
                break;
            case 78:
                Stage.loadSpriteImages(42, 44);
                break;
            case 79:
                Stage.loadSpriteImages(44, 46);
                break;
            case 80:
                Stage.loadSpriteImages(46, 48);
                break;
            case 81:
                Stage.loadSpriteImages(48, 50);
                break;
            case 82:
                Stage.loadSpriteImages(50, 52);
                break;
            case 83:
                Stage.loadSpriteImages(52, 54);
                break;
            case 84:
                Stage.loadSpriteImages(54, 56);
                break;
            case 85:
                Stage.buildTileFlags();
                break;
            case 87:
                Stage.loadEntities(true, true);
                break;
            case 89: {
                ResourcePack.openResource("s", Device.spriteGroup);
                byte[] effectData = ResourcePack.readResource(40);
                Display.sprites[40] = new Sprite();
                Display.sprites[40].load(effectData, 0);
                // Sprite 43 is loaded only with extraSprites or stageMode 1, and stageModes 0, 5
                // and 6 also load sprite 8; step 90 repeats these conditions for the images.
                if (Stage.extraSprites || 1 == Stage.stageMode) {
                    byte[] iconData = ResourcePack.readResource(43);
                    Display.sprites[43] = new Sprite();
                    Display.sprites[43].load(iconData, 0);
                }
                switch (Stage.stageMode) {
                    case 0:
                    case 5:
                    case 6: {
                        byte[] stageData = ResourcePack.readResource(8);
                        Display.sprites[8] = new Sprite();
                        Display.sprites[8].load(stageData, 0);
                        break;
                    }
                    default:
                        break;
                }
                ResourcePack.closeResource();
                break;
            }
            case 90: {
                ResourcePack.openResource("i", Device.imageGroup);
                byte[] effectImage = ResourcePack.readResource(40);
                Display.sprites[40].loadImage(effectImage);
                if (Stage.extraSprites || 1 == Stage.stageMode) {
                    byte[] iconImage = ResourcePack.readResource(43);
                    Display.sprites[43].loadImage(iconImage);
                }
                switch (Stage.stageMode) {
                    case 0:
                    case 5:
                    case 6: {
                        byte[] stageImage = ResourcePack.readResource(8);
                        Display.sprites[8].loadImage(stageImage);
                        break;
                    }
                    default:
                        break;
                }
                ResourcePack.closeResource();
                break;
            }
            case 91:
                Display.ensureRadarImage();
                Stage.initCamera();
                Stage.updateCamera();
                Stage.clampCamera();
                Stage.cameraPixelX = Stage.cameraX >> 10;
                Stage.cameraPixelY = Stage.cameraY >> 10;
                break;
            default:
                break;
        }
        // on levels after the first, the last step waits for a key press
        if (Stage.levelIndex > 0) {
            // Once the steps are done, advanceStep keeps returning true, so each later call only
            // polls mask 32.
            if (advanceStep() && Display.isKeyPressed(32L)) {
                Display.resetInput();
                return true;
            }
            return false;
        }
        return advanceStep();
    }

    /**
     * Sets a stage sprite's palette and its animation to the same frame and stops the animation,
     * choosing the frame from the terrain. For indices 0, 2, 5 and 25, terrainMode 1 gives 1,
     * terrainType 0 or 3 gives 2, and anything else 0. For 1, 3 and 4, mode 1 gives 1, else 0.
     * Index 14 gives 1 for mode 1 or type 3, 2 for type 0 or 2, else 3. Index 15 follows altFrame
     * and 36 follows level 9; 6, 7, 12, 22 and 23 use 0, and other indices are left alone.
     */
    static void resetSpriteFrame(int spriteIndex) {
        switch (spriteIndex) {
            case 0:
                if (1 == Stage.terrainMode) {
                    Display.sprites[0].paletteIndex = Stage.terrainMode;
                    Display.sprites[0].animation.setFrame(Stage.terrainMode);
                    Display.sprites[0].animation.setPlaying(false);
                    return;
                }
                if (Stage.terrainType != 0 && 3 != Stage.terrainType) {
                    Display.sprites[0].paletteIndex = 0;
                    Display.sprites[0].animation.setFrame(0);
                    Display.sprites[0].animation.setPlaying(false);
                    return;
                }
                Display.sprites[0].paletteIndex = 2;
                Display.sprites[0].animation.setFrame(2);
                Display.sprites[0].animation.setPlaying(false);
                return;
            case 1:
                if (1 == Stage.terrainMode) {
                    Display.sprites[1].paletteIndex = Stage.terrainMode;
                    Display.sprites[1].animation.setFrame(Stage.terrainMode);
                    Display.sprites[1].animation.setPlaying(false);
                    return;
                }
                Display.sprites[1].paletteIndex = 0;
                Display.sprites[1].animation.setFrame(0);
                Display.sprites[1].animation.setPlaying(false);
                return;
            case 2:
                if (1 == Stage.terrainMode) {
                    Display.sprites[2].paletteIndex = Stage.terrainMode;
                    Display.sprites[2].animation.setFrame(Stage.terrainMode);
                    Display.sprites[2].animation.setPlaying(false);
                    return;
                }
                if (Stage.terrainType != 0 && 3 != Stage.terrainType) {
                    Display.sprites[2].paletteIndex = 0;
                    Display.sprites[2].animation.setFrame(0);
                    Display.sprites[2].animation.setPlaying(false);
                    return;
                }
                Display.sprites[2].paletteIndex = 2;
                Display.sprites[2].animation.setFrame(2);
                Display.sprites[2].animation.setPlaying(false);
                return;
            case 3:
                if (1 == Stage.terrainMode) {
                    Display.sprites[3].paletteIndex = Stage.terrainMode;
                    Display.sprites[3].animation.setFrame(Stage.terrainMode);
                    Display.sprites[3].animation.setPlaying(false);
                    return;
                }
                Display.sprites[3].paletteIndex = 0;
                Display.sprites[3].animation.setFrame(0);
                Display.sprites[3].animation.setPlaying(false);
                return;
            case 4:
                if (1 == Stage.terrainMode) {
                    Display.sprites[4].paletteIndex = Stage.terrainMode;
                    Display.sprites[4].animation.setFrame(Stage.terrainMode);
                    Display.sprites[4].animation.setPlaying(false);
                    return;
                }
                Display.sprites[4].paletteIndex = 0;
                Display.sprites[4].animation.setFrame(0);
                Display.sprites[4].animation.setPlaying(false);
                return;
            case 5:
                if (1 == Stage.terrainMode) {
                    Display.sprites[5].paletteIndex = Stage.terrainMode;
                    Display.sprites[5].animation.setFrame(Stage.terrainMode);
                    Display.sprites[5].animation.setPlaying(false);
                    return;
                }
                if (Stage.terrainType != 0 && 3 != Stage.terrainType) {
                    Display.sprites[5].paletteIndex = 0;
                    Display.sprites[5].animation.setFrame(0);
                    Display.sprites[5].animation.setPlaying(false);
                    return;
                }
                Display.sprites[5].paletteIndex = 2;
                Display.sprites[5].animation.setFrame(2);
                Display.sprites[5].animation.setPlaying(false);
                return;
            case 6:
                Display.sprites[6].paletteIndex = 0;
                Display.sprites[6].animation.setFrame(0);
                Display.sprites[6].animation.setPlaying(false);
                return;
            case 7:
                Display.sprites[7].paletteIndex = 0;
                Display.sprites[7].animation.setFrame(0);
                Display.sprites[7].animation.setPlaying(false);
                return;
            case 12:
                Display.sprites[12].paletteIndex = 0;
                Display.sprites[12].animation.setFrame(0);
                Display.sprites[12].animation.setPlaying(false);
                return;
            case 14:
                if (1 != Stage.terrainMode && 3 != Stage.terrainType) {
                    if (Stage.terrainType != 0 && 2 != Stage.terrainType) {
                        Display.sprites[14].paletteIndex = 3;
                        Display.sprites[14].animation.setFrame(3);
                        Display.sprites[14].animation.setPlaying(false);
                        return;
                    }
                    Display.sprites[14].paletteIndex = 2;
                    Display.sprites[14].animation.setFrame(2);
                    Display.sprites[14].animation.setPlaying(false);
                    return;
                }
                Display.sprites[14].paletteIndex = 1;
                Display.sprites[14].animation.setFrame(1);
                Display.sprites[14].animation.setPlaying(false);
                return;
            case 15:
                if (Stage.altFrame) {
                    Display.sprites[15].paletteIndex = 0;
                    Display.sprites[15].animation.setFrame(0);
                    Display.sprites[15].animation.setPlaying(false);
                    return;
                }
                Display.sprites[15].paletteIndex = 1;
                Display.sprites[15].animation.setFrame(1);
                Display.sprites[15].animation.setPlaying(false);
                return;
            case 22:
                Display.sprites[22].paletteIndex = 0;
                Display.sprites[22].animation.setFrame(0);
                Display.sprites[22].animation.setPlaying(false);
                return;
            case 23:
                Display.sprites[23].paletteIndex = 0;
                Display.sprites[23].animation.setFrame(0);
                Display.sprites[23].animation.setPlaying(false);
                break;
            case 25:
                if (1 == Stage.terrainMode) {
                    Display.sprites[25].paletteIndex = Stage.terrainMode;
                    Display.sprites[25].animation.setFrame(Stage.terrainMode);
                    Display.sprites[25].animation.setPlaying(false);
                    return;
                }
                if (Stage.terrainType == 0 || 3 == Stage.terrainType) {
                    Display.sprites[25].paletteIndex = 2;
                    Display.sprites[25].animation.setFrame(2);
                    Display.sprites[25].animation.setPlaying(false);
                    return;
                }
                Display.sprites[25].paletteIndex = 0;
                Display.sprites[25].animation.setFrame(0);
                Display.sprites[25].animation.setPlaying(false);
                return;
            case 36:
                if (9 == Stage.levelIndex) {
                    if (1 == Stage.terrainMode) {
                        Display.sprites[36].paletteIndex = Stage.terrainMode;
                        Display.sprites[36].animation.setFrame(Stage.terrainMode);
                        Display.sprites[36].animation.setPlaying(false);
                        return;
                    }
                    Display.sprites[36].paletteIndex = 0;
                    Display.sprites[36].animation.setFrame(0);
                    Display.sprites[36].animation.setPlaying(false);
                    return;
                }
                Display.sprites[36].paletteIndex = 2;
                Display.sprites[36].animation.setFrame(2);
                Display.sprites[36].animation.setPlaying(false);
                return;
            default:
                break;
        }
    }

    /**
     * Step 2 loads sprites 52 and 53, data first and then images; the other steps only advance.
     */
    static boolean loadMedalAssets() {
        switch (loadStep) {
            case 2: {
                ResourcePack.openResource("s", Device.spriteGroup);
                byte[] medalData = ResourcePack.readResource(52);
                Display.sprites[52] = new Sprite();
                Display.sprites[52].load(medalData, 0);
                byte[] lockedData = ResourcePack.readResource(53);
                Display.sprites[53] = new Sprite();
                Display.sprites[53].load(lockedData, 0);
                ResourcePack.closeResource();
                ResourcePack.openResource("i", Device.imageGroup);
                byte[] medalImage = ResourcePack.readResource(52);
                Display.sprites[52].loadImage(medalImage);
                byte[] lockedImage = ResourcePack.readResource(53);
                Display.sprites[53].loadImage(lockedImage);
                ResourcePack.closeResource();
                break;
            }
            default:
                break;
        }
        return advanceStep();
    }

    /**
     * Step 1 frees sprites 52 and 53, and step 2 reloads sprite 51.
     */
    static boolean unloadMedalAssets() {
        switch (loadStep) {
            case 1:
                Display.sprites[52] = null;
                Display.sprites[53] = null;
                break;
            case 2: {
                ResourcePack.openResource("s", Device.spriteGroup);
                byte[] spriteData = ResourcePack.readResource(51);
                Display.sprites[51] = new Sprite();
                Display.sprites[51].load(spriteData, 0);
                ResourcePack.closeResource();
                ResourcePack.openResource("i", Device.imageGroup);
                byte[] imageData = ResourcePack.readResource(51);
                Display.sprites[51].loadImage(imageData);
                ResourcePack.closeResource();
                break;
            }
            default:
                break;
        }
        return advanceStep();
    }

    /**
     * Only step 10 does work, freeing the stage; the other steps only advance.
     */
    static boolean runQuitStep() {
        switch (loadStep) {
            case 10:
                Stage.unloadStage();
                break;
            default:
                break;
        }
        return advanceStep();
    }

    /**
     * Start-up loader, one step per call: audio (0), fonts and heights (1), progress arrays (3),
     * the sprite table (5), save, fonts, colours and texts (6), shared interface sprites (7), menu
     * state (9), keys and ship stats (10), the cheat property (11) and garbage collection (12).
     * Steps 2, 4 and 8 do nothing, and step numbers without a case sleep 300 ms. The order
     * matters: loadGame writes into the arrays made in step 3, and initMenuState reads sprite 49
     * from step 7.
     */
    static boolean runBootStep() {
        loadTrace = loadTrace + " " + loadStep;
        switch (loadStep) {
            case 0:
                Device.initAudio();
                Device.setMusic(soundMode == 1 || soundMode == 3, soundMode == 2 || soundMode == 3);
                break;
            case 1:
                Device.initText();
                Device.selectFont(0);
                Device.setFont(0);
                Device.setHighlight(2);
                Device.setHighlight(0);
                Device.selectFont(2);
                Device.setFont(2);
                // Large-font and small-font heights are taken here for later menu layout. Menu and
                // loading code read largeFontHeight and lineHeight and need this step to have run
                // first.
                largeFontHeight = Device.lineHeight;
                Device.selectFont(1);
                Device.setFont(1);
                Device.setHighlight(1);
                Device.setHighlight(0);
                lineHeight = Device.lineHeight;
                break;
            case 2:
            case 4:
            case 8:
                break;
            case 3:
                // Seven ship levels and ten level star counts, the sizes the save record packs.
                Stage.shipLevels = new byte[7];
                Stage.stageStars = new short[10];
                break;
            case 5:
                // 56 sprite slots, indices 0 to 55, allocated only when none exist yet.
                if (Display.sprites == null) {
                    Display.sprites = new Sprite[56];
                }
                break;
            case 6:
                // The save is loaded before texts and fonts, because applySoundMode sets the title
                // text id and the music.
                loadGame();
                Device.loadFonts();
                Device.loadColors();
                Device.applyPalette(Device.paletteAt(0));
                Device.loadTexts();
                break;
            case 7: {
                ResourcePack.openResource("s", Device.spriteGroup);
                byte[] buttonData = ResourcePack.readResource(49);
                Display.sprites[49] = new Sprite();
                Display.sprites[49].load(buttonData, 0);
                byte[] backgroundData = ResourcePack.readResource(50);
                Display.sprites[50] = new Sprite();
                Display.sprites[50].load(backgroundData, 0);
                byte[] logoData = ResourcePack.readResource(51);
                Display.sprites[51] = new Sprite();
                Display.sprites[51].load(logoData, 0);
                byte[] barData = ResourcePack.readResource(54);
                Display.sprites[54] = new Sprite();
                Display.sprites[54].load(barData, 0);
                byte[] panelData = ResourcePack.readResource(46);
                Display.sprites[46] = new Sprite();
                Display.sprites[46].load(panelData, 0);
                byte[] splashData = ResourcePack.readResource(41);
                Display.sprites[41] = new Sprite();
                Display.sprites[41].load(splashData, 0);
                ResourcePack.closeResource();
                ResourcePack.openResource("i", Device.imageGroup);
                byte[] buttonImage = ResourcePack.readResource(49);
                Display.sprites[49].loadImage(buttonImage);
                byte[] backgroundImage = ResourcePack.readResource(50);
                Display.sprites[50].loadImage(backgroundImage);
                byte[] logoImage = ResourcePack.readResource(51);
                Display.sprites[51].loadImage(logoImage);
                byte[] barImage = ResourcePack.readResource(54);
                Display.sprites[54].loadImage(barImage);
                byte[] panelImage = ResourcePack.readResource(46);
                Display.sprites[46].loadImage(panelImage);
                byte[] splashImage = ResourcePack.readResource(41);
                Display.sprites[41].loadImage(splashImage);
                ResourcePack.closeResource();
                break;
            }
            case 9:
                initMenuState();
                break;
            case 10:
                Device.initKeys();
                Stage.loadShipStats();
                break;
            case 11: {
                // getAppProperty returns null when the attribute is absent, so trim throws; the
                // catch leaves the setting empty and cheats stay off. Otherwise the trimmed value
                // must equal the fixed string exactly.
                String cheatSetting = "";
                try {
                    cheatSetting = ((MIDlet) Display.midlet).getAppProperty("AC-Cheats-Enabled").trim();
                } catch (Exception e) {}
                if (cheatSetting.compareTo("CHEAT_CODE_PLACEHOLDER") == 0) {
                    Display.cheatEnabled = true;
                }
                break;
            }
            case 12:
                System.gc();
                break;
            default:
                try {
                    Thread.sleep(300L);
                } catch (Exception e) {
                }
                break;
        }
        return advanceStep();
    }

    /**
     * Arms a loader: clears input, starts at step 0 with the given last step, and requests the
     * given screen. A target of N runs steps 0 to N over N + 1 calls.
     */
    static void beginLoading(int screen, int steps) {
        Display.resetInput();
        loadStep = 0;
        loadStepTarget = steps;
        Display.setNextScreen(screen);
    }

    /**
     * Moves to the next step and reports whether the last one has run. With target 2, calls leave
     * loadStep at 1, 2 and 3 and return false, false, true; later calls keep it at 3 and return
     * true.
     */
    private static boolean advanceStep() {
        if (loadStep <= loadStepTarget) {
            ++loadStep;
        }
        return loadStep > loadStepTarget;
    }

    /**
     * Draws the loading screen. On screens other than 10 it shows a tiled bar (sprite 54 frame 0)
     * whose filled part (frame 1) is clipped to screenWidth * loadStep / loadStepTarget, with
     * frame 2 at that x. On screen 80 past level 0 it adds the level name and two texts for the
     * level, and a blinking prompt once loading is done. On screen 10 it clears to black and draws
     * a row of dots instead.
     */
    static void paintLoading(Graphics graphics) {
        graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        if (Display.screenId != 10) {
            // The background colour fills first; the bar sits two text lines plus frame 0's height
            // above the bottom.
            graphics.setColor(72222);
            graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
            int barY = Display.screenHeight - 2 * lineHeight - Display.sprites[54].frameHeights[0];
            for (int tile = 0; tile < Display.screenWidth / Display.sprites[54].frameWidths[0]; tile++) {
                Display.sprites[54].draw(graphics, 0, tile * Display.sprites[54].frameWidths[0], barY, 0);
            }
            if (Display.sprites[54].frameWidths[0] < Display.screenWidth && 0 != Display.screenWidth % Display.sprites[54].frameWidths[0]) {
                Display.sprites[54].draw(graphics, 0, Display.screenWidth - Display.sprites[54].frameWidths[0], barY, 0);
            }
            // the filled part of the bar is clipped to the loading progress
            graphics.setClip(0, barY, Display.screenWidth * loadStep / loadStepTarget, Display.sprites[54].frameHeights[1]);
            for (int tile = 0; tile < Display.screenWidth / Display.sprites[54].frameWidths[1]; tile++) {
                Display.sprites[54].draw(graphics, 1, tile * Display.sprites[54].frameWidths[1], barY, 0);
            }
            if (Display.sprites[54].frameWidths[1] < Display.screenWidth && 0 != Display.screenWidth % Display.sprites[54].frameWidths[1]) {
                Display.sprites[54].draw(graphics, 1, Display.screenWidth - Display.sprites[54].frameWidths[1], barY, 0);
            }
            graphics.setColor(0);
            graphics.drawLine(0, barY - 1, Display.screenWidth, barY - 1);
            // With width 240 at step 3 of 12, the fill ends at 60 and frame 2 is drawn there.
            Display.sprites[54].draw(graphics, 2, Display.screenWidth * loadStep / loadStepTarget, barY, 0);
            graphics.drawLine(0, barY + Display.sprites[54].frameHeights[2], Display.screenWidth, barY + Display.sprites[54].frameHeights[2]);
            graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
            if (Display.screenId == 80 && Stage.levelIndex > 0) {
                graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                graphics.setColor(9005898);
                graphics.fillRect(10, 30, Display.screenWidth - 20, lineHeight);
                graphics.setColor(0);
                graphics.drawRect(10, 30, Display.screenWidth - 20, lineHeight);
                Device.setFont(1);
                Device.setHighlight(1);
                Device.drawTextById(graphics, 177 + Stage.levelIndex, Display.screenWidth >> 1, 30, 1);
                Device.setHighlight(0);
                Device.drawTextById(graphics, 246, Display.screenWidth >> 1, 30 + 2 * lineHeight, 1);
                // Level L uses texts 328 + 2(L - 1) and the next id: level 1 uses 328 and 329,
                // level 2 uses 330 and 331. The second text starts below the lines counted for the
                // first.
                int firstLines = Device.countLines(328 + (Stage.levelIndex - 1 << 1), Display.screenWidth - 40);
                Device.drawTextArea(graphics, 328 + (Stage.levelIndex - 1 << 1), 20, 30 + 4 * lineHeight, Display.screenWidth - 40, firstLines * lineHeight, 0, 0);
                int secondLines = Device.countLines(329 + (Stage.levelIndex - 1 << 1), Display.screenWidth - 40);
                Device.drawTextArea(graphics, 329 + (Stage.levelIndex - 1 << 1), 20, 30 + (firstLines + 4) * lineHeight, Display.screenWidth - 40, secondLines * lineHeight, 0, 0);
                // Prompt text 266 blinks, showing for 8 frames of every 16 once loadStep reaches
                // the target.
                if (loadStep >= loadStepTarget && Display.frameCounter % 16 < 8) {
                    Device.setHighlight(1);
                    Device.drawTextArea(graphics, 266, 1, Display.screenHeight - 2 * lineHeight, Display.screenWidth - 2, 2 * lineHeight, 0, 1);
                }
            }
            // Text 98 shows at the bottom right while steps remain.
            if (loadStep < loadStepTarget) {
                Device.setFont(1);
                Device.setHighlight(1);
                Device.drawTextById(graphics, 98, Display.screenWidth - 1, Display.screenHeight - 2 * lineHeight, 8);
            }
            return;
        }
        if (Display.screenId != 10) {
            graphics.setColor(72222);
            graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
            if (Display.screenId == 80 && Stage.levelIndex > 0) {
                graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                graphics.setColor(9005898);
                graphics.fillRect(10, 30, Display.screenWidth - 20, lineHeight);
                graphics.setColor(0);
                graphics.drawRect(10, 30, Display.screenWidth - 20, lineHeight);
                Device.setFont(1);
                Device.setHighlight(1);
                Device.drawTextById(graphics, 177 + Stage.levelIndex, Display.screenWidth >> 1, 30, 1);
                Device.setHighlight(0);
                Device.drawTextById(graphics, 246, Display.screenWidth >> 1, 30 + 2 * lineHeight, 1);
                int firstLines = Device.countLines(328 + (Stage.levelIndex - 1 << 1), Display.screenWidth - 40);
                Device.drawTextArea(graphics, 328 + (Stage.levelIndex - 1 << 1), 20, 30 + 4 * lineHeight, Display.screenWidth - 40, firstLines * lineHeight, 0, 0);
                int secondLines = Device.countLines(329 + (Stage.levelIndex - 1 << 1), Display.screenWidth - 40);
                Device.drawTextArea(graphics, 329 + (Stage.levelIndex - 1 << 1), 20, 30 + (firstLines + 4) * lineHeight, Display.screenWidth - 40, secondLines * lineHeight, 0, 0);
                if (loadStep >= loadStepTarget && Display.frameCounter % 16 < 8) {
                    Device.setHighlight(1);
                    Device.drawTextById(graphics, 266, Display.screenWidth >> 1, Display.screenHeight - 2 * lineHeight, 1);
                }
            }
            if (loadStep < loadStepTarget) {
                Device.setFont(1);
                Device.setHighlight(1);
                Device.drawTextById(graphics, 98, Display.screenWidth - 1, Display.screenHeight - 2 * lineHeight, 8);
            }
        } else {
            // On screen 10 the background is black.
            graphics.setColor(0);
            graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        }
        // barWidth is screenWidth - 4 rounded down to even: 236 for a 240-pixel screen, starting
        // at x 2. barEnd scales the start plus the width by progress, so at step 5 of 10 it is 238
        // * 5 / 10 = 119, and 4-pixel dots every 6 pixels from x 2 to 116 give 20 dots.
        int barWidth = (Display.screenWidth - 4) / 2 << 1;
        int dotX;
        int barEnd = ((dotX = (Display.screenWidth - barWidth) / 2) + barWidth) * loadStep / loadStepTarget;
        graphics.setColor(16777215);
        for (; dotX <= barEnd; dotX += 6) {
            graphics.fillRect(dotX, Display.screenHeight - 1 - 4, 4, 4);
        }
    }
}
