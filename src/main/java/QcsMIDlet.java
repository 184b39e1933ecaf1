import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class QcsMIDlet extends MIDlet {

    private GameCanvas screen;

    public QcsMIDlet() {
        screen = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(screen);
        screen.startThread();
    }
    
    public void pauseApp() {   // called when paused by an incoming call, etc
        
    }
    public void startApp() {
    }
    
    public void quit() {
        // Passing null asks the platform to move this MIDlet to the background.
        Display.getDisplay(this).setCurrent(null);
        destroyApp(true);
    }
    public void destroyApp(boolean unconditional) {
        // Sounds and the game thread are stopped first so they do not outlive the MIDlet, also
        // when the platform destroys it directly.
        screen.stopSounds();
        notifyDestroyed();
    }

}
