package app.particles;

import android.opengl.GLES20;

import app.shaders.FieldRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Used for rendering particle fields.
 */
public final class ParticleField extends engine.Mesh {
    /**
     * A fixed pool whose arrays are never reallocated. rebuildBuffers issues GL calls from the
     * constructor, so construct it where a GL context is current.
     */
    private int count;

    /** Particle positions. */
    public engine.math.Vec3[] positions;
    /** Particle velocities. */
    private engine.math.Vec3[] velocities;
    /** Whether the particle is alive or dead. */
    public boolean[] alive;
    /** Particle speed factors. */
    private float[] speeds;
    /** Positional data buffer. */
    protected FloatBuffer posBuffer;
    protected FloatBuffer frameBuffer;
    protected FloatBuffer angleBuffer;
    /** Position buffer for a single particle. */
    protected FloatBuffer tmpPosBuffer;
    /** VBO for particle positions. */
    protected int posVbo;
    protected int frameVbo;
    protected int angleVbo;
    /** The rendering engine. */
    private FieldRenderer renderer;
    /** The color tint of the particles. */
    protected engine.math.Vec3 tint;
    /** Temporary vectors. */
    private engine.math.Vec3 tmpPosition = new engine.math.Vec3();
    private engine.math.Vec3 tmpStep = new engine.math.Vec3();
    /** The size of the particles. */
    protected float scale = 10f;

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

        // Three floats in 12 bytes. Direct, native-ordered memory lets GL read it as-is.
        tmpPosBuffer = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder()).asFloatBuffer();


        posBuffer = ByteBuffer.allocateDirect(count * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The position is reset after put so glBufferData starts at float 0. The data is all
        // zeros.
        posBuffer.put(offsetData).position(0);

        angleBuffer = ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        angleBuffer.put(angleData).position(0);

        // Never filled and zero-initialised by allocateDirect. draw never writes it, so frame data
        // stays 0.
        frameBuffer = ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();


        int[] bufferIds = new int[3];
        GLES20.glGenBuffers(3, bufferIds, 0);

        posVbo = bufferIds[0];
        frameVbo = bufferIds[1];
        angleVbo = bufferIds[2];

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, posVbo);
        // The byte size is limit times 4. For count 200: 600 floats, 2400 bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, posBuffer.limit() * 4, posBuffer, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, frameVbo);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, frameBuffer.limit() * 4, frameBuffer, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, angleVbo);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, angleBuffer.limit() * 4, angleBuffer, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // The tint returns to 0.95 on every rebuild, including calls from reload().
        tint = new engine.math.Vec3(0.95f, 0.95f, 0.95f);

        // Create the buffers for the particles.
        setBuffers(posData, GLES20.GL_DYNAMIC_DRAW, normData, GLES20.GL_STATIC_DRAW, uvData, GLES20.GL_STATIC_DRAW, colorData, GLES20.GL_STATIC_DRAW, indices, GLES20.GL_STATIC_DRAW);
    }

    public ParticleField(int count){
        this.count = count;

        // Allocate arrays for each particle attribute.
        alive = new boolean[this.count];
        positions = new engine.math.Vec3[this.count];
        velocities = new engine.math.Vec3[this.count];
        speeds = new float[count];

        // Initialize default values.
        for (int i = 0; i < this.count; i++){
            alive[i] = false;
            positions[i] = new engine.math.Vec3(300, 300, 300);
            velocities[i] = new engine.math.Vec3(0, 0, 0);
            // 100 is the normal speed; resetParticle restores it.
            speeds[i] = 100f;
        }

        rebuildBuffers();
    }

    /**
     * Spawn a new particle.
     *
     */
    public void emit(float vx, float vy, float vz, float x, float y, float z, boolean light){
        int index = -1;

        // Search for a dead particle.
        for (int i = 0; i < count; i++){
            // Lowest dead index wins. When every slot is alive the spawn is silently dropped.
            if (!alive[i]){
                index = i;
                alive[i] = true;
                break;
            }
        }

        // Spawn a particle.
        if (index != -1){
            engine.math.Vec3 pos = positions[index];
            pos.x = x;
            pos.y = y;
            pos.z = z;
            engine.math.Vec3 vel = velocities[index];
            vel.x = vx;
            vel.y = vy;
            vel.z = vz;

            if (light){
                // Light particles get 250 instead of 100. Without light the slot keeps its current
                // value.
                this.speeds[index] = 250f;
            }
        }
    }

    @Override
    public void reload() {
        super.reload();

        // Three new buffer names are generated on each call and replace the stored ids.
        rebuildBuffers();
    }

    @Override
    public void attachTo(engine.shaders.Shader renderer, boolean reload) {
        super.attachTo(renderer, reload);

        // Throws ClassCastException for other renderer types. Until this runs, renderer is null
        // and draw fails.
        this.renderer = (FieldRenderer) renderer;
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
            // Absolute puts leave the position at 0 for each particle.
            tmpPosBuffer.put(0, positions[i].x);
            tmpPosBuffer.put(1, positions[i].y);
            tmpPosBuffer.put(2, positions[i].z);
            geometry.updateVertex(geometry.getVertexBuffer(), tmpPosBuffer, i);
        }

        // 0.2 is the reciprocal of 5 tiles per row, giving 25 tiles.
        renderer.setFrameScale(0.2f);
        renderer.setFramesPerRow(5);
        renderer.setTint(tint);

        renderer.setPositionVbo(posVbo);
        renderer.setAuxVbo(angleVbo);
        renderer.setFrameVbo(frameVbo);

        renderer.setAnimated(true);
        renderer.setTextureUnit(0);

        renderer.setRotation(0f);
    }

    /**
     * i must be in 0..count-1. Restoring the speed to 100 stops a light spawn's 250 carrying into
     * the slot's next use.
     */
    public void resetParticle(int i){
        alive[i] = false;
        speeds[i] = 100f;
        // Parks the particle at 300, beyond the 100 bound, but update skips it while it is dead.
        positions[i].set(300, 300, 300);
    }

    public void setScale(float f){
        scale = f;
    }

    public void update(float delta){
        for (int i = 0; i < count; i++){
            if (alive[i]){
                // Move the particle by its velocity scaled by delta and speed.

                tmpPosition.set(positions[i].x, positions[i].y, positions[i].z);
                // The two scratch vectors are shared fields, so update allocates nothing per
                // particle but must not run concurrently.
                tmpStep.set(velocities[i].x, velocities[i].y, velocities[i].z);
                tmpStep.scale(delta);
                tmpStep.scale(speeds[i]);
                tmpPosition.add(tmpStep);
                positions[i].set(tmpPosition.x, tmpPosition.y, tmpPosition.z);

                // Reaching magnitude 100 on any axis kills the particle and frees its slot. A
                // coordinate of exactly -100 also triggers this.
                if (Math.abs(tmpPosition.x) >= 100f || Math.abs(tmpPosition.y) >= 100f || Math.abs(tmpPosition.z) >= 100f){
                    resetParticle(i);
                }
            }
        }
    }
}
