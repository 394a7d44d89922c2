// Stands in for GwtGL's com.googlecode.gwtgl.array.ArrayBuffer: overlay type over a JavaScript ArrayBuffer.
package com.googlecode.gwtgl.array;

import com.google.gwt.core.client.JavaScriptObject;

public class ArrayBuffer extends JavaScriptObject {

	protected ArrayBuffer() {
	}
}
