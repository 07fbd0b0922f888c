/*
 * Shows one mail message as an HTML page in a WebView and lets the user open its attachments or
 * print it. onCreate starts a background thread that fetches the message into the shared message
 * field, builds the page with buildConversationHtml and hands it to loadHtml, which posts it to
 * the UI thread. The page relies on cacheBaseUrl and webView, which are set in onCreateView.
 * Attachment links carry the attachment's list index in their URL; shouldOverrideUrlLoading
 * catches them, downloads that part on a second thread into the external cache and opens a preview
 * activity chosen by content type. The arguments must hold "folder", "mess_uid", "account" and
 * "type" as well as the title, sender and date that newInstance stores.
 */
package com.torrofen.printhand.ui;

import mailclient.Account;
import mailclient.AddressFormatter;
import mailclient.FetchProfile;
import mailclient.FileBody;
import mailclient.Folder;
import mailclient.Message2;
import mailclient.MessageBody;
import mailclient.MessageFlag;
import mailclient.MessagePart;

import android.content.Context;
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
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import mailclient.MessageUtils;

import com.torrofen.printhand.mail.MessagingException;
import com.torrofen.printhand.mail.store.MailStore;
import com.torrofen.printhand.mail.store.Pop3Store;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.hammermill.premium.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import logging.ErrorLogger;

public class FragmentEmailConversation extends Fragment {
	
	/**
	 * Always uses US month and AM/PM names, whatever the device locale: short month, unpadded day,
	 * four-digit year and 12-hour time.
	 */
	public static final SimpleDateFormat dateFormat = 
			new SimpleDateFormat("MMM d, yyyy h:mm a", new DateFormatSymbols(Locale.US));

	/**
	 * Holds whichever background thread (message load or attachment download) is running; each
	 * thread sets it back to null when it finishes.
	 */
	private Thread loadThread;
	private Account account;
	/**
	 * Written by the load thread in onCreate and read again by the attachment download, which
	 * re-derives the attachment list from it.
	 */
	private Message2 message;
	private WebView webView;
	private View rootView;
	private String cacheBaseUrl;
	HostActivity activity;
	
	/**
	 * Builds the whole page as one string: the header block, a row with the flag star, sender,
	 * paperclip and date, To/Cc/Bcc rows, the body, then one line per attachment. A
	 * MessagingException is logged and an empty string is returned, so an empty page is loaded;
	 * other exceptions reach the caller.
	 */
	private String buildConversationHtml(Message2 msg) {
		try {
			StringBuilder sb = new StringBuilder();
			
			sb.append("<html><head><meta name=\"viewport\" content=\"target-densitydpi=medium-dpi\"><link type=\"text/css\" rel=\"stylesheet\" href=\"file:///android_asset/styles.css\"><script type=\"text/javascript\" src=\"file:///android_asset/script.js\"></script></head><body>");
			sb.append("<div class=\"conversationHeaderDiv\" style=\"width:auto\">");
			sb.append(msg.getHeaderHtml());
			sb.append("</div>");
			sb.append("<table id=\"mp_" + msg.getId() + "\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\"><tr><td class=\"headerDiv\">");
			sb.append("<table border=\"0\" cellpadding=\"0\" width=\"100%\"><tr>");
			
			// The star image is star_on.png when the message has the FLAGGED flag, otherwise
			// star_off.png.
			sb.append("<td><img src=\"file:///android_asset/star_" + (msg.hasFlag(MessageFlag.FLAGGED) ? "on" : "off") + ".png\"></td>");
			sb.append("<td width=\"100%\" class=\"fromDiv\">&nbsp;");
			sb.append(TextUtils.htmlEncode(AddressFormatter.formatAddress(msg.getFrom())));
			sb.append("</td>");
			
			List<MessagePart> mpa = MessageUtils.getAttachments(msg);
			if (mpa.size() > 0)
			sb.append("<td><img src=\"file:///android_asset/paperclip.png\"></td>");			
			
			
			sb.append("<td nowrap=\"nowrap\">");
			Date d = msg.getDate();
			if (d != null) 
				sb.append(dateFormat.format(d));
			sb.append("</td>");
				
			sb.append("</tr></table>");
			sb.append("<table id=\"" + msg.getId() + "_hl2\" border=\"0\" cellpadding=\"0\" width=\"100%\">");
			
			String email = TextUtils.htmlEncode(AddressFormatter.formatAddress(msg.getRecipients(Message2.RecipientType.TO)));
			// Each recipient row is written only when the encoded address text is non-empty, so a
			// message with no Cc has no Cc row.
			if (email != null && email.length() > 0) {
				sb.append("<tr>");
				sb.append("<td width=\"30px\" align=\"right\">To:</td>");
				sb.append("<td>&nbsp;");
				sb.append(email);
				sb.append("</td>");
				sb.append("</tr>");
			}
			email = TextUtils.htmlEncode(AddressFormatter.formatAddresses(msg.getRecipients(Message2.RecipientType.CC)));
			if (email != null && email.length() > 0) {
				sb.append("<tr>");
				sb.append("<td width=\"30px\" align=\"right\">Cc:</td>");
				sb.append("<td>&nbsp;");
				sb.append(email);
				sb.append("</td>");
				sb.append("</tr>");
			}
			email = TextUtils.htmlEncode(AddressFormatter.formatAddresses(msg.getRecipients(Message2.RecipientType.BCC)));
			if (email != null && email.length() > 0) {
				sb.append("<tr>");
				sb.append("<td width=\"30px\" align=\"right\">Bcc:</td>");
				sb.append("<td>&nbsp;");
				sb.append(email);
				sb.append("</td>");
				sb.append("</tr>");
			}
			
			sb.append("</table>");
			sb.append("</td><tr><td class=\"bodyCell\">");

			sb.append("<div id=\"" + msg.getId() + "_msg\" class=\"bodyDiv\">");
			// The body text is appended without encoding, so it is rendered as markup.
			String body = MessageUtils.getBody(activity, msg).text;
			sb.append(body);

			Hashtable<String, String> cms = new Hashtable<String, String>();
			if (mpa.size() > 0) {
				sb.append("<hr>");
				for (int a = 0; a < mpa.size(); a++) {
					MessagePart part = mpa.get(a);
					
					String contentType = MessageUtils.decodeHeader(part.getContentType());
					String disposition = MessageUtils.decodeHeader(part.getDisposition());
					
					// The name comes from the content type's "name" parameter, then the
					// disposition's "filename" parameter; only a name found there is sanitized.
					// With neither, it becomes "noname" plus the type's extension, e.g.
					// "noname.pdf" when the extension is "pdf".
					String fileName = MessageUtils.getParameter(contentType, "name");
					if (fileName == null)
						fileName = MessageUtils.getParameter(disposition, "filename");
					
					if (fileName != null)
						fileName = MessageUtils.sanitizeFileName(fileName, message);
					
					if (fileName == null) {
						String ext = MessageUtils.getFileExtension(contentType);
						fileName = "noname" + (ext != null ? "." + ext : "");
					}
					
					String mimeType = MessageUtils.resolveMimeType(part.getMimeType(), fileName);
					
					// att_id is the part's index in MessageUtils.getAttachments, which the
					// download handler uses to pick the same part, so both lists must keep one
					// order. For example, the first attachment of a PDF type gives
					// ".../report.pdf?msg_id=...&att_id=0&content_type=application/pdf&size=...".
					Uri uri = Uri.parse(cacheBaseUrl + "/" + fileName 
							+ "?msg_id=" + msg.getId() 
							+ "&att_id=" + Integer.toString(a) 
							+ "&content_type=" + mimeType
							+ "&size=" + part.getSize());
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.setDataAndType(uri, mimeType);
					// Only link attachments that one of this app's own activities can open
					PackageManager pm = activity.getPackageManager();
					List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.GET_META_DATA);
					boolean local = false;
					for (int b = 0; b < list.size(); b++) {
						ActivityInfo ai = list.get(b).activityInfo;
						// A package-name prefix match counts activities in this app's own package
						// or packages that start with its name.
						if (ai != null && ai.packageName.startsWith(activity.getPackageName())) {
							local = true;
							break;
						}
					}
					
					sb.append("<div class=\"attachmentDiv\">");
					sb.append("<img valign=\"middle\" src=\"file:///android_asset/attachment.png\">");
					sb.append("&nbsp;&nbsp;&nbsp;");
					// The link navigates by setting location in script, which sends the URL
					// through shouldOverrideUrlLoading; unlinked attachments show only their bold
					// name.
					if (local)
						sb.append("<a onclick=\"location='" + uri + "'\">");
					
					String contentId = part.getContentId();
					// Parts with a Content-ID are mapped to the local file of their body so that
					// inline images can be pointed at it below; the body is cast to FileBody.
					if (contentId != null) {
						MessageBody body2 = part.getBody();
						if (body2 != null) {
							String path = "file://" + ((FileBody)body2).getFilePath();
							if (path != null) {
								cms.put(contentId, path);
							}
						}
					}
					
					sb.append("<b>" + TextUtils.htmlEncode(fileName) + "</b>");
					if (local) {
						sb.append("</a>");
					}
					sb.append("</div>");
				}
			}

			sb.append("</div>");
			sb.append("</td></tr></table>");
			sb.append("</body></html>");
			
			String html = sb.toString();

			// Point inline "cid:" references at the downloaded part files
			if (cms.size() > 0 && html.indexOf("cid:") > 0) {
				Enumeration<String> keys = cms.keys();
	        	while (keys.hasMoreElements()) {
	        		String key = keys.nextElement();
		 			html = html.replaceAll(Pattern.quote("cid:" + key), cms.get(key));
	        	}
			}
			
			return html;
		} catch (MessagingException e) {
			ErrorLogger.log(e);
		}
		return "";
	}

	/**
	 * Called from background threads, so the WebView load is posted to the UI thread.
	 */
	private void loadHtml(final String html) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadDataWithBaseURL("http:\\", html, "text/html", "UTF-8", null);
			}
		});
	}

	/**
	 * Stores only the strings the print button passes on; the other arguments that onCreate and
	 * the print button read must be added as well.
	 */
	public static FragmentEmailConversation newInstance(String title, String from, String date) {
		FragmentEmailConversation fragment = new FragmentEmailConversation();
		Bundle arguments = new Bundle();
		arguments.putString("title", title);
		arguments.putString("from", from);
		arguments.putString("date", date);
		
		fragment.setArguments(arguments);
		return fragment;
	}
	
	/**
	 * Returns 0 for null or non-numeric text, and logs it; a size of 0 turns off download progress
	 * updates.
	 */
	private int parseIntOrZero(String s) {
		int result = 0;
	    try {
	        result = Integer.parseInt(s);
	    } catch (NumberFormatException nfe) {
	       ErrorLogger.log(nfe);
	    }
	    return result;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Set before the container check, so it exists even when no view is created.
		cacheBaseUrl = "file://" + requireActivity().getExternalCacheDir();
		
		// With no container no view is inflated and webView stays null.
		if (container == null) {
			return null;
		}

		rootView = inflater.inflate(R.layout.fragment_email_conversation, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		activity = (HostActivity)getActivity();
		
		webView = rootView.findViewById(R.id.web_view);
		webView.setWebViewClient(new WebViewClient() {
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
		        try {
		        	if (url.startsWith(cacheBaseUrl)) {
						Uri uri = Uri.parse(url);
						// A missing or non-numeric att_id throws here and is logged by the outer
						// catch, so nothing is downloaded.
						int attachmentId = Integer.parseInt(uri.getQueryParameter("att_id"));
						String contentType = uri.getQueryParameter("content_type");
						final int size = parseIntOrZero(uri.getQueryParameter("size"));
						
						// Drops the query part, leaving the cache file URL; its path is where the
						// part is written and what the preview activity receives.
						final Uri u = Uri.parse(url.substring(0, url.indexOf("?")));

			        	activity.showProgress(getResources().getString(R.string.loading));
			        	
						loadThread = new Thread() {
					        public void run() {
					            Folder downloadFolder = null;
					        	
					    		try {
					    			MailStore store = account.getStore();
						            // Opens the folder read-only under its own handle, separate
						            // from the folder used while loading.
						            downloadFolder = store.openFolder(getArguments().getString("folder"));
						            downloadFolder.open(Folder.OpenMode.READ_ONLY);
						            
						            List<MessagePart> attachments = MessageUtils.getAttachments(message);
								    downloadFolder.fetchPart(message, attachments.get(attachmentId), null);
				    		        FileOutputStream fileOutputStream = new FileOutputStream(new File(u.getPath()));
				    		         
				    		        InputStream in = attachments.get(attachmentId).getBody().getInputStream();
				    		        byte buffer[] = new byte[1024 * 4];
				    		        int len;
				    		        int prevProgress = 0;
				    		        int count = 0;
				    		        // Copies the fetched part body to the cache file in 4 KiB
				    		        // chunks.
				    		        while ((len = in.read(buffer)) != -1) {
				    		            fileOutputStream.write(buffer, 0, len);
				    		            count += len;
				    		            if (size > 0) {
					    		            // The count is widened to long so count*100 cannot
					    		            // overflow int; e.g. 4096 bytes of a 10000-byte part
					    		            // gives 40. Updates are posted only when the whole
					    		            // percentage changes.
					    		            final int progress = (int) ((long) count * 100 / size);
					    		            if (progress != prevProgress) {
					    		            	activity.runOnUiThread(new Runnable() {
					    		            		@Override
					    		            		public void run() {
					    		            			activity.updateProgress(progress);
					    		            		}
					    		            	});
					    		            	prevProgress = progress;
					    		            }
				    		            }
				    		        }
				    		        fileOutputStream.close();
				    		        	
						    		Intent intent = new Intent("android.intent.action.VIEW");
						    		// Images go to the image preview, HTML to ActivityDetails, a
						    		// path ending in ".pdf" (any case) to the PDF proxy, and
						    		// anything else to the generic file preview.
						    		if (contentType.startsWith("image/")) {
						    			intent.setClass(activity, ActivityPreviewImages.class);
						    		} else if (contentType.startsWith("text/html")) {
						    			intent.setClass(activity, ActivityDetails.class);
						    		} else {
						    			if (u.toString().toLowerCase().endsWith(".pdf")) 
						    				intent.setClass(activity, ActivityPreviewFilesPDFProxy.class);
						    			else
						    				intent.setClass(activity, ActivityPreviewFiles.class);
						    		}
						    		intent.setDataAndType(u, contentType);
								    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
					    		    startActivity(intent);
					            } catch (Exception e) {
									ErrorLogger.log(e);
								} finally {
					            	// The folder is closed whether or not the download succeeded.
					            	if (downloadFolder != null)
				            			downloadFolder.close();
					            }
			    		        loadThread = null;
								activity.hideProgress();
					        }
					    };
					    loadThread.start();
					    
		        	} else {
			    		// Any other link is handed to the system as a browsable VIEW intent.
			    		Intent intent = new Intent("android.intent.action.VIEW");
			    		intent.addCategory("android.intent.category.BROWSABLE");
			    		intent.setData(Uri.parse(url));
			        	startActivity(intent);
		        	}
		        } catch (Exception e) {
		        	ErrorLogger.log(e);
		        }
		        return true;
		    }
		});

		View button = rootView.findViewById(R.id.button_print);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = requireActivity();
				// "type" is not set by newInstance; the current WebView contents are what get
				// rendered for printing.
				String mimeType = getArguments().getString("type");
				String title = getArguments().getString("title");
				String from = getArguments().getString("from");
				String date = getArguments().getString("date");
				ActivityPreviewWebPages.renderWebPage(context, webView, mimeType, title, from, date);
			}
		});

		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		// JavaScript is needed for the attachment links, which navigate from onclick handlers, and
		// for the bundled script.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webView.getSettings().setSupportZoom(false);
		// File access lets the page load the cached part files that replace "cid:" references.
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webView.getSettings().setLoadWithOverviewMode(false);
		webView.getSettings().setUseWideViewPort(true);

		// Placeholder shown until the load thread calls loadHtml.
		webView.loadDataWithBaseURL(null, "<html><body><b>" + getResources().getString(R.string.loading) + "</b></body></html>", "text/html", "UTF-8", null);
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (HostActivity)getActivity();
		
		Bundle arguments = getArguments();
		final String folderName = arguments.getString("folder");
		final String messageUid = arguments.getString("mess_uid");
		// The account supplies the store for both the load and any later attachment downloads.
		account = (Account)arguments.getParcelable("account");
		
		activity.showProgress(getString(R.string.loading));
		
		loadThread = new Thread() {
			public void run() {

				Folder folder = null;
				
				try {
					MailStore store = account.getStore();
					folder = store.openFolder(folderName);
					// Opened read-write, unlike the read-only download folder.
					folder.open(Folder.OpenMode.READ_WRITE);
					message = folder.getMessage(messageUid);
					FetchProfile fp = new FetchProfile();
					if (folder.isFlagsSupported()) 
						fp.add(FetchProfile.Item.FLAGS);
					// POP3 fetches the whole message body; other stores fetch a sane-size body
					// plus the MIME structure so parts can be fetched one by one.
					boolean isPop3 = store instanceof Pop3Store;
					if (isPop3) {
						fp.add(FetchProfile.Item.BODY);
					} else {
						fp.add(FetchProfile.Item.BODY_SANE);
						fp.add(FetchProfile.Item.STRUCTURE);
					}
					
					folder.fetch(new Message2[] {message}, fp, null);
					
					// For non-POP3 stores, inline parts and attachments with a Content-ID are
					// downloaded now so their files exist for the "cid:" substitution. If the
					// partial fetch left no body, the full body is fetched instead.
					if (!isPop3) {
						if (message.getBody() != null) {
							for (MessagePart inlinePart : MessageUtils.getInlineParts(message)) {
								folder.fetchPart(message, inlinePart, null);
							}
							for (MessagePart attachment : MessageUtils.getAttachments(message)) {
								if (attachment.getContentId() != null) {
									folder.fetchPart(message, attachment, null);
								}
							}
						} else {
							fp.clear();
							fp.add(FetchProfile.Item.BODY);
							folder.fetch(new Message2[] {message}, fp, null);
						}
					}
					
					loadHtml(buildConversationHtml(message));
				} catch (Exception e) {
					ErrorLogger.log(e);
					// The error page is shown only while the fragment is attached, since
					// getResources needs it; the message text of the exception follows the
					// localized error string.
					if (isAdded())
					loadHtml("<html><body><b>" +
							getResources().getString(R.string.error_loading_conversations) + " " + e.getMessage() +
							"</b></body></html>");
				} finally {
					// Progress is hidden and the folder closed on success and on failure alike.
					activity.hideProgress();
					if (folder != null) {
						folder.close();
					}
					loadThread = null;
				}

			}
		};
		loadThread.start();
	}
	
}
