/*
 * Runs the intro screen: it applies the cached app language, builds a three-page image pager with
 * a dot indicator, and offers a login button and a start button. loadIntroData fills the shared
 * Global.intro list and inflates one page per entry, and UpdatePageIndicator redraws the dots and
 * the description for a logical page index. When onResume finds a cached user id, or the start
 * button is pressed, message 1 goes to ResponseHandler, which reapplies the language and opens
 * SlideMenuViewController. Right-to-left builds reverse the page list and colours and map pager
 * positions back to logical indices.
 */
package com.zentavo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentavo.custom.Global;
import com.zentavo.custom.adapter.PagerAdapter;
import com.zentavo.custom.array.introArray;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

public class IntroViewController extends Activity {

    private TextView txt_intro_description;
    private Button btn_login, btn_get_started;
    private LinearLayout layout_page_ind;
    private ViewPager pager;
    private LayoutInflater mInflater;
    private ImageView img, img_bottom;

    /**
     * The starting value of 150 for both sizes is replaced in loadIntroData with a size taken from
     * the screen, before any image load uses it.
     */
    public static int imagewigth = 150;
    public static int imageHeight = 150;

    /**
     * Holds one colour per page, indexed by page position, so it needs at least as many entries as
     * Global.intro has (three). It is reversed together with the pages on right-to-left builds so
     * each page keeps its colour.
     */
    private Integer[] backgroundColors = {
            R.color.intro_blue,
            R.color.orange,
            R.color.intro_gray
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is consumed, so back does nothing on this screen; repeated key
        // events from a held key go on to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Global.ReleaseMemoryOnDestory();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Change WindowSoftInputMode
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The device size is stored in Global on every resume, after the layout from onCreate is
        // already built.
        Global.deviceHeight = displaymetrics.heightPixels;
        Global.deviceWidth = displaymetrics.widthPixels;

        //******************************************************************************
        Global.user_id = Global.ReadFileFromAppCache(IntroViewController.this, "user_id");
        // A cached user id that is empty or the literal text "null" counts as no signed-in user,
        // and the intro stays on screen.
        if (Global.user_id.equalsIgnoreCase("") || Global.user_id.equalsIgnoreCase("null")) {
            // No user found
        } else {
            // The skip goes through ResponseHandler, the same path the start button uses; the
            // handler is bound to the main thread's looper, so it runs after onResume returns.
            Message msg = new Message();
            msg.what = 1;
            ResponseHandler.sendMessage(msg);
        }
    }

    /**
     * Only messages with what == 1 are acted on. It reloads the language values from the cache,
     * applies the locale, resets the menu indices and opens SlideMenuViewController.
     */
    public Handler ResponseHandler = new Handler() {
        @SuppressLint("ShowToast")
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {

                Global.app_language = Global.ReadFileFromAppCache(IntroViewController.this, "app_language");
                Global.language_id = Global.ReadFileFromAppCache(IntroViewController.this, "language_id");
                Global.default_language_id = Global.ReadFileFromAppCache(IntroViewController.this, "default_language_id");
                Global.language_data = Global.ReadFileFromAppCache(IntroViewController.this, "language_data");
                Global.languageObj = Global.getLanguage(Global.language_data);
                UpdateResources(new Locale(Global.app_language));

                Global.initIndex = 0;
                Global.clickedMenuIndex = 0;

                Intent i = new Intent();

                // With CLEAR_TOP, if a SlideMenuViewController is already in the task, the
                // activities above it are cleared instead of a second copy being stacked.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.setClass(IntroViewController.this, SlideMenuViewController.class);
                startActivity(i);
                // Finishing removes the intro from the back stack, so back on the menu does not
                // return here; the transition override must follow startActivity or finish to take
                // effect.
                finish();
                if (Global.isAnimatedSwitching) {
                    overridePendingTransition(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                }

                super.handleMessage(msg);
            }
        }
    };

    /**
     * The font change runs first; then the locale becomes the JVM default and is written into a
     * fresh Configuration that only carries the locale. setLocale exists from API 17; older
     * releases get the public locale field instead.
     */
    private void UpdateResources(Locale locale) {

        Global.ChangeAppFontFromLanguage();

        Locale.setDefault(locale);
        Configuration config = new Configuration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        Resources resources = getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The language is read and applied before setContentView, so the layout and its strings
        // are resolved in the cached language.
        Global.app_language = Global.ReadFileFromAppCache(IntroViewController.this, "app_language");
        Global.language_id = Global.ReadFileFromAppCache(IntroViewController.this, "language_id");
        Global.default_language_id = Global.ReadFileFromAppCache(IntroViewController.this, "default_language_id");
        Global.language_data = Global.ReadFileFromAppCache(IntroViewController.this, "language_data");
        Global.languageObj = Global.getLanguage(Global.language_data);
        UpdateResources(new Locale(Global.app_language));

        setContentView(R.layout.activity_intro);

        // Records the current screen in shared Global state for other code to read.
        Global.controllerName = "IntroViewController";

        txt_intro_description = (TextView) findViewById(R.id.txt_intro_description);
        btn_login = (Button) findViewById(R.id.btn_login);
        btn_get_started = (Button) findViewById(R.id.btn_get_started);
        layout_page_ind = (LinearLayout) findViewById(R.id.layout_page_ind);
        pager = (ViewPager) findViewById(R.id.pager);
        mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        Global.SetView(IntroViewController.this, btn_login, true);
        Global.SetView(IntroViewController.this, btn_get_started, true);

        Global.SetView(IntroViewController.this, txt_intro_description, false);

        btn_login.setText(Global.keyValue(IntroViewController.this, "login"));
        // The label is the localized text, a space, and the arrow string resource.
        btn_get_started.setText(Global.keyValue(IntroViewController.this, "lets_zentavo") + " " + getResources().getString(R.string.arrow_right));

        // Must run after the views and inflater above are bound, because it fills the pager and
        // the indicator layout.
        loadIntroData();

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent();
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // This screen is not finished here, so back from the login screen returns to the
                // intro.
                i.setClass(IntroViewController.this, LoginViewController.class);
                startActivity(i);
                if (Global.isAnimatedSwitching) {
                    overridePendingTransition(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                }
            }
        });

        btn_get_started.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Takes the same route as a resumed signed-in user, through ResponseHandler to the
                // menu.
                Message msg = new Message();
                msg.what = 1;
                ResponseHandler.sendMessage(msg);
            }
        });
    }

    public void loadIntroData() {

        // The image is sized to the full screen width and the height minus two button heights.
        // Example: a 1920 px screen, with PxToDp yielding 48 for the button dimension, gives 1920
        // - 96 = 1824. The size is read from the display here, as onResume, which stores it in
        // Global, runs only after onCreate.
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        imagewigth = displaymetrics.widthPixels;
        imageHeight = displaymetrics.heightPixels - (2 * Global.PxToDp((int) getResources().getDimension(R.dimen.button_height)));

        // Intro data
        introArray introArrayobj = new introArray();
        // A new list replaces Global.intro on each call, so repeated calls do not add duplicate
        // pages.
        Global.intro = new ArrayList<introArray>();

        introArrayobj = new introArray();
        introArrayobj.image_path = "";
        // With isImageID true, the page loop takes the drawable branch and ignores the empty
        // image_path.
        introArrayobj.isImageID = true;
        introArrayobj.imageID = R.drawable.img_1_top;

        introArrayobj.image_path_Bottom = "";
        introArrayobj.isImageID_Bottom = true;
        introArrayobj.imageID_Bottom = R.drawable.img_1_bottom;

        // The empty description leaves the text under the pager blank when UpdatePageIndicator
        // shows this page.
        introArrayobj.description = "";
        introArrayobj.obj = new JSONObject();
        Global.intro.add(introArrayobj);

        introArrayobj = new introArray();
        introArrayobj.image_path = "";
        introArrayobj.isImageID = true;
        introArrayobj.imageID = R.drawable.img_2_top;

        introArrayobj.image_path_Bottom = "";
        introArrayobj.isImageID_Bottom = true;
        introArrayobj.imageID_Bottom = R.drawable.img_2_bottom;

        introArrayobj.description = "";
        introArrayobj.obj = new JSONObject();
        Global.intro.add(introArrayobj);

        introArrayobj = new introArray();
        introArrayobj.image_path = "";
        introArrayobj.isImageID = true;
        introArrayobj.imageID = R.drawable.img_3_top;

        introArrayobj.image_path_Bottom = "";
        introArrayobj.isImageID_Bottom = true;
        introArrayobj.imageID_Bottom = R.drawable.img_3_bottom;

        introArrayobj.description = "";
        introArrayobj.obj = new JSONObject();
        Global.intro.add(introArrayobj);

        // Only the value "yes", in any case, selects right-to-left; any other value keeps
        // left-to-right order.
        String is_rtl = getString(R.string.is_rtl);
        if (is_rtl.equalsIgnoreCase("yes")) {
            Collections.reverse(Global.intro);
            // Swaps indices 0 and 2 and leaves 1, so blue, orange, gray becomes gray, orange,
            // blue; the fixed 2 matches the three pages built above.
            rvereseArray(backgroundColors, 0, 2);
        }

        /***************** Set intro ************************/
        layout_page_ind.removeAllViews();
        ArrayList<View> views = new ArrayList<View>();

        for (int i = 0; i < Global.intro.size(); i++) {

            View pageView = mInflater.inflate(R.layout.pager_intro, null);

            // These are fields reassigned on each pass; after the loop they refer to the last
            // page's views.
            img = (ImageView) pageView.findViewById(R.id.img_page_item);
            img_bottom = (ImageView) pageView.findViewById(R.id.img_page_item_bottom);

            String intro_image = Global.intro.get(i).image_path;
            String intro_image_bottom = Global.intro.get(i).image_path_Bottom;

            img.setTag(intro_image);
            img_bottom.setTag(intro_image_bottom);

            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            img_bottom.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // Drawable pages load both the top and bottom images through Picasso, scaled down to
            // fit within the computed width and height, and fall back to setImageResource if the
            // call throws.
            if (Global.intro.get(i).isImageID) {
                try {
                    Picasso
                            .with(IntroViewController.this)
                            .load(Global.intro.get(i).imageID)
                            .resize(imagewigth, imageHeight)
                            .centerInside()
                            .into(img);

                    Picasso
                            .with(IntroViewController.this)
                            .load(Global.intro.get(i).imageID_Bottom)
                            .resize(imagewigth, imageHeight)
                            .centerInside()
                            .into(img_bottom);
                } catch (Exception e) {
                    // When the load can't be set up, the page's drawables are set directly, unscaled.
                    e.printStackTrace();
                    img.setImageResource(Global.intro.get(i).imageID);
                    img_bottom.setImageResource(Global.intro.get(i).imageID_Bottom);
                }
                // Both images of page i take backgroundColors[i], so the colour array must be at
                // least as long as the page list.
                img.setBackgroundColor(getResources().getColor(backgroundColors[i]));
                img_bottom.setBackgroundColor(getResources().getColor(backgroundColors[i]));
            } else {
                Global.ShowLog("intro_image = " + intro_image);
                img_bottom.setVisibility(View.GONE);

                if (intro_image.equalsIgnoreCase("") || intro_image.equalsIgnoreCase("null")) {
                    img.setImageBitmap(null);
                } else {
                    if (intro_image.startsWith("http")) {
                        Picasso
                                .with(IntroViewController.this)
                                .load(intro_image)
                                .resize(imagewigth, imageHeight)
                                .centerCrop()
                                .into(img);
                    }
                }
            }
            views.add(pageView);
        }

        PagerAdapter pagerAdapter = new PagerAdapter(views);
        pager.setAdapter(pagerAdapter);

        if (is_rtl.equalsIgnoreCase("yes")) {
            // After the reversal the first logical page sits last, so an RTL build opens on index
            // size - 1, which is 2 for three pages.
            pager.setCurrentItem(Global.intro.size() - 1);
        } else {
            pager.setCurrentItem(0);
        }

        pager.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {

                String is_rtl = getString(R.string.is_rtl);
                if (is_rtl.equalsIgnoreCase("yes")) {
                    // Converts the pager position back to the logical index; with three pages,
                    // position 2 becomes 0 and position 0 becomes 2.
                    position = (Global.intro.size() - 1) - position;
                }

                Global.ShowLog("position = " + position);

                UpdatePageIndicator(position);
            }
        });

        // The guard matters because UpdatePageIndicator reads Global.intro at the given index and
        // would fail on an empty list.
        if (Global.intro.size() > 0) {
            UpdatePageIndicator(0);
        }
    }

    /**
     * Reverses the inclusive range i..j in place by swapping the ends and recursing inward until
     * the indices meet or cross. For (0, 2) it swaps 0 and 2, then the call (1, 1) stops.
     */
    void rvereseArray(Integer[] array, int i, int j) {
        if (i < j) {
            int temp = array[i];
            array[i] = array[j];
            array[j] = temp;
            rvereseArray(array, i + 1, j - 1);
        }
    }

    /**
     * Shows the description of the entry at current_index and rebuilds the dots from scratch: one
     * 20 dp wide, full-height image per page with 3 dp padding, using the "on" drawable only at
     * current_index. The local img hides the field of the same name.
     */
    public void UpdatePageIndicator(int current_index) {

        txt_intro_description.setText(Global.intro.get(current_index).description);
        layout_page_ind.removeAllViews();

        for (int i = 0; i < Global.intro.size(); i++) {

            // Add Image View
            ImageView img = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Global.dpToPx(20), LinearLayout.LayoutParams.MATCH_PARENT);
            int p = Global.dpToPx(3);
            img.setPadding(p, p, p, p);
            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            if (current_index == i) {
                img.setImageResource(R.drawable.p_detail_on);
            } else {
                img.setImageResource(R.drawable.p_detail_off);
            }

            img.setLayoutParams(lp);

            // Add into layout_page_ind
            layout_page_ind.addView(img);
        }

        // A single page shows no indicator; INVISIBLE keeps the row's space in the layout, unlike
        // GONE.
        if (layout_page_ind.getChildCount() > 1) {
            layout_page_ind.setVisibility(View.VISIBLE);
        } else {
            layout_page_ind.setVisibility(View.INVISIBLE);
        }
    }
}
