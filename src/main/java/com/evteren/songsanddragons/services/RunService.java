/*
 * Keeps the app in the foreground while a scene runs, showing an ongoing notification and relaying
 * pause, resume and stop requests to a registered MusicList.PlaybackStateCallback. Callers in the
 * same process bind through LocalBinder, then call setMainScene and setCallback before
 * showNotification, because the notification reads the scene and the relays read the callback.
 * When GlobalConstants.HONEYCOMB_OR_OLDER is true, the notification carries buttons that start
 * CallPauseResumeInService and CallStopInService, and updateButtons redraws them from the playback
 * state.
 */
package com.evteren.songsanddragons.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.evteren.songsanddragons.R;
import com.evteren.songsanddragons.activities.RunSceneActivity;
import com.evteren.songsanddragons.classes.Scene;
import com.evteren.songsanddragons.classes.sound.MusicList;
import com.evteren.songsanddragons.enums.PlaybackState;
import com.evteren.songsanddragons.services.small.CallPauseResumeInService;
import com.evteren.songsanddragons.services.small.CallStopInService;
import com.evteren.songsanddragons.utils.GlobalConstants;
import com.evteren.utils.ImageUtils;

import java.io.File;

public class RunService extends Service {

	private static final String TAG = "SD-Service";
	private NotificationManager mNotificationManager;
	/**
	 * The one id 1 is used by startForeground, notify and cancel, so each update replaces the
	 * single ongoing notification instead of adding another.
	 */
	private int NOTIFICATION = 1;
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Last known playback state, written by updateButtons and pauseResumeAll; it is null until one
	 * of them runs.
	 */
	private PlaybackState mState;
	private MusicList.PlaybackStateCallback mServiceObserver;

	private Notification mNotification;
	private Scene mMainScene;

	/**
	 * Hands bound clients this very service instance, which works only for clients in the same
	 * process.
	 */
	public class LocalBinder extends Binder {
		public RunService getService() {
			return RunService.this;
		}
	}

	@Override
	public void onCreate() {
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service if it is killed; the intent is never read, so a
		// null intent on such a restart needs no handling.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		mNotificationManager.cancel(NOTIFICATION);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void showNotification() {
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, RunSceneActivity.class),
				0);

		mNotification = new Notification(R.drawable.ic_stat_running, getText(R.string.app_name),
				System.currentTimeMillis());

		// Ongoing keeps the notification from being cleared by the user; alert-once keeps later
		// notify calls from alerting again.
		mNotification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;

		if (GlobalConstants.HONEYCOMB_OR_OLDER) {
			RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.run_notification);

			notificationView.setImageViewResource(R.id.run_notification_icon, R.drawable.icon);
			// mMainScene must be set before this point, as it is dereferenced; the default icon
			// stays when the scene has no image path or the file is gone.
			if (mMainScene.getImagePath() != null) {
				File f = new File(mMainScene.getImagePath());
				if (f.exists()) {
					Bitmap b = ImageUtils.decodeFile(f, GlobalConstants.MAX_IMAGE_DIMENSION);
					notificationView.setImageViewBitmap(R.id.run_notification_icon, b);
				}
			}

			notificationView.setTextViewText(R.id.run_notification_text, mMainScene.getName());

			notificationView.setImageViewResource(R.id.run_notification_pause_resume, R.drawable.ic_notification_pause);
			notificationView.setImageViewResource(R.id.run_notification_stop, R.drawable.ic_notification_stop);

			// Both buttons use request code 0, but their intents name different services, so the
			// system keeps two separate PendingIntents.
			notificationView.setOnClickPendingIntent(R.id.run_notification_stop, PendingIntent.getService(this, 0,
					new Intent(getApplicationContext(), CallStopInService.class), 0));
			notificationView.setOnClickPendingIntent(R.id.run_notification_pause_resume, PendingIntent.getService(this,
					0, new Intent(this, CallPauseResumeInService.class), 0));

			// Buttons start hidden and appear only once updateButtons receives PLAYING or PAUSED.
			notificationView.setViewVisibility(R.id.run_notification_pause_resume, View.GONE);
			notificationView.setViewVisibility(R.id.run_notification_stop, View.GONE);

			mNotification.contentView = notificationView;
			mNotification.contentIntent = contentIntent;

			startForeground(NOTIFICATION, mNotification);
		} else {
			// Without the custom view there are no buttons, so updateButtons has nothing to redraw
			// in this branch.
			mNotification.setLatestEventInfo(this, getText(R.string.app_name), "Running", contentIntent);
			startForeground(NOTIFICATION, mNotification);
		}
	}

	public void setMainScene(Scene mainScene) {
		this.mMainScene = mainScene;
	}

	/**
	 * In the button branch this needs showNotification to have run, since it edits
	 * mNotification.contentView: PLAYING shows a pause icon, PAUSED a play icon, STOPPED hides
	 * both buttons, and the state is recorded in either branch.
	 */
	public void updateButtons(PlaybackState state) {
		mState = state;
		if (GlobalConstants.HONEYCOMB_OR_OLDER) {
			if (mState == PlaybackState.PLAYING) {
				mNotification.contentView.setViewVisibility(R.id.run_notification_pause_resume, View.VISIBLE);
				mNotification.contentView.setViewVisibility(R.id.run_notification_stop, View.VISIBLE);
				mNotification.contentView.setImageViewResource(R.id.run_notification_pause_resume,
						R.drawable.ic_notification_pause);
			} else if (mState == PlaybackState.PAUSED) {
				mNotification.contentView.setViewVisibility(R.id.run_notification_pause_resume, View.VISIBLE);
				mNotification.contentView.setViewVisibility(R.id.run_notification_stop, View.VISIBLE);
				mNotification.contentView.setImageViewResource(R.id.run_notification_pause_resume,
						R.drawable.ic_notification_play);
			} else if (mState == PlaybackState.STOPPED) {
				mNotification.contentView.setViewVisibility(R.id.run_notification_pause_resume, View.GONE);
				mNotification.contentView.setViewVisibility(R.id.run_notification_stop, View.GONE);
			}
			mNotificationManager.notify(NOTIFICATION, mNotification);
		}
	}

	/**
	 * Each relay needs setCallback to have been called first, as the callback is used without a
	 * null check.
	 */
	public void stopAll() {
		mServiceObserver.onPlaybackStop();
	}

	public void pauseAll() {
		mServiceObserver.onPlaybackPause();

	}

	public void resumeAll() {
		mServiceObserver.onPlaybackResume();
	}

	/**
	 * Flips mState before forwarding, so a second tap toggles back without waiting for
	 * updateButtons; STOPPED or a never-set null state is only logged.
	 */
	public void pauseResumeAll() {
		if (mState == PlaybackState.PLAYING) {
			Log.d(TAG, "Pausing");
			mState = PlaybackState.PAUSED;
			pauseAll();
		} else if (mState == PlaybackState.PAUSED) {
			Log.d(TAG, "Resuming");
			mState = PlaybackState.PLAYING;
			resumeAll();
		} else {
			Log.d(TAG, "Oops, wrong state! " + mState);
		}
	}

	public void setCallback(MusicList.PlaybackStateCallback serviceObserver) {
		mServiceObserver = serviceObserver;
	}

}
