/*
 * Downloads an APK update through the system download manager, then hands the finished file to the
 * package installer while the activity is in the foreground. Shared preferences keep the download
 * id, its source URL and an installPending flag, so a pending install outlives the activity
 * instance. start enqueues a new download or reuses a matching one. The completion receiver and
 * onResume both lead into check, which installs, asks for install permission, or reports failure.
 * The host must call onResume and onPause with its lifecycle and close when finished, because init
 * registers the receiver.
 */
package app.bellatec.android

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Toast

class ApkDownloads(
    private val activity: Activity,
) {
    private val manager = activity.getSystemService(DownloadManager::class.java)
    /**
     * Holds the keys "id", "url" and "installPending"; installPending is true from the moment
     * start succeeds until check installs, fails or is declined.
     */
    private val prefs = activity.getSharedPreferences("apk-download", Activity.MODE_PRIVATE)
    /**
     * Non-null while the install-permission dialog is showing; check returns early while it is
     * set, so at most one dialog exists.
     */
    private var permissionDialog: AlertDialog? = null
    /**
     * check acts only while this is true, so a download that finishes in the background waits for
     * the next onResume.
     */
    private var resumed = false
    private val complete = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
            // The two defaults differ (-1 and -2), so a broadcast without an id never matches when
            // nothing is stored.
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == prefs.getLong("id", -2)) check()
        }
    }
    /**
     * True from tapping continue in the permission dialog until the next onResume, which keeps
     * check from reopening the dialog meanwhile.
     */
    private var settingsOpened = false

    init {
        // The registration lasts until close unregisters it.
        activity.registerReceiver(complete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED)
    }

    fun onResume() {
        resumed = true
        // Coming back from the settings screen without the permission drops the pending install,
        // so the dialog does not return on every resume. If the permission was granted, the flag
        // stays set and the check below installs.
        if (settingsOpened && !activity.packageManager.canRequestPackageInstalls()) prefs.edit().putBoolean("installPending", false).apply()
        settingsOpened = false
        check()
    }
    fun onPause() { resumed = false }

    fun close() {
        resumed = false
        permissionDialog?.dismiss()
        permissionDialog = null
        activity.unregisterReceiver(complete)
    }

    private fun check() {
        if (!resumed || !prefs.getBoolean("installPending", false) || permissionDialog != null || settingsOpened) return
        // A stored id of zero or below, including the -1 default, means nothing was enqueued.
        val id = prefs.getLong("id", -1); if (id <= 0) return
        try {
            // Status of the pending download, or null when the download manager no longer knows it.
            val status = manager.query(DownloadManager.Query().setFilterById(id))?.use {
                if (it.moveToFirst()) it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) else null
            }
            // Only a successful download goes on. Pending, running, paused or unknown states
            // return and wait for the next broadcast or resume.
            when (status) {
                // Clearing the flag first makes the failure toast appear once, not on every
                // resume.
                DownloadManager.STATUS_FAILED -> { prefs.edit().putBoolean("installPending", false).apply(); return notice(R.string.apk_download_failed) }
                DownloadManager.STATUS_SUCCESSFUL -> Unit
                else -> return
            }
            val uri = manager.getUriForDownloadedFile(id) ?: return
            // installPending stays set here, so granting the permission in settings leads to the
            // install on the following onResume.
            if (!activity.packageManager.canRequestPackageInstalls()) {
                permissionDialog = AlertDialog.Builder(activity)
                    .setTitle(R.string.apk_install_permission_title)
                    .setMessage(R.string.apk_install_permission_message)
                    .setPositiveButton(R.string.apk_install_continue) { _, _ ->
                        permissionDialog = null
                        settingsOpened = true
                        val settings = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
                        // If the settings screen cannot be opened, the pending install is
                        // abandoned.
                        runCatching { activity.startActivity(settings) }.onFailure {
                            settingsOpened = false
                            prefs.edit().putBoolean("installPending", false).apply()
                            notice(R.string.apk_install_failed)
                        }
                    }
                    .setNegativeButton(R.string.apk_install_later) { _, _ ->
                        permissionDialog = null
                        prefs.edit().putBoolean("installPending", false).apply()
                    }
                    .setOnCancelListener {
                        permissionDialog = null
                        prefs.edit().putBoolean("installPending", false).apply()
                    }
                    .create()
                permissionDialog?.show()
                return
            }
            // Cleared before launching, so returning from the installer does not start it a second
            // time.
            prefs.edit().putBoolean("installPending", false).apply()
            activity.startActivity(installIntent(uri))
        } catch (_: RuntimeException) {
            notice(R.string.apk_install_failed)
        }
    }

    /**
     * Returns false only for a URL that accepts rejects. Any other outcome returns true, including
     * an enqueue failure, which shows a toast instead.
     */
    fun start(uri: Uri): Boolean {
        if (!accepts(uri)) return false
        return try {
            // Reuse an earlier download of the same URL while it is running or its file is still readable.
            if (prefs.getString("url", null) == uri.toString()) {
                val id = prefs.getLong("id", -1)
                val active = manager.query(DownloadManager.Query().setFilterById(id))?.use {
                    if (!it.moveToFirst()) return@use false
                    when (it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                        DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PAUSED ->
                            true.also { prefs.edit().putBoolean("installPending", true).apply(); notice(R.string.apk_download_running) }
                        DownloadManager.STATUS_SUCCESSFUL -> manager.getUriForDownloadedFile(id)?.let { file ->
                            val readable = runCatching { activity.contentResolver.openFileDescriptor(file, "r")?.use { true } ?: false }.getOrDefault(false)
                            if (readable) true.also { prefs.edit().putBoolean("installPending", true).apply(); check() } else false
                        } ?: false
                        else -> false
                    }
                } ?: false
                if (active) return true
            }
            // The millisecond timestamp keeps each download's file name distinct from earlier
            // ones.
            val fileName = "BellaTec-update-${System.currentTimeMillis()}.apk"
            val request = DownloadManager.Request(uri)
                .setMimeType("application/vnd.android.package-archive")
                .setTitle("BellaTec update")
                .setDescription(activity.getString(R.string.apk_download_description))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // On Q and later the file goes to the public Downloads folder; on earlier versions it
            // goes to the app's own external files directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            else request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName)
            val id = manager.enqueue(request)
            // Storing the new id replaces the old one, so completion broadcasts for earlier
            // downloads no longer match.
            prefs.edit().putLong("id", id).putString("url", uri.toString()).putBoolean("installPending", true).apply()
            notice(R.string.apk_download_started)
            true
        } catch (_: RuntimeException) {
            notice(R.string.apk_download_failed)
            true
        }
    }

    private fun notice(message: Int) = Toast.makeText(activity, message, Toast.LENGTH_LONG).show()

    companion object {
        // The read grant lets the installer open the download manager's content URI.
        fun installIntent(file: Uri) = Intent(Intent.ACTION_VIEW)
            .setDataAndType(file, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // Only the official APK over plain HTTPS on the default port is accepted.
        fun accepts(uri: Uri) = uri.scheme == "https" && uri.host == "appsite.example" &&
            (uri.port == -1 || uri.port == 443) && uri.userInfo == null && uri.fragment == null && uri.path == "/bellatec.apk"
    }
}
