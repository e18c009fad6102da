/*
 * Runs the same CardBoardDemo on the desktop through the LWJGL3 backend, in a 1280 by 720 window;
 * the demo's resize then gives each eye half of that width.
 */
package com.lansabex.game.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.lansabex.game.CardBoardDemo;

public class DesktopLauncher {
	public static void main (String[] arg) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("CardBoardDemo");
		config.setWindowedMode(1280, 720);
		new Lwjgl3Application(new CardBoardDemo(), config);
	}
}
