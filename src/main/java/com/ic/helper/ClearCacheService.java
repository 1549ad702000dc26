/*
 * A background service that empties image caches on a schedule and tells the app each time.
 * onCreate starts a timer that fires at once and then every 20 minutes. Each tick posts a message
 * to a handler, which clears the AQuery bitmap cache and the Universal Image Loader memory and
 * disc caches. The handler then sends a CLEAR_CACHE_TIME local broadcast. onDestroy cancels the
 * timer.
 */
package com.ic.helper;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.androidquery.callback.BitmapAjaxCallback;
import com.ic.util.AppUtil;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.Timer;
import java.util.TimerTask;

public class ClearCacheService extends Service {
	
	public static final String CLEAR_CACHE_TIME = "CLEAR_CACHE_TIME";
	private LocalBroadcastManager broadcaster;
	
	//time in minute
	private static final int DELAY_MINUTES = 20;
	private static final int MILLIS_PER_MINUTE = 60000;
	/**
	 * Static, so one reference is shared by all instances; onDestroy cancels it.
	 */
	private static Timer timer;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        startService();
    }
	
	private void startService() {
		timer = new Timer();
        // The period is 20 × 60000 = 1,200,000 ms, and the first run has zero delay.
        timer.scheduleAtFixedRate(new MainTask(), 0, DELAY_MINUTES * MILLIS_PER_MINUTE);
        BitmapAjaxCallback.clearCache();
        // Set after the timer is scheduled, but the first tick still finds it set. The handler
        // queues the tick onto the thread that built the service, and that thread is inside
        // onCreate until it returns.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	private class MainTask extends TimerTask {
        public void run() {
            // Moves the work from the timer thread to the handler, so clearing and broadcasting
            // run on the handler's thread.
            handler.sendEmptyMessage(0);
        }
    }
	
	@Override
	public void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}
	
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			BitmapAjaxCallback.clearCache();
			ImageLoader imageLoader = initImageLoader();
			imageLoader.clearMemoryCache();
			imageLoader.clearDiscCache();
			Intent intent = new Intent(CLEAR_CACHE_TIME);
			broadcaster.sendBroadcast(intent);
		}
	};
	
    private ImageLoader initImageLoader() {
        // 2 × 1024 × 1024 = 2,097,152 bytes.
        int memoryCacheSize = 2 * 1024 * 1024;
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(AppUtil.getContext())
                .threadPoolSize(5)
                .threadPriority(Thread.MIN_PRIORITY + 2)
                .memoryCacheSize(memoryCacheSize)
                .memoryCache(new FIFOLimitedMemoryCache(1097152))
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .enableLogging()
                .build();
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
        return imageLoader;
    }
}
