/*
 * Plays looping MIDI tracks for the game: loadPlayers prefetches one player per track resource,
 * playTrack stops the current player and starts another at volume 80, and ensureMusicPlaying
 * restarts the track recorded in Game.currentTrack when it has stopped.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener
{
   private static Player[] players;
   private static Player currentPlayer;
	private static int[] trackIds = {65623, 65620, 65621, 65622};
	private static boolean[] loopTracks = {true, true, true, true};
	private static int[] trackIndex = {0, 1, 2, 3};
	private static int[] unused = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

	public static void loadPlayers() {
		try {
			players = new Player[trackIds.length];
			// An exception stops the loop, leaving later players null.
			for (int i = 0; i < players.length; i++) {
				players[i] = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.getResource(trackIds[i])), 
						"audio/midi");
				players[i].realize();
				players[i].prefetch();
			}
		} catch (Exception ignored) {
		}
	}

	public static void playTrack(int trackNumber) {
		int track = trackIndex[trackNumber];
		// The track is recorded before the music and visibility checks, so ensureMusicPlaying can
		// start it later; a non-looping track records -1.
		Game.currentTrack = loopTracks[track] ? track : -1;
		if (!Game.musicOn || Game.hidden) {
			return;
		}
		if (track == -1) {
			return;
		}
		try {
			stopPlayer();
			currentPlayer = players[track];
			// A loop count of -1 repeats until stopped.
			currentPlayer.setLoopCount(loopTracks[track] ? -1 : 1);
			((VolumeControl) currentPlayer.getControl("VolumeControl")).setLevel(80);
			currentPlayer.start();
		} catch (Exception ignored) {
		}
	}

	public static void stopPlayer() {
		try {
			if (currentPlayer != null) {
				currentPlayer.stop();
				currentPlayer = null;
			}
		} catch (Exception ignored) {
		}
	}

	public static boolean ensureMusicPlaying() {
		int track = Game.currentTrack;
		// True means nothing needs to play; false comes only when a restart left the player not
		// started.
		if (!Game.musicOn || track == -1) {
			return true;
		}
		if (!isPlaying()) {
			playTrack(track);
			return isPlaying();
		}
		return true;
	}

	private static boolean isPlaying() {
		return currentPlayer != null && currentPlayer.getState() == Player.STARTED;
	}

	public final void playerUpdate(Player player, String event, Object data) {
	}
}
