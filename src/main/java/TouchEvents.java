/**
 * Keeps the latest raw touch point and whether a finger is down. Game marks that point on screen.
 */
final class TouchEvents {
    /**
     * This stays -1 until the first touch, so the first mark is drawn partly off screen.
     */
    static int x = -1;
    static int y = -1;
    static boolean down;

    static void pressed(int pointX, int pointY) {
        touch(pointX, pointY, true);
    }

    static void moved(int pointX, int pointY) {
        // A move keeps the finger state, so a drag report never marks the finger down by itself.
        touch(pointX, pointY, down);
    }

    static void released(int pointX, int pointY) {
        touch(pointX, pointY, false);
    }

    private static void touch(int pointX, int pointY, boolean fingerDown) {
        x = pointX;
        y = pointY;
        down = fingerDown;
        // The mark moves, so the screen is drawn again
        Game.repaintNeeded = true;
    }
}
