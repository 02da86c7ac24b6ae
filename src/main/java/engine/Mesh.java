package engine;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.util.ArrayList;
import java.util.List;

import engine.math.Vec3;
import engine.shaders.Shader;
import engine.texture.Texture;

/**
 * Something drawn each frame: geometry, the shader that draws it, a place, a scale and parts.
 */
public class Mesh {
    /** Solid colours by index: 4 is the ship's own colour, 1 its flash. */
    private static final float[][] PALETTE = {
            {1f, 1f, 1f, 1f}, {1f, 0.2f, 0.15f, 1f}, {0.3f, 0.9f, 0.3f, 1f}, {0.3f, 0.5f, 1f, 1f}, {0.7f, 0.85f, 1f, 1f}};
    private static final float[] MODEL = new float[16], VIEW_MODEL = new float[16], MVP = new float[16];

    protected Geometry geometry;
    private float[] vertices, texCoords;
    private int[] indices;
    private int vUsage, tUsage, iUsage;
    private int drawMode = GLES20.GL_TRIANGLES;
    private boolean transparent;
    private Shader shader;
    private Texture texture;
    private float range = Float.POSITIVE_INFINITY;
    private final Vec3 position = new Vec3();
    /** The position plus the parent's, found each frame. */
    private final Vec3 world = new Vec3();
    private final Vec3 scale = new Vec3(1, 1, 1);
    private final List<Mesh> parts = new ArrayList<>();
    private Mesh parent;
    private int colorIndex;

    public Mesh() {
    }

    public void setDrawMode(int glMode) {
        drawMode = glMode;
    }

    /** Blends while drawing. */
    public void setTransparent(boolean blend) {
        transparent = blend;
    }

    /** (Re)creates the VBOs. Normals and colours are read by no shader and not uploaded. */
    public void setBuffers(float[] vertices, int vUsage, float[] normals, int nUsage, float[] texCoords, int tUsage,
                           float[] colors, int cUsage, int[] indices, int iUsage) {
        this.vertices = vertices;
        this.vUsage = vUsage;
        this.texCoords = texCoords;
        this.tUsage = tUsage;
        this.indices = indices;
        this.iUsage = iUsage;
        if (geometry != null) {
            geometry.delete();
        }
        geometry = new Geometry(vertices, vUsage, texCoords, tUsage, indices, iUsage);
    }

    /** Rebuilds the VBOs from the kept arrays in a new GL context. */
    public void reload() {
        if (vertices != null) {
            geometry = new Geometry(vertices, vUsage, texCoords, tUsage, indices, iUsage);
        }
    }

    public void attachTo(Shader shader, boolean reload) {
        this.shader = shader;
        if (reload) {
            reload();
        }
    }

    public void setRenderer(Shader shader) {
        attachTo(shader, false);
    }

    public void setTexture(Texture t) {
        texture = t;
    }

    /** Not drawn when farther than range from the camera. */
    public void setRange(float range) {
        this.range = range;
    }

    public Vec3 getPosition() {
        return position;
    }

    public void setPosition(float x, float y, float z) {
        position.set(x, y, z);
    }

    public void setScale(float x, float y, float z) {
        scale.set(x, y, z);
    }

    public float getX() {
        return position.x;
    }

    public float getY() {
        return position.y;
    }

    public float getZ() {
        return position.z;
    }

    /** Parts are drawn after this mesh, offset by its position. */
    public void addPart(Mesh part) {
        part.parent = this;
        parts.add(part);
    }

    public int getPartCount() {
        return parts.size();
    }

    public Mesh getPart(int i) {
        return parts.get(i);
    }

    public void setColorIndex(int i) {
        colorIndex = i;
    }

    /** Sets the shader up for this mesh; subclasses add their own uniforms after it. */
    protected void draw(Camera camera) {
        shader.use();
        Matrix.setIdentityM(MODEL, 0);
        Matrix.translateM(MODEL, 0, world.x, world.y, world.z);
        Matrix.scaleM(MODEL, 0, scale.x, scale.y, scale.z);
        Matrix.multiplyMM(VIEW_MODEL, 0, camera.getViewMatrix(), 0, MODEL, 0);
        Matrix.multiplyMM(MVP, 0, camera.getProjectionMatrix(), 0, VIEW_MODEL, 0);
        shader.setMatrix(MVP);
        shader.setTexture(texture);
        shader.setColor(PALETTE[colorIndex]);
    }

    /** Draws this mesh when it has a shader and is in range, then its parts. */
    public void render(Camera camera) {
        world.copyFrom(position);
        if (parent != null) {
            world.add(parent.world);
        }
        Vec3 eye = camera.getPosition();
        float dx = world.x - eye.x, dy = world.y - eye.y, dz = world.z - eye.z;
        if (dx * dx + dy * dy + dz * dz > range * range) {
            return;
        }
        if (shader != null && geometry != null) {
            if (transparent) {
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                GLES20.glDepthMask(false);
            }
            draw(camera);
            geometry.draw(drawMode);
            if (transparent) {
                GLES20.glDisable(GLES20.GL_BLEND);
                GLES20.glDepthMask(true);
            }
        }
        for (Mesh part : parts) {
            part.render(camera);
        }
    }
}
