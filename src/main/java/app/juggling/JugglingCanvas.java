/*
 * Shows the animation on screen by copying an off-screen image onto the canvas in paint; the
 * renderer fills that image through getBufferGraphics. Game keys become requests on the attached
 * AnimationControl for speed, reset, throw height and mirroring. attachDisplay must be called
 * before the first key press or visible paint, since both use the animation reference without a
 * null check.
 */
package app.juggling;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import juggle.siteswap.AnimationControl;
import juggle.siteswap.DisplayAware;

public class JugglingCanvas extends Canvas implements DisplayAware
{
    private PatternMenu host;
    private boolean visible;
    private int width;
    private int height;
    private AnimationControl animation;
    private Image buffer;

    public JugglingCanvas(PatternMenu host)
    {
        this.host = host;
        visible = false;

        this.addCommand(new Command("Menu", Command.OK, 1));
        this.addCommand(new Command("Exit", Command.EXIT, 2));

        width = this.getWidth();
        height = this.getHeight();

        // The buffer is created once, at the canvas size read here.
        buffer = Image.createImage(width, height);
    }

    protected void keyPressed(int keyCode)
    {
        // Test to see if this is a game key
        int gameAction = this.getGameAction(keyCode);
        int value = 0;

        switch (gameAction)
        {
            case LEFT:
                // Left raises the frame delay by 10, making the animation slower. Right lowers it
                // by 10 but not below 0, so a delay of 5 becomes 0.
                value = animation.getFrameDelay();
                value += 10;
                animation.requestFrameDelay(value);
                break;

            case RIGHT:
                value = animation.getFrameDelay();
                value -= 10;
                if (value < 0)
                    value = 0;
                animation.requestFrameDelay(value);
                break;

            case FIRE:
                animation.requestReset();
                break;

            case DOWN:
                value = animation.getThrowHeight();
                value--;
                // Down lowers the throw height by 1 with a floor of 2. Up raises it with no upper
                // bound.
                if (value < 2)
                    value = 2;

                animation.requestThrowHeight(value);
                break;

            case UP:
                value = animation.getThrowHeight();
                value++;
                animation.requestThrowHeight(value);
                break;

            case Canvas.GAME_A:
                animation.requestMirror();
                break;
        }
    }

    public Graphics getBufferGraphics()
    {
        return buffer.getGraphics();
    }

    public String getTitle()
    {
        return "Juggling";
    }

    public PatternMenu getHost()
    {
        return host;
    }

    protected void paint(Graphics g)
    {
        if (visible)
        {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

            // Each paint after the first show tells the animation to start or resume.
            animation.startOrResume();
        }
    }

    protected void showNotify()
    {
        super.showNotify();
        // paint draws nothing until the canvas has been shown once, and nothing here clears this
        // flag.
        visible = true;
    }

    public synchronized void attachDisplay(AnimationControl ref)
    {
        animation = ref;
    }
}
