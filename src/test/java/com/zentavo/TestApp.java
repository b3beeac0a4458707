package com.zentavo;

import android.os.Looper;

import com.zentavo.custom.Global;
import com.zentavo.custom.WebService;

import org.robolectric.Robolectric;

import org.robolectric.shadows.ShadowChoreographer;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: the backend replacement on a free port, and waiting for the app's replies on the main looper. */
public final class TestApp {
    private TestApp() {
    }

    /**
     * Starts the backend replacement and points the app's WebService at it. Frames are paced as on a
     * device (one per 16 ms of the looper's clock): the screens' keyboard listeners ask for a new
     * layout on every layout, which an unpaced host would repeat without end.
     */
    public static BackendServer startServer() {
        ShadowChoreographer.setPaused(true);
        BackendServer server = BackendServer.start(0);
        // Set before any screen is built, so every request goes to this server.
        WebService.domain_path = server.url();
        return server;
    }

    /** The launcher as a user meets it: it caches the app settings, then English is chosen; returns the finished launcher. */
    public static LanguageSelectionViewController chooseEnglish() {
        LanguageSelectionViewController language = Robolectric.setupActivity(LanguageSelectionViewController.class);
        // English is chosen only once the cached country codes hold a JSON array.
        waitUntil(() -> Global.ReadFileFromAppCache(language, "country_codes").startsWith("["));
        language.findViewById(R.id.btn_english).performClick();
        waitUntil(language::isFinishing);
        return language;
    }

    /** Runs the main looper until the condition holds (replies arrive from WebService's thread), failing after 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        // A wall-clock deadline: the looper's clock moves only 16 ms a pass, while replies come in
        // real time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so one that holds on the last pass still passes.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                // Gives WebService's thread real time to answer.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
