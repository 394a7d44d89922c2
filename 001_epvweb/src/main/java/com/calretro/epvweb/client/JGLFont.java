package com.calretro.epvweb.client;

import com.googlecode.gwtgl.binding.WebGLTexture;

//-------------------------------------------------------------------
// Lays out text as textured quads over the font atlas (Resources.fonttexture):
// 16x16 tiles of font_texture_tilesize pixels, the glyph of character code c in
// tile column c%16, row c/16; font_texture_metrics holds each glyph's advance
// in pixels (0 = no glyph).
//

public class JGLFont {

	public static WebGLTexture fontTexture = null;

	public static int font_texture_dimension = 512;
	public static int font_texture_tilesize = 32;
	public static int[] font_texture_metrics = {
		0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
		9,11,12,19,16,23,20,8,11,11,13,19,9,10,9,9,
		16,16,16,16,16,16,16,16,16,16,10,10,19,19,19,14,
		23,18,18,17,19,16,16,19,19,9,9,18,15,23,19,20,
		17,20,18,17,16,19,18,25,18,17,17,11,9,11,19,12,
		12,16,17,14,17,16,11,17,17,9,9,16,9,24,17,16,
		17,17,12,14,12,17,15,21,15,15,14,17,9,17,19,0,
		0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
		9,11,16,16,15,16,9,12,12,23,13,15,19,10,23,12,
		12,19,11,11,12,17,15,9,12,11,13,15,24,24,24,14,
		18,18,18,18,18,18,25,17,16,16,16,16,9,9,9,9,
		19,19,20,20,20,20,20,19,20,19,19,19,19,17,17,17,
		16,16,16,16,16,16,24,14,16,16,16,16,9,9,9,9,
		16,17,16,16,16,16,16,19,16,17,17,17,17,15,17,15
	};

	// Writes 4 vertices (x,y) per glyph to coords and texcoords, for TRIANGLE_FAN.
	// A glyph is 1*scale high; the text block spans x..x+width, y-height..y, laid
	// out like the sprites: y gets the glyph's bottom row (the larger texcoord t),
	// y-height its top row. Returns the number of quads; the block size goes in
	// outW[0], outH[0].
	public static int RenderText(float x, float y, float scale, String text, int maxChars,
			int dim, int tile, int[] metrics, float[] coords, float[] texcoords, float[] outW, float[] outH)
	{
		int n = Math.min(text.length(), maxChars);
		float fPen = x;
		for (int i=0; i<n; i++) {
			int c = text.charAt(i);
			if (c > 255 || metrics[c] == 0)
				c = '?';
			float fAdvance = scale * metrics[c] / tile;
			float u0 = (float)((c % 16) * tile) / dim;
			float u1 = u0 + (float)metrics[c] / dim;
			float vTop = (float)((c / 16) * tile) / dim;
			float vBottom = vTop + (float)tile / dim;
			float[] quad = { fPen, y, fPen+fAdvance, y, fPen+fAdvance, y-scale, fPen, y-scale };
			float[] tex = { u0, vBottom, u1, vBottom, u1, vTop, u0, vTop };
			for (int k=0; k<8; k++) {
				coords[i*8+k] = quad[k];
				texcoords[i*8+k] = tex[k];
			}
			fPen += fAdvance;
		}
		outW[0] = fPen - x;
		outH[0] = scale;
		return n;
	}
}
