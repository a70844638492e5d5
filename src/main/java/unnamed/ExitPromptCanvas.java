/*
 * Shows a full-screen prompt offering either a web page or an exit, drawn over a logo image. The
 * constructor picks the message, wraps it to the fixed 240-pixel width, centres the block
 * vertically and then makes the canvas current. While the canvas is shown, a thread repaints it
 * every 50 ms. hideNotify stops that thread by clearing the field the thread's loop checks.
 * Soft-key codes and taps in the two bottom corners both go through keyPressed. Depending on the
 * key and the mode, it opens a URL and exits, exits directly, or switches back to the canvas that
 * was passed in.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen prompt that makes itself current when constructed and repaints on its own thread
 * while it is shown.
 */
public final class ExitPromptCanvas extends Canvas implements Runnable {
  /**
   * Null when the image resource fails to load; paint then falls back to a black fill.
   */
  private Image logo;
  private String message, okLabel, cancelLabel;
  private boolean showMoreGames;
  private Display display;
  private Canvas returnCanvas;
  private Font font;
  /**
   * Wrapped message lines, computed once in the constructor and only read by paint.
   */
  private Vector lines;
  private int textY;
  public GameMidlet midlet;
  /**
   * When true, the OK and cancel key codes are exchanged and the labels are drawn on the opposite
   * sides; keyPressed and drawSoftKeys must agree on this.
   */
  public boolean softKeysSwapped = false;
  /**
   * Static, so it is shared by all instances; pointerPressed writes both coordinates before
   * hitTest reads them.
   */
  private static int pointerX;
  private static int pointerY;
  /**
   * Volatile because the painter thread reads it while showNotify and hideNotify write it from the
   * UI thread.
   */
  private volatile Thread painter;

  public ExitPromptCanvas(
      Display display,
      GameMidlet midlet,
      Canvas returnCanvas,
      String message,
      boolean showMoreGames) {
    setFullScreenMode(true);
    this.display = display;
    this.midlet = midlet;
    this.returnCanvas = returnCanvas;
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    try {
      logo = Image.createImage("/last.png");
    } catch (IOException e) {
      e.printStackTrace();
    }
    this.showMoreGames = showMoreGames;
    if (message == null) {
      if (this.showMoreGames) {
        this.message = "更多精彩游戏\n尽在游戏天地\nwap.gameportal.example\n";
      } else {
        this.message = "你确定要访问游戏频\n道，并退出游戏吗？";
      }
    } else {
      this.message = message;
    }
    // wrapText measures with font, so font must be assigned first. The usable width is 240 - 10 =
    // 230 pixels.
    lines = wrapText(this.message, getWidth() - 10);
    // Example: with a font height of 16 and three lines, (320 - 3 * 26) >> 1 = 121.
    textY = ((getHeight() - (font.getHeight() + 10) * lines.size()) >> 1);
    okLabel = "确定";
    if (this.showMoreGames) {
      cancelLabel = "退出";
    } else {
      cancelLabel = "返回";
    }
    // Becoming current triggers showNotify, which starts the repaint thread.
    display.setCurrent(this);
  }

  /** Each showing starts a repaint thread, which runs every 50 ms until the prompt is hidden. */
  protected final void showNotify() {
    (painter = new Thread(this)).start();
  }

  protected final void hideNotify() {
    painter = null;
  }

  public final void run() {
    // A later showNotify replaces the field, so an older thread sees a different value and ends.
    while (painter == Thread.currentThread()) {
      repaint();
      try {
        Thread.sleep(50L);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * -6 is the code a bottom-left tap sends and -7 the code a bottom-right tap sends. Unswapped, -6
   * opens the URL and -7 exits or goes back; swapping reverses them. Other codes are ignored.
   */
  public final void keyPressed(int keyCode) {
    if (softKeysSwapped) {
      if (keyCode == -7) {
        if (showMoreGames) {
          launchUrl(true, "http://wap.gameportal.example/?from=game\n");
        } else {
          launchUrl(true, "http://wap.gameportal.example/?from=game\n");
        }
      } else if (keyCode == -6) {
        if (showMoreGames) {
          // In the more-games mode, cancel ends the app and then drops the logo so its memory can
          // be collected.
          midlet.exitApp();
          try {
            Thread.sleep(100L);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          logo = null;
          System.gc();
        } else {
          // Pending input in GameCanvas is cleared before control returns to the game screen.
          GameCanvas.clearInput();
          display.setCurrent(returnCanvas);
          try {
            Thread.sleep(100L);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    } else {
      if (keyCode == -6) {
        if (showMoreGames) {
          launchUrl(true, "http://wap.gameportal.example/?from=game\n");
        } else {
          launchUrl(true, "http://wap.gameportal.example/?from=game\n");
        }
      } else if (keyCode == -7) {
        if (showMoreGames) {
          midlet.exitApp();
          try {
            Thread.sleep(100L);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          logo = null;
          System.gc();
        } else {
          GameCanvas.clearInput();
          display.setCurrent(returnCanvas);
          try {
            Thread.sleep(100L);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Fixed size regardless of the device; all layout and hit areas use these values.
   */
  public final int getWidth() {
    return 240;
  }

  public final int getHeight() {
    return 320;
  }

  private boolean hitTest(int l, int t, int w, int h) {
    // The right bound uses <= and the bottom bound uses <, so a 50-pixel box accepts x from l to
    // l+50 and y from t to t+49.
    return ((pointerX) >= (l)
        && (pointerY) >= (t)
        && (pointerX) <= (l) + (w)
        && (pointerY) < (t) + (h));
  }

  public final void pointerPressed(int x, int y) {
    pointerX = x;
    pointerY = y;
    // Bottom-left box: x 0..50, y 270..319.
    if (hitTest(0, getHeight() - 50, 50, 50)) {
      keyPressed(-6);
    } else if (hitTest(getWidth() - 50, getHeight() - 50, 50, 50)) {
      keyPressed(-7);
    }
  }

  /**
   * With inThread, platformRequest runs on its own thread while this thread waits 1000 ms;
   * otherwise it runs directly, followed by a 300 ms wait. Exceptions are swallowed, and exitApp
   * runs after either path.
   */
  public final void launchUrl(boolean inThread, final String address) {
    try {
      if (inThread) {
        new Thread(
                new Runnable() {
                  private final String url;
                  private final ExitPromptCanvas canvas;

                  {
                    canvas = ExitPromptCanvas.this;
                    url = address;
                  }

                  public final synchronized void run() {
                    try {
                      canvas.midlet.platformRequest(url);
                    } catch (Exception e) {
                    }
                  }
                })
            .start();
        Thread.sleep(1000L);
      } else {
        midlet.platformRequest(address);
        Thread.sleep(300L);
      }
    } catch (Exception e) {
    }
    midlet.exitApp();
  }

  public final void drawSoftKeys(Graphics g) {
    if (softKeysSwapped) {
      g.drawString(cancelLabel, 2, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
      g.drawString(okLabel, getWidth() - 2, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
    } else {
      g.drawString(okLabel, 2, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
      g.drawString(cancelLabel, getWidth() - 2, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }
  }

  public final void paint(Graphics g) {
    if (logo != null) {
      // Anchor 20 is TOP|LEFT, so the logo's top-left corner is placed at the origin.
      g.drawImage(logo, 0, 0, 20);
    } else {
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
    }
    g.setFont(font);
    g.setColor(268435455);
    // Lines are spaced by the font height plus 5 and centred on x = 120.
    for (int i = 0; i < lines.size(); i++) {
      g.drawString(
          (String) lines.elementAt(i),
          getWidth() >> 1,
          textY + i * (font.getHeight() + 5),
          Graphics.TOP | Graphics.HCENTER);
    }
    drawSoftKeys(g);
  }

  /**
   * Greedy wrap, one character at a time: a character that would pass the width starts a new line
   * and carries its own width. A newline ends the line and is dropped, so consecutive newlines
   * give empty lines, while a trailing newline adds nothing. Null input returns null.
   */
  public final Vector wrapText(String s, int width) {
    if (s == null) return null;
    Vector lines = new Vector();
    char[] string = s.toCharArray();
    int currentWidth = 0;
    StringBuffer currentLineBuffer = new StringBuffer();
    for (int i = 0; i < string.length; i++) {
      currentWidth += font.charWidth(string[i]);
      if ((currentWidth <= width) && (string[i] != '\n')) {
        currentLineBuffer.append(string[i]);
      } else {
        lines.addElement(currentLineBuffer.toString());
        currentLineBuffer = new StringBuffer();
        currentWidth = string[i] == '\n' ? 0 : font.charWidth(string[i]);
        if (string[i] != '\n') currentLineBuffer.append(string[i]);
      }
    }
    if (currentLineBuffer.length() > 0) {
      lines.addElement(currentLineBuffer.toString());
    }
    return lines;
  }
}
