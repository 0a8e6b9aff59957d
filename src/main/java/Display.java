/*
 * Runs the game canvas: the run loop paces frames to at least 65 ms, turns raw key events into
 * per-frame bit masks, advances whichever screen screenId selects and then repaints, while paint
 * draws that same screen. Key callbacks write keysDown and keysPending. run copies these into
 * keysPressed, keysLatched and keysDoubleTapped, which the isKey methods read during the
 * update, and clears them at the end of the frame. A screen change is requested with
 * setNextScreen and only takes effect in applyScreenState after the update, which also starts any
 * loader the new screen needs.
 * gameFlags bits gate the loop, pausing and resuming, and the file also draws the HUD, a paged
 * text panel and rising floating texts.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Display extends Canvas implements Runnable {
  
  /**
   * Bits of keys physically down now: set in keyPressed, cleared in releaseKey. Bit i corresponds
   * to row i of keyMap.
   */
  private static long   keysDown = 0;
  /**
   * Bits pressed since the last frame began; run moves them into keysPressed and then zeroes
   * this, so each press is reported exactly once.
   */
  private static long   keysPending = 0;
  /**
   * Copy of keysPending taken at the start of a frame's update and cleared at the end of the
   * frame, so isKeyPressed only sees presses that are new this frame.
   */
  private static long   keysPressed = 0;
  /**
   * Number of keyMap rows, 64, so every key bit fits in a long and keyPressFrames has one slot
   * per bit.
   */
  private static int    keyCount;
  /**
   * Frame number at which each key bit was last pressed, used by run to detect a second press
   * within 15 frames.
   */
  private static long[] keyPressFrames;
  /**
   * Bits pressed twice within 15 frames during the current frame; cleared at the end of every
   * frame.
   */
  private static long   keysDoubleTapped = 0;
  private static long   keysReleased = 0;
  /**
   * Snapshot of keysDown taken when a new press arrives or every 300 ms while keys stay down,
   * giving isKeyRepeating an immediate response plus an auto-repeat. Cleared at the end of each
   * frame.
   */
  private static long   keysLatched = 0;
  /**
   * Time of the last latch into keysLatched; the 300 ms repeat interval is measured from here.
   */
  private static long   lastLatchTime = 0;
  /**
   * Frames left during which all key input is discarded after a load finishes; when it reaches
   * zero the input state is reset.
   */
  private static int    resetCountdown = 0;
  /**
   * Last digits typed on the keypad as a decimal number, kept below cheatModulus so only the most
   * recent eight digits survive.
   */
  private static int    cheatBuffer;
  /**
   * Set to 10 to the power 8 by initKeyState; keyPressed reduces cheatBuffer modulo this value.
   */
  private static int    cheatModulus;
  /**
   * Bit set that collects the flags unlocked by matching digit sequences in keyPressed; cleared by
   * initKeyState.
   */
  private static int    cheatFlags;
  static boolean  cheatEnabled = false;

  // One row per key bit; row index is the bit position in the key masks.
  private static final int[][] keyMap = {
    {'0'}, {'1'}, {'2'}, {'3'}, {'4'}, {'5'}, {'6'}, {'7'}, {'8'}, {'9'}, {'#'}, {'*'},
    {-6}, {-7}, {-5}, {-3}, {-4}, {-1}, {-2}, {-8},
    {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
    {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
    {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
    {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}
  };

  /**
   * Bit 1 keeps run looping, bit 2 marks the paused state (only the pause message is drawn and
   * only one key is accepted), bit 4 allows pausing on hide or idle, and bit 8 makes the loop wait
   * until bit 2 is set.
   */
  private static int gameFlags = 1;
  
  /**
   * Builds a mask with one bit for every keyMap row that contains the code. A code missing from
   * the table gives 0. A code of 0 would match every padding row from row 20 up, which is why
   * keyPressed rejects 0 before calling this.
   */
  private static long keyBitFor(int code) {
    long mask = 0;
    for (int i = 0; i < keyMap.length; ++i) {
      for (int j = 0; j < keyMap[i].length; ++j) {
        if (keyMap[i][j] == code) {
          mask |= 1L << i;
        }
      }
    }
    return mask;
  }

  /**
   * Clears the key from keysDown and records it in keysReleased. Unknown codes are ignored.
   * keysPending is left alone, so a press followed by a release before the next frame is still
   * delivered once through keysPressed.
   */
  private static void releaseKey(int code) {
    long mask;
    if ((mask = keyBitFor(code)) == 0) {
      return;
    }
    keysDown &= ~mask;
    keysReleased |= mask;
  }

  /**
   * Turns a key code into its mask and records it as down and pending. While paused, every key is
   * swallowed except the one on bit 5 (keyMap row '5'). That key resumes the game: it clears
   * input, releases and reloads engine resources, restores the running flags and calls tickTimer
   * so the time spent paused is not counted as one huge frame, which would otherwise trip the idle
   * check and pause again.
   */
  @Override
  public final void keyPressed(int key) {
    long mask;
    if (key == 0 || (mask = keyBitFor(key)) == 0) {
      return;
    }
    if ((gameFlags & 2) == 2) {
      if ((mask & 32L) != 0 && (gameFlags & 2) == 2) {
        Display.resetInput();
        System.gc();
        Device.releaseResources();
        System.gc();
        Device.reloadResources();
        gameFlags = 1;
        gameFlags = 5;
        Display.tickTimer();
      }
      return;
    }
    // Digit sequences typed on the keypad unlock cheat flags.
    if (Display.cheatEnabled && mask >= 1 && mask <= 512) {
      cheatBuffer *= 10;
      cheatBuffer += Display.keyIndexFor(mask) - Display.keyIndexFor(1L);
      // When the last eight digits equal one of two fixed values, a cheat flag bit is set and the
      // buffer restarts from zero, so the sequence has to be typed again to match a second time.
      switch (cheatBuffer %= Display.cheatModulus) {
        case 61363848: {
          cheatFlags |= 2;
          cheatBuffer = 0;
          break;
        }
        case 84836316: {
          cheatFlags |= 1;
          cheatBuffer = 0;
        }
      }
    }
    // Recorded even when the key also fed the cheat buffer, so digits still act as normal game
    // keys.
    keysDown |= mask;
    synchronized (Display.class) {
      keysPending |= mask;
    }
  }

  @Override
  public final void keyReleased(int key) {
    releaseKey(key);
  }

  /**
   * Must run before the first frame, because run indexes keyPressFrames by bit position for
   * every key up to keyCount. The loop sets cheatModulus to 100000000.
   */
  private static void initKeyState() {
    keyPressFrames = new long[keyCount = keyMap.length];
    Display.cheatModulus = 1;
    cheatFlags = 0;
    cheatBuffer = 0;
    for (int i = 0; i < 8; ++i) {
      cheatModulus *= 10;
    }
  }

  /**
   * Drops every pending, held, latched and down key and restarts the 300 ms latch interval.
   * keysDoubleTapped and keyPressFrames are kept.
   */
  public static void resetInput() {
    keysPending = 0;
    keysPressed = 0;
    keysReleased = 0;
    keysDown = 0;
    keysLatched = 0;
    lastLatchTime = System.currentTimeMillis();
  }

  /**
   * Returns the row index whose single bit equals the mask, such as 5 for 32L. A mask with several
   * bits or none gives Integer.MIN_VALUE.
   */
  private static int keyIndexFor(long mask) {
    for (int i = 0; i < keyMap.length; ++i) {
      if (1L << i != mask) continue;
      return i;
    }
    return Integer.MIN_VALUE;
  }

  /**
   * True if any bit of the mask was pressed since the previous frame. It is a one-shot test, false
   * on later frames while the key stays down. Example: isKeyPressed(0x5020L) tests bits 5, 12
   * and 14, the keyMap rows '5', -6 and -5.
   */
  public static boolean isKeyPressed(long mask) {
    if ((keysPressed & mask) != 0) {
      return true;
    }
    return false;
  }

  /**
   * True while any key in the mask is physically down, independent of frame edges.
   */
  public static boolean isKeyDown(long mask) {
    if ((keysDown & mask) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Reads keysLatched, so it is true on the frame of a new press and then about once every 300 ms
   * while the key stays down. This suits scrolling lists that repeat while a key is held.
   */
  public static boolean isKeyRepeating(long mask) {
    if ((keysLatched & mask) != 0) {
      return true;
    }
    return false;
  }
  
  public static acecombat    midlet;

  /**
   * When set, run sleeps so that each frame lasts at least 65 ms, about 15 frames per second; game
   * timers elsewhere divide frame counts by 15 to get seconds.
   */
  private static boolean limitFrameRate = true;
  private static long    nowMillis;
  private static long    lastFrameMillis = 0;
  /**
   * Screen requested by setNextScreen; applyScreenState copies it into screenId after the frame's
   * update.
   */
  private static int     nextScreen;
  public static Display instance;
  public static javax.microedition.lcdui.Display display;
  public static Random random;

  public static int screenWidth = 240;
  public static int screenHeight = 320;

  /**
   * When positive, a frame gap longer than this many milliseconds pauses the game from run, and
   * hideNotify leaves pausing to that check.
   */
  public static short idleLimitMillis;
  
  /**
   * Lookup used by sinDegrees and angleOf. Entry i stands for an angle of 2*i degrees and holds a
   * value scaled by 1000, falling from 1000 at index 0 to 0 at index 45.
   */
  private static final short[] sineTable = {1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829, 809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241, 207, 173, 139, 104, 69, 34, 0};

  public static Sprite[] sprites;
  public static Animation splashAnim;
  public static Animation logoAnim;
  public static Animation titleAnim;
  public static int frameCounter;
  /**
   * Selects what paint draws and which update branch run takes. It changes only in
   * applyScreenState.
   */
  public static int screenId;
  public static int lives;
  public static int level;
  public static int stageIndex;
  public static int coins;
  public static int ammo;
  public static int bombs;
  public static int shields;
  public static int rank;
  public static int difficulty;
  public static int combo;
  public static int multiplier;
  public static int hitPoints;
  public static int speed;
  public static int timeLeft;
  public static int wave;
  public static int bonus;
  public static int distance;
  public static int altitude;
  public static int fuel;
  
  public static boolean debugMode = false;
  public static byte mode;
  public static boolean soundOn;
  public static int posX;
  public static int posY;
  public static int velocityX;
  public static int velocityY;
  public static int totalBoats;
  // Lifetime totals, saved with the game and shown on the records page.
  public static int totalAircraft;
  public static int totalVehicles;
  public static int totalBuildings;
  public static int totalPowerUps;
  public static int totalMarkers;
  public static int totalGroundTargets;
  public static int totalBombsDropped;
  public static int missionsFlown;
  public static int streakCount;
  public static int totalPoints;
  // Counts of the current stage, reset by Stage.resetStage and added to the totals when it ends.
  public static int killsA;
  public static int killsB;
  public static int vehicleKills;
  public static int buildingKills;
  public static int boatKills;
  public static int powerUpsTaken;
  public static int bombsDropped;
  public static int markersPassed;
  public static int groundTargetKills;
  public static boolean damageTaken;
  public static boolean bonusA;
  public static boolean bonusB;
  // Enemies of each group placed by the stage loader.
  public static int trackedA;
  public static int trackedB;
  public static int trackedC;
  public static int trackedD;
  public static int trackedE;
  public static int bannerTimer;
  public static int titleScroll;
  public static int titleOffset;
  public static boolean rewardEnabled;
  public static boolean saveEnabled;
  public static boolean levelRequested;
  public static int missCount;
  public static int accuracy;
  public static int streak;
  static boolean isPaused = false;
  public static int lapCount;
  public static int lapTime;
  public static int bestTime;
  public static int rankPoints;
  public static int ammoMax;
  public static boolean introDone = false;
  public static boolean menuOpen = false;
  /**
   * Frame delay counter for a floating text: while positive the text is hidden and does not move.
   */
  static int fadeStep = 0;
  static boolean   needsRedraw;
  static boolean   wasPressed = false;
  static boolean   hangarCheat = false;
  private static Image     radarImage = null;
  /**
   * Frames left for the HUD message; drawCombatHud counts it down once per draw and shows the text
   * when the count modulo 10 is 5 to 9, so it blinks five frames on and five off.
   */
  static int messageTimer = 0;
  static int messageId;
  static boolean   hintVisible;
  /**
   * Panel state for screen 56: 0 slides the panel in, 1 shows pages and waits for the confirm
   * keys, 2 slides it out.
   */
  private static int phase;
  /**
   * Slide progress from 0 to 7. Each step reveals one seventh of the screen width in paint.
   */
  private static int phaseTimer;
  private static int panelTextId;
  private static int panelIconFrame;
  private static int textAreaX;
  private static int textAreaY;
  private static int textAreaWidth;
  private static int textAreaHeight;
  private static int offsetX;
  private static int flags;
  /**
   * Number of text pages in the open panel, rounded up from the wrapped line count.
   */
  private static int pageCount;
  private static int rowsPerPage;
  private static int pageIndex;
  /**
   * Confirm delay: set to 7 on a confirm press and counted down to 1, so the page turns six frames
   * after the press.
   */
  private static int pageTurnDelay;
  /**
   * Set at every panel update. Cleared only in phase 1 when the level has no scroll pending, in
   * which case paint skips redrawing the game behind the panel.
   */
  private static boolean   stageBehindPanel;
  
  /**
   * Number of active floating texts. Slots 0 to floatingTextCount-1 of floatingTextData and
   * floatingTexts are in use, at most 16.
   */
  static int floatingTextCount = 0;
  // 9 shorts per floating text: align, anchor, x, y, dx, dy, lifetime, delay, unused
  private static short[] floatingTextData = new short[144];
  /**
   * Text data for each floating text slot, kept in step with the 9-short blocks of
   * floatingTextData.
   */
  private static short[][] floatingTexts = new short[16][];

  /**
   * Registers the canvas hooks only. The static game state is prepared solely by the two-argument
   * constructor.
   */
  protected Display() {
    CanvasHooks.register(this);
  }

  /**
   * Stores the MIDlet and display, brings up the renderer and then switches to full screen before
   * reading getWidth and getHeight, so the stored size is the full-screen one. The key arrays and
   * timer are primed before bit 4 allows pausing.
   */
  public Display(acecombat app, javax.microedition.lcdui.Display display) {
    CanvasHooks.register(this);
    midlet = app;
    Display.instance = this;
    Display.display = display;
    Device.initRenderer();
    random = new Random();
    this.setFullScreenMode(true);
    screenWidth = this.getWidth();
    screenHeight = this.getHeight();
    initKeyState();
    Display.tickTimer();
    gameFlags |= 4;
  }

  /**
   * Returns milliseconds since the previous call or frame and makes now the new reference point.
   * Callers use it to drop a long gap, such as a pause or a load, so the next frame does not see
   * it as elapsed time.
   */
  public static long tickTimer() {
    nowMillis = System.currentTimeMillis();
    long delta = nowMillis - lastFrameMillis;
    lastFrameMillis = nowMillis;
    return delta;
  }

  /**
   * Pauses first, which stops music and saves the game and clears the running flags, then asks the
   * MIDlet to be destroyed. Any exception is ignored so the exit path never throws.
   */
  public static void exitGame() {
    try {
      Display.stopGame();
      midlet.notifyDestroyed();
      return;
    }
    catch (Exception exception) {
      return;
    }
  }

  /**
   * Opens a resource relative to the archive root by prefixing a slash, for example "data.bin"
   * becomes "/data.bin", and resolves it through the acecombat class. A missing resource raises
   * IOException, which is rethrown unchecked along with any other failure, so callers receive
   * either a stream or an exception, never null.
   */
  public static DataInputStream openResource(String path) {
    try {
      InputStream is;
      path = "/" + path;
      if ((is = Class.forName("acecombat").getResourceAsStream(path)) == null) {
        throw new IOException("File not found: " + path);
      }
      return new DataInputStream(is);
    }
    catch (Throwable thrown) {
      throw Display.<RuntimeException>sneakyThrow(thrown);
    }
  }

  /**
   * Draws the current frame. Engine overlays take priority, then the pause message while bit 2 is
   * set, then the picture chosen by screenId. Screens that are only loading share the load
   * progress drawing. Screens with no case leave the previous picture in place.
   */
  @Override
  public final void paint(Graphics g) {
    synchronized(g) {
      if (Device.isExiting()) {
        return;
      }
      if (Device.overlayMode != 0) {
        Device.drawOverlay(g);
      } else if ((gameFlags & 2) == 2) {
        Device.drawMessage(g);
      } else {
        switch (screenId) {
          case 0: {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            break;
          }
          case 10: {
            GameEngine.paintLoading(g);
            break;
          }
          case 11: {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            break;
          }
          case 20: {
            GameEngine.paintSplash(g);
            break;
          }
          case 30: {
            GameEngine.paintLogo(g);
            break;
          }
          case 40: {
            GameEngine.paintTitle(g);
            break;
          }
          case 41: 
          case 51: 
          case 55: 
          case 80: 
          case 85: 
          case 95: {
            GameEngine.paintLoading(g);
            break;
          }
          case 50: {
            GameEngine.paintMenu(g);
            break;
          }
          case 52: {
            GameEngine.paintMedals(g);
            break;
          }
          case 56: {
            // Draws the game once under the panel when a redraw is requested, so the background is
            // present even when stageBehindPanel is false.
            if (needsRedraw) {
              Stage.render(g);
              needsRedraw = false;
            }
            // The clip grows from the right edge as the panel slides in. Example: with a width of
            // 240, step is 34; at phaseTimer 3 clipX is 240 - 0 - 102 = 138, giving a visible
            // width of 102. At 7 clipX is 2, and in phase 1 the whole width is shown.
            int step = screenWidth / 7;
            int clipX = screenWidth - offsetX - phaseTimer * step;
            if (phase == 1) {
              clipX = offsetX;
            }
            if (stageBehindPanel) {
              Stage.render(g);
            }
            g.setClip(clipX, 0, screenWidth - offsetX - clipX, screenHeight);
            sprites[40].draw(g, 0, -offsetX, 0, 0);
            // The second frame is drawn only while more pages follow, so it disappears on the last
            // page.
            if (pageIndex < pageCount - 1) {
              sprites[40].draw(g, 2, -offsetX, 0, 0);
            }
            if (phase == 1) {
              if (panelIconFrame != 0) {
                sprites[43].draw(g, panelIconFrame - 1, sprites[40].frameX[0][0], sprites[40].frameY[0][0], 0);
              }
              Device.setFont(1);
              Device.setHighlight(0);
              // Draws only the rows of the current page: the start row is pageIndex times
              // rowsPerPage.
              Device.drawTextArea(g, panelTextId, textAreaX, textAreaY, textAreaWidth, textAreaHeight, pageIndex * rowsPerPage, 0);
              Device.setFont(1);
              Device.setHighlight(1);
              Device.drawTextById(g, 272, sprites[40].frameX[0][1] + sprites[40].frameW[0][1] / 2,
                  sprites[40].frameY[0][1] + sprites[40].frameH[0][1] / 2, 3);
            }
            // Restores the full clip because later drawing in the same paint call assumes it.
            g.setClip(0, 0, screenWidth, screenHeight);
            break;
          }
          case 60: {
            GameEngine.paintWorldMap(g);
            break;
          }
          case 70: {
            GameEngine.paintHangar(g);
            break;
          }
          case 90: {
            Stage.render(g);
            break;
          }
          case 100: 
          case 110: 
          case 111: {
            GameEngine.paintLoading(g);
            break;
          }
          case 104: {
            Stage.drawResultScreen(g);
            break;
          }
          case 105: {
            Stage.drawStatsScreen(g);
            break;
          }
          case 106: {
            Stage.drawRankUp(g);
            break;
          }
          case 107: {
            Stage.drawEnding(g);
            break;
          }
          case 108: {
            GameEngine.paintRecords(g);
            break;
          }
        }
      }
    }
  }

  /**
   * Game thread body. Each pass counts a frame, paces it, converts key events into frame masks,
   * runs the current screen's update, commits any screen change and repaints. serviceRepaints
   * blocks until paint has finished, so updates and painting strictly alternate. The loop ends
   * when bit 1 of gameFlags is cleared, for example by stopGame.
   */
  @Override
  public final void run() {
    long elapsed;
    int i;
    while ((gameFlags & 1) == 1) {
      ++frameCounter;
      try {
        if (Device.isExiting()) {
          Display.exitGame();
          return;
        }
        // While paused, only a repaint every 100 ms is done; timing, input and update are skipped,
        // so no game time passes.
        if ((gameFlags & 2) == 2) {
          Thread.sleep(100);
          this.repaint();
          this.serviceRepaints();
          continue;
        }
      }
      catch (Exception exception) {
        // empty catch block
      }
      nowMillis = System.currentTimeMillis();
      // On the first frame there is no previous time, so the elapsed time starts at 0 rather than
      // at the full clock value.
      if (lastFrameMillis == 0) {
        lastFrameMillis = nowMillis;
      }
      elapsed = nowMillis - lastFrameMillis;
      // A gap larger than the idle limit means the thread was stalled, for example while the
      // canvas was hidden, so the game pauses before applying that time.
      if (Display.idleLimitMillis > 0 && (gameFlags & 4) == 4 && elapsed > Display.idleLimitMillis) {
        Display.pauseOnHide();
      }
      if (limitFrameRate && elapsed < 65L) {
        try {
          Thread.sleep(65L - elapsed);
        }
        catch (Exception exception) {
          // empty catch block
        }
        long now;
        // After sleeping, the clock is read again and accepted only if it moved forward by less
        // than a second, so a jump of the system clock does not produce a huge frame delta.
        if ((now = System.currentTimeMillis()) - nowMillis < 1000) {
          nowMillis = now;
        }
        elapsed = nowMillis - lastFrameMillis;
      }
      // Caps the time passed to screen updates at 4 seconds; intro and loading screens receive
      // elapsed.
      if (elapsed > 4000) {
        elapsed = 4000;
      }
      // A new press, or 300 ms without one, copies every key currently down into keysLatched,
      // which gives isKeyRepeating its repeat behaviour.
      if (keysPending != 0 || System.currentTimeMillis() - lastLatchTime > 300L) {
        keysLatched |= keysDown;
        lastLatchTime = System.currentTimeMillis();
      }
      // For the frames set after loading, presses and downs are thrown away every frame. The final
      // reset also restarts the latch timer, so keys held during loading do not act on the next
      // screen.
      if (resetCountdown > 0) {
        --resetCountdown;
        keysDown = 0;
        keysPending = 0;
        keysReleased = 0;
        if (resetCountdown == 0) {
          Display.resetInput();
        }
      }
      lastFrameMillis = nowMillis;
      // The copy and the clear are one step to the key callbacks, so no press falls between them.
      synchronized (Display.class) {
        keysPressed = keysPending;
        keysPending = 0;
      }
      i = 0;
      // For each newly pressed key, a second press within 15 frames (about one second at the 65 ms
      // pace) sets its keysDoubleTapped bit and clears the stored time so a third press does not
      // count again. Otherwise the current frame number is stored.
      while (i < keyCount) {
        long bit = 1L << i;
        if ((keysPressed & bit) != 0) {
          if (frameCounter - keyPressFrames[i] < 15L) {
            keysDoubleTapped |= bit;
            keyPressFrames[i] = 0;
          } else {
            keyPressFrames[i] = frameCounter;
          }
        }
        ++i;
      }
      keysReleased = 0;
      if (Device.overlayMode != 0) {
        Device.updateOverlay();
      } else if ((gameFlags & 2) != 2) {
        try {
          switch (screenId) {
            case 10: {
              // When loading completes, input is cleared and at least 10 frames of input
              // suppression are set before the game starts, and bit 4 is set again so pausing is
              // allowed.
              if (!GameEngine.runBootStep()) break;
              Display.resetInput();
              if (resetCountdown < 10) {
                resetCountdown = 10;
              }
              keysDown = 0;
              keysPending = 0;
              keysPressed = 0;
              keysReleased = 0;
              gameFlags |= 4;
              GameEngine.openSoundMenu();
              break;
            }
            case 0: {
              Display.setNextScreen(10);
              break;
            }
            case 20: {
              GameEngine.updateSplash();
              break;
            }
            case 11: {
              Display.setNextScreen(20);
              break;
            }
            case 30: {
              GameEngine.updateLogo(elapsed);
              break;
            }
            case 40: {
              GameEngine.updateTitle(elapsed);
              break;
            }
            case 41: {
              if (!GameEngine.advanceLoad()) break;
              GameEngine.openMenu(2);
              Device.playSound(32773, -1);
              break;
            }
            case 50: {
              GameEngine.updateMenu();
              break;
            }
            case 51: {
              if (GameEngine.loadMedalAssets()) {
                Display.setNextScreen(52);
                GameEngine.medalsSection = 0;
                // The stage cursor starts two below the highest stage reached, never below 0, or
                // on the last reached stage when the final stage is done. Example: maxLevelReached
                // 5 gives 3, or 4 if lastStageDone.
                GameEngine.missionCursor = 0 >= Stage.maxLevelReached - 2 ? 0 : Stage.maxLevelReached - 2;
                if (Stage.lastStageDone) {
                  GameEngine.missionCursor = Stage.maxLevelReached - 1;
                }
                GameEngine.medalCursor = 0;
                GameEngine.unlockAchievements();
              }
              // The music is restarted only if the engine reports it is not already playing, so
              // returning to this screen does not restart the track.
              if (Device.isSoundPlaying(32773)) break;
              Device.playSound(32773, -1);
              break;
            }
            case 52: {
              GameEngine.updateMedals();
              break;
            }
            case 56: {
              Display.updatePanel();
              break;
            }
            case 60: {
              GameEngine.updateWorldMap();
              break;
            }
            case 70: {
              // With hangarCheat set, a press on bit 9 (row '9') adds 1000 credits and a press on
              // bit 3 (row '3') adds one star.
              if (hangarCheat) {
                if (Display.isKeyPressed(512L)) {
                  Stage.credits += 1000;
                } else if (Display.isKeyPressed(8L)) {
                  ++GameEngine.totalStars;
                }
              }
              GameEngine.updateHangar();
              break;
            }
            case 55: {
              if (!GameEngine.loadMapAssets()) break;
              Stage.selectedLevel = Stage.maxLevelReached;
              GameEngine.crosshairStep = 0;
              // The scroll region is sized from sprite 46: frame 47's width minus twice frame 31's
              // width and 8 pixels, with frame 47's height.
              GameEngine.setTextScroll(187 + Stage.selectedLevel, sprites[46].frameWidths[47] - 2 * sprites[46].frameWidths[31] - 8, sprites[46].frameHeights[47]);
              Display.setNextScreen(60);
              Device.playSound(32769, -1);
              break;
            }
            case 42: {
              if (!GameEngine.runEmptyLoadStep()) break;
              GameEngine.openMenu(2);
              Device.playSound(32773, -1);
              break;
            }
            case 80: {
              if (!GameEngine.loadScreenAssets()) break;
              Display.setNextScreen(90);
              Stage.playStageMusic();
              break;
            }
            case 85: {
              if (!GameEngine.runRestartStep()) break;
              Display.setNextScreen(90);
              Stage.playStageMusic();
              break;
            }
            case 90: {
              // A press on bit 13 (keyMap row -7) switches to menu music and opens screen 9
              // instead of updating the game for this frame.
              if (Display.isKeyPressed(8192L)) {
                Stage.stopMusic();
                GameEngine.openMenu(9);
                break;
              }
              Stage.update();
              break;
            }
            case 95: {
              if (!GameEngine.loadResultAssets()) break;
              Display.setNextScreen(104);
              break;
            }
            case 100: {
              if (!GameEngine.runQuitStep()) break;
              Display.setNextScreen(50);
              Device.playSound(32773, -1);
              GameEngine.openMenu(2);
              break;
            }
            case 104: {
              // Confirm goes to the rank-up screen if the rank changed, to the ending if endingDue
              // is set, and otherwise to 55. The level index advances but stops at 9,
              // and maxLevelReached only ever rises. Completing level 9 with the last stage done
              // sets endingDue the first time, before endingShown is set.
              if (Display.isKeyPressed(0x5020L)) {
                if (Stage.levelIndex == 9 && Stage.lastStageDone && !Stage.endingShown) {
                  Stage.endingDue = true;
                }
                if (Stage.rankChanged) {
                  Display.setNextScreen(106);
                } else if (Stage.endingDue) {
                  Stage.endingShown = true;
                  GameEngine.scrollOffset = 0;
                  Display.setNextScreen(107);
                } else {
                  Display.setNextScreen(55);
                }
                if (Stage.levelIndex < 9) {
                  ++Stage.levelIndex;
                }
                if (Stage.maxLevelReached < Stage.levelIndex) {
                  Stage.maxLevelReached = Stage.levelIndex;
                }
              }
              // Bit 0 (row '0') shows the stats screen; bit 13 returns from it.
              if (!Display.isKeyPressed(1L)) break;
              Display.setNextScreen(105);
              break;
            }
            case 105: {
              if (!Display.isKeyPressed(8192L)) break;
              Display.setNextScreen(104);
              break;
            }
            case 106: {
              if (Display.isKeyPressed(0x5020L)) {
                if (Stage.endingDue) {
                  Stage.endingShown = true;
                  GameEngine.scrollOffset = 0;
                  Display.setNextScreen(107);
                  break;
                }
                Display.setNextScreen(55);
                break;
              }
              break;
            }
            case 107: {
              if (Display.isKeyPressed(0x5020L)) {
                Display.setNextScreen(51);
              }
              // Bits 2 and 17 scroll up and bits 8 and 18 scroll down. Using latched masks lets a
              // held key keep scrolling.
              if (Display.isKeyRepeating(131076L) && GameEngine.scrollOffset > 0) {
                --GameEngine.scrollOffset;
              }
              if (!Display.isKeyRepeating(262400L)) break;
              Device.setFont(1);
              Device.setHighlight(0);
              int totalLines = Device.countLines(303, screenWidth - 2 * ((screenWidth - sprites[46].frameWidths[36]) / 2 + 10 + 10));
              // The expression reduces to screenHeight - 40 minus the heights of sprite 46 frame
              // 36, sprite 49 frame 2 and sprite 43 frame 0, divided by the line height: the
              // number of text rows visible at once. Scrolling stops when the last line would come
              // into view.
              int visibleRows = (20 + sprites[46].frameHeights[36] + (screenHeight - 30 - sprites[46].frameHeights[36] - sprites[49].frameHeights[2]) - (20 + sprites[46].frameHeights[36] + 10 + sprites[43].frameHeights[0])) / Device.lineHeight;
              if (GameEngine.scrollOffset + visibleRows >= totalLines) break;
              ++GameEngine.scrollOffset;
              break;
            }
            case 108: {
              GameEngine.updateRecords();
              break;
            }
            case 110: {
              if (!GameEngine.unloadMapAssets()) break;
              Display.setNextScreen(50);
              Device.playSound(32773, -1);
              GameEngine.openMenu(2);
              break;
            }
            case 111: {
              if (!GameEngine.unloadMedalAssets()) break;
              GameEngine.returnFromMedals(2, 4);
              break;
            }
            case 120: {
              Display.exitGame();
            }
          }
          // Runs after the switch so a screen requested during this update begins on the next
          // frame with its setup already done.
          Display.applyScreenState();
        }
        catch (Exception exception) {
          // empty catch block
        }
      }
      keysPressed = 0;
      keysLatched = 0;
      keysDoubleTapped = 0;
      i = 0;
      while (i < 32) {
        if (0L != 0L) {
          int j = 0;
          while (j < keyMap[i].length) {
            Display.releaseKey(keyMap[i][j]);
            ++j;
          }
        }
        ++i;
      }
      // With bit 8 set, the thread sleeps in 1 ms steps until bit 2 is set, for example by
      // pauseOnHide, so it holds here rather than painting.
      if ((gameFlags & 8) == 8) {
        while ((gameFlags & 2) != 2) {
          try {
            Thread.sleep(1);
          }
          catch (Exception exception) {
            // empty catch block
          }
        }
      }
      Device.endFrame();
      if ((gameFlags & 1) == 1) {
        this.repaint();
        this.serviceRepaints();
      }
    }
  }

  /**
   * With no idle limit the game pauses as soon as the canvas is hidden; otherwise run pauses when
   * it sees the long frame gap.
   */
  @Override
  public final void hideNotify() {
    if (Display.idleLimitMillis <= 0) {
      Display.pauseOnHide();
    }
  }

  /**
   * Always clears input. The game pauses and the pause menu is shown only when pausing is allowed
   * by bit 4 and by the engine, the loop is running, it is not already paused and bit 8 is clear.
   * This keeps a second call from opening the menu twice.
   */
  public static void pauseOnHide() {
    Display.resetInput();
    if ((gameFlags & 4) == 4 && Device.pauseAllowed) {
      if ((gameFlags & 1) == 1 && (gameFlags & 2) != 2 && (gameFlags & 8) != 8) {
        gameFlags |= 2;
        Device.showPaused();
      }
    }
  }

  /**
   * Does nothing after the first call because it clears every gameFlags bit, which also ends the
   * run loop. Music is stopped and the game saved first, while the engine state is still valid.
   */
  public static void stopGame() {
    if ((gameFlags & 1) == 1) {
      if (Device.musicPlaying) {
        Device.stopMusic();
      }
      GameEngine.saveGame(true);
      Display.tickTimer();
      gameFlags = 0;
    }
  }

  /**
   * Clears the counts of enemies placed in a stage before its entities are loaded.
   */
  static void resetCounters() {
    trackedA = 0;
    trackedB = 0;
    trackedC = 0;
    trackedD = 0;
    trackedE = 0;
  }

  /**
   * Shifts the angle by 90 degrees and reuses sinDegrees. Example: cosDegrees(90) reads
   * sinDegrees(0), which is 1000, and cosDegrees(0) reads sinDegrees(90), which is 0.
   */
  public static final int cosDegrees(int angle) {
    return Display.sinDegrees(90 - angle);
  }

  /**
   * Wraps the angle into 0..359, then mirrors a quadrant of the table with sign changes. Odd
   * angles round down to the even entry. Examples: 30 gives sineTable[15] = 866; 135 becomes 45 in
   * the second quadrant and gives -sineTable[22] = -719; 180 gives -1000; -30 wraps to 330 and
   * gives sineTable[15] = 866.
   */
  public static int sinDegrees(int angle) {
    if ((angle %= 360) < 0) {
      angle += 360;
    }
    if (angle < 90) {
      return sineTable[angle / 2];
    }
    if (angle < 180) {
      angle -= 90;
      return -sineTable[(90 - angle) / 2];
    }
    if (angle < 270) {
      angle -= 180;
      return -sineTable[angle / 2];
    }
    angle -= 270;
    return sineTable[(90 - angle) / 2];
  }

  /**
   * Returns 0 to 358 in 2-degree steps. Negative dy mirrors to 360 minus the angle and negative dx
   * to 180 minus it. In the first quadrant, 1000*dx*dx/(dx*dx+dy*dy) is compared with each squared
   * table entry divided by 1000. Example: (1,1) gives 500, which first reaches entry 23
   * (694*694/1000 = 481), so 46. (1,0) gives 0, (0,5) gives 90, and (-1,-1) gives 360 - (180 - 46)
   * = 226.
   */
  public static int angleOf(int dx, int dy) {
    if (dx == 0 && dy == 0) {
      return 0;
    }
    if (dy < 0) {
      return 360 - Display.angleOf(dx, -dy);
    }
    if (dx < 0) {
      return 180 - Display.angleOf(-dx, dy);
    }
    int angle = 0;
    long ratio = dx * 1000 * dx / (dx * dx + dy * dy);
    for (int i = 0; i < sineTable.length; ++i) {
      if (ratio < sineTable[i] * sineTable[i] / 1000) continue;
      angle = i << 1;
      break;
    }
    return angle;
  }

  /**
   * Requesting the screen that is already current is ignored, so re-entering a screen never reruns
   * its setup. The change is applied later by applyScreenState.
   */
  public static void setNextScreen(int target) {
    if (target != screenId) {
      nextScreen = target;
    }
  }

  /**
   * Commits the pending screen and runs its entry step: load screens start their loader with the
   * screen id and a per-screen count, and the splash, intro and loading screens initialise
   * themselves. Screen 40 also resets the frame timer so its first update does not see the setup
   * time.
   */
  private static void applyScreenState() {
    if (nextScreen == screenId) {
      return;
    }
    switch (screenId = nextScreen) {
      case 10: {
        GameEngine.beginLoading(10, 12);
        break;
      }
      case 20: {
        GameEngine.initSplash();
        break;
      }
      case 30: {
        GameEngine.initLogo();
        break;
      }
      case 40: {
        GameEngine.initTitle();
        Display.tickTimer();
        break;
      }
      case 41: {
        GameEngine.beginLoading(41, 2);
        break;
      }
      case 51: {
        GameEngine.beginLoading(51, 10);
        break;
      }
      case 55: {
        GameEngine.beginLoading(55, 20);
        break;
      }
      case 42: {
        GameEngine.beginLoading(42, 5);
        break;
      }
      case 80: {
        GameEngine.beginLoading(80, 92);
        break;
      }
      case 100: {
        GameEngine.beginLoading(100, 16);
        break;
      }
      case 85: {
        GameEngine.beginLoading(85, 16);
        break;
      }
      case 110: {
        GameEngine.beginLoading(110, 10);
        break;
      }
      case 111: {
        GameEngine.beginLoading(111, 10);
        break;
      }
      case 95: {
        GameEngine.beginLoading(95, 10);
      }
    }
  }

  /**
   * Built lazily, once, because it needs sprite 42 to be loaded. The fill is the radar frame minus
   * a 3-pixel border on each side, using one fixed ARGB value with alpha processing on.
   */
  public static void ensureRadarImage() {
    if (radarImage == null) {
      int w = sprites[42].frameWidths[15] - 6;
      int h = sprites[42].frameHeights[15] - 6;
      int[] pixels = new int[w * h];
      for (int i = 0; i < pixels.length; ++i) {
        pixels[i] = -1306846437;
      }
      radarImage = Image.createRGBImage(pixels, w, h, true);
    }
  }

  /**
   * Draws the HUD unless it is hidden; it is always drawn on the panel screen 56. Most stage modes
   * use drawCombatHud. Mode 1 draws its own square map: a kill count against 5000, positions scaled
   * from world units (1024 per pixel) after removing a margin on each side, only enemies within
   * 737280 units (720 pixels) horizontally of the player, a time readout and an energy bar.
   */
  static void drawHud(Graphics g) {
    if (!Player.hudHidden || screenId == 56) {
      switch (Stage.stageMode) {
        case 0: 
        case 3: 
        case 4: 
        case 5: 
        case 6: {
          Display.drawCombatHud(g);
          break;
        }
        case 1: {
          Device.setFont(0);
          Device.setHighlight(0);
          Device.drawText(g, new StringBuffer().append("").append(Player.levelScore).append("/").append(5000).toString(), Display.screenWidth >> 1, 0, 1);
          int y = Display.screenHeight - (sprites[42].frameHeights[15] - 6) - 3 - sprites[49].frameHeights[19];
          // The mode-1 map is square, with a side equal to the smaller of the radar frame's inner
          // width and height.
          int w = sprites[42].frameWidths[15] - 6 <= sprites[42].frameHeights[15] - 6 ? sprites[42].frameWidths[15] - 6 : sprites[42].frameHeights[15] - 6;
          g.setClip(3, y - 3, w + 6, w + 6);
          g.drawImage(radarImage, 6, y, 20);
          sprites[42].draw(g, 16, 3, y - 3, 0);
          for (int i = 0; i < Stage.enemies.length; ++i) {
            if (Stage.enemies[i] == null || Stage.enemies[i].props[2] <= 0 || Stage.enemies[i].posX <= Stage.player.posX - 737280 || Stage.enemies[i].posX >= Stage.player.posX + 737280) continue;
            // The margin is 240 plus half the height of sprite 35 frame 4, shifted into world
            // units, and it is removed from both ends of the world before scaling to the map side
            // w. The extra 6 pixels are the map frame and border.
            int dotX = (Stage.enemies[i].posX - (240 + sprites[35].frameHeights[4] / 2 << 10)) * w / (Stage.worldWidth - 2 * (240 + sprites[35].frameHeights[4] / 2 << 10)) + 3 + 3;
            int dotY = (Stage.enemies[i].posY - (240 + sprites[35].frameHeights[4] / 2 << 10)) * w / (Stage.worldHeight - 2 * (240 + sprites[35].frameHeights[4] / 2 << 10));
            g.setColor(16711680);
            // Shape depends on enemy kind: kinds 9, 13, 25, 28 and 29 draw a 5-row diamond, kinds
            // 8 and 19 a small 2-row wedge, and the rest a 2 by 2 square.
            switch (Stage.enemies[i].props[1]) {
              case 9: 
              case 13: 
              case 25: 
              case 28: 
              case 29: {
                int k = -2;
                while (k <= 2) {
                  g.drawLine(dotX - 2 + (k > 0 ? k : -k), y + dotY - k, dotX + 2 - (k > 0 ? k : -k), y + dotY - k);
                  ++k;
                }
                break;
              }
              case 8: 
              case 19: {
                int j = 0;
                while (j <= 1) {
                  g.drawLine(dotX - 1 + j - 1, y + dotY - j, dotX + 1 - j, y + dotY - j);
                  ++j;
                }
                break;
              }
              default: {
                g.fillRect(dotX - 1, y + dotY - 1, 2, 2);
              }
            }
          }
          g.setColor(16777215);
          int markX = (Stage.player.posX - (240 + sprites[35].frameHeights[4] / 2 << 10)) * w / (Stage.worldWidth - 2 * (240 + sprites[35].frameHeights[4] / 2 << 10)) + 3 + 3;
          int markY = (Stage.player.posY - (240 + sprites[35].frameHeights[4] / 2 << 10)) * w / (Stage.worldHeight - 2 * (240 + sprites[35].frameHeights[4] / 2 << 10));
          g.setColor(16777215);
          g.drawLine(markX - 2, y + markY + 2 - 1, markX - 2, y + markY - 2 + 1);
          g.drawLine(markX + 2, y + markY + 2 - 1, markX + 2, y + markY - 2 + 1);
          g.drawLine(markX - 2 + 1, y + markY - 2, markX + 2 - 1, y + markY - 2);
          g.drawLine(markX - 2 + 1, y + markY + 2, markX + 2 - 1, y + markY + 2);
          g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
          // Frames left are divided by 15, the frame rate set by run's pacing, to show whole
          // seconds, and the readout never goes below 0.
          if (Stage.timeLimit - Stage.frameCounter < 0) {
            Device.drawText(g, " 0", 12, 0, 4);
          } else {
            Device.drawText(g, new StringBuffer().append(" ").append((Stage.timeLimit - Stage.frameCounter) / 15).toString(), 12, 0, 4);
          }
          int energyBarW = sprites[42].frameWidths[17];
          int energyBarH = sprites[42].frameHeights[17];
          int energyBarX = Display.screenWidth - energyBarW - 3;
          int energyBarY = y - 3 + sprites[42].frameHeights[16] - energyBarH;
          sprites[42].draw(g, 17, energyBarX, energyBarY, 0);
          g.setColor(1966065);
          g.fillRect(energyBarX + 3, energyBarY + 3, energyBarW - 6, energyBarH - 6);
          g.setColor(1776411);
          // The dark fill covers the empty part of the bar, with energy measured out of 50.
          // Example: an inner height of 40 and energy 25 leave 40 - 20 = 20 pixels covered.
          g.fillRect(energyBarX + 3, energyBarY + 3, energyBarW - 6, energyBarH - 6 - Player.energy * (energyBarH - 6) / 50);
          if (hintVisible) {
            GameEngine.paintSoftKey(g, 0, 18);
          }
          break;
        }
      }
    }
    if (90 == screenId) {
      GameEngine.paintSoftKey(g, 2, 12);
    }
  }

  /**
   * Points to off-screen threats. Entities of kind 50 with stats[0] 13 and stats[1] 15 or 23 get a
   * marker on the bottom edge at their screen x. Other targetable live entities get a marker on
   * the left or right edge, chosen by which half of the view their x falls in, at the vertical
   * centre of their bounds. Marker frames cycle with the level frame counter.
   */
  private static void drawEnemyMarkers(Graphics g) {
    int i = 0;
    while (i < Stage.entityCount) {
      if (Stage.entities[i] != null && Stage.entities[i].typeId == 50 && Stage.entities[i].isAlive()) {
        if (15 == Stage.entities[i].props[1] && 13 == Stage.entities[i].props[0] || 23 == Stage.entities[i].props[1] && 13 == Stage.entities[i].props[0]) {
          int screenX = Stage.entities[i].posX - Stage.cameraX >> 10;
          int frame = Stage.frameCounter % sprites[30].frameCounts[3];
          sprites[30].drawFrame(g, 3, frame, screenX, screenHeight, 0);
        } else if (Stage.entities[i].canBeHit() && Stage.entities[i].props[2] > 0) {
          int[] bounds = Stage.entities[i].getBounds();
          int screenY = (bounds[3] + bounds[1]) / 2 - Stage.cameraY >> 10;
          int edgeX = 0;
          int frameSet = 1;
          if (Stage.entities[i].posX > Stage.cameraX + (screenWidth << 10) / 2) {
            edgeX = screenWidth;
            frameSet = 2;
          }
          int frame = Stage.frameCounter % sprites[30].frameCounts[frameSet];
          sprites[30].drawFrame(g, frameSet, frame, edgeX, screenY, 0);
        }
      }
      ++i;
    }
  }

  /**
   * Draws the full HUD for stage modes 0 and 3 to 6: edge markers, a countdown or status text that
   * depends on the mode, boost and reserve gauges, the radar with enemies and targets, the health
   * icon, the boss bar, the weapon gauges, the vertical stage progress track and a blinking
   * message.
   */
  private static void drawCombatHud(Graphics g) {
    Display.drawEnemyMarkers(g);
    Device.setFont(0);
    Device.setHighlight(0);
    if (4 == Stage.stageMode) {
      if (105 == Player.countdown) {
        Device.drawTextArea(g, 165, 0, 0, screenWidth, screenHeight, 0, 1);
      } else if (Stage.frameCounter % 10 > 5) {
        int seconds;
        // Countdown seconds are capped at 6 and shown only when the level frame counter modulo 10
        // is 6 to 9, so the text blinks.
        if ((seconds = Player.countdown / 15) > 6) {
          seconds = 6;
        }
        Device.drawWrapped(g, Device.wrapText(new StringBuffer().append(Device.getText(166)).append(" ").append(seconds <= 0 ? 0 : seconds).toString()), 0, 0, screenWidth, screenHeight, 1);
      }
    } else if (3 == Stage.stageMode) {
      if (Player.ticksLeft < 30) {
        int seconds = Player.ticksLeft / 15;
        Device.drawWrapped(g, Device.wrapText(new StringBuffer().append(Device.getText(301)).append(" ").append(0 >= seconds ? 0 : seconds).toString()), sprites[42].frameWidth(1) + 3 + 12, 0, screenWidth - sprites[42].frameWidth(1) - sprites[42].frameWidth(4) - 3 - 2 * Device.textWidth("0") - 12, screenHeight, 1);
      }
    } else if (Stage.bossIntro) {
      if (Stage.messageId != 153) {
        Device.drawTextArea(g, Stage.messageId, sprites[42].frameWidth(1) + 3 + 12, 0, screenWidth - sprites[42].frameWidth(1) - sprites[42].frameWidth(4) - 6 - 12, screenHeight, 0, 1);
      }
    } else {
      Device.drawText(g, new StringBuffer().append("").append(Player.levelScore).toString(), Display.screenWidth >> 1, 0, 1);
    }
    if (Player.isBoosting && Stage.stageMode != 3 && Stage.stageMode != 6 && Stage.stageMode != 4 && !Stage.bossAlert) {
      sprites[42].draw(g, 2, 15, 3, 0);
      // Reveals the bottom part of the full gauge sprite in proportion to 450 minus the gauge
      // value. Example: a height of 30 and a gauge of 150 show 30*300/450 = 20 pixels.
      int h = sprites[42].frameHeight(2) * (450 - Player.gauge) / 450;
      g.setClip(15, 3 + sprites[42].frameHeight(2) - h, sprites[42].frameWidth(2), h);
      sprites[42].draw(g, 1, 15, 3, 0);
    }
    if (Stage.stageMode != 3 && Stage.stageMode != 4) {
      g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
      sprites[42].draw(g, 5, Display.screenWidth - sprites[42].frameWidth(4) - 3, 3, 0);
      int h = sprites[42].frameHeight(5) * (70 - Player.bombReload) / 70;
      g.setClip(Display.screenWidth - sprites[42].frameWidth(5) - 3, 3 + sprites[42].frameHeight(5) - h, sprites[42].frameWidth(5), h);
      sprites[42].draw(g, 4, Display.screenWidth - sprites[42].frameWidth(4) - 3, 3, 0);
    }
    int radarX = 6;
    int radarY = screenHeight - (sprites[42].frameHeight(15) - 6) - 3 - sprites[49].frameHeight(19);
    g.setClip(radarX - 3, radarY - 3, sprites[42].frameWidth(15) - 6 + 6, sprites[42].frameHeight(15) - 6 + 6);
    g.drawImage(radarImage, radarX, radarY, 20);
    sprites[42].draw(g, 15, 3, radarY - 3, 0);
    g.setClip(radarX, radarY, sprites[42].frameWidth(15) - 6, sprites[42].frameHeight(15) - 6);
    // The radar covers from radarRange above the camera down to 1.5 times radarRange below,
    // horizontally spans the whole world, and vertically maps 2.5 screen heights onto the radar's
    // inner height with an 18-pixel shift.
    int cameraTop = Stage.cameraY - Stage.viewHeight;
    int r = 0;
    while (r < Stage.enemies.length) {
      int y;
      if (Stage.enemies[r] != null && Stage.enemies[r].props[2] > 0 && Stage.enemies[r].posY > cameraTop && Stage.enemies[r].posY < Stage.cameraY + Stage.viewHeight * 3 / 2 && Stage.enemies[r].posX > 0 && Stage.enemies[r].posX < Stage.worldWidth) {
        int x = (Stage.enemies[r].posX >> 10) * (sprites[42].frameWidth(15) - 6) / (Stage.worldWidth >> 10) + 3 + 3;
        y = ((Stage.enemies[r].posY >> 10) + 18 - (cameraTop >> 10)) * (sprites[42].frameHeight(15) - 6) / (5 * screenHeight / 2);
        // Enemies with stats[0] 9, 10 or 11 get a different colour from all other enemies.
        if (Stage.enemies[r].props[0] == 9 || Stage.enemies[r].props[0] == 10 || Stage.enemies[r].props[0] == 11) {
          g.setColor(255);
        } else {
          g.setColor(16711680);
        }
        switch (Stage.enemies[r].props[1]) {
          case 9: 
          case 13: 
          case 25: 
          case 28: 
          case 29: {
            int j = -2;
            while (j <= 2) {
              g.drawLine(x - 2 + (j > 0 ? j : -j), radarY + y - j, x + 2 - (j > 0 ? j : -j), radarY + y - j);
              ++j;
            }
            break;
          }
          case 8: 
          case 19: {
            int k = 0;
            while (k <= 1) {
              g.drawLine(x - 1 + k - 1, radarY + y - k, x + 1 - k, radarY + y - k);
              ++k;
            }
            break;
          }
          default: {
            g.fillRect(x - 1, radarY + y - 1, 2, 2);
          }
        }
      }
      ++r;
    }
    int x = (Stage.player.posX >> 10) * (sprites[42].frameWidth(15) - 6) / (Stage.worldWidth >> 10) + 3 + 3;
    int y = ((Stage.player.posY >> 10) + 18 - (cameraTop >> 10)) * (sprites[42].frameHeight(15) - 6) / (5 * screenHeight / 2);
    g.setColor(16777215);
    r = 0;
    while (r <= 2) {
      g.drawLine(x - 2 + r, radarY + y - r, x + 2 - r, radarY + y - r);
      ++r;
    }
    if (Player.nearestEnemy != null && 11 != Player.nearestEnemy.props[0] && 8 != Player.nearestEnemy.props[0]) {
      g.fillRect((Player.nearestEnemy.posX >> 10) * (sprites[42].frameWidth(15) - 6) / (Stage.worldWidth >> 10) + 3 + 3 - 1, radarY + ((Player.nearestEnemy.posY >> 10) + 18 - (cameraTop >> 10)) * (sprites[42].frameHeight(15) - 6) / (5 * screenHeight / 2) - 1, 2, 2);
    }
    if (Player.nearestBoss != null && 11 != Player.nearestBoss.props[0] && 8 != Player.nearestBoss.props[0]) {
      g.fillRect((Player.nearestBoss.posX >> 10) * (sprites[42].frameWidth(15) - 6) / (Stage.worldWidth >> 10) + 3 + 3 - 1, radarY + ((Player.nearestBoss.posY >> 10) + 18 - (cameraTop >> 10)) * (sprites[42].frameHeight(15) - 6) / (5 * screenHeight / 2) - 1, 2, 2);
    }
    if (Player.target != null) {
      if (117 == Player.target.typeId) {
        // A target of kind 117 is drawn at a fixed x just right of the world centre and never
        // below the camera top, raised by the height of sprite 15 frame 0.
        x = (Stage.worldWidth / 2 + 36864 >> 10) * (sprites[42].frameWidth(15) - 6) / (Stage.worldWidth >> 10) + 3 + 3;
        y = (((Player.target.posY > Stage.cameraY ? Stage.cameraY : Player.target.posY) >> 10) - sprites[15].frameHeight(0) + 18 - (cameraTop >> 10)) * (sprites[42].frameHeight(15) - 6) / (5 * screenHeight / 2);
      } else {
        x = (Player.target.posX >> 10) * (sprites[42].frameWidth(15) - 6) / (Stage.worldWidth >> 10) + 3 + 3;
        y = ((Player.target.posY >> 10) + 18 - (cameraTop >> 10)) * (sprites[42].frameHeight(15) - 6) / (5 * screenHeight / 2);
      }
      g.setColor(16776960);
      int i = 0;
      while (i <= 2) {
        g.drawLine(x - 2 + i, radarY + y - i, x + 2 - i, radarY + y - i);
        ++i;
      }
    }
    g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
    int healthIcon;
    // Icon 7 is shown only at full health; otherwise integer percentages choose it. Example: 45 of
    // 100 is 45, above 39, so icon 9. Values of 19 percent or less give icon 11.
    if (Player.health == Player.maxHealth) {
      healthIcon = 7;
    } else if (Player.health * 100 / Player.maxHealth > 59) {
      healthIcon = 8;
    } else if (Player.health * 100 / Player.maxHealth > 39) {
      healthIcon = 9;
    } else if (Player.health * 100 / Player.maxHealth > 19) {
      healthIcon = 10;
    } else {
      healthIcon = 11;
    }
    int healthIconX = Display.screenWidth - sprites[42].frameWidth(healthIcon) - sprites[42].frameWidth(12) - 6;
    int healthIconY = Display.screenHeight - sprites[49].frameHeight(19) - sprites[42].frameHeight(healthIcon) - 3;
    sprites[42].draw(g, healthIcon, healthIconX, healthIconY, 0);
    if (Stage.bossAlert && Player.bossEntity.props[2] == 1) {
      int bossBarW = sprites[42].frameWidth(17);
      int bossBarH = sprites[42].frameHeight(17);
      int bossBarX = Display.screenWidth - bossBarW - 3;
      int bossBarY = healthIconY - bossBarW - bossBarH;
      sprites[42].draw(g, 17, bossBarX, bossBarY, 0);
      g.setColor(16777215);
      g.fillRect(bossBarX + 3, bossBarY + 3, bossBarW - 6, bossBarH - 6);
      g.setColor(1776411);
      // The boss bar's scale is 11/10 of alertKillsNeeded, and negative kills left count as 0, so
      // the bar keeps a small filled part even at the start.
      g.fillRect(bossBarX + 3, bossBarY + 3, bossBarW - 6, bossBarH - 6 - (bossBarH - 6) * (11 * Stage.alertKillsNeeded / 10 - (Stage.alertKillsLeft <= 0 ? 0 : Stage.alertKillsLeft)) / (Stage.alertKillsNeeded * 11 / 10));
    }
    if (4 != Stage.stageMode && 6 != Stage.stageMode && 3 != Stage.stageMode) {
      sprites[42].draw(g, 12, healthIconX - sprites[42].frameWidth(12) - 3, healthIconY, 0);
      int leftX = healthIconX - sprites[42].frameWidth(12) - 3;
      int leftHeight = sprites[42].frameHeight(12);
      int leftFill;
      int leftIcon;
      if (Player.isBoosting) {
        // While boosting, the two gauges show podReload 0 and 1 out of 60; otherwise podReload 2
        // and 3 out of 70. The clip reveals the filled icon from the bottom up.
        leftFill = leftHeight * (60 - Player.podReload[0]) / 60;
        leftIcon = 13;
      } else {
        leftFill = leftHeight * (70 - Player.podReload[2]) / 70;
        leftIcon = 14;
      }
      g.setClip(leftX, healthIconY + sprites[42].frameHeight(12) - leftFill, sprites[42].frameWidth(12), leftFill);
      sprites[42].draw(g, leftIcon, healthIconX - sprites[42].frameWidth(13) - 3, healthIconY, 0);
      g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
      int rightGaugeX = healthIconX + sprites[42].frameWidth(healthIcon) + 3;
      sprites[42].draw(g, 12, rightGaugeX, healthIconY, 0);
      int rightHeight = sprites[42].frameHeight(12);
      int rightFill;
      int rightIcon;
      if (Player.isBoosting) {
        rightFill = rightHeight * (60 - Player.podReload[1]) / 60;
        rightIcon = 13;
      } else {
        rightFill = rightHeight * (70 - Player.podReload[3]) / 70;
        rightIcon = 14;
      }
      g.setClip(rightGaugeX, healthIconY + sprites[42].frameHeight(12) - rightFill, sprites[42].frameWidth(12), rightFill);
      sprites[42].draw(g, rightIcon, rightGaugeX, healthIconY, 0);
    }
    g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
    if (Stage.bossAlert && Stage.alertStarted) {
      // The alert timer in frames is shown as whole seconds, never negative.
      int seconds = Stage.alertTimer / 15;
      Device.drawText(g, new StringBuffer().append(" ").append(0 >= seconds ? 0 : seconds).toString(), Display.screenWidth / 2, Device.lineHeight, 1);
    }
    int mapBottom = Display.screenHeight;
    if (Stage.bossIntro) {
      mapBottom = Display.screenHeight + 12;
    }
    g.setColor(1966065);
    // The player marker's offset along the track is the camera's distance from the world bottom,
    // minus mapBottom, scaled to the track length minus the marker height. Once the stage is
    // cleared it sits at the full scaled length, the top end. While a boss intro plays, mapBottom
    // is 12 pixels larger.
    int playerTrackOffset = Stage.transitioning ? Display.screenHeight - sprites[42].frameHeight(1) - (sprites[42].frameHeight(15) - 6) - 6 - 48 - sprites[49].frameHeight(19) - sprites[42].frameHeight(22) : ((Stage.worldHeight - Stage.cameraY >> 10) - mapBottom) * (Display.screenHeight - sprites[42].frameHeight(1) - (sprites[42].frameHeight(15) - 6) - 6 - 48 - sprites[49].frameHeight(19) - sprites[42].frameHeight(22)) / ((Stage.worldHeight >> 10) - mapBottom);
    int segment = 0;
    // Tiles frame 20 along the track, then draws one more tile aligned to the track's end so a
    // remainder shorter than a tile is still covered, and caps both ends with frames 18 and 19.
    while (segment < (Display.screenHeight - sprites[42].frameHeight(1) - (sprites[42].frameHeight(15) - 6) - 6 - 48 - sprites[49].frameHeight(19)) / sprites[42].frameHeight(20)) {
      sprites[42].draw(g, 20, 3, sprites[42].frameHeight(1) + 36 + segment * sprites[42].frameHeight(20), 0);
      ++segment;
    }
    sprites[42].draw(g, 20, 3, sprites[42].frameHeight(1) + 36 + (Display.screenHeight - sprites[42].frameHeight(1) - (sprites[42].frameHeight(15) - 6) - 6 - 48 - sprites[49].frameHeight(19)) - sprites[42].frameHeight(20), 0);
    sprites[42].draw(g, 18, 3, sprites[42].frameHeight(1) + 36, 0);
    sprites[42].draw(g, 19, 3, sprites[42].frameHeight(1) + 36 + (Display.screenHeight - sprites[42].frameHeight(1) - (sprites[42].frameHeight(15) - 6) - 6 - 48 - sprites[49].frameHeight(19)), 0);
    int spawn = 0;
    while (spawn < Stage.spawnCount) {
      // Each spawn position is placed on the track with the same scaling as the player marker,
      // measured up from the track bottom.
      int spawnTrackOffset = ((Stage.worldHeight - Stage.spawnPositions[spawn] >> 10) - mapBottom) * (Display.screenHeight - sprites[42].frameHeight(1) - (sprites[42].frameHeight(15) - 6) - 6 - 48 - sprites[49].frameHeight(19)) / ((Stage.worldHeight >> 10) - mapBottom);
      int spawnMarkerY = sprites[42].frameHeight(1) + 36 + (Display.screenHeight - sprites[42].frameHeight(1) - (sprites[42].frameHeight(15) - 6) - 6 - 48 - sprites[49].frameHeight(19)) - spawnTrackOffset;
      sprites[42].draw(g, 21, 3, spawnMarkerY, 0);
      ++spawn;
    }
    int markerY = sprites[42].frameHeight(1) + 36 + (Display.screenHeight - sprites[42].frameHeight(1) - (sprites[42].frameHeight(15) - 6) - 6 - 48 - sprites[49].frameHeight(19)) - playerTrackOffset;
    sprites[42].draw(g, 22, 3, markerY, 0);
    if (messageTimer > 0) {
      --messageTimer;
      int messageY = Device.lineHeight;
      if (Stage.bossIntro) {
        messageY = 2 * Device.lineHeight;
      }
      if (messageTimer % 10 >= 5 && 4 != Stage.stageMode) {
        int messageLines = Device.countLines(messageId, screenWidth - 24);
        Device.drawTextArea(g, messageId, 12, messageY, Display.screenWidth - 24, messageY + messageLines * Device.lineHeight, 0, 3);
      }
    }
    if (hintVisible) {
      GameEngine.paintSoftKey(g, 0, 18);
    }
  }

  /**
   * Opens the paged text panel on screen 56 for the given text id. Outside stage mode 6 it clears
   * the player's stats[0] and, with no shield, resets its state. Flag bit 1 skips the slide-in;
   * bit 2 makes the last page call the registered release instead of closing. buttonSet is not
   * read. Pages are rounded up: a 100-pixel region with 16-pixel lines holds 6 rows, so 14 lines
   * give 3 pages.
   */
  static void openPanel(int textId, int buttonSet, int flagValue) {
    Display.setNextScreen(56);
    if (Stage.stageMode != 6) {
      Stage.player.props[0] = 0;
      if (Player.shield == 0) {
        Stage.player.setState(0);
      }
    }
    phase = 0;
    flags = flagValue;
    phaseTimer = 0;
    if ((flags & 1) != 0) {
      phaseTimer = 7;
      phase = 1;
    }
    panelTextId = textId;
    panelIconFrame = 1;
    Device.setFont(1);
    offsetX = (screenWidth - screenWidth) / 2;
    // The text area is the panel's frame 2 inset by one pixel on each side.
    textAreaWidth = sprites[40].frameW[0][2] - 2;
    textAreaHeight = sprites[40].frameH[0][2] - 2;
    textAreaX = sprites[40].frameX[0][2] + 1;
    textAreaY = sprites[40].frameY[0][2] + 1;
    rowsPerPage = textAreaHeight / Device.lineHeight;
    int lineCount = Device.countLines(textId, textAreaWidth);
    pageCount = lineCount / rowsPerPage;
    if (lineCount % rowsPerPage > 0) {
      ++pageCount;
    }
    pageIndex = 0;
  }

  /**
   * Advances the panel one frame: phase 0 counts up to 7 and then shows the hint, phase 1 turns a
   * page six frames after a confirm press and leaves after the last page, and phase 2 counts back
   * down to 0 and returns to screen 90. On boss intro text 149 the close also awards the extra
   * life flag.
   */
  private static void updatePanel() {
    stageBehindPanel = true;
    switch (phase) {
      case 0: {
        if (++phaseTimer < 7) break;
        phaseTimer = 7;
        phase = 1;
        hintVisible = true;
        return;
      }
      case 1: {
        // A confirm press is ignored while a page turn is already counting down, so one press
        // turns only one page.
        if (pageTurnDelay == 0 && Display.isKeyPressed(0x5020L)) {
          pageTurnDelay = 7;
        }
        if (pageTurnDelay > 1) {
          --pageTurnDelay;
        }
        if (pageTurnDelay == 1) {
          pageTurnDelay = 0;
          if (++pageIndex >= pageCount) {
            // With flag bit 2 and a registered release, that call handles the end and the panel
            // stays in phase 1 instead of sliding out.
            if ((flags & 2) != 0 && Player.panelOwner != null) {
              Player.panelOwner.release();
              return;
            }
            phase = 2;
            return;
          }
          break;
        }
        if (!Stage.scrollPending) {
          stageBehindPanel = false;
          return;
        }
        break;
      }
      case 2: {
        hintVisible = false;
        if (--phaseTimer != 0) break;
        if (Stage.bossIntro && 149 == panelTextId) {
          Player.extraLifeAwarded = true;
        }
        Display.setNextScreen(90);
      }
    }
  }

  /**
   * Appends a floating text at world pixel x, y that rises 2 pixels per update. When all 16 slots
   * are full the oldest, in slot 0, is dropped first. Lifetime is 20 updates, or y/2 when y is
   * below 40, so a text near the top stops about when it reaches y 0. Example: y 30 gives 30/2 =
   * 15. A text placed where another active one sits starts with a delay of 1.
   */
  static void addFloatingText(short[] text, int x, int y) {
    if (floatingTextCount == 16) {
      Display.removeFloatingText(0);
    }
    int i = floatingTextCount * 9;
    ++floatingTextCount;
    floatingTexts[i / 9] = text;
    Device.setFont(0);
    int lifetime = 20;
    if (y - 40 < 0) {
      lifetime = -y / -2;
    }
    floatingTextData[i] = 0;
    floatingTextData[i + 1] = 0;
    floatingTextData[i + 2] = (short)x;
    floatingTextData[i + 3] = (short)y;
    floatingTextData[i + 4] = 0;
    floatingTextData[i + 5] = -2;
    floatingTextData[i + 6] = (short)lifetime;
    if (Display.isFloatingTextAt(floatingTextCount - 1, y)) {
      floatingTextData[i + 7] = 1;
    } else {
      floatingTextData[i + 7] = 0;
    }
    floatingTextData[i + 8] = 0;
  }

  /**
   * Draws each active, undelayed text relative to the camera. x is clamped so the line stays fully
   * on screen: a negative x becomes 0, and a line running past the right edge is pulled left to
   * end at the screen width.
   */
  static void drawFloatingTexts(Graphics g) {
    for (int i = 0; i < floatingTextCount; ++i) {
      int base = i * 9;
      if (floatingTextData[base + 7] <= 0) {
        Device.setFont(floatingTextData[base]);
        Device.setHighlight(floatingTextData[base + 1]);
        int rows = Device.wrapLineCount(floatingTexts[i], screenWidth);
        int h = rows * Device.lineHeight;
        g.setClip(0, 0, screenWidth, screenHeight);
        int x = floatingTextData[base + 2] - (Stage.cameraX >> 10);
        int y = floatingTextData[base + 3] - (Stage.cameraY >> 10);
        if (x < 0) {
          x = 0;
        } else if (x + Device.measureLine(floatingTexts[i]) > screenWidth) {
          x = (short)(screenWidth - Device.measureLine(floatingTexts[i]));
        }
        Device.drawWrapped(g, floatingTexts[i], x, y, screenWidth, h, 6);
      }
    }
  }

  /**
   * True if a text other than skipIndex, and not delayed, has its top at or above s and within one
   * line height of it, meaning a new text at s would overlap it.
   */
  private static boolean isFloatingTextAt(int skipIndex, int y) {
    for (int i = 0; i < floatingTextCount; ++i) {
      int base = i * 9;
      short top;
      if (i != skipIndex && floatingTextData[base + 7] <= 0 && (top = floatingTextData[base + 3]) <= y && y <= top + Device.lineHeight) {
        return true;
      }
    }
    return false;
  }

  /**
   * A delayed text counts down only while its row is free, so overlapping texts appear one after
   * another. Active texts move by their velocity and are removed once their lifetime goes below 0.
   */
  static void updateFloatingTexts() {
    for (int i = 0; i < floatingTextCount; ++i) {
      int base = i * 9;
      if (floatingTextData[base + 7] > 0) {
        if (!Display.isFloatingTextAt(i, floatingTextData[base + 3])) {
          floatingTextData[base + 7]--;
        }
      } else {
        floatingTextData[base + 2] += floatingTextData[base + 4];
        floatingTextData[base + 3] += floatingTextData[base + 5];
        Device.setFont(floatingTextData[base]);
        floatingTextData[base + 6]--;
        if (floatingTextData[base + 6] < 0) {
          Display.removeFloatingText(i--);
        }
      }
    }
  }

  /**
   * Shifts every later 9-short block and text reference down one slot, keeping the array order
   * equal to creation order so slot 0 stays the oldest.
   */
  private static void removeFloatingText(int index) {
    if (floatingTextCount > 0) {
      int i = 9 * (index + 1);
      while (i < 9 * floatingTextCount) {
        floatingTextData[i - 9] = floatingTextData[i];
        ++i;
      }
      i = index + 1;
      while (i < floatingTextCount) {
        floatingTexts[i - 1] = floatingTexts[i];
        ++i;
      }
      --floatingTextCount;
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast is erased at run time, so the original Throwable propagates unchanged,
    // while callers that infer T as RuntimeException need no throws clause. The method never
    // returns; its return type lets callers write throw so the compiler treats the path as ending.
    throw (T) thrown;
  }
}
