package com.melsaza.songs.devpersia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON (to be written).
 */
public class AudioService extends Service {
	public enum State { Preparing, Playing, Paused, Stopped }

	public int retryCount;

	@Override
	public IBinder onBind(Intent intent) { return new LocalBinder<>(this); }

	public State getState() { return State.Stopped; }
	public boolean isPlaying() { return false; }
	public boolean isPaused() { return false; }
	public boolean isStopped() { return true; }
	public boolean isPrepared() { return false; }
	public boolean isStreaming() { return false; }
	public Playlist getPlaylist() { return null; }
	public void setPlaylist(Playlist playlist) { }
	public void setAutoStart(boolean autoStart) { }
	public AudioItem getCurrentItem() { return null; }
	public int getCurrentPosition() { return -1; }
	public int getDuration() { return -1; }
	public void seekTo(int millis) { }
	public String getNowPlayingText() { return ""; }
	public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
	public void setRepeatMode(Playlist.RepeatMode mode) { }
	public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
	public String getPlayAction() { return "com.melsaza.songs.devpersia.audio.action.PLAY"; }
	public String getPauseAction() { return "com.melsaza.songs.devpersia.audio.action.PAUSE"; }
	public String getStopAction() { return "com.melsaza.songs.devpersia.audio.action.STOP"; }
	public String getPreviousAction() { return "com.melsaza.songs.devpersia.audio.action.PREVIOUS"; }
	public String getNextAction() { return "com.melsaza.songs.devpersia.audio.action.NEXT"; }
	public static void onPlaylistLoaded(Playlist playlist) { }
	public static void onPlaylistExpanded(Playlist playlist) { }
}
