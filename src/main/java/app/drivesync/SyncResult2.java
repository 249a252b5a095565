/*
 * Holds the outcome of a sync run: a success flag, an ErrorType that defaults to ET_UNKNOWN, and
 * an Intent that defaults to null. The two shorter constructors delegate to the three-argument
 * one.
 */
package app.drivesync;

import android.content.Intent;

public class SyncResult2 {
    public boolean success;
    public ErrorType errorType;

    public enum ErrorType {
        ET_UNKNOWN,
        ET_OTHERSESSIONALLREADYRUNNING,
        ET_NOACCOUNTSET,
        ET_NOTENOUGHSPACEONSERVER,
        ET_USERRECOVERABLE,
        ET_401
    }

    public Intent intent;

    public SyncResult2 (boolean success) {
        this(success, ErrorType.ET_UNKNOWN, null);
    }

    public SyncResult2 (boolean success, ErrorType errorType) {
        this(success, errorType, null);
    }

    public SyncResult2 (boolean success, ErrorType errorType, Intent intent) {
        this.success = success;
        this.errorType = errorType;
        this.intent = intent;
    }
}
