/*
 * Gives each test's application a fresh Host by calling Host.reset when Robolectric creates it.
 */
package nl.ixvarex.apps;

import android.app.Application;

/** The application Robolectric creates for each test: it starts with a fresh host. */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Host.reset(this);
    }
}
