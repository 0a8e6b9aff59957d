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
 * What a finished mission leaves behind: Stage.finishStage run on the counts of a mission, then
 * the screens after it (95 results loader, 104 results, 105 stats, 106 rank up, 107 ending, 55
 * map) walked with the keys, each drawn once.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultsTest {
  static Image SHOT;

  @BeforeClass
  public static void boot() throws Exception {
    TestHost.start();
    assertTrue(TestHost.waitScreen(50, 20000));
    SHOT = Image.createImage(240, 320);
  }

  /** Ends mission n with the kills as given, as the stage's end does, and waits for the results. */
  static void finish(int n, int killsA, int killsD) throws Exception {
    Stage.levelIndex = n;
    Display.killsA = killsA;
    Display.killsD = killsD;
    Display.bonusA = Display.bonusB = false;
    Player.levelScore = 700;
    Method m = Stage.class.getDeclaredMethod("finishStage");
    m.setAccessible(true);
    m.invoke(null);
    assertTrue(TestHost.waitScreen(104, 3000));
    Stage.drawResultScreen(SHOT.getGraphics());
  }

  static void load() throws Exception {
    Method m = GameEngine.class.getDeclaredMethod("loadGame");
    m.setAccessible(true);
    m.invoke(null);
  }

  @Test
  public void a_missionOneWithBothObjectivesGivesThreeStarsCreditsAndUnlocksMissionTwo() throws Exception {
    int credits = Stage.totalScore;
    finish(1, 15, 6);
    assertEquals(3, Stage.stageStars[1]);
    assertEquals(3, GameEngine.score);
    assertEquals(credits + 700, Stage.totalScore);
    assertEquals(15, Display.killCount);
    TestHost.key('0', 2);
    assertEquals(105, Display.screenId);
    Stage.drawStatsScreen(SHOT.getGraphics());
    TestHost.key(-7, 2);
    assertEquals(104, Display.screenId);
    TestHost.key('5', 2);
    assertTrue(TestHost.waitScreen(60, 5000));
    assertEquals(2, Stage.maxLevelReached);
    assertEquals(2, Stage.modeId);
    // the save holds it
    Stage.stageStars[1] = 0;
    Stage.maxLevelReached = 1;
    Stage.totalScore = 0;
    Display.killCount = 0;
    load();
    assertEquals(3, Stage.stageStars[1]);
    assertEquals(2, Stage.maxLevelReached);
    assertEquals(credits + 700, Stage.totalScore);
    assertEquals(15, Display.killCount);
  }

  @Test
  public void b_starsOnlyRise() throws Exception {
    finish(1, 0, 0);
    assertEquals(3, Stage.stageStars[1]);
    assertFalse(Stage.scoreTierChanged);
    TestHost.key('5', 2);
    assertTrue(TestHost.waitScreen(60, 5000));
  }

  @Test
  public void c_crossingFiveStarsShowsTheRankUp() throws Exception {
    finish(2, 15, 0);
    assertTrue(Stage.scoreTierChanged);
    assertEquals(5, GameEngine.score);
    TestHost.key('5', 2);
    assertEquals(106, Display.screenId);
    Stage.drawHelpScreen(SHOT.getGraphics());
    TestHost.key('5', 2);
    assertTrue(TestHost.waitScreen(60, 5000));
  }

  @Test
  public void d_missionNineEndsInTheEnding() throws Exception {
    finish(9, 20, 0);
    TestHost.key('5', 2);
    assertEquals(107, Display.screenId);
    Stage.drawInfoScreen(SHOT.getGraphics());
    TestHost.key('8', 2);
    assertEquals(1, GameEngine.scrollOffset);
    TestHost.key('5', 2);
    assertTrue(TestHost.waitScreen(52, 5000));
  }
}
