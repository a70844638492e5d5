/*
 * Plays audio resources by index through cached MIDP players. setResources must come first with
 * parallel name and MIME type arrays; until then every player operation returns without effect.
 * requestLoad and requestPlay queue a command in a ring buffer, and the worker thread started by
 * the constructor drains it into loadPlayer and playTrack. stop and release instead run on the
 * caller's thread. playerUpdate keeps the playing flag in step with player events, using loopMask
 * to tell whether a looping track is still going.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Callers only queue commands; loading, playing and closing run on the worker thread, which polls
 * every 7 ms. The player operations hold this object's lock, so a stop, unload or release called
 * from another thread waits for the command the worker is running.
 */
public final class SoundManager implements PlayerListener, Runnable {
    private boolean ready;
    private String[] resourceNames;
    private String[] mimeTypes;
    /**
     * One player per resource index; null until loaded, and null again after unloadPlayer or
     * closeAll.
     */
    private Player[] players;

    /**
     * Bit i is set when track i starts with loop, and cleared when stopPlaying stops that player.
     */
    private long loopMask;

    public int currentIndex = -1;
    /**
     * When false, playTrack and stopPlaying do nothing, while loading and closing still work.
     */
    public boolean enabled = true;
    /**
     * Slots are indexed by command number, and only column 0 of rows 0 and 1 is used. A second
     * request of the same kind, made before the worker reads the slot, overwrites the first
     * request's arguments.
     */
    private boolean[][] loopFlags = new boolean[4][3];
    private int[][] queueArgs = new int[4][3];
    private int[] queuedCounts = new int[4];
    public boolean playing;

    public SoundManager() {
        new Thread(this).start();
    }

    /**
     * Copies both arrays so later changes by the caller don't reach the manager. Null arrays, or
     * arrays of unequal length, are ignored.
     */
    public final void setResources(String[] resourceNames, String[] mimeTypes) {
        if (resourceNames != null && mimeTypes != null && resourceNames.length == mimeTypes.length) {
            this.resourceNames = new String[resourceNames.length];
            System.arraycopy(resourceNames, 0, this.resourceNames, 0, resourceNames.length);
            this.mimeTypes = new String[mimeTypes.length];
            System.arraycopy(mimeTypes, 0, this.mimeTypes, 0, mimeTypes.length);
            this.players = new Player[this.resourceNames.length];
            this.ready = true;
        }
    }

    public final synchronized void requestLoad(int nameIndex) {
        this.queueArgs[0][0] = nameIndex;
        this.enqueue(0);
    }

    /**
     * Closes any existing player for the index, then realizes and prefetches a new one so a later
     * start needn't load. The player is stored only after every step succeeds; on an exception the
     * stream is closed and the slot stays null.
     */
    private synchronized void loadPlayer(int nameIndex) {
        if (!this.ready || nameIndex < 0 || nameIndex > this.resourceNames.length) return;

        InputStream stream = null;
        try {
            unloadPlayer(nameIndex);
            String resourceName;
            // The leading slash makes getResourceAsStream look from the classpath root, not this
            // class's package, so music.mid becomes /music.mid.
            if (!(resourceName = this.resourceNames[nameIndex]).startsWith("/"))
                resourceName = "/" + resourceName;
            stream = getClass().getResourceAsStream(resourceName);
            Player player;
            (player = Manager.createPlayer(stream, this.mimeTypes[nameIndex])).realize();
            while (player.getState() != Player.REALIZED) {
                Thread.yield();
            }
            player.prefetch();
            while (player.getState() != Player.PREFETCHED) {
                Thread.yield();
            }
            player.addPlayerListener(this);
            stream.close();
            this.players[nameIndex] = player;
        } catch (Exception ignored) {
            ResourceStore.close(stream);
        }
    }

    public final synchronized void requestPlay(int index, boolean loop) {
        this.queueArgs[1][0] = index;
        this.loopFlags[1][0] = loop;
        this.enqueue(1);
    }

    /**
     * Asking again for the track that is already playing does nothing. Otherwise every started
     * player stops, the track loads if it isn't cached, and it starts at full volume. If it can't
     * load, the null player throws, the exception is swallowed and playing stays false.
     */
    private synchronized void playTrack(int index, boolean loop) {
        if (!this.ready || !this.enabled) return;
        try {
            if (index == this.currentIndex && this.playing) return;
            stopPlaying();
            if (this.players[index] == null) loadPlayer(index);
            Player player;
            VolumeControl vc = (VolumeControl) ((player = this.players[index]).getControl("VolumeControl"));
            vc.setLevel(100);
            if (loop) {
                this.loopMask |= 1 << index;
                player.setLoopCount(255);
            } else {
                // A cached player keeps its last loop count, so a single play sets it back to 1.
                player.setLoopCount(1);
            }
            player.start();
            // start returns once playback has begun, and a short clip may already be over, so the
            // wait for STARTED gives up after 100 yields.
            for (int wait = 0; wait < 100 && player.getState() != Player.STARTED; wait++) {
                Thread.yield();
            }
            this.currentIndex = index;
            this.playing = true;
        } catch (Exception ignored) {
        }
    }

    public final void stop() {
        stopPlaying();
    }

    /**
     * Stops every started player, not just the current one; stopped players stay cached for the
     * next play.
     */
    private synchronized void stopPlaying() {
        if (!this.ready || !this.enabled) return;
        try {
            for (int i = 0; i < this.players.length; i++) {
                if (this.players[i] != null) {
                    if (this.players[i].getState() == Player.STARTED) {
                        this.players[i].stop();
                        this.loopMask &= ~(1 << i);
                    }
                }
            }
            this.playing = false;
        } catch (Exception ignored) {
        }
    }

    public final synchronized void unloadPlayer(int index) {
        if (!this.ready || index < 0 || index > this.resourceNames.length) {
            return;
        }
        try {
            stopPlaying();
            if (this.players[index] != null) {
                this.players[index].close();
                this.players[index] = null;
            }
            this.playing = false;
        } catch (Exception ignored) {
        }
    }

    public final void release() {
        closeAll();
    }

    /**
     * Clears the cache but keeps the resource arrays and the ready flag, so tracks load again on
     * demand.
     */
    private synchronized void closeAll() {
        if (!this.ready) return;
        try {
            stopPlaying();
            for (int i = 0; i < this.players.length; i++) {
                if (this.players[i] != null) {
                    this.players[i].close();
                    this.players[i] = null;
                }
            }

            this.playing = false;
        } catch (Exception ignored) {
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.END_OF_MEDIA) {
            // At end of media, playing stays true only for a track started with loop that has
            // loops left, so the player is still started.
            this.playing = (this.loopMask & 1 << this.currentIndex) != 0 && player.getState() == Player.STARTED;
        } else if (event == PlayerListener.STOPPED) {
            this.playing = false;
        }
    }

    // Ring buffer of pending commands, processed by the worker thread
    private static int[] queue = new int[5];
    /**
     * queueHead is the next slot to write and queueTail the next to read; when they are equal the
     * buffer is empty.
     */
    private static int queueHead;
    private static int queueTail;

    private synchronized void enqueue(int command) {
        // One slot stays empty so that a full buffer can be told from an empty one. At most four
        // commands wait, and further requests are dropped. Example: head 4 and tail 0 give (4 + 1)
        // % 5 == 0, so the buffer is full.
        if ((queueHead + 1) % 5 == queueTail) return;
        queue[queueHead] = command;
        queueHead = (queueHead + 1) % 5;
        this.queuedCounts[command]++;
    }

    private synchronized int dequeue() {
        if (queueHead == queueTail) return -1;
        int command = queue[queueTail];
        queueTail = (queueTail + 1) % 5;
        return command;
    }

    /**
     * Runs at most one command per pass, then sleeps 7 ms; exceptions are swallowed, so the loop
     * never ends.
     */
    public final void run() {
        while (true) {
            try {
                int cmd;
                if ((cmd = dequeue()) != -1) {
                    // 0 = load, 1 = play, 2 = stop, 3 = close all
                    switch (cmd) {
                        case 0:
                            loadPlayer(this.queueArgs[0][0]);
                            break;
                        case 1:
                            playTrack(this.queueArgs[1][0], this.loopFlags[1][0]);
                            break;
                        case 2:
                            stopPlaying();
                            break;
                        case 3:
                            closeAll();
                            break;
                    }
                    if (this.queuedCounts[cmd] > 0) this.queuedCounts[cmd]--;
                }
                Thread.sleep(7L);
            } catch (Exception e) {
            }
        }
    }
}
