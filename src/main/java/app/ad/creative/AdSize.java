/*
 * Mutable width and height pair, both reading 0 until set.
 */
package app.ad.creative;

public class AdSize {

	private int width;
	private int height;

	public int getWidth() {
		return width;
	}

	public void setWidth(final int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(final int height) {
		this.height = height;
	}
}
