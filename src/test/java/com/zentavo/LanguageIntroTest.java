/*
 * Robolectric tests for the language selection and intro screens, each run against a local backend
 * started before the test and stopped after it. They check that choosing Arabic stores the
 * language in the app cache and opens the intro with Arabic resources. They also check that the
 * intro's page dots follow the pager and that its buttons open login or the menu. The last two
 * check that intro images still load when Global's screen size is zero, and that a stored user_id
 * skips the intro.
 */
package com.zentavo;

import android.content.Intent;
import android.widget.Button;

import com.zentavo.custom.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanguageIntroTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void choosingArabicStoresItAndOpensTheIntroInArabic() {
        LanguageSelectionViewController language = Robolectric.setupActivity(LanguageSelectionViewController.class);
        // The language screen caches country codes as a JSON array, and the test waits for them
        // before tapping a language.
        TestApp.waitUntil(() -> Global.ReadFileFromAppCache(language, "country_codes").startsWith("["));
        language.findViewById(R.id.btn_arabic).performClick();
        TestApp.waitUntil(language::isFinishing);

        assertEquals("ar", Global.ReadFileFromAppCache(language, "app_language"));
        // Choosing Arabic stores language_id 1, next to the "ar" code.
        assertEquals("1", Global.ReadFileFromAppCache(language, "language_id"));
        Intent next = shadowOf(language).getNextStartedActivity();
        assertEquals(IntroViewController.class.getName(), next.getComponent().getClassName());

        IntroViewController intro = Robolectric.buildActivity(IntroViewController.class, next).setup().get();
        // is_rtl resolves to "yes" only with the Arabic resources, which shows the intro picked up
        // the stored language.
        assertEquals("yes", intro.getString(R.string.is_rtl));
        assertEquals(intro.getString(R.string.login), ((Button) intro.findViewById(R.id.btn_login)).getText().toString());
        // \p{InArabic} matches any character in the Arabic Unicode block.
        assertTrue(intro.getString(R.string.login).matches(".*\\p{InArabic}.*"));
    }

    @Test
    public void introPagesThroughAndOpensLoginOrTheMenu() {
        // No language screen runs in this test, so language_id is set directly; 2 is the other id,
        // next to Arabic's 1.
        Global.language_id = "2";
        IntroViewController intro = Robolectric.setupActivity(IntroViewController.class);
        android.support.v4.view.ViewPager pager = intro.findViewById(R.id.pager);
        android.widget.LinearLayout indicator = intro.findViewById(R.id.layout_page_ind);
        // There is one dot per page, and the current page's dot uses p_detail_on.
        assertEquals(3, indicator.getChildCount());
        assertEquals(R.drawable.p_detail_on, dot(indicator, 0));
        pager.setCurrentItem(1);
        assertEquals(R.drawable.p_detail_off, dot(indicator, 0));
        assertEquals(R.drawable.p_detail_on, dot(indicator, 1));

        // Login is started without finishing the intro, while Get Started finishes it before
        // opening the menu.
        intro.findViewById(R.id.btn_login).performClick();
        assertEquals(LoginViewController.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

        intro.findViewById(R.id.btn_get_started).performClick();
        TestApp.waitUntil(intro::isFinishing);
        assertEquals(SlideMenuViewController.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void introImagesLoadBeforeTheScreenSizeIsStored() {
        // A zero width and height mean no screen size has been stored yet.
        Global.deviceWidth = 0;
        Global.deviceHeight = 0;
        IntroViewController intro = Robolectric.setupActivity(IntroViewController.class);
        android.widget.ImageView image = intro.findViewById(R.id.img_page_item);
        TestApp.waitUntil(() -> image.getDrawable() != null);
    }

    private static int dot(android.widget.LinearLayout indicator, int i) {
        return shadowOf(((android.widget.ImageView) indicator.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aStoredUserSkipsTheIntro() {
        IntroViewController first = Robolectric.setupActivity(IntroViewController.class);
        // The user id is stored through a first instance's context, so a second intro finds it and
        // goes straight to the menu.
        Global.StoreFileToAppCache(first, "1", "user_id");
        IntroViewController intro = Robolectric.setupActivity(IntroViewController.class);
        TestApp.waitUntil(intro::isFinishing);
        assertEquals(SlideMenuViewController.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }
}
