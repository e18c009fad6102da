package com.lansabex.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

public class BallsDemo2D {

	// values in world scale units
	final static float WORLD_HEIGHT = 5;
	final static float WORLD_WIDTH = 8;

	// ================ //
	// Class members    //
	// ================ //
	
	int NumBalls = 40;	// number of balls
	int DelayValue = 10;
	int NumEGs = 13;
	int Eg = 3;
	float pi = MathUtils.PI;
	boolean Shown = false;
	boolean NextDemo = false;
	double StartTime = System.currentTimeMillis();

	Vector3 bottomLeft, centre;		// bottom left and centre of the box at z = 0
	float boundingSphereRadius;

	float PosX[], LastPosX[], PosY[], LastPosY[], Vx[], Vy[], Radius[], Mass[];
	Color Cols[], Col[];

	float TimeToCollision;
	int Whichball1, Whichball2;


	// ================ //
	// Constructor      //
	// ================ //	
	/**
	 * @param inBottomLeft - bottom left corner of the box in world coordinates.
	 * @param inEg - demo number, 1 to 3; any other value selects demo 1.
	 */
	BallsDemo2D(Vector3 inBottomLeft, int inEg) {

		// initialise global variables
		bottomLeft = new Vector3(inBottomLeft);
		centre = new Vector3(bottomLeft.x + WORLD_WIDTH / 2, bottomLeft.y + WORLD_HEIGHT / 2, 0);
		// Full diagonal, sqrt(64 + 25) = about 9.43, twice the centre-to-corner distance, so the
		// sphere encloses the whole box.
		boundingSphereRadius = (float) Math.sqrt(WORLD_HEIGHT * WORLD_HEIGHT + WORLD_WIDTH * WORLD_WIDTH);

		Eg = inEg;

		// Arrays are sized for 40 balls before DemoSelect lowers NumBalls, so each demo table may
		// hold at most 40 balls.
		PosX = new float[NumBalls];
		LastPosX = new float[NumBalls];
		PosY = new float[NumBalls];
		LastPosY = new float[NumBalls];
		Vx = new float[NumBalls];
		Vy = new float[NumBalls];
		Radius = new float[NumBalls];
		Mass = new float[NumBalls];
		Cols = new Color[10];
		Col = new Color[NumBalls];

		Cols[0] = Color.RED;		Cols[1] = Color.CYAN;		Cols[2] = Color.BLUE;
		Cols[3] = Color.GREEN;		Cols[4] = Color.YELLOW;		Cols[5] = Color.MAGENTA;
		Cols[6] = Color.PINK;		Cols[7] = Color.LIGHT_GRAY;	Cols[8] = Color.ORANGE;
		Cols[9] = Color.TEAL;
		
		int k = 0;
		for (int i = 0; i < NumBalls; i++) {
			// k is raised before use, so ball 0 takes Cols[1] and the colours cycle 1 to 9, then
			// 0.
			k++;
			if (k > 9) k = 0;
			Col[i] = Cols[k];
		}
		for (int i = 0; i < NumBalls; i++) {
			Radius[i] = .5f;
			PosX[i] = Radius[i]*i*3 + .4f;
			PosY[i] = .6f;
			Vx[i] = 1;
			Vy[i] = 1;
			// Mass goes with the cube of the radius, as the volume of a sphere does.
			Mass[i] = Radius[i] * Radius[i] * Radius[i];
		}

		// DemoSelect overwrites the layout above for the balls it uses.
		DemoSelect();		// sets up the demo
		TimeToCollision = CollisionTime();
	}

	public void dispose () {
	}

	
	public void render(ShapeRenderer inShapeRenderer, PerspectiveCamera inCamera1) {
		updateWorld(); // updates the location of all the objects 

		if (isVisible(inCamera1, centre, boundingSphereRadius))
			drawBalls(inShapeRenderer, inCamera1);
	}//end of render method 


	/** the World */
	public void updateWorld() {

		// Time is counted in frames: velocities are displacement per updateWorld call, so
		// TimeToCollision is the number of frames to the next impact.
		if (TimeToCollision >= 1) {
			moveBalls();

			TimeToCollision = TimeToCollision - 1;
		}

		else {

			// walk through a collision
			float totTimeInHere = 0;

			int justInCase = 0;

			// Advance to each collision in turn, resolve it and find the next, until the next one
			// lies beyond this frame; the counter caps one frame at 1000 collisions.
			while (TimeToCollision + totTimeInHere < 1 && justInCase < 1000)  {
				justInCase++;
				totTimeInHere = totTimeInHere + TimeToCollision;		
				for (int j = 0; j < NumBalls; j++) {
					PosX[j] = PosX[j] + Vx[j] * TimeToCollision;
					PosY[j] = PosY[j] + Vy[j] * TimeToCollision;
				}

				// 9999 in Whichball2 marks a wall hit rather than a second ball.
				if (Whichball2 == 9999) CollisionEdge(Whichball1);
				else CollisionBalls(Whichball1, Whichball2);
				TimeToCollision = CollisionTime();

			}

			// move on through the rest of the frame after the last collision
			float restOfFrame = 1 - totTimeInHere;
			for (int j = 0; j < NumBalls; j++) {
				PosX[j] = PosX[j] + Vx[j] * restOfFrame;
				PosY[j] = PosY[j] + Vy[j] * restOfFrame;
			}
			TimeToCollision = TimeToCollision - restOfFrame;
		}
	}//end of updateWorld method

	// just move the balls, no collisions
	private void moveBalls() {
		for (int i = 0; i < NumBalls; i++) {
			PosX[i] = PosX[i] + Vx[i];
			PosY[i] = PosY[i] + Vy[i];
		}
		
	}

	/**
	 * Draw the balls.
	 */
	public void drawBalls(ShapeRenderer inShapeRenderer, PerspectiveCamera inCamera1) {

		int chords = 40;

		Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
		inShapeRenderer.setProjectionMatrix(inCamera1.combined);

		// squared distance from the camera to the centre of the box; fewer chords when further away
		float distSq = (new Vector3(inCamera1.position).sub(centre)).len2();
		// The limits are squared; 500 and 2000 are distances of about 22.4 and 44.7 units.
		if (distSq > 500) {
			chords = 30;
			if (distSq > 2000) chords = 10;
		}

		inShapeRenderer.begin(ShapeType.Line);
		inShapeRenderer.setColor(0.0f,0.3f,0.3f,0.5f); // dark teal, half transparent
		inShapeRenderer.rect(bottomLeft.x, bottomLeft.y,
                WORLD_WIDTH, WORLD_HEIGHT);
		inShapeRenderer.end();

		inShapeRenderer.begin(ShapeType.Filled);
		for (int i = 0; i < NumBalls; i++) {
			inShapeRenderer.setColor(Col[i]);
			// Ball positions are relative to the bottom left corner of the box.
			float c1 = PosX[i] + bottomLeft.x;
			float c2 = PosY[i] + bottomLeft.y;
			float rad = Radius[i];
			inShapeRenderer.circle(c1,c2,rad,chords);
		}
		inShapeRenderer.end();

	}

	/**
	 * Each function will alter the balls velocities appropriately.
	 */
	private void CollisionBalls(int i, int j) {
		RecoilVel(Mass[i], Mass[j], 
				Vx[i], Vy[i], Vx[j], Vy[j],
				PosX[i], PosY[i], PosX[j], PosY[j], i, j);
	}

	private void CollisionEdge(int i) {
		// 9999 means no collision was recorded.
		if (i != 9999) {
			// Both axes are checked so a corner hit flips both velocity components.
			if (PosX[i] - Radius[i] <= 0 || PosX[i] + Radius[i] >= WORLD_WIDTH) Vx[i] = -Vx[i];
			if (PosY[i] - Radius[i] <= 0 || PosY[i] + Radius[i] >= WORLD_HEIGHT) Vy[i] = -Vy[i];
		}
	}

	private float Distance(int ball1, int ball2) {
		float xd = PosX[ball1] - PosX[ball2]; xd *= xd;
		float yd = PosY[ball1] - PosY[ball2]; yd *= yd;
		float d =  (float) Math.sqrt(xd + yd);
		return d;
	}

	private void RecoilVel(float M1, float M2, 
			float Vx1, float Vy1, float Vx2, float Vy2,
			float PosX1, float PosY1, float PosX2, float PosY2,
			int i, int j) {

		// work in the frame where the second ball is at rest
		float StoreVx2 = Vx2;
		float StoreVy2 = Vy2;
		// Subtract ball two's velocity so only ball one moves; it is added back below.
		Vx1 = Vx1 - Vx2;
		Vy1 = Vy1 - Vy2;

		// init vars
		float CV1, CV2, V12;
		float Vmag = (float) Math.sqrt(Vx1 * Vx1 + Vy1 * Vy1);
		float V1ux = Vx1 / Vmag, V1uy = Vy1 / Vmag;
		float Umag = (float) Math.sqrt((PosX2 - PosX1) * (PosX2 - PosX1) + (PosY2 - PosY1) * (PosY2 - PosY1));
		float Ux = (PosX2 - PosX1) / Umag, Uy = (PosY2 - PosY1) / Umag;
		float CosTheta = Ux * V1ux + Uy * V1uy;
		// V12 is the relative speed along the line of centres. The elastic result splits it: ball
		// one keeps (M1-M2)/(M1+M2) of it and ball two gets 2*M1/(M1+M2); the part across that
		// line is unchanged. With equal masses CV1 is 0 and CV2 is V12, so ball one stops along
		// the line and ball two takes all of it.
		V12 = Vmag * CosTheta; 
		CV1 = (M1 - M2) * V12 / (M1 + M2);
		CV2 = 2 * V12 * M1 / (M1 + M2);

		// set everything up
		Vx[i] = Vx1 - (V12 - CV1) * Ux + StoreVx2;
		Vy[i] = Vy1 - (V12 - CV1) * Uy + StoreVy2;
		Vx[j] = CV2 * Ux + StoreVx2;
		Vy[j] = CV2 * Uy + StoreVy2;
	}

	// returns the time to the next impact and records which ball(s) are involved (9999 for an edge)
	private float CollisionTime() {
		float ShortestTime = 9999999f;
		Whichball1 = 9999;
		Whichball2 = 9999;

		for (int i = 0; i < NumBalls; i++) {
			float t;

			// time to impact with edge
			if (Vx[i] >= 0) t = (WORLD_WIDTH - PosX[i] - Radius[i]) / Vx[i];
			else t = (PosX[i] - Radius[i]) / -Vx[i];
			if (t < ShortestTime) {
				ShortestTime = t;
				Whichball1 = i;
				Whichball2 = 9999;
			}
			if (Vy[i] >= 0) t = (WORLD_HEIGHT - PosY[i] - Radius[i]) / Vy[i];
			else t = (PosY[i] - Radius[i]) / -Vy[i];
			if (t < ShortestTime) {
				ShortestTime = t;
				Whichball1 = i;
				Whichball2 = 9999;
			}

			// time to impact with a ball
			for (int j = i+1; j < NumBalls; j++) {
				// Contact distance is set just inside the sum of the radii.
				double d = Radius[i] + Radius[j] - 0.00001f;
				double VelocityX = Vx[i] - Vx[j];
				double VelocityY = Vy[i] - Vy[j];
				double DistX = PosX[i] - PosX[j];
				double DistY = PosY[i] - PosY[j];
				double a = VelocityX * VelocityX + VelocityY * VelocityY;
				double b = 2 * (DistX * VelocityX + DistY * VelocityY);
				double c = DistX * DistX + DistY * DistY - d * d;
				// Smaller root of |D + V t| = d, the first moment of contact. A negative
				// discriminant or equal velocities give NaN or infinity, which never passes the
				// test below, so such pairs are skipped.
				t = (float) ((-b - Math.sqrt(b*b-4*a*c)) / (2*a));
				// Small negative times are accepted so a slight overlap is still resolved; a time
				// of exactly zero is rejected.
				if (t < ShortestTime && t > -0.001 && t != 0) {
					ShortestTime = t;
					Whichball1 = i;
					Whichball2 = j;
				}
			}
		}
		return ShortestTime;
	}


	private void DemoSelect() {
		// handles the EGs	
		if (Eg > 3 || Eg < 1) Eg = 1;

		if (Eg == 1){
			NumBalls = 5;
			float tPosX[] = {3.5f,2.4f,0.8f,3.0f,1.0f};
			float tPosY[] = {0.85f,0.8f,3.2f,2.0f,1.0f};
			float tVx[] = {.01f,.01f,.005f,0.0f,0.0f},
					tVy[] = {0.0f,.005f,.005f,0.0f,0.0f}, 
					tRadius[] = {0.2f,0.4f,0.7f,0.5f,0.1f};
			for (int i = 0; i < NumBalls; i++) {
				PosX[i] = tPosX[i]; PosY[i] = tPosY[i]; Vx[i] = tVx[i]; Vy[i] = tVy[i]; Radius[i] = tRadius[i];
			}
		}
		if (Eg == 2){
			NumBalls = 4;
			float tPosX[] = {1,1.25f,1.75f,2.55f};
			float tPosY[] = {2.5f,2.5f,2.5f,2.5f};
			float tVx[] = {.005f,.005f,.005f,.005f},
					tVy[] = {0.0f,0.0f,0.0f,0.0f}, 
					tRadius[] = {0.05f,0.2f,0.3f,0.5f};
			for (int i = 0; i < NumBalls; i++) {
				PosX[i] = tPosX[i]; PosY[i] = tPosY[i]; Vx[i] = tVx[i]; Vy[i] = tVy[i]; Radius[i] = tRadius[i];
			}		
		}
		if (Eg == 3){
			NumBalls = 5;
			float tPosX[] = {1.0f,1.25f,1.55f,2.05f,3.15f};
			float tPosY[] = {2.5f,2.5f,2.5f,2.5f,2.5f};
			float tVx[] = {0, 0, 0, .005f, 0},
					tVy[] = {0, 0, 0, 0, 0}, 
					tRadius[] = {0.05f,0.2f,0.1f,0.4f,0.7f};
			for (int i = 0; i < NumBalls; i++) {
				PosX[i] = tPosX[i]; PosY[i] = tPosY[i]; Vx[i] = tVx[i]; Vy[i] = tVy[i]; Radius[i] = tRadius[i];
			}		
		}

		for (int i = 0; i < NumBalls; i++){
			Mass[i] = Radius[i] * Radius[i] * Radius[i];
		}

		TimeToCollision = CollisionTime();
	}

	/** Returns true if a sphere of the given radius at the given position is in the camera's frustum and thus visible. 
	 *  Assumes that the object was rendered with the origin of the object at inPosition. */
	protected boolean isVisible(PerspectiveCamera inCamera, Vector3 inPosition, float inRadius) {
		return inCamera.frustum.sphereInFrustum(inPosition, inRadius);
	}

}//end of class
