/*
 * Tests SpaceBomb, a particle burst over the moon, both inside the running demo and on its own. On
 * its own, oneParticleAt sets up a single particle at rest, and checkCollision, gravity or render
 * is then called directly. Stage changes are reached by moving explosionStartTime back instead of
 * waiting.
 */
package com.lansabex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import org.junit.Test;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector3;

public class SpaceBombTest {
	@Test
	public void theProgramBurstsTheBombAtTheMoon () {
		CardBoardDemo demo = Headless.loadedDemo();
		SpaceBomb bomb = demo.spaceBomb;
		assertEquals(demo.MOON_LOCATION, bomb.moonCOMposition);
		float[] start = bomb.PosX.clone();
		demo.render();
		demo.render();
		// Two frames must move at least one particle.
		assertFalse(java.util.Arrays.equals(start, bomb.PosX));
		demo.dispose();
	}

	/** A bomb of one particle at rest at (x, y, z), over a moon of radius 3 at the origin. */
	static SpaceBomb oneParticleAt (float x, float y, float z) {
		Headless.init();
		// The particle later found at distance 4 after a restart matches the first vector, so that
		// vector is where the burst starts.
		SpaceBomb bomb = new SpaceBomb(new Vector3(0, 4, 0), new Vector3(), 3, 1);
		bomb.PosX[0] = x;
		bomb.PosY[0] = y;
		bomb.PosZ[0] = z;
		// Velocities are zeroed so that only the call under test moves the particle.
		bomb.Vx[0] = bomb.Vy[0] = bomb.Vz[0] = 0;
		return bomb;
	}

	@Test
	public void aParticleUnderTheSurfaceIsPutBackOnItAndStopped () {
		SpaceBomb bomb = oneParticleAt(0, 1, 0);
		bomb.Vy[0] = -0.5f;
		bomb.checkCollision();
		// A particle at y 1 sits inside the radius-3 moon and is moving inward; it is moved out
		// along its ray to y 3 and loses all of its speed.
		assertEquals(3, bomb.PosY[0], 1e-5f);
		assertEquals(0, bomb.Vx[0] * bomb.Vx[0] + bomb.Vy[0] * bomb.Vy[0] + bomb.Vz[0] * bomb.Vz[0], 0f);
	}

	@Test
	public void aParticleJustAboveFallsTowardTheCentre () {
		SpaceBomb bomb = oneParticleAt(4, 0, 0);
		// One gravity step pulls the particle at x 4 toward the origin along x only, so y stays
		// exactly 0.
		bomb.gravity(1f);
		assertTrue(bomb.Vx[0] < 0);
		assertTrue(bomb.PosX[0] < 4);
		assertEquals(0, bomb.PosY[0], 0f);
	}

	@Test
	public void theBurstEndsAfterItsDurationAndStartsAgainAfterTheDelay () {
		Headless.init();
		SpaceBomb bomb = new SpaceBomb(new Vector3(0, 4, 0), new Vector3(), 3, 10);
		ShapeRenderer shapes = mock(ShapeRenderer.class);
		PerspectiveCamera camera = new PerspectiveCamera(67, 1280, 720);
		// A new bomb is EXPLODING from its first render.
		bomb.render(shapes, camera, null);
		assertSame(SpaceBomb.Stage.EXPLODING, bomb.stage);
		// Once EXPLOSION_DURATION has passed, the burst ends. FINISHED then holds until
		// DELAY_BETWEEN_EXPLOSIONS has also passed, and the burst restarts with the particle reset
		// to distance 4.
		bomb.explosionStartTime -= bomb.EXPLOSION_DURATION + 1;
		bomb.render(shapes, camera, null);
		assertSame(SpaceBomb.Stage.FINISHED, bomb.stage);
		bomb.render(shapes, camera, null);
		assertSame(SpaceBomb.Stage.FINISHED, bomb.stage);
		bomb.explosionStartTime -= bomb.DELAY_BETWEEN_EXPLOSIONS;
		bomb.render(shapes, camera, null);
		assertSame(SpaceBomb.Stage.EXPLODING, bomb.stage);
		assertEquals(4, new Vector3(bomb.PosX[0], bomb.PosY[0], bomb.PosZ[0]).len(), 0.01f);
	}
}
