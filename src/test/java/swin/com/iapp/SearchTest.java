/*
 * Exercises SearchActivity against a stub AppServer whose counters record voice and share
 * searches. A search is fired by setting et_search and sending IME_ACTION_SEARCH. Results are read
 * from each pager fragment's rv_result, reached through SearchPagerAdapter.getFragment. Glide is
 * torn down after each test together with the server.
 */
package swin.com.iapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static swin.com.iapp.TestSupport.idleUntil;
import static swin.com.iapp.TestSupport.rowTexts;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import stubserver.AppServer;
import swin.com.iapp.adapter.SearchPagerAdapter;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private AppServer server;
    private SearchActivity activity;
    private EditText input;

    @Before
    public void setUp() throws Exception {
        AppConfig.token = "signed-in";
        server = new AppServer().start();
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        input = activity.findViewById(R.id.et_search);
    }

    @After
    public void tearDown() {
        server.stop();
        Glide.tearDown();
        AppConfig.token = "";
    }

    private void search(String keyword) {
        input.setText(keyword);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Reads the view of the fragment the adapter holds for that page, so the page must already
     * have been created.
     */
    private View page(int page) {
        SearchPagerAdapter adapter = (SearchPagerAdapter) ((ViewPager) activity.findViewById(R.id.vp_search_page)).getAdapter();
        return adapter.getFragment(page).getView();
    }

    private List<String> results(int page, int textId) {
        return rowTexts(page(page).findViewById(R.id.rv_result), textId);
    }

    @Test
    public void clearButtonFollowsTheTextAndBlankKeywordsToast() {
        View clear = activity.findViewById(R.id.iv_close);
        assertEquals(View.GONE, clear.getVisibility());
        input.setText("萝莉");
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", input.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());

        search("   ");
        assertEquals("请输入搜索内容！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.search.voiceSearches);
    }

    @Test
    public void keywordSearchesTheCurrentTabAndFollowsATabSwitch() throws Exception {
        search("萝莉");
        assertTrue(idleUntil(() -> !results(0, R.id.tv_name).isEmpty()));
        assertEquals(Arrays.asList("萝莉音语音包"), results(0, R.id.tv_name));
        assertEquals(Arrays.asList("1520次下载"), results(0, R.id.tv_download));
        assertEquals(0, server.search.shareSearches);

        ViewGroup tabs = activity.findViewById(R.id.tab);
        assertTrue(tabs.getChildAt(0).isSelected());
        tabs.getChildAt(1).performClick();
        assertTrue(tabs.getChildAt(1).isSelected());
        assertTrue(idleUntil(() -> !results(1, R.id.tv_name).isEmpty()));
        assertEquals(Arrays.asList("萝莉撒娇合集"), results(1, R.id.tv_name));
        assertEquals(Arrays.asList("小鱼儿"), results(1, R.id.tv_nick));
        ImageView avatar = page(1).findViewById(R.id.iv_avatar);
        assertTrue(idleUntil(() -> avatar.getDrawable() instanceof BitmapDrawable));

        // Repeating the same keyword leaves both counters at 1, so pages that already hold results
        // for it are not asked again.
        search("萝莉");
        Thread.sleep(300); // a request, had one been sent, would have reached the server by now
        assertEquals(1, server.search.shareSearches);
        assertEquals(1, server.search.voiceSearches);

        // A keyword with no matches shows tv_empty on the current page and leaves its list with no
        // rows.
        search("没有这个");
        View empty = page(1).findViewById(R.id.tv_empty);
        assertTrue(idleUntil(() -> empty.getVisibility() == View.VISIBLE));
        assertEquals(0, results(1, R.id.tv_name).size());
    }

    @Test
    public void aRecreatedScreenSearchesThePagesItShows() throws Exception {
        activity = Robolectric.buildActivity(SearchActivity.class).setup().recreate().get();
        input = activity.findViewById(R.id.et_search);
        search("萝莉");
        assertTrue(idleUntil(() -> !results(0, R.id.tv_name).isEmpty()));
    }
}
