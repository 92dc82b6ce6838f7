package com.game.render;

import com.game.core.GameLoop;
import com.game.core.Scene;
import com.game.core.SpriteCache;
import javax.microedition.rms.RecordStore;

// Data tables, decoding of level rows, and saving and loading of the game state in the record store.
public final class GameState extends Scene {

	public static byte stateCode = 0;
	private static boolean loadedFlag = false;
	public static int stateCount = 0;
	private static int[] sineTable = new int[512];

	private static int[] leftEdges = new int[124];
	private static int[] anchorX2 = new int[124];

	private static int[] heights = new int[124];
	private static short[] baseY2 = new short[124];

	private static short[] tileFlags = new short[512];
	private static int[] mapData = new int[512];
	private static byte[] effectTypes = new byte[512];
	private static int[] mapOffsets = new int[512];
	private static int[] flags2 = new int[512];
	private static short[] effectParams = new short[512];
	private static byte[] endMarkers = new byte[512];
	private static byte[] mapLayers = new byte[512];
	private static byte[] mapDirs = new byte[512];
	public static int[] bestTimes;
	private static int[] angleSteps;
	private static byte[] byteBufferF;
	private static int hudTimeout;
	private static boolean fireFlag;
	private static int[] channelState;
	private static int[] colOffsets;
	private static byte[] byteBufferG;
	private static int[] levelWidths;
	private static byte[] byteBufferH;
	private static byte[] byteBufferI;
	private static byte[] byteBufferJ;
	public static int frameCounter;
	private static int channelCount;
	public static int playerScore;
	private static boolean forwardPlayback;
	private static boolean[] bossLevels;
	private static byte[] byteBufferK;
	private static byte[][] byteGridQ;
	private static boolean bossFlag;
	public static boolean completed;
	private static int bulletIndex;
	private static byte[][] alternateShapes;
	private static byte[] attempts;
	private static byte[] byteBufferN;
	private static boolean[] dirtyFlags;
	public static byte currentPage;
	private static byte currentOrder;
	private static boolean[] checkedFlags;
	public static int lastTouchX;
	private static int bestBonus;
	private static int loopCount;

	public static void loadSample(int sampleId) {
		SpriteCache.getObject(sampleId);
		byte[] sampleByte = (byte[]) SpriteCache.peekObject(sampleId);
		byteBufferF = new byte[sampleByte.length];
		for (int i = 0; i < sampleByte.length / 3; i++) {
			int j = i * 3;
			if (forwardPlayback) {
				byteBufferF[j] = sampleByte[j];
				byteBufferF[j + 1] = sampleByte[j + 1];
				byteBufferF[j + 2] = sampleByte[j + 2];
			} else {
				// In reverse playback the 3-byte groups are stored last to first. For a length of
				// 9, the group at 0 lands at 6. Trailing bytes past a whole group stay zero.
				int r = sampleByte.length - 3 - j;
				byteBufferF[r] = sampleByte[j];
				byteBufferF[r + 1] = sampleByte[j + 1];
				byteBufferF[r + 2] = sampleByte[j + 2];
			}
		}
		SpriteCache.release(sampleId);
	}

	private static void decodeRow(int seed, int row) {
		int step = seed;
		seed &= 511;
		// The ring index is wrapped by subtraction, so any non-negative row maps to the same
		// triplet as row modulo the sample length. The byte at row is the column count and must be
		// non-zero for the division below.
		while (row >= byteBufferF.length) {
			row -= byteBufferF.length;
		}
		int rows = byteBufferF[row];
		// Example: a second byte of 2 over 4 columns gives -(2 << 12) / 4 = -2048.
		int baseY = -(byteBufferF[row + 1] << 12) / rows;
		int mul = byteBufferJ[row / 3] & 255;
		int flags = levelWidths[mul];
		byte layer = byteBufferH[mul];
		byte dir = byteBufferI[mul];
		// Example: a third byte of 0 gives 256 - (128 * 64 >> 8) = 224, and 128 gives 256.
		short depth = (short) (256 - ((128 - byteBufferF[row + 2]) * 64 >> 8));
		int[] streaks = channelState;
		for (int i = 0; i < 4; i++) {
			streaks[i] = 0;
		}
		byte[] mulArray = byteBufferG;

		if ((flags & 2) != 0) {
			flags &= 4194304;
			flags |= 2;
		} else if ((flags & 67108864) != 0) {
			flags &= 4194304;
			flags |= 67108864;
		}
		for (int c = 0; c < rows; c++) {
			int rFlags = flags;
			int edge = 0;
			if (c == 0) {
				// Bits 256 and 512 are cleared after rFlags was copied, so they reach the first
				// column only.
				flags &= -769;
				if ((flags & 1) != 0) {
					edge = 1;
				}
			} else if (c == rows - 1) {
				if ((flags & 1) != 0) {
					edge = 1;
				}
			}
			if (c < 2 && row == 0 && fireFlag) {
				rFlags |= 8388608;
				if (c == 0) {
					hudTimeout = step;
				}
			}
			// The value stored at this slot on the previous pass is read before it is replaced
			// below, so it drives this column's choices.
			int offVal = mapOffsets[seed];
			if (channelCount != 1) {
				if ((flags & 402653232) != 0) {
					for (int j = 0; j < 4; j++) {
						if ((flags & colOffsets[j]) != 0) {
							if (streaks[j] < 0) {
								rFlags &= ~colOffsets[j];
							} else if (streaks[j] > 3) {
								if ((offVal & 1) == 0) {
									offVal >>= 1;
									// The low bits of offVal are used up in order: a 1-bit test,
									// then 3 bits for a pause of 6 to 13 columns, then 3 bits for
									// the channel value. While the count is negative the channel
									// bit is removed from this column.
									streaks[j] = -((offVal & 7) + 6);
									offVal >>= 3;
									mulArray[j] = (byte) (offVal & 7);
									offVal >>= 2;
								}
								offVal >>= 1;

							}
							streaks[j]++;
						}
					}
					// Four 3-bit channel values are packed into the low 12 bits.
					effectParams[seed] = (short) (mulArray[0] | (mulArray[1] << 3) | (mulArray[2] << 6) | (mulArray[3] << 9));
				}
			}
			mapOffsets[seed] = nextRandom();
			sineTable[seed] = baseY;
			tileFlags[seed] = depth;
			mapLayers[seed] = layer;
			mapDirs[seed] = dir;
			effectTypes[seed] = -1;
			// Roughly one column in 16 gets a random value from -255 to 256. With bit 4194304,
			// values at 128 or beyond are moved 128 toward zero.
			if ((nextRandom() >>> 1 & 15) == 0) {
				effectTypes[seed] = 0;
				mapData[seed] = (nextRandom() & 511) - 255;
				if ((flags & 4194304) != 0) {
					if (mapData[seed] <= -128) {
						mapData[seed] += 128;
					} else if (mapData[seed] >= 128) {
						mapData[seed] -= 128;
					}
				}
			}
			// 122880 is the union of bits 8192, 16384, 32768 and 65536. Each one claims one even
			// slot modulo 8, with ranges -224..-161, -96..-33, 32..95 and 160..223. Such a value
			// replaces any random one and marks type 1.
			if ((rFlags & 122880) != 0) {
				if ((seed & 1) == 0) {
					boolean lck = false;
					if ((seed & 7) == 0) {
						if ((rFlags & 8192) != 0) {
							mapData[seed] = (nextRandom() & 63) - 256 + 64 - 32;
							lck = true;
						}
					} else if ((seed & 7) == 2) {
						if ((rFlags & 16384) != 0) {
							mapData[seed] = (nextRandom() & 63) - 128 + 64 - 32;
							lck = true;
						}
					} else if ((seed & 7) == 4) {
						if ((rFlags & 32768) != 0) {
							mapData[seed] = (nextRandom() & 63) + 32;
							lck = true;
						}
					} else if ((seed & 7) == 6) {
						if ((rFlags & 65536) != 0) {
							mapData[seed] = (nextRandom() & 63) + 128 + 32;
							lck = true;
						}
					}
					if (lck == true) {
						effectTypes[seed] = 1;
					}
				}
			}
			flags2[seed] = rFlags;
			endMarkers[seed] = (byte) edge;
			// Slots wrap at 512, while step keeps counting without a mask.
			if (++seed == 512) {
				seed = 0;
			}
			step++;
		}
	}

	public static void loadInstruments() {
		boolean sampleTrue;
		byte[] dataInstBytes;
		int d = 0;
		SpriteCache.getObject(0);
		dataInstBytes = (byte[]) SpriteCache.peekObject(0);
		int i = dataInstBytes[d++] & 255;
		bossLevels = new boolean[i];
		byteBufferK = new byte[i];
		byteGridQ = new byte[i][];
		for (int i1 = 0; i1 < i; i1++) {
			if (dataInstBytes[d++] == 0)
				sampleTrue = false;
			else
				sampleTrue = true;
			bossLevels[i1] = sampleTrue;
			d++;
			byte b = dataInstBytes[d - 1];
			byteBufferK[i1] = b;
			// Each entry holds four bytes per step, taken from a signed count byte.
			byteGridQ[i1] = new byte[b << 2];
			for (int n1 = 0; n1 < b << 2; n1++) {
				byteGridQ[i1][n1] = dataInstBytes[d++];
			}
		}
		SpriteCache.release(0);
	}

	public static void loadSongHeader(int orderId) {
		SpriteCache.getObject(orderId);
		byte[] sbDataByte = (byte[]) SpriteCache.peekObject(orderId);
		int d = 0;
		channelCount = sbDataByte[d++];
		playerScore = sbDataByte[d++];

		if (sbDataByte[d++] == 0) {
			forwardPlayback = true;
		} else {
			forwardPlayback = false;
		}
		lastTouchX = sbDataByte[d++];
		// This count is read signed, but the order count below is masked to 0..255.
		int i = sbDataByte[d++];
		levelWidths = new int[i];
		byteBufferH = new byte[i];
		byteBufferI = new byte[i];
		for (int i1 = 0; i1 < i; i1++) {
			levelWidths[i1] = readInt(sbDataByte, d);
			d += 4;
			byteBufferH[i1] = sbDataByte[d++];
			byteBufferI[i1] = sbDataByte[d++];
		}
		i = sbDataByte[d++] & 255;
		byteBufferJ = new byte[i];
		for (int i1 = 0; i1 < i; i1++) {
			if (forwardPlayback) {
				byteBufferJ[i1] = sbDataByte[d++];
			} else {
				// In reverse playback the order list is stored back to front.
				byteBufferJ[i - 1 - i1] = sbDataByte[d++];
			}
		}
		SpriteCache.release(orderId);
	}

	// Reads a big-endian int.
	private static final int readInt(byte[] b, int o) {
		return (b[o] & 255) << 24 | (b[o + 1] & 255) << 16 | (b[o + 2] & 255) << 8 | b[o + 3] & 255;
	}

	public static void saveState() {
		// The layout must match loadState field for field. Values marked pending (greater than -1)
		// are saved in place of the committed ones.
		byte[] dataByte = new byte[129];
		int i = 0;
		dataByte[i++] = (byte) (Engine.moreGamesShown ? 1 : 0);
		dataByte[i++] = (byte) (loadedFlag ? 1 : 0);
		dataByte[i++] = (byte) (completed ? 1 : 0);
		dataByte[i++] = (byte) frameCounter;
		dataByte[i++] = currentOrder > -1 ? currentOrder : currentPage;
		i = writeInt(dataByte, i, bulletIndex);
		for (int i2 = 0; i2 < attempts.length; i2++) {
			dataByte[i++] = byteBufferN[i2] > -1 ? byteBufferN[i2] : attempts[i2];
			dataByte[i++] = (byte) (dirtyFlags[i2] ? 1 : 0);
		}
		for (int i2 = 0; i2 < alternateShapes.length; i2++) {
			for (int i3 = 0; i3 < alternateShapes[i2].length; i3++) {
				dataByte[i++] = alternateShapes[i2][i3];
			}
		}
		for (int i2 = 0; i2 < checkedFlags.length; i2++) {
			dataByte[i++] = (byte) (checkedFlags[i2] ? 1 : 0);
		}
		for (int i2 = 0; i2 < bestTimes.length; i2++) {
			i = writeInt(dataByte, i, bestTimes[i2]);
		}
		i = writeInt(dataByte, i, bestBonus);
		i = writeInt(dataByte, i, loopCount);
		try {
			GameLoop.writeRecord(dataByte, "bb");
			// This flag is set only after the write succeeds. A failed write is silently ignored.
			Engine.moreGamesShown = true;
		} catch (Exception _ex) {
		}
	}

	// Opens the store to test that it exists; closes it again and deletes it if asked to.
	public static boolean recordStoreExists(String rsName, boolean clean) {
		RecordStore rs;
		try {
			rs = RecordStore.openRecordStore(rsName, false);
		} catch (Throwable _ex) {
			return false;
		}
		if (rs == null) {
			return false;
		}
		try {
			// The store is closed before deleting, because an open store cannot be deleted.
			rs.closeRecordStore();
			if (clean) {
				RecordStore.deleteRecordStore(rsName);
			}
			return true;
		} catch (Exception _ex) {
			return false;
		}
	}

	public static boolean loadState() {
		if (!recordStoreExists("bb", false)) {
			// bossFlag records that no saved game was found.
			bossFlag = true;
			return false;
		}
		bossFlag = false;
		try {
			byte[] dataByte = GameLoop.readRecord("bb");
			int i = 0;
			Engine.moreGamesShown = dataByte[i++] == 1;
			loadedFlag = dataByte[i++] == 1;
			completed = dataByte[i++] == 1;
			frameCounter = dataByte[i++];
			currentPage = dataByte[i++];
			currentOrder = -1;
			angleSteps[2] = currentPage;
			bulletIndex = readInt(dataByte, i);
			i += 4;
			for (int i2 = 0; i2 < attempts.length; i2++) {
				attempts[i2] = dataByte[i++];
				// Pending values are reset so that saveState falls back to the loaded ones.
				byteBufferN[i2] = -1;
				dirtyFlags[i2] = dataByte[i++] == 1;
			}
			for (int i2 = 0; i2 < alternateShapes.length; i2++) {
				for (int i3 = 0; i3 < alternateShapes[i2].length; i3++) {
					alternateShapes[i2][i3] = dataByte[i++];
				}
			}
			for (int i2 = 0; i2 < checkedFlags.length; i2++) {
				checkedFlags[i2] = dataByte[i++] == 1;
			}
			for (int i2 = 0; i2 < bestTimes.length; i2++) {
				bestTimes[i2] = readInt(dataByte, i);
				i += 4;
			}
			bestBonus = readInt(dataByte, i);
			i += 4;
			loopCount = (int) readInt(dataByte, i);
		} catch (Exception _ex) {
			return false;
		}
		return true;
	}

	// Writes a big-endian int and returns the offset after it.
	private static int writeInt(byte[] b, int offset, int val) {
		b[offset++] = (byte) (val >>> 24);
		b[offset++] = (byte) (val >> 16);
		b[offset++] = (byte) (val >> 8);
		b[offset++] = (byte) val;
		return offset;
	}

}
