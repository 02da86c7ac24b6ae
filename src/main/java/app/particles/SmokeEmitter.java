package app.particles;

import android.opengl.GLES20;

import app.shaders.SmokeShader;
import engine.Camera;
import engine.Mesh;
import engine.math.Vec3;
import engine.shaders.Shader;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import core.util.gl.buffer.BufferUtil;

/**
* A particle emitter whose particles cycle through animation frames.
*/

public final class SmokeEmitter extends Mesh {

	/**
	 * The {@link SmokeShader} used to render this model.
	 */

	private SmokeShader program;

	/**
	 * The size of each particle.
	 */

	protected float size = 10f;

	/**
	 * The number of particles in this emitter.
	 */

	private int particleCount;

	/**
	 * The position of each individual particle.
	 */

	public Vec3[] positions;

	/**
	 * The speed of each particle.
	 */

	private float[] speeds;

	/**
	 * The velocity of each individual particle.
	 */

	private Vec3[] velocities;

	/**
	 * Tells whether each individual particle is alive or not.
	 */

	public boolean[] alive;

	/**
	 * The current animation frame of each particle.
	 */

	private int[] frames;

	/**
	 * The position vertex buffer object.
	 */

	protected int positionVbo;

	/**
	 * The frame vertex buffer object.
	 */

	protected int frameVbo;

	/**
	 * The color and aux vertex buffer object.
	 */

	protected int auxVbo;

	/**
	 * The tint of the emitter.
	 */

	protected Vec3 tint;

	/**
	 * A FloatBuffer which holds the position of one particle.
	 */

	protected FloatBuffer positionBuffer;

	/**
	 * A FloatBuffer which holds the initial data of the position vertex buffer object.
	 */

	protected FloatBuffer positionData;

	/**
	 * A FloatBuffer which holds the initial data of the aux vertex buffer object.
	 */

	protected FloatBuffer auxData;

	/**
	 * A FloatBuffer which holds the initial data of the frame vertex buffer object.
	 */

	protected FloatBuffer frameData;

	/**
	 * A FloatBuffer which holds the frame of one particle.
	 */

	protected FloatBuffer frameBuffer;

	/**
	 * The time left until the animation frames advance.
	 */

	float timer;

	/**
	 * The time between two frame advances.
	 */

	float resetInterval;

	/**
	 * Emits a new particle at the given coordinates.
	 * @param x The x coordinate.
	 * @param y The y coordinate.
	 * @param z The z coordinate.
	 * @return True if a new particle was emitted, false otherwise.
	 */

	public boolean spawn(float x, float y, float z) {

		int n = -1;

		// Takes the first slot that is not alive, scanning from index zero. If every slot is
		// alive, or the emitter has zero particles, no slot is found and nothing changes.
		for (int i = 0; i < particleCount; i++) {
			if (!alive[i]) {
				n = i;
				alive[i] = true;
				break;
			}
		}

		if (n == -1) {
			return false;
		}

		else {
			// The x coordinate is stored negated, while y and z are kept as given. The slot was
			// already marked alive inside the search loop, so it counts as taken before its
			// position is set.
			positions[n].set(x * -1f, y, z);
			velocities[n].set(0f, 0f, 0f);
			return true;
		}

	}	

	/**
	 * Creates a new emitter with the given number of particles.
	 * @param n The number of particles.
	 */

	public SmokeEmitter(int n) {

		particleCount = n;

		// The random term is multiplied by zero, so the interval is always 2 / 64 = 0.03125 for
		// every instance.
		resetInterval = (2 + (float)Math.random() * 0) / 64f;
		timer = resetInterval;

		// A negative particle count makes these allocations throw NegativeArraySizeException.
		alive = new boolean[particleCount];
		positions = new Vec3[particleCount];
		velocities = new Vec3[particleCount];

		frames = new int[particleCount];
		speeds = new float[particleCount];

		for (int i = 0; i < particleCount; i++) {
			alive[i] = false;
			// Slots that have not been emitted yet sit at (300, 300, 300).
			positions[i] = new Vec3(300, 300, 300);
			velocities[i] = new Vec3(0, 0, 0);
			// Each particle starts on a random frame so the particles do not animate in step.
			frames[i] = (int)((float)Math.random() * 64f);
			// Speeds fall between 5 inclusive and 11 exclusive.
			speeds[i] = 5 + ((float)Math.random() * 6f);
		}

		initBuffers();

	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	public void reload() {
		super.reload();
		// Each reload generates new buffer names and rebuilds all buffer data.
		initBuffers();
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	public void attachTo(Shader shader, boolean reload) {
		super.attachTo(shader, reload);
		// The cast throws ClassCastException for any shader that is not a SmokeShader. draw
		// depends on this having run, because program is null until then.
		this.program = (SmokeShader)shader;
	}

	/**
	 * Load all buffers for this object.
	 */

	protected void initBuffers() {

		int stride = 3;

		setDrawMode(GLES20.GL_POINTS);
		setTransparent(true);

		// This local array stays zero-filled. It is the data that fillAndAllocate puts into
		// auxData below.
		float[] auxValues = new float[particleCount];
		// Strides per particle are 3 floats for vertices, offsets and normals, 2 for uvs and 4 for
		// colors. For example, 100 particles give 300, 200 and 400 floats.
		float[] vertices = new float[particleCount * stride];
		float[] offsets = new float[particleCount * stride];
		float[] uvs = new float[particleCount * 2];
		float[] normals = new float[particleCount * stride];
		float[] colors = new float[particleCount * 4];
		int[] indices = new int[particleCount];

		// Populate vertex buffer.

		for (int i = 0; i < particleCount; i++) {
			vertices[(i * stride) + 0] = positions[i].x;
			vertices[(i * stride) + 1] = positions[i].y;
			vertices[(i * stride) + 2] = positions[i].z;
			offsets[(i * stride) + 0] = 0; 
			offsets[(i * stride) + 1] = 0; 
			offsets[(i * stride) + 2] = 0;
			normals[(i * stride) + 0] = 0; 
			normals[(i * stride) + 1] = 0;
			normals[(i * stride) + 2] = 1; 
			uvs[(i * 2) + 0] = 0; 
			uvs[(i * 2) + 1] = 0;
			colors[(i * 4) + 0] = 1; 
			colors[(i * 4) + 1] = i; 
			colors[(i * 4) + 2] = i; 
			colors[(i * 4) + 3] = i;
			indices[i] = i;
		}

		this.positionBuffer = BufferUtil.toFloatBuffer(ByteBuffer.allocateDirect(3 * 4));
		this.frameBuffer = BufferUtil.toFloatBuffer(ByteBuffer.allocateDirect(1 * 4));

		// Sized in bytes, at 3 floats of 4 bytes each per particle.
		positionData = BufferUtil.toFloatBuffer(ByteBuffer.allocateDirect(particleCount * 3 * 4));
		auxData = BufferUtil.toFloatBuffer(BufferUtil.fillAndAllocate(positionData, offsets, 0, particleCount, 4));
		frameData = BufferUtil.toFloatBuffer(BufferUtil.fillAndAllocate(auxData, auxValues, 0, particleCount, 4));

		// Create the buffers.

		int[] bufferIds = new int[3];

		GLES20.glGenBuffers(3, bufferIds, 0);

		positionVbo = bufferIds[0];
		frameVbo = bufferIds[1];
		auxVbo = bufferIds[2];

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, positionVbo);
		// limit() counts floats, so multiplying by 4 gives the byte size that GL expects.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, positionData.limit() * 4, positionData, GLES20.GL_DYNAMIC_DRAW);

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, frameVbo);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, frameData.limit() * 4, frameData, GLES20.GL_DYNAMIC_DRAW);

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, auxVbo);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, auxData.limit() * 4, auxData, GLES20.GL_DYNAMIC_DRAW);

		// Unbinding here keeps later array-buffer calls from writing into auxVbo.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		this.tint = new Vec3(0.95f, 0.95f, 0.95f);

		setBuffers(vertices, GLES20.GL_DYNAMIC_DRAW, normals, GLES20.GL_STATIC_DRAW, uvs, GLES20.GL_STATIC_DRAW, colors, GLES20.GL_STATIC_DRAW, indices, GLES20.GL_STATIC_DRAW);

	}

	/**
	 * Sets the size of each particle.
	 * @param size The new particle size.
	 */

	public void setSize(float size) {
		this.size = size;
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	protected void draw(Camera perspective) {

		super.draw(perspective);

		program.setCamera(perspective);
		program.setPointSize(size);

		for (int i = 0; i < particleCount; i++) {
			positionBuffer.put(0, positions[i].x);
			positionBuffer.put(1, positions[i].y);
			positionBuffer.put(2, positions[i].z);
			// positionBuffer and frameBuffer hold one particle each and are overwritten on every
			// pass.
			this.geometry.updateVertex(this.geometry.getVertexBuffer(), positionBuffer, i);
			frameBuffer.put(0, frames[i]);
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, frameVbo);
			// The byte offset i * 4 selects particle i's single float in frameVbo.
			GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, i * 4 , 4, frameBuffer);
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		}

		// 0.125 equals 1 / 8, the reciprocal of the frames per row set next.
		program.setFrameScale(0.125f);
		program.setFramesPerRow(8);
		program.setTint(tint);
		program.setPositionVbo(positionVbo);
		program.setAuxVbo(auxVbo);
		program.setFrameVbo(frameVbo);
		program.setAnimated(true);
		program.setTextureUnit(0);
		program.setRotation(0f);

	}

	/**
	 * Advances the animation frame of every particle whenever the timer runs out.
	 * @param dT The elapsed time.
	 */

	public void update(float dT) {

		timer -= dT;

		// At most one frame step happens per call, however large dT is. Any leftover negative time
		// is dropped when the timer is reset.
		if (timer <= 0) {

			for (int i = 0; i < particleCount; i++) {

				// The test reads the value before the increment, so 62 becomes 63 and is kept. On
				// the next step, 63 goes back to 0, so frames run from 0 through 63.
				if (frames[i]++ >= 63) {
					frames[i] = 0;
				}

			}

			timer = resetInterval;

		}

	}

}
