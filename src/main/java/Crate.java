final class Crate
extends Actor {
    byte crateKind;
    int timer;
    int phase;
    int count;

    Crate() {
        this.setSize(65536, 65536);
        this.kind = 3;
    }

    /**
     * Centred horizontally, with the bottom on the cell's lower edge. Motion and trigger state are
     * reset and a new crateKind is drawn.
     */
    final void placeAt(int cell) {
        int c = cell % AppTHQwale.mapWidth;
        int r = cell / AppTHQwale.mapWidth;
        this.x = (c << 16) + 32768;
        this.y = (r << 16) + 65536;
        this.speedX = 0;
        this.fallSpeed = 0;
        this.active = true;
        this.airborne = false;
        this.facing = 2;
        this.waiting = false;
        this.patience = 0;
        this.pendingPush = 0;
        this.pendingCell = -1;
        this.crateKind = (byte)AppTHQwale.nextCrateKind();
        this.timer = 0;
        this.phase = 0;
        this.count = 0;
    }
}
