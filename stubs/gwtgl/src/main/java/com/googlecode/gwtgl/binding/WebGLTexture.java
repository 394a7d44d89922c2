// Stands in for GwtGL's com.googlecode.gwtgl.binding.WebGLTexture: opaque overlay type over a WebGL object.
package com.googlecode.gwtgl.binding;

import com.google.gwt.core.client.JavaScriptObject;

public class WebGLTexture extends JavaScriptObject {

	protected WebGLTexture() {
	}
}
