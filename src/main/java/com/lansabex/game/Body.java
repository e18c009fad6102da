package com.lansabex.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.TimeUtils;

public class Body {
	final String TAKEOFF_SOUND_NAME = "sounds/takeoff.ogg";
	public float latitude;
	public float longitude;
	public float EARTH_RADIUS;
	public float compassHeading;
	public Vector3 position;
	public Vector3 positionUnitvec; //unit vector pointing from the origin towards position
	public Matrix4 orientationAndPos;
	public Vector3 localXaxis;
	public Vector3 localYaxis;
	public Vector3 localZaxis;
	public Vector3 localNorth;
	Vector3 velocityVec;
	Sound takeoffSound;
	Stage stage;
	public enum Stage {
		NOT_READY, READY_ON_EARTH, COUNTDOWN, FLYING, SPLASHED_DOWN, BACK_AT_START
	};
	public long lastStageChangeTime;
	
	
	Body(float inLat, float inLong, float inEarthDist, float inCompassHeading) {
		latitude = inLat;
		longitude = inLong;
		EARTH_RADIUS = inEarthDist;
		compassHeading = inCompassHeading;
		position = new Vector3();
		positionUnitvec = new Vector3();
    orientationAndPos = new Matrix4();
    localXaxis = new Vector3();
    localYaxis = new Vector3();
    localZaxis = new Vector3();
    localNorth = new Vector3();
    velocityVec = new Vector3(0,0,0);
    setPosAndOrientationFromLatLongs();
		takeoffSound = Gdx.audio.newSound(Gdx.files.internal(TAKEOFF_SOUND_NAME));
		stage = Stage.NOT_READY;
		lastStageChangeTime = TimeUtils.millis();
	}
	
	public void dispose() {
		takeoffSound.dispose();
	}

	public void setLatitude(float inLatitude) {
		latitude = inLatitude;
		setPosAndOrientationFromLatLongs();
	}
	
	public void setLongitude(float inLongitude) {
		longitude = inLongitude;
		setPosAndOrientationFromLatLongs();
	}
	
	public void setCompassHeading(float inCompassHeading) {
		compassHeading = inCompassHeading;
		setPosAndOrientationFromLatLongs();
	}
	
	/**
	 * Shifts longitude only long enough to rebuild position and orientation, then restores it. The
	 * stored longitude stays the launch-site value while the pose shows the rotated site.
	 */
	public void rotateWithEarth(float inEarthRotationAmount) {
		longitude += inEarthRotationAmount;
		setPosAndOrientationFromLatLongs();
		longitude -= inEarthRotationAmount;
	}
	
	public void doPhysics(PerspectiveCamera inCamera) {
		if (stage == Stage.NOT_READY) {
			return;
		}

		// Leaves READY_ON_EARTH on the first call at least 1 ms after launchRocket, so the
		// countdown starts almost at once.
		if (stage == Stage.READY_ON_EARTH && (TimeUtils.millis()-lastStageChangeTime) > 0) {
			stage = Stage.COUNTDOWN;
			lastStageChangeTime = TimeUtils.millis();
		}
		
		//countdown for 10 seconds then go into flying mode
		if (stage == Stage.COUNTDOWN && (TimeUtils.millis()-lastStageChangeTime) > 10000) {
			stage = Stage.FLYING;
			lastStageChangeTime = TimeUtils.millis();
			velocityVec = new Vector3(positionUnitvec).scl(0.02f);  //initial flying speed
			if (takeoffSound != null) {
				// At a squared distance of 400 the volume is 0.5, and at 0 it is 1.
				float distSq = (new Vector3(inCamera.position)).sub(position).len2();
				//volume falls off with the squared distance to the camera
				float volume = 400.0f / (distSq + 400.0f);
				if (volume < 0) {
					volume = 0;
				}
				takeoffSound.play(volume);
			}
		}

		// Gravity acts along positionUnitvec, which is not updated in flight, so it always points
		// along the launch-site radius. Speed starts at 0.02 per step and loses 0.00001 per step,
		// so the rocket climbs for 2000 steps and drops back after about 4000.
		if (stage == Stage.FLYING) {
			//update the vectors that position the rocket etc
			position.add(velocityVec);
			//relocate the rocket relative to the origin
			orientationAndPos.setTranslation(position);
			
			//convert velocityVec to apply a constant downward acceleration
			velocityVec.sub(new Vector3(positionUnitvec).scl(0.00001f));  
			
			// Flight ends once the rocket is back inside the sphere. Squared lengths are compared
			// to avoid a square root.
			if (position.len2() < EARTH_RADIUS*EARTH_RADIUS) {
				stage = Stage.SPLASHED_DOWN;
				lastStageChangeTime = TimeUtils.millis();
				velocityVec = new Vector3(0,0,0);
			}
		}

		if (stage == Stage.SPLASHED_DOWN && (TimeUtils.millis()-lastStageChangeTime) > 15000) {
			stage = Stage.READY_ON_EARTH;
			lastStageChangeTime = TimeUtils.millis();
		}
	}
	
	public Boolean isAttachedToEarth() {
		if (stage == Stage.FLYING) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Lets launch this rocket!
	 */
	public void launchRocket() {
		// Only a rocket in NOT_READY can be launched, and calls in any other stage are ignored.
		// After splashdown it returns to READY_ON_EARTH and counts down again by itself.
		if (stage == Stage.NOT_READY) {
			stage = Stage.READY_ON_EARTH;
			lastStageChangeTime = TimeUtils.millis();
		}
	}
	
	/**
	 * Rotates the rocket into position according to lat and long, then applies the compass heading
	 */
	public void setPosAndOrientationFromLatLongs() {
		positionUnitvec = convertLatLongToVec3(latitude, longitude).nor();
		position = new Vector3(positionUnitvec).scl(EARTH_RADIUS);
		
		//define matrix to align rocket along north and pointing to sky
		orientationAndPos.setToRotation(new Vector3(0,1,0), longitude);
		orientationAndPos.rotate(new Vector3(1,0,0), -latitude);
		orientationAndPos.rotate(new Vector3(1,0,0), 90);
		orientationAndPos.rotate(new Vector3(0,1,0), -90);
		// Read before the heading rotation so localNorth does not depend on compassHeading.
		localNorth = new Vector3(orientationAndPos.val[0],orientationAndPos.val[1],orientationAndPos.val[2]).scl(-1);
		
		orientationAndPos.rotate(new Vector3(0,1,0), -compassHeading);
		orientationAndPos.setTranslation(position);
		
		positionUnitvec = new Vector3(position).nor();
		localZaxis = new Vector3(positionUnitvec);
		
		//localYaxis is pointing in the opposite direction to the rocket exhaust
		// but the matrix has the X axis along the rocket so we invert it
		localYaxis = new Vector3(orientationAndPos.val[0],orientationAndPos.val[1],orientationAndPos.val[2]).scl(-1);
		localXaxis = new Vector3(localYaxis).crs(localZaxis);
	}
	
	/**
	 * Latitude 0, longitude 0 maps to +Z, longitude 90 to +X, and latitude 90 to +Y. The result
	 * has length 1.
	 */
	public static Vector3 convertLatLongToVec3(float latitude, float longitude) {
		Vector3 latLongVec3D = new Vector3();
		
		float latRad = (float) (latitude * Math.PI / 180.0);
		float longRad =  (float) (longitude * Math.PI / 180.0);
		
		latLongVec3D.z = (float) (Math.cos(latRad) * Math.cos(longRad));
		latLongVec3D.x = (float) (Math.cos(latRad) * Math.sin(longRad));
		latLongVec3D.y = (float) Math.sin(latRad);
		
		return latLongVec3D;
	}
	
	public void setLatitudeAndLongitudeFrom3Vector(Vector3 inVec) {
		// Normalises the caller's vector in place. 57.2957... converts radians to degrees, and
		// atan2(x, z) inverts convertLatLongToVec3.
		inVec.nor();
		latitude = (float) (Math.asin(inVec.y)*57.29577951308232);
		longitude = (float) (Math.atan2(inVec.x, inVec.z)*57.29577951308232);
		setPosAndOrientationFromLatLongs();
	}
	
	public void test() {
		Vector3 latLongVec = convertLatLongToVec3(89.0f, 136.7f);
		setLatitudeAndLongitudeFrom3Vector(latLongVec);
	}

}
