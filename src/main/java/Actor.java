/**
 * Base for moving map objects. Block sets kind 1 and Crate sets kind 3, and kind 0 is cast to
 * Player. Gravity only runs while airborne is true, and landing clears it.
 */
class Actor {
    int x;
    int y;
    int width;
    int height;
    /**
     * Horizontal speed per tick; a wall hit zeroes it for blocks, and losing the floor zeroes it
     * for every kind.
     */
    int speedX = 0;
    /**
     * Vertical speed per tick, positive downward; gravity adds 4681 each tick up to 58982, and a
     * ceiling or floor hit zeroes it.
     */
    int fallSpeed = 0;
    /**
     * Position at the start of update; clampToGrid reads the move direction from it and rolls x
     * back to it, and chooseTarget ignores actors whose previous and current positions differ.
     */
    int prevX, prevY;
    int facing;
    /**
     * One-tick horizontal push set by handleTile, added to the speed in the next update and then
     * cleared.
     */
    int pendingPush;
    /**
     * Trigger cell the actor stands on this tick, or -1; update compares it with last tick's value
     * to decide when to call leaveTrigger.
     */
    int pendingCell;
    boolean active = false;
    byte kind = -1;
    /**
     * While positive during a descent, each tick spends one unit instead of moving down; any
     * horizontal movement or a ceiling hit clears it.
     */
    int cooldown = 0;
    /**
     * Grace ticks for kind 0: refilled to 3 by each floor check that finds ground, spent one per
     * tick without ground before falling, and zeroed whenever speedX is 0 at the start of update,
     * so a still player falls at once.
     */
    int patience;
    /**
     * Count of consecutive floor checks on a tile with overlay 8; any other tile resets it.
     */
    int stepCount = 0;
    boolean airborne;
    /**
     * With speedX nonzero, it makes moveAndCollide skip the floor probe, so the actor keeps moving
     * as if supported; for blocks a wall hit or a conveyor push clears it.
     */
    boolean waiting;
    boolean settled;

    final void setSize(int w, int h) {
        width = w;
        height = h;
    }

    // Positions and speeds are 16.16 fixed point; one tile is 65536 units.
    final void update() {
        prevX = x;
        prevY = y;
        // Saved before clearing so that, if moveAndCollide does not set pendingCell again this
        // tick, the trigger just left is reported at the end.
        int prevCell = pendingCell;
        pendingCell = -1;
        if (speedX == 0) {
            patience = 0;
        }
        int speed = speedX;
        // The push changes only this tick's step, clamped to ±58982; e.g. speedX 50000 plus a push
        // of 11796 gives 61796, so the actor moves 58982 while speedX stays 50000.
        if (pendingPush != 0) {
            int pushed = speed + pendingPush;
            speed = pushed < -58982 ? -58982 : (pushed > 58982 ? 58982 : pushed);
            pendingPush = 0;
        }
        x += speed;
        if (x != prevX) {
            cooldown = 0;
        }
        if (airborne) {
            // Rising always proceeds; only the descent is held back by cooldown, one tick per
            // unit.
            if (fallSpeed > 0 && cooldown > 0) {
                --cooldown;
            } else {
                y += fallSpeed;
                fallSpeed += 4681;
                fallSpeed = fallSpeed > 58982 ? 58982 : fallSpeed;
            }
        }
        // Horizontal collision is resolved first, against the new y; savedX keeps the unclamped x
        // so a landing can redo that check.
        int savedX = x;
        this.clampToGrid();
        int dy2 = y - prevY;
        if (dy2 != 0) {
            // y is the bottom edge, so a rising actor tests a point 6553 (a tenth of a tile) below
            // its top and a falling one tests the row just under its feet.
            int edgeY = dy2 < 0 ? y - height + 6553 : y + 1;
            int row = edgeY / 65536;
            // The footprint is narrowed by 6553 on each side so tiles touching only a corner are
            // ignored.
            int halfW = width / 2 - 6553;
            int minCol = (x - halfW) / 65536;
            int maxCol = (x + halfW) / 65536;
            int col = maxCol;
            while (col >= minCol) {
                int p = AppTHQwale.cellIndex(col, row);
                // Negative indices, off the map, read as tile 0.
                int tile = p < 0 ? 0 : AppTHQwale.tiles[p];
                int solid = AppTHQwale.solidity(tile);
                if (dy2 < 0) {
                    // Ceilings need solidity 3 or more; y is set so the top edge sits on the
                    // cell's lower boundary.
                    if (solid >= 3) {
                        y = (row << 16) + 65536 + height;
                        cooldown = 0;
                        fallSpeed = 0;
                        break;
                    }
                } else if (solid >= 2 && prevY < (row << 16) + 6553) {
                    y = row << 16;
                    fallSpeed = 0;
                    airborne = false;
                    // After landing, x is restored and clamped again from the landed y, now with
                    // airborne false, so a grounded player's wall contact is counted.
                    x = savedX;
                    this.clampToGrid();
                    break;
                }
                --col;
            }
        }
        // Grounded actors probe the floor each tick, which may set airborne again.
        if (!airborne) {
            this.moveAndCollide();
        }
        // Reported only when a trigger was held last tick and a different one, or none, is held
        // now.
        if (prevCell != -1 && pendingCell != prevCell) {
            AppTHQwale.leaveTrigger(prevCell);
        }
    }

    final void clampToGrid() {
        // The player is blocked only by solidity 3 or more, other kinds by any solidity of at
        // least 1.
        int minTile = kind == 0 ? 3 : 1;
        int delta = x - prevX;
        if (delta != 0) {
            int edgeX = delta < 0 ? x - width / 2 : x + width / 2;
            int col = edgeX / 65536;
            // For the player the top 16384 (a quarter tile) of its height is not tested, so it can
            // pass under a ledge that covers only its head.
            int reach = height;
            if (kind == 0) {
                reach -= 16384;
            }
            // Rows run from a tenth of a tile below the tested top to a tenth above the bottom;
            // e.g. a player with y 655360 tests rows 8 and 9.
            int testMin = (y - reach + 6553) / 65536;
            int testMax = (y - 6553) / 65536;
            int row = testMin;
            while (row <= testMax) {
                int cell = AppTHQwale.cellIndex(col, row);
                int tile = cell < 0 ? 0 : AppTHQwale.tiles[cell];
                if (AppTHQwale.solidity(tile) >= minTile) {
                    // leftBound and rightBound are the centre positions at which the actor's edge
                    // touches the cell's left or right side.
                    int leftBound = (col << 16) - (width >> 1);
                    int rightBound = (col + 1 << 16) + (width >> 1);
                    // Moving left, x goes to the wall's right side but never further right than
                    // where it started; moving right is the mirror, and only the first blocking
                    // cell is used.
                    if (x - prevX < 1) {
                        x = prevX < rightBound ? prevX : rightBound;
                    } else if (x - prevX > 1) {
                        x = prevX > leftBound ? prevX : leftBound;
                    }
                    if (kind == 1) {
                        speedX = 0;
                        waiting = false;
                    } else if (kind == 0 && !airborne) {
                        // wallTicks counts ticks a grounded player spends pressed against a wall.
                        AppTHQwale.player.wallTicks++;
                    }
                    return;
                }
                ++row;
            }
        }
    }

    private void handleTile(int tile) {
        // A conveyor whose variant is enabled pushes 11796 per tick, leftward for direction 1 and
        // rightward otherwise; a block also drops its own speed so it rides the push.
        int k = AppTHQwale.tileVariant(tile);
        if (AppTHQwale.variantEnabled[k]) {
            int n = AppTHQwale.tileDirection(tile);
            pendingPush = n == 1 ? -11796 : 11796;
            if (kind == 1) {
                speedX = 0;
                waiting = false;
            }
        }
    }

    final void moveAndCollide() {
        int halfW = width / 2 - 6553;
        int colLo = (x - halfW) / 65536;
        int colHi = (x + halfW) / 65536;
        int belowRow = (y + 1) / 65536;
        // hasOpen marks a column under the footprint without floor; conveyorTile keeps the last
        // type-2 tile found scanning left to right, so the rightmost wins.
        int hasOpen = 0;
        int conveyorTile = 0;
        int noFloor;
        if (speedX != 0 && waiting) {
            noFloor = 0;
        } else {
            noFloor = 1;
            int i = colLo;
            while (i <= colHi) {
                int p = AppTHQwale.cellIndex(i, belowRow);
                int tile = AppTHQwale.tiles[p];
                if (AppTHQwale.solidity(tile) >= 2) {
                    noFloor = 0;
                } else {
                    hasOpen = 1;
                }
                if (AppTHQwale.tileType(tile) == 2) {
                    conveyorTile = tile;
                }
                ++i;
            }
        }
        // With no floor, a player with patience left stays grounded this tick and spends one;
        // otherwise the actor starts falling and loses its horizontal speed.
        if (noFloor != 0) {
            if (kind == 0 && patience > 0) {
                --patience;
                return;
            }
            airborne = true;
            speedX = 0;
            return;
        }
        if (kind == 0) {
            patience = 3;
        }
        // Non-players take the conveyor from any column; the player only when partly over an open
        // column, because a fully supported player gets it from the centre tile in case 2.
        if (conveyorTile != 0 && (kind != 0 || hasOpen != 0)) {
            this.handleTile(conveyorTile);
        }
        int centerCol = x / 65536;
        int centerIdx = AppTHQwale.cellIndex(centerCol, belowRow);
        int groundTile = AppTHQwale.tiles[centerIdx];
        int tileType = AppTHQwale.tileType(groundTile);
        // Keyed on the type of the tile under the centre column. A block at rest (no push, no
        // speed, not airborne) becomes a map tile in every branch except on a type-2 tile whose
        // variant is enabled.
        switch (tileType) {
            case 2: {
                if (kind == 0 && hasOpen == 0) {
                    this.handleTile(groundTile);
                }
                int k = AppTHQwale.tileVariant(groundTile);
                if (!AppTHQwale.variantEnabled[k] && kind == 1) {
                    if (pendingPush != 0 || speedX != 0 || airborne) break;
                    ((Block)this).release();
                }
                break;
            }
            case 5: {
                // A type-5 tile is cleared when a block with flags bit 1 rests on it or a curled
                // player lands on it this tick; the recursive call then probes again over the
                // emptied cell, which now takes the default branch.
                if (kind == 1 && (((Block)this).flags & 2) != 0 || kind == 0 && ((Player)this).curled && y != prevY) {
                    int cell = AppTHQwale.withVariant(AppTHQwale.withSolidity(AppTHQwale.withType(groundTile, 0), 0), 0);
                    AppTHQwale.tiles[centerIdx] = cell;
                    this.moveAndCollide();
                    return;
                }
                if (kind != 1) break;
                if (pendingPush != 0 || speedX != 0 || airborne) break;
                ((Block)this).release();
                break;
            }
            default: {
                if (kind != 1) break;
                if (pendingPush != 0 || speedX != 0 || airborne) break;
                ((Block)this).release();
                break;
            }
        }
        int overlay = AppTHQwale.overlayType(groundTile);
        // Overlay 8 scales horizontal speed to 5/9 each tick, e.g. 21845 becomes 12136; a block
        // within 8192 of the cell centre stops there and becomes a tile.
        if (overlay == 8) {
            ++stepCount;
            if (kind == 1) {
                int cellCenter = 32768 + (centerCol << 16);
                int offset = x - cellCenter;
                if (AppTHQwale.abs(offset) < 8192) {
                    speedX = 0;
                    ((Block)this).release();
                }
            }
            speedX = 5 * speedX / 9;
        } else {
            stepCount = 0;
        }
        // Overlays are read from the cell holding the actor's bottom edge, and act only once the
        // bottom is within the lowest tenth of that cell.
        int footRow = (y - 1) / 65536;
        int footIdx = AppTHQwale.cellIndex(centerCol, footRow);
        int footTile = AppTHQwale.tiles[footIdx];
        int footOverlay = AppTHQwale.overlayType(footTile);
        if (footOverlay == 0) {
            return;
        }
        int cellValue = AppTHQwale.overlayValue(footTile);
        int footRowBottom = (footRow + 1 << 16) - 6553;
        if (footRowBottom > y) {
            return;
        }
        switch (footOverlay) {
            case 7: {
                // A trigger is entered again on every tick the actor stands on it.
                pendingCell = cellValue;
                AppTHQwale.enterTrigger(pendingCell);
                break;
            }
        }
        // Pickups with overlay 4 are collected only by the player.
        if (kind != 0) {
            return;
        }
        switch (footOverlay) {
            case 4: {
                AppTHQwale.bonusPopup = AppTHQwale.makePopup(8, AppTHQwale.popupFont, cellValue + 11);
                AppTHQwale.playSound(68);
                // Overlay and solidity are cleared so the pickup fires once.
                int cleared = AppTHQwale.withSolidity(AppTHQwale.withOverlay(footTile, 0), 0);
                AppTHQwale.tiles[footIdx] = cleared;
            }
        }
    }
}
