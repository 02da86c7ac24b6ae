package app.particles;

import android.opengl.GLES20;

import app.shaders.SparkRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A fixed pool of count particles. Slots are reused by spawn and the arrays are never reallocated.
 * rebuildBuffers recreates only the GL-side buffers, and GL calls start in the constructor, so
 * construct this on the thread with a current GL context.
 */
public final class SparkParticles extends engine.Mesh {
    private int count;

    /** Particle positions. */
    public engine.math.Vec3[] positions;
    /** Particle velocities. */
    private engine.math.Vec3[] velocities;
    /** Whether the particle is alive or dead. */
    public boolean[] alive;
    /** Current animation frame. */
    private int[] frames;
    private float[] speeds;
    /** Positional data buffer. */
    protected FloatBuffer posBuffer;
    /** Animation frame data buffer. */
    protected FloatBuffer frameBuffer;
    protected FloatBuffer angleBuffer;
    /** Position buffer for a single particle. */
    protected FloatBuffer tmpPosBuffer;
    /** Animation frame buffer for a single particle. */
    protected FloatBuffer tmpFrameBuffer;
    /** VBO for particle positions. */
    protected int posVbo;
    /** VBO for particle animation frames. */
    protected int frameVbo;
    protected int angleVbo;
    /** The rendering engine. */
    private SparkRenderer renderer;
    /** The color tint of the particles. */
    protected engine.math.Vec3 tint;
    /** The size of the particles. */
    protected float scale = 10f;

    float timer;
    float resetInterval;

    protected void rebuildBuffers(){
        setDrawMode(GLES20.GL_POINTS);
        setTransparent(true);

        float posData[] = new float[count * 3];
        float angleData[]  = new float[count];
        float offsetData[] = new float[count * 3];
        float uvData[] = new float[count * 2];
        float normData[] = new float[count * 3];
        float colorData[] = new float[count * 4];
        int indices[] = new int[count];

        for (int i = 0; i < count; i++){
            posData[i * 3] = positions[i].x;
            posData[i * 3 + 1] = positions[i].y;
            posData[i * 3 + 2] = positions[i].z;
            offsetData[i * 3] = 0f;
            offsetData[i * 3 + 1] =  0f;
            offsetData[i * 3 + 2] = 0f;
            normData[i * 3] = 0f;
            normData[i * 3 + 1] = 0f;
            normData[i * 3 + 2] = 1f;
            uvData[i * 2] = 0f;
            uvData[i * 2 + 1] = 0f;
            colorData[i * 4] = 1f;
            colorData[i * 4 + 1] = i;
            colorData[i * 4 + 2] = i;
            colorData[i * 4 + 3] = i;
            indices[i] = i;

        }

        // 12 bytes hold three floats and 4 bytes hold one. Buffers are direct and native-ordered
        // because GL reads their memory as-is.
        tmpPosBuffer = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder()).asFloatBuffer();
        tmpFrameBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asFloatBuffer();


        posBuffer = ByteBuffer.allocateDirect(count * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinding to 0 after put makes glBufferData read from the first float. The data is all
        // zeros, so the VBO starts zeroed.
        posBuffer.put(offsetData).position(0);

        angleBuffer = ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        angleBuffer.put(angleData).position(0);

        // Left unfilled. allocateDirect zero-fills, so every frame in the VBO is 0 until draw uploads
        // real frames.
        frameBuffer = ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();


        int[] bufferIds = new int[3];
        GLES20.glGenBuffers(3, bufferIds, 0);

        posVbo = bufferIds[0];
        frameVbo = bufferIds[1];
        angleVbo = bufferIds[2];

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, posVbo);
        // The size is in bytes, limit floats times 4. For count 100: 300 floats, 1200 bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, posBuffer.limit() * 4, posBuffer, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, frameVbo);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, frameBuffer.limit() * 4, frameBuffer, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, angleVbo);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, angleBuffer.limit() * 4, angleBuffer, GLES20.GL_DYNAMIC_DRAW);
        // Unbinding keeps later GL_ARRAY_BUFFER calls from writing into angleVbo.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // Rebuilding resets the tint, so a tint set before reload() is lost.
        tint = new engine.math.Vec3(0.95f, 0.95f, 0.95f);

        // Create the buffers for the particles.
        setBuffers(posData, GLES20.GL_DYNAMIC_DRAW, normData, GLES20.GL_STATIC_DRAW, uvData, GLES20.GL_STATIC_DRAW, colorData, GLES20.GL_STATIC_DRAW, indices, GLES20.GL_STATIC_DRAW);
    }

    public SparkParticles(int count){
        this.count = count;
        // The random term is multiplied by 0.0f, so every instance gets exactly 2/64 = 0.03125, in
        // the same units as the delta passed to update.
        timer = resetInterval = 2/64f + (float) Math.random() * 0.0f/64f;
        // Allocate arrays for each particle attribute.
        alive = new boolean[this.count];
        positions = new engine.math.Vec3[this.count];
        velocities = new engine.math.Vec3[this.count];
        frames = new int[this.count];
        speeds = new float[count];

        // Initialize default values.
        for (int i = 0; i < this.count; i++){
            alive[i] = false;
            positions[i] = new engine.math.Vec3(300, 300, 300);
            velocities[i] = new engine.math.Vec3(0, 0, 0);
            // Random start frames in 0..63 keep particles from animating in lockstep.
            frames[i] = (int) ((float) Math.random() * 64.0f);
            speeds[i] = 5.0f + (float) Math.random() * 6.0f;
        }

        rebuildBuffers();
    }

    /**
     * Spawn a new particle.
     *
     * @param x Initial spawn x-position.
     * @param y Initial spawn y-position.
     * @param z Initial spawn z-position.
     */
    public boolean spawn(float x, float y, float z){
        // First-fit search from index 0. The slot is marked alive before its position is written.
        int index = -1;

        // Search for a dead particle.
        for (int i = 0; i < count; i++){
            if (!alive[i]){
                index = i;
                alive[i] = true;
                break;
            }
        }

        // Spawn a particle.
        if (index != -1){
            engine.math.Vec3 pos = positions[index];
            // The x sign is flipped; y and z are used as given.
            pos.set(-1 * x, y, z);
            engine.math.Vec3 vel = velocities[index];
            vel.set(0, 0, 0);

            return true;
        }
        // The pool is full. Nothing in this class clears alive, so after count successful spawns
        // this keeps returning false unless the public alive array is cleared.
        return false;
    }

    @Override
    public void reload() {
        super.reload();

        // Each call generates three new buffer names and overwrites the stored ids.
        rebuildBuffers();
    }

    @Override
    public void attachTo(engine.shaders.Shader renderer, boolean reload) {
        super.attachTo(renderer, reload);

        // Throws ClassCastException for any other renderer type. renderer stays null until this
        // runs, and draw dereferences it.
        this.renderer = (SparkRenderer) renderer;
    }

    /**
     * Draw the particles.
     *
     * @param camera The camera to draw with.
     */
    @Override
    protected void draw(engine.Camera camera) {
        super.draw(camera);

        renderer.setCamera(camera);
        renderer.setPointSize(scale);

        // Update particle positions.
        for (int i = 0; i < count; i++){
            // Absolute puts leave the position at 0, so the buffer needs no rewind before it is
            // passed on.
            tmpPosBuffer.put(0, positions[i].x);
            tmpPosBuffer.put(1, positions[i].y);
            tmpPosBuffer.put(2, positions[i].z);
            geometry.updateVertex(geometry.getVertexBuffer(), tmpPosBuffer, i);

            // The int frame is stored as a float.
            tmpFrameBuffer.put(0, frames[i]);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, frameVbo);
            // Byte offset i * 4, length one float. For i = 10 this writes bytes 40 to 43.
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, (i) * 4, 4, tmpFrameBuffer);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }

        // 1/8 is the reciprocal of 8 tiles per row, giving an 8 by 8 grid of 64 tiles.
        renderer.setFrameScale(1f/8f);
        renderer.setFramesPerRow(8);
        renderer.setTint(tint);

        renderer.setPositionVbo(posVbo);
        renderer.setAuxVbo(angleVbo);
        renderer.setFrameVbo(frameVbo);

        renderer.setAnimated(true);
        renderer.setTextureUnit(0);

        renderer.setRotation(0f);
    }

    public void setScale(float f){
        scale = f;
    }

    // Advances every particle's animation frame once per interval.
    public void update(float delta){
        timer -= delta;
        if (timer <= 0f){
            for (int i = 0; i < count; i++){
                // The test uses the old value. 62 becomes 63 on one tick and resets to 0 on the
                // next, so frames run 0 through 63.
                if (frames[i]++ >= 63){
                    frames[i] = 0;
                }
            }
            // The timer is reset, not carried over, so overshoot is dropped and one call advances
            // at most once however large delta is.
            timer = resetInterval;
        }
    }
}
