package com.milevex.experiencecloud.user.login.data

import android.content.ContentValues
import android.content.Context
import com.milevex.experiencecloud.common.database.DBHelper
import com.milevex.experiencecloud.user.login.data.model.UserInfo

class UserDB(context: Context) {
    private val helper = DBHelper(context, DATABASE_NAME, DATABASE_VERSION, SQL_CREATE_ENTRIES, SQL_DELETE_ENTRIES)

    companion object {
        // 如果更改数据库模式，则必须增加数据库版本
        const val DATABASE_VERSION = 1
        const val DATABASE_NAME = "com.milevex.experiencecloud.info.db"

        const val SQL_CREATE_ENTRIES = "CREATE TABLE IF NOT EXISTS $TABLE_NAME (" +
                "$COLUMN_NAME_USER_ID INTEGER PRIMARY KEY, " +
                "$COLUMN_NAME_PHONE TEXT, " +
                "$COLUMN_NAME_USERNAME TEXT)"
        const val SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS $TABLE_NAME"
    }

    fun insert(userId:String, username:String, phone:String): Boolean {
        val db = helper.writableDatabase

        val values = ContentValues()
        values.put(COLUMN_NAME_USER_ID, userId)
        values.put(COLUMN_NAME_USERNAME, username)
        values.put(COLUMN_NAME_PHONE, phone)
        return db.insert(TABLE_NAME, null, values) != -1L
    }

    fun loadUsers(): ArrayList<UserInfo> {
        val db = helper.readableDatabase
        val cursor = db.query(
            TABLE_NAME,
            null,
            null,
            null,
            null,
            null,
            null
        )

        val result = arrayListOf<UserInfo>()
        with(cursor) {
            while (moveToNext()) {
            }
        }
        cursor.close()
        return result
    }

    fun loadUser(id: Int): UserInfo? {
        val db = helper.readableDatabase

        // Filter results WHERE user_id = id
        val selection = "$COLUMN_NAME_USER_ID = ?"
        val selectionArgs = arrayOf("$id")

        val cursor = db.query(
            TABLE_NAME,    // The table to query
            null,       // The array of columns to return (pass null to get all)
            selection,  // The columns for the WHERE clause
            selectionArgs,  // The values for the WHERE clause
            null,  // don't group the rows
            null,  // don't filter by row groups
            null // The sort order
        )

        with(cursor) {
            while (moveToNext()) {
            }
        }
        cursor.close()
        return null
    }

    fun update(id: Int, username: String) {
        val db = helper.writableDatabase

        // New value for one column
        val values = ContentValues().apply {
            put(COLUMN_NAME_USERNAME, username)
        }

        // Which row to update, based on the user id
        val selection = "$COLUMN_NAME_USER_ID = ?"
        val selectionArgs = arrayOf("$id")
        db.update(
            TABLE_NAME,
            values,
            selection,
            selectionArgs)
    }

    fun delete(id: Int) {
        val db = helper.writableDatabase

        // SQL 查询, where id = ?
        val selection = "$COLUMN_NAME_USER_ID = ?"
        val selectionArgs = arrayOf("$id")
        db.delete(TABLE_NAME, selection, selectionArgs)
    }

    fun close() {
        helper.close()
    }
}

/* Table and column names of the user info table. The dotted table name is quoted, so SQL reads it
   as one name and not as a qualified one. */
const val TABLE_NAME = "\"com.milevex.experiencecloud.user.info\""
const val COLUMN_NAME_USER_ID = "user_id"
const val COLUMN_NAME_PHONE = "phone"
const val COLUMN_NAME_USERNAME = "username"
