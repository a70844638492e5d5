/*
 * Drives a MIDP game from one full-screen canvas. A thread in run steps the current state each
 * frame, paints it and sleeps to hold a fixed frame rate, while the key callbacks feed bit masks
 * that updateInput turns into per-frame presses. The value of state chooses between loading, the
 * menu screens that GameEngine runs through callbacks such as loadScreen and paintItems, gameplay
 * delegated to GameState, and a few fixed screens; setState and goToScreen move between them and
 * reset input and timers. Almost everything is static, so settings, key masks, the high-score
 * table and name-entry state are shared by all these paths and kept in records through
 * ResourceStore.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener, GameLayer {

	/**
	 * A value of 1 or 2 forces sound on or off the next time loadScreen runs, which then sets it
	 * to -1 so the override applies only once.
	 */
	public int soundChoice = 0;
	public static boolean paused;
	public static boolean running = true;
	public static Graphics screenGraphics;
	public static SoundManager soundManager;
	public static int state;
	public static int previousState;
	public static int mode = 0;
	/**
	 * Persisted as record 0. Slot 0 is 0 when sound is on and 1 when off. Slot 1 is 0 when
	 * vibration is allowed, which vibrate checks. Slot 2 holds the page index chosen by command
	 * -1.
	 */
	private static byte[] settings = new byte[3];
	private static TextString[] highScoreNames = new TextString[6];
	/**
	 * Parallel to highScoreNames by index. loadHighScores and resetHighScores replace both arrays,
	 * so their length follows the stored count, which is six after a reset.
	 */
	public static int[] highScores = new int[] { 20000, 18000, 16000, 14000, 12000, 10000, 8000, 6000, 4000, 2000, 1000 };
	public static int frameDelay = 60;
	public static int frameCounter;
	private static Font font;
	public static int textColor = 0xffffff;
	/**
	 * flushSound starts music only when both this and needsSound are set. endRound keeps it set
	 * only if the in-game track was already playing.
	 */
	private static boolean musicPending;
	public static boolean livesEnabled;
	public static boolean gameOverPending;
	private static TextString versionText;
	private static long lastSoundToggle;
	private static long lastVibrationToggle;
	public static boolean gameStarted;
	public static StringBuffer textBuffer = new StringBuffer();
	private static int textHeight;
	private static int textTop;
	private static int hintTimer;
	private static ScrollBox softKeyRenderer;
	private static int[] currentNodeData;
	private static int[] currentItems;
	private static MenuButton menuButton;
	public static int scrollPos;
	public static int bgScroll;
	private static boolean needsSound;
	public static boolean wasAtEnd;
	public static Random random = new Random();
	public static int randomIndex;
	public static boolean firstEntry = true;
	/**
	 * Key state as bit masks from keyToMask. keysPressed and keysReleased collect events between
	 * frames, and updateInput folds them into keysHeld and copies the frame's presses into
	 * keysNow, which isPressed and anyKeyPressed read.
	 */
	private static int keysHeld;
	private static int keysPressed;
	private static int keysReleased;
	private static int keysChanged;
	private static int keysNow;
	/**
	 * Next mask advanceKeyStage waits for. It starts at 2048, the bit of the star key.
	 */
	private static int keyStage = 2048;
	private static int lastKeyCode;
	private static int lastKeyFrame;
	private static boolean pendingKeyRelease;
	public static ScrollBox[] renderers;
	public BitmapFont bitmapFont;
	/**
	 * 120, half of the 240 pixel screen width used throughout; the letter picker centres the name
	 * on it.
	 */
	public static int centerX = 0x78;
	public static MIDlet midlet;
	public static int soundType = 1;
	/**
	 * Indexed by the digit of the key pressed. Each row lists the characters that key cycles
	 * through during name entry, and updateNameInput wraps letterIndex by the row's length.
	 */
	private static final char[][] keyLabels;
	public static boolean inputActive;
	public static int letterGroup;
	public static int letterIndex;
	public static final TextString separator = new TextString("|");
	public static int maxNameLength = 3;
	public static TextString enteredName = new TextString("");
	public static int blinkPeriod = 3;
	/**
	 * Updated only while a key is down, so it keeps the last non-zero mask across idle frames and
	 * lets repeated taps of one key continue its cycle.
	 */
	public static int lastInputMask = -1;
	public static long lastLetterTime;
	public static int letterSpacing = 5;
	public static long now;
	/**
	 * Milliseconds without a new tap, after which paintLetterPickerRow appends the highlighted
	 * character to enteredName.
	 */
	public static int letterTimeout = 1500;
	/**
	 * Row the current score would take in the table. findRank gives 6 when the score does not
	 * qualify, and -1 means nothing has been ranked yet.
	 */
	public static int selectedRank = -1;
	private static TextString[] rankLabels = new TextString[6];
	private static TextString[] scoreLabels = new TextString[6];
	private static int pendingState;
	private static final char[][] letterGrid;
	/**
	 * The keys 1, 3, 7 and 9 by their keyToMask bits, to be pressed in this order on node 16.
	 */
	public static int[] sequenceKeys;
	public static int[] sequenceEntries;
	public static boolean sequenceActive;
	public static int currentKeys;
	public static int sequenceIndex;
	public static int sequenceMatched;
	/**
	 * 15 has one bit for each of the four steps, so it equals sequenceMatched or cheatMatched only
	 * when every step was recorded.
	 */
	public static int sequenceTarget;
	public static boolean cheatUnlocked;
	public static boolean hintShown;
	/**
	 * The same four keys as sequenceKeys, in reverse order.
	 */
	public static int[] cheatSequence;
	public static int[] cheatEntries;
	public static boolean cheatActive;
	public static int cheatIndex;
	public static int cheatMatched;
	public static boolean cheatDone;
	public static int cheatCount;

	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		textColor = 0xffffff;
		livesEnabled = true;
		keyLabels = new char[][] {
				{ '0' }, // 0
				{ '1' }, // 1
				{ 65, 66, 67 }, // 2
				{ 68, 69, 70 }, // 3
				{ 71, 72, 73 }, // 4
				{ 74, 75, 76 }, // 5
				{ 77, 78, 79 }, // 6
				{ 80, 81, 82, 83 }, // 7
				{ 84, 85, 86 }, // 8
				{ 87, 88, 89, 90 } // 9
				};
		maxNameLength = 3;
		enteredName = new TextString("");
		blinkPeriod = 3;
		selectedRank = -1;
		letterSpacing = 5;
		letterTimeout = 1500;
		lastInputMask = -1;
		rankLabels = new TextString[6];
		scoreLabels = new TextString[6];
		letterGrid = new char[][] {
				{ 65, 66, 67, 68, 69, 70, 71, 72 },
				{ 73, 74, 75, 76, 77, 78, 79, 80 },
				{ 81, 82, 83, 84, 85, 86, 87, 88 },
				{ 89, 90, 48, 49, 50, 51, 52, 53 },
				{ 54, 55, 56, 57, 32, 32, 32, 32 } };

		// Both key sequences start armed with empty entry arrays, so step 0 compares against 0 and
		// idle frames do not break a sequence.
		sequenceKeys = new int[] { 2, 8, 128, 512 };
		sequenceEntries = new int[4];
		sequenceActive = true;
		sequenceTarget = 15;
		cheatSequence = new int[] { 512, 128, 8, 2 };
		cheatEntries = new int[4];
		cheatActive = true;
		cheatIndex = 0;
		cheatMatched = 0;
	}

	/**
	 * Sets up in a fixed order: the version text for the menu line, the native bridge, the text
	 * and file-name tables, the bitmap font and renderers, the record store and finally the menu
	 * screens. Painting relies on the renderers, so loadFonts must run before any screen is shown.
	 */
	public GameCanvas(MIDlet mid) {
		super();
		setFullScreenMode(true);
		midlet = mid;
		String version;
		// versionText stays null when the descriptor has no version property.
		if ((version = midlet.getAppProperty("MIDlet-Version")) != null) {
			versionText = new TextString(version);
		}
		NativeBridge.initMidlet(midlet);
		ResourceStore.loadText("hdr");
		ResourceStore.setFirstLine(2);
		ResourceStore.loadStrings("files");
		ResourceStore.selectGroup(0);
		loadFonts();
		ResourceStore.initRecords("spyhunter", 2);
		byte[] saved = ResourceStore.loadRecord(0, true);
		if (saved != null) settings = saved;
		initScreens();
	}

	/**
	 * Game loop on its own thread. Each frame runs tick, paints synchronously through repaint and
	 * serviceRepaints, then runs updateState and sleeps off the rest of frameDelay. The loop exits
	 * and destroys the MIDlet once state becomes 7.
	 */
	public final void run() {
		while (state != 7) {
			// While hidden, the loop neither ticks nor paints; it only yields, so frameCounter
			// stands still.
			if (paused) {
				GameState.pause();
				Thread.yield();
				continue;
			}
			final long frameStart = System.currentTimeMillis();
			tick();
			repaint();
			serviceRepaints();
			updateState();
			try {
				long remaining;
				// Sleeps at least 5 ms. With frameDelay 60, a 45 ms frame sleeps 15 ms, and a 70
				// ms frame sleeps 5 ms instead of a negative time.
				Thread.sleep((remaining = frameDelay - (System.currentTimeMillis() - frameStart)) > 0L ? remaining : 5L);
			} catch (Exception ex) {
			}
			if ((state == 6 && pendingState == 1) || (state == 6 && isPressed(keyToMask(-7)))) {
				setState(previousState);
			}
		}

		GameMidlet.instance.destroyApp(true);
	}

	/**
	 * Runs after painting each frame. In state 3 it advances game time and events, switches to the
	 * reload state when a load is pending, and handles game over and the leave keys. frameCounter
	 * is incremented here in every state, and the frame-based timers elsewhere count it.
	 */
	private void updateState() {
		if (state == 3) {
			GameState.updateTime();
			GameState.updateEvents();
			if (GameState.startTimeMillis == 0L) {
				GameState.markStart();
			}

			// firstEntry makes drawPrompt pick a new random tip for the reload screen.
			if (GameState.pendingLoad > 0) {
				firstEntry = true;
				setState(4);
			}

			if (livesEnabled) {
				// Game over takes two steps. Once lives drop below zero, message 67 is raised, and
				// only after its timer reaches zero does the game leave for screen 19 in mode 0,
				// or -1 otherwise.
				if (GameState.player.lives < 0 && !gameOverPending) {
					GameState.showMessage(67);
					gameOverPending = true;
				}
				if (gameOverPending && GameState.messageTimer == 0) {
					gameOverPending = false;
					goToScreen((mode == 0) ? 19 : -1);
				}
			} else if (hintShown) {
				hintShown = false;
			}

			// 1835008 is the union of the bits for key codes -7, -11 and -8, so any of them ends
			// the round, except while the game-over message is running.
			if (isPressed(1835008) && !gameOverPending) {
				endRound();
			}
		}
		++frameCounter;
	}

	/**
	 * Creates the sound manager and gives it the first three names from string group 1, with a
	 * MIME type chosen by extension; a name with any other extension leaves its type null.
	 * loadScreen calls this lazily on the first screen change.
	 */
	public static final void initSound() {
		soundManager = new SoundManager();
		if (soundManager != null) {
			final String[] mimeTypes = new String[3];
			final String[] files = ResourceStore.getStrings(1);

			for (int index = 0; index < mimeTypes.length; ++index) {
				if (files[index].endsWith(".mid")) {
					mimeTypes[index] = "audio/midi";
				} else if (files[index].endsWith(".wav")) {
					mimeTypes[index] = "audio/wav";
				} else if (files[index].endsWith(".amr")) {
					mimeTypes[index] = "audio/amr";
				}
			}

			soundManager.setResources(files, mimeTypes);
		}
	}

	/**
	 * Per-frame logic, chosen by state after the input for the frame has been read.
	 */
	public final void tick() {
		updateInput();

		switch (state) {
		case 0:
			// If loading throws, state stays 0 and the load is tried again next frame.
			try {
				GameState.loadData(0);
				setState(1);
				ResourceStore.setLineCount(1);
				ResourceStore.setLine(52, versionText);
			} catch (Exception ex) {
				firstEntry = true;
			}
			return;

		case 1:
			GameState.updateLoading();
			return;

		case 2:
			GameEngine.update();
			return;

		case 3:
			flushSound();
			if (GameState.restartRequested) {
				GameState.restartRequested = false;
				GameState.restart();
			}

			if (!gameOverPending) {
				// The key-stage chain is tracked only while no game-over message is pending.
				advanceKeyStage();
			}

			GameState.update();
			return;

		case 4:
			GameState.updateReload();
			break;

		case 5:
			// Shows the save text for the first 15 frames after entering state 5, then moves to
			// menu screen 16.
			if (frameCounter > 15) {
				goToScreen(16);
				return;
			}
			break;

		default:
			break;
		}
	}

	public final void paint(final Graphics graphics) {
		// Stored because the static painting helpers draw through screenGraphics rather than
		// through a parameter.
		screenGraphics = graphics;
		switch (state) {
		case 0:
			return;

		case 1:
			// The bar is fed frameCounter, so it advances one step per frame and shows full once
			// frameCounter reaches the total minus one.
			paintProgress(frameCounter, 9);
			return;

		case 2:
			GameEngine.paintLayers(graphics);
			return;

		case 3:
			drawGame();
			return;

		case 4:
			paintProgress(frameCounter, 13);
			break;

		case 5:
			if (frameCounter <= 15) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(0xFFFFFF);
				graphics.drawString("SAVE ", 120, 160, 33);
				return;
			}
			break;

		case 6:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			renderers[0].drawItem(screenGraphics, 120, 160 - renderers[0].getItemHeight() / 2, ResourceStore.getLine(6), 17);
			return;

		default:
			break;
		}
	}

	public static final void drawGame() {
		GameState.drawBackground();
		GameState.drawObjects(false);
		GameState.drawEffects();
		GameState.drawHud();
		GameState.drawOverlay();
	}

	/**
	 * Leaves play for screen 16. A running bonus is taken back from bonusTotal, once, and musicPending
	 * records whether the in-game track was playing, so flushSound can restart it on return.
	 */
	public static final void endRound() {
		if (GameState.bonusActive) {
			GameState.bonusTotal -= GameState.bonusValue;
			GameState.bonusValue = 0;
		}
		musicPending = soundManager.currentIndex == soundType && soundManager.playing;
		soundManager.stop();
		goToScreen(16);
	}

	public final void initScreens() {
		GameEngine.addLayer(this);
		GameEngine.setScreenSize(240, 320);
		GameEngine.loadLevel("menu");
	}

	/**
	 * Releases image 0, which is the scrolling menu background, and sound player 0. setState calls
	 * this whenever state 2 is left.
	 */
	public static final void stopMusic() {
		ResourceStore.releaseImage(0);
		soundManager.unloadPlayer(0);
	}

	/**
	 * Menu action callback. Each command code is tested independently, so only the early returns
	 * of the two toggles stop the later checks.
	 */
	public final void handleCommand(final int command, final int node, final int target) {
		if (command == 9) {
			GameMidlet.instance.switchScreen(true);
		}

		if (command == 20) {
			GameMidlet.instance.switchScreen(false);
		}

		// Starts a new game. Mode 0 selects classic play, the level counters reset, and state 4
		// shows the loading screen first.
		if (command == 15) {
			GameState.hardMode = (mode == 0);
			GameState.reset();
			firstEntry = true;
			GameState.startTimeMillis = 0L;
			GameState.bonusActive = false;
			GameState.section = 0;
			GameState.level = 1;
			setState(4);
		}

		if (command == 14) {
			GameEngine.resetSelection();
			setState(target);
		}

		if (command == -1) {
			final int page;
			// The selected menu index becomes the page, is stored in settings slot 2 and is
			// written with record 0 so it survives restarts.
			ResourceStore.selectPage(page = GameEngine.getSelectedIndex(), true);
			settings[2] = (byte) page;
			ResourceStore.setRecordData(0, settings);
			ResourceStore.saveRecord(0);
			ResourceStore.setLine(52, versionText);
		}

		if (command == 17) {
			GameState.endGame(true);
			gameStarted = false;
		}

		if (command == 16) {
			resetHighScores(0);
		}

		if (command == 10) {
			soundManager.enabled = true;
			settings[0] = 0;
		} else if (command == 11) {
			settings[0] = 1;
			soundManager.enabled = false;
		} else if (command == 12) {
			// Toggles are debounced by frames, not time: within 10 frames of the previous toggle
			// the command is ignored. setState sets the stamp to 0, so the first toggle after a
			// state change always passes.
			if (lastSoundToggle > 0L && frameCounter - lastSoundToggle < 10L) {
				return;
			}
			lastSoundToggle = frameCounter;
			settings[0] = (byte) ((settings[0] + 1) % 2);
			if (settings[0] == 1) {
				soundManager.stop();
				soundManager.enabled = false;
				ResourceStore.copyLine(25, 38);
			} else {
				soundManager.enabled = true;
				// Music restarts only when the option node's parent is node 2.
				if (GameEngine.getParent(node) == 2) {
					soundManager.requestPlay((mode == -1) ? -1 : 0, true);
				}
				ResourceStore.copyLine(25, 37);
			}
		}

		if (command == 13) {
			if (lastVibrationToggle > 0L && frameCounter - lastVibrationToggle < 10L) {
				return;
			}
			lastVibrationToggle = frameCounter;
			settings[1] = (byte) ((settings[1] + 1) % 2);
			if (settings[1] == 0) {
				// Vibrates once as confirmation, since vibrate now sees slot 1 at 0.
				vibrate(200);
				ResourceStore.copyLine(26, 37);
				return;
			}
			ResourceStore.copyLine(26, 38);
		}
	}

	/**
	 * Engine query. Lock 0 is open only when the score ranked inside the six table rows, and lock 1
	 * only when the game can continue; any other lock is open.
	 */
	public final boolean canEnter(int lock, int node, int parent) {
		if (lock == 0) {
			return (selectedRank < 6);
		}
		if (lock == 1) {
			return GameState.canContinue;
		}
		return true;
	}

	/**
	 * Lock 0 opens only under parent node 2, and lock 2 only under parent 2 or 16; every other lock
	 * is open.
	 */
	public final boolean canActivate(int lock, int node, int parent) {
		if (lock == 0) {
			if (parent == 2) {
				return true;
			}
			return false;
		}
		if (lock == 2) {
			if (parent == 2 || parent == 16) {
				return true;
			}
			return false;
		}
		return true;
	}

	public final boolean canExit(int lock, int node, int parent) {
		if (lock == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Called on every screen change with the node left and the node entered. It caches the new
	 * node's data for paintItems, persists settings when leaving node 4, stores the entered name
	 * when leaving the name screen and decides whether menu music starts. It then builds content
	 * by type: a scrolling text box for type 1, score labels for type 4 and the player's rank for
	 * type 7.
	 */
	public final void loadScreen(int fromNode, int toNode) {
		clearInput();
		int[] data = GameEngine.getNodeData(toNode);
		int[] items = GameEngine.getNodeEffects(toNode);
		int[] fromData = GameEngine.getNodeData(fromNode);
		GameEngine.getNodeEffects(fromNode);
		// Node data is read by index: slot 0 is the screen type, 2 the title line, 5 and 6 the
		// soft-key actions, 7 the flag bits, 8 and 9 the neighbours shown as side arrows, and 11
		// the item count. Items come as 8 ints each, with the text id at 0 and the flags at 7.
		currentNodeData = data;
		currentItems = items;
		int type = data[0];
		int flags = data[7];
		int fromType = fromData[0];
		if (textBuffer.length() > 0) {
			textBuffer.delete(0, textBuffer.length());
		}

		if (fromNode == 4) {
			ResourceStore.setRecordData(0, settings);
			ResourceStore.saveRecord(0);
		}

		if (fromType == 7) {
			// Leaving the name screen commits the name at selectedRank. It also clears mask 65568,
			// the union of the bits for key code -5 and the 5 key, which was set when the screen
			// opened.
			insertScore(enteredName, GameState.score, selectedRank);
			enteredName = new TextString("");
			GameEngine.setKeyMask(65568, false);
		}

		if (soundManager == null) {
			initSound();
		}

		if (soundChoice > 0) {
			if (soundChoice == 1) {
				soundManager.enabled = true;
				settings[0] = 0;
			}
			if (soundChoice == 2) {
				soundManager.enabled = false;
				settings[0] = 1;
			}
			soundChoice = -1;
		}

		// Flag bit 8 marks screens without menu music; music is also held back once a game has
		// started.
		if ((flags & 8) == 0 && !gameStarted) {
			needsSound = true;
		} else {
			soundManager.stop();
			needsSound = false;
		}

		if (fromNode == 0) {
			ResourceStore.releaseImage(10);
		}

		if (type == 1) {
			boolean hasTitle = (data[7] & 8192) != 0;
			boolean hasArrows = !(data[9] == -1 && data[8] == -1);

			// With the title flag set, the first item is the header that paintItems draws
			// separately, so it is skipped here. Items with flag bit 1 are hidden. Visible lines
			// are joined with |, which loadFonts sets as the bitmap font's line break.
			for (int index = hasTitle ? 1 : 0; index < data[11]; ++index) {
				int itemFlags = items[index * 8 + 7];
				int textId = items[index * 8 + 0];
				if ((itemFlags & 1) == 0) {
					textBuffer.append(((textBuffer.length() == 0) ? "" : "|")
							+ ResourceStore.getLine(textId));
				}
			}

			ScrollBox.clearAll();
			int left = 0;
			int anchor = 17;
			int boxFlags = data[7];
			if (toNode == 0) {
				left = 110;
			}

			if ((boxFlags & 256) != 0) {
				left = 119;
				anchor = 3;
			}

			if ((boxFlags & 128) != 0) {
				anchor = 20;
			}

			NativeBridge.setRenderer(renderers[0].renderer);
			int lineHeight = NativeBridge.getLineHeight();
			int step = lineHeight + 5;
			// The text area is 238 high at y 50, moved down and shrunk by one step when there is a
			// title. For a 12 pixel line the step is 17, so 221 rounds down to 216, which is
			// exactly 18 lines.
			textHeight = 238;
			textTop = 50;
			if (hasTitle) {
				textTop += step;
				textHeight -= step;
			}

			// round the text area height down to whole lines
			textHeight = textHeight / lineHeight * lineHeight;
			// Side arrows narrow the box to x 20 to 220 so they do not overlap it. The last slot
			// is the height less one line.
			int[] box = new int[] { hasArrows ? 20 : 1, textTop, hasArrows ? 200 : 238, textHeight, ((boxFlags & 128) != 0) ? 0 : 119, left, anchor, textHeight - lineHeight };
			ScrollBox.addItem(ResourceStore.createText(textBuffer.toString()), box, renderers[0]);
		}

		if (toNode == 4) {
			ResourceStore.copyLine(25, (settings[0] == 0) ? 37 : 38);
			ResourceStore.copyLine(26, (settings[1] == 0) ? 37 : 38);
		}

		if (type == 4) {
			loadHighScores(mode);

			for (int index = 0; index < 6; ++index) {
				scoreLabels[index] = new TextString(highScores[index] + "");
			}
		}

		if (type == 7) {
			GameState.endGame(true);
			selectedRank = findRank(GameState.score);
			if (selectedRank < 6) {
				GameEngine.setKeyMask(65568, true);
			}
			ResourceStore.setLine(68, new TextString(selectedRank + 1 + ""));
		}
	}

	/**
	 * Direction 1 scrolls the last text box forward and 0 backward. Other directions and non-text
	 * screens are ignored.
	 */
	public final void applyItem(final int direction) {
		final int[] data = GameEngine.getNodeData(GameEngine.getCurrentNode());
		final int type = data[0];
		if (direction == 1 || direction == 0) {
			final boolean forward = direction == 1;
			if (type == 1) {
				ScrollBox.setScrollFromEnd(ScrollBox.count() - 1, forward);
			}
		}
	}

	/**
	 * Runs only in the menu state. hintTimer, set to 10 by resetTimer, counts calls down and at
	 * zero asks for menu music to load; needsSound then plays it when settings slot 0 says sound
	 * is on. On node 16 it also feeds both key sequences and lets the star key restore lives.
	 */
	public final void updateTimers() {
		if (state != 2) {
			return;
		}
		if (soundManager != null) {
			if (hintTimer > 0) {
				--hintTimer;
				if (hintTimer == 0) {
					if ((currentNodeData[7] & 8) == 0 && !gameStarted) {
						soundManager.requestLoad((mode == -1) ? -1 : 0);
						needsSound = true;
					}
				}
			}

			if (needsSound) {
				if (settings[0] == 0) {
					soundManager.requestPlay((mode == -1) ? -1 : 0, true);
				}
				needsSound = false;
			}
		}

		if (GameEngine.getCurrentNode() == 16) {
			updateSequence();
			updateCheat();
			// A completed sequence is checked once and sequenceActive is re-armed, so the check
			// does not repeat every frame.
			if (!sequenceActive) {
				checkSequence();
				sequenceActive = true;
			}
			if (!livesEnabled && isPressed(2048)) {
				livesEnabled = true;
				GameState.player.lives = 0;
			}
		}
	}

	public final void refreshSound() {
		int[] data = GameEngine.getNodeData(GameEngine.getCurrentNode());
		if ((data[7] & 8) == 0) {
			soundManager.stop();
		}
	}

	public final void resetTimer() {
		GameEngine.getNodeData(GameEngine.getCurrentNode());
		hintTimer = 10;
	}

	/**
	 * Draws the current menu screen from the data cached by loadScreen: the background, the title
	 * and the visible items, then type-specific content, and last the soft-key labels. Returns 15
	 * when the labels were drawn and 7 otherwise.
	 */
	public final int paintItems(Graphics graphics) {
		NativeBridge.setGraphics(graphics);
		int node = GameEngine.getCurrentNode();
		int selected = GameEngine.getSelectedIndex();
		int type = currentNodeData[0];
		int flags = currentNodeData[7];
		int background;
		if ((background = GameEngine.getNodeImage(node)) != -1) {
			paintBackground(graphics, background);
		}

		if (type != 3) {
			final int titleId;
			if ((titleId = currentNodeData[2]) != -1) {
				TextString title = null;
				// Flag bit 64 takes the text from the native bridge instead of the line table.
				if ((flags & 64) != 0) {
					title = NativeBridge.createText(GameEngine.getSelectedIndex(), 1, null);
				} else {
					title = ResourceStore.getLine(titleId);
				}

				renderers[1].drawItem(screenGraphics, 120, 15, title, 3);
			}
		}

		int count = currentNodeData[11];
		int row = 0;
		int itemHeight;
		// Rows are one item height plus 5 pixels apart. For background 3 they are widened so each
		// row is at least as tall as image -1 plus 2.
		int rowHeight = (itemHeight = renderers[0].getItemHeight()) + 5;
		if (background == 3 && rowHeight < ResourceStore.getImage(-1).getHeight() + 2) {
			rowHeight = ResourceStore.getImage(-1).getHeight() + 2;
		}

		for (int index = 0; index < count; ++index) {
			int itemFlags;
			if (((itemFlags = currentItems[index * 8 + 7]) & 1) == 0) {
				int textId = currentItems[index * 8 + 0];
				TextString text = null;
				if ((flags & 64) != 0) {
					text = NativeBridge.createText(textId, 0, null);
				} else {
					text = ResourceStore.getLine(textId);
				}

				if (type == 0) {
					// In a list, the selected row uses renderer 0 and the others use renderer 2,
					// although loadFonts makes every slot the same box.
					ScrollBox box = renderers[(index == selected) ? 0 : 2];
					int width = box.measureItem(text);
					box.getItemHeight();
					if (index == selected) {
						if ((flags & 32) == 0) {
							// selection arrows on both sides of the highlighted entry
							Image arrow = ResourceStore.getImage(11);
							int arrowY = 80 + rowHeight * row + itemHeight / 2 + 8;
							// (240 - width) >> 1 is the left edge of the centred text. The arrow
							// is right-anchored 3 pixels left of it, and its mirrored copy is
							// left-anchored 4 pixels past the right edge. For text 100 pixels wide
							// they sit at 67 and 174.
							graphics.drawImage(arrow, (240 - width >> 1) - 4 + 1, arrowY, 10);
							graphics.drawRegion(arrow, 0, 0,
									arrow.getWidth(), arrow.getHeight(), Sprite.TRANS_MIRROR,
									(240 + width >> 1) + 4, arrowY, 6);
						}
					}

					boolean leftAligned = (flags & 128) != 0;
					int x = (leftAligned ? 10 : 120);
					int anchor = leftAligned ? 6 : 17;
					if ((itemFlags & 4) != 0) {
						box = renderers[1];
					}

					// On node 2 any 4-character entry is painted red, and the colour is set back
					// to white right after.
					if (GameEngine.getCurrentNode() == 2
							&& text.length == 4) {
						bitmapFont.color = 16711680;
					}
					box.drawItem(graphics, x, 80 + rowHeight * row + 8,
							text, anchor);
					if (GameEngine.getCurrentNode() == 2
							&& text.length == 4) {
						bitmapFont.color = 16777215;
					}
				}
				++row;
			}
		}

		if (type == 1) {
			if ((flags & 8192) != 0) {
				int headerId = currentItems[0];
				renderers[1].drawItem(graphics, 120, 50,
						ResourceStore.getLine(headerId), 17);
			}

			ScrollBox.paintItem(graphics, scrollPos);
			graphics.setClip(0, 0, 240, 320);
			// Bits 1 and 2 of the box flags each draw one arrow below the text area. When both are
			// set, the arrows sit one arrow width either side of x 120, and the second is drawn
			// with TRANS_MIRROR_ROT180, a vertical flip of the first.
			boolean canScrollUp = (ScrollBox.getFlags(scrollPos) & 1) != 0;
			boolean canScrollDown = (ScrollBox.getFlags(scrollPos) & 2) != 0;
			Image arrow;
			int arrowX;
			if (canScrollUp) {
				arrow = ResourceStore.getImage(14);
				arrowX = 120;
				if (canScrollDown) {
					arrowX = 120 - (arrow.getWidth() + 0);
				}

				graphics.drawImage(arrow, arrowX, textTop + textHeight + 5, 17);
			}

			if (canScrollDown) {
				arrow = ResourceStore.getImage(14);
				arrowX = 120;
				if (canScrollUp) {
					arrowX = 120 + (arrow.getWidth() + 0);
				}

				int arrowY = textTop + textHeight + 5;
				graphics.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow
						.getHeight(), Sprite.TRANS_MIRROR_ROT180, arrowX, arrowY, 17);
			}

			if (currentNodeData[9] != -1) {
				arrow = ResourceStore.getImage(15);
				arrowX = 230 - arrow.getWidth();
				// frameCounter % 3 shifts each side arrow by 0 to 2 pixels to make it wobble. The
				// right arrow is the mirrored image.
				arrowX += frameCounter % 3;
				graphics.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow
						.getHeight(), Sprite.TRANS_MIRROR, arrowX, 160, 6);
			}

			if (currentNodeData[8] != -1) {
				arrow = ResourceStore.getImage(15);
				arrowX = 10;
				arrowX += arrow.getWidth();
				arrowX += frameCounter % 3;
				graphics.drawImage(arrow, arrowX, 160, 10);
			}
		} else if (type == 2) {
			paintConfirm(graphics);
		} else if (type == 4) {
			paintScoreTable(graphics);
		} else if (type == 6) {
			paintStats(graphics);
		} else if (type == 7) {
			paintEntryScreen(graphics);
		}

		if (node == 0) {
			Image logo = ResourceStore.getImage(10);
			graphics.drawImage(ResourceStore.getImage(10), 120, 160 - logo
					.getHeight() / 3, 33);
		}

		int result = 7;
		// Soft-key labels come from the actions in node slots 5 and 6 and are drawn at the
		// bottom-left and bottom-right corners, but only when the engine's modal state is 0;
		// paintEntryScreen sets it to 1 while no name has been typed.
		if ((flags & 512) != 0 && GameEngine.getModalState() == 0) {
			if (softKeyRenderer == null) {
				softKeyRenderer = renderers[0];
			}

			int action;
			if ((action = currentNodeData[5]) != -1) {
				int labelId = GameEngine.getActionData(action)[4];
				softKeyRenderer.drawItem(graphics, 2, 318, ResourceStore
						.getLine(labelId), 36);
			}

			if ((action = currentNodeData[6]) != -1) {
				int labelId = GameEngine.getActionData(action)[4];
				softKeyRenderer.drawItem(graphics, 238, 318, ResourceStore
						.getLine(labelId), 40);
			}

			result = 15;
		}
		return result;
	}

	/**
	 * Kinds 0 and 4 fill the screen black, kind 1 fills it white, and kind 3 draws image 1 at the
	 * origin.
	 */
	public static final void paintBackground(Graphics graphics, int kind) {
		graphics.setClip(0, 0, 240, 320);
		if (kind == 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
		} else if (kind == 1) {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 240, 320);
		} else if (kind == 2) {
			final Image image = ResourceStore.getImage(0);
			if (bgScroll > 320) {
				bgScroll = 0;
			}
			// Two copies of image 0 meet at bgScroll, one ending there and one starting there. The
			// pair covers the screen while it slides down 10 pixels per paint, and it wraps after
			// passing 320.
			graphics.drawImage(image, 0, bgScroll, 36);
			graphics.drawImage(image, 0, bgScroll, 20);
			bgScroll += 10;
		} else if (kind == 3) {
			graphics.drawImage(ResourceStore.getImage(1), 0, 0, 20);
		} else if (kind == 4) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
		}
	}

	public static final void vibrate(final int duration) {
		if (settings[1] == 0) {
			Display.getDisplay(midlet).vibrate(duration);
		}
	}

	public static final void paintConfirm(Graphics graphics) {
		if (menuButton == null) {
			menuButton = GameState.buttons[38];
		}
		final boolean finished;
		if (!(finished = menuButton.animate(0, 120, 130, 20, false, false, false))) {
			if (frameCounter % 10 > 5) {
				renderers[0].drawItem(screenGraphics, 120, 320
						- (renderers[0].getItemHeight() * 2), ResourceStore
						.getLine(6), 17);
			}
			menuButton.animate(1, 120, 130, 20, false, false, true);
			if (!anyKeyPressed()) {
				return;
			}
			menuButton.release();
			menuButton = null;
			GameState.buttons[38] = null;
			goToScreen(2);
			clearInput();
		}
	}

	/**
	 * Every state change clears input and restarts frameCounter, so frame-based timers measure
	 * from the change. Entering state 3 arms music and marks the game as started; leaving state 2
	 * releases menu resources through stopMusic.
	 */
	public static final void setState(int newState) {
		clearInput();
		frameCounter = 0;
		lastSoundToggle = 0L;
		lastVibrationToggle = 0L;
		if (newState == 3) {
			gameStarted = true;
			needsSound = true;
			musicPending = true;
		}
		previousState = state;
		state = newState;
		scrollPos = 0;
		ScrollBox.clearAll();
		if (previousState == 2 && state != 2) {
			stopMusic();
		}
	}

	public static final void resetToMenu() {
		setState(2);
		GameEngine.resetSelection();
	}

	/**
	 * Makes sure the menu state is active before the engine enters the node, so this works from
	 * gameplay as well as from the menus.
	 */
	public static final void goToScreen(int node) {
		clearInput();
		if (state != 2) {
			setState(2);
		}
		GameEngine.enterNode(node, false);
	}


	/**
	 * Draws the loading screen: two bar images side by side at y 228, a marker placed by progress
	 * and a percentage below, plus the tip while reloading.
	 */
	public static final void paintProgress(int progress, int total) {
		Image bar = ResourceStore.getImage(12);
		Image marker = ResourceStore.getImage(13);
		screenGraphics.setClip(0, 0, 240, 320);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 240, 320);
		screenGraphics.drawImage(bar, 0, 228, 6);
		screenGraphics.drawImage(bar, bar.getWidth() + 1, 228, 6);
		// One step before the end the bar jumps to full and wasAtEnd is set; the next call with
		// progress 0 clears it.
		if (progress >= total) {
			progress = total;
		} else if (wasAtEnd && progress == 0) {
			progress = 0;
			wasAtEnd = false;
		}

		if (progress == total - 1) {
			progress = total;
			wasAtEnd = true;
		}
		// With a 20 pixel marker and a total of 9, progress 3 gives 2*260/8-20 = 45, and progress
		// 4 gives 77, which is snapped up to 81.
		int markerX = (progress - 1) * (240 + marker.getWidth()) / (total - 1)
				- marker.getWidth();
		int remainder;
		// snap the marker to a 9 pixel grid
		if ((remainder = markerX % 9) != 0) {
			markerX += 9 - remainder;
		}
		screenGraphics.drawImage(marker, markerX, 228, 6);
		// The percentage is computed in integer steps: progress 4 of 9 gives 40/9*10 = 40%, and
		// the jump at the end gives 100%.
		renderers[0].drawItem(screenGraphics, 120, 243, new TextString(progress * 10
				/ total * 10 + "%"), 17);
		if (state == 4) {
			drawPrompt();
		}
	}

	public static final void drawPrompt() {
		if (firstEntry) {
			randomIndex = random.nextInt() % 10;
			if (randomIndex < 0) {
				randomIndex *= -1;
			}
			firstEntry = false;
		}
		renderers[1].drawItemWrapped(screenGraphics, 120, 15, ResourceStore.getLine(51), 3, 240);
		renderers[0].drawItemWrapped(screenGraphics, 120, 114, ResourceStore.getLine(41 + randomIndex), 3, 240);
	}

	/**
	 * Tracks the key chain star, 3, 7, 9 through keyStage, one step per matching press. The final
	 * 9 returns true and re-arms the chain at star. Any other key resets it to star, and frames
	 * with no key leave it unchanged.
	 */
	private static boolean advanceKeyStage() {
		if (isPressed(keyStage)) {
			switch (keyStage) {
			case 8:
				keyStage = 128;
				break;

			case 128:
				keyStage = 512;
				break;

			case 512:
				keyStage = 2048;
				return true;

			case 2048:
				keyStage = 8;
				break;

			default:
				break;
			}
		} else if (anyKeyPressed()) {
			keyStage = 2048;
		}

		return false;
	}

	/**
	 * Runs first in every tick. A key pressed and released within one frame is kept in keysChanged
	 * and added to keysHeld for that frame, then removed at the next call, so short taps still
	 * count as held once. keysNow gets exactly the presses since the last call, which makes
	 * isPressed an edge test. The key handlers take the same class lock, so a press arriving
	 * during the swap waits for it and lands in the next frame.
	 */
	public static final synchronized void updateInput() {
		keysHeld &= ~keysChanged;
		keysChanged = keysPressed & keysReleased;
		keysHeld &= ~keysReleased;
		keysHeld |= keysChanged;
		keysNow = keysPressed;
		keysPressed = 0;
		keysReleased = 0;
		// A release queued through pendingKeyRelease is delivered after the swap, so it lands in
		// the next frame's keysReleased.
		if (pendingKeyRelease) {
			pendingKeyRelease = false;
			GameMidlet.gameCanvas.keyReleased(lastKeyCode);
		}
	}

	/**
	 * Called on the UI thread. ORs the key's bit into both the pending presses and keysHeld; keys
	 * with no mapping add 0 and only update lastKeyCode.
	 */
	public final void keyPressed(final int keyCode) {
		synchronized (GameCanvas.class) {
			lastKeyCode = keyCode;
			keysPressed |= keyToMask(keyCode);
			keysHeld |= keysPressed;
			lastKeyFrame = frameCounter;
		}
	}

	public final void keyReleased(final int keyCode) {
		synchronized (GameCanvas.class) {
			keysReleased |= keyToMask(keyCode);
		}
	}

	public static final boolean isHeld(final int mask) {
		if ((keysHeld & mask) != 0) {
			return true;
		}
		return false;
	}

	public static final boolean isPressed(final int mask) {
		if ((keysNow & mask) != 0) {
			return true;
		}
		return false;
	}

	public static final boolean anyKeyPressed() {
		return keysNow != 0;
	}

	public static final synchronized void clearInput() {
		keysHeld = 0;
		keysPressed = 0;
		keysReleased = 0;
		keysChanged = 0;
		keysNow = 0;
	}

	// maps a key code to its bit in the key masks
	private static int keyToMask(final int keyCode) {
		// Digit keys 0 to 9 take bits 1 to 512 in order, pound takes 1024 and star 2048. The
		// negative codes take bits from 4096 upward, and unmapped codes return 0.
		int mask = 0;
		switch (keyCode) {
		case -11:
			mask = 524288;
			break;

		case -8:
			mask = 1048576;
			break;

		case -7:
			mask = 262144;
			break;

		case -6:
			mask = 131072;
			break;

		case -5:
			mask = 65536;
			break;

		case -4:
			mask = 8192;
			break;

		case -3:
			mask = 4096;
			break;

		case -2:
			mask = 32768;
			break;

		case -1:
			mask = 16384;
			break;

		case KEY_POUND:
			mask = 1024;
			break;

		case KEY_STAR:
			mask = 2048;
			break;

		case KEY_NUM0:
			mask = 1;
			break;

		case KEY_NUM1:
			mask = 2;
			break;

		case KEY_NUM2:
			mask = 4;
			break;

		case KEY_NUM3:
			mask = 8;
			break;

		case KEY_NUM4:
			mask = 16;
			break;

		case KEY_NUM5:
			mask = 32;
			break;

		case KEY_NUM6:
			mask = 64;
			break;

		case KEY_NUM7:
			mask = 128;
			break;

		case KEY_NUM8:
			mask = 256;
			break;

		case KEY_NUM9:
			mask = 512;
			break;
		}

		return mask;
	}

	public final void commandAction(final Command command, final Displayable displayable) {
	}

	/**
	 * Pauses the loop when the canvas is hidden. In the menu an event is queued. In play the game
	 * is paused, a running bonus is taken back and screen 16 is shown as in endRound, except that
	 * music is always re-armed.
	 */
	public final void hideNotify() {
		paused = true;
		clearInput();
		if (state == 2) {
			GameEngine.queueEvent(1, true);
		} else if (state == 3) {
			GameState.pause();
			if (GameState.bonusActive) {
				GameState.bonusTotal -= GameState.bonusValue;
				GameState.bonusValue = 0;
			}
			musicPending = true;
			soundManager.stop();
			goToScreen(16);
		}
	}

	/**
	 * Only the menu state resumes explicitly, because a game hidden mid-play has already been
	 * moved to screen 16.
	 */
	public final void showNotify() {
		paused = false;
		if (state == 2) {
			if (GameState.resumePending) {
				GameState.resume();
			}
			GameEngine.queueEvent(4, true);
		}
	}

	/**
	 * Reads the bitmap font from resource /font.dat. A failure is printed and the font stays
	 * unloaded, but the renderers are still created so the painting code finds them. All four
	 * renderer slots share one ScrollBox.
	 */
	public final void loadFonts() {
		bitmapFont = new BitmapFont();

		try {
			InputStream stream = (getClass().getResourceAsStream("/font.dat"));
			bitmapFont.load(stream);
			stream.close();
			bitmapFont.newline = '|';
			bitmapFont.color = 0xffffff;
			NativeBridge.setRenderer(bitmapFont);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		ScrollBox box = new ScrollBox(bitmapFont);
		renderers = new ScrollBox[4];
		renderers[0] = renderers[1] = renderers[2] = renderers[3] = box;
	}

	/**
	 * Picks track 1 in mode 0 and track 2 otherwise. Music is armed only for event 1 in mode 0, or
	 * for events 24, 27 and 29 in the other modes; flushSound plays it on the next game tick.
	 */
	public static final void queueSound(int event) {
		if (mode == 0) {
			soundType = 1;
			if (event == 1) {
				needsSound = true;
				musicPending = true;
			}
		} else {
			soundType = 2;
			if (event == 24 || event == 27 || event == 29) {
				needsSound = true;
				musicPending = true;
			}
		}
	}

	public static final void flushSound() {
		// Needs both flags, and clears them after requesting the track, so each arming plays once.
		if (needsSound && musicPending) {
			if (mode == 0) {
				soundManager.requestPlay(soundType, true);
			} else {
				soundManager.requestPlay(soundType, true);
			}
			needsSound = false;
			musicPending = false;
		}
	}

	public final void pointerPressed(int x, int y) {
	}

	public final void pointerReleased(int x, int y) {
	}

	public final void pointerDragged(int x, int y) {
	}

	/**
	 * Processes this frame's taps, then draws the name centred at y plus offset. While the name is
	 * shorter than maxNameLength it adds a cursor that shows on frames where frameCounter % 3 is
	 * 0. It then draws a 50 pixel underline, and the candidate row while a key is being cycled.
	 */
	public static final void paintLetterPicker(Graphics graphics, int x, int y, int width, int offset) {
		updateNameInput();
		if (enteredName.length < maxNameLength) {
			renderers[0].drawItem(graphics, centerX, y + offset, enteredName, 33);
			if (frameCounter % blinkPeriod == 0) {
				int cursorX = centerX
						+ renderers[0].measureItem(enteredName) / 2;
				renderers[0].drawItem(graphics, cursorX, y + offset, separator, 36);
			}
		} else {
			renderers[0].drawItem(graphics, centerX, y + offset, enteredName, 33);
		}
		graphics.setColor(textColor);
		graphics.fillRect(centerX - 25, y + offset + 2, 50, 2);
		if (inputActive) {
			paintLetterPickerRow(graphics, letterGroup, 120, y + offset + 4,
					letterIndex);
		} else {
			// Resetting letterIndex while idle makes the next tap of any key, even the last one
			// used, start at its first character.
			letterIndex = -1;
		}
	}

	public static final int getInputMask() {
		return keysNow;
	}

	/**
	 * Multi-tap entry. Each tap of a digit key selects that key's row, advances letterIndex
	 * wrapped by the row's length and restamps lastLetterTime. Four taps of the 7 key walk indices
	 * 0, 1, 2 and 3, and a fifth returns to 0. Pound appends a space, and star or the bit for key
	 * code -8 deletes the last character.
	 */
	public static final void updateNameInput() {
		int mask;
		if ((mask = getInputMask()) != 0) {
			if (lastInputMask != mask) {
				// a different digit key starts cycling its letters from the first one
				if ((mask & 1) != 0 || (mask & 2) != 0 || (mask & 4) != 0
						|| (mask & 8) != 0 || (mask & 16) != 0
						|| (mask & 32) != 0 || (mask & 64) != 0
						|| (mask & 128) != 0 || (mask & 256) != 0
						|| (mask & 512) != 0) {
					letterIndex = -1;
				}
			}

			lastInputMask = mask;
		}

		// Once the name reaches maxNameLength, taps are ignored; only deleting still works.
		if (enteredName.length < maxNameLength) {
			if ((mask & 1) != 0) {
				inputActive = true;
				letterGroup = 0;
				letterIndex = (letterIndex + 1) % keyLabels[letterGroup].length;
				lastLetterTime = System.currentTimeMillis();
			}
			if ((mask & 2) != 0) {
				inputActive = true;
				letterGroup = 1;
				letterIndex = (letterIndex + 1) % keyLabels[letterGroup].length;
				lastLetterTime = System.currentTimeMillis();
			}
			if ((mask & 4) != 0) {
				inputActive = true;
				letterGroup = 2;
				letterIndex = (letterIndex + 1) % keyLabels[letterGroup].length;
				lastLetterTime = System.currentTimeMillis();
			}
			if ((mask & 8) != 0) {
				inputActive = true;
				letterGroup = 3;
				letterIndex = (letterIndex + 1) % keyLabels[letterGroup].length;
				lastLetterTime = System.currentTimeMillis();
			}
			if ((mask & 16) != 0) {
				inputActive = true;
				letterGroup = 4;
				letterIndex = (letterIndex + 1) % keyLabels[letterGroup].length;
				lastLetterTime = System.currentTimeMillis();
			}
			if ((mask & 32) != 0) {
				inputActive = true;
				letterGroup = 5;
				letterIndex = (letterIndex + 1) % keyLabels[letterGroup].length;
				lastLetterTime = System.currentTimeMillis();
			}
			if ((mask & 64) != 0) {
				inputActive = true;
				letterGroup = 6;
				letterIndex = (letterIndex + 1) % keyLabels[letterGroup].length;
				lastLetterTime = System.currentTimeMillis();
			}
			if ((mask & 128) != 0) {
				inputActive = true;
				letterGroup = 7;
				letterIndex = (letterIndex + 1) % keyLabels[letterGroup].length;
				lastLetterTime = System.currentTimeMillis();
			}
			if ((mask & 256) != 0) {
				inputActive = true;
				letterGroup = 8;
				letterIndex = (letterIndex + 1) % keyLabels[letterGroup].length;
				lastLetterTime = System.currentTimeMillis();
			}
			if ((mask & 512) != 0) {
				inputActive = true;
				letterGroup = 9;
				letterIndex = (letterIndex + 1) % keyLabels[letterGroup].length;
				lastLetterTime = System.currentTimeMillis();
			}
			if ((mask & 1024) != 0) {
				inputActive = false;
				enteredName = enteredName.append(" ");
			}
		}

		if (((mask & 2048) != 0) | ((mask & 1048576) != 0)) {
			inputActive = false;
			if (enteredName.length != 0) {
				enteredName = enteredName.substring(0, enteredName.length - 1);
			}
		}

	}

	/**
	 * Record layout: one byte with the entry count, then for each entry a UTF name, empty when
	 * missing, and an int score. Table 0 uses record 1 and other tables use record -1. The name
	 * being typed is cleared after a save.
	 */
	public static final void saveHighScores(int table) {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			final int count = highScoreNames.length;
			out.writeByte(count);

			for (int index = 0; index < count; ++index) {
				if (highScoreNames[index] != null) {
					out.writeUTF(highScoreNames[index].toString());
					out.writeInt(highScores[index]);
				} else {
					out.writeUTF("");
					out.writeInt(highScores[index]);
				}
			}

			final byte[] data = bytes.toByteArray();
			bytes.close();
			if (data != null) {
				ResourceStore.setRecordData((table == 0) ? 1 : -1, data);
				ResourceStore.saveRecord((table == 0) ? 1 : -1);
				enteredName = new TextString("");
			}
		} catch (Exception ex) {
		}

	}

	public static final void loadHighScores(int table) {
		try {
			final byte[] data;
			if ((data = ResourceStore.loadRecord((table == 0) ? 1 : -1, true)) == null) {
				resetHighScores(table);
				return;
			} else {
				final ByteArrayInputStream bytes = new ByteArrayInputStream(data);
				final DataInputStream in = new DataInputStream(bytes);
				final int count = in.readUnsignedByte();
				highScoreNames = new TextString[count];
				highScores = new int[count];

				for (int index = 0; index < count; ++index) {
					highScoreNames[index] = new TextString(in.readUTF());
					highScores[index] = in.readInt();
				}

				bytes.close();
				ResourceStore.setLine(84, new TextString(highScores[0] + ""));
			}
		} catch (Exception ex) {
			resetHighScores(table);
		}

	}

	/**
	 * Reloads the table for the current mode and returns the first row whose score is beaten
	 * strictly, so a tie ranks below the stored entry. Against the defaults of 20000 down to
	 * 10000, a score of 15000 gets row 3, and 9000 gets 6, outside the table.
	 */
	public static final int findRank(int score) {
		loadHighScores(mode);
		if (highScores != null) {
			for (int index = 0; index < highScores.length; ++index) {
				if (score > highScores[index]) {
					return index;
				}
			}
		}

		return highScores.length;
	}

	/**
	 * Shifts the rows from rank downward by one, dropping the last, then writes the new entry and
	 * saves. For rank 2 of 6, rows 2 to 4 move to 3 to 5.
	 */
	public static final void insertScore(TextString name, int score, int rank) {
		if (highScores != null && rank >= highScores.length) {
			return;
		}

		System.arraycopy(highScoreNames, rank, highScoreNames, rank + 1,
				highScoreNames.length - (rank + 1));
		highScoreNames[rank] = name;
		System.arraycopy(highScores, rank, highScores, rank + 1,
				highScores.length - (rank + 1));
		highScores[rank] = score;
		saveHighScores(mode);
	}

	/**
	 * First sums the character widths, with letterSpacing between them, to centre the row on
	 * centerPos. It then draws each character, the highlighted one in red.
	 */
	public static final void paintLetterPickerRow(Graphics graphics, int group, int centerPos, int y, int highlighted) {
		graphics.setFont(font);
		int rowWidth = 0;
		int index;
		for (index = 0; index < keyLabels[group].length; ++index) {
			rowWidth += font.charWidth(keyLabels[group][index]);
			if (index != keyLabels[group].length - 1) {
				rowWidth += letterSpacing;
			}
		}

		int x = centerPos - rowWidth / 2;

		for (index = 0; index < keyLabels[group].length; ++index) {
			if (index == highlighted) {
				graphics.setColor(16711680);
			} else {
				graphics.setColor(textColor);
			}
			graphics.drawChar(keyLabels[group][index], x, y, 20);
			x += font.charWidth(keyLabels[group][index]) + letterSpacing;
		}

		// the highlighted letter is accepted once the key has not been pressed for a while
		now = System.currentTimeMillis();
		if (now - lastLetterTime >= letterTimeout) {
			enteredName = enteredName.append(keyLabels[group][highlighted] + "");
			inputActive = false;
		}
	}

	/**
	 * The layout steps down in units of one item height plus 10 pixels, starting at y 70 when the
	 * score qualifies and 160 otherwise. The number of wrapped lines returned by drawItemWrapped
	 * sets how far each following block moves.
	 */
	public static final void paintEntryScreen(Graphics graphics) {
		final int lineHeight = renderers[0].getItemHeight();
		final int top = (selectedRank < 6) ? 70 : 160;
		final int lines = renderers[0].drawItemWrapped(graphics, 120, top, ResourceStore.getLine(68), 17, 230);
		if (selectedRank == -1) {
			return;
		}
		if (selectedRank < 6) {
			final boolean hasName = enteredName.toString().trim().length() > 0;
			// Modal state 1 while the name is blank stops paintItems from drawing the soft-key
			// labels.
			GameEngine.setModalState(hasName ? 0 : 1);
			final int promptY = top + (lineHeight + 10) * lines;
			renderers[0].drawItem(screenGraphics, 120, promptY,
					ResourceStore.getLine(69), 17);
			final int pickerY = promptY + (lineHeight + 10) * 2;
			paintLetterPicker(graphics, 0, pickerY, 240, 2);
			final int hintY = pickerY + (lineHeight + 10) * 2;
			final int footerY = hintY + (lineHeight + 10) *
					renderers[0].drawItemWrapped(graphics, 120, hintY, ResourceStore.getLine(70), 17, 230);
			renderers[0].drawItemWrapped(screenGraphics, 120, footerY,
					ResourceStore.getLine(71), 17, 230);
		}
	}

	public static final void resetHighScores(int table) {
		highScoreNames = new TextString[6];
		highScores = new int[6];
		for (int index = 0; index < 6; index++) {
			if (index < 6) {
				highScoreNames[index] = ResourceStore.getLine(85 + index);
				highScores[index] = 20000 - index * 2000;
			} else {
				highScoreNames[index] = new TextString("");
				highScores[index] = 20000 - index * 2000;
			}
		}
		ResourceStore.setLine(84, new TextString(highScores[0] + ""));
		saveHighScores(table);
	}

	/**
	 * Rows start at y 60 and are one item height plus 10 apart, with the rank, name and score
	 * columns at x 35, 80 and 150. Rank labels are created once and kept; the score labels come
	 * from loadScreen.
	 */
	public static final void paintScoreTable(Graphics graphics) {
		int y = 60;

		for (int index = 0; index < 6; ++index) {
			if (index > 0) {
				y += renderers[0].getItemHeight() + 10;
			}
			if (highScoreNames[index] != null
					&& highScores != null) {
				if (rankLabels[index] == null) {
					rankLabels[index] = new TextString(""
							+ (index + 1));
				}
				renderers[0].drawItem(graphics, 35, y,
						rankLabels[index], 20);
				renderers[0].drawItem(screenGraphics, 80, y, highScoreNames[index], 20);
				renderers[0].drawItem(screenGraphics, 150, y,
						scoreLabels[index], 20);
			}
		}
	}

	public static final void paintStats(Graphics graphics) {
		int lines = 0;
		int y = 60;
		int bit;
		int achieved = GameState.achievements;
		if (achieved != 0) {
			for (bit = 0; bit < 3; ++bit) {
				if ((achieved & (1 << bit)) != 0) {
					lines = renderers[0].drawItemWrapped(screenGraphics, 120, y,
							ResourceStore.getLine(76 + bit),
							17, 236);
					y += renderers[0].getItemHeight() * lines + 10;
				}
			}
		}
	}

	/**
	 * Matches the keys in sequenceKeys, one per press. The check runs when this frame's keys
	 * differ from the entry at the current step, or when the first key is pressed, which always
	 * restarts at step 0. A press of the expected key is recorded and sets that step's bit; any
	 * other key resets the sequence. Idle frames compare 0 with an empty entry and are skipped.
	 * After the last step, sequenceActive stays false until updateTimers re-arms it.
	 */
	public static final void updateSequence() {
		currentKeys = getInputMask();
		if ((currentKeys != sequenceEntries[sequenceIndex] && sequenceActive)
				|| currentKeys == sequenceKeys[0]) {
			if (currentKeys == sequenceKeys[0]) {
				sequenceIndex = 0;
				sequenceActive = true;
			}
			if (isPressed(sequenceKeys[sequenceIndex])) {
				if (sequenceEntries == null) {
					sequenceEntries = new int[4];
				}
				sequenceEntries[sequenceIndex] = currentKeys;
				sequenceMatched |= 1 << sequenceIndex;
				if (sequenceIndex < sequenceKeys.length - 1) {
					++sequenceIndex;
				} else {
					sequenceActive = false;
				}
			} else {
				sequenceEntries = new int[4];
				sequenceIndex = 0;
				sequenceMatched = 0;
			}
		}
	}

	public static final void checkSequence() {
		if (!sequenceActive && sequenceMatched == sequenceTarget) {
			cheatUnlocked = true;
		}
	}

	/**
	 * Matches cheatSequence the same way, except that once it is complete cheatActive stays false
	 * and cheatDone blocks the restart, so the match latches. From then on updateCheatCount runs
	 * on every call.
	 */
	public static final void updateCheat() {
		currentKeys = getInputMask();
		if ((currentKeys != cheatEntries[cheatIndex] && cheatActive)
				|| (currentKeys == cheatSequence[0] && !cheatDone)) {
			if (currentKeys == cheatSequence[0]) {
				cheatIndex = 0;
				cheatMatched = 0;
				cheatCount = 0;
				cheatActive = true;
			}
			if (isPressed(cheatSequence[cheatIndex])) {
				if (cheatEntries == null) {
					cheatEntries = new int[4];
				}
				cheatEntries[cheatIndex] = currentKeys;
				cheatMatched |= 1 << cheatIndex;
				if (cheatIndex < cheatSequence.length - 1) {
					++cheatIndex;
				} else {
					cheatActive = false;
				}
			} else {
				cheatEntries = new int[4];
				cheatIndex = 0;
				cheatMatched = 0;
			}
		}
		if (!cheatActive) {
			updateCheatCount();
		}
	}

	/**
	 * After a full match, each press of pound sets the player's weapon mode to 1 plus cheatCount,
	 * and the first press also sets its fuel to 3. cheatCount wraps at 3 in mode 0 and at 7
	 * otherwise, so mode 0 cycles through weapons 1, 2, 3 and back to 1.
	 */
	public static final void updateCheatCount() {
		if (!cheatActive && !cheatDone && cheatMatched == sequenceTarget) {
			cheatDone = true;
		}
		if (cheatDone && isPressed(1024)) {
			GameState.player.mode = 1 + cheatCount;
			if (cheatCount == 0) {
				GameState.player.fuel = 3;
			}
			++cheatCount;
			if (cheatCount >= ((mode == 0) ? 3 : 7)) {
				cheatCount = 0;
			}
		}
	}
}
