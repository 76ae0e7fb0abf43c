package com.badlogic.gdx.math.collision;

import com.badlogic.gdx.math.Vector3;

import java.io.Serializable;

/** A ray is defined as a point of origin and a direction vector. */
public class Ray implements Serializable {
	/**
	 * A single static instance shared by every ray and every thread.
	 */
	static Vector3 tmp = new Vector3();
	/** The point of origin **/
	public final Vector3 origin = new Vector3();
	/** The direction of the ray **/
	public final Vector3 direction = new Vector3();

	/** Constructor, sets the starting point and direction of the ray.
	 * 
	 * @param origin The starting point
	 * @param direction The direction */
	public Ray (Vector3 origin, Vector3 direction) {
		this.origin.set(origin);
		this.direction.set(direction).nor();
	}

	@Override
	public String toString () {
		return "ray [" + origin + ":" + direction + "]";
	}

	@Override
	public boolean equals (Object o) {
		if (o == this) return true;
		// Comparing classes instead of using instanceof means a subclass instance never equals a
		// plain Ray.
		if (o == null || o.getClass() != this.getClass()) return false;
		final Ray r = (Ray)o;
		return (direction.equals(r.direction) && origin.equals(r.origin));
	}

	@Override
	public int hashCode () {
		// Hashes the same two vectors that equals compares, each at its own 73-based weight, so
		// equal rays hash alike.
		final int result = 73 + direction.hashCode();
		return 73 * result + origin.hashCode();
	}
}
