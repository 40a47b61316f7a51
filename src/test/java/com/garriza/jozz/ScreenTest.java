/*
 * Checks the text of the launched screen and its no-track toast, and measures AspectRatioImageView
 * with each flags value and width ratio.
 */
package com.garriza.jozz;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void startShowsThePlaylistWithIdleControls() throws Exception {
        Phone.startStreamServer();
        Phone phone = new Phone();
        phone.launch();
        // Row 0 carries the marker, and the player shows no track with play offered.
        assertEquals("title: Jozz Playlist\n> Morning\n  Evening\n  Night\n  Jozz Live\n"
                + "track: No track, 0:00 / 0:00, seek 0/100 (disabled), play shown\n", phone.screen());

        phone.menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A 200x100 image measured in a 300x300 box, within an ancestor of 400x300 pixels.
     */
    private static String measure(String flags, String widthRatio) {
        AttributeSetBuilder xml = Robolectric.buildAttributeSet().addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, widthRatio);
        // Flags are added only when given, so the null case measures the view without the
        // attribute.
        AttributeSet attributes = (flags != null ? xml.addAttribute(R.attr.flags, flags) : xml).build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        // Matches the parentId attribute so the view finds this layout as its ancestor.
        ancestor.setId(R.id.recycler);
        ancestor.addView(view);
        // The 400 set here is the width that widthRatio scales, as the 0.5 case shows.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
        int box = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        view.measure(box, box);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewFollowsTheDrawableByItsFlags() {
        // Width flag: the width keeps the box's 300 and the height follows the 2:1 image, 300 ×
        // 100 / 200 = 150.
        assertEquals("300x150", measure("width", "1"));
        // Height flag: the height keeps 300 and the width grows to 300 × 200 / 100 = 600, past the
        // box.
        assertEquals("600x300", measure("height", "1"));
        assertEquals("300x150", measure("width|height", "1"));
        // The ancestor caps the width at half of its 400 pixels.
        assertEquals("200x100", measure("width|height", "0.5"));
        // With no flags the exact 300x300 spec is kept.
        assertEquals("300x300", measure(null, "1"));
    }
}
