/*
 * Plays whole games on the emulated phone, partly by tapping keys and partly by writing straight
 * into the game's statics: the ship's position, health, ammo and the record store. All tests share
 * one MIDlet and run in name order. newGame quits any game in progress and starts a fresh one at
 * level 0 with the ship at the helm. atHelm dismisses dialogs and text pages until playing()
 * holds. pause opens the pause menu, type enters cheat keys there, and moor places the ship next
 * to a prop or unit. The rule tests call collision, movement, damage and high-score methods
 * directly with worked values.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

// Jobs 6 to 13: a new game, sailing and fighting, pick-ups, the three level kinds, pause, save and load,
// game over and game complete; and the rules they rest on.
@RunWith(OnPhone.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Cheat key sequences typed while paused: SKIP ends the current level and ENERGY refills the
     * ship's health to 256, as the tests below check.
     */
    static final int[] SKIP = {Phone.RIGHT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT};
    static final int[] ENERGY = {Phone.RIGHT, Phone.LEFT, Phone.RIGHT, Phone.LEFT, Phone.DOWN};

    @BeforeClass
    public static void boot() {
        Phone.start();
        // Speeds the game loop for this class; Phone.tap waits half of this delay before a key.
        GameScreen.frameDelayMs = 10;
    }

    // Play > New Game > difficulty, then through Hugo's get-ready and the tutorial text to the helm
    static void newGame(int difficulty) {
        // Phone.start waits for the menu state, which a running game never reaches, so a game in
        // progress is first quit through pause item 3.
        if (GameScreen.state == GameScreen.STATE_PLAY) {
            atHelm();
            pause();
            Phone.pick(3);
        }
        Phone.toMainMenu();
        Phone.open(0, MenuScreen.STATE_NEW_GAME);
        Phone.open(0, MenuScreen.STATE_DIFFICULTY);
        Phone.pick(difficulty);
        Phone.until(() -> GameScreen.state == GameScreen.STATE_PLAY);
        atHelm();
    }

    static boolean playing() {
        // True only when nothing stands between the keys and the ship: no scrolling, no dialog or
        // text page, no level ending or loading and no speech waiting.
        return GameScreen.state == GameScreen.STATE_PLAY && GameScreen.scrollPos == 0 && !GameScreen.inDialog && !DialogBox.isActive() && !GameScreen.isScrolling()
                && !GameLevel.levelComplete && !GameLevel.loadCompleted && !GameLevel.speechCallback;
    }

    static void atHelm() {
        // Runs up to 40 rounds of dismiss and five frames, then waits for playing() itself so that
        // a hang fails with Phone's state report.
        for (int i = 0; i < 40 && !playing(); i++) {
            dismiss();
            Phone.frames(5);
        }
        Phone.until(() -> playing());
    }

    static void dismiss() {
        // Two things take FIRE here: Hugo's dialog once it may be dismissed, and a text page whose
        // panel has fully slid in.
        if (DialogBox.isReadyToDismiss()) {
            Phone.tap(Phone.FIRE);
        } else if (GameScreen.inDialog && Phone.menu().currentState == MenuScreen.STATE_TEXT_PAGE && Phone.menu().slideOffset == 256) {
            Phone.tap(Phone.FIRE);
        }
    }

    static void pause() {
        // Waits for any open dialog to close first, because the loop below stops as soon as
        // inDialog is set.
        Phone.until(() -> !GameScreen.inDialog);
        // the game loop drops a back key that comes while it updates: press again
        for (int i = 0; i < 5 && !GameScreen.inDialog; i++) {
            Phone.tap(Phone.BACK);
            Phone.frames(3);
        }
        Phone.until(() -> Phone.menu().currentState == MenuScreen.STATE_PAUSE && Phone.menu().slideOffset == 256);
    }

    static void type(int[] keys) {
        // The keys go to the game while its pause menu is open, which is where the cheat sequences
        // are read.
        pause();
        for (int i = 0; i < keys.length; i++) {
            Phone.tap(keys[i]);
        }
    }

    // the level's prop of a kind and number, found as the game finds its targets
    static Pickup prop(int kind, int number) {
        // Looks up the number-th prop of this kind among the level's props.
        return (Pickup) Background.findEntity(GameLevel.props, kind, 15, number, true);
    }

    // puts the ship dx, dy pixels from a place, at rest and facing heading
    static void moor(MotionState at, int dx, int dy, int heading) {
        Enemy player = GameLevel.player;
        // Positions are fixed point with 9 fraction bits, so dx pixels add dx << 9; one map cell
        // is 1 << 13, which is 16 pixels.
        player.setX(at.position[0] + (dx << 9));
        player.setY(at.position[1] + (dy << 9));
        // Zeroes the velocity so the ship stays where it was put, then two frames let the game
        // react.
        player.velocity[0] = 0;
        player.velocity[1] = 0;
        player.heading = heading;
        Phone.frames(2);
    }

    // sails onto a pick-up, and waits for its tutorial text when one is due
    static void take(Pickup item, int bit, String tutorial) {
        // Two pixels east of the item overlaps it, so the next frames collect it.
        moor(item, 2, 0, 0);
        Phone.until(() -> (GameLevel.playerInventory & bit) != 0);
        if (tutorial != null) {
            Phone.until(() -> GameScreen.inDialog);
            // The tutorial text queued for the next page must be exactly the translated text.
            assertEquals(LanguageStrings.translate(tutorial), MenuScreen.pendingText);
        }
        atHelm();
    }

    static void fireAt(MotionState target) {
        // Sixteen pixels west of the target facing heading 0, which is east, then UP fires once
        // the reload timer is empty.
        moor(target, -16, 0, 0);
        Phone.until(() -> GameLevel.player.reloadTimer == 0);
        Phone.tap(Phone.UP);
    }

    static void reachBridge() {
        Pickup bridge = (Pickup) GameLevel.targetEntity;
        // The arrow must point at the bridge, and reaching it completes the level and adds 2000
        // points.
        assertEquals(Pickup.KIND_BRIDGE, bridge.type);
        int score = GameScreen.score;
        moor(bridge, 0, 0, 0);
        Phone.until(() -> GameLevel.levelComplete);
        Phone.until(() -> GameScreen.score == score + 2000);
    }

    static Pickup shot(Enemy owner) {
        // A fresh cannonball whose owner says who fired it, so that takeHit treats it as that
        // ship's shot.
        Pickup ball = new Pickup();
        ball.setKind(Pickup.KIND_CANNONBALL, 0);
        ball.owner = owner;
        return ball;
    }

    @Test
    public void job6NewGameOnEachDifficultyLoadsLevelOne() {
        // Indexed by difficulty 0 to 2: the player's reload grows, the enemy's reload shrinks and
        // its patience grows.
        int[] playerDelay = {26, 32, 38};
        int[] enemyDelay = {48, 43, 38};
        int[] patience = {48, 64, 128};
        for (int d = 0; d < 3; d++) {
            newGame(d);
            assertEquals(LanguageStrings.translate("TutorialPresentation"), MenuScreen.pendingText);
            assertEquals(0, GameLevel.currentLevel);
            assertEquals(0, GameLevel.levelKind);
            assertEquals(22, CaveMap.threshold);
            assertEquals(3, GameLevel.totalTargets);
            assertEquals(7, GameLevel.propCount);
            assertEquals(1, GameLevel.enemyCount);
            // The first potion sits in row 36, so its y is 36 cells of 1 << 13.
            assertEquals(36 << 13, prop(Pickup.KIND_POTION, 0).position[1]);
            assertEquals(200, GameLevel.ammo);
            // The ammo count of 200 is held as the digits 2, 0, 0.
            assertArrayEquals(new byte[] {2, 0, 0}, GameLevel.ammoDigits);
            assertEquals(256, GameLevel.player.health);
            assertEquals(d, GameLevel.difficulty);
            assertEquals(playerDelay[d], GameLevel.player.fireDelay);
            assertEquals(enemyDelay[d], GameLevel.units[0].fireDelay);
            assertEquals(patience[d], GameLevel.units[0].patience);
        }
    }

    @Test
    public void job7SailFireSinkAndLandBlocks() {
        newGame(0);
        Enemy player = GameLevel.player;
        assertEquals(Pickup.KIND_POTION, ((Pickup) GameLevel.targetEntity).type);
        assertEquals(Background.directionIndex(player, GameLevel.targetEntity), GameLevel.targetDirection);

        int y = player.position[1];
        // Holding FIRE sails rather than fires; y grows going south, here by more than 8 pixels in
        // 20 frames.
        Phone.hold(Phone.FIRE, 20);
        assertTrue("sailed south", player.position[1] - y > 8 << 9);
        int heading = player.heading;
        Phone.hold(Phone.RIGHT, 3);
        assertTrue(player.heading > heading);

        // the island at cells 2-6 of row 15 stops a ship sailing south onto it
        player.setX((4 << 13) + 4096);
        moor(player, 0, 0, 64);
        Phone.hold(Phone.FIRE, 40);
        // The ship must stop in row 14, just north of the land.
        assertEquals(14, player.position[1] >> 13);

        Enemy guard = GameLevel.units[0];
        int ammo = GameLevel.ammo;
        fireAt(guard);
        assertEquals(ammo - 1, GameLevel.ammo);
        // Within 3 of the full delay, because a few frames passed after the shot.
        assertEquals(player.fireDelay, player.reloadTimer, 3);
        Phone.until(() -> guard.health < 256);
        assertEquals("a hit ship chases the one who fired", player, guard.target);
        assertEquals(2, guard.state);
        int score = GameScreen.score;
        // Keeps firing until the guard sinks; sinking it is worth 200 points.
        while (guard.enabled) {
            fireAt(guard);
            Phone.frames(20);
        }
        assertEquals(score + 200, GameScreen.score);
        boolean dropped = false;
        boolean effects = false;
        // Scans every pickup slot for dropped ammo or health; an effect timer other than -1 marks
        // a running effect.
        for (int i = 0; i < GameLevel.pickups.length; i++) {
            dropped |= GameLevel.pickups[i].enabled && (GameLevel.pickups[i].type == Pickup.KIND_CANNONBALLS || GameLevel.pickups[i].type == Pickup.KIND_HEALTH);
            effects |= GameLevel.effectTimers[i] != -1;
        }
        assertTrue("a sunk ship drops ammo or health", dropped);
        assertTrue(effects);
    }

    @Test
    public void job8PickUpsSetTheirItemsAndTutorials() {
        newGame(1);
        // Inventory bits used here: potion 1, sails 2, map 4, map ships 8, cluster 16.
        take(prop(Pickup.KIND_POTION, 0), 1, "TutorialPotion");
        take(prop(Pickup.KIND_MAP, 0), 4, "TutorialMap");
        Pickup ships = prop(Pickup.KIND_MAP_SHIP, 0);
        // The map-ships prop appears only after the map is taken, so the test waits for it.
        Phone.until(() -> ships.enabled);
        take(ships, 8, "TutorialMapShips");

        int ammo = GameLevel.ammo;
        // Spawning at the ship's own position with no velocity collects it at once: 20 balls and,
        // the first time, the ammo tutorial.
        Background.spawn(GameLevel.player.position, new int[] {0, 0}, Pickup.KIND_CANNONBALLS, null);
        Phone.until(() -> GameScreen.inDialog);
        assertEquals(LanguageStrings.translate("TutorialAmmo"), MenuScreen.pendingText);
        assertEquals(ammo + 20, GameLevel.ammo);
        atHelm();
        // A health pick-up adds 32, taking 100 to 132.
        GameLevel.player.health = 100;
        Background.spawn(GameLevel.player.position, new int[] {0, 0}, Pickup.KIND_HEALTH, null);
        Phone.until(() -> GameLevel.player.health == 132);
        atHelm();
        Background.spawn(GameLevel.player.position, new int[] {0, 0}, Pickup.KIND_CANNONBALLS, null);
        // A second ammo pick-up adds another 20 and shows no tutorial.
        Phone.until(() -> GameLevel.ammo == ammo + 40);
        Phone.frames(5);
        assertFalse("each tutorial shows once", GameScreen.inDialog);

        type(SKIP);
        atHelm();
        assertEquals(1, GameLevel.currentLevel);
        // The next level starts with no items, but after the sails are taken they are still held
        // on the level after.
        assertEquals("items stay in their level", 0, GameLevel.playerInventory);
        take(prop(Pickup.KIND_CLUSTER, 0), 16, "TutorialCluster");
        take(prop(Pickup.KIND_SPEED, 0), 2, "TutorialSails");
        type(SKIP);
        atHelm();
        assertEquals("the sails are kept", 2, GameLevel.playerInventory);
    }

    @Test
    public void job9EachLevelKindCountsItsTargetsAndEndsOnTheBridge() {
        newGame(0);
        take(prop(Pickup.KIND_POTION, 0), 1, "TutorialPotion");
        assertSame(prop(Pickup.KIND_TOTEM, 0), GameLevel.targetEntity);
        // a charged totem that is shot loses its charge again, so charge what the arrow points at
        while (GameLevel.activeTargets < 3) {
            // the level looks for its target anew each frame: read it once it has one
            Phone.until(() -> GameLevel.targetEntity != null);
            // Each pass reads the current target, moors 20 pixels west of it at rest and waits
            // four frames.
            Pickup totem = (Pickup) GameLevel.targetEntity;
            assertEquals(Pickup.KIND_TOTEM, totem.type);
            moor(totem, -20, 0, 0);
            Phone.frames(4);
        }
        reachBridge();
        atHelm();

        // Level kind 1 counts sunk ships: calling takeHit until each enemy sinks raises the count
        // by one per ship.
        assertEquals(1, GameLevel.levelKind);
        assertEquals(4, GameLevel.totalTargets);
        for (int i = 0; i < GameLevel.enemyCount; i++) {
            Enemy enemy = GameLevel.units[i];
            while (enemy.enabled) {
                enemy.takeHit(shot(GameLevel.player));
            }
            Phone.frames(2);
            assertEquals(i + 1, GameLevel.activeTargets);
        }
        reachBridge();
        atHelm();

        // Level kind 2 counts mines: bit 0x8000 of a mine's timer stays set until it is shot, and
        // it counts only once it has disabled itself.
        assertEquals(2, GameLevel.levelKind);
        assertEquals(3, GameLevel.totalTargets);
        for (int i = 0; i < GameLevel.propCount; i++) {
            Pickup mine = GameLevel.props[i];
            if (mine.type == Pickup.KIND_MINE) {
                int done = GameLevel.activeTargets;
                while ((mine.timer & 0x8000) != 0) {
                    fireAt(mine);
                    Phone.frames(15);
                }
                assertEquals("shot, it counts down", done, GameLevel.activeTargets);
                Phone.until(() -> !mine.enabled);
                Phone.frames(2);
                assertEquals(done + 1, GameLevel.activeTargets);
            }
        }
        reachBridge();
        // The third bridge ends the game, which returns to the menu state.
        Phone.until(() -> GameScreen.state == GameScreen.STATE_MENU);
    }

    @Test
    public void job10PauseMenuMapAndCheats() {
        newGame(0);
        pause();
        assertTrue(GameScreen.inDialog);
        // Pause item 1 shows the map; it does nothing before the map pick-up, then slides the HUD
        // to 0 and back to 48.
        Phone.pick(1);
        Phone.until(() -> !GameScreen.inDialog);
        assertFalse("no map before the map pick-up", GameLevel.hudHidden);
        take(prop(Pickup.KIND_MAP, 0), 4, "TutorialMap");
        pause();
        Phone.pick(1);
        Phone.until(() -> GameLevel.hudSlide == 0);
        assertTrue(GameLevel.lastHudHidden);
        pause();
        Phone.pick(1);
        Phone.until(() -> GameLevel.hudSlide == 48);
        pause();
        // Pause item 0 resumes the game.
        Phone.pick(0);
        Phone.until(() -> playing());

        GameLevel.player.health = 50;
        // ENERGY refills health from 50 to 256; item 0 then resumes before SKIP is typed.
        type(ENERGY);
        assertEquals(256, GameLevel.player.health);
        Phone.pick(0);
        type(SKIP);
        atHelm();
        assertEquals(1, GameLevel.currentLevel);
        pause();
        Phone.pick(3);
        Phone.until(() -> GameScreen.state == GameScreen.STATE_MENU);
    }

    @Test
    public void job11SavedGameLoadsWithItsLevelScoreAndItems() {
        // Hardest difficulty, level 1's sails taken, then saved with pause item 2 on level 2 and
        // quit with item 3.
        newGame(2);
        type(SKIP);
        atHelm();
        take(prop(Pickup.KIND_SPEED, 0), 2, "TutorialSails");
        type(SKIP);
        atHelm();
        int score = GameScreen.score;
        int ammo = GameLevel.ammo;
        pause();
        Phone.pick(2);
        Phone.until(() -> playing());
        pause();
        Phone.pick(3);
        Phone.until(() -> GameScreen.state == GameScreen.STATE_MENU);

        // read back as a restart does
        RecordStorage.keys.removeAllElements();
        RecordStorage.values.removeAllElements();
        // The in-memory lists were emptied, so the saved game must come from the store.
        assertTrue(RecordStorage.loadAll());
        assertTrue(GameScreen.hasSavedGame());
        Phone.toMainMenu();
        Phone.open(0, MenuScreen.STATE_NEW_GAME);
        // New Game item 1 loads the saved game instead of asking for a difficulty.
        Phone.pick(1);
        Phone.until(() -> GameScreen.state == GameScreen.STATE_PLAY);
        atHelm();
        assertEquals(2, GameLevel.currentLevel);
        assertEquals(score, GameScreen.score);
        assertEquals(ammo, GameLevel.ammo);
        assertEquals(2, GameLevel.playerInventory);
        assertEquals(2, GameLevel.difficulty);
    }

    @Test
    public void job12GameOverEntersANewHighScore() {
        newGame(0);
        type(SKIP);
        atHelm();
        // One skipped level scores 2000, the same as reaching a bridge.
        assertEquals(2000, GameScreen.score);
        // With 10 health, a single enemy ball, which takes 16, sinks the ship and ends the game.
        GameLevel.player.health = 10;
        GameLevel.player.takeHit(shot(GameLevel.units[0]));
        Phone.until(() -> GameScreen.state == GameScreen.STATE_MENU && DialogBox.isActive());
        assertEquals("We ", DialogBox.lines[0]);
        // fire while Hugo still slides in sends him away as well
        Phone.tap(Phone.FIRE);
        Phone.until(() -> Phone.menu().currentState == MenuScreen.STATE_NEW_HIGHSCORE && !DialogBox.isActive() && Phone.menu().slideOffset == 256);
        // On the name grid, FIRE, RIGHT, DOWN, FIRE enter the two letters, BACK moves to End and
        // FIRE confirms, which gives "AJ".
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.BACK);
        Phone.tap(Phone.FIRE);
        Phone.until(() -> Phone.menu().currentState == MenuScreen.STATE_HIGHSCORE);
        // newHighRank counts from 1, so the entry sits one place lower in the arrays, and the
        // store holds it under that index.
        assertEquals("AJ", GameScreen.highNames[GameScreen.newHighRank - 1]);
        assertEquals(2000, GameScreen.highScores[GameScreen.newHighRank - 1]);
        RecordStorage.keys.removeAllElements();
        RecordStorage.values.removeAllElements();
        assertTrue(RecordStorage.loadAll());
        assertEquals("AJ", RecordStorage.getString("high" + (GameScreen.newHighRank - 1)));
    }

    @Test
    public void job13LastLevelEndsInGameComplete() {
        newGame(0);
        for (int level = 0; level < 3; level++) {
            type(SKIP);
            Phone.until(() -> GameLevel.levelComplete);
            // Dismisses dialogs only while the game is still in play; after the last level it has
            // gone to the menu.
            for (int i = 0; i < 40 && GameScreen.state == GameScreen.STATE_PLAY && !playing(); i++) {
                dismiss();
                Phone.frames(5);
            }
        }
        Phone.until(() -> GameScreen.state == GameScreen.STATE_MENU && DialogBox.isActive());
        assertEquals("Hooray! ", DialogBox.lines[0]);
        // By the time the closing dialog shows, the flag has been cleared and the menu is headed
        // for the name entry.
        assertFalse(GameScreen.gameComplete);
        assertEquals(MenuScreen.STATE_NEW_HIGHSCORE, Phone.menu().targetState);
        Phone.until(() -> DialogBox.isReadyToDismiss());
        Phone.tap(Phone.FIRE);
        Phone.until(() -> Phone.menu().currentState == MenuScreen.STATE_NEW_HIGHSCORE && Phone.menu().slideOffset == 256);
        Phone.tap(Phone.BACK);
        Phone.tap(Phone.FIRE);
        Phone.until(() -> Phone.menu().currentState == MenuScreen.STATE_HIGHSCORE);
        // Three levels at 2000 each give 6000.
        assertEquals(6000, GameScreen.highScores[GameScreen.newHighRank - 1]);
    }

    @Test
    public void ruleCaveMapThresholdEdgesAndClipping() {
        // Zeroes the offsets and every octave, so the map comes only from the single x octave set
        // below.
        int[] zero = new int[CaveMap.octaves];
        System.arraycopy(zero, 0, CaveMap.caveOffsets, 0, zero.length);
        System.arraycopy(zero, 0, CaveMap.yOctaves, 0, zero.length);
        System.arraycopy(zero, 0, CaveMap.xOctaves, 0, zero.length);
        // one octave with a period of 32 cells: land in columns 1-15 and 33-47
        CaveMap.xOctaves[0] = 524288 / 32;
        // Threshold 1 with the one octave makes land of columns 1 to 15 and 33 to 47.
        CaveMap.threshold = 1;
        CaveMap.generate(64, 64);
        assertTrue(CaveMap.smooth(0));
        int row = 10 * 64;
        // The high nibble of a cell holds its flags: column 8 is land, column 16 is shore, and
        // column 24 is open water with all bits 0.
        assertEquals(CaveMap.FLAG_SOLID, CaveMap.map[row + 8] & 0xf0);
        assertEquals("water beside land is shore", CaveMap.FLAG_EDGE_C, CaveMap.map[row + 16] & 0xf0);
        assertEquals(0, CaveMap.map[row + 24]);
        assertTrue(CaveMap.isSolid(new int[] {8 << 13, 10 << 13}));
        assertFalse(CaveMap.isSolid(new int[] {24 << 13, 10 << 13}));

        // From the centre of cell 24 west toward cell 10 across land: the result is 1 and the end
        // is pulled back to 24 << 13, the west edge of the start cell.
        int[] from = {(24 << 13) + 4096, (10 << 13) + 4096};
        int[] to = {(10 << 13) + 4096, from[1]};
        assertEquals(1, CaveMap.clipSegment(from, to, false));
        assertEquals("stopped at the edge of its cell", 24 << 13, to[0]);
        int[] open = {(20 << 13) + 4096, from[1]};
        // A move through water returns 0 and leaves its end alone, and a start on land returns -1.
        assertEquals(0, CaveMap.clipSegment(from, open, false));
        assertEquals((20 << 13) + 4096, open[0]);
        assertEquals("a start on land is not clipped", -1, CaveMap.clipSegment(new int[] {8 << 13, 10 << 13}, open, false));
        // Starts 50 units inside column 17 and heads 150 units west of its edge a row down; x is
        // held at 17 << 13 while the y move is kept.
        int[] start = {(17 << 13) + 50, (10 << 13) + 4096};
        int[] coast = {(17 << 13) - 150, (11 << 13) + 4096};
        CaveMap.clipSegment(start, coast, false);
        assertArrayEquals("a steep move onto the coast slides along it", new int[] {17 << 13, (11 << 13) + 4096}, coast);
    }

    @Test
    public void ruleBackgroundMasksTurnsAndDirections() {
        int[] a = new int[2];
        int[] b = new int[2];
        int[] radii = {8, 8};
        // Masks 10 pixels apart with radius 8 overlap, and 500 pixels apart they do not;
        // boundsCollide takes raw units.
        Background.getBoundMask(new int[] {100 << 9, 100 << 9}, radii, a);
        Background.getBoundMask(new int[] {110 << 9, 100 << 9}, radii, b);
        assertTrue(Background.testMaskCollision(a, b));
        Background.getBoundMask(new int[] {600 << 9, 100 << 9}, radii, b);
        assertFalse(Background.testMaskCollision(a, b));
        assertTrue(Background.boundsCollide(new int[] {0, 0}, radii, new int[] {10, 10}, radii));
        assertFalse("far to the left", Background.boundsCollide(new int[] {0, 0}, radii, new int[] {1000, 0}, radii));
        AnimatedSprite sprite = new AnimatedSprite();
        sprite.width = 16;
        sprite.height = 16;
        // Position less the offset gives the top left, 92 and 42, and adding width and height
        // gives 108 and 58.
        sprite.setOffset(8, 8);
        sprite.setPosition2(100, 50);
        int[] box = new int[4];
        assertTrue(sprite.getBounds(box));
        assertArrayEquals("the box where paint draws it", new int[] {92, 42, 108, 58}, box);

        // From 250 toward 10 the short way is up: 250 + 8 wraps past 256 to 2; from 10 toward 250
        // it is 10 - 8 = 2.
        assertEquals("turns the short way across 0", 2, Background.approachAngle(250, 10, 8));
        assertEquals(2, Background.approachAngle(10, 250, 8));
        // A target within one step is taken directly, and an equal target keeps the heading.
        assertEquals("snaps when close", 104, Background.approachAngle(100, 104, 8));
        assertEquals("stays on its heading", 100, Background.approachAngle(100, 100, 8));

        MotionState from = new MotionState();
        MotionState to = new MotionState();
        int[][] offsets = {{0, -100}, {100, 0}, {0, 100}, {-100, 0}, {100, 100}};
        // Eight directions clockwise from north: north 0, east 2, south 4, west 6, south-east 3;
        // an equal position or a null target gives -1.
        int[] directions = {0, 2, 4, 6, 3};
        for (int i = 0; i < offsets.length; i++) {
            to.position[0] = offsets[i][0] << 9;
            to.position[1] = offsets[i][1] << 9;
            assertEquals(directions[i], Background.directionIndex(from, to));
        }
        assertEquals(-1, Background.directionIndex(from, from));
        assertEquals(-1, Background.directionIndex(from, null));
        // Twice the angle index less 64 gives the heading, which is 0 for a point due east.
        assertEquals("east is heading 0", 0, (Background.findAngleIndex(from.position, new int[] {100 << 9, 0}) << 1) - 64);
    }

    @Test
    public void ruleTakeHitSinksScoresAndDrainsEnergy() {
        newGame(0);
        Enemy player = GameLevel.player;
        Enemy guard = GameLevel.units[0];
        int score = GameScreen.score;
        // Each player ball takes 64 of 256, so three hits leave 64 and the fourth sinks the guard
        // for 200 points.
        for (int i = 0; i < 3; i++) {
            guard.takeHit(shot(player));
        }
        assertEquals(64, guard.health);
        assertTrue(guard.enabled);
        guard.takeHit(shot(player));
        assertFalse(guard.enabled);
        assertEquals(score + 200, GameScreen.score);

        Enemy catapult = new Enemy();
        // A unit set up as kind 3 sinks after four hits and is worth 500, taking the total to 700.
        catapult.setup(3, 20, 20, 0);
        catapult.enabled = true;
        for (int i = 0; i < 4; i++) {
            catapult.takeHit(shot(player));
        }
        assertEquals(score + 700, GameScreen.score);

        Pickup potion = new Pickup();
        potion.setKind(Pickup.KIND_POTION, 0);
        // A potion does no damage, while an enemy's ball takes 16 of 256.
        player.takeHit(potion);
        assertEquals("only shots hurt", 256, player.health);
        player.takeHit(shot(guard));
        assertEquals("an enemy's ball takes 16", 240, player.health);
    }

    @Test
    public void ruleTouchDrainsTotemsAndOnlyTheTargetBridgeEndsTheLevel() {
        newGame(0);
        Pickup totem = new Pickup();
        totem.setKind(Pickup.KIND_TOTEM, 0);
        // A charged totem loses 16 of its 256 timer per touch, so sixteen touches drain it and it
        // no longer counts as collected.
        totem.timer = 256;
        totem.state = 1;
        totem.onTouch(true, false);
        assertEquals(240, totem.timer);
        assertEquals("still charged", 1, totem.getCollected());
        for (int i = 0; i < 15; i++) {
            totem.onTouch(true, false);
        }
        assertEquals(0, totem.getCollected());

        Pickup bridge = prop(Pickup.KIND_BRIDGE, 0);
        // Touching the bridge while it is not the target must not end the level.
        bridge.onTouch(false, true);
        Phone.frames(3);
        assertFalse("the bridge counts once it is the target", GameLevel.levelComplete);
    }

    @Test
    public void ruleHighScoresRankAndShift() {
        // Copies first so that the shifted entries can be checked against the old ones.
        int[] scores = (int[]) GameScreen.highScores.clone();
        String[] names = (String[]) GameScreen.highNames.clone();
        // One point above the fourth score takes rank 4 at index 3, pushes each lower entry down
        // one place and drops the last.
        GameScreen.score = scores[3] + 1;
        assertTrue(GameScreen.addHighScore("NEW"));
        assertEquals(4, GameScreen.newHighRank);
        assertEquals("NEW", GameScreen.highNames[3]);
        assertEquals(names[3], GameScreen.highNames[4]);
        assertEquals(scores[8], GameScreen.highScores[9]);
        GameScreen.score = 0;
        // A score of 0 is refused and leaves the table unchanged.
        assertFalse(GameScreen.addHighScore("LOW"));
        assertEquals("NEW", GameScreen.highNames[3]);
    }
}
