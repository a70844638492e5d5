/*
 * Per-frame controller for a drill object built on GameObject, driven by a numeric state machine.
 * update first runs the current state's logic, which may read keys to set stepY and pushX, then
 * folds those into velocity, clamps it, and moves by the action chooseAction returns. When
 * phaseTimer drops to 0 or below the phase ends and the object enters state 0 or 9, whose entry
 * work in onStateChange resets it, spawns objects and costs a life. onAction handles events from
 * other objects such as knock-backs and impact bounces, and handleDrilling runs the mode-specific
 * controls while drillRequested is set.
 */
package unnamed;

public final class Drill extends GameObject
{
    public int action;
    /**
     * Most negative vertical velocity kept while stepping upward; the lift key steers velY toward
     * it.
     */
    public int liftTarget = -7680;
    /**
     * Velocity the drop key steers toward; 0 by default, which is also the largest velY kept
     * outside state 2.
     */
    public int dropTarget;
    /**
     * True while velY is below -5376 (-21 * 256); doubles the upward step in approachVelocity and
     * edge-triggers event 2.
     */
    public boolean slowedDown;
    /**
     * While true with no key held, velY keeps approaching savedVelY; cleared when a lift or drop
     * key is held or the target is reached.
     */
    public boolean movingToTarget;
    public boolean onGround;
    /**
     * Records whether the last shaking action was 8 rather than 11; decides the kick direction on
     * entering state 7 with zero velX.
     */
    public boolean wasFlipping;
    public boolean drilling;
    public boolean turning;
    public boolean standStill;
    public int mode;
    /**
     * -1 so the first handleDrilling call always applies the current mode.
     */
    public int lastMode = -1;
    public int fuel;
    public int drillCooldown;
    public int timer;
    public boolean blocked;
    public int lives;
    public int speedScale;
    /**
     * Static, so shared by every Drill; counts frames spent in state 8 since the last knock-back.
     */
    public static int idleTicks;
    public boolean returning = false;
    public int failCount = 0;                // Consecutive mistakes.
    /**
     * Frames of ascent in state 5 before state 6 spawns the next object.
     */
    public int idleLimit = 50;
    public int bounceCount = 0;
    public boolean bouncing = false;
    public int bounceTarget;
    public int bounceStep;

    /**
     * Restores defaults after super.reset(); speedScale is 3 in hard mode and 1 otherwise.
     */
    public final void reset() {
        super.reset();
        hitHeight = 140;
        active = true;
        drillRequested = false;
        mode = 0;
        fuel = 0;
        phaseTimer = 3;
        speedScale = GameState.hardMode ? 3 : 1;
        speedLimit = 5 * 256;
        speedBias = 0;
        onGround = true;
        super.solid = true;
    }

    public final void update()
    {
        // Screen shake counts down one frame per update; shaking stays true until it reaches 0.
        if (GameObject.shake > 0) {
            GameObject.shaking = true;
            GameObject.shake--;
        } else { GameObject.shaking = false; }
        switch (state)
        {
            case 0:
            case 9:
                // States 0 and 9 run once: unless a game over is pending they either start the
                // return ascent (state 5) or spawn a new object when none is active, and otherwise
                // end in waiting state 3 with phaseTimer 3. The early return skips movement for
                // that frame.
                if (!GameCanvas.gameOverPending) {

                    if (returning)
                    {
                        setState(5);
                        phaseTimer = 3;
                        return;
                    }
                    // Any object of kind 12 to 15 with contact 2 or less that is not in state 5
                    // counts as still active and blocks the spawn.
                    boolean noneActive = true;
                    for (int i = 0; i < GameState.objectCount; i++) {
                        if ((GameState.objects[i].kind == 15 ||
                                GameState.objects[i].kind == 14 ||
                                GameState.objects[i].kind == 12 ||
                                GameState.objects[i].kind == 13) &&
                                GameState.objects[i].contact <= 2 &&
                                GameState.objects[i].state != 5) {
                            noneActive = false;
                        }
                    }
                    if (noneActive) {
                        GameObject spawned = null;
                        // This drill's kind picks the kind spawned: 2 gives 15, 3 gives 14, 8
                        // gives 12, 9 gives 13; other kinds spawn nothing.
                        switch (kind)
                        {
                            case 2:
                                spawned = spawn(15, 0, 0);
                                break;
                            case 3:
                                spawned = spawn(14, 0, 0);
                                break;
                            case 8:
                                spawned = spawn(12, 0, 0);
                                break;
                            case 9:
                                spawned = spawn(13, 0, 0);
                                break;
                            default:
                                break;
                        }
                        if (spawned != null) {
                            spawned.type = 34;
                        }
                    }
                }
                setState(3);
                phaseTimer = 3;

                return;

            case 3:
                // Waiting...
                return;

            case 4:

                if (contact == 3 && jumpReady) {
                    triggerEvent(0, 16);
                }

                // Limit velocities.
                speedLimit = GameState.slowMode && !turning ? 512 : 5 * 256;
                // speedLimit is 512 in slow mode unless turning, otherwise 1280, and is passed
                // with speedBias to applyLimits.
                applyLimits(speedLimit, speedBias);

                // Steering.
                if (velY != 0) {
                    // Steering applies only while moving vertically, since steer scales the push
                    // from velY.
                    if (GameCanvas.isHeld(4112))
                    {
                        steer(false);
                    }
                    else if (GameCanvas.isHeld(8256))
                    {
                        steer(true);
                    }
                }

                if (contact == 2 && jumpReady) {
                    triggerEvent(0, 0);
                }

                // Event 2 fires once, on the frame velY first drops below -5376; slowedDown then
                // remembers the condition for the next frame.
                if (!slowedDown && velY < -21 * 256) {
                    triggerEvent(2, 0);
                }
                slowedDown = velY < -21 * 256;

                // A held key only sets stepY through approachVelocity; the step is added to velY
                // after this switch.
                if (GameCanvas.isHeld(16388)) {
                    approachVelocity(liftTarget);
                    movingToTarget = false;
                    break;
                }
                if (GameCanvas.isHeld(33024)) {
                    approachVelocity(dropTarget);
                    movingToTarget = false;
                    break;
                }
                // No key held: keep approaching the saved velocity.
                if (movingToTarget) {
                    // Stops on the frame approachVelocity reports the target as reached.
                    movingToTarget = approachVelocity(savedVelY);
                }
                break;

            case 5:

                if (!GameCanvas.gameOverPending) {
                    // Ascent.
                    posY -= 32 * 64;
                    velY = 0;
                    standStill = false;
                    // frame counts updates; once it passes idleLimit (50 by default), state 6
                    // follows.
                    if (frame > idleLimit)
                        setState(6);
                }
                break;

            case 6:

                if (!GameCanvas.gameOverPending) {
                    // A return ascent respawns the kind matching this drill, as in state 0;
                    // otherwise kind 3 spawns 14 and every other kind spawns 15.
                    if (returning) {
                        returning = false;
                        switch (kind) {
                            case 2:
                                spawn(15, 0, 0);
                                break;
                            case 3:
                                spawn(14, 0, 0);
                                break;
                            case 8:
                                spawn(12, 0, 0);
                                break;
                            case 9:
                                spawn(13, 0, 0);
                                break;
                            default:
                                break;
                        }
                        onGround = false;
                    } else {
                        if (kind == 3) {
                            spawn(14, 0, 0);
                        } else {
                            spawn(15, 0, 0);
                        }
                    }
                }
                setState(3);
                idleLimit = 50;
                phaseTimer = 3;
                break;

            case 7:

                // State 7 lasts five frames, since entering it resets frame to 0, then ends the
                // phase.
                if (frame >= 5) {
                    phaseTimer = 0;
                }
                break;

            default:
                break;
        }
        // pushX from steer and stepY from approachVelocity are applied here and cleared below, so
        // each lasts only one frame.
        velX += pushX;
        velY += stepY;
        // Bounce override: velY is set to bounceTarget minus bounceStep per frame; the counter
        // runs 0..17, so it lasts 18 frames before switching off.
        if (bouncing && state != 1) {
            velY = bounceTarget - bounceCount * bounceStep;
            if (bounceCount++ > 16) {
                bouncing = false;
            }
        }

        // Horizontal speed is capped at plus or minus 2560 and reaching the cap fires event 1;
        // otherwise contact 1 fires event 0.
        if (velX >= 5 * 512) {
            velX = 5 * 512;
            triggerEvent(1, 0);
        } else if (velX <= -5 * 512) {
            velX = -5 * 512;
            triggerEvent(1, 0);
        } else if (contact == 1) {
            triggerEvent(0, 0);
        }
        // velY is held at liftTarget only while stepping upward; positive velY is zeroed except in
        // state 2.
        if (velY < liftTarget && stepY < 0) {
            velY = liftTarget;
        } else if (state != 2 && velY > 0) {
            velY = 0;
        }
        stepY = 0;
        pushX = 0;
        // Match camera and object's velocity.
        GameState.cameraY = -83 * velY / -7680 + 232;

        // States 7 and 8 ignore chooseAction and use the plain move (-1); state 8 also counts
        // idleTicks.
        action = chooseAction();
        if (state == 7) {
            action = -1;
        }
        if (state == 8) {
            action = -1;
            idleTicks++;
        }
        switch (action) {
            case -1:

                posX += velX;
                posY += velY;
                if (velY != 0) {
                    onGround = false;
                }
                // After more than 10 frames in state 8, kinds 2 and 3 end their phase.
                if (state == 8 && idleTicks > 10 && (kind == 2 || kind == 3) && state != 3) {
                    phaseTimer = 0;
                }
                break;

            case 0:

                if (velY != 0) {
                    onGround = false;
                }
                posX += velX;
                posY += velY;
                break;

            case 1:

                // onAction(this, 5, 0) runs before returning is set, because event 5 swaps kind
                // and toggles turning only while returning is false.
                phaseTimer = 0;
                frame = 0;
                onAction(this, 5, 0);
                returning = true;
                drilling = false;
                break;

            case 2:

                phaseTimer = 0;
                break;

            case 4:

                posY += velY;
                velX = 0;
                // The standStill guard makes this run once; for kind 2 it ends the phase and flags
                // the return ascent.
                if (!turning && !standStill) {
                    standStill = true;
                    drillRequested = false;
                    if (kind == 2) {
                        phaseTimer = 0;
                        returning = true;
                        idleLimit = 50;
                        frame = 0;
                    }
                }
                break;

            case 8:
            case 11:

                // Kind 8 rising faster than 2048 keeps moving and fires event 3 unless already in
                // contact 3; otherwise the object shakes by alternating plus and minus 512 on x
                // each frame. Rightward motion is dropped while on the ground.
                if (kind == 8 && velY < -8 * 256) {
                    posX += velX > 0 && onGround ? 0 : velX;
                    posY += velY;
                    if (contact != 3) {
                        triggerEvent(3, 16);
                    }
                } else {

                    // Remembered for the direction chosen when state 7 starts.
                    wasFlipping = action == 8;
                    posX += velX > 0 && onGround ? 0 : velX;
                    posY += velY;
                    posX += (frame & 1) == 0 ? 512 : -512;
                }
                break;

            case 9:

                posY += velY;
                velX = 0;
                // Like action 4, but kind 2 stops completely without starting the return ascent.
                if (!turning && !standStill) {
                    standStill = true;
                    drillRequested = false;
                    if (kind == 2) {
                        phaseTimer = 0;
                        velX = 0;
                        velY = 0;
                        frame = 0;
                    }
                }
                break;

            case 10:
                // On the ground only leftward motion is kept, plus the same shake; leaving the
                // ground switches to state 7.
                if (onGround) {
                    posX += velX < 0 ? velX : 0;
                    posY += velY;
                    posX += (frame & 1) == 0 ? 512 : -512;
                } else {
                    setState(7);
                }
                break;

            case 12:

                // Actions 12 and 13 keep only the rightward or leftward part of velX.
                posX += Math.max(0, velX);
                posY += velY;
                break;

            case 13:

                posX += Math.min(0, velX);
                posY += velY;
                break;

            case 14:

                // Shifts left by 3072 only on frames with vertical motion.
                if (velY != 0) {
                    posX -= 3072;
                }
                posY += velY;
                break;

            case 15:

                posX += 2 * 256;
                posY += velY;
                break;

            case 16:

                posX -= 2 * 256;
                posY += velY;
                break;

            default:
                break;
        }

        // drillRequested is set on entering state 4 and cleared in states 0, 1 and 9 and by
        // actions 4 and 9.
        if (drillRequested) {
            handleDrilling();
        }

        // Leaving both the platform and the ground ends the phase.
        if (!isOnPlatform() && !onGround) {
            phaseTimer = 0;
        }

        // While the cooldown from handleDrilling counts down, one object spawns per frame: 27 or
        // 28 by hard mode in mode 3, 29 otherwise, with frame parity in the low bit and 256 set.
        if (drillCooldown > 0) {
            drillCooldown--;
            if (mode == 3) {
                spawn(GameState.hardMode ? 27 : 28, 0, frame & 1 | 256);
            } else {
                spawn(29, 0, frame & 1 | 256);
            }
        }

        frame++;

        // groundFlag is 1 only when not turning and contact is 1; when it is 0 the object faces
        // left.
        if (turning) {
            groundFlag = 0;
        } else {
            groundFlag = contact == 1 ? 1 : 0;
        }
        if (groundFlag == 0) {
            super.facingRight = false;
        }

        // While timer runs the camera follows posX, offset on the ground by cameraOffsets[2] or
        // [0], by facing, shifted left 8 bits.
        if (timer > 0) {
            timer--;

            GameState.cameraX = posX;
            if (groundFlag != 0) {
                GameState.cameraX += cameraOffsets[super.facingRight ? 2 : 0] << 8;
            }
        }

        if (phaseTimer <= 0) {  // End action.

            bouncing = false;

            // Next state: after action 1, kinds 8 and 9 go to state 0 and kinds 2 and 3 to state
            // 9; after any other action the mapping is reversed. Other kinds, and objects waiting
            // in state 3, stay put.
            boolean toState0 = false;
            if (action == 1) {
                if ((kind == 8 || kind == 9) && state != 3) {
                    toState0 = true;
                }
            } else {
                if ((kind == 2 || kind == 3) && state != 3) {
                    toState0 = true;
                }
            }
            boolean toState9 = false;
            if (action == 1) {
                if ((kind == 2 || kind == 3) && state != 3) {
                    toState9 = true;
                }
            } else {
                if ((kind == 8 || kind == 9) && state != 3) {
                    toState9 = true;
                }
            }
            if (toState0) {
                setState(0);
            } else if (toState9) {
                setState(9);
            }
        }

        // When isPressed(2048) holds and GameCanvas is not running, posY is clamped to at most
        // 122880 (30 * 4096) and the camera locked.
        if (GameCanvas.isPressed(2048) && !GameCanvas.running) {
            final int maxY = 30 * 4096;
            if (posY > maxY) {
                posY = maxY;
            }
            GameState.cameraLocked = true;
        }

        // cheatUnlocked is consumed here: it stops running and marks the hint shown.
        if (GameCanvas.cheatUnlocked) {
            GameCanvas.running = false;
            GameCanvas.cheatUnlocked = false;
            GameCanvas.hintShown = true;
        }

        // In hard mode the round finishes once depth is no greater than -velY shifted right by 8;
        // with velY -7680 that is 30.
        if (GameState.depth <= -velY >> 8 && GameState.hardMode) {
            GameState.checkGoal();
            GameState.finishRound();
        }
    }

    /**
     * Sets the mode and its starting fuel: 3 for modes 1 and 3, 50 for mode 2; mode 1 also turns
     * the alarm on and mode 4 clears timer. handleDrilling applies the mode to GameState on its
     * next call.
     */
    public final void setMode(int mode) {
        this.mode = mode;
        switch (mode) {
            case 1:
                GameState.alarmOn = true;
                fuel = 3;
                return;
            case 2:
                fuel = 50;
                return;
            case 3:
                fuel = 3;
                return;
            case 4:
                timer = 0;
                break;
            default:
                break;
        }
    }

    /** Handles the drill controls while a drill is requested. */
    private void handleDrilling() {
        // Each press toggles drilling; in hard mode drilling spawns kind 21 every frame.
        if (GameCanvas.isPressed(65568)) {
            drilling = !drilling;                     // Drill on/off.
        }

        if (drilling && GameState.hardMode) {
            spawn(21, 0, frame & 1 | 256);
        }

        // applyMode runs only when mode differs from lastMode, so a mode reverted to 0 below is
        // applied on the next frame.
        if (mode != lastMode) {
            GameState.applyMode(mode);
            lastMode = mode;
        }
        switch (mode) {
            case 1:

                // Mode 1: each press uses one fuel; a press with none left drops back to mode 0.
                if (GameCanvas.isPressed(131072)) {
                    if (fuel > 0) {
                        if (GameState.hardMode) {
                            spawn(21, 2, 0);
                        }
                        fuel--;
                        return;
                    }
                    mode = 0;
                    return;
                }
                break;

            case 2:

                // Mode 2 acts on every frame the key is held, spawning kind 0 or 1 and using one
                // fuel per frame; holding it with none left drops back to mode 0.
                if (GameCanvas.isHeld(131072)) {
                    if (fuel > 0) {
                        spawn(GameState.hardMode ? 0 : 1, 0, frame & 1);
                        fuel--;
                        return;
                    }
                    mode = 0;
                    return;
                }
                break;

            case 3:
            case 5:

                // Modes 3 and 5 fire once per press when the cooldown is over; the 30-frame
                // cooldown drives the per-frame spawns in update. A press with no fuel left drops
                // back to mode 0.
                if (GameCanvas.isPressed(131072) && drillCooldown <= 0) {
                    if (fuel > 0) {
                        drillCooldown = 30;
                        fuel--;
                    } else {
                        mode = 0;
                    }
                }
                break;

            default:
                break;
        }
    }

    /** Steering left or right. */
    private void steer(final boolean right) {
        // The push grows with upward speed: velY -3072 gives push 512, so pushX is 512 steering
        // right and -512 steering left.
        final int push = -velY / 6;
        pushX = right ? push : -push;

        super.facingRight = right;
    }

    /** Interactions with other GameObjects. */
    public final void onAction(final GameObject other, final int event, int side) {
        // Events 1, 3 and 12 act only when not blocked.
        switch (event) {
            case 1:

                if (!blocked) {
                    phaseTimer = 0;
                    return;
                }
                break;

            case 3:
                if (!blocked) {
                    // Event 3 knocks the drill up and sideways at 1536 per axis, to the right for
                    // side 1, and starts state 8 with idleTicks cleared.
                    if (side == 1) {
                        velX = 3 * 512;
                        velY = -3 * 512;
                    } else {
                        velX = -3 * 512;
                        velY = -3 * 512;
                    }
                    idleTicks = 0;
                    onGround = false;
                    setState(8);
                    return;
                }
                break;

            case 4:

                // Side 0 saves velocity for a later restore. A landed drill stuns the other object
                // for 20 frames unless it is immune; otherwise, unless blocked or the other has
                // type 14, a bounce starts.
                if (side == 0) {
                    savedVelX = velX;
                    savedVelY = velY;
                    if (landed) {
                        if (!other.immune) {
                            other.stunned = true;
                            other.stunFrames = 20;
                        }
                    } else if (!landed && !blocked && other.type != 14) {
                        bouncing = true;
                        bounceCount = 0;
                        // Example: other.velY 0 and velY -4096 give bounceTarget -1536 and
                        // bounceStep 160.
                        bounceTarget = (other.velY + velY) / 2 * 3 / 4;
                        bounceStep = Math.abs(velY - bounceTarget) / 16;
                        // An impact faster than -5376 ends the phase in hard mode; otherwise it
                        // counts a failure and cuts phaseTimer by speedScale.
                        if (velY < -21 * 256) {
                            if (GameState.hardMode) {
                                phaseTimer = 0;
                            } else {
                                failCount++;
                                phaseTimer -= speedScale;
                            }
                        }
                    }
                }
                // Side 1 restores the vertical velocity saved by a side 0 event.
                if (side == 1) {
                    velY = savedVelY;
                    return;
                }
                break;

            case 5:

                // Event 5 swaps between kinds 2 or 3 and 8 or 9 (the lower one in hard mode) and
                // toggles turning, unless a return is under way.
                if (!returning) {
                    if (turning) {
                        setKind(GameState.hardMode ? 2 : 3, 0);
                    } else {
                        setKind(GameState.hardMode ? 8 : 9, 0);
                    }
                    turning = !turning;
                }
                break;

            case 12:

                if (!blocked) {

                    // Event 12 is a higher, narrower knock-back: 256 sideways and -4096 vertical.
                    if (side == 1) {
                        velX = 1 * 256;
                        velY = -16 * 256;
                    } else {
                        velX = -1 * 256;
                        velY = -16 * 256;
                    }
                    idleTicks = 0;
                    onGround = false;
                    setState(8);
                    return;
                }
                break;

            default:
                break;
        }
    }

    /** Steps the vertical velocity toward the target. Returns false when the next step would reach it. */
    public final boolean approachVelocity(final int target) {
        if (velY == target) {                  // No difference.
            return false;
        }
        // stepY is only stored; update adds it after the state switch, so the last step may
        // overshoot: velY -7500 toward -7680 gives -7756, which update clamps back when the target
        // is liftTarget. slowedDown doubles the upward step to -512.
        if (velY > target) {
            stepY = -256;
            if (slowedDown) {
                stepY = stepY * 2;
            }

            if (velY + stepY <= target) {
                return false;
            }
        } else {
            // Steps toward a higher target are always 256; false comes back when this step reaches
            // or passes it.
            stepY = 256;
            if (velY + stepY >= target) {
                return false;
            }
        }
        return true;
    }

    /**
     * Entry work for a new state. States 0 and 9 vibrate, clear drilling and motion, spawn kind 4
     * or 5 (second argument 0 or 3), clear mode and fuel and, without bonus time, take a life
     * while lives is 0 or more, so lives can reach -1.
     */
    public final void onStateChange(final int state) {
        switch (state) {
            case 0:
            case 9:
                GameCanvas.vibrate(200);

                drillRequested = false;
                drilling = false;
                onGround = true;
                standStill = false;
                drillCooldown = 0;
                timer = 0;
                if (state == 0) {
                    spawn(GameState.hardMode ? 4 : 5, 0, 0);
                } else {
                    spawn(GameState.hardMode ? 4 : 5, 3, 0);
                }
                velY = 0;
                velX = 0;
                blocked = false;

                mode = 0;
                fuel = 0;

                if (GameState.bonusTime <= 0L && lives >= 0) {
                    --lives;
                }
                if (GameCanvas.cheatDone) {
                    GameCanvas.cheatDone = false;
                    GameCanvas.cheatCount = 0;
                    return;
                }
                break;
            case 1:
                drillRequested = false;
                return;
            // State 4 first runs a pending level reset, then enables the drilling controls.
            case 4:
                if (GameState.needsReset) {
                    GameState.resetLevel();
                    GameState.needsReset = false;
                    GameState.restarting = true;
                }
                drillRequested = true;
                triggerEvent(0, 0);
                return;
            case 7:
                // Entering state 7 kicks sideways at 1536 in the direction of velX; at velX 0 it
                // goes right unless the last shake action was 8. frame restarts so the state lasts
                // five frames.
                if (velX >= 0 && (velX != 0 || !wasFlipping)) {
                    velX = 3 * 512;
                } else {
                    velX = -3 * 512;
                }
                frame = 0;
                return;

            case 8:
                triggerEvent(3, 16);
                break;

            default:
                break;
        }
    }
}
