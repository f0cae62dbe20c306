/*
 * Runs one static dialog: the hugoSprite slides into place, bankSprite rises from the bottom while
 * lines are pending, a blink overlay flashes, and a word-wrapped, centred, scrollable text bubble
 * appears. initSprites must run after the groups holding the five intro sprites are loaded. show
 * starts a dialog, update is called once per tick to advance the slides and timers, and paint
 * draws the current state. hide only clears open; later updates slide the sprite out, then clear
 * active and free the text layout arrays.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class DialogBox {

  public static boolean active = false;
  public static boolean open = false;
  public static boolean noTimeout = false;
  public static boolean hasText = false;
  public static boolean textDone = false;
  /**
   * Counted down once per update unless noTimeout is set; going below zero calls hide.
   */
  public static int timeout = 0;
  public static int blinkTimer = 0;
  public static int blinkOn = 0;
  public static int[] targetPos = {
    0, 0
  };
  public static int[] startPos = {
    0, 0
  };
  /**
   * Slide progress from 0 to 48 (3 * 16), where 48 means fully in; bankSlide uses the same scale.
   */
  public static int slideIn = 0;
  public static int[] currentPos = {
    0, 0
  };
  public static boolean advanceHeld = false;
  public static int charTimer = 0;
  public static int mouthTimer = 0;
  public static int pendingLines = 0;
  public static int lineDelay = 0;
  public static int textTimer = 0;
  public static int[] bankPos = {
    0, 0
  };
  public static int bankSlide = 0;
  public static int[] bankTarget = {
    0, 0
  };
  public static int[] bankStart = {
    0, 0
  };
  public static int[] bubblePos = {
    0, 0
  };
  public static final int LINE_CULL_MIN = -10;
  public static final int SLIDE_STEP = 7;
  public static final int BANK_SLIDE_STEP = 17;
  public static final int BLINK_BASE = 20;
  public static final int MARGIN = 10;
  public static final int[] blinkOffset = {
    16, 29
  };
  public static final int TEXT_LEFT_PAD = 11;
  public static final int TEXT_TOP_PAD = 8;
  /**
   * Pixel width used for wrapping and centring rows, and pixel height of the visible text area.
   */
  public static final int TEXT_WIDTH = 46;
  public static final int TEXT_HEIGHT = 54;
  /**
   * Each entry holds one word from layoutText with its trailing space kept; the offset arrays give
   * its place inside the text area.
   */
  public static String[] lines;
  public static int[] lineOffsetX;
  public static int[] lineWidths;
  public static int[] lineOffsetY;
  public static int numLines;
  /**
   * Added to every word's y; scrollDown and scrollUp keep it between -scrollRange and maxScroll,
   * which is 0.
   */
  public static int scrollY = 0;
  public static int maxScroll;
  public static int scrollRange;
  public static AnimatedSprite hugoSprite = null;
  public static AnimatedSprite blinkSprite = null;
  public static AnimatedSprite bankSprite = null;
  public static AnimatedSprite arrowSprite = null;
  public static AnimatedSprite bubbleSprite = null;

  public DialogBox() {
  }

  /**
   * findSprite returns null unless a sprite's group is loaded, and if any of the five is missing
   * none of the positions or flags below are set.
   */
  public static void initSprites() {
    hugoSprite = SpriteBank.findSprite("introHugo.kspr");
    blinkSprite = SpriteBank.findSprite("introBlink.kspr");
    bankSprite = SpriteBank.findSprite("introBank.kspr");
    arrowSprite = SpriteBank.findSprite("introArrow.kspr");
    bubbleSprite = SpriteBank.findSprite("introBubble.kspr");
    if (hugoSprite != null && blinkSprite != null && bankSprite != null && arrowSprite != null && bubbleSprite != null) {
      targetPos[0] = HugoCC.viewWidth - hugoSprite.width - MARGIN;
      targetPos[1] = HugoCC.viewHeight - hugoSprite.height;

      // Starts a quarter of the sprite's width to the right of its resting x.
      startPos[0] = targetPos[0] + (hugoSprite.width >> 2);
      startPos[1] = HugoCC.viewWidth;
      currentPos[0] = startPos[0];
      currentPos[1] = startPos[1];

      bankTarget[0] = targetPos[0];
      // Leaves the top three quarters of bankSprite visible: a 40-pixel-tall sprite rests 30
      // pixels above the bottom of the view.
      bankTarget[1] = HugoCC.viewHeight - (bankSprite.height - (bankSprite.height >> 2));
      bankStart[0] = targetPos[0];
      bankStart[1] = HugoCC.viewHeight;

      bubblePos[0] = MARGIN;
      bubblePos[1] = HugoCC.viewHeight
              - bubbleSprite.height
              - MARGIN;

      open = false;
      active = false;
      noTimeout = false;
      hasText = false;
      blinkOn = 0;
      timeout = -1;
    }
  }

  public static void scrollDown() {
    scrollY += 3;
    if (scrollY > maxScroll) {
      scrollY = maxScroll;
    }
  }

  public static void scrollUp() {
    scrollY -= 3;
    if (scrollY < -scrollRange) {
      scrollY = -scrollRange;
    }
  }

  public static boolean isReadyToDismiss() {
    if (open && slideIn == 3 * (1 << 4)) {
      return true;
    }
    return false;
  }

  /**
   * Ignored while a dialog is active. A timeOut of 0 disables the timeout. delayedLines,
   * timePerLine and lineDelay drive the pending-line sequence in update, and textTimer delays the
   * bubble. Empty text shows no bubble.
   */
  public static void show(
          int timeOut,
          String text,
          int delayedLines,
          int timePerLine,
          int lineDelay,
          int textTimer) {

    if (!active) {
      if (timeOut == 0) {
        noTimeout = true;
      } else {
        noTimeout = false;
        timeout = timeOut;
      }
      active = true;
      open = true;
      slideIn = 0;
      bankSlide = 0;

      if (text.length() > 0) {
        hasText = true;
        DialogBox.textTimer = textTimer;
        layoutText(text);
      } else {
        hasText = false;
      }
      pendingLines = delayedLines;
      charTimer = timePerLine;
      DialogBox.lineDelay = lineDelay;
      textDone = false;
      blinkTimer = BLINK_BASE + (HugoCC.random.nextInt() % 10);
    }
  }

  /**
   * Only starts the slide-out; active stays true until update has brought slideIn back below zero.
   */
  public static void hide() {
    open = false;
    advanceHeld = false;
    mouthTimer = -1;
    charTimer = 0;
    pendingLines = 0;
    hasText = false;
    textDone = false;
  }

  public static boolean isActive() {
    return active;
  }

  public static void update() {
    if (active) {
      boolean cardChanged = false;
      // Slide Hugo in or out
      if (open) {
        // From 0 the sprite arrives after 7 updates: 7, 14, ... 42, then 49 clamped to 48.
        if (slideIn != 3 * (1 << 4)) {
          slideIn += SLIDE_STEP;
          cardChanged = true;
          if (slideIn > 3 * (1 << 4)) {
            slideIn = 3 * (1 << 4);
          }
        }
      } else {
        // From 48 the slide-out reaches -1 on its seventh update. That clamps to 0, clears active
        // and drops the text layout.
        if (slideIn >= 0) {
          slideIn -= SLIDE_STEP;
          cardChanged = true;
          if (slideIn < 0) {
            slideIn = 0;
            active = false;

            if (lines != null) {
              for (int l = 0; l < lines.length; l += 1) {
                lines[l] = null;
              }
            }
            lines = null;
            lineOffsetX = null;
            lineWidths = null;
            lineOffsetY = null;
          }
        }
      }
      if (cardChanged) {
        // Quadratic ease-out on a 0 to 256 scale: s = 0 gives 0, s = 21 gives 256 - 27 * 27 / 9 =
        // 175, and s = 48 gives 256. The sprite then moves that fraction of the way from start to
        // target, with >> 8 dividing by 256.
        int pos = 256 - (((3 * (1 << 4)) - slideIn) * ((3 * (1 << 4)) - slideIn) / 9);
        currentPos[0] = startPos[0] + ((targetPos[0] - startPos[0]) * pos >> 8);
        currentPos[1] = startPos[1] + ((targetPos[1] - startPos[1]) * pos >> 8);
      }
      // Slide the bank sprite in or out
      cardChanged = false;
      // advanceHeld slides the bank sprite in, reaching 48 after three updates (17, 34, then 51
      // clamped), and clearing it slides the sprite back out.
      if (advanceHeld) {
        if (bankSlide != 3 * (1 << 4)) {
          bankSlide += BANK_SLIDE_STEP;
          cardChanged = true;
          if (bankSlide > 3 * (1 << 4)) {
            bankSlide = 3 * (1 << 4);
          }
        }
      } else {
        if (bankSlide > 0) {
          bankSlide -= BANK_SLIDE_STEP;
          cardChanged = true;
          if (bankSlide < 0) {
            bankSlide = 0;
          }
        }
      }
      if (cardChanged) {
        int pos = 256 - (((3 * (1 << 4)) - bankSlide) * ((3 * (1 << 4)) - bankSlide) / 9);
        bankPos[0] = bankStart[0] + ((bankTarget[0] - bankStart[0]) * pos >> 8);
        bankPos[1] = bankStart[1] + ((bankTarget[1] - bankStart[1]) * pos >> 8);
      }
      if (!noTimeout) {
        timeout -= 1;
        if (timeout < 0) {
          hide();
        }
      }
      // Eye-blinking
      blinkOn -= 1;
      blinkTimer -= 1;
      // blinkOn is decremented before being reset to 3, and paint draws the overlay only while it
      // is above zero, so each blink lasts three updates.
      if (blinkTimer < 0) {
        blinkOn = 3;
        blinkTimer = BLINK_BASE + (HugoCC.random.nextInt() % 10);
      }
      mouthTimer -= 1;
      charTimer -= 1;
      // With lines pending, the first expiry only raises advanceHeld and waits lineDelay. Each
      // later expiry sets mouthTimer so paint shows bank frame 1 while it stays above zero, plays
      // the sound and uses up one line. With none left, advanceHeld drops and the bank sprite
      // slides out.
      if (charTimer < 0) {
        if (pendingLines == 0) {
          advanceHeld = false;
        } else {
          if (!advanceHeld) {
            advanceHeld = true;
            charTimer = lineDelay;
          } else {
            mouthTimer = 2;
            SoundEffects.playIfEnabled();
            charTimer = lineDelay;
            pendingLines -= 1;
          }
        }
      }
      // Show the text bubble once its delay runs out
      if (hasText) {
        textTimer -= 1;
        if (textTimer < 0) {
          // silence runs only on the update where textDone first becomes true.
          if (!textDone) {
            SoundEffects.silence();
          }
          textDone = true;
        }
      }
    }
  }

  public static void paint(Graphics graphics) {
    if (active) {
      hugoSprite.setPosition2(currentPos[0], currentPos[1]);
      hugoSprite.paint2(graphics);

      if (blinkOn > 0) {
        blinkSprite.setPosition2(currentPos[0]
                + blinkOffset[0],
                currentPos[1]
                + blinkOffset[1]);
        blinkSprite.paint2(graphics);
      }
      if (hasText && textDone) {
        bubbleSprite.setPosition2(
                bubblePos[0],
                bubblePos[1]);
        bubbleSprite.paint2(graphics);

        paintText(graphics);
      }
      if (bankSlide > 0) {
        bankSprite.setPosition2(
                bankPos[0],
                bankPos[1]);
        if (mouthTimer > 0) {
          bankSprite.setFrame(1);
        } else {
          bankSprite.setFrame(0);
        }
        bankSprite.paint2(graphics);
      }
    }
  }

  // Called from paint context
  private static void paintText(Graphics graphics) {
    if (graphics != null) {
      Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
      graphics.setFont(font);

      int l;
      int y = 0;
      int fade;
      // When all rows fit, the block is centred vertically and scrolling is reset. For example, 3
      // rows of 12 pixels give (54 - 36) / 2 = 9.
      if (numLines * font.getHeight() < TEXT_HEIGHT) {
        y = (TEXT_HEIGHT - numLines * font.getHeight()) >> 1;
        scrollY = 0;
      }

      // Limits drawing to a 74-pixel band starting TEXT_TOP_PAD below the bubble's top; the clip
      // is restored to the full view after the loop.
      Background.setClip(
              graphics, 0,
              bubblePos[1] + TEXT_TOP_PAD, HugoCC.viewWidth,
              74);

      for (l = 0; l < lines.length; l += 1) {
        int posY = lineOffsetY[l] + scrollY;
        graphics.setColor(0, 0, 0);
        // Words scrolled above the top fade from black toward white over MARGIN pixels: posY = -4
        // gives fade 10 - 6 = 4 and grey level 255 * 4 / 10 = 102.
        if (posY < 0) {
          fade = posY + MARGIN;
          if (fade <= 0) {
            fade = 0;
          }
          fade = MARGIN - fade;
          graphics.setColor(255 * fade / MARGIN,
                  255 * fade / MARGIN,
                  255 * fade / MARGIN);
        }
        // Words lower than TEXT_HEIGHT - MARGIN, 44, fade the same way: posY = 50 gives fade 6 and
        // grey level 153.
        if (posY > TEXT_HEIGHT - MARGIN) {
          fade =
                  (posY - (TEXT_HEIGHT - MARGIN));
          if (fade <= 0) {
            fade = 0;
          }
          if (fade > MARGIN) {
            fade = MARGIN;
          }
          graphics.setColor(255 * fade / MARGIN,
                  255 * fade / MARGIN,
                  255 * fade / MARGIN);
        }
        // Only words with posY from -9 to 53 are drawn, each MARGIN pixels lower than posY plus
        // the centring offset.
        if (posY > LINE_CULL_MIN
                && posY < TEXT_HEIGHT) {
          graphics.drawString(lines[l],
                  bubblePos[0] + TEXT_LEFT_PAD + lineOffsetX[l],
                  bubblePos[1] + TEXT_TOP_PAD + lineOffsetY[l] + scrollY + y + MARGIN,
                  Graphics.TOP | Graphics.LEFT);
        }
      } // for lines

      Background.setClip(graphics, 0, 0, HugoCC.viewWidth, HugoCC.viewHeight);

      // Arrows appear only when the text is taller than TEXT_HEIGHT. Frame 0 goes below the area
      // while scrollY is above -scrollRange. Frame 1 goes above it while scrollY is below
      // maxScroll.
      if (numLines * font.getHeight() > TEXT_HEIGHT) {
        if (scrollY > -scrollRange) {
          arrowSprite.setFrame(0);
          arrowSprite.
                  setPosition2(
                          bubblePos[0] + TEXT_LEFT_PAD + (TEXT_WIDTH - arrowSprite.width) / 2,
                          bubblePos[1] + 12 + TEXT_TOP_PAD + TEXT_HEIGHT + 2);
          arrowSprite.paint2(graphics);
        }
        if (scrollY < maxScroll) {
          arrowSprite.setFrame(1);
          arrowSprite.
                  setPosition2(
                          bubblePos[0] + TEXT_LEFT_PAD + (TEXT_WIDTH - arrowSprite.width) / 2,
                          bubblePos[1] + 6 + TEXT_TOP_PAD - arrowSprite.height - 2);
          arrowSprite.paint2(graphics);
        }
      }
    } // graphics != null
  }

  /**
   * Splits msgText at spaces into words and starts a new row whenever a word would pass
   * TEXT_WIDTH. It then centres each row and sets the scroll limits.
   */
  private static void layoutText(String msgText) {
    int spaceCount = 0;
    String word = "";
    int offset = 0;
    int line = 0;
    int lineOffset = 0;
    int wordIdx;
    int nextWordIdx;

    numLines = 0;

    // One slot per space plus one, so consecutive spaces yield words made of a single space.
    for (int c = 0; c < msgText.length(); c += 1) {
      if (msgText.charAt(c) == ' ') {
        spaceCount += 1;
      }
    }
    spaceCount += 1;

    lines = new String[spaceCount];
    lineOffsetX = new int[spaceCount];
    lineWidths = new int[spaceCount];
    lineOffsetY = new int[spaceCount];

    for (int c = 0; c < msgText.length(); c += 1) {
      word += msgText.charAt(c);

      if (msgText.charAt(c) == ' ') {
        lines[offset++] = word;
        word = "";
      }
    }
    // Text after the last space becomes the final word, which is empty when msgText ends in a
    // space.
    lines[offset] = word;

    for (int l = 0; l < lines.length; l += 1) {
      Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
      if (lineOffset + font.stringWidth(lines[l]) > TEXT_WIDTH) {
        lineOffset = 0;
        line += font.getHeight();
      }
      lineOffsetX[l] = lineOffset;
      lineOffsetY[l] = line;
      lineWidths[l] = font.stringWidth(lines[l]);
      lineOffset += font.stringWidth(lines[l]);
    }

    wordIdx = 0;
    // Each pass collects the run of words sharing one lineOffsetY and shifts them by half the
    // unused width, then counts one row. A 20-pixel row moves right by (46 - 20) / 2 = 13.
    while (wordIdx < lines.length) {
      nextWordIdx = wordIdx;
      while (lineOffsetY[wordIdx] == lineOffsetY[nextWordIdx]) {
        wordIdx += 1;
        if (wordIdx >= lines.length) {
          break;
        }
      }
      int totalWidth = 0;
      for (int w = nextWordIdx; w < wordIdx; w += 1) {
        totalWidth += lineWidths[w];
      }
      // Centre the line
      for (int w = nextWordIdx; w < wordIdx; w += 1) {
        lineOffsetX[w] += (TEXT_WIDTH - totalWidth) / 2;
      }
      numLines += 1;
    }
    // Set up scrolling values
    maxScroll = 0;
    // How far the rows overflow TEXT_HEIGHT; it is negative when they fit.
    scrollRange = numLines * (Font.getFont(0, 0, Font.SIZE_SMALL).getHeight()) - TEXT_HEIGHT;
    scrollY = 0;
  }
}
