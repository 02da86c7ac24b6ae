package app.world;

import android.opengl.GLES20;

import engine.Mesh;
import engine.math.Vec3;
import engine.shaders.Shader;
import engine.texture.Texture;
import mvm.flying.FlyingRenderer;

/**
 * A building of the city. Its height follows the level of its spectrum band.
 */
public class Building {

	// unit box standing on y 0, centred on x and z: 6 faces of 4 corners
	private static final float[] BOX = new float[72], BOX_UVS = new float[48];
	private static final int[] BOX_INDICES = new int[36];

	static {
		for (int f = 0; f < 6; f++) {
			int a = f % 3;
			for (int k = 0; k < 4; k++) {
				int i = f * 4 + k;
				float u = k == 1 || k == 2 ? 1 : 0, w = k < 2 ? 0 : 1;
				BOX[i * 3 + a] = f < 3 ? 1 : 0;
				BOX[i * 3 + (a + 1) % 3] = u;
				BOX[i * 3 + (a + 2) % 3] = w;
				BOX[i * 3] -= 0.5f;
				BOX[i * 3 + 2] -= 0.5f;
				BOX_UVS[i * 2] = u;
				BOX_UVS[i * 2 + 1] = 1 - w;
			}
			// counter-clockwise seen from outside
			int[] order = f < 3 ? new int[] {0, 1, 2, 0, 2, 3} : new int[] {0, 2, 1, 0, 3, 2};
			for (int k = 0; k < 6; k++)
				BOX_INDICES[f * 6 + k] = f * 4 + order[k];
		}
	}

	static final float WIDTH = 6, MIN_HEIGHT = 5, GROWTH = 10;

	/** Seconds until the building may launch again. */
	public float timer;

	public Mesh body = new Mesh();

	private Vec3 base;

	public Building(Vec3 base) {
		this.base = base;
	}

	/** Gives mesh the unit box, drawn by shader with texture. */
	static void box(Mesh mesh, Shader shader, Texture texture) {
		mesh.setBuffers(BOX, GLES20.GL_STATIC_DRAW, null, 0, BOX_UVS, GLES20.GL_STATIC_DRAW, null, 0, BOX_INDICES, GLES20.GL_STATIC_DRAW);
		mesh.setRenderer(shader);
		mesh.setTexture(texture);
	}

	/**
	 * Places building column of the COLUMN_COUNT: two rows of seven on either side of the ship's
	 * lane, columnSpacing apart along z.
	 */
	public void setup(int column, Texture texture) {
		int row = FlyingRenderer.COLUMN_COUNT / 2;
		float spacing = FlyingRenderer.columnSpacing;
		box(body, new Shader(), texture);
		body.setPosition(base.x + (column < row ? -spacing : spacing) / 2, base.y, base.z + ((row - 1) / 2f - column % row) * spacing);
		setLevel(0);
	}

	/** level 0..2 sets the height from MIN_HEIGHT to MIN_HEIGHT + 2 * GROWTH. */
	public void setLevel(float level) {
		body.setScale(WIDTH, MIN_HEIGHT + level * GROWTH, WIDTH);
	}
}
