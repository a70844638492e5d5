/*
 * Shows the splash canvas on the first startApp call, then passes every later call to the base
 * midlet.
 */
package com.dp.cmcc;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import unnamed.GameMidlet;
import unnamed.SplashCanvas;

public class CMCCMidlet extends GameMidlet {
	public boolean started = true;
	
	public final void startApp() {
		if(started){
			started = false;
			Display d = Display.getDisplay(this);
			// -6 and -7 are the left and right soft key codes
			Canvas c = new SplashCanvas(this,-6,-7);
			d.setCurrent(c);
		}else{
			// Reached when the splash calls startApp after its animation.
			super.startApp();
		}
	}
	
	public final void pauseApp() {
		super.pauseApp();
	}
}
