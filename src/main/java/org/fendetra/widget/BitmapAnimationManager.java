/*
 * Draws one bitmap frame by frame under an Animation's transformation. Each draw call must come
 * from the host view's drawing pass. It samples the animation at the view's drawing time, applies
 * the alpha to the given paint and the matrix to the canvas, and invalidates the view while frames
 * remain. start only triggers the first redraw.
 */
package org.fendetra.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class BitmapAnimationManager {
	private static final String TAG = "BitmapAnimationManager";

	private View mView;
	private Bitmap mBitmap;
	private Animation mAnimation;
	private Transformation mTransformation;

	public BitmapAnimationManager(View view, Bitmap bitmap, Animation animation) {
		mView = view;
		mBitmap = bitmap;
		mAnimation = animation;
		mTransformation = new Transformation();
	}

	public void start() {
		mView.invalidate();
	}

	public boolean draw(Canvas canvas) {
		return draw(canvas, null);
	}

	public boolean draw(Canvas canvas, Paint paint) {
		return draw(canvas, 0, 0, paint);
	}

	public boolean draw(Canvas canvas, float x, float y, Paint paint) {
		View view = mView;
		Bitmap bitmap = mBitmap;
		Animation animation = mAnimation;
		Transformation transformation = mTransformation;
		// The animation is sized lazily with the bitmap as object and the view as parent, so
		// relative animations resolve against those sizes.
		if (!animation.isInitialized()) {
			animation.initialize(bitmap.getWidth(), bitmap.getHeight(), view.getWidth(), view.getHeight());
		}
		boolean more = animation.getTransformation(view.getDrawingTime(), transformation);

		if (paint != null) {
			// Alpha maps onto the paint's 0 to 255 range: 0.5 gives 127. Without a paint, alpha is
			// not applied.
			paint.setAlpha((int) (255 * transformation.getAlpha()));
		}

		canvas.save();

		canvas.translate(x, y);
		Matrix matrix = transformation.getMatrix();
		canvas.concat(matrix);
		canvas.drawBitmap(bitmap, 0, 0, paint);

		canvas.restore();

		// Returns whether another frame is due; once the animation ends the transformation is
		// reset to identity.
		if (more) {
			view.invalidate();
		} else {
			mTransformation.clear();
		}
		return more;
	}
}
