// 24-bit colour: RGB texture, window/level per channel: c*cWL.x + cWL.y.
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
	vec3 c = texture2D(myTexture, clamp(v_texcoord, v_texmin, v_texmax)).rgb * cWL.x + cWL.y;
	gl_FragColor = vec4(clamp(c, 0.0, 1.0), globalAlpha);
}
