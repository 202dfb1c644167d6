/*
 * Callbacks a list screen invokes to load more items or refresh.
 */
package com.milevex.experiencecloud.common

interface BehaviorListener {

    fun loadMore()

    fun refresh()

}
