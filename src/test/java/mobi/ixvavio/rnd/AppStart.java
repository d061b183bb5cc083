/*
 * Runs the app's launcher screen under Robolectric once and records what it shows. The nested Host
 * runner fixes the graphics mode before Robolectric starts. start() then reads the server port
 * from the app's config and brings up an ApiServer unless the port is taken. It builds the
 * launcher activity and idles the main looper until MainActivity reports it is initialised.
 * Finally it prints the visible texts through the recursive printTexts, draws the decor view into
 * a bitmap, and stops the server only if it started one.
 */
package mobi.ixvavio.rnd;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.net.BindException;
import java.net.URI;

import apiserver.ApiServer;
import mobi.ixvavio.rnd.android.MainActivity;
import mobi.ixvavio.rnd.domain.AppProperties;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host here, Robolectric: `mvn -q test -Dtest=AppStart`. The API server
 * replacement is started on the port of res/raw/config's baseUrl unless one already runs there;
 * then the manifest's MAIN/LAUNCHER activity is created with the real GlobalApp, and the texts of
 * its first screen are printed and the screen saved as target/start.png.
 */
@RunWith(AppStart.Host.class)
public class AppStart {

    public static class Host extends RobolectricTestRunner {
        static {
            // Set in a static block, so it is in place when the class loads and before Robolectric
            // reads it; a value given with -D is kept. Native mode makes the later draw into the
            // Bitmap render real pixels.
            if (System.getProperty("robolectric.graphicsMode") == null) {
                System.setProperty("robolectric.graphicsMode", "NATIVE");
            }
        }

        public Host(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With no baseUrl the URI is empty and its port is -1.
        URI baseUrl = URI.create(AppProperties.getInstance(app).getProperty("baseUrl", ""));
        ApiServer server = null;
        try {
            // A BindException means another process holds the port; that server is used and server
            // stays null, so it is not stopped at the end.
            server = new ApiServer().start(baseUrl.getPort());
        } catch (BindException alreadyRunning) {
            System.out.println("API server already running on " + baseUrl);
        }
        // The intent resolves the manifest's launcher entry, and its class is loaded by name, so
        // no activity class is fixed here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // At most 500 rounds of 20 ms, about 10 s. Each round idles the main looper so results
        // posted by background start-up work are delivered. A timeout does not fail; the screen is
        // captured as it is.
        for (int i = 0; i < 500 && !MainActivity.appInitialised; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle runs whatever the step that set the flag posted after it.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        printTexts(root);
        // A fixed 480x800 layout gives the view tree the same size as the bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
        if (server != null) {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // isShown also checks every ancestor's visibility, so TextViews in hidden parts of the
        // tree and empty ones are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
