/*
 * A Cordova plugin that overlays a full-screen WebView on the app's activity, streams GPS fixes to
 * JavaScript and answers camera permission requests. The "open" and "close" actions build and tear
 * down views on the UI thread. The location and camera actions store their callback in a field,
 * ask for the permission if it is missing and finish in onRequestPermissionResult. openWebView
 * records the opened URL's host, and the page's geolocation, camera and microphone requests are
 * granted only to that host.
 */
package com.yourcompany.nativewebviewadvanced;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;

import java.net.URI;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeWebViewAdvanced extends CordovaPlugin {

    private WebView webView;
    private FrameLayout container;
    private ProgressBar loader;
    private ImageView imageLoader;
    private ImageButton closeButton;
    /**
     * Host of the URL opened last, compared case-insensitively by isInitialOrigin whenever the
     * page asks for geolocation or media access.
     */
    private String initialHost = "";

    private static final int LOCATION_REQ_CODE = 1001;
    /**
     * Each startGps call overwrites this callback, so later GPS fixes and errors reach only the
     * newest caller.
     */
    private CallbackContext locationCallback;
    private LocationListener gpsListener;

    private static final int CAMERA_REQ_CODE = 2001;
    private CallbackContext cameraCallback;

    /**
     * Returns true for the four known actions and false for any other, which lets Cordova report
     * the action as unknown. Neither "open" nor "close" ever answers its callbackContext.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {

        Log.d("NWV_DEBUG", "EXECUTE: " + action);

        if (action.equals("open")) {

            // A missing or non-string first argument throws JSONException out of execute before
            // anything runs.
            String url = args.getString(0);

            // Views may only be created and changed on the UI thread, so the work is posted there
            // and execute returns at once.
            cordova.getActivity().runOnUiThread(() -> openWebView(url));
            return true;
        }

        if (action.equals("close")) { 
            cordova.getActivity().runOnUiThread(this::closeWebView);
            return true;
        }
        if (action.equals("startGps")) {

            locationCallback = callbackContext;

            // Without the permission the request goes out and execute returns. The answer arrives
            // in onRequestPermissionResult under LOCATION_REQ_CODE, which then calls startGps.
            if (!cordova.hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)) {

                cordova.requestPermissions(
                        this,
                        LOCATION_REQ_CODE,
                        new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION }
                );

            } else {

                startGps();
            }

            return true;
        }

        if (action.equals("startCamera")) {

            cameraCallback = callbackContext;

            if (!cordova.hasPermission(android.Manifest.permission.CAMERA)) {

                cordova.requestPermissions(
                        this,
                        CAMERA_REQ_CODE,
                        new String[]{ android.Manifest.permission.CAMERA }
                );

            } else {

                openCamera();
            }

            return true;
        }

        return false;
    }


    /**
     * Each failed check sends one error and returns before any listener is registered. When every
     * check passes, only the listener's fixes answer the caller.
     */
    private void startGps() {

        Activity act = this.cordova.getActivity();

        LocationManager locationManager =
                (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager == null) {
            locationCallback.error("LocationManager not available");
            return;
        }

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationCallback.error("GPS is disabled");
            return;
        }

        // The permission is checked again because startGps is also reached from the permission
        // callback, and location updates may only be requested while it is held.
        if (ActivityCompat.checkSelfPermission(
                act,
                android.Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED) {

            locationCallback.error("Permission not granted");
            return;
        }

        // The listener of an earlier call is removed, so a later call replaces it.
        if (gpsListener != null) locationManager.removeUpdates(gpsListener);

        // Updates arrive at most every 2000 ms, and only after the device has moved at least 1
        // metre.
        locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                2000,
                1,
                gpsListener = new LocationListener() {

                    @Override
                    public void onLocationChanged(Location location) {

                        try {

                            JSONObject obj = new JSONObject();

                            obj.put("latitude", location.getLatitude());
                            obj.put("longitude", location.getLongitude());

                            // Kept open so that every later update reaches the caller too.
                            PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                            result.setKeepCallback(true);
                            locationCallback.sendPluginResult(result);

                        } catch (Exception e) {

                            locationCallback.error("JSON Error");
                        }
                    }

                    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
                    @Override public void onProviderEnabled(String provider) {}
                    @Override public void onProviderDisabled(String provider) {}
                }
        );
    }

    /**
     * Reached directly or after a granted CAMERA_REQ_CODE result, this only sends a success
     * message to the stored callback.
     */
    private void openCamera() {

        cameraCallback.success("Camera permission granted");
    }

    private void openWebView(String url) {

        Activity act = cordova.getActivity();

        // A view that an earlier open left on screen is closed first.
        closeWebView();

        initialHost = getHost(url);

        container = new FrameLayout(act);
        act.addContentView(
                container,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );

        webView = new WebView(act);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setGeolocationEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);

        container.addView(webView,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                ));



		// ===== CUSTOM CENTER GIF LOADER (Glide) =====
		imageLoader = new ImageView(act);

		// With a density of 2.0, 70 dp becomes 70 × 2.0 + 0.5 = 140.5, which truncates to 140 px.
		// The 0.5 makes the cast round to the nearest pixel.
		int sizeDp = 70;

		// Convert to pixels
        float density = act.getResources().getDisplayMetrics().density;
        int sizePx = (int)(sizeDp * density + 0.5f);

		FrameLayout.LayoutParams gifLp =
				new FrameLayout.LayoutParams(sizePx, sizePx);

		gifLp.gravity = Gravity.CENTER;

		container.addView(imageLoader, gifLp);

		// Hidden until a page starts loading or the reported progress drops below 100.
		imageLoader.setVisibility(View.GONE);


		// Load raw GIF resource using Glide
		int resId = act.getResources().getIdentifier(
				"my_loader",
				"raw",
				act.getPackageName()
		);

		// The resource is looked up by name at run time, so renaming the raw file breaks this
		// lookup without any compile error.
		Glide.with(act)
				.asGif()
				.load(resId)
				.into(imageLoader);


        // ===== PROGRESS BAR =====
        loader = new ProgressBar(
                act,
                null,
                android.R.attr.progressBarStyleHorizontal
        );

        // A determinate 0 to 100 range matches the percentages that onProgressChanged reports.
        loader.setIndeterminate(false);
        loader.setMax(100);
        loader.setProgress(0);

        // The height is 8 raw pixels, not dp, so the bar looks thinner on denser screens.
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        8
                );

        lp.gravity = Gravity.TOP;
        container.addView(loader, lp);

         // Both indicators are shown while the progress is below 100 and hidden once it reaches
         // 100.
         webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {

                loader.setProgress(progress);

                if (progress < 100) {

                    loader.setVisibility(View.VISIBLE);
                    imageLoader.setVisibility(View.VISIBLE);

                } else {

                    loader.setVisibility(View.GONE);
                    imageLoader.setVisibility(View.GONE);
                }
            }

			// Auto grant location permission to the opened site
			@Override
			public void onGeolocationPermissionsShowPrompt(
					String origin,
					GeolocationPermissions.Callback callback) {

				// The last argument, false, means the decision is not retained, so the page is
				// asked again on later requests.
				callback.invoke(origin, isInitialOrigin(origin), false);
			}


			// Auto grant every resource the opened site requests (camera / mic)
			@Override
			public void onPermissionRequest(PermissionRequest request) {

				// Handled on the UI thread. The origin is turned into a string, and a null origin
				// becomes empty before the host comparison.
				cordova.getActivity().runOnUiThread(() -> {

					String origin = request.getOrigin() != null
							? request.getOrigin().toString()
							: "";

					if (isInitialOrigin(origin)) {
						request.grant(request.getResources());
					} else {
						request.deny();
					}

				});
			}

        });
       // The GIF is also toggled on page start and finish, so it can show without
       // onProgressChanged firing.
       webView.setWebViewClient(new WebViewClient() {

		@Override
		public void onPageStarted(
				WebView view,
				String url,
				Bitmap favicon) {

			imageLoader.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			imageLoader.setVisibility(View.GONE);
		}
	});

        webView.loadUrl(url);
    }

    private boolean isInitialOrigin(String origin) {
		return initialHost != null && initialHost.equalsIgnoreCase(getHost(origin));
	}

    /**
     * Never throws. A string that does not parse, or a URI without a host such as "about:blank",
     * yields "".
     */
    private String getHost(String url) {
		try {
			URI uri = new URI(url);
			if (uri.getHost() == null) {
				return "";
			}
			return uri.getHost();
		} catch (Exception e) {
			return "";
		}
	}

    /**
     * With nothing open, only the fields are reset. The container is detached from whatever parent
     * it currently has, and the WebView is destroyed so that it stops loading and calling back.
     */
    private void closeWebView() {
        if (container != null) {
            ViewGroup parent = (ViewGroup) container.getParent();
            if (parent != null) parent.removeView(container);
            container = null;
        }
        if (webView != null) webView.destroy();
        webView = null;
        loader = null;
        imageLoader = null;
        closeButton = null;
    }

    @Override
    public void onDestroy() {
        // The GPS updates that startGps started end with the activity.
        if (gpsListener != null) {
            ((LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE))
                    .removeUpdates(gpsListener);
        }
    }

    /**
     * Each request asks for a single permission, so only the first grant result is checked, and an
     * empty result array counts as a denial. Other request codes are ignored.
     */
    @Override
    public void onRequestPermissionResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) throws JSONException {

        if (requestCode == LOCATION_REQ_CODE) {

            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                startGps();

            } else {

                locationCallback.error("Permission denied");
            }
        }

        else if (requestCode == CAMERA_REQ_CODE) {

            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                openCamera();

            } else {

                cameraCallback.error("Permission denied");
            }
        }
    }
}
