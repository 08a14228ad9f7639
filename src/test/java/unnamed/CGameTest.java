/*
 * Drives the single game that Phone.start brings up in this JVM, and checks it through the
 * emulated screen and the engine's static fields. The tests share that game and its loop. Some
 * hold the loop or press keys, so the @After method turns the loop flags back on after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import MyGame.CGame;

/** The game as MicroEmulator starts it: the start script, the loop, keys, overlay, pause and music. */
public class CGameTest
{
  private static final int WHITE = 0xFFFFFF;
  private static CGame game;

  @BeforeClass
  public static void startGame() throws Exception
  {
    game = Phone.start();
  }

  @After
  public void letTheLoopRun()
  {
    // Phone.hold clears these two flags, so they are restored for whichever test runs next.
    GameCanvas.levelUpdatesEnabled = true;
    Level.running = true;
  }

  @Test
  public void startShowsTheLevelOnThePhone() throws Exception
  {
    assertSame(game.gameCanvas, CGame.display.getCurrent());
    assertEquals(game.gameCanvas.getWidth(), Level.screenW);
    assertEquals(game.gameCanvas.getHeight(), Level.screenH);
    // Left of the overlay text, the screen shows the map pixel under it.
    Phone.await("screen shows the map", () -> Phone.screen(20, 130) == Phone.map(Level.bgOffsetX + 20, Level.bgOffsetY + 130)
        && Phone.screen(3, 40) == Phone.map(Level.bgOffsetX + 3, Level.bgOffsetY + 40));
  }

  @Test
  public void startScriptSetsTheGameUp() throws Exception
  {
    // frameDelay and the three flags are what script commands 6 and 10 set, so these checks show
    // the script ran through its start command.
    assertEquals(24, Level.mapCols);
    assertEquals(20, Level.mapRows);
    assertEquals(16, Level.sheet1Count);
    assertEquals(4, Level.sheet1Cols);
    assertEquals(4, Level.sheet2Cols);
    assertEquals(Level.minScrollX, Level.originX);
    assertEquals(Level.minScrollY, Level.originY);
    assertEquals(40, GameCanvas.frameDelay);
    assertTrue(Level.running && Level.overlayVisible && GameCanvas.levelUpdatesEnabled);
    assertTrue(BitmapFont.isLoaded());
    // This is polled rather than asserted once, because playStartsTheTrackOnItsOwnThread shows a
    // track is started on a thread of its own.
    Phone.await("track 4 played", () -> CGame.musicPlayer.currentIndex == 4);
  }

  @Test
  public void keysAreBoundInPairsAndCommandsActAsKeys() throws Exception
  {
    Phone.hold();
    // The key code -4 and the character '6' are both expected to reach action 1, whose slots are 2
    // and 3 for command 7 of the script.
    game.gameCanvas.keyPressed(-4);
    assertEquals(1, GameCanvas.keyState[1]);
    assertEquals(1, GameCanvas.pressedKeys[1]);
    game.gameCanvas.keyReleased('6');
    assertEquals(0, GameCanvas.keyState[1]);
    assertEquals(1, GameCanvas.releasedKeys[1]);

    // An OK command sets both the pressed and released flags of action 4 at once, and BACK leaves
    // keyState[4] at 0, so a command acts as a tap, not a held key.
    game.gameCanvas.commandAction(new Command("", Command.OK, 0), game.gameCanvas);
    assertEquals(1, GameCanvas.pressedKeys[4]);
    assertEquals(1, GameCanvas.releasedKeys[4]);
    // This flag is cleared by hand so that the BACK check cannot pass on the flag left by OK.
    GameCanvas.pressedKeys[4] = 0;
    game.gameCanvas.commandAction(new Command("", Command.BACK, 0), game.gameCanvas);
    assertEquals(1, GameCanvas.pressedKeys[4]);
    assertEquals(0, GameCanvas.keyState[4]);
  }

  @Test
  public void heldDirectionMovesTheCameraUnderTheOverlay() throws Exception
  {
    Level.paused = false;
    int camX = Level.camX;
    // Action 1 adds 4 << 7 to targetX each tick, and the camera trails the target, so the wait is
    // for camX to move more than 16 pixels (16 << 7).
    game.gameCanvas.keyPressed('6');
    Phone.await("camera follows the target right", () -> Level.camX > camX + (16 << 7));
    game.gameCanvas.keyReleased('6');
    assertTrue(Level.targetX > Level.camX);
    Phone.await("overlay line drawn at the top", () -> Phone.screen(Level.screenW / 2, 4) == WHITE);
  }

  @Test
  public void paintsGoOnAfterAFailedOne() throws Exception
  {
    Level.paused = false;
    // The top pixel must show plain map first, so the later white pixel can only come from the
    // overlay coming back.
    Level.overlayVisible = false;
    Phone.await("map at the top", () -> Phone.screen(Level.screenW / 2, 4) == Phone.map(Level.bgOffsetX + Level.screenW / 2, Level.bgOffsetY + 4));
    Image buffer = BackgroundBuffer.bufImage;
    // The paints made while bufImage is null for 200 ms are the failed ones in the test's name;
    // the overlay line showing again afterwards proves painting went on.
    BackgroundBuffer.bufImage = null;
    Thread.sleep(200);
    BackgroundBuffer.bufImage = buffer;
    Level.overlayVisible = true;
    Phone.await("overlay line drawn again", () -> Phone.screen(Level.screenW / 2, 4) == WHITE);
  }

  @Test
  public void interruptPausesUntilAKeyIsPressed() throws Exception
  {
    Level.paused = false;
    CGame.musicPlayer.play(4);
    Player track = CGame.musicPlayer.players[4];
    Phone.await("track started", () -> track.getState() == Player.STARTED);
    // Waiting for this press to be cleared means updateOverlay has consumed it, so a stale press
    // cannot end the pause as soon as it starts.
    game.gameCanvas.keyPressed(-4);
    Phone.await("press read", () -> GameCanvas.pressedKeys[1] == 0);
    // pauseApp is expected to pause the game and stop the playing track, as handleInterrupt does.
    game.pauseApp();
    assertNotEquals(Player.STARTED, track.getState());
    int targetX = Level.targetX;
    Phone.await("pause text in the middle", () -> Phone.screen(Level.screenW / 2 - 40, Level.screenH / 2) == WHITE);
    // While paused, the target stays put even though action 1 is still held.
    assertEquals(targetX, Level.targetX);

    // BACK presses action 4, which ends the pause and replays currentIndex; the still-held action
    // 1 then moves the target. Action 1 is released at the end so later tests start with no
    // direction held.
    game.gameCanvas.commandAction(new Command("", Command.BACK, 0), game.gameCanvas);
    Phone.await("resumed with music", () -> !Level.paused && track.getState() == Player.STARTED);
    Phone.await("target moves again", () -> Level.targetX > targetX);
    game.gameCanvas.keyReleased(-4);
  }

  @Test
  public void playStartsTheTrackOnItsOwnThread() throws Exception
  {
    MidiPlayer player = new MidiPlayer(CGame.musicFiles);
    player.play(2);
    Phone.await("track 2 started", () -> player.currentIndex == 2 && player.players[2].getState() == Player.STARTED);
    // This plays an index one past the last track; 100 ms later, currentIndex still names track 2.
    player.play(CGame.musicFiles.length);
    Thread.sleep(100);
    assertEquals(2, player.currentIndex);
  }
}
