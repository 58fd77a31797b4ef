/*
 * Shows five pages (applications, media, audio, files, search) in a tabbed ViewPager and keeps the
 * host activity's page flags in step with the selected tab. The pages are built once in the
 * constructor and outlive any recreated view, so their state survives. Reset calls and messages go
 * to every page, while back presses and keys other than page up and page down go only to the
 * visible one. onAttach must run before onCreateView, because the view setup writes into the
 * activity.
 */
package app.datacenter2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import adapter.TabPagerAdapter;

import app.base.BaseFragment;
import app.datacenter.media.AppListFragment;
import app.datacenter.media.FileListFragment;
import app.datacenter.media.MusicFragment;
import app.datacenter.media.PhotoFragment;
import app.datacenter.media.SearchFragment;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.activity.DataCenterActivity;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class FilesFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
    public View rootView;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    /**
     * The order here must match the title array and the indices tested in onPageSelected: 0 is
     * applications, 3 is files and 4 is search.
     */
    public final List<Fragment> fragments = new ArrayList<>();
    public DataCenterActivity activity;
    /**
     * Tracks the selected index so the page up and page down keys can step from it; onPageSelected
     * updates it.
     */
    public int currentPage;
    public SearchFragment searchFragment;
    
    public FilesFragment() {
        fragments.add(new AppListFragment());
        fragments.add(new PhotoFragment());
        fragments.add(new MusicFragment());
        fragments.add(new FileListFragment());
        searchFragment = new SearchFragment();
        fragments.add(searchFragment);
    }
    
    @Override
    public void onAttach(Context context) {
        // Throws ClassCastException if the host is any activity other than DataCenterActivity.
        activity = (DataCenterActivity) context;
        super.onAttach(context);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once and reused on later calls, so the pager and its listener
        // are never attached twice.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_files, container, false);
            
            tabLayout = rootView.findViewById(R.id.tab_files);
            viewPager = rootView.findViewById(R.id.pag_files);
            // Only the application flag is set at this point; the file and search flags stay
            // unchanged until a page is selected.
            activity.appPageSelected = currentPage == 0;
            
            String[] pageTitles = new String[]{getString(R.string.application), getString(R.string.media), getString(R.string.audio), getString(R.string.file), getString(R.string.search)};
            // The pages are nested in this fragment's pager, so they belong to its child manager.
            FragmentManager fm = getChildFragmentManager();
            TabPagerAdapter fragmentAdapter = new TabPagerAdapter(fm, pageTitles, fragments);
            viewPager.setAdapter(fragmentAdapter);
            viewPager.addOnPageChangeListener(this);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setupWithViewPager(viewPager);
        }
        // A reused view may still be attached to its previous container, and a view with a parent
        // cannot be added to another one, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) parent.removeView(rootView);
        return rootView;
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    
    }
    
    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        // The three flags are exclusive: at most one is true, and pages 1 and 2 set all three to
        // false.
        activity.appPageSelected = position == 0;
        activity.filePageSelected = position == 3;
        activity.searchPageSelected = position == 4;
    }
    
    @Override
    public void onPageScrollStateChanged(int state) {
    
    }
    
    @SuppressLint("RestrictedApi")
    @Override
    public void onReset() {
        // Every page must be a BaseFragment or the cast throws.
        for (Fragment fragment : fragments) {
            ((BaseFragment) fragment).onReset();
        }
    }
    
    @Override
    public boolean consumesBackPress() {
        // Only the visible page decides, taken from the pager rather than from currentPage.
        return ((BaseFragment) fragments.get(viewPager.getCurrentItem())).consumesBackPress();
    }
    
    @Override
    public void handleMessage(Message msg) {
        for (Fragment fragment : fragments) {
            ((BaseFragment) fragment).handleMessage(msg);
        }
    }
    
    // Page up / page down cycle through the tabs, other keys go to the current page
    @Override
    public boolean onKeyPressed(int keyCode, KeyEvent event) {
        // The index wraps: page up from 0 goes to 4 and page down from 4 goes to 0. Selecting the
        // tab moves the pager, which calls onPageSelected and updates the activity flags.
        if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
            currentPage--;
            if (currentPage < 0) {
                currentPage = fragments.size() - 1;
            }
            TabLayout.Tab tab = tabLayout.getTabAt(currentPage);
            if (tab != null) {
                tab.select();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
            currentPage++;
            if (currentPage > fragments.size() - 1) {
                currentPage = 0;
            }
            tabLayout.getTabAt(currentPage).select();
            return true;
        } else return ((BaseFragment) fragments.get(viewPager.getCurrentItem())).onKeyPressed(keyCode, event);
    }
}
