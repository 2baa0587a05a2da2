/*
 * Loads the nutex_android native library when the class is first used and declares its entry
 * points; every call after Initialize names the native instance by the ID it returned.
 */
package alrevia.NDKGLLiveWallpaper;

public class NativeCode {
	static {
		System.loadLibrary("nutex_android");
	}

	static public native int Initialize(String apkFileName);
	static public native void Deinitialize(int instanceID);
	static public native void Reinitialize(int instanceID);
	static public native void Resize(int instanceID, int width, int height);
	static public native boolean DrawFrame(int instanceID);
	static public native void CameraPosition(int instanceID, float x, float y, float z);
	static public native void CameraRotation(int instanceID, float x, float y, float z);
}
