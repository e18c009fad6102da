/*
 * Runs a repeating particle burst around a moon: particles leave an explosion point with small
 * outward velocities, fall under the moon's inverse-square gravity, and stop on its surface.
 * Particle positions and velocities live in parallel arrays indexed by particle. render drives the
 * stages: while EXPLODING it steps the physics (gravity, then collision) and draws points; after
 * EXPLOSION_DURATION it becomes FINISHED; after DELAY_BETWEEN_EXPLOSIONS more it calls
 * startExplosion again. The constructor starts the first burst itself.
 */
package com.lansabex.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.TimeUtils;

public class SpaceBomb {
	long explosionStartTime;
	/**
	 * Both durations are in milliseconds, matching TimeUtils.millis, so a burst runs 20000 ms and
	 * the next begins 22000 ms after the last start.
	 */
	long EXPLOSION_DURATION = 20000;
	long DELAY_BETWEEN_EXPLOSIONS = 2000;
	/**
	 * Fixed step applied once per rendered frame, so the simulation speed follows the frame rate,
	 * not wall time.
	 */
	float dt = 1.0f;
	float moonRadius = 20f;
	float PosX[];
	float PosY[];
	float PosZ[];
	float Vx[];
	float Vy[];
	float Vz[];
	float Radius[];
	float Mass[];
	Vector3 moonCOMposition;
	Vector3 explosionPosition;
	int numParticles;
	Stage stage;
	
	
	public static enum Stage {
		INACTIVE, EXPLODING, FINISHED, RECHARGING
	};
	
	SpaceBomb(Vector3 inExplosionPosition, Vector3 inMoonPosition, float inMoonRadius, int inNumParticles) {
		PosX = new float[inNumParticles];
		PosY = new float[inNumParticles];
		PosZ = new float[inNumParticles];
		Vx = new float[inNumParticles];
		Vy = new float[inNumParticles];
		Vz = new float[inNumParticles];
		Radius = new float[inNumParticles];
		Mass = new float[inNumParticles];
		// Both vectors are kept by reference, so changes the caller makes move the moon or the
		// explosion point, and startExplosion writes into the caller's explosion vector.
		moonCOMposition = inMoonPosition;
		explosionPosition = inExplosionPosition;
		numParticles = inNumParticles;
		moonRadius = inMoonRadius;
		
		stage = Stage.INACTIVE;
		// Moves the stage straight to EXPLODING, so the INACTIVE value set above never persists.
		startExplosion(explosionPosition);
	}
	
	public void dispose ()
	{}
	

	public void render(ShapeRenderer inShapeRenderer, PerspectiveCamera inCamera1, Environment inEnvironment){
		if (stage == Stage.EXPLODING) {
			updateWorld();
			drawParticles(inShapeRenderer, inCamera1, inEnvironment);
			if ( (TimeUtils.millis() - explosionStartTime) > EXPLOSION_DURATION) {
				stage = Stage.FINISHED;
			}
		}
		// Checked after the block above, so a burst can switch to FINISHED and be tested for
		// restart in the same call.
		if ( (stage == Stage.FINISHED) && (TimeUtils.millis() - explosionStartTime) > (EXPLOSION_DURATION + DELAY_BETWEEN_EXPLOSIONS)) {
			startExplosion(explosionPosition);
		}
		return;
	}
		
	private void drawParticles(ShapeRenderer shapeRenderer, PerspectiveCamera camera1, Environment inEnvironment){
		
        // Depth testing hides points behind nearer geometry; it is switched off again so later
        // drawing keeps its own state.
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        shapeRenderer.setProjectionMatrix(camera1.combined);
        shapeRenderer.setColor(1f, 0f, 1f, 1);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled); 
        for (int i = 0; i < numParticles; i++){
        	shapeRenderer.point(PosX[i], PosY[i], PosZ[i]);
        }
        shapeRenderer.end();	
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
	}
	
	
	public void updateWorld(){
		gravity(dt);
		checkCollision();
	}
	
	
	public void gravity(float dt){
		Vector3 acc;
		float ToAddVx, ToAddVy, ToAddVz;
		// Classic fourth-order Runge-Kutta per particle; the position arrays are temporarily moved
		// to each midpoint because calcAcceleration reads them, and Store* keeps the start point.
		// Vx[i] stays at its old value until every k term is computed.
		for (int i = 0; i < numParticles; i++){
			float Storex = PosX[i];
			float Storey = PosY[i];
			float Storez = PosZ[i];
			//calculate all k values first
			acc = calcAcceleration(i);
			float k1Vx = acc.x*dt;
			float k1x = Vx[i]*dt;
			float k1Vy = acc.y*dt;
			float k1y = Vy[i]*dt;
			float k1Vz = acc.z*dt;
			float k1z = Vz[i]*dt;
			//but have to call calcAcceleration again
			PosX[i] = Storex + k1x/2.0f;
			PosY[i] = Storey + k1y/2.0f;
			PosZ[i] = Storez + k1z/2.0f;
			acc = calcAcceleration(i);
			float k2Vx = acc.x*dt;
			float k2x = (Vx[i] + k1Vx/2.0f)*dt;
			float k2Vy = acc.y*dt;
			float k2y = (Vy[i] + k1Vy/2.0f)*dt;
			float k2Vz = acc.z*dt;
			float k2z = (Vz[i] + k1Vz/2.0f)*dt;
			PosX[i] = Storex + k2x/2.0f;
			PosY[i] = Storey + k2y/2.0f;
			PosZ[i] = Storez + k2z/2.0f;
			acc = calcAcceleration(i);
			float k3Vx = acc.x*dt;
			float k3x = (Vx[i] + k2Vx/2.0f)*dt;
			float k3Vy = acc.y*dt;
			float k3y = (Vy[i] + k2Vy/2.0f)*dt;
			float k3Vz = acc.z*dt;
			float k3z = (Vz[i] + k2Vz/2.0f)*dt;
			PosX[i] = Storex + k3x;
			PosY[i] = Storey + k3y;
			PosZ[i] = Storez + k3z;
			acc = calcAcceleration(i);
			float k4Vx = acc.x*dt;
			float k4x = (Vx[i] + k3Vx)*dt;
			float k4Vy = acc.y*dt;
			float k4y = (Vy[i] + k3Vy)*dt;
			float k4Vz = acc.z*dt;
			float k4z = (Vz[i] + k3Vz)*dt;
			// Weights the four slope samples 1, 2, 2, 1 and divides by 6.
			ToAddVx = (k1Vx + 2.0f*k2Vx + 2.0f*k3Vx + k4Vx)/6.0f;
			ToAddVy = (k1Vy + 2.0f*k2Vy + 2.0f*k3Vy + k4Vy)/6.0f;
			ToAddVz = (k1Vz + 2.0f*k2Vz + 2.0f*k3Vz + k4Vz)/6.0f;
			Vx[i] += ToAddVx;
			Vy[i] += ToAddVy;
			Vz[i] += ToAddVz;			
			PosX[i] = Storex + (k1x + 2.0f*k2x + 2.0f*k3x + k4x)/6.0f;
			PosY[i] = Storey + (k1y + 2.0f*k2y + 2.0f*k3y + k4y)/6.0f;
			PosZ[i] = Storez + (k1z + 2.0f*k2z + 2.0f*k3z + k4z)/6.0f;
		}
		return;
	}


	/**
	 * Returns GM/r² pointing from the particle toward the moon centre; dividing each component by
	 * dist normalises the direction. At 20 units, distSq is 400 and the magnitude is 0.00025/400 =
	 * 6.25e-7.
	 */
	public Vector3 calcAcceleration(int bodyIndex){
		Vector3 acc = new Vector3(0.0f, 0.0f, 0.0f);
		float GM = 0.00024999998f;		
		float DistX = moonCOMposition.x - PosX[bodyIndex];
		float DistY = moonCOMposition.y - PosY[bodyIndex];
		float DistZ = moonCOMposition.z - PosZ[bodyIndex];
		float distSq = DistX*DistX + DistY*DistY + DistZ*DistZ;
		// A particle exactly at the centre gets zero acceleration instead of a division by zero.
		if (distSq != 0.0f) {
			float dist = (float)Math.sqrt(distSq);
			float AccMag = GM/distSq;
			acc.x += AccMag*DistX/dist ;
			acc.y += AccMag*DistY/dist ;
			acc.z += AccMag*DistZ/dist ;
		}
		return acc;
	}


	public void checkCollision(){
		float moonRadiusSq = moonRadius * moonRadius;
		for (int i = 0; i < numParticles; i++){
			float DistX = moonCOMposition.x - PosX[i];
			float DistY = moonCOMposition.y - PosY[i];
			float DistZ = moonCOMposition.z - PosZ[i];
			float distSq = DistX*DistX + DistY*DistY + DistZ*DistZ;
			// A particle inside the moon loses all velocity and is pushed out along its radius to
			// the surface: with the moon at the origin and radius 20, a particle at (10,0,0) lands
			// at (20,0,0).
			if (distSq < (moonRadiusSq)) {
				float dist = (float)Math.sqrt(distSq);
				Vx[i] = 0.0f;
				Vy[i] = 0.0f;
				Vz[i] = 0.0f;
				PosX[i] = (PosX[i] - moonCOMposition.x)/dist*moonRadius + moonCOMposition.x;
				PosY[i] = (PosY[i] - moonCOMposition.y)/dist*moonRadius + moonCOMposition.y;
				PosZ[i] = (PosZ[i] - moonCOMposition.z)/dist*moonRadius + moonCOMposition.z;
			}
		}
		return;
	}
	
	
	public void startExplosion(Vector3 inExplosionPos) {
		explosionPosition.set(inExplosionPos);
		for (int i = 0; i<numParticles; i++){
			// Uniform z in [-1,1) with uniform phi gives a uniformly random direction, since
			// cos(asin z) is sqrt(1 - z²).
			float z = ((float)Math.random() * 2) - 1;
			float phi = 2 * MathUtils.PI * (float)Math.random();
			float theta = (float)Math.asin(z);
			float x = (float) (Math.cos(theta) * Math.cos(phi));
			float y = (float) (Math.cos(theta) * Math.sin(phi));
			Vector3 tempVec = new Vector3(x,y,z);
			// Sets speed 0.008; the same vector offsets the start position, so particles begin on
			// a sphere of radius 0.008 around the explosion point.
			tempVec.scl(0.008f);
			Vx[i] = tempVec.x;
			Vy[i] = tempVec.y;
			Vz[i] = tempVec.z;
			tempVec.add(explosionPosition);
			PosX[i] = tempVec.x;
			PosY[i] = tempVec.y;
			PosZ[i] = tempVec.z;
		}
		stage = Stage.EXPLODING;
		explosionStartTime = TimeUtils.millis();
	}
	
}
