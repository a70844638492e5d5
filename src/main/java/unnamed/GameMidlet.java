/*
 * Starts the game: on the first startApp it builds the GameCanvas, keeps an ExitPromptCanvas as
 * the stored menu screen, shows the canvas and runs it on its own thread. The static instance and
 * gameCanvas give other code direct access to both, and switchScreen moves between a newly created
 * prompt and the stored menu.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; creates the game canvas and the exit prompt screen.
 */
public class GameMidlet extends MIDlet
{	
	// ---------------------
	
	/**
	 * Direct access to the MIDlet class
	 */	
	public static GameMidlet instance;
	
	/**
	 * Direct access to the game canvas 
	 */
	public static GameCanvas gameCanvas;
	
	/**
	 * Direct access to the menu canvas 
	 */
	public ExitPromptCanvas menuScreen;
	
	// ---------------------
	
	/**
	 * Creates a new MIDlet wrapper instance:
	 */
	public GameMidlet()
	{
		instance = this;
	}

	/**
	 * Builds the screens the first time the MIDlet is started.
	 */
	public void startApp() 
	{
		// startApp also runs on resume after a pause, so this check keeps the screens and the game
		// thread from being created twice.
		if( gameCanvas == null )
		{	
			gameCanvas = new GameCanvas(this);
			
			menuScreen = new ExitPromptCanvas( Display.getDisplay(this), this, gameCanvas, null, false );

			Display.getDisplay(this).setCurrent( gameCanvas );
			
			// loop it off (the game)
			new Thread( gameCanvas ).start();
		}

	}
	
	/**
	 * This is called when the game is paused.
	 */
	public void pauseApp() { notifyPaused(); }
	
	/**
	 * This is called when the app is being destroyed
	 * @param unconditional
	 */
	public final void destroyApp(boolean unconditional)
	{
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		// Cleared after notifyDestroyed, so code reading the static reference finds null once the
		// MIDlet is gone.
		instance = null;
	}
	
	/**
	 * Same as <code>destroyApp</code>, but easier to type.
	 */
	public final void exitApp()  { destroyApp(true); }
	
	/**
	 * With a true value shows a newly created prompt screen, otherwise shows the stored menu screen.
	 */
	public final void switchScreen(boolean menu)
	{
		if(menu)
		Display.getDisplay(this).setCurrent(new ExitPromptCanvas(Display.getDisplay(this), this, gameCanvas, null, true));
		else
		Display.getDisplay(this).setCurrent(menuScreen);
	}
}
