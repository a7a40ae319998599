/*
 * Shows a single WebView whose first page comes from one of three sources: a bundled asset named
 * by an intent extra, state restored from a saved bundle, or a URL from a string resource.
 * NavigationWebViewClient decides for each navigation whether the WebView loads it or an outside
 * app gets it through an intent, and keeps the last handled URL in lastUrl. WebChromeHandler
 * answers geolocation prompts. A prompt that needs runtime permission parks its callback in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it under
 * request code 1. Page start and finish drive the loading flag and the refresh action view, and a
 * failed load of the current page is swapped for about:blank with a retry dialog.
 */
package com.mivorio.dev842139.app976894;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website737127 extends MivorioActivity {

	/**
	 * Set in onCreate and set to null in onRenderProcessGone, so the later menu, key, lifecycle
	 * and save handlers check it for null before use.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs; its action view is expanded while a page loads and
	 * collapsed when loading finishes.
	 */
	MenuItem refreshItem;
	
	int adType=-1;
	
	private int pendingCode=-1;
	
	/**
	 * When true, links not caught by an earlier scheme check go to an outside app instead of the
	 * WebView, and sms/smsto links skip their own branch and take that path too.
	 */
	private boolean openExternally=false;
	/**
	 * True from onPageStarted to onPageFinished; onCreateOptionsMenu reads it so a menu built
	 * mid-load still shows the loading state.
	 */
	private boolean loading=false;
	/**
	 * When false, onCreate leaves WebView geolocation off and every page prompt is denied at once.
	 */
	private boolean geolocationEnabled=false;
	/**
	 * One switch for built-in zoom, zoom support, overview mode and wide viewport in onCreate.
	 */
	private boolean zoomEnabled=true;

	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private final static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	/**
	 * Static, so one helper is shared by all instances of this activity; isParentReachable uses
	 * it.
	 */
	private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it on
	 * webView. A missing method or a failing call is ignored, and nothing happens while webView is
	 * null.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		final Class target = WebView.class;
		if (webView!=null) {
			try {
				java.lang.reflect.Method method = target.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
	
	@Override
	protected boolean isDetailActivity() { return false; }
	
	/**
	 * Does nothing before the menu exists; onCreateOptionsMenu calls it again once refreshItem is
	 * set.
	 */
	protected final void updateRefreshIcon()
	{
		if (refreshItem!=null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	/**
	 * Last non-blank URL a page started loading; refresh reloads it and handleLoadError compares
	 * failing URLs against it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the no-connection dialog appears only while it is true.
	 */
	private boolean resumed;
	/**
	 * Filled when a prompt has to wait for the location permission request, and cleared after
	 * onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback=null;
	private String pendingGeoOrigin=null;
	
	final class WebChromeHandler extends WebChromeClient
	{
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// The final false keeps the denial from being retained for the origin.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			// Both permissions must already be granted for an immediate allow; otherwise the
			// prompt waits on the runtime request.
			if (android.support.v4.content.ContextCompat.checkSelfPermission(Website737127.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& android.support.v4.content.ContextCompat.checkSelfPermission(Website737127.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
			} else {
				// Stored before any dialog or request, so the dialog buttons, the cancel listener
				// and onRequestPermissionsResult can all answer this same prompt.
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;
				if (ActivityCompat.shouldShowRequestPermissionRationale(Website737127.this, Manifest.permission.ACCESS_FINE_LOCATION)
						|| ActivityCompat.shouldShowRequestPermissionRationale(Website737127.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					String message = getString(R.string.location_permission_request);
					final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Website737127.this, locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
							default:
								break;
							}
						}
					};
					// Cancelling the dialog by back or by touching outside denies the prompt, just
					// like the negative button.
					new android.support.v7.app.AlertDialog.Builder(Website737127.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, listener)
							.setNegativeButton(android.R.string.cancel, listener)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								}
							})
							.create()
							.show();
				} else {
					// No rationale is needed, so permission is requested straight away.
					ActivityCompat.requestPermissions(Website737127.this, locationPermissions, 1);
				}
			}
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the estimate; for example, an estimatedSize of 1000 bytes gives a
			// quota of 2000.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}
	
	final class NavigationWebViewClient extends WebViewClient
	{
		/**
		 * Starts empty and is replayed by the about:blank branch of handleUrlOverride.
		 */
		String lastUrl="";

		/**
		 * Records the URI in lastUrl before trying, then starts an activity for action and uri. If
		 * that throws, it shows messageResId as a toast unless the id is 0. Returns whether an
		 * activity started.
		 */
		private boolean launchActionIntent(String action, Uri uri, int messageResId)
		{
			lastUrl=uri.toString();

			try {
				Intent intent=new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch(Exception e) {}

			if (messageResId!=0) {
				Toast.makeText(getApplicationContext(), messageResId, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		/**
		 * Like launchActionIntent, but the intent comes from IntentUtils.buildIntent and the
		 * failure toast is always the generic no-app message.
		 */
		private boolean launchUriIntent(Uri uri, String scheme)
		{
			lastUrl=uri.toString();

			try {
				Intent intent=IntentUtils.buildIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch(Exception e) {}

			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			return false;
		}

		/**
		 * Acts only when the failing URL equals currentUrl, so failed requests for other URLs are
		 * ignored. onPageStarted does not store about:blank in currentUrl, so Retry reloads the
		 * page that failed.
		 */
		private void handleLoadError(final WebView view, String url)
		{
			if (currentUrl!=null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder dlgBuilder=new android.support.v7.app.AlertDialog.Builder(Website737127.this);
					dlgBuilder.setTitle("No Internet connection");
					dlgBuilder.setMessage("Please check your connection and try again.");
					dlgBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl!=null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					dlgBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dlgBuilder.create().show();
				}
			}
		}

		/**
		 * Returns false to let the WebView load the URI, true when it is handled here. Checks run
		 * in this order: custom scheme, tel, sms/smsto (only when not opening externally), mailto,
		 * geo, market, vnd.youtube, the openExternally branch, the asset webkit path, about:blank,
		 * and finally plain loading.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri)
		{
			String scheme=uri.getScheme();
			String urlString=uri.toString();

			// Custom-scheme links are always consumed, with a toast when nothing opened them.
			if (UriUtils.isCustomScheme(uri)) {
				if (!IntentUtils.tryOpenUri(Website737127.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl=uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// Opens the dialer with the number taken from the URI rather than calling
				// directly.
				launchActionIntent(Intent.ACTION_DIAL, IntentFactory.createIntentUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUriIntent(IntentFactory.createIntentUri(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW, IntentFactory.createIntentUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW, IntentFactory.createIntentUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW, IntentFactory.createIntentUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW, IntentFactory.createIntentUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (openExternally) {
				// Intent-scheme URIs are left to the WebView. Any other URI is converted by
				// IntentFactory.createExternalUri and opened outside, with a toast when no
				// activity handles it.
				String applicationUri=null;
				Uri intentUri=null;
				try {

					if (UriUtils.isIntentScheme(uri)) {
						lastUrl=urlString;
						return false;
					}

					intentUri=IntentFactory.createExternalUri(uri);

					applicationUri=intentUri.toString();
					lastUrl=applicationUri;

					try {
						IntentUtils.openUrl(view.getContext(), applicationUri);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					return true;

				} catch(Exception e) {}

				// Reached only when something in the try threw other than the
				// ActivityNotFoundException caught inside. The toast names, in order of choice,
				// the intent display string, the converted URI, or the original URI. The link is
				// consumed in all three cases.
				if (UriUtils.isIntentScheme(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getIntentDisplayString(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
				} else if (intentUri!=null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
					lastUrl=applicationUri;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl=urlString;
				return true;
			}

			else if ("file:///android_asset/webkit/".equals(urlString)) {
				// The asset webkit directory URL is loaded by the WebView unchanged.
				return false;
			}

			// On 'about:blank', go back to the last remembered URL: if its scheme is one
			// handled outside the WebView, process it again, otherwise reload it.
			else if ("about:blank".equalsIgnoreCase(urlString)) {
				Uri parsedUri=Uri.parse(lastUrl);
				boolean customScheme=false;
				if (parsedUri!=null) {
					String lastScheme=parsedUri.getScheme();
					if (	UriUtils.CUSTOM_SCHEME.equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme)) {
						customScheme=true;
					}
				}
				if (customScheme) {
					// The recursion ends here, because parsedUri carries one of the listed schemes
					// and so cannot reach this about:blank branch again.
					handleUrlOverride(view, parsedUri);
				} else {
					view.loadUrl(lastUrl);
				}

				return true;
			}

			// Any other URL is remembered and loaded normally by the WebView.
			lastUrl=uri.toString();
			return false;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Null or empty URLs are consumed without loading, so Uri.parse never sees them.
			if (url==null || url.equals("")) {
				lastUrl=url;
				return true;
			}
			return handleUrlOverride(view, Uri.parse(url));
		}

		/**
		 * Newer-API variant; both overloads share handleUrlOverride.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrlOverride(view, request.getUrl());
		}

        @Override
		public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl)
		{
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			int errorCode=error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		/**
		 * Destroys and drops the WebView when its renderer dies. Returning true tells the system
		 * the app handled it, so the app process is not killed.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			if (webView!=null) {
				webView.destroy();
				webView=null;
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The blank error placeholder must not overwrite currentUrl, or refresh and Retry
			// would reload the blank page.
			if (!url.equals("about:blank")) {
				currentUrl=url;
			}
			loading=true;
			updateRefreshIcon();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading=false;
			if (refreshItem!=null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Flushes cookies to storage after every finished page.
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				// Clearing history on the blank page means back leaves the activity instead of
				// returning through the placeholder.
				view.clearHistory();
			}
		}
	}
	
	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		if (adType==-1) {
			adType=AdTypeProvider.getAdType(this);
		}
		
		setToolbarTitle(R.string.Website737127_activity_title);
		
		// The CookieSyncManager instance must be created before onResume and onPageFinished call
		// getInstance.
		CookieSyncManager.createInstance(this);
		
		webView=(WebView)findViewById(R.id.webView1);
		
		final WebSettings webSettings=webView.getSettings();

		// Both clients are attached before the first loadUrl below, so the first navigation
		// already goes through them.
		webView.setWebChromeClient(new WebChromeHandler());

		if (geolocationEnabled) {
			webSettings.setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new NavigationWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		webView.getSettings().setLightTouchEnabled(true);
		
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content and third-party cookie settings are applied only on Lollipop and later.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT>7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		
		webView.getSettings().setDisplayZoomControls(false);
		
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Hands downloads to an app that can view the URL with its MIME type, and falls back to
		// opening the plain URL when no such app exists.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch(ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
					return;
				}
			}
			
		});

		Intent thisIntent=getIntent();
		String startPage = "";
		if (thisIntent != null) {
			startPage = thisIntent.getStringExtra("com.mivorio.dev842139.app976894.NAVIGATION_PAGE");
		}
		if (startPage == null || startPage.equals("")) {
			if (savedInstanceState!=null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website737127_webview_content));
			}
		} else {
			startPage = "file:///android_asset/Website737127" + startPage;
			webView.loadUrl(startPage);
		}
		
		LinearLayout adLayout=(LinearLayout)findViewById(R.id.contentAdLayout);
		
		// A banner is attached here and again in onDelayedAdLoad.
		AdManager.attachBanner(this, adLayout, AdOptions.AdPlacement.DEFAULT);
			
	}
	
	@Override
	protected void setContentView() {
		
		setContentView(R.layout.webview_main);
		
	}
	
	@Override
	protected String getActivityTypeForAnalytics() { return "Website"; }
	
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Website737127_activity_title); }
	
	@Override
	protected boolean isParentReachable() {
		
		// Delegates to the shared static helper with the fixed key "material".
		return parentHelper.isReachable(this, "material");
		
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		
		return getResources().getStringArray(R.array.activity_000_classes);
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		
		// If a page started before the menu existed, updateRefreshIcon had no item to expand, so
		// it is called again here.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			updateRefreshIcon();
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		// Looks the ad container up again and attaches a fresh banner after a delayed ad load.
		LinearLayout adLayout=(LinearLayout)findViewById(R.id.contentAdLayout);
		
		AdManager.attachBanner(this, adLayout, AdOptions.AdPlacement.DEFAULT);
	}
	
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key first walks the WebView history and only leaves the activity when there is
	    // nothing to go back to, or the WebView is gone.
	    if(keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	int id=item.getItemId();
	    // Loads currentUrl instead of calling reload(), so after an error's blank placeholder the
	    // failed page comes back; reload() is used only when no page has started yet.
	    if (id == R.id.refresh)
	    {
	    	if (webView!=null) {
	    		if (currentUrl!=null) {
	    			webView.loadUrl(currentUrl);
	    		} else {
	    			webView.reload();
	    		}
	    	}
	    	return true;
	    }
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onStart() {
		
		super.onStart();
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();

		// Pauses the WebView through reflection, stops cookie syncing and clears resumed, so load
		// errors while paused show no dialog.
		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();

		resumed=false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Mirrors onPause: resumes the WebView, restarts cookie syncing and allows error dialogs
		// again.
		invokeWebViewMethod("onResume");
		
		CookieSyncManager.getInstance().startSync();
		
		resumed=true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Access is allowed only if every grant result is granted; an empty array, as when the
		// request is interrupted, counts as denied. Clearing the pending pair afterwards stops a
		// later result from answering the same prompt twice.
		if (requestCode==1 && pendingGeoCallback!=null && pendingGeoOrigin!=null) {
			boolean granted=true;
			if (grantResults.length>0) {
				for (int grantResult : grantResults) {
					if (grantResult!=PackageManager.PERMISSION_GRANTED) {
						granted=false;
						break;
					}
				}
			} else {
				granted=false;
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			pendingGeoCallback=null;
			pendingGeoOrigin=null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override	
	 public void onSaveInstanceState(Bundle outState) {		
		super.onSaveInstanceState(outState);
		// The saved WebView state is what onCreate restores when no start-page extra is given.
		if (webView != null)
		{
		  webView.saveState(outState);
		}
	 }	
	
}
