package com.milevex.experiencecloud.user.login.data

/* Table and column names of the user info table. The dotted table name is quoted, so SQL reads it
   as one name and not as a qualified one. */
const val TABLE_NAME = "\"com.milevex.experiencecloud.user.info\""
const val COLUMN_NAME_USER_ID = "user_id"
const val COLUMN_NAME_PHONE = "phone"
const val COLUMN_NAME_USERNAME = "username"
