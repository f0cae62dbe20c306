/*
 * Runs the game as a state machine (init, menu, play, loading, splash, setup and error) on one
 * canvas. gameLoop drives each frame: it tracks visibility, advances the HugoCC key state, lets
 * updateState pick the next state, then repaints and waits with serviceRepaints before sleeping
 * frameDelayMs. keyPressed and keyReleased fill the HugoCC pending and pressed arrays that the
 * updates read. Paints and state changes share the static drawing and stateChanging flags: a
 * transition spins until any paint finishes, and paint draws nothing while a change is in
 * progress. High scores, settings and one saved game are kept in RecordStorage, and a colour
 * curtain measured in 256ths of the view height covers state changes.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen
  extends GameCanvas
{
  /**
   * Set by the constructor; the static helpers showSpeech and addHighScore reach the canvas
   * through it and do nothing or fail without it.
   */
  public static GameScreen instance;
  
  /**
   * One-shot flag: the next paint draws the darkened frame with the storage text instead of the
   * state's screen, then clears it.
   */
  public static boolean loadingScreen;
  public boolean ready = false;
  public static boolean showWelcome;
  /**
   * Value of scrollPos at which the curtain covers the whole view height.
   */
  public static final int TRANSITION_END = 256;
  public static int frameCounter;
  public boolean titlePending;
  public boolean wasShown;
  public static int score;
  public static int cachedScore;
  public static int spareCount;
  public static boolean restoreFlag;
  public static boolean gameOver;
  public static boolean gameComplete;
  /**
   * Curtain movement per frame in 256ths; going from 256 to 0 takes 8 frames.
   */
  public static final int SCROLL_STEP = 32;
  public static boolean scrolling;
  public static int targetScroll;
  public static int scrollColor;
  public static int scrollPos;
  public MenuScreen menuScreen;
  public GameLevel levelScreen;
  public static boolean stateChanging;
  /**
   * True while paint runs; other methods spin on it, and volatile makes the paint thread's write
   * visible to those spin loops.
   */
  public static volatile boolean drawing;
  public static final int STATE_EXIT = -1;
  public static final int STATE_INIT = 0;
  public static final int STATE_MENU = 1;
  public static final int STATE_PLAY = 2;
  public static final int STATE_LOADING = 3;
  public static final int STATE_SPLASH = 4;
  public static final int STATE_SETUP = 5;
  public static final int STATE_DONE = 99;
  public static String statusLine1;
  public static String statusLine2;
  public static int state;
  /**
   * State before the most recent change, used to recognise a return from loading or setup to the
   * state they interrupted.
   */
  public int prevState;
  public static int frameDelayMs;
  /**
   * Set by showSpeech; while true, the play state updates and draws the menu overlay instead of
   * the dialog box.
   */
  public static boolean inDialog;
  public boolean splashDone;
  /**
   * Splash page shown: 0 draws the stacked pair of logo sprites and 1 draws the single logo; it
   * advances every 45 frames.
   */
  public int splashPhase;
  public AnimatedSprite secondLogo;
  public AnimatedSprite firstLogoTop;
  public AnimatedSprite firstLogoBottom;
  
  /**
   * Shows the loading state while the music players are created. On success it loads storage and
   * splash sprites, enters the splash at 55 ms per frame and returns true. On failure it switches
   * to state 99, so paint shows the statusLine1 text that MusicPlayer set.
   */
  public boolean initialize()
  {
    menuScreen = new MenuScreen();
    levelScreen = new GameLevel();
    scrollPos = 0;
    scrolling = false;
    menuScreen.loadStrings();
    prevState = -1;
    loadingText = LanguageStrings.translate("LoadingString");
    // Entering state 3 sets titlePending, so the first loading paint draws the title text.
    changeState(3);
    repaint();
    if (MusicPlayer.preloadTracks())
    {
      initResources();
      loadSplashSprites();
      splashDone = false;
      splashPhase = 0;
      frameCounter = 0;
      changeState(4);
      inDialog = false;
      drawing = false;
      stateChanging = false;
      frameDelayMs = 55;
      ready = true;
      return true;
    }
    changeState(99);
    // Keeps requesting repaints for as long as ready stays false, which keeps the error text on
    // screen.
    do
    {
      repaint();
    } while (!ready);
    return false;
  }
  
  /**
   * Drops the high score arrays and both screens and unloads the sprite bank; the canvas needs
   * initialize again before it can run.
   */
  public void releaseResources()
  {
    highNames = null;
    highScores = null;
    menuScreen = null;
    levelScreen = null;
    SpriteBank.unloadAll();
  }
  
  /**
   * Runs on the caller's thread and returns only when updateState reports exit. The next state -1
   * from a screen update ends the loop after the music stops.
   */
  public void gameLoop()
  {
    for (;;)
    {
      // pause the game when the canvas gets hidden while playing
      if ((!isShown()) && (wasShown) && (state == 2))
      {
        // Hiding the canvas mid-play opens the pause menu (menu state 5) through showSpeech with
        // no text.
        showSpeech(true, null);
        wasShown = false;
      }
      else if ((isShown()) && (!wasShown))
      {
        wasShown = true;
      }
      // wait for the current paint to finish
      while (drawing) {}
      // Key state is advanced before this frame's update reads it.
      HugoCC.advanceKeyState();
      if (!updateState())
      {
        MusicPlayer.stopTrack();
        // With stateChanging set, any paint still arriving draws nothing before the loop returns.
        stateChanging = true;
        drawing = false;
        while (drawing) {}
        return;
      }
      // Select and back (indices 5 and 6) are cleared after every update, so each press reaches
      // only one update even while held; the other keys stay set until keyReleased.
      HugoCC.pendingKeys[5] = false;
      HugoCC.pressedThisFrame[5] = false;
      HugoCC.pendingKeys[6] = false;
      HugoCC.pressedThisFrame[6] = false;
      
      MusicPlayer.resumeMusic();
      // serviceRepaints blocks until the paint has run. When hidden, no paint comes, so drawing is
      // cleared here to keep the next frame's wait from spinning.
      if (wasShown) {
        repaint();
        serviceRepaints();
      } else {
        drawing = false;
      }
      if (frameDelayMs != 0) {
        try
        {
          Thread.sleep(frameDelayMs);
        }
        catch (Exception ignored) {}
      }
    }
  }
  
  /**
   * Returns false only for state 0, which is never entered; asking for the current state does
   * nothing and returns true. States 3 and 5 act as overlays: entering them skips exitState, and
   * going back to the state before them skips enterState. Example: in state 2, changeState(3) sets
   * prevState 2 and state 3 and enters loading. Then changeState(2) finds oldState 3 and prevState
   * 2, so it sets state 2 without calling loadLevel again.
   */
  private boolean changeState(int newState)
  {
    if (newState != 0)
    {
      int oldState = state;
      if (newState != oldState)
      {
        // Resets the sprite load progress so the loading bar starts empty for each new state.
        SpriteBank.spriteProgress = 0;
        if ((newState != 3) && (newState != 5)) {
          exitState();
        }
        // returning from loading/setup to the state before it does not re-enter that state
        if (((oldState == 3) || (oldState == 5)) && (prevState == newState))
        {
          prevState = oldState;
          state = newState;
        }
        else
        {
          prevState = oldState;
          state = newState;
          enterState();
        }
      }
      return true;
    }
    return false;
  }
  
  /**
   * Advances the current state one frame and applies any nonzero next state it returns. A next
   * state of -1 runs exitState and returns false, which ends gameLoop.
   */
  private boolean updateState()
  {
    frameCounter += 1;
    int nextState = 0;
    switch (state)
    {
    // State 0 returns early, so the curtain does not move before initialize has changed state.
    case 0: 
      return true;
    case 1: 
      nextState = menuScreen.update(true);
      break;
    case 2: 
      // While a dialog is open or the menu needs no redraw, the menu update picks the next state
      // and the level is updated with false. Otherwise the level's own return value is used.
      if ((inDialog) || (!menuScreen.needsRedraw))
      {
        nextState = menuScreen.update(true);
        GameLevel.update(false);
      }
      else
      {
        nextState = GameLevel.update(true);
      }
      DialogBox.update();
      break;
    case 3: 
      break;
    case 4: 
      // 45 frames per splash page; at the 55 ms delay set by initialize, that is about 2.5 seconds
      // each, and two pages end the splash.
      if (frameCounter > 45)
      {
        frameCounter = 0;
        splashPhase += 1;
        if (splashPhase >= 2) {
          splashDone = true;
        }
      }
      // Drops the logo sprites, shows the loading state and loads four sprite groups. It then
      // moves to the menu within this same update.
      if (splashDone)
      {
        secondLogo = null;
        firstLogoTop = null;
        firstLogoBottom = null;
        SpriteBank.loadedGroups = 0;
        SpriteBank.groupsToLoad = 3;
        changeState(3);
        SpriteBank.loadGroup(2);
        SpriteBank.loadGroup(3);
        SpriteBank.loadGroup(4);
        SpriteBank.loadGroup(1);
        changeState(1);
      }
      break;
    }
    // The curtain advances in every state except 0.
    updateScroll();
    if (nextState == -1)
    {
      exitState();
      return false;
    }
    if (nextState != 0) {
      changeState(nextState);
    }
    return true;
  }
  
  /**
   * Runs after state has been set. It spins until any paint finishes, so paint never sees a
   * half-set-up screen.
   */
  private void enterState()
  {
    stateChanging = true;
    while (drawing) {}
    switch (state)
    {
    case 1: 
      menuScreen.open(true);
      // showWelcome is true only from the constructor to the first menu entry. That entry opens
      // with a white curtain sliding from full height to 0 and shows the welcome dialog.
      if (showWelcome)
      {
        startScroll(256, 0, HugoCC.colorWhite);
        showWelcome = false;
        DialogBox.initSprites();
        
        SoundEffects.playing = true;
        
        DialogBox.show(0, LanguageStrings.translate("HugoSaysWelcome"), 2, 20, 3, 40);
        break;
      }
      else if (gameOver)
      {
        startScroll(256, 0, HugoCC.colorBackground);
        if (!gameComplete)
        {
          if (isHighScore())
          {
            menuScreen.setState(6);
            DialogBox.show(0, LanguageStrings.translate("HugoSaysGameOverNewHighscore"), 0, 0, 0, 20);
          }
          else
          {
            menuScreen.setState(1);
            
            DialogBox.show(0, LanguageStrings.translate("HugoSaysGameOver"), 0, 0, 0, 20);
          }
        }
        else
        {
          gameComplete = false;
          if (isHighScore()) {
            menuScreen.setState(6);
          } else {
            menuScreen.setState(1);
          }
          DialogBox.show(0, LanguageStrings.translate("HugoSaysGameComplete"), 0, 0, 0, 20);
        }
      }
      // The welcome branch breaks before this line, so a gameOver set at that time survives until
      // a later menu entry.
      gameOver = false;
      break;
    case 2: 
      menuScreen.open(false);
      
      // The level is loaded on every entry to play, but not when returning from a loading or setup
      // overlay (see changeState).
      levelScreen.loadLevel();
      
      levelScreen.restoreState(restoreFlag);
      break;
    case 3: 
      titlePending = true;
      break;
    }
    stateChanging = false;
  }
  
  /**
   * Only the play state has teardown; like enterState, it spins on drawing first.
   */
  private void exitState()
  {
    stateChanging = true;
    while (drawing) {}
    switch (state)
    {
    case 2: 
      levelScreen.unloadLevel();
      break;
    }
    stateChanging = false;
  }
  
  public static int getState()
  {
    return state;
  }
  
  /**
   * Resets any translation and paints the top and bottom margins black. It then translates by
   * marginY, so state drawing uses view coordinates from 0 to viewWidth and viewHeight.
   */
  public void paint(Graphics g)
  {
    drawing = true;
    if (!stateChanging)
    {
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.setClip(0, 0, HugoCC.viewWidth, HugoCC.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, HugoCC.viewWidth, HugoCC.marginY);
      g.fillRect(0, HugoCC.bottomMarginY, HugoCC.viewWidth, HugoCC.marginY);
      g.translate(0, HugoCC.marginY);
      Background.setClip(g, 0, 0, HugoCC.viewWidth, HugoCC.viewHeight);
      if (loadingScreen)
      {
        loadingScreen = false;
        
        // darken the current frame with a grid of lines
        g.setColor(0);
        // Black lines on every even row and then every even column leave only odd-row, odd-column
        // pixels of the old frame, so a quarter of it shows through.
        for (int i = 0; i < (HugoCC.viewHeight >> 1); i++) {
          g.drawLine(0, i << 1, HugoCC.viewWidth, i << 1);
        }
        for (int i = 0; i < (HugoCC.viewWidth >> 1); i++) {
          g.drawLine(i << 1, 0, i << 1, HugoCC.viewHeight);
        }
        Font fnt = HugoCC.getFont(3);
        g.setFont(fnt);
        String text = LanguageStrings.translate("StateRMSLoading");
        // Subtraction binds before the shift, so this centres the text: a 176-pixel view and
        // 100-pixel text give x 38.
        int textx = HugoCC.viewWidth - fnt.stringWidth(text) >> 1;
        int texty = HugoCC.viewHeight - fnt.getHeight() >> 1;
        
        g.setColor(0);
        // A black copy one pixel down and right acts as a shadow under the white text.
        g.drawString(text, textx + 1, texty + 1, 20);
        
        g.setColor(16777215);
        g.drawString(text, textx, texty, 20);
      }
      else
      {
        switch (state)
        {
        case 1: 
          g.setColor(2254438);
          g.fillRect(0, 0, HugoCC.viewWidth, HugoCC.viewHeight);
          menuScreen.render(g);
          drawScrollOverlay(g);
          break;
        case 2: 
          // At 256 the curtain hides the whole view, so the level is not painted.
          if (scrollPos != 256) {
            levelScreen.paint(g);
          }
          drawScrollOverlay(g);
          if ((inDialog) || (!menuScreen.needsRedraw)) {
            menuScreen.render(g);
          } else {
            DialogBox.paint(g);
          }
          break;
        case 3: 
          drawLoading(g);
          break;
        case 4: 
          drawSplash(g);
          // the error text is also drawn over the splash
        case 99: 
          // Fills the view and writes statusLine1 at the top-left, with statusLine2 14 pixels
          // below; nothing is drawn when statusLine1 is null.
          if (statusLine1 != null)
          {
            g.setFont(HugoCC.getFont(0));
            g.setColor(4198416);
            g.fillRect(0, 0, HugoCC.viewWidth, HugoCC.viewHeight);
            g.setColor(16777215);
            g.drawString(statusLine1, 0, 0, 20);
            if (statusLine2 != null) {
              g.drawString(statusLine2, 0, 14, 20);
            }
          }
          break;
        }
      }
    }
    drawing = false;
  }
  
  /**
   * Ignored until initialize finishes. A key code found in several binding arrays clears every
   * matching action; pressedThisFrame is left for the loop to clear.
   */
  public void keyReleased(int keyCode)
  {
    if (!ready) {
      return;
    }
    if (isKeyBound(keyCode, HugoCC.leftKeyCodes)) {
      HugoCC.pendingKeys[0] = false;
    }
    if (isKeyBound(keyCode, HugoCC.rightKeyCodes)) {
      HugoCC.pendingKeys[1] = false;
    }
    if (isKeyBound(keyCode, HugoCC.upKeyCodes)) {
      HugoCC.pendingKeys[2] = false;
    }
    if (isKeyBound(keyCode, HugoCC.downKeyCodes)) {
      HugoCC.pendingKeys[3] = false;
    }
    if (isKeyBound(keyCode, HugoCC.fireKeyCodes)) {
      HugoCC.pendingKeys[4] = false;
    }
    if (isKeyBound(keyCode, HugoCC.selectKeyCodes)) {
      HugoCC.pendingKeys[5] = false;
    }
    if (isKeyBound(keyCode, HugoCC.backKeyCodes)) {
      HugoCC.pendingKeys[6] = false;
    }
  }
  
  /**
   * The idle counter and last key code are updated even before ready, and a key bound to several
   * actions sets all of them.
   */
  public void keyPressed(int keyCode)
  {
    HugoCC.idleFrames += 1;
    lastKeyCode = keyCode;
    if (!ready) {
      return;
    }
    if (isKeyBound(keyCode, HugoCC.leftKeyCodes))
    {
      HugoCC.pendingKeys[0] = true;
      HugoCC.pressedThisFrame[0] = true;
      HugoCC.recordKey(0);
    }
    if (isKeyBound(keyCode, HugoCC.rightKeyCodes))
    {
      HugoCC.pendingKeys[1] = true;
      HugoCC.pressedThisFrame[1] = true;
      HugoCC.recordKey(1);
    }
    if (isKeyBound(keyCode, HugoCC.upKeyCodes))
    {
      HugoCC.pendingKeys[2] = true;
      HugoCC.pressedThisFrame[2] = true;
      HugoCC.recordKey(2);
    }
    if (isKeyBound(keyCode, HugoCC.downKeyCodes))
    {
      HugoCC.pendingKeys[3] = true;
      HugoCC.pressedThisFrame[3] = true;
      HugoCC.recordKey(3);
    }
    if (isKeyBound(keyCode, HugoCC.fireKeyCodes))
    {
      HugoCC.pendingKeys[4] = true;
      HugoCC.pressedThisFrame[4] = true;
      HugoCC.recordKey(4);
    }
    if (isKeyBound(keyCode, HugoCC.selectKeyCodes))
    {
      HugoCC.pendingKeys[5] = true;
      HugoCC.pressedThisFrame[5] = true;
      HugoCC.recordKey(5);
    }
    if (isKeyBound(keyCode, HugoCC.backKeyCodes))
    {
      HugoCC.pendingKeys[6] = true;
      HugoCC.pressedThisFrame[6] = true;
      HugoCC.recordKey(6);
    }
  }
  
  /**
   * Linear search of one binding array; an empty array matches nothing.
   */
  private boolean isKeyBound(int keyCode, int[] playCode) {
    for (int i = 0; i < playCode.length; i++) {
      if (playCode[i] == keyCode) {
        return true;
      }
    }
    return false;
  }
  
  private void initResources()
  {
    SpriteBank.allocateSprites();
  }
  
  /**
   * Reads storage first, then loads sprite group 0 as the only group and looks up the three logo
   * sprites by file name.
   */
  private void loadSplashSprites()
  {
    initStorage();
    SpriteBank.loadedGroups = 0;
    SpriteBank.groupsToLoad = 1;
    SpriteBank.loadGroup(0);
    secondLogo = SpriteBank.findSprite("splashKiloo.kspr");
    firstLogoTop = SpriteBank.findSprite("splashITE1.kspr");
    firstLogoBottom = SpriteBank.findSprite("splashITE2.kspr");
  }
  
  public String loadingText;
  
  /**
   * The white background, title and version are drawn only once (titlePending, version cleared
   * afterwards); later paints redraw only the progress bar.
   */
  private void drawLoading(Graphics g)
  {
    int canvasHeight = HugoCC.viewHeight;
    int barY = (canvasHeight >> 1) - 20;
    if (titlePending)
    {
      g.setColor(16777215);
      g.fillRect(0, 0, HugoCC.viewWidth, HugoCC.viewHeight);
      Font fld = HugoCC.getFont(0);
      
      g.setFont(fld);
      int textX = HugoCC.viewWidth - fld.stringWidth(loadingText) >> 1;
      g.setColor(0);
      g.drawString(loadingText, textX, barY, 20);
      
      titlePending = false;
    }
    // bar width per group in 8.8 fixed point (70 px in total)
    int barW = 0;
    // 17920 is 70 << 8. With 3 groups, barW is 5973, about 23.3 pixels per group.
    if (SpriteBank.groupsToLoad > 0) {
      barW = 17920 / SpriteBank.groupsToLoad;
    }
    int barFill = 0;
    if ((SpriteBank.loadedGroups > 0) && (SpriteBank.loadedGroups <= SpriteBank.groupsToLoad)) {
      // Finished groups count in full and the current group counts by spriteProgress in 256ths.
      // Example: loadedGroups 2 and spriteProgress 128 give (5973 >> 8) + (5973 * 128 >> 16) = 23
      // + 11 = 34 pixels.
      barFill = (barW * (SpriteBank.loadedGroups - 1) >> 8) + (barW * SpriteBank.spriteProgress >> 16);
    } else if (SpriteBank.loadedGroups > SpriteBank.groupsToLoad) {
      // Any count past groupsToLoad shows the full 70 pixels.
      barFill = 70;
    }
    g.setColor(14737632);
    // A 76x13 light panel, a 74x11 outline inside it and a fill up to 70x7 are each centred on the
    // view width.
    g.fillRect(HugoCC.viewWidth - 76 >> 1, barY + 19, 76, 13);
    g.setColor(4210752);
    g.drawRect(HugoCC.viewWidth - 74 >> 1, barY + 20, 73, 10);
    g.setColor(3158176);
    g.fillRect(HugoCC.viewWidth - 70 >> 1, barY + 22, barFill, 7);
    if (HugoCC.version != null)
    {
      Font fld = HugoCC.getFont(0);
      String verText = "v. " + HugoCC.version;
      g.setFont(fld);
      g.setColor(10526880);
      g.drawString(verText, HugoCC.viewWidth - fld.stringWidth(verText), HugoCC.viewHeight - fld.getHeight(), 20);
      
      HugoCC.version = null;
    }
  }
  
  /**
   * Clears to white. Page 0 centres the two sprites as one block, with the top one at (viewHeight
   * - combined height) / 2 and the bottom one directly under it. Page 1 centres the single logo,
   * and any other page leaves the view white.
   */
  private void drawSplash(Graphics g)
  {
    g.setColor(16777215);
    g.fillRect(0, 0, HugoCC.viewWidth, HugoCC.viewHeight);
    switch (splashPhase)
    {
    case 0: 
      firstLogoTop.setPosition2(HugoCC.viewWidth - firstLogoTop.width >> 1, HugoCC.viewHeight - (firstLogoTop.height + firstLogoBottom.height) >> 1);
      firstLogoTop.paint2(g);
      
      firstLogoBottom.setPosition2(HugoCC.viewWidth - firstLogoBottom.width >> 1, (HugoCC.viewHeight - (firstLogoTop.height + firstLogoBottom.height) >> 1) + firstLogoTop.height);
      firstLogoBottom.paint2(g);
      break;
    case 1: 
      secondLogo.setPosition2(HugoCC.viewWidth - secondLogo.width >> 1, HugoCC.viewHeight - secondLogo.height >> 1);
      secondLogo.paint2(g);
    }
  }
  
  /**
   * Does nothing before a GameScreen exists. Showing clears buffered keys and opens menu state 5
   * when text is null, or state 8 with pendingText set. Hiding acts only while a dialog is open:
   * it resets the menu to state 0 and sets closePending.
   */
  public static void showSpeech(boolean show, String text)
  {
    if (instance == null) {
      return;
    }
    if (show)
    {
      inDialog = show;
      
      HugoCC.clearKeyBuffer();
      if (text == null) {
        instance.menuScreen.setState(5);
      } else {
        MenuScreen.pendingText = text;
        instance.menuScreen.setState(8);
      }
    }
    else if (inDialog)
    {
      inDialog = show;
      instance.menuScreen.setState(0);
      instance.menuScreen.closePending = true;
    }
  }
  
  /**
   * percent is in 256ths: 128 with maxW 100 fills 50 pixels. The bar is centred on centerX, with a
   * dark backing one pixel outside and an optional light border two pixels outside.
   */
  public static void drawBar(Graphics g, int centerX, int y, int maxW, int h, int percent, int fillColor, boolean noBorder)
  {
    int fillW = percent * maxW >> 8;
    int startX = centerX - (maxW >> 1);
    if (!noBorder)
    {
      g.setColor(206, 206, 206);
      g.drawRect(startX - 2, y - 2, maxW + 3, h + 3);
    }
    g.setColor(36, 36, 36);
    g.fillRect(startX - 1, y - 1, maxW + 2, h + 2);
    
    g.setColor(fillColor);
    g.fillRect(startX, y, fillW, h);
  }
  
  
  public static boolean isScrolling()
  {
    return scrolling;
  }
  
  /**
   * fadeType is the starting position and target the end, both in 256ths of the view height.
   * Returns false without changes when the curtain already heads to that target, even if it is
   * still moving.
   */
  public static boolean startScroll(int fadeType, int target, int fadeColor)
  {
    if (targetScroll != target)
    {
      scrolling = true;
      scrollPos = fadeType;
      targetScroll = target;
      scrollColor = fadeColor;
      return true;
    }
    return false;
  }
  
  /**
   * Moves 32 toward the target and clamps to it, which also stops the scroll. From 256 to 0 it
   * passes 224, 192 and so on down to 0 in 8 frames.
   */
  private static void updateScroll()
  {
    if (scrolling) {
      if (targetScroll < scrollPos)
      {
        scrollPos -= 32;
        if (scrollPos <= targetScroll)
        {
          scrollPos = targetScroll;
          scrolling = false;
        }
      }
      else
      {
        scrollPos += 32;
        if (scrollPos >= targetScroll)
        {
          scrollPos = targetScroll;
          scrolling = false;
        }
      }
    }
  }
  
  /**
   * Covers the top scrollPos/256 of the view: a 208-pixel view at 128 fills 104 pixels.
   */
  private static void drawScrollOverlay(Graphics g)
  {
    Background.setClip(g, 0, 0, HugoCC.viewWidth, HugoCC.viewHeight);
    if (scrollPos > 0)
    {
      int h = HugoCC.viewHeight * scrollPos >> 8;
      g.setColor(scrollColor);
      g.fillRect(0, 0, HugoCC.viewWidth, h);
    }
  }
  
  public GameScreen()
  {
    // false keeps key events on, so keyPressed and keyReleased are called.
    super(false);
    setFullScreenMode(true);
    instance = this;
    showWelcome = true;
    ready = false;
    state = 0;
    wasShown = true;
    
    score = 0;
    
    // The high score tables are sized by the default list, 10 entries, and stay that size.
    highScoreCount = DEFAULT_SCORES.length;
    highNames = new String[highScoreCount];
    highScores = new int[highScoreCount];
  }
  
  /**
   * If nothing can be loaded, the defaults are written and saved first; either way, the values are
   * then read back from storage.
   */
  private void initStorage()
  {
    if (!RecordStorage.loadAll())
    {
      saveDefaults();
      RecordStorage.saveAll();
    }
    loadHighScores();
  }
  
  private void saveDefaults()
  {
    for (int i = 0; i < highScoreCount; i++)
    {
      // Names use key "high" plus the index and scores use "highi" plus the index, the same keys
      // read by loadHighScores and written by saveSettings.
      RecordStorage.putString("high" + i, DEFAULT_NAMES[i]);
      RecordStorage.putInt("highi" + i, DEFAULT_SCORES[i]);
    }
    for (int i = 0; i < SETTING_KEYS.length; i++) {
      RecordStorage.putInt(SETTING_KEYS[i], settingDefaults[i]);
    }
    // Zeroes every saved-game slot; settingDefaults also stores 0 under the saved-game flag.
    for (int i = 0; i < SAVE_KEYS.length; i++) {
      RecordStorage.putInt(SAVE_KEYS[i], 0);
    }
  }
  
  private void loadHighScores()
  {
    for (int i = 0; i < highScoreCount; i++)
    {
      highNames[i] = RecordStorage.getString("high" + i);
      highScores[i] = RecordStorage.getInt("highi" + i);
    }
    for (int i = 0; i < SETTING_KEYS.length; i++) {
      settingValues[i] = RecordStorage.getInt(SETTING_KEYS[i]);
    }
    // Any nonzero stored value turns the option on.
    if (settingValues[0] == 0) {
      vibraOn = false;
    } else {
      vibraOn = true;
    }
    if (settingValues[1] == 0) {
      soundOn = false;
    } else {
      soundOn = true;
    }
    if (settingValues[2] == 0) {
      tutorialOn = false;
    } else {
      tutorialOn = true;
    }
  }
  
  public static void saveSettings()
  {
    for (int i = 0; i < highScoreCount; i++)
    {
      RecordStorage.putString("high" + i, highNames[i]);
      RecordStorage.putInt("highi" + i, highScores[i]);
    }
    if (vibraOn) {
      settingValues[0] = 1;
    } else {
      settingValues[0] = 0;
    }
    if (soundOn) {
      settingValues[1] = 1;
    } else {
      settingValues[1] = 0;
    }
    if (tutorialOn) {
      settingValues[2] = 1;
    } else {
      settingValues[2] = 0;
    }
    // the last key ("gameSaved") is only written by saveGame
    for (int i = 0; i < SETTING_KEYS.length - 1; i++) {
      RecordStorage.putInt(SETTING_KEYS[i], settingValues[i]);
    }
    // drawing is set before the repaint so the spin waits for that paint to clear it, rather than
    // passing at once. The storage overlay is then on screen before saveAll runs.
    loadingScreen = true;
    drawing = true;
    HugoCC.canvas.repaint();
    while (drawing) {}
    RecordStorage.saveAll();
  }
  
  public static boolean hasSavedGame()
  {
    // The fourth setting key is the saved-game flag set by saveGame.
    if (RecordStorage.getInt(SETTING_KEYS[3]) != 0) {
      return true;
    }
    return false;
  }
  
  public static void saveGame()
  {
    // Sets the flag, then writes the seven saved fields in SAVE_KEYS order, which loadGame reads
    // back in the same order.
    RecordStorage.putInt(SETTING_KEYS[3], 1);
    

    RecordStorage.putInt(SAVE_KEYS[0], savedLevel);
    RecordStorage.putInt(SAVE_KEYS[1], savedDifficulty);
    RecordStorage.putInt(SAVE_KEYS[2], savedInventory);
    RecordStorage.putInt(SAVE_KEYS[3], savedAmmo);
    RecordStorage.putInt(SAVE_KEYS[4], savedTutorial);
    RecordStorage.putInt(SAVE_KEYS[5], savedScore);
    RecordStorage.putInt(SAVE_KEYS[6], savedEnergy);
    loadingScreen = true;
    drawing = true;
    HugoCC.canvas.repaint();
    while (drawing) {}
    // Marks the whole level dirty so it is redrawn over the darkened overlay frame.
    GameLevel.dirtyFlags = GameLevel.DIRTY_ALL;
    RecordStorage.saveAll();
  }
  
  public static boolean loadGame()
  {
    // Without the flag, the saved fields keep their current values and false is returned.
    if (hasSavedGame())
    {
      System.out.println("loading saved game!");
      

      savedLevel = RecordStorage.getInt(SAVE_KEYS[0]);
      savedDifficulty = RecordStorage.getInt(SAVE_KEYS[1]);
      savedInventory = RecordStorage.getInt(SAVE_KEYS[2]);
      savedAmmo = RecordStorage.getInt(SAVE_KEYS[3]);
      savedTutorial = RecordStorage.getInt(SAVE_KEYS[4]);
      savedScore = RecordStorage.getInt(SAVE_KEYS[5]);
      savedEnergy = RecordStorage.getInt(SAVE_KEYS[6]);
      
      return true;
    }
    System.out.println("couldn't load saved game!");
    return false;
  }
  
  /**
   * Only a score strictly above an entry counts; ties never qualify.
   */
  private boolean isHighScore()
  {
    for (int i = 0; i < highScoreCount; i++) {
      if (score > highScores[i]) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Scans from the top of a table kept in descending order. It returns the 1-based rank of the
   * first beaten entry and stores it in newHighRank, or returns 0 and leaves newHighRank
   * unchanged. Example: 8500 against the defaults beats 8000 at index 2, giving rank 3.
   */
  private int findRankIndex()
  {
    for (int i = 0; i < highScores.length; i++) {
      if (score > highScores[i])
      {
        newHighRank = (i + 1);
        return newHighRank;
      }
    }
    return 0;
  }
  
  public static boolean addHighScore(String name)
  {
    int rank = instance.findRankIndex();
    if (rank > 0)
    {
      rank--;
      // Shifts entries from the new slot down by one, dropping the last. For rank index 2, i runs
      // from 8 to 2, moving entry 8 to 9 first so nothing is overwritten before it is copied.
      for (int i = highScores.length - 2; i >= rank; i--)
      {
        highScores[(i + 1)] = highScores[i];
        highNames[(i + 1)] = highNames[i];
      }
      highScores[rank] = score;
      highNames[rank] = name;
      // Saving the table also shows the storage overlay.
      saveSettings();
      return true;
    }
    return false;
  }
  
  public static int highScoreCount;
  public static final String HIGH_KEY_PREFIX = "high";
  /**
   * Kept in descending order, which findRankIndex relies on.
   */
  public static final int[] DEFAULT_SCORES = { 10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000, 2000, 1000 };
  public static final String[] DEFAULT_NAMES = { "ACMESOFT", "ALEX", "SAM", "ROBIN", "GAMECO", "HUGO", "KIKU", "HUGOLINE", "AFSKYLIA", "MUMMY" };
  public static String[] highNames = null;
  public static int[] highScores = null;
  public static int newHighRank;
  public static final String[] SETTING_KEYS = { "vibra", "sound", "tutorial", "gameSaved" };
  /**
   * An instance field used only by saveDefaults; its order follows SETTING_KEYS.
   */
  public final int[] settingDefaults = { 1, 1, 1, 0 };
  public static int[] settingValues = { 0, 0, 0, 0 };
  /**
   * The order here fixes which saved field each key holds in saveGame and loadGame.
   */
  public static final String[] SAVE_KEYS = { "sgLev", "sgDif", "sgInv", "sgAmmo", "sgTuto", "sgScr", "sgEnr" };
  public static int savedLevel;
  public static int savedDifficulty;
  public static int savedInventory;
  public static int savedAmmo;
  public static int savedTutorial;
  public static int savedScore;
  public static int savedEnergy;
  public static boolean vibraOn = true;
  public static boolean soundOn = true;
  public static boolean tutorialOn = true;
  public static int lastKeyCode;
}
