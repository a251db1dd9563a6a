package ru.dralelor.vkt4.utils

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log

// Logs the content in pieces of at most 4000 characters
fun longLog(tag: String?, content: String){
    // A 9000-character string is logged as 4000, 4000 and 1000 characters, in that order.
    if(content.length>4000){
        Log.e(tag, content.substring(0, 4000))
        longLog(tag, content.substring(4000))
    }else {
        Log.e(tag, content)
    }
}

// True only when an active network reports it is connected
fun isNetworkAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetworkInfo = connectivityManager.activeNetworkInfo
    return activeNetworkInfo != null && activeNetworkInfo.isConnected
}
