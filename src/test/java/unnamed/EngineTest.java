/*
 * Tests engine pieces one at a time on the started game. The loop is held and the overlay hidden,
 * so only the test updates and draws. The tests cover palette copying between tile sheets, 16-bit
 * level data, a missing level, scrolling in four directions and three render modes, font layout,
 * and sprite clipping. ChunkedLoader serves resources at most 100 bytes a read, to exercise
 * readers on short reads.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import MyGame.CGame;

/** The engine's parts, driven alone on the started phone while its loop is held. */
public class EngineTest
{
  /**
   * clear fills with GROUND, and ink counts every other colour as drawn.
   */
  private static final int WHITE = 0xFFFFFF, BLACK = 0, GROUND = 0x0000FF;
  private static CGame game;

  @BeforeClass
  public static void startAndHold() throws Exception
  {
    game = Phone.start();
    Phone.hold();
    // The overlay is hidden so its text cannot cover pixels that are compared with the map.
    Level.overlayVisible = false;
  }

  @Test
  public void tileSheetTakesTheKeptPalette() throws Exception
  {
    // Class.getResourceAsStream goes to the class's own loader, so the tiles1 read goes through
    // ChunkedLoader's capped stream. The resource class is set back before tiles2 is loaded.
    Level.setResourceClass(new ChunkedLoader().define(ChunkedSprites.class));
    Level.loadTileset("tiles1");
    Level.setResourceClass(GameCanvas.class);
    // This follows script commands 2, 4, 3, 4: keep tiles1's palette, make sheet 1, load tiles2,
    // give it the kept palette, then make sheet 2.
    Level.readPaletteChunk();
    Level.createTileImage(0);
    Level.loadTileset("tiles2");
    Level.copyPaletteChunk();
    Level.createTileImage(1);
    assertEquals(0x6464DC, Phone.rgb(Level.tileSheet2, 0, 0));
    // Reloading tiles2 without command 3 gives a different corner pixel, so the first colour came
    // from the kept palette.
    Level.loadTileset("tiles2");
    Level.createTileImage(1);
    assertEquals(0x808080, Phone.rgb(Level.tileSheet2, 0, 0));
  }

  @Test
  public void levelDataIn16BitsWithAndWithoutAttributes()
  {
    // level16a carries one attribute byte per tile and level16 carries none; without them
    // tileAttrs still holds two bytes, both zero. The value 0x8005 needs a short cast because it
    // is above Short.MAX_VALUE.
    Level.loadLevelData("level16a");
    assertFalse(Level.byteTiles);
    assertArrayEquals(new short[] {0x1234, (short) 0x8005}, Level.tiles16);
    assertArrayEquals(new byte[] {7, 9}, Level.tileAttrs);
    Level.loadLevelData("level16");
    assertArrayEquals(new short[] {0x1234, (short) 0x8005}, Level.tiles16);
    assertArrayEquals(new byte[2], Level.tileAttrs);
  }

  @Test
  public void missingLevelReportsAndEndsTheMidlet() throws Exception
  {
    // System.err is swapped for a buffer to catch the failure message, and restored in finally
    // even when loadLevelData throws.
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream stderr = System.err;
    System.setErr(new PrintStream(err, true));
    try
    {
      Level.loadLevelData("nolevel");
    }
    catch (NullPointerException exc)
    {
      // the missing stream is still read after the MIDlet has been told to end
    }
    finally
    {
      System.setErr(stderr);
    }
    assertTrue(err.toString().contains("Failed reading InputStream: nolevel.bin"));
    Phone.await("the MIDlet has ended", () -> MIDletBridge.getCurrentMIDlet() != game);
  }

  @Test
  public void scrollingShowsTheRightTilesInEveryDirection()
  {
    Level.loadLevelData("level1");
    Level.updateLevelMetrics();
    BackgroundBuffer.createBuffer();
    BackgroundBuffer.renderMode = 0;
    Level.paused = false;
    Level.running = true;
    Image screen = Image.createImage(Level.screenW, Level.screenH);
    // Each leg lists the action to hold (1, 3, 0, 2, i.e. right, down, left, up as updateOverlay
    // reads them), the scroll limit to reach, and 0 for the x axis or 1 for the y axis.
    int[][] legs = {{1, Level.maxScrollX, 0}, {3, Level.maxScrollY, 1}, {0, Level.minScrollX, 0}, {2, Level.minScrollY, 1}};
    try
    {
      for (int[] leg : legs)
      {
        GameCanvas.keyState[leg[0]] = 1;
        // The whole screen is checked against the map after each of the 80 ticks, so every step of
        // the scroll is tested, not just where it ends.
        for (int tick = 0; tick < 80; ++tick)
        {
          Level.updateLevel();
          assertShowsMap(screen, Level.bgOffsetX, Level.bgOffsetY);
        }
        GameCanvas.keyState[leg[0]] = 0;
        // Each leg must end within 1 << 7, one pixel in fixed point, of its limit.
        assertTrue(Math.abs((leg[2] == 0 ? Level.camX : Level.camY) - leg[1]) < 1 << 7);
      }

      int camX = Level.camX;
      // In render mode 1, the held right action is expected not to move the camera.
      BackgroundBuffer.renderMode = 1;
      GameCanvas.keyState[1] = 1;
      Level.updateLevel();
      assertEquals(camX, Level.camX);

      // Mode 2, with a fresh buffer, shows the view centred, so map (0, 0) lands at ((screenW -
      // viewW) / 2, (screenH - viewH) / 2). The map origin passed is that offset negated; for
      // example, screenW 240 and viewW 192 give x = -24.
      BackgroundBuffer.renderMode = 2;
      BackgroundBuffer.createBuffer();
      Level.updateLevel();
      assertEquals(camX, Level.camX);
      assertShowsMap(screen, -((Level.screenW - Level.viewW) >> 1), -((Level.screenH - Level.viewH) >> 1));
    }
    finally
    {
      // Shared state is reset even if an assertion fails, so later tests start in mode 0 with
      // nothing held.
      GameCanvas.keyState[1] = 0;
      BackgroundBuffer.renderMode = 0;
      Level.running = false;
    }
  }

  private static void assertShowsMap(Image screen, int mapX, int mapY)
  {
    // Draws the back buffer onto a screen-sized image, then compares every third pixel each way
    // with the map, alpha masked off, and reports the first mismatch.
    BackgroundBuffer.drawBackbuffer(screen.getGraphics());
    int[] shown = new int[Level.screenW * Level.screenH];
    screen.getRGB(shown, 0, Level.screenW, 0, 0, Level.screenW, Level.screenH);
    for (int y = 0; y < Level.screenH; y += 3)
    {
      for (int x = 0; x < Level.screenW; x += 3)
      {
        if ((shown[x + y * Level.screenW] & 0xFFFFFF) != Phone.map(mapX + x, mapY + y))
        {
          throw new AssertionError("wrong tile at screen " + x + "," + y + " with the view at " + mapX + "," + mapY);
        }
      }
    }
  }

  @Test
  public void fontPrintsBlocksWhereTheWidthsSay() throws Exception
  {
    Image image = Image.createImage(300, 100);
    int width = BitmapFont.getLineWidth(0), height = BitmapFont.getLineHeight(0);
    for (int place = 0; place < 3; ++place)
    {
      Graphics graphics = clear(image);
      // place sets both anchors: the expected left is 150 - place * width / 2 and the top is 60 -
      // place * height / 2. For example, width 40 at place 2 gives left 110 and right 150.
      BitmapFont.print(graphics, 150, 60, place, place, 0);
      assertArrayEquals(new int[] {150 - (place * width >> 1), 150 - (place * width >> 1) + width, 60 - (place * height >> 1)},
          Arrays.copyOf(ink(image), 3));
    }

    // lines is a private static array, so it is reached by reflection, swapped for a test line,
    // and restored in finally so later prints see the real text.
    Field field = BitmapFont.class.getDeclaredField("lines");
    field.setAccessible(true);
    String[] lines = (String[]) field.get(null);
    String line = lines[0];
    lines[0] = "A|^|";
    try
    {
      BitmapFont.printValue(clear(image), 10, 60, 0, 0, 0, 42);
    }
    finally
    {
      lines[0] = line;
    }
    // 'A' on the first row, the two digits one line spacing below it.
    assertArrayEquals(new int[] {10, 19, 60, 60 + height + 6}, ink(image));

    // Printing -7 in three places with last argument 1 is expected to ink columns 10 to 24 and
    // rows 60 to 66; with 0, the ink starts at column 20.
    BitmapFont.printNumber(clear(image), 10, 60, 0, 0, -7, 3, 1);
    assertArrayEquals(new int[] {10, 24, 60, 66}, ink(image));
    BitmapFont.printNumber(clear(image), 10, 60, 0, 0, -7, 3, 0);
    assertEquals(20, ink(image)[0]);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out, true));
    try
    {
      // Line -5 does not exist in the font; the report goes to System.out, which is captured here.
      BitmapFont.print(clear(image), 10, 60, 0, 0, -5);
    }
    finally
    {
      System.setOut(stdout);
    }
    assertTrue(out.toString().contains("Line does not exist"));
  }

  @Test
  public void spriteFrameIsClippedAtTheScreenEdge() throws Exception
  {
    Image image = Image.createImage(Level.screenW, Level.screenH);
    // The font sprites are built through ChunkedLoader, so their file is read in blocks of at most
    // 100 bytes.
    SpriteSet glyphs = (SpriteSet) new ChunkedLoader().define(ChunkedSprites.class).getConstructor(String.class).newInstance("font");
    assertEquals(0, glyphs.getOffsetX(33));
    assertEquals(-4, glyphs.getOffsetY(33));
    // A 4x6 block drawn from two pixels left of and three above the screen.
    glyphs.drawFrame(clear(image), 33, -2, 1);
    // Frame 33 has offset (0, -4), so drawn at (-2, 1) it spans x from -2 to 1 and y from -3 to 2.
    // Clipped to the screen, that leaves columns 0 to 1 and rows 0 to 2.
    assertArrayEquals(new int[] {0, 1, 0, 2}, ink(image));
  }

  /** A sprite set that reads its resources through the {@link ChunkedLoader} that defines it. */
  public static class ChunkedSprites extends SpriteSet
  {
    public ChunkedSprites(String fileName)
    {
      super(fileName);
    }
  }

  /** Its resource streams give at most 100 bytes a read, as streams from a jar may. */
  private static class ChunkedLoader extends ClassLoader
  {
    ChunkedLoader()
    {
      super(EngineTest.class.getClassLoader());
    }

    Class<?> define(Class<?> type) throws Exception
    {
      // Reads the type's class file through the parent's resources and defines it again here,
      // giving a separate class of the same name whose resource lookups come to this loader.
      byte[] code = Files.readAllBytes(Paths.get(getResource(type.getName().replace('.', '/') + ".class").toURI()));
      return defineClass(type.getName(), code, 0, code.length);
    }

    @Override
    public InputStream getResourceAsStream(String name)
    {
      // Only the bulk read is capped; the single-byte read passes straight through, which is
      // enough for the script-style readers.
      return new FilterInputStream(super.getResourceAsStream(name))
      {
        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException
        {
          // A caller that expects one read to fill a larger buffer gets a block of at most 100
          // bytes instead.
          return super.read(buffer, offset, Math.min(length, 100));
        }
      };
    }
  }

  private static Graphics clear(Image image)
  {
    Graphics graphics = image.getGraphics();
    graphics.setColor(GROUND);
    graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
    return graphics;
  }

  /** Left, right, top and bottom of what was drawn over the ground. */
  private static int[] ink(Image image)
  {
    // The box starts inverted, so an image with nothing drawn returns MAX_VALUE and -1 unchanged.
    int[] box = {Integer.MAX_VALUE, -1, Integer.MAX_VALUE, -1};
    for (int y = 0; y < image.getHeight(); ++y)
    {
      for (int x = 0; x < image.getWidth(); ++x)
      {
        if (Phone.rgb(image, x, y) != GROUND)
        {
          box[0] = Math.min(box[0], x);
          box[1] = Math.max(box[1], x);
          box[2] = Math.min(box[2], y);
          box[3] = Math.max(box[3], y);
        }
      }
    }
    return box;
  }
}
