import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas. Positions of sprites are kept in pixels shifted left by 8 bits.
 */
class GameScreen extends FullCanvas implements Runnable {
  static final boolean DEBUG = false;
  // KEYS
  static final int KEY_SOFT_RIGHT = -7;
  /**
   * The key handlers compare against the same literal numbers rather than these names: -6 and -7
   * are the softkeys and -1 to -5 the directions and fire. The digit keys arrive as their MIDP
   * codes 48 to 57.
   */
  static final int KEY_SOFT_LEFT = -6;
  static final int KEY_UP = -1;
  static final int KEY_DOWN = -2;
  static final int KEY_LEFT = -3;
  static final int KEY_RIGHT = -4;
  static final int KEY_FIRE = -5;
  /**
   * drawScreen draws every frame into backBufferImage through this Graphics, and paint only copies
   * the finished image to the screen.
   */
  Graphics backBuffer;
  Image backBufferImage;
  // MENU MESSAGES
  static final String[] messages = {
      "EORLAS - THE DARK ELF SPY\n\nControls:\n4,6 - Left, Right\n2 - Crouch, or Climb\n8 - Jump, or Climb,\nor Activate\n5 - Attack\n1 - Jump Left\n3 - Jump Right\n\n(c) Copyright 2005\nLantern Works\nwww.lanternworks.example\n",
      "Abort current game?", "No", "Yes", "UP/DOWN: Scroll, SOFTKEY: Menu", "Menu", "Try again", "Loading", "New", "Game Over",
      "Continue", "New Game", "Help", "Exit", "Select", "Hints", "Sound", "off", "on", "a Lantern Works production",
      "Hello, I'm Tyara, the Fairy. I will be your guide.\nYou must find and bring back the stolen crystals.",
      "You can pick up items, by pressing DOWN or key 8. Red potions will heal you, blue potions increase your magic power.", " ",
      "To pass by the sleeping troll unspotted, press DOWN or key 8. You can use your magic power to knock him out by pressing FIRE or key 5.",
      " ", "Look out for sentinels, they will attack you if you don't move.",
      "You can open the gate with this switch by pressing DOWN, or key 8.", " ", "You've recovered a crystal!", "Missing crystals",
      "You did it! The elves gain back the precious crystals and you continue your everyday life but your name will be remembered for all times.",
      "All crystals have been recovered! But a red dragon blocks your path. The only way you can get back home is to defeat him..." };
  /**
   * showHint(n) shows messages[20 + n]. startLevel asks for index 0, and moveSprite asks for 1, 3,
   * 5 and 6 when the player reaches fixed tile columns.
   */
  static final String[] hintTexts = { messages[20], messages[21], messages[22], messages[23], messages[24], messages[25], messages[26],
      messages[27] };
  /**
   * Menu order is New Game, Continue, Help, Hints, Sound. handleMenuKey and drawMenu test entries
   * with == against elements of messages, so this array must hold those same String references.
   */
  static final String[] menuItems = { messages[11], messages[10], messages[12], messages[15], messages[16] };
  /**
   * Indexed by midlet.hints and midlet.sound: 0 shows the off text and 1 the on text.
   */
  static final String[] optionValues = { messages[17], messages[18] };
  /**
   * Counts calls to drawScreen.
   */
  int frameTick;
  /** the index of current menu item */
  int menuIndex;
  /**
   * 1 when Continue can be chosen. With 0, left and right in the menu skip the Continue entry.
   */
  int continueAvailable;
  int helpPage;
  int dialogY;
  int dialogDirection;
  /** if dialog displaying */
  boolean dialogShown;
  /**
   * Set true at the end of startLevel and false by endGame. While true, choosing Continue resumes
   * the level in memory instead of reloading it.
   */
  boolean canContinue;
  /**
   * Set when redrawLevel spawns a dragon record. drawGame then draws the dragon's health bar.
   */
  boolean bossActive;
  int lastLevel;
  /**
   * Half the height of the visible dialog band. runDialog grows it by 3 per frame until it reaches
   * dialogHeight / 2.
   */
  int dialogReveal;
  /** height of dialog */
  int dialogHeight;
  GameMidlet midlet;
  Display display;
  int screenWidth = getWidth();
  int screenHeight = getHeight();
  static final int MENU_STEP = 10;
  static final int MENU_PAGE = 2;
  static Hashtable imageCache = new Hashtable();
  DirectGraphics bufferDirect;
  /**
   * redrawLevel draws the current page's scenery once into cacheImage (background, static tiles,
   * HUD frame). drawGame copies that image every frame before drawing the sprites over it.
   */
  Graphics cacheGraphics;
  DirectGraphics cacheDirect;
  Image cacheImage;
  /**
   * 1 on stages 5 to 7, which use the second background, and 0 on all other stages.
   */
  int backgroundIndex;
  Image[] backgrounds = new Image[2];
  Image menuImage;
  Image logoImage;
  Image emptyImage;
  Image shadowImage;
  Image arcImage;
  Image spareImage;
  Image arrowLeftImage;
  Image arrowRightImage;
  Image cornerArrowImage;
  Image semiImage;
  /** camera position for current game screen */
  int cameraX;
  /**
   * Both camera values are multiples of 176 pixels. The view jumps a whole page at a time instead
   * of scrolling.
   */
  int cameraY;
  // The key handlers change the state on the event thread while the game loop spins on it.
  volatile int state = -1;
  /**
   * tick will not render again before this time in ms. runDialog and the cheat-fairy loop also set
   * it, with their own 20 ms step.
   */
  long frameDeadline;
  // key flags
  static final int FLAG_UP = 1;
  static final int FLAG_DOWN = 2;
  static final int FLAG_LEFT = 4;
  static final int FLAG_RIGHT = 8;
  static final int FLAG_FIRE = 16;
  // states
  static final int STATE_IDLE = 0;
  static final int STATE_WALK = 1;
  static final int STATE_JUMP = 2;
  static final int STATE_FALL = 3;
  static final int STATE_CLIMB = 4;
  static final int STATE_HURT = 5;
  // sprite types
  static final int TYPE_NONE = 0;
  /**
   * Sprite types start at 129 so they can index the 256-entry sprites array above the image slots
   * 1 to 53 filled from files. A negative level code yields a left-facing sprite, because the
   * Sprite constructor takes the sign as direction.
   */
  static final int TYPE_PLAYER = 129;
  static final int TYPE_TROLL = 130;
  static final int TYPE_PLATFORM = 131;
  static final int TYPE_FIRE = 132;
  static final int TYPE_CRUMBLING_PLATFORM = 133;
  static final int TYPE_TROLL_SHOT = 134;
  static final int TYPE_WAVE = 135;
  static final int TYPE_BRIDGE = 136;
  static final int TYPE_FACE = 137;
  static final int TYPE_138 = 138;
  static final int TYPE_POTION = 139;
  static final int TYPE_GATE = 140;
  static final int TYPE_BOLT = 141;
  static final int TYPE_BUTTERFLY = 142;
  static final int TYPE_SHADOW = 143;
  static final int TYPE_144 = 144;
  static final int TYPE_LIZARD = 145;
  static final int TYPE_FAIRY = 146;
  static final int TYPE_TRAIL = 147;
  static final int TYPE_ANGRY_FACE = 148;
  static final int TYPE_149 = 149;
  static final int TYPE_DWARF = 150;
  static final int TYPE_DRAGON = 151;
  static final int TYPE_DRAGON_FIRE = 152;
  static final int TYPE_ZZZ = 153;
  static final int TYPE_DWARF_FIRE = 154;
  static final int TYPE_BLUE_CRYSTAL = 155;
  static final int TYPE_RED_CRYSTAL = 156;
  static final int TYPE_GREEN_CRYSTAL = 157;
  static final int TILE_SIZE = 8;
  static final int TILE_UNIT = 8;
  static final int SUB_TILE = 128;
  static final int FIXED_TWO = 512;
  /**
   * Positions use 8 fractional bits, so 256 is one pixel. The literal speeds elsewhere follow this
   * scale: walking at 512 moves 2 pixels a frame, crouch-walking at 128 half a pixel, and 204 is
   * the lizard and dwarf pace.
   */
  static final int FIXED_ONE = 256;
  static final int SLOW_SPEED = 204;
  int menuScroll;
  int scrollStep = 16;
  int scrollDirection;
  Image overlayImage;
  Image footerImage;
  static Image missingImage;
  /**
   * Per-frame fixed-point displacement that the fairy's updateSprite applies while it is not
   * selected. runDialog and the cheat handler set these before moving the fairy; runDialog's final
   * values 512 and -204 send it off to the right and upward.
   */
  int fairyDx;
  int fairyDy;
  static final int INTRO_STEP = 4;
  static final int INTRO_PHASES = 5;
  // sounds
  static final int SOUND_FIRE = 0;
  static final int SOUND_CRYSTAL = 1;
  static final int SOUND_GAME_OVER = 2;
  static final int SOUND_HURT = 3;
  static final int SOUND_SHOOT = 4;
  static final int SOUND_GATE = 5;
  static final int SOUND_FACE = 6;
  static final int SOUND_TRAP = 7;
  static final int SOUND_TROLL = 8;
  static final int SOUND_FAIRY = 9;
  static final int SOUND_LOGO = 10;
  static final int SOUND_PICKUP = 11;
  static final int SOUND_LAND = 12;
  /**
   * Fixed-point position where a ledge climb began. While animation 10 runs, updateSprite places
   * the player at this point plus the climbSteps offsets.
   */
  int climbStartX;
  int climbStartY;
  /**
   * spriteOffsets[n] is the index in animData where the record of animation n starts. It is filled
   * once in the constructor.
   */
  int[] spriteOffsets;
  /** end index of every wrapped line of 'text' */
  short[] lineStarts = new short[150];
  /** 1 where a wrapped line ends with a newline character */
  byte[] lineBreaks = new byte[150];
  /**
   * Index of the first wrapped line that drawTextLines shows. The help keys move it a page at a
   * time.
   */
  int scrollLine;
  /**
   * Number of wrapped lines in text, as returned by wrapText.
   */
  int lineCount;
  /** current (word-wrapped) text to display */
  String text;
  /**
   * Minimum gap in ms between renders in tick. The constructor sets it to 20, so at most about 50
   * frames a second.
   */
  int frameDelay = 10;
  /**
   * Page size used by placeCamera. The constructor sets both to 176, matching the literal 176 that
   * the page logic elsewhere uses.
   */
  final int baseWidth;
  final int baseHeight;
  static final int FONT_FACE = 64;
  static Font smallFont;
  static int lineHeight;
  static int lineChars;
  static int visibleLines;
  /**
   * Tile columns (player x in 8-pixel units) at which moveSprite calls showHint. Those hints
   * appear on stage 1 only, once each.
   */
  static final int ITEMS_HINT_COLUMN = 34;
  static final int TROLL_HINT_COLUMN = 133;
  static final int SENTINEL_HINT_COLUMN = 199;
  static final int SWITCH_HINT_COLUMN = 322;
  static final int MAX_LIFE = 3;
  static final int SAW_FRAMES = 4;
  static final int MAX_MAGIC = 3;
  static final int START_LIFE = 3;
  static final int HUD_ICONS = 3;
  static final int LIFE_BONUS = 1;
  static final int MAGIC_BONUS = 1;
  static final int MAGIC_COST = 1;
  static final int DAMAGE = 1;
  static final int START_SCORE = 0;
  static final int SHOOT_ANIM = 18;
  static final int HUD_OFFSET_Y = -28;
  static final int DEATH_ANIM = 11;
  static final int HUD_ICON_OFFSET = -8;
  static final int BOLT_BASE = 0;
  static final int BOLT_JITTER_MIN = -5;
  static final int BOLT_JITTER_MAX = 5;
  static final int BOLT_COLOR_CHANCE = 1;
  static final int BOLT_JITTER_RANGE = 10;
  static final int FAIRY_ENTRY_STEPS = 40;
  static final int FAIRY_PATH_FRAMES = 2;
  static final int TROLL_HEIGHT = 40;
  static final int WAVE_OFFSET_Y = 16;
  static final int CRYSTAL_OFFSET_Y = 24;
  static final int FIRE_OFFSET_Y = 32;
  static final int LIZARD_OFFSET_Y = 40;
  static final int BRIDGE_OFFSET_Y = 16;
  static final int WAVE_OFFSET_X = 20;
  static final int PLAYER_OFFSET_Y = 40;
  static final int PLAYER_WIDTH = 11;
  static final int DRAGON_OFFSET_Y = 48;
  static final int DRAGON_WIDTH = 38;
  static final int TROLL_OFFSET_Y = 40;
  static final int FIRE_OFFSET_X = 12;
  static final int DWARF_WIDTH = 32;
  static final int BOSS_WIDTH = 52;
  static final int SLEEPER_OFFSET_Y = 48;
  static final int DWARF_HEIGHT = 24;
  static final int SWITCH_OFFSET_Y = 80;
  static final int SWITCH_OFFSET_X = 12;
  static final int GATE_HEIGHT = 24;
  static final int ZZZ_WIDTH = 19;
  static final int ZZZ_HEIGHT = 15;
  static final int FACE_OFFSET_Y = 21;
  static int menuTextY;
  static final int PLAYER_TILE_HEIGHT = 5;
  /**
   * Fall speed per frame in fixed point, picked by counter >> 2 in moveSprite. Fall frames 1 to 3
   * drop 2 pixels, 4 to 7 drop 4, 8 to 11 drop 6, and frame 12 onward drops 7.
   */
  static final int[] fallVelocities = { 512, 1024, 1536, 1792 };
  /**
   * Rise per frame of a jump, indexed by jumpStep from 1, since jumpStep 0 means not jumping.
   * Entries 1 to 14 add up to 14592, so a jump held for its full 14 steps lifts the player 57
   * pixels.
   */
  static final int[] jumpVelocities = { 0, 1792, 1536, 1280, 1280, 1280, 1280, 1280, 1024, 1024, 768, 768, 512, 512, 256 };
  /**
   * Fall speeds for troll shots, using the same counter >> 2 index. A shot sinks 1 pixel a frame
   * for its first 11 frames and 3 pixels after that.
   */
  static final int[] shotFallVelocities = { 256, 256, 256, 768 };
  /** climbSteps[i*2] = X; climbSteps[i*2+1] = Y */
  static final int[] climbSteps = { 0, 0, 0, 10, 4, 20, 6, 40 };
  /**
   * Pixel offsets for the hovering fairy and faces. Each entry is held for two frames through
   * counter >> 1, giving a 28-frame swing between +5 and -5.
   */
  static final int[] bobOffsets = { 0, 3, 4, 5, 5, 4, 3, 0, -3, -4, -5, -5, -4, -3 };
  /** points the fairy flies through, x/y pairs relative to the camera */
  static final int[] fairyPath = { 123, 0, 121, 12, 117, 22, 111, 32, 105, 40, 97, 46, 85, 50, 73, 53, 59, 54, 48, 52, 32, 42, 19,
      29, 10, 25 };
  /** frame composition data */
  static final short[] animData = new short[] { 1, 11, 37, 0, 0, 0, 11, 37, 0, 6, 27, 37, 80, 11, 0, 14, 37, 6, 25, 0, 25, 37, 1, 50,
      0, 23, 37, 2, 73, 0, 14, 37, 6, 87, 0, 26, 37, 0, 112, 0, 27, 37, 0, 4, 14, 36, 150, 64, 107, 13, 36, 0, 77, 107, 14, 36, 0, 64,
      107, 13, 36, 0, 91, 107, 14, 36, 0, 1, 16, 27, 0, 0, 37, 16, 27, 0, 4, 22, 27, 200, 15, 37, 17, 27, 2, 33, 37, 22, 27, 0, 55, 37,
      17, 27, 2, 72, 37, 22, 27, 0, 1, 30, 47, 0, 114, 104, 30, 47, 0, 1, 10, 36, 0, 72, 140, 10, 36, 0, 2, 15, 36, 200, 83, 144, 15,
      36, 0, 98, 144, 15, 36, 0, 1, 13, 36, 0, 64, 107, 13, 36, 0, 2, 30, 27, 100, 114, 151, 30, 33, 0, 0, 37, 14, 27, 8, 4, 20, 41,
      150, 0, 103, 15, 41, 2, 15, 103, 14, 41, 3, 29, 103, 20, 41, 0, 49, 103, 15, 41, 2, 4, 36, 12, 200, 0, 144, 18, 29, 9, 18, 144,
      18, 29, 9, 36, 155, 36, 17, 12, 36, 144, 36, 9, 12, 4, 20, 41, 150, 49, 103, 15, 41, 2, 29, 103, 20, 41, 0, 15, 103, 14, 41, 3,
      0, 103, 15, 41, 2, 1, 23, 41, 0, 0, 40, 23, 41, 0, 6, 23, 40, 100, 4, 0, 19, 40, 2, 23, 0, 23, 40, 0, 46, 0, 20, 40, 1, 66, 0,
      19, 40, 2, 85, 0, 23, 40, 0, 108, 0, 20, 40, 1, 2, 25, 45, 500, 1, 81, 25, 45, 0, 25, 81, 23, 45, 1, 1, 6, 6, 0, 48, 81, 6, 6, 0,
      3, 36, 41, 120, 23, 40, 35, 41, 0, 58, 40, 36, 41, 0, 94, 41, 34, 41, 1, 3, 19, 39, 110, 37, 64, 16, 39, 1, 53, 64, 19, 39, 0,
      71, 64, 19, 39, 0, 2, 16, 37, 150, 0, 37, 16, 27, 0, 0, 0, 11, 37, 2, 2, 13, 37, 150, 64, 107, 13, 36, 0, 0, 0, 11, 37, 1, 1,
      39, 40, 0, 0, 0, 39, 40, 0, 4, 40, 40, 150, 39, 0, 35, 40, 2, 74, 0, 40, 40, 0, 114, 0, 40, 40, 0, 154, 0, 40, 40, 0, 3, 44, 39,
      100, 0, 40, 32, 39, 6, 33, 40, 44, 39, 0, 77, 40, 37, 39, 3, 3, 63, 41, 100, 108, 79, 36, 41, 13, 63, 79, 45, 41, 9, 0, 79, 63,
      41, 11, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 47, 40, 100, 95, 81, 33, 40, 7, 48, 109, 47, 12, 0, 4, 18, 30,
      100, 0, 0, 16, 28, 1, 16, 0, 18, 28, 0, 34, 0, 16, 28, 1, 50, 0, 17, 28, 0, 2, 26, 30, 100, 0, 28, 15, 30, 5, 15, 28, 21, 30, 2,
      2, 75, 37, 100, 46, 58, 37, 27, 8, 0, 75, 41, 10, 0, 3, 53, 53, 100, 0, 0, 53, 53, 0, 53, 0, 52, 47, 3, 105, 0, 47, 48, 2, 3,
      47, 48, 100, 105, 0, 47, 48, 0, 152, 0, 28, 48, 9, 105, 0, 47, 48, 0, 2, 0, 0, 0, 152, 0, 28, 48, 0, 99, 48, 81, 17, 0, 2, 39,
      33, 50, 0, 0, 18, 9, 7, 18, 0, 33, 23, 3, 1, 11, 12, 100, 65, 39, 11, 12, 0, 1, 17, 28, 100, 50, 0, 17, 28, 0, 2, 22, 37, 50, 33,
      37, 22, 27, 0, 11, 0, 14, 37, 3 };
  /**
   * Bottom of the play area in screen pixels. drawSprite cuts off sprites whose base is at or
   * below it, so they do not draw over the HUD frame.
   */
  int clipHeight;
  /**
   * Map size in tiles. tileAt and redrawLevel use the literals 331 and 45, and tiles holds 331 *
   * 45 = 14895 bytes.
   */
  final int mapWidth;
  final int mapHeight;
  /** tile map of the level, mapWidth x mapHeight tiles of 8 pixels */
  byte[] tiles;
  /** current level data, 4 bytes per object */
  byte[] levelData;
  /**
   * 256 image slots, indexed by file number (1 to 53) and by sprite type (129 to 157). Slots that
   * loadSprites does not fill hold missingImage.
   */
  Image[] sprites;
  /**
   * Set to 1 once a hint index has been handled. It is created in the constructor and not reset
   * elsewhere, so each hint comes up once per canvas.
   */
  byte[] hintShown;
  Sprite player;
  Sprite targetSprite;
  /**
   * The gate of the current level, set by setLevel. handleKey reads its counter (0 means closed)
   * and openGate raises it.
   */
  Sprite gateSprite;
  /**
   * The fairy currently in spriteList. Creating a new fairy Sprite removes the previous
   * guideSprite from both lists inside the Sprite constructor.
   */
  Sprite guideSprite;
  Sprite bossSprite;
  Sprite projectileSprite;
  Sprite carrySprite;
  Sprite crystalSprite;
  Sprite trailSprite;
  /**
   * All live sprites in draw order: later entries are drawn over earlier ones. When the page
   * changes, pruneSprites keeps only the solid ones. Every removal is mirrored on spriteListCopy.
   */
  Vector spriteList;
  Vector spriteListCopy;
  Image frameImage;
  /**
   * Set by setStats so that the next drawGame redraws the HUD into the cache image.
   */
  boolean needsRedraw;
  /**
   * Set by showDialog. The run loop clears it and calls runDialog, so a dialog runs on the game
   * thread between frames.
   */
  boolean dialogDirty;
  boolean playerContact;
  /**
   * Set by handleKey when down is pressed on the switch tile, and the run loop then calls
   * openGate. While it is true, updatePlayer does not turn pages.
   */
  boolean gateOpen;
  /**
   * Set by the up key when a jump may start. The next updatePlayer with up held starts take-off
   * animation 37; jumpStep becomes 1 only when that animation ends.
   */
  boolean jumpRequested;
  boolean restartRequested;
  /**
   * -1 or 1 for the diagonal jumps on keys 49 and 51. When take-off ends, updateSprite presses
   * left or right through handleKey, and onLanded resets this to 0.
   */
  int jumpDirection;
  /**
   * Shared frame counter from 0 to 3, advanced every 200 ms in drawGame. Waves take their frame
   * from it, so all waves on a page move in step.
   */
  int animTick;
  long nextTick;
  /**
   * Last pressed key code, cleared to 0 by keyReleased during play. runDialog waits on it, first
   * for a release and then for a new press.
   */
  int lastKey;
  /**
   * Bits of the keys held down (see the FLAG_ constants): set in handleKey, cleared in
   * keyReleased, read each frame by updatePlayer.
   */
  int keyMask;
  int backgroundOffset;
  int bonusPoints;
  /**
   * Starts at 256 for each level. A bolt travelling the same way the dragon faces takes 64, so
   * four such hits defeat it.
   */
  int dragonHealth;
  /**
   * Set by keyPressed during play so that the game thread, not the event thread, runs handleKey
   * for lastKey between frames.
   */
  boolean keyPending;
  /**
   * Hearts from 0 to 3, kept in range by setStats. Reaching 0 starts the death animation.
   */
  int heartCount;
  /**
   * setStats keeps this in the range 0 to 99999.
   */
  int healthValue;
  Image heartImage;
  Image magicImage;
  /**
   * Time of the last player input. GameTask 1 switches an idle player to animation 7 once 5
   * seconds have passed without input.
   */
  long lastInputTime;
  /**
   * While true, enemies start no attacks and faces do not turn angry. endGame and onLevelComplete
   * set it; startLevel, redrawLevel and stepping out of a carried shadow clear it.
   */
  boolean spawnBlocked;
  String loadingText;
  int loadCount;
  /**
   * Seeded with 0, so every launch draws the same sequence of random values.
   */
  Random random;
  /**
   * True while play is paused in the menu (set by pauseGame, cleared by Continue). GameTask.run
   * postpones itself by a second while this is set.
   */
  boolean gameRunning;
  /**
   * Set by endGame. The run loop then switches to state 10.
   */
  boolean gameOver;
  /**
   * Set by onLevelComplete. After the next dialog the run loop advances the stage, or after stage
   * 7 ends the run.
   */
  boolean finalPhase;
  /**
   * startLevel cancels the old timer and creates a new one, so tasks from a previous attempt do
   * not fire into the new level.
   */
  Timer timer;
  /**
   * Points of the intro pencil path in pixels, with penDown[i] telling whether the move to point i
   * draws.
   */
  int[] penPathX;
  int[] penPathY;
  int[] penDown;
  /**
   * Pencil position in 16.16 fixed point, not the 8-bit format that sprites use.
   */
  int penXFixed;
  int penYFixed;
  /**
   * Pencil position one step earlier, in whole pixels. drawIntro erases the old pencil there and
   * draws the line from it to the current position.
   */
  int introX;
  int introY;
  /**
   * How far the pencil is lifted, from 0 to 4 pixels, during moves that do not draw.
   */
  int introOffset;
  int penStepX;
  int penStepY;
  int introIndex;
  /**
   * Frames left on the current pencil segment. Once the path is done, it is reused as the wipe
   * angle in degrees.
   */
  int introStep;
  Image splashImage;
  Image penShadowImage;
  Image pencilImage;
  long currentTime;
  boolean cheatUnlocked;
  /**
   * How many entries of cheatCode have been matched in a row. Any key that does not match resets
   * it to 0.
   */
  int cheatIndex;
  int spareIndex;
  static final byte[] cheatCode = { 42, 48, 35, 57, 56, 55, 42 };

  static {
    // Loads the placeholder image once. If the resource is missing, a blank 1x1 image takes its
    // place, so missingImage is never null.
    try {
      missingImage = Image.createImage("/noimg.png");
    } catch (Exception e) {
      missingImage = Image.createImage(1, 1);
    }
    // Proportional face, bold style, small size, in MIDP Font constants. The line height and
    // characters per line below are fixed numbers, not measured from the font.
    smallFont = Font.getFont(64, 1, 8);
    lineHeight = 15;
    lineChars = 24;
    visibleLines = 12;
    menuTextY = 173;
  }

  /**
   * Shows the logo screen (state 8 draws the menu background) with its sound, then blocks the
   * calling thread for 1.1 seconds. The caller sets the next state afterwards.
   */
  void showLogo() {
    state = 8;
    render();
    midlet.playSound(SOUND_LOGO);
    try {
      Thread.sleep(1100L);
    } catch (Exception e) {
    }
  }

  /**
   * Intro animation, one step per frame. A pencil travels between the points of
   * penPathX/penPathY, drawing a line on segments whose penDown is 1 and moving lifted on
   * those with 0. Point 0 is never a target, because introIndex is advanced before use. After the
   * last point a white arc wipe uncovers the splash over 45 frames, then the game loads and the
   * menu opens.
   */
  void updateIntro() {
    // divisor scales the segment lengths. A lifted move takes 64 / 4 = 16 frames and a drawn one
    // 128 / 4 = 32.
    int divisor = 4;
    if (introIndex < penPathX.length) {
      if (introStep == 0) {
        introIndex++;
        if (introIndex < penPathX.length) {
          if (penDown[introIndex] == 0) {
            introStep = 64 / divisor;
          } else {
            introStep = 128 / divisor;
          }
          // The step is the distance to the target in 16.16 fixed point divided by the frame
          // count. For a drawn 128-pixel horizontal segment over 32 frames, that is 4 << 16, or 4
          // pixels a frame. Targets are one pixel past the listed point, and drawIntro draws the
          // line one pixel up and left, so the line lands on the listed coordinates.
          penStepX = (penPathX[introIndex] + 1 - (penXFixed >> 16) << 16) / introStep;
          penStepY = (penPathY[introIndex] + 1 - (penYFixed >> 16) << 16) / introStep;
        }
        // On a segment change, the current pixel position is recorded so that drawIntro erases and
        // connects from it.
        introX = penXFixed >> 16;
        introY = penYFixed >> 16;
      } else {
        // On a lifted move the pencil rises one pixel a frame until introOffset reaches 4, then
        // sinks back over the segment's last 4 frames, so it touches down exactly as the move
        // ends.
        if (penDown[introIndex] == 0) {
          if (introStep <= 16 / divisor) {
            introOffset--;
          } else if (introOffset < 16 / divisor) {
            introOffset++;
          }
        }
        introX = penXFixed >> 16;
        introY = penYFixed >> 16;
        introStep--;
        penXFixed += penStepX;
        penYFixed += penStepY;
      }
    } else {
      // After the last point introStep becomes the wipe angle. The fairy sound starts on its first
      // frame, and it grows by 8 a frame up to 360.
      if (introStep == 0) {
        midlet.playSound(SOUND_FAIRY);
      }
      if (introStep < 360) {
        introStep += 8;
      } else {
        // Pushing introStep past 360 makes drawIntro show the whole splash. The loading screen
        // (state 9) then stays up while loadSprites reports progress through loadImage's render
        // calls; the logo follows, and state 2 opens the menu.
        introStep += 361;
        render();
        state = 9;
        loadSprites(false);
        showLogo();
        state = 2;
        render();
      }
    }
  }

  void drawIntro(Graphics graphics) {
    setClipRect(graphics, 0, 0, screenWidth, screenHeight);
    // In state 4, render draws into cacheImage, which is kept between frames. So each step erases
    // only the pencil and its shadow at the previous spot with white rectangles and adds the new
    // line piece, instead of redrawing the screen.
    if (introIndex < penPathX.length) {
      int penX = penXFixed >> 16;
      int penY = penYFixed >> 16;
      graphics.setColor(255, 255, 255);
      graphics.fillRect(introX + introOffset, introY + 1 - introOffset - pencilImage.getHeight(), pencilImage.getWidth(),
          pencilImage.getHeight());
      graphics.fillRect(introX, introY + 3 - penShadowImage.getHeight(), penShadowImage.getWidth(), penShadowImage.getHeight());
      graphics.drawImage(penShadowImage, penX, penY + 3, 36);
      graphics.drawImage(pencilImage, penX + introOffset, penY + 1 - introOffset, 36);
      if (penDown[introIndex] == 1) {
        graphics.setColor(0);
        graphics.drawLine(penX - 1, penY - 1, introX - 1, introY - 1);
      }
    } else if (introStep <= 360) {
      // The splash shows only in a 126x126 window. A white 256-pixel pie covers the part not yet
      // uncovered: it starts at 12 o'clock and runs counter-clockwise over 360 - introStep
      // degrees.
      setClipRect(graphics, 25, 41, 126, 126);
      graphics.drawImage(splashImage, 0, 0, 20);
      graphics.setColor(255, 255, 255);
      graphics.fillArc((screenWidth - 256) / 2, (screenHeight - 256) / 2, 256, 256, 90, introStep > 360 ? 0 : 360 - introStep);
    }
    if (introStep > 360) {
      graphics.drawImage(splashImage, 0, 0, 20);
      setClipRect(graphics, 0, 0, screenWidth, screenHeight);
      graphics.setFont(smallFont);
      graphics.setColor(0);
    }
  }

  /**
   * Draws a dark grey copy one pixel right and one pixel right-and-down, then the text itself on
   * top in the caller's colour, which it restores first.
   */
  void drawShadowedText(Graphics graphics, String str, int x, int y, int anchor) {
    int color = graphics.getColor();
    graphics.setColor(50, 50, 50);
    graphics.drawString(str, x + 1, y, anchor);
    graphics.drawString(str, x + 1, y + 1, anchor);
    graphics.setColor(color);
    graphics.drawString(str, x, y, anchor);
  }

  /**
   * Draws a small wedge clipped to 10x5 pixels out of a 30-pixel circle. Direction 16 gives a
   * wedge with its point at the top (more text above), 32 one with its point at the bottom (more
   * text below). The clip is reset to the whole screen afterwards.
   */
  void drawScrollArrow(Graphics graphics, int x, int y, int direction) {
    x--;
    if (direction == 16) {
      setClipRect(graphics, x - 5, y, 10, 5);
      graphics.fillArc(x - 15, y - 15, 30, 30, 228, 90);
    } else if (direction == 32) {
      setClipRect(graphics, x - 5, y, 10, 5);
      graphics.fillArc(x - 15, y - 15 + 5 - 1, 30, 30, 41, 92);
    }
    setClipRect(graphics, 0, 0, screenWidth, screenHeight);
  }

  byte wrapText(String str) {
    int start = 0;
    int line = 0;
    while (start < str.length()) {
      int end = start + lineChars;
      int breakAt = str.lastIndexOf(32, end);
      if (end > str.length()) {
        breakAt = str.length();
      }
      if (breakAt == -1) {
        breakAt = 0;
      } else {
        // A last space at or before start means the word does not fit in one line. The break then
        // moves forward to the next space after end, or to the end of the text, and that line is
        // longer than lineChars.
        if (breakAt <= end - lineChars) {
          breakAt = str.indexOf(32, end);
        }
        if (breakAt == -1) {
          breakAt = str.length();
        }
      }
      line++;
      // A newline inside the window wins over the space break. The line ends just after it, and
      // lineBreaks marks that the newline character must be cut off when the line is drawn.
      if (str.indexOf(10, end - lineChars) > 0 && str.indexOf(10, end - lineChars) < end) {
        breakAt = str.indexOf(10, end - lineChars);
        breakAt++;
        lineBreaks[line] = 1;
      } else {
        lineBreaks[line] = 0;
      }
      start = breakAt;
      lineStarts[line] = (short) start;
    }
    int lines = line;
    lineStarts[line + 1] = (short) str.length();
    lineBreaks[line + 1] = 0;
    line++;
    for (; line < 20; line++) {
      lineStarts[line] = 0;
      lineBreaks[line] = 0;
    }
    return (byte) lines;
  }

  /**
   * Resets the scroll to the top and rewraps. Help text and dialogs share lineStarts, so this must
   * run before drawTextLines shows new text.
   */
  void setText(String str) {
    this.scrollLine = 0;
    this.text = str;
    this.lineCount = wrapText(this.text);
  }

  /**
   * Draws visibleLines lines from scrollLine on, each centred at screenWidth / 2 and lineHeight
   * apart. Line k is text from lineStarts[k] to lineStarts[k+1], minus one character where
   * lineBreaks marks a newline. Help (state 3) uses the shadowed style.
   */
  void drawTextLines(Graphics graphics, int y) {
    graphics.setFont(smallFont);
    for (int i = 0; i < visibleLines; i++) {
      // A zero end offset marks a line past the end of the text, so that line is skipped.
      if (lineStarts[i + scrollLine + 1] != 0) {
        if (state == 3) {
          drawShadowedText(graphics,
              text.substring(lineStarts[i + scrollLine], lineStarts[i + 1 + scrollLine] - lineBreaks[i + 1 + scrollLine]),
              screenWidth / 2, y + i * lineHeight, 17);
        } else {
          graphics.drawString(
              text.substring(lineStarts[i + scrollLine], lineStarts[i + 1 + scrollLine] - lineBreaks[i + 1 + scrollLine]),
              screenWidth / 2, y + i * lineHeight, 17);
        }
      }
    }
    if (scrollLine > 0) {
      drawScrollArrow(graphics, screenWidth / 2, y - 5 - 4, 16);
    }
    // The down arrow shows while lines are hidden below. For example, with 20 lines and 12 visible
    // it shows while scrollLine < 8.
    if (scrollLine < lineCount - visibleLines) {
      drawScrollArrow(graphics, screenWidth / 2, y + lineHeight * visibleLines + 4, 32);
    }
  }

  /**
   * Each successful load counts toward a percentage: loadCount * 102400 >> 16 is loadCount *
   * 1.5625, capped at 100, so the 64th image reads 100%. Each load renders a frame so the loading
   * text updates. A failed load returns missingImage and is not counted.
   */
  Image loadImage(String path, boolean transparent) {
    try {
      Image image = Image.createImage(path);
      loadCount++;
      int percent = 102400 * loadCount >> 16;
      if (percent > 100) {
        percent = 100;
      }
      loadingText = messages[7] + " " + percent + "%";
      render();
      return image;
    } catch (Exception e) {
      return missingImage;
    }
  }

  void onPause() {
  }

  void resetWorld() {
  }

  /**
   * Load level sprites
   *
   * @param aliasesOnly only fill the type slots from already loaded images
   */
  void loadSprites(boolean aliasesOnly) {
    try {
      if (!aliasesOnly) {
        // enemy sprites
        sprites[18] = loadImage("/018_troll.png", true);
        sprites[43] = loadImage("/045_gyikember.png", true);
        sprites[46] = loadImage("/046_torpemind.png", true);
        sprites[47] = loadImage("/047_sarkanymind.png", true);
        sprites[48] = loadImage("/tuzek.png", true);
        sprites[17] = loadImage("/017_fohos.png", true);
        // background tiles
        sprites[7] = loadImage("/007_nagykavics.png", false);
        sprites[8] = loadImage("/008_nagykavics1.png", false);
        sprites[23] = loadImage("/023_hatterbokor.png", false);
        sprites[25] = loadImage("/025_hatterkisfa.png", false);
        sprites[26] = loadImage("/026_hatterko.png", true);
        sprites[27] = loadImage("/027_hattertuja.png", false);
        sprites[29] = loadImage("/029_kisagkis.png", true);
        sprites[31] = loadImage("/031_odu.png", true);
        sprites[37] = loadImage("/037_fucsomo.png", false);
        sprites[51] = loadImage("/048_kristalyk.png", false);
        sprites[53] = loadImage("/050_kristalyz.png", false);
        backgrounds[0] = loadImage("/hatter.png", false);
        backgrounds[1] = loadImage("/hatter2.png", false);
        // A missing second background falls back to the first, so stages 5 to 7 still get a real
        // background.
        if (backgrounds[1] == missingImage) {
          backgrounds[1] = backgrounds[0];
        }
        frameImage = loadImage("/egeszkeret.png", false);
        arcImage = loadImage("/arc1.png", false);
        arrowLeftImage = loadImage("/arrow1.png", false);
        arrowRightImage = loadImage("/arrow2.png", false);
        cornerArrowImage = loadImage("/arrow3.png", false);
        semiImage = loadImage("/semi.png", false);
        shadowImage = loadImage("/shad.png", false);
        heartImage = loadImage("/eleteronagy.png", false);
        magicImage = loadImage("/varazseronagy.png", false);
        // Level sprite
        sprites[1] = loadImage("/001_agveg1.png", true);
        sprites[2] = loadImage("/002_fa.png", false);
        sprites[3] = loadImage("/003_kispafrany.png", false);
        sprites[4] = loadImage("/004_letra.png", false);
        sprites[5] = loadImage("/005_levelcsomo.png", false);
        sprites[6] = loadImage("/006_logolevel.png", true);
        sprites[9] = loadImage("/009_szikla2.png", true);
        sprites[10] = loadImage("/010_szikla3.png", true);
        sprites[11] = loadImage("/011_talaj.png", false);
        sprites[12] = loadImage("/012_tuske1.png", false);
        sprites[13] = loadImage("/013_tuz.png", false);
        sprites[14] = loadImage("/014_ujfu1.png", false);
        sprites[15] = loadImage("/015_ujfu2.png", false);
        sprites[16] = loadImage("/016_beszakado.png", false);
        sprites[20] = loadImage("/020_akadaly.png", true);
        sprites[21] = loadImage("/021_eletero.png", false);
        sprites[24] = loadImage("/024_fatusko1.png", false);
        sprites[28] = loadImage("/028_hullam.png", false);
        sprites[30] = loadImage("/030_nyito.png", false);
        sprites[32] = loadImage("/032_ronkhid.png", false);
        sprites[33] = loadImage("/033_szempiros.png", true);
        sprites[34] = loadImage("/034_talaj2.png", false);
        sprites[35] = loadImage("/035_talaj2vege.png", true);
        sprites[36] = loadImage("/036_talajveg.png", true);
        sprites[38] = loadImage("/038_oszlop.png", false);
        sprites[39] = loadImage("/039_szikla1.png", true);
        sprites[40] = loadImage("/040_talaj2teteje.png", false);
        sprites[41] = loadImage("/041_talajteteje.png", false);
        // Slot 42 reuses slot 1's image. redrawLevel treats codes 1 and 42 alike as solid and one
        // tile high.
        sprites[42] = sprites[1];
        sprites[44] = loadImage("/042_lovedek.png", true);
        sprites[49] = loadImage("/051_cseppkovek1a.png", false);
        sprites[50] = loadImage("/052_cseppkovek1b.png", false);
        sprites[52] = loadImage("/049_kristalyp.png", false);
        sprites[TYPE_BUTTERFLY] = loadImage("/043_lepke.png", true);
        sprites[TYPE_FAIRY] = loadImage("/tunder.png", true);
        sprites[TYPE_TRAIL] = loadImage("/trail.png", false);
        sprites[TYPE_ANGRY_FACE] = loadImage("/angry.png", false);
        sprites[TYPE_ZZZ] = loadImage("/zzz.png", false);
      }
      // Type slots alias the file slots, so Sprite code can index sprites by its type. This part
      // also runs with aliasesOnly true, as on every loadLevel and on Continue.
      sprites[TYPE_BLUE_CRYSTAL] = sprites[51];
      sprites[TYPE_RED_CRYSTAL] = sprites[52];
      sprites[TYPE_GREEN_CRYSTAL] = sprites[53];
      sprites[TYPE_PLAYER] = sprites[17];
      sprites[TYPE_TROLL] = sprites[18];
      sprites[TYPE_TROLL_SHOT] = sprites[18];
      sprites[TYPE_PLATFORM] = sprites[16];
      sprites[TYPE_FIRE] = sprites[13];
      sprites[TYPE_DRAGON_FIRE] = sprites[48];
      sprites[TYPE_CRUMBLING_PLATFORM] = sprites[16];
      sprites[TYPE_WAVE] = sprites[28];
      sprites[TYPE_BRIDGE] = sprites[32];
      sprites[TYPE_FACE] = sprites[33];
      sprites[TYPE_GATE] = sprites[20];
      sprites[TYPE_BOLT] = sprites[44];
      sprites[TYPE_POTION] = sprites[21];
      sprites[TYPE_SHADOW] = this.shadowImage;
      sprites[TYPE_LIZARD] = sprites[43];
      sprites[TYPE_DWARF] = sprites[46];
      sprites[TYPE_DRAGON] = sprites[47];
      sprites[TYPE_DWARF_FIRE] = sprites[46];
    } catch (Exception ex) {
    }
  }

  /**
   * Sets the 176x176 page and 331x45 map sizes, the intro pencil path, settings and sounds through
   * the midlet, the back buffer and the scenery cache. Images are loaded later, by run and by
   * loadSprites.
   */
  GameScreen(Display display, GameMidlet midlet) {
    baseWidth = 176;
    baseHeight = 176;
    clipHeight = 176;
    mapWidth = 331;
    mapHeight = 45;
    tiles = new byte[14895];
    this.hintShown = new byte[hintTexts.length];
    loadingText = "";
    this.random = new Random(0L);
    // Point 0 is never a target. Then comes a lifted move to (24, 40), four drawn sides of a
    // rectangle reaching about (152, 167), and a lifted exit to the bottom-right corner.
    this.penPathX = new int[] { 0, 24, 24, 152, 24, 151, 151, this.screenWidth };
    this.penPathY = new int[] { 0, 40, 167, 167, 40, 40, 167, this.screenHeight };
    this.penDown = new int[] { 0, 0, 1, 1, 0, 1, 1, 0 };
    // screenWidth and screenHeight already hold the canvas size here, because field initializers
    // run before the constructor body. The pencil starts one pixel right of the screen at
    // mid-height.
    this.penXFixed = this.screenWidth + 1 << 16;
    this.penYFixed = this.screenHeight / 2 << 16;
    this.screenWidth = this.getWidth();
    this.screenHeight = this.getHeight();
    frameDelay = 20;
    this.display = display;
    this.midlet = midlet;
    this.midlet.loadSettings();
    // load all sound
    for (int i = 0; i < GameMidlet.SOUND_COUNT; i++)
      this.midlet.loadSound(i);
    try {
      // create backBuffer
      this.backBufferImage = Image.createImage(this.screenWidth, this.screenHeight);
      this.backBuffer = this.backBufferImage.getGraphics();
      this.bufferDirect = DirectUtils.getDirectGraphics(this.backBuffer);
    } catch (Exception e) {
    }
    // gameInProgress 1 means a game was in progress when last saved, so Continue is offered and
    // preselected.
    if (this.midlet.gameInProgress == 1) {
      continueAvailable = 1;
      menuIndex = 1;
    } else {
      menuIndex = 0;
      continueAvailable = 0;
    }
    // image array
    this.sprites = new Image[256];
    // Every slot starts as missingImage, so drawing a type whose image was never loaded shows the
    // placeholder instead of failing on null.
    for (int i = 0; i < sprites.length; i++)
      sprites[i] = missingImage;
    this.emptyImage = this.menuImage = this.logoImage = missingImage;
    for (int i = 0; i < sprites.length; i++)
      if (sprites[i] == null)
        sprites[i] = sprites[0];
    this.spriteOffsets = new int[100];
    int count = 0;
    // Each animData record is a 4-short header (frame count, collision width, collision height,
    // frame delay in ms) followed by 5 shorts per frame (source x, source y, width, height, x
    // offset). The next record therefore starts 4 + count * 5 later: record 0 is at 0, record 1 at
    // 9 and record 2 at 43.
    for (int i = 0; i < animData.length; i += 4 + animData[i] * 5)
      this.spriteOffsets[count++] = i;
    this.cacheImage = Image.createImage(screenWidth, screenHeight);
    this.cacheGraphics = this.cacheImage.getGraphics();
    this.cacheDirect = DirectUtils.getDirectGraphics(this.cacheGraphics);
  }

  /**
   * Loads the records for midlet.stage from "/<stage>.dat", clears the tile map, places the
   * player, gate and checkpoint with setLevel, then builds the camera's page. Reading the file
   * again restores records that an earlier attempt marked 127, so a restart respawns everything.
   */
  void loadLevel() {
    loadSprites(true);
    try {
      this.levelData = null;
      this.levelData = this.midlet.loadResource("/" + this.midlet.stage + ".dat");
      for (int i = 0; i < this.tiles.length; i++)
        this.tiles[i] = 0;
      this.setLevel();
      this.redrawLevel();
    } catch (Exception e) {
    }
  }

  /**
   * Goes through every record once per load for the objects needed regardless of page: the gate,
   * the player (whose page sets the camera) and the checkpoint kept in the midlet. Record bytes
   * are code, column, row and page, and the last three are read as unsigned 0 to 255.
   */
  void setLevel() {
    for (int i = 0; i < this.levelData.length; i += 4) {
      byte code = this.levelData[i];
      int column = this.levelData[i + 1] >= 0 ? (int) this.levelData[i + 1] : this.levelData[i + 1] + 256;
      int row = this.levelData[i + 2] >= 0 ? (int) this.levelData[i + 2] : this.levelData[i + 2] + 256;
      // x is column * 8 + 2048 * page, so each page byte adds 2048 pixels. For example, column 10
      // with page 1 gives x 2128.
      int xPos = column * 8 + 2048 * (this.levelData[i + 3] >= 0 ? (int) this.levelData[i + 3] : this.levelData[i + 3] + 256);
      int yPos = row * 8;
      // A negative code is a mirrored object. Its absolute value is the kind, and the sign becomes
      // the sprite's direction.
      int spriteDirection = code < 0 ? -1 : 1;
      int kind = Math.abs(code);
      if (kind == 20) {
        // The gate (kind 20) becomes type 140, and gateSprite refers to it. 3072 puts its centre
        // 12 pixels right of the record and its bottom 80 pixels down.
        Sprite gate = new Sprite(spriteDirection * TYPE_GATE, (xPos << 8) + 3072, yPos + 80 << 8);
        gateSprite = gate;
        this.spriteList.addElement(gate);
        this.levelData[i] = 127;
      } else if (kind == 17) {
        // The player's origin is its bottom centre: 1280 places it 5 pixels right of the record,
        // with its feet 40 pixels below the record's top. The camera snaps to the 176-pixel page
        // holding the player, e.g. x 400 gives cameraX 352.
        this.player = new Sprite(spriteDirection * TYPE_PLAYER, (xPos << 8) + 1280, yPos + 40 << 8);
        this.cameraX = (this.player.x >> 8) / 176 * 176;
        this.cameraY = (this.player.y >> 8) / 176 * 176;
        this.levelData[i] = 127;
      } else if (kind == 52) {
        // checkpoint
        this.midlet.checkpointX = xPos + 5;
        this.midlet.checkpointY = yPos + 40;
        this.midlet.checkpointDirection = spriteDirection;
      }
    }
  }

  /**
   * setClip followed by clipRect with the same rectangle leaves exactly that rectangle as the
   * clip.
   */
  void setClipRect(Graphics graphics, int x, int y, int width, int height) {
    graphics.setClip(x, y, width, height);
    graphics.clipRect(x, y, width, height);
  }

  /**
   * Returns the map cell at a tile position: 0 is empty, negative codes are solid, positive codes
   * can be passed through. 4 is climbable, 30 is the gate switch, and 12 hurts a player landing
   * next to it. Negative column and row values are clamped to 0, and rows above 44 to 44.
   */
  int tileAt(int column, int row) {
    if (column < 0)
      column = 0;
    if (row < 0)
      row = 0;
    if (row >= 45)
      row = 44;
    return this.tiles[row * 331 + column];
  }

  /**
   * Draws the visible part of the level into the cache image, fills the tile map and spawns the sprites of the screen.
   */
  void redrawLevel() {
    switch (midlet.stage) {
    case 5:
    case 6:
    case 7:
      backgroundIndex = 1;
      break;
    default:
      backgroundIndex = 0;
      break;
    }
    // The background is tiled from an offset of cameraX modulo half its width. For example, an
    // image 200 pixels wide on cameraX 352 starts at -(352 % 100) = -52.
    backgroundOffset = -(cameraX % (backgrounds[backgroundIndex].getWidth() / 2));
    for (int bgX = backgroundOffset; bgX < screenWidth; bgX += backgrounds[backgroundIndex].getWidth()) {
      for (int bgY = 0; bgY < screenHeight; bgY += backgrounds[backgroundIndex].getHeight()) {
        cacheGraphics.drawImage(backgrounds[backgroundIndex], bgX, bgY, 0);
      }
    }
    for (int i = 0; i < levelData.length; i += 4) {
      int code = levelData[i];
      int column = levelData[i + 1] >= 0 ? (int) levelData[i + 1] : levelData[i + 1] + 256;
      int row = levelData[i + 2] >= 0 ? (int) levelData[i + 2] : levelData[i + 2] + 256;
      int xPos = column * 8 + 2048 * (levelData[i + 3] >= 0 ? (int) levelData[i + 3] : levelData[i + 3] + 256);
      int yPos = row * 8;
      int repeatX = 1;
      int repeatY = 1;
      int spriteDirection = code < 0 ? -1 : 1;
      int kind = Math.abs(code);
      // Only records on this page are processed, with a margin of 32 pixels to the left and 64
      // above. Records marked 127 have already become sprites, and 0 ones are empty.
      if (xPos >= cameraX - 32 && xPos <= cameraX + 176 && yPos >= cameraY - 64 && yPos <= cameraY + 176 && kind != 127
          && kind != 0) {
        if (kind != 18 && kind != 19) {
          // Enemies, potions, crumbling platforms and a reached checkpoint are marked 127 once
          // spawned, so revisiting the page does not duplicate them. Waves, fire, bridges and
          // faces are not solid, so pruneSprites drops them, and they are recreated on each visit.
          if (kind == 44) {
            Sprite dwarf = new Sprite(spriteDirection * TYPE_DWARF, (xPos << 8) + 1536, yPos + 32 << 8);
            spriteList.addElement(dwarf);
            levelData[i] = 127;
          } else if (kind == 45) {
            bossActive = true;
            Sprite boss = new Sprite(spriteDirection * TYPE_DRAGON, (xPos << 8) + 6656, yPos + 48 << 8);
            spriteList.addElement(boss);
            levelData[i] = 127;
          } else if (kind == 43) {
            Sprite lizard = new Sprite(spriteDirection * TYPE_LIZARD, (xPos << 8) + 4864, yPos + 40 << 8);
            spriteList.addElement(lizard);
            levelData[i] = 127;
          } else if (kind == 28) {
            spriteList.addElement(new Sprite(spriteDirection * TYPE_WAVE, (xPos << 8) + 5120, yPos + 16 << 8));
          } else {
            if (kind == 33) {
              if (xPos >= cameraX && xPos < cameraX + 176) {
                // A face appears at a random x on the page (cameraX + 0 to 155) at its record's
                // height. Its type-0 anchor, linked both ways, holds the spot it drifts to and
                // later the length of its bolt. selected makes it hover.
                Sprite face = new Sprite(spriteDirection * TYPE_FACE, cameraX + randomInt(156) << 8, yPos + 21 << 8);
                face.selected = true;
                spriteList.addElement(face);
                Sprite anchor = new Sprite(0, face.x, face.y);
                face.linkedSprite = anchor;
                anchor.linkedSprite = face;
              }
              // A face record is never drawn as scenery, on its page or off it.
              continue;
            } else {
              if (kind == 32) {
                spriteList.addElement(new Sprite(spriteDirection * TYPE_BRIDGE, (xPos << 8) + 1024, yPos + 16 << 8));
                continue;
              }
              if (kind == 16 || kind == 51) {
                Sprite platform = new Sprite(spriteDirection * TYPE_CRUMBLING_PLATFORM, (xPos << 8) + 5120, yPos + 16 << 8);
                spriteList.addElement(platform);
                levelData[i] = 127;
                continue;
              }
              if (kind == 13) {
                spriteList.addElement(new Sprite(spriteDirection * TYPE_FIRE, (xPos << 8) + 3072, yPos + 32 << 8));
                continue;
              }
              if (kind == 21 || kind == 22) {
                Sprite potion = new Sprite(spriteDirection * TYPE_POTION, (xPos << 8) + 1024, yPos + 8 << 8);
                // Record 22 is the magic potion. counter 1 marks that kind for pickup, and
                // animFrame 1 shows the second frame of the two-frame image.
                if (kind == 22) {
                  potion.counter = 1;
                  potion.animFrame = 1;
                }
                spriteList.addElement(potion);
                levelData[i] = 127;
                continue;
              }
              if (kind == 46 || kind == 47 || kind == 48) {
                // For positive codes 46 to 48, code - 46 picks the blue, red or green crystal type
                // (155, 156 or 157).
                spriteList.addElement(
                    new Sprite(spriteDirection * TYPE_BLUE_CRYSTAL + code - 46, (xPos << 8) + 1536, yPos + 24 << 8));
                continue;
              }
              // A checkpoint record inside the visible page, not just the margin, saves
              // checkpointReached through the midlet, so a restart or a later Continue resumes
              // there.
              if (kind == 52 && xPos >= cameraX && xPos < cameraX + 176) {
                midlet.checkpointReached = 1;
                midlet.saveSettings();
                levelData[i] = 127;
                continue;
              }
              if (kind == 52) {
                continue;
              }
            }
            // static tile: draw it and mark the tile map (negative values are solid)
            int transform = 0;
            if (code < 0) {
              transform = 8192;
              code = -code;
            }
            if (code == 2) {
              repeatY = 1;
            } else if (code == 4) {
              repeatY = 1;
            } else if (code == 12) {
              repeatX = 1;
            } else if (code == 24) {
              xPos += 0;
            } else if (code == 38) {
              repeatY = 1;
            }
            for (int col = 0; col < repeatX; col++) {
              for (int rowIndex = 0; rowIndex < repeatY; rowIndex++) {
                cacheDirect.drawImage(sprites[code], -cameraX + xPos + sprites[code].getWidth() * col,
                    -cameraY + yPos + sprites[code].getHeight() * rowIndex, 0, transform);
              }
            }
            int tileValue;
            // The listed codes are stored as negative (solid) cells. Every other code is stored
            // positive (passable).
            if (code != 32 && code != 16 && code != 34 && code != 39 && code != 10 && code != 9 && code != 11 && code != 14
                && code != 15 && code != 1 && code != 42) {
              tileValue = code;
            } else {
              tileValue = -code;
            }
            // The covered cells come from the image size in 8-pixel tiles. For example, a 24x16
            // image at x 80, y 40 marks columns 10 to 12 and rows 5 and 6.
            int startX = xPos >> 3;
            int startY = yPos >> 3;
            int widthTiles = (sprites[code].getWidth() >> 3) * repeatX;
            int heightTiles = (sprites[code].getHeight() >> 3) * repeatY;
            // Codes 14 and 15 leave their top two tile rows open. Codes 1 and 42 mark only their
            // top row.
            if (code == 14 || code == 15) {
              startY += 2;
            }
            if (code == 1 || code == 42) {
              heightTiles = 1;
            }
            for (int tx = startX; tx < startX + widthTiles; tx++) {
              for (int ty = startY; ty < startY + heightTiles; ty++) {
                // A passable object placed over a solid cell stores the negative of its own code,
                // so the cell stays solid.
                if (tileValue >= 0 && tileAt(tx, ty) < 0) {
                  tiles[ty * 331 + tx] = (byte) -tileValue;
                } else {
                  tiles[ty * 331 + tx] = (byte) tileValue;
                }
              }
            }
          }
        } else {
          // Kind 18 is a walking troll. Kind 19 sits still in animation 15, which draws the Zzz
          // overlay and wakes when the player walks by upright.
          Sprite troll;
          if (kind == 18) {
            troll = new Sprite(spriteDirection * TYPE_TROLL, (xPos << 8) + 2560, yPos + 40 << 8);
          } else {
            troll = new Sprite(spriteDirection * TYPE_TROLL, (xPos << 8) + 1280, yPos + 48 << 8);
            troll.velocityX = 0;
            troll.setAnimation(15);
          }
          spriteList.addElement(troll);
          levelData[i] = 127;
        }
      }
    }
    // pruneSprites drops the player because it is not solid, so it is added again here, after the
    // page's objects. The shadows and butterflies added next are drawn over it.
    spriteList.addElement(player);
    // shadows under the branch ends
    for (int i = 0; i < levelData.length; i += 4) {
      byte code = levelData[i];
      int column = levelData[i + 1] >= 0 ? (int) levelData[i + 1] : levelData[i + 1] + 256;
      int row = levelData[i + 2] >= 0 ? (int) levelData[i + 2] : levelData[i + 2] + 256;
      int xPos = column * 8 + 2048 * (levelData[i + 3] >= 0 ? (int) levelData[i + 3] : levelData[i + 3] + 256);
      int yPos = row * 8;
      if (xPos >= cameraX - 32 && xPos <= cameraX + screenWidth && yPos >= cameraY - 64 && yPos <= cameraY + screenHeight
          && Math.abs(code) == 42) {
        int shadowX = xPos;
        int shadowY = yPos + 6;
        int spriteDirection = code < 0 ? -1 : 1;
        // For a mirrored branch the shadow is moved left by the width difference, so it lines up
        // with the flipped image's edge.
        if (code < 0) {
          shadowX -= shadowImage.getWidth() - sprites[1].getWidth();
        }
        spriteList.addElement(new Sprite(spriteDirection * TYPE_SHADOW, shadowX + shadowImage.getWidth() / 2 << 8,
            shadowY + shadowImage.getHeight() << 8));
      }
    }
    // On pages with the first background, two times in three, butterflies are added at random
    // spots on the page.
    if (backgroundIndex != 1 && randomInt(3) > 0) {
      for (int i = 0; i < 1 + randomInt(4); i++) {
        spriteList.addElement(new Sprite(TYPE_BUTTERFLY, cameraX + randomInt(176) << 8, cameraY + randomInt(screenHeight) << 8));
      }
    }
    // A new page ends any hiding: the player's type returns to TYPE_PLAYER, its carried sprite is
    // cleared and spawnBlocked is reset. Then the HUD is drawn into the new cache.
    player.type = TYPE_PLAYER;
    player.carriedSprite = null;
    spawnBlocked = false;
    drawHud(cacheGraphics);
  }

  /**
   * Returns a value from 0 to range - 1, drawn from the shared zero-seeded generator. range must
   * be positive.
   */
  public int randomInt(int range) {
    return Math.abs(random.nextInt()) % range;
  }

  /**
   * Keeps only solid sprites across a page change. The dropped ones are unlinked from their
   * partners, so for example a surviving troll no longer points at its removed shot.
   */
  void pruneSprites() {
    Vector vector = new Vector();
    for (int i = 0; i < this.spriteList.size(); i++) {
      Sprite sprite = (Sprite) this.spriteList.elementAt(i);
      if (sprite.solid)
        vector.addElement(sprite);
      else {
        if (sprite.linkedSprite != null)
          sprite.linkedSprite.linkedSprite = null;
        sprite.linkedSprite = null;
      }
    }
    this.spriteList = vector;
  }

  /**
   * Clamps the first value to 0..99999, and hearts and magic to 0..3; magic is stored in
   * midlet.magic. Zero hearts locks input and plays the death animation, and endGame follows
   * when that animation ends.
   */
  void setStats(int health, int hearts, int magic) {
    if (health > 99999)
      health = 99999;
    if (hearts > 3)
      hearts = 3;
    if (magic > 3)
      magic = 3;
    if (health < 0)
      health = 0;
    if (hearts < 0)
      hearts = 0;
    if (magic < 0)
      magic = 0;
    this.healthValue = health;
    this.heartCount = hearts;
    this.midlet.magic = magic;
    if (this.heartCount == 0) {
      this.player.selected = true;
      this.player.dead = true;
      this.player.onLadder = false;
      this.player.velocityX = 0;
      this.player.playAnimation(11);
    }
    this.needsRedraw = true;
  }

  /**
   * Puts the player at pixel (x, y) and rebuilds the page containing it. The camera snaps to
   * 176-pixel pages, so (400, 200) gives camera (352, 176).
   */
  void placeCamera(int x, int y) {
    this.cameraX = x / this.baseWidth * this.baseWidth;
    this.cameraY = y / this.baseHeight * this.baseHeight;
    this.player.x = x << 8;
    this.player.y = y << 8;
    // pruneSprites runs before redrawLevel, so only solid sprites carry over and the player is
    // added back exactly once.
    this.pruneSprites();
    this.redrawLevel();
  }

  /**
   * Moves the player to the stored checkpoint pixel position, rebuilds that page and turns the
   * player to the saved direction.
   */
  void restoreCheckpoint() {
    placeCamera(midlet.checkpointX, midlet.checkpointY);
    player.direction = midlet.checkpointDirection;
  }

  /**
   * Called once per drawn play frame, before the player moves. It turns the page when the player
   * crosses an edge, ends the game when the player falls far below the map, and converts the held
   * keys into jump, climb and walk state for moveSprite.
   */
  void updatePlayer() {
    int tileX = player.x >> 8 >> 3;
    int tileY = player.y >> 8 >> 3;
    // Crossing a side edge moves the camera one page and puts the player 10 pixels inside the new
    // page. For example, x 529 with cameraX 352 gives cameraX 528 and x 538.
    if ((player.x >> 8) - cameraX > 176 && !gateOpen) {
      cameraX += 176;
      player.x = cameraX + 10 << 8;
      pruneSprites();
      redrawLevel();
    } else if ((player.x >> 8) - cameraX < 0 && !gateOpen) {
      cameraX -= 176;
      player.x = cameraX + 176 - 10 << 8;
      pruneSprites();
      redrawLevel();
    }
    // The down turn needs cameraY < 176 and the up turn cameraY > 0, which keeps vertical moves
    // between the pages at 0 and 176.
    if ((player.y >> 8) - cameraY > 176 && cameraY < 176 && !gateOpen) {
      cameraY += 176;
      player.y = cameraY + 10 << 8;
      pruneSprites();
      redrawLevel();
    } else if ((player.y >> 8) - cameraY < 0 && cameraY > 0 && !gateOpen) {
      cameraY -= 176;
      player.y = cameraY + 176 - 10 << 8;
      pruneSprites();
      redrawLevel();
    }
    // A player whose top falls below y 440, well past the 360-pixel map, ends the game.
    if ((player.y >> 8) - player.height > 440) {
      player.y = player.prevY;
      endGame();
    }
    if (keyMask != 0) {
      lastInputTime = System.currentTimeMillis();
    }
    if (!player.selected && !player.dead) {
      // If up is no longer held when take-off completes, the jump is cancelled: onLanded plays the
      // landing animation in place.
      if ((keyMask & 1) == 0 && player.jumpStep == 1) {
        player.falling = true;
        player.jumpStep = 0;
        player.onLanded();
      }
      if ((keyMask & 1) != 0) {
        // The first frame with up held after a jump request starts take-off animation 37. A moving
        // player skips its first frame.
        if (jumpRequested) {
          player.playAnimation(37);
          if (player.moving || player.airborne) {
            player.animFrame = 1;
          }
          jumpRequested = false;
        }
        if (player.jumpStep > 0) {
          lastInputTime = System.currentTimeMillis();
          // Rising continues while the cell at head height (4 rows above the feet) is passable, or
          // is -1 or -42, which the head passes through. Otherwise, or after the 14 steps,
          // jumpStep returns to 0 and gravity takes over.
          if (player.jumpStep < jumpVelocities.length && (tileAt(tileX, tileY - 5 + 1) >= 0
              || tileAt(tileX, tileY - 5 + 1) == -1 || tileAt(tileX, tileY - 5 + 1) == -42)) {
            player.y -= jumpVelocities[player.jumpStep];
            player.jumpStep++;
          } else {
            player.jumpStep = 0;
          }
        } else {
          lastInputTime = System.currentTimeMillis();
          // On a ladder, up climbs 1 pixel a frame. Left and right are released, so the climb is
          // straight.
          if (player.onLadder && Math.abs(tileAt(tileX, tileY)) == 4) {
            player.onLadder = true;
            keyReleased(-3);
            keyReleased(-4);
            player.velocityX = 0;
            player.y -= 256;
          }
        }
      } else if ((keyMask & 2) != 0) {
        lastInputTime = System.currentTimeMillis();
        if (player.onLadder && Math.abs(tileAt(tileX, tileY)) == 4) {
          player.onLadder = true;
          keyReleased(-3);
          keyReleased(-4);
          player.velocityX = 0;
          player.y += 256;
        }
      } else if (player.animState != 10) {
        // With no vertical key held, gravity is reset, except during a ledge climb (animation 10),
        // which needs it.
        player.gravity = 0;
      }
      if ((keyMask & 4) != 0) {
        lastInputTime = System.currentTimeMillis();
        // Walking moves 2 pixels a frame and crouch-walking half a pixel. handleKey already set
        // the facing, so both keys use a positive speed.
        if (player.crouching) {
          player.velocityX = 128;
        } else {
          player.velocityX = 512;
        }
        player.moving = true;
      } else if ((keyMask & 8) != 0) {
        lastInputTime = System.currentTimeMillis();
        if (player.crouching) {
          player.velocityX = 128;
        } else {
          player.velocityX = 512;
        }
        player.moving = true;
      } else if (player.animState != 10) {
        player.moving = false;
        player.velocityX = 0;
      }
    }
    // Leaving the ladder column drops the ladder state, so gravity applies again.
    if (Math.abs(tileAt(tileX, tileY)) != 4) {
      player.onLadder = false;
    }
  }

  /**
   * Game thread. It loads the intro images, then loops until the midlet is destroyed, doing each
   * state's work in turn. Play runs the queued key, draws a frame and handles gate, game-over and
   * dialog requests. Game over waits for a restart, and the intro advances one step per render.
   */
  public void run() {
    render();
    try {
      logoImage = loadImage("/logo.png", false);
      menuImage = loadImage("/menu.png", false);
      splashImage = logoImage;
      pencilImage = loadImage("/pencil.png", false);
      penShadowImage = loadImage("/penshad.png", false);
    } catch (Exception e) {
    }
    state = 4;
    while (!this.midlet.destroyed) {
      if (state == 0) {
        // handleKey runs here, not in keyPressed, so the movement logic runs on this thread
        // between frames.
        if (keyPending) {
          handleKey(lastKey);
          keyPending = false;
        }
        tick();
        if (gateOpen) {
          openGate();
          gateOpen = false;
        }
        if (gameOver) {
          state = 10;
        }
        // runDialog blocks until the player dismisses the dialog. If it was the level-complete
        // dialog, the stage advances and restarts with progress saved. After stage 7 the run
        // resets to stage 1 and the menu opens on New Game with Continue hidden.
        if (dialogDirty) {
          dialogDirty = false;
          runDialog();
          if (finalPhase) {
            if (this.midlet.stage < 7) {
              this.midlet.stage++;
              this.midlet.checkpointReached = 0;
              this.midlet.saveSettings();
              startLevel();
            } else {
              this.midlet.stage = 1;
              this.midlet.checkpointReached = 0;
              this.midlet.gameInProgress = 0;
              endGame();
              this.midlet.saveSettings();
              pauseGame();
              gameRunning = false;
              continueAvailable = 0;
              menuIndex = 0;
            }
          }
        }
        if (playerContact) {
          playerContact = false;
        }
        continue;
      }
      // Game over keeps drawing the game under the title, so sprites keep updating. Try again sets
      // restartRequested.
      if (state == 10) {
        if (restartRequested) {
          restartRequested = false;
          startLevel();
        }
        tick();
        continue;
      }
      if (state == 4) {
        render();
        updateIntro();
        continue;
      }
      // States 2, 3 and 7 (menu, help, abort prompt) only need redrawing. Any other state, such as
      // the logo or the temporary values that startLevel uses, is passed over.
      if (state != 2 && state != 3 && state != 7) {
        continue;
      }
      tick();
    }
    this.midlet.notifyDestroyed();
  }

  /**
   * Shows the gate opening even when it is on another page. The camera jumps to the gate's page,
   * the gate rises 2 pixels a frame for 24 frames (48 pixels) with a short sleep each, and the
   * original page is rebuilt. counter 1 marks it open, so handleCollision stops pushing the player
   * back. This blocks the game thread throughout.
   */
  void openGate() {
    int savedCameraX = this.cameraX;
    int savedCameraY = this.cameraY;
    this.cameraX = (gateSprite.x >> 8) / 176 * 176;
    this.cameraY = (gateSprite.y >> 8) / 176 * 176;
    if (this.cameraX != savedCameraX || this.cameraY != savedCameraY) {
      redrawLevel();
    }
    gateSprite.counter = 1;
    player.playAnimation(20);
    midlet.playSound(SOUND_GATE);
    for (int i = 0; i < 24; i++) {
      render();
      gateSprite.y -= 512;
      try {
        Thread.sleep(10L);
        Thread.yield();
      } catch (Exception e) {
      }
    }
    if (this.cameraX != savedCameraX || this.cameraY != savedCameraY) {
      this.cameraX = savedCameraX;
      this.cameraY = savedCameraY;
      redrawLevel();
    }
  }

  /**
   * The gameOver check makes repeated calls do nothing until startLevel clears it. The call
   * freezes the player, stops enemy attacks, disables Continue of the in-memory level, empties
   * magic and saves. The run loop then switches to state 10.
   */
  void endGame() {
    if (gameOver) {
      return;
    }
    player.dead = true;
    spawnBlocked = true;
    gameOver = true;
    canContinue = false;
    player.velocityX = 0;
    midlet.magic = 0;
    midlet.saveSettings();
    midlet.playSound(SOUND_GAME_OVER);
  }

  /**
   * Resets every per-level field and rebuilds the level for midlet.stage. While the reset runs,
   * state holds values that run, keyPressed and drawScreen ignore (999, then 123), so no
   * half-built level is touched. Setting state 0 at the end starts play.
   */
  void startLevel() {
    state = 999;
    for (int i = 0; i < GameMidlet.SOUND_COUNT; i++) {
      this.midlet.stopSound(i);
    }
    // Any task still pending on the old timer is cancelled along with it.
    try {
      if (timer != null) {
        timer.cancel();
      }
    } catch (Exception e) {
    }
    spriteList = new Vector();
    spriteListCopy = new Vector();
    timer = new Timer();
    keyMask = 0;
    bonusPoints = 0;
    dragonHealth = 256;
    player = null;
    keyPending = false;
    gateOpen = false;
    dialogShown = false;
    gameOver = false;
    gameRunning = false;
    spawnBlocked = false;
    finalPhase = false;
    bossActive = false;
    state = 123;
    healthValue = 0;
    // A level starts with 3 hearts and 2 magic; magic is kept in midlet.magic.
    heartCount = 3;
    this.midlet.magic = 2;
    cameraX = 0;
    cameraY = 176;
    loadLevel();
    // When a checkpoint was reached, the freshly loaded level moves to the checkpoint page, and
    // onLanded resets the player's jump and fall counters.
    if (this.midlet.checkpointReached == 1) {
      restoreCheckpoint();
      player.onLanded();
    }
    // When the constructor finds gameInProgress 1, Continue is offered on the next launch.
    this.midlet.gameInProgress = 1;
    // The greeting hint shows only on stage 1, the first time, and only with hints on.
    showHint(0);
    canContinue = true;
    this.midlet.saveSettings();
    lastInputTime = System.currentTimeMillis();
    state = 0;
  }

  /**
   * Starts from stage 1 with no checkpoint and 2 magic. startLevel sets gameInProgress back to 1.
   */
  void newGame() {
    midlet.stage = 1;
    midlet.checkpointReached = 0;
    midlet.gameInProgress = 0;
    midlet.magic = 2;
    startLevel();
  }

  /**
   * Acts only during play or game over. It stops sounds and clears all input state, so no key
   * stays held after resuming, and opens the menu with Continue chosen. gameRunning makes timer
   * tasks wait.
   */
  void pauseGame() {
    if (state != 0 && state != 10) {
      return;
    }
    for (int i = 0; i < GameMidlet.SOUND_COUNT; i++) {
      this.midlet.stopSound(i);
    }
    keyPending = false;
    jumpRequested = false;
    jumpDirection = 0;
    lastKey = 0;
    keyMask = 0;
    player.jumpStep = 0;
    onPause();
    gameRunning = true;
    continueAvailable = 1;
    menuIndex = 1;
    state = 2;
  }

  void drawMenuBackground(Graphics graphics) {
    this.setClipRect(graphics, 0, 0, this.screenWidth, this.screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    graphics.drawImage(this.menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    if (state == 2) {
      this.setClipRect(graphics, 0, 169, this.screenWidth, this.screenHeight);
      graphics.drawImage(this.menuImage, 0, 169 - this.screenHeight, Graphics.TOP | Graphics.LEFT);
    }
    this.setClipRect(graphics, 0, 0, this.screenWidth, this.screenHeight);
  }

  /**
   * Shows only the current menu entry, centred at menuTextY, with arrows beside it where moving is
   * possible. Hints and Sound append their off or on value. Select is at the bottom left and Exit
   * at the bottom right, matching handleMenuKey (-6 selects, -7 exits).
   */
  void drawMenu(Graphics graphics) {
    this.drawMenuBackground(graphics);
    graphics.setFont(smallFont);
    graphics.setColor(255, 255, 255);
    int textY = menuTextY;
    String menuText = menuItems[menuIndex];
    if (menuText == messages[15])
      menuText = menuText + ": " + optionValues[this.midlet.hints];
    else if (menuText == messages[16])
      menuText = menuText + ": " + optionValues[this.midlet.sound];
    graphics.setColor(255, 255, 255);
    this.drawShadowedText(graphics, menuText, screenWidth / 2, textY, Graphics.HCENTER | Graphics.TOP);
    graphics.setColor(255, 255, 255);
    this.drawShadowedText(graphics, messages[14], 2, this.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
    this.drawShadowedText(graphics, messages[13], this.screenWidth - 2, this.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
    // The arrows sit 3 pixels outside the measured width of the entry text.
    int leftArrowX = (screenWidth - smallFont.stringWidth(menuText)) / 2 - arrowLeftImage.getWidth() - 3;
    int rightArrowX = (screenWidth - smallFont.stringWidth(menuText)) / 2 + smallFont.stringWidth(menuText) + 3;
    if (menuIndex > 0)
      graphics.drawImage(arrowLeftImage, leftArrowX, textY + lineHeight / 2, Graphics.VCENTER | Graphics.LEFT);
    if (menuIndex < menuItems.length - 1)
      graphics.drawImage(arrowRightImage, rightArrowX, textY + lineHeight / 2, Graphics.VCENTER | Graphics.LEFT);
  }

  void drawHelp(Graphics graphics) {
    this.drawMenuBackground(graphics);
    this.drawTiledBackground(graphics);
    // The text block is centred vertically. On a 176-pixel screen, (176 - 15 * 12) / 2 = -2, so it
    // starts 2 pixels above the top.
    int textY = (this.screenHeight - lineHeight * visibleLines) / 2;
    graphics.setColor(240, 240, 240);
    this.drawTextLines(graphics, textY);
    graphics.setColor(255, 255, 255);
    graphics.drawString(messages[5], this.screenWidth - 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
  }

  /**
   * Only copies the back buffer. All drawing happens in drawScreen, and render's serviceRepaints
   * waits for this copy.
   */
  public void paint(Graphics graphics) {
    graphics.drawImage(backBufferImage, 0, 0, 20);
  }

  /**
   * Translates by the difference between the canvas size and screenWidth/screenHeight, draws the
   * current state's screen and moves the origin back.
   */
  void drawScreen(Graphics graphics) {
    setClipRect(graphics, 0, 0, getWidth(), getHeight());
    graphics.setColor(0);
    int offsetX = (getWidth() - screenWidth) / 2;
    int offsetY = (getHeight() - screenHeight) / 2;
    graphics.translate(offsetX, offsetY);
    switch (state) {
    case 0:
      drawGame(graphics);
      break;
    case 2:
      drawMenu(graphics);
      break;
    case 3:
      drawHelp(graphics);
      break;
    case 4:
      graphics.drawImage(cacheImage, 0, 0, 20);
      break;
    case 7:
      drawMenuBackground(graphics);
      graphics.setFont(smallFont);
      graphics.setColor(255, 255, 255);
      drawShadowedText(graphics, messages[1], screenWidth / 2, menuTextY, 17);
      drawShadowedText(graphics, messages[3], 2, screenHeight - 2, 36);
      drawShadowedText(graphics, messages[2], screenWidth - 2, screenHeight - 2, 40);
      break;
    case 8:
      drawMenuBackground(graphics);
      break;
    case 9:
      graphics.setColor(255, 255, 255);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      drawIntro(graphics);
      graphics.setColor(0);
      graphics.setFont(smallFont);
      graphics.drawString(loadingText, screenWidth / 2, screenHeight - lineHeight, 17);
      break;
    // The title is drawn in black, then in white one pixel up and left. The softkeys are Try again
    // on the left and Menu on the right, matching handleGameOverKey.
    case 10: {
      drawGame(graphics);
      graphics.setFont(smallFont);
      String title = messages[9];
      graphics.setColor(0);
      graphics.drawString(title, screenWidth / 2, screenHeight / 2, 17);
      graphics.setColor(255, 255, 255);
      graphics.drawString(title, screenWidth / 2 - 1, screenHeight / 2 - 1, 17);
      graphics.setFont(smallFont);
      graphics.setColor(255, 255, 255);
      drawShadowedText(graphics, messages[6], 2, screenHeight - frameImage.getHeight() - 2, 36);
      drawShadowedText(graphics, messages[5], screenWidth - 2, screenHeight - frameImage.getHeight() - 2, 40);
      break;
    }
    default:
      break;
    }
    graphics.translate(-offsetX, -offsetY);
    frameTick++;
  }

  /**
   * Overlap test for boxes given by top-left corner and size. Along each axis, the box further
   * left (or higher) must reach the other one; a gap equal to its size still counts, so touching
   * edges overlap. For example, x1 0, width1 10 and x2 10 overlap.
   */
  public boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
    if (x1 < x2) {
      if (x2 - x1 > width1) {
        return false;
      }
      if (y1 < y2) {
        if (y2 - y1 > height1) {
          return false;
        }
        return true;
      }
      if (y1 - y2 > height2) {
        return false;
      }
      return true;
    }
    if (x1 - x2 > width2) {
      return false;
    }
    if (y1 < y2) {
      if (y2 - y1 > height1) {
        return false;
      }
      return true;
    }
    if (y1 - y2 > height2) {
      return false;
    }
    return true;
  }

  /**
   * Takes one heart unless the player is already hidden (invulnerable) or dead. A surviving player
   * becomes hidden, blinking in drawGame and ignoring hits, until GameTask 12 ends it 3 seconds
   * later. An idle animation 7 is cut short.
   */
  void hurtPlayer() {
    if (!player.hidden && !player.dead) {
      setStats(healthValue, heartCount - 1, midlet.magic);
      if (!player.dead) {
        player.hidden = true;
        timer.schedule(new GameTask(12, player, null), 3000L);
        midlet.playSound(SOUND_HURT);
      }
      if (player.animState == 7) {
        player.setAnimation(0);
        lastInputTime = System.currentTimeMillis();
      }
    }
  }

  /**
   * Removes the player's bolt from both lists and clears the link, which allows another shot.
   */
  void removeProjectile() {
    spriteList.removeElement(player.linkedSprite);
    spriteListCopy.removeElement(player.linkedSprite);
    player.linkedSprite = null;
  }

  /**
   * Sprite boxes are centred on x with their bottom on y, so the top-left corner is (x - width/2,
   * y - height) in pixels.
   */
  boolean spritesOverlap(Sprite first, Sprite second) {
    return rectsOverlap((first.x >> 8) - (first.width >> 1), (first.y >> 8) - first.height, first.width, first.height,
        (second.x >> 8) - (second.width >> 1), (second.y >> 8) - second.height, second.width, second.height);
  }

  /**
   * Covers the screen with the semi image, repeated as tiles, behind help text and dialogs.
   */
  void drawTiledBackground(Graphics graphics) {
    for (int i = 0; i < this.screenHeight; i += this.semiImage.getHeight())
      for (int j = 0; j < this.screenWidth; j += this.semiImage.getWidth())
        graphics.drawImage(this.semiImage, j, i, Graphics.TOP | Graphics.LEFT);
  }

  void drawHearts(Graphics graphics, int left, int right, int y) {
    int x = left;
    for (int i = 0; i < this.heartCount; i++) {
      this.setClipRect(graphics, x, y, 8, 8);
      graphics.drawImage(sprites[TYPE_POTION], x, y, 20);
      x += 8;
    }
    x = right;
    for (int i = 0; i < this.midlet.magic; i++) {
      x -= 8;
      this.setClipRect(graphics, x, y, 8, 8);
      graphics.drawImage(sprites[TYPE_POTION], x - 8, y, 20);
    }
    this.setClipRect(graphics, 0, 0, this.screenWidth, this.screenHeight);
  }

  /**
   * The frame image is drawn into cacheGraphics whatever Graphics is passed in. Over it come two
   * dark boxes, one heart icon per heart from x 7 to the right, one magic icon per point from x
   * 168 to the left, and the arc ornament between them.
   */
  void drawHud(Graphics graphics) {
    this.setClipRect(graphics, 0, 0, this.screenWidth, this.screenHeight);
    this.cacheGraphics.drawImage(this.frameImage, 0, this.screenHeight, 0x24);
    int i = this.screenHeight - 26;
    graphics.setColor(24, 0, 0);
    graphics.fillRect(7, i, 69, 20);
    graphics.fillRect(100, i, 69, 20);
    for (int j = 0; j < heartCount; j++) {
      graphics.drawImage(heartImage, 7 + j * heartImage.getWidth(), i, 0);
    }
    for (int j = 0; j < midlet.magic; j++) {
      graphics.drawImage(magicImage, 168 - (j + 1) * magicImage.getWidth(), i, 0);
    }
    graphics.drawImage(this.arcImage, 76, i - 2, 0);
  }

  /**
   * Taking a crystal or defeating the dragon ends the level. spawnBlocked stops enemy attacks, and
   * finalPhase makes the run loop advance after this forced dialog. Stage 7 shows the victory
   * text, stage 6 the dragon warning, and earlier stages the number of missing crystals, 7 - stage
   * - 1, e.g. 4 after stage 2.
   */
  void onLevelComplete() {
    this.midlet.playSound(SOUND_CRYSTAL);
    finalPhase = true;
    spawnBlocked = true;
    if (this.midlet.stage == 7) {
      showDialog(messages[30], true);
    } else if (this.midlet.stage == 7 - 1) {
      showDialog(messages[31], true);
    } else {
      showDialog(messages[28] + "\n" + messages[29] + ": " + (7 - this.midlet.stage - 1), true);
    }
  }

  /**
   * Per-frame update and draw of play. It moves the player and draws the cached page. A first pass
   * over spriteList resolves player contacts and bolt hits and draws each sprite; a second pass
   * updates every other sprite. The boss bar and the dialog are drawn last. Game logic therefore
   * advances once per rendered frame.
   */
  public void drawGame(Graphics graphics) {
    try {
      if (needsRedraw) {
        drawHud(cacheGraphics);
        needsRedraw = false;
      }
      updatePlayer();
      graphics.drawImage(cacheImage, 0, 0, 0);
      setClipRect(graphics, 0, 0, screenWidth, 176);
      try {
        // The player moves before contacts are tested, so this frame's contacts use its new
        // position.
        player.updateSprite();
      } catch (Exception e) {
      }
      // Advances the shared 0 to 3 counter every 200 ms for the waves.
      long now = System.currentTimeMillis();
      if (now > nextTick) {
        if (animTick < 3) {
          animTick++;
        } else {
          animTick = 0;
        }
        nextTick = now + 200L;
      }
      if (spriteList.size() > 0) {
        for (int i = 0; i < spriteList.size(); i++) {
          Sprite sprite = (Sprite) spriteList.elementAt(i);
          if (sprite != player) {
            if (spritesOverlap(player, sprite)) {
              sprite.handleCollision();
            } else if (player.carriedSprite == sprite) {
              if (sprite.type == TYPE_BRIDGE && sprite.counter > 0) {
                sprite.y -= sprite.counter << 8;
                sprite.counter = 0;
              } else if (sprite.type == TYPE_SHADOW) {
                spawnBlocked = false;
                player.type = TYPE_PLAYER;
                setStats(healthValue, heartCount, midlet.magic);
              }
              player.carriedSprite = null;
            }
            // A bolt kills a troll, lizard or dwarf it touches. The victim stops being solid, so
            // pruneSprites later drops it, plays its death animation and frees the bolt.
            if (player.linkedSprite != null && spritesOverlap(player.linkedSprite, sprite)) {
              if (!sprite.dead && (sprite.type == TYPE_TROLL || sprite.type == TYPE_LIZARD || sprite.type == TYPE_DWARF)) {
                sprite.dead = true;
                sprite.solid = false;
                if (sprite.type == TYPE_LIZARD) {
                  sprite.playAnimation(24);
                }
                if (sprite.type == TYPE_TROLL) {
                  sprite.playAnimation(27);
                }
                if (sprite.type == TYPE_DWARF) {
                  sprite.playAnimation(30);
                }
                removeProjectile();
              }
              if (!sprite.dead && sprite.type == TYPE_DRAGON && !sprite.hidden) {
                // The dragon only takes damage from a bolt moving the same way it faces. Any other
                // hit turns the bolt around.
                if (sprite.direction == player.linkedSprite.direction) {
                  dragonHealth -= 64;
                  // Starting from 256, the fourth hit defeats it. Each earlier hit makes it blink
                  // and ignore bolts for 3 seconds through task 12.
                  if (dragonHealth <= 0) {
                    sprite.dead = true;
                    spriteList.removeElement(sprite);
                    spriteListCopy.removeElement(sprite);
                    spriteList.removeElement(sprite.linkedSprite);
                    spriteListCopy.removeElement(sprite.linkedSprite);
                    onLevelComplete();
                  } else {
                    sprite.hidden = true;
                    timer.schedule(new GameTask(12, sprite, null), 3000L);
                  }
                  removeProjectile();
                } else {
                  player.linkedSprite.direction = -player.linkedSprite.direction;
                }
              }
            }
            // Hidden sprites are drawn only while the clock's low byte is below 128, so they blink
            // about every 128 ms.
            if (!sprite.hidden) {
              sprite.drawSprite(graphics, bufferDirect);
            } else if ((System.currentTimeMillis() & 0xffL) < 128L) {
              sprite.drawSprite(graphics, bufferDirect);
            }
          } else if (!player.hidden) {
            player.drawSprite(graphics, bufferDirect);
          } else if ((System.currentTimeMillis() & 0xffL) < 128L) {
            player.drawSprite(graphics, bufferDirect);
          }
        }
      }
      if (spriteList.size() > 0) {
        for (int i = 0; i < spriteList.size(); i++) {
          Sprite sprite = (Sprite) spriteList.elementAt(i);
          if (sprite != player) {
            sprite.updateSprite();
          }
        }
      }
      if (bossActive) {
        setClipRect(graphics, 0, 0, screenWidth, screenHeight);
        int barWidth = screenWidth / 3;
        int barX = (screenWidth - barWidth) / 2;
        int barY = screenHeight - frameImage.getHeight() - 10;
        graphics.setColor(240, 0, 0);
        // Bar length is barWidth * dragonHealth / 256 in 16.16 fixed point. On a 176-pixel screen
        // barWidth is 58, and health 192 gives 43 pixels.
        graphics.fillRect(barX, barY, (barWidth << 16) / 256 * dragonHealth >> 16, 5);
        graphics.setColor(240, 240, 240);
        graphics.drawRect(barX, barY, barWidth, 5);
      }
      // The dialog band is centred at dialogHeight / 2 and opens both ways by dialogReveal. The
      // text starts at y 7.
      if (dialogShown) {
        setClipRect(graphics, 15, dialogHeight / 2 - dialogReveal, screenWidth - 20, dialogReveal * 2);
        drawTiledBackground(graphics);
        graphics.setColor(255, 255, 255);
        drawTextLines(graphics, 7);
      }
      setClipRect(graphics, 0, 0, getWidth(), getHeight());
      graphics.drawImage(cornerArrowImage, screenWidth - 20, getHeight(), 36);
      setClipRect(graphics, 0, 0, screenWidth, 176);
    } catch (Exception e) {
    }
    setClipRect(graphics, 0, 0, screenWidth, screenHeight);
  }

  /** repaints when the frame delay has passed */
  void tick() {
    currentTime = System.currentTimeMillis();
    if (currentTime > frameDeadline) {
      render();
      frameDeadline = currentTime + frameDelay;
    }
  }

  /**
   * Crouches in place, or crouch-walks at half a pixel a frame when left or right is held.
   */
  void startCrouch() {
    player.crouching = true;
    if ((keyMask & 4) == 0 && (keyMask & 8) == 0) {
      player.velocityX = 0;
      player.setAnimation(3);
    } else {
      player.velocityX = 128;
      player.setAnimation(4);
    }
  }

  void showDialog(String str, boolean force) {
    // midlet.hints holds the Hints setting (the Hints menu item toggles it). Forced dialogs such
    // as level results show regardless. Only one dialog can be open: a call while one is shown, or
    // after game over, is dropped. dialogDirty hands the dialog to the run loop, which calls
    // runDialog.
    if (midlet.hints != 1 && !force) {
      return;
    }
    if (!dialogShown && !gameOver) {
      setText(str);
      dialogY = -frameImage.getHeight() << 8;
      dialogDirection = 1;
      dialogShown = true;
      dialogDirty = true;
    }
  }

  /**
   * The flag is set even when showDialog then drops the hint because hints are off or another
   * dialog is open, so that hint is not offered again.
   */
  void showHint(int index) {
    if (hintShown[index] != 1 && midlet.stage <= 1) {
      hintShown[index] = 1;
      showDialog(hintTexts[index], false);
    }
  }

  /** lets the fairy fly in, shows the dialog and waits for a key */
  void runDialog() {
    // Blocks the game thread for the whole dialog. The fairy flies in along fairyPath, hovers
    // while the band opens 3 pixels a frame, then the code waits for every key to be released and
    // a new one pressed. Afterwards the fairy flies off, and task 3 removes it 5 seconds later.
    if (!finalPhase) {
      midlet.playSound(SOUND_FAIRY);
    }
    // dialogHeight is lines * 15 + 8. For 3 lines that is 53, and the band stops opening once
    // dialogReveal reaches 27.
    dialogHeight = lineCount * lineHeight + 8;
    // Releasing left and right stops the player walking while the dialog is up.
    keyReleased(-3);
    keyReleased(-4);
    guideSprite = new Sprite(TYPE_FAIRY, cameraX + screenWidth / 2 << 8, cameraY << 8);
    guideSprite.setDirection(-1);
    spriteList.addElement(guideSprite);
    Sprite target = new Sprite(0, cameraX + 15 << 8, cameraY + 30 << 8);
    guideSprite.linkedSprite = target;
    target.linkedSprite = guideSprite;
    // The fairy visits each fairyPath point in 2 rendered frames, moving half the distance per
    // frame; its updateSprite reads fairyDx and fairyDy. This blocks the game thread, which spins
    // until each 20 ms frame deadline passes.
    for (int i = 0; i < fairyPath.length; i += 2) {
      guideSprite.linkedSprite.x = cameraX + fairyPath[i] << 8;
      guideSprite.linkedSprite.y = cameraY + fairyPath[i + 1] << 8;
      fairyDx = (guideSprite.linkedSprite.x - guideSprite.x) / 2;
      fairyDy = (guideSprite.linkedSprite.y - guideSprite.y) / 2;
      int frames = 0;
      while (frames < 2) {
        currentTime = System.currentTimeMillis();
        if (currentTime > frameDeadline) {
          render();
          frameDeadline = currentTime + 20L;
          frames++;
        }
      }
    }
    guideSprite.selected = true;
    guideSprite.setDirection(1);
    dialogReveal = 0;
    while (dialogReveal < dialogHeight / 2) {
      tick();
      dialogReveal += 3;
    }
    // Waiting for a release first stops a key still held from play from dismissing the dialog at
    // once.
    while (lastKey != 0) {
      tick();
    }
    while (lastKey == 0) {
      tick();
    }
    dialogReveal = 0;
    dialogHeight = 0;
    // The fairy leaves 2 pixels right and about 0.8 pixels up per frame, no longer hovering.
    fairyDy = -204;
    fairyDx = 512;
    guideSprite.selected = false;
    timer.schedule(new GameTask(3, guideSprite, null), 5000L);
    dialogShown = false;
  }

  /**
   * Outlines a sprite's collision box in red, in screen coordinates.
   */
  void drawBounds(Graphics graphics, Sprite sprite) {
    int left = (sprite.x >> 8) - (sprite.width >> 1);
    int top = (sprite.y >> 8) - sprite.height;
    graphics.setColor(255, 0, 0);
    graphics.drawRect(-cameraX + left, -cameraY + top, sprite.width, sprite.height);
  }

  void drawDebugInfo(Graphics graphics) {
    int tileX = player.x >> 8 >> 3;
    int tileY = player.y >> 8 >> 3;
    graphics.setColor(0);
    graphics.fillRect(0, 0, 120, 30);
    graphics.setColor(255, 255, 255);
    graphics.drawRect(-cameraX + (player.x >> 8) - (player.width >> 1), -cameraY + (player.y >> 8) - player.height, player.width,
        player.height);
    graphics.setFont(smallFont);
    graphics.drawString("I:" + tileX + " J:" + tileY + " X:" + (player.x >> 8) + " Y:" + (player.y >> 8), 2, 2, 20);
    graphics.drawString("V:" + (player.velocityX >> 8) + " DX:" + player.direction + " SX:" + cameraX + " SY:" + cameraY, 2, 15,
        20);
  }

  private boolean sleep(long millis) {
    try {
      Thread.sleep(millis);
      return true;
    } catch (InterruptedException e) {
      return false;
    }
  }

  protected void hideNotify() {
    pauseGame();
  }

  /**
   * Abort prompt. The right softkey (No) returns to the menu; the left softkey (Yes) starts a new
   * game.
   */
  void handleConfirmKey(int keyCode) {
    switch (keyCode) {
    case -7:
      state = 2;
      break;
    case -6:
      newGame();
      break;
    default:
      break;
    }
  }

  /**
   * Runs on the event thread. It records lastKey and routes the key by state. In play it only sets
   * keyPending for the run loop, and it drops keys while the fairy hovers during a dialog; lastKey
   * is still set then, which is what runDialog waits on.
   */
  public void keyPressed(int keyCode) {
    this.lastKey = keyCode;
    switch (state) {
    case 0:
      if (guideSprite != null && guideSprite.selected) {
        break;
      }
      keyPending = true;
      break;
    case 1:
      handleScrollKey(keyCode);
      break;
    case 2:
      handleMenuKey(keyCode);
      break;
    case 3:
      handleHelpKey(keyCode);
      break;
    case 7:
      handleConfirmKey(keyCode);
      break;
    case 10:
      handleGameOverKey(keyCode);
      break;
    default:
      break;
    }
  }

  /**
   * Draws the current state into the back buffer and forces a repaint. serviceRepaints returns
   * only after paint has run, so render paces whichever thread calls it. In the intro, the pencil
   * step is drawn into the cache first.
   */
  void render() {
    if (state == 4) {
      drawIntro(cacheGraphics);
    }
    drawScreen(backBuffer);
    repaint();
    Thread.yield();
    serviceRepaints();
  }

  /**
   * Play input on the game thread, ignored while a dialog is shown. Stage and stat keys work only
   * after the cheatCode sequence has been typed, and the right softkey pauses. Player actions
   * apply only when the player is neither locked (selected) nor dead.
   */
  public void handleKey(int keyCode) {
    if (dialogShown) {
      return;
    }
    lastInputTime = System.currentTimeMillis();
    if (cheatUnlocked) {
      switch (keyCode) {
      // Key codes 35 and 42 step the stage down or up and restart it, 48 returns to the
      // checkpoint, and 55 and 57 refill hearts and magic. setStats caps both at 3.
      case 35:
        if (this.midlet.stage > 1) {
          this.midlet.stage--;
          this.midlet.checkpointReached = 0;
          this.midlet.saveSettings();
          startLevel();
        }
        break;
      case 42:
        if (this.midlet.stage < 7) {
          this.midlet.stage++;
          this.midlet.checkpointReached = 0;
          this.midlet.saveSettings();
          startLevel();
        }
        break;
      case 48:
        restoreCheckpoint();
        break;
      case 55:
        heartCount = 3;
        setStats(healthValue, heartCount + 3, this.midlet.magic);
        break;
      case 57:
        setStats(healthValue, heartCount, this.midlet.magic + 3);
        break;
      default:
        break;
      }
    }
    // Each key that matches the next code advances cheatIndex, and a mismatch restarts it. On
    // completion, a fairy crosses the screen in 40 blocking frames of 20 ms.
    if (!cheatUnlocked && keyCode == cheatCode[cheatIndex]) {
      cheatIndex++;
      if (cheatIndex == cheatCode.length) {
        cheatUnlocked = true;
        cheatIndex = 0;
        this.midlet.playSound(SOUND_FAIRY);
        guideSprite = new Sprite(TYPE_FAIRY, cameraX - 30 << 8, cameraY + screenHeight * 2 / 3 << 8);
        guideSprite.setDirection(1);
        spriteList.addElement(guideSprite);
        Sprite target = new Sprite(0, cameraX + screenWidth * 2 / 3 << 8, cameraY - 30 << 8);
        guideSprite.linkedSprite = target;
        target.linkedSprite = guideSprite;
        int steps = 40;
        fairyDx = (guideSprite.linkedSprite.x - guideSprite.x) / steps;
        fairyDy = (guideSprite.linkedSprite.y - guideSprite.y) / steps;
        int frames = 0;
        while (frames < steps) {
          currentTime = System.currentTimeMillis();
          if (currentTime > frameDeadline) {
            render();
            frameDeadline = currentTime + 20L;
            frames++;
          }
        }
      }
    } else {
      cheatIndex = 0;
    }
    switch (keyCode) {
    case -7:
      pauseGame();
      break;
    default:
      break;
    }
    if (!player.selected && !player.dead) {
      switch (keyCode) {
      // Only one bolt at a time. It starts 10 pixels above the player's feet, flies the way the
      // player faces and costs one magic.
      case -5:
      case 53:
        if (player.linkedSprite == null && this.midlet.magic > 0) {
          Sprite bolt = new Sprite(TYPE_BOLT, player.x, player.y - 2560);
          player.linkedSprite = bolt;
          bolt.linkedSprite = player;
          spriteList.addElement(bolt);
          bolt.direction = player.direction;
          player.playAnimation(18);
          setStats(healthValue, heartCount, this.midlet.magic - 1);
          this.midlet.playSound(SOUND_SHOOT);
        }
        break;
      // Right sets bit 8, faces right, leaves any ladder and picks the walk or crouch-walk
      // animation.
      case -4:
      case 54:
        keyMask |= 8;
        player.direction = 1;
        if (player.crouching) {
          player.setAnimation(4);
        } else {
          player.setAnimation(1);
        }
        player.onLadder = false;
        break;
      case -3:
      case 52:
        keyMask |= 4;
        player.direction = -1;
        if (player.crouching) {
          player.setAnimation(4);
        } else {
          player.setAnimation(1);
        }
        player.onLadder = false;
        break;
      // Down on the switch tile with the gate closed asks for the gate to open. Anywhere else it
      // picks up an overlapping potion, but only if that potion's stat is below 3.
      case -2:
      case 56: {
        keyMask |= 2;
        int handled = 0;
        if (Math.abs(tileAt(player.x >> 8 >> 3, (player.y >> 8) - (player.height >> 1) >> 3)) != 30 || gateSprite.counter != 0) {
          for (int i = 0; i < spriteList.size(); i++) {
            Sprite item = (Sprite) spriteList.elementAt(i);
            if (spritesOverlap(player, item) && item.type == TYPE_POTION
                && (item.counter == 0 && heartCount < 3 || item.counter == 1 && this.midlet.magic < 3)) {
              if (item.counter == 0) {
                setStats(healthValue, heartCount + 1, this.midlet.magic);
              } else if (item.counter == 1) {
                setStats(healthValue, heartCount, this.midlet.magic + 1);
              }
              spriteList.removeElement(item);
              spriteListCopy.removeElement(item);
              player.playAnimation(19);
              keyMask = 0;
              handled = 1;
              this.midlet.playSound(SOUND_PICKUP);
              break;
            }
          }
        } else {
          gateOpen = true;
          handled = 1;
        }
        // If a ladder is below the feet one column over and the player stands on that side of its
        // tile, the player shifts 8 pixels across and the key is handled again. On the ladder
        // column the player snaps to the tile centre and steps 9 pixels down onto the ladder.
        int tileX = player.x >> 8 >> 3;
        int tileY = player.y >> 8 >> 3;
        if (Math.abs(tileAt(tileX + 1, tileY + 1)) == 4 && (player.x >> 8 & 7) > 3) {
          player.x += 2048;
          handleKey(-2);
          return;
        }
        if (Math.abs(tileAt(tileX - 1, tileY + 1)) == 4 && (player.x >> 8 & 7) < 4) {
          player.x -= 2048;
          handleKey(-2);
          return;
        }
        if (Math.abs(tileAt(tileX, tileY + 1)) == 4) {
          player.falling = false;
          player.jumpStep = 0;
          player.counter = 0;
          player.x = (tileX << 3 << 8) + 1024;
          if (!player.onLadder) {
            player.y += 2304;
          }
          player.onLadder = true;
          player.setAnimation(2);
          break;
        }
        // With nothing else handled, down starts a crouch.
        if (!player.onLadder && !player.crouching && handled == 0) {
          startCrouch();
        }
        break;
      }
      case -1:
      case 50: {
        keyMask |= 1;
        int tileX = player.x >> 8 >> 3;
        int tileY = player.y >> 8 >> 3;
        // Up while crouching stands up, unless a solid non-ladder cell is 3 rows above the feet.
        if (player.crouching) {
          if (Math.abs(tileAt(tileX, tileY - 5 + 2)) != 4 && tileAt(tileX, tileY - 5 + 2) < 0) {
            break;
          }
          player.crouching = false;
          if ((keyMask & 4) == 0 && (keyMask & 8) == 0) {
            player.velocityX = 0;
            player.setAnimation(0);
            break;
          }
          player.velocityX = 512;
          player.setAnimation(1);
          break;
        }
        // Ledge grab: a player standing still, facing a solid cell 5 rows up with free space above
        // it in the next column, snaps to the tile edge and starts climbing.
        if (!player.onLadder && player.direction == -1 && player.jumpStep == 0 && !player.falling
            && tileAt(tileX - 1, tileY - 5) < 0 && tileAt(tileX - 1, tileY - 5 - 1) >= 0) {
          player.x = tileX << 3 << 8;
          startLedgeClimb(-1);
          break;
        }
        if (!player.onLadder && player.direction == 1 && player.jumpStep == 0 && !player.falling
            && tileAt(tileX + 1, tileY - 5) < 0 && tileAt(tileX + 1, tileY - 5 - 1) >= 0) {
          player.x = tileX + 1 << 3 << 8;
          startLedgeClimb(-1);
          break;
        }
        // Ladder search as for down, using the row at mid-body when not yet on a ladder. Entering
        // from below steps the player 9 pixels up.
        int ladderX = player.x >> 8 >> 3;
        int ladderY;
        if (player.onLadder) {
          ladderY = player.y >> 8 >> 3;
        } else {
          ladderY = (player.y >> 8) - (player.height >> 1) >> 3;
        }
        if (Math.abs(tileAt(ladderX + 1, ladderY)) == 4 && (player.x >> 8 & 7) > 3) {
          player.x += 2048;
          handleKey(-1);
          return;
        }
        if (Math.abs(tileAt(ladderX - 1, ladderY)) == 4 && (player.x >> 8 & 7) < 4) {
          player.x -= 2048;
          handleKey(-1);
          return;
        }
        if (Math.abs(tileAt(ladderX, ladderY)) == 4) {
          player.falling = false;
          player.jumpStep = 0;
          player.counter = 0;
          player.x = (ladderX << 3 << 8) + 1024;
          if (!player.onLadder) {
            player.y -= 2304;
          }
          player.onLadder = true;
          player.setAnimation(2);
          break;
        }
        // Otherwise a jump is requested. updatePlayer starts it while up stays held.
        if (!player.crouching && !player.falling) {
          jumpRequested = true;
          player.onLadder = false;
        }
        break;
      }
      // Keys 49 and 51 are diagonal jumps. A crouching player first stands (one extra up), a jump
      // is requested, and jumpDirection tells the end of take-off which way to push.
      case 49:
        if (player.crouching) {
          handleKey(-1);
        }
        handleKey(-1);
        if (jumpRequested) {
          jumpDirection = -1;
        }
        break;
      case 51:
        if (player.crouching) {
          handleKey(-1);
        }
        handleKey(-1);
        if (jumpRequested) {
          jumpDirection = 1;
        }
        break;
      default:
        break;
      }
    }
  }

  public void handleScrollKey(int keyCode) {
    if (scrollDirection == 0) {
      menuScroll = getHeight() + scrollStep - 1;
    } else {
      menuScroll = -scrollStep;
    }
  }

  /**
   * The right softkey exits the application, and the left softkey, fire or key 53 activate the
   * shown entry. Left and right (or 52 and 54) step through entries, skipping Continue when
   * continueAvailable is 0.
   */
  public void handleMenuKey(int keyCode) {
    switch (keyCode) {
    case -7:
      midlet.destroyApp(true);
      break;
    case -6:
    case -5:
    case 53:
      if (menuItems[menuIndex] == messages[10]) {
        // With canContinue set, Continue resumes the paused level: clearing gameRunning lets timer
        // tasks run again, and loadSprites(true) restores the type aliases. Otherwise it restarts
        // the saved stage, from its checkpoint if one was reached.
        if (canContinue) {
          gameRunning = false;
          loadSprites(true);
          state = 0;
          break;
        }
        startLevel();
        break;
      }
      if (menuItems[menuIndex] == messages[11]) {
        // New Game starts at once only when nothing would be lost: no paused game, no checkpoint,
        // stage 1. Otherwise it asks first in state 7.
        if (!gameRunning && midlet.checkpointReached != 1 && midlet.stage <= 1) {
          newGame();
          break;
        }
        state = 7;
        break;
      }
      if (menuItems[menuIndex] == messages[12]) {
        setText(messages[0]);
        helpPage = 0;
        state = 3;
        break;
      }
      // Hints toggles midlet.hints; Sound toggles midlet.sound.
      if (menuItems[menuIndex] == messages[15]) {
        midlet.hints = midlet.hints == 0 ? 1 : 0;
        midlet.saveSettings();
        break;
      }
      if (menuItems[menuIndex] == messages[16]) {
        midlet.sound = midlet.sound == 0 ? 1 : 0;
        midlet.saveSettings();
      }
      break;
    case -4:
    case 54:
      // Continue sits at index 1 between two other entries, so skipping it stays inside the array.
      if (menuIndex < menuItems.length - 1) {
        menuIndex++;
      }
      if (continueAvailable == 0 && menuItems[menuIndex] == messages[10]) {
        menuIndex++;
      }
      break;
    case -3:
    case 52:
      if (menuIndex > 0) {
        menuIndex--;
      }
      if (continueAvailable == 0 && menuItems[menuIndex] == messages[10]) {
        menuIndex--;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Up and down page the help text by visibleLines, kept within 0 to lineCount - visibleLines.
   * Either softkey, fire or key 53 returns to the menu.
   */
  public void handleHelpKey(int keyCode) {
    switch (keyCode) {
    case -7:
    case -6:
    case -5:
    case 53:
      state = 2;
      break;
    case -2:
      scrollLine += visibleLines;
      if (scrollLine > lineCount - visibleLines) {
        scrollLine = lineCount - visibleLines;
      }
      break;
    case -1:
      scrollLine -= visibleLines;
      if (scrollLine < 0) {
        scrollLine = 0;
      }
      break;
    default:
      break;
    }
  }

  /**
   * The left softkey (Try again) asks the run loop to restart the level. The right softkey (Menu)
   * pauses into the menu.
   */
  public void handleGameOverKey(int keyCode) {
    switch (keyCode) {
    case -7:
      pauseGame();
      break;
    case -6:
      restartRequested = true;
      break;
    default:
      break;
    }
  }

  /**
   * Clears held-key bits during play only; outside play nothing is cleared, lastKey included.
   * Releasing up also ends the rising part of a jump. Once no key is held, the player takes its
   * resting pose, and task 1 is queued to start the idle animation 10 seconds later if there was
   * no input for 5 seconds.
   */
  public void keyReleased(int keyCode) {
    if (state != 0) {
      return;
    }
    switch (keyCode) {
    case -4:
    case 54:
      keyMask &= ~8;
      break;
    case -3:
    case 52:
      keyMask &= ~4;
      break;
    case -2:
    case 56:
      keyMask &= ~2;
      break;
    case -1:
    case 50:
      keyMask &= ~1;
      player.jumpStep = 0;
      break;
    // Keys 49 and 51 release up and both directions, since their jump may have pressed either.
    case 49:
      keyReleased(-1);
      keyReleased(-3);
      keyReleased(-4);
      break;
    case 51:
      keyReleased(-1);
      keyReleased(-4);
      keyReleased(-3);
      break;
    case 53:
      keyMask &= ~0x10;
      break;
    default:
      break;
    }
    if (keyMask == 0) {
      if (player.animState != 10 && player.animState != 11) {
        if (player.onLadder) {
          player.setAnimation(8);
        } else if ((keyMask & 0xc) == 0 && !player.falling) {
          if (player.crouching) {
            player.setAnimation(3);
          } else {
            player.setAnimation(0);
          }
        }
      }
      timer.schedule(new GameTask(1), 10000L);
    }
    // The key is cleared on every release, which lets runDialog see that all keys are up.
    lastKey = 0;
  }

  void startLedgeClimb(int verticalDirection) {
    // gravity carries the vertical direction (-1 for up) into updateSprite's placement, and
    // selected locks input until the animation ends.
    player.gravity = verticalDirection;
    climbStartX = player.x;
    climbStartY = player.y;
    player.selected = true;
    if (verticalDirection == 1) {
      player.playAnimation(12);
      // For the downward case animation 12 is shown, but animState is forced to 10. updateSprite
      // therefore still places the player from climbSteps, now moving down and backward.
      player.animState = 10;
    } else {
      player.playAnimation(10);
    }
  }

  /**
   * Deferred actions on the level's Timer, chosen by taskType. They run on the Timer's thread and
   * change sprites and lists that the game thread also uses.
   */
  class GameTask extends TimerTask {
    int taskType;
    Sprite sprite;
    Sprite otherSprite;

    GameTask(int taskType) {
      this.taskType = taskType;
    }

    GameTask(int taskType, Sprite sprite, Sprite otherSprite) {
      this.taskType = taskType;
      this.sprite = sprite;
      this.otherSprite = otherSprite;
    }

    public void run() {
      // postponed while the game is paused
      if (GameScreen.this.gameRunning) {
        // A new task is created rather than rescheduling this one, because a TimerTask can only be
        // scheduled once.
        GameScreen.this.timer.schedule(new GameTask(this.taskType, this.sprite, this.otherSprite), 1000L);
        return;
      }
      switch (this.taskType) {
      // Starts the idle animation if the player has stood still off ladders, upright, for 5
      // seconds.
      case 1:
        if (GameScreen.this.player.dead) {
          return;
        }
        if (!GameScreen.this.player.onLadder && !GameScreen.this.player.crouching
            && System.currentTimeMillis() - GameScreen.this.lastInputTime >= 5000L) {
          GameScreen.this.player.setAnimation(7);
        }
        break;
      // Ends a troll's pause (types 2 and 4): it walks again in animation 14 at 1 pixel a frame,
      // unless it has died meanwhile.
      case 2: {
        if (this.sprite.dead) {
          return;
        }
        this.sprite.velocityX = 256;
        this.sprite.setAnimation(14);
        break;
      }
      // Removes a finished sprite, such as the departed fairy or a landed shot, from both lists
      // after clearing its partner's link to it.
      case 3: {
        if (this.sprite.linkedSprite != null) {
          this.sprite.linkedSprite.linkedSprite = null;
        }
        GameScreen.this.spriteList.removeElement(this.sprite);
        GameScreen.this.spriteListCopy.removeElement(this.sprite);
        break;
      }
      case 4: {
        if (this.sprite.dead) {
          return;
        }
        this.sprite.velocityX = 256;
        this.sprite.setAnimation(14);
        break;
      }
      // Troll attack decision, 0.8 to 1.3 s after it stopped. If the player is behind it, it walks
      // on. Otherwise it plays throw animation 17 and growls; the end of that animation spawns the
      // shot. A troll whose shot is still out does nothing.
      case 5:
        if (this.sprite.dead) {
          return;
        }
        if (this.sprite.linkedSprite != null) {
          return;
        }
        if (GameScreen.this.player.x < this.sprite.x && this.sprite.direction == 1
            || GameScreen.this.player.x > this.sprite.x && this.sprite.direction == -1) {
          this.sprite.velocityX = 256;
          this.sprite.setAnimation(14);
          return;
        }
        if (GameScreen.this.spawnBlocked) {
          return;
        }
        this.sprite.playAnimation(17);
        GameScreen.this.midlet.playSound(SOUND_TROLL);
        break;
      // A resting butterfly flies again with its normal 100 ms wing beat.
      case 6:
        this.sprite.waiting = false;
        this.sprite.animCooldown = 100;
        break;
      case 7:
        GameScreen.this.dialogDirection = -GameScreen.this.dialogDirection;
        break;
      // Calms an angry face 1 second after it fired: calm image and size, flags cleared, and task
      // 9 runs at once on its anchor.
      case 8:
        this.sprite.type = TYPE_FACE;
        this.sprite.width = GameScreen.this.sprites[this.sprite.type].getWidth() / this.sprite.frameCount;
        this.sprite.height = GameScreen.this.sprites[this.sprite.type].getHeight();
        this.sprite.activated = false;
        this.sprite.busy = false;
        GameScreen.this.timer.schedule(new GameTask(9, this.sprite.linkedSprite, null), 0L);
        break;
      case 9:
        // A page change in the meantime drops the face and clears the links on both ends.
        if (this.sprite == null || this.sprite.linkedSprite == null || this.sprite.linkedSprite.busy) {
          return;
        }
        // Here sprite is the face's anchor. While the face is within the page width it hovers
        // again, and the anchor moves to a new random x that the face then drifts to.
        if ((this.sprite.linkedSprite.x >> 8) - GameScreen.this.cameraX < 176) {
          this.sprite.linkedSprite.selected = true;
          this.sprite.x = GameScreen.this.cameraX + GameScreen.this.randomInt(176) << 8;
        }
        break;
      case 10:
        if (this.sprite.dead) {
          return;
        }
        // If the player is behind the lizard, or spawns are blocked, it walks on. Otherwise it
        // strikes (23) and hurts the player if they still overlap.
        if (GameScreen.this.spawnBlocked || GameScreen.this.player.x < this.sprite.x && this.sprite.direction == 1
            || GameScreen.this.player.x > this.sprite.x && this.sprite.direction == -1) {
          this.sprite.velocityX = 204;
          this.sprite.setAnimation(22);
        } else {
          this.sprite.playAnimation(23);
          if (GameScreen.this.spritesOverlap(GameScreen.this.player, this.sprite)) {
            GameScreen.this.hurtPlayer();
          }
        }
        this.sprite.busy = false;
        break;
      case 11:
        if (this.sprite.dead) {
          return;
        }
        this.sprite.velocityX = 204;
        this.sprite.setAnimation(22);
        break;
      // Ends the 3-second invulnerability started by hurtPlayer or a dragon hit.
      case 12:
        this.sprite.hidden = false;
        break;
      // After breathing, the dragon's flame is removed and a random spot on the page is chosen.
      // aimAtPlayer is called with the player moved there for a moment, so the dragon flies off
      // near that spot. Marking the anchor busy makes the dragon wait at arrival for task 14.
      case 13: {
        GameScreen.this.spriteList.removeElement(this.sprite.linkedSprite);
        GameScreen.this.spriteListCopy.removeElement(this.sprite.linkedSprite);
        int savedX = GameScreen.this.player.x;
        int savedY = GameScreen.this.player.y;
        GameScreen.this.serviceRepaints();
        GameScreen.this.player.x = GameScreen.this.cameraX + this.sprite.width / 2
            + GameScreen.this.randomInt(176 - this.sprite.width);
        GameScreen.this.player.y = GameScreen.this.cameraY + this.sprite.height + GameScreen.this.randomInt(58);
        GameScreen.this.player.x <<= 8;
        GameScreen.this.player.y <<= 8;
        this.sprite.aimAtPlayer();
        GameScreen.this.player.x = savedX;
        GameScreen.this.player.y = savedY;
        this.sprite.setAnimation(31);
        this.sprite.busy = false;
        this.sprite.linkedSprite.busy = true;
        break;
      }
      // The dragon's wait is over. Both flags clear and it flies at the real player; on arrival,
      // updateSprite starts the breath, since the anchor is no longer busy.
      case 14:
        if (GameScreen.this.spawnBlocked) {
          return;
        }
        this.sprite.linkedSprite.busy = false;
        this.sprite.busy = false;
        this.sprite.aimAtPlayer();
        break;
      // Dwarf counterpart of task 5: walk on if the player is behind it, otherwise play fire
      // animation 29, unless a shot is out or attacks are blocked.
      case 15:
        if (this.sprite.dead) {
          return;
        }
        if (this.sprite.linkedSprite != null) {
          return;
        }
        if (GameScreen.this.player.x < this.sprite.x && this.sprite.direction == 1
            || GameScreen.this.player.x > this.sprite.x && this.sprite.direction == -1) {
          this.sprite.velocityX = 256;
          this.sprite.setAnimation(28);
          return;
        }
        if (GameScreen.this.spawnBlocked) {
          return;
        }
        this.sprite.playAnimation(29);
        break;
      case 16: {
        if (this.sprite.dead) {
          return;
        }
        this.sprite.velocityX = 256;
        this.sprite.setAnimation(28);
        break;
      }
      default:
        break;
      }
    }
  }

  /**
   * Every game object. Position is fixed point with a bottom-centre origin, and direction is -1 or
   * 1. carriedSprite is what the player stands in or on. linkedSprite is a two-way partner: shot
   * and shooter, face or dragon and its target anchor, fairy or butterfly and its target.
   */
  class Sprite {
    int type;
    int x;
    int y;
    int direction;
    /**
     * A direction sign, not an acceleration: the dragon's vertical heading, or the climb direction
     * for the player. Fall speed comes from counter and fallVelocities.
     */
    int gravity;
    int velocityX;
    /**
     * How far an enemy steps back when it turns at a wall or gap, and the look-ahead that
     * checkEdges uses.
     */
    int speedLimit;
    int jumpStep;
    boolean hidden;
    boolean moving;
    boolean airborne;
    boolean falling;
    boolean onLadder;
    boolean crouching;
    /**
     * For the player it locks input while a one-shot animation runs. For the fairy and faces it
     * makes them hover at linkedSprite.y.
     */
    boolean selected;
    /**
     * Freezes frame animation (potions, crystals, a resting butterfly) and keeps a crumbling
     * platform intact until stood on.
     */
    boolean waiting;
    boolean animated;
    /**
     * Solid sprites survive pruneSprites across page changes. A killed enemy is cleared so it is
     * dropped.
     */
    boolean solid;
    int bobDirection;
    boolean activated;
    /**
     * Marks an enemy that is in the middle of an attack sequence. For a dragon's anchor it means
     * the dragon should wait instead of breathing.
     */
    boolean busy;
    boolean dead;
    Image image;
    /** current animation */
    int animState;
    /**
     * Index in animData of the current animation's first frame values, just past its 4-short
     * header.
     */
    int animIndex;
    /** collision width/height */
    int width;
    int height;
    /** frame count */
    int frameCount;
    int animFrame;
    /**
     * 0 loops the animation. 1 plays it once, and updateSprite reacts when it ends.
     */
    int looping;
    long animFrameTime;
    int animCooldown;
    /**
     * Used differently by type: fall-frame count under gravity, bridge sag in pixels, potion kind,
     * wave phase, bob index for the fairy and faces, crumbling timer, and the steps left for an
     * anchor.
     */
    int counter;
    Sprite carriedSprite;
    Sprite linkedSprite;
    /**
     * Position before the last update. Landing tests compare against it to require arriving from
     * above.
     */
    int prevX;
    int prevY;

    /**
     * The sign of spriteType sets the direction and its absolute value the type; unknown types
     * become type 0, a plain anchor. Types without animData take their collision size from the
     * image strip: width is image width / frameCount, so a 3-frame strip 60 pixels wide gives 20.
     */
    Sprite(int spriteType, int x, int y) {
      this.x = x;
      this.y = y;
      this.type = Math.abs(spriteType);
      this.direction = spriteType < 0 ? -1 : 1;
      switch (this.type) {
      case TYPE_PLAYER:
        this.frameCount = 6;
        this.animCooldown = 80;
        this.velocityX = 0;
        this.setAnimation(0);
        this.animated = true;
        break;
      case TYPE_TROLL:
        this.frameCount = 6;
        this.animCooldown = 100;
        this.speedLimit = 256;
        this.velocityX = 256;
        this.setAnimation(14);
        this.animated = true;
        this.solid = true;
        break;
      case TYPE_PLATFORM:
        this.frameCount = 3;
        this.animCooldown = 20;
        this.velocityX = 384;
        this.gravity = -1;
        this.solid = true;
        break;
      case TYPE_FIRE:
        this.frameCount = 2;
        this.animCooldown = 100;
        break;
      case TYPE_CRUMBLING_PLATFORM:
        this.frameCount = 3;
        this.animCooldown = 600;
        this.waiting = true;
        this.solid = true;
        break;
      case TYPE_TROLL_SHOT:
        this.frameCount = 1;
        this.animated = true;
        this.animCooldown = 100;
        this.velocityX = 768;
        this.setAnimation(16);
        break;
      case TYPE_WAVE:
        this.frameCount = 4;
        this.animCooldown = 200;
        // Waves whose pixel y is a multiple of 16 (bits 8 to 11 of y all clear) run two frames out
        // of phase with the others.
        if ((this.y & 0xf00) == 0) {
          this.counter = 1;
        }
        break;
      case TYPE_BRIDGE:
        this.frameCount = 1;
        this.animCooldown = 100;
        break;
      case TYPE_FACE:
        this.frameCount = 3;
        this.animCooldown = 500;
        this.bobDirection = 1;
        break;
      case TYPE_138:
        this.frameCount = 3;
        this.animCooldown = 300;
        break;
      case TYPE_POTION:
        this.frameCount = 2;
        this.solid = true;
        this.waiting = true;
        break;
      case TYPE_GATE:
        this.solid = true;
        this.frameCount = 1;
        break;
      case TYPE_BOLT:
        this.frameCount = 3;
        this.animCooldown = 90;
        this.velocityX = 1024;
        break;
      case TYPE_BUTTERFLY: {
        this.frameCount = 2;
        this.animCooldown = 100;
        // The first target is up to 9 pixels away on each axis.
        Sprite target = new Sprite(0, this.x, this.y);
        this.linkedSprite = target;
        target.linkedSprite = this;
        if (randomInt(2) == 0) {
          this.linkedSprite.x += randomInt(10) << 8;
        } else {
          this.linkedSprite.x -= randomInt(10) << 8;
        }
        if (randomInt(2) == 0) {
          this.linkedSprite.y += randomInt(10) << 8;
        } else {
          this.linkedSprite.y -= randomInt(10) << 8;
        }
        break;
      }
      case TYPE_SHADOW:
        this.frameCount = 1;
        break;
      case TYPE_LIZARD:
        this.frameCount = 1;
        this.animCooldown = 100;
        this.speedLimit = 204;
        this.velocityX = 204;
        this.setAnimation(22);
        this.animated = true;
        this.solid = true;
        break;
      case TYPE_FAIRY:
        this.frameCount = 3;
        this.animCooldown = 20;
        // Creating a fairy replaces any fairy already present.
        GameScreen.this.spriteList.removeElement(GameScreen.this.guideSprite);
        GameScreen.this.spriteListCopy.removeElement(GameScreen.this.guideSprite);
        break;
      case TYPE_TRAIL:
        this.frameCount = 5;
        this.animCooldown = 120;
        break;
      case TYPE_DWARF:
        this.frameCount = 6;
        this.animCooldown = 100;
        this.speedLimit = 204;
        this.velocityX = 204;
        this.setAnimation(28);
        this.animated = true;
        this.solid = true;
        break;
      case TYPE_DRAGON: {
        this.frameCount = 6;
        this.width = 55;
        this.animCooldown = 50;
        this.speedLimit = 256;
        this.velocityX = 256;
        this.setAnimation(31);
        this.animated = true;
        this.solid = true;
        this.gravity = -1;
        Sprite target = new Sprite(0, this.x, this.y);
        this.linkedSprite = target;
        target.linkedSprite = this;
        // The dragon starts by flying toward the player.
        this.aimAtPlayer();
        break;
      }
      case TYPE_DRAGON_FIRE:
        this.frameCount = 3;
        this.animCooldown = 90;
        this.velocityX = 1024;
        this.animated = true;
        this.solid = true;
        break;
      case TYPE_DWARF_FIRE:
        this.frameCount = 1;
        this.animated = true;
        this.animCooldown = 100;
        this.velocityX = 768;
        this.setAnimation(35);
        break;
      case TYPE_BLUE_CRYSTAL:
      case TYPE_RED_CRYSTAL:
      case TYPE_GREEN_CRYSTAL:
        this.frameCount = 1;
        this.solid = true;
        this.waiting = true;
        break;
      default:
        this.type = 0;
        this.frameCount = 1;
        break;
      }
      if (!this.animated) {
        this.width = GameScreen.this.sprites[this.type].getWidth() / this.frameCount;
        this.height = GameScreen.this.sprites[this.type].getHeight();
      }
    }

    /**
     * Loads animation n's header (frame count, collision size, frame delay) and restarts it at
     * frame 0, looping. For example, animation 1 reads the header at 9: 6 frames, 27x37, 80 ms. A
     * dead player in death animation 11 ignores any change, so nothing can cut that animation
     * short.
     */
    void setAnimation(int animation) {
      if (GameScreen.this.player != null && this.type == TYPE_PLAYER && GameScreen.this.player.dead
          && GameScreen.this.player.animState == 11)
        return;
      this.animState = animation;
      this.animIndex = GameScreen.this.spriteOffsets[animation];
      this.frameCount = GameScreen.animData[this.animIndex + 0];
      this.width = GameScreen.animData[this.animIndex + 1];
      this.height = GameScreen.animData[this.animIndex + 2];
      this.animCooldown = GameScreen.animData[this.animIndex + 3];
      this.animIndex += 4;
      this.animFrameTime = this.animCooldown + System.currentTimeMillis();
      this.looping = 0;
      this.animFrame = 0;
    }

    /** plays the animation once */
    void playAnimation(int animation) {
      setAnimation(animation);
      this.looping = 1;
    }

    /**
     * 0 flips the current facing, and any other value sets it.
     */
    void setDirection(int facing) {
      if (facing == 0)
        this.direction *= -1;
      else
        this.direction = facing;
    }

    /**
     * Draws a jagged line of about length pixels from near (baseX, baseY): 3 to 9 zigzags, each
     * two steps tall, in blue or white chosen at random. For length 60 and 5 zigzags the step is
     * 6, so each one spans 12 pixels. A negative length draws downward.
     */
    void drawZigzag(Graphics graphics, int baseX, int baseY, int length) {
      int startX = baseX + (-5 + randomInt(10));
      int segments = 3 + randomInt(7);
      int step = length / segments / 2;
      int phase = randomInt(2);
      if (randomInt(2) == 0)
        graphics.setColor(0, 0, 255);
      else
        graphics.setColor(255, 255, 255);
      GameScreen.this.setClipRect(graphics, 0, 0, GameScreen.this.screenWidth, 176);
      for (int i = 0; i < segments; i++)
        if ((i + phase & 0x1) == 0) {
          graphics.drawLine(startX, baseY, startX + step, baseY - step);
          graphics.drawLine(startX + step, baseY - step, startX, baseY - step * 2);
          baseY -= step * 2;
        } else {
          graphics.drawLine(startX, baseY, startX - step, baseY - step);
          graphics.drawLine(startX - step, baseY - step, startX, baseY - step * 2);
          baseY -= step * 2;
        }
    }

    /**
     * An activated angry face draws two random bolts spanning the vertical distance it stored to
     * the player. It hurts the player whenever their centres are less than half the face's width
     * apart horizontally.
     */
    void drawSprite(Graphics graphics, DirectGraphics directGraphics) {
      if ((this.type == TYPE_FACE || this.type == TYPE_ANGRY_FACE) && this.activated) {
        GameScreen.this.setClipRect(graphics, 0, 0, GameScreen.this.screenWidth, GameScreen.this.screenHeight);
        int screenX = -GameScreen.this.cameraX + (this.x >> 8);
        int screenY = -GameScreen.this.cameraY + (this.y >> 8);
        drawZigzag(graphics, screenX, screenY, this.linkedSprite.counter);
        drawZigzag(graphics, screenX, screenY, this.linkedSprite.counter);
        if (Math.abs(this.x - GameScreen.this.player.x) < this.width >> 1 << 8)
          GameScreen.this.hurtPlayer();
      }
      if (this.animated) {
        // frame points at the current frame's five values. The frame is drawn with its bottom on
        // the sprite's y, centred on x by the collision width and shifted by the frame's x offset.
        int frame = this.animIndex + this.animFrame * 5;
        int left = -GameScreen.this.cameraX + (this.x >> 8) + GameScreen.animData[frame + 4] - (this.width >> 1);
        int top = -GameScreen.this.cameraY + (this.y >> 8) - GameScreen.animData[frame + 3];
        int visibleHeight;
        // A sprite whose base is at or below clipHeight is cut off there.
        if (-GameScreen.this.cameraY + (this.y >> 8) >= GameScreen.this.clipHeight) {
          visibleHeight = GameScreen.this.clipHeight - top;
        } else {
          visibleHeight = GameScreen.animData[frame + 3];
        }
        GameScreen.this.setClipRect(graphics, left, top, GameScreen.animData[frame + 2], visibleHeight);
        graphics.clipRect(left, top, GameScreen.animData[frame + 2], visibleHeight);
        int imageX;
        int transform;
        // Left-facing sprites draw the whole image flipped, so the frame's source x is measured
        // from the image's right edge: image width - source x - frame width.
        if (this.direction == -1) {
          imageX = left
              - (GameScreen.this.sprites[this.type].getWidth() - GameScreen.animData[frame + 0] - GameScreen.animData[frame + 2]);
          transform = 8192;
        } else {
          imageX = left - GameScreen.animData[frame + 0];
          transform = 0;
        }
        int imageY = top - GameScreen.animData[frame + 1];
        directGraphics.drawImage(GameScreen.this.sprites[this.type], imageX, imageY, 0, transform);
        if (this.type == TYPE_TROLL && this.animState == 15) {
          GameScreen.this.setClipRect(graphics, left, top - 5, 19, 15);
          // A sleeping troll shows one 19x15 Zzz frame 5 pixels above its box.
          graphics.drawImage(GameScreen.this.sprites[TYPE_ZZZ], left - 19 * this.animFrame, top - 5, 0);
        }
        GameScreen.this.setClipRect(graphics, 0, 0, GameScreen.this.screenWidth, 176);
      } else {
        int left = -GameScreen.this.cameraX + (this.x >> 8) - (this.width >> 1);
        int top = -GameScreen.this.cameraY + (this.y >> 8) - this.height;
        int visibleHeight;
        if (-GameScreen.this.cameraY + (this.y >> 8) >= GameScreen.this.clipHeight) {
          visibleHeight = GameScreen.this.clipHeight - top;
        } else {
          visibleHeight = this.height;
        }
        GameScreen.this.setClipRect(graphics, left, top, this.width, visibleHeight);
        graphics.clipRect(left, top, this.width, visibleHeight);
        // Frames lie side by side. Flipping reverses the strip, so frame f is found at slot
        // frameCount - 1 - f.
        if (this.direction == -1)
          directGraphics.drawImage(GameScreen.this.sprites[this.type], left - (this.frameCount - 1 - this.animFrame) * this.width,
              top, 0, 8192);
        else
          directGraphics.drawImage(GameScreen.this.sprites[this.type], left - this.animFrame * this.width, top, 0, 0);
      }
    }

    /**
     * Called by drawGame for each sprite that overlaps the player, and reacts by type.
     */
    void handleCollision() {
      Sprite player = GameScreen.this.player;
      if (this.type == TYPE_PLATFORM && player.carriedSprite == null) {
        // A platform carries the player only when the player comes down onto it from above, and
        // only while the platform's top is below the top of the page.
        if (player.falling && player.prevY <= this.y && (this.y >> 8) - this.height > GameScreen.this.cameraY) {
          player.carriedSprite = this;
          player.onLanded();
          player.y = this.y - (this.height << 8);
        }
      } else if (this.type == TYPE_CRUMBLING_PLATFORM && player.carriedSprite == null) {
        if (player.falling && player.prevY <= this.y && Math.abs(this.x - player.x) >> 8 <= this.width >> 1
            && (this.y >> 8) - this.height > GameScreen.this.cameraY) {
          this.waiting = false;
          player.carriedSprite = this;
          player.onLanded();
          player.y = this.y - (this.height << 8);
        }
      } else if (this.type == TYPE_BRIDGE
          && (player.carriedSprite == null && player.falling && player.prevY <= this.y - (this.height << 8)
          || player.carriedSprite != null && player.carriedSprite != this && player.prevY <= this.y)) {
        // A bridge is taken when landed on from above, or when stepped onto from another carried
        // sprite. The previous bridge springs back, and the new one sags 2 pixels if the player is
        // within half its width.
        if (player.carriedSprite != null && player.carriedSprite.type == TYPE_BRIDGE && player.carriedSprite.counter > 0) {
          player.carriedSprite.y -= player.carriedSprite.counter << 8;
          player.carriedSprite.counter = 0;
        }
        if (Math.abs(this.x - player.x) >> 8 <= this.width >> 1) {
          this.counter = 2;
          this.y += this.counter << 8;
        }
        player.carriedSprite = this;
        player.onLanded();
        player.y = this.y - (this.height << 8);
      } else if (this.type == TYPE_TROLL_SHOT) {
        this.linkedSprite.linkedSprite = null;
        GameScreen.this.spriteList.removeElement(this);
        GameScreen.this.spriteListCopy.removeElement(this);
        GameScreen.this.hurtPlayer();
      } else if (this.type == TYPE_DWARF_FIRE) {
        this.linkedSprite.linkedSprite = null;
        GameScreen.this.spriteList.removeElement(this);
        GameScreen.this.spriteListCopy.removeElement(this);
        GameScreen.this.hurtPlayer();
      } else if (this.type == TYPE_DRAGON_FIRE) {
        GameScreen.this.hurtPlayer();
      } else if (this.type == TYPE_GATE && Math.abs(this.x - player.x) >> 8 <= this.width >> 1) {
        // the closed gate pushes the player back
        if (GameScreen.this.gateSprite.counter == 0) {
          // Each overlapping frame moves the player back against its facing by its speed (1 pixel
          // if standing) and stops it.
          if (player.velocityX == 0)
            player.velocityX = 256;
          player.x += -player.direction * player.velocityX;
          player.velocityX = 0;
        }
      } else if (this.type == TYPE_LIZARD && !GameScreen.this.spawnBlocked && !this.dead && !this.busy && this.animState != 23) {
        // The lizard stops and shows animation 21, and task 10 decides 200 to 999 ms later whether
        // to strike.
        this.busy = true;
        this.velocityX = 0;
        this.setAnimation(21);
        GameScreen.this.timer.schedule(new GameTask(10, this, null), 200 + GameScreen.this.randomInt(800));
      } else if (this.type == TYPE_FIRE) {
        // Fire hurts only when the centres are within half its width and half its height, a
        // smaller area than the overlap box.
        if (Math.abs(this.x - player.x) < (this.width << 8) / 2 && Math.abs(this.y - player.y) < (this.height << 8) / 2)
          GameScreen.this.hurtPlayer();
      } else if (this.type == TYPE_SHADOW) {
        // shadows need no handling
      } else if (this.type == TYPE_WAVE) {
        // A falling player that lands in a wave is caught: horizontal speed stops and input locks.
        if (player.carriedSprite == null && player.falling) {
          player.carriedSprite = this;
          GameScreen.this.midlet.playSound(SOUND_TRAP);
          player.velocityX = 0;
          player.selected = true;
        }
      } else if (this.type == TYPE_PLAYER && !GameScreen.this.dialogShown) {
        GameScreen.this.playerContact = true;
      } else if ((this.type == TYPE_RED_CRYSTAL || this.type == TYPE_GREEN_CRYSTAL || this.type == TYPE_BLUE_CRYSTAL)
          && !GameScreen.this.finalPhase) {
        // A crystal is taken once per level. finalPhase stops a second pickup before the level
        // ends.
        GameScreen.this.spriteList.removeElement(this);
        GameScreen.this.spriteListCopy.removeElement(this);
        GameScreen.this.onLevelComplete();
      }
    }

    /** called when the sprite lands */
    void onLanded() {
      // Does nothing mid-jump. For the player it plays a landing animation (9, or 1 when walking
      // upright), plays the landing sound after 17 or more fall frames, and after a diagonal jump
      // clears held keys so the player stops. A landed troll shot stops and is removed 200 ms
      // later.
      if (this.jumpStep != 0)
        return;
      if (this.falling && this.type == TYPE_PLAYER) {
        if (!GameScreen.this.player.moving)
          this.playAnimation(9);
        else if (!GameScreen.this.player.crouching)
          this.playAnimation(1);
        else
          this.playAnimation(9);
        if (GameScreen.this.player.counter >= 17)
          GameScreen.this.midlet.playSound(SOUND_LAND);
        if (GameScreen.this.jumpDirection != 0) {
          GameScreen.this.keyMask = 0;
          this.playAnimation(9);
        }
        GameScreen.this.jumpDirection = 0;
      }
      if (this.type == TYPE_TROLL_SHOT) {
        this.velocityX = 0;
        GameScreen.this.timer.schedule(new GameTask(3, this, null), 200L);
      }
      this.falling = false;
      this.jumpStep = 0;
      this.counter = 0;
    }

    /**
     * Keeps a walking enemy inside the 176-pixel page it stands on, turning it when the next step
     * would put its edge on the page border. For example, a 32-wide dwarf at x 1040 facing right
     * is on page 880 to 1055, and 1040 + 16 reaches 1055, so it turns.
     */
    void checkEdges() {
      int left = (this.x >> 8) / 176 * 176;
      int right = left + 176 - 1;
      if (this.direction == -1 && (this.x - this.speedLimit >> 8) - this.width / 2 <= left)
        this.setDirection(1);
      if (this.direction == 1 && (this.x + this.speedLimit >> 8) + this.width / 2 >= right)
        this.setDirection(-1);
    }

    /**
     * One step of gravity and horizontal movement. i and j are the tile column and row at the
     * feet; for non-players the column is taken at the next position.
     */
    void moveSprite() {
      int i;
      int j;
      if (this.type == TYPE_PLAYER) {
        i = this.x >> 8 >> 3;
        j = this.y >> 8 >> 3;
      } else {
        i = this.x + this.velocityX * this.direction >> 8 >> 3;
        j = this.y >> 8 >> 3;
      }
      if (this.type == TYPE_PLAYER) {
        switch (i) {
        case ITEMS_HINT_COLUMN:
          GameScreen.this.showHint(1);
          break;
        case TROLL_HINT_COLUMN:
          GameScreen.this.showHint(3);
          break;
        case SENTINEL_HINT_COLUMN:
          GameScreen.this.showHint(5);
          break;
        case SWITCH_HINT_COLUMN:
          GameScreen.this.showHint(6);
          break;
        default:
          break;
        }
      }
      // Gravity applies unless the player is carried by a platform or bridge. Being in a shadow or
      // wave still falls. Bolts, jumping sprites and sprites on ladders are exempt.
      if ((this.type != TYPE_PLAYER || GameScreen.this.player.carriedSprite == null
          || GameScreen.this.player.carriedSprite.type == TYPE_SHADOW || GameScreen.this.player.carriedSprite.type == TYPE_WAVE)
          && this.type != TYPE_BOLT && this.jumpStep == 0 && !this.onLadder) {
        if (GameScreen.this.tileAt(i, j) >= 0) {
          // At the 13th fall frame the player switches to falling animation 5.
          if (this.type == TYPE_PLAYER && this.counter == 13) {
            this.setAnimation(5);
          } else if (this.type == TYPE_TROLL || this.type == TYPE_LIZARD || this.type == TYPE_DWARF) {
            // Walking enemies turn around at a gap instead of falling, stepping back by
            // speedLimit.
            this.setDirection(0);
            this.x += this.speedLimit * this.direction;
            return;
          }
          this.falling = true;
          this.counter++;
          int k = this.counter >> 2;
          if (k >= GameScreen.fallVelocities.length)
            k = GameScreen.fallVelocities.length - 1;
          if (this.type == TYPE_TROLL_SHOT)
            this.y += GameScreen.shotFallVelocities[k];
          else if (this.type != TYPE_DWARF_FIRE)
            this.y += GameScreen.fallVelocities[k];
        } else if (!this.onLadder) {
          // On ground the sprite lands and y snaps to the top of the ground row, j * 8 pixels. A
          // spike cell (12) just above that row hurts the player.
          this.onLanded();
          this.y = j * 8 << 8;
          j--;
          if (this.type == TYPE_PLAYER && GameScreen.this.tileAt(i, j) == 12)
            GameScreen.this.hurtPlayer();
        }
      }
      int l = this.x + this.velocityX * this.direction >> 8 >> 3;
      // A solid cell ahead: the player steps up 4 pixels and forward if the cell above it is free,
      // and otherwise stops.
      if ((this.type != TYPE_PLAYER || GameScreen.this.player.carriedSprite == null) && GameScreen.this.tileAt(l, j) < 0) {
        if (this.type == TYPE_PLAYER) {
          if (this.jumpStep == 0 && !this.onLadder && GameScreen.this.tileAt(l + 1 * this.direction, j - 1) >= 0) {
            this.y -= 1024;
            this.x += this.direction * 1024;
          } else
            this.velocityX = 0;
        }
        // Bolts vanish at walls, dwarf fire stops and is removed 200 ms later, other non-walkers
        // stop, and walkers turn back.
        if (this.type != TYPE_TROLL && this.type != TYPE_LIZARD && this.type != TYPE_DWARF) {
          if (this.type == TYPE_BOLT) {
            this.linkedSprite.linkedSprite = null;
            GameScreen.this.spriteList.removeElement(this);
            GameScreen.this.spriteListCopy.removeElement(this);
          } else if (this.type == TYPE_DWARF_FIRE) {
            this.velocityX = 0;
            GameScreen.this.timer.schedule(new GameTask(3, this, null), 200L);
          } else
            this.velocityX = 0;
        } else {
          this.setDirection(0);
          this.x += this.speedLimit * this.direction;
        }
      }
      // An upright player stops when a solid cell is 4 rows above the feet in the next column,
      // unless its head is above the top of the page.
      if (this.type == TYPE_PLAYER && !GameScreen.this.player.crouching && GameScreen.this.tileAt(l, j - 5 + 1) < 0
          && (this.y >> 8) - this.height > GameScreen.this.cameraY) {
        this.velocityX = 0;
      }
      this.x += this.velocityX * this.direction;
      // A carried player also moves vertically by its speed times gravity.
      if (this.type == TYPE_PLAYER && this.carriedSprite != null)
        this.y += this.velocityX * this.gravity;
    }

    /**
     * Steps the animation frame in a loop once the frame delay has passed.
     */
    void advanceFrame() {
      long now = System.currentTimeMillis();
      if (now > this.animFrameTime) {
        if (this.animFrame < this.frameCount - 1) {
          this.animFrame++;
        } else {
          this.animFrame = 0;
        }
        this.animFrameTime = now + this.animCooldown;
      }
    }

    /**
     * Per-frame behaviour by type. drawGame calls it for the player before contacts and for the
     * others after drawing. When a one-shot animation (looping 1) reaches its last frame, its
     * follow-up runs: take-off starts the jump, a ledge climb ends standing or crouching, death
     * ends the game, and shooters release their shot.
     */
    void updateSprite() {
      this.prevX = this.x;
      this.prevY = this.y;
      if (this.type == TYPE_PLAYER) {
        if (this.animState == 10) {
          int step = this.animFrame << 1;
          // During the ledge climb (animation 10) the player is placed, not moved. Each frame
          // takes its offset from the climb start out of climbSteps. With gravity -1, x goes
          // forward along direction and y goes up, so frames 0..3 end 6 pixels ahead and 40 pixels
          // up.
          this.x = GameScreen.this.climbStartX + this.direction * -this.gravity * (GameScreen.climbSteps[step] << 8);
          this.y = GameScreen.this.climbStartY + this.gravity * (GameScreen.climbSteps[step + 1] << 8);
        } else {
          moveSprite();
        }
        // No frames advance while jumping or falling, so mid-air poses hold.
        if (this.jumpStep > 0 || this.falling)
          return;
        long now = System.currentTimeMillis();
        if (now > this.animFrameTime) {
          if (this.animFrame < this.frameCount - 1) {
            this.animFrame++;
          } else if (this.looping == 0) {
            this.animFrame = 0;
          } else {
            // End of take-off: jumpStep 1 starts the rise in updatePlayer, and a diagonal jump
            // presses the matching direction key.
            if (this.animState == 37) {
              GameScreen.this.player.jumpStep = 1;
              if (GameScreen.this.jumpDirection == 1) {
                GameScreen.this.handleKey(-4);
              }
              if (GameScreen.this.jumpDirection == -1) {
                GameScreen.this.handleKey(-3);
              }
            } else if (this.animState == 10) {
              int tileX = GameScreen.this.player.x >> 8 >> 3;
              int tileY = GameScreen.this.player.y >> 8 >> 3;
              // After a ledge climb the player stands if the cell 5 rows up is passable, and
              // crouches otherwise.
              if (GameScreen.this.tileAt(tileX, tileY - 5) >= 0) {
                this.setAnimation(0);
              } else {
                GameScreen.this.startCrouch();
              }
            } else if (this.animState == 11) {
              this.selected = true;
              GameScreen.this.endGame();
            } else if (this.crouching) {
              if (this.moving) {
                this.setAnimation(4);
              } else {
                this.setAnimation(3);
              }
            } else if (this.moving) {
              this.setAnimation(1);
            } else {
              this.setAnimation(0);
            }
            // Clearing selected unlocks input after any one-shot player animation.
            this.selected = false;
          }
          this.animFrameTime = now + this.animCooldown;
        }
      } else if (this.type == TYPE_TROLL) {
        long now = System.currentTimeMillis();
        if (now > this.animFrameTime) {
          if (this.animFrame < this.frameCount - 1) {
            this.animFrame++;
          } else {
            if (this.looping == 0) {
              this.animFrame = 0;
            } else {
              // At the end of a one-shot animation the troll stops. A dead troll stays still.
              // After a throw it spawns a shot 18 pixels ahead and 28 up, moving at 0 + 512, so 2
              // pixels a frame. Then it pauses in animation 13, and task 2 resumes walking after a
              // second.
              this.velocityX = 0;
              if (this.animState == 27) {
                return;
              }
              if (this.animState == 17) {
                Sprite shot = new Sprite(TYPE_TROLL_SHOT, this.x + this.direction * 4608, this.y - 7168);
                this.linkedSprite = shot;
                shot.linkedSprite = this;
                GameScreen.this.spriteList.addElement(shot);
                shot.direction = this.direction;
                shot.velocityX = this.velocityX + 512;
              }
              this.setAnimation(13);
              GameScreen.this.timer.schedule(new GameTask(2, this, null), 1000L);
            }
            this.selected = false;
          }
          this.animFrameTime = now + this.animCooldown;
        }
        if (this.dead)
          return;
        this.checkEdges();
        this.moveSprite();
        // Within half a screen of the player, a sleeping troll wakes if the player walks upright.
        // An awake troll turns to the player with a 1 in 100 chance per frame and stops; task 5
        // decides 0.8 to 1.3 seconds later whether to throw.
        if (Math.abs(this.x - GameScreen.this.player.x) < GameScreen.this.screenWidth / 2 << 8) {
          if (this.animState == 15 && !GameScreen.this.player.crouching && GameScreen.this.player.moving) {
            this.velocityX = 256;
            this.setAnimation(14);
          }
          if (this.animState != 15 && !GameScreen.this.spawnBlocked && randomInt(100) == 0) {
            if (GameScreen.this.player.x > this.x) {
              this.direction = 1;
            } else {
              this.direction = -1;
            }
            this.velocityX = 0;
            this.setAnimation(13);
            GameScreen.this.timer.schedule(new GameTask(5, this, null), 800 + randomInt(500));
          }
        }
      } else if (this.type == TYPE_DWARF) {
        long now = System.currentTimeMillis();
        if (now > this.animFrameTime) {
          if (this.animFrame < this.frameCount - 1) {
            this.animFrame++;
          } else {
            if (this.looping == 0) {
              this.animFrame = 0;
            } else {
              this.velocityX = 0;
              if (this.animState == 30) {
                return;
              }
              if (this.animState == 29) {
                // The dwarf's fire starts 11 pixels ahead and 8 up, and the dwarf rests in
                // animation 36 until task 16 sets it walking.
                Sprite fire = new Sprite(TYPE_DWARF_FIRE, this.x + this.direction * 2816, this.y - 2048);
                this.linkedSprite = fire;
                fire.linkedSprite = this;
                GameScreen.this.spriteList.addElement(fire);
                fire.direction = this.direction;
                fire.velocityX = this.velocityX + 512;
                GameScreen.this.midlet.playSound(SOUND_FIRE);
              }
              this.setAnimation(36);
              GameScreen.this.timer.schedule(new GameTask(16, this, null), 1000L);
            }
            this.selected = false;
          }
          this.animFrameTime = now + this.animCooldown;
        }
        if (this.dead)
          return;
        this.checkEdges();
        this.moveSprite();
        // Within 80 pixels of the player, the dwarf turns to it with a 1 in 50 chance per frame
        // and task 15 decides 0.8 to 1.3 seconds later whether to fire.
        if (Math.abs(this.x - GameScreen.this.player.x) < 20480 && !GameScreen.this.spawnBlocked && randomInt(50) == 0) {
          if (GameScreen.this.player.x > this.x) {
            this.direction = 1;
          } else {
            this.direction = -1;
          }
          this.velocityX = 0;
          this.setAnimation(36);
          GameScreen.this.timer.schedule(new GameTask(15, this, null), 800 + randomInt(500));
        }
      } else if (this.type == TYPE_DRAGON) {
        long now = System.currentTimeMillis();
        if (now > this.animFrameTime) {
          if (this.animFrame < this.frameCount - 1) {
            this.animFrame++;
          } else {
            if (this.looping == 0) {
              this.animFrame = 0;
            } else if (this.looping > 0 && this.animState == 32) {
              // At the end of breath animation 32, a flame is placed touching the dragon's front
              // with its top level with the dragon's top. Task 13 removes it and sends the dragon
              // to a new spot a second later.
              Sprite fire = new Sprite(TYPE_DRAGON_FIRE, this.x, this.y);
              this.linkedSprite = fire;
              fire.linkedSprite = this;
              GameScreen.this.spriteList.addElement(fire);
              fire.direction = this.direction;
              fire.playAnimation(34);
              fire.x += (this.width / 2 + fire.width / 2 << 8) * this.direction;
              fire.y += -this.height + fire.height << 8;
              GameScreen.this.timer.schedule(new GameTask(13, this, null), 1000L);
              this.looping = -1;
              this.setAnimation(31);
            }
            this.selected = false;
          }
          this.animFrameTime = now + this.animCooldown;
        }
        if (this.dead)
          return;
        // The anchor counts down flight steps. While its counter is above 0, the dragon moves by
        // the per-step x and y held in the anchor's direction and gravity fields. On arrival it
        // faces the player, then breathes if the anchor is not busy, or waits 1 to 3 seconds for
        // task 14.
        if (this.linkedSprite.counter == 0) {
          if (!this.busy && this.animState != 32) {
            if (this.x > GameScreen.this.player.x) {
              this.setDirection(-1);
            } else {
              this.setDirection(1);
            }
          }
          if (!this.busy) {
            this.busy = true;
            if (!this.linkedSprite.busy) {
              this.playAnimation(32);
            } else {
              GameScreen.this.timer.schedule(new GameTask(14, this, null), 1000 + randomInt(2000));
            }
          }
        } else {
          this.x += this.linkedSprite.direction;
          this.y += this.linkedSprite.gravity;
          this.linkedSprite.counter--;
        }
      } else if (this.type == TYPE_LIZARD) {
        long now = System.currentTimeMillis();
        if (now > this.animFrameTime) {
          if (this.animFrame < this.frameCount - 1) {
            this.animFrame++;
          } else {
            if (this.looping == 0) {
              this.animFrame = 0;
            } else {
              this.velocityX = 0;
              if (this.animState == 24) {
                return;
              }
              if (this.animState == 23) {
                this.busy = false;
              }
              this.setAnimation(21);
              GameScreen.this.timer.schedule(new GameTask(11, this, null), 1000L);
            }
            this.selected = false;
          }
          this.animFrameTime = now + this.animCooldown;
        }
        if (this.dead)
          return;
        this.checkEdges();
        this.moveSprite();
        // With a 1 in 50 chance per frame, the lizard turns toward the player.
        if (!GameScreen.this.spawnBlocked && randomInt(50) == 0) {
          if (GameScreen.this.player.x > this.x) {
            this.direction = 1;
          } else {
            this.direction = -1;
          }
        }
      } else if (this.type == TYPE_PLATFORM) {
        Sprite player = GameScreen.this.player;
        // A rising platform picks up the player when its box meets the player's box, whose top
        // edge is taken at the feet.
        if (this.prevY > this.y && GameScreen.this.rectsOverlap((player.x >> 8) - (player.width >> 1), player.y >> 8, player.width,
            player.height, (this.x >> 8) - (this.width >> 1), this.y >> 8, this.width, this.height)) {
          this.handleCollision();
        }
      } else if (this.type == TYPE_CRUMBLING_PLATFORM) {
        // The carried player rides the platform's top. Once triggered, a frame advances every 15
        // updates, starting at once, and after the last frame the platform disappears and drops
        // the player. With 3 frames that takes about 31 updates.
        if (GameScreen.this.player.carriedSprite == this) {
          GameScreen.this.player.y = this.y - (this.height << 8);
        }
        if (this.waiting)
          return;
        this.counter--;
        if (this.counter <= 0) {
          this.counter = 15;
          this.animFrameTime = GameScreen.this.currentTime + this.animCooldown;
          if (this.animFrame < this.frameCount - 1) {
            this.animFrame++;
          } else {
            GameScreen.this.spriteList.removeElement(this);
            if (GameScreen.this.player.carriedSprite == this) {
              GameScreen.this.player.carriedSprite = null;
            }
          }
        }
      } else if (this.type == TYPE_BRIDGE) {
        if (GameScreen.this.player.carriedSprite == this) {
          GameScreen.this.player.y = this.y - (this.height << 8);
        }
      } else if (this.type == TYPE_TROLL_SHOT) {
        this.moveSprite();
        // A troll shot is removed, and its thrower freed to throw again, when it reaches a page
        // side or the bottom of the screen.
        if ((this.x >> 8) - (this.width >> 1) <= GameScreen.this.cameraX
            || (this.x >> 8) + (this.width >> 1) >= GameScreen.this.cameraX + 176 - 1
            || (this.y >> 8) + (this.height >> 1) >= GameScreen.this.cameraY + GameScreen.this.screenHeight - 1) {
          this.linkedSprite.linkedSprite = null;
          GameScreen.this.spriteList.removeElement(this);
          GameScreen.this.spriteListCopy.removeElement(this);
        }
      } else if (this.type == TYPE_DWARF_FIRE) {
        this.moveSprite();
        if ((this.x >> 8) - (this.width >> 1) <= GameScreen.this.cameraX
            || (this.x >> 8) + (this.width >> 1) >= GameScreen.this.cameraX + 176 - 1) {
          this.linkedSprite.linkedSprite = null;
          GameScreen.this.spriteList.removeElement(this);
          GameScreen.this.spriteListCopy.removeElement(this);
        }
      } else if (this.type == TYPE_BOLT) {
        // The bolt is removed and the player's slot freed once it leaves the page horizontally.
        if (this.x < GameScreen.this.cameraX << 8 || this.x > GameScreen.this.cameraX + 176 << 8) {
          this.linkedSprite.linkedSprite = null;
          GameScreen.this.spriteList.removeElement(this);
          GameScreen.this.spriteListCopy.removeElement(this);
        }
        this.moveSprite();
        this.advanceFrame();
      } else if (this.type == TYPE_DRAGON_FIRE) {
        this.advanceFrame();
      } else if (this.type == TYPE_BUTTERFLY) {
        this.advanceFrame();
        int tileX = this.x >> 8 >> 3;
        int tileY = this.y >> 8 >> 3;
        // On the page (45056 is 176 pixels in fixed point), with a 1 in 10 chance per frame, a
        // butterfly over a solid cell rests for 5 seconds with slower wing beats.
        if (this.x >= GameScreen.this.cameraX << 8 && this.x < (GameScreen.this.cameraX << 8) + 45056
            && this.y >= GameScreen.this.cameraY << 8 && this.y < GameScreen.this.cameraY + GameScreen.this.screenHeight << 8
            && GameScreen.this.randomInt(10) == 0 && GameScreen.this.tileAt(tileX, tileY) < 0) {
          this.waiting = true;
          this.animCooldown = 300;
          GameScreen.this.timer.schedule(new GameTask(6, this, null), 5000L);
        }
        if (this.waiting)
          return;
        // The butterfly wanders 1 pixel a frame toward a target up to 9 pixels away on each axis,
        // choosing a new one on arrival and facing the horizontal move.
        if (this.x == this.linkedSprite.x && this.y == this.linkedSprite.y) {
          if (GameScreen.this.randomInt(2) == 0) {
            this.linkedSprite.x += GameScreen.this.randomInt(10) << 8;
            this.direction = 1;
          } else {
            this.linkedSprite.x -= GameScreen.this.randomInt(10) << 8;
            this.direction = -1;
          }
          if (GameScreen.this.randomInt(2) == 0)
            this.linkedSprite.y += GameScreen.this.randomInt(10) << 8;
          else
            this.linkedSprite.y -= GameScreen.this.randomInt(10) << 8;
        }
        if (this.x < this.linkedSprite.x)
          this.x += 256;
        else if (this.x > this.linkedSprite.x)
          this.x -= 256;
        if (this.y < this.linkedSprite.y)
          this.y += 256;
        else if (this.y > this.linkedSprite.y)
          this.y -= 256;
      } else if (this.type == TYPE_FAIRY) {
        this.advanceFrame();
        // counter cycles 0..27, so each bobOffsets entry is held for 2 frames. While selected, the
        // fairy bobs around its target's y; otherwise it flies by fairyDx/fairyDy and drops a
        // trail sparkle every 4 frames.
        if (this.counter < (GameScreen.bobOffsets.length << 1) - 1) {
          this.counter++;
        } else {
          this.counter = 0;
        }
        if (this.selected) {
          this.y = this.linkedSprite.y + (GameScreen.bobOffsets[this.counter >> 1] << 8);
        } else {
          if ((this.counter & 3) == 0) {
            // Sparkles start within 2 pixels up and left of the fairy.
            Sprite trail = new Sprite(TYPE_TRAIL, GameScreen.this.guideSprite.x - 512 + (GameScreen.this.randomInt(3) << 8),
                GameScreen.this.guideSprite.y - 512 + (GameScreen.this.randomInt(3) << 8));
            GameScreen.this.spriteList.addElement(trail);
          }
          this.x += GameScreen.this.fairyDx;
          this.y += GameScreen.this.fairyDy;
        }
      } else if (this.type == TYPE_TRAIL) {
        // A sparkle plays its frames once and then removes itself.
        long now = System.currentTimeMillis();
        if (now > this.animFrameTime) {
          if (this.animFrame < this.frameCount - 1) {
            this.animFrame++;
          } else {
            GameScreen.this.spriteList.removeElement(this);
            GameScreen.this.spriteListCopy.removeElement(this);
          }
          this.animFrameTime = now + this.animCooldown;
        }
      } else if (this.type != TYPE_FACE && this.type != TYPE_ANGRY_FACE) {
        // Waves take the shared animTick, and those with counter 1 take it 2 frames ahead.
        if (this.type == TYPE_WAVE) {
          if (this.counter == 0) {
            this.animFrame = GameScreen.this.animTick;
          } else {
            this.animFrame = (GameScreen.this.animTick + 2) % this.frameCount;
          }
        } else if (!this.waiting) {
          advanceFrame();
        }
      } else {
        long now = System.currentTimeMillis();
        if (now > this.animFrameTime) {
          // Faces swing their frames back and forth, turning around each time the cycle returns to
          // frame 0.
          if (this.bobDirection == 1) {
            if (this.animFrame < this.frameCount - 1)
              this.animFrame++;
            else {
              this.bobDirection = -this.bobDirection;
              this.animFrame--;
            }
          } else if (this.animFrame > 0) {
            this.animFrame--;
          } else {
            this.bobDirection = -this.bobDirection;
            this.animFrame++;
            setDirection(0);
          }
          this.animFrameTime = now + this.animCooldown;
        }
        if (this.selected) {
          if (this.counter < (GameScreen.bobOffsets.length << 1) - 1)
            this.counter++;
          else
            this.counter = 0;
          this.y = this.linkedSprite.y + (GameScreen.bobOffsets[this.counter >> 1] << 8);
        }
        // the face notices a player standing still
        if (!this.busy && !GameScreen.this.player.moving && !GameScreen.this.player.airborne && GameScreen.this.randomInt(50) == 0
            && !GameScreen.this.spawnBlocked && !GameScreen.this.dialogShown) {
          // Turning angry: the anchor is fixed at the player's x, and the vertical distance to the
          // player is stored in the anchor's counter as the bolt length. The face then heads there
          // at 1 pixel a frame.
          this.type = TYPE_ANGRY_FACE;
          this.width = GameScreen.this.sprites[this.type].getWidth() / this.frameCount;
          this.height = GameScreen.this.sprites[this.type].getHeight();
          this.selected = false;
          this.busy = true;
          this.linkedSprite.x = GameScreen.this.player.x;
          this.linkedSprite.counter = this.y - GameScreen.this.player.y >> 8;
        }
        // When an angry face arrives it fires; drawSprite draws its bolts while activated, and
        // task 8 calms it a second later. A hovering calm face that arrives gets a new spot
        // through task 9.
        if (this.x == this.linkedSprite.x && !this.activated) {
          if (this.busy) {
            this.activated = true;
            GameScreen.this.timer.schedule(new GameTask(8, this, null), 1000L);
            GameScreen.this.midlet.playSound(SOUND_FACE);
          } else if (this.selected) {
            this.selected = false;
            GameScreen.this.timer.schedule(new GameTask(9, this.linkedSprite, null), 0L);
          }
        } else if (!this.activated) {
          if (this.x > this.linkedSprite.x) {
            this.x -= 256;
          } else if (this.x < this.linkedSprite.x) {
            this.x += 256;
          }
        }
      }
    }

    /**
     * Sets the anchor as a flight target beside the player, on the side with more room. If the
     * player is right of the page centre (88), the target is left of the player by half the
     * player's width plus the flyer's width, otherwise right of it; y is up to 9 pixels above the
     * player's feet. The move is split into 30 to 49 steps, with dx kept in the anchor's direction
     * and dy in its gravity. For example, 4800 fixed-point units over 40 steps is 120 per step.
     */
    void aimAtPlayer() {
      this.linkedSprite.x = GameScreen.this.player.x;
      this.linkedSprite.y = GameScreen.this.player.y - (GameScreen.this.randomInt(10) << 8);
      if ((GameScreen.this.player.x >> 8) - GameScreen.this.cameraX > 88) {
        this.linkedSprite.x -= GameScreen.this.player.width / 2 + this.width << 8;
      } else {
        this.linkedSprite.x += GameScreen.this.player.width / 2 + this.width << 8;
      }
      if (this.x > this.linkedSprite.x) {
        this.direction = -1;
        this.setDirection(this.direction);
      } else if (this.x < this.linkedSprite.x) {
        this.direction = 1;
        this.setDirection(this.direction);
      }
      this.linkedSprite.counter = 30 + GameScreen.this.randomInt(20);
      this.linkedSprite.direction = (this.linkedSprite.x - this.x) / this.linkedSprite.counter;
      this.linkedSprite.gravity = (this.linkedSprite.y - this.y) / this.linkedSprite.counter;
      if (this.linkedSprite.direction == 0) {
        if (this.x > GameScreen.this.player.x) {
          this.setDirection(-1);
        } else if (this.x < GameScreen.this.player.x) {
          this.setDirection(1);
        }
      }
      if (this.y > this.linkedSprite.y)
        this.gravity = -1;
      else
        this.gravity = 1;
    }
  }
}
