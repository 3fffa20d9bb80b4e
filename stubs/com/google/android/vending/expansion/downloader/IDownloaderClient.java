/* Stand-in for the store's expansion-file downloader library, which no registry serves. */
package com.google.android.vending.expansion.downloader;

public interface IDownloaderClient {
    int STATE_COMPLETED = 1;
    int STATE_FAILED_UNLICENSED = 2;

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
