/*
 * Checks Google Play for a newer app build and, at most once per version code, starts an in-app
 * update, choosing an immediate or a flexible flow. The constructor fetches the update-info task
 * and registers the activity-result launcher. checkForUpdate reads that task and may call
 * requestForUpdate, which sets updateType. The download listener is registered only for flexible
 * updates. handleInAppUpdateResult, clear and completeUpdate unregister it only while updateType
 * is still FLEXIBLE, and downloadCompletion fires once the download has finished.
 */
package com.sollavo.v2.utils

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.bralevio.v2.rc.BuildConfig
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.ActivityResult.RESULT_IN_APP_UPDATE_FAILED
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.sollavo.core.utils.Logger
import com.sollavo.v2.common.PreferenceSettings

class InAppUpdateUtils(
    private val context: Activity,
    private val downloadCompletion: (() -> Unit)? = null
) {

    companion object {
        const val TAG = "InAppUpdate"
        const val UPDATE_REQUEST_CODE = 4328
    }

    /**
     * Starts as FLEXIBLE, so clear and completeUpdate try to unregister the listener even when no
     * update flow has begun.
     */
    private var updateType = AppUpdateType.FLEXIBLE

    private val inAppUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(context)

    private val downloadListener = InstallStateUpdatedListener {
        logInstallStatus(it.installStatus())
        if (it.installStatus() == InstallStatus.DOWNLOADING) {
            // Gives a percentage as a double, for example 5,000,000 of 20,000,000 bytes gives
            // 25.0. A total of zero gives NaN or Infinity rather than an exception.
            Logger.logD("$TAG: totally ${it.bytesDownloaded() * 100.0 / it.totalBytesToDownload()} percent downloaded ")
        } else if (it.installStatus() == InstallStatus.DOWNLOADED) {
            downloadCompletion?.let { complete ->
                Logger.logD("$TAG: App is downloaded, but not installed. Notify user to install it")
                complete()
            }
        }
    }

    /**
     * Registered during construction, because AndroidX only accepts registration before the
     * activity is started. The cast throws if context is not a ComponentActivity.
     */
    private val activityResult =
        (context as ComponentActivity).registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            handleInAppUpdateResult(result)
        }

    /**
     * Fetched once per instance, so repeated checkForUpdate calls attach listeners to the same
     * task and reuse its result.
     */
    private var appUpdateInfoTask: Task<AppUpdateInfo>? = inAppUpdateManager.appUpdateInfo

    private fun handleInAppUpdateResult(result: ActivityResult) {
        Logger.logD("$TAG: On Update result: ${updateResultToString(result.resultCode)}")
        when (result.resultCode) {
            // On success the flexible listener stays registered so it can report the download. On
            // cancel or failure it is removed.
            Activity.RESULT_OK -> Unit
            Activity.RESULT_CANCELED, RESULT_IN_APP_UPDATE_FAILED -> {
                if (updateType == AppUpdateType.FLEXIBLE) {
                    inAppUpdateManager.unregisterListener(downloadListener)
                }
            }
        }
    }

    private fun logInstallStatus(installStatus: Int) {
        val statusStr = when (installStatus) {
            InstallStatus.CANCELED -> "CANCELED"
            InstallStatus.DOWNLOADED -> "DOWNLOADED"
            InstallStatus.DOWNLOADING -> "DOWNLOADING"
            InstallStatus.FAILED -> "FAILED"
            InstallStatus.INSTALLED -> "INSTALLED"
            InstallStatus.INSTALLING -> "INSTALLING"
            InstallStatus.PENDING -> "PENDING"
            else -> "UNKNOWN"
        }
        Logger.logD("$TAG: InstallStatus is $statusStr")
    }

    private fun requestForUpdate(appInfo: AppUpdateInfo) {
        // Priority 4 or 5, or an update the developer has already started, forces the blocking
        // flow. For example, priority 3 with UPDATE_AVAILABLE takes the flexible branch.
        updateType = if (appInfo.updatePriority() >= 4 ||
            appInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
        ) {
            Logger.logD("$TAG: Immediate update required")
            AppUpdateType.IMMEDIATE
        } else {
            // Registered before the flow starts so no download progress is missed. The immediate
            // branch registers nothing.
            inAppUpdateManager.registerListener(downloadListener)
            Logger.logD("$TAG: Flexible update required")
            AppUpdateType.FLEXIBLE
        }
        Logger.logD("$TAG: Start update flow")
        inAppUpdateManager.startUpdateFlowForResult(
            appInfo,
            activityResult,
            AppUpdateOptions.newBuilder(updateType).build()
        )
    }

    fun checkForUpdate() {
        if (appUpdateInfoTask == null) {
            Logger.logD("It's a debug version of the app. There is not way to check for an update")
            return
        }
        appUpdateInfoTask?.addOnSuccessListener { appInfo ->
            when {
                // Checked before availability, so a finished flexible download is offered for
                // install instead of starting another request.
                appInfo.installStatus() == InstallStatus.DOWNLOADED -> {
                    downloadCompletion?.let {
                        Logger.logD("$TAG: App is downloaded, but not installed. Notify user to install it")
                        it()
                    }
                }
                appInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE ||
                        appInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                    val lastStableVersion =
                        PreferenceSettings.getInstance().requestLastStableVersion()
                    val availableVersionCode = appInfo.availableVersionCode()
                    Logger.logD("$TAG: Update to version $availableVersionCode is available")
                    // The version is stored before the flow starts, so each version code is
                    // requested once even if the user cancels. For example, with 120 stored and
                    // 121 available, 121 is saved and requested, and a later check with 121
                    // available is skipped.
                    if (lastStableVersion < availableVersionCode) {
                        PreferenceSettings.getInstance().storeLastStableVersion(
                            availableVersionCode
                        )
                        requestForUpdate(appInfo)
                    } else {
                        Logger.logD(
                            "$TAG:No need to ask user for update. App version is: ${BuildConfig.VERSION_CODE}.\n" +
                                    "Update version is: $availableVersionCode.\nLast requested version is: $lastStableVersion"
                        )
                    }
                }
                else -> Unit
            }
        }?.addOnFailureListener {
            Logger.logD("$TAG: Failed to get update info: ", it)
        }
    }

    fun clear() {
        Logger.logD("$TAG: Clear called")
        if (updateType == AppUpdateType.FLEXIBLE) {
            Logger.logD("$TAG: Type flexible. Unregister Listener")
            inAppUpdateManager.unregisterListener(downloadListener)
        }
    }

    fun completeUpdate() {
        Logger.logD("$TAG: Complete an update")
        // Installs a flexible update that has already been downloaded. Call it after
        // downloadCompletion has fired.
        inAppUpdateManager.completeUpdate()
        if (updateType == AppUpdateType.FLEXIBLE) {
            inAppUpdateManager.unregisterListener(downloadListener)
        }
    }

    private fun updateResultToString(updateResult: Int): String {
        return when (updateResult) {
            Activity.RESULT_OK -> "OK"
            Activity.RESULT_CANCELED -> "CANCELED"
            RESULT_IN_APP_UPDATE_FAILED -> "IN_APP_UPDATE_FAILED"
            else -> "UNKNOWN"
        }
    }

}
