/* Stand-in for the store's expansion-file downloader library, which no registry serves. */
package com.google.android.vending.expansion.downloader.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.vending.expansion.downloader.IDownloaderClient;

/** Sends the download's state or progress to the registered clients in an in-process broadcast. */
public class DownloaderService {
    public static final String ACTION_STATUS = "com.google.android.vending.expansion.downloader.STATUS";
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_PROGRESS = "progress";

    /** A download needs the store's licence first: the licence server can't be had, so it is always refused. */
    public static void startDownloadServiceIfRequired(Context context, String channelId, PendingIntent notificationClient,
                                                      byte[] salt, String publicKey) throws PackageManager.NameNotFoundException {
        // Ignores all its arguments and starts no service, unlike the library, whose method starts
        // the download service when the file is missing.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(ACTION_STATUS).putExtra(EXTRA_STATE, IDownloaderClient.STATE_FAILED_UNLICENSED));
    }
}
