package com.qualaro.alsharaoui;

/**
 * Stand-in for the analytics service, which is not part of this app: events go nowhere.
 */
final class Analytics {

    private Analytics() {
    }

    static void logEvent(String category, String action, String label) {
    }
}
