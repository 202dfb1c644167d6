/*
 * Opens a SQLite database built from one supplied create statement; when the version number rises,
 * the supplied delete statement runs first and the database is rebuilt, so existing rows are lost.
 */
package com.milevex.experiencecloud.common.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DBHelper (
    context: Context, name: String, version: Int,
    private val createDBSQL: String,
    private val deleteDBSQL: String
) :
    SQLiteOpenHelper(context, name, null, version) {
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(createDBSQL)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // 直接删除原始版本数据库
        db?.execSQL(deleteDBSQL)
        onCreate(db)
    }
}
