/*
 * Starts the game: the constructor stores itself and its Display in static fields and shows
 * GameScreen's single instance, so getInstance and getDisplay return null until construction. run
 * hands its thread to GameScreen's sound loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet implements Runnable{

    private static Midlet midletInstance;

    /**
     * The frame loop of GameScreen runs until requestExit sets this; the MIDlet is then destroyed.
     */
    public static volatile boolean exitRequested = false;
   
   public static Display display ;
   
    public static final Display getDisplay() {
        return display ;
    }

    public static final Midlet getInstance() {
        return midletInstance;
    }

	/**
	 * Empty because all setup happens in the constructor.
	 */
	public final void startApp() {
	}

	public final void pauseApp() {
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public static final void requestExit() {
		exitRequested = true;
	}

	/**
	 * Calls destroyApp on the stored instance, which calls notifyDestroyed directly, unlike
	 * requestExit, which only sets the flag.
	 */
	public static final void exit() {
		Midlet.getInstance().destroyApp(false);
	}

    
	public final void run() {
        GameScreen.soundLoop();
	}
      public Midlet() {
		midletInstance = this;
              display = Display.getDisplay(this);
            display.setCurrent(GameScreen.getInstance());
	}

  

    
}
