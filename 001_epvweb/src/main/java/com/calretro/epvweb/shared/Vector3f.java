package com.calretro.epvweb.shared;

/**
 * A 3-D vector of floats (world, voxel, projected or pixel coordinates).
 * add, sub, mul, crs and cpy return a new vector and leave this one unchanged;
 * inc, dec, scl and nrm change this vector.
 */
public class Vector3f {
    public float x;
    public float y;
    public float z;

    public Vector3f() {
    }

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3f add(Vector3f v) {
        return new Vector3f(x + v.x, y + v.y, z + v.z);
    }

    public Vector3f sub(Vector3f v) {
        return new Vector3f(x - v.x, y - v.y, z - v.z);
    }

    public Vector3f mul(float f) {
        return new Vector3f(x * f, y * f, z * f);
    }

    /** Cross product this x v. */
    public Vector3f crs(Vector3f v) {
        return new Vector3f((y * v.z) - (z * v.y), (z * v.x) - (x * v.z),
                        (x * v.y) - (y * v.x));
    }

    public Vector3f cpy() {
        return new Vector3f(x, y, z);
    }

    public float dot(Vector3f v) {
        return (x * v.x) + (y * v.y) + (z * v.z);
    }

    public float len() {
        return (float) Math.sqrt(dot(this));
    }

    public void inc(Vector3f v) {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    public void dec(Vector3f v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
    }

    public void scl(float f) {
        x *= f;
        y *= f;
        z *= f;
    }

    /** Scales this vector to length 1. */
    public void nrm() {
        scl(1.0f / len());
    }
}
