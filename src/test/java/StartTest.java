/*
 * Starts the real MIDlet in MicroEmulator with no window, then checks the shipped level, its
 * drawing, and that hiding the screen stops the ticks. The @BeforeClass method starts the MIDlet
 * once for both tests. The tests read AppTHQwale's static state while the game thread keeps
 * running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** MicroEmulator, with no window, starts the MIDlet, which runs until hidden. */
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "AppTHQwale"});
        // startApp loads level.txt and starts the game thread; five ticks show the loop is
        // running.
        waitForTicks(5);
    }

    /**
     * Checks every 50 ms, up to 100 times (about five seconds), and fails if tickCount has not
     * grown by n.
     */
    static void waitForTicks(int n) throws InterruptedException {
        int until = AppTHQwale.tickCount + n;
        for (int i = 0; i < 100 && AppTHQwale.tickCount < until; i++) {
            Thread.sleep(50);
        }
        assertTrue(AppTHQwale.tickCount >= until);
    }

    @Test
    public void startsTheShippedLevelAndPaintsIt() {
        // loadLevel takes mapWidth from the first '\n', so level.txt's first line must be 50
        // characters.
        assertEquals(50, AppTHQwale.mapWidth);
        Image image = Image.createImage(176, 208);
        // Paints into an off-screen 176 by 208 image, then counts pixels of the player's colour
        // and of the wall colour 0x505080.
        AppTHQwale.paint(image.getGraphics(), 176, 208);
        int[] pixels = new int[176 * 208];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 208);
        int player = 0;
        int walls = 0;
        for (int i = 0; i < pixels.length; i++) {
            player += (pixels[i] & 0xFFFFFF) == 0xF0F0F0 ? 1 : 0;
            walls += (pixels[i] & 0xFFFFFF) == 0x505080 ? 1 : 0;
        }
        // The whole player, 16 by 30 pixels, and a good part of the walls.
        assertEquals(16 * 30, player);
        assertTrue(walls > 176 * 16);
    }

    @Test
    public void hidingTheScreenPausesTheGame() throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Display display = Display.getDisplay(midlet);
        Displayable screen = display.getCurrent();
        // Shows another screen in place of the game; after 200 ms to settle, the test expects
        // tickCount to stay the same for 300 ms.
        display.setCurrent(new Form("other"));
        Thread.sleep(200);
        int ticks = AppTHQwale.tickCount;
        Thread.sleep(300);
        assertEquals(ticks, AppTHQwale.tickCount);
        // Showing the game screen again must start the ticks again.
        display.setCurrent(screen);
        waitForTicks(3);
    }
}
