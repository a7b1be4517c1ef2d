/*
 * Runs a tile-based role-playing game on a MIDP Canvas. A thread started in the constructor ticks
 * about every 50 ms: it latches keys, advances the state machine of the current screen (intro,
 * title pages, pause menu, battle, shop, end screen or map) and repaints synchronously. Screens,
 * menu states, battle turns and title pages share one pattern: code writes a requested state, and
 * the next tick compares it with the current one, runs an entry action, then handles keys for that
 * state. The map, battle and menus share the hero's stats array, the inventory, the units table
 * (slot 0 is the hero) and one menuCursor. Static tables describe items, spells, enemies, NPC
 * spawns, shops and battle floors, maps come from resource files, and progress is saved to a
 * record store.
 */
package zallevia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so the canvas drives its own loop. The update code and paint run on that one
 * thread, because run calls serviceRepaints, which returns only after the pending paint is done.
 */
public class GameCanvas extends Canvas implements Runnable
{
    private Image backBuffer;
   
    /**
     * Pixel sizes for drawing. The hero uses 30x50 frames, ordinary units 35x50 and large story
     * units 53x70. The CAMERA offsets are in half-cell units, since updateCamera subtracts them
     * from the hero's half-cell position. TILE_WIDTH and TILE_HEIGHT size the battle floor, and
     * BATTLE_DELAY is the sleep in milliseconds used by battle states 3 and 9.
     */
    private static final int
            MAX_BATTLE_MENU = 12,
            MAX_SHOP_MENU = 5,
            PANEL_SPACING = 16,
            HALF_TILE = 8,
            HERO_WIDTH = 30,
            HERO_HEIGHT = HERO_WIDTH + 20,
            SPRITE_WIDTH = 35,
            SPRITE_HEIGHT = 50,
            LARGE_SPRITE_WIDTH = 53,
            LARGE_SPRITE_HEIGHT = 70,
            CAMERA_X_OFFSET = PANEL_SPACING + 2,
            CAMERA_Y_OFFSET = HALF_TILE,
            SCROLL_STEP = HALF_TILE,
            MAX_DEPTH = 4,
            BATTLE_STEP = 2,
            FIELD_SIZE = 9,
            TILE_WIDTH = 32,
            TILE_HEIGHT = 15,
            ROOM_CELL = 32,
            BATTLE_DELAY = 100;
    private Image titleImage;
    private Image fireImage;
    /**
     * iconImages and titleImage are loaded with the map art in phase 7. drawHud paints titleImage
     * first as the backdrop for the HP and MP bars.
     */
    private Image[] iconImages = new Image[3];
    /**
     * Filled for every index on each phase-7 load, not only where an entry is null. drawWorld
     * indexes it by tile value minus 61, 72 or 89 for the tall objects drawn in its second pass.
     */
    private Image[] mapRoofImages = new Image[14];
    private Image menuImage;
    /**
     * Learned spell ids in slot order, with 0 for an empty slot. The array is static and resetGame
     * does not clear it, so learned spells outlast a return to the title. loadGame rebuilds the
     * list from levelRewards rather than reading it from the save.
     */
    private static final byte[] magicSlots = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Carries the spell chosen in pause-menu state 7 to its confirmation in state 8. [0] is the HP
     * restored and [1] the MP cost, copied from magicTable columns 3 and 4.
     */
    private byte[] effectValues = {0, 0};
    /**
     * How far each of the five title entries has slid out, 0..5. updateMainMenu grows the selected
     * entry and shrinks the others by one step a tick, and drawMenuPages shifts each entry 14 px
     * per step. The first entry starts fully out at 5, matching the initial cursor 0.
     */
    private byte[] menuOffsets = {5, 0, 0, 0, 0};
    /**
     * Damage of the spell being animated in battle state 9. A nonzero value marks a damage spell
     * in flight; it is subtracted from the enemy's HP and cleared once the animation ends.
     */
    private byte magicDamage;
    /**
     * Remaining animation passes for that spell, loaded from magicTable column 5 and lowered by 2
     * on each pass. drawCombatants also uses its low two bits to shake the enemy sprite.
     */
    private byte hitCount;
    /**
     * Numeric aliases. The MODE_ values name screen, menu, battle and title states, and like CMD_
     * and DIR_ they also serve as plain array indices. KEY_UP..KEY_RIGHT reuse the Canvas
     * game-action values, and SELECT and the two soft keys get 20..22. These sit below the digit
     * key codes that mapKeyCode passes through, so no two mapped keys collide, and every value
     * fits the byte keyState holds.
     */
    private static final int
            MODE_ONE = 1,
            MODE_TWO = 2,
            MODE_THREE = 3,
            MODE_FOUR = 4,
            MODE_FIVE = 5,
            MODE_SIX = 6,
            MODE_SEVEN = 7,
            MODE_NINE = 9,
            MODE_EIGHT = 8,
            SLOT_1 = 1,
            SLOT_2 = SLOT_1 + 1,
            SLOT_3 = SLOT_2 + 1,
            SLOT_4 = SLOT_3 + 1,
            SLOT_5 = SLOT_4 + 1,
            SLOT_6 = SLOT_5 + 1,
            SLOT_7 = SLOT_6 + 1,
            CMD_0 = 0,
            CMD_1 = 1,
            CMD_2 = 2,
            CMD_3 = 3,
            CMD_4 = 4,
            CMD_5 = 5,
            CMD_6 = 6,
            CMD_7 = 7,
            CMD_8 = 8,
            CMD_9 = 9,
            CMD_10 = 10,
            CMD_11 = 11,
            CMD_12 = 12,
            CMD_13 = 13,
            CMD_14 = 14,
            DIR_0 = 0,
            DIR_1 = 1,
            DIR_2 = 2,
            DIR_3 = 3,
            DIR_4 = 4,
            TYPE_0 = 0,
            TYPE_1 = 1,
            TYPE_2 = 2,
            TYPE_3 = 3,
            TYPE_4 = 4,
            TYPE_5 = 5,
            TYPE_6 = 6,
            TYPE_7 = 7,
            TYPE_8 = 8,
            TYPE_9 = 9,
            TYPE_10 = 10,
            TYPE_11 = 11,
            TYPE_12 = 12,
            KIND_WEAPON = 1,
            KIND_ARMOR = 2,
            KIND_RESTORE_HP = 3,
            KIND_RESTORE_MP = 4,
            KIND_5 = 5,
            KIND_6 = 6,
            KIND_7 = 7,
            KIND_8 = 8,
            LEVEL_1 = 1,
            LEVEL_2 = 2,
            LEVEL_3 = 3,
            LEVEL_4 = 4,
            LEVEL_5 = 5,
            LEVEL_6 = 6,
            FLAG_W = 1,
            FLAG_E = 2,
            KEY_UP = Canvas.UP,
            KEY_DOWN = Canvas.DOWN,
            KEY_LEFT = Canvas.LEFT,
            KEY_RIGHT = Canvas.RIGHT,
            KEY_SELECT = 20,
            KEY_SOFT1 = 21,
            KEY_SOFT2 = 22;
    /**
     * Indices 0..3 are the pause menu's side column, drawn by drawMenuScreen in cursor order.
     * Indices 6..10 are the five title entries that drawMenuPages lists for cursor 0..4.
     */
    private static final String[] mainMenuLabels =
    {
        "\u72b6\u6001",
        "\u7269\u54c1",
        "\u9b54\u6cd5",
        "\u7cfb\u7edf",
        "\u653b\u51fb",
        "\u9003\u8dd1",
        "\u5f00\u59cb",
        "\u8fdb\u5ea6",
        "\u5173\u4e8e",
        "\u5e2e\u52a9",
        "\u9000\u51fa"
    };
    /**
     * One label per battle command, indexed by menuCursor 0..3 in battle state 1. drawBattleMenu
     * writes the label above the command bar.
     */
    private static final String[] battleMenuLabels =
    {
        "\u653b\u51fb",
        "\u9b54\u6cd5",
        "\u7269\u54c1",
        "\u9003\u8dd1"
    };
    /**
     * The spell id granted on reaching level n sits at index n - 1, with 0 for none, so levels 1,
     * 3, 5 and 7 grant spells 1 to 4. addExp reads it on each level-up, and loadGame replays it up
     * to the saved level.
     */
    private static final byte[] levelRewards =
    {
        1, 0, 2, 0, 3, 0, 4, 0, 0, 0
    };
    /**
     * Lines for drawDialogBox, chosen by the talking unit's info[2], and shop greetings chosen by
     * shopTable column 2. drawDialogBox cuts each text into 10-character lines, and its byte-sized
     * length means a text must stay under 128 characters.
     */
    private static final String[] dialogTexts =
    {
        "\u5546\u4eba\uff1a\u9700\u8981\u4ec0\u4e48\u5e2e\u52a9\u5417\uff1f\u6211\u6709\u5f88\u591a\u597d\u88c5\u5907\u3002",
        "\u5546\u4eba\uff1a\u8fd9\u91cc\u7684\u6076\u9b54\u5f88\u5f3a\u7684\uff0c\u4e70\u4e00\u4e9b\u88c5\u5907\u5427\u3002",
        "\u5546\u4eba\uff1a\u5f88\u9ad8\u5174\u4f60\u8fd8\u6d3b\u7740\uff0c\u8fd8\u8981\u4e70\u4ec0\u4e48\uff1f",
        "\u5546\u5e97",
        "\u6076\u9b54\uff1a\u5f88\u60ca\u8bb6\u4f60\u5c45\u7136\u8fd8\u6d3b\u7740\uff0c\u53d7\u6b7b\u5427\u3002",
        "\u6076\u9b54\u4ec6\u4eba\uff1a\u52c7\u6562\u7684\u4eba\u4f60\u662f\u6765\u89e3\u6551\u9ed1\u6697\u7684\u5427\uff1f\u4f60\u53ea\u6709\u6253\u8d25\u575f\u5730\u5b88\u62a4\u8005\uff0c\u624d\u80fd\u6253\u5f00\u8fdb\u57ce\u7684\u95e8\u3002\u795d\u4f60\u597d\u8fd0\u3002",
        "\u6076\u9b54\u4ec6\u4eba\uff1a\u7adf\u7136\u6d3b\u7740\u56de\u6765\u4e86\uff01\u95e8\u53e3\u7684\u4e24\u4e2a\u9b54\u77f3\u5df2\u7ecf\u88ab\u9707\u88c2\uff0c\u57ce\u95e8\u5df2\u7ecf\u6253\u5f00\uff0c\u524d\u9762\u6709\u66f4\u591a\u5371\u9669\u7b49\u7740\u4f60\u5c0f\u5fc3\u3002"
    };
    /**
     * Display names indexed by itemTable column 3, not by item id.
     */
    private static final String[] itemNames =
    {
        "\u77ed\u5251",
        "\u5e03\u8863",
        "\u56de\u590d\u836f\u5242\uff08\u5c0f\uff09",
        "\u9b54\u6cd5\u836f\u6c34\uff08\u5c0f\uff09",
        "\u56de\u590d\u836f\u5242\uff08\u5927\uff09",
        "\u9b54\u6cd5\u836f\u6c34\uff08\u5927\uff09",
        "\u957f\u5251",
        "\u85e4\u7532",
        "\u7384\u94c1\u5251",
        "\u6b66\u58eb\u7532",
        "\u77f3\u4e2d\u5251",
        "\u94f6\u94e0\u7532",
        "\u6b66\u58eb\u5251",
        "\u91d1\u94e0\u7532",
        "\u5996\u5200\u6751\u6b63",
        "\u9ed1\u6697\u94e0\u7532"
    };
    /**
     * Spell names indexed by magicTable column 1, not by spell id.
     */
    private static final String[] magicNames =
    {
        "\u6062\u590d\u672f",
        "\u706b\u7130",
        "\u51b0\u51bb",
        "\u96f7\u51fb"
    };
    private static final String anyKeyPrompt = "\u6309\u4efb\u610f\u952e\u8fdb\u5165";
    /**
     * One row per spell. [0] is the id kept in magicSlots, [1] the magicNames index, [2] 1 for the
     * spells the pause menu may cast, [3] the HP restored or damage dealt, [4] the MP cost and [5]
     * the starting hitCount. For example, id 2 costs 30 MP and deals 15 damage after a 20-count
     * animation of 10 passes. Id 1 heals 40 for 15 MP and is the only row the pause menu accepts.
     */
    private static final byte[][] magicTable =
    {
        {1, 0, 1, 40, 15, 0},
        {2, 1, 4, 15, 30, 20},
        {3, 3, 2, 20, 50, 13},
        {4, 2, 4, 25, 80, 30}
    };
    /**
     * NPC spawn rows. [0] is the id matched against spawnIds, where 100 and above use the 53x70
     * frame size, and [1] is the number of 9-byte entries from column 2. Each entry holds the
     * minimum stage, an unread byte, cell x, cell y and the frame, then the four values passed to
     * setAi after the kind 1. Every entry whose stage has been reached spawns into the same slot,
     * so the last one wins. Id 2 takes its second entry, with dialog 6, from stage 2, and ids
     * 101..103 are replaced at the next stage by an all -1 entry at half-cell (-2, -2).
     */
    private static final byte[][] spawnTable =
    {
        {1, 1, 1, 0, 1, 1, 2, -4, 0, 0, 1},
        {2, 2, 1, 0, 15, 7, 0, 9, 5, 0, 0, 2, 0, 15, 7, 0, 9, 6, 0, 0},
        {101, 2, 1, 0, 1, 6, 0, -5, 4, 1, 0, 2, -1, -1, -1, -1, -1, -1, -1, -1},
        {102, 2, 2, 0, 8, 5, 0, -6, 4, 1, 0, 3, -1, -1, -1, -1, -1, -1, -1, -1},
        {103, 2, 3, 0, 6, 8, 0, -7, 4, 1, 0, 4, -1, -1, -1, -1, -1, -1, -1, -1},
        {104, 1, 4, 0, 4, 7, 0, -8, 4, 1, 0}
    };
    /**
     * Battle-room floors, 5 rows by 6 columns, chosen by roomIndex from the last byte of the map
     * file. A positive value v draws tileImages[v - 1], a negative one draws the same image
     * mirrored, and 0 leaves the spot empty. Magnitudes must stay within 1..5 to match tileImages.
     */
    private static final byte[][][] roomLayout =
    {
        {
            {2, 2, 2, 2, 2, 2},
            {2, 1, 1, 1, 1, 2},
            {2, 1, 1, 1, 1, 2},
            {2, 1, 1, 1, 1, 2},
            {2, 2, 2, 2, 2, 2}
        },
        {
            {1, 2, 2, 2, 2, 1},
            {2, 2, 2, 2, 2, 2},
            {2, 2, 2, 2, 2, 2},
            {2, 2, 2, 2, 2, 2},
            {1, 2, 2, 2, 2, 1}
        },
        {
            {2, 2, 2, 2, 2, 2},
            {2, 3, 3, 3, 3, 2},
            {2, 3, 3, 3, 3, 2},
            {2, 3, 3, 3, 3, 2},
            {2, 2, 2, 2, 2, 2}
        },
        {
            {2, 2, 2, 2, 2, 2},
            {2, 4, 4, 4, 4, 2},
            {2, 4, 4, 4, 4, 2},
            {2, 4, 4, 4, 4, 2},
            {2, 2, 2, 2, 2, 2}
        },
        {
            {4, 4, 4, 4, 4, 4},
            {4, 2, 2, 2, 2, 4},
            {4, 2, 2, 2, 2, 4},
            {4, 2, 2, 2, 2, 4},
            {4, 4, 4, 4, 4, 4}
        }
    };
    /**
     * Shop rows. [2] is the dialogTexts index of the greeting, and the item ids on sale run from
     * column 3, so buy-list row k reads column k + 3 and the cursor runs 0..length - 4. Columns 0
     * and 1 are not read by the shop code.
     */
    private static final byte[][] shopTable =
    {
        {1, 0, 3, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}
    };
    /**
     * Columns: [0] id matched against spawnIds; -100 and below cannot be fled from, and -101..-104
     * are the story battles. [1] portrait frame in portraitImage. [3], [4] and [5] are the fixed
     * spawn cell x, y and frame, or [3] = -1 for a random free spot. [6] HP, [7] attack, [8]
     * defense, [9] experience, [10] gold. [12] is the playerImages index of its sprite sheet.
     */
    private static final short[][] enemyTable =
    {
        {-1, 2, 0, -1, -1, -1, 30, 20, 15, 15, 20, 0, 2},
        {-2, 1, 0, -1, -1, -1, 25, 30, 20, 25, 30, 0, 3},
        {-3, 3, 0, -1, -1, -1, 20, 20, 12, 10, 10, 0, 1},
        {-101, 4, 0, -1, -1, -1, 50, 25, 15, 200, 200, 0, 5},
        {-102, 4, 0, -1, -1, -1, 100, 80, 40, 200, 200, 0, 6},
        {-103, 4, 0, -1, -1, -1, 100, 80, 40, 200, 200, 0, 7},
        {-104, 4, 0, -1, -1, -1, 100, 80, 40, 200, 200, 0, 8}
    };
    /**
     * Item rows. [0] is the id kept in inventory, stats[9] or stats[10], [1] the kind (1 weapon, 2
     * armor, 3 HP potion, 4 MP potion), [2] the attack, defense or amount restored, [3] the
     * itemNames index and [4] the price in tens. Buying costs [4] * 10 and selling returns half of
     * that, so id 6 costs 80 gold and sells for 40. Id 16 is the starting weapon and adds 5
     * attack.
     */
    private static final byte[][] itemTable =
    {
        {16, 1, 5, 0, 4},
        {1, 2, 2, 1, 3},
        {2, 3, 20, 2, 2},
        {3, 4, 15, 3, 3},
        {4, 3, 50, 4, 6},
        {5, 4, 50, 5, 5},
        {6, 1, 8, 6, 8},
        {7, 2, 4, 7, 7},
        {8, 1, 10, 8, 10},
        {9, 2, 6, 9, 12},
        {10, 1, 30, 10, 90},
        {11, 2, 8, 11, 22},
        {12, 1, 14, 12, 20},
        {13, 2, 10, 13, 32},
        {14, 1, 18, 14, 50},
        {15, 2, 15, 15, 66}
    };
    /**
     * run keeps looping only while this field still holds the running thread, so storing any other
     * value ends the loop after the current tick. volatile makes that store visible to the loop
     * thread.
     */
    public volatile Thread gameThread;
    /**
     * Shared by flee rolls, monster wandering and random spawn spots. Each use takes (nextInt()
     * >>> 1) % n, where the unsigned shift clears the sign bit so the result is 0..n-1.
     */
    private Random random = new Random();
    /**
     * Opened and closed inside each loadGame and saveGame call. Record 1 of the is.dat store holds
     * the whole save.
     */
    private RecordStore saveStore;
    private Image[] wallImages = new Image[7];
    /**
     * Sprite sheets pr0..pr9. Index 0 is the hero, map units pick theirs by the absolute value of
     * info[1], and enemies in battle pick theirs by enemyTable column 12.
     */
    private Image[] playerImages = new Image[10];
    /**
     * Floor images shared by the map and the battle floor. Tile values reach them by subtracting 1
     * or 31, and roomLayout values by subtracting 1.
     */
    private Image[] tileImages = new Image[5];
    /**
     * Title art. [1] is the band that scrolls behind the list, [0] the title drawn centred over
     * it, and [5] the image the splash page adds.
     */
    private Image[] menuBgImages = new Image[6];
    /**
     * introImage holds the intro picture of the current phase. cursorImage is drawn over the
     * battle command bar, hitImage over the enemy during the hero's strike, and portraitImage is
     * the sheet of 15x15 faces used by the battle HUD and the status pages.
     */
    private Image introImage,
            cursorImage,
            hitImage,
            portraitImage,
            spareImage,
            bufferImage;
    Graphics bufferGraphics;
    /**
     * running false pauses the game: updateGame then only watches for SOFT1, and paint shows
     * drawPaused. repaintEnabled false stops run from repainting; it is cleared just before
     * exitGame is called.
     */
    private boolean running = true,
            repaintEnabled = true;
    /**
     * introTimer counts intro ticks across both phases. roomIndex is the last byte of the map file
     * and picks the roomLayout floor. stage is the story progress that gates spawnTable entries
     * and map 2's gate. scrollX is the title band's pixel offset, kept between about one band
     * width left of 0 and 0.
     */
    private int introTimer,
            canvasWidth,
            canvasHeight,
            roomIndex,
            stage,
            scrollX;
    /**
     * The pause-menu item opened for its detail view: [0] is the inventory slot and [1] the
     * itemTable row, with -1 for none. handleMenuState(2) uses [0] to put the cursor back, then
     * clears both.
     */
    private byte[] menuSelection = new byte[2];
    /**
     * Camera position in half-cells, rewritten each map tick from the hero's position. drawWorld
     * turns one half-cell of camera movement into 8 px across and 4 px down, half of a tile's 16
     * by 8 step.
     */
    public static int cameraX,
            cameraY;
    /**
     * Shared animation counter. The title's fire cursor cycles it 0..2. The dialog, the About and
     * Help pages and the splash cycle it 0..5 and draw their arrow or prompt only on 0, which
     * makes it blink.
     */
    private int animFrame;
    /**
     * titlePage, titlePageRequest and prevTitlePage drive the title pages in updateMainMenu, and
     * the shop runs on shopSubState and shopIndex. menuCursor is one cursor shared by every menu,
     * so each state change resets or restores it.
     */
    private int currentScreen,
            nextScreen,
            previousScreen,
            introPhase,
            introRequest,
            currentMap,
            pendingMap,
            menuState,
            targetMenuState,
            prevMenuState,
            titlePage,
            titlePageRequest,
            prevTitlePage,
            battleState,
            nextBattleState,
            prevBattleState,
            shopSubState,
            menuCursor,
            startX,
            startY,
            startDir,
            directionStep,
            savedTargetState,
            textPage,
            shopIndex,
            textPageCount,
            talkTarget,
            enemyIndex,
            activeUnit,
            enemyHp;
    /**
     * Slot 0 is always the hero, and slots 1..9 hold NPCs and monsters. State -1 marks a free
     * slot, which spawnNpcs and spawnMonsters reuse and which drawWorld and findUnitAt skip.
     */
    private Unit[] units = new Unit[10];
    // keyState[0] = key of this tick, [1] = held key, [2] = pending key, [3] = pressed key.
    private byte[] keyState = new byte[4];
    /**
     * Exit rows of the loaded map, in the layout that isBlocked reads.
     */
    private byte[][] mapExits;
    /**
     * Wall image indices for the map's row-0 edge. drawWorld places each piece one image width
     * across and half a width down from the previous one.
     */
    private byte[] topWallIds;
    /**
     * bottomWallIds line the opposite edge. blockedTiles lists the tile values that stop movement,
     * compared by absolute value. spawnIds lists the NPC and monster ids to place; bytes above 127
     * in the file arrive as negative enemy ids.
     */
    private byte[] bottomWallIds,
            blockedTiles,
            spawnIds;
    /**
     * Tile values by [row][column] in map cells. Values 1..60 are floor, 61 and up are tall
     * objects, and negative values are drawn mirrored. Units move in half-cells, so cell (c, r)
     * spans half-cells 2c..2c + 1 and 2r..2r + 1.
     */
    private byte[][] tileMap;
    /**
     * Hero record, indexed as setStats labels it. Battle, menus and the shop all read and write
     * it, and saveGame stores it whole.
     */
    private int[] stats = new int[15];
    /**
     * Ten item ids, with 0 for an empty slot.
     */
    private byte[] inventory = new byte[10];
    /**
     * drawSpriteFrame reuses this sprite for mirrored frames. The 128x192 image it starts with is
     * replaced on each call.
     */
    private Sprite spriteLayer;

    /**
     * Screen 1 is only requested here; the first tick applies it, and its changeScreen(1) starts
     * the intro. The canvas size is fixed at 176x204 instead of being read from getWidth and
     * getHeight, and all drawing lays out against these two fields.
     */
    public GameCanvas()
    {
        nextScreen = 1;
        // introPhase is still 0, so this loads only the first intro picture.
        loadImages(1);
        spriteLayer = new Sprite(Image.createImage(128, 192));
        setFullScreenMode(true);
        canvasWidth = 176;
        canvasHeight = 204;
        bufferImage = Image.createImage(canvasWidth, canvasHeight);
        bufferGraphics = bufferImage.getGraphics();
        // The thread is started last, so run sees the buffer and every field above already set.
        startThread();
    }

    public void startThread()
    {
        // Six states per walking direction. moveHeroDir and findTalkTarget split the hero's state
        // into the ranges 0..5, 6..11, 12..17 and 18..23 with this value.
        directionStep = 6;
        
        // Creates the map units.
        for (int i = 0; i < units.length; i++)        
            units[i] = new Unit();        
        // The units are created before the thread starts, so no update sees a null slot. A second
        // call replaces every unit but starts no second thread while gameThread is set.
        if (gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public void addMagic(byte type)
    {
        try
        {
            // Slots fill from the front, so the first empty slot ends the scan. A spell already
            // present returns early, which keeps loadGame's replay from adding duplicates. When
            // all ten slots are full, the id is dropped.
            for (int i = 0; i < magicSlots.length; i++)
            {
                if (magicSlots[i] == type)
                    return;
                if (magicSlots[i] == CMD_0)
                {
                    magicSlots[i] = type;
                    return;
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Fills the first empty slot. It returns false and changes nothing when all ten slots hold
     * items; updateShop then shows the full-bag notice and keeps the gold.
     */
    public boolean addItem(int itemId)
    {
        for (int i = 0; i < inventory.length; i++)
        {
            if (inventory[i] == CMD_0)
            {
                inventory[i] = (byte) itemId;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Draws a filled panel with a bevel of four one-pixel rings: dark inside, then grey, near
     * white and dark grey outside. The fill spans x 22 to canvasWidth - 21 and y 21 to 101, which
     * the battle spell list draws into.
     */
    public void drawBorderBox(Graphics graphics)
    {
        graphics.setColor(0x2E3192);
        graphics.fillRoundRect(22, 21, canvasWidth - 43, 80, 8, 8);
        graphics.setColor(0);
        graphics.drawRoundRect(24, 23, canvasWidth - 47, 76, 8, 8);
        graphics.setColor(0xA0A0A0);
        graphics.drawRoundRect(23, 22, canvasWidth - 45, 78, 8, 8);
        graphics.setColor(0xF8F8F8);
        graphics.drawRoundRect(22, 21, canvasWidth - 43, 80, 8, 8);
        graphics.setColor(0x505050);
        graphics.drawRoundRect(21, 20, canvasWidth - 41, 82, 8, 8);
    }

    /**
     * Overwrites all fifteen stats in index order; the new-game call in updateMainMenu shows the
     * starting values.
     */
    public void setStats(int s0, int s1, int s2, int s3, int s4, int s5, int s6, int s7, int s8, int s9, int s10, int s11, int s12, int s13, int s14)
    {
        // Level.
        stats[0] = s0;
        // HP.
        stats[1] = s1;
        // Max HP.
        stats[2] = s2;
        // MP.
        stats[3] = s3;
        // Max MP.
        stats[4] = s4;
        // Base attack.
        stats[5] = s5;
        // Base defense.
        stats[6] = s6;
        // Experience.
        stats[7] = s7;
        // Experience for the next level.
        stats[8] = s8;
        // Weapon id.
        stats[9] = s9;
        // Armor id.
        stats[10] = s10;
        stats[11] = s11;
        // Portrait frame.
        stats[12] = s12;
        // Gold.
        stats[13] = s13;
        // stats[14] is compared with current MP by drawBattleMenu when the magic command is
        // highlighted.
        stats[14] = s14;
    }

    /**
     * Setup for a screen, run once when updateGame applies a positive screen number. Negative
     * requests skip it, so returning to a screen that way keeps its state and images. Screen 6 has
     * no setup.
     */
    public void changeScreen(int screen)
    {
        switch (screen)
        {
            case MODE_ONE:
                // updateIntro compares introRequest with introPhase and applies the change on this
                // same tick.
                introRequest = MODE_ONE;
                break;
            case MODE_TWO:
                // The intro picture is only drawn on screen 1, so it is dropped when coming from
                // there.
                if (previousScreen == MODE_ONE)
                {
                    introImage = null;
                    System.gc();
                }
                loadImages(MODE_TWO);
                // titlePageRequest is 0 only before the first visit, so the press-any-key splash
                // (page 6) appears once and the title list (page 1) afterwards.
                if (titlePageRequest == 0)
                {
                    titlePageRequest = 6;
                }
                else
                {
                    titlePageRequest = MODE_ONE;
                }
                menuCursor = CMD_0;
                break;
            case MODE_THREE:
                // menuState is left as it was. updateMenu runs handleMenuState only when the menu
                // last closed in a state other than 1; otherwise the cursor reset here is what
                // counts.
                targetMenuState = MODE_ONE;
                menuCursor = CMD_0;
                break;
            case MODE_FOUR:
                // battleState 0 with a request for 1 makes updateBattle call
                // onBattleStateChange(1) with prevBattleState 0, which loads the enemy's full HP.
                battleState = CMD_0;
                nextBattleState = MODE_ONE;
                menuCursor = CMD_0;
                break;
            case MODE_FIVE:
                menuCursor = CMD_0;
                break;
            case MODE_SEVEN:
                // Title art is released and collected before the map art loads, so the two sets
                // are not held at the same time.
                for (int i = 0; i < menuBgImages.length; i++)
                {
                    if (menuBgImages[i] != null)
                    {
                        menuBgImages[i] = null;
                    }
                }
                if (menuImage != null)
                {
                    menuImage = null;
                }
                if (fireImage != null)
                {
                    fireImage = null;
                }
                System.gc();
                loadImages(MODE_SEVEN);
                // menuState 0 makes the first menu opening after this differ from targetMenuState
                // 1, so handleMenuState runs for it.
                menuState = CMD_0;
                menuCursor = CMD_0;
                break;
            default:
                break;
        }
    }

    /**
     * Loads the images a phase needs, skipping entries already loaded except mapRoofImages, which
     * is reread on every phase-7 call. One try covers the whole switch, so the first resource that
     * cannot be read ends the phase and leaves the later entries null. drawing code that reaches a
     * null entry then throws.
     */
    public void loadImages(int phase)
    {
        try
        {
            switch (phase)
            {
                case MODE_ONE:
                    if (introImage == null)
                    {
                        introImage = Image.createImage("/res/plo.png");
                    }
                    // In intro phase 2 the second picture replaces the first, even though the
                    // first was loaded above.
                    if (introPhase == MODE_TWO)
                    {
                        introImage = Image.createImage("/res/plo1.png");
                    }
                    break;
                case MODE_TWO:
                    for (int i = 0; i < menuBgImages.length; i++)
                    {
                        if (menuBgImages[i] == null)
                        {
                            menuBgImages[i] = Image.createImage("/res/open/p" + i);
                        }
                    }
                    if (menuImage == null)
                    {
                        menuImage = Image.createImage("/res/menu.png");
                    }
                    if (fireImage == null)
                    {
                        fireImage = Image.createImage("/res/fire.png");
                    }
                    break;
                case MODE_SEVEN:
                    for (int i = 0; i < playerImages.length; i++)
                    {
                        if (playerImages[i] == null)
                        {
                            playerImages[i] = Image.createImage("/res/pr" + i);
                        }
                    }
                    for (int i = 0; i < wallImages.length; i++)
                    {
                        if (wallImages[i] == null)
                        {
                            wallImages[i] = Image.createImage("/res/map/pw" + i + ".png");
                        }
                    }
                    for (int i = 0; i < tileImages.length; i++)
                    {
                        if (tileImages[i] == null)
                        {
                            tileImages[i] = Image.createImage("/res/map/p" + i);
                        }
                    }
                    for (int i = 0; i < mapRoofImages.length; i++)
                    {
                        // Roof files are numbered from 1, so index i reads pr(i + 1).png; the
                        // a1..a3 icons below follow the same offset.
                        mapRoofImages[i] = Image.createImage("/res/map/pr" + (i + MODE_ONE) + ".png");
                    }
                    if (portraitImage == null)
                    {
                        portraitImage = Image.createImage("/res/ppkhe");
                    }
                    if (hitImage == null)
                    {
                        hitImage = Image.createImage("/res/ppk");
                    }
                    if (cursorImage == null)
                    {
                        cursorImage = Image.createImage("/res/pmu");
                    }
                    if (titleImage == null)
                    {
                        titleImage = Image.createImage("/res/title.png");
                    }
                    for (int i = 0; i < iconImages.length; i++)
                    {
                        if (iconImages[i] == null)
                        {
                            iconImages[i] = Image.createImage("/res/a" + (i + MODE_ONE) + ".png");
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        catch (IOException e)
        {
            System.err.print("ImageErr: " + e);
        }
    }

    /**
     * Reads the map resource one unsigned byte per value, in this order: width, height, height
     * rows of width tiles, top-wall count and ids, bottom-wall count and ids, exit-row length,
     * exit count and rows, blocked-tile count and ids, spawn count and ids, then the battle room
     * index. Each value is cast to byte, so file values 128..255 become -128..-1. That is how
     * mirrored tiles and negative monster ids are stored.
     */
    public void loadMap(int mapId)
    {
        System.out.println("ID:  " + mapId);
        // getResourceAsStream returns null for an unknown map id. The NullPointerException from
        // the first read is caught below, before any field has been assigned, so the previous
        // map's arrays stay in place.
        InputStream stream = getClass().getResourceAsStream("/res/map/".concat(String.valueOf(mapId)));
        try
        {
            int width = stream.read();
            // Rows come first: tileMap[row][column], with height rows of width bytes each. Every
            // row is read with the first row's length, so the file must be rectangular.
            tileMap = new byte[stream.read()][width];
            for (int i = 0; i < tileMap.length; i++)
            {
                for (int j = 0; j < tileMap[CMD_0].length; j++)
                {
                    tileMap[i][j] = (byte) stream.read();
                }
            }
            topWallIds = new byte[stream.read()];
            for (int i = 0; i < topWallIds.length; i++)
            {
                topWallIds[i] = (byte) stream.read();
            }
            bottomWallIds = new byte[stream.read()];
            for (int i = 0; i < bottomWallIds.length; i++)
            {
                bottomWallIds[i] = (byte) stream.read();
            }
            int exitRowLength = stream.read();
            mapExits = new byte[stream.read()][exitRowLength];
            for (int i = 0; i < mapExits.length; i++)
            {
                for (int j = 0; j < mapExits[CMD_0].length; j++)
                {
                    mapExits[i][j] = (byte) stream.read();
                }
            }
            blockedTiles = new byte[stream.read()];
            for (int i = 0; i < blockedTiles.length; i++)
            {
                blockedTiles[i] = (byte) stream.read();
            }
            spawnIds = new byte[stream.read()];
            for (int i = 0; i < spawnIds.length; i++)
            {
                spawnIds[i] = (byte) stream.read();
            }
            // Must be 0..4, since roomLayout holds five floors and drawBattleRoom indexes it with
            // this value.
            roomIndex = stream.read();
            stream.close();
            // From stage 2, map 2 always loads with column 16, rows 8 and 9, set to tile 2,
            // whatever the file holds. updateMap reloads the current map on reaching stage 2 so
            // the change shows at once.
            if (stage >= 2 && mapId == 2)
            {
                tileMap[9][16] = 2;
                tileMap[8][16] = 2;
            }
        }
        catch (Exception e)
        {
            System.out.println("ReadMapError: " + e);
        }
    }

    /**
     * Drops the references to the map and title art and asks for a collection, so the images can
     * be freed.
     */
    public void releaseImages()
    {
        if (menuBgImages != null)
        {
            menuBgImages = null;
        }
        for (int i = 0; i < playerImages.length; i++)
        {
            if (playerImages[i] != null)
            {
                playerImages[i] = null;
            }
        }
        for (int i = 0; i < wallImages.length; i++)
        {
            if (wallImages[i] != null)
            {
                wallImages[i] = null;
            }
        }
        for (int i = 0; i < tileImages.length; i++)
        {
            if (tileImages[i] != null)
            {
                tileImages[i] = null;
            }
        }
        if (mapRoofImages != null)
        {
            mapRoofImages = null;
        }
        if (portraitImage != null)
        {
            portraitImage = null;
        }
        if (hitImage != null)
        {
            hitImage = null;
        }
        if (cursorImage != null)
        {
            cursorImage = null;
        }
        if (spareImage != null)
        {
            spareImage = null;
        }
        System.gc();
    }

    /**
     * Stores the mapped key both as the pending one-tick press ([2]) and as the held key ([3]).
     * The cast keeps the low byte, which holds the mapped values and the digit codes unchanged.
     */
    public void keyPressed(int keyCode)
    {
        keyState[2] = keyState[3] = (byte) mapKeyCode(getKeyName(keyCode), keyCode);
    }

    /**
     * Clears only the held key. A press not yet taken by shiftKeys still counts on the next tick.
     */
    public void keyReleased(int keyCode)
    {
        keyState[3] = CMD_0;
    }

    /**
     * Maps soft, select and arrow keys by key name, so the same value comes back whatever raw code
     * the device sends. Any other key keeps its raw code; that is why updates compare keyState
     * directly with KEY_NUM1, KEY_NUM5 and the other digit constants from Canvas.
     */
    private int mapKeyCode(String keyName, int keyCode)
    {
        if (keyName.equals("SOFT1"))
        {
            return KEY_SOFT1;
        }
        if (keyName.equals("SOFT2"))
        {
            return KEY_SOFT2;
        }
        if (keyName.equals("SELECT"))
        {
            return KEY_SELECT;
        }
        if (keyName.equals("UP"))
        {
            return (KEY_UP);
        }
        if (keyName.equals("DOWN"))
        {
            return (KEY_DOWN);
        }
        if (keyName.equals("LEFT"))
        {
            return (KEY_LEFT);
        }
        if (keyName.equals("RIGHT"))
        {
            return (KEY_RIGHT);
        }
        return keyCode;
    }

    /**
     * Called at the start of each tick. The pending press becomes this tick's key and is then
     * cleared, so one press acts exactly once. The held key is copied on every tick while the key
     * stays down. A press and release that both fall within one tick still register in [0].
     */
    public void shiftKeys()
    {
        keyState[0] = keyState[2];
        keyState[1] = keyState[3];
        keyState[2] = CMD_0;
    }

    ///////////////////////////////////////// MENU STATE //////////////////////////////////////////
    //---------------------------------------------------------------------------------------------------------------------
    public void handleMenuState(int unused)
    {
        // Entry action for a pause-menu state, run by updateMenu when targetMenuState changes to a
        // positive value. It only sets menuCursor; the argument is not read because menuState
        // already holds the new state.
        switch (menuState)
        {
            case MODE_ONE:
                // Coming back from the item list (2) puts the cursor on row 1 and from the system
                // page (3) on row 2. The first opening (0) and the status page (4) start at row 0,
                // and any other previous state leaves the cursor as it was.
                if (prevMenuState != 0 && prevMenuState != MODE_FOUR)
                {
                    if (prevMenuState == MODE_TWO)
                    {
                        menuCursor = MODE_ONE;
                    }
                    else if (prevMenuState == MODE_THREE)
                    {
                        menuCursor = MODE_TWO;
                    }
                }
                else
                {
                    menuCursor = CMD_0;
                }
                break;
            case MODE_TWO:
                // Coming back from an item's detail view puts the cursor on that item's slot. Both
                // entries are then cleared, so a later visit from the main list finds -1 and
                // starts at 0.
                if (menuSelection[CMD_0] != -1)
                {
                    menuCursor = menuSelection[CMD_0];
                }
                else
                {
                    menuCursor = CMD_0;
                }
                menuSelection[CMD_0] = -1;
                menuSelection[MODE_ONE] = -MODE_ONE;
                break;
            case MODE_THREE:
                menuCursor = CMD_0;
                break;
            case MODE_FOUR:
                menuCursor = CMD_0;
                break;
            case MODE_FIVE:
                menuCursor = CMD_0;
                break;
            case MODE_SEVEN:
                menuCursor = CMD_0;
                break;
            default:
                break;
        }
    }
    //---------------------------------------------------------------------------------------------------------------------
    public void updateMenu()
    {
        // Pause-menu tick: applies a pending state change, then handles this tick's key for the
        // current state. Throughout, confirm is SOFT2, KEY_NUM5 or SELECT and back is SOFT1. A
        // state set here takes effect on the next tick.
        if (menuState != targetMenuState)
        {
            prevMenuState = menuState;
            menuState = targetMenuState;
            if (menuState > CMD_0)
            {
                handleMenuState(menuState);
            }
            else
            {
                // A negative request switches state without running the entry action.
                menuState = Math.abs(menuState);
            }
        }
        switch (menuState)
        {
            case MODE_ONE:
                if (keyState[CMD_0] == KEY_UP)
                {
                    moveCursorUp(CMD_0);
                    break;
                }
                else if (keyState[CMD_0] == KEY_DOWN)
                {
                    moveCursorDown(3);
                    break;
                }
                else if (keyState[CMD_0] == KEY_SOFT1)
                {
                    // The negative request returns to the screen the menu was opened from without
                    // running its setup, so the map is neither reloaded nor respawned.
                    nextScreen = -previousScreen;
                    break;
                }
                else if (keyState[CMD_0] != KEY_SOFT2 && keyState[CMD_0] != KEY_NUM5 && keyState[CMD_0] != KEY_SELECT)
                {
                    break;
                }
                // Cursor rows 0..3 open status (4), items (2), magic (7) and system (3).
                if (menuCursor == CMD_0)
                {
                    targetMenuState = MODE_FOUR;
                    break;
                }
                else if (menuCursor == MODE_ONE)
                {
                    targetMenuState = MODE_TWO;
                    break;
                }
                else if (menuCursor == MODE_TWO)
                {
                    targetMenuState = MODE_SEVEN;
                    break;
                }
                else if (menuCursor == MODE_THREE)
                {
                    targetMenuState = MODE_THREE;
                }
                break;
            case MODE_TWO:
                if (keyState[CMD_0] == KEY_UP)
                {
                    moveCursorUp(CMD_0);
                    break;
                }
                else if (keyState[CMD_0] == KEY_DOWN)
                {
                    moveCursorDown(inventory.length - MODE_ONE);
                    break;
                }
                else if (keyState[CMD_0] != KEY_SOFT2 && keyState[CMD_0] != KEY_NUM5 && keyState[CMD_0] != KEY_SELECT)
                {
                    if (keyState[CMD_0] == KEY_SOFT1)
                    {
                        targetMenuState = MODE_ONE;
                    }
                    break;
                }
                // Confirm on an empty slot does nothing. The row search keeps the last match, and
                // since ids are unique in itemTable there is at most one.
                if (inventory[menuCursor] != CMD_0)
                {
                    menuSelection[CMD_0] = (byte) menuCursor;
                    for (int i = 0; i < itemTable.length; i++)
                    {
                        if (inventory[menuCursor] == itemTable[i][DIR_0])
                        {
                            menuSelection[MODE_ONE] = (byte) i;
                        }
                    }
                    targetMenuState = MODE_FIVE;
                }
                break;
            case MODE_THREE:
                if (keyState[CMD_0] == KEY_UP)
                {
                    moveCursorUp(CMD_0);
                    break;
                }
                else if (keyState[CMD_0] == KEY_DOWN)
                {
                    moveCursorDown(MODE_ONE);
                    break;
                }
                else if (keyState[CMD_0] != KEY_SOFT2 && keyState[CMD_0] != KEY_NUM5 && keyState[CMD_0] != KEY_SELECT)
                {
                    if (keyState[CMD_0] == KEY_SOFT1)
                    {
                        targetMenuState = MODE_ONE;
                    }
                    break;
                }
                // The success page appears only when saveGame returns true; after a failed save
                // the system page stays as it is.
                if (menuCursor == CMD_0)
                {
                    if (saveGame())
                    {
                        targetMenuState = MODE_SIX;
                    }
                    break;
                }
                else if (menuCursor == MODE_ONE)
                {
                    // Leaving to the title drops the map art and clears the hero record.
                    // changeScreen(7) loads the art again when the next game starts.
                    for (int i = 0; i < wallImages.length; i++)
                    {
                        if (wallImages[i] != null)
                        {
                            wallImages[i] = null;
                        }
                    }
                    for (int i = 0; i < playerImages.length; i++)
                    {
                        if (playerImages[i] != null)
                        {
                            playerImages[i] = null;
                        }
                    }
                    for (int i = 0; i < wallImages.length; i++)
                    {
                        if (wallImages[i] != null)
                        {
                            wallImages[i] = null;
                        }
                    }
                    for (int i = 0; i < tileImages.length; i++)
                    {
                        if (tileImages[i] != null)
                        {
                            tileImages[i] = null;
                        }
                    }
                    for (int i = 0; i < iconImages.length; i++)
                    {
                        if (iconImages[i] != null)
                        {
                            iconImages[i] = null;
                        }
                    }
                    if (titleImage != null)
                    {
                        titleImage = null;
                    }
                    if (hitImage != null)
                    {
                        hitImage = null;
                    }
                    if (portraitImage != null)
                    {
                        portraitImage = null;
                    }
                    if (hitImage != null)
                    {
                        hitImage = null;
                    }
                    if (cursorImage != null)
                    {
                        cursorImage = null;
                    }
                    // resetGame leaves magicSlots alone, so spells learned so far remain in the
                    // list for the next game.
                    resetGame();
                    nextScreen = MODE_TWO;
                }
                break;
            case MODE_FOUR:
                if (keyState[CMD_0] == KEY_SOFT1)
                {
                    targetMenuState = MODE_ONE;
                }
                break;
            case MODE_FIVE:
                if (keyState[CMD_0] == KEY_UP)
                {
                    moveCursorUp(CMD_0);
                    break;
                }
                else if (keyState[CMD_0] == KEY_DOWN)
                {
                    moveCursorDown(MODE_ONE);
                    break;
                }
                else if (keyState[CMD_0] != KEY_SOFT2 && keyState[CMD_0] != KEY_NUM5 && keyState[CMD_0] != KEY_SELECT)
                {
                    if (keyState[CMD_0] == KEY_SOFT1)
                    {
                        targetMenuState = MODE_TWO;
                    }
                    break;
                }
                if (menuCursor == CMD_0)
                {
                    // useItem equips or drinks the item; any other kind leaves the slot unchanged.
                    // Returning to state 2 puts the cursor back on this slot through
                    // menuSelection.
                    useItem(menuSelection[CMD_0]);
                    targetMenuState = MODE_TWO;
                }
                else if (menuCursor == MODE_ONE)
                {
                    // Discarding empties the slot with no gold back, unlike selling in the shop.
                    clearSlot(menuSelection[CMD_0]);
                    targetMenuState = MODE_TWO;
                }
                break;
            case MODE_SIX:
                if (keyState[CMD_0] != 0)
                {
                    targetMenuState = MODE_THREE;
                }
                break;
            case MODE_SEVEN:
                if (keyState[CMD_0] == KEY_UP)
                {
                    moveCursorUp(CMD_0);
                    break;
                }
                else if (keyState[CMD_0] == KEY_DOWN)
                {
                    // magicSlots has ten entries, so the cursor runs 0..9.
                    moveCursorDown(magicSlots.length - MODE_ONE);
                    break;
                }
                else if (keyState[CMD_0] != KEY_SOFT2 && keyState[CMD_0] != KEY_NUM5 && keyState[CMD_0] != KEY_SELECT)
                {
                    if (keyState[CMD_0] == KEY_SOFT1)
                    {
                        targetMenuState = MODE_ONE;
                        menuCursor = CMD_0;
                    }
                    break;
                }
                // Goes on only for an occupied slot whose spell the hero has the MP for; otherwise
                // the key is ignored.
                if (magicSlots[menuCursor] != CMD_0)
                {
                    for (int i = 0; i < magicTable.length; i++)
                    {
                        if (magicSlots[menuCursor] == magicTable[i][DIR_0] && stats[MODE_THREE] >= magicTable[i][MODE_FOUR])
                        {
                            // Spells with column 2 other than 1 cannot be cast from this menu. The
                            // return leaves updateMenu at once for this tick.
                            if (magicTable[i][MODE_TWO] != MODE_ONE)
                            {
                                return;
                            }
                            // The amount and cost are copied so that state 8 can apply them after
                            // confirmation without looking the spell up again.
                            effectValues[CMD_0] = magicTable[i][MODE_THREE];
                            effectValues[MODE_ONE] = magicTable[i][MODE_FOUR];
                            targetMenuState = MODE_EIGHT;
                            menuCursor = CMD_0;
                        }
                    }
                    break;
                }
                else
                {
                    break;
                }
            case MODE_EIGHT:
                if (keyState[CMD_0] == KEY_UP)
                {
                    moveCursorUp(CMD_0);
                    break;
                }
                else if (keyState[CMD_0] == KEY_DOWN)
                {
                    moveCursorDown(MODE_ONE);
                    break;
                }
                else if (keyState[CMD_0] != KEY_SOFT2 && keyState[CMD_0] != KEY_NUM5 && keyState[CMD_0] != KEY_SELECT)
                {
                    if (keyState[CMD_0] == KEY_SOFT1)
                    {
                        targetMenuState = MODE_ONE;
                    }
                    break;
                }
                if (menuCursor == CMD_0)
                {
                    // The heal is added, then capped at max HP. With 15 MP a new hero can pay for
                    // spell 1, which would add 40 HP but is capped at 22. The MP check was made
                    // when the spell was chosen.
                    stats[MODE_ONE] += effectValues[CMD_0];
                    stats[MODE_THREE] -= effectValues[MODE_ONE];
                    if (stats[MODE_ONE] > stats[MODE_TWO])
                    {
                        stats[MODE_ONE] = stats[MODE_TWO];
                    }
                    targetMenuState = MODE_SEVEN;
                    break;
                }
                else if (menuCursor == MODE_ONE)
                {
                    targetMenuState = MODE_SEVEN;
                }
                break;
            default:
                break;
        }
    }
    //---------------------------------------------------------------------------------------------------------------------
    public void hideNotify()
    {
        // Called by the platform when the canvas stops being shown. Battle, shop, end screen and
        // map pause; screens 1 to 3 keep running.
        if (currentScreen > MODE_THREE)
        {
            running = false;
        }
    }

    ///////////////////////////////////////// GAME STATE //////////////////////////////////////////
    //---------------------------------------------------------------------------------------------------------------------
    public void updateGame()
    {
        // One game tick: applies a pending screen change, then runs the current screen's update.
        // nextScreen keeps a negative value after it is applied, so on later ticks the comparison
        // still differs and the step repeats. Each repeat copies the current screen into
        // previousScreen and takes the absolute value again, until a new request is made. A later
        // -previousScreen therefore points back to the screen that was active.
        if (running)
        {
            if (currentScreen != nextScreen)
            {
                previousScreen = currentScreen;
                currentScreen = nextScreen;
                if (currentScreen > CMD_0)
                {
                    changeScreen(currentScreen);
                }
                else
                {
                    currentScreen = Math.abs(currentScreen);
                }
            }
            switch (currentScreen)
            {
                case MODE_ONE:
                    updateIntro();
                    break;
                case MODE_TWO:
                    updateMainMenu();
                    break;
                case MODE_THREE:
                    updateMenu();
                    break;
                case MODE_FOUR:
                    updateBattle();
                    break;
                case MODE_FIVE:
                    updateShop();
                    break;
                case MODE_SIX:
                    updateGameOver();
                    break;
                case MODE_SEVEN:
                    updateMap();
                    break;
                default:
                    break;
            }
        }
        else if (keyState[CMD_0] == KEY_SOFT1)
        {
            // While paused only SOFT1 resumes; other keys are dropped.
            running = true;
        }
    }
    
    /**
     * Any key returns to the title.
     */
    public void updateGameOver()
    {
        if (keyState[CMD_0] != 0)
        {
            nextScreen = MODE_TWO;
        }
        System.out.println("-----------------------------");
    }
    
    /**
     * Uses the same bevelled panel as drawBorderBox with a different fill. Each string is drawn
     * twice, black one pixel higher and then white, to give a shadow.
     */
    public void drawGameOver(Graphics graphics)
    {
        graphics.setColor(0x0E4A71);
        graphics.fillRoundRect(22, 21, canvasWidth - 43, 80, 8, 8);
        graphics.setColor(0);
        graphics.drawRoundRect(24, 23, canvasWidth - 47, 76, 8, 8);
        graphics.setColor(0xA0A0A0);
        graphics.drawRoundRect(23, 22, canvasWidth - 45, 78, 8, 8);
        graphics.setColor(0xF8F8F8);
        graphics.drawRoundRect(22, 21, canvasWidth - 43, 80, 8, 8);
        graphics.setColor(0x505050);
        graphics.drawRoundRect(21, 20, canvasWidth - 41, 82, 8, 8);
        graphics.setColor(0);
        graphics.drawString("\u6e38\u620f\u7ed3\u675f", 46, 45, 0x14);
        graphics.drawString("\u6309\u4efb\u610f\u952e\u9000\u51fa", 35, 65, 0x14);
        graphics.setColor(0x00FFFFFF);
        graphics.drawString("\u6e38\u620f\u7ed3\u675f", 46, 46, 0x14);
        graphics.drawString("\u6309\u4efb\u610f\u952e\u9000\u51fa", 35, 66, 0x14);
    }
    
    /**
     * For each spawn id that matches a spawnTable row, takes the first free slot from 1 upward and
     * fills it from the row's entries, then stops searching rows for that id. Cell coordinates are
     * doubled into half-cells for spawn. If no slot is free, the id is skipped.
     */
    public void spawnNpcs()
    {
        for (int i = 0; i < spawnIds.length; i++)
        {
            for (int j = 0; j < spawnTable.length; j++)
            {
                if (spawnIds[i] == spawnTable[j][DIR_0])
                {
                    for (int k = MODE_ONE; k < units.length; k++)
                    {
                        if (units[k].state == -MODE_ONE)
                        {
                            for (int n = 0; n < spawnTable[j][MODE_ONE]; n++)
                            {
                                // Entries whose minimum stage is above the current stage are
                                // skipped, so story NPCs appear only once the story has reached
                                // them.
                                if (stage >= spawnTable[j][2 + n * 9])
                                {
                                    // Ids below 100 get the 35x50 frame and ids 100 and up the
                                    // 53x70 frame. Both get the four frame indices 0..3, so their
                                    // states 4..7 are drawn as mirrors.
                                    if (spawnTable[j][DIR_0] < 100)
                                    {
                                        units[k].spawn(spawnTable[j][2 + n * 9 + 2] * 2, spawnTable[j][2 + n * 9 + 3] * 2, SPRITE_WIDTH, SPRITE_HEIGHT, spawnTable[j][2 + n * 9 + 4], new byte[]
                                                {
                                                    0, 1, 2, 3
                                                });
                                        units[k].setAi(1, spawnTable[j][2 + n * 9 + 5], spawnTable[j][2 + n * 9 + 6], spawnTable[j][2 + n * 9 + 7], spawnTable[j][2 + n * 9 + 8]);
                                    }
                                    else
                                    {
                                        units[k].spawn(spawnTable[j][2 + n * 9 + 2] * 2, spawnTable[j][2 + n * 9 + 3] * 2, LARGE_SPRITE_WIDTH, LARGE_SPRITE_HEIGHT, spawnTable[j][2 + n * 9 + 4], new byte[]
                                                {
                                                    0, 1, 2, 3
                                                });
                                        units[k].setAi(1, spawnTable[j][2 + n * 9 + 5], spawnTable[j][2 + n * 9 + 6], spawnTable[j][2 + n * 9 + 7], spawnTable[j][2 + n * 9 + 8]);
                                    }
                                }
                            }
                            // Setting both loop variables past their ends stops after the first
                            // free slot. One spawn id fills at most one slot, and later qualifying
                            // entries overwrite earlier ones there.
                            k = units.length;
                            j = spawnTable.length;
                        }
                    }
                }
            }
        }
    }

    // Draws a free spot away from the hero.
    public int[] pickRandomSpot()
    {
        // [0] is the column, [1] the row and [2] a facing 0..6. The starting -1 values make the
        // first isBlocked test fail at once.
        int[] spot =
        {
            -1, -1, -1
        };
        // The loop runs at least once, because i starts at 0. It repeats while the spot is blocked
        // or the sum of its half-cell coordinates is within 1 of the sum of the hero's. For
        // example, a hero at (10, 20) rejects cell (5, 10), whose sum is 30, but accepts cell (6,
        // 10), sum 32, if it is free. isBlocked gets index -1, so every unit counts as an obstacle
        // and no exit or battle is triggered.
        for (int i = 0; isBlocked(-1, spot[0] * MODE_TWO, spot[MODE_ONE] * MODE_TWO) || i < MODE_TWO; i = Math.abs(spot[0] * MODE_TWO + spot[MODE_ONE] * MODE_TWO - (units[CMD_0].x + units[CMD_0].y)))
        {
            // Each value comes from a non-negative random number, so the map must be at least one
            // cell wide and high.
            spot[CMD_0] = (byte) ((random.nextInt() >>> MODE_ONE) % tileMap[CMD_0].length);
            spot[MODE_ONE] = (byte) ((random.nextInt() >>> MODE_ONE) % tileMap.length);
            spot[MODE_TWO] = (byte) ((random.nextInt() >>> MODE_ONE) % 7);
        }
        return spot;
    }

    /**
     * For each spawn id found in enemyTable column 0, spawns one monster into the first free slot,
     * at the row's fixed cell or at a random free one. A map lists an id once for each monster it
     * wants.
     */
    public void spawnMonsters()
    {
        // spot[0] = column, spot[1] = row, spot[2] = direction.
        int[] spot =
        {-1, -1, -1};
        
        for (int i = 0; i < spawnIds.length; i++)
        {
            for (int j = 0; j < enemyTable.length; j++)
            {
                if (spawnIds[i] == enemyTable[j][DIR_0])
                {
                    for (int k = MODE_ONE; k < units.length; k++)
                    {
                        if (units[k].state == -MODE_ONE)
                        {
                            // -1 in column 3 asks for a random spot, as every row of enemyTable
                            // does.
                            if (enemyTable[j][MODE_THREE] == -1)
                            {
                                spot = pickRandomSpot();
                            }
                            else
                            {
                                spot[DIR_0] = enemyTable[j][MODE_THREE];
                                spot[MODE_ONE] = enemyTable[j][MODE_FOUR];
                                spot[MODE_TWO] = enemyTable[j][SLOT_5];
                            }
                            units[k].spawn(spot[DIR_0] * MODE_TWO, spot[MODE_ONE] * MODE_TWO, SPRITE_WIDTH, SPRITE_HEIGHT, spot[MODE_TWO], new byte[]
                            {
                                0, 1, 2, 3
                            });
                            // Kind 2 marks a monster. The enemyTable row j goes to setAi, and
                            // isBlocked later takes enemyIndex from the unit's info[2].
                            units[k].setAi(MODE_TWO, enemyTable[j][12], j, DIR_0, DIR_0);
                            k = units.length;
                            j = enemyTable.length;
                        }
                    }
                }
            }
        }
    }

    /**
     * Frees every slot whose kind, info[0], is 2, leaving the hero and the NPCs in place.
     */
    public void removeMonsters()
    {
        for (int i = MODE_ONE; i < units.length; i++)
        {
            if (units[i].info[DIR_0] == MODE_TWO)
                units[i].state = -MODE_ONE;
        }
    }

    /**
     * Frees every slot whose kind is 1, the kind spawnNpcs gives.
     */
    public void removeNpcs()
    {
        for (int i = MODE_ONE; i < units.length; i++)
        {
            if (units[i].info[CMD_0] == MODE_ONE)
                units[i].state = -MODE_ONE;
        }
    }

    /**
     * The hero is placed at the arrival cell, doubled to half-cells, and any open dialog is
     * cancelled. Old units are freed before spawning so the new map's units get the free slots,
     * and spawnNpcs fills slots before spawnMonsters.
     */
    public void enterMap(int mapId)
    {
        talkTarget = -MODE_ONE;
        savedTargetState = -MODE_ONE;
        // The hero always gets twelve frame indices 0..11, so drawUnit draws states 12..23 as
        // mirrors of 0..11. startX, startY and startDir come from the exit just taken, a new game
        // or the save.
        units[CMD_0].spawn(startX * MODE_TWO, startY * MODE_TWO, HERO_WIDTH, HERO_HEIGHT, startDir, new byte[]
        {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11
        });
        loadMap(mapId);
        removeMonsters();
        removeNpcs();
        spawnNpcs();
        spawnMonsters();
    }
    
    /**
     * Draws titleImage as the HUD backdrop, then HP and MP bars scaled to width. On a 64 px bar,
     * 11 of 22 HP fills 32 px. Integer division rounds down.
     */
    private void drawHud(Graphics graphics, int x, int y, int width, int height)
    {
        graphics.drawImage(titleImage, 0, 0, 0x14);

        // Draws the hero's HP bar.
        graphics.setColor(0xFF0000);
        graphics.fillRect(x, y, stats[1] * width / stats[2], height);
        // Draws the hero's MP bar.
        graphics.setColor(0x0000FF);
        graphics.fillRect(x, y + 5, stats[3] * width / stats[4], height);
        
        graphics.setColor(0x00FFFFFF);
    }

    // target[0] = unit found, target[1] = the state that turns it to face the hero.
    public byte[] findTalkTarget()
    {
        // [0] is the unit found and [1] the state that turns it to face the hero; both stay -1
        // when nothing is found.
        byte[] target =
        {
            -1, -1
        };
        // Only the four standing frames count, so a walking hero finds nobody. Frame 12 faces y -
        // 1, and the unit found there gets frame 2, its y + 1 pose, so it faces back. Likewise 6
        // pairs with 4, 0 with 6 and 18 with 0, following handleDirectionKey's frame pairs.
        if (units[CMD_0].state == directionStep * MODE_TWO)
        {
            target[CMD_0] = (byte) findUnitAt(CMD_0, units[CMD_0].x, units[CMD_0].y - MODE_ONE);
            if (target[CMD_0] != -MODE_ONE)
                target[MODE_ONE] = MODE_TWO;
        }
        else if (units[CMD_0].state == directionStep)
        {
            target[CMD_0] = (byte) findUnitAt(CMD_0, units[CMD_0].x, units[CMD_0].y + MODE_ONE);
            if (target[CMD_0] != -MODE_ONE)
                target[MODE_ONE] = MODE_FOUR;
        }
        else if (units[CMD_0].state == CMD_0)
        {
            target[CMD_0] = (byte) findUnitAt(CMD_0, units[CMD_0].x - MODE_ONE, units[CMD_0].y);
            if (target[CMD_0] != -MODE_ONE)
                target[MODE_ONE] = MODE_SIX;
        }
        else if (units[CMD_0].state == directionStep * MODE_THREE)
        {
            target[CMD_0] = (byte) findUnitAt(CMD_0, units[CMD_0].x + MODE_ONE, units[CMD_0].y);
            if (target[CMD_0] != -MODE_ONE)
                target[MODE_ONE] = DIR_0;
        }
        // Monsters are never talked to; walking into one starts a battle instead.
        if (target[CMD_0] != -1 && units[target[CMD_0]].info[CMD_0] == MODE_TWO)
        {
            target[CMD_0] = -MODE_ONE;
        }
        return target;
    }
    
    ////////////////////////////////////////// BATTLE STATE //////////////////////////////////
    //---------------------------------------------------------------------------------------------------------------------
    public void onBattleStateChange(int state)
    {
        // Entry actions for battle states, run by updateBattle whenever nextBattleState changes.
        // Entering 1 from 0 starts a battle and loads the enemy's HP from column 6. Entering 1
        // from the item list puts the cursor back on the item command (2).
        switch (state)
        {
            case MODE_ONE:
                if (prevBattleState == CMD_0)
                {
                    enemyHp = enemyTable[enemyIndex][6];
                    menuCursor = CMD_0;
                }
                else if (prevBattleState == MODE_FIVE)
                {
                    menuCursor = MODE_TWO;
                }
                break;
            case MODE_FOUR:
                menuCursor = CMD_0;
                break;
            case MODE_FIVE:
                menuCursor = CMD_0;
                break;
            default:
                break;
        }
    }
    //---------------------------------------------------------------------------------------------------------------------
    public void moveCursorUp(int limit)
    {
        // Moves the shared cursor up one unless it already equals limit. Callers pass 0, so it
        // stops at the top instead of wrapping.
        if (menuCursor != limit)
        {
            menuCursor = menuCursor - MODE_ONE;
        }
    }
    //---------------------------------------------------------------------------------------------------------------------
    public void moveCursorDown(int limit)
    {
        // Moves the cursor down one unless it is at limit. Callers pass the last valid index, for
        // example 9 for the ten inventory slots, and the cursor stays in range as long as it
        // started within it.
        if (menuCursor != limit)
        {
            menuCursor = menuCursor + MODE_ONE;
        }
    }
    //---------------------------------------------------------------------------------------------------------------------
    public void sleep(int millis)
    {
        // Blocks the game thread, holding battle frames for BATTLE_DELAY. An interrupt only ends
        // the wait early.
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
        }
    }
    //---------------------------------------------------------------------------------------------------------------------
    public void addGold(int amount)
    {
        // No cap and no check. Callers test the price against stats[13] first, as updateShop does
        // before spendGold.
        stats[13] += amount;
    }
    //---------------------------------------------------------------------------------------------------------------------
    public void spendGold(int amount)
    {
        stats[13] -= amount;
    }
    
    /**
     * The same 40-px frame as drawHpBar, 4 px tall, filled value * 38 / max. For example, 14 of 28
     * experience fills 19 px; max must not be 0.
     */
    public void drawExpBar(Graphics graphics, int x, int y, int value, int max)
    {
        graphics.setColor(0x00FFFFFF);
        graphics.fillRect(x, y, 40, 4);
        graphics.setColor(0x00FFFFFF);
        graphics.fillRect(x + 1, y + 1, 38, 2);
        graphics.setColor(0xAAA007);
        graphics.fillRect(x + 1, y + 1, value * 38 / max, 2);
    }
    ///////////////////////////////////////// BATTLE UPDATE ///////////////////////////////////////
    
    public void updateBattle()
    {
        // Battle tick. States: 1 command menu, 2 hero strike, 3 enemy strike, 4 spell list, 5 item
        // list, 6 victory, 7 defeat, 8 failed flight, 9 resolution. State 9 acts on whichever
        // state came before it, held in prevBattleState, so a normal round runs 1, 2, 9, 3, 9, 1.
        // Using an item goes straight to 3, and the item replaces the hero's strike.
        if (nextBattleState != battleState)
        {
            prevBattleState = battleState;
            battleState = nextBattleState;
            onBattleStateChange(battleState);
        }
        switch (battleState)
        {
            case MODE_ONE:
                // The commands sit in a row, so left and right move the cursor across 0..3.
                if (keyState[CMD_0] == LEFT)
                {
                    moveCursorUp(CMD_0);
                    break;
                }
                else if (keyState[CMD_0] == RIGHT)
                {
                    moveCursorDown(MODE_ONE + MODE_TWO);
                    break;
                }
                else if (keyState[CMD_0] != KEY_SOFT2 && keyState[CMD_0] != KEY_NUM5 && keyState[CMD_0] != KEY_SELECT)
                {
                    break;
                }
                if (menuCursor == CMD_0)
                {
                    nextBattleState = MODE_TWO;
                    break;
                }
                else if (menuCursor == MODE_ONE)
                {
                    nextBattleState = MODE_FOUR;
                    break;
                }
                else if (menuCursor == MODE_TWO)
                {
                    nextBattleState = MODE_FIVE;
                    break;
                }
                else if (menuCursor == MODE_THREE)
                {
                    // One chance in four to flee, and never from enemies with ids -100 or lower. A
                    // failed flight shows state 8, then gives the enemy its turn.
                    if ((random.nextInt() >>> MODE_ONE) % MODE_FOUR == 0 && enemyTable[enemyIndex][CMD_0] > -100)
                    {
                        nextScreen = -previousScreen;
                        break;
                    }
                    nextBattleState = MODE_EIGHT;
                    break;
                }
                else
                {
                    break;
                }
            case MODE_TWO:
                // State 2 is painted once, with the strike frame, before state 9 applies the
                // damage on the next tick.
                nextBattleState = MODE_NINE;
                break;
            case MODE_THREE:
                // Sleeps before this tick's paint. The state-3 frame, with the enemy moved up to
                // the hero, is then painted and lasts one tick.
                sleep(BATTLE_DELAY);
                nextBattleState = MODE_NINE;
                break;
            case MODE_FOUR:
                if (keyState[CMD_0] == KEY_UP)
                {
                    moveCursorUp(CMD_0);
                    break;
                }
                else if (keyState[CMD_0] == KEY_DOWN)
                {
                    moveCursorDown(magicSlots.length - MODE_ONE);
                    break;
                }
                else if (keyState[CMD_0] != KEY_SOFT2 && keyState[CMD_0] != KEY_NUM5 && keyState[CMD_0] != KEY_SELECT)
                {
                    if (keyState[CMD_0] == KEY_SOFT1)
                    {
                        // Backing out of the spell list puts the cursor on the magic command (1).
                        nextBattleState = MODE_ONE;
                        menuCursor = MODE_ONE;
                    }
                    break;
                }
                if (magicSlots[menuCursor] != CMD_0)
                {
                    for (int i = 0; i < magicTable.length; i++)
                    {
                        if (magicSlots[menuCursor] == magicTable[i][DIR_0] && stats[MODE_THREE] >= magicTable[i][MODE_FOUR])
                        {
                            // Spell 1 heals and goes to 9, which hands the turn to the enemy.
                            // Spells 2..4 set magicDamage and hitCount for the damage loop in 9.
                            // MP is spent only after the spell has passed the MP check.
                            switch (magicSlots[menuCursor])
                            {
                                case MODE_ONE:
                                    stats[MODE_ONE] += magicTable[i][MODE_THREE];
                                    if (stats[MODE_ONE] > stats[MODE_TWO])
                                    {
                                        stats[MODE_ONE] = stats[MODE_TWO];
                                    }
                                    nextBattleState = MODE_NINE;
                                    stats[MODE_THREE] -= magicTable[i][MODE_FOUR];
                                    menuCursor = MODE_ONE;
                                    break;
                                case MODE_TWO:
                                    magicDamage = magicTable[i][MODE_THREE];
                                    stats[MODE_THREE] -= magicTable[i][MODE_FOUR];
                                    hitCount = magicTable[i][MODE_FIVE];
                                    nextBattleState = MODE_NINE;
                                    menuCursor = MODE_ONE;
                                    break;
                                case MODE_THREE:
                                    stats[MODE_THREE] -= magicTable[i][MODE_FOUR];
                                    magicDamage = magicTable[i][MODE_THREE];
                                    hitCount = magicTable[i][MODE_FIVE];
                                    nextBattleState = MODE_NINE;
                                    menuCursor = MODE_ONE;
                                    break;
                                case MODE_FOUR:
                                    magicDamage = magicTable[i][MODE_THREE];
                                    stats[MODE_THREE] -= magicTable[i][MODE_FOUR];
                                    hitCount = magicTable[i][MODE_FIVE];
                                    nextBattleState = MODE_NINE;
                                    menuCursor = MODE_ONE;
                                    break;
                                default:
                                    break;
                            }
                            // Stops at the first matching row, so one confirm casts one spell.
                            break;
                        }
                    }
                    break;
                }
                else
                {
                    break;
                }
            case MODE_FIVE:
                try
                {
                    if (keyState[CMD_0] == KEY_UP)
                    {
                        moveCursorUp(CMD_0);
                        break;
                    }
                    else if (keyState[CMD_0] == KEY_DOWN)
                    {
                        moveCursorDown(inventory.length - MODE_ONE);
                        break;
                    }
                    else if (keyState[CMD_0] != KEY_SOFT2 && keyState[CMD_0] != KEY_NUM5 && keyState[CMD_0] != KEY_SELECT)
                    {
                        if (keyState[CMD_0] == KEY_SOFT1)
                        {
                            nextBattleState = MODE_ONE;
                        }
                        break;
                    }
                    // A used item takes the hero's turn, since state 3 is the enemy's strike. When
                    // use fails, the list stays open.
                    if (inventory[menuCursor] != CMD_0 && useItem(menuCursor))
                    {
                        nextBattleState = MODE_THREE;
                    }
                    break;
                }
                catch (Exception e)
                {
                    break;
                }
            case MODE_SIX:
                // Rewards are granted once: the same tick frees the defeated unit, so later ticks
                // skip this branch and wait for a key. For example, enemy -2 gives 25 experience
                // and 30 gold.
                if (units[activeUnit].state != -MODE_ONE)
                {
                    addExp(enemyTable[enemyIndex][9]);
                    addGold(enemyTable[enemyIndex][10]);
                    removeUnit(activeUnit);
                }
                else if (keyState[CMD_0] != 0)
                {
                    nextScreen = -previousScreen;
                }
                break;
            case MODE_SEVEN:
                if (keyState[CMD_0] != 0)
                {
                    // Defeat ends the game: the map art is dropped, the hero record is cleared and
                    // the title is shown. changeScreen(7) reloads the art when a game starts
                    // again.
                    for (int i = 0; i < wallImages.length; i++)
                    {
                        if (wallImages[i] != null)
                        {
                            wallImages[i] = null;
                        }
                    }
                    for (int i = 0; i < playerImages.length; i++)
                    {
                        if (playerImages[i] != null)
                        {
                            playerImages[i] = null;
                        }
                    }
                    for (int i = 0; i < wallImages.length; i++)
                    {
                        if (wallImages[i] != null)
                        {
                            wallImages[i] = null;
                        }
                    }
                    for (int i = 0; i < tileImages.length; i++)
                    {
                        if (tileImages[i] != null)
                        {
                            tileImages[i] = null;
                        }
                    }
                    for (int i = 0; i < iconImages.length; i++)
                    {
                        if (iconImages[i] != null)
                        {
                            iconImages[i] = null;
                        }
                    }
                    if (titleImage != null)
                    {
                        titleImage = null;
                    }
                    if (hitImage != null)
                    {
                        hitImage = null;
                    }
                    if (portraitImage != null)
                    {
                        portraitImage = null;
                    }
                    if (hitImage != null)
                    {
                        hitImage = null;
                    }
                    if (cursorImage != null)
                    {
                        cursorImage = null;
                    }
                    resetGame();
                    nextScreen = MODE_TWO;
                }
                break;
            case MODE_EIGHT:
                if (keyState[CMD_0] != 0)
                    nextBattleState = MODE_NINE;
                break;
            case MODE_NINE:
                {
                    // damage first holds the hero's attack or defense: the base stat plus the
                    // equipped item's column 2. It stays 0 when the equipped id is not found in
                    // itemTable.
                    int damage = CMD_0;
                    if (prevBattleState == MODE_TWO)
                    {
                        for (int i = 0; i < itemTable.length; i++)
                        {
                            if (stats[9] == itemTable[i][DIR_0])
                            {
                                damage = stats[MODE_FIVE] + itemTable[i][MODE_TWO];
                                break;
                            }
                        }
                        // Hero strike: attack above the enemy's defense deals the difference,
                        // otherwise a fixed 2. A new hero has 20 + 5 = 25 attack, so enemy -1
                        // (defense 15) loses 10 HP and enemy -2 (defense 20) loses 5.
                        if (damage > enemyTable[enemyIndex][8])
                        {
                            enemyHp -= damage - enemyTable[enemyIndex][8];
                        }
                        else
                        {
                            enemyHp -= MODE_TWO;
                        }
                        nextBattleState = MODE_THREE;
                    }
                    else if (prevBattleState == MODE_THREE)
                    {
                        for (int i = 0; i < itemTable.length; i++)
                        {
                            if (stats[10] == itemTable[i][DIR_0])
                            {
                                damage = stats[MODE_SIX] + itemTable[i][MODE_TWO];
                                break;
                            }
                        }
                        // Enemy strike: attack above the hero's defense deals the difference,
                        // otherwise 1. A new hero has 11 + 2 = 13 defense, so enemy -1 (attack 20)
                        // takes 7 HP from it and enemy -2 (attack 30) takes 17.
                        if (enemyTable[enemyIndex][7] > damage)
                        {
                            stats[MODE_ONE] -= enemyTable[enemyIndex][7] - damage;
                        }
                        else
                        {
                            stats[MODE_ONE]--;
                        }
                        nextBattleState = MODE_ONE;
                    }
                    else if (prevBattleState == MODE_FOUR)
                    {
                        if (magicDamage != CMD_0)
                        {
                            // Damage spells loop here. Each pass takes 2 off hitCount and paints
                            // twice, and the state stays 9 until hitCount drops below 1. Only then
                            // is magicDamage subtracted and the enemy given its turn. hitCount 20
                            // gives 10 passes. drawCombatants uses hitCount & 3 to jitter the enemy
                            // by 0..3 pixels.
                            if (hitCount >= MODE_ONE)
                            {
                                hitCount--;
                                repaint();
                                serviceRepaints();
                                hitCount--;
                                repaint();
                                serviceRepaints();
                                return;
                            }
                            else
                            {
                                enemyHp -= magicDamage;
                                magicDamage = CMD_0;
                                nextBattleState = MODE_TWO;
                                hitCount = CMD_0;
                            }
                        }
                        nextBattleState = MODE_THREE;
                    }
                    else if (prevBattleState == MODE_EIGHT)
                    {
                        nextBattleState = MODE_THREE;
                    }
                    // The enemy is checked first, so a blow that leaves both sides at 0 HP or
                    // below counts as a win. Victory over -104 ends the game on the end screen
                    // without granting rewards.
                    sleep(BATTLE_DELAY);
                    if (enemyHp <= CMD_0)
                    {
                        if (enemyTable[enemyIndex][CMD_0] == -104) // Final boss beaten: the game ends.
                        {
                            nextScreen = MODE_SIX;
                        }
                        else
                        {
                            nextBattleState = MODE_SIX;
                        }
                    }
                    else if (stats[MODE_ONE] <= CMD_0)
                    {
                        nextBattleState = MODE_SEVEN;
                    }
                    break;
                }
            default:
                break;
        }
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    public void removeUnit(int index)
    {
        // Marks the slot free. spawnNpcs, spawnMonsters, drawWorld and findUnitAt all treat state
        // -1 as empty.
        units[index].state = -MODE_ONE;
    }
    //---------------------------------------------------------------------------------------------------------------------
    public void addExp(int amount)
    {
        // Adds experience and levels up as many times as it covers. Each level adds 6 max HP on
        // even levels and 4 on odd ones, adds about half the new level to attack and defense, and
        // adds 5 max MP. It refills HP and MP, keeps the surplus, and sets the next threshold to
        // twice the old one plus the level. From a new hero, 30 experience gives level 2 with 28
        // HP, attack 21, defense 12, 20 MP, 2 experience left over and 58 needed.
        stats[7] += amount;
        while (stats[7] >= stats[8])
        {
            // Level up.
            stats[0]++;
            if (stats[0] % 2 == 0)
            {
                stats[2] += 6;
                stats[5] += stats[0] >> 1;
                // Shift binds looser than +, so this is (1 + level) >> 1. On even levels the extra
                // point goes to defense; on odd levels the same form goes to attack.
                stats[6] += 1 + stats[0] >> 1;
            }
            else
            {
                stats[2] += 4;
                stats[5] += 1 + stats[0] >> 1;
                stats[6] += stats[0] >> 1;
            }
            stats[1] = stats[2];
            stats[4] += 5;
            stats[3] = stats[4];
            // Bounds the lookup to levels 1..10; higher levels grant nothing.
            if (stats[0] <= levelRewards.length && levelRewards[stats[0] - 1] != 0)
            {
                addMagic(levelRewards[stats[0] - 1]);
            }
            stats[7] -= stats[8];
            stats[8] = (stats[8] << 1) + stats[0];
        }
    }
    //---------------------------------------------------------------------------------------------------------------------
    public void clearSlot(int slot)
    {
        // Empties the slot; an empty slot stays empty.
        if (inventory[slot] != CMD_0)
        {
            inventory[slot] = CMD_0;
        }
    }
    //---------------------------------------------------------------------------------------------------------------------
    public boolean useItem(int slot)
    {
        // Acts on the item in the slot and reports whether anything happened. Weapons and armor
        // swap with the equipped piece, whose id takes the slot, so equipping id 6 over the
        // starting weapon 16 leaves 16 in the bag. If nothing was equipped, the slot empties.
        // Potions add their column 2 value, capped at the maximum, and are used up. An empty slot
        // or an unknown id returns false.
        int found = -MODE_ONE;
        for (int i = 0; i < itemTable.length; i++)
        {
            if (itemTable[i][DIR_0] == inventory[slot])
            {
                switch (itemTable[i][MODE_ONE])
                {
                    case KIND_WEAPON:
                        // Item ids are at most 16, so the byte cast keeps them whole.
                        byte previous = (byte) stats[9];
                        stats[9] = itemTable[i][DIR_0];
                        inventory[slot] = previous;
                        return true;
                    case KIND_ARMOR:
                        previous = (byte) stats[10];
                        stats[10] = itemTable[i][DIR_0];
                        inventory[slot] = previous;
                        return true;
                    case KIND_RESTORE_HP:
                        stats[MODE_ONE] += itemTable[i][MODE_TWO];
                        if (stats[MODE_ONE] > stats[MODE_TWO])
                        {
                            stats[MODE_ONE] = stats[MODE_TWO];
                        }
                        clearSlot(slot);
                        return true;
                    case KIND_RESTORE_MP:
                        stats[MODE_THREE] += itemTable[i][MODE_TWO];
                        if (stats[MODE_THREE] > stats[MODE_FOUR])
                        {
                            stats[MODE_THREE] = stats[MODE_FOUR];
                        }
                        clearSlot(slot);
                        return true;
                    default:
                        break;
                }
            }
        }
        return false;
    }
    ///////////////////////////////////////// MAP UPDATE ///////////////////////////////////////
    public void updateMap()
    {
        // Map tick. It enters a new map when an exit or a new game has changed pendingMap, moves
        // the hero by the held key unless a dialog is open, moves the other units and handles talk
        // and the menu key. Talking uses this tick's press [0], so holding the key does not race
        // through pages.
        if (pendingMap != currentMap)
        {
            currentMap = pendingMap;
            enterMap(currentMap);
        }
        if (talkTarget == -MODE_ONE)
        {
            // The held key [1] is used, so walking continues while the key stays down. No key at
            // all settles the hero on a standing frame.
            moveHeroDir(keyState[1]);
        }
        updateCamera();
        for (int i = MODE_ONE; i < units.length; i++)
        {
            // Units with a negative sprite index stand still, and the unit being talked to is
            // frozen until the talk ends.
            if (units[i].state != -MODE_ONE && units[i].info[MODE_ONE] >= CMD_0 && i != talkTarget)
            {
                updateMonsterAi(i);
            }
        }
        if (keyState[CMD_0] == KEY_NUM5)
        {
            if (talkTarget == -MODE_ONE && savedTargetState == -MODE_ONE)
            {
                byte[] target = findTalkTarget();
                if (target[CMD_0] != -MODE_ONE)
                {
                    talkTarget = target[CMD_0];
                    savedTargetState = units[talkTarget].state;
                    // Only 35x50 units turn to face the hero; large story units keep their pose.
                    if (units[talkTarget].frameWidth == SPRITE_WIDTH && units[talkTarget].frameHeight == SPRITE_HEIGHT)
                    {
                        units[talkTarget].state = target[MODE_ONE];
                    }
                    // Resets the text page.
                    textPage = CMD_0;
                    
                    // Number of 10-character pages of the text to show (one less when it divides exactly).
                    textPageCount = (byte) (dialogTexts[units[talkTarget].info[MODE_TWO]].length() / 10);
                    if (dialogTexts[units[talkTarget].info[MODE_TWO]].length() % 10 == CMD_0)
                        textPageCount--;
                }
            }
            else if (textPage + MODE_ONE < textPageCount)
            {
                // Each press shows the next two lines.
                textPage += MODE_TWO;
            }
            else
            {
                // Restores the pose saved when the talk began.
                if (units[talkTarget].frameWidth == SPRITE_WIDTH && units[talkTarget].frameHeight == SPRITE_HEIGHT)
                {
                    units[talkTarget].state = (byte) savedTargetState;
                }
                // The unit opens the shop.
                if (units[talkTarget].info[4] != CMD_0)
                {
                    // The loop leaves shopIndex on the last shopTable row.
                    for (int i = 0; i < shopTable.length; i++)
                    {
                        shopIndex = (byte) i;
                        nextScreen = MODE_FIVE;
                    }
                }
                // The unit advances the story stage.
                if (units[talkTarget].info[3] != CMD_0)
                {
                    // info[3] advances the story. Stages 2 to 5 each refresh the map's units and
                    // start the battle against -101, -102, -103 or -104. Their victory removes the
                    // hero's slot 0, which the map restores on its next tick, and no map unit.
                    activeUnit = CMD_0;
                    stage += units[talkTarget].info[3];
                    if (stage == MODE_TWO)
                    {
                        // Reloading the map opens map 2's gate now, not only on its next load.
                        loadMap(currentMap);
                        removeNpcs();
                        spawnNpcs();
                        // Finds the row of the story enemy in enemyTable. The battle starts when
                        // updateGame applies screen 4 on the next tick.
                        for (byte k = CMD_0; k < enemyTable.length; k++)
                        {
                            if (enemyTable[k][CMD_0] == -101)
                            {
                                enemyIndex = k;
                                nextScreen = MODE_FOUR;
                            }
                        }
                    }
                    else if (stage == MODE_THREE)
                    {
                        removeNpcs();
                        spawnNpcs();
                        for (byte k = CMD_0; k < enemyTable.length; k++)
                        {
                            if (enemyTable[k][CMD_0] == -102)
                            {
                                enemyIndex = k;
                                nextScreen = MODE_FOUR;
                            }
                        }
                    }
                    else if (stage == MODE_FOUR)
                    {
                        removeNpcs();
                        spawnNpcs();
                        for (byte k = CMD_0; k < enemyTable.length; k++)
                        {
                            if (enemyTable[k][CMD_0] == -103)
                            {
                                enemyIndex = k;
                                nextScreen = MODE_FOUR;
                            }
                        }
                    }
                    else if (stage == MODE_FIVE)
                    {
                        removeNpcs();
                        spawnNpcs();
                        for (byte k = CMD_0; k < enemyTable.length; k++)
                        {
                            if (enemyTable[k][CMD_0] == -104)
                            {
                                enemyIndex = k;
                                nextScreen = MODE_FOUR;
                            }
                        }
                    }
                }
                savedTargetState = -MODE_ONE;
                talkTarget = -MODE_ONE;
                textPage = CMD_0;
                textPageCount = CMD_0;
            }
        }
        else if (keyState[CMD_0] == KEY_SOFT2 && talkTarget == -MODE_ONE && savedTargetState == -MODE_ONE)
        {
            // SOFT2 opens the pause menu only when no dialog is running or closing.
            nextScreen = MODE_THREE;
        }
    }
    //---------------------------------------------------------------------------------------------------------------------
    public void updateCamera()
    {
        // Keeps the hero at a fixed screen spot: the camera is the hero's half-cell position minus
        // 18 across and 8 down.
        cameraX = units[CMD_0].x - CAMERA_X_OFFSET;
        cameraY = units[CMD_0].y - CAMERA_Y_OFFSET;
    }
    //---------------------------------------------------------------------------------------------------------------------
    public int handleDirectionKey(int unitIndex, int key)
    {
        // Turns or steps a non-hero unit for a digit key. Each direction owns two frames: 1 moves
        // x - 1 on frames 0/1, 3 moves y - 1 on 4/5, 7 moves y + 1 on 2/3 and 9 moves x + 1 on
        // 6/7. A unit already facing that way swaps to the other frame, steps one half-cell if
        // isBlocked allows, and returns 0. A unit facing elsewhere only turns to the first frame
        // and returns 1. Other keys do nothing and return 0.
        switch (key)
        {
            case KEY_NUM1:
                if (units[unitIndex].state == CMD_0)
                {
                    units[unitIndex].state = MODE_ONE;
                }
                else
                {
                    // Facing another way: the unit turns only, and the nonzero return tells the
                    // caller that no step was taken. A blocked step below still keeps the swapped
                    // frame.
                    if (units[unitIndex].state != MODE_ONE)
                    {
                        units[unitIndex].state = CMD_0;
                        return MODE_ONE;
                    }
                    units[unitIndex].state = CMD_0;
                }
                if (!isBlocked(unitIndex, units[unitIndex].x - MODE_ONE, units[unitIndex].y))
                {
                    units[unitIndex].move(-MODE_ONE, CMD_0);
                }
                break;
            case KEY_NUM3:
                if (units[unitIndex].state == MODE_FOUR)
                {
                    units[unitIndex].state = 5;
                }
                else
                {
                    if (units[unitIndex].state != 5)
                    {
                        units[unitIndex].state = MODE_FOUR;
                        return MODE_ONE;
                    }
                    units[unitIndex].state = MODE_FOUR;
                }
                if (!isBlocked(unitIndex, units[unitIndex].x, units[unitIndex].y - MODE_ONE))
                {
                    units[unitIndex].move(CMD_0, -MODE_ONE);
                }
                break;
            case KEY_NUM7:
                if (units[unitIndex].state == MODE_TWO)
                {
                    units[unitIndex].state = MODE_THREE;
                }
                else
                {
                    if (units[unitIndex].state != MODE_THREE)
                    {
                        units[unitIndex].state = MODE_TWO;
                        return MODE_ONE;
                    }
                    units[unitIndex].state = MODE_TWO;
                }
                if (!isBlocked(unitIndex, units[unitIndex].x, units[unitIndex].y + MODE_ONE))
                {
                    units[unitIndex].move(CMD_0, MODE_ONE);
                }
                break;
            case KEY_NUM9:
                if (units[unitIndex].state == MODE_SIX)
                {
                    units[unitIndex].state = MODE_SEVEN;
                }
                else
                {
                    if (units[unitIndex].state != MODE_SEVEN)
                    {
                        units[unitIndex].state = MODE_SIX;
                        return MODE_ONE;
                    }
                    units[unitIndex].state = MODE_SIX;
                }
                if (!isBlocked(unitIndex, units[unitIndex].x + MODE_ONE, units[unitIndex].y))
                {
                    units[unitIndex].move(MODE_ONE, CMD_0);
                }
                break;
            default:
                break;
        }
        return CMD_0;
    }
    //---------------------------------------------------------------------------------------------------------------------
    public void updateMonsterAi(int unitIndex)
    {
        // Makes a unit wander. On even timer values up to 10 it steps the way it faces. When the
        // timer reaches 10 it turns to a random other direction and the timer restarts, so it
        // takes five steps every ten ticks. A unit whose state is outside 0..7 makes no step and
        // only turns at the tenth tick.
        int key = -100;
        if (units[unitIndex].timer % MODE_TWO == CMD_0 && units[unitIndex].timer <= 10)
        {
            if (units[unitIndex].state != MODE_FOUR && units[unitIndex].state != 5)
            {
                if (units[unitIndex].state != MODE_TWO && units[unitIndex].state != MODE_THREE)
                {
                    if (units[unitIndex].state != 0 && units[unitIndex].state != MODE_ONE)
                    {
                        if (units[unitIndex].state == MODE_SIX || units[unitIndex].state == MODE_SEVEN)
                            key = KEY_NUM9;
                    }
                    else
                        key = KEY_NUM1;
                }
                else
                    key = KEY_NUM7;
            }
            else
                key = KEY_NUM3;
            if (handleDirectionKey(unitIndex, key) != 0)
            {
                units[unitIndex].timer = 10;
            }
        }
        if (units[unitIndex].timer >= 10)
        {
            // Draws a direction other than the current one.
            int previousKey = key;
            // previousKey is the facing key worked out above, or -100 when none applied this tick.
            // The draw repeats until the new key differs from it.
            while (key == previousKey)
            {
                int roll = (random.nextInt() >>> MODE_ONE) % MODE_FOUR;
                if (roll == CMD_0)
                {
                    key = KEY_NUM3;
                    continue;
                }
                if (roll == MODE_ONE)
                {
                    key = KEY_NUM7;
                    continue;
                }
                if (roll == MODE_TWO)
                {
                    key = KEY_NUM1;
                    continue;
                }
                key = KEY_NUM9;
            }
            // The turn only changes the frame; the first step in the new direction comes two ticks
            // later, on timer 2.
            handleDirectionKey(unitIndex, key);
            units[unitIndex].timer = CMD_0;
        }
        units[unitIndex].timer++;
    }

    /**
     * Clears the hero record, inventory, start position, story stage and map numbers. currentMap 0
     * means the pendingMap that a new game or load sets will differ, so the first map tick enters
     * that map.
     */
    public void resetGame()
    {
        for (int i = 0; i < stats.length; i++)
        {
            stats[i] = CMD_0;
        }
        for (int i = 0; i < inventory.length; i++)
        {
            inventory[i] = CMD_0;
        }
        startX = CMD_0;
        startY = CMD_0;
        startDir = CMD_0;
        previousScreen = CMD_0;
        pendingMap = CMD_0;
        stage = CMD_0;
        currentMap = CMD_0;
    }

    /**
     * Walks the hero one half-cell with the held digit key. Each direction owns directionStep (6)
     * states: 1 moves x - 1 on 0..5, 7 moves y + 1 on 6..11, 3 moves y - 1 on 12..17 and 9 moves x
     * + 1 on 18..23. If the hero already faces that way, the state advances through the walking
     * frames and the hero moves. Otherwise it only turns to the standing frame, the first of the
     * range. No key settles the hero on the standing frame. The new state is kept even when the
     * move is blocked.
     */
    public void moveHeroDir(int key)
    {
        int[] hero = new int[MODE_THREE];
        // The hero's state and position.
        hero[CMD_0] = units[CMD_0].state;
        hero[MODE_ONE] = units[CMD_0].x;
        hero[MODE_TWO] = units[CMD_0].y;
        if (key == KEY_NUM3)
        {
            // For example, state 17 advances to 18, which wraps to 13 rather than 12, so walking
            // cycles 13..17 and the standing frame 12 is skipped.
            for (int i = directionStep * MODE_TWO; i < directionStep * MODE_THREE; i++)
            {
                if (hero[CMD_0] == i)
                {
                    hero[CMD_0]++;
                    if (hero[CMD_0] == directionStep * MODE_THREE)
                        hero[CMD_0] = directionStep * MODE_TWO + MODE_ONE;
                    hero[MODE_TWO]--;
                    break;
                }
                else if (i == directionStep * MODE_THREE - MODE_ONE)
                    hero[CMD_0] = directionStep * MODE_TWO;
            }
        }
        else if (key == KEY_NUM7)
        {
            for (int i = directionStep; i < directionStep * MODE_TWO; i++)
            {
                if (hero[CMD_0] == i)
                {
                    hero[CMD_0]++;
                    if (hero[CMD_0] == directionStep * MODE_TWO)
                        hero[CMD_0] = directionStep + MODE_ONE;
                    hero[MODE_TWO]++;
                    break;
                }
                else if (i == directionStep * MODE_TWO - MODE_ONE)
                    hero[CMD_0] = directionStep;
            }
        }
        else if (key == KEY_NUM1)
        {
            for (int i = 0; i < directionStep; i++)
            {
                if (hero[CMD_0] == i)
                {
                    hero[CMD_0]++;
                    if (hero[CMD_0] == directionStep)
                        hero[CMD_0] = MODE_ONE;
                    hero[MODE_ONE]--;
                    break;
                }
                else if (i == directionStep - MODE_ONE)
                    hero[CMD_0] = CMD_0;
            }
        }
        else if (key == KEY_NUM9)
        {
            for (int i = directionStep * MODE_THREE; i < directionStep * MODE_FOUR; i++)
            {
                if (hero[CMD_0] == i)
                {
                    hero[CMD_0]++;
                    if (hero[CMD_0] == directionStep * MODE_FOUR)
                        hero[CMD_0] = directionStep * MODE_THREE + MODE_ONE;
                    hero[MODE_ONE]++;
                    break;
                }
                else if (i == directionStep * MODE_FOUR - MODE_ONE)
                    hero[CMD_0] = directionStep * MODE_THREE;
            }
        }
        else if (key == CMD_0)
        {
            if (hero[CMD_0] < directionStep)
            {
                hero[CMD_0] = CMD_0;
            }
            else if (hero[CMD_0] < directionStep * MODE_TWO)
            {
                hero[CMD_0] = directionStep;
            }
            else if (hero[CMD_0] < directionStep * MODE_THREE)
            {
                hero[CMD_0] = directionStep * MODE_TWO;
            }
            else if (hero[CMD_0] < directionStep * MODE_FOUR)
            {
                hero[CMD_0] = directionStep * MODE_THREE;
            }
        }
        units[CMD_0].state = (byte) hero[CMD_0];
        // isBlocked can start a battle or queue a map change as a side effect of this check.
        if (!isBlocked(CMD_0, hero[MODE_ONE], hero[MODE_TWO]))
        {
            units[CMD_0].setPos(hero[MODE_ONE], hero[MODE_TWO]);
        }
    }
    ///////////////////////////////////////// PAINT //////////////////////////////////////////////////////
    public void paint(Graphics graphics)
    {
        // The anchor 0x14 used throughout is TOP | LEFT.
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        // Clears to black first, so screens that draw only part of the canvas leave no old pixels.
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.canvasWidth, canvasHeight);
        if (running)
        {
            switch (currentScreen)
            {
                case MODE_ONE:
                    drawIntro(graphics);
                    break;
                case MODE_TWO:
                    drawMenuPages(graphics);
                    break;
                case MODE_THREE:
                    drawMenuScreen(graphics);
                    break;
                case MODE_FOUR:
                    drawBattleScreen(graphics);
                    break;
                case MODE_FIVE:
                    drawShop(graphics);
                    break;
                case MODE_SIX:
                    drawGameOver(graphics);
                    break;
                case MODE_SEVEN:
                    // A failure while drawing the map is printed and the frame is left partly
                    // drawn, rather than ending paint.
                    try
                    {
                        drawWorld(graphics);
                        // The game's main HUD.
                        drawHud(graphics, 28, 4, 64, 4);
                    }
                    catch (Exception e)
                    {
                        System.out.println("drawScene:   " + e);
                    }
                    break;
                default:
                    break;
            }
        }
        else
        {
            drawPaused(graphics);
        }
    }
    //---------------------------------------------------------------------------------------------------------------------
    public int findUnitAt(int unitIndex, int x, int y)
    {
        // Returns the first live unit, other than the one given, whose half-cell position is
        // within one step of (x, y) on both axes; slot order decides when several match. Pass -1
        // to test against every unit.
        for (int i = 0; i < units.length; i++)
        {
            if (unitIndex != i && units[i].state != -MODE_ONE && isNearby(x, y, units[i].x, units[i].y))
                return i;
        }
        return -MODE_ONE;
    }
    /////////////////////////////////////////// CHECK COLLISION //////////////////////////////////////
    //---------------------------------------------------------------------------------------------------------------------
    public boolean isBlocked(int unitIndex, int x, int y)
    {
        // Tests whether a unit may stand at half-cell (x, y), and triggers what contact causes: a
        // battle when hero and monster meet, a map change when the hero steps on an exit. The
        // order is units, then exits, then tiles, so an exit under a unit is not taken. The
        // footprint covers one or two cells each way: x = 5 covers columns 2 and 3, x = 4 only
        // column 2.
        byte[] hits = new byte[4];
        byte[] cells = new byte[4];
        // The unit's column.
        cells[CMD_0] = (byte) (x / MODE_TWO);
        // The unit's row.
        cells[MODE_ONE] = (byte) (y / MODE_TWO);
        // The unit's column + the unit's width.
        cells[MODE_TWO] = (byte) ((x + MODE_TWO - MODE_ONE) / MODE_TWO);
        // The unit's row + the unit's height.
        cells[MODE_THREE] = (byte) ((y + MODE_TWO - MODE_ONE) / MODE_TWO);
        // Checks that the position is inside the map.
        if (x >= CMD_0 && y >= CMD_0 && cells[MODE_TWO] < tileMap[CMD_0].length && cells[MODE_THREE] < tileMap.length)
        {
            // Checks collision with other units; contact between hero and enemy starts the battle.
            int hit = findUnitAt(unitIndex, x, y);
            if (hit != -MODE_ONE)
            {
                // A hero bumping into an NPC is only blocked; only kind 2 starts a battle.
                if (unitIndex == CMD_0)
                {
                    if (units[hit].info[CMD_0] == MODE_TWO)
                    {
                        activeUnit = hit;
                        enemyIndex = units[hit].info[MODE_TWO];
                        nextScreen = MODE_FOUR;
                    }
                }
                else if (unitIndex > CMD_0 && units[unitIndex].info[CMD_0] == MODE_TWO && hit == CMD_0)
                {
                    // A monster walking into the hero starts the same battle, with the monster as
                    // the unit to remove on victory.
                    activeUnit = unitIndex;
                    enemyIndex = units[unitIndex].info[MODE_TWO];
                    nextScreen = MODE_FOUR;
                }
                return true;
            }
            // Checks the current map's exits; the hero moves on to the destination map.
            for (int i = 0; i < mapExits.length; i++)
            {
                // Each mapExits row describes an exit. [0] is the map it belongs to, [1] the
                // destination map, [2] and [3] the arrival cell and [4] the arrival frame. Three
                // trigger cells follow as (x, y) pairs at 5..10, so a row needs at least 11 bytes.
                // Any corner of the footprint touching a trigger counts.
                if (mapExits[i][CMD_0] == currentMap)
                {
                    for (int j = 5; j < 10; j += MODE_TWO)
                    {
                        if (cells[CMD_0] == mapExits[i][j] && cells[MODE_ONE] == mapExits[i][j + MODE_ONE] || cells[CMD_0] == mapExits[i][j] && cells[MODE_THREE] == mapExits[i][j + MODE_ONE] || cells[MODE_TWO] == mapExits[i][j] && cells[MODE_ONE] == mapExits[i][j + MODE_ONE] || cells[MODE_TWO] == mapExits[i][j] && cells[MODE_THREE] == mapExits[i][j + MODE_ONE])
                        {
                            // Exits act as walls for every other unit.
                            if (unitIndex == CMD_0)
                            {
                                pendingMap = mapExits[i][MODE_ONE];
                                startX = mapExits[i][MODE_TWO];
                                startY = mapExits[i][MODE_THREE];
                                startDir = mapExits[i][MODE_FOUR];
                            }
                            return true;
                        }
                    }
                }
            }
            // Compares the tiles under the unit with the blocked tiles in 'blockedTiles'.
            hits[CMD_0] = tileMap[cells[MODE_ONE]][cells[CMD_0]];
            hits[MODE_ONE] = tileMap[cells[MODE_ONE]][cells[MODE_TWO]];
            hits[MODE_TWO] = tileMap[cells[MODE_THREE]][cells[CMD_0]];
            hits[MODE_THREE] = tileMap[cells[MODE_THREE]][cells[MODE_TWO]];
            for (int i = 0; i < hits.length; i++)
            {
                for (int j = 0; j < blockedTiles.length; j++)
                {
                    // Compares absolute values, so a mirrored tile blocks the same way as its
                    // plain form.
                    if (Math.abs(hits[i]) == blockedTiles[j])
                    {
                        return true;
                    }
                }
            }
            return false;
        }
        // Anything outside the map counts as blocked, including negative positions.
        return true;
    }
    //---------------------------------------------------------------------------------------------------------------------
    public void drawBattleHud(Graphics graphics, int highlight)
    {
        // Draws the hero's portrait frame with HP and MP bars on the left, and the enemy's with HP
        // on the right, placed for a 128 px wide layout centred on the canvas. highlight 1 turns
        // the hero's frame red and 2 the enemy's, marking who is being hit in states 3 and 2.
        if (highlight == 1)
        {
            graphics.setColor(0xFF0000);
        }
        else
        {
            graphics.setColor(0x1A7FD4);
        }
        // Hero portrait.
        graphics.fillRect((canvasWidth - 128) / 2 - 4, 3, 16, 15);
        drawAnimFrame(graphics, (canvasWidth - 128) / 2 - 4, 3, 15, 15, stats[12], portraitImage);
        graphics.setColor(0);
        graphics.drawRect((canvasWidth - 128) / 2 - 4, 2, 16, 15);
        drawHpBar(graphics, (canvasWidth - 128) / 2 + 23, 3, stats[1], stats[2]);
        drawMpBar(graphics, (canvasWidth - 128) / 2 + 23, 10, stats[3], stats[4]);
        if (highlight == 2)
        {
            graphics.setColor(0xFF0000);
        }
        else
        {
            graphics.setColor(0x1A7FD4);
        }
        // Enemy portrait.
        graphics.fillRect((canvasWidth - 128) / 2 + 73, 3, 16, 15);
        drawAnimFrame(graphics, (canvasWidth - 128) / 2 + 75, 3, 15, 15, enemyTable[enemyIndex][1], portraitImage);
        graphics.setColor(0);
        graphics.drawRect((canvasWidth - 128) / 2 + 73, 2, 16, 15);
        // A negative enemyHp gives a negative fill width, which Graphics.fillRect draws as
        // nothing.
        drawHpBar(graphics, (canvasWidth - 128) / 2 + 93, 3, enemyHp, enemyTable[enemyIndex][6]);
    }
    //---------------------------------------------------------------------------------------------------------------------
    public void drawCombatants(Graphics graphics, int mode)
    {
        // mode 0 is idle, 1 the hero's strike with hitImage drawn over the enemy, and 2 the enemy
        // moved up to the hero. Enemies above -100 use 35x50 frames, -101 and -104 draw their
        // whole image, and the rest use 53x70 frames.
        if (mode == 0)
        {
            drawAnimFrame(graphics, 108, 71, HERO_WIDTH, HERO_HEIGHT, 0, playerImages[0]);
            if (enemyTable[enemyIndex][0] > -100)
            {
                drawStripLeft(graphics, 47 + (hitCount & 3), 40, SPRITE_WIDTH, SPRITE_HEIGHT, 2, playerImages[enemyTable[enemyIndex][12]]);
            }
            else if (enemyTable[enemyIndex][0] != -101 && enemyTable[enemyIndex][0] != -104)
            {
                drawStripLeft(graphics, 40, 40, LARGE_SPRITE_WIDTH, LARGE_SPRITE_HEIGHT, 0, playerImages[enemyTable[enemyIndex][12]]);
            }
            else
            {
                graphics.drawImage(playerImages[enemyTable[enemyIndex][12]], 47, 40, 0x14);
            }
        }
        else if (mode == 1)
        {
            if (enemyTable[enemyIndex][0] > -100)
            {
                drawStripLeft(graphics, 47 + (hitCount & 3), 40, SPRITE_WIDTH, SPRITE_HEIGHT, 2, playerImages[enemyTable[enemyIndex][12]]);
            }
            else if (enemyTable[enemyIndex][0] != -101 && enemyTable[enemyIndex][0] != -104)
            {
                drawStripRight(graphics, 40, 40, LARGE_SPRITE_WIDTH, LARGE_SPRITE_HEIGHT, 0, playerImages[enemyTable[enemyIndex][12]]);
            }
            else
            {
                graphics.drawImage(playerImages[enemyTable[enemyIndex][12]], 47, 40, 0x14);
            }
            graphics.drawImage(hitImage, 60, 48, 0x14);
        }
        else if (mode == 2)
        {
            drawAnimFrame(graphics, 108, 71, HERO_WIDTH, HERO_HEIGHT, 0, playerImages[0]);
            if (enemyTable[enemyIndex][0] > -100)
            {
                drawStripLeft(graphics, 93, 62, SPRITE_WIDTH, SPRITE_HEIGHT, 2, playerImages[enemyTable[enemyIndex][12]]);
            }
            else if (enemyTable[enemyIndex][0] != -101 && enemyTable[enemyIndex][0] != -104)
            {
                drawStripRight(graphics, 86, 62, LARGE_SPRITE_WIDTH, LARGE_SPRITE_HEIGHT, 0, playerImages[enemyTable[enemyIndex][12]]);
            }
            else
            {
                graphics.drawImage(playerImages[enemyTable[enemyIndex][12]], 93, 62, 0x14);
            }
        }
    }
    
    public void drawDialogFrame(Graphics graphics)
    {
        graphics.setColor(0x0E4A71);
        graphics.fillRoundRect(22, 31, canvasWidth - 43, 100, 8, 8);
        graphics.setColor(0);
        graphics.drawRoundRect(24, 33, canvasWidth - 47, 96, 8, 8);
        graphics.setColor(0xA0A0A0);
        graphics.drawRoundRect(23, 32, canvasWidth - 45, 98, 8, 8);
        graphics.setColor(0xF8F8F8);
        graphics.drawRoundRect(22, 31, canvasWidth - 43, 100, 8, 8);
        graphics.setColor(0x505050);
        graphics.drawRoundRect(21, 30, canvasWidth - 41, 102, 8, 8);
    }
    ////////////////////////////////////////// DRAW FIGHT ////////////////////////////////////
    public void drawBattleScreen(Graphics graphics)
    {
        // Paints the battle by state, using updateBattle's numbering. States 6, 7 and 8 show a
        // result panel on the black background paint has cleared instead of the room. An exception
        // anywhere leaves the rest of the frame undrawn.
        try
        {
            switch (battleState)
            {
                case MODE_ONE:
                    drawBattleRoom(graphics);
                    drawCombatants(graphics, 0);
                    drawBattleMenu(graphics, true);
                    drawBattleHud(graphics, 0);
                    break;
                case MODE_TWO:
                    drawBattleRoom(graphics);
                    drawCombatants(graphics, 1);
                    drawBattleHud(graphics, 2);
                    break;
                case MODE_THREE:
                    drawBattleRoom(graphics);
                    drawCombatants(graphics, 2);
                    drawBattleHud(graphics, 1);
                    break;
                case MODE_FOUR:
                    try
                    {
                        drawBattleRoom(graphics);
                        drawCombatants(graphics, 0);
                        drawBattleHud(graphics, 0);
                        drawBorderBox(graphics);
                        byte start = 0;
                        byte row = 0;
                        byte rows = 5;
                        byte cursorRow = (byte) menuCursor;
                        // Lists five entries per page. Cursor 7 gives page start 5, highlight row
                        // 2 and entries 5..9.
                        byte page = (byte) (menuCursor / rows * rows);
                        if (cursorRow >= page)
                        {
                            cursorRow -= page;
                            start = page;
                            rows += page;
                        }
                        graphics.setColor(0x914A91);
                        graphics.fillRoundRect((canvasWidth - 128) / 2 + 27, 23 + cursorRow * 15, 75, 17, 8, 8);
                        while (start < rows)
                        {
                            if (magicSlots[start] != 0)
                            {
                                for (int i = 0; i < magicTable.length; i++)
                                {
                                    if (magicSlots[start] == magicTable[i][0])
                                    {
                                        // Spells the hero cannot pay for are drawn grey but can
                                        // still be selected; updateBattle then ignores confirm for
                                        // them.
                                        if (stats[3] < magicTable[i][4])
                                        {
                                            graphics.setColor(0xBDBDBD);
                                        }
                                        else
                                        {
                                            graphics.setColor(0x00FFFFFF);
                                        }
                                        graphics.drawString(magicNames[magicTable[i][1]], (canvasWidth - 128) / 2 + 30, 20 + row * 15, 0x14);
                                    }
                                }
                            }
                            else
                            {
                                graphics.setColor(0x00FFFFFF);
                                graphics.drawString("-----", (canvasWidth - 128) / 2 + 30, 23 + row * 15, 0x14);
                            }
                            start++;
                            row++;
                        }
                        break;
                    }
                    catch (Exception e)
                    {
                        System.out.println("draw" + e + "point:   " + menuCursor);
                        break;
                    }
                case MODE_FIVE:
                    {
                        drawBattleRoom(graphics);
                        drawCombatants(graphics, 0);
                        drawDialogFrame(graphics);
                        drawBattleMenu(graphics, false);
                        drawBattleHud(graphics, 0);
                        byte start = 0;
                        byte row = 0;
                        byte rows = 5;
                        byte cursorRow = (byte) menuCursor;
                        byte page = (byte) (menuCursor / rows * rows);
                        if (cursorRow >= page)
                        {
                            cursorRow -= page;
                            start = page;
                            rows += page;
                        }
                        graphics.setColor(0x1A7FD4);
                        graphics.fillRoundRect(27, 38 + cursorRow * 17, 120, 17, 8, 8);
                        while (start < rows)
                        {
                            if (inventory[start] != 0)
                            {
                                for (int i = 0; i < itemTable.length; i++)
                                {
                                    if (inventory[start] == itemTable[i][0])
                                    {
                                        graphics.setColor(0);
                                        graphics.drawString(itemNames[itemTable[i][3]], 30, 35 + row * 17, 0x14);
                                        graphics.setColor(0x00FFFFFF);
                                        graphics.drawString(itemNames[itemTable[i][3]], 30, 36 + row * 17, 0x14);
                                    }
                                }
                            }
                            else
                            {
                                graphics.setColor(0x00FFFFFF);
                                graphics.drawString("-----", 30, 35 + row * 17, 0x14);
                            }
                            start++;
                            row++;
                        }
                        break;
                    }
                case MODE_SIX:
                    // Victory panel: the level after the rewards, and the enemy's gold and
                    // experience from columns 10 and 9.
                    graphics.setColor(0x0E4A71);
                    graphics.fillRoundRect(22, 41, canvasWidth - 43, 80, 8, 8);
                    graphics.setColor(0);
                    graphics.drawRoundRect(24, 43, canvasWidth - 47, 76, 8, 8);
                    graphics.setColor(0xA0A0A0);
                    graphics.drawRoundRect(23, 42, canvasWidth - 45, 78, 8, 8);
                    graphics.setColor(0xF8F8F8);
                    graphics.drawRoundRect(22, 41, canvasWidth - 43, 80, 8, 8);
                    graphics.setColor(0x505050);
                    graphics.drawRoundRect(21, 40, canvasWidth - 41, 82, 8, 8);
                    graphics.setColor(0);
                    graphics.drawString("\u7ea7\u522b:".concat(String.valueOf(stats[0])), 28, 50, 0x14);
                    graphics.drawString("\u83b7\u5f97\u91d1\u94b1:".concat(String.valueOf(enemyTable[enemyIndex][10])), 28, 70, 0x14);
                    graphics.drawString("\u83b7\u5f97\u7ecf\u9a8c:".concat(String.valueOf(enemyTable[enemyIndex][9])), 28, 90, 0x14);
                    graphics.setColor(0x00FFFFFF);
                    graphics.drawString("\u7ea7\u522b:".concat(String.valueOf(stats[0])), 28, 51, 0x14);
                    graphics.drawString("\u83b7\u5f97\u91d1\u94b1:".concat(String.valueOf(enemyTable[enemyIndex][10])), 28, 71, 0x14);
                    graphics.drawString("\u83b7\u5f97\u7ecf\u9a8c:".concat(String.valueOf(enemyTable[enemyIndex][9])), 28, 91, 0x14);
                    break;
                case MODE_SEVEN:
                    graphics.setColor(0x0E4A71);
                    graphics.fillRoundRect(22, 21, canvasWidth - 43, 80, 8, 8);
                    graphics.setColor(0);
                    graphics.drawRoundRect(24, 23, canvasWidth - 47, 76, 8, 8);
                    graphics.setColor(0xA0A0A0);
                    graphics.drawRoundRect(23, 22, canvasWidth - 45, 78, 8, 8);
                    graphics.setColor(0xF8F8F8);
                    graphics.drawRoundRect(22, 21, canvasWidth - 43, 80, 8, 8);
                    graphics.setColor(0x505050);
                    graphics.drawRoundRect(21, 20, canvasWidth - 41, 82, 8, 8);
                    graphics.setColor(0);
                    graphics.drawString("\u6e38\u620f\u5931\u8d25", 46, 45, 0x14);
                    graphics.drawString("\u6309\u4efb\u610f\u952e\u9000\u51fa", 35, 65, 0x14);
                    graphics.setColor(0x00FFFFFF);
                    graphics.drawString("\u6e38\u620f\u5931\u8d25", 46, 46, 0x14);
                    graphics.drawString("\u6309\u4efb\u610f\u952e\u9000\u51fa", 35, 66, 0x14);
                    break;
                case MODE_EIGHT:
                    graphics.setColor(0x0E4A71);
                    graphics.fillRoundRect(22, 41, canvasWidth - 43, 80, 8, 8);
                    graphics.setColor(0);
                    graphics.drawRoundRect(24, 43, canvasWidth - 47, 76, 8, 8);
                    graphics.setColor(0xA0A0A0);
                    graphics.drawRoundRect(23, 42, canvasWidth - 45, 78, 8, 8);
                    graphics.setColor(0xF8F8F8);
                    graphics.drawRoundRect(22, 41, canvasWidth - 43, 80, 8, 8);
                    graphics.setColor(0x505050);
                    graphics.drawRoundRect(21, 40, canvasWidth - 41, 82, 8, 8);
                    graphics.setColor(0);
                    graphics.drawString("\u9003\u8dd1\u4e0d\u6210\u529f\uff01", 28, 50, 0x14);
                    graphics.setColor(0x00FFFFFF);
                    graphics.drawString("\u9003\u8dd1\u4e0d\u6210\u529f\uff01", 28, 51, 0x14);
                    break;
                case MODE_NINE:
                    drawBattleRoom(graphics);
                    drawCombatants(graphics, 0);
                    drawBattleHud(graphics, 0);
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            System.out.println("/////////////");
        }
    }
    
    /**
     * Draws the command bar with cursorImage at its left. When showSelection is set, it highlights
     * the command under menuCursor, each 30 px wide, and writes its label above the bar. The item
     * list passes false because the cursor then indexes the inventory.
     */
    public void drawBattleMenu(Graphics graphics, boolean showSelection)
    {
        // Battle menu box.
        graphics.setColor(0x0E4A71);
        graphics.fillRoundRect((canvasWidth - 128) / 2 + 1, canvasHeight - 34, 125, 25, 8, 8);
        graphics.setColor(0);
        graphics.drawRoundRect((canvasWidth - 128) / 2 + 3, canvasHeight - 32, 121, 21, 8, 8);
        graphics.setColor(0xA0A0A0);
        graphics.drawRoundRect((canvasWidth - 128) / 2 + 2, canvasHeight - 33, 123, 23, 8, 8);
        graphics.setColor(0xF8F8F8);
        graphics.drawRoundRect((canvasWidth - 128) / 2 + 1, canvasHeight - 34, 125, 25, 8, 8);
        graphics.setColor(0x505050);
        graphics.drawRoundRect((canvasWidth - 128) / 2 + 0, canvasHeight - 35, 127, 27, 8, 8);
        
        graphics.setColor(0x1A7FD4);
        
        if (showSelection)
        {
            graphics.fillRoundRect((canvasWidth - 128) / 2 + 5 + menuCursor * 30, canvasHeight - 31, 29, 22, 8, 8);
            // On the magic command with MP below stats[14], a literal label string is drawn
            // instead of the table entry.
            if (menuCursor == 1 && stats[3] < stats[14])
            {
                graphics.setColor(0x00FFFFFF);
                graphics.drawString("\u9b54\u6cd5", 10, canvasHeight - 61, 0x14);
            }
            else
            {
                graphics.setColor(0x00FFFFFF);
                graphics.drawString(battleMenuLabels[menuCursor], 10, canvasHeight - 61, 0x14);
            }
        }
        // cursorImage is drawn after the highlight, so its icons sit on top of it.
        graphics.drawImage(cursorImage, (canvasWidth - 128) / 2 + 5, canvasHeight - 30, 0x14);
    }
    //---------------------------------------------------------------------------------------------------------------------
    public void drawHpBar(Graphics graphics, int x, int y, int value, int max)
    {
        // A 40x6 bar with a 38 px fill scaled to value / max: 15 of 30 fills 19 px. max must not
        // be 0, or the division throws.
        graphics.setColor(0x00FFFFFF);
        graphics.fillRect(x, y, 40, 6);
        graphics.setColor(0x00FFFFFF);
        graphics.fillRect(x + 1, y + 1, 38, 4);
        graphics.setColor(0xF80000);
        graphics.fillRect(x + 1, y + 1, value * 38 / max, 4);
    }
    //---------------------------------------------------------------------------------------------------------------------
    public void drawMpBar(Graphics graphics, int x, int y, int value, int max)
    {
        // Same as drawHpBar at 4 px tall; full MP fills all 38 px.
        graphics.setColor(0x00FFFFFF);
        graphics.fillRect(x, y, 40, 4);
        graphics.setColor(0x00FFFFFF);
        graphics.fillRect(x + 1, y + 1, 38, 2);
        graphics.setColor(0x3E3EFC);
        graphics.fillRect(x + 1, y + 1, value * 38 / max, 2);
    }
    // Draws the isometric floor of the battle room.
    public void drawBattleRoom(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        // Sizes the diamond from half the rows plus columns. A 5x6 room gives (11 >> 1) = 5 tiles,
        // so 160 px wide and 75 px high. On the 204 px canvas the vertical offset works out to py
        // + 44, so cell (0, 0) lands at (64, 74).
        int mapW = (roomLayout[roomIndex].length + roomLayout[roomIndex][0].length >> 1) * TILE_WIDTH;
        int mapH = (roomLayout[roomIndex].length + roomLayout[roomIndex][0].length >> 1) * TILE_HEIGHT;
        for (int i = 0; i < roomLayout[roomIndex].length; i++)
        {
            for (int j = 0; j < roomLayout[roomIndex][i].length; j++)
            {
                // Each column steps 16 right and 8 down and each row 16 left and 8 down, the 2:1
                // isometric layout drawWorld also uses.
                int px = (j - i) * 16;
                int py = (j + i) * 8 + 30;
                if (roomLayout[roomIndex][i][j] > 0)
                {
                    graphics.drawImage(tileImages[roomLayout[roomIndex][i][j] - 1], px + (mapW >> 1) - 16, py + (canvasHeight - mapH >> 1) - 20, 0x14);
                }
                else if (roomLayout[roomIndex][i][j] < 0)
                {
                    drawStripRight(graphics, px + (mapW >> 1) - 16, py + (canvasHeight - mapH >> 1) - 20, TILE_WIDTH, TILE_HEIGHT, 0, tileImages[Math.abs(roomLayout[roomIndex][i][j]) - 1]);
                }
            }
        }
    }
    // Draws the map: walls, tiles, roofs and units.
    public void drawWorld(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        // Top walls.
        for (int i = 0; i < topWallIds.length; i++)
        {
            // Top walls run along the row-0 edge. Piece i is one image width right of piece i - 1
            // and half a width lower, with its bottom lifted so its base meets the floor; these
            // pieces are drawn through drawStripRight.
            int sx = 16 - (cameraX - cameraY) * 8 + i * wallImages[topWallIds[i]].getWidth();
            int sy = -(wallImages[topWallIds[i]].getHeight() - wallImages[topWallIds[i]].getWidth() / 2 - 15) - (cameraX + cameraY) * 4 + i * wallImages[topWallIds[i]].getWidth() / 2;
            if (isOnScreen(sx, sy, wallImages[topWallIds[i]].getWidth(), wallImages[topWallIds[i]].getHeight()))
            {
                drawStripRight(graphics, sx, sy, wallImages[topWallIds[i]].getWidth(), wallImages[topWallIds[i]].getHeight(), 0, wallImages[topWallIds[i]]);
            }
        }
        // Bottom walls.
        for (int i = 0; i < bottomWallIds.length; i++)
        {
            // Bottom walls run the other way, one width left per piece, and are drawn as they are.
            int sx = -(wallImages[bottomWallIds[i]].getWidth() - 16) - (cameraX - cameraY) * 8 - i * wallImages[bottomWallIds[i]].getWidth();
            int sy = -(wallImages[bottomWallIds[i]].getHeight() - wallImages[bottomWallIds[i]].getWidth() / 2 - 15) + i * wallImages[bottomWallIds[i]].getWidth() / 2 - (cameraX + cameraY) * 4;
            if (isOnScreen(sx, sy, wallImages[bottomWallIds[i]].getWidth(), wallImages[bottomWallIds[i]].getHeight()))
            {
                graphics.drawImage(wallImages[bottomWallIds[i]], sx, sy, 0x14);
            }
        }
        // Floor tiles.
        for (int i = 0; i < tileMap.length; i++)
        {
            for (int j = 0; j < tileMap[i].length; j++)
            {
                // Cell (row i, column j) projects to ((j - i) * 16, (j + i) * 8), less the camera.
                // With the camera at (0, 0), row 2 column 5 lands at (48, 56).
                int sx = (j - i) * 16 - (cameraX - cameraY) * 8;
                int sy = (j + i) * 8 - (cameraX + cameraY) * 4;
                byte tile = tileMap[i][j];
                // Values 1..30 and 31..60 draw the same tileImages entries, at v - 1 and v - 31;
                // only blockedTiles can tell them apart.
                if (tile > 0 && tile < 31)
                {
                    if (isOnScreen(sx, sy, tileImages[tile - 1].getWidth(), tileImages[tile - 1].getHeight()))
                    {
                        graphics.drawImage(tileImages[tile - 1], sx, sy, 0x14);
                    }
                }
                else if (tile > 30 && tile < 61)
                {
                    if (isOnScreen(sx, sy, tileImages[tile - 31].getWidth(), tileImages[tile - 31].getHeight()))
                    {
                        graphics.drawImage(tileImages[tile - 31], sx, sy, 0x14);
                    }
                }
                else if (tile < 0 && Math.abs(tile) < 31)
                {
                    if (isOnScreen(sx, sy, tileImages[Math.abs(tile) - 1].getWidth(), tileImages[Math.abs(tile) - 1].getHeight()))
                    {
                        // Negative floor values are drawn through drawStripRight with a 30x50
                        // frame, nudged 6 px right.
                        drawStripRight(graphics, sx + 6, sy, 30, 50, 0, tileImages[Math.abs(tile) - 1]);
                    }
                }
                else if (Math.abs(tile) > 30 && Math.abs(tile) < 61
                        && isOnScreen(sx, sy, tileImages[Math.abs(tile) - 31].getWidth(), tileImages[Math.abs(tile) - 31].getHeight()))
                {
                    drawStripRight(graphics, sx, sy, 30, 50, 0, tileImages[Math.abs(tile) - 31]);
                }
            }
        }
        // Tall objects and units, in depth order.
        for (int i = 0; i < tileMap.length; i++)
        {
            for (int j = 0; j < tileMap[i].length; j++)
            {
                int sx = (j - i) * 16 - (cameraX - cameraY) * 8;
                int sy = (j + i) * 8 - (cameraX + cameraY) * 4;
                byte tile = tileMap[i][j];
                // Tall objects are drawn in a second pass, row by row and together with the units,
                // so nearer objects cover farther ones. Values 61..80 use roof image v - 61 with
                // its base 15 px below the cell's top. 81..88 use image v - 72 shifted 16 px left,
                // and 89 and up use image v - 89 placed 8 px lower. Negative values are mirrored.
                if (Math.abs(tile) > 60 && Math.abs(tile) < 81)
                {
                    if (tile > 0)
                    {
                        if (isOnScreen(sx, sy - mapRoofImages[tile - 61].getHeight() + 15, 32, mapRoofImages[tile - 61].getHeight()))
                        {
                            graphics.drawImage(mapRoofImages[tile - 61], sx, sy - mapRoofImages[tile - 61].getHeight() + 15, 0x14);
                        }
                    }
                    else if (isOnScreen(sx, sy - mapRoofImages[Math.abs(tile) - 61].getHeight() + 15, 64, mapRoofImages[Math.abs(tile) - 61].getHeight()))
                    {
                        drawStripLeft(graphics, sx, sy - mapRoofImages[Math.abs(tile) - 61].getHeight() + 15, 32, mapRoofImages[Math.abs(tile) - 61].getHeight(), 0, mapRoofImages[Math.abs(tile) - 61]);
                    }
                }
                else if (Math.abs(tile) > 80 && Math.abs(tile) < 89)
                {
                    if (tile > 0)
                    {
                        if (isOnScreen(sx, sy - mapRoofImages[tile - 72].getHeight() + 15, 64, mapRoofImages[tile - 72].getHeight()))
                        {
                            graphics.drawImage(mapRoofImages[tile - 72], sx - 16, sy - mapRoofImages[tile - 72].getHeight() + 15, 0x14);
                        }
                    }
                    else if (isOnScreen(sx, sy - mapRoofImages[Math.abs(tile) - 72].getHeight() + 15, 64, mapRoofImages[Math.abs(tile) - 72].getHeight()))
                    {
                        drawStripLeft(graphics, sx - 16, sy - mapRoofImages[Math.abs(tile) - 72].getHeight() + 15, mapRoofImages[Math.abs(tile) - 72].getWidth(), mapRoofImages[Math.abs(tile) - 72].getHeight(), 0, mapRoofImages[Math.abs(tile) - 72]);
                    }
                }
                else if (Math.abs(tile) > 88)
                {
                    if (tile > 0)
                    {
                        if (isOnScreen(sx, sy - mapRoofImages[tile - 89].getHeight() + 15 + 8, 32, mapRoofImages[tile - 89].getHeight()))
                        {
                            graphics.drawImage(mapRoofImages[tile - 89], sx, sy - mapRoofImages[tile - 89].getHeight() + 15 + 8, 0x14);
                        }
                    }
                    else if (tile < 0)
                    {
                        drawStripLeft(graphics, sx, sy - mapRoofImages[Math.abs(tile) - 89].getHeight() + 15 + 8, 32, mapRoofImages[Math.abs(tile) - 89].getHeight(), 0, mapRoofImages[Math.abs(tile) - 89]);
                    }
                }
                // A unit is drawn with the cell its half-cell position rounds to: x in [2j - 1, 2j
                // + 1), so x = 5 goes with column 3 and x = 4 with column 2. This slots units
                // between objects in depth order.
                for (int k = 0; k < units.length; k++)
                {
                    if (units[k].state != -1 && units[k].x >= j * 2 - 1 && units[k].x < j * 2 + 1 && units[k].y >= i * 2 - 1 && units[k].y < i * 2 + 1)
                    {
                        drawUnit(graphics, k);
                    }
                }
            }
        }
        // The dialog is drawn last, over the map.
        if (talkTarget != -1)
        {
            drawDialogBox(graphics);
        }
    }
    //---------------------------------------------------------------------------------------------------------------------
    public void drawMenuScreen(Graphics graphics)
    {
        // Paints the pause menu: a full-screen bevelled frame split into a 46 px label column and
        // a content panel, the panel for the current menuState, then the four labels on top. Text
        // is drawn twice, black then white one pixel apart, for a shadow.
        byte start = 0;
        byte row = 0;
        byte rows = 10;
        graphics.setColor(0x0E4A71);
        graphics.fillRoundRect(1, 1, canvasWidth - 3, canvasHeight - 3, 8, 8);
        graphics.setColor(0);
        graphics.drawRoundRect(3, 3, canvasWidth - 7, canvasHeight - 7, 8, 8);
        graphics.drawRoundRect(3, 3, 40, canvasHeight - 7, 8, 8);
        graphics.setColor(0xA0A0A0);
        graphics.drawRoundRect(2, 2, canvasWidth - 5, canvasHeight - 5, 8, 8);
        graphics.drawRoundRect(2, 2, 42, canvasHeight - 5, 8, 8);
        graphics.setColor(0xF8F8F8);
        graphics.drawRoundRect(1, 1, canvasWidth - 3, canvasHeight - 3, 8, 8);
        graphics.drawRoundRect(1, 1, 44, canvasHeight - 3, 8, 8);
        graphics.setColor(0x505050);
        graphics.drawRoundRect(0, 0, canvasWidth - 1, canvasHeight - 1, 8, 8);
        graphics.drawRoundRect(0, 0, 45, canvasHeight - 1, 8, 8);
        graphics.setColor(0);
        graphics.drawRoundRect(46, 3, canvasWidth - 43, canvasHeight - 7, 8, 8);
        graphics.setColor(0xA0A0A0);
        graphics.drawRoundRect(45, 2, canvasWidth - 41, canvasHeight - 5, 8, 8);
        graphics.setColor(0xF8F8F8);
        graphics.drawRoundRect(44, 1, canvasWidth - 39, canvasHeight - 3, 8, 8);
        switch (menuState)
        {
            case MODE_ONE:
                graphics.setColor(0x1A7FD4);
                graphics.fillRoundRect(4, 8 + menuCursor * 18 + 1, 39, 18, 8, 8);
                graphics.drawRect(50, 13, 16, 19);
                graphics.setColor(0x00FFFFFF);
                graphics.fillRect(50, 13, 16, 19);
                drawAnimFrame(graphics, 50, 13, 15, 15, 0, portraitImage);
                drawHpBar(graphics, 85, 11, stats[1], stats[2]);
                drawMpBar(graphics, 85, 19, stats[3], stats[4]);
                drawExpBar(graphics, 85, 25, stats[7], stats[8]);
                graphics.setColor(0);
                graphics.drawString("\u7b49\u7ea7:    " + stats[0], 51, 36, 0x14);
                graphics.setColor(0x00FFFFFF);
                graphics.drawString("\u7b49\u7ea7:    " + stats[0], 50, 35, 0x14);
                graphics.setColor(0xFF6C00);
                graphics.drawString("\u94b1\uff1a".concat(String.valueOf(stats[13])), 50, 57, 0x14);
                graphics.setColor(0x00FFFFFF);
                graphics.drawString("\u94b1\uff1a".concat(String.valueOf(stats[13])), 50, 56, 0x14);
                break;
            case MODE_TWO:
                {
                    byte cursorRow = (byte) menuCursor;
                    // Ten rows per page, clamped to the inventory size; with ten slots the list is
                    // always the single page 0..9.
                    byte page = (byte) (menuCursor / rows * rows);
                    if (cursorRow >= page)
                    {
                        cursorRow -= page;
                        start = page;
                        rows += page;
                        if (rows > inventory.length)
                        {
                            rows = (byte) inventory.length;
                        }
                    }
                    graphics.setColor(0x1A7FD4);
                    graphics.fillRoundRect(50, 8 + cursorRow * 17, 120, 17, 8, 8);
                    while (start < rows)
                    {
                        if (inventory[start] != 0)
                        {
                            for (int i = 0; i < itemTable.length; i++)
                            {
                                if (inventory[start] == itemTable[i][0])
                                {
                                    graphics.setColor(0);
                                    graphics.drawString(itemNames[itemTable[i][3]], 55, row * 17 + 6, 0x14);
                                    graphics.setColor(0x00FFFFFF);
                                    graphics.drawString(itemNames[itemTable[i][3]], 55, row * 17 + 6, 0x14);
                                }
                            }
                        }
                        else
                        {
                            graphics.setColor(0xBDBDBD);
                            graphics.drawString("-----", 55, row * 17 + 6, 0x14);
                        }
                        start++;
                        row++;
                    }
                    break;
                }
            case MODE_THREE:
                graphics.setColor(0x1A7FD4);
                graphics.fillRoundRect(50, 16 + menuCursor * 17, 120, 17, 8, 8);
                graphics.setColor(0);
                graphics.drawString("\u5b58\u6863", 65, 15, 0x14);
                graphics.drawString("\u9000\u51fa", 65, 32, 0x14);
                graphics.setColor(0x00FFFFFF);
                graphics.drawString("\u5b58\u6863", 66, 14, 0x14);
                graphics.drawString("\u9000\u51fa", 66, 31, 0x14);
                break;
            case MODE_FOUR:
                {
                    graphics.setColor(0);
                    graphics.drawRect(50, 13, 16, 19);
                    graphics.setColor(0x00FFFFFF);
                    graphics.fillRect(50, 13, 16, 19);
                    drawAnimFrame(graphics, 50, 13, 16, 16, 0, portraitImage);
                    // Attack and defense here follow battle state 9: the base stat plus the
                    // equipped item's column 2, or 0 when the id is not in itemTable.
                    int attack = 0;
                    for (int i = 0; i < itemTable.length; i++)
                    {
                        if (stats[9] == itemTable[i][0])
                        {
                            attack = stats[5] + itemTable[i][2];
                            break;
                        }
                    }
                    int defense = 0;
                    for (int j = 0; j < itemTable.length; j++)
                    {
                        if (stats[10] == itemTable[j][0])
                        {
                            defense = stats[6] + itemTable[j][2];
                            break;
                        }
                    }
                    graphics.setColor(0);
                    graphics.drawString("\u7ea7\u522b:" + stats[0], 80, 12, 0x14);
                    graphics.drawString("\u751f\u547d:" + stats[1] + "/" + stats[2], 50, 31, 0x14);
                    graphics.drawString("\u9b54\u6cd5:" + stats[3] + "/" + stats[4], 50, 50, 0x14);
                    graphics.drawString("\u7ecf\u9a8c:" + stats[7] + "/" + stats[8], 50, 69, 0x14);
                    graphics.drawString("\u653b\u51fb:" + attack, 50, 88, 0x14);
                    graphics.drawString("\u9632\u5fa1:" + defense, 50, 107, 0x14);
                    for (int i = 0; i < itemTable.length; i++)
                    {
                        if (stats[9] == itemTable[i][0])
                        {
                            graphics.drawString("\u6b66\u5668:" + itemNames[itemTable[i][3]], 50, 128, 0x14);
                        }
                    }
                    for (int i = 0; i < itemTable.length; i++)
                    {
                        if (stats[10] == itemTable[i][0])
                        {
                            graphics.drawString("\u670d\u9970:" + itemNames[itemTable[i][3]], 50, 147, 0x14);
                        }
                    }
                    graphics.setColor(0x00FFFFFF);
                    graphics.drawString("\u7ea7\u522b:" + stats[0], 79, 11, 0x14);
                    graphics.drawString("\u751f\u547d:" + stats[1] + "/" + stats[2], 50, 30, 0x14);
                    graphics.drawString("\u9b54\u6cd5:" + stats[3] + "/" + stats[4], 50, 49, 0x14);
                    graphics.drawString("\u7ecf\u9a8c:" + stats[7] + "/" + stats[8], 50, 68, 0x14);
                    graphics.drawString("\u653b\u51fb:" + attack, 50, 87, 0x14);
                    graphics.drawString("\u9632\u5fa1:" + defense, 50, 106, 0x14);
                    for (int i = 0; i < itemTable.length; i++)
                    {
                        if (stats[9] == itemTable[i][0])
                        {
                            graphics.drawString("\u6b66\u5668:" + itemNames[itemTable[i][3]], 50, 127, 0x14);
                        }
                    }
                    for (int i = 0; i < itemTable.length; i++)
                    {
                        if (stats[10] == itemTable[i][0])
                        {
                            graphics.drawString("\u670d\u9970:" + itemNames[itemTable[i][3]], 50, 146, 0x14);
                        }
                    }
                    break;
                }
            case MODE_FIVE:
                {
                    int color = 0x00FFFFFF;
                    String kind = null;
                    // Every itemTable row has a kind from 1 to 4, so kind is always set before
                    // concat uses it.
                    switch (itemTable[menuSelection[1]][1])
                    {
                        case KIND_WEAPON:
                            kind = "\u653b\u51fb\uff0b";
                            break;
                        case KIND_ARMOR:
                            kind = "\u9632\u5fa1\uff0b";
                            break;
                        case KIND_RESTORE_HP:
                            kind = "\u751f\u547d\uff0b";
                            break;
                        case KIND_RESTORE_MP:
                            kind = "\u9b54\u6cd5\uff0b";
                            break;
                        default:
                            break;
                    }
                    graphics.setColor(0x1A7FD4);
                    graphics.fillRoundRect(50, 66 + menuCursor * 18, 95, 18, 8, 8);
                    graphics.setColor(0);
                    graphics.drawString(itemNames[itemTable[menuSelection[1]][3]], 50, 20, 0x14);
                    graphics.drawString(kind.concat(String.valueOf(itemTable[menuSelection[1]][2])), 50, 39, 0x14);
                    graphics.drawString("\u4f7f\u7528", 50, 65, 0x14);
                    graphics.drawString("\u4e22\u5f03", 50, 82, 0x14);
                    graphics.setColor(0x00FFFFFF);
                    graphics.drawString(itemNames[itemTable[menuSelection[1]][3]], 50, 21, 0x14);
                    graphics.drawString(kind.concat(String.valueOf(itemTable[menuSelection[1]][2])), 50, 40, 0x14);
                    graphics.drawString("\u4e22\u5f03", 50, 83, 0x14);
                    graphics.setColor(color);
                    graphics.drawString("\u4f7f\u7528", 50, 66, 0x14);
                    break;
                }
            case MODE_SIX:
                graphics.setColor(0);
                graphics.drawString("\u5b58\u6863\u6210\u529f\uff01", 65, 15, 0x14);
                graphics.setColor(0x00FFFFFF);
                graphics.drawString("\u5b58\u6863\u6210\u529f\uff01", 66, 14, 0x14);
                break;
            case MODE_SEVEN:
                try
                {
                    byte cursorRow = (byte) menuCursor;
                    // Ten rows per page, 15 px apart, clamped to the ten spell slots.
                    byte page = (byte) (menuCursor / rows * rows);
                    if (cursorRow >= page)
                    {
                        cursorRow -= page;
                        start = page;
                        rows += page;
                        if (rows > magicSlots.length)
                        {
                            rows = (byte) magicSlots.length;
                        }
                    }
                    graphics.setColor(0x914A91);
                    graphics.fillRoundRect(45, 4 + cursorRow * 15, 100, 18, 8, 8);
                    while (start < rows)
                    {
                        if (magicSlots[start] != 0)
                        {
                            for (int i = 0; i < magicTable.length; i++)
                            {
                                if (magicSlots[start] == magicTable[i][0])
                                {
                                    graphics.setColor(0);
                                    graphics.drawString(magicNames[magicTable[i][1]], 51, row * 15 + 5, 0x14);
                                    // White only for spells this menu can cast and the hero can
                                    // pay for; all others are grey.
                                    if (magicTable[i][2] == 1 && stats[3] >= magicTable[i][4])
                                    {
                                        graphics.setColor(0x00FFFFFF);
                                    }
                                    else
                                    {
                                        graphics.setColor(0xBDBDBD);
                                    }
                                    graphics.drawString(magicNames[magicTable[i][1]], 50, row * 15 + 5, 0x14);
                                }
                            }
                        }
                        else
                        {
                            graphics.setColor(0xBDBDBD);
                            graphics.drawString("-----", 80, row * 15 + 10, 0x14);
                        }
                        start++;
                        row++;
                    }
                }
                catch (Exception e)
                {
                    System.out.println("drawMAGIC" + e);
                }
                break;
            case MODE_EIGHT:
                graphics.setColor(0x914A91);
                graphics.fillRoundRect(45, 65 + menuCursor * 18, 95, 15, 8, 8);
                graphics.setColor(0x00FFFFFF);
                graphics.drawString("\u4f7f\u7528", 50, 65, 0x14);
                graphics.drawString("\u53d6\u6d88", 50, 80, 0x14);
                break;
            default:
                break;
        }
        // The four side labels are mainMenuLabels 0..3, matching the menu's cursor rows 0..3.
        for (int i = 0; i < 4; i++)
        {
            graphics.setColor(0);
            graphics.drawString(mainMenuLabels[i], 8, 8 + i * 19, 0x14);
            graphics.setColor(0xF8F8F8);
            graphics.drawString(mainMenuLabels[i], 7, 7 + i * 19, 0x14);
        }
    }
    ///////////////////////////////////////////// DRAW UNIT (MAP) ////////////////////////////////////////////
    public void drawUnit(Graphics graphics, int unitIndex)
    {
        // Places the unit from Unit's screenX and screenY, scaled 8 px and 4 px per step like the
        // camera, and lifted 40 px so its feet sit on the cell. States below the unit's frame
        // count are drawn directly. Higher states are the mirror of state minus that count, so
        // hero state 18, standing toward x + 1, is frame 6 flipped. Large units are moved 20 left
        // and 15 up.
        int px = 1 + units[unitIndex].screenX() * 8;
        int py = -35 + units[unitIndex].screenY() * 4 - 5;
        if (units[unitIndex].state < units[unitIndex].frames.length)
        {
            if (isOnScreen(px, py, units[unitIndex].frameWidth, units[unitIndex].frameHeight))
            {
                if (units[unitIndex].frameWidth == LARGE_SPRITE_WIDTH)
                {
                    px -= 20;
                    py -= 15;
                }
                // A negative sheet index marks a unit that stays put; the sign is dropped for
                // drawing.
                drawAnimFrame(graphics, px, py, units[unitIndex].frameWidth, units[unitIndex].frameHeight, units[unitIndex].state, playerImages[Math.abs(units[unitIndex].info[MODE_ONE])]);
            }
        }
        else
        {
            // Frames past the table are drawn mirrored.
            if (isOnScreen(px, py, units[unitIndex].frameWidth, units[unitIndex].frameHeight))
            {
                drawStripLeft(graphics, px, py, units[unitIndex].frameWidth, units[unitIndex].frameHeight, units[unitIndex].state - units[unitIndex].frames.length, playerImages[Math.abs(units[unitIndex].info[MODE_ONE])]);
            }
        }
    }
    // Draws a small arrow pointing down.
    public void drawArrow(Graphics graphics, int x, int y)
    {
        // Four rows of 7, 5, 3 and 1 pixels form the triangle.
        graphics.drawLine(x, y, x + 6, y);
        graphics.drawLine(x + 1, y + 1, x + 5, y + 1);
        graphics.drawLine(x + 2, y + 2, x + 4, y + 2);
        graphics.drawLine(x + 3, y + 3, x + 3, y + 3);
    }
    ///////////////////////////////////////////// DRAW DIALOG (MAP) ////////////////////////////////////////////
    public void drawDialogBox(Graphics graphics)
    {
        graphics.setColor(0x0E4A71);
        graphics.fillRoundRect(1, canvasHeight - 45, canvasWidth - 3, 42, 8, 8);
        graphics.setColor(0);
        graphics.drawRoundRect(3, canvasHeight - 43, canvasWidth - 7, 38, 8, 8);
        graphics.setColor(0xA0A0A0);
        graphics.drawRoundRect(2, canvasHeight - 44, canvasWidth - 5, 40, 8, 8);
        graphics.setColor(0xF8F8F8);
        graphics.drawRoundRect(1, canvasHeight - 45, canvasWidth - 3, 42, 8, 8);
        graphics.setColor(0x505050);
        graphics.drawRoundRect(0, canvasHeight - 46, canvasWidth - 1, 44, 8, 8);
        
        graphics.setColor(0x00FFFFFF);
        // The byte cast holds only while texts stay under 128 characters, which all of dialogTexts
        // do.
        byte length = (byte) dialogTexts[units[talkTarget].info[MODE_TWO]].length();
        if (textPage + MODE_ONE > textPageCount)
        {
            // Last line of the text.
            graphics.drawString(dialogTexts[units[talkTarget].info[MODE_TWO]].substring(textPage * 10, length), 8, canvasHeight - 41, 0x14);
        }
        else if (textPage + MODE_ONE == textPageCount)
        {
            // Two lines, the second being the last.
            graphics.drawString(dialogTexts[units[talkTarget].info[MODE_TWO]].substring(textPage * 10, textPage * 10 + 10), 8, canvasHeight - 41, 0x14);
            graphics.drawString(dialogTexts[units[talkTarget].info[MODE_TWO]].substring((textPage + MODE_ONE) * 10, length), 8, canvasHeight - 23, 0x14);
        }
        else if (textPage + MODE_ONE < textPageCount)
        {
            graphics.drawString(dialogTexts[units[talkTarget].info[MODE_TWO]].substring(textPage * 10, textPage * 10 + 10), 8, canvasHeight - 41, 0x14);
            graphics.drawString(dialogTexts[units[talkTarget].info[MODE_TWO]].substring((textPage + MODE_ONE) * 10, (textPage + MODE_ONE) * 10 + 10), 8, canvasHeight - 23, 0x14);
            // Blinking arrow showing that more text follows.
            if (animFrame == 0)
            {
                drawArrow(graphics, 80, 200);
            }
            animFrame = (animFrame != 5) ? animFrame + 1 : 0;
        }
    }
    
    ///////////////////////////////////////// SHOP UPDATE //////////////////////////////////////////
    //---------------------------------------------------------------------------------------------------------------------
    public void updateShop()
    {
        // Shop tick with four sub-states: 0 buy or sell, 1 buy list, 2 sell list, 3 bag-full
        // notice. SOFT1 steps back: from 0 it leaves the shop for the screen it came from, without
        // setup, and from 1 or 2 it returns to 0.
        switch (shopSubState)
        {
            case CMD_0:
                if (keyState[CMD_0] == KEY_UP)
                {
                    moveCursorUp(CMD_0);
                    break;
                }
                else if (keyState[CMD_0] == KEY_DOWN)
                {
                    moveCursorDown(MODE_ONE);
                    break;
                }
                else if (keyState[CMD_0] != KEY_SOFT2 && keyState[CMD_0] != KEY_NUM5 && keyState[CMD_0] != KEY_SELECT)
                {
                    if (keyState[CMD_0] == KEY_SOFT1)
                    {
                        nextScreen = -previousScreen;
                    }
                    break;
                }
                if (menuCursor == CMD_0)
                {
                    shopSubState = MODE_ONE;
                    menuCursor = CMD_0;
                }
                else if (menuCursor == MODE_ONE)
                {
                    shopSubState = MODE_TWO;
                    menuCursor = CMD_0;
                }
                break;
            case MODE_ONE:
                if (keyState[CMD_0] == KEY_UP)
                {
                    moveCursorUp(CMD_0);
                    break;
                }
                else if (keyState[CMD_0] == KEY_DOWN)
                {
                    moveCursorDown(shopTable[shopIndex].length - MODE_FOUR);
                    break;
                }
                else if (keyState[CMD_0] != KEY_SOFT2 && keyState[CMD_0] != KEY_NUM5 && keyState[CMD_0] != KEY_SELECT)
                {
                    if (keyState[CMD_0] == KEY_SOFT1)
                    {
                        menuCursor = CMD_0;
                        shopSubState = CMD_0;
                    }
                    break;
                }
                for (int i = 0; i < itemTable.length; i++)
                {
                    // Buying needs enough gold for column 4 times 10. With 50 gold, the item at 20
                    // can be bought twice. When addItem finds no free slot, the gold is kept and
                    // the full-bag notice shows.
                    if (shopTable[shopIndex][menuCursor + MODE_THREE] == itemTable[i][DIR_0] &&
                            stats[13] >= (itemTable[i][4] * 10))
                    {
                        if (addItem(itemTable[i][DIR_0]))
                        {
                            spendGold(itemTable[i][4] * 10);
                        }
                        else
                        {
                            shopSubState = MODE_THREE;
                        }
                    }
                }
                break;
            case MODE_TWO:
                if (keyState[CMD_0] == KEY_UP)
                {
                    moveCursorUp(CMD_0);
                    break;
                }
                else if (keyState[CMD_0] == KEY_DOWN)
                {
                    moveCursorDown(inventory.length - MODE_ONE);
                    break;
                }
                else if (keyState[CMD_0] != KEY_SOFT2 && keyState[CMD_0] != KEY_NUM5 && keyState[CMD_0] != KEY_SELECT)
                {
                    if (keyState[CMD_0] == KEY_SOFT1)
                    {
                        menuCursor = CMD_0;
                        shopSubState = CMD_0;
                    }
                    break;
                }
                if (inventory[menuCursor] != CMD_0)
                {
                    for (int i = 0; i < itemTable.length; i++)
                    {
                        if (inventory[menuCursor] == itemTable[i][CMD_0])
                        {
                            // Selling pays half the price, rounded down by the shift, and empties
                            // the slot; the starting weapon 16 sells for 20.
                            addGold((itemTable[i][4] * 10) >> MODE_ONE);
                            clearSlot(menuCursor);
                        }
                    }
                }
                break;
            case MODE_THREE:
                // Any key returns to the buy list.
                if (keyState[CMD_0] != 0)
                {
                    shopSubState = MODE_ONE;
                }
                break;
            default:
                break;
        }
    }
    ///////////////////////////////////////////// SHOP DRAW ////////////////////////////////////////////
    public void drawShop(Graphics graphics)
    {
        // Paints the shop panel and a gold box, then the view for the sub-state. Buy rows show
        // name and price, grey when the hero cannot afford them, and sell rows show half the
        // price. Both lists page five rows, and the buy list is clamped to the 14 items on sale.
        byte start = 0;
        byte row = 0;
        byte rows = 5;
        graphics.setColor(0x0E4A71);
        graphics.fillRoundRect(12, 21, canvasWidth - 23, 100, 8, 8);
        graphics.setColor(0);
        graphics.drawRoundRect(14, 23, canvasWidth - 27, 96, 8, 8);
        graphics.setColor(0xA0A0A0);
        graphics.drawRoundRect(13, 22, canvasWidth - 25, 98, 8, 8);
        graphics.setColor(0xF8F8F8);
        graphics.drawRoundRect(12, 21, canvasWidth - 23, 100, 8, 8);
        graphics.setColor(0x505050);
        graphics.drawRoundRect(11, 20, canvasWidth - 21, 102, 8, 8);
        graphics.setColor(0x0E4A71);
        graphics.fillRoundRect(61, 136, canvasWidth - 63, 22, 8, 8);
        graphics.setColor(0);
        graphics.drawRoundRect(63, 138, canvasWidth - 67, 18, 8, 8);
        graphics.setColor(0xA0A0A0);
        graphics.drawRoundRect(62, 137, canvasWidth - 65, 20, 8, 8);
        graphics.setColor(0xF8F8F8);
        graphics.drawRoundRect(61, 136, canvasWidth - 63, 22, 8, 8);
        graphics.setColor(0x505050);
        graphics.drawRoundRect(60, 135, canvasWidth - 61, 24, 8, 8);
        graphics.setColor(0);
        graphics.drawString("\u94b1\uff1a".concat(String.valueOf(stats[13])), 66, 138, 0x14);
        graphics.setColor(0x00FFFFFF);
        graphics.drawString("\u94b1\uff1a".concat(String.valueOf(stats[13])), 66, 139, 0x14);
        switch (shopSubState)
        {
            case CMD_0:
                graphics.setColor(0x1A7FD4);
                graphics.fillRoundRect(25, 57 + menuCursor * 18, 75, 18, 8, 8);
                graphics.setColor(0);
                graphics.drawString(dialogTexts[shopTable[shopIndex][2]], 28, 28, 0x14);
                graphics.drawString("\u4e70", 28, 55, 0x14);
                graphics.drawString("\u5356", 28, 73, 0x14);
                graphics.setColor(0x00FFFFFF);
                graphics.drawString(dialogTexts[shopTable[shopIndex][2]], 28, 29, 0x14);
                graphics.drawString("\u4e70", 28, 56, 0x14);
                graphics.drawString("\u5356", 28, 74, 0x14);
                break;
            case MODE_ONE:
                {
                    byte cursorRow = (byte) menuCursor;
                    byte page = (byte) (menuCursor / rows * rows);
                    if (cursorRow >= page)
                    {
                        cursorRow -= page;
                        start = page;
                        rows += page;
                        if (rows > shopTable[shopIndex].length - 3)
                        {
                            rows = (byte) (shopTable[shopIndex].length - 3);
                        }
                    }
                    graphics.setColor(0x1A7FD4);
                    graphics.fillRoundRect(17, 28 + cursorRow * 17, 145, 17, 8, 8);
                    while (start < rows)
                    {
                        for (int i = 0; i < itemTable.length; i++)
                        {
                            if (shopTable[shopIndex][start + 3] == itemTable[i][0])
                            {
                                graphics.setColor(0);
                                graphics.drawString(itemNames[itemTable[i][3]].concat("$".concat(String.valueOf(itemTable[i][4] * 10))), 20, 25 + row * 17, 0x14);
                                if (stats[13] >= itemTable[i][4] * 10)
                                {
                                    graphics.setColor(0x00FFFFFF);
                                }
                                else
                                {
                                    graphics.setColor(0xBDBDBD);
                                }
                                graphics.drawString(itemNames[itemTable[i][3]].concat("$".concat(String.valueOf(itemTable[i][4] * 10))), 20, 26 + row * 17, 0x14);
                            }
                        }
                        start++;
                        row++;
                    }
                    break;
                }
            case MODE_TWO:
                {
                    byte cursorRow = (byte) menuCursor;
                    byte page = (byte) (menuCursor / rows * rows);
                    if (cursorRow >= page)
                    {
                        cursorRow -= page;
                        start = page;
                        rows += page;
                        if (rows > inventory.length)
                        {
                            rows = (byte) inventory.length;
                        }
                    }
                    graphics.setColor(0x1A7FD4);
                    graphics.fillRoundRect(17, 28 + cursorRow * 17, 145, 17, 8, 8);
                    while (start < rows)
                    {
                        if (inventory[start] != 0)
                        {
                            for (int i = 0; i < itemTable.length; i++)
                            {
                                if (inventory[start] == itemTable[i][0])
                                {
                                    graphics.setColor(0);
                                    graphics.drawString(itemNames[itemTable[i][3]].concat("$".concat(String.valueOf(itemTable[i][4] * 10 >> 1))), 20, 25 + row * 17, 0x14);
                                    graphics.setColor(0x00FFFFFF);
                                    graphics.drawString(itemNames[itemTable[i][3]].concat("$".concat(String.valueOf(itemTable[i][4] * 10 >> 1))), 20, 26 + row * 17, 0x14);
                                }
                            }
                        }
                        else
                        {
                            graphics.setColor(0x00FFFFFF);
                            graphics.drawString("-----", 20, 30 + row * 17, 0x14);
                        }
                        start++;
                        row++;
                    }
                    break;
                }
            case MODE_THREE:
                graphics.setColor(0);
                graphics.drawString("\u5305\u6ee1\u4e86", 45, 55, 0x14);
                graphics.setColor(0x00FFFFFF);
                graphics.drawString("\u5305\u6ee1\u4e86", 45, 56, 0x14);
                break;
            default:
                break;
        }
    }
    ///////////////////////////////////////////// INTRO ////////////////////////////////////////////
    public void updateIntro()
    {
        // Steps the two-picture intro. introTimer counts on through both phases: phase 1 runs
        // until it reaches 12 and phase 2 until 17, so the second picture shows for about five
        // ticks before the title. The timer is reset only on leaving.
        if (introRequest != introPhase)
        {
            introPhase = introRequest;
            onIntroChange(introPhase);
        }
        if (introPhase == MODE_ONE)
        {
            if (introTimer < 12)
            {
                introTimer++;
            }
            else
            {
                introRequest = MODE_TWO;
            }
        }
        else if (introPhase == MODE_TWO)
        {
            if (introTimer < 17)
            {
                introTimer++;
            }
            else
            {
                introTimer = CMD_0;
                nextScreen = MODE_TWO;
            }
        }
    }

    /**
     * Entering phase 2 calls loadImages(1) again; with introPhase now 2, it swaps in the second
     * picture.
     */
    public void onIntroChange(int phase)
    {
        switch (phase)
        {
            case 2:
                loadImages(1);
                break;
            default:
                break;
        }
    }

    public void drawIntro(Graphics graphics)
    {
        graphics.setColor(0x00FFFFFF);
        graphics.fillRect(CMD_0, CMD_0, canvasWidth, canvasHeight);
       
        if (introPhase == MODE_ONE)
        {
            // The shift binds after the subtraction, so each offset is half the space left around
            // the picture, which centres it.
            graphics.drawImage(introImage, canvasWidth - introImage.getWidth() >> MODE_ONE, canvasHeight - introImage.getHeight() >> MODE_ONE, 0x14);
        }
        else if (introPhase == MODE_TWO)
        {
            graphics.drawImage(introImage, canvasWidth - introImage.getWidth() >> MODE_ONE, canvasHeight - introImage.getHeight() >> MODE_ONE, 0x14);
        }
    }
    //---------------------------------------------------------------------------------------------------------------------
    public void onTitlePageChange(int shop)
    {
        // Places the cursor for a newly entered title page based on the page being left. Back from
        // About (3) it lands on entry 2 and from Help (4) on entry 3. Leaving the list (1) or the
        // splash (6) starts at 0, which is also the first text page of About and Help. The
        // argument is not read.
        switch (prevTitlePage)
        {
            case 1:
                menuCursor = CMD_0;
                break;
            case MODE_THREE:
                menuCursor = 2;
                break;
            case MODE_FOUR:
                menuCursor = MODE_THREE;
                break;
            case 6:
                menuCursor = CMD_0;
                break;
            default:
                break;
        }
    }
    
    /**
     * Title tick by page: 1 the entry list, 2 loading, which hands over to the map screen, 3 About
     * with two text pages, 4 Help with four, 5 exit, 6 the press-any-key splash. Page changes take
     * effect on the next call.
     */
    public void updateMainMenu()
    {
        if (titlePageRequest != titlePage)
        {
            prevTitlePage = titlePage;
            titlePage = titlePageRequest;
            onTitlePageChange(titlePage);
        }
        switch (titlePage)
        {
            case MODE_ONE:
                if (keyState[CMD_0] == KEY_UP)
                {
                    moveCursorUp(CMD_0);
                }
                else if (keyState[CMD_0] == KEY_DOWN)
                {
                    moveCursorDown(4);
                }
                else if (keyState[CMD_0] == KEY_SOFT2 || keyState[CMD_0] == KEY_NUM5 || keyState[CMD_0] == KEY_SELECT)
                {
                    // New game.
                    if (menuCursor == CMD_0)
                    {
                        currentMap = CMD_0;
                        // Starting hero: level 1, 22 of 22 HP, 15 of 15 MP, attack 20, defense 11,
                        // 0 of 28 experience, weapon 16, armor 1, 50 gold and stats[14] 5.
                        setStats(1, 22, 22, 15, 15, 20, 11, 0, 28, 16, 1, 0, 0, 50, 5);
                        // levelRewards[0] is spell 1, so the new hero starts knowing it.
                        addMagic(levelRewards[stats[DIR_0] - MODE_ONE]);
                        for (int i = 0; i < inventory.length; i++)
                        {
                            inventory[i] = CMD_0;
                        }
                        addItem(2);
                        // pendingMap 2 differs from currentMap 0, so the first map tick enters map
                        // 2 at cell (5, 10) with state 12.
                        pendingMap = MODE_TWO;
                        startX = 5;
                        startY = 10;
                        startDir = 12;
                        stage = MODE_ONE;
                        titlePageRequest = MODE_TWO;
                    }
                    // Load the saved game.
                    else if (menuCursor == MODE_ONE)
                    {
                        // When the load fails the list stays up.
                        if (loadGame())
                        {
                            titlePageRequest = MODE_TWO;
                        }
                    }
                    // About.
                    else if (menuCursor == MODE_TWO)
                    {
                        titlePageRequest = MODE_THREE;
                    }
                    // Help.
                    else if (menuCursor == MODE_THREE)
                    {
                        titlePageRequest = MODE_FOUR;
                    }
                    // Exit.
                    else if (menuCursor == MODE_FOUR)
                    {
                        titlePageRequest = 5;
                    }
                }
                // The fire cursor cycles three frames, 0..2.
                if (animFrame < MODE_TWO)
                {
                    animFrame = animFrame + MODE_ONE;
                }
                else
                {
                    animFrame = CMD_0;
                }
                // Slides the selected entry out one step per tick up to 5 and pulls the others
                // back toward 0, so a cursor move animates over five ticks.
                if (menuOffsets[menuCursor] < 5)
                {
                    menuOffsets[menuCursor]++;
                }
                for (int i = 0; i < 5; i++)
                {
                    if (menuCursor != i && menuOffsets[i] > CMD_0)
                    {
                        menuOffsets[i]--;
                    }
                }
                break;
            case MODE_TWO:
                // The loading page lasts one tick; screen 7's setup then loads the map art.
                nextScreen = MODE_SEVEN;
                break;
            case MODE_THREE:
                if (keyState[CMD_0] == KEY_UP)
                {
                    moveCursorUp(CMD_0);
                    break;
                }
                else if (keyState[CMD_0] == KEY_DOWN)
                {
                    moveCursorDown(MODE_ONE);
                    break;
                }
                else if (keyState[CMD_0] == KEY_SOFT1)
                {
                    titlePageRequest = MODE_ONE;
                }
                break;
            case MODE_FOUR:
                if (keyState[CMD_0] == KEY_UP)
                {
                    moveCursorUp(CMD_0);
                    break;
                }
                else if (keyState[CMD_0] == KEY_DOWN)
                {
                    moveCursorDown(MODE_FOUR - MODE_ONE);
                    break;
                }
                else if (keyState[CMD_0] == KEY_SOFT1)
                {
                    titlePageRequest = MODE_ONE;
                }
                break;
            // Exit the game.
            case 5:
                // Repaints stop before exitGame is called.
                repaintEnabled = false;
                ZalleVia.getInstance().exitGame();
                break;
            case 6:
                // Any key leaves the splash for the entry list.
                if (keyState[CMD_0] != 0)
                {
                    titlePageRequest = MODE_ONE;
                }
                break;
            default:
                break;
        }
    }
    
    // Horizontally scrolling background with the title centred.
    public void drawScrollBackground(Graphics graphics)
    {
        graphics.setColor(CMD_0);
        graphics.fillRect(CMD_0, CMD_0, canvasWidth, canvasHeight);
        // Moves the band 3 px left on each paint. Once it has moved a full width past the left
        // edge, it jumps right by that width; two copies side by side keep the strip filled.
        if (scrollX + menuBgImages[MODE_ONE].getWidth() < CMD_0)
        {
            scrollX += menuBgImages[MODE_ONE].getWidth();
        }
        else
        {
            scrollX -= MODE_THREE;
        }
        graphics.drawImage(menuBgImages[MODE_ONE], scrollX, CMD_0, 0x14);
        graphics.drawImage(menuBgImages[MODE_ONE], scrollX + menuBgImages[MODE_ONE].getWidth(), CMD_0, 0x14);
        graphics.drawImage(menuBgImages[CMD_0], canvasWidth - menuBgImages[CMD_0].getWidth() >> MODE_ONE, CMD_0, 0x14);
    }
    
    /**
     * Paints the title page chosen by titlePage. The blink counters for these pages advance here,
     * during paint.
     */
    public void drawMenuPages(Graphics graphics)
    {
        switch (titlePage)
        {
            case MODE_ONE:
                {
                    drawScrollBackground(graphics);
                    // The load entry turns grey when there is no saved game.
                    int color = 0x00FFFFFF;
                    try
                    {
                        // Opening without creating fails when there is no save, which greys the
                        // load entry. The check runs on every paint of page 1.
                        RecordStore.openRecordStore("is.dat", false).closeRecordStore();
                    }
                    catch (RecordStoreException e)
                    {
                        color = 0xBDBDBD;
                    }
                    for (int i = 6; i < 11; i++)
                    {
                        graphics.setColor(0x00FFFFFF);
                        if (i == 7)
                        {
                            graphics.setColor(color);
                        }
                        // Entry i - 6 sits 30 px below the one before and slides right 14 px per
                        // menuOffsets step.
                        graphics.drawImage(menuImage, 15 - menuImage.getWidth() + menuOffsets[i - 6] * 14, (i - 6) * 30 + 40, 0x14);
                        graphics.drawString(mainMenuLabels[i], 30 - menuImage.getWidth() + menuOffsets[i - 6] * 14, (i - 6) * 30 + 45 - 2, 0x14);
                    }
                    // The fire cursor follows the selected entry's slide.
                    drawAnimFrame(graphics, 3 + menuOffsets[menuCursor] * 14, menuCursor * 30 + 33, 10, 17, animFrame, fireImage);
                    break;   
                }
            case MODE_TWO:
                graphics.setColor(0x0E4A71);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                graphics.setColor(0);
                graphics.drawString("\u52a0\u8f7d\u4e2d", 65, 73, 0x14);
                graphics.setColor(0x00FFFFFF);
                graphics.drawString("\u52a0\u8f7d\u4e2d", 65, 74, 0x14);
                graphics.setColor(0x00FFFFFF);
                graphics.drawRect(0, 0, canvasWidth - 2, canvasHeight - 2);
                graphics.setColor(0x00F00000);
                break;
            case MODE_THREE:
                graphics.setColor(0x520853);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight - 8);
                graphics.setColor(0x00FFFFFF);
                graphics.drawRect(1, 1, canvasWidth - 3, canvasHeight - 5);
                graphics.setColor(0x00FFFFFF);
                // About text in two pages chosen by menuCursor 0..1; the blinking arrow on the
                // first page marks that more follows.
                if (menuCursor == CMD_0)
                {
                    graphics.drawString("\u793a\u4f8b:\u91cd\u8fd4\u6076\u9b54\u57ce2\u8bc5\u5492", 10, 2, 0x14);
                    graphics.drawString("\u53d1\u884c:\u793a\u4f8b\u4ee3\u7406\u53d1\u884c", 10, 22, 0x14);
                    graphics.drawString("\u53d1\u884c\u5546\u7f51\u7ad9: ", 10, 42, 0x14);
                    graphics.drawString("http://publisher.example", 10, 62, 0x14);
                    graphics.drawString("\u5236\u4f5c:\u6837\u672c\u5de5\u4f5c\u5ba4", 10, 82, 0x14);
                    graphics.drawString("www.developer.example", 10, 102, 0x14);
                    graphics.drawString("\u76d1  \u5236\uff1a\u674e  \u56db", 10, 122, 0x14);
                    graphics.drawString("\u7b56  \u5212\uff1a\u738b\u4e94,\u8d75\u516d", 10, 142, 0x14);
                    graphics.drawString("\u7a0b  \u5e8f\uff1a\u5b59\u4e03", 10, 162, 0x14);
                    if (animFrame == 0)
                    {
                        drawArrow(graphics, 90, 190);  
                    }
                    animFrame = (animFrame != 5) ? animFrame + 1 : 0;
                }
                else
                {
                    graphics.drawString("\u7f8e  \u5de5\uff1a\u8d75\u516d,\u5468\u516b", 10, 2, 0x14);
                    graphics.drawString("\u68c0  \u6d4b\uff1a\u94b1\u4e5d  \u90d1\u5341", 10, 22, 0x14);
                    graphics.drawString("\u79fb  \u690d\uff1a\u51af\u4e00", 10, 42, 0x14);
                    graphics.drawString("\u793a\u4f8b\u7684\u5ba2\u670d\u7535\u8bdd:", 10, 62, 0x14);
                    graphics.drawString("000-00000000", 10, 82, 0x14);
                }
                break;
            case MODE_FOUR:
                graphics.setColor(0x520853);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                graphics.setColor(0x00FFFFFF);
                graphics.drawRect(1, 1, canvasWidth - 3, canvasHeight - 5);
                graphics.setColor(0x00FFFFFF);
                // Help text in four pages chosen by menuCursor 0..3; pages 0..2 show the blinking
                // arrow.
                if (menuCursor == CMD_0)
                {
                    graphics.drawString("\u4ecb\u7ecd", 3, 2, 0x14);
                    graphics.drawString("\u5438\u8840\u9b3c\u5fb7\u62c9\u53e4\u5728\u88ab\u82f1\u96c4", 5, 22, 0x14);
                    graphics.drawString("\u6d88\u706d\u540e,\u4e16\u4e0a\u53c8\u518d\u5ea6\u6062\u590d", 5, 42, 0x14);
                    graphics.drawString("\u4e86\u77ed\u6682\u7684\u5b81\u9759.\u76f4\u5230\u6709\u4e00", 5, 62, 0x14);
                    graphics.drawString("\u5929,\u51e0\u540d\u5916\u6765\u7684\u6d41\u6d6a\u8005\u7684", 5, 82, 0x14);
                    graphics.drawString("\u5c38\u4f53\u51fa\u73b0\u5728\u6751\u5e84\u4e1c\u8fb9\u7684", 5, 102, 0x14);
                    graphics.drawString("\u8352\u91ce\u4e0a.\u6b7b\u4eba\u5728\u8fd9\u91cc\u662f\u5f88", 5, 122, 0x14);
                    graphics.drawString("\u5e73\u5e38\u7684\u4e8b,\u4f46\u662f\u4ed6\u4eec\u7684\u5c38", 5, 142, 0x14);
                    graphics.drawString("\u4f53\u5f15\u8d77\u4e86\u82f1\u96c4\u7684\u540e\u88d4\u8d1d", 5, 162, 0x14);
                    if (animFrame == 0)
                    {
                        drawArrow(graphics, 90, 190);
                    }
                    animFrame = (animFrame != 5) ? animFrame + 1 : 0;
                }
                else if (menuCursor == MODE_ONE)
                {
                    graphics.drawString("\u5c14\u8499\u591a\u7684\u6ce8\u610f,\u56e0\u4e3a\u4ed6\u4eec", 5, 2, 0x14);
                    graphics.drawString("\u7684\u6b7b\u6cd5\u5f88\u4e00\u81f4,\u90fd\u662f\u6d51\u8eab", 5, 22, 0x14);
                    graphics.drawString("\u7684\u8840\u88ab\u5438\u5e72,\u8116\u5b50\u4e0a\u6709\u4e00", 5, 42, 0x14);
                    graphics.drawString("\u4e2a\u7259\u5370.\u8d1d\u5c14\u8499\u591a\u6709\u4e00\u79cd", 5, 62, 0x14);
                    graphics.drawString("\u4e0d\u7965\u7684\u9884\u611f,\u4e3a\u4e86\u4fdd\u9669\u8d77", 5, 82, 0x14);
                    graphics.drawString("\u89c1,\u4ed6\u51b3\u5b9a\u518d\u6b21\u524d\u5f80\u8352\u91ce", 5, 102, 0x14);
                    graphics.drawString("\u4e2d\u7684\u90a3\u5ea7\u5df2\u7ecf\u5e9f\u5f03\u4e86\u51e0", 5, 122, 0x14);
                    graphics.drawString("\u767e\u5e74\u7684\u9634\u68ee\u7684\u5e84\u56ed.", 5, 142, 0x14);
                    graphics.drawString("\u6e38\u620f\u89c4\u5219", 3, 162, 0x14);
                    if (animFrame == 0)
                    {
                        drawArrow(graphics, 90, 190);
                    }
                    animFrame = (animFrame != 5) ? animFrame + 1 : 0;
                }
                else if (menuCursor == MODE_TWO)
                {
                    graphics.drawString("\u73a9\u5bb6\u5728\u6bcf\u4e00\u5c42\u4e2d\u5bfb\u627e\u901a", 5, 2, 0x14);
                    graphics.drawString("\u5f80\u4e0a\u4e00\u5c42\u7684\u68af\u5b50,\u5e76\u4e0d\u65ad", 5, 22, 0x14);
                    graphics.drawString("\u6253\u602a\u63d0\u5347\u7ea7\u522b,\u4e00\u4e9b\u5c4b\u5b50", 5, 42, 0x14);
                    graphics.drawString("\u91cc\u4f1a\u6709\u5546\u4eba\u53ef\u4ee5\u4e70\u5230\u7269", 5, 62, 0x14);
                    graphics.drawString("\u54c1.", 5, 82, 0x14);
                    graphics.drawString("\u64cd\u4f5c", 5, 102, 0x14);
                    graphics.drawString("1,3,7,9\u952e\u63a7\u5236\u4eba\u7269,5\u952e\u5bf9", 5, 122, 0x14);
                    graphics.drawString("\u8bdd,\u53f3\u8f6f\u952e\u4e3a\u786e\u5b9a\u952e\u6e38\u620f", 5, 142, 0x14);
                    graphics.drawString("\u4e2d\u53f3\u8f6f\u952e\u5f39\u51fa\u4fe1\u606f\u83dc\u5355", 5, 162, 0x14);
                    if (animFrame == 0)
                    {
                        drawArrow(graphics, 90, 190);
                    }
                    animFrame = (animFrame != 5) ? animFrame + 1 : 0;
                }
                else if (menuCursor == MODE_THREE)
                {
                    graphics.drawString("\u548c\u786e\u5b9a,\u5de6\u8f6f\u952e\u4e3a\u8fd4\u56de\u952e.", 5, 2, 0x14);
                    graphics.drawString("000-00000000", 3, 22, 0x14);
                    graphics.drawString("\u5ba2\u670d\u7535\u8bdd:", 5, 42, 0x14);
                    graphics.drawString("\u5ba2\u670dEmail:", 5, 62, 0x14);
                    graphics.drawString("support@publisher.example", 5, 82, 0x14);
                }
                break;
            case 6:
                drawScrollBackground(graphics);
                // Splash page: the band, the splash image, and a prompt that shows on one paint in
                // six.
                graphics.drawImage(menuBgImages[5], canvasWidth - menuBgImages[5].getWidth() >> MODE_ONE, 60, 0x14);
                if (animFrame == 0)
                {
                    graphics.setColor(0x00FFFFFF);
                    graphics.drawString("\u6309\u4efb\u610f\u952e\u8fdb\u5165", 53, 180, 0x14);
                }
                animFrame = (animFrame != 5) ? animFrame + 1 : 0;
                break;
            default:
                break;
        }
    }
    ///////////////////////////////////////////// ANIM FRAME ANIMATIONS ////////////////////////////////////////////
    public void drawAnimFrame(Graphics graphics, int x, int y, int width, int height, int frame, Image image)
    {
        // Draws one frame from a sheet laid out left to right and top to bottom, by clipping to
        // the frame box and shifting the sheet. With 30 px frames on a 120 px sheet, frame 6 is
        // column 2, row 1, so a sheet of 50 px tall frames is drawn at (x - 60, y - 50). The clip
        // is reset to the full canvas afterwards.
        int columns = image.getWidth() / width;
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - frame % columns * width, y - frame / columns * height, 0x14);
        graphics.setClip(CMD_0, CMD_0, canvasWidth, canvasHeight);
    }
    //---------------------------------------------------------------------------------------------------------------------
    public void drawSpriteFrame(Graphics graphics, int x, int y, int width, int height, int frame, Image image)
    {
        // The frame is drawn flipped horizontally.
        try
        {
            // Uses Sprite's TRANS_MIRROR; setImage with a frame size splits the image into frames
            // in the same order as drawAnimFrame.
            spriteLayer.setTransform(Sprite.TRANS_MIRROR);
            spriteLayer.setImage(image, width, height);
            spriteLayer.setFrame(frame);
            spriteLayer.setPosition(x, y);
            spriteLayer.paint(graphics);
        }
        catch (Exception e)
        {
            System.out.println("Error_Wall" + e);
        }
    }
    // Draws the frame mirrored horizontally, column by column.
    public void drawStripLeft(Graphics graphics, int x, int y, int width, int height, int frame, Image image)
    {
        // Columns and base offsets are worked out as in drawAnimFrame.
        int columns = image.getWidth() / width;
        int baseX = x - frame % columns * width;
        int baseY = y - frame / columns * height;
        graphics.setClip(x, y, width, height);
        // Draws one 1 px column per pass: column i of the frame lands at x + width - 1 - i,
        // because the sheet is placed at baseX + width - 2i - 1. A 35 px frame takes 35 draws.
        for (int i = 0; i < width; i++)
        {
            graphics.setClip(x + width - i - MODE_ONE, y, MODE_ONE, height);
            graphics.drawImage(image, baseX + width - i * MODE_TWO - MODE_ONE, baseY, 0x14);
        }
        graphics.setClip(CMD_0, CMD_0, canvasWidth, canvasHeight);
    }
    //---------------------------------------------------------------------------------------------------------------------
    public void drawStripRight(Graphics graphics, int x, int y, int width, int height, int frame, Image image)
    {
        // Mirrors the frame column by column with the same steps as drawStripLeft.
        int columns = image.getWidth() / width;
        int baseX = x - frame % columns * width;
        int baseY = y - frame / columns * height;
        graphics.setClip(x, y, width, height);
        for (int i = 0; i < width; i++)
        {
            graphics.setClip(x + width - i - MODE_ONE, y, MODE_ONE, height);
            graphics.drawImage(image, baseX + width - i * MODE_TWO - MODE_ONE, baseY, 0x14);
        }
        graphics.setClip(CMD_0, CMD_0, canvasWidth, canvasHeight);
    }
    
    /**
     * True when the box touches the canvas, edges included; the drawing code uses it to skip
     * pieces that are off screen.
     */
    public boolean isOnScreen(int x, int y, int width, int height)
    {
        if (x + width >= CMD_0 && x <= canvasWidth && y + height >= CMD_0 && y <= canvasHeight)
        {
            return true;
        }
        return false;
    }
    //---------------------------------------------------------------------------------------------------------------------
    public boolean isNearby(int x1, int y1, int x2, int y2)
    {
        // Treats both positions as 2x2 half-cell boxes and reports overlap, which is true when
        // they differ by at most 1 on each axis. (10, 20) and (11, 21) are nearby; (10, 20) and
        // (12, 20) are not.
        int left;
        int right;
        if (x1 < x2)
        {
            left = x1;
            right = x2 + MODE_TWO;
        }
        else
        {
            left = x2;
            right = x1 + MODE_TWO;
        }
        int top;
        int bottom;
        if (y1 < y2)
        {
            top = y1;
            bottom = y2 + MODE_TWO;
        }
        else
        {
            top = y2;
            bottom = y1 + MODE_TWO;
        }
        if (right - left < MODE_FOUR && bottom - top < MODE_FOUR)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Reads record 1 of is.dat in saveGame's order: fifteen int stats, ten inventory bytes, start
     * cell x and y as ints, then facing, previous screen, map and stage as bytes. Any failure
     * returns false, and a failure partway leaves the values read so far in place.
     */
    public boolean loadGame()
    {
        try
        {
            saveStore = RecordStore.openRecordStore("is.dat", false);
            if (saveStore == null)
            {
                return false;
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(saveStore.getRecord(1));
            DataInputStream input = new DataInputStream(stream);
            for (int i = 0; i < stats.length; i++)
            {
                stats[i] = input.readInt(); 
            }
            for (int i = 0; i < inventory.length; i++)
            {
                inventory[i] = input.readByte();
            }
            startX = input.readInt();
            startY = input.readInt();
            startDir = input.readByte();
            previousScreen = input.readByte();
            pendingMap = input.readByte();
            stage = input.readByte();
            stream.close();
            input.close();
            saveStore.closeRecordStore();
            // Spells are not stored, so they are rebuilt from levelRewards up to the saved level:
            // level 5 gives spells 1, 2 and 3.
            for (int i = 0; i < stats[DIR_0]; i++)
            {
                if (i < levelRewards.length && levelRewards[i] != CMD_0)
                {
                    addMagic(levelRewards[i]);
                }
            }
            return true;
        }
        catch (Exception e)
        {
            System.err.println("E: " + e);
            return false;
        }
    }
    
    /**
     * Writes the hero record to record 1 of is.dat, creating the store and the record on the first
     * save. Returns false on any failure.
     */
    public boolean saveGame()
    {
        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            for (int i = 0; i < stats.length; i++)
            {
                output.writeInt(stats[i]);
            }
            for (int i = 0; i < inventory.length; i++)
            {
                output.writeByte(inventory[i]);
            }
            // The half-cell position is halved to a cell, so an odd position rounds down. The
            // current state is saved as the facing to restore.
            output.writeInt(units[CMD_0].x / MODE_TWO);
            output.writeInt(units[CMD_0].y / MODE_TWO);
            output.writeByte(units[CMD_0].state);
            output.writeByte(previousScreen);
            output.writeByte(pendingMap);
            output.writeByte(stage);
            byte[] data = stream.toByteArray();
            stream.close();
            output.close();
            // Opening with create set makes the store on first use; an empty store gets its first
            // record, which is record 1.
            saveStore = RecordStore.openRecordStore("is.dat", true);
            if (saveStore.getNumRecords() == 0)
            {
                saveStore.addRecord(data, CMD_0, data.length);
            }
            else
            {
                saveStore.setRecord(1, data, CMD_0, data.length);
            }
            saveStore.closeRecordStore();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    /**
     * Pause screen with a label at the bottom left; updateGame resumes on SOFT1.
     */
    public void drawPaused(Graphics graphics)
    {
        graphics.setColor(0x0E4A71);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        graphics.setColor(0x00FFFFFF);
        graphics.drawRect(1, 1, canvasWidth - 3, canvasHeight - 3);
        graphics.setColor(0x00FFFFFF);
        graphics.drawString("\u6e38\u620f\u6682\u505c\u4e2d", 30, 40, 0x14);
        graphics.drawString("\u7ee7\u7eed", 5, canvasHeight - 25, 0x14);
    }

    /**
     * Game loop: latch keys, update, paint synchronously, then wait, so one tick takes 50 ms plus
     * the update and paint time.
     */
    public void run()
    {
        Thread thread = Thread.currentThread();
        // The loop ends as soon as gameThread refers to another thread or to null.
        while (thread == gameThread)
        {
            shiftKeys();
            updateGame();
            if (repaintEnabled)
            {
                repaint();
                serviceRepaints();
            }
            try
            {
                // Object.wait needs the monitor, hence the synchronized block. wait(50) returns
                // after 50 ms unless the thread is notified first.
                synchronized (this)
                {
                    wait(50L);
                }
            }
            catch (InterruptedException e)
            {
                System.err.println("RunErr: " + e);
            }
        }
    }
}
