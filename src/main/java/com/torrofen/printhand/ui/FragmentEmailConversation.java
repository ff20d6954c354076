/*
 * Shows one mail message as generated HTML in a WebView. onActivityCreated starts a background
 * thread that opens the folder named in the arguments and fetches the message's flags and body
 * parts. That thread builds the page with buildMessageHtml and hands it to showHtml, which loads
 * it on the UI thread. LinkInterceptingClient and AttachmentDownloader later read the message,
 * account, activity and baseUrl fields when an attachment link is tapped. loaderThread holds
 * whichever background thread is running, and the rendered page is kept for the preview button.
 */
package com.torrofen.printhand.ui;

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
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.mail.Flag;
import com.torrofen.printhand.mail.Folder;
import com.torrofen.printhand.mail.MessagingException;
import com.torrofen.printhand.mail.store.MailStore;
import com.torrofen.printhand.mail.store.Pop3Store;

import res.IdRes;
import res.LayoutIds;
import res.StringIds;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import app.diagnostics.AppLog;

import mailcore.Body;
import mailcore.FetchProfile;
import mailcore.FileBody;
import mailcore.Message2;
import mailcore.MessagePart;

import mailutil.MessageUtils;

public class FragmentEmailConversation extends Fragment {

	ActivityWithProgress activity;
	String baseUrl;
	private View rootView;
	private WebView webView;

	mailcore.Account account;
	Message2 message;
	/**
	 * Set to the running loader or attachment download thread, and reset to null by that thread
	 * when it ends.
	 */
	Thread loaderThread;
	/**
	 * Null until a load finishes, so the preview button passes null if tapped before then.
	 */
	private String renderedHtml;

	public FragmentEmailConversation() {
	}

	/**
	 * Month and AM/PM names come from US symbols whatever the device locale. One instance is
	 * shared by all fragments.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy h:mm a", new DateFormatSymbols(Locale.US));

	/**
	 * The page is built in this order: subject, then a header row with a star for the FLAGGED
	 * flag, the sender, a paperclip when there are attachments, and the sent date. Next come To,
	 * Cc and Bcc rows, each added only when non-empty, then the body and an attachment list. A
	 * MessagingException yields an empty page string rather than a partial one.
	 */
	private String buildMessageHtml(Message2 message) {
		try {
			StringBuilder stringBuffer = new StringBuilder();
			stringBuffer.append("<html><head><link type=\"text/css\" rel=\"stylesheet\" "
					+ "href=\"file:///android_asset/styles.css\">");
			stringBuffer.append("<script type=\"text/javascript\" src=\"file:///android_asset/script.js"
					+ "\"></script></head><body>");
			stringBuffer.append("<div class=\"conversationHeaderDiv\" style=\"width:auto\">");
			// String.valueOf turns a null subject into the text "null" before encoding.
			stringBuffer.append(TextUtils.htmlEncode(String.valueOf(message.getSubject())));
			stringBuffer.append("</div>");
			stringBuffer.append("<table id=\"mp_" + message.getId() + "\" border=\"0\" cellspacing=\"0\" " +
					"cellpadding=\"0\" width=\"100%\"><tr><td class=\"headerDiv\">");

			stringBuffer.append("<table border=\"0\" cellpadding=\"0\" width=\"100%\"><tr>");

			String star = message.hasFlag(Flag.FLAGGED) ? "on" : "off";
			stringBuffer.append("<td><img src=\"file:///android_asset/star_" + star + ".png\"></td>");

			stringBuffer.append("<td width=\"100%\" class=\"fromDiv\">&nbsp;");
			stringBuffer.append(TextUtils.htmlEncode(mailcore.AddressFormat.format(message.getFrom())));
			stringBuffer.append("</td>");

			List<MessagePart> attachments = MessageUtils.getAttachments(message);
			if (attachments.size() > 0) {
				stringBuffer.append("<td><img src=\"file:///android_asset/paperclip.png\"></td>");
			}

			stringBuffer.append("<td nowrap=\"nowrap\">");
			Date date = message.getSentDate();
			if (date != null) {
				stringBuffer.append(dateFormat.format(date));
			}
			stringBuffer.append("</td>");
			stringBuffer.append("</tr></table>");

			stringBuffer.append("<table id=\"" + message.getId() + "_hl2\" border=\"0\" cellpadding=\"0\" width=\"100%\">");

			String to = TextUtils.htmlEncode(mailcore.AddressFormat.format(message.getRecipients(Message2.RecipientType.TO)));
			if (to != null && to.length() > 0) {
				stringBuffer.append("<tr>");
				stringBuffer.append("<td width=\"30px\" align=\"right\">To:</td>");
				stringBuffer.append("<td>&nbsp;");
				stringBuffer.append(to);
				stringBuffer.append("</td>");
				stringBuffer.append("</tr>");
			}

			String cc = TextUtils.htmlEncode(mailcore.AddressFormat.formatList(message
					.getRecipients(Message2.RecipientType.CC)));
			if (cc != null && cc.length() > 0) {
				stringBuffer.append("<tr>");
				stringBuffer.append("<td width=\"30px\" align=\"right\">Cc:</td>");
				stringBuffer.append("<td>&nbsp;");
				stringBuffer.append(cc);
				stringBuffer.append("</td>");
				stringBuffer.append("</tr>");
			}

			String bcc = TextUtils.htmlEncode(mailcore.AddressFormat.formatList(message
					.getRecipients(Message2.RecipientType.BCC)));
			if (bcc != null && bcc.length() > 0) {
				stringBuffer.append("<tr>");
				stringBuffer.append("<td width=\"30px\" align=\"right\">Bcc:</td>");
				stringBuffer.append("<td>&nbsp;");
				stringBuffer.append(bcc);
				stringBuffer.append("</td>");
				stringBuffer.append("</tr>");
			}

			stringBuffer.append("</table>");
			stringBuffer.append("</td><tr><td class=\"bodyCell\">");

			stringBuffer.append("<div id=\"" + message.getId() + "_msg\" class=\"bodyDiv\">");
			// Unlike the header fields, the extracted body text is appended without HTML encoding.
			String htmlBody = MessageUtils.extractBody(activity, message).text;
			stringBuffer.append(htmlBody);

			Hashtable<String, String> cidInlinedImagesFilesMap = new Hashtable<String, String>();

			if (attachments.size() > 0) {
				stringBuffer.append("<hr>");

				for (int i = 0; i < attachments.size(); i++) {
					MessagePart part = attachments.get(i);
					String contentTypeHeader = MessageUtils.parseHeader(part.getContentType());
					String dispositionHeader = MessageUtils.parseHeader(part.getDisposition());
					// The name comes from the content type's name parameter, else the
					// disposition's filename, then it is sanitized. If both are absent, a fallback
					// name is used instead: with an extension "pdf" it is "noname.pdf", and with
					// none it is just "noname".
					String rfc822filename = MessageUtils.getHeaderParameter(contentTypeHeader, "name");
					if (rfc822filename == null) {
						rfc822filename = MessageUtils.getHeaderParameter(dispositionHeader, "filename");
					}
					if (rfc822filename != null) {
						rfc822filename = MessageUtils.sanitizeFileName(rfc822filename, this.message);
					}
					if (rfc822filename == null) {
						String ext = MessageUtils.extensionFor(contentTypeHeader);
						rfc822filename = "noname" + (ext != null ? "." + ext : "");
					}
					String contentType = MessageUtils.resolveContentType(part.getMimeType(), rfc822filename);
					// For "report.pdf", message id 7 and index 2, the link is baseUrl +
					// "/report.pdf?msg_id=7&att_id=2&content_type=…&size=…".
					// LinkInterceptingClient reads att_id, content_type and size back from it and
					// strips the query to get the save path.
					Uri uri = Uri.parse(baseUrl + "/" + rfc822filename + "?msg_id=" + message.getId() + "&att_id=" + Integer.toString(i)
							+ "&content_type=" + contentType + "&size=" + part.getSize());
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, contentType);
					List<ResolveInfo> resolveInfoList = activity.getPackageManager()
							.queryIntentActivities(intent, PackageManager.GET_META_DATA);
					// The name becomes a link only when some activity whose package name starts
					// with this app's package can view the URI with that type. Otherwise it is
					// shown as plain bold text.
					boolean internalActivitySuitable = false;
					for (ResolveInfo resolveInfo : resolveInfoList) {
						ActivityInfo activityInfo = resolveInfo.activityInfo;
						if (activityInfo != null && activityInfo.packageName.startsWith(activity.getPackageName())) {
							internalActivitySuitable = true;
							break;
						}
					}
					stringBuffer.append("<div class=\"attachmentDiv\">");
					stringBuffer.append("<img valign=\"middle\" src=\"file:///android_asset/attachment.png\">");
					stringBuffer.append("&nbsp;&nbsp;&nbsp;");

					if (internalActivitySuitable) {
						stringBuffer.append("<a href=\"" + TextUtils.htmlEncode(uri.toString()) + "\">");
					}

					String cidId = part.getContentId();
					if (cidId != null) {
						// The stored body is read as a FileBody, and its file path forms the URL
						// that replaces the cid reference.
						Body b = part.getBody();
						if (b != null) {
							String fileUrl = "file://" + ((FileBody) b).getFilePath();
							if (fileUrl != null) {
								cidInlinedImagesFilesMap.put(cidId, fileUrl);
							}
						}
					}
					stringBuffer.append("<b>" + TextUtils.htmlEncode(rfc822filename) + "</b>");
					if (internalActivitySuitable) {
						stringBuffer.append("</a>");
					}
					stringBuffer.append("</div>");
				}
			}

			stringBuffer.append("</div>");
			stringBuffer.append("</td></tr></table>");
			stringBuffer.append("</body></html>");

			String cidHtml = stringBuffer.toString();
			// point inline "cid:" references at the locally stored attachment files
			if (cidInlinedImagesFilesMap.size() > 0) {
				// The rewrite runs only when "cid:" is found after the first character. Each key's
				// literal "cid:<id>", quoted so regex characters are taken as text, is replaced
				// everywhere by its file URL.
				int idx = cidHtml.indexOf("cid:");
				if (idx > 0) {
					Enumeration<String> e = cidInlinedImagesFilesMap.keys();
					while (e.hasMoreElements()) {
						String cidImageFilePair = e.nextElement();
						cidHtml =
								cidHtml.replaceAll(
										Pattern.quote("cid:" + cidImageFilePair),
										cidInlinedImagesFilesMap.get(cidImageFilePair)
								);

					}

				}
			}
			return cidHtml;
		} catch (MessagingException e) {
			AppLog.error(e);
			return "";
		}
	}

	private void showHtml(final String html) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadDataWithBaseURL("file://", html, "text/html", "UTF-8", null);
			}
		});
	}

	/**
	 * Only title, from and date are stored here, for the preview button. The folder, mess_uid and
	 * account that onActivityCreated reads must be added to the arguments by the caller.
	 */
	public static FragmentEmailConversation newInstance(String title, String from, String date) {
		FragmentEmailConversation f = new FragmentEmailConversation();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("from", from);
		args.putString("date", date);
		f.setArguments(args);
		return f;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so
	 * both give 0.
	 */
	int parseSafeInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			AppLog.error(e);
			return 0;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// This is set before the container check, so baseUrl exists even when no view is returned.
		baseUrl = "file://" + requireActivity().getExternalCacheDir();

		if (container == null) {
			return null;
		}

		rootView = inflater.inflate(LayoutIds.CONVERSATION_FRAGMENT, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		activity = (ActivityWithProgress) getActivity();

		webView = rootView.findViewById(IdRes.WEB_VIEW);

		webView.setWebViewClient(new LinkInterceptingClient(this));

		rootView.findViewById(IdRes.PREVIEW_BUTTON).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String title = getArguments() != null ? getArguments().getString("title") : null;
				String from = getArguments() != null ? getArguments().getString("from") : null;
				String date = getArguments() != null ? getArguments().getString("date") : null;
				String description = null;
				// With from "A" and date "B" the description is "A, B". If only one is present it
				// is used alone, and if neither is present the description stays null.
				if(from != null && date != null) {
					description = from + ", " + date;
				}else if(from != null) {
					description = from;
				}else if(date != null){
					description = date;
				}
				ActivityPreviewHtml.launch(requireActivity(), "emails", "emails", title, description, renderedHtml);
			}

		});

		webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setUseWideViewPort(true);

		// This placeholder shows until the loader thread replaces it with the message or an error.
		webView.loadData("<html><body><b>" + getResources().getString(StringIds.LOADING) + "</b></body></html>",
                "text/html", "UTF-8");

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (ActivityWithProgress) getActivity();

		Bundle args = getArguments();
		final String folderName = args.getString("folder");
		final String mess_uid = args.getString("mess_uid");
		account = (mailcore.Account) args.getParcelable("account");

		// The random id ties this showProgress to the hideProgress in the loader's finally block.
		final String progressId = UUID.randomUUID().toString();
		activity.showProgress(progressId, getString(StringIds.PROGRESS_LOADING));

		loaderThread = new Thread() {

			public void run() {

				Folder folder = null;
				try {
					MailStore store = account.getStore();
					folder = store.getFolder(folderName);

					folder.open(Folder.Mode.READ_WRITE);

					String messageUid = mess_uid;

					message = folder.getMessage(messageUid);

					FetchProfile fp = new FetchProfile();
					if (folder.supportsFlags()) {
						fp.add(FetchProfile.Item.FLAGS);
					}
					// POP3 fetches the whole body in one step. Other stores fetch a sane body plus
					// the structure, then fetch parts one by one below.
					boolean isPop3 = store instanceof Pop3Store;
                    if (isPop3) {
						fp.add(FetchProfile.Item.BODY);
					} else {
						fp.add(FetchProfile.Item.BODY_SANE);
						fp.add(FetchProfile.Item.STRUCTURE);
					}
					folder.fetch(new Message2[] { message }, fp, null);

					// Inline parts, and attachments that carry a Content-ID, are fetched so their
					// bodies are stored and buildMessageHtml can point cid: references at them. If
					// no body came back, the whole body is fetched again.
					if (!isPop3) {
						// fetching inline images as attachments
						if (message.getBody() != null) {
							for (MessagePart part : MessageUtils.getInlineParts(message)) {
								folder.fetchPart(message, part, null);
							}
                            for (MessagePart part : MessageUtils.getAttachments(message)) {
								if (part.getContentId() != null) {
                                    folder.fetchPart(message, part, null);
								}
							}
						} else {
							fp.clear();
							fp.add(FetchProfile.Item.BODY);
							folder.fetch(new Message2[] { message }, fp, null);
						}
					}

					// The message field set above is what AttachmentDownloader reads later. The
					// links in this page exist only once it is shown, so a download always follows
					// a finished load.
					renderedHtml = buildMessageHtml(message);
					showHtml(renderedHtml);

				} catch (final Exception e) {
					AppLog.error(e);
					// getResources needs the fragment to be attached, so the error page is shown
					// only while it is attached.
					if (isAdded()) {
						showHtml("<html><body><b>" + getResources().getString(StringIds.ERROR) + " "
								+ e.getMessage() + "</b></body></html>");
					}
				} finally {
					// Runs whether or not loading succeeded: it hides the progress, closes the
					// folder and frees loaderThread.
					activity.hideProgress(progressId);
					if (folder != null) {
						folder.close();
					}
					loaderThread = null;
				}
			}
		};
		loaderThread.start();
	}

}
