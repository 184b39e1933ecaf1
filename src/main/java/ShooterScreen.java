/*
 * Runs a side-scrolling shooting scene on a strip 880 units wide that wraps around: enemy state
 * machines, the player's aim and weapons, the damage rules, the shop, and all drawing through MIDP
 * Graphics and the Nokia DirectGraphics mirror call. loadSprites must run before loadLevel and
 * startRound, because it creates the tile images that loadTileImages paints into and the cheats
 * array that the round setup reads. Each tick, updateState works out enemy visibility before
 * updateEnemies runs, because enemy choices read that pass's visibility level and clipped span.
 * The scroll and aim handlers move the player's position, updateShooting resolves shots through
 * fireWeapon and hitEnemy, and paint draws the current state. Enemies are rows of the static
 * objects table and the player is the playerStats array, and every method here reads and writes
 * both.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ShooterScreen
{
    /**
     * Owning canvas; this class writes its sound slots, progress frame, kill and death counters,
     * state code and shop selection.
     */
    GameCanvas game;
    Image[] backgroundTiles;
    Image[] sprites;
    public Image[] itemImages;
    public Image[] shopIcons;
    Image[] hudImages;
    Image digitImage;
    Image[] hitImages;
    /**
     * Fetched again on every paint and used only to draw sprites mirrored horizontally.
     */
    DirectGraphics directGraphics;
    /**
     * Vertical shift of the scene in paint: 104 minus the aim y when the aim is at or above 104,
     * otherwise 0.
     */
    int cameraOffsetY;
    private static Random random = new Random();
    /**
     * Three switches, all zero after loadSprites. Index 0 makes purchases free and sets the
     * balance to 16000 at round start. Index 1 stops every enemy hit from lowering health or
     * armor. Index 2 stops shots from using ammo.
     */
    byte[] cheats;
    /**
     * Set to 1 by fireWeapon and applyEnemyFire, and cleared at the end of every updateState.
     */
    private int actionLock;
    /**
     * One row of 25 ints per enemy slot. Columns used here: 0 behavior-table row, 1 active flag, 2
     * type 1..6, 3 target x, 4 placement group, 5 visibility 0/1/2, 6 sprite frame, 7 world x, 8
     * baseline y, 9 health, 10 action code, 11 action timer, 12 half-width, 13 hitbox row, 14 base
     * frame, 15 covering wall or pillar index, 16 aim-over flag, 17 and 18 visible span, 19 mirror
     * flag.
     */
    static int[][] objects;
    int objectCount;
    /**
     * Placement groups 0..5. loadLevel lays them out in reverse order, so slots 0-1 are group 5,
     * 2-3 group 4, 4-5 group 3, 6 group 2, 7 group 1 and 8 group 0. Several loops in paint and
     * fireWeapon rely on this slot order.
     */
    int[] groupStart;
    int[] groupSize;
    /**
     * 0 or 1, rolled once per level; 1 makes the middle groups get type 5 enemies in place of type
     * 3.
     */
    int levelVariant;
    /**
     * Set to the number of placed enemies by placeEnemies, lowered by one on each kill, and drawn
     * on the HUD.
     */
    int enemiesLeft;
    /**
     * Marker animation counter read by paint. Values 1..19 count up while a HUD icon blinks on odd
     * values. After that, 20 and 21 alternate while the marker at targetX is on screen, with blue
     * dots drawn on 21. 0 means off.
     */
    int flashTimer;
    /**
     * World x of that marker. updateShooting also uses it for the aim window, and drawFailScreen
     * for the outcome.
     */
    int targetX;
    private final int roundDuration = 170;
    public int defuseTimer;
    private int scrollSpeed;
    private int lastTick;
    /**
     * Acceleration counter for held input. Each scroll step raises it up to 4 and each aim step up
     * to 3, and updateState lowers it by one per tick while no key is held.
     */
    private int moveStreak;
    /**
     * Lowered by one on each scrollRight call, never below -6.
     */
    int recoil;
    /**
     * Raised by 2, up to 12, on each lowerWeapon call that does not hit the bottom clamp.
     */
    int aimHeight;
    /**
     * Upper limit on the scroll step, set per weapon: 8 for weapon 1, 6 for weapon 2, 10 for
     * weapon 3 and 12 for weapon 6.
     */
    int moveSpeed;
    /**
     * Signed distance from the last waypoint to the first, computed in loadRoutes; used as the gap
     * threshold where the waypoint list wraps.
     */
    private int wrapDistance;
    /**
     * Enemy damage by level row (levelIndex 0..2) and enemy type column (type minus 1). Column 4
     * also feeds the type 5 splash, and column 5 the type 6 melee strike.
     */
    private int[][] damageTable;
    /**
     * Player damage indexed by weapon number minus 1. hitEnemy shifts it right by 1 to 3 depending
     * on the height band hit; the melee weapon 6 uses entry 5 whole or halved.
     */
    private int[] weaponDamage;
    /**
     * Right shift applied to enemy damage for a roll of 0..9: shift 1 on one roll, 2 on six rolls,
     * 3 on three rolls, so most hits land at a quarter.
     */
    private byte[] damageShift;
    /**
     * Next-move table for an enemy whose firing action ends. The row comes from column 0 and the
     * column from a roll of 0..9. Value 1 means aim, 3 means fire again, and 9 means walk or
     * patrol.
     */
    private byte[][] behaviorTableA;
    /**
     * Same encoding as behaviorTableA, used when a walking or patrolling action ends.
     */
    private byte[][] behaviorTableB;
    int levelIndex;
    int[] playerStats;
    boolean isFiring;
    private int[][] shellEffects;
    /**
     * Hit-feedback animation read by paint. 1 and 2 show a hit image for one frame; 3, 4 and 5
     * step through three HUD frames and then return to 0.
     */
    private int feedbackState;
    /**
     * Result of one shot. Entry 0 is the count. Each later entry is 10 + slot for an enemy hit,
     * 100 when the shot stops at a pickup, a hazard or outside every wall opening, or 200 when it
     * stops outside every pillar gap.
     */
    int[] hitList;
    /**
     * Per hitbox row: half-width, then height. Standing frames use the row in column 13 and moving
     * frames use the next row, so every row an enemy starts on has a following row.
     */
    private byte[][] hitboxSizes;
    public byte[][] itemSpriteInfo;
    public int wallCount;
    public int pillarCount;
    /**
     * World-x spans of the openings through which groups 3 and 4 can be seen and shot; the shot is
     * blocked when the aim x is outside all of them.
     */
    public int[][] wallRanges;
    /**
     * Spans that reveal group 5 enemies; a shot reaches that group only when the aim x is inside
     * one of them.
     */
    public int[][] pillarRanges;
    /**
     * Left and right turn points for each group 1 enemy, indexed by slot minus groupStart[1];
     * patrolBase gives the matching baseline y.
     */
    public int[][] patrolRanges;
    public int[] patrolBase;
    public int pickupCount;
    public int hazardCount;
    /**
     * Filled by loadRoutes with one row per pickup: image id, world x and top y. Pickups are drawn
     * in front of the wall group and can stop a weapon 3 shot.
     */
    public int[][] pickups;
    /**
     * Same layout as pickups; hazards are drawn in front of the pillar group and can stop a weapon
     * 3 shot before it reaches groups 5 and beyond.
     */
    public int[][] hazards;
    /**
     * Scratch space for drawNumber: five decimal digits, most significant first.
     */
    int[] digitBuffer;
    int alertRange;
    int lookAheadRange;
    final int hitRadius;
    Image bannerImage;
    Image[] bannerImages;
    int[] waypointX;
    int[][] routeStarts;
    int[][] routeEnds;
    int[] routeCounts;
    /**
     * World x of the screen's left edge. The scroll methods keep it in 0..879 with steps of at
     * most 13.
     */
    int scrollX;
    int scrollAnchor;
    /**
     * Indices of the first and last waypoints inside the view window, which runs from 16 units
     * left of the screen to its right edge. scrollLeft and scrollRight keep them current.
     */
    int leftWaypoint;
    int rightWaypoint;
    /**
     * Values computed by findStartWaypoint and restored at the start of every round.
     */
    int initialLeftWaypoint;
    int initialRightWaypoint;
    int waypointCount;
    int[][] extraTable;
    /**
     * Cycles 0, 1, 2 on each drawMenu call.
     */
    byte blinkFrame;

    /**
     * Fills the fixed tables and the default level geometry. playerStats, objects and the images
     * are created later by loadLevel and loadSprites.
     */
    public ShooterScreen(GameCanvas game)
    {
        damageTable = new int[][]{{20, 25, 15, 20, 25, 20}, {80, 100, 60, 80, 60, 80}, {120, 160, 80, 100, 80, 100}};
        weaponDamage = new int[]{120, 400, 100, 200, 80, 320};
        damageShift = new byte[]{1, 2, 2, 2, 2, 2, 2, 3, 3, 3};
        behaviorTableA = new byte[][]{{1, 1, 1, 3, 3, 3, 3, 3, 3, 9}, {1, 9, 9, 9, 9, 9, 9, 9, 9, 3}, {1, 1, 1, 9, 9, 9, 9, 1, 3, 3}};
        behaviorTableB = new byte[][]{{1, 1, 1, 1, 3, 3, 3, 3, 3, 9}, {3, 3, 3, 1, 1, 1, 1, 1, 1, 9}, {1, 1, 1, 1, 9, 9, 3, 3, 3, 1}};
        hitboxSizes = (new byte[][]{{12, 19}, {22, 20}, {19, 29}, {32, 31}, {14, 19}, {22, 20}, {17, 28}, {28, 30}, {18, 29}, {27, 29}, {49, 43}, {32, 43}});
        itemSpriteInfo = (new byte[][]{{44, 42, 0, 0, 44, 42}, {46, 36, 1, 0, 44, 42}, {32, 36, 2, 0, 28, 36}, {23, 26, 1, 0, 21, 26}, {28, 27, 0, 0, 28, 27}, {28, 22, 1, 0, 26, 22}});
        wallCount = 2;
        pillarCount = 3;
        wallRanges = (new int[][]{{82, 397}, {620, 796}});
        pillarRanges = (new int[][]{{120, 200}, {249, 332}, {620, 745}});
        patrolRanges = (new int[][]{{420, 587}});
        patrolBase = (new int[]{87});
        // Defaults only; loadRoutes replaces both counts and their arrays from the level file, but
        // leaves the wall, pillar and patrol ranges alone.
        pickupCount = 5;
        hazardCount = 1;
        digitBuffer = new int[5];
        alertRange = 128;
        lookAheadRange = 128;
        hitRadius = 16;
        this.game = game;
    }

    /**
     * One simulation tick. Visibility runs first because updateEnemies reads the visibility level
     * and half-width it writes. The weapon cooldown then counts down to 0, which fireWeapon needs
     * before it can fire again.
     */
    public void updateState()
    {
        updateEnemyVisibility();
        updateEnemies();
        if(playerStats[4] > 0)
            playerStats[4]--;
        // The streak decays only while no key is held, so held input keeps the faster step sizes.
        if(moveStreak > 0 && !game.keyHeld)
            moveStreak--;
        actionLock = 0;
    }

    /**
     * Creates the image arrays and ten blank mutable 88x208 tiles, which loadTileImages later
     * paints scenery into. The cheats array is created here, so this must run before startRound or
     * startBonusRound read it.
     */
    public void loadSprites()
    {
        shopIcons = new Image[4];
        hudImages = new Image[10];
        sprites = new Image[24];
        hitImages = new Image[2];
        itemImages = new Image[6];
        backgroundTiles = new Image[10];
        for(int tile = 0; tile < 10; tile++)
            backgroundTiles[tile] = Image.createImage(88, 208);

        loadSpriteSheet();
        cheats = new byte[3];
    }

    /**
     * Starts a fresh round. The balance gains 1000, capped at 16000 or set to 16000 by cheat 0.
     * The player gets default weapon 3 with 20 ammo, no primary weapon, no armor, health 100 and a
     * centred aim, and then enemies are placed.
     */
    public void startRound()
    {
        scrollX = 0;
        leftWaypoint = initialLeftWaypoint;
        rightWaypoint = initialRightWaypoint;
        playerStats[0] += 1000;
        if(cheats[0] == 1)
            playerStats[0] = 16000;
        if(playerStats[0] > 16000)
            playerStats[0] = 16000;
        playerStats[2] = 3;
        playerStats[1] = 0;
        // The same speed toggleWeapon gives weapon 3.
        moveSpeed = 10;
        playerStats[3] = 0;
        playerStats[4] = 0;
        // With scrollX at 0, aim x 88 is screen centre; the scroll methods move both by the same
        // step, so the aim stays centred.
        playerStats[5] = 88;
        playerStats[6] = 104;
        playerStats[7] = 100;
        playerStats[8] = 20;
        playerStats[9] = 0;
        flashTimer = 0;
        defuseTimer = 0;
        placeEnemies();
    }

    /**
     * Like startRound, but the balance gains 2500 and the weapon, primary weapon, armor and ammo
     * are kept, so purchases carry over.
     */
    public void startBonusRound()
    {
        scrollX = 0;
        leftWaypoint = initialLeftWaypoint;
        rightWaypoint = initialRightWaypoint;
        playerStats[0] += 2500;
        if(cheats[0] == 1)
            playerStats[0] = 16000;
        if(playerStats[0] > 16000)
            playerStats[0] = 16000;
        playerStats[4] = 0;
        playerStats[5] = 88;
        playerStats[6] = 104;
        playerStats[7] = 100;
        flashTimer = 0;
        defuseTimer = 0;
        placeEnemies();
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart and is returned unchanged.
     */
    private static final int absValue(int value)
    {
        return value > 0 ? value : -value;
    }

    /**
     * Applies one enemy shot to the player's armor and health.
     */
    private void applyEnemyFire(int enemy)
    {
        actionLock = 1;
        int limit = 100;
        int count = 0;
        // The shot is aimed at the target x recorded when the enemy entered aim state 18. Within
        // 10 of it, the hit lands on a coin flip; otherwise it lands only on a 1-in-10 roll.
        if(absValue(signedDelta(playerStats[5], objects[enemy][3])) < 10)
        {
            int roll = randomInt(10);
            // Example: level 0, type 2 gives column 1, which is 25. A roll of 7 gives shift 3, so
            // 3 damage, then times 0 or 1.
            int damage = (damageTable[levelIndex][objects[enemy][2] - 1] >> damageShift[roll]) * randomInt(2);
            // With armor, the damage is quartered, and armor and health each lose that quartered
            // amount. For example, 12 becomes 3 off each. Armor that drops below 0 is reset to 0.
            if(playerStats[3] > 0)
            {
                damage >>= 2;
                if(cheats[1] == 0)
                    playerStats[3] -= damage;
            }
            if(playerStats[3] < 0)
                playerStats[3] = 0;
            if(cheats[1] == 0)
                playerStats[7] -= damage;
        } else
        if(randomInt(10) == 1)
        {
            int roll = randomInt(10);
            int damage = damageTable[levelIndex][objects[enemy][2] - 1] >> damageShift[roll];
            if(playerStats[3] > 0)
            {
                damage >>= 2;
                if(cheats[1] == 0)
                    playerStats[3] -= damage;
            }
            if(playerStats[3] < 0)
                playerStats[3] = 0;
            if(cheats[1] == 0)
                playerStats[7] -= damage;
        }
        // Reaching zero health also clears armor.
        if(playerStats[7] < 0)
        {
            playerStats[7] = 0;
            playerStats[3] = 0;
        }
    }

    /**
     * Per-enemy state machine. A living enemy picks a new action when its timer is 0; otherwise it
     * plays the current action and counts down. The choice depends on visibility: visible enemies
     * follow the behavior tables, hidden ones roll among approaching, aiming and wandering. Dead
     * enemies blink for their remaining timer and then become inactive.
     */
    private void updateEnemies()
    {
        for(int enemy = 0; enemy < objectCount; enemy++)
        {
            if(objects[enemy][1] <= 0)
                continue;
            if(objects[enemy][9] > 0)
            {
                // The choosing branch does not decrement the timer, so an action chosen with timer
                // 0 is replaced again on the next tick.
                if(objects[enemy][11] == 0)
                {
                    objects[enemy][19] = 0;
                    if(objects[enemy][5] > 0)
                    {
                        // Returns to the standing frame before the new action sets its own frames.
                        objects[enemy][6] = objects[enemy][14];
                        switch(objects[enemy][10])
                        {
                        case 0: // '\0'
                            // A fresh enemy starts walking for 2..12 ticks, while type 6 goes
                            // straight to chase state 28.
                            if(objects[enemy][2] != 6)
                            {
                                objects[enemy][10] = 13 + randomInt(2);
                                objects[enemy][11] = 2 + randomInt(6) * 2;
                            } else
                            {
                                objects[enemy][10] = 28;
                                objects[enemy][11] = 28;
                            }
                            break;

                        case 1: // '\001'
                        case 2: // '\002'
                        case 18: // '\022'
                            // From these states only fully visible enemies (level 2) start firing;
                            // partly visible ones walk for 12..19 ticks instead.
                            if(objects[enemy][5] == 2)
                            {
                                chooseEnemyAction(enemy);
                            } else
                            {
                                objects[enemy][10] = 13 + randomInt(2);
                                objects[enemy][11] = 12 + randomInt(8);
                            }
                            break;

                        case 3: // '\003'
                        case 4: // '\004'
                        case 5: // '\005'
                        case 6: // '\006'
                        {
                            int roll = randomInt(10);
                            byte move = behaviorTableA[objects[enemy][0]][roll];
                            if(move == 1)
                            {
                                objects[enemy][10] = 18;
                                // Addition binds before the shift, so this is (8 + r) << 1, giving
                                // 16..22 ticks. The aim target is the current aim x, which
                                // applyEnemyFire compares against later.
                                objects[enemy][11] = 8 + randomInt(4) << 1;
                                objects[enemy][3] = playerStats[5];
                            } else
                            if(move == 3)
                                switch(objects[enemy][2])
                                {
                                case 1: // '\001'
                                    objects[enemy][10] = 3;
                                    objects[enemy][11] = randomInt(5) << 1;
                                    break;

                                case 2: // '\002'
                                    objects[enemy][10] = 4;
                                    objects[enemy][11] = 20;
                                    break;

                                case 3: // '\003'
                                    objects[enemy][10] = 5;
                                    objects[enemy][11] = randomInt(5) * 3;
                                    break;

                                case 5: // '\005'
                                    objects[enemy][10] = 6;
                                    objects[enemy][11] = 20;
                                    break;

                                case 6: // '\006'
                                    objects[enemy][10] = 28;
                                    objects[enemy][11] = 28;
                                    break;

                                case 4: // '\004'
                                default:
                                    break;
                                }
                            else
                            if(enemy >= groupStart[1] && enemy < groupStart[1] + groupSize[1])
                            {
                                objects[enemy][10] = 20 + randomInt(2);
                                objects[enemy][11] = 6 + randomInt(8) * 2;
                            } else
                            {
                                objects[enemy][10] = 13 + randomInt(2);
                                objects[enemy][11] = 6 + randomInt(8) * 2;
                            }
                            break;
                        }

                        case 8: // '\b'
                            objects[enemy][10] = 28;
                            objects[enemy][11] = 28;
                            break;

                        case 13: // '\r'
                        case 14: // '\016'
                        case 20: // '\024'
                        case 21: // '\025'
                        {
                            int roll = randomInt(10);
                            byte move = behaviorTableB[objects[enemy][0]][roll];
                            // After a walk, an aim lasts only 8 ticks, and the walk that follows
                            // is 12..14 ticks, or 6..8 for patrol.
                            if(move == 1)
                            {
                                objects[enemy][10] = 18;
                                objects[enemy][11] = 8;
                                objects[enemy][3] = playerStats[5];
                            } else
                            if(move == 3)
                                chooseEnemyAction(enemy);
                            else
                            if(enemy >= groupStart[1] && enemy < groupStart[1] + groupSize[1])
                            {
                                objects[enemy][10] = 20 + randomInt(2);
                                objects[enemy][11] = 6 + randomInt(3);
                            } else
                            {
                                objects[enemy][10] = 13 + randomInt(2);
                                objects[enemy][11] = 12 + randomInt(3);
                            }
                            break;
                        }

                        case 7: // '\007'
                        case 9: // '\t'
                        case 10: // '\n'
                        case 11: // '\013'
                        case 12: // '\f'
                        case 15: // '\017'
                        case 16: // '\020'
                        case 17: // '\021'
                        case 19: // '\023'
                        default:
                            break;
                        }
                    } else
                    if(objects[enemy][2] != 6)
                    {
                        int roll = randomInt(3);
                        // The condition excludes only group 1's slot. On a roll of 0 the enemy
                        // walks toward the aim: action 13 lowers x and is chosen when the enemy is
                        // to the right of the aim.
                        if(roll == 0 && (enemy < groupStart[1] || enemy >= groupStart[0]))
                        {
                            if(signedDelta(playerStats[5], objects[enemy][7]) > 0)
                                objects[enemy][10] = 13;
                            else
                                objects[enemy][10] = 14;
                            objects[enemy][11] = 4 + randomInt(4);
                        } else
                        if(roll == 1)
                        {
                            // Hidden enemies can also aim, for 16..19 ticks, so they may fire once
                            // they become visible.
                            objects[enemy][10] = 18;
                            objects[enemy][11] = 16 + randomInt(4);
                            objects[enemy][3] = playerStats[5];
                        } else
                        if(enemy >= groupStart[1] && enemy < groupStart[1] + groupSize[1])
                        {
                            objects[enemy][10] = 20 + randomInt(2);
                            objects[enemy][11] = 6 + randomInt(5) * 2;
                        } else
                        {
                            objects[enemy][10] = 13 + randomInt(2);
                            objects[enemy][11] = 6 + randomInt(5) * 2;
                        }
                    } else
                    if(objects[enemy][10] == 0)
                    {
                        objects[enemy][10] = 28;
                        objects[enemy][11] = 28;
                    }
                } else
                {
                    // Plays the current action while the enemy is at least partly visible; the
                    // shared decrement follows the switch.
                    if(objects[enemy][5] != 0)
                    {
                        switch(objects[enemy][10])
                        {
                        case 3: // '\003'
                        {
                            objects[enemy][19] = 0;
                            // State 3 timers are even when set, so the odd values fire. A timer of
                            // 10 fires at 9, 7, 5, 3 and 1.
                            int sub = objects[enemy][11] % 2;
                            objects[enemy][12] = hitboxSizes[objects[enemy][13]][0];
                            if(sub == 1)
                            {
                                objects[enemy][6] = objects[enemy][14] + 1;
                                // The enemy's x jitters by -1, 0 or 1 on each shot.
                                objects[enemy][7] += random.nextInt() % 2;
                                game.soundSlots[1][0] = 1;
                                game.soundSlots[1][1] = 100;
                                applyEnemyFire(enemy);
                            } else
                            {
                                objects[enemy][6] = objects[enemy][14];
                            }
                            break;
                        }

                        case 4: // '\004'
                        {
                            objects[enemy][19] = 0;
                            // Fires only at timer values equal to 1 modulo 20. A timer of 20 fires
                            // once at 1; a timer of 21 fires at 21 and again at 1.
                            int sub = objects[enemy][11] % 20;
                            objects[enemy][12] = hitboxSizes[objects[enemy][13]][0];
                            if(sub == 1)
                            {
                                objects[enemy][6] = objects[enemy][14] + 1;
                                applyEnemyFire(enemy);
                                game.soundSlots[2][0] = 1;
                                game.soundSlots[2][1] = 100;
                            } else
                            if(sub == 2)
                                objects[enemy][6] = objects[enemy][14] + 1;
                            else
                                objects[enemy][6] = objects[enemy][14];
                            break;
                        }

                        case 5: // '\005'
                        {
                            objects[enemy][19] = 0;
                            // Fires at values equal to 1 modulo 3: a timer of 13 fires at 13, 10,
                            // 7, 4 and 1.
                            int sub = objects[enemy][11] % 3;
                            objects[enemy][12] = hitboxSizes[objects[enemy][13]][0];
                            if(sub == 1)
                            {
                                game.soundSlots[4][0] = 1;
                                game.soundSlots[4][1] = 100;
                                objects[enemy][6] = objects[enemy][14] + 1;
                                applyEnemyFire(enemy);
                            } else
                            {
                                objects[enemy][6] = objects[enemy][14];
                            }
                            break;
                        }

                        case 6: // '\006'
                        {
                            objects[enemy][19] = 0;
                            // In each 20-tick cycle, frame +1 shows at 4 and 3 and frame +4 at 2
                            // and 1; the blast happens at 2.
                            int sub = objects[enemy][11] % 20;
                            objects[enemy][12] = hitboxSizes[objects[enemy][13]][0];
                            if(sub == 4 || sub == 3)
                            {
                                objects[enemy][6] = objects[enemy][14] + 1;
                            } else
                            if(sub == 1 || sub == 2)
                            {
                                objects[enemy][6] = objects[enemy][14] + 4;
                                if(sub == 2)
                                {
                                    int dist = absValue(signedDelta(playerStats[5], objects[enemy][3]));
                                    // Takes the first free of the three shell slots for 3 frames
                                    // at the target x; setting slot to 4 ends the search. When all
                                    // slots are busy, no effect is shown, but the damage below
                                    // still applies.
                                    for(int slot = 0; slot < 3; slot++)
                                        if(shellEffects[slot][1] == 0)
                                        {
                                            shellEffects[slot][1] = 3;
                                            shellEffects[slot][0] = objects[enemy][3];
                                            slot = 4;
                                            game.soundSlots[3][0] = 1;
                                            game.soundSlots[3][1] = 150;
                                        }

                                    if(dist < 60)
                                    {
                                        // The shift is dist / 10 + 1. At level 0, column 4 is 25,
                                        // so a distance of 25 gives 25 >> 3 = 3. A distance of 60
                                        // or more does no damage.
                                        int damage = damageTable[levelIndex][4] >> dist / 10 + 1;
                                        if(playerStats[3] > 0)
                                        {
                                            damage >>= 2;
                                            if(cheats[1] == 0)
                                                playerStats[3] -= damage;
                                        }
                                        if(playerStats[3] < 0)
                                            playerStats[3] = 0;
                                        if(cheats[1] == 0)
                                            playerStats[7] -= damage;
                                    }
                                    if(playerStats[7] < 0)
                                    {
                                        playerStats[7] = 0;
                                        playerStats[3] = 0;
                                    }
                                }
                            } else
                            {
                                objects[enemy][6] = objects[enemy][14];
                            }
                            break;
                        }

                        case 8: // '\b'
                            objects[enemy][19] = 0;
                            objects[enemy][12] = hitboxSizes[objects[enemy][13]][0];
                            // A melee timer of 2 or 6 passes the value 1 once, so each melee
                            // action strikes once, and armor does not reduce it.
                            if(objects[enemy][11] % 6 == 1)
                            {
                                objects[enemy][6] = objects[enemy][14] + 1;
                                int roll = randomInt(10);
                                if(cheats[1] == 0)
                                    playerStats[7] -= damageTable[levelIndex][5] >> damageShift[roll];
                                if(playerStats[7] < 0)
                                {
                                    playerStats[7] = 0;
                                    playerStats[3] = 0;
                                }
                            } else
                            {
                                objects[enemy][6] = objects[enemy][14];
                            }
                            break;

                        case 13: // '\r'
                            // Walk frames alternate between base+2 and base+3 with timer parity
                            // and use the next hitbox row's half-width. Action 13 mirrors the
                            // sprite and moves left, 3 per tick for groups 4 and 5 and 4 for the
                            // others.
                            objects[enemy][6] = (objects[enemy][14] + 2 + objects[enemy][11] % 2);
                            objects[enemy][12] = hitboxSizes[objects[enemy][13] + 1][0];
                            objects[enemy][19] = 1;
                            if(objects[enemy][4] > 3)
                                objects[enemy][7] -= 3;
                            else
                                objects[enemy][7] -= 4;
                            break;

                        case 14: // '\016'
                            objects[enemy][6] = (objects[enemy][14] + 2 + objects[enemy][11] % 2);
                            objects[enemy][12] = hitboxSizes[objects[enemy][13] + 1][0];
                            objects[enemy][19] = 0;
                            if(objects[enemy][4] > 3)
                                objects[enemy][7] += 3;
                            else
                                objects[enemy][7] += 4;
                            break;

                        case 18: // '\022'
                            objects[enemy][6] = objects[enemy][14];
                            break;

                        // Patrol walks 4 per tick and turns around once it passes a bound of its
                        // patrol range.
                        case 20: // '\024'
                            objects[enemy][6] = (objects[enemy][14] + 2 + objects[enemy][11] % 2);
                            objects[enemy][12] = hitboxSizes[objects[enemy][13] + 1][0];
                            objects[enemy][19] = 1;
                            objects[enemy][7] -= 4;
                            if(objects[enemy][7] < patrolRanges[enemy - groupStart[1]][0])
                                objects[enemy][10] = 21;
                            break;

                        case 21: // '\025'
                            objects[enemy][6] = (objects[enemy][14] + 2 + objects[enemy][11] % 2);
                            objects[enemy][12] = hitboxSizes[objects[enemy][13] + 1][0];
                            objects[enemy][19] = 0;
                            objects[enemy][7] += 4;
                            if(objects[enemy][7] > patrolRanges[enemy - groupStart[1]][1])
                                objects[enemy][10] = 20;
                            break;

                        case 28: // '\034'
                            // Chases the aim x at 4 per tick. The timer increment cancels the
                            // shared decrement, so the chase lasts until the enemy is within 10,
                            // when melee state 8 starts with a timer of 2 or 6.
                            int delta = signedDelta(playerStats[5], objects[enemy][7]);
                            objects[enemy][19] = 0;
                            if(delta > -10 && delta < 10)
                            {
                                objects[enemy][6] = objects[enemy][14];
                                objects[enemy][12] = hitboxSizes[objects[enemy][13]][0];
                                objects[enemy][10] = 8;
                                objects[enemy][11] = 2 + (randomInt(2) << 2);
                            } else
                            if(delta < 0)
                            {
                                objects[enemy][7] += 4;
                                objects[enemy][11]++;
                                objects[enemy][6] = objects[enemy][14] + 2;
                                objects[enemy][12] = hitboxSizes[objects[enemy][13] + 1][0];
                            } else
                            {
                                objects[enemy][19] = 1;
                                objects[enemy][7] -= 4;
                                objects[enemy][11]++;
                                objects[enemy][6] = objects[enemy][14] + 2;
                                objects[enemy][12] = hitboxSizes[objects[enemy][13] + 1][0];
                            }
                            break;

                        case 7: // '\007'
                        case 9: // '\t'
                        case 10: // '\n'
                        case 11: // '\013'
                        case 12: // '\f'
                        case 15: // '\017'
                        case 16: // '\020'
                        case 17: // '\021'
                        case 19: // '\023'
                        default:
                            break;
                        }
                        // Shared countdown for every visible action, including the ones that do
                        // nothing.
                        objects[enemy][11]--;
                    } else
                    {
                        // A hidden enemy keeps moving on its current action with the moving
                        // half-width, but its frame is not updated.
                        objects[enemy][12] = hitboxSizes[objects[enemy][13] + 1][0];
                        if(objects[enemy][9] > 0)
                        {
                            switch(objects[enemy][10])
                            {
                            case 13: // '\r'
                                if(objects[enemy][4] > 3)
                                    objects[enemy][7] -= 3;
                                else
                                    objects[enemy][7] -= 4;
                                break;

                            case 14: // '\016'
                                if(objects[enemy][4] > 3)
                                    objects[enemy][7] += 3;
                                else
                                    objects[enemy][7] += 4;
                                break;

                            case 20: // '\024'
                                objects[enemy][7] -= 4;
                                if(objects[enemy][7] < patrolRanges[enemy - groupStart[1]][0])
                                    objects[enemy][10] = 21;
                                break;

                            case 21: // '\025'
                                objects[enemy][7] += 4;
                                if(objects[enemy][7] > patrolRanges[enemy - groupStart[1]][1])
                                    objects[enemy][10] = 20;
                                break;

                            case 28: // '\034'
                                int delta = signedDelta(playerStats[5], objects[enemy][7]);
                                // Reaching the aim while hidden switches to melee with a timer of
                                // 5, without changing frames.
                                if(delta > -10 && delta < 10)
                                {
                                    objects[enemy][10] = 8;
                                    objects[enemy][11] = 5 + (randomInt(2) >> 2);
                                } else
                                if(delta < 0)
                                {
                                    objects[enemy][7] += 4;
                                    objects[enemy][11]++;
                                } else
                                {
                                    objects[enemy][7] -= 4;
                                    objects[enemy][11]++;
                                }
                                break;

                            case 3: // '\003'
                            case 4: // '\004'
                            case 5: // '\005'
                            case 6: // '\006'
                            case 7: // '\007'
                            case 8: // '\b'
                            case 9: // '\t'
                            case 10: // '\n'
                            case 11: // '\013'
                            case 12: // '\f'
                            case 15: // '\017'
                            case 16: // '\020'
                            case 17: // '\021'
                            case 18: // '\022'
                            case 19: // '\023'
                            default:
                                break;
                            }
                            objects[enemy][11]--;
                        }
                    }
                    // Wraps x back onto the 880-unit strip after movement.
                    if(objects[enemy][7] > 880)
                        objects[enemy][7] -= 880;
                    if(objects[enemy][7] < 0)
                        objects[enemy][7] += 880;
                }
            } else
            if(objects[enemy][11] > 0)
            {
                // Kills set the timer to 6, so the body shows on the odd values 5, 3 and 1 and is
                // hidden on the even ones; once the timer reaches 0 the slot is deactivated.
                if(objects[enemy][11] % 2 == 1)
                    objects[enemy][5] = 1;
                else
                    objects[enemy][5] = 0;
                objects[enemy][11]--;
            } else
            {
                objects[enemy][1] = 0;
            }
        }

    }

    /**
     * Starts the firing action for the enemy's type, with a timer whose parity or remainder the
     * playback cases rely on. Type 1 gets (1 + r) << 1, which is 2..10; type 2 gets 1 or 21; type
     * 3 gets 1..13 in steps of 3; type 5 gets 4 or 24; type 6 switches to chase. Type 4 keeps its
     * current action.
     */
    private final void chooseEnemyAction(int enemy)
    {
        switch(objects[enemy][2])
        {
        case 1: // '\001'
            objects[enemy][10] = 3;
            objects[enemy][11] = 1 + randomInt(5) << 1;
            break;

        case 2: // '\002'
            objects[enemy][10] = 4;
            objects[enemy][11] = 1 + randomInt(4) / 3 * 20;
            break;

        case 3: // '\003'
            objects[enemy][10] = 5;
            objects[enemy][11] = 1 + randomInt(5) * 3;
            break;

        case 5: // '\005'
            objects[enemy][10] = 6;
            objects[enemy][11] = 4 + randomInt(4) / 3 * 20;
            break;

        case 6: // '\006'
            objects[enemy][10] = 28;
            objects[enemy][11] = 28;
            break;

        case 4: // '\004'
        default:
            break;
        }
    }

    /**
     * Recomputes, for every living enemy, how much of it shows and over which world span. Column 5
     * becomes 0 (hidden), 1 (partly shown) or 2 (fully shown), and columns 17 and 18 hold the span
     * that hitEnemy tests. Dead enemies are left hidden here for the blink logic in updateEnemies.
     */
    private void updateEnemyVisibility()
    {
        for(int enemy = 0; enemy < objectCount; enemy++)
        {
            objects[enemy][5] = 0;
            objects[enemy][16] = 0;
            if(objects[enemy][9] <= 0)
                continue;
            int delta = signedDelta(playerStats[5], objects[enemy][7]);
            // Skips enemies more than half a screen (88) plus their half-width from the aim x,
            // which sits at screen centre.
            if(delta < -(88 + objects[enemy][12]) || delta >= 88 + objects[enemy][12])
                continue;
            // Only left is wrapped into the strip; right is used as computed.
            int left = objects[enemy][7] - objects[enemy][12];
            if(left < 0)
                left += 880;
            int right = objects[enemy][7] + objects[enemy][12];
            if(left > 880)
                left -= 880;
            switch(objects[enemy][4])
            {
            case 0: // '\0'
            case 1: // '\001'
                objects[enemy][17] = left;
                objects[enemy][18] = right;
                objects[enemy][5] = 2;
                break;

            case 2: // '\002'
                objects[enemy][17] = left;
                objects[enemy][18] = right;
                objects[enemy][5] = 2;
                // Group 2 also flags when the aim x is within its half-width.
                if(delta > -objects[enemy][12] && delta < objects[enemy][12])
                    objects[enemy][16] = 1;
                break;

            case 3: // '\003'
            case 4: // '\004'
            {
                // enemies behind a wall are clipped to the wall opening they stand in
                for(int wall = 0; wall < wallCount; wall++)
                {
                    // Example with opening 82..397 and half-width 19: an enemy at x 90 spans
                    // 71..109, so the left edge is clipped to 82. 90 - 82 = 8 is not above 19 >> 1
                    // = 9, so it stays partly shown; at x 92 the gap is 10 and it counts as fully
                    // shown.
                    if(objects[enemy][7] + objects[enemy][12] >= wallRanges[wall][0] && objects[enemy][7] - objects[enemy][12] < wallRanges[wall][1])
                    {
                        objects[enemy][17] = left;
                        objects[enemy][18] = right;
                        if(signedDelta(wallRanges[wall][0], left) < 0 && signedDelta(wallRanges[wall][0], right) > 0)
                            objects[enemy][17] = wallRanges[wall][0];
                        else
                        if(signedDelta(wallRanges[wall][1], left) < 0 && signedDelta(wallRanges[wall][1], right) > 0)
                            objects[enemy][18] = wallRanges[wall][1];
                        objects[enemy][5] = 1;
                        if(signedDelta(objects[enemy][17], objects[enemy][7]) > objects[enemy][12] >> 1 && signedDelta(objects[enemy][18], objects[enemy][7]) < objects[enemy][12] >> 1)
                            objects[enemy][5] = 2;
                        if(signedDelta(objects[enemy][17], playerStats[5]) > 0 && signedDelta(objects[enemy][18], playerStats[5]) < 0)
                            objects[enemy][16] = 1;
                        else
                            objects[enemy][16] = 0;
                        // Records which opening clips the sprite so paint can use the same clip;
                        // setting wall to 100 keeps the first match.
                        objects[enemy][15] = wall;
                        wall = 100;
                    }
                }

                break;
            }

            // Same as the wall case, except both edges of one enemy can be clipped by the same
            // pillar span.
            case 5: // '\005'
            {
                for(int pillar = 0; pillar < pillarCount; pillar++)
                {
                    if(objects[enemy][7] + objects[enemy][12] >= pillarRanges[pillar][0] && objects[enemy][7] - objects[enemy][12] < pillarRanges[pillar][1])
                    {
                        objects[enemy][17] = left;
                        objects[enemy][18] = right;
                        if(signedDelta(pillarRanges[pillar][0], left) < 0 && signedDelta(pillarRanges[pillar][0], right) > 0)
                            objects[enemy][17] = pillarRanges[pillar][0];
                        if(signedDelta(pillarRanges[pillar][1], left) < 0 && signedDelta(pillarRanges[pillar][1], right) > 0)
                            objects[enemy][18] = pillarRanges[pillar][1];
                        objects[enemy][5] = 1;
                        if(signedDelta(objects[enemy][17], objects[enemy][7]) > objects[enemy][12] >> 1 && signedDelta(objects[enemy][18], objects[enemy][7]) < objects[enemy][12] >> 1)
                            objects[enemy][5] = 2;
                        objects[enemy][15] = pillar;
                        if(signedDelta(objects[enemy][17], playerStats[5]) > 0 && signedDelta(objects[enemy][18], playerStats[5]) < 0)
                            objects[enemy][16] = 1;
                        else
                            objects[enemy][16] = 0;
                        pillar = 100;
                    }
                }

                break;
            }
            }
        }

    }

    /**
     * Allocates the level state, lays out the six placement groups (nine slots in all), then loads
     * the routes and tiles. Along the way it advances game.animFrame (5, 15, 85 inside
     * loadTileImages, then 95) with an immediate repaint as a progress display.
     */
    public void loadLevel(int level)
    {
        levelIndex = level;
        collectGarbage();
        playerStats = new int[14];
        shellEffects = new int[3][3];
        hitList = new int[4];
        groupSize = new int[6];
        groupStart = new int[6];
        game.animFrame = 5;
        collectGarbage();
        game.repaintNow();
        // Each group starts where the previous one ends: group 5 at 0 with size 2, group 4 at 2,
        // group 3 at 4, group 2 at 6, group 1 at 7 and group 0 at 8, for objectCount 9.
        groupStart[5] = 0;
        groupSize[5] = 2;
        groupStart[4] = groupStart[5] + groupSize[5];
        groupSize[4] = 2;
        groupStart[3] = groupStart[4] + groupSize[4];
        groupSize[3] = 2;
        groupStart[2] = groupStart[3] + groupSize[3];
        groupSize[2] = 1;
        groupStart[1] = groupStart[2] + groupSize[2];
        groupSize[1] = 1;
        groupStart[0] = groupStart[1] + groupSize[1];
        groupSize[0] = 1;
        objectCount = groupStart[0] + groupSize[0];
        objects = new int[objectCount][25];
        collectGarbage();
        levelVariant = randomInt(2);
        loadRoutes("/6.png");
        collectGarbage();
        game.animFrame = 15;
        game.repaintNow();
        loadTileImages(14);
        collectGarbage();
        // Position 0 matches the scrollX of 0 that each round starts with.
        findStartWaypoint(0);
        game.animFrame = 95;
        game.repaintNow();
    }

    /**
     * Assigns enemy types by shuffling fixed pools into the slots, then initialises every slot
     * group by group.
     */
    public void placeEnemies()
    {
        int[] kinds = new int[5];
        kinds[0] = 2;
        kinds[1] = 1;
        kinds[2] = 2;
        kinds[3] = 1;
        int total = groupSize[5] + groupSize[4];
        for(int index = 0; index < total; index++)
        {
            // Picks one of the remaining pool entries and closes the gap, so each entry is used
            // once. Groups 5 and 4 share two type 2 and two type 1 enemies.
            int pick = randomInt(total - index);
            objects[index][2] = kinds[pick];
            for(int shift = pick; shift < total - index - 1; shift++)
                kinds[shift] = kinds[shift + 1];

        }

        // Groups 3, 2 and 1 share two type 1 enemies and two of type 3 (variant 0) or type 5
        // (variant 1).
        kinds[0] = 1;
        kinds[1] = levelVariant != 1 ? 3 : 5;
        kinds[2] = levelVariant != 1 ? 3 : 5;
        kinds[3] = 1;
        int total2 = groupSize[3] + groupSize[2] + groupSize[1];
        for(int index = 0; index < total2; index++)
        {
            int pick = randomInt(total2 - index);
            objects[index + groupStart[3]][2] = kinds[pick];
            for(int shift = pick; shift < total2 - index - 1; shift++)
                kinds[shift] = kinds[shift + 1];

        }

        objects[groupStart[0]][2] = 6;
        enemiesLeft = 0;
        // Each loop continues from where the previous one stopped, so slots are initialised in
        // order as groups 5 down to 0, and index ends equal to objectCount.
        int index;
        for(index = 0; index < groupSize[5]; index++)
            initEnemy(index, 5);

        for(; index < groupStart[4] + groupSize[4]; index++)
            initEnemy(index, 4);

        for(; index < groupStart[3] + groupSize[3]; index++)
            initEnemy(index, 3);

        for(; index < groupStart[2] + groupSize[2]; index++)
            initEnemy(index, 2);

        for(; index < groupStart[1] + groupSize[1]; index++)
            initEnemy(index, 1);

        for(; index < groupStart[0] + groupSize[0]; index++)
            initEnemy(index, 0);

        enemiesLeft = index;
    }

    /**
     * Resets one slot for its group: active, health 100 (150 for group 0), the base frame and
     * hitbox row for its type and group, a start position and baseline for its group, and action 0
     * with timer 0.
     */
    private void initEnemy(int index, int kind)
    {
        objects[index][1] = 1;
        objects[index][0] = randomInt(3);
        // Type 5 always uses behavior row 1.
        if(objects[index][2] == 5)
            objects[index][0] = 1;
        objects[index][3] = 0;
        objects[index][4] = kind;
        objects[index][5] = 0;
        objects[index][9] = 100;
        switch(kind)
        {
        case 0: // '\0'
            objects[index][9] = 150;
            objects[index][6] = 21;
            objects[index][13] = 10;
            break;

        case 1: // '\001'
            if(objects[index][2] == 5)
            {
                objects[index][6] = 16;
                objects[index][13] = 8;
            } else
            if(objects[index][2] == 1)
            {
                objects[index][6] = 4;
                objects[index][13] = 2;
            } else
            if(objects[index][2] == 3)
            {
                objects[index][6] = 12;
                objects[index][13] = 6;
            }
            break;

        case 2: // '\002'
        case 3: // '\003'
            if(objects[index][2] == 5)
            {
                objects[index][6] = 16;
                objects[index][13] = 8;
            } else
            if(objects[index][2] == 1)
            {
                objects[index][6] = 4;
                objects[index][13] = 2;
            } else
            if(objects[index][2] == 3)
            {
                objects[index][6] = 12;
                objects[index][13] = 6;
            }
            break;

        case 4: // '\004'
        case 5: // '\005'
            if(objects[index][2] == 2)
            {
                objects[index][6] = 8;
                objects[index][13] = 4;
            } else
            if(objects[index][2] == 1)
            {
                objects[index][6] = 0;
                objects[index][13] = 0;
            }
            break;
        }
        // The starting half-width comes from the standing hitbox row.
        objects[index][12] = hitboxSizes[objects[index][13]][0];
        switch(kind)
        {
        case 0: // '\0'
            objects[index][7] = 440 + randomInt(176);
            objects[index][8] = 210;
            break;

        case 1: // '\001'
            // A patroller starts strictly inside its range: with 420..587 the x is 421 + 0..165,
            // so 421..586.
            objects[index][7] = patrolRanges[index - groupStart[1]][0] + 1 + randomInt(patrolRanges[index - groupStart[1]][1] - patrolRanges[index - groupStart[1]][0] - 1);
            objects[index][8] = patrolBase[index - groupStart[1]];
            break;

        case 2: // '\002'
            objects[index][7] = 352 + randomInt(176);
            objects[index][8] = 177;
            break;

        case 3: // '\003'
            objects[index][7] = 352 + randomInt(176);
            objects[index][8] = 167;
            break;

        case 4: // '\004'
            objects[index][7] = 352 + randomInt(176);
            objects[index][8] = 151;
            break;

        case 5: // '\005'
            objects[index][7] = 352 + randomInt(176);
            objects[index][8] = 143;
            break;
        }
        // Action 0 with timer 0 makes the next updateEnemies choose the opening action.
        objects[index][10] = 0;
        objects[index][11] = 0;
        objects[index][14] = objects[index][6];
        objects[index][15] = 0;
        objects[index][16] = 0;
        objects[index][17] = 0;
        objects[index][18] = 0;
    }

    /**
     * Reads a packed image resource in which each record is a 16-bit big-endian length followed by
     * that many bytes, decoded with Image.createImage. Records are routed by position: 0-9 HUD,
     * 10-33 sprites, 34-35 hit flashes, 36-39 shop icons, 40 the digit strip, and 41 onward item
     * images. The record count comes from the first byte. Any exception is printed and ends
     * loading, so later images stay null.
     */
    public void loadSpriteSheet()
    {
        try
        {
            InputStream input = getClass().getResourceAsStream("/data.isi");
            byte count = (byte)(0xff & input.read() + 100);
            for(int index = 0; index < count; index++)
            {
                byte[] data = new byte[(short)((0xff & input.read()) << 8 | 0xff & input.read())];
                int pos = 0;
                while(pos < data.length) 
                    data[pos++] = (byte)input.read();
                if(index < 10)
                    hudImages[index] = Image.createImage(data, 0, data.length);
                else
                if(index < 34)
                    sprites[index - 10] = Image.createImage(data, 0, data.length);
                else
                if(index < 36)
                    hitImages[index - 34] = Image.createImage(data, 0, data.length);
                else
                if(index < 40)
                    shopIcons[index - 36] = Image.createImage(data, 0, data.length);
                else
                if(index < 41)
                    digitImage = Image.createImage(data, 0, data.length);
                else
                    itemImages[index - 41] = Image.createImage(data, 0, data.length);
            }
            input.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    // shortest signed distance from one position to another on the 880-wide wrapping strip
    private int signedDelta(int from, int to)
    {
        // Example: from 860 to 10, 850 is over 440, so the result is 10 - 860 + 880 = 30, a short
        // step right instead of 850 to the left.
        if(from - to > 440)
            return to - from + 880;
        if(from - to < -440)
            return to - from - 880;
        return to - from;
    }

    /**
     * Draws one frame. The world layers are drawn shifted by the camera offset, then the HUD
     * unshifted. The world is drawn back to front: sky, scenery tiles, enemy groups clipped to
     * their openings, hazards, pickups, effects, and the crosshair last.
     */
    public void paint(Graphics graphics)
    {
        graphics.setColor(129, 171, 219);
        graphics.fillRect(0, 0, 176, 208);
        // Aiming above 104 shifts the scene down; for example, an aim y of 60 gives an offset of
        // 44.
        cameraOffsetY = playerStats[6] <= 104 ? -playerStats[6] + 104 : 0;
        // A 1-pixel shake while firing any weapon except weapon 3.
        if(isFiring && playerStats[2] != 3)
            graphics.translate(0, cameraOffsetY + 1);
        else
            graphics.translate(0, cameraOffsetY);
        // Ten 88-wide tiles cover the 880 strip. For example, scrollX 130 draws tile 1 at x -42,
        // tile 2 at 46 and tile 3 at 134.
        int tileIndex = scrollX / 88;
        int tileX = -(scrollX % 88);
        for(; tileX < 176; tileX += 88)
        {
            graphics.drawImage(backgroundTiles[tileIndex], tileX, 0, 20);
            if(++tileIndex == 10)
                tileIndex = 0;
        }

        int scroll = scrollX;
        graphics.setClip(0, 0, 240, 255);
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Group 1, the patroller, is drawn first, so everything else covers it. Anchor 33 is
        // horizontal centre plus bottom, so column 8 is the feet line.
        for(int enemy = groupStart[1]; enemy < groupStart[1] + groupSize[1]; enemy++)
        {
            if(objects[enemy][5] <= 0)
                continue;
            if(objects[enemy][19] == 0)
                graphics.drawImage(sprites[objects[enemy][6]], signedDelta(scroll, objects[enemy][7]), objects[enemy][8], 33);
            else
                directGraphics.drawImage(sprites[objects[enemy][6]], signedDelta(scroll, objects[enemy][7]), objects[enemy][8], 33, DirectGraphics.FLIP_HORIZONTAL);
        }

        int enemy;
        for(enemy = groupStart[5]; enemy < groupStart[5] + groupSize[5]; enemy++)
        {
            if(objects[enemy][5] <= 0)
                continue;
            // Group 5 is clipped to the pillar span recorded in column 15 by
            // updateEnemyVisibility.
            graphics.setClip(signedDelta(scroll, pillarRanges[objects[enemy][15]][0]), 0, pillarRanges[objects[enemy][15]][1] - pillarRanges[objects[enemy][15]][0], 208);
            if(objects[enemy][19] == 0)
                graphics.drawImage(sprites[objects[enemy][6]], signedDelta(scroll, objects[enemy][7]), objects[enemy][8], 33);
            else
                directGraphics.drawImage(sprites[objects[enemy][6]], signedDelta(scroll, objects[enemy][7]), objects[enemy][8], 33, DirectGraphics.FLIP_HORIZONTAL);
        }

        for(int hz = 0; hz < hazardCount; hz++)
        {
            byte width = itemSpriteInfo[hazards[hz][0]][0];
            int hzX = signedDelta(scroll, hazards[hz][1]);
            // Culled once its whole width is off either screen edge.
            if(hzX < -width || hzX >= 176)
                continue;
            graphics.setClip(hzX, hazards[hz][2], width, 60);
            graphics.drawImage(itemImages[hazards[hz][0]], hzX, hazards[hz][2], 20);
        }

        // Continues from slot 2 through the group 4 and 3 slots, each clipped to its wall opening.
        for(; enemy < objectCount && objects[enemy][4] > 2; enemy++)
        {
            if(objects[enemy][5] <= 0)
                continue;
            graphics.setClip(signedDelta(scroll, wallRanges[objects[enemy][15]][0]), 0, wallRanges[objects[enemy][15]][1] - wallRanges[objects[enemy][15]][0], 208);
            if(objects[enemy][19] == 0)
                graphics.drawImage(sprites[objects[enemy][6]], signedDelta(scroll, objects[enemy][7]), objects[enemy][8], 33);
            else
                directGraphics.drawImage(sprites[objects[enemy][6]], signedDelta(scroll, objects[enemy][7]), objects[enemy][8], 33, DirectGraphics.FLIP_HORIZONTAL);
        }

        for(int pk = 0; pk < pickupCount; pk++)
        {
            byte width = itemSpriteInfo[pickups[pk][0]][0];
            int pkX = signedDelta(scroll, pickups[pk][1]);
            if(pkX < -width || pkX >= 176)
                continue;
            graphics.setClip(pkX, pickups[pk][2], width, 60);
            graphics.drawImage(itemImages[pickups[pk][0]], pkX, pickups[pk][2], 20);
        }

        // Group 2 is drawn unclipped, in front of the pickups.
        graphics.setClip(0, 0, 176, 208);
        for(; enemy < groupStart[2] + groupSize[2]; enemy++)
        {
            if(objects[enemy][5] <= 0)
                continue;
            if(objects[enemy][19] == 0)
                graphics.drawImage(sprites[objects[enemy][6]], signedDelta(scroll, objects[enemy][7]), objects[enemy][8], 33);
            else
                directGraphics.drawImage(sprites[objects[enemy][6]], signedDelta(scroll, objects[enemy][7]), objects[enemy][8], 33, DirectGraphics.FLIP_HORIZONTAL);
        }

        if(feedbackState > 2)
        {
            // States 3, 4 and 5 show HUD frames 3, 2 and 1, then reset at 6; states 1 and 2 show
            // one hit flash and clear.
            graphics.drawImage(hudImages[6 - feedbackState], 64, playerStats[6], 3);
            feedbackState++;
            if(feedbackState == 6)
                feedbackState = 0;
        } else
        if(feedbackState > 0)
        {
            graphics.drawImage(hitImages[-1 + feedbackState], 88, playerStats[6], 3);
            feedbackState = 0;
        }
        if(flashTimer > 0)
        {
            // The 20/21 alternation only runs while the marker is within the screen test.
            int flashX = signedDelta(scroll, targetX);
            if(flashX > -20 && flashX < 176)
            {
                graphics.drawImage(hudImages[0], flashX, 170, 20);
                if(flashTimer == 20)
                    flashTimer++;
                else
                if(flashTimer == 21)
                {
                    graphics.setColor(0, 0, 255);
                    graphics.fillRect(flashX + 6, 177, 3, 3);
                    graphics.fillRect(flashX + 12, 177, 3, 3);
                    flashTimer--;
                }
            }
        }
        // Each active shell shows three frames, HUD images 1, 2 and 3, as its counter falls from 3
        // to 0.
        for(int sh = 0; sh < 3; sh++)
        {
            int shellX = signedDelta(scroll, shellEffects[sh][0]);
            if(shellEffects[sh][1] > 0)
            {
                if(shellX > -5 && shellX < 176)
                    graphics.drawImage(hudImages[4 - shellEffects[sh][1]], shellX, 185, 1 | 0x10);
                shellEffects[sh][1]--;
            }
        }

        // Group 0 is drawn last, in front of the scenery and effects.
        for(int enemyIdx = groupStart[0]; enemyIdx < objectCount; enemyIdx++)
        {
            if(objects[enemyIdx][5] <= 0)
                continue;
            if(objects[enemyIdx][19] == 0)
                graphics.drawImage(sprites[objects[enemyIdx][6]], signedDelta(scroll, objects[enemyIdx][7]), objects[enemyIdx][8], 33);
            else
                directGraphics.drawImage(sprites[objects[enemyIdx][6]], signedDelta(scroll, objects[enemyIdx][7]), objects[enemyIdx][8], 33, DirectGraphics.FLIP_HORIZONTAL);
        }

        // While firing, the cross is drawn spread out and 2 pixels higher.
        if(isFiring)
        {
            graphics.setColor(0xff0000);
            graphics.drawLine(88, playerStats[6] - 2 - 6, 88, playerStats[6] - 2 - 3);
            graphics.drawLine(88, playerStats[6] - 2 + 3, 88, playerStats[6] - 2 + 6);
            graphics.drawLine(82, playerStats[6] - 2, 85, playerStats[6] - 2);
            graphics.drawLine(91, playerStats[6] - 2, 94, playerStats[6] - 2);
        } else
        {
            graphics.setColor(0xff0000);
            graphics.drawLine(88, playerStats[6] - 5, 88, playerStats[6] - 2);
            graphics.drawLine(88, playerStats[6] + 2, 88, playerStats[6] + 5);
            graphics.drawLine(83, playerStats[6], 86, playerStats[6]);
            graphics.drawLine(90, playerStats[6], 93, playerStats[6]);
        }
        // Undoes the camera shift so the HUD stays fixed.
        graphics.translate(0, -cameraOffsetY);
        graphics.setClip(0, 0, 176, 208);
        if(flashTimer > 0 && flashTimer < 20)
        {
            if(flashTimer % 2 == 1)
                graphics.drawImage(hudImages[0], 110, 25, 20);
            flashTimer++;
        }
        int bob;
        // Aiming below 104 lowers the weapon sprite by half the excess; for example, an aim y of
        // 140 gives 18.
        if(playerStats[6] > 104)
            bob = playerStats[6] - 104 >> 1;
        else
            bob = 0;
        switch(playerStats[2])
        {
        case 1: // '\001'
            // The muzzle image is drawn at the weapon image's top-left corner for one frame;
            // clearing isFiring here ends the flash and also the hit scan in fireWeapon.
            if(isFiring)
            {
                graphics.drawImage(hudImages[5], 180, 208 + bob, 8 | 0x20);
                graphics.drawImage(hudImages[7], 180 - hudImages[5].getWidth(), 208 - hudImages[5].getHeight() + bob, 8 | 0x20);
                isFiring = false;
            } else
            {
                graphics.drawImage(hudImages[5], 179, 208 + bob, 8 | 0x20);
            }
            break;

        case 2: // '\002'
            // Weapon 2's cooldown starts at 15, so the values 14 down to 11 step the weapon image
            // through a recoil path; isFiring clears at 11 or 9.
            if(playerStats[4] == 14)
            {
                graphics.drawImage(hudImages[6], 198, 208 + bob, 8 | 0x20);
                graphics.drawImage(hudImages[7], 196 - hudImages[6].getWidth(), 208 - hudImages[6].getHeight() + bob, 8 | 0x20);
            } else
            if(playerStats[4] == 13)
                graphics.drawImage(hudImages[6], 200, 207 + bob, 8 | 0x20);
            else
            if(playerStats[4] == 12)
                graphics.drawImage(hudImages[6], 195, 205 + bob, 8 | 0x20);
            else
            if(playerStats[4] == 11)
            {
                isFiring = false;
                graphics.drawImage(hudImages[6], 196, 206 + bob, 8 | 0x20);
            } else
            {
                if(playerStats[4] == 9)
                    isFiring = false;
                graphics.drawImage(hudImages[6], 196, 208 + bob, 8 | 0x20);
            }
            break;

        case 3: // '\003'
            if(isFiring)
            {
                graphics.drawImage(hudImages[8], 178, 210 + bob, 8 | 0x20);
                graphics.drawImage(hudImages[7], 176 - hudImages[8].getWidth(), 208 - hudImages[8].getHeight() + bob, 8 | 0x20);
                isFiring = false;
            } else
            {
                graphics.drawImage(hudImages[8], 176, 208 + bob, 8 | 0x20);
            }
            break;

        case 6: // '\006'
            // Melee cooldown values 4 and 3 position the swing; otherwise the resting x 105 is
            // used.
            if(playerStats[4] == 4)
                graphics.drawImage(hudImages[9], 85, 250 + bob, 4 | 0x20);
            else
            if(playerStats[4] == 3)
                graphics.drawImage(hudImages[9], 89, 250 + bob, 4 | 0x20);
            else
                graphics.drawImage(hudImages[9], 105, 250 + bob, 4 | 0x20);
            break;

        case 4: // '\004'
        case 5: // '\005'
        default:
            break;
        }
        if(defuseTimer > 0)
        {
            graphics.setColor(0xfedf6a);
            graphics.drawRect(36, 70, 102, 6);
            // The fill is 1 + defuseTimer * 2 wide. At 50 it is 101, filling the 102-wide frame.
            graphics.fillRect(38, 72, 1 + (defuseTimer * 100) / 50, 3);
        }
        // HUD numbers are right-aligned at each x: health, armor, the current weapon's ammo
        // (weapon 3's own count or the primary's), and enemies left.
        drawNumber(graphics, playerStats[7], 33, 10);
        drawNumber(graphics, playerStats[3], 66, 10);
        if(playerStats[2] == 3)
            drawNumber(graphics, playerStats[8], 93, 10);
        else
        if(playerStats[2] > 0 && playerStats[2] < 6)
            drawNumber(graphics, playerStats[9], 93, 10);
        drawNumber(graphics, enemiesLeft, 127, 10);
        // One HUD image holds the icons; each clip window and offset shows one of them.
        graphics.setClip(1, 4, 12, 12);
        graphics.drawImage(hudImages[4], -17, 1, 20);
        graphics.setClip(34, 4, 12, 12);
        graphics.drawImage(hudImages[4], 4, 1, 20);
        graphics.setClip(67, 4, 5, 12);
        graphics.drawImage(hudImages[4], 25, 1, 20);
        graphics.setClip(100, 1, 18, 18);
        graphics.drawImage(hudImages[4], 100, 1, 20);
    }

    // digits come from one vertical strip image, picked by clipping and offsetting it
    public void drawNumber(Graphics graphics, int value, int x, int y)
    {
        // Example: 207 fills digits 0, 0, 2, 0, 7. lead becomes 2, the clip is 24 wide ending at
        // x, and 7, 0, 2 are drawn right to left.
        digitBuffer[4] = value % 10;
        digitBuffer[3] = (value / 10) % 10;
        digitBuffer[2] = (value / 100) % 10;
        digitBuffer[1] = (value / 1000) % 10;
        digitBuffer[0] = (value / 10000) % 10;
        if(value != 0)
        {
            int lead;
            for(lead = 0; digitBuffer[lead] == 0; lead++);
            graphics.setClip(x - ((5 - lead) << 3), y, (5 - lead) << 3, 5);
            int cursorX = x;
            for(int digit = 4; digit >= lead; digit--)
                if(digitBuffer[digit] == 1)
                {
                    cursorX -= 4;
                    graphics.drawImage(digitImage, cursorX, y - digitBuffer[digit] * 5, 20);
                } else
                {
                    cursorX -= 8;
                    graphics.drawImage(digitImage, cursorX, y - digitBuffer[digit] * 5, 20);
                }

            return;
        } else
        {
            // Zero has no leading nonzero digit, so the first glyph is drawn alone.
            graphics.setClip(x - 8, y, 8, 5);
            graphics.drawImage(digitImage, x - 8, y, 20);
            return;
        }
    }

    /**
     * While the flash marker is live and the aim is over it (0..20 right of targetX, y 170..184),
     * defuseTimer starts. From then on it only grows here and every call returns before firing.
     */
    public void updateShooting()
    {
        // The distance from the marker to the aim x.
        int gap = signedDelta(targetX, playerStats[5]);
        if(flashTimer > 0 && gap >= 0 && gap < 21 && playerStats[6] >= 170 && playerStats[6] < 185 && defuseTimer == 0)
            defuseTimer = 1;
        if(defuseTimer > 0)
        {
            defuseTimer++;
            return;
        }
        fireWeapon();
        // Feedback is shown only when the first entry is an enemy hit (10 + slot, which is below
        // 100); weapon 4 uses the three-frame animation.
        if(hitList[0] > 0 && hitList[1] < 100)
            if(playerStats[2] == 4)
                feedbackState = 3;
            else
                feedbackState = 2;
        // Cleared after every shot, because fireWeapon and hitEnemy count from entry 0 starting at
        // 0.
        for(int slot = 0; slot < 4; slot++)
            hitList[slot] = 0;

    }

    /**
     * Starts a shot when the cooldown is 0, then scans the enemy slots from front to back. Walls
     * and pillars block the scan unless the aim x is inside an opening, and pickups and hazards
     * block weapon 3. The scan stops once playerStats[13] entries are recorded, so weapon 3 hits
     * one target and weapons 2 and 4 up to three.
     */
    private final void fireWeapon()
    {
        actionLock = 1;
        // A nonzero cooldown skips the trigger, but the scan below still runs while isFiring is
        // left set.
        if(playerStats[4] == 0)
            switch(playerStats[2])
            {
            // Weapon 1: cooldown 2, up to 2 entries per shot, using primary ammo.
            case 1: // '\001'
                if(playerStats[9] > 0)
                {
                    if(cheats[2] == 0)
                        playerStats[9]--;
                    playerStats[4] = 2;
                    playerStats[13] = 2;
                    isFiring = true;
                    feedbackState = 1;
                    game.soundSlots[1][0] = 1;
                    game.soundSlots[1][1] = 150;
                }
                break;

            // Weapon 2: cooldown 15, up to 3 entries, using primary ammo.
            case 2: // '\002'
                if(playerStats[9] > 0)
                {
                    if(cheats[2] == 0)
                        playerStats[9]--;
                    playerStats[4] = 15;
                    isFiring = true;
                    feedbackState = 1;
                    playerStats[13] = 3;
                    game.soundSlots[2][0] = 1;
                    game.soundSlots[2][1] = 150;
                }
                break;

            // Weapon 3 uses its own ammo count: cooldown 3, one entry per shot.
            case 3: // '\003'
                if(playerStats[8] > 0)
                {
                    if(cheats[2] == 0)
                        playerStats[8]--;
                    playerStats[4] = 3;
                    playerStats[13] = 1;
                    feedbackState = 1;
                    isFiring = true;
                    game.soundSlots[4][0] = 1;
                    game.soundSlots[4][1] = 150;
                }
                break;

            case 4: // '\004'
                if(playerStats[9] > 0)
                {
                    if(cheats[2] == 0)
                        playerStats[9]--;
                    playerStats[4] = 20;
                    playerStats[13] = 3;
                    feedbackState = 3;
                    isFiring = true;
                    game.soundSlots[3][0] = 1;
                    game.soundSlots[3][1] = 150;
                }
                break;

            // The melee weapon hits only group 0 enemies within 40 horizontally while the aim y is
            // below 100. An aim y of 149..159 deals the full 320, and anything else deals 160.
            case 6: // '\006'
                playerStats[4] = 4;
                for(int i = groupStart[0]; i < groupStart[0] + groupSize[0]; i++)
                {
                    if(objects[i][9] <= 0 || absValue(signedDelta(playerStats[5], objects[i][7])) >= 40 || playerStats[6] <= 100)
                        continue;
                    if(playerStats[6] > 148 && playerStats[6] < 160)
                        objects[i][9] -= weaponDamage[5];
                    else
                        objects[i][9] -= weaponDamage[5] >> 1;
                    if(objects[i][9] <= 0)
                    {
                        // Timer 6 starts the death blink in updateEnemies; a kill also adds 300 to
                        // the balance, capped at 16000.
                        objects[i][11] = 6;
                        objects[i][9] = 0;
                        game.killCount++;
                        enemiesLeft--;
                        playerStats[0] += 300;
                        if(playerStats[0] > 16000)
                            playerStats[0] = 16000;
                    }
                }

                return;

            case 5: // '\005'
            default:
                break;
            }
        if(!isFiring)
            return;
        int index;
        // Starts at the last slot and walks down through groups 0, 1 and 2, which all have a group
        // number below 3.
        for(index = groupStart[0] + groupSize[0] - 1; objects[index][4] < 3; index--)
        {
            if(objects[index][5] > 0 && hitList[0] < playerStats[13])
                hitEnemy(index);
            if(hitList[0] == playerStats[13])
                return;
        }

        // Pickups stop the shot only for weapon 3. The hit box is the pickup's position plus its
        // itemSpriteInfo offsets (columns 2, 3) and size (columns 4, 5), and both comparisons are
        // strict.
        for(int pk = 0; pk < pickupCount; pk++)
        {
            int top = pickups[pk][2] + itemSpriteInfo[pickups[pk][0]][3];
            if(playerStats[6] <= top || playerStats[6] >= top + itemSpriteInfo[pickups[pk][0]][5])
                continue;
            int left = pickups[pk][1] + itemSpriteInfo[pickups[pk][0]][2];
            if(playerStats[5] > left && playerStats[5] < left + itemSpriteInfo[pickups[pk][0]][4] && playerStats[2] == 3)
            {
                hitList[0]++;
                hitList[hitList[0]] = 100;
                return;
            }
        }

        // Pushes a blocking entry, then removes it if the aim x is inside a wall opening. If the
        // entry survives, the wall stops the shot before groups 4 and 3.
        hitList[0]++;
        hitList[hitList[0]] = 100;
        for(int wall = 0; wall < wallCount; wall++)
            if(playerStats[5] > wallRanges[wall][0] && playerStats[5] < wallRanges[wall][1])
            {
                hitList[hitList[0]] = 0;
                hitList[0]--;
                wall = 100;
            }

        if(hitList[hitList[0]] == 100)
            return;
        // Groups 4 and 3 are reachable only through an opening; hitEnemy also requires the aim to
        // be inside the clipped span.
        for(; index >= 0 && objects[index][4] < 5; index--)
        {
            if(objects[index][5] > 0 && hitList[0] < playerStats[13])
                hitEnemy(index);
            if(hitList[0] == playerStats[13])
                return;
        }

        for(int pk = 0; pk < hazardCount; pk++)
        {
            int top = hazards[pk][2] + itemSpriteInfo[hazards[pk][0]][3];
            if(playerStats[6] <= top || playerStats[6] >= top + itemSpriteInfo[hazards[pk][0]][5])
                continue;
            int left = hazards[pk][1] + itemSpriteInfo[hazards[pk][0]][2];
            if(playerStats[5] > left && playerStats[5] < left + itemSpriteInfo[hazards[pk][0]][4] && playerStats[2] == 3)
            {
                hitList[0]++;
                hitList[hitList[0]] = 100;
                return;
            }
        }

        // The same blocking test with entry 200 for the pillar gaps, which guard group 5.
        hitList[0]++;
        hitList[hitList[0]] = 200;
        for(int pillar = 0; pillar < pillarCount; pillar++)
            if(playerStats[5] > pillarRanges[pillar][0] && playerStats[5] < pillarRanges[pillar][1])
            {
                hitList[hitList[0]] = 0;
                hitList[0]--;
                pillar = 100;
            }

        if(hitList[hitList[0]] == 200)
            return;
        for(; index >= 0; index--)
        {
            if(objects[index][5] > 0 && hitList[0] < playerStats[13])
                hitEnemy(index);
            if(hitList[0] == playerStats[13])
                return;
        }

    }

    /**
     * Hits only when the aim is strictly inside the enemy's visible span and its height d =
     * baseline y minus aim y is at least 0 and below 2h + 2, where h is the hitbox row's height.
     * Example for h = 29 with weapon 3 (base 100): d 0..13 deals 12, d 14..35 deals 25, and d
     * 36..59 deals 50 only inside the horizontal window.
     */
    private void hitEnemy(int index)
    {
        if(objects[index][9] > 0 && signedDelta(objects[index][17], playerStats[5]) > 0 && signedDelta(objects[index][18], playerStats[5]) < 0 && objects[index][8] - playerStats[6] >= 0 && objects[index][8] - playerStats[6] - (hitboxSizes[objects[index][13]][1] << 1) - 2 < 0)
        {
            // Aim x minus enemy x; negative means the aim is left of centre.
            int delta = signedDelta(objects[index][7], playerStats[5]);
            if(objects[index][8] - playerStats[6] - (hitboxSizes[objects[index][13]][1] >> 1) < 0)
            {
                hitList[0]++;
                hitList[hitList[0]] = 10 + index;
                objects[index][9] -= weaponDamage[playerStats[2] - 1] >> 3;
                feedbackState = 2;
            } else
            if(objects[index][8] - playerStats[6] - hitboxSizes[objects[index][13]][1] - (hitboxSizes[objects[index][13]][1] >> 2) < 0)
            {
                hitList[0]++;
                hitList[hitList[0]] = 10 + index;
                objects[index][9] -= weaponDamage[playerStats[2] - 1] >> 2;
                feedbackState = 2;
            } else
            if(objects[index][8] - playerStats[6] - (hitboxSizes[objects[index][13]][1] << 1) - 2 < 0)
            {
                // In the top band, the window depends on the action. Walking left (13) takes half
                // the half-width to the left and a quarter to the right, and walking right (14) is
                // the mirror image. Types 6 and 3 take half on each side, and other enemies take
                // only the left side, up to the half-width less 2.
                if(objects[index][10] == 13)
                {
                    if(delta > -(objects[index][12] >> 1) && delta < objects[index][12] >> 2)
                    {
                        hitList[0]++;
                        hitList[hitList[0]] = 10 + index;
                        objects[index][9] -= weaponDamage[playerStats[2] - 1] >> 1;
                        feedbackState = 2;
                    }
                } else
                if(objects[index][10] == 14)
                {
                    if(delta > -(objects[index][12] >> 2) && delta < objects[index][12] >> 1)
                    {
                        hitList[0]++;
                        hitList[hitList[0]] = 10 + index;
                        objects[index][9] -= weaponDamage[playerStats[2] - 1] >> 1;
                        feedbackState = 2;
                    }
                } else
                if(objects[index][2] == 6 || objects[index][2] == 3)
                {
                    if(delta > -(objects[index][12] >> 1) && delta < objects[index][12] >> 1)
                    {
                        hitList[0]++;
                        hitList[hitList[0]] = 10 + index;
                        objects[index][9] -= weaponDamage[playerStats[2] - 1] >> 1;
                        feedbackState = 2;
                    }
                } else
                if(delta > -(objects[index][12] - 2) && delta < 0)
                {
                    hitList[0]++;
                    hitList[hitList[0]] = 10 + index;
                    objects[index][9] -= weaponDamage[playerStats[2] - 1] >> 1;
                    feedbackState = 2;
                }
            }
            // Runs whenever a living enemy passes the outer tests, so a hit that takes health to 0
            // or below starts the blink with timer 6, counts the kill and pays 300.
            if(objects[index][9] <= 0)
            {
                objects[index][11] = 6;
                game.killCount++;
                enemiesLeft--;
                playerStats[0] += 300;
                if(playerStats[0] > 16000)
                    playerStats[0] = 16000;
            }
        }
    }

    /**
     * Buys a shop item when the balance covers it; cheat 0 waives the charge. Items 0 and 1
     * replace the primary weapon, equip it at once and reset its ammo. Item 2 sets armor to 100,
     * item 3 adds weapon 3 ammo, and item 4 adds primary ammo.
     */
    public void buyItem(int item)
    {
        switch(item)
        {
        default:
            break;

        case 1: // '\001'
            if(playerStats[0] >= 4000)
            {
                if(cheats[0] == 0)
                    playerStats[0] -= 4000;
                playerStats[1] = 2;
                playerStats[9] = 10;
                playerStats[2] = 2;
                moveSpeed = 6;
                game.selection = 4;
            }
            break;

        case 0: // '\0'
            if(playerStats[0] >= 3000)
            {
                if(cheats[0] == 0)
                    playerStats[0] -= 3000;
                playerStats[1] = 1;
                playerStats[9] = 30;
                playerStats[2] = 1;
                moveSpeed = 8;
                game.selection = 4;
            }
            break;

        case 2: // '\002'
            if(playerStats[0] >= 1000)
            {
                if(cheats[0] == 0)
                    playerStats[0] -= 1000;
                playerStats[3] = 100;
            }
            break;

        case 3: // '\003'
            // Adds 20 only while the count is below 60, then clamps it: 50 becomes 70, which is
            // clamped to 60.
            if(playerStats[8] < 60 && playerStats[0] >= 40)
            {
                playerStats[8] += 20;
                if(cheats[0] == 0)
                    playerStats[0] -= 40;
                if(playerStats[8] > 60)
                    playerStats[8] = 60;
                game.selection = 3;
            }
            break;

        case 4: // '\004'
            // Primary ammo depends on the owned weapon: weapon 1 gets +30 up to 120 for 60, and
            // weapon 2 gets +10 up to 40 for 80. Owning nothing buys nothing.
            if(playerStats[1] == 1)
            {
                if(playerStats[9] < 120 && playerStats[0] >= 60)
                {
                    playerStats[9] += 30;
                    if(cheats[0] == 0)
                        playerStats[0] -= 60;
                    if(playerStats[9] > 120)
                        playerStats[9] = 120;
                    game.selection = 4;
                }
            } else
            if(playerStats[1] == 2 && playerStats[9] < 40 && playerStats[0] >= 80)
            {
                playerStats[9] += 10;
                if(cheats[0] == 0)
                    playerStats[0] -= 80;
                if(playerStats[9] > 40)
                    playerStats[9] = 40;
                game.selection = 4;
            }
            break;
        }
    }

    /**
     * Cycles weapon 3 to melee weapon 6, then to the owned primary (or back to 3 if there is
     * none), and from any other weapon back to 3. Each weapon gets its own moveSpeed, and isFiring
     * is cleared so no flash carries over.
     */
    public void toggleWeapon()
    {
        isFiring = false;
        if(playerStats[2] == 3)
        {
            playerStats[2] = 6;
            moveSpeed = 12;
        } else
        if(playerStats[2] == 6)
        {
            if(playerStats[1] != 0)
            {
                playerStats[2] = playerStats[1];
                if(playerStats[2] == 2)
                    moveSpeed = 6;
                else
                if(playerStats[2] == 1)
                    moveSpeed = 8;
            } else
            {
                playerStats[2] = 3;
                moveSpeed = 10;
            }
        } else
        {
            playerStats[2] = 3;
            moveSpeed = 10;
        }
    }

    /**
     * Drops the level arrays; loadLevel must run again before any update or paint, since they read
     * these arrays.
     */
    public void releaseResources()
    {
        bannerImage = null;
        bannerImages = null;
        waypointX = null;
        routeStarts = null;
        routeEnds = null;
        pickups = null;
        hazards = null;
        shellEffects = null;
        hitList = null;
        routeCounts = null;
        objects = null;
        playerStats = null;
        groupStart = null;
        groupSize = null;
    }

    public void scrollLeft()
    {
        // The step is the smaller of moveSpeed and 1 + 3 * moveStreak. With speed 10, successive
        // steps are 1, 4, 7, 10, 10.
        int step = moveSpeed <= 1 + moveStreak + (moveStreak << 1) ? moveSpeed : 1 + moveStreak + (moveStreak << 1);
        scrollX -= step;
        if(scrollX < 0)
            scrollX += 880;
        playerStats[5] -= step;
        if(playerStats[5] < 0)
            playerStats[5] += 880;
        if(moveStreak < 4)
            moveStreak++;
        // The left index steps back when the previous waypoint enters the window, which starts 16
        // units left of the screen. At index 0 it wraps to the last or second-to-last waypoint,
        // judged by offset and wrapDistance.
        int prev = leftWaypoint - 1;
        if(prev < 0)
        {
            if(waypointCount - 1 > 0 && signedDelta(scrollX, waypointX[waypointCount - 2]) > -16)
                leftWaypoint = waypointCount - 2;
            else
            if(signedDelta(scrollX, waypointX[waypointCount - 1]) > -wrapDistance)
                leftWaypoint = waypointCount - 1;
        } else
        if(signedDelta(scrollX, waypointX[prev]) > -16)
            leftWaypoint--;
        // The right index steps back once its waypoint reaches 176 or more, past the right edge,
        // provided the previous waypoint is inside the window; at index 0 it wraps to the end of
        // the list.
        int rprev = rightWaypoint - 1;
        if(signedDelta(scrollX, waypointX[rightWaypoint]) >= 176)
            if(rprev < 0)
            {
                if(signedDelta(scrollX, waypointX[waypointCount - 1]) >= 176)
                    rightWaypoint = waypointCount - 2;
                else
                    rightWaypoint = waypointCount - 1;
            } else
            if(signedDelta(scrollX, waypointX[rprev]) > -16 && signedDelta(scrollX, waypointX[rprev]) < 176)
                rightWaypoint--;
    }

    public void scrollRight()
    {
        if(recoil > -6)
            recoil--;
        // Same acceleration as scrollLeft.
        int step = moveSpeed <= 1 + moveStreak + (moveStreak << 1) ? moveSpeed : 1 + moveStreak + (moveStreak << 1);
        scrollX += step;
        if(scrollX >= 880)
            scrollX -= 880;
        playerStats[5] += step;
        if(playerStats[5] > 880)
            playerStats[5] -= 880;
        if(moveStreak < 4)
            moveStreak++;
        // Mirror of scrollLeft: the left index advances once its waypoint falls 16 or more behind
        // the left edge, and from the last waypoint it wraps using wrapDistance.
        if(leftWaypoint == waypointCount - 1)
        {
            if(signedDelta(scrollX, waypointX[leftWaypoint]) <= -wrapDistance)
                if(signedDelta(scrollX, waypointX[0]) <= -16)
                    leftWaypoint = 1;
                else
                    leftWaypoint = 0;
        } else
        if(signedDelta(scrollX, waypointX[leftWaypoint]) <= -16)
            leftWaypoint++;
        if(rightWaypoint == waypointCount - 2)
        {
            if(signedDelta(scrollX, waypointX[0]) < 176)
                rightWaypoint = 0;
            else
                rightWaypoint = waypointCount - 1;
        } else
        {
            // The right index advances, wrapping at the end of the list, when the next waypoint
            // comes within the right edge at 176.
            int next = rightWaypoint + 1;
            if(next == waypointCount)
                next = 0;
            if(signedDelta(scrollX, waypointX[next]) < 176)
                rightWaypoint = next;
        }
    }

    /**
     * Moves the aim down by the same accelerating step, clamped at 173; the streak is capped at 3
     * here.
     */
    public void lowerWeapon()
    {
        playerStats[6] += 1 + moveStreak + (moveStreak << 1);
        if(playerStats[6] > 173)
            playerStats[6] = 173;
        else
        if(aimHeight < 12)
            aimHeight += 2;
        if(moveStreak < 3)
            moveStreak++;
    }

    /**
     * Moves the aim up, clamped at 27.
     */
    public void raiseWeapon()
    {
        playerStats[6] -= 1 + moveStreak + (moveStreak << 1);
        if(playerStats[6] < 27)
            playerStats[6] = 27;
        if(moveStreak < 3)
            moveStreak++;
    }

    /**
     * The shifts clear the sign bit, so the result is 0..bound-1 for a positive bound; a bound of
     * 0 throws ArithmeticException.
     */
    public static int randomInt(int bound)
    {
        return (random.nextInt() << 1 >>> 1) % bound;
    }

    /**
     * Finds the waypoint indices that bound a view whose left edge is at position. The left index
     * is the first waypoint at or past 16 units left of position whose predecessor lies further
     * left; index 0 instead needs the last waypoint to be at least wrapDistance behind. The right
     * index then walks forward until the next waypoint is alertRange (128) or more ahead. If no
     * left index is found, both stay -1.
     */
    public void findStartWaypoint(int position)
    {
        leftWaypoint = -1;
        for(int index = 0; index < waypointCount; index++)
        {
            if(index == 0)
            {
                if(signedDelta(position, waypointX[index]) >= -16 && signedDelta(position, waypointX[waypointCount - 1]) <= -wrapDistance)
                {
                    leftWaypoint = 0;
                    break;
                }
                continue;
            }
            if(signedDelta(position, waypointX[index]) >= -16 && signedDelta(position, waypointX[index - 1]) < -16)
            {
                leftWaypoint = index;
                break;
            }
        }

        rightWaypoint = leftWaypoint;
        initialLeftWaypoint = leftWaypoint;
        int candidate = leftWaypoint;
        for(int index = 0; index < waypointCount && candidate != -1; index++)
        {
            int nextIdx = candidate + 1 == waypointCount ? 0 : candidate + 1;
            if(signedDelta(position, waypointX[candidate]) < alertRange && signedDelta(position, waypointX[nextIdx]) >= alertRange)
            {
                rightWaypoint = candidate;
                break;
            }
            if(++candidate == waypointCount)
                candidate = 0;
        }

        initialRightWaypoint = rightWaypoint;
    }

    /**
     * Reads a big-endian level file: a short waypoint count; then per waypoint a short route
     * count, a short x and byte pairs; then a byte pickup count with (byte id, short x, short y)
     * rows, and the same for hazards. Any exception is swallowed, leaving the fields assigned
     * before the failure.
     */
    private void loadRoutes(String path)
    {
        try
        {
            InputStream input = getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(input);
            waypointCount = stream.readShort();
            routeStarts = new int[waypointCount][];
            routeEnds = new int[waypointCount][];
            waypointX = new int[waypointCount];
            routeCounts = new int[waypointCount];
            for(int routeIndex = 0; routeIndex < waypointCount; routeIndex++)
            {
                routeCounts[routeIndex] = stream.readShort();
                waypointX[routeIndex] = stream.readShort();
                routeStarts[routeIndex] = new int[routeCounts[routeIndex]];
                routeEnds[routeIndex] = new int[routeCounts[routeIndex]];
                for(int pointIndex = 0; pointIndex < routeCounts[routeIndex]; pointIndex++)
                {
                    routeStarts[routeIndex][pointIndex] = stream.readByte();
                    // End values are stored with 100 added to the byte read.
                    routeEnds[routeIndex][pointIndex] = stream.readByte() + 100;
                }

            }

            // Needs at least one waypoint; an empty list makes this index -1 and the exception is
            // swallowed.
            wrapDistance = signedDelta(waypointX[waypointCount - 1], waypointX[0]);
            pickupCount = stream.readByte();
            pickups = null;
            pickups = new int[pickupCount][3];
            for(int pk = 0; pk < pickupCount; pk++)
            {
                pickups[pk][0] = stream.readByte();
                pickups[pk][1] = stream.readShort();
                pickups[pk][2] = stream.readShort();
            }

            hazardCount = stream.readByte();
            hazards = null;
            hazards = new int[hazardCount][3];
            for(int hz = 0; hz < hazardCount; hz++)
            {
                hazards[hz][0] = stream.readByte();
                hazards[hz][1] = stream.readShort();
                hazards[hz][2] = stream.readShort();
            }

            input.close();
        }
        catch(Exception e) { }
    }

    /**
     * Draws rows horizontal lines, one per pixel row. Each starts at x plus a start offset and
     * ends at x + endOffset plus an end offset, and the offsets grow by startStep and endStep
     * every row. The first row uses firstColor, the last lastColor and the rest middleColor; a
     * single row gets firstColor.
     */
    public void drawBands(Graphics graphics, int x, int y, int startStep, int endStep, int rows, int endOffset, int middleColor, int firstColor, int lastColor)
    {
        int row = 0;
        int startX = 0;
        int endX = 0;
        while(row < rows) 
        {
            if(row == 0)
                graphics.setColor(firstColor);
            else
            if(row == rows - 1)
                graphics.setColor(lastColor);
            else
                graphics.setColor(middleColor);
            graphics.drawLine(x + startX, y + row, x + endOffset + endX, y + row);
            row++;
            startX += startStep;
            endX += endStep;
        }
    }

    public void drawItemCard(Graphics graphics, int itemId, boolean selected)
    {
        graphics.setClip(0, 0, 176, 208);
        switch(itemId)
        {
        default:
            break;

        case 0: // '\0'
            // Nine rows whose right end moves in 1 pixel per row, with a band on its right whose
            // left end moves out 1 pixel per row, forming a notched header.
            drawBands(graphics, 0, 0, 0, -1, 9, 50, 0x51603f, 0x87a069, 0);
            drawBands(graphics, 51, 0, 1, 0, 9, 126, 0x51603f, 0x87a069, 0);
            break;

        case 1: // '\001'
            break;

        case 2: // '\002'
            graphics.setColor(0x51603f);
            graphics.fillRect(0, 200, 176, 208);
            graphics.setColor(0x87a069);
            graphics.drawLine(0, 199, 176, 199);
            break;

        case 3: // '\003'
            graphics.setColor(0);
            graphics.drawLine(1, 95, 126, 95);
            graphics.drawLine(175, 76, 175, 94);
            graphics.setColor(0x293949);
            graphics.drawLine(1, 76, 174, 76);
            graphics.drawLine(1, 76, 1, 94);
            // The selected card gets the highlight colour; drawMenu draws every card plain and
            // then redraws the selected one.
            graphics.setColor(selected ? 0x2f56 : 0x141b22);
            graphics.fillRect(2, 77, 174, 18);
            graphics.drawImage(shopIcons[0], 130, 78, 8 | 0x10);
            graphics.setColor(0xb96f0b);
            graphics.drawString("AK_47", 3, 78, 20);
            // The printed prices on cards 3, 4 and 5 match buyItem's charges for items 0, 1 and 2.
            graphics.drawString("3000", 173, 78, 8 | 0x10);
            break;

        case 4: // '\004'
            graphics.setColor(0);
            graphics.drawLine(1, 115, 174, 115);
            graphics.drawLine(175, 96, 175, 114);
            graphics.setColor(0x293949);
            graphics.drawLine(1, 96, 174, 96);
            graphics.drawLine(1, 96, 1, 114);
            graphics.setColor(selected ? 0x2f56 : 0x141b22);
            graphics.fillRect(2, 97, 174, 18);
            graphics.drawImage(shopIcons[1], 130, 98, 8 | 0x10);
            graphics.setColor(0xb96f0b);
            graphics.drawString("AWP", 3, 98, 20);
            graphics.drawString("4000", 173, 98, 8 | 0x10);
            break;

        case 5: // '\005'
            graphics.setColor(0);
            graphics.drawLine(1, 135, 174, 135);
            graphics.drawLine(175, 116, 175, 134);
            graphics.setColor(0x293949);
            graphics.drawLine(1, 116, 174, 116);
            graphics.drawLine(1, 116, 1, 134);
            graphics.setColor(selected ? 0x2f56 : 0x141b22);
            graphics.fillRect(2, 117, 174, 18);
            graphics.drawImage(shopIcons[2], 130, 118, 8 | 0x10);
            graphics.setColor(0xb96f0b);
            graphics.drawString("KEVLAR", 3, 118, 20);
            graphics.drawString("1000", 173, 118, 8 | 0x10);
            break;

        case 6: // '\006'
            graphics.setColor(0);
            graphics.drawLine(1, 162, 1, 178);
            graphics.drawLine(1, 162, 44, 162);
            graphics.setColor(0x293949);
            graphics.drawLine(44, 162, 44, 178);
            graphics.drawLine(1, 178, 44, 178);
            graphics.setColor(selected ? 0x2f56 : 0x141b22);
            graphics.fillRect(2, 163, 42, 15);
            graphics.drawImage(shopIcons[3], 40, 164, 8 | 0x10);
            graphics.setColor(0xb96f0b);
            // Shows weapon 3's ammo count as text.
            graphics.drawString("" + playerStats[8], 24, 181, 8 | 0x20);
            break;

        case 7: // '\007'
            graphics.setColor(0);
            graphics.drawLine(57, 162, 57, 178);
            graphics.drawLine(57, 162, 130, 162);
            graphics.setColor(0x293949);
            graphics.drawLine(130, 162, 130, 178);
            graphics.drawLine(57, 178, 130, 178);
            graphics.setColor(selected ? 0x2f56 : 0x141b22);
            graphics.fillRect(58, 163, 72, 15);
            graphics.setColor(0xb96f0b);
            // The card shows the icon and ammo for the owned primary; with none, the box stays
            // empty.
            if(playerStats[1] == 1)
            {
                graphics.drawImage(shopIcons[0], 122, 164, 8 | 0x10);
                graphics.drawString("" + playerStats[9], 78, 181, 8 | 0x20);
                break;
            }
            if(playerStats[1] == 2)
            {
                graphics.drawImage(shopIcons[1], 122, 163, 8 | 0x10);
                graphics.drawString("" + playerStats[9], 78, 181, 8 | 0x20);
            }
            break;

        case 8: // '\b'
            graphics.setColor(0);
            graphics.drawLine(142, 162, 142, 178);
            graphics.drawLine(142, 162, 174, 162);
            graphics.setColor(0x293949);
            graphics.drawLine(174, 162, 174, 178);
            graphics.drawLine(142, 178, 174, 178);
            graphics.setColor(selected ? 0x2f56 : 0x141b22);
            graphics.fillRect(143, 163, 31, 15);
            graphics.setColor(0xb96f0b);
            // Shows the armor icon only while armor is above 0.
            if(playerStats[3] > 0)
                graphics.drawImage(shopIcons[2], 152, 164, 20);
            break;
        }
    }

    /**
     * Loads a second packed image set in the same record format as loadSpriteSheet into a local
     * array. It then paints scenery into the ten background tiles from a second resource: ten
     * unsigned counts, then per tile that many signed-byte triples of image index, x and y. The
     * loaded images are dropped afterwards, so only the painted tiles remain. Exceptions are
     * printed.
     */
    public void loadTileImages(int variant)
    {
        try
        {
            InputStream input = getClass().getResourceAsStream("/data.is");
            byte count = (byte)(0xff & input.read() + 100);
            Image[] images = new Image[count];
            for(int index = 0; index < count; index++)
            {
                byte[] data = new byte[(short)((0xff & input.read()) << 8 | 0xff & input.read())];
                int pos = 0;
                while(pos < data.length) 
                    data[pos++] = (byte)input.read();
                images[index] = Image.createImage(data, 0, data.length);
            }
            input.close();

            int[] triple = new int[3];
            int[] counts = new int[10];
            InputStream input2 = getClass().getResourceAsStream("/data2");
            DataInputStream stream = new DataInputStream(input2);
            for(int index = 0; index < 10; index++)
                counts[index] = stream.read();

            // pre-render the scenery pieces of each background tile
            for(int index = 0; index < 10; index++)
            {
                Graphics graphics = backgroundTiles[index].getGraphics();
                for(int pos = 0; pos < counts[index]; pos++)
                {
                    triple[0] = stream.readByte();
                    triple[1] = stream.readByte();
                    triple[2] = stream.readByte();
                    // Scenery y is stored relative to row 120 of the 208-high tile.
                    graphics.drawImage(images[triple[0]], triple[1], triple[2] + 120, 20);
                }

                System.gc();
            }

            stream.close();
            collectGarbage();
            game.animFrame = 85;
            game.repaintNow();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs each frame while game.countdown runs down. While the marker at targetX is on screen,
     * the screen flashes white with a randomly placed HUD image. At 0, an on-screen marker counts
     * a death and sets state 119; otherwise 1500 is taken from the balance and state 50 is set.
     */
    public void drawFailScreen(Graphics graphics)
    {
        int screenX = signedDelta(scrollX, targetX);
        if(screenX > -16 && screenX < 176)
        {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 176, 208);
            int offsetX = randomInt(100);
            int offsetY = randomInt(100);
            graphics.drawImage(hudImages[1], 20 + offsetX, 30 + offsetY, 20);
        }
        game.countdown--;
        if(game.countdown <= 0)
            if(screenX > -16 && screenX < 176)
            {
                game.deathCount++;
                game.state = 119;
            } else
            {
                playerStats[0] -= 1500;
                game.state = 50;
            }
        // The label is drawn twice, grey and then red 1 pixel right, to give a shadow.
        graphics.setColor(0x444444);
        graphics.drawString("FAIL!", 88, 208, 0x10 | 1);
        graphics.setColor(0xff0000);
        graphics.drawString("FAIL!", 89, 208, 0x10 | 1);
    }

    /**
     * Draws the shop screen: the soft-key labels and title with 1-pixel shadows, the balance, the
     * elapsed time, and every card, with the selected purchase card highlighted.
     */
    public void drawMenu(Graphics graphics, int selected)
    {
        graphics.setColor(0x141b22);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(0x333333);
        graphics.drawString("OK", 3, 207, 4 | 0x20);
        graphics.drawString("BACK", 175, 207, 8 | 0x20);
        graphics.setColor(0xffffff);
        graphics.drawString("OK", 2, 206, 4 | 0x20);
        graphics.drawString("BACK", 174, 206, 8 | 0x20);
        graphics.setColor(0x293949);
        graphics.drawLine(0, 50, 176, 50);
        graphics.setColor(0x631629);
        graphics.drawString("Q.CS", 172, 12, 8 | 0x10);
        graphics.setColor(0xffffff);
        graphics.drawString("Q.CS", 171, 11, 8 | 0x10);
        graphics.setColor(0xb96f0b);
        graphics.drawString("$" + playerStats[0], 50, 10, 8 | 0x10);
        graphics.drawString("" + (game.elapsed / 1000L / 60L), 152, 33, 8 | 0x10);
        graphics.drawString(":", 156, 33, 8 | 0x10);
        // Example: 125000 ms shows "2", ":" and "05"; splitting into tens and ones keeps the
        // leading zero.
        int seconds = (int)(game.elapsed / 1000L) % 60;
        int tens = seconds / 10;
        int ones = seconds % 10;
        graphics.drawString("" + tens + "" + ones, 158, 33, 4 | 0x10);
        if(blinkFrame < 2)
            blinkFrame++;
        else
            blinkFrame = 0;
        drawItemCard(graphics, 0, false);
        drawItemCard(graphics, 1, false);
        drawItemCard(graphics, 3, false);
        drawItemCard(graphics, 4, false);
        drawItemCard(graphics, 5, false);
        drawItemCard(graphics, 6, false);
        drawItemCard(graphics, 7, false);
        drawItemCard(graphics, 8, false);
        // Selections 0..2 map to cards 3..5, the purchase rows, which match buyItem's item
        // numbers.
        drawItemCard(graphics, selected + 3, true);
    }

    /**
     * Only requests a collection; the VM may ignore it.
     */
    void collectGarbage()
    {
        System.gc();
    }
}
