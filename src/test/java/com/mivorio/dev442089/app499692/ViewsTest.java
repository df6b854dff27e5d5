/*
 * Robolectric tests run on the JVM and cover three parts of the app. The first is a RecyclerView
 * subclass that is expected to release its adapter once it leaves the window. The second is an
 * image view whose measured size follows the drawable's aspect ratio, its fit flags and an
 * optional width ratio. The third is the Glide setup found through the manifest. Each image test
 * builds its view from a synthetic attribute set and a 200x100 drawable, measures it with chosen
 * specs and checks the resulting size.
 */
package com.mivorio.dev442089.app499692;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit creates a new test-class instance for each test method, so every test gets its own
     * fully set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void recyclerViewDropsItsAdapterWhenDetached() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Three items give the adapter real content; the test only checks whether the
                // adapter reference survives detaching.
                return 3;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        // Putting the root in the activity's content attaches the list to a window when it is
        // added, so removeView below causes a real detach.
        activity.setContentView(root);
        root.addView(list);
        assertNotNull(list.getAdapter());
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    /** A 200x100 drawable in an image view with the given fit flags and ratios. */
    private AspectRatioImageView imageView(String fit, String widthRatio, String parentId) {
        // The parent id is only added together with a width ratio, so callers pass null for both
        // or for neither.
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
        if (widthRatio != null) {
            builder.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentId, parentId);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // The intrinsic size of 200x100 fixes a 2:1 ratio for every measurement test.
        Drawable d = new ColorDrawable(0xff336699) {
            @Override
            public int getIntrinsicWidth() {
                return 200;
            }

            @Override
            public int getIntrinsicHeight() {
                return 100;
            }
        };
        view.setImageDrawable(d);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void fitWidthSetsTheHeightFromTheDrawableRatio() {
        AspectRatioImageView view = imageView("fitWidth", null, null);
        // The width is exact at 300 and the height only bounded, so the expected height is 300 *
        // 100 / 200 = 150.
        view.measure(exactly(300), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void fitHeightSetsTheWidthFromTheDrawableRatio() {
        AspectRatioImageView view = imageView("fitHeight", null, null);
        // The height is exact at 100, so the width follows as 100 * 200 / 100 = 200, well under
        // the 1000 bound.
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), exactly(100));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void bothFlagsFitTheDrawableInsideTheSpace() {
        AspectRatioImageView view = imageView("fitWidth|fitHeight", null, null);
        // In a 400x400 box the 2:1 drawable is limited by width: 400 wide gives 200 high, which
        // fits.
        view.measure(exactly(400), exactly(400));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void widthRatioLimitsTheViewToAFractionOfTheNamedParent() {
        AspectRatioImageView view = imageView("fitWidth", "0.5", "@android:id/content");
        FrameLayout parent = new FrameLayout(activity);
        // This id matches the "@android:id/content" reference passed as parentId, so this frame is
        // the parent the 0.5 ratio refers to.
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new ViewGroup.LayoutParams(600, 600));
        parent.addView(view);
        view.measure(exactly(600), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // 0.5 of the 600 px parent gives a 300 px width for the height rule: 150 px.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void glideFindsTheModuleThroughTheManifest() {
        // The parser reads the Glide module entries declared in the app manifest; exactly one is
        // expected, and it must be the app's own configuration class.
        List<GlideModule> modules = new ManifestParser(activity).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
