/*
 * Serves the search screen's two SearchFragment pages to a ViewPager, in the same order as TITLES.
 * The array starts with fresh fragments for pages 0 and 1. The constructor then swaps in any
 * SearchFragment the FragmentManager restored, so getItem, getFragment and the titles all refer to
 * the page objects the pager really shows.
 */
package swin.com.iapp.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import swin.com.iapp.fragment.SearchFragment;

/**
 * The search screen's two pages: voice packs and the share hall.
 */
public class SearchPagerAdapter extends FragmentPagerAdapter {

    private static final String[] TITLES = {"语音包", "分享大厅"};

    private final Fragment[] fragments = {SearchFragment.newInstance(0), SearchFragment.newInstance(1)};

    public SearchPagerAdapter(FragmentManager fm) {
        super(fm);
        // After a recreation the FragmentManager has restored the pages' fragments and the pager
        // shows those, so they are the ones to hand out.
        for (Fragment restored : fm.getFragments()) {
            if (restored instanceof SearchFragment) {
                // The slot comes from the page argument that newInstance stored, so a restored
                // page 1 replaces slot 1 and never slot 0.
                fragments[restored.getArguments().getInt(SearchFragment.PAGE_KEY)] = restored;
            }
        }
    }

    public Fragment getFragment(int position) {
        return fragments[position];
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }
}
