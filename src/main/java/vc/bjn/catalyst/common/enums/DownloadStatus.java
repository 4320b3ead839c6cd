package vc.bjn.catalyst.common.enums;

/**
 * Outcome of downloading one endpoint's calendar.
 */
public enum DownloadStatus {
    /**
     * The only two outcomes a calendar download reports.
     */
    SUCCESS,
    FAIL
}
