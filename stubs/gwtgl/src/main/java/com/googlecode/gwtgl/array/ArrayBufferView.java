// Stands in for GwtGL's com.googlecode.gwtgl.array.ArrayBufferView: overlay type over any typed array.
package com.googlecode.gwtgl.array;

import com.google.gwt.core.client.JavaScriptObject;

public class ArrayBufferView extends JavaScriptObject {

	protected ArrayBufferView() {
	}
}
