/*
 * Drives the whole MIDlet from JUnit: each test starts it headless in MicroEmulator, reaches the
 * wanted state with keypad presses or direct calls on the screen, and checks private state read by
 * reflection. Most tests steer the engine by overwriting its package-visible tile faces and times,
 * then act through the cursor and FIRE, so the result rests on GameEngine's matching and free-tile
 * rules rather than on a random deal. Helpers near the end wrap the common paths (title to menu,
 * new game, picking a tile), and waitFor polls for asynchronous screen state changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Runs the MIDlet in MicroEmulator without a window and plays it with the phone keys.
 */
public class StackMatchTest {
    /**
     * Canvas key codes of the keypad characters 2, 8, 6, 5, * and #.
     */
    private static final int UP = 50, DOWN = 56, RIGHT = 54, FIRE = 53, STAR = 42, HASH = 35;
    // States of GameScreen
    private static final int TITLE = 3, MENU = 4, CONFIRM = 5, INTRO = 6, PLAY = 7, GAME_OVER = 8,
        WON = 9, CONTROLS = 10, CREDITS = 11, BOARD = 12;

    private StackMatchMIDlet midlet;
    private GameScreen screen;

    @Before
    public void start() {
        // Starts the MIDlet by name in a windowless emulator, loading classes from the test's own
        // class path, so the fields below can be taken straight from the live objects.
        Headless.main(new String[] {"--appclassloader", "system", "--device",
            "org/microemu/device/large/device.xml", "StackMatchMIDlet"});
        midlet = (StackMatchMIDlet) MIDletBridge.getCurrentMIDlet();
        screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
    }

    @After
    public void stop() throws Exception {
        // Quit and host-destroy tests have already ended the MIDlet; destroying it again is
        // skipped when the emulator no longer has it current.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }

    @Test
    public void startShowsLogoSplashAndTitleAndAResumeStartsNoSecondGame() throws Exception {
        Vector<Integer> states = new Vector<>();
        // Records each distinct positive state in the order first seen, so a skipped or repeated
        // screen shows in the list.
        waitFor("title", () -> {
            int state = state();
            if (state > 0 && !states.contains(state)) states.add(state);
            return state == TITLE;
        });
        assertEquals("[1, 2, 3]", states.toString());
        assertTrue("menu song", (Boolean) get(screen.music, "playing"));
        Object loop = get(screen, "thread");
        // A second startApp on the same MIDlet is a resume (Lifecycle.startState returns 2), so
        // the loop thread and the displayed screen must stay the same objects.
        midlet.startApp();
        assertSame(loop, get(screen, "thread"));
        assertSame(screen, Display.getDisplay(midlet).getCurrent());
    }

    @Test
    public void fireOnTheTitleOpensTheNameFormAndAnEmptyNameIsPlayer() throws Exception {
        // An empty name must come back as "Player".
        toMenu("");
        assertEquals("Player", nameForm().getPlayerName());
        waitFor("game screen", () -> Display.getDisplay(midlet).getCurrent() == screen);
        // Calls the form's OK command directly, so the name can be changed while the game screen
        // is showing.
        enterName("Ann");
        assertEquals("Ann", nameForm().getPlayerName());
    }

    @Test
    public void menuSelectionWrapsPastTheHiddenResumeAndFireSelects() throws Exception {
        toMenu("");
        assertEquals(1, mainMenu().selected);
        // Item 0 is skipped here, so UP from item 1 wraps to the last item, 8.
        press(UP);
        assertEquals(8, mainMenu().selected);
        press(DOWN);
        assertEquals(1, mainMenu().selected);
        choose(5);
        waitFor("game controls", () -> state() == CONTROLS);
        press(FIRE);
        waitFor("menu", () -> state() == MENU);
    }

    @Test
    public void aLevelIsPlayedWithTheCursorAndPairsOfFreeMatchingTiles() throws Exception {
        newGame();
        GameEngine engine = screen.engine;
        int x = screen.cursor.getX();
        // Holds RIGHT long enough for the cursor to move while the key is down.
        screen.keyPressed(RIGHT);
        Thread.sleep(200);
        screen.keyReleased(RIGHT);
        assertTrue("cursor moved", screen.cursor.getX() > x);
        // Level 1: tiles 0 to 5 are the first row of the bottom layer, which nothing covers.
        engine.face[0] = 3;
        // Both ends of the row have an open side; tile 2 has tiles at columns 1 and 3, so it is
        // blocked.
        engine.face[5] = 3;
        point(2);
        Thread.sleep(100);
        assertSame(screen.stopCursorImage, get(screen.cursor, "image"));
        point(0);
        Thread.sleep(100);
        assertSame(screen.handCursorImage, get(screen.cursor, "image"));
        // Pushes the cursor off every tile, which must bring back the arrow.
        screen.cursor.move(-240, -320);
        Thread.sleep(100);
        assertSame(screen.arrowCursorImage, get(screen.cursor, "image"));
        pick(0);
        assertEquals(0, engine.selected);
        pick(5);
        assertEquals(-1, engine.face[0]);
        assertEquals(-1, engine.face[5]);
        assertEquals(engine.count - 2, engine.remaining);
        // A match adds 10 plus getTimeLeft, so any time left puts the bonus above 10.
        assertTrue(engine.getBonus() > 10);
        assertTrue(engine.getTimeLeft() < 50);
        screen.save.soundOn = true;
        // At four fifths elapsed, (limit - elapsed) * 5 equals the limit, which meets the
        // warning's condition on the next running draw.
        engine.elapsed = engine.timeLimit * 4 / 5;
        waitFor("warning", () -> screen.warningSound.getMediaTime() > 0);
    }

    @Test
    public void onlyFreeTilesArePickedAndZodiacAndDeathSignsMatchInTheirGroup() throws Exception {
        newGame();
        GameEngine engine = screen.engine;
        // Tile 2 has tiles on both sides; tile 16 has its right side open but a tile on it.
        pick(2);
        assertTrue(engine.showsHint());
        // Removing tile 17 (row 2, column 5) opens tile 16's right side, but the layer-1 block
        // still covers column 4, row 2.
        engine.face[17] = -1;
        // A point 18 right and 24 down from tile 16's corner lies outside the upper tile, which is
        // drawn 3 pixels up and left (x up to 17, y up to 22), so tileAt returns tile 16 itself.
        pointAt(engine.tileX[16] + 18, engine.tileY[16] + 24);
        press(FIRE);
        assertEquals(-1, engine.selected);
        waitFor("hint gone", () -> !engine.showsHint());
        // Faces 8 and 11 are in the group starting at 8; 12 and 15 in the group starting at 12.
        engine.face[0] = 8;
        engine.face[5] = 12;
        engine.face[6] = 11;
        engine.face[11] = 15;
        pick(0);
        // 8 and 12 are in different groups, so the selection moves to tile 5 with the miss sound.
        pick(5);
        assertEquals(5, engine.selected);
        // 15 is in 12's group, so tiles 5 and 11 go together.
        pick(11);
        assertEquals(-1, engine.face[5]);
        assertEquals(-1, engine.face[11]);
        pick(0);
        // 11 is in 8's group (11 - 3 = 8), so this pair matches too.
        pick(6);
        assertEquals(-1, engine.face[0]);
        assertEquals(-1, engine.face[6]);
    }

    @Test
    public void aClearedLevelIsSavedAndTheNextHasLessTime() throws Exception {
        newGame();
        GameEngine engine = screen.engine;
        // Two equal plain faces, the last pair, so clearing them completes the level.
        leaveTwoTiles(engine, 4, 4);
        pick(0);
        pick(1);
        waitFor("level completed", () -> state() == WON);
        int score = engine.getBonus();
        // Completing level 1 is expected to store level 2 with the score so far.
        assertEquals(2, screen.save.level);
        assertEquals(score, screen.save.score);
        assertEquals(1, screen.save.progressSaved);
        waitFor("level 2", () -> state() == INTRO);
        assertEquals(2, get(screen, "currentLevel"));
        assertEquals(score, screen.scoreBase);
        // Level 2 is expected to give 90000 ms; level 3 gives 80000, 10000 less each level.
        assertEquals(90000, engine.timeLimit);
    }

    @Test
    public void theTenthLevelEndsWithTheCreditsThenTheBoard() throws Exception {
        // Stored progress is what Continue reads, so the game starts straight at level 10.
        saveProgress(10, 5000);
        toMenu("");
        choose(1);
        waitFor("confirm", () -> state() == CONFIRM);
        // UP on the confirm menu moves from item 0 to item 2, the choice that continues.
        press(UP);
        press(FIRE);
        waitFor("level 10", () -> state() == PLAY);
        // Faces 9 and 11 both belong to the group starting at 8, so they match.
        leaveTwoTiles(screen.engine, 9, 11);
        pick(0);
        pick(1);
        waitFor("credits", () -> state() == CREDITS);
        press(FIRE);
        waitFor("board", () -> state() == BOARD);
        // With 5000 points the player is expected at index 3 of the board.
        assertEquals(3, board().indexOfPlayer());
    }

    @Test
    public void timeUpEndsTheGameOnTheMenuWhenTheScoreIsLow() throws Exception {
        newGame();
        // Elapsed at the limit makes hasLost true, and draw's clock stops there.
        screen.engine.elapsed = screen.engine.timeLimit;
        waitFor("time is up", () -> state() == GAME_OVER);
        assertTrue(screen.engine.hasLost());
        waitFor("menu", () -> state() == MENU);
        // A score too low for the board leads back to the menu, with index -1 and item 1 selected.
        assertEquals(-1, board().indexOfPlayer());
        assertEquals(1, mainMenu().selected);
    }

    @Test
    public void noMatchesLeftEndsTheGameOnTheBoardWhenThePlayerIsOnIt() throws Exception {
        newGame();
        // 1000 points is enough for index 5 on the board, as the high-score test also expects.
        screen.scoreBase = 1000;
        // Plain faces 0 and 1 differ, so both tiles are free but no pair is left.
        leaveTwoTiles(screen.engine, 0, 1);
        waitFor("no more matches", () -> state() == GAME_OVER);
        assertTrue(screen.engine.hasNoMoreMatches());
        waitFor("board", () -> state() == BOARD);
        assertEquals(5, board().indexOfPlayer());
    }

    @Test
    public void hashPausesTheClockAndStarOpensTheMenuWhoseResumeReturns() throws Exception {
        newGame();
        GameEngine engine = screen.engine;
        // While paused the engine is drawn without running, so elapsed must not change.
        press(HASH);
        assertTrue((Boolean) get(screen, "paused"));
        assertFalse((Boolean) get(screen.music, "playing"));
        long elapsed = engine.elapsed;
        Thread.sleep(300);
        assertEquals(elapsed, engine.elapsed);
        press(HASH);
        assertTrue((Boolean) get(screen.music, "playing"));
        Thread.sleep(100);
        assertTrue(engine.elapsed > elapsed);
        press(STAR);
        waitFor("menu", () -> state() == MENU);
        // From a game the menu opens on item 0, and UP wraps to item 8 and back.
        assertEquals(0, mainMenu().selected);
        press(UP);
        assertEquals(8, mainMenu().selected);
        press(DOWN);
        press(FIRE);
        waitFor("game", () -> state() == PLAY);
    }

    @Test
    public void continueStartsTheSavedLevelWithTheSavedScore() throws Exception {
        saveProgress(3, 1234);
        toMenu("");
        choose(1);
        waitFor("confirm", () -> state() == CONFIRM);
        // The confirm menu opens on item 0; UP wraps to item 2.
        assertEquals(0, confirmMenu().selected);
        press(UP);
        assertEquals(2, confirmMenu().selected);
        press(FIRE);
        waitFor("level 3", () -> state() == INTRO);
        assertEquals(3, get(screen, "currentLevel"));
        assertEquals(1234, screen.scoreBase);
        // Level 3 is expected to allow 80000 ms, as the level 2 check implies.
        assertEquals(80000, screen.engine.timeLimit);
    }

    @Test
    public void musicTogglesAndIsSaved() throws Exception {
        toMenu("");
        choose(2);
        waitFor("music off", () -> !screen.save.musicOn);
        // The toggled item's label shows the new state.
        assertEquals("Music Off", menuItem(2));
        assertFalse((Boolean) get(screen.music, "playing"));
        // A fresh GameSettings reads the stored value, which shows the toggle was saved.
        assertFalse(new GameSettings().musicOn);
        // The selection is still on the music item, so FIRE toggles it back on.
        press(FIRE);
        waitFor("music on", () -> screen.save.musicOn);
        assertTrue((Boolean) get(screen.music, "playing"));
    }

    @Test
    public void soundTogglesIsSavedAndEffectsPlayOnlyWhenOn() throws Exception {
        toMenu("");
        // Sound starts off, so replaySound must leave the effect's media time at zero.
        screen.replaySound(screen.selectSound);
        Thread.sleep(200);
        assertEquals(0, screen.selectSound.getMediaTime());
        choose(3);
        waitFor("sound on", () -> screen.save.soundOn);
        assertEquals("Sound On", menuItem(3));
        assertTrue(new GameSettings().soundOn);
        screen.replaySound(screen.selectSound);
        waitFor("effect played", () -> screen.selectSound.getMediaTime() > 0);
    }

    @Test
    public void highScoresAreShownAndKeptInOrder() throws Exception {
        toMenu("Ann");
        choose(4);
        waitFor("high scores", () -> state() == BOARD);
        // A second board built on the same name form, used directly so submissions can be checked
        // without playing.
        HighScores board = new HighScores(nameForm(), 240, 320, Font.getDefaultFont());
        board.submitScore(100);
        // 100 is too low to enter the list at all.
        assertEquals(-1, board.indexOfPlayer());
        board.submitScore(1000);
        assertEquals(5, board.indexOfPlayer());
        // The list grows to 6 entries when the player enters.
        assertEquals(6, ((Vector<?>) get(board, "scores")).size());
        board.submitScore(900);
        // A lower second score leaves the player's 1000 in place.
        assertEquals(1000, entry(board, 5).score);
        board.submitScore(5000);
        assertEquals(3, board.indexOfPlayer());
        // 5000 puts the player at index 3 and pushes the former index-3 entry down to 4.
        assertEquals("Dash", entry(board, 4).name);
        board.saveScores();
        // A board built after saveScores must read the stored list back.
        HighScores loaded = new HighScores(nameForm(), 240, 320, Font.getDefaultFont());
        assertEquals(3, loaded.indexOfPlayer());
        assertEquals("Comet", entry(loaded, 2).name);
        press(FIRE);
        waitFor("menu", () -> state() == MENU);
    }

    @Test
    public void howToPlayShowsTheHelpText() throws Exception {
        toMenu("");
        choose(6);
        waitFor("help", () -> Display.getDisplay(midlet).getCurrent() instanceof Alert);
        assertEquals(Strings.get(38), ((Alert) Display.getDisplay(midlet).getCurrent()).getString());
    }

    @Test
    public void creditsScrollAndFireReturnsToTheMenu() throws Exception {
        toMenu("");
        choose(7);
        waitFor("credits", () -> state() == CREDITS);
        // The scroll value is expected to fall as the credits move up.
        int scroll = (Integer) get(screen, "creditsScroll");
        Thread.sleep(100);
        assertTrue((Integer) get(screen, "creditsScroll") < scroll);
        press(FIRE);
        waitFor("menu", () -> state() == MENU);
    }

    @Test
    public void quitEndsTheLoopAndTellsTheHost() throws Exception {
        toMenu("");
        Thread loop = (Thread) get(screen, "thread");
        choose(8);
        loop.join(5000);
        assertFalse(loop.isAlive());
        // Quitting must release the music player.
        assertNull(get(screen.music, "player"));
        // The host is told of the exit when the emulator returns to its launcher.
        waitFor("host told", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void settingsAreReadBackAtTheNextStart() throws Exception {
        toMenu("");
        // Settings are saved while the game runs; a new GameSettings must read all five values
        // back.
        saveProgress(4, 777);
        screen.save.soundOn = true;
        screen.save.musicOn = false;
        screen.save.save();
        GameSettings read = new GameSettings();
        assertEquals(4, read.level);
        assertEquals(777, read.score);
        assertEquals(1, read.progressSaved);
        assertTrue(read.soundOn);
        assertFalse(read.musicOn);
    }

    @Test
    public void unavailableStorageLeavesDefaultSettingsAndSeedScores() throws Exception {
        toMenu("");
        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // A record store manager whose every method throws RecordStoreException.
        Object failing = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {RecordStoreManager.class}, (proxy, method, args) -> {
                throw new RecordStoreException("storage unavailable");
            });
        // Swaps in an emulator that forwards every call except getRecordStoreManager, which
        // returns the failing manager.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {MicroEmulator.class},
            (proxy, method, args) -> method.getName().equals("getRecordStoreManager")
                ? failing : method.invoke(emulator, args)));
        try {
            GameSettings settings = new GameSettings();
            assertEquals(1, settings.level);
            assertTrue(settings.musicOn);
            // Saving and loading must not throw when storage fails; defaults and seed scores
            // stand.
            settings.save();
            HighScores board = new HighScores(nameForm(), 240, 320, Font.getDefaultFont());
            assertEquals("Ace", entry(board, 0).name);
            board.submitScore(20000);
            board.saveScores();
        } finally {
            // Restores the real emulator so teardown and later tests use working storage.
            MIDletBridge.setMicroEmulator(emulator);
        }
    }

    @Test
    public void theHostEndingTheMidletStopsTheLoopWithoutASecondNotice() throws Exception {
        toMenu("");
        Thread loop = (Thread) get(screen, "thread");
        // The host destroys the MIDlet; Lifecycle.refuseDestroy records it, so the loop must stop
        // without a second exit notice to the host.
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        loop.join(5000);
        assertFalse(loop.isAlive());
        Thread.sleep(200);
        // No launcher after the wait shows the MIDlet did not tell the host again.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    /**
     * Goes from the title through the name form to the main menu.
     */
    private void toMenu(String name) throws Exception {
        waitFor("title", () -> state() == TITLE);
        press(FIRE);
        waitFor("name form", () -> Display.getDisplay(midlet).getCurrent() instanceof NameForm);
        enterName(name);
        waitFor("menu", () -> state() == MENU);
    }

    /** Types the name into the name form and presses OK. */
    private void enterName(String name) {
        // Sets the field and runs the OK command directly, without typing keys.
        NameForm form = nameForm();
        ((TextField) get(form, "nameField")).setString(name);
        form.commandAction((Command) get(form, "okCommand"), form);
    }

    /** Moves down the main menu to the item and selects it. */
    private void choose(int item) throws Exception {
        while (mainMenu().selected != item) press(DOWN);
        // Presses DOWN until the item is selected, then FIRE; the loop needs the wrap-around the
        // menu test checks.
        press(FIRE);
    }

    /**
     * Starts a new game and waits through the level intro until play begins.
     */
    private void newGame() throws Exception {
        toMenu("");
        choose(1);
        waitFor("level 1", () -> state() == INTRO);
        waitFor("board", () -> state() == PLAY);
    }

    /**
     * Writes progress to storage as if a level had been cleared.
     */
    private void saveProgress(int level, int score) {
        screen.save.level = level;
        screen.save.score = score;
        screen.save.progressSaved = 1;
        screen.save.save();
    }

    /** Leaves tiles 0 and 1, side by side on the bottom layer, with these faces. */
    private static void leaveTwoTiles(GameEngine engine, int first, int second) {
        // Every layout starts with a bottom block at column 0, row 0, at least 6 wide, so tiles 0
        // and 1 are neighbors there; with all others removed both are free.
        int[] faces = new int[engine.count];
        java.util.Arrays.fill(faces, -1);
        faces[0] = first;
        faces[1] = second;
        engine.face = faces;
        engine.remaining = 2;
    }

    /** Moves the cursor's hot spot to the middle of the tile. */
    private void point(int tile) {
        // The middle of a 20 by 26 tile.
        pointAt(screen.engine.tileX[tile] + 10, screen.engine.tileY[tile] + 13);
    }

    private void pointAt(int x, int y) {
        // The cursor moves by an offset, so the current position is subtracted.
        screen.cursor.move(x - screen.cursor.getX(), y - screen.cursor.getY());
    }

    private void pick(int tile) throws Exception {
        point(tile);
        press(FIRE);
    }

    /**
     * Holds each key 80 ms and waits 80 ms after release, giving the screen time to see the key
     * down and then up.
     */
    private void press(int key) throws InterruptedException {
        screen.keyPressed(key);
        Thread.sleep(80);
        screen.keyReleased(key);
        Thread.sleep(80);
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and fails the test with the name of what it waited for after 10
        // seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private int state() {
        return (Integer) get(screen, "state");
    }

    private Menu mainMenu() {
        return (Menu) get(screen, "mainMenu");
    }

    private Menu confirmMenu() {
        return (Menu) get(screen, "confirmMenu");
    }

    private String menuItem(int item) {
        return ((String[]) get(screen, "mainMenuItems"))[item];
    }

    private NameForm nameForm() {
        return (NameForm) get(screen, "nameForm");
    }

    private HighScores board() {
        return (HighScores) get(screen, "board");
    }

    private static ScoreEntry entry(HighScores board, int index) {
        return (ScoreEntry) ((Vector<?>) get(board, "scores")).elementAt(index);
    }

    /**
     * Reads a private field declared on the object's own class; getDeclaredField does not search
     * superclasses, and a lookup failure becomes a test failure.
     */
    private static Object get(Object owner, String field) {
        try {
            Field f = owner.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
