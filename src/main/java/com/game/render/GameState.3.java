package com.game.render;

import com.game.core.GameLoop;
import com.game.core.Scene;
import com.game.core.SpriteCache;
import com.game.core.ui.ItemList;

/**
 * All fields are static, so every instance shares one state. byteFlagA selects the active state: 1
 * is the run, and the other values are menus handled in onKeyDown.
 */
public final class GameState extends Scene {
	private static int tick = 0;

	public static byte byteFlagA = 0;

	public static byte mode = 0;

	public static byte mode2 = 0;

	public static byte mission = 0;

	public static int[] bonusSlots = new int[2];

	private static boolean ready = false;

	// Bit mask of the keys held during a run.
	public static int currentSong = 0;

	/**
	 * Indexed with a 0x1FF mask, so the length must stay 512.
	 */
	private static int[] sineTable = new int[512];

	private static int[] heights = new int[124];

	private static short[] segmentData = new short[124];

	private static int cameraDepth;

	public static int bonus;

	private static int energy;

	private static int health;

	private static int decayTimer;

	private static int attackRate;

	private static int boardHeight;

	private static int boost;

	private static final int[][] valueTable;

	private static int offset;

	private static int baseSpeed;

	private static boolean dragging;

	private static int dragStep;

	private static int cellX;

	private static int altPowerTimer;

	private static int blockerTimer;

	private static int powerCooldown;

	private static int powerCount;

	private static int powerFlags;

	private static int finishTimer;

	private static boolean bossActive;

	private static int alphaLevel;

	private static long seed;

	private static byte[] objectTypes;

	private static int[] objectDistances;

	private static int objectCount;

	private static int selfIndex;

	private static int blockerTarget;

	public static int frameCounter;

	private static boolean bossFlag;

	public static boolean soundOn;

	public static boolean completed;

	private static int credit;

	private static byte[][] fountain;

	private static byte[] pageCounts;

	private static byte[] levelScores;

	private static boolean[] upgradeAvailable;

	private static byte[][] dg;

	private static final short[][] messageIds;

	private static final int[][] costs;

	private static short[][] eventCodes;

	public static byte page;

	private static byte selectedSlot;

	private static boolean[] checkedFlags;

	private static byte confirmStep;

	private static byte levels;

	private static ItemList[] frames;

	private static byte msgByte;

	private static int powerActivated;

	/**
	 * Raises decayTimer to at least the derived peak and never lowers it. For example, energy 256
	 * and attackRate 64 give a peak of 64.
	 */
	private static final void updatePeak(boolean damage) {
		playEffect((byte) 2);
		final int max;
		if (damage) {
			max = (energy * attackRate) >> 8;
			// Damage quarters energy and health. The other path only takes off a sixth of each.
			energy >>= 2;
			health >>= 2;
		} else {
			max = (energy * boardHeight) >> 8;
			energy -= energy / 6;
			if (energy < 0) {
				energy = 0;
			}
			health -= health / 6;
			if (health < 0) {
				health = 0;
			}
		}
		if (decayTimer < max) {
			decayTimer = max;
		}
		cellX = 0;

	}

	private static final void changeState(byte nextState, boolean mode_, boolean clean) {
		// Re-entering the current state goes ahead only with mode_ set and screenState not 1 or 2.
		if (nextState != byteFlagA) {
			confirmStep = (byte) 0;
		} else if (!mode_ || Engine.instance.screenState == 1 || Engine.instance.screenState == 2) {
			return;
		}
		if (clean) {
			mode = (byte) 0;
			mode2 = (byte) 0;
			soundOn = true;
			mission = (byte) 0;
			drainQueue();
			Engine.pageLoaded = false;
		}

		// mode_ switches at once. Otherwise the target is parked in mode, the old state goes to
		// mode2, and byteFlagA stays 0 until command 15 is handled.
		if (mode_) {
			byteFlagA = nextState;
			GameLoop.enqueueCommand(8, null);
			return;
		}
		soundOn = true;
		mode2 = byteFlagA;
		mode = nextState;
		byteFlagA = 0;
		drainQueue();
		GameLoop.enqueueCommand(15, null);
	}

	private void loadValues(boolean repeat) {
		if (repeat) {
			for (int i = 0; i < pageCounts.length; i++) {
				pageCounts[i] = dg[page][i];
			}
		} else {
			// In mission 2 each old count is copied to levelScores before it is overwritten.
			for (int i = 0; i < pageCounts.length; i++) {
				if (mission == 2) {
					levelScores[i] = pageCounts[i];
				}
				pageCounts[i] = fountain[page][i];
			}

		}

		if (mission != 2) {
			GameLoop.enqueueCommand(27, this);
			if (eventCodes[frameCounter].length > 0) {
				changeState((byte) 6, false, false);
				return;
			}
			changeState((byte) 2, false, false);
			return;
		}
		Engine.pageLoaded = false;
		changeState((byte) 1, false, false);
	}

	public final void onKeyDown(int key) {
		// Key 6 re-enters the current state, except during the run and in states 4 and 8 with no
		// confirmation open. Those handle key 6 below.
		if (byteFlagA != 1 && (confirmStep != 0 || byteFlagA != 4 && byteFlagA != 8) && key == 6) {
			changeState(byteFlagA, true, false);
			return;
		}
		if (byteFlagA != 1 && confirmStep == 1) {
			switch (key) {
			case 1:
			case 12:
				levels = 1;
				return;
			case 2:
			case 18:
				levels = -1;
				break;
			case 5:
			case 7:
			case 15:
				confirmAction();
				if (byteFlagA == 6 && msgByte == 0) {
					changeState((byte) 2, false, false);
					return;
				}
				return;
			default:
				break;
			}
			return;
		}
		// In the two-choice prompt, items 2 and 3 of frames[1] are the choices. Moving resets the
		// colour of the item being left.
		if (confirmStep == 2) {
			switch (key) {
			case 1:
			case 12:
				if (frames[1].getSelectedIndex() == 3) {
					frames[1].getItem(3).setColor(12, 0x9CBEFF);
					frames[1].setSelected(2);
					return;
				}
				levels = 1;
				return;
			case 2:
			case 18:
				if (frames[1].getSelectedIndex() == 2) {
					frames[1].getItem(2).setColor(12, 0x9CBEFF);
					frames[1].setSelected(3);
				}
				levels = -1;
				return;
			case 5:
			case 7:
			case 15:
				if (byteFlagA == 2) {
					confirmAction();
					return;
				}
				// Item 2 loads from dg and item 3 loads from fountain.
				loadValues(frames[1].getSelectedIndex() == 2);
				return;
			default:
				return;
			}
		}
		stateSwitch: switch (byteFlagA) {
		case 1: {
			if (key == 6) {
				changeState(byteFlagA, true, false);
				return;
			}
			// Only the first key after finishing counts, because bossActive latches. Keys 1 or 12
			// with finishTimer at 500 or below also reset health, energy and alphaLevel.
			if (finishTimer > 0) {
				if (!bossActive) {
					bossActive = true;
					if (key != 1 && key != 12 || finishTimer >= 501) {
						break;
					}
					health = 640000;
					energy = 128;
					alphaLevel = 1000;
					return;
				}
				break;
			}
			final int keyCode = key;
			final int fire = (energy * boost) >> 8;

			// Unary minus applies before the shift. The absolute value keeps duckTarget at zero or
			// above.
			int duckTarget = -sineTable[(cameraDepth >> 8) & 0x1FF] >> 8;
			if (duckTarget < 0) {
				duckTarget = -duckTarget;
			}

			switch (keyCode) {
			case 1:
			case 12:
				// Cooldown and count are spent even when no flag bit is set.
				if (powerCooldown <= 0 && powerCount > 0) {
					powerActivated = 1;
					if ((powerFlags & 1) != 0) {
						cellX = 5000;
					}
					if ((powerFlags & 2) != 0) {
						altPowerTimer = 5000;
					}
					// The 11224 written below also satisfies this gate, so blockerTimer alone
					// limits the next use.
					if ((powerFlags & 4) != 0 && blockerTimer <= 0
							&& (objectDistances[selfIndex] >= 11224 || objectDistances[selfIndex] <= 0)) {
						// Target the object with the smallest positive value, skipping types 7 and 8.
						int nearest = 100000000;
						blockerTarget = -1;
						for (int n = 0; n < objectCount; n++) {
							if (objectTypes[n] != 7 && objectTypes[n] != 8 && objectDistances[n] > 0
									&& objectDistances[n] < nearest) {
								blockerTarget = n;
								nearest = objectDistances[n];
							}
						}
						if (blockerTarget > -1) {
							System.out.println(new StringBuffer()
									.append("Game.gameKeyPressed() blocker target:").append(blockerTarget).toString());
							objectDistances[selfIndex] = 11224;
							blockerTimer = 10000;
						}
					}
					powerCooldown = 10000;
					powerCount--;
				}
				// Only state 1 clears these bits in onKeyUp. A bit stays set if the state changes
				// before the key is released.
				currentSong |= 0x01;
				break stateSwitch;
			case 2:
			case 18:
				currentSong |= 0x02;
				break;
			case 3:
			case 14:
				// Pressing the opposite direction while dragging ends the drag. A dragStep of 0
				// means dragging without a direction, so the press gives it one. A new drag needs
				// duckTarget of at least 8 and fire of at least 124.
				if (dragging) {
					if (dragStep == 4) {
						dragging = false;
						offset = 0;
						dragStep = 0;
						playEffect((byte) 0);
					} else if (dragStep == 0) {
						playEffect((byte) 1);
						dragStep = 3;
						offset = -baseSpeed >> 1;
					}
				} else if (duckTarget >= 8 && fire >= 124) {
					dragging = true;
					dragStep = 3;
					offset = -baseSpeed >> 1;
				}
				currentSong |= 0x04;
				// Left and right bits exclude each other.
				currentSong &= ~0x08;
				break stateSwitch;
			case 4:
			case 16:
				if (dragging) {
					if (dragStep == 3) {
						dragging = false;
						offset = 0;
						dragStep = 0;
						playEffect((byte) 0);
					} else if (dragStep == 0) {
						playEffect((byte) 1);
						dragStep = 4;
						offset = baseSpeed >> 1;
					}
				} else if (duckTarget >= 8 && fire >= 124) {
					dragging = true;
					dragStep = 4;
					offset = baseSpeed >> 1;
				}
				currentSong |= 0x08;
				currentSong &= ~0x04;
				break stateSwitch;
			case 6:
			case 11:
				break stateSwitch;
			case 7:
			case 15:
				dragStep = 0;
				// Toggles dragging with no direction. Starting needs fire of at least 100.
				if (dragging) {
					dragging = false;
					playEffect((byte) 0);
				} else if (fire >= 100) {
					dragging = true;
				}
				currentSong |= 0x10;
				break stateSwitch;
			default:
				break;
			}
			return;
		}
		case 2:
			switch (key) {
			case 1:
			case 12:
				moveFocus(-1);
				return;
			case 2:
			case 18:
				moveFocus(1);
				return;
			case 5:
				changeState((byte) 8, false, false);
				return;
			case 7:
			case 15:
				if (upgradeAvailable[selectedSlot]) {
					// Counts of 4 or more get a message only, so costs and messageIds are indexed
					// 0 to 3 here.
					if (pageCounts[selectedSlot] >= 4) {
						menuBuild(1, new String[] { SpriteCache.getText(92) }, new short[] { 805 }, true, null, false,
								null, null, null, 2);
						confirmStep = (byte) 1;
					} else {
						if (credit < costs[selectedSlot][pageCounts[selectedSlot]]) {
							menuBuild(1, new String[] { SpriteCache.getText(93) }, new short[] { 805 }, true, null,
									false, null, null, null, 2);
							confirmStep = (byte) 1;
							return;
						}
						String[] ss = { new StringBuffer().append("").append(costs[selectedSlot][pageCounts[selectedSlot]])
								.toString() };
						menuBuild(1, new String[] { SpriteCache.formatText(messageIds[selectedSlot][pageCounts[selectedSlot]], ss),
								new String(" "), SpriteCache.getText(90), SpriteCache.getText(91) },
								new short[] { 805, -1, -1, -1 }, true, null, false, null, null, null, 2);
						confirmStep = (byte) 2;
					}
				}
				break;
			default:
				return;
			}
			break;
		case 3:
			switch (key) {
			case 1:
			case 12:
				moveFocus(-1);
				return;
			case 2:
			case 18:
				moveFocus(1);
				return;
			case 5:
			case 7:
			case 15:
				if (checkedFlags[page]) {
					boolean condition = false;
					// True when any fountain entry for this page is positive. With mission 0 and
					// completed set, this asks for confirmation before loading.
					for (int i = 0; i < fountain[page].length; i++) {
						if (fountain[page][i] > 0) {
							condition = true;
							break;
						}
					}
					if (mission == 0) {
						if (!completed || !condition) {
							loadValues(true);
							break;
						}
						menuBuild(1, new String[] { SpriteCache.getText(164), new String(" "),
								SpriteCache.getText(8), SpriteCache.getText(9) },
								new short[] { 805, -1, -1, -1 }, true, null, false, null,
								null, null, 2);
						confirmStep = (byte) 2;
						break;
					}
					loadValues(bossFlag);
					return;
				}
				enqueue(158, 12);
				return;
			default:
				return;
			}
			break;
		case 4:
		case 8:
			switch (key) {
			case 1:
			case 12:
				levels = 1;
				return;
			case 2:
			case 18:
				levels = -1;
				break;
			case 5:
			case 7:
			case 15:
				if (byteFlagA == 4) {
					changeState((byte) 1, false, false);
					return;
				}
				changeState((byte) 1, false, false);
				return;
			case 6:
				// Key 6 goes from state 4 to state 8 and from state 8 to state 2.
				if (byteFlagA == 4) {
					changeState((byte) 8, false, false);
					return;
				}
				changeState((byte) 2, false, false);
				return;
			default:
				break;
			}
			break;
		case 5:
		case 6:
		case 7:
			switch (key) {
			case 1:
			case 12:
				levels = 1;
				break stateSwitch;
			case 2:
			case 18:
				levels = -1;
				break;
			case 5:
			case 7:
			case 15:
				if (byteFlagA == 6) {
					changeState((byte) 2, false, false);
					break stateSwitch;
				}
				if (byteFlagA == 7) {
					changeState(byteFlagA, true, false);
					break stateSwitch;
				}
				// Mission 0 returns to state 2 while levels remain and goes to state 7 once
				// frameCounter reaches the level count. A non-zero bonus always returns to state
				// 2. Mission 2 goes to state 3 only while bonusSlots[1] is -1. All other cases
				// reset to state 0.
				if (mission != 2) {
					if (mission == 0) {
						if (bonus == 0) {
							if (frameCounter < Engine.levelIds.length) {
								changeState((byte) 2, false, false);
								break stateSwitch;
							}
							changeState((byte) 7, false, false);
							break stateSwitch;
						}
						changeState((byte) 2, false, false);
						break stateSwitch;
					}
					changeState((byte) 0, true, true);
					break stateSwitch;
				}
				if (bonusSlots[1] == -1) {
					changeState((byte) 3, false, false);
					break stateSwitch;
				}
				changeState((byte) 0, true, true);
				break stateSwitch;
			default:
				break;
			}
			return;
		default:
			break;
		}
	}

	public final void onKeyUp(int key) {

		switch (byteFlagA) {
		case 1: {
			final int keyCode = key;
			switch (key) {
			case 1:
			case 12:
				currentSong &= ~0x01;
				return;
			case 2:
			case 18:
				currentSong &= ~0x02;
				return;
			case 3:
			case 14:
				currentSong &= ~0x04;
				return;
			case 4:
			case 16:
				currentSong &= ~0x08;
				return;
			case 7:
			case 15:
				currentSong &= ~0x10;
				return;
			default:
				return;
			}
		}
		default:
			break;
		}
	}

}
