/*
 * Lists the device's contacts in a multiple-choice list so the user can mark some and open a
 * contacts preview for them. Once READ_CONTACTS is granted, loadPreferences sets the selection and
 * sort clauses from stored options and reloadContacts starts an asynchronous query.
 * ContactsQueryHandler hands the resulting cursor to the adapter and updates the marked count. The
 * print button maps marked positions to contact ids from the cursor. It then has
 * ContactsPickerActivity.ContactsViewModel export them and starts ActivityPreviewContacts with the
 * exported Uri. onCreateView must run first, because the query, restore and count steps all use
 * the adapter, queryHandler and listView it creates.
 */
package com.torrofen.printhand.ui;

import android.Manifest;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.torrofen.printhand.ContactsPickerActivity;
import com.torrofen.printhand.ui.dialog.DialogFragmentDisplayOptions;
import com.torrofen.printhand.ui.widget.ContactsAdapter;
import com.hammermill.premium.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import util.ContactsSettings;
import util.PermissionHelper;
import logging.ErrorLogger;

public class FragmentDetailsContacts extends FragmentDetails {
    public static ExecutorService executor;
    boolean useSingleToolbar;
    ImageButton markAllButton;
    TextView markedText;
    /**
     * Stays SELECTION_ALL unless the with_phones option is on, which switches it to
     * SELECTION_WITH_PHONES.
     */
    private String selection = ContactsSettings.SELECTION_ALL;
    /**
     * Null sends no sort clause, so the provider's default order applies. It is set only when
     * sortOrder is 0 or 1.
     */
    private String sortOrderClause = null;
    private boolean withPhones;
    /**
     * 0 selects the primary sort and 1 the alternative sort. -1 is the stored default when the
     * primary sort order is not available.
     */
    private int sortOrder;
    private boolean supportsSortOrder;
    private int displayOrder;
    private boolean supportsDisplayOrder;
    private ListView listView;
    private View rootView;
    private ContactsAdapter adapter;
    private ContactsQueryHandler queryHandler;
    /**
     * A pending list state from a saved instance. The first completed query applies it once and
     * then clears it.
     */
    private Parcelable listState = null;
    private boolean wasFocused;
    private View.OnClickListener selectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // listView is null until onCreateView has run, so the clicks do nothing before then.
            if (listView != null) {
                // After every row is checked, marked equals the count, so updateMarkedCount
                // switches the mark-all button to the deselect listener.
                for (int i = 0; i < listView.getCount(); i++) {
                    listView.setItemChecked(i, true);
                }
                updateMarkedCount();
            }

        }
    };
    private View.OnClickListener deselectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listView != null) {
                for (int i = 0; i < listView.getCount(); i++) {
                    listView.setItemChecked(i, false);
                }
                updateMarkedCount();
            }

        }
    };

    private void setupPrintButtons(int orientation) {
        // 2 is Configuration.ORIENTATION_LANDSCAPE.
        boolean landscape = orientation == 2;
        View block;
        // Only portrait without the single toolbar uses button_print_2 inside the print toolbar.
        // Every other case shows button_print and hides that toolbar.
        if (!useSingleToolbar && !landscape) {
            block = rootView.findViewById(R.id.button_print_2);
            rootView.findViewById(R.id.toolbar_print).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.button_print).setVisibility(View.GONE);
        } else {
            block = rootView.findViewById(R.id.button_print);
            rootView.findViewById(R.id.toolbar_print).setVisibility(View.GONE);
        }
        block.setVisibility(View.VISIBLE);
        // Each call sets a new listener on the chosen button, which replaces any listener set
        // earlier.
        block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HostActivity host = (HostActivity) getActivity();
                host.showProgress(getResources().getString(R.string.processing));

                SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
                // The array has one slot per sparse-array entry, including positions set back to
                // false, and those slots keep 0. Example: positions 0 and 2 marked and 1 unmarked
                // gives three slots, {idA, 0, idC}.
                int[] ids = new int[checkedItems.size()];
                for (int i = 0; i < checkedItems.size(); i++) {
                    if (checkedItems.valueAt(i)) {
                        Cursor cursor = adapter.getCursor();
                        // keyAt gives the list position. Moving the adapter's cursor there and
                        // parsing column 0 yields the contact id.
                        cursor.moveToPosition(checkedItems.keyAt(i));
                        ids[i] = Integer.valueOf(cursor.getString(0));
                    }
                }
                host.hideProgress();

                if (ids.length > 0) {
                    Intent intent = new Intent();
                                            intent.setClass(
                                                    FragmentDetailsContacts.this.getActivity(),
                                                    ActivityPreviewContacts.class);
                    intent.putExtra("type", getType2());
                    intent.putExtra("data", ids);
                    intent.putExtra("display_order", displayOrder);

                    // The built contacts preview reads the contacts from the file the contacts
                    // picker's view model writes; the preview opens once it is written.
                    exportAndPreview(intent, ids);
                 }
                 else {
                    Toast.makeText(getActivity(),
                            R.string.nothing_selected, Toast.LENGTH_LONG).show();
                 }
            }
        });
    }

    /**
     * Writes the marked contacts through the contacts picker's view model
     * (ContactsViewModel.exportContacts) and starts the preview with the written file as its data.
     */
    private void exportAndPreview(final Intent intent, int[] ids) {
        // Example: ids {17, 0, 42} become the list [17, 42].
        List<Long> contactIds = new ArrayList<>();
        for (int id : ids) {
            // Positions whose mark was taken off leave a 0 in the array; no contact has id 0.
            if (id > 0) {
                contactIds.add((long) id);
            }
        }
        final HostActivity host = (HostActivity) getActivity();
        // ViewModelProvider(this) scopes the model to this fragment, so repeated prints reuse the
        // same model and its result LiveData.
        final ContactsPickerActivity.ContactsViewModel model = new ViewModelProvider(this).get(ContactsPickerActivity.ContactsViewModel.class);
        // An earlier export's file must not answer for this one.
        model.getResult().setValue(null);
        host.showProgress(getResources().getString(R.string.processing));
        // The observer is bound to the view's lifecycle, so it stops receiving results once the
        // view is destroyed.
        model.getResult().observe(getViewLifecycleOwner(), new Observer<Uri>() {
            @Override
            public void onChanged(Uri data) {
                // Skips the null just set above, which LiveData delivers to a new observer as its
                // current value.
                if (data == null) {
                    return;
                }
                // Removing the observer after the first file means a later result cannot start a
                // second preview.
                model.getResult().removeObserver(this);
                host.hideProgress();
                intent.setData(data);
                intent.putExtra("source", getType2());
                startActivity(intent);
            }
        });
        model.exportContacts(contactIds);
    }

    /**
     * Counts only true entries and compares them with the list's row count. Example: 3 of 5 gives
     * the select-all listener and the not-ok icon. 5 of 5 gives the deselect listener and the ok
     * icon.
     */
    private void updateMarkedCount() {
        try {
            if (markedText != null) {
                int marked = 0;
                SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
                for (int i = 0; i < checkedItems.size(); i++) {
                    if (checkedItems.valueAt(i)) {
                        ++marked;
                    }
                }
                int visible = listView.getCount();
                markedText.setText(String.format(
                        getResources().getString(R.string.marked__of_), marked, visible));
                markAllButton.setOnClickListener(marked ==
                        visible ? deselectAllListener : selectAllListener);
                // On an empty list, 0 equals 0, so the deselect listener is set, but the icon
                // stays not-ok because visible is 0.
                markAllButton
                        .setImageResource(visible != 0 && marked == visible ? R.drawable.icon_ok3 : R.drawable.icon_not_ok3);
            }
        } catch (Exception e) {
            // Any exception while counting is reported through ErrorLogger instead of reaching the
            // click or query callback.
            ErrorLogger.report(e);
        }

    }

    /**
     * Needs the adapter and queryHandler from onCreateView. It is called only after READ_CONTACTS
     * is confirmed.
     */
    private void loadPreferences() {
        supportsSortOrder =
                ContactsSettings.isAvailable(getActivity(), ContactsSettings.SORT_ORDER_PRIMARY);
        supportsDisplayOrder =
                ContactsSettings.isAvailable(getActivity(), ContactsSettings.DISPLAY_ORDER_COLUMN);
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        withPhones = prefs.getBoolean("with_phones", false);
        // Without a stored value, each setting defaults to 0 where the column is available and to
        // -1 otherwise. A -1 sortOrder leaves sortOrderClause null.
        sortOrder = prefs.getInt("sort_order", supportsSortOrder ? 0 : -1);
        displayOrder = prefs.getInt("display_order", supportsDisplayOrder ? 0 : -1);
        // There is no else branch, so selection keeps its current value when with_phones is false.
        if (withPhones) {
            selection = ContactsSettings.SELECTION_WITH_PHONES;
        }
        if (sortOrder == 0) {
            sortOrderClause = ContactsSettings.SORT_ORDER_PRIMARY;
        }
        else if (sortOrder == 1) {
            sortOrderClause = ContactsSettings.SORT_ORDER_ALTERNATIVE;
        }
        // The adapter's photo cache and cached count are reset before the new query is started.
        if (adapter.photoCache != null) {
            adapter.photoCache.clear();
        }
        adapter.cachedCount = 0;
        reloadContacts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no container, no view is created and listView stays null. The select and deselect
        // listeners check for that.
        if (container == null) {
            return null;
        }

        // Read here but applied only in onQueryComplete, after rows exist to restore into.
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("liststate");
            wasFocused = savedInstanceState.getBoolean("focused");
        }
        // onConfigurationChanged uses this flag to skip rearranging the print buttons.
        useSingleToolbar = isTablet();
        rootView = inflater.inflate(R.layout.fragment_details_contacts, container, false);
        rootView.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        rootView.findViewById(R.id.contacts_toolbar_button_display_options)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDisplayOptions();
                    }
                });
        markedText = (TextView) rootView.findViewById(R.id.text_marked);
        markAllButton = (ImageButton) rootView.findViewById(R.id.button_mark_all);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        // Multiple-choice mode makes the ListView keep the checked positions that
        // updateMarkedCount and the print button read.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

        adapter = new ContactsAdapter(this, listView);
        listView.setAdapter(adapter);

        // The adapter also serves as the list's scroll listener.
        listView.setOnScrollListener(adapter);
        listView.setOnItemClickListener(new ItemClickListener());

        // Automatic state saving is off. The list state goes into the "liststate" key in onSaveInstanceState and is
        // restored only after a query completes.
        listView.setSaveEnabled(false);

        // Its constructor takes the activity's ContentResolver, so getActivity() must be non-null
        // here.
        queryHandler = new ContactsQueryHandler(this);

        setupPrintButtons(getResources().getConfiguration().orientation);

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 34556 must match the request code passed to requestPermissions in onActivityCreated.
        if (requestCode == 34556) {
            // The result is checked again because the user may have refused. A refusal shows the
            // contacts-access message, and no preferences or query are loaded.
            if (PermissionHelper.hasPermissions(requireContext(), permissions)) {
                loadPreferences();
            } else {
                showPermissionRequest(permissions, R.string.contacts_access_required_to_print_contacts);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This pairs with the restore in onQueryComplete. Both keys are read back in onCreateView.
        outState.putParcelable("liststate", listView.onSaveInstanceState());
        outState.putBoolean("focused", listView.hasFocus());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Puts the adapter back into the loading state and detaches its cursor before release.
        // This is the reverse of what onQueryComplete sets.
        adapter.setLoading(true);
        adapter.changeCursor(null);
        adapter.release();
    }

    public void applyDisplayOptions(boolean withPhones,
                                    int sortOrder, int displayOrder) {
        // When all three values equal the current ones nothing happens, so the marks stay and no
        // requery runs.
        if (this.withPhones != withPhones
                || this.sortOrder != sortOrder
                || this.displayOrder != displayOrder) {
            this.withPhones = withPhones;
            this.sortOrder = sortOrder;
            this.displayOrder = displayOrder;

            SharedPreferences.Editor pref = getActivity().getPreferences(Context.MODE_PRIVATE)
                    .edit();
            pref.putBoolean("with_phones", withPhones);
            pref.putInt("sort_order", sortOrder);
            pref.putInt("display_order", displayOrder);
            // commit writes synchronously, so the new options are stored before the reload starts.
            pref.commit();
            if (withPhones) {
                selection = ContactsSettings.SELECTION_WITH_PHONES;
            } else {
                selection = ContactsSettings.SELECTION_ALL;
            }
            if (sortOrder == 0) {
                sortOrderClause = ContactsSettings.SORT_ORDER_PRIMARY;
            } else if (sortOrder == 1) {
                sortOrderClause = ContactsSettings.SORT_ORDER_ALTERNATIVE;
            }

            // Marks are cleared because the same positions will point at rows of a refiltered or
            // resorted cursor.
            if (listView != null) {
                for (int i = 0; i < listView.getCount(); i++) {
                    listView.setItemChecked(i, false);
                }
            }

            reloadContacts();
            // This count runs before the asynchronous query returns. onQueryComplete counts again
            // once the new rows arrive.
            updateMarkedCount();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // With a single toolbar, setupPrintButtons uses button_print in every orientation, so
        // there is nothing to redo.
        if (!useSingleToolbar) {
            setupPrintButtons(newConfig.orientation);
        }
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (PermissionHelper.hasPermissions(requireContext(),
                Manifest.permission.READ_CONTACTS)) {
            loadPreferences();
        }
        else {
            // Preferences, and with them the first query, load only once READ_CONTACTS is granted,
            // either here or in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 34556);
        }
    }

    public void showDisplayOptions() {
        // Passes this fragment's id and the current options to the dialog as its starting values.
        DialogFragmentDisplayOptions.newInstance(getId(), withPhones, sortOrder, displayOrder).show(getActivity().getSupportFragmentManager(), "dialog");
    }

    public void reloadContacts() {
        adapter.setLoading(true);
        // startQuery below uses the same token 42. Cancelling first tries to drop an earlier query
        // that has not started yet.
        queryHandler.cancelOperation(42);
        // The display-order column is requested only where ContactsSettings reports it available.
        String[] projection = supportsDisplayOrder ?
                ContactsSettings.PROJECTION_WITH_DISPLAY_ORDER : ContactsSettings.PROJECTION;
        Uri uri = ContactsSettings.CONTENT_URI;
        queryHandler.startQuery(42, null, uri, projection, selection, null, sortOrderClause);
    }

    /**
     * The fragment is held weakly so a pending query does not keep a finished fragment in memory.
     */
    private static class ContactsQueryHandler extends AsyncQueryHandler {
        protected final WeakReference<FragmentDetailsContacts> contactsRef;

        public ContactsQueryHandler(FragmentDetailsContacts context) {
            super(context.getActivity().getContentResolver());
            contactsRef = new WeakReference<>(context);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            FragmentDetailsContacts contacts = contactsRef.get();
            // With no live fragment to take it, the cursor is closed here.
            if (contacts == null || contacts.isDetached()) {
                cursor.close();
            }
            else {
                contacts.adapter.setLoading(false);
                contacts.adapter.changeCursor(cursor);

                // Applied on the first completion after recreation and then cleared, so later
                // reloads keep the user's current scroll position.
                if (contacts.listState != null) {
                    contacts.listView.onRestoreInstanceState(contacts.listState);
                    if (contacts.wasFocused) {
                        contacts.listView.requestFocus();
                    }
                    contacts.wasFocused = false;
                    contacts.listState = null;
                }
                contacts.updateMarkedCount();
            }
            if (contacts != null) {
                // The list is hidden when the adapter has no rows.
                contacts.listView.setVisibility(contacts.adapter.isEmpty() ? View.GONE : View.VISIBLE);
            }
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (listView == null) {
                return;
            }
            // In multiple-choice mode the ListView toggles the row before calling this listener,
            // so the count already includes this click.
            updateMarkedCount();
            listView.setItemChecked(position, listView.isItemChecked(position));
            // On API 24 and up the adapter is also told its data changed, so the rows are rebound
            // with the new checked state.
            if (Build.VERSION.SDK_INT >= 24) {
                adapter.notifyDataSetChanged();
            }
        }
    }

}
