/*
 * MIDlet entry point that connects the platform lifecycle to the game canvas. The constructor
 * keeps the Display and a static self-reference, then builds the GameCanvas. startApp shows the
 * canvas, and pauseApp passes the interruption to Overlay. The static shutdown lets other code end
 * the MIDlet through the saved instance. The static fields hold shared audio and pause settings.
 */
package MyGame;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Overlay;
import unnamed.MidiPlayer;
import unnamed.GameCanvas;

public class CGame extends MIDlet
{
  public static Display display;
  public GameCanvas gameCanvas;

  private static CGame instance;
  
  
  public static boolean musicEnabled = true;
  public static boolean sfxEnabled = true;
  public static boolean paused = false;
  public static int volume = 2;
    
  public static MidiPlayer musicPlayer = null;
  
  public static final String[] musicFiles =
	{
  	"/bone.mid", 
  	"/coin.mid", 
  	"/kugel.mid", 
		"/losebig.mid", 
		"/neutral.mid", 
		"/lose.mid", 
		"/win.mid", 
		"/winbig.mid"
	};



  public CGame()
    {
        display = Display.getDisplay(this);
        instance = this;

        gameCanvas = new GameCanvas();
    }

    public static void shutdown()
    {
        instance.exitGame();
    }

    public void exitGame()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    public void startApp()
    {
        display.setCurrent(gameCanvas);
    }

    public void pauseApp()
    {
        Overlay.handleInterrupt();
    }

    public void destroyApp(boolean unconditional)
    {}
     
}
