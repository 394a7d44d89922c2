package com.calretro.epvweb.shared;

/**
 * A 4x4 float matrix acting on column vectors: tra(v) = M * (v, 1).
 *
 * LAYOUT: data is ROW-MAJOR, data[row * 4 + column]. The translation sits in
 * data[3], data[7], data[11] (as JTextureBlock.GetU2T writes it), the
 * projective row in data[12..15]. r1()/r2()/r3() are the x, y, z parts of
 * rows 1-3. a.multiply(b) = a * b, i.e. b is applied first.
 *
 * SHADERS: the viewer passes data unchanged to
 * uniformMatrix4fv(location, false, data) (transpose = false). GLSL reads the
 * 16 floats column-major, so a shader's mat4 holds the TRANSPOSE of this
 * matrix. Shaders must therefore put the vector on the LEFT:
 *     gl_Position = vec4(a_position, 1.0) * mUnitsToWorld * mWorldToProjected;
 *     texcoord    = vec4(a_texcoord, 1.0) * mUnitsToTex;
 *     gl_Position = vec4(a_position, 0.0, 1.0) * mTransform;
 * never M * v.
 */
public class Matrix4x4f {
    public float[] data = new float[16];

    /** The identity. */
    public Matrix4x4f() {
        data[0] = data[5] = data[10] = data[15] = 1.0f;
    }

    public Matrix4x4f(Matrix4x4f m) {
        System.arraycopy(m.data, 0, data, 0, 16);
    }

    /** From 16 floats in row-major order. */
    public Matrix4x4f(float[] d) {
        System.arraycopy(d, 0, data, 0, 16);
    }

    /** Rotation by ax about X, then ay about Y, then az about Z (radians, counter-clockwise). */
    public static Matrix4x4f createRotationMatrix(float ax, float ay, float az) {
        Matrix4x4f rx = new Matrix4x4f();
        Matrix4x4f ry = new Matrix4x4f();
        Matrix4x4f rz = new Matrix4x4f();
        float c = (float) Math.cos(ax);
        float s = (float) Math.sin(ax);

        rx.r2(0, c, -s);
        rx.r3(0, s, c);
        c = (float) Math.cos(ay);
        s = (float) Math.sin(ay);
        ry.r1(c, 0, s);
        ry.r3(-s, 0, c);
        c = (float) Math.cos(az);
        s = (float) Math.sin(az);
        rz.r1(c, -s, 0);
        rz.r2(s, c, 0);

        return rz.multiply(ry.multiply(rx));
    }

    Vector3f Row(int r) {
        return new Vector3f(data[r * 4], data[(r * 4) + 1], data[(r * 4) + 2]);
    }

    void SetRow(int r, float x, float y, float z) {
        data[r * 4] = x;
        data[(r * 4) + 1] = y;
        data[(r * 4) + 2] = z;
    }

    public Vector3f r1() {
        return Row(0);
    }

    public Vector3f r2() {
        return Row(1);
    }

    public Vector3f r3() {
        return Row(2);
    }

    public void r1(Vector3f v) {
        SetRow(0, v.x, v.y, v.z);
    }

    public void r2(Vector3f v) {
        SetRow(1, v.x, v.y, v.z);
    }

    public void r3(Vector3f v) {
        SetRow(2, v.x, v.y, v.z);
    }

    public void r1(float x, float y, float z) {
        SetRow(0, x, y, z);
    }

    public void r2(float x, float y, float z) {
        SetRow(1, x, y, z);
    }

    public void r3(float x, float y, float z) {
        SetRow(2, x, y, z);
    }

    /** M * (v, 1), without the projective division. */
    public Vector3f tra(Vector3f v) {
        float[] d = data;

        return new Vector3f((d[0] * v.x) + (d[1] * v.y) + (d[2] * v.z) + d[3],
                        (d[4] * v.x) + (d[5] * v.y) + (d[6] * v.z) + d[7],
                        (d[8] * v.x) + (d[9] * v.y) + (d[10] * v.z) + d[11]);
    }

    /** M * (v, 1), divided by the resulting w. */
    public Vector3f tra_h(Vector3f v) {
        float w = (data[12] * v.x) + (data[13] * v.y) + (data[14] * v.z) + data[15];

        return tra(v).mul(1.0f / w);
    }

    /**
     * The inverse, by Gauss-Jordan elimination with partial pivoting. Every
     * caller passes true; the full 4x4 inverse is returned either way.
     */
    public Matrix4x4f inverse(boolean bFull) {
        float[] a = new float[16];
        Matrix4x4f inv = new Matrix4x4f();
        float[] b = inv.data;

        System.arraycopy(data, 0, a, 0, 16);

        for (int c = 0; c < 4; c++) {
            int p = c;

            for (int r = c + 1; r < 4; r++) {
                if (Math.abs(a[(r * 4) + c]) > Math.abs(a[(p * 4) + c])) {
                    p = r;
                }
            }

            for (int k = 0; k < 4; k++) {
                float t = a[(c * 4) + k];

                a[(c * 4) + k] = a[(p * 4) + k];
                a[(p * 4) + k] = t;
                t = b[(c * 4) + k];
                b[(c * 4) + k] = b[(p * 4) + k];
                b[(p * 4) + k] = t;
            }

            float f = 1.0f / a[(c * 4) + c];

            for (int k = 0; k < 4; k++) {
                a[(c * 4) + k] *= f;
                b[(c * 4) + k] *= f;
            }

            for (int r = 0; r < 4; r++) {
                float g = a[(r * 4) + c];

                if (r == c) {
                    continue;
                }

                for (int k = 0; k < 4; k++) {
                    a[(r * 4) + k] -= (g * a[(c * 4) + k]);
                    b[(r * 4) + k] -= (g * b[(c * 4) + k]);
                }
            }
        }

        return inv;
    }

    public Matrix4x4f transpose() {
        Matrix4x4f t = new Matrix4x4f();

        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                t.data[(c * 4) + r] = data[(r * 4) + c];
            }
        }

        return t;
    }

    /** this * m: m is applied first. */
    public Matrix4x4f multiply(Matrix4x4f m) {
        Matrix4x4f p = new Matrix4x4f();

        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                float s = 0;

                for (int k = 0; k < 4; k++) {
                    s += (data[(r * 4) + k] * m.data[(k * 4) + c]);
                }

                p.data[(r * 4) + c] = s;
            }
        }

        return p;
    }

    /** Sets the diagonal scale entries data[0], data[5], data[10]. */
    public void SetLinScaler(float x, float y, float z) {
        data[0] = x;
        data[5] = y;
        data[10] = z;
    }

    public void SetLinScaler(Vector3f v) {
        SetLinScaler(v.x, v.y, v.z);
    }

    /** Sets the translation data[3], data[7], data[11]. */
    public void SetLinTranslate(float x, float y, float z) {
        data[3] = x;
        data[7] = y;
        data[11] = z;
    }

    public void SetLinTranslate(Vector3f v) {
        SetLinTranslate(v.x, v.y, v.z);
    }

    public void AddLinTranslate(Vector3f v) {
        data[3] += v.x;
        data[7] += v.y;
        data[11] += v.z;
    }
}
