/*
 * Runs the game as a MIDlet: startApp builds a GameScreen on first start and shows it, while a
 * resume only shows it. Shutdown paths stop the game through saveState. The started flag keeps
 * showScreen from starting a screen twice until createScreen makes a new one. Lifecycle decides
 * the start state, refusal of destruction and whether exit is already handled.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class StackMatchMIDlet extends MIDlet {
    private GameScreen screen;
    private boolean started;
    public boolean ready;
    protected void showScreen() throws MIDletStateChangeException {
        if (started) return;             
        started = true;
        ready = false;
        Display.getDisplay(this).setCurrent(screen);
        screen.startGame();
    }
    public void pauseApp() {}
    public void saveState(boolean unconditional) throws MIDletStateChangeException {
        if (screen != null) {
            screen.stopGame();
        }
    }

    final void quit() {
        saveStateSafely(false);
        checkExit();
    }

    /**
     * Loads a PNG resource from the jar root by bare name; on IOException it logs and returns
     * null, so callers must cope with a missing image.
     */
    protected static Image loadImage(String src) {
        Image img = null;
        try {
            img = Image.createImage("/" + src + ".png");
        } catch (IOException e) {
            System.out.println("Image " + src + " could not be loaded.");
        }
        return img;
    }
    
    public void createScreen() {
        started = false;
        ready = false;
        screen = new GameScreen(this,Display.getDisplay(this));
    }
    protected final void startApp() throws MIDletStateChangeException {
        // 0: first start, 2: resume
        switch (Lifecycle.startState(this)) {
        case 0:
            createScreen();
            showScreen();
            break;
        case 2:
            showScreen();
        }
    }
    protected final void destroyApp(boolean unconditional)
      throws MIDletStateChangeException {
        saveState(unconditional);
        // State is saved before the refusal check, so the game is stopped even when destruction is
        // refused.
        if (Lifecycle.refuseDestroy(unconditional))
            throw new MIDletStateChangeException();
    }
    public final void saveStateSafely(boolean unconditional) {
        try {
           this.saveState(unconditional);
        } catch (MIDletStateChangeException ex) {
        }
    }    
    public final void checkExit() {
        if (!Lifecycle.exitHandled()) {
            super.notifyDestroyed();
        }
    }
}
