// 16-bit monochrome: each word is uploaded as RGBA / UNSIGNED_SHORT_4_4_4_4, R = bits 15-12
// ... A = bits 3-0; each channel reads n/15. The word/65535 is rebuilt from the nibbles
// (linear in the channels, so the LINEAR filter still interpolates the whole word).
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
uniform sampler2D myTexture;
uniform vec2 cWL;
uniform float globalAlpha;
varying vec2 v_texcoord;
varying vec2 v_texmin;
varying vec2 v_texmax;

void main() {
	vec4 n = texture2D(myTexture, clamp(v_texcoord, v_texmin, v_texmax));
	float v = dot(n, vec4(61440.0, 3840.0, 240.0, 15.0)) / 65535.0;
	v = v * cWL.x + cWL.y;
	gl_FragColor = vec4(vec3(clamp(v, 0.0, 1.0)), globalAlpha);
}
