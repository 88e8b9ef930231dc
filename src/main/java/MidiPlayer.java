import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer
{
	private static final int	MUSICFLAG_SOUND			= 0x10000000;
	static final int			MUSICFLAG_MIDI			= 0x10000004;
	private static final String	MUSICFILE_MIDI_FORMAT	= "audio/midi";

	private Player			player			= null;
	private VolumeControl	volumeControl	= null;
	private int				flags			= -1;
	private int				level			= -1;

	/**
	 * mực bật tắt nhạc
	 */
	private boolean			enabled			= true;

	public MidiPlayer(int id, int f)
	{
		flags = f;
		String name = BitmapFontRenderer.getString(id);

		if (flags == MUSICFLAG_MIDI)
		{
			loadPlayer(name, MUSICFILE_MIDI_FORMAT);
		}
	}

	/**
	 * nạp nhạc
	 */
	private void loadPlayer(String name, String type)
	{
		try
		{
			player = Manager.createPlayer(getClass().getResourceAsStream(name), type);
			player.realize();
			// Busy-waits on the player state with no timeout, so a player that never reaches
			// REALIZED blocks the calling thread.
			while (player.getState() != Player.REALIZED)
			{
				// wait...
			}
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
		}
		catch (IOException e)
		{}
		catch (MediaException e)
		{
			// A player that failed to realize is closed, so its stream and native resources go.
			if (player != null)
				player.close();
		}
	}

	/**
	 * bật nhac
	 */
	public final void play(int loop)
	{
		if (!enabled)
			return;

		stop();
		try
		{
			// Any flags value with this bit, not only MUSICFLAG_MIDI, takes this path, yet only
			// MUSICFLAG_MIDI loads a player, so player may be null here and the
			// NullPointerException is swallowed by the Exception catch.
			if ((flags & MUSICFLAG_SOUND) != 0)
			{
				player.prefetch();
				while (player.getState() != Player.PREFETCHED)
				{
					// wait...
				}

				Thread.sleep(0);
				player.setLoopCount(loop);
				player.start();

			}
		}
		catch (MediaException m)
		{}
		catch (Exception e)
		{}
	}

	/**
	 * dừng nhạc
	 */
	public final void stop()
	{
		try
		{
			if ((flags & MUSICFLAG_SOUND) != 0)
			{
				if (player.getState() == Player.STARTED)
				{
					player.stop();
				}
				// deallocate drops the player back to REALIZED, so the next play must prefetch
				// again. A player that never realized stays UNREALIZED, below REALIZED.
				player.deallocate();
				while (player.getState() > Player.REALIZED)
				{
					// wait...
				}
			}
		}
		catch (MediaException m)
		{}
		catch (Exception e)
		{}
	}

	/**
	 * Music is not playing?
	 */
	public final boolean isStopped()
	{
		boolean ret = false;

		if ((flags & MUSICFLAG_SOUND) != 0)
		{
			// A null player counts as stopped; without the sound bit this always returns false.
			if (player == null || player.getState() != Player.STARTED)
			{
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * lấy mức âm lượng
	 */
	public final int getLevel()
	{
		// Returns -1 when the sound bit is unset or no level has been set yet.
		int ret = -1;
		try
		{
			if ((flags & MUSICFLAG_SOUND) != 0)
			{
				ret = level;
			}
		}
		catch (Exception e)
		{}
		return ret;
	}

	/**
	 * đặt âm lượng 0-100
	 */
	public final void setLevel(int newLevel)
	{
		try
		{
			if ((flags & MUSICFLAG_SOUND) != 0)
			{
				level = newLevel;
				// Clamps to the 0-100 range VolumeControl accepts, so setLevel(150) stores and
				// applies 100.
				if (level < 0)
					level = 0;
				else if (level > 100)
					level = 100;
				volumeControl.setLevel(level);
			}
		}
		catch (Exception e)
		{}
	}

}
