/*
 * Wires a BehaviorListener into a RecyclerView whose parent is a SwipeRefreshLayout: a
 * pull-to-refresh calls refresh, and scrolling that comes to rest with the last adapter item
 * visible calls loadMore unless a refresh is running. The scroll listener keeps the last visible
 * position between callbacks.
 */
package com.milevex.experiencecloud.common

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

inline fun RecyclerView.setBehaviorListener(listener: BehaviorListener) = addOnScrollListener(object:RecyclerView.OnScrollListener() {

    var lastVisibleItemPosition : Int = 0
    val refreshLayout = this@setBehaviorListener.parent as? SwipeRefreshLayout
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        lastVisibleItemPosition = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        // With 20 items, only a last visible position of 19 matches; without a SwipeRefreshLayout
        // parent, loadMore never fires.
        if(newState == RecyclerView.SCROLL_STATE_IDLE && (lastVisibleItemPosition + 1) == recyclerView.adapter?.itemCount) {
            refreshLayout?.let {
                if(!it.isRefreshing) listener.loadMore()
            }
        }
    }
}).also { (this.parent as? SwipeRefreshLayout)?.setOnRefreshListener {
    listener.refresh()
} }
