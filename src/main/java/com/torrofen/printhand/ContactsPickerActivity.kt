/*
 * Shows the device's contacts for checking and exports the checked ones as a ContactList file. The
 * activity first asks for the contacts permission. The view model then queries names on the IO
 * dispatcher and posts them to contacts, which the adapter displays, and each tap toggles an id in
 * selected. The print menu item passes the checked ids to exportContacts, which reads each
 * contact, saves the file in the external cache and posts its URI to result. The result observer
 * returns that URI and finishes the activity. The selection survives recreation through the saved
 * state, and the list survives in the view model.
 */
package com.torrofen.printhand

import android.Manifest
import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsLogger
import app.conversations.ContactList
import com.hammermill.premium.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists the device's contacts; the checked ones are written as a ContactList JSON file whose URI is
 * the result (ActivityPreviewContacts prints it). Leaving without a selection returns nothing.
 */
class ContactsPickerActivity : AppCompatActivity() {

    /**
     * One row of the list: the contact's id and primary display name, which is blank when the
     * provider has none.
     */
    class ContactItem(val id: Long, val name: String)

    class ContactsViewModel(val app: Application) : AndroidViewModel(app) {
        /**
         * Stays null until the first query finishes; onCreate relies on this so that it does not
         * query again after a recreation.
         */
        val contacts = MutableLiveData<List<ContactItem>>()
        val result = MutableLiveData<Uri?>()

        fun loadContacts() {
            viewModelScope.launch {
                // The query runs on the IO dispatcher, and the assignment happens back on the main
                // thread, where viewModelScope launches its coroutines.
                contacts.value = withContext(Dispatchers.IO) { queryContacts(app.contentResolver) }
            }
        }

        fun exportContacts(ids: List<Long>) {
            viewModelScope.launch {
                result.value = withContext(Dispatchers.IO) { writeContacts(ids) }
            }
        }

        private fun queryContacts(resolver: ContentResolver): List<ContactItem> {
            val items = mutableListOf<ContactItem>()
            // The provider sorts the rows by display name. A null cursor leaves the list empty.
            resolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY),
                null, null, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Columns are read by their place in the projection: 0 is _ID and 1 is the
                    // name.
                    items.add(ContactItem(cursor.getLong(0), cursor.getString(1) ?: ""))
                }
            }
            return items
        }

        private fun writeContacts(ids: List<Long>): Uri {
            val resolver = app.contentResolver
            // Each id costs a few provider queries, done in the order given, so the file follows
            // the order of that list.
            val contacts = ids.map { id -> readContact(resolver, id) }
            // The time in milliseconds in the name keeps later exports from overwriting an earlier
            // file.
            val uri = Uri.fromFile(File(app.externalCacheDir, "contacts_${System.currentTimeMillis()}.json"))
            ContactList.Companion.save(
                ContactList(ContactList.NameFormat.FIRST_NAME, ContactList.SortOrder.FIRST_NAME_ASC, contacts), uri
            )
            return uri
        }

        /** Phones, e-mails and postal addresses of one contact, each labelled with its type. */
        private fun readContact(resolver: ContentResolver, id: Long): ContactList.Contact {
            var primary = ""
            var alternative = ""
            // Reads both name forms. A null alternative name falls back to the primary one, and a
            // missing row leaves both names blank.
            resolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                arrayOf(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE),
                "${ContactsContract.Contacts._ID} = ?", arrayOf(id.toString()), null
            )?.use { if (it.moveToFirst()) { primary = it.getString(0) ?: ""; alternative = it.getString(1) ?: primary } }
            val phones = mutableListOf<ContactList.InfoItem>()
            val emails = mutableListOf<ContactList.InfoItem>()
            val addresses = mutableListOf<ContactList.InfoItem>()
            val resources = app.resources
            resolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3),
                "${ContactsContract.Data.CONTACT_ID} = ?", arrayOf(id.toString()), null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val value = cursor.getString(1) ?: continue
                    // DATA2 holds the type code and DATA3 the custom label. getTypeLabel uses the
                    // label only for the custom type; for any other code it gives the platform's
                    // name.
                    val type = cursor.getInt(2)
                    val label = cursor.getString(3)
                    // Rows of any other kind match no branch and are dropped.
                    when (cursor.getString(0)) {
                        CommonDataKinds.Phone.CONTENT_ITEM_TYPE ->
                            phones.add(ContactList.InfoItem(value, CommonDataKinds.Phone.getTypeLabel(resources, type, label).toString()))
                        CommonDataKinds.Email.CONTENT_ITEM_TYPE ->
                            emails.add(ContactList.InfoItem(value, CommonDataKinds.Email.getTypeLabel(resources, type, label).toString()))
                        CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE ->
                            addresses.add(ContactList.InfoItem(value, CommonDataKinds.StructuredPostal.getTypeLabel(resources, type, label).toString()))
                    }
                }
            }
            // Sections keep the order phones, e-mails, addresses, and empty sections are dropped.
            // A contact with only an e-mail therefore gets a single section.
            val sections = listOf(
                ContactList.InfoSection(app.getString(R.string.contacts_section_phones), phones),
                ContactList.InfoSection(app.getString(R.string.contacts_section_emails), emails),
                ContactList.InfoSection(app.getString(R.string.contacts_section_addresses), addresses)
            ).filter { it.items.isNotEmpty() }
            // A photo that fails to load is logged, and the contact goes without a picture instead
            // of failing the whole export; a contact with no photo also gets null.
            val photo = try {
                ContactsContract.Contacts.openContactPhotoInputStream(
                    resolver, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id.toString())
                )?.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                AnalyticsLogger.recordException(e)
                null
            }
            return ContactList.Contact(primary, alternative, photo, sections)
        }
    }

    /**
     * Lazy, so the provider is only asked once the activity exists; after a recreation the same
     * view model is returned.
     */
    private val viewModel by lazy { ViewModelProvider(this)[ContactsViewModel::class.java] }
    /**
     * Ids of the checked contacts. The order in which they were added is not used, because the
     * export follows the list order.
     */
    private val selected = linkedSetOf<Long>()
    private var items: List<ContactItem> = emptyList()

    /**
     * Registered as a field initializer because the result API must be registered before the
     * activity starts. A refusal shows the permission view, whose button asks again.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.loadContacts() else findViewById<View>(R.id.permission_view).visibility = View.VISIBLE
    }

    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_contact, parent, false)
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            holder.itemView.findViewById<TextView>(R.id.title).text = item.name
            val check = holder.itemView.findViewById<CheckBox>(R.id.check)
            // The check box only mirrors selected, so a recycled row is reset from the set every
            // time it is bound.
            check.isChecked = item.id in selected
            holder.itemView.setOnClickListener {
                // remove returns false when the id was absent, so this one line toggles the row
                // between checked and unchecked.
                if (!selected.remove(item.id)) selected.add(item.id)
                // The position is read when the tap happens, because the row may have moved since
                // it was bound.
                notifyItemChanged(holder.bindingAdapterPosition)
                // Runs onPrepareOptionsMenu again so that the print item follows whether anything
                // is checked.
                invalidateOptionsMenu()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts_picker)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The checked ids are restored before the list gets its adapter, so rows show their checks
        // on the first bind.
        savedInstanceState?.getLongArray(STATE_SELECTED)?.let { selected.addAll(it.toList()) }
        val list = findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        findViewById<View>(R.id.permission_button).setOnClickListener {
            permissionLauncher.launch(Manifest.permission.READ_CONTACTS)
        }
        viewModel.contacts.observe(this) {
            items = it
            adapter.notifyDataSetChanged()
            findViewById<View>(R.id.empty_view).visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
        }
        viewModel.result.observe(this) { uri ->
            if (uri != null) {
                setResult(RESULT_OK, Intent().setData(uri))
                finish()
            }
        }
        // With the permission, the list loads unless the view model already holds it. Without it,
        // the request is only made on a first start, so a recreated activity does not ask again by
        // itself.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            if (viewModel.contacts.value == null) viewModel.loadContacts()
        } else if (savedInstanceState == null) {
            permissionLauncher.launch(Manifest.permission.READ_CONTACTS)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLongArray(STATE_SELECTED, selected.toLongArray())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.contacts_picker, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The print item is disabled while nothing is checked; onOptionsItemSelected checks the
        // selection again anyway.
        menu.findItem(R.id.menu_print)?.isEnabled = selected.isNotEmpty()
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_print && selected.isNotEmpty()) {
            // Exported in list order, whatever order the rows were checked in.
            viewModel.exportContacts(items.map { it.id }.filter { it in selected })
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Lets a caller start the picker with no input and get back the exported file's URI, or null
     * when the user leaves without exporting.
     */
    class PickContactContract : ActivityResultContract<Void?, Uri?>() {
        override fun createIntent(context: Context, input: Void?) = Intent(context, ContactsPickerActivity::class.java)

        /**
         * Any result code other than RESULT_OK, including the cancel sent on a back press, gives
         * null.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Uri? = if (resultCode == RESULT_OK) intent?.data else null
    }

    companion object {
        private const val STATE_SELECTED = "selected_contacts"
    }
}
