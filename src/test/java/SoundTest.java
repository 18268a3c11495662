/*
 * Checks sound through the MIDlet's players array, which has 13 slots, one per sound. Tests are
 * run with sound on and with it off.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest extends Emulator {
  /**
   * With sound on, FIRE fills only slot 4, and the slot changes to a new player when the sound
   * ends.
   */
  Object player(int index) {
    return ((Object[]) get(midlet, "players"))[index];
  }

  @Test
  public void withSoundOnTheAskedSoundPlaysToItsEnd() {
    play(1, false);
    set(midlet, "sound", 1);
    assertNull(player(4));
    tap(FIRE);
    Object bolt = player(4);
    assertNotNull(bolt);
    // The end of media reaches playerUpdate, which plays the sound again with a new player.
    waitFor("end of media", () -> player(4) != bolt && player(4) != null, 5000);
    // Every other slot must stay empty.
    for (int i = 0; i < 13; i++) {
      assertTrue(i == 4 || player(i) == null);
    }
  }

  @Test
  public void withSoundOffNoPlayerStarts() {
    // Three RIGHTs reach Sound, and FIRE turns it off.
    tap(RIGHT);
    tap(RIGHT);
    tap(RIGHT);
    tap(FIRE);
    assertEquals(0, get(midlet, "sound"));
    set(screen, "menuIndex", 0);
    // With menuIndex 0 (New Game), FIRE starts play, and the first dialog must be closed before
    // FIRE fires a bolt.
    tap(FIRE);
    waitFor("play", () -> state() == 0, 10000);
    closeDialog();
    tap(FIRE);
    sleep(1000);
    for (int i = 0; i < 13; i++) {
      assertNull(player(i));
    }
  }
}
