// Stand-in for the Flutter host activity (FlutterActivity): a plain Activity that makes the
// engine stand-in and hands it to configureFlutterEngine, where the app registers its channels.
package base;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {
    public FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine();
        configureFlutterEngine(engine);
    }

    public void configureFlutterEngine(FlutterEngine engine) {
    }
}
