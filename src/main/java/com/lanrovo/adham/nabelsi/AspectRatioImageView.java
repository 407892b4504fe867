/*
 * Sizes an ImageView so its drawable keeps its aspect ratio, using a fit mode, an optional
 * ancestor target and width and height ratios that the constructor reads once from XML attributes.
 * onMeasure first subtracts padding from the incoming measure specs to get the content space, and
 * may then shrink that space to a fraction of a matching ancestor's size. It then scales the
 * drawable's intrinsic size to fit that space by width, by height or by both, and hands exact
 * specs, with padding added back, to ImageView.onMeasure. In every other case the incoming specs
 * are passed through unchanged.
 */
package com.lanrovo.adham.nabelsi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean keepRatioWidthFirst;
    private final boolean keepRatioHeightFirst;
    private final int ratioTargetId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // fitMode is a bit set: bit 1 fits by width, bit 2 fits by height, and 3 sets both so
        // the image fits inside both bounds.
        this.keepRatioWidthFirst = ((a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1);
        this.keepRatioHeightFirst = ((a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2);
        // -1 means no target, and onMeasure then skips the ancestor search.
        this.ratioTargetId = a.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, -1);
        // Both ratios default to 1, and the ancestor search only runs when at least one of them
        // differs from 1.
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        a.recycle();
    }
    
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        int pLeft = this.getPaddingLeft();
        int pRight = this.getPaddingRight();
        int pTop = this.getPaddingTop();
        int pBottom = this.getPaddingBottom();

        int drawableW;
        int drawableH;

        // Content space is the spec size less padding, which goes negative when the padding
        // exceeds the spec size.
        double widthConstraint = MeasureSpec.getSize(widthMeasureSpec) - (pLeft + pRight);
        double heightConstraint = MeasureSpec.getSize(heightMeasureSpec) - (pTop + pBottom);

	    if (this.ratioTargetId != -1 && (this.widthRatio != 1 || this.heightRatio != 1))
	    {
            ViewParent parent = this.getParent();
            
            // Walk up the ancestors (the root's parent is not a View) looking for the target
            while (parent instanceof View)
            {
                View v = (View)parent;

                if (v.getId() == this.ratioTargetId)
                {
                	ViewGroup.LayoutParams lp = v.getLayoutParams();

                	if (lp != null)
                	{
                        // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so the ancestor's measured width is used instead. Example:
                        // lp.width 400, widthRatio 0.5 and padding of 10 on each side give rw =
                        // 200 - 20 = 180.
                        int rlw = lp.width > 0 ? lp.width : v.getMeasuredWidth();
                        double rw = (rlw * this.widthRatio) - (pLeft + pRight);
                    	double rh;

                        if (lp.height > 0) {
                            rh = (lp.height * this.heightRatio) - (pTop + pBottom);
                        } else {
                            rh = (v.getMeasuredHeight() * this.heightRatio) - (pTop + pBottom);
                        }
	                        
	                	// The target can only tighten a constraint, never widen it, and a
	                	// non-positive result is ignored.
	                	if (rw > 0 && widthConstraint > rw) {
	                        widthConstraint = rw;
	                    }
	                        
	                    if (rh > 0 && heightConstraint > rh) {
	                        heightConstraint = rh;
	                    }
                	}
                                            
                    // Only the nearest ancestor with the target id is used, even when it has no
                    // layout params.
                    break;
                }
                    
                parent = v.getParent();
            }
	    }
        
        Drawable drawable = this.getDrawable();

        if (drawable != null)
        {
            // Fitting inside both bounds applies one scale factor, the smaller of the two, to both
            // sides. Example: a 200x100 drawable in 300x300 of content gives ratioW 1.5 and ratioH
            // 3, so ratio is 1.5 and the result is 300x150.
            if (this.keepRatioWidthFirst == true && this.keepRatioHeightFirst == true)
            {
                double w0 = drawable.getIntrinsicWidth();
                double h0 = drawable.getIntrinsicHeight();

                if (w0 > 0 && h0 > 0)
                {
                    // ------------------------------------------------------------
                    double ratioW = Math.abs(widthConstraint / w0);
                    double ratioH = Math.abs(heightConstraint / h0);
                    // Math.abs keeps each factor non-negative when padding made a constraint
                    // negative, and the smaller factor is the one that lets the drawable fit both
                    // ways.
                    double ratio = Math.min(ratioW, ratioH);

                    w0 = (w0 * ratio);
                    h0 = (h0 * ratio);
                    // ------------------------------------------------------------
 
                    drawableW = (int)(w0 + 0.5);
                    drawableH = (int)(h0 + 0.5);

                    // The sizes were rounded to the nearest pixel by adding 0.5 and truncating;
                    // padding is added back because the specs given to super include it.
                    drawableW += (pLeft + pRight);
                    drawableH += (pTop + pBottom);

                    // The size variables are reused to hold EXACTLY specs, so ImageView measures
                    // to this size whatever the parent offered.
                    maxWidth = MeasureSpec.makeMeasureSpec(drawableW, MeasureSpec.EXACTLY);
                    maxHeight = MeasureSpec.makeMeasureSpec(drawableH, MeasureSpec.EXACTLY);

                    super.onMeasure(maxWidth, maxHeight);
                }
                else
                {
                    // Intrinsic size is -1 when the drawable has none, so no ratio can be taken
                    // and the incoming specs are used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.keepRatioWidthFirst == true)
            { // keep ratio by width
                double w0 = drawable.getIntrinsicWidth();

                if (w0 > 0)
                {
                    double h0 = drawable.getIntrinsicHeight();
                    // Width is taken as given and height follows the drawable's ratio. Example:
                    // 300 px of content width and a 200x100 drawable give h1 = 300 * 100 / 200 =
                    // 150.
                    double h1 = (widthConstraint * h0) / w0;

                    drawableH = (int)(h1 + 0.5);
                    drawableH += (pTop + pBottom);
                    maxHeight = MeasureSpec.makeMeasureSpec(drawableH, MeasureSpec.EXACTLY);

                    // The original width spec is passed on, so only the height is forced.
                    super.onMeasure(widthMeasureSpec, maxHeight);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.keepRatioHeightFirst == true)
            { // keep ratio by height
                double h0 = drawable.getIntrinsicHeight();

                if (h0 > 0)
                {
                    double w0 = drawable.getIntrinsicWidth();
                    // This mirrors the width case: 300 px of content height and a 200x100 drawable
                    // give w1 = 300 * 200 / 100 = 600.
                    double w1 = (heightConstraint * w0) / h0;

                    drawableW = (int)(w1 + 0.5);
                    drawableW += (pLeft + pRight);
                    maxWidth = MeasureSpec.makeMeasureSpec(drawableW, MeasureSpec.EXACTLY);

                    super.onMeasure(maxWidth, heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                // With fitMode 0 or absent, this is plain ImageView measuring.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
