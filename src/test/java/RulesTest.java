/*
 * Checks the rules that play rests on, mostly through AppTHQwale's static helpers. It covers how
 * loadLevel's legend packs each character into tile bit fields, how number keys and joystick codes
 * map to moves, what lies outside the map, the seven-block limit, box overlaps, and when lifting
 * and throwing fail. Most tests load through Play, which runs one tick; the legend test calls
 * loadLevel directly, so no tick runs there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The rules that play rests on: the level legend, the keys, the map edges, lifting and throwing. */
public class RulesTest extends Play {
    /**
     * Reads each field with its own getter; overlayValue must be 0, since loadLevel never sets
     * bits 16-23.
     */
    static void assertTile(int tile, int type, int solidity, int variant, int direction, int sticky, int overlay) {
        assertEquals(type, AppTHQwale.tileType(tile));
        assertEquals(solidity, AppTHQwale.solidity(tile));
        assertEquals(variant, AppTHQwale.tileVariant(tile));
        assertEquals(direction, AppTHQwale.tileDirection(tile));
        assertEquals(sticky, AppTHQwale.stickiness(tile));
        assertEquals(overlay, AppTHQwale.overlayType(tile));
        assertEquals(0, AppTHQwale.overlayValue(tile));
    }

    @Test
    public void legendGivesEachCellItsFields() {
        // Two rows of 17 characters, so mapWidth is 17. Row 0 holds one of each legend character
        // in columns 0-15 and ends in a space; the 'P' at the end of row 1 places the player.
        AppTHQwale.loadLevel("#=oshdef><~*t_gC \n                P");
        // Each entry is type, solidity, variant, direction, stickiness and overlay for one column;
        // 'C' leaves its cell empty.
        int[][] fields = {
            {0, 3, 0, 0, 0, 0}, {0, 2, 0, 0, 0, 0}, {3, 3, 0, 0, 0, 0}, {3, 3, 1, 0, 0, 0},
            {3, 3, 2, 0, 0, 0}, {4, 3, 0, 0, 0, 0}, {4, 3, 1, 0, 0, 0}, {4, 3, 2, 0, 0, 0},
            {2, 3, 0, 0, 0, 0}, {2, 3, 0, 1, 0, 0}, {5, 3, 0, 0, 0, 0}, {0, 1, 0, 0, 0, 4},
            {0, 0, 0, 0, 0, 7}, {0, 3, 0, 0, 0, 8}, {0, 3, 0, 0, 1, 0}, {0, 0, 0, 0, 0, 0},
        };
        for (int col = 0; col < fields.length; col++) {
            int[] f = fields[col];
            assertTile(tile(col, 0), f[0], f[1], f[2], f[3], f[4], f[5]);
        }
        assertEquals(center(15), AppTHQwale.crates[0].x);
        assertEquals(center(16), AppTHQwale.player.x);
        // With no tick run, y is still where loadLevel put it: row 1 plus one tile.
        assertEquals(2 * TILE, AppTHQwale.player.y);
    }

    @Test
    public void numberKeysWalkAndAnActionHoldsThePlayer() {
        load("########",
             "#      #",
             "#  P   #",
             "########");
        hold(Canvas.KEY_NUM6, 2);
        // Two ticks at 16384 units each move half a tile.
        assertEquals(center(3) + 2 * 16384, AppTHQwale.player.x);
        hold(Canvas.KEY_NUM4, 1);
        assertEquals(1, AppTHQwale.player.facing);
        int x = AppTHQwale.player.x;
        // Walking waits for the action that FIRE starts, and a held FIRE is taken once.
        AppTHQwale.onKeyPressed(Canvas.KEY_NUM5);
        hold(LEFT, 5);
        // The test expects the FIRE press to start an action; while pendingAction is not -1, tick
        // sets speedX to 0, so LEFT does not move the player.
        assertEquals(x, AppTHQwale.player.x);
        // FIRE is still held but is not taken again, because the first tick cleared keysPressed.
        run(2);
        assertEquals(-1, AppTHQwale.player.pendingAction);
        AppTHQwale.onKeyReleased(Canvas.KEY_NUM5);
    }

    @Test
    public void outsideTheMapIsEmptyAndBlocksAreLimitedToSeven() {
        load("###",
             "#P#",
             "###");
        // cellIndex returns -1 for any column or row outside the 3 by 3 map, and tileAt turns that
        // into tile 0.
        assertEquals(-1, AppTHQwale.cellIndex(3, 0));
        assertEquals(-1, AppTHQwale.cellIndex(0, -1));
        assertEquals(0, AppTHQwale.tileAt(-1, 1));
        for (int i = 0; i < 7; i++) {
            AppTHQwale.spawnBlock(center(1), TILE, 0);
        }
        // The eighth call finds no inactive block and returns null.
        assertNull(AppTHQwale.spawnBlock(center(1), TILE, 0));
        // Boxes that only touch do not overlap; a negative inset grows the first box.
        Block a = AppTHQwale.blocks[0];
        Block b = AppTHQwale.blocks[1];
        b.x = a.x + TILE;
        assertFalse(AppTHQwale.overlaps(a, b, 0, 0));
        // An insetX of -1 moves a's right edge one unit right, past b's left edge.
        assertEquals(true, AppTHQwale.overlaps(a, b, -1, 0));
    }

    @Test
    public void liftsOnlyTheTopOfAStackOfTwo() {
        load("#####",
             "#   #",
             "#   #",
             "# s #",
             "#Po #",
             "#####");
        // Facing right at an 'o' with an 's' on top, FIRE takes the top block: state becomes the
        // sticky variant 1.
        press(FIRE, 6);
        assertEquals(1, AppTHQwale.player.state);
        assertEquals(0, tile(2, 3));
        load("#####",
             "#   #",
             "# o #",
             "# s #",
             "#Po #",
             "#####");
        // With a third block on top, the test expects no lift: state stays -1 and the top 'o'
        // stays in its cell.
        press(FIRE, 6);
        assertEquals(-1, AppTHQwale.player.state);
        assertEquals(3, AppTHQwale.tileType(tile(2, 2)));
    }

    @Test
    public void throwGoesOneRowUpOverALowWallAndNotPastAHighOne() {
        load("######",
             "#    #",
             "#    #",
             "#    #",
             "##Po #",
             "######");
        // Lifts the plain block, then one LEFT tick turns the player toward the wall at column 1.
        press(FIRE, 6);
        hold(LEFT, 1);
        press(FIRE, 10);
        assertEquals(-1, AppTHQwale.player.state);
        // The wall is one cell high, so the block goes up a row and settles on top of it.
        assertEquals(3, AppTHQwale.tileType(tile(1, 3)));
        load("######",
             "#    #",
             "##   #",
             "##   #",
             "##Po #",
             "######");
        press(FIRE, 6);
        hold(LEFT, 1);
        press(FIRE, 10);
        // Here the wall is three cells high; the throw fails and the plain block, state 0, stays
        // carried.
        assertEquals(0, AppTHQwale.player.state);
    }

    @Test
    public void messageCountsDownOnceASecond() {
        load("###",
             "#P#",
             "###");
        // tick lowers messageTimer when tickCount reaches a multiple of 15, and any 15 ticks in a
        // row include exactly one.
        AppTHQwale.messageTimer = 2;
        run(15);
        assertEquals(1, AppTHQwale.messageTimer);
        run(15);
        assertEquals(0, AppTHQwale.messageTimer);
    }
}
