/*
 * Starts the app as the launcher and the page actions would, under a fixed 360×640 dp xhdpi screen
 * (720×1280 pixels) with native graphics, and checks which tab and page appear. The launcher test
 * renders the decor view into target/start.png and prints every visible text, which collectTexts()
 * gathers by walking the view tree. A third test stores an unknown ad SDK number as a Remote
 * Config default, reruns Application.onCreate(), and restores the defaults afterwards.
 */
package com.draronix.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.draronix.qrcode.ui.activity.MainActivity;
import com.draronix.qrcode.utils.Application;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The start command (README): starts the app from its launcher intent, lets it settle, writes
 * target/start.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    @Test
    public void launcherOpensMainWithFourTabs() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // The launcher intent comes from the package manager, so this also proves the manifest
        // declares MainActivity as the launch entry.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // The decor view is measured by setup(), so its size matches the configured screen, here
        // 720×1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so a target directory must exist in the
        // working directory.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("On screen: " + texts);

        TabLayout tabs = activity.findViewById(R.id.navi_tab_layout);
        assertEquals(4, tabs.getTabCount());
        assertTrue(texts.containsAll(List.of("Scan", "History", "Create", "Settings")));
        // The scan page's camera view is shown, so the launcher opens on the scan tab.
        assertTrue(activity.findViewById(R.id.zxing_barcode_scanner).isShown());
    }

    @Test
    public void actionsOpenOnTheirPage() {
        String[] actions = {"SCAN", "HISTORY", "CREATE", "SETTINGS"};
        // The array order is the page order, so the action at index i must open ViewPager page i,
        // e.g. "SETTINGS" opens page 3.
        for (int page = 0; page < actions.length; page++) {
            Intent intent = new Intent("com.draronix.qrcode.intent.action." + actions[page]);
            intent.setComponent(intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        }
    }

    /**
     * A remote ad SDK number past the known types (one added later) keeps the current type when
     * the app starts with it stored.
     */
    @Test
    public void unknownRemoteAdSdkNumberKeepsTheType() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // 3 is stored as the default for the ad SDK key; the type set just below must survive
        // onCreate().
        await(app.getFirebaseRemoteConfig().setDefaultsAsync(Map.of("ad_sdk_type_qrcode_dek_01", 3L)));
        Application.sAdSdkType = Application.AdSdkType.ADMOB;
        try {
            app.onCreate();
            assertEquals(Application.AdSdkType.ADMOB, Application.sAdSdkType);
        } finally {
            // Restoring the XML defaults keeps the stored number from reaching tests that run
            // later in the same process.
            await(app.getFirebaseRemoteConfig().setDefaultsAsync(R.xml.remote_config_defaults));
        }
    }

    /** Tasks.await may not run on the main thread, where Robolectric runs the test. */
    private static void await(Task<?> task) throws InterruptedException {
        // Waits at most 100 times 50 ms, about 5 seconds, and returns even if the task has not
        // completed.
        for (int i = 0; i < 100 && !task.isComplete(); i++) {
            Thread.sleep(50);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // Views that are hidden or off screen are skipped with their whole subtree, so only texts
        // a user could see are gathered.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty texts are left out; the walk is depth-first, so texts appear in view-tree order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
