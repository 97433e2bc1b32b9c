/*
 * Runs the whole game as a state machine of numbered screens: 1 logo, 4 title menu, 5 about, 6
 * help, 10 gameplay, 20 in-game menu, 33 save prompt and 34 overlay. A frame thread started by the
 * constructor loops in run(), calling handleInput, updateFrame and repaint about every 50 ms. Each
 * of these checks the pause, transition, toast, text and dialog layers before it dispatches on the
 * current screen. open() queues a screen change, runs its leave and enter hooks and starts a fade,
 * and finishFade commits the new screen once loading is done and the bar is full. Gameplay reads a
 * scene, its animations and tile layers from indexed resource files through openStreamAt. It keeps
 * sprites in a fixed pool, draws the map through a wrapping off-screen buffer and stores saves in
 * a record store.
 */
package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Key polling (updateKeys, wasPressed, clearKeys and the BIT_ masks) is inherited from KeyCanvas.
 * Runnable supplies the frame loop, and the PlayerListener callback is left empty.
 */
public final class MainCanvas
		extends KeyCanvas
		implements Runnable, PlayerListener {
	/**
	 * Set by the constructor; run() calls quit() on it once exitRequested ends the frame loop.
	 */
	public static Main mainApp;
	public static SmsCanvas smsCanvas;
	/**
	 * While set, handleInput only watches for the resume key, updateFrame does nothing and
	 * drawFrame draws the pause screen.
	 */
	public boolean pauseOpen;
	/**
	 * Ends the run() loop at the top of its next iteration, after which the application quits.
	 */
	public boolean exitRequested;
	/**
	 * Consumed by enterGame, which loads the record store first, and cleared at the end of
	 * enterGame together with newGameRequested.
	 */
	public boolean loadRequested;
	public boolean newGameRequested;
	/**
	 * Checked by closeDialog: when set, closing a dialog sends the player to the title menu and
	 * starts a reverse wipe.
	 */
	public boolean returnToMenu;
	/**
	 * When set, the next gameTick opens screen 34 and clears the flag.
	 */
	public boolean overlayPending;
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font font;
	public static final int cjkWidth;
	public static final int latinWidth;
	/**
	 * Line height used for all text layout; see the static block for how it is derived.
	 */
	public static final int height;
	/**
	 * Current screen id; it changes only in finishFade, so during a transition the old screen id
	 * stays in effect.
	 */
	private int screen;
	/**
	 * Screen that was current when open() was last called; help and the save prompt use it to
	 * decide where to return.
	 */
	private int prevScreen;
	private int nextScreen;
	/**
	 * Flags passed to the last open(): 0x1 animates the loading bar, 0x2 runs the leave hook of
	 * the current screen, 0x4 runs the enter hook of the target.
	 */
	public int transition;
	/**
	 * Set only after open() has finished its enter hook; the fade thread speeds up and finishFade
	 * commits only once it is true.
	 */
	public boolean ready;
	public boolean transitioning;
	public boolean animated;
	/**
	 * Fade position from 0 to fadeMax, advanced by the fade thread and drawn as the loading bar
	 * width.
	 */
	public int progress = 0;
	public int speed = 1;
	public int frames = 0;
	public static int fadeMax;
	public static int barY;
	/**
	 * HUD image indices loaded when the logo screen is entered and dropped when it is left.
	 */
	public static final int[] logoImages;
	public int timer;
	public static final int[] menuImages;
	public static final String[] menuItems;
	public int menuIndex;
	/**
	 * Dialog state: the wrapped lines scroll up from below the screen while dialogActive is set,
	 * and dialogIdle stays false until the dialog closes.
	 */
	public static String[] dialogLines;
	public static int dialogHeight;
	public static int dialogY;
	public static boolean dialogIdle;
	public static boolean dialogActive;
	public static int dialogTicks;
	public static boolean dialogBlackBg;
	public static Image dialogImage;
	public static boolean dialogAutoClose;
	/**
	 * Toast state: a timed toast closes itself after 30 ticks, and a toast with toastWaitKey set
	 * takes over input, update and drawing until it is dismissed.
	 */
	public String toast;
	public boolean toastTimed;
	public boolean toastActive;
	public boolean toastWaitKey;
	public int toastTicks;
	public int toastX;
	public int toastY;
	/**
	 * In-game menu labels; the geometry constants below are computed from them in the static block
	 * so the box is centred on screen.
	 */
	public static final String[] menuLabels;
	public static final int menuCount;
	public static final int menuWidth;
	public static final int menuHeight;
	public static final int menuX;
	public static final int menuY;
	public static final int labelX;
	public static final int labelY;
	public static final int rowHeight;
	public static int menuCursor;
	public static boolean menuOpen;
	/**
	 * Shop labels; purchase handling appends an ownership suffix to them, and resetItemLabels
	 * restores the bare names.
	 */
	public static String[] shopItems;
	public static final int shopItemWidth;
	public static final int shopHeight;
	/**
	 * Story progress values, 200 entries saved and loaded as one block; resetFlags starts entries
	 * 0 and 1 at 1 and the rest at 0.
	 */
	public static short[] progressFlags;
	/**
	 * Raw bytes of the current scene entry from /c.bin; parseScene and parseGroups read the object
	 * and group sections from it.
	 */
	public static byte[] sceneData;
	public static int sceneHeaderCount;
	public static byte[] sceneBytes;
	/**
	 * Number of objects placed by the scene; they occupy sprite slots 0 to objectCount-1, and
	 * removeSprite keeps those slots instead of compacting them.
	 */
	public static int objectCount;
	public static int pointCount;
	/**
	 * Animation ids that the scene asks to preload before its objects are created.
	 */
	public static short[] pointIds;
	public static int[] objectIds;
	/**
	 * Byte offset of each object record inside sceneData, with its 4-byte id in objectIds and four
	 * 16-bit values per object in objectSlots.
	 */
	public static int[] objectOffsets;
	public static short[] objectSlots;
	public static int groupCount;
	public static short[] groupIds;
	public static short[] groupSizes;
	public static short[][] groupTiles;
	public static byte[][][] groupData;
	/**
	 * Offset just past the last object record, where parseGroups starts reading.
	 */
	public static int dataEnd;
	public static int bufferA;
	public static int bufferB;
	/**
	 * When non-null, gameTick points the camera at this object instead of stage.
	 */
	public static Cache pendingStage;
	public static boolean menuBlocked;
	public static boolean flagO;
	public static boolean flagP;
	/**
	 * Shared image cache indexed like ResourceTable.animImageNames, filled on demand by
	 * loadAnimImages.
	 */
	public static Image[] animImages;
	/**
	 * Animation data cache, sized from the entry count at the start of /a.bin and filled one entry
	 * at a time by loadAnim.
	 */
	public static AnimData[] anims;
	public static int animCount;
	public static int[] animFlags;
	/**
	 * Fixed pool of maxSprites objects: live sprites sit in slots 0 to spriteCount-1, while
	 * sprites spawned this tick are taken from the top end downwards at freeIndex.
	 */
	public static Cache[] sprites;
	/**
	 * Draw list rebuilt from the live range and sorted by depth each gameTick.
	 */
	public static Cache[] visibleSprites;
	public static int visibleCount;
	public static int spriteCount;
	public static int maxSprites;
	/**
	 * Lowest pool slot handed out by spawnSprite; starts at maxSprites and is walked back up as
	 * gameTick moves new sprites into the live range.
	 */
	public static int freeIndex;
	public static int newSpriteCount;
	/**
	 * Bottom text panel state: wrapped body lines are shown two per page, and interactive is
	 * cleared while it is open so gameplay ticks stop.
	 */
	public static boolean textOpen;
	public static String dialogTitle;
	public static String[] dialogBody;
	public static int pageIndex;
	public static int pageCount;
	public static boolean interactive;
	public static final int panelHeight;
	public static final int panelTop;
	public static final int panelAbove;
	public static final int pagePad;
	public static Image textPortrait;
	/**
	 * Screen wipe state: wipeDir -1 draws nothing, odd directions grow black cells from step 0 to
	 * 10, and even directions shrink them from 10 to 0.
	 */
	public static boolean fading;
	public static boolean wipeDone;
	public static int wipeDir;
	public static int wipeStep;
	public static int extraA;
	public static int extraB;
	public static int extraC;
	public static int extraD;
	/**
	 * Camera over the map pixels, and the object it follows.
	 */
	public static Camera camera;
	public static Cache stage;
	public static boolean cameraMoved;
	public static int sceneId;
	/**
	 * Values read back by loadGame; a position of -1 means no saved position is pending.
	 */
	public static int savedX;
	public static int savedY;
	public static int savedDirection;
	public static int savedExp;
	public static int savedMaxHp;
	public static int savedMaxMp;
	public static int savedHp;
	public static int savedMp;
	public static short savedDefense;
	public static short savedAttack;
	public static int savedMoney;
	public static int savedWeaponDurability;
	/**
	 * Shifts converting pixels to tile cells in drawMap and drawLayer; 4 means 16-pixel tiles, so
	 * the main layer's tile size must match them.
	 */
	public static int tileShiftX;
	public static int tileShiftY;
	/**
	 * When set, the main layer is drawn into a wrapping off-screen image that is patched as the
	 * camera scrolls, instead of being redrawn tile by tile each frame.
	 */
	public static boolean useBuffer;
	/**
	 * Tile cells indexed [layer][row][col]; for layer 0 the low 12 bits hold the tile number plus
	 * one (0 is empty) and the top 4 bits hold the draw transform.
	 */
	public static short[][][] layers;
	public static Image[] tileImages;
	/**
	 * Number of tiles per row in each tileset image, used to turn a tile number into a source
	 * position.
	 */
	public static byte[] tileCols;
	/**
	 * Forces drawMap to redraw the whole visible range into the buffer instead of only the newly
	 * exposed strips.
	 */
	public static boolean mapDirty;
	/**
	 * True when the last layer's flag byte is 1; it switches to 8-pixel tile rows, overlap-based
	 * sprite sorting, an inset camera and no status bars.
	 */
	public static boolean compactMap;
	public static int layerCount;
	public static short[] layerRows;
	public static short[] layerCols;
	public static byte[] tileW;
	public static byte[] tileH;
	public static byte[] layerFlags;
	public static Image buffer;
	public static Graphics bufferGraphics;
	public static Sprite bufferSprite;
	public static int bufferW;
	public static int bufferH;
	public static int rowsMain;
	public static int colsMain;
	public static int tileWMain;
	public static int tileHMain;
	public static int mapPxW;
	public static int mapPxH;
	public static int bufferRows;
	public static int bufferCols;
	/**
	 * Tile column and row range currently painted into the buffer; drawMap compares the new range
	 * with it to find which strips to paint.
	 */
	public static int cacheX0;
	public static int cacheX1;
	public static int cacheY0;
	public static int cacheY1;
	/**
	 * Geometry of layer 2, used by tileAt and isoCell for that layer's lookups.
	 */
	public static int layer2Rows;
	public static int layer2Cols;
	public static int layer2TileW;
	public static int layer2TileH;
	public static int layer2Area;
	/**
	 * Save prompt state: saveState 0 is saving, 1 is asking for confirmation and 2 is done;
	 * canOpen is cleared while the prompt runs so gameplay ticks pause.
	 */
	public static int saveTicks;
	public static boolean canOpen;
	public static int saveState;
	/**
	 * Lazily loaded images indexed like ImageTable.names; see hudImage and releaseHud.
	 */
	public static final Image[] hudImages;
	public static long frameMs;
	/**
	 * Written by hideNotify and showNotify and read by both the frame thread and the fade thread;
	 * while set, neither advances.
	 */
	public static volatile boolean paused;
	/**
	 * Entry table of the file last opened with openStreamAt; closeStream drops it, so tableSize
	 * must be called before the stream is closed.
	 */
	public static byte[] tableData;
	public static int tableCount;
	/**
	 * Counts frames in which the hint text was drawn; it stops showing after 40.
	 */
	public static byte blinkTicks;
	public static boolean hintA;
	public static boolean hintB;
	public static boolean hintC;
	public static final int[] bitShifts;
	/**
	 * Ownership flags set by onSmsDone and read by refreshItemLabels to reapply item effects and
	 * labels.
	 */
	public static boolean ownedB;
	public static boolean ownedC;
	public static boolean ownedD;
	public static boolean ownedE;
	public static boolean ownedBundle;

	/**
	 * Returns the canvas held by Main, giving the static helpers access to this instance's screen
	 * state.
	 */
	public static MainCanvas instance() {
		return Main.canvas;
	}

	public MainCanvas(Main main) {
		// The SMS canvas and Main's hook are set up before anything else uses them. The frame
		// thread starts before the first open(); until then screen is 0, which no dispatcher case
		// matches.
		super(6, 7);
		byte[] steps = {-4, 4, -2, 2, -1, 1};
		smsCanvas = new SmsCanvas(main, this, "ACT_SMS", 128, 160);
		Main.onCanvasCreated();
		mainApp = main;
		smsCanvas.setFullScreenMode(true);
		setFullScreenMode(true);
		setKeyRepeat(false);
		resetFlags();
		new Thread(this).start();
		// Flags 4 run the logo's enter hook without animation, so progress jumps straight to
		// fadeMax and the logo appears on the next update.
		open(1, 4, null);
	}

	/**
	 * Queues a switch to screen target; the screen field itself changes later in finishFade.
	 * startFade runs first so transitioning blocks input and updates while the hooks load data on
	 * the calling thread. For example, open(10, 15, null) animates the bar, runs the current
	 * screen's leave hook and then enterGame. The args array is not read here.
	 */
	public final void open(int target, int flags, Object[] args) {
		clearKeys();
		transition = flags;
		nextScreen = target;
		prevScreen = screen;
		animated = ((flags & 0x1) != 0);
		startFade();
		if ((flags & 0x2) != 0) {
			runLeave(prevScreen);
		}
		if ((flags & 0x4) != 0) {
			runEnter();
		}
		// Without animation no fade thread runs, so the bar is filled at once and finishFade can
		// commit on the next update.
		if (!animated) {
			progress = fadeMax;
		}
		// Set last, so the fade thread keeps its slow speed while the enter hook is still loading.
		ready = true;
	}

	/**
	 * Exceptions from a hook are printed and swallowed, so open() still sets ready and the
	 * transition completes even if loading failed.
	 */
	private void runEnter() {
		try {
			switch (nextScreen) {
				case 1:
					enterLogo();
					break;
				case 4:
					enterMenu();
					break;
				case 5:
					enterAbout();
					break;
				case 6:
					enterHelp();
					break;
				case 10:
					enterGame();
					break;
				case 20:
					openMenu();
					break;
				case 33:
					resetSave();
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Screens 20, 33 and 34 have no leave hook; for example, returning to the title from the
	 * in-game menu calls leaveGame explicitly.
	 */
	private void runLeave(int target) {
		switch (target) {
			case 1:
				leaveLogo();
				break;
			case 4:
				leaveMenu();
				break;
			case 5:
				leaveAbout();
				break;
			case 6:
				leaveHelp();
				break;
			case 10:
				leaveGame();
				break;
		}
		System.gc();
	}

	/**
	 * The checks run in priority order: pause input comes first so resume works at any time, then
	 * transitions block input, then a modal toast, the text panel, a running wipe and a dialog
	 * each take input before the screen does.
	 */
	private void handleInput() {
		updateKeys();
		if (pauseOpen) {
			pauseInput();
			return;
		}
		if (transitioning) {
			return;
		}
		if ((toastActive) && (toastWaitKey)) {
			toastInput();
			return;
		}
		if (textOpen) {
			textInput();
			return;
		}
		if (fading) {
			return;
		}
		if (dialogActive) {
			dialogInput();
			return;
		}
		switch (screen) {
			case 1:
				break;
			case 4:
				menuInput();
				break;
			case 5:
				aboutInput();
				break;
			case 6:
				helpInput();
				break;
			case 10:
				gameInput();
				break;
			case 20:
				mainMenuInput();
				break;
			case 33:
				saveInput();
				break;
			case 34:
				overlayInput();
		}
	}

	/**
	 * Follows the same priority as handleInput, except that while SmsCanvas.isBusy() reports true
	 * nothing updates at all. A transition's final update commits the new screen and immediately
	 * runs that screen's first update.
	 */
	private void updateFrame() {
		if (SmsCanvas.isBusy()) {
			return;
		}
		if (pauseOpen) {
			return;
		}
		if (transitioning) {
			finishFade();
			return;
		}
		if (fading) {
			updateWipe();
			return;
		}
		if ((toastActive) && (toastWaitKey)) {
			toastTick();
			return;
		}
		if (dialogActive) {
			dialogTick();
			return;
		}
		switch (screen) {
			case 1:
				logoTick();
				break;
			case 5:
				aboutTick();
				break;
			case 6:
				helpTick();
				break;
			case 10:
				// Gameplay only advances when no wipe runs, no save prompt holds it, no text panel
				// is open and no dialog is shown; otherwise the method returns before the timed
				// toast tick below.
				if ((wipeDone) && (canOpen) && (interactive) && (dialogIdle) && (!dialogActive)) {
					gameTick();
					break;
				}
				return;
			case 33:
				saveTick();
		}
		if ((toastActive) && (!toastWaitKey)) {
			toastTick();
		}
	}

	/**
	 * The clip is reset to the full 128x160 screen every frame because drawMap and other helpers
	 * may narrow it.
	 */
	public final void drawFrame(Sprite sprite, Graphics graphics) {
		graphics.setFont(font);
		graphics.setClip(0, 0, 128, 160);
		if (pauseOpen) {
			drawPaused(sprite, graphics);
			return;
		}
		if (transitioning) {
			// During a transition only the loading bar is drawn, and only when animated; otherwise
			// the previous frame stays on screen.
			if (animated) {
				drawLoading(graphics);
			}
			return;
		}
		if ((toastActive) && (toastWaitKey)) {
			drawToast(sprite, graphics);
			return;
		}
		switch (screen) {
			case 1:
				drawLogo(graphics);
				break;
			case 4:
				drawMenu(sprite, graphics);
				break;
			case 5:
				drawAbout(sprite, graphics);
				break;
			case 6:
				drawHelp(sprite, graphics);
				break;
			case 10:
				drawGame(sprite, graphics);
				break;
			case 20:
				drawMainMenu(sprite, graphics);
				break;
			case 33:
				drawSavePrompt(sprite, graphics);
				break;
			case 34:
				drawOverlay(sprite, graphics);
		}
		// The in-game menu draws the game under itself and skips the wipe, dialog, toast and text
		// layers.
		if (screen != 20) {
			drawWipe(graphics);
			if (dialogActive) {
				drawDialog(sprite, graphics);
			}
			if ((toastActive) && (!toastWaitKey)) {
				drawToast(sprite, graphics);
			}
			drawText(sprite, graphics);
		}
	}

	/**
	 * Starts the loading bar. If animated, a thread adds speed to progress each step and repaints
	 * in between; once ready is set the speed rises by 4 per step up to 8. For example, a bar at
	 * 40 after loading goes 45, 53, 61, 69, 77, 80.
	 */
	private void startFade() {
		ready = false;
		transitioning = true;
		progress = 0;
		speed = 1;
		if (animated) {
			new Thread() {
				public final void run() {
					while (progress != fadeMax) {
						if (!paused) {
							progress += speed;
							frames += 1;
							// If a later open() turns animation off while this thread still runs,
							// the bar jumps straight to the end.
							if (ready) {
								if (animated) {
									speed += 4;
									if (speed > 8) {
										speed = 8;
									}
								} else {
									progress = fadeMax;
								}
							}
							if (progress > fadeMax) {
								progress = fadeMax;
							}
							try {
								if (animated) {
									repaint();
									serviceRepaints();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Commits the queued screen only when loading is done and the bar is full, then runs that
	 * screen's first update in the same frame.
	 */
	private void finishFade() {
		if ((ready) && (progress >= fadeMax)) {
			frames = 0;
			transitioning = false;
			screen = nextScreen;
			progress = fadeMax;
			updateFrame();
		}
	}

	private void drawLoading(Graphics graphics) {
		clearScreen(graphics, 0);
		graphics.setColor(52224);
		// The bar fills 100 pixels in proportion to progress; for example, progress 40 of 80 gives
		// 50 pixels.
		graphics.fillRect(14, barY, progress * 100 / fadeMax, 10);
		graphics.setColor(16777215);
		graphics.drawRect(14, barY, 100, 10);
	}

	private void enterLogo() {
		loadImages(logoImages);
		timer = 0;
	}

	private static void leaveLogo() {
		unloadImages(logoImages);
	}

	/**
	 * At 50 ms per frame the logo lasts about 4.5 seconds; flags 7 animate the change and run both
	 * the logo's leave hook and the title's enter hook.
	 */
	private void logoTick() {
		timer += 1;
		if (timer > 90) {
			open(4, 7, null);
		}
	}

	/**
	 * Shows the three logo images in turn, 30 ticks each, centred on the screen.
	 */
	private void drawLogo(Graphics graphics) {
		clearScreen(graphics, 16777215);
		if (timer < 30) {
			graphics.drawImage(hudImage(3), 64, 80, Graphics.VCENTER | Graphics.HCENTER);
			return;
		}
		if (timer < 60) {
			graphics.drawImage(hudImage(6), 64, 80, Graphics.VCENTER | Graphics.HCENTER);
			return;
		}
		graphics.drawImage(hudImage(1), 64, 80, Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * Returning to the title clears any pending position and story flags, so a game started from
	 * here begins at scene 0 unless a save is loaded.
	 */
	private void enterMenu() {
		savedDirection = -1;
		savedX = -1;
		savedY = -1;
		sceneId = 0;
		resetFlags();
		menuIndex = 0;
		loadImages(menuImages);
	}

	private static void leaveMenu() {
		unloadImages(menuImages);
	}

	private void drawMenu(Sprite sprite, Graphics graphics) {
		clearScreen(graphics, 0);
		graphics.setColor(16711680);
		graphics.drawString("\u4e09\u56fd\u5fd7\u5468\u90ce\u4f20", 64, 0, Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(16244278);
		// Only the selected entry is drawn, two line heights above the bottom edge.
		graphics.drawString(menuItems[menuIndex], 64, 160 - height * 2, Graphics.TOP | Graphics.HCENTER);
		drawLeftButton(sprite);
		drawHintText(sprite, graphics);
	}

	/**
	 * Up is checked on its own, while down and confirm form one chain, so pressing down in the
	 * same frame as confirm skips the confirm.
	 */
	private void menuInput() {
		if ((wasPressed(BIT_UP)) && (menuIndex > 0)) {
			menuIndex -= 1;
		}
		if (wasPressed(BIT_DOWN)) {
			if (menuIndex + 1 < menuItems.length) {
				menuIndex += 1;
			}
		} else if (wasPressed(BIT_FIRE | BIT_SOFT_LEFT)) {
			switch (menuIndex) {
				case 0:
					progressFlags[0] = 1;
					newGameRequested = true;
					open(10, 15, null);
					break;
				case 1:
					// Without a save the game still opens, starting from the scene and flags that
					// enterMenu reset.
					if (hasSave()) {
						loadRequested = true;
					}
					open(10, 15, null);
					break;
				case 2:
					open(6, 4, null);
					break;
				case 3:
					open(5, 4, null);
					break;
				case 4:
					// The run loop sees this flag on its next pass and quits the application.
					exitRequested = true;
			}
		}
	}

	/**
	 * The caret separates lines for TextWrapper; the text is shown as a dialog and the screen
	 * returns to the title once the dialog has closed.
	 */
	private static void enterAbout() {
		String str = new StringBuffer().append("\u5173\u4e8e^").append("\u6e38\u620f\u540d\u79f0\uff1a^\u4e09\u56fd\u5fd7\u5468\u90ce\u4f20^\u53d1\u884c\u5546\uff1a^\u661f\u6cb3\u4e92\u52a8^\u63d0\u4f9b\u5546\uff1a^\u84dd\u5c71\u8f6f\u4ef6^\u5ba2\u670d\u7535\u8bdd\uff1a^000-00000000^\u5ba2\u670d\u4fe1\u7bb1\uff1a^help@publisher.example^\u516c\u53f8\u7f51\u7ad9\uff1a^www.publisher.example^").toString();
		showDialog(str, false, false, null);
	}

	private static void leaveAbout() {
		closeDialog();
		System.gc();
	}

	private void aboutInput() {
		// Not reached while the dialog is open, because handleInput sends input to dialogInput
		// first; the same key there closes the dialog, and aboutTick then leaves.
		if (wasPressed(BIT_SOFT_RIGHT)) {
			open(4, 2, null);
		}
	}

	private void aboutTick() {
		if (!dialogActive) {
			open(4, 2, null);
		}
	}

	/**
	 * The dialog is drawn here on a black background, and the right soft-key image marks the back
	 * key.
	 */
	private void drawAbout(Sprite sprite, Graphics graphics) {
		if (SmsCanvas.isBusy()) {
			return;
		}
		clearScreen(graphics, 0);
		drawDialog(sprite, graphics);
		drawRightButton(sprite);
	}

	/**
	 * The help dialog is left when it closes; helpTick picks the return screen.
	 */
	private static void enterHelp() {
		showDialog("-\u5e2e\u52a9-^\u6e38\u620f\u65e0\u58f0\u97f3^-\u6e38\u620f\u4e2d-^\u9ec4\u8272\u69fd\u4ee3\u8868\u62fe\u53d6\u7684\u6b66\u5668\u6301\u4e45\u5ea6^\u65b9\u5411\u952e\u62162.4.6.8\u952e:\u63a7\u5236\u4eba\u7269\u79fb\u52a8^\u786e\u8ba4\u952e.5\u952e:\u653b\u51fb^3\u952e:\u6280\u80fd\u952e^\u5de6\u8f6f\u952e:\u83dc\u5355,\u53f3\u8f6f\u952e:\u6682\u505c^^-\u83dc\u5355\u754c\u9762-^\u65b9\u5411\u952e\u62162.4.6.8\u952e:\u9009\u62e9\u9009\u9879^\u786e\u8ba4\u952e.5\u952e:\u786e\u8ba4^\u5de6\u8f6f\u952e:\u786e\u8ba4,\u53f3\u8f6f\u952e:\u8fd4\u56de", false, false, null);
	}

	private static void leaveHelp() {
		closeDialog();
		System.gc();
	}

	/**
	 * The return target follows the screen that opened help: the title (4) or the in-game menu
	 * (20).
	 */
	private void helpInput() {
		if (prevScreen == 4) {
			if (wasPressed(BIT_SOFT_RIGHT)) {
				open(4, 2, null);
			}
		} else if ((prevScreen == 20) &&
				(wasPressed(BIT_SOFT_RIGHT))) {
			open(20, 2, null);
		}
	}

	private void helpTick() {
		if (!dialogActive) {
			if (prevScreen == 4) {
				open(4, 2, null);
			} else if (prevScreen == 20) {
				open(20, 2, null);
			}
		}
	}

	private void drawHelp(Sprite sprite, Graphics graphics) {
		clearScreen(graphics, 0);
		drawRightButton(sprite);
	}

	/**
	 * Any confirm or soft key leaves the overlay for the title with a full transition, including
	 * enter hooks.
	 */
	private void overlayInput() {
		if (wasPressed(BIT_FIRE | BIT_SOFT_LEFT | BIT_SOFT_RIGHT)) {
			open(4, 15, null);
		}
	}

	private void drawOverlay(Sprite sprite, Graphics graphics) {
		clearScreen(graphics, 0);
		drawRightButton(sprite);
	}

	/**
	 * Builds a playable scene. Load or new-game flags pick sceneId and the saved values first. The
	 * scene, groups and animations are then parsed, after which the layers are loaded and
	 * initLayers sets the map size the camera needs. Scene objects fill pool slots in order, and a
	 * first gameTick sorts and positions everything before drawing. The sleepMs calls yield on the
	 * loading thread so the fade thread can animate the bar.
	 */
	private void enterGame() {
		wipeDone = true;
		canOpen = true;
		interactive = true;
		dialogIdle = true;
		menuBlocked = false;
		pendingStage = null;
		fading = false;
		wipeDir = 1;
		wipeStep = 0;
		textOpen = false;
		menuOpen = false;
		flagO = false;
		flagP = false;
		menuBlocked = false;
		canOpen = true;
		if (loadRequested) {
			loadGame();
		}
		if (newGameRequested) {
			savedDirection = -1;
			savedX = -1;
			savedY = -1;
			sceneId = 0;
			resetFlags();
		}
		// Yields for 400 ms before loading starts.
		sleepMs(400);
		createSprites();
		loadScene(sceneId);
		parseScene();
		parseGroups();
		for (int i = 0; i < pointIds.length; i++) {
			loadAnim(pointIds[i]);
		}
		sleepMs(50);
		loadLayers(0, sceneId);
		initLayers();
		for (int i = 0; i < pointIds.length; i++) {
			// Runs again now that tile data is loaded, re-linking images for any sprite that uses
			// these animations.
			loadAnimImages(pointIds[i]);
		}
		sleepMs(50);
		buildCamera();
		// parseScene set spriteCount to objectCount; it is rebuilt here one slot at a time as each
		// object is loaded and activated.
		visibleCount = 0;
		spriteCount = 0;
		for (int i = 0; i < objectCount; i++) {
			sprites[i].loadObject(i);
			sprites[i].activate();
			addVisible(i);
			spriteCount += 1;
		}
		// Snaps the camera onto the player with no easing so the first frame does not scroll in.
		setStage(Cache.player);
		camera.followX(stage.x, 0, 0, true);
		camera.followY(stage.y, 0, 0, true);
		cameraMoved = camera.update();
		if (!compactMap) {
			loadAnim(Cache.SKILL_ANIM);
		}
		// Run once so the first drawn frame already has sorted sprites and a settled camera; the
		// request flags are cleared only after loading, because enterGame reads them above.
		gameTick();
		newGameRequested = false;
		loadRequested = false;
	}

	/**
	 * Frees all scene data. clearLayers also drops tileImages, which makes loadTileImages reload
	 * them for the next scene, since it only loads when the array is null.
	 */
	private static void leaveGame() {
		clearScene();
		clearGroups();
		clearAnims();
		clearSpriteCounts();
		clearStage();
		clearMap();
		clearLayers();
		System.gc();
	}

	/**
	 * Spawned sprites are moved into the live range, all live sprites update, sprites flagged 64
	 * are removed, and then the draw list is sorted and the camera eased toward its target.
	 */
	private void gameTick() {
		if (overlayPending) {
			instance().open(34, 15, null);
			overlayPending = false;
		}
		if (newSpriteCount > 0) {
			// spawnSprite fills slots downward from the top, so each one is swapped to the first
			// slot past the live range. For example, with 240 slots, 10 live sprites and two
			// spawns, freeIndex is 238: the second spawn moves to slot 10 and the first to slot
			// 11, and spriteCount becomes 12.
			for (int i = 0; i < newSpriteCount; i++) {
				int j = i + spriteCount;
				swapSprites(sprites, j, freeIndex);
				sprites[j].index = j;
				sprites[freeIndex].reset();
				addVisible(j);
				freeIndex += 1;
			}
			spriteCount += newSpriteCount;
			newSpriteCount = 0;
		}
		for (int i = 0; i < spriteCount; i++) {
			sprites[i].update();
		}
		for (int i = 0; i < spriteCount; i++) {
			Cache sprite = sprites[i];
			if (sprite.hasFlag(64)) {
				removeSprite(sprite.index);
			}
		}
		sortSprites(visibleSprites, visibleCount);
		if (pendingStage != null) {
			camera.followX(pendingStage.x, pendingStage.lookX, pendingStage.lookSpeedX, false);
			camera.followY(pendingStage.viewY, pendingStage.lookY, pendingStage.lookSpeedY, false);
		} else {
			camera.followX(stage.x, stage.lookX, stage.lookSpeedX, false);
			camera.followY(stage.viewY, stage.lookY, stage.lookSpeedY, false);
		}
		cameraMoved = camera.update();
	}

	/**
	 * Sprites are hidden while a dialog is shown, and drawMap also returns early then.
	 */
	private void drawGame(Sprite sprite, Graphics graphics) {
		drawMap(sprite, graphics);
		if (!dialogActive) {
			for (int i = 0; i < visibleCount; i++) {
				visibleSprites[i].draw(sprite, graphics);
			}
		}
		if (!compactMap) {
			drawStatusBars(graphics);
		}
	}

	private void gameInput() {
		if ((fading) || (menuOpen) || (dialogActive) || (pauseOpen) || (toastActive)) {
			return;
		}
		// The left soft key opens the in-game menu without unloading the scene; the right soft key
		// pauses unless menuBlocked is set.
		if (wasPressed(BIT_SOFT_LEFT)) {
			openMenuAction();
			clearKeys();
			return;
		}
		if (!menuBlocked) {
			if (wasPressed(BIT_SOFT_RIGHT)) {
				pauseGame();
				clearKeys();
			}
		}
	}

	/**
	 * The bars are scaled to fixed widths: HP out of maxHp over 60 px, MP over 40 px, and
	 * durability out of 20 over 20 px. For example, 30 of 120 HP fills 15 px.
	 */
	private static void drawStatusBars(Graphics graphics) {
		graphics.setColor(255, 0, 0);
		graphics.fillRect(0, 5, 60 * Cache.player.hp / Cache.player.maxHp, 10);
		graphics.setColor(13421772);
		graphics.drawRect(0, 5, 60, 10);
		graphics.setColor(0, 255, 255);
		graphics.fillRect(0, 20, 40 * Cache.player.mp / Cache.player.maxMp, 10);
		graphics.setColor(13421772);
		graphics.drawRect(0, 20, 40, 10);
		graphics.setColor(255, 255, 0);
		graphics.fillRect(0, 35, 20 * Cache.player.weaponDurability / 20, 10);
		graphics.setColor(13421772);
		graphics.drawRect(0, 35, 20, 10);
	}

	/**
	 * Wraps the text to the 128-pixel screen width at each caret and places it just below the
	 * bottom edge (y 160), from where dialogTick scrolls it up.
	 */
	public static void showDialog(String text, boolean blackBackground, boolean autoClose, Image image) {
		dialogLines = TextWrapper.wrap(text, font, 128, '^');
		dialogHeight = dialogLines.length * height;
		dialogY = 160;
		dialogIdle = false;
		dialogActive = true;
		dialogTicks = 0;
		dialogBlackBg = blackBackground;
		dialogImage = image;
		dialogAutoClose = autoClose;
	}

	/**
	 * Moves the text up 2 pixels per tick until its bottom is above y 112, then undoes each
	 * further move. For example, three 14-pixel lines settle at y 70. An auto-closing dialog
	 * closes on the 42nd tick after it settles, because the post-increment compares the old count.
	 */
	private static void dialogTick() {
		dialogY -= 2;
		if (dialogY + dialogHeight < 112) {
			dialogY += 2;
			if ((dialogAutoClose) && (dialogTicks++ > 40)) {
				dialogIdle = true;
				closeDialog();
			}
		}
	}

	/**
	 * Drops the dialog image from the HUD cache if it came from there; with returnToMenu set, it
	 * also queues the title and a reverse wipe.
	 */
	private static void closeDialog() {
		dialogActive = false;
		dialogLines = null;
		dialogIdle = true;
		releaseHud(dialogImage);
		dialogImage = null;
		if (instance().returnToMenu) {
			instance().open(4, 15, null);
			instance().returnToMenu = false;
			resetWipe();
		}
	}

	private static void drawDialog(Sprite sprite, Graphics graphics) {
		if (dialogBlackBg) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
		}
		if (dialogImage != null) {
			sprite.drawImage(dialogImage, 64, 80, 0, Graphics.VCENTER | Graphics.HCENTER);
		}
		// Each line is drawn twice, a dark copy one pixel down and right first, to give the white
		// text a shadow.
		for (int i = 0; i < dialogLines.length; i++) {
			graphics.setColor(3355443);
			graphics.drawString(dialogLines[i], 65, i * height + dialogY + 1, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(16777215);
			graphics.drawString(dialogLines[i], 64, i * height + dialogY, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private static void drawBoxedText(Sprite sprite, Graphics graphics, String text, int color) {
		int w = font.stringWidth(text) + 4;
		int h = height + 4;
		// Subtraction binds tighter than the shift, so these centre the box: a 48-pixel string
		// gives a 52-pixel box at x 38.
		int x = 128 - (font.stringWidth(text) + 4) >> 1;
		int y = 160 - (height + 4) >> 1;
		fillPanel(graphics, x, y, w, h);
		graphics.setColor(color);
		graphics.drawString(text, x + 2, y + 2, 0);
	}

	private static void dialogInput() {
		if (wasPressed(BIT_SOFT_RIGHT)) {
			clearKeys();
			closeDialog();
		}
	}

	/**
	 * A dark box with lighter top and left edges; the right and bottom edges are not drawn.
	 */
	private static void fillPanel(Graphics graphics, int x, int y, int w, int h) {
		graphics.setColor(1118992);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(6381914);
		graphics.drawLine(x, y, x + w, y);
		graphics.setColor(4144956);
		graphics.drawLine(x, y, x, y + h);
	}

	private void clearToast() {
		toast = null;
	}

	private void dismissToast() {
		toastActive = false;
		clearToast();
	}

	/**
	 * Only timed toasts count down; they close after 31 ticks, while untimed ones wait for a key.
	 */
	private void toastTick() {
		if (!toastTimed) {
			return;
		}
		toastTicks += 1;
		if (toastTicks > 30) {
			dismissToast();
		}
	}

	/**
	 * Only an untimed modal toast can be dismissed by a key.
	 */
	private void toastInput() {
		if (!toastWaitKey) {
			return;
		}
		if (toastTimed) {
			return;
		}
		if (wasPressed(BIT_FIRE | BIT_SOFT_LEFT | BIT_SOFT_RIGHT)) {
			dismissToast();
			clearKeys();
		}
	}

	private void drawToast(Sprite sprite, Graphics graphics) {
		if (!toastActive) {
			return;
		}
		int w = font.stringWidth(toast) + 4;
		int h = height + 4;
		graphics.setColor(1118992);
		graphics.fillRect(toastX, toastY, w, h);
		graphics.setColor(16777215);
		graphics.drawRect(toastX, toastY, w, h);
		graphics.setColor(16777215);
		graphics.drawString(toast, toastX + 2, toastY + 2, 0);
		if (toastWaitKey) {
			drawLeftButton(sprite);
			drawRightButton(sprite);
		}
	}

	/**
	 * Enter hook of screen 20; the scene stays loaded underneath because openMenuAction passes no
	 * leave flag.
	 */
	private static void openMenu() {
		menuOpen = true;
		menuCursor = 0;
	}

	private void openMenuAction() {
		if (SmsCanvas.isBusy()) {
			return;
		}
		clearKeys();
		// Flags 4 run only openMenu, with no leave hook and no animation, so the game data stays
		// in memory.
		open(20, 4, null);
	}

	private void closeMenu() {
		menuOpen = false;
		// Flags 0 return to the game screen without running enterGame, so the scene is not
		// reloaded.
		open(10, 0, null);
	}

	private void drawMainMenu(Sprite sprite, Graphics graphics) {
		drawGame(sprite, graphics);
		graphics.setColor(13027014);
		graphics.fillRect(menuX, menuY, menuWidth, menuHeight);
		graphics.setColor(0);
		graphics.fillRect(menuX + 1, menuY + 1, menuWidth - 2, menuHeight - 2);
		for (int i = 0; i < menuLabels.length; i++) {
			if (i == menuCursor) {
				graphics.setColor(14335377);
			} else {
				graphics.setColor(9026249);
			}
			graphics.drawString(menuLabels[i], labelX, labelY + i * rowHeight, 0);
		}
		drawLeftButton(sprite);
		drawBottomButton(sprite);
	}

	private void mainMenuInput() {
		if (wasPressed(BIT_UP)) {
			if (menuCursor > 0) {
				menuCursor -= 1;
			}
		} else if (wasPressed(BIT_DOWN)) {
			if (menuCursor + 1 < menuLabels.length) {
				menuCursor += 1;
			}
		} else if (wasPressed(BIT_FIRE | BIT_SOFT_LEFT)) {
			switch (menuCursor) {
				case 0:
					closeMenu();
					break;
				case 1:
					// Help decides where to return from prevScreen, which is 20 here; the Integer
					// argument is not read by open().
					open(6, 4, new Integer[]{new Integer(20)});
					break;
				case 2:
					// closeMenu queues screen 10, but the following open() overrides nextScreen
					// with the title; leaveGame is called directly because screen 20 has no leave
					// hook.
					closeMenu();
					leaveGame();
					open(4, 15, null);
					break;
				case 3:
					exitRequested = true;
			}
		} else if (wasPressed(BIT_SOFT_RIGHT)) {
			closeMenu();
		}
	}

	private void pauseGame() {
		pauseOpen = true;
		clearKeys();
	}

	private void resumeGame() {
		pauseOpen = false;
		clearKeys();
	}

	private void drawPaused(Sprite sprite, Graphics graphics) {
		clearScreen(graphics, 0);
		graphics.setColor(255, 255, 255);
		graphics.drawString("\u6682\u505c\u4e2d", 65, 81, Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(16777215);
		graphics.drawString("\u6682\u505c\u4e2d", 64, 80, Graphics.TOP | Graphics.HCENTER);
		drawRightButton(sprite);
	}

	private void pauseInput() {
		if (wasPressed(BIT_SOFT_RIGHT)) {
			resumeGame();
		}
	}

	private static void resetFlags() {
		progressFlags[0] = 1;
		progressFlags[1] = 1;
		progressFlags[2] = 0;
		progressFlags[3] = 0;
		for (int i = 4; i < progressFlags.length; i++) {
			progressFlags[i] = 0;
		}
	}

	/**
	 * /s.bin holds a 2-byte count followed by UTF strings; to reach entry index, every earlier
	 * string is read and discarded. On any failure the initial empty value is returned.
	 */
	public static String readString(int index) {
		String str = "";
		try {
			DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));
			stream.readUnsignedShort();
			for (int i = 0; i < index; i++) {
				stream.readUTF();
			}
			str = stream.readUTF();
			closeStream(stream);
		} catch (Exception e) {
			Logger.log(e, "s");
		}
		return str;
	}

	private static void loadScene(int index) {
		try {
			DataInputStream stream = openStreamAt("/c.bin", index);
			// tableSize reads the entry table that openStreamAt just loaded, so it must run before
			// closeStream clears it.
			int size = tableSize(index);
			sceneData = new byte[size];
			stream.readFully(sceneData, 0, size);
			closeStream(stream);
		} catch (Exception e) {
			Logger.log(e, "scene");
		}
	}

	/**
	 * Scene layout: a header count byte and that many bytes, a 2-byte point count with 2-byte ids,
	 * then a 2-byte object count and the object records. Each record starts with a 2-byte length,
	 * and the record occupies that length plus 6 bytes; for example, a length of 20 spans 26
	 * bytes. The id sits at offset 4, and the four 16-bit values at offsets 14 to 21.
	 */
	private static void parseScene() {
		int pos = 0;
		sceneHeaderCount = readByte(sceneData, 0);
		pos++;
		sceneBytes = new byte[sceneHeaderCount];
		for (int j = 0; j < sceneHeaderCount; j++) {
			sceneBytes[j] = readByte(sceneData, pos);
			pos++;
		}
		pointCount = readInt(sceneData, pos, 2);
		pos += 2;
		pointIds = new short[pointCount];
		for (int j = 0; j < pointCount; j++) {
			pointIds[j] = (short) readInt(sceneData, pos, 2);
			pos += 2;
		}
		objectCount = readInt(sceneData, pos, 2);
		pos += 2;
		objectOffsets = new int[objectCount];
		objectSlots = new short[objectCount * 4];
		objectIds = new int[objectCount];
		for (int j = 0; j < objectCount; j++) {
			objectOffsets[j] = pos;
			objectIds[j] = readInt(sceneData, pos + 4, 4);
			objectSlots[(j * 4)] = (short) readInt(sceneData, pos + 14, 2);
			objectSlots[(j * 4 + 1)] = (short) readInt(sceneData, pos + 16, 2);
			objectSlots[(j * 4 + 2)] = (short) readInt(sceneData, pos + 18, 2);
			objectSlots[(j * 4 + 3)] = (short) readInt(sceneData, pos + 20, 2);
			pos += 6 + readInt(sceneData, pos, 2);
		}
		dataEnd = pos;
		spriteCount = objectCount;
	}

	private static void clearScene() {
		sceneHeaderCount = 0;
		sceneBytes = null;
		objectCount = 0;
		pointCount = 0;
		pointIds = null;
		objectIds = null;
		objectOffsets = null;
		objectSlots = null;
	}

	private static void clearGroups() {
		groupCount = 0;
		groupIds = null;
		groupSizes = null;
		groupTiles = null;
		groupData = null;
	}

	/**
	 * The group section follows the objects: a count byte, then per group a 2-byte id and an entry
	 * count, each entry being a 2-byte tile, a count n and n*10 bytes. For example, n 3 copies 30
	 * bytes.
	 */
	private static void parseGroups() {
		int pos = dataEnd;
		groupCount = readByte(sceneData, pos);
		if (groupCount == 0) {
			return;
		}
		pos++;
		groupIds = new short[groupCount];
		groupSizes = new short[groupCount];
		groupTiles = new short[groupCount][];
		groupData = new byte[groupCount][][];
		for (int j = 0; j < groupCount; j++) {
			groupIds[j] = readShort(sceneData, pos);
			pos += 2;
			byte count = readByte(sceneData, pos);
			pos++;
			groupSizes[j] = count;
			groupTiles[j] = new short[count];
			groupData[j] = new byte[count][];
			for (int k = 0; k < count; k++) {
				groupTiles[j][k] = readShort(sceneData, pos);
				pos += 2;
				byte n = readByte(sceneData, pos);
				pos += 1;
				groupData[j][k] = new byte[n * 10];
				copyBytes(sceneData, pos, groupData[j][k]);
				pos += groupData[j][k].length;
			}
		}
	}

	private static void clearAnims() {
		animImages = null;
		anims = null;
		animCount = 0;
		animFlags = null;
	}

	/**
	 * The first call reads the entry count from /a.bin and sizes the caches; after that each entry
	 * is read once and kept. Images are linked on every call, and a failed load is logged and
	 * returns whatever the cache holds, possibly null.
	 */
	private static AnimData loadAnim(int index) {
		try {
			if (anims == null) {
				DataInputStream stream = openStream("/a.bin");
				animCount = stream.readShort();
				closeStream(stream);
				anims = new AnimData[animCount];
				animFlags = new int[animCount];
			}
			if (anims[index] == null) {
				DataInputStream stream = openStreamAt("/a.bin", index);
				stream.readUnsignedShort();
				AnimData anim = new AnimData();
				anim.read(stream);
				closeStream(stream);
				anims[index] = anim;
				animFlags[index] = anim.flags;
			}
			loadAnimImages(index);
		} catch (Exception e) {
			Logger.log(e, "anim");
		}
		return anims[index];
	}

	/**
	 * Animations with flag bit 0x1 have no images and are skipped. Images are shared through
	 * animImages, and each live sprite using this animation gets its own array pointing at those
	 * shared images.
	 */
	public static void loadAnimImages(int index) {
		if (animImages == null) {
			animImages = new Image[ResourceTable.animImageNames.length];
		}
		AnimData anim = anims[index];
		if ((anim.flags & 0x1) != 0) {
			return;
		}
		for (int i = 0; i < anim.imageIds.length; i++) {
			int j = anim.imageIds[i];
			try {
				if (animImages[j] == null) {
					animImages[j] = Image.createImage(new StringBuffer().append("/").append(ResourceTable.animImageNames[j]).toString());
				}
			} catch (IOException e) {
				Logger.log(e, "   error animation image");
			}
		}
		for (int i = 0; i < spriteCount; i++) {
			if ((sprites[i] != null) &&
					(sprites[i].anim != null) &&
					(sprites[i].animId == index)) {
				sprites[i].images = new Image[anim.imageIds.length];
				for (int k = 0; k < anim.imageIds.length; k++) {
					sprites[i].images[k] = animImages[anim.imageIds[k]];
				}
			}
		}
	}

	/**
	 * Keeps the pool objects for reuse but empties every slot; index -1 marks a slot as unused.
	 */
	private static void clearSpriteCounts() {
		visibleCount = 0;
		spriteCount = 0;
		for (int i = 0; i < maxSprites; i++) {
			sprites[i].reset();
			sprites[i].images = null;
			sprites[i].index = -1;
		}
	}

	/**
	 * Creates a fresh pool each time a game scene is entered; freeIndex at maxSprites means no
	 * spawned sprites are pending.
	 */
	private static void createSprites() {
		visibleCount = 0;
		spriteCount = 0;
		sprites = new Cache[maxSprites];
		visibleSprites = new Cache[maxSprites];
		for (int i = 0; i < maxSprites; i++) {
			sprites[i] = new Cache();
			sprites[i].index = -1;
		}
		freeIndex = maxSprites;
		newSpriteCount = 0;
	}

	/**
	 * The new sprite is taken from the top free slot and stays outside the live range until the
	 * next gameTick moves it in.
	 */
	public static Cache spawnSprite(int type, int param) {
		freeIndex -= 1;
		Cache sprite = sprites[freeIndex].spawn(freeIndex, type, param);
		sprites[freeIndex].activate();
		newSpriteCount += 1;
		return sprite;
	}

	private static void swapSprites(Cache[] list, int first, int second) {
		Cache tmp = list[second];
		list[second] = list[first];
		list[first] = tmp;
	}

	public static Cache spriteAt(int index) {
		return sprites[index];
	}

	/**
	 * Scene objects keep their slot so slot numbers stay aligned with the scene's object records:
	 * they are reset and flagged 28 instead. Spawned sprites are bubbled towards the end of the
	 * live range, shifting the indexes of the sprites behind them, before the count shrinks.
	 */
	private static void removeSprite(int index) {
		if (index < objectCount) {
			sprites[index].reset();
			sprites[index].index = index;
			sprites[index].setFlag(28, true);
		} else {
			for (int i = index; i < spriteCount && index < spriteCount; i++) {
				if ((sprites[i].index > -1) || (i + 1 < spriteCount)) {
					sprites[(i + 1)].index -= 1;
					sprites[i].index = -1;
					sprites[i].reset();
					Cache tmp = sprites[(i + 1)];
					sprites[(i + 1)] = sprites[i];
					sprites[i] = tmp;
				}
			}
			spriteCount -= 1;
		}
		rebuildVisible();
	}

	/**
	 * A slot is drawn only if it is in use, lacks flag 80, and has an animation without the 0x1
	 * flag.
	 */
	private static void addVisible(int index) {
		Cache sprite = sprites[index];
		if ((sprite.index > -1) &&
				(!sprite.hasFlag(80)) &&
				(sprite.anim != null) &&
				((sprite.anim.flags & 0x1) == 0)) {
			visibleSprites[visibleCount] = sprite;
			visibleCount += 1;
		}
	}

	public static void rebuildVisible() {
		visibleCount = 0;
		for (int i = 0; i < spriteCount; i++) {
			addVisible(i);
		}
	}

	/**
	 * Wraps the body to 54 pixels, the space right of the title; each wrapped line becomes one
	 * entry, shown two per page.
	 */
	public static void showText(String title, String body) {
		textOpen = true;
		interactive = false;
		pageIndex = 0;
		dialogTitle = title;
		dialogBody = TextWrapper.wrap(body, font, 54, '^');
		pageCount = dialogBody.length;
		clearKeys();
	}

	private static void drawText(Sprite sprite, Graphics graphics) {
		if (!textOpen) {
			return;
		}
		graphics.setColor(0);
		graphics.fillRect(0, panelTop, 128, panelHeight);
		graphics.setColor(13027014);
		graphics.drawRect(0, panelTop, 128, panelHeight);
		graphics.setColor(16777215);
		if (textPortrait != null) {
			sprite.drawImage(textPortrait, 5, 79, 0, 0);
		}
		// The title is centred in the left 60 pixels, and body lines for page p are entries 2p and
		// 2p+1, starting at x 64.
		graphics.drawString(dialogTitle, (60 - font.stringWidth(dialogTitle)) / 2, 138, 0);
		for (int i = 0; i < 2; i++) {
			int j = pageIndex * 2 + i;
			if (j < pageCount) {
				graphics.drawString(dialogBody[j], 64, 132 + height * i + 2, 0);
			}
		}
	}

	private static void hideText() {
		textOpen = false;
		interactive = true;
		pageIndex = 0;
		pageCount = 0;
	}

	public static void clearText() {
		hideText();
		dialogTitle = null;
		dialogBody = null;
		releaseHud(textPortrait);
		textPortrait = null;
	}

	/**
	 * The page count is the line count divided by two, rounded up; for example, 5 lines make 3
	 * pages. Confirming on the last page restores interactive but leaves textOpen set, so hiding
	 * the panel is left to hideText or clearText.
	 */
	private static void textInput() {
		if (wasPressed(BIT_FIRE)) {
			clearKeys();
			int i = pageCount % 2 == 0 ? 0 : 1;
			if (pageIndex + 1 < pageCount / 2 + i) {
				pageIndex += 1;
			} else {
				interactive = true;
			}
		}
	}

	/**
	 * With direction -1 nothing is drawn, and updateWipe takes step 0 below zero on the next tick,
	 * so the wipe ends after one tick.
	 */
	private static void resetWipe() {
		wipeDir = -1;
		wipeStep = 0;
		fading = true;
		wipeDone = false;
	}

	/**
	 * Odd directions start at step 0 and grow to a black screen; even directions start at 10 and
	 * shrink away.
	 */
	public static void startWipe(int direction) {
		wipeDir = direction;
		wipeStep = 10;
		if (direction % 2 == 1) {
			wipeStep = 0;
		}
		fading = true;
		wipeDone = false;
	}

	private static void updateWipe() {
		if (!fading) {
			return;
		}
		if (wipeDir % 2 == 1) {
			wipeStep += 1;
			if (wipeStep >= 10) {
				wipeDone = true;
				fading = false;
				wipeStep = 10;
			}
		} else {
			wipeStep -= 1;
			if (wipeStep < 0) {
				wipeDone = true;
				fading = false;
				wipeStep = 0;
			}
		}
	}

	private static void drawWipe(Graphics graphics) {
		if (wipeDir == -1) {
			return;
		}
		graphics.setColor(0);
		// The screen is cut into a 10 by 8 grid, and each cell is filled from its top-left corner
		// by a 16.16 fraction. Cells further right and down grow faster: at step 5 the scale is
		// 32768, so cell (0,0) is half filled while row 4, column 8 reaches 32768 + 2*32768*32/64
		// = 65536, which is full.
		int scale = Math.min(wipeStep * 65536 / 10, 65536);
		if (!wipeDone) {
			for (int row = 0; row < 8; row++) {
				for (int col = 0; col < 10; col++) {
					int x = col * 128 / 10;
					int y = row * 160 / 8;
					int w = (col + 1) * 128 / 10 - x;
					int h = (row + 1) * 160 / 8 - y;
					int cellScale = Math.min(scale + 2 * scale * (row * col) / 64, 65536);
					graphics.fillRect(x, y, w * cellScale / 65536, h * cellScale / 65536);
				}
			}
			return;
		}
		// After an odd-direction wipe the screen stays black; after an even one nothing is drawn.
		if (wipeDir % 2 == 1) {
			graphics.fillRect(0, 0, 128, 160);
		}
	}

	private static void buildCamera() {
		// Compact maps keep the camera 12 pixels inside the map edges and use a different last
		// pair of constructor values.
		if (compactMap) {
			camera = new Camera(0, 0, 128, 160, 64, 80);
			camera.setBounds(12, 12, mapPxW - 12, mapPxH - 12);
			return;
		}
		camera = new Camera(0, 0, 128, 160, 64, 128);
		camera.setBounds(0, 0, mapPxW, mapPxH);
	}

	/**
	 * A null target is replaced by an empty object so the camera still has something to follow;
	 * the camera snaps to it and the buffer is marked for a full redraw.
	 */
	private static void setStage(Cache target) {
		stage = target;
		if (stage == null) {
			stage = new Cache();
		}
		camera.followX(stage.x, 0, 0, true);
		camera.followY(stage.y, 0, 0, true);
		cameraMoved = camera.update();
		mapDirty = true;
	}

	private static void clearStage() {
		camera = null;
		stage = null;
	}

	private static void clearMap() {
		tileCols = null;
		layerRows = null;
		layerCols = null;
		tileW = null;
		tileH = null;
		layers = null;
	}

	private static void loadLayers(int pack, int scene) {
		try {
			// Setting sceneId here lets loadTileImages pick the tileset list of the same scene.
			sceneId = scene;
			DataInputStream stream = openStreamAt(new StringBuffer().append("/p").append(pack).append(".bin").toString(), scene);
			// Each layer has a flag byte, a short column count, a short row count, byte tile width
			// and height, and then rows*cols cells.
			layerCount = stream.readUnsignedByte();
			layerFlags = new byte[layerCount];
			layerRows = new short[layerCount];
			layerCols = new short[layerCount];
			tileW = new byte[layerCount];
			tileH = new byte[layerCount];
			layers = new short[layerCount][][];
			for (int i = 0; i < layerCount; i++) {
				layerFlags[i] = stream.readByte();
				layerCols[i] = stream.readShort();
				layerRows[i] = stream.readShort();
				tileW[i] = stream.readByte();
				tileH[i] = stream.readByte();
				layers[i] = new short[layerRows[i]][layerCols[i]];
				// the last layer is stored as bytes, the others as shorts
				if (i + 1 == layerCount) {
					for (int j = 0; j < layerRows[i]; j++) {
						for (int k = 0; k < layerCols[i]; k++) {
							layers[i][j][k] = stream.readByte();
						}
					}
				} else {
					for (int j = 0; j < layerRows[i]; j++) {
						for (int k = 0; k < layerCols[i]; k++) {
							layers[i][j][k] = stream.readShort();
						}
					}
				}
			}
			closeStream(stream);
		} catch (Exception e) {
			Logger.log(e, "plfd");
		}
	}

	/**
	 * Needs at least three layers, since layer 2 is read. The buffer is the screen size rounded up
	 * to whole tiles plus one more tile: with 16-pixel tiles, 128 gives 144 and 160 gives 176, so
	 * a scrolled view always falls on painted buffer cells.
	 */
	private static void initLayers() {
		compactMap = layerFlags[(layerCount - 1)] == 1;
		rowsMain = layerRows[0];
		colsMain = layerCols[0];
		tileWMain = tileW[0];
		tileHMain = tileH[0];
		mapPxW = colsMain * tileWMain;
		mapPxH = rowsMain * tileHMain;
		layer2Rows = layerRows[2];
		layer2Cols = layerCols[2];
		layer2TileW = tileW[2];
		layer2TileH = tileH[2];
		layer2Area = layer2Rows * layer2TileW;
		bufferW = (128 + 128 % tileWMain) / tileWMain * tileWMain + tileWMain;
		bufferH = (160 + 160 % tileHMain) / tileHMain * tileHMain + tileHMain;
		bufferRows = bufferH / tileHMain;
		bufferCols = bufferW / tileWMain;
		if (useBuffer) {
			buffer = Image.createImage(bufferW, bufferH);
			bufferGraphics = buffer.getGraphics();
		}
		loadTileImages();
		if (compactMap) {
			tileShiftX = 4;
			tileShiftY = 3;
		} else {
			tileShiftX = 4;
			tileShiftY = 4;
		}
		mapDirty = true;
	}

	/**
	 * Loads only when the array is null, so a scene's tiles stay cached until clearLayers or
	 * freeTileImages drops them. Consecutive entries naming the same image reuse the previous one.
	 */
	public static void loadTileImages() {
		if (tileImages == null) {
			tileImages = new Image[ResourceTable.sceneTiles[sceneId].length];
			tileCols = new byte[tileImages.length];
			for (int i = 0; i < tileImages.length; i++) {
				try {
					int j = ResourceTable.sceneTiles[sceneId][i];
					if ((i > 0) &&
							(ResourceTable.sceneTiles[sceneId][(i - 1)] == j)) {
						tileImages[i] = tileImages[(i - 1)];
					} else {
						tileImages[i] = Image.createImage(new StringBuffer().append("/").append(ResourceTable.tileImageNames[j]).toString());
					}
				} catch (IOException e) {
					Logger.log(e, new StringBuffer().append("!!! /").append(ResourceTable.tileImageNames[ResourceTable.sceneTiles[sceneId][i]]).toString());
				}
				tileCols[i] = (byte) (tileImages[i].getWidth() / tileW[i]);
			}
		}
	}

	public static void freeTileImages() {
		tileImages = null;
		System.gc();
	}

	private static void clearLayers() {
		layers = null;
		tileImages = null;
		layerRows = null;
		layerCols = null;
		tileW = null;
		tileH = null;
		buffer = null;
		bufferGraphics = null;
		bufferSprite = null;
		System.gc();
	}

	/**
	 * Converts the camera rectangle to a tile range clamped to the map. Rows start by division and
	 * the other edges by the tile shifts. Nothing is drawn while a dialog is shown.
	 */
	private void drawMap(Sprite sprite, Graphics graphics) {
		if (SmsCanvas.isBusy()) {
			return;
		}
		if (tileImages == null) {
			return;
		}
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int camX = camera.getX();
		int camY = camera.getY();
		int viewW = camera.width;
		int viewH = camera.height;
		int col0 = camX >> tileShiftX;
		int col1 = camX + viewW >> tileShiftX;
		int row0 = camY / tileHMain;
		int row1 = camY + viewH >> tileShiftY;
		if (row0 < 0) {
			row0 = 0;
		}
		if (row1 >= rowsMain) {
			row1 = rowsMain - 1;
		}
		if (col0 < 0) {
			col0 = 0;
		}
		if (col1 >= colsMain) {
			col1 = colsMain - 1;
		}
		if (dialogActive) {
			return;
		}
		// The buffer works as a ring: cell (col, row) is painted at (col mod bufferCols, row mod
		// bufferRows), so scrolling only needs the newly exposed strip.
		if (useBuffer) {
			bufferSprite = spriteFor(bufferGraphics);
			if (mapDirty) {
				cacheX0 = col0;
				cacheX1 = col1;
				cacheY0 = row0;
				cacheY1 = row1;
				drawLayer(bufferSprite, bufferGraphics, cacheX0, cacheY0, cacheX1, cacheY1, true, 0, 0);
				mapDirty = false;
			} else {
				// redraw only the columns and rows that scrolled into view
				if ((col0 != cacheX0) || (col1 != cacheX1)) {
					// Only the strip on the side the view moved towards is painted; the column
					// range is updated before the row strip, so the row strip covers the new
					// columns.
					if (col1 > cacheX1) {
						drawLayer(bufferSprite, bufferGraphics, cacheX1 + 1, row0, col1, row1, true, 0, 0);
					} else {
						drawLayer(bufferSprite, bufferGraphics, col0, row0, cacheX0 - 1, row1, true, 0, 0);
					}
					cacheX0 = col0;
					cacheX1 = col1;
				}
				if ((row0 != cacheY0) || (row1 != cacheY1)) {
					if (row1 > cacheY1) {
						drawLayer(bufferSprite, bufferGraphics, col0, cacheY1 + 1, col1, row1, true, 0, 0);
					} else {
						drawLayer(bufferSprite, bufferGraphics, col0, row0, col1, cacheY0 - 1, true, 0, 0);
					}
					cacheY0 = row0;
					cacheY1 = row1;
				}
			}
			// The view is copied out of the ring in one, two or four pieces, depending on whether
			// it wraps horizontally, vertically or both. For example, with bufferW 144, camX 100
			// and viewW 128, endX is 84: 44 pixels come from x 100, then 84 pixels from x 0,
			// placed at screen x 44.
			int srcX = camX % bufferW;
			int srcY = camY % bufferH;
			int endX = (camX + viewW) % bufferW;
			int endY = (camY + viewH) % bufferH;
			if (endX > srcX) {
				if (endY > srcY) {
					drawTile(buffer, srcX, srcY, viewW, viewH, 0, 0, 0, 0, graphics);
				} else {
					drawTile(buffer, srcX, srcY, viewW, viewH - endY, 0, 0, 0, 0, graphics);
					drawTile(buffer, srcX, 0, viewW, endY, 0, 0, viewH - endY, 0, graphics);
				}
			} else if (endY > srcY) {
				drawTile(buffer, srcX, srcY, viewW - endX, viewH, 0, 0, 0, 0, graphics);
				drawTile(buffer, 0, srcY, endX, viewH, 0, viewW - endX, 0, 0, graphics);
			} else {
				drawTile(buffer, srcX, srcY, viewW - endX, viewH - endY, 0, 0, 0, 0, graphics);
				drawTile(buffer, srcX, 0, viewW - endX, endY, 0, 0, viewH - endY, 0, graphics);
				drawTile(buffer, 0, srcY, endX, viewH - endY, 0, viewW - endX, 0, 0, graphics);
				drawTile(buffer, 0, 0, endX, endY, 0, viewW - endX, viewH - endY, 0, graphics);
			}
		} else {
			drawLayer(sprite, graphics, col0, row0, col1, row1, false, camX, camY);
		}
		// Restores the clip size read at the start, with its origin at 0,0.
		graphics.setClip(0, 0, clipWidth, clipHeight);
	}

	private static void drawTile(Image image, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor, Graphics graphics) {
		// anchorOffset packs the x shift in the high 16 bits and the y shift in the low 16 bits.
		// Subtracting both gives the top-left corner.
		int offset = Sprite.anchorOffset(anchor, transform, w, h);
		graphics.drawRegion(image, srcX, srcY, w, h, transform, x - ((short) (offset >> 16) & 0xFFFF), y - (short) (offset & 0xFFFF), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws only layer 0. A cell of 0x2005 is tile 4 with transform 2; with 8 tiles per tileset
	 * row, its source is x 64, y 0. Buffered mode places cells by ring slot, direct mode by world
	 * position minus the camera, and empty cells (tile -1) are skipped.
	 */
	private static void drawLayer(Sprite sprite, Graphics graphics, int col0, int row0, int col1, int row1, boolean buffered, int camX, int camY) {
		graphics.setColor(0);
		if (buffered) {
			for (int k = row0; k <= row1; k++) {
				for (int m = col0; m <= col1; m++) {
					short cell = layers[0][k][m];
					int tile = (cell & 0xFFF) - 1;
					int transform = (cell & 0xF000) >> 12;
					int x = m % bufferCols << tileShiftX;
					int y = k % bufferRows << tileShiftY;
					int srcX = tile % tileCols[0] << tileShiftX;
					int srcY = tile / tileCols[0] << tileShiftY;
					if (tile >= 0) {
						sprite.drawRegion(tileImages[0], srcX, srcY, tileWMain, tileHMain, transform, x, y, 0);
					}
				}
			}
			return;
		}
		for (int k = row0; k <= row1; k++) {
			for (int m = col0; m <= col1; m++) {
				short cell = layers[0][k][m];
				int tile = (cell & 0xFFF) - 1;
				int transform = (cell & 0xF000) >> 12;
				int x = m * tileWMain - camX;
				int y = k * tileHMain - camY;
				int srcX = tile % tileCols[0] << tileShiftX;
				int srcY = tile / tileCols[0] << tileShiftY;
				if (tile >= 0) {
					sprite.drawRegion(tileImages[0], srcX, srcY, tileWMain, tileHMain, transform, x, y, 0);
				}
			}
		}
	}

	/**
	 * enterSave runs inside open() and sets saveState to 0, so the state must be set after open()
	 * for the confirmation case to stick. Flags 4 keep the game loaded underneath.
	 */
	public final void showSavePrompt(boolean ask) {
		open(33, 4, null);
		if (ask) {
			saveState = 1;
			return;
		}
		saveState = 0;
	}

	/**
	 * Flags 2 run only the leave hook of the save screen, which is none, so returning does not
	 * reload the game scene.
	 */
	private void returnFromSave() {
		open(prevScreen, 2, null);
	}

	private static void resetSave() {
		saveTicks = 0;
		saveState = 0;
		canOpen = false;
	}

	/**
	 * In the confirm state, confirm switches to saving and the right soft key cancels; once saving
	 * is done, any of these keys returns.
	 */
	private void saveInput() {
		if (saveState == 1) {
			if (wasPressed(BIT_FIRE | BIT_SOFT_LEFT)) {
				saveState = 0;
				return;
			}
			if (wasPressed(BIT_SOFT_RIGHT)) {
				returnFromSave();
				canOpen = true;
			}
		} else if (saveState == 2) {
			if (wasPressed(BIT_FIRE | BIT_SOFT_LEFT)) {
				returnFromSave();
				canOpen = true;
				return;
			}
			if (wasPressed(BIT_SOFT_RIGHT)) {
				returnFromSave();
				canOpen = true;
			}
		}
	}

	/**
	 * Saving happens on the 5th tick after the prompt starts saving; the count then continues from
	 * 5, so the done message shows for 16 more ticks, until it passes 20.
	 */
	private void saveTick() {
		if (saveState == 0) {
			saveTicks += 1;
			if (saveTicks == 5) {
				Cache.player.restoreHealth();
				Cache.player.restoreMana();
				saveGame();
				saveState = 2;
			}
		} else if (saveState == 2) {
			saveTicks += 1;
			if (saveTicks > 20) {
				returnFromSave();
				canOpen = true;
			}
		}
	}

	private void drawSavePrompt(Sprite sprite, Graphics graphics) {
		if (SmsCanvas.isSending()) {
			return;
		}
		if (saveState == 1) {
			drawBoxedText(sprite, graphics, "\u662f\u5426\u4fdd\u5b58\u6e38\u620f", 16777215);
		} else if (saveState == 0) {
			drawBoxedText(sprite, graphics, "\u6b63\u5728\u4fdd\u5b58\u6e38\u620f", 16777215);
		} else if (saveState == 2) {
			drawBoxedText(sprite, graphics, "\u6e38\u620f\u4fdd\u5b58\u6210\u529f", 16777215);
		}
		drawLeftButton(sprite);
		drawBottomButton(sprite);
	}

	/**
	 * Record layout: ints for scene, x, y, direction and experience; four ints that loadGame reads
	 * as max and current HP and MP; shorts for defense and attack; ints for money and durability;
	 * then a short count and the progress flags. Record 1 is replaced if the store already has
	 * records.
	 */
	public static void saveGame() {
		try {
			RecordStore store = RecordStore.openRecordStore("xyzt", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(sceneId);
			out.writeInt(Cache.player.x);
			out.writeInt(Cache.player.y);
			out.writeInt(Cache.player.direction);
			out.writeInt(Cache.player.exp);
			out.writeInt(Cache.player.maxHp);
			out.writeInt(Cache.player.maxMp);
			out.writeInt(Cache.player.maxHp);
			out.writeInt(Cache.player.maxMp);
			out.writeShort(Cache.player.defense);
			out.writeShort(Cache.player.attack);
			out.writeInt(Cache.player.money);
			out.writeInt(Cache.player.weaponDurability);
			out.writeShort(progressFlags.length);
			for (int i = 0; i < progressFlags.length; i++) {
				out.writeShort(progressFlags[i]);
			}
			byte[] data = bytes.toByteArray();
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
			out.close();
		} catch (Exception e) {
			Logger.log(e, "!!!save ");
		}
	}

	/**
	 * Values go into the saved fields and progressFlags only; applying them to the player happens
	 * elsewhere. A failure is logged and leaves the fields read so far.
	 */
	private static void loadGame() {
		try {
			RecordStore store = RecordStore.openRecordStore("xyzt", false);
			byte[] record = store.getRecord(1);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
			sceneId = in.readInt();
			savedX = in.readInt();
			savedY = in.readInt();
			savedDirection = in.readInt();
			savedExp = in.readInt();
			savedMaxHp = in.readInt();
			savedMaxMp = in.readInt();
			savedHp = in.readInt();
			savedMp = in.readInt();
			savedDefense = in.readShort();
			savedAttack = in.readShort();
			savedMoney = in.readInt();
			savedWeaponDurability = in.readInt();
			short count = in.readShort();
			for (int i = 0; i < count; i++) {
				progressFlags[i] = in.readShort();
			}
			store.closeRecordStore();
			closeStream(in);
		} catch (Exception e) {
			Logger.log(e, "!!!lod");
		}
	}

	/**
	 * Opening without create throws when no store exists, which is reported as no save, as is an
	 * empty store.
	 */
	private static boolean hasSave() {
		try {
			RecordStore store = RecordStore.openRecordStore("xyzt", false);
			int records = store.getNumRecords();
			store.closeRecordStore();
			if (records <= 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Finds a diamond cell in a staggered grid. The point's rectangle centre is found, and a
	 * scaled Manhattan distance decides whether the point lies in that rectangle's diamond (even
	 * row) or in the half-offset one (odd row). For example, with 32x16 tiles, point (40,10) gives
	 * dx -64 and dy 32; 96 is at most 128, so column 1, row 0. The result packs column<<16 | row.
	 */
	private static int isoCell(int px, int py) {
		int centerX = px / layer2TileW * layer2TileW + layer2TileW / 2;
		int centerY = py / layer2TileH * layer2TileH + layer2TileH / 2;
		int dx = (px - centerX) * layer2TileH / 2;
		int dy = (py - centerY) * layer2TileW / 2;
		int col;
		int row;
		if (Math.abs(dx) + Math.abs(dy) <= layer2TileW * layer2TileH / 4) {
			col = px / layer2TileW;
			row = py / layer2TileH * 2;
		} else {
			int shiftedX = px - layer2TileW / 2;
			int shiftedY = py - layer2TileH / 2;
			col = shiftedX / layer2TileW;
			row = shiftedY / layer2TileH * 2 + 1;
		}
		return col << 16 | row;
	}

	private static int tileCell(int px, int py) {
		return px / tileWMain << 16 | py / tileHMain;
	}

	/**
	 * Rotates a point into the two diagonal axes of the diamond grid: the high half is (y +
	 * x/2)/halfW and the low half (y - x/2)/halfW. Adding the map size first keeps both values
	 * positive for on-map points.
	 */
	public static int isoKey(int px, int py) {
		int x = px + mapPxW;
		int y = py + (mapPxH + (layer2TileH >> 1));
		int halfW = layer2TileW >> 1;
		int halfX = x >> 1;
		return ((y + halfX) / halfW << 16) + (y - halfX) / halfW;
	}

	/**
	 * Returns the stored cell minus one, or -1 outside the grid. Cell coordinates are checked
	 * against the main layer's size; pixel lookups on layer 2 go through tileCell or, with iso,
	 * isoCell and are checked against layer 2's size.
	 */
	public static int tileAt(int x, int y, int layer, boolean iso, boolean cellCoords) {
		if (cellCoords) {
			if ((x >= 0) && (y >= 0) && (x < colsMain) && (y < rowsMain)) {
				return layers[layer][y][x] - 1;
			}
			return -1;
		}
		if (layer == 2) {
			int cell = tileCell(x, y);
			if (iso) {
				cell = isoCell(x, y);
			}
			int col = (cell & 0xFFFF0000) >> 16;
			int row = cell & 0xFFFF;
			if ((col >= 0) && (row >= 0) && (col < layer2Cols) && (row < layer2Rows)) {
				return layers[layer][row][col] - 1;
			}
			return -1;
		}
		int cell = tileCell(x, y);
		int col = (cell & 0xFFFF0000) >> 16;
		int row = cell & 0xFFFF;
		if ((col >= 0) && (row >= 0) && (col < colsMain) && (row < rowsMain)) {
			return layers[layer][row][col] - 1;
		}
		return -1;
	}

	/**
	 * Non-compact maps merge-sort by y times sortFactor. Compact maps instead reorder the list
	 * with a pairwise pass: each sprite's iso key and box extents form a footprint, and two
	 * sprites swap when the first overlaps past the second's start on both axes and starts at or
	 * beyond its end on one.
	 */
	private void sortSprites(Cache[] list, int count) {
		if (count > 1) {
			Cache[] left = new Cache[count >> 1];
			Cache[] right = new Cache[count - (count >> 1)];
			for (int i = 0; i < count >> 1; i++) {
				left[i] = list[i];
			}
			for (int i = count >> 1; i < count; i++) {
				right[(i - (count >> 1))] = list[i];
			}
			sortSprites(left, count >> 1);
			sortSprites(right, count - (count >> 1));
			if (compactMap) {
				for (int i = 0; i < count; i++) {
					for (int j = i + 1; j < count; j++) {
						int keyA = isoKey(list[i].x, list[i].y * list[i].sortFactor);
						short lowA = (short) (keyA & 0xFFFF);
						short highA = (short) (keyA >> 16 & 0xFFFF);
						int highEndA = highA + list[i].box[2];
						int lowEndA = lowA + list[i].box[3];
						int keyB = isoKey(list[j].x, list[j].y * list[j].sortFactor);
						short lowB = (short) (keyB & 0xFFFF);
						short highB = (short) (keyB >> 16 & 0xFFFF);
						int highEndB = highB + list[j].box[2];
						int lowEndB = lowB + list[j].box[3];
						if ((lowEndA > lowB) &&
								(highEndA > highB) &&
								((lowA >= lowEndB) || (highA >= highEndB))) {
							Cache tmp = list[j];
							list[j] = list[i];
							list[i] = tmp;
						}
					}
				}
				return;
			}
			mergeSprites(list, left, right, count >> 1, count - (count >> 1));
		}
	}

	/**
	 * Stable merge: ties take from the left half, so sprites at equal depth keep their order.
	 */
	private void mergeSprites(Cache[] target, Cache[] left, Cache[] right, int leftCount, int rightCount) {
		int i = 0;
		int j = 0;
		for (int k = 0; k < leftCount + rightCount; k++) {
			if ((i < leftCount) &&
					(j < rightCount) &&
					(cmpSprites(left[i], right[j]))) {
				target[k] = left[i];
				i++;
			} else if ((i < leftCount) &&
					(j < rightCount) &&
					(!cmpSprites(left[i], right[j]))) {
				target[k] = right[j];
				j++;
			} else if (i >= leftCount) {
				target[k] = right[j];
				j++;
			} else if (j >= rightCount) {
				target[k] = left[i];
				i++;
			}
		}
	}

	private static boolean cmpSprites(Cache first, Cache second) {
		if (first.y * first.sortFactor <= second.y * second.sortFactor) {
			return true;
		}
		return false;
	}

	/**
	 * Big-endian signed 16-bit read; bytes FF FE give -2.
	 */
	public static short readShort(byte[] data, int offset) {
		return (short) ((data[offset] << 8) + (data[(offset + 1)] & 0xFF));
	}

	public static byte readByte(byte[] data, int offset) {
		return data[offset];
	}

	private static byte[] copyBytes(byte[] source, int offset, byte[] target) {
		System.arraycopy(source, offset, target, 0, target.length);
		return target;
	}

	/**
	 * A failed load is logged and leaves the slot null, so the next call tries again.
	 */
	public static Image hudImage(int index) {
		if (hudImages[index] == null) {
			try {
				hudImages[index] = Image.createImage(ImageTable.names[index]);
			} catch (IOException e) {
				Logger.log(e, new StringBuffer().append("!!! ").append(ImageTable.names[index]).toString());
			}
		}
		return hudImages[index];
	}

	private static void loadImages(int[] indices) {
		for (int i = 0; i < indices.length; i++) {
			hudImage(indices[i]);
		}
	}

	/**
	 * Only drops the cache references; images still referenced elsewhere stay alive.
	 */
	private static void unloadImages(int[] indices) {
		for (int i = 0; i < indices.length; i++) {
			hudImages[indices[i]] = null;
		}
	}

	/**
	 * Clears the first cache slot holding this image; images that did not come from the cache are
	 * left alone.
	 */
	private static void releaseHud(Image image) {
		if (image == null) {
			return;
		}
		for (int i = 0; i < hudImages.length; i++) {
			if (image.equals(hudImages[i])) {
				hudImages[i] = null;
				return;
			}
		}
	}

	/**
	 * Input and updates are skipped while paused, but repainting continues. Each frame is padded
	 * to 50 ms, or 75 ms while the player's action is 25 to 27 and a target exists; for example, a
	 * 20 ms frame then sleeps 55 ms. Overlong frames just yield, and exceptions are printed
	 * without ending the loop.
	 */
	public final void run() {
		while (!exitRequested) {
			try {
				frameMs = SmsCanvas.now();
				if (!paused) {
					handleInput();
					updateFrame();
				}
				repaint();
				serviceRepaints();
				frameMs = SmsCanvas.now() - frameMs;
				if (frameMs < 50L) {
					if (Cache.player != null) {
						if ((Cache.player.action == 25) || (Cache.player.action == 26) ||
								(Cache.player.action == 27)) {
							if (Cache.target != null) {
								Thread.sleep(75L - frameMs);
							} else {
								Thread.sleep(50L - frameMs);
							}
						} else {
							Thread.sleep(50L - frameMs);
						}
					} else {
						Thread.sleep(50L - frameMs);
					}
				} else {
					Thread.yield();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mainApp.quit();
	}

	/**
	 * Busy-waits with yields on the calling thread; enterGame uses it so the fade thread can run
	 * during loading.
	 */
	private static void sleepMs(int millis) {
		long start = System.currentTimeMillis();
		do {
			Thread.yield();
		}
		while (System.currentTimeMillis() - start < millis);
	}

	/**
	 * Besides freezing both threads, this opens the pause screen, so play resumes only after the
	 * right soft key even once showNotify clears paused.
	 */
	public final void hideNotify() {
		if (!paused) {
			paused = true;
		}
		if (!pauseOpen) {
			pauseGame();
		}
	}

	public final void showNotify() {
		if (paused) {
			paused = false;
		}
	}

	private static DataInputStream openStream(String path) {
		return new DataInputStream(path.getClass().getResourceAsStream(path));
	}

	// reads the 6-byte entry table and skips to the data of the given entry
	private static DataInputStream openStreamAt(String path, int index) throws Exception {
		// The file starts with a 2-byte entry count and 6-byte entries: a 4-byte end offset, then
		// a 2-byte link.
		DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
		tableCount = stream.readUnsignedShort();
		tableData = new byte[tableCount * 6];
		stream.readFully(tableData, 0, tableCount * 6);
		int offset = 0;
		short link;
		// A link of -1 means the entry has its own data, starting where the previous entry ends;
		// earlier entries whose end is -1 are skipped backwards. Otherwise the data of entry link
		// is used, starting where entry link-1 ends. For example, if entry 2 ends at 500, entry 3
		// starts 500 bytes past the table.
		if ((link = (short) readInt(tableData, index * 6 + 4, 2)) == -1) {
			offset = index > 0 ? readInt(tableData, (index - 1) * 6, 4) : 0;
			int prev = index - 1;
			while (offset == -1) {
				int entry = prev;
				prev--;
				offset = readInt(tableData, entry * 6, 4);
			}
		} else {
			offset = link > 0 ? readInt(tableData, (link - 1) * 6, 4) : 0;
			int prev = link - 1;
			while (offset == -1) {
				int entry = prev;
				prev--;
				offset = readInt(tableData, entry * 6, 4);
			}
		}
		stream.skip(offset);
		return stream;
	}

	/**
	 * Also drops the entry table, so tableSize cannot be used afterwards.
	 */
	private static void closeStream(DataInputStream stream) throws IOException {
		stream.close();
		tableData = null;
		System.gc();
	}

	/**
	 * Entry size is its end offset minus the previous entry's end; ends of 500 and 820 give 320
	 * bytes.
	 */
	private static int tableSize(int index) {
		int start = 0;
		if (index > 0) {
			start = readInt(tableData, (index - 1) * 6, 4);
		}
		return readInt(tableData, index * 6, 4) - start;
	}

	/**
	 * Big-endian read of length bytes; for lengths below 4 the result is unsigned, so bytes 01 2C
	 * give 300, and a 4-byte run of FF gives -1.
	 */
	public static int readInt(byte[] data, int offset, int length) {
		int value = 0;
		for (int j = 0; j < length; j++) {
			value <<= 8;
			value |= data[(offset + j)] & 0xFF;
		}
		return value;
	}

	private static void clearScreen(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, 128, 160);
	}

	/**
	 * The three soft-key helpers draw 18x18 pieces of HUD image 4 at the bottom corners; the first
	 * argument selects the piece.
	 */
	private static void drawLeftButton(Sprite sprite) {
		sprite.drawButton(1, hudImage(4), 0, 142, 0, Graphics.TOP | Graphics.LEFT, 18, 18);
	}

	private static void drawRightButton(Sprite sprite) {
		sprite.drawButton(2, hudImage(4), 110, 142, 0, Graphics.TOP | Graphics.LEFT, 18, 18);
	}

	private static void drawBottomButton(Sprite sprite) {
		sprite.drawButton(4, hudImage(4), 110, 142, 0, Graphics.TOP | Graphics.LEFT, 18, 18);
	}

	public final Sprite spriteFor(Graphics graphics) {
		return Renderer.create(graphics);
	}

	/**
	 * Draws four fixed characters while any hint flag is set, for the first 40 frames in which it
	 * is drawn.
	 */
	private static void drawHintText(Sprite sprite, Graphics graphics) {
		if ((blinkTicks >= 40) ||
				((!hintB) && (!hintA) && (!hintC))) {
			return;
		}
		short[] chars = {72, 105, 81, 78};
		graphics.setColor(65280);
		for (int i = 0; i < chars.length; i++) {
			graphics.drawChar((char) chars[i], 64 + latinWidth * i, 80, Graphics.TOP | Graphics.HCENTER);
		}
		blinkTicks = ((byte) (blinkTicks + 1));
	}

	/**
	 * Handles a finished SMS exchange by its state and record index. In state 3, indexes 1 and 2
	 * quadruple attack or defense and mark the item owned, and index 6 grants all items,
	 * quadrupling only stats not already owned. Main is then notified. In state 4, index 4 opens
	 * the overlay, index 5 returns to the title, and the others just show the game canvas again.
	 */
	public final void onSmsDone(SmsCanvas sms) {
		switch (sms.state) {
			case 3:
				switch (sms.recordIndex) {
					case 1:
						shopItems[0] = "\u65e0\u53cc\u795e\u529b";
						ownedB = true;
						Cache.player.attack *= 4;
						shopItems[0] = new StringBuffer().append(shopItems[0]).append("(\u62e5\u6709)").toString();
						sms.showScreen(Main.canvas);
						break;
					case 2:
						shopItems[1] = "\u7cbe\u94a2\u5b9d\u7532";
						ownedC = true;
						Cache.player.defense *= 4;
						shopItems[1] = new StringBuffer().append(shopItems[1]).append("(\u62e5\u6709)").toString();
						sms.showScreen(Main.canvas);
						break;
					case 3:
						shopItems[2] = "\u5fc3\u80f8\u5bbd\u5e7f";
						ownedD = true;
						shopItems[2] = new StringBuffer().append(shopItems[2]).append("(\u62e5\u6709)").toString();
						sms.showScreen(Main.canvas);
						break;
					case 4:
						ownedE = true;
						sms.showScreen(Main.canvas);
						overlayPending = false;
						Cache.player.setFlag(4, false);
						Cache.player.setAction(0);
						Cache.player.restoreHealth();
						Cache.player.restoreMana();
						break;
					case 5:
						sms.showScreen(Main.canvas);
						break;
					case 6:
						// Labels are reset first so the ownership suffixes below are not appended
						// twice.
						resetItemLabels();
						shopItems[3] = "\u8d85\u503c\u793c\u5305";
						ownedBundle = true;
						if (!ownedB) {
							Cache.player.attack *= 4;
							shopItems[0] = new StringBuffer().append(shopItems[0]).append("(\u62e5\u6709)").toString();
							ownedB = true;
						} else {
							shopItems[0] = new StringBuffer().append(shopItems[0]).append("(\u62e5\u6709)").toString();
						}
						if (!ownedC) {
							Cache.player.defense *= 4;
							shopItems[1] = new StringBuffer().append(shopItems[1]).append("(\u62e5\u6709)").toString();
							ownedC = true;
						} else {
							shopItems[1] = new StringBuffer().append(shopItems[1]).append("(\u62e5\u6709)").toString();
						}
						if (!ownedD) {
							shopItems[2] = new StringBuffer().append(shopItems[2]).append("(\u62e5\u6709)").toString();
							ownedD = true;
						} else {
							shopItems[2] = new StringBuffer().append(shopItems[2]).append("(\u62e5\u6709)").toString();
						}
						shopItems[3] = new StringBuffer().append(shopItems[3]).append("(\u62e5\u6709)").toString();
						ownedE = true;
						sms.showScreen(Main.canvas);
						break;
				}
				Main.onPurchaseDone();
				break;
			case 4:
				switch (sms.recordIndex) {
					case 1:
						sms.showScreen(Main.canvas);
						return;
					case 2:
						sms.showScreen(Main.canvas);
						return;
					case 3:
						sms.showScreen(Main.canvas);
						return;
					case 4:
						instance().open(34, 15, null);
						overlayPending = false;
						break;
					case 5:
						leaveGame();
						open(4, 15, null);
						break;
					case 6:
						break;
					default:
						return;
				}
				sms.showScreen(Main.canvas);
				return;
		}
	}

	/**
	 * Restores the bare item names so suffixes can be appended afresh.
	 */
	public static void resetItemLabels() {
		shopItems[0] = "\u65e0\u53cc\u795e\u529b";
		shopItems[1] = "\u7cbe\u94a2\u5b9d\u7532";
		shopItems[2] = "\u5fc3\u80f8\u5bbd\u5e7f";
		shopItems[3] = "\u8d85\u503c\u793c\u5305";
	}

	/**
	 * Appends suffixes to whatever the labels currently hold and reapplies the four-fold attack
	 * and defense for owned items. The bundle path marks every item owned.
	 */
	public static void refreshItemLabels() {
		if (ownedBundle) {
			if (!ownedB) {
				Cache.player.attack *= 4;
				shopItems[0] = new StringBuffer().append(shopItems[0]).append("(\u62e5\u6709)").toString();
				ownedB = true;
			} else {
				Cache.player.attack *= 4;
				shopItems[0] = new StringBuffer().append(shopItems[0]).append("(\u62e5\u6709)").toString();
			}
			if (!ownedC) {
				Cache.player.defense *= 4;
				shopItems[1] = new StringBuffer().append(shopItems[1]).append("(\u62e5\u6709)").toString();
				ownedC = true;
			} else {
				Cache.player.defense *= 4;
				shopItems[1] = new StringBuffer().append(shopItems[1]).append("(\u62e5\u6709)").toString();
			}
			if (!ownedD) {
				shopItems[2] = new StringBuffer().append(shopItems[2]).append("(\u62e5\u6709)").toString();
				ownedD = true;
			} else {
				shopItems[2] = new StringBuffer().append(shopItems[2]).append("(\u62e5\u6709)").toString();
			}
			shopItems[3] = new StringBuffer().append(shopItems[3]).append("(\u62e5\u6709)").toString();
			ownedE = true;
			return;
		}
		if (ownedB) {
			Cache.player.attack *= 4;
			shopItems[0] = new StringBuffer().append(shopItems[0]).append("(\u62e5\u6709)").toString();
		} else {
			shopItems[0] = new StringBuffer().append(shopItems[0]).append("(\u672a\u8d2d\u4e70)").toString();
		}
		if (ownedC) {
			Cache.player.defense *= 4;
			shopItems[1] = new StringBuffer().append(shopItems[1]).append("(\u62e5\u6709)").toString();
		} else {
			shopItems[1] = new StringBuffer().append(shopItems[1]).append("(\u672a\u8d2d\u4e70)").toString();
		}
		if (ownedD) {
			shopItems[2] = new StringBuffer().append(shopItems[2]).append("(\u62e5\u6709)").toString();
		} else {
			shopItems[2] = new StringBuffer().append(shopItems[2]).append("(\u672a\u8d2d\u4e70)").toString();
		}
		shopItems[3] = new StringBuffer().append(shopItems[3]).append("(\u672a\u8d2d\u4e70)").toString();
	}

	public final void playerUpdate(Player player, String event, Object data) {
	}

	static {
		Font.getDefaultFont();
		font = smallFont;
		cjkWidth = font.charWidth('\u4e2d');
		latinWidth = font.charWidth('A');
		// When a wide character is as tall as the font, 2 pixels are added so wrapped lines do not
		// touch.
		height = cjkWidth == font.getHeight() ? cjkWidth + 2 : font.getHeight();
		fadeMax = 80;
		barY = 140;
		logoImages = new int[]{3, 6, 1};
		menuImages = new int[]{4};
		menuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
				"\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
		dialogIdle = true;
		menuLabels = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355",
				"\u9000\u51fa\u6e38\u620f"};
		menuCount = menuLabels.length;
		// With cjkWidth 12 and height 14, the in-game menu box is 62x58 at (33,51), and its labels
		// start at (40,52).
		menuWidth = cjkWidth * 5 + 2;
		menuHeight = height * menuCount + 2;
		menuX = 128 - menuWidth >> 1;
		menuY = 160 - menuHeight >> 1;
		labelX = 128 - cjkWidth * 4 >> 1;
		labelY = 160 - height * menuCount >> 1;
		rowHeight = height;
		shopItems = new String[]{"\u65e0\u53cc\u795e\u529b", "\u7cbe\u94a2\u5b9d\u7532", "\u5fc3\u80f8\u5bbd\u5e7f",
				"\u8d85\u503c\u793c\u5305"};
		shopItemWidth = cjkWidth * 9 + 2;
		shopHeight = height * shopItems.length + 2;
		progressFlags = new short[200];
		maxSprites = 240;
		interactive = true;
		// The text panel is two lines tall plus one pixel, anchored to the bottom edge.
		panelHeight = height * 2 + 1;
		panelTop = 160 - panelHeight;
		panelAbove = panelTop - 40;
		pagePad = height + 4;
		wipeDone = true;
		wipeDir = -1;
		extraA = 0;
		extraB = 0;
		extraC = 0;
		extraD = 0;
		sceneId = 0;
		savedX = -1;
		savedY = -1;
		savedDirection = -1;
		useBuffer = true;
		canOpen = true;
		hudImages = new Image[ImageTable.names.length];
		bitShifts = new int[]{4, 4, 8, 8, 1, 2, 1, 2};
		int[] keyBits = {4096, 16384, 8192, 32768, 4096, 16384, 8192, 32768};
		int[] keyBitsAlt = {4096, 16384, 4096, 16384, 4096, 16384, 4096, 16384};
		int[] highScores = {10000, 5000, 2500, 1000, 500};
		String[] highScoreNames = {"ZhouYu", "ZhouYu", "ZhouYu", "ZhouYu", "ZhouYu"};
		char[] initials = {'A', 'A', 'A'};
	}
}
