/*
 * Robolectric tests that drive the NewWindowLocal activity through the JavaScript bridge that page
 * scripts see as "Android". start() builds the activity from launch extras and exposes its
 * WebView, bridge and "dx" directory under external files. The tests check which pages load, which
 * names may be saved or checked under dx, and how toasts, launch values, network status, back
 * presses and load errors behave.
 */
package com.pelsavio.ams;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NewWindowLocalTest {

    NewWindowLocal activity;
    WebView webView;
    NewWindowLocal.WebAppInterface bridge;
    File dx;

    @Before
    public void start() {
        // These extras come back unchanged through get_sent_val, get_file_id and get_user in
        // givesLaunchValues.
        Intent intent = new Intent().putExtra("url", "index.html").putExtra("file", "f1")
                .putExtra("user", "u1").putExtra("mode", "edit");
        // setup() runs the lifecycle through resume, so the first page is loaded and the bridge
        // registered before any test body runs.
        activity = Robolectric.buildActivity(NewWindowLocal.class, intent).setup().get();
        webView = activity.findViewById(R.id.activity_main_webview);
        // A null here means no interface was added under "Android", which opensLocalPage catches.
        bridge = (NewWindowLocal.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        // Expected URLs and file paths in every test are built from this directory.
        dx = new File(activity.getExternalFilesDir(null), "dx");
    }

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dx, name).toPath()));
    }

    @Test
    public void opensLocalPage() {
        assertEquals("file://" + dx + "/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertNotNull(bridge);
    }

    @Test
    public void showsToast() {
        bridge.showToast("hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checksFilesInsideDxOnly() throws Exception {
        // Called before dx exists, so "no" also covers a missing directory.
        assertEquals("no", bridge.check_file("a.txt"));
        dx.mkdirs();
        Files.write(new File(dx, "a.txt").toPath(), "x".getBytes());
        // A real file just outside dx, so the later "no" for "../x" comes from the containment
        // rule, not from absence.
        Files.write(new File(dx.getParentFile(), "x").toPath(), "x".getBytes());
        assertEquals("yes", bridge.check_file("a.txt"));
        assertEquals("no", bridge.check_file("../x"));
    }

    @Test
    public void savesAndReloads() throws Exception {
        // With "no" as the last argument no reload happens, so the last URL stays index.html.
        bridge.up_code("old", "page.html", "no");
        assertEquals("file://" + dx + "/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(bridge.up_code("new", "page.html", "yes"));
        assertEquals("new", read("page.html"));
        assertEquals("file://" + dx + "/page.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savesPrefixedCopyToDump() throws Exception {
        // With the extra "v1" argument the file is written twice: once as named and once under
        // dump with the prefix "v1_".
        activity.saveFile("data", "p.html", "no", "v1");
        assertEquals("data", read("p.html"));
        assertEquals("data", read("dump/v1_p.html"));
    }

    @Test
    public void savesDump() throws Exception {
        assertTrue(bridge.up_code_dump("d", "x.json", "no"));
        assertEquals("d", read("dump/x.json"));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesNamesLeavingDx() {
        // Both traversal names are refused before writing, as the absence checks and unchanged URL
        // below confirm.
        assertFalse(bridge.up_code("x", "../out.html", "yes"));
        assertEquals("Not saved", ShadowToast.getTextOfLatestToast());
        assertFalse(bridge.up_code_dump("x", "../../out2.html", "no"));
        assertEquals("Not saved", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(dx.getParentFile(), "out.html").exists());
        assertFalse(new File(dx.getParentFile(), "out2.html").exists());
        assertEquals("file://" + dx + "/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void givesLaunchValues() {
        assertEquals("edit", bridge.get_sent_val());
        assertEquals("f1", bridge.get_file_id());
        assertEquals("u1", bridge.get_user());
    }

    @Test
    public void reportsNoConnection() {
        assertEquals("no", bridge.check_inet());
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageClosesActivity() {
        bridge.go_back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyRunsPageHandler() {
        activity.onBackPressed();
        // Back is handed to the page's android_back() script rather than closing the activity.
        assertEquals("android_back();", shadowOf(webView).getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loadErrorShowsErrorPageAndBackCloses() throws Exception {
        // Simulates a failed load; the client replaces the page with the bundled error page.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -6, "not found", "file:///missing");
        assertEquals("file:///android_asset/error.html", shadowOf(webView).getLastLoadedUrl());
        // Opening the asset throws if error.html is not bundled, so this proves the page exists.
        activity.getAssets().open("error.html").close();
        // Once the error page is showing, back finishes the activity instead of calling the page
        // handler.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
