/*
 * Brings up the shared game and breaks its loop, then checks two things: paint now draws the crash
 * screen, and the loop no longer moves the camera.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import MyGame.CGame;

/** An exception in the game loop ends it, and paint shows the crash screen. */
public class CrashTest
{
  @Test
  public void exceptionInTheLoopShowsWhereItHappened() throws Exception
  {
    CGame game = Phone.start();
    Image shown = Image.createImage(Level.screenW, Level.screenH);
    // With tileW at 0, the loop hits the division by zero named in the expected text. paint is
    // called onto an image until pixel (100, 100) turns white.
    Level.tileW = 0;
    Phone.await("crash screen", () -> {
      game.gameCanvas.paint(shown.getGraphics());
      return Phone.rgb(shown, 100, 100) == 0xFFFFFF;
    });
    // tileW is restored and the target sent to the far edge, so a loop that was still running
    // would move camX within 300 ms.
    Level.tileW = 16;
    int camX = Level.camX;
    Level.targetX = Level.maxScrollX;
    Thread.sleep(300);
    assertEquals("the loop has stopped", camX, Level.camX);

    Image expected = Image.createImage(Level.screenW, Level.screenH);
    Graphics graphics = expected.getGraphics();
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, 0, Level.screenW, Level.screenH);
    graphics.setColor(0);
    graphics.drawString("CBackgroundbuffer.updateBackbuf", 0, 0, Graphics.LEFT | Graphics.TOP);
    graphics.drawString("/ by zero", 0, 20, Graphics.LEFT | Graphics.TOP);
    graphics.drawString("java.lang.ArithmeticException: / by zero", 0, 40, Graphics.LEFT | Graphics.TOP);
    assertArrayEquals(crashScreen(expected), crashScreen(shown));
  }

  /** The 128 x 128 corner that the crash screen covers. */
  private static int[] crashScreen(Image image)
  {
    int[] pixels = new int[128 * 128];
    image.getRGB(pixels, 0, 128, 0, 0, 128, 128);
    return pixels;
  }
}
