package unnamed;

import app.juggling.BallRenderer;
import app.juggling.JugglingCanvas;
import app.juggling.PatternMenu;
import app.juggling.PatternStore;
import juggle.siteswap.JugglingEngine;
import juggle.siteswap.LayoutParams;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Builds the renderer, the pattern store, the screen controller, the canvas and the engine, and
 * links them together.
 */
public class JuggleMidlet extends MIDlet {
    private PatternMenu    controller;
    public  String         servletUrl;
    private BallRenderer   renderer;

    /**
     * Constructor for the JuggleMidlet
     */
    public JuggleMidlet() throws Exception {
        Runtime.getRuntime().gc();
        // get the display object for this midlet
        Display disp = Display.getDisplay(this);
        // setup the ball renderer
        renderer = new BallRenderer(disp);
        // read in the servlet URL
        servletUrl = this.getAppProperty("JuggleInfoServlet");
        // create the pattern store
        PatternStore store = new PatternStore();
        store.ensureDefaultProfile();
        // create the screen controller
        controller = new PatternMenu(this, disp, renderer, store);
        // create the juggling canvas
        JugglingCanvas canv = new JugglingCanvas(controller);
        // register the screen
        controller.registerScreen(canv.getTitle(), canv);
        // set the command listener
        canv.setCommandListener(controller);

        // The engine is laid out with the canvas size. The engine and the renderer must each hold
        // the other before the canvas uses the renderer.
        JugglingEngine engine = new JugglingEngine(false,
                                    new LayoutParams(canv.getWidth(),
                                    canv.getHeight()));
        engine.setDisplay(renderer);
        renderer.setEngine(engine);
        renderer.setCanvas (canv);
        canv.attachDisplay(renderer);
    }

    /**
     * Start the display
     */
    public void startApp() {
        try  {
            // The name must match a registered screen. The canvas was registered under its title.
            // Exceptions are dropped, so startApp never throws.
            controller.showScreenByName("Juggling");
        } catch (Exception ex) {
        }
    }

    /**
     * The pause operation
     */
    public void pauseApp() {
    }

    /**
     * The destroy operation
     */
    public void destroyApp(boolean unconditional) {
        // shutdown the renderer
        renderer.stopAndJoin();
        // shutdown the controller
        controller.resetScreens();
        controller = null;
    }

    /**
     * Destroy and exit the midlet
     */
    public void exit(boolean unconditional)  {
        // destroyApp runs first, because the platform does not call it after notifyDestroyed.
        destroyApp(false);
        notifyDestroyed();        
    }
 }
