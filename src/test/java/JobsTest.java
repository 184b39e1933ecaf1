/*
 * Tests each job of the game end to end: Phone runs the MIDlet headless, presses keys on its
 * GameCanvas, and reads public fields, plus private ones by reflection. Most tests start from the
 * main menu (state 60) through Phone.choose or Phone.newGame, and those that enter a round end
 * with Phone.leaveGame, so the next test finds the menu again. Phone.menu relaunches the MIDlet
 * when it is elsewhere. Before a test edits round state directly, Phone.pause moves the round to
 * PAUSED, and Phone.resume lets the game loop run again. The record store "QCS" holds the name in
 * record 1, the score tables in records 2 to 4, and the sound setting in record 5.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One short test for each job of the game, driven through the running MIDlet by its keys. */
public class JobsTest
{
    /**
     * Plain 24-bit RGB values, because Phone.pixel masks off the alpha byte before they are
     * compared.
     */
    private static final int GREY = 0x808080, WHITE = 0xffffff, RED = 0xff0000, ENEMY = 0x962828;

    @Test
    public void startShowsTitleThenLoadingThenMenu() throws Exception
    {
        // Phone.start records each change of state until the menu is reached, so the expected list
        // is the title screen (0), the loading screen (100) and the menu (60).
        List<Integer> states = Phone.start();
        assertEquals(Arrays.asList(0, 100, 60), states);
        // Sounds 1 to 4 must be loaded; index 0 is not checked.
        for (int i = 1; i < 5; i++)
            assertNotNull(Phone.game.sounds[i]);
        for (int i = 0; i < 24; i++)
            assertNotNull(Phone.game.logic.sprites[i]);
        assertNotNull(Phone.game.logic.itemImages[5]);
    }

    @Test
    public void mainMenuCyclesItsSixEntries() throws Exception
    {
        GameCanvas game = Phone.menu();
        // The index is forced to 0 first, so the wrap is tested from a known entry: LEFT from 0
        // wraps round to 5, EXIT.
        Phone.set(game, "menuIndex", 0);
        Phone.press(Phone.LEFT);
        assertEquals("EXIT", game.menuLabels[(Integer) Phone.get(game, "menuIndex")]);
        // Two RIGHTs from 5 wrap through 0 to 1.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals("OPTION", game.menuLabels[(Integer) Phone.get(game, "menuIndex")]);
        // x 88 is the horizontal centre of the 176 by 208 image that Phone.paint draws.
        assertEquals(GREY, Phone.pixel(Phone.paint(), 88, 30));
    }

    @Test
    public void settingsChangeTimeLevelAndGoBack() throws Exception
    {
        // START opens the settings screen (state 150) with the cursor on the time row, so RIGHT
        // adds one minute.
        Phone.choose(0);
        GameCanvas game = Phone.game;
        assertEquals(150, game.state);
        int minutes = game.minutes;
        Phone.press(Phone.RIGHT);
        assertEquals(minutes + 1, game.minutes);
        // DOWN moves to the level row. LEFT stops at 0, so LEFT then RIGHT gives 1 only when the
        // level started at 0 or 1.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.RIGHT);
        assertEquals(1, game.difficulty);
        // RIGHT_SOFT goes back to the menu without starting a round.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(60, game.state);
    }

    @Test
    public void soundSettingIsKeptInRecord5() throws Exception
    {
        // Two DOWNs reach the sound row and RIGHT turns sound off; going back with RIGHT_SOFT
        // stores the setting, so byte 0 of record 5 becomes 0.
        Phone.choose(0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.record(5)[0]);
        // Relaunching proves the setting is read back from record 5 at start.
        Phone.start();
        assertEquals(false, Phone.get(Phone.game, "soundOn"));
        Phone.choose(0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // LEFT turns sound on again, and LEFT_SOFT both stores 1 and starts a round, which is why
        // the test waits for state 300 and leaves the round.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, Phone.record(5)[0]);
        Phone.waitFor(() -> Phone.game.state == 300);
        Phone.leaveGame();
    }

    @Test
    public void newGameLoadsTheLevel() throws Exception
    {
        // Easy (difficulty 0). The counts below are those loaded for the first Easy round;
        // playerStats[0] is the cash the shop spends and playerStats[7] is the health that enemy
        // fire lowers.
        ShooterScreen logic = Phone.newGame(0);
        assertEquals(95, Phone.game.animFrame);
        assertEquals(9, logic.enemiesLeft);
        assertEquals(4, logic.waypointCount);
        assertEquals(5, logic.pickupCount);
        assertEquals(1, logic.hazardCount);
        assertEquals(0, logic.leftWaypoint);
        assertEquals(1000, logic.playerStats[0]);
        assertEquals(100, logic.playerStats[7]);
        // Two fixed pixels of a background tile prove the tile image was loaded and built.
        Image tile = logic.backgroundTiles[3];
        assertEquals(0x81abdb, Phone.pixel(tile, 40, 10));
        assertEquals(0x6e6450, Phone.pixel(tile, 40, 200));
        Phone.leaveGame();
    }

    @Test
    public void roundAimsScrollsFiresAndEnemiesShootBack() throws Exception
    {
        ShooterScreen logic = Phone.newGame(0);
        int[] stats = logic.playerStats;
        // playerStats[6] is the vertical aim: DOWN raises it and key 1 (code 49) lowers it.
        int aim = stats[6];
        Phone.press(Phone.DOWN);
        assertTrue(stats[6] > aim);
        aim = stats[6];
        Phone.press(49);
        assertTrue(stats[6] < aim);
        // RIGHT scrolls the view; the crosshair's world x, playerStats[5], is the screen centre 88
        // plus scrollX.
        Phone.press(Phone.RIGHT);
        assertTrue(logic.scrollX > 0);
        assertEquals(88 + logic.scrollX, stats[5]);
        // Key 9 (57) fires and takes playerStats[8] down to 19; key 2 (50) changes the weapon,
        // setting playerStats[2] to 6, the same value as the first toggleWeapon in RulesTest.
        Phone.press(57);
        assertEquals(19, stats[8]);
        Phone.press(50);
        assertEquals(6, stats[2]);
        // Every loaded object must have a nonzero slot 10.
        for (int i = 0; i < logic.objectCount; i++)
            assertTrue(ShooterScreen.objects[i][10] != 0);
        // an enemy of type 1 in the open, right in front, starts to shoot
        Phone.pause();
        // Object 6 is turned into a type 1 enemy that stands at the crosshair's x, with the aim
        // set to 104. Because the round is paused, the game loop cannot overwrite these values.
        int[] enemy = ShooterScreen.objects[6];
        enemy[2] = 1;
        enemy[7] = stats[5];
        enemy[3] = stats[5];
        enemy[10] = 3;
        enemy[11] = 9;
        stats[6] = 104;
        Image screen = Image.createImage(176, 208);
        // While the round is paused, one update and one paint are run by hand into an offscreen
        // 176 by 208 image, so the three colours are checked for exactly this frame.
        logic.updateState();
        logic.paint(screen.getGraphics());
        assertEquals(ENEMY, Phone.pixel(screen, 88, 170));
        assertEquals(RED, Phone.pixel(screen, 84, 104));
        assertEquals(WHITE, Phone.pixel(screen, 30, 11));
        // The manual update may have moved slots 10 and 11, so they are set again and sound slot 1
        // is cleared before resuming. The wait passes once the loop's enemy shot shows in slot 1.
        Phone.game.soundSlots[1][0] = 0;
        enemy[10] = 3;
        enemy[11] = 9;
        Phone.resume();
        Phone.waitFor(() -> Phone.game.soundSlots[1][2] > 0 || Phone.game.soundSlots[1][0] == 1);
        Phone.leaveGame();
    }

    @Test
    public void shopBuysWeaponsAndAmmo() throws Exception
    {
        ShooterScreen logic = Phone.newGame(0);
        int[] stats = logic.playerStats;
        // Key 3 (51) opens the shop, state 85.
        Phone.press(51);
        assertEquals(85, Phone.game.state);
        // Item 0 costs 3000 (RulesTest shows 2999 is too little), so 3100 leaves 100, with
        // playerStats[1] at 1, playerStats[9] at 30 and the selection moved to 4.
        stats[0] = 3100;
        Phone.press(Phone.SELECT);
        assertEquals(1, stats[1]);
        assertEquals(30, stats[9]);
        assertEquals(100, stats[0]);
        assertEquals(4, Phone.game.selection);
        // Key * (42) raises playerStats[8] to 40, and # (35) takes playerStats[9] from 30 to 60
        // while spending the last 100. With 0 cash, the next SELECT buys nothing.
        Phone.press(42);
        assertEquals(40, stats[8]);
        Phone.press(35);
        assertEquals(60, stats[9]);
        assertEquals(0, stats[0]);
        Phone.press(Phone.SELECT);
        assertEquals(60, stats[9]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(300, Phone.game.state);
        Phone.leaveGame();
    }

    @Test
    public void pauseBarResumesOrLeaves() throws Exception
    {
        Phone.newGame(0);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(44, Phone.game.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(300, Phone.game.state);
        // With the cheat flag set, the test can show that leaving clears it. The first LEFT_SOFT
        // opens the soft key bar (state 44) and the second quits to the menu, which drops the
        // objects.
        Phone.game.logic.cheats[1] = 1;
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(60, Phone.game.state);
        assertNull(ShooterScreen.objects);
        assertEquals(0, Phone.game.logic.cheats[1]);
    }

    @Test
    public void roundEndsInWinThenBonusOrFailThenNewRound() throws Exception
    {
        final ShooterScreen logic = Phone.newGame(0);
        Phone.pause();
        // Buying item 0 for 3000 leaves 0 cash, and setting enemiesLeft to 0 makes the next frame
        // end the round as a win (state 75). The next round then starts with 9 enemies, 2500 cash,
        // and the weapon kept.
        logic.playerStats[0] = 3000;
        logic.buyItem(0);
        logic.enemiesLeft = 0;
        Phone.resume();
        Phone.waitFor(() -> Phone.game.state == 75);
        Phone.waitFor(() -> Phone.game.state == 300 && logic.enemiesLeft == 9);
        assertEquals(1, Phone.game.winCount);
        assertEquals(2500, logic.playerStats[0]);
        assertEquals(1, logic.playerStats[1]);
        Phone.pause();
        // Zero health makes the round fail (state 70). The next round restores health to 100, cash
        // goes from 2500 to 3500, and playerStats[1] is reset to 0.
        logic.playerStats[7] = 0;
        Phone.resume();
        Phone.waitFor(() -> Phone.game.state == 70);
        Phone.waitFor(() -> Phone.game.state == 300 && logic.playerStats[7] == 100);
        assertEquals(1, Phone.game.loseCount);
        assertEquals(1, Phone.game.deathCount);
        assertEquals(3500, logic.playerStats[0]);
        assertEquals(0, logic.playerStats[1]);
        Phone.leaveGame();
    }

    @Test
    public void bombIsDefusedByHoldingFireOnItOrGoesOff() throws Exception
    {
        final ShooterScreen logic = Phone.newGame(0);
        Phone.pause();
        // roundTime is set directly so that the loop starts flashTimer on its next frames.
        Phone.game.roundTime = 90001;
        Phone.resume();
        Phone.waitFor(() -> logic.flashTimer > 0);
        Phone.pause();
        // The crosshair is put 5 to the right of targetX, and the modulo keeps it within 0..879.
        // The aim is 172. keyPressed without keyReleased keeps SELECT held over many frames,
        // unlike Phone.press, until the win (state 75).
        logic.playerStats[5] = (logic.targetX + 5) % 880;
        logic.playerStats[6] = 172;
        Phone.game.keyPressed(Phone.SELECT);
        Phone.resume();
        Phone.waitFor(() -> Phone.game.state == 75);
        Phone.game.keyReleased(Phone.SELECT);
        assertEquals(1, Phone.game.winCount);
        Phone.waitFor(() -> Phone.game.state == 300 && logic.flashTimer == 0);
        Phone.pause();
        // This time nothing is done about the bomb, and the round ends in state 80 with one loss
        // before a new round starts.
        Phone.game.roundTime = 115001;
        Phone.resume();
        Phone.waitFor(() -> Phone.game.state == 80);
        assertEquals(1, Phone.game.loseCount);
        Phone.waitFor(() -> Phone.game.state == 300);
        Phone.leaveGame();
    }

    /** Plays a Normal game up to its time limit with the given counts. */
    static void playToResults(int kills, int wins, int losses) throws Exception
    {
        // Normal is difficulty 1. Setting elapsed equal to timeLimit makes the first frame after
        // resume end the game and show the results (state 40).
        Phone.newGame(1);
        Phone.pause();
        Phone.game.killCount = kills;
        Phone.game.winCount = wins;
        Phone.game.loseCount = losses;
        Phone.game.elapsed = Phone.game.timeLimit;
        Phone.resume();
        Phone.waitFor(() -> Phone.game.state == 40);
    }

    @Test
    public void timeLimitEndsTheGameWithResults() throws Exception
    {
        playToResults(12, 3, 5);
        // 12 kills, 3 wins and 5 losses give 2000, and the round's objects are freed. SELECT and
        // then RIGHT_SOFT leave the results.
        assertEquals(2000, Phone.game.score);
        assertNull(ShooterScreen.objects);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void highScoreIsEnteredAndSaved() throws Exception
    {
        // 40 kills alone score 8000. LEFT_SOFT from the results goes through the merge (state 90)
        // to the table (state 91) in mode 1.
        playToResults(40, 0, 0);
        Phone.press(Phone.LEFT_SOFT);
        GameCanvas game = Phone.game;
        Phone.waitFor(() -> Phone.game.state == 91);
        assertEquals(1, game.scoreMode);
        assertEquals(8000, game.highScores[game.highlightRow]);
        // Record 3 is the Normal table (record 2 plus the difficulty). Byte 0 of each 13-byte row
        // holds the name length.
        byte[] table = Phone.record(3);
        assertEquals(8000, Phone.rowScore(table, game.highlightRow));
        assertEquals(game.nameLength, table[game.highlightRow * 13]);
        Phone.press(Phone.SELECT);
        assertEquals(60, game.state);
        // a score below all eight rows is shown on row 7 but leaves the stored row as it was
        int row7 = Phone.rowScore(table, 7);
        // A game scoring 0 tests the case of a score lower than every stored row.
        playToResults(0, 0, 0);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.game.state == 91);
        assertEquals(0, Phone.game.highScores[7]);
        assertEquals(row7, Phone.rowScore(Phone.record(3), 7));
        Phone.press(Phone.SELECT);
    }

    @Test
    public void scoreTablesSwitchBetweenLevels() throws Exception
    {
        // Item 2 opens the table in browsing mode 0. LEFT switches the level to selection 2, whose
        // ten rows must match record 4.
        Phone.choose(2);
        GameCanvas game = Phone.game;
        assertEquals(91, game.state);
        assertEquals(0, game.scoreMode);
        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> Phone.game.state == 91);
        assertEquals(2, game.selection);
        byte[] hard = Phone.record(4);
        for (int row = 0; row < 10; row++)
            assertEquals(Phone.rowScore(hard, row), game.highScores[row]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(60, game.state);
    }

    @Test
    public void playerNameIsEditedAndSaved() throws Exception
    {
        // Item 1 opens the name editor (state 95), and RIGHT_SOFT deletes the last character.
        Phone.choose(1);
        GameCanvas game = Phone.game;
        assertEquals(95, game.state);
        int length = game.nameLength;
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(length - 1, game.nameLength);
        // Starting from an empty name, RIGHT moves the selection and each LEFT_SOFT appends one
        // character, so record 1 holds length 2 followed by two bytes. An ordinary name sets no
        // cheat.
        game.nameLength = 0;
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.SELECT);
        assertEquals(60, game.state);
        assertArrayEquals(new byte[] {2, 1, 11}, Phone.record(1));
        assertEquals(0, game.logic.cheats[0]);
    }

    @Test
    public void cheatWordsSetTheirFlagsForOneGame() throws Exception
    {
        for (int k = 0; k < 3; k++)
        {
            Phone.choose(1);
            Phone.game.nameLength = 0;
            // Each code word is typed by setting the selection directly to each of its bytes and
            // appending it; SELECT then sets the matching cheat flag.
            for (byte index : Phone.game.codeWords[k])
            {
                Phone.game.selection = index;
                Phone.press(Phone.LEFT_SOFT);
            }
            Phone.press(Phone.SELECT);
            assertEquals(1, Phone.game.logic.cheats[k]);
        }
        // The flags carry into the next game: 16000 cash, and a shot from key 9 leaves
        // playerStats[8] at 20. leaveGame clears all three flags.
        ShooterScreen logic = Phone.newGame(0);
        assertEquals(16000, logic.playerStats[0]);
        Phone.press(57);
        assertEquals(20, logic.playerStats[8]);
        Phone.leaveGame();
        assertArrayEquals(new byte[3], logic.cheats);
    }

    @Test
    public void shortGameKeysSetA15SecondLimit() throws Exception
    {
        GameCanvas game = Phone.menu();
        // cheatProgress is reset so the six keys count from the start of the sequence; the full
        // sequence sets a 15000 ms limit for the next game. It is reset again so that no partial
        // progress reaches later menu presses.
        Phone.set(game, "cheatProgress", (byte) 0);
        for (int key : new int[] {Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.DOWN})
            Phone.press(key);
        Phone.newGame(0);
        assertEquals(15000, game.timeLimit);
        Phone.set(game, "cheatProgress", (byte) 0);
        Phone.leaveGame();
    }

    @Test
    public void helpScrollsAndTurnsPages() throws Exception
    {
        // Help is subState 2. Its text loads in the background, so the test waits for the lines
        // and for textReady before pressing.
        Phone.choose(3);
        GameCanvas game = Phone.game;
        assertEquals(2, Phone.get(game, "subState"));
        Phone.waitFor(() -> Phone.game.lineCount > 0 && Phone.game.textReady == 1);
        // DOWN is pressed up to 20 times until the page turns to 1. The new page starts at
        // scrollPos 0, and UP at its top goes back to page 0.
        for (int i = 0; i < 20 && game.selection == 0; i++)
            Phone.press(Phone.DOWN);
        assertEquals(1, game.selection);
        assertEquals(0, game.scrollPos);
        Phone.press(Phone.UP);
        assertEquals(0, game.selection);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, Phone.get(game, "subState"));
    }

    @Test
    public void aboutShowsNameAndLogo() throws Exception
    {
        // About is subState 11. The test checks grey at the centre, and the logo must show at
        // least one 0xffff00 pixel in the 60 by 60 area scanned.
        Phone.choose(4);
        GameCanvas game = Phone.game;
        assertEquals(11, Phone.get(game, "subState"));
        Image about = Phone.paint();
        assertEquals(GREY, Phone.pixel(about, 88, 104));
        boolean yellow = false;
        for (int y = 40; y < 100; y++)
            for (int x = 60; x < 120; x++)
                yellow |= Phone.pixel(about, x, y) == 0xffff00;
        assertTrue(yellow);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.get(game, "subState"));
    }

    @Test
    public void exitEndsTheMIDlet() throws Exception
    {
        GameCanvas game = Phone.menu();
        // LEFT from index 0 wraps to EXIT, and SELECT ends the MIDlet. The wait passes once the
        // emulator's current MIDlet changes, and sound 1 must then not be in state 0, which is
        // SOUND_PLAYING.
        Phone.set(game, "menuIndex", 0);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game.midlet);
        assertTrue(game.sounds[1].getState() != 0);
    }

    @Test
    public void hidingTheCanvasPausesTheRound() throws Exception
    {
        Phone.newGame(0);
        GameCanvas game = Phone.game;
        Display display = Display.getDisplay(game.midlet);
        // Showing another Displayable makes the emulator call hideNotify. Once paused, the round's
        // elapsed time must stay frozen over 300 ms.
        display.setCurrent(new Form("call"));
        Phone.waitFor(() -> Phone.game.state == Phone.PAUSED);
        long elapsed = game.elapsed;
        Thread.sleep(300);
        assertEquals(elapsed, game.elapsed);
        // The flag is cleared first so the test can show that showNotify sets it again as the
        // round resumes.
        Phone.set(game, "redrawNameScreen", false);
        display.setCurrent(game);
        Phone.waitFor(() -> Phone.game.state == 300);
        assertEquals(true, Phone.get(game, "redrawNameScreen"));
        Phone.leaveGame();
    }

    @Test
    public void shotsPlayTheirSoundOnlyWithSoundOn() throws Exception
    {
        Phone.newGame(0);
        final GameCanvas game = Phone.game;
        // Key 9 plays sounds[4]; the test waits for it to start (state 0) and then to stop.
        Phone.press(57);
        Phone.waitFor(() -> game.sounds[4].getState() == 0);
        Phone.waitFor(() -> game.sounds[4].getState() != 0);
        // With sound off and playerStats[4] cleared, as the other tests do before firing, the shot
        // marks slot 4 but the Sound stays stopped. soundOn is turned back on because later tests
        // run on the same game.
        Phone.set(game, "soundOn", false);
        Phone.game.logic.playerStats[4] = 0;
        Phone.press(57);
        Thread.sleep(300);
        assertEquals(1, game.soundSlots[4][0]);
        assertTrue(game.sounds[4].getState() != 0);
        Phone.set(game, "soundOn", true);
        Phone.leaveGame();
    }

    @Test
    public void firstRunCreatesTheRecords() throws Exception
    {
        Phone.menu();
        // Deleting the store while the menu runs, then relaunching, makes the MIDlet write its
        // default records. Record 1 holds nine bytes, and each table holds 10 rows of 13 bytes
        // with a name length of 6.
        RecordStore.deleteRecordStore("QCS");
        Phone.start();
        assertArrayEquals(new byte[] {6, 15, 11, 0, 24, 4, 17, 0, 0}, Phone.record(1));
        for (int level = 0; level < 3; level++)
        {
            byte[] table = Phone.record(2 + level);
            assertEquals(130, table.length);
            for (int row = 0; row < 10; row++)
            {
                assertEquals(6, table[row * 13 + 0]);
                // Default scores are (10 - row) * 100 * (level + 1). For example, Hard (level 2)
                // has 3000 on row 0 and 300 on row 9.
                assertEquals((10 - row) * 100 * (level + 1), Phone.rowScore(table, row));
            }
        }
        // The default sound setting is on (1), and nameLength 6 matches the first byte of record
        // 1.
        assertEquals(1, Phone.record(5)[0]);
        assertEquals(6, Phone.game.nameLength);
    }
}
