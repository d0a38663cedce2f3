package com.quavidex.santoriu.engine

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import com.drareren.injector.utils.Constants

/** The game: its package, and the SAF grant of its data folder. */
object Mlbb {
    const val PACKAGE = "com.mobile.legends"

    /**
     * Only the game's files folder (Android/data/<package>/files), where the writes go, is accepted, also in the
     * Android/\u2060data form the picker opens at on Android 13+ (MainViewModel.pickerIntent).
     */
    fun isMobileLegendsUri(uri: Uri): Boolean {
        val id = runCatching { DocumentsContract.getTreeDocumentId(uri) }.getOrNull()?.replace("\u2060", "") ?: return false
        val files = "primary:" + String.format(Constants.EXTERNAL_FILES_DIRECTORY, PACKAGE)
        return uri.authority == "com.android.externalstorage.documents" &&
            id == files
    }

    fun persistGrant(context: Context, uri: Uri, flags: Int) {
        val mode = flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        context.contentResolver.takePersistableUriPermission(uri, mode)
        Config.treeUri = uri.toString()
    }
}
