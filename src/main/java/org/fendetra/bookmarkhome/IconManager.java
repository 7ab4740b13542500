/*
 * Single shared builder of rounded-square icons from favicons, holding the application context
 * rather than the caller's. setup runs once and draws a rounded-rectangle mask of the icon size
 * from dimension resources. The bitmap createIcon draws that mask and then the favicon with
 * SRC_IN, so the favicon shows only inside the rounded shape. The Picture overload first renders
 * onto a white square and then passes the result through the bitmap overload.
 */
package org.fendetra.bookmarkhome;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class IconManager {
	private static final String TAG = "IconManager";

	private boolean mIsReady = false;
	private Context mContext;
	private static IconManager sInstance;

	private Bitmap mClipRect;
	private Paint mClipPaint;
	private Paint mIconPaint;
	private int mIconSize;

	private IconManager(final Context context) {
		mContext = context;
	}

	public static IconManager get(final Context context) {
		if (sInstance == null) {
			// The first caller's application context is kept for the life of the process.
			sInstance = new IconManager(context.getApplicationContext());
		}
		return sInstance;
	}

	private void setup() {
		if (!mIsReady) {
			// The flag is set at the start, so every later call to setup skips the resource reads
			// and mask drawing.
			mIsReady = true;

			Resources res = mContext.getResources();
			mIconSize = res.getDimensionPixelSize(R.dimen.icon_size);
			int iconRadius = res.getDimensionPixelSize(R.dimen.icon_radius);

			mClipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mClipRect = Bitmap.createBitmap(mIconSize, mIconSize, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(mClipRect);
			RectF roundRect = new RectF(0, 0, mIconSize, mIconSize);
			c.drawRoundRect(roundRect, iconRadius, iconRadius, mClipPaint);

			mIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// SRC_IN keeps source pixels only where the destination is already opaque, so the mask
			// clips the favicon to its rounded corners.
			mIconPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		}
	}

	public Bitmap createIcon(final Bitmap favicon) {
		setup();

		// The favicon is scaled to the icon width: a 16x32 favicon on a 48 px icon gets height 96,
		// and the part below 48 px falls outside the bitmap.
		int faviconHeight = mIconSize * favicon.getHeight() / favicon.getWidth();

		Bitmap icon = Bitmap.createBitmap(mIconSize, mIconSize, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(icon);

		c.drawBitmap(mClipRect, 0, 0, mClipPaint);
		c.drawBitmap(favicon, null, new Rect(0, 0, mIconSize, faviconHeight), mIconPaint);

		return icon;
	}
	public Bitmap createIcon(final Picture favicon) {
		setup();

		// scale to the icon width, keeping the aspect ratio
		int faviconHeight = mIconSize * favicon.getHeight() / favicon.getWidth();

		Bitmap icon = Bitmap.createBitmap(mIconSize, mIconSize, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(icon);

		// The white fill covers the whole square, so the bitmap pass below finds image pixels over
		// every part of the mask.
		c.drawColor(Color.WHITE);
		c.drawPicture(favicon, new Rect(0, 0, mIconSize, faviconHeight));
		return createIcon(icon);
	}
}
