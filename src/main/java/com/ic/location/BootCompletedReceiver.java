/*
 * Starts LocationService and LocationMonitorService once the device has finished booting; any
 * other broadcast action is logged as unsupported and ignored.
 */
package com.ic.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ic.util.L;

public class BootCompletedReceiver extends BroadcastReceiver{
	 @Override
     public void onReceive(Context context, Intent intent) {
             L.w("onReceive intent.getAction() = "+intent.getAction());
             if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
                     Intent startServiceIntent = new Intent(context, LocationService.class);
                     context.startService(startServiceIntent);
                     
                     // The monitor is started too, so LocationService is started again every 30
                     // minutes whenever it is no longer running.
                     startServiceIntent = new Intent(context, LocationMonitorService.class);
                     context.startService(startServiceIntent);
                     L.d("LocationTrackingService started");
             }else{
                     L.w("action "+intent.getAction()+" is unsupported");
             }
     }
}
