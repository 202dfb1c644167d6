package com.milevex.experiencecloud.sqlitelog

/**
 * One recorder operation, as Recorder logs it to the server.
 */
data class Operate(
    val id: Long?,
    val userId: String,
    val time: String,
    val action: String,
    val exclusiveId: Int
)
