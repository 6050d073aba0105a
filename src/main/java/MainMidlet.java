/*
 * Wraps the game in the MIDlet lifecycle: the constructor builds the shared canvas and starts its
 * game thread, startApp shows it, pauseApp hides it, and destroyApp stops the game before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet
{
  public static GameCanvas canvas;
  public static Display display;

  /** 
  * @see javax.microedition.midlet.MIDlet#startApp()
  */
  public final void startApp()
  {
    display.setCurrent(canvas);
  }

  /** 
  * @see javax.microedition.midlet.MIDlet#pauseApp()
  */
  public final void pauseApp()
  {
     if (canvas != null)
     {
        // Runs the canvas's hide handling before the pause is reported.
        canvas.hideNotify();
     }
     notifyPaused();
  }

  /** 
  * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
  */
  public final void destroyApp(boolean unconditional)
  {
    GameCanvas.stopGame();

    display.setCurrent(null);

    notifyDestroyed();
  }

  public MainMidlet()
  {
    display = Display.getDisplay(this);
    try
    {
      // If this throws, the thread never starts and canvas stays null.
      canvas = new GameCanvas(this);
      GameCanvas.gameThread.start();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  // quit the game
  public final void quit()
  {
    // Quitting goes through destroyApp, so the game is stopped before notifyDestroyed.
    destroyApp(false);
  }
}
