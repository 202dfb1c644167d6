/*
 * Helper extensions for reading and writing SharedPreferences in private mode, showing toasts and
 * a one-button dialog, joining a path, reducing tab and text listeners to a single lambda, MD5 hex
 * hashing and checking phone numbers. Each preference helper opens the named file itself and puts
 * all its edits in one editor, then saves them asynchronously with apply.
 */
package com.milevex.experiencecloud.common

import android.app.AlertDialog
import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Toast
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.security.MessageDigest

private const val mode = Context.MODE_PRIVATE

/**
 * 通过name键获取指定的sp文件，并根据keys获取对应的value，并将这些value存入到一个List中返回
 *
 * @param name sp的文件名
 * @param keys 要读取的key列表
 * @return 获取到对应的value后，将其保存到一个List中返回
 */
fun Context.loadStrings(name: String, keys: List<String>): List<String> {
    val spCache = this.getSharedPreferences(name, mode)
    val ret = mutableListOf<String>()
    keys.forEach {
        // A missing or null value becomes "", so the result has the same size and order as keys.
        ret += spCache.getString(it, "") ?: ""
    }
    return ret
}

/**
 * 通过name键获取指定的sp文件，写入传入的Pair列表中的键值对
 *
 * @param name sp的文件名
 * @param pairs 要写入的键值对列表
 */
fun Context.storeStrings(name: String, pairs: List<Pair<String, String>>) {
    val spCache = this.getSharedPreferences(name, mode)
    val editor = spCache.edit()
    pairs.forEach {
        editor.putString(it.first, it.second)
    }
    // A single apply saves the whole batch in the background, so a read right after returns the
    // new values from memory.
    editor.apply()
}

/**
 * 通过name键获取指定的sp文件，读取对应的key的值
 *
 * @param name sp的文件名
 * @param key 要读取的key
 */
fun Context.loadBoolValue(name: String, key: String): Boolean {
    val spCache = this.getSharedPreferences(name, mode)
    // Returns false when the key is absent.
    return spCache.getBoolean(key, false)
}

/**
 * 通过name键获取指定的sp文件，写入传入的key，value
 *
 * @param name sp的文件名
 * @param key key
 * @param value value
 */
fun Context.storeBoolValue(name: String, key: String, value: Boolean) {
    val spCache = this.getSharedPreferences(name, mode)
    val editor = spCache.edit()
    editor.putBoolean(key, value)
    editor.apply()
}
/**
 * 通过name键获取指定的sp文件，根据key集合，清空指定的key
 *
 * @param name sp的文件名
 * @param keys 要删除的指定的key列表
 */
fun Context.remove(name: String, keys: List<String>) {
    val spCache = this.getSharedPreferences(name, mode)
    val editor = spCache.edit()
    keys.forEach {
        editor.remove(it)
    }
    editor.apply()
}

fun Context.showToast(msg: Int, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, msg, duration).show()
}

fun Context.showToast(msg: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, msg, duration).show()
}

fun Context.dialog(
    title: Int,
    message: Int,
    button: Int,
    cancelable: Boolean,
    callback: (() -> Unit)?
) {
    AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setNegativeButton(button) { di, i -> callback?.invoke() }
        .setCancelable(cancelable)
        .create()
        .show()
}

fun File.joinPath(path: String): String {
    // Plain joining with no normalizing: "/data" with "a.txt" gives "/data/a.txt", and "sub/"
    // gives "/data/sub/".
    return absolutePath + File.separator + path
}

fun TabLayout.onTabSelected(selectChanged: (Int) -> Unit) {
    this.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            // A null tab is ignored, and reselecting or unselecting a tab does nothing.
            tab?.apply {
                selectChanged.invoke(this.position)
            }
        }

        override fun onTabReselected(tab: TabLayout.Tab?) {
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
        }
    })
}

fun String.md5(): String {
    val bytes = MessageDigest.getInstance("MD5").digest(this.toByteArray())
    // Each digest byte becomes two lowercase hex digits, so the 16-byte MD5 gives 32 characters;
    // negative bytes are formatted unsigned.
    return bytes.joinToString("") {
        "%02x".format(it)
    }
}

fun String.isPhoneNumberValid(): Boolean {
    // Requires exactly 11 digits starting with 1 and a second digit of 3 to 9: "13800000000"
    // passes, and "12345678901" or "1380000000" fail.
    return TextUtils.isDigitsOnly(this) && this.length == 11 && this.startsWith("1")
            && !this.startsWith("10") && !this.startsWith("11") && !this.startsWith("12")
}

fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            // Only this callback forwards text, and it passes the full current text, not the
            // change.
            afterTextChanged.invoke(editable.toString())
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    })
}
