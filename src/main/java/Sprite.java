/*
 * Draws one frame of a horizontal image strip by clipping to a frame-sized window at x,y and
 * shifting the image left by frame times frameWidth, so only that frame shows. setImage fixes the
 * strip and frame size, which paint, paintClipped and paintMirrored use. draw, paintSheet and
 * drawFrame take their own image and reuse only position, frame and visibility. Most draw calls
 * skip a sprite wholly off screen, and those that set a clip leave it in place.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	private Image image;
	public int x;
	public int y;
	public boolean visible;
	public int frame;
	public int frameWidth;
	public int frameHeight;
	public int offset = 0;

	public Sprite(Image image, int frameCount) {
		setImage(image, frameCount);
	}

	/**
	 * frameWidth uses integer division: a 100 px strip with 4 frames gives 25. A null image keeps
	 * the previous sizes, and frameCount 0 throws on a non-null image.
	 */
	public final void setImage(Image image, int frameCount) {
		this.image = image;
		frame = 0;
		visible = true;
		if (image != null) {
			frameWidth = this.image.getWidth() / frameCount;
			frameHeight = this.image.getHeight();
		}
	}

	public final void release() {
		hide();
	}

	public final void paint(Graphics g) {
		if (!visible) {
			return;
		}
		// Skips a sprite wholly off screen. For example, frame 2 of width 24 at x=50 draws the
		// strip at x=2, showing its columns 48–71.
		if (x > IceHockey.screenWidth || x + frameWidth < 0 || y > IceHockey.screenHeight || y + frameHeight < 0) {
			return;
		}

		g.setClip(x, y, frameWidth, frameHeight);
		g.drawImage(image, x - frame * frameWidth, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void paintMirrored(Graphics g) {
		if (!visible) {
			return;
		}
		// Draws one-pixel columns, placing source column i of the frame at x+frameWidth-i. With
		// frame 0, width 24 and x=50, column 0 lands at 74 and column 23 at 51, flipping the
		// frame. This costs frameWidth draw calls and has no off-screen check.
		for (int i = 0; i < frameWidth; i++) {
			g.setClip(x + (frameWidth - i), y + offset, 1, frameHeight - offset);
			g.drawImage(image, x - frame * frameWidth + (frameWidth - i * 2), y + offset, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void paintClipped(Graphics g) {
		if (!visible) {
			return;
		}
		if (x > IceHockey.screenWidth || x + frameWidth < 0 || y > IceHockey.screenHeight || y + frameHeight < 0) {
			return;
		}

		// Hides the top offset rows of the frame.
		g.setClip(x, y + offset, frameWidth, frameHeight - offset);
		g.drawImage(image, x - frame * frameWidth, y + offset, Graphics.TOP | Graphics.LEFT);
	}

	public final void draw(Image img, Graphics g, int N_IMAGES) {
		int width = img.getWidth() / N_IMAGES;
		int height = img.getHeight();
		if (!visible) {
			return;
		}
		if (x > IceHockey.screenWidth || x + width < 0 || y > IceHockey.screenHeight || y + height < 0) {
			return;
		}

		int w = width;
		// Trims the clip at the right and bottom screen edges.
		if (x + w > IceHockey.screenWidth) {
			w = IceHockey.screenWidth - x;
		}
		int h = height;
		if (y + h > IceHockey.screenHeight) {
			h = IceHockey.screenHeight - y;
		}

		g.setClip(x, y, w, h);
		g.drawImage(img, x - frame * width, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void paintSheet(Image img, Graphics g, int dx, int dy,
			int N_CL, int N_ROWS) {
		// img is a grid of N_CL columns by N_ROWS rows, and the drawn cell is column frame+dx in
		// row dy; frame 1, dx 2 and dy 1 pick column 3 of row 1.
		int width = img.getWidth() / N_CL;
		int height = img.getHeight() / N_ROWS;
		if (!visible) {
			return;
		}
		if (x > IceHockey.screenWidth || x + width < 0 || y > IceHockey.screenHeight || y + height < 0) {
			return;
		}

		g.setClip(x, y, width, height);
		g.drawImage(img, x - (frame + dx) * width, y - dy * height, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawFrame(Image img, Graphics g, boolean flip) {
		int width = img.getWidth();
		int height = img.getHeight();
		if (!visible) {
			return;
		}
		if (x > IceHockey.screenWidth || x + width < 0 || y > IceHockey.screenHeight || y + height < 0) {
			return;
		}

		// Draws the whole image under the current clip, which this method does not set; flip
		// rotates it 180 degrees through Nokia's DirectGraphics.
		if (flip) {
			DirectUtils.getDirectGraphics(g).drawImage(img, x, y, Graphics.TOP | Graphics.LEFT, 180);
		} else {
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void show() {
		visible = true;
	}

	public final void hide() {
		visible = false;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
