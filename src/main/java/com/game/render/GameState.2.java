package com.game.render;

import com.game.core.Scene;
import com.game.core.ui.ItemList;
import com.game.core.ui.TextLayout;
import javax.microedition.lcdui.Image;

public final class GameState extends Scene
{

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

    private static int position = 0;

    private static int stepCount = 0;

    private static int maxDistance = 1280000;

    /**
     * The four masks are distinct single bits (1, 2, 4, 8), so they can be combined with | and
     * tested with & without overlap.
     */
    private static int maskFirst = 1;

    private static int maskSecond = 2;

    private static int maskThird = 4;

    private static int maskFourth = 8;

    private static int limitHigh = 1500;

    private static int limitLow = 1100;

    /**
     * All three rows hold six entries, so a column index such as levelIndex must stay in 0..5. The
     * first row rises by 20, the second falls by 150, and the third falls by 3 or 4 per column.
     */
    private static final int[][] levelTable = new int[][]
    {
        { 100, 120, 140, 160, 180, 200 }, { 1200, 1050, 900, 750, 600, 450 }, { 25, 22, 19, 16, 12, 9 }
    };

    private static int levelIndex = 0;

    public static int[] scores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private static int mode;

    private static short[] barFrames = new short[]
    {
        915, 914, 913, 912, 911, 910, 909, 929, 928, 927, 926, 925, 924, 923, 901, 900, 899, 898, 897, 896, 895, 908, 907, 906, 905, 904, 903, 902, 922, 921, 920, 919, 918, 917, 916, 894, 893, 892, 891, 890, 889, 888
    };
    private static final short[] labelFrames = {689, 690, 691, 692, 693, 694, 695, 696, 697, 698, 699};

    private static final short[] valueFrames = {700, 701, 702, 703, 704, 705, 706, 707, 708, 709, 710};

    private static short[] fadeFrames = {720, 719, 718, 717, 716, 715, 714};

    private static short[] countdownFrames = {48, 47, 46, 45, 44, 43, 42, 41, 40, 39, 38, 37, 36, 35, 34, 33, 32, 31, 30, 29, 28};

    private static short[] leftFrames = {847, 846, 845, 844, 843, 842, 841};

    private static short[] rightFrames = {833, 832, 831, 830, 829, 828, 826};
    /**
     * leftFrames and rightFrames must stay declared above this line. Otherwise they are still null
     * when the outer array is built, and both rows are stored as null.
     */
    private static final short[][] sideFrames = new short[][]
    {
        leftFrames, rightFrames
    };
    private static final short[][] playerFrames = new short[][]
    {
        { 724, 723, 722, 721, 725, 726, 727 }, { 739, 738, 737, 736, 740, 741, 742 }, { 754, 753, 752, 751, 755, 756, 757 }, { 769, 768, 767, 766, 770, 771, 772 }
    };
    private static final short[] iconFrames = new short[]
    {
        260, 821, 822, 823
    };

    private static short[] poseFrames = new short[]
    {
        790, 791, 792, 787, 788, 789, 784, 785, 786, 781, 782, 783, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 798, 797, 796, 795, 794, 793, 804, 803, 802, 801, 800, 799
    };
    private static short[][] playerPoseFrames = new short[][]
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
    private static short[][][] runFrames = new short[][][]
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
    private static short[][] standFrames = new short[][]
    {
        { 305, 305, 304, 303, 302, 301, 300 }, { 417, 417, 416, 415, 414, 413, 412 }, { 536, 536, 535, 534, 533, 532, 531 }
    };
    private static short[][][] jumpFrames = new short[][][]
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
    private static short[][][] fallFrames = new short[][][]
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

    private static short[][][] turnFrames = new short[][][]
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
    private static byte[] sineTable = new byte[256];

    /**
     * Taken when the class is initialized, not when a GameState is constructed.
     */
    private static long loadTime = System.currentTimeMillis();

    /**
     * The entity arrays are parallel: one index names the same entity in every array. All are
     * sized 16 and must be resized together.
     */
    private static byte[] entityTypes = new byte[16];

    private static int[] entityX = new int[16];

    private static int[] entityY = new int[16];

    private static boolean[] entityActive = new boolean[16];
    private static boolean[] entityVisible = new boolean[16];
    private static boolean[] entityHit = new boolean[16];

    private static int[] entityZ = new int[16];
    private static int[] entitySpeedX = new int[16];

    private static int[] entitySpeedY = new int[16];
    private static int[] entitySpeedZ = new int[16];
    private static int[] entityTimer = new int[16];
    private static int[] entityFrame = new int[16];
    private static int[] entityWidth = new int[16];
    private static int[] entityHeight = new int[16];

    private static byte[] entityStates = new byte[16];
    private static int entityCount = 0;

    private static final short[] scaleFactors = new short[]
    {
        0, 5612, 4096, 4489, 4096, 1403
    };
    private static boolean paused = false;
    private static int[] gridX = new int[9];
    private static int[] gridY = new int[9];

    private static Image[] images = null;
    private static int[] imageOffsets = null;

    private static short[][] frameGroups = new short[][]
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
    private static byte[] resourceStates = new byte[resourceIds.length];

    private static int columns = 6;
    private static int rows = 7;
    private static int cursor = 0;

    private static int[] playerScores = new int[4];
    /**
     * Each entry is a single bit (bits 4, 5, 27 and 28), so one key state word can be tested
     * against all four with &. The table has one entry per slot of the four-entry player arrays
     * below.
     */
    private static final int[] keyMasks = new int[]
    {
        16, 32, 134217728, 268435456
    };
    private static byte[] playerStates = new byte[4];
    private static int difficulty;
    private static boolean firstRun = true;
    private static short[] arrowFrames = new short[]
    {
        67, 66, 65, 64
    };
    private static final short[] buttonFrames = new short[]
    {
        66, 67, 65, 165
    };

    private static short[][] menuFrames = new short[][]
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
    private static short[][] teamFrames = new short[][]
    {
        { 883, 949, 945, 276, 268, 272, 264, 879, 11, 15, 7 }, { 882, 948, 944, 275, 267, 271, 263, 878, 10, 14, 6 }, { 881, 947, 943, 274, 266, 270, 262, 877, 9, 13, 5 }, { 880, 946, 942, 273, 265, 269, 261, 876, 8, 12, 4 }
    };
    private static short[] flagFrames = new short[]
    {
        935, 937, 939, 941
    };
    private static short[] badgeFrames = new short[]
    {
        930, 931, 932, 933
    };
    private static short[] markerFrames = new short[]
    {
        934, 936, 938, 940
    };
    private static short[] bonusValues = new short[]
    {
        2000, 4000, 8000
    };
    private static byte[] percentSteps = new byte[]
    {
        100, 50, 25, 0
    };
    public static boolean showHints = true;
    public static boolean demoMode = false;
    private static byte[][] standings = new byte[4][4];
    private static byte[] places = new byte[4];
    private static byte[] laps = new byte[4];
    private static boolean[] finished = new boolean[4];
    private static byte[][] defaultStandings = new byte[][]
    {
        { 1, 0, 0, 0 }, { 0, 1, 0, 0 }, { 0, 0, 1, 0 }, { 0, 0, 0, 0 }
    };
    private static final short[] rankFrames = new short[]
    {
        86, 87, 88, 89
    };
    private static final short[][] rankIconFrames = new short[][]
    {
        { 68, 69, 70, 71 }, { 72, 73, 74, 75 }, { 76, 77, 78, 79 }, { 80, 81, 82, 83 }
    };
    private static final int[][] prizeTable = new int[][]
    {
        { 5000, 10000, 20000, 40000 }, { 3000, 6000, 12000, 24000 }, { 3000, 6000, 12000, 24000 }, { 3000, 6000, 12000, 24000 }
    };
    private static final short[] titleFrames = new short[]
    {
        60, 94, 96, 97, 98, 101
    };
    private static byte[][] frameChains = new byte[][]
    {
        { 0 }, { 1, 0 }, { 2, 1, 0 }, { 3 }, { 4 }, { 5, 4 }, { 6, 5, 4 }, { 7 }, { 8 }, { 9, 8 }, { 10, 9, 8 }, { 11 }
    };
    private static final short[][] itemFrames = new short[][]
    {
        { 106, 124, 806 }, { 107, 125, 809 }, { 108, 126, 816 }, { 109, 152, 815 }, { 110, 132, 817 }, { 111, 133, 810 }, { 112, 134, 812 }, { 113, 153, 811 }, { 114, 143, 819 }, { 115, 146, 818 }, { 116, 147, 813 }, { 117, 154, 814 }, { 105, -1, 805 }, { 118, -1, 808 }, { 119, -1, 807 }, { 104, -1, 820 }
    };
    private static short[] cupFrames = new short[]
    {
        155, 156
    };
    private static byte[] cupSlots = new byte[]
    {
        12, 15
    };
    private static short[][] extraFrames = new short[][]
    {
        new short[0], new short[0], new short[0], { 127 }, { 128, 129, 130, 131 }, new short[0], new short[0], { 135, 136, 137 }, { 140, 141, 142 }, { 144, 145 }, new short[0], { 148, 149, 150, 151 }
    };
    private static byte[][] extraSlots = new byte[][]
    {
        { 12 }, new byte[0], new byte[0], { 3 }, { 12, 13, 15, 12 }, new byte[0], new byte[0], { 12, 12, 15 }, { 12, 14, 12 }, { 12, 15 }, new byte[0], { 11, 15, 11, 15 }
    };
    private static final short[] medalFrames = new short[]
    {
        98, 99, 100
    };
    private static final byte[] medalCounts = new byte[]
    {
        2, 2, 2, 2, 2, 2, 0
    };
    private static int[] bestTimes = new int[4];
    private static byte selectedIndex = -1;
    private static byte selectedPage = 0;
    private static boolean[] unlocked = new boolean[]
    {
        true, true, true, false
    };
    private static byte[] saveData = null;
    private static int saveLength = 0;
    private static TextLayout textLayout = null;
    private static TextLayout[] lineLayouts = null;
    private static TextLayout[] titleLayouts = null;
    private static ItemList[] itemLists = new ItemList[]
    {
        new ItemList(), new ItemList()
    };
    private static int listIndex = 0;
    private static boolean listOpen = false;
    private static short[] barValues = new short[6];
    private static short[] barTargets = new short[6];
    private static short[] barSteps = new short[6];
    /**
     * This is fixed at class initialization as 320 - 112 = 208. It depends on panelWidth being
     * declared above it; moved below, panelWidth would still read 0 and this would be 320. Later
     * changes to panelWidth do not reach it.
     */
    private static final int mainWidth = 320 - panelWidth;
    private static final short[] statFrames = {251, 252, 253, 254, 255, 256};

    public static int[] stats = new int[3];

    private static int statIndex = 0;

    private static short[] speedFrames = {875, 875, 874, 873, 872, 871, 870, 869, 869, 868, 867, 866, 865, 864, 863, 863, 862, 861, 860, 859, 858};

    private static short[] boostFrames = {840, 839, 838, 837, 836, 836, 836};

    /**
     * The particle arrays are parallel in the same way, with 128 slots. Their sizes must stay
     * equal.
     */
    private static byte[] particleTypes = new byte[128];
    private static int[] particleX = new int[128];
    private static int[] particleY = new int[128];
    private static int[] particleZ = new int[128];
    private static int[] particleSpeedX = new int[128];
    private static int[] particleSpeedY = new int[128];
    private static int[] particleSpeedZ = new int[128];
    private static byte[] particleLife = new byte[128];
    private static final int[] physicsConstants = new int[]
    {
        0, 4096, 1023, 1023, 4096, 10240, 1024
    };
    private static int[] shakeX = new int[2];
    private static int[] shakeY = new int[2];
    private static int[] shakeTime = new int[2];
    private static int frameCounter = 0;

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
            sineTable[i + (ln * 0)] = quarterSine[i];
            // The second quarter reads the quarter wave backwards from index 64. That is why it
            // needs 65 samples: i = 0 puts the peak, 63, at entry 64, and i = 63 puts the sample
            // at 1 into entry 127.
            sineTable[i + (ln * 1)] = quarterSine[ln - i];
            // The negation is done in int and cast back to byte. No value is lost because the
            // samples never go below -63.
            sineTable[i + (ln * 2)] = (byte) -quarterSine[i];
            sineTable[i + (ln * 3)] = (byte) -quarterSine[ln - i];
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
            spread = mode == 3 ? 640 : 896;
        }

        if (difficulty == 1)
        {
            // Difficulty 1 pulls both bands 20% closer, truncating in integer math. For example,
            // 896 becomes 716, 640 becomes 512 and 1536 becomes 1228.
            spread = (spread * 80) / (100);
        }

        // The arithmetic shift divides position by 8, rounding toward negative infinity when it is
        // negative. For example, -9 gives -2.
        int center = position >> 3;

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

            addSprite((byte) 4, x, y, depth, speed, -64);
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

            addSprite((byte) 4, x, y, depth, speed, -64);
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

                addSprite((byte) 4, x, y, depth, speed, -64);
            }

            wideStart = center - 512;
            for (int i = 0; i < 2; ++i)
            {
                int x = wideStart - (nextRandom() & (0xff));
                int y = -384 + (nextRandom() & (0xff));
                int depth = 512;
                int speed = -64 - (nextRandom() >>> 1 & (128 - 1));

                addSprite((byte) 4, x, y, depth, speed, -64);
            }
        }
    }

}
