/*
 * Shows an HTML note passed in the fragment arguments inside a WebView, with a button that opens
 * the same content in ActivityPreviewHtml. The WebView is configured in onCreateView, and the
 * content is loaded in onActivityCreated. Links into the app's external cache directory go to
 * image, HTML, text or PDF preview screens according to their content_type query parameter. All
 * other links open in a chooser of browsable apps.
 */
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
		fragment.setArguments(args);
		return fragment;
	}

	private String cacheDir;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		// The cache path is kept so the link handler can tell local attachment files from outside
		// links.
		cacheDir = requireContext().getExternalCacheDir().getAbsolutePath();
		rootView = inflater.inflate(R.layout.fragment_email_conversation, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		hostActivity = (BaseActivity) getActivity();
		webView = (WebView) rootView.findViewById(R.id.web_view);
		rootView.findViewById(R.id.preview_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = getArguments() != null ? getArguments().getString("evernote_name") : null;
				ActivityPreviewHtml.launch(requireContext(),
						"evernote", "evernote",
						name, null,
						getArguments().getString("evernote_content"));
			}
		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("file://" + cacheDir)) {
					Uri uri = Uri.parse(url);
					String contentType = uri.getQueryParameter("content_type");
					if (contentType != null && contentType.startsWith("image/")) {
						ActivityPreviewImages.startWithUri(requireContext(), "evernote", uri);
					} else if (contentType != null && contentType.startsWith("text/html")) {
						ActivityPreviewHtml.startHtmlPreview(hostActivity, "evernote", uri);
					} else if (contentType != null && contentType.startsWith("text/plain")) {
						ActivityPreviewText.start2(hostActivity, "evernote", uri);
					} else {
						ActivityPreviewFilesPDF.show(requireActivity(), "evernote", uri);
					}
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setData(Uri.parse(url));
					startActivity(Intent.createChooser(intent, null));
				}
				// Returning true for every link means the WebView itself never navigates away from
				// the note.
				return true;
			}
		});
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setAllowFileAccess(true);
		// The note's own file pages cannot read other files or other origins, while the WebView
		// can still reach local files.
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webView.getSettings().setLoadWithOverviewMode(false);
		webView.getSettings().setUseWideViewPort(true);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		webView.loadDataWithBaseURL("file://", getArguments().getString("evernote_content"), "text/html", "UTF-8", null);
	}
}
