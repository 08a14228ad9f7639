/*
 * Loads a fixed list of MIDI resources into MMAPI Players up front and starts them by index. The
 * constructor realizes and prefetches one Player per name, leaving null wherever the name is null
 * or creation fails. play hands an in-range index with a non-null Player to a PlayThread.
 * startTrack is the static route into startPlayer, which sets the volume and starts the Player.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer
{
  public Player[] players;
  public boolean enabled = true;
  public int currentIndex = -1;
  public int volume = 70;
  public String[] fileNames;
  public String mimeType;
  public InputStream[] streams;
    
  public MidiPlayer(String[] trackNames)
  {
  	fileNames = trackNames;
  	mimeType = "audio/midi";

    try
    { 
    	players = new Player[trackNames.length];
    	streams = new InputStream[trackNames.length];

      for(int i=0; i<players.length; i++)
      {
      	if(trackNames[i]==null)
        {
        	players[i] = null;
        }
        else try
      	{
      		players[i] = null;
      		streams[i] = getClass().getResourceAsStream(trackNames[i]);
        	players[i] = Manager.createPlayer(streams[i], mimeType);
        	players[i].realize();
        	// Realizing and prefetching now moves the loading work out of the moment a track
        	// starts.
        	players[i].prefetch();
        }
        catch(Exception exc)
        {
        	exc.printStackTrace();
        }
    	}
    }
      
    catch(Exception exc)
    {
    	exc.printStackTrace();
    }
  }
    

  public void play(int trackIndex)
	{
    if(enabled && trackIndex<players.length)
    {
    	if(players[trackIndex]==null)
      	return;
      	
    	new PlayThread(this, trackIndex).start();
    }
	}
    

  public void update()
  {
  	
  }


  private void startPlayer(int trackIndex)
  {
    try
  	{
	  if(currentIndex>=0)
	  {
	  }
  	
  	// Volume 70 on the 0–100 VolumeControl scale; a Player without that control plays at its
  	// default level.
  	VolumeControl volControl = (VolumeControl)players[trackIndex].getControl("VolumeControl");
  		
  	if(volControl != null)
  		volControl.setLevel(volume);
  	}
  	
  	catch (Exception exc)
  	{
  		;
  	}

    try
    {
      players[trackIndex].start();
    }
    catch (Exception exc)
    {
	    ;
    }
      
    // The index is recorded even when start threw.
    currentIndex = trackIndex;
  }

  public static void startTrack(MidiPlayer player, int trackIndex)
  {
	  player.startPlayer(trackIndex);
  }

}
