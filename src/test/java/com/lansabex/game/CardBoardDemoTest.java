/*
 * Runs the whole CardBoardDemo headlessly through Headless. It drives the demo only by calling
 * render and by stubbing Gdx.input readings, then reads the demo's public state and, by
 * reflection, its private state. Each test starts from a freshly loaded demo, because
 * Headless.init replaces every Gdx mock. Time-based behaviour is reached by moving stored
 * timestamps back instead of waiting. Drawing choices are checked through calls on mocked
 * ModelBatch objects.
 */
package com.lansabex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.graphics.g3d.utils.AnimationController;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

public class CardBoardDemoTest {
	@Test
	public void startShowsLoadingThenBuildsTheSceneAndHud () {
		CardBoardDemo demo = Headless.startedDemo();
		demo.render();
		// The first frame after create shows the loading message while assets are still queued;
		// finishLoading then renders until the HUD exists.
		assertTrue(demo.screenMessage.toString().contains("Loading images..."));
		Headless.finishLoading(demo);
		assertNotNull(demo.hud);
		assertNotNull(demo.earthInstance);
		assertNotNull(demo.moonInstance);
		assertNotNull(demo.aresInstance);
		assertNotNull(demo.astronautInstance);
		assertNotNull(demo.elasticTextInstance);
		demo.render();
		assertFalse(demo.screenMessage.toString().contains("Loading images..."));
	}

	@Test
	public void aNodTurnsTheHudOnAndEachPickSetsItsSpeedAndMessage () {
		CardBoardDemo demo = Headless.loadedDemo();
		// An accelerometer X of 15 counts as a nod and switches the HUD on. It is set back to 0
		// afterwards so later frames do not read another nod.
		when(Gdx.input.getAccelerometerX()).thenReturn(15f);
		demo.render();
		assertTrue(demo.hud.isActive);
		when(Gdx.input.getAccelerometerX()).thenReturn(0f);
		// The three arrays are parallel: setting each click field must give the matching speed and
		// message on the next render, and must close the HUD.
		String[] buttons = {"aheadFastSpriteClicked", "aheadSpriteClicked", "aheadSlowSpriteClicked", "stopSpriteClicked", "reverseSpriteClicked"};
		float[] speeds = {demo.AHEAD_FAST_SPEED, demo.AHEAD_SPEED, demo.AHEAD_SLOW_SPEED, 0f, demo.REVERSE_SPEED};
		String[] messages = {"Ahead fast", "Full speed ahead", "Ahead slow", "Stopped", "Reversing"};
		for (int i = 0; i < buttons.length; i++) {
			// The HUD is made active again each round, because every pick closes it.
			demo.hud.makeActive(Headless.camera(demo));
			try {
				HUD.class.getField(buttons[i]).setBoolean(demo.hud, true);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			demo.render();
			assertEquals(speeds[i], demo.cameraSpeed, 0f);
			assertTrue(demo.screenMessage.toString().contains(messages[i]));
			assertFalse(demo.hud.isActive);
		}
		// Exit is checked last and on its own, because it calls Gdx.app.exit.
		verify(Gdx.app, never()).exit();
		demo.hud.makeActive(Headless.camera(demo));
		demo.hud.exitSpriteClicked = true;
		demo.render();
		verify(Gdx.app).exit();
	}

	@Test
	public void theCompassTurnsTheCameraSmoothedAcrossTheWrap () {
		CardBoardDemo demo = Headless.loadedDemo();
		// Unstubbed input reports no compass, so the loaded demo shows the warning.
		assertTrue(demo.screenMessage.toString().contains("No compass available!"));
		PerspectiveCamera camera = Headless.camera(demo);
		Vector3 before = new Vector3(camera.up);
		when(Gdx.input.isPeripheralAvailable(Input.Peripheral.Compass)).thenReturn(true);
		when(Gdx.input.getAzimuth()).thenReturn(175f);
		demo.render();
		assertFalse(demo.screenMessage.toString().contains("No compass available!"));
		assertFalse(before.epsilonEquals(camera.up, 0.01f));
		// A reading of 175 is stored as 355, so 180 is added. The next reading, -175, becomes 5,
		// and the stored value ends at -3.5, which is 356.5, just past 355 toward 5, instead of
		// swinging the long way round.
		assertEquals(355f, demo.lastAzimuthInput, 0.01f);
		when(Gdx.input.getAzimuth()).thenReturn(-175f);
		demo.render();
		assertEquals(-3.5f, demo.lastAzimuthInput, 0.01f);
	}

	@Test
	public void theCameraFliesAtItsSpeedAndIsKeptOutOfTheEarthAndMoon () {
		CardBoardDemo demo = Headless.loadedDemo();
		PerspectiveCamera camera = Headless.camera(demo);
		// With every sensor stubbed to zero, one frame moves the camera by its direction times
		// cameraSpeed.
		Vector3 expected = new Vector3(camera.direction).scl(demo.cameraSpeed).add(camera.position);
		demo.render();
		assertTrue(expected.epsilonEquals(camera.position, 1e-4f));
		demo.cameraSpeed = 0;
		camera.position.set(1, 0, 0);
		demo.render();
		// A camera 1 unit from the origin is pushed out along the same ray to 12. Next to the moon
		// it is pushed out to 4.5 from the moon's centre.
		assertTrue(new Vector3(12, 0, 0).epsilonEquals(camera.position, 1e-4f));
		camera.position.set(demo.MOON_LOCATION).add(0, 0, 1);
		demo.render();
		assertEquals(4.5f, camera.position.dst(demo.MOON_LOCATION), 1e-4f);

		Vector3 bottom = new Vector3(0, 0, 0), top = new Vector3(0, 5, 0);
		// Projection clamps to the segment: points past either end snap to that end, and a point
		// beside the segment lands on its foot.
		assertEquals(new Vector3(0, 5, 0), CardBoardDemo.ProjectPointOnLineSegment(bottom, top, new Vector3(1, 7, 0)));
		assertEquals(new Vector3(0, 0, 0), CardBoardDemo.ProjectPointOnLineSegment(bottom, top, new Vector3(1, -3, 0)));
		assertEquals(new Vector3(0, 2, 0), CardBoardDemo.ProjectPointOnLineSegment(bottom, top, new Vector3(1, 2, 0)));
	}

	@Test
	public void theSceneMovesAndSwitchesDetailByDistance () {
		CardBoardDemo demo = Headless.loadedDemo();
		float earthTurn = demo.earthRotationAmount;
		ModelInstance[] turning = {demo.earthInstance, demo.aresInstance, demo.astronautInstance, demo.elasticTextInstance};
		float[][] before = new float[turning.length][];
		for (int i = 0; i < turning.length; i++)
			before[i] = turning[i].transform.val.clone();
		@SuppressWarnings("unchecked")
		Matrix4 box12 = ((Array<ModelInstance>)Headless.privateField(demo, "instances")).get(12).transform;
		Vector3 box12Position = box12.getTranslation(new Vector3());
		demo.render();
		// Earth's rotation grows by 0.05 each frame.
		assertEquals(earthTurn + 0.05f, demo.earthRotationAmount, 1e-4f);
		for (int i = 0; i < turning.length; i++)
			assertFalse(java.util.Arrays.equals(before[i], turning[i].transform.val));
		assertNotEquals(box12Position, box12.getTranslation(new Vector3()));
		// Instance 12 of the private list moves but keeps its distance to (15, 15, -25), so it
		// circles that point.
		assertEquals(box12Position.dst(15, 15, -25), box12.getTranslation(new Vector3()).dst(15, 15, -25), 1e-3f);

		// The default camera sits at the origin and looks down -z, so the model is 30 away and
		// gets the low-detail instance. From 10 away it gets the high-detail one, and when facing
		// away it never gets high detail.
		CardBoardDemo.MyGameModel iss = demo.new MyGameModel(demo.ISS_MODEL_SMALL_FILE_NAME, demo.ISS_MODEL_LARGE_FILE_NAME, new Vector3(0, 0, -30), 1f, 15f, false);
		PerspectiveCamera camera = new PerspectiveCamera(67, 640, 720);
		camera.update();
		ModelBatch far = mock(ModelBatch.class);
		iss.draw(far, camera, null);
		verify(far).render(iss.lowRezInstance, (Environment)null);
		verify(far, never()).render(iss.highRezInstance, (Environment)null);
		camera.position.set(0, 0, -20);
		camera.update();
		ModelBatch near = mock(ModelBatch.class);
		iss.draw(near, camera, null);
		verify(near).render(iss.highRezInstance, (Environment)null);
		camera.position.set(0, 0, 0);
		camera.direction.set(0, 0, 1);
		camera.update();
		ModelBatch behind = mock(ModelBatch.class);
		iss.draw(behind, camera, null);
		verify(behind, never()).render(iss.highRezInstance, (Environment)null);
	}

	@Test
	public void eachProximitySoundPlaysOnceAndTheMusicLoops () {
		CardBoardDemo demo = Headless.loadedDemo();
		// The first music track starts looping as soon as loading is done.
		verify(demo.music1).setLooping(true);
		verify(demo.music1).play();
		demo.cameraSpeed = 0;
		// Parked 5 above the ISS with speed 0, two frames start the second music track, while the
		// small-step sound stays silent here.
		Headless.camera(demo).position.set(demo.ISS_LOCATION).add(0, 5, 0);
		demo.render();
		demo.render();
		verify(demo.music2).play();
		verify(demo.oneSmallStepSound, never()).play();
	}

	@Test
	public void theAstronautTakesFrightOnceWhenCloseAndFacing () {
		CardBoardDemo demo = Headless.loadedDemo();
		demo.cameraSpeed = 0;
		// A heading of 270 and a pitch of -53.13 point the camera along (0, -0.6, 0.8): ahead of the astronaut, below its head.
		when(Gdx.input.isPeripheralAvailable(Input.Peripheral.Compass)).thenReturn(true);
		// A compass reading of 90 becomes 270 after the 180 offset, which matches
		// lastAzimuthInput, so smoothing leaves the heading where the comment above puts it.
		when(Gdx.input.getAzimuth()).thenReturn(90f);
		when(Gdx.input.getPitch()).thenReturn(-53.13f);
		demo.lastAzimuthInput = 270f;
		demo.lastPitchInput = -53.13f;
		PerspectiveCamera camera = Headless.camera(demo);
		Vector3 astronaut = demo.astronautInstance.transform.getTranslation(new Vector3());
		// At 7 units back along the view ray the astronaut does not react; at 5 it does, and two
		// frames there still play the fright sound only once.
		camera.position.set(astronaut).sub(new Vector3(0, -0.6f, 0.8f).scl(7));
		demo.render();
		verify(demo.frightSound, never()).play();
		camera.position.set(astronaut).sub(new Vector3(0, -0.6f, 0.8f).scl(5));
		demo.render();
		demo.render();
		verify(demo.frightSound).play();
		AnimationController animation = (AnimationController)Headless.privateField(demo, "animationController");
		assertEquals("Armature|fright", animation.current.animation.id);
	}

	@Test
	public void afterFifteenSecondsTheRocketLaunchesAndAfterTwentySlowMachinesGoFaster () throws ReflectiveOperationException {
		CardBoardDemo demo = Headless.loadedDemo();
		assertSame(Body.Stage.NOT_READY, demo.aresBody.stage);
		java.lang.reflect.Field start = CardBoardDemo.class.getDeclaredField("simulationStartTime");
		start.setAccessible(true);
		// Moving the start time back 15001 ms passes 15 seconds, so the rocket leaves NOT_READY.
		// Another 5000 ms passes 20 seconds, and AHEAD_SPEED doubles from 0.02 to 0.04, a value
		// the camera speed also takes on.
		start.setLong(demo, start.getLong(demo) - 15001);
		demo.render();
		assertNotEquals(Body.Stage.NOT_READY, demo.aresBody.stage);
		assertEquals(0.02f, demo.AHEAD_SPEED, 0f);
		start.setLong(demo, start.getLong(demo) - 5000);
		demo.render();
		assertEquals(0.04f, demo.AHEAD_SPEED, 0f);
		assertEquals(0.04f, demo.cameraSpeed, 0f);
	}

	@Test
	public void eachEyeGetsHalfTheWidth () {
		CardBoardDemo demo = Headless.loadedDemo();
		// The viewport is split side by side, so each eye's camera gets 400 of the 800 width and
		// the full height.
		demo.resize(800, 600);
		assertEquals(400, Headless.camera(demo).viewportWidth, 0f);
		assertEquals(600, Headless.camera(demo).viewportHeight, 0f);
	}
}
