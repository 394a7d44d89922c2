// Stands in for GwtGL's com.googlecode.gwtgl.array.Float32Array: overlay type over a JavaScript Float32Array.
package com.googlecode.gwtgl.array;

public class Float32Array extends ArrayBufferView {

	protected Float32Array() {
	}

	/** A new Float32Array holding a copy of data. */
	public static native Float32Array create(float[] data) /*-{
		return new Float32Array(data);
	}-*/;

	/** Copies data into this array from index 0 on. */
	public final native void set(float[] data) /*-{
		this.set(data);
	}-*/;
}
