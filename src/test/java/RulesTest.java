/*
 * Checks the numeric rules behind the jobs: the score clamp, the merge into a score table, shop
 * prices and caps, weapon speeds, the scroll ramp, the aim limits, and damage dealt and taken.
 * Most tests pause the round with Phone.pause and then call ShooterScreen methods directly, so
 * exact before and after values can be compared without the game loop running. Key-driven checks
 * use Phone.press as in JobsTest. Each test ends back at the menu, so the next one can start from
 * Phone.menu or Phone.choose.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** The rules that the jobs rest on, checked on the running game's own objects. */
public class RulesTest
{
    @Test
    public void scoreIsClampedAtZero() throws Exception
    {
        // One kill against three losses would give a negative score, which is clamped to 0.
        JobsTest.playToResults(1, 0, 3);
        assertEquals(0, Phone.game.score);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.RIGHT_SOFT);
    }

    /** Writes an Easy table of 1000, 900 .. 100 with empty names, then merges score as a finished game. */
    private static GameCanvas mergeIntoEasyTable(int score) throws Exception
    {
        // Only bytes 11 and 12, the low half of the big-endian int at offset 9, are written. That
        // is enough for values up to 1000 and leaves the name bytes 0.
        byte[] table = new byte[130];
        for (int row = 0; row < 10; row++)
        {
            int value = (10 - row) * 100;
            table[row * 13 + 11] = (byte) (value >> 8);
            table[row * 13 + 12] = (byte) value;
        }
        Phone.writeRecord(2, table);
        GameCanvas game = Phone.menu();
        // Setting state 90 with scoreMode 1 runs the same merge that a finished game runs. The
        // wait for state 91 means the merge has been done and saved.
        game.difficulty = 0;
        game.score = score;
        game.scoreMode = 1;
        game.state = 90;
        Phone.waitFor(() -> Phone.game.state == 91);
        return game;
    }

    @Test
    public void highScoreIsInsertedAndShiftedOrShownOnRow7() throws Exception
    {
        // 950 lands on row 1, and the rows below move down as listed in expected.
        GameCanvas game = mergeIntoEasyTable(950);
        assertEquals(1, game.highlightRow);
        byte[] saved = Phone.record(2);
        int[] expected = {1000, 950, 900, 800, 700, 600, 500, 400, 300, 100};
        for (int row = 0; row < 10; row++)
            assertEquals(expected[row], Phone.rowScore(saved, row));
        Phone.press(Phone.SELECT);

        // 250 is highlighted and shown on row 7, while the stored rows 7 and 8 keep 300 and 200.
        game = mergeIntoEasyTable(250);
        assertEquals(7, game.highlightRow);
        assertEquals(250, game.highScores[7]);
        assertEquals(300, Phone.rowScore(Phone.record(2), 7));
        assertEquals(200, Phone.rowScore(Phone.record(2), 8));
        Phone.press(Phone.SELECT);
    }

    @Test
    public void highScoreIsNotSavedWhileACheatIsOn() throws Exception
    {
        // With a cheat on, the table shows 5000 on row 0 but record 2 keeps 1000. Leaving the
        // table clears the flag.
        Phone.menu().logic.cheats[2] = 1;
        GameCanvas game = mergeIntoEasyTable(5000);
        assertEquals(5000, game.highScores[0]);
        assertEquals(1000, Phone.rowScore(Phone.record(2), 0));
        Phone.press(Phone.SELECT);
        assertEquals(0, game.logic.cheats[2]);
    }

    @Test
    public void shopPricesCapsAndTooLittleMoney() throws Exception
    {
        ShooterScreen logic = Phone.newGame(0);
        Phone.pause();
        int[] stats = logic.playerStats;
        // One short of the 3000 price of item 0: nothing is bought and no cash is spent.
        stats[0] = 2999;
        logic.buyItem(0);
        assertEquals(0, stats[1]);
        assertEquals(2999, stats[0]);
        // Item 1 costs exactly 4000. It sets playerStats[1] and playerStats[2] to 2,
        // playerStats[9] to 10 and moveSpeed to 6.
        stats[0] = 4000;
        logic.buyItem(1);
        assertArrayEquals(new int[] {0, 2, 2, 10, 6}, new int[] {stats[0], stats[1], stats[2], stats[9], logic.moveSpeed});
        // Item 2 sets playerStats[3], the armor that enemy fire uses up, to 100.
        stats[0] = 1000;
        logic.buyItem(2);
        assertEquals(100, stats[3]);
        // Starting from 50, item 3 fills playerStats[8] to its cap of 60; after the second
        // purchase 960 cash is left.
        stats[0] = 1000;
        stats[8] = 50;
        logic.buyItem(3);
        assertEquals(60, stats[8]);
        logic.buyItem(3);
        assertEquals(960, stats[0]);
        // With the weapon from item 1, item 4 tops playerStats[9] up from 35 to 40 and takes cash
        // from 960 to 880.
        stats[9] = 35;
        logic.buyItem(4);
        assertEquals(40, stats[9]);
        assertEquals(880, stats[0]);
        // After item 0 is bought again, item 4 takes playerStats[9] from 100 to 120 and uses up
        // the remaining cash.
        stats[0] = 3060;
        logic.buyItem(0);
        stats[9] = 100;
        logic.buyItem(4);
        assertEquals(120, stats[9]);
        assertEquals(0, stats[0]);
        // While cheat 0 is on, buying item 0 leaves the cash unchanged.
        logic.cheats[0] = 1;
        stats[0] = 3000;
        logic.buyItem(0);
        assertEquals(3000, stats[0]);
        Phone.resume();
        Phone.leaveGame();
    }

    @Test
    public void weaponCycleSetsMoveSpeedAndTheScrollRamps() throws Exception
    {
        ShooterScreen logic = Phone.newGame(0);
        Phone.pause();
        int[] stats = logic.playerStats;
        // From the starting weapon, toggleWeapon gives weapon 6 with speed 12, then weapon 3 with
        // speed 10.
        logic.toggleWeapon();
        assertEquals(6, stats[2]);
        assertEquals(12, logic.moveSpeed);
        logic.toggleWeapon();
        assertEquals(3, stats[2]);
        assertEquals(10, logic.moveSpeed);
        // Once item 1 is owned, two more toggles reach weapon 1 with speed 8.
        stats[1] = 1;
        logic.toggleWeapon();
        logic.toggleWeapon();
        assertEquals(1, stats[2]);
        assertEquals(8, logic.moveSpeed);
        // With moveStreak at 0, each scrollRight step grows 1, 4, 7, then stops at 8, the
        // moveSpeed set above.
        Phone.set(logic, "moveStreak", 0);
        int[] steps = new int[4];
        for (int i = 0; i < 4; i++)
        {
            int before = logic.scrollX;
            logic.scrollRight();
            steps[i] = logic.scrollX - before;
        }
        assertArrayEquals(new int[] {1, 4, 7, 8}, steps);
        // Thirty steps in each direction are more than enough to reach both aim limits, 173 and
        // 27.
        for (int i = 0; i < 30; i++)
            logic.lowerWeapon();
        assertEquals(173, stats[6]);
        for (int i = 0; i < 30; i++)
            logic.raiseWeapon();
        assertEquals(27, stats[6]);
        Phone.resume();
        Phone.leaveGame();
    }

    @Test
    public void enemyFireIsQuarteredByArmorAndStoppedByCheat() throws Exception
    {
        ShooterScreen logic = Phone.newGame(0);
        Phone.pause();
        int[] stats = logic.playerStats;
        // Private applyEnemyFire is invoked on object 6, made a type 1 enemy at the crosshair.
        // Because damage is random, 200 rounds are run and at least one must hurt.
        int[] enemy = ShooterScreen.objects[6];
        enemy[2] = 1;
        enemy[3] = stats[5];
        Method fire = ShooterScreen.class.getDeclaredMethod("applyEnemyFire", int.class);
        fire.setAccessible(true);
        int hurt = 0, armored = 0;
        for (int i = 0; i < 200; i++)
        {
            stats[7] = 100;
            stats[3] = 0;
            fire.invoke(logic, 6);
            // Without armor, health drops by 0, 10, 5 or 2.
            assertTrue(Arrays.asList(0, 10, 5, 2).contains(100 - stats[7]));
            hurt += 100 - stats[7];
            stats[7] = 100;
            // With armor, the loss is at most 2 and is taken from armor and health alike.
            stats[3] = 100;
            fire.invoke(logic, 6);
            assertTrue(100 - stats[7] <= 2);
            assertEquals(100 - stats[7], 100 - stats[3]);
            armored += 100 - stats[7];
            stats[7] = 100;
            stats[3] = 100;
            // Cheat 1 blocks both losses.
            logic.cheats[1] = 1;
            fire.invoke(logic, 6);
            assertEquals(100, stats[7]);
            assertEquals(100, stats[3]);
            logic.cheats[1] = 0;
        }
        assertTrue(hurt > 0 && armored > 0);
        Phone.resume();
        Phone.leaveGame();
    }

    @Test
    public void hitsDealMoreDamageHigherUpTheEnemy() throws Exception
    {
        ShooterScreen logic = Phone.newGame(0);
        Phone.pause();
        int[] stats = logic.playerStats;
        // Every object is disabled through slot 1 except enemy 6, so only that enemy can take a
        // hit.
        for (int[] row : ShooterScreen.objects)
            row[1] = 0;
        int[] enemy = ShooterScreen.objects[6];
        int x = stats[5];
        enemy[1] = 1;
        enemy[2] = 1;
        enemy[4] = 2;
        enemy[7] = x + 5;
        enemy[8] = 177;
        enemy[10] = 18;
        enemy[11] = 50;
        enemy[12] = 19;
        enemy[13] = 2;
        // Pairs of aim y and the expected loss from 100: the higher the aim, the bigger the hit,
        // for example y 130 costs 50 while y 100 misses.
        int[][] aims = {{170, 12}, {150, 25}, {130, 50}, {100, 0}};
        for (int[] aim : aims)
        {
            enemy[9] = 100;
            stats[4] = 0;
            stats[6] = aim[0];
            logic.updateState();
            // Slot 11 is reset after each update so that every shot starts from the same value.
            enemy[11] = 50;
            logic.updateShooting();
            assertEquals("aim y " + aim[0], 100 - aim[1], enemy[9]);
        }
        // the top band of a type 1 enemy lies left of its centre only
        enemy[7] = x - 5;
        // With the enemy moved 5 to the left of the crosshair, an aim of 130 no longer hits.
        stats[4] = 0;
        stats[6] = 130;
        logic.updateState();
        logic.updateShooting();
        assertEquals(100, enemy[9]);
        Phone.resume();
        Phone.leaveGame();
    }

    @Test
    public void nameTakesEightCharactersAndAnEmptyNameKeepsTheStoredOne() throws Exception
    {
        Phone.choose(1);
        GameCanvas game = Phone.game;
        byte[] stored = Phone.record(1);
        // Nine appends from empty stop at 8 characters, and the selection then sits at
        // charset.length.
        game.nameLength = 0;
        for (int i = 0; i < 9; i++)
            Phone.press(Phone.LEFT_SOFT);
        assertEquals(8, game.nameLength);
        assertEquals(game.charset.length, game.selection);
        // Saving an empty name leaves record 1 exactly as it was.
        game.nameLength = 0;
        Phone.press(Phone.SELECT);
        assertEquals(60, game.state);
        assertArrayEquals(stored, Phone.record(1));
    }

    @Test
    public void settingsKeepTimeAndLevelInRange() throws Exception
    {
        Phone.choose(0);
        GameCanvas game = Phone.game;
        // Time stays within 5..20: two LEFTs from 6 stop at 5, and two RIGHTs from 19 stop at 20.
        game.minutes = 6;
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(5, game.minutes);
        game.minutes = 19;
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(20, game.minutes);
        Phone.press(Phone.DOWN);
        // The level stays within 0..2 at both ends.
        game.difficulty = 2;
        Phone.press(Phone.RIGHT);
        assertEquals(2, game.difficulty);
        game.difficulty = 0;
        Phone.press(Phone.LEFT);
        assertEquals(0, game.difficulty);
        // A mid-range time is restored because later tests run on the same game.
        game.minutes = 10;
        Phone.press(Phone.RIGHT_SOFT);
    }
}
