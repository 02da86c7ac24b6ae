package app.world;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import engine.Mesh;
import engine.shaders.Shader;
import engine.texture.TextureManager;
import mvm.flying.R;

/**
 * The ground of the box the game plays in (x and z within 99), where the buildings stand.
 */
public class City {

	public Mesh model = new Mesh();

	public void load(Resources resources, TextureManager textures) {
		float y = -99.5f;
		model.setBuffers(new float[] {-99, y, -99, 99, y, -99, 99, y, 99, -99, y, 99}, GLES20.GL_STATIC_DRAW, null, 0,
				new float[] {0, 0, 1, 0, 1, 1, 0, 1}, GLES20.GL_STATIC_DRAW, null, 0, new int[] {0, 2, 1, 0, 3, 2}, GLES20.GL_STATIC_DRAW);
		model.setRenderer(new Shader());
		model.setTexture(textures.load(BitmapFactory.decodeResource(resources, R.drawable.ground)));
	}
}
