/*
 * The world of a round, all static: one straight road seen from above, the player's car (a Drill,
 * always objects[0]) and the other objects, the score, lives, bonus time and messages. GameCanvas
 * calls it state by state: loadData (0), updateLoading (1), reset and updateReload (4, between
 * rounds) and update plus the draw calls (3, play). The road runs from posY = length << 8 at the
 * start line up to 0 at the goal; positions are in 1/256 pixel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameState
{
    // ================= ROAD AND RULES =================
    /** World x of the road's edges; a 16 px shoulder on each side, beyond that off the track. */
    public static final int ROAD_LEFT = 48;
    public static final int ROAD_RIGHT = 192;
    public static final int SHOULDER = 16;
    public static final int ROAD_CENTRE = 120;
    /** Round length in px: ROUND_BASE + ROUND_STEP * level. */
    public static final int ROUND_BASE = 12000;
    public static final int ROUND_STEP = 4000;
    public static final int MAX_OBJECTS = 48;
    /** Forward speed of enemy kinds 12 to 15, all slower than the player's top speed (-7680). */
    public static final int[] ENEMY_SPEED = { -10 * 256, -14 * 256, -12 * 256, -16 * 256 };
    public static final int ENEMY_POINTS = 250;
    /** Bonus time after each start and restart, and its points per level. */
    public static final long BONUS_MILLIS = 10000L;
    public static final int BONUS_POINTS = 100;
    /** Frames the player waits in state 3 after a crash before the restart. */
    public static final int RESTART_WAIT = 30;
    public static final int MESSAGE_FRAMES = 40;
    /** Images preloaded by updateLoading, one a step. */
    private static final int[] PRELOAD = { 0, 2, 3, 10, 11, 12, 13, 14, 15 };
    private static final String[] MODE_NAMES = { "GUNS", "MISSILE", "OIL", "SMOKE", "SLOW", "SMOKE" };

    // ================= STATE =================
    public static Drill player;
    public static GameObject[] objects;
    public static int objectCount;
    public static MenuButton[] buttons;
    public static int score;
    public static int level;
    /** Written by GameCanvas at a new game; nothing in the round reads it. */
    public static int section;
    public static boolean hardMode;
    public static boolean slowMode;
    public static boolean alarmOn;
    /** Bit 0 a round finished, bit 1 one finished without losing a life, bit 2 round 3 reached. */
    public static int achievements;
    public static boolean canContinue;
    /** Pixels left to the goal: player.posY >> 8. */
    public static int depth;
    /** World x of the screen's left edge (1/256 px) and screen y of the player. */
    public static int cameraX;
    public static int cameraY = 232;
    public static boolean cameraLocked;
    /** World y (1/256 px) drawn at screen y cameraY; follows the player unless cameraLocked. */
    public static int viewY;
    public static int pendingLoad;
    public static boolean restartRequested;
    public static boolean needsReset;
    public static boolean restarting;
    public static long startTimeMillis;
    public static long bonusTime;
    public static boolean bonusActive;
    public static int bonusValue;
    public static int bonusTotal;
    public static boolean resumePending;
    public static int messageTimer;
    private static int messageLine = -1;
    private static long pauseMillis;
    private static int loadStep;
    private static int waitFrames;
    private static int enemyTimer;
    private static int livesAtStart;
    /** Distance driven (1/256 px) not yet turned into score: a point per 4 px. */
    private static int driven;
    private static int shakeX;

    // ================= LOADING =================

    /** State 0: the object array and the title button. */
    public static final void loadData(int id) {
        objects = new GameObject[MAX_OBJECTS];
        objectCount = 0;
        buttons = new MenuButton[39];
        buttons[38] = new MenuButton();
        loadStep = 0;
    }

    /** State 1: preloads one menu image a step for the 9-step bar, then opens the menu. */
    public static final void updateLoading() {
        if (loadStep < PRELOAD.length) {
            try {
                ResourceStore.getImage(PRELOAD[loadStep]);
            } catch (Exception ex) {
            }
            loadStep++;
            return;
        }
        GameCanvas.goToScreen(0);
    }

    /** New game: score 0, a new player car with 3 lives, kind 2 in hard mode and 3 otherwise. */
    public static final void reset() {
        if (objects == null) {
            objects = new GameObject[MAX_OBJECTS];
        }
        player = new Drill();
        player.kind = hardMode ? 2 : 3;
        player.reset();
        player.lives = 3;
        objects[0] = player;
        objectCount = 1;
        resetLevel();
        score = 0;
        driven = 0;
        bonusTotal = 0;
        bonusValue = 0;
        bonusTime = 0L;
        canContinue = true;
        pendingLoad = 0;
        restartRequested = false;
        needsReset = false;
        restarting = false;
        messageTimer = 0;
        alarmOn = false;
        slowMode = false;
        cameraLocked = false;
    }

    /** State 4: after the 13-step bar, lays out round `level` and starts play. */
    public static final void updateReload() {
        if (GameCanvas.frameCounter < 13) {
            return;
        }
        if (player == null) {
            reset();
        }
        resetLevel();
        int length = ROUND_BASE + ROUND_STEP * level;
        player.reset();
        player.posX = ROAD_CENTRE << 8;
        player.posY = length << 8;
        setGround(player);
        needsReset = false;
        player.setState(4);
        viewY = player.posY;
        depth = length;
        cameraX = 0;
        cameraLocked = false;
        alarmOn = false;
        slowMode = false;
        GameObject.shake = 0;
        livesAtStart = player.lives;
        waitFrames = 0;
        enemyTimer = 40;
        restartRequested = false;
        // Every round opens a new bonus time (GameCanvas calls markStart).
        startTimeMillis = 0L;
        bonusActive = false;
        pendingLoad = 0;
        GameCanvas.setState(3);
    }

    // ================= PLAY =================

    /** State 3, once a frame. */
    public static final void update() {
        if (restarting) {
            restarting = false;
            startTimeMillis = 0L;
        }
        int n = objectCount;
        for (int i = 0; i < n; i++) {
            GameObject o = objects[i];
            if (o.active) {
                o.update();
                setGround(o);
            }
        }
        collide();
        // Drop inactive objects; the player stays at 0.
        int k = 1;
        for (int i = 1; i < objectCount; i++) {
            if (objects[i].active) {
                objects[k++] = objects[i];
            }
        }
        for (int i = k; i < objectCount; i++) {
            objects[i] = null;
        }
        objectCount = k;

        if (!cameraLocked) {
            viewY = player.posY;
        }
        depth = player.posY >> 8;
        if (player.state == 4 && player.velY < 0) {
            driven -= player.velY;
            score += driven >> 10;
            driven &= 1023;
        }
        // After a crash the player waits in state 3; then it restarts unless the game is over.
        if (player.state == 3) {
            if (++waitFrames >= RESTART_WAIT && player.lives >= 0 && !GameCanvas.gameOverPending) {
                waitFrames = 0;
                restartRequested = true;
            }
        } else {
            waitFrames = 0;
        }
    }

    /** The player back on the road where it stopped, still, and driving again (state 4). */
    public static final void restart() {
        player.posX = ROAD_CENTRE << 8;
        player.velX = 0;
        player.velY = 0;
        setGround(player);
        cameraLocked = false;
        waitFrames = 0;
        needsReset = true;
        player.setState(4);
    }

    /** Clears every object but the player. */
    public static final void resetLevel() {
        for (int i = 1; i < objectCount; i++) {
            objects[i] = null;
        }
        objectCount = objects[0] != null ? 1 : 0;
    }

    /** Sets contact (1 road, 2 shoulder, 3 off the track), jumpReady and landed from posX. */
    static final void setGround(GameObject o) {
        int x = o.posX >> 8;
        int c = 3;
        if (x >= ROAD_LEFT && x < ROAD_RIGHT) {
            c = 1;
        } else if (x >= ROAD_LEFT - SHOULDER && x < ROAD_RIGHT + SHOULDER) {
            c = 2;
        }
        o.jumpReady = c != o.contact;
        o.contact = c;
        o.landed = c == 1;
    }

    private static boolean isWeapon(int kind) {
        return kind == 0 || kind == 1 || kind == 21 || (kind >= 27 && kind <= 29);
    }

    /** Box test; a weapon's box also covers the path it moved this frame, so fast shots hit. */
    private static boolean overlaps(GameObject a, GameObject b) {
        if (Math.abs(a.posX - b.posX) >= (a.width + b.width) << 7) {
            return false;
        }
        int ha = a.hitHeight * 128 / 10;
        int hb = b.hitHeight * 128 / 10;
        int aBottom = a.posY + ha;
        if (a.velY < 0 && isWeapon(a.kind)) {
            aBottom -= a.velY;
        }
        return a.posY - ha < b.posY + hb && b.posY - hb < aBottom;
    }

    /** Weapons against enemies, and the driving player against solid enemies. */
    private static void collide() {
        Drill p = player;
        for (int i = 1; i < objectCount; i++) {
            GameObject e = objects[i];
            if (!e.active || e.kind < 12 || e.kind > 15) {
                continue;
            }
            for (int j = 1; j < objectCount && e.state != 5; j++) {
                GameObject w = objects[j];
                if (w.active && isWeapon(w.kind) && overlaps(w, e)) {
                    e.onAction(w, 0, 0);
                    w.active = false;
                }
            }
            if (p.state == 4 && e.solid && e.state != 5 && overlaps(p, e)) {
                if (!e.touching) {
                    // The first frame of contact decides: centres further apart across than
                    // along, measured against the box sizes, is a side hit (side 1 when the enemy
                    // is on the left); otherwise front or back.
                    int dx = Math.abs(p.posX - e.posX);
                    int dy = Math.abs(p.posY - e.posY);
                    if (dx * (p.hitHeight + e.hitHeight) > dy * 10 * (p.width + e.width)) {
                        p.onAction(e, 3, e.posX < p.posX ? 1 : 0);
                    } else {
                        e.touching = true;
                        p.onAction(e, 4, 0);
                    }
                }
            } else if (e.touching) {
                e.touching = false;
                if (p.state == 4) {
                    p.onAction(e, 4, 1);
                }
            }
        }
    }

    // ================= TIME AND EVENTS =================

    /** Opens a bonus time: crashes cost no life until it ends, and its points go to bonusTotal. */
    public static final void markStart() {
        startTimeMillis = System.currentTimeMillis();
        bonusTime = BONUS_MILLIS;
        bonusActive = true;
        bonusValue = BONUS_POINTS * level;
        bonusTotal += bonusValue;
    }

    public static final void updateTime() {
        if (bonusActive) {
            bonusTime = BONUS_MILLIS - (System.currentTimeMillis() - startTimeMillis);
            if (bonusTime <= 0L) {
                bonusTime = 0L;
                bonusActive = false;
            }
        } else {
            bonusTime = 0L;
        }
    }

    /** Called every loop while the canvas is hidden: notes the time once. */
    public static final void pause() {
        if (!resumePending) {
            pauseMillis = System.currentTimeMillis();
            resumePending = true;
        }
    }

    /** Shifts the bonus clock by the time spent away. */
    public static final void resume() {
        if (startTimeMillis != 0L) {
            startTimeMillis += System.currentTimeMillis() - pauseMillis;
        }
        resumePending = false;
    }

    /** Counts the message down and, while the player drives, brings in an enemy now and then. */
    public static final void updateEvents() {
        if (messageTimer > 0) {
            messageTimer--;
        }
        if (player == null || player.state != 4 || --enemyTimer > 0) {
            return;
        }
        enemyTimer = Math.max(20, 70 - 10 * level);
        int enemies = 0;
        for (int i = 1; i < objectCount; i++) {
            if (objects[i].kind >= 12 && objects[i].kind <= 15 && objects[i].state != 5) {
                enemies++;
            }
        }
        if (enemies < Math.min(6, 1 + level)) {
            player.spawn(12 + (GameCanvas.random.nextInt() >>> 1) % 4, 0, 0);
        }
    }

    public static final void showMessage(int line) {
        messageLine = line;
        messageTimer = MESSAGE_FRAMES;
    }

    /** The player's weapon mode reaches the world. */
    public static final void applyMode(int mode) {
        alarmOn = mode == 1;
        slowMode = mode == 4;
    }

    /** At the goal (Drill calls it every frame there; acts once): the award bits. */
    public static final void checkGoal() {
        if (pendingLoad != 0) {
            return;
        }
        achievements |= 1;
        if (player.lives >= livesAtStart) {
            achievements |= 2;
        }
        if (level + 1 >= 3) {
            achievements |= 4;
        }
    }

    /** At the goal (acts once): on to the next round through the reload screen. */
    public static final void finishRound() {
        if (pendingLoad != 0) {
            return;
        }
        level++;
        pendingLoad = 1;
    }

    /** The game is over: no continue; with keepScore the bonus points join the score. */
    public static final void endGame(boolean keepScore) {
        canContinue = false;
        if (keepScore) {
            score += bonusTotal;
            bonusTotal = 0;
        }
    }

    // ================= DRAWING =================

    /** Grass, shoulders, road, lane marks moving with the view, and the goal line when near. */
    public static final void drawBackground() {
        Graphics g = GameCanvas.screenGraphics;
        shakeX = GameObject.shaking ? ((GameCanvas.frameCounter & 1) == 0 ? 2 : -2) : 0;
        int ox = shakeX - (cameraX >> 8);
        g.setClip(0, 0, 240, 320);
        g.setColor(0x2e7d32);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x8d6e63);
        g.fillRect(ROAD_LEFT - SHOULDER + ox, 0, ROAD_RIGHT - ROAD_LEFT + 2 * SHOULDER, 320);
        g.setColor(0x505050);
        g.fillRect(ROAD_LEFT + ox, 0, ROAD_RIGHT - ROAD_LEFT, 320);
        // top = world y (px) at screen y 0; marks 20 px long every 40 px, between three lanes.
        int top = (viewY >> 8) - cameraY;
        g.setColor(0xffffff);
        for (int wy = top - ((top % 40) + 40) % 40; wy < top + 320; wy += 40) {
            g.fillRect(ROAD_LEFT + 48 - 1 + ox, wy - top, 2, 20);
            g.fillRect(ROAD_LEFT + 96 - 1 + ox, wy - top, 2, 20);
        }
        if (top <= 0 && top + 320 > -8) {
            for (int x = 0; x < ROAD_RIGHT - ROAD_LEFT; x += 8) {
                g.setColor(((x >> 3) & 1) == 0 ? 0xffffff : 0);
                g.fillRect(ROAD_LEFT + x + ox, -top - 8, 8, 4);
                g.setColor(((x >> 3) & 1) == 0 ? 0 : 0xffffff);
                g.fillRect(ROAD_LEFT + x + ox, -top - 4, 8, 4);
            }
        }
    }

    private static boolean isEffect(int kind) {
        return kind == 4 || kind == 5 || (kind >= 27 && kind <= 29);
    }

    /** One layer: false = vehicles and weapons (the player last, on top), true = wrecks and smoke. */
    public static final void drawObjects(boolean effects) {
        Graphics g = GameCanvas.screenGraphics;
        for (int i = 1; i < objectCount; i++) {
            if (objects[i].active && isEffect(objects[i].kind) == effects) {
                drawObject(g, objects[i]);
            }
        }
        // Hidden while waiting after a crash: the wreck is shown instead.
        if (!effects && player != null && player.state != 3) {
            drawObject(g, player);
        }
    }

    public static final void drawEffects() {
        drawObjects(true);
    }

    private static void drawObject(Graphics g, GameObject o) {
        int x = ((o.posX - cameraX) >> 8) + shakeX;
        int y = ((o.posY - viewY) >> 8) + cameraY;
        if (y < -40 || y > 360) {
            return;
        }
        boolean blink = (o.frame & 2) != 0;
        int colour;
        switch (o.kind) {
            case 0:  colour = 0x101010; break;
            case 1:  colour = 0x202040; break;
            case 4:
            case 5:  colour = o.phaseTimer > 25 ? (blink ? 0xffc000 : 0xff4000) : 0x402010; break;
            case 12: colour = 0xd03030; break;
            case 13: colour = 0xff8000; break;
            case 14: colour = 0xa000c0; break;
            case 15: colour = 0xe0e000; break;
            case 21: colour = 0xffff80; break;
            case 27: colour = 0xc0c0c0; break;
            case 28: colour = 0xa0a0a0; break;
            case 29: colour = 0x808080; break;
            default: colour = 0x2060ff; break;     // the player (kinds 2, 3, 8, 9)
        }
        if (o.state == 5) {
            colour = 0x303030;
        } else if (o.stunned && blink) {
            colour = 0xffffff;
        }
        g.setColor(colour);
        g.fillRect(x - o.width / 2, y - o.height / 2, o.width, o.height);
        if (o == player) {
            // A light on the roof shows the player's current event.
            g.setColor(o.event == 1 ? 0x00ffff : o.event == 2 ? 0xffff00 : o.event == 3 ? 0xff0000 : 0xffffff);
            g.fillRect(x - 2, y - 4, 4, 4);
        }
    }

    /** Top bar: score, round, lives. Bottom bar: distance to the goal, weapon and fuel, bonus. */
    public static final void drawHud() {
        Graphics g = GameCanvas.screenGraphics;
        ScrollBox r = GameCanvas.renderers[0];
        int h = r.getItemHeight() + 4;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, h);
        // The bottom bar blinks red while the alarm is on.
        g.setColor(alarmOn && (GameCanvas.frameCounter & 4) != 0 ? 0x800000 : 0);
        g.fillRect(0, 320 - h, 240, h);
        r.drawItem(g, 2, 2, new TextString("SCORE " + (score + bonusTotal)), 20);
        r.drawItem(g, 120, 2, new TextString("ROUND " + level), 17);
        r.drawItem(g, 238, 2, new TextString("LIVES " + Math.max(0, player.lives)), 24);
        int y = 320 - h + 2;
        r.drawItem(g, 2, y, new TextString("GOAL " + Math.max(0, depth / 10)), 20);
        int mode = player.mode;
        String weapon = mode >= 0 && mode < MODE_NAMES.length ? MODE_NAMES[mode] : "MODE " + mode;
        if (mode != 0) {
            weapon += " " + player.fuel;
        } else if (player.drilling) {
            weapon += " ON";
        }
        r.drawItem(g, 120, y, new TextString(weapon), 17);
        if (bonusActive) {
            r.drawItem(g, 238, y, new TextString("SAFE " + (bonusTime + 999L) / 1000L), 24);
        }
    }

    /** The message line on a dark band while messageTimer runs. */
    public static final void drawOverlay() {
        if (messageTimer <= 0 || messageLine < 0) {
            return;
        }
        TextString text = ResourceStore.getLine(messageLine);
        if (text == null) {
            return;
        }
        ScrollBox r = GameCanvas.renderers[0];
        int h = r.getItemHeight();
        Graphics g = GameCanvas.screenGraphics;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 160 - h, 240, 2 * h);
        r.drawItem(g, 120, 160 - h / 2, text, 17);
    }
}
