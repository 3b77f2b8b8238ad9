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
    private AnimationControl engine;
    private Image buffer;

    public JugglingCanvas(PatternMenu host)
    {
        this.host = host;
        visible = false;

        this.addCommand(new Command("Menu", Command.OK, 1));
        this.addCommand(new Command("Exit", Command.EXIT, 2));

        width = this.getWidth();
        height = this.getHeight();

        buffer = Image.createImage(width, height);
    }

    protected void keyPressed(int keyCode)
    {
        // Test to see if this is a game key
        int gameAction = 0;
        gameAction = this.getGameAction(keyCode);
        int rate = 0;

        switch (gameAction)
        {
            case LEFT:
                rate = engine.getFrameDelay();
                rate += 10;
                engine.requestFrameDelay((int) rate);
                break;

            case RIGHT:
                rate = engine.getFrameDelay();
                rate -= 10;
                if (rate < 0)
                    rate = 0;
                engine.requestFrameDelay((int) rate);
                break;

            case FIRE:
                engine.requestReset();
                break;

            case DOWN:
                rate = (int) engine.getThrowHeight();
                rate--;
                if (rate < 2)
                    rate = 2;

                engine.requestThrowHeight((int) rate);
                break;

            case UP:
                rate = (int) engine.getThrowHeight();
                rate++;
                engine.requestThrowHeight((int) rate);
                break;

            case Canvas.GAME_A:
                engine.requestMirror();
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
            g.drawImage(buffer, 0, 0, g.TOP | g.LEFT);

            engine.startOrResume();
        }
    }

    protected void showNotify()
    {
        super.showNotify();
        visible = true;
    }

    public synchronized void attachDisplay(AnimationControl ref)
    {
        engine = ref;
    }
}
