/*
 * Checks the stage mode, terrain and plane sprite that each mission loads with when started
 * through MissionTest.play. It also checks what meeting and destroying each great enemy does to
 * the mode, the camera and the music. enter puts the plane behind an enemy found by kind and waits
 * out the banner that opens its mode; track reads Device's private track field by reflection.
 * Timers, scores and hits are set directly rather than played out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Missions 2 to 9 as the map starts them, and the rules of their stage modes, played by the game's
 * own loop with MissionTest's helpers (the plane is moved ahead in the pause menu).
 */
public class MoreMissionsTest {
  @BeforeClass
  public static void boot() throws Exception {
    MissionTest.boot();
  }

  static Enemy kind(int kind) {
    for (int i = 0; i < Stage.entityCount; ++i) {
      // An enemy here is type 50 with props[1] as its kind and props[0] at 0. The first match in
      // entity order is returned, and the mode five test calls it again after a hit to reach the
      // second boss.
      if (Stage.entities[i].typeId == 50 && Stage.entities[i].props[1] == kind && Stage.entities[i].props[0] == 0) {
        return (Enemy) Stage.entities[i];
      }
    }
    return null;
  }

  /** Waits for a banner, then closes it with '5'. */
  static void banner() throws Exception {
    // Waits up to 600 frames for banner screen 56, then presses '5' every five frames until it
    // goes.
    assertTrue(MissionTest.until(() -> Display.screenId == 56, 600, 0));
    assertTrue(MissionTest.until(() -> Display.screenId != 56, 100, '5'));
  }

  /**
   * Plays a mission up to its great enemy (kind) and the stage mode it starts, the plane moved to
   * distance pixels below the enemy (the plane flies 256 pixels below the top of the view).
   */
  static Enemy enter(int mission, int kind, int mode, int distance) throws Exception {
    MissionTest.play(mission);
    Enemy enemy = kind(kind);
    // posY counts 1024 units per pixel, so a distance of 156 places the plane 156 << 10 = 159744
    // units below the enemy.
    MissionTest.moveTo(enemy.posY + (distance << 10));
    banner();
    assertEquals(mode, Stage.stageMode);
    return enemy;
  }

  /** The looping track Device plays (or would play, with the sound off). */
  static int track() throws Exception {
    Field track = Device.class.getDeclaredField("track");
    track.setAccessible(true);
    return track.getInt(null);
  }

  @Test
  public void eachMissionLoadsInItsModeAndTerrain() throws Exception {
    // Index n - 2 is mission n: mission 4 loads in mode 1, mission 6 in mode 5, and the rest in
    // mode 0.
    int[] modes = {0, 0, 1, 0, 5, 0, 0, 0};
    int[] tileSets = {2, 1, 0, 3, 1, 2, 1, 0};
    for (int n = 2; n <= 9; ++n) {
      // typeTable entries 0 and 1 are 4 for mission 9 and 0 otherwise. The plane's sprite is
      // expected to be 4 on mission 9, -1 on mission 4 and 0 elsewhere.
      Stage.typeTable[0] = Stage.typeTable[1] = (short) (n == 9 ? 4 : 0);
      MissionTest.play(n);
      assertEquals(modes[n - 2], Stage.stageMode);
      assertEquals(tileSets[n - 2], Stage.terrainType);
      assertEquals(n == 9 ? 4 : n == 4 ? -1 : 0, Stage.player.spriteId);
      TestHost.waitFrames(20);
      assertEquals(90, Display.screenId);
    }
  }

  @Test
  public void theGreatEnemiesStartModesThreeFourAndSixAndTheirEndsGoBack() throws Exception {
    // Each run gives the mission, enemy kind, mode, distance and the track after the enemy falls;
    // every one of these modes plays 32768 meanwhile.
    int[][] runs = {{3, 12, 3, 156, 32770}, {7, 13, 4, 300, 32770}, {8, 25, 6, 156, 32771}};
    for (int[] run : runs) {
      Enemy enemy = enter(run[0], run[1], run[2], run[3]);
      assertEquals(32768, track());
      TestHost.waitFrames(40);
      // Forty frames in, mode 3 has counted its ticks below 450 with the enemy's posY less than
      // the plane's. Mode 4 holds its countdown at 105, and mode 6 gives the plane sprite 36.
      if (run[2] == 3) {
        assertTrue(Player.ticksLeft < 450 && enemy.posY < Stage.player.posY);
      } else if (run[2] == 4) {
        assertEquals(105, Player.countdown);
      } else {
        assertEquals(36, Stage.player.spriteId);
      }
      enemy.hit(1000);
      banner();
      assertEquals(0, Stage.stageMode);
      assertEquals(0, Stage.player.spriteId);
      assertEquals(run[4], track());
    }
  }

  @Test
  public void theGroundAttackFailsWhenItsCountdownRunsOut() throws Exception {
    Enemy target = enter(7, 13, 4, 300);
    MissionTest.moveTo(target.posY + (100 << 10));
    assertTrue(MissionTest.until(() -> Player.countdown < 105, 20, 0));
    assertTrue(MissionTest.until(() -> Display.screenId == 56, 200, 0));
    Field menu = GameEngine.class.getDeclaredField("currentMenuId");
    menu.setAccessible(true);
    assertTrue(MissionTest.until(() -> Display.screenId == 50 && menu.getInt(null) == 18, 300, '5'));
    assertEquals(0, Stage.stageMode);
  }

  @Test
  public void theBossesOfModeFiveHoldTheViewAndTheBossTrackUntilBothAreDown() throws Exception {
    // Mission 6 starts on track 32772. The bosses lock the camera with a target of two kills and
    // play 32768. Only the second boss's fall restores 32772, unlocks the camera, shows message
    // 153 and leaves one life.
    MissionTest.play(6);
    assertEquals(32772, track());
    Enemy boss = kind(28);
    MissionTest.moveTo(boss.posY + (300 << 10));
    banner();
    assertTrue(Stage.cameraLocked);
    assertEquals(2, Stage.bossKillTarget);
    assertEquals(32768, track());
    boss.hit(1000);
    assertEquals(32768, track());
    TestHost.waitFrames(2);
    assertTrue(Stage.cameraLocked);
    kind(28).hit(1000);
    assertEquals(32772, track());
    TestHost.waitFrames(2);
    assertTrue(!Stage.cameraLocked && Stage.messageId == 153 && Player.lives == 1);
    MissionTest.moveTo(MissionTest.find(106).posY + (24 << 10));
    banner();
    assertTrue(MissionTest.until(() -> Display.screenId == 104, 300, 0));
  }

  @Test
  public void freeFlightIsRetriedBelow5000PointsAndPassedWithThem() throws Exception {
    MissionTest.play(4);
    assertEquals(50, Player.energy);
    // Putting frameCounter two short of timeLimit ends the flight at once. With 4000 points it
    // restarts with the score at 0; with 5000 it goes on to results screen 104.
    Stage.frameCounter = Stage.timeLimit - 2;
    Player.levelScore = 4000;
    banner();
    assertTrue(MissionTest.until(() -> Display.screenId == 90 && Stage.frameCounter < 50, 200, 0));
    assertEquals(0, Player.levelScore);
    Stage.frameCounter = Stage.timeLimit - 2;
    Player.levelScore = 5000;
    banner();
    assertTrue(MissionTest.until(() -> Display.screenId == 104, 200, 0));
  }
}
