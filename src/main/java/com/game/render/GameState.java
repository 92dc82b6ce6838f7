package com.game.render;

import com.game.core.GameLoop;
import com.game.core.Scene;
import com.game.core.SpriteCache;
import com.game.core.ui.ItemList;
import com.game.core.ui.TextLayout;
import com.game.core.ui.TextWidget;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so all GameState instances share one set of game state, and the initial
 * values below are applied once per class load, not each time a scene is created.
 * <p>
 * All fields are static, so every instance shares one state. currentScreen selects the active state: 1
 * is the run, and the other values are menus handled in onKeyDown.
 * <p>
 * Holds the whole race and menu state in static fields, so only one race exists at a time. tick is
 * the per-frame entry point that advances it.
 * <p>
 * Scene for the race view and its menus, drawn on a 240x320 screen. Arrays of 124 hold one entry
 * per road row, and arrays of 512 hold one entry per track segment.
 * <p>
 * Data tables, decoding of level rows, and saving and loading of the game state in the record store.
 * <p>
 * Core gameplay scene: menus, upgrade screen, race HUD and particles.
 */
public final class GameState extends Scene {

    private static int panelWidth = 112;

    /**
     * Both slot arrays hold 124 entries and share an index. Keep their lengths equal.
     */
    private static int[] slotValues = new int[124];

    private static short[] slotFrames = new short[124];

    private static final int[] blueStripeColors = new int[]
    {
        3883862, 3883862, 3883862, 3883862, 3883862, 3883862, 3883862, 3883862, 3883862, 6056833, 8889521, 10865618, 8889521, 6056833, 3883862, 3883862
    };

    private static final int[] paleColors = new int[]
    {
        10070457, 10070457, 8754597, 8754597, 9478320, 9478320, 10070457, 10070457, 9478320, 9478320, 8754597, 8754597
    };

    private static final int[] paleStripeColors = new int[]
    {
        9478320, 8754597, 9478320, 8754597, 9478320, 8754597, 9478320, 8754597, 9478320, 10861253, 11848916, 12309210, 11848916, 10861253, 9478320, 8754597
    };

    private static int playerX = 0;

    private static int stepCount = 0;

    private static int throttleMax = 1280000;

    /**
     * The four masks are distinct single bits (1, 2, 4, 8), so they can be combined with | and
     * tested with & without overlap.
     */
    private static int rightContactBit = 1;

    private static int leftContactBit = 2;

    private static int highSparksBit = 4;

    private static int lowSparksBit = 8;

    private static int attackRate = 1500;

    private static int boardHeight = 1100;

    /**
     * All three rows hold six entries, so a column index such as levelIndex must stay in 0..5. The
     * first row rises by 20, the second falls by 150, and the third falls by 3 or 4 per column.
     */
    private static final int[][] upgradeStats = new int[][]
    {
        { 100, 120, 140, 160, 180, 200 }, { 1200, 1050, 900, 750, 600, 450 }, { 25, 22, 19, 16, 12, 9 }
    };

    private static int levelIndex = 0;

    public static int[] bestTimes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private static int displayIndex;

    private static short[] pieceCodes = new short[]
    {
        915, 914, 913, 912, 911, 910, 909, 929, 928, 927, 926, 925, 924, 923, 901, 900, 899, 898, 897, 896, 895, 908, 907, 906, 905, 904, 903, 902, 922, 921, 920, 919, 918, 917, 916, 894, 893, 892, 891, 890, 889, 888
    };

    private static final short[] smallDigitSprites = {689, 690, 691, 692, 693, 694, 695, 696, 697, 698, 699};

    private static final short[] digitSprites = {700, 701, 702, 703, 704, 705, 706, 707, 708, 709, 710};

    private static short[] edgeSprites = {720, 719, 718, 717, 716, 715, 714};

    private static short[] hazardSprites = {48, 47, 46, 45, 44, 43, 42, 41, 40, 39, 38, 37, 36, 35, 34, 33, 32, 31, 30, 29, 28};

    private static short[] leftFrames = {847, 846, 845, 844, 843, 842, 841};

    private static short[] rightFrames = {833, 832, 831, 830, 829, 828, 826};

    /**
     * leftFrames and rightFrames must stay declared above this line. Otherwise they are still null
     * when the outer array is built, and both rows are stored as null.
     */
    private static final short[][] objectSprites = new short[][]
    {
        leftFrames, rightFrames
    };

    private static final short[][] carSprites = new short[][]
    {
        { 724, 723, 722, 721, 725, 726, 727 }, { 739, 738, 737, 736, 740, 741, 742 }, { 754, 753, 752, 751, 755, 756, 757 }, { 769, 768, 767, 766, 770, 771, 772 }
    };

    private static final short[] countdownBanners = new short[]
    {
        260, 821, 822, 823
    };

    private static short[] overlaySprites = new short[]
    {
        790, 791, 792, 787, 788, 789, 784, 785, 786, 781, 782, 783, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 798, 797, 796, 795, 794, 793, 804, 803, 802, 801, 800, 799
    };

    private static short[][] overlayOffsets = new short[][]
    {
        { 733, 729, 732, 728, -1, -1, -1, -1, -1, -1, 734, 730, 735, 731 }, { 748, 744, 747, 743, -1, -1, -1, -1, -1, -1, 749, 745, 750, 746 }, { 763, 759, 762, 758, -1, -1, -1, -1, -1, -1, 764, 760, 765, 761 }, { 778, 774, 777, 773, -1, -1, -1, -1, -1, -1, 779, 775, 780, 776 }
    };

    /**
     * Holds 10^0 through 10^9, every power of ten that fits in an int. Any index must therefore
     * stay 0..9.
     */
    private static final int[] powersOfTen = new int[]
    {
        1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000
    };

    /**
     * Texture tables are indexed [theme][slot][frame].
     */
    private static short[][][] faceTextures = new short[][][]
    {
        {
            {
                313, 312, 311, 310, 309, 308, 307
            }, {
                320, 319, 318, 317, 316, 315, 314
            }, {
                327, 326, 325, 324, 323, 322, 321
            }, {
                334, 333, 332, 331, 330, 329, 328
            }, {
                341, 340, 339, 338, 337, 336, 335
            }, {
                348, 347, 346, 345, 344, 343, 342
            }
        }, {
            {
                425, 424, 423, 422, 421, 420, 419
            }, {
                432, 431, 430, 429, 428, 427, 426
            }, {
                439, 438, 437, 436, 435, 434, 433
            }, {
                446, 445, 444, 443, 442, 441, 440
            }, {
                453, 452, 451, 450, 449, 448, 447
            }, {
                460, 459, 458, 457, 456, 455, 454
            }
        }, {
            {
                544, 543, 542, 541, 540, 539, 538
            }, {
                551, 550, 549, 548, 547, 546, 545
            }, {
                558, 557, 556, 555, 554, 553, 552
            }, {
                565, 564, 563, 562, 561, 560, 559
            }, {
                572, 571, 570, 569, 568, 567, 566
            }, {
                579, 578, 577, 576, 575, 574, 573
            }
        }
    };

    private static short[][] capTextures = new short[][]
    {
        { 305, 305, 304, 303, 302, 301, 300 }, { 417, 417, 416, 415, 414, 413, 412 }, { 536, 536, 535, 534, 533, 532, 531 }
    };

    private static short[][][] blockCodes = new short[][][]
    {
        {
            {
                355, 354, 353, 352, 351, 350, 349
            }, {
                362, 361, 360, 359, 358, 357, 356
            }, {
                369, 368, 367, 366, 365, 364, 363
            }, {
                376, 375, 374, 373, 372, 371, 370
            }, {
                383, 382, 381, 380, 379, 378, 377
            }, {
                390, 389, 388, 387, 386, 385, 384
            }
        }, {
            {
                467, 466, 465, 464, 463, 462, 461
            }, {
                474, 473, 472, 471, 470, 469, 468
            }, {
                481, 480, 479, 478, 477, 476, 475
            }, {
                488, 487, 486, 485, 484, 483, 482
            }, {
                495, 494, 493, 492, 491, 490, 489
            }, {
                502, 501, 500, 499, 498, 497, 496
            }
        }, {
            {
                586, 585, 584, 583, 582, 581, 580
            }, {
                593, 592, 591, 590, 589, 588, 587
            }, {
                600, 599, 598, 597, 596, 595, 594
            }, {
                607, 606, 605, 604, 603, 602, 601
            }, {
                614, 613, 612, 611, 610, 609, 608
            }, {
                621, 620, 619, 618, 617, 616, 615
            }
        }
    };

    private static short[][][] edgeTextures = new short[][][]
    {
        {
            {
                285, 284, 283, 282, 281, 280, 279
            }
        }, {
            {
                397, 396, 395, 394, 393, 392, 391
            }
        }, {
            {
                509, 508, 507, 506, 505, 504, 503
            }
        }
    };

    private static short[][][] backTextures = new short[][][]
    {
        {
            {
                299, 298, 297, 296, 295, 294, 293
            }, {
                292, 291, 290, 289, 288, 287, 286
            }
        }, {
            {
                411, 410, 409, 408, 407, 406, 405
            }, {
                404, 403, 402, 401, 400, 399, 398
            }
        }, {
            {
                530, 529, 528, 527, 526, 525, 524
            }, {
                523, 522, 521, 520, 519, 518, 517
            }
        }
    };

    // first quarter of a sine wave, 65 samples from 0 to 63
    private static byte[] quarterSine = new byte[]
    {
        0, 1, 3, 4, 6, 7, 9, 10, 12, 14, 15, 17, 18, 20, 21, 23, 24, 25, 27, 28, 30, 31, 32, 34, 35, 36, 38, 39, 40, 41, 42, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 54, 55, 56, 57, 57, 58, 59, 59, 60, 60, 61, 61, 62, 62, 62, 63, 63, 63, 63, 63, 63, 63, 63
    };

    // full sine wave with 256 steps, built in the constructor
    private static byte[] curveTable = new byte[256];

    /**
     * Taken when the class is initialized, not when a GameState is constructed.
     */
    private static long loadTime = System.currentTimeMillis();

    /**
     * The object arrays are parallel: one index names the same object in every array. All are
     * sized 16 and must be resized together.
     */
    private static byte[] objectTypes = new byte[16];

    private static int[] objectX = new int[16];

    private static int[] objectDistances = new int[16];

    private static boolean[] objectOncoming = new boolean[16];

    private static boolean[] objectBumped = new boolean[16];

    private static boolean[] objectSteered = new boolean[16];

    private static int[] objectLateralSpeed = new int[16];

    private static int[] objectSteerLimit = new int[16];

    private static int[] objectPull = new int[16];

    private static int[] objectForwardSpeed = new int[16];

    private static int[] objectAccel = new int[16];

    private static int[] objectThrottle = new int[16];

    private static int[] objectSkidTimer = new int[16];

    private static int[] objectBumpTimer = new int[16];

    private static byte[] objectOrder = new byte[16];

    private static int entityCount = 0;

    private static final short[] startGrid = new short[]
    {
        0, 5612, 4096, 4489, 4096, 1403
    };

    private static boolean paused = false;

    private static int[] typePalettes = new int[9];

    private static int[] gridY = new int[9];

    private static Image[] images = null;

    private static int[] imageOffsets = null;

    private static short[][] partFrames = new short[][]
    {
        { 124, 131, 138 }, { 123, 130, 137 }, { 122, 129, 136 }, { 121, 128, 135 }, { 120, 127, 134 }, { 119, 126, 133 }, { 118, 125, 132 }, { 145, 152, 159 }, { 144, 151, 158 }, { 143, 150, 157 }, { 142, 149, 156 }, { 141, 148, 155 }, { 140, 147, 154 }, { 139, 146, 153 },
        { 167, 174, 181 }, { 166, 173, 180 }, { 165, 172, 179 }, { 164, 171, 178 }, { 163, 170, 177 }, { 162, 169, 176 }, { 161, 168, 175 }, { 189, 196, 203 }, { 188, 195, 202 }, { 187, 194, 201 }, { 186, 193, 200 }, { 185, 192, 199 }, { 184, 191, 198 }, { 183, 190, 197 },
        { 211, 218, 225 }, { 210, 217, 224 }, { 209, 216, 223 }, { 208, 215, 222 }, { 207, 214, 221 }, { 206, 213, 220 }, { 205, 212, 219 }, { 233, 240, 247 }, { 232, 239, 246 }, { 231, 238, 245 }, { 230, 237, 244 }, { 229, 236, 243 }, { 228, 235, 242 }, { 227, 234, 241 },
        { 75, 82 }, { 74, 81 }, { 73, 80 }, { 72, 79 }, { 71, 78 }, { 70, 77 }, { 69, 76 }, { 89, 96 }, { 88, 95 }, { 87, 94 }, { 86, 93 }, { 85, 92 }, { 84, 91 }, { 83, 90 }
    };

    public static int[] resourceIds = new int[]
    {
        37, 38, 39, 40, 41, 42, 34, 49
    };

    /**
     * Sized from resourceIds, so resourceIds must stay declared first. With the current ids this
     * gives one state per id, 8 in all.
     */
    private static byte[] paletteImageIndex = new byte[resourceIds.length];

    private static int columns = 6;

    private static int rows = 7;

    private static int cursor = 0;

    private static int[] rowStreaks = new int[4];

    /**
     * Each entry is a single bit (bits 4, 5, 27 and 28), so one key state word can be tested
     * against all four with &. The table has one entry per slot of the four-entry player arrays
     * below.
     */
    private static final int[] rowFlagMasks = new int[]
    {
        16, 32, 134217728, 268435456
    };

    private static byte[] rowMultipliers = new byte[4];

    private static int channelCount;

    private static boolean firstRun = true;

    private static short[] carIcons = new short[]
    {
        67, 66, 65, 64
    };

    private static final short[] carNames = new short[]
    {
        66, 67, 65, 165
    };

    private static short[][] menuSprites = new short[][]
    {
        { 624, 633 }, { 625, 637 }, { 626, 638 }, { 639 }, { 627, 640 }, { 628, 641 }, { 629, 642 }, { 643 }, { 630, 644 }, { 631, 634 }, { 632, 635 }, { 636 }
    };

    private static short[] iconOnFrames = new short[]
    {
        106, 103, 104, 105, 107, 108, 101, 102
    };

    private static short[] iconOffFrames = new short[]
    {
        114, 111, 112, 113, 115, 116, 109, 110
    };

    private static short[][] iconGrid = new short[][]
    {
        { 883, 949, 945, 276, 268, 272, 264, 879, 11, 15, 7 }, { 882, 948, 944, 275, 267, 271, 263, 878, 10, 14, 6 }, { 881, 947, 943, 274, 266, 270, 262, 877, 9, 13, 5 }, { 880, 946, 942, 273, 265, 269, 261, 876, 8, 12, 4 }
    };

    private static short[] activeIcons = new short[]
    {
        935, 937, 939, 941
    };

    private static short[] idleIcons = new short[]
    {
        930, 931, 932, 933
    };

    private static short[] upgradeIcons = new short[]
    {
        934, 936, 938, 940
    };

    private static short[] priceFactors = new short[]
    {
        2000, 4000, 8000
    };

    private static byte[] rewardPercents = new byte[]
    {
        100, 50, 25, 0
    };

    public static boolean showHints = true;

    public static boolean demoMode = false;

    private static byte[][] carUpgrades = new byte[4][4];

    private static byte[] upgradeLevels = new byte[4];

    private static byte[] savedUpgradeLevels = new byte[4];

    private static boolean[] canUpgrade = new boolean[4];

    private static byte[][] defaultUpgrades = new byte[][]
    {
        { 1, 0, 0, 0 }, { 0, 1, 0, 0 }, { 0, 0, 1, 0 }, { 0, 0, 0, 0 }
    };

    private static final short[] upgradeNames = new short[]
    {
        86, 87, 88, 89
    };

    private static final short[][] upgradeQuestions = new short[][]
    {
        { 68, 69, 70, 71 }, { 72, 73, 74, 75 }, { 76, 77, 78, 79 }, { 80, 81, 82, 83 }
    };

    private static final int[][] upgradeCosts = new int[][]
    {
        { 5000, 10000, 20000, 40000 }, { 3000, 6000, 12000, 24000 }, { 3000, 6000, 12000, 24000 }, { 3000, 6000, 12000, 24000 }
    };

    private static final short[] screenTitles = new short[]
    {
        60, 94, 96, 97, 98, 101
    };

    private static byte[][] levelResultRows = new byte[][]
    {
        { 0 }, { 1, 0 }, { 2, 1, 0 }, { 3 }, { 4 }, { 5, 4 }, { 6, 5, 4 }, { 7 }, { 8 }, { 9, 8 }, { 10, 9, 8 }, { 11 }
    };

    private static final short[][] eventTable = new short[][]
    {
        { 106, 124, 806 }, { 107, 125, 809 }, { 108, 126, 816 }, { 109, 152, 815 }, { 110, 132, 817 }, { 111, 133, 810 }, { 112, 134, 812 }, { 113, 153, 811 }, { 114, 143, 819 }, { 115, 146, 818 }, { 116, 147, 813 }, { 117, 154, 814 }, { 105, -1, 805 }, { 118, -1, 808 }, { 119, -1, 807 }, { 104, -1, 820 }
    };

    private static short[] endMessageTexts = new short[]
    {
        155, 156
    };

    private static byte[] endMessageIds = new byte[]
    {
        12, 15
    };

    private static short[][] levelMessageTexts = new short[][]
    {
        new short[0], new short[0], new short[0], { 127 }, { 128, 129, 130, 131 }, new short[0], new short[0], { 135, 136, 137 }, { 140, 141, 142 }, { 144, 145 }, new short[0], { 148, 149, 150, 151 }
    };

    private static byte[][] levelMessageIds = new byte[][]
    {
        { 12 }, new byte[0], new byte[0], { 3 }, { 12, 13, 15, 12 }, new byte[0], new byte[0], { 12, 12, 15 }, { 12, 14, 12 }, { 12, 15 }, new byte[0], { 11, 15, 11, 15 }
    };

    private static final short[] levelGroupTitles = new short[]
    {
        98, 99, 100
    };

    private static final byte[] infoLabelCounts = new byte[]
    {
        2, 2, 2, 2, 2, 2, 0
    };

    private static int[] finishTimes = new int[4];

    private static byte currentOrder = -1;

    private static byte selectedPage = 0;

    private static boolean[] carUnlocked = new boolean[]
    {
        true, true, true, false
    };

    private static byte[] saveData = null;

    private static int saveLength = 0;

    private static TextLayout textLayout = null;

    private static TextLayout[] lineLayouts = null;

    private static TextLayout[] titleLayouts = null;

    private static ItemList[] menuLists = new ItemList[]
    {
        new ItemList(), new ItemList()
    };

    private static int listIndex = 0;

    private static boolean listOpen = false;

    private static short[] queueTexts = new short[6];

    private static short[] queueIcons = new short[6];

    private static short[] queueMessages = new short[6];

    /**
     * This is fixed at class initialization as 320 - 112 = 208. It depends on panelWidth being
     * declared above it; moved below, panelWidth would still read 0 and this would be 320. Later
     * changes to panelWidth do not reach it.
     */
    private static final int mainWidth = 320 - panelWidth;

    private static final short[] horizonSprites = {251, 252, 253, 254, 255, 256};

    /**
     * Minutes, seconds and hundredths filled by splitTime.
     */
    public static int[] timeParts = new int[3];

    private static int statIndex = 0;

    private static short[] smokeSprites = {875, 875, 874, 873, 872, 871, 870, 869, 869, 868, 867, 866, 865, 864, 863, 863, 862, 861, 860, 859, 858};

    private static short[] roadSprites = {840, 839, 838, 837, 836, 836, 836};

    /**
     * The particle arrays are parallel in the same way, with 128 slots. Their sizes must stay
     * equal.
     */
    /**
     * Parallel arrays indexed by slot. A slot is in use while its type is nonzero.
     */
    private static byte[] particleTypes = new byte[128];

    private static int[] particleX = new int[128];

    private static int[] particleY = new int[128];

    private static int[] particleDepth = new int[128];

    private static int[] particleSpeedX = new int[128];

    private static int[] particleSpeedY = new int[128];

    private static int[] particleLife = new int[128];

    private static byte[] particleOrder = new byte[128];

    private static final int[] particleLifetimes = new int[]
    {
        0, 4096, 1023, 1023, 4096, 10240, 1024
    };

    private static int[] popupPoints = new int[2];

    private static int[] popupSpeeds = new int[2];

    private static int[] popupY = new int[2];

    private static int popupIndex = 0;

    /**
     * Counts up from zero; as an int it wraps to a negative value after 2147483647 increments.
     */
    static int tick = 0;

    /**
     * Java bytes are signed, so these byte fields hold -128 to 127; storing 200 through a cast
     * reads back as -56.
     */
    public static byte currentScreen = 0;

    public static byte nextScreen = 0;

    public static byte previousScreen = 0;

    public static byte gameMode = 0;

    /**
     * Only two entries, so valid slots are 0 and 1.
     */
    public static int[] trialTimes = new int[2];

    private static int elapsed;

    private static boolean dirty = false;

    private static boolean loadedFlag = false;

    // Bit mask of the keys held during a run.
    public static int heldKeyBits = 0;

    private static int distance;

    private static int screenHeight2 = 112;

    /**
     * Same 512-entry length as tileFlags and the map arrays (obstacleX through rightSpawns), so an index
     * below 512 is valid across all of them.
     */
    /**
     * Indexed with a 0x1FF mask, so the length must stay 512.
     */
    /**
     * Per-row tables are 512-entry rings indexed by (depth >> 8) & 0x1ff; depth is measured in
     * 1/256 of a row.
     */
    private static int[] rowBends = new int[512];

    /**
     * These eight 124-entry arrays (leftEdges through itemFlags) have the same length, so one
     * index from 0 to 123 is valid in all of them; resizing one without the others risks an
     * ArrayIndexOutOfBoundsException.
     */
    /**
     * Per-screen-line arrays hold 124 lines; slot 123 is nearest the camera and slot 0 is
     * farthest.
     */
    /**
     * Per-slice tables of 124 entries, indexed by slice number.
     */
    private static int[] leftEdges = new int[124];

    private static int[] rightEdges = new int[124];

    private static int[] depthIndices = new int[124];

    private static int[] heights = new int[124];

    private static int[] amplitudes = new int[124];

    /**
     * Short entries hold -32768 to 32767; a larger value stored through a cast wraps instead of
     * failing.
     */
    private static short[] itemFrames = new short[124];

    private static short[] rowScreenY = new short[124];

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

    private static int[] obstacleX = new int[512];

    private static byte[] obstacleStates = new byte[512];

    /**
     * Per-cell tables of 512 entries, reached through (depthIndices >> 8) & 511 or the cell index
     * i2.
     */
    private static int[] mapOffsets = new int[512];

    private static int[] trackRowFlags = new int[512];

    private static short[] effectParams = new short[512];

    private static byte[] endMarkers = new byte[512];

    private static byte[] leftSpawns = new byte[512];

    private static byte[] rightSpawns = new byte[512];

    /**
     * Ten entries, indices 0 to 9.
     */
    private static int[] scaledSizes = new int[10];

    /**
     * Four entries, indices 0 to 3.
     */
    private static int[] lastRailPoints = new int[4];

    /**
     * lastBarPoints, lastGatePoints and gatePoints share a length of 8, so one index from 0 to 7 fits
     * all three.
     */
    private static int[] lastBarPoints = new int[8];

    private static int[] lastGatePoints = new int[8];

    private static int[] gatePoints = new int[8];

    private static int cellSize = 24;

    private static int cellOffset = 0;

    /**
     * Symmetric around its middle: curve[i] equals curve[8 - i], falling from 128 at both ends to
     * 25 at index 4, so a lookup reads the same from either direction.
     */
    private static final int[] curve = { 128, 89, 64, 38, 25, 38, 64, 89, 128 };

    private static int cameraDepth;

    private static int lastCameraPos;

    public static int playerRank;

    private static int cameraLateral = 0;

    private static int throttle;

    private static int throttleLevel;

    private static int contactFlags;

    private static int shake;

    private static int maxSpeed;

    private static int lastSpeed;

    private static int driftFactor;

    private static int steerInput;

    private static int steerLimit;

    private static boolean boosting;

    private static int raceTime;

    /**
     * Public and non-final, so code outside this class can replace the whole array, not just its
     * entries.
     */
    private static int frameGroups;

    private static boolean cameraLocked;

    private static int dragStep;

    private static int sparkPeriod;

    private static int speedBoostTimer;

    private static int noTrafficTimer;

    private static int blockerTimer;

    private static int powerCooldown;

    private static int ammo;

    private static int powerKinds;

    private static int aloneTimer;

    private static int startCountdown;

    private static boolean finished;

    private static int sparkTimer;

    private static int friction;

    private static boolean scrolling;

    private static boolean bonusActive;

    private static int scrollOffset;

    /**
     * Non-final arrays without an initializer stay null until assigned, so reading one before then
     * throws NullPointerException.
     */
    private static short[] spriteIds;

    private static short[] spriteXs;

    private static short[] spriteYs;

    private static short[] spriteFlags;

    private static short[] spriteFrames;

    private static short[] frameBuffer;

    private static short[][] trackSegments;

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

    private static int[] objectY = new int[124];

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

    private static int racerCount;

    private static int playerSlot;

    private static int blockerSlot;

    private static int blockerTarget;

    private static int[] segmentOffsets;

    private static int lastX;

    private static int lastY;

    private static boolean hudVisible;

    private static int[] digitX;

    private static int[] digitY;

    private static byte imageSet;

    private static int baseY;

    private static byte imageMode;

    private static int currentRotation;

    private static int fadeLevel;

    private static short fadeStep;

    private static short fadeDelay;

    private static int fadeTarget;

    private static int blendWeight;

    private static int itemDepth;

    private static int backgroundX;

    private static Image backgroundImage;

    private static int backgroundY;

    private static int lastKey;

    private static int keyRepeat;

    private static int heldKeys;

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

    private static int trackRecord;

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

    private static int segmentStart;

    private static int finishRow;

    private static boolean audioReady;

    private static int[] channelVolumes;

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

    private static short[][] menuPages;

    private static short[] menuX;

    private static short[] menuY;

    private static short[][] menuIcons;

    private static short[] menuWidths;

    private static short[] menuHeights;

    private static short[] menuValues;

    private static short[] menuLimits;

    private static byte[] menuStates;

    public static boolean setupPending;

    public static boolean vibrationOn;

    private static int blinkCounter;

    private static int money;

    public static byte selectedCar;

    private static byte selectedSlot;

    private static byte confirmStep;

    private static byte[] rowMarks;

    private static int listMaxHeight;

    private static int headerLeft;

    private static int headerTop;

    private static int clipX;

    private static int clipY;

    private static int clipWidth;

    private static int clipHeight;

    private static int headerHeight;

    private static int screenContentWidth;

    private static int panelTop;

    private static boolean needsRedraw;

    private static byte scrollStep;

    private static int bonusTimer;

    private static int padding;

    private static TextLayout currentPiece;

    private static TextLayout[] infoLabels;

    private static TextLayout[] softKeyLabels;

    private static int gridPhase;

    private static boolean gridAlt;

    private static byte queueSize;

    private static int msgTimer;

    private static final int horizonY = mainWidth;

    private static int cameraPitch;

    public static int backdropIndex;

    private static int horizonTileWidth;

    private static int horizonHeight;

    private static int remainingTime;

    private static Image[] hudImages;

    private static boolean blinkState;

    private static int touchIndex;

    private static int frameX;

    private static int frameY;

    private static int frameWidth;

    private static int elapsedTime;

    private static int bonus2;

    private static int frameSpeed;

    private static int frameDelay;

    private static byte currentState;

    private static int flags;

    private static int bestTrickTotal;

    private static int bestTrickPoints;

    private static boolean ready = false;

    private static short[] segmentData = new short[124];

    private static boolean dragging;

    private static boolean startKeyTaken;

    private static long seed;

    public static int levelsWon;

    private static boolean noSavedGame;

    public static boolean completed;

    private static int powerActivated;

    private static int rowStepIncrement = 6;

    private static boolean raceOver;

    private static int statusFlags;

    private static int sparkMask;

    private static boolean groundFlag;

    private static boolean climbFlag;

    private static int[] segmentLengths;

    private static int dustClock;

    private static byte[] trackRows;

    private static boolean trackWrapped;

    public static int currentLevel = 0;

    private static boolean[] bossLevels;

    private static byte[][] rivalData;

    private static int backdropFarX;

    private static int statusChanged;

    private static int particleCount;

    private static int comboLevel;

    private static int trickPoints;

    private static int trickTotal;

    private static int trickClock;

    private static int trickDrain;

    private static byte trickState;

    private static int trailOffset;

    private static int stageCounter;

    private static int steerFrame;

    private static long lastTime;

    private static int itemCursor;

    private static Image[] frameImages;

    private static byte frameScale;

    private static int[] anchorX;

    private static boolean extendedRendering;

    private static byte flipMode;

    private static int highlightRow;

    private static int currentRowIndex;

    private static byte[][] boundXTo;

    private static byte[][] boundXFrom;

    private static int particleCursor;

    private static int[] angleOffsets = gridY;

    private static byte frameCount;

    private static short leftFrame;

    private static short rightFrame;

    private static boolean firstPass;

    private static byte[][] boundYTo;

    private static byte[][] boundYFrom;

    private static byte[][] partXTo;

    private static byte[][] partYTo;

    private static byte[][] partXFrom;

    private static byte[][] partYFrom;

    private static byte[][] partWidthTo;

    private static byte[][] partHeightTo;

    private static byte[][] partWidthFrom;

    private static byte[][] partHeightFrom;

    private static byte[][] partOffsetTo;

    private static byte[][] partBaseTo;

    private static byte[][] partOffsetFrom;

    private static byte[][] partBaseFrom;

    private static byte[] rivalCounts;

    public static byte stateCode = 0;

    public static int stateCount = 0;

    private static int[] levelWidths;

    private static byte[] blockLeftSpawns;

    private static byte[] blockRightSpawns;

    private static byte[] blockOrder;

    public static int trackIndex;

    private static boolean trackForward;

    public static byte subMode = 0;

    private static int stepCounter;

    private static boolean loaded = false;

    public static int selection = 0;

    private static int[] workInts = new int[512];

    private static int[] objectSpeedX = new int[124];

    private static int[] objectSpeedY = new int[124];

    private static short[] objectFrames = new short[124];

    private static short[] objectTimers = new short[124];

    private static byte[] objectKinds = new byte[124];

    private static boolean objectsEnabled = false;

    private static short[] workShorts = new short[512];

    /**
     * The nine steps fall from 128 to 25 and rise back symmetrically.
     */
    private static final int[] fadeCurve = {128, 89, 64, 38, 25, 38, 64, 89, 128};

    private static short[] highlightFrame;

    private static short[] selectedFrame;

    private static int compareTimer;

    private static boolean blinkToggle;

    static
    {
        int[] greyColors = {6052956, 5000268, 3947580, 2105376, 3158064, 3158064, 2105376, 2105376, 3158064, 3158064, 2105376, 2105376, 3158064, 3158064, 3947580, 5000268};
        int[] navyColors = {1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 2956096, 4332354, 5710145, 4332354, 2956096, 1060960, 1060960};
        int[] navyShadeColors = {1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 1060960, 603988, 608105, 676741, 608105, 603988, 1060960, 1060960};
        int[] darkColors = {3158064, 2631720, 3158064, 2631720, 3158064, 2631720, 3158064, 2631720, 3158064, 5124154, 6303804, 7550525, 6303804, 5124154, 3158064, 2631720};
        int[] darkShadeColors = {3158064, 2631720, 3158064, 2631720, 3158064, 2631720, 3158064, 2631720, 3158064, 2901579, 3168357, 3302531, 3168357, 2901579, 3158064, 2631720};
        short[] tileFrames = {679, 680, 681, 682, 683, 684, 685, 686, 687, 688};
        short[] signFrames = {821, 822, 823, 824};
        short[] letterFrames = {16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 27};
        short[] borderFrames = {674, 675, 676, 677, 678};
        short[] upFrames = {55, 54, 53, 52, 51, 50, 49};
        short[] downFrames = {62, 61, 60, 59, 58, 57, 56};
        int[] fadeColors = {2235929, 1907222, 1578514, 1249551, 920843, 657671, 328708};
        short[][] menuShadowFrames = {{657, 645}, {658, 649}, {659, 650}, {651}, {660, 652}, {661, 653}, {662, 654}, {655}, {663, 656}, {664, 646}, {665, 647}, {648}};
    }

    /**
     * Builds the 256-step sine table from the 65-sample quarter wave. The table is static, so one
     * construction fills it for every user. Results run from -63 to 63 with a period of 256, so an
     * index can wrap with & 255. For example, entries 0, 64, 128 and 192 hold 0, 63, 0 and -63.
     */
    public GameState()
    {
        // mirror the quarter wave into a full 256-step sine table
        final int ln = 64;
        for (int i = 0; i < ln; ++i)
        {
            curveTable[i + (ln * 0)] = quarterSine[i];
            // The second quarter reads the quarter wave backwards from index 64. That is why it
            // needs 65 samples: i = 0 puts the peak, 63, at entry 64, and i = 63 puts the sample
            // at 1 into entry 127.
            curveTable[i + (ln * 1)] = quarterSine[ln - i];
            // The negation is done in int and cast back to byte. No value is lost because the
            // samples never go below -63.
            curveTable[i + (ln * 2)] = (byte) -quarterSine[i];
            curveTable[i + (ln * 3)] = (byte) -quarterSine[ln - i];
        }
        // The quarter wave is released once it is mirrored. This constructor can therefore run
        // only once per class load; a second GameState would read a null array here.
        quarterSine = null;
    }

    /**
     * Adds sprites of kind 4 in bands on both sides of the current position: two per side
     * normally, four per side when wide. Each sprite gets depth 512 and a last argument of -64.
     * Every random number is masked, so the ranges below hold whatever sign nextRandom() returns.
     */
    private static final void drawLines(boolean wide)
    {
        int spread = 1536;

        if (!wide)
        {
            // Without the wide flag, mode 3 uses the narrowest gap of 640 and every other mode
            // uses 896.
            spread = displayIndex == 3 ? 640 : 896;
        }

        if (channelCount == 1)
        {
            // channelCount 1 pulls both bands 20% closer, truncating in integer math. For example,
            // 896 becomes 716, 640 becomes 512 and 1536 becomes 1228.
            spread = (spread * 80) / (100);
        }

        // The arithmetic shift divides position by 8, rounding toward negative infinity when it is
        // negative. For example, -9 gives -2.
        int center = playerX >> 3;

        int start = center + spread;
        for (int i = 0; i < 2; ++i)
        {
            // Right-hand sprites start 0 to 255 beyond the gap, and their y falls in -128..127.
            int x = start + (nextRandom() & (0xff));
            int y = -128  + (nextRandom() & (0xff));
            int depth = 512;
            // >>> binds tighter than &, so this is (nextRandom() >>> 1) & 127. The speed is
            // 64..191, pointing away from the center.
            int speed = 64 + (nextRandom() >>> 1 & (128 - 1));

            spawnParticle((byte) 4, x, y, depth, speed, -64);
        }

        start = center - spread;
        for (int i = 0; i < 2; ++i)
        {
            // The left band mirrors the right one: x is subtracted from the start, and the speed
            // is negated to -64..-191.
            int x = start - (nextRandom() & (0xff));
            int y = -128  + (nextRandom() & (0xff));
            int depth = 512;
            int speed = -64 - (nextRandom() >>> 1 & (128 - 1));

            spawnParticle((byte) 4, x, y, depth, speed, -64);
        }

        // The extra wide bands sit only 512 from the center, inside the outer ones even at the
        // reduced 1228. Their y range of -384..-129 places them entirely below the outer bands' y
        // values.
        if (wide)
        {
            int wideStart = center + 512;
            for (int i = 0; i < 2; ++i)
            {
                int x = wideStart + (nextRandom() & (0xff));
                int y = -384 + (nextRandom() & (0xff));
                int depth = 512;
                int speed = 64 + (nextRandom() >>> 1 & (128 - 1));

                spawnParticle((byte) 4, x, y, depth, speed, -64);
            }

            wideStart = center - 512;
            for (int i = 0; i < 2; ++i)
            {
                int x = wideStart - (nextRandom() & (0xff));
                int y = -384 + (nextRandom() & (0xff));
                int depth = 512;
                int speed = -64 - (nextRandom() >>> 1 & (128 - 1));

                spawnParticle((byte) 4, x, y, depth, speed, -64);
            }
        }
    }

    /**
     * Raises shake to at least the derived peak and never lowers it. For example, throttle 256
     * and attackRate 64 give a peak of 64.
     */
    private static final void updatePeak(boolean damage) {
        changePhase((byte) 2);
        final int max;
        if (damage) {
            max = (throttle * attackRate) >> 8;
            // Damage quarters throttle and throttleLevel. The other path only takes off a sixth of each.
            throttle >>= 2;
            throttleLevel >>= 2;
        } else {
            max = (throttle * boardHeight) >> 8;
            throttle -= throttle / 6;
            if (throttle < 0) {
                throttle = 0;
            }
            throttleLevel -= throttleLevel / 6;
            if (throttleLevel < 0) {
                throttleLevel = 0;
            }
        }
        if (shake < max) {
            shake = max;
        }
        speedBoostTimer = 0;

    }

    private static final void changeState(byte nextState, boolean mode_, boolean clean) {
        // Re-entering the current state goes ahead only with mode_ set and screenState not 1 or 2.
        if (nextState != currentScreen) {
            confirmStep = 0;
        } else if (!mode_ || Engine.screenState == 1 || Engine.screenState == 2) {
            return;
        }
        if (clean) {
            nextScreen = 0;
            previousScreen = 0;
            setupPending = true;
            gameMode = 0;
            clearMessages();
            Engine.pageLoaded = false;
        }

        // mode_ switches at once. Otherwise the target is parked in mode, the old state goes to
        // previousScreen, and currentScreen stays 0 until command 15 is handled.
        if (mode_) {
            currentScreen = nextState;
            GameLoop.enqueueCommand(8, null);
            return;
        }
        setupPending = true;
        previousScreen = currentScreen;
        nextScreen = nextState;
        currentScreen = 0;
        clearMessages();
        GameLoop.enqueueCommand(15, null);
    }

    private void loadValues(boolean repeat) {
        if (repeat) {
            for (int i = 0; i < upgradeLevels.length; i++) {
                upgradeLevels[i] = defaultUpgrades[selectedCar][i];
            }
        } else {
            // In gameMode 2 each old count is copied to savedUpgradeLevels before it is overwritten.
            for (int i = 0; i < upgradeLevels.length; i++) {
                if (gameMode == 2) {
                    savedUpgradeLevels[i] = upgradeLevels[i];
                }
                upgradeLevels[i] = carUpgrades[selectedCar][i];
            }

        }

        if (gameMode != 2) {
            GameLoop.enqueueCommand(27, this);
            if (levelMessageTexts[levelsWon].length > 0) {
                changeState((byte) 6, false, false);
                return;
            }
            changeState((byte) 2, false, false);
            return;
        }
        Engine.pageLoaded = false;
        changeState((byte) 1, false, false);
    }

    public final void onKeyDown(int key) {
        // Key 6 re-enters the current state, except during the run and in states 4 and 8 with no
        // confirmation open. Those handle key 6 below.
        if (currentScreen != 1 && (confirmStep != 0 || currentScreen != 4 && currentScreen != 8) && key == 6) {
            changeState(currentScreen, true, false);
            return;
        }
        if (currentScreen != 1 && confirmStep == 1) {
            switch (key) {
            case 1:
            case 12:
                scrollStep = 1;
                return;
            case 2:
            case 18:
                scrollStep = -1;
                break;
            case 5:
            case 7:
            case 15:
                confirmUpgrade();
                if (currentScreen == 6 && queueSize == 0) {
                    changeState((byte) 2, false, false);
                    return;
                }
                return;
            default:
                break;
            }
            return;
        }
        // In the two-choice prompt, items 2 and 3 of menuLists[1] are the choices. Moving resets the
        // colour of the item being left.
        if (confirmStep == 2) {
            switch (key) {
            case 1:
            case 12:
                if (menuLists[1].getSelectedIndex() == 3) {
                    menuLists[1].getItem(3).setAttr(12, 0x9CBEFF);
                    menuLists[1].setSelected(2);
                    return;
                }
                scrollStep = 1;
                return;
            case 2:
            case 18:
                if (menuLists[1].getSelectedIndex() == 2) {
                    menuLists[1].getItem(2).setAttr(12, 0x9CBEFF);
                    menuLists[1].setSelected(3);
                    return;
                }
                scrollStep = -1;
                return;
            case 5:
            case 7:
            case 15:
                if (currentScreen == 2) {
                    confirmUpgrade();
                    return;
                }
                // Item 2 loads from defaultUpgrades and item 3 loads from carUpgrades.
                loadValues(menuLists[1].getSelectedIndex() == 2);
                return;
            default:
                return;
            }
        }
        stateSwitch: switch (currentScreen) {
        case 1: {
            if (key == 6) {
                changeState(currentScreen, true, false);
                return;
            }
            // Only the first key of the start countdown counts, because startKeyTaken latches. Keys 1 or 12
            // with startCountdown at 500 or below also reset throttleLevel, throttle and sparkTimer.
            if (startCountdown > 0) {
                if (!startKeyTaken) {
                    startKeyTaken = true;
                    if (key != 1 && key != 12 || startCountdown >= 501) {
                        break;
                    }
                    throttleLevel = 640000;
                    throttle = 128;
                    sparkTimer = 1000;
                    return;
                }
                break;
            }
            final int keyCode = key;
            final int fire = (throttle * maxSpeed) >> 8;

            // Unary minus applies before the shift. The absolute value keeps duckTarget at zero or
            // above.
            int duckTarget = -rowBends[(cameraDepth >> 8) & 0x1FF] >> 8;
            if (duckTarget < 0) {
                duckTarget = -duckTarget;
            }

            switch (keyCode) {
            case 1:
            case 12:
                // Cooldown and count are spent even when no flag bit is set.
                if (powerCooldown <= 0 && ammo > 0) {
                    powerActivated = 1;
                    if ((powerKinds & 1) != 0) {
                        speedBoostTimer = 5000;
                    }
                    if ((powerKinds & 2) != 0) {
                        noTrafficTimer = 5000;
                    }
                    // The 11224 written below also satisfies this gate, so blockerTimer alone
                    // limits the next use.
                    if ((powerKinds & 4) != 0 && blockerTimer <= 0
                            && (objectDistances[blockerSlot] >= 11224 || objectDistances[blockerSlot] <= 0)) {
                        // Target the object with the smallest positive value, skipping types 7 and 8.
                        int nearest = 100000000;
                        blockerTarget = -1;
                        for (int n = 0; n < racerCount; n++) {
                            if (objectTypes[n] != 7 && objectTypes[n] != 8 && objectDistances[n] > 0
                                    && objectDistances[n] < nearest) {
                                blockerTarget = n;
                                nearest = objectDistances[n];
                            }
                        }
                        if (blockerTarget > -1) {
                            System.out.println(new StringBuffer()
                                    .append("Game.gameKeyPressed() blocker target:").append(blockerTarget).toString());
                            objectDistances[blockerSlot] = 11224;
                            blockerTimer = 10000;
                        }
                    }
                    powerCooldown = 10000;
                    ammo--;
                }
                // Only state 1 clears these bits in onKeyUp. A bit stays set if the state changes
                // before the key is released.
                heldKeyBits |= 0x01;
                break stateSwitch;
            case 2:
            case 18:
                heldKeyBits |= 0x02;
                break;
            case 3:
            case 14:
                // Pressing the opposite direction while dragging ends the drag. A dragStep of 0
                // means dragging without a direction, so the press gives it one. A new drag needs
                // duckTarget of at least 8 and fire of at least 124.
                if (dragging) {
                    if (dragStep == 4) {
                        dragging = false;
                        steerInput = 0;
                        dragStep = 0;
                        changePhase((byte) 0);
                    } else if (dragStep == 0) {
                        changePhase((byte) 1);
                        dragStep = 3;
                        steerInput = -steerLimit >> 1;
                    }
                } else if (duckTarget >= 8 && fire >= 124) {
                    dragging = true;
                    dragStep = 3;
                    steerInput = -steerLimit >> 1;
                }
                heldKeyBits |= 0x04;
                // Left and right bits exclude each other.
                heldKeyBits &= ~0x08;
                break stateSwitch;
            case 4:
            case 16:
                if (dragging) {
                    if (dragStep == 3) {
                        dragging = false;
                        steerInput = 0;
                        dragStep = 0;
                        changePhase((byte) 0);
                    } else if (dragStep == 0) {
                        changePhase((byte) 1);
                        dragStep = 4;
                        steerInput = steerLimit >> 1;
                    }
                } else if (duckTarget >= 8 && fire >= 124) {
                    dragging = true;
                    dragStep = 4;
                    steerInput = steerLimit >> 1;
                }
                heldKeyBits |= 0x08;
                heldKeyBits &= ~0x04;
                break stateSwitch;
            case 6:
            case 11:
                break stateSwitch;
            case 7:
            case 15:
                dragStep = 0;
                // Toggles dragging with no direction. Starting needs fire of at least 100.
                if (dragging) {
                    dragging = false;
                    changePhase((byte) 0);
                } else if (fire >= 100) {
                    dragging = true;
                }
                heldKeyBits |= 0x10;
                break stateSwitch;
            default:
                break;
            }
            return;
        }
        case 2:
            switch (key) {
            case 1:
            case 12:
                moveFocus(-1);
                return;
            case 2:
            case 18:
                moveFocus(1);
                return;
            case 5:
                changeState((byte) 8, false, false);
                return;
            case 7:
            case 15:
                if (canUpgrade[selectedSlot]) {
                    // Counts of 4 or more get a message only, so upgradeCosts and upgradeQuestions are indexed
                    // 0 to 3 here.
                    if (upgradeLevels[selectedSlot] >= 4) {
                        buildList(1, new String[] { SpriteCache.getText(92) }, new short[] { 805 }, true, null, false,
                                null, null, null, 2);
                        confirmStep = 1;
                    } else {
                        if (money < upgradeCosts[selectedSlot][upgradeLevels[selectedSlot]]) {
                            buildList(1, new String[] { SpriteCache.getText(93) }, new short[] { 805 }, true, null,
                                    false, null, null, null, 2);
                            confirmStep = 1;
                            return;
                        }
                        String[] ss = { new StringBuffer().append("").append(upgradeCosts[selectedSlot][upgradeLevels[selectedSlot]])
                                .toString() };
                        buildList(1, new String[] { SpriteCache.formatText(upgradeQuestions[selectedSlot][upgradeLevels[selectedSlot]], ss),
                                new String(" "), SpriteCache.getText(90), SpriteCache.getText(91) },
                                new short[] { 805, -1, -1, -1 }, true, null, false, null, null, null, 2);
                        confirmStep = 2;
                    }
                }
                break;
            default:
                return;
            }
            break;
        case 3:
            switch (key) {
            case 1:
            case 12:
                moveFocus(-1);
                return;
            case 2:
            case 18:
                moveFocus(1);
                return;
            case 5:
            case 7:
            case 15:
                if (carUnlocked[selectedCar]) {
                    boolean condition = false;
                    // True when any carUpgrades entry for this page is positive. With gameMode 0 and
                    // completed set, this asks for confirmation before loading.
                    for (int i = 0; i < carUpgrades[selectedCar].length; i++) {
                        if (carUpgrades[selectedCar][i] > 0) {
                            condition = true;
                            break;
                        }
                    }
                    if (gameMode == 0) {
                        if (!completed || !condition) {
                            loadValues(true);
                            break;
                        }
                        buildList(1, new String[] { SpriteCache.getText(164), new String(" "),
                                SpriteCache.getText(8), SpriteCache.getText(9) },
                                new short[] { 805, -1, -1, -1 }, true, null, false, null,
                                null, null, 2);
                        confirmStep = 2;
                        break;
                    }
                    loadValues(noSavedGame);
                    return;
                }
                enqueueMessage(158, 12);
                return;
            default:
                return;
            }
            break;
        case 4:
        case 8:
            switch (key) {
            case 1:
            case 12:
                scrollStep = 1;
                return;
            case 2:
            case 18:
                scrollStep = -1;
                break;
            case 5:
            case 7:
            case 15:
                if (currentScreen == 4) {
                    changeState((byte) 1, false, false);
                    return;
                }
                changeState((byte) 1, false, false);
                return;
            case 6:
                // Key 6 goes from state 4 to state 8 and from state 8 to state 2.
                if (currentScreen == 4) {
                    changeState((byte) 8, false, false);
                    return;
                }
                changeState((byte) 2, false, false);
                return;
            default:
                break;
            }
            break;
        case 5:
        case 6:
        case 7:
            switch (key) {
            case 1:
            case 12:
                scrollStep = 1;
                break stateSwitch;
            case 2:
            case 18:
                scrollStep = -1;
                break;
            case 5:
            case 7:
            case 15:
                if (currentScreen == 6) {
                    changeState((byte) 2, false, false);
                    break stateSwitch;
                }
                if (currentScreen == 7) {
                    changeState(currentScreen, true, false);
                    break stateSwitch;
                }
                // Game mode 0 returns to state 2 while levels remain and goes to state 7 once
                // levelsWon reaches the level count. A non-zero playerRank always returns to state
                // 2. Game mode 2 goes to state 3 only while trialTimes[1] is -1. All other cases
                // reset to state 0.
                if (gameMode != 2) {
                    if (gameMode == 0) {
                        if (playerRank == 0) {
                            if (levelsWon < Engine.levelIds.length) {
                                changeState((byte) 2, false, false);
                                break stateSwitch;
                            }
                            changeState((byte) 7, false, false);
                            break stateSwitch;
                        }
                        changeState((byte) 2, false, false);
                        break stateSwitch;
                    }
                    changeState((byte) 0, true, true);
                    break stateSwitch;
                }
                if (trialTimes[1] == -1) {
                    changeState((byte) 3, false, false);
                    break stateSwitch;
                }
                changeState((byte) 0, true, true);
                break stateSwitch;
            default:
                break;
            }
            return;
        default:
            break;
        }
    }

    public final void onKeyUp(int key) {

        switch (currentScreen) {
        case 1: {
            final int keyCode = key;
            switch (key) {
            case 1:
            case 12:
                heldKeyBits &= ~0x01;
                return;
            case 2:
            case 18:
                heldKeyBits &= ~0x02;
                return;
            case 3:
            case 14:
                heldKeyBits &= ~0x04;
                return;
            case 4:
            case 16:
                heldKeyBits &= ~0x08;
                return;
            case 7:
            case 15:
                heldKeyBits &= ~0x10;
                return;
            default:
                return;
            }
        }
        default:
            break;
        }
    }

    /**
     * Advances by n time units, clamped to 1..300 so one long stall cannot move everything at
     * once. State 1 runs the race; states 2 to 8 only handle the menu list and the first queued
     * message.
     */
    public final void tick(int n) {
        if (n < 1) {
            n = 1;
        }
        if (n > 300) {
            n = 300;
        }
        switch (GameState.currentScreen) {
            case 1:
                {
                    int step = n;
                    distance += step;
                    // cellOffset falls by step*cellSize and wraps by 524288 once below -262144,
                    // staying within a 524288 range. With cellSize 24 and the maximum step of 300,
                    // it falls 7200 per tick.
                    if ((cellOffset -= step * cellSize) < -262144) {
                        cellOffset += 524288;
                    }
                    // While startCountdown is positive the race is frozen and only counts it down;
                    // the road projection below still runs.
                    if (startCountdown <= 0) {
                        if (sparkTimer > 0) {
                            sparkTimer -= step;
                        }
                        if (channelCount == 1 && gameMode != 2) {
                            aloneTimer += step;
                        }
                        // raceTime counts race time and stops once the race is marked over; it is
                        // the time stored in bestTimes and finishTimes.
                        if (!raceOver) {
                            raceTime += step;
                        }
                        if (speedBoostTimer > 0) {
                            speedBoostTimer -= step;
                        }
                        if (noTrafficTimer > 0) {
                            noTrafficTimer -= step;
                        }
                        if (blockerTimer > 0) {
                            blockerTimer -= step;
                        }
                        if (powerCooldown > 0) {
                            powerCooldown -= step;
                        }
                        // scrollOffset only grows while every racer is far ahead (see below);
                        // reaching 15000 ends the race.
                        if (scrollOffset >= 15000) {
                            raceOver = true;
                        }
                        // aloneTimer only grows with channelCount 1 and gameMode other than 2, and
                        // any racer within 150 rows resets it, so 5000 units without one ends the
                        // race. If racer 0 is behind the camera it gets raceTime+10 and
                        // playerRank becomes 0; otherwise it gets raceTime-10 and playerRank
                        // becomes 1.
                        if (aloneTimer >= 5000 && !raceOver) {
                            if (objectDistances[0] < 0) {
                                playerRank = 0;
                                finishTimes[0] = raceTime + 10;
                                // A best time of 0 means none is stored yet, so any time replaces
                                // it.
                                if (bestTimes[currentLevel] == 0 || bestTimes[currentLevel] > raceTime) {
                                    bestTimes[currentLevel] = raceTime;
                                }
                            } else {
                                playerRank = 1;
                                finishTimes[0] = raceTime - 10;
                            }
                            raceOver = true;
                        }
                        // The end state is entered only once the race is over and throttle has run
                        // down to 0, which the slowing branch below brings about.
                        if (raceOver && throttle == 0) {
                            GameLoop.initialized = false;
                            // racers that have not finished get times after the latest one
                            int latest = raceTime;
                            for (int racer = 0; racer < racerCount; racer++) {
                                if (latest < finishTimes[racer]) {
                                    latest = finishTimes[racer];
                                }
                            }
                            for (int racer = 0; racer < racerCount; racer++) {
                                if (finishTimes[racer] == 0) {
                                    // Added gaps range from 123 to 4218, so filled-in times keep
                                    // increasing in racer order.
                                    finishTimes[racer] = latest + (nextRandom() & 0xfff) + 123;
                                    latest = finishTimes[racer];
                                }
                            }
                            changeState((byte) 5, false, false);
                        }
                        // Pulse period in distance units is 200 at throttle 0 and 100 at throttle 256,
                        // so higher throttle gives more frequent sparks and wall effects.
                        sparkPeriod = 200 - (throttle * 100 >> 8);
                        int pulse = 0;
                        // pulse is 1 when distance crosses a multiple of sparkPeriod during this
                        // step, e.g. 140 to 160 with a period of 150. There is at most one pulse
                        // per tick, however many multiples are crossed.
                        if ((distance - step) / sparkPeriod != distance / sparkPeriod) {
                            pulse = 1;
                        }
                        if (pulse == 1 && sparkTimer > 0) {
                            // Sparks are emitted while sparkTimer counts down; a same-direction
                            // impact sets it to 400. Bits of sparkMask pick what is emitted:
                            // indices 0-1 need lowSparksBit and 2-3 need highSparksBit, while the two sides
                            // need rightContactBit and leftContactBit.
                            int mask = sparkMask;
                            int firstSpark;
                            if ((mask & lowSparksBit) == 0) {
                                firstSpark = 2;
                            } else {
                                firstSpark = 0;
                            }
                            int lastSpark;
                            if ((mask & highSparksBit) == 0) {
                                lastSpark = 2;
                            } else {
                                lastSpark = 4;
                            }
                            // playerX >> 3 is the player's x in the same units as objectX.
                            int baseX = playerX >> 3;
                            if ((mask & rightContactBit) != 0) {
                                int sideX = baseX + 256;
                                for (int spark = firstSpark; spark < lastSpark; spark++) {
                                    int sparkX;
                                    int sparkY;
                                    if (spark < 2) {
                                        sparkX = sideX + 256 + 128;
                                        sparkY = 256;
                                    } else {
                                        sparkX = sideX;
                                        sparkY = -512;
                                        if (displayIndex != 3) {
                                            sparkX += 512;
                                        }
                                    }
                                    if (channelCount == 1) {
                                        // With channelCount 1, spark x is pulled 20% toward the
                                        // centre.
                                        sparkX = sparkX * 80 / 100;
                                    }
                                    spawnParticle((byte) 3, sparkX + (nextRandom() & 0xff), sparkY + (nextRandom() & 0xff), 512,
                                            512 + (nextRandom() & 0xff), -64 - (nextRandom() & 0x3f));
                                }
                            }
                            if ((mask & leftContactBit) != 0) {
                                int sideX = baseX - 256;
                                for (int spark = firstSpark; spark < lastSpark; spark++) {
                                    int sparkX;
                                    int sparkY;
                                    if (spark < 2) {
                                        sparkX = sideX - 256 - 128;
                                        sparkY = 256;
                                    } else {
                                        sparkX = sideX;
                                        sparkY = -512;
                                        if (displayIndex != 3) {
                                            sparkX -= 512;
                                        }
                                    }
                                    if (channelCount == 1) {
                                        sparkX = sparkX * 80 / 100;
                                    }
                                    spawnParticle((byte) 3, sparkX - (nextRandom() & 0xff), sparkY + (nextRandom() & 0xff), 512,
                                            -512 - (nextRandom() & 0xff), -64 - (nextRandom() & 0x3f));
                                }
                            }
                        }
                        if (pulse == 1 && speedBoostTimer > 0) {
                            drawLines(false);
                        }
                        // Accelerates while bit 2 of heldKeyBits is clear and the race is on, and
                        // slows otherwise. A non-zero dragStep holds throttleLevel unchanged in
                        // the accelerating branch.
                        if ((heldKeyBits & 2) == 0 && !raceOver) {
                            if (dragStep == 0) {
                                // Gain is step*256, quadrupled below speed 50 or while speedBoostTimer runs
                                // and doubled otherwise, then halved while bit 4 or 8 of
                                // heldKeyBits is set. For example, step 20 gives 5120 before
                                // scaling, or 20480 when quadrupled. throttleLevel is capped at
                                // throttleMax.
                                int baseGain = step << 8;
                                int gain;
                                int speedNow = throttle * maxSpeed >> 8;
                                if (speedNow < 50) {
                                    gain = baseGain << 2;
                                } else if (speedBoostTimer > 0) {
                                    gain = baseGain << 2;
                                } else {
                                    gain = baseGain << 1;
                                }
                                if ((heldKeyBits & 4) != 0 || (heldKeyBits & 8) != 0) {
                                    gain >>= 1;
                                }
                                if ((throttleLevel += gain) > throttleMax) {
                                    throttleLevel = throttleMax;
                                }
                            }
                        } else {
                            // maxSpeed must be non-zero. throttleMax is divided first, so its
                            // remainder is dropped before scaling by 50*step/1000.
                            int brake = throttleMax / maxSpeed * 50 * step / 1000;
                            if (pulse == 1 && throttle > 128) {
                                drawLines(false);
                            }
                            if ((throttleLevel -= brake) < 0) {
                                throttleLevel = 0;
                            }
                        }
                        // throttle is throttleLevel scaled so that throttleMax maps to 256. For
                        // example, throttleMax 51200 gives a divisor of 200, and throttleLevel
                        // 25600 then gives 128. throttleMax must be at least 256 or the divisor
                        // is 0.
                        throttle = throttleLevel / (throttleMax >> 8);
                        if (speedBoostTimer > 0) {
                            // speedBoostTimer adds a fifth to throttle after the cap, so throttle can exceed 256
                            // while speedBoostTimer is active.
                            throttle += throttle / 5;
                        }
                        int speed = throttle * maxSpeed >> 8;
                        // lastSpeed holds last tick's speed, so type 5 particles are cleared on the
                        // tick speed drops below 100 from 100 or more.
                        if (lastSpeed >= 100 && speed < 100) {
                            for (int slot = 0; slot < particleCount; slot++) {
                                int particle = particleOrder[slot] & 0xff;
                                if (particleTypes[particle] == 5) {
                                    particleTypes[particle] = 0;
                                }
                            }
                        } else if (speed >= 100) {
                            // Spray count is speed/32, e.g. 5 at speed 160, and a fixed 64 while
                            // speedBoostTimer runs.
                            int count = speed >> 5;
                            if (speedBoostTimer > 0) {
                                count = 64;
                            }
                            for (int spray = 0; spray < count; spray++) {
                                spawnParticle((byte) 5, nextRandom() % 2047 * 10, -(nextRandom() & 0x7ff) << 2,
                                        (nextRandom() % 2806 + 2806) * 5, -5000, 0);
                            }
                        }
                        lastSpeed = speed;
                        int steer = 0;
                        if (!raceOver) {
                            int turn = 0;
                            if (dragStep == 0) {
                                if ((heldKeyBits & 4) != 0) {
                                    if ((contactFlags & leftContactBit) == 0) {
                                        turn = -step;
                                    }
                                } else if ((heldKeyBits & 8) != 0 && (contactFlags & rightContactBit) == 0) {
                                    turn = step;
                                }
                                // With no turn input, steerInput returns toward 0 by 2 per time unit
                                // without overshooting. With input it moves by 1 per unit and
                                // stays within ±steerLimit.
                                if (turn == 0) {
                                    if (steerInput > 0) {
                                        if ((steerInput -= step << 1) < 0) {
                                            steerInput = 0;
                                        }
                                    } else if (steerInput < 0 && (steerInput += step << 1) > 0) {
                                        steerInput = 0;
                                    }
                                } else {
                                    if ((steerInput += turn) < -steerLimit) {
                                        steerInput = -steerLimit;
                                    }
                                    if (steerInput > steerLimit) {
                                        steerInput = steerLimit;
                                    }
                                }
                            }
                            // Lateral move scales steerInput/steerLimit by 64*step and by throttle/256,
                            // multiplying before dividing to keep precision. For example, steerInput
                            // equal to steerLimit with step 10 and throttle 256 gives 640. steerLimit
                            // must be non-zero.
                            steer = (steerInput << 6) * step / steerLimit * throttle >> 8;
                        }
                        // Unary minus applies before the shift, so slope is minus the camera row's
                        // bend divided by 256.
                        int slope = -rowBends[GameState.cameraDepth >> 8 & 0x1ff] >> 8;
                        int drift = 0;
                        // Slopes beyond ±6 push the camera sideways unless dragStep matches their
                        // sign (4 for negative, 3 for positive). In that matching case the camera
                        // does not move sideways at all, neither steered nor pushed.
                        if (slope < -6 && dragStep != 4 || slope > 6 && dragStep != 3) {
                            // drift is step*slope*speed*driftFactor/1024.
                            drift = step * slope * speed * driftFactor >> 5 >> 5;
                        }
                        if ((slope >= -6 || dragStep != 4) && (slope <= 6 || dragStep != 3)) {
                            playerX += steer + drift;
                        }
                        cameraLateral = playerX;
                        int shakeMax = speed << 2;
                        // Shake never falls below 4*speed. The shake > 0 test keeps the
                        // modulo from dividing by zero.
                        if (shake < shakeMax) {
                            shake = shakeMax;
                        }
                        if (shake > 0) {
                            cameraLateral += nextRandom() % shake;
                            shake -= step;
                        }
                        // Camera advance in depth units is step*speed/16; for example, step 20 at
                        // speed 128 gives 160, about 0.63 of a row. particleDepthStep below uses
                        // the same value.
                        int advance = step * speed << 4 >> 8;
                        // Below speed 100, dragging and dragStep are reset on every tick.
                        if (speed < 100) {
                            dragging = false;
                            dragStep = 0;
                            changePhase((byte) 0);
                        }
                        if (pulse == 1 && dragStep != 0) {
                            drawLines(true);
                        }
                        int particleDepthStep = step * speed << 4 >> 8;
                        int particleTime = step;
                        for (int slot = 0; slot < particleCount; slot++) {
                            int particle = particleOrder[slot] & 0xff;
                            // Particle types recede at different rates relative to the camera: 2
                            // and 4 at a quarter of the advance, 3 at a sixteenth and 5 at double.
                            // Type 6 moves by elapsed time minus half the advance.
                            switch (particleTypes[particle]) {
                                case 2:
                                case 4:
                                    particleDepth[particle] -= particleDepthStep >> 2;
                                    break;
                                case 3:
                                    particleDepth[particle] -= particleDepthStep >> 4;
                                    break;
                                case 5:
                                    particleDepth[particle] -= particleDepthStep << 1;
                                    break;
                                case 6:
                                    particleDepth[particle] += particleTime - (particleDepthStep >> 1);
                                    break;
                                default:
                                    particleDepth[particle] -= particleDepthStep;
                                    break;
                            }
                            particleLife[particle] -= particleTime;
                            // A particle dies when its depth or lifetime reaches 0. Type 5 keeps
                            // its position, and types 2 and 3 also gain one unit of particleSpeedY per
                            // time unit.
                            if (particleDepth[particle] > 0 && particleLife[particle] > 0) {
                                if (particleTypes[particle] != 5) {
                                    particleX[particle] += particleSpeedX[particle] * particleTime >> 8;
                                    particleY[particle] += particleSpeedY[particle] * particleTime >> 8;
                                }
                                switch (particleTypes[particle]) {
                                    case 2:
                                    case 3:
                                        particleSpeedY[particle] += particleTime;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                particleTypes[particle] = 0;
                            }
                        }
                        // move dead particles to the end of the draw order
                        int live = 0;
                        int next = 1;
                        for (; live < particleCount; live++) {
                            int particle = particleOrder[live] & 0xff;
                            if (particleTypes[particle] == 0) {
                                for (; next < particleCount; next++) {
                                    int other = particleOrder[next] & 0xff;
                                    if (particleTypes[other] != 0) {
                                        byte swap = particleOrder[live];
                                        particleOrder[live] = particleOrder[next];
                                        particleOrder[next] = swap;
                                        break;
                                    }
                                }
                                if (next >= particleCount) {
                                    break;
                                }
                            }
                            next++;
                        }
                        particleCount = live;
                        if (live > 0) {
                            // Only the live prefix is sorted; entries past particleCount are not drawn.
                            sortParticles(0, live);
                        }
                        // depthIndices[0] is the farthest line from the previous tick's
                        // projection, which runs at the end of this case. If that projection did
                        // not reach beyond the camera, no racer is simulated this tick.
                        int ahead = depthIndices[0] - GameState.cameraDepth;
                        if (ahead > 0) {
                            int slice;
                            // simulate the racers in slices of at most 15 time units
                            for (int remaining = step; remaining > 0; remaining -= slice) {
                                slice = 15;
                                if (remaining < 15) {
                                    slice = remaining;
                                }
                                int depthStep = slice * speed << 4 >> 8;
                                int dt = slice;
                                dustClock += dt;
                                for (int obj = 0; obj < 16; obj++) {
                                    if (objectTypes[obj] != 0 && objectTypes[obj] != 2) {
                                        // Type 1 objects beyond 11224 units, the far edge of the
                                        // projection, are removed when the road bend there exceeds
                                        // ±10.
                                        if (objectTypes[obj] == 1 && objectDistances[obj] > 11224) {
                                            int row = GameState.cameraDepth + objectDistances[obj] >> 8 & 0x1ff;
                                            int bend;
                                            if ((bend = rowBends[row] >> 6) < -10 || bend > 10) {
                                                objectTypes[obj] = 0;
                                                continue;
                                            }
                                        }
                                        if (objectSkidTimer[obj] > 0) {
                                            objectSkidTimer[obj] -= dt;
                                        }
                                        if (objectBumpTimer[obj] > 0) {
                                            objectBumpTimer[obj] -= dt;
                                        }
                                        if (objectTypes[obj] == 7) {
                                            // Type 7 is placed elapsed*distance/trialTimes[0] rows
                                            // from the start, converted to depth relative to the
                                            // camera; trialTimes[0] must be non-zero.
                                            objectDistances[obj] = (elapsed * distance / trialTimes[0] << 8) - GameState.cameraDepth;
                                        } else {
                                            if (objectTypes[obj] == 8) {
                                                // While blockerTimer runs, the blockerSlot object copies
                                                // the blockerTarget object's x and lateral velocity
                                                // and takes 3/4 of its speed. Otherwise it only
                                                // moves while its depth is between 0 and 11224, at
                                                // 1.5*maxSpeed*throttle.
                                                if (blockerTimer > 0) {
                                                    objectX[blockerSlot] = objectX[blockerTarget];
                                                    objectLateralSpeed[blockerSlot] = objectLateralSpeed[blockerTarget];
                                                    objectForwardSpeed[blockerSlot] = 3 * objectForwardSpeed[blockerTarget] >> 2;
                                                } else {
                                                    if (objectDistances[obj] >= 11224 || objectDistances[obj] <= 0) {
                                                        continue;
                                                    }
                                                    objectForwardSpeed[blockerSlot] = 3 * maxSpeed * throttle >> 1;
                                                }
                                            }
                                            int drag;
                                            // objectThrottle rises 1 per unit up to 5000 while |pull|
                                            // is at most 64, and falls 2 per unit under sharper
                                            // pull with no lower bound. Speed is objectAccel scaled
                                            // by objectThrottle/5000.
                                            if ((drag = objectPull[obj]) < 0) {
                                                drag = -drag;
                                            }
                                            if (drag > 64) {
                                                objectThrottle[obj] -= dt << 1;
                                            } else {
                                                objectThrottle[obj] += dt;
                                                if (objectThrottle[obj] > 5000) {
                                                    objectThrottle[obj] = 5000;
                                                }
                                            }
                                            objectForwardSpeed[obj] = objectThrottle[obj] * objectAccel[obj] / 5000;
                                            // Object depth is relative to the camera, so the
                                            // player's advance is taken off here and the object's
                                            // own speed is added later in the slice.
                                            objectDistances[obj] -= depthStep;
                                            objectPull[obj] = 0;
                                            objectSteered[obj] = false;
                                            objectBumped[obj] = false;
                                            int row = GameState.cameraDepth + objectDistances[obj] >> 8 & 0x1ff;
                                            int bend;
                                            // Curve pull is bend*(speed/16)*grip/4096, with a dead
                                            // zone of ±8. For example, bend 20, speed 3200 and the
                                            // default grip 16 give 15. Racers below racerCount take
                                            // their grip from rivalData.
                                            if ((bend = -rowBends[row] >> 6) != 0) {
                                                byte grip = 16;
                                                if (obj < racerCount) {
                                                    grip = rivalData[currentLevel][(obj << 2) + 2];
                                                }
                                                int pull;
                                                if ((pull = bend * (objectForwardSpeed[obj] / 16) * grip >> 12) > -8 && pull < 8) {
                                                    pull = 0;
                                                }
                                                objectPull[obj] = pull;
                                            }
                                            int lookRow = row;
                                            // Objects with objectOncoming set look 32 rows the other
                                            // way.
                                            if (!objectOncoming[obj]) {
                                                lookRow += 32;
                                            } else {
                                                lookRow -= 32;
                                            }
                                            int aheadRow = lookRow & 0x1ff;
                                            // Lane is (x >> 12) + 2, so x from -8192 to 8191 gives
                                            // lanes 0..3, and its blocked bit in trackRowFlags is lane +
                                            // 13, from 0x2000 to 0x10000. Rows flagged 0x400000
                                            // also block the two outer lanes through 0x12000.
                                            int lane = (objectX[obj] >> 12) + 2 + 13;
                                            int aheadFlags;
                                            if (((aheadFlags = trackRowFlags[aheadRow]) & 0x400000) != 0) {
                                                aheadFlags |= 0x12000;
                                            }
                                            // lane blocked ahead: step aside to a free neighbour lane
                                            if ((aheadFlags & 1 << lane) != 0) {
                                                int rowFlags;
                                                if (((rowFlags = trackRowFlags[row]) & 0x400000) != 0) {
                                                    rowFlags |= 0x12000;
                                                }
                                                // A blocked lane ahead moves the object right first,
                                                // then left; the neighbour lane must be free in both
                                                // this row and the look-ahead row. objectSteered marks
                                                // the lateral decision as made for this slice, so
                                                // later passes leave it alone.
                                                if (lane < 16 && (rowFlags & 1 << lane + 1) == 0 && (aheadFlags & 1 << lane + 1) == 0) {
                                                    objectLateralSpeed[obj] += dt;
                                                    objectSteered[obj] = true;
                                                } else if (lane > 13 && (rowFlags & 1 << lane - 1) == 0
                                                        && (aheadFlags & 1 << lane - 1) == 0) {
                                                    objectLateralSpeed[obj] -= dt;
                                                    objectSteered[obj] = true;
                                                }
                                            }
                                        }
                                    }
                                }
                                // The player's slot is refreshed every slice at depth 0 and x
                                // playerX >> 3, so others collide against its current state.
                                int playerVelocity = (throttle * maxSpeed >> 8) << 4;
                                objectDistances[GameState.playerSlot] = 0;
                                objectX[GameState.playerSlot] = playerX >> 3;
                                objectForwardSpeed[GameState.playerSlot] = playerVelocity;
                                objectLateralSpeed[GameState.playerSlot] = steerInput;
                                objectSteerLimit[GameState.playerSlot] = steerLimit;
                                // On boss levels, every type 1 object after playerSlot reacts to
                                // the nearest non-type-7 object in slots 0..playerSlot. A type 8
                                // object counts only while blockerTimer runs.
                                if (bossLevels[currentLevel]) {
                                    for (int rival = GameState.playerSlot + 1; rival < 16; rival++) {
                                        if (objectTypes[rival] == 1) {
                                            int nearest = -1;
                                            int nearestDistance = 1073741824;
                                            for (int other = GameState.playerSlot; other >= 0; other--) {
                                                if (objectTypes[other] != 7 && (objectTypes[other] != 8 || blockerTimer > 0)) {
                                                    int dy = objectDistances[other] - objectDistances[rival];
                                                    int dx = objectX[other] - objectX[rival];
                                                    int distanceSq = dx * dx + dy * dy;
                                                    if (nearestDistance > distanceSq) {
                                                        nearestDistance = distanceSq;
                                                        nearest = other;
                                                    }
                                                }
                                            }
                                            int close = 0;
                                            if (nearest >= 0) {
                                                int dx;
                                                if ((dx = objectX[nearest] - objectX[rival]) < 0) {
                                                    dx = -dx;
                                                }
                                                // Close means near in either axis: |dx| under 3072
                                                // or |dy| under 5612.
                                                if (dx < 3072) {
                                                    close = 1;
                                                }
                                                int dy;
                                                if ((dy = objectDistances[nearest] - objectDistances[rival]) < 0) {
                                                    dy = -dy;
                                                }
                                                if (dy < 5612) {
                                                    close = 1;
                                                }
                                                if (close == 1) {
                                                    int dodge = dt >> 1;
                                                    if (objectX[nearest] > objectX[rival]) {
                                                        dodge = -dt >> 1;
                                                    }
                                                    if (!objectSteered[rival]) {
                                                        objectLateralSpeed[rival] += dodge;
                                                        objectSteered[rival] = true;
                                                    }
                                                    // Contact needs |dx| under reach and |dy| under 863,
                                                    // where reach is the player's segment length when
                                                    // the nearest object is the player. objectBumped
                                                    // keeps a rival from resolving contact twice in one
                                                    // slice.
                                                    int reach = 1536;
                                                    if (nearest == GameState.playerSlot) {
                                                        reach = segmentLengths[displayIndex];
                                                    }
                                                    if (!objectBumped[rival] && dx < reach && dy < 863) {
                                                        // Different objectOncoming values count as head-on:
                                                        // timers go to ±5000 and speeds get opposite signs
                                                        // so the two separate. With equal flips, only the
                                                        // nearest object's speed and timer are halved.
                                                        if (objectOncoming[rival] != objectOncoming[nearest]) {
                                                            // head-on: both bounce back
                                                            if (objectOncoming[rival]) {
                                                                objectThrottle[rival] = -5000;
                                                                objectThrottle[nearest] = 5000;
                                                                if (objectForwardSpeed[rival] < 0) {
                                                                    objectForwardSpeed[rival] = -objectForwardSpeed[rival];
                                                                }
                                                                if (objectForwardSpeed[nearest] > 0) {
                                                                    objectForwardSpeed[nearest] = -objectForwardSpeed[nearest];
                                                                }
                                                            } else {
                                                                objectThrottle[rival] = 5000;
                                                                objectThrottle[nearest] = -5000;
                                                                if (objectForwardSpeed[rival] > 0) {
                                                                    objectForwardSpeed[rival] = -objectForwardSpeed[rival];
                                                                }
                                                                if (objectForwardSpeed[nearest] < 0) {
                                                                    objectForwardSpeed[nearest] = -objectForwardSpeed[nearest];
                                                                }
                                                            }
                                                            objectBumped[rival] = true;
                                                            objectBumped[nearest] = true;
                                                            if (nearest == GameState.playerSlot) {
                                                                updatePeak(true);
                                                                setSlotDirection(nearest, rival);
                                                            }
                                                        } else {
                                                            objectForwardSpeed[nearest] >>= 1;
                                                            objectThrottle[nearest] >>= 1;
                                                            objectBumped[nearest] = true;
                                                            if (nearest == GameState.playerSlot) {
                                                                updatePeak(false);
                                                                // Hitting the player from the same direction starts
                                                                // 400 units of sparks on every side whose bit is in
                                                                // the mask.
                                                                sparkMask = leftContactBit | rightContactBit | highSparksBit;
                                                                sparkTimer = 400;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // A rival with nothing close follows the curve pull
                                            // instead.
                                            if (close == 0 && !objectSteered[rival]) {
                                                if (objectPull[rival] < 0) {
                                                    objectLateralSpeed[rival] += dt;
                                                } else if (objectPull[rival] > 0) {
                                                    objectLateralSpeed[rival] -= dt;
                                                }
                                                objectSteered[rival] = true;
                                            }
                                        }
                                    }
                                    // Finds the farthest rival on each side within 0..67344, six
                                    // projection depths, and drops any rival outside that range;
                                    // -1 means none.
                                    int leftNearest = -1;
                                    int rightNearest = -1;
                                    for (int rival = GameState.playerSlot + 1; rival < 16; rival++) {
                                        if (objectTypes[rival] == 1) {
                                            int depth;
                                            if ((depth = objectDistances[rival]) >= 0 && depth <= 67344) {
                                                if (objectOncoming[rival] && leftNearest < depth) {
                                                    leftNearest = depth;
                                                } else if (!objectOncoming[rival] && rightNearest < depth) {
                                                    rightNearest = depth;
                                                }
                                            } else {
                                                objectTypes[rival] = 0;
                                            }
                                        }
                                    }
                                    // A row spawns rivals from leftSpawns and rightSpawns only
                                    // once noTrafficTimer has run out and no rival on that side is at
                                    // or beyond 11224.
                                    if (noTrafficTimer <= 0) {
                                        int row = GameState.cameraDepth >> 8 & 0x1ff;
                                        int leftCount;
                                        if ((leftCount = leftSpawns[row] & 0xff) > 0 && leftNearest < 11224) {
                                            spawnSlot(true, leftCount);
                                        }
                                        int rightCount;
                                        if ((rightCount = rightSpawns[row] & 0xff) > 0 && rightNearest < 11224) {
                                            spawnSlot(false, rightCount);
                                        }
                                    }
                                }
                                // Racers below racerCount steer, plus one more slot when blockerSlot is
                                // set, blockerTimer is negative and that slot's object is between 0 and
                                // 11224.
                                int steered = racerCount + (blockerSlot > -1 && blockerTimer < 0 && objectDistances[blockerSlot] < 11224
                                        && objectDistances[blockerSlot] > 0 ? 1 : 0);
                                for (int racer = 0; racer < steered; racer++) {
                                    if (objectTypes[racer] != 7) {
                                        int nearest = -1;
                                        int nearestDistance = 100000000;
                                        for (int other = 0; other < 16; other++) {
                                            if (objectTypes[other] != 0 && objectTypes[other] != 7 && other != racer) {
                                                int dx;
                                                if ((dx = objectX[other] - objectX[racer]) < 0) {
                                                    dx = -dx;
                                                }
                                                int dy;
                                                // Only objects within 4096 sideways and no more than
                                                // 863 behind are considered.
                                                if (dx <= 4096 && (dy = objectDistances[other] - objectDistances[racer]) >= -863) {
                                                    if (dy < 0) {
                                                        dy = -dy;
                                                    }
                                                    int reach = 1536;
                                                    if (other == GameState.playerSlot) {
                                                        reach = segmentLengths[displayIndex];
                                                    }
                                                    if (dx < reach && dy < 863) {
                                                        // The player bumps a racer only when the racer is
                                                        // ahead of it. Other contacts halve the rear one's
                                                        // speed and timer, or both objects' when the other
                                                        // has objectOncoming set.
                                                        if (other == GameState.playerSlot && objectDistances[racer] > 0) {
                                                            updatePeak(false);
                                                            setSlotDirection(other, racer);
                                                        } else {
                                                            objectBumped[racer] = true;
                                                            objectBumped[other] = true;
                                                            if (!objectOncoming[other]) {
                                                                if (objectDistances[other] >= objectDistances[racer]) {
                                                                    objectForwardSpeed[racer] >>= 1;
                                                                    objectThrottle[racer] >>= 1;
                                                                } else {
                                                                    objectForwardSpeed[other] >>= 1;
                                                                    objectThrottle[other] >>= 1;
                                                                }
                                                            } else {
                                                                objectForwardSpeed[racer] >>= 1;
                                                                objectThrottle[racer] >>= 1;
                                                                objectForwardSpeed[other] >>= 1;
                                                                objectThrottle[other] >>= 1;
                                                            }
                                                        }
                                                    }
                                                    int distanceSq;
                                                    if ((distanceSq = dx * dx + dy * dy) < nearestDistance) {
                                                        nearestDistance = distanceSq;
                                                        nearest = other;
                                                    }
                                                }
                                            }
                                        }
                                        // A racer with another object within 5612 units of depth
                                        // moves aside, away from the outer edge past ±6144, and
                                        // skips curve correction this slice.
                                        if (!objectSteered[racer]) {
                                            if (nearest >= 0) {
                                                int dy;
                                                if ((dy = objectDistances[nearest] - objectDistances[racer]) < 0) {
                                                    dy = -dy;
                                                }
                                                if (dy < 5612) {
                                                    int ownX;
                                                    if ((ownX = objectX[racer]) > 6144) {
                                                        objectLateralSpeed[racer] -= dt;
                                                    } else if (ownX >= -6144 && objectX[nearest] > objectX[racer]) {
                                                        objectLateralSpeed[racer] -= dt;
                                                    } else {
                                                        objectLateralSpeed[racer] += dt;
                                                    }
                                                    objectSteered[racer] = true;
                                                    continue;
                                                }
                                            }
                                            int pull = objectPull[racer];
                                            int correction = 0;
                                            // Racers outside ±2048 drift back toward the centre at
                                            // half rate, except where the curve pull points
                                            // outward on their side, in which case their lean is
                                            // compared with the pull instead.
                                            if (pull < -8 && objectX[racer] < 0 || pull > 8 && objectX[racer] > 0) {
                                                int lean = (objectLateralSpeed[racer] << 3) / objectSteerLimit[racer];
                                                if (pull < 0 && lean < -pull) {
                                                    correction = dt;
                                                } else if (pull > 0 && lean > -pull) {
                                                    correction = -dt;
                                                }
                                            } else if (objectX[racer] < -2048) {
                                                correction = dt >> 1;
                                            } else if (objectX[racer] > 2048) {
                                                correction = -dt >> 1;
                                            }
                                            if (correction != 0) {
                                                objectLateralSpeed[racer] += correction;
                                                objectSteered[racer] = true;
                                            }
                                        }
                                    }
                                }
                                // While the race is on, playerRank counts racers at or ahead of
                                // the camera.
                                int behind = 0;
                                for (int racer = 0; racer < racerCount; racer++) {
                                    if (objectDistances[racer] < 0) {
                                        behind++;
                                    }
                                    if (objectTypes[racer] != 7) {
                                        // With channelCount 1, any racer within ±150 rows resets
                                        // aloneTimer. Otherwise racers are held within ±22448 of the
                                        // camera, twice the projection depth.
                                        if (channelCount == 1) {
                                            if (objectDistances[racer] >> 8 > -150 && objectDistances[racer] >> 8 < 150) {
                                                aloneTimer = 0;
                                            }
                                        } else if (objectDistances[racer] < -22448) {
                                            objectDistances[racer] = -22448;
                                        } else if (objectDistances[racer] > 22448) {
                                            objectDistances[racer] = 22448;
                                        }
                                        int position = GameState.cameraDepth + objectDistances[racer] >> 8;
                                        // Finish time is set once, as distance, when the racer's
                                        // row reaches finishRow; a negative finishRow
                                        // disables it.
                                        if (finishTimes[racer] == 0 && finishRow >= 0 && position >= finishRow) {
                                            finishTimes[racer] = distance;
                                        }
                                    }
                                }
                                if (!raceOver) {
                                    playerRank = racerCount - behind;
                                }
                                int anyNear = 0;
                                for (int racer = 0; racer < racerCount; racer++) {
                                    if (objectDistances[racer] < 21045) {
                                        anyNear = 1;
                                        break;
                                    }
                                }
                                // scrollOffset grows only with racers present, gameMode 0 and
                                // channelCount other than 1, and only while every racer is at
                                // least 21045 units ahead; any nearer racer resets it.
                                if (anyNear == 0 && racerCount > 0 && gameMode != 2 && channelCount != 1 && gameMode == 0) {
                                    scrollOffset += dt;
                                } else {
                                    scrollOffset = 0;
                                }
                                for (int obj = 0; obj < 16; obj++) {
                                    if (objectTypes[obj] != 0 && objectTypes[obj] != 7 && objectTypes[obj] != 2
                                            && (objectTypes[obj] != 8 || blockerSlot != -1 && objectDistances[blockerSlot] < 11224
                                                    && objectDistances[blockerSlot] > 0)) {
                                        // Lateral velocity is clamped to ±span. The move is
                                        // velocity*8*dt/span plus pull*dt/8; for example, velocity
                                        // equal to span with dt 15 gives 120 before pull. span
                                        // must be non-zero.
                                        int span = objectSteerLimit[obj];
                                        if (objectLateralSpeed[obj] < -span) {
                                            objectLateralSpeed[obj] = -span;
                                        } else if (objectLateralSpeed[obj] > span) {
                                            objectLateralSpeed[obj] = span;
                                        }
                                        int move = (objectLateralSpeed[obj] << 3) * dt / span + (objectPull[obj] * dt >> 3);
                                        objectDistances[obj] += objectForwardSpeed[obj] * dt >> 8;
                                        int newX = objectX[obj] + move;
                                        int row = GameState.cameraDepth + objectDistances[obj] >> 8 & 0x1ff;
                                        int lane = (newX >> 12) + 2;
                                        int rowFlags = trackRowFlags[row];
                                        // A move is kept if it stays in the same lane or the new
                                        // lane's bit is clear in this row; a blocked crossing
                                        // leaves x unchanged.
                                        if (newX >> 12 == objectX[obj] >> 12 || (rowFlags & 1 << lane + 13) == 0) {
                                            objectX[obj] = newX;
                                        }
                                        // x is bounded to ±6144, or ±2048 on 0x400000 rows. Types
                                        // below 3 stay on their own side: without objectOncoming
                                        // they are kept in 2048..maxX, with it in minX..-2048. The
                                        // inner limit is applied last.
                                        int minX = -6144;
                                        int maxX = 6144;
                                        if ((rowFlags & 0x400000) != 0) {
                                            minX += 4096;
                                            maxX -= 4096;
                                        }
                                        int atLeft = 0;
                                        int atRight = 0;
                                        if (objectTypes[obj] < 3) {
                                            if (!objectOncoming[obj]) {
                                                if (objectX[obj] > maxX) {
                                                    objectX[obj] = maxX;
                                                    atRight = 1;
                                                }
                                                if (objectX[obj] < 2048) {
                                                    objectX[obj] = 2048;
                                                    atLeft = 1;
                                                }
                                            } else {
                                                if (objectX[obj] < minX) {
                                                    objectX[obj] = minX;
                                                    atLeft = 1;
                                                }
                                                if (objectX[obj] > -2048) {
                                                    objectX[obj] = -2048;
                                                    atRight = 1;
                                                }
                                            }
                                        } else {
                                            if (objectX[obj] > maxX) {
                                                objectX[obj] = maxX;
                                                atRight = 1;
                                            }
                                            if (objectX[obj] < minX) {
                                                objectX[obj] = minX;
                                                atLeft = 1;
                                            }
                                        }
                                        // A lane 3 or lane 0 bit in the row also counts as a wall
                                        // at the full-width edge.
                                        if ((rowFlags & 0x10000) != 0 && maxX == 6144 && objectX[obj] >= maxX) {
                                            atRight = 1;
                                        } else if ((rowFlags & 0x2000) != 0 && minX == -6144 && objectX[obj] <= minX) {
                                            atLeft = 1;
                                        }
                                        // At a wall, velocity heading into it is pushed back by 2
                                        // per time unit.
                                        if (atLeft == 1) {
                                            if (objectLateralSpeed[obj] < 0) {
                                                objectLateralSpeed[obj] += dt << 1;
                                            }
                                        } else if (atRight == 1 && objectLateralSpeed[obj] > 0) {
                                            objectLateralSpeed[obj] -= dt << 1;
                                        }
                                        if (obj < racerCount) {
                                            int velocity = objectLateralSpeed[obj];
                                            int limit = objectSteerLimit[obj];
                                            // Velocity at its limit starts 1000 units of type 1
                                            // sprites, and a contact starts 1000 units of type 2
                                            // sprites. Both emit every 200 units of dustClock,
                                            // offset by obj*32 so racers do not all emit in the
                                            // same slice.
                                            if ((velocity == limit || velocity == -limit) && objectSkidTimer[obj] < 1000) {
                                                objectSkidTimer[obj] = 1000;
                                            }
                                            if (objectBumped[obj] && objectBumpTimer[obj] < 1000) {
                                                objectBumpTimer[obj] = 1000;
                                            }
                                            int clock;
                                            if (((clock = dustClock + (obj << 5)) - dt) / 200 != clock / 200) {
                                                if (objectSkidTimer[obj] > 0) {
                                                    spawnParticle((byte) 1, objectX[obj] - 768 + (nextRandom() & 0x7f), -(nextRandom() & 0xff),
                                                            objectDistances[obj] - (nextRandom() & 0x1ff), 0, -16);
                                                    spawnParticle((byte) 1, objectX[obj] + 768 - (nextRandom() & 0x7f), -(nextRandom() & 0xff),
                                                            objectDistances[obj] - (nextRandom() & 0x1ff), 0, -16);
                                                }
                                                if (objectBumpTimer[obj] > 0) {
                                                    spawnParticle((byte) 2, objectX[obj] - 768 + (nextRandom() & 0x7f),
                                                            -1024 + (nextRandom() & 0x1ff), objectDistances[obj] - (nextRandom() & 0x1ff),
                                                            -256 - (nextRandom() >>> 1 & 0xff), -512);
                                                    spawnParticle((byte) 2, objectX[obj] + 768 - (nextRandom() & 0x7f),
                                                            -1024 + (nextRandom() & 0x1ff), objectDistances[obj] - (nextRandom() & 0x1ff),
                                                            256 + (nextRandom() >>> 1 & 0xff), -512);
                                                }
                                            }
                                        }
                                        // Obstacles are checked from the object's row to 3452
                                        // units ahead. A hit needs the obstacle within ±72 of
                                        // x/32; it marks the obstacle -1 so it is hit only once,
                                        // and takes a sixth off speed and timer.
                                        int rowStart = GameState.cameraDepth + objectDistances[obj] >> 8;
                                        int rowEnd = GameState.cameraDepth + objectDistances[obj] + 3452 >> 8;
                                        for (; rowStart < rowEnd; rowStart++) {
                                            int obstacleRow = rowStart & 0x1ff;
                                            if (obstacleStates[obstacleRow] == 1) {
                                                int left = objectX[obj] - 2304 >> 5;
                                                int right = objectX[obj] + 2304 >> 5;
                                                if (left <= obstacleX[obstacleRow] && right >= obstacleX[obstacleRow]) {
                                                    obstacleStates[obstacleRow] = -1;
                                                    int impact;
                                                    if ((impact = objectForwardSpeed[obj] / 16) < 0) {
                                                        impact = -impact;
                                                    }
                                                    if (impact > 50) {
                                                        spawnParticle((byte) 6, obstacleX[obstacleRow] << 5, -256, objectDistances[obj],
                                                                (obstacleX[obstacleRow] - (objectX[obj] >> 5)) * impact, -512 - (impact << 2));
                                                    }
                                                    objectForwardSpeed[obj] -= objectForwardSpeed[obj] / 6;
                                                    if (objectForwardSpeed[obj] < 0) {
                                                        objectForwardSpeed[obj] = 0;
                                                    }
                                                    objectThrottle[obj] -= objectThrottle[obj] / 6;
                                                    if (objectThrottle[obj] < 0) {
                                                        objectThrottle[obj] = 0;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Sorted once per tick, after all slices.
                            sortSlots(0, 16);
                        }
                        // The camera moves only after racers have been simulated against the old
                        // depth.
                        GameState.cameraDepth += advance;
                        int playerWidth = segmentLengths[displayIndex];
                        // Edges are in row units where ±256 is the road edge; the player spans
                        // ±playerWidth/32 around playerX >> 8.
                        int centre = playerX >> 8;
                        int rightEdge = centre + (playerWidth >> 5);
                        int leftEdge = centre - (playerWidth >> 5);
                        contactFlags = 0;
                        // checkCollision only sets these flags, so they are cleared before both
                        // calls.
                        groundFlag = false;
                        climbFlag = false;
                        if (checkCollision(leftEdge, GameState.cameraDepth >> 8)) {
                            contactFlags |= leftContactBit;
                        }
                        if (checkCollision(rightEdge, GameState.cameraDepth >> 8)) {
                            contactFlags |= rightContactBit;
                        }
                        int playerRow = GameState.cameraDepth >> 8 & 0x1ff;
                        int playerRowFlags = trackRowFlags[playerRow];
                        int halfWidth = playerWidth >> 5;
                        // An edge that hits a snapping side moves the player so that edge sits on
                        // the road boundary: ±128 on 0x400000 rows and ±256 otherwise.
                        if ((playerRowFlags & 0x400000) != 0) {
                            if (groundFlag) {
                                playerX = halfWidth - 128 << 8;
                            } else if (climbFlag) {
                                playerX = 128 - halfWidth << 8;
                            }
                        } else if (groundFlag) {
                            playerX = halfWidth - 256 << 8;
                        } else if (climbFlag) {
                            playerX = 256 - halfWidth << 8;
                        }
                        // The player checks obstacles over 1726 units, half the racers' span. A
                        // hit takes a sixth off throttle and throttleLevel, and throws sprites only
                        // if last tick's speed was above 50.
                        int hitRow = GameState.cameraDepth >> 8;
                        int hitRowEnd = GameState.cameraDepth + 1726 >> 8;
                        int bodyWidth = segmentLengths[displayIndex];
                        for (; hitRow < hitRowEnd; hitRow++) {
                            int obstacleRow = hitRow & 0x1ff;
                            if (obstacleStates[obstacleRow] == 1) {
                                int left = playerX - (bodyWidth << 3) >> 8;
                                int right = playerX + (bodyWidth << 3) >> 8;
                                if (left <= obstacleX[obstacleRow] && right >= obstacleX[obstacleRow]) {
                                    obstacleStates[obstacleRow] = -1;
                                    if (lastSpeed > 50) {
                                        int impact = lastSpeed;
                                        spawnParticle((byte) 6, obstacleX[obstacleRow] << 5, -256, 3452,
                                                (obstacleX[obstacleRow] - (playerX >> 8)) * impact, -512 - (impact << 2));
                                    }
                                    if ((throttle -= throttle / 6) < 0) {
                                        throttle = 0;
                                    }
                                    if ((throttleLevel -= throttleLevel / 6) < 0) {
                                        throttleLevel = 0;
                                    }
                                }
                            }
                        }
                        // Beyond ±320 counts as contact whatever the row flags say.
                        if (leftEdge < -320) {
                            contactFlags |= leftContactBit;
                        } else if (rightEdge > 320) {
                            contactFlags |= rightContactBit;
                        }
                        // Top speed uses the lower grip of the two edges. While throttleLevel is
                        // above it, it drops by step*512, which shows up in throttle on the next
                        // tick.
                        int grip = getSlopeScale(playerRowFlags, leftEdge);
                        int rightGrip;
                        if ((rightGrip = getSlopeScale(playerRowFlags, rightEdge)) < grip) {
                            grip = rightGrip;
                        }
                        int topSpeed = throttleMax * grip >> 8;
                        if (throttleLevel > topSpeed) {
                            throttleLevel -= step << 9;
                        }
                        // Both sides touching pushes the player 32 per unit toward the centre,
                        // with steerInput set to 3/8 of steerLimit. One side touching pushes 16 per
                        // unit away from it. If the player is also steering into that side, steerInput
                        // is reversed at 2/3 with a magnitude of at least the bounce. For example,
                        // steerLimit 100 gives bounce 37; steerInput -30 becomes 37 and steerInput -99
                        // becomes 66.
                        int bounce = steerLimit * 3 >> 3;
                        if (contactFlags == (leftContactBit | rightContactBit)) {
                            updatePeak(true);
                            if (playerX < 0) {
                                steerInput = bounce;
                                playerX += step << 5;
                            } else {
                                steerInput = -bounce;
                                playerX -= step << 5;
                            }
                        } else if (contactFlags != 0) {
                            updatePeak(false);
                            if (contactFlags == leftContactBit) {
                                playerX += step << 4;
                            } else {
                                playerX -= step << 4;
                            }
                            if ((contactFlags & leftContactBit) != 0 && steerInput < 0 || (contactFlags & rightContactBit) != 0 && steerInput > 0) {
                                int rebound;
                                if ((rebound = -(steerInput << 1) / 3) < 0 && rebound > -bounce) {
                                    steerInput = -bounce;
                                } else if (rebound > 0 && rebound < bounce) {
                                    steerInput = bounce;
                                } else {
                                    steerInput = rebound;
                                }
                            }
                        }
                        int trackRow = GameState.cameraDepth >> 8;
                        // trackRows holds three bytes per segment, the first being the segment's
                        // length in rows as a signed byte. Only one boundary is crossed per tick,
                        // so one tick's advance must stay within a segment length. The table
                        // length must be a multiple of 3 or the wrap test never matches.
                        byte segmentLength = trackRows[trackRecord * 3];
                        int segmentEnd = segmentStart + segmentLength;
                        if (trackRow >= segmentEnd) {
                            segmentStart = segmentEnd;
                            if (++trackRecord == trackRows.length / 3) {
                                trackRecord = 0;
                                trackWrapped = true;
                            }
                            // load the segment two steps ahead of the current one
                            int index = trackRecord * 3;
                            // loadRow starts at the new segment's first row and adds its length
                            // and the next one's, giving the first row of the segment two ahead.
                            // index ends on that segment, wrapping at the end of the table.
                            int loadRow = segmentEnd;
                            for (int lookahead = 0; lookahead < 2; lookahead++) {
                                loadRow += trackRows[index];
                                index += 3;
                                if (index == trackRows.length) {
                                    index = 0;
                                }
                            }
                            decodeRow(loadRow, index);
                        }
                        // Passing finishRow marks the race over and stores raceTime as the
                        // best time if none is stored or it is smaller.
                        if (finishRow >= 0 && GameState.cameraDepth >> 8 > finishRow) {
                            raceOver = true;
                            if (bestTimes[currentLevel] == 0 || bestTimes[currentLevel] > raceTime) {
                                bestTimes[currentLevel] = raceTime;
                            }
                        }
                        int previousStatus = statusFlags;
                        statusFlags = 0;
                        // Bit 1 is set while powerKinds remains, powerCooldown has run out and no blockerSlot object
                        // is active in range. statusChanged is latched to 1 on any change and is
                        // not cleared here.
                        if (powerKinds > 0 && powerCooldown <= 0 && (blockerSlot == -1 || blockerTimer <= 0
                                && (objectDistances[blockerSlot] >= 11224 || objectDistances[blockerSlot] <= 0))) {
                            statusFlags |= 1;
                        }
                        if (previousStatus != statusFlags) {
                            statusChanged = 1;
                        }
                        // The backdrop scrolls by each crossed row's bend/16, with the far layer
                        // at half that. This walk relies on cameraDepth never decreasing. Only the
                        // near layer is wrapped into (-wrap, wrap).
                        int scrollRow = lastCameraPos >> 8;
                        int currentRow = GameState.cameraDepth >> 8;
                        for (; scrollRow != currentRow; scrollRow++) {
                            int bend = rowBends[scrollRow & 0x1ff] >> 4;
                            cameraPitch -= bend;
                            backdropFarX -= bend >> 1;
                        }
                        int wrap = horizonTileWidth << 8;
                        while (cameraPitch <= -wrap) {
                            cameraPitch += wrap;
                        }
                        while (cameraPitch >= wrap) {
                            cameraPitch -= wrap;
                        }
                        lastCameraPos = GameState.cameraDepth;
                        int meterStep = step;
                        if (gameMode != 2) {
                            trickClock += meterStep;
                            // Popups count down while their value >> 10 is not negative; starting
                            // at 113664 with rate 227, one lasts about 500 units.
                            for (int popup = 0; popup < 2; popup++) {
                                if (popupY[popup] >> 10 >= 0) {
                                    popupY[popup] -= popupSpeeds[popup] * meterStep;
                                }
                            }
                            // trickState 0 banks trickPoints/1024 into the next of the two popup
                            // slots after 1000 units. State 1 adds comboLevel*2500 per tick
                            // regardless of step, and raises comboLevel to at most 4 once
                            // trickClock passes comboLevel*3000. State 2 drains trickDrain per
                            // unit for 1000 units, then clears the points. State 3 does nothing.
                            switch (trickState) {
                                case 0:
                                    if (trickClock > 1000) {
                                        popupPoints[popupIndex] = trickPoints >> 10;
                                        trickTotal += popupPoints[popupIndex];
                                        if (popupPoints[popupIndex] > bestTrickPoints) {
                                            bestTrickPoints = popupPoints[popupIndex];
                                        }
                                        popupSpeeds[popupIndex] = 227;
                                        popupY[popupIndex] = 113664;
                                        popupIndex = (popupIndex + 1) % 2;
                                        trickState = 3;
                                    }
                                    break;
                                case 1:
                                    trickPoints += comboLevel * 50 * 50;
                                    if (comboLevel < 4 && trickClock > comboLevel * 3000) {
                                        comboLevel++;
                                    }
                                    break;
                                case 2:
                                    comboLevel = 1;
                                    if (trickClock < 1000) {
                                        trickPoints -= trickDrain * meterStep;
                                        break;
                                    }
                                    trickPoints = 0;
                                    trickState = 3;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        startCountdown -= step;
                    }
                    // project the road rows from near to far
                    int rowDepth = GameState.cameraDepth;
                    int scanDepth = GameState.cameraDepth;
                    int rowGap = 0;
                    int curveVelocity = 0;
                    int curveOffset = 0;
                    int totalBend = 0;
                    int width = GameState.baseWidth;
                    int horizon = 81664;
                    // Each pass projects one screen line, filling slots from 123 (nearest) down to
                    // 0 (farthest). The row gap grows by rowStepIncrement per line and depth
                    // advances by a quarter of it, so spacing widens with distance. With the
                    // default 6, the farthest line sits at the sum of (6i >> 2) for i up to 122,
                    // which is 11224 depth units (about 44 rows) past the camera. That is the same
                    // ahead limit the racer, spawn and status checks above compare against.
                    for (int line = 0; line < 124; line++) {
                        int slot = 124 - line - 1;
                        int bendSum = 0;
                        short rise = tileFlags[scanDepth >> 8 & 0x1ff];
                        // Walks the row ring one row (256 units) at a time up to this line's
                        // depth, summing the bend of every crossed row and keeping the rise of the
                        // last one. When no row is crossed, the rise is that of the current scan
                        // row.
                        for (; rowDepth > scanDepth; scanDepth += 256) {
                            int scanRow = scanDepth >> 8 & 0x1ff;
                            bendSum += rowBends[scanRow];
                            rise = tileFlags[scanRow];
                        }
                        depthIndices[slot] = rowDepth;
                        horizon -= rise;
                        rowScreenY[slot] = (short) (horizon >> 8);
                        totalBend += bendSum;
                        // Curve is integrated twice. The row bend looked up in curveTable becomes
                        // a velocity, the velocity accumulates into an offset, and offset >> 8
                        // shifts the line, so distant bends bow the road more.
                        curveVelocity += curveTable[bendSum >> 8 & 0xff];
                        int shift = (curveOffset += curveVelocity) >> 8;
                        // Camera sway shrinks as width grows: a line of width 0 takes the full
                        // lateral offset, and one of width 2048 takes none.
                        int sway = (256 - (width >> 3)) * (cameraLateral >> 8) >> 8;
                        // The road spans width/4 pixels centred on x 120 plus sway and curve
                        // shift. For example, width 640 puts the edges at 40 and 200 before
                        // shifting.
                        leftEdges[slot] = 120 - (width >> 3) + sway + shift;
                        rightEdges[slot] = leftEdges[slot] + (width >> 2);
                        heights[slot] = width;
                        amplitudes[slot] = width;
                        itemFrames[slot] = (short) (totalBend >> 12);
                        // Rows flagged 0x400000 are inset by width/16 on each side, matching the
                        // narrower range that checkCollision and the racer bounds use there.
                        if ((trackRowFlags[rowDepth >> 8 & 0x1ff] & 0x400000) != 0) {
                            leftEdges[slot] += width >> 4;
                            rightEdges[slot] -= width >> 4;
                            heights[slot] = width >> 1;
                        }
                        rowDepth += rowGap >> 2;
                        rowGap += rowStepIncrement;
                        width -= baseHeight;
                    }
                    // Runs only while initialized is false. Bands are 1603 units deep, giving 7
                    // bands across the 11224 projection depth, capped at 6.
                    if (!initialized) {
                        for (int slot = 0; slot < 124; slot++) {
                            int level;
                            if ((level = (depthIndices[slot] - GameState.cameraDepth) / 1603) > 6) {
                                level = 6;
                            }
                            itemFlags[slot] = (byte) level;
                        }
                        initialized = true;
                    }
                    return;
                }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                {
                    blinkCounter += n;
                    ItemList list = menuLists[0];
                    // The list is picked before the dialog sets confirmStep, so a scroll request
                    // in the same tick still goes to the first list.
                    if (confirmStep != 0) {
                        list = menuLists[1];
                    } else if (queueSize > 0) {
                        // Shows the first queued message. A queueIcons[0] of -1 or less adds the
                        // eventTable text and ": " as a prefix.
                        buildList(1, new String[]{new StringBuffer()
                                .append(queueIcons[0] > -1 ? ""
                                : new StringBuffer().append(SpriteCache.getText(eventTable[queueMessages[0]][0])).append(": ").toString())
                                .append(SpriteCache.getText(queueTexts[0])).toString()}, new short[]{queueIcons[0]}, true, null, false, null, null,
                                null, 2);
                        // Setting confirmStep keeps the message from being shown again on the next
                        // tick.
                        confirmStep = 1;
                        dequeueMessage();
                    }
                    // scrollStep is a one-shot scroll request: positive scrolls up, negative
                    // scrolls down, and it is then cleared.
                    if (scrollStep != 0) {
                        if (scrollStep > 0) {
                            list.scrollUp();
                        } else {
                            list.scrollDown();
                        }
                        scrollStep = 0;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Reports whether x at this row hits a side. Lane (x >> 7) + 2 maps -256..255 to 0..3, and
     * 0x400000 rows allow only lanes 1..2. Bits in 0x4000002, and with channelCount 1 also 0x14 on
     * the left or 0x28 on the right, hit and set groundFlag or climbFlag, which snap the player.
     * Bits in 0x1000550 and 0x2000aa0 hit without snapping.
     */
    private static final boolean checkCollision(int x, int row) {
        int rowFlags = trackRowFlags[row & 0x1ff];
        int lane = (x >> 7) + 2;
        int leftLane = 0;
        int rightLane = 3;
        if ((rowFlags & 0x400000) != 0) {
            leftLane++;
            rightLane--;
        }
        if (lane < leftLane) {
            if ((rowFlags & 0x4000002) != 0) {
                groundFlag = true;
                return true;
            }
            if (channelCount == 1 && (rowFlags & 0x14) != 0) {
                groundFlag = true;
                return true;
            }
            if ((rowFlags & 0x1000550) != 0) {
                return true;
            }
        }
        if (lane > rightLane) {
            if ((rowFlags & 0x4000002) != 0) {
                climbFlag = true;
                return true;
            }
            if (channelCount == 1 && (rowFlags & 0x28) != 0) {
                climbFlag = true;
                return true;
            }
            if ((rowFlags & 0x2000aa0) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Grip factor out of 256: 256 on the road, 192 in the outermost 64 units of a side flagged 4
     * (left) or 8 (right), and 128 off the road.
     */
    private static final int getSlopeScale(int rowFlags, int x) {
        if (x > -256 && x < 256) {
            if ((rowFlags & 4) != 0 && x > -256 && x < -192) {
                return 192;
            }
            if ((rowFlags & 8) != 0 && x < 256 && x > 192) {
                return 192;
            }
            return 256;
        }
        return 128;
    }

    /**
     * currentScreen selects the screen. 1 is the road view, 2 to 8 are menu screens, and any other
     * value paints black.
     */
    public final void paint(Graphics g) {
        switch (currentScreen) {
            case 1: {
                g.setClip(0, 0, 240, 320);
                // Both cursors only advance during the row loop, so they must restart at 0 on
                // every frame, or items and particles drawn earlier would be skipped.
                particleCursor = 0;
                itemCursor = 0;
                int skyHeight;
                // The sky is filled only when it has positive height. For example, horizonY 100
                // and horizonHeight 20 give 81 rows.
                if ((skyHeight = horizonY - horizonHeight + 1) > 0) {
                    switch (backdropIndex) {
                        case 0:
                            g.setColor(11972813);
                            break;
                        case 1:
                            g.setColor(11138815);
                            break;
                        case 2:
                            g.setColor(11969015);
                            break;
                        case 3:
                            g.setColor(1975174);
                            break;
                        case 4:
                            g.setColor(2434204);
                            break;
                        case 5:
                            g.setColor(4016003);
                            break;
                        default:
                            break;
                    }
                    g.fillRect(0, 0, 240, skyHeight);
                }
                if (channelCount != 1) {
                    g.setColor(7832643);
                } else {
                    g.setColor(0);
                }
                // The ground starts at the horizon or at the first row, whichever is higher, so no
                // gap is left under the sky. Rows are then painted over it.
                int groundTop = horizonY;
                if (rowScreenY[0] < groundTop) {
                    groundTop = rowScreenY[0];
                }
                g.fillRect(0, groundTop, 240, 320 - groundTop);
                // When the first row is not ahead of the camera, only sky and ground are painted.
                // The horizon, the rows, the foreground, the signs and the label are all skipped.
                if (depthIndices[0] - cameraDepth > 0) {
                    // depthIndices hold 8 fractional bits. Shifting by 8 gives the segment, and &
                    // 0x1ff wraps it into the 512-entry track arrays; 0x12345 gives segment 0x123.
                    int nearFlags = trackRowFlags[depthIndices[0] >> 8 & 0x1ff];
                    boolean darkenWall = false;
                    // This reads as tunnel flag, or (flag 2 with currentLevel outside 4..7),
                    // because && binds tighter than ||.
                    if ((nearFlags & 0x4000000) != 0 || (nearFlags & 2) != 0 && (currentLevel < 4 || currentLevel >= 8)) {
                        darkenWall = true;
                    }
                    // horizon strip
                    g.setClip(0, 0, 240, groundTop);
                    // Two extra tiles on each count and a start half a strip left of centre keep
                    // the screen covered while cameraPitch shifts the strip. Width 64 gives 5, so
                    // 7 tiles are drawn from 192 pixels left of centerX.
                    int tileCount = 240 / horizonTileWidth + 2;
                    int centerX = 120 + (cameraPitch >> 8);
                    int tileX = centerX - horizonTileWidth * (tileCount + 1 >> 1);
                    for (int tile = 0; tile < tileCount + 2; tile++) {
                        SpriteCache.drawObject(tileX, horizonY, horizonSprites[backdropIndex], g);
                        tileX += horizonTileWidth;
                    }
                    g.setClip(0, 0, 240, 320);
                    // 11224 is the full depth range used by the item scaling below, so the first
                    // row accepts items up to the far end.
                    int prevDepth = 11224;
                    int prevIndex = -1;
                    int gateOpen = 0;
                    int lastRowY = -1;
                    // -1 and -1000 mark that no earlier post exists this frame. Without this
                    // reset, rails would be drawn from last frame's post positions.
                    lastRailPoints[1] = -1;
                    lastRailPoints[3] = -1;
                    lastBarPoints[1] = -1;
                    lastBarPoints[3] = -1;
                    lastBarPoints[5] = -1;
                    lastBarPoints[7] = -1;
                    lastGatePoints[1] = -1000;
                    lastGatePoints[3] = -1000;
                    lastGatePoints[5] = -1000;
                    lastGatePoints[7] = -1000;
                    // road rows, drawn from the far end towards the camera
                    for (int row = 0; row < 124; row++) {
                        // Road edges are shifted by the camera's lateral position, which has 8
                        // fractional bits.
                        int left = leftEdges[row] - (cameraLateral >> 8);
                        int right = rightEdges[row] - (cameraLateral >> 8);
                        int depth = depthIndices[row] - cameraDepth;
                        int worldIdx = depthIndices[row] >> 8 & 0x1ff;
                        // Collapsed rows draw nothing, but prevIndex and prevDepth still advance
                        // at the end of the loop.
                        if (left < right) {
                            int scale = amplitudes[row];
                            short rowY = rowScreenY[row];
                            byte frame = itemFlags[row];
                            // The surface fill below is heights>>2 wide, so this is the middle of
                            // the road.
                            int center = left + (heights[row] >> 3);
                            int fog;
                            // Fog grows by one every two rows and is capped at 64. Row 0 gives 16,
                            // and row 96 onward gives 64.
                            if ((fog = row + 32 >> 1) > 64) {
                                fog = 64;
                            }
                            int flags = trackRowFlags[worldIdx];
                            // Each entry halves the row scale, with a floor of 1 so later sizes
                            // never reach 0. Scale 300 gives 300, 150, 75, 37, 18, 9, 4, 2, 1, 1.
                            for (int k = 0; k < 10; k++) {
                                scaledSizes[k] = scale >> k;
                                if (scaledSizes[k] < 1) {
                                    scaledSizes[k] = 1;
                                }
                            }
                            // The road surface is painted only when a row lies at least one
                            // scanline below the last painted one. Rows that share a scanline or
                            // fall behind a crest skip the surface but still draw their objects.
                            if (lastRowY < rowY) {
                                lastRowY = rowY + 1 - 1;
                                if ((flags & 1) != 0) {
                                    if ((endMarkers[worldIdx] & 1) != 0) {
                                        g.setColor(tintColor(fog, 1579032));
                                    } else {
                                        g.setColor(tintColor(fog, 2631720));
                                    }
                                    g.fillRect(0, rowY, 240, 1);
                                }
                                if ((flags & 0x40) == 0 && (flags & 0x80) == 0) {
                                    if ((flags & 2) != 0) {
                                        g.setColor(tintColor(fog, paleStripeColors[worldIdx & 0xf]));
                                    } else if (channelCount != 1) {
                                        // worldIdx & 3 below 2 switches the shade every two
                                        // segments. worldIdx & 0xb keeps paleColors indices within 0
                                        // to 11.
                                        if ((worldIdx & 3) < 2) {
                                            g.setColor(tintColor(fog, paleColors[worldIdx & 0xb]));
                                        } else {
                                            g.setColor(tintColor(fog, paleColors[worldIdx & 0xb]));
                                        }
                                    } else if ((worldIdx & 3) < 2) {
                                        g.setColor(tintColor(fog, 4348516));
                                    } else {
                                        g.setColor(tintColor(fog, 3883862));
                                    }
                                } else {
                                    g.setColor(tintColor(fog, paleColors[worldIdx & 0xb]));
                                }
                                g.fillRect(left, rowY, heights[row] >> 2, 1);
                                if ((flags & 0x800000) != 0) {
                                    // checkered line
                                    g.setColor(tintColor(fog, 16777215));
                                    g.fillRect(left, rowY, right - left, 1);
                                    // Y is kept with 8 fractional bits. Two lines of 10 cells
                                    // alternate their starting colour to form the checker.
                                    int checkY = rowY - scaledSizes[4] << 8;
                                    for (int line = 0; line < 2; line++) {
                                        int checkX = left << 8;
                                        for (int cell = 0; cell < 10; cell++) {
                                            if (line == 0 && (cell & 1) == 0 || line == 1 && (cell & 1) == 1) {
                                                g.setColor(tintColor(fog, 16777215));
                                            } else {
                                                g.setColor(0);
                                            }
                                            g.fillRect(checkX >> 8, checkY >> 8, (right - left) / 10, scaledSizes[6] / 2);
                                            // Stepping in fixed point keeps rounding from building
                                            // up across the row. A width of 95 steps 9.5 pixels
                                            // per cell.
                                            checkX += (right - left << 8) / 10;
                                        }
                                        checkY += scale << 1;
                                    }
                                }
                                if (channelCount != 1) {
                                    if ((flags & 4) != 0) {
                                        g.setColor(tintColor(fog, 12309210));
                                        g.fillRect(left, rowY, scale >> 5, 1);
                                    }
                                    if ((flags & 8) != 0) {
                                        g.setColor(tintColor(fog, 12309210));
                                        g.fillRect(right - (scale >> 5), rowY, scale >> 5, 1);
                                    }
                                }
                            }
                            if (channelCount == 1) {
                                // With the single-channel palette, the area beside the road down
                                // to the screen bottom is filled wherever the next nearer row's
                                // edge lies further in.
                                if (left > 0 && (flags & 4) != 0 && row + 1 < 124) {
                                    int nextLeft = leftEdges[row + 1] - (cameraLateral >> 8);
                                    if (left < nextLeft) {
                                        g.setColor(tintColor(fog, 0));
                                        g.fillRect(left, rowY, nextLeft - left, 320 - rowY);
                                    }
                                }
                                if (right < 240 && (flags & 8) != 0 && row + 1 < 124) {
                                    int nextRight = rightEdges[row + 1] - (cameraLateral >> 8);
                                    if (right > nextRight) {
                                        g.setColor(tintColor(fog, 0));
                                        g.fillRect(nextRight, rowY, right - nextRight, 320 - rowY);
                                    }
                                }
                            }
                            byte effect;
                            // Several rows can map to one segment. Per-segment decorations use
                            // prevIndex so they are drawn once, on the farthest row of that
                            // segment. An effect of -1 means none.
                            if (worldIdx != prevIndex && (effect = obstacleStates[worldIdx]) != -1) {
                                int effectX = (scale * obstacleX[worldIdx] >> 11) + center;
                                if (objectSprites[effect] == null) {
                                    switch (effect) {
                                        case 0:
                                            g.setColor(0);
                                            g.fillRect(effectX - scaledSizes[7], rowY, scaledSizes[6], 1);
                                            break;
                                        case 1:
                                            g.setColor(16723984);
                                            g.fillRect(effectX - scaledSizes[7], rowY - scaledSizes[6], scaledSizes[7], scaledSizes[6]);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    short sprite;
                                    // A negative sprite entry means nothing is drawn for this
                                    // frame.
                                    if ((sprite = objectSprites[effect][frame]) >= 0) {
                                        SpriteCache.drawObject(effectX, rowY, sprite, g);
                                    }
                                }
                            }
                            // Roadside objects are drawn only on a side whose edge is inside the
                            // screen.
                            if (left > 0) {
                                if ((flags & 0x20000000) != 0 && (worldIdx & 0xf) == 9 && prevIndex != worldIdx) {
                                    drawStack(left - scaledSizes[4], rowY - scaledSizes[4], scaledSizes[1], scaledSizes[4] / 3, fog, frame, g);
                                }
                                if ((flags & 0x40000) != 0 && (worldIdx & 7) == 5 && prevIndex != worldIdx) {
                                    int hazardFrame;
                                    // The right side uses 3 minus the value, so it mirrors the
                                    // left, and both are capped at 2. hazardSprites hold 7 entries
                                    // per hazard frame, one for each itemFlags frame.
                                    if ((hazardFrame = mapOffsets[worldIdx] & 3) > 2) {
                                        hazardFrame = 2;
                                    }
                                    SpriteCache.drawObject(left - scaledSizes[5], rowY, hazardSprites[hazardFrame * 7 + frame], g);
                                }
                                if (channelCount != 1) {
                                    if ((flags & 0x8000000) != 0) {
                                        g.setColor(8948042);
                                        drawFaces(g, row, worldIdx, frame, 3, 134217728, 0, 6);
                                    }
                                    if ((flags & 0x10) != 0) {
                                        g.setColor(11185277);
                                        drawFaces(g, row, worldIdx, frame, 5, 16, 0, 0);
                                    }
                                }
                                if ((flags & 2) != 0) {
                                    drawColumn(0, row, worldIdx, left, right, flags, fog, darkenWall, g, 2);
                                }
                                if ((flags & 0x4000000) != 0) {
                                    g.setColor(tintColor(fog, 5263440));
                                    drawStepBars(g, row, 3, 5, 6, 16, 67108864, 0);
                                }
                            }
                            if (right < 240) {
                                if ((flags & 0x40000000) != 0 && (worldIdx & 0xf) == 9 && prevIndex != worldIdx) {
                                    drawStack(right + scaledSizes[4], rowY - scaledSizes[4], scaledSizes[1], scaledSizes[4] / 3, fog, frame, g);
                                }
                                if ((flags & 0x80000) != 0 && (worldIdx & 7) == 5 && prevIndex != worldIdx) {
                                    int hazardFrame;
                                    if ((hazardFrame = 3 - (mapOffsets[worldIdx] & 3)) > 2) {
                                        hazardFrame = 2;
                                    }
                                    SpriteCache.drawObject(right + scaledSizes[5], rowY, hazardSprites[hazardFrame * 7 + frame], g);
                                }
                                if (channelCount != 1) {
                                    if ((flags & 0x10000000) != 0) {
                                        g.setColor(8948042);
                                        drawFaces(g, row, worldIdx, frame, 3, 268435456, 1, 9);
                                    }
                                    if ((flags & 0x20) != 0) {
                                        g.setColor(11185277);
                                        drawFaces(g, row, worldIdx, frame, 5, 32, 1, 3);
                                    }
                                }
                                if ((flags & 2) != 0) {
                                    drawColumn(1, row, worldIdx, left, right, flags, fog, darkenWall, g, 2);
                                }
                                if ((flags & 0x4000000) != 0) {
                                    g.setColor(tintColor(fog, 5263440));
                                    drawStepBars(g, row, 3, 5, 6, 16, 67108864, 1);
                                }
                            }
                            if ((flags & 2) != 0) {
                                drawColumn(2, row, worldIdx, left, right, flags, fog, darkenWall, g, 2);
                            }
                            if ((flags & 0x80) != 0 && (worldIdx & 0xf) == 0 && prevIndex != worldIdx) {
                                drawMirroredMarks(left, right, 128, fog, rowY, g);
                            }
                            if ((flags & 0x40) != 0 && (worldIdx & 0xf) == 0 && prevIndex != worldIdx) {
                                drawMirroredMarks(left, right, 64, fog, rowY, g);
                            }
                            if ((flags & 0x200) != 0 && prevIndex != worldIdx) {
                                drawSegmentBars(left, right, 512, fog, rowY, frame, g);
                            }
                            if ((flags & 0x100) != 0 && prevIndex != worldIdx) {
                                drawSegmentBars(left, right, 256, fog, rowY, frame, g);
                            }
                            if (0 != 0) {
                                int drawn = 0;
                                int step;
                                if ((step = (depthIndices[row] >> 8) % 50) % 5 == 0) {
                                    int stage = step / 5;
                                    g.setColor(tintColor(fog, 10575711));
                                    if (stage == 0) {
                                        gateOpen = 1;
                                        drawStepBars(g, row, 1, 2, 7, 16, 0, 0);
                                        drawStepBars(g, row, 1, 2, 7, 16, 0, 1);
                                    } else if (prevIndex != worldIdx) {
                                        int postWidth = scaledSizes[8];
                                        int postHeight = curve[stage - 1] * scaledSizes[2] >> 8;
                                        g.fillRect(left - postWidth, rowY - postHeight, postWidth, postHeight);
                                        g.fillRect(right, rowY - postHeight, postWidth, postHeight);
                                        gatePoints[0] = left - (postWidth >> 1);
                                        gatePoints[1] = rowY - postHeight + postWidth;
                                        gatePoints[2] = right + (postWidth >> 1);
                                        gatePoints[3] = rowY - scaledSizes[8];
                                        drawn = 1;
                                    }
                                } else if (gateOpen == 1) {
                                    int postWidth = scaledSizes[7];
                                    int postHeight = scaledSizes[2];
                                    g.setColor(tintColor(fog, 10575711));
                                    gateOpen = 0;
                                    drawStepBars(g, row, 1, 2, 7, 16, 0, 0);
                                    drawStepBars(g, row, 1, 2, 7, 16, 0, 1);
                                    int barHeight = scaledSizes[5];
                                    int barY = rowY - postHeight;
                                    g.fillRect(left - postWidth, barY, (postWidth << 1) + (heights[row] >> 2), barHeight);
                                    int nextBarY = barY + (barHeight << 1);
                                    g.fillRect(left - postWidth, nextBarY, (postWidth << 1) + (heights[row] >> 2), barHeight);
                                    g.fillRect(left - postWidth, nextBarY + (barHeight << 1), (postWidth << 1) + (heights[row] >> 2),
                                            barHeight);
                                    gatePoints[0] = left - (postWidth >> 1);
                                    gatePoints[1] = rowY - postHeight + postWidth;
                                    gatePoints[2] = right + (postWidth >> 1);
                                    gatePoints[3] = rowY - postWidth;
                                    drawn = 1;
                                }
                                if (drawn == 1) {
                                    if (lastGatePoints[1] > -1000) {
                                        g.drawLine(gatePoints[0], gatePoints[1], lastGatePoints[0], lastGatePoints[1]);
                                        g.drawLine(gatePoints[2], gatePoints[1], lastGatePoints[2], lastGatePoints[1]);
                                        g.drawLine(gatePoints[0], gatePoints[3], lastGatePoints[0], lastGatePoints[3]);
                                        g.drawLine(gatePoints[2], gatePoints[3], lastGatePoints[2], lastGatePoints[3]);
                                    }
                                    lastGatePoints[0] = gatePoints[0];
                                    lastGatePoints[1] = gatePoints[1];
                                    lastGatePoints[2] = gatePoints[2];
                                    lastGatePoints[3] = gatePoints[3];
                                }
                            }
                            // fence posts, joined to the previous post by a rail
                            if ((flags & 0x400) != 0 && (worldIdx & 3) == 1 && prevIndex != worldIdx) {
                                int postWidth = scaledSizes[9];
                                int postHeight = scaledSizes[7];
                                if (channelCount == 1 && (worldIdx & 0xf) == 1) {
                                    postHeight = scaledSizes[6] - scaledSizes[8];
                                    postWidth = scaledSizes[8];
                                }
                                if (channelCount == 1) {
                                    g.setColor(tintColor(fog, 8336896));
                                } else {
                                    g.setColor(tintColor(fog, 6316128));
                                }
                                // The farthest-side post is not drawn on the last row, but the
                                // rail still connects.
                                if (row < 123) {
                                    g.fillRect(left - postWidth, rowY - postHeight, postWidth, postHeight);
                                }
                                int railX = left - (postWidth >> 1);
                                int railY = rowY - scaledSizes[7];
                                if (lastRailPoints[1] >= 0) {
                                    g.drawLine(railX, railY, lastRailPoints[0], lastRailPoints[1]);
                                }
                                lastRailPoints[0] = railX;
                                lastRailPoints[1] = railY;
                            }
                            if ((flags & 0x800) != 0 && (worldIdx & 3) == 1 && prevIndex != worldIdx) {
                                int postWidth = scaledSizes[9];
                                int postHeight = scaledSizes[7];
                                if (channelCount == 1 && (worldIdx & 0xf) == 1) {
                                    postHeight = scaledSizes[6] - scaledSizes[8];
                                    postWidth = scaledSizes[8];
                                }
                                if (channelCount == 1) {
                                    g.setColor(tintColor(fog, 8336896));
                                } else {
                                    g.setColor(tintColor(fog, 6316128));
                                }
                                g.fillRect(right, rowY - postHeight, postWidth, postHeight);
                                int railX = right + (postWidth >> 1);
                                int railY = rowY - scaledSizes[7];
                                if (lastRailPoints[3] >= 0) {
                                    g.drawLine(railX, railY, lastRailPoints[2], lastRailPoints[3]);
                                }
                                lastRailPoints[2] = railX;
                                lastRailPoints[3] = railY;
                            }
                            if ((flags & 0x1000000) != 0 && (worldIdx & 7) == 3 && prevIndex != worldIdx) {
                                drawConnectedBars(left, right, 16777216, fog, rowY, g);
                            }
                            if ((flags & 0x2000000) != 0 && (worldIdx & 7) == 3 && prevIndex != worldIdx) {
                                drawConnectedBars(left, right, 33554432, fog, rowY, g);
                            }
                            // The ceiling band lies 3/32 of the scale above the row and is
                            // scale>>7 thick. When the next row is also tunnel, only the part of
                            // this band below the next row's band is filled.
                            if ((flags & 0x4000000) != 0) {
                                // tunnel ceiling
                                if (darkenWall) {
                                    int wallHeight = amplitudes[row] * 3 >> 5;
                                    g.setColor(0);
                                    g.fillRect(left, rowY - wallHeight, right - left, wallHeight);
                                }
                                g.setColor(tintColor(fog, 6316128));
                                int tunnelFlag = 67108864;
                                int next = row;
                                short ceilingY = rowScreenY[next];
                                int ceilingScale = amplitudes[next];
                                int ceilingHeight = ceilingScale >> 7;
                                int ceilingTop = ceilingY - (ceilingScale * 3 >> 5);
                                int tunnelEnds;
                                if (++next < 124 && (trackRowFlags[depthIndices[next] >> 8 & 0x1ff] & tunnelFlag) != 0) {
                                    int nextScale = amplitudes[next];
                                    short nextY = rowScreenY[next];
                                    int nextHeight = nextScale >> 7;
                                    int nextTop = nextY - (nextScale * 3 >> 5);
                                    int bottom = ceilingTop + ceilingHeight;
                                    int nextBottom = nextTop + nextHeight;
                                    if (bottom > nextBottom) {
                                        int gap = bottom - nextBottom;
                                        g.fillRect(0, bottom - gap, 240, gap);
                                    }
                                    tunnelEnds = 0;
                                } else {
                                    g.fillRect(0, ceilingTop, 240, ceilingHeight);
                                    tunnelEnds = 1;
                                }
                                // A row whose nearer neighbour is not tunnel is the tunnel mouth.
                                // There the full band is drawn and the sign is added.
                                if (tunnelEnds == 1 && row < 123) {
                                    // striped sign at the tunnel mouth
                                    int signHeight = scaledSizes[6];
                                    int signWidth = scaledSizes[1];
                                    int signX = center + ((cellOffset >> 8) * scaledSizes[0] >> 8);
                                    int signY = rowY - (scaledSizes[0] * 3 >> 5) - signHeight;
                                    g.setColor(tintColor(fog, 3158064));
                                    g.fillRect(signX, signY, signWidth, signHeight);
                                    g.setColor(16776960);
                                    int stripeWidth = scaledSizes[7];
                                    int stripeHeight = signHeight - scaledSizes[7];
                                    int spacing = scaledSizes[7];
                                    int stripeY = signY + scaledSizes[8];
                                    int stripeX = signX + (spacing << 1);
                                    // Each of the 5 groups has stripes of width 1, 1, 2, 1, 1
                                    // times stripeWidth, followed by an extra double gap.
                                    for (int n = 0; n < 5; n++) {
                                        g.fillRect(stripeX, stripeY, stripeWidth, stripeHeight);
                                        int secondX = stripeX + (stripeWidth + spacing);
                                        g.fillRect(secondX, stripeY, stripeWidth, stripeHeight);
                                        int thirdX = secondX + (stripeWidth + spacing);
                                        g.fillRect(thirdX, stripeY, stripeWidth << 1, stripeHeight);
                                        int fourthX = thirdX + ((stripeWidth << 1) + spacing);
                                        g.fillRect(fourthX, stripeY, stripeWidth, stripeHeight);
                                        int fifthX = fourthX + (stripeWidth + spacing);
                                        g.fillRect(fifthX, stripeY, stripeWidth, stripeHeight);
                                        stripeX = fifthX + (stripeWidth + spacing) + (spacing << 1);
                                    }
                                }
                            }
                            // cars and other items between this row and the previous one
                            int itemScale = scaledSizes[0];
                            short segmentAngle = itemFrames[row];
                            int cursor;
                            // Items are consumed in list order while rows run from far to near, so
                            // objectOrder must list items from far to near. An item farther
                            // than prevDepth is passed over and not drawn this frame. The loop
                            // stops at the first item nearer than this row and resumes there on
                            // the next row. Types 0 and 2 are always skipped. The list holds 16
                            // entries.
                            for (cursor = itemCursor; cursor < 16; cursor++) {
                                byte item = objectOrder[cursor];
                                byte type = objectTypes[item];
                                extendedRendering = false;
                                if (type != 0 && type != 2) {
                                    if (type == 1 && objectOncoming[item]) {
                                        extendedRendering = true;
                                    }
                                    if ((itemDepth = objectDistances[item]) <= prevDepth) {
                                        if (itemDepth < depth) {
                                            break;
                                        }
                                        backgroundX = center + (objectX[item] * itemScale >> 16);
                                        backgroundY = rowY;
                                        currentPalette = typePalettes[objectTypes[item]];
                                        // baseY is the depth band, 0 to frameScale-1, for itemDepth
                                        // 1 to 11224. For example, frameScale 8 and depth 5612 give
                                        // 8*5611/11224 = 3.
                                        baseY = frameScale * (itemDepth - 1) / 11224;
                                        int partIndex = 7 * (currentPalette + (objectOncoming[item] ? 1 : 0)) + 7 * (itemDepth - 1) / 11224;
                                        blendWeight = fadeLevel - (itemDepth - 1 - baseY * fadeLevel);
                                        frameGroups = 3;
                                        int frontRow = 0;
                                        if (currentPalette == highlightRow && objectOncoming[item]) {
                                            frontRow = 4;
                                        }
                                        int widthRow = baseY + 2 * frameScale;
                                        int halfWidth = (boundXFrom[widthRow][0] & 0xff)
                                                + blendWeight * ((boundXTo[widthRow][0] & 0xff) - (boundXFrom[widthRow][0] & 0xff)) / fadeLevel << 1;
                                        byte imageIndex;
                                        // The item is drawn only when its extent overlaps the
                                        // screen and its type has a shadow image, that is, a
                                        // non-negative index.
                                        if (backgroundX - halfWidth < 240 && backgroundX + halfWidth > 0 && (imageIndex = paletteImageIndex[currentPalette]) >= 0) {
                                            backgroundImage = frameImages[imageIndex];
                                            currentRotation = segmentAngle;
                                            currentRotation = (segmentAngle + objectLateralSpeed[item] * 90 / objectSteerLimit[item]) << 1;
                                            if (objectDistances[item] < 5612) {
                                                // Items in the nearer half of the depth range lean
                                                // further the more they sit to the side of the
                                                // player car. At depth 0 with a lateral difference
                                                // of 4096 this adds 90. The clamp below keeps the
                                                // result within ±90.
                                                int drift = (int) (90L * (11224 - objectDistances[item]) * (objectX[item] - objectX[playerSlot]) / 11224 >> 12);
                                                currentRotation += drift;
                                            }
                                            if (objectOncoming[item]) {
                                                currentRotation = -currentRotation;
                                            }
                                            if (currentRotation < -90) {
                                                currentRotation = -90;
                                            } else if (currentRotation > 90) {
                                                currentRotation = 90;
                                            }
                                            flipMode = 0;
                                            fadeTarget = 0;
                                            anchorX = null;
                                            // Beyond 35 either way the side view is built. gravity
                                            // shrinks and the sideways shift grows with both
                                            // nearness and angle. At itemDepth 1 and angle 90,
                                            // gravity is 0 and the shift is 10. Negative angles
                                            // draw parts 0, 4, 3; positive angles draw parts 1, 5,
                                            // 2.
                                            if (Math.abs(currentRotation) > 35) {
                                                lastKey = 5 * (11224 - (itemDepth - 1)) * (90 - Math.abs(currentRotation)) / 90 / 11224;
                                                int shift = 10 * (11224 - (itemDepth - 1)) * Math.abs(currentRotation) / 90 / 11224;
                                                backgroundX += currentRotation > 0 ? -shift : shift;
                                                int side;
                                                // flipMode is set between the part calls, so the
                                                // last drawFrameParts call and drawSpriteGroup see 2
                                                // or 1, while the first two see 0.
                                                if ((side = currentRotation < 0 ? 0 : 1) == 0) {
                                                    drawFrameParts(g, (byte) side, side * frameScale + baseY, currentRotation, true);
                                                    drawFrameParts(g, (byte) 4, 4 * frameScale + baseY, 0, true);
                                                    flipMode = 2;
                                                    drawFrameParts(g, (byte) 3, baseY + (frontRow + 3) * frameScale, 0, true);
                                                    // The sprite group is skipped for currentRowIndex.
                                                    if (currentPalette != currentRowIndex) {
                                                        drawSpriteGroup(g, partFrames[partIndex], 1 * frameScale + baseY, 0 * frameScale + baseY,
                                                                Math.abs(currentRotation));
                                                    }
                                                } else {
                                                    drawFrameParts(g, (byte) side, side * frameScale + baseY, currentRotation, false);
                                                    drawFrameParts(g, (byte) 5, 5 * frameScale + baseY, 0, false);
                                                    flipMode = 1;
                                                    drawFrameParts(g, (byte) 2, baseY + (frontRow + 2) * frameScale, 0, false);
                                                    if (currentPalette != currentRowIndex) {
                                                        drawSpriteGroup(g, partFrames[partIndex], 1 * frameScale + baseY, 2 * frameScale + baseY,
                                                                Math.abs(currentRotation));
                                                    }
                                                }
                                            } else {
                                                drawFrameParts(g, (byte) 2, baseY + 2 * frameScale, 0, true);
                                                drawFrameParts(g, (byte) 3, baseY + 3 * frameScale, 0, true);
                                                if (currentPalette != currentRowIndex) {
                                                    drawSpriteGroup(g, partFrames[partIndex], 1 * frameScale + baseY, -1, 0);
                                                }
                                            }
                                            // The clip is reset to the full screen after each
                                            // drawn item, so later rows and items start unclipped.
                                            g.setClip(0, 0, 240, 320);
                                        }
                                    }
                                }
                            }
                            itemCursor = cursor;
                            // particles between this row and the previous one
                            int particleScale = scaledSizes[0] >> 4;
                            int particle = particleCursor;
                            int sizeStep;
                            // Depth falls into three size steps of 3741, so 8000 gives 2.
                            if ((sizeStep = depth / 3741) > 2) {
                                sizeStep = 2;
                            }
                            int smokeShade;
                            // Shade rises as prevDepth falls and is clamped to 0 to 255. prevDepth
                            // 4000 gives 131, and 0 gives 255.
                            if ((smokeShade = 8192 - prevDepth >> 5) < 0) {
                                smokeShade = 0;
                            }
                            if (smokeShade > 255) {
                                smokeShade = 255;
                            }
                            // Same windowing as the items: particleOrder must run from far to
                            // near, and a particle is drawn in the first row whose depth is at or
                            // below its own.
                            for (; particle < particleCount; particle++) {
                                int p = particleOrder[particle] & 0xff;
                                if (particleDepth[p] <= prevDepth) {
                                    if (particleDepth[p] < depth) {
                                        break;
                                    }
                                    int px;
                                    int py;
                                    if (particleTypes[p] == 5) {
                                        int spread;
                                        // Type 5 particles are hidden until the row scale outgrows
                                        // half of trailOffset.
                                        if ((spread = (particleScale << 4) - (trailOffset >> 1)) <= 0) {
                                            continue;
                                        }
                                        int spreadScale = spread >> 3;
                                        px = center + (particleX[p] * spreadScale >> 12) + ((playerX >> 3) * particleScale >> 12);
                                        py = rowY + (particleY[p] * spreadScale >> 12);
                                    } else {
                                        px = center + (particleX[p] * particleScale >> 12);
                                        py = rowY + (particleY[p] * particleScale >> 12);
                                    }
                                    switch (particleTypes[p]) {
                                        case 1:
                                        case 4: {
                                            // particleLife runs 0 to 4096, which maps to
                                            // fade 0 to 6. The fallback square is grey 96 down to
                                            // 16, with its size shrinking with both fade and
                                            // distance.
                                            int fade = particleLife[p] * 6 >> 12;
                                            if (smokeSprites != null) {
                                                short sprite;
                                                if ((sprite = smokeSprites[sizeStep + fade]) >= 0) {
                                                    SpriteCache.drawObject(px, py, sprite, g);
                                                }
                                                break;
                                            }
                                            int grey = ((4096 - particleLife[p]) * 80 >> 12) + 16;
                                            g.setColor(grey, grey, grey);
                                            int size = (7 - fade) * (3 - sizeStep);
                                            g.fillRect(px - (size >> 1), py - (size >> 1), size, size);
                                            break;
                                        }
                                        case 2:
                                        case 3: {
                                            // Odd particles shift one bit more, so their streaks
                                            // are half as long.
                                            int shift = 14 + (p & 1);
                                            int dx = -particleSpeedX[p] * particleScale >> shift;
                                            int dy = -particleSpeedY[p] * particleScale >> shift;
                                            int bright = particleLife[p] >> 2;
                                            g.setColor(bright, bright, 0);
                                            g.drawLine(px, py, px + dx, py + dy);
                                            break;
                                        }
                                        case 5: {
                                            // For type 5, the previous fields hold last frame's
                                            // screen position, and a value at or below -5000 means
                                            // none yet. The streak covers half the way back to it.
                                            int oldX = particleSpeedX[p];
                                            int oldY = particleSpeedY[p];
                                            particleSpeedX[p] = px;
                                            particleSpeedY[p] = py;
                                            if (oldX > -5000) {
                                                int dx = oldX - px;
                                                int dy = oldY - py;
                                                g.setColor(smokeShade, smokeShade, smokeShade);
                                                g.drawLine(px, py, px + (dx >> 1), py + (dy >> 1));
                                            }
                                            break;
                                        }
                                        case 6: {
                                            short sprite;
                                            if ((sprite = roadSprites[frame]) >= 0) {
                                                SpriteCache.drawObject(px, py, sprite, g);
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            }
                            particleCursor = particle;
                            // Cleared after the first visible row, so only that row gets the black
                            // band under a tunnel ceiling.
                            darkenWall = false;
                        }
                        // This runs whether or not row 122 is visible. The car is painted before
                        // row 123 and the foreground, so those draw over it.
                        if (row == 122) {
                            // player car, leaning towards the steering direction
                            int targetFrame;
                            if (dragStep == 0) {
                                // The steer range is split into five bands of 2*steerLimit/5,
                                // giving frames 1 to 5. With steerLimit 500 the thresholds are
                                // -300, -100, 100 and 300: steerInput -400 gives 1, 0 gives 3 and
                                // 400 gives 5.
                                int band = (steerLimit << 1) / 5;
                                int threshold = -steerLimit + band;
                                targetFrame = 1;
                                for (; targetFrame < 5 && steerInput >= threshold; threshold += band, targetFrame++) {}
                            } else if (dragStep == 3) {
                                targetFrame = 0;
                            } else {
                                targetFrame = 6;
                            }
                            int carFrame;
                            // The pose moves one frame per render towards the target, so leaning
                            // changes gradually.
                            if ((carFrame = steerFrame) < targetFrame) {
                                carFrame++;
                            } else if (carFrame > targetFrame) {
                                carFrame--;
                            }
                            steerFrame = carFrame;
                            int carX = 120;
                            int carY = 320;
                            carY -= 10;
                            if (shake > 0) {
                                // range is at least 1, so the modulo never divides by zero.
                                // shake 768 gives range 4.
                                int range = (shake >> 8) + 1;
                                carX = 120 + nextRandom() % range;
                                carY = 310 + nextRandom() % range;
                            }
                            SpriteCache.drawObject(carX, carY, carSprites[selectedCar][carFrame], g);
                            // overlaySprites hold 6 entries per car frame: two parts of 3
                            // animation frames each, with the second part 3 entries on.
                            int overlay = carFrame * 6;
                            short[] offsets = overlayOffsets[selectedCar];
                            if (throttleLevel > 0) {
                                // The period is at least 100 while throttleMax is not below
                                // throttleLevel; a span of 204800 gives 200. distance / period % 3
                                // then cycles through the three frames.
                                int period = (throttleMax - throttleLevel >> 11) + 100;
                                overlay += distance / period % 3;
                            }
                            for (int part = 0; part < 2; part++) {
                                short sprite;
                                if ((sprite = overlaySprites[overlay]) >= 0) {
                                    short offset;
                                    // offsets hold two entries per car frame, one for each overlay
                                    // part.
                                    SpriteCache.drawObject(carX - SpriteCache.readValue(offset = offsets[(carFrame << 1) + part], 2),
                                            carY - SpriteCache.readValue(offset, 3), sprite, g);
                                }
                                overlay += 3;
                            }
                        }
                        prevIndex = worldIdx;
                        prevDepth = depth;
                    }
                    drawHud(g);
                    // bend warning sign for the road ahead
                    if (startCountdown <= 0 && (finishRow < 0 || cameraDepth >> 8 < finishRow)) {
                        int aheadIdx = cameraDepth + 11224 + 5612 >> 8;
                        int bend;
                        // Bends beyond ±2000 get a sign, and beyond ±4000 a stronger one.
                        if ((bend = rowBends[aheadIdx & 0x1ff]) < -2000 || bend > 2000) {
                            int sign;
                            if (bend < -4000) {
                                sign = 851;
                            } else if (bend < -2000) {
                                sign = 850;
                            } else if (bend > 4000) {
                                sign = 857;
                            } else {
                                sign = 856;
                            }
                            SpriteCache.drawObject(120, 80, sign, g);
                        }
                    }
                    if (startCountdown > 0) {
                        // Each banner covers 501 ticks of startCountdown, so countdownBanners must reach
                        // startCountdown/501.
                        int banner = startCountdown / 501;
                        drawCenteredSprite(120, 160, countdownBanners[banner], g);
                    }
                    drawLabel(g, true, true, -1, -1);
                }
                break;
            }
            case 2: {
                clearScreen(g);
                drawInfoPanel(g);
                drawTitleBar(g);
                drawUpgradeBars(g, upgradeLevels, true);
                drawArrows(g);
                drawHint(g, -1, true);
                drawLabel(g, true, true, 11, 6);
                break;
            }
            case 3: {
                clearScreen(g);
                drawInfoPanel(g);
                drawTitleBar(g);
                byte[] bars = defaultUpgrades[selectedCar];
                // Record bars replace the defaults only with option 3 or gameMode 2, and only if
                // any entry is positive.
                if (carUnlocked[3] || gameMode == 2) {
                    for (int k = 0; k < carUpgrades[selectedCar].length; k++) {
                        if (carUpgrades[selectedCar][k] > 0) {
                            bars = carUpgrades[selectedCar];
                            break;
                        }
                    }
                }
                drawUpgradeBars(g, bars, false);
                drawArrows(g);
                drawHint(g, -1, false);
                drawLabel(g, true, true, 11, 6);
                break;
            }
            case 4: {
                clearScreen(g);
                drawTitleBar(g);
                drawList(0, g);
                drawLabel(g, true, true, 11, 6);
                break;
            }
            case 5: {
                // With confirmStep 0 this screen draws nothing and switches state at once: to 7
                // once levelsWon reaches the level count with playerRank 0, otherwise to 2, or to 0
                // when gameMode is not 0.
                if (confirmStep == 0) {
                    if (gameMode == 0) {
                        if (playerRank == 0) {
                            if (levelsWon < Engine.levelIds.length) {
                                changeState((byte) 2, false, false);
                                break;
                            } else {
                                changeState((byte) 7, false, false);
                                break;
                            }
                        } else {
                            changeState((byte) 2, false, false);
                            break;
                        }
                    } else {
                        changeState((byte) 0, true, true);
                        break;
                    }
                }
                clearScreen(g);
                drawTitleBar(g);
                drawList(0, g);
                drawLabel(g, true, true, 11, 6);
                break;
            }
            case 6: {
                clearScreen(g);
                drawTitleBar(g);
                drawLabel(g, true, true, 11, 6);
                break;
            }
            case 7: {
                clearScreen(g);
                drawTitleBar(g);
                SpriteCache.drawObject(120, panelTop, 63, g);
                drawLabel(g, true, true, 11, 6);
                break;
            }
            case 8: {
                clearScreen(g);
                drawTitleBar(g);
                // This centres a 160-pixel panel between panelTop and the footer, for example 40
                // + (280 - 40 - 160) / 2 = 80.
                int panelY = panelTop + (getSoftKeyBarTop() - panelTop - 160 >> 1);
                g.setClip(0, panelTop, 240, getSoftKeyBarTop() - panelTop);
                SpriteCache.drawObject(120, panelY, 623, g);
                for (int line = 0; line < menuSprites[currentLevel].length; line++) {
                    // the last sprite blinks
                    if (line < menuSprites[currentLevel].length - 1 || (blinkCounter >> 9) % 2 == 1) {
                        SpriteCache.drawObject(120, panelY, menuSprites[currentLevel][line], g);
                    }
                }
                drawLabel(g, true, true, 11, 6);
                break;
            }
            default:
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                break;
        }
        // The confirmation menu is overlaid on every screen except 0 and 1.
        if (currentScreen != 1 && currentScreen != 0 && confirmStep != 0) {
            drawList(1, g);
        } else if (currentScreen == 1) {
            return;
        }
    }

    /**
     * Centres the sprite on (x, y) using values 0 and 1 as width and height, then shifts it by
     * values 2 and 3.
     */
    private static void drawCenteredSprite(int x, int y, int spriteId, Graphics g){
        int w = SpriteCache.readValue(spriteId, 0);
        int h = SpriteCache.readValue(spriteId, 1);
        SpriteCache.drawObject(x-(w>>1)+SpriteCache.readValue(spriteId,2),
                            y-(h>>1)+SpriteCache.readValue(spriteId,3), spriteId, g);
    }

    /**
     * Scales each RGB channel by factor/64 and drops alpha, so 64 keeps the colour and 32 halves
     * it (0x70 at 32 gives 0x38). A channel stays within 0..255 only while factor is at most 64.
     */
    private final static int tintColor(int factor, int color){
        return (((color>>>16)&0xFF)*factor>>6)<<16|(((color>>>8)&0xFF)*factor>>6)<<8|(((color>>>0)&0xFF)*factor>>6);
    }

    private final static void drawConnectedBars(int x1, int x2, int flags, int shade, int baseY, Graphics g){
        int barW = scaledSizes[9];
        int barH = scaledSizes[3]-scaledSizes[6];
        int capW = scaledSizes[6];
        int capH = scaledSizes[9];
        g.setColor(tintColor(shade, 0x707070));
        // Flag bit 0x1000000 selects the left edge x1; otherwise the bar hangs off the right edge
        // x2.
        if((flags&0x1000000)!=0) {
            // left
            g.fillRect(x1-barW, baseY-barH, barW, barH);
            g.fillRect(x1-(barW>>1)-(capW>>1),baseY-barH+capH,capW,capH);
            int px=x1-(barW>>1)-(capW>>1)+capH, py=baseY-barH+capH;
            // A negative stored y means there is no previous point, so no line is drawn. Each call
            // then records its point, so the next call joins to it. Slots 0..3 serve the left side
            // and 4..7 the right.
            if(lastBarPoints[1]>=0) g.drawLine(px,py, lastBarPoints[0], lastBarPoints[1]);
            lastBarPoints[0]=px;lastBarPoints[1]=py;
            int qx=x1-(barW>>1)+(capW>>1)-capH;
            if(lastBarPoints[3]>=0) g.drawLine(qx,py, lastBarPoints[2], lastBarPoints[3]);
            lastBarPoints[2]=qx;lastBarPoints[3]=py;
        } else {
            // right
            g.fillRect(x2,baseY-barH,barW,barH);
            g.fillRect(x2+(barW>>1)-(capW>>1),baseY-barH+capH,capW,capH);
            int px=x2+(barW>>1)-(capW>>1)+capH, py=baseY-barH+capH;
            if(lastBarPoints[5]>=0) g.drawLine(px,py, lastBarPoints[4], lastBarPoints[5]);
            lastBarPoints[4]=px;lastBarPoints[5]=py;
            int qx=x2+(barW>>1)+(capW>>1)-capH;
            if(lastBarPoints[7]>=0) g.drawLine(qx,py, lastBarPoints[6], lastBarPoints[7]);
            lastBarPoints[6]=qx;lastBarPoints[7]=py;
        }
    }

    /**
     * The two white marks sit a quarter of capW either side of the bar centre, so both sides are
     * drawn mirrored.
     */
    private final static void drawMirroredMarks(int x1, int x2, int flags, int shade, int baseY, Graphics g){
        int barW = scaledSizes[8];
        int barH = scaledSizes[3]-scaledSizes[5];
        int capW = scaledSizes[5];
        int capH = scaledSizes[8];
        int markW = scaledSizes[6];
        int markH = scaledSizes[8];
        g.setColor(tintColor(shade, 0x707070));
        if((flags&0x40)!=0) {
            int centerX=x1-scaledSizes[8];
            // left
            g.fillRect(centerX-barW, baseY-barH, barW, barH);
            g.fillRect(centerX-(barW>>1)-(capW>>1),baseY-barH-(capH>>1),capW,capH);
            g.setColor(0xffffff);
            g.fillRect(centerX-(barW>>1)-(capW>>2)-(markW>>1)-(markW>>2),baseY-barH-(capH>>1)+(markH>>1),markW,markH);
            g.fillRect(centerX-(barW>>1)+(capW>>2)-(markW>>1)+(markW>>2),baseY-barH-(capH>>1)+(markH>>1),markW,markH);
        } else {
            int centerX=x2+scaledSizes[8];
            // right
            g.fillRect(centerX,baseY-barH,barW,barH);
            g.fillRect(centerX+(barW>>1)-(capW>>1),baseY-barH-(capH>>1),capW,capH);
            g.setColor(0xffffff);
            g.fillRect(centerX+(barW>>1)-(capW>>2)-(markW>>1)-(markW>>2),baseY-barH-(capH>>1)+(markH>>1),markW,markH);
            g.fillRect(centerX+(barW>>1)+(capW>>2)-(markW>>1)+(markW>>2),baseY-barH-(capH>>1)+(markH>>1),markW,markH);
        }
    }

    private final static void drawSegmentBars(int x1, int x2, int flags, int shade, int baseY, int idx, Graphics g){
        int barW = scaledSizes[8];
        int barH = scaledSizes[3]-scaledSizes[5];
        int slant = scaledSizes[4];
        int capH = scaledSizes[8];
        int markW = scaledSizes[7];
        int markH = scaledSizes[5];
        g.setColor(tintColor(shade, 0x707070));
        if((flags&0x100)!=0) {
            g.fillRect(x1-barW,baseY-barH,barW,barH);
            g.fillRect(x1-barW,baseY-barH,slant,capH);
            g.setColor(tintColor(shade, 0x202020));
            g.fillRect(x1-barW+slant-markW-(markW>>2),baseY-barH-(markH>>1),markW,markH);
        } else {
            g.fillRect(x2,baseY-barH,barW,barH);
            g.fillRect(x2+barW-slant,baseY-barH,slant,capH);
            g.setColor(tintColor(shade, 0x202020));
            g.fillRect(x2+barW-slant+(markW>>2),baseY-barH-(markH>>1),markW,markH);
            // up to three piece sprites stacked below the mark, y kept in quarter pixels
            int y = (baseY-barH-(markH>>1)<<2)+markH;
            int x = x2+barW-slant+(markW>>2)+(markW>>1);
            for (int k=0;k<3;k++){
                short code;
                // Codes are laid out in rows of seven, one row per stacked slot. A negative code
                // leaves that slot empty.
                if((code=pieceCodes[0+k*7+idx])>=0) SpriteCache.drawObject(x, y>>2, code, g);
                y+=markH;
            }
        }
    }

    private final static void drawColumn(int kind, int column, int flags, int x1, int x2, int flagsHi, int shade, boolean erase, Graphics g, int extra){
        short top = rowScreenY[column];
        int rows = 2;
        // Flag bit 0x400000 raises the shadow to three rows instead of two.
        if((flagsHi&0x400000)!=0) rows = 3;
        // The dark backing is cleared only in the low band (currentLevel below 4) and the high
        // band (8 and up).
        if(erase&&(((currentLevel)<(4))||((currentLevel)>=(8)))) {
            int mul=3;
            int shift=5;
            if((currentLevel)>=(8)) {
                mul=1;
                shift=3;
            }
            // Height is amp*3/32 in the low band and amp/8 in the high band, e.g. amp 320 gives 30
            // or 40.
            int h = amplitudes[column]*mul>>shift;
            g.setColor(0);
            g.fillRect(x1,top-h,x2-x1,h);
        }
        // The low nibble of flags picks the base colour, so blueStripeColors needs at least 16 entries.
        // Nibble 11 also adds the white highlight below.
        g.setColor(tintColor(shade, blueStripeColors[flags&0xf]));
        if(kind==0) {
            if(((currentLevel)<(4))) {
                drawStepBars(g, column, 3, 5, 6, 16, 2, 0);
            } else if(((currentLevel)<(8))) {
                drawStepBars(g, column, 1, 5, 6, 16, 2, 0);
                if((flags&0xf)==11) {
                    int gapX = scaledSizes[1]-scaledSizes[4];
                    int y = (top<<4)-gapX>>4;
                    int h = gapX>>4;
                    g.setColor(0xffffff);
                    // scaledSizes here are in 1/16 pixel, so x is scaled up by 16, offset, then
                    // scaled back.
                    int x = ((x1)<<(4))-scaledSizes[2]>>(4);
                    // Keeps the highlight at least one pixel wide when the metrics round to zero.
                    int w; if((w=scaledSizes[2]+scaledSizes[5]>>(4))<=0)w=1;
                    g.fillRect(x,y,w,h);
                }
            } else {
                drawStepBars(g, column, 1, 3, 6, 16, 2, 0);
                if((flags&0xf)==11) {
                    int gapX = (scaledSizes[0]<<1)-scaledSizes[5];
                    int y = (top<<4)-gapX>>4;
                    int h = gapX>>4;
                    g.setColor(0xffffff);
                    int x = ((x1)<<(4))-scaledSizes[2]>>(4);
                    int w; if((w=scaledSizes[2]+scaledSizes[5]>>(4))<=0)w=1;
                    g.fillRect(x,y,w,h);
                }
            }
        } else if(kind==1) {
            if(((currentLevel)<(4))) {
                drawStepBars(g, column, 3, 5, 6, 16, 2, 1);
            } else if(((currentLevel)<(8))) {
                drawStepBars(g, column, 1, 5, 6, 16, 2, 1);
                if((flags&0xf)==11) {
                    int gapX = scaledSizes[1]-scaledSizes[4];
                    int y = (top<<4)-gapX>>4;
                    int h = gapX>>4;
                    g.setColor(0xffffff);
                    int x = ((x2)<<(4))-scaledSizes[5]>>(4);
                    int w; if((w=scaledSizes[2]+scaledSizes[5]>>(4))<=0)w=1;
                    g.fillRect(x,y,w,h);
                }
            } else {
                drawStepBars(g, column, 1, 3, 6, 16, 2, 1);
                if((flags&0xf)==11) {
                    int gapX = (scaledSizes[0]<<1)-scaledSizes[5];
                    int y = (top<<4)-gapX>>4;
                    int h = gapX>>4;
                    g.setColor(0xffffff);
                    int x = ((x2)<<(4))-scaledSizes[5]>>(4);
                    int w; if((w=scaledSizes[2]+scaledSizes[5]>>(4))<=0)w=1;
                    g.fillRect(x,y,w,h);
                }
            }
        } else {
            if(((currentLevel)<(4))) {
                drawShadow(g, column, 6, rows, 3, 5, 16, 2);
                if((flags&0xf)==11) {
                    int x = ((x1+(heights[column]>>3))<<(4))-scaledSizes[0]>>(4);
                    int y = ((top<<3)-scaledSizes[2]*3+scaledSizes[3])>>(3);
                    g.setColor(0xffffff);
                    g.fillRect(x,y,scaledSizes[3],scaledSizes[7]);
                }
            } else if(((currentLevel)>=(8))) {
                drawShadow(g, column, 6, rows, 1, 3, 16, 2);
            }
        }
    }

    private final static void drawStepBars(Graphics g, int index, int mul, int shift, int shift2, int spare, int mask, int mode){
        int amp;
        short top = rowScreenY[index];
        // With mul 3, shift 5 and shift2 6, amp 640 gives a bar 60 high and 10 wide.
        int barH = (amp=amplitudes[index])*mul>>shift;
        int barW = amp>>shift2;
        int y = top-barH;
        // cameraLateral is in 1/256 pixel, and every column is shifted left by it.
        int x = -(cameraLateral>>(8));
        switch(mode){
            case 0:x+=leftEdges[index]-(amp>>(16))-barW;break;
            case 1:x+=rightEdges[index]+(amp>>(16));break;
            case 2:x+=leftEdges[index]+(amplitudes[index]>>(3))-(amplitudes[index]>>(7));break;
        }
        // when the next column is flagged with the mask, draw only the parts not covered by it
        if(++index<124&&(trackRowFlags[depthIndices[index]>>(8)&0x1ff]&mask)!=0) {
            int nextAmp = amplitudes[index];
            int nextTop = rowScreenY[index];
            int nextH = nextAmp*mul>>shift;
            int nextW = nextAmp>>shift2;
            int nextY = nextTop-nextH;
            int nextX = -(cameraLateral>>(8));
            switch(mode){
                case 0:nextX+=leftEdges[index]-(nextAmp>>(16))-nextW;break;
                case 1:nextX+=rightEdges[index]+(nextAmp>>(16));break;
                case 2:nextX+=leftEdges[index]+(amplitudes[index]>>(3))-(amplitudes[index]>>(7));break;
            }
            // Strip of this bar above the next column's top.
            if(y < nextY)
                g.fillRect(x,y,barW,nextY-y);
            // Only one side strip is drawn: the overhang past the next column's right edge when
            // this bar starts at or after it, otherwise the part left of it at full height.
            if(x >= nextX) {
                if(x+barW>nextX+nextW)
                    g.fillRect(nextX+nextW,y,x+barW-(nextX+nextW),barH);
            } else {
                g.fillRect(x,y,nextX-x,barH);
            }
        } else {
            g.fillRect(x,y,barW,barH);
        }
    }

    /**
     * Draws the slice at index slice. When the next slice is covered by the given
     * mask, only the part left uncovered is filled in a darker tint; otherwise
     * the whole face is filled and its details are drawn on top.
     */
    private static final void drawFaces(Graphics g, int slice, int cell, int frame, int pushShift, int coverMask, int side, int styleShift) {
        int faceHeight;
        int faceWidth;
        int amplitude = amplitudes[slice];
        int rowY = rowScreenY[slice];
        // Three style bits taken from effectParams[cell] at shift styleShift set the face size. With
        // amplitude 1024, style 0 is 96 high by 64 wide, styles 1, 2 and 4 are 64 by 64, style 3
        // is 64 by 80, style 5 is 128 by 80, and styles 6 and 7 are 128 by 64.
        switch ((effectParams[cell] >> styleShift) & 7) {
            case 0:
            default:
                faceHeight = (amplitude >> 3) - (amplitude >> 5);
                faceWidth = (amplitude >> 4);
                break;
            case 1:
            case 2:
                faceHeight = (amplitude >> 4);
                faceWidth = (amplitude >> 4);
                break;
            case 3:
                faceHeight = (amplitude >> 4);
                faceWidth = (amplitude >> 4) + (amplitude >> 6);
                break;
            case 4:
                faceHeight = (amplitude >> 4);
                faceWidth = (amplitude >> 4);
                break;
            case 5:
                faceHeight = (amplitude >> 3);
                faceWidth = (amplitude >> 4) + (amplitude >> 6);
                break;
            case 6:
            case 7:
                faceHeight = (amplitude >> 3);
                faceWidth = (amplitude >> 4);
                break;
        }
        int faceTop = rowY - faceHeight;
        // cameraLateral carries 8 fractional bits, so only its whole part moves the screen x.
        int faceX = -(cameraLateral >> 8);
        // Side 0 puts the face left of leftEdges, pushed out by amplitude >> pushShift plus its own
        // width. Side 1 puts it right of rightEdges by the same push. Any other side leaves x at the
        // camera offset alone.
        switch (side) {
            case 0:
                faceX = (faceX + (leftEdges[slice] - (amplitude >> pushShift))) - faceWidth;
                break;
            case 1:
                faceX += rightEdges[slice] + (amplitude >> pushShift);
                break;
        }
        // The face is drawn in full when this is the last slice, or when the next slice's cell has
        // none of the bits in mask coverMask. That cell index is depthIndices >> 8 masked to 0..511.
        // Otherwise the next slice covers this one, and only the uncovered margin is filled.
        if (slice + 1 >= 124 || (trackRowFlags[(depthIndices[slice + 1] >> 8) & 511] & coverMask) == 0) {
            // This fill uses whatever colour the caller set. The fallback helpers below change the
            // colour, so the caller has to set it again before the next slice.
            g.fillRect(faceX, faceTop, faceWidth, faceHeight);
            // Theme row for every texture table and for the fallback colours. currentLevel values
            // 0 to 3 share theme 0, and 4 to 7 share theme 1.
            int theme = currentLevel >> 2;
            if (slice + 1 < 124) {
                int detailBits = mapOffsets[cell];
                // Detail positions are kept in sixteenths of a pixel and shifted right by 4 only
                // when drawn, so offsets built from the amplitude keep their fraction until then.
                // For amplitude 1024, amplitude >> 2 is 256 sixteenths, which is 16 pixels.
                int faceX16 = faceX << 4;
                int faceTop16 = faceTop << 4;
                // Detail bits come from mapOffsets[cell] and are read from the lowest bit up, so the
                // order of the draws below decides what each bit means. Moving one draw changes
                // the meaning of every later bit. Style 0 reads one face bit, a second face bit,
                // one bar bit, a cap bit, a back bit and a back-texture bit.
                switch ((effectParams[cell] >> styleShift) & 7) {
                    case 0:
                        int i18 = 4 + (detailBits & 1);
                        int i19 = detailBits >> 1;
                        int i20 = faceX16 + (amplitude >> 2) + (amplitude >> 5);
                        int i21 = faceTop16 + (amplitude >> 2) + (amplitude >> 5);
                        // A null table or a negative entry means there is no sprite for that slot,
                        // and a plain rectangle is drawn instead.
                        if (faceTextures != null && faceTextures[theme][i18][frame] >= 0) {
                            SpriteCache.drawObject(i20 >> 4, i21 >> 4, faceTextures[theme][i18][frame], g);
                        } else {
                            drawPillar(i20 >> 4, i21 >> 4, amplitude, g);
                        }
                        int i22 = i21 + (amplitude >> 1);
                        int i23 = 4 + (i19 & 1);
                        int i24 = i19 >> 1;
                        if (faceTextures != null && faceTextures[theme][i23][frame] >= 0) {
                            SpriteCache.drawObject(i20 >> 4, i22 >> 4, faceTextures[theme][i23][frame], g);
                        } else {
                            drawPillar(i20 >> 4, i22 >> 4, amplitude, g);
                        }
                        if (edgeTextures != null && edgeTextures[theme][0][frame] >= 0) {
                            short s = edgeTextures[theme][0][frame];
                            // Edge marks sit at three fifths of the face width. The three calls
                            // place them near the top, near the bottom and at the middle.
                            int i25 = faceX16 + (((faceWidth << 4) * 3) / 5);
                            SpriteCache.drawObject(i25 >> 4, (faceTop16 + (amplitude >> 2) + (amplitude >> 4)) >> 4, s, g);
                            SpriteCache.drawObject(i25 >> 4, ((faceTop16 + (faceHeight << 4)) - (amplitude >> 2) - (amplitude >> 4)) >> 4, s, g);
                            SpriteCache.drawObject(i25 >> 4, (faceTop16 + (faceHeight << 3)) >> 4, s, g);
                        }
                        int i26 = (faceX16 + (faceWidth << 4)) - (amplitude >> 3);
                        int i27 = faceTop16 + (amplitude >> 2) + (amplitude >> 5);
                        if (blockCodes != null && blockCodes[theme][3][frame] >= 0) {
                            SpriteCache.drawObject(i26 >> 4, i27 >> 4, blockCodes[theme][3][frame], g);
                        } else {
                            drawBar(i26 >> 4, i27 >> 4, 3, amplitude, g);
                        }
                        int i28 = i27 + (amplitude >> 1);
                        int i29 = i24 & 1;
                        int i30 = i24 >> 1;
                        if (blockCodes != null && blockCodes[theme][i29][frame] >= 0) {
                            SpriteCache.drawObject(i26 >> 4, i28 >> 4, blockCodes[theme][i29][frame], g);
                        } else {
                            drawBar(i26 >> 4, i28 >> 4, i29, amplitude, g);
                        }
                        int i31 = i30 & 1;
                        int i32 = i30 >> 1;
                        // A clear bit draws the cap and a set bit skips it.
                        if (i31 == 0) {
                            int i33 = faceX16 + (faceWidth << 3);
                            if (capTextures != null && capTextures[theme][frame] >= 0) {
                                SpriteCache.drawObject(i33 >> 4, faceTop16 >> 4, capTextures[theme][frame], g);
                            } else {
                                drawDot(i33 >> 4, faceTop16 >> 4, amplitude, g);
                            }
                        }
                        int i34 = i32 & 1;
                        int i35 = i32 >> 1;
                        // A clear bit draws a back stripe outside the face: past its right edge on
                        // side 0, or just left of it on side 1. The bit after it picks back
                        // texture 0 or 1.
                        if (i34 == 0) {
                            if (side == 0) {
                                faceX16 = ((faceX16 + (faceWidth << 4)) + (faceWidth >> 1));
                            } else {
                                faceX16 -= faceWidth >> 1;
                            }
                            int i36 = faceTop16 + (faceHeight << 3);
                            if (backTextures != null && backTextures[theme][i35 & 1][frame] >= 0) {
                                SpriteCache.drawObject(faceX16 >> 4, i36 >> 4, backTextures[theme][i35 & 1][frame], g);
                                return;
                            } else {
                                drawStripe(faceX16 >> 4, i36 >> 4, amplitude, g);
                                return;
                            }
                        }
                        return;
                    case 1:
                    case 2:
                        // Styles 1 and 2 use one face bit, two edge marks, one bar bit and then a
                        // cap bit.
                        int i37 = 4 + (detailBits & 1);
                        int i38 = detailBits >> 1;
                        int i39 = faceX16 + (amplitude >> 2) + (amplitude >> 5);
                        int i40 = faceTop16 + (amplitude >> 2) + (amplitude >> 5);
                        if (faceTextures != null && faceTextures[theme][i37][frame] >= 0) {
                            SpriteCache.drawObject(i39 >> 4, i40 >> 4, faceTextures[theme][i37][frame], g);
                        } else {
                            drawPillar(i39 >> 4, i40 >> 4, amplitude, g);
                        }
                        if (edgeTextures != null && edgeTextures[theme][0][frame] >= 0) {
                            short s2 = edgeTextures[theme][0][frame];
                            int i41 = faceX16 + (((faceWidth << 4) * 3) / 5);
                            SpriteCache.drawObject(i41 >> 4, (faceTop16 + (amplitude >> 2) + (amplitude >> 4)) >> 4, s2, g);
                            SpriteCache.drawObject(i41 >> 4, ((faceTop16 + (faceHeight << 4)) - (amplitude >> 2) - (amplitude >> 4)) >> 4, s2, g);
                        }
                        int i42 = i38 & 1;
                        int i43 = i38 >> 1;
                        int i44 = (faceX16 + (faceWidth << 4)) - (amplitude >> 3);
                        int i45 = faceTop16 + (amplitude >> 2) + (amplitude >> 5);
                        if (blockCodes != null && blockCodes[theme][i42][frame] >= 0) {
                            SpriteCache.drawObject(i44 >> 4, i45 >> 4, blockCodes[theme][i42][frame], g);
                        } else {
                            drawBar(i44 >> 4, i45 >> 4, i42, amplitude, g);
                        }
                        int i46 = i43 & 1;
                        if (i46 == 0) {
                            int i48 = faceX16 + (faceWidth << 3);
                            if (capTextures != null && capTextures[theme][frame] >= 0) {
                                SpriteCache.drawObject(i48 >> 4, faceTop16 >> 4, capTextures[theme][frame], g);
                                return;
                            } else {
                                drawDot(i48 >> 4, faceTop16 >> 4, amplitude, g);
                                return;
                            }
                        }
                        return;
                    case 3:
                        int i51 = faceX16 + (amplitude >> 2) + (amplitude >> 5);
                        int i52 = faceTop16 + (amplitude >> 2);
                        // Style 3 has two columns of five faces. Each face picks texture 0 to 3
                        // from two bits, which uses 20 bits, followed by one cap bit.
                        for (int i53 = 0; i53 < 5; i53++) {
                            int i54 = detailBits & 3;
                            detailBits >>= 2;
                            if (faceTextures != null && faceTextures[theme][i54][frame] >= 0) {
                                SpriteCache.drawObject(i51 >> 4, i52 >> 4, faceTextures[theme][i54][frame], g);
                            } else {
                                drawPillar(i51 >> 4, i52 >> 4, amplitude, g);
                            }
                            // The row step is amplitude >> 3 sixteenths. For amplitude 1024 that
                            // is 128, or 8 pixels.
                            i52 += amplitude >> 3;
                        }
                        if (edgeTextures != null && edgeTextures[theme][0][frame] >= 0) {
                            short s3 = edgeTextures[theme][0][frame];
                            int i55 = faceX16 + (faceWidth << 3);
                            SpriteCache.drawObject(i55 >> 4, (faceTop16 + (amplitude >> 2) + (amplitude >> 4)) >> 4, s3, g);
                            SpriteCache.drawObject(i55 >> 4, ((faceTop16 + (faceHeight << 4)) - (amplitude >> 2) - (amplitude >> 4)) >> 4, s3, g);
                            SpriteCache.drawObject(i55 >> 4, (faceTop16 + (faceHeight << 3)) >> 4, s3, g);
                        }
                        int i56 = (((faceX16 + (faceWidth << 4)) - (amplitude >> 2)) - (amplitude >> 5));
                        int i57 = faceTop16 + (amplitude >> 2);
                        for (int i58 = 0; i58 < 5; i58++) {
                            int i59 = detailBits & 3;
                            detailBits >>= 2;
                            if (faceTextures != null && faceTextures[theme][i59][frame] >= 0) {
                                SpriteCache.drawObject(i56 >> 4, i57 >> 4, faceTextures[theme][i59][frame], g);
                            } else {
                                drawPillar(i56 >> 4, i57 >> 4, amplitude, g);
                            }
                            i57 += amplitude >> 3;
                        }
                        int i60 = detailBits & 1;
                        if (i60 == 0) {
                            int i62 = faceX16 + (faceWidth << 3);
                            if (capTextures != null && capTextures[theme][frame] >= 0) {
                                SpriteCache.drawObject(i62 >> 4, faceTop16 >> 4, capTextures[theme][frame], g);
                                return;
                            } else {
                                drawDot(i62 >> 4, faceTop16 >> 4, amplitude, g);
                                return;
                            }
                        }
                        return;
                    case 4:
                        int i65 = faceX16 + (amplitude >> 2) + (amplitude >> 5);
                        int i66 = faceTop16 + (amplitude >> 2);
                        // Style 4 has one column of five faces using 10 bits, edge marks near the
                        // right edge, then a cap bit.
                        for (int i67 = 0; i67 < 5; i67++) {
                            int i68 = detailBits & 3;
                            detailBits >>= 2;
                            if (faceTextures != null && faceTextures[theme][i68][frame] >= 0) {
                                SpriteCache.drawObject(i65 >> 4, i66 >> 4, faceTextures[theme][i68][frame], g);
                            } else {
                                drawPillar(i65 >> 4, i66 >> 4, amplitude, g);
                            }
                            i66 += amplitude >> 3;
                        }
                        if (edgeTextures != null && edgeTextures[theme][0][frame] >= 0) {
                            short s4 = edgeTextures[theme][0][frame];
                            int i69 = (faceX16 + (faceWidth << 4)) - (faceWidth >> 2);
                            SpriteCache.drawObject(i69 >> 4, (faceTop16 + (amplitude >> 2) + (amplitude >> 4)) >> 4, s4, g);
                            SpriteCache.drawObject(i69 >> 4, ((faceTop16 + (faceHeight << 4)) - (amplitude >> 2) - (amplitude >> 4)) >> 4, s4, g);
                            SpriteCache.drawObject(i69 >> 4, (faceTop16 + (faceHeight << 3)) >> 4, s4, g);
                        }
                        int i70 = detailBits & 1;
                        if (i70 == 0) {
                            int i72 = faceX16 + (faceWidth << 3);
                            if (capTextures != null && capTextures[theme][frame] >= 0) {
                                SpriteCache.drawObject(i72 >> 4, faceTop16 >> 4, capTextures[theme][frame], g);
                                return;
                            } else {
                                drawDot(i72 >> 4, faceTop16 >> 4, amplitude, g);
                                return;
                            }
                        }
                        return;
                    case 5:
                        int i73 = faceX16 + (amplitude >> 3);
                        int i74 = faceTop16 + (amplitude >> 2) + (amplitude >> 5);
                        // Style 5 starts with a left column of five bars at one bit each. A clear
                        // bit draws bar type 3.
                        for (int i75 = 0; i75 < 5; i75++) {
                            int i76 = detailBits & 1;
                            detailBits >>= 1;
                            if (i76 == 0) {
                                if (blockCodes != null && blockCodes[theme][3][frame] >= 0) {
                                    SpriteCache.drawObject(i73 >> 4, i74 >> 4, blockCodes[theme][3][frame], g);
                                } else {
                                    drawBar(i73 >> 4, i74 >> 4, 3, amplitude, g);
                                }
                            }
                            // The row step is (amplitude >> 1) - (amplitude >> 3). For amplitude
                            // 1024 that is 384 sixteenths, or 24 pixels.
                            i74 += (amplitude >> 1) - (amplitude >> 3);
                        }
                        int i77 = (faceX16 + (faceWidth << 4)) - (amplitude >> 3);
                        int i78 = faceTop16 + (amplitude >> 2) + (amplitude >> 5);
                        // Each row reads two 2-bit codes and draws both at the same spot, with
                        // code 3 meaning no bar. Five rows use 20 bits, so 25 bits are used before
                        // the back bits.
                        for (int i79 = 0; i79 < 5; i79++) {
                            int i80 = detailBits & 3;
                            int i81 = detailBits >> 2;
                            if (i80 < 3) {
                                if (blockCodes != null && blockCodes[theme][i80][frame] >= 0) {
                                    SpriteCache.drawObject(i77 >> 4, i78 >> 4, blockCodes[theme][i80][frame], g);
                                } else {
                                    drawBar(i77 >> 4, i78 >> 4, i80, amplitude, g);
                                }
                            }
                            int i82 = i81 & 3;
                            detailBits = i81 >> 2;
                            if (i82 < 3) {
                                if (blockCodes != null && blockCodes[theme][i82][frame] >= 0) {
                                    SpriteCache.drawObject(i77 >> 4, i78 >> 4, blockCodes[theme][i82][frame], g);
                                } else {
                                    drawBar(i77 >> 4, i78 >> 4, i82, amplitude, g);
                                }
                            }
                            i78 += (amplitude >> 1) - (amplitude >> 3);
                        }
                        int i83 = detailBits & 1;
                        int i84 = detailBits >> 1;
                        if (i83 == 0) {
                            if (side == 0) {
                                faceX16 = ((faceX16 + (faceWidth << 4)) + (faceWidth >> 1));
                            } else {
                                faceX16 -= faceWidth >> 1;
                            }
                            int i85 = faceTop16 + (faceHeight << 3);
                            if (backTextures != null && backTextures[theme][i84 & 1][frame] >= 0) {
                                SpriteCache.drawObject(faceX16 >> 4, i85 >> 4, backTextures[theme][i84 & 1][frame], g);
                                return;
                            } else {
                                drawStripe(faceX16 >> 4, i85 >> 4, amplitude, g);
                                return;
                            }
                        }
                        return;
                    case 6:
                    case 7:
                        int i86 = faceX16 + (amplitude >> 3);
                        int i87 = faceTop16 + (amplitude >> 2) + (amplitude >> 5);
                        // Styles 6 and 7 use five left bars at one bit each, five centre bars at
                        // two bits each (3 meaning none) and five right bars at one bit each. A
                        // cap bit follows, for 21 bits in all.
                        for (int i88 = 0; i88 < 5; i88++) {
                            int i89 = detailBits & 1;
                            detailBits >>= 1;
                            if (i89 == 0) {
                                if (blockCodes != null && blockCodes[theme][3][frame] >= 0) {
                                    SpriteCache.drawObject(i86 >> 4, i87 >> 4, blockCodes[theme][3][frame], g);
                                } else {
                                    drawBar(i86 >> 4, i87 >> 4, 3, amplitude, g);
                                }
                            }
                            i87 += (amplitude >> 1) - (amplitude >> 3);
                        }
                        int i90 = faceX16 + (faceWidth << 3);
                        int i91 = faceTop16 + (amplitude >> 2);
                        for (int i92 = 0; i92 < 5; i92++) {
                            int i93 = detailBits & 3;
                            detailBits >>= 2;
                            if (i93 < 3) {
                                if (blockCodes != null && blockCodes[theme][i93][frame] >= 0) {
                                    SpriteCache.drawObject(i90 >> 4, i91 >> 4, blockCodes[theme][i93][frame], g);
                                } else {
                                    drawBar(i90 >> 4, i91 >> 4, i93, amplitude, g);
                                }
                            }
                            i91 += (amplitude >> 1) - (amplitude >> 3);
                        }
                        int i94 = (faceX16 + (faceWidth << 4)) - (amplitude >> 3);
                        int i95 = faceTop16 + (amplitude >> 2) + (amplitude >> 5);
                        for (int i96 = 0; i96 < 5; i96++) {
                            int i97 = detailBits & 1;
                            detailBits >>= 1;
                            if (i97 == 0) {
                                if (blockCodes != null && blockCodes[theme][3][frame] >= 0) {
                                    SpriteCache.drawObject(i94 >> 4, i95 >> 4, blockCodes[theme][3][frame], g);
                                } else {
                                    drawBar(i94 >> 4, i95 >> 4, 3, amplitude, g);
                                }
                            }
                            i95 += (amplitude >> 1) - (amplitude >> 3);
                        }
                        int i98 = detailBits & 1;
                        if (i98 == 0) {
                            int i99 = faceX16 + (faceWidth << 3);
                            if (capTextures != null && capTextures[theme][frame] >= 0) {
                                SpriteCache.drawObject(i99 >> 4, faceTop16 >> 4, capTextures[theme][frame], g);
                                return;
                            } else {
                                drawDot(i99 >> 4, faceTop16 >> 4, amplitude, g);
                                return;
                            }
                        }
                        return;
                    default:
                        return;
                }
            }
        } else {
            // In the covered case the margin is filled in the tinted colour and no details are
            // drawn.
            g.setColor(tintColor(32, g.getColor()));
            int i99 = rowScreenY[slice + 1];
            int i100 = amplitudes[slice + 1];
            int i101 = 0;
            int i102 = 0;
            // The next slice's face is sized with this cell's style bits, not its own, so both
            // rectangles follow one shape rule.
            switch ((effectParams[cell] >> styleShift) & 7) {
                case 0:
                default:
                    i102 = (i100 >> 3) - (i100 >> 5);
                    i101 = (i100 >> 4);
                    break;
                case 1:
                case 2:
                    i102 = (i100 >> 4);
                    i101 = (i100 >> 4);
                    break;
                case 3:
                    i102 = (i100 >> 4);
                    i101 = (i100 >> 4) + (i100 >> 6);
                    break;
                case 4:
                    i102 = (i100 >> 4);
                    i101 = (i100 >> 4);
                    break;
                case 5:
                    i102 = (i100 >> 3);
                    i101 = (i100 >> 4) + (i100 >> 6);
                    break;
                case 6:
                case 7:
                    i102 = (i100 >> 3);
                    i101 = (i100 >> 4);
                    break;
            }
            int i103 = i99 - i102;
            int i104 = -(cameraLateral >> 8);
            switch (side) {
                case 0:
                    i104 = (i104 + (leftEdges[slice + 1] - (i100 >> pushShift))) - i101;
                    break;
                case 1:
                    i104 += rightEdges[slice + 1] + (i100 >> pushShift);
                    break;
            }
            // Top band: the part above the next face's top, across this face's full width.
            if (faceTop < i103) {
                g.fillRect(faceX, faceTop, faceWidth, i103 - faceTop);
            }
            // After the top band, one side band is filled. If this face starts at or right of the
            // next face, the band is the part sticking out past the next face's right edge.
            // Otherwise it is the part left of the next face's left edge. For a face at x 10 and a
            // next face at x 20, the band is 10 wide. Only one side is ever filled.
            if (faceX >= i104) {
                if (faceX + faceWidth > i104 + i101) {
                    g.fillRect(i104 + i101, faceTop, (faceX + faceWidth) - (i104 + i101), faceHeight);
                    return;
                }
                return;
            }
            g.fillRect(faceX, faceTop, i104 - faceX, faceHeight);
        }
    }

    /**
     * Two rectangles spaced amplitude >> 7 either side of x, centred vertically on y. For amplitude = 1024, each
     * is 12 wide and 21 high, at x - 8 and x + 8.
     */
    private static final void drawPillar(int x, int y, int amplitude, Graphics graphics) {
        int theme;
        // The colour follows the theme currentLevel >> 2. Themes 0 and 1 each have a colour, and
        // all higher themes share the third.
        if ((theme = currentLevel >> 2) == 0) {
            graphics.setColor(5005941);
        } else if (theme == 1) {
            graphics.setColor(11141120);
        } else {
            graphics.setColor(6195891);
        }
        int width = (amplitude / 80);
        int height = (((amplitude << 1) / 96));
        int gap = (amplitude >> 7);
        graphics.fillRect(x - gap, y - (height >> 1), width, height);
        graphics.fillRect(x + gap, y - (height >> 1), width, height);
    }

    /**
     * The bar is centred on (x, y), and type 3 is half as wide. For amplitude = 1024 it is 16 by 21, or
     * 8 by 21 for type 3.
     */
    private static final void drawBar(int x, int y, int type, int amplitude, Graphics graphics) {
        int theme;
        if ((theme = currentLevel >> 2) == 0) {
            graphics.setColor(5005941);
        } else if (theme == 1) {
            graphics.setColor(11141120);
        } else {
            graphics.setColor(6195891);
        }
        int width = (amplitude >> 6);
        int height = (((amplitude << 1) / 96));
        if (type == 3) {
            width >>= 1;
        }
        graphics.fillRect(x - (width >> 1), y - (height >> 1), width, height);
    }

    /**
     * The stripe starts at x and is centred vertically. For amplitude = 1024 it is 8 wide and 64 high.
     */
    private static final void drawStripe(int x, int y, int amplitude, Graphics graphics) {
        int theme;
        if ((theme = currentLevel >> 2) == 0) {
            graphics.setColor(43520);
        } else if (theme == 1) {
            graphics.setColor(16711680);
        } else {
            graphics.setColor(170);
        }
        int width = (amplitude >> 7);
        int height = (amplitude >> 4);
        graphics.fillRect(x, y - (height >> 1), width, height);
    }

    /**
     * The colour is fixed whatever the theme. For amplitude = 1024 this is a 32 by 8 rectangle centred on
     * the point.
     */
    private static final void drawDot(int x, int y, int amplitude, Graphics graphics) {
        graphics.setColor(12400);
        int width = (amplitude >> 5);
        int height = (amplitude >> 7);
        graphics.fillRect(x - (width >> 1), y - (height >> 1), width, height);
    }

    /**
     * Shadow strip for a slice. Its width is amplitude >> widthShift, its height is amplitude >> 6, and it
     * sits (amplitude * liftFactor) >> liftShift above rowScreenY. It uses the same covering test as drawFaces, with
     * mask coverMask.
     */
    private static final void drawShadow(Graphics g, int slice, int cell, int widthShift, int liftFactor, int liftShift, int side, int coverMask) {
        int amplitude = amplitudes[slice];
        int rowY = rowScreenY[slice];
        int height = (amplitude >> 6);
        int width = (amplitude >> widthShift);
        int top = rowY - ((amplitude * liftFactor) >> liftShift);
        int cameraX = -(cameraLateral >> 8);
        // amplitude >> 16 is zero for any amplitude below 65536.
        int left = (cameraX + leftEdges[slice]) - (amplitude >> 16);
        if (slice + 1 >= 124 || (trackRowFlags[(depthIndices[slice + 1] >> 8) & 511] & coverMask) == 0) {
            g.fillRect(left, top, width, height);
            return;
        }
        int nextAmplitude = amplitudes[slice + 1];
        int nextRowY = rowScreenY[slice + 1];
        int nextHeight = (nextAmplitude >> 6);
        int nextTop = nextRowY - ((nextAmplitude * liftFactor) >> liftShift);
        int bottom = top + height;
        int nextBottom = nextTop + nextHeight;
        // When the next strip reaches at least as low as this one, none of this strip shows.
        if (bottom <= nextBottom) {
            return;
        }
        int band = bottom - nextBottom;
        // Only the part below the next strip's bottom is filled. For bottoms at 100 and 94, this
        // is a 6-pixel band starting at y 94.
        g.fillRect(left, bottom - band, width, band);
    }

    /**
     * The loop runs to canUpgrade.length but also indexes upgradeLevels, so upgradeLevels must be at least
     * as long. Both arrays must already exist. Every entry ends up marked dirty.
     */
    public static void reset() {
        money = 0;
        for (int i = 0; i < canUpgrade.length; i++) {
            upgradeLevels[i] = 0;
            canUpgrade[i] = true;
        }
        selectedCar = 0;
        levelsWon = 0;
        currentLevel = 0;
        setupPending = true;
    }

    /**
     * Only entry 3 of carUnlocked is cleared, so the array needs at least four entries. Each
     * carUpgrades row is zeroed over its own length.
     */
    public static void clearCells() {
        carUnlocked[3] = false;
        completed = false;
        for (int i = 0; i < carUpgrades.length; i++) {
            for (int i2 = 0; i2 < carUpgrades[i].length; i2++) {
                carUpgrades[i][i2] = 0;
            }
        }
    }

    public static void resetTiles() {
        for (int i = 0; i < bestTimes.length; i++)
            bestTimes[i] = 0;
        bestTrickTotal = 0;
        bestTrickPoints = 0;
    }

    public static void initLevel(int level) {
        baseWidth = 2200;
        baseHeight = 16;
        segmentLengths = new int[]{2764, 2150, 1843, 1536, 1843, 2150, 2764};
        if (channelCount == 1) {
            // With one channel, sizes grow by 20% and segments shrink by 20%. For example 2200
            // becomes 2640, 16 becomes 19, and 2764 becomes 2211.
            baseWidth = baseWidth * 120 / 100;
            baseHeight = baseHeight * 120 / 100;
            for (int j = 0; j < segmentLengths.length; j++)
                segmentLengths[j] = segmentLengths[j] * 80 / 100;
        }
        raceOver = false;
        distance = 0;
        raceTime = 0;
        cameraDepth = 0;
        lastCameraPos = 0;
        contactFlags = 0;
        playerX = 0;
        cameraLateral = 0;
        throttle = 0;
        lastSpeed = 0;
        steerInput = 0;
        throttleLevel = 0;
        sparkPeriod = 100;
        displayIndex = 3;
        aloneTimer = 0;
        scrollOffset = 0;
        startCountdown = 2000;
        shake = 0;
        sparkTimer = 0;
        sparkMask = leftContactBit | rightContactBit | lowSparksBit;
        speedBoostTimer = 0;
        noTrafficTimer = 0;
        blockerTimer = 0;
        powerCooldown = 0;
        ammo = 3;
        powerKinds = 0;
        for (int j = 0; j < finishTimes.length; j++)
            finishTimes[j] = 0;
        maxSpeed = upgradeStats[0][upgradeLevels[0]];
        steerLimit = upgradeStats[1][upgradeLevels[1]];
        driftFactor = upgradeStats[2][upgradeLevels[2]];
        if (selectedCar == 3) {
            maxSpeed += 80;
            steerLimit -= 300;
            driftFactor -= 9;
            // The page-3 penalties are floored at 1 so both values stay positive.
            if (steerLimit < 1)
                steerLimit = 1;
            if (driftFactor < 1)
                driftFactor = 1;
        }
        heldKeyBits = 0;
        startKeyTaken = false;
        dragging = false;
        dragStep = 0;
        for (int s = 0; s < 16; s++) {
            objectTypes[s] = 0;
            objectLateralSpeed[s] = 0;
            objectX[s] = 0;
            objectOncoming[s] = false;
            objectSkidTimer[s] = 0;
            objectBumpTimer[s] = 0;
            objectSteerLimit[s] = 1500;
        }
        // Identity order; sortSlots reorders it by objectDistances.
        for (int s = 0; s < 16; s++)
            objectOrder[s] = (byte) s;
        int count = rivalCounts[level];
        // Game mode 2 drops the level's own objects. Only the extra type-7 entry below can
        // appear.
        if (gameMode == 2)
            count = 0;
        // Level objects take types slot + 3. Each uses a 4-byte record in rivalData: byte 0 gives
        // accel (0..4080), byte 1 gives span (64 maps to 1000, 255 to 3984), and byte 3 gives the
        // palette id.
        for (int slot = 0; slot < count; slot++) {
            objectTypes[slot] = (byte) (slot + 3);
            // startGrid holds pairs: the even entry is the start x and the odd entry is
            // objectDistances.
            objectX[slot] = startGrid[slot << 1];
            objectDistances[slot] = startGrid[(slot << 1) + 1];
            objectAccel[slot] = (rivalData[level][slot << 2] & 0xff) << 4;
            objectThrottle[slot] = 2500;
            objectSteerLimit[slot] = (rivalData[level][(slot << 2) + 1] & 0xff) * 1000 >> 6;
            objectSkidTimer[slot] = 2000;
        }
        if (gameMode == 2 && trialTimes[0] > -1) {
            objectTypes[count] = 7;
            objectSteerLimit[count] = 1;
            count++;
        }
        // racerCount is taken before the type-8 entry is added, so playerRank never includes it. The
        // count of objects plus the extras plus the focus entry must fit in the 16 slots.
        racerCount = count;
        if (currentLevel >= 8) {
            objectTypes[count] = 8;
            objectSteerLimit[count] = 1;
            objectDistances[count] = 22448;
            blockerSlot = count;
            count++;
        } else
            blockerSlot = -1;
        playerSlot = count;
        objectTypes[count] = 2;
        playerRank = racerCount;
        trackWrapped = false;
        finishRow = -1;
        trackRecord = 0;
        segmentStart = 0;
        // trackRows is read as 3-byte records. The first byte of each record advances
        // offsetIndex for the next of the three passes.
        for (int offsetIndex = 0, rowBase = 0, pass = 0; pass < 3; pass++) {
            decodeRow(offsetIndex, rowBase);
            offsetIndex += trackRows[rowBase];
            rowBase += 3;
        }
        if (gameMode == 2 && trialTimes[0] > -1) {
            int sum = 0;
            for (int j = 0; j < trackRows.length; j += 3)
                sum += trackRows[j];
            // Needs at least two records. For example, first bytes 4, 5, 6, 7 give 2*22 - 7 - 6 =
            // 31.
            elapsed = (sum << 1) - trackRows[trackRows.length - 3] - trackRows[trackRows.length - 6];
        }
        // Filled in order from the shared seed, so adding nextRandom() calls before this changes
        // the whole table.
        for (int j = 0; j < 512; j++)
            mapOffsets[j] = nextRandom();
        horizonTileWidth = SpriteCache.readValue(horizonSprites[backdropIndex], 0);
        horizonHeight = SpriteCache.readValue(horizonSprites[backdropIndex], 1);
        for (int j = 0; j < 128; j++)
            particleTypes[j] = 0;
        particleCount = 0;
        trickPoints = 0;
        trickTotal = 0;
        comboLevel = 1;
        trickClock = 0;
        trickState = 3;
        for (int j = 0; j < 2; j++)
            popupY[j] = -1;
        // loadResources does nothing unless this flag is 1, so initLevel must run first.
        currentScreen = 1;
    }

    // 48-bit linear congruential generator; returns the upper 32 bits of the state.
    private static int nextRandom() {
        // + binds before &, so the mask cuts the whole product-plus-11 to 48 bits. The int cast
        // keeps the sign bit, so results can be negative.
        return (int) ((seed = seed * 25214903917L + 11L & 281474976710655L) >>> 16);
    }

    private static final void setSlotDirection(int index, int slot) {
        // Only the focus entry changes the friction mask (highSparksBit in place of lowSparksBit) and
        // sparkTimer.
        if (index == playerSlot) {
            sparkMask = leftContactBit | rightContactBit | highSparksBit;
            sparkTimer = 400;
        }
        int objX = objectX[slot];
        int half = objectSteerLimit[slot] >> 1;
        // The velocity sign depends on the band: -6144..-1 and above 6144 move negative, 0..6144
        // and below -6144 move positive. A span of 1 halves to 0 and gives no motion.
        if (objX >= -6144) {
            if (objX > 6144) {
                objectLateralSpeed[slot] = -half;
                return;
            } else if (objX < 0) {
                objectLateralSpeed[slot] = -half;
                return;
            }
        }
        objectLateralSpeed[slot] = half;
    }

    private static final void spawnSlot(boolean flag, int strength) {
        int search = 0;
        int found;
        while (true) {
            // Takes the first slot whose type is 0. If all 16 are taken, nothing spawns.
            if (search >= 16) {
                found = -1;
                break;
            } else if (objectTypes[search] == 0) {
                found = search;
                break;
            } else {
                search += 1;
            }
        }
        int slot = found;
        if (found < 0) {
            return;
        } else {
            // >>> 1 makes the random value non-negative before %. Strength 0 gives a speed in
            // 16836..28016. Strength 255 pins it at 16836.
            int speed = 16836 + (nextRandom() >>> 1) % (((255 - strength) * 11224 >> 8) + 1);
            // + comes before >> and & here, so the index wraps into 0..511 to match rowBends.
            int phaseIndex = cameraDepth + speed >> 8 & 0x1ff;
            int sample = rowBends[phaseIndex] >> 6;

            // A spawn happens only where the scaled sine sample is within ±10. Otherwise the slot
            // stays free, with objectTypes at 0.
            if (sample >= -10 && sample <= 10) {
                objectDistances[slot] = speed;
                objectTypes[slot] = 1;
                objectOncoming[slot] = flag;
                objectThrottle[slot] = 5000;
                if (flag) {
                    objectAccel[slot] = -480;
                    // nextRandom() may be negative, so x lands in -8191..-1 here and in 1..8191 in
                    // the other branch.
                    objectX[slot] = nextRandom() % 4096 - 4096;
                    return;
                } else {
                    objectAccel[slot] = 1120;
                    objectX[slot] = nextRandom() % 4096 + 4096;
                    return;
                }
            } else {
                return;
            }
        }
    }

    private static void drawSpriteGroup(Graphics graphics, short[] parts, int group, int ref, int fade) {
        // A positive fade is raised by 15 and capped at 90. The x position is then pulled toward
        // the ref group by fade/90, so 30 becomes 45, which is halfway.
        if (fade > 0) {
            fade += 15;
            if (fade > 90)
                fade = 90;
        }
        // Two-part groups use the second half of the 6 * frameScale rows.
        if (parts.length == 2)
            group += 3 * frameScale;
        // The clip is reset to the full 240x320 area because drawFrameParts leaves a narrow clip
        // behind.
        graphics.setClip(0, 0, 240, 320);
        for (int p = 0; p < parts.length; p++) {
            // Linear blend from C toward A: blendWeight 0 gives C, and blendWeight equal to
            // fadeLevel gives A. fadeLevel must be nonzero, which is why frameScale must not be 0.
            int x = boundXFrom[group][p] + blendWeight * (boundXTo[group][p] - boundXFrom[group][p]) / fadeLevel;
            int y = boundYFrom[group][p] + blendWeight * (boundYTo[group][p] - boundYFrom[group][p]) / fadeLevel;
            if (ref > -1) {
                x += (boundXFrom[ref][p] + blendWeight * (boundXTo[ref][p] - boundXFrom[ref][p]) / fadeLevel - x) * fade / 90;
            }
            SpriteCache.drawObject(backgroundX + x, backgroundY + y, parts[p], graphics);
        }
    }

    private static void drawFrameParts(Graphics graphics, byte side, int frame, int ref, boolean flag) {
        heldKeys = -1;
        if (partXTo == null)
            return;
        if (partXTo[frame] == null)
            return;
        int clipW = 0;
        int offX = 0;
        if (partXTo[frame].length == 0)
            return;
        // anchorX is sized from the part count of the first frame drawn, or of a later frame with
        // more parts. On such a first pass anchors are only recorded, never applied.
        if (anchorX == null || anchorX.length < partXTo[frame].length) {
            firstPass = true;
            anchorX = new int[partXTo[frame].length];
        }
        for (int part = 0; part < partXTo[frame].length; part++) {
            int shift = 0;
            int frameIndex = frame;
            if (part == 0 && frameGroups > 1 && flipMode != 0) {
                if (currentPalette != paletteA && baseY == 0) {
                    if (flipMode == 2)
                        frameIndex = leftFrame;
                    else
                        frameIndex = rightFrame;
                }
                // A tilt offset that shrinks linearly as itemDepth rises to 11224. With itemDepth
                // 0 and angle 90 this gives -4 px.
                shift = (-currentRotation << 2) * (11224 - itemDepth) / 11224 / 90;
            }
            int drawX = (partXFrom[frameIndex][part] & 0xff) + blendWeight * ((partXTo[frameIndex][part] & 0xff) - (partXFrom[frameIndex][part] & 0xff)) / fadeLevel;
            int drawY = (partYFrom[frameIndex][part] & 0xff) + blendWeight * ((partYTo[frameIndex][part] & 0xff) - (partYFrom[frameIndex][part] & 0xff)) / fadeLevel;
            clipW = (partWidthFrom[frameIndex][part] & 0xff) + blendWeight * ((partWidthTo[frameIndex][part] & 0xff) - (partWidthFrom[frameIndex][part] & 0xff)) / fadeLevel;
            int partH = (partHeightFrom[frameIndex][part] & 0xff) + blendWeight * ((partHeightTo[frameIndex][part] & 0xff) - (partHeightFrom[frameIndex][part] & 0xff)) / fadeLevel;
            offX = partOffsetFrom[frameIndex][part] + blendWeight * (partOffsetTo[frameIndex][part] - partOffsetFrom[frameIndex][part]) / fadeLevel;
            int partBase = partBaseFrom[frameIndex][part] + blendWeight * (partBaseTo[frameIndex][part] - partBaseFrom[frameIndex][part]) / fadeLevel;
            if (firstPass) {
                if (flag)
                    anchorX[part] = backgroundX - offX + clipW;
                else
                    anchorX[part] = backgroundX - offX;
            } else if (flag) {
                // Keeps this part's left edge at the stored anchor by moving the clip and the
                // image by the same delta. The anchor then moves to the new right edge.
                int delta = backgroundX - offX - anchorX[part];
                clipW += delta;
                offX += delta;
                anchorX[part] = backgroundX - offX + clipW;
                drawX -= delta - fadeTarget;
            } else {
                // Sets the right edge of the clip to one pixel past the anchor recorded by the
                // previous call. The left edge stays at backgroundX - offX.
                clipW -= backgroundX - offX + clipW - anchorX[part] - 1;
                anchorX[part] = backgroundX - offX;
            }
            if (shift == 0 && flipMode != 0) {
                clipW += lastKey;
                if (flipMode == 2)
                    drawX -= lastKey;
                else
                    drawX += lastKey;
            }
            if (heldKeys > 0) {
                int delta = backgroundY - partBase - heldKeys;
                partH += delta;
                partBase += delta;
                drawY -= delta;
            }
            // A nonzero ref draws the part squeezed to |ref|/90 of its width, using frameGroups
            // vertical strips. Each strip advances stepB on screen but stepA in the source. For
            // example, span 60, clipW 60, ref 45 and 3 groups give strips of 10 px, each sampling
            // the next 20 px. A negative ref keeps the right edge fixed instead of the left.
            if (ref != 0) {
                int delta = backgroundX - offX;
                int dy = backgroundY - partBase;
                int span = partWidthTo[frameIndex][part] & 0xff;
                int scaledW = clipW * Math.abs(ref) / 90;
                int stepA;
                if ((stepA = span / frameGroups) < 1)
                    stepA = 1;
                int srcX = delta;
                int tailX = backgroundX - offX;
                int stepB;
                if ((stepB = scaledW / frameGroups) < 1)
                    stepB = 1;
                if (ref < 0) {
                    srcX += clipW - clipW * Math.abs(ref) / 90;
                    int innerEnd;
                    tailX = (innerEnd = backgroundX - offX + (span - scaledW)) - (stepA - stepB);
                }
                int endX = scaledW + srcX;
                int tile = 1;
                while (tile < frameGroups) {
                    tile += 1;
                    graphics.setClip(srcX, dy, stepB, partH);
                    // Anchor 20 is Graphics.TOP | LEFT.
                    graphics.drawImage(backgroundImage, tailX - drawX, dy - drawY, Graphics.TOP | Graphics.LEFT);
                    srcX += stepB;
                    tailX -= stepA - stepB;
                }
                graphics.setClip(srcX, dy, endX - srcX, partH);
                graphics.drawImage(backgroundImage, tailX - drawX, dy - drawY, Graphics.TOP | Graphics.LEFT);
            } else {
                int delta = backgroundX - offX;
                int dy = backgroundY - partBase;
                int clipX = delta;
                if (shift != 0) {
                    delta -= shift;
                    if (shift < 0) {
                        clipX -= shift;
                        clipW += shift;
                    } else {
                        clipW -= shift;
                    }
                }
                graphics.setClip(clipX, dy, clipW, partH);
                graphics.drawImage(backgroundImage, delta - drawX + (flipMode == 2 ? fadeTarget : 0), dy - drawY, Graphics.TOP | Graphics.LEFT);
            }
            heldKeys = backgroundY - partBase + partH;
        }
        if (firstPass) {
            firstPass = false;
        }
        if (side == 4) {
            fadeTarget = offX - clipW;
        } else if (side == 5)
            fadeTarget = -clipW;
    }

    public static void resetSlots() {
        for (int j = 0; j < typePalettes.length; j++) {
            typePalettes[j] = -1;
            angleOffsets[j] = -1;
        }
        for (int j = 0; j < paletteImageIndex.length; j++)
            paletteImageIndex[j] = -1;
    }

    public static void loadResources() {
        // Also skipped when currentLevel is past Engine.levelIds.
        if (currentLevel < Engine.levelIds.length && currentScreen == 1) {
            frameCount = 0;
            boolean[] used = new boolean[resourceIds.length];
            for (int k = 0; k < used.length; k++)
                used[k] = false;
            for (byte slot = 0; slot < rivalCounts[currentLevel]; slot++) {
                byte id;
                if ((id = rivalData[currentLevel][(slot << 2) + 3]) > -1 && id < used.length) {
                    // typePalettes indices mirror the slot types set in initLevel: 1 is the boss,
                    // slot + 3 the level objects, 7 the gameMode-2 extra and 8 the currentLevel
                    // >= 8 entry.
                    typePalettes[slot + 3] = id;
                    used[id] = true;
                }
            }
            if (bossLevels[currentLevel]) {
                typePalettes[1] = paletteA;
                used[paletteA] = true;
            }
            if (gameMode == 2 && trialTimes[0] > -1) {
                typePalettes[7] = lastType;
                used[lastType] = true;
            }
            if (currentLevel >= 8) {
                typePalettes[8] = 0;
                used[0] = true;
            }
            for (byte k = 0; k < used.length; k++) {
                if (used[k])
                    frameCount += 1;
            }
            frameImages = new Image[frameCount];
            byte next = 0;
            for (int i = 0; i < used.length; i++) {
                if (used[i]) {
                    byte[] bs;
                    // The first two bytes of the object form the index into SpriteCache.images,
                    // high byte first.
                    int id = (bs = (byte[]) SpriteCache.getObject(resourceIds[i]))[0] << 8 | bs[1] & 0xff;
                    frameImages[next] = SpriteCache.images[id];
                    // paletteImageIndex maps a palette index to its frameImages index. Unused entries
                    // keep their old value; resetSlots sets them to -1.
                    paletteImageIndex[i] = (byte) (next++);
                    SpriteCache.release(resourceIds[i]);
                }
            }
            SpriteCache.getObject(1);
            byte[] bs = (byte[]) SpriteCache.peekObject(1);
            int pos = 0;
            pos++;
            frameScale = bs[0];
            // For example, frameScale 4 gives fadeLevel 2806.
            fadeLevel = 11224 / frameScale;
            int count = 8 * frameScale;
            // Two extra rows follow the 8 * frameScale groups, holding the left and right frames.
            // With frameScale 4 that is 34 rows, with left at 32 and right at 33.
            count += 2;
            leftFrame = (short) (count - 2);
            rightFrame = (short) (count - 1);
            partXTo = new byte[count][];
            partYTo = new byte[count][];
            partWidthTo = new byte[count][];
            partHeightTo = new byte[count][];
            partOffsetTo = new byte[count][];
            partBaseTo = new byte[count][];
            partXFrom = new byte[count][];
            partYFrom = new byte[count][];
            partWidthFrom = new byte[count][];
            partHeightFrom = new byte[count][];
            partOffsetFrom = new byte[count][];
            partBaseFrom = new byte[count][];
            // Object 1 fills groups 0..5, object 2 fills groups 6..7 and object 3 fills the two
            // extra rows. Each starts reading at byte 1; in object 1, byte 0 is frameScale.
            for (byte g = 0; g < 6; g++) {
                pos = readPartRange(pos, bs, g * frameScale, (g + 1) * frameScale);
            }
            SpriteCache.release(1);
            SpriteCache.getObject(2);
            byte[] bs2 = (byte[]) SpriteCache.peekObject(2);

            int pos2 = 1;
            for (byte g2 = 6; g2 < 8; g2++) {
                pos2 = readPartRange(pos2, bs2, g2 * frameScale, (g2 + 1) * frameScale);
            }

            SpriteCache.release(2);
            byte[] bs3;
            SpriteCache.getObject(3);
            bs3 = (byte[]) SpriteCache.peekObject(3);
            int start;
            int end = (start = 8 * frameScale) + 2;
            readPartRange(1, bs3, start, end);
            SpriteCache.release(3);
            byte[] bs4;
            SpriteCache.getObject(4);
            bs4 = (byte[]) SpriteCache.peekObject(4);

            int total;
            boundXTo = new byte[total = 6 * frameScale][];
            boundYTo = new byte[total][];
            boundXFrom = new byte[total][];
            boundYFrom = new byte[total][];
            // Object 4 fills the first 3 * frameScale bound rows and object 5 fills the rest.
            readFrameBounds(0, 3 * frameScale - 1, 1, bs4);
            SpriteCache.release(4);
            byte[] bs5;
            SpriteCache.getObject(5);
            bs5 = (byte[]) SpriteCache.peekObject(5);

            readFrameBounds(3 * frameScale, total - 1, 1, bs5);
            SpriteCache.release(5);
            for (int k = 0; k < used.length; k++) {
                if (used[k])
                    SpriteCache.getObject(resourceIds[k]);
            }
        } else
            return;
    }

    /**
     * Each row is a count byte followed by 4 bytes per cell, in A, B, C, D order. Returns the
     * position after the last row.
     */
    private static int readFrameBounds(int first, int last, int pos, byte[] bs) {
        for (int frame = first; frame <= last; frame++) {
            int count = bs[pos++] & 0xff;
            boundXTo[frame] = new byte[count];
            boundYTo[frame] = new byte[count];
            boundXFrom[frame] = new byte[count];
            boundYFrom[frame] = new byte[count];
            for (int cell = 0; cell < count; cell++) {
                boundXTo[frame][cell] = bs[pos++];
                boundYTo[frame][cell] = bs[pos++];
                boundXFrom[frame][cell] = bs[pos++];
                boundYFrom[frame][cell] = bs[pos++];
            }
        }
        return pos;
    }

    /**
     * Each row is a count byte followed by 12 bytes per cell in field order. A count of 0 leaves
     * all twelve rows null, which makes drawFrameParts return early for that frame.
     */
    private static int readPartRange(int pos, byte[] bs, int from, int to) {
        for (int part = from; part < to; part++) {
            int n;
            if ((n = bs[pos++] & 0xff) == 0) {
                partXTo[part] = partYTo[part] = partWidthTo[part] = partHeightTo[part] = partOffsetTo[part] = partBaseTo[part] = null;
                partXFrom[part] = partYFrom[part] = partWidthFrom[part] = partHeightFrom[part] = partOffsetFrom[part] = partBaseFrom[part] = null;
            } else {
                partXTo[part] = new byte[n];
                partYTo[part] = new byte[n];
                partWidthTo[part] = new byte[n];
                partHeightTo[part] = new byte[n];
                partOffsetTo[part] = new byte[n];
                partBaseTo[part] = new byte[n];
                partXFrom[part] = new byte[n];
                partYFrom[part] = new byte[n];
                partWidthFrom[part] = new byte[n];
                partHeightFrom[part] = new byte[n];
                partOffsetFrom[part] = new byte[n];
                partBaseFrom[part] = new byte[n];
                for (int cell = 0; cell < n; cell++) {
                    partXTo[part][cell] = bs[pos++];
                    partYTo[part][cell] = bs[pos++];
                    partWidthTo[part][cell] = bs[pos++];
                    partHeightTo[part][cell] = bs[pos++];
                    partOffsetTo[part][cell] = bs[pos++];
                    partBaseTo[part][cell] = bs[pos++];
                    partXFrom[part][cell] = bs[pos++];
                    partYFrom[part][cell] = bs[pos++];
                    partWidthFrom[part][cell] = bs[pos++];
                    partHeightFrom[part][cell] = bs[pos++];
                    partOffsetFrom[part][cell] = bs[pos++];
                    partBaseFrom[part][cell] = bs[pos++];
                }
            }
        }
        return pos;
    }

    // Quicksorts the slot order in objectOrder by objectDistances, largest first.
    private static final void sortSlots(int lo, int hi) {
        // lo is inclusive and hi exclusive, so ranges of one entry or none return at once.
        if (hi > lo + 1) {
            int pivot = objectDistances[objectOrder[lo]];
            int left = lo + 1;
            int right = hi;
            while (left < right) {
                // Entries at least as large as the pivot collect on the left. The pivot is then
                // swapped into place just before them.
                if (objectDistances[objectOrder[left]] >= pivot)
                    left++;
                else
                    swapSlotOrder(left, --right);
            }
            swapSlotOrder(--left, lo);
            sortSlots(lo, left);
            sortSlots(right, hi);
        }
    }

    private static final void swapSlotOrder(int first, int second) {
        byte tmp = objectOrder[first];
        objectOrder[first] = objectOrder[second];
        objectOrder[second] = tmp;
    }

    public static void loadTrack(int trackId) {
        SpriteCache.getObject(trackId);
        byte[] trackBytes = (byte[]) SpriteCache.peekObject(trackId);
        trackRows = new byte[trackBytes.length];
        for (int i = 0; i < trackBytes.length / 3; i++) {
            int j = i * 3;
            if (trackForward) {
                trackRows[j] = trackBytes[j];
                trackRows[j + 1] = trackBytes[j + 1];
                trackRows[j + 2] = trackBytes[j + 2];
            } else {
                // On a reversed track the 3-byte groups are stored last to first. For a length of
                // 9, the group at 0 lands at 6. Trailing bytes past a whole group stay zero.
                int r = trackBytes.length - 3 - j;
                trackRows[r] = trackBytes[j];
                trackRows[r + 1] = trackBytes[j + 1];
                trackRows[r + 2] = trackBytes[j + 2];
            }
        }
        SpriteCache.release(trackId);
    }

    private static void decodeRow(int ringSlot, int row) {
        int step = ringSlot;
        ringSlot &= 511;
        // The ring index is wrapped by subtraction, so any non-negative row maps to the same
        // triplet as row modulo the track length. The byte at row is the column count and must be
        // non-zero for the division below.
        while (row >= trackRows.length) {
            row -= trackRows.length;
        }
        int rows = trackRows[row];
        // Example: a second byte of 2 over 4 columns gives -(2 << 12) / 4 = -2048.
        int baseY = -(trackRows[row + 1] << 12) / rows;
        int mul = blockOrder[row / 3] & 255;
        int flags = levelWidths[mul];
        byte layer = blockLeftSpawns[mul];
        byte dir = blockRightSpawns[mul];
        // Example: a third byte of 0 gives 256 - (128 * 64 >> 8) = 224, and 128 gives 256.
        short depth = (short) (256 - ((128 - trackRows[row + 2]) * 64 >> 8));
        int[] streaks = rowStreaks;
        for (int i = 0; i < 4; i++) {
            streaks[i] = 0;
        }
        byte[] mulArray = rowMultipliers;

        if ((flags & 2) != 0) {
            flags &= 4194304;
            flags |= 2;
        } else if ((flags & 67108864) != 0) {
            flags &= 4194304;
            flags |= 67108864;
        }
        for (int c = 0; c < rows; c++) {
            int rFlags = flags;
            int edge = 0;
            if (c == 0) {
                // Bits 256 and 512 are cleared after rFlags was copied, so they reach the first
                // column only.
                flags &= -769;
                if ((flags & 1) != 0) {
                    edge = 1;
                }
            } else if (c == rows - 1) {
                if ((flags & 1) != 0) {
                    edge = 1;
                }
            }
            if (c < 2 && row == 0 && trackWrapped) {
                rFlags |= 8388608;
                if (c == 0) {
                    finishRow = step;
                }
            }
            // The value stored at this slot on the previous pass is read before it is replaced
            // below, so it drives this column's choices.
            int offVal = mapOffsets[ringSlot];
            if (channelCount != 1) {
                if ((flags & 402653232) != 0) {
                    for (int j = 0; j < 4; j++) {
                        if ((flags & rowFlagMasks[j]) != 0) {
                            if (streaks[j] < 0) {
                                rFlags &= ~rowFlagMasks[j];
                            } else if (streaks[j] > 3) {
                                if ((offVal & 1) == 0) {
                                    offVal >>= 1;
                                    // The low bits of offVal are used up in order: a 1-bit test,
                                    // then 3 bits for a pause of 6 to 13 columns, then 3 bits for
                                    // the channel value. While the count is negative the channel
                                    // bit is removed from this column.
                                    streaks[j] = -((offVal & 7) + 6);
                                    offVal >>= 3;
                                    mulArray[j] = (byte) (offVal & 7);
                                    offVal >>= 2;
                                }
                                offVal >>= 1;

                            }
                            streaks[j]++;
                        }
                    }
                    // Four 3-bit channel values are packed into the low 12 bits.
                    effectParams[ringSlot] = (short) (mulArray[0] | (mulArray[1] << 3) | (mulArray[2] << 6) | (mulArray[3] << 9));
                }
            }
            mapOffsets[ringSlot] = nextRandom();
            rowBends[ringSlot] = baseY;
            tileFlags[ringSlot] = depth;
            leftSpawns[ringSlot] = layer;
            rightSpawns[ringSlot] = dir;
            obstacleStates[ringSlot] = -1;
            // Roughly one column in 16 gets a random value from -255 to 256. With bit 4194304,
            // values at 128 or beyond are moved 128 toward zero.
            if ((nextRandom() >>> 1 & 15) == 0) {
                obstacleStates[ringSlot] = 0;
                obstacleX[ringSlot] = (nextRandom() & 511) - 255;
                if ((flags & 4194304) != 0) {
                    if (obstacleX[ringSlot] <= -128) {
                        obstacleX[ringSlot] += 128;
                    } else if (obstacleX[ringSlot] >= 128) {
                        obstacleX[ringSlot] -= 128;
                    }
                }
            }
            // 122880 is the union of bits 8192, 16384, 32768 and 65536. Each one claims one even
            // slot modulo 8, with ranges -224..-161, -96..-33, 32..95 and 160..223. Such a value
            // replaces any random one and marks type 1.
            if ((rFlags & 122880) != 0) {
                if ((ringSlot & 1) == 0) {
                    boolean lck = false;
                    if ((ringSlot & 7) == 0) {
                        if ((rFlags & 8192) != 0) {
                            obstacleX[ringSlot] = (nextRandom() & 63) - 256 + 64 - 32;
                            lck = true;
                        }
                    } else if ((ringSlot & 7) == 2) {
                        if ((rFlags & 16384) != 0) {
                            obstacleX[ringSlot] = (nextRandom() & 63) - 128 + 64 - 32;
                            lck = true;
                        }
                    } else if ((ringSlot & 7) == 4) {
                        if ((rFlags & 32768) != 0) {
                            obstacleX[ringSlot] = (nextRandom() & 63) + 32;
                            lck = true;
                        }
                    } else if ((ringSlot & 7) == 6) {
                        if ((rFlags & 65536) != 0) {
                            obstacleX[ringSlot] = (nextRandom() & 63) + 128 + 32;
                            lck = true;
                        }
                    }
                    if (lck == true) {
                        obstacleStates[ringSlot] = 1;
                    }
                }
            }
            trackRowFlags[ringSlot] = rFlags;
            endMarkers[ringSlot] = (byte) edge;
            // Slots wrap at 512, while step keeps counting without a mask.
            if (++ringSlot == 512) {
                ringSlot = 0;
            }
            step++;
        }
    }

    public static void loadLevelTable() {
        boolean isBoss;
        byte[] levelBytes;
        int d = 0;
        SpriteCache.getObject(0);
        levelBytes = (byte[]) SpriteCache.peekObject(0);
        int i = levelBytes[d++] & 255;
        bossLevels = new boolean[i];
        rivalCounts = new byte[i];
        rivalData = new byte[i][];
        for (int i1 = 0; i1 < i; i1++) {
            if (levelBytes[d++] == 0)
                isBoss = false;
            else
                isBoss = true;
            bossLevels[i1] = isBoss;
            d++;
            byte b = levelBytes[d - 1];
            rivalCounts[i1] = b;
            // Each entry holds four bytes per step, taken from a signed count byte.
            rivalData[i1] = new byte[b << 2];
            for (int n1 = 0; n1 < b << 2; n1++) {
                rivalData[i1][n1] = levelBytes[d++];
            }
        }
        SpriteCache.release(0);
    }

    public static void loadTrackHeader(int headerId) {
        SpriteCache.getObject(headerId);
        byte[] headerBytes = (byte[]) SpriteCache.peekObject(headerId);
        int d = 0;
        channelCount = headerBytes[d++];
        trackIndex = headerBytes[d++];

        if (headerBytes[d++] == 0) {
            trackForward = true;
        } else {
            trackForward = false;
        }
        backdropIndex = headerBytes[d++];
        int i = headerBytes[d++] & 255;
        levelWidths = new int[i];
        blockLeftSpawns = new byte[i];
        blockRightSpawns = new byte[i];
        for (int i1 = 0; i1 < i; i1++) {
            levelWidths[i1] = readInt(headerBytes, d);
            d += 4;
            blockLeftSpawns[i1] = headerBytes[d++];
            blockRightSpawns[i1] = headerBytes[d++];
        }
        i = headerBytes[d++] & 255;
        blockOrder = new byte[i];
        for (int i1 = 0; i1 < i; i1++) {
            if (trackForward) {
                blockOrder[i1] = headerBytes[d++];
            } else {
                // On a reversed track the order list is stored back to front.
                blockOrder[i - 1 - i1] = headerBytes[d++];
            }
        }
        SpriteCache.release(headerId);
    }

    // Reads a big-endian int.
    private static final int readInt(byte[] b, int o) {
        return (b[o] & 255) << 24 | (b[o + 1] & 255) << 16 | (b[o + 2] & 255) << 8 | b[o + 3] & 255;
    }

    public static void saveState() {
        // The layout must match loadState field for field. Values marked pending (greater than -1)
        // are saved in place of the committed ones.
        byte[] dataByte = new byte[129];
        int i = 0;
        dataByte[i++] = (byte) (Engine.moreGamesShown ? 1 : 0);
        dataByte[i++] = (byte) (loadedFlag ? 1 : 0);
        dataByte[i++] = (byte) (completed ? 1 : 0);
        dataByte[i++] = (byte) levelsWon;
        dataByte[i++] = currentOrder > -1 ? currentOrder : selectedCar;
        i = writeInt(dataByte, i, money);
        for (int i2 = 0; i2 < upgradeLevels.length; i2++) {
            dataByte[i++] = savedUpgradeLevels[i2] > -1 ? savedUpgradeLevels[i2] : upgradeLevels[i2];
            dataByte[i++] = (byte) (canUpgrade[i2] ? 1 : 0);
        }
        for (int i2 = 0; i2 < carUpgrades.length; i2++) {
            for (int i3 = 0; i3 < carUpgrades[i2].length; i3++) {
                dataByte[i++] = carUpgrades[i2][i3];
            }
        }
        for (int i2 = 0; i2 < carUnlocked.length; i2++) {
            dataByte[i++] = (byte) (carUnlocked[i2] ? 1 : 0);
        }
        for (int i2 = 0; i2 < bestTimes.length; i2++) {
            i = writeInt(dataByte, i, bestTimes[i2]);
        }
        i = writeInt(dataByte, i, bestTrickTotal);
        i = writeInt(dataByte, i, bestTrickPoints);
        try {
            GameLoop.writeRecord(dataByte, "bb");
            // This flag is set only after the write succeeds. A failed write is silently ignored.
            Engine.moreGamesShown = true;
        } catch (Exception _ex) {
        }
    }

    // Opens the store to test that it exists; closes it again and deletes it if asked to.
    public static boolean recordStoreExists(String rsName, boolean clean) {
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore(rsName, false);
        } catch (Throwable _ex) {
            return false;
        }
        if (rs == null) {
            return false;
        }
        try {
            // The store is closed before deleting, because an open store cannot be deleted.
            rs.closeRecordStore();
            if (clean) {
                RecordStore.deleteRecordStore(rsName);
            }
            return true;
        } catch (Exception _ex) {
            return false;
        }
    }

    public static boolean loadState() {
        if (!recordStoreExists("bb", false)) {
            // noSavedGame records that no saved game was found.
            noSavedGame = true;
            return false;
        }
        noSavedGame = false;
        try {
            byte[] dataByte = GameLoop.readRecord("bb");
            int i = 0;
            Engine.moreGamesShown = dataByte[i++] == 1;
            loadedFlag = dataByte[i++] == 1;
            completed = dataByte[i++] == 1;
            levelsWon = dataByte[i++];
            selectedCar = dataByte[i++];
            currentOrder = -1;
            typePalettes[2] = selectedCar;
            money = readInt(dataByte, i);
            i += 4;
            for (int i2 = 0; i2 < upgradeLevels.length; i2++) {
                upgradeLevels[i2] = dataByte[i++];
                // Pending values are reset so that saveState falls back to the loaded ones.
                savedUpgradeLevels[i2] = -1;
                canUpgrade[i2] = dataByte[i++] == 1;
            }
            for (int i2 = 0; i2 < carUpgrades.length; i2++) {
                for (int i3 = 0; i3 < carUpgrades[i2].length; i3++) {
                    carUpgrades[i2][i3] = dataByte[i++];
                }
            }
            for (int i2 = 0; i2 < carUnlocked.length; i2++) {
                carUnlocked[i2] = dataByte[i++] == 1;
            }
            for (int i2 = 0; i2 < bestTimes.length; i2++) {
                bestTimes[i2] = readInt(dataByte, i);
                i += 4;
            }
            bestTrickTotal = readInt(dataByte, i);
            i += 4;
            bestTrickPoints = readInt(dataByte, i);
        } catch (Exception _ex) {
            return false;
        }
        return true;
    }

    // Writes a big-endian int and returns the offset after it.
    private static int writeInt(byte[] b, int offset, int val) {
        b[offset++] = (byte) (val >>> 24);
        b[offset++] = (byte) (val >> 16);
        b[offset++] = (byte) (val >> 8);
        b[offset++] = (byte) val;
        return offset;
    }

    public final void setupScreen() {
        blinkCounter = 0;
        String title;
        if (currentScreen == 6) {
            // Four consecutive indices share one title. Example: currentLevel 5 uses entry 1.
            title = SpriteCache.getText(levelGroupTitles[currentLevel >> 2]);
        } else if (currentScreen == 8) {
            title = SpriteCache.getText(Engine.levelIds[currentLevel]);
        } else {
            // screenTitles, like infoLabelCounts below, is indexed by currentScreen - 2, so this path needs
            // currentScreen of at least 2.
            title = SpriteCache.getText(screenTitles[currentScreen - 2]);
        }
        currentPiece = new TextLayout(title, currentScreen == 2 ? 180 : 232);
        currentPiece.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        padding = 20;
        // The panel starts one pixel below the title text. headerTop and panelTop both hold
        // that top edge.
        headerTop = panelTop = 1 + currentPiece.totalHeight;
        headerHeight = 164;
        headerLeft = 0;
        screenContentWidth = 240;
        for (int index = 0; index < 2; index++) {
            menuLists[index].clearItems();
        }
        menuLists[0].setAttribute(11, panelTop);
        scrollStep = 0;
        infoLabels = null;
        softKeyLabels = null;
        rowMarks = null;
        // This is the space left between the title and the footer after padding on both sides.
        listMaxHeight = getSoftKeyBarTop() - panelTop - (padding << 1);
        softKeyLabels = new TextLayout[2];
        infoLabels = new TextLayout[infoLabelCounts[currentScreen - 2]];
        for (int index = 0; index < infoLabels.length; index++) {
            infoLabels[index] = null;
        }
        for (int index = 0; index < softKeyLabels.length; index++) {
            softKeyLabels[index] = null;
        }
        confirmStep = 0;
        menuLists[1].setAttribute(12, 210);
        switch (currentScreen) {
        case 2: {
            GameLoop.enqueueCommand(27, this);
        }
        // falls through
        case 3: {
            menuLists[0].setAttribute(12, 210);
            if (gameMode == 1) {
                enqueueMessage(163, 12);
            } else if (currentScreen == 3) {
                // select the first page that has an icon
                selectedCar = -1;
                do {
                    selectedCar++;
                } while (carIcons[selectedCar] < 0);
                if (gameMode == 2) {
                    loadState();
                    for (int index = 0; index < upgradeLevels.length; index++) {
                        carUpgrades[selectedCar][index] = upgradeLevels[index];
                    }
                    if (trialTimes[0] == -1) {
                        enqueueMessage(160, 12);
                    } else {
                        enqueueMessage(161, 12);
                    }
                }
            } else if (currentScreen == 2) {
                switch (currentLevel) {
                    case 0: {
                        enqueueMessage(85, 12);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            break;
        }
        case 4: 
        case 5: {
            menuLists[0].setAttribute(14, padding << 1);
            // With padding 20 this gives a width of 200, centred by the offset of 40.
            menuLists[0].setAttribute(12, 240 - (padding << 1));
            if (currentScreen == 4) {
                if (gameMode == 0) {
                    if (currentLevel == 0) {
                        enqueueMessage(168, 12);
                    } else if (currentLevel == 3) {
                        enqueueMessage(166, 12);
                    }
                }
                String[] lines = new String[levelResultRows[currentLevel].length];
                short[] icons = new short[levelResultRows[currentLevel].length];
                int[] fonts = new int[]{64, 64};
                int[] styles = new int[]{1, 0};
                int[] sizes = new int[]{8, 8};
                rowMarks = new byte[lines.length];
                for (int row = 0; row < lines.length; row++) {
                    // Each line is split by "#" into two parts, matching the two entries in fonts,
                    // styles and sizes.
                    lines[row] = new StringBuffer().append("").append(row + 1).append(". ").append(SpriteCache.getText(eventTable[levelResultRows[currentLevel][row]][0])).toString();
                    lines[row] = new StringBuffer().append(lines[row]).append("#").append(SpriteCache.getText(eventTable[levelResultRows[currentLevel][row]][1])).toString();
                    icons[row] = eventTable[levelResultRows[currentLevel][row]][2];
                    rowMarks[row] = 1;
                }
                buildList(0, lines, icons, false, null, true, fonts, styles, sizes, 0);
                break;
            }
            Engine.pageLoaded = false;
            String[] lines;
            int[] times;
            if (gameMode != 2) {
                if (playerRank == 0) {
                    enqueueMessage(157, 12);
                } else {
                    enqueueMessage(95, 12);
                }
                lines = new String[levelResultRows[currentLevel].length + 1];
                times = new int[levelResultRows[currentLevel].length];
                for (int index = 0; index < times.length; index++) {
                    times[index] = finishTimes[index];
                }
            } else {
                // In gameMode 2 the first result fills slot 0 and shows one line. Any later
                // result goes into slot 1, and both are shown.
                if (trialTimes[0] == -1) {
                    trialTimes[0] = raceTime;
                    lines = new String[1];
                    enqueueMessage(162, 12);
                } else {
                    trialTimes[1] = raceTime;
                    lines = new String[2];
                }
                times = new int[lines.length];
                for (int index = 0; index < lines.length; index++) {
                    times[index] = trialTimes[index];
                }
            }
            int[] sorted = insertSorted(times);
            short[] icons = new short[lines.length];
            int[][] colors = new int[lines.length][];
            int[] fonts = new int[]{64, 64, 64};
            int[] styles = new int[]{1, 2, 1};
            int[] sizes = new int[]{8, 8, 8};
            rowMarks = new byte[lines.length];
            if (gameMode != 2) {
                // spread the other entries so that no two times lie within 100 of each other
                int start = 1;
                int end = playerRank;
                for (int pass = 0; pass < 2; pass++) {
                    for (int slot = start; slot < end; slot++) {
                        // Two passes keep every shown time at least 100 apart. Pass 0 covers slots
                        // 1 to playerRank-1, the entries ranked above the player. Pass 1 covers
                        // playerRank to lines.length-2, the entries after the player, which must
                        // also lie more than 100 above raceTime.
                        if (slot >= playerRank && sorted[slot] <= raceTime + 100 || slot > 0 && sorted[slot] <= sorted[slot - 1] + 100) {
                            int newTime;
                            if (pass == 0 && slot < playerRank) {
                                // An entry above the player is pushed 100 past the previous one,
                                // plus a random share of the room left before raceTime-100, and
                                // is capped there. Example: raceTime 5000, previous 1000,
                                // playerRank 3, slot 1 gives the divisor (5000-100-1000)/2 = 1950,
                                // so the new time is 1100 plus 0..255.
                                if ((newTime = sorted[slot - 1] + 100 + (nextRandom() & 255) % Math.max(1, (raceTime - 100 - sorted[slot - 1]) / (playerRank - slot))) >= raceTime - 100) {
                                    newTime = raceTime - 100;
                                }
                            } else if (slot == playerRank) {
                                // The first entry after the player lands 100 to 355 above
                                // raceTime, since the random part is masked to 0..255 before the
                                // modulo.
                                newTime = raceTime + 100 + (nextRandom() & 255) % 1000;
                            } else {
                                newTime = sorted[slot - 1] + 100 + (nextRandom() & 255) % 1000;
                            }
                            // Only the first entry in times that equals the old value is
                            // rewritten, so times keeps the same multiset as sorted even with
                            // duplicates.
                            for (int index = 0; index < times.length; index++) {
                                if (times[index] == sorted[slot]) {
                                    times[index] = newTime;
                                    break;
                                }
                            }
                            sorted[slot] = newTime;
                        }
                    }
                    start = playerRank;
                    end = lines.length - 1;
                }
                // When the player's row is the last line, raceTime is raised above the slowest
                // other time so that the row order still matches the times.
                if (playerRank == lines.length - 1 && raceTime < sorted[lines.length - 2]) {
                    raceTime = sorted[lines.length - 2] + 100 + (nextRandom() & 255) % 1000;
                }
            }
            int sortedPos = 0;
            int found = -1;
            for (int row = 0; row < lines.length; row++) {
                int time;
                String name;
                // Outside gameMode 2, row playerRank is the player's own row and shows
                // raceTime. Every other row takes the next value from sorted.
                if (gameMode == 2 || playerRank != row) {
                    for (int index = 0; index < times.length; index++) {
                        if (sorted[sortedPos] == times[index]) {
                            found = index;
                            break;
                        }
                    }
                    time = times[found];
                    // Marking the used time as -1 makes a duplicate time match its next index on a
                    // later row instead of the same one again.
                    times[found] = -1;
                    if (gameMode != 2) {
                        name = SpriteCache.getText(eventTable[levelResultRows[currentLevel][found]][0]);
                        rowMarks[row] = 1;
                        icons[row] = eventTable[levelResultRows[currentLevel][found]][2];
                    } else {
                        if (found == 0) {
                            name = SpriteCache.getText(102);
                        } else {
                            name = SpriteCache.getText(103);
                        }
                        icons[row] = 820;
                    }
                    colors[row] = new int[]{0xFFFFFF, 0xFFFFFF, 0xFFFF00};
                    ++sortedPos;
                } else {
                    time = raceTime;
                    name = SpriteCache.getText(104);
                    rowMarks[row] = 2;
                    icons[row] = 820;
                    colors[row] = new int[]{0xFFFFFF, 0xFFFFFF, 0xFFFF00};
                }
                splitTime(time);
                // Each part of the time is zero-padded to two digits. Example: parts 1, 5 and 30
                // print as "01:05:30".
                lines[row] = new StringBuffer().append("").append(row + 1).append(". ").append(name).append("#").append(timeParts[0] < 10 ? "0" : "").append(timeParts[0]).append(":").append(timeParts[1] < 10 ? "0" : "").append(timeParts[1]).append(":").append(timeParts[2] < 10 ? "0" : "").append(timeParts[2]).toString();
                short factor;
                // The reward is the level factor scaled by a per-row percentage. Example: factor
                // 500 and rewardPercents[row] 40 give 500 * 40 / 100 = 200.
                int reward = (factor = priceFactors[currentLevel / 4]) * rewardPercents[row] / 100;
                // The last row never pays.
                if (row == lines.length - 1) {
                    reward = 0;
                } else if (playerRank == row) {
                    int unusedCounter = 0;
                    // The player's row adds trickTotal to the factor and 5 per level of upgradeLevels[3] to the
                    // percentage.
                    reward = (factor + trickTotal) * (rewardPercents[playerRank] + 5 * upgradeLevels[3]) / 100;
                    if (trickTotal > bestTrickTotal) {
                        bestTrickTotal = trickTotal;
                    }
                }
                if (gameMode == 0) {
                    // First place on the final level pays a fixed 1000000 instead.
                    if (row == 0 && levelsWon == Engine.levelIds.length - 1) {
                        reward = 1000000;
                    }
                    lines[row] = new StringBuffer().append(lines[row]).append("# + $").append(reward).toString();
                } else if (gameMode == 1) {
                    // Game mode 1 pays half, rounded down. Game mode 2 shows no reward column.
                    reward >>= 1;
                    lines[row] = new StringBuffer().append(lines[row]).append("# + $").append(reward).toString();
                }
                // Only the player's own row is credited to money, and the credit also marks
                // every slot in canUpgrade.
                if (gameMode != 2 && playerRank == row) {
                    money += reward;
                    for (int index = 0; index < canUpgrade.length; index++) {
                        canUpgrade[index] = true;
                    }
                }
            }
            buildList(0, lines, icons, false, colors, true, fonts, styles, sizes, 0);
            if (gameMode == 0 && playerRank == 0) {
                // levelsWon advances only on a first place in gameMode 0. Reaching the level
                // count sets completed and copies upgradeLevels into the current page's shapes.
                if (++levelsWon == Engine.levelIds.length) {
                    carUnlocked[3] = true;
                    completed = true;
                    for (int index = 0; index < upgradeLevels.length; index++) {
                        carUpgrades[selectedCar][index] = upgradeLevels[index];
                    }
                }
                currentLevel = levelsWon;
            }
            GameLoop.enqueueCommand(27, this);
            break;
        }
        case 6: {
            for (int index = 0; index < levelMessageTexts[currentLevel].length; index++) {
                if (levelMessageTexts[currentLevel][index] > -1) {
                    enqueueMessage(levelMessageTexts[currentLevel][index], levelMessageIds[currentLevel][index]);
                }
            }
            break;
        }
        case 7: {
            for (int index = 0; index < endMessageTexts.length; index++) {
                if (endMessageTexts[index] > -1) {
                    enqueueMessage(endMessageTexts[index], endMessageIds[index]);
                }
            }
            break;
        }
        default: {
            break;
        }
        }
        // A step of 0 keeps the focus where it is but rebuilds the info label and panel height.
        moveFocus(0);
        setupPending = false;
    }

    // Returns the values in ascending order; -1 marks a free slot while filling.
    private static int[] insertSorted(int[] values) {
        int value;
        int pos;
        int[] result = new int[values.length];
        for (value = 0; value < result.length; ++value) {
            result[value] = -1;
        }
        for (int index = 0; index < values.length; ++index) {
            value = values[index];
            pos = 0;
            while (pos < result.length) {
                if (result[pos] == -1) {
                    result[pos] = value;
                    break;
                }
                if (value < result[pos]) {
                    int shift = result.length - 1;
                    while (shift > pos) {
                        result[shift] = result[shift - 1];
                        --shift;
                    }
                    result[pos] = value;
                    break;
                }
                ++pos;
            }
        }
        return result;
    }

    private void moveFocus(int step) {
        int top;
        String label;
        needsRedraw = false;
        if (currentScreen == 2) {
            // The slot wraps at both ends of idleIcons.
            if ((selectedSlot += step) > idleIcons.length - 1) {
                selectedSlot = 0;
            } else if (selectedSlot < 0) {
                selectedSlot = (byte)(idleIcons.length - 1);
            }
            // The second pass runs only after headerHeight has been cut so that the panel ends at
            // the footer.
            for (int pass = 0; pass < 2; pass++) {
                String cost = null;
                // Four or more upgradeLevels show text 159 instead of a price. Below that the price
                // comes from upgradeCosts, which needs at least four entries per slot.
                if (upgradeLevels[selectedSlot] < 4) {
                    cost = new StringBuffer().append("").append(upgradeCosts[selectedSlot][upgradeLevels[selectedSlot]]).toString();
                }
                infoLabels[0] = new TextLayout(new StringBuffer().append(SpriteCache.getText(upgradeNames[selectedSlot])).append(upgradeLevels[selectedSlot] >= 4 ? new StringBuffer().append("#").append(SpriteCache.getText(159)).toString() : new StringBuffer().append(" ").append(cost).append("$.").append(canUpgrade[selectedSlot] ? "" : new StringBuffer().append("#").append(SpriteCache.getText(159)).toString()).toString()).toString(), 226);
                top = panelTop + getHintHeight(true);
                int footer = getSoftKeyBarTop();
                if (top + headerHeight <= footer) break;
                headerHeight = footer - top;
                if (top + headerHeight > footer) {
                    needsRedraw = false;
                }
            }
        } else if (currentScreen == 3) {
            if (gameMode == 2 && currentOrder == -1) {
                currentOrder = selectedCar;
            }
            // step to the next page that has an icon, wrapping around
            do {
                // Pages run from 0 to 3 and wrap. Pages with a negative icon id are skipped, so at
                // least one page must have an icon.
                if ((selectedCar += step) < 0) {
                    selectedCar = 3;
                } else if (selectedCar > 3) {
                    selectedCar = 0;
                }
            } while (carIcons[selectedCar] < 0);
            typePalettes[2] = selectedCar;
            if (carUnlocked[selectedCar]) {
                label = SpriteCache.getText(carNames[selectedCar]);
            } else {
                label = SpriteCache.getText(158);
            }
            TextLayout.plainFont.stringWidth(label);
            infoLabels[0] = new TextLayout(label, 226);
            if (panelTop + headerHeight + getHintHeight(false) > getSoftKeyBarTop()) {
                headerHeight = getSoftKeyBarTop() - panelTop - getHintHeight(false);
            }
        }
        // A panel shorter than 118 lifts the icon in drawInfoPanel by the difference. bonusTimer
        // is left unchanged otherwise.
        if (118 > headerHeight) {
            bonusTimer = 118 - headerHeight;
        }
    }

    // Limits the clip rectangle to the area saved by drawPanel.
    private static void clipToView(Graphics graphics, int x, int y, int width, int height) {
        if (x < clipX) {
            width -= clipX - x;
            x = clipX;
        }
        if (x + width > clipX + clipWidth) {
            width -= x + width - clipX - clipWidth;
        }
        if (y < clipY) {
            height -= clipY - y;
            y = clipY;
        }
        if (y + height > clipY + clipHeight) {
            height -= y + height - clipY - clipHeight;
        }
        graphics.setClip(x, y, width, height);
    }

    public static void drawGridBackground(int x, int y, int width, int height, Graphics graphics) {
        gridAlt = false;
        graphics.setClip(x, y, width, height);
        // Shifting the origin by gridPhase from 0 to 15 scrolls the pattern by one pixel per call.
        // The extra 16 in width and height keeps the shifted edge covered.
        x -= gridPhase;
        y -= gridPhase;
        int gridWidth = width + 16;
        height += 16;
        graphics.setColor(0x1C2438);
        int line = x;
        while (line < x + gridWidth) {
            graphics.drawLine(line, y, line, y + height);
            line += 16;
        }
        line = y;
        while (line < y + height) {
            graphics.drawLine(x, line, x + gridWidth, line);
            line += 16;
        }
        line = y;
        // Rows alternate their start between 0 and 16 and fill every other 16-pixel cell, which
        // gives a checkerboard.
        while (line < y + height) {
            gridAlt = !gridAlt;
            int cell = x + (gridAlt ? 0 : 16);
            while (cell < x + gridWidth) {
                graphics.fillRect(cell, line, 16, 16);
                cell += 32;
            }
            line += 16;
        }
        ++gridPhase;
        if (gridPhase == 16) {
            gridPhase = 0;
        }
    }

    private static void drawPanel(int x, int y, int width, int height, byte borders, boolean flag, int extraA, int extraB, boolean drawCorners, short[] sprites, Graphics graphics) {
        // The caller's clip is saved here, both for clipToView and to be restored after the border
        // lines.
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
        // A panel wholly outside the clip draws nothing, not even its fill.
        if (clipX > x + width || clipX + clipWidth < x || clipY > y + height || clipY + clipHeight < y) {
            return;
        }
        graphics.setColor(0xA2FF00);
        clipToView(graphics, x + 1, y, width, 1);
        // The borders bits are: 1 top, 2 bottom, 4 left, 8 right, 16 corners.
        if ((borders & 1) != 0) {
            graphics.fillRect(x + 1, y, width - 2, 1);
        }
        clipToView(graphics, x + 1, y + height - 1, width, 2);
        if ((borders & 2) != 0) {
            graphics.fillRect(x + 1, y + height - 1, width - 2, 1);
        }
        clipToView(graphics, x, y + 1, 1, height - 2);
        if ((borders & 4) != 0) {
            graphics.fillRect(x, y + 1, 1, height - 2);
        }
        clipToView(graphics, x + width - 1, y + 1, 2, height - 1);
        if ((borders & 8) != 0) {
            graphics.fillRect(x + width - 1, y + 1, 1, height - 2);
        }
        // The full clip is restored before the corners so that the sprites are not cut to a
        // one-pixel strip.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if ((borders & 16) != 0) {
            if (drawCorners) {
                SpriteCache.drawObject(x, y, 887, graphics);
                SpriteCache.drawObject(x + width - 1, y, 886, graphics);
                SpriteCache.drawObject(x, y + height - 1, 884, graphics);
                SpriteCache.drawObject(x + width - 1, y + height - 1, 885, graphics);
            }
            graphics.fillRect(x, y, 1, 1);
            graphics.fillRect(x + width - 1, y, 1, 1);
            graphics.fillRect(x, y + height - 1, 1, 1);
            graphics.fillRect(x + width - 1, y + height - 1, 1, 1);
        }
        // The inside is filled last, so it stays one pixel inside the borders.
        graphics.setColor(0);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
    }

    private static void drawArrows(Graphics graphics) {
        int x = screenContentWidth >> 1;
        int top = panelTop;
        if (currentScreen == 3) {
            // In page mode the arrows are centred in the area right of headerLeft. Example:
            // headerLeft 40 gives 40 + 100 = 140.
            x = headerLeft + (240 - headerLeft >> 1);
        }
        SpriteCache.drawObject(x, panelTop, 668, graphics);
        // One sprite sits on the panel's top edge and the other on its bottom edge.
        SpriteCache.drawObject(x, top + headerHeight, 666, graphics);
    }

    private static void drawInfoPanel(Graphics graphics) {
        graphics.setClip(headerLeft, headerTop, 240 - headerLeft, headerHeight);
        graphics.setColor(0);
        graphics.fillRect(headerLeft, headerTop, 240 - headerLeft, headerHeight);
        drawGridBackground(headerLeft, headerTop, 240 - headerLeft, headerHeight, graphics);
        graphics.setClip(0, 0, 240, 320);
        int savedX = headerLeft;
        int iconY = headerTop - bonusTimer - 10;
        // headerLeft is borrowed as the icon x, 25 pixels in, and is restored below.
        headerLeft += 25;
        if (carUnlocked[selectedCar]) {
            if (iconGrid != null) {
                SpriteCache.drawObject(headerLeft, iconY, iconGrid[selectedCar][1], graphics);
                SpriteCache.drawObject(headerLeft, iconY, iconGrid[selectedCar][2], graphics);
                int first = 3;
                int second = 4;
                // From three levels of upgradeLevels[2] upward, the second pair of layers is drawn
                // instead of the first.
                if (upgradeLevels[2] >= 3) {
                    first = 5;
                    second = 6;
                }
                SpriteCache.drawObject(headerLeft, iconY, iconGrid[selectedCar][first], graphics);
                SpriteCache.drawObject(headerLeft, iconY, iconGrid[selectedCar][second], graphics);
                // The icon is drawn one pixel lower when upgradeLevels[1] is at least 1.
                if (upgradeLevels[1] >= 1) {
                    ++iconY;
                }
            }
            SpriteCache.drawObject(headerLeft, iconY, carIcons[selectedCar], graphics);
        } else {
            // Pages not yet checked show sprite 278 instead of their icon.
            SpriteCache.drawObject(headerLeft, iconY, 278, graphics);
        }
        headerLeft = savedX;
        graphics.setClip(0, 0, 240, 320);
    }

    public static void drawLabel(Graphics graphics, boolean highlighted, boolean selected, int x, int y) {
        drawSoftKeys(graphics, selected, x, y, false);
    }

    public static void drawSoftKeys(Graphics graphics, boolean showArrow, int leftLabel, int rightLabel,
            boolean skipBackground) {
        graphics.setClip(0, 0, 240, 320);
        // The bar is filled, and its divider drawn below, only when at least one label is shown.
        if (!skipBackground && (rightLabel > -1 || leftLabel > -1)) {
            int barTop = getSoftKeyBarTop();
            graphics.setColor(0);
            graphics.fillRect(0, barTop, 240, 320 - barTop);
        }
        if (softKeyLabels == null) {
            softKeyLabels = new TextLayout[2];
        }
        int rightWidth;
        int rightHeight;
        if (rightLabel > -1) {
            String s = SpriteCache.getText(rightLabel);
            softKeyLabels[1] = new TextLayout(s, TextLayout.plainFont.stringWidth(s) + 1);
            rightWidth = softKeyLabels[1].contentWidth + 6;
            rightHeight = softKeyLabels[1].totalHeight + 6;
        } else {
            // Without a right label the corner keeps a 12 by 9 box for the arrow sprite.
            rightWidth = 12;
            rightHeight = 9;
        }
        int leftHeight;
        if (leftLabel > -1) {
            String s = SpriteCache.getText(leftLabel);
            softKeyLabels[0] = new TextLayout(s, TextLayout.plainFont.stringWidth(s) + 1);
            leftHeight = softKeyLabels[0].totalHeight + 6;
        } else {
            leftHeight = 9;
        }
        int leftY = 320 - leftHeight;
        int rightY = 320 - rightHeight;
        int rightX = 240 - rightWidth;
        // Each label is drawn twice: a black shadow one pixel off, then the white text
        if ((!showArrow || leftLabel >= 0) && leftLabel > -1) {
            softKeyLabels[0].paint(graphics, 4, leftY + 3 + 1, 0, 0);
            softKeyLabels[0].paint(graphics, 3, leftY + 3, 16777215, 16777215);
        }
        if (rightLabel > -1) {
            softKeyLabels[1].paint(graphics, rightX + 3 + 1, rightY + 3 + 1, 0, 0);
            softKeyLabels[1].paint(graphics, rightX + 3, rightY + 3, 16777215, 16777215);
        } else if (showArrow && leftLabel > -1) {
            SpriteCache.drawObject(rightX, rightY, 667, graphics);
        } else if (showArrow && rightLabel < 0) {
            SpriteCache.drawObject(rightX, rightY, 667, graphics);
        }
        if (!skipBackground && (rightLabel > -1 || leftLabel > -1)) {
            int barTop = getSoftKeyBarTop();
            graphics.setColor(10682112);
            graphics.drawLine(0, barTop, 240, barTop);
        }
    }

    private static int getHintHeight(boolean withIcon) {
        int height = infoLabels[0].totalHeight;
        int minHeight = -1;
        // With an icon the hint is at least 34 px tall, plus 5 px below it.
        if (withIcon) {
            minHeight = 34;
        }
        if (minHeight > height) {
            height = minHeight;
        }
        return height + 5;
    }

    public static int getSoftKeyBarTop() {
        if (softKeyLabels != null) {
            // A missing right label is created here from text 11, or from text 7 when no labels
            // exist yet, so the bar height is always known.
            if (softKeyLabels[1] == null) {
                String s = SpriteCache.getText(11);
                softKeyLabels[1] = new TextLayout(s, TextLayout.plainFont.stringWidth(s) + 1);
            }
        } else {
            softKeyLabels = new TextLayout[2];
            String s = SpriteCache.getText(7);
            softKeyLabels[1] = new TextLayout(s, TextLayout.plainFont.stringWidth(s) + 1);
        }
        // For example a 14-px label gives 20, so the bar top is 299. Labels shorter than 9 px use
        // 310.
        int labelHeight = softKeyLabels[1].totalHeight + 6;
        int top = 320 - labelHeight;
        int result;
        if (9 > labelHeight) {
            result = 310;
        } else {
            result = top - 1;
        }
        return result;
    }

    private static void buildList(int listIndex, String[] labels, short[] iconIds, boolean indentItems,
            int[][] itemData, boolean flag, int[] data1, int[] data2, int[] data3, int extra) {
        menuLists[listIndex].clearItems();
        for (int n = 0; n < labels.length; n++) {
            // iconIds and, when given, itemData need at least as many entries as labels.
            short icon = iconIds[n];
            TextWidget item = new TextWidget(labels[n], icon, menuLists[listIndex],
                    itemData != null ? itemData[n] : null, itemData != null ? itemData[n] : null, flag, data1, data2,
                    data3, extra);
            menuLists[listIndex].addItem(item);
            // From the third item on, rows take the focus, so a prompt's choices can be selected.
            // From the fourth item on, they also get colour style 12.
            if (indentItems) {
                if (n > 1) {
                    item.focusIndex = 16;
                }
                if (n > 2) {
                    menuLists[listIndex].getItem(n).setAttr(12, 10272511);
                }
            }
        }
        int listHeight;
        // Lists taller than listMaxHeight are capped and scroll instead.
        if ((listHeight = menuLists[listIndex].totalHeight()) > listMaxHeight) {
            listHeight = listMaxHeight;
        }
        menuLists[listIndex].setAttribute(13, listHeight);
        menuLists[listIndex].setStyle(12, 8368895);
        menuLists[listIndex].selectFirstVisible();
    }

    private void confirmUpgrade() {
        // Only option index 2 of the dialog buys the upgrade, but any confirm closes the dialog.
        if (confirmStep == 2 && menuLists[1].getSelectedIndex() == 2) {
            // The cost is looked up at the current level, before it is raised.
            money -= upgradeCosts[selectedSlot][upgradeLevels[selectedSlot]];
            upgradeLevels[selectedSlot]++;
            // The same upgrade cannot be bought again until canUpgrade is set again.
            canUpgrade[selectedSlot] = false;
            GameLoop.enqueueCommand(27, this);
            moveFocus(0);
        }
        confirmStep = 0;
    }

    private static void drawList(int listIndex, Graphics graphics) {
        // List 0 is hidden while a dialog is open, and list 1 is drawn only while one is open.
        if (listIndex == 0 && confirmStep != 0 || listIndex == 1 && confirmStep == 0) {
            return;
        }
        int height = menuLists[listIndex].contentHeight();
        int width = menuLists[listIndex].contentWidth();
        int contentHeight = menuLists[listIndex].totalHeight();
        int viewHeight = menuLists[listIndex].visibleHeight();
        int scroll = menuLists[listIndex].getScrollOffset();
        int x = 0 + (240 - width >> 1);
        int y = panelTop + padding + (listMaxHeight - height >> 1);
        if (listIndex == 0) {
            y = panelTop + padding;
        }
        // Screen mode 1 draws the list at a fixed y with no clip or background frames.
        if (currentScreen == 1) {
            y = 94 + padding;
        } else {
            int overflow;
            // overflow is the part of the list that does not fit in the view.
            if ((overflow = height - viewHeight) < 0) {
                overflow = 0;
            }
            int clipY = y - padding;
            int fullHeight = height + (padding << 1);
            int clipHeight;
            // The clip trims the padding and half the overflow only on the sides with more content
            // beyond them. At the top only the bottom is trimmed, at the end only the top, and in
            // between both.
            if (overflow > 0) {
                if (scroll == 0) {
                    clipHeight = fullHeight - (padding + (overflow >> 1));
                } else if (scroll == contentHeight - viewHeight) {
                    clipY += padding + (overflow >> 1);
                    clipHeight = fullHeight - (padding + (overflow >> 1));
                } else {
                    clipY += padding + (overflow >> 1);
                    clipHeight = fullHeight - ((padding << 1) + overflow);
                }
            } else {
                clipHeight = fullHeight + padding;
            }
            graphics.setClip(0, clipY, 240, clipHeight);
            if (listIndex == 0) {
                int rowY = panelTop - scroll + (overflow >> 1);
                for (int n = 0; n < menuLists[listIndex].itemCount(); n++) {
                    int rowHeight = menuLists[listIndex].getItem(n).getHeight();
                    // Style 1 rows use highlightFrame and style 2 rows use selectedFrame. Other
                    // rows get no frame.
                    if (rowMarks[n] == 1) {
                        drawPanel(0, rowY, 240, rowHeight + (padding << 1), (byte) 31, false, 100, 0, false,
                                highlightFrame, graphics);
                    } else if (rowMarks[n] == 2) {
                        drawPanel(0, rowY, 240, rowHeight + (padding << 1), (byte) 31, false, 100, 0, false,
                                selectedFrame, graphics);
                    }
                    rowY += rowHeight + menuLists[listIndex].getAttribute(14);
                }
                x = 0 + padding;
                y = panelTop + padding;
            } else if (menuLists[listIndex].itemCount() > 0) {
                drawPanel(x - padding, y - padding - scroll + (overflow >> 1), width + (padding << 1),
                        contentHeight + (padding << 1), (byte) 31, false, 100, 0, true, highlightFrame, graphics);
            } else {
                graphics.setColor(10682112);
                graphics.fillRect(x - padding, y - padding - scroll + (overflow >> 1), width + (padding << 1),
                        contentHeight + (padding << 1));
                graphics.setColor(1315369);
                graphics.fillRect(x - padding + 1, y - padding - scroll + (overflow >> 1) + 1,
                        width + (padding << 1) - 2, contentHeight + (padding << 1) - 2);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        menuLists[listIndex].paintItems(graphics, x, y);
    }

    private static void clearScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(1315369);
        graphics.fillRect(0, 0, 240, 320);
    }

    private static void drawTitleBar(Graphics graphics) {
        graphics.setColor(10682112);
        graphics.drawLine(0, currentPiece.totalHeight, 240, currentPiece.totalHeight);
        currentPiece.paint(graphics, 4, 0, 8368895, 16777215);
        // Screen modes 2, 3, 7 and 8 are drawn without the content panel.
        if (currentScreen != 2 && currentScreen != 3 && currentScreen != 7 && currentScreen != 8) {
            drawGridBackground(0, panelTop, 240, getSoftKeyBarTop() - panelTop, graphics);
        }
    }

    private static void drawUpgradeBars(Graphics graphics, byte[] levels, boolean highlightSelected) {
        int textY = 0 + (currentPiece.totalHeight - 12 >> 1);
        if (currentScreen == 2) {
            // Credits are shown right-aligned in the title bar
            int remaining = Math.abs(money);
            int digitCount;
            if (remaining < 10) {
                digitCount = 1;
            } else {
                digitCount = 0;
                for (; remaining > 0; remaining /= 10) {
                    digitCount++;
                }
            }
            // Each digit is 12 px wide, and the credits icon sits 13 px left of the first digit.
            int digitX = 240 - digitCount * 12 - 13;
            SpriteCache.drawObject(digitX - 13, textY - 2, 711, graphics);
            // Digits come from credits itself, not the absolute value, so credits must be
            // non-negative to index digitSprites 0..9. powersOfTen needs at least digitCount
            // entries.
            int value = money;
            int digitWidth = SpriteCache.readValue(digitSprites[0], 0);
            for (int place = digitCount - 1; place >= 0; place--) {
                int power = powersOfTen[place];
                int digit = value / power;
                value -= digit * power;
                SpriteCache.drawObject(digitX, textY, digitSprites[digit], graphics);
                digitX += digitWidth;
            }
        }
        int totalWidth = screenContentWidth;
        int barY = panelTop + headerHeight - 35;
        graphics.setColor(2307175);
        graphics.fillRect(0, barY, totalWidth, 15);
        // The icons sit in four columns, each a quarter of screenContentWidth wide, starting at x = 14.
        int columnWidth = totalWidth >> 2;
        int iconX = 14;
        for (byte n = 0; n < upgradeLevels.length; n++) {
            if (highlightSelected && n == selectedSlot) {
                if (activeIcons != null) {
                    SpriteCache.drawObject(iconX, barY + 7, activeIcons[n], graphics);
                } else {
                    SpriteCache.drawObject(iconX, barY + 7, upgradeIcons[n], graphics);
                }
            } else {
                SpriteCache.drawObject(iconX, barY + 7, upgradeIcons[n], graphics);
            }
            int meterX = iconX + 19 + 4;
            byte level = levels[n];
            int meterY = barY + 3 - 2;
            // Five level steps, drawn from the bottom up
            for (int step = 0; step < 5; step++) {
                // Level 0 lights one step and level 4 lights all five. Step lines are two pixels
                // apart, from meterY+10 at the bottom up to meterY+2.
                if (step < level + 1) {
                    if (currentScreen != 3 && !canUpgrade[n]) {
                        graphics.setColor(10272511);
                    } else {
                        graphics.setColor(10272511);
                    }
                } else {
                    graphics.setColor(1645349);
                }
                int lineY = meterY + (5 - step << 1);
                graphics.drawLine(meterX + 1, lineY, meterX + 1 + 17, lineY);
            }
            iconX += columnWidth;
        }
    }

    private static void drawHint(Graphics graphics, int value, boolean flag) {
        int y = panelTop + headerHeight;
        graphics.setColor(10682112);
        graphics.drawLine(0, y, 240, y);
        y++;
        int x = 120 - (infoLabels[0].contentWidth >> 1);
        // Warns when the selected upgrade is blocked or already at level 4.
        if (currentScreen == 2 && (!canUpgrade[selectedSlot] || upgradeLevels[selectedSlot] >= 4)) {
            // The last part of the hint is shown in a warning colour
            infoLabels[0].paintRange(graphics, x, y, 8368895, 16777215, 0, infoLabels[0].lines.length - 1, false);
            infoLabels[0].paintRange(graphics, x, y, 14227994, 14227994, infoLabels[0].lines.length - 1,
                    infoLabels[0].lines.length, false);
            return;
        }
        infoLabels[0].paint(graphics, x, y, 8368895, 16777215);
    }

    public static void clearMessages() {
        while (queueSize > 0) {
            dequeueMessage();
        }
    }

    private static void dequeueMessage() {
        if (queueSize > 0) {
            // Shifts every entry down one so that index 0 stays the oldest message.
            for (int n = 1; n < queueSize; n++) {
                queueTexts[n - 1] = queueTexts[n];
                queueIcons[n - 1] = queueIcons[n];
                queueMessages[n - 1] = queueMessages[n];
            }
            queueSize--;
        }
    }

    private static void enqueueMessage(int value, int id) {
        // The value is truncated to a short. The display duration comes from eventTable[id][2].
        queueTexts[queueSize] = (short) value;
        queueIcons[queueSize] = eventTable[id][2];
        queueMessages[queueSize] = (short) id;
        // When full, the last slot is overwritten
        if (queueSize < queueTexts.length - 1) {
            queueSize++;
        }
    }

    private static final void drawStack(int x, int y, int width, int rowHeight, int shade, int spriteIndex,
            Graphics graphics) {
        // x is widened by 8 bits so that width is 8.8 fixed point
        int step = width >> 2;
        int left = x << 8;
        graphics.setColor(tintColor(shade, 4665361));
        graphics.fillRect(left >> 8, y, width >> 8, rowHeight);
        SpriteCache.drawObject((left >> 8) + (width >> 8), y, edgeSprites[spriteIndex], graphics);
        int rowY = y + rowHeight;
        int rowLeft = left - step;
        int rowWidth = width + (step << 1);
        graphics.setColor(tintColor(shade, 3745029));
        graphics.fillRect(rowLeft >> 8, rowY, rowWidth >> 8, rowHeight);
        int lastY = rowY + rowHeight;
        int lastLeft = rowLeft - step;
        int lastWidth = rowWidth + (step << 1);
        graphics.setColor(tintColor(shade, 2694150));
        graphics.fillRect(lastLeft >> 8, lastY, lastWidth >> 8, rowHeight);
    }

    /** Splits milliseconds into minutes, seconds and hundredths. */
    public static void splitTime(int millis) {
        int[] parts = timeParts;
        // Thousandths are dropped. For example 83456 gives 1 minute, 23 seconds and 45 hundredths.
        parts[0] = millis / 60000;
        int rest = millis - parts[0] * 60000;
        parts[1] = rest / 1000;
        parts[2] = (rest - parts[1] * 1000) / 10;
    }

    private static void drawTime(int right, int y, int millis, short[] glyphs, Graphics graphics) {
        int digitWidth = SpriteCache.readValue(glyphs[0], 0);
        int separatorWidth = SpriteCache.readValue(glyphs[10], 0);
        int x = right - ((digitWidth << 1) + digitWidth + separatorWidth);
        splitTime(millis);
        // Packs minutes, seconds and hundredths into six decimal digits. For example 83456 ms
        // gives 1, 23, 45 and the value 12345, drawn as 01:23:45. Each digit stays in 0..9 only
        // while minutes are below 100.
        int value = timeParts[0] * 10000 + timeParts[1] * 100 + timeParts[2];
        int divisor = 100000;
        int halfDigit = digitWidth >> 1;
        for (int n = 0; n < 6; n++) {
            // glyphs[10] is the separator, inserted before the third and fifth digits.
            if (n == 2 || n == 4) {
                int separatorX = x + (separatorWidth >> 1);
                drawCenteredSprite(separatorX, y, glyphs[10], graphics);
                x = separatorX + halfDigit;
            }
            int digit = value / divisor;
            value -= digit * divisor;
            divisor /= 10;
            int digitX = x + halfDigit;
            drawCenteredSprite(digitX, y, glyphs[digit], graphics);
            x = digitX + halfDigit;
        }
    }

    private static final void drawHud(Graphics graphics) {
        // The array is created before loading, so an image that fails to load stays null and is
        // not retried.
        if (hudImages == null) {
            hudImages = new Image[5];
            try {
                hudImages[0] = GameLoop.loadImage("/ma.png");
                hudImages[1] = GameLoop.loadImage("/mb.png");
                hudImages[2] = GameLoop.loadImage("/mc.png");
                hudImages[3] = GameLoop.loadImage("/md.png");
                hudImages[4] = GameLoop.loadImage("/me.png");
            } catch (Exception e) {}
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(hudImages[0], 0, 0, 0);
        blinkToggle = !blinkToggle;
        // throttle is a fraction of 256, so 128 gives half of maxSpeed.
        int speed = throttle * maxSpeed >> 8;
        int gaugeHeight;
        // For example speed 200 gives 87, capped to 85 so the gauge stays inside its 95-px
        // baseline.
        if ((gaugeHeight = speed * 87 / 200) > 85) {
            gaugeHeight = 85;
        }
        // The gauge top jitters by two pixels every frame
        graphics.setClip(45, 95 - gaugeHeight + (blinkToggle ? 2 : -2), 49, gaugeHeight + (blinkToggle ? -2 : 2));
        graphics.drawImage(hudImages[1], 45, 8, 0);
        graphics.setClip(0, 0, 240, 320);
        // The readout shows twice the internal speed.
        drawDigits(graphics, 37, 33, speed + speed, 3);
        graphics.setClip(0, 0, 240, 320);
        int gear;
        // For example a ratio of 128 gives 128*6 >> 8 = 3, so gear 4. A full 256 gives 7, which is
        // capped to 6.
        if ((gear = (throttle * 6 >> 8) + 1) > 6) {
            gear = 6;
        }
        drawDigits(graphics, 12, 33, gear, 1);
        graphics.setClip(0, 0, 240, 320);
        int[][] segments = {{0, 0, 16, 7}, {0, 7, 16, 9}, {0, 16, 16, 10}};
        // Each of the three clipped segments shows the left part of the strip while that hit is
        // still left, and the right part once it is used up.
        int remaining = ammo;
        for (int n = 0; n < 3; n++) {
            graphics.setClip(88 + segments[n][0], 1 + segments[n][1], segments[n][2], segments[n][3]);
            if (n < remaining) {
                graphics.drawImage(hudImages[2], 72, 1, 0);
            } else {
                graphics.drawImage(hudImages[2], 88, 1, 0);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        // Laps are stored from 0 and shown from 1.
        drawCounterGlyph(graphics, 150, 5, playerRank + 1);
        drawCounterGlyph(graphics, 172, 5, 10);
        drawCounterGlyph(graphics, 194, 5, racerCount + 1);
        graphics.setClip(0, 0, 240, 320);
        // The time readout is centred in a seven-digit-wide box near the right edge.
        int timeWidth = SpriteCache.readValue(digitSprites[0], 0) * 7;
        int digitHeight = SpriteCache.readValue(digitSprites[0], 1);
        int timeX = 240 - ((timeWidth >> 1) + 4);
        int timeY = 60 - (digitHeight << 1);
        timeY += 2;
        drawTime(timeX, timeY, raceTime, digitSprites, graphics);
        if (compareTimer > 0) {
            int nextY = timeY + ((digitHeight >> 1) + 2);
            nextY -= 3;
            int compareY = nextY + ((digitHeight >> 1) + 2);
            int compareTime = 0;
            // Game mode 2 compares against trialTimes[0], or 0 when it is negative. Other
            // difficulties use the track's best time.
            if (gameMode == 2) {
                if (trialTimes[0] >= 0) {
                    compareTime = trialTimes[0];
                }
            } else {
                compareTime = bestTimes[currentLevel];
            }
            drawTime(timeX, compareY, compareTime, smallDigitSprites, graphics);
        }
    }

    private static void drawDigits(Graphics graphics, int x, int y, int value, int digits) {
        Image image = hudImages[3];
        int blankLeading = 0;
        int divisor = 1;
        // Only three-digit values start with divisor 100. Any other count uses divisor 1 and draws
        // just the units.
        if (digits == 3) {
            blankLeading = 1;
            divisor = 100;
        }
        for (int n = 0; n < digits; n++) {
            int digit = value / divisor;
            // Leading zeros use frame 10 instead of the zero digit
            if (blankLeading != 0 && digit == 0) {
                digit = 10;
            } else if (digit != 0) {
                blankLeading = 0;
            }
            value %= divisor;
            divisor /= 10;
            graphics.setClip(x, 33, 14, 21);
            // hudImages[3] is a strip of 14-px frames, and the clip shows only one frame. Frame 10
            // is the blank.
            graphics.drawImage(image, x - digit * 14, 33, 0);
            x += 14;
        }
    }

    private static void drawCounterGlyph(Graphics graphics, int x, int y, int frame) {
        Image image = hudImages[4];
        graphics.setClip(x, 5, 22, 17);
        // hudImages[4] is a strip of 22-px frames. Frame 10 is drawn between the lap numbers.
        graphics.drawImage(image, x - frame * 22, 5, 0);
    }

    private static final void spawnParticle(byte type, int x, int y, int depth, int speedX, int speedY) {
        if (particleCount >= 128) {
            return;
        }
        int slot;
        // A slot is free while its type is 0, so spawned particles must use a nonzero type. The
        // count check above guarantees a free slot exists.
        for (slot = 0; slot < 128 && particleTypes[slot] != 0; slot++) {}
        // particleOrder lists occupied slots in draw order; only its first particleCount entries
        // are valid.
        particleOrder[particleCount++] = (byte) slot;
        particleTypes[slot] = type;
        particleX[slot] = x;
        particleY[slot] = y;
        particleDepth[slot] = depth;
        particleSpeedX[slot] = speedX;
        particleSpeedY[slot] = speedY;
        // Each particle lives up to 511 less than its type's base lifetime, so particles of one
        // type do not all expire together.
        particleLife[slot] = particleLifetimes[type] - (nextRandom() & 0x1ff);
    }

    /** Quicksorts the draw order in [from, to) by depth, deepest first. */
    private static final void sortParticles(int from, int to) {
        if (to > from + 1) {
            int pivot = particleDepth[particleOrder[from] & 0xff];
            int low = from + 1;
            int high = to;
            while (low < high) {
                if (particleDepth[particleOrder[low] & 0xff] >= pivot) {
                    low++;
                    continue;
                }
                high--;
                swapParticles(low, high);
            }
            low--;
            swapParticles(low, from);
            sortParticles(from, low);
            sortParticles(high, to);
        }
    }

    private static final void swapParticles(int first, int second) {
        byte slot = particleOrder[first];
        particleOrder[first] = particleOrder[second];
        particleOrder[second] = slot;
    }

    private static void changePhase(byte newPhase) {
        // Game mode 2 never changes phase.
        if (gameMode == 2) {
            return;
        }
        // Same-phase requests are ignored, and a request for phase 0 is ignored while in phase 2
        // or 3.
        if (newPhase != trickState && (newPhase != 0 || trickState != 3 && trickState != 2)) {
            trickClock = 0;
            // A move from 3 to 2 only resets trickClock; the phase stays 3.
            if (newPhase != 2 || trickState != 3) {
                // Going from 0 to 1 keeps trickPoints running, unlike other entries into phase 1.
                if (newPhase == 1 && trickState == 0) {
                    comboLevel = 1;
                    trickState = newPhase;
                    return;
                }
                trickState = newPhase;
                switch (newPhase) {
                    case 1:
                        trickPoints = 0;
                        comboLevel = 1;
                        return;
                    case 2:
                        comboLevel = 1;
                        // Whole seconds only; for example a timer of 12345 gives 12.
                        trickDrain = trickPoints / 1000;
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
