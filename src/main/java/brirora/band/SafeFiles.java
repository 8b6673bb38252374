/*
 * Writes MIDI, serialized objects and UTF-8 text by first writing a sibling ".tmp" file, then
 * renaming it over the target, so a failed write leaves the old file in place. For serialized
 * objects a readable existing target is first moved to ".bak". Each writer deletes a leftover
 * ".tmp" in finally. MIDI tracks are re-sorted by tick before writing.
 */
package brirora.band;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.MidiEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

abstract class SafeFiles
{
	/**
	 * Any exception, an empty file or a null object counts as unreadable, so a damaged file never
	 * replaces the backup.
	 */
	private static boolean isReadableObject(File file)
	{
		try
		{
			if (file.length() == 0)
				return false;

			try (FileInputStream mInputStream = new FileInputStream(file); ObjectInputStream i = new ObjectInputStream(mInputStream))
			{
				return i.readObject() != null;
			}
		}
		catch (Exception ignored)
		{
		}

		return false;
	}

	static void writeMidiFileSafely(MidiFile music, File file) throws IOException
	{
		// This mutates the caller's MidiFile, replacing each track with a sorted copy.
		sortTrackEvents(music);

		File swapFile = new File(file.getPath() + ".tmp");
		try
		{
			music.writeToFile(swapFile);
			replaceFileAtomically(swapFile, file, false);
		}
		finally
		{
			if (swapFile.exists())
				swapFile.delete();
		}
	}

	static void writeObjectSafely(Serializable data, File file) throws IOException
	{
		File swapFile = new File(file.getPath() + ".tmp");
		try
		{
			try (FileOutputStream mOutputStream = new FileOutputStream(swapFile); ObjectOutputStream o = new ObjectOutputStream(mOutputStream))
			{
				o.writeObject(data);
				o.flush();
			}

			replaceFileAtomically(swapFile, file, true);
		}
		finally
		{
			if (swapFile.exists())
				swapFile.delete();
		}
	}

	static void writeTextSafely(File file, String text) throws IOException
	{
		File swapFile = new File(file.getPath() + ".tmp");
		try
		{
			try (FileOutputStream mOutputStream = new FileOutputStream(swapFile))
			{
				mOutputStream.write(text.getBytes(StandardCharsets.UTF_8));
				// Forces the bytes to storage before the rename.
				mOutputStream.getFD().sync();
			}

			replaceFileAtomically(swapFile, file, false);
		}
		finally
		{
			if (swapFile.exists())
				swapFile.delete();
		}
	}

	static void sortTrackEvents(MidiFile music)
	{
		if (music == null || music.getTracks() == null)
			return;

		for (int i = 0; i < music.getTracks().size(); i++)
		{
			MidiTrack track = (MidiTrack)music.getTracks().get(i);
			List<MidiEvent> events = new ArrayList<>(track.getEvents());
			// Collections.sort is stable, so events sharing a tick keep their relative order.
			Collections.sort(events, new Comparator<MidiEvent>()
			{
				@Override
				public int compare(MidiEvent e1, MidiEvent e2)
				{
					return Long.compare(e1.getTick(), e2.getTick());
				}
			});

			MidiTrack sortedTrack = new MidiTrack();
			long ticks = 0;
			for (MidiEvent event : events)
			{
				// Deltas are recomputed from absolute ticks: ticks 0, 480, 480 give deltas 0, 480,
				// 0.
				event.setDelta(Math.max(0, event.getTick() - ticks));
				ticks = event.getTick();
				sortedTrack.insertEvent(event);
			}

			sortedTrack.setEndOfTrackDelta(track.getEndOfTrackDelta());
			// Removing and re-adding at the same index keeps the track order.
			music.removeTrack(i);
			music.addTrack(sortedTrack, i);
		}
	}

	private static void replaceFileAtomically(File swapFile, File file, boolean backupBeforeReplace) throws IOException
	{
		// An empty swap file is treated as a failed write, so writing an empty string always
		// throws.
		if (!swapFile.exists() || swapFile.length() == 0)
			throw new IOException("no se escribio nada en " + swapFile.getName());

		if (backupBeforeReplace && file.exists() && isReadableObject(file))
		{
			File backup = new File(file.getPath() + ".bak");
			if (backup.exists())
				backup.delete();

			file.renameTo(backup);
		}

		if (!swapFile.renameTo(file))
			throw new IOException("no se pudo renombrar " + swapFile.getName() + " a " + file.getName());
	}
}
