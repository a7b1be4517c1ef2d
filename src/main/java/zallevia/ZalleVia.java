/*
 * Starts the game for the MIDP host: startApp builds the GameCanvas once and puts it on the
 * display, pauseApp forwards to the canvas's hideNotify, and destroyApp or exitGame stop the
 * canvas loop; the static instance lets the canvas and tests reach the MIDlet.
 */
package zallevia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It creates the one GameCanvas and hands the host's pause and
 * destroy calls on to it.
 */
public class ZalleVia extends MIDlet
{
    /**
     * Set in the constructor, so getInstance returns null until the host has created the MIDlet.
     */
    private static ZalleVia instance;
    private GameCanvas canvas;

    public ZalleVia()
    {
        instance = this;
    }

    public static ZalleVia getInstance()
    {
        return instance;
    }

    protected void startApp()
    {
        // The host calls startApp again on resume; the same canvas is shown again.
        if (canvas == null)
        {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional)
    {
        // Clearing gameThread ends the loop in GameCanvas.run().
        canvas.gameThread = null;
    }

    public void exitGame()
    {
        // The loop is stopped before notifyDestroyed tells the host the MIDlet is gone.
        destroyApp(true);
        notifyDestroyed();
    }
}
