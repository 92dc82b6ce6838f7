/*
 * Holds MIDI data in two parallel arrays keyed by an int id and plays one song at a time through a
 * single MMAPI Player. load appends a new slot, after clearing earlier slots with the same id;
 * unload clears the first matching slot. play finds the first slot for an id, stops any current
 * player and, while sound is enabled, builds and starts a new player from that data.
 */
package com.game.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
	private static boolean enabled;
	private static Player player;
	private static int volume;
	/**
	 * midiData[i] belongs to midiIds[i]; cleared slots keep id -1 and stay in place, so both
	 * arrays only grow.
	 */
	private static byte[][] midiData;
	private static int[] midiIds;

	static {
		enabled = true;
		player = null;
		volume = 60;
		midiData = new byte[0][];
		midiIds = new int[0];
	}

	public static void load(byte[] data, int index, String name) {
		if (data == null) {
			// With no bytes given, the named resource is read to its end; a read failure is
			// swallowed and a null entry is still stored.
			InputStream stream = GameLoop.openResource(name);
			try {
				data = SpriteCache.readBytes(stream, -1);
			} catch (Exception ex) {
			}
		}
		for (int i = 0; i < midiIds.length; i++) {
			if (midiIds[i] == index) {
				midiData[i] = null;
				midiIds[i] = -1;
			}
		}
		byte[][] target;
		System.arraycopy(midiData, 0, target = new byte[midiData.length + 1][], 0, midiData.length);
		midiData = target;
		midiData[midiData.length - 1] = data;
		int[] arrIds = new int[midiIds.length + 1];
		System.arraycopy(midiIds, 0, arrIds, 0, midiIds.length);
		midiIds = arrIds;
		midiIds[midiIds.length - 1] = index;
	}

	public static void unload(int index) {
		for (int i = 0; i < midiIds.length; i++) {
			if (midiIds[i] == index) {
				midiData[i] = null;
				midiIds[i] = -1;
				return;
			}
		}
	}

	public static void play(int index, int loopCount) {
		int idx = -1;
		for (int i = 0; i < midiIds.length; i++) {
			if (midiIds[i] == index) {
				idx = i;
				break;
			}
		}
		// An unknown id returns before the current song is stopped.
		if (idx == -1) {
			return;
		}
		stopPlayer();
		if (enabled) {
			try {
				player = Manager.createPlayer(new ByteArrayInputStream(midiData[idx]), "audio/midi");
				player.prefetch();
				VolumeControl ctrl;
				// The volume is applied only if the player offers a VolumeControl.
				if ((ctrl = (VolumeControl) player.getControl("VolumeControl")) != null) {
					ctrl.setLevel(volume);
				}
				player.setLoopCount(-1);
				player.start();
			} catch (Exception ex) {
			}
		}
	}

	public static void stop() {
		stopPlayer();
	}

	public static void stopPlayer() {
		if (enabled && player != null) {
			try {
				player.stop();
				player.deallocate();
				player.close();
			} catch (Exception ex) {
			}
			player = null;
		}
	}

	public static void setEnabled(boolean enabled) {
		if (!enabled) {
			// Must stop before the flag is cleared, because stopPlayer does nothing while sound is
			// disabled.
			stopPlayer();
		}
		MidiPlayer.enabled = enabled;
	}

	public static boolean isEnabled() {
		return MidiPlayer.enabled;
	}
}
