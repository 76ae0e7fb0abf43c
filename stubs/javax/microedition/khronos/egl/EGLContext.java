/*
 * Serves one EGL10 proxy; its eglChooseConfig counts a config yet, unlike real EGL, fills no
 * configs array.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the device's EGL, which Robolectric cannot load (android-all's EGLImpl is native).
 * There is no display: eglGetDisplay answers EGL_NO_DISPLAY, so GLSurfaceView's own GL thread ends,
 * and eglChooseConfig finds one config, so libGDX accepts OpenGL ES 2.0. Every other call answers
 * false or null.
 */
public abstract class EGLContext {
	private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
			new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
				switch (method.getName()) {
					case "eglGetDisplay":
						return EGL10.EGL_NO_DISPLAY;
					case "eglChooseConfig":
						((int[]) args[4])[0] = 1;
						return true;
					default:
						return method.getReturnType() == boolean.class ? false : null;
				}
			});

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract GL getGL();
}
