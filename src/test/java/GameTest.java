/*
 * Plays short scenes on small maps and checks the player, tiles, score and actors afterwards.
 * Play's load, hold, press and run drive AppTHQwale.tick directly, as the game thread would. Each
 * test begins with loadLevel, which rebuilds the map, the actors, the score, the powers and the
 * timers, so each test starts from its own map. The key constants are the game-action codes that
 * keyBit maps to LEFT, RIGHT, DOWN and FIRE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What the player can do, one test each. */
public class GameTest extends Play {
    @Test
    public void walksBothWaysUntilAWall() {
        load("########",
             "#      #",
             "#  P   #",
             "########");
        hold(RIGHT, 3);
        // tick sets speedX to 16384, a quarter tile, while RIGHT is held, so three ticks move
        // 49152 units from the centre of column 3.
        assertEquals(center(3) + 3 * 16384, AppTHQwale.player.x);
        hold(RIGHT, 20);
        // Twenty more ticks would go past column 6; the test expects the wall at column 7 to leave
        // the player at that cell's centre.
        assertEquals(center(6), AppTHQwale.player.x);
        hold(LEFT, 30);
        assertEquals(center(1), AppTHQwale.player.x);
        // loadLevel puts y, the actor's bottom, one tile below the 'P' row, so a player on row 2
        // stands on row 3's floor at y 3 tiles.
        assertEquals(3 * TILE, AppTHQwale.player.y);
    }

    @Test
    public void hopsOneStepButNotTwoUnlessPowerZero() {
        // Both maps start the player at y 5 tiles; the right side rises one cell in oneStep and
        // two cells in twoSteps.
        String[] oneStep = {"#######", "#     #", "#     #", "#     #", "#P  ###", "#######"};
        String[] twoSteps = {"#######", "#     #", "#     #", "#   ###", "#P  ###", "#######"};
        load(oneStep);
        hold(RIGHT, 30);
        // Held against the step, tick calls tryHopUp once wallTicks passes 2, and the player ends
        // on top of the step.
        assertEquals(4 * TILE, AppTHQwale.player.y);
        load(twoSteps);
        hold(RIGHT, 30);
        // Without power 0 the two-cell step is too high, so the player stays on the floor at
        // column 3, the last cell before it.
        assertEquals(5 * TILE, AppTHQwale.player.y);
        assertEquals(center(3), AppTHQwale.player.x);
        load(twoSteps);
        // Power 0, as a caught crate of kind 0 gives it.
        AppTHQwale.powers = 1;
        hold(RIGHT, 30);
        // The higher hop clears both cells, and the player stands on top of the two-cell step at y
        // 3 tiles.
        assertEquals(3 * TILE, AppTHQwale.player.y);
    }

    @Test
    public void fallsOffALedgeAfterAGrace() {
        load("########",
             "#      #",
             "#P     #",
             "###    #",
             "#      #",
             "#      #",
             "########");
        // Eight steps leave the floor; three more are the grace.
        hold(RIGHT, 10);
        // Ten ticks put the player past the ledge, but it is still at the height of row 3's top.
        assertEquals(3 * TILE, AppTHQwale.player.y);
        hold(RIGHT, 20);
        // It then falls to the floor of row 6, the bottom wall.
        assertEquals(6 * TILE, AppTHQwale.player.y);
    }

    @Test
    public void digsTwiceAndCarriesWhatWasDug() {
        load("#######",
             "#     #",
             "#     #",
             "#dPe  #",
             "#######");
        // loadLevel sets facing to 2, and state -1 means nothing is carried, so FIRE calls
        // tryDigOrLift on the 'e' cell to the right.
        press(FIRE, 13);
        assertEquals(0, tile(3, 3));
        assertEquals(200, AppTHQwale.score);
        assertEquals(-1, AppTHQwale.player.state);
        // One LEFT tick sets facing to 1 for the 'd' cell; the quarter-tile step still leaves the
        // player in column 2.
        hold(LEFT, 1);
        press(FIRE, 13);
        assertEquals(0, tile(1, 3));
        assertEquals(300, AppTHQwale.score);
        // The sticky variant dug first is the carried block's flag.
        assertEquals(1, AppTHQwale.player.state);
    }

    @Test
    public void liftsTheBlockAheadAndGrows() {
        load("#######",
             "#     #",
             "#     #",
             "#Po   #",
             "#######");
        press(FIRE, 6);
        assertEquals(0, tile(2, 3));
        assertEquals(0, AppTHQwale.player.state);
        // Carrying adds 65535 units, about one tile, to the standing height of 124519.
        assertEquals(190054, AppTHQwale.player.height);
    }

    @Test
    public void throwsTheBlockWhichSlidesAndSettlesAtTheWall() {
        load("##########",
             "#        #",
             "#        #",
             "#Ps      #",
             "##########");
        press(FIRE, 6);
        // With all seven blocks in play the throw fails, and the player keeps its load and size.
        for (int i = 0; i < 7; i++) {
            // spawnBlock takes the first inactive slot, so seven calls fill all seven slots.
            AppTHQwale.spawnBlock(center(6), TILE, 0);
        }
        press(FIRE, 1);
        assertEquals(1, AppTHQwale.player.state);
        assertEquals(190054, AppTHQwale.player.height);
        // Frees every slot so that the next FIRE can spawn the thrown block.
        for (Block block : AppTHQwale.blocks) {
            block.active = false;
        }
        press(FIRE, 1);
        assertEquals(-1, AppTHQwale.player.state);
        assertEquals(124519, AppTHQwale.player.height);
        assertEquals(0, AppTHQwale.messageTimer);
        // Thirty ticks let the block slide to the right wall. settleBlock then writes it into
        // column 8 as a type-3 tile whose variant is the sticky flag 1.
        run(30);
        assertEquals(3, AppTHQwale.tileType(tile(8, 3)));
        assertEquals(1, AppTHQwale.tileVariant(tile(8, 3)));
        assertNull(AppTHQwale.player.thrownBlock);
        assertEquals(2, AppTHQwale.message);
        assertTrue(AppTHQwale.messageTimer > 0);
    }

    @Test
    public void curlsAndUncurlsAndBreaksACrumblingFloorWhenFallingCurled() {
        load("#######",
             "#     #",
             "#P    #",
             "##    #",
             "#~~~~~#",
             "#     #",
             "#######");
        // With nothing running, DOWN starts action 3 because curled is false; curled, the player
        // is one tile high.
        press(DOWN, 6);
        assertTrue(AppTHQwale.player.curled);
        assertEquals(TILE, AppTHQwale.player.height);
        // Four steps put the player over the gap, and standing still drops it.
        hold(RIGHT, 4);
        run(20);
        // The test expects the curled fall to empty cell (2,4) and the player to drop through to
        // row 6's floor.
        assertEquals(0, tile(2, 4));
        assertEquals(6 * TILE, AppTHQwale.player.y);
        // Now curled is true, so DOWN starts action 4 and the standing height returns.
        press(DOWN, 6);
        assertFalse(AppTHQwale.player.curled);
        assertEquals(124519, AppTHQwale.player.height);
    }

    @Test
    public void conveyorsRunWhileTheSwitchIsHeld() {
        load("##########",
             "#        #",
             "#        #",
             "#Pto     #",
             "####>>>>##");
        // Four quarter-tile steps from center(1) end at center(2), on the 't' cell; the test
        // expects that cell to switch on variant 0.
        hold(RIGHT, 4);
        press(FIRE, 6);
        assertTrue(AppTHQwale.variantEnabled[0]);
        press(FIRE, 12);
        Block block = AppTHQwale.player.thrownBlock;
        assertNotNull(block);
        // The running belt, not the throw, moves the block.
        assertEquals(0, block.speedX);
        int x = block.x;
        run(1);
        // One tick of the running belt moves the block 11796 units, about 0.18 tile.
        assertEquals(x + 11796, block.x);
        // Three LEFT ticks move the player back to column 1, off the 't' cell.
        hold(LEFT, 3);
        assertFalse(AppTHQwale.variantEnabled[0]);
        run(2);
        assertFalse(block.active);
        int col = AppTHQwale.toColumn(block.x);
        // With the belt stopped, the block settles above a belt cell, and that cell keeps type 2.
        assertEquals(2, AppTHQwale.tileType(tile(col, 4)));
        assertEquals(3, AppTHQwale.tileType(tile(col, 3)));
    }

    @Test
    public void heavyBlockBreaksCrumblingFloorAndStickyBlockSticks() {
        load("##########",
             "#        #",
             "#        #",
             "#Ph      #",
             "####~~####",
             "#        #",
             "##########");
        press(FIRE, 6);
        press(FIRE, 40);
        assertEquals(0, tile(4, 4));
        // The heavy block, variant 2, breaks cell (4,4) and settles one row lower, on the floor of
        // row 6.
        assertEquals(2, AppTHQwale.tileVariant(tile(4, 5)));
        load("##########",
             "#        #",
             "#        #",
             "#Ps      #",
             "##### g###",
             "##### g###",
             "#        #",
             "##########");
        press(FIRE, 6);
        press(FIRE, 40);
        // It stops beside the sticky wall instead of falling to the floor.
        assertEquals(1, AppTHQwale.tileVariant(tile(5, 4)));
        // A free fall would have ended at cell (5,6), on row 7's floor; that cell stays empty.
        assertEquals(0, tile(5, 6));
    }

    @Test
    public void slowFloorStopsABlockAtACellCentre() {
        load("###########",
             "#         #",
             "#         #",
             "#Po       #",
             "####______#",
             "###########");
        // The first FIRE lifts the plain block, and the second throws it right over the '_' cells.
        press(FIRE, 6);
        press(FIRE, 40);
        // Slowed from a third of a tile a tick, it stops within 1/8 tile of a cell centre.
        assertEquals(3, AppTHQwale.tileType(tile(4, 3)));
        assertEquals(0, tile(9, 3));
    }

    @Test
    public void pickupShowsPopupElevenOnce() {
        load("#######",
             "#     #",
             "#     #",
             "#P*   #",
             "#######");
        // Solidity 1 stops only blocks, so the player walks onto the '*' cell, which empties and
        // raises popup 11.
        hold(RIGHT, 4);
        assertNotNull(AppTHQwale.bonusPopup);
        assertEquals(11, AppTHQwale.bonusPopup.text);
        assertEquals(0, tile(2, 3));
        // tick counts bonusPopup.ticks down and sets it to null at zero.
        run(8);
        assertNull(AppTHQwale.bonusPopup);
    }

    @Test
    public void catchesTheCrateForItsPower() {
        load("#######",
             "#     #",
             "#     #",
             "#PC   #",
             "#######");
        Crate crate = AppTHQwale.crates[0];
        press(FIRE, 7);
        assertEquals(1500, AppTHQwale.score);
        assertFalse(crate.active);
        assertEquals(crate, AppTHQwale.player.heldItem);
        // hasPower reads the bit that catchCrate sets for the held crate's kind, whichever kind
        // that is.
        assertTrue(AppTHQwale.hasPower(crate.crateKind));
        // paint draws the load's 16-pixel box at feetY + slideY, and 124519 >> 12 is 30, so -46
        // puts the box right on top of the 30-pixel player.
        assertEquals(-AppTHQwale.toPixels(124519) - 16, AppTHQwale.player.slideY);
    }

    @Test
    public void targetFramesTheDigCellAhead() {
        load("#######",
             "#     #",
             "#     #",
             "#Pd   #",
             "#######");
        run(1);
        // chooseTarget runs at the end of every tick; paint frames the target with a 16-pixel
        // square around these centre coordinates.
        assertEquals(center(2), AppTHQwale.player.targetX);
        assertEquals(center(3), AppTHQwale.player.targetY);
        hold(LEFT, 1);
        // Facing left, the player faces a plain wall with nothing to dig, and -1 marks no target,
        // so no frame is drawn.
        assertEquals(-1, AppTHQwale.player.targetX);
    }
}
