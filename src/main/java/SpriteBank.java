/*
 * Loads named sprites in groups into sprites, a per-group array indexed like spriteNames and the
 * SCREEN_ constants. allocateSprites must run before any other group call. loadGroup reads a group
 * from one pack file or from one resource per sprite, parsing each record with readAnimation.
 * While loading it updates the progress fields and repaints the canvas so they can be displayed.
 * findSprite looks sprites up by name among loaded groups, and unloadGroup and unloadAll release
 * frames and drop the arrays.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteBank {

  public static final int SCREEN_SPLASH = 0;
  public static final int SCREEN_HUGO_INTRO = 1;
  public static final int SCREEN_MAP = 2;
  public static final int SCREEN_GAME_COMMON = 3;
  public static final int SCREEN_MENU = 4;
  /**
   * One pack file per group, used when the matching fromPackFile entry is true; otherwise each
   * sprite name is opened as its own resource.
   */
  public static String[] fileNames = {"splash.dat", "hugoIntro.dat", "mapTiles.dat", "gameCommon.dat", "menu.dat"};
  public static boolean[] fromPackFile = {true, true, true, true, true};
  /**
   * Order here must match record order in each pack file, since the n-th record read is stored at
   * index n and found under the n-th name.
   */
  public static String[][] spriteNames = {
    {// 0 splash
      "splashKiloo.kspr",
      "splashITE1.kspr",
      "splashITE2.kspr",
    },
    {// 1 Hugo Intro
      "introBank.kspr",
      "introBlink.kspr",
      "introBubble.kspr",
      "introHugo.kspr",
    },
    {// 2 Map Tiles
      "Tile_Grass01.kspr",
      "Tile_Water01.kspr",
      "Tiles_Corner.kspr",
      "Tiles_Corner_Inverted.kspr",
      "Tiles_Streight.kspr",
      "Wave_Streight.kspr",
      "Wave_CornerAnim.kspr",
    },
    {// 3 Game Common
      "ship01.kspr",
      "ship02.kspr",
      "ship03.kspr",
      "CannonBall.kspr",
      "Enemy_Icons.kspr",
      "Catapult01.kspr",
      "Catapult02.kspr",
      "Mine01.kspr",
      "Effect_WaterSplash01.kspr",
      "Effect_Smoke01.kspr",
      "Effect_Magic01.kspr",
      "Item_Totem01.kspr",
      "Item_Pickup_Map.kspr",
      "Item_Pickup_MapShip.kspr",
      "Map_Outline_Top.kspr",
      "Map_Outline_Bottom.kspr",
      "Map_Outline_Left.kspr",
      "Map_Outline_Right.kspr",
      "GameArrows.kspr",
      "Tower01.kspr",
      "RailRoad.kspr",
      "Menu_Counter.kspr",
      "Menu_Totem.kspr",
      "Bridge.kspr",
      "Item_Pickup_Cluster.kspr",
      "Item_Pickup_Magic.kspr",
      "Item_Pickup_CannonBalls.kspr",
      "Item_Pickup_Health.kspr",
      "Item_Pickup_Speed.kspr",
      "Menu_Bomb.kspr",
      "Menu_Score.kspr",
    },
    {// 4 Menu
      "introArrow.kspr",
      "logo.kspr",
      "Menu_Scroll.kspr",
    },};
  // The loaded sprites
  public static AnimatedSprite[][] sprites;
  // Debug / load progress variables
  public static int loadedSprites = 0;
  public static int groupsToLoad = 0;
  public static int loadedGroups = 0;
  public static int groupProgress = 0;
  public static int spriteProgress = 0;
  /**
   * progressStep, groupProgress and spriteProgress use a 0 to 256 scale within each group.
   */
  public static int progressStep = 0;
  public static int groupSize = 0;

  public SpriteBank() {
  }

  /**
   * Resources are looked up under /res/ on the class path.
   */
  public static DataInputStream openResource(String resName) {
    try {
      return new DataInputStream("".getClass().getResourceAsStream("/res/" + resName));
    } catch (Exception e) {
      return null;
    }
  }

  public static boolean closeStream(DataInputStream stream) {
    try {
      stream.close();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Reads repeatedly until the buffer is full or the stream ends. Returns true only if it filled
   * without reaching end of stream, and false on any exception.
   */
  public static boolean readFully(DataInputStream stream, byte[] theBuffer) {
    boolean readComplete = true;
    int total = 0;
    int count = 0;
    try {
      do {
        count = stream.read(theBuffer, total, theBuffer.length - total);
        total += count;
      } while (count != -1 && total < theBuffer.length);
      readComplete = count != -1;
    } catch (Exception e) {
      return false;
    }
    return readComplete;
  }

  public static void allocateSprites() {
    sprites = new AnimatedSprite[spriteNames.length][];
  }

  public static void resetProgress() {
    spriteProgress = 0;
    HugoCC.canvas.repaint();
  }

  public static void loadGroup(int idx) {
    System.out.println("Load no: " + idx);
    // A group already loaded is left as it is.
    if (sprites[idx] != null) {
      // Group already loaded
    } else if (idx >= sprites.length) {
      // Group does not exist
    } else {
      loadedGroups += 1;
      loadedSprites = 0;
      spriteProgress = 0;

      groupSize = spriteNames[idx].length;

      byte[] fileHeader;
      sprites[idx] = new AnimatedSprite[groupSize];
      // Each sprite gets an equal share of 256: with 4 sprites progressStep is 64, and sprite 2
      // starts at groupProgress 128.
      progressStep = 256 / groupSize;

      DataInputStream theStream;

      AnimatedSprite theSprite;
      if (fromPackFile[idx]) {
        try {
          theStream = openResource(fileNames[idx]);
          fileHeader = new byte[8];
          theSprite = null;


          for (int spr = 0; spr < groupSize; spr += 1) {
            groupProgress = (spr * 256)/ groupSize;
            HugoCC.canvas.repaint();
            theSprite = null;

            readFully(theStream, fileHeader);

            // An 8-byte header precedes each sprite. Byte 3 must be 0x11 for frames to be read,
            // byte 2 is the frame count, and bytes 4-5 and 6-7 are the big-endian width and
            // height. Any other byte 3 leaves the slot null.
            if (toUnsigned(fileHeader[3]) == 0x11) {
              theSprite = readAnimation(theStream,
                      toUnsigned(fileHeader[2]),
                      (toUnsigned(fileHeader[4])<<8) + toUnsigned(fileHeader[5]),
                      (toUnsigned(fileHeader[6])<<8) + toUnsigned(fileHeader[7]));
            }
            sprites[idx][spr] = theSprite;
            loadedSprites += 1;

          } // for groupSize
          closeStream(theStream);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        // non packed Data
        try {
          fileHeader = new byte[8];
          theSprite = null;
          for (int spr = 0; spr < groupSize; spr += 1) {
            groupProgress = (spr * 256)/ groupSize;
            HugoCC.canvas.repaint();
            theSprite = null;
            theStream = openResource(spriteNames[idx][spr]);
            readFully(theStream, fileHeader);

            if (toUnsigned(fileHeader[3]) == 0x11) {
              theSprite = readAnimation(theStream,
                      toUnsigned(fileHeader[2]),
                      (toUnsigned(fileHeader[4])<<8) + toUnsigned(fileHeader[5]),
                      (toUnsigned(fileHeader[6])<<8) + toUnsigned(fileHeader[7]));
            }
            closeStream(theStream);
            sprites[idx][spr] = theSprite;
            loadedSprites += 1;
          }
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Reads one record per frame: a 4-byte big-endian length followed by that many bytes, decoded
   * with Image.createImage into one Sprite. An exception ends the loop and returns the sprite with
   * its remaining frame slots null.
   */
  public static AnimatedSprite readAnimation(DataInputStream theStream, int frames, int w, int h) {
    int cutProgress;
    AnimatedSprite theSprite = new AnimatedSprite();

    theSprite.frames = new Sprite[frames];
    theSprite.width = w;
    theSprite.height = h;
    theSprite.frameCount = frames;

    cutProgress = progressStep / frames;

    try {
      for (int frm = 0; frm < frames; frm += 1) {
        // Spreads the sprite's share across its frames: with progressStep 64 and 4 frames, frame 3
        // of a sprite starting at 128 reports 128 + 16 * 3 = 176.
        spriteProgress = groupProgress + (cutProgress * frm);

        int pngLength = (toUnsigned((byte) theStream.read())<<24)
                + (toUnsigned((byte) theStream.read())<<16)
                + (toUnsigned((byte) theStream.read())<<8)
                + toUnsigned((byte) theStream.read());

        byte[] pngData = new byte[pngLength];
        readFully(theStream, pngData);

        theSprite.frames[frm] = new Sprite(
                Image.createImage(pngData, 0, pngData.length));
        pngData = null;
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return theSprite;
  }

  /**
   * Fills buffer from the named resource; a null buffer returns false without opening anything.
   */
  public static boolean readResource(String file, byte[] buffer) {
    boolean success = true;
    if (buffer == null) {
      success = false;
    } else {
      DataInputStream theStream = openResource(file);
      success = readFully(theStream, buffer);
      closeStream(theStream);
    }
    return success;
  }

  /**
   * Linear search over loaded groups that returns the first name match. Returns null when sprites
   * is unallocated, the name's group is unloaded or the name is unknown.
   */
  public static AnimatedSprite findSprite(String name) {
    if (sprites != null) {
      for (int grp = 0; grp < spriteNames.length; grp += 1) {
        if (sprites[grp] != null) {
          for (int spr = 0; spr < spriteNames[grp].length; spr += 1) {
            if (name.equals(spriteNames[grp][spr])) {
              return sprites[grp][spr];
            }
          }
        }
      }
      return null;
    } else {
      return null;
    }
  }

  public static boolean isGroupLoaded(int grp) {
    if (sprites[grp] != null) {
      return true;
    }
    return false;
  }

  /**
   * Releases each sprite's frames before dropping the group, then requests garbage collection.
   */
  public static void unloadGroup(int index) {

    if (index >= sprites.length) {
      // Group does not exist
    } else if (sprites[index] != null) {
      for (int spr = 0; spr < sprites[index].length; spr += 1) {
        if (sprites[index][spr] != null) {
          sprites[index][spr].release();
        }
        sprites[index][spr] = null;
      }
      sprites[index] = null;
      System.gc();
    }
  }

  public static void unloadAll() {
    for (int grp = 0; grp < sprites.length; grp += 1) {
      if (sprites[grp] != null) {
        for (int spr = 0; spr < sprites[grp].length; spr += 1) {
          if (sprites[grp][spr] != null) {
            sprites[grp][spr].release();
          }
          sprites[grp][spr] = null;
        }
        sprites[grp] = null;
      }
    }
    System.gc();
  }

  public final static int toUnsigned(byte b) {
    // Maps a signed byte to 0..255; for example, -1 becomes 255.
    return b < 0 ? b + 256 : b;
  }

  /**
   * Little-endian: bytes 01 02 00 00 give 513. The top byte is widened to long before shifting, so
   * results of 2^31 and above stay positive.
   */
  public static long readUnsignedInt(byte b[], int start) {
    return toUnsigned(b[start])
            | (toUnsigned(b[start + 1]) << 8)
            | (toUnsigned(b[start + 2]) << 16)
            | ((long) toUnsigned(b[start + 3]) << 24);
  }
}
