/*
 * Runs a single-canvas puzzle game in which each paint runs one tick, and the current screen, a
 * set of bit flags, picks a pair of methods: one handles input, one draws. keyPressed and
 * keyReleased store keys as bits in keyBits and heldKeyBits. The handlers read them and change
 * screenState, either with bit operations for sub-screens or through setScreen, which also clears
 * input and resets the counters each screen starts from. During play, updateGame lets handlePush
 * run falling, sliding and animating sprites first, and handleMove reads input only when no sprite
 * blocks; the camera is then centred on the player unless a move asked for a pan. While scrolling
 * is set, paint steps the pan with scrollToTarget and draws a still frame instead of ticking, so
 * game logic waits until the view arrives. Progress is a single byte, the level index, kept in a
 * record store and written each time a level starts unless it was just read from it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas {
    /**
     * Bit 0 of soundFlags: updateMusic plays only while it is set, and drawSoundMenu compares this
     * 0 or 1 directly with the option index.
     */
    static final byte SOUND_ENABLED_BIT = 1;
    /**
     * Every move in this class, whether by the player, a sprite or the camera, is 8 px, a quarter
     * of a 32 px cell.
     */
    static final int STEP_SIZE = 8;
    static final byte TILE_SIZE = 32;
    static final byte HALF_TILE = 16;
    /**
     * Direction codes used for actions and phases: 0 right, 1 up, 2 left, 3 down, and -1 for none
     * or no slide.
     */
    static final byte DIR_LEFT = 2;
    static final byte DIR_DOWN = 3;
    /**
     * Screen states are bit sets tested by tick. 256 marks the logo screens (257, 258 which loads
     * the image sheets, 259 before exit), 512 the loading screens (513 resource groups, 514 level
     * pages), 1024 the main menu, 2048 play, 16 the tile screen shown after loading, 32 the screen
     * between levels, 64 game over and 128 the ending. Sub-screens add low bits to a parent: +1
     * version, +2 instructions, +3 sound, +0x10 pause, +0x20 overview. Clearing those bits returns
     * to the parent.
     */
    static final int STATE_GAME_OVER = 64;
    static final int STATE_ENDING = 128;
    static final int STATE_PLAYING = 2048;
    /**
     * sceneMode picks which of level.applyOne, applyTwo or applyThree handles a loading page; any
     * value other than 0 or 1, such as this 2, takes applyThree.
     */
    static final byte SCENE_MODE_OTHER = 2;
    /* Key bits: 1 << (keyCode - 35) for number keys, 1 << (gameAction + 22) for game actions */
    static final int KEY_NUM0_BIT = 8192;
    static final int KEY_NUM1_BIT = 16384;
    static final int KEY_NUM3_BIT = 65536;
    static final int KEY_NUM5_BIT = 262144;
    static final int KEY_NUM7_BIT = 1048576;
    static final int KEY_NUM9_BIT = 4194304;
    /**
     * Each mask ORs a number key bit with a game action bit. For example, 0x10200000 (270532608)
     * is bit 21, key '8', plus bit 28, action DOWN (6). The others, in hex, are
     * up 0x808000 ('2' or UP), left 0x1020000 ('4' or LEFT), right 0x8080000 ('6' or RIGHT), fire
     * 0x40040000 ('5' or FIRE).
     */
    static final int KEY_DOWN_MASK = 270532608;
    static final int KEY_LEFT_MASK = 16908288;
    static final int KEY_RIGHT_MASK = 134742016;
    static final int KEY_FIRE_MASK = 1074003968;
    /**
     * The soft keys, codes -6 and -7, set bits 8 and 9 in keyBits only. They never enter
     * heldKeyBits, so they need no release handling.
     */
    static final int KEY_SOFT_LEFT = 256;
    static final int KEY_SOFT_RIGHT = 512;
    static final int KEY_UP_MASK = 8421376;
    static final int STATE_LOADING = 512;
    static final int STATE_SPLASH = 256;
    /**
     * Animator sequence numbers as the code uses them: 3 plays before a sprite is removed or
     * before game over for the player, 7 before a teleport, 5 is the exit, 4 falling, 8 a walk or
     * slide step, 6 a push, 2 and 1 steps inside 0x20 areas, and 0 rest or arrival.
     */
    static final byte SEQ_DIG = 2;
    static final byte DIR_UP = 1;
    static final int STATE_MENU = 1024;
    /**
     * drawInstructions shows six lines of introLines at a time, 25 px apart from y 35.
     * handleInstructions caps menuIndex at introLines.length - 6 so the window stays inside the
     * array.
     */
    static final int VISIBLE_LINES = 6;
    static final int CELL_SIZE = 32;
    static final byte SPRITE_SIZE = 32;
    static final byte SEQ_CLIMB = 1;
    static final byte SEQ_TELEPORT = 7;
    /**
     * The code assumes a 176 x 220 screen throughout. 88 and 110 are its centre. The camera limits
     * of 96 and 80 (176 - 96) across, and 96 and 124 (220 - 96) down, keep the player 96 px from
     * the left and top edges while the view scrolls.
     */
    static final int SCREEN_HEIGHT = 220;
    static final int SCREEN_WIDTH = 176;
    static final byte SEQ_CRUSHED = 3;
    /**
     * Object types come from stageSpriteTypes. For types 1 to 3, spriteFlags gives the player the
     * bit 1 << (type - 1). Type 4 is the key, collected on touch, and the player itself uses type
     * 0.
     */
    static final byte KIND_BOX = 1;
    static final byte SEQ_WALK = 8;
    /**
     * Objects rest at x = 32 * column + 16. So 16 and levelWidth * 32 - 16, the bounds updateGame
     * passes to the push and move checks, are the centres of the first and last columns.
     */
    static final int MAP_MARGIN = 16;
    /**
     * 211 is the resting bottom edge of the tiles that land on screen 16; levelRowOffsets ends on
     * it.
     */
    static final int BANNER_Y = 211;

    /**
     * Seven lines drawn centred by drawVersion. Their count sets the block's top: (220 - 7 * 25)
     * >> 1 = 22.
     */
    static final String[] versionLines = {"\uff1d\uff1dVersion Information\uff1d\uff1d", "Game version:1.0",
            "Copyright reserved:", "Sample Studio Ltd.", "For further information", "please visit:",
            "www.sample-studio.example"};
    /**
     * Scrolled six lines at a time by drawInstructions. The empty entry gives a blank row, and the
     * array length bounds the scroll.
     */
    static final String[] introLines = {"\uff1d\uff1dIntroduction\uff1d\uff1d", "Princess Jessie is", "a very clever",
            "and lovely young girl.", "Having lived in the castle", "since she is born,",
            "Jessie is always eager to", "explore the outside world.", "Out of curiosity,",
            "Princess Jessie has decided", "to go for her adventure.", "However, the castle is",
            "big and full of challenges.", "In order to leave the castle,", "every time when there is",
            "a door,it will require", "a key to open.", "Princess Jessie has ", "started her journey.",
            "Let's see if she her wish", "can come true.", "", "\uff1d\uff1dInstructions\uff1d\uff1d",
            "LEFT Softkey to confirm,", "RIGHT Softkey to cancel,", "arrow keys to select menu.",
            "During the game,", "LEFT,RIGHT,4 and 6", "to move the character;", "UP,DOWN,2 and 8",
            "to climb the stairs,", "move the obstacles such", "as boxes and ices,etc..", "Remove the clay,",
            "move the boxes and ice", "to the right place,", "collect the key and", "open the door within",
            "the time limit."};

    /* Sprite sheet coordinates and sizes */
    static final int[][] menuOffsets = {{66, 0}, {85, 28}, {0, 56}, {101, 56}, {97, 84}, {44, 80}, {97, 110},
            {51, 108}, {0, 0}, {0, 28}, {56, 56}, {0, 80}, {150, 85}, {158, 58}, {122, 113}, {77, 112}, {0, 134},
            {0, 106}};
    /**
     * Crop sizes for menuImages from /c.png, paired by index with menuOffsets. The draw
     * code uses index i + 8 as the highlighted form of entry i, 16 as the selection bar and 17 as
     * the sound heading.
     */
    static final int[][] menuSizes = {{80, 23}, {107, 28}, {56, 24}, {57, 27}, {49, 26}, {51, 28}, {21, 24},
            {23, 25}, {63, 23}, {82, 22}, {45, 21}, {44, 19}, {37, 21}, {38, 22}, {17, 19}, {19, 20}, {176, 24},
            {49, 24}};
    /**
     * A single crop from /t1.png. loadImages stores it at levelSelectImages[1], with /t0.png at
     * index 0 and /t2.png after it. handleLevelSelect counts fadeSteps up to this array's length.
     */
    static final int[][] levelTileOffsets = {{0, 0}};
    static final int[][] levelTileSizes = {{176, 100}};
    /**
     * Crops for digitImages from /n.png, sized by digitSizes. Indexes 0..9 are the digits
     * and 10 is the 70 px label background.
     */
    static final int[][] digitOffsets = {{0, 17}, {13, 17}, {19, 17}, {32, 17}, {47, 17}, {61, 17}, {74, 17},
            {88, 17}, {104, 17}, {119, 17}, {0, 0}};
    static final int[][] digitSizes = {{13, 17}, {6, 17}, {13, 17}, {15, 17}, {14, 17}, {13, 17}, {14, 17},
            {16, 17}, {15, 17}, {14, 17}, {70, 17}};
    /**
     * Crop origins for doorImages from /d.png; doorSizes holds their sizes.
     */
    static final int[][] doorOffsets = {{0, 0}, {32, 0}, {64, 0}, {71, 64}, {0, 64}};
    static final int[][] doorSizes = {{32, 47}, {32, 47}, {75, 64}, {72, 60}, {70, 56}};
    /**
     * The bar frame (131 x 17) and the bar fill (131 x 11) from /l.png. drawLoading clips the fill
     * to its share of 131 px.
     */
    static final int[][] progressOffsets = {{0, 0}, {0, 17}};
    static final int[][] progressSizes = {{131, 17}, {131, 11}};
    /**
     * Crop origins for characterImages from /p1.png, stored one index higher; characterSizes
     * holds their sizes.
     */
    static final int[][] characterOffsets = {{0, 0}, {62, 0}, {0, 80}, {0, 80}, {134, 1}, {134, 10}, {134, 16},
            {134, 22}, {134, 28}, {134, 34}, {134, 40}, {134, 46}, {134, 52}, {134, 59}};
    static final int[][] characterSizes = {{62, 82}, {72, 78}, {163, 102}, {163, 102}, {7, 9}, {7, 7}, {7, 7},
            {7, 7}, {7, 7}, {7, 7}, {7, 7}, {7, 7}, {7, 7}, {7, 7}};
    /**
     * Crop origins for titleImages from /m1.png; titleSizes holds their sizes.
     */
    static final int[][] titleOffsets = {{0, 0}, {0, 61}};
    static final int[][] titleSizes = {{176, 57}, {176, 66}};

    /* Menu entries (indices into menuImages) */
    static final int[] mainMenuOptions = {0, 1, 2, 3, 4, 5};
    /**
     * handleGameOverInput reads index 0 as a retry from the saved level and 1 as a return to the
     * main menu; the values only pick the images.
     */
    static final int[] gameOverOptions = {1, 5};
    /**
     * Pause menu entries, numbered in the order handlePauseInput tests them.
     */
    static final int[] pauseMenuOptions = {1, 2, 3, 4, 5};
    /**
     * Entry i is highlighted when the sound bit equals i, so entry 1 marks sound on. drawSoundMenu
     * places rows by soundOptions.length - i, which puts index 1 above index 0.
     */
    static final int[] soundOptions = {7, 6};

    static Random random = new Random();

    /* Player start position of each level */
    static final int[][] playerStarts = {{144, 96}, {16, 384}, {144, 160}, {16, 384}, {16, 384}, {16, 384}, {16, 384},
            {16, 384}, {16, 384}, {48, 320}, {48, 320}, {16, 384}, {48, 416}, {16, 384}, {16, 384}, {16, 384},
            {16, 384}, {144, 160}, {16, 384}, {464, 384}};
    /* Sprite types of each level */
    static final int[][] stageSpriteTypes = {{2, 4}, {2, 2, 4, 2}, {1, 1, 1, 1, 1, 4, 1, 1, 1, 1}, {1, 2, 1, 2, 4},
            {3, 4, 3}, {2, 1, 1, 1, 1, 2, 4}, {2, 1, 2, 4}, {1, 1, 1, 1, 1, 3, 1, 2, 2, 4},
            {1, 1, 1, 3, 2, 1, 1, 1, 1, 2, 1, 1, 1, 1, 3, 2, 4, 2, 2, 1, 1, 3, 1, 2, 1, 2},
            {1, 1, 1, 2, 3, 4, 1, 1, 1, 1, 1, 1, 2, 1}, {1, 1, 2, 3, 1, 1, 1, 4, 1, 2, 1, 1, 3, 1, 1, 2},
            {1, 1, 1, 1, 1, 2, 1, 2, 4, 1, 2}, {1, 1, 2, 3, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 2, 4, 2},
            {1, 2, 1, 1, 1, 2, 1, 2, 1, 2, 2, 1, 1, 1, 1, 1, 2, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4},
            {2, 4, 1, 1, 1, 1, 3, 2, 1, 1, 1, 2, 1, 3}, {4, 1, 1, 1, 2, 1, 1, 1, 3, 2, 1, 1, 3, 1, 1, 1, 1, 1},
            {1, 1, 1, 1, 2, 3, 4, 1, 3, 1, 1, 2, 1, 3, 1, 2, 1, 1, 3, 1, 1},
            {1, 1, 1, 1, 1, 3, 1, 1, 2, 1, 1, 1, 1, 1, 3, 1, 1, 1, 4, 1, 1, 1, 1, 1, 1, 1, 2, 1, 2, 1, 3, 1, 3},
            {3, 2, 4, 1, 2, 1, 1, 1, 1, 2, 1, 1, 1, 1, 3, 2, 1},
            {4, 1, 1, 1, 1, 3, 1, 2, 1, 2, 1, 1, 1, 1, 1, 2, 1, 1, 3, 2, 1, 1, 1, 1, 2, 2, 1, 1, 3, 2}};
    /* Sprite positions of each level */
    static final int[][][] stageSpritePositions = {{{176, 224}, {272, 384}},
            {{208, 224}, {240, 288}, {304, 224}, {304, 128}},
            {{240, 160}, {304, 288}, {304, 256}, {304, 224}, {304, 192}, {304, 160}, {336, 288}, {368, 288},
                    {400, 288}, {432, 288}}, {{272, 224}, {272, 192}, {272, 160}, {272, 128}, {336, 320}},
            {{208, 160}, {368, 224}, {432, 160}},
            {{176, 288}, {208, 384}, {208, 352}, {208, 320}, {208, 288}, {240, 224}, {336, 320}},
            {{112, 192}, {144, 192}, {144, 160}, {336, 224}},
            {{240, 384}, {240, 352}, {240, 320}, {240, 288}, {240, 256}, {304, 128}, {432, 288}, {432, 256},
                    {432, 192}, {528, 192}},
            {{208, 384}, {208, 352}, {208, 320}, {208, 288}, {208, 256}, {240, 384}, {240, 352}, {240, 320},
                    {240, 288}, {240, 256}, {240, 224}, {240, 192}, {272, 384}, {272, 352}, {272, 320}, {272, 288},
                    {272, 256}, {272, 224}, {272, 192}, {304, 384}, {304, 352}, {304, 320}, {304, 288}, {304, 256},
                    {304, 224}, {304, 192}},
            {{112, 384}, {112, 352}, {112, 320}, {112, 288}, {112, 256}, {144, 288}, {208, 320}, {208, 288},
                    {208, 256}, {240, 320}, {240, 288}, {240, 256}, {432, 160}, {432, 128}},
            {{80, 384}, {80, 320}, {80, 288}, {112, 384}, {176, 320}, {176, 288}, {176, 256}, {208, 384},
                    {208, 320}, {208, 288}, {208, 256}, {208, 224}, {208, 192}, {240, 320}, {240, 288}, {432, 160}},
            {{176, 384}, {176, 352}, {176, 320}, {176, 288}, {176, 256}, {272, 288}, {336, 384}, {336, 352},
                    {368, 384}, {464, 320}, {464, 288}},
            {{144, 416}, {144, 384}, {144, 352}, {144, 320}, {176, 416}, {176, 384}, {176, 352}, {208, 416},
                    {208, 384}, {208, 352}, {240, 416}, {240, 384}, {240, 352}, {272, 384}, {272, 352}, {336, 384},
                    {464, 224}},
            {{176, 224}, {176, 192}, {176, 160}, {176, 128}, {176, 96}, {176, 64}, {208, 384}, {208, 352},
                    {208, 320}, {208, 288}, {208, 256}, {208, 224}, {208, 192}, {208, 160}, {240, 224}, {240, 192},
                    {240, 160}, {240, 128}, {272, 224}, {272, 192}, {272, 160}, {400, 416}, {400, 384}, {400, 352},
                    {400, 320}, {400, 288}, {400, 256}, {496, 224}},
            {{112, 128}, {176, 384}, {240, 384}, {240, 352}, {240, 320}, {240, 288}, {240, 256}, {336, 128},
                    {400, 288}, {400, 192}, {432, 288}, {432, 256}, {432, 192}, {496, 288}},
            {{368, 352}, {432, 416}, {432, 384}, {432, 352}, {432, 320}, {464, 416}, {464, 384}, {464, 352},
                    {464, 320}, {464, 288}, {496, 416}, {496, 384}, {496, 352}, {496, 320}, {528, 416}, {528, 384},
                    {528, 352}, {528, 320}},
            {{144, 160}, {144, 128}, {144, 96}, {176, 160}, {176, 128}, {176, 96}, {208, 256}, {208, 160},
                    {208, 128}, {208, 96}, {240, 160}, {240, 128}, {240, 96}, {272, 224}, {272, 160}, {272, 128},
                    {272, 96}, {432, 384}, {432, 352}, {464, 384}, {464, 352}},
            {{112, 288}, {112, 256}, {112, 224}, {144, 288}, {144, 256}, {144, 224}, {176, 288}, {176, 256},
                    {176, 224}, {208, 288}, {208, 256}, {208, 224}, {240, 288}, {240, 256}, {240, 224}, {272, 288},
                    {272, 256}, {272, 224}, {336, 384}, {304, 288}, {304, 256}, {304, 224}, {304, 192}, {336, 288},
                    {336, 256}, {368, 288}, {368, 256}, {400, 288}, {400, 256}, {400, 160}, {400, 128}, {432, 288},
                    {432, 256}},
            {{240, 192}, {240, 160}, {272, 128}, {336, 224}, {336, 192}, {368, 224}, {368, 192}, {400, 224},
                    {400, 192}, {400, 160}, {432, 384}, {432, 352}, {432, 320}, {432, 288}, {432, 256}, {432, 224},
                    {432, 192}},
            {{176, 288}, {208, 384}, {208, 352}, {240, 384}, {240, 352}, {240, 320}, {272, 384}, {272, 352},
                    {272, 320}, {272, 288}, {304, 384}, {304, 352}, {304, 320}, {304, 288}, {304, 256}, {304, 224},
                    {336, 384}, {336, 352}, {336, 320}, {336, 288}, {368, 384}, {368, 352}, {368, 320}, {368, 288},
                    {368, 224}, {400, 384}, {400, 352}, {400, 320}, {400, 288}, {400, 256}}};
    /**
     * One exit per level, indexed by savedLevel like playerStarts and the stage tables; the 20
     * rows limit savedLevel to 0..19, the range handleIntroAdvance checks. x is a column centre. y
     * is the bottom edge of the door image, drawn with anchor HCENTER | BOTTOM, and isExitReached
     * needs the player's y to equal it exactly.
     */
    static final int[][] exitPositions = {
            {
                    80, 384
            },
            {
                    464, 128
            },
            {
                    496, 288
            },
            {
                    272, 352
            },
            {
                    208, 256
            },
            {
                    176, 224
            },
            {
                    432, 384
            },
            {
                    496, 288
            },
            {
                    176, 288
            },
            {
                    400, 288
            },
            {
                    144, 192
            }, // 10
            {
                    368, 160
            },
            {
                    80, 160
            },
            {
                    80, 96
            },
            {
                    528, 192
            },
            {
                    176, 224
            },
            {
                    400, 160
            },
            {
                    16, 384
            },
            {
                    464, 384
            },
            {
                    528, 384
            } // 19
    };
    /**
     * Damped bounce for a tile landing on screen 16, one step per tick indexed by titleOffset. The
     * offsets from 211 are -16, +16, -8, +8, -4, +4, -2, +2 and finally 0.
     */
    static final int[] levelRowOffsets = {
            195, 227, 203, 219, 207, 215, 209, 213, 211
    };
    /**
     * A 30-step cycle: 20 steps at rest, then a 2 px lift on each even step from 20 to 28.
     * drawGame indexes it with bobFrame for the key and with arrowFrame for the door while the
     * player stands in the exit.
     */
    static final int[] bobOffsets = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0,
            2, 0, 2, 0, 2, 0, 2, 0
    };
    /**
     * Each entry lists doorImages indexes drawn on top of one another, at the exit during sequence
     * 5 and in drawLoading. handleMove waits for the last index, 11, before leaving the level, so
     * the length sets the exit animation to 12 steps.
     */
    static final int[][] arrowFrames = {{0}, {1}, {1, 2}, {1, 4}, {1, 3}, {1, 2}, {1, 4}, {1, 3}, {1, 2}, {1, 4},
            {1, 3}, {0}};

    Image[] backgroundImages;
    /**
     * Every non-player object of the level, built by setScreen(2048) and kept in the draw order
     * reorderSprite maintains. Finished objects are marked not running rather than removed, and
     * the collision and push loops skip them by isRunning.
     */
    private FrameAnimator[] sprites;
    /**
     * Index into sprites of the last object spriteFlags matched for the player. handleMove acts on
     * it after a probe, and the new index returned by reorderSprite has to be written back into
     * it.
     */
    int selectedSprite;
    int spriteCount;
    Image[] menuImages;
    Image sheetImage;
    Display display;
    /**
     * True while the player overlaps the exit. drawGame then lets the door bob, and handleMove
     * resets arrowFrame to 0 when it turns on.
     */
    boolean arrowActive;
    Image[] doorImages;
    /**
     * Shared step counter. It indexes bobOffsets (30 steps) while the door bobs and arrowFrames
     * (12 steps) during the exit animation, so handleMove resets it to 0 before sequence 5 to keep
     * it within the shorter table.
     */
    int arrowFrame;
    /**
     * The player's x on screen after the last camera update. It equals the world x near the left
     * edge, is 96 in the middle band, and is world x - (levelWidth * 32 - 176) near the right
     * edge. It is passed to level.pushLeft and pushRight.
     */
    int scrollX;
    int scrollY;
    /**
     * Destination of a camera pan. scrollToTarget moves targetPos towards it 8 px per frame and
     * ends the pan when both coordinates match.
     */
    int[] currentPos;
    /**
     * Cycles 0, 2, ... 14 on most screens. fillBackground shifts its tiles by it, and animTick %
     * 4, which is 0 or 2, makes highlighted entries and markers bob.
     */
    int animTick;
    int soundFlags;
    int screenState;
    private FrameAnimator player;
    Key midlet;
    /**
     * Set by spriteFlags when the player touches the type-4 sprite. handleMove lets the player
     * leave through the exit only once it is true.
     */
    boolean keyCollected;
    /**
     * Index into bobOffsets for the type-4 sprite. It advances once per drawn key on animating
     * frames.
     */
    int bobFrame;
    boolean saveLoaded;
    /**
     * Set when both loading phases finish. Later game starts go straight to play without the
     * loading screens.
     */
    boolean introDone;
    Image[] progressImages;
    int levelWidth;
    int levelHeight;
    /**
     * A counter reused by several screens: the remaining logo steps on the splash screens, the
     * number of items on the loading screens, the tiles landed on screen 16, and the slide of the
     * two character images between levels.
     */
    int fadeSteps;
    SoundPlayer musicPlayer;
    /**
     * True while playback still has to be started. updateMusic calls play once and clears it, and
     * every successful stop sets it again.
     */
    boolean musicOn;
    Image[] titleImages;
    /**
     * Also reused: the levelRowOffsets index on screen 16, and the 0 to 80 slide of the title
     * images between levels.
     */
    int titleOffset;
    /**
     * Presses since the last clear, one bit per key. Handlers and setScreen clear it after acting,
     * so a press acts once.
     */
    int keyBits = 0;
    /**
     * Keys currently down; keyReleased clears their bits. Movement and menu up and down read these
     * bits, so a held key repeats on every tick.
     */
    int heldKeyBits = 0;
    byte sceneMode;
    /**
     * The selected row on menu screens. Elsewhere it is an animation counter: screens 16, 32 and
     * 128 start it at 8 and double it each tick before it settles. The loading screens keep the
     * loaded count in it.
     */
    int menuIndex;
    Image[] digitImages;
    Graphics graphics;
    Image[] characterImages;
    ImageCache resources;
    RecordStore recordStore;
    Level level;
    /**
     * The current level, 0..19. It indexes every per-level table and is the single byte kept in
     * the record store.
     */
    byte savedLevel;
    /**
     * Pixel width of the level number drawn by drawGame, summed from digitSizes whenever
     * savedLevel changes and used to centre the number.
     */
    int levelLabelWidth;
    int[] targetPos;
    /**
     * While true, paint runs scrollToTarget and a still drawGame instead of tick.
     */
    boolean scrolling;
    Image[] levelSelectImages;
    boolean pushing;
    /**
     * Position in Level.stepCounts for the departure and arrival overlay. One value is shared by
     * the player and all sprites: it rises during sequence 7 and falls during the arrival frames.
     */
    int trailIndex;

    /**
     * Makes the canvas current in full-screen mode, prepares the image cache total, builds the
     * level and reads its size, loads the music and opens logo screen 257 with sound on.
     */
    public GameCanvas(Key keyHandler, Display display) {
        this.display = null;
        this.midlet = null;
        this.musicOn = true;
        this.musicPlayer = null;
        this.soundFlags = 0;
        this.screenState = STATE_LOADING;
        this.graphics = null;
        this.sheetImage = null;
        this.backgroundImages = null;
        this.titleImages = null;
        this.menuImages = null;
        this.levelSelectImages = null;
        this.digitImages = null;
        this.doorImages = null;
        this.progressImages = null;
        this.characterImages = null;
        this.savedLevel = 0;
        this.sceneMode = 0;
        this.resources = null;
        this.level = null;
        this.recordStore = null;
        this.saveLoaded = false;
        this.introDone = false;
        this.targetPos = null;
        this.currentPos = null;
        this.player = null;
        this.sprites = null;
        this.keyCollected = false;
        this.arrowActive = false;
        this.pushing = false;
        this.scrolling = false;
        this.levelWidth = 0;
        this.levelHeight = 0;
        this.levelLabelWidth = 0;
        this.menuIndex = 0;
        this.titleOffset = 0;
        this.fadeSteps = 0;
        this.animTick = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.selectedSprite = -1;
        this.spriteCount = 0;
        this.bobFrame = 0;
        this.arrowFrame = 0;
        this.trailIndex = -1;
        midlet = keyHandler;
        this.display = display;
        display.setCurrent(this);
        setFullScreenMode(true);
        resources = ImageCache.getInstance();
        // setScreen(513) reads getTotal as its number of load steps, so the total has to exist
        // before any game starts.
        resources.computeTotal();
        level = Level.create();
        level.init();
        // Width and height are in 32 px cells. The camera clamps, boundary checks and overview
        // scale all read them.
        levelWidth = level.getWidth();
        levelHeight = level.getHeight();
        // Label width for savedLevel 0, that is "1": digitSizes[1][0] = 6.
        String s = "" + (savedLevel + 1);
        levelLabelWidth = 0;
        for (int i = 0; i < s.length(); i++) {
            levelLabelWidth += digitSizes[s.charAt(i) - 48][0];
        }
        musicPlayer = SoundPlayer.getInstance();
        musicPlayer.loadSound("/m.mid");
        // Sound starts enabled; updateMusic begins playback on the first tick of play.
        soundFlags |= SOUND_ENABLED_BIT;
        // Screen 257 shows the logo for eight ticks, then advanceScreen moves on to 258, which
        // loads the image sheets.
        setScreen(257);
    }

    /**
     * Runs one step of sprite behaviour before the player may act, and returns true when a sprite
     * has to finish first: during a teleport arrival, a removal or teleport animation, a fall
     * while sliding, or a slide. A sprite that simply falls lets the loop go on, so several boxes
     * can fall while the player still moves. xBound and yBound are the left and right x limits
     * passed on to collisionFlags.
     */
    public final boolean handlePush(int xBound, int yBound) {
        // While the player plays sequence 3, which ends in game over, no sprite is updated.
        if (player.getSequence() == 3) {
            return false;
        }
        int x = 0, y = 0, dir = -1;
        for (int i = 0; i < spriteCount; i++) {
            if (!sprites[i].isRunning()) {
                continue;
            }
            x = sprites[i].getOriginX();
            y = sprites[i].getOriginY();
            // The phase holds the slide direction of a type-3 sprite, 2 for left or 0 for right,
            // and -1 when it is not sliding, as set when a slide is blocked.
            dir = sprites[i].getPhase();
            // Sequence 0 past frame 1 is the arrival animation after a teleport, and it blocks
            // input until done. At frame 16, for type 2, or type 3 with no slide phase, the
            // camera pans from this sprite back to the player.
            if (sprites[i].getSequence() == 0) {
                if (sprites[i].getFrame() > 1) {
                    if (sprites[i].getType() == 2 && sprites[i].getFrame() == 16 ||
                            sprites[i].getType() == 3 && sprites[i].getFrame() == 16 && dir == -1) {
                        targetPos[0] = x;
                        targetPos[1] = y;
                        currentPos[0] = player.getOriginX();
                        currentPos[1] = player.getOriginY();
                        scrolling = true;
                    }
                    return true;
                }
            } else if (sprites[i].getSequence() == 3 || sprites[i].getSequence() == 7) {
                // Sequence 3 removes the sprite and sequence 7 moves it elsewhere. Both return
                // true while they play, so the player waits. A negative peekNextFrame is taken as
                // the end of the sequence, the moment its result is applied.
                if (sprites[i].peekNextFrame() < 0) {
                    if (sprites[i].getSequence() == 3) {
                        sprites[i].setRunning(false);
                    } else if (sprites[i].getSequence() == 7) {
                        // The camera pans from the old position, targetPos, to the new one,
                        // currentPos. lookupSpot gives a cell, which becomes that cell's centre x
                        // and top y: cell (13, 9) gives (432, 288). With a null spot the sprite
                        // stays and the pan covers no distance.
                        targetPos[0] = x;
                        targetPos[1] = y;
                        int[] spot = level.lookupSpot(sprites[i]);
                        if (spot != null) {
                            x = spot[0] * 32 + 16;
                            y = spot[1] * 32;
                            sprites[i].setOriginX(x);
                            sprites[i].setOriginY(y);
                        }
                        // Frame 2 of sequence 0 is the arrival state, and drawGame hides the
                        // sprite in it while the camera pans.
                        sprites[i].setSequence(0);
                        sprites[i].setFrame(2);
                        // A jump can cross sprites in either direction, so the sprite is first
                        // shifted left into place, then right, using the index returned in
                        // between.
                        i = reorderSprite(i, 2);
                        reorderSprite(i, 0);
                        currentPos[0] = x;
                        currentPos[1] = y;
                        scrolling = true;
                    }
                }
                return true;
            }
            // When nothing holds it up, the sprite falls 8 px in sequence 4 and is reordered,
            // because its y affects the draw order within a column.
            if (canMoveTo(sprites[i])) {
                y += 8;
                sprites[i].setOriginY(y);
                sprites[i].setSequence(4);
                reorderSprite(i, 2);
                // A sliding type-3 sprite that falls keeps the vertical view on itself, with the
                // same clamps updateGame uses for the player, and returns true so the player
                // waits. Other falling sprites let the loop continue.
                if (dir != -1) {
                    if (y < 96) {
                        scrollY = y;
                        level.setTileY(0);
                        level.setOffsetY(0);
                    } else if (y > levelHeight * 32 - 124) {
                        scrollY = y - levelHeight * 32 + 220;
                        level.setTileY(levelHeight - 7);
                        level.setOffsetY(4);
                    } else {
                        scrollY = 96;
                        level.setTileY(y / 32 - 3);
                        level.setOffsetY(y % 32);
                    }
                    return true;
                }
            } else {
                // A sprite that is held up and has a slide phase moves one 8 px step in that
                // direction. A phase of -1 leaves x alone, and only the 0x40 handling below
                // applies.
                if (dir == 2) {
                    x -= 8;
                } else if (dir == 0) {
                    x += 8;
                }
                // ledgeCode holds the flags at the next position, where 0x400 means blocked by a
                // bound, a sprite, the player or a layer.
                int ledgeCode = collisionFlags(sprites[i], dir, xBound, yBound);
                if (dir == 2 || dir == 0) {
                    if ((ledgeCode & 0x400) == 0) {
                        sprites[i].setOriginX(x);
                        sprites[i].setSequence(8);
                        i = reorderSprite(i, dir);
                        // The camera follows the sliding sprite across. Each layer is told the new
                        // x only inside the middle band, where the view scrolls.
                        if (dir == 2 && x >= 96 && x <= levelWidth * 32 - 80) {
                            for (int k = 0; k < level.getLayerCount(); k++) {
                                level.pushLeft(x, scrollX, k);
                            }
                        }
                        if (dir == 0 && x >= 96 && x <= levelWidth * 32 - 80) {
                            for (int k = 0; k < level.getLayerCount(); k++) {
                                level.pushRight(x, scrollX, k);
                            }
                        }
                        if (x < 96) {
                            scrollX = x;
                            level.setTileX(0);
                            level.setOffsetX(0);
                        } else if (x > levelWidth * 32 - 80) {
                            scrollX = x - levelWidth * 32 + 176;
                            level.setTileX(levelWidth - 6);
                            level.setOffsetX(16);
                        } else {
                            scrollX = 96;
                            level.setTileX(x / 32 - 3);
                            level.setOffsetX(x % 32);
                        }
                    } else {
                        // A blocked slide ends: the phase returns to -1 and the camera pans from
                        // the sprite back to the player.
                        sprites[i].setPhase(-1);
                        sprites[i].setSequence(0);
                        targetPos[0] = x;
                        targetPos[1] = y;
                        currentPos[0] = player.getOriginX();
                        currentPos[1] = player.getOriginY();
                        scrolling = true;
                    }
                }
                // Same 0x40 sequence as handleMove. While both the next and current positions
                // report 0x40, a sprite that is not stopped has stopped cleared. The first time
                // isStopped is true, the sprite is marked looping, trailIndex restarts, and
                // sequence 7 starts if level.pickTarget finds a destination. Leaving the 0x40 area
                // clears the marks and calls level.clearSprite.
                if ((ledgeCode & 0x40) != 0 && (collisionFlags(sprites[i], -1, xBound, yBound) & 0x40) != 0) {
                    if (sprites[i].isStopped()) {
                        if (!sprites[i].isLooping()) {
                            pushing = false;
                            trailIndex = 0;
                            sprites[i].setLooping(true);
                            if (level.pickTarget(sprites[i]) != null) {
                                sprites[i].setSequence(7);
                            }
                        } else {
                            pushing = true;
                        }
                    } else {
                        pushing = true;
                        sprites[i].setStopped(false);
                    }
                } else {
                    pushing = false;
                    sprites[i].setStopped(false);
                    sprites[i].setLooping(false);
                    level.clearSprite(sprites[i]);
                }
                // A sprite with a slide phase ends the loop with true, even when its slide was
                // just blocked, because dir still holds the old phase.
                if (dir != -1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Probes a sprite one 8 px step left (dir 2) or right (dir 0), or in place for any other dir,
     * and returns the flags of spriteFlags ORed with those of each level layer. A step past
     * lowerBound or upperBound returns 1024 (0x400) at once. A layer flag of 0x20 without 0x80
     * counts as blocking here, so sprites cannot enter such cells; the player's probe, moveSprite,
     * has no such rule.
     */
    public final int collisionFlags(FrameAnimator sprite, int dir, int lowerBound, int upperBound) {
        int cellX = sprite.getOriginX();
        int cellY = sprite.getOriginY();
        if (dir == 2) {
            if (cellX <= lowerBound) {
                return 1024;
            }
            cellX -= 8;
        } else if (dir == 0) {
            if (cellX >= upperBound) {
                return 1024;
            }
            cellX += 8;
        }
        int flag1 = spriteFlags(sprite, dir, cellX, cellY);
        for (int i = 0; i < level.getLayerCount(); i++) {
            flag1 |= level.collidesWith(sprite, cellX, cellY, i);
            if ((flag1 & 0x20) != 0 && (flag1 & 0x80) == 0) {
                flag1 |= 0x400;
            }
        }
        return flag1;
    }

    /* Keeps the sprite array ordered for drawing after a horizontal move */
    public final int reorderSprite(int index, int dir) {
        // Order is ascending x. Where two sprites share a column (|dx| <= width), the lower one
        // (larger y) comes first, so an upper sprite is drawn over the one beneath it. Moving left
        // shifts the sprite toward index 0 past running sprites it must precede; moving right is
        // the mirror. The new index is returned, and callers holding an index must take it. Any
        // other dir leaves the array unchanged.
        FrameAnimator sprite = sprites[index];
        if (dir == 2) {
            int j = index - 1;
            while (j >= 0) {
                if (sprites[j].isRunning()) {
                    // Worked case with width 32: a running sprite at the same y and 32 px to the
                    // left passes the column test, and dy 0 is not <= -32, so the moving sprite is
                    // placed before it. A running sprite 64 px to the left fails the column test,
                    // and dx 64 > 32 stops the scan.
                    if ((sprite.getOriginX() - sprites[j].getOriginX() >= -sprite.width && sprite.getOriginX() - sprites[j].getOriginX() <= sprite.width) ? sprite.getOriginY() - sprites[j].getOriginY() <= -32 : sprite.getOriginX() - sprites[j].getOriginX() > sprite.width) {
                        break;
                    }
                }
                // Sprites that are not running are passed over, whatever their position.
                sprites[j + 1] = sprites[j];
                j--;
            }
            sprites[j + 1] = sprite;
            return j + 1;
        } else if (dir == 0) {
            int j = index + 1;
            while (j < spriteCount) {
                if (sprites[j].isRunning()) {
                    if ((sprite.getOriginX() - sprites[j].getOriginX() >= -sprite.width && sprite.getOriginX() - sprites[j].getOriginX() <= sprite.width) ? sprite.getOriginY() - sprites[j].getOriginY() >= 32 : sprite.getOriginX() - sprites[j].getOriginX() < -sprite.width) {
                        break;
                    }
                }
                sprites[j - 1] = sprites[j];
                j++;
            }
            sprites[j - 1] = sprite;
            return j - 1;
        }
        return index;
    }

    /**
     * Collects contact flags for self placed at (x, y); 256 is the empty result, and canMoveTo
     * compares against it exactly. Two sprites overlap horizontally while their x distance is
     * below half the sum of their widths; for two widths of 32 that is |dx| < 32. Sitting exactly
     * one cell above another sprite (y 32 less than its y) adds 0x200. Overlapping within a cell
     * vertically adds 0x400, except in the player cases below.
     */
    public final int spriteFlags(FrameAnimator self, int dir, int x, int y) {
        int result = 256;
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].isRunning() && self != sprites[i]
                    && (x - sprites[i].getOriginX() > -(self.width + sprites[i].width >> 1)
                    && x - sprites[i].getOriginX() < self.width + sprites[i].width >> 1)) {
                if (y - sprites[i].getOriginY() == -32) {
                    if (self == player) {
                        // The player standing on a type-4 sprite adds only 0x100, which the
                        // result already holds, so that sprite gives no 0x200.
                        if (sprites[i].getType() == 4) {
                            result |= 0x100;
                        } else {
                            result |= 0x200;
                        }
                    } else {
                        result |= 0x200;
                    }
                } else if (y - sprites[i].getOriginY() > -32 && y - sprites[i].getOriginY() < 32) {
                    if (self == player) {
                        if (sprites[i].getType() == 4) {
                            // Touching a type-4 sprite, the key, collects it: it stops running,
                            // and keyCollected lets the player finish at the exit.
                            keyCollected = true;
                            sprites[i].setRunning(false);
                        } else if ((dir != 2 && dir != 0) || y != sprites[i].getOriginY()) {
                            // Side-on contact, from a vertical probe or from a probe at another
                            // height. Only a downward probe onto a type-1 sprite reports its bit,
                            // value 1, for removal; anything else blocks. Example: the player at y
                            // 352 probing down checks y 360, which is 24 px above a sprite at 384
                            // and inside the ±32 window.
                            if (dir == 3) {
                                selectedSprite = i;
                                if (sprites[i].getType() == 1) {
                                    result |= 1 << sprites[i].getType() - 1;
                                } else {
                                    result |= 0x400;
                                }
                            } else {
                                result |= 0x400;
                            }
                        } else {
                            // A horizontal probe at the same height reports the type bit 1 <<
                            // (type - 1), which is 1, 2 or 4 for types 1 to 3, so handleMove can
                            // choose between removal and a push. When several sprites match, the
                            // last index stays in selectedSprite.
                            selectedSprite = i;
                            result |= 1 << sprites[i].getType() - 1;
                        }
                    } else {
                        result |= 0x400;
                    }
                }
            }
        }
        // The player is not in sprites, so other objects check it separately: standing on it gives
        // 0x200, and overlapping it blocks.
        if (self != player && (x - player.getOriginX() > -(self.width + player.width >> 1) && x - player.getOriginX() < self.width + player.width >> 1)) {
            if (y - player.getOriginY() == -32) {
                result |= 0x200;
            } else if (y - player.getOriginY() > -32 && y - player.getOriginY() < 32) {
                result |= 0x400;
            }
        }
        return result;
    }

    public final boolean isExitReached(FrameAnimator sprite, int cellX, int cellY) {
        // The exit counts as 32 px wide: a sprite of width 32 reaches it while |x - exitX| < 32,
        // and y must match exactly.
        if (cellX - exitPositions[savedLevel][0] > -(32 + sprite.width >> 1) && cellX - exitPositions[savedLevel][0] < 32 + sprite.width >> 1) {
            if (cellY == exitPositions[savedLevel][1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws each line of versionLines twice. The first pass, one pixel up-left and one down-right
     * in the outline colour, is followed by a pass at the centre x 88 in the text colour, which
     * gives each line an outline. Lines are 25 px apart with anchor HCENTER | TOP.
     */
    public void drawVersion() {
        fillBackground(0, 0, 176, 220);
        graphics.setColor(16579055);
        for (int i = 0; i < versionLines.length; i++) {
            graphics.drawString(versionLines[i], 87,
                    (220 - versionLines.length * 25 >> 1) + i * 25 - 1, 17);
            graphics.drawString(versionLines[i], 89,
                    (220 - versionLines.length * 25 >> 1) + i * 25 + 1, 17);
        }
        graphics.setColor(8877641);
        for (int i = 0; i < versionLines.length; i++) {
            graphics.drawString(versionLines[i], 88,
                    (220 - versionLines.length * 25 >> 1) + i * 25, 17);
        }
    }

    /* Draws the size[0] x size[1] region of a sheet at src to (x, y) with the given anchor */
    static void drawFrame(Graphics g, Image image, int x, int y, int[] src, int[] size, int anchor) {
        g.drawRegion(image, src[0], src[1], size[0], size[1], Sprite.TRANS_NONE, x, y, anchor);
    }

    /* The same region drawn mirrored, for the other facing */
    static void drawImageRegion(Graphics g, Image image, int x, int y, int[] src, int[] size, int anchor) {
        g.drawRegion(image, src[0], src[1], size[0], size[1], Sprite.TRANS_MIRROR, x, y, anchor);
    }

    /**
     * Fills the area (x, y, width, height) with a flat colour, then tiles backgroundImages[0]
     * every 32 px, shifted up and left by animTick, so the pattern drifts 2 px a tick. The loops
     * run to the width inclusive and to the height plus 4, so that the shifted tiles reach the far
     * edges.
     */
    public void fillBackground(int x, int y, int offset, int factor) {
        graphics.setColor(16776369);
        graphics.fillRect(x, y, offset, factor);
        for (int i = 0; i <= offset; i += 32) {
            for (int j = 0; j <= factor + 4; j += 32) {
                graphics.drawImage(backgroundImages[0], x + i - animTick, y + j - animTick, 20);
            }
        }
    }

    /**
     * Overview scale is 7 px per 32 px cell, so world x 272 maps to 272*7/32 = 59 px from the map
     * origin. Type-4 sprites also get a marker one cell (7 px) higher that bobs with animTick.
     */
    final void drawSprites(int x, int y) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].isRunning()) {
                if (sprites[i].getType() == 4) {
                    graphics.drawImage(characterImages[14],
                            x + sprites[i].getOriginX() * 7 / 32,
                            y + (sprites[i].getOriginY() / 32 - 1) * 7 - animTick % 4, 33);
                }
                graphics.drawImage(characterImages[7 + sprites[i].getType()],
                        x + sprites[i].getOriginX() * 7 / 32,
                        y + sprites[i].getOriginY() / 32 * 7, 33);
            }
        }
    }

    /**
     * Lays out pauseMenuOptions as a centred column with rows 30 px apart; with five rows the
     * first centre is (220 - 4 * 30) >> 1 = 50. The selected row gets the bar image 16 behind it
     * and its highlighted image, index + 8, raised by animTick % 4.
     */
    public void drawPauseMenu() {
        fillBackground(0, 0, 176, 220);
        for (int i = 0; i < pauseMenuOptions.length; i++) {
            if (menuIndex == i) {
                graphics.drawImage(menuImages[16], 88,
                        (220 - (pauseMenuOptions.length - 1) * 30 >> 1) + i * 30, 3);
                graphics.drawImage(menuImages[pauseMenuOptions[i] + 8], 88,
                        (220 - (pauseMenuOptions.length - 1) * 30 >> 1) + i * 30 - animTick % 4, 3);
            } else {
                graphics.drawImage(menuImages[pauseMenuOptions[i]], 88,
                        (220 - (pauseMenuOptions.length - 1) * 30 >> 1) + i * 30, 3);
            }
        }
    }

    /**
     * Same layout as drawPauseMenu, with two rows centred at (220 - 30) >> 1 = 95 and at 125.
     */
    public void drawGameOverMenu() {
        fillBackground(0, 0, 176, 220);
        for (int i = 0; i < gameOverOptions.length; i++) {
            if (menuIndex == i) {
                graphics.drawImage(menuImages[16], 88,
                        (220 - (gameOverOptions.length - 1) * 30 >> 1) + i * 30, 3);
                graphics.drawImage(menuImages[gameOverOptions[i] + 8], 88,
                        (220 - (gameOverOptions.length - 1) * 30 >> 1) + i * 30 - animTick % 4, 3);
            } else {
                graphics.drawImage(menuImages[gameOverOptions[i]], 88,
                        (220 - (gameOverOptions.length - 1) * 30 >> 1) + i * 30, 3);
            }
        }
    }

    /**
     * characterImages[3] slides in from the left as handleEndingInput doubles menuIndex, with its
     * right edge (anchor TOP | RIGHT) at (menuIndex >> 1) - 32: 8 gives -28, 128 gives 32 and 256
     * gives 96. At 252 it settles with its right edge at (176 + 163) >> 1 = 169, which centres the
     * 163 px image, and it bobs with animTick.
     */
    public void drawEnding() {
        fillBackground(0, 0, 176, 220);
        graphics.drawImage(characterImages[0], 88, 110, 3);
        if (menuIndex == 252) {
            graphics.drawImage(characterImages[3],
                    176 + characterSizes[2][0] - characterOffsets[2][0] >> 1,
                    78 - animTick % 4, 24);
        } else {
            graphics.drawImage(characterImages[3], (menuIndex >> 1) - 32, 78, 24);
        }
    }

    /**
     * Draws one frame of play, with screen position = world position - tileX * 32 - offsetX, and
     * likewise for y. The order is the level layers, the exit door, every sprite, the exit
     * animation, the player and then the level number. With animate false it draws without
     * stepping the animators, the trail or the key bob, as the overlays and the pan need.
     */
    public final void drawGame(boolean animate) {
        level.drawBackground(graphics);
        level.drawTiles(graphics);
        for (int i = 0; i < level.getLayerCount(); i++) {
            level.drawLayer(graphics, i);
        }
        if (!arrowActive) {
            // The door sits on the exit with anchor HCENTER | BOTTOM. It bobs by bobOffsets while
            // the player stands in the exit without leaving. During sequence 5, the arrow frames
            // are drawn later instead, over the sprites.
            graphics.drawImage(doorImages[0],
                    exitPositions[savedLevel][0] - level.getTileX() * 32 - level.getOffsetX(),
                    exitPositions[savedLevel][1] - level.getTileY() * 32 - level.getOffsetY(), 33);
        } else {
            if (player.getSequence() != 5) {
                graphics.drawImage(doorImages[0],
                        exitPositions[savedLevel][0] - level.getTileX() * 32 - level.getOffsetX(),
                        exitPositions[savedLevel][1] - level.getTileY() * 32 - level.getOffsetY()
                                - bobOffsets[arrowFrame], 33);
                arrowFrame = (arrowFrame + 1) % bobOffsets.length;
            }
        }
        for (int i = 0; i < spriteCount; i++) {
            // After a teleport, a sprite at sequence 0 frame 2 is neither drawn nor advanced while
            // the camera pans, so its arrival frames start once the view reaches it.
            if (!scrolling || sprites[i].getSequence() != 0 || sprites[i].getFrame() != 2) {
                if (sprites[i].isLooping()) {
                    // The overlay above a looping object uses Level.stepCounts[trailIndex] as a
                    // frame index into level.spriteImages[1], drawn 16 px above the origin. A
                    // count of 0 draws nothing.
                    if ((sprites[i].getSequence() == 0 && sprites[i].getFrame() > 1
                            || sprites[i].getSequence() == 7) && Level.stepCounts[trailIndex] > 0) {
                        drawFrame(graphics, level.spriteImages[1],
                                sprites[i].getOriginX() - level.getTileX() * 32 - level.getOffsetX(),
                                sprites[i].getOriginY() - level.getTileY() * 32 - level.getOffsetY() - 16,
                                Level.spriteSrc[1][Level.stepCounts[trailIndex]], Level.spriteSize[1][Level.stepCounts[trailIndex]], 3);
                    }
                    // trailIndex climbs during sequence 7 up to the last entry and falls back
                    // during the arrival frames, so the overlay plays forward on departure and
                    // backward on arrival.
                    if (animate) {
                        if (sprites[i].getSequence() == 0 && sprites[i].getFrame() > 1) {
                            if (trailIndex > 0) {
                                trailIndex--;
                            }
                        } else if (sprites[i].getSequence() == 7 && trailIndex < Level.stepCounts.length - 1) {
                            trailIndex++;
                        }
                    }
                }
                if (sprites[i].getType() != 4) {
                    sprites[i].draw(graphics, resources.getImages(sprites[i].getType()),
                            sprites[i].getOriginX() - level.getTileX() * 32 - level.getOffsetX(),
                            sprites[i].getOriginY() - level.getTileY() * 32 - level.getOffsetY());
                } else {
                    // The type-4 sprite is drawn raised by bobOffsets[bobFrame].
                    sprites[i].draw(graphics, resources.getImages(sprites[i].getType()),
                            sprites[i].getOriginX() - level.getTileX() * 32 - level.getOffsetX(),
                            sprites[i].getOriginY() - level.getTileY() * 32 - level.getOffsetY() - bobOffsets[bobFrame]);
                    if (animate) {
                        bobFrame = (bobFrame + 1) % bobOffsets.length;
                    }
                }
                if (animate) {
                    sprites[i].advance();
                }
            }
        }
        if (arrowActive) {
            if (player.getSequence() == 5) {
                // During sequence 5, each doorImages index listed for the current step is drawn
                // over the exit. handleMove ends the level when arrowFrame reaches the last step.
                for (int i = 0; i < arrowFrames[arrowFrame].length; i++) {
                    graphics.drawImage(doorImages[arrowFrames[arrowFrame][i]],
                            exitPositions[savedLevel][0] - level.getTileX() * 32 - level.getOffsetX(),
                            exitPositions[savedLevel][1] - level.getTileY() * 32 - level.getOffsetY(), 33);
                }
                if (animate) {
                    arrowFrame = (arrowFrame + 1) % arrowFrames.length;
                }
            }
        }
        // While the camera pans to a teleport destination, the player is held at sequence 0 frame
        // 5 and hidden, as the sprites are at frame 2.
        if (!scrolling || player.getSequence() != 0 || player.getFrame() != 5) {
            if (player.isLooping()) {
                if ((player.getSequence() == 0 && player.getFrame() > 1 || player.getSequence() == 7)
                        && Level.stepCounts[trailIndex] > 0) {
                    drawFrame(graphics, level.spriteImages[1],
                            player.getOriginX() - level.getTileX() * 32 - level.getOffsetX(),
                            player.getOriginY() - level.getTileY() * 32 - level.getOffsetY() - 16,
                            Level.spriteSrc[1][Level.stepCounts[trailIndex]], Level.spriteSize[1][Level.stepCounts[trailIndex]], 3);
                }
                if (animate) {
                    if (player.getSequence() == 0 && player.getFrame() > 1) {
                        if (trailIndex > 0) {
                            trailIndex--;
                        }
                    } else if (player.getSequence() == 7 && trailIndex < Level.stepCounts.length - 1) {
                        trailIndex++;
                    }
                }
            }
            player.draw(graphics, resources.getImages(player.getType()),
                    player.getOriginX() - level.getTileX() * 32 - level.getOffsetX(),
                    player.getOriginY() - level.getTileY() * 32 - level.getOffsetY());
            if (animate) {
                player.advance();
            }
        }
        // The level number sits on its 70 px label, centred on x 51 using levelLabelWidth. Level
        // 12 is 6 + 13 = 19 px wide, so it starts at 51 - 9 = 42.
        graphics.drawImage(digitImages[10], 0, 0, 20);
        drawNumber("" + (savedLevel + 1), 51 - (levelLabelWidth >> 1), 0);
    }

    /**
     * Shows loading progress i of j. The exit arrow frames cycle at (88, 160) by i, and the bar
     * fill is clipped to progressSizes[1][0] * i / j px from x (176 - 131) >> 1 = 22; for 3 of 12
     * steps that is 131 * 3 / 12 = 32 px. Callers draw only while i < j, so j is at least 1.
     */
    public void drawLoading(int i, int j) {
        fillBackground(0, 0, 176, 220);
        for (int k = 0; k < arrowFrames[i % arrowFrames.length].length; k++) {
            graphics.drawImage(doorImages[arrowFrames[i % arrowFrames.length][k]], 88, 160, 33);
        }
        graphics.drawImage(progressImages[0], 176 - progressSizes[0][0] >> 1, 170, 20);
        graphics.setClip(176 - progressSizes[0][0] >> 1, 173, progressSizes[1][0] * i / j, progressSizes[1][1]);
        graphics.drawImage(progressImages[1], 176 - progressSizes[0][0] >> 1, 173, 20);
    }

    /**
     * Uses the same outline drawing as drawVersion for six lines of introLines starting at
     * menuIndex, from y 35 and 25 px apart.
     */
    public void drawInstructions() {
        fillBackground(0, 0, 176, 220);
        graphics.setColor(16579055);
        for (int i = menuIndex; i < menuIndex + 6; i++) {
            graphics.drawString(introLines[i], 87, 35 + (i - menuIndex) * 25 - 1, 17);
            graphics.drawString(introLines[i], 89, 35 + (i - menuIndex) * 25 + 1, 17);
        }
        graphics.setColor(8877641);
        for (int i = menuIndex; i < menuIndex + 6; i++) {
            graphics.drawString(introLines[i], 88, 35 + (i - menuIndex) * 25, 17);
        }
    }

    /* Shows the logo and loads one group of images per step */
    public void loadImages() {
        // On the first step, the logo that setScreen loaded is drawn once on white; the later
        // steps draw nothing.
        if (fadeSteps == 8) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 220);
            graphics.drawImage(sheetImage, 88, 110, 3);
        }
        if (fadeSteps != 0) {
            // Only screen 258 loads images; screens 256, 257 and 259 just count the eight steps
            // down. Each step loads one sheet, cuts it into images, drops the sheet reference and
            // calls System.gc, so at most one sheet is referenced at a time.
            if (screenState == 258) {
                if (fadeSteps == 8) {
                    // The logo reference is dropped only after it was drawn above in this same
                    // step.
                    sheetImage = null;
                    backgroundImages = new Image[2];
                    try {
                        backgroundImages[0] = Image.createImage("/b0.png");
                        backgroundImages[1] = Image.createImage("/b1.png");
                    } catch (IOException e) {
                    }
                } else if (fadeSteps == 7) {
                    digitImages = new Image[digitSizes.length];
                    try {
                        sheetImage = Image.createImage("/n.png");
                    } catch (IOException e) {
                    }
                    for (int i = 0; i < digitSizes.length; i++) {
                        digitImages[i] = Image.createImage(sheetImage, digitOffsets[i][0], digitOffsets[i][1],
                                digitSizes[i][0], digitSizes[i][1], 0);
                    }
                    sheetImage = null;
                } else if (fadeSteps == 6) {
                    doorImages = new Image[doorSizes.length];
                    try {
                        sheetImage = Image.createImage("/d.png");
                    } catch (IOException e) {
                    }
                    for (int i = 0; i < doorSizes.length; i++) {
                        doorImages[i] = Image.createImage(sheetImage, doorOffsets[i][0], doorOffsets[i][1],
                                doorSizes[i][0], doorSizes[i][1], 0);
                    }
                    sheetImage = null;
                } else if (fadeSteps == 5) {
                    progressImages = new Image[progressSizes.length];
                    try {
                        sheetImage = Image.createImage("/l.png");
                    } catch (IOException e) {
                    }
                    for (int i = 0; i < progressSizes.length; i++) {
                        progressImages[i] = Image.createImage(sheetImage, progressOffsets[i][0], progressOffsets[i][1],
                                progressSizes[i][0], progressSizes[i][1], 0);
                    }
                    sheetImage = null;
                } else if (fadeSteps == 4) {
                    // characterImages[0] is the whole of /p0.png, and crop i of /p1.png is stored
                    // at i + 1. So characterImages[7 + type] is crop 6 + type.
                    characterImages = new Image[characterSizes.length + 1];
                    try {
                        characterImages[0] = Image.createImage("/p0.png");
                        sheetImage = Image.createImage("/p1.png");
                    } catch (IOException e) {
                    }
                    for (int i = 0; i < characterSizes.length; i++) {
                        characterImages[i + 1] = Image.createImage(sheetImage, characterOffsets[i][0], characterOffsets[i][1],
                                characterSizes[i][0], characterSizes[i][1], 0);
                    }
                    sheetImage = null;
                } else if (fadeSteps == 3) {
                    titleImages = new Image[titleSizes.length + 1];
                    try {
                        titleImages[0] = Image.createImage("/m0.png");
                        sheetImage = Image.createImage("/m1.png");
                    } catch (IOException e) {
                    }
                    for (int i = 0; i < titleSizes.length; i++) {
                        titleImages[i + 1] = Image.createImage(sheetImage, titleOffsets[i][0], titleOffsets[i][1],
                                titleSizes[i][0], titleSizes[i][1], 0);
                    }
                    sheetImage = null;
                } else if (fadeSteps == 2) {
                    menuImages = new Image[menuSizes.length];
                    try {
                        sheetImage = Image.createImage("/c.png");
                    } catch (IOException e) {
                    }
                    for (int i = 0; i < menuSizes.length; i++) {
                        menuImages[i] = Image.createImage(sheetImage, menuOffsets[i][0], menuOffsets[i][1],
                                menuSizes[i][0], menuSizes[i][1], 0);
                    }
                    sheetImage = null;
                } else if (fadeSteps == 1) {
                    // Slot 0 holds /t0.png, slots 1 to levelTileSizes.length hold crops of
                    // /t1.png, and the last slot holds /t2.png.
                    levelSelectImages = new Image[levelTileSizes.length + 2];
                    try {
                        levelSelectImages[0] = Image.createImage("/t0.png");
                        levelSelectImages[levelTileSizes.length + 1] = Image.createImage("/t2.png");
                        sheetImage = Image.createImage("/t1.png");
                    } catch (IOException e) {
                    }
                    for (int i = 0; i < levelTileSizes.length; i++) {
                        levelSelectImages[i + 1] = Image.createImage(sheetImage, levelTileOffsets[i][0],
                                levelTileOffsets[i][1],
                                levelTileSizes[i][0],
                                levelTileSizes[i][1],
                                0);
                    }
                    sheetImage = null;
                }
                System.gc();
            }
            fadeSteps--;
        }
    }

    /**
     * titleImages[0], the whole of /m0.png, sits in the bottom-right corner (anchor 40, BOTTOM |
     * RIGHT). The six rows start at (220 - 5 * 30) >> 1 = 35.
     */
    public void drawMainMenu() {
        fillBackground(0, 0, 176, 220);
        graphics.drawImage(titleImages[0], 176, 220, 40);
        for (int i = 0; i < mainMenuOptions.length; i++) {
            if (menuIndex == i) {
                graphics.drawImage(menuImages[16], 88,
                        (220 - (mainMenuOptions.length - 1) * 30 >> 1) + i * 30, 3);
                graphics.drawImage(menuImages[mainMenuOptions[i] + 8], 88,
                        (220 - (mainMenuOptions.length - 1) * 30 >> 1) + i * 30 - animTick % 4, 3);
            } else {
                graphics.drawImage(menuImages[mainMenuOptions[i]], 88,
                        (220 - (mainMenuOptions.length - 1) * 30 >> 1) + i * 30, 3);
            }
        }
    }

    /**
     * Draws a decimal string from left to right, each glyph starting where the previous glyph's
     * width ends. Characters are mapped by charAt - 48, so the text should hold only the digits 0
     * to 9.
     */
    public final void drawNumber(String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            graphics.drawImage(digitImages[text.charAt(i) - 48], x, y, 20);
            x += digitSizes[text.charAt(i) - 48][0];
        }
    }

    /**
     * Draws the still game as a backdrop for the screen between levels. The /t0.png tile slides in
     * as on screen 16. Once menuIndex settles at 120, titleImages[1] descends to a bottom edge at
     * titleOffset and titleImages[2] rises to a top edge at 220 - titleOffset, meeting at 80 and
     * 140. The two character images then slide in by fadeSteps: at 120 the left image's right edge
     * is at 60 and the right image's left edge at 56.
     */
    public void drawLevelIntro() {
        drawGame(false);
        graphics.drawImage(levelSelectImages[0], 176 + (128 - menuIndex), 220, 40);
        if (menuIndex == 120) {
            graphics.drawImage(titleImages[1], 88, titleOffset, 33);
            graphics.drawImage(titleImages[2], 88, 220 - titleOffset, 17);
            if (titleOffset == 80) {
                graphics.drawImage(characterImages[1], fadeSteps >> 1, 220 - titleOffset + 32, 40);
                graphics.drawImage(characterImages[2], 176 - fadeSteps, 220 - titleOffset, 20);
            }
        }
    }

    /**
     * Draws an overlay on a still game frame: backgroundImages[1] centred, then the mini-map at 7
     * px per cell, centred on screen; levelWidth 18 puts it at x (176 - 126) >> 1 = 25.
     * characterImages[12] marks the exit and 5 the player. The bobbing 14 sits one cell above the
     * player, and above the exit once the key is collected.
     */
    public void drawOverview() {
        drawGame(false);
        graphics.drawImage(backgroundImages[1], 88, 110, 3);
        level.drawMiniMap(graphics, characterImages, 176 - levelWidth * 7 >> 1, 220 - levelHeight * 7 >> 1);
        drawSprites(176 - levelWidth * 7 >> 1, 220 - levelHeight * 7 >> 1);
        if (keyCollected) {
            graphics.drawImage(characterImages[14], (176 - levelWidth * 7 >> 1) + exitPositions[savedLevel][0] * 7 / 32,
                    (220 - levelHeight * 7 >> 1) + (exitPositions[savedLevel][1] / 32 - 1) * 7 - animTick % 4, 33);
        }
        graphics.drawImage(characterImages[12], (176 - levelWidth * 7 >> 1) + exitPositions[savedLevel][0] * 7 / 32,
                (220 - levelHeight * 7 >> 1) + exitPositions[savedLevel][1] / 32 * 7, 33);
        graphics.drawImage(characterImages[14], (176 - levelWidth * 7 >> 1) + player.getOriginX() * 7 / 32,
                (220 - levelHeight * 7 >> 1) + (player.getOriginY() / 32 - 1) * 7 - animTick % 4, 33);
        graphics.drawImage(characterImages[5], (176 - levelWidth * 7 >> 1) + player.getOriginX() * 7 / 32,
                (220 - levelHeight * 7 >> 1) + player.getOriginY() / 32 * 7, 33);
    }

    /**
     * menuImages[17] heads the screen with its bottom edge at y 80, and the two option rows are
     * centred at 125 and 155.
     */
    public void drawSoundMenu() {
        fillBackground(0, 0, 176, 220);
        graphics.drawImage(menuImages[17], 88, 80, 33);
        for (int i = 0; i < soundOptions.length; i++) {
            if ((soundFlags & SOUND_ENABLED_BIT) == i) {
                graphics.drawImage(menuImages[16], 88,
                        (220 - (soundOptions.length - 1) * 30 >> 1) + (soundOptions.length - i) * 30, 3);
                graphics.drawImage(menuImages[soundOptions[i] + 8], 88,
                        (220 - (soundOptions.length - 1) * 30 >> 1) + (soundOptions.length - i) * 30
                                - animTick % 4, 3);
            } else {
                graphics.drawImage(menuImages[soundOptions[i]], 88,
                        (220 - (soundOptions.length - 1) * 30 >> 1) + (soundOptions.length - i) * 30, 3);
            }
        }
    }

    /**
     * Screen 16. The /t0.png tile slides in with its right edge at 176 + 128 - menuIndex, ending 8
     * px past the screen edge once menuIndex settles at 120. Each /t1.png crop in turn drops at y
     * (1 << titleOffset) - 40, from -39 to 216, then lands and bounces through levelRowOffsets.
     * Earlier crops rest at 211 in 50 px columns, and /t2.png is shown at the bottom centre.
     */
    public void drawLevelSelect() {
        fillBackground(0, 0, 176, 220);
        graphics.drawImage(levelSelectImages[0], 176 + (128 - menuIndex), 220, 40);
        if (menuIndex == 120) {
            System.out.println(fadeSteps);
            for (int i = 0; i < fadeSteps - 1; i++) {
                graphics.drawImage(levelSelectImages[i + 1], 50 * i, 211, 36);
            }
            if (fadeSteps != 0) {
                graphics.drawImage(levelSelectImages[fadeSteps], 50 * (fadeSteps - 1),
                        levelRowOffsets[titleOffset], 36);
            }
            if (fadeSteps != levelTileSizes.length) {
                graphics.drawImage(levelSelectImages[fadeSteps + 1], 50 * fadeSteps,
                        (1 << titleOffset) - 40, 36);
            }
            graphics.drawImage(levelSelectImages[levelTileSizes.length + 1], 88, 218, 33);
        }
    }

    /**
     * Returns true only when the object touches nothing at its current position, with spriteFlags
     * and every layer each giving exactly 256. Callers read true as unsupported: handlePush and
     * handleMove drop the object 8 px, and a push is refused for an object that would fall. For
     * the player, the spriteFlags call can also collect the key on contact.
     */
    public final boolean canMoveTo(FrameAnimator checker) {
        int cellX = checker.getOriginX();
        int cellY = checker.getOriginY();
        if (spriteFlags(checker, -1, cellX, cellY) != 256) {
            return false;
        }
        for (int k = level.getLayerCount() - 1; k >= 0; k--) {
            if (level.collidesWith(checker, cellX, cellY, k) != 256) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs one frame: music first, then the handler and draw pair for the current screen, chosen
     * first by the high state bits and then by the exact value. Every screen except the logo
     * screens, plain play (2048) and screen 32 advances animTick by 2 through 0..14.
     */
    public void tick() {
        updateMusic();
        if ((screenState & STATE_SPLASH) != 0) {
            advanceScreen();
            loadImages();
        } else if ((screenState & STATE_LOADING) != 0) {
            if (animTick < 14) {
                animTick += 2;
            } else {
                animTick = 0;
            }
            if (screenState == 513) {
                // The loaded count doubles as the progress value for drawLoading. On the first
                // step the cache is cleared before loading starts, and once the count reaches the
                // total, the level pages load next.
                menuIndex = resources.getLoaded();
                if (menuIndex < fadeSteps) {
                    if (menuIndex == 0) {
                        resources.clear();
                        System.gc();
                    }
                    resources.loadNext();
                    drawLoading(menuIndex, fadeSteps);
                } else {
                    setScreen(514);
                }
            } else if (screenState == 514) {
                // Level pages load one per tick through applyOne, applyTwo or applyThree, chosen
                // by the page mode. Finishing both phases sets introDone and starts play.
                menuIndex = level.getSelection();
                if (menuIndex < fadeSteps) {
                    if (menuIndex == 0) {
                        level.reset();
                        System.gc();
                    }
                    sceneMode = level.getMode();
                    if (sceneMode == 0) {
                        level.applyOne();
                    } else if (sceneMode == 1) {
                        level.applyTwo();
                    } else {
                        level.applyThree();
                    }
                    drawLoading(menuIndex, fadeSteps);
                } else {
                    introDone = true;
                    setScreen(STATE_PLAYING);
                }
            }
        } else if ((screenState & STATE_MENU) != 0) {
            if (animTick < 14) {
                animTick += 2;
            } else {
                animTick = 0;
            }
            if (screenState == STATE_MENU) {
                handleMainMenu();
                drawMainMenu();
            } else if (screenState == 1025) {
                handleBackKey();
                drawVersion();
            } else if (screenState == 1026) {
                handleInstructions();
                drawInstructions();
            } else if (screenState == 1027) {
                handleToggleSound();
                drawSoundMenu();
            }
        } else if ((screenState & STATE_PLAYING) != 0) {
            if (screenState != STATE_PLAYING) {
                if (animTick < 14) {
                    animTick += 2;
                } else {
                    animTick = 0;
                }
            }
            if (screenState == STATE_PLAYING) {
                updateGame();
                drawGame(true);
            } else if (screenState == 2080) {
                handleOverviewInput();
                drawOverview();
            } else if (screenState == 2064) {
                handlePauseInput();
                drawPauseMenu();
            } else if (screenState == 2065) {
                handleBackKey();
                drawVersion();
            } else if (screenState == 2066) {
                handleInstructions();
                drawInstructions();
            } else if (screenState == 2067) {
                handleToggleSound();
                drawSoundMenu();
            }
        } else if (screenState == 16) {
            if (animTick < 14) {
                animTick += 2;
            } else {
                animTick = 0;
            }
            handleLevelSelect();
            drawLevelSelect();
        } else if (screenState == 32) {
            handleIntroAdvance();
            drawLevelIntro();
        } else if (screenState == STATE_GAME_OVER) {
            if (animTick < 14) {
                animTick += 2;
            } else {
                animTick = 0;
            }
            handleGameOverInput();
            drawGameOverMenu();
        } else if (screenState == STATE_ENDING) {
            if (animTick < 14) {
                animTick += 2;
            } else {
                animTick = 0;
            }
            handleEndingInput();
            drawEnding();
        }
    }

    /**
     * Applies the player's move for this frame and returns true when updateGame must not recentre
     * the camera: while sequence 3, 5 or 7 plays, or when a type-3 push starts a pan. Falling
     * comes first, then the exit check. After that, one direction from the held keys, tried in the
     * order up, left, right, down, is probed 8 px ahead by moveSprite and resolved from its flags.
     */
    public final boolean handleMove(int lowerBound, int upperBound) {
        int cellX = player.getOriginX();
        int cellY = player.getOriginY();
        int action = -1;
        // Sequences 3, 5 and 7 lead to game over, the exit and a teleport. Input is ignored until
        // they end; their endings are handled at the bottom.
        if (player.getSequence() != 3 && player.getSequence() != 5 && player.getSequence() != 7) {
            if (canMoveTo(player)) {
                player.translateY(8);
                player.setSequence(4);
                return false;
            }
            // The player leaves only with the key and with x exactly on the exit's x; otherwise
            // overlapping the exit just makes the door bob.
            if (isExitReached(player, cellX, cellY)) {
                if (!arrowActive) {
                    arrowActive = true;
                    arrowFrame = 0;
                }
                if (keyCollected && cellX == exitPositions[savedLevel][0]) {
                    arrowFrame = 0;
                    player.setSequence(5);
                    return false;
                }
            } else {
                arrowActive = false;
            }
            if ((heldKeyBits & KEY_UP_MASK) != 0) {
                cellY -= 8;
                action = 1;
            } else if ((heldKeyBits & KEY_LEFT_MASK) != 0) {
                cellX -= 8;
                action = 2;
            } else if ((heldKeyBits & KEY_RIGHT_MASK) != 0) {
                cellX += 8;
                action = 0;
            } else if ((heldKeyBits & KEY_DOWN_MASK) != 0) {
                cellY += 8;
                action = 3;
            }
            int flagValue = moveSprite(action, lowerBound, upperBound);
            if (action != 1 && action != 3) {
                // With no key held, action stays -1 and the probe is at the player's own position.
                // In a 0x20 area without 0x80, an x that is a multiple of 32 lies halfway between
                // two column centres, since objects rest at 32k + 16. Such a player is moved 8 px
                // in the direction getImageSet gives, 2 for left or 0 for right, unless standing
                // on a sprite. At any other x, frame 18 is set instead.
                if (action != 2 && action != 0) {
                    if (flagValue != 256) {
                        player.setSequence(0);
                        if ((flagValue & 0x20) != 0 && (flagValue & 0x80) == 0) {
                            if (cellX % 32 != 0) {
                                player.setFrame(18);
                            } else if ((flagValue & 0x200) == 0) {
                                if (player.getImageSet() == 2) {
                                    cellX -= 8;
                                    player.setOriginX(cellX);
                                    for (int k = 0; k < level.getLayerCount(); k++) {
                                        level.pushLeft(cellX, scrollX, k);
                                    }
                                } else if (player.getImageSet() == 0) {
                                    cellX += 8;
                                    player.setOriginX(cellX);
                                    for (int k = 0; k < level.getLayerCount(); k++) {
                                        level.pushRight(cellX, scrollX, k);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A horizontal move that is not blocked. Value 1 means a type-1 sprite ahead
                    // at the same height: the player walks into it while it starts removal
                    // sequence 3. No type bits means a free step, sequence 2 inside a 0x20 area
                    // unless standing on a sprite, otherwise 8. Values 2 or 4 mean a type-2 or
                    // type-3 sprite to push.
                    if ((flagValue & 0x400) == 0) {
                        if ((flagValue & 1) != 0) {
                            if (selectedSprite != -1 && sprites[selectedSprite].getSequence() != 3) {
                                player.setOriginX(cellX);
                                player.setSequence(8);
                                sprites[selectedSprite].setSequence(3);
                            }
                        } else if ((flagValue & 2) == 0 && (flagValue & 4) == 0) {
                            if ((flagValue & 0x20) != 0 && (flagValue & 0x200) == 0) {
                                player.setOriginX(cellX);
                                player.setSequence(2);
                            } else if ((flagValue & 0x80) != 0) {
                                player.setOriginX(cellX);
                                player.setSequence(8);
                            } else {
                                player.setOriginX(cellX);
                                player.setSequence(8);
                            }
                        } else if (selectedSprite != -1 && sprites[selectedSprite].getSequence() != 7
                                && !canMoveTo(sprites[selectedSprite])
                                && (collisionFlags(sprites[selectedSprite], action, lowerBound, upperBound) & 0x400) == 0) {
                            // The push is accepted: the target is not teleporting, is held up
                            // (canMoveTo is false), and is free to step the same way. Both move 8
                            // px, and the sprite's draw order is updated, keeping the new index.
                            player.setOriginX(cellX);
                            player.setSequence(6);
                            if (action == 2) {
                                sprites[selectedSprite].translateX(-8);
                                selectedSprite = reorderSprite(selectedSprite, 2);
                            } else if (action == 0) {
                                sprites[selectedSprite].translateX(8);
                                selectedSprite = reorderSprite(selectedSprite, 0);
                            }
                            // A type-3 sprite (bit 4) keeps the push direction as its phase and
                            // slides on in handlePush. The camera pans from the player to it, and
                            // returning true stops updateGame from snapping the view back.
                            if ((flagValue & 4) != 0 && sprites[selectedSprite].getSequence() != 7) {
                                sprites[selectedSprite].setPhase(action);
                                targetPos[0] = cellX;
                                targetPos[1] = cellY;
                                currentPos[0] = sprites[selectedSprite].getOriginX();
                                currentPos[1] = sprites[selectedSprite].getOriginY();
                                scrolling = true;
                                return true;
                            }
                        }
                        // Each layer is told the new x after any unblocked horizontal input.
                        if (action == 2) {
                            for (int k = 0; k < level.getLayerCount(); k++) {
                                level.pushLeft(cellX, scrollX, k);
                            }
                        } else if (action == 0) {
                            for (int k = 0; k < level.getLayerCount(); k++) {
                                level.pushRight(cellX, scrollX, k);
                            }
                        }
                    } else {
                        player.setSequence(0);
                    }
                    // The player's phase keeps the last horizontal action, 2 or 0, and is set even
                    // when the step was blocked.
                    player.setPhase(action);
                }
            } else if ((flagValue & 0x400) == 0) {
                // Pressing down onto a type-1 sprite starts its removal while the player stays in
                // place.
                if (action == 3 && (flagValue & 1) != 0) {
                    if (selectedSprite != -1 && sprites[selectedSprite].getSequence() != 3) {
                        sprites[selectedSprite].setSequence(3);
                    }
                    player.setSequence(0);
                }
                // A vertical step, sequence 1, needs a 0x20 area and an x that is not a multiple
                // of 32. A type-2 or type-3 sprite in the way stops the player instead.
                if ((flagValue & 2) == 0 && (flagValue & 4) == 0) {
                    if (cellX % 32 != 0 && (flagValue & 0x20) != 0) {
                        player.setOriginY(cellY);
                        player.setSequence(1);
                    }
                } else {
                    player.setSequence(0);
                }
            } else {
                player.setSequence(0);
            }
            // Flag 0x10 at the probed position starts sequence 3, which ends the game when it
            // finishes. moveSprite has already cleared this flag where the player stands on a
            // sprite.
            if ((flagValue & 0x10) != 0) {
                player.setSequence(3);
                return false;
            }
            // The 0x40 handling is mirrored in handlePush for sprites. With no 0x40 either ahead
            // or here, the marks are cleared and level.clearSprite is called. Otherwise isStopped
            // gates the start of sequence 7 through level.pickTarget, with trailIndex restarted.
            if ((flagValue & 0x40) == 0 && (moveSprite(-1, lowerBound, upperBound) & 0x40) == 0) {
                pushing = false;
                player.setStopped(false);
                player.setLooping(false);
                level.clearSprite(player);
            } else if (player.isStopped()) {
                if (!player.isLooping()) {
                    pushing = false;
                    trailIndex = 0;
                    player.setLooping(true);
                    if (level.pickTarget(player) != null) {
                        player.setSequence(7);
                    }
                } else {
                    pushing = true;
                }
            } else {
                pushing = true;
                player.setStopped(false);
            }
            return false;
        }
        // The exit animation is done once arrowFrame reaches the last arrowFrames step during
        // sequence 5, so the screen between levels opens.
        if (arrowFrame == arrowFrames.length - 1 && player.getSequence() == 5) {
            setScreen(32);
        }
        // The end of a teleport, as in handlePush. The player jumps to the centre x and top y of
        // the cell from lookupSpot, arrives at sequence 0 frame 5, and the camera pans from the
        // old spot to the new one.
        if (player.peekNextFrame() < 0) {
            if (player.getSequence() == 3) {
                setScreen(STATE_GAME_OVER);
            } else if (player.getSequence() == 7) {
                targetPos[0] = cellX;
                targetPos[1] = cellY;
                int[] pos = level.lookupSpot(player);
                if (pos != null) {
                    cellX = pos[0] * 32 + 16;
                    cellY = pos[1] * 32;
                    player.setOriginX(cellX);
                    player.setOriginY(cellY);
                }
                player.setSequence(0);
                player.setFrame(5);
                currentPos[0] = cellX;
                currentPos[1] = cellY;
                scrolling = true;
            }
        }
        return true;
    }

    /**
     * Probes the player's next position for the action (1 up, 2 left, 0 right, 3 down, -1 in
     * place) and returns spriteFlags ORed with each layer's flags. A step past the level edge
     * returns 1024 (0x400) at once: x is limited by the given bounds, y by 0 and levelHeight * 32.
     * Standing on a sprite (0x200) cancels a 0x10 flag. Because it calls spriteFlags, the probe
     * may also set selectedSprite or collect the key.
     */
    public final int moveSprite(int action, int lowerBound, int upperBound) {
        int pX = player.getOriginX();
        int pY = player.getOriginY();
        if (action == 1) {
            if (pY <= 0) return 1024;
            pY -= 8;
        } else if (action == 2) {
            if (pX <= lowerBound) return 1024;
            pX -= 8;
        } else if (action == 0) {
            if (pX >= upperBound) return 1024;
            pX += 8;
        } else if (action == 3) {
            if (pY >= levelHeight * 32) return 1024;
            pY += 8;
        }
        int flagValue = spriteFlags(player, action, pX, pY);
        for (int i = 0; i < level.getLayerCount(); i++) {
            flagValue |= level.collidesWith(player, pX, pY, i);
        }
        if ((flagValue & 0x10) != 0 && (flagValue & 0x200) != 0) {
            flagValue &= ~0x10;
        }
        return flagValue;
    }

    /**
     * When the canvas is hidden, the music stops and musicOn is set so that updateMusic restarts
     * it later. A running game moves to the overview screen (2048 | 0x20) with input cleared, so
     * play resumes only after a key press on that screen.
     */
    public void hideNotify() {
        try {
            musicPlayer.stop();
            musicOn = true;
        } catch (MediaException e) {
            musicPlayer.releasePlayer();
        }
        if (screenState == STATE_PLAYING) {
            keyBits = 0;
            heldKeyBits = 0;
            screenState |= 0x20;
        }
    }

    /**
     * The soft keys set keyBits and nothing else. Codes 35 to 57 take their own bit before
     * getGameAction is consulted, so a number key never also sets an action bit. Game actions
     * outside 1..8 are ignored, and the action bits 23..30 stay clear of the number bits 0..22.
     */
    public void keyPressed(int key) {
        if (key == -6) {
            keyBits |= KEY_SOFT_LEFT;
            return;
        }
        if (key == -7) {
            keyBits |= KEY_SOFT_RIGHT;
            return;
        }
        if (key - 35 >= 0 && key - 57 <= 0) {
            int bit = 1 << key - 35;
            keyBits |= bit;
            heldKeyBits |= bit;
        } else if (key != 0) {
            int mapped = getGameAction(key);
            if (mapped - 1 >= 0 && mapped - 8 <= 0) {
                int bit = 1 << mapped + 22;
                keyBits |= bit;
                heldKeyBits |= bit;
            }
        }
    }

    /**
     * Clears only held bits; a press stays latched in keyBits until a handler or setScreen clears
     * it. The soft keys have no held bit to clear.
     */
    public void keyReleased(int key) {
        int mapped;
        if (key - 35 >= 0 && key - 57 <= 0) {
            int bit = 1 << key - 35;
            heldKeyBits &= ~bit;
        } else {
            if (key != 0) {
                mapped = getGameAction(key);
                if (mapped - 1 >= 0 && mapped - 8 <= 0) {
                    int bit = 1 << mapped + 22;
                    heldKeyBits &= ~bit;
                }
            }
        }
    }

    /**
     * Reads the level byte from record 1 of the store "key", creating the store if it is missing.
     * Exactly one record has to exist. Otherwise, or on any exception, the method returns false
     * and savedLevel keeps its value. The store is closed and released in finally.
     */
    public final boolean loadProgress() {
        boolean flag;
        try {
            recordStore = RecordStore.openRecordStore("key", true);
            if (recordStore.getNumRecords() != 1) {
                flag = false;
            } else {
                byte[] buf = recordStore.getRecord(1);
                ByteArrayInputStream bis = new ByteArrayInputStream(buf);
                DataInputStream dis = new DataInputStream(bis);
                savedLevel = dis.readByte();
                flag = true;
            }
        } catch (Exception e) {
            flag = false;
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
            recordStore = null;
            System.gc();
        }
        return flag;
    }

    /**
     * The right soft key closes the version screen by clearing bit 0: 1025 returns to the main
     * menu 1024, and 2065 to the pause menu 2064.
     */
    public void handleBackKey() {
        if ((keyBits & KEY_SOFT_RIGHT) != 0) {
            keyBits = 0;
            heldKeyBits = 0;
            menuIndex = 0;
            screenState &= ~1;
        }
    }

    /**
     * Rows 0 to 4 map to resume (clearing 0x10 gives 2048), version (+1), instructions (+2), sound
     * (+3) and the main menu. The right soft key also resumes. The sound row keeps menuIndex, so
     * the pause menu returns with that row still selected.
     */
    public void handlePauseInput() {
        if ((keyBits & KEY_SOFT_LEFT) != 0 || (keyBits & KEY_FIRE_MASK) != 0) {
            if (menuIndex == 0) {
                keyBits = 0;
                heldKeyBits = 0;
                screenState &= ~0x10;
            } else if (menuIndex == 1) {
                keyBits = 0;
                heldKeyBits = 0;
                menuIndex = 0;
                screenState |= 1;
            } else if (menuIndex == 2) {
                keyBits = 0;
                heldKeyBits = 0;
                menuIndex = 0;
                screenState |= 2;
            } else if (menuIndex == 3) {
                keyBits = 0;
                heldKeyBits = 0;
                screenState |= 3;
            } else if (menuIndex == 4) {
                setScreen(STATE_MENU);
            }
        } else if ((keyBits & KEY_SOFT_RIGHT) != 0) {
            keyBits = 0;
            heldKeyBits = 0;
            screenState &= ~0x10;
        } else if ((heldKeyBits & KEY_UP_MASK) != 0) {
            if (menuIndex > 0) {
                menuIndex--;
            }
        } else if ((heldKeyBits & KEY_DOWN_MASK) != 0) {
            if (menuIndex < pauseMenuOptions.length - 1) {
                menuIndex++;
            }
        }
    }

    /**
     * Row 0 reloads the saved level and restarts play; when the load succeeds, saveLoaded skips
     * the next write. Row 1 returns to the main menu.
     */
    public void handleGameOverInput() {
        if ((keyBits & KEY_SOFT_LEFT) != 0 || (keyBits & KEY_FIRE_MASK) != 0) {
            if (menuIndex == 0) {
                saveLoaded = loadProgress();
                setScreen(STATE_PLAYING);
            } else if (menuIndex == 1) {
                setScreen(STATE_MENU);
            }
        } else if ((heldKeyBits & KEY_UP_MASK) != 0) {
            if (menuIndex > 0) {
                menuIndex--;
            }
        } else if ((heldKeyBits & KEY_DOWN_MASK) != 0) {
            if (menuIndex < gameOverOptions.length - 1) {
                menuIndex++;
            }
        }
    }

    /**
     * Drives the ending slide: menuIndex doubles from 8 to 256, then 252 marks the settled
     * picture, and only then does a confirm key return to the main menu.
     */
    public void handleEndingInput() {
        if (menuIndex == 252) {
            if ((keyBits & KEY_SOFT_LEFT) != 0 || (keyBits & KEY_FIRE_MASK) != 0) {
                setScreen(STATE_MENU);
            }
        } else if (menuIndex == 256) {
            menuIndex = 252;
        } else {
            menuIndex <<= 1;
        }
    }

    /**
     * The left soft key opens the pause menu (0x10) and the right one the overview (0x20).
     * Otherwise sprites act first, and the player moves only when no sprite blocks. Unless
     * handleMove asked to keep the view, the camera is then centred on the player with clamps at
     * the edges. For example, with levelWidth 18 (576 px) and x 528, x > 496, so tileX is 12 and
     * offset 16, and the player is drawn at 528 - 400 = 128.
     */
    public final void updateGame() {
        if ((keyBits & KEY_SOFT_LEFT) != 0) {
            keyBits = 0;
            heldKeyBits = 0;
            menuIndex = 0;
            screenState |= 0x10;
        } else if ((keyBits & KEY_SOFT_RIGHT) != 0) {
            keyBits = 0;
            heldKeyBits = 0;
            screenState |= 0x20;
        } else if (!handlePush(16, levelWidth * 32 - 16)) {
            if (handleMove(16, levelWidth * 32 - 16)) {
                return;
            }
            int cellX = player.getOriginX();
            int cellY = player.getOriginY();
            if (cellX < 96) {
                scrollX = cellX;
                level.setTileX(0);
                level.setOffsetX(0);
            } else if (cellX > levelWidth * 32 - 80) {
                scrollX = cellX - levelWidth * 32 + 176;
                level.setTileX(levelWidth - 6);
                level.setOffsetX(16);
            } else {
                scrollX = 96;
                level.setTileX(cellX / 32 - 3);
                level.setOffsetX(cellX % 32);
            }
            // The view is 220 px high. With levelHeight 14 (448 px), y 384 is past 448 - 124 =
            // 324, so tileY 7 and offset 4 put the top of the view at 228 and the player at 156.
            if (cellY < 96) {
                scrollY = cellY;
                level.setTileY(0);
                level.setOffsetY(0);
            } else if (cellY > levelHeight * 32 - 124) {
                scrollY = cellY - levelHeight * 32 + 220;
                level.setTileY(levelHeight - 7);
                level.setOffsetY(4);
            } else {
                scrollY = 96;
                level.setTileY(cellY / 32 - 3);
                level.setOffsetY(cellY % 32);
            }
        }
    }

    /**
     * The right soft key clears bit 1, returning 1026 to 1024 or 2066 to 2064. Holding up or down
     * scrolls one line per tick within 0..introLines.length - 6, which is 0..33 for its 39 lines.
     */
    public void handleInstructions() {
        if ((keyBits & KEY_SOFT_RIGHT) != 0) {
            keyBits = 0;
            heldKeyBits = 0;
            menuIndex = 0;
            screenState &= ~2;
        }
        if ((heldKeyBits & KEY_UP_MASK) != 0) {
            if (menuIndex > 0) {
                menuIndex--;
            }
        } else if ((heldKeyBits & KEY_DOWN_MASK) != 0) {
            if (menuIndex < introLines.length - 6) {
                menuIndex++;
            }
        }
    }

    /**
     * Acts once a logo screen's eight steps are spent: 256 leads to 257, 257 to 258 (image
     * loading), 258 to screen 16, and 259 releases the music and calls midlet.destroyApp(true).
     */
    public void advanceScreen() {
        if (fadeSteps == 0) {
            if (screenState == 256) {
                setScreen(257);
            } else if (screenState == 257) {
                setScreen(258);
            } else if (screenState == 258) {
                setScreen(16);
            } else if (screenState == 259) {
                musicPlayer.releasePlayer();
                midlet.destroyApp(true);
            }
        }
    }

    /**
     * Rows 0 to 5 are new game, continue, version (+1), instructions (+2), sound (+3) and exit
     * (screen 259). The first game start goes through the loading screens 513 and 514; once
     * introDone is set, starts go straight to play.
     */
    public void handleMainMenu() {
        if ((keyBits & KEY_SOFT_LEFT) != 0 || (keyBits & KEY_FIRE_MASK) != 0) {
            // New game: level 0 with label "1" (6 px). saveLoaded false makes setScreen(2048) write
            // level 0 to the save.
            if (menuIndex == 0) {
                savedLevel = 0;
                levelLabelWidth = digitSizes[1][0];
                saveLoaded = false;
                if (introDone) setScreen(STATE_PLAYING);
                else setScreen(513);
            } else if (menuIndex == 1) {
                // Continue: saveLoaded records whether a save was read; when true, setScreen(2048)
                // skips writing it back once.
                saveLoaded = loadProgress();
                String s = "" + (savedLevel + 1);
                levelLabelWidth = 0;
                for (int i = 0; i < s.length(); i++) {
                    levelLabelWidth += digitSizes[s.charAt(i) - 48][0];
                }
                if (introDone) setScreen(STATE_PLAYING);
                else setScreen(513);
            } else if (menuIndex == 2) {
                keyBits = 0;
                heldKeyBits = 0;
                menuIndex = 0;
                screenState |= 1;
            } else if (menuIndex == 3) {
                keyBits = 0;
                heldKeyBits = 0;
                menuIndex = 0;
                screenState |= 2;
            } else if (menuIndex == 4) {
                // The sound screen keeps menuIndex, because drawSoundMenu reads soundFlags rather
                // than menuIndex.
                keyBits = 0;
                heldKeyBits = 0;
                screenState |= 3;
            } else if (menuIndex == 5) {
                setScreen(259);
            }
        } else if ((heldKeyBits & KEY_UP_MASK) != 0) {
            if (menuIndex > 0) {
                menuIndex--;
            }
        } else if ((heldKeyBits & KEY_DOWN_MASK) != 0) {
            if (menuIndex < mainMenuOptions.length - 1) {
                menuIndex++;
            }
        }
    }

    /**
     * Screen 16 timeline: menuIndex doubles from 8 to 128 and settles at 120. titleOffset then
     * steps through the nine levelRowOffsets, and fadeSteps counts landed tiles up to
     * levelTileSizes.length, with titleOffset restarting for each tile. Only after the last tile
     * lands does a confirm key open the main menu.
     */
    public void handleLevelSelect() {
        if (menuIndex == 120) {
            if (titleOffset != levelRowOffsets.length - 1) {
                titleOffset++;
            } else {
                if (fadeSteps != levelTileSizes.length) {
                    if (fadeSteps < levelTileSizes.length) {
                        titleOffset = 0;
                    }
                    fadeSteps++;
                } else {
                    if ((keyBits & KEY_SOFT_LEFT) != 0 || (keyBits & KEY_FIRE_MASK) != 0) {
                        setScreen(STATE_MENU);
                    }
                }
            }
        } else if (menuIndex == 128) {
            menuIndex = 120;
            titleOffset = 0;
            fadeSteps = 0;
        } else {
            menuIndex <<= 1;
        }
    }

    /**
     * Timeline between levels: menuIndex goes 8 to 128 to 120 to slide the tile, titleOffset goes
     * 0 to 80 in steps of 16 to bring the title images together, and fadeSteps goes 8 to 128 to
     * 120 to slide in the character images. A confirm key then starts the next level, or the
     * ending after level index 19. The new level is saved by setScreen(2048).
     */
    public void handleIntroAdvance() {
        if (menuIndex != 120) {
            if (menuIndex != 128) {
                menuIndex <<= 1;
            } else {
                menuIndex = 120;
                titleOffset = 0;
            }
            return;
        }
        if (titleOffset != 80) {
            titleOffset += 16;
            if (titleOffset == 80) {
                fadeSteps = 8;
            }
            return;
        }
        if (fadeSteps != 120) {
            if (fadeSteps != 128) {
                fadeSteps <<= 1;
            } else {
                fadeSteps = 120;
            }
            return;
        }
        if ((keyBits & KEY_SOFT_LEFT) != 0 || (keyBits & KEY_FIRE_MASK) != 0) {
            if (savedLevel < 19) {
                savedLevel++;
                String s = "" + (savedLevel + 1);
                levelLabelWidth = 0;
                for (int i = 0; i < s.length(); i++) {
                    levelLabelWidth += digitSizes[s.charAt(i) - 48][0];
                }
                setScreen(STATE_PLAYING);
                return;
            }
            setScreen(STATE_ENDING);
        }
    }

    /**
     * Either soft key or fire closes the overview by clearing 0x20, which returns to play at 2048.
     */
    public void handleOverviewInput() {
        if ((keyBits & KEY_SOFT_LEFT) != 0 || (keyBits & KEY_FIRE_MASK) != 0) {
            keyBits = 0;
            heldKeyBits = 0;
            screenState &= ~0x20;
        } else if ((keyBits & KEY_SOFT_RIGHT) != 0) {
            keyBits = 0;
            heldKeyBits = 0;
            screenState &= ~0x20;
        }
    }

    /**
     * Confirm and back both leave by clearing the low two bits: 1027 returns to 1024, and 2067 to
     * 2064.
     */
    public void handleToggleSound() {
        if ((keyBits & KEY_SOFT_LEFT) != 0 || (keyBits & KEY_FIRE_MASK) != 0) {
            keyBits = 0;
            heldKeyBits = 0;
            menuIndex = 0;
            screenState &= ~3;
        }
        if ((keyBits & KEY_SOFT_RIGHT) != 0) {
            keyBits = 0;
            heldKeyBits = 0;
            menuIndex = 0;
            screenState &= ~3;
        }
        // Up or down flips the bit once per press: the held bits are dropped, so a key kept
        // down does not flip it again on the next tick.
        if ((heldKeyBits & KEY_UP_MASK) != 0 || (heldKeyBits & KEY_DOWN_MASK) != 0) {
            heldKeyBits = 0;
            if ((soundFlags & SOUND_ENABLED_BIT) == 0) {
                soundFlags |= SOUND_ENABLED_BIT;
            } else {
                soundFlags &= ~SOUND_ENABLED_BIT;
            }
        }
    }

    /* Moves the camera step by step from targetPos towards currentPos */
    public void scrollToTarget() {
        // x is walked first, then y, 8 px per frame. The view is recomputed with the same clamps
        // as updateGame, and each layer is told of every horizontal step inside the middle band.
        // Both points lie on the 8 px grid, so each coordinate meets its goal exactly. A pan from
        // x 400 to 208 takes 24 frames before y starts.
        if (targetPos[0] != currentPos[0]) {
            if (targetPos[0] > currentPos[0]) {
                targetPos[0] -= 8;
                if (targetPos[0] >= 96 && targetPos[0] <= levelWidth * 32 - 80) {
                    for (int i = 0; i < level.getLayerCount(); i++) {
                        level.pushLeft(targetPos[0], scrollX, i);
                    }
                }
            } else if (targetPos[0] < currentPos[0]) {
                targetPos[0] += 8;
                if (targetPos[0] >= 96 && targetPos[0] <= levelWidth * 32 - 80) {
                    for (int i = 0; i < level.getLayerCount(); i++) {
                        level.pushRight(targetPos[0], scrollX, i);
                    }
                }
            }
            if (targetPos[0] < 96) {
                scrollX = targetPos[0];
                level.setTileX(0);
                level.setOffsetX(0);
            } else if (targetPos[0] > levelWidth * 32 - 80) {
                scrollX = targetPos[0] - levelWidth * 32 + 176;
                level.setTileX(levelWidth - 6);
                level.setOffsetX(16);
            } else {
                scrollX = 96;
                level.setTileX(targetPos[0] / 32 - 3);
                level.setOffsetX(targetPos[0] % 32);
            }
            if (targetPos[1] < 96) {
                scrollY = targetPos[1];
                level.setTileY(0);
                level.setOffsetY(0);
            } else if (targetPos[1] > levelHeight * 32 - 124) {
                scrollY = targetPos[1] - levelHeight * 32 + 220;
                level.setTileY(levelHeight - 7);
                level.setOffsetY(4);
            } else {
                scrollY = 96;
                level.setTileY(targetPos[1] / 32 - 3);
                level.setOffsetY(targetPos[1] % 32);
            }
        } else if (targetPos[1] != currentPos[1]) {
            if (targetPos[1] > currentPos[1]) {
                targetPos[1] -= 8;
            } else if (targetPos[1] < currentPos[1]) {
                targetPos[1] += 8;
            }
            if (targetPos[1] < 96) {
                scrollY = targetPos[1];
                level.setTileY(0);
                level.setOffsetY(0);
            } else if (targetPos[1] > levelHeight * 32 - 124) {
                scrollY = targetPos[1] - levelHeight * 32 + 220;
                level.setTileY(levelHeight - 7);
                level.setOffsetY(4);
            } else {
                scrollY = 96;
                level.setTileY(targetPos[1] / 32 - 3);
                level.setOffsetY(targetPos[1] % 32);
            }
        } else {
            // Both coordinates match, so the pan ends and paint goes back to ticking.
            scrolling = false;
        }
    }

    /**
     * Music plays only in plain play, exactly 2048, and play is called once for each time musicOn
     * is set. On every other screen the music is stopped each tick while sound is enabled, and a
     * successful stop sets musicOn again. A failed play reloads the sound and leaves musicOn set,
     * so the next tick tries again.
     */
    public final void updateMusic() {
        if (screenState == STATE_PLAYING && (soundFlags & SOUND_ENABLED_BIT) != 0) {
            if (musicOn) {
                try {
                    musicPlayer.play();
                    musicOn = false;
                } catch (Exception e) {
                    musicPlayer.loadSound("m.mid");
                }
            }
        } else {
            if ((soundFlags & SOUND_ENABLED_BIT) != 0) {
                try {
                    musicPlayer.stop();
                    musicOn = true;
                } catch (MediaException e) {
                    musicPlayer.releasePlayer();
                }
            }
        }
    }

    /**
     * Keeps the Graphics for the draw methods, then either steps a camera pan and draws a still
     * frame or runs a full tick. No tick logic runs during a pan.
     */
    public void paint(Graphics g) {
        graphics = g;
        if (scrolling) {
            scrollToTarget();
            drawGame(false);
        } else {
            tick();
        }
    }

    /**
     * Writes savedLevel as a single byte. An empty store gets its first record added; otherwise
     * record 1, the record loadProgress reads, is overwritten. Returns true only when the write
     * and the close both succeed.
     */
    public final boolean saveProgress() {
        int size;
        boolean flag = false;
        try {
            recordStore = RecordStore.openRecordStore("key", true);
            size = recordStore.getNumRecords();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeByte(savedLevel);
            byte[] buf = bos.toByteArray();
            if (size == 0) {
                recordStore.addRecord(buf, 0, buf.length);
            } else {
                recordStore.setRecord(1, buf, 0, buf.length);
            }
            recordStore.closeRecordStore();
            flag = true;
        } catch (Exception e) {
        } finally {
            recordStore = null;
            System.gc();
        }
        return flag;
    }

    /**
     * Clears both key sets, so the key that caused the switch does not act again, then sets the
     * counters the new screen starts from. The logo screens reload the logo and count eight steps.
     * The loading screens reset their cursor and take their totals. Play rebuilds the level.
     * Screens 16, 32 and 128 start their slide with menuIndex at 8.
     */
    public void setScreen(int state) {
        keyBits = 0;
        heldKeyBits = 0;
        screenState = state;
        if ((state & STATE_SPLASH) != 0) {
            sheetImage = null;
            fadeSteps = 8;
            try {
                if (state == 256) {
                    sheetImage = Image.createImage("/logo.png");
                } else if (state == 257) {
                    sheetImage = Image.createImage("/logo.png");
                } else if (state == 258 || state == 259) {
                    sheetImage = Image.createImage("/logo.png");
                }
            } catch (IOException e) {
            }
        } else if ((state & STATE_LOADING) != 0) {
            if (state == 513) {
                resources.setLoaded(0);
                fadeSteps = resources.getTotal();
            } else if (state == 514) {
                level.setPage(0);
                fadeSteps = level.getPageCount();
            }
        } else if (state == STATE_MENU) {
            menuIndex = 0;
        } else if (state == STATE_PLAYING) {
            // Rebuilds the level from the static tables for savedLevel. The player starts at
            // playerStarts, and one sprite is made per stageSpriteTypes entry at the matching
            // stageSpritePositions entry, so both rows must have the same length. targetPos and
            // currentPos start as fresh -1 pairs.
            level.setLevel(savedLevel);
            targetPos = null;
            currentPos = null;
            targetPos = new int[]{
                    -1, -1
            };
            // Per-level state is reset here: the key, the exit animation, the pan, and the
            // counters the door and key bob use.
            keyCollected = false;
            arrowActive = false;
            pushing = false;
            scrolling = false;
            spriteCount = stageSpriteTypes[savedLevel].length;
            currentPos = new int[]{
                    -1, -1
            };
            bobFrame = 0;
            arrowFrame = 0;
            player = null;
            player = new FrameAnimator(ImageCache.rowWidths[0], 0, ImageCache.frameSpans[0]);
            player.configure(playerStarts[savedLevel], 0, 0);
            // Each layer is given the player's start x through initColumn before the first frame
            // is drawn.
            for (int i = 0; i < level.getLayerCount(); i++) {
                level.initColumn(playerStarts[savedLevel][0], i);
            }
            sprites = null;
            sprites = new FrameAnimator[spriteCount];
            for (int i = 0; i < spriteCount; i++) {
                // Each sprite's second constructor argument is its stageSpriteTypes entry (1..4);
                // the player uses 0.
                sprites[i] = new FrameAnimator(
                        ImageCache.rowWidths[stageSpriteTypes[savedLevel][i]],
                        stageSpriteTypes[savedLevel][i],
                        ImageCache.frameSpans[stageSpriteTypes[savedLevel][i]]);
                sprites[i].configure(stageSpritePositions[savedLevel][i], -1, 0);
            }
            // A level just read from the store is not written back. Any other start, such as a new
            // game, a continue that found no save or the next level, saves savedLevel.
            if (saveLoaded) {
                saveLoaded = false;
            } else {
                saveProgress();
            }
        } else if (state == 16) {
            // Screens 16, 32 and 128 all start their doubling slide with menuIndex at 8.
            menuIndex = 8;
        } else if (state == 32) {
            menuIndex = 8;
        } else if (state == STATE_GAME_OVER) {
            menuIndex = 0;
        } else if (state == STATE_ENDING) {
            menuIndex = 8;
        }
        System.gc();
    }
}
