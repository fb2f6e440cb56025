package jalvovel.training.android.androidpaint;

/**
 * A point of a shape in unscaled page coordinates.
 */
public class PaintPoint {

	private float x;
	private float y;

	public PaintPoint() {
	}

	public PaintPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}
}
