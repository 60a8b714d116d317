package com.mibevia.host

import android.Manifest
import android.content.ContentProvider
import android.provider.CallLog
import android.provider.ContactsContract
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.Reader
import java.io.StringReader

/**
 * Puts the device's contacts and call-log providers in place under Robolectric: the stand-ins
 * [ContactsProvider] (authority `com.android.contacts`) and [CallLogProvider] (`call_log`) from stubs/,
 * empty or filled from a sample file (JSON; the format is described at the top of
 * stubs/com/mibevia/host/SampleData.java).
 *
 *     HostProviders.install()                                   // empty providers
 *     HostProviders.install("sample-contacts.json")             // the shipped sample (src/test/resources/com/mibevia/host)
 *     HostProviders.install("/path/to/calls.json", false)       // a file of your own; permissions not granted
 *     HostProviders.install("""{"contacts": [{"name": "Ann", "phones": ["+1 650-555-0100"]}]}""")   // inline JSON
 *
 * `sample` is JSON text (when it starts with `{`), a file path, or else a resource name in this package.
 * More rows can be added later with `SampleData.load(contentResolver, StringReader(json))`, or with plain
 * `contentResolver.insert(CallLog.Calls.CONTENT_URI, values)` as the phone would. With `grantPermissions` (the default)
 * the app holds READ/WRITE_CONTACTS and READ/WRITE_CALL_LOG afterwards; with false it holds none of them
 * (a device whose user has not answered the permission screen yet). Each call makes new, empty providers.
 */
object HostProviders {
    private val PERMISSIONS = arrayOf(
        Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG
    )

    private var installed = emptyList<ContentProvider>()

    fun install(sample: String? = null, grantPermissions: Boolean = true) {
        val app = RuntimeEnvironment.getApplication()
        installed.forEach { it.shutdown() }
        installed = listOf(
            Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY),
            Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
        )
        // The sample is written as the phone itself would, so the app's permissions are lent for it.
        shadowOf(app).grantPermissions(*PERMISSIONS)
        sample?.let { name -> open(name).use { SampleData.load(app.contentResolver, it) } }
        if (!grantPermissions) {
            shadowOf(app).denyPermissions(*PERMISSIONS)
        }
    }

    private fun open(sample: String): Reader {
        if (sample.trimStart().startsWith("{")) {
            return StringReader(sample)
        }
        val file = File(sample)
        if (file.isFile) {
            return file.reader()
        }
        val stream = HostProviders::class.java.getResourceAsStream(sample)
            ?: throw IllegalArgumentException("no sample file or resource named $sample")
        return stream.reader()
    }
}
