package valletro.despachomuebles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.SqlServerStandIn;

/**
 * The app's start, with Robolectric as its host: the SQL Server stand-in starts with the schema, the
 * connection settings point at it, the launcher activity that the manifest declares opens, and its
 * screen is drawn to target/start.png. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is then stored in the settings.
        int port = SqlServerStandIn.start(0, "muebles", "src/main/sql/schema.sql");
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).edit()
                .putString("IP", "127.0.0.1").putString("puerto", String.valueOf(port)).putString("BD", "muebles")
                .putString("usuario", "pda").putString("Contrasena", "").commit();

        // The launcher is taken from the manifest, so this follows whatever activity the manifest
        // declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // visible() attaches and lays out the window. Without it the size is 0 and createBitmap
        // throws.
        View screen = Robolectric.buildActivity(launcher, launch).setup().visible().get().getWindow().getDecorView();

        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels are drawn only in NATIVE graphics mode.
        screen.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(launcher.getSimpleName() + " started, SQL Server stand-in on 127.0.0.1:" + port
                + ", screen in target/start.png");
    }
}
