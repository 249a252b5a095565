/*
 * Throwable whose getMessage always returns "Sync session expired".
 */
package app.drivesync;

public class SyncSessionExpiredException extends Throwable {
    @Override
    public String getMessage() {
        return "Sync session expired";
    }
}
