/*
 * Serves as the MIDlet entry point: startApp builds the shared static objects and starts a thread
 * whose run method shows the canvas, runs its game loop and then destroys the MIDlet. It also
 * keeps key input for the whole program: other code fills pendingKeys and pressedThisFrame, and
 * advanceKeyState, called once per frame, turns them into keyState and previousKeyState for
 * isKeyHeld and isKeyPressed. A ring buffer of recent key codes lets callers check for typed key
 * sequences, and getFont maps small type numbers to system fonts.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class HugoCC extends MIDlet implements Runnable {
    public static HugoCC app;
    public Thread thread;

    public static GameScreen canvas;
    public static MusicPlayer music;

    public static long startTime;
    public static int viewWidth = 132;
    public static int viewHeight = 142;
    public static int screenHeight = 176;
    public static int marginY;
    public static int bottomMarginY;

    public static int colorWhite = 0xffffff;
    public static int colorBackground = 0x18525A;
    public static int lineHeight = 11;

    public final static int keyCount = 7;
    public final static int keyIndexLeft = 0;
    public final static int keyIndexRight = 1;
    public final static int keyIndexUp = 2;
    public final static int keyIndexDown = 3;
    public final static int keyIndexFire = 4;
    public final static int keyIndexSelect = 5;
    public final static int keyIndexBack = 6;

    public static int idleFrames;
    /**
     * Each action accepts every code in its array, and the arrays are indexed by position in the
     * order of the keyIndex constants.
     */
    public static int[] leftKeyCodes = {'4', -61};
    public static int[] rightKeyCodes = {'6', -62};
    public static int[] upKeyCodes = {'2', -59};
    public static int[] downKeyCodes = {'8', -60};
    public static int[] fireKeyCodes = {'5', -26};
    public static int[] selectKeyCodes = {-7};
    public static int[] backKeyCodes = {-4};
    /**
     * The four flag arrays are indexed by the keyIndex constants, so each holds keyCount entries.
     */
    public static boolean[] pressedThisFrame = new boolean[keyCount];
    public static boolean[] keyState = new boolean[keyCount];
    public static boolean[] pendingKeys = new boolean[keyCount];
    public static boolean[] previousKeyState = new boolean[keyCount];

    public final static int slotLeft = 0;
    public final static int slotRight = 1;
    public final static int slotUp = 2;
    public final static int slotDown = 3;
    public final static int slotFire = 4;

    public static int bufferPos;
    /**
     * The buffer has 8 entries so that bufferPos can wrap with a mask of 7.
     */
    public static byte[] inputBuffer = new byte[8];

    public final static short sineTable[] = {
            0, 12, 25, 37, 50, 62, 74, 86, 98, 109, 121, 132, 142, 153, 163,
            172, 181, 190, 198, 206, 213, 220, 226, 232, 237, 241, 245, 249,
            252, 254, 255, 256, 256, 256, 255, 254, 252, 249, 245, 241, 237,
            232, 226, 220, 213, 206, 198, 190, 181, 172, 163, 153, 142, 132,
            121, 109, 98, 86, 74, 62, 50, 37, 25, 12, 0, -12, -25, -37, -50,
            -62, -74, -86, -98, -109, -121, -132, -142, -153, -163, -172, -181,
            -190, -198, -206, -213, -220, -226, -232, -237, -241, -245, -249,
            -252, -254, -255, -256, -256, -256, -255, -254, -252, -249, -245,
            -241, -237, -232, -226, -220, -213, -206, -198, -190, -181, -172,
            -163, -153, -142, -132, -121, -109, -98, -86, -74, -62, -50, -37,
            -25, -12
    };
    public static Random random;
    public static String version;

    public void startApp() throws MIDletStateChangeException {
        app = this;
        // With the defaults this is (176 - 142) >> 1 = 17, which centres the view and puts
        // bottomMarginY at 159.
        marginY = (screenHeight - viewHeight) >> 1;
        bottomMarginY = viewHeight + marginY;
        canvas = new GameScreen();
        music = new MusicPlayer();
        random = new Random();
        // The flags are static, so they keep their values across MIDlet restarts until they are
        // cleared here.
        for (int i = 0; i < pendingKeys.length; i++) {
            pendingKeys[i] = false;
            previousKeyState[i] = false;
            pressedThisFrame[i] = false;
            keyState[i] = false;
        }

        version = getAppProperty("MIDlet-Version");
        thread = new Thread(this);
        thread.start();
        thread.setPriority(Thread.NORM_PRIORITY);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // The statics are nulled after the release so that nothing left over refers to the player
        // or the canvas.
        MusicPlayer.releaseAll();
        thread = null;
        canvas = null;
        music = null;
        System.gc();
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    public void run() {
        if (canvas != null) {
            Display.getDisplay(this).setCurrent(canvas);
            LanguageStrings.loadLanguage();

            // If initialize returns false, the loop is skipped, but the MIDlet is still destroyed
            // below.
            if (canvas.initialize()) {
                canvas.gameLoop();
                canvas.releaseResources();
            }
        }

        try {
            destroyApp(true);
        } catch (MIDletStateChangeException e) {}
    }

    public static void advanceKeyState() {
        // Last frame's state is saved first, because isKeyPressed compares the two arrays to
        // detect a fresh press.
        for (int i = 0; i < pendingKeys.length; i++) {
            previousKeyState[i] = keyState[i];
        }

        boolean anyPressed = false;

        for (int i = 0; i < pendingKeys.length; i++) {
            // A key counts as held if it is still pending or was flagged as pressed during the
            // frame, so a press that is already released still shows for one frame.
            if (!pendingKeys[i] && !pressedThisFrame[i]) {
                keyState[i] = false;
            } else {
                keyState[i] = true;
                anyPressed = true;
            }

            pressedThisFrame[i] = false;
        }

        // idleFrames counts consecutive frames in which no key was held.
        if (anyPressed) {
            idleFrames = 0;
        } else {
            idleFrames++;
        }
    }

    public static boolean isKeyHeld(int i) {
        if (i < keyState.length) {
            return keyState[i];
        } else {
            return false;
        }
    }

    public static boolean isKeyPressed(int i) {
        // This is true only on the first frame of a hold, so it depends on advanceKeyState running
        // exactly once per frame.
        if (i < keyState.length && keyState[i] && !previousKeyState[i]) {
            return true;
        } else {
            return false;
        }
    }

    // Stores the key code in an 8-entry ring buffer.
    public static void recordKey(int code) {
        // The code is cast to a byte, so only its low 8 bits are stored and compared later.
        inputBuffer[bufferPos++] = (byte) code;
        bufferPos &= 7;
    }

    // Checks whether the most recently recorded keys equal the given sequence.
    public static boolean matchesRecentKeys(byte[] sequence) {
        // Subtraction binds before the mask, so the start index wraps back from the write
        // position. For example, with bufferPos 2 and a 4-key sequence, (2 - 4) & 7 = 6, and
        // entries 6, 7, 0 and 1 are compared in order.
        int pos = bufferPos - sequence.length & 7;

        if (sequence != null) {
            for (int i = 0; i < sequence.length; i++) {
                if (sequence[i] != inputBuffer[pos++]) {
                    return false;
                }

                pos &= 7;
            }

            return true;
        }

        return false;
    }

    public static void clearKeyBuffer() {
        for (int i = 0; i < inputBuffer.length; i++) {
            // Setting every entry to -1 means old keys no longer match, provided no sequence
            // contains -1.
            inputBuffer[i] = -1;
        }
    }

    public static Font getFont(int type) {
        switch (type) {
            case 0:
                return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

            case 1:
                return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

            case 2:
                return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

            case 3:
                return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

            case 4:
                // A size of 0 equals Font.SIZE_MEDIUM in MIDP, so this gives a proportional bold
                // font of medium size; any type other than 0 to 4 returns null.
                return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, 0);

            default:
                return null;
        }
    }
}
