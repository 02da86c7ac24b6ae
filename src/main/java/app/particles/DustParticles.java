package app.particles;

import android.opengl.GLES20;

import app.shaders.DustRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A fixed pool of count particles. The arrays are never reallocated, and rebuildBuffers only
 * recreates GL buffers. The constructor makes GL calls, so it must run with a current GL context.
 */
public final class DustParticles extends engine.Mesh {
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
    private DustRenderer renderer;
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

        // Three floats in 12 bytes, one float in 4. Direct, native-order storage is what GL reads
        // from.
        tmpPosBuffer = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder()).asFloatBuffer();
        tmpFrameBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asFloatBuffer();


        posBuffer = ByteBuffer.allocateDirect(count * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The put advances the position, so it is reset to 0 before upload. The contents are all
        // zeros.
        posBuffer.put(offsetData).position(0);

        angleBuffer = ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        angleBuffer.put(angleData).position(0);

        // Never filled. allocateDirect zero-fills it, so frame data is 0 until the first draw.
        frameBuffer = ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();


        int[] bufferIds = new int[3];
        GLES20.glGenBuffers(3, bufferIds, 0);

        posVbo = bufferIds[0];
        frameVbo = bufferIds[1];
        angleVbo = bufferIds[2];

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, posVbo);
        // glBufferData takes bytes: limit times 4. For count 50: 150 floats, 600 bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, posBuffer.limit() * 4, posBuffer, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, frameVbo);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, frameBuffer.limit() * 4, frameBuffer, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, angleVbo);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, angleBuffer.limit() * 4, angleBuffer, GLES20.GL_DYNAMIC_DRAW);
        // The final unbind stops later array-buffer calls from landing in angleVbo.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // The tint is overwritten on every rebuild, including from reload().
        tint = new engine.math.Vec3(0.95f, 0.95f, 0.95f);

        // Create the buffers for the particles.
        setBuffers(posData, GLES20.GL_DYNAMIC_DRAW, normData, GLES20.GL_STATIC_DRAW, uvData, GLES20.GL_STATIC_DRAW, colorData, GLES20.GL_STATIC_DRAW, indices, GLES20.GL_STATIC_DRAW);
    }

    public DustParticles(int count){
        this.count = count;
        // Multiplying the random term by 0.0f leaves it at zero, so the interval is always 2/64 =
        // 0.03125 update-delta units.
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
            // Start frames spread over 0..63 so particles are out of phase.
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
        // Takes the lowest dead index, and alive is set before the position is written.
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
            // x is negated; y and z pass through unchanged.
            pos.set(-1 * x, y, z);
            engine.math.Vec3 vel = velocities[index];
            vel.set(0, 0, 0);

            return true;
        }
        // No dead slot remains. This class never clears alive after construction, so only external
        // changes to the public array free slots again.
        return false;
    }

    @Override
    public void reload() {
        super.reload();

        // Generates three fresh buffer names and replaces the stored ids.
        rebuildBuffers();
    }

    @Override
    public void attachTo(engine.shaders.Shader renderer, boolean reload) {
        super.attachTo(renderer, reload);

        // Any renderer other than DustRenderer throws ClassCastException here. draw needs this to
        // have run first, or renderer is null.
        this.renderer = (DustRenderer) renderer;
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
            // Index-based puts keep the position at 0 between particles.
            tmpPosBuffer.put(0, positions[i].x);
            tmpPosBuffer.put(1, positions[i].y);
            tmpPosBuffer.put(2, positions[i].z);
            geometry.updateVertex(geometry.getVertexBuffer(), tmpPosBuffer, i);

            tmpFrameBuffer.put(0, frames[i]);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, frameVbo);
            // One float per particle at byte offset i * 4. Particle 7 writes bytes 28 to 31.
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, (i) * 4, 4, tmpFrameBuffer);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }

        // A tile size of 1/8 with 8 per row makes 64 tiles.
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
                // The old value is compared before the increment, so the sequence 62, 63, 0 lets
                // frames reach 63 before wrapping.
                if (frames[i]++ >= 63){
                    frames[i] = 0;
                }
            }
            // The overshoot is discarded, so a long delta still yields a single frame advance.
            timer = resetInterval;
        }
    }
}
