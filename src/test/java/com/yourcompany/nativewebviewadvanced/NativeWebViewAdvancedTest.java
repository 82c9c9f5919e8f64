/*
 * Robolectric tests that boot MainActivity, take the plug-in registered as "NativeWebViewAdvanced"
 * from the Cordova web view's plug-in manager, and call its execute method with JSON arguments. A
 * CallbackContext subclass keeps every PluginResult in a shared list instead of sending it to the
 * page, and lastResult checks the newest one. Permission prompts are answered through the shadow
 * activity's last request, so each test asks at most once. Views are read from the activity's
 * content frame, where open is expected to add its container as the last child.
 */
package com.yourcompany.nativewebviewadvanced;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.dravania.jigapk.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** Drives the plug-in as a page's cordova.exec does: MainActivity, Cordova's PluginManager, execute. */
@RunWith(RobolectricTestRunner.class)
public class NativeWebViewAdvancedTest {

    /**
     * Kept so a test can drive the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CordovaWebView cordovaWebView;
    private CordovaPlugin plugin;
    /**
     * Filled by the callback in exec; JUnit builds a new test instance per test, so each test
     * starts with an empty list.
     */
    private final List<PluginResult> results = new ArrayList<>();

    @Before
    public void startApp() {
        // setup() runs the activity through create, start and resume, so MainActivity.onCreate has
        // set up Cordova before any test runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The SystemWebView leads to the CordovaWebView, whose plug-in manager is asked for the
        // plug-in by its service name.
        cordovaWebView = ((SystemWebView) activity.findViewById(100)).getCordovaWebView();
        plugin = cordovaWebView.getPluginManager().getPlugin("NativeWebViewAdvanced");
    }

    /**
     * The varargs become the JSON argument array in order, so exec("open") passes an empty array;
     * the returned boolean is execute's own, false for an action it does not handle.
     */
    private boolean exec(String action, Object... args) throws JSONException {
        return plugin.execute(action, new JSONArray(Arrays.asList(args)), new CallbackContext("1", cordovaWebView) {
            // Both success and error replies reach sendPluginResult, so overriding it captures
            // every reply without a page to deliver to.
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        });
    }

    /**
     * getStatus returns the ordinal as an int, hence the ordinal comparison; with no results yet,
     * results.get(-1) throws.
     */
    private PluginResult lastResult(PluginResult.Status status) {
        PluginResult result = results.get(results.size() - 1);
        assertEquals(status.ordinal(), result.getStatus());
        return result;
    }

    // Android lets an activity answer one permission request, so each test asks once at most.
    private void answerPermissionRequest(String permission, int grant) {
        // The array check also proves exactly one permission was asked for in that request.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{ permission }, request.requestedPermissions);
        // Feeds the answer back through the activity as the system would, with the request code
        // the activity was given.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{ grant });
    }

    /**
     * Relies on open appending its container after the existing content children.
     */
    private FrameLayout open(String url) throws JSONException {
        assertTrue(exec("open", url));
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void appStartRegistersThePlugin() {
        assertTrue(plugin instanceof NativeWebViewAdvanced);
    }

    @Test
    public void openShowsThePageWithItsLoaders() throws Exception {
        FrameLayout container = open("https://example.com/app");
        WebView webView = (WebView) container.getChildAt(0);
        ImageView gif = (ImageView) container.getChildAt(1);
        ProgressBar bar = (ProgressBar) container.getChildAt(2);
        // Children are expected in order: web view, loading GIF, progress bar.
        assertEquals("https://example.com/app", shadowOf(webView).getLastLoadedUrl());
        // Glide decodes the GIF on its own threads and sets it on the main looper.
        for (int i = 0; i < 200 && !(gif.getDrawable() instanceof GifDrawable); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(gif.getDrawable() instanceof GifDrawable);

        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // At 40 percent both loaders stay visible and the bar mirrors the value; at 100 both are
        // hidden.
        chrome.onProgressChanged(webView, 40);
        assertEquals(40, bar.getProgress());
        assertEquals(Arrays.asList(VISIBLE, VISIBLE), Arrays.asList(bar.getVisibility(), gif.getVisibility()));
        chrome.onProgressChanged(webView, 100);
        assertEquals(Arrays.asList(GONE, GONE), Arrays.asList(bar.getVisibility(), gif.getVisibility()));
        // A new page start shows the GIF again without touching the bar, and its finish hides it.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://example.com/app", null);
        assertEquals(VISIBLE, gif.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.com/app");
        assertEquals(GONE, gif.getVisibility());

        // An open with no URL argument must throw JSONException rather than return false.
        assertThrows(JSONException.class, () -> exec("open"));
    }

    @Test
    public void onlyTheOpenedHostGetsSitePermissions() throws Exception {
        // The mixed-case host here against "EXAMPLE.com" below means the host match must ignore
        // case.
        WebView webView = (WebView) open("https://Example.com/app").getChildAt(0);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();

        List<Boolean> allowed = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed.add(allow);
        chrome.onGeolocationPermissionsShowPrompt("https://EXAMPLE.com/", callback);
        chrome.onGeolocationPermissionsShowPrompt("https://other.org/", callback);
        assertEquals(Arrays.asList(true, false), allowed);

        List<String> answers = new ArrayList<>();
        // A request with no origin must be denied, like one from another host.
        for (String origin : new String[]{ "https://example.com", "https://other.org", null }) {
            chrome.onPermissionRequest(new PermissionRequest() {
                @Override public Uri getOrigin() { return origin == null ? null : Uri.parse(origin); }
                @Override public String[] getResources() { return new String[]{ RESOURCE_VIDEO_CAPTURE }; }
                @Override public void grant(String[] resources) { answers.add("grant"); }
                @Override public void deny() { answers.add("deny"); }
            });
        }
        assertEquals(Arrays.asList("grant", "deny", "deny"), answers);
    }

    @Test
    public void closeRemovesTheContainer() throws Exception {
        ViewGroup content = activity.findViewById(android.R.id.content);
        int children = content.getChildCount();
        // Close with nothing open still returns true.
        assertTrue(exec("close"));

        // A second open without a close replaces the first view.
        FrameLayout first = open("https://example.com/");
        FrameLayout second = open("https://example.com/other");
        // A null parent means the first container was detached when the second was opened.
        assertNull(first.getParent());
        assertTrue(exec("close"));
        assertNull(second.getParent());
        assertEquals(children, content.getChildCount());
        for (FrameLayout container : Arrays.asList(first, second)) {
            // Both web views must be destroyed, so replacing a view destroys the old one as well
            // as closing it.
            assertTrue(shadowOf((WebView) container.getChildAt(0)).wasDestroyCalled());
        }
    }

    /**
     * The permission is not held in Robolectric's application by default, so startGps prompts; the
     * helper answers and returns the error message that follows.
     */
    private String startGpsAndAnswer(boolean gpsEnabled, int grant) throws JSONException {
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(GPS_PROVIDER, gpsEnabled);
        assertTrue(exec("startGps"));
        answerPermissionRequest(ACCESS_FINE_LOCATION, grant);
        return lastResult(PluginResult.Status.ERROR).getStrMessage();
    }

    @Test
    public void startGpsDenied() throws Exception {
        assertEquals("Permission denied", startGpsAndAnswer(true, PERMISSION_DENIED));
    }

    @Test
    public void startGpsGrantedWithGpsDisabled() throws Exception {
        // The held permission is also missing here, yet the GPS message wins, so the provider
        // check comes before the held permission is checked again.
        assertEquals("GPS is disabled", startGpsAndAnswer(false, PERMISSION_GRANTED));
    }

    @Test
    public void startGpsGrantedInTheAnswerButNotHeld() throws Exception {
        // The answer says granted but the application never holds the permission, so the plug-in
        // rechecks the held permission rather than trusting the answer.
        assertEquals("Permission not granted", startGpsAndAnswer(true, PERMISSION_GRANTED));
    }

    @Test
    public void startGpsSendsTheFix() throws Exception {
        // Holding the permission up front means no prompt, so startGps registers for updates at
        // once.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(GPS_PROVIDER, true);
        assertTrue(exec("startGps"));
        // A second start must reuse the first registration rather than add another listener.
        assertTrue(exec("startGps"));

        Location fix = new Location(GPS_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(-122.25);
        shadowOf(locationManager).simulateLocation(fix);
        // Idling delivers the simulated fix to the listener on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // One listener for both calls, and the callback stays open for later fixes.
        assertEquals(1, results.size());
        // keepCallback true lets later fixes reach the same page callback.
        assertTrue(lastResult(PluginResult.Status.OK).getKeepCallback());
        JSONObject position = new JSONObject(lastResult(PluginResult.Status.OK).getMessage());
        assertEquals(47.5, position.getDouble("latitude"), 0);
        assertEquals(-122.25, position.getDouble("longitude"), 0);

        // Destroying the activity must remove the location listener the plug-in registered.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void startCameraReportsThePermission() throws Exception {
        assertTrue(exec("startCamera"));
        // Denying the prompt gives an error result with "Permission denied".
        answerPermissionRequest(CAMERA, PERMISSION_DENIED);
        assertEquals("Permission denied", lastResult(PluginResult.Status.ERROR).getStrMessage());

        // Once held, the second call succeeds without prompting, which keeps the test within one
        // permission request; its return value is not checked.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        exec("startCamera");
        assertEquals("Camera permission granted", lastResult(PluginResult.Status.OK).getStrMessage());
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        // An unknown action must return false and send no result.
        assertFalse(exec("startBluetooth"));
    }
}
