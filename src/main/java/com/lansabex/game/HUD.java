package com.lansabex.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.TimeUtils;

public class HUD {
	public static final String TEXTURE_ATLAS_OBJECTS = "hudimages/hudPackedImages.pack";
	private Sprite aheadFastSprite;
	private Sprite aheadSlowSprite;
	private Sprite aheadSprite;
	private Sprite exitSprite;
	private Sprite stopSprite;
	private Sprite reverseSprite;
	float buttonScreenWidth;
	float buttonScreenHeight;
	float screenBotPad;
	final float ALPHA = 0.6f;
	/**
	 * Dwell time in milliseconds. It is both the minimum gap between HUD toggles and how long the
	 * crosshair must rest on a button to click it.
	 */
	final long LOOK_AT_ACTIVATE_TIME = 1000;
			
	Vector3 worldPosition;  //worldPosition is an absolute position in space w/out consideration of the camera look direction
	Vector3 screenPosition;  //screen positions are relative to the origin (0,0) at the lower left of the screen
	ShapeRenderer shapeRenderer;
	private TextureAtlas myAtlas;
	boolean isActive;
	private long lastActiveToggleTime;
	private long lastClickTimeMillis;
	public boolean aheadFastSpriteClicked;
	public boolean aheadSlowSpriteClicked;
	public boolean aheadSpriteClicked;
	public boolean stopSpriteClicked;
	public boolean reverseSpriteClicked;
	public boolean exitSpriteClicked;
	boolean anyBeingLookedAt;
	Sound clickSound;
	
	public HUD(Camera inCamera) {
		screenPosition = new Vector3(0,0,0);
		create(inCamera);
		shapeRenderer = new ShapeRenderer();
		isActive = false;
		lastClickTimeMillis = 0;
		aheadFastSpriteClicked = false;
		aheadSlowSpriteClicked = false;
		aheadSpriteClicked = false;
		stopSpriteClicked = false;
		reverseSpriteClicked = false;
		exitSpriteClicked = false;
		anyBeingLookedAt = false;
		clickSound = Gdx.audio.newSound(Gdx.files.internal("sounds/click.wav"));
	}

	private void setWorldPosition(Camera inCamera) {
		//set the position of the hud to be a fixed distance ahead of the camera
		//with a small upward and forward offset
		final float HEAD_ROOM = 0.0f; //tweak this value if it is off-screen
		float mulF = 800.0f;
		// Anchors the HUD 800 units along the view direction, then offsets it by 0.1 up and 0.1
		// along world Z.
		worldPosition = new Vector3(inCamera.direction).scl(mulF).add(inCamera.position).add(0, HEAD_ROOM+0.1f, 0.1f);
	}
	
	private void create(Camera inCamera) {
		setWorldPosition(inCamera);
		// Projects a copy so worldPosition keeps its world coordinates.
		screenPosition = inCamera.project(new Vector3(worldPosition));
        myAtlas = new TextureAtlas(Gdx.files.internal(TEXTURE_ATLAS_OBJECTS));
        aheadFastSprite = myAtlas.createSprite("reallyfastahead");
        aheadSlowSprite = myAtlas.createSprite("slowahead");
        aheadSprite = myAtlas.createSprite("ahead");
        stopSprite = myAtlas.createSprite("stop");
        exitSprite = myAtlas.createSprite("exitapp");
        reverseSprite = myAtlas.createSprite("reverse");
        
        buttonScreenWidth = aheadSlowSprite.getWidth()*1.5f;
        buttonScreenHeight = aheadSlowSprite.getHeight()*2;
        screenBotPad = buttonScreenHeight/4;

        aheadFastSprite.setSize(buttonScreenWidth, buttonScreenHeight);
        aheadSlowSprite.setSize(buttonScreenWidth, buttonScreenHeight);
        aheadSprite.setSize(buttonScreenWidth, buttonScreenHeight);
        stopSprite.setSize(buttonScreenWidth, buttonScreenHeight);
        reverseSprite.setSize(buttonScreenWidth, buttonScreenHeight);
        exitSprite.setSize(buttonScreenWidth, buttonScreenHeight);
        
        updateButtonScreenPositions(inCamera);
	}
	
	/**
	 * Projects the world position of the HUD onto the screen with the given camera
	 * and lays the buttons out in a row from there.
	 * @param inCamera
	 */
	private void updateButtonScreenPositions(Camera inCamera) {
		// update the screen positions of the buttons
		screenPosition = inCamera.project(screenPosition.set(worldPosition));
        // With a 100x40 sprite, buttons are 150x80, the pad is 20 and the step is 170. The row
        // starts 300 left of and 80 below the projected point and spans x-300 to x+550.
        screenPosition.add(-buttonScreenWidth*2,-buttonScreenHeight,0);
        Vector3 buttonPosScreen = new Vector3(screenPosition);
        reverseSprite.setPosition(buttonPosScreen.x, buttonPosScreen.y);
        float horizOffset = (buttonScreenWidth+screenBotPad)*1;
        buttonPosScreen.add(horizOffset,0,0);
        stopSprite.setPosition(buttonPosScreen.x, buttonPosScreen.y);
        buttonPosScreen.add(horizOffset,0,0);
        aheadSlowSprite.setPosition(buttonPosScreen.x, buttonPosScreen.y);
        buttonPosScreen.add(horizOffset,0,0);
        aheadSprite.setPosition(buttonPosScreen.x, buttonPosScreen.y);
        buttonPosScreen.add(horizOffset,0,0);
        aheadFastSprite.setPosition(buttonPosScreen.x, buttonPosScreen.y);
        buttonPosScreen.add(horizOffset,0,0);
        exitSprite.setPosition(buttonPosScreen.x, buttonPosScreen.y);
	}
	
	public void dispose() {
		clickSound.dispose();
		myAtlas.dispose();
		shapeRenderer.dispose();
	}
	
	/**
	 * Re-anchors the HUD in front of the current view and clears stale clicks only when it turns
	 * on. Repeated calls while active do nothing.
	 */
	public void makeActive(Camera inCamera) {	
		if (!isActive) {
			isActive = true;
			aheadFastSpriteClicked = false;
			aheadSlowSpriteClicked = false;
			aheadSpriteClicked = false;
			stopSpriteClicked = false;
			reverseSpriteClicked = false;
			exitSpriteClicked = false;
			lastClickTimeMillis = 0;
			setWorldPosition(inCamera);
			updateButtonScreenPositions(inCamera);
			lastActiveToggleTime = TimeUtils.millis();
		}
	}
	
	public void makeInActive() {
		if (isActive) {
			isActive = false;
			lastActiveToggleTime = TimeUtils.millis();
			lastClickTimeMillis = 0;
			aheadFastSpriteClicked = false;
			aheadSlowSpriteClicked = false;
			aheadSpriteClicked = false;
			stopSpriteClicked = false;
			reverseSpriteClicked = false;
			exitSpriteClicked = false;
		}
	}
	
	//toggles the hud on/off, but not faster than once per LOOK_AT_ACTIVATE_TIME
	public void toggleActive(Camera inCamera) {
		// Either direction needs more than LOOK_AT_ACTIVATE_TIME since the last toggle, so calling
		// this every frame toggles at most once per second.
		long timeSinceLastActivityToggle = TimeUtils.millis() - lastActiveToggleTime;
		if (!isActive) {
			if (timeSinceLastActivityToggle > LOOK_AT_ACTIVATE_TIME) {
				makeActive(inCamera);
			}
		} else {
			if (timeSinceLastActivityToggle > LOOK_AT_ACTIVATE_TIME) {
				makeInActive();
			}
		}
	}
	
	public void draw(SpriteBatch spriteBatch, Camera inCamera) {
		if (!isActive) {
			return;
		} else {
			// getWidth() returns an int, so the halving truncates: a 1081-pixel width gives 540.
			float screenCenterX = Gdx.graphics.getWidth()/2;
			float screenCenterY = Gdx.graphics.getHeight()/2;
			
			// Laid out again every frame so the buttons follow the camera's current projection of
			// the fixed world anchor.
			updateButtonScreenPositions(inCamera);
			
			spriteBatch.begin();
			
			anyBeingLookedAt = false;  //reset this flag every frame
			
	        //try to detect clicks here; a click stays set until makeActive or makeInActive clears it
	        aheadFastSpriteClicked |= drawSprite(aheadFastSprite, spriteBatch, screenCenterX, screenCenterY);
	        aheadSlowSpriteClicked |= drawSprite(aheadSlowSprite, spriteBatch, screenCenterX, screenCenterY);
	        aheadSpriteClicked |= drawSprite(aheadSprite, spriteBatch, screenCenterX, screenCenterY);
	        stopSpriteClicked |= drawSprite(stopSprite, spriteBatch, screenCenterX, screenCenterY);
	        reverseSpriteClicked |= drawSprite(reverseSprite, spriteBatch, screenCenterX, screenCenterY);
	        exitSpriteClicked |= drawSprite(exitSprite, spriteBatch, screenCenterX, screenCenterY);
	        
	        // The dwell timer is shared by all buttons and is cleared after a click and on a frame
	        // where none is under the crosshair.
	        if (!anyBeingLookedAt) {
				lastClickTimeMillis = 0;  //reset this if nothing being looked at
			}
	        
			spriteBatch.end();
			
			// Drawn after spriteBatch.end() so the two renderers are never active at once.
			drawCrossHairs();
			
		}
	}
	
	private void drawCrossHairs() {
		float screenCenterX = Gdx.graphics.getWidth()/2;
		float screenCenterY = Gdx.graphics.getHeight()/2;
		float x = 30;
		// Scales the vertical arm by the aspect ratio: at 1920x1080, y = 30*540/960 = 16.875.
		float y = x*screenCenterY/screenCenterX;
		shapeRenderer.setColor(0.2f,0.3f,0.3f,0.1f);
		if (anyBeingLookedAt) {
			shapeRenderer.setColor(1,0,0,0.1f);
		}
		shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
		shapeRenderer.circle(screenCenterX, screenCenterY, y*0.85f);
		shapeRenderer.line(screenCenterX-x, screenCenterY, screenCenterX-5, screenCenterY);
		shapeRenderer.line(screenCenterX+x, screenCenterY, screenCenterX+5, screenCenterY);
		shapeRenderer.line(screenCenterX, screenCenterY-y, screenCenterX, screenCenterY-5);
		shapeRenderer.line(screenCenterX, screenCenterY+y, screenCenterX, screenCenterY+5);
		shapeRenderer.end();
	}
	
	/**
	 * Returns true, once, after the crosshair has rested on the sprite for more than
	 * LOOK_AT_ACTIVATE_TIME; the dwell is then timed afresh. A lastClickTimeMillis of 0 means no
	 * dwell is being timed. The looked-at sprite is drawn opaque and the others at ALPHA.
	 */
	public boolean drawSprite(Sprite inSprite, SpriteBatch inSpriteBatch, float screenCenterX, float screenCenterY) {
		boolean ret = false;
		if (inSprite.getBoundingRectangle().contains(screenCenterX, screenCenterY)) {
			inSprite.draw(inSpriteBatch,1);
			anyBeingLookedAt = true;
			if (lastClickTimeMillis == 0) {
				lastClickTimeMillis = TimeUtils.millis();
			} else if ((TimeUtils.millis() - lastClickTimeMillis) > LOOK_AT_ACTIVATE_TIME) {
				ret = true;
				lastClickTimeMillis = 0;
				if  (clickSound != null) {
					clickSound.play(1);
				}
			}
		} else {
			inSprite.draw(inSpriteBatch,ALPHA);
		}
		return ret;
	}
}
