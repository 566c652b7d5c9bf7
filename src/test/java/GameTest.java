/*
 * Runs the game in MicroEmulator's headless mode and drives its PianoCanvas by calling keyPressed
 * directly, reading and writing private members by reflection. Before each launch, start resets
 * the canvas's static state and the billing answer, since statics survive between tests in one
 * JVM. toMenu answers the sound prompt, and toSong and toPlay walk the menus by key presses. halt
 * stops the game loop so that tick can step updateGame by hand, which keeps note positions exact.
 * Forms raised by the game are answered through command, and await polls for conditions the game
 * thread sets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The game started as the emulator starts it, with no window; keys are pressed on its canvas. */
public class GameTest {
    /**
     * Passed straight to keyPressed; the tests rely on the canvas reading these negative codes as
     * the directions, fire and the left and right soft keys.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private GameMIDlet midlet;
    private PianoCanvas canvas;

    @Before
    public void start() throws Exception {
        // PianoCanvas's static fields outlive a MIDlet in one JVM.
        PianoCanvas.screenState = 0;
        PianoCanvas.songIndex = 1;
        BillingService.setPaid(false);
        // Record stores are kept in memory, the game's classes come from the test's own loader so
        // the statics reset above are the ones the game uses, and the screen is 240 by 320 as
        // hintShown assumes.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        await(() -> current() instanceof PianoCanvas);
        canvas = (PianoCanvas) current();
    }

    @After
    public void stop() throws Exception {
        halt();
        if (canvas.musicPlayer != null) {
            canvas.musicPlayer.close();
        }
    }

    @Test
    public void splashRunsThenSoundPromptAsks() throws Exception {
        // 77 times 33 ms is 2541 ms, so 2500 allows a little slack.
        long started = System.currentTimeMillis();
        assertEquals(0, PianoCanvas.screenState);
        await(() -> PianoCanvas.screenState == 6);
        // 77 ticks of at least 33 ms.
        assertTrue(System.currentTimeMillis() - started >= 2500);
    }

    @Test
    public void keyOneTurnsMusicOnOnce() throws Exception {
        toMenu(Canvas.KEY_NUM1);
        assertTrue(canvas.soundOn && playing());
        // Once on the main menu, key 2 must no longer turn sound off.
        press(Canvas.KEY_NUM2);
        assertTrue(canvas.soundOn);
    }

    @Test
    public void keyTwoTurnsMusicOff() throws Exception {
        toMenu(Canvas.KEY_NUM2);
        assertFalse(canvas.soundOn);
        Thread.sleep(300);
        assertEquals(null, canvas.musicPlayer);
    }

    @Test
    public void mainMenuWrapsAndOpensEachEntry() throws Exception {
        toMenu(Canvas.KEY_NUM2);
        press(UP);
        assertEquals(4, get("menuIndex"));
        // UP wrapped 0 to 4; RIGHT and LEFT must leave it there, so DOWN wraps 4 back to 0.
        press(RIGHT);
        press(LEFT);
        press(DOWN);
        assertEquals(0, get("menuIndex"));
        // States opened by entries 0 to 3; entry 4 exits and is tested on its own.
        int[] opens = {9, 4, 5, 7};
        for (int entry = 0; entry < opens.length; entry++) {
            press(FIRE);
            assertEquals(opens[entry], PianoCanvas.screenState);
            // SOFT_RIGHT returns to the main menu with its index kept, so DOWN reaches the next
            // entry.
            press(SOFT_RIGHT);
            assertEquals(1, PianoCanvas.screenState);
            press(DOWN);
        }
    }

    @Test
    public void helpAndAboutFromPauseMenuGoBackToPausedGame() throws Exception {
        toPlay(0, 0, 1);
        // SOFT_LEFT pauses and opens the pause menu; one DOWN reaches help and, as the cursor is
        // kept, a second reaches about.
        press(SOFT_LEFT);
        press(DOWN);
        press(FIRE);
        assertEquals(4, PianoCanvas.screenState);
        press(SOFT_RIGHT);
        assertEquals(2, PianoCanvas.screenState);
        press(DOWN);
        press(FIRE);
        assertEquals(7, PianoCanvas.screenState);
        press(SOFT_RIGHT);
        assertEquals(2, PianoCanvas.screenState);
        assertTrue(canvas.paused);
    }

    @Test
    public void rankingStartsWithTenEntries() throws Exception {
        toMenu(Canvas.KEY_NUM2);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        // Opening the ranking creates the ranks store beside the unlock store and fills it; each
        // record is a UTF name followed by an int score, ten default entries of score 0.
        await(() -> RecordStore.listRecordStores().length == 2);
        RecordStore ranks = RecordStore.openRecordStore("000", false);
        assertEquals(10, ranks.getNumRecords());
        for (int id = 1; id <= 10; id++) {
            DataInputStream entry = new DataInputStream(new ByteArrayInputStream(ranks.getRecord(id)));
            assertEquals("如风 0", entry.readUTF() + " " + entry.readInt());
        }
        ranks.closeRecordStore();
    }

    @Test
    public void rankingKeepsEqualScoresAheadAndDropsScoresThatBeatNone() throws Exception {
        toMenu(Canvas.KEY_NUM2);
        // Worked order: B 50, A 30, C 30, then seven defaults; C ties A and goes after it, and D's
        // 0 beats no default, so it is dropped and the tenth entry stays default.
        call("addRankEntry", "A", 30);
        call("addRankEntry", "B", 50);
        call("addRankEntry", "C", 30);
        call("addRankEntry", "D", 0);
        call("loadRanks");
        String[] names = (String[]) get("rankNames");
        int[] scores = (int[]) get("rankScores");
        assertEquals("B A C 如风", names[0] + " " + names[1] + " " + names[2] + " " + names[3]);
        assertEquals(50, scores[0]);
        assertEquals("如风", names[9]);
    }

    @Test
    public void fifthEntryExits() throws Exception {
        toMenu(Canvas.KEY_NUM1);
        press(UP);
        press(FIRE);
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals(Player.CLOSED, canvas.musicPlayer.getState());
    }

    @Test
    public void newGameReachesPlayWithStageMusic() throws Exception {
        toPlay(1, 1, 4);
        // Places from the top are 0-based, but difficulty, stage and songIndex count from 1.
        assertEquals(2, canvas.difficulty);
        assertEquals(2, get("stage"));
        assertEquals(4, PianoCanvas.songIndex);
        await(() -> playing());
    }

    @Test
    public void unlockFlagsOpenSongsAndSpeeds() throws Exception {
        RecordStore unlocks = RecordStore.openRecordStore("1989", false);
        // Byte 0 unlocks the third song and byte 4 the fifth speed, so toPlay reaches stage 3 at
        // speed 5 with no form.
        unlocks.setRecord(1, new byte[] {1, 0, 0, 0, 1, 0, 0, 0}, 0, 8);
        unlocks.closeRecordStore();
        toPlay(0, 2, 5);
        assertEquals(3, get("stage"));
        // Pause, then UP to the pause menu's last entry, back to the main menu; the fourth song is
        // still locked and must raise the purchase form.
        press(SOFT_LEFT);
        press(UP);
        press(FIRE);
        toSong(0, 3);
        await(() -> current() instanceof Form);
    }

    @Test
    public void notesFallAndKeysHitThem() throws Exception {
        toPlay(2, 0, 1);
        // The main menu set 3000 and play counts it down, so just after entering play it lies
        // between 2900 and 3000.
        assertTrue(canvas.timeLeft <= 3000 && canvas.timeLeft > 2900);
        halt();
        int[][] tiles = (int[][]) get("tiles");
        // Each tile row is column, y and a mark; column -1 means an empty slot. This ticks until
        // the first slot gets a note, at most 1000 times.
        for (int i = 0; i < 1000 && tiles[0][0] == -1; i++) {
            tick();
        }
        assertTrue(tiles[0][0] != -1);
        int y = tiles[0][1];
        tick();
        // At speed 1 a note falls 2 per tick.
        assertEquals(y + 2, tiles[0][1]);
        tiles[0][0] = 0;
        // Column 0 at y 262 sits where a hit scores 20, and key 1 plays column 0.
        tiles[0][1] = 262;
        press(Canvas.KEY_NUM1);
        tick();
        assertEquals(20, get("score"));
        assertEquals(1, get("hitCount"));
    }

    @Test
    public void hitWindowScoresTenInsideAndTwentyOutside() throws Exception {
        int[][] tiles = haltedPlay();
        // Pairs of y and score gain: 260 is too early for any, 261 to 266 give 20, 267 to 275 give
        // 10, and 276 gives 20 again.
        int[][] cases = {{260, 0}, {261, 20}, {266, 20}, {267, 10}, {275, 10}, {276, 20}};
        for (int[] c : cases) {
            int before = (Integer) get("score");
            tiles[0] = new int[] {0, c[0], -1};
            // A second note at the same y in column 1 must keep its mark at -1, so key 1 hits only
            // its own column.
            tiles[1] = new int[] {1, c[0], -1};
            press(Canvas.KEY_NUM1);
            tick();
            assertEquals("y " + c[0], c[1], (Integer) get("score") - before);
            assertEquals(-1, tiles[1][2]);
        }
        // A note that fell past 276 in the last tick is still hit, and not missed as well.
        tiles[1] = new int[] {0, 278, -1};
        // Five cases above scored, so this hit makes hitCount 6.
        press(Canvas.KEY_NUM1);
        tick();
        assertEquals(10, PianoCanvas.life);
        assertEquals(6, get("hitCount"));
    }

    @Test
    public void missCostsEnergyAndNoEnergyEndsTheGame() throws Exception {
        int[][] tiles = haltedPlay();
        set("hitCount", 3);
        // Column 2 at 277 with no key pressed: one tick misses it, taking one energy, resetting
        // hitCount from 3 to 0 and emptying the slot.
        tiles[0] = new int[] {2, 277, -1};
        tick();
        assertEquals(9, PianoCanvas.life);
        assertEquals(0, get("hitCount"));
        assertEquals(-1, tiles[0][0]);
        assertFalse(hintShown());
        // The hint is absent at 9 energy and drawn at 4.
        PianoCanvas.life = 4;
        assertTrue(hintShown());
        // A miss at 1 energy ends the game lost in state 3, with the player stopped back to
        // PREFETCHED rather than closed.
        PianoCanvas.life = 1;
        tiles[0] = new int[] {2, 277, -1};
        tick();
        assertEquals(3, PianoCanvas.screenState);
        assertFalse(canvas.won);
        assertEquals(Player.PREFETCHED, canvas.musicPlayer.getState());
    }

    @Test
    public void clockRunsOnlyUnpausedAndEndsInAWin() throws Exception {
        haltedPlay();
        canvas.timeLeft = 1;
        canvas.paused = true;
        // paint counts timeLeft down only while unpaused: 1 stays 1 while paused, then becomes 0.
        canvas.paint(Image.createImage(240, 320).getGraphics());
        assertEquals(1, canvas.timeLeft);
        canvas.paused = false;
        canvas.paint(Image.createImage(240, 320).getGraphics());
        assertEquals(0, canvas.timeLeft);
        // With the clock at 0, updateGame ends the game as a win within eleven ticks.
        for (int i = 0; i < 11; i++) {
            tick();
        }
        assertEquals(3, PianoCanvas.screenState);
        assertTrue(canvas.won);
    }

    @Test
    public void pauseMenuResumesAndGoesBackToMainMenu() throws Exception {
        toPlay(0, 0, 1);
        press(SOFT_LEFT);
        assertTrue(canvas.paused);
        press(FIRE);
        assertFalse(canvas.paused);
        set("score", 40);
        press(SOFT_LEFT);
        // UP wraps to the pause menu's last entry, which returns to the main menu, clears the
        // score and unpauses.
        press(UP);
        press(FIRE);
        assertEquals(1, PianoCanvas.screenState);
        assertEquals(0, get("score"));
        assertFalse(canvas.paused);
    }

    @Test
    public void endOfGameNameGoesIntoRanking() throws Exception {
        toPlay(0, 0, 1);
        set("score", 130);
        // Zero energy lets the running loop end the game; SOFT_RIGHT then opens the name form with
        // a default name.
        PianoCanvas.life = 0;
        await(() -> PianoCanvas.screenState == 3);
        press(SOFT_RIGHT);
        await(() -> current() instanceof Form);
        TextField name = (TextField) ((Form) current()).get(0);
        assertEquals("玩家", name.getString());
        name.setString("ABC");
        command("确定");
        assertEquals(5, PianoCanvas.screenState);
        await(() -> current() == canvas);
        assertEquals("ABC", ((String[]) get("rankNames"))[0]);
        assertEquals(130, ((int[]) get("rankScores"))[0]);
    }

    @Test
    public void lockedSongIsSoldOnlyWhenPaid() throws Exception {
        toSong(0, 2);
        command("确定");
        await(() -> current() == canvas);
        assertEquals(10, PianoCanvas.screenState);
        // Unpaid: flag 0 stays 0 and song screen 10 is entered again, so the loop runs and
        // finished is false.
        assertEquals(0, unlockFlag(0));
        assertFalse((Boolean) get("finished"));
        // FIRE on the same locked song reopens the form; once paid, cursor 2 sets flag 0 and speed
        // selection follows with stage 3.
        press(FIRE);
        BillingService.setPaid(true);
        command("确定");
        assertEquals(1, unlockFlag(0));
        assertEquals(11, PianoCanvas.screenState);
        assertEquals(3, get("stage"));
    }

    @Test
    public void boughtSpeedGoesToPlayAndReturnChangesNothing() throws Exception {
        toSong(0, 0);
        // UP wraps the speed list from 1 to 8, which is locked and raises the form.
        press(UP);
        press(FIRE);
        BillingService.setPaid(true);
        // Back is checked before charge is asked, so even a paid billing answer unlocks nothing.
        command("返回");
        assertEquals(11, PianoCanvas.screenState);
        assertEquals(0, unlockFlag(7));
        press(FIRE);
        // Confirm sets flag 7 (speed 8 minus 1) and goes straight to play.
        command("确定");
        assertEquals(1, unlockFlag(7));
        assertEquals(2, PianoCanvas.screenState);
        assertEquals(8, PianoCanvas.songIndex);
    }

    @Test
    public void boughtEnergyIsFullAndKeyFiveResumesPaused() throws Exception {
        toPlay(0, 0, 1);
        PianoCanvas.life = 3;
        // Key 0 in play opens the energy form.
        press(Canvas.KEY_NUM0);
        BillingService.setPaid(true);
        command("确定");
        await(() -> current() == canvas);
        assertEquals(10, PianoCanvas.life);
        // In play the MIDlet does not re-enter the screen, so the loop stays finished until key 5
        // restarts it, paused.
        assertTrue((Boolean) get("finished"));
        press(Canvas.KEY_NUM5);
        assertFalse((Boolean) get("finished"));
        assertTrue(canvas.paused);
    }

    @Test
    public void coveredCanvasPausesAndClosesMusicThenGetsItBack() throws Exception {
        toPlay(0, 0, 1);
        await(() -> playing());
        Player stageMusic = canvas.musicPlayer;
        // Covering the canvas closes its player and pauses; showing it again must start a new
        // player.
        midlet.display.setCurrent(new Form("x"));
        await(() -> stageMusic.getState() == Player.CLOSED);
        assertTrue(canvas.paused);
        midlet.display.setCurrent(canvas);
        await(() -> canvas.musicPlayer != stageMusic && playing());
    }

    private void toMenu(int soundKey) throws Exception {
        await(() -> PianoCanvas.screenState == 6);
        press(soundKey);
        assertEquals(1, PianoCanvas.screenState);
        // The main menu's first paint sets the clock of the next game and starts its music.
        await(() -> canvas.timeLeft == 3000 && (!canvas.soundOn || playing()));
    }

    /** Main menu, music on, then difficulty and song by their places from the top. */
    private void toSong(int difficulty, int song) throws Exception {
        if (PianoCanvas.screenState != 1) {
            toMenu(Canvas.KEY_NUM1);
        }
        press(FIRE);
        for (int i = 0; i < difficulty; i++) {
            press(DOWN);
        }
        press(FIRE);
        for (int i = 0; i < song; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    private void toPlay(int difficulty, int song, int speed) throws Exception {
        toSong(difficulty, song);
        assertEquals(11, PianoCanvas.screenState);
        for (int i = 1; i < speed; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(2, PianoCanvas.screenState);
    }

    /** Play with no new notes and the loop ended, so that tick() alone moves the game on. */
    private int[][] haltedPlay() throws Exception {
        toPlay(0, 0, 1);
        halt();
        canvas.difficulty = 0;
        return (int[][]) get("tiles");
    }

    private void press(int key) {
        canvas.keyPressed(key);
    }

    /** Ends the game loop, so that tick() alone moves the game on. */
    private void halt() throws Exception {
        set("finished", true);
        // Gives the loop thread time to see finished and stop, so tick does not race it.
        Thread.sleep(100);
    }

    private void tick() throws Exception {
        call("updateGame");
    }

    private boolean playing() {
        return canvas.musicPlayer != null && canvas.musicPlayer.getState() == Player.STARTED;
    }

    /** The energy hint is all that is drawn in the left column at y 100. */
    private boolean hintShown() {
        Image screen = Image.createImage(240, 320);
        canvas.paint(screen.getGraphics());
        int[] pixels = new int[40 * 20];
        // Reads a 40 by 20 block at x 0, y 100; alpha is masked off, so any non-black pixel counts
        // as the hint.
        screen.getRGB(pixels, 0, 40, 0, 100, 40, 20);
        for (int p : pixels) {
            if ((p & 0xffffff) != 0) {
                return true;
            }
        }
        return false;
    }

    private int unlockFlag(int index) throws Exception {
        RecordStore unlocks = RecordStore.openRecordStore("1989", false);
        byte flag = unlocks.getRecord(1)[index];
        unlocks.closeRecordStore();
        return flag;
    }

    private Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Presses a command of the form that comes through the listener the game gave it. */
    private void command(String label) throws Exception {
        await(() -> current() instanceof Form);
        // The loop that stopped for the form ends meanwhile.
        Thread.sleep(100);
        Displayable shown = current();
        // The form's commands and listener are read by reflection from the emulator's Displayable,
        // and the listener is called directly on the test thread.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(shown)) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(shown)).commandAction((Command) c, shown);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    private Object get(String name) throws Exception {
        Field f = PianoCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    private void set(String name, Object value) throws Exception {
        Field f = PianoCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    private Object call(String name, Object... args) throws Exception {
        // Takes the first method with that name without matching parameter types; invoke boxes and
        // unboxes the int arguments.
        for (Method m : PianoCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Up to 500 polls 10 ms apart, about five seconds; the final check asserts the condition
        // once more.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }
}
