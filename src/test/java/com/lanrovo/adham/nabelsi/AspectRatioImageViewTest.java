/*
 * Measures AspectRatioImageView, built from attributes as inflation would build it, around a
 * 200x100 drawable. It checks the size chosen for each fitMode and for a ratio target taken from
 * an ancestor.
 */
package com.lanrovo.adham.nabelsi;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Every view gets the same 2:1 intrinsic size, so each expected height is half the width.
     * ratioTarget and widthRatio are added together, and only when target is non-null.
     */
    private static AspectRatioImageView view(String fitMode, String target, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, fitMode);
        if (target != null)
            attrs.addAttribute(R.attr.ratioTarget, target).addAttribute(R.attr.widthRatio, widthRatio);
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * Both dimensions get the same measure mode.
     */
    private static void measure(AspectRatioImageView view, int width, int height, int mode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, mode), MeasureSpec.makeMeasureSpec(height, mode));
    }

    @Test
    public void fitsTheDrawableInsideTheBoundsOrToTheWidth() {
        // With 300x300 AT_MOST and both fit flags, width is the binding limit: 300 wide gives 150
        // high.
        AspectRatioImageView both = view("width|height", null, null);
        measure(both, 300, 300, MeasureSpec.AT_MOST);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // With only width fitted, EXACTLY 300x1000 still yields a height of 150, not the 1000
        // offered.
        AspectRatioImageView width = view("width", null, null);
        measure(width, 300, 1000, MeasureSpec.EXACTLY);
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());
    }

    @Test
    public void anAncestorTargetNarrowsTheWidthByItsRatio() {
        // A widthRatio of 0.5 applied to the 400-wide FrameLayout with id list gives 200, below
        // the 300 offered. The 2:1 drawable then makes the height 100.
        AspectRatioImageView view = view("width|height", "@android:id/list", "0.5");
        FrameLayout target = new FrameLayout(RuntimeEnvironment.getApplication());
        target.setId(android.R.id.list);
        target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        target.addView(view);

        measure(view, 300, 300, MeasureSpec.AT_MOST);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
