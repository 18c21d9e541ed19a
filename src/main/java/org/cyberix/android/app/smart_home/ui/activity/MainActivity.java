/*
 * Hosts the main smart-home screen. It builds a navigation drawer whose header lists the house
 * modes, swaps fragments into one container, and keeps the drawer selection and toolbar title
 * matched to the fragment on top of the back stack. It binds to SmartService for network events
 * and attaches any registered device listener once the binding arrives. While started, it takes
 * EventBus messages that update server availability, badges, house variables and header profiles.
 * It forwards device calls to a DevicesClient, reloads the house when asked, and runs a chain of
 * asynchronous calls that ends in logout.
 */
package org.cyberix.android.app.smart_home.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;

import org.cyberix.android.app.smart_home.ApplicationSmartHome;
import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.auth.AuthPreferences;
import org.cyberix.android.app.smart_home.auth.CyberixAccount;
import org.cyberix.android.app.smart_home.database.CamerasEntryPoint;
import org.cyberix.android.app.smart_home.database.DevicesEntryPoint;
import org.cyberix.android.app.smart_home.interfaces.IHouseAPI;
import org.cyberix.android.app.smart_home.interfaces.ITabListener;
import org.cyberix.android.app.smart_home.service.NetworkRequestListener;
import org.cyberix.android.app.smart_home.service.SmartService;
import org.cyberix.android.app.smart_home.ui.CustomPrimaryDrawerItem;
import org.cyberix.android.app.smart_home.ui.CustomProfile;
import org.cyberix.android.app.smart_home.ui.fragment.DevicesFragment;
import org.cyberix.android.app.smart_home.ui.fragment.EventsFragment;
import org.cyberix.android.app.smart_home.ui.fragment.GuardFragment;
import org.cyberix.android.app.smart_home.ui.fragment.HomeSettingsFragment;
import org.cyberix.android.app.smart_home.ui.fragment.ReconciliationFragment;
import org.cyberix.android.app.smart_home.ui.fragment.ScriptsFragment;
import org.cyberix.android.app.smart_home.ui.fragment.SettingsFragment;
import org.cyberix.android.iotapi.entity.account.UserInfo;
import org.cyberix.android.iotapi.entity.device.ControllerSettings;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.device.DeviceInfo;
import org.cyberix.android.iotapi.entity.device.DevicePropertyValue;
import org.cyberix.android.iotapi.entity.house.EnumValue;
import org.cyberix.android.iotapi.entity.house.House;
import org.cyberix.android.iotapi.entity.house.VariableValue;
import org.cyberix.android.iotapi.interfaces.IDeviceAPI;
import org.cyberix.android.iotapi.interfaces.IDeviceListener;
import org.cyberix.android.iotapi.net.DevicesClient;
import org.cyberix.android.iotapi.net.FirebaseClient;
import org.cyberix.android.iotapi.net.HouseClient;
import org.cyberix.android.iotapi.net.RevokeTokenClient;
import org.cyberix.android.iotapi.net.messages.PropChangeMessage;
import org.cyberix.android.iotapi.net.messages.HouseCreateMessage;
import org.cyberix.android.iotapi.net.messages.HouseRemoveMessage;
import org.cyberix.android.iotapi.net.messages.NetworkMessage;
import org.cyberix.android.iotapi.net.messages.VariableMessage;
import org.cyberix.android.iotapi.net.utils.Utils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

import timber.log.Timber;

public class MainActivity extends AppCompatActivity implements IDeviceAPI, ITabListener, IHouseAPI {

    private static final String TAG = "MainActivitySmart";
    /**
     * Drawer item identifiers, not list positions: items are selected, badged, looked up and
     * removed by these ids. The RECONCILIATION_INDEX and GUARD_INDEX items exist only when
     * initMenu or updateGuardFragmentIfNeed adds them, so getDrawerItem(GUARD_INDEX) returning
     * null means the Guard tab is absent.
     */
    private static final int HOME_SETTINGS_INDEX = 4;
    private static final int GUARD_INDEX        = 9;
    private static final int DEVICES_INDEX      = 1;
    private static final int EVENTS_INDEX       = 2;
    private static final int SET_LOGOUT_INDEX   = 7;
    private static final int SETTINGS_INDEX     = 5;
    private static final int RECONCILIATION_INDEX = 8;
    private static final int SCRIPTS_INDEX      = 3;

    private AuthPreferences mAuthPreferences;
    private DevicesEntryPoint mDevicesEntryPoint;

    private Toolbar mToolbar;

    private Drawer drawerResult = null;
    private AccountHeader headerResult;

    private final HouseClient clientHouses = new HouseClient();
    private final DevicesClient mClientDevices = new DevicesClient();
    private UserInfo mUserInfo;
    private House mHouse;

    private SmartService mService;
    private boolean isBound;

    /**
     * Node ids of devices whose properties changed while Devices was not the selected item.
     * Because it is a set, repeated changes on one node count once. For example, messages for
     * nodes A, B and A give a badge of "2". It is cleared when Devices is opened, and a copy is
     * handed to newly created fragments.
     */
    private final HashSet<String> eventsSet = new HashSet<>();

    /**
     * Time of the last back press that asked for confirmation. onBackPressed compares it with
     * TIME_INTERVAL to detect a second press.
     */
    private long mBackPressed;
    /**
     * Drawer identifier to restore after recreation. -1 means none, so notifySetFragment picks
     * Guard or Devices itself.
     */
    private long currentSelection = -1L;
    private static final int TIME_INTERVAL = 2000; // number of milliseconds between two clicks

    /**
     * Bundle key for the process id saved in onSaveInstanceState. onCreate compares it with the
     * current pid to tell when the activity is being restored into a new process.
     */
    private static final String PID_TAG = "smart_home";
    /**
     * Binding callbacks arrive on the main thread after onCreate has returned, so drawerResult is
     * already built when notifySetFragment runs here.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            isBound = true;
            SmartService.LocalBinder binder = (SmartService.LocalBinder) service;
            mService = binder.getService();

            // Routes service failures. Errors about the house request reopen the default fragment,
            // a server disconnect is only logged, and any other error logs the user out.
            mService.setNetworkRequestListener(new NetworkRequestListener() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(String error) {

                    // The first check is a substring match, so any error text containing
                    // "requestHouse" lands here. The second check is an exact match.
                    if (error.contains("requestHouse")) {
                        notifySetFragment();
                    } else if (error.equals("serverDisconnected")) {
                        Log.e(TAG, "Server disconnected");
                    } else
                        doLogout();
                }
            });

            // A fragment may have registered its listener before the service was bound. It is
            // attached now, and isListenerAdded keeps the same listener from being added a second
            // time.
            if ((iDeviceListener != null) && (!mService.isListenerAdded())) {
                mService.addOnDeviceListener(iDeviceListener);
            }
            // Opens the first screen once the service is available, using the restored selection
            // or the Guard/Devices default.
            notifySetFragment();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            mService = null;
        }
    };

    /**
     * Shows the server-unavailable banner when the server is down and hides it when the server is
     * reachable. It runs on the main thread because it touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServerAvailable(final NetworkMessage message) {
        Timber.i( "onServerAvailable "+message.isServerAvailable());
        findViewById(R.id.serverAvailability).setVisibility(message.isServerAvailable() ? View.GONE : View.VISIBLE);
    }

    /**
     * Badges the Devices item with the number of distinct changed nodes. Changes are not counted
     * while Devices is the current selection, since the user is already looking at them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final PropChangeMessage message) {

        if (drawerResult.getCurrentSelection() != DEVICES_INDEX) {
            eventsSet.add(message.devicePropertyData.nodeId);
            drawerResult.updateBadge(DEVICES_INDEX, new StringHolder(String.valueOf(eventsSet.size())));
        }

    }

    /**
     * Mirrors server-pushed house variables into mHouse. Only houseMode also updates the UI: it
     * moves the header to the profile whose tag equals the new enum id. Other variable ids are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final VariableMessage message) {
        Log.d(TAG, "onMessageEvent1: " + message.value);
        switch (message.variableId) {
            case "houseMode":
                mHouse.getHouseModeVariable().value = message.value;
                // Profiles carry the mode enum id as their tag. The profile for the management
                // company has no tag, so the null check skips it.
                for (IProfile profile : headerResult.getProfiles()) {

                    if (((ProfileDrawerItem) profile).getTag() != null && ((ProfileDrawerItem) profile).getTag().toString().equals(message.value)) {
                        headerResult.setActiveProfile(profile);
                    }
                }
                // The toast shows the active profile's email line, which holds the mode title. The
                // management company's profile has none, so it gets no toast.
                if (headerResult.getActiveProfile().getEmail() != null) {
                    Toast.makeText(MainActivity.this, headerResult.getActiveProfile().getEmail().toString(), Toast.LENGTH_SHORT).show();
                }
                break;

            case "guard":
                mHouse.getGuardModeVariable().value = message.value;
                break;

            case "emergency":
                mHouse.getEmergencyModeVariable().value = message.value;
                break;
        }
    }

    /**
     * Replaces mHouse with the pushed house. The mode profiles are built only when the header is
     * empty, for example after onHouseRemoved cleared it, so an existing list is not duplicated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final HouseCreateMessage message) {
        Log.i(TAG, "onMessageEvent "+headerResult.getProfiles().size());
        mHouse = message.houseInfo;
        if (headerResult.getProfiles().size() == 0) {
            for (EnumValue enumValue : mHouse.getHouseModeVariable().enumValues) {
                final ProfileDrawerItem profile = new CustomProfile().withoutIcon().withBackgroundRes(R.color.colorTransparent)
                        .withName(Utils.getAuthIOT().getAccountName().toUpperCase()).withEmail(enumValue.title).withTag(enumValue.id).withTextColorRes(R.color.colorTextSecondary)
                        .withTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                // Each profile is inserted at index 0, so the header ends in reverse enum order.
                // Enum values a, b, c end up listed as c, b, a.
                headerResult.addProfile(profile, 0);

                if (mHouse.getHouseModeVariable().value.equals(enumValue.id)) {
                    headerResult.setActiveProfile(profile);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final HouseRemoveMessage message) {
        Timber.tag(TAG).i( "HouseRemoveMessage, %s ", message.houseId);
    }

    /**
     * The order matters here. The process check runs before anything else, and the content view is
     * set before initMenu looks up the toolbar. The intent must carry a UserInfo extra, because
     * its fields are read without a null check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A saved pid that differs from the current one means the process was recreated, so the
        // in-memory state this screen depends on is not present. The app restarts from the splash
        // screen instead.
        if (savedInstanceState != null
                && savedInstanceState.getInt(PID_TAG, -1) != android.os.Process.myPid()) {
            Timber.i("Workaround for specific case when activity was created in new process %s", android.os.Process.myPid());
            startSplashActivity();
            finish();
            return;
        }

        // The result of bindService is kept so that onDestroy unbinds only after a successful
        // bind.
        isBound = bindService(new Intent(this, SmartService.class), mConnection, Context.BIND_AUTO_CREATE);

        // Keeps the drawer selection and toolbar title in step with whichever fragment is now in
        // the container, including after a back press pops the stack.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                //fragment has changed, update selected item in the drawer
                final FragmentManager fm = getSupportFragmentManager();

                final Fragment hf = fm.findFragmentById(R.id.container);
                // Passing false to setSelection updates the highlight without firing the item
                // click listener. Otherwise the listener would call replaceToAnother again for the
                // fragment just shown. Guard and Devices also restore the drawer indicator that a
                // device-detail screen may have replaced.
                if (hf instanceof GuardFragment) {
                    enableViews(false);
                    setActionBarTitle(getString(R.string.bottomview_guard));
                    drawerResult.setSelection(GUARD_INDEX, false);
                } else if (hf instanceof DevicesFragment) {
                    enableViews(false);
                    setActionBarTitle(getString(R.string.devices));
                    drawerResult.setSelection(DEVICES_INDEX, false);
                } else if (hf instanceof EventsFragment) {
                    setActionBarTitle(getString(R.string.events));
                    drawerResult.setSelection(EVENTS_INDEX, false);
                } else if (hf instanceof ScriptsFragment) {
                    setActionBarTitle(getString(R.string.scripts));
                    drawerResult.setSelection(SCRIPTS_INDEX, false);
                } else if (hf instanceof HomeSettingsFragment) {
                    setActionBarTitle(getString(R.string.home_settings));
                    drawerResult.setSelection(HOME_SETTINGS_INDEX, false);
                } else if (hf instanceof SettingsFragment) {
                    setActionBarTitle(getString(R.string.settings));
                    drawerResult.setSelection(SETTINGS_INDEX, false);
                } else if (hf instanceof ReconciliationFragment) {
                    setActionBarTitle(getString(R.string.reconciliation));
                    drawerResult.setSelection(RECONCILIATION_INDEX, false);
                }
            }
        });

        // A notification can start this activity with archive URLs. The camera screen is launched
        // on top.
        if (getIntent().hasExtra("archiveVideoUrl")) {
            launchCameraActivity(getIntent().getStringExtra("archiveVideoUrl"), getIntent().getStringExtra("archiveImageUrl"));
        }

        setContentView(R.layout.activity_main);

        // Both extras are read with the resource-string keys that replaceToAnother also uses for
        // fragment arguments. mHouse may be null, and later code checks for that.
        mUserInfo = (UserInfo) getIntent().getSerializableExtra(getString(R.string.key_extra_userinfo));
        mHouse = (House) getIntent().getSerializableExtra(getString(R.string.key_extra_house));

        mAuthPreferences = new AuthPreferences();

        // Saves the ids of the houses the user can access. The currently chosen house id is stored
        // separately with setHouseId.
        mAuthPreferences.setHouseIds(mUserInfo.houseAccesses);

        mDevicesEntryPoint = new DevicesEntryPoint(this);

        if (savedInstanceState != null) {
            currentSelection = savedInstanceState.getLong("currentSelection");
        }

        initMenu(mUserInfo.role);
    }

    /**
     * Handles archive links when an existing instance of this activity receives the intent instead
     * of being recreated.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.hasExtra("archiveVideoUrl")) {
            launchCameraActivity(intent.getStringExtra("archiveVideoUrl"), intent.getStringExtra("archiveImageUrl"));
        }
    }

    /**
     * REORDER_TO_FRONT brings an existing CameraActivity forward instead of stacking a new one.
     * SINGLE_TOP sends the new extras to its onNewIntent when it is already on top.
     */
    private void launchCameraActivity(String archiveUrl, String archiveImageUrl) {
        Intent cameraActivityIntent = new Intent(MainActivity.this, CameraActivity.class);
        cameraActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        cameraActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        cameraActivityIntent.putExtra("archiveVideoUrl", archiveUrl);
        cameraActivityIntent.putExtra("archiveImageUrl", archiveImageUrl);
        startActivity(cameraActivityIntent);
    }

    /**
     * Restarts from the splash screen when this activity was recreated in a new process.
     */
    private void startSplashActivity() {
        Intent intent = new Intent(MainActivity.this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Passes landscape and portrait changes to DevicesFragment only, and only while it is the
     * fragment in the container.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            final Fragment hf = getSupportFragmentManager().findFragmentById(R.id.container);
            if (hf instanceof DevicesFragment) {
                ((DevicesFragment) hf).notifyOrientation(newConfig.orientation);
            }
        }
    }

    /**
     * Stores the process id that onCreate checks on restore.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(PID_TAG, android.os.Process.myPid());
    }

    /**
     * After this, EventBus messages are not delivered until onStart, so badges and house variables
     * changed meanwhile are not seen here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(MainActivity.this);
        Timber.tag(TAG).i( "onStop");
    }

    /**
     * onServerAvailable is not a sticky subscriber, so the last NetworkMessage is read by hand to
     * set the banner right away instead of waiting for the next event.
     */
    @Override
    protected void onStart() {
        Timber.tag(TAG).i( "onStart");
        EventBus.getDefault().register(MainActivity.this);
        //noinspection ConstantConditions
        NetworkMessage networkEvent = EventBus.getDefault().getStickyEvent(NetworkMessage.class);
        if (networkEvent != null) {
            findViewById(R.id.serverAvailability).setVisibility(networkEvent.isServerAvailable() ? View.GONE : View.VISIBLE);
        }
        super.onStart();
    }

    /**
     * Clears the network listener so the service no longer calls into this destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Timber.i("onDestroy");

        if (mService != null) {
            mService.setNetworkRequestListener(null);
        }

        // Unbinds whenever bindService succeeded in onCreate.
        if (isBound) {
            unbindService(mConnection);
        }
    }

    /**
     * Builds the account header and the drawer for the given role. Management-company users get a
     * single header profile with no modes. Other roles get one profile per house-mode value when
     * the house has a mode variable. Engineers gain the Reconciliation item. Management companies
     * lose Scripts. Houses with a guard variable gain Guard.
     */
    private void initMenu(final UserInfo.Role userRole) {

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        mToolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(mToolbar);

        // The profile selection list is disabled for a single profile of the management company,
        // since it holds no mode to switch to.
        headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(R.color.accent)
                .withCompactStyle(true)
                .withProfileImagesVisible(false)
                .withSelectionListEnabledForSingleProfile(userRole != UserInfo.Role.MANAGEMENT_COMPANY)
                .withHeightDp(65)
                .withTextColorRes(R.color.colorTextSecondary)
                .withTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
                .withTextColorRes(R.color.colorCard)
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    // Picking a profile sends its tag, the mode enum id, to the server. The result
                    // of that request is only logged.
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean current) {
                        setHouseMode(mHouse.id, new VariableValue(((ProfileDrawerItem) profile).getTag().toString()));
                        return true;
                    }
                })
                .build();

        // Starts from an empty header, so only the profiles added below are shown.
        headerResult.clear();

        // Role check first: a management company never gets mode profiles, even when the house has
        // a mode variable.
        if (userRole == UserInfo.Role.MANAGEMENT_COMPANY) {
            final ProfileDrawerItem profile = new CustomProfile().withoutIcon().withBackgroundRes(R.color.colorTransparent)
                    .withName(Utils.getAuthIOT().getAccountName().toUpperCase()).withTextColorRes(R.color.colorTextSecondary)
                    .withTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            headerResult.addProfile(profile, 0);
        } else if (mHouse != null && !mHouse.getHouseModeVariable().id.isEmpty()) {
            for (EnumValue enumValue : mHouse.getHouseModeVariable().enumValues) {
                final ProfileDrawerItem profile = new CustomProfile().withoutIcon().withBackgroundRes(R.color.colorTransparent)
                        .withName(Utils.getAuthIOT().getAccountName().toUpperCase()).withEmail(enumValue.title).withTag(enumValue.id).withTextColorRes(R.color.colorTextSecondary)
                        .withTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                headerResult.addProfile(profile, 0);

                if (mHouse.getHouseModeVariable().value.equals(enumValue.id)) {
                    headerResult.setActiveProfile(profile);
                }
            }
        }

        // Stable ids let the drawer find items by the *_INDEX identifiers when later code adds,
        // removes, badges or selects them.
        drawerResult = new DrawerBuilder(this)
                .withRootView(R.id.root_container)
                .withHasStableIds(true)
                .withToolbar(mToolbar)
                .withAccountHeader(headerResult)
                .withDisplayBelowStatusBar(false)
                .withActionBarDrawerToggleAnimated(true)
                .withSliderBackgroundColorRes(R.color.colorCard)
                .addDrawerItems(
                        new CustomPrimaryDrawerItem().withIdentifier(DEVICES_INDEX).withIcon(R.drawable.ic_menu_devices).withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.colorCritical)).withName(R.string.devices),
                        new CustomPrimaryDrawerItem().withIdentifier(SCRIPTS_INDEX).withIcon(R.drawable.ic_menu_scripts).withName(R.string.scripts),
                        new CustomPrimaryDrawerItem().withIdentifier(EVENTS_INDEX).withIcon(R.drawable.ic_menu_actions).withName(R.string.events),
                        new CustomPrimaryDrawerItem().withIdentifier(HOME_SETTINGS_INDEX).withIcon(R.drawable.ic_home).withName(R.string.home_settings),
                        new CustomPrimaryDrawerItem().withIdentifier(SETTINGS_INDEX).withIcon(R.drawable.ic_menu_settings).withName(R.string.settings),
                        new DividerDrawerItem(),
                        new CustomPrimaryDrawerItem().withIdentifier(SET_LOGOUT_INDEX).withIcon(R.drawable.ic_menu_exit).withName(R.string.logout)
                )
                .withOnDrawerItemClickListener((view, position, drawerItem) -> {

                    // The variable holds the identifier of whichever item was clicked, not only
                    // the logout item. Devices goes through replaceToMainFragment so that its
                    // badge and event set are cleared.
                    final long setLogoutIdentifier = drawerItem.getIdentifier();

                    if (setLogoutIdentifier == DEVICES_INDEX) {
                        replaceToMainFragment();
                    } else if (setLogoutIdentifier == RECONCILIATION_INDEX) {
                        replaceToAnother(ReconciliationFragment.class);
                        onTabChanged(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                        setActionBarTitle(getString(R.string.reconciliation));
                    } else if (setLogoutIdentifier == SCRIPTS_INDEX) {
                        replaceToAnother(ScriptsFragment.class);
                        onTabChanged(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                        setActionBarTitle(getString(R.string.scripts));
                    } else if (setLogoutIdentifier == EVENTS_INDEX) {
                        replaceToAnother(EventsFragment.class);
                        onTabChanged(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                        setActionBarTitle(getString(R.string.events));
                    } else if (setLogoutIdentifier == HOME_SETTINGS_INDEX) {
                        replaceToAnother(HomeSettingsFragment.class);
                        onTabChanged(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                        setActionBarTitle(getString(R.string.home_settings));
                    } else if (setLogoutIdentifier == SETTINGS_INDEX) {
                        replaceToAnother(SettingsFragment.class);
                        onTabChanged(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                        setActionBarTitle(getString(R.string.settings));
                    } else if (setLogoutIdentifier == GUARD_INDEX) {
                        replaceToAnother(GuardFragment.class);
                        onTabChanged(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                        setActionBarTitle(getString(R.string.bottomview_guard));
                    } else if (setLogoutIdentifier == SET_LOGOUT_INDEX) {
                        doLogout();
                    }
                    // Returning false tells the drawer library the click was not consumed, so the
                    // drawer closes.
                    return false;
                })
                .build();

        // These changes run after build and depend only on role and house. Reconciliation is
        // inserted at position 2 and Guard at position 1, so when both are added Guard sits above
        // Reconciliation.
        if (userRole == UserInfo.Role.ENGINEER) {
            drawerResult.addItemAtPosition(new CustomPrimaryDrawerItem().withIdentifier(RECONCILIATION_INDEX).withIcon(R.drawable.ic_meter).withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.colorCritical)).withName(R.string.reconciliation), 2);
        }
        if (userRole == UserInfo.Role.MANAGEMENT_COMPANY) {
            drawerResult.removeItem(SCRIPTS_INDEX);
        }
        // A guard variable with an empty or null id counts as no guard, so no Guard item is added.
        if (mHouse != null && !TextUtils.isEmpty(mHouse.getGuardModeVariable().id)) { //show guard tab
            drawerResult.addItemAtPosition(new CustomPrimaryDrawerItem().withIdentifier(GUARD_INDEX).withIcon(R.drawable.tab_guard).withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.colorCritical)).withName(R.string.bottomview_guard), 1);
        }
    }

    /**
     * Opening Devices resets the unread state. Passing a null StringHolder removes the badge, and
     * clearing eventsSet restarts the count from zero.
     */
    private void replaceToMainFragment() {
        replaceToAnother(DevicesFragment.class);

        drawerResult.updateBadge(DEVICES_INDEX, new StringHolder(null));
        setActionBarTitle(getString(R.string.devices));
        eventsSet.clear();
    }

    /**
     * Picks the first screen. A restored selection wins. Otherwise Guard is chosen when the house
     * has a guard variable, and Devices when it does not. The one-argument setSelection fires the
     * click listener, which opens the fragment.
     */
    private void notifySetFragment() {
        long position = mHouse != null && !TextUtils.isEmpty(mHouse.getGuardModeVariable().id) ? GUARD_INDEX : DEVICES_INDEX;
        position = currentSelection != -1 ? currentSelection : position;
        drawerResult.setSelection(position);
    }

    /**
     * Runs the request on a new thread and delivers results on the main thread. Success and
     * failure are only logged, so the header keeps whichever profile the user picked.
     */
    private void setHouseMode(String houseId, VariableValue houseMode) {
        clientHouses.setHouseMode(houseId, houseMode).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Object>() {
                    @Override
                    public void onComplete() {
                        Log.i(TAG, "setHouseMode onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.e(TAG, "setHouseMode onError");
                    }

                    @Override
                    public void onNext(Object jsonObject) {
                        Log.i(TAG, "setHouseMode onNext");
                    }
                });
    }

    /**
     * Back-press order: close an open drawer, else handle the case where the Guard item was
     * removed, else pop one back-stack entry, else ask for a second press within TIME_INTERVAL to
     * exit.
     */
    @Override
    public void onBackPressed() {

        //handle the back press: close the drawer first and if the drawer is closed close the activity
        if (drawerResult != null && drawerResult.isDrawerOpen()) {
            drawerResult.closeDrawer();
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Applies only after updateGuardFragmentIfNeed removed the Guard item while a
            // GuardFragment was still in the manager, and only when more than one entry is on the
            // stack.
            if (isRemovedGuard && fragmentManager.getBackStackEntryCount() > 1 && drawerResult.getDrawerItem(GUARD_INDEX) == null) {
                String guardFragmentTag = getFragmentTag(GuardFragment.class);
                final GuardFragment guardFragment = (GuardFragment) getSupportFragmentManager().findFragmentByTag(guardFragmentTag);

                if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof DevicesFragment) {
                    // Double-press exit. With mBackPressed at 10,000 ms and a press at 11,500 ms,
                    // 12,000 > 11,500 holds and the activity finishes. A press at 12,500 ms
                    // instead shows the toast and becomes the new reference time.
                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                        finish();
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.click_again), Toast.LENGTH_SHORT).show();
                    }
                    mBackPressed = System.currentTimeMillis();
                } else if (guardFragment != null) {
                    // Pops the Guard entry and everything above it, then opens Devices as the new
                    // root screen and clears the flag so the normal back handling resumes.
                    fragmentManager.popBackStackImmediate(guardFragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    replaceToMainFragment();
                    isRemovedGuard = false;
                }
            } else if (fragmentManager.getBackStackEntryCount() > 1) {
                // With one entry left, the root screen stays and the exit confirmation below is
                // used instead.
                fragmentManager.popBackStackImmediate();
            } else {
                if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                    finish();
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.click_again), Toast.LENGTH_SHORT).show();
                }
                mBackPressed = System.currentTimeMillis();
            }
        }
    }

    /**
     * Revokes the current auth token on a background thread. The account is logged out on the main
     * thread when the revoke emits or fails.
     */
    private void requestLogout() {
        new RevokeTokenClient().tokenRevoke(Utils.getAuthIOT().getAuthToken()).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Object>() {
                    @Override
                    public void onComplete() {
                        Log.i(TAG, "onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.i(TAG, "requestLogout onError " + e.getCause());
                        e.printStackTrace();
                        CyberixAccount.logoutAccount(MainActivity.this);
                    }

                    @Override
                    public void onNext(Object jsonObject) {
                        Log.i(TAG, "requestLogout onNext");
                        CyberixAccount.logoutAccount(MainActivity.this);
                    }
                });
    }

    /**
     * Logout chain: purge filters, then get the Firebase instance id, delete its token on the
     * server, then forceLogout clears the databases and revokes the auth token. The account is
     * logged out once requestLogout ends, whether the revoke succeeds or fails. If the server
     * delete fails, no logout happens and the Devices screen is shown again.
     */
    private void doLogout() {
        Log.i(TAG, "doLogout!");
        ApplicationSmartHome.getFiltersStorage().purge();

        deleteFirebaseToken();
    }

    /**
     * The listener is given to the client straight away, and to the service only once it is bound.
     * It is also remembered so onServiceConnected can attach it if the binding arrives later.
     */
    @Override
    public void addOnDeviceListener(IDeviceListener listener) {
        Timber.tag(TAG).i( "addOnDeviceListener, mService %s", mService);
        mClientDevices.addOnDeviceListener(listener);
        if (mService != null) {
            mService.addOnDeviceListener(listener);
        }
        // Only the most recent listener is remembered for a later service binding.
        iDeviceListener = listener;
    }

    @Override
    public void removeOnDeviceListener(IDeviceListener device) {
        Log.i(TAG, "removeOnDeviceListener");
        mClientDevices.removeOnDeviceListener(device);
        if (mService != null) {
            mService.removeOnDeviceListener(device);
        }
    }

    /**
     * Each IDeviceAPI operation from here on passes its arguments straight to mClientDevices
     * without change.
     */
    @Override
    public void changeDeviceProperty(String controllerId, String nodeId, String propertyId, DevicePropertyValue value) {
        mClientDevices.changeDeviceProperty(controllerId, nodeId, propertyId, value);
    }

    @Override
    public void changeDeviceProperty(String controllerId, String nodeId, JsonObject value) {
        mClientDevices.changeDeviceProperty(controllerId, nodeId, value);
    }

    @Override
    public void changeProperty(String controllerId, Device device) {
        mClientDevices.changeProperty(controllerId, device);
    }

    @Override
    public void addController(String houseId, ControllerSettings controllerSettings) {
        mClientDevices.addController(houseId, controllerSettings);
    }

    @Override
    public void checkedDataStatus(String controllerId, String nodeId, String propertyId) {
        mClientDevices.checkedDataStatus(controllerId, nodeId, propertyId);
    }

    @Override
    public void checkOldHistory(String controllerId, String nodeId, String propertyId, String apartment, String group, String serial) {
        mClientDevices.checkOldHistory(controllerId, nodeId, propertyId, apartment, group, serial);
    }

    @Override
    public void applyHistory(String controllerId, Device device, String propertyId, String historyId) {
        mClientDevices.applyHistory(controllerId, device, propertyId, historyId);
    }

    @Override
    public void postDsk(String controllerId, String dskId) {
        mClientDevices.postDsk(controllerId, dskId);
    }

    @Override
    public void postQrCode(String controllerId, String qrCodeId) {
        mClientDevices.postQrCode(controllerId, qrCodeId);
    }

    @Override
    public void getDevicesByHome(String houseId) {
        mClientDevices.getDevicesByHome(houseId);
    }

    @Override
    public void renameDevice(Device device) {
        mClientDevices.renameDevice(device);
    }

    @Override
    public void resetDevice(Device device) {
        mClientDevices.resetDevice(device);
    }

    @Override
    public void startRemoveDevice(Device device) {
        mClientDevices.startRemoveDevice(device);
    }

    /**
     * The state is held by mClientDevices; this activity keeps no removal flag of its own.
     */
    @Override
    public boolean isRemovingDeviceStarted() {
        return mClientDevices.isRemovingDeviceStarted();
    }

    @Override
    public void cancelRemoveDevice(Device device) {
        mClientDevices.cancelRemoveDevice(device);
    }

    @Override
    public void startAddDevice(String controllerId, DeviceInfo deviceInfo) {
        mClientDevices.startAddDevice(controllerId, deviceInfo);
    }

    @Override
    public void cancelAddDevice(String controllerId) {
        mClientDevices.cancelAddDevice(controllerId);
    }

    /**
     * Called when a device-detail screen opens. It swaps the drawer indicator for a back arrow and
     * locks the drawer.
     */
    @Override
    public void onDisableNavDrawer() {
        enableViews(true);
        setActionBarTitle(getString(R.string.about_device));
    }

    @Override
    public void onTabChanged(int color) {
    }

    /**
     * Last listener passed to addOnDeviceListener, or null. It is read when the service connects.
     */
    private IDeviceListener iDeviceListener = null;

    /**
     * Set when the Guard item was removed while a GuardFragment still existed. onBackPressed then
     * clears it after rebuilding the stack around Devices.
     */
    private boolean isRemovedGuard = false;

    @Override
    public void onToolBarTitle(int resTitleId) {
    }

    /**
     * true shows the back arrow, locks the drawer closed and makes the arrow act as back. false
     * restores the hamburger indicator, clears the toolbar click listener and unlocks the drawer.
     */
    private void enableViews(boolean enable) {
        if (enable) {
            //show the back arrow instead of the drawer indicator and lock the drawer
            drawerResult.getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            drawerResult.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            // The navigation listener returns true so the drawer library does not also open the
            // drawer on the arrow tap.
            drawerResult.setOnDrawerNavigationListener(view -> {
                //when we hit the back arrow we go "back"
                onBackPressed();
                return true;
            });


        } else {
            //restore the drawer indicator and unlock the drawer
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            if (drawerResult.getActionBarDrawerToggle() != null) {
                drawerResult.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
                drawerResult.getActionBarDrawerToggle().setToolbarNavigationClickListener(null);

            }
            drawerResult.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * First step of the logout chain. If the instance id cannot be fetched, the server-side token
     * delete is skipped and the local logout still proceeds.
     */
    private void deleteFirebaseToken() {

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Cannot get firebase instanceIdResult: " + e.getCause());
                    forceLogout();
                })
                .addOnSuccessListener(instanceIdResult -> {
                    deleteFirebaseTokenRequest(instanceIdResult.getToken());
                });

    }

    /**
     * Asks the backend to forget this device's push token. Only a successful emission moves on to
     * forceLogout. An error shows Devices again and leaves the user logged in.
     */
    private void deleteFirebaseTokenRequest(String token) {
        new FirebaseClient().deleteFirebaseToken(token)
                .doOnNext(
                        response -> {
                            // doOnNext sits before observeOn, so the local token deletion runs on
                            // the background thread. The call blocks and must not run on the main
                            // thread.
                            FirebaseInstanceId.getInstance().deleteToken(getString(R.string.gcm_defaultSenderId), "FCM");
                        }
                ).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Response<Void>>() {
                    @Override
                    public void onComplete() {
                        Log.i(TAG, "onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        replaceToMainFragment();

                        Log.e(TAG, "deleteFirebaseToken. Cannot delete firebase token: " + e.getCause());
                    }

                    @Override
                    public void onNext(Response<Void> response) {

                        Log.i(TAG, "deleteFirebaseToken. firebase token deleted successfully " + response);
                        forceLogout();
                    }
                });
    }

    /**
     * Clears the device and camera databases and drops the visible fragment before the token is
     * revoked, so no screen keeps showing data of the account being logged out.
     */
    private void forceLogout() {
        mDevicesEntryPoint.clearDb();
        new CamerasEntryPoint(MainActivity.this).clearCamerasDb();

        final FragmentManager fm = getSupportFragmentManager();
        final Fragment hf = fm.findFragmentById(R.id.container);
        if (hf != null) {
            // commitAllowingStateLoss lets this run from an asynchronous callback that may arrive
            // after the activity state was saved.
            fm.beginTransaction()
                    .remove(hf)
                    .commitAllowingStateLoss();
        }
        requestLogout();
    }

    /**
     * Shows the fragment of the given class. If the manager already holds one under its tag, the
     * stack is popped back to that entry. Otherwise a new instance gets arguments (house, house
     * id, events, user) and is added on top.
     */
    private void replaceToAnother(final Class<? extends Fragment> className) {

        Timber.tag(TAG).d(
                "replaceToAnother fragment " + className + " houseId " + mHouse);

        // Tags come from each fragment class's static FRAGMENT_TAG field. The same tag names the
        // fragment and its back-stack entry.
        final String fragmentTag = getFragmentTag(className);
        Fragment baseFragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);

        // A fragment already in the manager is reused, and the stack is popped to it, so the same
        // screen never appears twice on the stack.
        if (baseFragment == null) {
            try {
                baseFragment = className.newInstance();
                Timber.tag(TAG).i( "baseFragment.fragmentTag %s", fragmentTag);
            } catch (InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
            }

            final Bundle bundle = new Bundle();

            // A clone is passed so that later changes to eventsSet do not reach the fragment's
            // arguments.
            if (eventsSet.size() > 0) {
                bundle.putSerializable("key_events_set", (Serializable) eventsSet.clone());
            }

            final AuthPreferences authPreferences = new AuthPreferences();
            // The stored current house id, or an empty string when none has been chosen.
            bundle.putString("house_id", authPreferences.getHouseId(""));
            if (mHouse != null) {
                bundle.putSerializable(getString(R.string.key_extra_house), mHouse);
            }

            // Only these four screens receive the full UserInfo object.
            if (className.equals(ReconciliationFragment.class) || className.equals(EventsFragment.class) || className.equals(DevicesFragment.class) || className.equals(GuardFragment.class)) {
                bundle.putSerializable(getString(R.string.key_extra_userinfo), mUserInfo);
            }

            baseFragment.setArguments(bundle);
            bundle.putString("user_id", mUserInfo.getId());
            bundle.putString("user_role", (mUserInfo.role != null ? mUserInfo.role : UserInfo.Role.EMPTY).name());

            // A freshly created instance has not been added yet, so it is not visible and takes
            // the add path.
            if (!baseFragment.isVisible()) {
                final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                // Guard, or Devices when there is no Guard menu item, is the root screen, so the
                // whole back stack is popped before it is added, unless state is already saved.
                // && binds tighter than ||, so the Devices check only applies when the Guard item
                // is absent.
                if (fragmentTag.equals(getFragmentTag(GuardFragment.class)) || drawerResult.getDrawerItem(GUARD_INDEX) == null && fragmentTag.equals(getFragmentTag(DevicesFragment.class))) {
                    Timber.d("popBackStackImmediate with main fragment");
                    if (!getSupportFragmentManager().isStateSaved()) {
                        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }
                // Entries are added, not replaced, and each is named by its tag. That lets
                // popBackStackImmediate(tag, …) in the found-fragment branch and in onBackPressed
                // return to a given screen.
                transaction.add(R.id.container, baseFragment, fragmentTag)
                        .addToBackStack(fragmentTag)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commitAllowingStateLoss();
            } else {
                try {
                    // Looks up the fragment class's own callRequest method by reflection and runs
                    // it to refresh the screen.
                    className.getDeclaredMethod("callRequest").invoke(baseFragment);
                } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                    e.printStackTrace();
                }

            }
        } else {
            Timber.tag(TAG).i( "fragment already added, fragmentTag %s", fragmentTag);
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Popping the back stack while paused could run after state was saved, so the stack is
            // left as it is until the activity resumes.
            if (!isPaused) {
                fragmentManager.popBackStackImmediate(fragmentTag, 0);
            }
        }
    }

    /**
     * True between onPause and onResume. replaceToAnother reads it before popping the back stack.
     */
    private boolean isPaused = false;

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }

    /**
     * Reads the public static FRAGMENT_TAG of the class by reflection. If the field is missing or
     * cannot be accessed, it returns an empty string, so such classes all share that tag.
     */
    private String getFragmentTag(Class<?> clazz) {
        String fragmentTag = "";
        try {
            fragmentTag = (String) clazz.getDeclaredField("FRAGMENT_TAG").get(null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return fragmentTag;
    }

    /**
     * The action bar may be absent before setSupportActionBar runs, hence the null check.
     */
    private void setActionBarTitle(String title) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Reloads the house by id instead of trusting the passed object. On success it stores the id,
     * rebuilds the mode profiles, broadcasts the house, updates the client and the Guard tab, then
     * requests the house's devices. On failure it only logs, and the current house stays.
     */
    @Override
    public void onHouseChanged(final House changedHouse) {
        Timber.tag(TAG).i(
                "onHouseChanged %s", changedHouse.id);

        new HouseClient().getHouse(changedHouse.id)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<House>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.tag(TAG).e(
                                "requestHouse onError");
                    }

                    @Override
                    public void onNext(House house) {
                        Timber.tag(TAG).i(
                                "onHouseChanged "+house.id+" "+house.title+" "+changedHouse.id);

                        mHouse = house;

                        AuthPreferences authPreferences = new AuthPreferences();
                        // Saves the new current house so fragments created later receive it as
                        // their "house_id" argument.
                        authPreferences.setHouseId(mHouse.id);

                        // The header is cleared first. A house without a mode variable leaves it
                        // empty, so a later HouseCreateMessage can rebuild it.
                        headerResult.clear();
                        if (mHouse != null && !mHouse.getHouseModeVariable().id.isEmpty()) {
                            for (EnumValue enumValue : mHouse.getHouseModeVariable().enumValues) {
                                final ProfileDrawerItem profile = new CustomProfile().withoutIcon().withBackgroundRes(R.color.colorTransparent)
                                        .withName(Utils.getAuthIOT().getAccountName().toUpperCase()).withEmail(enumValue.title).withTag(enumValue.id).withTextColorRes(R.color.colorTextSecondary)
                                        .withTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                                headerResult.addProfile(profile, 0);

                                if (mHouse.getHouseModeVariable().value.equals(enumValue.id)) {
                                    headerResult.setActiveProfile(profile);
                                }
                            }
                        }
                        // Posted sticky, so subscribers that register later still receive the
                        // latest house.
                        EventBus.getDefault().postSticky(mHouse);
                        mClientDevices.onHouseChanged(house);

                        // Runs before the device reload so the drawer already matches whether the
                        // new house has a guard variable.
                        updateGuardFragmentIfNeed();
                        getDevicesByHome(house.id);
                    }
                });
    }

    /**
     * Brings the Guard tab in line with mHouse. With a guard variable, the item is added if it is
     * missing, and an existing GuardFragment gets new arguments. Without one, the item is removed,
     * and isRemovedGuard is set when a GuardFragment still exists, so onBackPressed can rebuild
     * the stack.
     */
    private void updateGuardFragmentIfNeed() {
        boolean guardMenuEnable = drawerResult.getDrawerItem(GUARD_INDEX) != null;
        String guardFragmentTag = getFragmentTag(GuardFragment.class);
        final GuardFragment guardFragment = (GuardFragment) getSupportFragmentManager().findFragmentByTag(guardFragmentTag);

        // As in initMenu, an empty or null guard id means the house has no guard.
        if (mHouse != null && !TextUtils.isEmpty(mHouse.getGuardModeVariable().id)) { //show guard tab
            if (guardMenuEnable) {
                Timber.d("guard tab update");
                if (guardFragment != null) {
                    Bundle args = new Bundle();
                    args.putSerializable(getString(R.string.key_extra_house), mHouse);
                    args.putSerializable("house_id", mHouse.id);
                    args.putSerializable("key_extra_userinfo", mUserInfo);
                    guardFragment.setArguments(args);
                }
            } else {
                Timber.d("guard tab add");
                drawerResult.addItemAtPosition(new CustomPrimaryDrawerItem().withIdentifier(GUARD_INDEX).withIcon(R.drawable.tab_guard).withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.colorCritical)).withName(R.string.bottomview_guard), 1);
                if (guardFragment != null) {
                    Bundle args = new Bundle();
                    args.putSerializable(getString(R.string.key_extra_house), mHouse);
                    args.putSerializable("house_id", mHouse.id);
                    args.putSerializable("key_extra_userinfo", mUserInfo);
                    guardFragment.setArguments(args);
                }
            }
        } else {
            // Nothing changes when there is no guard variable and no Guard item.
            if (guardMenuEnable) {
                Timber.d("guard tab remove");
                drawerResult.removeItem(GUARD_INDEX);
                if (guardFragment != null) {
                    // The fragment stays in the manager after its drawer item is removed. The flag
                    // lets onBackPressed pop it and show Devices.
                    isRemovedGuard = true;
                }
            }
        }
    }

    /**
     * Clears the mode profiles and the saved house id, then posts a House with null fields,
     * non-sticky, so current subscribers learn that no house is selected.
     */
    @Override
    public void onHouseRemoved(final House house) {

        Timber.tag(TAG).d(
                "onHouseRemoved " + house + ", current: " + mHouse);
        headerResult.clear();
        AuthPreferences authPreferences = new AuthPreferences();
        authPreferences.setHouseId("");
        EventBus.getDefault().post(new House(null, null));
    }
}
