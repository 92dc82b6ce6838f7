package com.game.render;

import com.game.core.Scene;
import com.game.core.ui.ItemList;
import com.game.core.ui.TextLayout;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all GameState instances share one set of game state, and the initial
 * values below are applied once per class load, not each time a scene is created.
 */
public final class GameState extends Scene {

    /**
     * Counts up from zero; as an int it wraps to a negative value after 2147483647 increments.
     */
    private static int tick = 0;

    /**
     * Java bytes are signed, so these byte fields hold -128 to 127; storing 200 through a cast
     * reads back as -56.
     */
    public static byte byteFlagA = 0;

    public static byte byteFlagB = 0;

    public static byte mode2 = 0;

    public static byte difficulty = 0;

    /**
     * Only two entries, so valid slots are 0 and 1.
     */
    public static int[] bonusSlots = new int[2];

    private static int elapsed;

    private static boolean dirty = false;

    private static boolean loadedFlag = false;

    public static int currentSong = 0;

    private static int distance;

    private static int screenHeight2 = 112;

    /**
     * Same 512-entry length as tileFlags and the map arrays (mapData through mapDirs), so an index
     * below 512 is valid across all of them.
     */
    private static int[] sineTable = new int[512];

    /**
     * These eight 124-entry arrays (leftEdges through itemFlags) have the same length, so one
     * index from 0 to 123 is valid in all of them; resizing one without the others risks an
     * ArrayIndexOutOfBoundsException.
     */
    private static int[] leftEdges = new int[124];

    private static int[] anchorX2 = new int[124];

    private static int[] depthIndices = new int[124];

    private static int[] heights = new int[124];

    private static int[] amplitudes = new int[124];

    /**
     * Short entries hold -32768 to 32767; a larger value stored through a cast wraps instead of
     * failing.
     */
    private static short[] itemFrames = new short[124];

    private static short[] baseY2 = new short[124];

    private static short[] tileFlags = new short[512];

    /**
     * Same signed byte range as the other byte fields; a flag value of 0x80 or above reads back
     * negative.
     */
    private static byte[] itemFlags = new byte[124];

    private static boolean initialized = false;

    private static int levelCount = 6;

    private static int baseWidth;

    private static int baseHeight;

    private static int[] mapData = new int[512];

    private static byte[] effectTypes = new byte[512];

    private static int[] mapOffsets = new int[512];

    private static int[] flags2 = new int[512];

    private static short[] effectParams = new short[512];

    private static byte[] endMarkers = new byte[512];

    private static byte[] mapLayers = new byte[512];

    private static byte[] mapDirs = new byte[512];

    /**
     * Ten entries, indices 0 to 9.
     */
    private static int[] drawMetrics = new int[10];

    /**
     * Four entries, indices 0 to 3.
     */
    private static int[] bonusTable = new int[4];

    /**
     * comboTable, cooldownTable and delayTable share a length of 8, so one index from 0 to 7 fits
     * all three.
     */
    private static int[] comboTable = new int[8];

    private static int[] cooldownTable = new int[8];

    private static int[] delayTable = new int[8];

    private static int cellSize = 24;

    private static int cellOffset = 0;

    /**
     * Symmetric around its middle: curve[i] equals curve[8 - i], falling from 128 at both ends to
     * 25 at index 4, so a lookup reads the same from either direction.
     */
    private static final int[] curve = { 128, 89, 64, 38, 25, 38, 64, 89, 128 };

    /**
     * Blank static finals like this one must be assigned exactly once during class initialization
     * and can never be reassigned; the array contents can still change.
     */
    private static final int[] bgColors;

    private static final int[] cosTable;

    private static final int[] accentColors;

    private static int cameraDepth;

    private static int lastCameraPos;

    public static int bonusCount;

    private static int cameraY;

    private static int cameraLateral;

    private static int energy;

    private static int bonusCountdown;

    private static int elapsedTime2;

    private static int contactFlags;

    private static int offsetA;

    private static int accelX;

    private static int accelY;

    private static int offsetD;

    private static int decayTimer;

    private static int attackRate;

    private static int boardHeight;

    private static int boost;

    private static int endY;

    private static int phase;

    /**
     * A two-level final array: the outer reference is fixed after class initialization, but its
     * rows and their values can still be replaced.
     */
    private static final int[][] gridTable;

    private static int offset;

    private static int baseSpeed;

    private static boolean boosting;

    private static int basePrice;

    /**
     * Public and non-final, so code outside this class can replace the whole array, not just its
     * entries.
     */
    public static int[] frameGroups;

    private static boolean cameraLocked;

    private static int dragStep;

    private static int maxLevel;

    private static int displayIndex;

    private static int cellX;

    private static int cellY;

    private static int anchorY;

    private static int cellW;

    private static int ammo;

    private static int cellD;

    private static int hitCount;

    private static int finishTimer;

    private static boolean finished;

    private static int alphaLevel;

    private static int friction;

    private static boolean scrolling;

    private static boolean bonusActive;

    private static int scrollOffset;

    /**
     * Non-final arrays without an initializer stay null until assigned, so reading one before then
     * throws NullPointerException.
     */
    private static short[] spriteIds;

    private static final short[] spriteWidths;

    private static final short[] spriteHeights;

    private static short[] spriteXs;

    private static short[] spriteYs;

    private static short[] spriteFlags;

    private static short[] spriteFrames;

    /**
     * Only the outer reference is final; individual animation rows may differ in length, so index
     * each row against its own length.
     */
    private static final short[][] animations;

    private static final short[][] animationDelays;

    private static final short[] animationLengths;

    private static short[] frameBuffer;

    private static short[][] trackSegments;

    private static final int[] segmentColors;

    private static short[][][] layerTiles;

    private static short[][] layerOffsets;

    private static short[][][] objectTiles;

    private static short[][][] decorTiles;

    private static short[][][] overlayTiles;

    private static byte[] resourceData;

    private static byte[] resourceIndex;

    /**
     * A long, so millisecond timestamps fit without the overflow an int would hit.
     */
    private static long lastFrameTime;

    private static byte[] keyStates;

    private static int[] objectX;

    private static int[] objectY;

    private static boolean[] objectVisible;

    private static boolean[] objectActive;

    private static boolean[] objectHit;

    private static int[] objectZ;

    private static int[] objectSpeed;

    private static int[] objectTimer;

    private static int[] objectFrame;

    private static int[] objectType;

    private static int[] objectWidth;

    private static int[] objectHeight;

    private static int[] objectValue;

    private static byte[] objectState;

    private static int bonus;

    private static int focusIndex;

    private static int bonusSlot;

    private static int segmentIndex;

    private static int[] segmentOffsets;

    private static int lastX;

    private static int lastY;

    private static final short[] hudSprites;

    private static boolean hudVisible;

    private static int[] digitX;

    private static int[] digitY;

    private static Image[] images;

    private static byte imageSet;

    private static int baseY;

    private static byte imageMode;

    private static int angle;

    private static int fadeLevel;

    private static short fadeStep;

    private static short fadeDelay;

    private static int fadeTarget;

    private static int blendWeight;

    private static int blendBase;

    private static int backgroundX;

    private static Image backgroundImage;

    private static int backgroundY;

    private static int lastKey;

    private static int keyRepeat;

    private static int[] heldKeys;

    private static int currentPalette;

    private static boolean paletteChanged;

    private static boolean paletteLoaded;

    private static byte paletteIndex;

    private static byte[][] palettes;

    private static byte[][] paletteMasks;

    private static byte[][] shapeData;

    private static byte[][] shapeMasks;

    private static short[][] shapeOffsets;

    /**
     * Public and non-final like frameGroups; other classes may swap the array out, so a reference
     * held elsewhere can go stale.
     */
    public static int[] palette;

    private static byte[] shapeBuffer;

    private static int paletteA;

    private static int lastType;

    private static int randomB;

    private static int cursorA;

    private static byte[][] groundLayer;

    private static byte[][] wallLayer;

    private static byte[][] roofLayer;

    private static byte[][] shadowLayer;

    private static byte[][] itemLayer;

    private static byte[][] enemyLayer;

    private static byte[][] pathLayer;

    private static byte[][] triggerLayer;

    private static byte[][] decalLayer;

    private static byte[][] lightLayer;

    private static byte[][] collisionLayer;

    private static byte[][] spawnLayer;

    private static byte[] layerBuffer;

    private static int cursorB;

    private static int hudTimeout;

    private static int channelCount;

    private static boolean audioReady;

    private static int[] channelVolumes;

    private static final int[] volumeSteps;

    private static byte[] channelStates;

    private static int[] channelTimers;

    private static byte[] soundQueue;

    private static byte[] soundPriorities;

    private static byte[] soundLoops;

    public static int score;

    public static int highScore;

    private static int stageIndex;

    public static int lives;

    private static boolean gameOver;

    private static boolean[] unlocked;

    private static byte[] stageResults;

    private static byte[][] stageGrids;

    private static boolean menuOpen;

    private static short[] menuItems;

    private static final short[] menuTitles;

    private static short[][] menuPages;

    private static short[] menuX;

    private static short[] menuY;

    private static short[][] menuIcons;

    private static short[] menuWidths;

    private static short[] menuHeights;

    private static short[] menuValues;

    private static short[] menuLimits;

    private static byte[] menuStates;

    public static boolean soundOn;

    public static boolean vibrationOn;

    private static int blinkCounter;

    private static int bulletIndex;

    private static byte[][] alternateShapes;

    private static byte[] attempts;

    private static byte[] byteBufferN;

    private static boolean[] dirtyFlags;

    private static byte[][] byteGridS;

    private static final short[] shortTableF;

    private static final short[][] messageIds;

    private static final int[][] costs;

    private static final short[] menuKeys;

    private static byte[][] byteGridT;

    private static final short[][] eventTable;

    private static short[] eventIds;

    private static byte[] byteBufferO;

    private static short[][] eventCodes;

    private static byte[][] byteGridU;

    private static final short[] shortTableH;

    private static final byte[] byteTable;

    private static int[] cellCounts;

    public static byte currentPage;

    private static byte currentOrder;

    private static byte selectedSlot;

    private static boolean[] checkedFlags;

    private static byte confirmStep;

    private static byte[] byteBufferP;

    private static int bulletSpeed;

    private static int bulletTimer;

    private static int explodeTimer;

    private static int clipX;

    private static int clipY;

    private static int clipWidth;

    private static int clipHeight;

    private static int headerHeight;

    private static int comboCount;

    private static int bestCombo;

    private static boolean needsRedraw;

    private static byte levelByte;

    private static int bonusTimer;

    private static int padding;

    private static TextLayout currentPiece;

    private static TextLayout[] infoLabels;

    private static TextLayout[] buttonLabels;

    private static ItemList[] frames;

    private static int gridPhase;

    private static boolean gridAlt;

    private static short[] queueKinds;

    private static short[] queueDelays;

    private static short[] queueValues;

    private static byte msgByte;

    private static int msgTimer;

    private static final int horizonY;

    private static int cameraPitch;

    private static final short[] horizonSprites;

    public static int lastTouchX;

    private static int seedA;

    private static int seedB;

    /**
     * Public and unassigned here, so it stays null until some code sets it.
     */
    public static int[] timeParts;

    private static int remainingTime;

    private static Image[] hudImages;

    private static boolean blinkState;

    private static int touchIndex;

    private static short[] edgeSprites;

    private static short[] roadSprites;

    private static byte[] byteBufferQ;

    private static int[] intBufferB;

    private static int[] intBufferC;

    private static int[] intBufferD;

    private static int[] intBufferE;

    private static int[] intBufferF;

    private static int[] intBufferG;

    private static byte[] byteBufferR;

    private static int frameX;

    private static int frameY;

    private static final int[] colorTable;

    private static int frameWidth;

    private static int elapsedTime;

    private static int bonus2;

    private static int frameSpeed;

    private static int frameDelay;

    private static byte currentState;

    private static int[] intBufferH;

    private static int[] intBufferI;

    private static int[] intBufferJ;

    private static int flags;

    private static int bestBonus;

    private static int loopCount;
}
