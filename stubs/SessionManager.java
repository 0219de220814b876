/**
 * STAND-IN for the analytics service the game reports to when a session ends. There is no such
 * service here: events are taken and dropped.
 */
public class SessionManager {
    public static void logEvent(String event) {
    }

    public static void endSession() {
    }
}
