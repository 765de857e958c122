/*
 * Runs a hurdle-race game on a fixed 176 by 208 screen from one full-screen canvas, and its paint
 * method holds both the drawing and the per-frame game logic. The run thread calls setState on
 * every tick. setState loads the resources for nextState once and sets state, then run forces a
 * synchronous repaint and sleeps so ticks are at least about 100 ms apart. Each paint derives
 * newly pressed keys from the masks the key callbacks fill in, draws the screen for the current
 * state, and then handles that screen's input. Most screen changes set state to 100, nextState to
 * the target and loadingDone to false, so the next tick performs the load. Races move a player
 * Runner and autopiloted rivals along a 3300-unit track with hurdles, and stats, level and lives
 * can be saved to a record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The key masks, the current Graphics and the DirectGraphics are static so that the static helpers
 * drawSprite, setDelay and keyCodeToMask can reach them; every instance shares these values.
 */
public final class RushCanvas extends FullCanvas implements Runnable {

    /**
     * Cleared by the state 0 draw or by the main menu's exit item; run() then leaves its loop and
     * destroys the MIDlet.
     */
    public boolean running = true;
    public boolean displayRequested;
    /**
     * Bit of the key currently held, written by keyPressed and keyRepeated. A new press replaces
     * the value instead of adding to it, so only one key is tracked at a time.
     */
    public static int inputSnapshot;
    /**
     * Bits of keys released before any paint had seen them pressed. When this is nonzero, paint
     * clears inputSnapshot at its end, so a quick tap between two frames still counts for exactly
     * one frame.
     */
    public static int keyUpMask;
    /**
     * inputSnapshot as it was at the previous paint. paint uses it for edge detection, keyReleased
     * uses it to choose how to clear a bit, and the races use it to tell that select is still
     * held.
     */
    public static int lastInputSnapshot;
    /**
     * Keys that became pressed since the previous paint. A held key yields its bit for one frame
     * only, so menus move one step per press.
     */
    public static int keyDownMask;
    public long frameStart;
    public long frameTime;
    /**
     * Current screen: -1 and 1 are splashes, 2 the main menu, 3 the game menu, 4 to 9 help, 10 to
     * 12 training, 13 the region map, 14 and 23 races, 15 results, 20 to 22 story, 24 closing
     * text, 100 loading and 101 a splash image. A paused race adds 100 and a hidden canvas adds
     * 300.
     */
    public int state = 0;
    public Font normalFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Graphics currentGraphics;
    public int scrollX;
    public Image[] images;
    public Image mainImage;
    public Image sideImage;
    public Image backgroundTile;
    public TextWrapper text;
    public byte mainMenuIndex = 1;
    public byte mainMenuCount = 5;
    public byte helpMenuIndex = 1;
    public byte helpMenuCount = 5;
    public byte gameMenuIndex = 1;
    public byte gameMenuCount = 3;
    public byte pauseMenuIndex = 1;
    public byte pauseMenuCount = 4;
    public byte trainingMenuIndex = 1;
    public byte trainingMenuCount = 2;
    public byte regionIndex = 1;
    public byte regionCount = 4;
    /**
     * Frame counter reused per screen. On the state 1 splash it counts down from its starting 5,
     * and during training it counts up and ends the session at 20.
     */
    public byte timer = 5;
    /**
     * Race start clock. A race load sets it to -40 and every race frame adds one; digits show from
     * -29 to 0 and a legal start needs 0 or more.
     */
    public int startCounter = -30;
    public Runner player;
    public Runner[] rivals;
    public Runner rival;
    /**
     * Early starts in the current race; the third one ends the race.
     */
    public byte fouls = 0;
    public static DirectGraphics directGraphics;
    public SpriteAnimator animation;
    public SpriteAnimator altAnimation;
    public SpriteAnimator refereeAnimation;
    /**
     * Finishing position, 0 for first. The results screen puts 0 to 2 on the podium and anything
     * from 3 up, including the 5 set after three fouls, on a black screen.
     */
    public byte placing = 0;
    /**
     * Hurdle track positions, 300 units apart. drawObstacles reads only the first ten, one per
     * hurdleStates entry, and the last value equals the finish position drawScene uses.
     */
    public short[] hurdlePositions = {300, 600, 900, 1200, 1500, 1800, 2100, 2400, 2700, 3000, 3300};
    /**
     * Per-hurdle value that selects the sprite column (47 times the value) and the crop size once
     * the hurdle is behind the player; every race load resets all of them to 1.
     */
    public byte[] hurdleStates = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public Image sheetImage;
    public Image iconSheet;
    public Image headsImage;
    public Image skyImage;
    public byte page = 1;
    public Random random;
    public boolean textAtBottom = true;
    /**
     * Cursor spot for each region on the map image, indexed by regionIndex - 1; paint offsets x by
     * +7 and y by -2 when drawing the cursor.
     */
    public short[] regionX = {27, 57, 68, 132};
    public byte[] regionY = {24, 35, 37, 28};
    /**
     * Drawn centred at x 92 (America at 94), so the leading spaces shift where the shorter names
     * land.
     */
    public String[] regionNames = {"Europe", " China", " Japan", "America"};
    /**
     * Flipped every frame by the cursor screens, which makes the cursor alternate between plain
     * and mirrored.
     */
    private boolean blink = true;
    /**
     * Story and race progress. Loading 20, 21 or 22 each adds one, so a round visits 20 at 1, 4,
     * 7, 10, then 21 at 2, 5, 8, 11, then 22 at 3, 6, 9, 12, and reaching 13 leads to the closing
     * text.
     */
    public int level;
    /**
     * When true, the main menu draws the highlighted item's label. Entering the menu and every
     * cursor move set it.
     */
    private boolean titleDirty;
    public byte[] saveBuffer;
    /**
     * Whether the pause overlay is open on the game menu (state 3). Races pause differently, by
     * adding 100 to state.
     */
    private boolean pauseOpen = false;
    /**
     * Attempts left. Each load of state 20 resets it to 3. A challenge takes one on entry and
     * returns it if the player backs out, and a completed training session takes one.
     */
    public byte lives = 3;
    /**
     * False means setState still has to load nextState. Every transition clears it, and each load
     * case in setState sets it again.
     */
    public boolean loadingDone = false;
    // image indices shown beside each story page, per level
    public static byte[][] storyImages = {{1, 2, 1, 2}, {1, 2}, {1, 2, 1, 2, 5}, {3, 2, 3, 2}, {1, 2}, {3, 2, 3, 2, 3, 5},
            {3, 2, 3, 4, 2, 4, 2, 4}, {2, 3, 2, 1, 2}, {2, 1}, {2, 1, 2}, {4, 2, 3, 2, 3}, {1, 2, 3, 2, 4, 2}, {1, 2},
            new byte[0], new byte[0], {2, 1}, new byte[0], new byte[0], {2, 1}, new byte[0], new byte[0], {2, 1}};
    /**
     * Number of storyImages entries shown so far. It starts at 1 because a story load already
     * places entries 0 and 1 in the two portraits.
     */
    private byte storyStep;
    /**
     * Set when the page about to be shown starts a new section. drawBackdrop consumes it on its
     * next call to bring in the next portrait.
     */
    private boolean advanceStory;
    /**
     * Horizontal shift of the tiled background, kept within 0 to 58 (one tile width). Screens add
     * one per frame to produce a slow scroll.
     */
    public int curOffset;
    private Runner rival2;
    private Runner rival3;
    /**
     * False only while setState is loading, so key presses arriving during a load are dropped.
     */
    private boolean inputEnabled = true;
    /**
     * Frames during which key presses are ignored. setDelay sets it on each load and run() takes
     * one off per tick.
     */
    private static int inputDelay;
    /**
     * Screen that run() passes to setState on every tick; it only has an effect while loadingDone
     * is false.
     */
    private int nextState;
    public Player musicPlayer;
    public VolumeControl volumeControl;
    private boolean musicOn = true;
    private String[] onOffLabels = {"On", "Off"};
    /**
     * Frames left for the SaveOk box. The select actions on the pause menus wait until it is back
     * at 0.
     */
    private int saveMessageTimer = 0;

    /**
     * Returns the label drawn after "Music" in both pause menus.
     */
    private String getMuteState() {
        if (musicOn) {
            return onOffLabels[0];
        }

        return onOffLabels[1];

    }

    /**
     * Enters with state 100 and loads the state 1 splash directly. nextState stays 0, but
     * loadingDone is true after this call, so run() does nothing with it until the splash requests
     * the main menu.
     */
    public RushCanvas() {
        // unused table
        byte[] unusedTable = {2, 74, 58, 64, 4, 0, -97, 24, 106, -92,
                32, 94, -92, -22, -125, 85, 33, 4, -109, -87,
                122, -102, -87, 8, 23, -87, 8, 26, -87, 8,
                40, -99, 72, 65, 39, 42, 66, 6, 106, 86,
                -88, 57, 82, 16, 73, 90, -103, -87, -54, -112,
                -127, -102, -112, -127, -54, -112, -126, -118, -44, -124,
                9, 84, -124, 18, 106, -91, -22, 74, -92, 32,
                94, -90, -86, -94, 85, 33, 4, -102, -87, 8,
                40, -107, 72, 64, -67, 72, 64, -107, 72, 65,
                38, -86, 94, -92, -86, 66, 5, -22, 106, -86,
                37, 82, 16, 73, -86, -112, -126, -119, 84, -124,
                11, -44, 0};

        level = 0;
        state = 100;
        loadingDone = false;
        setState(1);
        text = new TextWrapper(normalFont.getHeight(), 1);
        saveBuffer = new byte[7];
        // These images are loaded and dropped as a group by SpriteCache.loadImages and
        // unloadImages, which setState calls on every load.
        SpriteCache.register("/caipan.png");
        SpriteCache.register("/ok1.png");
        SpriteCache.register("/ok2.png");
        SpriteCache.register("/ok3.png");
        SpriteCache.register("/ok4.png");
        SpriteCache.register("/feixiang_0.png");
        // The player starts with all four stats at 4 until a save is continued.
        resetPlayer();

        curOffset = 0;
        try {
            // Plays the MIDI track with loop count -1, which repeats it without end, at volume 99
            // on the 0 to 100 scale. Any failure is swallowed, so the game runs silent instead of
            // stopping.
            musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/sound.mid"), "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            musicPlayer.setLoopCount(-1);
            volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
            volumeControl.setLevel(99);
            musicPlayer.start();
        } catch (Exception e) {
        }
    }

    /**
     * Makes this canvas current only if requestDisplay was called since the last resume, then
     * requests a repaint either way.
     */
    public final void resumeDisplay() {
        if (displayRequested) {
            displayRequested = false;
            Display.getDisplay(ExampleMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

    /**
     * Passes null to Display.setCurrent, which MIDP treats as a request to send the application to
     * the background.
     */
    public static void clearDisplay() {
        Display.getDisplay(ExampleMIDlet.instance).setCurrent(null);
    }

    public final void requestDisplay() {
        displayRequested = true;
    }

    /**
     * Called when the canvas leaves the screen: it drops every key state, moves the screen into
     * the suspended range and releases the music player.
     */
    public final void hideNotify() {
        lastInputSnapshot = 0;
        inputSnapshot = 0;
        keyDownMask = 0;
        // move into the "press 5 to continue" state
        if (state < 150) {
            // Every state below 150 ends up above 170, which is the test at the end of paint; the
            // lowest, -1, becomes 299. A state that is already suspended (299 or more) is not
            // shifted a second time.
            state += 300;
        }

        // When an earlier hide or the music-off toggle already nulled the player, the resulting
        // NullPointerException is caught and ignored here.
        try {
            musicPlayer.stop();
            musicPlayer.close();

            musicPlayer = null;
        } catch (Exception e) {
        }
    }

    public final void showNotify() {
    }

    /**
     * One frame: works out new key presses, clears the screen, draws the current state, then
     * handles its input and the overlays. When input changes state, the new screen is drawn from
     * the following frame on.
     */
    public final void paint(Graphics g) {
        // Stored in static fields so the static drawSprite and setState's font calls can use them.
        // Both are null until the first paint.
        currentGraphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        // Edge detection keeps bits that are set now but were not set at the previous paint. With
        // 5 held across two frames, the first frame gives 32 and the second gives 0.
        keyDownMask = (~lastInputSnapshot) & inputSnapshot;
        lastInputSnapshot = inputSnapshot;

        g.setColor(16777215);
        g.fillRect(0, 0, 176, 208);
        g.setFont(normalFont);
        // drawing per screen state
        switch (state) {
            // Logo screen: image 0 while timer is above 20, afterwards images 1 and 2. Anchor 3
            // centres the logos, and the input section leaves once timer drops below 0.
            case -1:
                g.setClip(0, 0, 176, getHeight());
                timer--;
                if (timer > 20) {
                    g.drawImage(images[0], 88, getHeight() / 2, 3);
                } else {
                    g.drawImage(images[1], 0, 0, 20);
                    g.drawImage(images[2], 88, getHeight() / 2, 3);
                }
                break;

            case 0:
                running = false;
                break;
            // Splash: timer loses one per frame, and the input section requests the main menu once
            // it passes -30. From the starting 5 that takes 36 frames.
            case 1:

                timer--;

                drawSprite(mainImage, 0, 0, 100, 38, 38, (getHeight() - 38) / 2, 0, g);

                break;

            case 2:
                lives = 3;

                g.setColor(0);

                g.setClip(0, 0, 60, 40);

                drawSprite(mainImage, 0, 0, 176, 208, 0, 0, 0, g);
                g.setClip(0, 0, 176, 208);

                // Picks the highlighted label from the sideImage strip, whose rows are 11 pixels
                // tall; item 2, for example, uses row y 11. Item 3 draws a shorter label followed
                // by an On or Off label chosen by musicOn, and items 4 and 5 use fixed rows rather
                // than (index - 1) * 11.
                if (titleDirty) {
                    if (mainMenuIndex == 5) {
                        drawSprite(sideImage, 0, 55, 49, 11, 68, 166, 0, g);
                    } else if (mainMenuIndex == 3) {
                        drawSprite(sideImage, 0, 67, 36, 11, 63, 166, 0, g);

                        if (musicOn) {
                            drawSprite(sideImage, 0, 78, 36, 11,
                                    92, 166, 0, g);
                        } else {
                            drawSprite(sideImage, 0, 89, 36, 11,
                                    92, 166, 0, g);
                        }
                    } else if (mainMenuIndex == 4) {
                        drawSprite(sideImage, 0, (mainMenuIndex - 2) * 11, 49, 11, 68,
                                166, 0, g);
                    } else {
                        drawSprite(sideImage, 0, (mainMenuIndex - 1) * 11, 49, 11, 68,
                                166, 0, g);
                    }
                } else {
                    titleDirty = false;
                }
                break;

            // Game menu: scrolling background, a framed portrait, three option labels, the
            // remaining lives, and four stat bars.
            case 3:

                g.setClip(0, 0, 176, 208);

                drawScrollBackground(curOffset, g);
                curOffset += 1;
                if (curOffset > 58) {
                    curOffset = 0;
                }

                g.setColor(1198780);
                g.fillRect(114, 8, 52, 52);
                g.setColor(15790320);
                g.fillRect(115, 9, 50, 50);

                g.drawImage(mainImage, 116, 10, 20);
                g.setColor(3239366);

                g.setClip(0, 0, 176, 208);
                g.drawString("Training", 20, 10, 20);
                g.drawString("Challenge", 20, 35, 20);
                g.drawString("Match", 20, 180, 20);

                g.drawString(String.valueOf(lives), 40, 140, 20);

                drawSprite(iconSheet, 0, 7, 17, 16, 105, 65, 0, g);
                drawSprite(iconSheet, 40, 7, 17, 16, 105, 91, 0, g);
                drawSprite(iconSheet, 0, 23, 17, 16, 105, 117, 0, g);
                drawSprite(iconSheet, 40, 23, 17, 16, 105, 143, 0, g);

                g.setClip(0, 0, 176, 208);
                g.setColor(11867160);
                // Each bar is as many pixels wide as the matching profile value. It starts at 4
                // and gains a pixel for each completed training (stats 0 and 1) or each challenge
                // win (stats 2 and 3).
                g.fillRect(122, 68, player.profile[0], 6);

                g.setColor(16775101);
                g.fillRect(122, 94, player.profile[1], 6);

                g.setColor(576272);
                g.fillRect(122, 120, player.profile[2], 6);

                g.setColor(5936871);
                g.fillRect(122, 146, player.profile[3], 6);

                drawSprite(iconSheet, 0, 48, 37, 10, 122, 65, 0, g);
                drawSprite(iconSheet, 0, 48, 37, 10, 122, 91, 0, g);
                drawSprite(iconSheet, 0, 48, 37, 10, 122, 117, 0, g);
                drawSprite(iconSheet, 0, 48, 37, 10, 122, 143, 0, g);

                // With the overlay open, the cursor moves 20 pixels per item so it lines up with
                // the labels at y 74 to 134.
                if (pauseOpen) {

                    g.setColor(6724044);
                    g.setClip(0, 0, 176, 208);
                    g.fillRect(48, 64, 95, 95);
                    g.setColor(252645135);
                    g.drawString("Resume", 100, 74, 17);
                    g.drawString("Save", 100, 94, 17);
                    g.drawString("Music " + getMuteState(), 100, 114, 17);
                    g.drawString("Quit", 100, 134, 17);

                    g.setColor(16777113);

                    drawSprite(sheetImage, 0, 0, 10, 15, 53, 74 + ((pauseMenuIndex - 1) * 20), 0, g);
                } else {
                    // Without the overlay, the runner animation plays and the cursor sits at the y
                    // of the chosen label: 10, 35 or 180.
                    animation.paint(40, 114, g);
                    SpriteCache.advanceSheets();
                    g.setClip(0, 0, 176, 208);

                    int py = 0;
                    switch (gameMenuIndex) {
                        case 1:
                            py = 10;
                            break;
                        case 2:
                            py = 35;
                            break;
                        case 3:
                            py = 180;
                            break;
                    }
                    drawSprite(sheetImage, 0, 0, 10, 15, 7, py, 0, g);

                }
                break;
            // Help menu. The five labels are 18 pixels apart from y 20, and the cursor follows at
            // 25 + (index - 1) * 18, mirrored on alternate frames.
            case 4:
                g.setColor(0);
                g.setClip(0, 0, 176, 208);
                g.setColor(16777113);
                g.setClip(30, 30 + ((helpMenuIndex - 1) * 40), 60, 20);
                g.fillRect(30, 30 + ((helpMenuIndex - 1) * 40), 10, 20);

                g.setClip(0, 0, 176, 208);
                drawScrollBackground(curOffset, g);
                curOffset += 1;
                if (curOffset > 58) {
                    curOffset = 0;
                }
                g.setColor(3239366);
                g.setFont(boldFont);
                g.drawString("Game Introduction", 88, 20, 17);
                g.drawString("Operation", 88, 38, 17);
                g.drawString("Game Guidence", 88, 56, 17);
                g.drawString("Work Group", 88, 74, 17);
                g.drawString(" About ", 88, 92, 17);

                g.setFont(normalFont);

                g.setClip(0, 0, 176, 208);
                if (blink) {
                    drawSprite(iconSheet, 0, 0, 10, 15, 0, 25 + ((helpMenuIndex - 1) * 18), DirectGraphics.FLIP_HORIZONTAL, g);

                } else {
                    drawSprite(iconSheet, 0, 0, 10, 15, 0, 25 + ((helpMenuIndex - 1) * 18), 0, g);

                }
                blink = !blink;

                break;
            // Text screens 5 to 9 and 24 redraw the scrolling background and then the current page
            // of the text that setState laid out for that screen.
            case 5:
                g.setColor(0);
                g.setClip(0, 0, 176, 208);

                drawScrollBackground(curOffset, g);
                curOffset += 1;
                if (curOffset > 58) {
                    curOffset = 0;
                }
                g.setColor(0);

                text.paintLines(g, page, 5, 0);

                break;
            case 6:
                g.setColor(0);
                g.setClip(0, 0, 176, 208);

                drawScrollBackground(curOffset, g);
                curOffset += 1;
                if (curOffset > 58) {
                    curOffset = 0;
                }

                text.paintLines(g, page, 5, 0);

                break;
            case 7:
                g.setColor(0);
                g.setClip(0, 0, 176, 208);

                drawScrollBackground(curOffset, g);
                curOffset += 1;
                if (curOffset > 58) {
                    curOffset = 0;
                }

                text.paintLines(g, page, 5, 0);

                break;
            case 8:
                g.setColor(0);
                g.setClip(0, 0, 176, 208);

                drawScrollBackground(curOffset, g);
                curOffset += 1;
                if (curOffset > 58) {
                    curOffset = 0;
                }
                g.setColor(0);
                g.setClip(0, 0, 176, 208);

                text.paintAligned(g, page, 0, 0, 4);

                break;
            case 9:
                g.setColor(0);
                g.setClip(0, 0, 176, 208);
                drawScrollBackground(curOffset, g);
                curOffset += 1;
                if (curOffset > 58) {
                    curOffset = 0;
                }
                text.paintAligned(g, 1, 5, 5, 1);
                break;
            // Training menu. The cursor y works out to 90 + (index - 1) * 30, which gives 90 and
            // 120, next to the labels drawn at 89 and 119.
            case 10:
                g.setColor(0);
                g.setClip(0, 0, 128, 128);

                drawScrollBackground(curOffset, g);
                curOffset += 1;
                if (curOffset > 58) {
                    curOffset = 0;
                }
                g.drawString("Resistance training", 98, 89, 17);
                g.drawString("Bounce Training", 98, 119, 17);
                if (blink) {
                    drawSprite(sheetImage, 0, 0, 10, 15, 5, 104 + ((trainingMenuIndex - 1) * 30) - 17 + 3, 0, g);
                } else {
                    drawSprite(sheetImage, 0, 0, 10, 15, 5, 104 + ((trainingMenuIndex - 1) * 30) - 17 + 3, 0, g);
                }
                blink = !blink;

                break;
            // Resistance training: the animation plays and timer counts frames until the input
            // section ends the session at 20.
            case 11:
                g.setColor(0);
                g.setClip(0, 0, 176, 208);
                drawScrollBackground(curOffset, g);
                curOffset += 1;
                if (curOffset > 58) {
                    curOffset = 0;
                }

                animation.paint(88, 104, g);

                drawSprite(mainImage, 80, 34, 39, 30, 72, 79, 0, g);

                SpriteCache.advanceSheets();
                timer++;

                break;
            // Bounce training: ground strip plus animation, with timer counting frames toward the
            // end at 20.
            case 12:
                g.setColor(0);
                g.setClip(0, 0, 128, 128);
                drawScrollBackground(curOffset, g);
                curOffset += 1;

                if (curOffset > 58) {
                    curOffset = 0;
                }
                g.setColor(10224640);
                g.fillRect(0, 188, 176, 20);
                animation.paint(88, 198, g);
                SpriteCache.advanceSheets();
                timer++;

                break;
            // Region map: a 5-pixel grid, the map image, and a blinking cursor. For Japan (index
            // 3) the cursor lands at x 68 + 7 = 75 and y 37 - 2 = 35.
            case 13:
                g.setClip(0, 0, 176, 208);
                g.setColor(78442);
                g.fillRect(0, 0, 176, 208);
                g.setColor(240589);

                for (int i = 10; i <= 120; i = i + 5) {
                    g.drawLine(7, i, 170, i);
                }
                for (int j = 7; j <= 170; j = j + 5) {
                    g.drawLine(j, 7, j, 120);
                }
                drawSprite(sheetImage, 0, 0, 158, 96, 11, 10, 0, g);
                if (blink) {
                    drawSprite(iconSheet, 0, 0, 10, 15, 9 + regionX[regionIndex - 1] - 2, regionY[regionIndex - 1] - 2, 0, g);

                } else {
                    drawSprite(iconSheet, 0, 0, 10, 15, 9 + regionX[regionIndex - 1] - 2, regionY[regionIndex - 1] - 2,
                            DirectGraphics.FLIP_HORIZONTAL, g);

                }
                blink = !blink;

                // Frames the map and the region name box with drawFrame.
                drawFrame(1, 2, 175, 100, g);

                drawFrame(50, 150, 88, 12, g);
                g.setColor(16766720);
                g.setClip(0, 0, 176, 208);
                if (regionIndex == 4) {
                    g.drawString(regionNames[regionIndex - 1], 94, 160, 17);

                } else {
                    g.drawString(regionNames[regionIndex - 1], 92, 160, 17);
                }

                break;
            case 14:
                try {
                    drawScene(g);
                    drawObstacles(g);
                    drawHealthBars(g);
                    g.setClip(0, 0, 176, 208);

                    player.render(g);

                    // Each of the three drawn rivals is placed by its distance relative to the
                    // player, shifted further left and 20 pixels lower than the one before, which
                    // puts them in the lower lanes. With player.x 70 and the rival 30 units ahead,
                    // rival.x is 70 + 30 - 21 = 79.
                    rival.x = (rival.distance - player.distance) + player.x - 21;
                    rival2.x = (rival2.distance - player.distance) + player.x - 40;
                    rival2.y = rival.y + 20;
                    rival3.x = (rival3.distance - player.distance) + player.x - 60;
                    rival3.y = rival2.y + 20;

                    // The rivals start when the clock reaches 1, whatever the player does. The six
                    // extra rivals are updated and shown as heads on the progress strip but are
                    // not rendered here.
                    if (startCounter == 1) {
                        rival.state = 2;
                        rival.speed = 0;
                        rival2.state = 2;
                        rival2.speed = 1;
                        rival3.state = 2;
                        rival3.state = 2;

                        for (int i = 0; i < rivals.length; i++) {
                            rivals[i].state = 2;
                        }
                    }

                    rival.render(g);
                    rival2.render(g);
                    rival3.render(g);
                    drawBar(g);

                    drawScore(g);
                    g.setColor(0);
                    g.setClip(0, 0, 128, 20);

                    // The blackout check starts at 3225, and anything past 3310, just beyond the
                    // 3300 finish, leads to the results screen.
                    if (3225 <= player.distance) {
                        drawBlackout(g);
                    }
                    if (3310 < player.distance) {
                        state = 100;
                        nextState = 15;
                        loadingDone = false;

                    }
                } catch (RuntimeException e) {
                    state = 100;
                    nextState = 15;
                    loadingDone = false;
                }
                break;
            case 15:

                g.setColor(0);
                g.setClip(0, 0, 176, 208);
                // After the final race (level 11), only a win gets the podium; every other placing
                // gets the black screen with the animation centred.
                if (level == 11) {

                    if (placing == 0) {
                        drawMenuScene(g);

                            animation.paint(88, 156, g);
                            altAnimation.paint(64, 171, g);
                            altAnimation.paint(112, 171, g);
                            SpriteCache.advanceSheets();
                            break;
                        }

                        g.setColor(0);
                        g.fillRect(0, 0, 176, 208);
                        animation.paint(85, 114, g);
                        SpriteCache.advanceSheets();
                    break;
                } else if (placing < 3) {
                    drawMenuScene(g);
                    if (placing == 0) {
                        animation.paint(88, 156, g);
                        altAnimation.paint(64, 171, g);
                        altAnimation.paint(112, 171, g);
                    }
                    if (placing == 1) {
                        altAnimation.paint(88, 156, g);
                        animation.paint(64, 171, g);
                        altAnimation.paint(112, 171, g);
                    }
                    if (placing == 2) {
                        altAnimation.paint(88, 156, g);
                        altAnimation.paint(64, 171, g);
                        animation.paint(112, 171, g);
                    }

                    SpriteCache.advanceSheets();
                    break;
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    animation.paint(85, 114, g);
                    SpriteCache.advanceSheets();
                }
                break;
            case 20:

                drawBackdrop(g);
                break;
            case 21:
                drawBackdrop(g);
                break;
            case 22:
                drawBackdrop(g);
                break;
            // Challenge race: the same scene as the match but with one rival, offset 19 pixels
            // behind its relative position.
            case 23:

                drawScene(g);
                drawObstacles(g);
                drawHealthBars(g);

                player.render(g);
                rival.x = (rival.distance - player.distance) + player.x - 19;
                if (startCounter == 1) {

                    rival.state = 2;
                }

                rival.render(g);

                drawBar(g);

                drawScore(g);
                g.setColor(0);
                g.setClip(0, 0, 128, 20);

                if (3225 <= player.distance) {
                    drawBlackout(g);
                }
                if (3310 < player.distance) {
                    state = 100;
                    nextState = 3;
                    loadingDone = false;

                    // Finishing a challenge returns to the game menu, and a win (placing 0) raises
                    // the third and fourth stats by one each.
                    if (placing == 0) {
                        player.profile[2]++;
                        player.profile[3]++;
                    }
                }

                break;
            case 24:

                g.setColor(0);
                g.setClip(0, 0, 176, 208);
                drawScrollBackground(curOffset, g);
                curOffset += 1;
                if (curOffset > 58) {
                    curOffset = 0;
                }
                g.setColor(0);
                text.paintLines(g, page, 5, 0);

                break;
            // Shown while a transition is pending, and also when the requested state has no load
            // case.
            case 100:

                g.setClip(0, 0, 176, 208);
                g.setColor(6329599);
                g.fillRect(0, 0, 176, 208);
                g.setColor(15790320);
                g.drawString("L O A D I N G . . .", 88, 83, 17);
                break;
            case 101:

                g.setClip(0, 0, 176, 208);

                g.drawImage(backgroundTile, 0, 0, 20);
                break;
        }

        // input handling per screen state
        switch (state) {
            // Input handling. Key bits come from keyCodeToMask: 32 is select, 4 and 256 up and
            // down, 16 and 64 left and right, 4096 and 8192 the two soft keys.
            case -1:
                if (timer < 0) {
                    state = 100;
                    loadingDone = false;
                    nextState = 1;
                }
                break;
            case 0:
                if (keyDownMask == 8192) {
                    state = 2;
                    mainImage = loadImage("/title60.png");
                    sideImage = loadImage("/zi.png");
                    titleDirty = true;
                }
                break;
            case 1:

                if (timer < -30) {
                    state = 100;
                    loadingDone = false;
                    nextState = 2;
                    titleDirty = true;
                }
                break;
            // Up and down wrap through the five items; select acts on the highlighted one.
            case 2:

                if (keyDownMask == 4) {
                    mainMenuIndex = selectPrevious(mainMenuIndex, mainMenuCount);
                    titleDirty = true;
                }
                if (keyDownMask == 256) {
                    mainMenuIndex = selectNext(mainMenuIndex, mainMenuCount);
                    titleDirty = true;
                }
                if (keyDownMask == 32) {
                    switch (mainMenuIndex) {
                        // New game: the first story screen (20), whose load puts level at 1
                        // because entering the main menu reset it to 0.
                        case 1:
                            state = 100;
                            nextState = 20;
                            loadingDone = false;
                            break;
                        case 2:

                            // Continue proceeds only if the store exists, holds a record, and
                            // loadRecord does not return its -1 empty marker in byte 0. A missing
                            // store throws, is caught, and leaves the menu unchanged.
                            try {
                                RecordStore save = RecordStore.openRecordStore("Rushplay_Save", false);

                                if (save.getNumRecords() <= 0) {
                                    break;
                                }
                                player.profile = loadRecord();
                                if (player.profile[0] != -1) {
                                    state = 100;
                                    nextState = 3;
                                    // Lives and level come from bytes 5 and 4 of the same six-byte
                                    // record the pause menus write.
                                    lives = loadRecord()[5];
                                    level = loadRecord()[4];
                                    loadingDone = false;

                                }

                            } catch (RecordStoreFullException e) {
                                e.printStackTrace();
                            } catch (RecordStoreNotFoundException e2) {
                                e2.printStackTrace();
                            } catch (RecordStoreException e3) {
                                e3.printStackTrace();
                            }
                            break;

                        // Turning music on builds a new player, because turning it off closes the
                        // old one and drops the reference.
                        case 3:
                            musicOn = !musicOn;
                            if (musicOn) {
                                try {
                                    musicPlayer = Manager
                                            .createPlayer(this.getClass().getResourceAsStream("/sound.mid"), "audio/midi");
                                    musicPlayer.realize();
                                    musicPlayer.prefetch();
                                    musicPlayer.setLoopCount(-1);
                                    volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
                                    volumeControl.setLevel(99);
                                    musicPlayer.start();

                                } catch (Exception ex) {
                                }

                            } else {
                                try {
                                    musicPlayer.stop();
                                } catch (Exception ex2) {

                                }
                                try {
                                    musicPlayer.close();
                                    musicPlayer = null;
                                } catch (Exception em) {

                                }
                            }
                            break;

                        case 4:
                            state = 100;
                            nextState = 4;
                            loadingDone = false;

                            break;
                        // Exit stops the run loop. nextState 0 has no load case, so the loading
                        // screen stays up until the MIDlet is destroyed.
                        case 5:
                            state = 100;
                            nextState = 0;
                            running = false;
                            break;
                    }

                }
                break;
            case 3:
                if (pauseOpen == false) {
                    if (keyDownMask == 4) {
                        gameMenuIndex = selectPrevious(gameMenuIndex, gameMenuCount);
                    }
                    if (keyDownMask == 256) {
                        gameMenuIndex = selectNext(gameMenuIndex, gameMenuCount);
                    }
                    if (keyDownMask == 32) {
                        switch (gameMenuIndex) {
                            // Training needs a life to start but takes it only when a session
                            // completes in state 11 or 12.
                            case 1:
                                if (lives > 0) {
                                    state = 100;
                                    nextState = 10;
                                    SpriteCache.unloadImages();
                                    loadingDone = false;
                                }

                                break;
                            case 2:
                                // The challenge takes its life on entry; backing out of the region
                                // map gives it back.
                                if (lives > 0) {

                                    state = 100;
                                    nextState = 13;
                                    loadingDone = false;
                                    lives--;

                                }
                                break;

                            // Match goes to the pre-race story (21) and costs no life.
                            case 3:
                                state = 100;

                                nextState = 21;
                                loadingDone = false;

                                break;

                        }
                        pauseOpen = false;

                    }

                    // The left soft key opens the pause overlay; it is checked only while the
                    // overlay is closed.
                    if (keyDownMask == 4096) {
                        pauseOpen = true;
                    }
                } else if (pauseOpen == true) {

                    if (keyDownMask == 4) {
                        pauseMenuIndex = selectPrevious(pauseMenuIndex, pauseMenuCount);
                    }
                    if (keyDownMask == 8192) {
                        pauseOpen = false;
                    }
                    if (keyDownMask == 256) {
                        pauseMenuIndex = selectNext(pauseMenuIndex, pauseMenuCount);
                    }
                    // Select is ignored while the SaveOk box is up, so one confirmation cannot be
                    // stacked on another.
                    if (keyDownMask == 32 && saveMessageTimer == 0) {
                        pauseOpen = false;
                        switch (pauseMenuIndex) {
                            case 1:
                                pauseOpen = false;
                                break;
                            case 2:

                                pauseOpen = false;

                                // Six-byte record: bytes 0 to 3 hold the stats, byte 4 the level
                                // and byte 5 the lives, which is what continue reads back.
                                byte[] data = new byte[6];
                                data[0] = player.profile[0];
                                data[1] = player.profile[1];
                                data[2] = player.profile[2];
                                data[3] = player.profile[3];

                                if (state == 114) {
                                    data[4] = (byte) (level - 1);
                                } else {
                                    data[4] = (byte) level;
                                }
                                data[5] = lives;

                                // A successful save shows SaveOk for 10 frames.
                                if (saveRecord(data)) {
                                    saveMessageTimer += 10;
                                }

                                break;
                            case 3:
                                musicOn = !musicOn;
                                if (musicOn) {
                                    try {
                                        musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/sound.mid"),
                                                "audio/midi");
                                        musicPlayer.realize();
                                        musicPlayer.prefetch();
                                        musicPlayer.setLoopCount(-1);
                                        volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
                                        volumeControl.setLevel(99);
                                        musicPlayer.start();

                                    } catch (Exception ex3) {

                                    }
                                } else {
                                    try {
                                        musicPlayer.stop();
                                    } catch (Exception ex4) {

                                    }
                                    try {
                                        musicPlayer.close();

                                        musicPlayer = null;
                                    } catch (Exception em1) {

                                    }
                                }
                                break;
                            case 4:
                                pauseOpen = false;
                                state = 100;
                                nextState = 2;
                                loadingDone = false;
                                break;
                        }

                    }
                }
                break;

            // Right soft returns to the main menu. Up and down wrap over five items, and select
            // opens help screens 5 to 9 in menu order.
            case 4:
                if (keyDownMask == 8192) {
                    loadingDone = false;
                    state = 100;
                    nextState = 2;

                }

                if (keyDownMask == 4) {
                    helpMenuIndex = selectPrevious(helpMenuIndex, helpMenuCount);
                }
                if (keyDownMask == 256) {
                    helpMenuIndex = selectNext(helpMenuIndex, helpMenuCount);
                }
                if (keyDownMask == 32) {

                    mainImage = loadImage("/diwen.png");
                    switch (helpMenuIndex) {

                        case 1:
                            state = 100;
                            nextState = 5;
                            loadingDone = false;
                            break;
                        case 2:
                            state = 100;
                            nextState = 6;
                            loadingDone = false;
                            break;
                        case 3:
                            state = 100;
                            nextState = 7;
                            loadingDone = false;
                            break;
                        case 4:
                            state = 100;
                            nextState = 8;
                            loadingDone = false;
                            break;
                        case 5:
                            state = 100;
                            nextState = 9;
                            loadingDone = false;
                            break;
                    }

                }
                break;
            // Select turns pages until the last one and then returns to the help menu; right soft
            // returns at once.
            case 5:
                if (keyDownMask == 8192) {
                    state = 100;
                    nextState = 4;
                    loadingDone = false;
                }
                if (keyDownMask == 32) {
                    if (page < text.pageCount) {
                        page++;

                    } else {
                        state = 100;
                        nextState = 4;
                        loadingDone = false;

                    }
                }
                break;
            case 6:
                if (keyDownMask == 8192) {
                    state = 100;
                    nextState = 4;
                    loadingDone = false;
                }
                if (keyDownMask == 32) {
                    if (page < text.pageCount) {
                        page++;

                    } else {
                        state = 100;
                        nextState = 4;
                        loadingDone = false;

                    }
                }
                break;
            case 7:
                if (keyDownMask == 8192) {
                    state = 100;
                    nextState = 4;
                    loadingDone = false;
                }
                if (keyDownMask == 32) {
                    if (page < text.pageCount) {
                        page++;

                    } else {
                        state = 100;
                        nextState = 4;
                        loadingDone = false;

                    }
                }
                break;
            // Leaving this screen also resets the text wrapper's scroll, which keeps it from
            // carrying over to the next screen using the wrapper.
            case 8:
                if (keyDownMask == 8192) {
                    state = 100;
                    nextState = 4;
                    text.resetScroll();
                    loadingDone = false;
                }
                if (keyDownMask == 32) {
                    if (page < text.pageCount) {
                        page++;

                    } else {
                        state = 100;
                        nextState = 4;
                        text.resetScroll();
                        loadingDone = false;

                    }
                }
                break;
            case 9:
                if (keyDownMask == 8192) {
                    state = 100;
                    nextState = 4;
                    loadingDone = false;
                }
                if (keyDownMask == 32) {
                    if (page < text.pageCount) {
                        page++;

                    } else {
                        state = 100;
                        nextState = 4;
                        loadingDone = false;

                    }
                }

                break;
            // Right soft returns to the game menu, and select starts resistance (11) or bounce
            // (12) training.
            case 10:
                if (keyDownMask == 8192) {
                    state = 100;
                    nextState = 3;
                    loadingDone = false;
                }

                if (keyDownMask == 4) {
                    trainingMenuIndex = selectPrevious(trainingMenuIndex, trainingMenuCount);
                }
                if (keyDownMask == 256) {
                    trainingMenuIndex = selectNext(trainingMenuIndex, trainingMenuCount);
                }
                if (keyDownMask == 32) {
                    switch (trainingMenuIndex) {
                        case 1:
                            state = 100;
                            nextState = 11;
                            loadingDone = false;
                            timer = 1;
                            break;

                        case 2:
                            state = 100;
                            nextState = 12;
                            loadingDone = false;
                            timer = 0;
                            break;
                    }
                }
                break;
            // Right soft abandons the session without cost. Otherwise, at 20 frames the first stat
            // rises by one, a life is spent, and the game menu follows.
            case 11:

                if (keyDownMask == 8192) {
                    state = 100;
                    nextState = 10;
                    loadingDone = false;
                } else if (timer >= 20) {
                    player.profile[0]++;

                    loadingDone = false;
                    state = 100;
                    nextState = 3;
                    lives--;
                }
                break;
            // Completes at exactly 20 frames, raising the second stat and spending a life; right
            // soft abandons the session.
            case 12:
                if (keyDownMask == 8192) {
                    state = 100;
                    nextState = 10;
                    loadingDone = false;
                }

                if (timer == 20) {
                    player.profile[1]++;

                    loadingDone = false;
                    state = 100;
                    nextState = 3;
                    lives--;
                }

                break;
            // Backing out returns the life the challenge took. The left and right keys also change
            // region, and every region loads the same challenge race (23).
            case 13:
                if (keyDownMask == 8192) {
                    state = 100;
                    nextState = 3;
                    loadingDone = false;

                    lives++;
                }

                if (keyDownMask == 4 || keyDownMask == 16) {
                    regionIndex = selectPrevious(regionIndex, regionCount);
                }
                if (keyDownMask == 256 || keyDownMask == 64) {
                    regionIndex = selectNext(regionIndex, regionCount);
                }

                // The load runs before the next frame is drawn, so this text is written straight
                // into the current frame.
                if (keyDownMask == 32) {
                    g.setClip(0, 0, 176, 208);
                    g.setColor(16770906);
                    g.drawString("Loading...", 141, 193, 20);
                    switch (regionIndex) {
                        case 1:
                            state = 100;
                            nextState = 23;
                            loadingDone = false;
                            break;
                        case 2:
                            state = 100;
                            nextState = 23;
                            loadingDone = false;
                            break;
                        case 3:
                            state = 100;
                            nextState = 23;
                            loadingDone = false;
                            break;
                        case 4:
                            state = 100;
                            nextState = 23;
                            loadingDone = false;
                            break;
                    }
                }

                break;
            case 14:
                // Pausing moves to 114; the rest of this frame's race update still runs before the
                // pause takes effect.
                if (keyDownMask == 4096) {
                    state += 100;
                    pauseMenuIndex = 1;
                }

                try {

                    // The clock gains one per frame, so at about 10 frames a second each countdown
                    // digit lasts about a second.
                    startCounter++;
                    // a start before the signal counts as a foul
                    if ((keyDownMask == 32 && player.distance == 0 && this.startCounter > -25)) {

                        // A press from -24 to -1 counts as a foul and rewinds the clock to -40,
                        // which restarts the countdown. Presses at -25 or earlier do nothing.
                        if (this.startCounter < -20) {
                            fouls++;
                            startCounter = -40;
                        }
                        if (-20 <= startCounter && startCounter < -10) {
                            fouls++;
                            startCounter = -40;
                        }
                        if (-10 <= startCounter && startCounter < 0) {
                            fouls++;
                            startCounter = -40;
                        }

                        // Reaction sets the starting speed: full maxSpeed within 2 frames of the
                        // signal, then 80%, 60% and 40%, each plus the third stat. With maxSpeed
                        // 10 and a third stat of 4, a press at 3 gives 10 * 8 / 10 + 4 = 12.
                        if (startCounter >= 0 && startCounter < 2) {
                            player.speed = (byte) (player.maxSpeed + player.profile[2]);
                            player.state = 2;

                        }

                        if (2 <= startCounter && startCounter < 5) {
                            player.speed = (byte) ((player.maxSpeed * 8 / 10) + player.profile[2]);

                            player.state = 2;

                        }
                        if (5 <= startCounter && startCounter < 10) {
                            player.speed = (byte) ((player.maxSpeed * 6 / 10) + player.profile[2]);

                            player.state = 2;

                        }

                        if (startCounter >= 10) {
                            player.speed = (byte) ((player.maxSpeed * 4 / 10) + player.profile[2]);

                            player.state = 2;

                        }
                        // A third foul ends the match with placing 5, which the results screen
                        // shows on black.
                        if (fouls >= 3) {
                            state = 100;
                            nextState = 15;
                            placing = 5;
                            loadingDone = false;
                            break;
                        }

                    }

                    // boosting is true every frame, unless select is still held after the runner
                    // has left the start.
                    player.boosting = true;
                    if ((lastInputSnapshot == 32 && player.distance != 0)) {
                        player.boosting = false;

                    }

                    // Key 3 (mask 8) switches the runner from state 3 to state 4 at frame 0, but
                    // only while it is moving.
                    if (keyDownMask == 8 && player.state == 3 && player.speed != 0) {
                        player.state = 4;
                        player.frame = 0;
                    }

                    // Between 3150 and 3280, any runner state other than 3 is replaced by 3 with
                    // frame 0 on every frame.
                    if ((3150 <= player.distance && player.distance <= 3280) && player.state != 3) {

                        player.state = 3;
                        player.frame = 0;
                    }

                    // The player moves first, then each rival runs its update and its aiLoop; the
                    // six extra rivals follow the three drawn ones.
                    player.update();
                    rival.update();
                    rival.aiLoop();
                    rival2.update();
                    rival2.aiLoop();
                    rival3.update();
                    rival3.aiLoop();
                    for (int i = 0; i < rivals.length; i++) {
                        rivals[i].update();
                        rivals[i].aiLoop();

                    }

                } catch (RuntimeException ex5) {

                    ex5.printStackTrace();
                    state = 100;
                    nextState = 15;
                    loadingDone = false;

                }

                break;
            // Right soft goes to state 0, whose draw stops the run loop. On select, a placing of 3
            // or worse from level 5 on, or any loss in the final race at level 11, returns to the
            // main menu with a fresh player and level 0. Otherwise story 22 follows.
            case 15:

                if (keyDownMask == 8192) {
                    state = 0;
                }
                if (keyDownMask == 32) {

                    if (level >= 5 && placing >= 3) {
                        state = 100;
                        nextState = 2;
                        loadingDone = false;

                        resetPlayer();
                        level = 0;

                    } else {
                        state = 100;
                        nextState = 22;
                        loadingDone = false;
                    }
                    if (level == 11 && placing > 0) {
                        state = 100;
                        nextState = 2;
                        loadingDone = false;

                        resetPlayer();
                        level = 0;

                    }

                }
                break;
            // Select turns a page. startsNewSection looks at page + 1 because drawBackdrop draws
            // page + 1. The last page leads to the game menu, and right soft leads to the main
            // menu.
            case 20:
                if (keyDownMask == 8192) {
                    state = 100;
                    nextState = 2;
                    loadingDone = false;
                    break;
                }

                if (keyDownMask == 32) {
                    page++;

                    if (text.startsNewSection(page + 1)) {
                        advanceStory = true;
                    } else {
                        advanceStory = false;
                    }

                    if (text.isLastPage(page)) {
                        state = 100;
                        nextState = 3;
                        loadingDone = false;
                    }

                }
                break;
            // Backing out undoes the level step that loading 21 made; the last page starts the
            // match race (14).
            case 21:
                if (keyDownMask == 8192) {
                    state = 100;
                    nextState = 3;
                    level--;
                    loadingDone = false;
                    break;
                }

                if (keyDownMask == 32) {
                    page++;

                    if (text.startsNewSection(page + 1)) {
                        advanceStory = true;
                    } else {
                        advanceStory = false;
                    }

                    if (text.isLastPage(page)) {
                        state = 100;

                        nextState = 14;
                        loadingDone = false;
                    }

                }
                break;
            case 22:

                if (keyDownMask == 32) {
                    page++;

                    if (text.startsNewSection(page + 1)) {
                        advanceStory = true;
                    } else {
                        advanceStory = false;
                    }

                    // At the end, level moves to the next story number. At 13 the closing text
                    // follows; otherwise the step is undone because loading 20 makes it again.
                    // Example: ending story 22 at level 12 gives 13 and the closing text, while at
                    // level 3 the level returns to 3 and loading 20 makes it 4.
                    if (text.isLastPage(page)) {
                        level++;

                        if (level == 13) {
                            state = 100;
                            nextState = 24;
                            loadingDone = false;
                        } else {
                            level--;
                            state = 100;
                            nextState = 20;
                            loadingDone = false;

                        }

                    }

                }
                break;
            // Same start, foul, boost and hurdle handling as the match, but with one rival, and
            // three fouls return straight to the game menu.
            case 23:

                startCounter++;
                if (keyDownMask == 4096) {
                    state += 100;
                    pauseMenuIndex = 1;
                }

                if ((keyDownMask == 32 && player.distance == 0 && this.startCounter > -25)) {

                    if (this.startCounter < -20) {
                        fouls++;
                        startCounter = -40;
                    }
                    if (-20 <= startCounter && startCounter < -10) {
                        fouls++;
                        startCounter = -40;
                    }
                    if (-10 <= startCounter && startCounter < 0) {
                        fouls++;
                        startCounter = -40;
                    }

                    if (startCounter >= 0 && startCounter < 2) {
                        player.speed = (byte) (player.maxSpeed + player.profile[2]);

                        player.state = 2;

                    }

                    if (2 <= startCounter && startCounter < 5) {
                        player.speed = (byte) ((player.maxSpeed * 8 / 10) + player.profile[2]);

                        player.state = 2;

                    }
                    if (5 <= startCounter && startCounter < 10) {
                        player.speed = (byte) ((player.maxSpeed * 6 / 10) + player.profile[2]);

                        player.state = 2;

                    }

                    if (startCounter >= 10) {
                        player.speed = (byte) ((player.maxSpeed * 4 / 10) + player.profile[2]);

                        player.state = 2;

                    }
                    if (fouls >= 3) {
                        state = 100;
                        nextState = 3;
                        loadingDone = false;
                    }

                }

                player.boosting = true;
                if ((lastInputSnapshot == 32 && player.distance != 0)) {
                    player.boosting = false;

                }

                if (keyDownMask == 8 && player.state == 3 && player.speed != 0) {
                    player.state = 4;
                    player.frame = 0;
                }

                if ((3150 <= player.distance && player.distance <= 3280) && player.state != 3) {
                    player.state = 3;
                    player.frame = 0;
                }

                player.update();
                rival.update();
                rival.aiLoop();

                break;

            case 24:
                if (keyDownMask == 8192) {
                    state = 100;
                    nextState = 2;
                    loadingDone = false;
                }
                if (keyDownMask == 32) {
                    if (page < text.pageCount) {
                        page++;

                    } else {
                        state = 100;
                        nextState = 2;
                        loadingDone = false;
                    }
                }
                break;
            // Any key leaves the splash image for the main menu.
            case 101:

                if (keyDownMask != 0) {
                    state = 100;
                    nextState = 2;
                    loadingDone = false;
                }

                break;
            // pause menu over a running race (state + 100)
            case 114:

            // Both race pauses draw the race scene with the menu box over it. Nothing is updated,
            // so the race continues where it stopped once 100 is subtracted.
            case 123: {

                drawScene(g);
                drawObstacles(g);
                drawHealthBars(g);

                g.setColor(6724044);
                g.setClip(0, 0, 176, 208);
                g.fillRect(48, 64, 95, 95);
                g.setColor(252645135);
                g.drawString("Resume", 100, 74, 17);
                g.drawString("Save", 100, 94, 17);
                g.drawString("Music " + getMuteState(), 100, 114, 17);
                g.drawString("Quit", 100, 134, 17);

                g.setColor(16777113);

                // A 5-pixel marker beside each label; labels start at y 74 and the marker at 79,
                // both 20 pixels apart.
                int py2 = 79 + (pauseMenuIndex - 1) * 20;

                g.fillRect(53, py2, 5, 5);

                if (keyDownMask == 4) {
                    pauseMenuIndex = selectPrevious(pauseMenuIndex, pauseMenuCount);
                }
                if (keyDownMask == 256) {
                    pauseMenuIndex = selectNext(pauseMenuIndex, pauseMenuCount);
                }
                if (keyDownMask == 8192) {
                    state -= 100;
                }

                if (keyDownMask == 32 && saveMessageTimer == 0) {
                    switch (pauseMenuIndex) {

                        case 1:
                            state -= 100;
                            break;

                        case 2:
                            pauseOpen = false;

                            byte[] data = new byte[6];
                            data[0] = player.profile[0];
                            data[1] = player.profile[1];
                            data[2] = player.profile[2];
                            data[3] = player.profile[3];
                            // A match pause (114) saves level - 1, because continuing goes to the
                            // game menu and loading story 21 adds one again. For example, a race
                            // at level 2 saves 1, and choosing Match then loads 21 at level 2.
                            if (state == 114) {
                                data[4] = (byte) (level - 1);
                            } else {
                                data[4] = (byte) level;
                            }
                            data[5] = lives;

                            // The race stays paused until the SaveOk timer runs out; the overlay
                            // block after the switch then subtracts 100.
                            if (saveRecord(data)) {
                                saveMessageTimer += 10;
                            }

                            break;
                        case 3:
                            musicOn = !musicOn;
                            if (musicOn) {
                                try {
                                    musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/sound.mid"),
                                            "audio/midi");
                                    musicPlayer.realize();
                                    musicPlayer.prefetch();
                                    musicPlayer.setLoopCount(-1);
                                    volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
                                    volumeControl.setLevel(99);
                                    musicPlayer.start();

                                } catch (Exception ex8) {

                                }
                            } else {
                                try {
                                    musicPlayer.stop();
                                } catch (Exception ex9) {

                                }

                                try {
                                    musicPlayer.close();
                                    musicPlayer = null;
                                } catch (Exception em2) {

                                }
                            }
                            break;

                        case 4:
                            pauseOpen = false;
                            state = 100;
                            nextState = 2;
                            loadingDone = false;

                            break;
                    }
                }
            }

            break;

        }

        // suspended after hideNotify
        if (state > 170) {
            g.setClip(0, 0, 176, 208);
            g.setColor(16776960);
            g.drawString("press 5 to continue", 88, 104, 17);
            // Select takes the 300 back off and, if music is on, builds a new player because
            // hideNotify closed the old one.
            if (keyDownMask == 32) {
                state -= 300;
                if (musicOn) {

                    try {
                        musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/sound.mid"), "audio/midi");
                        musicPlayer.realize();
                        musicPlayer.prefetch();
                        musicPlayer.setLoopCount(-1);
                        volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
                        volumeControl.setLevel(99);
                        musicPlayer.start();

                    } catch (Exception ex6) {

                    }
                }
            }

        }

        // Counts down the SaveOk box. When it ends during a race pause (state above 100), 100 is
        // subtracted and the race resumes.
        if (saveMessageTimer > 0) {
            saveMessageTimer--;

            g.setColor(6724044);
            g.setClip(0, 0, 176, 208);
            g.fillRect(48, 64, 95, 95);
            g.setColor(252645135);
            g.drawString("SaveOk", 100, 94, 17);
            if (saveMessageTimer == 0 && state > 100) {
                state -= 100;
            }
        }
        // A key released before any paint saw it was still reported in this frame; clearing it now
        // stops it from looking held on the next one.
        if ((keyUpMask != 0)) {

            inputSnapshot = 0;
        }

        keyUpMask = 0;
    }

    /**
     * Story screen: a panel at the top and one at the bottom, each holding a 48-pixel portrait.
     * The text goes in whichever panel textAtBottom selects.
     */
    private void drawBackdrop(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 176, 208);
        drawScrollBackground(curOffset, g);
        curOffset += 1;
        if (curOffset > 58) {
            curOffset = 0;
        }
        g.setColor(1198780);
        g.fillRect(4, 4, 168, 50);
        g.fillRect(4, 154, 168, 50);
        g.setColor(6329599);
        g.fillRect(5, 5, 166, 48);
        g.fillRect(5, 155, 166, 48);

        // On a new section, entry storyStep - 1 of the level's row goes into the lower portrait
        // when storyStep is even and into the upper one when it is odd. The text moves to the
        // panel whose portrait changed. Each row therefore needs one entry per section; step 3,
        // for example, puts entry 2 in the upper portrait.
        if (advanceStory) {

            storyStep++;
            textAtBottom = !textAtBottom;

            if ((storyStep % 2) == 0) {
                sideImage = images[storyImages[level - 1][storyStep - 1]];
            } else {
                mainImage = images[storyImages[level - 1][storyStep - 1]];
            }

            advanceStory = false;
        } else {
            advanceStory = false;
        }

        g.setColor(15790320);
        g.setClip(0, 0, 176, 208);
        // page starts at 0 on story screens, hence the + 1. x 54 places the text to the right of
        // the portrait.
        if (textAtBottom) {
            text.paintLines(g, page + 1, 54, 156);
        } else {
            text.paintLines(g, page + 1, 54, 7);
        }

        if (mainImage != null) {
            drawSprite(mainImage, 0, 0, 48, 48, 5, 5, 0, g);
        }
        if (sideImage != null) {
            drawSprite(sideImage, 0, 0, 48, 48, 5, 155, 0, g);
        }
    }

    /**
     * Draws the start countdown digit and, after a foul, the foul count, using the bold font only
     * inside this method.
     */
    private void drawScore(Graphics g) {
        g.setFont(boldFont);
        g.setClip(0, 0, 176, 208);

        // start countdown digits
        if (-30 < startCounter && startCounter <= 0) {
            g.setColor(16773888);
            g.setClip(80, 80, 14, 17);

            g.setClip(80, 80, 14, 17);

            // The digit index is |startCounter - 10| / 10 - 1. From -29 to -20 it is 2 (first
            // digit sprite), from -19 to -10 it is 1, and from -9 to 0 it is 0; at -25, for
            // example, 35 / 10 - 1 = 2.
            if (Math.abs(startCounter - 10) / 10 - 1 == 2) {
                drawSprite(iconSheet, 67, 40, 14, 17, 80, 80, 0, g);
            }
            if (Math.abs(startCounter - 10) / 10 - 1 == 1) {
                drawSprite(iconSheet, 54, 40, 14, 17, 80, 80, 0, g);
            }
            if (Math.abs(startCounter - 10) / 10 - 1 == 0) {
                drawSprite(iconSheet, 40, 40, 14, 17, 80, 80, 0, g);

            }
        }
        if (startCounter <= -30) {
            g.setColor(16773888);
        }
        // A foul rewinds the clock to -40, so the notice shows until the clock climbs past -30,
        // about 10 frames.
        if (1 <= fouls && startCounter <= -30) {

            g.setColor(0);
            g.drawString("Foul " + fouls + " Time", 60, 90, 20);
        }
        g.setFont(normalFont);
    }

    private void drawBar(Graphics g) {
        // Energy 0 to 100 maps to a clip 0 to 36 pixels wide over three 12-pixel colour blocks.
        // Energy 50 gives 18, which shows the first block and half of the second.
        int w = player.energy * 36 / 100;

        g.setClip(139, 192, w, 5);

        g.setColor(15866112);
        g.fillRect(139, 192, 12, 5);
        g.setColor(16776990);
        g.fillRect(151, 192, 12, 5);
        g.setColor(8766208);
        g.fillRect(163, 192, 12, 5);

        g.setClip(0, 0, 176, 208);
        drawSprite(iconSheet, 0, 48, 37, 10, 139, 189, 0, g);
    }

    /**
     * Progress strip at the bottom, drawn once the first rival has moved. It shows a head per
     * runner, with -100 marking a runner that is left out.
     */
    private void drawHealthBars(Graphics g) {
        if (rival.distance != 0) {
            drawSprite(iconSheet, 0, 40, 39, 7, 3, 198, 0, g);
            drawSprite(iconSheet, 0, 40, 39, 7, 42, 198, 0, g);

            if (rival.distance != -100) {
                // Track positions scale by 39 / 1700 onto the 78-pixel strip, so 1700 units lands
                // at x 39 and the 3300 finish at x 75.
                drawSprite(headsImage, 9, 0, 9, 16, rival.distance * 39 / 1700, 185, 0, g);
            }

            if (state == 14) {

                if (rival2.distance != -100) {
                    drawSprite(headsImage, 18, 0, 9, 16, rival2.distance * 39 / 1700, 185, 0, g);
                }

                if (rival3.distance != -100) {
                    drawSprite(headsImage, 27, 0, 9, 16, rival3.distance * 39 / 1700, 185, 0, g);
                }

                for (int i = 0; i < rivals.length; i++) {
                    if (rivals[i].distance != -100 && rivals[i].distance != -100) {
                        drawSprite(headsImage, 18, 0, 9, 16, rivals[i].distance * 39 / 1700, 185, 0, g);
                    }
                }
            }
            drawSprite(headsImage, 0, 0, 9, 16, player.distance * 39 / 1700, 185, 0, g);
        }
    }

    /**
     * From distance 3225 on, blacks out two bands while the player is in state 8.
     */
    private void drawBlackout(Graphics g) {
        if (player.state == 8) {
            g.setColor(0);

            g.setClip(0, 0, 176, 208);

            g.fillRect(0, 0, 128, 40);
            g.fillRect(0, 80, 128, 40);
            g.setColor(3692960);

        }
    }

    /**
     * Draws each of the first ten hurdles while it is within 120 units ahead of or 80 behind the
     * player, with one copy per lane. Each lane's copy is 19 pixels further left and 20 lower.
     */
    private void drawObstacles(Graphics g) {
        if (player.distance > 1) {
            for (int i = 0; i < hurdlePositions.length - 1; i++) {
                // Ahead of the player, screen x is position - distance + 57. Hurdle 600 at
                // distance 540 gives x 117 and, with player.y 131, y 98.
                if (hurdlePositions[i] - player.distance > 0 && hurdlePositions[i] - player.distance < 120) {
                    drawSprite(sheetImage, 47 * hurdleStates[i], 0, 36, 43, hurdlePositions[i] - player.distance + 57,
                            player.y - 33, 0, g);
                    drawSprite(sheetImage, 47, 0, 36, 43, hurdlePositions[i] - player.distance + 57 - 19, player.y - 33 + 20, 0, g);
                    drawSprite(sheetImage, 47, 0, 36, 43, hurdlePositions[i] - player.distance + 57 - 38, player.y - 33 + 40, 0, g);
                    drawSprite(sheetImage, 47, 0, 36, 43, hurdlePositions[i] - player.distance + 57 - 57, player.y - 33 + 60, 0, g);

                }

                // Behind the player, the first lane's crop shrinks with the hurdle's state: state
                // 1 gives 36 by 39 pixels, and state 0 gives the full 47 by 43 from column 0.
                if (-80 <= hurdlePositions[i] - player.distance && hurdlePositions[i] - player.distance <= 0) {
                    drawSprite(sheetImage, 47 * hurdleStates[i], 0, 47 - (hurdleStates[i] * 11), 43 - (hurdleStates[i] * 4),
                            hurdlePositions[i] - player.distance + 57, player.y - 33, 0, g);
                    drawSprite(sheetImage, 47, 0, 36, 43, hurdlePositions[i] - player.distance + 57 - 19, player.y - 33 + 20, 0, g);
                    drawSprite(sheetImage, 47, 0, 36, 43, hurdlePositions[i] - player.distance + 57 - 38, player.y - 33 + 40, 0, g);
                    drawSprite(sheetImage, 47, 0, 36, 43, hurdlePositions[i] - player.distance + 57 - 57, player.y - 33 + 60, 0, g);
                }
            }

        }
    }

    /**
     * Race background in bands: sky tiles, several scenery rows, the ground, and lane stripes.
     * Finish and start markings are added near the two ends of the track.
     */
    private void drawScene(Graphics g) {
        g.setClip(0, 0, 176, 208);

        int dist = player.distance + 1;

        for (byte k = 0; k <= 3; k = (byte) (k + 1)) {
            drawSprite(skyImage, 0, 0, 84, 50, k * 84, 0, 0, g);
        }

        byte k = 0;
        while (k <= 5) {
            // The bands slide left as distance grows and jump back every 100 units. dist is
            // distance + 1, so at distance 0 the offset is 1, the same fixed offset drawMenuScene
            // uses.
            scrollX = ((k * 48) - (dist % 100));
            drawSprite(sheetImage, 18, 66, 24, 8, scrollX, 40, 0, g);
            drawSprite(sheetImage, 83, 68, 24, 8, scrollX + 24, 40, 0, g);
            drawSprite(sheetImage, 18, 74, 24, 4, scrollX + 5, 47, 0, g);
            k = (byte) ((k + 1));
        }
        for (k = 0; k <= 18; k = (byte) (k + 1)) {
            scrollX = ((k * 18) - (dist % 100));

            drawSprite(sheetImage, 110, 29, 18, 17, scrollX, 50, 0, g);
        }
        for (k = 0; k <= 9; k = (byte) (k + 1)) {
            drawSprite(sheetImage, 83, 53, 24, 6, (k * 24) - (dist % 100), 60, 0, g);
        }

        byte k2 = -3;

        while (k2 <= 3) {
            drawSprite(sheetImage, 0, 43 + Math.abs(k2 % 2) * 35, 50, 23, 128 - ((k2 * 47) + (dist % 100)), 66,
                    0, g);
            k2 = (byte) (k2 + 1);
        }

        for (k2 = -8; k2 <= 7; k2 = (byte) (k2 + 1)) {
            drawSprite(skyImage, 84, 0, 26, 24, 128 - ((k2 * 18) + (dist % 100)) - 2, 88, 0, g);
        }

        for (k2 = -3; k2 <= 4; k2 = (byte) (k2 + 1)) {
            drawSprite(sheetImage, 42, 66, 38, 8, 128 - ((k2 * 38) + (dist % 100)), 112, 0, g);
        }

        g.setClip(0, 0, 176, 208);
        g.setColor(10224640);
        g.fillRect(0, 120, 176, 88);

        g.setColor(14079958);

        // Lane stripes at y 139, 161, 183 and 205.
        for (int i = 0; i <= 3; i++) {
            int yy = 139 + i * 22;
            g.fillRect(0, yy, 176, 3);
        }

        // finish line
        if (3300 - player.distance < 100) {

            // One marker per lane, each about 20 pixels further left and 22 lower than the one
            // above, following the lanes' slant. The markers appear once fewer than 100 units
            // remain.
            drawSprite(sheetImage, 83, 9, 25, 22, player.x + (3300 - player.distance - 3) - 25, player.y - 11, 0, g);
            drawSprite(sheetImage, 83, 9, 25, 22, player.x + (3297 - player.distance - 20) - 25, player.y + 25 - 11 - 3, 0, g);
            drawSprite(sheetImage, 83, 9, 25, 22, player.x + (3297 - player.distance - 40) - 25, player.y + 47 - 11 - 3, 0, g);
            drawSprite(sheetImage, 83, 9, 25, 22, player.x + (3297 - player.distance - 60) - 25, player.y + 69 - 11 - 3, 0, g);

        }
        // start line and referee
        if (48 - player.distance > 0) {

            drawSprite(sheetImage, 83, 9, 25, 22, (player.x - player.distance - 3), player.y - 11, 0, g);
            drawSprite(sheetImage, 83, 9, 25, 22, (player.x - 3) - player.distance - 20, player.y + 25 - 11 - 3, 0, g);
            drawSprite(sheetImage, 83, 9, 25, 22, (player.x - 3) - player.distance - 40, player.y + 47 - 11 - 3, 0, g);
            drawSprite(sheetImage, 83, 9, 25, 22, (player.x - 3) - player.distance - 60, player.y + 69 - 11 - 3, 0, g);

            // The referee shows frame 0 during the countdown and frame 1 when the clock is at 0.
            if (startCounter < 0) {

                refereeAnimation.paintFrame(0, 0, ((player.x - player.distance - 3) + 25), player.y - 29, g);
            }

            if (startCounter >= 0 && startCounter < 1) {
                refereeAnimation.paintFrame(0, 1, ((player.x - player.distance - 3) + 25), player.y - 29, g);
            }

        }

        if (48 - player.distance > 0) {
            drawSprite(sheetImage, 83, 0, 27, 9, player.x - 22 - player.distance, player.y - 7, 0, g);
            drawSprite(sheetImage, 83, 0, 27, 9, player.x - 22 - player.distance - 20 - 2, player.y - 7 + 25, 0, g);
            drawSprite(sheetImage, 83, 0, 27, 9, player.x - 22 - player.distance - 44, player.y - 7 + 50, 0, g);
            drawSprite(sheetImage, 83, 0, 27, 9, player.x - 22 - player.distance - 66, player.y - 7 + 75, 0, g);

        }

    }

    /**
     * The race background frozen at its start offset, plus a podium. The centre block is drawn a
     * second time 15 pixels higher, so it stands taller than the side blocks.
     */
    private void drawMenuScene(Graphics g) {
        g.setClip(0, 0, 176, 208);

        for (byte k = 0; k <= 3; k = (byte) (k + 1)) {
            drawSprite(skyImage, 0, 0, 84, 50, k * 84, 0, 0, g);
        }

        byte k = 0;
        while (k <= 5) {
            scrollX = ((k * 48) - 1);
            drawSprite(sheetImage, 18, 66, 24, 8, scrollX, 40, 0, g);
            drawSprite(sheetImage, 83, 68, 24, 8, scrollX + 24, 40, 0, g);
            drawSprite(sheetImage, 18, 74, 24, 4, scrollX + 5, 47, 0, g);
            k = (byte) ((k + 1));
        }
        for (k = 0; k <= 18; k = (byte) (k + 1)) {
            scrollX = ((k * 18) - 1);
            drawSprite(sheetImage, 110, 29, 18, 17, scrollX, 50, 0, g);
        }
        for (k = 0; k <= 9; k = (byte) (k + 1)) {
            drawSprite(sheetImage, 83, 53, 24, 6, (k * 24) - 1, 60, 0, g);
        }

        byte k2 = -3;
        while (k2 <= 3) {
            drawSprite(sheetImage, 0, 43 + Math.abs(k2 % 2) * 35, 50, 23, 128 - ((k2 * 47) + 1), 66, 0, g);
            k2 = (byte) (k2 + 1);
        }

        for (k2 = -8; k2 <= 7; k2 = (byte) (k2 + 1)) {
            drawSprite(skyImage, 84, 0, 26, 24, 128 - ((k2 * 18) + 1) - 2, 88, 0, g);
        }
        for (k2 = -3; k2 <= 4; k2 = (byte) (k2 + 1)) {
            drawSprite(sheetImage, 42, 66, 38, 8, 128 - ((k2 * 38) + 1), 112, 0, g);
        }
        g.setClip(0, 0, 176, 208);
        g.setColor(10224640);
        g.fillRect(0, 120, 176, 88);
        g.setColor(14079958);

        for (int i = 0; i <= 3; i++) {
            int yy = 139 + i * 22;
            g.fillRect(0, yy, 176, 3);
        }

        // podium
        drawSprite(sheetImage, 49, 43, 25, 22, 76, 166, 0, g);
        drawSprite(sheetImage, 49, 43, 25, 22, 76 - 23, 166, 0, g);
        drawSprite(sheetImage, 49, 43, 25, 22, 76 + 23, 166, 0, g);
        drawSprite(sheetImage, 49, 43, 25, 22, 76, 151, 0, g);
    }

    /**
     * Builds a border from 12-pixel corner pieces of iconSheet with repeated edge pieces; the
     * bottom corners sit at y + h + 12. The map frame (w 175, h 100) uses 175 / 12 - 1 = 13
     * horizontal pieces and 100 / 12 + 1 = 9 vertical ones.
     */
    private void drawFrame(int x, int y, int w, int h, Graphics g) {
        drawSprite(iconSheet, 15, 14, 12, 12, x, y, 0, g);
        drawSprite(iconSheet, 15, 14, 12, 12, x + w - 12, y, DirectGraphics.FLIP_HORIZONTAL, g);
        drawSprite(iconSheet, 15, 14, 12, 12, x, y + h + 12, DirectGraphics.FLIP_VERTICAL, g);
        drawSprite(iconSheet, 15, 0, 12, 12, x + w - 12, y + h + 12 - 1, DirectGraphics.FLIP_HORIZONTAL, g);

        int i = 0;
        while (i < w / 12 - 1) {
            drawSprite(iconSheet, 2, 16, 12, 3, x + 12 * (i + 1), y + 3, 0, g);
            drawSprite(iconSheet, 2, 16, 12, 3, x + 12 * (i + 1), (y + h) + 12 + 6, 0, g);
            i = i + 1;
        }

        i = 0;
        while (i <= h / 12) {
            drawSprite(iconSheet, 11, 1, 3, 13, x + 3, y + 12 * (i + 1) - 6, 0, g);
            drawSprite(iconSheet, 11, 1, 3, 13, x - 6 + w, y + 12 * (i + 1) - 6, 0, g);
            i = i + 1;
        }
    }

    /**
     * serviceRepaints blocks until paint has run, so each tick's logic, which lives in paint,
     * finishes before run() measures the frame time.
     */
    private void flushFrame() {
        repaint();
        serviceRepaints();
    }

    /**
     * Game thread. It loads any pending screen, paints one frame, and sleeps to hold about 100 ms
     * per tick; exceptions are printed and the loop carries on.
     */
    public final void run() {
        while (running) {
            try {
                setState(nextState);
                frameStart = System.currentTimeMillis();
                if (inputDelay > 0) {
                    inputDelay--;
                }
                flushFrame();
                // If the load is still pending, as happens for a target setState has no case for
                // (such as 0), this tick paints a second frame.
                if (!loadingDone) {
                    flushFrame();
                }

                frameTime = System.currentTimeMillis() - frameStart;
                // A frame that took 30 ms sleeps the remaining 70; a frame that took 100 ms or
                // more does not sleep.
                if (frameTime < 100L) {
                    Thread.sleep(100L - frameTime);
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        ExampleMIDlet.instance.destroyApp(true);
    }

    // maps soft keys, arrows and number keys to the game's key bits
    private static int keyCodeToMask(int keyCode) {
        // The FullCanvas arrow codes -1 to -4 and select -5 share bits with keys 2, 8, 4, 6 and 5.
        // The soft keys -6 and -7 get 4096 and 8192, and any unlisted code gives 0.
        int mask = 0;
        switch (keyCode) {
            case -7:
                mask = 8192;
                break;
            case -6:
                mask = 4096;
                break;
            case -5:
            case KEY_NUM5:
                mask = 32;
                break;
            case -4:
            case KEY_NUM6:
                mask = 64;
                break;
            case -3:
            case KEY_NUM4:
                mask = 16;
                break;
            case -2:
            case KEY_NUM8:
                mask = 256;
                break;
            case -1:
            case KEY_NUM2:
                mask = 4;
                break;
            case KEY_POUND:
                mask = 2048;
                break;
            case KEY_STAR:
                mask = 1024;
                break;
            case KEY_NUM0:
                mask = 1;
                break;
            case KEY_NUM1:
                mask = 2;
                break;
            case KEY_NUM3:
                mask = 8;
                break;
            case KEY_NUM7:
                mask = 128;
                break;
            case KEY_NUM9:
                mask = 512;
                break;
            default:
                break;
        }
        return mask;
    }

    /**
     * Ignored while a load or its input delay is running; otherwise the new key replaces the
     * previous one.
     */
    public final void keyPressed(int keyCode) {
        if (!inputEnabled) {
            return;
        }

        if (inputDelay > 0) {

            return;
        }

        inputSnapshot = keyCodeToMask(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        if (!inputEnabled) {
            return;
        }

        if (inputDelay > 0) {

            return;
        }

        inputSnapshot = keyCodeToMask(keyCode);
    }

    /**
     * If the last paint saw the key, its bit is cleared now. Otherwise the release is noted in
     * keyUpMask so the next paint still reports the press once. Example: 5 pressed and released
     * between two paints still gives keyDownMask 32 once.
     */
    public final void keyReleased(int keyCode) {
        final int mask = keyCodeToMask(keyCode);

        if ((lastInputSnapshot & mask) != 0) {

            inputSnapshot &= ~mask;
        } else {

            keyUpMask |= mask;
        }

    }

    // draws a region of src at (dx, dy); flip 8192 mirrors horizontally, 16384 vertically, 180 rotates
    private static void drawSprite(Image src, int cx, int cy, int cw, int ch, int dx, int dy, int flip, Graphics g) {

        // A flipped image moves the wanted region, so the source coordinates are mirrored. In a
        // 100-pixel-wide image, region x 10 with width 20 becomes x 70 when flipped horizontally.
        final boolean flipX = (flip == DirectGraphics.FLIP_HORIZONTAL);
        final boolean flipY = (flip == DirectGraphics.FLIP_VERTICAL);
        final boolean flipXY = (flip == DirectGraphics.ROTATE_180);

        if (flipX) {
            cx = src.getWidth() - cx - cw;
        } else if (flipY) {
            cy = src.getHeight() - cy - ch;
        } else if (flipXY) {
            cx = src.getWidth() - cx - cw;
            cy = src.getHeight() - cy - ch;
        }

        // Draws the whole image offset by the region's corner and clipped to the destination
        // rectangle. The clip stays set afterwards, which is why callers reset it to the full
        // screen before plain drawing.
        g.setClip(dx, dy, cw, ch);

        if (flip != 0) {

            // Anchor 20 is TOP | LEFT in both calls.
            directGraphics.drawImage(src, dx - cx, dy - cy, 20, flip);
        } else {

            g.drawImage(src, dx - cx, dy - cy, 20);
        }
    }

    /**
     * Returns null when the resource can't be read, after printing the error.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException ex) {

            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Wraps within 1 to max: selectPrevious(1, 5) gives 5, and selectNext(5, 5) gives 1.
     */
    private static byte selectPrevious(byte v, byte max) {
        byte v2 = (byte) (v - 1);
        if (v2 < 1) {
            v2 = max;
        }

        return v2;

    }

    private static byte selectNext(byte v, byte max) {
        byte v2 = (byte) (v + 1);
        if (v2 > max) {
            v2 = 1;
        }

        return v2;

    }

    /**
     * New player at (50, 131) with all four stats at 4 and placing 0; used for new games and after
     * a run ends.
     */
    private void resetPlayer() {
        player = new Runner(this, 50, 131);

        placing = 0;
        for (byte i = 0; i <= 3; i = (byte) (i + 1)) {
            player.profile[i] = 4;
        }

    }

    /**
     * Places the rival 15 pixels left of and 25 below the player, under autopilot. nextInt() % 4
     * keeps the sign of nextInt(), so lane falls in -3 to 3.
     */
    private Runner newRival(Runner r) {
        random = new Random();

        r = new Runner(this, player.x - 15, player.y + 25);
        r.autoPilot = true;

        r.lane = (byte) (random.nextInt() % 4);
        return r;
    }

    private static boolean saveRecord(byte[] data) {

        String tag = "Rushplay_Save";
        RecordStore save;
        byte[] data2;
        try {
            save = RecordStore.openRecordStore(tag, true);

            // Record IDs start at 1, so an empty store first gets a two-byte placeholder, which
            // makes record 1 exist for setRecord to overwrite.
            if (save.getNumRecords() <= 0) {

                data2 = new byte[2];
                data2[0] = 1;
                data2[1] = 2;
                save.addRecord(data2, 0, data2.length);

            }

            save.setRecord(1, data, 0, data.length);

            save.closeRecordStore();
            return true;

        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e2) {
            e2.printStackTrace();
        } catch (RecordStoreException e3) {
            e3.printStackTrace();
        }
        return false;
    }

    /**
     * Reads record 1 into a six-byte buffer. A store error leaves the buffer all zero.
     */
    private static byte[] loadRecord() {
        String tag = "Rushplay_Save";
        RecordStore save;
        byte[] data = new byte[6];
        try {
            save = RecordStore.openRecordStore(tag, false);

            if (save.getNumRecords() <= 0) {
                // -1 in byte 0 marks an empty store; the main menu's continue item checks for it.
                data[0] = -1;

            } else {
                save.getRecord(1, data, 0);

            }

        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e2) {
            e2.printStackTrace();
        } catch (RecordStoreException e3) {
            e3.printStackTrace();
        }
        return data;
    }

    // loads the resources of the requested screen once
    private void setState(int newState) {
        // run() calls this every tick; the guard means it only does work after a transition has
        // cleared loadingDone.
        if (!loadingDone) {

            inputEnabled = false;

            keyDownMask = 0;
            lastInputSnapshot = 0;
            inputSnapshot = 0;
            images = null;
            mainImage = null;
            sideImage = null;
            backgroundTile = null;
            // The results screen (15) draws drawMenuScene with the sheet and sky images the race
            // loaded, so those are kept for it.
            if (newState != 15) {
                sheetImage = null;
                iconSheet = null;
                skyImage = null;
            }
            headsImage = null;
            refereeAnimation = null;
            // Drops the images registered with SpriteCache here and reloads them after the switch,
            // so each screen starts with fresh copies.
            SpriteCache.unloadImages();
            switch (newState) {
                case -1:
                    images = new Image[3];
                    images[0] = loadImage("/logo1.png");
                    images[1] = loadImage("/logo3.png");

                    images[2] = loadImage("/netease_40.png");
                    loadingDone = true;
                    state = -1;
                    break;
                case 1:
                    // setDelay(n) ignores presses for n ticks; 7 ticks is about 0.7 s at the 100
                    // ms pace.
                    setDelay(7);
                    mainImage = loadImage("/gts_40.png");
                    loadingDone = true;
                    state = 1;

                    break;

                case 2:
                    setDelay(4);
                    mainImage = loadImage("/title60.png");
                    sideImage = loadImage("/zi.png");

                    level = 0;
                    mainMenuIndex = 0;
                    saveBuffer = new byte[7];
                    resetPlayer();

                    loadingDone = true;
                    state = 2;
                    break;

                case 3:
                    setDelay(7);
                    sheetImage = loadImage("/kuang.png");
                    iconSheet = loadImage("/tubiao.png");
                    backgroundTile = loadImage("/diwen.png");
                    mainImage = loadImage("/zhong.png");
                    // Starts the animation's sequence 2 in once mode for the game menu portrait.
                    animation = SpriteCache.loadAnimation("/fei.sfb");
                    animation.start(2, SpriteAnimator.MODE_ONCE, -1);

                    loadingDone = true;
                    state = 3;
                    break;

                case 4:
                    setDelay(4);
                    backgroundTile = loadImage("/diwen.png");
                    mainImage = loadImage("/zi.png");
                    iconSheet = loadImage("/kuang.png");

                    loadingDone = true;
                    state = 4;
                    break;

                case 5:
                    setDelay(7);
                    // Help screens take sections of the same text resource: 3 for the
                    // introduction, 2 for operation, 0 for guidance, 1 for the work group, and 5
                    // with key "100" for about.
                    text.load("/word.txt", 3, null);
                    text.layout(normalFont, 1, 176, 208);
                    page = 1;

                    backgroundTile = loadImage("/diwen.png");

                    loadingDone = true;
                    state = 5;
                    break;

                case 6:
                    setDelay(7);
                    text.load("/word.txt", 2, null);
                    text.layout(normalFont, 1, 176, 208);
                    page = 1;
                    backgroundTile = loadImage("/diwen.png");
                    loadingDone = true;

                    state = 6;
                    break;

                case 7:
                    setDelay(7);
                    text.load("/word.txt", 0, null);
                    text.layout(normalFont, 1, 176, 208);
                    page = 1;
                    backgroundTile = loadImage("/diwen.png");
                    loadingDone = true;
                    state = 7;
                    break;

                case 8:
                    setDelay(7);
                    text.load("/word.txt", 1, null);
                    text.layout(normalFont, 1, 176, 208);
                    page = 1;
                    backgroundTile = loadImage("/diwen.png");
                    loadingDone = true;
                    state = 8;

                    break;

                case 9:
                    setDelay(7);
                    text.load("/word.txt", 5, "100");
                    text.layout(normalFont, 1, 166, 198);
                    page = 1;
                    backgroundTile = loadImage("/diwen.png");
                    loadingDone = true;
                    page = 1;
                    state = 9;
                    break;

                case 10:
                    setDelay(7);
                    sheetImage = loadImage("/kuang.png");
                    backgroundTile = loadImage("/diwen.png");
                    loadingDone = true;
                    state = 10;
                    break;

                case 11:
                    setDelay(7);
                    System.out.println("case 11 start");
                    animation = SpriteCache.loadAnimation("/fei.sfb");
                    mainImage = loadImage("/feixiang_0.png");
                    animation.start(2, SpriteAnimator.MODE_ONCE, -1);
                    backgroundTile = loadImage("/diwen.png");
                    timer = 0;

                    loadingDone = true;
                    state = 11;
                    System.out.println("case 11 end");
                    break;

                case 12:
                    setDelay(7);
                    backgroundTile = loadImage("/diwen.png");
                    animation = SpriteCache.loadAnimation("/fei2.sfb");
                    sheetImage = loadImage("/40.png");
                    animation.start(0, SpriteAnimator.MODE_ONCE, -1);
                    timer = 0;
                    loadingDone = true;
                    state = 12;
                    break;

                case 13:
                    setDelay(7);
                    sheetImage = loadImage("/map128.png");
                    iconSheet = loadImage("/kuang.png");
                    loadingDone = true;
                    state = 13;
                    break;

                case 14:
                    setDelay(7);
                    placing = 0;
                    // Resets the player, the fouls and the hurdles, and sets the start clock to
                    // -40, which gives 10 silent frames before the countdown shows at -29.
                    player.distance = 0;
                    fouls = 0;

                    player.slide = -10;
                    player.state = 1;
                    player.x = 70;
                    player.energy = 100;
                    placing = 0;
                    for (int i = 0; i < hurdlePositions.length - 1; i++) {
                        hurdleStates[i] = 1;
                    }
                    startCounter = -40;

                    // currentGraphics is set only by paint, so a race can be loaded only after the
                    // first frame has been painted.
                    currentGraphics.setFont(boldFont);
                    iconSheet = loadImage("/tubiao.png");

                    sheetImage = loadImage("/40.png");

                    skyImage = loadImage("/60.png");
                    headsImage = loadImage("/touxiang.png");
                    refereeAnimation = SpriteCache.loadAnimation("/caipan.sfb");

                    player.distance = 0;

                    // The rivals get the player's profile array itself, not a copy, so every stat
                    // change also applies to them.
                    rival = newRival(rival);
                    rival.sprites = SpriteCache.loadAnimation("/fei1_2.sfb");
                    rival2 = newRival(rival2);
                    rival2.sprites = SpriteCache.loadAnimation("/fei1_3.sfb");
                    rival3 = newRival(rival3);
                    rival3.sprites = SpriteCache.loadAnimation("/fei1_4.sfb");

                    rival.profile = player.profile;
                    rival2.profile = player.profile;
                    rival3.profile = player.profile;

                    // Six more autopiloted rivals, updated each frame but shown only as heads on
                    // the progress strip.
                    rivals = new Runner[6];
                    for (int i = 0; i < rivals.length; i++) {

                        rivals[i] = newRival(rivals[i]);
                        rivals[i].profile = player.profile;

                    }

                    loadingDone = true;
                    state = 14;
                    break;

                case 15:
                    setDelay(7);
                    currentGraphics.setFont(normalFont);

                    mainImage = loadImage("/feixiang_0.png");
                    animation = SpriteCache.loadAnimation("/fei2.sfb");
                    altAnimation = SpriteCache.loadAnimation("/fei3.sfb");
                    animation.start(0, SpriteAnimator.MODE_LOOP, -1);
                    // Later start calls replace earlier ones. Sequence 2 is therefore kept only
                    // for a podium placing with fewer than three fouls and not a loss in the final
                    // race; everything else ends on sequence 1.
                    if (placing <= 2) {
                        animation.start(2, SpriteAnimator.MODE_LOOP, -1);

                    } else {
                        animation.start(1, SpriteAnimator.MODE_LOOP, -1);
                    }

                    if (fouls >= 3) {
                        animation.start(1, SpriteAnimator.MODE_LOOP, -1);

                    }
                    if (level == 11 && placing > 0) {
                        animation.start(1, SpriteAnimator.MODE_LOOP, -1);
                    }
                    loadingDone = true;
                    state = 15;
                    break;

                case 20:

                    setDelay(7);
                    lives = 3;
                    level++;
                    // Level 13 has no story of its own; state is set to 24 and loadingDone stays
                    // false.
                    if (level == 13) {
                        state = 24;
                        loadingDone = false;
                    } else {

                        textAtBottom = false;
                        page = 0;
                        // Slot 0 stays empty; every storyImages entry is between 1 and 5.
                        images = new Image[6];
                        images[1] = loadImage("/jiao.png");

                        images[2] = loadImage("/zhong.png");

                        images[3] = loadImage("/bairen.png");

                        images[4] = loadImage("/heiren.png");

                        images[5] = loadImage("/face.png");

                        storyStep = 1;
                        backgroundTile = loadImage("/diwen.png");

                        text.reset();
                        // Story text is section 5 of the text resource, keyed by the level number;
                        // the first two portraits come from the level's storyImages row.
                        text.load("/word.txt", 5, new Integer(level).toString());
                        text.layout(normalFont, 2, 118, 50);
                        loadingDone = true;
                        mainImage = images[storyImages[level - 1][0]];
                        sideImage = images[storyImages[level - 1][1]];
                        state = 20;

                    }

                    break;
                case 21:

                    setDelay(7);
                    level++;
                    textAtBottom = false;
                    page = 0;
                    images = new Image[6];
                    images[1] = loadImage("/jiao.png");

                    images[2] = loadImage("/zhong.png");

                    images[3] = loadImage("/bairen.png");

                    images[4] = loadImage("/heiren.png");

                    images[5] = loadImage("/face.png");

                    storyStep = 1;
                    backgroundTile = loadImage("/diwen.png");

                    text.reset();
                    text.load("/word.txt", 5, new Integer(level).toString());
                    text.layout(normalFont, 2, 116, 50);
                    loadingDone = true;

                    mainImage = images[storyImages[level - 1][0]];
                    sideImage = images[storyImages[level - 1][1]];
                    state = 21;
                    break;

                case 22:

                    setDelay(7);

                    level++;
                    textAtBottom = false;
                    page = 0;

                    // After the first race (level 2), a placing of 3 or worse leads to an
                    // alternate story numbered 13, which has its own storyImages row.
                    int story = level;
                    if (level == 3 && placing >= 3) {

                        story += 10;
                    }
                    images = new Image[6];
                    images[1] = loadImage("/jiao.png");

                    images[2] = loadImage("/zhong.png");

                    images[3] = loadImage("/bairen.png");

                    images[4] = loadImage("/heiren.png");

                    images[5] = loadImage("/face.png");

                    storyStep = 1;

                    backgroundTile = loadImage("/diwen.png");

                    text.reset();
                    text.load("/word.txt", 5, new Integer(story).toString());
                    text.layout(normalFont, 2, 118, 50);
                    loadingDone = true;
                    mainImage = images[storyImages[story - 1][0]];
                    sideImage = images[storyImages[story - 1][1]];
                    state = 22;
                    break;

                case 23:
                    setDelay(7);
                    // Challenge start: player at (30, 131) with full energy, with the clock, fouls
                    // and hurdles reset and a single rival.
                    player.state = 1;
                    player.energy = 100;
                    player.x = 30;
                    player.y = 131;
                    player.slide = -40;
                    player.distance = 0;
                    placing = 0;
                    fouls = 0;
                    for (int i = 0; i < hurdlePositions.length - 1; i++) {
                        hurdleStates[i] = 1;
                    }
                    startCounter = -40;
                    currentGraphics.setFont(boldFont);
                    iconSheet = loadImage("/tubiao.png");

                    sheetImage = loadImage("/40.png");

                    skyImage = loadImage("/60.png");

                    headsImage = loadImage("/touxiang.png");

                    refereeAnimation = SpriteCache.loadAnimation("/caipan.sfb");

                    rival = newRival(rival);
                    rival.profile = player.profile;
                    loadingDone = true;
                    state = 23;
                    break;
                case 24:
                    setDelay(7);
                    backgroundTile = loadImage("/diwen.png");
                    loadingDone = true;

                    text.reset();
                    // Closing text from section 4 of the text resource, one page at a time.
                    text.load("/word.txt", 4, null);
                    text.layout(normalFont, 1, 166, 208);
                    loadingDone = true;
                    state = 24;
                    page = 1;
                    break;

                case 101:
                    // The second setDelay call replaces the first, so this screen ignores presses
                    // for 10 ticks.
                    setDelay(4);
                    backgroundTile = loadImage("/gts_java.png");
                    loadingDone = true;

                    state = 101;

                    setDelay(10);

                    break;
            }

            SpriteCache.loadImages();

            // Input comes back on with cleared masks, and every menu cursor returns to its first
            // item, so each screen opens on item 1.
            inputEnabled = true;
            lastInputSnapshot = 0;
            keyDownMask = 0;
            mainMenuIndex = 1;
            helpMenuIndex = 1;
            gameMenuIndex = 1;
            pauseMenuIndex = 1;
            trainingMenuIndex = 1;
            regionIndex = 1;
        }

    }

    /**
     * Tiles backgroundTile on a 58-pixel grid of 7 columns by 39 rows, shifted right by offset.
     * Because the grid repeats every 58 pixels, resetting the offset after 58 continues the
     * scroll.
     */
    private void drawScrollBackground(int offset, Graphics g) {
        g.setClip(0, 0, 176, 208);

        for (int xx = -2; xx < 5; xx++) {
            for (int yy = -2; yy < 37; yy++) {

                g.drawImage(backgroundTile, -58 + xx * 58 + offset, -58 + yy * 58, 20);
            }
        }
    }

    /**
     * Clears every key mask along with setting the delay, so a key held through a load does not
     * register on the new screen.
     */
    private static void setDelay(int d) {
        inputDelay = d;
        lastInputSnapshot = 0;
        keyDownMask = 0;
        inputSnapshot = 0;
    }

}
