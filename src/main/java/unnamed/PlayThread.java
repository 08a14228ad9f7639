package unnamed;

/**
 * Starts one track of a MidiPlayer on its own thread, so the caller does not wait for the player.
 */
public class PlayThread extends Thread
{
  private MidiPlayer player;
  private int trackIndex;

  public PlayThread(MidiPlayer player, int trackIndex)
  {
    this.player = player;
    this.trackIndex = trackIndex;
  }

  public void run()
  {
    MidiPlayer.startTrack(player, trackIndex);
  }
}
