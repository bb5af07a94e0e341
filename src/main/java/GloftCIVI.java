import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. It holds the game's canvas, which TouchHandler sends its
 * simulated keys to.
 */
public class GloftCIVI extends MIDlet {
    /**
     * This is static, so the canvas lives across a pause and can be reached without the MIDlet
     * instance.
     */
    static Game canvas;

    protected void startApp() {
        // The canvas and its frame loop are made once; a resume only shows it again.
        if(canvas == null) {
            canvas = new Game();
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
