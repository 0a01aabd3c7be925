/*
 * Hosts the paywall screen. It inflates one of two layouts, then on each start sets the star icon
 * font, builds a two-page ViewPager with the personal and corporate plan fragments, and binds tabs
 * to it. The static flag needLoadImgPaywall records that the main layout failed to inflate. From
 * then on the alternate layout is used and its four cloud images are loaded in code. The argument
 * flag for opening from the call-log creation screen hides the skip button and is forwarded to the
 * corporate page.
 */
package com.fenvidex.phone2crm.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

import java.util.ArrayList;
import java.util.List;

public class PaywallFragment extends Fragment {

    private static final String TAG = "PaywallFr";
    /**
     * Static, so it is shared by every instance; this class sets it to true and never back to
     * false.
     */
    private static boolean needLoadImgPaywall = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        try {
            // The main layout is tried first; if inflating it throws, the catch sets the flag and
            // returns the alternate layout, which is used directly afterwards.
            if (!needLoadImgPaywall) {
                return inflater.inflate(R.layout.fragment_paywall, container, false);
            } else {
                return inflater.inflate(R.layout.fragment_paywall_m, container, false);
            }
        } catch (Exception ex) {
            Log.e(TAG, "onCreateView E: " + ex.getMessage());
            needLoadImgPaywall = true;
            return inflater.inflate(R.layout.fragment_paywall_m, container, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        init();
    }

    private void init() {
        View root = getView();
        if (root == null) {
            return;
        }

        // Only the alternate layout needs its four cloud images loaded through
        // Utils.loadBackgroundDrawable.
        if (needLoadImgPaywall) {
            Log.hd(TAG, "init load imgs");
            ImageView cloud1 = root.findViewById(R.id.cloud_1);
            Utils.loadBackgroundDrawable(getView().getContext(), cloud1, R.drawable.ic_cloud_done);
            ImageView cloud2 = root.findViewById(R.id.cloud_2);
            Utils.loadBackgroundDrawable(getView().getContext(), cloud2, R.drawable.ic_cloud_done);
            ImageView cloud3 = root.findViewById(R.id.cloud_3);
            Utils.loadBackgroundDrawable(getView().getContext(), cloud3, R.drawable.ic_cloud_done);
            ImageView cloud4 = root.findViewById(R.id.cloud_4);
            Utils.loadBackgroundDrawable(getView().getContext(), cloud4, R.drawable.ic_cloud_done);
        }

        Context context = root.getContext();

        Bundle bundle = this.getArguments();
        boolean isOpenFromCreateCallLogActivityBundleKey = false;
        if (bundle != null) {
            isOpenFromCreateCallLogActivityBundleKey = bundle.getBoolean("open_from_create_call_log_activity_bundle_key");
            // When opened from the call-log creation screen, the skip button is hidden.
            if (isOpenFromCreateCallLogActivityBundleKey) {
                TextView skipBtn = root.findViewById(R.id.paywall_skip_btn);
                skipBtn.setVisibility(View.GONE);
            }
        }

        TextView starsTv = root.findViewById(R.id.stars_tv);
        setupIconStars(context, starsTv);

        ViewPager viewPager = root.findViewById(R.id.paywall_viewpager);
        setupViewPager(viewPager, isOpenFromCreateCallLogActivityBundleKey);

        TabLayout tabs = root.findViewById(R.id.paywall_tabs);
        setupTabLayout(tabs, viewPager);
    }

    private void setupIconStars(Context context, TextView starsTv) {
        // The font is loaded from assets on every start; createFromAsset throws if the file is not
        // in the assets.
        Typeface iconFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        starsTv.setTypeface(iconFont);
    }

    private void setupViewPager(ViewPager viewPager, boolean isOpenFromCreateCallLogActivityBundleKey) {
        FragmentManager fm = getChildFragmentManager();

        // Pages belong to the child fragment manager, and with this behaviour only the visible
        // page is resumed while the other stays at most started.
        ViewPagerAdapter adapter = new ViewPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // Insertion order sets tab positions: 0 is personal and 1 is corporate, which
        // setupTabLayout relies on.
        adapter.addFragment(new PaywallPersonalFragment(), getString(R.string.personal_plan));

        Fragment corporateFragment = new PaywallCorporateFragment();
        // The flag is forwarded only when true; otherwise the corporate page has no arguments and
        // reads false.
        if (isOpenFromCreateCallLogActivityBundleKey) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("open_from_create_call_log_activity_bundle_key", true);
            corporateFragment.setArguments(bundle);
        }

        adapter.addFragment(corporateFragment, getString(R.string.corporate_plan));
        viewPager.setAdapter(adapter);
    }


    private void setupTabLayout(TabLayout tabLayout, ViewPager viewPager) {
        tabLayout.setupWithViewPager(viewPager);

        if(Utils.isAllowUseCorporatePlan()) {
            // Index 1 exists only because setupViewPager added two pages before this call; the
            // corporate tab is preselected when that plan is allowed.
            tabLayout.getTabAt(1).select();
        }
    }

    /**
     * Keeps fragments and titles in two parallel lists; addFragment appends to both, so one
     * position indexes both lists.
     */
    static class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager, int behaviorType) {
            super(manager, behaviorType);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
