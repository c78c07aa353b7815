package com.dratetro

import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.util.Log
import android.widget.EditText

import androidx.annotation.StringRes

import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.core.AuthenticationConsumer
import com.dratetro.app.android.dratetro.core.Configuration
import com.dratetro.app.android.dratetro.core.DratetroManager
import com.dratetro.app.android.dratetro.core.Feature
import com.dratetro.app.android.dratetro.core.IDratetroManagerUIO
import com.dratetro.app.android.dratetro.core.NotificationProvider
import com.dratetro.app.android.dratetro.core.RepeatingCampaignEngine
import com.dratetro.app.android.dratetro.core.cache.CacheMaintenanceEngine
import com.dratetro.base.data.ConTag
import com.dratetro.cps.interfaces.ICpsConnector
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.reactlibrary.AcraReporter
import com.reactlibrary.DratetroCorePackage
import com.bririrex.DratetroMapviewPackage

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.time.ExperimentalTime

import net.mischneider.MSREventBridgePackage

import org.acra.ACRA
import org.acra.config.CoreConfigurationBuilder
import org.acra.config.MailSenderConfigurationBuilder

import timber.log.Timber

/**
 * The program's start: hosts React Native with the app's packages, and sets up the core with the
 * backend settings, logging and crash reports. Until the React module exists it stands in for the
 * core's user interface.
 */
class MainApplication : Application(), ReactApplication, AcraReporter, IDratetroManagerUIO {

    private val reactNativeHost = object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
            listOf(MSREventBridgePackage(), DratetroCorePackage(), DratetroMapviewPackage())
    }

    /** The app log, uploaded with crash reports (GitLabSender). */
    val fileLoggerTree by lazy { FileLoggerTree(File(filesDir, "logs")) }

    override fun getReactNativeHost(): ReactNativeHost = reactNativeHost

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Crash reports go to GitLab (GitLabSenderFactory, registered in META-INF/services); e-mail
        // is only its fallback. The system's own crash handling still runs after a report.
        ACRA.init(this, CoreConfigurationBuilder()
            .withAlsoReportToAndroidFramework(true)
            .withPluginConfigurations(MailSenderConfigurationBuilder()
                .withMailTo(getString(R.string.crash_report_mail))
                .withEnabled(false)
                .build()))
    }

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree(), fileLoggerTree)
        gitLabProjectApi = setting("gitlab_api_uri", R.string.gitlab_api_uri)
        gitLabToken = setting("gitlab_token", R.string.gitlab_token)
        DratetroManager.initialize(this, this, Configuration(
            setting("backend_uri", R.string.backend_uri),
            setting("backend_key", R.string.backend_key),
            setting("backend_user", R.string.backend_user),
            setting("backend_password", R.string.backend_password),
            setting("sharing_user_token", R.string.sharing_user_token),
            setting("sharing_secret", R.string.sharing_secret),
            Feature.CRASH_REPORTING))
        Timber.i("Started with backend %s", DratetroManager.getInstance().settingsProvider.configApiUri)
        // Periodic cache maintenance, and the permission requests of time-based campaign reminders
        registerActivityLifecycleCallbacks(CacheMaintenanceEngine.getInstance(this))
        registerActivityLifecycleCallbacks(RepeatingCampaignEngine.getInstance(this))
    }

    /**
     * A setting: the system property "dratetro.<name>" where it is set (the start command and the
     * tests point the backends at the stand-in server on this machine), else the string resource.
     */
    private fun setting(name: String, @StringRes default: Int): String =
        System.getProperty("dratetro.$name") ?: getString(default)

    override fun reportToGitLab() {
        ACRA.errorReporter.handleSilentException(Exception("Log sent by the user"))
    }

    /** The React module makes itself the core's user interface once it exists. */
    private val moduleUIO: IDratetroManagerUIO?
        get() = DratetroManager.getInstance()?.managerUIO?.takeIf { it !== this }

    override fun showDownloadNotification(tag: ConTag?) {
        moduleUIO?.showDownloadNotification(tag)
    }

    override fun hideDownloadNotification(id: Long) {
        moduleUIO?.hideDownloadNotification(id)
    }

    override fun showAmbiguousFloorDialog(ambiguousFloorDialogCallback: ICpsConnector.AmbigiousFloorDialogCallback?, guessedFloor: Int): Boolean =
        moduleUIO?.showAmbiguousFloorDialog(ambiguousFloorDialogCallback, guessedFloor) ?: false

    /** Asks the user for a protected guide's password; without a visible Activity it cancels. */
    override fun getAuthenticationPassword(consumer: AuthenticationConsumer, type: Backend.Authentication.Type, attempt: Int) {
        val activity = reactNativeHost.reactInstanceManager.currentReactContext?.currentActivity
            ?: return consumer.cancelAuthentication()
        activity.runOnUiThread {
            val input = EditText(activity).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
            AlertDialog.Builder(activity)
                .setTitle(R.string.authentication_title)
                .setMessage(if (attempt > 0) R.string.authentication_retry else R.string.authentication_message)
                .setView(input)
                .setPositiveButton(android.R.string.ok) { _, _ -> consumer.authenticateWith(input.text.toString()) }
                .setNegativeButton(android.R.string.cancel) { _, _ -> consumer.cancelAuthentication() }
                .setOnCancelListener { consumer.cancelAuthentication() }
                .show()
        }
    }

    /**
     * Writes the log to files in a folder: file 0 is the current one; when it grows past its limit
     * it becomes file 1, and so on, the oldest dropped.
     */
    class FileLoggerTree(private val folder: File, private val limit: Long = 512 * 1024, private val files: Int = 3) : Timber.Tree() {
        private val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT)
        private val levels = "??VDIWEA"

        fun getFileName(index: Int): String = File(folder, "dratetro.$index.log").path

        @Synchronized
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            runCatching {
                folder.mkdirs()
                val current = File(getFileName(0))
                if (current.length() > limit) {
                    for (index in files - 1 downTo 1) File(getFileName(index - 1)).renameTo(File(getFileName(index)))
                }
                current.appendText("${time.format(Date())} ${levels.getOrElse(priority) { '?' }}/${tag ?: "-"}: $message\n")
            }.onFailure { Log.w("FileLoggerTree", "Cannot write the log", it) }
        }
    }

    /** Shows a "guide nearby" notification for each guide found around the user; it opens that guide. */
    class GuideNotifier(private val context: Context) : Observer<Backend.GuideAbstract> {
        override fun onSubscribe(d: Disposable) {}

        @OptIn(ExperimentalTime::class)
        override fun onNext(guide: Backend.GuideAbstract) {
            val tag = guide.rootTag?.let { Uri.parse("https://tags.example/$it") }
            NotificationProvider.show(context, guide, Intent(Intent.ACTION_VIEW, tag, context, MainActivity::class.java))
        }

        override fun onError(e: Throwable) {
            Timber.w(e, "Looking for guides nearby failed")
        }

        override fun onComplete() {}
    }
}
