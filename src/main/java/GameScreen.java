/*
 * Runs the game's full-screen canvas. A background thread started by startGame reads key state
 * through updateInput and then forces a synchronous repaint each frame, and paint switches on an
 * integer state to draw each screen and to advance the timed screens. The key callbacks write into
 * the shared keyHeld and released arrays, which the loop reads and consumes. Menu choices come
 * back through onMenuSelect, which changes state, starts levels or toggles saved settings. A level
 * runs startLevel, then the intro, then play, and ends in winLevel or loseLevel, which submit the
 * score and store progress through the settings object.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The same object is the loop thread's Runnable target, the key listener and the menus' callback
 * target, so all of these share the fields below.
 */
final class GameScreen extends Canvas implements CommandListener, Runnable {
    /**
     * Current screen, with values as listed on paint. It starts at 0, and run sets it to 1 before
     * the first frame.
     */
    private int state = 0;
    
    /**
     * Holds the state in which '*' opened the main menu; menu item 0 puts it back, so play resumes
     * on the screen that was active.
     */
    public int pausedState = 0;
    /**
     * Key-down flags by index: 0 '*', 1 '#', 2 left, 3 right, 4 up, 5 down, 6 fire. keyPressed
     * sets them and keyReleased clears them.
     */
    public boolean[] keyHeld = new boolean[7];
    /**
     * Same indexing as keyHeld. A flag is true from a release until a handler resets it to false,
     * so one press and release triggers one action.
     */
    public boolean[] released = new boolean[7];
    
    private final StackMatchMIDlet midlet;
    private final Display display;
    /**
     * Time of the last processed frame. winLevel and loseLevel stamp it again so the time spent in
     * their saves does not count toward the next frame.
     */
    private long lastTime;
    
    /**
     * The loop keeps running only while this still refers to its own thread, so stopGame ends the
     * loop by clearing it; volatile makes that change visible to the loop thread.
     */
    private volatile Thread thread = null;
    /**
     * Milliseconds since the previous frame, set by run before each repaint; paint adds it to the
     * screen timers.
     */
    long frameTime;
    private boolean paused = false;
    
    public Image logoImage;
    public Image titleImage;
    public Image backgroundImage;
    public Image tilesImage;
    public Image frameImage;
    public Image handCursorImage;
    public Image arrowCursorImage;
    public Image stopCursorImage;
    
    /**
     * Black canvas-sized image that most screens draw first; if it is null, drawOffscreen fills
     * black directly.
     */
    private Image offscreen = null;
    private Font smallFont;
    private Font boldFont;
    private Font titleFont;
    
    private Random random;
    
    /**
     * Elapsed-time counters in milliseconds, each reset when its screen ends. Intro, win and lose
     * end after more than 3000, logo and splash after more than 1000, and the blink toggles after
     * more than 500.
     */
    private long levelTimer = 0L;
    private long logoTimer = 0L;
    private long winTimer = 0L;
    private long loseTimer = 0L;
    private long splashTimer = 0L;
    private long blinkTimer = 0L;
    
    /**
     * Visibility phase shared by the title prompt and the paused text, because drawTitle and
     * drawBlinkText both advance blinkTimer.
     */
    private boolean blinkOn = true;
    /**
     * startLevel reads this at index level-1, so only levels 1 to 10 are valid: level 1 gets
     * 100000 and level 10 gets 10000.
     */
    private int[] timeLimits = {
        100000, 90000, 80000, 70000, 60000, 50000, 
        40000, 30000, 20000, 10000
    };
    
    /**
     * Score carried in from earlier levels; the score on screen is this plus engine.getBonus().
     */
    public int scoreBase;
    private int currentLevel;
    
    /**
     * The nine positions match onMenuSelect's main-menu cases 0 to 8. Entries 2 and 3 switch
     * between two strings each to show the music and sound settings.
     */
    private String[] mainMenuItems = {
        Strings.get(0), Strings.get(1), Strings.get(31), 
        Strings.get(33), Strings.get(2), Strings.get(3), 
        Strings.get(4), Strings.get(5), Strings.get(6)
    };
    private Menu mainMenu;
    
    /**
     * Positions match the confirm-menu cases: 0 returns to the main menu, 1 starts level 1, 2
     * resumes the saved level.
     */
    private String[] confirmMenuItems = {
        Strings.get(35), Strings.get(1), Strings.get(37)
    };
    private Menu confirmMenu;
    
    public MusicPlayer music;
    /**
     * Y of the first credits line. drawCredits lowers it by one per paint, so the text scrolls up
     * one pixel per frame.
     */
    private int creditsScroll;
    private HighScores board;
    private NameForm nameForm;
    
    /**
     * Set by winLevel and cleared by startLevel; after the credits it decides whether the score
     * board comes before the menu.
     */
    private boolean levelWon = false;
    /**
     * Edge latch for '#', so holding the key toggles pause once instead of on every frame.
     */
    private boolean hashHeld = false;
    /**
     * Only index 4 is used: it is the fire latch that limits engine.move to one call per press.
     */
    private boolean[] actionLatched = new boolean[5];
    
    /**
     * Top-left of the background image centered on the canvas, computed in initGame; the engine,
     * timer bar and text are placed relative to it.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    
    public GameSettings save;
    /**
     * True from startLevel until a loss or the final credits; showMainMenu copies it into the
     * menu's startsAtZero flag.
     */
    private boolean gameInProgress = false;
    
    public ScrollableImage cursor;
    
    /**
     * Canvas-sized image and its Graphics, cleared to black when created.
     */
    public Image backBuffer;
    public Graphics backGraphics;
    GameEngine engine;
    private ProgressBar timerBar;
    
    /**
     * Prefetched in initGame by loadPlayer. A player that could not be created stays null, and
     * replaySound skips null players.
     */
    public Player matchSound = null;
    public Player missSound = null;
    public Player selectSound = null;
    public Player warningSound = null;
    public Player gameOverSound = null;
    public Player levelUpSound = null;

    /**
     * Sets only the fonts, references and random source. Images, menus and the engine wait for
     * initGame, but state 0 can be painted before that because it needs only smallFont and handles
     * a null offscreen.
     */
    public GameScreen(StackMatchMIDlet midlet, Display display) {
        this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.repaint();
        this.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        this.midlet = midlet;
        this.display = display;
        this.frameTime = 0L;
        this.random = new Random();
    }
    
    /**
     * Loads sounds and images, then builds the buffers and layout from the canvas size; startGame
     * calls it after setFullScreenMode. The offsets center the background: a 240x320 background on
     * a 240x400 canvas gives offsetX = 0 and offsetY = (400 - 320) / 2 = 40.
     */
    private void initGame() {
        this.save = new GameSettings();
        this.music = new MusicPlayer();
        
        this.matchSound = this.loadPlayer("/tilematch.wav", "audio/x-wav");
        this.missSound = this.loadPlayer("/tilemiss.wav", "audio/x-wav");
        this.selectSound = this.loadPlayer("/tileselect.wav", "audio/x-wav");
        this.warningSound = this.loadPlayer("/warning.wav", "audio/x-wav");
        this.gameOverSound = this.loadPlayer("/gameover.wav", "audio/x-wav");
        
        this.logoImage = StackMatchMIDlet.loadImage("condetsoft");
        this.titleImage = StackMatchMIDlet.loadImage("title");
        this.backgroundImage = StackMatchMIDlet.loadImage("bkg");
        this.tilesImage = StackMatchMIDlet.loadImage("tartsets");
        this.frameImage = StackMatchMIDlet.loadImage("frame");
        this.arrowCursorImage = StackMatchMIDlet.loadImage("cursor_arrow");
        this.handCursorImage = StackMatchMIDlet.loadImage("cursor_hand");
        this.stopCursorImage = StackMatchMIDlet.loadImage("cursor_stop");
        
        this.createOffscreen(this.getWidth(), this.getHeight());
        this.createBackBuffer(this.getWidth(), this.getHeight());
        this.offsetX = (this.getWidth() - this.backgroundImage.getWidth()) / 2;
        this.offsetY = (this.getHeight() - this.backgroundImage.getHeight()) / 2;
        
        // Both menus cover the whole canvas, and the counts 9 and 3 match their item arrays; the
        // ids 0 and 1 are the menu values onMenuSelect receives.
        this.mainMenu = new Menu(0, this.mainMenuItems, 9, new Bounds(0, 0, this.getWidth(), this.getHeight()), this.smallFont);
        this.confirmMenu = new Menu(1, this.confirmMenuItems, 3, new Bounds(0, 0, this.getWidth(), this.getHeight()), this.smallFont);
        this.nameForm = new NameForm(this.display, this);
        this.board = new HighScores(this.nameForm, this.getWidth(), this.getHeight(), this.smallFont);
        
        // Clears every fire latch so the first press after start registers.
        for(int i = 0; i < 5; ++i) {
            this.actionLatched[i] = false;
        }
        
        this.cursor = new ScrollableImage(this, this.arrowCursorImage);
        // The engine is placed at the background offset over a 240x320 area; startLevel configures
        // it again for each level before play.
        this.engine = new GameEngine(0, this, this.offsetX, this.offsetY, 240, 320, 5, 30000, 0);
        
        // The timer bar sits 4 px inside the background's top-left corner.
        int barX = this.offsetX + 4;
        int barY = this.offsetY + 4;
        this.timerBar = new ProgressBar(barX, barY, 50, 5, 255, 255, 255, 255, 0, 128, 50);
    }

    private void createBackBuffer(int width, int height) {
        this.backBuffer = Image.createImage(width, height);
        this.backGraphics = this.backBuffer.getGraphics();
        this.backGraphics.setColor(0x00000000);
        this.backGraphics.fillRect(0, 0, width, height);
    }

    private void createOffscreen(int width, int height) {
        this.offscreen = Image.createImage(width, height);
        Graphics graphics = this.offscreen.getGraphics();
        graphics.setColor(0x00000000);
        graphics.fillRect(0, 0, width, height);
    }

    /**
     * Fullscreen mode is set before initGame reads the canvas size. lastTime is stamped just
     * before start so the first frame measures only the startup gap.
     */
    public final synchronized void startGame() {
        this.setFullScreenMode(true);
        this.initGame();
        this.thread = new Thread(this);
        this.lastTime = System.currentTimeMillis();
        this.thread.start();
    }

    /**
     * Clearing the handle is the only stop signal; the loop sees it at its next condition check,
     * after the current frame or wait.
     */
    public final synchronized void stopGame() {
        this.thread = null;
    }

    /**
     * Each pass measures elapsed time, applies input, repaints the whole canvas and waits in
     * serviceRepaints for paint, then pauses so each frame takes at least 20 ms. A 7 ms frame
     * waits 13 ms; a 25 ms frame only yields.
     */
    public final void run() {
        long minFrame = 20L;
        Thread thread = Thread.currentThread();
        this.state = 1;
        this.music.play("inmenu.mid");
        
        try {
            // Ends when stopGame clears or replaces the handle, or when the quit menu item sets
            // midlet.ready.
            while(thread == this.thread && thread != null && !this.midlet.ready) {
                long currentTimeMillis = System.currentTimeMillis();
                this.frameTime = currentTimeMillis - this.lastTime;
                // Within the same millisecond the pass is skipped without moving lastTime, so the
                // time keeps adding up until it is nonzero.
                if(this.frameTime == 0L) {
                    continue;
                }
                
                this.lastTime = currentTimeMillis;
                this.updateInput();
                this.repaint(0, 0, this.getWidth(), this.getHeight());
                // Blocks until the pending paint has run, so paint sees this frame's frameTime
                // before the next pass changes it.
                this.serviceRepaints();
                if(this.frameTime < minFrame) {
                    // A timed wait on this object's monitor, taken under synchronized as wait
                    // requires.
                    synchronized(this) {
                        this.wait(minFrame - this.frameTime);
                    }
                } else if(thread != null) {
                    Thread.yield();
                }
            }
            
            // Reached only when the loop ends normally; an interrupt returns without closing the
            // music or calling quit.
            this.music.close();
            if(this.midlet != null) {
                this.midlet.quit();
            }
        } catch(InterruptedException ex) {
            return;
        }
    }

    private void drawOffscreen(Graphics graphics) {
        if(this.offscreen == null) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        } else {
            graphics.drawImage(this.offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * States: 0 loading, 1 logo, 2 splash, 3 title, 4 main menu, 5 restart confirm, 6 level intro,
     * 7 playing, 8 game over, 9 level won, 10 controls, 11 credits, 12 score board. States 1, 2, 6,
     * 8 and 9 are timed here and switch state on their own.
     */
    public final void paint(Graphics graphics) {
        switch(this.state) {
        case 0:
            this.drawOffscreen(graphics);
            this.drawTextCentered(graphics, Strings.get(7), this.smallFont);
            return;
        case 1:
            this.drawOffscreen(graphics);
            this.drawCentered(graphics, this.logoImage);
            // Timed screens advance inside paint, so their length depends on paint running once
            // per loop frame.
            this.logoTimer += this.frameTime;
            // At 20 ms frames the logo leaves on the 51st frame, when the total first exceeds 1000
            // (1020).
            if(this.logoTimer > 1000L) {
                this.state = 2;
                this.logoTimer = 0L;
                return;
            }
            break;
        case 2:
            this.drawOffscreen(graphics);
            this.drawTextCentered(graphics, Strings.get(8), this.boldFont);
            this.splashTimer += this.frameTime;
            if(this.splashTimer > 1000L) {
                // showTitle also resets the blink and clears any pending fire release before the
                // title takes input.
                this.showTitle();
                this.splashTimer = 0L;
                return;
            }
            break;
        case 3:
            this.drawOffscreen(graphics);
            this.drawBackground(graphics);
            this.drawTitle(graphics);
            return;
        case 4:
            this.drawOffscreen(graphics);
            this.drawBackground(graphics);
            this.mainMenu.paint(graphics);
            return;
        case 5:
            this.drawOffscreen(graphics);
            this.drawBackground(graphics);
            this.confirmMenu.paint(graphics);
            return;
        case 6:
            this.drawOffscreen(graphics);
            this.drawBackground(graphics);
            this.drawTextCentered(graphics, Strings.get(9) + " " + this.currentLevel, this.boldFont);
            this.levelTimer += this.frameTime;
            // After more than 3000 the intro hands over to play; startPlaying starts the music and
            // sets state 7.
            if(this.levelTimer > 3000L) {
                this.levelTimer = 0L;
                this.startPlaying();
                return;
            }
            break;
        case 7:
            this.drawGameScene(graphics);
            // Level completion is checked before the end conditions. Both hasNoMoreMatches and
            // hasLost lead to the game-over path, state 8.
            if(this.engine.isLevelComplete()) {
                this.winLevel();
                return;
            }
            
            if(this.engine.hasNoMoreMatches() || this.engine.hasLost()) {
                this.loseLevel();
                return;
            }
            break;
        case 8:
            this.drawGameScene(graphics);
            
            // While paused the message is hidden and the end-screen timer stops, so the wait
            // resumes where it left off.
            if(!this.paused) {
                if(this.engine.hasNoMoreMatches()) {
                    this.drawTextCentered(graphics, Strings.get(10), this.titleFont);
                } else if(this.engine.hasLost()) {
                    this.drawTextCentered(graphics, Strings.get(13), this.titleFont);
                }
                
                this.loseTimer += this.frameTime;
                if(this.loseTimer > 3000L) {
                    this.loseTimer = 0L;
                    // If the board finds the player (index not -1), the board is shown; otherwise
                    // the game goes back to the main menu.
                    if(this.board.indexOfPlayer() != -1) {
                        this.showHighScores();
                        return;
                    }
                    this.showMainMenu();
                    return;
                }
            }
            break;
        case 9:
            this.drawGameScene(graphics);
            if(!this.paused) {
                // Level 10 is the last, matching the ten time limits: it shows its own message and
                // leads to the credits instead of a next level.
                if(this.currentLevel == 10) {
                    this.drawTextCentered(graphics, Strings.get(11), this.titleFont);
                } else {
                    this.drawTextCentered(graphics, Strings.get(12), this.titleFont);
                }

                this.winTimer += this.frameTime;
                if(this.winTimer > 3000L) {
                    this.winTimer = 0L;
                    if(this.currentLevel == 10) {
                        this.gameInProgress = false;
                        this.showCredits();
                        return;
                    }
                    
                    this.startLevel(this.currentLevel + 1);
                    return;
                }
            }
            break;
        case 10:
            this.drawOffscreen(graphics);
            this.drawBackground(graphics);
            this.drawControls(graphics);
            return;
        case 11:
            this.drawOffscreen(graphics);
            this.drawBackground(graphics);
            this.drawCentered(graphics, this.logoImage);
            this.drawCredits(graphics);
            this.drawLetterbox(graphics);
            return;
        case 12:
            this.drawOffscreen(graphics);
            this.drawBackground(graphics);
            this.board.draw(graphics);
        }
    }

    /**
     * Only when the canvas is larger than 240x320, paints black over the margins around the
     * centered 240x320 area, covering credit lines that scroll outside it.
     */
    private void drawLetterbox(Graphics graphics) {
        if(this.getWidth() > 240 || this.getHeight() > 320) {
            int right = this.offsetX + 240;
            int bottom = this.offsetY + 320;
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, this.offsetX, this.getHeight());
            graphics.fillRect(right, 0, this.getWidth(), this.getHeight());
            graphics.fillRect(this.offsetX, 0, right, this.offsetY);
            graphics.fillRect(this.offsetX, bottom, right, this.getHeight());
        }
    }

    /**
     * Clears any leftover fire release so a release from the previous screen cannot skip the
     * title.
     */
    private void showTitle() {
        this.blinkTimer = 0L;
        this.blinkOn = true;
        this.released[6] = false;
        this.state = 3;
        if(this.save.musicOn) {
            this.music.start(true);
        }
    }

    private void showControls() {
        this.state = 10;
    }
    
    private void showHighScores() {
        this.state = 12;
    }

    /**
     * The prompt is centered horizontally, 8 px above the background's bottom edge, and toggles
     * after each 500 of frame time.
     */
    private void drawTitle(Graphics graphics) {
        int x = (this.getWidth() - this.titleImage.getWidth()) / 2;
        int y = (this.getHeight() - this.titleImage.getHeight()) / 2;
        graphics.drawImage(this.titleImage, x, y, Graphics.TOP | Graphics.LEFT);
        if(this.blinkOn) {
            drawTextAt(graphics, Strings.get(14), this.smallFont, 
                this.getWidth()/2, this.backgroundImage.getHeight() - 8 + offsetY);
        }

        this.blinkTimer += this.frameTime;
        if(this.blinkTimer > 500L) {
            this.blinkOn = !this.blinkOn;
            this.blinkTimer = 0L;
        }
    }

    /**
     * Shares blinkTimer and blinkOn with drawTitle; a pause resets both, so the paused text starts
     * visible.
     */
    private void drawBlinkText(Graphics graphics, String text, Font font) {
        if(this.blinkOn) {
            drawTextCentered(graphics, text, font);
        }

        this.blinkTimer += this.frameTime;
        if(this.blinkTimer > 500L) {
            this.blinkOn = !this.blinkOn;
            this.blinkTimer = 0L;
        }
    }

    private void drawCentered(Graphics graphics, Image image) {
        graphics.drawImage(image, (this.getWidth() - image.getWidth()) / 2, 
            (this.getHeight() - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Centers text on (centerX, centerY) and draws a grey copy with a white copy 1 px down-right
     * as a shadow.
     */
    private static void drawTextAt(Graphics graphics, String text, Font font, int centerX, int centerY) {
        int halfWidth = font.stringWidth(text) / 2;
        int halfHeight = font.getHeight() / 2;
        int x = centerX - halfWidth;
        int y = centerY - halfHeight;
        graphics.setFont(font);
        graphics.setColor(64, 64, 64);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(255, 255, 255);
        graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Same shadowed drawing as drawTextAt, but centered on the whole canvas: a 100 px string on a
     * 240 px canvas starts at x = 70.
     */
    private void drawTextCentered(Graphics graphics, String text, Font font) {
        int x = (this.getWidth() - font.stringWidth(text)) / 2;
        int y = (this.getHeight() - font.getHeight()) / 2;
        graphics.setFont(font);
        graphics.setColor(64, 64, 64);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(255, 255, 255);
        graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Lines are spaced by font height plus 3. Once the block's top has moved up by its full
     * height, scrolling restarts from the canvas bottom: with a 12 px font and 11 lines,
     * totalHeight = 132 + 30 = 162, so it wraps at -162.
     */
    private void drawCredits(Graphics graphics) {
        String[] lines = {
            "Stack Match", "Version 1.0", "", 
            "Design & Programming", "Alex Morgan", "", 
            "Arts", "Sam and Alex", "", 
            "Thanks to", "Robin & Jamie K."
        };
        int totalHeight = this.smallFont.getHeight() * lines.length + 
            3 * (lines.length - 1);
        int y = this.creditsScroll;
        graphics.setFont(this.smallFont);
        
        for(int i = 0; i < lines.length; ++i) {
            int x = (this.getWidth() - this.smallFont.stringWidth(lines[i])) / 2;
            graphics.setColor(0x00808080);
            graphics.drawString(lines[i], x, y, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0x00ffffff);
            graphics.drawString(lines[i], x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            y += this.smallFont.getHeight() + 3;
        }

        --this.creditsScroll;
        if(this.creditsScroll <= -totalHeight) {
            this.creditsScroll = this.getHeight();
        }
    }

    /**
     * Eight rows, each pairing a key label with an action string. The pair is centered on the
     * width of the first key label, three spaces and the second action; the actions column starts
     * after the label and the spaces.
     */
    private void drawControls(Graphics graphics) {
        String title = Strings.get(15);
        String[] keys = {
            Strings.get(16), "2", "8", "4", "6", 
            "5", "*", "#"
        };
        String[] actions = {
            Strings.get(26), Strings.get(18), Strings.get(19), 
            Strings.get(20), Strings.get(21), Strings.get(22), 
            Strings.get(23), Strings.get(29)
        };
        int spacing = this.smallFont.getHeight();
        // With a 12 px font, lineHeight = 37 and listHeight = 142, so on a 320 px canvas the title
        // sits at y = 89 and the first row at 126, with later rows 13 px apart.
        int lineHeight = spacing + spacing * 2 + 1;
        int listHeight = spacing * 11 + 10;
        int top = (this.getHeight() - listHeight) / 2;
        graphics.setFont(this.smallFont);
        int titleX = (this.getWidth() - this.smallFont.stringWidth(title)) / 2;
        graphics.setColor(0x00808080);
        graphics.drawString(title, titleX, top, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0x00ffffff);
        graphics.drawString(title, titleX + 1, top + 1, Graphics.TOP | Graphics.LEFT);
        int rowY = top + lineHeight;
        int keyX;
        int actionX = (keyX = (this.getWidth() - 
            this.smallFont.stringWidth(Strings.get(16) + "   " + actions[1])) / 2) +
            this.smallFont.stringWidth(Strings.get(16) + "   ");

        for(int i = 0; i < keys.length; ++i) {
            graphics.setColor(0x00808080);
            graphics.drawString(keys[i], keyX, rowY, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0x00ffffff);
            graphics.drawString(keys[i], keyX + 1, rowY + 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0x00808080);
            graphics.drawString(actions[i], actionX, rowY, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0x00ffffff);
            graphics.drawString(actions[i], actionX + 1, rowY + 1, Graphics.TOP | Graphics.LEFT);
            rowY = rowY + spacing + 1;
        }
    }

    /**
     * Resumes at the saved level. startLevel(1) writes a zero score to the save, so a saved level
     * of 1 resumes at 0.
     */
    private void resumeGame() {
        this.startLevel(this.save.level);
        this.scoreBase = this.save.score;
    }

    /**
     * Level 1 resets the saved progress (level 1, score 0, progressSaved 0) and writes it; other
     * levels take the saved score. The engine gets level % 3 (level 4 gives 1, level 3 gives 0)
     * and the level's time limit, and is begun before the intro in state 6 starts.
     */
    private void startLevel(int level) {
        this.currentLevel = level;
        this.paused = false;
        this.gameInProgress = true;
        
        if(this.currentLevel == 1) {
            this.scoreBase = 0;
            this.save.level = this.currentLevel;
            this.save.score = this.scoreBase;
            this.save.progressSaved = 0;
            this.save.save();
        } else {
            this.scoreBase = this.save.score;
        }

        this.levelWon = false;
        this.levelTimer = 0L;
        this.engine.configure(this.currentLevel % 3, 50, 
            this.timeLimits[this.currentLevel - 1], 0);
        this.engine.begin();
        // Refreshes the timer bar so the intro shows the new level's full time instead of the
        // previous level's remainder.
        this.timerBar.setValue(this.engine.getTimeLeft());
        this.music.play("ingame.mid");
        this.state = 6;
    }

    private void startPlaying() {
        if(this.save.musicOn) {
            this.music.start(true);
        }
        this.state = 7;
    }

    /**
     * Remainder of the absolute value of a random int: with bound 5, a draw of -13 gives 13 % 5 =
     * 3. The bound must not be zero.
     */
    public final int randomInt(int bound) {
        return Math.abs(this.random.nextInt()) % bound;
    }

    /**
     * Submits and saves the score, resets the lose timer and restamps lastTime so the 3000 wait
     * starts now, then enters state 8 and plays the game-over sound.
     */
    private void loseLevel() {
        this.gameInProgress = false;
        this.board.submitScore(this.scoreBase + this.engine.getBonus());
        this.board.saveScores();
        this.loseTimer = 0L;
        this.lastTime = System.currentTimeMillis();
        this.state = 8;
        this.replaySound(this.gameOverSound);
    }

    /**
     * Starts the scroll at the canvas bottom and clears any pending fire release, so a release
     * from the menu does not skip the credits.
     */
    private void showCredits() {
        this.released[6] = false;
        this.creditsScroll = this.getHeight();
        this.state = 11;
    }

    /**
     * Returns at once if already in state 9, so a second call cannot submit the score or save
     * again.
     */
    private void winLevel() {
        if(this.state == 9) return;
        
        // Computed before the save, so the stored score includes this level's bonus; level 10
        // submits it but writes no progress.
        int score = this.scoreBase + this.engine.getBonus();
        if(this.currentLevel < 10) {
            int nextLevel = this.currentLevel + 1;
            // Progress is written only when it moves past the saved level, so replaying an earlier
            // level never lowers the save. progressSaved = 1 marks saved progress, which makes "new
            // game" ask for confirmation first.
            if(nextLevel > this.save.level) {
                this.save.level = nextLevel;
                this.save.score = score;
                this.save.progressSaved = 1;
                this.save.save();
            }
        }

        this.levelWon = true;
        this.board.submitScore(score);
        this.board.saveScores();
        this.winTimer = 0L;
        this.lastTime = System.currentTimeMillis();
        this.state = 9;
        this.replaySound(this.levelUpSound);
    }

    /**
     * Title, board, controls and credits react only to a completed fire press, and the flag is
     * consumed so one release triggers one action. Menus handle their own input. Every other state
     * falls through to the in-game keys.
     */
    private void updateInput() {
        if(this.state == 3) {
            if(this.released[6]) {
                this.released[6] = false;
                // Fire on the title screen puts the name form on the display in place of this
                // canvas.
                this.display.setCurrent(this.nameForm);
            }
            return;
        }
        
        if(this.state == 12) {
            if(this.released[6]) {
                this.released[6] = false;
                this.showMainMenu();
            }
            return;
        }
        
        if(this.state == 10) {
            if(this.released[6]) {
                this.released[6] = false;
                this.showMainMenu();
            }
            return;
        }
        
        if(this.state == 11) {
            if(this.released[6]) {
                this.released[6] = false;
                // After the credits the board is shown only if a level was won and the board finds
                // the player.
                if(this.levelWon && this.board.indexOfPlayer() != -1) {
                    this.showHighScores();
                } else {
                    this.showMainMenu();
                }
            }
            return;
        }
        
        if(this.state == 4) {
            this.mainMenu.handleInput(this);
            return;
        }
        
        if(this.state == 5) {
            this.confirmMenu.handleInput(this);
            return;
        } 
        
        // In every state that reaches here, play included, '*' records the current state and opens
        // the main menu; item 0 there returns to that state.
        if(this.keyHeld[0]) {
            this.pausedState = this.state;
            this.showMainMenu();
        }
        
        if(this.keyHeld[1]) {
            if(!this.hashHeld) {
                this.hashHeld = true;
                this.paused = !this.paused;
                // Pausing stops the music and resuming restarts it, but only while music is on in
                // the settings.
                if(this.paused) {
                    this.blinkTimer = 0L;
                    this.blinkOn = true;
                    if(this.save.musicOn) {
                        this.music.stop();
                    }
                } else if(this.save.musicOn) {
                    this.music.start(true);
                }
            }
        } else {
            this.hashHeld = false;
        }

        this.updatePlayerMovement();
    }

    /**
     * Each held direction moves the cursor one step per frame. Fire calls engine.move at the
     * cursor once per press, using actionLatched[4]; nothing moves outside state 7 or while
     * paused.
     */
    private void updatePlayerMovement() {
        if(this.state != 7 || this.paused) return;
        if(this.keyHeld[2]) {
            this.cursor.move(-1, 0);
        }

        if(this.keyHeld[3]) {
            this.cursor.move(1, 0);
        }

        if(this.keyHeld[4]) {
            this.cursor.move(0, -1);
        }

        if(this.keyHeld[5]) {
            this.cursor.move(0, 1);
        }

        if(this.keyHeld[6]) {
            // Returning here is safe because fire is the last key checked.
            if(this.actionLatched[4]) return;
            
            this.engine.move(this.cursor.getX(), this.cursor.getY());
            this.actionLatched[4] = true;
        } else {
            this.actionLatched[4] = false;
        }
    }

    /**
     * Draws the engine, passing false while paused, and gives it the cursor position. Then it
     * draws the score, timer bar, optional hint and cursor, and the blinking paused text while
     * paused.
     */
    private synchronized void drawGameScene(Graphics graphics) {
        this.engine.draw(graphics, !this.paused);
        this.engine.moveCursor(this.cursor.getX(), this.cursor.getY());
        String label = Strings.get(27) + ": " + (this.scoreBase + this.engine.getBonus());
        // The center x puts the label's right edge 5 px inside the background's right edge: a 60
        // px label on a 240 px background at offset 0 is centered at 205 and spans 175 to 235.
        drawTextAt(graphics, label, this.smallFont, this.offsetX + 
            (this.backgroundImage.getWidth() - this.smallFont.stringWidth(label) / 2 - 5), 
            this.offsetY + this.smallFont.getHeight() / 2);
        // The bar is refreshed from the engine every frame, paused or not.
        this.timerBar.setValue(this.engine.getTimeLeft());
        this.timerBar.draw(graphics);
        
        if(this.engine.showsHint()) {
            drawTextAt(graphics, Strings.get(28), this.smallFont, 
                this.getWidth()/2, offsetY + 
                (this.backgroundImage.getHeight() - this.smallFont.getHeight() / 2));
        }
        
        this.cursor.draw(graphics);
        if(this.paused) {
            this.drawBlinkText(graphics, Strings.get(30), this.boldFont);
        }
    }

    /**
     * Selection starts at item 0 (back to the main menu), and the pending fire release is cleared
     * so the press that opened this menu does not choose for it.
     */
    private void confirmRestart() {
        this.confirmMenu.startsAtZero = true;
        this.confirmMenu.updateSelection();
        this.released[6] = false;
        this.state = 5;
    }

    /**
     * Rebuilds the music and sound labels from the saved settings and restarts the menu music;
     * selection starts at zero only while a game is in progress.
     */
    public final void showMainMenu() {
        this.mainMenu.startsAtZero = this.gameInProgress;
        this.mainMenu.updateSelection();
        this.released[6] = false;
        this.mainMenuItems[2] = this.save.musicOn ? 
            Strings.get(31) : Strings.get(32);
        this.mainMenuItems[3] = this.save.soundOn ? 
            Strings.get(33) : Strings.get(34);
        this.music.play("inmenu.mid");
        
        if(this.save.musicOn) {
            this.music.start(true);
        }
        
        this.state = 4;
    }

    /**
     * menu is the id given when the menu was built: 0 is the main menu, 1 the restart
     * confirmation; item is the chosen position in its item array.
     */
    public final void onMenuSelect(int menu, int item) {
        if(menu == 0) {
            switch(item) {
            case 0:
                this.music.play("ingame.mid");
                if(this.save.musicOn) {
                    this.music.start(true);
                }
                // Returns to the state saved when '*' opened the menu, so a game left in play
                // continues from there.
                this.state = this.pausedState;
                return;
            case 1:
                // With saved progress, a new game goes through the confirmation menu first instead
                // of overwriting the save at once.
                if(this.save.progressSaved > 0) {
                    this.confirmRestart();
                    return;
                }
                this.startLevel(1);
                return;
            case 2:
                this.save.musicOn = !this.save.musicOn;
                this.save.save();
                if(this.save.musicOn) {
                    this.mainMenuItems[2] = Strings.get(31);
                    this.music.start(true);
                    return;
                }
                this.mainMenuItems[2] = Strings.get(32);
                this.music.stop();
                return;
            case 3:
                this.save.soundOn = !this.save.soundOn;
                this.save.save();
                if(this.save.soundOn) {
                    this.mainMenuItems[3] = Strings.get(33);
                    return;
                }
                this.mainMenuItems[3] = Strings.get(34);
                return;
            case 4:
                this.showHighScores();
                break;
            case 5:
                this.showControls();
                break;
            case 6:
                GameAlert.show(this.display);
                break;
            case 7:
                this.showCredits();
                break;
            case 8:
                // Setting ready ends run's loop, which then closes the music and calls quit.
                this.midlet.ready = true;
                return;
            }
        } else {
            switch(item) {
            case 0:
                this.showMainMenu();
                return;
            case 1:
                this.startLevel(1);
                return;
            case 2:
                this.resumeGame();
            }
        }
    }

    /**
     * Does nothing; input arrives through keyPressed and keyReleased.
     */
    public final void commandAction(Command command,
        Displayable displayable) {
    }

    /**
     * Maps a key to an index (see keyHeld), first by game action and otherwise by digit; it sets
     * the held flag and clears the release flag, so a new release must follow this press.
     */
    public final void keyPressed(int keyCode) {
        int index = -1;
        switch(this.getGameAction(keyCode)) {
        case 0:
            // Game action 0 means the device gave no action for this key, so the digit keys are
            // read directly: '2' up, '4' left, '5' fire, '6' right, '8' down.
            switch(keyCode) {
            case Canvas.KEY_NUM4:
                this.keyHeld[2] = true;
                index = 2;
                break;
            case Canvas.KEY_NUM5:
                this.keyHeld[6] = true;
                index = 6;
                break;
            case Canvas.KEY_NUM6:
                this.keyHeld[3] = true;
                index = 3;
                break;
            case Canvas.KEY_NUM2:
                this.keyHeld[4] = true;
                index = 4;
                break;
            case Canvas.KEY_NUM8:
                this.keyHeld[5] = true;
                index = 5;
                break;
            }
            break;
        case Canvas.UP:
            this.keyHeld[4] = true;
            index = 4;
            break;
        case Canvas.LEFT:
            this.keyHeld[2] = true;
            index = 2;
            break;
        case Canvas.RIGHT:
            this.keyHeld[3] = true;
            index = 3;
            break;
        case Canvas.DOWN:
            this.keyHeld[5] = true;
            index = 5;
            break;
        case Canvas.FIRE:
            this.keyHeld[6] = true;
            index = 6;
            break;
        }
        
        // unmapped keys leave the release flags untouched
        if(index != -1) {
            this.released[index] = false;
        }
        // '*' and '#' are checked by key code after the switch, because they have no game
        // action. Any other key returns here.
        if(keyCode == Canvas.KEY_STAR) {
            this.keyHeld[0] = true;
            index = 0;
        } else {
            if(keyCode != Canvas.KEY_POUND) {
                return;
            }
            this.keyHeld[1] = true;
            index = 1;
        }
        
        this.released[index] = false;
    }

    /**
     * Mirrors keyPressed with the same mapping: clears the held flag and sets the release flag
     * that the input handlers consume.
     */
    public final void keyReleased(int keyCode) {
        int index = -1;
        switch(this.getGameAction(keyCode)) {
        case 0:
            switch(keyCode) {
            case Canvas.KEY_NUM4:
                this.keyHeld[2] = false;
                index = 2;
                break;
            case Canvas.KEY_NUM5:
                this.keyHeld[6] = false;
                index = 6;
                break;
            case Canvas.KEY_NUM6:
                this.keyHeld[3] = false;
                index = 3;
                break;
            case Canvas.KEY_NUM2:
                this.keyHeld[4] = false;
                index = 4;
                break;
            case Canvas.KEY_NUM8:
                this.keyHeld[5] = false;
                index = 5;
                break;
            }
            break;
        case Canvas.UP:
            this.keyHeld[4] = false;
            index = 4;
            break;
        case Canvas.LEFT:
            this.keyHeld[2] = false;
            index = 2;
            break;
        case Canvas.RIGHT:
            this.keyHeld[3] = false;
            index = 3;
            break;
        case Canvas.DOWN:
            this.keyHeld[5] = false;
            index = 5;
            break;
        case Canvas.FIRE:
            this.keyHeld[6] = false;
            index = 6;
            break;
        }
        
        // unmapped keys leave the release flags untouched
        if(index != -1) {
            this.released[index] = true;
        }
        if(keyCode == Canvas.KEY_STAR) {
            this.keyHeld[0] = false;
            index = 0;
        } else {
            if(keyCode != Canvas.KEY_POUND) {
                return;
            }
            this.keyHeld[1] = false;
            index = 1;
        }
        
        this.released[index] = true;
    }

    /**
     * Draws the width x height region of image starting at (offsetX, offsetY) onto (x, y), then
     * restores a full-canvas clip. A tile at (32, 0) in a strip drawn at (100, 50) puts the strip
     * at (68, 50).
     */
    public final void drawClipped(Graphics graphics, int x, int y, int width, 
        int height, Image image, int offsetX, int offsetY) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    private void drawBackground(Graphics graphics) {
        graphics.drawImage(this.backgroundImage, this.offsetX, this.offsetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Creates the player from a resource stream and prefetches it so playback starts with less
     * delay. On an IOException or MediaException it returns whatever was created, which is null if
     * creation failed.
     */
    private Player loadPlayer(String path, String type) {
        Player player = null;
        
        try
        {
            player = Manager.createPlayer(this.getClass().getResourceAsStream(path), type);
            player.prefetch();
            return player;
        }
        catch(IOException ex)
        {
            return player;
        }
        catch(MediaException ex)
        {
            return player;
        }
    }

    /**
     * Rewinds and restarts the clip each time, so a sound that is still playing starts over. It
     * does nothing with sound off or a null player, and it ignores media errors.
     */
    public final void replaySound(Player player) {
        if(!this.save.soundOn) return;
        try
        {
            if(player != null)
            {
                player.stop();
                player.setMediaTime(0L);
                player.start();
            }
        }
        catch(MediaException ex)
        {
            return;
        }
    }
}
