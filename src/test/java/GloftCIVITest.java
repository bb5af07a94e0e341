/*
 * Boots the MIDlet in a headless emulator and checks the whole path from startApp: the canvas gets
 * shown, fills the display, and the frame loop thread turns a tap on screen 4's up button into
 * KEY_NUM2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

public class GloftCIVITest {

    @Test
    public void startShowsFullScreenGameWhoseFrameLoopRunsTheTouchLayer() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "GloftCIVI"});
        Game canvas = GloftCIVI.canvas;
        // Polls up to 40 times, 50 ms apart, because the canvas need not be shown yet when main
        // returns.
        for(int i = 0; i < 40 && !canvas.isShown(); i++)
            Thread.sleep(50);
        assertTrue(canvas.isShown());
        // The canvas is as tall as the full display only because Game's constructor turns on
        // full-screen mode.
        assertEquals(DeviceFactory.getDevice().getDeviceDisplay().getFullHeight(), canvas.getHeight());
        // Taps on screen 4's up button until the frame loop has laid it out and sent its key
        for(int i = 0; i < 40 && canvas.key != Canvas.KEY_NUM2; i++) {
            canvas.pointerPressed(200, 60);
            canvas.pointerReleased(200, 60);
            Thread.sleep(50);
        }
        assertEquals(Canvas.KEY_NUM2, canvas.key);
    }
}
