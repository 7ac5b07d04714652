/*
 * Builds the main screen by inflating a layout with a ViewPager and a TabLayout. The pager gets an
 * adapter that maps positions 0, 1 and 2 to three child fragments. setupWithViewPager then makes
 * one tab per page, titled by getPageTitle, and the strip is tinted with the colour saved under
 * pref_selected_app_color, or colorPrimary when none is saved.
 */
package com.dorbelio.simcontacts.manager.allcontacts;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorbelio.simcontacts.manager.R;
import com.dorbelio.simcontacts.manager.utils.ContactUtils;

/**
 * The three tabs (SIM contacts, phone contacts, dialer) under a TabLayout in the app colour.
 */
public class MainFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        // The titles are read once per view creation. Their order must match the positions in
        // getItem, and their count sets how many pages exist.
        final String[] titles = {getString(R.string.tab_sim_contacts), getString(R.string.tab_phone_contacts),
                getString(R.string.tab_dialer)};

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        // The pages live in this fragment's child fragment manager, not the activity's, which is
        // where AppHost.tab looks them up by the adapter's tag.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new SimContactsFragment();
                    case 1:
                        return new AllContactsFragment();
                    // Any position other than 0 or 1 gives the dialer; with three titles that is
                    // only position 2.
                    default:
                        return new DialerFragment();
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setBackgroundColor(ContactUtils.getInt(getActivity(), "pref_selected_app_color",
                ContextCompat.getColor(getActivity(), R.color.colorPrimary)));

        return rootView;
    }
}
