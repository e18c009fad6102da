/*
 * Checks the 3D ball simulation the same way as the 2D one: it writes the public state arrays
 * directly, steps with updateWorld and compares doubled kinetic energy. The demo helper sets up
 * one collision due now, so a single update shows how a ball pair or a wall hit changes the
 * velocities. One pair here is moving apart, to show that a reported collision is not applied to
 * separating balls.
 */
package com.lansabex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.math.Vector3;

public class BallsDemo3DTest {
	@BeforeClass
	public static void init () {
		// Runs once for the class, before any demo is built.
		Headless.init();
	}

	/** Puts the demo in the given state, with the pair (first, second) due to collide now; 9999 as second is a wall. */
	static BallsDemo3D demo (float[][] balls, int first, int second) {
		BallsDemo3D demo = new BallsDemo3D(new Vector3(), 1);
		demo.NumBalls = balls.length;
		for (int i = 0; i < balls.length; i++) {
			demo.PosX[i] = balls[i][0];
			demo.PosY[i] = balls[i][1];
			demo.PosZ[i] = balls[i][2];
			demo.Vx[i] = balls[i][3];
			demo.Vy[i] = balls[i][4];
			demo.Vz[i] = balls[i][5];
			demo.Radius[i] = balls[i][6];
			// Mass is radius cubed, so equal radii give equal masses.
			demo.Mass[i] = balls[i][6] * balls[i][6] * balls[i][6];
		}
		demo.Whichball1 = first;
		demo.Whichball2 = second;
		demo.TimeToCollision = 0;
		return demo;
	}

	static float energy (BallsDemo3D demo) {
		float sum = 0;
		for (int i = 0; i < demo.NumBalls; i++)
			sum += demo.Mass[i] * (demo.Vx[i] * demo.Vx[i] + demo.Vy[i] * demo.Vy[i] + demo.Vz[i] * demo.Vz[i]);
		return sum;
	}

	@Test
	public void everySetUpKeepsItsBallsInsideTheBoxAndItsEnergy () {
		// Box sizes per axis, in the same order as pos below, so one loop checks x, y and z.
		float[] size = {BallsDemo3D.WORLD_WIDTH, BallsDemo3D.WORLD_HEIGHT, BallsDemo3D.WORLD_DEPTH};
		for (int eg = 1; eg <= 3; eg++) {
			BallsDemo3D demo = new BallsDemo3D(new Vector3(30, 40, 10), eg);
			float before = energy(demo);
			for (int frame = 0; frame < 5000; frame++) {
				demo.updateWorld();
				for (int i = 0; i < demo.NumBalls; i++) {
					float[] pos = {demo.PosX[i], demo.PosY[i], demo.PosZ[i]};
					for (int axis = 0; axis < 3; axis++)
						assertTrue(pos[axis] - demo.Radius[i] > -1e-3f && pos[axis] + demo.Radius[i] < size[axis] + 1e-3f);
				}
			}
			// Allows 0.1% drift over 5000 frames.
			assertEquals(before, energy(demo), before * 1e-3f);
		}
	}

	@Test
	public void anEqualMassHeadOnPairSwapsSpeedsAndASeparatingPairIsLeftAlone () {
		// The closing pair is one unit apart on z with radius 0.5, so the balls touch and their z
		// speeds swap. The second pair is 1.5 apart and moving apart, and the update must leave
		// its speeds unchanged to the bit even though it is told they collide.
		BallsDemo3D closing = demo(new float[][] {{2, 2.5f, 2.5f, 0, 0, 0.01f, 0.5f}, {2, 2.5f, 3.5f, 0, 0, -0.02f, 0.5f}}, 0, 1);
		closing.updateWorld();
		assertArrayEquals(new float[] {-0.02f, 0.01f}, new float[] {closing.Vz[0], closing.Vz[1]}, 1e-6f);
		BallsDemo3D separating = demo(new float[][] {{2, 2.5f, 2.5f, 0, 0, -0.01f, 0.5f}, {2, 2.5f, 4f, 0, 0, 0.02f, 0.5f}}, 0, 1);
		separating.updateWorld();
		assertArrayEquals(new float[] {-0.01f, 0.02f}, new float[] {separating.Vz[0], separating.Vz[1]}, 0f);
	}

	@Test
	public void aWallHitReversesOnlyTheComponentsThatHit () {
		// After the wall event Vx and Vz are reversed and Vy is kept, so one wall event can
		// reflect more than one component.
		BallsDemo3D demo = demo(new float[][] {{0.5f, 2.5f, 4.5f, -0.01f, 0.005f, 0.01f, 0.5f}}, 0, 9999);
		demo.updateWorld();
		assertArrayEquals(new float[] {0.01f, 0.005f, -0.01f}, new float[] {demo.Vx[0], demo.Vy[0], demo.Vz[0]}, 0f);
	}

	@Test
	public void anExampleOutsideOneToThreeGivesSetUpOne () {
		// Example 0 falls back to set-up 1, which has seven balls in 3D.
		BallsDemo3D demo = new BallsDemo3D(new Vector3(), 0);
		assertEquals(1, demo.Eg);
		assertEquals(7, demo.NumBalls);
	}
}
