/*
 * Shows recordings in a RecyclerView as a flat list of sealed DataItem rows (group headers,
 * recording rows, footers and a closing bottom row), picking a holder and layout by each row's
 * kind. A tap on a recording row changes flags on its Recording and calls notifyItemChanged, and
 * the rebind then opens or closes the row with a ConstraintSet height change. Playback goes
 * through the shared Player object, whose state callbacks go to the listener of the last row whose
 * play button was tapped; a Handler loop on that row advances its progress once per second.
 * Uploads read the file's duration, record details in RecordingDB, then run Uploader.prepare and
 * Uploader.upload, updating the row when they finish.
 */
package com.milevex.experiencecloud.ui.files.ui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import com.milevex.experiencecloud.R
import com.milevex.experiencecloud.audio.Handy
import com.milevex.experiencecloud.audio.PLYState
import com.milevex.experiencecloud.audio.Player
import com.milevex.experiencecloud.audio.PlayerStateListener
import com.milevex.experiencecloud.audio.Recorder
import com.milevex.experiencecloud.common.BLACK_FONT_COLOR
import com.milevex.experiencecloud.common.DLog
import com.milevex.experiencecloud.common.NORMAL_GREY_COLOR
import com.milevex.experiencecloud.common.formatSecondsToHMS
import com.milevex.experiencecloud.common.getCountTime
import com.milevex.experiencecloud.common.getPxFrom
import com.milevex.experiencecloud.common.isNetworkAvailable
import com.milevex.experiencecloud.ui.files.data.Recording
import com.milevex.experiencecloud.ui.files.data.RecordingDB
import com.milevex.experiencecloud.ui.home.CustomerInfoRegistrationDialog
import com.milevex.experiencecloud.upload.Uploader
import com.milevex.experiencecloud.user.Constant
import com.milevex.experiencecloud.user.data.User

/**
 * context may be null; the upload handler then does nothing, and when it is set it must be an
 * Activity because the network check casts it. The adapter changes the Recording objects inside
 * dataSource but never adds or removes entries.
 */
class FileAdapter(val context: Context?, private val dataSource: ArrayList<DataItem>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Adapter position of the last row whose gesture area was tapped; a tap on another row reads
     * it to close that row first.
     */
    private var lastPlayedPosition: Int? = null

    /**
     * Each view type maps to one layout below; onCreateViewHolder and getItemViewType must keep
     * the same four pairs.
     */
    companion object {
        const val ITEM_VIEW_TYPE_HEADER = -100
        const val ITEM_VIEW_TYPE_FILE_ITEM = -200
        const val ITEM_VIEW_TYPE_FOOTER = -300
        const val ITEM_VIEW_TYPE_BOTTOM = -400
        val headerLayoutRes = R.layout.list_item_file_header
        val fileItemLayoutRes = R.layout.list_item_file
        val footerLayoutRes = R.layout.list_item_file_footer
        val bottomLayoutRes = R.layout.list_item_loaded_all
    }

    /**
     * Counts every row kind, headers, footers and the bottom row included, not only recordings.
     */
    override fun getItemCount() = dataSource.size


    private fun inflateView(parent: ViewGroup, layoutRes: Int): View {
        return LayoutInflater.from(parent.context).inflate(layoutRes, parent, false);
    }

    /**
     * The else branch cannot be reached from getItemViewType, which returns only these four
     * values.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
       return when (viewType) {
            ITEM_VIEW_TYPE_HEADER -> GroupHeader(inflateView(parent, headerLayoutRes))
            ITEM_VIEW_TYPE_FILE_ITEM -> FileItem(inflateView(parent, fileItemLayoutRes))
            ITEM_VIEW_TYPE_FOOTER -> GroupFooter(inflateView(parent, footerLayoutRes))
            ITEM_VIEW_TYPE_BOTTOM -> ListBottom(inflateView(parent, bottomLayoutRes))
            else -> throw ClassCastException("Unknown viewType ${viewType}")
        }
    }

    /**
     * Click listeners are set again on every bind and capture this bind's position and item, so
     * each rebind replaces the previous handlers.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is GroupHeader -> {
                (getItem(position) as DataItem.Header)
                    .run {
                        holder.bindData(desc, date)
                    }
            }
            is GroupFooter -> {
             // nothing to bind
            }
            is FileItem -> {
                // Safe to cast because getItemViewType gave FILE_ITEM only for DataItem.Item.
                val item = getItem(position) as DataItem.Item
                holder.run {
                    this.bindData(item.file)
                    this.gesture.setOnClickListener {
                        val last = lastPlayedPosition
                        // A tap on a different row while the last one is open (expanded false)
                        // only closes that one. Example: row 3 open, tap row 5: row 3 gets
                        // expanded = true, is rebound closed, and row 5 stays as it was with
                        // lastPlayedPosition still 3. A second tap on row 5 falls through and
                        // toggles it.
                        if (last != null && last != position && last < itemCount) {
                            with(dataSource[last] as DataItem.Item) {
                                if (!this.file.expanded) {
                                    this.file.expanded = true
                                    notifyItemChanged(last)
                                    return@setOnClickListener
                                }
                            }
                        }
                        // pressed = true is what lets bindData apply the open or closed layout;
                        // notifyItemChanged then rebinds this row so that happens.
                        item.file.expanded = !item.file.expanded
                        item.file.pressed = true
                        notifyItemChanged(position)
                        lastPlayedPosition = position
                    }
                    this.playBtn.setOnClickListener{
                        // Stays unclickable until the player reports a state; change() in
                        // registerListener sets it clickable again.
                        this.playBtn.isClickable = false
                        // The row whose play button is tapped takes the player's callbacks, so
                        // binding other rows leaves them with it. Once playback starts, later play
                        // taps pause or resume instead of restarting the file.
                        this.registerListener {
                            if (it == PLYState.Playing) {
                                item.file.shouldBeReset = false
                            }
                        }
                        operatePlayer(item.file)
                    }
                    this.uploadBtn.setOnClickListener {
                        // With a null context the let gives null, which is not false, so this
                        // check passes and the next line returns instead.
                        if (context?.let { isNetworkAvailable(it as Activity) } == false) {
                            Toast.makeText(context, "请检查网络连接", Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }
                        if (context == null) {
                            return@setOnClickListener
                        }
                        // uploaded == 1 marks a file as already sent, so no second upload starts.
                        if (item.file.uploaded == 1) {
                            Handler(Looper.getMainLooper()).post {
                                Toast.makeText(
                                    context,
                                    "此文件已上传，当前上传按钮系为错误显示",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            return@setOnClickListener
                        }

                        // Marks the in-memory Recording uploaded and posts the rebind to the main
                        // looper, so status text and icon refresh whatever thread the upload
                        // callback uses.
                        val completion: () -> Unit = {
                            item.file.uploaded = 1
                            Handler(Looper.getMainLooper()).post {
                                notifyItemChanged(position)
                            }
                        }

                        // autoUpload 1 asks for customer and link in a dialog first, 2 uploads
                        // straight away with both empty, and any other value does nothing.
                        when (item.file.autoUpload) {
                            1 -> alertDialog(context, item.file.absPath, completion)
                            2 -> autoUploadRecording(context, item.file.absPath, completion)
                            else -> {}
                        }
                    }
                }
            }
            is ListBottom -> {
                // A size of 1 means only the Bottom item exists, so the empty-list text is shown.
                // Otherwise the layout's own text is put back, as the holder may have shown either.
                if (dataSource.size == 1) {
                    holder.bindData("暂无数据")
                } else {
                    holder.bindData(holder.itemView.context.getString(R.string.loaded_all))
                }
            }
        }

    }

    /**
     * The when needs no else because DataItem is sealed and all four subclasses are listed.
     */
    override fun getItemViewType(position: Int): Int {
        return when(getItem(position)) {
            is DataItem.Header -> ITEM_VIEW_TYPE_HEADER
            is DataItem.Item -> ITEM_VIEW_TYPE_FILE_ITEM
            is DataItem.Footer -> ITEM_VIEW_TYPE_FOOTER
            is DataItem.Bottom -> ITEM_VIEW_TYPE_BOTTOM
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside dataSource.
     */
    private fun getItem(position: Int) = dataSource[position]


    // MARK- define the viewHolder

    class GroupHeader(v: View): RecyclerView.ViewHolder(v) {
        private val descTV = v.findViewById<TextView>(R.id.group_desc)
        private val dateTV = v.findViewById<TextView>(R.id.date)

        fun bindData(desc: String, date: String) {
            descTV.text = desc
            dateTV.text = date
        }
    }

    /**
     * One holder is reused for many recordings as rows recycle; recording is set in bindData and
     * read later by updateProgress, so bindData must run before any player callback or tick
     * reaches it.
     */
    class FileItem(v: View): RecyclerView.ViewHolder(v) {

        private lateinit var recording: Recording
        /**
         * Handler() takes the looper of the thread that first reads it, here the main thread,
         * since binding and clicks run there.
         */
        private val handler by lazy { Handler() }
        /**
         * Non-null only while the row is open; each run calls updateProgress(Playing), which posts
         * it again after 1000 ms, making a one-second loop until Pause, Stop or Error removes it.
         */
        private var runnable: Runnable? = null
        val gesture: View = v.findViewById(R.id.gesture)
        val playBtn: ImageView = v.findViewById(R.id.play)
        val uploadBtn: ImageView = v.findViewById(R.id.upload)
        private val title: TextView = v.findViewById(R.id.filename)
        private val status: TextView = v.findViewById(R.id.status)
        private val duration: TextView = v.findViewById(R.id.duration)
        private val createDate: TextView = v.findViewById(R.id.create_time)
        private val startDate: TextView = v.findViewById(R.id.start_time)
        private val endDate: TextView = v.findViewById(R.id.end_time)
        private val layout: ConstraintLayout = v.findViewById(R.id.sub_layout)
        private val progressBar: ProgressBar = v.findViewById(R.id.progressBar)

        /**
         * currentState runs first on every state, so the caller's reaction (clearing shouldBeReset
         * on Playing) happens before the icon and timer change.
         */
        fun registerListener(currentState: (PLYState) -> Unit) {
            Player.setListener(object: PlayerStateListener {
                override fun change(state: PLYState) {
                    currentState.invoke(state)
                    DLog.log("回调了: ${state.name}")
                    playBtn.isClickable = true
                    when(state) {
                        PLYState.Playing, PLYState.Resume -> {
                            setPlayStateResource(true)
                            // Playing or Resume starts the tick loop at once; with a null runnable
                            // (row closed) change returns here and no ticks start.
                            handler.postDelayed(runnable?: return, 0)
                        }
                        else -> {
                            setPlayStateResource(false)
                            updateProgress(state)
                        }
                    }
                }
            })
        }

        /**
         * The clone is taken on first use, so it copies the layout's constraints as they are at
         * that moment; only expand_collapse's height differs between the two sets.
         */
        private val collapsedConstraintSet by lazy {
            ConstraintSet().apply {
                clone(layout)
                constrainHeight(R.id.expand_collapse, 0)
            }
        }

        /**
         * getPxFrom turns 200 into pixels for the open height.
         */
        private val expandedConstraintSet by lazy {
            ConstraintSet().apply {
                clone(layout)
                constrainHeight(R.id.expand_collapse, getPxFrom(200))
            }
        }

        /**
         * shouldBeReset true starts the file from the beginning; otherwise the tap follows the
         * player's global state. Example: the first tap starts playback and the Playing callback
         * clears shouldBeReset, the next tap while Playing pauses, the next while Pause resumes,
         * and a Stop or other state plays the file again.
         */
        fun operatePlayer(recording: Recording) {
            if (recording.shouldBeReset) {
                Player.playWith(recording.absPath)
            } else {
                when(Player.state) {
                    PLYState.Playing -> Player.pause()
                    PLYState.Pause -> Player.resume()
                    PLYState.Resume -> Player.pause()
                    else -> Player.playWith(recording.absPath)
                }
            }
        }

        /**
         * Called with Playing by the tick runnable and with any non-playing state by the player
         * listener; every call also redraws both time labels and the bar.
         */
        private fun updateProgress(state: PLYState) {
            when(state) {
                PLYState.Playing, PLYState.Resume -> {
                    runnable?.let { handler.postDelayed(it, 1000) }
                }
                PLYState.Pause -> {
                    runnable?.let { handler.removeCallbacks(it) }
                }
                PLYState.Stop -> {
                    runnable?.let { handler.removeCallbacks(it) }
                    setPlayStateResource(false)
                    // Stop also rewinds the stored position so the labels below show 0 and the
                    // full duration.
                    recording.currentPosition = 0
                }
                PLYState.Error -> {
                    runnable?.let { handler.removeCallbacks(it) }
                    setPlayStateResource(false)
                }
                else -> {}
            }

            // Remaining time is duration minus position, clamped at 0. Example: duration 90,
            // position 95 gives t = 0, shown as "-" plus the formatted 0.
            startDate.text = formatSecondsToHMS(recording.currentPosition)
            recording.duration.let {
                var t = it - recording.currentPosition
                if (t < 0) {
                    t = 0
                }
                val formatted = formatSecondsToHMS(t)
                endDate.text = "-$formatted"
            }

            // Percentage of the duration played. Example: position 30, duration 120 gives 3000 /
            // 120 = 25.
            val progress = ((recording.currentPosition.toFloat()* 100) / recording.duration).toInt()
            progressBar.progress = progress

            // Only a playing tick counts, and counting stops at duration, so progress tops out at
            // 100.
            if (state == PLYState.Playing && recording.currentPosition < recording.duration) {
                // The increment comes after the labels are drawn, so each tick shows the position
                // from before it; the first tick shows 0 and moves to 1.
                recording.currentPosition += 1
            }
        }

        /**
         * Text and upload state are refreshed on every bind; a row that was never pressed returns
         * before any layout change and keeps the layout's own height.
         */
        fun bindData(recording: Recording) {
            this.recording = recording
            // Uploaded rows get icon 0, which clears the upload button's background.
            val (desc, icon) = when(recording.uploaded) {
                1 -> "已上传" to 0
                else -> "未上传" to R.drawable.file_upload_icon
            }
            val durationReadable = formatSecondsToHMS(recording.duration)
            var displayName = ""
            // Joins the pieces back with no separator, so every '-' is removed. Example: "a-b-c"
            // becomes "abc".
            recording.display.split("-").forEach {
                displayName += it
            }
            title.text = displayName
            duration.text = durationReadable
            endDate.text = "-$durationReadable"
            // characters 8..14 of the file name hold the creation time as HHmmss
            val text = recording.name.substring(8 until 14).run { "${substring(0 until 2)}:${substring(2 until 4)}:${substring(4 until 6)}" }
            createDate.text = text
            status.text = desc
            status.setTextColor(if (recording.uploaded == 1) Color.parseColor(BLACK_FONT_COLOR) else Color.parseColor(NORMAL_GREY_COLOR))
            uploadBtn.setBackgroundResource(icon)

            if (!recording.pressed) {
                return
            }

            // Animates the height change made by whichever ConstraintSet is applied below.
            TransitionManager.beginDelayedTransition(layout)
            // Here expanded true means the row is shown collapsed. Closing resets the row to play
            // from the start. It also clears runnable so a later Playing callback starts no ticks,
            // and stops the player if this row has played since it was opened; a closed row bound
            // again leaves another row's playback alone.
            if (recording.expanded) {
                val played = !recording.shouldBeReset
                recording.shouldBeReset = true
                recording.currentPosition = 0
                runnable = null
                if (played) {
                    when(Player.state) {
                        PLYState.Playing -> Player.pause()
                        else -> {}
                    }
                    Player.stop(false)
                }
                setPlayStateResource(false)
                collapsedConstraintSet.applyTo(layout)
            } else {
                // A fresh runnable on each open, so the tick loop refers to this holder and its
                // current recording.
                runnable = Runnable {
                    updateProgress(PLYState.Playing)
                }
                setPlayStateResource(false)
                // Opening re-enables the play button and resets bar and labels to the start, since
                // the holder may still show another recording's state.
                playBtn.isClickable = true
                progressBar.progress = 0
                startDate.text = formatSecondsToHMS(0)
                endDate.text = "-${formatSecondsToHMS(recording.duration)}"
                expandedConstraintSet.applyTo(layout)
            }
        }

        private fun setPlayStateResource(isPlaying: Boolean) {
            if (isPlaying) {
                playBtn.setBackgroundResource(R.drawable.file_playing_playing)
            } else {
                playBtn.setBackgroundResource(R.drawable.file_recordings_pausing)
            }
        }

        /**
         * The listeners below call dismiss on this field, which is assigned before show, so it is
         * set by the time either button is pressed.
         */
        private lateinit var dialog: CustomerInfoRegistrationDialog
        /**
         * Confirm passes the customer and link typed in the dialog to uploadRecording and then
         * dismisses; cancel only dismisses.
         */
        fun alertDialog(context: Context, abs: String, completion: () -> Unit) {
            dialog = CustomerInfoRegistrationDialog(context, R.style.customer_info_registration, object: CustomerInfoRegistrationDialog.PressCancelListener {
                override fun cancel() {
                    dialog.dismiss()
                }
            }, object: CustomerInfoRegistrationDialog.PressConfirmListener {
                override fun confirm(customer: String, link: String) {
                    uploadRecording(context, abs, customer, link, completion)
                    dialog.dismiss()
                }
            })
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }

        /**
         * Same upload with empty customer and link, with no dialog.
         */
        fun autoUploadRecording(context: Context, abs: String, completion: () -> Unit) {
            uploadRecording(context, abs, "", "", completion)
        }

        /**
         * Handy reports the duration in milliseconds, converted to whole seconds by truncation.
         * Example: 4500 gives 4; 900 gives 0, so a toast is shown and nothing is uploaded. An
         * exception while reading is swallowed and the upload goes ahead unchecked; handy.release
         * runs either way.
         */
        private fun uploadRecording(context: Context, abs: String, customer: String, link: String, completion: () -> Unit) {
            try {
                var duration = 0
                Handy().also { handy ->
                    try {
                        handy.getDuration(abs)?.let {
                            duration = (it.toDouble().times(0.001)).toInt()
                        }
                    } finally {
                        handy.release()
                    }
                }
                if (duration <= 0) {
                    showToast(context, "文件时长为0,上传失败")
                    return
                }
            } catch (_: Exception) {
            }

            // The shared progress and hint views in Constant are shown with a running count timer
            // and hidden again on every outcome below.
            Constant.fileProgress.visibility = View.VISIBLE
            Constant.fileHint.visibility = View.VISIBLE
            getCountTime(context, Constant.fileProgress, Constant.fileHint).start()

            // The database is opened per upload and closed once on each of the success, error and
            // prepare-failure paths. The first write stores customer and link for this path before
            // any network call.
            RecordingDB(context, User.userId).also { db ->
                db.updateWithPath(abs, Recording(customer = customer, link = link))
                // Uploading starts only after prepare succeeds; its second lambda handles a failed
                // prepare, falling back to a fixed message when no text is given.
                Uploader.prepare({
                    performUpload(abs, {
                        db.updateWithPath(abs, Recording(uploaded = 1))
                        db.close()
                        completion()
                        Constant.fileProgress.visibility = View.INVISIBLE
                        Constant.fileHint.visibility = View.INVISIBLE
                        showToast(context, "上传成功")
                        Recorder.stopRecording("")
                    }, {
                        Constant.fileProgress.visibility = View.INVISIBLE
                        Constant.fileHint.visibility = View.INVISIBLE
                        when(it) {
                            "文件名已存在" -> {
                                db.updateWithPath(abs, Recording(uploaded = 1))
                                db.close()
                                completion()
                                showToast(context, "上传成功")
                            }
                            else -> {
                                db.close()
                                showToast(context, it ?: "上传失败")
                            }
                        }
                    })
                }, {
                    db.close()
                    Constant.fileProgress.visibility = View.INVISIBLE
                    Constant.fileHint.visibility = View.INVISIBLE
                    showToast(context, it ?: "准备失败")
                })
            }

        }

        /**
         * Passes Uploader.upload's success and error callbacks through unchanged.
         */
        fun performUpload(abs: String, completion: () -> Unit, error: (String?) -> Unit) {
            Uploader.upload(abs, {
                completion()
            }, {
                error(it)
            })
        }

        /**
         * Posting to the main looper lets this be called from any thread.
         */
        fun showToast(context: Context, msg: String) {
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Footer rows have no content to bind.
     */
    class GroupFooter(v: View): RecyclerView.ViewHolder(v)

    class ListBottom(v: View): RecyclerView.ViewHolder(v) {
        private val textView: TextView = v.findViewById(R.id.loaded_all)
        /**
         * A null content leaves the current text as it is.
         */
        fun bindData(content: String?) {
            content?.let { textView.text = content }
        }
    }

    /**
     * Sealed so the when in getItemViewType is exhaustive; Footer and Bottom are singletons that
     * hold no data.
     */
    sealed class DataItem() {
        data class Header(val desc: String, val date: String): DataItem()
        data class Item(val file: Recording): DataItem()
        object Footer: DataItem()
        object Bottom: DataItem()
    }
}
