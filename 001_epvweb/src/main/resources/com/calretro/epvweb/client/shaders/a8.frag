// Text: the font atlas's alpha masks the pen colour.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
uniform sampler2D myTexture;
uniform vec4 penCol;
uniform float globalAlpha;
varying vec2 v_texcoord;

void main() {
	gl_FragColor = vec4(penCol.rgb, penCol.a * globalAlpha * texture2D(myTexture, v_texcoord).a);
}
