/*
 * Checks how the player moves on stages 1 and 2: it stands on the ground after a stage loads, the
 * camera turns a page at a time, walking is faster than creeping while crouched, a jump lasts only
 * while its key is held, keys 1 and 3 jump diagonally, and the player can climb a ladder and a
 * ledge. All positions are whole pixels, which the base class gets by shifting the fixed-point
 * coordinates right by 8.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MoveTest extends Emulator {
  /**
   * Reads an int field of the game screen, so tests can compare camera values directly.
   */
  int get(String path) {
    return (Integer) get(screen, path);
  }

  boolean is(String path) {
    return (Boolean) get(screen, path);
  }

  @Test
  public void stageLoadsWithThePlayerOnGroundAndWalkingTurnsThePage() {
    play(1, false);
    assertEquals(336, playerY());
    assertEquals(0, get("cameraX"));
    assertEquals(176, get("cameraY"));
    // Half a second later the player is still at 336, so it has not sunk or fallen.
    sleep(500);
    assertEquals(336, playerY());
    // Walking past the page edge moves the camera by a whole 176 pixels instead of scrolling it.
    // Walking back below 176 returns the camera to 0.
    hold(RIGHT, 2200);
    assertEquals(176, get("cameraX"));
    assertTrue(playerX() > 176);
    down(LEFT);
    waitFor("page back", () -> get("cameraX") == 0, 3000);
    up(LEFT);
    assertTrue(playerX() < 176);
  }

  @Test
  public void walkCrouchCreepAndStand() {
    play(2, false);
    hold('6', 500);
    // 29 is taken as the column where stage 2 starts, so walked is the distance covered in 500 ms
    // with '6'.
    int walked = playerX() - 29;
    down(DOWN);
    assertTrue(is("player.crouching"));
    int x = playerX();
    hold(RIGHT, 500);
    int crept = playerX() - x;
    // Creeping must move the player, but by less than a third of walking speed: if it walked 60
    // pixels, it must creep fewer than 20.
    assertTrue(walked + " walked, " + crept + " crept", crept > 0 && crept * 3 < walked);
    up(DOWN);
    // Tapping UP stands a crouching player up.
    tap(UP);
    assertFalse(is("player.crouching"));
  }

  @Test
  public void jumpRisesOnlyWhileUpIsHeld() {
    play(2, false);
    // A 60 ms tap gives no lasting rise: 300 ms later the feet are back at 336.
    tap(UP);
    sleep(300);
    assertEquals(336, playerY());
    down(UP);
    int top = 336;
    // This samples the lowest y, which is the highest point, every 20 ms for about 400 ms. top <
    // 300 means the player rose more than 36 pixels.
    for (int i = 0; i < 20; i++) {
      top = Math.min(top, playerY());
      sleep(20);
    }
    up(UP);
    assertTrue("top " + top, top < 300);
    sleep(800);
    assertEquals(336, playerY());
  }

  @Test
  public void keysOneAndThreeJumpLeftAndRight() {
    play(2, false);
    place(300, 336);
    // '3' carries the player more than 40 pixels right of 300 and lands it on the ground, and '1'
    // carries it more than 40 pixels back.
    hold('3', 700);
    sleep(500);
    assertTrue(playerX() > 340);
    assertEquals(336, playerY());
    int x = playerX();
    hold('1', 700);
    sleep(500);
    assertTrue(playerX() < x - 40);
  }

  @Test
  public void climbALadderUpAndDown() {
    play(2, false);
    place(1132, 336);
    // Starting from 1132, climbing ends 64 pixels up at 272, off the ladder. Holding DOWN brings
    // the player back to 336.
    hold(UP, 2000);
    assertEquals(272, playerY());
    assertFalse(is("player.onLadder"));
    hold(DOWN, 2000);
    assertEquals(336, playerY());
  }

  @Test
  public void climbALedge() {
    play(2, false);
    place(1470, 336);
    // Walking right from 1470 leaves the player on the ground. A tap of UP then raises it 40
    // pixels to 296 and moves it to the right.
    hold(RIGHT, 600);
    assertEquals(336, playerY());
    int x = playerX();
    tap(UP);
    sleep(1200);
    assertEquals(296, playerY());
    assertTrue(playerX() > x);
  }
}
