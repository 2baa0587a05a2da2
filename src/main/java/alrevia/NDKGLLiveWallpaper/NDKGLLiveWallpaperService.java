/*
 * Provides a live wallpaper whose engines each wrap a NutexEngine that renders through native
 * code. Engine lifecycle callbacks drive the GL surface: creating the surface initializes a native
 * instance, size changes rebuild the surface and resize it, visibility starts or stops the draw
 * loop, and destroying the surface releases the instance. Accelerometer and magnetic-field
 * readings become pitch and yaw in degrees, are smoothed per axis, and are sent to the native
 * camera as its rotation.
 */
package alrevia.NDKGLLiveWallpaper;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class NDKGLLiveWallpaperService extends WallpaperService
{
    private static final String TAG = "nutex";

    private static int instances = 0;
    /**
     * Holds the most recently created engine; each onCreateEngine call replaces it.
     */
    private static NDKGLLiveWallpaperEngine engine = null;

    private final Handler handler = new Handler();
    
    @Override
    public void onCreate() 
    {
        super.onCreate();
    }    

    @Override
    public void onDestroy() 
    {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() 
    {
        ApplicationInfo appInfo = null;
        PackageManager packMgmr = getApplicationContext().getPackageManager();
        
        try 
        {
            // Looks up this package's own install record; its sourceDir, the path of the installed
            // APK, is handed to the native side on Initialize.
            appInfo = packMgmr.getApplicationInfo("alrevia.NDKGLLiveWallpaper", 0);
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
            e.printStackTrace();
            // Without the APK path no engine can be built, so the failure surfaces as an unchecked
            // exception rather than a null engine.
            throw new RuntimeException("Unable to locate assets, aborting...");
        }
        
        engine = new NDKGLLiveWallpaperEngine(appInfo.sourceDir);
        
        return(engine);
    }

    /**
     * Each instance bridges one wallpaper surface to its own NutexEngine and native renderer
     * instance.
     */
    public class NDKGLLiveWallpaperEngine 
        extends Engine implements SensorEventListener
    {
        private static final String TAG = "nutex";

        private SensorManager sensorManager;

        private static final int matrixSize = 16;
        float[] R = new float[matrixSize];
        float[] outR = new float[matrixSize];
        float[] I = new float[matrixSize];
        float[] accels;
        float[] mags;
        float[] orients;
        float[] values = new float[3];
        /**
         * Set by each magnetic-field reading and cleared once used, so orientation is recomputed
         * at most once per magnetometer event rather than on every accelerometer event.
         */
        boolean isReady = false;

        /**
         * Shadows the service's static engine field; inside this class, engine means the
         * NutexEngine that owns the GL state and native instance ID.
         */
        private NutexEngine engine;

        NDKGLLiveWallpaperEngine(String _apkFileName)
        {
            // Passing this lets NutexEngine reach this engine's surface holder when it creates the
            // EGL window surface.
            engine = new NutexEngine(_apkFileName, this);
        }

        /**
         * One filter per axis, so each angle is averaged only against its own history.
         */
        private DigitalFilter pitchFilter = new DigitalFilter();
        private DigitalFilter yawFilter = new DigitalFilter();
        private DigitalFilter rollFilter = new DigitalFilter();

        private boolean touched = false; 
        private int touchX; 
        private int touchY; 

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) 
        {
            Log.d(TAG, "On Create Begin " + engine.GetInstanceID());
            Log.d(TAG, "Android Instances: " + instances);

            // Counts engine creations; the value logged just above is the count before this one.
            instances++;

            super.onCreate(surfaceHolder);
            // Needed for onTouchEvent to receive events.
            setTouchEventsEnabled(true);

            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);

            Log.d(TAG, "On Create End " + engine.GetInstanceID());            
        }    

        @Override
        public void onDestroy() 
        {
            Log.d(TAG, "On Destroy Begin " + engine.GetInstanceID());
            super.onDestroy();

            // Unregistering this listener drops all three sensor registrations at once; removing
            // callbacks stops any queued redraw.
            sensorManager.unregisterListener(this);
            engine.RemoveCallbacks();
            Log.d(TAG, "On Destroy End " + engine.GetInstanceID());
        }

        @Override
        public void onVisibilityChanged(boolean _visible) 
        {
            Log.d(TAG, "On Visibility Changed Begin " + engine.GetInstanceID());
            Log.d(TAG, "Visible: " + (_visible?"Yes":"No"));
            
            // Draw runs only while visible and reschedules itself, so becoming visible starts the
            // frame loop and hiding drops the queued frame.
            engine.SetVisible(_visible);

            if (engine.GetVisible()) 
                engine.Draw();
            else
                engine.RemoveCallbacks();

            Log.d(TAG, "On Visibility Changed End " + engine.GetInstanceID());
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) 
        {
            Log.d(TAG, "On Surface Changed Begin " + engine.GetInstanceID());
            try
            {
                super.onSurfaceChanged(holder, format, width, height);

                Log.d(TAG, "Size: " + width + "x" + height);
                // Tears down the EGL context and rebuilds it with Reinitialize, keeping the same
                // native instance ID, then resizes; any exception is only logged.
                engine.RecreateGLSurface(width, height);
                engine.Draw();
            }
            catch(Exception e)
            {
                Log.e(TAG, e.getMessage());
            }

            Log.d(TAG, "On Surface Changed End " + engine.GetInstanceID());
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) 
        {
            Log.d(TAG, "On Surface Created Begin " + engine.GetInstanceID());
            super.onSurfaceCreated(holder);
            // Passing false makes the native side Initialize and assign the instance ID, so logs
            // before this point show -1.
            engine.CreateGLSurface(false);
            Log.d(TAG, "On Surface Created End " + engine.GetInstanceID());            
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) 
        {
            Log.d(TAG, "On Surface Destroyed Begin " + engine.GetInstanceID());
            // Hiding first makes any later Draw a no-op, the queued frame is removed, and only
            // then is the native instance released with the GL objects.
            engine.SetVisible(false);
            engine.RemoveCallbacks();
            engine.DestroyGLSurface(true);
            super.onSurfaceDestroyed(holder);
            Log.d(TAG, "On Surface Destroyed End " + engine.GetInstanceID());            
        }

        @Override
        public void onTouchEvent(MotionEvent event)
        {
            // Records coordinates only for a press while visible; any other action clears the
            // flag.
            if(engine.GetVisible() && event.getAction() == MotionEvent.ACTION_DOWN)
            {
                touched = true;
                touchX = (int)event.getX(); 
                touchY = (int)event.getY();
            }
            else
                touched = false;
                
            super.onTouchEvent(event);
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) 
        {
        }

        public void onSensorChanged(SensorEvent sensorEvent) 
        {
            // Unreliable readings are dropped before the shared arrays are touched.
            if (sensorEvent.accuracy ==  SensorManager.SENSOR_STATUS_UNRELIABLE)
                return;              

            synchronized (this) 
            {
                switch(sensorEvent.sensor.getType())
                {
                    case Sensor.TYPE_ACCELEROMETER:
                        // Copies the values, since the framework may reuse the event's array for
                        // later readings.
                        accels = sensorEvent.values.clone();
                        break;
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        mags = sensorEvent.values.clone();
                        isReady = true;
                        break;
                    case Sensor.TYPE_ORIENTATION:
                        orients = sensorEvent.values.clone();
                        break;                    
                    default:
                        break;
                }

                if(mags != null && accels != null && isReady)
                {
                    isReady = false;
                    // Rotation matrix from acceleration and magnetic field
                    SensorManager.getRotationMatrix(R, I, accels, mags);
                    // Remaps so the device's X and Z axes act as the world X and Y, giving angles
                    // for a device held upright rather than lying flat.
                    SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
                    // Fills values with azimuth, pitch and roll in radians; only azimuth and pitch
                    // are used below.
                    SensorManager.getOrientation(outR, values);

                    // Converts radians to degrees and truncates to a whole number: 0.5 rad is
                    // 28.65 degrees and becomes 28.0.
                    float pitch  = (int)(values[1] * (180.0 / Math.PI));
                    float yaw  = (int)(values[0] * (180.0 / Math.PI));

                    // Roll is held at zero yet still filtered, so its filter always returns 0.
                    float roll = 0;

                    pitch = pitchFilter.Filter(pitch);
                    yaw = yawFilter.Filter(yaw);
                    roll = rollFilter.Filter(roll);
                    // Pitch goes in as x, yaw as y and roll as z for this engine's native
                    // instance.
                    NativeCode.CameraRotation(engine.GetInstanceID(), pitch, yaw, roll);
                }
            }
        }         
    }
}
