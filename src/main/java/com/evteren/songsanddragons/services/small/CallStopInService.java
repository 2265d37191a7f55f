/*
 * A short-lived relay started by the notification's stop button. On creation it binds to
 * RunService, creating it if needed, calls stopAll once the connection arrives, then stops itself
 * so that onDestroy releases the binding.
 */
package com.evteren.songsanddragons.services.small;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.evteren.songsanddragons.services.RunService;

public class CallStopInService extends Service {

	private RunService mBoundService;
	private ServiceConnection mBoundConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName disconnectedObject) {
			mBoundService = null;
		}

		public void onServiceConnected(ComponentName serviceObject, IBinder boundService) {
			// The cast holds because RunService.onBind returns its LocalBinder.
			mBoundService = ((RunService.LocalBinder) boundService).getService();
			mBoundService.stopAll();
			// Only now is the work done, and the binding may go.
			stopSelf();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Intent intent = new Intent(this, RunService.class);
		bindService(intent, mBoundConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the bind made in onCreate; the stopSelf call in onServiceConnected is what leads
		// here.
		unbindService(mBoundConnection);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
