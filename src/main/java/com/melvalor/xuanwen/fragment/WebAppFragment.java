package com.melvalor.xuanwen.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.melvalor.appbuild.manager.WebAppManager;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.WebAppActivity;
import com.melvalor.xuanwen.entity.WebAppEntity;
import com.wgf.fragment.BaseFragment;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

/**
 * Shows the web app given by the argument "id" in a WebView; the argument "data" goes to the page
 * as the URL-encoded query parameter "data".
 */
public class WebAppFragment extends BaseFragment {

	private WebView webView = null;

	public static WebAppFragment newInstance(Bundle args) {
		WebAppFragment fragment = new WebAppFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		WebAppEntity webApp = WebAppManager.getInstance(getActivity().getApplicationContext())
				.getWebAppById(args.getString("id", ""));
		if (webApp == null) {
			ToastUtils.showShort(getActivity(), "该应用不存在");
			// Only the web app's own screen closes; a home page in MainActivity stays empty.
			if (getActivity() instanceof WebAppActivity) {
				getActivity().finish();
			}
			// With a null view the fragment shows nothing.
			return null;
		}
		String url = webApp.getUrl(getActivity());
		String data = args.getString("data");
		if (!CommonUtil.isBlank(data)) {
			// Uri.encode keeps '&', '=' and spaces in data from splitting the parameter, e.g. "a
			// b&c" becomes "a%20b%26c".
			url += "&data=" + Uri.encode(data);
		}

		webView = new WebView(getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// Without a WebChromeClient the WebView ignores the page's JavaScript alerts.
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The host's title bar (WebAppActivity or MainActivity) shows the page title.
				if (isUsable()) {
					((TextView) getActivity().findViewById(R.id.title)).setText(view.getTitle());
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// tel: links open the dialer; every other link loads in the WebView.
				if (url.startsWith("tel:")) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					// Returning true keeps the WebView from loading the tel: URL itself.
					return true;
				}
				// Returning false makes the WebView load the link instead of passing it to a
				// browser.
				return false;
			}
		});
		webView.loadUrl(url);
		return webView;
	}

	/**
	 * Goes one page back in the WebView's history; false when there is none left.
	 */
	public boolean goBack() {
		// webView stays null when the web app was not found; then this returns false.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}
}
