/*
 * Simulates a fixed pool of flame particles drawn as GL points, each showing one cell of an
 * animated sprite sheet. launch claims the first free slot and gives it a start point and a unit
 * direction. update steps each live slot's frame on a fixed tick and moves it on every call,
 * keeping it inside a box. draw copies every slot's position and frame number to the GPU and
 * configures the FlameRenderer stored by attachTo, so attachTo must run before draw. All of these
 * share the parallel per-slot arrays, where slot i is also vertex i.
 */
package app.particles;

import android.opengl.GLES20;

import core.util.gl.buffer.BufferUtil;
import app.shaders.FlameRenderer;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class FlameSystem extends engine.Mesh {
	protected engine.math.Vec3 tint;
	/**
	 * Three-float scratch buffer that draw refills with one particle's position at a time.
	 */
	protected FloatBuffer positionBuffer;
	protected FloatBuffer positionData;
	/**
	 * One-float scratch buffer that draw refills with one particle's frame number before copying
	 * it into frameVbo.
	 */
	protected FloatBuffer frameBuffer;
	protected FloatBuffer auxData;
	protected FloatBuffer frameData;
	protected int frameVbo;
	protected int positionVbo;
	protected int auxVbo;
	private FlameRenderer renderer;
	protected float pointSize = 10f;
	
	/**
	 * Activities of Particles
	 */
	private int particleCount;
	/**
	 * Counts down by delta; when it reaches zero or below, update advances every live animation by
	 * one step and resets it to interval.
	 */
	float timer;
	/**
	 * Set once to (random * 0 + 2) / 40 = 0.05, so the random draw has no effect and frame steps
	 * come every 0.05 units of delta.
	 */
	float interval;
	public boolean[] alive;			// is it alive
	/**
	 * 0 is free, 1 is the start-up animation, 2 is the looping burn, and 3 is the fade that frees
	 * the slot.
	 */
	public int[] state;
	public engine.math.Vec3[] positions;
	private engine.math.Vec3 tmpPosition = new engine.math.Vec3();
	private engine.math.Vec3[] velocities;
	private engine.math.Vec3 tmpVelocity = new engine.math.Vec3();
	/**
	 * Frames run 0 to 7 in state 1, 8 to 47 in state 2 and 48 to 63 in state 3.
	 */
	private int[] frames;			// uv texture offset number
	private int[] stateTimer;
	private int[] riseTimer;
	private int[] fadeTimer;
	/**
	 * Per-particle multiplier in [5, 11), fixed at construction and applied to the unit velocity
	 * in every update.
	 */
	private float[] speeds;
	
	/**
	 * Every slot is uploaded, free ones included, which sit parked at (300, 300, 300). Each
	 * position goes to geometry.updateVertex for index i, and each frame number goes into
	 * frameVbo.
	 */
	@Override
	protected void draw(engine.Camera camera) {
		super.draw(camera);
		renderer.setCamera(camera);
		renderer.setPointSize(pointSize);
		
        for (int i=0; i<particleCount; i++) {
        	positionBuffer.put(0, positions[i].x);
        	positionBuffer.put(1, positions[i].y);
        	positionBuffer.put(2, positions[i].z);
        	geometry.updateVertex(geometry.getVertexBuffer(), positionBuffer, i);

            frameBuffer.put(0, frames[i]);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, frameVbo);
            // A byte offset of 4*i with length 4 replaces only particle i's float and leaves the
            // rest of frameVbo untouched.
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 4*i, 4, frameBuffer);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
        
        // 0.125 is 1/8, which matches the eight frames per row set next.
        renderer.setFrameScale(0.125f);
		renderer.setFramesPerRow(8);
        renderer.setTint(tint);
        renderer.setPositionVbo(positionVbo);
        renderer.setAuxVbo(auxVbo);
        renderer.setFrameVbo(frameVbo);
        renderer.setAnimated(true);
        renderer.setTextureUnit(0);
        renderer.setRotation(0.0f);
	}
	
	/**
	 * Returns false and changes nothing when all slots are alive. Otherwise the direction is dir
	 * minus start, with x negated and then normalized, and the position's x is negated as well.
	 * Example: start (10,0,0) and dir (20,0,0) give (10,0,0), then (-10,0,0), then (-1,0,0),
	 * moving away from position (-10,0,0).
	 */
	public boolean launch(float xstart, float ystart, float zstart, float xdir, float ydir, float zdir) {
		int slot = -1;
		for (int i=0; i<particleCount; i++) {
			if (!alive[i]) {
				alive[i] = true;
				state[i] = 1;
				slot = i;
				break;
			}
		}
		
		if (slot != -1) {
			positions [slot].set(xstart * -1.0f, ystart, zstart);
			velocities[slot].x = xdir;
			velocities[slot].y = ydir;
			velocities[slot].z = zdir;
			velocities[slot].x -= xstart;
			velocities[slot].y -= ystart;
			velocities[slot].z -= zstart;
			velocities[slot].x *= -1.0f;
			velocities[slot].normalize();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Sizes every per-slot array to count and parks each slot dead at (300,300,300) with zero
	 * velocity. It then calls initBuffers, so constructing one issues GL calls. A count of 0
	 * leaves launch always returning false.
	 */
	public FlameSystem(int count) {
		particleCount = count;
		interval = ((float) Math.random() * 0.0f + 2f)/40.0f; 
		timer = interval;
		
		alive = new boolean[particleCount];
		state = new int[particleCount];
		positions = new engine.math.Vec3[particleCount];
		velocities = new engine.math.Vec3[particleCount];
		frames = new int[particleCount];
		stateTimer = new int[particleCount];
		riseTimer = new int[particleCount];
		fadeTimer = new int[particleCount];
		speeds = new float[particleCount];
		for (int i=0; i<particleCount; i++) {
			alive[i] = false;
			state[i] = 0;
			positions[i] = new engine.math.Vec3(300f, 300f, 300f);
			velocities[i] = new engine.math.Vec3(0f, 0f, 0f);
			frames[i] = 0;
			stateTimer[i] = 0;
			// A random start in [0, 40) staggers the particles across the 8 to 47 burn loop.
			riseTimer[i] = (int) ((float) Math.random() * 40f);
			fadeTimer[i] = 0;
			speeds[i] = (float) Math.random() * 6.0f + 5.0f;
		}
		
		initBuffers();
	}
	
	@Override
	public void reload() {
        super.reload();
        initBuffers();
    }
	
	@Override
	public void attachTo(engine.shaders.Shader shader, boolean reload) {
        super.attachTo(shader, reload);
        // The shader must be a FlameRenderer, or this cast throws ClassCastException.
        renderer = (FlameRenderer) shader;
    }
	
	/**
	 * Sets point drawing with transparency and builds one vertex per particle from the current
	 * positions. It also creates the position, frame and aux VBOs and hands the per-vertex arrays
	 * to setBuffers. Each colour is (1, i, i, i), which carries the particle index in its last
	 * three channels.
	 */
	protected void initBuffers() {
		int SIZEOF_FLOAT = 4;
		
		this.setDrawMode(GLES20.GL_POINTS);
        this.setTransparent(true);
        
        float[] vertices = new float[particleCount*3];
        float[] offsets = new float[particleCount*3];
        float[] uvs = new float[particleCount*2];
        float[] tangents = new float[particleCount*3];
        float[] colors = new float[particleCount*4];
        int[] indices = new int[particleCount];
        
        for (int i=0; i<particleCount; i++) {
        	vertices[i*3+0] = positions[i].x;
       		vertices[i*3+1] = positions[i].y;
       		vertices[i*3+2] = positions[i].z;
       		
       		offsets[i*3+0] = 0.0f;
       		offsets[i*3+1] = 0.0f;
       		offsets[i*3+2] = 0.0f;
       		
       		tangents[i*3+0] = 0.0f;
       		tangents[i*3+1] = 0.0f;
       		tangents[i*3+2] = 1.0f;
       		
       		uvs[i*2+0] = 0.0f;
       		uvs[i*2+1] = 0.0f;
       		
       		colors[i*4+0] = 1.0f;
       		colors[i*4+1] = i;
       		colors[i*4+2] = i;
       		colors[i*4+3] = i;
       		
       		indices[i] = i;
        }
        
        positionBuffer = BufferUtil.toFloatBuffer(ByteBuffer.allocateDirect(SIZEOF_FLOAT*3));
        frameBuffer = BufferUtil.toFloatBuffer(ByteBuffer.allocateDirect(SIZEOF_FLOAT));
        
        positionData = BufferUtil.toFloatBuffer(ByteBuffer.allocateDirect(SIZEOF_FLOAT*particleCount*3));
        auxData = BufferUtil.toFloatBuffer(BufferUtil.fillAndAllocate(positionData, offsets, 0, particleCount, SIZEOF_FLOAT));
        frameData = BufferUtil.toFloatBuffer(BufferUtil.fillAndAllocate(auxData, tangents, 0, particleCount, SIZEOF_FLOAT));
        
        final int[] bufferIds = new int[3];
        // The ids are handed out in the order position, frame, aux.
        GLES20.glGenBuffers(3, bufferIds, 0);
        
        positionVbo = bufferIds[0];
        frameVbo = bufferIds[1];
        auxVbo = bufferIds[2];
        
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, positionVbo);
        // glBufferData takes bytes, so limit() floats are multiplied by 4. For positionData that
        // is particleCount * 3 * 4.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, positionData.limit()*SIZEOF_FLOAT, positionData, GLES20.GL_DYNAMIC_DRAW);
        
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, frameVbo);
        // frameVbo takes its size from frameData. draw then overwrites one float per particle.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, frameData.limit()*SIZEOF_FLOAT, frameData, GLES20.GL_DYNAMIC_DRAW);
        
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, auxVbo);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, auxData.limit()*SIZEOF_FLOAT, auxData, GLES20.GL_DYNAMIC_DRAW);
        
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        
        // Because tint is set here, every call, including the one from reload, discards any
        // earlier tint.
        tint = new engine.math.Vec3(0.95f,0.95f, 0.95f);
        // Vertices are dynamic because draw rewrites them every frame, while the other arrays are
        // uploaded once as static.
        setBuffers(vertices, GLES20.GL_DYNAMIC_DRAW, tangents, GLES20.GL_STATIC_DRAW, uvs, GLES20.GL_STATIC_DRAW, colors, GLES20.GL_STATIC_DRAW, indices, GLES20.GL_STATIC_DRAW);
	}
	
	public void setPointSize(float size) {
		pointSize = size;
	}
	
	/**
	 * Frames advance at most one step per call however large delta is, because timer is reset to
	 * interval rather than reduced by it. Movement scales with delta on every call.
	 */
	public void update(float delta) {
		timer -= delta;
		if (timer <= 0) {
			for (int i=0; i<particleCount; i++) {
				if (alive[i]) {
					// is started burning
					if (state[i] == 1) {
						// The test reads stateTimer before incrementing it, so values 0 to 7 show
						// frames 0 to 7 over eight ticks. On the ninth tick, 8 fails the test and
						// state becomes 2. The separate if below then runs the first burn step in
						// that same tick.
						if (stateTimer[i]++ < 8) {
							frames[i] = stateTimer[i] - 1;
							if (frames[i] < 0) { frames[i] = 0; }
						} else {
							state[i] = 2;
							stateTimer[i] = 0;
						}
					}
					
					// is 'burning state'
					if (state[i] == 2) {
						// A riseTimer value r below 40 shows frame 8 + r. Once r reaches 40 it
						// resets to 0 with frame 8, and the next tick shows frame 8 again.
						if (riseTimer[i]++ < 40) {
							frames[i] = 8 + riseTimer[i] - 1;
						} else {
							// restart the burning animation
							riseTimer[i] = 0;
							frames[i] = 8;
						}
					}
					
					// fade state
					else if (state[i] == 3) {
						// fade in 16
						if (fadeTimer[i]++ < 16) {
							// fadeTimer values 0 to 15 show frames 48 to 63, and the seventeenth
							// tick frees the slot.
							frames[i] = 48 + fadeTimer[i] - 1;
							
						} else {
							// end of fading
							alive[i] = false;
							// Returns the slot to its constructed values so launch can reuse it.
							// Velocity is overwritten by launch, and speed is kept.
							state[i] = 0;
							positions[i].set(300f, 300f, 300f);
							stateTimer[i] = 0;
							riseTimer[i] = (int) ((float) Math.random() * 40f);
							fadeTimer[i] = 0;
							frames[i] = 0;
						}
					}
				}
			}
			
			// reset the timer
			timer = interval;
		}
		
		for (int i=0; i<particleCount; i++) {
			if (alive[i]) {
				// Moves by velocity * delta * speed while velocity itself stays unchanged.
				// Example: velocity (0,1,0), delta 0.1 and speed 8 move the particle 0.8 along y.
				tmpPosition.set(positions[i].x, positions[i].y, positions[i].z);
				tmpVelocity.set(velocities[i].x, velocities[i].y, velocities[i].z);
				tmpVelocity.scale(delta);
				tmpVelocity.scale(speeds[i]);
				tmpPosition.add(tmpVelocity);
				positions[i].set(tmpPosition.x, tmpPosition.y, tmpPosition.z);
				
				// Each axis is clamped on its own, and only the component that crossed has its
				// velocity sign flipped, so the particle bounces. Example: x reaching 100.5 is set
				// to 99 and velocity x is negated.
				if (tmpPosition.x > 99f) {
					positions[i].x = 99f;
					velocities[i].x *= -1.0f;
				} else if (tmpPosition.x < -99f) {
					positions[i].x = -99f;
					velocities[i].x *= -1.0f;
				}
				
				// y is held in [-99, -51]. For example, -50.2 becomes -51 and y velocity turns
				// negative.
				if (tmpPosition.y > -51f) {
					positions[i].y = -51f;
					velocities[i].y *= -1.0f;
				} else if (tmpPosition.y < -99f) {
					positions[i].y = -99f;
					velocities[i].y *= -1.0f;
				}
				
				if (tmpPosition.z > 99f) {
					positions[i].z = 99f;
					velocities[i].z *= -1.0f;
				} else if (tmpPosition.z < -99f) {
					positions[i].z = -99f;
					velocities[i].z *= -1.0f;
				}
			}
		}
	}
}
