/*
 * Compiles and links a vertex and fragment program, binding each ATTRIBUTES name to its index so
 * that Geometry.attribute slots mean the same in every program, then caches the uniform locations
 * the default program reads. A caller runs use, then setMatrix, setTexture and setColor;
 * ParticleShader passes its own sources to the protected constructor and adds its own uniforms.
 */
package engine.shaders;

import android.opengl.GLES20;
import android.util.Log;

import engine.texture.Texture;

/**
 * A linked GLSL ES 2.0 program. The default one draws textured, palette-coloured meshes.
 */
public class Shader {
    /** Attribute slots shared by all programs: a name's index is its location. */
    public static final String[] ATTRIBUTES = {"a_Position", "a_TexCoord", "a_Offset", "a_Aux", "a_Frame"};

    /**
     * Passes texture coordinates through unchanged; a_Position's w is 1 when only three floats are
     * fed, as Geometry does.
     */
    private static final String VERTEX =
            "uniform mat4 u_MVP;\n"
            + "attribute vec4 a_Position;\n"
            + "attribute vec2 a_TexCoord;\n"
            + "varying vec2 v_TexCoord;\n"
            + "void main() {\n"
            + "  v_TexCoord = a_TexCoord;\n"
            + "  gl_Position = u_MVP * a_Position;\n"
            + "}\n";

    /**
     * u_Textured picks the colour: at 0 mix gives white, so the fragment is u_Color alone; at 1 it
     * is u_Color times the texel.
     */
    private static final String FRAGMENT =
            "precision mediump float;\n"
            + "uniform sampler2D u_Texture;\n"
            + "uniform float u_Textured;\n"
            + "uniform vec4 u_Color;\n"
            + "varying vec2 v_TexCoord;\n"
            + "void main() {\n"
            + "  gl_FragColor = u_Color * mix(vec4(1.0), texture2D(u_Texture, v_TexCoord), u_Textured);\n"
            + "}\n";

    protected final int program;
    private final int mvp, texture, textured, color;

    public Shader() {
        this(VERTEX, FRAGMENT);
    }

    protected Shader(String vertexSource, String fragmentSource) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        // Bindings take effect only at link, so they must come before glLinkProgram.
        for (int i = 0; i < ATTRIBUTES.length; i++) {
            GLES20.glBindAttribLocation(program, i, ATTRIBUTES[i]);
        }
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("Shader", "link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        // Looked up after linking; a program lacking a name, such as ParticleShader's for
        // u_Textured and u_Color, gets -1 and the setters below do nothing for it.
        mvp = uniform("u_MVP");
        texture = uniform("u_Texture");
        textured = uniform("u_Textured");
        color = uniform("u_Color");
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("Shader", "compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /** The location of a uniform; -1 (ignored by GL) when the program has none. */
    protected int uniform(String name) {
        return GLES20.glGetUniformLocation(program, name);
    }

    public void use() {
        GLES20.glUseProgram(program);
    }

    /** Sets the model-view-projection matrix. */
    public void setMatrix(float[] m) {
        GLES20.glUniformMatrix4fv(mvp, 1, false, m, 0);
    }

    /** Binds the texture to unit 0; null draws the colour alone. */
    public void setTexture(Texture t) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Binding 0 with u_Textured 0 leaves the colour alone, as Player's untextured lights need.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t == null ? 0 : t.id);
        GLES20.glUniform1i(texture, 0);
        GLES20.glUniform1f(textured, t == null ? 0f : 1f);
    }

    public void setColor(float[] rgba) {
        GLES20.glUniform4fv(color, 1, rgba, 0);
    }
}
