import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;

// Plays HugoCC, started by OnPhone, with the phone's key codes.
public class Phone {
    /**
     * The digit keys send their character codes, so '2' is 50, the keypad's KEY_NUM2.
     */
    public static final int UP = '2';
    public static final int DOWN = '8';
    public static final int LEFT = '4';
    public static final int RIGHT = '6';
    public static final int FIRE = '5';
    public static final int SELECT = -7;
    public static final int BACK = -4;

    public static void start() {
        until(() -> GameScreen.state == GameScreen.STATE_MENU);
    }

    // the main menu, with Hugo's welcome dismissed and no panel sliding
    public static void toMainMenu() {
        start();
        // At most ten rounds, each dismissing Hugo or backing out one menu level. The wait below
        // still covers the last slide.
        for (int i = 0; i < 10 && !(GameScreen.state == GameScreen.STATE_MENU && menu().currentState == MenuScreen.STATE_MAIN && !DialogBox.isActive()); i++) {
            if (DialogBox.isActive()) {
                // let Hugo slide in, then send him away; a key that came while he slid in has sent him already
                until(() -> DialogBox.isReadyToDismiss() || !DialogBox.isActive());
                if (DialogBox.isActive()) {
                    tap(FIRE);
                }
            } else {
                tap(BACK);
                if (menu().currentState == MenuScreen.STATE_NEW_HIGHSCORE) {
                    // back moves to End on the name grid
                    tap(FIRE);
                }
            }
            frames(10);
        }
        until(() -> GameScreen.state == GameScreen.STATE_MENU && menu().currentState == MenuScreen.STATE_MAIN && menu().slideOffset == 256 && !DialogBox.isActive());
    }

    // menus keep their last selection: go to the top, then down to the item, and pick it
    public static void pick(int item) {
        // Five presses up reach the top of a menu of up to six items, as the selection stops at
        // its ends.
        for (int i = 0; i < 5; i++) {
            tap(UP);
        }
        for (int i = 0; i < item; i++) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    public static void open(int item, int state) {
        pick(item);
        // Waiting for the slide to end keeps the next key from reaching a panel that is still
        // moving.
        until(() -> menu().currentState == state && menu().slideOffset == 256);
    }

    public static MenuScreen menu() {
        return GameScreen.instance.menuScreen;
    }

    // presses a key between two frames, so that the next frame sees it, and lets it go
    public static void tap(int key) {
        // Waiting for a frame, then half a frame delay, lands the press between updates. The two
        // frames after let the game act on it.
        frames(1);
        sleep(GameScreen.frameDelayMs / 2);
        GameScreen.instance.keyPressed(key);
        GameScreen.instance.keyReleased(key);
        frames(2);
    }

    /**
     * The key stays down for n whole frames, for movement and scrolling that repeat while held.
     */
    public static void hold(int key, int n) {
        frames(1);
        GameScreen.instance.keyPressed(key);
        frames(n);
        GameScreen.instance.keyReleased(key);
        frames(1);
    }

    /**
     * Each step waits for frameCounter to change, but gives up after five seconds without failing.
     */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            int f = GameScreen.frameCounter;
            long end = System.currentTimeMillis() + 5000;
            while (GameScreen.frameCounter == f && System.currentTimeMillis() < end) {
                sleep(1);
            }
        }
    }

    /**
     * Polls every 5 ms. After 30 seconds it fails with a dump of the game and menu state.
     */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out in state " + GameScreen.state + ", menu " + menu().currentState + "/" + menu().targetState + " at " + menu().slideOffset + ", dialog " + DialogBox.isActive() + ", inDialog " + GameScreen.inDialog + ", redraw " + menu().needsRedraw + ", shown " + GameScreen.instance.wasShown + " " + GameScreen.instance.isShown() + ", scroll " + GameScreen.scrollPos + ", level " + GameLevel.loadCompleted + GameLevel.levelComplete + GameLevel.speechCallback);
            }
            sleep(5);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked, so the helpers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
