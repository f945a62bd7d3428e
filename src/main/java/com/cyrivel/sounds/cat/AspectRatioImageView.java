/*
 * Sizes an ImageView to its drawable's aspect ratio, optionally bounded by a fraction of an
 * ancestor view. The constructor reads the adjust flags, the ancestor id and the two ratios from
 * XML attributes once. onMeasure turns the incoming specs into a content box by removing padding
 * and shrinks that box to the ratios of the ancestor whose id is parentId. It then scales the
 * drawable's intrinsic size into the box and hands exact specs to ImageView.onMeasure.
 */
package com.cyrivel.sounds.cat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Id of the ancestor that bounds the size; the default -1 turns the ancestor search off.
	 */
	private final int parentId;
	/**
	 * Both ratios default to 1.0, and while both stay 1.0 the ancestor is not searched even if
	 * parentId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

        // The TypedArray must be recycled after reading.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a flag set: bit 0x1 enables width adjusting and bit 0x2 height adjusting,
        // so a value of 3 enables both.
        adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1);
        adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2);
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthSize;
        final int heightSize;
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        final int dx = this.getPaddingLeft() + this.getPaddingRight();
        final int dy = this.getPaddingTop() + this.getPaddingBottom();

        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - dx;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - dy;
        
        if ((parentId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
        	// Climbs the parent chain until the view with parentId is found or a parent that is
        	// not a View ends the search.
        	View pv = this.getParent() instanceof View ? (View) this.getParent() : null;
            while (pv != null) {
            	if (pv.getId() == parentId ) {
            		// This is the view we are looking for
            		final ViewGroup.LayoutParams lp = pv.getLayoutParams();
            		if (lp != null) {
                        // A positive layout size is a fixed pixel size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured size is used
                        // instead. For example, lp.width 1000, widthRatio 0.4 and 20 px of
                        // horizontal padding give w = 380.
                        double pw = lp.width > 0 ? lp.width : pv.getMeasuredWidth();
                        double w = (pw * widthRatio) - dx;
                        double ph, h;
                        if (lp.height > 0) {
                        	ph = lp.height;
                        	h = ph  * heightRatio - dy;
                        } else {
                            ph = pv.getMeasuredHeight();
                            h = ph * heightRatio - dy;
                        }
                        
                        // The bound can only shrink the box. A non-positive w or h, as when the
                        // ancestor's measured size is still 0, leaves it unchanged.
                        if (w > 0 && (maxWidth > w)) {
                			maxWidth = w;
                		}
                		if (h > 0 && (maxHeight > h)) {
                			maxHeight = h;
                		}
            		}
            		break;
            	}
            	pv = pv.getParent() instanceof View ? (View) pv.getParent() : null;
            }
        }
        
        final Drawable image = this.getDrawable();
		if (image != null) {
            if (adjustWidth && adjustHeight) {
            	/* Keep the original ImageView size if the desired new bounds are not valid */
                double viewWidth = image.getIntrinsicWidth();
                double viewHeight = image.getIntrinsicHeight();
                if (viewWidth <= 0 || viewHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                /* Calculate aspect ratios and get optimal dimensions */
                final double scale = Math.min(Math.abs(maxWidth / viewWidth), Math.abs(maxHeight / viewHeight));
                viewWidth *= scale;
                viewHeight *= scale;

                /* Apply new dimensions */
                final int width = MeasureSpec.makeMeasureSpec((int) (viewWidth + 0.5) + dx, MeasureSpec.EXACTLY);
                final int height = MeasureSpec.makeMeasureSpec((int) (viewHeight + 0.5) + dy, MeasureSpec.EXACTLY);
                
                super.onMeasure(width, height);
            } else if (adjustWidth) {
            	double vw = image.getIntrinsicWidth();
                if (vw <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                double vh = image.getIntrinsicHeight();
                // Only the height is derived, from the content width: a 300 px box and a 200 x 100
                // drawable give 150 px plus vertical padding. The width spec passes through
                // unchanged, and the adjustHeight branch mirrors this.
                vh = maxWidth * vh / vw;
                final int height = MeasureSpec.makeMeasureSpec((int) (vh + 0.5) + dy, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, height);
            } else if (adjustHeight) {
            	double vh = image.getIntrinsicHeight();
                if (vh <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                double vw = image.getIntrinsicWidth();
                vw = maxHeight * vw / vh;
                final int width = MeasureSpec.makeMeasureSpec((int) (vw + 0.5) + dx, MeasureSpec.EXACTLY);
                super.onMeasure(width, heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}
}
