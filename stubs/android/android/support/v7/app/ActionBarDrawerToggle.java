// Stand-in for the Android support library's ActionBarDrawerToggle: a drawer listener that keeps
// the action bar's home button description ("open drawer" / "close drawer") in step with the drawer.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final Activity activity;
    private final int openDrawerContentDescRes;
    private final int closeDrawerContentDescRes;
    private boolean drawerOpen;
    private boolean indicatorEnabled = true;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.activity = activity;
        this.openDrawerContentDescRes = openDrawerContentDescRes;
        this.closeDrawerContentDescRes = closeDrawerContentDescRes;
    }

    public void syncState() {
        ActionBar actionBar = activity.getActionBar();
        if (indicatorEnabled && actionBar != null) {
            actionBar.setHomeActionContentDescription(drawerOpen ? closeDrawerContentDescRes : openDrawerContentDescRes);
        }
    }

    public void setDrawerIndicatorEnabled(boolean enable) {
        indicatorEnabled = enable;
        syncState();
    }

    /**
     * The slide offset is ignored here, unlike the support library, which turns its drawer-arrow
     * icon in step with the drawer as it slides.
     */
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        drawerOpen = true;
        syncState();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        drawerOpen = false;
        syncState();
    }
}
