package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for android-all's EGL context handle, without the native GLImpl that Robolectric cannot
 * load. EGL10 builds EGL_NO_CONTEXT from it.
 */
public class EGLContextImpl extends EGLContext {
	long mEGLContext;

	public EGLContextImpl(long ctx) {
		mEGLContext = ctx;
	}

	@Override
	public GL getGL() {
		// Always null here, whereas android-all's context returns its GLImpl.
		return null;
	}
}
