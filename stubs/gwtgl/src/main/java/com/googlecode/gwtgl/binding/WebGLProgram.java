// Stands in for GwtGL's com.googlecode.gwtgl.binding.WebGLProgram: opaque overlay type over a WebGL object.
package com.googlecode.gwtgl.binding;

import com.google.gwt.core.client.JavaScriptObject;

public class WebGLProgram extends JavaScriptObject {

	protected WebGLProgram() {
	}
}
