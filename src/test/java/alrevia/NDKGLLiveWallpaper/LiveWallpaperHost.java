package alrevia.NDKGLLiveWallpaper;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start: Robolectric drives no wallpaper engine by itself, so this does the wallpaper host's
 * part and no more, then opens Settings as the picker would. Run it with
 * {@code mvn -q test -Dtest=LiveWallpaperHost}; the engine's log goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperHost {
    static final int WIDTH = 480;
    static final int HEIGHT = 800;

    /** Binds the service on a device with an accelerometer, a magnetic field and an orientation sensor. */
    static NDKGLLiveWallpaperService bindService() {
        NDKGLLiveWallpaperService service = Robolectric.setupService(NDKGLLiveWallpaperService.class);
        for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION })
            shadowOf(sensorManager(service)).addSensor(ShadowSensor.newInstance(type));
        return service;
    }

    static SensorManager sensorManager(NDKGLLiveWallpaperService service) {
        return (SensorManager) service.getSystemService(NDKGLLiveWallpaperService.SENSOR_SERVICE);
    }

    /** The device reports a reading of the given sensor type with the given accuracy. */
    static void sense(NDKGLLiveWallpaperService service, int type, int accuracy, float... values) {
        SensorManager sensors = sensorManager(service);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setAccuracy(accuracy).setValues(values).build());
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        NDKGLLiveWallpaperService service = bindService();
        NDKGLLiveWallpaperService.Engine engine = service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGB_565, WIDTH, HEIGHT);
        engine.onVisibilityChanged(true);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Held upright, facing north, then tilted back a little.
        for (float tilt : new float[] { 0, 2 }) {
            sense(service, Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0, 9.81f, tilt);
            sense(service, Sensor.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0, -40, -20);
        }
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, WIDTH / 2, HEIGHT / 2, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));

        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(holder);
        engine.onDestroy();

        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        System.out.println("Settings opened: " + settings.getTitle());
    }
}
