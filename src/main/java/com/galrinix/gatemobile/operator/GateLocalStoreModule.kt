/*
 * Stores string values under string keys in a private SharedPreferences file for JavaScript, and
 * settles each promise immediately; the file is opened on first use.
 */
package com.galrinix.gatemobile.operator

import android.content.Context
import android.content.SharedPreferences

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class GateLocalStoreModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
    private val preferences: SharedPreferences by lazy {
        reactContext.getSharedPreferences("gate_operator_store", Context.MODE_PRIVATE)
    }

    override fun getName(): String = "GateLocalStore"

    @ReactMethod
    fun getJson(key: String, promise: Promise) {
        // Resolves null for a key that was never set or has been removed.
        promise.resolve(preferences.getString(key, null))
    }

    @ReactMethod
    fun setJson(key: String, json: String, promise: Promise) {
        // apply() updates memory at once and disk later, so a following getJson already sees the
        // value; the string is not checked as JSON.
        preferences.edit().putString(key, json).apply()
        promise.resolve(null)
    }

    @ReactMethod
    fun remove(key: String, promise: Promise) {
        preferences.edit().remove(key).apply()
        promise.resolve(null)
    }
}
