/* Stand-in for the store's expansion-file downloader library, which no registry serves. */
package com.google.android.vending.expansion.downloader.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/** While registered, gets the download service's broadcasts on the main thread. */
public abstract class BroadcastDownloaderClient implements IDownloaderClient {
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(DownloaderService.EXTRA_PROGRESS)) {
                onDownloadProgress((DownloadProgressInfo) intent.getSerializableExtra(DownloaderService.EXTRA_PROGRESS));
            } else {
                onDownloadStateChanged(intent.getIntExtra(DownloaderService.EXTRA_STATE, 0));
            }
        }
    };

    public void register(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(DownloaderService.ACTION_STATUS));
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
