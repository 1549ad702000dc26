/*
 * Keeps LocationService running in the background. Each start schedules a timer task that fires
 * every 30 minutes and posts a message to a Handler, so the check runs on the thread that created
 * the service rather than the timer thread. The handler asks the activity manager for running
 * services and starts LocationService again when that class is not among them.
 */
package com.ic.location;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class LocationMonitorService extends Service {
	/**
	 * Static, so one timer thread serves every instance; each onStartCommand adds another schedule
	 * to it rather than replacing an earlier one.
	 */
	private static Timer timer = new Timer();
	private long delay = 30*60*1000;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startMonitorService(); 
		return super.onStartCommand(intent, flags, startId);
	}

	private void startMonitorService() {
		// The first run comes after one full period: 30*60*1000 = 1,800,000 ms.
		timer.scheduleAtFixedRate(new restartLocationServiceTask(),delay, delay);
	}

	private class restartLocationServiceTask extends TimerTask {
 
		public void run() {
			handler.sendEmptyMessage(0);
		}
	}

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isMyServiceRunning(LocationService.class)) { 											
				startService(new Intent(LocationMonitorService.this, LocationService.class));
			}
		}
	};
	
	private boolean isMyServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
}
