/*
 * Plays each job from the title through the harness, pressing keys and ticking, then checks game
 * fields read by reflection and pixels of the last paint. The order of presses in each test
 * follows the screens the game moves through, so a change to a menu layout or to a screen number
 * shows up here first.
 */
package zallevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of shared/JOBS.md, each played from the title. */
public class JobsTest extends GameHarness
{
    @Test
    public void titlePagesListAboutAndHelp()
    {
        title();
        ticks(5);
        byte[] offsets = (byte[]) get("menuOffsets");
        // The highlighted entry is drawn at offset 5 and the others at 0, so the offset follows
        // the cursor.
        assertEquals(5, offsets[0]);
        press(DOWN);
        press(DOWN);
        ticks(5);
        assertEquals(2, num("menuCursor"));
        assertEquals(0, offsets[0]);
        assertEquals(5, offsets[2]);
        // Orange pixel at the third entry, which is where the cursor now is.
        assertEquals(0xFF8C00, pixel(75, 95));
        press('5');
        tick();
        assertEquals(3, num("titlePage"));
        press(DOWN);
        press(DOWN);
        assertEquals(1, num("menuCursor"));
        // SOFT1 goes back to page 1 with the cursor on the entry that opened the page.
        press(SOFT1);
        tick();
        assertEquals(1, num("titlePage"));
        assertEquals(2, num("menuCursor"));
        press(DOWN);
        press('5');
        tick();
        assertEquals(4, num("titlePage"));
        for (int i = 0; i < 5; i++)
        {
            press(DOWN);
        }
        // Five DOWN presses leave the cursor on 3.
        assertEquals(3, num("menuCursor"));
        press(SOFT1);
        tick();
        assertEquals(1, num("titlePage"));
        assertEquals(3, num("menuCursor"));
    }

    @Test
    public void newGameEntersMapTwoWithTheStartingCharacter()
    {
        title();
        press('5');
        tick();
        assertEquals(2, num("titlePage"));
        ticks(2);
        assertEquals(7, num("currentScreen"));
        assertEquals(2, num("currentMap"));
        // Starting point (10, 20) in half-cells.
        assertEquals(10, hero().x);
        assertEquals(20, hero().y);
        int[] stats = stats();
        assertEquals(1, stats[0]);
        assertEquals(22, stats[1]);
        assertEquals(22, stats[2]);
        assertEquals(15, stats[3]);
        assertEquals(15, stats[4]);
        assertEquals(20, stats[5]);
        assertEquals(11, stats[6]);
        assertEquals(16, stats[9]);
        assertEquals(1, stats[10]);
        assertEquals(50, stats[13]);
        assertEquals(2, ((byte[]) get("inventory"))[0]);
        assertEquals(0, ((byte[]) get("inventory"))[1]);
        assertEquals(1, ((byte[]) get("magicSlots"))[0]);
        assertEquals(1, num("stage"));
        assertEquals(0xFF0000, pixel(91, 5));
        assertEquals(0x0000FF, pixel(91, 10));
    }

    @Test
    public void heroTurnsThenWalksAndTheCameraFollows()
    {
        newGame(false);
        Unit merchant = unit(1, 0);
        Unit servant = unit(1, 5);
        // One number per position; this works because both coordinates stay below 100.
        int servantAt = servant.x + servant.y * 100;
        // One tick of '9' only turns the hero to state 18; x stays at 10.
        hold('9', 1);
        assertEquals(18, hero().state);
        assertEquals(10, hero().x);
        // After the turn, every held tick moves one half-cell, so four ticks take x from 10 to 14,
        // and the camera follows to -4.
        hold('9', 4);
        assertEquals(14, hero().x);
        assertEquals(22, hero().state);
        assertEquals(-4, GameCanvas.cameraX);
        tick();
        assertEquals(18, hero().state);
        assertEquals(0x2878E6, pixel(96, 90));
        // Thirty more ticks move x only to 30, so the walk stops there; the merchant stays at 2
        // while the servant has moved.
        hold('9', 30);
        assertEquals(30, hero().x);
        assertEquals(2, merchant.x);
        assertNotEquals(servantAt, servant.x + servant.y * 100);
    }

    @Test
    public void exitTriggerLoadsTheNextMap()
    {
        newGame(false);
        set("stage", 2);
        set("currentMap", 0);
        tick();
        unit(1, 6).state = -1;
        clearEnemies();
        hold('9', 25);
        hold('3', 3);
        // The hero was facing east, so the first of the three '3' ticks turns and the other two
        // move y from 20 to 18.
        assertEquals(18, hero().y);
        hold('9', 4);
        tick();
        assertEquals(3, num("currentMap"));
        // Map 3 entry point, given in RulesTest as startX 2 and startY 6, which shows up here as 4
        // and 12.
        assertEquals(4, hero().x);
        assertEquals(12, hero().y);
        assertEquals(18, hero().state);
        assertEquals(16, unit(1, 4).x);
        assertEquals(53, unit(1, 4).frameWidth);
    }

    @Test
    public void talkingPagesTheTextTwoLinesAtATime()
    {
        newGame(false);
        Unit servant = unit(1, 5);
        stepBeside(servant);
        press('5');
        // talkTarget holds the units slot of the servant, and the servant's state changes to 6.
        assertEquals(unitSlot(servant), num("talkTarget"));
        assertEquals(6, servant.state);
        assertEquals(4, num("textPageCount"));
        assertEquals(0x0E4A71, pixel(5, 180));
        int arrows = 0;
        for (int i = 0; i < 6; i++)
        {
            tick();
            // The white pixel below the text box is seen in only one of six ticks.
            arrows += pixel(83, 200) == 0xFFFFFF ? 1 : 0;
        }
        assertEquals(1, arrows);
        // Each '5' moves on two lines, so textPage goes 2 then 4, and the press after page 4 of 4
        // ends the talk.
        press('5');
        assertEquals(2, num("textPage"));
        press('5');
        assertEquals(4, num("textPage"));
        press('5');
        assertEquals(-1, num("talkTarget"));
        assertEquals(7, num("currentScreen"));
    }

    @Test
    public void merchantShopBuysSellsAndLeavesTheMapAsItWas()
    {
        newGame(false);
        Unit merchant = unit(1, 0);
        stepBeside(merchant);
        // The first '5' opens the talk and the second, for a unit with info[4] set, opens the
        // shop.
        press('5');
        press('5');
        tick();
        assertEquals(5, num("currentScreen"));
        int heroX = hero().x;
        press('5');
        press('5');
        // Buying costs 20 of the 50 gold and puts item 2 into bag slot 1.
        assertEquals(30, stats()[13]);
        assertEquals(2, ((byte[]) get("inventory"))[1]);
        press(SOFT1);
        press(DOWN);
        press('5');
        assertEquals(2, num("shopSubState"));
        press('5');
        // Selling the item in slot 0 gives back 10 gold and empties that slot.
        assertEquals(40, stats()[13]);
        assertEquals(0, ((byte[]) get("inventory"))[0]);
        press(SOFT1);
        press(SOFT1);
        tick();
        assertEquals(7, num("currentScreen"));
        assertSame(merchant, unit(1, 0));
        // The hero is where it was before the shop, and the merchant is the same object, so the
        // map was left as it was.
        assertEquals(heroX, hero().x);
    }

    @Test
    public void touchingAMonsterStartsABattleWonByAttacks()
    {
        newGame(true);
        Unit enemy = unit(2, 0);
        // The enemy is one cell east of the hero, so the first of two '9' ticks turns and the
        // second walks into it.
        enemy.setPos(hero().x + 2, hero().y);
        enemy.state = 6;
        enemy.timer = 1;
        hold('9', 2);
        tick();
        assertEquals(4, num("currentScreen"));
        assertEquals(30, num("enemyHp"));
        press('5');
        ticks(4);
        // One attack takes 10 of the enemy's 30 HP, and its answer brings the hero from 22 to 15.
        assertEquals(20, num("enemyHp"));
        assertEquals(15, stats()[1]);
        for (int i = 0; i < 2; i++)
        {
            press('5');
            ticks(4);
        }
        assertEquals(6, num("battleState"));
        assertEquals(15, stats()[7]);
        // Three hits end the battle, giving 15 exp, and gold rises from 50 to 70.
        assertEquals(70, stats()[13]);
        assertEquals(0x0E4A71, pixel(140, 110));
        press('0');
        tick();
        assertEquals(7, num("currentScreen"));
        assertEquals(-1, enemy.state);
    }

    @Test
    public void storyBossesOpenTheGateAndEndTheGame()
    {
        newGame(false);
        // Attack 200 and 999 HP make sure every battle is won with one attack.
        stats()[5] = 200;
        stats()[1] = 999;
        stats()[2] = 999;
        stepBeside(unit(1, 4));
        press('5');
        press('5');
        assertEquals(2, num("stage"));
        tick();
        // Talking to unit(1, 4) advances stage to 2, and the next tick starts the battle against
        // enemyTable id -101.
        assertEquals(-101, enemyId());
        winBattle();
        assertEquals(7, num("currentScreen"));
        // After that win, the gate tile at [8][16] has changed to 2, and unit(1, 6) has info[2] 6.
        assertEquals(2, ((byte[][]) get("tileMap"))[8][16]);
        assertEquals(6, unit(1, 6).info[2]);
        hero().setPos(30, 18);
        hold('9', 4);
        tick();
        assertEquals(3, num("currentMap"));
        for (int boss = -102; boss >= -104; boss--)
        {
            Unit unit = unit(1, 4);
            // The boss unit moves 4 half-cells west for each boss: x is 16 for -102, 12 for -103
            // and 8 for -104.
            assertEquals(16 + 4 * (boss + 102), unit.x);
            stepBeside(unit);
            press('5');
            press('5');
            tick();
            assertEquals(boss, enemyId());
            if (boss != -104)
            {
                winBattle();
            }
        }
        // The last boss is beaten by one more attack, and three ticks bring screen 6; '0' goes
        // from there to the title.
        press('5');
        ticks(3);
        assertEquals(6, num("currentScreen"));
        press('0');
        tick();
        assertEquals(2, num("currentScreen"));
    }

    @Test
    public void fieldMenuShowsStatusUsesItemsAndCastsHeal()
    {
        newGame(false);
        int heroX = hero().x;
        // Dropping HP to 1 makes the heal from the item and from the spell visible.
        stats()[1] = 1;
        press(SOFT2);
        tick();
        assertEquals(3, num("currentScreen"));
        assertEquals(1, num("menuState"));
        press('5');
        tick();
        assertEquals(4, num("menuState"));
        press(SOFT1);
        tick();
        press(DOWN);
        press('5');
        tick();
        assertEquals(2, num("menuState"));
        press('5');
        tick();
        assertEquals(5, num("menuState"));
        press('5');
        tick();
        // The item in slot 0 raises HP from 1 to 21 and is used up.
        assertEquals(21, stats()[1]);
        assertEquals(0, ((byte[]) get("inventory"))[0]);
        press(SOFT1);
        tick();
        press(DOWN);
        press('5');
        tick();
        assertEquals(7, num("menuState"));
        press('5');
        tick();
        assertEquals(8, num("menuState"));
        press('5');
        tick();
        // Heal brings HP to 22, the maximum, and takes all 15 MP.
        assertEquals(22, stats()[1]);
        assertEquals(0, stats()[3]);
        press('5');
        tick();
        assertEquals(7, num("menuState"));
        press(SOFT1);
        tick();
        press(SOFT1);
        tick();
        assertEquals(7, num("currentScreen"));
        // The map is left as it was, since the menu does not move the hero.
        assertEquals(heroX, hero().x);
    }

    @Test
    public void hiddenGameShowsThePausePageUntilSoft1() throws Exception
    {
        title();
        // Hiding the canvas on the title leaves running true.
        game.hideNotify();
        assertTrue((Boolean) get("running"));
        newGame(false);
        // Pausing through the host shows the pause page, and held keys do not move the hero.
        MIDletBridge.getMIDletAccess(ZalleVia.getInstance()).pauseApp();
        tick();
        assertEquals(0x0E4A71, pixel(88, 100));
        hold('9', 3);
        assertEquals(10, hero().x);
        MIDletBridge.getMIDletAccess(ZalleVia.getInstance()).startApp();
        // Two round trips through callSerially let the display events from startApp finish before
        // the next tick.
        for (int i = 0; i < 2; i++)
        {
            CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(ZalleVia.getInstance()).callSerially(done::countDown);
            done.await();
        }
        tick();
        assertFalse((Boolean) get("running"));
        press(SOFT1);
        hold('9', 3);
        // Only SOFT1 resumes play; then three ticks turn once and move twice, taking x from 10 to
        // 12.
        assertEquals(12, hero().x);
    }

    static int enemyId()
    {
        // Column 0 of the current enemyTable row, negative for the story bosses checked above.
        return ((short[][]) get("enemyTable"))[num("enemyIndex")][0];
    }
}
