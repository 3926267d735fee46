/*
 * Runs a game's front end as a per-frame state machine that moves between the logo sequence, the
 * menus, a code-reveal screen, level play and exit. Each onUpdate call applies any pending
 * nextState, runs that state's one-time entry setup (usually loading strings and calling
 * showMenuLines), then draws through drawMenu, drawCodeScreen, drawIntroScreen or drawTransition.
 * Those draw methods turn lastAction into a result code, and the result picks the next state.
 * showMenuLines and drawMenu share lines, selectedIndex, scrollOffset and visibleCount. Progress
 * (maxLevel, sound, music, savedLevel) is read once by loadProgress and written back by
 * saveProgress. While a level is played, GameLevel.runFrame returns the state to move to.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Extends TileGameCanvas and relies on its graphics, screen size, scaleX/scaleY, tile, text,
 * sound, record-store and input members (lastAction, lastKey).
 */
public final class MenuScreen extends TileGameCanvas {

	
	// <editor-fold defaultstate="collapsed" desc="Estados">
	
        public final boolean ready;
	/**
	 * State codes are only compared for equality. 0 also means "no transition pending" in
	 * nextState and "nothing chosen" as a draw result. These first two codes and
	 * STATE_LEVEL_COMPLETE are package-visible; the rest are private.
	 */
	static final char STATE_INVALID = 0;
	static final char STATE_MAIN_MENU = 1;
	private static final char STATE_OPTIONS_MENU = 2;
	private static final char STATE_HELP_TEXT = 3;
	private static final char STATE_PLAYING = 4;
	private static final char STATE_EXIT = 5;
	private static final char STATE_LOGOS = 6;
	private static final char STATE_LEVEL_SELECT = 7;
	private static final char STATE_CODE_MODE_ANSWER = 9;
	private static final char STATE_CODE_MODE_ASK = 10;
	private static final char STATE_CREDITS_SPECIAL = 11;
	private static final char STATE_CREDITS = 12;
	static final char STATE_LEVEL_COMPLETE = 13;
        private static final char STATE_TRANSITION = 16;
        private static final char STATE_CONFIRM_DELETE = 17;
        private static final char STATE_CODE_MODE_FINISH = 18;
        
        /**
         * Negative theme ids accepted by applyTheme.
         */
        private static final int THEME_WHITE=-1;
        private static final int THEME_BLACK=-2;
        
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="General">
	// Fontes
	public Font textFont;
	public Font titleFont;

    /**
     * Sets the shared static menuFont and textColor. Both themes use the same medium system font
     * and differ only in colour. Any other id clears the font to null and the colour to 0.
     */
    public static void applyTheme(int theme) {
        switch(theme){
            case THEME_WHITE:
                menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                textColor = 0xFFFFFF;
                break;
            case THEME_BLACK:
                menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                textColor = 0x736D6F;
                break;
            default:
                menuFont = null;
                textColor = 0;
                break;
        }
    }

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Menu Genérico">
	// Animações
	private Animation portrait;
	/**
	 * Header image. drawMenu draws it at the origin, and drawCodeScreen clears only the area below
	 * its height.
	 */
	private Animation banner;
	/**
	 * Drawn beside the selected entry, on the main menu only.
	 */
	private Animation selector;
	/**
	 * Shown on centred text screens when more lines lie above or below the visible window.
	 */
	private Animation scrollArrow;
	private Animation logo;
	// Botões (strings)
	private final int startIndex;
	/**
	 * Text ids for the two soft-key labels; -1 leaves that key without a label.
	 */
	private int leftLabelIndex;
	private int rightLabelIndex;
	// Texto
	private String[] lines;
	/**
	 * Copied from showMenuLines' selectable flag. When true, drawMenu keeps a sliding window
	 * around the selection. drawIntroScreen also draws the logo images only while it is true.
	 */
	private boolean scrolling;
	private int selectedIndex;
	/**
	 * Selection carried from closeMenu to the next selectable showMenuLines call. Every closeMenu
	 * call shown passes 0, so selectable menus reopen on their first entry.
	 */
	private int savedSelection;
	// Display
	private int lineX;
	private int startY;
	/**
	 * Number of rows drawn by drawMenu. On the bonus-level list it is overridden to maxLevel - 6.
	 */
	private int visibleCount;
	private int listTop;
	/**
	 * Index of the first line drawn. In non-scrolling menus it always equals selectedIndex.
	 */
	private int scrollOffset;
	// Menus alternativos
	private int[] lineData;
	/**
	 * Reset at the start of each drawMenu call, so the level-select layout shift happens once per
	 * frame.
	 */
	private boolean firstLineShifted;
	/**
	 * Persisted byte that loadProgress passes to setPageOffset; cleared by the delete-progress
	 * confirmation.
	 */
	private int savedLevel;

    /**
     * Returns 0 for every argument.
     */
    public static int spriteTile(int sprite){
        return 0;
    }


	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Menu de Level Select">
	private boolean finished;

	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Menu de Code Mode Ask">
	private Random random;

	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Game">
	private GameLevel game;

	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Splash Screen">
	public boolean introPending;

	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Estado do Menu">
	private char screenState;
	/**
	 * Pending state. It is applied at the start of the next onUpdate call and cleared before the
	 * switch runs.
	 */
	private char nextState;
	/**
	 * A char, so it is unsigned. It is shared by the logo sequence, the code reveal and the
	 * transition, and each resets it on entry.
	 */
	private char frameCounter;
	public boolean dirty;

	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Progresso (salvo entre sessões)">
	public char maxLevel;
	public char currentLevel;
	/**
	 * Index into codes of the code being revealed.
	 */
	public char codeIndex;
	/**
	 * Code screen phase: 0 prompt, 1 digit reveal, 2 result text.
	 */
	public char codeStage;
	/**
	 * Number of real digits already revealed, 0 to 4.
	 */
	public char digitIndex;
	public String codeInput;
	public String[] codes;

	// </editor-fold>
	// <editor-fold defaultstate="UNKNOWN" desc="Inicialização do Jogo">
	private boolean initialized;

	// </editor-fold>
        
        // Cheat
        public final int firstState;
        public int sequenceIndex;
        /**
         * 0xFF means no sequence is in progress; otherwise it is the index of the matched first
         * key.
         */
        public int sequenceMatch;
        /**
         * Key codes that checkSecretSequence must see in this order.
         */
        public final int[] secretSequence;
        
        public static Font menuFont;
        public static int textColor;

	// <editor-fold defaultstate="collapsed" desc="Construtor">
	public MenuScreen(CMIDlet midlet) {
		super(midlet);
                this.ready = false;
                this.startIndex = 0;
                this.random = new Random(System.currentTimeMillis());
                this.firstState = STATE_MAIN_MENU;
                this.sequenceIndex = 0;
                this.sequenceMatch = 0xFF;
                this.secretSequence = new int[] {Canvas.KEY_NUM2,Canvas.KEY_NUM8,Canvas.KEY_NUM6,Canvas.KEY_NUM8,Canvas.KEY_NUM7};
		this.initialized = false;
		this.introPending = true;
		this.nextState = STATE_LOGOS;
		this.finished = false;
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Inicialização do Jogo">
	private void initGame() {
		resetSavedSelection();
		loadProgress();
		initialized = true;
	}

	// </editor-fold>

	// <editor-fold defaultstate="UNKNOWN" desc="Atualizar">
	public void onUpdate() {
		if (introPending) {
			drawSplash();
			introPending = false;
			return;
		}

		if (!initialized) {
			initGame();
		}
		// True only on the frame a new state is applied, so each "if (isEnteringState)" block runs
		// once per visit.
		boolean isEnteringState = nextState != STATE_INVALID;
		if (isEnteringState) {
			screenState = nextState;
		}
		// Cleared before the switch, so a branch writes nextState only when it wants to leave;
		// otherwise the state stays the same next frame.
		nextState = STATE_INVALID;
		switch (screenState) {
			case STATE_MAIN_MENU:
				if (isEnteringState) {
					loadResources();
					String[] mainMenuStrings = new String[7];
					mainMenuStrings[0] = loadText(78);
					mainMenuStrings[1] = loadText(79);
					mainMenuStrings[2] = loadText(80);
					mainMenuStrings[3] = loadText(81);
					mainMenuStrings[4] = loadText(125);
					mainMenuStrings[5] = loadText(128);
					mainMenuStrings[6] = loadText(82);
					// The seven entries come back from drawMenu as 2..8, in array order.
					showMenuLines(mainMenuStrings, 3, 124, 0, true, scaleX(50), scaleY(8));
				}
                                // Runs before drawMenu each frame, so a completed key sequence
                                // raises maxLevel before the entry leads to level select or the
                                // code screen.
                                checkSecretSequence();
				int menuResult = drawMenu();

                                switch (menuResult) {
					case 2: {
						firstLineShifted = false;
						nextState = STATE_LEVEL_SELECT;
						// Releases the portrait; the 0 becomes the saved selection for the next
						// selectable menu.
						closeMenu(true, 0);
						
                                                break;
					}
					case 3: {
						// Below 7 the code screen runs first (for example maxLevel 6 reveals code
						// 5 and then unlocks the list). From 7 up the bonus list opens directly.
						if (maxLevel < 7) {
							nextState = STATE_CODE_MODE_ASK;
						} else {
							nextState = STATE_CODE_MODE_ANSWER;
						}

						closeMenu(true, 0);
						break;
					}
					case 4: {
						nextState = STATE_OPTIONS_MENU;
						closeMenu(true, 0);
						break;
					}
					case 5: {
						nextState = STATE_CREDITS;
						closeMenu(true, 0);
						break;
					}
					case 6: {
						nextState = STATE_CREDITS_SPECIAL;
						closeMenu(true, 0);
						break;
					}
					case 7: {
						nextState = STATE_HELP_TEXT;
						closeMenu(true, 0);
						break;
					}
                                        case 8:
                                            nextState = STATE_TRANSITION;
                                            closeMenu(true,0);
                                            break;
				}

				break;
			// drawMenu returns 1 for back and 2 + index for a choice. Index 0 toggles sound, 1
			// toggles music and 2 opens the delete confirmation.
			case STATE_OPTIONS_MENU: {
				if (isEnteringState) {
					String[] strings = new String[3];
                                        strings[0] = loadText(85);
                                        strings[1] = loadText(87);
                                        strings[2] = loadText(90);
                                        
					showMenuLines(strings, 5, 124, 123, true, scaleX(10), scaleY(10));
				}
				int selection = drawMenu();
				switch (selection) {
					case 1: {
						nextState = STATE_MAIN_MENU;
						closeMenu(false, 0);
						break;
					}
					case 2: {
						soundEnabled = !soundEnabled;
						break;
					}
					case 3: {
						musicOn = !musicOn;
						break;
					}
                                        case 4:{
                                        nextState = STATE_CONFIRM_DELETE;
						closeMenu(false, 0);
                                        }
				}
				// Toggles leave nextState at 0, so both settings are written once, when the menu
				// is left.
				if (nextState != STATE_INVALID) {
					saveProgress();
				}
				break;
			}
			case STATE_HELP_TEXT: {
				if (isEnteringState) {
					// The MIDlet-Version property from the application descriptor is passed as the
					// replacement string for help text 122; any non-zero drawMenu result returns
					// to the main menu.
					String helpString = midlet.getAppProperty("MIDlet-Version");
					String[] strings = {helpString};
					showMenu(122, strings, -1, -1, 123, false, 0, scaleY(10));
				}
				if (drawMenu() != 0) {
					nextState = STATE_MAIN_MENU;
					closeMenu(false, 0);
				}
				break;
			}
			case STATE_PLAYING:
				if (isEnteringState) {
					// Frees the menu tiles and fonts before the level loads; later menu states
					// reload them with loadResources.
					unloadResources();
					game = new GameLevel(this, currentLevel);
					game.state = 0;
				}
				// The level runs one frame per call and returns 0 to keep playing or a state code
				// to leave.
				nextState = game.runFrame();
				if (nextState != STATE_INVALID) {
					// The level is released, garbage collection is requested and music stops on
					// the same frame it finishes.
					game.unload();
					game = null;
					System.gc();
					stopMusic();
				}
				break;
			case STATE_EXIT: {
				saveProgress();
				midlet.quit();
				break;
			}
			case STATE_LOGOS: {
				if (isEnteringState) {
					loadResources();
					// Uses text 78 and portrait tile 1 as the first logo image; drawIntroScreen
					// swaps the portrait as frames advance.
					showMenu(78, null, 1, 124, 123, true, 0, 0);
					frameCounter = 0;
				}
				nextState = drawIntroScreen();
				if (nextState != STATE_INVALID) {
					introPending = true;
				}
				// Incremented after drawIntroScreen, which relies on this to step through its
				// frame schedule.
				frameCounter++;
				break;
			}
			case STATE_LEVEL_SELECT: {
				if (isEnteringState) {
					// With at most 5 levels reached there is no list: the furthest level starts
					// directly. The break leaves the switch before drawMenu.
					if (maxLevel <= 5) {
						currentLevel = maxLevel;
						nextState = STATE_PLAYING;
						introPending = true;
						break;
					} else {
						String[] strings = new String[6];
                                                strings[0] = "1 - 1";
                                                strings[1] = "1 - 2";
                                                strings[2] = "2 - 1";
                                                strings[3] = "2 - 2";
                                                strings[4] = "3 - 1";
                                                strings[5] = "3 - 2";
						
						showMenuLines(strings, 5, 124, 123, true, 0, scaleY(10));
					}
				}
				int levelMenuResult = drawMenu();
				switch (levelMenuResult) {
					case 1: {
						nextState = STATE_MAIN_MENU;
						closeMenu(true, 0);
						break;
					}
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7: {
						nextState = STATE_PLAYING;
						// Results 2 to 7 map to levels 0 to 5; for example result 4 plays level 2.
						currentLevel = (char)(levelMenuResult - 2);
						closeMenu(true, 0);
						introPending = true;
						break;
					}
				}
				break;
			}
			case STATE_CODE_MODE_ASK: {
				if (isEnteringState) {
					String[] strings = new String[5];
                                        strings[0] = loadText(96);
                                        strings[1] = loadText(97);
                                        strings[2] = loadText(100);
                                        strings[3] = loadText(99);
                                        strings[4] = loadText(98);
                                        
					showMenuLines(strings, 4, 124, 123, true, 0, 0);
					// With maxLevel 6 the fixed code 5 is shown. Otherwise the remainder mod 4
					// lies in -3..3, so its absolute value picks code 0 to 3.
					if (maxLevel == 6) {
						codeIndex = 5;
					} else {
						codeIndex = (char)Math.abs(random.nextInt() % 4);
					}
					digitIndex = 0;
					codeStage = 0;
				}
				int askResult = drawCodeScreen();
				switch (askResult) {
					// Empty case that falls through into case 2, so both results return to the
					// main menu.
					case 1: {
					}
					case 2: {
						nextState = STATE_MAIN_MENU;
						closeMenu(true, 0);
						break;
					}
					case 3: {
						// Reached only after a full reveal with maxLevel at 6 or more, which
						// drawCodeScreen has already raised by one.
						nextState = STATE_CODE_MODE_ANSWER;
						closeMenu(true, 0);
						break;
					}
				}
				break;
			}
			case STATE_CODE_MODE_ANSWER: {
				if (isEnteringState) {
					loadResources();
					String[] strings = new String[4];
                                        strings[0] = loadText(102);
                                        strings[1] = loadText(104);
                                        strings[2] = loadText(105);
                                        strings[3] = loadText(103);
					showMenuLines(strings, 5, 124, 123, true, 0, scaleY(10));
				}
				int answerResult = drawMenu();
				switch (answerResult) {
					case 1: {
						nextState = STATE_MAIN_MENU;
						closeMenu(true, 0);
						break;
					}
					case 2:
					case 3:
					case 4:
					case 5: {
						introPending = true;
						nextState = STATE_PLAYING;
						// Results 2 to 5 give 6 to 9 before remapping; for example result 3 gives
						// 7, which becomes level 8.
						currentLevel = (char)(answerResult - 2 + 6);
						// The bonus entries map to levels in the order 6, 8, 9, 7
						if (currentLevel > 6) {
							if (currentLevel == 7) {
								currentLevel = 8;
							} else if (currentLevel == 8) {
								currentLevel = 9;
							} else if (currentLevel == 9) {
								currentLevel = 7;
							}
						}
						closeMenu(true, 0);
						break;
					}
				}
				break;
			}
			case STATE_CREDITS:
			case STATE_CREDITS_SPECIAL: {
				if (isEnteringState) {
					String[] creditLines = null;
					if (screenState == STATE_CREDITS_SPECIAL) {
						creditLines = loadStrings(94, null);
					} else {
						creditLines = loadStrings(93, null);
					}
					// Non-selectable, so drawMenu scrolls the credits one line per step; only
					// result 1 leaves.
					showMenuLines(creditLines, -1, -1, 123, false, 0, scaleY(10));
				}
				int creditsResult = drawMenu();
				switch (creditsResult) {
					case 1: {
						nextState = STATE_MAIN_MENU;
						closeMenu(true, 0);
						break;
					}
				}
				break;
			}
			case STATE_LEVEL_COMPLETE: {
				if (isEnteringState) {
					// Main levels: play the next one and raise and save maxLevel if it grew. For
					// example, finishing level 5 with maxLevel 5 makes both 6 and goes to the
					// finish screen; with maxLevel already 8 it returns to the main menu instead.
					if (currentLevel < 6) {
						nextState = STATE_PLAYING;
						currentLevel++;
						if (maxLevel < currentLevel) {
							maxLevel = currentLevel;
							saveProgress();
						}
						if (currentLevel == 6) {
							if (maxLevel == 6) {
								nextState = STATE_CODE_MODE_FINISH;
								// Leaves the outer switch early so STATE_CODE_MODE_FINISH is not
								// overwritten by the next line.
								break;
							}
							nextState = STATE_MAIN_MENU;
						}
						break;
					}
					// Bonus levels run in the order 6, 8, 9, 7
					if (currentLevel == 7) {
						// Level 7 is last in the bonus order, so finishing it returns to the bonus
						// list without changing maxLevel.
						nextState = STATE_CODE_MODE_ANSWER;
					} else if (currentLevel == 6) {
						// Each bonus step raises maxLevel to at least the next bonus index (8, 9,
						// 10), which adds one entry to the bonus list.
						if (maxLevel < 8) {
							maxLevel = 8;
						}
						saveProgress();
						currentLevel = 8;
						nextState = STATE_PLAYING;
					} else if (currentLevel == 8) {
						if (maxLevel < 9) {
							maxLevel = 9;
						}
						saveProgress();
						currentLevel = 9;
						nextState = STATE_PLAYING;
					} else if (currentLevel == 9) {
						if (maxLevel < 10) {
							maxLevel = 10;
						}
						saveProgress();
						currentLevel = 7;
						nextState = STATE_PLAYING;
					}
				}
				break;
			}
			case STATE_TRANSITION: {
				if (isEnteringState) {
					// frameCounter restarts so drawTransition counts its 36 frames from entry.
					showMenuLines(loadStrings(101, null), -1, -1, -1, false, 0, scaleY(35));
					frameCounter = 0;
				}
				int transitionResult = drawTransition();
				// drawTransition returns 5 on its 36th frame, and the program then exits.
				if (transitionResult == 5) {
					nextState = STATE_EXIT;
					closeMenu(true, 0);
				}
				break;
			}
                        case STATE_CONFIRM_DELETE:{
                            if(isEnteringState){
                                String[] deleteLines = loadStrings(91, null);

                                showMenuLines(deleteLines, 5, 84, 83, false, scaleX(10), scaleY(10));
                            }

                            int deleteResult = drawMenu();

                            // drawMenu returns 2 for action 10 or 5 and 3 for action 11 on this
                            // screen.
                            switch(deleteResult){
                                case 0:
                                    nextState = STATE_INVALID;
                                    break;
                                case 2:
                                    nextState = STATE_OPTIONS_MENU;
                                    closeMenu(false,0);
                                    break;
                                case 3:
                                    // Resets settings and progress to the loadProgress defaults
                                    // and saves them at once.
                                    soundEnabled = true;
                                    musicOn = true;
                                    maxLevel = 0;
                                    savedLevel = 0;
                                    saveProgress();
                                    nextState = STATE_OPTIONS_MENU;
                                    closeMenu(false,0);
                                    break;
                            }
                            break;
                        }
                        case STATE_CODE_MODE_FINISH:{
                            if (isEnteringState) {
				loadResources();
				String[] strings = loadStrings(133, null);
				showMenuLines(strings, 5, -1, 123, false, scaleX(20), scaleY(10));
			}
			int startResult = drawMenu();
			// Any non-zero result (action 10, 5 or 11) returns to the main menu.
			if (startResult != 0) {
				nextState = STATE_MAIN_MENU;
				closeMenu(false, 0);
			}
                            break;
                        }
		}
	}

        /**
         * Draws the code screen and returns 0 while running, 1 when the user backs out at the
         * prompt, 2 after a reveal below maxLevel 6, or 3 after raising maxLevel. Stage 1 adds a
         * true digit every 13 frames (frameCounter must exceed 12), so all four digits take 52
         * frames. Stage 2 waits another 13 frames. lines[0], lines[3] and lines[4] must contain a
         * newline, because the code splits them at indexOf("\n").
         */
        public int drawCodeScreen() {
		graphics.setColor(0);
		// Uses banner's height, so a loadResources call from an earlier state must have loaded it.
		graphics.fillRect(0, banner.height, screenWidth, screenHeight - banner.height);
		setSoftKeys((leftLabelIndex != -1) ? loadText(leftLabelIndex) : null, (rightLabelIndex != -1) ? loadText(rightLabelIndex) : null, true, 0, false);
		if (portrait != null) {
			banner.draw(0, 0, 0, 0);
			portrait.draw(scaleX(8), scaleY(7), 0, 0);
		}
		graphics.setFont(titleFont);
		graphics.setColor(0x00A4B5);
		graphics.drawString(lines[0].substring(0, lines[0].indexOf("\n")), scaleX(10), scaleY(12), Graphics.TOP | Graphics.LEFT);
		graphics.drawString(lines[0].substring(lines[0].indexOf("\n") + 1), scaleX(10), scaleY(25), Graphics.TOP | Graphics.LEFT);
		graphics.setFont(textFont);
		graphics.setColor(0xF66F00);
		if (codeStage == 0) {			
			graphics.drawString(lines[1], screenWidth / 2 - textFont.stringWidth(lines[1]) / 2, scaleY(46), Graphics.TOP | Graphics.LEFT);
		} else if (codeStage == 1) {
			graphics.drawString(lines[2], screenWidth / 2 - textFont.stringWidth(lines[2]) / 2 + 5, scaleY(46), Graphics.TOP | Graphics.LEFT);
			frameCounter++;
			// Show a random digit after the digits revealed so far
			int digit = Math.abs(random.nextInt() % 10);
			// Shows the real prefix plus one random digit. For example, with code 1972 and
			// digitIndex 2 it shows "19" followed by a random digit.
			codeInput = codes[codeIndex].substring(0, digitIndex) + digit;
			if (frameCounter > 12) {
				frameCounter = 0;
				digitIndex++;
				// After digitIndex grows, the shown text becomes the real prefix. It is kept as is
				// when the random digit already matched.
				if (!codeInput.equals(codes[codeIndex].substring(0, digitIndex))) {
					codeInput = codes[codeIndex].substring(0, digitIndex);
				}
				if (digitIndex == 4) {
					codeStage++;
				}
			}
		} else if (codeStage == 2) {
			frameCounter++;
			if (maxLevel == 6){
				drawText(lines[3].substring(0, lines[3].indexOf("\n")), screenWidth / 2 - textFont.stringWidth(lines[4]) / 2 + 13, scaleY(105), graphics, graphics.getColor());
                                drawText(lines[3].substring(lines[3].indexOf("\n") + 1), screenWidth / 2 - textFont.stringWidth(lines[4]) / 2 + 13, scaleY(115), graphics,graphics.getColor());
			} else {
				drawText(lines[4].substring(0, lines[4].indexOf("\n")), screenWidth / 2 - textFont.stringWidth(lines[4]) / 2 + 13, scaleY(105), graphics, graphics.getColor());
                                drawText(lines[4].substring(lines[4].indexOf("\n") + 1), screenWidth / 2 - textFont.stringWidth(lines[4]) / 2 + 13, scaleY(115), graphics, graphics.getColor());
			}
			if (frameCounter > 12) {
				if (maxLevel < 6) {
					return 2;
				} else {
					// Not saved here. It takes maxLevel from 6 to 7, so the bonus list then shows
					// one entry.
					maxLevel++;
					return 3;
				}
			}
		}
		if (codeStage != 0) {
			graphics.drawString(codeInput, screenWidth / 2 - textFont.stringWidth("0000") / 2, 2 + scaleY(67), Graphics.TOP | Graphics.LEFT);
		}
		// Actions 10 and 5 start the reveal from an empty prefix; this is checked after drawing,
		// so stage 1 draws from the next frame.
		if ((lastAction == 10 || lastAction == 5) && codeStage == 0) {
			codeStage++;
			digitIndex = 0;
			codeInput = "0";
			frameCounter = 0;
		}
		if (lastAction == 11 && codeStage == 0) {
			return 1;
		}
		return 0;
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Carregar Recursos">
	public void loadResources() {
		if (textFont == null) {
			textFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
		}
		if (titleFont == null) {
			titleFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
		}
		if (codes == null) {
			codes = new String[6];
			codes[0] = "1972";
			codes[1] = "3128";
			codes[2] = "2154";
			codes[3] = "1420";
			codes[4] = "5823";
			codes[5] = "2035";
		}
		if (selector == null) {
			selector = loadTile(7);
		}
		if (logo == null) {
			logo = loadTile(8);
		}
		if (banner == null) {
			banner = loadTile(6);
		}
		if (scrollArrow == null) {
			scrollArrow = loadTile(9);
		}
		System.gc();
	}

	/**
	 * Sets defaults first, so a missing record leaves sound and music on and all progress at 0.
	 * The read order must match the write order in saveProgress. closeBuffer runs whether or not a
	 * record was found.
	 */
	public void loadProgress() {
		soundEnabled = true;
		musicOn = true;
		maxLevel = 0;
		savedLevel = 0;
		boolean hasSave = readRecordStore("rms_irobot_v2");
		if (hasSave) {
			maxLevel = (char)readUnsignedByte();
			soundEnabled = readBool();
			musicOn = readBool();
			savedLevel = readUnsignedByte();
			setPageOffset(savedLevel);
		}
		closeBuffer();
	}

	public void saveProgress() {
		createBuffer();
		// maxLevel goes up to 10, which fits in one byte.
		writeByte(maxLevel);
		writeBool(soundEnabled);
		writeBool(musicOn);
		writeByte(savedLevel);
		saveRecordStore("rms_irobot_v2");
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Descarregar Recursos">
	public void unloadResources() {
		portrait = releaseTile(portrait);
		selector = releaseTile(selector);
		scrollArrow = releaseTile(scrollArrow);
		logo = releaseTile(logo);
		banner = releaseTile(banner);
		unloadAllTiles();
		textFont = null;
		titleFont = null;
		codes = null;

		codeInput = null;
		System.gc();
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Desenho de Menus">
	public int drawMenu() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		setSoftKeys((leftLabelIndex != -1) ? loadText(leftLabelIndex) : null, (rightLabelIndex != -1) ? loadText(rightLabelIndex) : null, true, 0, false);
		if (screenState == STATE_CODE_MODE_ANSWER) {
			visibleCount = maxLevel - 6;
		}
		if (scrolling) {
			// Keeps the selection inside the window. For example, with 4 visible rows and
			// selectedIndex 5, scrollOffset becomes at least 2.
			if (scrollOffset > selectedIndex) {
				scrollOffset = selectedIndex;
			} else if (scrollOffset < selectedIndex - (visibleCount - 1)) {
				scrollOffset = selectedIndex - (visibleCount - 1);
			}
		} else {
			scrollOffset = selectedIndex;
		}
		banner.draw(0, 0, 0, 0);
		if (portrait != null) {
			portrait.draw(scaleX(8), scaleY(7), 0, 0);
		}
		if (logo != null) {
			logo.draw(screenWidth / 2 - logo.width / 2, screenHeight - 30, 0, 0);
		}
		resetClip();
		graphics.setFont(textFont);
		int selectorOffset = 2;
		// Fixed layout for this frame; it replaces the lineX and startY that showMenuLines stored.
		int lineY = 1;
		startY = 5;
		int itemHeight = 11;
		lineX = 48;
		firstLineShifted = false;
                
		if (screenState == STATE_OPTIONS_MENU) {
			// The options screen draws every line and ignores visibleCount; only the first two
			// lines get on/off labels.
			for (int i = 0; i < lines.length; i++) {
				lineX = 12;
				startY = 15 + itemHeight;
				if (selectedIndex == i) {
					graphics.setColor(0);
				} else {
					graphics.setColor(0x736D6F);
				}
				graphics.drawString(lines[i], lineX, itemHeight * i + startY, Graphics.TOP | Graphics.LEFT);
				if (i == 0 || i == 1) {
					int textX = 0;
                                        String text = "";
					// Align the on/off labels after the longer of the two option names
					if (textFont.stringWidth(lines[0]) > textFont.stringWidth(lines[1])) {
						textX = (lineX + textFont.stringWidth(lines[0] + "  "));
					} else {
						textX = (lineX + textFont.stringWidth(lines[1] + "  "));
					}
					if (textX >= 78) {
						textX -= textFont.stringWidth(" ");
					}
					if (i == 0) {
						if (!soundEnabled) {
							text = loadText(89);
						} else {
							text = loadText(88);
						}
					}
					if (i == 1) {
						if (!musicOn) {
							text = loadText(89);
						} else {
							text = loadText(88);
						}
					}
					graphics.drawString(text, textX, itemHeight * i + startY, Graphics.TOP | Graphics.LEFT);
				}
			}
		} else {
			for (int i = 0; i < visibleCount; i++) {
				int desiredIdx = scrollOffset + i;
				if (desiredIdx < lines.length) {
					int textX = lineX;
					// On these two lists, text 102 being the fixed string "COMBATTIMENTO" picks a
					// screen-centred layout shifted left by 30; any other text uses a narrower
					// fixed centre.
					if (screenState == STATE_LEVEL_SELECT || screenState == STATE_CODE_MODE_ANSWER) {
						if (loadText(102).equals("COMBATTIMENTO")) {
							textX = screenWidth / 2 - textFont.stringWidth(lines[desiredIdx]) / 2 - 30;
						} else {
							textX = 41 - textFont.stringWidth(lines[desiredIdx]) / 2 + 8;
						}
					}
					if (screenState != STATE_CREDITS_SPECIAL && screenState != STATE_CREDITS && screenState != STATE_HELP_TEXT) {
						if (selectedIndex == desiredIdx) {
							if (screenState == STATE_MAIN_MENU) {
								selector.draw(textX, (i * itemHeight + startY) + selectorOffset, 0, 0);
								graphics.setColor(0xF4F4F4);
							} else {
								graphics.setColor(0);
							}
						} else {
							graphics.setColor(0x736D6F);
						}
					} else {
						// Credit and help lines are centred. The first arrow shows when lines lie
						// above, the second when more lines follow.
						textX = screenWidth / 2 - textFont.stringWidth(lines[desiredIdx]) / 2;
						graphics.setColor(0x4795D0);
						if (scrollOffset != 0) {
							scrollArrow.draw(scaleX(9), scaleY(78) + 5, 0, 0);
						}
						if (scrollOffset < lines.length - visibleCount) {
							scrollArrow.draw(screenWidth - 10 - scrollArrow.width, scaleY(78) + 5, 1, 0);
						}
					}
					if (screenState == STATE_LEVEL_SELECT) {
						// Pushes every level row down one row height so the header from text 95
						// fits above the first row.
						if (i == 0 && !firstLineShifted) {
							startY+= itemHeight;
							firstLineShifted = true;
						}
					}
					if (screenState == STATE_MAIN_MENU) {
                                                drawText(lines[desiredIdx], textX + 2, (i * itemHeight + startY) + lineY, graphics, graphics.getColor());
					} else if (screenState == STATE_LEVEL_SELECT) {
						drawText(lines[desiredIdx], textX - 10, i * itemHeight + startY, graphics, graphics.getColor());
					} else if (screenState == STATE_CONFIRM_DELETE) {
                                                drawText(lines[desiredIdx], 12, i * itemHeight + startY + 5, graphics, graphics.getColor());
					} else {
						if (screenState == STATE_CODE_MODE_FINISH) {
							if (desiredIdx == 0) {
                                                                drawText(lines[desiredIdx], 12, i * itemHeight + startY + 5, graphics, graphics.getColor());
								
							} else {
								drawText(lines[desiredIdx], 12, i * itemHeight + 35, graphics, graphics.getColor());
							}
						} else {
							drawText(lines[desiredIdx], textX, (i * itemHeight + startY), graphics, graphics.getColor());
						}
					}
					if (screenState == STATE_LEVEL_SELECT) {
						if (i == 0) {
                                                        drawText(loadText(95), textX - 20, (startY - itemHeight) + 2, graphics, 0x000000);
						}
					}
				}
			}
		}
		// The confirmation ignores selection movement and maps only the two actions.
		if (screenState == STATE_CONFIRM_DELETE) {
			if (lastAction == 10 || lastAction == 5) {
				return 2;
			}
			if (lastAction == 11) {
				return 3;
			}
			return 0;
		} else {
			if (lastAction == 1) {
				if (selectedIndex > 0) {
					selectedIndex--;
				}
			} else if (lastAction == 2) {
				if (screenState == STATE_CODE_MODE_ANSWER) {
					// Stops at the last unlocked bonus entry; for example, maxLevel 8 allows
					// indexes 0 and 1.
					if (selectedIndex < maxLevel - 6 - 1) {
						selectedIndex++;
					}
				} else if (scrolling) {
					if (selectedIndex < lines.length - 1) {
						selectedIndex++;
					}
				} else if (selectedIndex < lines.length - visibleCount) {
					selectedIndex++;
				}
			}
			if (lastAction == 10 || lastAction == 5) {
				return 2 + selectedIndex;
			}
			if (lastAction == 11) {
				return 1;
			}
			return 0;
		}
	}

	/**
	 * Loads text textId with its replacement strings, then lays it out through showMenuLines.
	 */
	public void showMenu(int textId, String[] replacements, int portraitId, int leftLabelId, int rightLabelId, boolean selectable, int x, int y) {
		showMenuLines(loadStrings(textId, replacements), portraitId, leftLabelId, rightLabelId, selectable, x, y);
	}

        /**
         * Stores the lines and soft-key ids, loads the portrait and works out how many rows fit.
         * When selectable is true it restores savedSelection, falling back to 0 if that is out of
         * range. It must be called on a state's entry frame, before its first drawMenu call.
         */
        public void showMenuLines(String[] lineStrings, int portraitId, int leftLabelId, int rightLabelId, boolean selectable, int x, int y) {
		lines = lineStrings;
		if (screenState == STATE_TRANSITION && textFont.getHeight() > 7) {
			// Only on the transition screen with a font taller than 7 pixels: drops the first four
			// characters of the last line.
			lines[lines.length - 1] = new String(lines[lines.length - 1].substring(4));
		}
		if (screenState == STATE_HELP_TEXT) {
			int index = -1;
			for (int i = 0; i < lines.length; i++) {
				if(lines[i].indexOf('(') != -1){
                                    index = i;
                                    break;
                                }					
			}
                        
			if(index >= 0){
                            // Keeps characters 0-3, character 5, and 7 up to the third-last. A
                            // 12-character line therefore shrinks to 4 + 1 + 3 = 8 characters.
                            StringBuffer txt = new StringBuffer(lines[index].substring(0,4));
                            txt.append(lines[index].charAt(5));
                            txt.append(lines[index].substring(7,lines[index].length()-2));
                            lines[index] = txt.toString();
                        }
		}
		dirty = false;
		leftLabelIndex = leftLabelId;
		rightLabelIndex = rightLabelId;
		if (portraitId != -1) {
			portrait = loadTile(portraitId);
		} else {
			portrait = null;
		}
		scrolling = selectable;
		lineX = x;
		startY = y;
		int itemHeight = scaleY(11);
		int verticalStart = startY + 1;
		int availableHeight = scaleY(90) - verticalStart;
		// For example, if scaleY were identity and y is 10: start 11, space 79, 79 / 11 = 7 rows,
		// and listTop 11 + (79 - 77) / 2 = 12.
		visibleCount = availableHeight / itemHeight;
		if (visibleCount > lines.length) {
			visibleCount = lines.length;
		}
		listTop = verticalStart + (availableHeight - visibleCount * itemHeight) / 2;
		if (selectable) {
			lineData = new int[lines.length];
		}
		selectedIndex = 0;
		scrollOffset = 0;
		if (selectable) {
			selectedIndex = savedSelection;
			if (selectedIndex > lines.length - 1) {
				selectedIndex = 0;
			}
			savedSelection = 0;
		}
		setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * With clearBuffers the portrait tile is released; otherwise only the reference is dropped.
	 * The selection is saved only for scrolling menus.
	 */
	public void closeMenu(boolean clearBuffers, int selection) {
		if (clearBuffers) {
			if (portrait != null) {
				portrait = releaseTile(portrait);
			}
		} else {
			portrait = null;
		}
		lineData = null;
		if (scrolling) {
			savedSelection = selection;
		}
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Visuais Variados">
	public void drawSplash() {
		resetClip();
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
                
		if (textFont == null) {
                    textFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
		}
		graphics.setFont(textFont);
		String[] introMessages = loadStrings(132, null);
		graphics.setColor(0xFFFFFF);
		int centerX = screenWidth >> 1;
		int fontHeight = textFont.getHeight();
		int firstMessageLen = textFont.stringWidth(introMessages[0]);
		int secondMessageLen = textFont.stringWidth(introMessages[1]);
		int startLineY = (screenHeight - fontHeight) >> 1;
		drawText(introMessages[0], centerX - (firstMessageLen >> 1), startLineY, graphics, graphics.getColor());
		startLineY += textFont.getHeight();
		drawText(introMessages[1], centerX - (secondMessageLen >> 1), startLineY, graphics, graphics.getColor());
	}

	/**
	 * Draws the current logo image and advances a schedule driven by frameCounter, which onUpdate
	 * increments after each call. It returns STATE_MAIN_MENU when the sequence ends and 0
	 * otherwise. The portrait is matched by reference against loadTile(2) and loadTile(0).
	 */
	public char drawIntroScreen() {
		graphics.setFont(textFont);
		if (scrolling) {
			if (portrait == loadTile(2)) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				drawSprite(portrait, 0, 0, true, 0, true, 0);
				logo.draw(screenWidth / 2 - logo.width / 2, scaleY(92), 0, 0);
				String rightsLine = loadText(130);
				int lineWidth = textFont.stringWidth(rightsLine.substring(0, rightsLine.indexOf("\n")));
				graphics.setColor(0xFFFFFF);
				drawText(rightsLine.substring(0, rightsLine.indexOf("\n")), screenWidth / 2 - lineWidth / 2, screenHeight - textFont.getHeight(), graphics, graphics.getColor());
				// Skipping is accepted only on the last image. Setting 168 makes the check below
				// end the sequence in this same call.
				if (lastAction == 5) {
					finished = true;
					frameCounter = 168;
				}
			} else if (portrait == loadTile(0)) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				drawSprite(portrait, 0, 0, false, 0, false, 0);
				String rightsLine = loadText(130);
				int lineWidth = textFont.stringWidth(rightsLine.substring(0, rightsLine.indexOf("\n")));
				graphics.setColor(0xFFFFFF);
				drawText(rightsLine.substring(0, rightsLine.indexOf("\n")), screenWidth / 2 - lineWidth / 2, screenHeight - textFont.getHeight() * 2, graphics, graphics.getColor());
				lineWidth = textFont.stringWidth(rightsLine.substring(rightsLine.indexOf("\n") + 1));
                                drawText(rightsLine.substring(rightsLine.indexOf("\n") + 1), screenWidth / 2 - lineWidth / 2, screenHeight - textFont.getHeight(), graphics, graphics.getColor());
                                
                                
			} else {
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				drawSprite(portrait, 0, 0, true, 0, true, 0);
			}
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}

                

		// Frame-driven sequence of intro images, ending when the sound stops or the user skips
		if (frameCounter == 36) {
			// After onUpdate's increment the counter is 72, so the first image shows for frames
			// 0-36 and the next image loads on the following frame.
			frameCounter = 71;
		} else if (frameCounter == 72) {
			portrait = releaseTile(portrait);
			portrait = loadTile(0);
		} else if (frameCounter == 108) {
			portrait = releaseTile(portrait);
			portrait = loadTile(2);
			playSound(149);
		} else if (frameCounter == 168) {
			if (!isSoundPlaying(149) || finished) {
				portrait = releaseTile(portrait);
				stopSound(149);
				return STATE_MAIN_MENU;
			}
			// Cancels the ++ in onUpdate, so the sequence holds at 168 until the sound ends or the
			// user skips.
			frameCounter--;
		}
		return 0;
	}

	/**
	 * Draws the logo, the centred lines and both halves of text 130 each frame. Each call
	 * increments frameCounter, and the method returns 5 when it reaches 36 after being reset on
	 * entry.
	 */
	public int drawTransition() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		logo.draw(screenWidth / 2 - logo.width / 2, 5, 0, 0);
		graphics.setFont(textFont);
		int itemHeight = scaleY(11);
		for (int i = 0; i < lines.length; i++) {
			int textX = 0;
			int desiredIdx = scrollOffset + i;
			if (desiredIdx < lines.length) {
				textX = screenWidth / 2 - textFont.stringWidth(lines[desiredIdx]) / 2;
				graphics.setColor(0x4795D0);
				drawText(lines[desiredIdx], textX, i * itemHeight + startY, graphics, graphics.getColor());
				String rightsLine = loadText(130);
				int lineWidth = textFont.stringWidth(rightsLine.substring(0, rightsLine.indexOf("\n")));
				graphics.setColor(0xFFFFFF);
				drawText(rightsLine.substring(0, rightsLine.indexOf("\n")), screenWidth / 2 - lineWidth / 2, screenHeight - textFont.getHeight() * 2, graphics, graphics.getColor());
				lineWidth = textFont.stringWidth(rightsLine.substring(rightsLine.indexOf("\n") + 1));
                                drawText(rightsLine.substring(rightsLine.indexOf("\n") + 1), screenWidth / 2 - lineWidth / 2, screenHeight - textFont.getHeight(), graphics, graphics.getColor());
			}
		}
		frameCounter++;
		if (frameCounter == 36) {
			return 5;
		}
		return 0;
	}



	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Eventos do Aplicativo">
	public void hideNotify() {
		// game is created on entering STATE_PLAYING, and cleared in the frame that ends the level,
		// one frame before the state moves on.
		if (screenState == STATE_PLAYING && game != null) {
			game.pauseGame();
		}
	}


	// </editor-fold>
        
    public void resetSavedSelection() {
        // Makes the next selectable menu start on its first entry; called once from initGame.
        savedSelection = 0;
    }

    // Entering the key sequence on the main menu unlocks all levels
    public void checkSecretSequence() {
        // A lastKey of 0 means no key this frame, which leaves the progress unchanged.
        if (lastKey == 0) {
            return;
        }
        if (sequenceMatch == 0xFF) {
            // Only the first key can start a match, so sequenceMatch becomes 0 and the next
            // expected key is index 1.
            for (int i = 0; i < 1; ++i) {
                if (lastKey == secretSequence[i]) {
                    sequenceMatch = i;
                    sequenceIndex = 1;
                    return;
                }
            }
        } else if (lastKey == secretSequence[sequenceIndex]) {
            ++sequenceIndex;
            if (sequenceIndex >= secretSequence.length) {
                // Not saved here; it reaches storage with the next saveProgress call.
                maxLevel = 10;
                sequenceIndex = 0;
                sequenceMatch = 0xFF;
            }
        } else {
            // A wrong key resets the sequence and is not itself tried as a new first key.
            sequenceMatch = 0xFF;
            sequenceIndex = 0;
        }
    }
}
