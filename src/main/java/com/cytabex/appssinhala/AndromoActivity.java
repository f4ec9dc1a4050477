package com.cytabex.appssinhala;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens: the subclass sets its layout in setContentView(), and the Toolbar
 * R.id.toolbar becomes the action bar, with Up when a parent screen can be reached. Up finishes a
 * detail screen and opens the parent of any other.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Up is possible when a class in getParentClassNamesArray(), other than the caller's, is an activity of this app. */
    public static class ReachabilityChecker {

        public boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }

        static String findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    if (!name.equals(activity.getClass().getName()) && isAppActivity(activity, name)) {
                        return name;
                    }
                }
            }
            return null;
        }

        private static boolean isAppActivity(AndromoActivity activity, String className) {
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Called once the screen is up, to load its content ads. */
    public void onDelayedAdLoad() {
    }

    /** Called when colours for the toolbar's background and text are known; -1 when unknown. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    boolean up = isParentReachable();
                    actionBar.setDisplayHomeAsUpEnabled(up);
                    actionBar.setHomeButtonEnabled(up);
                }
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
        setTitle(titleId);
    }

    /** The screens inflate their own menu, then call this. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
            } else {
                String parent = ReachabilityChecker.findParent(this);
                if (parent != null) {
                    Intent intent = new Intent();
                    intent.setClassName(this, parent);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
