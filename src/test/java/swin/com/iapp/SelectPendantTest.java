/*
 * Checks that SelectPendantActivity offers 26 pendants in a three-column grid. The content view is
 * laid out at a fixed size so every cell becomes a real child that can be inspected. The first
 * cell is the cancel entry and the last is index 25, each identified by its name and drawable
 * resource.
 */
package swin.com.iapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectPendantTest {

    @After
    public void signOut() {
        AppConfig.token = "";
    }

    @Test
    public void showsAllPendantsInThreeColumns() {
        // The token is set before the build, or the screen would finish on resume.
        AppConfig.token = "signed-in";
        SelectPendantActivity activity = Robolectric.buildActivity(SelectPendantActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        assertEquals(26, list.getAdapter().getItemCount());
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        // inside the scrolling parent the grid measures every row, so all 26 cells are laid out
        View content = activity.findViewById(android.R.id.content);
        content.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 1080, 800);
        assertEquals(26, list.getChildCount());
        // A list taller than the 800 px viewport proves the grid measured all its rows instead of
        // clipping to the screen.
        assertTrue(list.getMeasuredHeight() > 800);

        View first = list.getChildAt(0);
        assertEquals("取消挂件", ((TextView) first.findViewById(R.id.tv_pendant_name)).getText().toString());
        // getCreatedFromResId identifies which drawable resource the cell's image was loaded from.
        assertEquals(R.drawable.ic_cancel_3, shadowOf(((ImageView) first.findViewById(R.id.iv_pendant)).getDrawable()).getCreatedFromResId());
        View last = list.getChildAt(25);
        assertEquals("聚气诀", ((TextView) last.findViewById(R.id.tv_pendant_name)).getText().toString());
        assertEquals(R.drawable.y_10, shadowOf(((ImageView) last.findViewById(R.id.iv_pendant)).getDrawable()).getCreatedFromResId());
    }
}
