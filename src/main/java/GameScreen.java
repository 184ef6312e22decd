/*
 * A full-screen GameCanvas that hands visibility changes and key presses to static handlers on
 * AppTHQwale. render has AppTHQwale.paint draw into the canvas's off-screen Graphics at the
 * current size, fetching it again if it is missing, then flushGraphics shows the frame; size
 * changes are ignored.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen
extends GameCanvas {
    private Graphics graphics;

    GameScreen() {
        super(false);
        this.setFullScreenMode(true);
        this.graphics = this.getGraphics();
    }

    protected final void showNotify() {
        AppTHQwale.onShow();
    }

    protected final void hideNotify() {
        AppTHQwale.onHide();
    }

    protected final void keyPressed(int keyCode) {
        AppTHQwale.onKeyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        AppTHQwale.onKeyReleased(keyCode);
    }

    protected final void sizeChanged(int w, int h) {
    }

    public final void render() {
        if (this.graphics == null) {
            this.graphics = this.getGraphics();
        }
        AppTHQwale.paint(this.graphics, this.getWidth(), this.getHeight());
        this.flushGraphics();
    }
}
