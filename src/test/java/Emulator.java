import java.lang.reflect.Field;

import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the MIDlet as the host does: MicroEmulator without a window, through its MIDlet class
 * loader. Keys go in as the emulator delivers them; state is read by reflection, since the
 * MIDlet's classes come from the emulator's class loader.
 */
public abstract class Emulator {
  static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
  static Object midlet;
  static Object screen;

  /** Each test starts the MIDlet anew, in a new record store. */
  @Before
  public void startMidlet() {
    start(false);
  }

  /** Starts the MIDlet and waits for the menu; keepStore keeps the record store of the last start. */
  static void start(boolean keepStore) {
    if (midlet == null) {
      Headless.main(new String[] { "--quiet", "-cp", "target/classes", "GameMidlet" });
    } else {
      stop();
      if (!keepStore) {
        ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
      }
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }
    midlet = MIDletBridge.getCurrentMIDlet();
    screen = get(midlet, "gameView");
    waitFor("menu", () -> state() == 2, 20000);
  }

  /** Ends the MIDlet as the Exit item does and waits for its game thread. */
  static void stop() {
    set(midlet, "destroyed", true);
    try {
      ((Thread) get(midlet, "gameThread")).join(30000);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * From the menu, plays the given stage as Continue does after a restart; hints as given, sound
   * off (the stand-in sound device stalls a sound stopped while it plays).
   */
  static void play(int stage, boolean hints) {
    set(midlet, "stage", stage);
    set(midlet, "hints", hints ? 1 : 0);
    set(midlet, "sound", 0);
    set(screen, "continueAvailable", 1);
    set(screen, "menuIndex", 1);
    tap(SOFT_LEFT);
    waitFor("play", () -> state() == 0, 10000);
    sleep(200);
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static void down(int key) {
    display().keyPressed(key);
    sleep(60);
  }

  static void up(int key) {
    display().keyReleased(key);
    sleep(60);
  }

  static void tap(int key) {
    down(key);
    up(key);
  }

  static void hold(int key, long millis) {
    display().keyPressed(key);
    sleep(millis);
    up(key);
  }

  static int state() {
    return (Integer) get(screen, "state");
  }

  static int stage() {
    return (Integer) get(midlet, "stage");
  }

  static boolean dialog() {
    return (Boolean) get(screen, "dialogShown");
  }

  /** Moves the player to pixel (x, y), its feet, through the game's own checkpoint return. */
  static void place(int x, int y) {
    set(midlet, "checkpointX", x);
    set(midlet, "checkpointY", y);
    set(midlet, "checkpointDirection", 1);
    set(screen, "cheatUnlocked", true);
    tap('0');
    sleep(300);
  }

  /** Walks until the player reaches pixel column x. */
  static void walkTo(int x) {
    int key = x > playerX() ? RIGHT : LEFT;
    down(key);
    waitFor("walk to " + x, () -> key == RIGHT ? playerX() >= x : playerX() <= x, 5000);
    up(key);
  }

  /** Walks right until a dialog opens. */
  static void walkToDialog() {
    down(RIGHT);
    waitFor("dialog", Emulator::dialog, 5000);
    up(RIGHT);
  }

  /** the menu item shown */
  static String item() {
    return ((String[]) get(screen, "menuItems"))[(Integer) get(screen, "menuIndex")];
  }

  static int hearts() {
    return (Integer) get(screen, "heartCount");
  }

  static int magic() {
    return (Integer) get(midlet, "magic");
  }

  /** the sprites of a type in play */
  static java.util.List<Object> sprites(int type) {
    java.util.List<Object> found = new java.util.ArrayList<>();
    for (Object sprite : ((java.util.Vector<?>) get(screen, "spriteList")).toArray()) {
      if ((Integer) get(sprite, "type") == type) {
        found.add(sprite);
      }
    }
    return found;
  }

  static int playerX() {
    return (Integer) get(screen, "player.x") >> 8;
  }

  static int playerY() {
    return (Integer) get(screen, "player.y") >> 8;
  }

  /** Waits for a shown dialog and closes it with a key. */
  static void closeDialog() {
    waitFor("dialog", () -> dialog() && get(screen, "guideSprite") != null
        && (Boolean) get(screen, "guideSprite.selected"), 10000);
    tap('5');
    waitFor("dialog closed", () -> !dialog(), 5000);
  }

  static void waitFor(String what, java.util.function.BooleanSupplier condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
      }
      sleep(20);
    }
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** Reads a field, or a dotted path of fields, by reflection. */
  static Object get(Object object, String path) {
    for (String name : path.split("\\.")) {
      try {
        object = field(object.getClass(), name).get(object);
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }
    }
    return object;
  }

  static void set(Object object, String path, Object value) {
    int dot = path.lastIndexOf('.');
    Object owner = dot < 0 ? object : get(object, path.substring(0, dot));
    try {
      field(owner.getClass(), path.substring(dot + 1)).set(owner, value);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  private static Field field(Class<?> type, String name) {
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      } catch (NoSuchFieldException e) {
      }
    }
    throw new IllegalArgumentException(type.getName() + " has no field " + name);
  }
}
