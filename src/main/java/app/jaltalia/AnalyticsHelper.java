/*
 * Singleton with no state, created eagerly. getInstance always returns the one instance made when
 * the class loads.
 */
package app.jaltalia;

/**
 * Stand-in for the analytics service: the app sends no analytics, so this holds nothing.
 */
final class AnalyticsHelper {
    private static final AnalyticsHelper INSTANCE = new AnalyticsHelper();

    static AnalyticsHelper getInstance() {
        return INSTANCE;
    }
}
