import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one MenuScreen and runs or stops its game thread.
 */
public class CMIDlet extends MIDlet {

    private MenuScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new MenuScreen(this);
        }

        Display.getDisplay(this).setCurrent(screen);
        screen.startGameThread();
    }

    protected void pauseApp() {
        screen.stopGameThread();
    }

    protected void destroyApp(boolean unconditional) {
        screen.stopGameThread();
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
