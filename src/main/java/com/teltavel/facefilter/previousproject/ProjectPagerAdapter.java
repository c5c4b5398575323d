/*
 * Supplies the two pages of the previous work screen, each a new ProjectsFragment whose arguments
 * carry the NOT_FINISHED_ARG flag, true for position 0 and false for the others. Tab titles come
 * from static strings the activity sets before creating the adapter, or from the current
 * fragment's resources once a page is primary.
 */
package com.teltavel.facefilter.previousproject;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.teltavel.facefilter.R;

import androidx.annotation.NonNull;

/**
 * Serves two ProjectsFragment pages, not finished first and finished second, and remembers the
 * current page in currentFragment.
 */
public class ProjectPagerAdapter extends FragmentPagerAdapter {
    /**
     * Null until the pager first calls setPrimaryItem; the activity's page calls use it.
     */
    private Fragment currentFragment;
    public static String notFinishedTitle = "Not Finished Projects";
    public static String finishedTitle = "Finished Projects";

    public ProjectPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Bundle(2) only sizes the bundle; a single entry is put in it.
     */
    public final static ProjectsFragment newInstance(boolean notFinished) {

        ProjectsFragment fragment = new ProjectsFragment();

        Bundle args = new Bundle(2);
        args.putBoolean(PreviousWorkActivity.NOT_FINISHED_ARG, notFinished);


        fragment.setArguments(args);
        return fragment;

    }

    public Fragment getCurrentFragment()
    {
        return this.currentFragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch(position) {
            case 0:
                // Example: before any page is primary, position 0 shows notFinishedTitle;
                // afterwards it is read from the fragment's resources.
                return getCurrentFragment() == null ? notFinishedTitle : getCurrentFragment().getString(R.string.not_finished_project);
            case 1:
                return getCurrentFragment() == null ? finishedTitle : getCurrentFragment().getString(R.string.finished_project);
            default:
                // Returned for any position other than 0 and 1, which getCount never yields.
                return "SIKTIR";
        }
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The pager calls this on each update, so currentFragment follows the page now shown.
        if (this.getCurrentFragment() != object) {
            this.currentFragment = (Fragment)object;
        }
        super.setPrimaryItem(container, position, object);
    }

    @Override
    @NonNull
    public Fragment getItem(int position) {
        switch(position) {
            case 0:
                return newInstance(true);
            case 1:
                return newInstance(false);
            default:
                // Any other position gets a finished-projects page, like position 1.
                return newInstance(false);
        }
    }
}
