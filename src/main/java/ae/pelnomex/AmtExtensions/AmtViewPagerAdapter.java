package ae.pelnomex.AmtExtensions;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a ViewPager in the order they are added, each with a tab title and an optional icon
 * resource.
 */
public class AmtViewPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private final List<Integer> icons = new ArrayList<>();

    public AmtViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void add(Fragment fragment, String title) {
        add(fragment, title, 0);
    }

    public void add(Fragment fragment, String title, int icon) {
        fragments.add(fragment);
        titles.add(title);
        icons.add(icon);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    /**
     * The drawable resource given with the page, or 0 when it was added without one.
     */
    public int getIcon(int position) {
        return icons.get(position);
    }
}
