/*
 * Owns an EGL display, context and window surface on a wallpaper engine's surface holder, ties
 * them to a native renderer instance, and runs a self-rescheduling draw loop on a Handler at up to
 * 30 frames per second. CreateGLSurface must run first, since Draw and RecreateGLSurface use the
 * EGL objects and instance ID it sets. A failed native frame or a lost context rebuilds the
 * surface while keeping the instance ID. The initialized flag turns repeated setup or teardown
 * into no-ops.
 */
package alrevia.NDKGLLiveWallpaper;

import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class NutexEngine {
	private static final String TAG = "nutex";

	private WallpaperService.Engine engine;
	private EGL10 egl;
	private GL10 gl;
	private EGLDisplay display;
	private EGLSurface surface;
	private EGLConfig config;
	private EGLContext context;
	private int width;
	private int height;
	private boolean visible = false;
	/**
	 * Stays -1 until Initialize returns an ID.
	 */
	private int instanceID = -1;
	private final int FRAMES_PER_SECONDS = 30;
	private Boolean initalized = false;

	private String apkFileName;

	private Handler handler;

	private final Runnable drawRunnable = new Runnable() {
		public void run() {
			Draw();
		}
	};

	public NutexEngine(String _apkFileName,
			WallpaperService.Engine _engine) {
		apkFileName = _apkFileName;
		// Created on the constructing thread, so posted draws run on that thread's looper.
		handler = new Handler();
		engine = _engine;
	}

	public void RemoveCallbacks() {
		handler.removeCallbacks(drawRunnable);
	}

	private EGLConfig GetGLConfig() {
		EGLConfig resultConfig = null;
		// An attribute list holding only the terminator matches every config; the loop below does
		// the filtering.
		int[] configSpec = { EGL10.EGL_NONE };
		int[] numberConfigs = new int[1];

		// This first call passes no array and only counts the matches, which sizes the array for
		// the second call.
		egl.eglChooseConfig(display, configSpec, null, 0, numberConfigs);
		if (numberConfigs[0] <= 0)
			throw new IllegalArgumentException(
					"Could not get the configurations.");

		EGLConfig[] configs = new EGLConfig[numberConfigs[0]];

		egl.eglChooseConfig(display, configSpec, configs, configs.length,
				numberConfigs);

		for (EGLConfig config : configs) {
			int red = 0;
			int green = 0;
			int blue = 0;
			int depth = 0;

			int[] value = new int[1];

			if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE,
					value))
				red = value[0];

			if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_GREEN_SIZE,
					value))
				green = value[0];

			if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_BLUE_SIZE,
					value))
				blue = value[0];

			if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE,
					value))
				depth = value[0];

			// Keeps the first RGB565 config whose depth is 24 or 16, whichever comes first: for a
			// list of 565/16 then 565/24, the 16-bit one is chosen.
			if (resultConfig == null && red == 5 && green == 6 && blue == 5
					&& depth == 24)
				resultConfig = config;
			else if (resultConfig == null && red == 5 && green == 6 && blue == 5
					&& depth == 16)
				resultConfig = config;
		}

		return resultConfig;
	}

	public void CreateGLSurface(boolean reinitializeOnly) {
		if (!initalized) {
			try {
				egl = (EGL10) EGLContext.getEGL();
				display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
				int[] version = new int[2];
				egl.eglInitialize(display, version);
				EGLConfig config = GetGLConfig();
				context = egl.eglCreateContext(display, config,
						EGL10.EGL_NO_CONTEXT, null);
				surface = egl.eglCreateWindowSurface(display, config,
						engine.getSurfaceHolder(), null);
				// Made current before native setup so the native GL calls act on this context.
				egl.eglMakeCurrent(display, surface, surface, context);
				gl = (GL10) context.getGL();

				// A first creation obtains a new instance ID; rebuilds keep the existing ID and
				// ask the native side to reinitialize it.
				if (!reinitializeOnly)
					instanceID = NativeCode.Initialize(apkFileName);
				else
					NativeCode.Reinitialize(instanceID);
				
				Log.d(TAG, "Instance ID: " + instanceID);
				
				// Set only after every step succeeds; on an exception it stays false, so the next
				// call tries the whole setup again.
				initalized = true;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	public void DestroyGLSurface(boolean deinitialize) {
		if (initalized) {
			try {
				// Only a final teardown passes true; a rebuild passes false so the native instance
				// survives.
				if(deinitialize)
					NativeCode.Deinitialize(instanceID);
					
				// Unbinds the context before the surface and context it used are destroyed.
				egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE,
						EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface(display, surface);
				egl.eglDestroyContext(display, context);
				egl.eglTerminate(display);
				initalized = false;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	public void RecreateGLSurface(int _width, int _height) {
		// Zero or negative sizes keep the last stored size, which lets Draw rebuild with (0, 0)
		// and still resize to the earlier dimensions.
		if(_width > 0 && _height > 0)
		{
			width = _width;
			height = _height;
		}
		
		DestroyGLSurface(false);
		CreateGLSurface(true);
		NativeCode.Resize(instanceID, width, height);
	}
	
	private int timeSpentTotal = 0;
	private int framesRendered = 0;
	private long lastStatisticsOutputTimestamp = 0; 
	private int drawInfoCounter = 0;
	/**
	 * The first 10 frames after each show are logged, then roughly one frame per second.
	 */
	private int drawInfoCounterMax = 10;
	
	void Draw() {
		if (visible) {
			boolean log = false;
			
			if((System.currentTimeMillis() - lastStatisticsOutputTimestamp) >= 1000 || drawInfoCounter < drawInfoCounterMax)
			{
				log = true;
				Log.d(TAG, "Draw " +instanceID + " (" + drawInfoCounter + ")" );
				lastStatisticsOutputTimestamp = System.currentTimeMillis();
			}
			
			drawInfoCounter++;

			try {
				long timeSpent = 0;
				// Update other scene data and render:
				synchronized (this) {
					long timestampBefore = System.currentTimeMillis();
					boolean error = NativeCode.DrawFrame(instanceID);
					
					if(log)
						Log.i(TAG, "Error: " + error);
					
					// A true result is treated as an error and the surface is rebuilt instead of
					// swapped.
					if (error) 
					{
						RecreateGLSurface(0, 0);
					} 
					else 
					{
						egl.eglSwapBuffers(display, surface);
	
						if (egl.eglGetError() == EGL11.EGL_CONTEXT_LOST) 
						{
							// opengl context lost. needs to be initialized and
							// all preloaded stuff needs to be loaded too.
	
							RecreateGLSurface(0, 0);
						}
					}

					if(log)
						Log.i(TAG, "Done Swap");

					timeSpent = System.currentTimeMillis() - timestampBefore;
				}

				timeSpentTotal += timeSpent;
				framesRendered++;
				if(log)
					Log.i(TAG, "Timespent: " + timeSpent + " Average: " + (timeSpentTotal / framesRendered));

				// Reschedule the next redraw
				handler.removeCallbacks(drawRunnable);
				// 1000 / 30 gives 33 ms between frames; if a frame took 40 ms, the next is posted
				// after 1 ms.
				int timeout = 1000 / FRAMES_PER_SECONDS;// If drawing took longer
														// than one frame, redraw
														// almost immediately
				if (timeout < timeSpent)
					timeout = 1;

				// Visibility is checked again, so hiding during a frame ends the loop.
				if (visible)
					handler.postDelayed(drawRunnable, timeout);
			} catch (Exception e) {
				Log.e(TAG, "Exception: " + e.getMessage());
			}
		}
	}

	public int GetInstanceID() {
		return instanceID;
	}

	public void SetVisible(Boolean _visible) {
		visible = _visible;
		// Resetting the counter re-enables logging for the first 10 frames after each show.
		if(visible)
			drawInfoCounter = 0;
	}

	public Boolean GetVisible() {
		return visible;
	}
}
