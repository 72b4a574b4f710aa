/*
 * Connects the MIDP lifecycle to the game launcher. startApp hands control to GameLauncher.
 * resumeGame puts back any screen that restoreDisplay saved before it runs the base start. quit
 * tears the game down and then reports destruction.
 */
package com.ea.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameLauncher;
import unnamed.GameMidlet;

/**
 * 游戏的主类
 * 作为 MIDlet 与游戏引擎的接口
 */
public class MainMIDlet extends GameMidlet {

	// 引用
	private static Display display = null;
	/**
	 * Screen captured by restoreDisplay. When resumeGame is called with true it puts this screen
	 * back once and then clears it.
	 */
	private static Displayable savedDisplayable = null;
	private static MIDlet midlet = null;

	public void startApp() {

		GameLauncher.launch(this, this);
	}

	public final void quit() {

		try {
			destroyApp(true);
		} catch (Exception e) {
		}

		// Runs even when destroyApp throws, so the platform still learns the MIDlet has ended.
		notifyDestroyed();
	}

	public final void resumeGame(boolean resumed) {

		if (display == null)
			display = Display.getDisplay(this);

		if (!resumed)
			midlet = this;

		else if (savedDisplayable != null) {

			display.setCurrent(savedDisplayable);
			savedDisplayable = null;
		}

		super.startApp();
	}

	protected void pauseApp() {
		super.pauseApp();
	}

	protected void destroyApp(boolean unconditional) {

		GameLauncher.shutdown();
		super.destroyApp(true);
	}

	/**
	 * Remembers the current screen so a later resumeGame(true) can restore it, then suspends the
	 * launcher.
	 */
	public static void restoreDisplay() {

		if (display == null)
			display = Display.getDisplay(midlet);

		savedDisplayable = display.getCurrent();
		GameLauncher.suspend();
	}
}
