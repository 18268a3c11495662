/*
 * Checks the story path: the crystal message and moving on to the next stage, the dragon warning
 * and the fight, hints shown once each, pausing, continuing after a restart, and the cheat keys.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StoryTest extends Emulator {
  String text() {
    return (String) get(screen, "text");
  }

  @Test
  public void crystalShowsTheMissingCountAndAKeyGoesToTheNextStage() {
    play(2, false);
    place(2540, 336);
    walkToDialog();
    // Stage 2's crystal text ends with the count of crystals still missing. Closing it moves to
    // stage 3 and clears checkpointReached.
    assertTrue(text(), text().endsWith("Missing crystals: 4"));
    closeDialog();
    waitFor("stage 3", () -> stage() == 3 && state() == 0, 10000);
    assertEquals(0, get(midlet, "checkpointReached"));
  }

  @Test
  public void stageSixEndsWithTheDragonWarning() {
    play(6, false);
    place(2540, 336);
    walkToDialog();
    assertTrue(text(), text().contains("red dragon"));
    closeDialog();
    waitFor("stage 7", () -> stage() == 7 && state() == 0, 10000);
  }

  /** Turns the dragon to face the given way beside the player, holds it still and fires. */
  void shoot(Object dragon, int facing) {
    set(dragon, "linkedSprite.counter", 0);
    set(dragon, "busy", true);
    set(dragon, "x", playerX() + 40 << 8);
    set(dragon, "y", 336 << 8);
    set(dragon, "direction", facing);
    // The dragon is placed 40 pixels right of the player on the ground. Since + binds tighter than
    // <<, the x value is (playerX() + 40) << 8, so a player at 2480 gives 2520 << 8 = 645120. '9'
    // refills magic so every shot can fire.
    tap('9');
    tap(FIRE);
    sleep(300);
  }

  @Test
  public void dragonIsHurtOnlyFromBehindAndFourHitsEndTheGame() {
    play(7, false);
    place(2480, 336);
    Object dragon = sprites(151).get(0);
    // Facing -1 leaves dragonHealth at 256. Each shot with facing 1 takes 64, so four hits bring
    // it from 256 to 0.
    shoot(dragon, -1);
    assertEquals(256, get(screen, "dragonHealth"));
    for (int hit = 1; hit <= 4; hit++) {
      // A new shot waits until the dragon stops blinking.
      waitFor("blinking ends", () -> !(Boolean) get(dragon, "hidden"), 4000);
      shoot(dragon, 1);
      assertEquals(256 - 64 * hit, get(screen, "dragonHealth"));
    }
    waitFor("closing message", Emulator::dialog, 2000);
    assertTrue(text(), text().startsWith("You did it!"));
    closeDialog();
    waitFor("menu", () -> state() == 2, 10000);
    // After the closing message the game is reset: stage 1, nothing in progress, and no Continue.
    // RIGHT therefore jumps from New Game to index 2.
    assertEquals(1, stage());
    assertEquals(0, get(midlet, "gameInProgress"));
    assertEquals(0, get(screen, "continueAvailable"));
    assertEquals("New Game", item());
    tap(RIGHT);
    assertEquals(2, get(screen, "menuIndex"));
  }

  @Test
  public void hintsShowOnceEachOnStageOne() {
    play(1, true);
    closeDialog();
    // the x to start from, the column that shows the hint, the hint
    int[][] hints = { { 250, 34, 1 }, { 1050, 133, 3 }, { 1580, 199, 5 }, { 2550, 322, 6 } };
    // The second value in each row is playerX() >> 3, so 34 covers pixels 272 to 279. The third
    // value indexes hintTexts.
    for (int[] hint : hints) {
      place(hint[0], 336);
      walkToDialog();
      assertEquals(hint[1], playerX() >> 3);
      assertEquals(((String[]) get(screen, "hintTexts"))[hint[2]], text());
      closeDialog();
    }
    // Walking to the first hint spot again opens no dialog, so each hint is shown only once.
    place(250, 336);
    walkTo(300);
    assertFalse(dialog());
  }

  @Test
  public void noHintsWhenHintsAreOff() {
    play(1, false);
    // With hints off, no dialog appears in the first second or at the first hint spot.
    sleep(1000);
    assertFalse(dialog());
    place(250, 336);
    walkTo(300);
    assertFalse(dialog());
  }

  @Test
  public void pauseOpensTheMenuWithContinueWhichResumes() {
    play(2, false);
    place(300, 336);
    // SOFT_RIGHT pauses into the menu on Continue, and FIRE resumes with the player still at 300.
    tap(SOFT_RIGHT);
    waitFor("menu", () -> state() == 2, 10000);
    assertEquals("Continue", item());
    tap(FIRE);
    waitFor("play", () -> state() == 0, 2000);
    assertEquals(300, playerX());
    // Making another Displayable current also sends the game to its menu.
    javax.microedition.lcdui.Display.getDisplay((javax.microedition.midlet.MIDlet) midlet)
        .setCurrent(new javax.microedition.lcdui.Form("away"));
    waitFor("menu", () -> state() == 2, 10000);
  }

  @Test
  public void aLaterStartContinuesTheSavedStageFromItsCheckpoint() {
    play(2, false);
    place(690, 336);
    // Reaching 720 saves the checkpoint, and start(true) keeps it. SOFT_LEFT on Continue resumes
    // stage 2 at column 741.
    walkTo(720);
    start(true);
    assertEquals(1, get(screen, "continueAvailable"));
    tap(SOFT_LEFT);
    waitFor("play", () -> state() == 0, 10000);
    assertEquals(2, stage());
    assertEquals(741, playerX());
  }

  @Test
  public void cheatCodeUnlocksStageCheckpointHeartsAndMagicKeys() {
    play(1, false);
    // Typed during play, this key sequence sets cheatUnlocked.
    for (char key : "*0#987*".toCharArray()) {
      tap(key);
    }
    waitFor("unlocked", () -> (Boolean) get(screen, "cheatUnlocked"), 3000);
    sleep(1500);
    // With the cheat unlocked, '*' moves to the next stage, '#' to the previous one, and '0' to
    // the stage 1 checkpoint at 805. '7' restores hearts to 3 and '9' restores magic to 3.
    tap('*');
    waitFor("stage 2", () -> stage() == 2 && state() == 0, 10000);
    tap('#');
    waitFor("stage 1", () -> stage() == 1 && state() == 0, 10000);
    tap('0');
    assertEquals(805, playerX());
    set(screen, "heartCount", 1);
    set(midlet, "magic", 0);
    tap('7');
    assertEquals(3, hearts());
    tap('9');
    assertEquals(3, magic());
  }
}
