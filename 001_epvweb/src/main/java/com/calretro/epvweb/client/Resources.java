/*
 * Gives the client, through one shared instance, the GLSL text of two vertex and six fragment
 * shaders and six images, each read from its @Source path.
 */
package com.calretro.epvweb.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.resources.client.TextResource;

//-------------------------------------------------------------------
// Shader sources and images of the viewer (files under resources/.../client/)
//

public interface Resources extends ClientBundle {

	/**
	 * GWT.create builds the bundle's implementation; keeping it in one constant means all callers
	 * share it.
	 */
	public static final Resources INSTANCE = GWT.create(Resources.class);

	@Source("shaders/image.vert")
	TextResource imageVertexShader();

	@Source("shaders/flat.vert")
	TextResource flatVertexShader();

	@Source("shaders/m8.frag")
	TextResource fragmentShaderM8();

	@Source("shaders/m16.frag")
	TextResource fragmentShaderM16();

	@Source("shaders/c24.frag")
	TextResource fragmentShaderC24();

	@Source("shaders/a8.frag")
	TextResource fragmentShaderA8();

	@Source("shaders/rgba.frag")
	TextResource fragmentShaderRGBA();

	@Source("shaders/flat.frag")
	TextResource fragmentShaderFlat();

	/**
	 * The atlas whose 16x16 tile grid and advance table JGLFont lays text out over.
	 */
	@Source("images/fonttexture.png")
	ImageResource fonttexture();

	@Source("images/eradlogo.png")
	ImageResource eradlogo();

	@Source("images/grad.png")
	ImageResource grad();

	@Source("images/erring1.png")
	ImageResource erring1();

	@Source("images/erring2.png")
	ImageResource erring2();

	@Source("images/erring3.png")
	ImageResource erring3();
}
