/*
 * Drives the rocket Body through its stages by calling doPhysics with a real camera. It rewinds
 * lastStageChangeTime instead of waiting for real time to pass, and the takeoff sound is a mock
 * that can be verified. A second test checks that latitude and longitude survive a round trip
 * through a 3D vector.
 */
package com.lansabex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyFloat;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector3;

public class BodyTest {
	Body rocket;
	PerspectiveCamera camera;

	@Before
	public void init () {
		Headless.init();
		rocket = new Body(28.4889f, -80.5778f, 10.0f, 0);
		camera = new PerspectiveCamera(67, 1280, 720);
	}

	@Test
	public void theRocketCountsDownFliesSplashesDownAndGetsReadyAgain () {
		// Until launchRocket is called, physics leaves the body NOT_READY.
		rocket.doPhysics(camera);
		assertSame(Body.Stage.NOT_READY, rocket.stage);
		rocket.launchRocket();
		assertSame(Body.Stage.READY_ON_EARTH, rocket.stage);
		// Moving the last change time back by 1 ms lets the next step go from READY_ON_EARTH to
		// COUNTDOWN. A second launchRocket during the countdown changes nothing.
		rocket.lastStageChangeTime -= 1;
		rocket.doPhysics(camera);
		assertSame(Body.Stage.COUNTDOWN, rocket.stage);
		rocket.launchRocket();
		assertSame(Body.Stage.COUNTDOWN, rocket.stage);
		rocket.doPhysics(camera);
		assertSame(Body.Stage.COUNTDOWN, rocket.stage);
		verify(rocket.takeoffSound, never()).play(anyFloat());

		camera.position.set(rocket.position).add(0, 20, 0);
		// 10001 ms after the last change the countdown is over, so the next step takes off and
		// plays the sound at volume 0.5.
		rocket.lastStageChangeTime -= 10001;
		rocket.doPhysics(camera);
		assertSame(Body.Stage.FLYING, rocket.stage);
		assertFalse(rocket.isAttachedToEarth());
		verify(rocket.takeoffSound).play(0.5f);

		float highest = 0;
		// Up to 10000 steps are allowed for the flight; the loop ends as soon as the stage leaves
		// FLYING.
		for (int step = 0; step < 10000 && rocket.stage == Body.Stage.FLYING; step++) {
			rocket.doPhysics(camera);
			highest = Math.max(highest, rocket.position.len());
		}
		assertSame(Body.Stage.SPLASHED_DOWN, rocket.stage);
		assertTrue(rocket.isAttachedToEarth());
		// A peak distance from the centre above 20 and a final distance below 10 show that the
		// rocket climbed and came back down.
		assertTrue(highest > 20);
		assertTrue(rocket.position.len() < 10);
		rocket.doPhysics(camera);
		assertSame(Body.Stage.SPLASHED_DOWN, rocket.stage);
		// After 15001 ms splashed down, the rocket is ready on Earth again.
		rocket.lastStageChangeTime -= 15001;
		rocket.doPhysics(camera);
		assertSame(Body.Stage.READY_ON_EARTH, rocket.stage);
	}

	@Test
	public void latitudeAndLongitudeComeBackFromTheirVector () {
		// Converts -35.5 and 136.7 to a vector and back; a length of 10 shows that the vector lies
		// on a sphere of radius 10.
		rocket.setLatitudeAndLongitudeFrom3Vector(Body.convertLatLongToVec3(-35.5f, 136.7f));
		assertEquals(-35.5f, rocket.latitude, 1e-3f);
		assertEquals(136.7f, rocket.longitude, 1e-3f);
		assertEquals(10f, rocket.position.len(), 1e-4f);
	}
}
