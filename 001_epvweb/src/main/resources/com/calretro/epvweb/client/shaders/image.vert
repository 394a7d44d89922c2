// Image programs (M8, M16, C24): a unit quad placed in world space by mUnitsToWorld,
// textured through mUnitsToTex, projected by mWorldToProjected.
// Matrix4x4f.data is row-major and goes to uniformMatrix4fv with transpose=false, so
// GLSL receives each matrix transposed: vectors multiply from the left, v * M (= M*v).
attribute vec3 a_position;
attribute vec3 a_texcoord;
uniform mat4 mUnitsToWorld;
uniform mat4 mUnitsToTex;
uniform mat4 mWorldToProjected;
varying vec2 v_texcoord;

void main() {
	gl_Position = (vec4(a_position, 1.0) * mUnitsToWorld) * mWorldToProjected;
	v_texcoord = (vec4(a_texcoord, 1.0) * mUnitsToTex).xy;
}
