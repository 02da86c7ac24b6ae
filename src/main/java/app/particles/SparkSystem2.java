/*
 * Keeps a fixed pool of point-sprite sparks. Each spark is launched toward a target, moves at its
 * own speed inside a box and steps through a 64-frame sprite animation. launch claims a free slot.
 * update advances the animation on a fixed tick and moves live sparks on every call. draw copies
 * each position and frame into GL buffers and then sets the shader state. Parallel arrays indexed
 * by slot hold all per-spark state, and alive and state mark which slots are in use. attachTo must
 * supply the shader before draw runs, and construction and reload issue GL calls, so they need a
 * current GL context.
 */
package app.particles;

import android.opengl.GLES20;

import core.util.gl.buffer.BufferUtil;
import app.shaders.ParticleShader;
import engine.Mesh;
import engine.Camera;
import engine.shaders.Shader;
import engine.math.Vec3;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class SparkSystem2 extends Mesh {
	/**
	 * alive[i] marks slot i as in use; launch takes the lowest index that is false, and the fade
	 * stage sets it back to false.
	 */
	public boolean[] alive;
	protected Vec3 tint;
	/**
	 * Scratch vectors reused by update, so moving sparks creates no new objects per call.
	 */
	private Vec3 tmpPosition = new Vec3();
	private Vec3 tmpVelocity = new Vec3();
	private int particleCount;
	protected FloatBuffer positionBuffer;
	protected float pointSize = 10.0F;
	protected int positionVbo;
	protected FloatBuffer auxData;
	protected int frameVbo;
	protected FloatBuffer frameData;
	protected int auxVbo;
	protected FloatBuffer positionData;
	protected FloatBuffer frameBuffer;
	private ParticleShader renderer;
	public Vec3[] positions;
	/**
	 * 0 marks a free slot; launch sets 1, and update moves it to 2 and, from 3, back to 0.
	 */
	public int[] state;
	private Vec3[] velocities;
	private int[] frames;
	/**
	 * Per-slot step counters for stages 1, 2 and 3; each is zeroed or re-randomised when its stage
	 * ends.
	 */
	private int[] stageTicks;
	private int[] idleTicks;
	private int[] fadeTicks;
	/**
	 * Per-slot speed in [5, 11), multiplied by the unit velocity and by delta in update.
	 */
	private float[] speeds;
	/**
	 * interval is the length of one animation step; timer counts it down in update.
	 */
	float interval;
	float timer;

	@Override
	protected void draw(Camera camera) {
		super.draw(camera);
		this.renderer.setCamera(camera);
		this.renderer.setPointSize(this.pointSize);

		// Each spark is pushed separately: its position goes through the geometry's vertex update
		// at index i, and its frame goes as one float into the frame VBO.
		for (int i = 0; i < this.particleCount; ++i) {
			this.positionBuffer.put(0, this.positions[i].x);
			this.positionBuffer.put(1, this.positions[i].y);
			this.positionBuffer.put(2, this.positions[i].z);
			this.geometry.updateVertex(this.geometry.getVertexBuffer(), this.positionBuffer, i);
			// frames holds ints, which put widens to float; frameBuffer is written at absolute
			// index 0, so its position never moves and it can be reused for every spark.
			this.frameBuffer.put(0, this.frames[i]);
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.frameVbo);
			// The frame VBO holds one float per particle, so slot i sits at byte offset i * 4.
			GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, i * 4, 4, this.frameBuffer);
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		}

		// 0.125 is 1/8, so with 8 frames per row the sheet is an 8-by-8 grid holding frames 0 to
		// 63, the full range that update produces.
		this.renderer.setFrameScale(0.125F);
		this.renderer.setFramesPerRow(8);
		this.renderer.setTint(this.tint);
		this.renderer.setPositionVbo(this.positionVbo);
		this.renderer.setAuxVbo(this.auxVbo);
		this.renderer.setFrameVbo(this.frameVbo);
		this.renderer.setAnimated(true);
		this.renderer.setTextureUnit(0);
		this.renderer.setRotation(0.0F);
	}

	/**
	 * Claims the lowest free slot, or returns false with nothing changed when every slot is alive.
	 * The start point and the direction are both mirrored in x. From (1,0,0) toward (3,0,0), the
	 * difference (2,0,0) becomes (-2,0,0) and normalises to (-1,0,0), and the spark starts at
	 * (-1,0,0), heading for the mirrored target (-3,0,0).
	 */
	public boolean launch(float x, float y, float z, float targetX, float targetY,
			float targetZ) {
		int i = -1;

		int j;
		for (j = 0; j < this.particleCount; ++j) {
			if (!this.alive[j]) {
				i = j;
				this.alive[j] = true;
				this.state[j] = 1;
				break;
			}
		}

		if (i != -1) {
			// j equals i here because the loop broke at the free slot.
			this.positions[j].set(x * -1.0F, y, z);
			this.velocities[j].x = targetX;
			this.velocities[j].y = targetY;
			this.velocities[j].z = targetZ;
			this.velocities[j].x -= x;
			this.velocities[j].y -= y;
			this.velocities[j].z -= z;
			this.velocities[j].x *= -1.0F;
			this.velocities[j].normalize();
			return true;
		} else {
			return false;
		}
	}

	public SparkSystem2(int count) {
		this.particleCount = count;
		// Math.random() is multiplied by zero, so timer is always 2/40 = 0.05.
		this.timer = ((float) Math.random() * 0.0F + 2.0F) / 40.0F;
		this.interval = this.timer;
		this.alive = new boolean[this.particleCount];
		this.state = new int[this.particleCount];
		this.positions = new Vec3[this.particleCount];
		this.velocities = new Vec3[this.particleCount];
		this.frames = new int[this.particleCount];
		this.stageTicks = new int[this.particleCount];
		this.idleTicks = new int[this.particleCount];
		this.fadeTicks = new int[this.particleCount];
		this.speeds = new float[this.particleCount];

		for (int i = 0; i < this.particleCount; ++i) {
			this.alive[i] = false;
			this.state[i] = 0;
			// Free sparks are parked at (300, 300, 300), outside the ±99 box they move in.
			this.positions[i] = new Vec3(300.0F, 300.0F, 300.0F);
			this.velocities[i] = new Vec3(0.0F, 0.0F, 0.0F);
			this.frames[i] = 0;
			this.stageTicks[i] = 0;
			// Random start from 0 to 39, so idle loops begin at different frames.
			this.idleTicks[i] = (int) ((float) Math.random() * 40.0F);
			this.fadeTicks[i] = 0;
			this.speeds[i] = (float) Math.random() * 6.0F + 5.0F;
		}

		this.initBuffers();
	}

	@Override
	public void reload() {
		// Recreates the VBOs from the current positions and resets the tint.
		super.reload();
		this.initBuffers();
	}

	@Override
	public void attachTo(Shader shader, boolean reload) {
		super.attachTo(shader, reload);
		// shader must be a ParticleShader, or this cast throws ClassCastException.
		this.renderer = (ParticleShader) shader;
	}

	/**
	 * Builds one GL point per spark. vertices carry the positions, normals are (0,0,1), colors are
	 * (1, k, k, k) so each point carries its own index, and indices run from 0 to n-1. The tint is
	 * reset to light grey here, so reload discards any other tint.
	 */
	protected void initBuffers() {
		this.setDrawMode(GLES20.GL_POINTS);
		this.setTransparent(true);
		float[] auxValues = new float[this.particleCount];
		float[] vertices = new float[this.particleCount * 3];
		float[] offsets = new float[this.particleCount * 3];
		float[] texCoords = new float[this.particleCount * 2];
		float[] normals = new float[this.particleCount * 3];
		float[] colors = new float[this.particleCount * 4];
		int[] indices = new int[this.particleCount];

		for (int k = 0; k < this.particleCount; ++k) {
			int j = k * 3;
			vertices[j] = this.positions[k].x;
			vertices[j + 1] = this.positions[k].y;
			vertices[j + 2] = this.positions[k].z;
			offsets[j] = 0.0F;
			offsets[j + 1] = 0.0F;
			offsets[j + 2] = 0.0F;
			normals[j] = 0.0F;
			normals[j + 1] = 0.0F;
			normals[j + 2] = 1.0F;
			texCoords[k * 2] = 0.0F;
			texCoords[k * 2 + 1] = 0.0F;
			colors[k * 4] = 1.0F;
			colors[k * 4 + 1] = k;
			colors[k * 4 + 2] = k;
			colors[k * 4 + 3] = k;
			indices[k] = k;
		}

		// Scratch buffers for one spark, reused by draw: 12 bytes for three position floats and 4
		// bytes for one frame float.
		this.positionBuffer = BufferUtil.toFloatBuffer(ByteBuffer.allocateDirect(12));
		this.frameBuffer = BufferUtil.toFloatBuffer(ByteBuffer.allocateDirect(4));
		this.positionData = BufferUtil.toFloatBuffer(ByteBuffer.allocateDirect(vertices.length * 4));
		this.auxData = BufferUtil.toFloatBuffer(BufferUtil.fillAndAllocate(this.positionData, offsets, 0, this.particleCount, 4));
		this.frameData = BufferUtil.toFloatBuffer(BufferUtil.fillAndAllocate(this.auxData, auxValues, 0, this.particleCount, 4));

		int[] bufferIds = new int[3];
		// Position, frame and aux VBOs, each uploaded with GL_DYNAMIC_DRAW.
		GLES20.glGenBuffers(3, bufferIds, 0);
		this.positionVbo = bufferIds[0];
		this.frameVbo = bufferIds[1];
		this.auxVbo = bufferIds[2];
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.positionVbo);
		// limit() counts floats, so multiplying by 4 gives the byte size that glBufferData
		// expects.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, this.positionData.limit() * 4, this.positionData, GLES20.GL_DYNAMIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.frameVbo);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, this.frameData.limit() * 4, this.frameData, GLES20.GL_DYNAMIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.auxVbo);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, this.auxData.limit() * 4, this.auxData, GLES20.GL_DYNAMIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		this.tint = new Vec3(0.95F, 0.95F, 0.95F);
		// Vertices use dynamic draw because draw rewrites them every frame; the other arrays are
		// static.
		this.setBuffers(vertices, GLES20.GL_DYNAMIC_DRAW, normals, GLES20.GL_STATIC_DRAW, texCoords, GLES20.GL_STATIC_DRAW, colors, GLES20.GL_STATIC_DRAW, indices, GLES20.GL_STATIC_DRAW);
	}

	public void setPointSize(float size) {
		this.pointSize = size;
	}

	/**
	 * Advances the animation at most one step per call, when timer runs out, then moves every live
	 * spark by delta. The timer is reset to interval rather than reduced by the overshoot, so a
	 * delta larger than interval still gives only one step.
	 */
	public void update(float delta) {
		this.timer -= delta;
		if (this.timer <= 0.0F) {
			// State 1 plays frames 0-7, state 2 loops from frame 8 to 47,
			// state 3 plays frames 48-63 and then frees the slot.
			for (int i = 0; i < this.particleCount; ++i) {
				if (this.alive[i] && this.state[i] == 1) {
					// Post-increment, so oldTicks equals the new frame. Frames 0–7 play, then the
					// ninth step switches to state 2.
					int oldTicks = this.stageTicks[i]++;
					if (oldTicks < 8) {
						this.frames[i] = this.stageTicks[i] - 1;
						if (this.frames[i] < 0) {
							this.frames[i] = 0;
						}
					} else {
						this.state[i] = 2;
						this.stageTicks[i] = 0;
					}
				}

				// A separate if, not an else-if, so a spark that has just left state 1 also takes
				// its first idle step in the same tick.
				if (this.alive[i] && this.state[i] == 2) {
					int oldTicks = this.idleTicks[i]++;
					// The frame is oldTicks + 8, covering 8 to 47. For example, idleTicks 39 gives
					// frame 47; the next step finds 40, resets and shows frame 8, and oldTicks 0
					// then gives frame 8 again.
					if (oldTicks >= 40) {
						this.idleTicks[i] = 0;
						this.frames[i] = 8;
					} else {
						this.frames[i] = this.idleTicks[i] + 8 - 1;
					}
				} else if (this.alive[i] && this.state[i] == 3) {
					int oldTicks = this.fadeTicks[i]++;
					// fadeTicks 0 to 15 give frames 48 to 63; on the seventeenth step the slot is
					// freed and parked, and its idle phase is randomised again.
					if (oldTicks >= 16) {
						this.alive[i] = false;
						this.state[i] = 0;
						this.positions[i].set(300.0F, 300.0F, 300.0F);
						this.stageTicks[i] = 0;
						this.idleTicks[i] = (int) ((float) Math.random() * 40.0F);
						this.fadeTicks[i] = 0;
						this.frames[i] = 0;
					} else {
						this.frames[i] = this.fadeTicks[i] + 48 - 1;
					}
				}
			}

			this.timer = this.interval;
		}

		// Movement runs on every call, unlike the animation. Velocity has unit length, so a spark
		// with speed 8 and delta 0.016 moves 0.128 units.
		for (int i = 0; i < this.particleCount; ++i) {
			if (this.alive[i]) {
				this.tmpPosition.set(this.positions[i].x, this.positions[i].y, this.positions[i].z);
				this.tmpVelocity.set(this.velocities[i].x, this.velocities[i].y, this.velocities[i].z);
				this.tmpVelocity.scale(delta);
				this.tmpVelocity.scale(this.speeds[i]);
				this.tmpPosition.add(this.tmpVelocity);
				this.positions[i].set(this.tmpPosition.x, this.tmpPosition.y, this.tmpPosition.z);
				// Bounce off the walls of the box
				if (this.tmpPosition.x > 99.0F) {
					this.positions[i].x = 99.0F;
					this.velocities[i].x *= -1.0F;
				} else if (this.tmpPosition.x < -99.0F) {
					this.positions[i].x = -99.0F;
					this.velocities[i].x *= -1.0F;
				}

				// The y range is -99 to -51, narrower than x and z; each axis is clamped to its
				// own bounds, and only that velocity component flips.
				if (this.tmpPosition.y > -51.0F) {
					this.positions[i].y = -51.0F;
					this.velocities[i].y *= -1.0F;
				} else if (this.tmpPosition.y < -99.0F) {
					this.positions[i].y = -99.0F;
					this.velocities[i].y *= -1.0F;
				}

				if (this.tmpPosition.z > 99.0F) {
					this.positions[i].z = 99.0F;
					this.velocities[i].z *= -1.0F;
				} else if (this.tmpPosition.z < -99.0F) {
					this.positions[i].z = -99.0F;
					this.velocities[i].z *= -1.0F;
				}
			}
		}

	}
}
