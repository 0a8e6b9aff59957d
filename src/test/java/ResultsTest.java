/*
 * Runs Stage.finishStage by reflection on kill counts set by hand and a 700-point score, walks the
 * screens after it with keys and draws each into one shared image. Each test builds on what the
 * earlier ones left, so totals accumulate: four finishes of 700 points make 2800 credits, and 15 +
 * 0 + 15 + 15 = 45 aircraft.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
 * After a mission: Stage.finishStage run on a mission's counts, then the screens after it (95 the
 * results loader, 104 results, 105 stats, 106 rank up, 107 ending, 55 the map) walked with the
 * keys, each drawn once. The tests share one game, in name order, from a fresh profile.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultsTest {
  static Image shot;

  @BeforeClass
  public static void boot() throws Exception {
    TestHost.start();
    assertTrue(TestHost.waitScreen(50, 20000));
    shot = Image.createImage(240, 320);
  }

  /**
   * Invokes a private static no-argument method by name.
   */
  static void call(Class<?> c, String name) throws Exception {
    Method m = c.getDeclaredMethod(name);
    m.setAccessible(true);
    m.invoke(null);
  }

  /** Ends mission n with the kills given (the rest as a stage starts them) and draws the results. */
  static void finish(int n, int killsA, int buildingKills) throws Exception {
    Stage.levelIndex = n;
    Display.killsA = killsA;
    Display.buildingKills = buildingKills;
    Display.bonusA = Display.bonusB = false;
    Player.levelScore = 700;
    call(Stage.class, "finishStage");
    assertTrue(TestHost.waitScreen(104, 3000));
    Stage.drawResultScreen(shot.getGraphics());
  }

  static void confirmToMap() throws Exception {
    TestHost.key('5', 2);
    assertTrue(TestHost.waitScreen(60, 5000));
  }

  @Test
  public void a_missionOneWithItsObjectivesGivesThreeStarsCreditsAndUnlocksMissionTwo() throws Exception {
    // Mission 1 with 15 aircraft and 6 buildings earns three stars and 700 credits from the 700
    // points; confirming unlocks mission 2 and selects it.
    finish(1, 15, 6);
    assertEquals(3, Stage.stageStars[1]);
    assertEquals(700, Stage.credits);
    assertEquals(15, Display.totalAircraft);
    // '0' opens stats screen 105, and back returns to results screen 104.
    TestHost.key('0', 2);
    assertEquals(105, Display.screenId);
    Stage.drawStatsScreen(shot.getGraphics());
    TestHost.key(-7, 2);
    assertEquals(104, Display.screenId);
    confirmToMap();
    assertEquals(2, Stage.maxLevelReached);
    assertEquals(2, Stage.selectedLevel);
  }

  @Test
  public void b_starsOnlyRise() throws Exception {
    // No kills still keep the three stars mission 1 already holds.
    finish(1, 0, 0);
    assertEquals(3, Stage.stageStars[1]);
    assertEquals(3, GameEngine.totalStars);
    confirmToMap();
  }

  @Test
  public void c_crossingFiveStarsShowsTheRankUp() throws Exception {
    // This mission 2 run adds two stars, taking the total from 3 to 5, which shows the rank up;
    // the same run again leaves 5 and no rank change.
    finish(2, 15, 0);
    assertEquals(5, GameEngine.totalStars);
    assertTrue(Stage.rankChanged);
    TestHost.key('5', 2);
    assertEquals(106, Display.screenId);
    Stage.drawRankUp(shot.getGraphics());
    confirmToMap();
    finish(2, 15, 0);
    assertFalse(Stage.rankChanged);
    confirmToMap();
  }

  @Test
  public void d_theSaveKeepsTheProgress() throws Exception {
    // Progress is zeroed in memory first, so the values after loadGame can only come from the
    // save.
    Stage.stageStars[1] = 0;
    Stage.maxLevelReached = 1;
    Stage.credits = 0;
    Display.totalAircraft = 0;
    call(GameEngine.class, "loadGame");
    assertEquals(3, Stage.stageStars[1]);
    assertEquals(5, GameEngine.totalStars);
    assertEquals(3, Stage.maxLevelReached);
    assertEquals(2800, Stage.credits);
    assertEquals(45, Display.totalAircraft);
  }

  @Test
  public void e_missionNineEndsInTheEndingThenTheMedals() throws Exception {
    // Mission 9 marks medal 11 as new. '5' shows the ending, '8' scrolls it one line, '5' opens
    // the medals, and collecting the achievements clears the mark.
    finish(9, 20, 0);
    assertEquals(1, GameEngine.newMedals[11]);
    TestHost.key('5', 2);
    assertEquals(107, Display.screenId);
    Stage.drawEnding(shot.getGraphics());
    TestHost.key('8', 2);
    assertEquals(1, GameEngine.scrollOffset);
    TestHost.key('5', 2);
    assertTrue(TestHost.waitScreen(52, 5000));
    GameEngine.collectNewAchievements();
    assertEquals(0, GameEngine.newMedals[11]);
  }

  @Test
  public void f_aSaveCutShortLoadsAsAFreshProfile() throws Exception {
    java.io.ByteArrayOutputStream cut = new java.io.ByteArrayOutputStream();
    // A save of only seven bytes loads as no progress: 0 credits and level 1.
    cut.write(new byte[] {0, 0, 0, 0, 0, 4, 0}, 0, 7);
    Device.writeState(cut);
    call(GameEngine.class, "loadGame");
    assertEquals(0, Stage.credits);
    assertEquals(1, Stage.maxLevelReached);
  }
}
