/*
 * Main tabbed screen: a Home tab whose WebView loads a URL built from stored preferences, and a
 * Notifications tab that hosts NotificationList. On create it fetches settings on first launch. It
 * then either sends an unauthenticated user to Settings for a result or starts polling. A data URI
 * on the launching intent opens NotificationDetail over the notifications tab. Later onStart calls
 * close the screen once authentication is gone, or reload the home page when "home_needs_refresh"
 * is present. Refresh and delete-all options appear only on the notifications tab. Activity
 * results go first to the captive WebView client.
 */
package com.briritia.notifications.android.dpp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.Toast;

import com.briritia.notifications.android.dpp.CaptiveWebViewClient;
import com.briritia.notifications.android.dpp.CaptiveWebViewConfigurer;
import com.briritia.notifications.android.dpp.R;
import com.briritia.notifications.android.dpp.UwnNotifierApplication;
import com.briritia.notifications.android.dpp.generated.ConfigConstants;
import com.briritia.notifications.android.dpp.webservice.UwnWebService;

public class MainActivity extends ActiveTabActivity
{
    /**
     * Request codes for startActivityForResult; the results come back through onActivityResult,
     * where the WebView client sees them first.
     */
    private static final int SETTINGS_SUBACTIVITY = 0;
    private static final int MESSAGE_DETAIL_SUBACTIVITY = 1;

    /**
     * Separates the onStart that directly follows onCreate, which has already checked
     * authentication and loaded home, from later returns to this screen.
     */
    private boolean firstStart = true;

    private CaptiveWebViewClient captiveWebViewClient;
    private WebView homeWebView;

    private static final int OPTIONS_MENU_SETTINGS = 0;
    private static final int OPTIONS_MENU_ABOUT = 1;
    /**
     * Refresh and delete-all are not created in onCreateOptionsMenu; onPrepareOptionsMenu adds
     * them lazily.
     */
    private static final int OPTIONS_MENU_REFRESH = 2;
    private static final int OPTIONS_MENU_DELETE_ALL = 3;
    /**
     * Tab indices follow the order of the addTab calls: Home first, Notifications second.
     */
    private static final int TAB_HOME = 0;
    private static final int TAB_NOTIFICATIONS = 1;

    /**
     * Dialog ids are a separate space from the menu ids, so the overlapping values do not clash.
     */
    private static final int DELETE_ALL_CONFIRMATION_DIALOG = 0;
    private static final int ABOUT_DIALOG = 1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before the layout is inflated into the window, since features cannot be
        // requested once content exists.
        this.getWindow().requestFeature(Window.FEATURE_PROGRESS);

        // Runs before the authentication check, so settings are requested on the very first
        // launch, even before sign-in.
        doFirstLaunchInitialization();

        // Check if we've been authenticated before, load the Settings activity if we haven't.
        boolean isAuthenticated = PreferenceManager.getDefaultSharedPreferences(this).
                getBoolean("authenticated", false);
        if (!isAuthenticated)
        {
            Intent settingsActivity = new Intent(this, Settings.class);
            // Settings opens on top while this activity still builds its tabs; the home URL may be
            // null then, and the page is loaded later by the onStart reload.
            startActivityForResult(settingsActivity, SETTINGS_SUBACTIVITY);
        }
        else
        {
            ((UwnNotifierApplication) this.getApplication()).getPollingManager().startPolling();
        }

        TabHost tabHost = getTabHost();
        // Attaching the layout into the tab content view makes embeddedWebView findable by id and
        // usable as the Home tab's content.
        LayoutInflater.from(this).inflate(R.layout.main, tabHost.getTabContentView(), true);

        // Setup the home tab...
        // Get the webview.
        homeWebView = (WebView) findViewById(R.id.embeddedWebView);
        captiveWebViewClient = CaptiveWebViewConfigurer.configureWebView(homeWebView, this);

        // Get the home URL.
        String homeUrl = getHomeUrl();
        // getHomeUrl returns null until home_url and recipient_id are stored, so an unconfigured
        // home tab stays blank.
        if (homeUrl != null)
        {
            homeWebView.loadUrl(homeUrl);
        }

        // Setup the home tab.
        tabHost.addTab(
                tabHost.newTabSpec("Home").
                        setIndicator(this.getResources().getString(R.string.home_tab_title),
                                this.getResources().getDrawable(R.drawable.ic_tab_home)).
                        setContent(R.id.embeddedWebView));

        // Setup the notifications tab.
        tabHost.addTab(
                tabHost.newTabSpec("Notifications").
                        setIndicator(this.getResources().getString(R.string.notifications_tab_title),
                                this.getResources().getDrawable(R.drawable.ic_tab_messagelist)).
                        setContent(new Intent(this, NotificationList.class)));

        // Inspect and handle a viewable notification
        Uri viewableMessage = getIntent().getData();
        // A data URI on the launching intent identifies the message to open.
        if (null != viewableMessage)
        {
            // Make sure the notification tab is showing.
            getTabHost().setCurrentTab(TAB_NOTIFICATIONS);

            // Launch into the detail view for the specified message.
            Intent messageDetailActivity = new Intent(this,NotificationDetail.class);
            messageDetailActivity.setData(viewableMessage);
            startActivityForResult(messageDetailActivity, MESSAGE_DETAIL_SUBACTIVITY);
        }
    } // End of onCreate().


    @Override
    protected void onStart()
    {
        super.onStart();

        // Skip the checks on the first start.
        if (firstStart)
        {
            // We assume we only hit this on the first pass into the life cycle.
            firstStart = false;
        }
        else
        {
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

            boolean isAuthenticated = defaultPrefs.getBoolean("authenticated", false);

            // Preferences now say the user is signed out, so the screen closes instead of showing
            // stale content.
            if (!isAuthenticated)
            {
                // We've somehow logged out for this to have occurred.
                finish();
            }
            else
            {
                // Check if reload is required and reload home screen.
                if (defaultPrefs.contains("home_needs_refresh"))
                {
                    // Reload home screen.
                    String homeUrl = getHomeUrl();
                    if (homeUrl != null)
                    {
                        homeWebView.loadUrl(homeUrl);
                    }
                }
            }
        }
    } // End of onStart().

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Settings carries its own intent, so onOptionsItemSelected sends it to the default branch
        // and the attached intent launches Settings.
        menu.add(0, OPTIONS_MENU_SETTINGS, 0, R.string.options_settings_title).
                setIntent(new Intent(this, Settings.class)).
                setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, OPTIONS_MENU_ABOUT, 0, R.string.options_about_title).
                setIcon(android.R.drawable.ic_menu_info_details);

        return true;
    } // End of onCreateOptionsMenu().

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result;

        // Only the notifications tab gets the refresh and delete all items.
        int currentTab = this.getTabHost().getCurrentTab();
        if (currentTab != TAB_NOTIFICATIONS)
        {
            // Delegate to the superclass.
            result = super.onPrepareOptionsMenu(menu);
        }
        else
        {
            // This runs each time the menu is shown; the findItem check stops refresh and
            // delete-all from being added twice.
            if (null == menu.findItem(OPTIONS_MENU_REFRESH))
            {
                menu.add(0, OPTIONS_MENU_REFRESH, 0, R.string.options_refresh_title).
                        setIcon(R.drawable.ic_menu_refresh);
                menu.add(0, OPTIONS_MENU_DELETE_ALL, 0, R.string.options_delete_all_title).
                        setIcon(android.R.drawable.ic_menu_delete);
            }
            result = super.onPrepareOptionsMenu(menu);
        }

        return result;
    } // End of onPrepareOptionsMenu().

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch (item.getItemId())
        {
            case OPTIONS_MENU_REFRESH:
                UwnWebService webService =
                        ((UwnNotifierApplication) this.getApplicationContext()).getWebService();
                // Asks the web service for unread messages; the list tab is expected to update
                // from its data.
                webService.getUnreadMessages();
                result = true;
                break;
            case OPTIONS_MENU_DELETE_ALL:
                showDialog(DELETE_ALL_CONFIRMATION_DIALOG);
                result = true;
                break;
            case OPTIONS_MENU_ABOUT:
                showDialog(ABOUT_DIALOG);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    } // End of onOptionsItemSelected().

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = false;
        // Back walks the home WebView's history only while the Home tab is showing; on the
        // notifications tab it falls through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                (this.getTabHost().getCurrentTab() == TAB_HOME) &&
                homeWebView.canGoBack())
        {
            homeWebView.goBack();
            result = true;
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    } // End of onKeyDown().
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultcode, Intent intent)
    {
        // Same routing as in ActionWebView: the client consumes its own request codes, and the
        // rest go to the default handling.
        if(!captiveWebViewClient.processedActivityResult(requestCode, resultcode, intent)) {
            super.onActivityResult(requestCode, resultcode, intent);
        }
    } // End of onActivityResult().
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DELETE_ALL_CONFIRMATION_DIALOG:
                // User clicked on "Delete All".
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.delete_all_dialog_title);
                builder.setMessage(R.string.delete_all_dialog_message);

                // User clicked the "Yes" button.
                builder.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Code to delete all messages.
                                Uri messageUri =
                                        Uri.parse("content://com.briritia.notifications." +
                                                "provider.dpp/notifications");
                                // A null selection deletes every row under the notifications URI
                                // of the content provider.
                                MainActivity.this.getContentResolver().
                                        delete(messageUri, null, null);
                                Toast.makeText(MainActivity.this,
                                        R.string.delete_all_success_message,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                // User clicked the "No" button.
                builder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Code to cancel the dialog.
                                dialog.cancel();
                            }
                        });
                dialog = builder.create();

                break;

            case ABOUT_DIALOG:
                // User clicked on "About".
                AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(this);
                aboutBuilder.setTitle(R.string.about_dialog_title);
                aboutBuilder.setMessage(R.string.about_dialog_message);

                // User clicked the "OK" button.
                aboutBuilder.setPositiveButton(R.string.close,
                        new DialogInterface.OnClickListener() {
                            // Empty: the Close button only dismisses the dialog.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                dialog = aboutBuilder.create();
                break;

            default:
                dialog = null;

                break;
        }

        return dialog;
    } // End of onCreateDialog().

    /*
     * Builds the home URL from the settings stored in the preferences.  Returns null if the home URL
     * or the recipient id isn't stored.
     */
    protected String getHomeUrl()
    {
        // Load the home URL.
        String url = PreferenceManager.getDefaultSharedPreferences(this).
                getString("home_url", null);
        String recipientId = PreferenceManager.getDefaultSharedPreferences(this).
                getString("recipient_id", null);
        String authToken = PreferenceManager.getDefaultSharedPreferences(this).
                getString("authToken", null);
        // Both the home URL and the recipient id are required, even when an auth token is stored.
        // For example, base "home?a=1" with token "t" becomes "home?a=1&kinitaVersion=" plus the
        // API version, then "&authToken=t". A base without '?' gets '?' before kinitaVersion
        // instead.
        if ((url == null) || (recipientId == null))
        {
            url = null;
        }
        else
        {
            StringBuilder urlBuilder = new StringBuilder(url);

            // Append the version, then the auth token or the user id.
            urlBuilder.append(url.contains("?") ? '&' : '?').
                    append("kinitaVersion=").append(ConfigConstants.KINITA_API_VERSION);

            // The auth token takes precedence; userId is sent only when no token is stored, never
            // both.
            if (authToken != null) {
                urlBuilder.append("&authToken=").append(authToken);
            } else {
                urlBuilder.append("&userId=").append(recipientId);
            }

            url = urlBuilder.toString();
        }

        return url;
    } // End of getHomeUrl().


    /**
     * Handles first launch initialization.
     */
    protected void doFirstLaunchInitialization()
    {
        SharedPreferences defaultSharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        // A missing key defaults to true, so a fresh install counts as a first launch; commit
        // stores false synchronously, so the fetch runs once.
        if (defaultSharedPreferences.getBoolean("first_launch", true))
        {
            // Make sure we have the latest settings.
            UwnWebService webService =
                    ((UwnNotifierApplication) this.getApplication()).getWebService();
            webService.getApplicationSettings();

            // Clear the first launch flag.
            SharedPreferences.Editor editor = defaultSharedPreferences.edit();
            editor.putBoolean("first_launch", false);
            editor.commit();
        }
    } // End of doFirstLaunchInitialization().

} /* MainActivity */
