/*
 * Checks the 2D bouncing-ball simulation by writing its public state arrays directly and calling
 * updateWorld one frame at a time. The demo helper builds a state with one collision due now, so a
 * single update applies exactly that bounce. The energy helper gives a conserved quantity to
 * compare across thousands of frames. The drawing test mocks ShapeRenderer and checks how many
 * segments each circle gets at different camera distances.
 */
package com.lansabex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyFloat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import org.junit.Test;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector3;

public class BallsDemo2DTest {
	/** Puts the demo in the given state, with the pair (first, second) due to collide now; 9999 as second is a wall. */
	static BallsDemo2D demo (float[][] balls, int first, int second) {
		BallsDemo2D demo = new BallsDemo2D(new Vector3(), 1);
		demo.NumBalls = balls.length;
		for (int i = 0; i < balls.length; i++) {
			demo.PosX[i] = balls[i][0];
			demo.PosY[i] = balls[i][1];
			demo.Vx[i] = balls[i][2];
			demo.Vy[i] = balls[i][3];
			demo.Radius[i] = balls[i][4];
			// Mass goes as radius cubed, so two balls of radius 0.5 both weigh 0.125, and the
			// head-on test relies on that equality.
			demo.Mass[i] = balls[i][4] * balls[i][4] * balls[i][4];
		}
		demo.Whichball1 = first;
		demo.Whichball2 = second;
		demo.TimeToCollision = 0;
		return demo;
	}

	static float energy (BallsDemo2D demo) {
		float sum = 0;
		for (int i = 0; i < demo.NumBalls; i++)
			sum += demo.Mass[i] * (demo.Vx[i] * demo.Vx[i] + demo.Vy[i] * demo.Vy[i]);
		return sum;
	}

	@Test
	public void everySetUpKeepsItsBallsInsideTheBoxAndItsEnergy () {
		for (int eg = 1; eg <= 3; eg++) {
			BallsDemo2D demo = new BallsDemo2D(new Vector3(30, 30, 0), eg);
			float before = energy(demo);
			for (int frame = 0; frame < 5000; frame++) {
				demo.updateWorld();
				for (int i = 0; i < demo.NumBalls; i++) {
					// Each ball's edge must stay inside the box, with 1e-3 of slack for float
					// rounding at a wall contact.
					assertTrue(demo.PosX[i] - demo.Radius[i] > -1e-3f && demo.PosX[i] + demo.Radius[i] < BallsDemo2D.WORLD_WIDTH + 1e-3f);
					assertTrue(demo.PosY[i] - demo.Radius[i] > -1e-3f && demo.PosY[i] + demo.Radius[i] < BallsDemo2D.WORLD_HEIGHT + 1e-3f);
				}
			}
			// A relative tolerance of 0.1% over 5000 frames allows float drift but would catch a
			// bounce that loses energy.
			assertEquals(before, energy(demo), before * 1e-3f);
		}
	}

	@Test
	public void anEqualMassHeadOnPairSwapsSpeeds () {
		// Balls at x 3 and 4 with radius 0.5 touch exactly. Equal masses in a head-on elastic hit
		// exchange velocities, so 0.01 and -0.02 swap and nothing appears on y.
		BallsDemo2D demo = demo(new float[][] {{3, 2.5f, 0.01f, 0, 0.5f}, {4, 2.5f, -0.02f, 0, 0.5f}}, 0, 1);
		demo.updateWorld();
		assertEquals(-0.02f, demo.Vx[0], 1e-6f);
		assertEquals(0.01f, demo.Vx[1], 1e-6f);
		assertEquals(0, demo.Vy[0], 1e-6f);
		assertEquals(0, demo.Vy[1], 1e-6f);
	}

	@Test
	public void aWallHitReversesOnlyTheComponentThatHit () {
		// 9999 marks a wall hit. Only Vx flips and Vy is kept, and the zero tolerance shows the
		// reflection is a pure sign change with no rounding.
		BallsDemo2D demo = demo(new float[][] {{7.5f, 2.5f, 0.01f, 0.005f, 0.5f}}, 0, 9999);
		demo.updateWorld();
		assertEquals(-0.01f, demo.Vx[0], 0f);
		assertEquals(0.005f, demo.Vy[0], 0f);
	}

	@Test
	public void anExampleOutsideOneToThreeGivesSetUpOne () {
		// Example 7 is out of range, so the constructor falls back to set-up 1, which has five
		// balls.
		BallsDemo2D demo = new BallsDemo2D(new Vector3(), 7);
		assertEquals(1, demo.Eg);
		assertEquals(5, demo.NumBalls);
	}

	@Test
	public void fewerChordsAreDrawnFarAway () {
		Headless.init();
		BallsDemo2D demo = new BallsDemo2D(new Vector3(), 1);
		PerspectiveCamera camera = new PerspectiveCamera(67, 1280, 720);
		ShapeRenderer near = mock(ShapeRenderer.class);
		camera.position.set(4, 2.5f, 10);
		demo.drawBalls(near, camera);
		// From 10 units away circles are drawn with 40 segments, and from 50 units with 10 and
		// never 40; the exact cut-off distance is not pinned down here.
		verify(near, atLeastOnce()).circle(anyFloat(), anyFloat(), anyFloat(), eq(40));
		ShapeRenderer far = mock(ShapeRenderer.class);
		camera.position.set(4, 2.5f, 50);
		demo.drawBalls(far, camera);
		verify(far, atLeastOnce()).circle(anyFloat(), anyFloat(), anyFloat(), eq(10));
		verify(far, never()).circle(anyFloat(), anyFloat(), anyFloat(), eq(40));
	}
}
