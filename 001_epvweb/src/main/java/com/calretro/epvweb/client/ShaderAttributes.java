package com.calretro.epvweb.client;

import com.googlecode.gwtgl.binding.WebGLProgram;
import com.googlecode.gwtgl.binding.WebGLUniformLocation;

//-------------------------------------------------------------------
// The handles of one linked shader program: set by EPVWeb.initShaders,
// read by ERViewGL. Image programs (M8, M16, C24) use the W/L and matrix
// uniforms, the 2-D programs (A8, RGBA, Flat) penCol and mTransform.
//

public class ShaderAttributes {
	public WebGLProgram m_shaderProgram;
	public int m_a_positionHandle;
	public int m_a_texcoordHandle;
	public WebGLUniformLocation m_u_alphaHandle;		// globalAlpha
	public WebGLUniformLocation m_u_samplerHandle;		// myTexture
	public WebGLUniformLocation m_u_wlHandle;			// cWL
	public WebGLUniformLocation m_u_mU2W;				// mUnitsToWorld
	public WebGLUniformLocation m_u_mU2T;				// mUnitsToTex
	public WebGLUniformLocation m_u_mW2P;				// mWorldToProjected
	public WebGLUniformLocation m_u_penColorHandle;		// penCol
	public WebGLUniformLocation m_u_mTransformHandle;	// mTransform
}
