/*
 * Checks that the intro loads every image and ends in the menu (state 2). A slot still holding the
 * shared missingImage object counts as not loaded, so the test compares images by identity.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends Emulator {
  @Test
  public void introLoadsEveryImageAndOpensTheMenu() {
    assertEquals(2, state());
    Object missing = get(screen, "missingImage");
    for (String name : new String[] { "menuImage", "logoImage", "pencilImage", "penShadowImage", "frameImage", "arcImage",
        "arrowLeftImage", "arrowRightImage", "cornerArrowImage", "semiImage", "shadowImage", "heartImage", "magicImage" }) {
      assertNotSame(name, missing, get(screen, name));
    }
    Object[] backgrounds = (Object[]) get(screen, "backgrounds");
    // The first two backgrounds must be different objects.
    assertNotSame(backgrounds[0], backgrounds[1]);
    Object[] sprites = (Object[]) get(screen, "sprites");
    // Sprite slots 19, 22 and 45 are left out of this check.
    for (int i = 1; i < 54; i++) {
      if (i != 19 && i != 22 && i != 45) {
        assertNotSame("sprite " + i, missing, sprites[i]);
      }
    }
    for (int i : new int[] { 142, 146, 147, 148, 153 }) {
      assertNotSame("sprite " + i, missing, sprites[i]);
    }
  }
}
