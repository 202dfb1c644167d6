package com.milevex.experiencecloud.ui.files.data

/**
 * Only id through currentPosition's stored subset round-trips through RecordingDB; expanded,
 * pressed, shouldBeReset and currentPosition are never written, so loaded rows always get their
 * defaults.
 */
data class Recording(
    val id: String = "",
    val name: String = "",
    val absPath: String = "",
    val display: String = "",
    val createDate: String = "",
    val size: Int = 0,
    val duration: Int = 0, // duration in seconds
    val autoUpload: Int = 0,
    var uploaded: Int = 0,
    var customer: String? = null,
    var link: String? = null,
    var expanded: Boolean = true,
    var pressed: Boolean = false,
    var shouldBeReset: Boolean = true, // flag to indicate that this audio file shouldn't play from where the user left off
    var currentPosition: Int = 0 // the user current location for the playing audio file if it was not completed
) {
    /**
     * Built from the fields that equals compares and that never change, so equal recordings hash
     * alike and a recording keeps its hash while its state changes.
     */
    override fun hashCode(): Int {
        return listOf(id, name, absPath, display, createDate, size, duration).hashCode()
    }

    /**
     * Value equality over the stored fields plus expanded, pressed and shouldBeReset; autoUpload
     * and currentPosition are not compared, so recordings differing only in those count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Recording

        if (id != other.id) return false
        if (name != other.name) return false
        if (absPath != other.absPath) return false
        if (display != other.display) return false
        if (createDate != other.createDate) return false
        if (size != other.size) return false
        if (duration != other.duration) return false
        if (customer != other.customer) return false
        if (link != other.link) return false
        if (uploaded != other.uploaded) return false
        if (expanded != other.expanded) return false
        if (pressed != other.pressed) return false
        if (shouldBeReset != other.shouldBeReset) return false

        return true
    }
}
