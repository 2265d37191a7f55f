/*
 * Runs a stage with the sound-in-background preference on and RunService bound in the same
 * process. The service is built directly and its binder is registered for bindService, so the
 * stage binds to this instance. The test reads the service's foreground notification and presses
 * play on the panel. It then drives pause, resume and stop through the two small services the
 * notification's buttons start, and checks that leaving the stage unbinds RunService and stops it.
 */
package com.evteren.songsanddragons.stage;

import static com.evteren.songsanddragons.TestSupport.event;
import static com.evteren.songsanddragons.TestSupport.freshPersistence;
import static com.evteren.songsanddragons.TestSupport.idle;
import static com.evteren.songsanddragons.TestSupport.sound;
import static com.evteren.songsanddragons.TestSupport.storeScene;
import static com.evteren.songsanddragons.stage.StageTest.launch;
import static com.evteren.songsanddragons.stage.StageTest.panels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evteren.songsanddragons.R;
import com.evteren.songsanddragons.activities.RunSceneActivity;
import com.evteren.songsanddragons.enums.PlaybackState;
import com.evteren.songsanddragons.fragments.RunFragment;
import com.evteren.songsanddragons.services.RunService;
import com.evteren.songsanddragons.services.small.CallPauseResumeInService;
import com.evteren.songsanddragons.services.small.CallStopInService;
import com.evteren.songsanddragons.utils.GlobalConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Sound in background: the stage bound to RunService and its notification's buttons. */
@RunWith(RobolectricTestRunner.class)
public class RunServiceTest {

    /**
     * Inflates the notification's RemoteViews into a new FrameLayout to read its views; it is
     * called again after each change, because a view already inflated does not follow later
     * updates.
     */
    private static View shown(Notification notification) {
        Application app = RuntimeEnvironment.getApplication();
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    @Test
    public void notificationButtonsDriveTheStageBoundToTheService() throws Exception {
        freshPersistence();
        storeScene("Tavern", "Town", event("Door", true, true, sound("door.ogg", 30000)));
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the preference is set before the service and the stage
        // read it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(GlobalConstants.PREF_SOUND_IN_BACKGROUND, true).commit();
        RunService service = Robolectric.buildService(RunService.class).create().get();
        // Registers the binder from onBind for the service's component, so the stage's bindService
        // connects to this service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RunService.class), service.onBind(null));

        ActivityController<RunSceneActivity> controller = launch(
                com.evteren.songsanddragons.persistence.SongsDragonsPersistence.getInstance().getScenesTable().findById(1));
        RunFragment panel = panels(controller.get()).get(0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        View shown = shown(notification);
        assertEquals("Tavern", ((TextView) shown.findViewById(R.id.run_notification_text)).getText().toString());
        // Before play the stop button is hidden.
        assertEquals(View.GONE, shown.findViewById(R.id.run_notification_stop).getVisibility());
        ComponentName tapped = shadowOf(notification.contentIntent).getSavedIntent().getComponent();
        // The content intent opens a single-top activity, so a tap brings back the running stage
        // instead of a new one.
        assertEquals("the tap returns to the running stage", ActivityInfo.LAUNCH_SINGLE_TOP,
                app.getPackageManager().getActivityInfo(tapped, 0).launchMode);

        panel.getView().findViewById(R.id.run_play_bt).performClick();
        assertEquals(View.VISIBLE, shown(notification).findViewById(R.id.run_notification_pause_resume).getVisibility());

        // Each button's service stays until its binding, which arrives later, has done the work.
        Service toggle = Robolectric.buildService(CallPauseResumeInService.class).get();
        toggle.onCreate();
        assertFalse(shadowOf(toggle).isStoppedBySelf());
        idle();
        assertEquals(PlaybackState.PAUSED, panel.getPlaybackState());
        // A second toggle service, created in the usual way, resumes the scene.
        Robolectric.buildService(CallPauseResumeInService.class).create();
        idle();
        assertEquals(PlaybackState.PLAYING, panel.getPlaybackState());
        Service stop = Robolectric.buildService(CallStopInService.class).get();
        stop.onCreate();
        assertFalse(shadowOf(stop).isStoppedBySelf());
        idle();
        assertTrue(panel.isStopped());
        // Once the scene is stopped, the stop button in the notification is hidden again.
        assertEquals(View.GONE, shown(notification).findViewById(R.id.run_notification_stop).getVisibility());

        controller.pause();
        // With sound in background on, pausing the stage does not finish it; destroy then has to
        // unbind, and RunService is the next service stopped.
        assertFalse("sound in background keeps the stage", controller.get().isFinishing());
        controller.destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().size() > 0);
        assertEquals(RunService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
