/*
 * Stand-in for the wearable UI library's FragmentGridPagerAdapter (not served here): the pages of a
 * GridViewPager, each a fragment put into the pager through the FragmentManager under the pager's id.
 */
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;

public abstract class FragmentGridPagerAdapter {
    private final FragmentManager mFragmentManager;

    public FragmentGridPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getFragment(int row, int col);

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    void showPage(GridViewPager pager, int row, int col) {
        mFragmentManager.beginTransaction().replace(pager.getId(), getFragment(row, col)).commitNow();
    }
}
