/* Stand-in for the store's expansion-file downloader library, which no registry serves. */
package com.google.android.vending.expansion.downloader;

import java.io.Serializable;

public class DownloadProgressInfo implements Serializable {
    public long mOverallTotal;
    public long mOverallProgress;

    public DownloadProgressInfo(long overallTotal, long overallProgress) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
    }
}
