import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas. It hands the host's touches to TouchHandler, runs the frame loop that updates
 * it, and takes the keys it simulates as the game's input.
 *
 * Stand-in: the rest of the game (its screens, rules and drawing) is not in this project. The
 * static state below holds only what TouchHandler reads and writes, and paint shows it as text.
 */
public class Game extends Canvas implements Runnable {
    // Screen state and the selections that each screen's touch layout writes
    static int state = 4;
    static int previousState;
    static int menuIndex;
    static int menuScroll;
    static int mainMenuSelection;
    static int globalMenuSelection;
    static int optionSelection;
    static int choiceSelection;
    static int listMode;
    static int listSelection;
    static int detailPage;
    static int detailFocus;
    static int detailSelection;
    static int dialogType;
    static int cursorX;
    static int cursorY;
    static int unitCount;
    static int unitSelection;
    static int actionCount;
    static int actionSelection;
    static int elementX;
    static int elementY;
    static int inputState;
    static boolean repaintNeeded;
    static boolean unitListOpen;
    static boolean actionListOpen;
    static boolean leftSoftKeyMode;
    static boolean dialogExpanded;
    static boolean dialogLayoutChanged;
    static boolean extraOptionDisabled;
    // Stand-in flags that the rest of the game sets
    static boolean bottomPanelShown;
    static boolean messageShown;
    static boolean extraOption;
    // Detail tab on view, -1 when cleared
    static int detailView = -1;
    // Last key that reached the game, whether it is down and whether it came from touch
    int key;
    boolean keyDown;
    boolean keyFromTouch;

    Game() {
        // The touch layout covers the whole display, soft keys included
        setFullScreenMode(true);
    }

    static boolean isBottomPanelShown() {
        return bottomPanelShown;
    }

    static boolean isMessageShown() {
        return messageShown;
    }

    static boolean hasExtraOption() {
        return extraOption;
    }

    static void resetDetailView() {
        detailView = -1;
    }

    static void refreshDetailView() {
        detailView = detailSelection;
        repaintNeeded = true;
    }

    /**
     * Where the stand-in draws an element: odd elements at the left edge, even ones at the right,
     * a row each group.
     */
    static void computeElementPosition(int group, int element) {
        // Odd elements land at x 40 and even ones at x 360, one row per group 40 apart. For
        // example, (2, 23) gives (40, 140) and (2, 24) gives (360, 140).
        elementX = (element & 1) != 0 ? 40 : 360;
        elementY = 60 + group * 40;
    }

    public void run() {
        // Touches are handled before the repaint check, so anything they change is drawn in the
        // same pass. The 50 ms sleep gives about 20 passes a second.
        while(true) {
            TouchHandler.getInstance(this).update();
            if(repaintNeeded) {
                // The flag is cleared before asking for a repaint, so a flag set after this point
                // brings another repaint on the next pass instead of being lost.
                repaintNeeded = false;
                repaint();
            }
            try {
                Thread.sleep(50);
            } catch(InterruptedException e) {
                // An interrupt ends the loop and so the thread.
                return;
            }
        }
    }

    protected void pointerPressed(int x, int y) {
        TouchHandler.getInstance(this).onPress(x, y);
    }

    protected void pointerReleased(int x, int y) {
        TouchHandler.getInstance(this).onRelease(x, y);
    }

    protected void pointerDragged(int x, int y) {
        TouchHandler.getInstance(this).onHover(x, y);
    }

    protected void keyPressed(int keyCode) {
        takeKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        takeKey(keyCode, false);
    }

    private void takeKey(int keyCode, boolean pressed) {
        key = keyCode;
        keyDown = pressed;
        // This is read when the key arrives. A real keypad key after a touch-made one records
        // false.
        keyFromTouch = TouchHandler.simulatingKey;
        repaintNeeded = true;
    }

    // The selection that this state's touch layout writes
    private static int selection() {
        switch(state) {
        case 4:
            return mainMenuSelection;
        case 8:
            // Screen 8 writes the unit selection while the unit list is open, and otherwise the
            // action selection.
            return unitListOpen ? unitSelection : actionSelection;
        case 12:
        case 23:
            return menuIndex;
        case 14:
            return globalMenuSelection;
        case 15:
            return optionSelection;
        case 17:
            return listSelection;
        case 18:
            return detailSelection;
        case 27:
            return choiceSelection;
        }
        // This is -1 for screens whose touch layout writes no selection.
        return -1;
    }

    protected void paint(Graphics g) {
        int anchor = Graphics.TOP | Graphics.LEFT;
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawString("State " + state + "  selection " + selection() + "  detail view " + detailView, 2, 2, anchor);
        g.drawString("Key " + key + (keyDown ? " pressed" : " released") + (keyFromTouch ? " from touch" : " from keypad"), 2, 20, anchor);
        String lit = "Lit buttons:";
        // Only buttons 0 to 13 are listed.
        for(int i = 0; i < 14; i++)
            if(TouchHandler.isButtonActive(i))
                lit += " " + i;
        g.drawString(lit, 2, 38, anchor);
        // The arrows that screen 24's touch buttons follow
        if(state == 24) {
            // Each call overwrites elementX and elementY, so they are used before the next call.
            computeElementPosition(2, 23);
            g.drawString("<", elementX, elementY, Graphics.BOTTOM | Graphics.HCENTER);
            computeElementPosition(2, 24);
            g.drawString(">", elementX, elementY, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // The latest touch point, filled while a finger is down
        if(TouchEvents.down)
            g.fillRect(TouchEvents.x - 4, TouchEvents.y - 4, 9, 9);
        else
            g.drawRect(TouchEvents.x - 4, TouchEvents.y - 4, 8, 8);
    }
}
