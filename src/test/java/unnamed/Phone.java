package unnamed;

import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import MyGame.CGame;

/** Starts MyGame.CGame on MicroEmulator's headless phone, once in each test JVM, and reads its screen. */
final class Phone
{
  private static CGame game;
  private static Map<Image, int[]> sheets = new HashMap<>();

  static CGame start() throws Exception
  {
    if (game == null)
    {
      Headless.main(new String[] {"--appclassloader", "system", "MyGame.CGame"});
      game = (CGame) MIDletBridge.getCurrentMIDlet();
      for (int i = 0; i < 100 && CGame.display.getCurrent() != game.gameCanvas; ++i)
      {
        Thread.sleep(50);
      }
    }
    return game;
  }

  /** Stops the loop from updating the level and drawing it, so a test can drive the engine alone. */
  static void hold() throws InterruptedException
  {
    GameCanvas.levelUpdatesEnabled = false;
    Level.running = false;
    Thread.sleep(200);
  }

  /** The colour of canvas pixel (x, y) on the phone's screen. */
  static int screen(int x, int y)
  {
    J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
    BufferedImage image = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    return image.getRGB(x + display.getDisplayPaintable().x, y + display.getDisplayPaintable().y) & 0xFFFFFF;
  }

  /** The colour of map pixel (x, y), looked up in the level's tile sheets. */
  static int map(int x, int y)
  {
    int tile = Level.tiles8[x / Level.tileW + y / Level.tileH * Level.mapCols] & 63;
    Image sheet = tile < Level.sheet1Count ? Level.tileSheet1 : Level.tileSheet2;
    int cols = tile < Level.sheet1Count ? Level.sheet1Cols : Level.sheet2Cols;
    tile = tile < Level.sheet1Count ? tile : tile - Level.sheet1Count;
    int[] pixels = sheets.computeIfAbsent(sheet, image -> {
      int[] all = new int[image.getWidth() * image.getHeight()];
      image.getRGB(all, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      return all;
    });
    return pixels[tile % cols * Level.tileW + x % Level.tileW + (tile / cols * Level.tileH + y % Level.tileH) * sheet.getWidth()] & 0xFFFFFF;
  }

  static int rgb(Image image, int x, int y)
  {
    int[] pixel = new int[1];
    image.getRGB(pixel, 0, 1, x, y, 1, 1);
    return pixel[0] & 0xFFFFFF;
  }

  static void await(String what, Callable<Boolean> condition) throws Exception
  {
    for (int i = 0; i < 100; ++i)
    {
      if (condition.call())
      {
        return;
      }
      Thread.sleep(50);
    }
    fail(what);
  }
}
