/*
 * Drives the app through the test host and the stub server and checks login, password recovery,
 * the splash fallbacks, the account authenticator, the drawer features and the token refresh
 * paths. Most tests begin with demo(), which logs in through the demo button and returns the main
 * activity. Start-up tests then shut the host down, change the stored token, server URL, network
 * or a server route, and launch again. The helpers read the outcome back from AccountManager,
 * shared preferences, drawer views and the stub server's HTTP API. restartServer replaces the
 * inherited server field, so a test calls it before anything else.
 */
package org.cyberix.android.app.smart_home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import org.cyberix.android.app.smart_home.auth.AuthPreferences;
import org.cyberix.android.app.smart_home.auth.AuthenticatorService;
import org.cyberix.android.app.smart_home.auth.CyberixAccount;
import org.cyberix.android.app.smart_home.database.DevicesEntryPoint;
import org.cyberix.android.app.smart_home.ui.activity.LoginActivity;
import org.cyberix.android.app.smart_home.ui.activity.MainActivity;
import org.cyberix.android.app.smart_home.ui.activity.SplashActivity;
import org.cyberix.android.iotapi.entity.house.House;
import org.cyberix.android.iotapi.net.utils.Utils;
import org.cyberix.android.stubserver.StubServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start-up and session: login, splash, the main shell (house mode, banner, badge, logout), the account and the live socket. */
public class SessionTest extends AppTest {

    /**
     * Application context used by every test for string resources, shared preferences, system
     * services and AccountManager lookups.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    // ---- the login screen

    @Test
    public void aWrongPasswordGivesTheCantLoginToastAndKeepsTheForm() {
        Activity login = Host.launch();
        ((EditText) login.findViewById(R.id.username)).setText("user1");
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        // The login reply is awaited through Host.waitFor until a toast exists, so the assertion
        // below reads the toast that the failed login produced.
        login.findViewById(R.id.login_button).performClick();
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.error_cant_login), ShadowToast.getTextOfLatestToast());
        // After settling, the login screen must still be on top, and no account may have been
        // added.
        assertTrue(Host.settle() instanceof LoginActivity);
        assertEquals(0, accounts().length);
    }

    @Test
    public void passwordRecoveryAnswersOkThenTooManyRequestsThenError() {
        Activity login = Host.launch();
        // The same address is sent twice in a row, so the calls depend on their order: the first
        // gets the success text and the second gets the timed-out text. An unknown address then
        // gets the error text.
        assertEquals(app.getString(R.string.email_recovery_ok), recover(login, "user1@example.test"));
        assertEquals(app.getString(R.string.timed_out_request), recover(login, "user1@example.test"));
        assertEquals(app.getString(R.string.email_recovery_error), recover(login, "nobody@example.test"));
    }

    // ---- the splash

    @Test
    public void theDemoButtonLogsInAsUser1AndTheSplashLoadsUserHouseAndPushTokenBeforeMain() {
        MainActivity main = demo();
        Account[] accounts = accounts();
        assertEquals(1, accounts.length);
        assertEquals("user1", accounts[0].name);
        // The token stored with the account must equal the one the API layer holds, which is the
        // token the authenticator test later expects to be handed out.
        assertEquals(Utils.getAuthIOT().getAuthToken(),
                AccountManager.get(app).peekAuthToken(accounts[0], CyberixAccount.ACCOUNT_TYPE));
        // The splash passes the loaded house to MainActivity as an intent extra, stores h1 as
        // house_id in the auth preferences and sets the firebase_token flag in the firebase
        // preferences.
        assertNotNull(main.getIntent().getSerializableExtra(app.getString(R.string.key_extra_house)));
        assertEquals("h1", app.getSharedPreferences("auth", 0).getString("house_id", null));
        assertTrue(app.getSharedPreferences("firebase", 0).getBoolean("firebase_token", false));
    }

    @Test
    public void withTheServerDownTheSplashOffersTheServerUrlAndReprobesIt() throws Exception {
        demo();
        // The first login leaves a stored account. After the host is shut down and the user server
        // URL is pointed at an address the splash cannot reach, the next launch must stop on the
        // splash with the server-not-available text.
        Host.shutdown();
        Utils.getAuthIOT().setUserServerUrl("https://127.0.0.1:1");
        Activity splash = Host.launch();
        assertTrue(Host.describe(splash), splash instanceof SplashActivity);
        assertTrue(Host.describe(splash), Host.describe(splash).contains(app.getString(R.string.server_not_available)));
        MaterialDialog dialog = openSplashServerUrlDialog(splash);
        // Entering the stub server's real URL and confirming makes the splash probe again and go
        // on to MainActivity.
        dialog.getInputEditText().setText(server.url());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Activity main = Host.settle();
        assertTrue(Host.describe(main), main instanceof MainActivity);
    }

    @Test
    public void logoutFromTheSplashWithoutANetworkReturnsToLogin() throws Exception {
        demo();
        // Devices must exist before the logout, so that the final check of an empty list proves
        // they were removed.
        assertTrue(new DevicesEntryPoint(app).getAlDevices().size() > 0);
        Host.shutdown();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info makes Robolectric's ConnectivityManager report no
        // network at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity splash = Host.launch();
        assertTrue(Host.describe(splash), Host.describe(splash).contains(app.getString(R.string.server_not_available)));
        // The dialog's negative button acts as the logout here.
        openSplashServerUrlDialog(splash).getActionButton(DialogAction.NEGATIVE).performClick();
        Host.settle();
        Activity login = loginAfterLogout();
        assertTrue(Host.describe(login), login instanceof LoginActivity);
        assertEquals(0, accounts().length);
        assertEquals(0, new DevicesEntryPoint(app).getAlDevices().size());
    }

    // ---- the account authenticator

    @Test
    public void theAuthenticatorSendsAddAccountToLoginAndHandsOutTheStoredToken() throws Exception {
        // Without an account, the authenticator answers with an intent instead of a token, and
        // that intent must target LoginActivity.
        Intent intent = authenticator(null).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());

        demo();
        // After demo() exactly one account exists, and asking for its token must return the stored
        // token under that account's name.
        Bundle result = authenticator(accounts()[0]);
        assertEquals(Utils.getAuthIOT().getAuthToken(), result.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals("user1", result.getString(AccountManager.KEY_ACCOUNT_NAME));
    }

    /**
     * Android's part of AccountManager, which Robolectric's stands-in lacks: binds the app's
     * authenticator and asks it to add an account (account null) or for the account's token.
     */
    private Bundle authenticator(Account account) throws Exception {
        // Granted up front because the authenticator binder checks that its caller holds the
        // account-manager permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // The service is created and bound directly, and its binder is wrapped in the AIDL
        // interface, just as a bound client would see it.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AuthenticatorService.class).create().get().onBind(new Intent()));
        AtomicReference<Bundle> result = new AtomicReference<>();
        // The result is read right after the call, so it is present only if the authenticator
        // answers before returning. If the request is only continued, the method returns null.
        // onError turns any error reply into a test failure.
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle value) { result.set(value); }
            @Override public void onRequestContinued() { }
            @Override public void onError(int code, String message) { throw new AssertionError(message); }
        };
        if (account == null) {
            authenticator.addAccount(response, CyberixAccount.ACCOUNT_TYPE, CyberixAccount.TOKEN_FULL_ACCESS, null, new Bundle());
        } else {
            authenticator.getAuthToken(response, account, CyberixAccount.ACCOUNT_TYPE, new Bundle());
        }
        return result.get();
    }

    /** After a logout the app asks AccountManager to add an account; Android then starts the authenticator's screen. */
    private Activity loginAfterLogout() throws Exception {
        // Logout must leave no activity on top and no account. The framework's step of starting
        // the login screen is replayed by asking for the add-account intent and starting it. The
        // intent needs FLAG_ACTIVITY_NEW_TASK because it is started from the application context.
        assertNull(Host.top());
        assertEquals(0, accounts().length);
        Intent intent = authenticator(null).getParcelable(AccountManager.KEY_INTENT);
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return Host.settle();
    }

    // ---- the main shell

    @Test
    public void choosingAHouseModeInTheHeaderSetsItOnTheServerAndTheHeaderFollows() throws Exception {
        MainActivity main = demo();
        // Clicking the drawer's account header opens the house-mode choice. Picking Away must set
        // h1's houseMode to notAtHome on the server, and a toast must name the chosen mode.
        main.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_account_header).performClick();
        Host.settle();
        Host.pick(main, "Away");
        Host.waitFor(() -> "notAtHome".equals(houseMode("h1")));
        Host.waitFor(() -> "Away".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theBannerShowsWhenTheSocketDropsAndHidesWhenTheServiceReconnects() {
        MainActivity main = demo();
        View banner = main.findViewById(R.id.serverAvailability);
        // The banner first settles hidden. Dropping the server's sockets must show it, and the
        // service's reconnect must hide it again.
        Host.waitFor(() -> banner.getVisibility() == View.GONE);
        server.dropSockets();
        Host.waitFor(() -> banner.getVisibility() == View.VISIBLE);
        Host.waitFor(() -> banner.getVisibility() == View.GONE);
        // After the reconnect, with the events page shown, a property report must still arrive and
        // set the devices badge to 1.
        Host.pick(main, app.getString(R.string.events));
        server.reportProperty("c1", "2", "p1", "true");
        Host.waitFor(() -> "1".equals(badge(main)));
    }

    @Test
    public void logoutFromTheDrawerRevokesTheTokenClearsTheDataAndReturnsToLogin() throws Exception {
        MainActivity main = demo();
        String token = Utils.getAuthIOT().getAuthToken();
        // The token is valid before logout. The 401 at the end proves that logout revoked it on
        // the server, not just on the device.
        assertEquals(200, get("api/v1/user", token).getResponseCode());
        Host.pick(main, app.getString(R.string.logout));
        Activity login = loginAfterLogout();
        assertTrue(Host.describe(login), login instanceof LoginActivity);
        assertEquals(0, accounts().length);
        assertEquals(0, new DevicesEntryPoint(app).getAlDevices().size());
        assertEquals(401, get("api/v1/user", token).getResponseCode());
    }

    @Test
    public void choosingTheCountryHouseRebuildsTheHeaderAndAddsTheGuardItem() {
        MainActivity main = demo();
        // The guard item is absent in the default house. The house settings page fills the
        // spinner, and the test waits for 3 houses before choosing.
        assertNull(Host.findText(main.getWindow().getDecorView(), app.getString(R.string.bottomview_guard)));
        Host.pick(main, app.getString(R.string.home_settings));
        Host.settle();
        Spinner spinner = main.findViewById(R.id.nice_spinner);
        Host.waitFor(() -> spinner.getCount() == 3);
        Host.settle();
        // Matches by house id, so the test does not depend on the order of the spinner items.
        for (int i = 0; i < spinner.getCount(); i++) {
            if ("h2".equals(((House) spinner.getItemAtPosition(i)).id)) {
                spinner.setSelection(i);
            }
        }
        // The switch is confirmed by house_id becoming h2 in the auth preferences, after which the
        // rebuilt drawer must show the guard item.
        Host.waitFor(() -> "h2".equals(app.getSharedPreferences("auth", 0).getString("house_id", null)));
        Host.settle();
        assertNotNull(Host.findText(main.getWindow().getDecorView(), app.getString(R.string.bottomview_guard)));
    }

    @Test
    public void theDevicesBadgeCountsTheNodesWithPropertyChanges() {
        MainActivity main = demo();
        Host.pick(main, app.getString(R.string.events));
        Host.settle();
        // Three reports touch two nodes of c1, 2 and 3. Node 2 has two changes but counts once, so
        // the badge reads 2, not 3.
        server.reportProperty("c1", "2", "p1", "true");
        server.reportProperty("c1", "2", "p4", "false");
        server.reportProperty("c1", "3", "p1", "70");
        Host.waitFor(() -> "2".equals(badge(main)));
    }

    @Test
    public void inTheCountryHouseTheBadgeCountsWhileGuardIsShownButNotWhileDevicesAre() {
        // Storing h2 before login makes the session start in that house.
        new AuthPreferences().setHouseId("h2");
        MainActivity main = Host.login("user1");
        server.reportProperty("c2", "2", "p1", "true");
        // With the guard page shown, one report on c2 node 2 gives a badge of 1. Once the devices
        // page is picked, a further report leaves the badge hidden, and badge() returns null for
        // that.
        Host.waitFor(() -> "1".equals(badge(main)));
        Host.pick(main, app.getString(R.string.devices));
        server.reportProperty("c2", "3", "p1", "true");
        Host.settle();
        assertNull(badge(main));
    }

    // ---- the websocket keep-alive and the branches the session rests on

    @Test
    public void whenTheTokenExpiresTheSocketIsClosedWith1011AndTheServiceRefreshesAndReconnects() {
        // Restarts the stub with tokenSeconds set to 6 before login, so the session's token
        // expires during the test and the 1011 close and refresh path runs.
        restartServer("6");
        MainActivity main = demo();
        String first = Utils.getAuthIOT().getAuthToken();
        Host.pick(main, app.getString(R.string.events));
        // A different token proves that a refresh happened. After two settles, a report must reach
        // the badge over the new connection.
        Host.waitFor(() -> !first.equals(Utils.getAuthIOT().getAuthToken()));
        Host.settle();
        Host.settle();
        server.reportProperty("c1", "2", "p1", "true");
        Host.waitFor(() -> "1".equals(badge(main)));
    }

    @Test
    public void whenTheRefreshAfterA1011FailsOnceTheServiceRetriesAndReconnects() {
        restartServer("6");
        MainActivity main = demo();
        // Breaking the token route makes the first refresh after the 1011 fail, which shows the
        // banner.
        server.breakRoute("api/v1/oauth/token");
        String first = Utils.getAuthIOT().getAuthToken();
        Host.pick(main, app.getString(R.string.events));
        View banner = main.findViewById(R.id.serverAvailability);
        Host.waitFor(() -> banner.getVisibility() == View.GONE);
        Host.waitFor(() -> banner.getVisibility() == View.VISIBLE);
        // About one second of wall time passes with the route still broken before it is repaired,
        // so the token can change only through a later retry.
        long refreshFailed = System.currentTimeMillis() + 1000;
        Host.waitFor(() -> System.currentTimeMillis() > refreshFailed);
        server.repairRoute("api/v1/oauth/token");
        Host.waitFor(() -> !first.equals(Utils.getAuthIOT().getAuthToken()));
        Host.settle();
        Host.settle();
        server.reportProperty("c1", "2", "p1", "true");
        Host.waitFor(() -> "1".equals(badge(main)));
    }

    @Test
    public void aStaleAccessTokenIsRefreshedAndTheRequestRetried() {
        demo();
        Host.shutdown();
        // A stale access token makes the launch's first request fail. The app must refresh the
        // token and still reach MainActivity holding a new one.
        Utils.getAuthIOT().setNewAuthToken("stale");
        Activity main = Host.launch();
        assertTrue(Host.describe(main), main instanceof MainActivity);
        assertNotEquals("stale", Utils.getAuthIOT().getAuthToken());
    }

    @Test
    public void aRefusedRefreshLogsOut() throws Exception {
        demo();
        Host.shutdown();
        Utils.getAuthIOT().setNewAuthToken("stale");
        // With the refresh token replaced as well, the refresh is refused, and the app must log
        // out.
        Utils.getAuthIOT().setRefreshToken("refused");
        Host.launch();
        Activity login = loginAfterLogout();
        assertTrue(Host.describe(login), login instanceof LoginActivity);
    }

    @Test
    public void aServerErrorOnTheUserLogsOut() throws Exception {
        demo();
        Host.shutdown();
        // A server error on the user route at launch must also end in logout and the login screen.
        server.breakRoute("api/v1/user");
        Host.launch();
        Activity login = loginAfterLogout();
        assertTrue(Host.describe(login), login instanceof LoginActivity);
    }

    // ---- helpers

    private MainActivity demo() {
        // Launches onto the login screen, presses the demo button and requires MainActivity after
        // settling. It is the usual starting point for the tests here.
        Activity login = Host.launch();
        login.findViewById(R.id.demo_mode_button).performClick();
        Activity main = Host.settle();
        assertTrue(Host.describe(main), main instanceof MainActivity);
        return (MainActivity) main;
    }

    private Account[] accounts() {
        return AccountManager.get(app).getAccountsByType(CyberixAccount.ACCOUNT_TYPE);
    }

    /**
     * Opens the forgot-password dialog, types the address and confirms. It then waits for a shown
     * MaterialDialog, reads its content and closes it with its positive button, so the next call
     * starts again from the login screen.
     */
    private String recover(Activity login, String address) {
        login.findViewById(R.id.forgot_password).performClick();
        Host.settle();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        LoginTest.findEditText(input.getWindow().getDecorView()).setText(address);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        MaterialDialog info = (MaterialDialog) ShadowDialog.getLatestDialog();
        String text = info.getContentView().getText().toString();
        info.getActionButton(DialogAction.POSITIVE).performClick();
        return text;
    }

    private MaterialDialog openSplashServerUrlDialog(Activity splash) {
        TextView button = Host.findText(splash.getWindow().getDecorView(), app.getString(R.string.server_url));
        assertNotNull(Host.describe(splash), button);
        button.performClick();
        Host.settle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private String badge(MainActivity main) {
        // Finds the Devices label in the drawer list and climbs its parents to the direct child of
        // the RecyclerView, which is the whole row. It then reads that row's badge: null when the
        // badge is not visible, otherwise its text.
        View row = Host.findText(main.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view), app.getString(R.string.devices));
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        TextView badge = row.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_badge);
        return badge.getVisibility() != View.VISIBLE ? null : badge.getText().toString();
    }

    private void restartServer(String tokenSeconds) {
        // The old server is stopped first because the new one takes the same port, from
        // stub.testPort or 18073 by default. The property is set only around start and is cleared
        // in finally, even if start throws, so later starts use the stub's defaults.
        server.stop();
        System.setProperty("stub.tokenSeconds", tokenSeconds);
        try {
            server = StubServer.start(Integer.getInteger("stub.testPort", 18073));
        } finally {
            System.clearProperty("stub.tokenSeconds");
        }
    }

    private HttpURLConnection get(String path, String token) throws Exception {
        // openConnection sends nothing yet. The request with the bearer header goes out only when
        // the caller reads getResponseCode.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/" + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        return c;
    }

    private String houseMode(String houseId) {
        // Reads the house JSON through Host.read and returns the value of the variable whose id is
        // houseMode, or null when there is none.
        for (com.google.gson.JsonElement v : Host.read("api/v1/houses/" + houseId).getAsJsonObject().getAsJsonArray("variables")) {
            if ("houseMode".equals(v.getAsJsonObject().get("id").getAsString())) {
                return v.getAsJsonObject().get("value").getAsString();
            }
        }
        return null;
    }
}
