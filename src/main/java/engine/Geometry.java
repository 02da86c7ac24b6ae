package engine;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import engine.shaders.Shader;

/**
 * The VBOs of one mesh: positions, texture coordinates and indices.
 */
public class Geometry {
    /** Vertex, texture coordinate and index buffer names. */
    private final int[] vbo = new int[3];
    private final int vertexCount, indexCount;
    private final boolean textured;

    Geometry(float[] vertices, int vUsage, float[] texCoords, int tUsage, int[] indices, int iUsage) {
        GLES20.glGenBuffers(3, vbo, 0);
        vertexCount = vertices.length / 3;
        upload(GLES20.GL_ARRAY_BUFFER, vbo[0], floats(vertices), vertices.length * 4, vUsage);
        textured = texCoords != null;
        if (textured) {
            upload(GLES20.GL_ARRAY_BUFFER, vbo[1], floats(texCoords), texCoords.length * 4, tUsage);
        }
        indexCount = indices == null ? 0 : indices.length;
        if (indexCount > 0) {
            // GLES 2.0 draws 16-bit indices.
            ByteBuffer b = ByteBuffer.allocateDirect(indexCount * 2).order(ByteOrder.nativeOrder());
            for (int i : indices) {
                b.putShort((short) i);
            }
            upload(GLES20.GL_ELEMENT_ARRAY_BUFFER, vbo[2], b.rewind(), indexCount * 2, iUsage);
        }
    }

    private static Buffer floats(float[] data) {
        return ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(data).rewind();
    }

    private static void upload(int target, int name, Buffer data, int bytes, int usage) {
        GLES20.glBindBuffer(target, name);
        GLES20.glBufferData(target, bytes, data, usage);
        GLES20.glBindBuffer(target, 0);
    }

    /** The GL name of the vertex (position) VBO. */
    public int getVertexBuffer() {
        return vbo[0];
    }

    /** Writes vertex index's 3 floats from xyz into the given VBO. */
    public void updateVertex(int vbo, FloatBuffer xyz, int index) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, index * 12, 12, xyz);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /** Binds positions and texture coordinates, draws, then disables every attribute array. */
    void draw(int mode) {
        attribute(0, vbo[0], 3);
        if (textured) {
            attribute(1, vbo[1], 2);
        }
        if (indexCount > 0) {
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vbo[2]);
            GLES20.glDrawElements(mode, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        } else {
            GLES20.glDrawArrays(mode, 0, vertexCount);
        }
        for (int i = 0; i < Shader.ATTRIBUTES.length; i++) {
            GLES20.glDisableVertexAttribArray(i);
        }
    }

    /** Feeds attribute slot from a VBO of size floats per vertex. */
    public static void attribute(int slot, int vbo, int size) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        GLES20.glEnableVertexAttribArray(slot);
        GLES20.glVertexAttribPointer(slot, size, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /** Frees the VBOs. */
    void delete() {
        GLES20.glDeleteBuffers(3, vbo, 0);
    }
}
