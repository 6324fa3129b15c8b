/*
 * Hosts two SearchFragment pages in a ViewPager with a sliding tab strip and sends a keyword from
 * the search field to whichever page is visible. Each page remembers the last keyword it received,
 * so repeating the same query never re-runs it there. pendingKeyword keeps the latest query so
 * that switching tabs runs it on the newly shown page if that page has not seen it yet. onCreate
 * calls initViews before setupPager because setupPager uses the pager and tab views found there.
 */
package swin.com.iapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.flyco.tablayout.SlidingTabLayout;

import swin.com.iapp.adapter.SearchPagerAdapter;
import swin.com.iapp.base.BaseActivity;
import swin.com.iapp.fragment.SearchFragment;
import swin.com.iapp.util.ToastUtils2;

public class SearchActivity extends BaseActivity {

    private ViewPager viewPager;

    private EditText searchInput;
    private ImageView clearButton;
    /**
     * Starts null, which never equals the trimmed non-empty keyword dispatchSearch receives, so
     * the first search on page 0 always runs.
     */
    private String page0Keyword;
    private String page1Keyword = "";
    /**
     * Latest keyword searched on any page; replayed whenever the selected tab changes.
     */
    private String pendingKeyword = "";
    private SearchFragment firstFragment;
    private SearchFragment secondFragment;
    private SlidingTabLayout tabLayout;
    /**
     * Mirrors the pager's selected index and is updated in onPageSelected; dispatchSearch reads it
     * to pick the target fragment.
     */
    private int currentPage = 0;

    private void initViews() {
        searchInput = findViewById(R.id.et_search);
        clearButton = findViewById(R.id.iv_close);
        tabLayout = findViewById(R.id.tab);
        viewPager = findViewById(R.id.vp_search_page);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 返回
                finish();
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is visible only while the field holds text.
                if (TextUtils.isEmpty(s.toString())) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action triggers a query; returning false leaves the
                // event unconsumed so default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String sSearch = searchInput.getText().toString();
                    // Whitespace-only text passes this check and is caught by the toast in search.
                    if (!TextUtils.isEmpty(sSearch))
                        search(sSearch);
                }
                return false;
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });
    }

    public static void start(final Context context) {
        Intent starter = new Intent(context, SearchActivity.class);
        context.startActivity(starter);
    }

    /**
     * Trims the text; a blank result gets a toast instead of a search.
     */
    private void search(String search) {
        if (TextUtils.isEmpty(search.trim())) {
            ToastUtils2.show("请输入搜索内容！");
        } else {
            dispatchSearch(search.trim());
        }


    }

    /**
     * Example: "cat" on page 0 runs on the first fragment and sets page0Keyword and pendingKeyword
     * to "cat"; switching to page 1 replays it on the second fragment; switching back does not
     * re-run it, since page0Keyword already equals "cat". Any other page index sends nothing but
     * still records the keyword.
     */
    private void dispatchSearch(String search) {
        switch (currentPage) {
            case 0:
                if (!TextUtils.equals(search, page0Keyword)) {
                    firstFragment.search(search);
                    page0Keyword = search;
                }
                break;
            case 1:
                if (!TextUtils.equals(search, page1Keyword)) {
                    secondFragment.search(search);
                    page1Keyword = search;
                }
                break;
        }
        pendingKeyword = search;
    }

    private void setupPager() {
        SearchPagerAdapter adapter = new SearchPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // A limit of 2 keeps both pages alive off-screen, so each fragment keeps its results while
        // the other tab is shown.
        viewPager.setOffscreenPageLimit(2);
        tabLayout.setViewPager(viewPager);
        viewPager.setCurrentItem(0);
        // Both casts rely on the adapter's first two pages being SearchFragment instances.
        firstFragment = (SearchFragment) adapter.getFragment(0);
        secondFragment = (SearchFragment) adapter.getFragment(1);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Updated before the replay so the pending keyword goes to the page just selected.
                currentPage = position;
                if (!TextUtils.isEmpty(pendingKeyword)) {
                    dispatchSearch(pendingKeyword);
                }
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initViews();
        setupPager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
