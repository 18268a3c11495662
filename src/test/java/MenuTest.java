/*
 * Checks the start menu by pressing keys the way the emulator delivers them. The tests cover
 * moving between items, the help page and how it scrolls and returns, the Hints and Sound toggles
 * and whether they survive a restart, and the New Game and Exit items. Each test begins at the
 * menu (state 2), since the base class restarts the MIDlet with a fresh record store before every
 * test.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest extends Emulator {
  /** the value the menu shows beside Hints or Sound */
  String shown(String setting) {
    // The setting's stored integer is used directly as the index into optionValues, so the label
    // the menu shows is whatever that index selects.
    return ((String[]) get(screen, "optionValues"))[(Integer) get(midlet, setting)];
  }

  @Test
  public void arrowsWalkTheItemsSkippingContinue() {
    assertEquals("New Game", item());
    tap(RIGHT);
    assertEquals("Help", item());
    tap('6');
    assertEquals("Hints", item());
    tap(RIGHT);
    assertEquals("Sound", item());
    tap(RIGHT);
    assertEquals("Sound", item());
    tap(LEFT);
    tap('4');
    assertEquals("Help", item());
    tap(LEFT);
    assertEquals("New Game", item());
    tap(LEFT);
    assertEquals("New Game", item());
  }

  @Test
  public void helpShowsAndScrollsAPageAndReturns() {
    tap(RIGHT);
    tap(FIRE);
    assertEquals(3, state());
    assertTrue(((String) get(screen, "text")).contains("Controls:"));
    int lines = (Integer) get(screen, "lineCount");
    int page = (Integer) get(screen, "visibleLines");
    assertTrue(lines > page);
    tap(DOWN);
    // DOWN scrolls one page but stops where the last page fills the view. With 20 lines and 8
    // visible it scrolls by min(8, 12) = 8; with 10 lines it scrolls by min(8, 2) = 2.
    assertEquals(Math.min(page, lines - page), get(screen, "scrollLine"));
    tap(UP);
    assertEquals(0, get(screen, "scrollLine"));
    // Every one of the four keys leaves help for the menu, and menuIndex still points at Help, so
    // SOFT_LEFT reopens the page (state 3) each time.
    for (int key : new int[] { SOFT_LEFT, SOFT_RIGHT, FIRE, '5' }) {
      tap(key);
      assertEquals(2, state());
      tap(SOFT_LEFT);
      assertEquals(3, state());
    }
  }

  @Test
  public void hintsAndSoundToggleAndAreSavedForTheNextStart() {
    tap(RIGHT);
    tap(RIGHT);
    assertEquals("on", shown("hints"));
    tap('5');
    assertEquals("off", shown("hints"));
    tap(RIGHT);
    assertEquals("on", shown("sound"));
    // SOFT_LEFT toggles the value just as '5' did for Hints.
    tap(SOFT_LEFT);
    assertEquals("off", shown("sound"));
    // Keeping the record store shows that both toggles were saved, not just held in memory.
    start(true);
    assertEquals("off", shown("hints"));
    assertEquals("off", shown("sound"));
    set(midlet, "hints", 1);
    // Three RIGHTs from New Game reach Sound, and FIRE switches it back on.
    tap(RIGHT);
    tap(RIGHT);
    tap(RIGHT);
    tap(FIRE);
    assertEquals("on", shown("sound"));
  }

  @Test
  public void newGameWithoutProgressStartsStageOne() {
    tap(SOFT_LEFT);
    waitFor("play", () -> state() == 0, 5000);
    assertEquals(1, stage());
    assertNotNull(get(screen, "player"));
  }

  @Test
  public void newGameWithProgressAsksFirst() {
    set(midlet, "stage", 3);
    // Once stage 3 is reached, New Game first asks for confirmation (state 7). SOFT_RIGHT declines
    // and keeps the stage; of the next two SOFT_LEFTs, the first reopens the question and the
    // second accepts it, which resets to stage 1.
    tap(SOFT_LEFT);
    assertEquals(7, state());
    tap(SOFT_RIGHT);
    assertEquals(2, state());
    assertEquals(3, stage());
    tap(SOFT_LEFT);
    tap(SOFT_LEFT);
    waitFor("play", () -> state() == 0, 5000);
    assertEquals(1, stage());
  }

  @Test
  public void exitEndsTheMidlet() {
    // The thread is read before Exit, while the MIDlet object is still the current one.
    Thread game = (Thread) get(midlet, "gameThread");
    down(SOFT_RIGHT);
    waitFor("exit", () -> !game.isAlive(), 20000);
    // After the game thread ends, the emulator's current MIDlet must no longer be the one that was
    // started.
    assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
  }
}
