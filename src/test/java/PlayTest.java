/*
 * Checks play on stages 1 to 4: potions, magic bolts, each kind of harm, the blink after a hit,
 * waves, a sleeping troll, a sagging bridge, a crumbling platform, game over with retry from the
 * checkpoint or return to the menu, and a gate with its switch. Most tests call place() to move
 * the player, which also sets cheatUnlocked. That lets nextStage() skip ahead with '*'. A hit is
 * detected by hearts dropping from 3 to 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest extends Emulator {
  /**
   * These numbers are compared with each sprite's type field, through sprites().
   */
  static final int TROLL = 130, LIZARD = 145, DWARF = 150, POTION = 139, BRIDGE = 136, PLATFORM = 133, GATE = 140, ANGRY = 148;

  @Test
  public void downOnAPotionAddsMagicOrAHeartWhenShort() {
    play(1, false);
    place(300, 336);
    // At full hearts the first DOWN leaves two potions and three hearts. Once hearts drop to 2,
    // the next DOWN restores the third heart and leaves one potion. The potion at 316 then sets
    // magic to 3.
    tap(DOWN);
    assertEquals(3, hearts());
    assertEquals(2, sprites(POTION).size());
    set(screen, "heartCount", 2);
    tap(DOWN);
    assertEquals(3, hearts());
    assertEquals(1, sprites(POTION).size());
    place(316, 336);
    tap(DOWN);
    assertEquals(3, magic());
    assertEquals(0, sprites(POTION).size());
  }

  /**
   * Needs at least one magic and a sprite of the given type. The bolt fired from 560 must cost
   * exactly one magic, and the first enemy of that type must be dead within 3 s.
   */
  void boltKills(int type) {
    place(560, 336);
    Object enemy = sprites(type).get(0);
    int magic = magic();
    tap(FIRE);
    assertEquals(magic - 1, magic());
    waitFor("hit", () -> (Boolean) get(enemy, "dead"), 3000);
  }

  /**
   * '*' works here because place() set cheatUnlocked. The wait ends only when the stage number is
   * higher and play has resumed (state 0).
   */
  void nextStage() {
    int stage = stage();
    tap('*');
    waitFor("next stage", () -> stage() > stage && state() == 0, 10000);
  }

  @Test
  public void boltCostsMagicAndKillsTrollLizardManAndDwarf() {
    // The troll, lizard man and dwarf are tested on stages 2, 3 and 4, one stage after another.
    play(2, false);
    boltKills(TROLL);
    nextStage();
    boltKills(LIZARD);
    nextStage();
    place(560, 336);
    set(midlet, "magic", 0);
    // With no magic, FIRE links no sprite to the player, and the dwarf is still alive after 1.5 s.
    // One magic then allows exactly one bolt.
    tap(FIRE);
    assertNull(get(screen, "player.linkedSprite"));
    sleep(1500);
    assertFalse((Boolean) get(sprites(DWARF).get(0), "dead"));
    set(midlet, "magic", 1);
    boltKills(DWARF);
  }

  /**
   * walkTo is used only when it is positive, so 0 means the player stands still at x. The hit must
   * come within millis.
   */
  void hurts(int stage, int x, int walkTo, long millis) {
    play(stage, false);
    place(x, 336);
    if (walkTo > 0) {
      walkTo(walkTo);
    }
    waitFor("a hit", () -> hearts() == 2, millis);
  }

  @Test
  public void trollShotHurts() {
    hurts(2, 560, 0, 15000);
  }

  @Test
  public void lizardManStrikeHurts() {
    hurts(3, 600, 0, 15000);
  }

  @Test
  public void dwarfFireHurts() {
    hurts(4, 560, 0, 15000);
  }

  @Test
  public void faceLightningHurtsAPlayerStandingStill() {
    // Standing still at 1620 on stage 1, the player is hit, with up to 30 s allowed.
    hurts(1, 1620, 0, 30000);
  }

  @Test
  public void aFaceLeftAsItFiresStillLetsALaterHitEnd() {
    // The face activates while the player is in range. The player then leaves for 1.5 s and comes
    // back, and a later hit must still land, with player.hidden set.
    play(1, false);
    place(1620, 336);
    waitFor("an angry face", () -> sprites(ANGRY).stream().anyMatch(face -> (Boolean) get(face, "activated")), 30000);
    place(300, 336);
    sleep(1500);
    place(1620, 336);
    waitFor("a hit", () -> hearts() == 2 && (Boolean) get(screen, "player.hidden"), 30000);
    // A second hit can only land once blinking has ended, so it counts too.
    waitFor("blinking ends", () -> !(Boolean) get(screen, "player.hidden") || hearts() < 2, 4000);
  }

  @Test
  public void fireHurts() {
    // Walking from 1300 to 1326 on stage 4 must cost a heart within 1 s.
    hurts(4, 1300, 1326, 1000);
  }

  @Test
  public void spikesHurtAndTheHitPlayerBlinksUnhurtForThreeSeconds() {
    // After the hit at 794 the player is hidden (blinking). It stays at 2 hearts for the next 2 s
    // and loses another within the 2 s after that, so the unhurt time is between 2 and 4 s.
    hurts(2, 780, 794, 1000);
    assertTrue((Boolean) get(screen, "player.hidden"));
    sleep(2000);
    assertEquals(2, hearts());
    waitFor("next hit", () -> hearts() == 1, 2000);
  }

  @Test
  public void wavesCatchAFallingPlayerLockInputAndSinkIt() {
    play(3, false);
    place(1300, 336);
    // Walking right from 1300 on stage 3 leads into the waves, which set player.selected. After
    // that, LEFT no longer moves the player, and game over (state 10) follows within 3 s.
    hold(RIGHT, 400);
    assertTrue((Boolean) get(screen, "player.selected"));
    int x = playerX();
    hold(LEFT, 300);
    assertEquals(x, playerX());
    waitFor("game over", () -> state() == 10, 3000);
  }

  @Test
  public void sleepingTrollStaysAsleepForACrouchingPlayerAndWakesForAWalkingOne() {
    play(1, false);
    place(1070, 336);
    Object troll = sprites(TROLL).get(0);
    // The test expects animState 15 after 2 s of crouched walking past the troll, and 14 after 300
    // ms of upright walking.
    down(DOWN);
    hold(RIGHT, 2000);
    up(DOWN);
    assertEquals(15, get(troll, "animState"));
    tap(UP);
    hold(RIGHT, 300);
    assertEquals(14, get(troll, "animState"));
  }

  @Test
  public void bridgeSagsUnderThePlayerAndRisesAfter() {
    play(3, false);
    place(936, 336);
    sleep(300);
    // On the bridge the feet sit 2 pixels lower, at 338, and at least one section is at 346. After
    // the player walks off, the player is back at 336 and every section is at 344.
    assertEquals(338, playerY());
    boolean sagging = false;
    for (Object section : sprites(BRIDGE)) {
      sagging |= (Integer) get(section, "y") >> 8 == 346;
    }
    assertTrue(sagging);
    hold(RIGHT, 1000);
    assertEquals(336, playerY());
    for (Object section : sprites(BRIDGE)) {
      assertEquals(344, (Integer) get(section, "y") >> 8);
    }
  }

  @Test
  public void crumblingPlatformGivesWayAfterThePlayerLands() {
    play(4, false);
    place(900, 336);
    // Walking right from 900 lands the player on a platform that now carries it. Within 3 s the
    // platform leaves the sprite list and the player falls below 340.
    hold(RIGHT, 400);
    assertEquals(PLATFORM, get(screen, "player.carriedSprite.type"));
    assertEquals(336, playerY());
    waitFor("fall", () -> sprites(PLATFORM).isEmpty() && playerY() > 340, 3000);
  }

  @Test
  public void noHeartsLeftIsGameOverWithTryAgainFromTheCheckpointOrMenu() {
    play(2, false);
    place(690, 336);
    // Reaching 720 sets checkpointReached. Walking on to 794 brings hits until the death animation
    // (animState 11) plays, and then game over.
    walkTo(720);
    assertEquals(1, get(midlet, "checkpointReached"));
    walkTo(794);
    waitFor("death", () -> (Integer) get(screen, "player.animState") == 11, 10000);
    waitFor("game over", () -> state() == 10, 5000);
    // SOFT_LEFT retries from the checkpoint at column 741 with 3 hearts. After the second game
    // over, SOFT_RIGHT returns to the menu.
    tap(SOFT_LEFT);
    waitFor("restart", () -> state() == 0, 10000);
    assertEquals(741, playerX());
    assertEquals(3, hearts());
    walkTo(794);
    waitFor("game over", () -> state() == 10, 15000);
    tap(SOFT_RIGHT);
    waitFor("menu", () -> state() == 2, 10000);
  }

  @Test
  public void closedGatePushesBackAndTheSwitchOpensIt() {
    play(1, false);
    place(2550, 336);
    // The closed gate keeps the player left of 2592. A short step back and a tap of DOWN work the
    // switch, which sets the gate's counter to 1.
    hold(RIGHT, 1000);
    assertTrue(playerX() < 2592);
    Object gate = sprites(GATE).get(0);
    hold(LEFT, 120);
    tap(DOWN);
    assertEquals(1, get(gate, "counter"));
    // The gate rises until its y reaches 288, after which walking right takes the player past
    // 2600.
    waitFor("opened", () -> (Integer) get(gate, "y") >> 8 == 288, 2000);
    down(RIGHT);
    waitFor("passed", () -> playerX() > 2600, 2000);
    up(RIGHT);
  }
}
