// Stand-in for the Flutter host activity (FlutterActivity): a plain Activity that makes the
// engine stand-in, binds its system channels and hands it to configureFlutterEngine, where the app
// registers its own channels.
package base;

import android.app.Activity;
import android.os.Bundle;

import app.plugin.channel.PlatformChannelPlugin;

public class BaseActivity extends Activity {
    public FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine();
        // As the engine does, its system channels are bound to the app's handlers first.
        new PlatformChannelPlugin(engine, 9).secondary = this;
        new PlatformChannelPlugin(engine, 14);
        new PlatformChannelPlugin(engine, 8);
        new PlatformChannelPlugin(engine, getPackageManager());
        configureFlutterEngine(engine);
    }

    /**
     * Empty here; FlutterActivity's default registers generated plugins.
     */
    public void configureFlutterEngine(FlutterEngine engine) {
    }
}
