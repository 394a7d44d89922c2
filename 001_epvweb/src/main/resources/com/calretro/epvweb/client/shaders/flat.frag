// Lines: the pen colour.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
uniform vec4 penCol;
uniform float globalAlpha;

void main() {
	gl_FragColor = vec4(penCol.rgb, penCol.a * globalAlpha);
}
