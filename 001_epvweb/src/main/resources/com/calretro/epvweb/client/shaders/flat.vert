// 2-D programs (A8 text, RGBA sprites, Flat lines): projected x,y through mTransform.
// Matrix4x4f.data is row-major and goes to uniformMatrix4fv with transpose=false, so
// GLSL receives the matrix transposed: v * M (= M*v).
attribute vec2 a_position;
attribute vec2 a_texcoord;
uniform mat4 mTransform;
varying vec2 v_texcoord;

void main() {
	gl_Position = vec4(a_position, 0.0, 1.0) * mTransform;
	v_texcoord = a_texcoord;
}
