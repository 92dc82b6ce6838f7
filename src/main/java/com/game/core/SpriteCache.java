/*
 * Reads the index file "/a" once, which lists resource entries (path, offset, size), object
 * definitions and extra indices. getObject queues an id and loadPending loads every queued object,
 * ordering the entries so that entries of the same file are read forward through one stream where
 * possible. A definition's header entry becomes objects[index] through readObject; its other
 * entries become images (type -4) or MIDI data handed to MidiPlayer (type -6). readObject also
 * fills frameInfo, which drawObject and readValue use to find a frame's bytes. init must run
 * before any loading, since it allocates images and frameInfo.
 */
package com.game.core;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Loads and caches game resources (sprite data, images and MIDI) from packed resource files.
 * Each resource entry is given by a file path, an offset and a size.
 */
public final class SpriteCache {
	private static String[] resourcePaths;
	private static int[] entryInfo; // 0: position 1: size
	// [type][header resource][resource 1][resource 2][..]
	private static short[][] objectDefs;
	private static short[] extraIndices;
	private static SpriteCache[] instances;
	private static Object[] objects;
	private static String[] texts;
	private static short[] frameInfo; // 0: objects index 1: offset of the frame in the object data
	public static Image[] images;
	private static int selector = 0;
	/**
	 * Queue of object ids waiting to load: duplicates and negative ids are dropped, and it doubles
	 * when full; loadPending empties it.
	 */
	private static short[] pendingIds = new short[10];
	private static int pendingCount = 0;
	/**
	 * Scratch values of the frame being drawn: [0] width, [1] height, [2] and [3] anchor offset,
	 * [4] and [5] offset of the frame inside its source image.
	 */
	private static final short[] drawParams = new short[6];

	protected SpriteCache() {
	}

	static void init() {
		SpriteCache.instances = new SpriteCache[1];
		for (int i = 0; i < 1; i++) {
			SpriteCache.instances[i] = new SpriteCache();
		}
		texts = TextTable.labels;
		// 58 image slots; frameInfo holds two shorts per frame, so 950 frames.
		images = new Image[58];
		frameInfo = new short[1900];
	}

	private static synchronized void loadIndex() {
		if (SpriteCache.resourcePaths != null) {
			return;
		}
		try {
			// Layout: entry count, then each entry as a UTF path, an int offset and an int size;
			// then definition count, each as a type byte, an entry count byte, a header entry and
			// further entries; then the extra index count and its shorts.
			DataInputStream data = new DataInputStream(GameLoop.openResource("/a"));
			short count;
			SpriteCache.resourcePaths = new String[(count = data.readShort())];
			entryInfo = new int[count << 1];
			for (int i = 0; i < count; i++) {
				SpriteCache.resourcePaths[i] = data.readUTF();
				entryInfo[i << 1] = data.readInt();
				entryInfo[(i << 1) + 1] = data.readInt();
			}
			entryInfo[269] = 8409;
			entryInfo[281] = 8409;
			entryInfo[285] = 8409;
			entryInfo[289] = 8409;
			SpriteCache.objectDefs = new short[(count = data.readShort())][];
			objects = new Object[count];
			for (int i = 0; i < count; i++) {
				short typeId = (short) data.readByte();
				byte objectCount;
				SpriteCache.objectDefs[i] = new short[(objectCount = data.readByte()) + 2];
				SpriteCache.objectDefs[i][0] = typeId;
				SpriteCache.objectDefs[i][1] = data.readShort();
				for (int j = 0; j < objectCount; j++) {
					SpriteCache.objectDefs[i][j + 2] = data.readShort();
				}
			}
			SpriteCache.extraIndices = new short[(count = data.readShort())];
			for (int i = 0; i < count; i++) {
				SpriteCache.extraIndices[i] = data.readShort();
			}
			data.close();
		} catch (IOException ex) {
		}
	}

	private static synchronized void enqueue(int index) {
		if (index < 0) {
			return;
		}
		for (int i = 0; i < pendingCount; i++) {
			if (pendingIds[i] == index) {
				return;
			}
		}
		if (pendingCount == pendingIds.length) {
			short[] target;
			// For example, the 11th distinct id grows the queue from 10 to 20 slots.
			System.arraycopy(pendingIds, 0, target = new short[pendingIds.length << 1], 0, pendingIds.length);
			pendingIds = target;
		}
		pendingIds[pendingCount] = (short) index;
		pendingCount++;
	}

	private static synchronized void loadPending() {
		loadIndex();
		// Each segment is {object id, entry ordinal with -1 for the header, resource entry}; the
		// order of this vector is the read order.
		Vector<int[]> segments = new Vector<>();
		for (int i = 0; i < pendingCount; i++) {
			int index = pendingIds[i];
			if (objects[index] != null) {
				continue;
			}
			int headerPos = 0;
			for (int j = -1; j < SpriteCache.objectDefs[index].length - 2; j++) {
				short resIndex;
				if (j == -1) {
					resIndex = SpriteCache.objectDefs[index][1];
				} else {
					resIndex = SpriteCache.objectDefs[index][j + 2];
				}
				int insertIndex = segments.size();
				// The scan starts after this object's header, so its images are read after the
				// header that gives their image slot base. A segment goes before the first segment
				// of the same file with a larger offset, or right after the last segment of that
				// file's run; otherwise it is appended.
				for (int k = headerPos; k < segments.size(); k++) {
					int[] elem = segments.elementAt(k);
					boolean sameRes = SpriteCache.resourcePaths[resIndex].equals(SpriteCache.resourcePaths[elem[2]]);
					boolean isLast = k == segments.size() - 1 || !SpriteCache.resourcePaths[resIndex].equals(SpriteCache.resourcePaths[segments.elementAt(k + 1)[2]]);
					if (sameRes && entryInfo[resIndex << 1] < entryInfo[elem[2] << 1]) {
						insertIndex = k;
						break;
					}
					if (sameRes && isLast) {
						insertIndex = k + 1;
						break;
					}
				}
				if (j == -1) {
					// Later entries of this object are placed only after its header.
					headerPos = insertIndex + 1;
				}
				int[] seg;
				(seg = new int[3])[0] = index;
				seg[1] = j;
				seg[2] = resIndex;
				segments.insertElementAt(seg, insertIndex);
			}
		}
		try {
			DataInputStream file = null;
			InputStream stream;
			String resPath = null;
			int fileOffset = 0;
			for (int i = 0; i < segments.size(); i++) {
				int[] seg = segments.elementAt(i);
				int index = seg[0];
				int resIndex = seg[2];
				String resPathCurrent = SpriteCache.resourcePaths[resIndex];
				int pos = entryInfo[resIndex << 1];
				int size = entryInfo[(resIndex << 1) + 1];
				// Reuse the open stream when the same file continues forward; for example, if the
				// last read ended at 120 and this entry starts at 200, 80 bytes are skipped.
				if (file != null && resPathCurrent.equals(resPath) && fileOffset <= pos) {
					skipFully(file, pos - fileOffset);
				} else {
					if (file != null) {
						file.close();
						file = null;
					}
					// An offset of -1 or a size of 0 opens no stream here.
					if (pos != -1 && size != 0) {
						if (entryInfo[(resIndex << 1) + 1] != 0) {
							stream = GameLoop.openResource(SpriteCache.resourcePaths[resIndex]);
							file = new DataInputStream(stream);
							if (entryInfo[resIndex << 1] != -1) {
								skipFully(file, entryInfo[resIndex << 1]);
							}
						} else {
							file = null;
						}
					}
				}
				boolean loaded = false;
				if (seg[1] == -1) {
					if (pos == -1) {
						// A header with offset -1 is read from the start of its own file.
						file = new DataInputStream(GameLoop.openResource(resPathCurrent));
					}
					for (int j = 0; j < SpriteCache.instances.length; j++) {
						// With size 0 readObject gets no stream; only type -6 reads nothing from
						// it.
						if ((loaded = (objects[index] = readObject(size != 0 ? file : null, size, SpriteCache.objectDefs[index][0], index)) != null)) {
							break;
						}
					}
				} else if (size != 0) {
					int k = 0;
					for (; k < SpriteCache.instances.length; k++) {
						int imageIdx;
						byte[] data;
						switch (SpriteCache.objectDefs[index][0]) {
							case -6:
								if (file != null) {
									MidiPlayer.load(readBytes(file, size), index, null);
								} else {
									MidiPlayer.load(null, index, "/" + (size == -1 ? resPathCurrent : null));
								}
								loaded = true;
								break;
							case -4:
								if (file != null) {
									data = (byte[]) peekObject(index);
									// The image slot is the base stored in the header's first
									// short plus the entry ordinal; for example, base 12 and
									// ordinal 2 fill images[14].
									imageIdx = readShort2(data, 0) + seg[1];
									data = readBytes(file, size);
									SpriteCache.images[imageIdx] = Image.createImage(data, 0, data.length);
								} else {
									data = (byte[]) peekObject(index);
									imageIdx = readShort2(data, 0) + seg[1];
									SpriteCache.images[imageIdx] = GameLoop.loadImage("/" + (size == -1 ? resPathCurrent : null));
								}
								loaded = true;
								break;
						}
						if (loaded) {
							break;
						}
					}
				}
				// Unread bytes are skipped, so the stream stays at pos + size, as recorded below.
				if (!loaded && pos != -1) {
					skipFully(file, size);
				}
				if (file != null) {
					resPath = resPathCurrent;
					// Remember which file is open and where the stream now is, for the reuse test
					// above.
					fileOffset = pos + size;
				}
			}
			if (file != null) {
				file.close();
			}
		} catch (IOException e) {
		}
		// The queue is cleared even after an IOException, so failed ids are not retried unless
		// requested again.
		pendingCount = 0;
	}

	/**
	 * Type -4 becomes a byte array starting with four shorts: the image slot range [basePoolIdx,
	 * basePoolIdx + singleCount), then minTexIndex and minTexIndex + maxTexIndex, followed by the
	 * payload. Frame offsets get +8 to skip that prefix. For example, basePoolIdx 10 and
	 * singleCount 3 give slots 10 to 12. Type -5 skips count + 1 ints and returns the two shorts
	 * in swapped order, type -6 is a placeholder, and other types are raw bytes.
	 */
	private static Object readObject(DataInputStream f, int size, int typeId, int objectIndex) throws IOException {
		switch (typeId) {
			case -4:
				int singleCount = f.readByte();
				int basePoolIdx = f.readShort();
				int numFrames = f.readShort();
				int payloadSize = f.readShort();
				int maxTexIndex = f.readShort();
				int minTexIndex = f.readShort();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream(payloadSize + 8);
				DataOutputStream out;
				(out = new DataOutputStream(bytes)).writeShort(basePoolIdx);
				out.writeShort(basePoolIdx + singleCount);
				out.writeShort(minTexIndex);
				out.writeShort(minTexIndex + maxTexIndex);
				for (int i = 0; i < numFrames; i++) {
					short index = f.readShort();
					frameInfo[index << 1] = (short) objectIndex;
					frameInfo[(index << 1) + 1] = (short) (f.readShort() + 8);
				}
				for (int i = 0; i < payloadSize; i++) {
					out.writeByte(f.readByte());
				}
				return bytes.toByteArray();
			case -5:
				int lastIndex = f.readByte();
				int first = f.readShort();
				int second = f.readShort();
				for (int j = 0; j < lastIndex + 1; j++) {
					f.readInt();
				}
				return new short[]{(short) second, (short) first};
			case -6:
				return new Object();
		}
		return readBytes(f, size);
	}

	/**
	 * Loading happens synchronously, together with anything else still queued.
	 */
	public static synchronized Object getObject(int index) {
		if (index < 0) {
			return null;
		}
		enqueue(index);
		loadPending();
		return SpriteCache.objects[index];
	}

	public static synchronized void release(int index) {
		if (index < 0 || objects == null || objects[index] == null) {
			return;
		}
		switch (SpriteCache.objectDefs[index][0]) {
			case -4:
				// The range written by readObject: image slots from short 0 up to, not including,
				// short 2.
				int imageStart = readShort2((byte[]) (byte[]) SpriteCache.objects[index], 0);
				int imageEnd = readShort2((byte[]) (byte[]) SpriteCache.objects[index], 2);
				for (int s = imageStart; s < imageEnd; s++) {
					SpriteCache.images[s] = null;
				}
				break;
			case -6:
				MidiPlayer.unload(index);
				break;
		}
		SpriteCache.objects[index] = null;
		System.gc();
	}

	/**
	 * Returns only what is already loaded and never triggers a load.
	 */
	public static synchronized Object peekObject(int index) {
		if (index < 0) {
			return null;
		}
		if (objects != null) {
			return objects[index];
		}
		return null;
	}

	// flags & 3: 0 = single image frame, 1 = composite of child frames; flags & 4: values stored as shorts
	public static void drawObject(int x, int y, int index, Graphics g) {
		// frameInfo gives the owning object and the frame's byte offset, which already includes
		// the 8-byte prefix.
		int start = frameInfo[(index << 1) + 1];
		byte[] data = (byte[]) objects[frameInfo[index << 1]];
		byte flags = data[start++];
		int precision = ((flags & 4) != 0) ? 2 : 1;
		if ((flags & 3) == 0) {
			if (precision == 2) {
				for (int i = 0; i < 6; i++) {
					drawParams[i] = (short) (data[start] << 8 | data[start + 1] & 0xff);
					start += 2;
				}
			} else {
				for (int i = 0; i < 6; i++) {
					drawParams[i] = data[start++];
				}
			}
			// The image slot number is always stored as two bytes, whatever the precision flag
			// says.
			Image img = images[((short) (data[start] << 8 | data[start + 1] & 0xff))];
			x -= drawParams[2];
			y -= drawParams[3];
			int ox = x;
			int oy = y;
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();
			int w = drawParams[0];
			int h = drawParams[1];
			// Crops the frame rectangle to the current clip; for example, x = -3, w = 10 with clip
			// x 0 gives x = 0, w = 7.
			if (x < cx) {
				w -= cx - x;
				x = cx;
			}
			if (y < cy) {
				h -= cy - y;
				y = cy;
			}
			if (x + w > cw + cx) {
				w = cw + cx - x;
			}
			if (y + h > ch + cy) {
				h = ch + cy - y;
			}
			if (w > 0 && h > 0) {
				g.setClip(x, y, w, h);
				// Drawing the whole source image shifted by the frame's source offset under the
				// narrowed clip shows only this frame; the old clip is restored afterwards.
				g.drawImage(img, ox - drawParams[4], oy - drawParams[5], Graphics.LEFT | Graphics.TOP);
				g.setClip(cx, cy, cw, ch);
			}
		} else if ((flags & 3) == 1) {
			// Skips four values before the child count, which is always two bytes.
			start += precision << 2;
			short childCount = (short) (data[start] << 8 | data[start + 1] & 0xff);
			start += 2;
			if (precision == 2) {
				for (int child = 0; child < childCount; child++) {
					short ox = (short) (data[start] << 8 | data[start + 1] & 0xff);
					short oy = (short) (data[start + 2] << 8 | data[start + 3] & 0xff);
					short objectIndex = (short) (data[start + 4] << 8 | data[start + 5] & 0xff);
					start += 6;
					// Each child is drawn at its offset from this frame's position, recursively.
					drawObject(ox + x, oy + y, objectIndex, g);
				}
			} else {
				for (int child = 0; child < childCount; child++) {
					byte ox = data[start++];
					byte oy = data[start++];
					byte objectIndex = data[start++];
					drawObject(ox + x, oy + y, objectIndex, g);
				}
			}
		}
	}

	/**
	 * Returns the value at position idx after the flags byte, two bytes wide if flag 4 is set,
	 * otherwise one sign-extended byte.
	 */
	public static int readValue(int index, int idx) {
		int start = frameInfo[(index << 1) + 1];
		byte[] data = (byte[]) objects[frameInfo[index << 1]];
		byte flags = data[start++];
		int precision = ((flags & 4) != 0) ? 2 : 1;
		if (precision == 2) {
			start += idx << 1;
			return (short) (data[start] << 8 | data[start + 1] & 0xff);
		}
		start += idx;
		return data[start];
	}

	public static void setSelector(int val) {
		selector = val;
	}

	public static String getText(int index) {
		return texts[index];
	}

	public static String formatText(int index, String[] vars) {
		String text = texts[index];
		StringBuffer buf = new StringBuffer(text.length());
		int pos = 0;
		while (true) {
			int end = pos;
			if ((pos = text.indexOf('%', pos)) == -1) {
				buf.append(text.substring(end));
				return buf.toString();
			}
			buf.append(text.substring(end, pos));
			// "%n" with digit n is replaced by vars[n - 1], since '1' is 49; for example, "Score
			// %1" with {"50"} gives "Score 50".
			buf.append(vars[text.charAt(pos + 1) - 49]);
			pos += 2;
		}
	}

	private static final short readShort2(byte[] array, int index) {
		// Big-endian signed 16-bit value.
		return (short) (array[index] << 8 | array[index + 1] & 0xff);
	}

	private static void skipFully(DataInputStream is, int bytes) throws IOException {
		// skipBytes may skip fewer bytes than asked, so it is repeated until the total is reached.
		for (int total = 0; total < bytes; total += is.skipBytes(bytes - total)) {
		}
	}

	public static final byte[] readBytes(InputStream in, int length) throws IOException {
		// A length of -1 reads to end of stream in 1 KB chunks; any other length fills exactly
		// that many bytes.
		if (length != -1) {
			byte[] bytes = new byte[length];
			for (int index = 0; index < bytes.length; ) {
				index += in.read(bytes, index, bytes.length - index);
			}
			return bytes;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) >= 0) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}
}
