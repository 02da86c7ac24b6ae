package app.shaders;

import android.opengl.GLES20;
import android.opengl.Matrix;

import engine.Camera;
import engine.Geometry;
import engine.math.Vec3;
import engine.shaders.Shader;

/**
 * Draws a mesh's vertices as point sprites, each showing one tile of a texture atlas.
 * Particles store x negated, so the vertex shader mirrors it back.
 */
public class ParticleShader extends Shader {

    private static final String VERTEX =
            "uniform mat4 u_MVP;\n"
            + "uniform float u_PointSize;\n"
            + "uniform float u_FrameScale;\n"
            + "uniform float u_FramesPerRow;\n"
            + "uniform float u_Animated;\n"
            + "uniform float u_Rotation;\n"
            + "attribute vec3 a_Position;\n"
            + "attribute vec3 a_Offset;\n"
            + "attribute float a_Aux;\n"
            + "attribute float a_Frame;\n"
            + "varying vec2 v_Tile;\n"
            + "varying float v_Angle;\n"
            + "void main() {\n"
            + "  vec3 p = a_Position + a_Offset;\n"
            + "  gl_Position = u_MVP * vec4(-p.x, p.y, p.z, 1.0);\n"
            + "  gl_PointSize = u_PointSize * 100.0 / max(gl_Position.w, 0.1);\n"
            + "  float frame = floor(a_Frame * u_Animated + 0.5);\n"
            + "  v_Tile = vec2(mod(frame, u_FramesPerRow), floor(frame / u_FramesPerRow)) * u_FrameScale;\n"
            + "  v_Angle = u_Rotation + a_Aux;\n"
            + "}\n";

    private static final String FRAGMENT =
            "precision mediump float;\n"
            + "uniform sampler2D u_Texture;\n"
            + "uniform float u_FrameScale;\n"
            + "uniform vec3 u_Tint;\n"
            + "varying vec2 v_Tile;\n"
            + "varying float v_Angle;\n"
            + "void main() {\n"
            + "  vec2 c = gl_PointCoord - 0.5;\n"
            + "  float s = sin(v_Angle), k = cos(v_Angle);\n"
            + "  c = clamp(vec2(k * c.x - s * c.y, s * c.x + k * c.y) + 0.5, 0.0, 1.0);\n"
            + "  gl_FragColor = texture2D(u_Texture, v_Tile + c * u_FrameScale) * vec4(u_Tint, 1.0);\n"
            + "}\n";

    private static final float[] VIEW_PROJECTION = new float[16];

    /** True: alpha blending, false: additive blending (a glow). */
    private final boolean alphaBlend;
    private final int pointSize = uniform("u_PointSize"), frameScale = uniform("u_FrameScale"),
            framesPerRow = uniform("u_FramesPerRow"), animated = uniform("u_Animated"), rotation = uniform("u_Rotation"),
            tint = uniform("u_Tint"), texture = uniform("u_Texture");

    public ParticleShader(boolean alphaBlend) {
        super(VERTEX, FRAGMENT);
        this.alphaBlend = alphaBlend;
    }

    /** Uses the program, sets the view-projection matrix and the blending. */
    public void setCamera(Camera c) {
        use();
        Matrix.multiplyMM(VIEW_PROJECTION, 0, c.getProjectionMatrix(), 0, c.getViewMatrix(), 0);
        setMatrix(VIEW_PROJECTION);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, alphaBlend ? GLES20.GL_ONE_MINUS_SRC_ALPHA : GLES20.GL_ONE);
    }

    /** The sprite size in pixels at distance 100; nearer sprites are larger. */
    public void setPointSize(float s) {
        GLES20.glUniform1f(pointSize, s);
    }

    /** The size of one atlas tile in texture units. */
    public void setFrameScale(float s) {
        GLES20.glUniform1f(frameScale, s);
    }

    public void setFramesPerRow(int n) {
        GLES20.glUniform1f(framesPerRow, n);
    }

    /** Multiplies the texture colour. */
    public void setTint(Vec3 rgb) {
        GLES20.glUniform3f(tint, rgb.x, rgb.y, rgb.z);
    }

    /** A per-particle offset (3 floats) added to the position. */
    public void setPositionVbo(int vbo) {
        Geometry.attribute(2, vbo, 3);
    }

    /** A per-particle angle (1 float) added to the rotation. */
    public void setAuxVbo(int vbo) {
        Geometry.attribute(3, vbo, 1);
    }

    /** The per-particle atlas tile (1 float). */
    public void setFrameVbo(int vbo) {
        Geometry.attribute(4, vbo, 1);
    }

    /** Whether the frame attribute picks the tile; otherwise tile 0. */
    public void setAnimated(boolean b) {
        GLES20.glUniform1f(animated, b ? 1f : 0f);
    }

    public void setTextureUnit(int unit) {
        GLES20.glUniform1i(texture, unit);
    }

    /** Rotates the sprite's texture coordinates, in radians. */
    public void setRotation(float r) {
        GLES20.glUniform1f(rotation, r);
    }
}
