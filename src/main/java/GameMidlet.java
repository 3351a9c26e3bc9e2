import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    public static GameCore game;
    public static Display display;

    public final void startApp() {
        // Shows the game canvas; if the constructor failed, game is null and this call gets a null
        // displayable. On a resume the canvas is still current: MicroEmulator answers setCurrent of
        // it with showNotify and then hideNotify, which would leave the game hidden, so it is
        // shown directly, as pauseApp hides it directly.
        if (game != null && display.getCurrent() == game) {
            game.showNotify();
        } else {
            display.setCurrent(game);
        }
        GameCore.timerPaused = false;
    }

    /**
     * game.hideNotify is called directly so the game pauses before the platform is told the MIDlet
     * is paused.
     */
    public final void pauseApp() {
        if (game != null) {
            game.hideNotify();
        }
        notifyPaused();
        GameCore.timerPaused = true;
    }

    public final void destroyApp(boolean unconditional) {
        if (game != null) {
            GameCore.shutdown();
        }
        // Static fields outlive the instance, so they are cleared here.
        game = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        notifyDestroyed();
    }

    public final void quit() {
        destroyApp(false);
    }

    public GameMidlet() {
        display = Display.getDisplay(this);
        try {
            game = new GameCore(this);
            GameCore.gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
