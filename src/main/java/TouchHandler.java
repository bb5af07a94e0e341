/*
 * Converts pointer presses, releases and moves into simulated keypad key events on the shared game
 * canvas. The pointer callbacks only record the last point and a mode. update() then does the
 * work: it counts down any lock, delivers key releases queued on the previous call, and rebuilds
 * the button rectangles and the menu item list whenever Game's state or menu index changes. Some
 * states also move rectangles on every call, and the last recorded point is hit-tested against the
 * button table and then the menu list. Buttons send their table key code, while menu items write
 * Game's selection fields on hover or press and send a key on release.
 */
import javax.microedition.lcdui.Canvas;

/**
 * A single instance is handed out by getInstance. The button table and the pending-key fields are
 * static, so isButtonActive can be queried without an instance.
 */
public final class TouchHandler {
    private MenuButton currentButton;
    private MenuButton menuButtons[];
    private int touchX;
    private int prevX;
    private int touchY;
    private int prevY;
    private int pressCount;
    private int releaseCount;
    /**
     * Together with lastSubstate and lastMenuId, this holds the values seen on the previous
     * update; a difference in any of them triggers a full rebuild of buttons and menu.
     */
    private int lastState;
    private int lastSubstate;
    private int menuItemCount;
    /**
     * Five ints per menu item, in the order x, y, width, height, key code; 100 ints give room for
     * the 20 items that layoutMenu allows.
     */
    private int menuItemData[];
    /**
     * Index of the menu item last hovered or pressed, or -1; a release selects an item only when
     * it lands on this same index.
     */
    private int hoveredItem;
    private int lastMenuId;
    private boolean stateChanged;
    /**
     * One flag per button table row. queueKeyRelease sets it, and the next update drains it, so a
     * simulated press and its release are never sent in the same update.
     */
    private boolean pendingKeyReleases[];
    private boolean hasPendingRelease;
    /**
     * While set, update only counts lockCountdown down; once the countdown passes below zero,
     * lockMode decides what key is sent.
     */
    private boolean isLocked;
    private int lockCountdown;
    private int lockMode;
    private boolean isActive;
    /**
     * Hover and hit-testing inside each state case run only while this is below zero. resetTouch
     * sets it to -1, and unchanged updates decrement it when it is zero or more.
     */
    private int delayFrames;
    private boolean initialized;
    // Columns: x, y, width, height, key code, state (0 off, 1 active, 2 pressed), type, lock delay
    private static int buttons[][] = {
        {-1, -1, -1, -1, Canvas.KEY_NUM0, 0, 0, 0}, // Key 0
        {-1, -1, -1, -1, Canvas.KEY_NUM1, 0, 0, 0}, // Key 1
        {-1, -1, -1, -1, Canvas.KEY_NUM2, 0, 0, 0}, // Key 2
        {-1, -1, -1, -1, Canvas.KEY_NUM3, 0, 0, 0}, // Key 3
        {-1, -1, -1, -1, Canvas.KEY_NUM4, 0, 0, 0}, // Key 4
        {-1, -1, -1, -1, Canvas.KEY_NUM5, 0, 0, 0}, // Key 5
        {-1, -1, -1, -1, Canvas.KEY_NUM6, 0, 0, 0}, // Key 6
        {-1, -1, -1, -1, Canvas.KEY_NUM7, 0, 0, 0}, // Key 7
        {-1, -1, -1, -1, Canvas.KEY_NUM8, 0, 0, 0}, // Key 8
        {-1, -1, -1, -1, Canvas.KEY_NUM9, 0, 0, 0}, // Key 9
        {-1, -1, -1, -1, Canvas.KEY_POUND, 0, 0, 0}, // #
        {-1, -1, -1, -1, Canvas.KEY_STAR, 0, 0, 0}, // *
        {-1, -1, -1, -1, -6, 0, 0, 0}, // Left soft key
        {-1, -1, -1, -1, -7, 0, 0, 0}  // Right soft key
    };
    private boolean showPrimarySoftKey;
    private boolean showSecondarySoftKey;
    private boolean pageDirty;
    /**
     * Row of the button touched last, plus a one-step timer. isButtonActive uses the pair to keep
     * reporting a just-released button as active until the next handled touch.
     */
    private static int pendingKeyIndex = -1;
    private static int pendingKeyTimer;
    /**
     * activeButton, lockFlag, lockFlags and savedKey are read when a lock expires. In lockFlags,
     * bit 1 resets touch, bit 2 writes lockFlag into the row's state column, and bit 4 queues the
     * key release.
     */
    private int activeButton;
    private int lockFlag;
    private int lockFlags;
    private int savedKey;
    private int scratchBuffer[];
    private int frameCounter;
    private int touchMode;
    /**
     * True only for the duration of a synthetic keyPressed or keyReleased call on the canvas.
     */
    public static boolean simulatingKey;
    /**
     * Last selection value written to Game by a hover. A repaint is requested only when a new
     * value differs from it; selecting an item resets it to -1.
     */
    private static int lastHoverValue = -1;
    private boolean needsRedraw;
    private int itemCursor;
    private int touchStartX;
    private int touchStartY;
    private int selectedIndex;
    private int selectedSlot;
    private int prevIndex;
    private int prevMinX;
    private int prevMinY;
    private int rectBuffer[];
    private int rectTemp[];
    private static TouchHandler instance;

    /**
     * Records a press in screen coordinates and forwards it to TouchEvents. pressCount tells
     * handleTouch whether a press arrived since the last update, so a type 0 button can send a
     * full tap on release.
     */
    final void onPress(int x, int y) {
        int point[] = makePoint(x, y);
        touchX = point[0];
        touchY = point[1];
        
        touchMode = 2;
        TouchEvents.pressed(touchX, touchY);
        pressCount++;
    }

    /**
     * Records a release (mode 1). The key itself is sent later, inside update, by handleTouch or
     * findMenuItem.
     */
    final void onRelease(int x, int y) {
        int point[] = makePoint(x, y);
        touchX = point[0];
        touchY = point[1];
        touchMode = 1;
        TouchEvents.released(touchX, touchY);
        releaseCount++;
    }

    /**
     * Records a move as mode 0, which hit-testing treats like a press except that hover does not
     * fire type 2 buttons. It is not counted in pressCount.
     */
    final void onHover(int x, int y) {
        int point[] = makePoint(x, y);
        touchX = point[0];
        touchY = point[1];
        touchMode = 0;
        TouchEvents.moved(touchX, touchY);
    }

    /**
     * Moves the point to -9999 so no on-screen rectangle contains it, and stops hit-testing with
     * mode -1. delayFrames -1 lets each state's per-update block run at once on the next update.
     */
    private void resetTouch() {
        System.out.println("    Touch :: Reset Touch");
        touchX = -9999;
        touchY = -9999;
        touchMode = -1;
        delayFrames = -1;
    }

    /**
     * Per-update driver. The order is: lock countdown, then releases queued last time, then state
     * change detection and rebuild, then per-state layout, and finally hit-testing with isActive
     * set; the press and release counters are cleared at the end.
     */
    public final void update() {
        if(isLocked) {
            label0:
            {
                // Example: a lock delay of 3 leaves the countdown at 2, 1 and 0 on the next three
                // updates, which only log and return; the fourth update takes it to -1 and fires.
                lockCountdown--;
                if(lockCountdown >= 0)
                    break label0;
                isLocked = false;
                // handleTouch always sets lockFlags to 7 with lockMode 1. On expiry that sends the
                // button's key, resets touch, marks the row active (lockFlag 1) and queues the
                // release.
                if(lockMode == 1) {
                    TouchHandler _this = this;
                    int _button = activeButton;
                    simulatePressKey(buttons[_button][4]);
                    if((_this.lockFlags & 1) != 0)
                        _this.resetTouch();
                    if((_this.lockFlags & 2) != 0)
                        buttons[_button][5] = _this.lockFlag;
                    if((_this.lockFlags & 4) != 0)
                        _this.queueKeyRelease(buttons[_button][4]);
                    return;
                }
                // Any lockMode other than 1 or 2 just unlocks without sending a key.
                if(lockMode != 2)
                    return;
                TouchHandler _this1 = this;
                // Mode 2 replays savedKey instead of a table row, pressing it now and releasing it
                // on the next update.
                simulatePressKey(savedKey);
                _this1.queueKeyRelease(_this1.savedKey);
                return;
            }
            System.out.println("    Touch :: Locking .... " + lockCountdown);
            return;
        }
        // Setting touchMode to -1 here means a touch recorded since the last update is not
        // hit-tested on an update that delivers pending releases.
        if(hasPendingRelease) {
            hasPendingRelease = false;
            for(int i = 0; i < buttons.length; i++)
                if(pendingKeyReleases[i]) {
                    simulateReleaseKey(buttons[i][4]);
                    touchMode = -1;
                    pendingKeyReleases[i] = false;
                }

        }
        int _state = Game.state;
        int _substate = Game.state;
        int _menuId = Game.menuIndex;
        // The comparison is against the values stored on the previous call, and the new values are
        // stored right after so the next call compares against these.
        stateChanged = _state != lastState || _menuId != lastMenuId || _substate != lastSubstate;
        lastState = _state;
        lastSubstate = _substate;
        lastMenuId = _menuId;
        if(stateChanged) {
            System.out.println("    Touch :: ------");
            System.out.println("    Touch :: .....Init touch for state " + lastState + " substate " + lastSubstate + " MenuID " + lastMenuId);
            // resetButtonTable zeroes every column except the key code, and clearAllButtons then
            // zeroes each state, leaving no button hittable until a state case activates one.
            resetTouch();
            resetMenu();
            resetButtonTable();
            frameCounter = 0;
            selectedIndex = 0;
            currentButton = null;
            System.out.println("    Touch :: Reset key");
            // Soft keys default to hidden, so each case must call setSoftKeys before initSoftKeys
            // to show any.
            setSoftKeys(false, false);
            clearAllButtons();
            needsRedraw = false;
            TouchHandler _this6 = this;
            _this6.prevX = -1;
            _this6.prevY = -1;
            _this6.prevIndex = -1;
            _this6.prevMinX = -1;
            _this6.prevMinY = -1;
        } else
        if(delayFrames >= 0)
            delayFrames--;
        
        // Each case places its buttons and menu items once when the state changes, then adjusts
        // rectangles on every update while delayFrames is below zero. A state with no case keeps
        // an empty table and menu.
        switch(lastState) {
	        case  2:
	            if(stateChanged) {
	                System.out.println("    Touch :: Init Touch ...");
	                initialized = false;
	                TouchHandler _this8 = this;
	                // A 400 by 240 rectangle covers the whole screen, so any touch maps to key 5
	                // on release.
	                _this8.activateButton(5, 0, 0, 400, 240);
	                _this8.initSoftKeys();
	            }
	            if(delayFrames < 0)
	                updateHover();
	        	break;
	        case  3:
	            if(stateChanged) {
	                System.out.println("    Touch :: Init Touch ...");
	                initialized = false;
	                TouchHandler _this8 = this;
	                _this8.activateButton(5, 0, 0, 400, 240);
	                _this8.initSoftKeys();
	            }
	            if(delayFrames < 0)
	                updateHover();
        	break;
	        case  4:
	            if(stateChanged) {
	                System.out.println("    Touch :: Init Touch ...");
	                initialized = false;
	                TouchHandler _this8 = this;
	                // main buttons
	                _this8.layoutMenu(4, 120, 79, 160, 30, 0, 35, Canvas.KEY_NUM5);
	                _this8.activateButton(2, 170, 48, 60, 30);
	                _this8.activateButton(8, 170, 215, 60, 30);
	                
	                System.out.println("Init touch in Global Main");
	                _this8.initSoftKeys();
	            }
	            if(delayFrames < 0)
	                updateHover();
	            break;
	        case  5:
	            if(stateChanged) {
	                System.out.println("    Touch :: Init Touch ...");
	                initialized = false;
	                TouchHandler _this7 = this;
	                // A wide bar for key 5 plus two 40 by 40 squares for keys 4 and 6 at the left
	                // and right.
	                _this7.activateButton(5, 25, 165, 310, 38);
	                _this7.activateButton(4, 25, 65, 40, 40);
	                _this7.activateButton(6, 335, 65, 40, 40);
	                _this7.setSoftKeys(false, true);
	                _this7.initSoftKeys();
	            }
	            if(delayFrames < 0)
	                updateHover();
	            break;
	        case  7:
	            if(stateChanged) {
	                System.out.println("    Touch :: Init Touch ...");
	                initialized = false;
	                TouchHandler _this5 = this;
	                _this5.activateButton(4, 0, 100, 40, 50);
	                _this5.activateButton(6, 360, 100, 40, 50);
	                _this5.setSoftKeys(true, true);
	                System.out.println("Init touch in Global MENU MAP");
	                _this5.initSoftKeys();
	            }
	            if(delayFrames < 0)
	                updateHover();
	            break;
	        case  8:
	            if(stateChanged) {
	                System.out.println("    Touch :: Init Touch ...");
	                initialized = false;
	                TouchHandler _this8 = this;
	                // Five items 110 by 25 at x 0, stepping 25 from y 58, so rows touch: 58, 83,
	                // 108, 133, 158.
	                _this8.layoutMenu(5, 0, 58, 110, 25, 0, 25, Canvas.KEY_NUM5);
	                _this8.activateButton(5, 0, 140, 400, 60);
	                _this8.activateButton(11, 5, 20, 40, 40);
	                _this8.activateButton(10, 355, 20, 40, 40);
	                
	                _this8.setSoftKeys(false, true);
	                _this8.initSoftKeys();
	            }
	            if(delayFrames < 0) {
	                TouchHandler _this1 = this;
	                // Recomputed on every update. Example: with no panel or list shown and the
	                // cursor at (200, 120), the rectangle is at (195, 115) and 10 by 10, so
	                // handleTouch accepts x 195 to 205 and y 115 to 125.
	                if(Game.isBottomPanelShown() || Game.isMessageShown()) {
	        			_this1.setButtonRect(5, 0, 140, 400, 60);
	                } else if(Game.unitListOpen || Game.actionListOpen) {
	        			// Zero width and height shrink the area to the single point (0, 0),
	        			// because handleTouch compares inclusively.
	        			_this1.setButtonRect(5, 0, 0, 0, 0);
	        		} else {
	                    _this1.setButtonRect(5, Game.cursorX - 5, Game.cursorY - 5, 10, 10);
	                }
	                updateHover();
	            }
	            break;
	        case  10:
	            if(stateChanged) {
	                System.out.println("    Touch :: Init Touch ...");
	                initialized = false;
	                TouchHandler _this4 = this;
	                _this4.activateButton(5, 5, 160, 400, 50);
	                _this4.setSoftKeys(true, false);
	                _this4.initSoftKeys();
	            }
	            if(delayFrames < 0)
	                updateHover();
	            break;
	        case  11:
	            if(stateChanged) {
	                System.out.println("    Touch :: Init Touch ...");
	                initialized = false;
	                TouchHandler _this3 = this;
	                _this3.activateButton(4, 120, 200, 40, 40);
	                _this3.activateButton(6, 240, 200, 40, 40);
	                if(!Game.leftSoftKeyMode) {
	                    _this3.setSoftKeys(false, true);
	                } else {
	                    _this3.setSoftKeys(true, false);
	                }
	                _this3.initSoftKeys();
	            }
	            if(delayFrames < 0)
	                updateHover();
	            break;
	        case  12:
	            if(stateChanged) {
	                System.out.println("    Touch :: Init Touch ...");
	                initialized = false;
	                TouchHandler _this2 = this;
	                if(!Game.dialogExpanded) {
	                    // Two items side by side: 156 by 40 at (44, 139) and (200, 139). The
	                    // expanded layout below uses 153 wide items at x 44 and 202, y 162, plus a
	                    // wide key 5 bar.
	                    _this2.layoutMenu(2, 44, 139, 156, 40, 156, 0, Canvas.KEY_NUM5);
	                    _this2.activateButton(5, 0, 0, 0, 0);
	                } else {
	                    _this2.layoutMenu(2, 44, 162, 153, 40, 158, 0, Canvas.KEY_NUM5);
	                    _this2.activateButton(5, 1, 162, 395, 40);
	                }
	                _this2.setSoftKeys(false, false);
	                
	                System.out.println("Init touch in Global Dialog");
	                _this2.initSoftKeys();
	            }

	            if(delayFrames < 0) {
	            	TouchHandler _this = this;
	            	// For dialog types 30 and 25, the menu is emptied on every update and key 5
	            	// covers a wide bar instead; other types hide key 5.
	            	if (Game.dialogType == 30 || Game.dialogType == 25) {
		                _this.resetMenu();
		                _this.setButtonRect(5, 1, 165, 395, 40);
	            	} else {
	            		_this.setButtonRect(5, 0, 0, 0, 0);
	            	}
	            	
	                _this.updateHover();
	                // Rebuilds the two-item menu after the hover pass when Game flags a layout
	                // change, then clears the flag so this happens once per change.
	                if (!Game.dialogExpanded && Game.dialogLayoutChanged) {
		                _this.layoutMenu(2, 44, 139, 156, 40, 156, 0, Canvas.KEY_NUM5);
		                Game.dialogLayoutChanged = false;
	                }
	            }
        	break;
	        case  13:
	            if(stateChanged) {
	                System.out.println("    Touch :: Init Touch ...");
	                initialized = false;
	                TouchHandler _this2 = this;
	                _this2.activateButton(5, 4, 135, 392, 50);
	                // Soft keys
	                _this2.setSoftKeys(true, false);
	                _this2.initSoftKeys();
	            }
	            if(delayFrames < 0)
	                updateHover();
	            break;
        	case  14:
            if(stateChanged) {
                System.out.println("    Touch :: Init Touch ...");
                initialized = false;
                TouchHandler _this8 = this;
                // main buttons
                _this8.layoutMenu(3, 120, 49, 160, 30, 0, 50, Canvas.KEY_NUM5);
                _this8.activateButton(2, 170, -7, 60, 50);
                _this8.activateButton(8, 170, 171, 60, 60);
                System.out.println("Init touch in Global Main");
                _this8.initSoftKeys();
            }
            if(delayFrames < 0)
                updateHover();
            break;
	        case  15:
	            if(stateChanged) {
	                System.out.println("    Touch :: Init Touch ...");
	                initialized = false;
	                TouchHandler _this1 = this;
	                // Three 28-high items stepping 39 from y 65 give rows at 65, 104 and 143; the
	                // two-item layout uses rows at 84 and 123.
	                if((Game.previousState != 14) && (!Game.extraOptionDisabled) && (Game.hasExtraOption()))
	                    _this1.layoutMenu(3, 120, 65, 160, 28, 0, 39, Canvas.KEY_NUM5);
	                else
	                    _this1.layoutMenu(2, 120, 84, 160, 28, 0, 39, Canvas.KEY_NUM5);
	                _this1.setSoftKeys(false, true);
	                _this1.initSoftKeys();
	            }
	            if(delayFrames < 0)
	                updateHover();
	            break;
	        case  17:
	            if(stateChanged) {
	                System.out.println("    Touch :: Init Touch ...");
	                initialized = false;
	                TouchHandler _this6 = this;
	                int x = 0;
	                int y = 98;
	                _this6.layoutMenu(2, x, y, 80, 35, 0, 35, Canvas.KEY_NUM5);
	                // Rows 2, 8 and 5 are made active with empty rectangles here; the per-update
	                // block below sizes them from listMode and the bottom panel.
	                _this6.activateButton(2, 0, 0, 0, 0);
	                _this6.activateButton(8, 0, 0, 0, 0);
	                _this6.activateButton(5, 0, 0, 0, 0);
	                
	                _this6.setSoftKeys(true, true);
	                _this6.initSoftKeys();
	            }
	            if(delayFrames < 0) {
	                TouchHandler _this2 = this;
	                if(Game.listMode == 2) {
	                    _this2.setButtonRect(2, 50, 50, 40, 40);
	                    _this2.setButtonRect(8, 50, 160, 40, 40);
	                } else {
	                    _this2.setButtonRect(2, 0, 0, 0, 0);
	                    _this2.setButtonRect(8, 0, 0, 0, 0);
	                }
	                if(Game.isBottomPanelShown()) {
	                    _this2.setButtonRect(5, 0, 140, 400, 60);
	                } else {
	                    _this2.setButtonRect(5, 0, 0, 0, 0);
	                }
	                _this2.updateHover();
	            }
	            break;
	        case  18:
	            if(stateChanged) {
	                System.out.println("    Touch :: Init Touch ...");
	                initialized = false;
	                TouchHandler _this4 = this;
	                int x = 54;
	                int y = 18;
	                // Three 97 by 30 items in a horizontal row at y 18, at x 54, 151 and 248, each
	                // sending KEY_NUM0.
	                _this4.layoutMenu(3, x, y, 97, 30, 97, 0, Canvas.KEY_NUM0);
	                _this4.activateButton(5, 0, 140, 400, 60);
	                _this4.activateButton(4, 0, 50, 40, 40);
	                _this4.activateButton(6, 360, 50, 40, 40);
	                // Detail pages 4 and 5 hide the right soft key.
	                if(Game.detailPage != 4 && Game.detailPage != 5)
	                    _this4.setSoftKeys(true, true);
	                else
	                    _this4.setSoftKeys(true, false);
	
	                _this4.initSoftKeys();
	            }
	            if(delayFrames < 0) {
	                TouchHandler _this1 = this;
	
	                if(Game.isBottomPanelShown()) {
	                    _this1.setButtonRect(5, 0, 140, 400, 60);
	                } else if(Game.detailFocus == 1) {
	                    _this1.setButtonRect(5, 170, 200, 60, 40);
	                } else {
	                    _this1.setButtonRect(5, 0, 0, 0, 0);
	                }
	
	                // The arrow squares for keys 4 and 6 are live only while detailFocus is 1;
	                // otherwise they shrink to zero size.
	                if(Game.detailFocus == 1) {
	                    _this1.setButtonRect(4, 0, 50, 40, 40);
	                    _this1.setButtonRect(6, 360, 50, 40, 40);
	                } else {
	                    _this1.setButtonRect(4, 0, 0, 0, 0);
	                    _this1.setButtonRect(6, 0, 0, 0, 0);
	                }
	                _this1.updateHover();
	            }
	            break;
	        case  19:
	            if(stateChanged) {
	                System.out.println("    Touch :: Init Touch ...");
	                initialized = false;
	                TouchHandler _this3 = this;
	                _this3.activateButton(5, 0, 0, 400, 240);
	                _this3.initSoftKeys();
	            }
	            if(delayFrames < 0)
	                updateHover();
	            break;
	        case  20:
	            if(stateChanged) {
	                System.out.println("    Touch :: Init Touch ...");
	                initialized = false;
	                TouchHandler _this2 = this;
	                _this2.activateButton(5, 150, 200, 100, 40);
	                int minY = 28;
	                _this2.activateButton(4, 0, minY, 40, 40);
	                _this2.activateButton(6, 360, minY, 40, 40);
	                _this2.setSoftKeys(true, true);
	                _this2.initSoftKeys();
	            }
	            if(delayFrames < 0)
	                updateHover();
	            break;
	        case  22:
	            if(stateChanged) {
	                System.out.println("    Touch :: Init Touch ...");
	                initialized = false;
	                TouchHandler _this1 = this;
	                _this1.activateButton(2, 190, 0, 40, 40);
	                _this1.activateButton(8, 190, 65, 40, 40);
	                int minY = 145;
	                _this1.activateButton(4, 0, minY, 40, 40);
	                _this1.activateButton(6, 360, minY, 40, 40);
	
	                _this1.setSoftKeys(true, true);
	                _this1.initSoftKeys();
	            }
	            if(delayFrames < 0)
	                updateHover();
	            break;
	        case  23:
	            if(stateChanged) {
	                System.out.println("    Touch :: Init Touch ...");
	                initialized = false;
	                TouchHandler _this = this;
	                int x = 44;
	                int y = 147;
	                int w = 156;
	                int h = 40;
	                int stepX = 155;
	                int stepY = 0;
	                // Two 156 by 40 items at (44, 147) and (199, 147); findMenuItem maps their
	                // indices to menuIndex in reverse for this state.
	                _this.layoutMenu(2, x, y, w, h, stepX, stepY, Canvas.KEY_NUM5);
	                _this.activateButton(2, 180, 30, 40, 40);
	                _this.activateButton(8, 180, 107, 40, 40);
	
	                _this.setSoftKeys(true, false);
	                _this.initSoftKeys();
	            }
	            if(delayFrames < 0)
	                updateHover();
	            break;
	        case  24:
	            if(stateChanged) {
	                System.out.println("    Touch :: Init Touch ...");
	                initialized = false;
	                TouchHandler _this2 = this;
	                _this2.activateButton(4, 0, 0, 0, 0);
	                _this2.activateButton(6, 0, 0, 0, 0);
	                _this2.activateButton(11, 70, 45, 40, 40);
	                _this2.activateButton(2, 195, 25, 40, 40);
	                _this2.activateButton(8, 195, 200, 40, 40);
	
	                _this2.setSoftKeys(false, true);
	                _this2.initSoftKeys();
	            }
				if(delayFrames < 0) {
					TouchHandler _this2 = this;
					// computeElementPosition fills Game.elementX and elementY. Example: an element
					// at (100, 80) gives a 40 by 40 square from (80, 40), centred on x and ending
					// at the element's y; the second square is shifted 5 to the right.
					Game.computeElementPosition(2, 23);
					_this2.setButtonRect(4, Game.elementX - 20, Game.elementY - 35 - 5, 40, 40);
					Game.computeElementPosition(2, 24);
					_this2.setButtonRect(6, Game.elementX + 5 - 20, Game.elementY - 35 - 5, 40, 40);
					_this2.updateHover();
				}
	
	            break;
	        case  27:
	            if(stateChanged) {
	                System.out.println("    Touch :: Init Touch ...");
	                initialized = false;
	                TouchHandler _this1 = this;
	                int x = 120;
	                int y = 33;
	                int w = 160;
	                int h = 28;
	                int stepY = 34;
	                // Six items 160 by 28 at x 120, stepping 34 from y 33: rows at 33, 67, 101,
	                // 135, 169 and 203.
	                _this1.layoutMenu(6, x, y, w, h, 0, stepY, Canvas.KEY_NUM5);
	
	                _this1.setSoftKeys(false, true);
	                _this1.initSoftKeys();
	            }
	            if(delayFrames < 0)
	                updateHover();
	            break;
	        case  28:
	            if(stateChanged) {
	                System.out.println("    Touch :: Init Touch ...");
	                initialized = false;
	                TouchHandler _this = this;
	                _this.activateButton(2, 0, 16, 40, 40);
	                _this.activateButton(8, 360, 16, 40, 40);
	
	                _this.activateButton(4, 120, 200, 40, 40);
	                _this.activateButton(6, 240, 200, 40, 40);
	
	                _this.setSoftKeys(false, true);
	                _this.initSoftKeys();
	            }
	            if(delayFrames < 0)
	                updateHover();
	            break;
			case  31:
				if (stateChanged) {
					System.out.println("    Touch :: Init Touch ...");
					initialized = false;
					TouchHandler _this3 = this;
					_this3.activateButton(5, 0, 0, 400, 240);
					_this3.initSoftKeys();
				}
				if (delayFrames < 0)
					updateHover();
				break;
        }
        
        // handleTouch and findMenuItem return at once unless isActive is set, so both act only
        // inside this block.
        isActive = true;

        // handle touch event
        if(touchMode != -1) {
            // Buttons are tested first. A button that consumes a release, or a type 2 press, calls
            // resetTouch, and findMenuItem then sees mode -1 and does nothing, so one touch is not
            // also taken as a menu selection.
            handleTouch(touchX, touchY);
            findMenuItem(touchX, touchY);
        }
        
        isActive = false;
        // Clearing these makes pressCount count only presses that arrived between two updates.
        pressCount = 0;
        releaseCount = 0;
    }

    /**
     * Marks the first row whose key code matches; a code not found in the table is ignored. The
     * release is sent at the start of the next update.
     */
    private void queueKeyRelease(int keyCode) {
        for(int j = 0; j < buttons.length; j++)
            if(buttons[j][4] == keyCode) {
                hasPendingRelease = true;
                pendingKeyReleases[j] = true;
                break;
            }

    }

    /**
     * State 0 takes the row out of hit-testing but leaves its rectangle.
     */
    private static void clearButton(int i) {
        buttons[i][5] = 0;
    }

    /**
     * Sets the rectangle, state 1 (active) and type 1 (fires on release). The lock delay column is
     * left as is, which is zero after resetButtonTable.
     */
    private void activateButton(int buttonId, int x, int y, int width, int height) {
        System.out.println("    Touch :: Activate Button " + buttonId);
        buttons[buttonId][0] = x;
        buttons[buttonId][1] = y;
        buttons[buttonId][2] = width;
        buttons[buttonId][3] = height;
        buttons[buttonId][5] = 1;
        buttons[buttonId][6] = 1;
    }

    private void clearAllButtons() {
        for(int i = 0; i < buttons.length; i++)
            clearButton(i);

    }

    /**
     * Walks rows from last to first, so the soft keys and higher rows win where rectangles
     * overlap. flag lets only the first hit act, and every other active row drops back to state 1.
     */
    private void handleTouch(int x, int y) {
        // The pending-key highlight set by setPendingKey lasts until the next call here, since the
        // timer starts at 1.
        if(pendingKeyTimer > 0)
            if(--pendingKeyTimer == 0)
                pendingKeyIndex = -1;
        if(!isActive)
            return;
        
        if(touchMode == -1)
            return;
        
        boolean flag = false;
        
        for(int i = buttons.length - 1; i >= 0; i--) {
            int type = buttons[i][6];
            if(!(buttons[i][5] > 0))
                continue;
            switch(type) {
            default:
                break;

            case 0:
                // Bounds are inclusive on both ends. Example: a 40 wide rectangle at x 0 accepts x
                // from 0 to 40.
                if(!flag && x >= buttons[i][0] && x <= buttons[i][0] + buttons[i][2] && y >= buttons[i][1] && y <= buttons[i][1] + buttons[i][3]) {
                    flag = true;
                    
                    if (touchMode == 1) {   // RELEASE
                        // A press seen since the last update means this is a quick tap, so a full
                        // press is sent and its release queued. Otherwise the press was already
                        // sent on an earlier hover or press, so only the release is sent.
                        if(pressCount > 0) {
                            simulatePressKey(buttons[i][4]);
                            queueKeyRelease(buttons[i][4]);
                        } else {
                            simulateReleaseKey(buttons[i][4]);
                        }
                
                        touchMode = -1;
                        buttons[i][5] = 1;
                        setPendingKey(i);
                        resetTouch();
                        
                    // Hover & Press - works the same way
                    } else if (touchMode == 2 || touchMode == 0) {
                    	// First entry
                    	if (buttons[i][5] != 2){
                            simulatePressKey(buttons[i][4]);
                    	}
                    	
                        setPendingKey(i);
                        buttons[i][5] = 2;
                    }
                    
                } else if(buttons[i][5] == 2) {
                    simulateReleaseKey(buttons[i][4]);
                    buttons[i][5] = 1;
                } else {
                    buttons[i][5] = 1;
                }
                break;

            case 1:
                if(!flag && x >= buttons[i][0] && x <= buttons[i][0] + buttons[i][2] && y >= buttons[i][1] && y <= buttons[i][1] + buttons[i][3]) {
                    flag = true;
                    if (touchMode == 1) {   // RELEASE
                        // A lock delay postpones the key press by that many updates, and update's
                        // lock branch later performs the press, reset and queued release.
                        if(buttons[i][7] > 0) {
                            // Locked button
                            isLocked = true;
                            lockMode = 1;
                            lockCountdown = buttons[i][7];
                            activeButton = i;
                            lockFlag = 1;
                            lockFlags = 7;
                        } else {
	                    	simulatePressKey(buttons[i][4]);
	                        resetTouch();
	                        buttons[i][5] = 1;
	                        queueKeyRelease(buttons[i][4]);
	                        setPendingKey(i);
                        }
                    // Hover & Press - works the same way
                    } else if (touchMode == 2 || touchMode == 0) {
                        setPendingKey(i);
                        buttons[i][5] = 2;
                    }
                } else
                	buttons[i][5] = 1;
                break;

            case 2:
                if(!flag && x >= buttons[i][0] && x <= buttons[i][0] + buttons[i][2] && y >= buttons[i][1] && y <= buttons[i][1] + buttons[i][3]) {
                    flag = true;
                    
                    // Type 2 fires on press rather than release. After a non-locked press,
                    // resetTouch sets mode -1, so the highlight step below runs only for hover or
                    // for a locked press.
                    if (touchMode == 2) { // PRESS
	                    if(buttons[i][7] > 0) {
	                        // Locked button
	                        isLocked = true;
	                        lockMode = 1;
	                        lockCountdown = buttons[i][7];
	                        activeButton = i;
	                        lockFlag = 1;
	                        lockFlags = 7;
	                    } else {
	                        simulatePressKey(buttons[i][4]);
	                        resetTouch();
	                        queueKeyRelease(buttons[i][4]);
	                        buttons[i][5] = 1;
	                    }
                    }
                    
                    // Hover & Press - works the same way
                    if (touchMode == 2 || touchMode == 0) {
	                    setPendingKey(i);
	                    buttons[i][5] = 2;
                    }
                } else {
                    buttons[i][5] = 1;
                }
                
                break;
            }
        }

    }

    /**
     * True while the row is held (state 2), or when it is the row touched last, still active, with
     * the timer running. Either way it is false while Game.inputState is -1.
     */
    public static boolean isButtonActive(int i) {
        return (buttons[i][5] == 2 || (i == pendingKeyIndex && buttons[i][5] == 1 && pendingKeyTimer > 0)) && Game.inputState != -1;
    }

    /**
     * Moves a rectangle without touching state or type, so an active button stays active. A zero
     * size hides it except for the point at its corner.
     */
    private static void setButtonRect(int buttonId, int x, int y, int width, int height) {
        buttons[buttonId][0] = x;
        buttons[buttonId][1] = y;
        buttons[buttonId][2] = width;
        buttons[buttonId][3] = height;
    }

    /**
     * Key codes in column 4 are fixed; every other column, including type and lock delay, goes
     * back to zero.
     */
    private static void resetButtonTable() {
        for(int i = 0; i < buttons.length; i++)
            for(int j = 0; j < buttons[i].length; j++)
                if(j != 4)
                    buttons[i][j] = 0;

    }

    private static void setPendingKey(int i) {
        pendingKeyIndex = i;
        // A one-step timer that handleTouch counts down on its next call.
        pendingKeyTimer = 1;
    }

    /**
     * Only the count is reset; stale entries in menuItemData are ignored because every loop stops
     * at menuItemCount.
     */
    private void resetMenu() {
        menuItemCount = 0;
        hoveredItem = -1;
        itemCursor = 0;
    }

    /**
     * Places count items starting at (startX, startY), adding stepX and stepY after each. Example:
     * 2 items from (44, 139) with stepX 156 give (44, 139) and (200, 139). Items beyond 20 are
     * dropped, though the cursor still advances.
     */
    private void layoutMenu(int count, int startX, int startY, int itemWidth, int itemHeight, int stepX, int stepY, int keyCode) {
        resetMenu();
        int cursorX = startX;
        int cursorY = startY;
        for(int i = 0; i < count; i++) {
            if(menuItemCount < 20) {
                int base = menuItemCount * 5;
                menuItemData[base] = cursorX;
                menuItemData[base + 1] = cursorY;
                menuItemData[base + 2] = itemWidth;
                menuItemData[base + 3] = itemHeight;
                menuItemData[base + 4] = keyCode;
                menuItemCount++;
            }
            cursorX += stepX;
            cursorY += stepY;
        }

        hoveredItem = -1;
    }

    /**
     * Runs the menu hit test on the last recorded point.
     */
    private int updateHover() {
        return findMenuItem(touchX, touchY);
    }

    /**
     * Returns the first item in list order that contains the point, or -1. Bounds are half-open:
     * an item at x 120 with width 160 accepts x from 120 to 279.
     */
    private int findMenuItem(int x, int y) {
        if(!isActive)
            return -1;
        
        if(touchMode == -1)
        	return -1;
        
        int selectedIndex = -1;
        int offset = 0;
        for(int i = 0; i < menuItemCount; i++) {
            int ox = menuItemData[offset];
            int oy = menuItemData[offset + 1];
            int width = menuItemData[offset + 2];
            int height = menuItemData[offset + 3];
            offset += 5;
            if(x >= ox && y >= oy && x < ox + width && y < oy + height) {
                selectedIndex = i;
                break;
            }
        }

        // Hover and press write the matching item into the selection field of the current
        // Game.state. A release sends the item's key only when it ends on the item already
        // hovered.
        if(selectedIndex >= 0) {
            switch(touchMode) {
            default:
                break;

            // Hover
            case 0:
            	// Hover falls through to the press case, so both move the highlight without
            	// selecting anything.
            // Press
            case 2:
                hoveredItem = selectedIndex;
                if(Game.state == 12) {
                    Game.menuIndex = selectedIndex;
                    if(lastHoverValue != Game.menuIndex) {
                        Game.repaintNeeded = true;
                        lastHoverValue = Game.menuIndex;
                    }
                } else if(Game.state == 23){
                    // Reversed mapping: item 0 sets menuIndex 1, and item 1 sets it to 0.
                    Game.menuIndex = 1 - selectedIndex;
                    if(lastHoverValue != Game.menuIndex) {
                        Game.repaintNeeded = true;
                        lastHoverValue = Game.menuIndex;
                    }
                } else if(Game.state == 4) {
                    // Adds the scroll offset so a visible row maps to an absolute entry. Example:
                    // with menuScroll 3, the second row (index 1) selects entry 4.
                    Game.mainMenuSelection = Game.menuScroll + selectedIndex;
                    if(lastHoverValue != Game.mainMenuSelection) {
                        Game.repaintNeeded = true;
                        lastHoverValue = Game.mainMenuSelection;
                    }
                } else if(Game.state == 17) {
                	if (Game.listMode != 2) {
	                    // Offset by one, so row 0 selects 1. Nothing is written while listMode is
	                    // 2.
	                    Game.listSelection = 1 + selectedIndex;
	                    if(lastHoverValue != Game.listSelection) {
	                        Game.repaintNeeded = true;
	                        lastHoverValue = Game.listSelection;
	                    }
                	}
                } else if(Game.state == 18) {
                	Game.detailFocus = 0;
                	// Pages 4 and 5 pin the selection to 0 and leave detailFocus at 0, with no
                	// repaint request.
                	if (Game.detailPage == 4 || Game.detailPage == 5) {
                		Game.detailSelection = 0;
                	} else {
	                    Game.detailSelection = selectedIndex;
	                    if(Game.state == 18) { 
	                    	Game.detailFocus = 1;
	                    	Game.resetDetailView();
	                    	Game.refreshDetailView();
	                    }
	                    if(lastHoverValue != Game.detailSelection) {
	                        Game.repaintNeeded = true;
	                        lastHoverValue = Game.detailSelection;
	                    }
                	}
                } else if(Game.state == 14) {
                    Game.globalMenuSelection = Game.menuScroll + selectedIndex;
                    if(lastHoverValue != Game.globalMenuSelection) {
                        Game.repaintNeeded = true;
                        lastHoverValue = Game.globalMenuSelection;
                    }
                } else if (Game.state == 15) {
                    // Offset by four: row 0 selects option 4, and row 1 selects 5.
                    Game.optionSelection = 4 + selectedIndex;
                    if(lastHoverValue != Game.optionSelection) {
                        Game.repaintNeeded = true;
                        lastHoverValue = Game.optionSelection;
                    }
                } else if (Game.state == 27) {
                    Game.choiceSelection = selectedIndex;
                    if(lastHoverValue != Game.choiceSelection) {
                        Game.repaintNeeded = true;
                        lastHoverValue = Game.choiceSelection;
                    }
                } else if(Game.state == 8) {
                    if(Game.unitListOpen) {
	                    Game.unitSelection = selectedIndex;
	                    // Clamps to the last unit. Example: with 3 units, touching row 4 selects
	                    // 2; with no units the result is -1.
	                    if(selectedIndex > Game.unitCount - 1)
	                        Game.unitSelection = Game.unitCount - 1;
	                    if(lastHoverValue != Game.unitSelection) {
	                        lastHoverValue = Game.unitSelection;
	                        Game.repaintNeeded = true;
	                    }
                    } else if(Game.actionListOpen) {
                        Game.actionSelection = selectedIndex;
                        if(Game.actionSelection > Game.actionCount - 1)
                            Game.actionSelection = Game.actionCount - 1;
                        
                        if(lastHoverValue != Game.actionSelection) {
                            lastHoverValue = Game.actionSelection;
                            Game.repaintNeeded = true;
                        }
                    }
                }
                
                System.out.println("    Touch :: Hover option: " + selectedIndex);
                break;

            // Release
            case 1:
                // A press and release that both arrive between two updates leave only the release
                // mode, so this needs hoveredItem set by an earlier update. A release on any other
                // item is dropped through resetTouch.
                if(hoveredItem == selectedIndex) {
                    int ox = menuItemData[selectedIndex * 5];
                    int oy = menuItemData[selectedIndex * 5 + 1];
                    int width = menuItemData[selectedIndex * 5 + 2];
                    int height = menuItemData[selectedIndex * 5 + 3];
                    if(touchX > ox && touchY > oy && touchX < ox + width && touchY < oy + height) {
                        System.out.println("    Touch ::  Select Menu Item ID " + selectedIndex);
                        if(Game.state == 18) { 
                        	Game.detailFocus = 1; 
                        	Game.resetDetailView();
                        	Game.refreshDetailView();
                        }
                        // Forgetting the last hover value makes the next hover request a repaint
                        // even for the same item.
                        lastHoverValue = -1;
                        Game.repaintNeeded = true;
                        System.out.println("    Touch :: Select option: " + selectedIndex);
                        // The item's key is pressed now and released at the start of the next
                        // update.
                        simulatePressKey(menuItemData[selectedIndex * 5 + 4]);
                        queueKeyRelease(menuItemData[selectedIndex * 5 + 4]);
                    }
                } else {
                    resetTouch();
                }
                break;
            }
        } else if(hoveredItem >= 0)
            hoveredItem = selectedIndex;
        return selectedIndex;
    }

    /**
     * The left soft key (row 12) is 75 by 40 at the bottom left, from (0, 200), and the right one
     * (row 13) spans x 325 to 400. While pageDirty is set, a shown left key is active but has zero
     * size.
     */
    private void initSoftKeys() {
        if(!pageDirty) {
            if(showPrimarySoftKey) {
                int y = 200;
                activateButton(12, 0, y, 75, 40);
            } else {
                clearButton(12);
            }
        } else {
            if(showPrimarySoftKey) {
                activateButton(12, 0, 0, 0, 0);
            } else {
                clearButton(12);
                pageDirty = false;
            }
        }
        
        if(showSecondarySoftKey) {
            int x = 325;
            int y = 200;
            activateButton(13, x, y, 75, 40);
        } else {
            clearButton(13);
        }
    }

    /**
     * Only records the choice; initSoftKeys applies it, so each state case calls this first.
     */
    private void setSoftKeys(boolean showPrimary, boolean showSecondary) {
        showPrimarySoftKey = showPrimary;
        showSecondarySoftKey = showSecondary;
    }

    private static int[] makePoint(int x, int y) {
        return new int[] {
            x, y
        };
    }

    /**
     * The canvas receives the key event synchronously, and simulatingKey is true only during that
     * call.
     */
    private static void simulatePressKey(int keyCode) {
        System.out.println("    Touch :: Simulate press key " + keyCode);
        simulatingKey = true;
        GloftCIVI.canvas.keyPressed(keyCode);
        simulatingKey = false;
    }

    private static void simulateReleaseKey(int keyCode) {
        System.out.println("    Touch :: Simulate release key " + keyCode);
        simulatingKey = true;
        GloftCIVI.canvas.keyReleased(keyCode);
        simulatingKey = false;
    }

    /**
     * The last-seen state fields start at -1, so the first update treats any state other than -1
     * as a change and builds its layout. The pendingKeyReleases flags match the table's 14 rows,
     * and menuItemData holds 20 items of 5 ints.
     */
    private TouchHandler(Game game) {
        currentButton = null;
        menuButtons = new MenuButton[20];
        touchX = -9999;
        prevX = -9999;
        touchY = -9999;
        prevY = -9999;
        pressCount = 0;
        releaseCount = 0;
        lastState = -1;
        lastSubstate = -1;
        menuItemData = new int[100];
        lastMenuId = -1;
        stateChanged = true;
        pendingKeyReleases = new boolean[buttons.length];
        hasPendingRelease = false;
        isLocked = false;
        lockCountdown = -1;
        lockMode = 0;
        isActive = false;
        delayFrames = 0;
        initialized = false;
        showPrimarySoftKey = true;
        showSecondarySoftKey = true;
        pageDirty = false;
        activeButton = -1;
        lockFlag = -1;
        lockFlags = 0;
        scratchBuffer = new int[120];
        frameCounter = 0;
        touchMode = -1;
        itemCursor = 0;
        touchStartX = -9999;
        touchStartY = -1;
        selectedIndex = 0;
        selectedSlot = -1;
        prevIndex = -1;
        prevMinX = -9999;
        prevMinY = -9999;
        needsRedraw = false;
        rectBuffer = new int[] {
            0, 0, 0, 0
        };
        rectTemp = new int[] {
            0, 0, 0, 0
        };
    }

    /**
     * Creates the single instance on first call; later calls return it and ignore the game
     * argument.
     */
    public static TouchHandler getInstance(Game game) {
        if(instance == null)
        	instance = new TouchHandler(game);
        return instance;
    }

}
