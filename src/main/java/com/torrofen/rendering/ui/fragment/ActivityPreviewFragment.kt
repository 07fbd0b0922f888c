/*
 * Shows a vertical list of page previews built from the pages LiveData of a RenderingViewModel.
 * onCreateView inflates the layout, sets up the RecyclerView with an empty PreviewAdapter, and
 * then observes the pages. Each emitted list is copied into a new ArrayList and handed to the
 * adapter.
 */
package com.torrofen.rendering.ui.fragment

import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.torrofen.printservice.PageRenderer
import com.torrofen.printhand.rendering.R
import com.torrofen.rendering.ui.adapter.PreviewAdapter
import com.torrofen.rendering.viewmodel.RenderingViewModel

class ActivityPreviewFragment : Fragment() {

    private lateinit var previewAdapter: PreviewAdapter

    private lateinit var recyclerView: RecyclerView

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_activity_preview, container, false)

        // The adapter starts empty. LiveData sends its current value once the view lifecycle is
        // active, and that fills the list.
        previewAdapter = PreviewAdapter(ArrayList())

        val layoutManager = LinearLayoutManager(activity)

        recyclerView = view.findViewById<RecyclerView>(R.id.list_preview)
        // The RecyclerView's own size does not change when items change, so updates skip a full
        // layout pass of the list's parent.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = layoutManager

        recyclerView.adapter = previewAdapter

        // ViewModelProvider(this) scopes the model to this fragment. It outlives configuration
        // changes but is not shared with the activity or other fragments.
        val model = ViewModelProvider(this).get(RenderingViewModel::class.java)

        // Bound to the view lifecycle, so this observer is removed when the view is destroyed
        // and each onCreateView adds exactly one.
        model.pages.observe(viewLifecycleOwner, Observer<List<PageRenderer>> { list ->
            previewAdapter.setItems(ArrayList(list))
        })

        view.findViewById<AppCompatTextView>(R.id.preview_prefix).text = "MockPrefix"
        view.findViewById<AppCompatTextView>(R.id.preview_name).text = "MockName"
        view.findViewById<AppCompatTextView>(R.id.preview_description).text = "MockDescription"

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
