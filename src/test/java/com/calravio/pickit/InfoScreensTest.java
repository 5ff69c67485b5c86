/*
 * Checks the app's simpler screens under Robolectric: the welcome guide, help, info, product list,
 * web view and the file provider. Each test builds an activity to the resumed state and taps
 * buttons found by their exact visible label. It then inspects view state, whether the activity is
 * finishing, or the intent the shadow records as the next started activity. Those intents are only
 * inspected and never launched, except where a test builds the target activity from one itself.
 */
package com.calravio.pickit;

import static com.calravio.pickit.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravio.pickit.common.Utils;
import com.calravio.pickit.preview.PreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    /**
     * The application Robolectric creates for the test, used for the cache path and the content
     * resolver.
     */
    Context context = RuntimeEnvironment.getApplication();

    /**
     * When no shown view has exactly this text, withText returns null and the click fails with a
     * NullPointerException, not an assertion.
     */
    static void click(Activity activity, String text) {
        withText(activity.getWindow().getDecorView(), text).performClick();
    }

    @Test
    public void welcomeBeginShowsTheGuideWithTheDotOfThePageShown() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // After Begin the intro block is hidden and the pager with its row of four page dots is
        // shown.
        click(welcome, "Begin");
        assertEquals(View.GONE, welcome.findViewById(R.id.welcome_main).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.welcome_tabdots).getVisibility());
        ViewPager pager = welcome.findViewById(R.id.welcome_viewpager);
        assertEquals(View.VISIBLE, pager.getVisibility());

        // Moving to page index 2 must fill only the third dot. Each dot is checked by the resource
        // its drawable was created from, not by its pixels.
        pager.setCurrentItem(2);
        int[] dots = { R.id.welcome_tabdot1, R.id.welcome_tabdot2, R.id.welcome_tabdot3, R.id.welcome_tabdot4 };
        for (int i = 0; i < dots.length; i++) {
            ImageView dot = welcome.findViewById(dots[i]);
            assertEquals(i == 2 ? R.drawable.welcome_tab_dot_filled : R.drawable.welcome_tab_dot_empty,
                    shadowOf(dot.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void skipCloseAndBackFinishTheirScreens() {
        // Skip finishes the welcome screen directly. Each screen then gets one fresh instance for
        // back and another for Close, because a finishing activity can't be tapped again. The
        // welcome screen has no Close button, so only back is tried there.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        click(welcome, "Skip");
        assertTrue(welcome.isFinishing());
        Class<?>[] screens = { WelcomeActivity.class, HelpActivity.class, InfoActivity.class, ProductActivity.class };
        for (Class<?> screen : screens) {
            Activity back = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            back.onBackPressed();
            assertTrue(back.isFinishing());
            if (screen != WelcomeActivity.class) {
                Activity closed = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
                click(closed, "Close");
                assertTrue(closed.isFinishing());
            }
        }
        // The web view is given a url extra; about:blank needs no network.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", "about:blank")).setup().get();
        click(web, "Close");
        assertTrue(web.isFinishing());
    }

    @Test
    public void helpShowsItsTextWithTheBrandWordsReplacedAndOpensSettings() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // This is the help string after the app has substituted its brand words, so changing those
        // words changes the expected sentence.
        assertEquals("Switch the printer on, then pair it in the Bluetooth settings of your phone. Your photos print Photo Printerly.",
                ((TextView) help.findViewById(R.id.help_text_2)).getText().toString());
        click(help, "Settings");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(help).getNextStartedActivity().getAction());
    }

    @Test
    public void infoShowsTheVersionAndTestPrintOpensThePreview() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        // This is tied to the version name of the test build, so a version bump breaks it.
        assertEquals("Current version: 1.0", ((TextView) info.findViewById(R.id.textview_info_version)).getText().toString());
        click(info, "Test print");
        Intent preview = shadowOf(info).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // Test print starts the preview with no extras at all, so the preview is opened without a
        // photo URI.
        assertNull(preview.getExtras());
    }

    @Test
    public void productButtonsOpenTheirPictureForTheLocaleInTheWebView() {
        // The default locale picks which picture set the buttons open. It is restored in finally
        // so later tests run in their usual locale.
        Locale locale = Locale.getDefault();
        List<String> urls = new ArrayList<>();
        try {
            for (Locale shown : new Locale[] { Locale.KOREA, Locale.UK }) {
                Locale.setDefault(shown);
                ProductActivity products = Robolectric.buildActivity(ProductActivity.class).setup().get();
                // Each button must start the web view with a url extra. The list collects the
                // three Korean URLs first, then the three UK ones, in button order.
                for (String button : new String[] { "Printer M1", "Printer M2", "Sticker S1" }) {
                    click(products, button);
                    Intent web = shadowOf(products).getNextStartedActivity();
                    assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
                    urls.add(web.getStringExtra("url"));
                }
            }
        } finally {
            Locale.setDefault(locale);
        }
        String base = "http://www.vendor.example/mobile_photo_printer/admin/product/";
        assertEquals(List.of(base + "3068133849_s9OmiExq_m1.png", base + "3068133849_YnNZw5Jg_m2.png",
                base + "990651125_XLxm9MCs_Stickit.jpg", base + "3068133849_MdVguBnE_m1.png",
                base + "990651125_BH3zTvpK_M2_EC8381EC84B8EC84A4EBAA85_ED8E98EC9DB4ECA780_EN.jpg",
                base + "990651125_yYk0WweU_Stickit_EN.jpg"), urls);

        // The web view must load exactly the first URL it was given.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("url", urls.get(0))).setup().get();
        assertEquals(urls.get(0), shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void fileProviderServesCacheFiles() throws Exception {
        // The file is written at the preview temp path and read back through the provider.
        // getUriForFile throws if the authority does not match a declared provider or the file
        // lies outside its shared paths.
        File file = new File(Utils.getTempPreviewFilePath(context));
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("picture");
        }
        Uri uri = FileProvider.getUriForFile(context, "com.calravio.victure.fileprovider", file);
        assertEquals("content", uri.getScheme());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // Reading the same text through the resolver shows that the provider serves the file
            // itself.
            assertEquals("picture", Utils.getStringFromStream(in));
        }
    }
}
