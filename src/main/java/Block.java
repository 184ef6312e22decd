/**
 * A one-tile actor of kind 1 that turns into a map tile when it comes to rest. tryFall runs the
 * shared update and then, when flags bit 0 is set, lets the block catch on a neighbouring tile of
 * stickiness 1. The flags also feed moveAndCollide, where bit 1 crushes type-5 tiles, and they
 * become the player's state when the block is lifted.
 */
final class Block
extends Actor {
    byte flags;

    Block() {
        this.setSize(65536, 65536);
        this.kind = 1;
    }

    final void tryFall() {
        this.update();
        if ((this.flags & 1) != 0) {
            int col = (this.x - this.speedX) / 65536;
            int row = (this.y - this.fallSpeed - 1) / 65536;
            // This applies only when the bottom is within a quarter tile of the next row and the
            // cell below is empty, and it undoes this tick's fall.
            if (((row + 1 << 16) - this.y < 16384) && AppTHQwale.solidity(AppTHQwale.tileAt(col, row + 1)) < 1) {
                if (AppTHQwale.stickiness(AppTHQwale.tileAt(col - 1, row)) == 1) {
                    this.y -= this.fallSpeed;
                    this.release();
                    return;
                }
                if (AppTHQwale.stickiness(AppTHQwale.tileAt(col + 1, row)) == 1) {
                    this.y -= this.fallSpeed;
                    this.release();
                }
            }
        }
    }

    /**
     * Turns an active block into a map tile. It stays active if its cell is already solid, and it
     * clears the player's thrownBlock.
     */
    protected final void release() {
        if (!this.active) {
            return;
        }
        int cell = AppTHQwale.cellAt(this.x, this.y - 1);
        if (AppTHQwale.solidity(AppTHQwale.tiles[cell]) >= 1) {
            return;
        }
        if (AppTHQwale.player.thrownBlock == this) {
            AppTHQwale.player.thrownBlock = null;
            if (AppTHQwale.launchState == 1) {
                AppTHQwale.messageTimer = 5;
                AppTHQwale.showMessage(2);
            }
        }
        this.active = false;
        AppTHQwale.settleBlock(cell, this);
    }
}
