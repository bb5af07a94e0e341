/*
 * Drives TouchHandler by hand instead of through the frame loop thread. Each test sets Game's
 * static screen state, lays out a screen with show, feeds presses and releases, and calls update
 * itself. It then checks the key Game recorded, the selection written for that screen, or which
 * buttons are lit. Game's statics outlive each test, so tests set the flags they depend on, and
 * tests that change a shared flag put it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Touches go in through Game's pointer methods as the host sends them, and update() is called as
 * the frame loop calls it; keys are read back from what Game recorded.
 */
public class TouchHandlerTest {
    private Game canvas;
    private TouchHandler touch;

    @BeforeClass
    public static void startDevice() {
        // Starts the headless emulator once for the class, before any Game is made.
        Headless.main(new String[0]);
    }

    @Before
    public void newCanvas() {
        canvas = new Game();
        // Simulated keys reach the canvas that GloftCIVI holds, so it has to be this one for
        // canvas.key to record them.
        GloftCIVI.canvas = canvas;
        touch = TouchHandler.getInstance(canvas);
    }

    // Shows a screen: the game leaves the one before, and the next update lays out this one
    private void show(int state) {
        // Leaving to state -1 first makes the next update see a change of state, even when the
        // same screen is shown twice in a row.
        Game.state = -1;
        touch.update();
        Game.state = state;
        touch.update();
    }

    private void press(int x, int y) {
        // Cleared so that reading 0 afterwards means no key fired.
        canvas.key = 0;
        canvas.pointerPressed(x, y);
        touch.update();
    }

    // Returns the key that the release pressed, 0 for none, and lets that key's release go
    private int release(int x, int y) {
        canvas.pointerReleased(x, y);
        // The first update sends the key down and the second sends its release; takeKey keeps the
        // code and flips only keyDown, so the code can still be read here.
        touch.update();
        int key = canvas.key;
        touch.update();
        return key;
    }

    private int tap(int x, int y) {
        press(x, y);
        return release(x, y);
    }

    private void assertKey(int key, boolean down) {
        assertEquals(key, canvas.key);
        assertEquals(down, canvas.keyDown);
    }

    @Test
    public void buttonSendsKeyOnReleaseAndItsReleaseOneUpdateLater() {
        show(4);
        press(200, 60);
        // A press only lights button 2; no key is sent until release.
        assertTrue(TouchHandler.isButtonActive(2));
        assertEquals(0, canvas.key);
        canvas.pointerReleased(200, 60);
        touch.update();
        assertKey(Canvas.KEY_NUM2, true);
        touch.update();
        assertKey(Canvas.KEY_NUM2, false);
        assertEquals(0, tap(20, 20));
    }

    @Test
    public void softKeysAnswerOnlyWhereTheScreenShowsThem() {
        show(7);
        // Screen 7 expects code -6 from the bottom-left corner and -7 from the bottom-right;
        // screen 5 answers neither.
        assertEquals(-6, tap(10, 230));
        assertEquals(-7, tap(390, 230));
        show(5);
        assertEquals(0, tap(10, 230));
    }

    @Test
    public void pressAndReleaseOnMenuItemSelectsItAndSendsSelectKey() {
        // With scroll 7, the row under y 160 selects item 9, two rows past the first one shown.
        Game.menuScroll = 7;
        show(4);
        canvas.pointerPressed(200, 160);
        // Cleared by hand so the asserts show that the hover itself asked for a redraw, and that a
        // second update with no new touch asks for none.
        Game.repaintNeeded = false;
        touch.update();
        assertEquals(9, Game.mainMenuSelection);
        assertTrue(Game.repaintNeeded);
        Game.repaintNeeded = false;
        touch.update();
        assertFalse(Game.repaintNeeded);
        canvas.pointerReleased(200, 160);
        touch.update();
        assertKey(Canvas.KEY_NUM5, true);
        touch.update();
        assertKey(Canvas.KEY_NUM5, false);
    }

    @Test
    public void changeOfStateRebuildsTheLayout() {
        show(4);
        // A state change without show still relays the screen: 200,60 no longer fires, while
        // 20,120 sends KEY_NUM4.
        Game.state = 7;
        touch.update();
        assertEquals(0, tap(200, 60));
        assertEquals(Canvas.KEY_NUM4, tap(20, 120));
    }

    @Test
    public void keyPressedTellsTouchFromKeypad() {
        show(4);
        canvas.pointerPressed(200, 60);
        canvas.pointerReleased(200, 60);
        touch.update();
        // takeKey copies TouchHandler.simulatingKey, so a key made by touch sets this flag and a
        // real key press clears it.
        assertTrue(canvas.keyFromTouch);
        canvas.keyPressed(Canvas.KEY_NUM2);
        assertFalse(canvas.keyFromTouch);
    }

    @Test
    public void hoverWritesTheSelectionOfEachMenuScreen() {
        // Reset because another test may leave an expanded dialog or a dialog type behind.
        Game.dialogExpanded = false;
        Game.dialogType = 0;
        show(12);
        press(100, 150);
        assertEquals(0, Game.menuIndex);
        show(23);
        press(100, 160);
        assertEquals(1, Game.menuIndex);
        // With scroll 3, the press at y 110 on screen 14 gives selection 4.
        Game.menuScroll = 3;
        show(14);
        press(200, 110);
        assertEquals(4, Game.globalMenuSelection);
        Game.previousState = 14;
        show(15);
        press(200, 130);
        assertEquals(5, Game.optionSelection);
        show(27);
        press(200, 110);
        assertEquals(2, Game.choiceSelection);
    }

    @Test
    public void listAndDetailScreensSelectByMode() {
        Game.bottomPanelShown = false;
        Game.listMode = 0;
        show(17);
        press(40, 140);
        assertEquals(2, Game.listSelection);
        Game.listMode = 2;
        // Item 2 sits at y 140 in list mode 0 but at y 105 in mode 2, so the mode changes the
        // list's layout.
        press(40, 105);
        assertEquals(2, Game.listSelection);
        Game.detailPage = 0;
        Game.detailFocus = 0;
        show(18);
        // On page 0 the top tap sends KEY_NUM0 and sets selection, focus and view to 1; view
        // matching selection is what refreshDetailView writes.
        assertEquals(Canvas.KEY_NUM0, tap(200, 30));
        assertEquals(1, Game.detailSelection);
        assertEquals(1, Game.detailFocus);
        assertEquals(1, Game.detailView);
        Game.detailPage = 4;
        // On page 4 the same press selects item 0 instead.
        show(18);
        press(200, 30);
        assertEquals(0, Game.detailSelection);
    }

    @Test
    public void mapListsClampToTheirCounts() {
        Game.unitListOpen = true;
        Game.unitCount = 2;
        show(8);
        press(50, 140);
        // Selections are expected to stop at count - 1: item 1 of 2 units here, item 2 of 3
        // actions below.
        assertEquals(1, Game.unitSelection);
        Game.unitListOpen = false;
        Game.actionListOpen = true;
        Game.actionCount = 3;
        press(50, 165);
        assertEquals(2, Game.actionSelection);
        // Reset so later tests do not find the action list open.
        Game.actionListOpen = false;
    }

    @Test
    public void releaseSelectsOnlyTheHoveredItemInsideItsBorders() {
        show(4);
        press(200, 90);
        // Each release leaves the item pressed at 200,90: 35 px below it, 80 px left of it, or at
        // y 79, just past its top border, so no key is sent.
        assertEquals(0, release(200, 125));
        press(200, 90);
        assertEquals(0, release(120, 90));
        press(200, 90);
        assertEquals(0, release(200, 79));
    }

    @Test
    public void mapButtonFollowsCursorOrBottomStrip() {
        Game.bottomPanelShown = false;
        Game.messageShown = false;
        Game.cursorX = 200;
        Game.cursorY = 80;
        show(8);
        // The map's select button follows the cursor at 200,80; once the bottom panel shows, it
        // answers at 300,170 and no longer at the cursor.
        assertEquals(Canvas.KEY_NUM5, tap(200, 80));
        Game.bottomPanelShown = true;
        assertEquals(0, tap(200, 80));
        assertEquals(Canvas.KEY_NUM5, tap(300, 170));
        Game.bottomPanelShown = false;
    }

    @Test
    public void dialogStripAndCollapsedRelayout() {
        Game.dialogExpanded = true;
        Game.dialogType = 30;
        show(12);
        // An expanded dialog of type 30 answers KEY_NUM5 near y 185; with type 0 nothing answers
        // there.
        assertEquals(Canvas.KEY_NUM5, tap(200, 185));
        Game.dialogType = 0;
        assertEquals(0, tap(200, 185));
        Game.dialogExpanded = false;
        Game.dialogType = 25;
        Game.menuIndex = 5;
        show(12);
        assertEquals(Canvas.KEY_NUM5, tap(200, 185));
        press(100, 150);
        // The layout is not rebuilt while nothing changed, so menuIndex keeps 5;
        // dialogLayoutChanged forces a relayout, the hover writes 0, and the flag is cleared.
        assertEquals(5, Game.menuIndex);
        Game.dialogLayoutChanged = true;
        press(100, 150);
        assertEquals(0, Game.menuIndex);
        assertFalse(Game.dialogLayoutChanged);
    }

    @Test
    public void listArrowsOnlyInListModeTwoAndDetailArrowsOnlyWithFocus() {
        Game.bottomPanelShown = false;
        Game.listMode = 0;
        show(17);
        assertEquals(0, tap(70, 70));
        Game.listMode = 2;
        // The list's arrow at 70,70 answers only in list mode 2, and the detail arrow at 20,70
        // only once detailFocus is set.
        assertEquals(Canvas.KEY_NUM2, tap(70, 70));
        Game.detailPage = 0;
        Game.detailFocus = 0;
        show(18);
        assertEquals(0, tap(20, 70));
        Game.detailFocus = 1;
        assertEquals(Canvas.KEY_NUM4, tap(20, 70));
    }

    @Test
    public void arrowsFollowTheElementsTheyStandFor() {
        show(24);
        // Uses the same positions that paint draws the arrows at: group 2 gives y 140, odd 23
        // gives x 40 and even 24 gives x 360, so the taps land at 50,120 and 370,120.
        Game.computeElementPosition(2, 23);
        assertEquals(Canvas.KEY_NUM4, tap(Game.elementX + 10, Game.elementY - 20));
        Game.computeElementPosition(2, 24);
        assertEquals(Canvas.KEY_NUM6, tap(Game.elementX + 10, Game.elementY - 20));
    }

    @Test
    public void optionsShowTheirThirdItemOnlyWhenItApplies() {
        Game.extraOption = true;
        Game.extraOptionDisabled = false;
        Game.previousState = 0;
        show(15);
        press(200, 160);
        // The third item at y 160 gives 6 only with extraOption on, not disabled, and
        // previousState other than 14; optionSelection is set back to 0 before the other cases so
        // a miss reads 0.
        assertEquals(6, Game.optionSelection);
        Game.optionSelection = 0;
        Game.previousState = 14;
        show(15);
        press(200, 160);
        assertEquals(0, Game.optionSelection);
        Game.previousState = 0;
        Game.extraOptionDisabled = true;
        show(15);
        press(200, 160);
        assertEquals(0, Game.optionSelection);
        Game.extraOptionDisabled = false;
        Game.extraOption = false;
        show(15);
        press(200, 160);
        assertEquals(0, Game.optionSelection);
    }

    @Test
    public void softKeySideFollowsLeftSoftKeyMode() {
        Game.leftSoftKeyMode = false;
        show(11);
        // leftSoftKeyMode decides which single soft key screen 11 answers: the right one when off,
        // the left one when on.
        assertEquals(0, tap(10, 230));
        assertEquals(-7, tap(390, 230));
        Game.leftSoftKeyMode = true;
        show(11);
        assertEquals(-6, tap(10, 230));
        assertEquals(0, tap(390, 230));
    }

    @Test
    public void buttonStaysLitOnePassAfterFiringUnlessInputIsOff() {
        show(4);
        tap(200, 60);
        // The fired button stays lit after the tap while another button does not; an inputState of
        // -1 turns it off at once, and the next press elsewhere clears it.
        assertTrue(TouchHandler.isButtonActive(2));
        assertFalse(TouchHandler.isButtonActive(8));
        Game.inputState = -1;
        assertFalse(TouchHandler.isButtonActive(2));
        Game.inputState = 0;
        press(20, 20);
        assertFalse(TouchHandler.isButtonActive(2));
    }
}
