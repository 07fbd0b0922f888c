/*
 * Shows a browsable and searchable list of print drivers, either just to view them or, in pick
 * mode, to choose one and return it to the caller. The activity-scoped DriversViewModel loads one
 * DriverRegistry.DriverGroup tree, and every DriversFragment observes that shared state. With no
 * query, a fragment walks the tree along its "path" argument and lists that level's groups and
 * leaves; tapping a group pushes a child fragment onto the back stack. A submitted search arrives
 * in onNewIntent, is saved as a recent suggestion, and pushes a fragment named "search" that lists
 * matching leaves from the whole tree; collapsing the search view pops it again. In pick mode,
 * choosing a leaf sets the result with driver id and name extras, which PickDriverContract reads
 * back.
 */
package com.torrofen.printhand

import com.torrofen.printhand.ui.BaseActivity
import com.hammermill.premium.R
import android.app.Activity
import android.app.Application
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.render.DriverRegistry
import app.render.PrintConfig
import app.render.RenderSource
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class DriversActivity : BaseActivity() {

  /**
   * PickDriverContract.createIntent sets this to true; start() leaves it out, so it defaults to
   * false and leaves open DriverActivity instead of returning a result.
   */
  private val isPickFlag: Boolean by lazy {
    intent?.getBooleanExtra("is_pick", false) ?: false
  }
  /**
   * Null when the intent has no "printer_info" bundle, as with start(); the value goes unchanged
   * to viewModel.load.
   */
  private val printerInfo: PrintConfig? by lazy { bundleToPrinter(intent?.getBundleExtra("printer_info")) }
  /**
   * Made visible while the search view has focus, so taps do not reach the list underneath; the
   * empty click listener is what consumes them.
   */
  private val contentLocker: View by lazy {
    findViewById<View>(R.id.locker).apply { setOnClickListener { /* consumes clicks on the content below */ } }
  }
  /**
   * Scoped to the activity, so fragments fetching it through requireActivity() get this same
   * instance and its loaded state.
   */
  private val viewModel: DriversViewModel by lazy { ViewModelProvider(this).get(DriversViewModel::class.java) }

  override fun onCreate(bundle: Bundle?) {
    super.onCreate(bundle)
    setContentView(R.layout.activity_drivers)

    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    setSupportActionBar(toolbar)

    BaseActivity.applyAppBarInsets(findViewById<View>(R.id.toolbar_title))

    // Only a fresh start adds the root fragment (empty path, no query); after recreation the
    // fragment manager restores fragments, so the search state is reset instead.
    if (bundle == null) {
      supportFragmentManager.beginTransaction()
        .add(R.id.container, newFragment(isPickFlag))
        .setReorderingAllowed(true)
        .commit()
    } else {
      resetSearch()
    }


    // Any emission hides the progress bar, a null one included.
    viewModel.state.observe(this) {
      findViewById<View>(R.id.pb).visibility = View.GONE
    }

    // The view model outlives configuration changes, so this guard keeps the tree from loading
    // again after recreation.
    if (!viewModel.isInitialized) viewModel.load(printerInfo)
  }

  private fun resetSearch() {
    viewModel.query = null
    // Pops the entry named "search" and everything above it; when no such entry exists nothing is
    // popped.
    supportFragmentManager.popBackStack("search", FragmentManager.POP_BACK_STACK_INCLUSIVE)
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.options_menu, menu)

    val searchItem: MenuItem? = menu.findItem(R.id.action_search)
    if (searchItem != null) {

      val searchView = searchItem.actionView as SearchView
      searchView.isFocusable = false
      searchView.isFocusableInTouchMode = false

      // Shared with SearchQueryListener and SuggestionClickListener, which set it false right
      // before clearing focus after a real submit or suggestion click, so the focus handler below
      // skips its restore-or-collapse step that once.
      val searchFocus = Ref.BooleanRef()
      searchFocus.element = true

      searchView.isQueryRefinementEnabled = true

      val searchManager =
        ContextCompat.getSystemService(this, SearchManager::class.java)
      // Ties the view to this activity's searchable configuration, so a submitted query comes back
      // as an ACTION_SEARCH intent handled in onNewIntent.
      searchView.setSearchableInfo(searchManager?.getSearchableInfo(componentName))

      searchView.setOnSuggestionListener(SuggestionClickListener(searchView, searchFocus))

      searchView.setOnQueryTextListener(SearchQueryListener(searchFocus, searchView))

      searchView.setOnQueryTextFocusChangeListener { _, show ->
        contentLocker.visibility = if (show) View.VISIBLE else View.GONE

        // Focus lost some other way: put the active query back in the box, or collapse the item
        // when no search is showing.
        if (searchFocus.element && !show) {
          val query = viewModel.query
          if (!query.isNullOrEmpty()) {
            searchView.setQuery(viewModel.query, false)
          } else {
            searchItem.collapseActionView()
          }
        }

        // Re-armed after every focus change, so a false from a listener suppresses only one focus
        // loss.
        searchFocus.element = true
      }

      searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {

        override fun onMenuItemActionExpand(item: MenuItem): Boolean {
          return true
        }

        // Collapsing the search item ends the search: query cleared and results popped.
        override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
          resetSearch()
          return true
        }

      })

    }

    return true
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)

    // Every submit pushes another fragment under the same "search" name, so back steps through
    // earlier results.
    if (Intent.ACTION_SEARCH == intent.action) {
      // A missing query becomes "", which the fragment treats as the plain hierarchy view.
      val query = intent.getStringExtra(SearchManager.QUERY) ?: ""
      DriversSearchSuggestionsProvider.saveRecentQuery(application, query)
      viewModel.query = query
      supportFragmentManager.beginTransaction()
        .replace(R.id.container, newFragment(isPickFlag, query = query))
        .setReorderingAllowed(true)
        .addToBackStack("search")
        .commit()
    }
  }

  class DriversViewModel(application: Application) : AndroidViewModel(application) {
    var query: String? = null

    /**
     * Set before the coroutine finishes, so the activity's guard also skips a second load while
     * the first is still running.
     */
    var isInitialized: Boolean = false
      private set
    val state: MutableLiveData<DriverRegistry.DriverGroup?> = MutableLiveData()

    /**
     * Runs in viewModelScope, so loading stops if the view model is cleared; state stays null
     * until it completes.
     */
    fun load(printerInfo: PrintConfig?) {
      isInitialized = true
      viewModelScope.launch {
        val app = getApplication<App>()
        val searchDependencies = app.printHand.searchAddresses
        val deviceModel = app.printHand.searchName
        val driverLoadResult = DriverRegistry.loadDriverHandles(app, searchDependencies, deviceModel, printerInfo)
        state.value = driverLoadResult
      }
    }
  }

  /**
   * Launched with the printer to match against, it opens this activity in pick mode; parseResult
   * ignores the result code and yields null whenever the returned intent lacks driver extras, for
   * example after a back press.
   */
  class PickDriverContract : ActivityResultContract<PrintConfig, RenderSource?>() {
    override fun createIntent(context: Context, input: PrintConfig): Intent {
      return Intent(context, DriversActivity::class.java)
        .putExtra("is_pick", true)
        .putExtra("printer_info", printerToBundle(input))
    }

    override fun parseResult(resultCode: Int, intent: Intent?): RenderSource? {
      return getDriverFromIntent(intent)
    }
  }

  /**
   * One level of the list; its "is_pick", "path" and "query" arguments come from newFragment.
   */
  class DriversFragment : Fragment(R.layout.fragment_drivers) {

    private val isPickFlag: Boolean by lazy { requireArguments().getBoolean("is_pick", false) }
    private val query: String by lazy { requireArguments().getString("query") ?: "" }
    private val pathList: ArrayList<String> by lazy { requireArguments().getStringArrayList("path") ?: arrayListOf() }
    /**
     * A non-null driver handed back from DriverActivity is passed on to this activity's caller as
     * if it had been picked here.
     */
    val resultLauncher = registerForActivityResult(DriverActivity.DriverContract()) {
      it?.let { driver -> returnResult(driver) }
    }

    private val adapter = object : RecyclerView.Adapter<DriverViewHolder>() {
      // Holds null for the back entry, DriverGroup for groups and RenderSource for drivers.
      val items = mutableListOf<Any?>()
      override fun getItemCount() = items.size

      override fun onBindViewHolder(holder: DriverViewHolder, position: Int) {
        holder.bind(items[position])
      }

      override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = DriverViewHolder(parent)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      super.onViewCreated(view, savedInstanceState)

      BaseActivity.applyAppBarInsets(view.findViewById<View>(R.id.toolbar_title))

      val layoutManager = GridLayoutManager(requireContext(), resources.getInteger(R.integer.filter_row_count))
      layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
          // The null back entry spans the full row; every other item takes one cell.
          return if (adapter.items[position] == null) layoutManager.spanCount else 1
        }
      }

      val rv = view.findViewById<RecyclerView>(R.id.rv)
      BaseActivity.applyContentInsets(rv)

      rv.layoutManager = layoutManager
      rv.adapter = adapter

      ViewModelProvider(requireActivity()).get(DriversViewModel::class.java).state.observe(
        viewLifecycleOwner
      ) { state: DriverRegistry.DriverGroup? ->
        adapter.items.clear()
        // The lowercased query is split on single spaces and a leaf matches when its lowercased
        // name contains every token: "hp laser" gives ["hp","laser"], matching "HP LaserJet" but
        // not "HP DeskJet". Repeated spaces give empty tokens, which every name contains.
        if (query.isNotEmpty()) {
          val itemsList = arrayListOf<RenderSource>()
          val elements = query.lowercase().split(" ")
          fillWithFiltered(itemsList, elements, state!!)
          adapter.items.addAll(itemsList)
        } else {
          // Empty query - show DriverGroup hierarchy
          if (pathList.isNotEmpty()) {
            // Every level below the root opens with the back entry.
            adapter.items.add(null)
          }

          // Descends one level per path node by branch name; with no matching branch the group
          // stays put, and with several the last match wins. Path ["A","B"] goes root, then branch
          // A, then A's branch B.
          var group = state!!
          pathList.forEach { pathNode ->
            group.branches.forEach {
              if (it.name == pathNode) group = it
            }
          }

          // Groups come before leaves.
          adapter.items.addAll(group.branches)
          adapter.items.addAll(group.leaves)
        }
        adapter.notifyDataSetChanged()
      }

    }

    /**
     * Depth-first: child groups are searched before this group's own leaves, so deeper matches
     * come first, and the contains check keeps a leaf found again elsewhere from being listed
     * twice.
     */
    private fun fillWithFiltered(itemsList: ArrayList<RenderSource>, query: List<String>, state: DriverRegistry.DriverGroup) {

      state.branches.forEach { fillWithFiltered(itemsList, query, it) }

      // Leaves of the POS group are left out of search results
      if (state.name != "_pos_com_") {
        state.leaves.forEach { leaf ->
          if (!itemsList.contains(leaf)) {
            val name = leaf.name.lowercase()
            val filterResult = if (query.isEmpty()) true
            else {
              var check = true
              query.forEach { check = check && name.contains(it) }
              check
            }
            if (filterResult) itemsList.add(leaf)
          }
        }
      }

    }

    /**
     * Inner so it can read the fragment's flags and path and call returnResult.
     */
    private inner class DriverViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
      LayoutInflater.from(parent.context).inflate(R.layout.list_item_driver, parent, false)
    ) {

      private val titleView = itemView.findViewById<TextView>(R.id.title)
      private val iconView = itemView.findViewById<ImageView>(R.id.icon)
      private val actionView = itemView.findViewById<ImageView>(R.id.info)

      /**
       * Last bound item; the click handlers read it, so they follow the row's current content
       * after recycling.
       */
      private var item: Any? = null

      init {
        itemView.setOnClickListener { onItemClick() }
        actionView.setOnClickListener { onInstallClick() }
      }

      /**
       * The info button appears only for drivers in pick mode.
       */
      fun bind(item: Any?) {
        this.item = item

        // A null item is the entry leading back to the parent level
        if (item == null) {
          titleView.setText(R.string.path_local_printing)
          iconView.setImageResource(R.drawable.ic_packed)
        }

        if (item is DriverRegistry.DriverGroup) {
          titleView.text = if (item.name == "_pos_com_") getString(R.string.pos_printers) else item.name
          iconView.setImageResource(R.drawable.ic_group_twin)
        }

        val isLeaf = item is RenderSource

        if (isLeaf) {
          titleView.text = (item as RenderSource).name
          iconView.setImageResource(R.drawable.ic_driver)
        }

        actionView.visibility = if (isLeaf && isPickFlag) View.VISIBLE else View.GONE

      }

      private fun onItemClick() {
        // Clicks do nothing when the host is not a DriversActivity.
        val activity = requireActivity() as? DriversActivity ?: return

        if (item == null) {
          // The back entry acts like the back button, popping this level.
          activity.onBackPressedDispatcher.onBackPressed()
        }

        if (item is DriverRegistry.DriverGroup) {
          parentFragmentManager.beginTransaction()
            .replace(R.id.container, newFragment(isPickFlag, ArrayList(pathList + (item as DriverRegistry.DriverGroup).name)))
            .setReorderingAllowed(true)
            .addToBackStack(null)
            .commit()
        }

        if (item is RenderSource) {
          if (isPickFlag) returnResult(item as RenderSource)
          else DriverActivity.start(activity, item as RenderSource)
        }

      }

      private fun onInstallClick() {
        // The button is only visible on drivers, so the item here is a RenderSource.
        resultLauncher.launch(item as RenderSource)
      }

    }

    fun returnResult(driver: RenderSource) {
      // The extras set here are what getDriverFromIntent reads back through PickDriverContract.
      requireActivity().setResult(Activity.RESULT_OK, Intent().putDriverExtras(driver))
      requireActivity().finish()
    }
  }

  class DriversSearchSuggestionsProvider : BaseSuggestionsProvider() {

    companion object {

      fun getAuthority(context: Context?): String? {
        return context?.getString(R.string.drivers_authority)
      }

      fun saveRecentQuery(context: Context, query: String) {
        // Saves the query for recent-search suggestions under the authority from
        // R.string.drivers_authority.
        BaseSuggestionsProvider.saveQuery(context, getAuthority(context)!!, query)
      }

    }

    override fun onCreate(): Boolean {
      // Suggestions are set up before the base class finishes creating the provider.
      setupSuggestions(getAuthority(context)!!)
      return super.onCreate()
    }
  }

  companion object {

    fun start(context: Context) {
      context.startActivity(Intent(context, DriversActivity::class.java))
    }

    /**
     * Defaults give the root level with no search.
     */
    private fun newFragment(isPick: Boolean, path: ArrayList<String> = arrayListOf(), query: String = ""): DriversFragment {
      val fragment = DriversFragment()
      fragment.arguments = bundleOf("is_pick" to isPick, "path" to path, "query" to query)
      return fragment
    }

    fun Intent.putDriverExtras(driver: RenderSource?): Intent {
      // A null driver writes null extras, which getDriverFromIntent turns into no result.
      return putExtra("driver_id", driver?.id).putExtra("driver_name", driver?.name)
    }

    fun getDriverFromIntent(intent: Intent?): RenderSource? {
      val driver_id = intent?.getStringExtra("driver_id")
      val driver_name = intent?.getStringExtra("driver_name")

      // Both id and name must be present; DriverRegistry.selectDriver resolves them to the driver.
      return if (driver_id != null && driver_name != null) DriverRegistry.selectDriver(driver_id, driver_name) else null
    }

    /**
     * Keys here must match those read in bundleToPrinter, or printer fields are lost when passed
     * to the activity.
     */
    private fun printerToBundle(printerInfo: PrintConfig?): Bundle? {
      return printerInfo?.let {
        bundleOf(
          "model" to it.model,
          "title" to it.title,
          "language" to it.language,
          "command" to it.command,
          "color" to it.color,
          "ipp" to it.ipp,
          "urf" to it.urf,
          "star_port" to it.starPort,
          "star_port_settings" to it.starPortSettings
        )
      }
    }

    /**
     * Missing strings come back null and missing booleans false.
     */
    private fun bundleToPrinter(bundle: Bundle?): PrintConfig? {
      return bundle?.let {
        PrintConfig(
          it.getString("model"),
          it.getString("title"),
          it.getString("language"),
          it.getString("command"),
          it.getBoolean("color", false),
          it.getBoolean("ipp", false),
          it.getString("urf"),
          it.getString("star_port"),
          it.getString("star_port_settings")
        )
      }
    }

  }

}
