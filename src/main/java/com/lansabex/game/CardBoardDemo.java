/*
 * Runs a side-by-side stereo 3D scene of the Earth, Moon, orbiting craft and tumbling boxes,
 * steered by the device's orientation sensors. create builds the camera, input chain, boxes, light
 * and audio, and queues the remaining textures and models; render polls them each frame until
 * finishLoadingAssets can build the Earth, Moon, rocket, astronaut, level-of-detail models and the
 * HUD. Each frame, render first lets hudChecks act on a shake or a HUD choice, then
 * updateOrientationFromHardware turns and moves camera1, pushes it out of solid bodies and
 * advances the scene's motion and one-shot sounds. The scene is then drawn twice through
 * renderScreenHalf, once per half of the screen, with camera1 shifted sideways for the second pass
 * and restored afterwards. screenMessage is rebuilt every frame, and all timed behaviour is
 * measured from simulationStartTime.
 */
package com.lansabex.game;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.utils.AnimationController;
import com.badlogic.gdx.graphics.g3d.utils.CameraInputController;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.TimeUtils;

/**
 * Serves both as the application lifecycle listener, whose render drives the whole frame, and as
 * the gesture listener behind the GestureDetector added in create; every gesture callback below
 * returns false, so none of them consumes an event.
 */
public class CardBoardDemo implements ApplicationListener, GestureDetector.GestureListener {
	private PerspectiveCamera camera1;
	final String EARTH_TEXTURE_FILE_NAME = "earthday.jpg";
	final String MOON_TEXTURE_FILE_NAME = "moon.jpg";
	final String ISS_MODEL_SMALL_FILE_NAME = "models/ISS_small.g3db";
	final String ISS_MODEL_LARGE_FILE_NAME = "models/ISS.g3db";
	final String ASTRONAUGHT_MODEL_LARGE_FILE_NAME = "models/astronaut_big.g3db";
	final String SHUTTLE_MODEL_SMALL_FILE_NAME = "models/shuttle_small.g3db";
	final String SHUTTLE_MODEL_LARGE_FILE_NAME = "models/shuttle.g3db";
	final String ARES_MODEL_FILE_NAME = "models/ares2.g3db";
	final String TEXT_MODEL_FILE_NAME = "models/testText.g3db";
	final String P67_MODEL_SMALL_FILE_NAME = "models/P67_small.g3db";
	final String P67_MODEL_LARGE_FILE_NAME = "models/P67_medium.g3db";
	final String MUSIC_FILE_NAME = "sounds/SO2001.ogg";
	final String MUSIC2_FILE_NAME = "sounds/Space_Oddity_audacity_small.ogg";
	final String ONE_SMALL_STEP_NAME = "sounds/smallStep.ogg";
	final String SHUTTEL_SOUND_NAME = "sounds/Houston_Discovery_2.ogg";
	final String P67_SOUND_NAME = "sounds/P67_short.ogg";
	final String FRIGHT_SOUND_NAME = "sounds/fright.ogg";
	final String USANTHEM_SOUND_NAME = "sounds/USanthem.ogg";
	final String YO_SOUND_NAME = "sounds/yo.ogg";
	final Vector3 MOON_LOCATION = new Vector3(40,0f,0f);
	/**
	 * Normalising (1,0,-1) and scaling by 25 puts the ISS about (17.68, 0, -17.68), 25 units from
	 * the Earth's centre at the origin.
	 */
	final Vector3 ISS_LOCATION = new Vector3(1f,0,-1f).nor().scl(25);
	final Vector3 SHUTTLE_LOCATION = new Vector3(0f,0f,13f);
	final Vector3 P67_LOCATION = new Vector3(-70f,0f,-20f);
	/**
	 * Used both as the direction of the directional light set in create and by drawSun to place a
	 * sun disc.
	 */
	final Vector3 SUN_POSITION = new Vector3(0f,200,-500f);
	final Vector3 ELASTIC_TEXT_POSITION = new Vector3(33f,35f,7.5f);
	/**
	 * These radii match the sphere sizes built in finishLoadingAssets: the Earth sphere is 20
	 * across and the Moon sphere 6 across.
	 */
	final int EARTH_RADIUS = 10;
	final int P67_RADIUS = 2;
	final int MOON_RADIUS = 3;
	/**
	 * Speeds are world units added along camera1.direction once per frame, so the actual speed
	 * rises and falls with the frame rate.
	 */
	final float AHEAD_FAST_SPEED = 0.2f;
	/**
	 * Not final because updateOrientationFromHardware raises it to 0.04 when the frame rate stays
	 * low.
	 */
	float AHEAD_SPEED = 0.02f;
	final float AHEAD_SLOW_SPEED = 0.005f;
	final float REVERSE_SPEED = -0.01f;
	/**
	 * World-unit sideways offset of the second-eye camera position used in render.
	 */
	final float BINOCULAR_DISTANCE = 0.5f;
	private Model box1;
	private Model box2;
	private Model box3;
	private Model box4;
	private Model box5;
	private Environment environment;
	/**
	 * Boxes 0 to 12 are added in create in a fixed order that updateOrientationFromHardware relies
	 * on when it spins each one by index; the rocket instance is appended later as index 13.
	 */
	private Array<ModelInstance> instances = new Array<ModelInstance>();
	private ModelBatch modelBatch;
	private BitmapFont font;
	private SpriteBatch spriteBatch;
	private CameraInputController camController;
	/**
	 * Cleared at the start of every render, appended to by the sensor and update code, and drawn
	 * by writeScreenMessage.
	 */
	StringBuilder screenMessage = new StringBuilder();
	Music music1;
	Music music2;
	Music oneSmallStepSound;
	Music USanthemSound;
	Music yoSound;
	Music frightSound;
	Music p67Sound;
	Sound shuttleSound;
	
	/**
	 * One-shot flags: each is set the first time the camera comes close enough to trigger its
	 * sound, so that sound never starts twice.
	 */
	private boolean music2HasBeenPlayed = false;
	private boolean smallStepHasBeenPlayed = false;
	private boolean shuttleHasBeenPlayed = false;
	private boolean p67HasBeenPlayed = false;
	private boolean frightHasBeenPlayed = false;
	ShapeRenderer shapeRendererUnprojected;
	ShapeRenderer shapeRenderer;
	/**
	 * Smoothed sensor values from the previous frame, used as the filter state by the three
	 * compass readers; after wrap handling they can leave the 0 to 360 range.
	 */
	float lastAzimuthInput;
	float lastPitchInput;
	float lastRollInput;
	private AssetManager assets;
	private AnimationController animationController;
	/**
	 * False until assets.update reports the queue finished and finishLoadingAssets has run.
	 */
	private boolean assetsLoaded;
	ModelInstance earthInstance;
	ModelInstance moonInstance;
	ModelInstance aresInstance;
	ModelInstance elasticTextInstance;
	ModelInstance astronautInstance;
	private MyGameModel issModel;
	private MyGameModel shuttleModel;
	private MyGameModel p67Model;
	ModelInstance galaxyInstance;
	BallsDemo2D ballsDemo2D;
	BallsDemo3D ballsDemo3D;
	SpaceBomb spaceBomb;
	/**
	 * Stays null until finishLoadingAssets runs, so HUD toggling and camera movement only begin
	 * once everything is loaded.
	 */
	HUD hud;
	float cameraSpeed;
	Body aresBody;
	/**
	 * Weight given to the newest sensor reading in the exponential smoothing; the previous
	 * smoothed value keeps the other 0.85.
	 */
	static final float ALPHA_SMOOTHING = 0.15f;
	/**
	 * Start of the run in milliseconds; the 10, 15, 20 and 25 second rules for fading text,
	 * launching the rocket and speed changes are measured from here.
	 */
	private long simulationStartTime;
	/**
	 * Earth spin angle in degrees, grown by 0.05 per frame and shared with the rocket body while
	 * it sits on the Earth.
	 */
	float earthRotationAmount = 0.0f;
	
	/**
	 * Model instance that also stores its model-space bounds centre, box size and a
	 * bounding-sphere radius for frustum tests.
	 */
	public static class MyModelInstance extends ModelInstance {
		public final Vector3 center = new Vector3();
		public final Vector3 dimensions = new Vector3();
		public final float radius;

		/**
		 * Shared scratch box: each constructor fills it and immediately copies the results into
		 * its own final fields.
		 */
		private final static BoundingBox bounds = new BoundingBox();

		public MyModelInstance (Model model,String rootNode, boolean mergeTransform) {
			super(model, rootNode, mergeTransform);

			calculateBoundingBox(bounds);
			bounds.getCenter(center);
			bounds.getDimensions(dimensions);
			// Half the box diagonal gives a sphere that encloses the whole box; for a 2 by 2 by 2
			// box the diagonal is about 3.46, so the radius is about 1.73.
			radius = dimensions.len() / 2f;
		}

	}

	/**
	 * Pairs a required high-detail instance with an optional low-detail one and picks between them
	 * by camera distance; it reads the enclosing class's assets, so it can only be built once
	 * loading is complete.
	 */
	public class MyGameModel {
		public MyModelInstance lowRezInstance;
		public MyModelInstance highRezInstance;
		Vector3 velocityVec;
		/**
		 * Camera distance in world units below which the high-detail instance is drawn.
		 */
		final float HIGH_REZ_DISTANCE;
		/**
		 * Holds the model's pose; callers rotate and move this matrix and draw copies it into both
		 * instances each time.
		 */
		public Matrix4 orientationAndPos; 
		
		public MyGameModel(String lowRezFileName, String highRezFileName, Vector3 initialPos, float inScale, float inHighRezDistance, boolean mergeTransform) {
			Model lowRezModel;
			Model highRezModel;
			HIGH_REZ_DISTANCE = inHighRezDistance;
			
			orientationAndPos = new Matrix4();
			orientationAndPos.setTranslation(initialPos);
			
			// The low-detail instance is optional; when it is absent, lowRezInstance stays null
			// and draw always uses the high-detail one.
			if (lowRezFileName != "") {
				lowRezModel = assets.get(lowRezFileName, Model.class);
				// Scales the first node of the loaded model before the instance is made, so the
				// instance copies the already scaled node.
				lowRezModel.nodes.get(0).scale.scl(inScale);
				lowRezModel.calculateTransforms();
				String rootNodeName = lowRezModel.nodes.first().id;
				lowRezInstance = new MyModelInstance(lowRezModel,rootNodeName,mergeTransform);
				lowRezInstance.transform.setToTranslation(initialPos);
			}
			
			highRezModel = assets.get(highRezFileName, Model.class);
		    highRezModel.nodes.get(0).scale.scl(inScale);
			String rootNodeName = highRezModel.nodes.first().id;
			highRezInstance = new MyModelInstance(highRezModel,rootNodeName,mergeTransform);
			highRezInstance.transform.setToTranslation(initialPos);
		}
		
		/**
		 * Syncs both instances to orientationAndPos, skips drawing when the bounding sphere is
		 * outside the camera frustum, and otherwise renders exactly one of the two instances.
		 */
		public void draw(ModelBatch modelBatch, PerspectiveCamera inCamera, Environment inEnvironment) {
			Vector3 position = new Vector3();

			highRezInstance.transform.set(orientationAndPos);
			if (lowRezInstance != null) {
				lowRezInstance.transform.set(orientationAndPos);
			}
			
			// The visibility test always uses the high-detail instance's bounds, even when the
			// low-detail one is drawn.
			if (isVisible(inCamera,highRezInstance)) {
				// Compares squared distances to avoid a square root: with HIGH_REZ_DISTANCE 15, a
				// camera 12 units away gives 144 < 225 and gets the high-detail ISS, while one 20
				// units away gives 400 and gets the low-detail one.
				if ((lowRezInstance == null) || (new Vector3(inCamera.position).sub(this.orientationAndPos.getTranslation(position)).len2() < HIGH_REZ_DISTANCE*HIGH_REZ_DISTANCE)) {
					if (highRezInstance != null) {
						modelBatch.render(highRezInstance, inEnvironment);
					}
				} else {
					if (lowRezInstance != null) {
						modelBatch.render(lowRezInstance, inEnvironment);
					}
				}
			}
		}
	}
	
	@Override
	public void create () {
		// Starts 40 units out on +z looking at the Earth at the origin; near and far of 0.1 and
		// 1000 cover the scene, including the box at z = -325.
		camera1 = new PerspectiveCamera(67, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		camera1.position.set(0f, 0f, 40f);
		camera1.lookAt(0,0,0);
		camera1.near = 0.1f;
		camera1.far = 1000f;
		// The camera controller is added first, so it sees input before the gesture detector.
		InputMultiplexer inputMulti = new InputMultiplexer();
		this.camController = new CameraInputController(camera1);
		inputMulti.addProcessor(this.camController);
		inputMulti.addProcessor(new GestureDetector(this));
		Gdx.input.setInputProcessor(inputMulti); 
		this.modelBatch = new ModelBatch();
		ModelBuilder modelBuilder = new ModelBuilder();
		// Five shared box models in three sizes and four colours; many instances below reuse each
		// model.
		box1 = modelBuilder.createBox(2f, 2f, 2f,new Material(ColorAttribute.createDiffuse(Color.BLUE)),VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal);
		box2 = modelBuilder.createBox(2f, 2f, 2f, new Material(ColorAttribute.createDiffuse(Color.RED)),VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal);
		box3 = modelBuilder.createBox(2f, 2f, 2f, new Material(ColorAttribute.createDiffuse(Color.GREEN)),VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal);
		box4 = modelBuilder.createBox(0.5f, 0.5f, 0.5f, new Material(ColorAttribute.createDiffuse(Color.RED)),VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal);
		box5 = modelBuilder.createBox(0.5f, 0.2f, 0.2f, new Material(ColorAttribute.createDiffuse(Color.YELLOW)),VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal);
		
		// The order of these thirteen adds fixes the indices that updateOrientationFromHardware
		// spins, and index 12 is the small yellow box it also orbits.
		instances.add(new ModelInstance(box1,10, 10, -25));
		instances.add(new ModelInstance(box1,10, 10, -35));
		instances.add(new ModelInstance(box1,15, 15, -25));
		instances.add(new ModelInstance(box1,20, 20, -30));
		instances.add(new ModelInstance(box2,-20, 20, -30));
		instances.add(new ModelInstance(box2,-15, 20, -22));
		instances.add(new ModelInstance(box3,17, 23, -27));
		instances.add(new ModelInstance(box3,16, 31, -31));
		instances.add(new ModelInstance(box3,17, 21, -325));
		instances.add(new ModelInstance(box3,13, 13, -23));
		instances.add(new ModelInstance(box4,10, 10, -27.2f));
		instances.add(new ModelInstance(box4,21, 21, -28));
		instances.add(new ModelInstance(box5,16, 15, -23));
		this.environment = new Environment();
		// Dim grey ambient light plus one half-strength directional light whose direction is
		// SUN_POSITION.
		this.environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.3f, 0.3f, 0.3f, 1.f));
		this.environment.add((new DirectionalLight()).set(0.5f, 0.5f, 0.5f, SUN_POSITION.x, SUN_POSITION.y, SUN_POSITION.z));
		
		// Loads are only queued here; render calls assets.update each frame so loading never
		// blocks a frame.
		assets = new AssetManager();
		
		assets.load(EARTH_TEXTURE_FILE_NAME, Texture.class);
		assets.load(MOON_TEXTURE_FILE_NAME, Texture.class);
		assets.load(ISS_MODEL_SMALL_FILE_NAME, Model.class);
		assets.load(ISS_MODEL_LARGE_FILE_NAME, Model.class);
		assets.load(ASTRONAUGHT_MODEL_LARGE_FILE_NAME, Model.class);
		assets.load(SHUTTLE_MODEL_SMALL_FILE_NAME, Model.class);
		assets.load(SHUTTLE_MODEL_LARGE_FILE_NAME, Model.class);
		assets.load(P67_MODEL_LARGE_FILE_NAME, Model.class);
		assets.load(P67_MODEL_SMALL_FILE_NAME, Model.class);
		assets.load(ARES_MODEL_FILE_NAME, Model.class);
		assets.load(TEXT_MODEL_FILE_NAME, Model.class);
		assetsLoaded = false;
		
		font = new BitmapFont();
		font.setColor(Color.WHITE);
		spriteBatch = new SpriteBatch();
		shapeRenderer = new ShapeRenderer();
		shapeRendererUnprojected = new ShapeRenderer();
		// Same +180 shift as getCompassHeading, so the first smoothed reading starts from a
		// matching baseline instead of tripping the wrap handling.
		lastAzimuthInput = Gdx.input.getAzimuth()+180f;
		lastPitchInput = Gdx.input.getPitch();
		lastRollInput = Gdx.input.getRoll();
		
		// Background music starts at once, very quietly and looping, before any asset has finished
		// loading.
		music1 = Gdx.audio.newMusic(Gdx.files.internal(MUSIC_FILE_NAME));
		music1.setVolume(0.01f);
		music1.play();
		music1.setLooping(true);
		// Prepared but not played; updateOrientationFromHardware starts it once when the camera
		// nears the ISS.
		music2 = Gdx.audio.newMusic(Gdx.files.internal(MUSIC2_FILE_NAME));
		music2.setVolume(0.04f);
		aresBody = new Body(28.4889f, -80.5778f, EARTH_RADIUS,0);
		cameraSpeed = AHEAD_SPEED;
		oneSmallStepSound = Gdx.audio.newMusic(Gdx.files.internal(ONE_SMALL_STEP_NAME));
		shuttleSound = Gdx.audio.newSound(Gdx.files.internal(SHUTTEL_SOUND_NAME));
		p67Sound = Gdx.audio.newMusic(Gdx.files.internal(P67_SOUND_NAME));
		frightSound = Gdx.audio.newMusic(Gdx.files.internal(FRIGHT_SOUND_NAME));
		USanthemSound = Gdx.audio.newMusic(Gdx.files.internal(USANTHEM_SOUND_NAME));
		yoSound = Gdx.audio.newMusic(Gdx.files.internal(YO_SOUND_NAME));
		// (int)(random * 3 + 1) gives 1, 2 or 3, so each ball demo gets between one and three
		// balls.
		ballsDemo2D = new BallsDemo2D(new Vector3(30,30,0),(int) ((Math.random()*3f)+1f));
		ballsDemo3D = new BallsDemo3D(new Vector3(30,40,10),(int) ((Math.random()*3f)+1f));
		// Places the bomb one unit above the Moon's top surface, at MOON_LOCATION plus (0, 4, 0).
		spaceBomb = new SpaceBomb(new Vector3(MOON_LOCATION).add(0f,MOON_RADIUS+1f,0f), MOON_LOCATION, MOON_RADIUS, 500);
		// Taken last, so setup time does not count toward the timed rules.
		simulationStartTime = TimeUtils.millis();
	}

	@Override
	public void dispose () {
		// Releases owned GPU and audio resources; the Earth and Moon models were built here with
		// ModelBuilder, while loaded models and textures are released by assets.dispose.
		modelBatch.dispose();
		box1.dispose();
		box2.dispose();
		box3.dispose();
		box4.dispose();
		box5.dispose();
		// These models exist only after finishLoadingAssets, hence the null checks.
		if (earthInstance != null) earthInstance.model.dispose();
		if (moonInstance != null) moonInstance.model.dispose();
		instances.clear();
		font.dispose();
		shapeRenderer.dispose();
		shapeRendererUnprojected.dispose();
		spriteBatch.dispose();
		assets.dispose();
		if (hud != null) hud.dispose();
		if (music1 != null) music1.dispose();
		if (music2 != null) music2.dispose();
		if (oneSmallStepSound != null) oneSmallStepSound.dispose();
		if (p67Sound != null) p67Sound.dispose();
		if (frightSound != null) frightSound.dispose();
		if (USanthemSound != null) USanthemSound.dispose();
		if (yoSound != null) yoSound.dispose();
		if (shuttleSound != null) shuttleSound.dispose();
		aresBody.dispose();
		ballsDemo2D.dispose();
		ballsDemo3D.dispose();
		spaceBomb.dispose();
	}

	@Override
	public void render () {
		// Frame order matters: the message is cleared first, then HUD input, sensor movement,
		// loading and animation run, and only then is the scene drawn.
		screenMessage.setLength(0);
		hudChecks();
		updateOrientationFromHardware();
		// Short-circuit evaluation makes finishLoadingAssets run exactly once, on the first frame
		// where assets.update reports the queue finished.
		if (!assetsLoaded && assets.update()) finishLoadingAssets();
		if (!assetsLoaded) screenMessage.append("\nLoading images...");
		// Runs before camera1.update so the animation step uses this frame's camera pose.
		handleAstronautAnimations();
		
		camera1.update();
		
		// One clear covers both halves, since the viewport does not limit glClear.
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		
		// Left eye
		Gdx.gl.glViewport(0, 0, Gdx.graphics.getWidth()/2, Gdx.graphics.getHeight());
		// The left half is drawn from camera1's own position.
		renderScreenHalf(camera1);

		// Right eye
		Gdx.gl.glViewport(Gdx.graphics.getWidth()/2, 0, Gdx.graphics.getWidth()/2, Gdx.graphics.getHeight()); 
		// up × direction, normalised, gives a unit vector across the view; scl then mutates right
		// itself, which is not needed afterwards.
		Vector3 right = (new Vector3(camera1.up).crs(camera1.direction)).nor(); 
		Vector3 oldPos = new Vector3(camera1.position);
		// Shifts the camera BINOCULAR_DISTANCE, 0.5 units, opposite that cross-product vector for
		// the second eye.
		camera1.position.add(right.scl(-BINOCULAR_DISTANCE));
		camera1.update();
		renderScreenHalf(camera1);
		// Restoring the position matters because the next frame's movement and collision code
		// starts from camera1.position.
		camera1.position.set(oldPos);
		camera1.update();
	}

	/**
	 * Draws the HUD and its hint text in screen space; it does nothing while hud is null.
	 */
	private void drawHud() {
		if(hud != null) {
            hud.draw(spriteBatch, camera1);  // Always draw the hud
            spriteBatch.begin();
            font.setColor(1.0f,1.0f,1.0f,1.0f);
            font.draw(spriteBatch, "HUD active (nod again to remove)", 0.4f*Gdx.graphics.getWidth(), Gdx.graphics.getHeight()*0.7f);
            spriteBatch.end();
		}
	}
	
	/**
	 * Renders one eye's view into the current viewport: either only the HUD, or the message text,
	 * models, shape demos and frame counter.
	 */
	public final void renderScreenHalf(final PerspectiveCamera inCamera) {
		// ShapeRenderer needs this eye's combined matrix before the ball and bomb demos draw with
		// it.
		shapeRenderer.setProjectionMatrix(inCamera.combined);

		// Render the sprite batch -> screen space stuff ***********************************************************************
        if(hud != null && hud.isActive) {
            // While the HUD is active the 3D world is not drawn at all for this eye.
            drawHud();
        } else {
    		writeScreenMessage();
    		
    		// Render the model batch -> world space stuff *************************************************************************
    		modelBatch.begin(inCamera); 
    		modelBatch.render(instances, environment);
    		if (astronautInstance != null) modelBatch.render(astronautInstance, environment);
    		if (issModel != null) {
    			// Level-of-detail and culling use camera1, which is the same object passed in as
    			// inCamera by render, so the right eye tests from the shifted position.
    			issModel.draw(modelBatch,camera1,environment);
    		}
    		if (shuttleModel != null) {
    			shuttleModel.draw(modelBatch,camera1,environment);
    		}
    		if (p67Model != null) {
    			p67Model.draw(modelBatch,camera1,environment);
    		}
    		if (earthInstance != null) modelBatch.render(earthInstance, environment);
    		if (moonInstance != null) modelBatch.render(moonInstance, environment);
    		if (elasticTextInstance != null) modelBatch.render(elasticTextInstance, environment);
    		if ((galaxyInstance != null) && ((TimeUtils.millis()-simulationStartTime) > 10000)) {
    		}
    		// The model batch must end before the ShapeRenderer-based demos begin their own
    		// drawing.
    		modelBatch.end();
    		
    		ballsDemo2D.render(shapeRenderer,inCamera);
    		ballsDemo3D.render(shapeRenderer, inCamera, environment);
    		spaceBomb.render(shapeRenderer, inCamera, environment);
    		drawFPS();
        } 
	}

	@Override
	public void resize (int width, int height) {
		// A new SpriteBatch takes its default projection from the current screen size, so
		// screen-space text and HUD match the new window.
		spriteBatch.dispose();
		spriteBatch = new SpriteBatch();
		// Integer division halves the width, e.g. 1921 gives 960, to match the two half-width
		// viewports set in render.
		camera1.viewportWidth = width/2;   //  Needed for two screen split screen.
		camera1.viewportHeight = height;
		camera1.update(true);
	}

	/**
	 * Builds every asset-dependent object once the queue is loaded; it must run before anything
	 * that reads assets.get, and hud is created last.
	 */
	private void finishLoadingAssets() {
		Texture texture = assets.get(EARTH_TEXTURE_FILE_NAME, Texture.class);
		Material material = new Material(TextureAttribute.createDiffuse(texture), ColorAttribute.createSpecular(1f, 1f, 1f, 0.5f), FloatAttribute.createShininess(0.5f));
		ModelBuilder modelBuilder = new ModelBuilder();
		// Diameter 20 gives radius 10, matching EARTH_RADIUS; 40 by 40 divisions keep the textured
		// sphere smooth.
		Model earthModel = modelBuilder.createSphere(20f, 20f, 20f, 40, 40, material, VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal | VertexAttributes.Usage.TextureCoordinates);
		earthInstance = new ModelInstance(earthModel);
		earthInstance.transform.setToTranslation(0f, 0f, 0f);
		// This initial 90 degree turn matches the earthRotationAmount + 90 used when the Earth
		// spins each frame.
		earthInstance.transform.rotate(0f, 1f, 0f, 90f);

		Texture textureMoon = assets.get(MOON_TEXTURE_FILE_NAME, Texture.class);
		Material materialMoon = new Material(TextureAttribute.createDiffuse(textureMoon), ColorAttribute.createSpecular(1f, 1f, 1f, 1f), FloatAttribute.createShininess(0.6f));
		ModelBuilder modelBuilder2 = new ModelBuilder();
		// Diameter 6 gives radius 3, matching MOON_RADIUS.
		Model moonModel = modelBuilder2.createSphere(6f, 6f, 6f, 40, 40, materialMoon, VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal | VertexAttributes.Usage.TextureCoordinates);
		moonInstance = new ModelInstance(moonModel);
		moonInstance.transform.setToTranslation(MOON_LOCATION);

		aresInstance = new ModelInstance(assets.get(ARES_MODEL_FILE_NAME, Model.class));
		aresInstance.nodes.get(0).scale.scl(0.5f);
		aresInstance.calculateTransforms();
		// The rocket pose comes from aresBody, and updateOrientationFromHardware copies it back
		// here every frame.
		aresInstance.transform.set(aresBody.orientationAndPos);
		instances.add(aresInstance);

		// The astronaut is scaled five times and floats 5.5 units along +z from the ISS position.
		astronautInstance = new ModelInstance(assets.get(ASTRONAUGHT_MODEL_LARGE_FILE_NAME, Model.class));
		astronautInstance.nodes.get(0).scale.scl(5f);
		astronautInstance.calculateTransforms();
		astronautInstance.transform.setToTranslation(new Vector3(ISS_LOCATION).add(0f, 0f, 5.5f));
		// Created here because the controller needs the instance; handleAstronautAnimations only
		// uses it after astronautInstance is non-null.
		animationController = new AnimationController(astronautInstance);

		// Arguments are low-detail file, high-detail file, start position, node scale and switch
		// distance: ISS scaled 25 switching at 15 units, shuttle at 20, P67 scaled 2 switching at
		// 50.
		issModel = new MyGameModel(ISS_MODEL_SMALL_FILE_NAME, ISS_MODEL_LARGE_FILE_NAME, new Vector3(ISS_LOCATION), 25f, 15f, false);
		shuttleModel = new MyGameModel(SHUTTLE_MODEL_SMALL_FILE_NAME, SHUTTLE_MODEL_LARGE_FILE_NAME, new Vector3(SHUTTLE_LOCATION), 1f, 20f, false);
		p67Model = new MyGameModel(P67_MODEL_SMALL_FILE_NAME, P67_MODEL_LARGE_FILE_NAME, new Vector3(P67_LOCATION), 2f, 50f, false);
		// Turns the shuttle -90 degrees about z and then 180 degrees about its local x to set its
		// starting attitude.
		shuttleModel.orientationAndPos.rotate(new Vector3(0f, 0f, 1f), -90f);
		shuttleModel.orientationAndPos.rotate(1f, 0f, 0f, 180f);

		elasticTextInstance = new ModelInstance(assets.get(TEXT_MODEL_FILE_NAME, Model.class));
		elasticTextInstance.nodes.get(0).scale.scl(5f);
		elasticTextInstance.calculateTransforms();
		elasticTextInstance.transform.setToTranslation(ELASTIC_TEXT_POSITION);
		elasticTextInstance.transform.rotate(0f, 1f, 0f, 90f);

		// Setting the flag before hud exists is safe here because nothing reads hud until the next
		// frame.
		assetsLoaded = true;
		hud = new HUD(camera1);
	}

	@Override
	public void pause () {
	}

	@Override
	public void resume () {
	}

	/**
	 * Touch and gesture callbacks do nothing and return false, leaving all handling to the camera
	 * controller and HUD.
	 */
	@Override
	public boolean touchDown (float x, float y, int pointer, int button) {
		return false;
	}

	@Override
	public boolean tap (float x, float y, int count, int button) {
		return false;
	}

	@Override
	public boolean longPress (float x, float y) {
		return false;
	}

	@Override
	public boolean fling (float velocityX, float velocityY, int button) {
		return false;
	}

	@Override
	public boolean pan (float x, float y, float deltaX, float deltaY) {
		return false;
	}

	@Override
	public boolean panStop (float x, float y, int pointer, int button) {
		return false;
	}

	@Override
	public boolean zoom (float initialDistance, float distance) {
		return false;
	}

	@Override
	public boolean pinch (Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
		return false;
	}

	@Override
	public void pinchStop () {
	}

	/**
	 * Point test: true only when the instance's origin is inside the frustum, ignoring its size.
	 */
	protected boolean isVisible2(final PerspectiveCamera cam, final ModelInstance instance) {
		Vector3 position = new Vector3();
		instance.transform.getTranslation(position);
		return cam.frustum.pointInFrustum(position);
	}

	/**
	 * Box test: the bounds centre is offset by the instance translation and tested with the stored
	 * bounding-box size.
	 */
	protected boolean isVisible1(final PerspectiveCamera cam, final MyModelInstance instance) {
		Vector3 position = new Vector3();
		instance.transform.getTranslation(position);
		position.add(instance.center);
		return cam.frustum.boundsInFrustum(position,instance.dimensions);
	}

	/**
	 * Sphere test used by MyGameModel.draw: the bounds centre offset by the translation, with the
	 * half-diagonal radius.
	 */
	protected boolean isVisible(final PerspectiveCamera cam, final MyModelInstance instance) {
		Vector3 position = new Vector3();
		instance.transform.getTranslation(position);
		position.add(instance.center);
		return cam.frustum.sphereInFrustum(position,instance.radius);
	}

	/**
	 * Sphere test around the instance origin with a radius chosen by the caller.
	 */
	protected boolean isVisible(final PerspectiveCamera cam, final ModelInstance instance, float inRadius) {
		Vector3 position = new Vector3();
		instance.transform.getTranslation(position);
		return cam.frustum.sphereInFrustum(position,inRadius);
	}

	/**
	 * Labels each entry of instances with its index at its projected screen position, at double
	 * font scale, and restores scale 1 afterwards.
	 */
	public final void showPositions(PerspectiveCamera inCamera) {
		Vector3 position = new Vector3();
		font.setColor(Color.WHITE);
		spriteBatch.begin();
		font.getData().setScale(2.0f);
		for (int i = 0; i < instances.size; i++) {
			ModelInstance instance = instances.get(i);
			instance.transform.getTranslation(position);
			Vector3 pos2d = new Vector3(position);
			// project turns the world position into window coordinates in place, which is why a
			// copy is projected.
			inCamera.project(pos2d);
			font.draw(spriteBatch, "" + i, pos2d.x, pos2d.y);
		}
		spriteBatch.end();
		font.getData().setScale(1.0f);
	}

	/**
	 * Draws the frame rate 100 pixels from the right edge, 30 pixels up.
	 */
	public void drawFPS () {
		spriteBatch.begin();
		font.draw(spriteBatch, "fps: " + Gdx.graphics.getFramesPerSecond(), Gdx.graphics.getWidth()-100, 30);
		spriteBatch.end();
	}

	/**
	 * Draws the frame's collected messages at double font size; after 10 seconds the text drops to
	 * alpha 0.1 so it fades out of view.
	 */
	public final void writeScreenMessage() {
		spriteBatch.begin();
		// The scale is not reset here, so drawFPS and later text in the frame also draw at scale
		// 2.
		font.getData().setScale(2.0f);
		if ((TimeUtils.millis()-simulationStartTime) > 10000) {
			font.setColor(1.0f,1.0f,1.0f,0.1f);
		} else {
			font.setColor(1.0f,1.0f,1.0f,1.0f);
		}
		font.draw(spriteBatch, screenMessage, 0.4f*Gdx.graphics.getWidth(), Gdx.graphics.getHeight()*0.8f);
		spriteBatch.end();
	}

	/**
	 * Reads shake and HUD choices before the camera moves, so a newly chosen speed applies in the
	 * same frame.
	 */
	private final void hudChecks() {
		float AccMagSq = getAccelerometerMagSq();
		if(hud != null) {
	    	// At rest the squared acceleration is about 96 (9.8 squared), so more than 200, about
	    	// 14.1 m/s², means a nod or tap strong enough to toggle the HUD.
	    	if(AccMagSq > 200) {
	    		hud.toggleActive(camera1);
	    	}
	    	// Each choice sets its speed and closes the HUD; if several flags are set, the last
	    	// one checked wins.
	    	if(hud.aheadSpriteClicked) {
	    		cameraSpeed = AHEAD_SPEED;
	    		hud.makeInActive();
	    	}
	    	if(hud.aheadSlowSpriteClicked) {
	    		cameraSpeed = AHEAD_SLOW_SPEED;
	    		hud.makeInActive();
	    	}
	    	if(hud.aheadFastSpriteClicked) {
	    		cameraSpeed = AHEAD_FAST_SPEED;
	    		hud.makeInActive();
	    	}
	    	if(hud.stopSpriteClicked) {
	    		cameraSpeed = 0.0f;
	    		hud.makeInActive();
	    	}
	    	if(hud.reverseSpriteClicked) {
	    		cameraSpeed = REVERSE_SPEED;
	    		hud.makeInActive();
	    	}
	    	if(hud.exitSpriteClicked) {
	    		Gdx.app.exit();
	    	}
        }
	}
	
	/**
	 * Returns a low-pass-filtered compass heading in degrees, or 0 with a screen note when the
	 * device has no compass.
	 */
	private float getCompassHeading() {
		float heading;
		if(Gdx.input.isPeripheralAvailable(Input.Peripheral.Compass)) {
    		float currentAzimuthInput = Gdx.input.getAzimuth()+180f;
    		// Example: last 355, current 5; the gap 350 exceeds 100, so last becomes -5, only 10
    		// away, and the result is 0.15*5 + 0.85*(-5) = -3.5. For last 100 and current 290 the
    		// shifted last is 460, still 170 away, so the filter restarts at 290.
    		if(Math.abs(lastAzimuthInput - currentAzimuthInput) > 100) {
    			if(lastAzimuthInput > currentAzimuthInput) {
    				lastAzimuthInput -= 360f;
    			} else {
    				lastAzimuthInput += 360f;
    			}
    			if(Math.abs(lastAzimuthInput - currentAzimuthInput) > 10f) {
    				lastAzimuthInput = currentAzimuthInput;   // Heal a 180 degree rotation input glitch.
    			}
    		}
    		// Exponential smoothing: 15 percent of the new reading plus 85 percent of the previous
    		// smoothed value, which becomes the next state.
    		heading = ALPHA_SMOOTHING*currentAzimuthInput + (1-ALPHA_SMOOTHING)*lastAzimuthInput;
    		lastAzimuthInput = heading;
		} else {
			// Also leaves the filter state untouched, so a compass that appears later starts from
			// the create baseline.
			screenMessage.append("\nNo compass available!");
			heading=0;
		}
		return heading;
	}
	
	/**
	 * Same wrap handling and smoothing as getCompassHeading, applied to the device pitch and kept
	 * in lastPitchInput.
	 */
	private float getPitchFromCompass() {
		float currentPitchInput;
		float pitch;
		currentPitchInput = Gdx.input.getPitch();
		if(Math.abs(lastPitchInput - currentPitchInput) > 100) {
			if(lastPitchInput > currentPitchInput) {
				lastPitchInput -= 360f;
			} else {
				lastPitchInput += 360f;
			}
			if(Math.abs(lastPitchInput - currentPitchInput) > 10f) {
				lastPitchInput = currentPitchInput;   // Heal a 180 degree rotation input glitch.
			}
		}
		pitch = ALPHA_SMOOTHING*currentPitchInput + (1-ALPHA_SMOOTHING)*lastPitchInput;
		lastPitchInput = pitch;
		return pitch;
	}
	
	/**
	 * Same wrap handling and smoothing again, applied to the device roll and kept in
	 * lastRollInput.
	 */
	private float getRollFromCompass() {
		float currentRollInput;
		float roll;
		currentRollInput = Gdx.input.getRoll();
		if(Math.abs(lastRollInput - currentRollInput) > 100) {
			if(lastRollInput > currentRollInput) {
				lastRollInput -= 360f;
			} else {
				lastRollInput += 360f;
			}
			if(Math.abs(lastRollInput - currentRollInput) > 10f) {
				lastRollInput = currentRollInput;   // Heal a 180 degree rotation input glitch.
			}
		}
		roll = ALPHA_SMOOTHING*currentRollInput + (1-ALPHA_SMOOTHING)*lastRollInput;
		lastRollInput = roll;
		return roll;
	}
	
	/**
	 * Tilt about the x axis in degrees from gravity; a device lying flat (y 0, z 9.8) gives 0.
	 */
	private float getPitchFromAccelerometer() {
	    float accelY = Gdx.input.getAccelerometerY();
	    float accelZ = Gdx.input.getAccelerometerZ();
	    return ((float) (-1.0f*Math.atan2(accelY, accelZ)*180/Math.PI));
	}
	
	/**
	 * Tilt toward x in degrees, measured against the combined y and z gravity components so it
	 * stays within -90 to 90.
	 */
	private float getRollFromAccelerometer() {
	    float accelX = Gdx.input.getAccelerometerX();
	    float accelY = Gdx.input.getAccelerometerY();
	    float accelZ = Gdx.input.getAccelerometerZ();
	    return (float) (-1.0f*Math.atan2(accelX, Math.sqrt(accelY*accelY + accelZ*accelZ))*180/Math.PI);
	}
	
	/**
	 * Unit direction from pitch and yaw in degrees: yaw 0 and pitch 0 give (0,0,1), yaw 90 gives
	 * (1,0,0), pitch 90 gives (0,1,0).
	 */
	public Vector3 convertYawPitchToVec3(float inPitch, float inYaw) {
		Vector3 outVec3D = new Vector3();
		float pitch = (float) (inPitch*Math.PI/180);
		float yaw = (float) (inYaw*Math.PI/180);
		outVec3D.z = (float) (Math.cos(pitch) * Math.cos(yaw));
		outVec3D.x = (float) (Math.cos(pitch) * Math.sin(yaw));
		outVec3D.y = (float) Math.sin(pitch);
		return outVec3D;
	}
	
	/**
	 * Squared length of the accelerometer vector, compared by hudChecks against 200 without taking
	 * a root.
	 */
	private float getAccelerometerMagSq() {
	    float accelX = Gdx.input.getAccelerometerX();
	    float accelY = Gdx.input.getAccelerometerY();
	    float accelZ = Gdx.input.getAccelerometerZ();
	    return accelX*accelX+accelY*accelY+accelZ*accelZ;
	}
	
	/**
	 * Same mapping as convertYawPitchToVec3: latitude lifts toward +y and longitude turns from +z
	 * toward +x, returning a unit vector.
	 */
	public Vector3 convertLatLongToVec3(float latitudeDeg, float longitudeDeg) {
		Vector3 latLongVec3D = new Vector3();
		float latitudeRad = (float) (latitudeDeg*Math.PI/180);
		float longitudeRad = (float) (longitudeDeg*Math.PI/180);
		latLongVec3D.z = (float) (Math.cos(latitudeRad) * Math.cos(longitudeRad));
		latLongVec3D.x = (float) (Math.cos(latitudeRad) * Math.sin(longitudeRad));
		latLongVec3D.y = (float) Math.sin(latitudeRad);
		return latLongVec3D;
	}

	/**
	 * Debug drawing with depth testing on: a column of points along y from -30 to 25 and one
	 * circle at (34, 40) in the x-y plane.
	 */
	private void drawTest() {
		Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
		shapeRenderer.setProjectionMatrix(camera1.combined);
		shapeRenderer.setColor(1.0f, 0f, 1f, 0.1f);
		shapeRenderer.begin(ShapeRenderer.ShapeType.Point);
		for(int i=-30;i<30;i+=5) {
			shapeRenderer.point(0f, i, 0f);
		}
		shapeRenderer.end();

		shapeRenderer.setColor(1.0f, 0f, 1f, 0.1f);
		shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
		shapeRenderer.setColor(0.2f, 0f, 0.2f, 0.1f);
		shapeRenderer.circle(34f, 40f, 3f, 40);
		shapeRenderer.end();
		Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
	}
	
	/**
	 * Draws a 30-degree grid on a 250-unit sphere; each grid point emits one segment to the next
	 * longitude and one to the next latitude.
	 */
	private void drawLatLongLines() {
		shapeRenderer.setColor(0.1f, 0.1f, 0.1f, 0.1f);
		shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
		int spacing = 30;
		float scale = 250;
		for(int lat=0;lat<360;lat+=spacing) {
			for(int lon=0;lon<360;lon+=spacing) {
				Vector3 pos = convertLatLongToVec3(lat, lon).scl(scale);
				Vector3 pos2 = convertLatLongToVec3(lat, lon+spacing).scl(scale);
				shapeRenderer.line(pos.x, pos.y, pos.z, pos2.x, pos2.y, pos2.z);
				pos2 = convertLatLongToVec3(lat+spacing, lon).scl(scale);
				shapeRenderer.line(pos.x, pos.y, pos.z, pos2.x, pos2.y, pos2.z);
			}
		}
		shapeRenderer.end();
	}
	
	/**
	 * Draws unit-length axis lines at the origin, then X, Y and Z labels projected from 10 units
	 * along each axis.
	 */
	private void drawWorldAxes() {
		shapeRenderer.setColor(0.6f, 0.6f, 0.6f, 0.1f);
		shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
		shapeRenderer.line(0, 0, 0, 1, 0, 0);
		shapeRenderer.line(0, 0, 0, 0, 1, 0);
		shapeRenderer.line(0, 0, 0, 0, 0, 1);
		shapeRenderer.end();
		
		spriteBatch.begin();
		Vector3 vec = new Vector3(1,0,0).scl(10.0f);
		camera1.project(vec);
		font.draw(spriteBatch,"X", vec.x,vec.y);
		vec = new Vector3(0,1,0).scl(10.0f);
		camera1.project(vec);
		font.draw(spriteBatch,"Y", vec.x,vec.y);
		vec = new Vector3(0,0,1).scl(10.0f);
		camera1.project(vec);
		font.draw(spriteBatch,"Z", vec.x,vec.y);
		spriteBatch.end();
	}
	
	/**
	 * Places the disc 150 units from the origin on the side opposite SUN_POSITION; circle draws in
	 * the x-y plane, so the z part is ignored.
	 */
	private void drawSun() {
		Vector3 vec = new Vector3(this.SUN_POSITION).nor().scl(-150.0f);
		shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		shapeRenderer.setColor(1f, 1f, 1f, 1f);
		shapeRenderer.circle(vec.x,vec.y,10f, 20);
		shapeRenderer.end();
	}
	
	/**
	 * Two decimals per component, e.g. "x: 1.00, y: 2.50, z: -3.00", with the decimal mark set by
	 * the default locale.
	 */
	private String getVecString2SF(Vector3 inVec) {
		return (String.format("x: %.2f", inVec.x)+String.format(", y: %.2f", inVec.y)+String.format(", z: %.2f", inVec.z));
	}
	
	/**
	 * Rotates v about axis w by theta degrees using the parallel part, cos times the perpendicular
	 * part, and sin times v × w; with v × w rather than w × v, a positive theta turns opposite to
	 * the right-hand rule.
	 */
	public Vector3 rotAboutAxis(Vector3 v, Vector3 w, float theta) {
		float angle = (float) (theta*Math.PI/180.0); // convert to radians
		// Normalises w in place, so callers pass a vector they do not need to keep unchanged.
		w.nor();
		Vector3 temp1 = new Vector3(w).scl(new Vector3(v).dot(w));
		Vector3 temp2 = new Vector3(v).sub(temp1).scl((float) Math.cos(angle));
		// crs overwrites v, so v's original value is no longer available after this line and
		// callers must not rely on it.
		Vector3 temp3 = v.crs(w).scl((float) Math.sin(angle));
		return temp1.add(temp2).add(temp3);
	}
	
	/**
	 * Draws the given instance's local axes as 5-unit red lines with labels, but only once the
	 * astronaut has been loaded.
	 */
	private void drawInstanceVectors(ModelInstance inInstance) {
		if (this.astronautInstance != null) {
			float axisLength = 5.0f;
			Vector3 instanceLoc = new Vector3();
			inInstance.transform.getTranslation(instanceLoc);
			// The first three columns of the transform are the instance's local x, y and z axes in
			// world space.
			Vector3 localX = new Vector3(inInstance.transform.val[Matrix4.M00],inInstance.transform.val[Matrix4.M10],inInstance.transform.val[Matrix4.M20]);
			Vector3 localY = new Vector3(inInstance.transform.val[Matrix4.M01],inInstance.transform.val[Matrix4.M11],inInstance.transform.val[Matrix4.M21]);
			Vector3 localZ = new Vector3(inInstance.transform.val[Matrix4.M02],inInstance.transform.val[Matrix4.M12],inInstance.transform.val[Matrix4.M22]);
			drawVec(instanceLoc, new Vector3(localX).nor().scl(axisLength).add(instanceLoc),"X");
			drawVec(instanceLoc, new Vector3(localY).nor().scl(axisLength).add(instanceLoc),"Y");
			drawVec(instanceLoc, new Vector3(localZ).nor().scl(axisLength).add(instanceLoc),"Z");
		}
	}
	
	/**
	 * Each call begins and ends its own line batch, using whatever colour and projection the
	 * ShapeRenderer already has.
	 */
	private void drawLine(float inPointX1, float inPointY1, float inPointZ1, float inPointX2, float inPointY2, float inPointZ2) {
		shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
		shapeRenderer.line(inPointX1, inPointY1, inPointZ1, inPointX2, inPointY2, inPointZ2);
		shapeRenderer.end();
	}

	private void drawLine(Vector3 inPoint1, Vector3 inPoint2) {
		drawLine(inPoint1.x, inPoint1.y, inPoint1.z, inPoint2.x, inPoint2.y, inPoint2.z);
	}

	/**
	 * Draws the vector as a red line, resets the colour to white, and labels its end point at its
	 * projected screen position.
	 */
	private void drawVec(float inPointX1, float inPointY1, float inPointZ1, float inPointX2, float inPointY2, float inPointZ2,String label) {
		Vector3 start = new Vector3(inPointX1, inPointY1, inPointZ1);
		Vector3 end = new Vector3(inPointX2, inPointY2, inPointZ2);
		shapeRenderer.setColor(1f,0f,0f,1f);
		drawLine(start, end);
		shapeRenderer.setColor(1f,1f,1f,1f);
		spriteBatch.begin();
		Vector3 vec2 = new Vector3(end);
		camera1.project(vec2);
		font.draw(spriteBatch,label, vec2.x,vec2.y);
		spriteBatch.end();
	}
	
	private void drawVec(Vector3 startVec, Vector3 endVec,String label) {
		drawVec(startVec.x, startVec.y, startVec.z, endVec.x, endVec.y, endVec.z,label);
	}
	
	/**
	 * True when the astronaut is within about 37 degrees of the view direction, since acos(0.8) is
	 * about 36.9 degrees.
	 */
	private boolean isCameraLookingAtAstronaut(Vector3 cameraDirection) {
		return ((astronautInstance != null) && (camera1.direction.dot(cameraDirection) > 0.8f));
	}
	
	/**
	 * Uses the transform columns as the astronaut's local axes: local z must point along the
	 * camera-to-astronaut direction within 60 degrees, local x must be nearly at right angles to
	 * it, and local y must point against it.
	 */
	private boolean isAstronautLookingAtCamera(Vector3 cameraDirection) {
		Vector3 localX = new Vector3(astronautInstance.transform.val[Matrix4.M00],astronautInstance.transform.val[Matrix4.M10],astronautInstance.transform.val[Matrix4.M20]);
		Vector3 localY = new Vector3(astronautInstance.transform.val[Matrix4.M01],astronautInstance.transform.val[Matrix4.M11],astronautInstance.transform.val[Matrix4.M21]);
		Vector3 localZ = new Vector3(astronautInstance.transform.val[Matrix4.M02],astronautInstance.transform.val[Matrix4.M12],astronautInstance.transform.val[Matrix4.M22]);
		float angleZ = localZ.dot(cameraDirection);
		float angleY = localY.dot(cameraDirection);
		float angleX = localX.dot(cameraDirection);
		return (angleZ > 0.5f) && (Math.abs(angleX) < 0.2f) && (angleY < 0f);
	}

	/**
	 * Plays the astronaut's animations and voices only while the camera is within 10 units and
	 * looking at it; the controller is only advanced in that state, so animation pauses otherwise.
	 */
	private void handleAstronautAnimations() {
		String animName;
		if ((astronautInstance != null)) {
			Vector3 cameraDirection;
			Vector3 astronautPosition = new Vector3();
			astronautInstance.transform.getTranslation(astronautPosition);
			// 100 is 10 squared, so nothing happens further than 10 units away.
			if ((new Vector3(camera1.position).sub(astronautPosition)).len2() > 100f) return;  // Don't play animation unless close enough.
			// Unit vector from the camera to the astronaut, shared by both looking tests.
			cameraDirection = new Vector3(astronautPosition).sub(camera1.position).nor();

			if (isCameraLookingAtAstronaut(cameraDirection)) {		
				// Requiring frightHasBeenPlayed guarantees animate has already been called, so
				// current is set before loopCount is read; loopCount 0 means the last one-shot
				// animation has finished.
				if ((frightHasBeenPlayed) && (animationController.current.loopCount == 0)) {
					if (isAstronautLookingAtCamera(cameraDirection)) {
						// Astronaut just wakes up, but do fun stuff
						if (Math.random() < 0.35) {
							animName = "salute";
						} else {
							animName = "wave";
						}
						if (animName.equals("salute") && (Math.random()>0.7)) {
							USanthemSound.setLooping(false);
							USanthemSound.setVolume(0.1f);
							USanthemSound.play();
						}
						if (animName.equals("wave") && (Math.random()>0.7)) {
							yoSound.setLooping(false);
							yoSound.setVolume(0.2f);
							yoSound.play();
						}
						// Plays the clip once at normal speed with no blend; allowSameAnimation
						// lets the same clip restart on a later pass.
						animationController.animate("Armature|"+animName, 1, 1.0f,null,0.0f);
						animationController.allowSameAnimation = true;
					}
				}

				// Randomise the animation being done.
				if ((frightHasBeenPlayed) && (animationController.current.loopCount == 0)) {
					// Only values 10, 20, 40 and 50 of 0 to 499 start a clip, so each idle frame
					// has a 4 in 500, 0.8 percent, chance.
					int choice = (int)(Math.random()*500);
					animName = "";
					switch (choice) {
					case 10:
						animName = "nod"; 
						break;
					case 20:
						animName = "swimming"; 
						break;
					case 40:
						animName = "floating"; 
						break;
					case 50:
						animName = "testy"; 
						break;
					}
					if (!animName.equals("")) {
						animationController.animate("Armature|"+animName, 1, 1.0f,null,0.0f);
						animationController.allowSameAnimation = true;
					}
				}

				if (!frightHasBeenPlayed) {
					Vector3 astronautposition = new Vector3();
					// The fright plays at most once, when the camera is within 6 units (36 is 6
					// squared) and the astronaut faces it as isAstronautLookingAtCamera defines.
					if (((new Vector3(camera1.position).sub(astronautInstance.transform.getTranslation(astronautposition))).len2() < 36f) && isAstronautLookingAtCamera(cameraDirection)) {
						frightHasBeenPlayed = true;
						frightSound.setLooping(false);
						frightSound.setVolume(1f);
						frightSound.play();
						animationController.animate("Armature|fright", 1, 1.0f,null,0.0f);
					}
				}
				// Call after all animate() calls.
				animationController.update(Gdx.graphics.getDeltaTime());
			}
		}
	}
	
	/**
	 * Runs once per frame: turns camera1 from smoothed sensor angles, moves it, pushes it out of
	 * bodies, steps every moving object, and queues status text and proximity sounds.
	 */
	private void updateOrientationFromHardware() {
		// The +90 offset lines up compass heading with the scene's world axes.
		float azimuth = getCompassHeading() + 90f;
		float pitch = getPitchFromCompass();
		float roll = getRollFromCompass();

		// Movement waits for hud, so the camera stays put while loading, and stops while the HUD
		// menu is showing.
		if ((hud != null) && !hud.isActive) {
			camera1.translate(new Vector3(camera1.direction).scl(cameraSpeed)); // Moved here so that it doesn't occur when menu has popped up.
		}
		
		// The camera direction and up are rebuilt from these Euler angles each frame, so the
		// camera controller cannot keep its own turn.
		Quaternion q = new Quaternion().setEulerAngles(-azimuth,pitch,roll);
		camera1.direction.set(q.transform(new Vector3(0f, -1f, 0f)));
        camera1.up.set(q.transform(new Vector3(-1f,0f,0f)));
		camera1.update();
        
		// Inside a 12-unit sphere (EARTH_RADIUS + 2, squared 144 with a tiny margin) the camera is
		// pushed straight out to radius 12.
		if (camera1.position.len2() < 144.00002f) { // Enforce not inside sphere.
			camera1.position.nor().scl(EARTH_RADIUS + 2);
		}
		// Keeps the camera 4.5 units from the Moon's centre by pushing it back along the line from
		// that centre.
		if (new Vector3(camera1.position).sub(MOON_LOCATION).len2() < (MOON_RADIUS+1.5f)*(MOON_RADIUS+1.5f)) { // Enforce not inside moon.
			camera1.position.set(new Vector3(camera1.position).sub(MOON_LOCATION).nor().scl(MOON_RADIUS+1.5f).add(MOON_LOCATION));
		}
		// Same push-out for P67 at 2.4 units.
		if (new Vector3(camera1.position).sub(P67_LOCATION).len2() < 2.4f*2.4f) { // Enforce not inside P67.
			camera1.position.set(new Vector3(camera1.position).sub(P67_LOCATION).nor().scl(2.4f).add(P67_LOCATION));
		}
		if (astronautInstance != null) {
			Vector3 astronautPosition = new Vector3();
			astronautInstance.transform.getTranslation(astronautPosition);
			// Same push-out around the astronaut at 3 units.
			if ((new Vector3(camera1.position).sub(astronautPosition)).len2() < 3f*3f) { // Enforce not inside astronaut.
				camera1.position.set(new Vector3(camera1.position).sub(astronautPosition).nor().scl(3.0f).add(astronautPosition));
			}
		}
		if (aresInstance != null) {
			final float CLOSEST_DIST = 1.5f; 
			Vector3 aresPositionBottom = new Vector3();
			aresInstance.transform.getTranslation(aresPositionBottom);
			// Capsule test: within 7 units of the rocket base, the camera is kept 1.5 units from a
			// 5-unit segment running outward from the Earth's centre through the base.
			if ((new Vector3(camera1.position).sub(aresPositionBottom)).len2() < 7f*7f) { // Enforce not inside rocket.
				// Normalising the base position gives the outward direction from the Earth's
				// centre, so the top point is 5 units further out.
				Vector3 aresPositionTop = new Vector3(aresPositionBottom).nor().scl(5f).add(aresPositionBottom);
				if (lineSegPointDist(aresPositionBottom,aresPositionTop,camera1.position) < CLOSEST_DIST) {
					Vector3 collisionPointOnSegment = ProjectPointOnLineSegment(aresPositionBottom,aresPositionTop,camera1.position);
					Vector3 collisionResponsePosition = new Vector3(camera1.position).sub(collisionPointOnSegment).nor().scl(CLOSEST_DIST).add(collisionPointOnSegment);
					camera1.position.set(collisionResponsePosition);
				}
			}
		}
		if (earthInstance != null) {
			// 0.05 degrees per frame; setToRotation resets the whole transform, which works
			// because the Earth sits at the origin.
			earthRotationAmount += 0.05f;
			earthInstance.transform.setToRotation(0f, 1f, 0f, earthRotationAmount+90);
			// While the rocket is attached it follows the Earth's spin before its own physics step
			// below.
			if (aresBody.isAttachedToEarth()) {
				aresBody.rotateWithEarth(earthRotationAmount);
				aresInstance.transform.set(aresBody.orientationAndPos);
			}
		}
		if ((shuttleModel != null)) {
			Vector3 shuttleTranslation = new Vector3();
			// Matrix4.rotate multiplies on the right, so this spin is about the shuttle's own x
			// axis; the orbit below then moves only its position about the world y axis.
			shuttleModel.orientationAndPos.rotate(1f,0f,0f, -0.09f); // Spins around own x-axis.
			shuttleModel.orientationAndPos.getTranslation(shuttleTranslation);
			// rotAboutAxis turns opposite to the right-hand rule, so -0.09 here is a right-handed
			// 0.09 degree step per frame.
			shuttleTranslation = rotAboutAxis(shuttleTranslation, new Vector3(0f,1f,0f), -0.09f);  // Orbits around yaxis.
			shuttleModel.orientationAndPos.setTranslation(shuttleTranslation);
		}
		// From 15 seconds on launchRocket is called every frame.
		if (TimeUtils.millis()-simulationStartTime > 15000) {
			aresBody.launchRocket();
		}
		// The rocket body steps its physics each frame and its pose is copied into the drawn
		// instance.
		if (aresInstance != null) {
			aresBody.doPhysics(camera1);
			aresInstance.transform.set(aresBody.orientationAndPos);
		}
		// Each box spins in place about a local axis, because rotate keeps the translation; the
		// fixed indices depend on the add order in create.
		instances.get(0).transform.rotate(0f,0f,1f,0.1f);
		instances.get(1).transform.rotate(1f,0f,0f,0.2f);
		instances.get(2).transform.rotate(1f,0f,0f,0.3f);
		instances.get(3).transform.rotate(0f,1f,0f,0.4f);
		instances.get(4).transform.rotate(1f,0f,0f,0.5f);
		instances.get(5).transform.rotate(0f,0f,1f,0.5f);
		instances.get(6).transform.rotate(1f,0f,1f,0.1f);
		instances.get(7).transform.rotate(0f,1f,1f,0.2f);
		instances.get(8).transform.rotate(0f,0f,1f,0.3f);
		instances.get(9).transform.rotate(1f,0f,1f,0.4f);
		instances.get(10).transform.rotate(0f,0f,1f,0.5f);
		instances.get(11).transform.rotate(0f,1f,0f,0.2f);
		// Box 12 tumbles 3 degrees per frame about its local x axis before its orbit step.
		instances.get(12).transform.rotate(new Vector3(1f,0f,0f).nor(), 3.0f);
		
		Vector3 translation = new Vector3();
		instances.get(12).transform.getTranslation(translation);
		// Moving to the orbit centre (15,15,-25), rotating, and moving back orbits the box around
		// that point; it starts at offset (1,0,2) and turns 0.25 degrees per frame.
		translation.sub(15,15,-25);
		translation = rotAboutAxis(translation, new Vector3(0f,1f,0f), 0.25f);
		translation.add(15,15,-25);
		instances.get(12).transform.setTranslation(translation);
		if (astronautInstance != null) {
			astronautInstance.transform.rotate(new Vector3(0.1f,0.51f,0.1f).nor(), 0.2f);
		}
		if (p67Model != null) {
			p67Model.orientationAndPos.rotate(new Vector3(0.1f,0.51f,0.1f).nor(), 0.2f);
		}
		
		// The instructions show only for the first 15 seconds.
		if ((TimeUtils.millis()-simulationStartTime) < 15000) {
			screenMessage.append("\nNod head or tap device to toggle HUD. \nCenter HUD choice for 1 sec to select it.");
		}
		if (elasticTextInstance != null) {
			elasticTextInstance.transform.rotate(1.0f,0f,0f,0.5f);
		}
		// Exact float comparisons work because cameraSpeed is only ever assigned these same
		// constants, or 0.04 together with AHEAD_SPEED.
		if (cameraSpeed == AHEAD_FAST_SPEED) {
			screenMessage.append("\nAhead fast");
		}
		if (cameraSpeed == AHEAD_SLOW_SPEED) {
			screenMessage.append("\nAhead slow");
		}
		if (cameraSpeed == AHEAD_SPEED) {
			screenMessage.append("\nFull speed ahead");
		}
		if (cameraSpeed == 0.0f) {
			screenMessage.append("\nStopped");
		}
		if (cameraSpeed == REVERSE_SPEED) {
			screenMessage.append("\nReversing");
		}
		float fps = Gdx.graphics.getFramesPerSecond();
		// After 20 seconds below 30 frames per second, the normal ahead speed doubles from 0.02 to
		// 0.04 units per frame.
		if ((TimeUtils.timeSinceMillis(simulationStartTime) > 20000) && (fps < 30f)) {
			// cameraSpeed holds a copy, so it is raised too if "ahead" is the current speed.
			if (cameraSpeed == AHEAD_SPEED) cameraSpeed = 0.04f;
			AHEAD_SPEED = 0.04f;
		}
		if ((TimeUtils.timeSinceMillis(simulationStartTime) > 20000) && (fps < 15f) && (instances.size == 19)) {
			instances.pop();
			galaxyInstance = null;
		}
		if ((TimeUtils.timeSinceMillis(simulationStartTime) > 25000) && (fps < 15f) && (instances.size == 18)) {
			instances.pop();
		}
		// Sounds
		if (!music2HasBeenPlayed && ((new Vector3(camera1.position).sub(ISS_LOCATION)).len2() < 8f*8f)) { // within 8 metres
			// The flag is set before playing, so the track starts once even if the camera stays
			// within range.
			music2HasBeenPlayed = true;
			music2.play();
			music2.setLooping(false);
		}
		// Compares squared distances to the Moon's centre, so the trigger is 6 units from the
		// centre, 3 units above its surface.
		if (!smallStepHasBeenPlayed && ((new Vector3(camera1.position).sub(MOON_LOCATION)).len2() < 6f*6f)) { // within 6 metres
			smallStepHasBeenPlayed = true;
			oneSmallStepSound.setLooping(false);
			oneSmallStepSound.setVolume(0.3f);
			oneSmallStepSound.play();
		}
		if (shuttleModel != null) {
			Vector3 shuttleLoc = new Vector3();
			shuttleModel.orientationAndPos.getTranslation(shuttleLoc);
			// The shuttle check uses its current orbiting position, read from orientationAndPos
			// each frame.
			if (!shuttleHasBeenPlayed && ((new Vector3(camera1.position).sub(shuttleLoc)).len2() < 5f*5f)) { // within 5 metres
				shuttleHasBeenPlayed = true;
				shuttleSound.play(0.4f);
			}
		}
		if (p67Model != null) {
			Vector3 p67Loc = new Vector3();
			p67Model.orientationAndPos.getTranslation(p67Loc);
			if (!p67HasBeenPlayed && ((new Vector3(camera1.position).sub(p67Loc)).len2() < 5f*5f)) { // within 5 metres
				p67HasBeenPlayed = true;
				p67Sound.setLooping(false);
				p67Sound.setVolume(0.4f);
				p67Sound.play();
			}
		}
	}
	
	/**
	 * Projects point onto the infinite line through linePoint along lineVec; lineVec must be
	 * unit-length, because t is used directly as the distance along it.
	 */
	public static Vector3 ProjectPointOnLine(Vector3 linePoint, Vector3 lineVec, Vector3 point) {
		Vector3 linePointToPoint = new Vector3(point).sub(linePoint);
		float t = linePointToPoint.dot(lineVec);
		return (new Vector3(linePoint)).add((new Vector3(lineVec)).scl(t));
	}

	/**
	 * Expects a point already on the line: returns 1 when it lies at or behind linePoint1, 0 when
	 * it lies within the segment, and 2 when it lies beyond linePoint2.
	 */
	public static int PointOnWhichSideOfLineSegment(Vector3 linePoint1,
			Vector3 linePoint2, Vector3 point) {
		Vector3 lineVec = new Vector3(linePoint2).sub(linePoint1);
		Vector3 pointVec = new Vector3(point).sub(linePoint1);

		if (pointVec.dot(lineVec) > 0) {
			if (pointVec.len2() <= lineVec.len2()) {
				return 0;
			} else {
				return 2;
			}
		}
		return 1;
	}

	/**
	 * Returns the closest point of the segment to point: the projection if it falls inside,
	 * otherwise the nearer end point.
	 */
	public static Vector3 ProjectPointOnLineSegment(Vector3 linePoint1,
			Vector3 linePoint2, Vector3 point) {
		Vector3 vector = new Vector3(linePoint2).sub(linePoint1);
		// The direction is normalised here, as ProjectPointOnLine requires.
		Vector3 projectedPoint = ProjectPointOnLine(linePoint1, vector.nor(), point);
		int side = PointOnWhichSideOfLineSegment(linePoint1, linePoint2,
				projectedPoint);
		// The ends are returned as the caller's own objects rather than copies, so callers must
		// not modify the result.
		if (side == 0) {
			return projectedPoint;
		}
		if (side == 1) {
			return linePoint1;
		}
		if (side == 2) {
			return linePoint2;
		}
		return Vector3.Zero;
	}

	// Calculate the distance between
	// point and the segment linePoint1 --> linePoint2.
	private float lineSegPointDist(Vector3 linePoint1, Vector3 linePoint2,
			Vector3 point) {
		// The result is the distance from point to the nearest point of the segment, found by
		// clamping the projection fraction t to 0..1.
		Vector3 line_vec = new Vector3(linePoint2).sub(linePoint1);
		Vector3 pnt_vec = new Vector3(point).sub(linePoint1);
		float line_len = line_vec.len();
		Vector3 line_unitvec = new Vector3(line_vec).nor();
		Vector3 P_vec_scaled = new Vector3(pnt_vec).scl(1 / line_len);
		// Example: segment (0,0,0) to (0,5,0) and point (1,7,0) give t 1.4, clamped to 1, nearest
		// (0,5,0), and distance √5 ≈ 2.24.
		float t = line_unitvec.dot(P_vec_scaled);
		if (t < 0) {
			t = 0;
		} else if (t > 1) {
			t = 1;
		}
		Vector3 nearest = new Vector3(line_vec).scl(t);
		float dist = nearest.dst(pnt_vec);
		nearest.add(linePoint1);

		return dist;
	}

	/**
	 * Returns the perpendicular distance to the infinite line through both points as |line ×
	 * (point − linePoint1)| / |line|; e.g. line (0,0,0)-(2,0,0) and point (1,3,0) give 6 / 2 = 3.
	 */
	private float linePointDist(Vector3 linePoint1, Vector3 linePoint2, Vector3 point, boolean isSegment) {
		Vector3 line = new Vector3(linePoint2).sub(linePoint1);
		Vector3 perp = new Vector3(point).sub(linePoint1);
		Vector3 cross = new Vector3(line).crs(perp); 
		return cross.len()/(line.len());
	}
}
