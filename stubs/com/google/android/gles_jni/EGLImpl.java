/*
 * Stand-in for the device's EGL, which needs a phone and its GPU and is not rebuilt here. It comes
 * before android-all on the test class path, so EGLContext.getEGL() hands out this one instead of
 * android-all's, whose natives exist only on a device. One display with a few configs; contexts and
 * window surfaces that draw nothing; eglGetError returns the last error and clears it. A lost
 * context, which only a test sets through loseContext(), fails every swap with EGL_CONTEXT_LOST
 * until a new context is made. The calls that the wallpaper makes work; the rest of EGL10 throws.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL11 {
    private static final int[] ATTRIBUTES = { EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_ALPHA_SIZE, EGL_DEPTH_SIZE };

    private static class Config extends EGLConfig {
        final int[] values;

        Config(int... values) {
            this.values = values;
        }
    }

    /** In the order of ATTRIBUTES: RGBA8888, then RGB565 without depth, with 16 and with 24 bits. */
    private static final Config[] CONFIGS = {
        new Config(8, 8, 8, 8, 24), new Config(5, 6, 5, 0, 0), new Config(5, 6, 5, 0, 16), new Config(5, 6, 5, 0, 24) };

    private final EGLDisplay display = new EGLDisplay() {};
    private int error = EGL_SUCCESS;
    private long contexts = 0;
    private boolean contextLost = false;
    private EGLSurface currentSurface = EGL_NO_SURFACE;

    /** For tests: the context is lost, as on a device after a power event. */
    public void loseContext() {
        contextLost = true;
    }

    private boolean fail(int code) {
        error = code;
        return false;
    }

    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return display;
    }

    public boolean eglInitialize(EGLDisplay display, int[] version) {
        version[0] = 1;
        version[1] = 4;
        return true;
    }

    /** Every listed attribute is a minimum, as EGL takes sizes. */
    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
        int found = 0;
        for (Config config : CONFIGS) {
            boolean matches = true;
            for (int i = 0; attribList[i] != EGL_NONE; i += 2)
                matches &= value(config, attribList[i]) >= attribList[i + 1];
            if (!matches)
                continue;
            if (configs != null && found < configSize)
                configs[found] = config;
            found++;
        }
        numConfig[0] = configs == null ? found : Math.min(found, configSize);
        return true;
    }

    private static int value(Config config, int attribute) {
        for (int i = 0; i < ATTRIBUTES.length; i++)
            if (ATTRIBUTES[i] == attribute)
                return config.values[i];
        return -1;
    }

    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        int found = value((Config) config, attribute);
        if (found < 0)
            return fail(EGL_BAD_ATTRIBUTE);
        value[0] = found;
        return true;
    }

    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
        if (config == null) {
            fail(EGL_BAD_CONFIG);
            return EGL_NO_CONTEXT;
        }
        contextLost = false;
        return new EGLContextImpl(++contexts);
    }

    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
        if (config == null) {
            fail(EGL_BAD_CONFIG);
            return EGL_NO_SURFACE;
        }
        return new EGLSurface() {};
    }

    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        currentSurface = draw;
        return true;
    }

    public EGLSurface eglGetCurrentSurface(int readdraw) {
        return currentSurface;
    }

    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return contextLost ? fail(EGL_CONTEXT_LOST) : true;
    }

    public int eglGetError() {
        int last = error;
        error = EGL_SUCCESS;
        return last;
    }

    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
        throw new UnsupportedOperationException();
    }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
        throw new UnsupportedOperationException();
    }

    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) {
        throw new UnsupportedOperationException();
    }

    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
        throw new UnsupportedOperationException();
    }

    public EGLContext eglGetCurrentContext() {
        throw new UnsupportedOperationException();
    }

    public EGLDisplay eglGetCurrentDisplay() {
        throw new UnsupportedOperationException();
    }

    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        throw new UnsupportedOperationException();
    }

    public String eglQueryString(EGLDisplay display, int name) {
        throw new UnsupportedOperationException();
    }

    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        throw new UnsupportedOperationException();
    }

    public boolean eglReleaseThread() {
        throw new UnsupportedOperationException();
    }

    public boolean eglWaitGL() {
        throw new UnsupportedOperationException();
    }

    public boolean eglWaitNative(int engine, Object bindTarget) {
        throw new UnsupportedOperationException();
    }
}
