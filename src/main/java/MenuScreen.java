/*
 * Runs an animated menu panel as a small state machine. setState records a target state, animate
 * shrinks the panel to zero height, switches state through applyState and then grows the panel
 * back to full. update is called once per frame: it reads keys to move the selection, scroll
 * wrapped text or the high-score list, or type a high-score name, and calls activateItem when an
 * item is confirmed. render draws the panel box and its framing sprites, then calls renderItems
 * for the current state's contents. countLines and wrapText split long text into the shared
 * wrappedLines and lineWidths arrays. update returns codes that tell the caller to start a game,
 * quit or go back to the menu.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuScreen {
	public MenuScreen() {
		// slideOffset runs from 0 (panel collapsed) to 256 (fully open) and is stepped by animate.
		slideOffset = 0;							

		// per state: top, width, height, item count
		layout = new int[][] {
			new int[] {  0,   0,  0, 1 },
	   		new int[] { 52, 100, 68, 6 },
			new int[] { 52, 100, 84, 1 },
			new int[] { 52, 100, 84, 1 },
			new int[] { 52, 100, 60, 3 },
			new int[] { 16, 100, 68, 4 },
			new int[] { 52, 120, 80, 2 },
			new int[] { 52, 100, 84, 1 },
			new int[] { 20, 100, 75, 1 },
			new int[] { 50,  90, 60, 3 },
			new int[] { 50, 100, 50, 2 }
		};

		// setLength fills the buffer to NAME_LENGTH characters up front, so setCharAt works at any
		// index from 0 to 11 without growing the buffer.
		nameChars = new char[NAME_LENGTH];
		nameBuffer = new StringBuffer(NAME_LENGTH);
		nameBuffer.setLength(NAME_LENGTH);
	}


	/**
	 * Fills the static labels from LanguageStrings. pendingText is cleared here, so a text page
	 * requested afterwards needs pendingText set again before setState(STATE_TEXT_PAGE); otherwise
	 * countLines returns 0 and the page is empty.
	 */
	public void loadStrings() {
		labelPlay = LanguageStrings.translate("MenuMainPlay");
		labelHighscore = LanguageStrings.translate("MenuMainHighscore");
		labelInstructions = LanguageStrings.translate("MenuMainInstructions");
		labelOptions = LanguageStrings.translate("MenuMainOptions");
		labelAbout = LanguageStrings.translate("MenuMainAbout");
		labelExit = LanguageStrings.translate("MenuMainExit");

		labelSoundsOn = LanguageStrings.translate("MenuOptionsSoundsOn");
		labelSoundsOff = LanguageStrings.translate("MenuOptionsSoundsOff");
		labelVibrationOn = LanguageStrings.translate("MenuOptionsVibrationOn");
		labelVibrationOff = LanguageStrings.translate("MenuOptionsVibrationOff");
		labelTutorialOn = LanguageStrings.translate("MenuOptionsTutorialOn");
		labelTutorialOff = LanguageStrings.translate("MenuOptionsTutorialOff");
		labelBack = LanguageStrings.translate("MenuOptionsBack");

		labelContinue = LanguageStrings.translate("MenuPauseContinue");
		labelPause = LanguageStrings.translate("MenuPause");
		labelShowMap = LanguageStrings.translate("MenuPauseShowMap");
		labelHideMap = LanguageStrings.translate("MenuPauseHideMap");
		labelSaveGame = LanguageStrings.translate("MenuPauseSaveGame");

		instructionsText = LanguageStrings.translate("MenuInstructionsText");

		// The newline makes wrapText end the fixed first line there, so it stays on its own line
		// above the translated text.
		aboutText = "A Game by Northwind Games \n" +
			    LanguageStrings.translate("MenuAboutText");

		labelNewHighscore = LanguageStrings.translate("MenuNewHighscore");
		labelDelete = LanguageStrings.translate("MenuNewHighscoreDel");
		labelEnd = LanguageStrings.translate("MenuNewHighscoreEnd");

		labelDifficulty = LanguageStrings.translate("MenuDifficulty");
		labelEasy = LanguageStrings.translate("MenuDifficultyEasy");
		labelMedium = LanguageStrings.translate("MenuDifficultyMedium");
		labelHard = LanguageStrings.translate("MenuDifficultyHard");
		
		labelPlayGame = LanguageStrings.translate("MenuPlay");
		labelNewGame = LanguageStrings.translate("MenuNewGame");
		labelLoadGame = LanguageStrings.translate("MenuLoadGame");

		pendingText = null;
	}


	/**
	 * currentState is set to STATE_NONE first so that setState(STATE_MAIN) at the end passes its
	 * inequality check and the main panel grows open from zero height.
	 */
	public void open(boolean showBackground) {
		currentState = STATE_NONE;

		slideOffset = 0;
		tick = 0;

		startingGame = false;
		quitting = false;
		exitingToMenu = false;
		closePending = false;
		needsRedraw = true;
		busy = false;

		HugoCC.idleFrames = 0;

		// Sets AnimatedSprite's static clip bounds to the whole view before any menu sprite is
		// painted.
		AnimatedSprite.clipRight = HugoCC.viewWidth;
		AnimatedSprite.clipBottom = HugoCC.viewHeight;

		arrowSprite = SpriteBank.findSprite("introArrow.kspr");
		logoSprite = SpriteBank.findSprite("logo.kspr");
		mapLeftSprite = SpriteBank.findSprite("Map_Outline_Left.kspr");
		mapRightSprite = SpriteBank.findSprite("Map_Outline_Right.kspr");
		scrollSprite = SpriteBank.findSprite("Menu_Scroll.kspr");

		setState(STATE_MAIN);
	}


	/**
	 * Drops the sprite references; open fetches them again. render checks the map, logo and arrow
	 * sprites for null before painting them.
	 */
	public void release() {
		mapLeftSprite = null;
		mapRightSprite = null;
		scrollSprite = null;

		arrowSprite = null;
		logoSprite = null;
	}


	/**
	 * The switch is deferred: only targetState changes here, and animate calls applyState once the
	 * panel has collapsed. Asking for the state that is already current does nothing, so it does
	 * not reset the name entry or rewrap text.
	 */
	public void setState(int state) {
		if(state != currentState) {
			if(state == STATE_PAUSE)
				closePending = false;

			if(state == STATE_TEXT_PAGE) {
				closePending = false;

				Font fontNormal = HugoCC.getFont(0);
				// A text page is wrapped here rather than in applyState, to the panel width minus
				// 6 (100 - 6 = 94 px for this state).
				lineCount = countLines(pendingText, fontNormal, layout[STATE_TEXT_PAGE][1] - 6);

				wrappedLines = new String[lineCount];
				lineWidths = new int[lineCount];

				wrapText(pendingText, wrappedLines, lineWidths, fontNormal, layout[STATE_TEXT_PAGE][1] - 6);
			}

			if(state == STATE_NEW_HIGHSCORE) {
				keyRow = 0;
				keyColumn = 0;
				nameCursor = 0;

				// '.' fills the display array and char 0 fills the buffer. With nameCursor at 0,
				// renderItems shows an empty pair of quotes.
				for(int k = 0; k < NAME_LENGTH; k++) {
					nameChars[k] = '.';
					nameBuffer.setCharAt(k, (char)0);
				}
			}

			targetState = state;
		}
	}


	/**
	 * Called only from animate, once slideOffset has reached 0. It frees the wrapped text when
	 * leaving instructions or about, wraps the new text when entering either of them, and restores
	 * the selection saved for the new state.
	 */
	private void applyState(int state) {
		if(currentState == STATE_INSTRUCTIONS || currentState == STATE_ABOUT) {
			wrappedLines = null;
			lineWidths = null;
		}

		if(state == STATE_INSTRUCTIONS) {
			Font fontNormal = HugoCC.getFont(0);

			lineCount = countLines(instructionsText, fontNormal, layout[STATE_INSTRUCTIONS][1] - 6);

			wrappedLines = new String[lineCount];
			lineWidths = new int[lineCount];

			wrapText(instructionsText, wrappedLines, lineWidths, fontNormal, layout[STATE_INSTRUCTIONS][1] - 6);
		}

		if(state == STATE_ABOUT) {
			Font fontNormal = HugoCC.getFont(0);

			lineCount = countLines(aboutText, fontNormal, layout[STATE_ABOUT][1] - 6);

			wrappedLines = new String[lineCount];
			lineWidths = new int[lineCount];

			wrapText(aboutText, wrappedLines, lineWidths, fontNormal, layout[STATE_ABOUT][1] - 6);
		}

		currentState = state;
		scrollPos = 0;

		// Pause and text pages always open on their first item. Other states return to the item
		// selected when they were last left; savedSelections is indexed by state constant.
		if(currentState == STATE_PAUSE || currentState == STATE_TEXT_PAGE) selectedItem = 0;
		else selectedItem = savedSelections[currentState];
	}


	/**
	 * Runs each frame. While busy or a dialog is shown, the panel closes and stays closed. While a
	 * switch is pending, it closes and applyState runs on the frame the offset reaches zero or
	 * below. Otherwise it opens up to 256. With SLIDE_STEP at 100, a switch from 256 goes 156, 56,
	 * -44 (switch), 56, 156, 256. A target of STATE_NONE leaves the panel closed, because the last
	 * branch skips STATE_NONE.
	 */
	public void animate() {
		if(busy || DialogBox.isActive()) {
			slideOffset -= SLIDE_STEP;
			if(slideOffset <= 0) slideOffset = 0;
		} else if(currentState != targetState) {
			slideOffset -= SLIDE_STEP;
			if(slideOffset <= 0) {
				savedSelections[currentState] = selectedItem;
				applyState(targetState);
			}
		} else if(currentState != STATE_NONE) {
			slideOffset += SLIDE_STEP;
			if(slideOffset >= 256) slideOffset = 256;
		}

		int midX = HugoCC.viewWidth >> 1;
		int midY = layout[currentState][0] + (layout[currentState][2] >> 1);
		int halfWidth = layout[currentState][1] >> 1;
		// The >> 9 halves height * slideOffset / 256, giving half the box height. For the main
		// panel at 256 this is 68 * 256 >> 9 = 34, and with midY = 52 + 34 = 86 the box spans 52
		// to 120. render draws nothing while slideOffset is not positive, so the inverted box on a
		// negative switch frame is never painted.
		int halfHeight = layout[currentState][2] * slideOffset >> 9;

		boxLeft = midX - halfWidth;
		boxRight = midX + halfWidth;
		boxTop = midY - halfHeight;
		boxBottom = midY + halfHeight;
	}


	/**
	 * Acts on selectedItem for the current state. The item numbers match the order in which
	 * renderItems draws each state's items.
	 */
	public void activateItem() {
		switch(currentState) {
			case STATE_MAIN:
					switch(selectedItem) {
						case 0: setState(STATE_NEW_GAME); break;
						case 1: setState(STATE_HIGHSCORE); break;
						case 2: setState(STATE_INSTRUCTIONS); break;
						case 3: setState(STATE_OPTIONS); break;
						case 4: setState(STATE_ABOUT); break;
						case 5:
								// Exit from the main menu closes the panel, stops the music and
								// starts a GameScreen scroll. update returns -1 once the scroll
								// has finished and the panel is closed.
								setState(STATE_NONE);

								MusicPlayer.stopTrack();
								GameScreen.startScroll(0, 256, HugoCC.colorWhite);
								quitting = true;
								break;
					}
					break;

			case STATE_HIGHSCORE:
			case STATE_INSTRUCTIONS:
			case STATE_ABOUT:
					setState(STATE_MAIN);
					break;

			case STATE_TEXT_PAGE:
					setState(STATE_NONE);

					closePending = true;
					break;

			case STATE_OPTIONS:
					switch(selectedItem) {
						case 0:
								if(GameScreen.soundOn) {
									GameScreen.soundOn = false;
									MusicPlayer.stopTrack();
								} else {
									GameScreen.soundOn = true;
									MusicPlayer.startTrack(false, 3);
								}
								break;

						case 1:
								// Each option takes effect at once. Only item 2 (back) saves the
								// settings, and key 6 in update also saves when leaving options.
								if(GameScreen.tutorialOn) GameScreen.tutorialOn = false;
								else GameScreen.tutorialOn = true;
								break;

						case 2:
								GameScreen.saveSettings();
								setState(STATE_MAIN);
								break;
					}
					break;

			case STATE_PAUSE:
					switch(selectedItem) {
						case 0:
								setState(STATE_NONE);

								closePending = true;
								break;

						case 1:
								// The map item toggles GameLevel.hudHidden only when bit value 4
								// of playerInventory is set, which is the same test renderItems
								// uses to draw that item grey. With the bit clear, the item still
								// closes the pause panel.
								if((GameLevel.playerInventory & 4) != 0)
								{
									if(GameLevel.hudHidden) GameLevel.hudHidden = false;
									else GameLevel.hudHidden = true;
								}

								setState(STATE_NONE);

								closePending = true;
								break;

						case 2:
								GameScreen.saveGame();
								setState(STATE_NONE);

								closePending = true;
								break;

						case 3:
								setState(STATE_NONE);

								GameScreen.startScroll(0, 256, HugoCC.colorBackground);
								exitingToMenu = true;
								break;
					}
					break;

			case STATE_DIFFICULTY:
					// The difficulty is the selected index, which matches the drawn order easy,
					// medium, hard (0 to 2). restoreFlag false marks a fresh game; the load path
					// sets it to true.
					startingGame = false;	GameLevel.difficulty = selectedItem;

					startingGame = true;
					
					GameScreen.restoreFlag = false;					
					
					GameScreen.startScroll(0, 256, HugoCC.colorBackground);
					MusicPlayer.stopTrack();
					
					setState(STATE_NONE);
					break;
					
			case STATE_NEW_GAME:			//play game
					switch(selectedItem) {
						case 0:						//new game
								setState(STATE_DIFFICULTY);
								break;
								
						case 1:						//load game
								// Load does nothing when there is no saved game, which matches
								// renderItems drawing that item grey.
								if(GameScreen.hasSavedGame()){
									GameScreen.loadGame();
								
									startingGame = true;
									GameScreen.restoreFlag = true;
									
									GameScreen.startScroll(0, 256, HugoCC.colorBackground);										
									MusicPlayer.stopTrack();							
									
									setState(STATE_NONE);
								}
								break;
					}
					break;					
					
		}
	}


	/**
	 * Returns 0 when not rendering, after only animating the panel. While rendering it returns 2
	 * to start a game, -1 to quit or 1 to return to the menu once the matching GameScreen scroll
	 * has finished and the panel is closed. In any other frame it passes on GameScreen.getState().
	 */
	public int update(boolean render) {
		visible = render;
		tick++;

		if(render) {
			// Menu keys are ignored during a state change, while starting or quitting, while busy,
			// and while a dialog is up. In that case only a text dialog gets keys: 3 and 2 scroll
			// it, and 5, 4 or 6 close it and stop sound playback.
			if(targetState != currentState || startingGame || quitting || busy || DialogBox.isActive()) {
				if(DialogBox.isActive() && DialogBox.hasText) {
					if(HugoCC.isKeyHeld(3)) DialogBox.scrollDown();
					if(HugoCC.isKeyHeld(2)) DialogBox.scrollUp();

					if(HugoCC.isKeyPressed(5) ||
						HugoCC.isKeyPressed(4) || HugoCC.isKeyPressed(6)) {
						DialogBox.hide();
						SoundEffects.stopPlayback();
					}
				}
			} else {
				// Key 5 activates at any point of the opening slide, but key 4 activates only once
				// the panel is fully open.
				if(HugoCC.isKeyPressed(5) ||
					(HugoCC.isKeyPressed(4) && slideOffset == 256))
					activateItem();

				if(HugoCC.isKeyPressed(6) && slideOffset == 256) {
					// Key 6 backs out: from the main menu it quits, during a game dialog it closes
					// the panel, and from any other state except high-score entry it returns to
					// the main menu.
					if(currentState == STATE_MAIN) {
						setState(STATE_NONE);

						GameScreen.startScroll(0, 256, HugoCC.colorWhite);
						quitting = true;
					} else if(GameScreen.inDialog) {
						setState(STATE_NONE);

						closePending = true;
					} else {
						if(currentState == STATE_OPTIONS) GameScreen.saveSettings();
						
						if(currentState != STATE_NEW_HIGHSCORE) setState(STATE_MAIN);
					} 
				}
				
				if(currentState == STATE_INSTRUCTIONS || currentState == STATE_ABOUT || currentState == STATE_TEXT_PAGE) {
					// All three text states use the instructions height (75) here. For example, 10
					// lines with a lineHeight of 12 give 120 - (75 - 24) + 7 = 76, or 69 for a
					// text page. For short text the limit is negative; the limit is checked before
					// zero, so scrollPos ends at 0 with both flags false, and renderItems then
					// centres the text.
					int scrollLimit = lineCount * HugoCC.lineHeight - (layout[STATE_INSTRUCTIONS][2] - HugoCC.lineHeight * 2) + 7;
					if(currentState == STATE_TEXT_PAGE) scrollLimit -= 7;

					if(HugoCC.isKeyHeld(3)) scrollPos += 5;
					if(HugoCC.isKeyHeld(2)) scrollPos -= 5;

					if(scrollPos >= scrollLimit) {
						canScrollDown = false;
						scrollPos = scrollLimit;
					} else canScrollDown = true;

					if(scrollPos <= 0) {
						scrollPos = 0;
						canScrollUp = false;
					} else canScrollUp = true;
				} else if(currentState == STATE_HIGHSCORE) {
					// Each entry takes ROW_HEIGHT pixels. For example, 10 scores with a lineHeight
					// of 12 give 10 * 28 - 70 = 210. Here zero is checked first and the limit
					// last.
					int scrollLimit = GameScreen.highScoreCount * ROW_HEIGHT - 70;

					if(HugoCC.isKeyHeld(3)) scrollPos += 5;
					if(HugoCC.isKeyHeld(2)) scrollPos -= 5;

					if(scrollPos <= 0) {
						scrollPos = 0;
						canScrollUp = false;
					} else canScrollUp = true;

					if(scrollPos >= scrollLimit) {
						scrollPos = scrollLimit;
						canScrollDown = false;
					} else canScrollDown = true;
				} else if(currentState == STATE_NEW_HIGHSCORE) {
					// moving between the letter rows and the delete/end row remaps the column
					if(HugoCC.isKeyPressed(3)) {
						// The letter grid is 8 cells of 15 px per row, but row 3 holds Y, Z,
						// Delete (drawn near column 4) and End (drawn near column 6). Moving down
						// from row 2 maps column 0 to 0, columns 1 and 2 to 1, columns 3 to 5 to
						// Delete, and columns 6 and 7 to End.
						if(keyRow == 2 && keyColumn != 0) {
							if(keyColumn < 3 && keyColumn > 0) keyColumn = 1;
							else if(keyColumn < 6) keyColumn = 2;
							else keyColumn = 3;
						}

						keyRow++;
						if(keyRow > 3) keyRow = 3;
					}

					// Going up from row 3 reverses the mapping, so Delete returns to column 4 and
					// End to column 6. Y and Z keep their columns.
					if(HugoCC.isKeyPressed(2)) {
						if(keyRow == 3) {
							if(keyColumn == 2) keyColumn = 4;
							else if(keyColumn == 3) keyColumn = 6;
						}

						keyRow--;
						if(keyRow < 0) keyRow = 0;
					}

					if(HugoCC.isKeyPressed(1)) keyColumn++;
					if(HugoCC.isKeyPressed(0)) keyColumn--;

					if(keyColumn < 0) keyColumn = 0;
					if(keyRow != 3)	{ if(keyColumn > 7) keyColumn = 7; }
					else			{ if(keyColumn > 3) keyColumn = 3; }

					// Key 6 jumps the cursor straight to End instead of leaving the screen.
					if(HugoCC.isKeyPressed(6)) { keyRow = 3; keyColumn = 3; }

					if(HugoCC.isKeyPressed(4) || HugoCC.isKeyPressed(5)) {
						// Confirming End submits the typed prefix, or a single space if nothing
						// was typed, and then shows the high-score table.
						if(keyColumn == 3 && keyRow == 3) {
							String str = nameBuffer.toString();
							if(nameCursor != 0)
								str = str.substring(0, nameCursor);
							else
								str = " ";

							GameScreen.addHighScore(str);
							setState(STATE_HIGHSCORE);
						} else if(keyColumn == 2 && keyRow == 3) {
							// Delete steps back one character and zeroes it. At an empty name it
							// clears index 0 again.
							nameCursor--;
							if(nameCursor < 0) nameCursor = 0;
							nameBuffer.setCharAt(nameCursor, (char)0);
						} else {
							// A full name pins the cursor at the last slot, so each further letter
							// replaces the final character.
							if(nameCursor >= NAME_LENGTH) nameCursor = NAME_LENGTH - 1;
							// The letter is the cell index from 'A'. For example, row 3 column 1
							// gives 'A' + 1 + 24 = 'Z'.
							char pushChar = (char)('A' + (char)(keyColumn + (keyRow * 8)) );

							nameChars[nameCursor] = pushChar;
							nameBuffer.setCharAt(nameCursor, pushChar);
							nameCursor++;
						}
					}
				} else {
					// Generic lists clamp the selection to the range 0 to item count - 1, with the
					// count taken from column 3 of layout.
					if(HugoCC.isKeyPressed(3)) {
						selectedItem++;
						if(selectedItem >= layout[currentState][3]) selectedItem = layout[currentState][3] - 1;
					}

					if(HugoCC.isKeyPressed(2)) {
						selectedItem--;
						if(selectedItem < 0) selectedItem = 0;
					}
				}
			}

			// needsRedraw is true only after a render that drew no panel, so the game dialog flag
			// is cleared once the panel has fully closed.
			if(needsRedraw && closePending) GameScreen.inDialog = false;

			// Starting, quitting and returning to the menu all wait until the panel is closed and
			// GameScreen's scroll has finished. Until then the frame falls through to animate.
			if(startingGame && needsRedraw && !GameScreen.isScrolling()) {
				GameScreen.showSpeech(false, null);
				return 2;
			}

			if(quitting && needsRedraw && !GameScreen.isScrolling()) return -1;

			if(exitingToMenu && needsRedraw && !GameScreen.isScrolling()) {
				GameScreen.inDialog = false;

				GameScreen.startScroll(256, 0, HugoCC.colorBackground);
				return 1;
			}

			animate();
			DialogBox.update();
			return GameScreen.getState();
		}

		// When not rendering, keys are skipped but the slide still advances.
		animate();
		return 0;
	}


	/**
	 * The panel is drawn only while it is open and the last update rendered. Otherwise needsRedraw
	 * is set, which update reads as a sign that the panel is closed.
	 */
	public void render(Graphics g) {
		if(g != null) {
			Background.setClip(g, 0, 0, HugoCC.viewWidth, HugoCC.viewHeight);

			if(slideOffset > 0 && visible) {
				int y1 = boxTop;
				int y2 = boxBottom;
				int x1 = boxLeft;
				int x2 = boxRight;

				g.setColor(panelColor);
				g.fillRect(x1, y1, x2 - x1, y2 - y1);

				if(mapLeftSprite != null && mapRightSprite != null) {
					int spriteY = layout[currentState][0];
					// This many side tiles, stacked from the panel's full-size top, reach past the
					// current bottom edge. The clip trims them to the current box height so they
					// appear as the box grows.
					int i = (y2 - layout[currentState][0]) / mapLeftSprite.height + 1;

					Background.setClip(g, 0, y1, HugoCC.viewWidth, y2 - y1);
					for(int k = 0; k < i; k++) {
						mapLeftSprite.setPosition2(x1 - mapLeftSprite.width, spriteY);
						mapLeftSprite.paint2(g);

						mapRightSprite.setPosition2(x2, spriteY);
						mapRightSprite.paint2(g);

						spriteY += mapLeftSprite.height;
					}

					Background.setClip(g, 0, 0, HugoCC.viewWidth, HugoCC.viewHeight);

					// Integer division drops any remainder. The flipped frame-1 tile placed to end
					// at endScrollX covers the gap on the right.
					int howMany = (x2 - x1 + (mapLeftSprite.width << 1)) / scrollSprite.width;
					int startScrollX = x1 - mapLeftSprite.width;
					int scrollX = startScrollX;

					// Along the top and bottom edges, frame 1 is used for the first tile, frame 2
					// for the rest, a flipped frame 1 near the right end, and frame 0 as the caps
					// beyond both ends.
					scrollSprite.setFrame(1);
					for(int k = 0; k < howMany; k++) {
						scrollSprite.setPosition2(scrollX, y1 - scrollSprite.height);
						scrollSprite.paint2(g);

						scrollSprite.setPosition2(scrollX, y2 - 1);
						scrollSprite.paint2(g);

						if(k == 0) scrollSprite.setFrame(2);
						scrollX += scrollSprite.width;
					}

					scrollSprite.setFrame(1);
					int endScrollX = x2 + mapLeftSprite.width;

					scrollSprite.setPosition2(endScrollX - scrollSprite.width, y1 - scrollSprite.height);
					scrollSprite.paintFlipped(g, true);
					scrollSprite.setPosition2(endScrollX - scrollSprite.width, y2 - 1);
					scrollSprite.paintFlipped(g, true);

					scrollSprite.setFrame(0);
					scrollSprite.setPosition2(endScrollX, y1 - scrollSprite.height);
					scrollSprite.paintFlipped(g, true);
					scrollSprite.setPosition2(endScrollX, y2 - 1);
					scrollSprite.paintFlipped(g, true);

					scrollSprite.setPosition2(startScrollX - scrollSprite.width, y1 - scrollSprite.height);
					scrollSprite.paint2(g);
					scrollSprite.setPosition2(startScrollX - scrollSprite.width, y2 - 1);
					scrollSprite.paint2(g);
				}

				// Contents are clipped one pixel inside the box, so text never covers the border
				// while the box is still growing.
				Background.setClip(g, x1 + 1, y1 + 1, x2 - x1 - 2, y2 - y1 - 2);
				renderItems(g);
				Background.setClip(g, 0, 0, HugoCC.viewWidth, HugoCC.viewHeight);

				needsRedraw = false;
			} else needsRedraw = true;

			if(GameScreen.state != 2 && logoSprite != null) {
				logoSprite.setPosition2((HugoCC.viewWidth - logoSprite.width) >> 1, 1);
				logoSprite.paint2(g);
			}

			DialogBox.paint(g);
		}
	}


	/**
	 * The h values are offsets from the panel's full-size top; drawLabelColored adds
	 * layout[currentState][0]. Titles pass id -1, which selectedItem never equals, so titles never
	 * switch fonts as a selection.
	 */
	public void renderItems(Graphics g) {
		Font fontNormal = HugoCC.getFont(0);
		Font fontBold = HugoCC.getFont(1);

		int x1 = 0; int y1 = 0; int h;

		switch(currentState) {
			case STATE_MAIN:
					h = 2;
					drawLabel(g, fontNormal, fontBold, labelPlay, h, true, 0); h += 10;
					drawLabel(g, fontNormal, fontBold, labelHighscore, h, true, 1); h += 10;
					drawLabel(g, fontNormal, fontBold, labelInstructions, h, true, 2); h += 10;
					drawLabel(g, fontNormal, fontBold, labelOptions, h, true, 3); h += 10;
					drawLabel(g, fontNormal, fontBold, labelAbout, h, true, 4); h += 10;
					drawLabel(g, fontNormal, fontBold, labelExit, h, true, 5);
					break;

			case STATE_HIGHSCORE:
					h = 2;
					drawLabel(g, fontBold, fontBold, labelHighscore, h, true, 0); h += 10 + 4;

					x1 = boxLeft + 2;
					y1 = h + layout[currentState][0];
					// Clipping starts just below the title, but never above the box top while the
					// box is still opening.
					int y2 = y1 - 2; if(boxTop > y2) y2 = boxTop;

					Background.setClip(g, x1, y2 + 2, (boxRight - boxLeft) - 4, (boxBottom - y2) - 4);
					g.setFont(fontNormal);

					// The remainder shifts the rows up for pixel scrolling. For example, scrollPos
					// 30 with ROW_HEIGHT 28 starts at entry 1, drawn 2 px above y1.
					int bottom = y1 - scrollPos % ROW_HEIGHT;
					int pushBottom = bottom;

					int i = (scrollPos / ROW_HEIGHT);
					// Draws only the rows that can be visible, plus two to cover partial rows, and
					// never more than highScoreCount.
					int totHeight = i + ((layout[currentState][2] - h) / ROW_HEIGHT) + 2;
					if(totHeight > GameScreen.highScoreCount) totHeight = GameScreen.highScoreCount;

					for(int k = i; k < totHeight; k++) {
						String tmpStr = "" + GameScreen.highScores[k];
						int strWidth = fontNormal.stringWidth(tmpStr);

						g.setColor(0xffffff);
						g.drawString((k + 1) + ". " + GameScreen.highNames[k],
								boxLeft + 12, pushBottom, Graphics.TOP | Graphics.LEFT);
						g.drawString(tmpStr,
								boxRight - (strWidth + 12), pushBottom + HugoCC.lineHeight, Graphics.TOP | Graphics.LEFT);

						pushBottom += ROW_HEIGHT;
					}

					Background.setClip(g, 0, 0, HugoCC.viewWidth, HugoCC.viewHeight);

					if(slideOffset == 256 && arrowSprite != null) {
						x1 = boxRight - ((5 * arrowSprite.width) >> 1);
						y1 = boxBottom - (arrowSprite.height >> 1);

						if(canScrollUp) {
							// (tick & 4) >> 2 switches between 0 and 1 every 4 ticks, so the up
							// arrow (frame 1) and down arrow (frame 0) bob in opposite directions.
							arrowSprite.setPosition2(x1, y1 - ((tick & (1 << 2)) >> 2));
							arrowSprite.setFrame(1);

							arrowSprite.paint2(g);
						}

						if(canScrollDown) {
							arrowSprite.setPosition2(x1 + arrowSprite.width, y1 + ((tick & (1 << 2)) >> 2));
							arrowSprite.setFrame(0);

							arrowSprite.paint2(g);
						}
					}

					Background.setClip(g, boxLeft + 1, boxTop + 1, (boxRight - boxLeft) - 2, (boxBottom - boxTop) - 2);

					break;

			case STATE_INSTRUCTIONS:
			case STATE_ABOUT:
			case STATE_TEXT_PAGE:
					h = 2;
					if(currentState == STATE_INSTRUCTIONS || currentState == STATE_ABOUT) {
						if(currentState == STATE_INSTRUCTIONS)
							drawLabel(g, fontBold, fontBold, labelInstructions, h, true, -1);
						else
							drawLabel(g, fontBold, fontBold, labelAbout, h, true, -1);

						h += 10 + 2;
					}

					x1 = boxLeft + 2;
					y1 = h + layout[currentState][0];
					y2 = y1 - 2; if(boxTop > y2) y2 = boxTop;

					Background.setClip(g, x1, y2 + 2, (boxRight - boxLeft) - 4, (boxBottom - y2) - 4);
					g.setFont(fontNormal);

					// Uses the same paging as the score list, with one lineHeight per line instead
					// of ROW_HEIGHT.
					bottom = y1 - scrollPos % HugoCC.lineHeight;

					i = (scrollPos / HugoCC.lineHeight);
					totHeight = i + ((layout[currentState][2] - h) / HugoCC.lineHeight) + 2;
					if(totHeight > lineCount) totHeight = lineCount;

					// text that fits without scrolling is centred vertically
					if(!canScrollUp && !canScrollDown)
						bottom = layout[currentState][0] + ((layout[currentState][2] - (lineCount * HugoCC.lineHeight)) >> 1);

					for(int k = i; k < totHeight; k++) {
						if(wrappedLines[k] != null) {
							g.setColor(0xffffff);
							// Each line is centred on the view using the width that wrapText
							// stored for it.
							g.drawString(wrappedLines[k],
									(HugoCC.viewWidth - lineWidths[k]) >> 1, bottom, Graphics.TOP | Graphics.LEFT);
						}

						bottom += HugoCC.lineHeight;
					}

					Background.setClip(g, 0, 0, HugoCC.viewWidth, HugoCC.viewHeight);

					if(slideOffset == 256 && arrowSprite != null) {
						x1 = boxRight - ((5 * arrowSprite.width) >> 1);
						y1 = boxBottom - (arrowSprite.height >> 1);

						if(canScrollUp) {
							arrowSprite.setPosition2(x1, y1 - ((tick & (1 << 2)) >> 2));
							arrowSprite.setFrame(1);

							arrowSprite.paint2(g);
						}

						if(canScrollDown) {
							arrowSprite.setPosition2(x1 + arrowSprite.width, y1 + ((tick & (1 << 2)) >> 2));
							arrowSprite.setFrame(0);

							arrowSprite.paint2(g);
						}
					}

					Background.setClip(g, boxLeft + 1, boxTop + 1, (boxRight - boxLeft) - 2, (boxBottom - boxTop) - 2);

					break;

			case STATE_OPTIONS:
					h = 4;
					drawLabel(g, fontBold, fontBold, labelOptions, h, true, -1); h += 10 + 7;

					if(GameScreen.soundOn)
						drawLabel(g, fontNormal, fontBold, labelSoundsOn, h, true, 0);
					else
						drawLabel(g, fontNormal, fontBold, labelSoundsOff, h, true, 0);
					h += 10;

					if(GameScreen.tutorialOn)
						drawLabel(g, fontNormal, fontBold, labelTutorialOn, h, true, 1);
					else
						drawLabel(g, fontNormal, fontBold, labelTutorialOff, h, true, 1);
					h += 10;

					drawLabel(g, fontNormal, fontBold, labelBack, h, true, 2);
					break;

			case STATE_PAUSE:
					h = 5;
					drawLabel(g, fontBold, fontBold, labelPause, h, true, -1); h += 10 + 7;

					drawLabel(g, fontNormal, fontBold, labelContinue, h, true, 0); h += 10;

					// The map item is drawn grey unless bit value 4 of playerInventory is set,
					// matching the check in activateItem. Its label follows
					// GameLevel.lastHudHidden.
					int flags = GameLevel.playerInventory;
					int normalColor = 0xffffff;
					int greyTone    = 0xcbaf5e;
					int itemColor;

					if((flags & 4) != 0) itemColor = normalColor;
					else itemColor = greyTone;

					if(GameLevel.lastHudHidden) drawLabelColored(g, fontNormal, fontBold, labelHideMap, h, true, 1, itemColor);
					else drawLabelColored(g, fontNormal, fontBold, labelShowMap, h, true, 1, itemColor);	h += 10;

					drawLabel(g, fontNormal, fontBold, labelSaveGame, h, true, 2); h += 10;

					drawLabel(g, fontNormal, fontBold, labelExit, h, true, 3);
					break;

			case STATE_NEW_HIGHSCORE:
					h = 5;
					drawLabel(g, fontBold, fontBold, labelNewHighscore, h, true, -1); h += 10 + 7;

					int keyIndex = 'A';
					// Centres the panel in the view, then centres a grid 15 * 7 + 8 = 113 px wide
					// inside the 120 px panel, which adds 3 px.
					x1 = ((HugoCC.viewWidth - layout[currentState][1]) >> 1) +
							((layout[currentState][1] - (15 * 7 + 8)) >> 1);
					y1 = layout[currentState][0] + h;

					g.setFont(fontBold);
					g.setColor(0xffffff);

					for(int j = 0; j < 4; j++) {
						for(int k = 0; k < 8; k++) {
							if(k == keyColumn && j == keyRow) g.setFont(fontBold);
							else g.setFont(fontNormal);

							g.drawChar((char)keyIndex,
									x1 + 0 + (15 * k),
									y1 + 0 + (10 * j),
								       Graphics.TOP | Graphics.LEFT);

							keyIndex++;
							// The break ends the row after 'Z', so row 3 shows only Y and Z in
							// columns 0 and 1.
							if(keyIndex > 'Z') break;
						}
					}

					g.setColor(0xffffff);
					if(keyColumn == 2 && keyRow == 3) g.setFont(fontBold);
					else g.setFont(fontNormal);

					// Delete and End sit on row 3 (y1 + 30), at x offsets 61 and 91, next to the
					// letter columns 4 and 6 that update maps them to.
					g.drawString(labelDelete,
							x1 + 30 + 31, y1 + 30,
							Graphics.TOP | Graphics.LEFT);

					if(keyColumn == 3 && keyRow == 3) g.setFont(fontBold);
					else g.setFont(fontNormal);

					g.drawString(labelEnd, x1 + 30 + 61, y1 + 30, Graphics.TOP | Graphics.LEFT);

					// Only the typed prefix up to nameCursor is shown, so zeroed characters after
					// it never appear.
					String str = nameBuffer.toString().substring(0, nameCursor);
					str = ('"' + str.toString() + '"');

					int strWidth = fontBold.stringWidth(str);

					g.setFont(fontBold);
					g.setColor(0xffffff);
					g.drawString(str, (HugoCC.viewWidth - strWidth) >> 1, y1 + 40 + 6,
							Graphics.TOP | Graphics.LEFT);

					break;

			case STATE_DIFFICULTY:
					h = 5;
					drawLabel(g, fontBold, fontBold, labelDifficulty, h, true, -1); h += 10 + 7;

					drawLabel(g, fontNormal, fontBold, labelEasy, h, true, 0); h += 10;					
					drawLabel(g, fontNormal, fontBold, labelMedium, h, true, 1); h += 10;
					drawLabel(g, fontNormal, fontBold, labelHard, h, true, 2);
					break;
					
			case STATE_NEW_GAME:
					h = 5;
					drawLabel(g, fontBold, fontBold, labelPlayGame, h, true, -1); h += 10 + 7;
		
					drawLabel(g, fontNormal, fontBold, labelNewGame, h, true, 0); h += 10;					
					
					normalColor = 0xffffff;
					greyTone = 0xcbaf5e;					
					// Load Game is greyed when there is no saved game, and activateItem ignores it
					// in that case.
					if(!GameScreen.hasSavedGame())	itemColor = greyTone;
					else							itemColor = normalColor;
					
					drawLabelColored(g, fontNormal, fontBold, labelLoadGame, h, true, 1, itemColor);
					break;
		}
	}


	public void drawLabel(Graphics g, Font fontNormal, Font fontBold, String str, int y, boolean centre, int id) {
		drawLabelColored(g, fontNormal, fontBold, str, y, centre, id, 0xffffff);
	}


	/**
	 * y is relative to the top of the current panel. The label is always centred on the view
	 * width, measured with the font actually used, so a bold selected item stays centred.
	 */
	public void drawLabelColored(Graphics g, Font fontNormal, Font fontBold, String str, int y, boolean centre, int id,
						int color) {
		y += layout[currentState][0];

		int width;
		int centreX;

		if(selectedItem == id) {
			g.setFont(fontBold);
			width = fontBold.stringWidth(str);
		} else {
			g.setFont(fontNormal);
			width = fontNormal.stringWidth(str);
		}

		centreX = (HugoCC.viewWidth - width) >> 1;

		g.setColor(color);
		g.drawString(str, centreX, y, Graphics.TOP | Graphics.LEFT);
	}


	public void drawPanelLabel(Graphics g, Font fontNormal, Font fontBold,
				  String str, int width, int y, boolean centre, int id) {
		// x is the width argument plus half of (view width minus half the panel width). For
		// example, a 176 px view and the 100 px main panel give width + 63.
		int x = width + ((HugoCC.viewWidth - (layout[currentState][1] >> 1)) >> 1);
		y += layout[currentState][0];

		if(selectedItem == id) g.setFont(fontBold);
		else g.setFont(fontNormal);

		g.setColor(0xffffff);
		g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
	}


	/**
	 * Counts the lines wrapText will produce, so the caller can size the arrays. The two methods
	 * must use the same break rules, or wrapText writes past the arrays. It returns 0 when a
	 * single word cannot fit. For example, with 10 px per character and width 50, "abc def ghi"
	 * breaks after "abc", then the too-wide tail "def ghi" counts twice, giving 3.
	 */
	public int countLines(String str, Font f, int width) {
		int lines = 0;
		if(str == null || f == null) return lines;

		int start = 0;
		int prev = 0;

		for(int k = 0; k < str.length(); k++) {
			if(str.charAt(k) == '\n') {
				// A newline counts a line only when at least two characters came before it since
				// the line start. start moves past the newline unless it is the string's last
				// character.
				if(k != start && k - 1 != start) lines++;

				if(k != str.length() - 1) prev = start = k + 1;
			}

			if(str.charAt(k) == ' ' && k != start) {
				// prev tracks the last space at which the line still fit. A too-wide line is cut
				// there.
				if(f.stringWidth(str.substring(start, k)) < width) prev = k;
				else {
					if(prev == start) return 0;
					lines++;

					start = prev + 1;
					if(f.stringWidth(str.substring(start, k)) > width) return 0;

					// k-- makes the loop look at the same space again, measured from the new
					// start.
					k--;
				}
			}
		}

		if(start != str.length()) {
			// A tail that is too wide is split once more at prev, so it counts as two lines.
			if(f.stringWidth(str.substring(start, str.length())) > width) lines++;
			lines++;
		}

		return lines;
	}


	/**
	 * Fills lines and widths and returns the count, or 0 when a word cannot fit, with earlier
	 * entries already filled. The widths let renderItems centre each line.
	 */
	public int wrapText(String str, String[] lines, int[] widths, Font f, int width) {
		int total = 0;
		if(str == null || f == null || lines == null || widths == null) return total;

		int start = 0;
		int prev = 0;

		for(int k = 0; k < str.length(); k++) {
			if(str.charAt(k) == '\n') {
				if(k != start && k - 1 != start) {
					lines[total] = str.substring(start, k - 1);
					widths[total] = f.stringWidth(lines[total]);

					total++;
				}

				if(k != str.length() - 1) prev = start = k + 1;
			}

			if(str.charAt(k) == ' ' && k != start) {
				if(f.stringWidth(str.substring(start, k)) < width) prev = k;
				else {
					// With no earlier space on this line, one word is wider than the limit and
					// wrapping stops.
					if(prev == start) return 0;

					lines[total] = str.substring(start, prev);
					widths[total] = f.stringWidth(lines[total]);

					total++;

					start = prev + 1;
					if(f.stringWidth(str.substring(start, k)) > width) return 0;

					k--;
				}
			}
		}

		if(start != str.length()) {
			// Mirrors the extra count in countLines: the too-wide tail is split at the last space
			// that fit before the rest is stored.
			if(f.stringWidth(str.substring(start, str.length())) > width) {
				lines[total] = str.substring(start, prev);
				widths[total] = f.stringWidth(lines[total]);

				start = prev + 1;
				total++;
			}

			lines[total] = str.substring(start, str.length());
			widths[total] = f.stringWidth(lines[total]);

			total++;
		}

		return total;
	}


	/**
	 * Fill colour of the panel box.
	 */
	public static int panelColor = 0xa6904f;
	/**
	 * The framing sprites are static, so they are shared by every MenuScreen; release clears them.
	 */
	public static AnimatedSprite mapLeftSprite = null;
	public static AnimatedSprite mapRightSprite = null;
	public static AnimatedSprite scrollSprite = null;
	public AnimatedSprite arrowSprite;
	public AnimatedSprite logoSprite;

	/**
	 * Counts update calls and drives the arrow bob.
	 */
	public int tick;
	public int slideOffset;
	/**
	 * Indexes layout and savedSelections; applyState changes it only after the panel has
	 * collapsed.
	 */
	public int currentState;
	public int targetState;

	/**
	 * The panel's current on-screen edges, recomputed by animate every frame from layout and
	 * slideOffset.
	 */
	public int boxLeft;
	public int boxTop;
	public int boxRight;
	public int boxBottom;

	/**
	 * Sized STATE_NEW_GAME + 1 so every state constant up to 10 has a slot.
	 */
	public int[] savedSelections = new int[STATE_NEW_GAME + 1];	
	public int selectedItem;
	public int keyRow;
	public int keyColumn;
	public final int NAME_LENGTH = 12;
	public char[] nameChars;
	public StringBuffer nameBuffer;
	public int nameCursor;

	/**
	 * While true, animate keeps the panel closed and update ignores menu keys; open resets it to
	 * false.
	 */
	public boolean busy;
	public boolean startingGame;
	public boolean exitingToMenu;
	public boolean quitting;
	/**
	 * Set when the panel closes back to the game; update then clears GameScreen.inDialog.
	 */
	public boolean closePending;
	public boolean needsRedraw;

	public boolean canScrollUp;
	public boolean canScrollDown;
	/**
	 * Scroll offset in pixels for text pages and the score list, clamped each frame by update.
	 */
	public int scrollPos;

	/**
	 * One row per state constant: top, width, height and item count. The width minus 6 is the text
	 * wrap width, and the item count bounds selectedItem.
	 */
	public int[][] layout;
	/**
	 * Sized by countLines and filled by wrapText. These are shared by the instructions, about and
	 * text page states.
	 */
	public String[] wrappedLines;
	public int[] lineWidths;
	public int lineCount;

	public boolean visible;

	public static String labelPlay;
	public static String labelHighscore;
	public static String labelInstructions;
	public static String labelOptions;
	public static String labelAbout;
	public static String labelExit;

	public static String labelSoundsOn;
	public static String labelSoundsOff;
	public static String labelVibrationOn;
	public static String labelVibrationOff;
	public static String labelTutorialOn;
	public static String labelTutorialOff;
	public static String labelBack;

	public static String labelContinue;
	public static String labelPause;
	public static String labelShowMap;
	public static String labelHideMap;
	public static String labelSaveGame;

	public static String instructionsText;
	public static String aboutText;
	public static String labelNewHighscore;
	public static String labelDelete;
	public static String labelEnd;
	
	public static String labelDifficulty;
	public static String labelEasy;
	public static String labelMedium;
	public static String labelHard;
	
	public static String labelPlayGame;
	public static String labelNewGame;
	public static String labelLoadGame;

	/**
	 * Text shown by STATE_TEXT_PAGE; setState wraps it when that state is requested.
	 */
	public static String pendingText;

	/**
	 * These values index the rows of layout and savedSelections, so their order must match the
	 * layout rows.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_MAIN = 1;
	public static final int STATE_HIGHSCORE = 2;
	public static final int STATE_INSTRUCTIONS = 3;
	public static final int STATE_OPTIONS = 4;
	public static final int STATE_PAUSE = 5;
	public static final int STATE_NEW_HIGHSCORE = 6;
	public static final int STATE_ABOUT = 7;
	public static final int STATE_TEXT_PAGE = 8;
	public static final int STATE_DIFFICULTY = 9;
	public static final int STATE_NEW_GAME = 10;

	/**
	 * Each high-score entry spans two text lines (name, then score) plus 4 px.
	 */
	public static final int ROW_HEIGHT = HugoCC.lineHeight * 2 + 4;

	public static final int MENU_GAP = 15;
	/**
	 * Slide speed per frame out of 256, so opening takes three frames: 100, 200, 256.
	 */
	public static final int SLIDE_STEP = 100;

	public static final int LINE_SPACING = 10;
	public static final int MARGIN = 8;
	public static final int ITEM_GAP = 4;
}
