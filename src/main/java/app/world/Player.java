package app.world;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

import engine.Mesh;
import engine.math.Vec3;
import engine.shaders.Shader;
import engine.texture.Texture;
import engine.texture.TextureManager;
import mvm.flying.R;

/**
 * The ship. It cruises along z, turns at the ends of the box and is steered sideways and up by
 * velocity.
 */
public class Player {

	static final float SPEED = 20, STEER = 25, END = 88;

	// body, cockpit and wings: x, y, z offset, width, height, length
	static final float[][] PARTS = {{0, 0, 0, 0.6f, 0.4f, 2}, {0, 0.4f, 0, 0.3f, 0.25f, 0.8f}, {-0.9f, 0.1f, 0, 1.2f, 0.1f, 0.8f}, {0.9f, 0.1f, 0, 1.2f, 0.1f, 0.8f}};
	static final float LIGHT_X = 1.5f;

	/** Holds the ship's parts. */
	public Mesh model = new Mesh();

	public Mesh[] lights = {new Mesh(), new Mesh()};

	/** Steering input: x sideways, y up. */
	public Vec3 velocity = new Vec3();

	/** Sign of travel along z. */
	public float direction = -1;

	/** Unit direction of travel. */
	public Vec3 heading = new Vec3(0, 0, -1);

	public Player(Vec3 start) {
		model.setPosition(start.x, start.y, start.z);
	}

	public void load(Resources resources, TextureManager textures) {
		Shader shader = new Shader();
		Texture texture = textures.load(BitmapFactory.decodeResource(resources, R.drawable.ship));
		for (float[] p : PARTS) {
			Mesh part = new Mesh();
			Building.box(part, shader, texture);
			part.setPosition(p[0], p[1], p[2]);
			part.setScale(p[3], p[4], p[5]);
			part.setColorIndex(4);
			model.addPart(part);
		}
		// untextured: red on the left wing tip, green on the right
		for (int i = 0; i < lights.length; i++) {
			Building.box(lights[i], shader, null);
			lights[i].setScale(0.2f, 0.2f, 0.2f);
			lights[i].setColorIndex(1 + i);
		}
		moveLights();
	}

	/** Flies for delta seconds, at half speed while aiming. */
	public void update(float delta, boolean aiming) {
		Vec3 p = model.getPosition();
		float step = aiming ? delta / 2 : delta;
		float z = p.z + direction * SPEED * step;
		// turn at the ends of the box
		if (z * direction >= END) {
			z = direction * END;
			direction = -direction;
		}
		model.setPosition(Math.max(-99, Math.min(99, p.x + velocity.x * STEER * step)), Math.max(-99, Math.min(-51, p.y + velocity.y * STEER * step)), z);
		heading.set(velocity.x * STEER, velocity.y * STEER, direction * SPEED);
		heading.normalize();
		moveLights();
	}

	// a light at each wing tip
	private void moveLights() {
		for (int i = 0; i < lights.length; i++)
			lights[i].setPosition(model.getX() + (i == 0 ? -LIGHT_X : LIGHT_X), model.getY() + 0.1f, model.getZ());
	}
}
