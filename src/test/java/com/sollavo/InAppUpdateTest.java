package com.sollavo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.InstallException;
import com.google.android.play.core.install.model.InstallStatus;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.common.PreferenceSettings;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Play's in-app update, run from the launcher; Play's FakeAppUpdateManager stands in for the store. */
@Config(shadows = InAppUpdateTest.Store.class)
public class InAppUpdateTest extends AppHarness {

    /** The store: the test's fake, else Play's real manager (no Play Store here). */
    @Implements(AppUpdateManagerFactory.class)
    public static class Store {
        static FakeAppUpdateManager fake;

        @Implementation
        protected static AppUpdateManager create(Context c) {
            return fake != null ? fake
                    : Shadow.directlyOn(AppUpdateManagerFactory.class, "create", ClassParameter.from(Context.class, c));
        }
    }

    /** Play's fake that also launches the flow's intent, as the real manager does, so a result can come back. */
    class Play extends FakeAppUpdateManager {
        Play() { super(app); }

        @Override
        public boolean startUpdateFlowForResult(AppUpdateInfo i, ActivityResultLauncher<IntentSenderRequest> l, AppUpdateOptions o) {
            l.launch(new IntentSenderRequest.Builder(PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE)).build());
            return super.startUpdateFlowForResult(i, l, o);
        }
    }

    @After
    public void noStore() { Store.fake = null; }

    private FakeAppUpdateManager offer(int version, int priority) {
        Store.fake = new Play();
        Store.fake.setUpdateAvailable(version);
        Store.fake.setUpdatePriority(priority);
        return Store.fake;
    }

    private static ActivityController<TabsBaseActivity> launch() {
        ActivityController<TabsBaseActivity> c = Robolectric.buildActivity(TabsBaseActivity.class).setup();
        idle(10);
        return c;
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("Sollavo").stream().anyMatch(l -> l.msg.contains(text));
    }

    // Priority < 4 starts the flexible flow and stores the version; progress reaches the
    // listener, and a finished download is installed through completeUpdate().
    @Test
    public void flexibleUpdateDownloadsAndInstalls() {
        FakeAppUpdateManager fake = offer(101, 3);
        launch();
        assertTrue(fake.isConfirmationDialogVisible());
        assertFalse(fake.isImmediateFlowVisible());
        assertEquals(101, PreferenceSettings.getInstance().requestLastStableVersion());
        fake.userAcceptsUpdate();
        fake.downloadStarts();
        fake.setTotalBytesToDownload(20_000_000);
        fake.setBytesDownloaded(5_000_000);
        assertTrue(logged("totally 25.0 percent downloaded"));
        fake.downloadCompletes();
        assertTrue(fake.isInstallSplashScreenVisible());
        assertEquals(InstallStatus.INSTALLING, fake.getAppUpdateInfo().getResult().installStatus());
    }

    // Priority 4 or more takes the immediate flow.
    @Test
    public void highPriorityIsImmediate() {
        FakeAppUpdateManager fake = offer(101, 4);
        launch();
        assertTrue(fake.isImmediateFlowVisible());
        assertFalse(fake.isConfirmationDialogVisible());
    }

    // The version already asked about is not offered again.
    @Test
    public void versionAskedBeforeIsNotPrompted() {
        PreferenceSettings.getInstance().storeLastStableVersion(101);
        FakeAppUpdateManager fake = offer(101, 3);
        launch();
        assertFalse(fake.isConfirmationDialogVisible() || fake.isImmediateFlowVisible());
    }

    // RESULT_CANCELED back through the activity's result registry releases the listener,
    // so a later finished download reaches nothing.
    @Test
    public void cancelReleasesListener() {
        FakeAppUpdateManager fake = offer(101, 3);
        TabsBaseActivity a = launch().get();
        int rc = shadowOf(a).getLastIntentSenderRequest().requestCode;
        assertTrue(a.getActivityResultRegistry().dispatchResult(rc, Activity.RESULT_CANCELED, null));
        fake.userAcceptsUpdate();
        fake.downloadStarts();
        fake.downloadCompletes();
        assertFalse(fake.isInstallSplashScreenVisible());
    }

    // clear() on destroy releases the listener; the next launch installs a download finished meanwhile.
    @Test
    public void downloadFinishedWhileClosedInstallsOnNextLaunch() {
        FakeAppUpdateManager fake = offer(101, 3);
        launch().pause().stop().destroy();
        fake.userAcceptsUpdate();
        fake.downloadStarts();
        fake.downloadCompletes();
        assertFalse(fake.isInstallSplashScreenVisible());
        launch();
        assertTrue(fake.isInstallSplashScreenVisible());
    }

    // Without a store the failure (-9) is logged and the launcher loads its browse list.
    @Test
    public void noStoreLogsAndGoesOn() {
        TabsBaseActivity a = launch().get();
        await(() -> ShadowLog.getLogsForTag("Sollavo").stream().anyMatch(l -> l.msg.contains("Failed to get update info")
                && l.throwable instanceof InstallException && ((InstallException) l.throwable).getErrorCode() == -9));
        RecyclerView browse = a.findViewById(R.id.browse_list);
        await(() -> browse.getAdapter().getItemCount() > 0);
        assertTrue(a.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED);
    }
}
