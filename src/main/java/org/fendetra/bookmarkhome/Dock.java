/*
 * Draws a tilted board bitmap along the bottom of the view, spreads its item views evenly across
 * the width, and paints a faded, mirrored reflection under each visible icon before the icons
 * themselves are drawn. updateBoard derives the board's viewable height, top and centre line from
 * the board height and tilt angle. Layout, reflections and drawing all read those values, so
 * updateBoard, run from onSizeChanged, must come before dispatchDraw or createReflection. Dock
 * colour and opacity come from shared preferences, and a change rebuilds the gradient paint and
 * then the board bitmap. Reflections are cached on each icon container, and each child layout
 * animation gets a matching translate animation for its reflection.
 */
package org.fendetra.bookmarkhome;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import java.util.HashMap;
import java.util.Map;

/**
 * A viewgroup manages icons on the bottom of the screen.
 *
 * The board is rendered perspectively at (0, board_top).
 */
public class Dock extends ItemContainer
	implements SharedPreferences.OnSharedPreferenceChangeListener {

	static final String TAG = "Dock";

	/**
	 * Returned by getScreenNumber as the dock's screen number.
	 */
	public static final int SCREEN_NUM = -1;

	/**
	 * Sized to the view width by mBoardHeight and rebuilt by updateBoard; dispatchDraw draws it
	 * without a null check, so a size change must happen first.
	 */
	private Bitmap mBoardBitmap;
	private Paint mBoardPaint = new Paint();
	private Paint mReflectionPaint = new Paint();
	/**
	 * A vertical flip (scale 1, -1), used by createReflection when cutting the mirrored slice from
	 * an icon.
	 */
	private Matrix mReflectionMatrix = new Matrix();
	private Camera mCamera = new Camera();
	/**
	 * A single instance reused for every animated reflection; each child overwrites it through
	 * getTransformation before it is read.
	 */
	private Transformation mTransformation = new Transformation();

	/**
	 * The unrotated board height in pixels and the tilt about the X axis in degrees.
	 */
	private int mBoardHeight;
	private float mBoardAngle;

	/**
	 * Set by updateBoard: viewable height = cos(angle) × board height, top = view height −
	 * viewable, centre = view height − viewable / 2. For example, board 100 at 60° gives viewable
	 * 50, so in a view 120 tall the top is 70 and the centre is 95.
	 */
	private float mBoardTop;
	private float mBoardViewableHeight;
	private float mBoardCenterY;

	private int mBoardStartColor;
	private int mBoardEndColor;

	/**
	 * The current preference values, kept so that onSharedPreferenceChanged can skip the rebuild
	 * when nothing changed; the opacity is treated as a percentage.
	 */
	private String mDockColor;
	private int mDockOpacity;

	private int mItemWidth;
	private int mItemHeight;

	/**
	 * The child limit, read once from settings in init; it caps both getMaxChildCount and drag
	 * insertion.
	 */
	private int mMaxCell;

    /**
     * Maps each colour name to two grey levels, each used for the red, green and blue of one
     * gradient end. setBoardColor only accepts names that are keys here.
     */
    public static final Map<String, int[]> BOARD_COLORS =
    	new HashMap<String, int[]>() {
    		{
    			put("black", new int[] { 0x00, 0x5f });
    			put("dark_gray", new int[] { 0x27, 0x87 });
    			put("gray", new int[] { 0x4f, 0xaf });
    			put("light_gray", new int[] { 0x77, 0xd7 });
    			put("white", new int[] { 0x9f, 0xff });
    		}
    	};

	public Dock(Context context) {
		this(context, null);
	}

	public Dock(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Dock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray styledAttributes = context.obtainStyledAttributes(
			attrs, R.styleable.Dock, defStyle, 0);

		// The board height is in pixels and the tilt angle in degrees; both default to 0 when
		// unset.
		mBoardHeight = styledAttributes.getDimensionPixelSize(R.styleable.Dock_boardHeight, 0);
		mBoardAngle = styledAttributes.getFloat(R.styleable.Dock_boardAngle, 0);

		// TypedArray instances must be recycled after use.
		styledAttributes.recycle();

		init();
	}

	private void init() {
		mMaxCell = AppSettings.getCellX(getContext());

		mBoardPaint.setAntiAlias(true);

		// create a linear gradient for reflection.
		// 0x66ffffff and 0x00ffffff
		double rad = Math.toRadians(mBoardAngle);
		// This is the same cos formula updateBoard uses for mBoardViewableHeight. Because the
		// gradient spans w / 2, the height of each reflection, the fade runs over exactly one
		// reflection.
		float w = (float) (Math.cos(rad) * mBoardHeight);
		LinearGradient sg = new LinearGradient(
			0, 0, 0, w / 2, 0x66ffffff, 0x00ffffff, Shader.TileMode.REPEAT);

		mReflectionPaint.setAntiAlias(true);
		// DST_IN keeps the destination scaled by the source alpha, so painting the gradient rect
		// over a flipped icon fades it out downward.
		mReflectionPaint.setXfermode(new PorterDuffXfermode(
			PorterDuff.Mode.DST_IN));
		mReflectionPaint.setShader(sg);

		mReflectionMatrix.setScale(1, -1);

		Resources r = getResources();

		mItemWidth = r.getDimensionPixelSize(R.dimen.item_width);
		mItemHeight = r.getDimensionPixelSize(R.dimen.item_height);

        Context context = getContext();
		SharedPreferences preferences =
			PreferenceManager.getDefaultSharedPreferences(context);
		// Listening here lets later colour or opacity changes redraw the board; the current values
		// are read just afterwards.
		preferences.registerOnSharedPreferenceChangeListener(this);
		mDockColor = AppSettings.getDockColor(context);
		mDockOpacity = AppSettings.getDockOpacity(context);

		// Only the paint is built here; the board bitmap waits for onSizeChanged, when a width is
		// known.
		setBoardColor(mDockColor, mDockOpacity);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// Both dimensions must be EXACTLY, because the board and the child positions are computed
		// from the given size.
		if (widthMode != MeasureSpec.EXACTLY ||
			heightMode != MeasureSpec.EXACTLY) {
			throw new RuntimeException(
				"Dock must have EXACTLY dimensions");
		}

		int count = getChildCount();

		// Children get UNSPECIFIED specs, so each one measures to its own desired size.
		int childWidthMeasureSpec =
			MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int childHeightMeasureSpec =
			MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// updateBoard reads getWidth and getHeight, which already hold the new size, so the w and
		// h arguments are not needed.
		updateBoard();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The board is painted first so that reflections and icons appear over it.
		canvas.drawBitmap(mBoardBitmap, 0, mBoardTop, null);

		// draw the reflection of each visible icon; the icons themselves
		// are drawn by super.dispatchDraw().

		boolean more = false;
		long drawingTime = getDrawingTime();

		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// Every child must be an ItemView, or this cast throws.
			final ItemView itemView = (ItemView) getChildAt(i);

			if (itemView.getVisibility() != View.VISIBLE) {
				continue;
			}

			final IconImageContainerView iconImageContainerView =
				itemView.getIconImageContainerView();

			Bitmap reflectionBitmap = iconImageContainerView
				.getReflectionCache();

			// Reflections are built lazily and cached on the icon container; an icon with no
			// bitmap yet is skipped for this frame.
			if (reflectionBitmap == null) {
				final Bitmap iconBitmapWithBackground =
					iconImageContainerView.getImageBitmapWithBackground();
				if (iconBitmapWithBackground == null) {
					continue;
				}

				reflectionBitmap = createReflection(iconBitmapWithBackground);
				iconImageContainerView.setReflectionCache(reflectionBitmap);
			}

			Animation reflectionAnimation =
				iconImageContainerView.getReflectionAnimation();

			if (reflectionAnimation == null) {
				// A static reflection starts one pixel below the board centre line, under the
				// icon's bottom.
				canvas.drawBitmap(
					reflectionBitmap,
					itemView.getLeft() + itemView.getIconLeft(),
					mBoardCenterY + 1,
					null);
			}
			else {
		        if (!reflectionAnimation.isInitialized()) {
		            // The animation is initialised against the reflection size and this view's
		            // size before its first use.
		            reflectionAnimation.initialize(reflectionBitmap.getWidth(),
		            	reflectionBitmap.getHeight(), getWidth(), getHeight());
		        }

				Transformation transformation = mTransformation;
				// more becomes true if any reflection animation is still running, and triggers the
				// invalidate at the end to request another frame.
				more |= reflectionAnimation.getTransformation(
					drawingTime, transformation);

				canvas.save();

				canvas.translate(
					itemView.getLeft() + itemView.getIconLeft(), mBoardCenterY);
				canvas.concat(transformation.getMatrix());
				canvas.drawBitmap(reflectionBitmap, 0, 0, null);

				canvas.restore();
			}
		}

		// Icons are drawn after all reflections, so they stay on top.
		super.dispatchDraw(canvas);

		if (more) {
			invalidate();
		}
	}

	@Override
	public void onSharedPreferenceChanged(
		SharedPreferences sharedPreferences, String key) {

		if (key.equals(AppSettings.PREF_DOCK_COLOR)) {
			String c = AppSettings.getDockColor(getContext());
			// The cached value is compared so an unchanged write does no work. setBoardColor
			// stores the new value, then updateBoard repaints the bitmap with the new paint.
			if (!c.equals(mDockColor)) {
				setBoardColor(c, mDockOpacity);
				updateBoard();
			}
		}
		else if (key.equals(AppSettings.PREF_DOCK_OPACITY)) {
			int o = AppSettings.getDockOpacity(getContext());
			if (o != mDockOpacity) {
				setBoardColor(mDockColor, o);
				updateBoard();
			}
		}
	}

	public static Dock create(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		// The root of R.layout.screen must be a Dock, or this cast throws.
		return (Dock) inflater.inflate(R.layout.screen, null);
	}

	@Override
	public int getMaxChildCount() {
		return mMaxCell;
	}

	@Override
	public Integer getScreenNumber() {
		return SCREEN_NUM;
	}

	@Override
	protected int getChildLayoutCenterX(View child, int index) {
		int count = getChildCount();
		int w = getWidth();

		// The items share count + 1 equal gaps across the width. For example, width 480, item
		// width 80 and 3 items give a gap of (480 − 240) / 4 = 60, so index 1 is centred at 80 +
		// 120 + 40 = 240. Integer division leaves any remainder at the right.
		int hGap = (w - (mItemWidth * count)) / (count + 1);

		// left + (itemWidth / 2)
		return (mItemWidth * index) + (hGap * (index + 1)) + (mItemWidth / 2);
	}

	@Override
	protected int getChildLayoutCenterY(View child, int index) {
		// For an item mItemHeight tall, this puts its top iconHeight above the board centre line,
		// so an icon drawn from the item's top ends where the reflection begins. For example,
		// centre 95, icon 48 and item 100 give 97.
		return (int) (mBoardCenterY - ((ItemView) child).getIconHeight() +
			(mItemHeight / 2));
	}

	@Override
	protected void setChildLayoutAnimation(
		View child, float fromXDelta, float fromYDelta, int startOffset) {
		super.setChildLayoutAnimation(child, fromXDelta, fromYDelta, startOffset);

		// add a reflection animation.
		// reflection drawing code is in dispatchDraw().

		Animation reflectionAnimation =
			new TranslateAnimation(fromXDelta, 0, fromYDelta, 0);
		reflectionAnimation.setDuration(200);
		reflectionAnimation.setStartOffset(startOffset);

		((ItemView) child).getIconImageContainerView()
			.setReflectionAnimation(reflectionAnimation);
	}

	public Bitmap createReflection(Bitmap originalBitmap) {
		int width = originalBitmap.getWidth();
		// The reflection is half the board's viewable height. This needs updateBoard to have run,
		// and the value must be positive and no taller than the source, or Bitmap.createBitmap
		// throws.
		int height = (int) (mBoardViewableHeight / 2);

		// Cuts the bottom height pixels of the icon and flips them, so the icon's bottom edge
		// becomes the reflection's top edge.
		Bitmap reflectionBitmap = Bitmap.createBitmap(
			originalBitmap,
			0, originalBitmap.getHeight() - height,
			width, height,
			mReflectionMatrix, false);

		// The flipped slice is copied into a new mutable ARGB_8888 bitmap, so a Canvas can paint
		// the alpha fade over it.
		Bitmap targetBitmap =
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(targetBitmap);
		canvas.drawBitmap(reflectionBitmap, 0, 0, null);
		canvas.drawRect(0, 0, width, height, mReflectionPaint);

		return targetBitmap;
	}

	@Override
	protected void onDragOverSpace(View dragView, float x, float y) {
		View dropTarget = null;

		int action = ACTION_NONE;

		int count = getChildCount();

		// Insertion is only offered while the dock has a free cell; otherwise action stays
		// ACTION_NONE and no target is set.
		if (count < mMaxCell) {
			View viewOnLeft = null;
			View child = null;

			// find the first child that lies to the right of x
			for (int i = 0; i < count; i++) {
				child = getChildAt(i);
				if ((viewOnLeft == null || viewOnLeft.getRight() < x)
					&& x < child.getLeft()) {
					dropTarget = child;
					break;
				}
				viewOnLeft = child;
			}

			// When no gap matched, child holds the last child; a drag from inside the dock then
			// targets that last child.
			if (dropTarget == null && hasChild(dragView)) {
				dropTarget = child;
			}
			// Dropping next to the dragged view itself would not move it, so both the action and
			// the target are cleared. A view from outside the dock dragged past the last child
			// gets ACTION_SORT with a null target.
			if (!dragView.equals(dropTarget) && !dragView.equals(viewOnLeft)) {
				action = ACTION_SORT;
			}
			else {
				dropTarget = null;
			}
		}

		setDragOverAction((ItemView) dragView,
			(ItemView) dropTarget,
			action);
	}

	private void setBoardColor(String c, int o) {
		mDockColor = c;
		mDockOpacity = o;

		int[] colors = BOARD_COLORS.get(c);
		int startByte = colors[0];
		int endByte = colors[1];
		// The percentage becomes an alpha value; for example, 50 gives 0.5 × 255 = 127.5,
		// truncated to 127.
		int opacity = (int) (((o / 100.0f) * 255.0f));

		mBoardStartColor = Color.argb(opacity,
			startByte, startByte, startByte);
		mBoardEndColor = Color.argb(opacity,
			endByte, endByte, endByte);

		int h = mBoardHeight;

		// The gradient runs from the start colour at y = h to the end colour at y = 0. Only the
		// paint changes here, so callers must call updateBoard to repaint the bitmap.
		Shader sg = new LinearGradient(
			0, h, 0, 0,
			mBoardStartColor, mBoardEndColor,
			Shader.TileMode.REPEAT);

		mBoardPaint.setShader(sg);
	}

	private void updateBoard() {
		int w = getWidth(), h = getHeight();

		int bh = mBoardHeight;
		// bcy is computed by integer division before it becomes a float, so an odd board height
		// loses half a pixel.
		float bcx = w / 2, bcy = bh / 2;

		double rad = Math.toRadians(mBoardAngle);
		// For a height of 100 at 60°, bcz ≈ 86.6 and bw = 50.
		float bcz = (float) (Math.sin(rad) * bh);
		float bw = (float) (Math.cos(rad) * bh);

		mBoardViewableHeight = bw;
		mBoardTop = h - bw;
		mBoardCenterY = h - (bw / 2);

		mBoardBitmap =
			Bitmap.createBitmap(w, bh, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(mBoardBitmap);

		// The canvas offset and the camera translation set where the X-axis tilt is applied
		// relative to the rectangle, and bcz sets its depth. save and restore leave mCamera
		// unchanged for the next rebuild.
		canvas.translate(bcx, -bcy);

		Camera camera = mCamera;
		camera.save();
    	camera.translate(-bcx, -bcy, bcz);
    	camera.rotateX(mBoardAngle);
		camera.applyToCanvas(canvas);
		camera.restore();

		canvas.drawRect(0, 0, w, bh, mBoardPaint);
	}
}
