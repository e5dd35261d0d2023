/*
 * Keeps multi-page capture data on disk. One capture directory holds one subdirectory per page,
 * named by a random UUID. Each key stored for a page is a file of raw bytes inside that page's
 * directory. A constructor fixes the capture directory once. After clear deletes the whole tree,
 * getPages returns an empty list, and create or store rebuild the missing directories through
 * mkdirs.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import android.content.Context
import com.mitavik.mobile.uicomponents.scenario.MultiPageImageCaptureScenario
import java.io.File
import java.util.UUID

internal class DefaultPageStorage : MultiPageImageCaptureScenario.PageStorage {
    /**
     * Parent of every page directory; page ids are used directly as child directory names.
     */
    private val captureDir: File

    constructor(context: Context) {
        captureDir = getDefaultCaptureDir(context)
    }

    /**
     * The path must be an existing directory, or IllegalArgumentException is thrown; the capture
     * subdirectory is then made inside it.
     */
    constructor(path: String) {
        captureDir = getCaptureDir(path)
    }

    override fun clear() {
        captureDir.deleteRecursively()
    }

    /**
     * Throws IllegalStateException when a directory with the new id already exists or mkdirs
     * fails, so the returned id always names a fresh, empty page.
     */
    override fun create(): String {
        val pageId = UUID.randomUUID().toString()
        val result = createPageDir(pageId)
        if (!result) {
            throw IllegalStateException("Cannot create directory $pageId")
        }
        return pageId
    }

    override fun delete(pageId: String) {
        val pageDir = getPageDir(pageId, false)
        pageDir.deleteRecursively()
    }

    override fun getPages(): List<String> {
        return getPageDirs().map { it.name }
    }

    override fun load(pageId: String, key: String): ByteArray? {
        val pageDir = getPageDir(pageId, false)
        return readMetadata(pageDir, key)
    }

    /**
     * The page directory is created if missing, so store works for any id, not just ones returned
     * by create.
     */
    override fun store(pageId: String, key: String, data: ByteArray?) {
        val pageDir = getPageDir(pageId, true)
        writeMetadata(pageDir, key, data)
    }

    private fun createPageDir(pageId: String): Boolean {
        val pageDir = getPageDir(pageId, false)
        return when {
            // An existing directory counts as failure rather than being reused.
            pageDir.exists() -> false
            pageDir.mkdirs() -> true
            else -> return false
        }
    }

    private fun getCaptureDir(path: String): File {
        val dir = File(path)
        if (!dir.exists()) {
            throw IllegalArgumentException("Path $path doesn't exist")
        }
        if (!dir.isDirectory) {
            throw IllegalArgumentException("Path $path is not a directory")
        }
        val captureDir = File(path, CAPTURE_DIR_NAME)
        // The mkdir result is ignored: an existing capture directory keeps its pages.
        captureDir.mkdir()
        return captureDir
    }

    private fun getPageDir(pageId: String, createIfNotExist: Boolean): File {
        return if (createIfNotExist) {
            File(captureDir, pageId).apply { mkdirs() }
        } else {
            File(captureDir, pageId)
        }
    }

    private fun getDefaultCaptureDir(context: Context): File {
        return File(context.filesDir, CAPTURE_DIR_NAME).apply { mkdir() }
    }

    private fun getPageDirs(): List<File> {
        // Only subdirectories count as pages, so stray files are skipped; a null listing gives an
        // empty list.
        return captureDir.listFiles()?.filter { it.isDirectory } ?: emptyList()
    }

    private fun readMetadata(pageDir: File, key: String): ByteArray? {
        val file = File(pageDir, key)
        return if (file.exists()) file.readBytes() else null
    }

    private fun writeMetadata(pageDir: File, key: String, metadata: ByteArray?) {
        val file = File(pageDir, key)
        // A null value removes the key, so a later load returns null.
        if (metadata == null) {
            file.delete()
        } else {
            // Replaces any earlier bytes stored under this key.
            file.writeBytes(metadata)
        }
    }

    companion object {
        private const val CAPTURE_DIR_NAME = "multipage_image_capture"
    }
}
