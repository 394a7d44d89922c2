// Stands in for GwtGL's com.googlecode.gwtgl.binding.WebGLUniformLocation: opaque overlay type over a WebGL object.
package com.googlecode.gwtgl.binding;

import com.google.gwt.core.client.JavaScriptObject;

public class WebGLUniformLocation extends JavaScriptObject {

	protected WebGLUniformLocation() {
	}
}
