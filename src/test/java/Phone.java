import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs QcsMIDlet headless in MicroEmulator, as the phone does, and drives its GameCanvas by the
 * key codes the game reads. One host serves the whole test run; start() launches the MIDlet anew.
 */
final class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int PAUSED = 1234567;

    static GameCanvas game;
    private static boolean hostStarted;

    interface Check
    {
        boolean ok() throws Exception;
    }

    /** Quits a running MIDlet, launches it again and returns the states it passed on its way to the menu. */
    static List<Integer> start() throws Exception
    {
        if (game != null && MIDletBridge.getCurrentMIDlet() == game.midlet)
        {
            final Object old = game.midlet;
            set(game, "quit", true);
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != old);
        }
        game = null;
        if (!hostStarted)
        {
            hostStarted = true;
            new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "--logCallLocation", "false", "QcsMIDlet"})).start();
        } else
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        long end = System.currentTimeMillis() + 30000;
        List<Integer> states = new ArrayList<Integer>();
        while (game == null || game.state != 60)
        {
            if (System.currentTimeMillis() > end)
                fail("the MIDlet did not reach the menu; states " + states);
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (game == null && midlet instanceof QcsMIDlet && Display.getDisplay((QcsMIDlet) midlet).getCurrent() instanceof GameCanvas)
                game = (GameCanvas) Display.getDisplay((QcsMIDlet) midlet).getCurrent();
            if (game != null && (states.isEmpty() || states.get(states.size() - 1) != game.state))
                states.add(game.state);
            Thread.yield();
        }
        if (states.get(states.size() - 1) != 60)
            states.add(60);
        return states;
    }

    /** The main menu of a running MIDlet, started anew when it is elsewhere. */
    static GameCanvas menu() throws Exception
    {
        if (game == null || MIDletBridge.getCurrentMIDlet() != game.midlet || game.state != 60 || (Integer) get(game, "subState") != 0)
            start();
        return game;
    }

    /** Moves the menu to item index (0 START .. 5 EXIT) and selects it. */
    static void choose(int index) throws Exception
    {
        menu();
        for (int i = 0; i < 6 && (Integer) get(game, "menuIndex") != index; i++)
            press(RIGHT);
        press(SELECT);
    }

    /** A first round on the given difficulty, started from the menu through the settings screen. */
    static ShooterScreen newGame(int difficulty) throws Exception
    {
        choose(0);
        press(DOWN);
        for (int i = 0; i < 2 && game.difficulty != difficulty; i++)
            press(game.difficulty < difficulty ? RIGHT : LEFT);
        press(LEFT_SOFT);
        waitFor(() -> game.state == 300);
        return game.logic;
    }

    /** Leaves a round through the soft key bar. */
    static void leaveGame() throws Exception
    {
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        waitFor(() -> game.state == 60);
    }

    /** One press: held until the game loop has handled it and ended its frame, then released. */
    static void press(int key) throws Exception
    {
        waitFor(() -> (Integer) get(game, "inputCooldown") == 0);
        Thread loop = (Thread) get(game, "gameThread");
        game.keyPressed(key);
        waitFor(() -> !(Boolean) get(game, "keyPending") && (loop.getState() == Thread.State.TIMED_WAITING || !loop.isAlive()));
        game.keyReleased(key);
    }

    /** Hides a running round the way the phone does (hideNotify) and waits for its frame to end. */
    static void pause() throws Exception
    {
        waitFor(() -> game.state == 300);
        game.hideNotify();
        Thread.sleep(200);
        if (game.state != PAUSED)
            fail("round not paused: state " + game.state);
    }

    static void resume()
    {
        game.showNotify();
    }

    static void waitFor(Check check) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok())
        {
            if (System.currentTimeMillis() > end)
                fail("timed out in state " + (game == null ? "-" : String.valueOf(game.state)));
            Thread.sleep(1);
        }
    }

    /** What one paint of the current screen shows. */
    static Image paint()
    {
        Image image = Image.createImage(176, 208);
        game.paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static byte[] record(int id) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("QCS", false);
        try
        {
            return store.getRecord(id);
        } finally
        {
            store.closeRecordStore();
        }
    }

    static void writeRecord(int id, byte[] data) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("QCS", false);
        store.setRecord(id, data, 0, data.length);
        store.closeRecordStore();
    }

    /** The score of a row in a record of a score table: 13 bytes a row, a big-endian int at 9. */
    static int rowScore(byte[] table, int row)
    {
        int at = row * 13 + 9;
        return (table[at] & 0xff) << 24 | (table[at + 1] & 0xff) << 16 | (table[at + 2] & 0xff) << 8 | table[at + 3] & 0xff;
    }

    static Object get(Object owner, String name) throws Exception
    {
        return field(owner, name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception
    {
        field(owner, name).set(owner, value);
    }

    private static Field field(Object owner, String name) throws Exception
    {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
