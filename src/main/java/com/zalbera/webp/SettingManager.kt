/*
 * Holds one process-wide SharedPreferences file, named like the default preferences file, and
 * reads or writes values by key. The typed call is picked from the runtime type of the value or
 * default. init must run first: until it does, getValue throws, while setValue silently does
 * nothing.
 */
package com.zalbera.webp

import android.content.Context
import android.content.SharedPreferences

object SettingManager {
    private var sharedPreferences: SharedPreferences? = null
    fun init(context: Context) {
        if (sharedPreferences == null) {
            sharedPreferences =
                context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        }
    }

    /**
     * For example, getValue("quality", 75) goes to getInt; a key stored with a different type
     * makes the getter throw ClassCastException.
     */
    fun <T> getValue(key: String, defaultValue: T): T {
        return (if(defaultValue is Boolean){
            sharedPreferences!!.getBoolean(key, defaultValue)
        }else if(defaultValue is String){
            sharedPreferences!!.getString(key, defaultValue)
        }else if(defaultValue is Int){
            sharedPreferences!!.getInt(key, defaultValue)
        }else if(defaultValue is Float){
            sharedPreferences!!.getFloat(key, defaultValue)
        }else if(defaultValue is Long){
            sharedPreferences!!.getLong(key, defaultValue)
        }else{
            // Any default that is not one of the five checked types must be a Set<String>; other
            // types fail at the cast.
            sharedPreferences!!.getStringSet(key, defaultValue as Set<String>)
        }) as T
    }

    fun <T> setValue(key: String, value: T) {
        if(value is Boolean){
            // Each write opens its own editor, and apply saves asynchronously.
            sharedPreferences?.edit()?.putBoolean(key,value)?.apply()
        }else if(value is String){
            sharedPreferences?.edit()?.putString(key,value)?.apply()
        }else if(value is Int){
            sharedPreferences?.edit()?.putInt(key,value)?.apply()
        }else if(value is Float){
            sharedPreferences?.edit()?.putFloat(key,value)?.apply()
        }else if(value is Long){
            sharedPreferences?.edit()?.putLong(key,value)?.apply()
        }else{
            sharedPreferences?.edit()?.putStringSet(key,value as Set<String>)?.apply()
        }
    }
}
