package com.torrofen.printhand.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.R;

public class FragmentEvernoteBrowse extends Fragment {

	private WebView webView;
	private View rootView;
	BaseActivity hostActivity;

	public static FragmentEvernoteBrowse newInstance(String name, String content) {
		FragmentEvernoteBrowse fragment = new FragmentEvernoteBrowse();
		Bundle args = new Bundle();
		args.putString("evernote_name", name);
		args.putString("evernote_content", content);
		fragment.L1(args);
		return fragment;
	}

	private String cacheDir;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		cacheDir = D1().getExternalCacheDir().getAbsolutePath();
		rootView = inflater.inflate(R.layout.fragment_email_conversation, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		hostActivity = (BaseActivity) o();
		webView = (WebView) rootView.findViewById(R.ViewIds.web_view);
		rootView.findViewById(R.ViewIds.button_print).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = t() != null ? t().getString("evernote_name") : null;
				ActivityPreviewHtml.startWithContent(D1(),
						"evernote", "evernote",
						name, null,
						t().getString("evernote_content"));
			}
		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(cacheDir)) {
					Uri uri = Uri.parse(url);
					String contentType = uri.getQueryParameter("content_type");
					if (contentType != null && contentType.startsWith("image/")) {
						ActivityPreviewImages.start(D1(), "evernote", uri);
					} else if (contentType != null && contentType.startsWith("text/html")) {
						ActivityPreviewHtml.startWithUri(hostActivity, "evernote", uri);
					} else if (contentType != null && contentType.startsWith("text/plain")) {
						ActivityPreviewText.start(hostActivity, "evernote", uri);
					} else {
						ActivityPreviewFiles.start(D1(), "evernote", uri);
					}
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setData(Uri.parse(url));
					W1(Intent.createChooser(intent, null));
				}
				return true;
			}
		});
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webView.getSettings().setLoadWithOverviewMode(false);
		webView.getSettings().setUseWideViewPort(true);

		return rootView;
	}

	@Override
	public void s0(Bundle savedInstanceState) {
		super.s0(savedInstanceState);
		webView.loadDataWithBaseURL("file://", t().getString("evernote_content"), "text/html", "UTF-8", null);
	}
}
