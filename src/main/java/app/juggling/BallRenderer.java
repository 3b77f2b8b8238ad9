/*
 * Draws juggling frames for the inherited AnimationControl into the off-screen Graphics of a
 * JugglingCanvas, then asks that canvas to repaint so the finished buffer is copied to the screen.
 * The constructor builds a 16-entry palette based on whether the Display supports colour.
 * setCanvas must be called before any drawing method, because every drawing call goes through the
 * buffer Graphics that setCanvas stores. Colour changes, lines and balls are synchronized on the
 * renderer, and waitFrame waits on that same monitor between frames.
 */
package app.juggling;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import juggle.siteswap.AnimationControl;

public class BallRenderer extends AnimationControl
{
    private Display display = null;
    private JugglingCanvas canvas = null;
    private int[] palette = null;
    private Graphics offscreen = null;

    /**
     * Indexes the palette directly, so colour must lie in 0..15. While the inherited erasing flag
     * is set, black (0) is used instead, so shapes are drawn over in the background colour.
     */
    public synchronized void setColour(int colour)
    {
        super.setColour(colour);

        if (erasing)
        {
            offscreen.setColor(0);
        }
        else
        {
            offscreen.setColor(palette[colour]);
        }
    }

    public synchronized void drawLine(int x1, int y1, int x2, int y2)
    {
        offscreen.drawLine(x1, y1, x2, y2);
    }

    public synchronized void drawSegment(int x1, int y1,
            int x2, int y2)
    {
        offscreen.drawLine(x1, y1, x2, y2);
    }

    public synchronized void drawBall(int x, int y, int ball)
    {
        // Ball n uses palette entry n+1, which leaves entry 0 (black) for the background. For
        // example, ball 0 is drawn in blue on a colour display.
        if (!erasing)
            setColour(ball + 1);

        offscreen.fillArc(x, y, ballSize, ballSize, 0, 360);
    }

    public synchronized void initDisplay()
    {
        int w = canvas.getWidth();
        int h = canvas.getHeight();

        offscreen.setColor(0x000000);
        offscreen.fillRect(0, 0, w, h);
    }

    public void showFrame()
    {
        // Repainting is skipped unless the canvas is the current screen. serviceRepaints blocks
        // until paint has copied the buffer.
        if (display.getCurrent() == canvas)
        {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    public synchronized void waitFrame(long frameTime)
    {
        try
        {
            // wait releases this object's monitor while it waits, so the synchronized drawing
            // methods stay usable. A frameTime of 0 waits until notified.
            wait(frameTime);
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.getMessage());
        }
    }

    public synchronized void showError(String err)
    {
        System.out.println(err);
    }

    private void initPalette()
    {
        if (!display.isColor())
        {
            // Create a monochrome palette
            palette = new int[16];

            palette[0] = 0xffffff;
            palette[1] = 0xffffff;
            palette[2] = 0xffffff;
            palette[3] = 0xffffff;
            palette[4] = 0xffffff;
            palette[5] = 0xffffff;
            palette[6] = 0xffffff;
            palette[7] = 0xffffff;
            palette[8] = 0xffffff;
            palette[9] = 0xffffff;
            palette[10] = 0xffffff;
            palette[11] = 0xffffff;
            palette[12] = 0xffffff;
            palette[13] = 0xffffff;
            palette[14] = 0xffffff;
            palette[15] = 0xffffff;
        }
        else
        {
            // Create a colour palette

            palette = new int[16];

            palette[0] = 0x000000;
            palette[1] = 0x0000ff;
            palette[2] = 0x00ff00;
            palette[3] = 0x00ffff;
            palette[4] = 0xff0000;
            palette[5] = 0xffff00;
            palette[6] = 0xff33ff;
            palette[7] = 0xff6666;
            palette[8] = 0xaaaaaa;
            palette[9] = 0x5555ff;
            palette[10] = 0x22ff22;
            palette[11] = 0xbbcc11;
            palette[12] = 0xddaaaa;
            palette[13] = 0xdddd44;
            palette[14] = 0xff00ff;
            palette[15] = 0xffffff;
        }
    }

    public synchronized void setCanvas(JugglingCanvas c)
    {
        canvas = c;
        offscreen = c.getBufferGraphics();
    }

    public BallRenderer(Display d)
    {
        // display must be assigned before initPalette runs, because initPalette asks it whether
        // colour is supported.
        display = d;

        initPalette();

        // Set to default ball size
        this.setBallSize(6);
    }

}
