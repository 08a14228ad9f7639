package unnamed;

import MyGame.CGame;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Runs the start script that sets the game up, moves the camera target while a direction action
 * is held, draws the overlay text over the map and holds the game while it is paused.
 *
 * Script format: a command byte, then its operands, until the stream ends. A name is ASCII bytes
 * ended by a zero byte, a number one unsigned byte, a key code two bytes, low first, signed.
 *   1 name        load the tile sheet name.png into the PNG buffer (Level.loadTileset)
 *   2             keep the palette of the PNG in the buffer (Level.readPaletteChunk)
 *   3             give the PNG in the buffer the kept palette (Level.copyPaletteChunk)
 *   4 n           make tile image n from the buffer: 0 the first sheet, else the second
 *   5 name        load the level name.bin and create the background buffer for it
 *   6 mode delay  set the render mode and the frame delay in ms
 *   7 slot code   bind the key code to the slot; slots 2a and 2a+1 belong to action a
 *   8 first name  load the font: text.txt and the sprite set name, glyphs from frame first
 *   9 n           play track n of CGame.musicFiles
 *   10            start: scroll the map, update the level and show the overlay
 */
public class Overlay
{
  /** Distance the target moves each tick while a direction is held: 4 pixels, in fixed point. */
  private static final int SCROLL_SPEED = 4 << 7;

  public static void loadScript(String fileName)
  {
    String previous = GameCanvas.currentLocation;
    GameCanvas.currentLocation = "COverlay.loadScript";
    InputStream in = Level.resourceClass.getResourceAsStream("/" + fileName);
    int command;

    try
    {
      while ((command = in.read()) != -1)
      {
        switch (command)
        {
          case 1:
            Level.loadTileset(BitmapFont.readLine(in));
            break;

          case 2:
            Level.readPaletteChunk();
            break;

          case 3:
            Level.copyPaletteChunk();
            break;

          case 4:
            Level.createTileImage(in.read());
            break;

          case 5:
            Level.loadLevelData(BitmapFont.readLine(in));
            Level.updateLevelMetrics();
            BackgroundBuffer.createBuffer();
            break;

          case 6:
            BackgroundBuffer.renderMode = in.read();
            GameCanvas.frameDelay = in.read();
            break;

          case 7:
            GameCanvas.setKeyBinding(in.read(), (short) (in.read() | in.read() << 8));
            break;

          case 8:
            new BitmapFont().load(in.read(), new SpriteSet(BitmapFont.readLine(in)));
            break;

          case 9:
            if (CGame.musicPlayer == null)
            {
              CGame.musicPlayer = new MidiPlayer(CGame.musicFiles);
            }

            CGame.musicPlayer.play(in.read());
            break;

          case 10:
            Level.running = true;
            Level.overlayVisible = true;
            GameCanvas.levelUpdatesEnabled = true;
            break;
        }
      }

      in.close();
    }
    catch (IOException exc)
    {
      System.err.println("Failed reading script " + fileName);
    }

    GameCanvas.currentLocation = previous;
  }

  /**
   * Called each tick. While paused the target holds and a press of any bound action resumes the
   * game and its music; otherwise the held direction actions 0-3 (left, right, up, down) move the
   * target. The pressed and released flags are cleared once read.
   */
  public static void updateOverlay()
  {
    String previous = GameCanvas.currentLocation;
    GameCanvas.currentLocation = "COverlay.updateOverlay";
    int action;

    if (Level.paused)
    {
      for (action = 0; action < GameCanvas.pressedKeys.length && Level.paused; ++action)
      {
        if (GameCanvas.pressedKeys[action] == 1)
        {
          Level.paused = false;

          if (CGame.musicPlayer != null && CGame.musicPlayer.currentIndex >= 0)
          {
            CGame.musicPlayer.play(CGame.musicPlayer.currentIndex);
          }
        }
      }
    }
    else
    {
      if (GameCanvas.keyState[0] == 1)
      {
        Level.targetX -= SCROLL_SPEED;
      }

      if (GameCanvas.keyState[1] == 1)
      {
        Level.targetX += SCROLL_SPEED;
      }

      if (GameCanvas.keyState[2] == 1)
      {
        Level.targetY -= SCROLL_SPEED;
      }

      if (GameCanvas.keyState[3] == 1)
      {
        Level.targetY += SCROLL_SPEED;
      }

      Level.clampTarget();
    }

    for (action = 0; action < GameCanvas.pressedKeys.length; ++action)
    {
      GameCanvas.pressedKeys[action] = 0;
      GameCanvas.releasedKeys[action] = 0;
    }

    GameCanvas.currentLocation = previous;
  }

  /** Line 0 of text.txt at the top of the screen, or line 1, the pause text, in its middle. */
  public static void drawOverlay(Graphics graphics)
  {
    String previous = GameCanvas.currentLocation;
    GameCanvas.currentLocation = "COverlay.drawOverlay";

    if (Level.paused)
    {
      BitmapFont.print(graphics, Level.screenW >> 1, Level.screenH >> 1, 1, 1, -1);
    }
    else
    {
      BitmapFont.print(graphics, Level.screenW >> 1, 2, 1, 0, 0);
    }

    GameCanvas.currentLocation = previous;
  }

  /** A call or the phone hiding the canvas: pause the game and stop the music that plays. */
  public static void handleInterrupt()
  {
    Level.paused = true;

    if (CGame.musicPlayer != null && CGame.musicPlayer.currentIndex >= 0)
    {
      try
      {
        CGame.musicPlayer.players[CGame.musicPlayer.currentIndex].stop();
      }
      catch (Exception exc)
      {
        ;
      }
    }
  }
}
