/*
 * Settings screen fragment with three rows that each open their own activity. The PIN row goes
 * straight to PIN settings, unless AuthPreferences says a PIN is needed. In that case it first
 * runs PinCodeActivity for a result and opens PIN settings only when the result is
 * RESULT_PIN_ACCEPTED. The user role read from the fragment arguments in onCreateView is passed on
 * to the notifications screen, and the host's options menu is emptied while this fragment is
 * shown.
 */
package org.cyberix.android.app.smart_home.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.auth.AuthPreferences;
import org.cyberix.android.app.smart_home.ui.activity.AboutActivity;
import org.cyberix.android.app.smart_home.ui.activity.NotificationsActivityNew;
import org.cyberix.android.app.smart_home.ui.activity.PinCodeActivity;
import org.cyberix.android.app.smart_home.ui.activity.PinCodeSettingsActivity;

public class SettingsFragment extends Fragment {

  private static final String TAG = "SettingsFragment";

  public static final String FRAGMENT_TAG = "settings";

  private AuthPreferences mAuthPreferences;

  private String mUserRole;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Without this, onCreateOptionsMenu below would not be called and the host's menu items would
    // stay visible.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.i(TAG, "onCreateView");

    // getArguments() must be non-null, so the fragment has to be created with an arguments Bundle
    // or this throws NullPointerException. A missing "user_role" key gives an empty string, which
    // is then sent as the notifications extra.
    mUserRole = getArguments().getString("user_role", "");

    mAuthPreferences = new AuthPreferences();

    View root = inflater.inflate(R.layout.fragment_settings, container, false);

    root.findViewById(R.id.about_app)
            .setOnClickListener(v -> launchAboutActivity());
    root.findViewById(R.id.notifications)
            .setOnClickListener(v -> launchNotificationsActivity());
    root.findViewById(R.id.pin_code)
        .setOnClickListener(v -> {
          // Asked on every click rather than once, so a change in the PIN requirement takes effect
          // without recreating the view.
          if (mAuthPreferences.isPinCodeNeeded()) {
            launchPinCodeActivity();
          } else {
            launchPinCodeSettingsActivity();
          }
        });
    return root;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Removes every item the host activity added, so this screen shows no menu actions.
    menu.clear();
    super.onCreateOptionsMenu(menu, inflater);
  }

  private void launchAboutActivity() {
    Intent launchAboutScreenIntent = new Intent(getActivity(), AboutActivity.class);
    launchAboutScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(launchAboutScreenIntent);
  }

  private void launchNotificationsActivity() {
    Intent launchNotificationsIntent = new Intent(getActivity(), NotificationsActivityNew.class);
    launchNotificationsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    launchNotificationsIntent.putExtra("user_role", mUserRole);
    startActivity(launchNotificationsIntent);
  }

  private void launchPinCodeSettingsActivity() {
    Intent launchPinCodeSettingsIntent = new Intent(getActivity(), PinCodeSettingsActivity.class);
    launchPinCodeSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    getActivity().overridePendingTransition(0, 0);
    startActivity(launchPinCodeSettingsIntent);
  }

  private void launchPinCodeActivity() {
    Intent launchPinCodeIntent = new Intent(getActivity(), PinCodeActivity.class);
    getActivity().overridePendingTransition(0, 0);
    // Request code 11 is never compared in onActivityResult; only the result code decides what
    // happens next.
    startActivityForResult(launchPinCodeIntent, 11);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.i(TAG, "onActivityResult " + resultCode);

    // Any other result, such as the user backing out of the PIN screen, leaves the user on this
    // settings screen.
    if (resultCode == PinCodeActivity.RESULT_PIN_ACCEPTED) {
      launchPinCodeSettingsActivity();
    }
  }
}
