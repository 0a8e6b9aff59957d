import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Missions 0 and 1 as the map starts them (the loading screen 80, then '5'), played by the game's
 * own loop with the keys; the plane is moved ahead, in the pause menu, where a test needs a later
 * part of a mission.
 */
public class MissionTest {
  @BeforeClass
  public static void boot() throws Exception {
    TestHost.start();
    assertTrue(TestHost.waitScreen(50, 20000));
  }

  /** Starts a mission with the first ship's stats as the hangar sets them. */
  static void play(int mission) throws Exception {
    Stage.levelIndex = Stage.selectedLevel = mission;
    Player.maxSpeed = 3072;
    Player.acceleration = 2304;
    Player.turnRate = 2304;
    Player.shield = 25;
    Player.firepower = 2;
    Player.fireRate = 3;
    Display.setNextScreen(80);
    assertTrue(TestHost.waitScreen(80, 2000));
    assertTrue(until(() -> Display.screenId == 90, 200, '5'));
  }

  /** Waits frames for the condition, pressing the key (if not 0) every few frames. */
  static boolean until(Callable<Boolean> condition, int frames, int key) throws Exception {
    for (int i = 0; i < frames && !condition.call(); ++i) {
      if (key != 0 && i % 5 == 0) {
        TestHost.key(key, 1);
      } else {
        TestHost.waitFrames(1);
      }
    }
    return condition.call();
  }

  /** Moves the plane (and the camera with it) while the pause menu (9) stops the stage, then resumes. */
  static void moveTo(int y) throws Exception {
    TestHost.key(-7, 2);
    assertTrue(TestHost.waitScreen(50, 1000));
    Stage.player.posY = y;
    Stage.cameraY = y - Stage.cameraOffsetY;
    TestHost.key('5', 2);
    assertTrue(TestHost.waitScreen(90, 1000));
  }

  static Entity find(int type) {
    for (int i = 0; i < Stage.entityCount; ++i) {
      if (Stage.entities[i].typeId == type) {
        return Stage.entities[i];
      }
    }
    return null;
  }

  @Test
  public void missionOneLoadsAndItsPlaneFiresKillsSteersAndIsHit() throws Exception {
    play(1);
    Display.instance.keyPressed(-5);
    assertTrue(until(() -> Display.killsA > 0, 150, 0));
    Display.instance.keyReleased(-5);
    assertTrue(Player.levelScore > 0);
    int x = Stage.player.posX;
    int cameraY = Stage.cameraY;
    Display.instance.keyPressed(-4);
    TestHost.waitFrames(10);
    Display.instance.keyReleased(-4);
    assertTrue(Stage.player.posX > x);
    assertTrue(Stage.cameraY < cameraY);
    assertTrue(until(() -> Player.health < Player.maxHealth, 400, 0));
    assertEquals(90, Display.screenId);
    // the empty reserve gauge shows its full fill, top to bottom
    Player.bombReload = 0;
    javax.microedition.lcdui.Image hud = javax.microedition.lcdui.Image.createImage(240, 320);
    Display.drawHud(hud.getGraphics());
    int[] gauge = new int[2];
    hud.getRGB(gauge, 0, 1, 232, 4, 1, 1);
    hud.getRGB(gauge, 1, 1, 232, 32, 1, 1);
    assertEquals(gauge[1], gauge[0]);
  }

  @Test
  public void missionZeroEndsPastItsExitOnTheMap() throws Exception {
    play(0);
    moveTo(find(106).posY + (24 << 10));
    assertTrue(until(() -> Display.screenId == 56, 100, 0));
    assertTrue(until(() -> Display.screenId == 55 || Display.screenId == 60, 300, '5'));
    assertTrue(Stage.firstStageDone);
  }

  @Test
  public void theGateAlertWonTakesMissionOneToItsResults() throws Exception {
    play(1);
    Entity gate = find(117);
    moveTo(gate.posY + (230 << 10));
    assertTrue(until(() -> Stage.bossAlert, 20, 0));
    assertEquals(6, Stage.alertKillsLeft);
    Stage.alertKillsLeft = 1;
    Display.instance.keyPressed(-5);
    assertTrue(until(() -> Stage.alertKillsLeft == 0, 300, 0));
    Display.instance.keyReleased(-5);
    assertTrue(until(() -> Display.screenId == 56, 200, 0));
    assertTrue(gate.posY < Stage.cameraY);
    assertTrue(until(() -> Display.screenId == 104, 300, '5'));
  }

  @Test
  public void aLostPlaneOffersARetryThatStartsAtTheCheckpoint() throws Exception {
    play(1);
    Player.levelScore = 1234;
    moveTo(find(101).posY - (12 << 10));
    assertTrue(until(() -> Player.restoreFlag, 10, 0));
    int restartY = Player.restoreY;
    Player.takeHit(Player.health);
    assertEquals(2, Player.hitState);
    assertTrue(until(() -> Display.screenId == 56, 100, 0));
    java.lang.reflect.Field menu = GameEngine.class.getDeclaredField("currentMenuId");
    menu.setAccessible(true);
    assertTrue(until(() -> Display.screenId == 50 && menu.getInt(null) == 18, 100, '5'));
    assertTrue(until(() -> Display.screenId == 90, 100, '5'));
    assertEquals(1234, Player.levelScore);
    assertTrue(Stage.player.posY <= restartY && Stage.player.posY > restartY - (24 << 10));
    assertNull(find(101));
  }
}
