/*
 * Checks that the continue entry is greyed and does nothing with no save, then plays a game,
 * changes level, gold and stage, saves from the field menu, quits to the title and continues. It
 * checks that the record store exists and that the map, position, facing, stats, bag and spells
 * come back from it. The test needs an empty record store, so it runs in its own JVM.
 */
package zallevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 11, in a JVM of its own so that it starts with no save. */
public class SaveTest extends GameHarness
{
    @Test
    public void saveThenContinueRestoresTheCharacter()
    {
        title();
        press(DOWN);
        ticks(5);
        // Continue is drawn grey, and picking it leaves the title on page 1.
        assertTrue(shows(15, 73, 60, 88, 0xBDBDBD));
        press('5');
        tick();
        assertEquals(1, num("titlePage"));
        assertEquals(2, num("currentScreen"));

        newGame(false);
        // One tick turns and four move, so the saved x is 14.
        hold('9', 5);
        tick();
        stats()[0] = 5;
        stats()[13] = 77;
        set("stage", 3);
        press(SOFT2);
        tick();
        for (int i = 0; i < 3; i++)
        {
            press(DOWN);
        }
        press('5');
        tick();
        press('5');
        tick();
        // Three DOWN presses reach the save entry; menuState 6 follows the save, which writes the
        // is.dat record store.
        assertEquals(6, num("menuState"));
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("is.dat"));
        press('0');
        tick();
        press(DOWN);
        press('5');
        tick();
        assertEquals(2, num("currentScreen"));
        // After quitting, level 0 shows the character was wiped, so the values below can only come
        // from the save.
        assertEquals(0, stats()[0]);

        // Cleared so that the spells checked below come from the save.
        Arrays.fill((byte[]) get("magicSlots"), (byte) 0);
        press(DOWN);
        ticks(5);
        assertFalse(shows(15, 73, 60, 88, 0xBDBDBD));
        press('5');
        ticks(3);
        assertEquals(7, num("currentScreen"));
        assertEquals(2, num("currentMap"));
        assertEquals(14, hero().x);
        assertEquals(20, hero().y);
        assertEquals(18, hero().state);
        assertEquals(5, stats()[0]);
        assertEquals(77, stats()[13]);
        assertEquals(3, num("stage"));
        assertEquals(2, ((byte[]) get("inventory"))[0]);
        assertArrayEquals(new byte[] {1, 2, 3, 0, 0, 0, 0, 0, 0, 0}, (byte[]) get("magicSlots"));
    }
}
