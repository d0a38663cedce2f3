/*
 * Reads every zip into one path-to-bytes map, then, file by file, backs up the existing game file
 * and writes the new bytes. read and write choose their route from Config.injectType at each call.
 * The SAF route walks the granted tree from the game's root URI one name at a time and creates
 * folders only for a write.
 */
package com.quavidex.santoriu.engine

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import com.drareren.injector.enums.InjectType
import com.drareren.injector.utils.Constants
import com.drareren.injector.utils.Debugger
import com.quavidex.santoriu.storage.ShizukuManager
import java.io.File
import java.io.FileNotFoundException
import java.util.zip.ZipInputStream

/**
 * Writes the files of script zips (paths relative to the game's dragon2017/assets folder) through the current
 * access mode: plain files (legacy), DocumentsContract under the granted tree (SAF), or Shizuku.
 */
object Injector {
    /** Later zips win over earlier ones; each overwritten file is first copied to files/backups/<backupId>/. */
    fun inject(context: Context, zips: List<ByteArray>, backupId: String): List<String> {
        // Insertion-ordered: given zips A (x, y) and B (y), x is written first, then y with B's
        // bytes in its first-seen place.
        val files = LinkedHashMap<String, ByteArray>()
        // Every zip is read before anything is written, so an entry with a '..' segment fails the
        // apply with no file touched.
        for (zip in zips) ZipInputStream(zip.inputStream()).use { zin ->
            generateSequence { zin.nextEntry }.filter { !it.isDirectory }.forEach { e ->
                require(e.name.split('/').none { it == ".." }) { "bad entry ${e.name}" }
                files[e.name] = zin.readBytes()
            }
        }
        val backup = File(context.filesDir, "backups/$backupId")
        val saf = Config.injectType.let { it == InjectType.OLD_PERMISSION || it == InjectType.NEW_PERMISSION }
        files.forEach { (path, bytes) ->
            val doc = if (saf) document(context, path, false) else null // the existing document, found once
            // A backup exists only for files that were already there; each copy is made right
            // before that file's own write.
            read(context, path, doc)?.let { old -> File(backup, path).apply { parentFile!!.mkdirs() }.writeBytes(old) }
            write(context, path, bytes, doc)
            Debugger.getInstance().logD("wrote $path")
        }
        return files.keys.toList()
    }

    private val gamePath get() = Constants.getGamePath(Mlbb.PACKAGE)

    /**
     * null means there is nothing to back up: a failing cat under Shizuku, no regular file in
     * legacy mode, or no document under SAF.
     */
    private fun read(context: Context, path: String, doc: Uri?): ByteArray? = when (Config.injectType) {
        InjectType.SHIZUKU -> ShizukuManager.readFile("$gamePath/$path")
        InjectType.LEGACY -> File(gamePath, path).takeIf { it.isFile }?.readBytes()
        else -> doc?.let { context.contentResolver.openInputStream(it)!!.use { s -> s.readBytes() } }
    }

    /**
     * "wt" truncates, so a shorter new file leaves none of the old bytes behind.
     */
    private fun write(context: Context, path: String, bytes: ByteArray, doc: Uri?) = when (Config.injectType) {
        InjectType.SHIZUKU -> ShizukuManager.writeFile("$gamePath/$path", bytes)
        InjectType.LEGACY -> File(gamePath, path).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        else -> context.contentResolver.openOutputStream(doc ?: document(context, path, true)!!, "wt")!!.use { it.write(bytes) }
    }

    /** The document of path under the assets folder of the granted tree; missing folders and file made when create. */
    private fun document(context: Context, path: String, create: Boolean): Uri? {
        val cr = context.contentResolver
        var doc = Constants.getGameUri(Config.injectType, Mlbb.PACKAGE)
        val names = path.split('/')
        // Example for a/b.bin: a is looked up under the root and, when creating, made as a folder;
        // b.bin is then found, or made as an octet-stream file under it.
        names.forEachIndexed { i, name ->
            val dir = i < names.lastIndex
            // Without create, the first missing name ends the walk with null; a null from
            // createDocument throws.
            doc = child(context, doc, name) ?: if (!create) return null else
                DocumentsContract.createDocument(cr, doc, if (dir) Document.MIME_TYPE_DIR else "application/octet-stream", name)
                    ?: throw FileNotFoundException("cannot create $name")
        }
        return doc
    }

    private fun child(context: Context, parent: Uri, name: String): Uri? {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(parent, DocumentsContract.getDocumentId(parent))
        // A linear scan that matches the display name exactly; the first match wins, and a null
        // cursor counts as not found.
        context.contentResolver.query(children, arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME), null, null)?.use { c ->
            while (c.moveToNext()) if (c.getString(1) == name) return DocumentsContract.buildDocumentUriUsingTree(parent, c.getString(0))
        }
        return null
    }
}
