/*
 * Shows the current user's recordings in a list behind a loading mask. onCreateView builds the
 * views once and caches them in rootView. It then observes FilesViewModel.files, and a background
 * thread asks the view model to load. Each emitted list replaces the contents of files, the list
 * given to the adapter. When a network is available the adapter is refreshed and runnable is
 * posted 500 ms later to lift the mask or show the empty hint.
 */
package com.milevex.experiencecloud.ui.files

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.milevex.experiencecloud.R
import com.milevex.experiencecloud.common.BehaviorListener
import com.milevex.experiencecloud.common.DLog
import com.milevex.experiencecloud.common.setBehaviorListener
import com.milevex.experiencecloud.common.isNetworkAvailable
import com.milevex.experiencecloud.ui.files.data.RecordingDB
import com.milevex.experiencecloud.ui.files.ui.FileAdapter
import com.milevex.experiencecloud.user.Constant

import kotlin.concurrent.thread

class FilesFragment : Fragment() {
    /**
     * Kept across view recreation, so inflation and the view setup below run only while it is
     * still null.
     */
    private var rootView: View? = null
    /**
     * The observer clears and refills this same list, so FileAdapter keeps working on the object
     * it was given.
     */
    private val files = ArrayList<FileAdapter.DataItem>()
    private val filesViewModel: FilesViewModel by viewModels()
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var fileAdapter: FileAdapter
    private lateinit var maskView: View
    private lateinit var loading: ProgressBar  // loading
    private lateinit var hint: TextView        // loading hint
    lateinit var runnable: Runnable
    /**
     * Created on first use inside the observer on the main thread, so it binds to the main looper.
     */
    private val handler: Handler by lazy { Handler() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            DLog.log("FilesFragment: fetch rootView from recreate ---> FilesFragment")
            rootView = inflater.inflate(R.layout.fragment_files, container, false)
            rootView!!.apply {
                /*文件 -------------------------------------------------*/
                findViewById<ImageButton>(R.id.back_button).visibility = View.GONE
                findViewById<TextView>(R.id.title_textView).text = "文件"

                recyclerView = findViewById(R.id.recycler_view)
                swipeRefreshLayout = findViewById(R.id.swipe_layout)

                maskView = findViewById(R.id.loading_mask)
                loading = findViewById(R.id.progress)
                hint = findViewById(R.id.loading_text)
                // The progress bar and hint are also stored in Constant, and the hint starts with
                // the upload text.
                Constant.fileProgress = loading
                Constant.fileHint = hint
                Constant.fileHint.text = "正在上传中"
                setUpRecyclerView()
                setUpRunnable()
            }
        }

        RecordingDB(requireContext(), "").updateExceptRecording()
        RecordingDB(requireContext(), "").updateRecordingRecent()

        // Registered on every onCreateView and tied to the view lifecycle, so observers of
        // destroyed views are dropped.
        filesViewModel.files.observe(viewLifecycleOwner) {
            swipeRefreshLayout.isRefreshing = false
            // A null value leaves the previous list contents in place.
            it?.let { source ->
                files.clear()
                files.addAll(source)
            }
            // connected is null when there is no activity, which takes the no-network branch: the
            // adapter is not notified and the mask stays up.
            val connected = activity?.let { isNetworkAvailable(it) }
            if (connected == true) {
                updateBatchesRecording()
                // A non-empty list hides progress, hint and mask 500 ms later; an empty one hides
                // only the progress bar and shows the no_data text over the mask.
                handler.postDelayed(runnable, 500)
            } else
                Toast.makeText(activity, "请检查网络连接", Toast.LENGTH_LONG).show()
        }

        // Loading starts off the main thread after a 100 ms pause; the result returns through
        // postValue, so the observer still runs on the main thread.
        thread {
            Thread.sleep(100)
            loadData()
        }
        requireActivity().window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = ContextCompat.getColor(requireContext(), R.color.colorPrimary)
        }
        return rootView
    }

    private fun setUpRecyclerView() {
        fileAdapter = FileAdapter(context = activity, dataSource = files)
        recyclerView.adapter = fileAdapter
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.setBehaviorListener(object : BehaviorListener {
            override fun refresh() {
                // Pull-to-refresh only stops the spinner and does not reload data.
                swipeRefreshLayout.isRefreshing = false
            }

            override fun loadMore() {
                DLog.log("加载更多")
            }
        })
    }

    private fun setUpRunnable() {
        runnable = Runnable {
            loading.visibility = View.GONE
            if (files.isEmpty())
                hint.text = getString(R.string.no_data)
            else {
                hint.visibility = View.GONE
                maskView.visibility = View.GONE
            }
        }
    }

    private fun loadData() {
        activity?.apply { filesViewModel.loadRecordings(this) }
    }

    private fun updateBatchesRecording() {
        // Full refresh, because the observer replaced every element of files in place.
        fileAdapter.notifyDataSetChanged()
    }
}
