/*
 * The MIDlet: creates the game canvas on first start, shows it and runs its loop on a thread of
 * its own. Pausing and destroying hand on to the canvas's own pause and exit code.
 */
import javax.microedition.midlet.MIDlet;

public final class acecombat extends MIDlet {

  protected void startApp() {
    if (Display.instance == null) {
      Display canvas = new Display(this, javax.microedition.lcdui.Display.getDisplay(this));
      Display.display.setCurrent(canvas);
      new Thread(canvas).start();
    } else {
      Display.display.setCurrent(Display.instance);
    }
  }

  protected void pauseApp() {
    Display.pauseOnHide();
  }

  protected void destroyApp(boolean unconditional) {
    Display.stopGame();
  }
}
