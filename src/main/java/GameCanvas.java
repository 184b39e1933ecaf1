/*
 * Runs a shooter game on one full-screen canvas with a fixed 176x208 layout. A worker thread loops
 * in run() about every 80 ms: it advances the round timers and outcomes while playing, otherwise
 * forces a synchronous repaint, and then dispatches any pending key through handleKey().
 * keyPressed and keyReleased only record the key and set flags, so input takes effect on the
 * worker thread, between repaints. paint() draws each state, and for the title, win/fail banners
 * and score table it also moves the state machine forward. Game rules and most game drawing are
 * delegated to a ShooterScreen created after loading, while player name, three score tables and
 * the sound setting persist in one record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that runs the whole game as one state machine. run() advances the logic on
 * its own thread about every 80 ms, and paint() draws whatever the current state needs. All layout
 * is fixed to a 176x208 screen. States: 0 title animation, 100 loading, 60 main menu (subState 0
 * menu, 2 help, 11 about), 150 options, 200 new game, 119 new round, 50 bonus round, 300 playing,
 * 44 soft key bar, 85 shop, 70/75 fail/win banner, 80 fail screen, 40 results, 95 name
 * input, 90/91 score table, 999 error.
 */
public final class GameCanvas extends FullCanvas
    implements Runnable
{
  /**
   * Progress marker for error reports: loadImage sets it to 1 and handleKey to 2, and both catch
   * blocks print it next to the state.
   */
  int debugCode;
  /**
   * Filled only by run()'s catch block, with the exception text, the state and debugCode.
   */
  String errorText;
  /**
   * State that run() switches to after an uncaught exception. paint draws only debugCode in this
   * state.
   */
  final int fatalState;
  QcsMIDlet midlet;
  /**
   * Created at the end of loadSounds, during the loading state. The title (0) and loading (100)
   * states draw without it, but every later state relies on it.
   */
  ShooterScreen logic;
  private Image qcsImage;
  private Image qcs1Image;
  private Image images[];
  private Image loadingImage;
  private Image cachedImage;
  private Image auxImageR;
  private Image auxImageS;
  private Image auxImageQ;
  /**
   * Frame counter for the title animation, reset to 0 when the title ends. State 200 also draws it
   * as a bar that fills animFrame*40/100 px.
   */
  public int animFrame;
  /**
   * Indexed by sound slot. Only entries 1 to 4 are loaded, so index 0 stays null.
   */
  Sound sounds[];
  private Thread gameThread;
  Font font;
  RecordStore recordStore;
  /**
   * Current screen, using the codes in the class comment. hideNotify also parks a running game in
   * 1234567, which neither run() nor paint() handles, so nothing advances until showNotify
   * restores 300.
   */
  public int state;
  private int subState;
  /**
   * Height in px of the soft key bar that paint slides up in state 44.
   */
  public int menuOffset;
  private boolean quit;
  /**
   * Set by keyPressed and cleared by keyReleased or by a handler that wants only one action per
   * press.
   */
  public boolean keyHeld;
  public int lastKey;
  private boolean soundOn;
  private boolean redrawNameScreen;
  /**
   * 0 means the help page must be wrapped again before it is drawn, and 1 means wrappedLines
   * already holds it.
   */
  int textReady;
  int scrollPos;
  /**
   * Number of loop frames during which most handlers ignore keys. At 80 ms per frame, a cooldown
   * of 3 is about 240 ms.
   */
  private int inputCooldown;
  private boolean keyPending;
  /**
   * Index into menuLabels, 0 to 5, wrapping at both ends.
   */
  private int menuIndex;
  private int spareValue;
  /**
   * Frame counter shared by run()'s end-of-round delay and paint's banner display. Both expect it
   * to be 0 or below when a new delay starts.
   */
  public int countdown;
  /**
   * Cursor whose meaning depends on the state: help page, option row, shop item, charset cell
   * (charset.length is the OK button) or score table difficulty.
   */
  public int selection;
  /**
   * The name grid cell the cursor was on before the last move, so paint can erase its underline.
   */
  public int cursorSlot;
  int animTick;
  /**
   * Set to +3 or -3 on a menu move and stepped toward 0 once per paint, so the matching arrow
   * stays lit for three frames.
   */
  int slideDir;
  /**
   * When 1, key 3 or soft key 2 arms quickBuyArmed during play instead of opening the shop.
   */
  int quickBuyMode;
  boolean quickBuyArmed;
  /**
   * Toggled every paint on the name screen and the post-game score table, to blink the cursor or
   * the new row.
   */
  int blinkPhase;
  /**
   * Game length in ms, taken from minutes when a game starts.
   */
  int timeLimit;
  int minutes;
  /**
   * Timestamp that the playing state measures from. It is reset whenever play resumes, so time
   * spent in the shop, in the soft key bar or hidden is not counted.
   */
  long lastTick;
  int killCount;
  int winCount;
  int loseCount;
  int deathCount;
  int score;
  /**
   * Milliseconds of play in the whole game, compared with timeLimit. roundTime restarts each round
   * and drives the bomb timer.
   */
  long elapsed;
  long roundTime;
  /**
   * 0 Easy, 1 Normal, 2 Hard. It also selects the score table record, 2 + difficulty.
   */
  int difficulty;
  /**
   * The player name as charset indices, at most 8 entries. Only the first nameLength entries are
   * meaningful.
   */
  int nameBuffer[];
  int nameLength;
  /**
   * Ten rows read from a score table record, allocated only on entering state 90 and dropped again
   * when the table is left.
   */
  int highScores[];
  /**
   * Per row, entry 0 is the name length and entries 1 to 8 are charset indices, which matches the
   * 9 name bytes of the stored row.
   */
  int highScoreNames[][];
  int nameTemp[];
  /**
   * Row that blinks on the post-game score table.
   */
  int highlightRow;
  /**
   * 0 when the table is browsed from the menu, where the difficulty can be switched, and 1 after a
   * game, where the new score is inserted.
   */
  int scoreMode;
  /**
   * Saved names store indices into this array, so changing its order or size changes every stored
   * name. The name grid lays it out in rows of 10.
   */
  String charset[];
  /**
   * Each row is a sequence of charset indices. A saved name equal to row w sets logic.cheats[w] to
   * 1.
   */
  byte codeWords[][];
  private byte keyOrder[];
  /**
   * Number of cheatKeys matched so far in the menu. Once it reaches cheatKeys.length it stays
   * there.
   */
  private byte cheatProgress;
  private int cheatKeys[];
  String menuLabels[];
  StringBuffer wrappedLines[];
  int lineCount;
  /**
   * One row per sound: [0] is a play request flag, [1] the gain to play at, [2] frames left to
   * wait, and [3] the wait to load after the sound starts.
   */
  int soundSlots[][];

  public GameCanvas(QcsMIDlet qcsmidlet)
  {
    fatalState = 999;
    sounds = new Sound[5];
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    menuOffset = 0;
    quit = false;
    soundOn = true;
    textReady = 0;
    scrollPos = 0;
    inputCooldown = 0;
    keyPending = false;
    animTick = 0;
    slideDir = 0;
    minutes = 10;
    // 47 entries: 26 letters, 11 symbols and 10 digits. On the name grid, index 47
    // (charset.length) is the OK button.
    charset = (new String[] {
        "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", 
        "u", "v", "w", "x", "y", "z", "$", "*", "-", "+", 
        "!", ":", "(", ")", ".", ">", "<", "0", "1", "2", 
        "3", "4", "5", "6", "7", "8", "9"
    });
    codeWords = (new byte[][] {
        {
           8, 26
        }, new byte[] {
            22, 22, 22, 8, 12, 24, 2, 13
        }, new byte[] {
            31, 33, 33, 31
        }
    });
    keyOrder = (new byte[] {
        0, 1, 2, 4, 3, 5
    });
    cheatProgress = 0;
    // Key sequence counted by keyPressed while the main menu is shown.
    cheatKeys = (new int[] {
        KEY_LEFT_ARROW, KEY_LEFT_ARROW, KEY_RIGHT_ARROW, KEY_RIGHT_ARROW, KEY_UP_ARROW, KEY_DOWN_ARROW
    });
    menuLabels = (new String[] {
        "START", "OPTION", "SCORES", "HELP", "ABOUT", "EXIT"
    });
    lineCount = 0;
    // Every slot starts with no request, no gain and no wait. loadSounds sets only column 3.
    soundSlots = new int[5][4];
    midlet = qcsmidlet;
  }

  /**
   * Called once from run() in the loading state, so all of this blocks the worker thread. The
   * length passed with each resource must equal that resource's byte size.
   */
  private final void loadSounds()
  {
    sounds[1] = loadSound("/1.wav", 4984, sounds[1]);
soundSlots[1][3] = 2;
    sounds[2] = loadSound("/2.wav", 7032, sounds[2]);
soundSlots[2][3] = 5;
    sounds[3] = loadSound("/3.wav", 8098, sounds[3]);
soundSlots[3][3] = 4;
    sounds[4] = loadSound("/4.wav", 1460, sounds[4]);
soundSlots[4][3] = 3;
    // Has to exist before loadRecord(1) fills it with the saved name.
    nameBuffer = new int[8];
    // Record 1 holds the saved name and record 5 the sound setting. The first call creates all
    // five records when the store is empty.
    loadRecord(1);
    loadRecord(5);
    onStart();
    // logic is created only after the records are loaded, and paint states after loading depend on
    // it.
    logic = new ShooterScreen(this);
    logic.loadSprites();
  }

  void onStart()
  {
  }

  public final void startThread()
  {
    // run() keeps looping only while gameThread is not null, so stopSounds, which clears it, also
    // ends the loop.
    gameThread = new Thread(this);
    gameThread.start();
  }

  public final void stopSounds()
  {
    // Clearing the thread reference ends the run loop at its next check and keeps run() from
    // calling midlet.quit. It also releases a run() that is spinning after an error.
    gameThread = null;
    sounds[1].stop();
    sounds[1].release();
    sounds[2].stop();
    sounds[2].release();
    sounds[3].stop();
    sounds[3].release();
    sounds[4].stop();
    sounds[4].release();
  }

  /**
   * Called on the UI thread. repaintNow blocks until it returns, so the state changes made here
   * are visible to run() right after the repaint.
   */
  protected final void paint(Graphics g)
  {
    try
    {
      switch (state)
      {
      case 0:
        paintTitle(g);
        break;

      case 300:
        g.setFont(font);
        logic.paint(g);
        break;

      // New game screen: a 44 px frame with a bar filled animFrame*40/100 px. run() loads the
      // level in this same state.
      case 200:
        g.setColor(0xffffff);
        // The translate stays in effect for the rest of this call, so the bar is drawn at absolute
        // x 66 to 110 and y 158 to 162.
        g.translate(24, 40);
        g.drawRoundRect(42, 118, 44, 4, 1, 1);
        g.drawLine(44, 120, 44 + (animFrame * 40) / 100, 120);
        break;

      // The banner counts down once per paint. run() repaints about once per frame here, so a
      // countdown of 30 shows the banner for roughly 30 frames, about 2.4 s, before the bonus
      // round (50) starts.
      case 75:
        g.setFont(font);
        g.translate(0, 40);
        g.setColor(0x444444);
        g.drawString("WIN!", 88, 70, 17);
        g.setColor(0xffff00);
        g.drawString("WIN!", 89, 70, 17);
        countdown--;
        if (countdown <= 0)
        {
          state = 50;
        }
        break;

      // Same timing as the WIN banner, after which state 119 starts a new round.
      case 70:
        g.setFont(font);
        g.translate(0, 40);
        g.setColor(0x444444);
        g.drawString("FAIL!", 88, 70, 17);
        g.setColor(0xff0000);
        g.drawString("FAIL!", 89, 70, 17);
        countdown--;
        if (countdown <= 0)
        {
          state = 119;
        }
        break;

      case 60:
        switch (subState)
        {
          case 0:
            g.setFont(font);
            // The logo images load lazily on the first menu paint. Choosing a menu item nulls them
            // again, so they are reloaded on return.
            if (qcsImage == null)
            {
              qcsImage = loadImage("/qcs.png");
              qcs1Image = loadImage("/qcs1.png");
            }
            g.setColor(0x141b22);
            g.fillRect(0, 0, 176, 208);
            logic.drawItemCard(g, 0, false);
            logic.drawItemCard(g, 1, false);
            logic.drawItemCard(g, 2, false);
            g.drawImage(qcsImage, 88, 24, 17);
            g.drawImage(qcs1Image, 88, 77, 17);
            // animTick cycles through 0 to 6, so the arrows change size and step inward in a
            // 7-frame loop. For example, tick 6 gives size 7 and an inward shift of -1.
            if (animTick < 6)
              animTick++;
            else
              animTick = 0;
            // The band is centred: (176 - 60) >> 1 = 58, so it spans x 58 to 118.
            int bandWidth = 60;
            int bandY = 170;
            logic.drawBands(g, (176 - bandWidth) >> 1, bandY, -1, 1, 7, bandWidth, 0x51603f, 0x87a069, 0x51603f);
            logic.drawBands(g, ((176 - bandWidth) >> 1) - 7, bandY + 7, 1, -1, 9, bandWidth + 14, 0x51603f, 0x51603f, 0);
            g.setColor(0x51603f);
            // The two marker crosses sit at (176 - 80) >> 1 = 48 and (176 + 80) >> 1 = 128.
            int markerGap = 80;
            int markerY = 177;
            g.drawLine((176 - markerGap) >> 1, markerY - 1, (176 - markerGap) >> 1, markerY - 1);
            g.drawLine(((176 - markerGap) >> 1) - 1, markerY, ((176 - markerGap) >> 1) + 1, markerY);
            g.drawLine((176 - markerGap) >> 1, markerY + 1, (176 - markerGap) >> 1, markerY + 1);
            g.drawLine((176 + markerGap) >> 1, markerY - 1, (176 + markerGap) >> 1, markerY - 1);
            g.drawLine(((176 + markerGap) >> 1) - 1, markerY, ((176 + markerGap) >> 1) + 1, markerY);
            g.drawLine((176 + markerGap) >> 1, markerY + 1, (176 + markerGap) >> 1, markerY + 1);
            int arrowGap = 100;
            // the arrow in the direction of the last menu move is highlighted
            if (slideDir < 0)
              g.setColor(0xffffff);
            else
              g.setColor(0x51603f);
            // The arrows start at x 38 and 138 and move by 2 - animTick/2 px toward the centre.
            drawArrow(g, ((176 - arrowGap) >> 1) + (2 - animTick / 2), markerY, 4 + animTick / 2, 1);
            if (slideDir > 0)
              g.setColor(0xffffff);
            else
              g.setColor(0x51603f);
            drawArrow(g, ((176 + arrowGap) >> 1) - (2 - animTick / 2), markerY, 4 + animTick / 2, -1);
            g.setColor(0xffffff);
            // (176 - 100)/2 + 100/2 = 88, so the label is centred on the screen. Anchor 17 is
            // TOP|HCENTER.
            g.drawString(menuLabels[menuIndex], (176 - arrowGap) / 2 + arrowGap / 2, 168, 17);
            if (slideDir > 0)
              slideDir--;
            else
            if (slideDir < 0)
              slideDir++;
            break;

          case 2:
            g.setFont(font);
            g.setColor(0x141b22);
            g.fillRect(0, 0, 176, 208);
            // The page is wrapped only once per selection. Scrolling or changing page resets
            // textReady to force a new wrap.
            if (textReady == 0)
            {
              if (selection == 0)
                wrapText("The terrorists are coming! I am a veteran counter-terrorist but I still have to get myself with quality weapons and items, wipe out all the terrorist and then defuse the bombs they may have planted, in limited time. Move! For the high score!");
              else
              if (selection == 1)
                wrapText("Keys:1 - Up; 4 - Left; 5 - Right; 7 - Down; 9 - Fire; 2 - Change the weapons; 3 - Purchase the weapons.");
              else
              if (selection == 2)
                wrapText("After the purchase you can check what you have bought.Press left menu key to buy ammo.Key * and Key # are shortcuts.");
              else
              if (selection == 3)
                wrapText("The terrorists may lay some bombs during the game.Please find them in time and point them with the cursor.After keeping pressing for 5 seconds the bombs can be defused.");
              textReady = 1;
            }
            g.setColor(0xb96f0b);
            // Page count 4 matches the four texts chosen by selection 0 to 3.
            drawTextPage(g, 4);
            // Small up and down triangles centred at x 88, marking that the page can scroll.
            for (int i = 0; i < 5; i++)
              g.drawLine(88 - i, 2 + i, 88 + i, 2 + i);
              for (int i = 0; i < 5; i++)
              g.drawLine(88 - i, 191 - i, 88 + i, 191 - i);
              break;

          case 11:
            drawAbout("Q.cs", "1.1", g);
            break;
        }
        break;

      // Results screen after timeLimit expires. It shows the options the game was played with, the
      // saved name, the round tallies and the score that run() computed.
      case 40:
        g.setColor(0x141b22);
        g.fillRect(0, 0, 176, 208);
        g.setFont(font);
        logic.drawItemCard(g, 0, false);
         g.setColor(0x333333);
        g.drawString("OK", 3, 207, 36);
        g.setColor(0xffffff);
        g.drawString("OK", 2, 206, 36);
       g.setColor(0xb96f0b);
       if (difficulty == 0)
         g.drawString("Easy", 15, 12, 20);
       else
       if (difficulty == 1)
         g.drawString("Normal", 15, 12, 20);
       else
         g.drawString("Hard", 15, 12, 20);
         g.drawString("min", 161, 12, 24);
         // Anchor 24 is TOP|RIGHT, so the number ends at x 134 and "min" ends at x 161.
         g.drawString("" + minutes, 134, 13, 24);
       if (nameLength > 0)
         g.drawString(indicesToText(nameLength, nameBuffer), 88, 37, 17);
       g.drawLine(2, 54, 174, 54);
        // The translate remains until paint returns, so the tallies are drawn 24 px right and 20
        // px down from their coordinates.
        g.translate(24, 20);
        g.drawString("Win", 16, 64, 17);
        g.drawString("Lose", 48, 64, 17);
        g.drawString("Kill", 80, 64, 17);
        g.drawString("Death", 112, 64, 17);
        g.drawString("" + winCount, 16, 86, 17);
        g.drawString("" + loseCount, 48, 86, 17);
        g.drawString("" + killCount, 80, 86, 17);
        g.drawString("" + deathCount, 112, 86, 17);
        g.drawLine(-22, 116, 150, 116);
        g.drawString("Scores", 5, 130, 20);
        g.drawString("" + score, 123, 130, 24);
        break;

      // Drawn once before run() blocks in loadSounds. It is released when loading ends.
      case 100:
        if (loadingImage == null)
          loadingImage = loadImage("/loading.png");
        // Anchor 24 is TOP|RIGHT, so the image's right edge is at x 171.
        g.drawImage(loadingImage, 171, 188, 24);
        break;

      case 80:
        g.setColor(0xff0000);
        g.setFont(font);
        logic.drawFailScreen(g);
        break;

      case 85:
        g.setFont(font);
        logic.drawMenu(g, selection);
        break;

      case 44:
        // slide the soft key bar up, then let it bounce around its resting height
        if (menuOffset < 20)
          menuOffset += 4;
        else
        if (menuOffset == 20)
          menuOffset++;
        else
          menuOffset--;
        g.setColor(0);
        g.fillRect(0, 208 - menuOffset, 176, 20);
        // Once the bar is fully up, menuOffset alternates between 21 and 20, so the labels appear
        // every other frame, with their baseline at 226 - 21 = 205.
        if (menuOffset != 20)
        {
          g.setColor(0x7a9061);
          g.drawString("MENU", 2, 206 - menuOffset + 20, 36);
          g.drawString("RESUME", 174, 206 - menuOffset + 20, 40);
        }
        break;

      // Options screen. The arrows around the selected row are 99 px apart, and the values are
      // centred at x 104.
      case 150:
      {
        g.setColor(0x141b22);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0x333333);
        g.drawString("OK", 3, 207, 36);
        g.drawString("BACK", 175, 207, 40);
        g.setColor(0xffffff);
        g.drawString("OK", 2, 206, 36);
        g.drawString("BACK", 174, 206, 40);
        g.setColor(0xffffff);
        g.drawString("OPTION", 88, 10, 17);
        g.drawLine(10, 30, 166, 30);
        g.setFont(font);
        g.drawString("TIME", 20, 40, 20);
        g.drawString("LEVEL", 20, 60, 20);
        g.drawString("SOUND", 20, 80, 20);
        // The arrows are drawn at y 53, 70 and 90, which are not the text rows (40, 60, 80).
        if (selection == 0)
        {
          drawArrow(g, 60, 53, 4, 1);
          drawArrow(g, 60 + 99, 53, 4, -1);
        } else
        if (selection == 1)
        {
          drawArrow(g, 60, 70, 4, 1);
          drawArrow(g, 60 + 99, 70, 4, -1);
        } else
        if (selection == 2)
        {
          drawArrow(g, 60, 90, 4, 1);
          drawArrow(g, 60 + 99, 90, 4, -1);
        }
        int valueX = 104;
        if (difficulty == 0)
          g.drawString("Easy", valueX, 60, 17);
        else
        if (difficulty == 1)
          g.drawString("Normal", valueX, 60, 17);
        else
          g.drawString("Hard", valueX, 60, 17);
        if (soundOn)
          g.drawString("On", valueX, 80, 17);
        else
          g.drawString("Off", valueX, 80, 17);
        g.drawString("" + minutes, valueX, 40, 17);
        break;
      }

      // Name input screen. The character grid starts at (28, 35) and the name box at (26, 108),
      // both before the 20 px translate.
      case 95:
        int gridX = 28;
        int gridY = 35;
        g.setColor(0x333333);
        g.drawString("OK", 3, 207, 36);
        g.drawString("CLEAR", 175, 207, 40);
        g.setColor(0xffffff);
        g.drawString("OK", 2, 206, 36);
         g.drawString("CLEAR", 174, 206, 40);
       g.setFont(font);
       // the static part of the screen is only drawn when it has to be redrawn
       if (redrawNameScreen)
       {
         // Cleared here, so later frames repaint only the name box and the underlines. showNotify
         // and the menu set it again to force a full redraw.
         redrawNameScreen = false;
         g.setColor(0x141b22);
         g.fillRect(0, 0, 176, 208);
         logic.drawItemCard(g, 0, false);
         g.setFont(font);
         g.setColor(0xffffff);
         g.setColor(0xffc926);
         g.drawString("Input Name", 88, 10, 17);
         // Both branches translate down 20 px, and the translate is undone at the end of this
         // case.
         g.translate(0, 20);
         g.drawLine(12, 15, 164, 15);  
            // Cell c is in column c % 10 and row c / 10. For example, cell 23 is centred at x 28 +
            // 36 + 6 = 70 with its bottom at y 35 + 32 + 3 = 70.
            for (int cell = 0; cell < charset.length; cell++)
            g.drawString(charset[cell], gridX + (cell % 10) * 12 + 6, gridY + (cell / 10) * 16 + 3, 33);
            g.drawString("OK", 115, 123, 36);
         g.drawString("OK", 116, 123, 36);
         g.drawRect(26, 108, 83, 16);
       } else
       {
         g.translate(0, 20);
       }
       g.setColor(0x141b22);
       // Clears the inside of the name box every frame, because the static screen is not redrawn.
       g.fillRect(26 + 1, 108 + 1, 83 - 2, 16 - 1);
       if (nameLength > 0)
       {
         g.setColor(0xffffff);
         g.drawString(indicesToText(nameLength, nameBuffer), 32, 124, 36);
       }
       g.setColor(0x141b22);
       // Erases the underline at the previous cursor position in the background colour.
       // charset.length stands for the OK button, whose underline is at (115..124, 123).
       if (cursorSlot < charset.length)
         g.drawLine(gridX + (cursorSlot % 10) * 12 + 2, gridY + (cursorSlot / 10) * 16 + 5, gridX + (cursorSlot % 10) * 12 + 10, gridY + (cursorSlot / 10) * 16 + 5);
       else
         g.drawLine(115, 123, 124, 123);
       // Alternating the colour each paint makes the current underline blink between gold and
       // background.
       if (blinkPhase == 0)
       {
         g.setColor(0xffc926);
         blinkPhase = 1;
       } else
       {
         g.setColor(0x141b22);
         blinkPhase = 0;
       }
       // Draws the underline under the current cell, or under OK when the selection is past the
       // last character.
       if (selection < charset.length)
         g.drawLine(gridX + (selection % 10) * 12 + 2, gridY + (selection / 10) * 16 + 5, gridX + (selection % 10) * 12 + 10, gridY + (selection / 10) * 16 + 5);
       else
         g.drawLine(115, 123, 124, 123);
       g.translate(0, -20);
       break;

      // Entered from the menu with scoreMode 0 or after a game with scoreMode 1. The arrays are
      // allocated fresh each time and loaded from record 2 + selection or 2 + difficulty.
      case 90:
        highScores = new int[10];
        highScoreNames = new int[10][9];
        nameTemp = new int[8];
        // In browsing mode blinkPhase stays 0, so this starting value never highlights a row.
        // After a game it is replaced below.
        highlightRow = nameLength;
        if (scoreMode == 0)
          loadRecord(2 + selection);
        else
          loadRecord(2 + difficulty);
        if (scoreMode == 1)
        {
          for (int row = 0; row < 8; row++)
          {
            if (score > highScores[row])
            {
              // Rows shift down through index 8 and the new entry takes the freed row. Row 9 is
              // never touched. Only rows 0..7 are drawn.
              for (int lower = 8; lower > row; lower--)
              {
                for (int column = 0; column < 9; column++)
                  highScoreNames[lower][column] = highScoreNames[lower - 1][column];

                highScores[lower] = highScores[lower - 1];
              }

              highScoreNames[row][0] = nameLength;
              for (int i = 1; i <= nameLength; i++)
                highScoreNames[row][i] = nameBuffer[i - 1];

              highScores[row] = score;
              // A score is saved only when no cheat is active. It is still shown either way.
              if (logic.cheats[0] == 0 && logic.cheats[1] == 0 && logic.cheats[2] == 0)
                saveRecord(2 + difficulty);
              highlightRow = row;
              // Setting row past 8 ends the loop after the first insertion, so the score is
              // inserted only once.
              row = 11;
            }
          }

          // This is reached when the score beat none of the eight shown rows, or landed on row 7.
          // Row 7 is then overwritten with the current result, so the player's own score is always
          // on screen. The overwritten row is only shown, not saved: a score that landed on row 7
          // was saved above. A score inserted at row 0..6 leaves row 7 at least as high, so this
          // branch is skipped.
          if (score <= highScores[7])
          {
            highScoreNames[7][0] = nameLength;
            highlightRow = 7;
            for (int i = 1; i <= nameLength; i++)
              highScoreNames[7][i] = nameBuffer[i - 1];

            highScores[7] = score;
          }
        }
        blinkPhase = 0;
        // There is no break, so this same paint goes on to draw the table under case 91.
        state = 91;

      // Draws rows 0 to 7 at 22 px spacing. For example, row 3 has its top at y 25 + 66 = 91, plus
      // the 9 px translate.
      case 91:
        g.setColor(0x141b22);
        g.fillRect(0, 0, 176, 208);
        logic.drawItemCard(g, 0, false);
        g.setColor(0xb96f0b);
        g.setFont(font);
        g.drawString("SCORES", 78, 10, 17);
        if (scoreMode == 0)
        {
          if (selection == 0)
            g.drawString("Easy", 142, 10, 17);
          else
          if (selection == 1)
            g.drawString("Normal", 142, 10, 17);
          else
          if (selection == 2)
            g.drawString("Hard", 142, 10, 17);
          // Triangles on each side of the difficulty label, drawn only when the table was opened
          // from the menu.
          for (int i = 0; i < 5; i++)
            g.drawLine(112 + i, 16 - i, 112 + i, 16 + i);

          for (int i = 0; i < 5; i++)
            g.drawLine(172 - i, 16 - i, 172 - i, 16 + i);

        }
        g.translate(24, 9);
        g.drawLine(5, 23, 123, 23);
        // The new row blinks only after a game. While browsing, blinkPhase stays 0.
        if (scoreMode == 1)
          blinkPhase ^= 1;
        for (int row = 0; row < 8; row++)
        {
          // The row's name is copied into nameTemp so indicesToText can read it from index 0.
          int length = highScoreNames[row][0];
          for (int i = 1; i <= length; i++)
            nameTemp[i - 1] = highScoreNames[row][i];

          if (row == highlightRow && blinkPhase == 1)
            g.setColor(0xf5f305);
          else
            g.setColor(0xb96f0b);
          if (length > 0)
            g.drawString(indicesToText(length, nameTemp), 10, 25 + 22 * row, 0x14);
          g.drawString("" + highScores[row], 118, 25 + 22 * row, 24);
        }

        break;

      // Fatal error screen, showing only the progress marker.
      case 999:
        g.drawString("" + debugCode, 20, 40, 20);
        break;
      }
    }
    catch (Exception exception)
    {
      // Shows the error for 10 s by busy-waiting on the UI thread, then sets quit so run() leaves
      // its loop and the MIDlet quits.
      exception.printStackTrace();
      g.setClip(0, 0, 176, 208);
      g.setColor(0);
      g.drawString(exception.toString() + debugCode + "game" + state, 20, 20, 20);
      long start = System.currentTimeMillis();
      while ((System.currentTimeMillis() - start) < 10000L) ;
      quit = true;
    }
  }

  /**
   * Game loop. Each pass advances the current state, handles one pending key, updates sounds and
   * decrements inputCooldown, then sleeps out the rest of an 80 ms frame.
   */
  public final void run()
  {
    long frameTime = 0L;
    long frameStart = 0L;
    try
    {
        while (!quit && gameThread != null)
        {
          frameStart = System.currentTimeMillis();
          switch (state)
          {
          // States whose progress happens in paint or handleKey only need a repaint each frame.
          default:
            repaintNow();
            break;

          case 50:
            quickBuyArmed = false;
            roundTime = 0L;
            lastTick = System.currentTimeMillis();
            logic.startBonusRound();
            state = 300;
            break;

          // Repaints first so the loading image is on screen before loadSounds blocks this thread.
          case 100:
            repaintNow();
            loadSounds();
            loadingImage = null;
            state = 60;
            subState = 0;
            break;

          case 200:
            logic.loadLevel(difficulty);
            // For example, 10 minutes give a limit of 600000 ms.
            timeLimit = minutes * 60000;
            // a completed cheat key sequence on the menu shortens the game
            if (cheatProgress == cheatKeys.length)
              timeLimit = 15000;
            elapsed = 0L;
            killCount = 0;
            winCount = 0;
            loseCount = 0;
            deathCount = 0;
            score = 0;
            state = 119;
            // falls through to start the first round

          case 119:
            // Each round starts with the round clock at 0 and any armed quick buy cancelled.
            quickBuyArmed = false;
            roundTime = 0L;
            lastTick = System.currentTimeMillis();
            logic.startRound();
            state = 300;
            break;

          case 300:
            // Both clocks advance by the real time since the previous frame.
            elapsed += frameStart - lastTick;
            roundTime += frameStart - lastTick;
            lastTick = frameStart;
            if (elapsed > timeLimit)
            {
              // For example, 12 kills on Normal with 3 wins and 5 losses give (12*2 + (3-5)*2)*100
              // = 2000. A negative result is clamped to 0.
              score = (killCount * (difficulty + 1) + (winCount - loseCount) * 2) * 100;
              if (score < 0)
                score = 0;
              // Resources are released before the results screen, which then stays until a soft
              // key opens the score table.
              logic.releaseResources();
              state = 40;
              repaintNow();
              break;
            }
            logic.updateState();
            // When logic.playerStats[7] is 0, a countdown of 5 delays the fail. From 0 it is set
            // to 5, then steps 5 to 1 over four frames, and the sixth frame sees 1 and switches to
            // the FAIL banner. On the way out, paint leaves countdown at 0, ready for the next
            // delay.
            if (logic.playerStats[7] == 0)
            {
              if (countdown <= 0)
              {
                countdown = 5;
              } else
              if (countdown == 1)
              {
                deathCount++;
                loseCount++;
                state = 70;
                countdown = 30;
                repaintNow();
              } else
              {
                countdown--;
              }
              repaintNow();
              break;
            }
            // Same six-frame delay as the fail case, leading to the WIN banner and then a bonus
            // round.
            if (logic.enemiesLeft == 0 && logic.flashTimer == 0)
            {
              if (countdown <= 0)
              {
                countdown = 5;
              } else
              if (countdown == 1)
              {
                state = 75;
                countdown = 30;
                winCount++;
                repaintNow();
              } else
              {
                countdown--;
              }
              repaintNow();
              break;
            }
            // After 90 s in a round the flash phase starts, with logic.targetX set to a random
            // value below 880.
            if (roundTime > 90000L && logic.flashTimer == 0)
            {
              logic.flashTimer = 1;
              logic.targetX = ShooterScreen.randomInt(880);
            }
            // The round is lost 25 s later, at 115 s, if the flash phase is still active.
            if (logic.flashTimer > 0 && roundTime > 115000L)
            {
              state = 80;
              loseCount++;
              countdown = 30;
              repaintNow();
              break;
            }
            // A defuseTimer of 50 or more counts as a win. The timer is cleared on every frame
            // without a held key, so it only builds up over one continuous press. The frame still
            // falls through to the repaint below.
            if (logic.defuseTimer > 0 && logic.defuseTimer >= 50)
            {
              winCount++;
              countdown = 30;
              state = 75;
            }
            if (!keyHeld)
              logic.defuseTimer = 0;
			repaintNow();
            break;
          }
          // A held key is handled every frame, giving auto-repeat. A press released before this
          // loop saw it is still handled once, through keyPending. Handlers that clear keyHeld
          // act once per press. keyPending is cleared before the key is handled, so a press
          // that comes in meanwhile is kept for the next frame.
          if (keyHeld)
          {
            keyPending = false;
            handleKey();
          } else
          if (keyPending)
          {
            keyPending = false;
            handleKey();
          }
          // Called every frame, whatever the state, so sound delays count down in frames.
          updateSounds(0, 0);
          if (inputCooldown > 0)
            inputCooldown--;
          // Frames that take 80 ms or longer are not slowed further.
          frameTime = System.currentTimeMillis() - frameStart;
          if (frameTime < 80L)
            Thread.sleep(80L - frameTime);
        }
    }
    catch (Exception exception)
    {
        // The error is recorded, and the state is switched to 999 so paint draws the error screen.
        exception.printStackTrace();
        errorText = exception.toString() + ";game_state=" + state + ";Error=" + debugCode;
        state = fatalState;
        repaintNow();
      // After an error the thread spins until the 0 key (code 48) is pressed, then quits. The
      // error screen stays up in the meantime. A MIDlet that the platform destroyed has stopped
      // the thread already (gameThread is null) and is not quit again.
      do ;
      while (lastKey != KEY_NUM0 && gameThread != null);
    }
    // Reached after quit is set or after a failure. A null gameThread means stopSounds ran, and
    // midlet.quit is not called.
    if (gameThread != null)
      midlet.quit();
  }

  /**
   * Runs on the UI thread and only records the key. All actions happen later in handleKey on the
   * worker thread.
   */
  protected final void keyPressed(int keyCode)
  {

    keyHeld = true;
    keyPending = true;
    lastKey = keyCode;
    // The cheat sequence is matched only on the main menu. Those keys also navigate the menu as
    // usual.
    if (state == 60)
    {
      System.out.println("hello" + cheatProgress);
      // A wrong key restarts the match from 0 and is not tested against the first key again. For
      // example, left, left, left resets progress to 0 at the third press, because a right arrow
      // was expected.
      if (cheatProgress<cheatKeys.length)
      {
        if (keyCode == cheatKeys[cheatProgress])
        {
          cheatProgress++;
        } else
        {
          cheatProgress = 0;
        }
      }

    }
  }

  protected final void keyReleased(int keyCode)
  {
    keyHeld = false;
  }

  /**
   * Called from run() for a held or pending key, with the key in lastKey. States where keyHeld
   * stays set get one call per 80 ms frame.
   */
  private final void handleKey()
  {
    debugCode = 2;
    switch (state)
    {
    default:
      break;

    // While playing, moves, scrolling and fire leave keyHeld set, so they repeat every frame.
    // Buying, the weapon switch and the soft keys act once per press.
    case 300:
      if (quickBuyArmed)
      {
        // While quickBuyArmed is set, the next key 1, 2 or 3 (codes 49..51) buys item 0, 1 or 2.
        // Any other key clears the flag and is handled as usual below.
        if (lastKey == KEY_NUM1 || lastKey == KEY_NUM2 || lastKey == KEY_NUM3)
        {
          // KEY_NUM1 to KEY_NUM3 are consecutive codes, so this yields item 0, 1 or 2.
          logic.buyItem(lastKey - KEY_NUM1);
          quickBuyArmed = false;
          keyHeld = false;
          break;
        }
        quickBuyArmed = false;
      }
      switch (lastKey)
      {
      // Up and key 1 share this case. Key 1 reaches it only when quick buy is not armed.
      case KEY_UP_ARROW:
      case KEY_NUM1:
        logic.raiseWeapon();
        break;

      case KEY_DOWN_ARROW:
      case KEY_NUM7:
        logic.lowerWeapon();
        break;

      case KEY_SOFTKEY3:
      case KEY_NUM9:
        logic.updateShooting();
        break;

      case KEY_NUM2:
        keyHeld = false;
        // The cooldown of 5 frames limits weapon switching to one per 400 ms.
        if (inputCooldown == 0)
        {
          inputCooldown = 5;
          logic.toggleWeapon();
        }
        break;

      case KEY_LEFT_ARROW:
      case KEY_NUM4:
        logic.scrollLeft();
        break;

      case KEY_RIGHT_ARROW:
      case KEY_NUM5:
        logic.scrollRight();
        break;

      // Opens the soft key bar. The game is paused there because state 300 no longer advances the
      // clocks.
      case KEY_SOFTKEY1:
        if (inputCooldown == 0)
        {
          state = 44;
          menuOffset = 0;
          keyHeld = false;
        }
        break;

      // # and * buy items 4 and 3 directly, the same items as shop slots 4 and 3.
      case KEY_POUND:
        logic.buyItem(4);
        keyHeld = false;
        break;

      case KEY_STAR:
        logic.buyItem(3);
        keyHeld = false;
        break;

      case KEY_NUM3:
      case KEY_SOFTKEY2:
        // Without quick buy mode this opens the shop at its first item, and run() stops advancing
        // the round clocks until the shop is left.
        if (quickBuyMode == 1)
        {
          quickBuyArmed = true;
          keyHeld = false;
        } else
        {
          keyHeld = false;
          state = 85;
          selection = 0;
        }
        break;
      }
      break;

    // The shop has items 0 to 2 in a vertical list and items 3 to 5 reachable sideways. Item 4 is
    // offered only when logic.playerStats[1] is above 0 and item 5 only when logic.playerStats[3]
    // is above 0.
    case 85:
      if (inputCooldown == 0)
      {
        inputCooldown = 3;
        switch (lastKey)
        {
        case KEY_UP_ARROW:
        case KEY_NUM1:
          // Moving up from item 0, or from any sideways item, jumps to item 2.
          if (selection <= 0 || selection >= 3)
          {
            selection = 2;
          } else
          {
            selection--;
          }
          break;

        case KEY_DOWN_ARROW:
        case KEY_NUM7:
          // Moving down from item 2 enters the sideways row at item 3, and down stops there.
          if (selection < 3)
            selection++;
          break;

        case KEY_LEFT_ARROW:
        case KEY_NUM4:
          // Left from 5 goes to 4 when 4 is offered, otherwise straight to 3.
          if (selection == 4)
          {
            selection = 3;
          } else
          if (selection == 5)
            if (logic.playerStats[1] > 0)
              selection = 4;
            else
              selection = 3;
          break;

        case KEY_STAR:
          logic.buyItem(3);
          keyHeld = false;
          break;

        case KEY_POUND:
          logic.buyItem(4);
          keyHeld = false;
          break;

        case KEY_RIGHT_ARROW:
        case KEY_NUM5:
          // Right from 3 skips item 4 when it is not offered.
          if (selection == 3)
          {
            if (logic.playerStats[1] > 0)
              selection = 4;
            else
            if (logic.playerStats[3] > 0)
              selection = 5;
          } else
          if (selection == 4 && logic.playerStats[3] > 0)
            selection = 5;
          break;

        case KEY_SOFTKEY1:
        case KEY_SOFTKEY3:
        case KEY_NUM9:
          // Selection 5 buys nothing here.
          switch (selection)
          {
          default:
            break;

          case 0:
          case 1:
          case 2:
            logic.buyItem(selection);
            break;

          case 3:
            logic.buyItem(3);
            break;

          case 4:
            logic.buyItem(4);
            break;
          }
          keyHeld = false;
          break;

        case KEY_SOFTKEY2:
          // lastTick is reset so that the time spent in the shop is not added to elapsed or
          // roundTime.
          lastTick = System.currentTimeMillis();
          state = 300;
          keyHeld = false;
          break;
        }
      }
      break;

    // Any soft key on the results screen opens the score table in post-game mode, where state 90
    // inserts the score.
    case 40:
      if (inputCooldown == 0)
      {
        inputCooldown = 3;
        if (lastKey == KEY_SOFTKEY1 || lastKey == KEY_SOFTKEY2 || lastKey == KEY_SOFTKEY3)
        {
          state = 90;
          scoreMode = 1;
          keyHeld = false;
          repaintNow();
        }
      }
      break;

    // Soft key 2 resumes the game and soft key 1 quits to the menu. Other keys leave the bar up.
    case 44:
      if (inputCooldown == 0)
      {
        if (lastKey == KEY_SOFTKEY2)
        {
          // As when leaving the shop, the paused time is not counted.
          lastTick = System.currentTimeMillis();
          state = 300;
          keyHeld = false;
        } else
        if (lastKey == KEY_SOFTKEY1)
        {
          // Quitting clears the three cheat flags, so they must be entered again through the name
          // screen.
          logic.releaseResources();
          logic.cheats[0] = 0;
          logic.cheats[1] = 0;
          logic.cheats[2] = 0;
          state = 60;
          subState = 0;
          menuOffset = 0;
          keyHeld = false; 
        }
      }
      break;

    // Any soft key closes the table. Left and right change the difficulty only in browsing mode.
    case 91:
      if (lastKey == KEY_SOFTKEY1 || lastKey == KEY_SOFTKEY2 || lastKey == KEY_SOFTKEY3)
      {
        // Dropped here and reallocated on the next visit to state 90.
        highScores = null;
        highScoreNames = null;
        nameTemp = null;
        keyHeld = false;
        logic.cheats[0] = 0;
        logic.cheats[1] = 0;
        logic.cheats[2] = 0;
        state = 60;
        subState = 0;
        repaintNow();
      } else
      if (lastKey == KEY_LEFT_ARROW)
      {
        keyHeld = false;
        // only the score table opened from the menu can switch difficulty
        if (scoreMode == 0)
        {
          // The difficulty cycles through 0 to 2 in both directions.
          if (selection > 0)
            selection--;
          else
            selection = 2;
          // Going back to 90 reloads the table for the new difficulty on the next paint.
          state = 90;
        }
      } else
      if (lastKey == KEY_RIGHT_ARROW)
      {
        keyHeld = false;
        if (scoreMode == 0)
        {
          if (selection < 2)
            selection++;
          else
            selection = 0;
          state = 90;
        }
      }
      break;

    case 99:
      state = 60;
      subState = 0;
      keyHeld = false;
      break;

    // Options screen. Up and down pick a row, and left and right change its value: time 5 to 20
    // minutes, level 0 to 2, sound on (left) or off (right).
    case 150:
      if (inputCooldown == 0)
      {
        inputCooldown = 3;
        if (lastKey == KEY_DOWN_ARROW && selection < 2)
        {
          selection++;
        } else
        if (lastKey == KEY_UP_ARROW && selection > 0)
        {
          selection--;
        } else
        if (lastKey == KEY_LEFT_ARROW)
        {
          if (selection == 0 && minutes > 5)
            minutes--;
          if (selection == 1 && difficulty > 0)
            difficulty--;
          if (selection == 2)
            soundOn = true;
        } else
        if (lastKey == KEY_RIGHT_ARROW)
        {
          if (selection == 0 && minutes < 20)
            minutes++;
          if (selection == 1 && difficulty < 2)
            difficulty++;
          if (selection == 2)
            soundOn = false;
        } else
        if (lastKey == KEY_SOFTKEY2)
        {
          keyHeld = false;
          // Both exits store the sound setting in record 5. Time and level are not stored.
          saveRecord(5);
          state = 60;
          subState = 0;
          repaintNow();
        } else
        if (lastKey == KEY_SOFTKEY1 || lastKey == KEY_SOFTKEY3)
        {
          keyHeld = false;
          saveRecord(5);
          // OK starts a new game. run() handles state 200 on its next frame, and the cooldown of 4
          // blocks keys while it loads.
          state = 200;
          animFrame = 0;
          inputCooldown = 4;
        }
      }
      break;

    // Name input grid with charset.length cells plus an OK button at index charset.length.
    case 95:
      if (inputCooldown == 0)
      {
        inputCooldown = 3;
        // Records the position before the move so paint can erase its old underline.
        cursorSlot = selection;
        if (lastKey == KEY_LEFT_ARROW)
        {
          if (selection > 0)
          {
            selection--;
          } else
          {
            // Left from the first cell wraps to OK.
            selection = charset.length;
            keyHeld = false;
          }
        } else
        if (lastKey == KEY_RIGHT_ARROW) {
          if (selection < charset.length)
            selection++;
        } else if (lastKey == KEY_UP_ARROW) {
          // Up from OK returns to the last cell. Elsewhere it moves a row up, and in the first row
          // it moves one cell left.
          if (selection == charset.length)
            selection--;
          else
          if (selection >= 10)
            selection -= 10;
          else
          if (selection > 0)
            selection--;
        } else if (lastKey == KEY_DOWN_ARROW) {
          // Down moves a row when the target exists, otherwise one step. For example, from 40, 50
          // is out of range, so it moves to 41, and from 46 it moves to 47, which is OK.
          if (selection + 10 < charset.length)
            selection += 10;
          else if (selection < charset.length)
            selection++;
        } else if (lastKey == KEY_SOFTKEY1) {
          if (selection < charset.length) {
            // Names are capped at 8 characters. A ninth press jumps to OK instead.
            if (nameLength < 8) {
              nameBuffer[nameLength] = selection;
              nameLength++;
            } else {
              selection = charset.length;
              keyHeld = false;
            }
          } else {
            // An empty name is not saved, so the stored name stays as it was.
            if (nameLength > 0)
                saveRecord(1);
            // a name equal to one of the code words switches on that cheat
            for (int word = 0; word < codeWords.length; word++)
              if (nameLength == codeWords[word].length) {
                int i = 0;
                // The flag is set first and cleared by any mismatching character. A code word of a
                // different length leaves its flag unchanged.
                logic.cheats[word] = 1;
                for (; i < nameLength; i++)
                  if ((nameBuffer[i]) != codeWords[word][i])
                    logic.cheats[word] &= 0;
              }

            // The menu paint reloads the logo images after leaving this screen.
            state = 60;
            subState = 0;
            keyHeld = false;
            repaintNow();
          } 
        } else if (lastKey == KEY_SOFTKEY2) {
          // Soft key 2 deletes the last character.
          if (nameLength > 0)
            nameLength--;
          keyHeld = false;
        } else if (lastKey == KEY_SOFTKEY3) {
          // Soft key 3 confirms the name from any cell, with the same save and cheat check as OK.
          if (nameLength > 0)
            saveRecord(1);
          for (int word = 0; word < codeWords.length; word++)
            if (nameLength == codeWords[word].length) {
              int i = 0;
              logic.cheats[word] = 1;
              for (; i < nameLength; i++)
                if ((nameBuffer[i]) != codeWords[word][i])
                  logic.cheats[word] &= 0;
            }

          state = 60;
          subState = 0;
          keyHeld = false;
          repaintNow();
        }
      }
      break;

    case 60:
      if (inputCooldown == 0)
      {
        // A cooldown of 4 frames paces menu moves to about one per 320 ms.
        inputCooldown = 4;
        switch (subState)
        {
        case 0:
          // Left and right cycle menuIndex through 0 to 5 with wraparound and set slideDir to
          // light the matching arrow.
          if (lastKey == KEY_LEFT_ARROW)
          {
            slideDir = -3;
            if (menuIndex == 0)
              menuIndex = 5;
            else
              menuIndex--;
          } else
          if (lastKey == KEY_RIGHT_ARROW)
          {
            slideDir = 3;
            if (menuIndex == 5)
              menuIndex = 0;
            else
              menuIndex++;
          } else
          if (lastKey == KEY_SOFTKEY1 || lastKey == KEY_SOFTKEY3)
          {
            // Index 0 opens the options screen (150), where OK starts the game. Index 1 opens name
            // input, 2 the score table, 3 help, 4 about, and 5 sets quit.
            if (menuIndex == 0)
            {
              state = 150;
              // Column 0 of each row is cleared, which drops any sound requests left pending.
              for (int slot = 0; slot < soundSlots.length; slot++)
                soundSlots[slot][0] = 0;
              qcsImage = null;
              qcs1Image = null;
              keyHeld = false;
              inputCooldown = 0;
              selection = 0;
              repaintNow();
            } else
            if (menuIndex == 1)
            {
              // A full redraw of the name screen is forced on its first paint.
              state = 95;
              qcsImage = null;
              qcs1Image = null;
              redrawNameScreen = true;
              selection = 0;
              keyHeld = false;
              repaintNow();
            } else
            if (menuIndex == 2)
            {
              // Browsing mode, starting at Easy.
              state = 90;
              qcsImage = null;
              qcs1Image = null;
              selection = 0;
              keyHeld = false;
              scoreMode = 0;
              repaintNow();
            } else
            if (menuIndex == 3)
            {
              qcsImage = null;
              qcs1Image = null;
              keyHeld = false;
              // Opens help at page 0. paint wraps the text on its first draw.
              subState = 2;
              selection = 0;
              repaintNow();
            } else
            if (menuIndex == 4)
            {
              qcsImage = null;
              qcs1Image = null;
              keyHeld = false;
              // loadingImage is nulled so the about screen loads its own logo image.
              subState = 11;
              loadingImage = null;
              selection = 0;
              repaintNow();
            } else
            if (menuIndex == 5)
              quit = true;
          }
          break;

        // Help screen. Soft keys 1 and 2 leave it, while up and down scroll and change pages.
        case 2:
          keyHeld = false;
          if (lastKey == KEY_SOFTKEY1 || lastKey == KEY_SOFTKEY2)
          {
            keyHeld = false;
            selection = 0;
            wrappedLines = null;
            scrollPos = 0;
            textReady = 0;
            subState = 0;
            repaintNow();
          } else
          if (lastKey == KEY_DOWN_ARROW)
          {
            // Ten lines fit on a page, so scrolling stops when the last line is visible. From
            // there, down turns to the next of the four pages.
            if (scrollPos + 10 < lineCount) {
				scrollPos++;
			}
            else if (selection < 3)
            {
              selection++;
              textReady = 0;
              scrollPos = 0;
            }
          } else
          if (lastKey == KEY_UP_ARROW)
          {
            // At the top of a page, up turns back to the previous page, starting at its first
            // line.
            if (scrollPos > 0) {
				scrollPos--;
			}
            else if (selection > 0)
            {
              selection--;
              textReady = 0;
              scrollPos = 0;
            }
          }
          break;

        // About screen. Soft key 1 or 2 returns to the menu.
        case 11:
          if (lastKey == KEY_SOFTKEY1 || lastKey == KEY_SOFTKEY2)
          {
            keyHeld = false;
            selection = 0;
            loadingImage = null;
            subState = 0;
            repaintNow();
          }
          break;
        }
      }
      break;

    }
  }

  private void drawArrow(Graphics g, int x, int y, int size, int direction)
  {
    // Draws size+1 vertical lines that grow by 2 px each. With direction 1 the tip points left,
    // and with -1 it points right. Size 4 is 9 px tall at its base.
    for (int i = 0; i <= size; i++)
    {
      g.drawLine(x + i * direction, y - i * direction, x + i * direction, y + i * direction);
    }
  }

  /**
   * Every one of the first length entries must be a valid charset index, otherwise charset throws.
   */
  String indicesToText(int length, int indices[])
  {
    // Builds the text by appending the charset entry for each index in order. A length of 0 gives
    // an empty string.
    StringBuffer text = new StringBuffer("");
    for (int i = 0; i < length; i++)
      text.append(charset[indices[i]]);

    return text.toString();
  }

  /**
   * Title animation, one step per paint. It reveals four parts cut from one image, then closes two
   * black curtains and switches to the loading state 100 after frame 69.
   */
  protected void paintTitle(Graphics g)
  {
    // each row: source x, source y, width, height, x offset, y offset
    int items[][] = {
        {
            0, 15, 85, 13, 16, 0
        }, {
            92, 0, 16, 14, 16, 0
        }, {
            0, 0, 89, 15, 14, 0
        }, {
            0, 28, 118, 10, 0, 70
        }
    };
    
    int originX = 29;
    int originY = 80;
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
    if (null == loadingImage)
      loadingImage = loadImage("/cwa.png");
    for (int part = 0; part < items.length; part++)
    {
      if (part == 1)
      {
        if (animFrame > 18 && animFrame < 33)
        {
          // The x offset starts at 16 and moves 5 px per frame during frames 19 to 32. At other
          // frames, -500 moves the part off screen.
          items[part][4] += (animFrame - 18) * 5;
        } else
        {
          items[part][4] = -500;
        }
      } else
      if (part == 3)
        if (animFrame >= 45)
        {
          // From frame 45 the part rests at y offset 25. Frames 41 to 44 drop it in quadratically,
          // for example 25 + 6*6*3 = 133 at frame 41 and 25 + 3*3*3 = 52 at frame 44.
          items[part][5] = 25;
        } else
        if (animFrame > 40 && animFrame < 47)
          items[part][5] = 25 + (7 - (animFrame - 40)) * (7 - (animFrame - 40)) * 3;
        else
          items[part][5] = -500;
      // Clipping to the part's destination rectangle and offsetting the whole image by the source
      // position draws only that source region.
      g.setClip(originX + items[part][4], originY + items[part][5], items[part][2], items[part][3]);
      g.drawImage(loadingImage, originX - items[part][0] + items[part][4], originY - items[part][1] + items[part][5], 20);
      if (part == 0)
      {
        if (animFrame < 5)
        {
          // Part 0 is hidden under black until frame 4. Over frames 5 to 12 the cover shrinks by 1
          // px from the top and the bottom each frame.
          g.fillRect(originX + items[part][4], originY + items[part][5], items[part][2], items[part][3]);
        } else
        if (animFrame >= 5 && animFrame < 13)
          g.fillRect(originX + items[part][4], originY + items[part][5] + (animFrame - 5), items[part][2], items[part][3] - (animFrame - 5) * 2);
      } else
      if (part == 3)
      {
        g.setClip(0, 0, 176, 208);
        if (animFrame > 60 && animFrame < 69)
        {
          // The curtains close from both sides by 176/6 px per frame. For example, at frame 63
          // each side is 88 px wide and they meet.
          g.fillRect(0, 0, (176 * (animFrame - 60)) / 6, 208);
          g.fillRect(176 - (176 * (animFrame - 60)) / 6, 0, (176 * (animFrame - 60)) / 6, 208);
        } else
        if (animFrame == 69)
        {
          // At frame 69 each curtain is 264 px wide, so the screen is fully black. The title image
          // is then released.
          g.fillRect(0, 0, (176 * (animFrame - 60)) / 6, 208);
          g.fillRect(176 - (176 * (animFrame - 60)) / 6, 0, (176 * (animFrame - 60)) / 6, 208);
          loadingImage = null;
          animFrame = 0;
          state = 100;
        }
      }
    }

    // After the switch to state 100 the counter is left at 1, and the loading state does not read
    // it.
    animFrame++;
  }

  /**
   * Draws the name, version and a link line above a logo cut from the title image, with two text
   * lines below it.
   */
  protected void drawAbout(final String name, final String version, final Graphics g) {
      final int lineHeight = 14;
      int[] me = { 0, 15, 85, 13 };
      if (null == loadingImage) {
          loadingImage = loadImage("/cwa.png");
      }
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      int x=0;
      int y=104;
      g.setColor(0xffff00);
      // Anchor 32|1 is BOTTOM|HCENTER. The three lines stack upward in 16 px steps from the logo's
      // top.
      g.drawString(name, x + 88, y - me[3] / 2 - 8 - 2 * (lineHeight + 2) , 32 | 1);
      g.drawString("Version: " + version, x + 88, y - me[3] / 2 - 8 - 1 * (lineHeight + 2), 32 | 1);
      g.drawString("www.studio.example", x + 88, y - me[3] / 2 - 8 - 0 * (lineHeight + 2), 32 | 1);
      // The clip limits the image to one 85x13 region taken from source position (0, 15).
      g.setClip(x + 88 - me[2] / 2, y - me[3] / 2 + 4, me[2], me[3]);
      // Anchor 16|4 is TOP|LEFT.
      g.drawImage(loadingImage, x + 88 - me[2] / 2 - me[0], y - me[3] / 2 - me[1] + 4, 16 | 4);
      g.setClip(0, 0, 176, 208);
      g.drawString("Copyright Sample Games Ltd 2004", x + 88, y + me[3] / 2 + 16 + 0 * (lineHeight + 2), 17);
      g.drawString("All Rights Reserved", x + 88, y + me[3] / 2 + 16 + 1 * (lineHeight + 2), 17);
  }

  public void repaintNow()
  {
    // serviceRepaints blocks until paint has run, so callers on the worker thread see any state
    // change that paint makes.
    repaint();
    serviceRepaints();
  }

  /**
   * Draws lines starting at scrollPos, 15 px apart from y 15, and stops before y reaches 178. That
   * leaves 10 lines, at y 15 to 150. The page indicator is drawn at the bottom right.
   */
  void drawTextPage(Graphics g, int pageCount)
  {
    int y = 15;
    for (int line = scrollPos; line < lineCount; line++)
    {
      g.drawString(wrappedLines[line].toString(), 8, y, 20);
      y += 15;
      if (y + 15 > 178)
        break;
    }

    g.drawString("" + (selection + 1) + "/" + pageCount, 174, 192, 40);
  }

  void wrapText(String text)
  {
    // Room for 40 lines. Each call replaces the previous array.
    wrappedLines = new StringBuffer[40];
    int maxWidth = 160;
    int line = 0;
    int width = 0;
    wrappedLines[line] = new StringBuffer();
    for (int i = 0; i < text.length(); i++)
    {
        System.out.println("ll " + width);
      System.out.println(text.substring(i,i+1));
      // Characters are measured one at a time and added while the line stays within 160 px.
      if (width + font.stringWidth(text.substring(i,i+1)) <= maxWidth)
      {
        width += font.stringWidth(text.substring(i,i+1));
        wrappedLines[line].append(text.substring(i,i+1));
      } else
      if (text.substring(i,i+1).equals(" "))
      {
        line++;
        width = 0;
        wrappedLines[line] = new StringBuffer();
      } else
      if (text.substring(i,i+1).charAt(0) < 'A')
      {
        // A character below 'A', such as a digit or punctuation, that does not fit starts the next
        // line with it.
        line++;
        width = 0;
        wrappedLines[line] = new StringBuffer();
        wrappedLines[line].append(text.substring(i,i+1));
        width += font.stringWidth(text.substring(i,i+1));
      } else
      if (!text.substring(i-1, i).equals(" ") && text.substring(i-1, i).charAt(0) >= 'A')
      {
        // a word is split: move its last character to the next line, hyphenated if enough of it stays behind
        if (!text.substring(i-2, i-1).equals(" ") && text.substring(i-2, i-1).charAt(0) >= 'A')
        {
          wrappedLines[line].delete(wrappedLines[line].length() - 1, wrappedLines[line].length());
          wrappedLines[line].append('-');
          line++;
          width = 0;
          wrappedLines[line] = new StringBuffer();
          wrappedLines[line].append(text.substring(i-1, i));
          wrappedLines[line].append(text.substring(i,i+1));
          width += font.stringWidth(text.substring(i-1, i)) + font.stringWidth(text.substring(i,i+1));
        } else
        {
          // The previous character is moved to the new line with no hyphen, because it was the
          // only letter after a break.
          wrappedLines[line].delete(wrappedLines[line].length() - 1, wrappedLines[line].length());
          line++;
          width = 0;
          wrappedLines[line] = new StringBuffer();
          wrappedLines[line].append(text.substring(i-1, i));
          wrappedLines[line].append(text.substring(i,i+1));
          width += font.stringWidth(text.substring(i-1, i)) + font.stringWidth(text.substring(i,i+1));
        }
      } else
      {
        // A letter following a space or a character below 'A' that does not fit starts a new line
        // by itself.
        line++;
        width = 0;
        wrappedLines[line] = new StringBuffer();
        wrappedLines[line].append(text.substring(i,i+1));
        width += font.stringWidth(text.substring(i,i+1));
      }
    }

    // line is the last index filled, so the count is one more.
    lineCount = line + 1;
  }

  private Image loadImage(String path)
  {
    // Marks image loading for error reports. A failed load returns null after the stack trace.
    debugCode = 1;
    try
    {
      return Image.createImage(path);
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
    return null;
  }

  /**
   * Record ids: 1 is the name, 2 to 4 the score tables for difficulty 0 to 2, and 5 the sound
   * setting. Any failure is printed, and fields not yet read keep their previous values.
   */
  private void loadRecord(int id)
  {
    try
    {
      recordStore = RecordStore.openRecordStore("QCS", true);
      // An empty store is filled with defaults. Because the records are added in order, they
      // receive ids 1 to 5.
      if (recordStore.getNumRecords() == 0)
        initRecords();
      byte data[] = recordStore.getRecord(id);
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(bytes);
      // Record 1 is a length byte followed by that many charset indices.
      if (id == 1)
      {
        nameLength = 0;
        nameLength = input.readByte();
        for (int i = 0; i < nameLength; i++)
          nameBuffer[i] = input.readByte();

        input.close();
      } else
      if (id >= 2 && id <= 4)
      {
        // A table record holds 10 rows of 13 bytes: 9 name bytes, then a big-endian int score.
        // highScores and highScoreNames must already be allocated, as state 90 does.
        for (int row = 0; row < 10; row++)
        {
          for (int i = 0; i < 9; i++)
            highScoreNames[row][i] = input.readByte();

          highScores[row] = input.readInt();
        }

        input.close();
      } else
      {
        // Only the first byte is used, where 1 means sound on.
        soundOn = input.readByte() == 1;
        input.close();
      }
      recordStore.closeRecordStore();
      recordStore = null;
    }
    catch (Exception exception)
    {
      System.out.println("load err!!");
      exception.printStackTrace();
      recordStore = null;
    }
  }

  private void initRecords()
  {
    // These same 9 bytes are stored as record 1 and as the name field of every default score row.
    byte defaultName[] = {
        6, 15, 11, 0, 24, 4, 17, 0, 0
    };
    try
    {
      recordStore.addRecord(defaultName, 0, defaultName.length);
      for (int level = 0; level < 3; level++)
      {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        // Rows are written from highest to lowest, so row index 0 of each table holds the top
        // score.
        for (int row = 10; row > 0; row--)
        {
          for (int i = 0; i < 9; i++)
            output.writeByte(defaultName[i]);

          // Default scores count down by row. For example, the Hard table (level = 2) runs from
          // 10*100*3 = 3000 down to 300.
          int rowScore = row * 100 * (level + 1);
          // The four writes store rowScore in big-endian order, which is what readInt expects when
          // loading.
          output.writeByte(0xff & rowScore >> 24);
          output.writeByte(0xff & rowScore >> 16);
          output.writeByte(0xff & rowScore >> 8);
          output.writeByte(0xff & rowScore);
        }

        byte table[] = bytes.toByteArray();
        output.close();
        recordStore.addRecord(table, 0, table.length);
      }

      // Record 5 is 10 bytes, and its first byte 1 means sound on.
      byte soundRecord[] = {
          1, 0, 0, 0, 0, 0, 0, 0, 0, 0
      };
      recordStore.addRecord(soundRecord, 0, soundRecord.length);
    }
    catch (Exception exception)
    {
      System.out.println("init err!!");
      exception.printStackTrace();
      if (recordStore != null)
      {
        try
        {
          recordStore.closeRecordStore();
        }
        catch (Exception exception1) { }
        recordStore = null;
      }
    }
  }

  private void saveRecord(int id)
  {
    try
    {
      // Opens the store when this object does not have it open.
      if (recordStore == null)
        recordStore = RecordStore.openRecordStore("QCS", true);
      if (id == 1)
      {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        output.writeByte(nameLength);
        for (int i = 0; i < nameLength; i++)
          output.writeByte(nameBuffer[i]);

        byte nameRecord[] = bytes.toByteArray();
        output.close();
        recordStore.setRecord(1, nameRecord, 0, nameRecord.length);
      } else
      if (id >= 2 && id <= 4)
      {
        // The existing record is read and overwritten in place, so it keeps its 130-byte layout.
        byte table[] = recordStore.getRecord(id);
        for (int row = 0; row < 10; row++)
        {
          // Row r starts at byte r*13. For example, row 3 has its name at bytes 39 to 47 and its
          // score at bytes 48 to 51. Name bytes past the length keep their old values.
          table[row * 13] = (byte)highScoreNames[row][0];
          for (int i = 0; i < highScoreNames[row][0]; i++)
            table[row * 13 + 1 + i] = (byte)highScoreNames[row][1 + i];

          table[row * 13 + 9] = (byte) (0xff & highScores[row] >> 24);
          table[row * 13 + 10] = (byte) (0xff & highScores[row] >> 16);
          table[row * 13 + 11] = (byte) (0xff & highScores[row] >> 8);
          table[row * 13 + 12] = (byte) (0xff & highScores[row]);
        }

        recordStore.setRecord(id, table, 0, table.length);
      } else
      {
        // Only byte 0 carries the setting, and the other nine stay 0.
        byte soundRecord[] = new byte[10];
        if (soundOn)
          soundRecord[0] = 1;
        else
          soundRecord[0] = 0;
        recordStore.setRecord(5, soundRecord, 0, 10);
      }
      recordStore.closeRecordStore();
      recordStore = null;
    }
    catch (Exception exception)
    {
      System.out.println("save err!!");
      exception.printStackTrace();
      if (recordStore != null)
      {
        try
        {
          recordStore.closeRecordStore();
        }
        catch (Exception exception1) { }
        recordStore = null;
      }
    }
  }

  private Sound loadSound(String path, int length, Sound sound)
  {
    try
    {
      // The resource is read one byte at a time into an array of the given length.
      InputStream input = getClass().getResourceAsStream(path);
      byte data[] = new byte[length];
      // length must equal the resource size. Past the end, read() returns -1, which is stored as
      // byte -1.
      for (int i = 0; i < data.length; i++)
        data[i] = (byte)input.read();

      input.close();
      // The gain set here is replaced by soundSlots[slot][1] when updateSounds plays the sound.
      sound = new Sound(data, Sound.FORMAT_WAV);
      sound.setGain(150);
    }
    catch (Exception exception)
    {
      System.out.println("createMusic Error!");
      exception.printStackTrace();
    }
    return sound;
  }

  public void updateSounds(int k, int i2)
  {
    boolean waiting = false;
    // While any slot still has wait frames, every waiting slot counts down by one and nothing
    // starts this frame.
    for (int slot = 0; slot < 5; slot++)
      if (soundSlots[slot][2] > 0)
      {
        soundSlots[slot][2]--;
        waiting = true;
      }

    if (waiting == true)
      return;
    // With sound off, nothing plays and pending requests stay set.
    if (soundOn == true)
    {
      // Any sound still playing is stopped before a new one starts.
      for (int i = 1; i < 5; i++)
        if (sounds[i] != null && sounds[i].getState() == Sound.SOUND_PLAYING)
          sounds[i].stop();

      // play the first requested sound and drop the requests after it
      for (int slot = 0; slot < 5; slot++)
        if (soundSlots[slot][0] == 1 && soundSlots[slot][2] == 0)
        {
          // Slots are tried from 0 upward, so the lowest-numbered request wins.
          sounds[slot].setGain(soundSlots[slot][1]);
          sounds[slot].play(1);
          soundSlots[slot][0] = 0;
          // The wait copied from column 3 blocks new sounds for that many frames. For example,
          // slot 2 waits 5 frames, about 400 ms.
          soundSlots[slot][2] = soundSlots[slot][3];
          for (int later = slot; later < 5; later++)
            soundSlots[later][0] = 0;

          return;
        }

    }
  }

  public void hideNotify()
  {
    // pause a running game while the canvas is hidden
    if (state == 300)
    {
      // Parks the game in a state that no handler knows, so run() only repaints and no clock
      // advances.
      state = 1234567;
    }
  }

  public void showNotify()
  {
    // Forces the name screen to redraw fully, since its static part is not redrawn on every paint.
    redrawNameScreen = true;
    if (state == 1234567)
    {
      state = 300;
      // lastTick is reset so the time spent hidden is not added to the game clocks.
      lastTick = System.currentTimeMillis();
    }
  }

}
