/*
 * Abstract FrameLayout that inflates a layout chosen by the subclass, pads itself to leave room
 * for a blurred drop shadow, and paints that shadow around the icon container before its children
 * are drawn. A float from the Scale styleable multiplies the corner radius and the shadow radius,
 * and is also passed to the container. The constructor must read the scale first, then run init
 * for padding and paint, then initViews to inflate and look up the children. setStatus shows the
 * progress bar while processing and hides it when available.
 */
package org.fendetra.bookmarkhome;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * <pre>
 * ┌ - - - - - - - - - - - - ┐ top
 *   ╲    ┌─────────────┐   
 *  ╲ ╲   │             │   
 *  ╲  ╲  │             │   
 *  ╲   ╲ │             │   
 *  ╲    ╲└─────────────┘   
 *  ╲     ╲                 
 * └ - - - - - - - - - - - ┘ bottom
 * </pre>
 */
public abstract class IconView extends FrameLayout {

    static final String TAG = IconView.class.getSimpleName();

    public static final int STATUS_PROCESSING = 0;
    public static final int STATUS_AVAILABLE = 1;

    /**
     * Multiplier from the Scale attribute; init and initViews read it, so it must be set before
     * either runs.
     */
    private float mScale;
    /**
     * Corner radius shared by the clip path and the shadow rectangle, so the shadow's corners
     * match the icon's.
     */
    private float mRadius;
    /**
     * Serves as both the blur radius and the padding size, so the padding grows with the shadow.
     */
    private float mShadowRadius;
    private Paint mShadowPaint;

    /**
     * Starts as available, so a first setStatus(STATUS_AVAILABLE) changes nothing and the progress
     * bar keeps the visibility given by the layout.
     */
    private int mStatus = STATUS_AVAILABLE;


    private ProgressBar mProgressBar;
    private IconImageContainerView mIconImageContainerView;
    private IconImageView mIconImageView;

    public IconView(Context context) {
        this(context, null);
    }

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With no value the scale is 1.0, which leaves all dimensions unscaled.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Scale);
        mScale = a.getFloat(R.styleable.Scale_scale, 1.0f);
        a.recycle();
        // init needs mScale, which is read above, and initViews passes mScale on to the container.
        init();
        initViews();
    }

    protected void init() {
        setDrawingCacheEnabled(true);

        final Resources r = getResources();
        mRadius = r.getDimension(R.dimen.icon_radius) * mScale;

        // Pad the view to leave room for the shadow
        mShadowRadius = r.getDimension(R.dimen.icon_shadow_radius) * mScale;
        // The float is cut to an int and halved for the sides, with the full margin at the bottom
        // and none at the top; e.g. a radius of 7.5 gives a margin of 7, so 3 left, 3 right and 7
        // below.
        final int margin = (int) mShadowRadius;
        setPadding(margin / 2, 0, margin / 2, margin);

        mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // OUTER draws only the blur that falls outside the shape, not the filled shape itself.
        mShadowPaint.setMaskFilter(
            new BlurMaskFilter(mShadowRadius, BlurMaskFilter.Blur.OUTER));
        mShadowPaint.setColor(Color.BLACK);
    }

    private void initViews() {

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Attaches the inflated views to this view; the lookups below then cast by id, so the
        // layout must supply all three ids with matching types.
        inflater.inflate(getLayoutResource(), this);

        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        mIconImageContainerView = (IconImageContainerView) findViewById(R.id.iconimagecontainer);
        mIconImageView = (IconImageView) findViewById(R.id.iconimage);
        mIconImageContainerView.setScale(mScale);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        // Container bounds in this view's coordinates, as last laid out; the clip and the shadow
        // are both built from them.
        final int l = mIconImageContainerView.getLeft();
        final int t = mIconImageContainerView.getTop();
        final int r = mIconImageContainerView.getRight();
        final int b = mIconImageContainerView.getBottom();

        Path clipPath = new Path();
        clipPath.addRoundRect(
                new RectF(l, t, r, b),
                mRadius,
                mRadius,
                Path.Direction.CW);

        // Inset by half the radius at the sides and the full radius at the top, with the bottom
        // unchanged, so the blur mostly shows below; e.g. bounds (10,0,110,100) with radius 8 give
        // (14,8,106,100).
        final RectF rF = new RectF(
                l + mShadowRadius / 2,
                t + mShadowRadius,
                r - mShadowRadius / 2,
                b);

        // The save and restore keep the clip limited to the shadow, so the children drawn next are
        // not clipped.
        canvas.save();

        // Draw the shadow only outside the icon area
        canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
        canvas.drawRoundRect(rF, mRadius, mRadius, mShadowPaint);

        canvas.restore();

        // Children are drawn last, so they sit on top of the shadow.
        super.dispatchDraw(canvas);
    }

    /**
     * Returns the layout resource for display.
     * The layout must have View that's id is {@link R.id#progressbar }
     * for displaying loading mode, id is {@link R.id#iconimagecontainer } for
     * the icon container and id is {@link R.id#iconimage } for displaying
     * the icon image.
     */
    protected abstract int getLayoutResource();

    public IconImageContainerView getIconImageContainerView() {
        return mIconImageContainerView;
    }

    public IconImageView getIconImageView() {
        return mIconImageView;
    }

    public void setIconBitmap(Bitmap icon) {
        mIconImageView.setImageBitmap(icon);
    }

    public void setStatus(int status) {
        if (status != mStatus) {
            mStatus = status;
            switch (mStatus) {
            case STATUS_PROCESSING:
                // Puts a background behind the spinner only when an image is already showing;
                // resource 0 clears the background over an empty icon.
                mProgressBar.setBackgroundResource(getIconImageView().getDrawable() == null ?
                    0 : R.drawable.icon_progressbar_background);
                mProgressBar.setVisibility(VISIBLE);
                break;
            case STATUS_AVAILABLE:
                mProgressBar.setVisibility(GONE);
                break;
            default:
                throw new IllegalArgumentException("Unknown status: " + status);
            }
        }
    }
}
