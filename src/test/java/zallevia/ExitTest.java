/*
 * Picks the exit entry on the title list and checks that the restarted game thread ends,
 * gameThread is cleared and the host no longer has this MIDlet as its current one.
 */
package zallevia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 13, in a JVM of its own since it ends the MIDlet. */
public class ExitTest extends GameHarness
{
    @Test
    public void exitEntryStopsTheLoopAndDestroysTheMidlet() throws Exception
    {
        title();
        // Four DOWN presses move the title cursor from its first entry to the exit entry.
        for (int i = 0; i < 4; i++)
        {
            press(DOWN);
        }
        game.startThread();
        // Kept in a local because exiting clears game.gameThread, and the thread still has to be
        // joined.
        Thread loop = game.gameThread;
        game.keyPressed('5');
        game.keyReleased('5');
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertNull(game.gameThread);
        assertNotSame(ZalleVia.getInstance(), MIDletBridge.getCurrentMIDlet());
    }
}
