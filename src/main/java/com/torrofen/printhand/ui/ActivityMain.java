/*
 * Builds the main screen as a list of print sources and sends each chosen item on to a preview
 * screen. refreshMenu() asks PrintCapabilities which sources are on, and addItem() merges each one
 * with its stored row in the printhand_menu table, which holds the order and the enabled flag.
 * Each item view is tagged with its source id. onMenuItemClick() uses that tag to start the
 * source's picker through an ActivityResultLauncher. Each handle* callback passes the result to a
 * preview activity, directly or through openPickedFile(), which chooses by MIME type. onCreate()
 * also sets up window insets, an optional terms dialog and the registration text, and onResume()
 * updates the offline banner.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.graphics.Insets;
import androidx.core.text.HtmlCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewKt;
import androidx.core.view.WindowInsetsCompat;

import app.analytics.AnalyticsLogger;

import com.torrofen.printhand.App;
import com.torrofen.printhand.BoxPickerActivity;
import com.torrofen.printhand.CalendarPickerActivity;
import com.torrofen.printhand.CallLogPickerActivity;
import com.torrofen.printhand.ClipboardPickerActivity;
import com.torrofen.printhand.ContactsPickerActivity;
import com.torrofen.printhand.DropboxPickerActivity;
import com.torrofen.printhand.EmailPickerActivity;
import com.torrofen.printhand.FacebookPickerActivity;
import com.torrofen.printhand.GalleryPickerActivity;
import com.torrofen.printhand.GmailPickerActivity;
import com.torrofen.printhand.GoogleDrivePickerActivity;
import com.torrofen.printhand.MessagesPickerActivity;
import com.torrofen.printhand.OneDrivePickerActivity;
import com.torrofen.printhand.PrintCapabilities;
import com.torrofen.printhand.PurchaseActivity;
import com.torrofen.printhand.ScanActivity;
import com.torrofen.printhand.WebSitePickerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import com.hammermill.premium.R;

import app.ui.DisplayUtils;
import app.ui.MenuDbHelper;
import app.ui.NetworkUtils;

import widget.MenuItemView;

public class ActivityMain extends BaseActivity {

	/**
	 * Other code can set this flag to ask for the menu to be rebuilt; onResume() rebuilds it once
	 * and then resets the flag.
	 */
	public static boolean reloadMenu = false;

	private MenuDbHelper dbHelper;
	/**
	 * The list is filled by addItem() and then ordered by Collections.sort using the item views'
	 * own natural ordering. The only ordering data given to them here is the position passed to
	 * the MenuItemView constructor.
	 */
	private ArrayList menuViews;
	/**
	 * The database is open only during refreshMenu(), so addItem() must be called only from there.
	 */
	private SQLiteDatabase inst;
	private SharedPreferences prefs;

	/**
	 * When this is false, each item gets weight 1 so that the items share the menu container
	 * equally.
	 */
	private boolean useTablet;

	/** Adds a menu item view, inserting a new enabled row for it if the menu table has none. */
	private void addItem(String name, int position) {
		// With a null column list, index 1 is read as the position and index 2 as the enabled
		// flag, so the table's column order must stay id, position, enabled.
		Cursor cursor = inst.query("printhand_menu", null, "id=?", new String[] { name }, null, null, null, null);
		boolean enabled = true;
		if (cursor.moveToFirst()) {
			enabled = cursor.getInt(2) == 1;
			if (enabled) {
				// A stored position overrides the passed one, which keeps the order the user
				// saved. A disabled row creates no view at all.
				position = cursor.getInt(1);
			}
		} else {
			// For a new source, rows at or after the target slot move down by one first. Example:
			// rows at 0, 1, 2 and a new item at 1 leave the old rows at 0, 2, 3 and put the new
			// row at 1.
			inst.execSQL("UPDATE printhand_menu SET position = position + 1 WHERE position >= " + position + ";");
			ContentValues values = new ContentValues();
			values.put("id", name);
			values.put("position", position);
			values.put("enabled", true);
			inst.insert("printhand_menu", null, values);

		}
		if (enabled) {
			View rl = null;
			// Each name passed in must have both an icon and a label entry in NetworkUtils.
			int icon = NetworkUtils.sourceIcons.get(name);
			int title = NetworkUtils.sourceLabels.get(name);
			rl = new MenuItemView(this, icon,getString(title), null, position);
			rl.setTag(name);
			if (!useTablet) {
				rl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			}
			menuViews.add(rl);
			// Left and right padding take the larger of the system-bar and cutout insets, while
			// top and bottom keep their current values. Example: a bar inset of 0 and a cutout of
			// 80 on the left give 80 px of left padding.
			ViewCompat.setOnApplyWindowInsetsListener(rl, (view, windowInsets) -> {
				Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
				Insets cutoutInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
				int allLeftInset = Math.max(insets.left, cutoutInsets.left);
				int allRightInset = Math.max(insets.right, cutoutInsets.right);

				int top = view.getPaddingTop();
				int bottom = view.getPaddingBottom();

				ViewKt.updatePadding(view, allLeftInset, top, allRightInset, bottom);
				return windowInsets;
			});
		}
		cursor.close();
	}

	private void refreshMenu(){
		menuViews = new ArrayList();
		inst = dbHelper.getWritableDatabase();
		PrintCapabilities printHand = ((App)getApplicationContext()).getPrintHand();
		// The counter starts at -1 and goes up only for enabled capabilities, so the first enabled
		// source gets 0 and the positions have no gaps. Example: with scan off, files gets 0. The
		// order of these checks sets the default order of rows inserted for new sources.
		int i = -1;
		if (printHand.isScanEnabled()) {
			i++;
			addItem("scan", i);
		}
		if (printHand.isFilesEnabled()) {
			i++;
			addItem("files", i);
		}
		if (printHand.isImagesEnabled()) {
			i++;
			addItem("gallery", i);
		}
		if (printHand.isWebEnabled()) {
			i++;
			addItem("web_pages", i);
		}
		if (printHand.isDriveEnabled()) {
			i++;
			addItem("google_docs", i);
		}
		if (printHand.isMessagesEnabled()) {
			i++;
			addItem("messages", i);
		}
		if (printHand.isGmailEnabled()) {
			i++;
			addItem("gmail", i);
		}
		if (printHand.isMailEnabled()) {
			i++;
			addItem("emails", i);
		}
		if (printHand.isContactsEnabled()) {
			i++;
			addItem("contacts", i);
		}
		if (printHand.isCalendarEnabled()) {
			i++;
			addItem("calendar", i);
		}
		if (printHand.isCallLogEnabled()) {
			i++;
			addItem("call_log", i);
		}
		if (printHand.isFacebookEnabled()) {
			i++;
			addItem("facebook", i);
		}
		if (printHand.isBoxEnabled()) {
			i++;
			addItem("box", i);
		}
		if (printHand.isDropboxEnabled()) {
			i++;
			addItem("dropbox", i);
		}
		if (printHand.isOneDriveEnabled()) {
			i++;
			addItem("skydrive", i);
		}
		if (printHand.isClipboardEnabled()) {
			i++;
			addItem("clipboard", i);
		}
		// The database is closed before sorting because nothing after this point reads it.
		if (inst != null) {
			inst.close();
		}
		Collections.sort(menuViews);

		ViewGroup l = findViewById(R.id.menu);
		// Old views are removed first, so a rebuild after a configuration change or a reloadMenu
		// request does not add the items twice.
		l.removeAllViews();
		for (View view : (ArrayList<View>)(menuViews)) {
			view.setOnClickListener(menuClickListener);
			l.addView(view);
		}
	}

	private boolean areTermsNotConfirmed() {
		return prefs.getBoolean("terms_not_confirmed", true);
	}

	/**
	 * The method returns Unit so it can serve as the Kotlin Function1 held in
	 * connectivityObserver. Any exception is recorded rather than thrown, so a failed view lookup
	 * cannot crash onResume().
	 */
	private Unit updateTitleState(Boolean online) {
		try {
			findViewById(R.id.text_not_online).setVisibility(online ? View.GONE : View.VISIBLE);
			getHelper().setSubtitle(online ? "" : getString(R.string.no_connection));
		} catch (Exception e) {
			AnalyticsLogger.recordException(e);
		}
		return Unit.INSTANCE;
	}

	private final Function1<Boolean,Unit> connectivityObserver = this::updateTitleState;

	/** Picks a document and opens its preview. */
	private final ActivityResultLauncher<Void> filesLauncher = registerForActivityResult(
		new App.OpenDocumentContract(),
		this::handleFileUri
	);

	/**
	 * The launcher is left untyped because the two contracts return different things: from
	 * TIRAMISU (API 33) on, a list of URIs, and before that, ClipData. Each lambda casts to the
	 * type its contract returns.
	 */
	private final ActivityResultLauncher galleryLauncher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
		? registerForActivityResult(
		new App.DriverPickContract(),
		imageUriRaw -> handleGalleryList((List<Uri>) imageUriRaw))
		: registerForActivityResult(
		new GalleryPickerActivity.PickImagesContract(),
		imageUriRaw -> handleGalleryClip((ClipData) imageUriRaw)
	);

	private final ActivityResultLauncher<Void> contactsLauncher = registerForActivityResult(
		new ContactsPickerActivity.PickContactContract(),
		this::handleContactUri
	);

	private final ActivityResultLauncher<Void> messagesLauncher = registerForActivityResult(
		new MessagesPickerActivity.PickerContract(),
		this::handleMessageUri
	);

	private final ActivityResultLauncher<Void> callLogLauncher = registerForActivityResult(
		new CallLogPickerActivity.CallLogPickerContract(),
		this::handleCallLogUri
	);

	private final ActivityResultLauncher<Void> calendarLauncher = registerForActivityResult(
		new CalendarPickerActivity.CalendarPickerContract(),
		this::handleCalendarUri
	);

	private final ActivityResultLauncher<Void> webPagesLauncher = registerForActivityResult(
		new WebSitePickerActivity.WebSitePickerContract(),
		this::handleWebSiteResult
	);

	private final ActivityResultLauncher<Void> googleDocsLauncher = registerForActivityResult(
		new GoogleDrivePickerActivity.GoogleDrivePickerContract(),
		this::handleGoogleDocsResult
	);

	private final ActivityResultLauncher<Void> boxLauncher = registerForActivityResult(
		new BoxPickerActivity.PickerContract(),
		this::handleBoxResult
	);

	private final ActivityResultLauncher<Void> skyDriveLauncher = registerForActivityResult(
		new OneDrivePickerActivity.PickerContract(),
		this::handleSkyDriveResult
	);

	private final ActivityResultLauncher<Void> dropboxLauncher = registerForActivityResult(
		new DropboxPickerActivity.PickerContract(),
		this::handleDropboxResult
	);

	private final ActivityResultLauncher<Void> facebookLauncher = registerForActivityResult(
		new FacebookPickerActivity.PickerContract(),
		this::handleFacebookResult
	);

	private final ActivityResultLauncher<Void> clipboardLauncher = registerForActivityResult(
		new ClipboardPickerActivity.ClipboardContract(),
		this::handleClipboardResult
	);

	private final ActivityResultLauncher<Void> gmailLauncher = registerForActivityResult(
		new GmailPickerActivity.GmailPickerContract(),
		this::handleGmailResult
	);

	private final ActivityResultLauncher<Void> emailLauncher = registerForActivityResult(
		new EmailPickerActivity.SelectEmailContract(),
		this::handleEmailResult
	);

	/**
	 * A null URI, as on cancel, and a URI whose content resolver reports no MIME type both open
	 * nothing.
	 */
	private void handleFileUri(Uri fileUri) {
		if (fileUri != null) {
			String mimeType = getContentResolver().getType(fileUri);
			if (mimeType != null) {
				openPickedFile("files", fileUri, mimeType);
			}
		}
	}

	private void handleBoxResult(BoxPickerActivity.PickerContract.PickerResult result) {
		if (result != null) {
			openPickedFile("box", result.getUri(), result.getMimeType());
		}
	}

	private void handleSkyDriveResult(OneDrivePickerActivity.PickerContract.PickResult result) {
		if (result != null) {
			openPickedFile("skydrive", result.getUri(), result.getMimeType());
		}
	}

	private void handleDropboxResult(DropboxPickerActivity.PickerContract.PickResult result) {
		if (result != null) {
			openPickedFile("dropbox", result.getUri(), result.getMimeType());
		}
	}

	private void handleFacebookResult(ArrayList<Uri> imageUris) {
		if (imageUris != null) {
			ActivityPreviewImages.startWithUriList(this, "facebook", imageUris);
		}
	}

	private void handleClipboardResult(ClipboardPickerActivity.ClipboardContract.ClipboardResult result) {
		if (result != null) {
			openPickedFile("clipboard", result.getUri(), result.getMimeType());
		}
	}

	private void handleGmailResult(GmailPickerActivity.GmailPickerContract.ResultData result) {
		if (result != null) {
			String resultMime = result.getMimeType();
			// The custom MIME value marks a selection of Gmail messages, which gets its own
			// preview. Any other type is treated as an ordinary file.
			if (resultMime.equals("printhand/gmail_messages")) {
				ActivityPreviewGmail.launch(this, "gmail", result.getUri());
			} else {
				openPickedFile("gmail", result.getUri(), result.getMimeType());
			}
		}
	}

	private void handleEmailResult(EmailPickerActivity.SelectEmailContract.Result result) {
		if (result != null) {
			String resultMime = result.getMimeType();
			// The same split as for Gmail: the custom email-messages MIME type opens the email
			// preview, and anything else goes through openPickedFile().
			if (resultMime.equals("printhand/email_messages")) {
				ActivityPreviewEmail.start(this, "emails", result.getUri());
			} else {
				openPickedFile("emails", result.getUri(), result.getMimeType());
			}
		}
	}

	/** Dispatches main-menu item clicks by the item's tag. */
	private final View.OnClickListener menuClickListener = v -> onMenuItemClick(v);

	/**
	 * The tags come from addItem(), so an unknown or missing tag does nothing. Scan starts its
	 * activity directly instead of waiting on a launcher result.
	 */
	private void onMenuItemClick(View v) {
		String id = (String) v.getTag();
		if (id == null) return;
		switch (id) {
			case "files":      filesLauncher.launch(null); break;
			case "gallery":    galleryLauncher.launch(null); break;
			case "contacts":   contactsLauncher.launch(null); break;
			case "messages":   messagesLauncher.launch(null); break;
			case "call_log":   callLogLauncher.launch(null); break;
			case "calendar":   calendarLauncher.launch(null); break;
			case "web_pages":  webPagesLauncher.launch(null); break;
			case "google_docs":googleDocsLauncher.launch(null); break;
			case "box":        boxLauncher.launch(null); break;
			case "skydrive":   skyDriveLauncher.launch(null); break;
			case "dropbox":    dropboxLauncher.launch(null); break;
			case "facebook":   facebookLauncher.launch(null); break;
			case "clipboard":  clipboardLauncher.launch(null); break;
			case "gmail":      gmailLauncher.launch(null); break;
			case "emails":     emailLauncher.launch(null); break;
			case "scan":       ScanActivity.launch(this); break;
		}
	}

	private void handleGalleryList(List<Uri> uris) {
		if (uris != null) {
			ActivityPreviewImages.startWithUriList(this, "gallery", uris);
		}
	}

	private void handleGalleryClip(ClipData clipData) {
		if (clipData != null) {
			ActivityPreviewImages.startWithClipData(this, "gallery", clipData);
		}
	}

	private void handleContactUri(Uri uri) {
		if (uri != null) {
			ActivityPreviewContacts.start(this, "contacts", uri);
		}
	}

	private void handleMessageUri(Uri uri) {
		if (uri != null) {
			ActivityPreviewMessages.start(this, "messages", uri);
		}
	}

	private void handleCallLogUri(Uri uri) {
		if (uri != null) {
			ActivityPreviewCallLog.start(this, "call_log", uri);
		}
	}

	private void handleCalendarUri(Uri uri) {
		if (uri != null) {
			ActivityPreviewCalendar.start(this, "calendar", uri);
		}
	}

	private void handleWebSiteResult(WebSitePickerActivity.WebSitePickerContract.WebSitePickerResult result) {
		if (result != null) {
			ActivityPreviewHtml.launchWithTitle(this, "web_pages", result.getUrl(), result.getUri());
		}
	}

	private void handleGoogleDocsResult(GoogleDrivePickerActivity.GoogleDrivePickerContract.GoogleDrivePickerResult result) {
		if (result != null) {
			openPickedFile("google_docs", result.getUri(), result.getMimeType());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The menu is rebuilt after the helper refreshes so that every item view is recreated
		// under the new configuration. useTablet itself is not recomputed here.
		helper.refresh();
		refreshMenu();
	}

	private void openPurchase(View v) {
		PurchaseActivity.startFrom(this, "main");
	}

	/**
	 * AlertDialog runs the button listener before it dismisses, so the preference is already false
	 * by the time onTermsDismissed checks it.
	 */
	private void onTermsAccepted(DialogInterface dialog, int which) {
		prefs.edit().putBoolean("terms_not_confirmed", false).apply();
	}

	/**
	 * The dialog is not cancelable, so only its two buttons can dismiss it: OK keeps the activity
	 * open and Cancel finishes it.
	 */
	private void onTermsDismissed(DialogInterface dialog) {
		if (areTermsNotConfirmed()) {
			finish();
		}
	}

	/**
	 * The checks run in order and the first match wins, so a type that counts as both image and
	 * printable opens the image preview. A type that matches none of them opens nothing.
	 */
	private void openPickedFile(String source, Uri result, String mimeType) {
		if (PrintCapabilities.isImageMime(mimeType)) {
			ActivityPreviewImages.startWithUri(this, source, result);
		} else if (PrintCapabilities.isPlainTextMime(mimeType)) {
			ActivityPreviewText.start(this, source, result);
		} else if (PrintCapabilities.isHtmlMime(mimeType)) {
			ActivityPreviewHtml.launch(this, source, result);
		} else if (PrintCapabilities.isPrintableMime(mimeType)) {
			ActivityPreviewFiles.launch(this, source, result);
		}
	}

	private void setLinkText(TextView textView, int urlId, int nameId) {
		// %1s and %2s are width flags, not argument indexes, so the URL and the name fill the
		// placeholders in the order they are given.
		String url = "<a href=\"%1s\">%2s</a>";
		textView.setText(
			HtmlCompat.fromHtml(
				String.format(url, getString(urlId), getString(nameId)
			), 0
		));
		// LinkMovementMethod makes the anchor clickable; without it, the link would show but not
		// respond.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// Prefs must be loaded before areTermsNotConfirmed() runs later in this method.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		getHelper().setTitle("", false);
		getHelper().setupActions();
		getHelper().setupMenu();

		// The blur view's height follows the top edge of the IME inset on every insets pass.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.background_blur), (view, windowInsets) -> {
			Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
			ViewKt.updateLayoutParams(view, viewGroup -> {
				((ViewGroup.LayoutParams)viewGroup).height = imeInsets.top;
				return Unit.INSTANCE;
			});
			return windowInsets;
		});

		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.menu_holder), (view, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			Insets cutoutInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
			int allLeftInset = Math.max(insets.left, cutoutInsets.left);
			int allRightInset = Math.max(insets.right, cutoutInsets.right);

			int top = view.getPaddingTop();
			int bottom = view.getPaddingBottom();

			ViewKt.updatePadding(view, allLeftInset, top, allRightInset, bottom);
			return windowInsets;
		});

		// The footer's bottom padding is replaced, not added to, by the system-bar bottom inset,
		// so repeated insets passes do not make it grow.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.footer), (view, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			int left = view.getPaddingLeft();
			int top = view.getPaddingTop();
			int right = view.getPaddingRight();

			int newBottom = insets.bottom;
			ViewKt.updatePadding(view, left, top, right, newBottom);
			return windowInsets;
		});

		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.text_not_online), new InsetsMarginListener(this));

		// useTablet and dbHelper must be set before refreshMenu(), because addItem() reads both of
		// them.
		useTablet = DisplayUtils.isLargeScreen(this);

		dbHelper = new MenuDbHelper(this);
		refreshMenu();

		findViewById(R.id.button_purchase).setOnClickListener(this::openPurchase);

		TextView textState = findViewById(R.id.text_registration_info);
		if (textState != null) {
			if (((App) (getApplication())).getPrintHand().isOptionOff3()) {
				textState.setText(getString(R.string.exp_mode, getString(R.string.version_exp)));
				// The text is passed through NetworkUtils.highlightSpans with the "[b]" marker and
				// a bold span, and it is set as SPANNABLE so the spans stay attached.
				textState.setText(NetworkUtils.highlightSpans(textState.getText(), "[b]", new StyleSpan(Typeface.BOLD)), TextView.BufferType.SPANNABLE);
			} else {
				textState.setVisibility(View.GONE);
			}
		}

		if (((App) (getApplication())).getPrintHand().isOptionOff() && areTermsNotConfirmed()) {

			View view = View.inflate(this, R.layout.view_terms_confirm, null);
			setLinkText(view.findViewById(R.id.text_privacy), R.string.legal_privacy_url, R.string.legal_privacy_name);
			setLinkText(view.findViewById(R.id.text_terms), R.string.legal_tou_url, R.string.legal_tou_name);

			// When this option is off, both the policy link and its label are hidden, so the
			// dialog shows only privacy and terms.
			if (((App) (getApplication())).getPrintHand().isOptionOff2()) {
				setLinkText(view.findViewById(R.id.text_policy), R.string.legal_policy_url, R.string.legal_policy_name);
			} else {
				view.findViewById(R.id.text_policy).setVisibility(View.GONE);
				view.findViewById(R.id.label_policy).setVisibility(View.GONE);
			}

			AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setView(view)
				.setNegativeButton(R.string.normal_cancel, null)
				.setPositiveButton(R.string.normal_ok, this::onTermsAccepted)
				.setCancelable(false)
				.create();

			alertDialog.setOnDismissListener(this::onTermsDismissed);
			alertDialog.show();
		}
		((App) (getApplication())).getDriverRegistry().attach(this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		helper.refresh();
		// The connection state is read on each resume (the premium listener reports the premium
		// flag, not the connection).
		connectivityObserver.invoke(NetworkUtils.isNetworkConnected(this));
		// The menu is rebuilt only on request, and the flag is reset afterwards so the next resume
		// does not rebuild it again.
		if (reloadMenu) {
			refreshMenu();
			reloadMenu = false;
		}
	}


}
