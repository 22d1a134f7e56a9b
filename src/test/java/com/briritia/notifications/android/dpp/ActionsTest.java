/*
 * Robolectric tests of what a message's action buttons and the home page's links do. Messages and
 * their actions are written through the content provider, and the detail screen is then opened on
 * them. The app's AsyncTasks are sent to real worker threads, and settle waits for them and then
 * runs the results they post back to the main looper. Replies and recorded posts come from the
 * NotifierStub server started by Host, and location fixes are faked through LocationManager's
 * shadow.
 */
package com.briritia.notifications.android.dpp;

import static com.briritia.notifications.android.dpp.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.briritia.notifications.android.dpp.activity.ActionWebView;
import com.briritia.notifications.android.dpp.activity.MainActivity;
import com.briritia.notifications.android.dpp.activity.NotificationDetail;
import com.briritia.notifications.android.dpp.provider.NotificationTable;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    /**
     * A cached pool starts a thread per waiting task, so no task is queued behind another; being
     * static, its threads outlive a single test.
     */
    private static final ExecutorService worker = Executors.newCachedThreadPool();
    /** What the app handed to AsyncTask, running on worker threads as on a device. */
    private static final List<Future<?>> handedOff = new ArrayList<>();

    @Before
    public void runAsyncTasksOnWorkerThreads() {
        handedOff.clear();
        // Each AsyncTask's work goes to the pool, and its Future is kept so settle can wait for it
        // and the tests can count how many were handed off.
        ShadowPausedAsyncTask.overrideExecutor(task -> handedOff.add(worker.submit(task)));
    }

    /** Waits for the worker threads, then runs what they hand back to the main thread. */
    private static void settle() throws Exception {
        // Idling first lets pending main-looper work start its tasks before the loop reads the
        // list.
        Host.idle();
        // The size is read again on every pass, because idling after one task finishes can start
        // another, which then joins the list.
        for (int i = 0; i < handedOff.size(); i++) {
            // get blocks until the task ends and rethrows, wrapped, anything its background part
            // threw, which fails the test.
            handedOff.get(i).get();
            Host.idle();
        }
    }

    /** Stores a read message with one action and opens its detail screen. */
    private static NotificationDetail detailWith(String type, String data, String extraData, String... options) {
        // The message row and each row below it is inserted under the URI returned for its parent.
        ContentValues values = new ContentValues();
        values.put(NotificationTable.TITLE, "Act");
        values.put(NotificationTable.READ, 1);
        Uri note = app().getContentResolver().insert(Uri.parse(NotificationTable.CONTENT_URI), values);
        values = new ContentValues();
        values.put("display_text", "Do it");
        values.put("action_type", type);
        values.put("action_data", data);
        values.put("extra_data", extraData);
        Uri action = app().getContentResolver().insert(Uri.withAppendedPath(note, "notification_actions"), values);
        // options holds name and value pairs, so passing "external", "true" stores one option row;
        // an odd count runs past the array's end.
        for (int i = 0; i < options.length; i += 2) {
            values = new ContentValues();
            values.put("name", options[i]);
            values.put("value", options[i + 1]);
            app().getContentResolver().insert(Uri.withAppendedPath(action, "notification_action_options"), values);
        }
        return Robolectric.buildActivity(NotificationDetail.class, new Intent().setData(note)).setup().get();
    }

    private static void tap(Activity detail) throws Exception {
        ((ViewGroup) detail.findViewById(R.id.buttonPanel)).getChildAt(0).performClick();
        settle();
    }

    private static CharSequence dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    private static Map<String, String> lastPost() throws Exception {
        // Throws when nothing has been posted yet.
        return Host.stub().posts.get(Host.stub().posts.size() - 1);
    }

    private static void locationOn(boolean on) {
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        // Network is always off, so only the GPS setting decides whether location counts as on.
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    private static void fix() throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.5);
        location.setLongitude(-0.25);
        location.setAccuracy(10);
        // The fix reaches the app's location listener, and settle lets the post that follows it
        // finish.
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(location);
        settle();
    }

    @Test
    public void getUrlButtonOpensActionWebViewOrTheBrowser() throws Exception {
        NotificationDetail detail = detailWith("GET_URL", "http://127.0.0.1/page/a", null);
        tap(detail);
        // Without the external option, GET_URL opens ActionWebView with display_text as its title.
        ActionWebView view = Host.next(detail, ActionWebView.class);
        assertEquals("Do it", view.getTitle().toString());
        assertEquals("http://127.0.0.1/page/a", shadowOf((WebView) view.findViewById(R.id.embeddedWebView)).getLastLoadedUrl());

        NotificationDetail external = detailWith("GET_URL", "http://127.0.0.1/page/b", null, "external", "true");
        tap(external);
        Intent browse = shadowOf(external).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://127.0.0.1/page/b", browse.getDataString());
    }

    @Test
    public void postUrlButtonAsksForTextThenPostsIt() throws Exception {
        String respond = Host.stub().root + "/respond";
        NotificationDetail detail = detailWith("POST_URL", respond, "vote", "textEntry", "Your vote?");
        // Counted before the taps, so the check after Cancel shows that no post was added.
        int posted = Host.stub().posts.size();
        tap(detail);
        assertEquals("Your vote?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Host.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Cancel posts nothing", posted, Host.stub().posts.size());

        tap(detail);
        ((android.widget.EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.post_text)).setText("yes");
        Host.press(AlertDialog.BUTTON_POSITIVE);
        settle();
        assertEquals("vote", lastPost().get("extraData"));
        // The option is named textEntry, but the text is posted under the lowercase key.
        assertEquals("yes", lastPost().get("textentry"));
        // The dialog shows the reply the server returned for the post.
        assertEquals("Received vote, text \"yes\"", dialogMessage().toString());
    }

    @Test
    public void postUrlButtonWithLocation() throws Exception {
        String respond = Host.stub().root + "/respond";
        NotificationDetail detail = detailWith("POST_URL", respond, "here", "includeLocation", "true");
        locationOn(true);
        // With GPS on, the tap waits for a fix, and the post carries its latitude and longitude.
        tap(detail);
        fix();
        assertEquals("51.5", lastPost().get("latitude"));
        assertEquals("-0.25", lastPost().get("longitude"));

        // Location off: Yes opens the location settings, No posts without it.
        locationOn(false);
        int posted = Host.stub().posts.size();
        tap(detail);
        // With location off, the app asks first; Yes opens the location settings and posts
        // nothing.
        Host.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(detail).getNextStartedActivity().getAction());
        assertEquals(posted, Host.stub().posts.size());
        tap(detail);
        // No posts anyway, with extraData but no coordinates.
        Host.press(AlertDialog.BUTTON_NEGATIVE);
        settle();
        assertEquals("here", lastPost().get("extraData"));
        assertFalse(lastPost().containsKey("latitude"));
    }

    @Test
    public void postUrlButtonActsOnTheAnswer() throws Exception {
        // The reply parameter picks the server's answer: a page to show, a number to call,
        // nothing, or a failure.
        String respond = Host.stub().root + "/respond?reply=";
        NotificationDetail url = detailWith("POST_URL", respond + "url", "a");
        int tasks = handedOff.size();
        tap(url);
        // Each tap hands exactly one task to the workers.
        assertEquals("the post runs on a worker thread", tasks + 1, handedOff.size());
        Intent shown = shadowOf(url).getNextStartedActivity();
        assertEquals(ActionWebView.class.getName(), shown.getComponent().getClassName());
        // A page answer opens ActionWebView on the receipt page that the server named.
        assertTrue(shown.getStringExtra("action_data").startsWith(Host.stub().root + "/page/receipt"));

        NotificationDetail call = detailWith("POST_URL", respond + "call&number=5550123", "b");
        tap(call);
        Intent dial = shadowOf(call).getNextStartedActivity();
        // An answer asking for a call opens the dialer with the number, where a PHONE_CALL button
        // places the call directly.
        assertEquals("the user places the call", Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550123", dial.getDataString());

        tap(detailWith("POST_URL", respond + "empty", "c"));
        // An empty answer gets the standard success message, and a failed post gets the failure
        // message below.
        assertEquals(app().getString(R.string.post_url_success_dialog_message), dialogMessage().toString());

        tap(detailWith("POST_URL", respond + "fail", "d"));
        assertEquals(app().getString(R.string.post_url_failure_dialog_message), dialogMessage().toString());
    }

    @Test
    public void phoneCallButtonCalls() throws Exception {
        NotificationDetail detail = detailWith("PHONE_CALL", "5550100", null);
        tap(detail);
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100", call.getDataString());
    }

    /** The device's gallery: one picture. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DISPLAY_NAME});
            cursor.addRow(new Object[] {"photo.png"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static MainActivity signedInMain() throws Exception {
        Host.signedIn("jill");
        // Takes the next started service off the queue so it doesn't linger into later checks.
        shadowOf(app()).getNextStartedService();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static boolean follow(MainActivity main, String link) {
        WebView home = main.findViewById(R.id.embeddedWebView);
        // True means the client handled the link itself, so the WebView won't load it.
        return shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, link);
    }

    @Test
    public void homePageUploadsAPicture() throws Exception {
        MainActivity main = signedInMain();
        // Encoding the target keeps its slashes and colon from splitting the kinita link's own
        // query.
        follow(main, "kinita://mediaupload?url=" + Uri.encode(Host.stub().root + "/upload"));
        Intent pick = shadowOf((Activity) main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Uri photo = Uri.parse("content://gallery/1");
        // The picked picture reads as 1234 zero bytes, which the server reports back as its size.
        shadowOf(app().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[1234]));
        shadowOf((Activity) main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // The progress dialog shows until the answer does.
        Host.waitFor(() -> !app().getString(R.string.media_send_progress_title).equals(String.valueOf(dialogMessage())));

        assertEquals("photo.png", lastPost().get("filename"));
        assertEquals("1234", lastPost().get("size"));
        assertEquals("Received photo.png (1234 bytes)", dialogMessage().toString());
    }

    @Test
    public void homePageLinksReachTheAppAndOtherApps() throws Exception {
        MainActivity main = signedInMain();
        locationOn(true);
        String location = Host.stub().root + "/location";
        int posted = Host.stub().posts.size();
        assertTrue(follow(main, "kinita://sendlocation?url=" + Uri.encode(location)));
        assertEquals(app().getString(R.string.location_send_confirm, location), dialogMessage().toString());
        Host.press(AlertDialog.BUTTON_NEGATIVE);
        // A fix after No must not send anything.
        fix();
        assertEquals("No sends nothing", posted, Host.stub().posts.size());
        follow(main, "kinita://sendlocation?url=" + Uri.encode(location));
        Host.press(AlertDialog.BUTTON_POSITIVE);
        int tasks = handedOff.size();
        fix();
        // After Yes, the fix starts one post on a worker thread, and its answer shows in a dialog.
        assertEquals("the post runs on a worker thread", tasks + 1, handedOff.size());
        assertEquals("Location received: 51.5, -0.25", dialogMessage().toString());
        // As with action buttons, a call answer to a location post opens the dialer.
        follow(main, "kinita://sendlocation?url=" + Uri.encode(Host.stub().root + "/respond?reply=call&number=5550199"));
        Host.press(AlertDialog.BUTTON_POSITIVE);
        fix();
        assertEquals("the user places the call", Intent.ACTION_DIAL, shadowOf((Activity) main).getNextStartedActivity().getAction());

        Host.stub().queue("jill", "{\"subject\":\"Bridged\",\"body\":\"B\"}");
        // The getmessages link fetches the queued message, so exactly one row is stored.
        follow(main, "kinita://getmessages");
        assertEquals(1, Host.count(NotificationTable.CONTENT_URI));

        // Each row holds a link, the action it should start, and the data it should carry.
        String[][] links = {{"kinita://openexternal?url=http%3A%2F%2Fexample.org%2F", Intent.ACTION_VIEW, "http://example.org/"},
                {"tel:5550100", Intent.ACTION_DIAL, "tel:5550100"}, {"mailto:a@b.example", Intent.ACTION_VIEW, "mailto:a@b.example"},
                {"geo:1,2", Intent.ACTION_VIEW, "geo:1,2"}};
        for (String[] link : links) {
            follow(main, link[0]);
            Intent started = shadowOf((Activity) main).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[2], started.getDataString());
        }
        // An ordinary web link isn't taken over and loads in the same WebView.
        follow(main, Host.stub().root + "/page/news");
        assertEquals(Host.stub().root + "/page/news", shadowOf((WebView) main.findViewById(R.id.embeddedWebView)).getLastLoadedUrl());
    }

    @Test
    public void homePageErrorReloadsOnTheNextStartAndBackGoesBack() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        Host.signedIn("kim");
        MainActivity main = controller.setup().get();
        WebView home = main.findViewById(R.id.embeddedWebView);
        WebViewClient client = shadowOf(home).getWebViewClient();
        client.onPageFinished(home, "loaded");
        // A finished load leaves no refresh flag behind.
        assertFalse(Host.prefs().contains(PreferenceKeys.HOME_NEEDS_REFRESH));

        client.shouldOverrideUrlLoading(home, "http://down.example/");
        // The failed load shows the error dialog and leaves the home page to be reloaded on the
        // next start.
        client.onReceivedError(home, -2, "host lookup", "http://down.example/");
        assertEquals(app().getString(R.string.homeview_error_dialog_message), dialogMessage().toString());
        controller.pause().stop().restart().resume();
        // After the restart, the home page loads again with its query string.
        assertTrue(shadowOf(home).getLastLoadedUrl().startsWith(Host.stub().root + "/home?"));

        shadowOf(home).setCanGoBack(true);
        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        // With history, the back key calls goBack once and the activity stays.
        assertEquals(1, shadowOf(home).getGoBackInvocations());
    }

    /**
     * Searches depth first for the first determinate ProgressBar, skipping indeterminate spinners,
     * and returns null when there is none.
     */
    private static ProgressBar progressBar(View view) {
        if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
            return (ProgressBar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ProgressBar found = progressBar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void loadProgressShowsInTheTitleBar() {
        ActionWebView view = Robolectric.buildActivity(ActionWebView.class,
                new Intent().putExtra("action_data", "http://127.0.0.1/page/p").putExtra("display_text", "P")).setup().get();
        WebView web = view.findViewById(R.id.embeddedWebView);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        // onProgressChanged gets percent and scales it by 100, so 40 shows as 4000 of the window's
        // 10000.
        assertEquals(4000, progressBar(view.getWindow().getDecorView()).getProgress());
    }

    @Test
    public void actionWebViewHandsDownloadsOnAndClosesWhenTaken() {
        Intent open = new Intent().putExtra("action_data", "http://127.0.0.1/page/p").putExtra("display_text", "P");
        ActionWebView taken = Robolectric.buildActivity(ActionWebView.class, open).setup().get();
        WebView web = taken.findViewById(R.id.embeddedWebView);
        // The download is passed on as a view intent with its type, and ActionWebView closes once
        // it has been handed over.
        shadowOf(web).getDownloadListener().onDownloadStart("http://127.0.0.1/file.pdf", "agent", "", "application/pdf", 10);
        Intent handed = shadowOf(taken).getNextStartedActivity();
        assertEquals("application/pdf", handed.getType());
        assertTrue(taken.isFinishing());

        // From here on, startActivity throws when no activity resolves the intent, as on a device.
        shadowOf(app()).checkActivities(true);
        ActionWebView kept = Robolectric.buildActivity(ActionWebView.class, open).setup().get();
        web = kept.findViewById(R.id.embeddedWebView);
        shadowOf(web).getDownloadListener().onDownloadStart("http://127.0.0.1/file.xyz", "agent", "", "application/x-none", 10);
        // No app takes this type, so nothing starts and the page stays open.
        assertFalse(kept.isFinishing());
        assertNull(shadowOf(kept).getNextStartedActivity());
    }
}
