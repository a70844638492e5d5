/*
 * The title screen's button: image 16 of ResourceStore group 0, drawn centred on a point. Each
 * animation phase keeps its own frame count, so a caller may draw phase 0 and phase 1 in the same
 * frame. Phase 0 slides the button down from above the screen over the given number of calls and
 * then rests; phase 1 is the idle, a frame around the button that blinks. animate returns true
 * while its phase is still playing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuButton
{
    /** ResourceStore image id of the button. */
    public static final int IMAGE_ID = 16;

    private final int[] counts = new int[2];
    private Image image;

    /**
     * Draws the button for one call of the given phase at (x, y), mirrored as asked, and returns
     * true while the phase is still playing. A looping phase never finishes.
     */
    public final boolean animate(int phase, int x, int y, int frames, boolean flipX, boolean flipY, boolean loop) {
        if (phase < 0 || phase >= counts.length) {
            return false;
        }
        int count = counts[phase];
        if (count < frames) {
            counts[phase] = ++count;
        } else if (loop) {
            counts[phase] = count = 1;
        }
        if (image == null) {
            image = ResourceStore.getImage(IMAGE_ID);
        }
        Graphics g = GameCanvas.screenGraphics;
        int w = image != null ? image.getWidth() : 100;
        int h = image != null ? image.getHeight() : 30;
        if (phase == 0) {
            // Slide in from just above the screen to y.
            y -= (y + h) * (frames - count) / Math.max(1, frames);
        }
        g.setClip(0, 0, 240, 320);
        if (image != null) {
            // Graphics.drawRegion transforms: 2 mirrors left-right, 1 top-bottom, 3 both.
            int transform = (flipX ? 2 : 0) | (flipY ? 1 : 0);
            g.drawRegion(image, 0, 0, w, h, transform, x, y, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.setColor(0x808080);
            g.fillRect(x - w / 2, y - h / 2, w, h);
        }
        if (phase == 1 && count * 2 > frames) {
            // Idle: a white frame around the button for the second half of each cycle.
            g.setColor(0xffffff);
            g.drawRect(x - w / 2 - 3, y - h / 2 - 3, w + 5, h + 5);
        }
        return loop || count < frames;
    }

    /** Drops the button image; the next animate loads it again. */
    public final void release() {
        image = null;
        ResourceStore.releaseImage(IMAGE_ID);
    }
}
