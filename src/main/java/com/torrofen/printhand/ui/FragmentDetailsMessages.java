/*
 * Lists the device's SMS and MMS conversation threads in a multi-select list and sends the checked
 * ones to a print preview. onActivityCreated either swaps in a restricted notice or, once SMS and
 * contacts permissions are held, calls loadConversations. That method reads the conversations
 * provider, turns each thread's recipient ids into addresses through a static cache, turns those
 * into contact names, and fills the adapter. A counter line and a toggle button track how many
 * rows are checked. The print button copies the checked items and has the messages picker's view
 * model write them out, then opens ActivityPreviewMessages when that export reports completion.
 */
package com.torrofen.printhand.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.torrofen.printhand.App;
import com.torrofen.printhand.MessagesPickerActivity;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printhand.ui.widget.ConversationAdapter;
import com.torrofen.printhand.ui.widget.ConversationItem;
import com.torrofen.utils.mms.MmsReader;
import com.hammermill.premium.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import logging.ErrorLogger;
import util.ContactLookup;
import util.DateFormatter;
import util.PermissionHelper;

public class FragmentDetailsMessages extends FragmentDetails {
	private View rootView;
	private ListView listView;
	private ConversationAdapter conversationAdapter;
	
	TextView markedText;
	ImageButton markAllButton;
	View emptyView;
	Activity activity;
	Toast toast;
	private ContactLookup contactLookup;

	/**
	 * Process-wide cache shared by every instance. Keys are either a single canonical address id,
	 * mapped to that address, or a whole space-separated id string, mapped to the joined address
	 * list, so both kinds of lookup use this one map.
	 */
	private final static Map<String, String> addressCache = new ConcurrentHashMap<String, String>(20); 
	
	/**
	 * Given a space delimited string of address ids, (i.e. "3456 3457"), return a ';' delimited
	 * string of the recipients' addresses.
	 * 
	 * @return Null if an address id is not in the cache and query is false, if the fallback query fails,
	 * or if no address was found.
	 */
	private static StringBuilder buildRecipientNames(Context context, String recipientIds, boolean query) {
		StringBuilder result = new StringBuilder();

		// Each id is looked up first in addressCache. On a miss with query true, the per-id URI is
		// tried; if that gives no cursor, the canonical-addresses table is filtered by _id
		// instead. Ids that resolve to nothing are skipped, so "3456 3457" with only 3457 known
		// yields just that one address.
		String[] recipientIdArray = recipientIds.split(" ");
		boolean first = true;
		for (String id : recipientIdArray) {
			String value = addressCache.get(id);
			if (value == null) {
				// Without permission to query, a single uncached id aborts the whole list rather
				// than producing a partial one.
				if (!query) return null;				
								
					Cursor c = null;
					Uri uri = Uri.parse("content://mms-sms/canonical-address/" + id);
					try {
						c = context.getContentResolver().query(uri, null, null, null, null);				
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
					int column = 0;
					// A null cursor or an exception from the per-id URI switches to the table
					// query. An exception there returns null, while a null cursor just leaves
					// value null.
					if (c == null) {
						uri = Uri.parse("content://mms-sms/canonical-addresses");
						try {
							c = context.getContentResolver().query(uri, null, "_id = ?", new String[] {id}, null);
						} catch (Exception e) {
							ErrorLogger.log(e);
							return null;
						}
						// the address is the second column of the canonical addresses table
						column = 1;
					}
					if (c != null) {
						try {
							if (c.moveToFirst()) {
								value = c.getString(column);
								addressCache.put(id, value);
							}
						} finally {
							// Closed in finally so a failing getString still releases the cursor.
							c.close();
						}
					}
				}
			if (value != null) {
				// The separator goes before every found address except the first, so skipped ids
				// leave no empty slots such as "a;;b".
				if (first) {
					first = false;
				} else {
					result.append(";");
				}
				
				result.append(value);
			}
		}
		// The builder is empty when every id went unresolved; returning null lets the caller tell
		// this apart from a real list.
		if (result.length() == 0) {
			return null;
		} else {
			return result;
		}
	}
	
	/**
	 * Returns the cached joined address list for a whole recipient_ids string, or builds it. An
	 * empty input is cached as an empty result. A failed build returns "" without caching, so a
	 * later call can try again.
	 */
	private static String getRecipientNames(Context context, String recipientIds, boolean query) {
		String names = addressCache.get(recipientIds);
		
		if (names != null) {
			return names;
		}

		if (TextUtils.isEmpty(recipientIds)) {
			names = "";
		} else {
			StringBuilder sb = buildRecipientNames(context, recipientIds, query);
			if (sb == null) return "";
			names = sb.toString();
		}
		
		addressCache.put(recipientIds, names);
		
		return names;
	}

	/**
	 * Turns a ';'-joined address list into display names during one load pass. It reads the
	 * enclosing fragment's contactLookup, so loadConversations must assign that before creating a
	 * resolver.
	 */
	private final class AddressNameResolver {
		private final ConcurrentHashMap<String, String> nameCache = new ConcurrentHashMap<String, String>();
		
		public AddressNameResolver(Context context) {
		}
		
		public String resolveNames(String fullAddress) {
			String names = nameCache.get(fullAddress);
			if (names != null) {
				return names;
			}
			String[] addresses = fullAddress.split(";");
			int count = addresses.length;
			// A single address goes straight to contactLookup, and any ';' in the returned name
			// becomes ','. Several addresses are each resolved recursively and joined with ", ",
			// so "a;b" becomes "Ann, Bob". totalLength only sizes the builder, counting two
			// separator chars per part.
			if (count < 2) {
				names = contactLookup.getDisplayName(fullAddress).replace(';', ',');
			} else {
				int totalLength = 0;
				for (int i = 0; i < count; i++) {
					addresses[i] = resolveNames(addresses[i]);
					totalLength += addresses[i].length() + 2;
				}
				StringBuilder sb = new StringBuilder(totalLength);
				sb.append(addresses[0]);
				for (int i = 1; i < count; i++) {
					sb.append(", ");
					sb.append(addresses[i]);
				}
				names = sb.toString();
			}
			// The whole list and each single address both end up cached, so an address that
			// appears in many threads is looked up once.
			nameCache.put(fullAddress, names);
			return names;
		}
	}
	
	/**
	 * Counts only true entries, because the checked-positions array keeps unchecked positions as
	 * false values. With 3 of 5 rows checked, the button gets selectAllListener and the not-ok
	 * icon; with 5 of 5 it gets deselectAllListener and the ok icon. An empty list has 0 == 0, so
	 * it gets deselectAllListener but still the not-ok icon.
	 */
	private void updateMarkedCount() {
		if ((markedText != null) && (conversationAdapter != null)) {
			SparseBooleanArray array = listView.getCheckedItemPositions();
			int counter = 0;
			for (int i = 0, sizei = array.size(); i < sizei; i++) {
				if (array.valueAt(i)) {
					counter++;
				}
			}
			int maxCounter = listView.getCount();
			markedText.setText( 
					String.format(
						getResources().getString(R.string.marked__of_), 
						counter, maxCounter
					)
				);
			markAllButton.setOnClickListener(counter == maxCounter ? deselectAllListener : selectAllListener);
			markAllButton.setImageResource(((maxCounter == 0) || (counter != maxCounter )) ? R.drawable.icon_not_ok3 : R.drawable.icon_ok3);
		}
	}
	
	/**
	 * Checks every adapter row, then refreshes, which also swaps the button to
	 * deselectAllListener.
	 */
	private View.OnClickListener selectAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (conversationAdapter != null) {
				for (int i = 0, maxi = conversationAdapter.getCount(); i < maxi; i++) {
					listView.setItemChecked(i, true);
				}
				updateMarkedCount();
			}
			
		}
	};

	/**
	 * Clears every row, after which updateMarkedCount swaps the button back to selectAllListener.
	 */
	private View.OnClickListener deselectAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (conversationAdapter != null) {
				for (int i = 0, maxi = conversationAdapter.getCount(); i < maxi; i++) {
					listView.setItemChecked(i, false);
				}
				updateMarkedCount();
			}
		}
	};		
	
	/**
	 * In multiple-choice mode the ListView has already toggled the tapped row, so only the counter
	 * and toggle button need refreshing.
	 */
	private class SelectionChangeListener implements AdapterView.OnItemClickListener {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			updateMarkedCount();
		}
		
	}
	
	/**
	 * Rebuilds the list from the conversations provider, newest thread first. Columns are read by
	 * index in projection order: 0 _id, 1 message_count, 2 recipient_ids, 3 date, 4 read, 5
	 * snippet, 6 snippet_cs, 7 error.
	 */
	private void loadConversations() {
		// Assigned here because AddressNameResolver reads it.
		contactLookup = new ContactLookup(activity);
		
		Uri.Builder builder = Uri.parse("content://mms-sms/conversations").buildUpon();		
		builder.appendQueryParameter("simple", "true");
		Uri uri = builder.build();
		Cursor cursor = getActivity().getContentResolver().query(uri,
				new String[] {
						"_id",
						"message_count",
						"recipient_ids",
						"date",
						"read",
						"snippet",
						"snippet_cs",
						"error"
					}
				, null, null, "date DESC");
		Vector<ConversationItem> vector = new Vector<ConversationItem>();
		// Per-load map from the raw recipient_ids string to the final display names, so threads
		// with the same recipients skip the resolver.
		Map<String, String> namesLookupTable = new ConcurrentHashMap<String, String>();
		AddressNameResolver resolver = new AddressNameResolver(activity);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ConversationItem item = new ConversationItem();
				
				item.threadId = cursor.getLong(0);
				
				String addressId = cursor.getString(2);
				String recipientList =  getRecipientNames(activity, cursor.getString(2), true);
				String recipientName = namesLookupTable.get(addressId); 
				if (recipientName == null) {
					recipientName = resolver.resolveNames(recipientList);
					// ConcurrentHashMap rejects null values, so a missing name is stored as ""
					// instead.
					if (recipientName == null) {
						recipientName = "";
					}
					namesLookupTable.put(addressId, recipientName);
				}

				item.recipientNames = recipientName;

				// The snippet text and its snippet_cs column both go to MmsReader.encodeString.
				item.snippet = MmsReader.encodeString(cursor.getString(5), cursor.getInt(6));
				long dateL = cursor.getLong(3);
				item.date = DateFormatter.format(activity, dateL);
				// Raw millis are kept beside the formatted date because exportAndPreview passes
				// them on to the picker's Conversation.
				item.dateMillis = dateL;
				item.isRead = cursor.getInt(4) != 0;
				item.hasError = cursor.getInt(7) != 0;
				
				item.messageCount = cursor.getInt(1);
				
				item.checked = false;
				
				// Holds the joined address list, not the raw ids.
				item.recipientIds = recipientList;
				
				vector.add(item);
			}

			cursor.close();
		}
		// With no rows, the list is hidden and the empty text is shown. No adapter is created, so
		// on a first load updateMarkedCount then does nothing.
		if (vector.size() > 0) {
			conversationAdapter = new ConversationAdapter(activity, vector);
			listView.setOnItemClickListener(new SelectionChangeListener());
			listView.setAdapter(conversationAdapter);
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);

		}
		updateMarkedCount();
	}
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle) {
		// Without a container there is nowhere to show the fragment, so nothing is inflated.
		if (container == null) {
			return null;
		}
		rootView = layoutInflater.inflate(R.layout.fragment_details_messages, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		markedText = (TextView) rootView.findViewById(R.id.text_marked);
		markAllButton = (ImageButton) rootView.findViewById(R.id.button_mark_all);
		emptyView = rootView.findViewById(R.id.text_empty);
		listView = (ListView) rootView.findViewById(android.R.id.list);
		// Multiple choice makes the ListView track checked rows itself. The counter, the mark-all
		// button and the print button all read getCheckedItemPositions.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		rootView.findViewById(R.id.button_print).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SparseBooleanArray array = listView.getCheckedItemPositions();
				int counter = 0;
				for (int i = 0, sizei = array.size(); i < sizei; i++) {
					if (array.valueAt(i)) {
						counter++;
					}
				}
				
				if (counter == 0) {
					// The toast is kept in a field so a later successful print can cancel it.
					toast = Toast.makeText(activity, R.string.nothing_selected, Toast.LENGTH_SHORT);
					toast.show();
				} else {	
					try {
						if (toast != null) {
							toast.cancel();
						}
						Intent intent = new Intent();
						intent.setClass(getActivity(), ActivityPreviewMessages.class);			
						intent.putExtra("type", getType2());
						// counter, the number of true entries, sizes the selected array.
						ConversationItem[] selected = getSelectedConversations(array, counter);
						intent.putExtra("data", selected);
						// The built messages preview reads the conversations from the file the
						// messages picker's view model writes; the preview opens once it is written.
						exportAndPreview(intent, selected);
					} catch (Exception e) {
						// Any failure while building the intent or exporting is logged, and the
						// tap does nothing further.
						ErrorLogger.log(e);
					}
				}
			}
		});
		return rootView;
	}	

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Must match the request code used in onActivityCreated; other codes are ignored.
		case 34556:
			// Permissions are rechecked through PermissionHelper instead of reading grantResults.
			boolean granted = PermissionHelper.hasPermissions(requireContext(), permissions);
			if (granted) {
				loadConversations();
			} else {
				showPermissionRequest(permissions, R.string.sms_and_contacts_access_required_to_print_messages);
			}
		}
	}
	
	/**
	 * Writes the chosen conversations through the messages picker's view model
	 * (MessagesViewModel.shareConversations) and starts the preview with the written file as its
	 * data.
	 */
	private void exportAndPreview(final Intent intent, ConversationItem[] selected) {
		// Only thread id, names, snippet, message count and date millis carry over; the third
		// constructor argument is left null.
		List<MessagesPickerActivity.Conversation> conversations = new ArrayList<MessagesPickerActivity.Conversation>();
		for (ConversationItem item : selected) {
			conversations.add(new MessagesPickerActivity.Conversation(item.threadId, item.recipientNames, null,
					item.snippet, item.messageCount, item.dateMillis));
		}
		// The view model is scoped to this fragment, so repeated prints reuse one instance and its
		// process state.
		final MessagesPickerActivity.MessagesViewModel model = new ViewModelProvider(this).get(MessagesPickerActivity.MessagesViewModel.class);
		// A finished earlier export must not answer for this one.
		model.getProcessState().setValue(MessagesPickerActivity.ProcessState.IDLE);
		model.getProcessState().observe(getViewLifecycleOwner(), new Observer<MessagesPickerActivity.ProcessState>() {
			@Override
			public void onChanged(MessagesPickerActivity.ProcessState state) {
				if (state != MessagesPickerActivity.ProcessState.COMPLETE) {
					return;
				}
				// Removing the observer at the first COMPLETE means one print tap starts at most
				// one preview. If the result or its data URI is missing, nothing is started.
				model.getProcessState().removeObserver(this);
				if (model.getResult() != null && model.getResult().getData() != null) {
					intent.setData(model.getResult().getData());
					intent.putExtra("source", getType2());
					startActivity(intent);
				}
			}
		});
		// The export runs only after the state is reset and the observer is attached; its COMPLETE
		// state then drives the preview start.
		model.shareConversations(conversations);
	}

	/**
	 * Creates array of conversations selected by user
	 * @return Array of selected conversations
	 */
	public ConversationItem[] getSelectedConversations(SparseBooleanArray array, int counter) {
		// keyAt gives the list position and valueAt whether it is still checked; false entries are
		// skipped. With rows 0 and 2 checked and row 1 unchecked, the result holds items 0 and 2.
		List<ConversationItem> tmp = new ArrayList<ConversationItem>();
		
		for (int i = 0, sizei = array.size(); i < sizei; i++) {
			if (array.valueAt(i)) {
				ConversationItem item = (ConversationItem) conversationAdapter.getItem(array.keyAt(i));
				tmp.add(item);
			}
		}
		
		// toArray reuses this array when it is large enough and otherwise allocates one of the
		// list's size.
		ConversationItem[] result = new ConversationItem[counter];
		result = tmp.toArray(result);
		
		return result;
	}
		
	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);

		// Kept in a field because the load, the toasts and the listeners use it later.
		activity = getActivity();
		
		App app = (App) requireActivity().getApplication();
		// When the config restricts SMS and calls, the whole fragment is replaced by a notice. The
		// container is details_content inside ActivityDetails or ActivityPrinterDetails and
		// details elsewhere. commitAllowingStateLoss lets the swap go through even after state has
		// been saved.
		if (app.getConfig().isSmsAndCallsRestricted()) {
			if (isAdded()) {
				FragmentTransaction ft = getParentFragmentManager().beginTransaction();
				ft.replace(activity instanceof ActivityDetails || activity instanceof ActivityPrinterDetails ? R.id.details_content : R.id.details, new FragmentDetailsSmsAndCallsRestricted());
				ft.commitAllowingStateLoss();				
			}
		} else {
			String[] permissions = new String[] {Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS};
			if (PermissionHelper.hasPermissions(requireContext(), permissions)) {		
				loadConversations();
			} else {
				// The answer arrives in onRequestPermissionsResult under the same code.
				requestPermissions(permissions, 34556);
			}
		}
	}

}
