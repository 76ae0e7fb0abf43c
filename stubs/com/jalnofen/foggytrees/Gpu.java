package com.jalnofen.foggytrees;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GPU, which Robolectric does not have. Its GL20 reports every shader compiled
 * and every program linked, answers 0 to other queries, hands out increasing ids and answers "" to
 * glGetString; everything else is accepted and draws nothing. Its GL10, the one AndroidGraphics'
 * renderer calls get, names OpenGL ES 2.0.
 */
public final class Gpu {
	private static final AtomicInteger ids = new AtomicInteger();

	public static final GL20 gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class},
			(proxy, method, args) -> {
				String name = method.getName();
				if (name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) {
					// A real driver writes the actual status, so here no shader or program ever
					// fails.
					int query = (Integer) args[1];
					((IntBuffer) args[2]).put(0, query == GL20.GL_COMPILE_STATUS || query == GL20.GL_LINK_STATUS ? 1 : 0);
					return null;
				}
				if (name.startsWith("glGen") || name.startsWith("glCreate")) {
					if (method.getReturnType() == int.class) return ids.incrementAndGet();
					IntBuffer out = (IntBuffer) args[1];
					for (int i = 0; i < (Integer) args[0]; i++) out.put(out.position() + i, ids.incrementAndGet());
					return null;
				}
				return answer(method.getReturnType());
			});

	/**
	 * Only GL_VERSION gets text. A real GL10 also names its vendor and renderer, which come back
	 * empty here.
	 */
	public static final GL10 gl10 = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
			(proxy, method, args) -> method.getName().equals("glGetString") && (Integer) args[0] == GL10.GL_VERSION
					? "OpenGL ES 2.0" : answer(method.getReturnType()));

	private static Object answer(Class<?> type) {
		if (type == String.class) return "";
		if (type == boolean.class) return false;
		if (type == int.class) return 0;
		if (type == float.class) return 0f;
		return null;
	}
}
