/*
 * Checks the gaze-driven HUD. A real camera aims the crosshair, and a button counts as clicked
 * only after the gaze has stayed on it for LOOK_AT_ACTIVATE_TIME. The click sound is a mock, so
 * the test can count how often it plays.
 */
package com.lansabex.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyFloat;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector3;

public class HUDTest {
	HUD hud;
	PerspectiveCamera camera;

	@Before
	public void init () {
		Headless.init();
		camera = new PerspectiveCamera(67, 1280, 720);
		camera.update();
		hud = new HUD(camera);
	}

	@Test
	public void toggleTurnsItOnAtMostOnceASecond () {
		// The second toggle right after the first is ignored, so the HUD stays on.
		hud.toggleActive(camera);
		assertTrue(hud.isActive);
		hud.toggleActive(camera);
		assertTrue(hud.isActive);
	}

	@Test
	public void aButtonUnderTheCrosshairIsClickedOnlyAfterTheDwellTime () throws InterruptedException {
		SpriteBatch batch = new SpriteBatch();
		hud.makeActive(camera);
		// Looking a little down brings the row of buttons, anchored ahead, under the crosshair: "stop" is there.
		camera.rotate(Vector3.X, -4f);
		camera.update();
		hud.draw(batch, camera);
		assertTrue(hud.anyBeingLookedAt);
		hud.draw(batch, camera);
		assertFalse(hud.stopSpriteClicked);
		verify(hud.clickSound, never()).play(anyFloat());
		// A real sleep is used, 50 ms past the dwell time, because the HUD measures the gaze by
		// the clock.
		Thread.sleep(hud.LOOK_AT_ACTIVATE_TIME + 50);
		hud.draw(batch, camera);
		// The other eye draws the same frame: the click stays set and sounds once.
		hud.draw(batch, camera);
		assertTrue(hud.stopSpriteClicked);
		assertFalse(hud.aheadSpriteClicked);
		verify(hud.clickSound).play(1);

		// Deactivating clears both the active flag and any pending click.
		hud.makeInActive();
		assertFalse(hud.isActive);
		assertFalse(hud.stopSpriteClicked);
	}
}
