/*
 * Stand-in for the ad service, which can't be had here: it serves a plain creative of the asked
 * size, one solid colour with the word "Ad", and knows of no purchase.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class AdSource {

	public Bitmap getCreative(int width, int height) {
		Bitmap creative = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(creative);
		canvas.drawColor(Color.rgb(0x20, 0x50, 0xA0));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(Math.max(12, Math.min(width, height) / 4));
		canvas.drawText("Ad", width / 2f, height / 2f, paint);
		return creative;
	}
}
