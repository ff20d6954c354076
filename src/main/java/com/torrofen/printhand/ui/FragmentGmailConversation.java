/*
 * Shows one Gmail conversation as generated HTML in a WebView. onCreate starts a background thread
 * that fetches the thread's messages, builds the page with buildHtml and appendMessage, and posts
 * it to the WebView. It retries up to three times and finishes the activity as cancelled if every
 * attempt fails. The page's attachment links point under cacheUrl, and LinkHandlerClient
 * intercepts them to start an AttachmentThread. loadThread holds whichever background thread is
 * running and is reset to null when it ends, and the OK button passes the built html to a
 * full-screen HTML preview.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.gmail.Gmail;

import app.diagnostics.AppLog;
import res.IdRes;
import res.LayoutIds;
import res.StringIds;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FragmentGmailConversation extends Fragment {

	/**
	 * Shared formatter for the message dates in headers; the fixed US locale keeps month names and
	 * AM/PM independent of the device language.
	 */
	static public final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US);

	ActivityWithProgress activity;
	
	private WebView webView;

	/**
	 * Holds the conversation load thread or the latest AttachmentThread; each sets it back to null
	 * when it finishes.
	 */
	Thread loadThread;
	
	Gmail gmail;
	String threadId;
	String cacheUrl;
	private String[] labels;
	private String title;
	private String html;
	/**
	 * Filled by the load thread; positions in this array are the message numbers used in element
	 * ids and attachment URLs.
	 */
	Gmail.Message2[] messages;

	/**
	 * Appends one message as an outer table with id "mp_<index>" holding a header row, a recipient
	 * table, a snippet div and a body div, whose ids all start with the "mes_<index>" prefix that
	 * the onclick handlers pass to the page's script. When collapsed, the outer table, recipients
	 * and body are hidden and the snippet is shown; when expanded, only the snippet is hidden.
	 */
	private void appendMessage(StringBuilder sb, int index, boolean collapsed) {
		Gmail.Message2 message = messages[index];
		sb.append("<table id=\"mp_" + index + "\" border=\"0\" " + (collapsed ? "style=\"display:none\" " : "") + "cellspacing=\"0\" cellpadding=\"0\" width=\"100%\"><tr><td class=\"headerDiv\">");

		sb.append("<table border=\"0\" cellpadding=\"0\" width=\"100%\"><tr>");
			sb.append("<td><img src=\"file:///android_asset/star_" + (message.starred ? "on" : "off") + ".png\"></td>");
			sb.append("<td width=\"100%\" class=\"fromDiv\">&nbsp;<a onclick=\"toggleHeader('mes_" + index + "')\">");
			// Sender, recipients, snippet and attachment names are HTML-encoded before they are
			// inserted.
			if (message.from != null) { sb.append(TextUtils.htmlEncode(message.from)); }
			sb.append("</a></td>");
			int attachmentsNumber = message.attachments.size();
			if (attachmentsNumber > 0) {
				sb.append("<td><img src=\"file:///android_asset/paperclip.png\"></td>");
			}
			sb.append("<td nowrap=\"nowrap\">" + DATE_FORMAT.format(message.date) + "</td>");
		sb.append("</tr></table>");

		sb.append("<table id=\"mes_" + index + "_hl2\" " + (collapsed ? "style=\"display:none\" " : "") + "border=\"0\" cellpadding=\"0\" width=\"100%\">");
			// Only the first row of each group carries its label, so three To addresses give "To:"
			// followed by two blank label cells; an empty array adds no rows.
			for (int i = 0; i < message.to.length; i++) {
				sb.append("<tr>");
				sb.append("<td width=\"30px\" align=\"right\">" + (i == 0 ? "To:" : " ") + "</td>");
				sb.append("<td>&nbsp;" + TextUtils.htmlEncode(message.to[i]) + "</td>");
				sb.append("</tr>");
			}
			for (int i = 0; i < message.cc.length; i++) {
				sb.append("<tr>");
				sb.append("<td width=\"30px\" align=\"right\">" + (i == 0 ? "Cc:" : " ") + "</td>");
				sb.append("<td>&nbsp;" + TextUtils.htmlEncode(message.cc[i]) + "</td>");
				sb.append("</tr>");
			}
			for (int i = 0; i < message.bcc.length; i++) {
				sb.append("<tr>");
				sb.append("<td width=\"30px\" align=\"right\">" + (i == 0 ? "Bcc:" : " ") + "</td>");
				sb.append("<td>&nbsp;" + TextUtils.htmlEncode(message.bcc[i]) + "</td>");
				sb.append("</tr>");
			}
		sb.append("</table>");

		sb.append("<div id=\"mes_" + index + "_snp\" class=\"snpDiv\"" + (collapsed ? "" : " style=\"display:none\"") + ">");
		if (message.snippet != null) { sb.append(TextUtils.htmlEncode(message.snippet)); }
		sb.append("</div>");

		sb.append("</td><tr><td class=\"bodyCell\">");
			sb.append("<div id=\"mes_" + index + "_msg\" " + (collapsed ? "style=\"display:none\" " : "") + "class=\"bodyDiv\">");
				sb.append(message.body);
				if (attachmentsNumber > 0) {
					sb.append("<hr>");
					for (int i = 0; i < message.attachments.size(); i++) {
						Gmail.Attachment attachment = (Gmail.Attachment) message.attachments.get(i);
						
						// Attachment URL is cacheUrl + "/<message index>-<attachment index>", so
						// the first attachment of the third message ends in "/2-0";
						// LinkHandlerClient splits it back into these two numbers.
						Uri uri = Uri.parse(cacheUrl + "/" + index + "-" + i);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(uri, attachment.mimeType);
						boolean supported = false;
						// Asks the package manager which activities accept ACTION_VIEW for this
						// URI and MIME type; only those whose package name starts with this app's
						// package count.
						List<ResolveInfo> resInfos = activity.getPackageManager().queryIntentActivities(intent, PackageManager.GET_META_DATA);
						for (int k = 0; k < resInfos.size(); k++) {
							ResolveInfo resInfo = resInfos.get(k);
							ActivityInfo info = resInfo.activityInfo;
							if(info != null && info.packageName.startsWith(activity.getPackageName())){
								// one of this app's own activities can open the attachment
								supported = true;
								break;
							}
						}
						
						sb.append("<div class=\"attachmentDiv\"><img valign=\"middle\" src=\"file:///android_asset/attachment.png\">&nbsp;&nbsp;&nbsp;");
						// Attachments without a matching activity are shown by name only, with no
						// clickable link.
						if (supported) { sb.append("<a onclick=\"location='" + uri  + "'\">"); };
						sb.append("<b>" + TextUtils.htmlEncode(String.valueOf(attachment.name)) + "</b>");
						if (supported) { sb.append("</a>"); };
						sb.append("</div>");
					}
				}
			sb.append("</div>");
		sb.append("</td></tr></table>");
	}

	/**
	 * Builds the whole page: a header with the title and labels before the first message, then
	 * every message in order. With read, read, unread, read, read, messages 0 and 1 are appended
	 * collapsed. Before message 2 comes a "_collapsed0" block reading "2 read messages" with class
	 * size2, whose link calls uncollapse with 0 and 1. Message 4 is last, so messages 3 and 4 give
	 * a "_collapsed3" block reading "1 read message". An empty messages array gives an empty body.
	 */
	private String buildHtml() {

		StringBuilder content = new StringBuilder();
		
		content.append("<html><head><link type=\"text/css\" rel=\"stylesheet\" href=\"file:///android_asset/styles.css\"><script type=\"text/javascript\" src=\"file:///android_asset/script.js\"></script></head><body>");

		int collapsedCount = 0;
		int lastIndex = messages.length - 1;

		for (int i = 0; i <= lastIndex; i++) {
			
			if (i == 0) {
				StringBuilder conversationDiv = new StringBuilder();
				conversationDiv.append("<div class=\"conversationHeaderDiv\" style=\"width:auto\">");
				conversationDiv.append(title == null ? "" : TextUtils.htmlEncode(title));
				conversationDiv.append("<br><div id=\"labels\">");
				for (String label : labels) {
					conversationDiv.append("<span class=\"labelsDiv\">" + TextUtils.htmlEncode(label) + "</span>&nbsp;");
				}
				conversationDiv.append("</div></div>");
				content.append(conversationDiv);
			}
					
			Gmail.Message2 message = messages[i];
			
			// unread and last messages are expanded, runs of read ones before them are folded into one link
			if (message.unread || i == lastIndex) {
				if (collapsedCount > 0) {
					// collapsedCount is the length of the run of read messages just before i, so
					// firstIndex is the first message of that run.
					int firstIndex = i - collapsedCount;
					String id = "_collapsed" + firstIndex;
					content.append("<div id=\"" + id + "\">");
					content.append("<a onClick=\"uncollapse('" + id + "', " + firstIndex + ", " + (i - 1) + ")\">");
					// The size class is "1", "2", or "n" for three or more.
					content.append("<div class=\"superCollapsedDiv size" + (collapsedCount == 1 ? "1" : (collapsedCount == 2 ? "2" : "n")) + "\"><div class=\"superCollapsedLabel\">");
					content.append(collapsedCount + " read message" + (collapsedCount > 1 ? "s" : ""));
					content.append("</div></div></a></div>");
				}
				appendMessage(content, i, false);
				// Reset so that the next run of read messages counts from zero.
				collapsedCount = 0;
			} else {
				collapsedCount++;
				appendMessage(content, i, true);
			}
		}

		content.append("</body></html>");
		
		return content.toString();
	}
	
	public static FragmentGmailConversation newInstance(String threadId, String title, String labelsList) {
		FragmentGmailConversation f = new FragmentGmailConversation();
		Bundle args = new Bundle();
		args.putString("title", threadId);
		args.putString("from", title);
		args.putString("date", labelsList);
		f.setArguments(args);
		return f;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Without a parent container, no view is created.
		if (container == null) {
		    return null;
		}

		View view = inflater.inflate(LayoutIds.fragment_gmail_conversation, container, false);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		activity = (ActivityWithProgress) getActivity();

		webView = (WebView) view.findViewById(IdRes.web_view);
		webView.setWebChromeClient(new WebChromeClient());
		// Every link click in the page goes to LinkHandlerClient instead of the WebView's own
		// navigation.
		webView.setWebViewClient(new LinkHandlerClient(this));
		
		view.findViewById(IdRes.ok_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = null;
				String from = null;
				String date = null;
				if (getArguments() != null) {
					title = getArguments().getString("title");
				}
				if (getArguments() != null) {
					from = getArguments().getString("from");
				}
				if (getArguments() != null) {
					date = getArguments().getString("date");
				}
				// Joins the arguments as "from, date" when both exist, otherwise uses whichever
				// one exists, or null.
				from = from != null && date != null ? from + ", " + date : from != null ? from : date != null ? date : null;

				// html is set only once the load thread has built the page, so a click before that
				// passes null.
				ActivityPreviewHtml.launch(requireContext(), "gmail", "gmail", title, from, html);
			}
		});
		
		WebSettings settings = webView.getSettings();
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		settings.setJavaScriptEnabled(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.setSupportZoom(false);
		settings.setAllowFileAccess(true);
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setLoadWithOverviewMode(false);
		settings.setUseWideViewPort(true);
		
		// Placeholder that stays until the load thread posts the built page.
		webView.loadData("<html><body><b>" + getResources().getString(StringIds.loading) + "</b></body></html>", "text/html", "UTF-8");

		return view;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		gmail = new Gmail(requireContext());
		// Set before the messages load, as the page's attachment links are built from it.
		cacheUrl = "file://" + requireContext().getExternalCacheDir();

		activity = (ActivityWithProgress) getActivity();

		Bundle arguments = getArguments();
		
		threadId = arguments.getString("thread_id");
		labels = arguments.getStringArray("labels");
		title = arguments.getString("title");
		loadThread = new Thread(){
			@Override
			public void run() {
				boolean successfull = false;
				// Up to three attempts: an auth failure re-authenticates and retries, a
				// NullPointerException from authenticate ends the attempts, and other Gmail
				// failures wait one second first.
				for (int i = 0; i < 3; i++) {
					try {
						messages = gmail.getMessages(threadId);
						// The page is built on this background thread; only loading it into the
						// WebView is posted to the UI thread.
						html = buildHtml();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								webView.loadDataWithBaseURL("file://", html, "text/html", "UTF-8", null);
							}
						});
						successfull = true;
						break;
					} catch (Gmail.GmailAuthException e) {
						AppLog.e(e);
						try {
							gmail.authenticate(activity);
						} catch (NullPointerException e1) {
							AppLog.e(e1);
							break;
						}
					} catch (Gmail.GmailException e) {
						AppLog.e(e);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e2) {
						}
					}
				}
				// When all three attempts failed, the hosting activity is closed with
				// RESULT_CANCELED.
				if (!successfull) {
					activity.setResult(Activity.RESULT_CANCELED);
					activity.finish();
				}
				loadThread = null;
			}
		};
		loadThread.start();
	}
}
