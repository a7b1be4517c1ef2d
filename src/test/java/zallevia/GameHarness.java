/*
 * Runs the real MIDlet once per test JVM under MicroEmulator's headless host and then stops its
 * game thread, so that each test drives the game one tick at a time through tick. Tests read and
 * write private GameCanvas fields by name through reflection. Helpers such as title, newGame and
 * winBattle bring the game into a known state by pressing keys, and screen receives every paint so
 * that tests can check pixel colours.
 */
package zallevia;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless mode, stops its game
 * thread, and then makes each tick itself with the calls that run() makes.
 */
public abstract class GameHarness
{
    /**
     * Negative codes for the soft keys and the arrows; digit keys are passed as their characters,
     * such as '5' and '9'.
     */
    static final int SOFT1 = -6, SOFT2 = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static GameCanvas game;
    static Image screen;

    @BeforeClass
    public static void startHost() throws Exception
    {
        // game is static, so the host starts only for the first test class in a JVM.
        if (game != null)
        {
            return;
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "zallevia.ZalleVia"});
        // Polls up to 1000 times with a 5 ms sleep, about five seconds, until the display shows
        // the GameCanvas.
        for (int i = 0; i < 1000 && game == null; i++)
        {
            if (ZalleVia.getInstance() != null && Display.getDisplay(ZalleVia.getInstance()).getCurrent() instanceof GameCanvas)
            {
                game = (GameCanvas) Display.getDisplay(ZalleVia.getInstance()).getCurrent();
            }
            Thread.sleep(5);
        }
        // Clearing gameThread ends run(), and the join makes sure no background tick races the
        // ticks that tests make themselves.
        Thread loop = game.gameThread;
        game.gameThread = null;
        loop.join();
        // Off-screen 176 by 204 image that tick paints into, so that pixel can read what the
        // player would see.
        screen = Image.createImage(176, 204);
    }

    static void tick()
    {
        // Same order as a tick of run(): key states shift first, then the update, then the paint.
        game.shiftKeys();
        game.updateGame();
        game.paint(screen.getGraphics());
    }

    static void ticks(int count)
    {
        for (int i = 0; i < count; i++)
        {
            tick();
        }
    }

    /** One press and release, then one tick. */
    static void press(int key)
    {
        game.keyPressed(key);
        game.keyReleased(key);
        tick();
    }

    /** Holds the key for the given number of ticks. */
    static void hold(int key, int count)
    {
        game.keyPressed(key);
        ticks(count);
        game.keyReleased(key);
    }

    static int pixel(int x, int y)
    {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** Whether any pixel of the box from (x0, y0) to (x1, y1) has the colour. */
    static boolean shows(int x0, int y0, int x1, int y1, int colour)
    {
        // Both corners are inclusive.
        for (int x = x0; x <= x1; x++)
        {
            for (int y = y0; y <= y1; y++)
            {
                if (pixel(x, y) == colour)
                {
                    return true;
                }
            }
        }
        return false;
    }

    static Field field(String name)
    {
        try
        {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }
        catch (NoSuchFieldException e)
        {
            throw new RuntimeException(e);
        }
    }

    static Object get(String name)
    {
        try
        {
            return field(name).get(game);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }

    static int num(String name)
    {
        // Reads byte, short and int fields alike through Number.
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value)
    {
        try
        {
            field(name).set(game, value);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }

    static int[] stats()
    {
        return (int[]) get("stats");
    }

    static Unit[] units()
    {
        return (Unit[]) get("units");
    }

    static Unit hero()
    {
        return units()[0];
    }

    /** The first live map unit whose info[0] and info[2] match, or null. */
    static Unit unit(int kind, int index)
    {
        // Starts at 1 because slot 0 is the hero.
        for (int i = 1; i < units().length; i++)
        {
            if (units()[i].state != -1 && units()[i].info[0] == kind && units()[i].info[2] == index)
            {
                return units()[i];
            }
        }
        return null;
    }

    /** From any screen back to the title list, the way system exit leaves it. */
    static void title()
    {
        set("random", new Random(7));
        // Any screen other than 2 is reset and sent to screen 2 with one tick.
        if (num("currentScreen") != 2)
        {
            game.resetGame();
            set("nextScreen", 2);
            tick();
        }
        // Page 6 is the splash that StartTest reaches after the intro, and '0' leaves it.
        if (num("titlePage") == 6)
        {
            press('0');
        }
        set("titlePageRequest", 1);
        tick();
    }

    /** Title, then start, then the first map tick; the roaming enemies are taken off the map. */
    static void newGame(boolean keepEnemies)
    {
        title();
        set("menuCursor", 0);
        press('5');
        ticks(2);
        if (!keepEnemies)
        {
            clearEnemies();
        }
    }

    /** Takes the roaming enemies off the map. */
    static void clearEnemies()
    {
        for (int i = 1; i < units().length; i++)
        {
            if (units()[i].info[0] == 2)
            {
                // Freeing the slot is enough to take the unit off the map; its other fields stay
                // as they were.
                units()[i].state = -1;
            }
        }
    }

    static int unitSlot(Unit unit)
    {
        for (int i = 0; i < units().length; i++)
        {
            if (units()[i] == unit)
            {
                return i;
            }
        }
        return -1;
    }

    /** Puts the hero standing just east of the unit, facing it. */
    static void stepBeside(Unit unit)
    {
        // Two half-cells east is one cell beside the unit.
        hero().setPos(unit.x + 2, unit.y);
        hero().state = 0;
        unit.timer = 1;
    }

    /** Attacks until the victory panel shows, then leaves it. */
    static void winBattle()
    {
        // '5' picks attack on the command bar and the extra tick lets the turn play out; the loop
        // relies on the hero winning, since it has no exit of its own.
        while (num("battleState") != 6)
        {
            press('5');
            tick();
        }
        // The tick after the victory panel, then '0' and a tick, return to the map.
        tick();
        press('0');
        tick();
    }
}
