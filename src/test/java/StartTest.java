import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
  @Test
  public void introLoadsImagesAndShowsMenu() {
    Emulator.start(false);
    assertEquals(2, Emulator.state());
  }
}
