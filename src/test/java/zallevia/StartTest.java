/*
 * Ticks the game from the very first frame, so that the intro screen, phase 1's red image, phase
 * 2's blue image and then the brown splash on title page 6 are seen in order. The loops wait on
 * introPhase and currentScreen instead of counting ticks.
 */
package zallevia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1, in a JVM of its own so that the intro is seen from its first tick. */
public class StartTest extends GameHarness
{
    @Test
    public void introShowsBothImagesThenTheSplash()
    {
        tick();
        assertEquals(1, num("currentScreen"));
        assertEquals(1, num("introPhase"));
        assertEquals(0xC83C3C, pixel(88, 102));
        while (num("introPhase") == 1)
        {
            tick();
        }
        // One more tick paints the second image after the phase changes.
        tick();
        assertEquals(0x3C3CC8, pixel(88, 102));
        while (num("currentScreen") == 1)
        {
            tick();
        }
        assertEquals(6, num("titlePage"));
        assertEquals(0x965A28, pixel(88, 100));
    }
}
