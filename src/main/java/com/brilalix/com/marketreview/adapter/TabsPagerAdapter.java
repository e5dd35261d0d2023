/*
 * Feeds a pager from two parallel lists, with titles and fragments matched by position. getCount
 * takes the count from titles, so fragments needs at least as many entries. Destroying a page also
 * removes its fragment from the fragment manager in a separate transaction.
 */
package com.brilalix.com.marketreview.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.brilalix.com.utils.Logger;

import java.util.List;

public class TabsPagerAdapter extends FragmentPagerAdapter {
    List<String> titles;
    List<Fragment> fragments;
    FragmentManager fragmentManager;

    /**
     * This constructor leaves titles, fragments and fragmentManager null, and getCount, getItem,
     * getPageTitle and destroyItem all dereference them.
     */
    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public TabsPagerAdapter(FragmentManager fm, List<String> titles, List<Fragment> fragments) {
        super(fm);
        this.titles = titles;
        this.fragments = fragments;
        this.fragmentManager = fm;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        super.destroyItem(container, position, object);

        // Also drop the page's fragment from the fragment manager
        fragmentManager.beginTransaction().remove(fragments.get(position))
                .commit();
    }

    @Override
    public int getCount() {
        // Since a list size is never negative, this always equals titles.size().
        return titles.size() > 0 ? titles.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        Logger.debug("getItem", titles.get(position) + " position:" + position);
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // An empty title list yields an empty title instead of indexing into the list.
        return titles.size() > 0 ? titles.get(position) : "";
    }
}
