/*
 * Starts the demo on Android. It turns on the compass and accelerometer in the backend
 * configuration, then hands a new CardBoardDemo to the libGDX Android application to run.
 */
package com.lansabex.game.cardboard;

import android.os.Bundle;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.lansabex.game.CardBoardDemo;

public class AndroidLauncher extends AndroidApplication {
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		config.useCompass = true;
		config.useAccelerometer = true;
		initialize(new CardBoardDemo(), config);
	}
}
