// Stands in for GwtGL's com.googlecode.gwtgl.binding.WebGLRenderingContext: overlay type over the
// browser's WebGL context, with only the methods and constants 001_epvweb calls.
package com.googlecode.gwtgl.binding;

import com.google.gwt.canvas.dom.client.Context;
import com.google.gwt.core.client.JavaScriptObject;
import com.googlecode.gwtgl.array.ArrayBufferView;

public class WebGLRenderingContext extends JavaScriptObject implements Context {

	public static final int DEPTH_BUFFER_BIT = 0x0100;
	public static final int COLOR_BUFFER_BIT = 0x4000;
	public static final int LINES = 0x0001;
	public static final int TRIANGLE_FAN = 0x0006;
	public static final int SRC_ALPHA = 0x0302;
	public static final int ONE_MINUS_SRC_ALPHA = 0x0303;
	public static final int BLEND = 0x0BE2;
	public static final int TEXTURE_2D = 0x0DE1;
	public static final int FLOAT = 0x1406;
	public static final int TEXTURE0 = 0x84C0;
	public static final int ARRAY_BUFFER = 0x8892;
	public static final int DYNAMIC_DRAW = 0x88E8;

	protected WebGLRenderingContext() {
	}

	// Shaders and programs

	public final native WebGLShader createShader(int type) /*-{
		return this.createShader(type);
	}-*/;

	public final native void shaderSource(WebGLShader shader, String source) /*-{
		this.shaderSource(shader, source);
	}-*/;

	public final native void compileShader(WebGLShader shader) /*-{
		this.compileShader(shader);
	}-*/;

	public final native boolean getShaderParameterb(WebGLShader shader, int pname) /*-{
		return !!this.getShaderParameter(shader, pname);
	}-*/;

	public final native String getShaderInfoLog(WebGLShader shader) /*-{
		return this.getShaderInfoLog(shader);
	}-*/;

	public final native WebGLProgram createProgram() /*-{
		return this.createProgram();
	}-*/;

	public final native void attachShader(WebGLProgram program, WebGLShader shader) /*-{
		this.attachShader(program, shader);
	}-*/;

	public final native void linkProgram(WebGLProgram program) /*-{
		this.linkProgram(program);
	}-*/;

	public final native boolean getProgramParameterb(WebGLProgram program, int pname) /*-{
		return !!this.getProgramParameter(program, pname);
	}-*/;

	public final native void useProgram(WebGLProgram program) /*-{
		this.useProgram(program);
	}-*/;

	public final native int getAttribLocation(WebGLProgram program, String name) /*-{
		return this.getAttribLocation(program, name);
	}-*/;

	public final native WebGLUniformLocation getUniformLocation(WebGLProgram program, String name) /*-{
		return this.getUniformLocation(program, name);
	}-*/;

	// Textures

	public final native WebGLTexture createTexture() /*-{
		return this.createTexture();
	}-*/;

	public final native void deleteTexture(WebGLTexture texture) /*-{
		this.deleteTexture(texture);
	}-*/;

	public final native void activeTexture(int texture) /*-{
		this.activeTexture(texture);
	}-*/;

	public final native void bindTexture(int target, WebGLTexture texture) /*-{
		this.bindTexture(target, texture);
	}-*/;

	/** Uploads an image, canvas or video element. */
	public final native void texImage2D(int target, int level, int internalformat, int format, int type, JavaScriptObject source) /*-{
		this.texImage2D(target, level, internalformat, format, type, source);
	}-*/;

	public final native void texImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, ArrayBufferView pixels) /*-{
		this.texImage2D(target, level, internalformat, width, height, border, format, type, pixels);
	}-*/;

	public final native void texParameteri(int target, int pname, int param) /*-{
		this.texParameteri(target, pname, param);
	}-*/;

	public final native void generateMipmap(int target) /*-{
		this.generateMipmap(target);
	}-*/;

	// Buffers and drawing

	public final native WebGLBuffer createBuffer() /*-{
		return this.createBuffer();
	}-*/;

	public final native void bindBuffer(int target, WebGLBuffer buffer) /*-{
		this.bindBuffer(target, buffer);
	}-*/;

	public final native void bufferData(int target, ArrayBufferView data, int usage) /*-{
		this.bufferData(target, data, usage);
	}-*/;

	public final native void bufferSubData(int target, int offset, ArrayBufferView data) /*-{
		this.bufferSubData(target, offset, data);
	}-*/;

	public final native void enableVertexAttribArray(int index) /*-{
		this.enableVertexAttribArray(index);
	}-*/;

	public final native void vertexAttribPointer(int index, int size, int type, boolean normalized, int stride, int offset) /*-{
		this.vertexAttribPointer(index, size, type, normalized, stride, offset);
	}-*/;

	public final native void drawArrays(int mode, int first, int count) /*-{
		this.drawArrays(mode, first, count);
	}-*/;

	// State

	public final native void viewport(int x, int y, int width, int height) /*-{
		this.viewport(x, y, width, height);
	}-*/;

	public final native void clearColor(float red, float green, float blue, float alpha) /*-{
		this.clearColor(red, green, blue, alpha);
	}-*/;

	public final native void clear(int mask) /*-{
		this.clear(mask);
	}-*/;

	public final native void enable(int cap) /*-{
		this.enable(cap);
	}-*/;

	public final native void blendFunc(int sfactor, int dfactor) /*-{
		this.blendFunc(sfactor, dfactor);
	}-*/;

	// Uniforms

	/** value holds 16 floats; WebGL reads them column by column. */
	public final native void uniformMatrix4fv(WebGLUniformLocation location, boolean transpose, float[] value) /*-{
		this.uniformMatrix4fv(location, transpose, new Float32Array(value));
	}-*/;

	public final native void uniform1i(WebGLUniformLocation location, int x) /*-{
		this.uniform1i(location, x);
	}-*/;

	public final native void uniform1f(WebGLUniformLocation location, float x) /*-{
		this.uniform1f(location, x);
	}-*/;

	public final native void uniform2f(WebGLUniformLocation location, float x, float y) /*-{
		this.uniform2f(location, x, y);
	}-*/;

	public final native void uniform4f(WebGLUniformLocation location, float x, float y, float z, float w) /*-{
		this.uniform4f(location, x, y, z, w);
	}-*/;
}
