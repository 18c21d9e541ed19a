/*
 * Hosts an EventsFragment set up for guard events. It passes the saved house id, an empty device
 * id, the guard filter flag, the UserInfo extra, a no-menu flag and the "new_events" count (0 if
 * the extra is missing). When a new intent reaches the running activity, onNewIntent tells the
 * fragment already in the container to reload its latest events instead of building a new one.
 */
package org.cyberix.android.app.smart_home.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.auth.AuthPreferences;
import org.cyberix.android.app.smart_home.ui.fragment.EventsFragment;

import timber.log.Timber;

public class GuardEventsActivity extends AppCompatActivity {

    private Toolbar mToolbar;

    private static final String TAG = "GuardEventsActivity";

    private void initMenu() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.guard_events));
        mToolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.i("onCreate");
        setContentView(R.layout.activity_guard_events);

        EventsFragment fragment = new EventsFragment();
        Bundle args = new Bundle();
        AuthPreferences preferences = new AuthPreferences();
        args.putString("house_id", preferences.getHouseId(""));
        args.putString("device_id", "");
        args.putBoolean("guard_filter", true);
        args.putSerializable(getString(R.string.key_extra_userinfo),
                getIntent().getSerializableExtra(getString(R.string.key_extra_userinfo)));
        args.putSerializable(getString(R.string.key_has_menu), false);
        args.putInt("new_events",
                getIntent().getIntExtra("new_events", 0));
        fragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.guard_events_fragment_container, fragment)
                .commitAllowingStateLoss();

        // Runs after setContentView, because it looks up the toolbar in that layout.
        initMenu();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ((EventsFragment) getSupportFragmentManager().findFragmentById(R.id
                .guard_events_fragment_container)).updateLastEvents();
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }
}
