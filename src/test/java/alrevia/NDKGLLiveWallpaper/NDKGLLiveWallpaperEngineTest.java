/*
 * Drives the engine through the lifecycle calls a wallpaper host makes, then checks what reaches
 * the renderer, EGL, the sensor manager and the main looper. Renderer calls are recorded by
 * ShadowNativeCode, whose static instances map and log lines the tests inspect. EGL state is read
 * through an EGL10 object. Each test starts from a freshly created engine with its sensors
 * registered, and most begin drawing through startDrawing. Frames advance only when a test idles
 * the main looper, so elapsed time here is simulated.
 */
package alrevia.NDKGLLiveWallpaper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLSurface;
import nutex_android.ShadowNativeCode;
import nutex_android.ShadowNativeCode.Instance;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The engine as the wallpaper host drives it, with the stand-ins for the renderer and EGL. */
@RunWith(RobolectricTestRunner.class)
public class NDKGLLiveWallpaperEngineTest {
    private static final int HIGH = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;

    /**
     * Read for the current draw surface; loseContext is not part of EGL10, so it is reached
     * reflectively.
     */
    private final EGL10 egl = (EGL10) EGLContext.getEGL();
    private NDKGLLiveWallpaperService service;
    private NDKGLLiveWallpaperService.NDKGLLiveWallpaperEngine engine;
    private SurfaceHolder holder;

    @Before
    public void createEngine() {
        // The map is static and outlives a test, so it is emptied first; otherwise instance()
        // would count instances left over from earlier tests.
        ShadowNativeCode.instances.clear();
        service = LiveWallpaperHost.bindService();
        engine = (NDKGLLiveWallpaperService.NDKGLLiveWallpaperEngine) service.onCreateEngine();
        holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
    }

    /**
     * Follows the host's order of calls: surface created, then sized, then made visible. It
     * returns the single renderer instance that order produced.
     */
    private Instance startDrawing() {
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGB_565, LiveWallpaperHost.WIDTH, LiveWallpaperHost.HEIGHT);
        engine.onVisibilityChanged(true);
        return instance();
    }

    /**
     * Fails unless exactly one live instance exists, so every caller also checks that no extra
     * Initialize happened.
     */
    private static Instance instance() {
        assertEquals(1, ShadowNativeCode.instances.size());
        return ShadowNativeCode.instances.values().iterator().next();
    }

    private static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Collects the messages logged under the tag that start with the prefix; a test counts these
     * to know how often a call was made.
     */
    private static List<String> log(String tag, String prefix) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg)
                .filter(message -> message.startsWith(prefix)).collect(Collectors.toList());
    }

    /**
     * The engine looks up its own package to find the assets, so removing that package makes
     * engine creation throw this exact message.
     */
    @Test
    public void withoutThePackageEngineCreationAborts() {
        shadowOf(service.getPackageManager()).removePackage("alrevia.NDKGLLiveWallpaper");
        RuntimeException aborted = assertThrows(RuntimeException.class, service::onCreateEngine);
        assertEquals("Unable to locate assets, aborting...", aborted.getMessage());
    }

    @Test
    public void createRegistersTheSensorsAndDestroyUnregistersThemAndCancelsTheFrame() {
        SensorManager sensors = LiveWallpaperHost.sensorManager(service);
        for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION })
            assertTrue(shadowOf(sensors).hasListener(engine, sensors.getDefaultSensor(type)));
        startDrawing();

        engine.onDestroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        // Duration.ZERO here means nothing is left queued on the main looper, so no further frame
        // will run.
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void surfaceCreatedInitializesOneInstanceWithTheApkPath() throws Exception {
        engine.onSurfaceCreated(holder);
        String apkPath = service.getPackageManager().getApplicationInfo("alrevia.NDKGLLiveWallpaper", 0).sourceDir;
        assertEquals(apkPath, instance().apkFileName);
        // A draw surface has become current as soon as the surface exists, before any size or
        // visibility change.
        assertNotEquals(EGL10.EGL_NO_SURFACE, egl.eglGetCurrentSurface(EGL10.EGL_DRAW));
    }

    @Test
    public void sizeChangeReinitializesTheSameInstanceAndResizesIt() {
        engine.onSurfaceCreated(holder);
        engine.onVisibilityChanged(true);
        Instance instance = instance();
        int frames = instance.frames;

        engine.onSurfaceChanged(holder, PixelFormat.RGB_565, 320, 240);
        assertEquals(1, instance.reinitializations);
        assertEquals(320, instance.width);
        assertEquals(240, instance.height);
        assertEquals(frames + 1, instance.frames);

        // A 0x0 change still reinitializes, but Resize never receives the zeros: Resize would have
        // stored them, and the width stays 320.
        engine.onSurfaceChanged(holder, PixelFormat.RGB_565, 0, 0);
        assertEquals(2, instance.reinitializations);
        assertEquals(320, instance.width);
        assertEquals(240, instance.height);
        assertEquals(instance, instance());
    }

    @Test
    public void visibleDrawsEvery33msLoggingTenFramesThenOneASecondAndHiddenStops() {
        Instance instance = startDrawing();
        assertEquals(1, instance.frames);
        idle(1000);
        // One frame on becoming visible plus one every 33 ms: 1 + 1000 / 33 = 31 frames after a
        // second.
        assertEquals(1 + 1000 / 33, instance.frames);
        // Only ten frames are logged in the first second; after that the log grows by one a
        // second, hence 11 after two seconds.
        assertEquals(10, log("nutex", "Draw ").size());
        idle(1000);
        assertEquals(11, log("nutex", "Draw ").size());

        engine.onVisibilityChanged(false);
        int frames = instance.frames;
        idle(1000);
        assertEquals(frames, instance.frames);
    }

    @Test
    public void drawFrameErrorRebuildsTheSurfaceAtTheLastSizeForTheSameInstance() {
        startDrawing();
        int instanceID = ShadowNativeCode.instances.keySet().iterator().next();
        EGLSurface surface = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);
        // Once the instance is removed, the next DrawFrame reports an error for an unknown
        // instance.
        NativeCode.Deinitialize(instanceID);

        idle(33);
        assertNotEquals(surface, egl.eglGetCurrentSurface(EGL10.EGL_DRAW));
        // Each count is 2: one from startup and one from the rebuild after the error, both at the
        // last size, 480x800.
        assertEquals(2, log("nutex_android", "Reinitialize " + instanceID).size());
        assertEquals(2, log("nutex_android", "Resize " + instanceID + ": " + LiveWallpaperHost.WIDTH + "x" + LiveWallpaperHost.HEIGHT).size());
        // The rebuild reuses the old ID rather than calling Initialize, so no instance reappears.
        assertTrue(ShadowNativeCode.instances.isEmpty());
    }

    @Test
    public void lostContextRebuildsTheSurfaceAndFramesGoOn() throws Exception {
        Instance instance = startDrawing();
        // Every swap now fails with EGL_CONTEXT_LOST until a new context is created.
        egl.getClass().getMethod("loseContext").invoke(egl);

        idle(33);
        assertEquals(2, instance.reinitializations);
        assertEquals(LiveWallpaperHost.WIDTH, instance.width);
        int frames = instance.frames;
        idle(33);
        // Creating the new context clears the lost flag, so later frames draw without another
        // reinitialization.
        assertEquals(frames + 1, instance.frames);
        assertEquals(2, instance.reinitializations);
    }

    @Test
    public void surfaceDestroyedStopsDrawingAndReleasesTheInstance() {
        startDrawing();
        engine.onSurfaceDestroyed(holder);
        assertTrue(ShadowNativeCode.instances.isEmpty());
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
        assertEquals(EGL10.EGL_NO_SURFACE, egl.eglGetCurrentSurface(EGL10.EGL_DRAW));
    }

    @Test
    public void orientationReachesTheCameraFilteredAndUnreliableReadingsAreDropped() {
        Instance instance = startDrawing();
        // Held upright, facing east: north lies to the device's left.
        LiveWallpaperHost.sense(service, Sensor.TYPE_ACCELEROMETER, HIGH, 0, 9.81f, 0);
        // An accelerometer reading alone gives no rotation; a magnetic reading is needed as well.
        assertNull(instance.rotation);
        LiveWallpaperHost.sense(service, Sensor.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_STATUS_UNRELIABLE, -20, -40, 0);
        // An unreliable reading is dropped and does not enter the filter.
        assertNull(instance.rotation);

        LiveWallpaperHost.sense(service, Sensor.TYPE_MAGNETIC_FIELD, HIGH, -20, -40, 0);
        assertArrayEquals(new float[] { 0, 90, 0 }, instance.rotation, 0);
        // Then facing north: the yaw is the average of 90 and 0.
        LiveWallpaperHost.sense(service, Sensor.TYPE_MAGNETIC_FIELD, HIGH, 0, -40, -20);
        // The filter has two yaws so far, 90 and 0, so it gives (90 + 0) / 2 = 45.
        assertArrayEquals(new float[] { 0, 45, 0 }, instance.rotation, 0);
    }

    @Test
    public void onlyADownWhileVisibleRecordsTheTouch() throws Exception {
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12, 34, 0);
        engine.onTouchEvent(down);
        // A down while the wallpaper is not yet visible is ignored.
        assertFalse(touched());

        startDrawing();
        engine.onTouchEvent(down);
        assertTrue(touched());
        // The expected values are boxed as Integer, so these comparisons hold only while touchX
        // and touchY are int fields.
        assertEquals(12, field("touchX").get(engine));
        assertEquals(34, field("touchY").get(engine));
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 12, 34, 0));
        // A move clears the flag, so only a down leaves a touch recorded.
        assertFalse(touched());
    }

    private boolean touched() throws Exception {
        return (Boolean) field("touched").get(engine);
    }

    /**
     * The touch fields are read by reflection on the concrete engine class; setAccessible lets
     * get() read them whatever their access.
     */
    private static Field field(String name) throws Exception {
        Field field = NDKGLLiveWallpaperService.NDKGLLiveWallpaperEngine.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
