// Image programs (M8, M16, C24): a unit quad placed in world space by mUnitsToWorld,
// textured through mUnitsToTex, projected by mWorldToProjected.
// Matrix4x4f.data is row-major and goes to uniformMatrix4fv with transpose=false, so
// GLSL receives each matrix transposed: vectors multiply from the left, v * M (= M*v).
// v_texmin/v_texmax are the block's first and last texel centres: the fragment shaders clamp
// to them, so that edge pixels (antialiasing) never filter in padding or wrapped texels.
attribute vec3 a_position;
attribute vec3 a_texcoord;
uniform mat4 mUnitsToWorld;
uniform mat4 mUnitsToTex;
uniform mat4 mWorldToProjected;
varying vec2 v_texcoord;
varying vec2 v_texmin;
varying vec2 v_texmax;

void main() {
	gl_Position = (vec4(a_position, 1.0) * mUnitsToWorld) * mWorldToProjected;
	v_texcoord = (vec4(a_texcoord, 1.0) * mUnitsToTex).xy;
	v_texmin = (vec4(0.0, 0.0, 0.0, 1.0) * mUnitsToTex).xy;
	v_texmax = (vec4(1.0, 1.0, 0.0, 1.0) * mUnitsToTex).xy;
}
