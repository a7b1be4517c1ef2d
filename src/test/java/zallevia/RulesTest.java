/*
 * Sets rules up directly instead of playing through them: battles are started by writing
 * enemyIndex and nextScreen, stats and bags are written in place, and GameCanvas methods such as
 * addExp, useItem, isBlocked and loadMap are called directly. Each test then checks the numbers
 * that the jobs in JobsTest depend on, such as damage floors, flee rules, spell costs, level-up
 * stats and the order of blocking checks.
 */
package zallevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** The rules that the jobs rest on, set up directly. */
public class RulesTest extends GameHarness
{
    /** Starts a battle against enemyTable row as the map does, and shows its command bar. */
    static void battle(int row)
    {
        set("enemyIndex", row);
        set("nextScreen", 4);
        tick();
    }

    /** Ticks until the battle is back on its command bar. */
    static void untilCommandBar()
    {
        // i == 0 forces at least one tick even if battleState is already 1; the loop gives up
        // after 40 ticks, and then the assert fails.
        for (int i = 0; i < 40 && (i == 0 || num("battleState") != 1); i++)
        {
            tick();
        }
        assertEquals(1, num("battleState"));
    }

    @Test
    public void damageFloorsAreTwoForTheHeroAndOneForTheEnemy()
    {
        newGame(false);
        battle(0);
        stats()[5] = 0;
        stats()[6] = 30;
        press('5');
        untilCommandBar();
        // With attack 0 the hero still deals 2 (30 to 28), and with defense 30 the enemy still
        // deals 1 (22 to 21).
        assertEquals(28, num("enemyHp"));
        assertEquals(21, stats()[1]);
    }

    @Test
    public void fleeingIsRefusedByStoryBossesAndDefeatWipesTheCharacter()
    {
        newGame(false);
        set("random", new Random()
        {
            // nextInt always returns 0, so every roll made through it is the same.
            public int nextInt()
            {
                return 0;
            }
        });
        battle(0);
        for (int i = 0; i < 3; i++)
        {
            // Three RIGHT presses move the cursor to flee; fleeing from row 0 sets nextScreen to
            // -7.
            press(RIGHT);
        }
        press('5');
        assertEquals(-7, num("nextScreen"));
        battle(3);
        for (int i = 0; i < 3; i++)
        {
            press(RIGHT);
        }
        press('5');
        tick();
        // Row 3 refuses flight with panel state 8, and '0' lets the enemy's turn take 12 HP.
        assertEquals(8, num("battleState"));
        assertEquals(0x0E4A71, pixel(140, 110));
        press('0');
        untilCommandBar();
        assertEquals(22 - 12, stats()[1]);
        for (int i = 0; i < 3; i++)
        {
            // Three LEFT presses bring the cursor back to attack, and the attack leads to defeat,
            // state 7, which sends the game to the title with level and bag cleared.
            press(LEFT);
        }
        press('5');
        ticks(5);
        assertEquals(7, num("battleState"));
        press('0');
        tick();
        assertEquals(2, num("currentScreen"));
        assertEquals(0, stats()[0]);
        assertEquals(0, ((byte[]) get("inventory"))[0]);
    }

    @Test
    public void spellsHurtOrHealByTheSpellCastAndItemsUseTheTurn()
    {
        newGame(false);
        // Clearing the slots first means only spells 1 and 2 are known, in that order.
        Arrays.fill((byte[]) get("magicSlots"), (byte) 0);
        game.addMagic((byte) 1);
        game.addMagic((byte) 2);
        stats()[3] = 100;
        battle(0);
        press(RIGHT);
        press('5');
        tick();
        press(DOWN);
        press('5');
        tick();
        // The second spell shows 18 hits, takes 15 of the enemy's 30 HP and costs 30 of 100 MP.
        assertEquals(18, num("hitCount"));
        untilCommandBar();
        assertEquals(15, num("enemyHp"));
        assertEquals(70, stats()[3]);
        stats()[1] = 5;
        // The first spell heals instead: enemy HP stays at 15, MP drops by 15, and HP ends at 22 -
        // 7 after the enemy's hit.
        press('5');
        tick();
        press('5');
        untilCommandBar();
        assertEquals(15, num("enemyHp"));
        assertEquals(22 - 7, stats()[1]);
        assertEquals(55, stats()[3]);
        press(RIGHT);
        press('5');
        tick();
        press('5');
        // Using an item sets nextBattleState to 3, so it takes the hero's turn, and it empties the
        // bag slot.
        assertEquals(3, num("nextBattleState"));
        assertEquals(0, ((byte[]) get("inventory"))[0]);
    }

    @Test
    public void levelUpsRaiseStatsAndTeachSpellsAtThreeFiveAndSeven()
    {
        newGame(false);
        Arrays.fill((byte[]) get("magicSlots"), (byte) 0);
        game.addExp(30);
        // 30 exp gives level 2 with these first nine stats.
        assertArrayEquals(new int[] {2, 28, 28, 20, 20, 21, 12, 2, 58}, Arrays.copyOf(stats(), 9));
        game.addExp(10000);
        assertEquals(9, stats()[0]);
        // Reaching level 9 teaches spells 2, 3 and 4 at levels 3, 5 and 7, into the first free
        // slots.
        assertArrayEquals(new byte[] {2, 3, 4, 0, 0, 0, 0, 0, 0, 0}, (byte[]) get("magicSlots"));
        game.addExp(1000000);
        // Levels go past 10, so there is no cap there.
        assertTrue(stats()[0] > 10);
    }

    @Test
    public void useItemSwapsEquipmentAndCapsPotions()
    {
        newGame(false);
        byte[] inventory = (byte[]) get("inventory");
        inventory[1] = 6;
        inventory[2] = 7;
        inventory[3] = 3;
        stats()[3] = 10;
        assertTrue(game.useItem(1));
        assertTrue(game.useItem(2));
        assertTrue(game.useItem(3));
        assertFalse(game.useItem(4));
        // Items 6 and 7 become the equipment in stats 9 and 10, and the old equipment, 16 and 1,
        // goes into their bag slots.
        assertEquals(6, stats()[9]);
        assertEquals(7, stats()[10]);
        assertArrayEquals(new byte[] {2, 16, 1, 0, 0}, Arrays.copyOf(inventory, 5));
        // The potion raises MP from 10 only to 15, the maximum, and its slot empties; slot 4 is
        // empty, so useItem(4) returns false.
        assertEquals(15, stats()[3]);
    }

    @Test
    public void isBlockedChecksBoundsThenUnitsThenExitsThenTiles()
    {
        newGame(true);
        // x -1 and 35 are outside the map, while 11 is free.
        assertTrue(game.isBlocked(0, -1, 20));
        assertTrue(game.isBlocked(0, 35, 20));
        assertFalse(game.isBlocked(0, 11, 20));

        Unit merchant = unit(1, 0);
        // Walking into the merchant blocks without starting anything, so nextScreen stays 7.
        assertTrue(game.isBlocked(0, merchant.x + 1, merchant.y));
        assertEquals(7, num("nextScreen"));
        Unit enemy = unit(2, 1);
        enemy.setPos(34, 16);
        // The enemy at 34 blocks the hero stepping to 33 and starts a battle with its info[2] as
        // enemyIndex, while pendingMap stays 2 because units are checked before exits.
        assertTrue(game.isBlocked(0, 33, 16));
        assertEquals(4, num("nextScreen"));
        assertEquals(1, num("enemyIndex"));
        assertEquals(2, num("pendingMap"));
        set("nextScreen", 7);
        enemy.setPos(hero().x + 2, hero().y);
        // An enemy that moves into the hero also starts the battle and becomes activeUnit.
        assertTrue(game.isBlocked(unitSlot(enemy), hero().x + 1, hero().y));
        assertEquals(4, num("nextScreen"));
        assertEquals(unitSlot(enemy), num("activeUnit"));

        // Only the hero, unit 0, triggers the exit at (33, 16); it sets map 3 with its start point
        // and facing.
        assertTrue(game.isBlocked(unitSlot(enemy), 33, 16));
        assertEquals(2, num("pendingMap"));
        assertTrue(game.isBlocked(0, 33, 16));
        assertEquals(3, num("pendingMap"));
        assertEquals(2, num("startX"));
        assertEquals(6, num("startY"));
        assertEquals(18, num("startDir"));

        // Tiles block the remaining points.
        assertTrue(game.isBlocked(0, 32, 16));
        assertTrue(game.isBlocked(0, 20, 24));
        assertTrue(game.isBlocked(0, 16, 6));
    }

    @Test
    public void shopRefusesShortGoldAndShowsTheFullBag()
    {
        newGame(false);
        stepBeside(unit(1, 0));
        press('5');
        press('5');
        tick();
        press('5');
        // Eight DOWN presses move to an item that costs more than 50 gold; the purchase is
        // refused, and the grey text shows it.
        for (int i = 0; i < 8; i++)
        {
            press(DOWN);
        }
        press('5');
        assertEquals(50, stats()[13]);
        assertEquals(0, ((byte[]) get("inventory"))[1]);
        assertTrue(shows(20, 77, 150, 90, 0xBDBDBD));
        Arrays.fill((byte[]) get("inventory"), (byte) 1);
        for (int i = 0; i < 8; i++)
        {
            press(UP);
        }
        press('5');
        // With every slot filled, buying opens the full-bag panel, state 3, without taking gold;
        // '0' closes it.
        assertEquals(3, num("shopSubState"));
        assertEquals(50, stats()[13]);
        press('0');
        assertEquals(1, num("shopSubState"));
    }

    @Test
    public void storyBossVictoryRewardsOnceAndRemovesNoMapUnit()
    {
        newGame(true);
        stats()[5] = 200;
        stats()[1] = 999;
        stats()[2] = 999;
        // A large stats[8] keeps the boss reward from being used up by a level-up, so exp can be
        // compared by adding 200.
        stats()[8] = 100000;
        Unit enemy = unit(2, 0);
        // Calling isBlocked on the enemy's own position starts that battle directly.
        assertTrue(game.isBlocked(0, enemy.x, enemy.y));
        tick();
        winBattle();
        // The next map entry fills the freed slot with a roaming monster again.
        game.spawnMonsters();
        boolean[] roaming = new boolean[units().length];
        for (int i = 1; i < roaming.length; i++)
        {
            roaming[i] = units()[i].info[0] == 2 && units()[i].state != -1;
        }
        int exp = stats()[7];
        int gold = stats()[13];
        stepBeside(unit(1, 4));
        press('5');
        press('5');
        tick();
        winBattle();
        assertEquals(exp + 200, stats()[7]);
        assertEquals(gold + 200, stats()[13]);
        for (int i = 1; i < roaming.length; i++)
        {
            // Every slot that held a roaming monster before the boss fight still holds a live
            // unit.
            assertTrue(!roaming[i] || units()[i].state != -1);
        }
        assertTrue(hero().state != -1);
    }

    @Test
    public void mapTwoGateStaysOpenFromStageTwoOn()
    {
        newGame(false);
        for (int stage = 1; stage <= 5; stage++)
        {
            set("stage", stage);
            game.loadMap(2);
            byte[][] tiles = (byte[][]) get("tileMap");
            // Stage 1 keeps both gate tiles at 4, and every later stage opens them to 2.
            assertEquals(stage == 1 ? 4 : 2, tiles[8][16]);
            assertEquals(stage == 1 ? 4 : 2, tiles[9][16]);
        }
    }
}
