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
        screen.start2();
    }

    protected void pauseApp() {
        screen.stop2();
    }

    protected void destroyApp(boolean unconditional) {
        screen.stop2();
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
