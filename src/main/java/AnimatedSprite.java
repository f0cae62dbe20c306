/*
 * Wraps an array of MIDP Sprite frames with a position, a draw offset and a current frame index,
 * and paints the current frame plain, mirrored or rotated. The culling paint methods subtract
 * offset from position to get the top-left corner. They skip drawing when the width-by-height box
 * lies wholly outside the rectangle from (0, 0) to the static clipRight and clipBottom, which
 * callers set beforehand. Copies share the source's frames array but keep their own position,
 * offset and frame index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class AnimatedSprite {

  public int width;
  public int height;
  public int[] offset = new int[2];
  public int[] position = new int[2];
  public int frameIndex = 0;
  public int frameCount;
  public Sprite[] frames;
  public boolean visible = true;
  public static int clipRight;
  public static int clipBottom;
  /**
   * Scratch top-left corner written by every culling paint and by containsPoint; it is shared by
   * all instances, so it only holds the last value computed.
   */
  public static int screenX;
  public static int screenY;
  public static final int[] FLIP_TRANSFORMS = new int[] {
    Sprite.TRANS_NONE,
    Sprite.TRANS_ROT270,
    Sprite.TRANS_ROT180,
    Sprite.TRANS_ROT90
  };

  public AnimatedSprite() {
  }

    public void setVisible(boolean visibility) {
    visible = visibility;
  }

  public boolean isVisible() {
    return visible;
  }

  public int getX() {
    return position[0];
  }

  public int getY() {
    return position[1];
  }

  public int getFrameCount() {
    return frameCount;
  }

  /**
   * Shares the master's frames array rather than copying it; position, offset and frameIndex start
   * fresh.
   */
  public AnimatedSprite(AnimatedSprite master) {
    frames = master.frames;
    frameCount = master.frameCount;
    width = master.width;
    height = master.height;
  }

  public void setPosition2(int x, int y) {
    position[0] = x;
    position[1] = y;
  }

  public void setOffset(int x, int y) {
    offset[0] = x;
    offset[1] = y;
  }

  public void setFrame(int frame) {
    // Indices at or past the end of frames are ignored, leaving the current frame unchanged.
    if (frame < frames.length) {
      frameIndex = frame;
    }
  }

  /**
   * Nulls the entries of the frames array itself, so any copy sharing that array is left with null
   * frames too.
   */
  public void release() {
    if (frames != null) {
      for (int f = 0; f < frames.length; f += 1) {
        frames[f] = null;
      }
      frames = null;
    }
  }

  public AnimatedSprite copy() {
    AnimatedSprite dupe = new AnimatedSprite();
    dupe.width = width;
    dupe.height = height;
    dupe.frameCount = frameCount;
    dupe.frames = frames;

    return dupe;
  }

  /**
   * Writes left, top, right and bottom into the first four slots. Position (50, 30), offset (8, 4)
   * and a 16 by 16 size give 42, 26, 58, 42. Arrays shorter than four get nothing and false is
   * returned.
   */
  public boolean getBounds(int[] boundingBox) {
    boolean filled = true;
    if (boundingBox.length >= 4) {
      boundingBox[0] = position[0] - offset[0];
      boundingBox[1] = position[1] - offset[1];
      boundingBox[2] = boundingBox[0] + width;
      boundingBox[3] = boundingBox[1] + height;
    } else {
      filled = false;
    }
    return filled;
  }

  /**
   * Draws at position directly, without the offset or the clip test.
   */
  public void paint2(Graphics graphics) {
    if (!visible) {
    } else {
      frames[frameIndex].setTransform(Sprite.TRANS_NONE);
      frames[frameIndex].setPosition(
              position[0],
              position[1]);
      frames[frameIndex].paint(graphics);
    }
  }

  /**
   * Returns true whenever the box overlaps the clip area, even if the current frame slot is null
   * and nothing is drawn.
   */
  public boolean paintIfInClip(Graphics graphics) {
    boolean drawn = false;
    if (!visible) {
    } else {
      screenX = position[0] - offset[0];
      screenY = position[1] - offset[1];

      if (screenX + width > 0
              && screenX < clipRight
              && screenY + height > 0
              && screenY < clipBottom) {

        if (frameIndex >= frameCount) {
        }
        if (frames[frameIndex] != null) {
          frames[frameIndex].setTransform(Sprite.TRANS_NONE);
          frames[frameIndex].setPosition(screenX, screenY);
          frames[frameIndex].paint(graphics);
        }
        drawn = true;
      }
    }
    return drawn;
  }

  public boolean paintFlipped(Graphics graphics, boolean flipped) {
    boolean drawn = false;
    if (!visible) {
    } else if (frames[frameIndex] != null) {
      screenX = position[0] - offset[0];
      screenY = position[1] - offset[1];

      if (screenX + width > 0
              && screenX < clipRight
              && screenY + height > 0
              && screenY < clipBottom) {
        int trans = Sprite.TRANS_NONE;
        if (!flipped) {
          trans = Sprite.TRANS_NONE;
        } else {
          trans = Sprite.TRANS_MIRROR;
        }
        frames[frameIndex].setTransform(trans);
        frames[frameIndex].setPosition(screenX, screenY);
        frames[frameIndex].paint(graphics);
        drawn = true;
      }
    }
    return drawn;
  }

  public void paintWithTransform(Graphics graphics, int orientation) {
    if (!visible) {
    } else {
      if (frames[frameIndex] != null) {
        screenX = position[0] - offset[0];
        screenY = position[1] - offset[1];

        if (screenX + width > 0
                && screenX < clipRight
                && screenY + height > 0
                && screenY < clipBottom) {
          // The low two bits of orientation pick the transform, so 5 selects index 1,
          // TRANS_ROT270.
          frames[frameIndex].setTransform(FLIP_TRANSFORMS[orientation & 3]);
          frames[frameIndex].setPosition(screenX, screenY);
          frames[frameIndex].paint(graphics);
        }
      }
    }
  }

  /**
   * Treats (x, y) as a candidate position, ignoring the stored one, and reports whether the sprite
   * placed there would overlap the clip area.
   */
  public boolean containsPoint(int x, int y) {
    boolean contains = false;

    screenX = x - offset[0];
    screenY = y - offset[1];

    if (screenX + width > 0
            && screenX < clipRight
            && screenY + height > 0
            && screenY < clipBottom) {
      contains = true;
    }

    return contains;
  }

  public static int wrapAbs(int val, int range) {
    // Takes the remainder before the absolute value, so wrapAbs(-7, 5) is 2; a range of 0 throws
    // ArithmeticException.
    return Math.abs(val % range);
  }
}
