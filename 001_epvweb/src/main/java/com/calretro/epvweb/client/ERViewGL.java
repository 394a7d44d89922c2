/*
 * Renders with a single WebGL context through two shared dynamic vertex buffers of
 * GEOMETRY_BUFFER_SIZE floats each, one for positions and one for texture coordinates, created in
 * InitGL, which must run before any render call. Each render method selects one of six shader
 * slots (0 to 2 for images by bytes per voxel, 3 for text, 4 for sprites, 5 for lines), turns on
 * source-alpha blending, overwrites the start of the buffers with its vertices, sets the uniforms
 * and draws. Sprite and image draws use m_fGlobalAlpha and text and line draws use m_fTextAlpha,
 * all multiplied with m_mPostProj.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERImage;
import com.calretro.epvweb.shared.JVolume;
import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;
import com.googlecode.gwtgl.array.Float32Array;
import com.googlecode.gwtgl.binding.WebGLBuffer;
import com.googlecode.gwtgl.binding.WebGLRenderingContext;
import com.googlecode.gwtgl.binding.WebGLTexture;

//-------------------------------------------------------------------
// Draws images, sprites, text and lines through WebGL shader programs
//


public class ERViewGL {

	WebGLRenderingContext _GL;

	WebGLBuffer coordsBuffer = null;
	WebGLBuffer texturecoordsBuffer = null;

	static int GEOMETRY_BUFFER_SIZE = 512;
	float[] coords = new float[GEOMETRY_BUFFER_SIZE];
	float[] texcoords = new float[GEOMETRY_BUFFER_SIZE];

	float[] coords2 = new float[GEOMETRY_BUFFER_SIZE];
	float[] texcoords2 = new float[GEOMETRY_BUFFER_SIZE];

	Float32Array coordsArray;
	Float32Array texcoordsArray;

	/**
	 * Each entry is created empty in the constructor, and the render methods read its program and
	 * attribute and uniform handles.
	 */
	ShaderAttributes[] m_shaders = new ShaderAttributes[6];
	Matrix4x4f m_mPostProj = new Matrix4x4f();
	float m_fGlobalAlpha, m_fTextAlpha;

	public ERViewGL()
	{
		for(int i=0; i<6; i++) 
			m_shaders[i] = new ShaderAttributes();
	}

	/**
	 * Allocates both buffers at full size with DYNAMIC_DRAW; later draws only replace their
	 * contents from offset 0 through bufferSubData.
	 */
	public void InitGL(WebGLRenderingContext gl)
	{
		_GL = gl;

		coordsBuffer = _GL.createBuffer();
		_GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, coordsBuffer);
		coordsArray = Float32Array.create(coords);		
		_GL.bufferData(WebGLRenderingContext.ARRAY_BUFFER, coordsArray, WebGLRenderingContext.DYNAMIC_DRAW);

		texturecoordsBuffer = _GL.createBuffer();
		_GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, texturecoordsBuffer);
		texcoordsArray = Float32Array.create(texcoords);
		_GL.bufferData(WebGLRenderingContext.ARRAY_BUFFER, texcoordsArray, WebGLRenderingContext.DYNAMIC_DRAW);
	}

	void ClearScreen(Vector3f color, float alpha) {
		_GL.clearColor(color.x, color.y, color.z, alpha);
		_GL.clear(WebGLRenderingContext.COLOR_BUFFER_BIT | WebGLRenderingContext.DEPTH_BUFFER_BIT);
	}

	/**
	 * Draws one quad as a fan of 4 two-component vertices; _coords and _texcoords must each fit in
	 * GEOMETRY_BUFFER_SIZE floats, since set copies them into the fixed arrays.
	 */
	void RenderSprite(WebGLTexture texture, float[] _coords, float[] _texcoords) {
		//use the sprite shader
		_GL.useProgram(m_shaders[4].m_shaderProgram );
		_GL.enable(WebGLRenderingContext.BLEND);
		_GL.blendFunc(WebGLRenderingContext.SRC_ALPHA, WebGLRenderingContext.ONE_MINUS_SRC_ALPHA);

		_GL.enableVertexAttribArray(m_shaders[4].m_a_positionHandle);
		_GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, coordsBuffer);
		coordsArray.set(_coords);
		_GL.bufferSubData(WebGLRenderingContext.ARRAY_BUFFER, 0, coordsArray);
		_GL.vertexAttribPointer(m_shaders[4].m_a_positionHandle, 2, WebGLRenderingContext.FLOAT, false, 0, 0);

		_GL.enableVertexAttribArray(m_shaders[4].m_a_texcoordHandle);
		_GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, texturecoordsBuffer);
		texcoordsArray.set(_texcoords);
		_GL.bufferSubData(WebGLRenderingContext.ARRAY_BUFFER, 0, texcoordsArray);			
		_GL.vertexAttribPointer(m_shaders[4].m_a_texcoordHandle, 2, WebGLRenderingContext.FLOAT, false, 0, 0);

		_GL.uniformMatrix4fv(m_shaders[4].m_u_mTransformHandle, false, m_mPostProj.data);			
		_GL.uniform1i(m_shaders[4].m_u_samplerHandle, 0);
		_GL.uniform1f(m_shaders[4].m_u_alphaHandle, m_fGlobalAlpha);

		_GL.activeTexture(WebGLRenderingContext.TEXTURE0);			
		_GL.bindTexture(WebGLRenderingContext.TEXTURE_2D, texture);  			
		_GL.drawArrays(WebGLRenderingContext.TRIANGLE_FAN, 0, 4);
	}


	static float[] wl_mod = new float[4];
	/**
	 * Draws every downloaded block of a volume image with window/level applied. An image that is
	 * neither downloaded nor a thumbnail first draws its thumbnail underneath and reports the
	 * camera position, then draws whatever blocks are already present on top.
	 */
	void RenderImage(ERImage pImg, ERViewport pView,  Matrix4x4f mInView)
	{
		if(pImg == null) return;		//TODO: THIS SHOULD NEVER HAPPEN
		if(pView == null) return;		//TODO: THIS SHOULD NEVER HAPPEN
		JVolume pGLImg = pImg;

		if (!pImg.IsDownloaded() && !pImg.IsThumb() )
		{
			RenderImage(pImg.GetThumbnail(), pView, mInView);
			pImg.CameraLookingFrom(pView.GetPosition());
		}
		int ish = 1;


		// One byte per voxel selects shader 0, two bytes shader 1, and so on.
		ish = pGLImg.BytesPerVoxel()-1;
		_GL.useProgram(m_shaders[ish].m_shaderProgram );
		_GL.enable(WebGLRenderingContext.BLEND);
		_GL.blendFunc(WebGLRenderingContext.SRC_ALPHA, WebGLRenderingContext.ONE_MINUS_SRC_ALPHA);

		float fWindow = pView.GetWLWindow();
		float fLevel  = pView.GetWLLevel();

		float black = pGLImg.GetBlackVoxelValue(fWindow, fLevel);
		float white = pGLImg.GetWhiteVoxelValue(fWindow, fLevel);
		float fw = pGLImg.VoxelToTexel(white);
		float fb = pGLImg.VoxelToTexel(black);

		// These give a linear map from texel t to t*one_over_b - a_over_b, which sends fb to 0 and
		// fw to 1: with fb 0.2 and fw 0.6 the pair is (2.5, -0.5), so t 0.4 gives 0.5.
		float one_over_b = 1 / (fw - fb);
		float a_over_b =      fb / (fw - fb);


		// One unit quad serves as both position and texture coordinate; each block's U2W and U2T
		// matrices map it to that block's place in the world and in its texture.
		float[] units = {0, 0, 0,  1, 0, 0,  1, 1, 0,  0, 1, 0};

		Matrix4x4f mPostProj = m_mPostProj;
		Matrix4x4f mW2P =  mPostProj.multiply(pView.GetWorldToProjected(mInView));

		//upload the unit quad as positions and texture coordinates
		_GL.enableVertexAttribArray(m_shaders[ish].m_a_positionHandle);
		_GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, coordsBuffer);
		coordsArray.set(units);
		_GL.bufferSubData(WebGLRenderingContext.ARRAY_BUFFER, 0, coordsArray);
		_GL.vertexAttribPointer(m_shaders[ish].m_a_positionHandle, 3, WebGLRenderingContext.FLOAT, false, 0, 0);

		_GL.enableVertexAttribArray(m_shaders[ish].m_a_texcoordHandle);
		_GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, texturecoordsBuffer);
		texcoordsArray.set(units);
		_GL.bufferSubData(WebGLRenderingContext.ARRAY_BUFFER, 0, texcoordsArray);			
		_GL.vertexAttribPointer(m_shaders[ish].m_a_texcoordHandle, 3, WebGLRenderingContext.FLOAT, false, 0, 0);

		_GL.uniformMatrix4fv(m_shaders[ish].m_u_mW2P, false, mW2P.data);
		_GL.uniform2f(m_shaders[ish].m_u_wlHandle, one_over_b, -a_over_b);
		_GL.uniform1i(m_shaders[ish].m_u_samplerHandle, 0);
		_GL.uniform1f(m_shaders[ish].m_u_alphaHandle, m_fGlobalAlpha);

		for(int cBlock=0; cBlock < pGLImg.GetNumBlocks(); cBlock++)
		{
			if(pGLImg.GetBlockDescriptor(cBlock).IsDownloaded())
			{
				_GL.uniformMatrix4fv(m_shaders[ish].m_u_mU2W, false, pGLImg.GetBlockDescriptor(cBlock).UnitsToWorldCoords.data);
				_GL.uniformMatrix4fv(m_shaders[ish].m_u_mU2T, false, pGLImg.GetBlockDescriptor(cBlock).UnitsToTextureCoords.data);
				_GL.activeTexture(WebGLRenderingContext.TEXTURE0);			
				// Each texture is locked only for its own draw call and released straight after.
				_GL.bindTexture(WebGLRenderingContext.TEXTURE_2D, (WebGLTexture) pGLImg.LockTexture(cBlock));  			
				_GL.drawArrays(WebGLRenderingContext.TRIANGLE_FAN, 0, 4);
				pGLImg.ReleaseTexture(cBlock);									
			}
		}
	}

	class TextRenderParam {
		public float[] _coords;
		public float[] _texcoords;
		public int numQuads;
		public Vector3f color;
		public float alpha;
	};

	/**
	 * Draws p.numQuads glyph quads as separate 4-vertex fans starting at vertex i*4, all sampling
	 * the shared font texture and tinted by p.color with p.alpha.
	 */
	void RenderText(TextRenderParam p)
	{
		_GL.useProgram(m_shaders[3].m_shaderProgram );
		_GL.enable(WebGLRenderingContext.BLEND);
		_GL.blendFunc(WebGLRenderingContext.SRC_ALPHA, WebGLRenderingContext.ONE_MINUS_SRC_ALPHA);

		_GL.enableVertexAttribArray(m_shaders[3].m_a_positionHandle);
		_GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, coordsBuffer);
		coordsArray.set(p._coords);
		_GL.bufferSubData(WebGLRenderingContext.ARRAY_BUFFER, 0, coordsArray);
		_GL.vertexAttribPointer(m_shaders[3].m_a_positionHandle, 2, WebGLRenderingContext.FLOAT, false, 0, 0);

		_GL.enableVertexAttribArray(m_shaders[3].m_a_texcoordHandle);
		_GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, texturecoordsBuffer);
		texcoordsArray.set(p._texcoords);
		_GL.bufferSubData(WebGLRenderingContext.ARRAY_BUFFER, 0, texcoordsArray);			
		_GL.vertexAttribPointer(m_shaders[3].m_a_texcoordHandle, 2, WebGLRenderingContext.FLOAT, false, 0, 0);

		_GL.uniformMatrix4fv(m_shaders[3].m_u_mTransformHandle, false, m_mPostProj.data);			
		_GL.uniform1i(m_shaders[3].m_u_samplerHandle, 0);
		_GL.uniform1f(m_shaders[3].m_u_alphaHandle, m_fTextAlpha);

		_GL.uniform4f(m_shaders[3].m_u_penColorHandle, p.color.x, p.color.y, p.color.z, p.alpha);
		_GL.activeTexture(WebGLRenderingContext.TEXTURE0);			
		_GL.bindTexture(WebGLRenderingContext.TEXTURE_2D, JGLFont.fontTexture);  	

		for(int i=0;i<p.numQuads;i++)
			_GL.drawArrays(WebGLRenderingContext.TRIANGLE_FAN, i*4, 4);

	}


	/**
	 * Draws numLines separate segments from pairs of 2D vertices starting at vertex i*2; each line
	 * uses the text alpha times the pen alpha.
	 */
	void RenderLine(float[] _coords, int numLines, Vector3f color, float alpha)
	{
		_GL.useProgram(m_shaders[5].m_shaderProgram );
		_GL.enable(WebGLRenderingContext.BLEND);
		_GL.blendFunc(WebGLRenderingContext.SRC_ALPHA, WebGLRenderingContext.ONE_MINUS_SRC_ALPHA);

		_GL.enableVertexAttribArray(m_shaders[5].m_a_positionHandle);
		_GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, coordsBuffer);
		coordsArray.set(_coords);
		_GL.bufferSubData(WebGLRenderingContext.ARRAY_BUFFER, 0, coordsArray);
		_GL.vertexAttribPointer(m_shaders[5].m_a_positionHandle, 2, WebGLRenderingContext.FLOAT, false, 0, 0);

		_GL.uniformMatrix4fv(m_shaders[5].m_u_mTransformHandle, false, m_mPostProj.data);			
		_GL.uniform1f(m_shaders[5].m_u_alphaHandle, m_fTextAlpha);					
		_GL.uniform4f(m_shaders[5].m_u_penColorHandle, color.x, color.y, color.z, alpha);

		for(int i=0;i<numLines;i++)
			_GL.drawArrays(WebGLRenderingContext.LINES, i*2, 2);
	}

};
