import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

// Job 2: the main menu's six items, and Exit ending the MIDlet.
@RunWith(OnPhone.class)
public class ExitTest {
    @Test
    public void job2MenuMovesOverSixItemsAndExitEndsTheMidlet() {
        Phone.toMainMenu();
        // Seven presses down are more than the six items need, and the assertion expects the last
        // item, index 5.
        for (int i = 0; i < 7; i++) {
            Phone.tap(Phone.DOWN);
        }
        assertEquals(5, Phone.menu().selectedItem);
        Phone.tap(Phone.UP);
        assertEquals(4, Phone.menu().selectedItem);
        Phone.tap(Phone.DOWN);
        // the select key picks as fire does; the game loop drops one that comes while it updates
        for (int i = 0; i < 5 && !Phone.menu().quitting; i++) {
            Phone.tap(Phone.SELECT);
        }
        // Exit is proven by the canvas being dropped and the game thread cleared.
        Phone.until(() -> HugoCC.canvas == null);
        assertNull(HugoCC.app.thread);
    }
}
