/*
 * Runs the start-up sequence before the game: a logo for two seconds, then a sound question
 * answered with a soft key or a tap in a bottom corner, then a frame animation driven by script,
 * with MIDI music if sound was chosen. The constructor loads the images and starts the thread
 * whose run method moves through these phases by static flags that keyPressed and paint also read.
 * At the end, run frees the images and player, calls the midlet's startApp and passes the sound
 * choice to the game canvas.
 */
package unnamed;

import com.dp.cmcc.CMCCMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SplashCanvas extends Canvas implements Runnable {
    public CMCCMidlet midlet;
    public int bgWidth;
    public int bgHeight;
    public int screenWidth;
    public int screenHeight;
    public static boolean soundOn = false;
    /**
     * Phase flags: showingLogo clears after the logo delay, showingAsk clears on a soft key
     * answer, and running clears once step passes the last script row.
     */
    private static boolean running = true;
    private static boolean showingLogo = true;
    private static boolean showingAsk = true;

    public Image logoImage;
    public Image soundAskImage;

    public int leftKey;
    public int rightKey;

    private volatile Thread thread;
    public long lastFrameTime;
    public static int frameDelay = 40;
    public Image yesButtonImage;
    public Image noButtonImage;
    public Player player;
    public Image background;
    public Image[] logoImages;
    public static int step = 0;

    /**
     * x of the three logo slots, in background coordinates, since paint translates to centre the
     * background.
     */
    public int[] xPositions = new int[]{35, 88, 140};
    /**
     * y values that drawScene adds to 100; for example, yOffsets[0] = 16 places an image's centre
     * at y 116.
     */
    public int[] yOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};

    /**
     * In a slot whose image index is 5, these values choose what drawScene draws instead of giving
     * a y.
     */
    public int[] spriteCodes = new int[]{18, 15, -2, 0};
    // Each row: image index and y value for the three logo slots, then the frame delay in ms
    public int[][] script = {
            {2, yOffsets[6], 0, yOffsets[6], 1, yOffsets[6], 500},
            {2, yOffsets[2], 0, yOffsets[2], 1, yOffsets[2], frameDelay},
            {2, yOffsets[1], 0, yOffsets[1], 1, yOffsets[1], frameDelay},
            {2, yOffsets[0], 0, yOffsets[0], 1, yOffsets[0], frameDelay, 2},
            {-1, spriteCodes[0], -1, spriteCodes[0], -1, spriteCodes[0], frameDelay},
            {-1, spriteCodes[0], 5, spriteCodes[0], -1, spriteCodes[0], frameDelay},
            {-1, spriteCodes[0], 5, spriteCodes[1], -1, spriteCodes[0], frameDelay},
            {-1, spriteCodes[0], 5, spriteCodes[2], -1, spriteCodes[0], frameDelay},
            {-1, spriteCodes[0], 5, spriteCodes[3], -1, spriteCodes[0], frameDelay},
            {-1, spriteCodes[0], 5, spriteCodes[0], -1, spriteCodes[0], frameDelay},
            {-1, spriteCodes[0], 5, spriteCodes[1], 5, spriteCodes[0], frameDelay, 1},
            {-1, spriteCodes[0], 5, spriteCodes[2], 5, spriteCodes[1], frameDelay},
            {5, spriteCodes[0], 5, spriteCodes[3], 5, spriteCodes[2], frameDelay},
            {5, spriteCodes[1], 5, spriteCodes[0], 5, spriteCodes[3], frameDelay},
            {5, spriteCodes[2], 5, spriteCodes[1], 5, spriteCodes[0], frameDelay},
            {5, spriteCodes[3], 5, spriteCodes[2], 5, spriteCodes[1], frameDelay},
            {5, spriteCodes[0], 5, spriteCodes[3], 5, spriteCodes[2], frameDelay},
            {5, spriteCodes[1], 5, spriteCodes[0], 5, spriteCodes[3], frameDelay},
            {5, spriteCodes[2], 2, yOffsets[0], 5, spriteCodes[0], frameDelay},
            {5, spriteCodes[3], 2, yOffsets[1], 5, spriteCodes[1], frameDelay},
            {5, spriteCodes[0], 2, yOffsets[2], 5, spriteCodes[2], frameDelay},
            {5, spriteCodes[1], 2, yOffsets[3], 5, spriteCodes[3], frameDelay},
            {5, spriteCodes[2], 2, yOffsets[4], 5, spriteCodes[0], frameDelay},
            {5, spriteCodes[3], 2, yOffsets[5], 5, spriteCodes[1], frameDelay},
            {3, yOffsets[0], 2, yOffsets[6], 5, spriteCodes[2], frameDelay},
            {3, yOffsets[1], 2, yOffsets[6], 5, spriteCodes[3], frameDelay},
            {3, yOffsets[2], 2, yOffsets[6], 5, spriteCodes[0], frameDelay},
            {3, yOffsets[3], 2, yOffsets[6], 5, spriteCodes[1], frameDelay},
            {3, yOffsets[4], 2, yOffsets[6], 5, spriteCodes[2], frameDelay},
            {3, yOffsets[5], 2, yOffsets[6], 5, spriteCodes[3], frameDelay},
            {4, yOffsets[0], 2, yOffsets[6], 3, yOffsets[6], frameDelay},
            {4, yOffsets[1], 2, yOffsets[6], 3, yOffsets[6], frameDelay},
            {4, yOffsets[2], 2, yOffsets[6], 3, yOffsets[6], frameDelay},
            {4, yOffsets[6], 2, yOffsets[6], 3, yOffsets[6], 1000},
    };

    /**
     * The background's size is read right after loadImages so that paint can centre the animation.
     */
    public SplashCanvas(CMCCMidlet midlet, int leftKey, int rightKey) {
        this.setFullScreenMode(true);
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        loadImages();
        this.bgWidth = this.background.getWidth();
        this.bgHeight = this.background.getHeight();
        thread = new Thread(this);
        thread.start();
        this.midlet = midlet;
    }

    private static int pointerX;
    private static int pointerY;

    /**
     * Taps on 50 by 50 squares in the bottom-left and bottom-right corners act as the left and
     * right soft keys. On a 240 by 320 screen, a tap at (10, 300) lies in the square from (0, 270)
     * and counts as the left key.
     */
    public final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        if (isInside(0, screenHeight - 50, 50, 50)) keyPressed(leftKey);
        else if (isInside(screenWidth - 50, screenHeight - 50, 50, 50)) keyPressed(rightKey);
    }

    /**
     * The bottom edge is exclusive and the others are inclusive, so x = 50 still hits the left
     * square but y = screenHeight doesn't.
     */
    private boolean isInside(int x, int y, int w, int h) {
        return pointerX >= x && pointerY >= y && pointerX <= (x + w) && pointerY < (y + h);
    }

    /**
     * Acts only while the sound question shows. The left key turns sound on and the right key
     * turns it off, and either one ends the question so run's polling loop moves on; other keys
     * are ignored.
     */
    public final void keyPressed(int keyCode) {
        if (showingAsk) {
            if (keyCode == leftKey) {
                soundOn = true;
                running = true;
                showingAsk = false;
            } else if (keyCode == rightKey) {
                soundOn = false;
                running = true;
                showingAsk = false;
            }
        }
    }

    public final void keyReleased(int keyCode) {
    }

    /**
     * Chooses the screen from the phase flags in the order logo, question, animation, and
     * otherwise shows plain white.
     */
    public final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (showingLogo) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Anchor 20 is TOP | LEFT, and anchor 36 below is BOTTOM | LEFT, which puts the
            // question image on the bottom edge.
            g.drawImage(logoImage, 0, 0, 20);
        } else if (showingAsk) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(logoImage, 0, 0, 20);
            g.drawImage(soundAskImage, 0, screenHeight, 36);
        } else if (running && step < script.length) {
            // step passes the last row just before running is cleared; that paint is blank.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Centres the background: a 240-wide screen and a 176-wide background move the origin
            // 32 px right.
            g.translate((screenWidth - bgWidth) / 2, (screenHeight - bgHeight) / 2);
            g.setClip(0, 0, bgWidth, bgHeight);
            drawScene(g);
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }
    }

    public final synchronized void stopThread() {
        if (thread != null) thread = null;
    }

    /**
     * Each phase calls serviceRepaints after repaint so the frame is drawn before the sleep. The
     * question screen redraws every 200 ms until keyPressed clears showingAsk. Each animation pass
     * draws row step, sleeps for that row's delay and then advances.
     */
    public final void run() {
        try {
            if (showingLogo) {
                repaint();
                serviceRepaints();
                Thread.sleep(2000);
                showingLogo = false;
            }
            while (showingAsk) {
                repaint();
                serviceRepaints();
                Thread.sleep(200);
            }
            while (running) {
                if (step == 0) {
                    playMusic();
                }

                repaint();
                serviceRepaints();
                Thread.sleep(script[step][6]);
                step++;
                // The first pass only records the time. Later passes sleep again if fewer than
                // frameDelay ms have passed since the previous frame.
                if (lastFrameTime == 0) {
                    lastFrameTime = System.currentTimeMillis();
                } else {
                    long now;
                    if ((now = System.currentTimeMillis() - lastFrameTime) < frameDelay)
                        Thread.sleep(frameDelay - now);
                    lastFrameTime = System.currentTimeMillis();
                }
                if (step >= script.length) running = false;
            }
            // Frees the images and player first. startApp then reaches the base midlet's startApp,
            // because CMCCMidlet cleared started on its first call; the game canvas gets 1 for
            // sound on and 2 for off.
            releaseResources();
            midlet.startApp();
            GameMidlet.gameCanvas.soundChoice = isSoundOn()
                    ? 1
                    : 2;
        } catch (Exception e) {
            // Any exception ends the splash, printed, and still hands control to the game.
            e.printStackTrace();
            midlet.startApp();
        } finally {
            stopThread();
        }
    }

    /**
     * A failure prints a message and leaves the failing image, and every image loaded after it,
     * null.
     */
    public final void loadImages() {
        try {
            logoImage = Image.createImage("/gameLogo.png");
            soundAskImage = Image.createImage("/soundAsk.png");
            background = Image.createImage("/xjoysbg.png");
            logoImages = new Image[6];
            for (int i = 0; i < 6; i++) {
                logoImages[i] = Image.createImage("/xlogo" + i + ".png");
            }
            yesButtonImage = Image.createImage("/xlogo51.png");
            noButtonImage = Image.createImage("/xlogo52.png");
        } catch (Exception e) {
            System.out.println("there is a error when init");
        }
    }

    /**
     * Creates and realizes the MIDI player, and sets volume 60 when a VolumeControl is offered;
     * failures are swallowed.
     */
    public final void loadMusic() {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/sound1.mid"), "audio/midi");
            player.realize();
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) vc.setLevel(60);
        } catch (Exception e) {
        }
    }

    /**
     * start prefetches the realized player itself. With sound off nothing is created, so player
     * stays null.
     */
    public final void playMusic() {
        try {
            if (soundOn) {
                loadMusic();
                if (player != null) player.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The player needs closing only when sound was on, since playMusic creates it only then.
     */
    public final void releaseResources() {
        logoImage = null;
        soundAskImage = null;
        background = null;
        logoImages = null;
        yesButtonImage = null;
        noButtonImage = null;
        if (soundOn && player != null) {
            player.close();
            player = null;
        }
    }

    /**
     * The clip and fill start at minus paint's centring offset, so the black fill covers the whole
     * screen, not just the background. In each slot, image index -1 skips the slot, 3 and 4 move
     * the image to the left or right slot's x, and 5 draws a sprite chosen by spriteCodes. Any
     * other index draws that logo image centred at y value + 100.
     */
    public final void drawScene(Graphics g) {
        g.setClip(-(screenWidth - background.getWidth()) / 2, -(screenHeight - background.getHeight()) / 2, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(-(screenWidth - background.getWidth()) / 2, -(screenHeight - background.getHeight()) / 2, screenWidth, screenHeight);
        g.drawImage(background, 0, 0, 0);
        for (int i = 0; i < 3; i++) {
            if (script[step][i * 2] != -1) {
                int x = xPositions[i];
                // Example: a row starting {4, 16} draws image 4 in slot 0 at x 140, y 116, which
                // is the right slot's place.
                if (script[step][i * 2] == 3) {
                    x = xPositions[0];
                } else if (script[step][i * 2] == 4) x = xPositions[2];
                // spriteCodes[0] draws yesButtonImage and spriteCodes[2] draws noButtonImage, both
                // with anchor 17 (TOP | HCENTER) and shifted by offsets. spriteCodes[1] draws
                // logoImages[5] centred at y 100, and spriteCodes[3] draws nothing.
                if (script[step][i * 2] == 5) {
                    int[] offsets = {0, -1, -1};
                    if (script[step][i * 2 + 1] == spriteCodes[0]) {
                        g.drawImage(yesButtonImage, x + offsets[i], 73, 17);
                    } else if (script[step][i * 2 + 1] == spriteCodes[1]) {
                        g.drawImage(logoImages[script[step][i * 2]], x, 100, 3);
                    } else if (script[step][i * 2 + 1] == spriteCodes[2]) {
                        g.drawImage(noButtonImage, x + offsets[i], 72, 17);
                    }
                } else {
                    g.drawImage(logoImages[script[step][i * 2]], x, script[step][i * 2 + 1] + 100, 3);
                }
            }
        }
    }

    public final boolean isSoundOn() {
        return soundOn;
    }
}
