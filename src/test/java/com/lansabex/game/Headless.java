/*
 * Test helpers that fill libGDX's global Gdx fields so the demo can be created, rendered and
 * inspected with no display. Each init call replaces every mock, so stubs made in one test do not
 * carry over to the next. startedDemo and loadedDemo bring a demo to the state the running program
 * reaches, and privateField reads fields that the tests cannot reach directly.
 */
package com.lansabex.game;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.mockito.Mockito;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.utils.GdxNativesLoader;

/** Sets libGDX up without a display or GPU: a GL20 stand-in, and mocks for graphics, input, audio and the application. */
final class Headless {
	static void init () {
		GdxNativesLoader.load();
		Gdx.files = new HeadlessFiles();
		final AtomicInteger handles = new AtomicInteger(1);
		// The GL mock answers by method name. Generate and create calls count up from 1, so no
		// object gets handle 0. Shader and program queries report success only for compile and
		// link status. Integer queries report 16, and every other call gets Mockito's defaults.
		Gdx.gl = Gdx.gl20 = mock(GL20.class, withSettings().stubOnly().defaultAnswer(invocation -> {
			String name = invocation.getMethod().getName();
			if ((name.startsWith("glGen") || name.startsWith("glCreate")) && invocation.getMethod().getReturnType() == int.class)
				return handles.getAndIncrement();
			if (name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) {
				int pname = invocation.getArgument(1);
				((IntBuffer)invocation.getArgument(2)).put(0, pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS ? 1 : 0);
				return null;
			}
			if (name.equals("glGetIntegerv")) {
				((IntBuffer)invocation.getArgument(1)).put(0, 16);
				return null;
			}
			return Mockito.RETURNS_DEFAULTS.answer(invocation);
		}));
		Gdx.graphics = mock(Graphics.class, withSettings().stubOnly());
		// A 1280 by 720 screen, matching the resize in startedDemo.
		when(Gdx.graphics.getWidth()).thenReturn(1280);
		when(Gdx.graphics.getHeight()).thenReturn(720);
		// Input is stub-only: tests stub readings with when, and unstubbed readings come back as 0
		// or false.
		Gdx.input = mock(Input.class, withSettings().stubOnly());
		// The application and audio mocks are full mocks, not stub-only, so tests can verify exit
		// and play calls on them.
		Gdx.app = mock(Application.class);
		Gdx.audio = mock(Audio.class);
		// Each newMusic and newSound call returns a fresh mock, so every sound can be verified on
		// its own.
		when(Gdx.audio.newMusic(any(FileHandle.class))).thenAnswer(invocation -> mock(Music.class));
		when(Gdx.audio.newSound(any(FileHandle.class))).thenAnswer(invocation -> mock(Sound.class));
	}

	/** create() and resize() as the program runs them. */
	static CardBoardDemo startedDemo () {
		init();
		CardBoardDemo demo = new CardBoardDemo();
		demo.create();
		demo.resize(1280, 720);
		return demo;
	}

	/** A started demo, rendered until the assets are in and the HUD exists. */
	static CardBoardDemo loadedDemo () {
		return finishLoading(startedDemo());
	}

	static CardBoardDemo finishLoading (CardBoardDemo demo) {
		// Gives up after 20 seconds, so a stuck load fails the test instead of hanging it; the
		// caller then finds hud still null.
		long deadline = System.currentTimeMillis() + 20000;
		while (demo.hud == null && System.currentTimeMillis() < deadline)
			demo.render();
		return demo;
	}

	static PerspectiveCamera camera (CardBoardDemo demo) {
		return (PerspectiveCamera)privateField(demo, "camera1");
	}

	static Object privateField (Object owner, String name) {
		try {
			// getDeclaredField looks only on the runtime class itself, so a field declared in a
			// superclass is not found and ends in an AssertionError.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
