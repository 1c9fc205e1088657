/*
 * Exposes the Application object through a static getter. getInstance returns null only when it is
 * called before the framework has constructed the application.
 */
package app.jaltalia;

import android.app.Application;

/**
 * The application object. The instance is kept from the constructor on, because content providers
 * start before Application.onCreate.
 */
public class AndromoAcraApplication extends Application {
    private static AndromoAcraApplication instance;

    public AndromoAcraApplication() {
        instance = this;
    }

    public static AndromoAcraApplication getInstance() {
        return instance;
    }
}
