package com.brilalix.com.marketreview.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.g;
import androidx.fragment.app.k;

import com.brilalix.com.utils.Logger2;

import java.util.List;

/**
 * titles and fragments are parallel lists. getCount uses titles, so fragments must have at least
 * as many entries.
 */
public class TabsPagerAdapter extends k {
    List<String> titles;
    List<Fragment> fragments;
    g fragmentManager;

    /**
     * This leaves titles, fragments and fragmentManager null. getCount, getItem and destroyItem
     * need the three-argument constructor.
     */
    public TabsPagerAdapter(g fm) {
        super(fm);
    }

    public TabsPagerAdapter(g fm, List<String> titles, List<Fragment> fragments) {
        super(fm);
        this.titles = titles;
        this.fragments = fragments;
        this.fragmentManager = fm;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        super.destroyItem(container, position, object);

        // Also drop the page's fragment from the fragment manager
        fragmentManager.a().a(fragments.get(position))
                .i();
    }

    @Override
    public int getCount() {
        return titles.size() > 0 ? titles.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        Logger2.debug("getItem", titles.get(position) + " position:" + position);
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Returns "" for an empty title list; otherwise position must be in range.
        return titles.size() > 0 ? titles.get(position) : "";
    }
}
