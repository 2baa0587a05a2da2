/*
 * Stand-in for the native renderer nutex_android, which is not rebuilt here: a Robolectric shadow
 * of NativeCode, named in robolectric.properties. It draws nothing; it keeps what each instance was
 * told and logs every call under its own tag. DrawFrame reports an error for an unknown instance.
 */
package nutex_android;

import alrevia.NDKGLLiveWallpaper.NativeCode;
import android.util.Log;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeCode.class)
public class ShadowNativeCode {
    private static final String TAG = "nutex_android";

    /** What one renderer instance was told. */
    public static class Instance {
        public final String apkFileName;
        public int reinitializations;
        public int width;
        public int height;
        public int frames;
        public float[] rotation;

        Instance(String apkFileName) {
            this.apkFileName = apkFileName;
        }
    }

    /** The live instances by ID. */
    public static final Map<Integer, Instance> instances = new HashMap<>();
    private static int nextInstanceID = 1;

    @Implementation
    protected static int Initialize(String apkFileName) {
        int instanceID = nextInstanceID++;
        instances.put(instanceID, new Instance(apkFileName));
        Log.d(TAG, "Initialize " + apkFileName + ": " + instanceID);
        return instanceID;
    }

    @Implementation
    protected static void Deinitialize(int instanceID) {
        Log.d(TAG, "Deinitialize " + instanceID);
        instances.remove(instanceID);
    }

    @Implementation
    protected static void Reinitialize(int instanceID) {
        Log.d(TAG, "Reinitialize " + instanceID);
        Instance instance = instances.get(instanceID);
        if (instance != null)
            instance.reinitializations++;
    }

    @Implementation
    protected static void Resize(int instanceID, int width, int height) {
        Log.d(TAG, "Resize " + instanceID + ": " + width + "x" + height);
        Instance instance = instances.get(instanceID);
        if (instance != null) {
            instance.width = width;
            instance.height = height;
        }
    }

    @Implementation
    protected static boolean DrawFrame(int instanceID) {
        Instance instance = instances.get(instanceID);
        Log.d(TAG, "DrawFrame " + instanceID + (instance == null ? ": unknown instance" : ""));
        if (instance == null)
            return true;
        instance.frames++;
        return false;
    }

    @Implementation
    protected static void CameraRotation(int instanceID, float x, float y, float z) {
        Log.d(TAG, "CameraRotation " + instanceID + ": " + x + ", " + y + ", " + z);
        Instance instance = instances.get(instanceID);
        if (instance != null)
            instance.rotation = new float[] { x, y, z };
    }
}
