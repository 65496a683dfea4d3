/*
 * Hands every received broadcast, with the HDXDownloaderService class, to DownloaderService.a, and
 * prints any exception it throws rather than letting it leave onReceive.
 */
package com.talnetix.blazingsouls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class HDXAlarmReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
	  try {
		  DownloaderService.a(context, intent, HDXDownloaderService.class);
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
  }

}
