/**
 * Keeps the latest raw touch point and whether a finger is down. Game marks that point on screen.
 */
final class TouchEvents {
    static int x = -1;
    static int y = -1;
    static boolean down;

    static void pressed(int i, int j) {
        touch(i, j, true);
    }

    static void moved(int i, int j) {
        touch(i, j, down);
    }

    static void released(int i, int j) {
        touch(i, j, false);
    }

    private static void touch(int i, int j, boolean flag) {
        x = i;
        y = j;
        down = flag;
        // The mark moves, so the screen is drawn again
        Game.repaintNeeded = true;
    }
}
