/*
 * Wraps a MeasurementService and forwards every public call to it unchanged, so callers log
 * events, set user data and read app or session details through this object. The only extra logic
 * is the fixed boolean that some methods add. A logger comes either from passing an existing
 * service to the constructor or from create, which builds a new service and asks it for its
 * logger.
 */
package app.events;

import app.measurement.MeasurementService;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.Map;

public class EventLogger {
    /**
     * The single backing service, set once in the constructor and never replaced.
     */
    private final MeasurementService core;

    public EventLogger(MeasurementService measurementService) {
        core = measurementService;
    }

    public static EventLogger create(
            Context context,
            String gmpAppId,
            String appInstanceId,
            String firebaseInstanceId,
            Bundle metadata) {
        // Returns the logger that the new service hands back from getEventLogger, not a wrapper
        // made here.
        return MeasurementService.create(
                context,
                gmpAppId,
                appInstanceId,
                firebaseInstanceId,
                metadata)
                .getEventLogger();
    }

    public void setSessionTimeout(String originScope) {
        core.setSessionTimeout(originScope);
    }

    public void logEvent(String origin, String eventName, Bundle eventParams) {
        core.logEvent(origin, eventName, eventParams);
    }

    public void setUserId(String id) {
        core.setUserId(id);
    }

    public long getSessionId() {
        return core.getSessionId();
    }

    public String getAppInstanceId() {
        return core.getAppInstanceId();
    }

    public String getGmpAppId() {
        return core.getGmpAppId();
    }

    public List<Bundle> getConditionalUserProperties(String originScope, String propertyScope) {
        return core.getConditionalUserProperties(originScope, propertyScope);
    }

    public String getAppName() {
        return core.getAppName();
    }

    public String getAppVersion() {
        return core.getAppVersion();
    }

    public String getOriginName() {
        return core.getOriginName();
    }

    public int getMaxUserProperties(String scope) {
        return core.getMaxUserProperties(scope);
    }

    public Map<String, Object> getUserProperties(String propertyScope, String namePattern, boolean includeInternalProperties) {
        return core.getUserProperties(propertyScope, namePattern, includeInternalProperties);
    }

    public void logEventInternal(
            String origin, String eventName, Bundle eventParams) {
        core.logEventInternal(origin, eventName, eventParams);
    }

    /**
     * Passes false as the second argument and drops whatever the service returns.
     */
    public void sendEvent(Bundle params) {
        core.sendEvent(params, false);
    }

    /**
     * Same call as sendEvent but with true, and it returns the Bundle the service gives back.
     */
    public Bundle sendEventAndGet(Bundle params) {
        return core.sendEvent(params, true);
    }

    public void setDefaultEventParameters(Bundle defaultEventParams) {
        core.setDefaultEventParameters(defaultEventParams);
    }

    public void setUserProperties(Bundle userProperties) {
        core.setUserProperties(userProperties);
    }

    public void setCurrentScreen(
            Activity activity, String screenName, String screenClassOverride) {
        core.setCurrentScreen(activity, screenName, screenClassOverride);
    }

    public void setUserProperty(String origin, String propertyName, Object value) {
        // Always adds true as the fourth argument, so callers of this wrapper cannot pass another
        // value.
        core.setUserProperty(origin, propertyName, value, true);
    }
}
