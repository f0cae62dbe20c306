import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

// Jobs 1, 3, 4 and 5: start, instructions and about, options, high scores; and the rules they rest on.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(OnPhone.class)
public class MenuTest {
    /**
     * Runs once for the class and only waits for the game to reach its menu state.
     */
    @BeforeClass
    public static void boot() {
        Phone.start();
    }

    /**
     * Main menu items used below: 1 high scores, 2 instructions, 3 options, 4 about.
     */
    static void open(int item, int state) {
        Phone.toMainMenu();
        Phone.open(item, state);
    }

    @Test
    public void job1StartShowsVersionSplashMenuAndWelcome() {
        // The version comes from the manifest that OnPhone hands the emulator as its jad.
        assertEquals("1.0.0", HugoCC.app.getAppProperty("MIDlet-Version"));
        assertNull("the version was drawn under the loading bar", HugoCC.version);
        assertTrue(GameScreen.instance.splashDone);
        // Every sprite of every group must have its first frame loaded; the sprite's name is the
        // failure message.
        for (int g = 0; g < SpriteBank.spriteNames.length; g++) {
            for (int s = 0; s < SpriteBank.spriteNames[g].length; s++) {
                assertNotNull(SpriteBank.spriteNames[g][s], SpriteBank.sprites[g][s].frames[0]);
            }
        }
        assertNotNull(Phone.menu().logoSprite);
        // Filling a 126-byte buffer succeeds but a 200-byte buffer fails, so the file holds at
        // least 126 and fewer than 200 bytes.
        assertTrue(SpriteBank.readResource("Music_Title.mid", new byte[126]));
        assertFalse("a file shorter than the buffer", SpriteBank.readResource("Music_Title.mid", new byte[200]));
        assertEquals(MenuScreen.STATE_MAIN, Phone.menu().targetState);
        // Waits for each stage of the welcome in order: the dialog opens, the mouth animates, the
        // blink shows, then the text finishes.
        Phone.until(() -> DialogBox.isActive());
        assertEquals("Ahoy! ", DialogBox.lines[0]);
        Phone.until(() -> DialogBox.mouthTimer > 0);
        Phone.until(() -> DialogBox.blinkOn > 0);
        Phone.until(() -> DialogBox.textDone);
        Phone.tap(Phone.FIRE);
        // A slideOffset of 256 marks the panel fully in place, the same test Phone uses.
        Phone.until(() -> !DialogBox.isActive() && Phone.menu().slideOffset == 256);
        assertEquals(MenuScreen.STATE_MAIN, Phone.menu().currentState);
    }

    @Test
    public void job3InstructionsAndAboutWrapAndScroll() {
        open(2, MenuScreen.STATE_INSTRUCTIONS);
        MenuScreen menu = Phone.menu();
        // The first paragraph of the text, trimmed, must wrap to exactly three lines, and the
        // spaces at the breaks must be dropped.
        assertEquals(LanguageStrings.translate("MenuInstructionsText").split("\n")[0].trim(), menu.wrappedLines[0] + " " + menu.wrappedLines[1] + " " + menu.wrappedLines[2]);
        Phone.frames(2);
        assertTrue(menu.canScrollDown);
        assertFalse(menu.canScrollUp);
        // Holding down for 6 frames must scroll, and holding up for 20 frames must bring the
        // scroll back to 0 and stop there.
        Phone.hold(Phone.DOWN, 6);
        assertTrue(menu.scrollPos > 0);
        assertTrue(menu.canScrollUp);
        Phone.hold(Phone.UP, 20);
        assertEquals(0, menu.scrollPos);
        Phone.tap(Phone.BACK);
        Phone.until(() -> menu.currentState == MenuScreen.STATE_MAIN);

        open(4, MenuScreen.STATE_ABOUT);
        StringBuffer about = new StringBuffer();
        // Joins the wrapped lines with one space between them and none after the last.
        for (int i = 0; i < menu.lineCount; i++) {
            about.append(menu.wrappedLines[i]).append(i + 1 < menu.lineCount ? " " : "");
        }
        assertEquals("A Game by Northwind Games Hugo Cannon Cruise A cannon ball adventure on the high seas for mobile phones.", about.toString());
    }

    @Test
    public void job4OptionsToggleAndAreSavedToTheRecordStore() {
        open(3, MenuScreen.STATE_OPTIONS);
        // Item 0 toggles sound and item 1 toggles the tutorial; both start on, so these picks turn
        // them off.
        Phone.pick(0);
        Phone.pick(1);
        assertFalse(GameScreen.soundOn);
        assertFalse(GameScreen.tutorialOn);
        Phone.tap(Phone.BACK);
        Phone.until(() -> Phone.menu().currentState == MenuScreen.STATE_MAIN);

        // read back as a restart does
        RecordStorage.keys.removeAllElements();
        RecordStorage.values.removeAllElements();
        // The in-memory lists were just emptied, so these values can only come from what leaving
        // the options wrote to the store.
        assertTrue(RecordStorage.loadAll());
        assertEquals(0, RecordStorage.getInt("sound"));
        assertEquals(0, RecordStorage.getInt("tutorial"));
        assertEquals("ACMESOFT", RecordStorage.getString("high0"));

        // Turns both options back on for later tests; item 2 leaves the panel without BACK.
        open(3, MenuScreen.STATE_OPTIONS);
        Phone.pick(0);
        Phone.pick(1);
        Phone.pick(2);
        Phone.until(() -> Phone.menu().currentState == MenuScreen.STATE_MAIN);
        assertTrue(GameScreen.soundOn && GameScreen.tutorialOn);
        assertEquals(1, RecordStorage.getInt("sound"));
    }

    @Test
    public void job5HighScoresShowTenDefaultsAndScroll() {
        open(1, MenuScreen.STATE_HIGHSCORE);
        for (int i = 0; i < 10; i++) {
            assertEquals(GameScreen.DEFAULT_NAMES[i], GameScreen.highNames[i]);
            assertEquals(GameScreen.DEFAULT_SCORES[i], GameScreen.highScores[i]);
        }
        Phone.hold(Phone.DOWN, 60);
        // After 60 frames the scroll must stop at ten rows' height less 70 and report no further
        // scroll.
        assertEquals(10 * MenuScreen.ROW_HEIGHT - 70, Phone.menu().scrollPos);
        assertFalse(Phone.menu().canScrollDown);
    }

    @Test
    public void ruleRecordStorageChecksIntsAndKeepsThemInTheStore() {
        RecordStorage.putInt("Probe", -123456789);
        // Keys match regardless of case, and a negative int survives the round trip through the
        // store.
        assertEquals(-123456789, RecordStorage.getInt("probe"));
        RecordStorage.saveAll();
        RecordStorage.keys.removeAllElements();
        RecordStorage.values.removeAllElements();
        assertTrue(RecordStorage.loadAll());
        assertEquals(-123456789, RecordStorage.getInt("PROBE"));

        // Flipping one bit of the stored bytes makes the read fail its check and give 0, as a
        // missing key does.
        RecordStorage.getRecord("probe")[2] ^= 0x01;
        assertEquals("a damaged record reads as 0", 0, RecordStorage.getInt("probe"));
        assertEquals(0, RecordStorage.getInt("missing"));
    }

    @Test
    public void ruleLanguageFileParsesEscapesAndFallsBackToTheKey() {
        assertEquals(48, LanguageStrings.keys.size());
        assertEquals("Highscore", LanguageStrings.translate("MenuMainHighscore"));
        // The file's escaped newline comes through as a real newline.
        assertTrue(LanguageStrings.translate("MenuAboutText").startsWith("Hugo Cannon Cruise \nA cannon"));
        assertEquals("NoSuchKey", LanguageStrings.translate("NoSuchKey"));
    }

    @Test
    public void ruleWrapTextBreaksAtSpacesNewlinesAndRefusesLongWords() {
        MenuScreen menu = Phone.menu();
        Font font = HugoCC.getFont(0);
        String text = "one two three four five six seven eight nine ten \nnext";
        // countLines gives the size the arrays need, and wrapText must fill them and return the
        // same count.
        int n = menu.countLines(text, font, 40);
        String[] lines = new String[n];
        int[] widths = new int[n];
        assertEquals(n, menu.wrapText(text, lines, widths, font, 40));
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < n; i++) {
            // Each line must be narrower than the 40-pixel limit, and the lines joined with spaces
            // must give back every word in order.
            assertTrue(lines[i], widths[i] < 40);
            joined.append(lines[i]).append(' ');
        }
        assertEquals("one two three four five six seven eight nine ten next ", joined.toString());
        // The explicit newline forces "next" onto a line of its own.
        assertEquals("next", lines[n - 1]);
        // A single word wider than the limit makes countLines return 0 instead of splitting it.
        assertEquals(0, menu.countLines("unbreakablewordthatistoolong and more", font, 40));
    }
}
