package app.appset;

/**
 * Marker handed to TimeoutRunnable; it carries nothing.
 */
final class TaskSource {
}
