// Stands in for GwtGL's com.googlecode.gwtgl.array.Uint16Array: overlay type over a JavaScript Uint16Array.
package com.googlecode.gwtgl.array;

public class Uint16Array extends ArrayBufferView {

	protected Uint16Array() {
	}

	/** A 16-bit word view of the whole buffer (platform byte order, little-endian in practice). */
	public static native Uint16Array create(ArrayBuffer buffer) /*-{
		return new Uint16Array(buffer);
	}-*/;
}
