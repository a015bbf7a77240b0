/*
 * The view draws a nail scaled into a target rectangle; recycle frees its image.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * A page's image at screen size.
 */
public interface ScreenNail {

	int getWidth();

	int getHeight();

	void recycle();

	void draw(Canvas canvas, RectF target);
}
