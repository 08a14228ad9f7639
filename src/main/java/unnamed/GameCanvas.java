/*
 * Full-screen canvas that runs the game loop on its own thread, turns key and soft-command input
 * into per-action flags, and paints the level through an off-screen buffer. The constructor sets
 * up bindings, the font, the screen size and the start script, then starts the thread. run
 * repeatedly calls updateTimer, which advances Level while levelUpdatesEnabled is set, then ticks
 * the music player, adapts frameSkip to the measured update rate, and requests a repaint every
 * frameSkip ticks. Methods record their name in currentLocation, so if the loop throws, paint
 * shows a crash screen with that location and the exception text.
 */
package unnamed;

import MyGame.CGame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, CommandListener
{
  /** Turned into pseudo key codes in commandAction. */
  private static Command okCommand = new Command(" ", Command.OK, 0);
  private static Command backCommand = new Command(" ", Command.BACK, 0);
  /**
   * Two key codes per action: entries 2n and 2n+1 belong to action n, so 60 entries cover the 30
   * actions.
   */
  private static int[] keyBindings;
  /**
   * Per-action flags set to 1 on a press; keyState holds 1 while a bound key is down and 0 after
   * its release.
   */
  public static int[] pressedKeys;
  public static int[] releasedKeys;
  public static int[] keyState;
  /**
   * Target length of one loop tick, in milliseconds.
   */
  public static int frameDelay;
  private Thread gameThread;
  public static boolean levelUpdatesEnabled = false;
  public static Image backBuffer;

  public static long elapsedTicks;
  public static long lastInputTime;
  private static boolean paused = false;
  public BitmapFont font;

  /**
   * Update counters, sampled in windows of just over one second.
   */
  private long updateWindowStart = 0L;
  private long updateTime = 0L;
  private long updateCount = 0L;
  private int updateFps;
  private int updateFpsSum;

  private long paintWindowStart = 0L;
  private long paintTime = 0L;
  private long paintCount = 0L;
  private int paintFps;

  /**
   * Name of the method currently running; each method restores the previous name on exit, and the
   * crash screen shows it.
   */
  public static String currentLocation;
  private static String errorMessage;
  private static String errorDetail;
  private static boolean running;
  private static boolean crashed;
  public static byte state;

  public static boolean hidden = false;
  public static boolean painting = false;
  /**
   * Set by run when it asks for a repaint and cleared by paint, so the loop never queues a second
   * repaint while one is outstanding.
   */
  public static boolean repaintPending = false;

  private long frameNow = 0L;
  private long nextFrameTime = 0L;
  private long lastTick = 0L;
  /**
   * Loop ticks per repaint; run keeps it between 1 and 3.
   */
  public static int frameSkip = 1;
  /**
   * Last 16 updateFps samples, whose total is kept in updateFpsSum.
   */
  private int[] updateFpsHistory = new int[16];
  private int frameIndex = 0;


  public GameCanvas()
  {
    addCommand(okCommand);
    addCommand(backCommand);
    setCommandListener(this);
    Level.setResourceClass(getClass());
    keyBindings = new int[60];
    keyState = new int[30];
    pressedKeys = new int[30];
    releasedKeys = new int[30];

    for (int i = 0; i < 30; ++i)
    {
      keyState[i] = 0;
      pressedKeys[i] = 0;
      releasedKeys[i] = 0;
    }

    font = new BitmapFont();
    // The font is not loaded at this point, so this copies false.
    Level.paused = font.isLoaded();
    Level.screenW = getWidth();
    Level.screenH = getHeight();
    Overlay.loadScript("Startscript.bin");
    gameThread = new Thread(this);
    // The loop thread starts before backBuffer is created; paint checks backBuffer for null.
    gameThread.start();
    // Sized one tile beyond the screen in each direction; paint clips to the screen size when
    // copying it.
    backBuffer = Image.createImage(Level.screenW + Level.tileW, Level.screenH + Level.tileH);
    elapsedTicks = 0L;
    lastInputTime = System.currentTimeMillis();
    resetState();
  }

  /**
   * Soft commands become pseudo key codes -100 (OK) and -101 (BACK), pressed and released at once.
   * pressedKeys and releasedKeys both latch, while keyState ends at 0. They take effect only if a
   * binding holds those codes.
   */
  public void commandAction(Command command, Displayable displayable)
  {
    if (command.getCommandType() == Command.OK)
    {
      keyPressed(-100);
      keyReleased(-100);
    }

    if (command.getCommandType() == Command.BACK)
    {
      keyPressed(-101);
      keyReleased(-101);
    }
  }

  public void resetState()
  {
    state = 0;
  }

  public static void setKeyBinding(int index, int value)
  {
    keyBindings[index] = value;
  }

  // Each action has two key codes bound to it
  private void updateKey(int keyCode, boolean pressed)
  {
    int action = 0;
    int i;

    if (pressed)
    {
      // action counts pairs, so it equals i / 2. A code bound to several actions sets every one of
      // them; for example, a code stored at keyBindings[8] marks action 4.
      for (i = 0; i < keyBindings.length; i += 2)
      {
        if (keyBindings[i] == keyCode || keyBindings[i + 1] == keyCode)
        {
          pressedKeys[action] = 1;
          keyState[action] = 1;
        }
        ++action;
      }
    }
    else
    {
      for (i = 0; i < keyBindings.length; i += 2)
      {
        if (keyBindings[i] == keyCode || keyBindings[i + 1] == keyCode)
        {
          releasedKeys[action] = 1;
          keyState[action] = 0;
        }
        ++action;
      }
    }
  }

    public void keyPressed(int keyCode)
    {
        // Any key resets the idle timestamp, even one with no binding.
        lastInputTime = System.currentTimeMillis();
        updateKey(keyCode, true);
    }

    public void keyReleased(int keyCode)
    {
        lastInputTime = System.currentTimeMillis();
        updateKey(keyCode, false);
    }

    public void showNotify()
    {
        Overlay.handleInterrupt();
        hidden = false;
    }

    public void hideNotify()
    {
        Overlay.handleInterrupt();
        hidden = true;
    }

    public void paint(Graphics graphics)
    {
        // Crash screen.
        if (crashed)
        {
            graphics.setColor(16777215);
            // The crash screen covers a fixed 128 by 128 area, with the location, the message and
            // the exception text on rows 0, 20 and 40.
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(0);

            if (currentLocation != null)
            {
                graphics.drawString(currentLocation, 0, 0, Graphics.LEFT | Graphics.TOP);
            }

            if (errorMessage != null)
            {
                graphics.drawString(errorMessage, 0, 20, Graphics.LEFT | Graphics.TOP);
            }

            if (errorDetail != null)
            {
                graphics.drawString(errorDetail, 0, 40, Graphics.LEFT | Graphics.TOP);
            }
        }
        else
        {
            try
            {
                // A re-entrant call returns at once while a frame is being drawn.
                if (painting)
                {
                    return;
                }

                painting = true;

                if (backBuffer != null)
                {
                    Graphics bGraphics = backBuffer.getGraphics();

                    // While Level is not running, the buffer's previous contents are copied
                    // unchanged.
                    if (Level.running)
                    {
                        Level.drawLevel(bGraphics);
                    }

                    graphics.setClip(0, 0, Level.screenW, Level.screenH);
                    graphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                }

                paintTime = System.currentTimeMillis();
                paintCount++;

                // paintFps receives the number of paints in the window that just ended.
                if (paintTime - paintWindowStart > 999L)
                {
                    paintFps = (int)paintCount;
                    paintCount = 0L;
                    paintWindowStart = System.currentTimeMillis();
                }

                painting = false;
                repaintPending = false;
            }
            catch (Exception exc)
            {
                System.err.println("Error in paint:");
                exc.printStackTrace();
                // Both flags are cleared on failure too, so the loop can still request the next
                // frame.
                painting = false;
                repaintPending = false;
            }
        }
    }

    public void updateTimer()
    {
        String previous = currentLocation;
        currentLocation = "CGameCanvas.runTimer";

        // Level logic advances only while levelUpdatesEnabled is set.
        if (levelUpdatesEnabled)
        {
            Level.updateLevel();
        }

        updateTime = System.currentTimeMillis();

        updateCount++;

        // updateFps becomes the number of updates in the window that just ended; run samples it
        // every tick.
        if (updateTime - updateWindowStart > 999L)
        {
            updateFps = (int)updateCount;
            updateCount = 0L;
            updateWindowStart = System.currentTimeMillis();
        }

        currentLocation = previous;
    }

    public void run()
    {
        // After a crash the thread only requests a repaint, which draws the crash screen.
        if (crashed)
        {
            repaint();
        }
        else
        {
            running = true;
            String previous = currentLocation;
            currentLocation = "CGameCanvas.run";

            try
            {
                int frameCountDown = 0;
                nextFrameTime = System.currentTimeMillis() + frameDelay;

                while (true)
                {
                    long now = System.currentTimeMillis();
                    updateTimer();

                    if (CGame.musicPlayer != null)
                    {
                        CGame.musicPlayer.update();
                    }

                    // Rolling sum of the update rate over the last 16 ticks drives frame skipping
                    frameIndex++;
                    frameIndex &= 15;
                    updateFpsSum -= updateFpsHistory[frameIndex];
                    updateFpsSum += updateFps;
                    updateFpsHistory[frameIndex] = updateFps;

                    // Every 16 ticks: an average below 8 updates per second (sum under 128) raises
                    // frameSkip up to 3, and an average of 10 or more (sum of 160 or more) lowers
                    // it down to 1. Example: a sum of 112 with frameSkip 1 makes it 2.
                    if (frameIndex == 0)
                    {
                        if (updateFpsSum < 128)
                        {
                            if (BackgroundBuffer.renderMode == 0)
                            {
                                if (frameSkip < 3)
                                {
                                    frameSkip++;
                                }
                                else
                                {
                                    frameSkip = 3;
                                }
                            }
                            else if (frameSkip < 3)
                            {
                                frameSkip++;
                            }
                            else
                            {
                                frameSkip = 3;
                            }
                        }

                        if (updateFpsSum >= 160 && frameSkip > 1)
                        {
                            frameSkip--;
                        }
                    }

                    // frameCountDown counts ticks since the last repaint. serviceRepaints blocks
                    // until paint has run, so the loop waits for each frame it draws.
                    if (--frameCountDown <= 0 && !repaintPending)
                    {
                        repaintPending = true;
                        repaint();
                        serviceRepaints();
                        frameCountDown = frameSkip;
                    }

                    frameNow = System.currentTimeMillis();

                    try
                    {
                        // When ahead of schedule, the thread sleeps until nextFrameTime, then sets
                        // the next target from this tick's start. When behind, the target moves
                        // one delay later without sleeping, so ticks run back to back until the
                        // loop catches up. Example: frameDelay 50, tick starting at 1000, target
                        // 1050, work done by 1020: the thread sleeps 30 ms.
                        if (nextFrameTime > frameNow)
                        {
                            Thread.sleep(nextFrameTime - frameNow);
                            nextFrameTime = now + frameDelay;
                        }
                        else
                        {
                            nextFrameTime += frameDelay;
                        }
                    }
                    catch (InterruptedException ignored)
                    {
                        ;
                    }

                    currentLocation = previous;
                }
            }
            catch (Exception exc)
            {
                // Any exception ends the loop for good; crashed makes paint show the crash screen
                // with the message and the exception text instead of the level.
                crashed = true;
                exc.printStackTrace();
                errorMessage = exc.getMessage();
                errorDetail = exc.toString();
                running = false;
            }
        }
    }
}
