import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It holds the game's state in static fields and runs one game step
 * about 15 times a second. Positions are 16.16 fixed point as in Actor; a tile is drawn 16
 * pixels wide, so a pixel is 4096 units.
 */
public final class AppTHQwale
extends MIDlet
implements Runnable {
    // Key bits, for keys held and for presses not yet taken.
    private static final int LEFT = 1;
    private static final int RIGHT = 2;
    private static final int DOWN = 4;
    private static final int FIRE = 8;
    // Block colours by flags or variant: plain, sticky, heavy, both.
    private static final int[] BLOCK_COLORS = {0xC08040, 0x40A0C0, 0x606070, 0x8060C0};
    // Crate colours by crateKind.
    private static final int[] CRATE_COLORS = {0xE04080, 0xE0A020};

    // One int a cell: bits 0-3 type, 4-5 solidity, 6-7 variant, 8 direction, 9 state,
    // 10 stickiness, 12-15 overlay type, 16-23 overlay value.
    static int[] tiles;
    static int mapWidth;
    // Conveyors of variant n run while variantEnabled[n] is true.
    static boolean[] variantEnabled;
    static Player player;
    static Block[] blocks;
    static Crate[] crates;
    static int score;
    // Bit n is set once power n is given.
    static int powers;
    static int launchState;
    // Seconds that the message still shows.
    static int messageTimer;
    static int message;
    static Popup bonusPopup;
    static Font popupFont;
    private static final Random random = new Random();
    private static int keysHeld;
    private static int keysPressed;
    static int tickCount;
    private static boolean paused;
    private static GameScreen screen;
    private static Thread thread;

    protected void startApp() {
        if (screen == null) {
            popupFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            StringBuffer text = new StringBuffer();
            try {
                InputStream in = getClass().getResourceAsStream("/level.txt");
                int c;
                while ((c = in.read()) != -1) {
                    text.append((char)c);
                }
                in.close();
            } catch (IOException e) {
            }
            loadLevel(text.toString());
            screen = new GameScreen();
            Display.getDisplay(this).setCurrent(screen);
            thread = new Thread(this);
            thread.start();
        }
        paused = false;
    }

    protected void pauseApp() {
        paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        thread = null;
    }

    public void run() {
        Thread self = Thread.currentThread();
        while (thread == self) {
            long start = System.currentTimeMillis();
            if (!paused) {
                tick();
                screen.render();
            }
            // About 15 steps a second.
            long wait = 66 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    static void onShow() {
        paused = false;
    }

    static void onHide() {
        paused = true;
    }

    private static int keyBit(int keyCode) {
        switch (keyCode) {
            case -3:
            case Canvas.KEY_NUM4:
                return LEFT;
            case -4:
            case Canvas.KEY_NUM6:
                return RIGHT;
            case -2:
            case Canvas.KEY_NUM8:
                return DOWN;
            case -5:
            case Canvas.KEY_NUM5:
                return FIRE;
        }
        return 0;
    }

    static void onKeyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        keysHeld |= bit;
        keysPressed |= bit;
    }

    static void onKeyReleased(int keyCode) {
        keysHeld &= ~keyBit(keyCode);
    }

    /**
     * One game step. A press of FIRE or DOWN is taken once, and keys act only while no action
     * script runs.
     */
    static void tick() {
        int pressed = keysPressed;
        keysPressed = 0;
        if (player.pendingAction == -1) {
            if ((pressed & FIRE) != 0) {
                if (player.state != -1) {
                    player.tryLaunch();
                } else {
                    player.tryDigOrLift();
                }
            }
            if ((pressed & DOWN) != 0) {
                player.startAction(player.curled ? 4 : 3);
            }
        }
        // A walking step is a quarter tile a tick.
        if (player.pendingAction != -1) {
            player.speedX = 0;
        } else if ((keysHeld & LEFT) != 0) {
            player.facing = 1;
            player.speedX = -16384;
        } else if ((keysHeld & RIGHT) != 0) {
            player.facing = 2;
            player.speedX = 16384;
        } else {
            player.speedX = 0;
        }
        player.update();
        player.updateAnimation();
        // Three ticks against a wall try a hop up the step.
        if (player.wallTicks > 2) {
            player.tryHopUp();
        }
        for (int i = 0; i < blocks.length; i++) {
            if (blocks[i].active) {
                blocks[i].tryFall();
            }
        }
        for (int i = 0; i < crates.length; i++) {
            if (crates[i].active) {
                crates[i].update();
            }
        }
        player.chooseTarget();
        if (bonusPopup != null && --bonusPopup.ticks <= 0) {
            bonusPopup = null;
        }
        if (++tickCount % 15 == 0 && messageTimer > 0) {
            --messageTimer;
        }
    }

    /**
     * Builds the map and the actors from rows split on '\n', as level.txt lays them out. 'P' and
     * 'C' are empty cells that place the player and the crate.
     */
    static void loadLevel(String text) {
        mapWidth = text.indexOf('\n');
        int rows = (text.length() + 1) / (mapWidth + 1);
        tiles = new int[rows * mapWidth];
        variantEnabled = new boolean[4];
        player = new Player();
        player.facing = 2;
        blocks = new Block[7];
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = new Block();
        }
        crates = new Crate[] {new Crate()};
        score = 0;
        powers = 0;
        launchState = 0;
        messageTimer = 0;
        bonusPopup = null;
        keysHeld = 0;
        keysPressed = 0;
        for (int p = 0; p < tiles.length; p++) {
            char ch = text.charAt(p / mapWidth * (mapWidth + 1) + p % mapWidth);
            int tile = 0;
            switch (ch) {
                case '#':
                    tile = withSolidity(0, 3);
                    break;
                case '=':
                    tile = withSolidity(0, 2);
                    break;
                case 'o':
                case 's':
                case 'h':
                    tile = withVariant(withSolidity(withType(0, 3), 3), "osh".indexOf(ch));
                    break;
                case 'd':
                case 'e':
                case 'f':
                    tile = withVariant(withSolidity(withType(0, 4), 3), ch - 'd');
                    break;
                case '>':
                case '<':
                    // Bit 8 is the direction: '<' pushes toward -x.
                    tile = withSolidity(withType(0, 2), 3) | (ch == '<' ? 1 << 8 : 0);
                    break;
                case '~':
                    tile = withSolidity(withType(0, 5), 3);
                    break;
                case '*':
                    tile = withSolidity(withOverlay(0, 4), 1);
                    break;
                case 't':
                    tile = withOverlay(0, 7);
                    break;
                case '_':
                    tile = withSolidity(withOverlay(0, 8), 3);
                    break;
                case 'g':
                    // Bit 10 is stickiness.
                    tile = withSolidity(0, 3) | 1 << 10;
                    break;
                case 'P':
                    // Centred in the cell and standing on the cell below.
                    player.x = (p % mapWidth << 16) + 32768;
                    player.y = (p / mapWidth << 16) + 65536;
                    break;
                case 'C':
                    crates[0].placeAt(p);
                    break;
            }
            tiles[p] = tile;
        }
    }

    static int cellIndex(int col, int row) {
        if (col < 0 || col >= mapWidth || row < 0 || row >= tiles.length / mapWidth) {
            return -1;
        }
        return row * mapWidth + col;
    }

    static int cellAt(int x, int y) {
        return cellIndex(toColumn(x), toRow(y));
    }

    static int tileAt(int col, int row) {
        int p = cellIndex(col, row);
        return p < 0 ? 0 : tiles[p];
    }

    static int tileAtPoint(int x, int y) {
        return tileAt(toColumn(x), toRow(y));
    }

    static int toColumn(int x) {
        return x >> 16;
    }

    static int toRow(int y) {
        return y >> 16;
    }

    static int toPixels(int v) {
        return v >> 12;
    }

    static int tileType(int tile) {
        return tile & 15;
    }

    // 3 stops everyone, 2 is a floor, 1 stops only blocks.
    static int solidity(int tile) {
        return tile >> 4 & 3;
    }

    static int tileVariant(int tile) {
        return tile >> 6 & 3;
    }

    static int tileDirection(int tile) {
        return tile >> 8 & 1;
    }

    static int stickiness(int tile) {
        return tile >> 10 & 1;
    }

    static int overlayType(int tile) {
        return tile >> 12 & 15;
    }

    static int overlayValue(int tile) {
        return tile >> 16 & 255;
    }

    private static int withField(int tile, int shift, int mask, int value) {
        return tile & ~(mask << shift) | (value & mask) << shift;
    }

    static int withType(int tile, int type) {
        return withField(tile, 0, 15, type);
    }

    static int withSolidity(int tile, int solidity) {
        return withField(tile, 4, 3, solidity);
    }

    static int withVariant(int tile, int variant) {
        return withField(tile, 6, 3, variant);
    }

    static int withState(int tile, int state) {
        return withField(tile, 9, 1, state);
    }

    static int withOverlay(int tile, int type) {
        return withField(tile, 12, 15, type);
    }

    static void enterTrigger(int n) {
        variantEnabled[n] = true;
    }

    static void leaveTrigger(int n) {
        variantEnabled[n] = false;
    }

    static void removeTile(int cell) {
        tiles[cell] = 0;
    }

    // The cell becomes a liftable block whose variant is the block's flags.
    static void settleBlock(int cell, Block block) {
        tiles[cell] = withVariant(withSolidity(withType(0, 3), 3), block.flags);
    }

    /**
     * The first inactive block, placed and reset as Crate.placeAt does, or null when all are
     * active.
     */
    static Block spawnBlock(int x, int y, int flags) {
        for (int i = 0; i < blocks.length; i++) {
            Block block = blocks[i];
            if (!block.active) {
                block.x = x;
                block.y = y;
                block.flags = (byte)flags;
                block.speedX = 0;
                block.fallSpeed = 0;
                block.active = true;
                block.airborne = false;
                block.facing = 2;
                block.waiting = false;
                block.patience = 0;
                block.pendingPush = 0;
                block.pendingCell = -1;
                return block;
            }
        }
        return null;
    }

    /**
     * Whether a's box, each side moved in by insetX and insetY (negative grows it), strictly
     * overlaps b's box. x is an actor's centre and y its bottom.
     */
    static boolean overlaps(Actor a, Actor b, int insetX, int insetY) {
        return a.x - a.width / 2 + insetX < b.x + b.width / 2
            && b.x - b.width / 2 < a.x + a.width / 2 - insetX
            && a.y - a.height + insetY < b.y
            && b.y - b.height < a.y - insetY;
    }

    static void addScore(int n) {
        score += n;
    }

    // Gives the power of the caught crate's kind. Power 0 is the higher hop.
    static void catchCrate() {
        powers |= 1 << player.heldItem.crateKind;
    }

    static boolean hasPower(int n) {
        return (powers & 1 << n) != 0;
    }

    static int nextCrateKind() {
        return random(2);
    }

    static void showMessage(int n) {
        message = n;
    }

    static Popup makePopup(int ticks, Font font, int n) {
        return new Popup(ticks, font, n);
    }

    static void playSound(int note) {
        try {
            Manager.playTone(note, 150, 80);
        } catch (Exception e) {
        }
    }

    static int abs(int n) {
        return n < 0 ? -n : n;
    }

    static int random(int n) {
        return random.nextInt(n);
    }

    static int currentTime() {
        return (int)System.currentTimeMillis();
    }

    // The integer square root of n * 4096, so a hop height in pixels gives a speed in units.
    static int sqrt(int n) {
        return (int)Math.sqrt(n * 4096.0);
    }

    /**
     * Draws the map, the actors, the score, the popup and the message. The view follows the
     * player and stays inside the map. The game ships no art: everything is a box.
     */
    static void paint(Graphics g, int w, int h) {
        int rows = tiles.length / mapWidth;
        int viewX = Math.max(0, Math.min(toPixels(player.x) - w / 2, mapWidth * 16 - w));
        int viewY = Math.max(0, Math.min(toPixels(player.y) - h / 2, rows * 16 - h));
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        // Only the cells in view.
        for (int row = viewY / 16; row <= (viewY + h) / 16; row++) {
            for (int col = viewX / 16; col <= (viewX + w) / 16; col++) {
                g.setColor(tileColor(tileAt(col, row)));
                g.fillRect(col * 16 - viewX, row * 16 - viewY, 16, 16);
            }
        }
        for (int i = 0; i < blocks.length; i++) {
            if (blocks[i].active) {
                drawActor(g, blocks[i], BLOCK_COLORS[blocks[i].flags & 3], viewX, viewY);
            }
        }
        if (crates[0].active) {
            drawActor(g, crates[0], CRATE_COLORS[crates[0].crateKind], viewX, viewY);
        }
        drawActor(g, player, 0xF0F0F0, viewX - player.jitterX, viewY - player.jitterY);
        // The load's top centre is slideX/slideY pixels from the player's feet.
        int feetX = toPixels(player.x) - viewX;
        int feetY = toPixels(player.y) - viewY;
        if (player.state != -1 || player.heldItem != null) {
            g.setColor(player.state != -1 ? BLOCK_COLORS[player.state & 3] : CRATE_COLORS[player.heldItem.crateKind]);
            g.fillRect(feetX + player.slideX - 8, feetY + player.slideY, 16, 16);
        }
        g.setColor(0xFFFF00);
        if (player.targetX != -1) {
            g.drawRect(toPixels(player.targetX) - 8 - viewX, toPixels(player.targetY) - 8 - viewY, 15, 15);
        }
        g.setColor(0xFFFFFF);
        g.drawString(Integer.toString(score), 2, 2, Graphics.TOP | Graphics.LEFT);
        if (bonusPopup != null) {
            g.setFont(bonusPopup.font);
            g.drawString(Integer.toString(bonusPopup.text), feetX, feetY - toPixels(player.height), Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (messageTimer > 0) {
            g.drawString(Integer.toString(message), w / 2, h / 2, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    private static void drawActor(Graphics g, Actor a, int color, int viewX, int viewY) {
        g.setColor(color);
        g.fillRect(toPixels(a.x - a.width / 2) - viewX, toPixels(a.y - a.height) - viewY, toPixels(a.width), toPixels(a.height));
    }

    private static int tileColor(int tile) {
        switch (overlayType(tile)) {
            case 4:
                return 0xFFD700;
            case 7:
                return 0xC03030;
            case 8:
                return 0x705030;
        }
        switch (tileType(tile)) {
            case 2:
                // A conveyor is bright while its switch is on.
                return variantEnabled[tileVariant(tile)] ? 0x40E040 : 0x306030;
            case 3:
                return BLOCK_COLORS[tileVariant(tile)];
            case 4:
                return 0x8B5A2B;
            case 5:
                return 0xA0A0A0;
        }
        if (stickiness(tile) == 1) {
            return 0x50A050;
        }
        return solidity(tile) == 3 ? 0x505080 : solidity(tile) == 2 ? 0x8080C0 : 0x000000;
    }

    // A text number shown above the player in a font for a number of ticks.
    static final class Popup {
        final Font font;
        final int text;
        int ticks;

        Popup(int ticks, Font font, int text) {
            this.ticks = ticks;
            this.font = font;
            this.text = text;
        }
    }
}
