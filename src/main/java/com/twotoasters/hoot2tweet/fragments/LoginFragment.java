package com.twotoasters.hoot2tweet.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.androauth.oauth.OAuth10Service;
import com.androauth.oauth.OAuth10Token;
import com.twotoasters.android.hoot.HootResult;
import com.twotoasters.hoot2tweet.HootieApplication;
import com.twotoasters.hoot2tweet.R;
import com.twotoasters.hoot2tweet.listeners.LoginListener;
import com.twotoasters.hoot2tweet.utils.TwitterHelper;

public class LoginFragment extends SherlockFragment
{
	public static final String CALLBACK = "oauth://twitter";
	public static final String APIKEY = "YOUR_API_KEY";
	public static final String APISECRET = "YOUR_API_SECRET";
	public static final String ACCESS_TOKEN = "accessToken";
	public static final String ACCESS_SECRET = "accessSecret";
	OAuth10Service service;
	boolean isOverrideUrl;
	ProgressBar webProgress;
	WebView webView;
	static final String TAG = LoginFragment.class.getSimpleName();
	TwitterHelper twitterHelper;

	/**
	 * Inflates the Login {@link Fragment} and shows the loading screen for the
	 * Twitter Login
	 */
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_login, container, false);
		getSherlockActivity().getSupportActionBar().hide();
		// grab the progress bar, web view, and instantiate the TwitterHelper for login
		webProgress = (ProgressBar) v.findViewById(R.id.progressBar_webview);
		webView = (WebView) v.findViewById(R.id.webview_twitter_login);
		twitterHelper = new TwitterHelper(getActivity());

		// Both callbacks are set before start(), because start() requests the token that triggers
		// launchWebView.
		service = HootieApplication.getInstance().getOAuthService();

		service.setoAuthCallback(new OAuth10Service.OAuth10ServiceCallback()
		{

			@Override
			public void onOAuthRequestTokenReceived()
			{
				launchWebView();
			}

			// The cast assumes the hosting activity implements LoginListener. Any other activity
			// throws ClassCastException.
			@Override
			public void onOAuthRequestTokenFailed(HootResult result)
			{
				((LoginListener) getActivity()).notOnline();
			}

			@Override
			public void onOAuthAccessTokenReceived(OAuth10Token accessToken)
			{
				twitterHelper.setAccessToken(accessToken);
				((LoginListener) getActivity()).setLoginSuccess(true);
				
			}

			@Override
			public void onOAuthAccessTokenFailed(HootResult result)
			{
				((LoginListener) getActivity()).setLoginSuccess(false);
			}
		});
		service.setApiCallback(CALLBACK);
		service.start();

		return v;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	/**
	 * Launches the {@link WebView} and loads the Authorize URL
	 */
	public void launchWebView()
	{

		// Sets up the webviewclient to catch the end url
		webView.setWebViewClient(new WebViewClient()
		{

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{

				// If it is the callback url start launching the logged in
				// timeline
				if (url.startsWith(CALLBACK))
				{

					// Hide the web view while the access token is requested
					isOverrideUrl = true;
					webView.setVisibility(View.INVISIBLE);

					// Create the AccessRequest from the URL
					if (!service.getOAuthAccessToken(url))
					{
						isOverrideUrl = false;
						CookieManager.getInstance().removeAllCookie();
						webView.loadUrl(service.getAuthorizeUrl());
					}
				} else
				{
					isOverrideUrl = false;
				}
				// The default returns false, so the web view still loads every URL, including the
				// callback.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		// Sets up an action when the webview progress changes
		webView.setWebChromeClient(new WebChromeClient()
		{

			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				// While a page is below 100 percent the bar shows and the page stays hidden. When
				// the callback is being handled, the page stays hidden even after loading.
				if (newProgress < 100)
				{
					if (!isOverrideUrl)
					{
						webProgress.setVisibility(View.VISIBLE);
						webProgress.setProgress(newProgress);

						webView.setVisibility(View.INVISIBLE);
					}
				} else
				{
					if (!isOverrideUrl)
					{
						webView.setVisibility(View.VISIBLE);
					}
					webProgress.setVisibility(View.INVISIBLE);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		webView.loadUrl(service.getAuthorizeUrl());
	}
}
