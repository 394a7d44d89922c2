// Stands in for GwtGL's com.googlecode.gwtgl.array.Uint8Array: overlay type over a JavaScript Uint8Array.
package com.googlecode.gwtgl.array;

public class Uint8Array extends ArrayBufferView {

	protected Uint8Array() {
	}

	/** A byte view of the whole buffer. */
	public static native Uint8Array create(ArrayBuffer buffer) /*-{
		return new Uint8Array(buffer);
	}-*/;
}
