/*
 * Runs the game's full-screen canvas and forwards drawing and input to GameLoop, except while one
 * of two RMIDlet flags shows a static closing screen. renderFrame draws into the canvas's
 * off-screen buffer and flushes it, while paint either draws the closing screen or the normal
 * scene. mapKey turns device key codes into game key numbers, which are passed to
 * GameLoop.handleKey with 1 for a press and 2 for a release. Touches in the bottom band act like
 * the two soft keys. showNotify and hideNotify either resume or stop music on screens 4 to 7, or
 * switch GameLoop to state 11 or 12.
 */
package com.game.core;

import com.RMIDlet;
import com.game.render.Engine;
import com.game.render.GameState;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas {
	/**
	 * Row i holds the characters grouped under keypad digit i, each row ending with the digit
	 * itself; rows 10 and 11 are empty.
	 */
	public static final char[][] keyLetters;
	/**
	 * Loaded lazily on the first closing-screen paint and kept between paints; set back to null
	 * when the more-games screen is left, so the next showing reloads it.
	 */
	private Image lastImage;

	static {
		keyLetters = new char[][]{{'0'}, {'.', ',', '?', '!', '\'', '-', '(', ')', '@', '/', ':', '_', '1'}, {'a', 'b', 'c', 'a', 'a', '2'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', 'o', '6'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}, new char[0], new char[0]};
	}

	MainCanvas() {
		// false keeps key events flowing to keyPressed and keyReleased instead of suppressing
		// them.
		super(false);
		lastImage = null;
		super.setFullScreenMode(true);
	}

	final void renderFrame() {
		GameLoop.paintScene(this.getGraphics());
		// getGraphics draws to the off-screen buffer, so nothing appears until this flush.
		super.flushGraphics();
	}

	public final void paint(final Graphics g) {
		// The exit screen is checked first, so it wins if both flags are set.
		if (RMIDlet.exitScreenShown) {
			if (lastImage == null) {
				try {
					lastImage = Image.createImage("/last.png");
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			if (lastImage != null) {
				g.drawImage(lastImage, 0, 0, 0);
			}
			g.setColor(16777215);
			final String[] lines = {"", "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053", "wap.gamechannel.example"};
			for (int i = 0; i < lines.length; ++i) {
				// The first entry is empty, so visible text starts at y = 45, then 70 and 95.
				g.drawString(lines[i], 120, 20 + i * 25, Graphics.HCENTER | Graphics.TOP);
			}
			GameState.drawLabel(g, false, false, 7, 5);
		} else if (RMIDlet.moreGamesScreenShown) {
			if (lastImage == null) {
				try {
					lastImage = Image.createImage("/last.png");
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			if (lastImage != null) {
				g.drawImage(lastImage, 0, 0, 0);
			}
			g.setColor(16777215);
			final String[] lines2 = {"", "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053", "wap.gamechannel.example"};
			for (int j = 0; j < lines2.length; ++j) {
				g.drawString(lines2[j], 120, 20 + j * 25, Graphics.HCENTER | Graphics.TOP);
			}
			GameState.drawLabel(g, false, false, 7, 6);
		} else {
			GameLoop.paintScene(g);
		}
	}

	public final void pointerPressed(final int x, final int y) {
		// Only the band below y = 270 reacts; the left half acts as key -6 (game key 5), the right
		// half as -7 (game key 6). Only a press is sent, never a release.
		if (y > 270) {
			if (x < 120) {
				GameLoop.handleKey(this.mapKey(-6), 1);
			} else {
				GameLoop.handleKey(this.mapKey(-7), 1);
			}
		}
	}

	public final void keyPressed(final int keyCode) {
		if (RMIDlet.exitScreenShown) {
			// Open the link before shutting down; -7 shuts down without opening it, and every
			// other key is ignored on this screen.
			if (keyCode == -6 || keyCode == -5) {
				RMIDlet.instance.openUrl();
			}
			if (keyCode == -6 || keyCode == -5 || keyCode == -7) {
				GameLoop.shutdown();
			}
			return;
		}
		if (!RMIDlet.moreGamesScreenShown) {
			GameLoop.handleKey(this.mapKey(keyCode), 1);
			return;
		}
		if (keyCode == -6 || keyCode == -5) {
			RMIDlet.instance.openUrl();
			GameLoop.shutdown();
		}
		// Clearing the flag returns paint to GameLoop.paintScene on the next repaint.
		if (keyCode == -7) {
			lastImage = null;
			RMIDlet.moreGamesScreenShown = false;
		}
	}

	public final void keyReleased(final int keyCode) {
		// Releases are forwarded on every screen, unlike presses.
		GameLoop.handleKey(this.mapKey(keyCode), 2);
	}

	protected final void showNotify() {
		// On screens 4 to 7 the music restarts with song 75 and Engine.currentSong records it; on
		// other screens GameLoop moves to state 11, and hideNotify mirrors this with state 12.
		if (GameState.currentScreen == 6 || GameState.currentScreen == 7 || GameState.currentScreen == 5 || GameState.currentScreen == 4) {
			GameLoop.engine.queuedSong = 75;
			MidiPlayer.play(GameLoop.engine.queuedSong, -1);
			Engine.currentSong = (short) GameLoop.engine.queuedSong;
			return;
		}
		GameLoop.setState(11);
	}

	protected final void hideNotify() {
		if (GameState.currentScreen == 6 || GameState.currentScreen == 7 || GameState.currentScreen == 5 || GameState.currentScreen == 4) {
			MidiPlayer.stop();
			return;
		}
		GameLoop.setState(12);
	}

	private int mapKey(final int keyCode) {
		switch (keyCode) {
			case -6: {
				return 5;
			}
			case -7: {
				return 6;
			}
			case -5: {
				return 7;
			}
			case -8: {
				return 23;
			}
			case -11: {
				return 24;
			}
			case KEY_STAR: {
				return 20;
			}
			case KEY_POUND: {
				return 21;
			}
			case KEY_NUM0:
			case KEY_NUM1:
			case KEY_NUM2:
			case KEY_NUM3:
			case KEY_NUM4:
			case KEY_NUM5:
			case KEY_NUM6:
			case KEY_NUM7:
			case KEY_NUM8:
			case KEY_NUM9: {
				// KEY_NUM0 to KEY_NUM9 are 48 to 57, so digits become game keys 10 to 19.
				return keyCode - 38;
			}
			default: {
				try {
					switch (this.getGameAction(keyCode)) {
						case UP: {
							return 1;
						}
						case DOWN: {
							return 2;
						}
						case LEFT: {
							return 3;
						}
						case RIGHT: {
							return 4;
						}
						default: {
							return -1;
						}
					}
				} catch (IllegalArgumentException ex) {
					return -1;
				}
			}
		}
	}
}
