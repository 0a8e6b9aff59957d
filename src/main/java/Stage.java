/*
 * Holds the state of one playing level and the code that loads, steps and draws it. Positions are
 * fixed point, with 1024 units to a pixel and 12 pixels to a map cell. loadLayout reads the tile
 * map and scaleMap repeats it and sets the camera limits. buildTileFlags gives each cell its
 * attribute byte, and loadTileImages builds only the tile images the map uses. loadEntities first
 * runs a marking pass that picks sprites and counts spawn points, then a creating pass that builds
 * the entities from the same stageData. Each frame, update moves the player and camera by
 * stageMode, wraps the map at a camera limit and steps the depth-sorted entity list. render draws
 * tiles, entities, enemy labels and the HUD, and finishStage scores stars and saves progress.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Stage {
    /**
     * One unsigned tile image index per cell of the map, row by row, mapCols per row. scaleMap
     * replaces it with the repeated map, and buildTileFlags, drawTiles and loadTileImages all
     * index it the same way.
     */
    private static byte[] tileIndices;
    /**
     * Read cursor into streamData. readByteValue advances it one byte per call, and the
     * transform-flag loop in loadLayout moves it by hand.
     */
    private static int dataPos;
    /**
     * Raw layout resource. It is held only while loadLayout runs and set to null at the end.
     */
    private static byte[] streamData;
    /**
     * Per-cell drawRegion transform of layer 0, each from 0 to 3. It is null when the layer has no
     * flags or all of them are zero.
     */
    private static byte[] tileTransforms;
    /**
     * Attribute resource of the level. The byte for tile id t sits at index t + 4.
     */
    private static byte[] tileAttributes;
    /**
     * Camera limit and row count that update passes to wrapMap while scrollPending is set. That
     * call moves only the player and the type 30 and 60 entities.
     */
    static int wrapLimitY;
    static int wrapRows;
    /**
     * update only reads alertTimer, alertKillsLeft and bossSpawned while bossAlert is true. While
     * it is true, the looping wrapMap call is skipped.
     */
    static boolean bossAlert = false;
    static boolean bossSpawned = false;
    static boolean scrollPending = false;
    /**
     * Counts down once per frame while bossAlert is set. The frame it reaches 0 opens the alarm
     * panel, and the frame it reaches -1 decides the outcome.
     */
    static int alertTimer;
    /**
     * When still above zero at the -1 frame, update stops the music and moves to screen 85.
     * Otherwise it ends the alarm.
     */
    static int alertKillsLeft;
    static int levelParam;
    static int terrainType;
    static int terrainMode;
    /**
     * Number of map rows that wrapMap shifts the view by when the camera reaches the top in the
     * looping modes.
     */
    private static int loopRows;
    /**
     * Twelve trailing bytes appended to every tile image that loadTileImages builds.
     */
    private static byte[] imageTrailer;
    /**
     * Set the first time wrapMap shifts the view; resetStage clears it.
     */
    static boolean mapWrapped;
    private static short layerCount;
    /**
     * Map size after scaleMap, used for the camera limits.
     */
    private static short scaledCols;
    private static short scaledRows;
    /**
     * Width and height of layer 0 in cells. scaleMap multiplies them by the scale factors.
     */
    private static short mapCols;
    private static short mapRows;
    /**
     * Indexed by tile id. Entries for ids the map never uses stay null, because loadTileImages
     * skips them.
     */
    private static Image[] tileImages = null;
    /**
     * Camera position in whole pixels, that is cameraX and cameraY shifted down by 10.
     */
    static int cameraPixelX;
    static int cameraPixelY;
    /**
     * Changed only in render. It steps by 10 toward 76 while Player.stageLocked is set (51, 61,
     * 71, 76) and toward 51 otherwise (76, 66, 56, 51).
     */
    private static int hudPulse = 76;
    /**
     * How many times scaleMap repeats the map across and down. Both are read from bytes 4 and 5 of
     * stageData.
     */
    private static int scaleX = 1;
    private static int scaleY = 1;
    /**
     * Scratch buffer for copyChunk. It holds one chunk while loadTileImages works.
     */
    private static byte[] chunkBuffer;
    /**
     * Tile-set resource. It is kept from step 0 until step 9 because readPos walks through it over
     * several calls.
     */
    private static byte[] tileSetBytes;
    /**
     * True for each tile id that appears in tileIndices. Only those ids get an Image.
     */
    private static boolean[] imageNeeded;
    private static int imageCount;
    /**
     * Bytes placed before each tile's own chunk when loadTileImages builds an image.
     */
    private static byte[] imageHeader;
    /**
     * Read position in tileSetBytes. It only moves forward, so the steps of loadTileImages must
     * run in order.
     */
    private static int readPos;
    /**
     * Half-open range of tile ids that the current loadTileImages step builds.
     */
    private static int rangeStart = 0;
    private static int rangeEnd = 0;
    /**
     * Attribute byte per map cell, the same size as tileIndices. Bits 5 to 7 hold the tile type
     * that tileTypeAt and drawTiles read.
     */
    private static byte[] tileFlags;
    /**
     * Distance from the camera top down to the player in fixed point. The camera modes place
     * cameraY at player.posY minus this value.
     */
    static int cameraOffsetY;
    /**
     * Selects the camera, update and render branch. update can switch it to Player.nextStageMode,
     * while stageType keeps the value loadLayout read.
     */
    static byte stageMode;
    static byte stageType;
    /**
     * Frame count at which mode 1 ends. It is stored in the layout in units of 15 frames.
     */
    static short timeLimit;
    /**
     * A value of 1 at index s marks sprite s for loadSprites, and -1 skips it. The marking pass of
     * loadEntities clears the table before filling it.
     */
    private static short[] spriteUsed = new short[56];
    /**
     * Indexed by image resource number. Each entry names the sprite that loadSpriteImages gives
     * that image to, or holds -1 for none.
     */
    private static short[] spriteOwner = new short[56];
    /**
     * Pairs indexed by type code times 2: the sprite number, then the image resource number.
     */
    static short[] typeTable = {0, 0, 9, 9, 20, 20, 21, 21, -1, -1, -1, -1, 12, 12, 14, 14, -1, -1, -1, -1, -1, -1, 15,
            15, 17, 17, -1, -1, 0, 0, 2, 2, 24, 24, 25, 25, 26, 26, -1, -1, -1, -1, 36, 36, 22, 22, 23, 23, 11, 11, 37,
            37, 10, 10, 13, 13};
    /**
     * Name text id for each type code, shown as an enemy's name label. A -1 entry makes
     * drawEntities skip the name.
     */
    private static int[] enemyNameTextIds = {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Number of entries of types 101, 108, 109 and 116, and their start y values. The marking pass
     * counts them and sizes spawnPositions; the creating pass fills it.
     */
    static int spawnCount;
    static int[] spawnPositions;
    /**
     * Rebuilt at the end of every updateEntities call from the enemies seen in that frame.
     */
    static boolean hazardNearby;
    static boolean enemyNearby;
    /**
     * Entity list sorted by depth, then by y. resetStage allocates 255 slots, and addEntity
     * refuses more.
     */
    static int entityCount;
    static Entity[] entities = null;
    /**
     * Side list of type 50 entities, holding at most 50 of them.
     */
    static int enemyCount;
    static Entity[] enemies = null;
    /**
     * While flashScreen is set and flashTimer is above 30, render covers the screen in white.
     */
    static boolean flashScreen;
    static int flashTimer;
    /**
     * Side list of type 15 entities, holding at most 2.
     */
    static int turretCount;
    static Entity[] turrets = null;
    /**
     * Side list of type 16 entities, holding at most 5.
     */
    private static int smallEnemyCount;
    private static Entity[] smallEnemies = null;
    static Entity[] hudSlots = null;
    /**
     * Side list of type 70 entities, holding at most 10. The A to D counters tally them by
     * props[1].
     */
    static int powerCount;
    static int powerCountA;
    static int powerCountB;
    static int powerCountC;
    static int powerCountD;
    static Entity[] powerups = null;
    /**
     * Index into Player.shipSprites for the player's sprite, and into GameEngine.completedPlanes
     * in finishStage.
     */
    static int playerType = 0;
    // Hangar: the level of each of the 7 ships (0 not bought, 1 bought, up to 3 upgraded), the ship
    // the carousel turns to, buy (0) or upgrade (1) mode, and the carousel's frames and step.
    static byte[] shipLevels = new byte[7];
    static int targetShip;
    static int shopMode;
    static int carouselTimer;
    static int carouselStep;
    // Loads sprite 43 with the stage, as every panel of screen 56 draws it.
    static boolean extraSprites = true;
    static boolean altFrame;
    // Lives the boss alarm starts with: the full scale of the boss bar.
    static int alertKillsNeeded;
    static int spareCounter = 0;
    static int checkpointX;
    static int checkpointY;
    static int checkpointIndex = 0;
    /**
     * The three ship arrays are filled by loadShipStats: stars needed per ship, six stats per
     * level, and a price per level.
     */
    static short[] shipRequiredStars;
    static short[][][] shipStats;
    static int[][] shipPrices;
    /**
     * Extremes over every ship and level that loadShipStats reads. The speed figure is the sum of
     * the first three stats.
     */
    static int minSpeed = 0;
    static int minShield = 0;
    static int minPower = 0;
    static int minRate = 0;
    static int maxSpeed = 0;
    static int maxShield = 0;
    static int maxPower = 0;
    static int maxRate = 0;
    static byte[] rawGraphics;
    /**
     * Level score added in finishStage.
     */
    static int credits;
    /**
     * Best star count per level, 1 to 3. finishStage only ever raises it.
     */
    static short[] stageStars;
    /**
     * update turns this into a transitionState countdown and then clears it.
     */
    static boolean endRequested;
    static boolean transitioning;
    /**
     * Frame countdown toward the end of a stage. Value 2 opens the result panel and value 1 starts
     * the exit.
     */
    static int transitionState;
    static boolean useBossMusic;
    static boolean useAltMusic;
    /**
     * While set, easeCamera pins the camera y at cameraLockY, and the player's per-frame climb
     * stops.
     */
    static boolean cameraLocked;
    /**
     * True during updateEntities. While it is set, addEntity queues new entities in
     * pendingEntities instead of shifting the list being walked.
     */
    private static boolean updatingEntities;
    static int pendingEntityCount;
    static Entity[] pendingEntities;
    static Player player;
    /**
     * Type 71 entity that loadEntities creates a quarter of the view height above the player.
     */
    static Entity sight;
    /**
     * Camera top-left corner in fixed point. setCamera and easeCamera leave both values at whole
     * pixels.
     */
    static int cameraX;
    static int cameraLockY;
    static int cameraY;
    /**
     * Camera y at the start of the frame. wrapMap shifts it together with cameraY, so the
     * difference between them stays valid.
     */
    static int cameraYPrev;
    /**
     * Largest camera position that scaleMap allows.
     */
    private static int cameraMaxX;
    private static int cameraMaxY;
    /**
     * World x of the right view edge when the camera is at cameraMaxX. Enemy bullets past it plus
     * 12 pixels are dropped.
     */
    static int cameraRightBound;
    /**
     * World size in fixed point, computed from the scaled map.
     */
    static int worldWidth;
    static int worldHeight;
    static int viewHeight;
    static boolean rankChanged;
    static boolean endingDue;
    static boolean endingShown;
    static int levelIndex;
    static int selectedLevel;
    static int maxLevelReached;
    static boolean firstStageDone;
    static boolean lastStageDone;
    /**
     * Set by initCamera in mode 5. It chooses panel 152 and lets update unlock the camera once
     * bossKills reaches bossKillTarget.
     */
    static boolean bossIntro;
    static int messageId;
    /**
     * While bossIntro holds the camera locked, update releases it when bossKills reaches this
     * target.
     */
    static int bossKillTarget;
    static int bossKills;
    static int pendingCounter;
    /**
     * Recounted by countActiveEnemies after each change to the enemy list.
     */
    private static int activeEnemyCount;
    /**
     * Offset that easeCamera adds once, then flips and halves on each call.
     */
    static int cameraShakeX;
    static int cameraShakeY;
    static boolean inMenu;
    static boolean inHelp;
    static byte[] stageData;
    /**
     * Set by the marking pass of loadEntities when it meets an enemy of kind 12.
     */
    static boolean hasTurretBoss;
    /**
     * Incremented once per update. It drives the tile overlay animation and the time limit of mode
     * 1.
     */
    static int frameCounter;
    static int loadStep;
    static boolean alertStarted;

    static {
        endRequested = false;
        transitioning = false;
        useBossMusic = false;
        useAltMusic = false;
        player = null;
        sight = null;
        rankChanged = false;
        endingDue = false;
        endingShown = false;
        firstStageDone = false;
        lastStageDone = false;
    }

    /**
     * Reads layout resource level * 3 and keeps only layer 0 as the map. Later layers are parsed
     * only so dataPos moves past them. Always returns true.
     */
    static boolean loadLayout(int level) {
        ResourcePack.openResource("l", Device.levelGroup);
        streamData = ResourcePack.readResource(level * 3);
        ResourcePack.closeResource();
        // Bytes 0 to 3 of the resource are skipped, and the read that follows also drops byte 4.
        dataPos = 4;
        readByteValue(streamData);

        // stageMode and stageType start equal. Only stageMode changes later in this class.
        stageType = stageMode = (byte) readByteValue(streamData);
        // For example, a stored byte of 4 gives a limit of 60 frames.
        timeLimit = (short) (readByteValue(streamData) * 15);
        loadStep = 1;
        terrainType = readByteValue(streamData);
        terrainMode = readByteValue(streamData);
        loopRows = readByteValue(streamData);
        layerCount = readByteValue(streamData);
        for (int layer = 0; layer < layerCount; layer++) {
            int hasTransforms = (readByteValue(streamData) == 1) ? 1 : 0;
            // Sizes are little-endian 16-bit values: bytes 0x20 and 0x01 give 32 + 256 = 288.
            short layerWidth = (short) (readByteValue(streamData) + (readByteValue(streamData) << 8));
            short layerHeight = (short) (readByteValue(streamData) + (readByteValue(streamData) << 8));
            readByteValue(streamData);
            readByteValue(streamData);
            int cellTotal;
            byte[] cells = new byte[cellTotal = layerWidth * layerHeight];
            for (int cellIndex = 0; cellIndex < cellTotal; cellIndex++) {
                short cellValue;
                // A cell byte of 255 is left as tile 0, because the new array starts zeroed.
                if ((cellValue = readByteValue(streamData)) != 255) {
                    cells[cellIndex] = (byte) cellValue;
                }
            }

            // two-bit transform flags, four cells per byte
            byte[] flags = null;
            int flagCount = 0;
            if (hasTransforms != 0) {
                flags = new byte[cellTotal];
                flagCount = cellTotal;
                // The highest two bits come first, since the shift (3 - shift) << 1 runs 6, 4, 2,
                // 0. A byte 0xE4 gives flags 3, 2, 1, 0. Zero bytes are skipped because the flags
                // already start at 0. If cellTotal is not a multiple of 4, the last one to three
                // cells keep flag 0.
                int packedLength = cellTotal >> 2;
                for (int packed = 0; packed < packedLength; packed++) {
                    if (streamData[dataPos + packed] != 0) {
                        for (int shift = 0; shift < 4; shift++) {
                            flags[(packed << 2) + shift] = (byte) (streamData[dataPos + packed] >> (3 - shift << 1) & 0x3);
                        }
                    }
                }
                // The inner loop reads at dataPos + packed without moving the cursor, so the
                // packed length is added here in one step.
                dataPos += packedLength;
            }

            // Only layer 0 becomes the map; the cells and flags of other layers are dropped.
            if (layer == 0) {
                mapCols = layerWidth;
                mapRows = layerHeight;
                tileIndices = cells;
                tileTransforms = flags;
                int anyFlag = 0;
                for (int flagIndex = 0; flagIndex < flagCount; flagIndex++) {
                    if (tileTransforms[flagIndex] != 0) {
                        anyFlag = 1;
                        break;
                    }
                }
                // With every flag zero, tileTransforms becomes null so drawTiles takes the plain
                // drawImage path.
                if (anyFlag == 0) {
                    tileTransforms = null;
                }
            }
        }

        streamData = null;
        return true;
    }

    /**
     * Returns the byte at dataPos as 0 to 255 and advances the cursor. A byte of -1 becomes 255,
     * which is the value loadLayout tests for empty cells.
     */
    private static short readByteValue(byte[] data) {
        short value = data[dataPos];
        dataPos++;
        if (value < 0) {
            value += 256;
        }
        return value;
    }

    // Step 0 reads the shared data; steps 1 to 9 each build one slice of the tile images.
    static void loadTileImages(int resourceIndex, int paletteIndex, int step) {
        if (step == 0) {
            ResourcePack.openResource("t", Device.tileGroup);
            tileSetBytes = ResourcePack.readResource(resourceIndex);
            ResourcePack.closeResource();
            readPos = 0;
            // The low 7 bits give the palette count. An index past the end falls back to the last
            // palette, so 5 with 3 palettes picks palette 2.
            int paletteCount = tileSetBytes[readPos++] & 0x7F;
            if (paletteIndex >= paletteCount) {
                paletteIndex = paletteCount - 1;
            }
            short chunkLength;
            // Every palette chunk has this one 16-bit little-endian length, so all the chunks are
            // read into the same buffer.
            chunkBuffer = new byte[chunkLength = (short) ((tileSetBytes[readPos++] & 0xFF) + ((tileSetBytes[readPos++] & 0xFF) << 8))];
            // imageHeader holds a 33-byte shared header, then the chosen palette chunk copied to
            // offset 33.
            imageHeader = new byte[chunkLength + 33];
            imageTrailer = new byte[12];
            // Each palette chunk is read so readPos moves past it, but only the chosen one is
            // copied into imageHeader.
            for (int palette = 0; palette < paletteCount; palette++) {
                readPos = copyChunk(tileSetBytes, chunkBuffer, readPos);
                if (palette == paletteIndex) {
                    System.arraycopy(chunkBuffer, 0, imageHeader, 33, chunkLength);
                }
            }
            // After the palettes come the 33-byte shared header and the 12-byte trailer, then one
            // byte with the image count.
            chunkBuffer = new byte[33];
            readPos = copyChunk(tileSetBytes, chunkBuffer, readPos);
            readPos = copyChunk(tileSetBytes, imageTrailer, readPos);
            System.arraycopy(chunkBuffer, 0, imageHeader, 0, 33);
            imageNeeded = new boolean[imageCount = tileSetBytes[readPos++] & 0xFF];
            tileImages = new Image[imageCount];
            // Needs tileIndices from loadLayout. Marking only the ids the map uses lets later
            // steps skip building unused images.
            for (int i = 0; i < tileIndices.length; i++) {
                imageNeeded[tileIndices[i] & 0xFF] = true;
            }
            return;
        }
        // For imageCount n the steps cover [0, n/16), [n/16, n/8), [n/8, n/4), then eighths up to
        // n. With n = 64 that is 0-4, 4-8, 8-16, 16-24 and so on to 56-64. A step outside 1 to 9
        // gets the empty range [n, n).
        rangeStart = imageCount;
        rangeEnd = imageCount;
        switch (step) {
        case 1:
            rangeStart = 0;
            rangeEnd >>= 4;
            break;
        case 2:
            rangeStart >>= 4;
            rangeEnd >>= 3;
            break;
        case 3:
            rangeStart >>= 3;
            rangeEnd >>= 2;
            break;
        case 4:
            rangeStart >>= 2;
            rangeEnd = rangeEnd * 3 >> 3;
            break;
        case 5:
            rangeStart = rangeStart * 3 >> 3;
            rangeEnd >>= 1;
            break;
        case 6:
            rangeStart >>= 1;
            rangeEnd = rangeEnd * 5 >> 3;
            break;
        case 7:
            rangeStart = rangeStart * 5 >> 3;
            rangeEnd = rangeEnd * 3 >> 2;
            break;
        case 8:
            rangeStart = rangeStart * 3 >> 2;
            rangeEnd = rangeEnd * 7 >> 3;
            break;
        case 9:
            rangeStart = rangeStart * 7 >> 3;
            break;
        default:
            break;
        }
        for (int tile = rangeStart; tile < rangeEnd; tile++) {
            short chunkLength;
            // Each chunk is read even for unused tiles, so readPos stays at the start of the next
            // tile.
            chunkBuffer = new byte[chunkLength = (short) ((tileSetBytes[readPos++] & 0xFF) + ((tileSetBytes[readPos++] & 0xFF) << 8))];
            readPos = copyChunk(tileSetBytes, chunkBuffer, readPos);
            if (imageNeeded[tile]) {
                // shared header, the tile's own chunk, shared trailer
                byte[] imageBytes = new byte[imageHeader.length + chunkBuffer.length + imageTrailer.length];
                System.arraycopy(imageHeader, 0, imageBytes, 0, imageHeader.length);
                System.arraycopy(chunkBuffer, 0, imageBytes, imageHeader.length, chunkLength);
                System.arraycopy(imageTrailer, 0, imageBytes, imageHeader.length + chunkLength, imageTrailer.length);
                // One Image per used tile, decoded from header, chunk and trailer joined in one
                // array.
                tileImages[tile] = Image.createImage(imageBytes, 0, imageBytes.length);
            }
        }
        // After the last step the loading buffers are released, so a new load has to start again
        // at step 0.
        if (step == 9) {
            chunkBuffer = null;
            tileSetBytes = null;
            imageNeeded = null;
            imageHeader = null;
            imageTrailer = null;
        }
        System.gc();
    }

    /**
     * Fills the whole target from source at offset and returns the offset just past the copied
     * bytes. The target's length decides how much is read.
     */
    private static int copyChunk(byte[] source, byte[] target, int offset) {
        System.arraycopy(source, offset, target, 0, target.length);
        return offset + target.length;
    }

    /**
     * Drops the 10 fraction bits, so 70000 becomes 68 pixels.
     */
    private static void updateCameraPixels() {
        cameraPixelX = cameraX >> 10;
        cameraPixelY = cameraY >> 10;
    }

    /**
     * Draws the map tiles that cover the screen, then marks cells of tile type 1 with sprite 30.
     * Depending on stageMode, that mark appears either on every such cell or only near the player.
     */
    private static void drawTiles(Graphics graphics) {
        cameraPixelX = cameraX >> 10;
        cameraPixelY = cameraY >> 10;

        // The clip is reset to the full screen so a clip left by label drawing does not cut the
        // tiles.
        graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);

        // cameraPixelX/12 picks the first column and cameraPixelX%12 is how far that column is
        // scrolled off the left edge; for cameraPixelX 30 that is column 2 shifted 6 pixels left.
        int startCol = cameraPixelX / 12;
        int row = cameraPixelY / 12;
        int offsetX = cameraPixelX % 12;
        int offsetY = cameraPixelY % 12;
        int screenY = 0;
        // Drawing stops at the last map row; rows are not repeated here, since the loop exits
        // before row reaches mapRows.
        for (; row < mapRows && screenY < Display.screenHeight + 12; ++row, screenY += 12) {
            // Index of the first cell of this row in tileIndices.
            int rowBase = (row % mapRows) * mapCols;
            int screenX = 0;
            for (int col = startCol; col < mapCols && screenX < Display.screenWidth + 12; ++col, screenX += 12) {
                int drawY = screenY - offsetY;
                int drawX = screenX - offsetX;
                int cellIndex = col + rowBase;
                if (cellIndex >= 0 && cellIndex <= tileIndices.length) {
                    int tileId = tileIndices[cellIndex] & 0xFF;
                    if (tileTransforms != null) {
                        // Uses the cell's transform from tileTransforms. Anchor 0x14 is
                        // Graphics.TOP | Graphics.LEFT.
                        graphics.drawRegion(tileImages[tileId], 0, 0, 12, 12, tileTransforms[cellIndex], drawX, drawY, 0x14);
                    } else {
                        graphics.drawImage(tileImages[tileId], drawX, drawY, 0x14);
                    }
                }
                // A cell outside tileIndices counts as type 1, as in tileTypeAt. The mark is drawn
                // in mode 6 or while Player.stageLocked is false.
                if ((cellIndex < 0 ?
                        1 : cellIndex >= tileIndices.length ?
                        1 : 0x7 & tileFlags[cellIndex] >> 5) == 1 && (6 == stageMode || !Player.stageLocked)) {
                    // Player position relative to the camera, in pixels.
                    int heroDX = player.posX - cameraX >> 10;
                    int heroDY = player.posY - cameraY + 24 >> 10;
                    // Modes 4 and 6 mark every such cell. Other modes mark a cell only when the
                    // player is less than 72 pixels from it on both axes.
                    if (4 == stageMode || 6 == stageMode ||
                            (heroDX - screenX + offsetX > 0 ? heroDX - screenX + offsetX : -(heroDX - screenX + offsetX)) < 72 &&
                                    (heroDY - screenY + offsetY > 0 ? heroDY - screenY + offsetY : -(heroDY - screenY + offsetY)) < 72) {
                        // The frame advances every 3 game frames and wraps at the sprite's frame
                        // count: with 4 frames, frameCounter 7 gives 7 % 12 / 3 = 2.
                        int frame = frameCounter % (Display.sprites[30].frameCounts[0] * 3) / 3;
                        Display.sprites[30].drawFrame(graphics, 0, frame, screenX - offsetX, screenY - offsetY, 0);
                    }
                }
            }
        }
        graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
    }

    /**
     * True when the pixel x is at least 48, which is 4 cells, and less than 4 cells before the
     * right edge. With 20 columns that allows 48 to 191.
     */
    static boolean isXInBounds(int worldX) {
        if (worldX >> 10 < 48) {
            return false;
        }
        if (worldX >> 10 >= (mapCols - 4) * 12) {
            return false;
        }
        return true;
    }

    /**
     * Callers in this class pass pixel coordinates (already shifted down by 10). The cell is the
     * pixel divided by 12, so x 30 and y 50 give column 2 and row 4. Anything above, below or
     * beside the map returns 1.
     */
    static byte tileTypeAt(int worldX, int worldY) {
        if (worldX >> 10 >= 0 && worldX >> 10 < mapCols * 12) {
            int col = worldX / 12;
            int row = worldY / 12;
            if (col >= 0 && col < mapCols) {
                if (row < 0) {
                    return 1;
                }
                if (row >= mapRows) {
                    return 1;
                }
                int index = mapCols * row + col;
                return (byte) (0x7 & tileFlags[index] >> 5);
            }
            return 1;
        }
        return 1;
    }

    /**
     * Reads attribute resource levelIndex * 3 + 1 and copies into each cell the attribute byte of
     * its tile id. The size follows tileIndices, so after scaleMap the flags cover the repeated
     * map too.
     */
    static void buildTileFlags() {
        ResourcePack.openResource("l", Device.levelGroup);
        tileAttributes = ResourcePack.readResource(levelIndex * 3 + 1);
        ResourcePack.closeResource();
        tileFlags = new byte[tileIndices.length];
        for (int i = 0; i < tileIndices.length; i++) {
            int tileId = tileIndices[i] & 0xFF;
            tileFlags[i] = tileAttributes[tileId + 4];
        }
    }

    /**
     * Inserts an entity into the list kept sorted by depth and then by y, and also records
     * enemies, powerups, turrets and small enemies in their own arrays.
     */
    static boolean addEntity(Entity entity) {
        // A null entity, or a full list of 255, is refused with false.
        if (entity == null) {
            return false;
        }
        if (entityCount == 255) {
            return false;
        }
        // While entities are being stepped, new ones wait here. updateEntities adds them through
        // this method once its loop ends.
        if (updatingEntities) {
            pendingEntities[pendingEntityCount++] = entity;
            return true;
        }
        // binary search for the slot, ordered by depth and then by y
        int low = 0;
        int high = entityCount - 1;
        int insertAt;
        // With (depth, y) entries (1,10), (2,5), (2,20), a new (2,12) first moves low to 2, then
        // high to 1, and lands at index 2. An exact match of depth and y stops at mid, so the new
        // entity goes in front of that match.
        while (true) {
            if (low > high) {
                insertAt = low;
                break;
            }
            int mid = (low + high) >> 1;
            Entity midEntity = entities[mid];
            int diff;
            if ((diff = midEntity.depth != entity.depth ? midEntity.depth - entity.depth : midEntity.posY - entity.posY) < 0) {
                low = mid + 1;
                continue;
            }
            if (diff <= 0) {
                insertAt = mid;
                break;
            }
            high = mid - 1;
        }
        // Later entries shift one slot right to open the slot, keeping the order.
        for (int shift = entityCount; shift > insertAt; shift--) {
            entities[shift] = entities[shift - 1];
        }
        entities[insertAt] = entity;
        entityCount++;

        // A type 50 entity also goes into enemies and raises Player.enemiesAlive. When that side
        // list holds 50, the entity is kept only in the main list.
        if (entity.typeId == 50) {
            if (entity != null && enemyCount != 50) {
                enemies[enemyCount++] = entity;
                Player.enemiesAlive++;
                countActiveEnemies();
            }
        }
        if (entity.typeId == 70) {
            if (entity != null && powerCount != 10) {
                powerups[powerCount++] = entity;
                // props[1] 0 counts in B, 1 or 3 in D, 2 in C, and 4 or 5 in A. Other values count
                // only in powerCount. removeEntityAt undoes the same counters.
                switch (entity.props[1]) {
                case 0:
                    powerCountB++;
                    break;
                case 1:
                case 3:
                    powerCountD++;
                    break;
                case 2:
                    powerCountC++;
                    break;
                case 4:
                case 5:
                    powerCountA++;
                    break;
                default:
                    break;
                }
            }
        }
        if (entity.typeId == 15) {
            if (entity != null && turretCount != 2) {
                turrets[turretCount++] = entity;
            }
        }
        if (entity.typeId == 16) {
            if (entity != null && smallEnemyCount != 5) {
                smallEnemies[smallEnemyCount++] = entity;
            }
        }
        countActiveEnemies();
        return true;
    }

    /**
     * Removes entities[index] by shifting later entries left, then takes the entity out of its
     * side list and undoes the addEntity counters. An entity that never made it into a full side
     * list is not found there, so its counters are left alone.
     */
    private static void removeEntityAt(int index) {
        Entity removed = entities[index];
        index++;
        for (; index < entityCount; index++) {
            entities[index - 1] = entities[index];
        }
        entityCount--;
        // The freed last slot is cleared so the list holds no stale reference past entityCount.
        entities[entityCount] = null;

        if (removed.typeId == 50) {
            for (int i = 0; i < enemyCount; i++) {
                if (enemies[i] == removed) {
                    i++;
                    for (; i < enemyCount; i++) {
                        enemies[i - 1] = enemies[i];
                    }
                    enemyCount--;
                    enemies[enemyCount] = null;
                    countActiveEnemies();
                    break;
                }
            }
        }
        if (removed.typeId == 70) {
            for (int i = 0; i < powerCount; i++) {
                if (powerups[i] == removed) {
                    i++;
                    for (; i < powerCount; i++) {
                        powerups[i - 1] = powerups[i];
                    }
                    switch (removed.props[1]) {
                    case 0:
                        powerCountB--;
                        break;
                    case 1:
                    case 3:
                        powerCountD--;
                        break;
                    case 2:
                        powerCountC--;
                        break;
                    case 4:
                    case 5:
                        powerCountA--;
                        break;
                    default:
                        break;
                    }
                    powerCount--;
                    powerups[powerCount] = null;
                    break;
                }
            }
        }
        if (removed.typeId == 15) {
            for (int i = 0; i < turretCount; i++) {
                if (turrets[i] == removed) {
                    i++;
                    for (; i < turretCount; i++) {
                        turrets[i - 1] = turrets[i];
                    }
                    turretCount--;
                    turrets[turretCount] = null;
                    break;
                }
            }
        }
        if (removed.typeId == 16) {
            for (int i = 0; i < smallEnemyCount; i++) {
                if (smallEnemies[i] == removed) {
                    i++;
                    for (; i < smallEnemyCount; i++) {
                        smallEnemies[i - 1] = smallEnemies[i];
                    }
                    smallEnemyCount--;
                    smallEnemies[smallEnemyCount] = null;
                    break;
                }
            }
        }
        // Removing a type 60 entity also clears Player.bossEntity.
        if (60 == removed.typeId) {
            Player.bossEntity = null;
        }
    }

    /**
     * Finds the entity by identity and removes it. Returns false when it is not in the list.
     */
    static boolean removeEntity(Entity entity) {
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] == entity) {
                removeEntityAt(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Reads stage resource level * 3 + 2 into stageData, which loadEntities later parses. It then
     * repeats the map by the scale factors and sets the world size and camera limits.
     */
    static void scaleMap(int level) {
        ResourcePack.openResource("l", Device.levelGroup);
        stageData = ResourcePack.readResource(level * 3 + 2);
        ResourcePack.closeResource();

        scaleX = DataReader.readByte(stageData, 4);
        scaleY = DataReader.readByte(stageData, 5);

        // With 10 by 5 cells and scales 2 and 3, the map becomes 20 by 15 cells.
        short newCols = (short) (scaleX * mapCols);
        short newRows = (short) (scaleY * mapRows);

        worldWidth = (newCols * 12) << 10;
        viewHeight = Display.screenHeight << 10;
        worldHeight = (newRows * 12) << 10;

        // the map is repeated scaleX by scaleY times
        if (scaleX != 1 || scaleY != 1) {
            int cellsPerLayer;
            // Copy (dx,dy) of the map sits side by side with the others: its row r is row
            // dy*mapRows + r of the scaled map, newCols wide, from column dx*mapCols.
            byte[] scaled = new byte[(cellsPerLayer = mapCols * mapRows) * scaleX * scaleY];
            for (int row = 0; row < mapRows; row++) {
                for (int dy = 0; dy < scaleY; dy++) {
                    for (int dx = 0; dx < scaleX; dx++) {
                        // With mapCols 10, mapRows 5 and newCols 20, row 2 of copy (1,1) lands at
                        // (1*5 + 2) * 20 + 10 = 150.
                        int target = (dy * mapRows + row) * newCols + dx * mapCols;
                        System.arraycopy(tileIndices, row * mapCols, scaled, target, mapCols);
                    }
                }
            }
            tileIndices = null;
            tileIndices = scaled;
            mapCols = newCols;
            mapRows = newRows;
            System.gc();
        }
        scaledCols = mapCols;
        scaledRows = mapRows;

        // The x limit is the map width minus the screen width, or 0 when the map is narrower. With
        // 20 columns and a 176-pixel screen, that is 64 pixels, or 65536.
        cameraMaxX = 0 >= scaledCols * 12 - Display.screenWidth << 10 ? 0 : scaledCols * 12 - Display.screenWidth << 10;
        // The y limit keeps one 12-pixel row short of the map bottom in view. The mask then rounds
        // it down to a whole pixel.
        cameraMaxY = scaledRows * 12 - Display.screenHeight - 12 << 10;
        cameraRightBound = cameraMaxX + (Display.screenWidth << 10);
        cameraMaxY &= -1024;
    }

    /**
     * Loads sprite resources from (inclusive) up to to (exclusive). It only loads those the
     * marking pass flagged in spriteUsed, and keeps any already in Display.sprites.
     */
    static void loadSprites(int from, int to) {
        ResourcePack.openResource("s", Device.spriteGroup);
        for (; from < to; from++) {
            if (spriteUsed[from] == -1) {
                continue;
            }
            if (Display.sprites[from] != null) {
                continue;
            }
            byte[] spriteBytes = ResourcePack.readResource(from);
            Display.sprites[from] = new Sprite();
            Display.sprites[from].load(spriteBytes, 0);
        }
        ResourcePack.closeResource();
    }

    /**
     * Gives image resource i to the sprite named in spriteOwner[i]. That sprite must already be in
     * Display.sprites, as loadSprites places it.
     */
    static void loadSpriteImages(int from, int to) {
        ResourcePack.openResource("i", Device.imageGroup);
        for (; from < to; from++) {
            short spriteId;
            if ((spriteId = spriteOwner[from]) == -1) {
                continue;
            }
            byte[] imageBytes = ResourcePack.readResource(from);
            Display.sprites[spriteId].loadImage(imageBytes);
            GameEngine.resetSpriteFrame(spriteId);
        }
        ResourcePack.closeResource();
    }

    /**
     * Clears the per-stage flags, counters and kill statistics, and allocates the fixed-size
     * arrays. Those sizes are the caps that addEntity checks and the ring sizes that wrapMap and
     * updateEntities wrap at: 255 entities, 50 enemies, 64 pending, trails of 54 and a bullet
     * queue of 70.
     */
    static void resetStage() {
        Display.bannerTimer = 0;
        Player.stepPending = false;
        Entity.defaultDelay = 50;
        Entity.pendingRespawn = false;
        GameEngine.unlockAchievements();
        endingDue = false;
        Enemy.hitFlash = false;
        Enemy.hasTarget = false;
        Player.lives = 0;
        flashScreen = false;
        Display.titleScroll = 0;
        Display.titleOffset = 0;
        bossAlert = false;
        bossSpawned = false;
        hazardNearby = false;
        enemyNearby = false;
        Display.bonusA = false;
        Display.bonusB = false;
        Entity.followTargetId = -1;
        Entity.panStarted = false;
        Entity.panPending = false;
        Player.handoverTextId = -1;
        Player.shotCooldown = 0;
        Player.autoMove = false;
        Player.pauseTimer = 0;
        Player.jumpTimer = 50;
        Entity.holdCamera = false;
        Player.targetX = 0;
        Player.targetY = 0;
        cameraShakeX = 0;
        cameraShakeY = 0;
        mapWrapped = false;
        Player.stageLocked = true;
        Player.bossCleared = false;
        Entity.stepPending = false;
        Player.hurtTimer = 0;
        Player.enemiesAlive = 0;
        endRequested = false;
        transitioning = false;
        cameraLocked = false;
        bossKills = 0;
        messageId = 153;
        Player.moveSpeed = 0;
        Player.moveTimer = 0;
        Player.podReload = new int[4];
        for (int i = 0; i < 4; i++) {
            Player.podReload[i] = 0;
        }
        Player.bombCount = 0;
        Player.bombTimer = 0;
        powerCount = 0;
        powerCountA = 0;
        powerCountB = 0;
        powerCountC = 0;
        powerCountD = 0;
        powerups = new Entity[10];
        Display.resetCounters();
        entityCount = 0;
        entities = new Entity[255];
        turretCount = 0;
        turrets = new Entity[2];
        smallEnemyCount = 0;
        smallEnemies = new Entity[5];
        enemyCount = 0;
        Player.enemiesAlive = 0;
        enemies = new Entity[50];
        hudSlots = new Entity[10];
        for (int i = 0; i < 10; i++) {
            hudSlots[i] = null;
        }
        pendingEntityCount = 0;
        pendingEntities = new Entity[64];
        Player.leftTrailHead = 0;
        Player.leftTrailTail = 0;
        Player.leftTrailCount = 0;
        Player.leftTrailX = new int[54];
        Player.leftTrailUsed = new boolean[54];
        Player.leftTrailY = new int[54];
        Player.rightTrailHead = 0;
        Player.rightTrailTail = 0;
        Player.rightTrailX = new int[54];
        Player.rightTrailUsed = new boolean[54];
        Player.rightTrailY = new int[54];
        Enemy.queueEnd = 0;
        Enemy.queueStart = 0;
        Enemy.queueX = new int[70];
        Enemy.queueSolid = new boolean[70];
        Enemy.queueActive = new boolean[70];
        Enemy.queueY = new int[70];
        Enemy.queueVx = new int[70];
        Enemy.queueVy = new int[70];
        // A retry starts from the score saved at the checkpoint, while the level score starts at
        // 0.
        Player.retryScore = Player.checkpointScore;
        Player.levelScore = 0;
        frameCounter = 0;
        useBossMusic = false;
        useAltMusic = false;
        Display.needsRedraw = true;
        hasTurretBoss = false;
        bossIntro = false;
        pendingCounter = 0;
        alertStarted = false;
        transitionState = 0;
        Display.killsA = 0;
        Display.killsB = 0;
        Display.vehicleKills = 0;
        Display.buildingKills = 0;
        Display.boatKills = 0;
        Display.powerUpsTaken = 0;
        Display.markersPassed = 0;
        Display.groundTargetKills = 0;
        Display.bombsDropped = 0;
        Display.damageTaken = false;
    }

    /**
     * Places the player's rest point on screen by mode and sets the mode's timers. Modes 2 and 6
     * leave cameraOffsetY unchanged.
     */
    static void initCamera() {
        switch (stageMode) {
        case 0: {
            // The ship rests at least a fifth of the screen above the bottom, or its own height
            // plus 12 if that is more. A 208-pixel screen and a 30-pixel ship give 42, so the
            // offset is 166 pixels.
            int minY = Display.screenHeight / 5;
            int spriteIndex;
            // Level 9 uses sprite 4, as loadEntities does for the player on that level.
            if (9 == levelIndex) {
                spriteIndex = 4;
            } else {
                spriteIndex = Player.shipSprites[playerType];
            }
            if (minY < Display.sprites[spriteIndex].frameHeights[0] + 12) {
                minY = Display.sprites[spriteIndex].frameHeights[0] + 12;
            }
            cameraOffsetY = Display.screenHeight - minY << 10;
            return;
        }
        case 1:
            Player.idleTimer = 0;
            Entity.panTarget = null;
            // Mode 1 keeps the player at mid-screen.
            cameraOffsetY = (Display.screenHeight << 10) / 2;
            Player.waitTimer = 0;
            return;
        case 3:
            cameraOffsetY = Display.screenHeight / 2 << 10;
            Player.lockTimer = 30;
            return;
        case 4:
            // Mode 4 keeps the player two thirds of the way down.
            cameraOffsetY = Display.screenHeight - Display.screenHeight / 3 << 10;
            Player.panSpeedX = 4608;
            Player.panSpeedY = 4608;
            return;
        case 5: {
            // Mode 5 is placed like mode 0 with a 6-pixel margin, and it also starts the boss
            // intro.
            bossIntro = true;
            int minY;
            if ((minY = Display.screenHeight / 5) < Display.sprites[Player.shipSprites[playerType]].frameHeights[0] + 6) {
                minY = Display.sprites[Player.shipSprites[playerType]].frameHeights[0] + 6;
            }
            cameraOffsetY = Display.screenHeight - minY << 10;
            break;
        }
        default:
            break;
        }
    }

    /**
     * Moves the camera by mode. Mode 2 and unknown modes leave it in place.
     */
    static void updateCamera() {
        switch (stageMode) {
        case 0:
            centerCameraX();
            return;
        case 1:
            centerCameraOnPlayer();
            return;
        case 3:
            cameraFollowPlayer();
            return;
        case 4:
            cameraCenterPlayer();
            return;
        case 5:
            centerCameraX();
            return;
        case 6:
            cameraFollowBoss();
            break;
        default:
            break;
        }
    }

    // createEntities creates the entities; otherwise only the sprites they need are marked
    static void loadEntities(boolean createEntities, boolean countTotals) {
        // Entries start at byte 7. The entity count is byte 6, after the scale bytes at 4 and 5.
        int pos = 2;
        pos += 4;
        short entityTotal = DataReader.readByte(stageData, 6);
        pos++;
        int typeIndex = 0;
        spawnCount = 0;
        // The marking pass clears both sprite tables first; createEntities keeps the marks from
        // that pass.
        if (!createEntities) {
            for (int i = 0; i < 56; i++) {
                spriteUsed[i] = -1;
            }
            for (int i = 0; i < 56; i++) {
                spriteOwner[i] = -1;
            }
        }

        Entity[] created = null;
        if (createEntities) {
            created = new Entity[entityTotal];
        }
        for (int entry = 0; entry < entityTotal; entry++) {
            short entityType = DataReader.readByte(stageData, pos);
            pos++;
            // Coordinates are cell numbers turned into the cell's centre pixel: cell 3 gives 3 *
            // 12 + 6 = 42.
            short startX = (short) (DataReader.readShort(stageData, pos) * 12 + 6);
            pos += 2;
            short startY = (short) (DataReader.readShort(stageData, pos) * 12 + 6);
            pos += 2;

            short startAnim;
            short sprite;
            short depth;
            // Types 100..121 have no sprite fields in the stream and always use depth 49.
            if (entityType >= 100 && entityType <= 121) {
                startAnim = 0;
                sprite = -1;
                depth = 49;
            } else {
                // Types outside 100 to 121 carry four more bytes: start animation, type code, one
                // skipped byte, and depth.
                startAnim = DataReader.readByte(stageData, pos);
                pos++;
                short typeCode = DataReader.readByte(stageData, pos);
                pos++;
                pos++;
                depth = DataReader.readByte(stageData, pos);
                pos++;

                typeIndex = typeCode << 1;
                sprite = typeTable[typeIndex];
                short imageIndex = typeTable[typeIndex + 1];
                // On selectedLevel 4 the player is created with no sprite, so its entry marks
                // none.
                if (entityType != 0 || 4 != selectedLevel) {
                    spriteUsed[sprite] = 1;
                    spriteOwner[imageIndex] = sprite;
                }
            }
            // The creating pass also skips entries whose start y is at or below Player.restoreY
            // after a restore, so only entities ahead of the restore point come back.
            switch (entityType) {
            case 0:
                if (createEntities) {
                    int playerSprite;
                    // Level 4 gives the player no sprite, level 9 gives it sprite 4, and other
                    // levels give it the chosen ship's sprite.
                    switch (selectedLevel) {
                    case 4:
                        player = new Player(startX << 10, startY << 10, -1, depth);
                        playerSprite = -1;
                        break;
                    case 9:
                        player = new Player(startX << 10, startY << 10, 4, depth);
                        playerSprite = 4;
                        break;
                    default:
                        player = new Player(startX << 10, startY << 10, Player.shipSprites[playerType], depth);
                        playerSprite = Player.shipSprites[playerType];
                        break;
                    }
                    Entity.register(player);
                    player.setDirection(0);
                    if (Player.restoreFlag) {
                        player.posY = Player.restoreY;
                    }
                    // The camera is first placed with the player centred across and two thirds
                    // down, then clamped by setCamera.
                    cameraX = player.posX - (Display.screenWidth / 2 << 10);
                    cameraY = player.posY - (2 * Display.screenHeight / 3 << 10);
                    setCamera(cameraX, cameraY);
                    addEntity(player);
                    created[entry] = player;
                    (sight = new Entity(71, player.posX, player.posY - (viewHeight / 4 & ~0x3ff), 29, 102)).spawnFlag = 1;
                    addEntity(sight);
                    player.anim = new Animation(Display.sprites[18]);
                    player.anim.setSequence((short) 2);
                    if (1 == stageMode) {
                        (Entity.freeFlightPlane = new Animation(Display.sprites[35])).setSequence((short) 0);
                        Entity.freeFlightPlane.setPosition(Display.screenWidth / 2, Display.screenHeight / 2);
                        player.hitSpark = new Animation(Display.sprites[31]);
                        player.hitSpark.setSequence((short) 3);
                    } else {
                        player.hitSpark = new Animation(Display.sprites[18]);
                        player.hitSpark.setSequence((short) 2);
                    }
                    (Entity.leftWingman = new Player(1, startX << 10, startY << 10, playerSprite, depth + 1, 1)).props[0] = 8;
                    Entity.leftWingman.props[3] = Player.maxSpeed;
                    Entity.leftWingman.props[4] = 20;
                    Entity.leftWingman.props[2] = 2;
                    Entity.leftWingman.pathX = new int[1];
                    Entity.leftWingman.pathY = new int[1];
                    Entity.leftWingman.pathFlags = new int[1];
                    Entity.leftWingman.pathIndex = 0;
                    Entity.leftWingman.anim = new Animation(Display.sprites[18]);
                    Entity.leftWingman.anim.setSequence((short) 2);
                    Entity.leftWingman.hitSpark = new Animation(Display.sprites[18]);
                    Entity.leftWingman.hitSpark.setSequence((short) 2);
                    (Entity.rightWingman = new Player(1, startX << 10, startY << 10, playerSprite, depth + 1, 1)).props[0] = 8;
                    Entity.rightWingman.props[3] = Player.maxSpeed;
                    Entity.rightWingman.props[4] = 20;
                    Entity.rightWingman.props[2] = 2;
                    Entity.rightWingman.pathX = new int[1];
                    Entity.rightWingman.pathY = new int[1];
                    Entity.rightWingman.pathFlags = new int[1];
                    Entity.rightWingman.pathIndex = 0;
                    Entity.rightWingman.anim = new Animation(Display.sprites[18]);
                    Entity.rightWingman.anim.setSequence((short) 2);
                    Entity.rightWingman.hitSpark = new Animation(Display.sprites[18]);
                    Entity.rightWingman.hitSpark.setSequence((short) 2);
                    // The player's x moves to the world centre after the camera has been placed
                    // from its map x.
                    addEntity(Entity.rightWingman);
                    addEntity(Entity.leftWingman);
                    player.posX = worldWidth / 2;
                }
                break;
            case 40:
                // Type 40 and the default case create a plain entity with its sprite and start
                // animation.
                if (createEntities && (!Player.restoreFlag || startY << 10 < Player.restoreY)) {
                    Entity spawned;
                    (spawned = new Entity(entityType, startX << 10, startY << 10, sprite, depth)).setAnim(startAnim);
                    addEntity(spawned);
                    created[entry] = spawned;
                }
                break;
            case 50:
            case 51:
            case 55:
            case 56: {
                // Each enemy record holds kind, 16-bit health, drop kind and speed. Types 55 and
                // 56 add wave size, interval and the index of the entry they join. Every enemy
                // entry also carries the kind-specific bytes read below, so the skipping path
                // further down must consume exactly the same number of bytes.
                if (createEntities && (!Player.restoreFlag || startY << 10 < Player.restoreY)) {
                    short enemyKind = DataReader.readByte(stageData, pos);
                    pos++;
                    int health = DataReader.readWord(stageData, pos);
                    pos += 2;
                    short dropKind = DataReader.readByte(stageData, pos);
                    pos++;
                    short speed = DataReader.readByte(stageData, pos);
                    pos++;
                    short waveSize = 0;
                    short waveInterval = 0;
                    int groupEntry = 0;
                    if (55 == entityType || 56 == entityType) {
                        waveSize = DataReader.readByte(stageData, pos);
                        pos++;
                        waveInterval = DataReader.readByte(stageData, pos);
                        pos++;
                        groupEntry = DataReader.readWord(stageData, pos);
                        pos += 2;
                        if (countTotals) {
                            // A wave counts waveSize - 1 extra in trackedA. The other 1 comes from
                            // the kind's own count below.
                            Display.trackedA += waveSize - 1;
                        }
                    }
                    Enemy enemy = new Enemy(entityType, startX << 10, startY << 10, sprite, depth, enemyKind);
                    if (56 == entityType) {
                        // Type 56 starts 12 pixels beyond the left or right world edge, on the
                        // side of its map x.
                        if (enemy.posX > worldWidth / 2) {
                            enemy.posX = worldWidth + 12288;
                        } else {
                            enemy.posX = -12288;
                        }
                    }
                    enemy.props[1] = enemyKind;
                    enemy.props[0] = 0;
                    // props[2] and props[3] start equal as health and full health; drawEntities
                    // shows props[2] as a percentage of props[3].
                    enemy.props[2] = health;
                    enemy.props[3] = health;
                    enemy.props[7] = dropKind;
                    enemy.props[4] = 0;
                    enemy.props[5] = speed << 10;
                    enemy.props[12] = enemyNameTextIds[typeIndex / 2];
                    enemy.props[11] = 0;
                    // Enemies in the right half get -1, which puts their label on the left side.
                    enemy.props[13] = enemy.posX > worldWidth / 2 ? -1 : 1;
                    if (55 == entityType || 56 == entityType) {
                        enemy.props[15] = waveSize;
                        enemy.props[16] = waveInterval;
                        enemy.props[17] = groupEntry;
                        enemy.props[18] = 0;
                    }
                    enemy.anim = new Animation(Display.sprites[18]);
                    enemy.anim.setSequence((short) 1);
                    switch (enemyKind) {
                    case 1:
                    case 5:
                    case 8:
                    case 14:
                    case 18:
                    case 19:
                    case 20:
                    case 29: {
                        if (enemyKind == 8 || 29 == enemyKind) {
                            enemy.setAnim(startAnim);
                            short childCount = DataReader.readByte(stageData, pos);
                            pos++;
                            enemy.children = new Entity[childCount];
                            int[][] path = enemy.getPathTable();
                            int pathLen = enemy.pathLength();
                            for (int c = 0; c < childCount; c++) {
                                int childKind;
                                int childSpriteId;
                                // Each child's kind comes from column 4 of the path table, read
                                // backwards from pathLen - 2: 1 gives kind 16 on sprite 22, 2
                                // gives kind 17 on sprite 23, and anything else gives kind 21 on
                                // sprite 26.
                                if (1 == path[pathLen - 2 - c][4]) {
                                    childKind = 16;
                                    childSpriteId = 22;
                                } else if (2 == path[pathLen - 2 - c][4]) {
                                    childKind = 17;
                                    childSpriteId = 23;
                                } else {
                                    childKind = 21;
                                    childSpriteId = 26;
                                }
                                Entity child;
                                (child = new Enemy(startX << 10, startY << 10, childSpriteId, depth)).parent = enemy;
                                child.anim = new Animation(Display.sprites[18]);
                                child.anim.setSequence((short) 2);
                                child.props[2] = 80;
                                child.props[8] = 0;
                                child.props[9] = 0;
                                child.props[1] = childKind;
                                child.props[14] = 0;
                                enemy.children[c] = child;
                            }
                            if (countTotals) {
                                Display.trackedB++;
                            }
                        }
                        if (enemyKind == 5) {
                            enemy.props[8] = 5;
                            enemy.setAnim(startAnim);
                            Entity child;
                            (child = new Enemy(startX << 10, startY << 10, 22, depth + 1)).parent = enemy;
                            child.anim = new Animation(Display.sprites[18]);
                            child.anim.setSequence((short) 2);
                            child.props[8] = 5;
                            child.props[6] = 0;
                            child.props[1] = 16;
                            child.props[14] = 0;
                            child.props[2] = 80;
                            child.posX = enemy.posX;
                            // The child sits 32 pixels below its parent.
                            child.posY = enemy.posY + 32768;
                            enemy.children = new Entity[1];
                            enemy.children[0] = child;
                            if (countTotals) {
                                Display.trackedC++;
                            }
                        }
                        if (enemyKind == 19) {
                            enemy.props[8] = 0;
                            enemy.setAnim(startAnim);
                            Entity child;
                            (child = new Enemy(startX << 10, startY << 10, 23, depth + 1)).parent = enemy;
                            child.anim = new Animation(Display.sprites[18]);
                            child.anim.setSequence((short) 2);
                            child.props[8] = 0;
                            child.props[6] = 0;
                            child.props[1] = 17;
                            child.props[14] = 0;
                            child.props[2] = 80;
                            int[][] path = enemy.getPathTable();
                            int pathLen = enemy.pathLength();
                            // The child starts at the fourth path point from the end of the
                            // parent's path table.
                            child.posX = path[pathLen - 4][0];
                            child.posY = path[pathLen - 4][1];
                            enemy.children = new Entity[1];
                            enemy.children[0] = child;
                            if (countTotals) {
                                Display.trackedB++;
                            }
                        }
                        // 1 when the start position is the first path point
                        int pointOffset = 0;
                        if (enemy.props[1] == 1 || enemy.props[1] == 18) {
                            enemy.props[6] = 60;
                            enemy.setAnim(0);
                            if (countTotals) {
                                Display.trackedA++;
                            }
                        } else if (enemy.props[1] == 14) {
                            enemy.props[9] = 0;
                            if (countTotals) {
                                Display.trackedA++;
                            }
                        } else if (8 == enemy.props[1] || 29 == enemy.props[1] || 19 == enemy.props[1] || 5 == enemy.props[1]) {
                            if (0 == DataReader.readByte(stageData, pos)) {
                                pointOffset = 0;
                            } else {
                                pointOffset = 1;
                            }
                            pos++;
                            // props[14] holds the index of the entry this enemy links to. The link
                            // pass at the end uses it only when it is above 0.
                            enemy.props[14] = DataReader.readWord(stageData, pos);
                            pos += 2;
                        } else if (20 == enemy.props[1]) {
                            enemy.props[6] = 60;
                            enemy.setAnim(0);
                        }
                        // Two bytes are skipped before the path point count.
                        pos += 2;
                        int pointCount = DataReader.readByte(stageData, pos) + pointOffset;
                        pos++;
                        // Each point takes 5 bytes: a cell x word, a cell y word and a flag byte.
                        // Cell coordinates become centre pixels and then fixed point.
                        if (pointCount > 0) {
                            enemy.pathX = new int[pointCount];
                            enemy.pathY = new int[pointCount];
                            enemy.pathFlags = new int[pointCount];
                            if (pointOffset == 0) {
                                enemy.pathIndex = 0;
                                if (enemy.props[1] != 20 && enemy.props[1] != 1 && enemy.props[1] != 18) {
                                    enemy.props[9] = 0;
                                }
                            } else {
                                // With pointOffset 1, point 0 is the start position, and pathIndex
                                // 1 makes the enemy head first for the first point read.
                                enemy.props[9] = 1;
                                enemy.pathIndex = 1;
                                enemy.pathX[0] = enemy.posX;
                                enemy.pathY[0] = enemy.posY;
                            }
                            int p = pointOffset;
                            while (p < pointCount) {
                                enemy.pathX[p] = DataReader.readWord(stageData, pos) * 12 + 6 << 10;
                                enemy.pathY[p] = DataReader.readWord(stageData, pos + 2) * 12 + 6 << 10;
                                pos += 4;
                                enemy.pathFlags[p] = stageData[pos++] & 0xFF;
                                p++;
                            }
                        } else {
                            // An enemy without points gets pathIndex -1, which the kind 14 setup
                            // below checks.
                            enemy.pathIndex = -1;
                        }
                        if (enemy.props[1] == 14 && enemy.pathIndex >= 0) {
                            // The angle to the first point is rounded down to a multiple of 15
                            // degrees. An angle of 100 gives 90 and animation 10 + 6 = 16.
                            enemy.props[8] = Display.angleOf(enemy.pathX[enemy.pathIndex] - enemy.posX >> 10,
                                    enemy.pathY[enemy.pathIndex] - enemy.posY >> 10) / 15 * 15 % 360;
                            enemy.setAnim(10 + enemy.props[8] / 15);
                            enemy.props[10] = enemy.props[8];
                        }
                        break;
                    }
                    case 2:
                    case 6:
                    case 9:
                    case 15:
                    case 22:
                    case 24:
                    case 26:
                    case 27: {
                        // Kinds 22, 24, 26 and 27 have one extra byte, which is skipped.
                        if (22 == enemyKind || 24 == enemyKind || 27 == enemyKind || 26 == enemyKind) {
                            pos++;
                            if (22 == enemyKind || 24 == enemyKind) {
                                enemy.overlay = new Animation(Display.sprites[27]);
                                enemy.overlay.setSequence((short) 0);
                                if (countTotals) {
                                    Display.trackedE++;
                                }
                            } else if (27 == enemyKind || 26 == enemyKind) {
                                // Kinds 26 and 27 keep their start position in props[10] and
                                // props[9] and start with speed 0.
                                enemy.props[10] = enemy.posX;
                                enemy.props[9] = enemy.posY;
                                enemy.props[5] = 0;
                                if (countTotals) {
                                    Display.trackedA++;
                                }
                            }
                            if (22 == enemyKind || 26 == enemyKind) {
                                Entity child;
                                (child = new Enemy(startX << 10, startY << 10, 22, depth + 1)).parent = enemy;
                                child.anim = new Animation(Display.sprites[18]);
                                child.anim.setSequence((short) 2);
                                child.props[8] = 5;
                                child.props[6] = 60;
                                child.props[1] = 16;
                                child.props[14] = 0;
                                child.props[2] = 80;
                                child.posX = enemy.posX;
                                child.posY = enemy.posY + 32768;
                                enemy.children = new Entity[1];
                                enemy.children[0] = child;
                            }
                        } else if (6 == enemyKind) {
                            enemy.props[8] = DataReader.readByte(stageData, pos);
                            pos++;
                            if (countTotals) {
                                Display.trackedA++;
                            }
                        } else if (9 == enemyKind) {
                            enemy.children = new Entity[2];
                            for (int c = 0; c < 2; c++) {
                                Entity child;
                                (child = new Enemy(startX << 10, startY << 10, 22, depth)).parent = enemy;
                                child.anim = new Animation(Display.sprites[18]);
                                child.anim.setSequence((short) 2);
                                child.props[2] = 80;
                                child.props[8] = 0;
                                child.props[9] = 0;
                                child.props[1] = 16;
                                child.props[14] = 0;
                                enemy.children[c] = child;
                            }
                            if (countTotals) {
                                Display.trackedA++;
                            }
                        }
                        enemy.props[6] = 60;
                        enemy.setAnim(0);
                        break;
                    }
                    case 4: {
                        enemy.setAnim(startAnim);
                        Entity child;
                        (child = new Enemy(startX << 10, startY << 10, 23, depth + 1)).parent = enemy;
                        child.anim = new Animation(Display.sprites[18]);
                        child.anim.setSequence((short) 2);
                        child.props[8] = 0;
                        child.props[9] = 0;
                        child.props[1] = 17;
                        child.props[14] = 0;
                        child.props[2] = 80;
                        child.posX = enemy.posX;
                        child.posY = enemy.posY + 32768;
                        enemy.children = new Entity[1];
                        enemy.children[0] = child;
                        if (countTotals) {
                            Display.trackedC++;
                        }
                        break;
                    }
                    case 12:
                        enemy.props[8] = 0;
                        enemy.props[9] = 0;
                        // Kinds 12, 13, 25 and 28 start at the world centre regardless of their
                        // map x.
                        enemy.posX = worldWidth / 2;
                        Player.chaseEnemy = enemy;
                        enemy.overlay = new Animation(Display.sprites[16]);
                        enemy.overlay.setSequence((short) 0);
                        break;
                    case 13:
                    case 25:
                        Display.needsRedraw = true;
                        enemy.props[8] = 270;
                        enemy.props[9] = -1;
                        if (13 == enemyKind) {
                            Player.turretEnemy = enemy;
                            enemy.setAnim(17);
                            enemy.posX = worldWidth / 2;
                            break;
                        }
                        if (25 == enemyKind) {
                            enemy.posX = worldWidth / 2;
                            enemy.props[6] = 60;
                            enemy.props[5] = 1;
                            Player.carrierEnemy = enemy;
                        }
                        break;
                    case 16:
                        enemy.props[8] = 0;
                        enemy.props[9] = 0;
                        enemy.props[8] = 5;
                        enemy.props[6] = 60;
                        enemy.props[14] = 1;
                        enemy.setAnim(startAnim);
                        if (countTotals) {
                            Display.trackedD++;
                        }
                        break;
                    case 17:
                        enemy.props[8] = 0;
                        enemy.props[6] = 60;
                        enemy.props[14] = 0;
                        if (countTotals) {
                            Display.trackedD++;
                        }
                        break;
                    case 28:
                        enemy.posX = worldWidth / 2;
                        enemy.pathX = new int[1];
                        enemy.pathY = new int[1];
                        enemy.pathX[0] = enemy.posX;
                        enemy.props[6] = 0;
                        enemy.pathY[0] = 12288;
                        enemy.props[10] = 90;
                        enemy.props[9] = Display.screenHeight / 2;
                        // Masking off the sign bit makes the remainder 0 or 1, so each sign is
                        // chosen with even odds.
                        if (0 + (Display.random.nextInt() & 0x7fffffff) % 2 > 0) {
                            enemy.props[14] = 1;
                        } else {
                            enemy.props[14] = -1;
                        }
                        if (0 + (Display.random.nextInt() & 0x7fffffff) % 2 > 0) {
                            enemy.props[8] = 1;
                        } else {
                            enemy.props[8] = -1;
                        }
                        enemy.overlay = new Animation(Display.sprites[38]);
                        enemy.overlay.setSequence((short) 0);
                        if (countTotals) {
                            Display.trackedA++;
                        }
                        break;
                    default:
                        if (enemyKind == 0) {
                            // Kind 0 reads a direction in degrees. Its animation is 10 + direction
                            // / 45, so 200 gives 14. Type 50 on sprite 9 between 45 and 135
                            // degrees (exclusive) and type 50 on sprite 10 from 68 to 112 degrees
                            // use animation 12 instead.
                            enemy.props[8] = DataReader.readWord(stageData, pos);
                            pos += 2;
                            int angleStep = enemy.props[8] / 45;
                            if (50 == entityType && 9 == enemy.spriteId && enemy.props[8] > 45 && enemy.props[8] < 135) {
                                enemy.setAnim(12);
                            } else if (50 == entityType && 10 == enemy.spriteId && enemy.props[8] >= 68 && enemy.props[8] <= 112) {
                                enemy.setAnim(12);
                            } else {
                                enemy.setAnim(angleStep + 10);
                            }
                        } else {
                            enemy.setAnim(0);
                        }
                        enemy.props[6] = 60;
                        if (countTotals) {
                            Display.trackedA++;
                        }
                        break;
                    }
                    addEntity(enemy);
                    created[entry] = enemy;
                    break;
                }
                // Reached when no enemy was created. It moves pos past the same bytes the creating
                // branch reads for each kind, and during marking it flags the extra sprites the
                // kind needs. Any change to the record layout must be made in both branches, or
                // pos drifts for every later entry.
                short enemyKindSkip = DataReader.readByte(stageData, pos);
                pos++;
                pos += 2;
                pos++;
                pos++;
                if (55 == entityType || 56 == entityType) {
                    pos++;
                    pos++;
                    pos += 2;
                }
                if (enemyKindSkip == 14 || enemyKindSkip == 1 || enemyKindSkip == 20 || enemyKindSkip == 18
                        || enemyKindSkip == 5 || enemyKindSkip == 8 || enemyKindSkip == 29 || enemyKindSkip == 19) {
                    if (enemyKindSkip == 5 || enemyKindSkip == 19) {
                        pos++;
                        pos += 2;
                    }
                    if (enemyKindSkip == 8 || 29 == enemyKindSkip) {
                        // Kinds 8 and 29 with more than 2 children also need sprites 26 and 27.
                        if (DataReader.readByte(stageData, pos) > 2) {
                            spriteUsed[26] = 1;
                            spriteOwner[26] = 26;
                            spriteUsed[27] = 1;
                            spriteOwner[27] = 27;
                        }
                        // These four bytes are the child count, the point-offset flag and the link
                        // word that the creating branch reads.
                        pos += 2;
                        pos += 2;
                    }
                    pos += 2;
                    short skipPointCount = DataReader.readByte(stageData, pos);
                    pos++;
                    // Each path point is 5 bytes.
                    pos += skipPointCount * 5;
                } else if (enemyKindSkip == 0) {
                    pos += 2;
                } else if (enemyKindSkip == 6) {
                    pos++;
                } else if (27 == enemyKindSkip || 26 == enemyKindSkip) {
                    pos++;
                } else if (enemyKindSkip == 22 || 24 == enemyKindSkip) {
                    spriteUsed[27] = 1;
                    spriteOwner[27] = 27;
                    pos++;
                } else if (12 == enemyKindSkip) {
                    hasTurretBoss = true;
                    spriteUsed[16] = 1;
                    spriteOwner[16] = 16;
                } else if (28 == enemyKindSkip) {
                    spriteUsed[38] = 1;
                    spriteOwner[38] = 38;
                }
                if (29 == enemyKindSkip || 8 == enemyKindSkip || 19 == enemyKindSkip || 4 == enemyKindSkip) {
                    spriteUsed[23] = 1;
                    spriteOwner[23] = 23;
                }
                if (29 != enemyKindSkip && 8 != enemyKindSkip && 5 != enemyKindSkip) {
                    break;
                }
                spriteUsed[22] = 1;
                spriteOwner[22] = 22;
                break;
            }
            case 101:
            case 102:
            case 103:
            case 104:
            case 106:
            case 107:
            case 108:
            case 109:
            case 116:
            case 120:
                // Types 101, 108, 109 and 116 record a spawn position. The marking pass only
                // counts it, and the creating pass stores its y in the array that the count sized.
                if (entityType != 106) {
                    if (116 == entityType || 101 == entityType || 108 == entityType || 109 == entityType) {
                        if (createEntities) {
                            spawnPositions[spawnCount] = startY << 10;
                            spawnCount++;
                        } else {
                            spawnCount++;
                        }
                    } else if (entityType == 120) {
                        spriteUsed[33] = 1;
                        spriteOwner[33] = 33;
                    }
                }
                if (!createEntities && 109 == entityType) {
                    spriteUsed[36] = 1;
                    spriteOwner[36] = 36;
                }
                if (createEntities && (!Player.restoreFlag || startY << 10 < Player.restoreY)) {
                    int triggerDepth = -1;
                    if (entityType == 120) {
                        triggerDepth = 50;
                    }
                    Entity trigger;
                    (trigger = new Entity(entityType, startX << 10, startY << 10, -1, triggerDepth, 0)).props[1] = DataReader.readWord(stageData, pos) * 12;
                    pos += 2;
                    trigger.props[2] = DataReader.readWord(stageData, pos) * 12;
                    pos += 2;
                    addEntity(trigger);
                    if (101 == entityType || 103 == entityType || 107 == entityType || 109 == entityType || 116 == entityType) {
                        trigger.props[3] = -1;
                    }
                    created[entry] = trigger;
                    break;
                }
                // The 4 size bytes are skipped when nothing is created.
                pos += 4;
                break;
            case 117:
                if (createEntities && (!Player.restoreFlag || startY << 10 < Player.restoreY)) {
                    Entity gate;
                    // A type 117 entity becomes Player.bossEntity and carries three extra bytes in
                    // props[4] to props[6].
                    Player.bossEntity = gate = new Entity(entityType, startX << 10, startY << 10, -1, -1, 0);
                    gate.props[1] = DataReader.readWord(stageData, pos) * 12;
                    pos += 2;
                    gate.props[2] = DataReader.readWord(stageData, pos) * 12;
                    pos += 2;
                    gate.props[4] = stageData[pos++] & 0xFF;
                    gate.props[5] = stageData[pos++] & 0xFF;
                    gate.props[6] = stageData[pos++] & 0xFF;
                    addEntity(gate);
                    created[entry] = gate;
                    break;
                }
                pos += 7;
                spriteUsed[15] = 1;
                spriteOwner[15] = 15;
                break;
            case 118:
                if (createEntities && (!Player.restoreFlag || startY << 10 < Player.restoreY)) {
                    Entity drone;
                    (drone = new Entity(entityType, startX << 10, startY << 10, -1, -1, 0)).props[1] = DataReader.readWord(stageData, pos) * 12;
                    pos += 2;
                    drone.props[2] = DataReader.readWord(stageData, pos) * 12;
                    pos += 2;
                    drone.props[4] = DataReader.readWord(stageData, pos);
                    pos += 2;
                    drone.props[3] = -1;
                    addEntity(drone);
                    created[entry] = drone;
                    if (countTotals) {
                        Display.trackedA += 3;
                    }
                    break;
                }
                spriteUsed[20] = 1;
                spriteOwner[20] = 20;
                spriteUsed[39] = 1;
                spriteOwner[39] = 39;
                pos += 6;
                break;
            case 119:
                if (createEntities && (!Player.restoreFlag || startY << 10 < Player.restoreY)) {
                    Entity cluster;
                    (cluster = new Entity(entityType, startX << 10, startY << 10, -1, -1, 0)).props[1] = DataReader.readWord(stageData, pos) * 12;
                    pos += 2;
                    cluster.props[2] = DataReader.readWord(stageData, pos) * 12;
                    pos += 2;
                    cluster.props[4] = 0;
                    // Its ten child slots are filled by the link pass, which uses props[4] as the
                    // fill count.
                    cluster.children = new Entity[10];
                    addEntity(cluster);
                    created[entry] = cluster;
                    break;
                }
                pos += 4;
                break;
            case 121:
                if (createEntities && (!Player.restoreFlag || startY << 10 < Player.restoreY)) {
                    Entity mover;
                    (mover = new Entity(entityType, startX << 10, startY << 10, -1, -1, 0)).props[1] = DataReader.readWord(stageData, pos) * 12;
                    pos += 2;
                    mover.props[2] = DataReader.readWord(stageData, pos) * 12;
                    pos += 2;
                    mover.props[3] = -1;
                    mover.props[4] = stageData[pos] & 0xFF;
                    pos++;
                    mover.props[5] = DataReader.readWord(stageData, pos);
                    pos += 2;
                    addEntity(mover);
                    created[entry] = mover;
                    break;
                }
                pos += 7;
                break;
            default:
                if (createEntities && (!Player.restoreFlag || startY << 10 < Player.restoreY)) {
                    Entity spawned;
                    (spawned = new Entity(entityType, startX << 10, startY << 10, sprite, depth)).setAnim(startAnim);
                    addEntity(spawned);
                    created[entry] = spawned;
                }
                break;
            }
        }
        // After the entity list come the paths, and only the creating pass reads them. The marking
        // pass stops before this section, so nothing after the entity list may be needed for
        // marking.
        if (createEntities) {
            Entity.childOffsetX = new short[Entity.pathCount = stageData[pos++]];
            Entity.childOffsetY = new short[Entity.pathCount];
            Entity.routeX = new int[Entity.pathCount][];
            Entity.routeY = new int[Entity.pathCount][];
            Entity.frameData = new int[Entity.pathCount][][];
            for (int p = 0; p < Entity.pathCount; p++) {
                short shapeId = (short) (stageData[pos++] & 0xFF);
                short shapeX = (short) (DataReader.readWord(stageData, pos) * 12 + 6);
                pos += 2;
                short shapeY = (short) (DataReader.readWord(stageData, pos) * 12 + 6);
                pos += 2;
                int shapeSpriteX = DataReader.readWord(stageData, pos) * 12;
                pos += 2;
                int shapeSpriteY = DataReader.readWord(stageData, pos) * 12;
                pos += 2;
                Entity.childOffsetX[p] = DataReader.readShort(stageData, pos);
                pos += 2;
                Entity.childOffsetY[p] = DataReader.readShort(stageData, pos);
                pos += 2;
                Entity shape;
                (shape = new Entity(shapeId, shapeX << 10, shapeY << 10, -1, -1, 10)).props[1] = shapeSpriteX;
                shape.props[2] = shapeSpriteY;
                shape.props[3] = p;
                shape.props[4] = DataReader.readByte(stageData, pos);
                pos++;
                shape.props[5] = DataReader.readByte(stageData, pos);
                pos++;
                shape.props[6] = DataReader.readByte(stageData, pos);
                pos++;
                addEntity(shape);

                int pointCount = stageData[pos++] & 0xFF;
                Entity.routeX[p] = new int[pointCount];
                Entity.routeY[p] = new int[pointCount];
                for (int q = 0; q < pointCount; q++) {
                    Entity.routeX[p][q] = DataReader.readShort(stageData, pos) << 10;
                    pos += 2;
                    Entity.routeY[p][q] = DataReader.readShort(stageData, pos) << 10;
                    // Each route point takes 5 bytes; the byte after y is skipped.
                    pos += 3;
                }

                int frameCount = stageData[pos++] & 0xFF;
                Entity.frameData[p] = new int[frameCount][6];
                for (int f = 0; f < frameCount; f++) {
                    int[] frame;
                    (frame = Entity.frameData[p][f])[0] = DataReader.readByte(stageData, pos);
                    pos++;
                    frame[1] = DataReader.readShort(stageData, pos);
                    pos += 2;
                    // A frame record is a kind byte and a short. Kind 10 has two more shorts.
                    switch (frame[0]) {
                    case 10:
                        frame[2] = DataReader.readShort(stageData, pos);
                        pos += 2;
                        frame[3] = DataReader.readShort(stageData, pos);
                        pos += 2;
                        Display.needsRedraw = true;
                        break;
                    default:
                        break;
                    }
                }
            }
        }
        if (createEntities) {
            // link children to the entities named by their index
            int kind29Children = 0;
            for (int i = 0; i < entityTotal; i++) {
                Entity current;
                if ((current = created[i]) != null) {
                    // Types 55 and 56 join the entity named by props[17] and take the next slot of
                    // its children array, counted in its props[4].
                    if (55 != current.typeId && 56 != current.typeId) {
                        if (50 == current.typeId && (5 == current.props[1] || 8 == current.props[1] || 29 == current.props[1]
                                || 19 == current.props[1]) && current.props[14] > 0 && created[current.props[14]] != null) {
                            // A parent that was not created on a restore (it lay behind the
                            // checkpoint) is skipped, and the child flies alone.
                            Entity parentEntity = created[current.props[14]];
                            // A type 119 parent takes the child into its child list. The child's
                            // props[4] of 2 stops updateEntities from resetting that field when
                            // the child is on screen.
                            if (119 == parentEntity.typeId) {
                                parentEntity.children[parentEntity.props[4]] = current;
                                parentEntity.props[4]++;
                                current.props[4] = 2;
                            } else if (50 == parentEntity.typeId && 29 == parentEntity.props[1]) {
                                // Children of kind 29 parents are counted across the whole level.
                                // The first goes 48 pixels left of the world centre, and every
                                // later one goes 48 pixels right.
                                if (1 == ++kind29Children) {
                                    current.posX = worldWidth / 2 - 49152;
                                } else {
                                    current.posX = worldWidth / 2 + 49152;
                                }
                                current.posY = parentEntity.posY + (Display.sprites[12].hitHeight(3, 0) - Display.sprites[24].hitHeight(12, 0) << 10);
                                current.pathX[0] = current.posX;
                                current.pathY[0] = -147456;
                                current.props[5] = 768;
                            }
                        }
                    } else if (created[current.props[17]] != null) {
                        Entity parentEntity;
                        (parentEntity = created[current.props[17]]).children[parentEntity.props[4]] = current;
                        parentEntity.props[4]++;
                    }
                }
            }
            // The creating pass returns here, so spawnPositions keeps the size the marking pass
            // gave it.
            return;
        }
        spawnPositions = new int[spawnCount];
    }

    /**
     * Drops every reference to the stage's entities, the side lists, and the trail and bullet
     * buffers, and resets their counts.
     */
    static void releaseStageData() {
        for (int i = 0; i < entityCount; i++) {
            entities[i] = null;
        }
        entityCount = 0;
        entities = null;
        Entity.freeFlightPlane = null;
        Entity.leftWingman = null;
        Entity.rightWingman = null;
        Entity.bossSprite = null;
        Entity.followEntity = null;
        Entity.focus = null;
        sight = null;
        player = null;
        enemyCount = 0;
        Player.enemiesAlive = 0;
        enemies = null;
        turretCount = 0;
        turrets = null;
        smallEnemyCount = 0;
        smallEnemies = null;
        hudSlots = null;
        powerCount = 0;
        powerCountA = 0;
        powerCountB = 0;
        powerCountC = 0;
        powerCountD = 0;
        powerups = null;
        Player.chaseEnemy = null;
        Player.bossEntity = null;
        Player.turretEnemy = null;
        Player.carrierEnemy = null;
        pendingEntityCount = 0;
        pendingEntities = null;
        Enemy.queueActive = null;
        Enemy.queueX = null;
        Enemy.queueSolid = null;
        Enemy.queueY = null;
        Enemy.queueVx = null;
        Enemy.queueVy = null;
        Player.leftTrailUsed = null;
        Player.leftTrailX = null;
        Player.leftTrailY = null;
        Player.rightTrailUsed = null;
        Player.rightTrailX = null;
        Player.rightTrailY = null;
        System.gc();
    }

    static void unloadStage() {
        Device.stopAllSounds();
        // The first flag is true for sound modes 1 and 3, and the second for modes 2 and 3.
        Device.setMusic(GameEngine.soundMode == 1 || GameEngine.soundMode == 3, GameEngine.soundMode == 2 || GameEngine.soundMode == 3);
        tileIndices = null;
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                tileImages[i] = null;
            }
            tileImages = null;
        }
        stageData = null;
        releaseStageData();
        // Frees each sprite the stage marked in spriteUsed, then a fixed list of sprites the stage
        // code uses directly.
        for (int i = 0; i < 56; i++) {
            if (spriteUsed[i] != 1 || Display.sprites[i] == null) {
                continue;
            }
            Display.sprites[i].pixels = null;
            Display.sprites[i] = null;
        }
        Display.sprites[8] = null;
        Display.sprites[32] = null;
        Display.sprites[31] = null;
        Display.sprites[18] = null;
        Display.sprites[19] = null;
        Display.sprites[28] = null;
        Display.sprites[29] = null;
        Display.sprites[30] = null;
        Display.sprites[34] = null;
        Display.sprites[52] = null;
        Display.sprites[53] = null;
        Display.sprites[55] = null;
        Display.sprites[35] = null;
        Display.sprites[42] = null;
        System.gc();
    }

    /**
     * Reads seven ship records; each one has the stars the ship needs, then for each of its three
     * levels six stat bytes and a 32-bit price.
     */
    static void loadShipStats() {
        shipRequiredStars = new short[7];
        shipStats = new short[7][3][6];
        shipPrices = new int[7][3];
        ResourcePack.openResource("p", Device.shipGroup);
        for (int ship = 0; ship < 7; ship++) {
            int offset = 0;
            byte[] bytes = ResourcePack.readResource(ship);
            // A record is 31 bytes: one star byte, then for each of three levels six stat bytes
            // and a 4-byte price.
            shipRequiredStars[ship] = DataReader.readByte(bytes, 0);
            offset++;
            for (int level = 0; level < 3; level++) {
                for (int field = 0; field < 6; field++) {
                    shipStats[ship][level][field] = DataReader.readByte(bytes, offset);
                    offset++;
                }
                shipPrices[ship][level] = DataReader.readInt32(bytes, offset);
                offset += 4;

                // The first level of ship 0 sets all the minimum and maximum values; later levels
                // only widen them.
                if (ship == 0 && level == 0 || minSpeed > shipStats[ship][level][0] + shipStats[ship][level][1] + shipStats[ship][level][2]) {
                    minSpeed = shipStats[ship][level][0] + shipStats[ship][level][1] + shipStats[ship][level][2];
                }
                if (ship == 0 && level == 0 || minShield > shipStats[ship][level][3]) {
                    minShield = shipStats[ship][level][3];
                }
                if (ship == 0 && level == 0 || minPower > shipStats[ship][level][4]) {
                    minPower = shipStats[ship][level][4];
                }
                if (ship == 0 && level == 0 || minRate > shipStats[ship][level][5]) {
                    minRate = shipStats[ship][level][5];
                }
                if (ship == 0 && level == 0 || maxSpeed < shipStats[ship][level][0] + shipStats[ship][level][1] + shipStats[ship][level][2]) {
                    maxSpeed = shipStats[ship][level][0] + shipStats[ship][level][1] + shipStats[ship][level][2];
                }
                if (ship == 0 && level == 0 || maxShield < shipStats[ship][level][3]) {
                    maxShield = shipStats[ship][level][3];
                }
                if (ship == 0 && level == 0 || maxPower < shipStats[ship][level][4]) {
                    maxPower = shipStats[ship][level][4];
                }
                if (ship == 0 && level == 0 || maxRate < shipStats[ship][level][5]) {
                    maxRate = shipStats[ship][level][5];
                }
            }
        }
        ResourcePack.closeResource();
    }

    /**
     * Keeps the camera inside the map limits after a camera mode has placed it.
     */
    static void clampCamera() {
        setCamera(cameraX, cameraY);
    }

    /**
     * Clamps the point to 0 and the camera limits, then rounds down to a whole pixel. For example,
     * -500 becomes 0, and 70000 becomes 69632, which is 68 pixels.
     */
    static void setCamera(int x, int y) {
        if (x < 0) {
            x = 0;
        }
        if (x > cameraMaxX) {
            x = cameraMaxX;
        }
        if (y < 0) {
            y = 0;
        }
        if (y > cameraMaxY) {
            y = cameraMaxY;
        }
        cameraX = x;
        cameraY = y;
        cameraX &= ~0x3ff;
        cameraY &= ~0x3ff;
    }

    /**
     * Stops the track that playStageMusic would start. It does nothing while transitioning or on
     * the transitionState 1 frame.
     */
    static void stopStageMusic() {
        if (!transitioning && 1 != transitionState) {
            if (useBossMusic) {
                Device.stopSound(32768);
                return;
            }
            if (useAltMusic) {
                Device.stopSound(32775);
                return;
            }
            switch (levelIndex) {
            case 0:
                Device.stopSound(32770);
                break;
            case 1:
                Device.stopSound(32771);
                break;
            case 2:
                Device.stopSound(32772);
                break;
            case 3:
                Device.stopSound(32770);
                break;
            case 4:
                Device.stopSound(32774);
                break;
            case 5:
                Device.stopSound(32771);
                break;
            case 6:
                Device.stopSound(32772);
                break;
            case 7:
                Device.stopSound(32770);
                break;
            case 8:
                Device.stopSound(32771);
                break;
            case 9:
                Device.stopSound(32772);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Acts only in sound mode 1. It stops sound 32777 or 32776 if one of them is playing, and
     * otherwise stops the stage track.
     */
    static void stopMusic() {
        if (GameEngine.soundMode == 1) {
            if (Device.isSoundPlaying(32777)) {
                Device.stopSound(32777);
                return;
            }
            if (Device.isSoundPlaying(32776)) {
                Device.stopSound(32776);
                return;
            }
            stopStageMusic();
        }
    }

    /**
     * Boss music wins over the alternate track, which wins over the level's own track. Levels 0, 3
     * and 7 share a track, as do 1, 5 and 8, and 2, 6 and 9; level 4 has its own.
     */
    static void playStageMusic() {
        if (!transitioning && 1 != transitionState) {
            if (useBossMusic) {
                Device.playSound(32768, -1);
                return;
            }
            if (useAltMusic) {
                Device.playSound(32775, -1);
                return;
            }
            switch (levelIndex) {
            case 0:
                Device.playSound(32770, -1);
                break;
            case 1:
                Device.playSound(32771, -1);
                break;
            case 2:
                Device.playSound(32772, -1);
                break;
            case 3:
                Device.playSound(32770, -1);
                break;
            case 4:
                Device.playSound(32774, -1);
                break;
            case 5:
                Device.playSound(32771, -1);
                break;
            case 6:
                Device.playSound(32772, -1);
                break;
            case 7:
                Device.playSound(32770, -1);
                break;
            case 8:
                Device.playSound(32771, -1);
                break;
            case 9:
                Device.playSound(32772, -1);
                break;
            default:
                break;
            }
        }
    }

    // moves the camera a quarter of the way to the target and applies the shake offset
    private static void easeCamera(int x, int y) {
        // With the camera locked, cameraY is also forced to the lock value, so the blend below
        // leaves y at cameraLockY.
        if (cameraLocked) {
            y = cameraLockY;
            cameraY = cameraLockY;
        }
        if (x < 0) {
            x = 0;
        }
        if (x > cameraMaxX) {
            x = cameraMaxX;
        }
        if (y < 0) {
            y = 0;
        }
        if (y > cameraMaxY) {
            y = cameraMaxY;
        }
        // The blend keeps 4/16 of the old position and takes 12/16 of the target. From 0 toward
        // 4096 the camera moves to 3072.
        cameraX = 4 * cameraX + x * 12 >> 4;
        cameraY = 4 * cameraY + y * 12 >> 4;
        cameraX += cameraShakeX;
        cameraY += cameraShakeY;
        // Each call flips the shake and halves it: 4096, then -2048, then 1024.
        cameraShakeX = -(2 * cameraShakeX) >> 2;
        cameraShakeY = -(2 * cameraShakeY) >> 2;
        cameraX &= ~0x3ff;
        cameraY &= ~0x3ff;
    }

    /**
     * Runs one frame of play. It first handles the stage-end countdown, then steps player, camera
     * and entities for the current stageMode, and finally updates floating texts.
     */
    static void update() {
        inMenu = false;
        cameraYPrev = cameraY;
        // At transitionState 2 the result panel opens and a sound plays. The same frame goes on
        // below and counts the state down to 1.
        if (transitionState == 2) {
            if (!bossIntro) {
                if (levelIndex != 1 && levelIndex != 4 && levelIndex != 5) {
                    Display.openPanel(168 + (levelIndex - 1), 1, 0);
                    stopMusic();
                    Device.playSound(32776, 1);
                } else if (levelIndex == 4 && 5000 > Player.levelScore) {
                    Display.openPanel(198, 1, 0);
                    stopMusic();
                    Device.playSound(32777, 1);
                } else {
                    Display.openPanel(168 + (levelIndex - 1), 0, 0);
                    stopMusic();
                    Device.playSound(32776, 1);
                }
            } else {
                Display.openPanel(152, 1, 0);
                stopMusic();
                Device.playSound(32776, 1);
            }
        } else if (transitionState == 1) {
            transitionState = 0;
            // Other levels fly the player off the top: the camera locks at its current y and the
            // player auto-moves toward y -48 pixels.
            if (levelIndex != 4 && levelIndex != 9) {
                transitioning = true;
                Player.autoMove = true;
                Player.handoverTextId = -1;
                Player.nextStageMode = 0;
                Player.autoTargetX = player.posX;
                Player.autoTargetY = -49152;
                cameraLocked = true;
                cameraLockY = cameraY;
                Player.beginAutoMove();
            } else if (levelIndex == 4 && 5000 > Player.levelScore) {
                Display.setNextScreen(85);
            } else {
                finishStage();
            }
            return;
        }
        if (transitionState > 0) {
            transitionState--;
        }
        // Ending starts a 40-frame countdown, or only 2 frames on level 9.
        if (endRequested && transitionState <= 0) {
            if (levelIndex == 9) {
                transitionState = 2;
            } else {
                transitionState = 40;
            }
            Player.beginAutoMove();
            endRequested = false;
        }
        frameCounter++;
        switch (stageMode) {
        case 0:
        case 5:
            Entity.panStarted = false;
            // A pending pan turns into panStarted for exactly one frame.
            if (Entity.panPending) {
                Entity.panPending = false;
                Entity.panStarted = true;
            }
            // Auto-move arrival is tested within 6 pixels (6144) of the target.
            if (Player.autoMove && Player.autoTargetX - 6144 <= player.posX && Player.autoTargetX + 6144 >= player.posX) {
                Entity.focus.posX = Player.autoTargetX;
            }
            if (Player.autoMove && Player.autoTargetY - 6144 <= cameraOffsetY && Player.autoTargetY + 6144 >= cameraOffsetY) {
                // The player moves by the same amount that the offset changes, so player.posY -
                // cameraOffsetY, the camera's target, does not jump.
                player.posY += -cameraOffsetY + Player.autoTargetY;
                cameraOffsetY = Player.autoTargetY;
            }
            if (Player.autoMove && Player.autoTargetX - 6144 <= player.posX && Player.autoTargetX + 6144 >= player.posX
                    && 4 == Player.nextStageMode && Player.stageLocked && 2 != Player.hitState) {
                Entity.stepPending = true;
            }
            // The handover ends when both targets are reached and the next mode is ready. Mode 0
            // is always ready. Mode 3 needs the chase enemy below mid-screen. Mode 4 needs a live
            // turret enemy more than 252 pixels above the world bottom. Mode 6 needs the carrier
            // far enough into view.
            if (Player.autoMove && Player.autoTargetX - 6144 <= player.posX && Player.autoTargetX + 6144 >= player.posX
                    && Player.autoTargetY - 6144 <= cameraOffsetY && Player.autoTargetY + 6144 >= cameraOffsetY
                    && (Player.nextStageMode == 0 || 3 == Player.nextStageMode && Player.chaseEnemy != null
                    && Player.chaseEnemy.posY >= cameraY + (Display.screenHeight / 2 - 6 << 10)
                    || 4 == Player.nextStageMode && Player.turretEnemy != null && Player.turretEnemy.isAlive()
                    && Player.turretEnemy.posY < worldHeight - 258048 || 6 == Player.nextStageMode
                    && Player.carrierEnemy != null && (Player.carrierEnemy.posY - cameraY >= Display.screenHeight / 2 << 10
                    || cameraY - 768 <= Player.carrierEnemy.posY + 98304 - (Display.screenHeight << 10)
                    + (Display.sprites[36].hitHeight(0, 0) << 10) / 2))) {
                Player.autoMove = false;
                if (-1 != Player.handoverTextId) {
                    Display.openPanel(Player.handoverTextId, 1, 0);
                }
                // The new stageMode takes effect here. Modes 4 and 6 each open their own panel.
                switch (stageMode = Player.nextStageMode) {
                case 4:
                    Display.openPanel(162, 1, 0);
                    break;
                case 6:
                    Display.openPanel(163, 1, 0);
                    Player.bossPhase = true;
                    Entity.focus.spriteId = 36;
                    Entity.focus.setAnim(0);
                    Entity.focus.animTimer = 0;
                    Entity.focus.animDone = false;
                    Entity.focus.frameTick = 0;
                    Player.waitTimer = 90;
                    break;
                default:
                    break;
                }
            }
            // While scrollPending is set, the camera limit and rows in wrapLimitY and wrapRows
            // wrap only the player and the type 30 and 60 entities.
            if (scrollPending) {
                wrapMap(wrapLimitY, wrapRows, false);
            }
            if (bossAlert) {
                // The frame the timer reaches 0 opens the alarm panel if kills are left. At -1 the
                // alarm either fails to screen 85 or sets props[1] to 3 on the alarm entity and
                // its partner. From -1 on, a spawned boss that is gone or has left the top of the
                // view ends the stage.
                if (--alertTimer <= 0) {
                    if (alertTimer == 0) {
                        if (alertKillsLeft > 0) {
                            Display.openPanel(247, 1, 0);
                            stopMusic();
                            Device.playSound(32777, 1);
                        }
                    } else {
                        if (alertTimer == -1) {
                            if (alertKillsLeft > 0) {
                                stopMusic();
                                Display.setNextScreen(85);
                                bossAlert = false;
                            } else {
                                Entity.alarmEntity.props[1] = 3;
                                Entity.alarmEntity.partner.props[1] = 3;
                                if (!bossSpawned) {
                                    bossAlert = false;
                                }
                            }
                        }
                        if (bossSpawned && (Player.bossEntity == null
                                || Player.bossEntity.posY < cameraY - (Display.sprites[15].frameHeights[0] << 10))) {
                            endRequested = true;
                            bossAlert = false;
                        }
                    }
                }
            } else {
                // Outside an alarm, the map loops: when the camera reaches y 0, everything moves
                // down by loopRows rows.
                wrapMap(0, loopRows, true);
            }
            // A player more than 36 pixels above the camera top ends the stage at once.
            if (player.posY - cameraY < -36864) {
                finishStage();
            }
            // While the shake timer runs, every fourth frame sets a shake of 3 pixels in the shake
            // direction, which easeCamera then damps.
            if (Entity.shakeTimer-- > 0 && (Entity.shakeTimer & 3) == 1) {
                cameraShakeX = 12288 * Entity.shakeDirX >> 2;
                cameraShakeY = 12288 * Entity.shakeDirY >> 2;
            }
            // A follow target pans the camera for panSteps frames. After that it either tracks the
            // followed entity at the given screen percentages or stays in place with easing.
            if (Entity.followTargetId >= 0 && !scrollPending) {
                if (Entity.panSteps-- > 0) {
                    setCamera(cameraX + Entity.panDX, cameraY + Entity.panDY);
                }
                if (Entity.followEntityMode) {
                    setCamera(Entity.followEntity.posX - (Display.screenWidth * Entity.followPercentX / 100 << 10),
                            Entity.followEntity.posY - (Display.screenHeight * Entity.followPercentY / 100 << 10));
                } else {
                    easeCamera(cameraX, cameraY);
                }
            } else if (!cameraLocked && (player.flags & 0x200) == 0
                    && (!Player.autoMove || 6 != Player.nextStageMode
                    || cameraY - 768 >= Player.carrierEnemy.posY + 98304 - (Display.screenHeight << 10))
                    && (!Player.autoMove || 4 != Player.nextStageMode || Entity.focus.posY >= worldHeight - 221184)) {
                // Otherwise the player climbs 0.75 pixels per frame, and the camera follows it.
                // The climb is held back while the camera is locked, while player flag 0x200 is
                // set, or during a handover to mode 6 or 4 before the carrier or the focus has
                // reached its place.
                player.posY -= 768;
            }
            if ((player.flags & 0x200) == 0) {
                movePlayer();
            }
            centerCameraX();
            updateCameraPixels();
            updateEntities();
            // When the boss intro's kill target is met, the camera unlocks and every live wave
            // enemy of type 55 or 56 is flagged for removal. If no type 100 entity remains, the
            // type 106 entity gets props[4] = 1.
            if (bossIntro && (cameraLocked && bossKillTarget - bossKills <= 0 && !transitioning)) {
                cameraLocked = false;
                messageId = 153;
                bossKillTarget = 0;
                bossKills = 0;
                for (int i = 0; i < entityCount; i++) {
                    if (entities[i] != null && entities[i] != player && (entities[i].typeId == 56 || entities[i].typeId == 55)
                            && entities[i].isAlive()) {
                        ((Enemy) entities[i]).props[0] = 0;
                        ((Enemy) entities[i]).removeFlag = true;
                        ((Enemy) entities[i]).props[15] = 0;
                    }
                }
                if (1 == pendingCounter) {
                    pendingCounter = 0;
                }
                int markerCount = 0;
                Entity exitEntity = null;
                for (int i = 0; i < entityCount; i++) {
                    Entity candidate;
                    if ((candidate = entities[i]) != null && 100 == candidate.typeId) {
                        markerCount++;
                    }
                    if (candidate != null && 106 == candidate.typeId) {
                        exitEntity = candidate;
                    }
                }
                if (markerCount == 0) {
                    exitEntity.props[4] = 1;
                }
            }
            break;
        case 1:
            moveFreePlayer();
            updateEntities();
            // Mode 1 ends when no enemies are alive or the frame counter reaches the time limit.
            if (Player.enemiesAlive != 0 && frameCounter != timeLimit) {
                break;
            }
            endRequested = true;
            break;
        case 3:
            wrapMap(0, loopRows, true);
            player.posY -= 768;
            movePlayer();
            cameraFollowPlayer();
            updateCameraPixels();
            updateEntities();
            break;
        case 4:
            wrapMap(0, loopRows, true);
            cameraCenterPlayer();
            updateCameraPixels();
            updateEntities();
            break;
        case 6:
            wrapMap(0, loopRows, true);
            cameraFollowBoss();
            updateCameraPixels();
            updateEntities();
            break;
        default:
            break;
        }
        Display.updateFloatingTexts();
        // Stores the focus y after this frame's movement, for the next frame to compare with.
        Player.lastFocusY = Entity.focus.posY;
    }

    /**
     * props[0] multiplies the speed, so its sign sets the direction. Speed builds by 768 per frame
     * up to Player.maxSpeed, except in frames 4, 5, 15 and 16, where it falls toward 0. With
     * props[0] at 0 the speed is kept, but the player does not move.
     */
    static void movePlayer() {
        if (0 != player.props[0]) {
            if (4 != player.frame && 5 != player.frame && 15 != player.frame && 16 != player.frame) {
                Player.moveSpeed += 768;
                if (Player.maxSpeed < Player.moveSpeed) {
                    Player.moveSpeed = Player.maxSpeed;
                }
            } else if ((Player.moveSpeed -= 768) < 0) {
                Player.moveSpeed = 0;
            }
        }
        player.posX += player.props[0] * Player.moveSpeed;
        // The player is kept within the view, with half its sprite width plus 2 pixels to spare on
        // each side.
        if (player.posX < cameraX + (Display.sprites[player.spriteId].frameWidths[0] << 10) / 2 + 2048) {
            player.posX = cameraX + (Display.sprites[player.spriteId].frameWidths[0] << 10) / 2 + 2048;
        }
        if (player.posX > cameraX + (Display.screenWidth << 10) - (Display.sprites[player.spriteId].frameWidths[0] << 10) / 2 - 2048) {
            player.posX = cameraX + (Display.screenWidth << 10) - (Display.sprites[player.spriteId].frameWidths[0] << 10) / 2 - 2048;
        }
    }

    /**
     * Centres the camera on the carrier unless that would cut off the focus entity, then eases.
     * With a half screen of 88 pixels and the focus's far edge 120 pixels right of the carrier,
     * the camera shifts 32 pixels right so that edge meets the screen edge. A focus on the left
     * puts the camera's left edge at the focus's left edge.
     */
    private static void cameraFollowBoss() {
        int targetX = Player.carrierEnemy.posX;
        int targetY = Player.carrierEnemy.posY;
        int edgeX = targetX;
        int edgeY = targetY;
        if (Entity.focus.posX > targetX) {
            edgeX = Entity.focus.posX + (Display.sprites[Entity.focus.spriteId].hitWidth(Entity.focus.frame, Entity.focus.frameTick) << 10) / 2;
        } else if (Entity.focus.posX < targetX) {
            edgeX = Entity.focus.posX - (Display.sprites[Entity.focus.spriteId].hitWidth(Entity.focus.frame, Entity.focus.frameTick) << 10) / 2;
        }
        if (Entity.focus.posY > targetY) {
            edgeY = Entity.focus.posY + (Display.sprites[Entity.focus.spriteId].hitHeight(Entity.focus.frame, Entity.focus.frameTick) << 10) / 2;
        } else if (Entity.focus.posY < targetY) {
            edgeY = Entity.focus.posY - (Display.sprites[Entity.focus.spriteId].hitHeight(Entity.focus.frame, Entity.focus.frameTick) << 10) / 2;
        }
        setCamera(targetX - ((Display.screenWidth << 10) / 2 - (0 >= edgeX - targetX - (Display.screenWidth << 10) / 2 ? 0
                : edgeX - targetX - (Display.screenWidth << 10) / 2) >= targetX - edgeX
                ? (Display.screenWidth << 10) / 2 - (0 >= edgeX - targetX - (Display.screenWidth << 10) / 2 ? 0
                : edgeX - targetX - (Display.screenWidth << 10) / 2) : targetX - edgeX),
                targetY - ((Display.screenHeight << 10) / 2 - (0 >= edgeY - targetY - (Display.screenHeight << 10) / 2 ? 0
                : edgeY - targetY - (Display.screenHeight << 10) / 2) >= targetY - edgeY
                ? (Display.screenHeight << 10) / 2 - (0 >= edgeY - targetY - (Display.screenHeight << 10) / 2 ? 0
                : edgeY - targetY - (Display.screenHeight << 10) / 2) : targetY - edgeY));
        easeCamera(cameraX, cameraY);
    }

    private static void cameraCenterPlayer() {
        // Mode 4 takes x from the focus entity and y from the player.
        setCamera(Entity.focus.posX - (Display.screenWidth / 2 << 10), player.posY - (cameraOffsetY & ~0x3ff));
        easeCamera(cameraX, cameraY);
    }

    private static void cameraFollowPlayer() {
        setCamera(player.posX - (Display.screenWidth / 2 << 10), player.posY - (cameraOffsetY & ~0x3ff));
        easeCamera(cameraX, cameraY);
    }

    /**
     * Same target as cameraFollowPlayer but without easing or shake. Mode 1 uses it.
     */
    private static void centerCameraOnPlayer() {
        setCamera(player.posX - (Display.screenWidth / 2 << 10), player.posY - (cameraOffsetY & ~0x3ff));
    }

    /**
     * Player.waitTimer serves as the heading in degrees, and the player moves a fixed step along
     * it. A remainder above half a pixel adds half a pixel before truncation. A step of 3840
     * becomes 4352 and then 4096, which is 4 pixels. The y step is subtracted, and both axes are
     * clamped to a margin from the world edges.
     */
    private static void moveFreePlayer() {
        int stepX = Display.cosDegrees(Player.waitTimer) * 3840 / 1000;
        int stepY = Display.sinDegrees(Player.waitTimer) * 3840 / 1000;
        if (stepX % 1024 > 512) {
            stepX += 512;
        }
        if (stepY % 1024 > 512) {
            stepY += 512;
        }
        int moveX = stepX >> 10 << 10;
        int moveY = stepY >> 10 << 10;
        int margin = Display.sprites[35].frameHeights[4] << 10;
        if (player.posX + moveX - margin < 240 + Display.sprites[35].frameHeights[4] / 2 << 10) {
            player.posX = (240 + Display.sprites[35].frameHeights[4] / 2 << 10) + margin;
        } else if (player.posX + moveX + margin > worldWidth - (240 + Display.sprites[35].frameHeights[4] / 2 << 10)) {
            player.posX = worldWidth - (240 + Display.sprites[35].frameHeights[4] / 2 << 10) - margin;
        } else {
            player.posX += moveX;
        }
        if (player.posY - moveY - margin < 240 + Display.sprites[35].frameHeights[4] / 2 << 10) {
            player.posY = (240 + Display.sprites[35].frameHeights[4] / 2 << 10) + margin;
        } else if (player.posY - moveY + margin > worldHeight - (240 + Display.sprites[35].frameHeights[4] / 2 << 10)) {
            player.posY = worldHeight - (240 + Display.sprites[35].frameHeights[4] / 2 << 10) - margin;
        } else {
            player.posY -= moveY;
        }
        centerCameraOnPlayer();
        updateCameraPixels();
    }

    /**
     * setCamera already puts the camera at the clamped target, so easing toward that same point
     * leaves it there. The easing call mainly adds the shake and applies the lock.
     */
    private static void centerCameraX() {
        setCamera(player.posX - (Display.screenWidth / 2 << 10), player.posY - (cameraOffsetY & ~0x3ff));
        easeCamera(player.posX - (Display.screenWidth / 2 << 10), player.posY - (cameraOffsetY & ~0x3ff));
    }

    // once the camera reaches limitY, the view and the tracked objects are moved down by the given rows so the map loops
    private static void wrapMap(int limitY, int rows, boolean moveAll) {
        if (cameraY <= limitY) {
            mapWrapped = true;
            // With loopRows 10 the shift is 120 pixels, or 122880.
            int shift = rows * 12 << 10;
            cameraY += shift;
            cameraYPrev += shift;
            // The trail rings run from tail to head modulo 54, and the bullet queue from start to
            // end modulo 70, so only live slots move.
            for (int slot = Player.leftTrailTail; slot != Player.leftTrailHead; slot = (slot + 1) % 54) {
                Player.leftTrailY[slot] += shift;
            }
            for (int slot = Player.rightTrailTail; slot != Player.rightTrailHead; slot = (slot + 1) % 54) {
                Player.rightTrailY[slot] += shift;
            }
            for (int slot = Enemy.queueStart; slot != Enemy.queueEnd; slot = (slot + 1) % 70) {
                Enemy.queueY[slot] += shift;
            }
            if (moveAll) {
                for (int i = 0; i < entities.length; i++) {
                    if (entities[i] != null) {
                        entities[i].posY += shift;
                        entities[i].lastY += shift;
                        // For powerups with props[1] 2 or 3, props[3] is also a y position. It
                        // moves by the same shift, since rows * 12288 equals rows * 12 << 10.
                        if (entities[i].typeId == 70 && (2 == entities[i].props[1] || 3 == entities[i].props[1])) {
                            entities[i].props[3] += rows * 12288;
                        }
                    }
                }
                return;
            }
            for (int i = 0; i < entities.length; i++) {
                // Without moveAll, only the player and the type 30 and 60 entities move, together
                // with every point of their paths.
                if (entities[i] != null && (entities[i] == player || entities[i].typeId == 30 || entities[i].typeId == 60)) {
                    entities[i].posY += shift;
                    if (entities[i].pathY != null) {
                        for (int p = 0; p < entities[i].pathY.length; p++) {
                            entities[i].pathY[p] += shift;
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts the living type 50 entities other than the player whose props[0] is neither 1 nor 33.
     */
    private static void countActiveEnemies() {
        activeEnemyCount = 0;
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] != null && entities[i] != player && 50 == entities[i].typeId && entities[i].isAlive()
                    && 1 != entities[i].props[0] && 33 != entities[i].props[0]) {
                activeEnemyCount++;
            }
        }
    }

    /**
     * Steps every entity except the player and removes those flagged removeFlag. It then steps the
     * player and the enemy bullet queue, sets the nearby flags, partly re-sorts the list and adds
     * the entities queued meanwhile.
     */
    private static void updateEntities() {
        Enemy.threatAhead = false;
        updatingEntities = true;
        boolean enemiesLeft = false;
        boolean enemyAbove = false;
        Entity.leftWingman.props[7] = 0;
        Entity.rightWingman.props[7] = 0;
        for (int i = 0; i < entityCount; i++) {
            // New entities cannot enter the list during this loop, because addEntity queues them.
            // Removal can shift it, so i is stepped back to visit the entry that moved into slot
            // i.
            if (entities[i] != null && entities[i] != player) {
                entities[i].update();
                if (50 == entities[i].typeId && entities[i].isAlive()) {
                    // An enemy on screen gets props[4] = 0, unless the link pass set it to 2.
                    if (entities[i].isOnScreen() && 2 != entities[i].props[4]) {
                        entities[i].props[4] = 0;
                    }
                    if (!((Enemy) entities[i]).isBoss() && 1 != entities[i].props[0] && 33 != entities[i].props[0]) {
                        enemiesLeft = true;
                    }
                    // A boss counts as above the focus only while the stage is unlocked, it is not
                    // in state 34 and not of kind 13, and it is within 60 pixels across. It also
                    // marks a wingman whose aim point, a quarter view above it, lies inside the
                    // boss.
                    if (((Enemy) entities[i]).isBoss()) {
                        if (!Player.stageLocked && 34 != entities[i].props[0] && 13 != entities[i].props[1]
                                && entities[i].posY < Entity.focus.posY && entities[i].posX > Entity.focus.posX - 61440
                                && entities[i].posX < Entity.focus.posX + 61440) {
                            enemyAbove = true;
                        }
                        if (entities[i].contains(Entity.leftWingman.posX, Entity.leftWingman.posY - (viewHeight / 4 & ~0x3ff))) {
                            Entity.leftWingman.props[7] = 1;
                        }
                        if (entities[i].contains(Entity.rightWingman.posX, Entity.rightWingman.posY - (viewHeight / 4 & ~0x3ff))) {
                            Entity.rightWingman.props[7] = 1;
                        }
                    } else {
                        // threatAhead needs an on-screen enemy, not of kind 22 or 24, more than 48
                        // pixels above the focus.
                        if (entities[i].isOnScreen() && 22 != entities[i].props[1] && 24 != entities[i].props[1]
                                && entities[i].posY < Entity.focus.posY - 49152 && entities[i].props[0] != 1
                                && entities[i].props[0] != 33) {
                            Enemy.threatAhead = true;
                        }
                        if (Player.stageLocked && 12 != entities[i].props[1] && 1 != entities[i].props[0]
                                && 33 != entities[i].props[0] && entities[i].posY < Entity.focus.posY
                                && entities[i].posX > Entity.focus.posX - 61440 && entities[i].posX < Entity.focus.posX + 61440) {
                            enemyAbove = true;
                        }
                    }
                }
                if (entities[i] != null && entities[i].removeFlag) {
                    removeEntityAt(i);
                    i--;
                }
            }
        }
        if ((player.flags & 0x200) == 0) {
            player.update();
            if (Enemy.queueEnd != Enemy.queueStart) {
                // A bullet survives while it stays between 12 pixels left of the world and 12 past
                // cameraRightBound, and between 24 pixels above the camera and 12 below the view.
                // A solid bullet also dies on a type 1 tile.
                int minY = cameraY - 24576;
                int maxX = cameraRightBound + 12288;
                int maxY = cameraY + viewHeight + 12288;
                for (short slot = Enemy.queueStart; slot != Enemy.queueEnd; slot = (short) ((slot + 1) % 70)) {
                    if (Enemy.queueActive[slot]) {
                        Enemy.queueX[slot] += Enemy.queueVx[slot];
                        Enemy.queueY[slot] += Enemy.queueVy[slot];
                        if (Enemy.queueX[slot] >= -12288 && Enemy.queueY[slot] >= minY && Enemy.queueX[slot] <= maxX
                                && Enemy.queueY[slot] <= maxY
                                && (!Enemy.queueSolid[slot] || 1 != tileTypeAt(Enemy.queueX[slot] >> 10, Enemy.queueY[slot] >> 10))) {
                            // The first hit wins: the focus (unless Player.hitState is 1), then
                            // the left wingman, then the right one, each ignored while its
                            // props[0] is 8.
                            if (1 != Player.hitState && Entity.focus.contains(Enemy.queueX[slot], Enemy.queueY[slot])) {
                                Player.takeHit(1);
                                Enemy.queueActive[slot] = false;
                            } else if (Entity.leftWingman.props[0] != 8 && Entity.leftWingman.contains(Enemy.queueX[slot], Enemy.queueY[slot])) {
                                Entity.leftWingman.hit(1);
                                Enemy.queueActive[slot] = false;
                            } else if (Entity.rightWingman.props[0] != 8 && Entity.rightWingman.contains(Enemy.queueX[slot], Enemy.queueY[slot])) {
                                Entity.rightWingman.hit(1);
                                Enemy.queueActive[slot] = false;
                            }
                        } else {
                            Enemy.queueActive[slot] = false;
                            // Only a dead slot at the front moves queueStart forward. Dead slots
                            // further in are skipped until they reach the front.
                            if (slot == Enemy.queueStart) {
                                Enemy.queueStart = (short) ((Enemy.queueStart + 1) % 70);
                            }
                        }
                    } else if (slot == Enemy.queueStart) {
                        Enemy.queueStart = (short) ((Enemy.queueStart + 1) % 70);
                    }
                }
            }
        }
        hazardNearby = enemiesLeft;
        enemyNearby = enemyAbove;
        // During a handover to mode 3, 4 or 6, enemyNearby is forced false.
        if (Player.autoMove && (4 == Player.nextStageMode || 3 == Player.nextStageMode || 6 == Player.nextStageMode)) {
            enemyNearby = false;
        }
        // one bubble pass keeping equal-depth entities ordered by y
        Entity previous = entities[0];
        int index = 1;
        while (index < entityCount) {
            Entity current;
            // After a swap, index is unchanged and the moved entity is compared again with the
            // next one. An entity with a smaller y climbs at most one slot per frame, while one
            // with a larger y can sink several.
            if ((current = entities[index]) != null && current.depth == previous.depth && current.posY < previous.posY) {
                entities[index] = previous;
                entities[index - 1] = current;
                index--;
            }
            index++;
            previous = current;
        }
        updatingEntities = false;
        // Queued entities are added only after updatingEntities is cleared, so they take the
        // sorted insert path.
        for (int i = 0; i < pendingEntityCount; i++) {
            addEntity(pendingEntities[i]);
            pendingEntities[i] = null;
        }
        pendingEntityCount = 0;
    }

    /**
     * Ends the level. It awards bonus flags by the level's own kill thresholds, raises the stored
     * stars, updates the rank flag and totals, and picks the next screen. It then saves with the
     * next level selected. Level 0 gets no bonus, stars or totals.
     */
    private static void finishStage() {
        stopMusic();
        switch (levelIndex) {
        case 1:
            if (Display.killsA + Display.killsB >= 15) {
                Display.bonusA = true;
            }
            if (Display.buildingKills >= 6) {
                Display.bonusB = true;
            }
            break;
        case 2:
            if (Display.killsA + Display.killsB >= 15) {
                Display.bonusA = true;
            }
            if (Display.vehicleKills + Display.buildingKills + Display.boatKills >= 10) {
                Display.bonusB = true;
            }
            break;
        case 3:
            if (Display.vehicleKills >= 10) {
                Display.bonusA = true;
            }
            if (Display.boatKills >= 5) {
                Display.bonusB = true;
            }
            break;
        case 4:
            if (Display.vehicleKills + Display.buildingKills >= 10) {
                Display.bonusA = true;
            }
            if (Display.boatKills >= 20) {
                Display.bonusB = true;
            }
            break;
        case 5:
            if (Display.killsA + Display.killsB >= 20) {
                Display.bonusA = true;
            }
            if (Display.markersPassed >= 10) {
                Display.bonusB = true;
            }
            break;
        case 6:
            if (Display.buildingKills >= 13) {
                Display.bonusA = true;
            }
            if (Display.groundTargetKills >= 20) {
                Display.bonusB = true;
            }
            break;
        case 7:
            if (!Display.damageTaken) {
                Display.bonusA = true;
            }
            if (Display.markersPassed >= 20) {
                Display.bonusB = true;
            }
            break;
        case 8:
            if (Display.markersPassed >= 10) {
                Display.bonusA = true;
            }
            if (Display.boatKills >= 10) {
                Display.bonusB = true;
            }
            break;
        case 9:
            if (!Display.damageTaken) {
                Display.bonusA = true;
            }
            if (Display.killsA + Display.killsB >= 20) {
                Display.bonusB = true;
            }
            break;
        default:
            break;
        }
        byte starGain = 0;
        byte stars;
        // Stars are 1 plus one per bonus and only ever rise. A best of 1 followed by a run with
        // both bonuses gives 3 stars and a gain of 2.
        if (levelIndex != 0 && (stars = (byte) (1 + (Display.bonusA ? 1 : 0) + (Display.bonusB ? 1 : 0))) > stageStars[levelIndex]) {
            starGain = (byte) (stars - stageStars[levelIndex]);
            stageStars[levelIndex] = stars;
        }
        rankChanged = false;
        // rankChanged is set when the gain crosses a multiple of 5 while totalStars is under 25;
        // from 9 with a gain of 2 it moves from tier 1 to tier 2.
        if (GameEngine.totalStars < 25 && GameEngine.totalStars / 5 != (GameEngine.totalStars + starGain) / 5) {
            rankChanged = true;
        }
        // totalStars is rebuilt as the sum of stars over all 10 levels.
        GameEngine.totalStars = 0;
        for (int i = 0; i < 10; i++) {
            GameEngine.totalStars += stageStars[i];
        }
        // Levels 0, 4 and 9 do not mark the chosen plane as completed.
        if (levelIndex != 4 && levelIndex != 9 && levelIndex != 0) {
            GameEngine.completedPlanes[playerType] = 1;
        }
        credits += Player.levelScore;
        if (levelIndex > 0) {
            Display.setNextScreen(95);
        } else {
            Display.setNextScreen(55);
        }
        if (levelIndex != 0) {
            Display.totalAircraft += Display.killsA + Display.killsB;
            Display.totalVehicles += Display.vehicleKills;
            Display.totalBuildings += Display.buildingKills;
            Display.totalBoats += Display.boatKills;
            Display.totalBombsDropped += Display.bombsDropped;
            Display.totalPowerUps += Display.powerUpsTaken;
            Display.totalMarkers += Display.markersPassed;
            Display.totalGroundTargets += Display.groundTargetKills;
            Display.missionsFlown++;
            Display.totalPoints += Player.levelScore;
            // The streak rises only while rewardEnabled is set and below 5, and never on levels 4
            // or 0.
            if (Display.rewardEnabled && Display.streakCount < 5 && levelIndex != 4 && levelIndex != 0) {
                Display.streakCount++;
            }
        }
        if (levelIndex == 0) {
            firstStageDone = true;
        }
        if (levelIndex == 9) {
            lastStageDone = true;
        }
        // progress is saved with the next level selected, then the current one is restored
        int currentLevel = levelIndex;
        if (levelIndex < 9) {
            levelIndex++;
        }
        // Finishing level 3 saves levelIndex 4 and raises maxLevelReached to at least 4, and
        // levelIndex goes back to 3 afterwards. Level 9 saves itself as the next level.
        if (maxLevelReached < levelIndex) {
            maxLevelReached = levelIndex;
        }
        GameEngine.saveGame(false);
        levelIndex = currentLevel;
    }

    /**
     * Zeroing props[11] ends every enemy label, since drawEntities shows one only while that timer
     * is non-zero.
     */
    static void clearEnemyLabels() {
        for (int i = enemyCount - 1; i >= 0; i--) {
            enemies[i].props[11] = 0;
        }
    }

    /**
     * Draws tiles, entities and HUD for the current mode; modes 0, 5 and 6 also step hudPulse and
     * bannerTimer. Floating texts and the white flash are drawn on top in every mode.
     */
    static void render(Graphics graphics) {
        switch (stageMode) {
        case 1:
            drawTiles(graphics);
            drawEntities(graphics);
            Display.drawHud(graphics);
            break;
        case 0:
        case 5:
        case 6:
            drawTiles(graphics);
            if (Player.stageLocked || !Player.stageLocked && hudPulse > 0) {
                if (Player.stageLocked) {
                    if (hudPulse < 66) {
                        hudPulse += 10;
                    } else {
                        hudPulse = 76;
                    }
                } else if (hudPulse > 61) {
                    hudPulse -= 10;
                } else {
                    hudPulse = 51;
                }
            }
            if (Display.bannerTimer > 0) {
                Display.bannerTimer--;
            }
            drawEntities(graphics);
            Display.drawHud(graphics);
            break;
        case 3:
            drawTiles(graphics);
            drawEntities(graphics);
            Display.drawHud(graphics);
            break;
        case 4:
            drawTiles(graphics);
            drawEntities(graphics);
            Display.drawHud(graphics);
            break;
        default:
            break;
        }
        Display.drawFloatingTexts(graphics);
        if (flashScreen && flashTimer > 30) {
            // A colour of -1 has all 24 colour bits set, so the fill is white.
            graphics.setColor(-1);
            graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        }
    }

    /**
     * Paints entities in list order, then enemy labels. The focus entity gets its shadow just
     * before the first entity of depth above 5. While the stage is unlocked the focus is painted
     * at that point too, instead of in its own slot. If no such entity exists, it is painted after
     * the labels.
     */
    private static void drawEntities(Graphics graphics) {
        int focusDrawn = 0;
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] == null) {
                continue;
            }
            // Besides visible entities, some are drawn while off the visible test: hittable
            // powerups, hittable kind 8 and 19 enemies, the turret enemy in mode 4, kind 29 within
            // 120 pixels above the camera, and enemies in state 1 or 33.
            if (entities[i].isVisible() || 70 == entities[i].typeId && entities[i].canBeHit() || 50 == entities[i].typeId && (8 == entities[i].props[1] || 19 == entities[i].props[1]) && entities[i].canBeHit() || 4 == stageMode && Player.turretEnemy == entities[i] || 50 == entities[i].typeId && 29 == entities[i].props[1] && entities[i].posY > cameraY - 122880 || 50 == entities[i].typeId && (1 == entities[i].props[0] || 33 == entities[i].props[0])) {
                if (focusDrawn == 0) {
                    if (Player.stageLocked || entities[i] != Entity.focus) {
                        if (entities[i].depth > 5) {
                            focusDrawn = 1;

                            Entity.focus.paintShadow(graphics);
                            if (!Player.stageLocked) {
                                Entity.focus.paint(graphics);
                            }
                        }
                    } else {
                        continue;
                    }
                }
                if (Player.stageLocked || entities[i] != Entity.focus || focusDrawn == 0) {
                    entities[i].paint(graphics);
                }
            }
        }

        // damage and name labels next to enemies
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i] != null) {
                Enemy enemy = (Enemy) enemies[i];
                // props[11] above 0 shows the health percentage. Values from -11 to -40 show the
                // name, with age -props[11] - 10, so -15 gives age 5. Values from -10 to 0 show
                // nothing.
                if (enemy.props[0] != 1 && enemy.props[0] != 33 && enemy.props[0] != 34 &&
                        ((enemy.props[11] > 0 || enemy.props[11] < -10) && enemy.props[11] >= -40)) {
                    graphics.setColor(0x00FF0000);
                    int[] bounds = enemy.getBounds();
                    int labelX;
                    int labelY;
                    if (!enemy.isBoss()) {
                        labelX = enemy.posX - cameraX >> 10;
                        if (36 != enemy.spriteId && 26 != enemy.spriteId) {
                            labelY = enemy.posY + ((Display.sprites[enemy.spriteId].hitHeight(enemy.frame, 0) /
                                    2) << 10) - cameraY >> 10;
                        } else {
                            labelY = enemy.posY - cameraY >> 10;
                        }
                    } else {
                        // A boss label points at the centre of its bounds instead of its position.
                        labelX = (bounds[0] + bounds[2]) / 2 - cameraX >> 10;
                        labelY = (bounds[1] + bounds[3]) / 2 - cameraY >> 10;
                    }
                    int clipInset = 0;
                    String label = "";
                    int labelAge = 0;
                    Device.setFont(1);
                    Device.setHighlight(0);
                    if (enemy.props[11] > 0) {
                        // The percentage never drops below 1: health 37 of 200 gives 18, and 1 of
                        // 200 gives 1.
                        label = new StringBuffer().append("").append(1 >= enemy.props[2] * 100 /
                                enemy.props[3] ? 1 : enemy.props[2] * 100 / enemy.props[3]).append("%").toString();
                        labelAge = enemy.props[11];
                    } else if (enemy.props[11] < 0) {
                        if (enemy.props[12] < 0) {
                            continue;
                        }

                        label = Device.getText(enemy.props[12]);
                        labelAge = -enemy.props[11] - 10;
                    }
                    int labelWidth;
                    int boxWidth = (labelWidth = Device.textWidth(label)) + 5;
                    if (enemy.props[13] < 0) {
                        if (labelAge <= 5) {
                            // For ages 0 to 5 the clip reveals the label from the end nearest the
                            // enemy. With a 40-pixel box, age 5 hides 56 * 1 / 6 = 9 pixels.
                            clipInset = (boxWidth + 16) * (6 - labelAge) / 6;
                            graphics.setClip(labelX - (boxWidth + 16) + clipInset, labelY, (boxWidth + 16) - clipInset, 12);
                        }
                        // A line runs 16 pixels out and 11 down from the enemy, then a baseline as
                        // long as the box.
                        graphics.drawLine(labelX, labelY, labelX - 16, labelY + 11);
                        graphics.drawLine(labelX - 16, labelY + 11, labelX - 16 - boxWidth, labelY + 11);
                        String trimmed = label;
                        int trimWidth = labelWidth;
                        // Characters are cut one at a time until the text fits the revealed width.
                        // On the left-hand label the cut is from the start; on the right-hand
                        // label it is from the end.
                        while (trimWidth > (0 >= labelWidth - clipInset ? 0 : labelWidth - clipInset)) {
                            if ((0 >= trimmed.length() - 1 ? 0 : trimmed.length() - 1) == 0) {
                                trimmed = "";
                                trimWidth = 0;
                                continue;
                            }

                            trimWidth = Device.textWidth(trimmed = trimmed.substring(1, trimmed.length()));
                        }
                        if (trimmed.length() > 0) {
                            Device.drawText(graphics, Device.wrapText(trimmed),
                                    labelX - 16 - boxWidth + labelWidth, labelY + 11, 40);
                        }
                        graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                    } else {
                        if (labelAge <= 5) {
                            clipInset = (boxWidth + 16) * (6 - labelAge) / 6;
                            graphics.setClip(labelX, labelY, (boxWidth + 16) - clipInset, 12);
                        }
                        graphics.drawLine(labelX, labelY, labelX + 16, labelY + 11);
                        graphics.drawLine(labelX + 16, labelY + 11, labelX + 16 + boxWidth, labelY + 11);
                        String trimmed = label;
                        int trimWidth = labelWidth;
                        while (trimWidth > (0 >= labelWidth - clipInset ? 0 : labelWidth - clipInset)) {
                            if ((0 >= trimmed.length() - 1 ? 0 : trimmed.length() - 1) == 0) {
                                trimmed = "";
                                trimWidth = 0;
                                continue;
                            }

                            trimWidth = Device.textWidth(trimmed = trimmed.substring(0, 0 >= trimmed.length() - 1 ? 0 : trimmed.length() - 1));
                        }
                        if (trimmed.length() > 0) {
                            Device.drawText(graphics, Device.wrapText(trimmed), labelX + 16 + boxWidth - labelWidth, labelY + 11, 36);
                        }
                        graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                    }
                }
            }
        }
        // The focus is painted here when the stage is unlocked and no entity of depth above 5 gave
        // it a slot. Its overlay and the enemy bullets always come last.
        if (!Player.stageLocked && focusDrawn == 0) {
            Entity.focus.paint(graphics);
        }
        Entity.focus.paintOverlay(graphics);
        Enemy.drawBullets(graphics);
    }

    /**
     * Draws the level's statistics panel: the title bar, then label and value pairs for kills,
     * vehicles, buildings, boats, powerups, markers and ground targets.
     */
    static void drawStatsScreen(Graphics graphics) {
        graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        GameEngine.paintBackground(graphics);
        Display.sprites[46].draw(graphics, 36, (Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2, 10, 0);
        Device.setFont(1);
        Device.setHighlight(1);
        Device.drawText(graphics, new StringBuffer().append(Device.getText(177 + levelIndex)).append(" ").append(
                Device.getText(296)).toString(), (Display.screenWidth) >> 1, 10 + ((Display.sprites[46].frameHeights[36] -
                Device.lineHeight) / 2), 1);
        int panelX = (Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10 - 10;
        int panelY = 20 + Display.sprites[46].frameHeights[36];
        int panelW = Display.screenWidth - 2 * ((Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10) + 20;
        GameEngine.drawFrame(graphics, panelX, panelY, panelW, Display.screenHeight - 30 - Display.sprites[46].frameHeights[36] - Display.sprites[49].frameHeights[2]);
        Device.setFont(1);
        Device.setHighlight(1);
        int labelColX = panelX + 35;
        // The value column starts far enough from the right edge to fit a seven-digit number.
        int valueColX = panelX + panelW - 10 - Device.measureLine(Device.wrapText("0000000"));
        // Centres eight lines in the panel height. Row 4 is left empty as a gap between the two
        // groups.
        int rowStartY = (Display.screenHeight - 30 - Display.sprites[46].frameHeights[36] - Display.sprites[49].frameHeights[2] -
                8 * Device.lineHeight) / 2;
        Device.drawText(graphics, Device.getText(275), labelColX, 20 + Display.sprites[46].frameHeights[36] + rowStartY, 0);
        Device.drawText(graphics, new StringBuffer().append("").append(Display.killsA + Display.killsB).toString(),
                valueColX, 20 + Display.sprites[46].frameHeights[36] + rowStartY, 0);
        Device.drawText(graphics, Device.getText(276), labelColX, Device.lineHeight + (20 +
                Display.sprites[46].frameHeights[36]) + rowStartY, 0);
        Device.drawText(graphics, new StringBuffer().append("").append(Display.vehicleKills).toString(), valueColX,
                Device.lineHeight + (20 + Display.sprites[46].frameHeights[36]) + rowStartY, 0);
        Device.drawText(graphics, Device.getText(277), labelColX, 2 * Device.lineHeight + (20 +
                Display.sprites[46].frameHeights[36]) + rowStartY, 0);
        Device.drawText(graphics, new StringBuffer().append("").append(Display.buildingKills).toString(), valueColX,
                2 * Device.lineHeight + (20 + Display.sprites[46].frameHeights[36]) + rowStartY, 0);
        Device.drawText(graphics, Device.getText(278), labelColX, 3 * Device.lineHeight + (20 +
                Display.sprites[46].frameHeights[36]) + rowStartY, 0);
        Device.drawText(graphics, new StringBuffer().append("").append(Display.boatKills).toString(), valueColX,
                3 * Device.lineHeight + (20 + Display.sprites[46].frameHeights[36]) + rowStartY, 0);
        Device.drawText(graphics, Device.getText(279), labelColX, 5 * Device.lineHeight + (20 +
                Display.sprites[46].frameHeights[36]) + rowStartY, 0);
        Device.drawText(graphics, new StringBuffer().append("").append(Display.powerUpsTaken).toString(), valueColX,
                5 * Device.lineHeight + (20 + Display.sprites[46].frameHeights[36]) + rowStartY, 0);
        Device.drawText(graphics, Device.getText(280), labelColX, 6 * Device.lineHeight + (20 +
                Display.sprites[46].frameHeights[36]) + rowStartY, 0);
        Device.drawText(graphics, new StringBuffer().append("").append(Display.markersPassed).toString(), valueColX,
                6 * Device.lineHeight + (20 + Display.sprites[46].frameHeights[36]) + rowStartY, 0);
        Device.drawText(graphics, Device.getText(281), labelColX, 7 * Device.lineHeight + (20 +
                Display.sprites[46].frameHeights[36]) + rowStartY, 0);
        Device.drawText(graphics, new StringBuffer().append("").append(Display.groundTargetKills).toString(), valueColX,
                7 * Device.lineHeight + (20 + Display.sprites[46].frameHeights[36]) + rowStartY, 0);
        GameEngine.paintSoftKey(graphics, 2, 11);
    }

    /**
     * Draws the result panel: the score, a medal frame with one star per star earned, the two
     * bonus texts with their star icons, and any newly won medals.
     */
    static void drawResultScreen(Graphics graphics) {
        GameEngine.paintBackground(graphics);
        Display.sprites[46].draw(graphics, 36, (Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2, 10, 0);
        int titleY = 10 + (Display.sprites[46].frameHeights[36] - Device.lineHeight) / 2;
        Device.setFont(1);
        Device.setHighlight(1);
        Device.drawText(graphics, new StringBuffer()
                .append(Device.getText(177 + levelIndex))
                .append(" ")
                .append(Device.getText(267))
                .toString(),
                (Display.screenWidth) >> 1,
                titleY, 1);
        int panelX = (Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10 - 10;
        int panelY = 20 + Display.sprites[46].frameHeights[36];
        int panelW = Display.screenWidth - 2 * ((Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10) + 20;
        int panelH = Display.screenHeight - 30 - Display.sprites[46].frameHeights[36] - Display.sprites[49].frameHeights[2];
        GameEngine.drawFrame(graphics, panelX, panelY, panelW, panelH);
        // Level n uses texts 328 + 2(n - 1) and 329 + 2(n - 1), so level 1 uses 328 and 329.
        int bonusTextA = 328 + ((levelIndex - 1) << 1);
        int textAreaWidth = Display.screenWidth - 2 * (panelX + 8);
        Sprite starSprite = Display.sprites[55];
        int starFrameA = Display.bonusA ? 0 : 1;
        int linesA = Device.countLines(bonusTextA, textAreaWidth - 3 * starSprite.frameWidths[starFrameA] / 2);
        int bonusTextB = 329 + ((levelIndex - 1) << 1);
        int starFrameB = Display.bonusB ? 0 : 1;
        int linesB = Device.countLines(bonusTextB, textAreaWidth - 3 * starSprite.frameWidths[starFrameB] / 2);
        int tightFlag = 0;
        // When the text and medal would overflow the panel, tightFlag moves every row up to save
        // space.
        if ((linesA + 7 + linesB) * GameEngine.lineHeight + Display.sprites[52].frameHeights[16] > panelH) {
            tightFlag = 1;
        }
        Device.setHighlight(1);
        Device.drawText(graphics, new StringBuffer().append(Device.getText(268)).append(" ").append(Player.levelScore).toString(), (Display.screenWidth) >> 1, panelY, 1);
        Display.sprites[52].draw(graphics, 6 + levelIndex - 1, (Display.screenWidth - Display.sprites[52].frameWidths[6]) / 2, panelY + (tightFlag != 0 ? 1 : 2) * Device.lineHeight, 0);
        int medalX = (Display.screenWidth - Display.sprites[52].frameWidths[6]) / 2;
        // Splits the medal frame's width into four equal gaps around three star slots, so the
        // stars sit evenly spaced.
        int medalGap = (Display.sprites[52].frameWidths[6 + levelIndex - 1] - 3 * Display.sprites[52].frameWidths[15]) / 4;
        int medalRowY = panelY + (tightFlag != 0 ? 1 : 2) * Device.lineHeight + (Display.sprites[52].frameHeights[6 + levelIndex - 1] - Display.sprites[52].frameHeights[15]) / 2;
        int starCount = 1 + (Display.bonusA ? 1 : 0) + (Display.bonusB ? 1 : 0);
        for (int star = 0; star < starCount; star++) {
            Display.sprites[52].draw(graphics, 15, (medalX + 1) + medalGap + (medalGap + Display.sprites[52].frameWidths[15]) * star, medalRowY, 0);
        }
        int rowYA = panelY + (tightFlag != 0 ? 3 : 4) * GameEngine.lineHeight;
        Device.drawTextArea(graphics, bonusTextA, panelX + 8, rowYA, textAreaWidth - 3 * starSprite.frameWidths[starFrameA] / 2, linesA * GameEngine.lineHeight, 0, 0);
        int starRight = Display.screenWidth - panelX - 8;
        starSprite.draw(graphics, starFrameA, starRight - starSprite.frameWidths[starFrameA], panelY + (tightFlag != 0 ? 3 : 4) * GameEngine.lineHeight, 0);
        int rowYB = panelY + ((tightFlag != 0 ? 3 : 4) + linesA) * GameEngine.lineHeight;
        Device.drawTextArea(graphics, bonusTextB, panelX + 8, rowYB, textAreaWidth - 3 * starSprite.frameWidths[starFrameB] / 2, linesB * GameEngine.lineHeight, 0, 0);
        starSprite.draw(graphics, starFrameB, starRight - starSprite.frameWidths[starFrameB], panelY + ((tightFlag != 0 ? 3 : 4) + linesA) * GameEngine.lineHeight, 0);
        int newMedalsWidth = 0;
        GameEngine.collectNewAchievements();
        for (int medal = 0; medal < GameEngine.medalCount; medal++) {
            if (GameEngine.newMedals[medal] == 1) {
                newMedalsWidth += 10 + Display.sprites[52].frameWidths[medal + 16];
            }
        }
        // New medals are centred as one row, each followed by a 10-pixel gap.
        int newMedalX = (Display.screenWidth - newMedalsWidth) / 2;
        int newMedalY = panelY + ((tightFlag != 0 ? 5 : 7) + linesA + linesB) * GameEngine.lineHeight;
        for (int medal = 0; medal < GameEngine.medalCount; medal++) {
            if (GameEngine.newMedals[medal] == 1) {
                Display.sprites[52].draw(graphics, medal + 16, newMedalX, newMedalY, 0);
                newMedalX += 10 + Display.sprites[52].frameWidths[medal + 16];
            }
        }
        Device.setHighlight(1);
        Device.drawText(graphics, Device.getText(297), (Display.screenWidth) >> 1, Display.screenHeight - 4 * GameEngine.lineHeight / 3, 1);
        if (newMedalsWidth > 0) {
            Device.drawTextArea(graphics, 304, panelX + 8, panelY + ((tightFlag != 0 ? 3 : 5) + linesA + linesB) * GameEngine.lineHeight, Display.screenWidth - 2 * (panelX + 8), 1 * GameEngine.lineHeight, 0, 1);
        }
        GameEngine.paintSoftKey(graphics, 0, 18);
    }

    /**
     * Draws the rank-up panel: a text, the rank name and medal for the star total, and the ship
     * that rank offers. With 12 stars the rank is 2, giving text 203, medal frame 2, ship frame 3
     * and ship text 111.
     */
    static void drawRankUp(Graphics graphics) {
        graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        GameEngine.paintBackground(graphics);
        Display.sprites[46].draw(graphics, 36, (Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2, 10, 0);
        Device.setFont(2);
        Device.drawText(graphics, Device.getText(298), (Display.screenWidth) >> 1, 10 + ((Display.sprites[46].frameHeights[36] -
                Device.lineHeight) / 2), 1);
        int panelX = (Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10 - 10;
        int panelY = 20 + Display.sprites[46].frameHeights[36];
        int panelW = Display.screenWidth - 2 * ((Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10) + 20;
        int panelH = Display.screenHeight - 30 - Display.sprites[46].frameHeights[36] - Display.sprites[49].frameHeights[2];
        GameEngine.drawFrame(graphics, panelX, panelY, panelW, panelH);
        Device.setFont(1);
        Device.setHighlight(0);
        int textRows = Device.countLines(299, Display.screenWidth - 2 *
                ((Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10 + 10));
        // totalStars is capped at 25, so the rank index runs from 0 to 5.
        int rankIndex = 0 + (GameEngine.totalStars <= 25 ? GameEngine.totalStars : 25) / 5;
        int shipIndex = (GameEngine.totalStars <= 25 ? GameEngine.totalStars : 25) / 5 + 1;
        int rankBottom = panelY + Device.lineHeight + (textRows + 2) * Device.lineHeight + Display.sprites[52].frameHeights[rankIndex];
        int tight = 0;
        // When the content would overflow the panel, the blank lines around the text are dropped.
        if (rankBottom + Device.lineHeight + Device.lineHeight + Display.sprites[44].frameOffsetY(shipIndex) + Display.sprites[44].frameHeights[shipIndex] > panelH) {
            tight = 1;
        }
        Device.drawTextArea(graphics, 299, (Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10 + 10, panelY + (tight != 0 ? 0 : Device.lineHeight), Display.screenWidth - 2 * ((Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10 + 10), textRows * Device.lineHeight, 0, 1);
        int rankTextId = 201 + (GameEngine.totalStars <= 25 ? GameEngine.totalStars : 25) / 5;
        int rankTextX = (Display.screenWidth - Device.textWidthOf(rankTextId) - Device.textWidth("    ") - Display.sprites[52].frameWidths[rankIndex]) / 2;
        int rankTextY = panelY + (tight != 0 ? 0 : Device.lineHeight) + (textRows + (tight != 0 ? 0 : 1)) * Device.lineHeight + (Display.sprites[52].frameHeights[rankIndex] - Device.lineHeight) / 2;
        Device.setHighlight(1);
        Device.drawText(graphics, Device.getText(rankTextId), rankTextX, rankTextY, 0);
        Display.sprites[52].draw(graphics, rankIndex, rankTextX + Device.textWidthOf(rankTextId) + Device.textWidth("     "), panelY + (tight != 0 ? 0 : Device.lineHeight) + (textRows + (tight != 0 ? 0 : 1)) * Device.lineHeight, 0);
        Device.setHighlight(0);
        int shipLabelY = panelY + (tight != 0 ? 0 : Device.lineHeight) + (textRows + 1 + (tight != 0 ? 0 : 1)) * Device.lineHeight + Display.sprites[52].frameHeights[rankIndex];
        Device.drawText(graphics, Device.getText(300), (Display.screenWidth) >> 1, shipLabelY, 1);
        Device.setHighlight(1);
        int shipTextId = 109 + (GameEngine.totalStars <= 25 ? GameEngine.totalStars : 25) / 5;
        int shipTextX = (Display.screenWidth - Display.sprites[44].frameWidths[shipIndex] - Device.textWidthOf(shipTextId) - Device.textWidth(" ")) / 2;
        int shipTextY = shipLabelY + (tight != 0 ? 0 : Device.lineHeight) + Device.lineHeight + (Display.sprites[44].frameHeights[shipIndex] - Device.lineHeight) / 2;
        Device.drawText(graphics, Device.getText(shipTextId), shipTextX, shipTextY, 0);
        Display.sprites[44].draw(graphics, shipIndex, shipTextX + Device.textWidthOf(shipTextId) + Device.textWidth(" ") + Display.sprites[44].frameOffset(shipIndex), shipLabelY + (tight != 0 ? 0 : Device.lineHeight) + Device.lineHeight + Display.sprites[44].frameOffsetY(shipIndex), 0);
        GameEngine.paintSoftKey(graphics, 0, 18);
    }

    /**
     * Draws the ending panel: sprite 43 beside text 229, medal frame 29 below, then text 303
     * scrolled by GameEngine.scrollOffset.
     */
    static void drawEnding(Graphics graphics) {
        graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        GameEngine.paintBackground(graphics);
        Display.sprites[46].draw(graphics, 36, (Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2, 10, 0);
        Device.setFont(2);
        Device.drawText(graphics, Device.getText(302), (Display.screenWidth) >> 1, 10 + ((Display.sprites[46].frameHeights[36] -
                Device.lineHeight) / 2), 1);
        int panelX = (Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10 - 10;
        int panelY = 20 + Display.sprites[46].frameHeights[36];
        int panelW = Display.screenWidth - 2 * ((Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10) + 20;
        int panelH = Display.screenHeight - 30 - Display.sprites[46].frameHeights[36] - Display.sprites[49].frameHeights[2];
        GameEngine.drawFrame(graphics, panelX, panelY, panelW, panelH);
        Display.sprites[43].draw(graphics, 0, (Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10, 20 + Display.sprites[46].frameHeights[36] + 10, 0);
        Device.setFont(1);
        Device.setHighlight(1);
        Device.drawTextArea(graphics, 229, (Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10 +
                Display.sprites[43].frameWidths[0], 20 + Display.sprites[46].frameHeights[36] + 10 + Device.lineHeight,
                Display.screenWidth - ((Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10) -
                        Display.sprites[43].frameWidths[0], 2 * Device.lineHeight, 0, 1);
        int medalX = (Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10 + 10 +
                Display.sprites[43].frameWidths[0] + (Display.screenWidth - 2 * ((Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10) -
                Display.sprites[43].frameWidths[0] - Display.sprites[52].frameWidths[29]) / 2;
        Display.sprites[52].draw(graphics, 29, medalX, 20 + Display.sprites[46].frameHeights[36] + 10 + 3 * Device.lineHeight, 0);
        Device.setFont(1);
        Device.setHighlight(0);
        int textY = 20 + Display.sprites[46].frameHeights[36] + 10 + Display.sprites[43].frameHeights[0];
        int textHeight = panelY + panelH - textY;
        int textLines = Device.countLines(303, Display.screenWidth - 2 *
                ((Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10 + 10));
        Device.drawTextArea(graphics, 303, (Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 +
                10 + 10, textY, Display.screenWidth - 2 * ((Display.screenWidth - Display.sprites[46].frameWidths[36]) / 2 + 10 +
                10), textHeight, GameEngine.scrollOffset, 1);
        int visibleLines;
        // Arrows appear only when the text is longer than the visible lines. With 10 lines, 6
        // visible and an offset of 2, both the up and the down arrow show.
        if ((visibleLines = textHeight / Device.lineHeight) < textLines) {
            if (GameEngine.scrollOffset > 0) {
                Display.sprites[46].draw(graphics, 0, panelX + panelW - 4, panelY + 3, 0);
            }
            if (GameEngine.scrollOffset + visibleLines < textLines) {
                Display.sprites[46].draw(graphics, 1, panelX + panelW - 4, panelY + panelH - 3, 0);
            }
        }
        GameEngine.paintSoftKey(graphics, 0, 18);
    }
}
