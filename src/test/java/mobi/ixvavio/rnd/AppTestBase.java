package mobi.ixvavio.rnd;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import apiserver.ApiServer;
import mobi.ixvavio.rnd.android.GlobalApp;
import mobi.ixvavio.rnd.android.MainActivity;
import mobi.ixvavio.rnd.apicalls.ApiCallService;
import mobi.ixvavio.rnd.billing.util.IabHelper;
import mobi.ixvavio.rnd.domain.AppProperties;
import mobi.ixvavio.rnd.domain.ProfileDetails;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.LoginResponse;
import mobi.ixvavio.rnd.subscription.SubscriptionManager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests under Robolectric: a fresh API server replacement on the port of
 * res/raw/config's baseUrl for every test, the app's process-wide state reset, and helpers to wait
 * for background work, to log the app in, and to act as another phone on the server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ApiServer server;
    protected GlobalApp app;

    static {
        try { // URL.getContent gives a stream on a phone; the JVM would give an AWT image source
            URLConnection.setContentHandlerFactory(new ContentHandlerFactory() {
                public ContentHandler createContentHandler(String mimetype) {
                    return new ContentHandler() {
                        public Object getContent(URLConnection connection) throws IOException {
                            return connection.getInputStream();
                        }
                    };
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier test class in this JVM
        }
    }

    @Before
    public void startServer() throws Exception {
        app = (GlobalApp) RuntimeEnvironment.getApplication();
        // Singletons outlive a test in Robolectric's class loader: start each test as a new process.
        resetFields(SessionManager.getInstance());
        resetFields(AppProperties.getInstance(app));
        Field subscription = SubscriptionManager.class.getDeclaredField("subscription");
        subscription.setAccessible(true);
        subscription.set(null, null);
        MainActivity.appInitialised = false;
        IabHelper.clearPurchasesForTest();
        server = new ApiServer().start(URI.create(AppProperties.getInstance(app).getProperty("baseUrl", "")).getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Puts this server replacement (one that changes some answers) in place of the running one, on its port. */
    protected void replaceServer(ApiServer replacement) throws IOException {
        int port = server.getPort();
        server.stop();
        server = replacement.start(port);
    }

    private static void resetFields(Object singleton) throws IllegalAccessException {
        for (Field field : singleton.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            Object value = field.get(singleton);
            if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            }
        }
    }

    /** Runs the main looper until the condition holds, while worker threads and AsyncTasks finish. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }

    /** Waits until the AsyncTasks started so far (they run one after another) have finished. */
    protected static void awaitTasks() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... none) {
                return null;
            }

            protected void onPostExecute(Void none) {
                done.set(true);
            }
        }.execute();
        await(done::get);
    }

    /** Waits until the screen shows the text anywhere. */
    protected static void awaitText(final Activity activity, final String text) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return texts(activity.getWindow().getDecorView()).contains(text);
            }
        });
    }

    /** Every text shown in the view tree, one line each. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Starts the activity as the system would and waits for its first frame. */
    protected static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** The next activity that the app started, or fails. */
    protected Intent nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    /**
     * Logs the app in as a user that exists on the server, storing what DoLoginTask stores after a
     * successful login (credentials, logged-in flag, local profile, subscription state).
     */
    protected LoginResponse loginApp(Device user) {
        ApiCallService api = app.getApiCallService();
        LoginResponse response = api.sessionLogin(user.phone, user.password, user.country, null);
        app.setLoggedIn(true);
        app.setFirstTime(false);
        app.saveCredentials(user.phone, user.password, user.country, response.getPayload(), response.getLicense());
        app.saveProfileDetails(new ProfileDetails(user.gender, "any", "1990-01-01", null, user.country, null));
        SubscriptionManager.getInstance(app, api.subscriptionSync());
        return response;
    }

    /** A user registered with a profile on the server, who acts through a phone of their own. */
    protected Device user(String phone, String nickname, String gender) throws Exception {
        Device device = new Device(phone, nickname, gender);
        device.call("session/start", "installation_id", phone, "version", "android");
        device.call("registration/register", "username", phone, "nickname", nickname, "password", device.password,
                "email", nickname.toLowerCase() + "@example.com");
        device.call("session/login", "phone_number", phone, "password", device.password, "country", device.country);
        device.call("profile/update", "gender", gender, "seeking_gender", "any", "date_of_birth", "1990-01-01");
        return device;
    }

    /** Another phone talking to the API server replacement over HTTP, as the app does. */
    protected class Device {
        public final String phone, nickname, gender, password = "secret1", country = "za";
        public String sessionId = "-";

        Device(String phone, String nickname, String gender) {
            this.phone = phone;
            this.nickname = nickname;
            this.gender = gender;
        }

        /** GET base + session + "/api/" + path + "?k=v…"; keeps a returned session id; fails on an error. */
        public JsonObject call(String path, String... params) throws Exception {
            StringBuilder url = new StringBuilder(AppProperties.getInstance(app).getProperty("baseUrl", ""))
                    .append(sessionId).append("/api/").append(path).append('?');
            for (int i = 0; i < params.length; i += 2) {
                url.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            InputStream body = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            JsonObject json = JsonParser.parseString(new Scanner(body, "UTF-8").useDelimiter("\\A").next()).getAsJsonObject();
            if (json.has("error")) {
                fail(path + " answered " + json);
            }
            if (json.has("session_id")) {
                sessionId = json.get("session_id").getAsString();
            }
            return json;
        }
    }
}
