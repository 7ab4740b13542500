/*
 * Pops up a folder as a full-screen overlay that holds an editable title and a FolderView grid.
 * show binds the folder, fills the title, attaches the open animation and adds the overlay to the
 * activity. dismiss plays the close animation, and onAnimationEnd hides the overlay and removes it
 * once closing has finished. The container swallows its own touches; a tap elsewhere dismisses the
 * overlay, unless the title is being edited, in which case the tap only ends editing. Losing focus
 * on the title hides the keyboard and saves the trimmed title to the folder item.
 */
package org.fendetra.bookmarkhome;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class FolderWindowView extends FrameLayout implements WindowView, Animation.AnimationListener {
	static final String TAG = "FolderWindowView";

	/**
	 * Length in milliseconds of both the open and the close animation.
	 */
	static final int ANIMATE_DURATION = 150;

	/**
	 * Guards show and dismiss against running twice, and tells onAnimationEnd whether the
	 * animation that just ended was a close.
	 */
	private boolean mIsShowing = false;
	/**
	 * Set when a touch is taken from the children during title editing, so the matching ACTION_UP
	 * ends editing instead of dismissing.
	 */
	private boolean mIsEditTitleFinished = false;
	private BookmarkHome mActivity;
	private View mAnchorView;

	private LinearLayout mContainerView;
	private EditText mTitleView;
	private FolderView mFolderView;

	private Paint mShadowPaint;
	private float mShadowRadius;

	public FolderWindowView(final Context context) {
		this(context, null);
	}

	public FolderWindowView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	private void init() {
		initShadow();

		setFocusable(true);
		setFocusableInTouchMode(true);

		Context context = getContext();
		mActivity = (BookmarkHome) context;
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflates the folder layout into this view; the container, title and grid are looked up
		// by id immediately after, so those ids must exist in it.
		inflater.inflate(R.layout.folder, this);

		mContainerView = (LinearLayout) findViewById(R.id.container);
		mTitleView = (EditText) findViewById(R.id.title);
		mFolderView = (FolderView) findViewById(R.id.content);

		// prevent click event forward to background
		mContainerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				return true;
			}
		});

		mTitleView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
				// Back only clears the title's focus and is consumed; the focus listener then
				// saves the title.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					v.clearFocus();
					return true;
				}
				return false;
			}
		});

		mTitleView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				EditText et = (EditText) v;
				if (hasFocus) {
					et.setHint("");
				} else {
					et.setHint(R.string.hint_folder_title);

					// hide soft keyboard
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

					// The title is saved on any loss of focus, whether from Back, from a tap
					// outside or from anything else.
					String title = et.getText().toString().trim();
					FolderItemView folderItemView = getFolderView().getFolderItemView();
					folderItemView.updateTitle(title);
				}
			}
		});
	}

	protected void initShadow() {
		Resources res = getResources();
		mShadowRadius = res.getDimension(R.dimen.folder_shadow_radius);

		// shadow
		mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mShadowPaint.setMaskFilter(new BlurMaskFilter(mShadowRadius, BlurMaskFilter.Blur.OUTER));
		mShadowPaint.setColor(0xFF000000);
	}

	@Override
	protected void dispatchDraw(final Canvas canvas) {

		// The shadow is skipped while the container animates, since its rectangle would not follow
		// the animated container.
		if (mContainerView.getAnimation() == null) {
			int left = mContainerView.getLeft();
			int top = mContainerView.getTop();
			int right = mContainerView.getRight();
			int bottom = mContainerView.getBottom();

			// The rectangle starts one shadow radius below the top, so the outer blur reaches up
			// only to the container's top edge.
			RectF shadowRect = new RectF(left, top + mShadowRadius, right, bottom);

			Path path = new Path();
			path.addRect(new RectF(left, top, right, bottom), Path.Direction.CW);

			canvas.save();
			// Clipping out the container's own rectangle leaves only the blur outside it, so the
			// shadow never paints over the container.
			canvas.clipPath(path, Region.Op.DIFFERENCE);
			canvas.drawRect(shadowRect, mShadowPaint);
			canvas.restore();
		}

		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {
		// while the title is being edited, take the touch so that it ends editing
		if (mTitleView.hasFocus()) {
			mIsEditTitleFinished = true;
			return true;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Only ACTION_UP acts: it either ends title editing or closes the overlay.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (mIsEditTitleFinished) {
				mIsEditTitleFinished = false;
				mTitleView.clearFocus();
				return true;
			} else {
				dismiss();
			}
		}

		// Returning true for every event keeps touches from reaching views behind the overlay.
		super.onTouchEvent(event);
		return true;
	}

	@Override
	public void sendAccessibilityEvent(final int eventType) {
		// Accessibility events go to the inflated layout root, the first child.
		View firstChild = getChildAt(0);
		firstChild.sendAccessibilityEvent(eventType);
	}

	public FolderView getFolderView() {
		return mFolderView;
	}

	@Override
	public void show(final View anchorView) {
		show((FolderItemView) anchorView);
	}

	public void show(final FolderItemView folderItemView) {
		if (!mIsShowing) {
			mIsShowing = true;

			setVisibility(View.VISIBLE);
			// The anchor must be set before getOpenAnimation, because getAnchorRect and
			// getChildTop both read it.
			mAnchorView = folderItemView.getIconImageView();
			mFolderView.setFolderItemView(folderItemView);

			mTitleView.setText(folderItemView.getTitle());

			// setAnimation only attaches the animation; it runs when the container is next drawn.
			mContainerView.setAnimation(getOpenAnimation());
			mActivity.addWindowView(this);

			requestFocus();
		}
	}

	@Override
	public void dismiss() {
		if (mIsShowing) {
			mIsShowing = false;
			mContainerView.startAnimation(getCloseAnimation());
			// Redraws so the shadow, which is drawn only when no animation is attached, disappears
			// while closing.
			invalidate();
		}
	}

	@Override
	public boolean isShowing() {
		return mIsShowing;
	}

	private int getChildTop() {
		// Measures the container at the root's full width with unbounded height, then returns the
		// top offset that centres it vertically on the root.
		mContainerView.measure(
			MeasureSpec.makeMeasureSpec(mAnchorView.getRootView().getWidth(), MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return (mAnchorView.getRootView().getHeight() - mContainerView.getMeasuredHeight()) / 2;
	}

	private Animation getOpenAnimation() {
		Rect anchorRect = new Rect();
		getAnchorRect(anchorRect);

		AnimationSet set = new AnimationSet(true);

		ScaleAnimation scale = new ScaleAnimation(0.5f, 1, 0.5f, 1);
		set.addAnimation(scale);

		// The set starts at half size, offset by half of the anchor centre's distance from the
		// container's origin: with an anchor centre at (200, 600) and a child top of 300, it
		// starts shifted by (100, 150).
		TranslateAnimation translate = new TranslateAnimation(
			anchorRect.centerX() / 2, 0,
			(anchorRect.centerY() - getChildTop()) / 2, 0);
		set.addAnimation(translate);

		AlphaAnimation alpha = new AlphaAnimation(0.2f, 1f);
		set.addAnimation(alpha);

		set.setDuration(ANIMATE_DURATION);
		set.setAnimationListener(this);

		return set;
	}

	private Animation getCloseAnimation() {
		Rect anchorRect = new Rect();
		getAnchorRect(anchorRect);

		AnimationSet set = new AnimationSet(true);

		ScaleAnimation scale = new ScaleAnimation(1, 0.5f, 1, 0.5f);
		set.addAnimation(scale);

		TranslateAnimation translate = new TranslateAnimation(
			0, anchorRect.centerX() / 2,
			0, (anchorRect.centerY() - getChildTop()) / 2);
		set.addAnimation(translate);

		AlphaAnimation alpha = new AlphaAnimation(1f, 0.2f);
		set.addAnimation(alpha);

		set.setDuration(ANIMATE_DURATION);
		set.setAnimationListener(this);

		return set;
	}

	/**
	 * Fills rect with the anchor's drawing bounds, converted into root-view coordinates so they
	 * are comparable with getChildTop.
	 */
	private void getAnchorRect(final Rect rect) {
		ViewGroup rootView = (ViewGroup) mAnchorView.getRootView();
		mAnchorView.getDrawingRect(rect);
		rootView.offsetDescendantRectToMyCoords(mAnchorView, rect);
	}

	@Override
	public void onAnimationStart(final Animation animation) {
	}

	@Override
	public void onAnimationRepeat(final Animation animation) {
	}

	@Override
	public void onAnimationEnd(final Animation animation) {
		// The open animation also ends here but is ignored; only the end of a close hides and
		// removes the overlay.
		if (!mIsShowing) {
			setVisibility(View.GONE);
			// The removal is posted to run after this callback returns, not inside it.
			post(new Runnable() {
				@Override
				public void run() {
					mActivity.removeWindowView(FolderWindowView.this);
				}
			});
		}
	}
}
