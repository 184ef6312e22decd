/** Drives the game as the program does: a map of the test's own, keys and ticks. */
abstract class Play {
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int DOWN = -2;
    static final int FIRE = -5;
    static final int TILE = 65536;

    static void load(String... rows) {
        AppTHQwale.loadLevel(String.join("\n", rows));
        // One tick to stand, as the game does before any key.
        run(1);
    }

    static void run(int ticks) {
        for (int i = 0; i < ticks; i++) {
            AppTHQwale.tick();
        }
    }

    static void hold(int key, int ticks) {
        AppTHQwale.onKeyPressed(key);
        run(ticks);
        AppTHQwale.onKeyReleased(key);
    }

    // A press and release, then enough ticks for any action to end.
    static void press(int key, int ticks) {
        AppTHQwale.onKeyPressed(key);
        AppTHQwale.onKeyReleased(key);
        run(ticks);
    }

    static int tile(int col, int row) {
        return AppTHQwale.tileAt(col, row);
    }

    static int center(int col) {
        return col * TILE + TILE / 2;
    }
}
