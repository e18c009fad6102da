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
		Headless.init();
		CardBoardDemo demo = new CardBoardDemo();
		demo.create();
		demo.resize(1280, 720);
		demo.render();
		assertTrue(demo.screenMessage.toString().contains("Loading images..."));
		long deadline = System.currentTimeMillis() + 20000;
		while (demo.hud == null && System.currentTimeMillis() < deadline)
			demo.render();
		assertNotNull(demo.hud);
		assertNotNull(demo.earthInstance);
		assertNotNull(demo.moonInstance);
		assertNotNull(demo.aresInstance);
		assertNotNull(demo.astronautInstance);
		assertNotNull(demo.elasticTextInstance);
		demo.render();
		assertFalse(demo.screenMessage.toString().contains("Loading images..."));
		verify(demo.music1).setLooping(true);
		verify(demo.music1).play();
	}
}
