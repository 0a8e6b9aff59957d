/*
 * Drives the running game with TestHost key presses and reads GameEngine's private menu state
 * through reflection. mainMenu accepts a game that is already on the main menu or one still on the
 * sound menu, so each test can begin with it whatever ran before. choose and waitMenu then move
 * between menus by row text and menu id.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
 * The front end as a player reaches it with the keys from the main menu: boot, options, text
 * pages, reset, medals and records, world map, hangar and level 4. The tests share one running
 * game, in name order; each starts on the main menu and all but the last end there.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
  /**
   * 53 is the character code of '5', the confirm key; the negative codes are what the canvas is
   * sent for back and the four arrows.
   */
  static final int OK = 53, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  static int engine(String name) throws Exception {
    Field field = GameEngine.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.getInt(null);
  }

  /**
   * Polls every 20 ms, at most millis / 20 times; with millis 0 the loop never runs and the return
   * value is a single check.
   */
  static boolean waitMenu(int menu, int millis) throws Exception {
    for (int i = 0; i < millis / 20 && (Display.screenId != 50 || engine("currentMenuId") != menu); ++i) {
      Thread.sleep(20);
    }
    return Display.screenId == 50 && engine("currentMenuId") == menu;
  }

  /** The text id of the row under the cursor. */
  static int row() throws Exception {
    // The low 11 bits of a menu row hold its text id.
    return MenuData.menuRows[engine("currentMenuId")][engine("menuCursor")] & 0x7ff;
  }

  /** Moves down to the row with the text and confirms it. */
  static void choose(int text) throws Exception {
    // Only moves down, at most ten rows; if the text is not reached, the assert fails instead of
    // confirming some other row.
    for (int i = 0; i < 10 && row() != text; ++i) {
      TestHost.key(DOWN, 2);
    }
    assertEquals(text, row());
    TestHost.key(OK, 3);
  }

  static void mainMenu() throws Exception {
    TestHost.start();
    // If the main menu is not already showing, the game must still be on the sound menu, which OK
    // leaves once twelve frames have passed.
    if (!waitMenu(2, 0)) {
      assertTrue(waitMenu(1, 20000));
      TestHost.waitFrames(12);
      TestHost.key(OK, 2);
    }
    assertTrue(waitMenu(2, 20000));
  }

  @Test
  public void a_bootGoesThroughTheSoundMenuSplashAndTitleToTheMainMenu() throws Exception {
    TestHost.start();
    assertTrue(waitMenu(1, 20000));
    TestHost.waitFrames(12);
    TestHost.key(OK, 1);
    // The splash (20) and title (40) screens must appear in that order before the main menu.
    assertTrue(TestHost.waitScreen(20, 3000));
    assertTrue(TestHost.waitScreen(40, 10000));
    assertTrue(waitMenu(2, 10000));
  }

  @Test
  public void b_optionsChangeTheMusicModeAndTheSound() throws Exception {
    mainMenu();
    choose(2);
    assertTrue(waitMenu(3, 1000));
    int mode = GameEngine.soundMode;
    // RIGHT on the first row flips soundMode between 0 and 1, and OK on the row below it toggles
    // the sound.
    TestHost.key(RIGHT, 2);
    assertEquals(1 - mode, GameEngine.soundMode);
    TestHost.key(DOWN, 2);
    boolean sound = Device.isSoundOn();
    TestHost.key(OK, 2);
    assertEquals(!sound, Device.isSoundOn());
    TestHost.key(BACK, 2);
    assertTrue(waitMenu(2, 1000));
  }

  @Test
  public void c_eachTextPageOpensAndScrolls() throws Exception {
    mainMenu();
    choose(3);
    assertTrue(waitMenu(4, 1000));
    // Pages 5 to 17 open from successive rows of menu 4, each pass ending with BACK and then DOWN
    // to the next row; page 19 opens from row text 26 after going back.
    int[] pages = {5, 11, 12, 16, 17, 19};
    for (int page : pages) {
      if (page == 19) {
        TestHost.key(BACK, 2);
        choose(26);
      } else {
        TestHost.key(OK, 2);
      }
      assertTrue(waitMenu(page, 1000));
      // A page must be longer than the screen, or DOWN could not scroll it to 1.
      assertTrue(engine("textLineCount") > engine("linesPerPage"));
      TestHost.key(DOWN, 2);
      assertEquals(1, GameEngine.scrollOffset);
      TestHost.key(BACK, 2);
      TestHost.key(DOWN, 2);
    }
    assertTrue(waitMenu(2, 1000));
  }

  @Test
  public void d_resetProgressAsksAndClears() throws Exception {
    mainMenu();
    Stage.credits = 900;
    Stage.stageStars[1] = 2;
    Stage.maxLevelReached = 3;
    choose(306);
    assertTrue(waitMenu(15, 1000));
    // OK on the default row keeps the progress; UP then OK clears it, leaving level 1 as the
    // highest reached.
    TestHost.key(OK, 2);
    assertTrue(waitMenu(2, 1000));
    assertEquals(900, Stage.credits);
    choose(306);
    TestHost.key(UP, 2);
    TestHost.key(OK, 2);
    assertTrue(waitMenu(2, 1000));
    assertEquals(0, Stage.credits);
    assertEquals(0, Stage.stageStars[1]);
    assertEquals(1, Stage.maxLevelReached);
  }

  @Test
  public void e_medalsMoveTheirCursorModesAndShowTheRecords() throws Exception {
    mainMenu();
    Stage.stageStars[1] = 3;
    choose(11);
    assertTrue(TestHost.waitScreen(52, 5000));
    assertEquals(0, GameEngine.medalsSection);
    // DOWN steps through the sections and RIGHT moves the cursor of the current one: the mission
    // cursor to 1 in one section, then the medal cursor to 2 in section 2.
    TestHost.key(DOWN, 2);
    TestHost.key(RIGHT, 2);
    assertEquals(1, GameEngine.missionCursor);
    TestHost.key(DOWN, 2);
    TestHost.key(RIGHT, 2);
    TestHost.key(RIGHT, 2);
    assertEquals(2, GameEngine.medalCursor);
    assertEquals(2, GameEngine.medalsSection);
    TestHost.key('0', 2);
    assertTrue(TestHost.waitScreen(108, 1000));
    // the twelve rows fit the 240x320 page, so scrolling stops at once
    TestHost.key(DOWN, 2);
    assertEquals(0, GameEngine.scrollOffset);
    TestHost.key(BACK, 2);
    assertTrue(TestHost.waitScreen(52, 1000));
    TestHost.key(BACK, 2);
    assertTrue(waitMenu(2, 5000));
    // Coming back keeps the main menu cursor on the medals row.
    assertEquals(11, row());
  }

  @Test
  public void f_worldMapMovesOverTheUnlockedLevels() throws Exception {
    mainMenu();
    Stage.maxLevelReached = 2;
    choose(10);
    assertTrue(TestHost.waitScreen(60, 5000));
    assertEquals(2, Stage.selectedLevel);
    // With level 2 the highest reached, RIGHT wraps from 2 to 0, and two LEFT presses go from 0 to
    // 2 and then to 1.
    TestHost.key(RIGHT, 2);
    assertEquals(0, Stage.selectedLevel);
    TestHost.key(LEFT, 2);
    TestHost.key(LEFT, 2);
    assertEquals(1, Stage.selectedLevel);
    TestHost.key(BACK, 2);
    assertTrue(waitMenu(2, 5000));
  }

  @Test
  public void g_hangarTurnsBuysRefusesAndUpgrades() throws Exception {
    mainMenu();
    Stage.maxLevelReached = 1;
    Stage.playerType = 0;
    choose(10);
    assertTrue(TestHost.waitScreen(60, 5000));
    TestHost.key(OK, 2);
    assertTrue(TestHost.waitScreen(70, 1000));
    TestHost.key(RIGHT, 8);
    TestHost.key(RIGHT, 8);
    assertEquals(2, Stage.playerType);
    // One credit short of the price buys nothing, even with the required stars. The exact sum of
    // the three prices buys level 1, and two more OKs on the row below reach level 3, spending
    // every credit.
    Stage.credits = Stage.shipPrices[2][0] - 1;
    GameEngine.totalStars = Stage.shipRequiredStars[2];
    TestHost.key(OK, 2);
    assertEquals(0, Stage.shipLevels[2]);
    Stage.credits = Stage.shipPrices[2][0] + Stage.shipPrices[2][1] + Stage.shipPrices[2][2];
    TestHost.key(OK, 2);
    assertEquals(1, Stage.shipLevels[2]);
    TestHost.key(DOWN, 2);
    TestHost.key(OK, 2);
    TestHost.key(OK, 2);
    assertEquals(3, Stage.shipLevels[2]);
    assertEquals(0, Stage.credits);
    TestHost.key(BACK, 2);
    assertTrue(TestHost.waitScreen(60, 1000));
    TestHost.key(BACK, 2);
    assertTrue(waitMenu(2, 5000));
  }

  @Test
  public void h_levelFourGoesToLoadingWithoutTheHangar() throws Exception {
    mainMenu();
    Stage.maxLevelReached = 4;
    choose(10);
    assertTrue(TestHost.waitScreen(60, 5000));
    assertEquals(4, Stage.selectedLevel);
    TestHost.key(OK, 1);
    assertEquals(80, Display.screenId);
  }
}
