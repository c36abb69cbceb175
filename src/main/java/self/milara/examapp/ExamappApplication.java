/*
 * Installs MultiDex when the base context is attached, before other application code runs.
 */
package self.milara.examapp;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

public class ExamappApplication extends Application {

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        MultiDex.install(this);
    }
}
