/*
 * One thing on the road: the player's car (Drill extends this class), enemy cars, bullets, oil,
 * smoke and wrecks. Positions and velocities are in 1/256 pixel and forward is up the screen
 * (negative velY). The plain object moves by its velocity, counts its life down in phaseTimer
 * when it has one, and drops out once it is far from the player. GameState updates every object,
 * sets contact (the ground under it: 1 road, 2 shoulder, 3 off the track) and resolves
 * collisions; GameState.drawObjects draws each one as a filled rectangle in a colour per kind.
 */
package unnamed;

public class GameObject
{
    /** Frames of screen shake left; Drill counts it down and sets shaking while it runs. */
    public static int shake;
    public static boolean shaking;

    public int kind;
    public int type;
    public int state;
    public int frame;
    /** The object's current event, set by triggerEvent; drawObjects shows the player's by colour. */
    public int event;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    /** One-frame sideways push and vertical step, added to the velocity by Drill. */
    public int pushX;
    public int stepY;
    public int savedVelX;
    public int savedVelY;
    /** Drill: the phase ends at 0 or below. Plain objects: frames left to live, 0 for no limit. */
    public int phaseTimer;
    public int speedLimit;
    public int speedBias;
    /** Height of the collision box in tenths of a pixel. */
    public int hitHeight;
    /** Size of the drawn rectangle (and width of the collision box) in pixels. */
    public int width;
    public int height;
    public int contact;
    public int groundFlag;
    public int stunFrames;
    public boolean active;
    public boolean solid;
    public boolean drillRequested;
    /** True on the frame contact changed. */
    public boolean jumpReady;
    /** contact == 1. */
    public boolean landed;
    public boolean immune;
    public boolean stunned;
    public boolean facingRight;
    /** True while this enemy touches the player front or back (GameState sends the part event). */
    public boolean touching;
    public int[] cameraOffsets = new int[3];

    /** Clears motion, frame and flags; kind, type and position are kept. */
    public void reset() {
        velX = velY = pushX = stepY = 0;
        savedVelX = savedVelY = 0;
        frame = 0;
        event = 0;
        phaseTimer = 0;
        speedLimit = speedBias = 0;
        stunFrames = 0;
        state = 0;
        contact = 0;
        groundFlag = 0;
        active = true;
        solid = false;
        drillRequested = false;
        jumpReady = false;
        landed = false;
        immune = false;
        stunned = false;
        touching = false;
        width = 12;
        height = 20;
        hitHeight = height * 10;
    }

    public final void setState(int s) {
        state = s;
        onStateChange(s);
    }

    /** The plain object: move unless stunned, age, and drop out when far from the player. */
    public void update() {
        if (stunned) {
            if (--stunFrames <= 0) {
                stunned = false;
            }
        } else {
            posX += velX;
            posY += velY;
        }
        frame++;
        if (phaseTimer > 0 && --phaseTimer == 0) {
            active = false;
        }
        // More than 400 px behind or 600 px ahead of the player is out of play.
        int ahead = (GameState.player.posY - posY) >> 8;
        if (ahead < -400 || ahead > 600) {
            active = false;
        }
    }

    /** A weapon touched this enemy: it is destroyed and the player scores. */
    public void onAction(GameObject other, int event, int side) {
        if (state != 5) {
            setState(5);
            GameState.score += GameState.ENEMY_POINTS;
        }
    }

    /** Entry work of the plain object: a destroyed car (state 5) stops and is no longer solid. */
    public void onStateChange(int s) {
        if (s == 5) {
            velX = velY = 0;
            solid = false;
            stunned = false;
        }
    }

    /**
     * Adds a new object of the given kind at this object's position; null when the object array
     * is full. Flags: low bit picks the left or right side, 256 adds this object's speed.
     */
    public final GameObject spawn(int kind, int variant, int flags) {
        if (GameState.objectCount >= GameState.objects.length) {
            return null;
        }
        GameObject o = new GameObject();
        o.reset();
        o.kind = kind;
        o.posX = posX;
        o.posY = posY;
        int side = (flags & 1) != 0 ? 1 : -1;
        switch (kind) {
            case 12:
            case 13:
            case 14:
            case 15:
                // An enemy car enters ahead, just above the top of the screen, in a random lane.
                o.posX = (72 + 48 * ((GameCanvas.random.nextInt() >>> 1) % 3)) << 8;
                o.posY = posY - (260 << 8);
                o.velY = GameState.ENEMY_SPEED[kind - 12];
                o.solid = true;
                break;
            case 21:
                // Bullet from the left or right gun; variant 2 is a missile from the middle.
                if (variant == 2) {
                    o.width = 4;
                    o.height = 10;
                    o.velY = -36 * 256;
                    o.phaseTimer = 24;
                } else {
                    o.posX += side * (5 << 8);
                    o.width = 2;
                    o.height = 6;
                    o.velY = -16 * 256;
                    o.phaseTimer = 14;
                }
                o.posY -= 10 << 8;
                break;
            case 0:
            case 1:
                // Oil left on the road behind the car.
                o.posX += side * (4 << 8);
                o.posY += 14 << 8;
                o.width = 14;
                o.height = 8;
                o.phaseTimer = 120;
                break;
            case 27:
            case 28:
            case 29:
                // Smoke puffs drift back from the car's tail.
                o.posX += side * (4 << 8);
                o.posY += 16 << 8;
                o.width = o.height = 12;
                o.velY = 4 * 256;
                o.phaseTimer = 12;
                break;
            case 4:
            case 5:
                // Wreck and explosion where the car was.
                o.width = 16;
                o.phaseTimer = 40;
                break;
            default:
                o.width = o.height = 8;
                o.phaseTimer = 30;
                break;
        }
        if ((flags & 256) != 0) {
            o.velY += velY;
        }
        o.hitHeight = o.height * 10;
        GameState.setGround(o);
        o.jumpReady = false;
        GameState.objects[GameState.objectCount++] = o;
        return o;
    }

    /** Sets the current event; a non-zero shake starts a screen shake of that many frames. */
    public final void triggerEvent(int event, int shake) {
        this.event = event;
        if (shake != 0) {
            GameObject.shake = shake;
        }
    }

    /** Clamps velX to bias +- limit, then eases it a quarter of the way back toward bias. */
    public final void applyLimits(int limit, int bias) {
        if (velX > bias + limit) {
            velX = bias + limit;
        } else if (velX < bias - limit) {
            velX = bias - limit;
        }
        velX -= (velX - bias) / 4;
    }

    /** The move for the ground under the object: 8 (shake) on the shoulder, 0 otherwise. */
    public final int chooseAction() {
        return contact == 2 ? 8 : 0;
    }

    /** False once the object is off the track. */
    public final boolean isOnPlatform() {
        return contact != 3;
    }

    public final void setKind(int kind, int event) {
        this.kind = kind;
        triggerEvent(event, 0);
    }
}
