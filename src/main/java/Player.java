/**
 * The player actor (kind 0), one tile wide and 124519 tall, which grows to 190054 while carrying
 * something (state other than -1) and shrinks to one tile while curled. chooseTarget picks what to
 * highlight ahead, tryDigOrLift and startAction begin a timed action, and updateAnimation advances
 * pendingAction one step per call, applying its effect on a fixed step: step 12 of action 0
 * removes the dug tile, step 5 of action 1 takes a crate, block or tile. tryLaunch turns the
 * carried state into a moving Block, and tryHopUp with startBounce gives a jump when the column
 * ahead has room.
 */
final class Player
extends Actor {
    /**
     * What is carried, -1 for nothing; it comes from a lifted block's flags, a lifted tile's
     * variant or the dug powerFlags, and is handed to spawnBlock on launch.
     */
    byte state;
    /**
     * Bits gathered by digging, 1 from variant 1 and 2 from variant 2; they move into state on
     * every second dig.
     */
    byte powerFlags;
    int animFrame;
    int animSet;
    int stepPhase;
    int heading;
    int armFrame;
    /**
     * Drawing offsets rebuilt on each updateAnimation call; slideX and slideY are not reset there
     * and keep their last values until an action or pose sets them.
     */
    int offsetX;
    int offsetY;
    int jitterX;
    int jitterY;
    int slideX;
    int slideY;
    /**
     * Ticks spent pressed against a wall while grounded, counted in clampToGrid; reset by a hop
     * attempt, a bounce and a finished dig.
     */
    int wallTicks;
    boolean curled;
    byte digCount;
    /**
     * Step index of pendingAction, advanced once per updateAnimation call.
     */
    int actionTick;
    /**
     * Running action, -1 for none; updateAnimation clears it on the action's last step.
     */
    int pendingAction;
    boolean wasAirborne;
    /**
     * Cell centre or actor position picked by chooseTarget, -1 when nothing is targeted.
     */
    int targetX;
    int targetY;
    /**
     * Last launched block; Block.release clears it when that block becomes a tile.
     */
    Block thrownBlock;
    /**
     * Crate caught by a lift; while set, the idle pose draws it above the head.
     */
    Crate heldItem;

    /**
     * 124519 is about 1.9 tiles; state and the targets start at -1, meaning nothing carried or
     * targeted.
     */
    Player() {
        this.setSize(65536, 124519);
        this.kind = 0;
        this.state = -1;
        this.pendingAction = -1;
        this.targetX = -1;
        this.targetY = -1;
    }

    final void startAction(int action) {
        // actionTick restarts so the next updateAnimation runs step 0 of the new action.
        this.pendingAction = action;
        this.actionTick = 0;
    }

    final void chooseTarget() {
        // Cleared first so that, when no rule below matches, nothing is targeted.
        this.targetX = -1;
        this.targetY = -1;
        // Only an empty-handed player with no running action gets a target.
        if (this.state != -1 || this.pendingAction != -1) {
            return;
        }
        int halfWidth = this.width / 2;
        int ledgeDistance = 21845;
        // The probe point is 21845 (a third of a tile) beyond the front edge, in the row just
        // above the bottom edge.
        int ledgeX = this.facing == 2 ? this.x + halfWidth + ledgeDistance : this.x - halfWidth - ledgeDistance;
        int ledgeRow = this.y - 1;
        int ledgeCol = ledgeX / 65536;
        int ledgeTileRow = ledgeRow / 65536;
        int cellIdx = AppTHQwale.cellIndex(ledgeCol, ledgeTileRow);
        int tile = cellIdx < 0 ? 0 : AppTHQwale.tiles[cellIdx];
        int tt = AppTHQwale.tileType(tile);
        // First choice is a type-4 tile there while grounded, unless the cell above it is type 3.
        if (tt == 4 && !this.airborne && AppTHQwale.tileType(AppTHQwale.tiles[cellIdx - AppTHQwale.mapWidth]) != 3) {
            this.targetX = (ledgeCol << 16) + 32768;
            this.targetY = (ledgeTileRow << 16) + 32768;
            return;
        }
        // Second choice is a liftable tile ahead, which is also allowed in the air.
        int cell = this.findLiftableCell();
        if (cell != -1) {
            int c = cell % AppTHQwale.mapWidth;
            int r = cell / AppTHQwale.mapWidth;
            this.targetX = (c << 16) + 32768;
            this.targetY = (r << 16) + 32768;
            return;
        }
        if (this.airborne) {
            return;
        }
        // Last, on the ground only, a crate or block ahead that is grounded and did not move this
        // tick, targeted half a tile above its bottom.
        Actor target = this.findTargetActor();
        if (target == null) return;
        if (target.airborne) return;
        if (target.prevY != target.y) return;
        if (target.prevX != target.x) return;
        this.targetX = target.x;
        this.targetY = target.y - 32768;
    }

    final void tryDigOrLift() {
        int cell = this.probeCell();
        int tile = AppTHQwale.tiles[cell];
        int tt = AppTHQwale.tileType(tile);
        // patience is 3 only right after moveAndCollide found a floor, so this requires the player
        // to be standing.
        if (tt == 4 && !this.airborne && this.patience == 3) {
            int aboveTile = AppTHQwale.tiles[cell - AppTHQwale.mapWidth];
            // A type-3 tile stacked on the type-4 one turns the dig into a lift.
            if (AppTHQwale.tileType(aboveTile) == 3) {
                this.startAction(1);
                return;
            }
            // Otherwise the tile is marked with state 1 and action 0, the dig, starts.
            tile = AppTHQwale.withState(tile, 1);
            this.startAction(0);
            AppTHQwale.tiles[cell] = tile;
            return;
        }
        // Any other tile starts action 1; step 5 of that action decides whether anything is
        // actually taken.
        this.startAction(1);
    }

    // Looks for a liftable tile up to two rows above the tile in front of the player.
    private int findLiftableCell() {
        if (!this.isPathClear()) {
            return -1;
        }
        int halfWidth = this.width / 2;
        int ledgeDistance = 21845;
        int checkX = this.facing == 2 ? this.x + halfWidth + ledgeDistance : this.x - halfWidth - ledgeDistance;
        int checkRow = this.y - 1;
        int col = checkX / 65536;
        int row = checkRow / 65536;
        // Scanning from two rows above down to the front row, the first type-3 tile whose scanned
        // row above is not type 3 is chosen, and a type-3 tile in the top row only marks that the
        // stack continues; e.g. type 3 in rows row-1 and row with another tile in row-2 gives
        // row-1, while type 3 in all three rows gives -1.
        int candidateRow = -1;
        int seenSolid = 0;
        int r = row - 2;
        while (r <= row) {
            int tile = AppTHQwale.tileAt(col, r);
            int tt = AppTHQwale.tileType(tile);
            if (tt == 3) {
                if (r > row - 2 && seenSolid == 0) {
                    candidateRow = r;
                    break;
                }
                seenSolid = 1;
            } else {
                seenSolid = 0;
            }
            ++r;
        }
        if (candidateRow >= 0) {
            return AppTHQwale.cellIndex(col, candidateRow);
        }
        return -1;
    }

    private int probeCell() {
        // The same point chooseTarget probes: a third of a tile past the front edge, in the row
        // just above the bottom edge.
        int halfWidth = this.width / 2;
        int aheadX = 21845;
        int ledge = this.facing == 2 ? this.x + halfWidth + aheadX : this.x - halfWidth - aheadX;
        return AppTHQwale.cellAt(ledge, this.y - 1);
    }

    final void startBounce() {
        // A patience of at least 2 allows a bounce from the ground or after one grace tick past an
        // edge.
        if (this.patience < 2) {
            return;
        }
        int jumpHeight = AppTHQwale.hasPower(0) ? 35 : 19;
        // Initial speed follows v = sqrt(2·g·h), with g the 4681 gravity of update and h 35 with
        // power 0 or 19 without; it is negated because y grows downward.
        int fixedVelocity = AppTHQwale.sqrt(jumpHeight * 2 * 4681);
        this.fallSpeed = -fixedVelocity;
        // Setting airborne is what makes update() apply gravity, and the cooldown of 6 holds the
        // top of the bounce.
        this.airborne = true;
        this.cooldown = 6;
        this.wallTicks = 0;
    }

    final void tryHopUp() {
        // Counts open cells in the column just ahead, where solidity up to 2 counts as open: 2 are
        // needed empty-handed and 3 while carrying.
        int needed = this.state == -1 ? 2 : 3;
        int row = this.y / 65536;
        // The scan runs upward from row y/65536 to lastRow; e.g. standing empty-handed on a floor
        // at y 655360 without power 0, it checks rows 10 down to 7, row 10 being the floor's own
        // row.
        int lastRow = row - (AppTHQwale.hasPower(0) ? 2 : 1) - needed;
        int lookAhead = this.width / 2;
        int aheadX = this.x + (this.facing == 2 ? lookAhead + 6553 : -lookAhead - 6553);
        int col = aheadX / 65536;
        int idx = AppTHQwale.cellIndex(col, row);
        int consecutive = 0;
        int r = row;
        // A solid cell restarts the count, so the open cells must be consecutive; the top of the
        // map or lastRow ends the scan.
        while (r >= lastRow && r >= 0) {
            int tile = AppTHQwale.tiles[idx];
            if (AppTHQwale.solidity(tile) <= 2) {
                ++consecutive;
                if (consecutive == needed) {
                    this.startBounce();
                    return;
                }
            } else {
                consecutive = 0;
            }
            idx -= AppTHQwale.mapWidth;
            --r;
        }
        this.wallTicks = 0;
    }

    final void tryLaunch() {
        Block block;
        // When the front is blocked at foot level 1.4 tiles ahead, the launch tries one tile
        // higher and is abandoned if either of the two points there, 58983 apart, is solid.
        if (!this.isGroundClear()) {
            int testY = this.y - 65536 - 1;
            int testX = this.facing == 2 ? this.x + 91750 : this.x - 91750;
            int i = 0;
            while (i < 2) {
                if (AppTHQwale.solidity(AppTHQwale.tileAtPoint(testX, testY)) >= 1) {
                    return;
                }
                testY -= 58983;
                ++i;
            }
        }
        // The block is centred in the column 57344 ahead of the player's centre, at foot level or,
        // when the front is blocked, one tile up.
        int blockCell = AppTHQwale.toColumn(this.facing == 2 ? this.x + 57344 : this.x - 57344);
        int blockX = (blockCell << 16) + 32768;
        int blockY = this.isGroundClear() ? this.y : this.y - 65536;
        // When spawnBlock returns null the player keeps carrying.
        if ((block = AppTHQwale.spawnBlock(blockX, blockY, this.state)) != null) {
            this.setSize(65536, 124519);
            this.state = -1;
            block.fallSpeed = 0;
            // The block leaves at 21845 per tick, a third of a tile, in the facing direction.
            int launchVel = this.facing == 2 ? 21845 : -21845;
            block.facing = this.facing;
            block.speedX = launchVel;
            // prevX one step behind makes the block count as moving this tick, so chooseTarget
            // does not offer it; the immediate moveAndCollide can already drop it if there is no
            // floor.
            block.prevX = block.x - block.speedX;
            block.moveAndCollide();
            this.thrownBlock = block;
            // launchState 1 lets Block.release show message 2 when this block settles.
            AppTHQwale.launchState = 1;
        }
    }

    private boolean isGroundClear() {
        // Two points 91750 (1.4 tiles) ahead: one just above the feet and one 58983 higher.
        int testX = this.facing == 2 ? this.x + 91750 : this.x - 91750;
        int testY = this.y - 1;
        int i = 0;
        while (i < 2) {
            int tile = AppTHQwale.tileAtPoint(testX, testY);
            if (AppTHQwale.solidity(tile) >= 1) {
                return false;
            }
            testY -= 58983;
            ++i;
        }
        return true;
    }

    private boolean isPathClear() {
        // Carrying anything counts as blocked.
        if (this.state != -1) {
            return false;
        }
        int col = AppTHQwale.toColumn(this.x);
        int maxRow = AppTHQwale.toRow(this.y - 1);
        // The column under the player's centre is checked from the feet row up to about a tile
        // above the head, skipping rows off the map, and any solidity of 3 or more blocks it.
        int minRow = AppTHQwale.toRow(this.y - this.height - 65536 + 6553 + 1);
        int idx = AppTHQwale.cellIndex(col, maxRow);
        int r = maxRow;
        while (r >= minRow) {
            if (idx >= 0) {
                int tile = AppTHQwale.tiles[idx];
                idx -= AppTHQwale.mapWidth;
                if (AppTHQwale.solidity(tile) >= 3) {
                    return false;
                }
            }
            --r;
        }
        return true;
    }

    private Actor findTargetActor() {
        int reach = 21845;
        int halfWidth = this.width / 2;
        int checkX = this.facing == 2 ? this.x + halfWidth + reach : this.x - halfWidth - reach;
        // Only the first crate is tested, and before the headroom check, so it can be reached even
        // when carrying or under a low ceiling; it must be within half a tile of the probe point.
        Crate crate = AppTHQwale.crates[0];
        if (crate.active && AppTHQwale.overlaps(crate, this, -32768, 6553) && AppTHQwale.abs(crate.x - checkX) < 32768) {
            return crate;
        }
        if (!this.isPathClear()) {
            return null;
        }
        int i = 0;
        while (i < AppTHQwale.blocks.length) {
            Block block = AppTHQwale.blocks[i];
            // A block qualifies when the probe point lies within one block width either side of
            // its centre.
            if (block.active && AppTHQwale.overlaps(block, this, -halfWidth, 6553) && block.x - block.width < checkX && block.x + block.width > checkX) {
                return block;
            }
            ++i;
        }
        return null;
    }

    private void setState(int targetState) {
        this.state = (byte)targetState;
        // Carrying makes the player 190054 tall, about a tile more than empty-handed.
        this.setSize(65536, 190054);
    }

    final void updateAnimation() {
        // heading is 0 when facing 2 (toward larger x) and 1 otherwise, and selects frame groups
        // below.
        this.heading = this.facing == 2 ? 0 : 1;
        this.jitterX = 0;
        this.jitterY = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        if (this.curled) {
            this.animFrame = 6 + this.heading;
            this.armFrame = -1;
        } else {
            // animSet picks the sprite set: carrying 0, idle 2, moving 0, in the air 1.
            if (this.state != -1) {
                this.animSet = 0;
            } else {
                this.animSet = 2;
                if (this.speedX != 0) {
                    this.animSet = 0;
                }
                if (this.airborne) {
                    this.animSet = 1;
                }
            }
            // stepPhase resets while standing still and otherwise cycles through heading*3 to
            // heading*3+2, e.g. 3, 4, 5, 3 for heading 1.
            if (this.speedX == 0 && !this.airborne && !this.wasAirborne) {
                this.stepPhase = this.heading * 3;
            } else {
                ++this.stepPhase;
                if (this.stepPhase > this.heading * 3 + 2 || this.stepPhase < this.heading * 3) {
                    this.stepPhase = this.heading * 3;
                }
            }
        }
        if (this.pendingAction != -1) {
            // step is the value before the increment, so the first call after startAction runs
            // step 0.
            int step = this.actionTick;
            ++this.actionTick;
            switch (this.pendingAction) {
                // Action 2 follows a second dig: ten ticks of random shake, then slideX 8, 16, 24
                // and 16 (negated for heading 1) over steps 10 to 13, ending with the load at
                // slideY -40.
                case 2: {
                    this.armFrame = -1;
                    switch (step) {
                        case 0: 
                        case 1: 
                        case 2: 
                        case 3: 
                        case 4: 
                        case 5: 
                        case 6: 
                        case 7: 
                        case 8: 
                        case 9: {
                            this.animFrame = this.heading * 3;
                            this.jitterX = AppTHQwale.random(4) - 2;
                            this.jitterY = AppTHQwale.random(4) - 2;
                            this.slideY = -24;
                            return;
                        }
                        case 10: {
                            this.armFrame = this.heading + 2;
                            this.animFrame = this.heading + 10;
                            this.slideY = -24;
                            this.slideX = this.heading == 0 ? 16 : -16;
                            this.slideX /= 2;
                            return;
                        }
                        case 11: {
                            this.armFrame = this.heading + 2;
                            this.animFrame = this.heading + 8;
                            this.slideY = -24;
                            this.slideX = this.heading == 0 ? 16 : -16;
                            return;
                        }
                        case 12: {
                            this.armFrame = this.heading + 2;
                            this.animFrame = this.heading + 10;
                            this.slideY = -24;
                            this.slideX = this.heading == 0 ? 16 : -16;
                            this.slideX = 3 * this.slideX / 2;
                            return;
                        }
                        case 13: {
                            this.armFrame = this.heading + 2;
                            this.animFrame = this.heading + 12;
                            this.slideX = this.heading == 0 ? 16 : -16;
                            this.slideY = -40;
                            this.pendingAction = -1;
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                case 1: {
                    // Action 1 is a lift: steps 0 to 4 only pose, step 5 decides what is taken and
                    // ends the action.
                    switch (step) {
                        case 0: {
                            this.animSet = 3;
                            this.animFrame = this.heading * 3;
                            this.offsetY = this.heading == 0 ? 8 : -8;
                            return;
                        }
                        case 1: 
                        case 2: {
                            this.animSet = 3;
                            this.animFrame = this.heading + 10;
                            return;
                        }
                        case 3: {
                            this.animSet = 3;
                            this.animFrame = this.heading + 8;
                            return;
                        }
                        case 4: {
                            this.animSet = 0;
                            this.animFrame = this.heading + 10;
                            return;
                        }
                        case 5: {
                            this.animSet = 0;
                            Actor target = this.findTargetActor();
                            // A crate is taken only while standing; it goes to heldItem and scores
                            // 1500, but state stays -1.
                            if (!this.airborne && this.patience == 3 && target != null && target.kind == 3) {
                                target.active = false;
                                this.targetX = -1;
                                this.targetY = -1;
                                this.heldItem = (Crate)target;
                                AppTHQwale.catchCrate();
                                AppTHQwale.addScore(1500);
                            } else if (this.isPathClear()) {
                                if (target != null && target.kind == 1) {
                                    Block block = (Block)target;
                                    block.active = false;
                                    this.setState(block.flags);
                                } else {
                                    int liftableCell = this.findLiftableCell();
                                    if (liftableCell != -1) {
                                        int tile = AppTHQwale.tiles[liftableCell];
                                        AppTHQwale.removeTile(liftableCell);
                                        this.setState(AppTHQwale.tileVariant(tile));
                                    }
                                }
                            }
                            // Nothing carried, including after catching a crate: end with the
                            // empty-handed pose.
                            if (this.state == -1) {
                                this.animFrame = this.heading * 3;
                                this.offsetY = this.heading == 0 ? 8 : -8;
                                this.slideX = this.heading == 0 ? 16 : -16;
                                this.slideY = -24;
                                this.pendingAction = -1;
                                return;
                            }
                            // Carrying: end with the load pose at slideY -40.
                            this.animFrame = this.heading + 12;
                            this.slideX = this.heading == 0 ? 16 : -16;
                            this.slideY = -40;
                            this.pendingAction = -1;
                            this.targetX = -1;
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                case 3: 
                case 4: {
                    // Action 4 plays the same frames as action 3 in reverse.
                    if (this.pendingAction == 4) {
                        // The step is mirrored as 4 - step. On actionTick 5 action 4 gets -1,
                        // which undoes the curl and restores the height of 124519.
                        step = 4 - step;
                        this.animFrame = this.heading * 3;
                    }
                    switch (step) {
                        case 0: {
                            this.jitterY = -2;
                            return;
                        }
                        case 1: {
                            this.jitterY = -4;
                            return;
                        }
                        case 2: {
                            this.jitterY = 0;
                            return;
                        }
                        case 3: {
                            this.jitterY = 4;
                            return;
                        }
                        case 4: {
                            this.jitterY = 8;
                            return;
                        }
                        case 5: {
                            // Action 3 ends curled up at one tile tall.
                            this.curled = true;
                            this.setSize(65536, 65536);
                            this.pendingAction = -1;
                            return;
                        }
                        case -1: {
                            this.state = -1;
                            this.curled = false;
                            this.setSize(65536, 124519);
                            this.pendingAction = -1;
                            this.jitterY = -2;
                            return;
                        }
                    }
                    return;
                }
                case 0: {
                    // Action 0 is a dig: steps 0 and 1 reach in, steps 2 to 10 switch between
                    // frames heading+10 and heading+8 every two ticks, step 11 pulls back and step
                    // 12 removes the tile.
                    if (step < 1) {
                        this.animSet = 3;
                        this.animFrame = this.heading * 3;
                        this.armFrame = this.heading;
                        this.offsetX = -8;
                        this.offsetY = this.heading == 0 ? 8 : -8;
                        return;
                    }
                    if (step < 2) {
                        this.animSet = 3;
                        this.animFrame = this.heading + 10;
                        this.armFrame = this.heading + 2;
                        return;
                    }
                    if (step < 11) {
                        this.animSet = 3;
                        switch (step / 2 % 2) {
                            case 0: {
                                this.animFrame = this.heading + 8;
                                break;
                            }
                            case 1: {
                                this.animFrame = this.heading + 10;
                                break;
                            }
                            case 2: {
                                this.animFrame = this.heading;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        this.armFrame = this.heading + 2;
                        return;
                    }
                    if (step < 12) {
                        this.animSet = 0;
                        this.animFrame = this.heading + 10;
                        this.armFrame = this.heading;
                        this.offsetX = -8;
                        return;
                    }
                    this.animSet = 0;
                    // The cell is looked up again from the current position and set to 0; its
                    // variant decides the score and power bit.
                    int idx = this.probeCell();
                    int tile = AppTHQwale.tiles[idx];
                    int variant = AppTHQwale.tileVariant(tile);
                    AppTHQwale.tiles[idx] = 0;
                    this.pendingAction = -1;
                    this.wallTicks = 0;
                    switch (variant) {
                        case 0: {
                            AppTHQwale.addScore(100);
                            break;
                        }
                        case 1: {
                            AppTHQwale.addScore(200);
                            this.powerFlags |= 1;
                            break;
                        }
                        case 2: {
                            AppTHQwale.addScore(200);
                            this.powerFlags |= 2;
                        }
                    }
                    // Every second dig turns the collected powerFlags into state and starts
                    // action 2.
                    ++this.digCount;
                    if (this.digCount == 2) {
                        this.digCount = 0;
                        this.setState(this.powerFlags);
                        this.powerFlags = 0;
                    }
                    this.targetX = -1;
                    // After a second dig, state is powerFlags, which is never -1 even with no
                    // bits, so action 2 then starts.
                    if (this.state != -1) {
                        this.startAction(2);
                        this.slideX = 0;
                        this.slideY = -24;
                    }
                    // These set the pose for the dig's last frame; when action 2 has just started,
                    // the next call runs its step 0.
                    this.animFrame = this.heading * 3;
                    this.offsetY = this.heading == 0 ? 8 : -8;
                    this.armFrame = this.heading;
                    this.offsetX = -8;
                }
            }
            return;
        }
        // With no action running, a curled player keeps the curled frame set above.
        if (this.curled) return;
        // A carried load is drawn 48 above with no sideways slide.
        if (this.state != -1) {
            this.slideX = 0;
            this.slideY = -48;
        }
        if (this.state != -1 || this.airborne) {
            this.animFrame = this.heading * 3 + 2;
        } else {
            this.animFrame = this.heading * 3;
            if (this.speedX != 0) {
                // Walking switches between two frames as (currentTime() / 128) & 1 flips, i.e.
                // every 128 units.
                this.animFrame += AppTHQwale.currentTime() / 128 & 1;
            }
        }
        this.armFrame = -1;
        // A caught crate overrides the pose and is drawn 16 above the player's height converted by
        // toPixels.
        if (this.heldItem == null) return;
        this.animSet = 0;
        this.slideX = 0;
        this.slideY = -AppTHQwale.toPixels(this.height) - 16;
        this.animFrame = this.heading * 3 + 2;
        this.armFrame = -1;
    }
}
