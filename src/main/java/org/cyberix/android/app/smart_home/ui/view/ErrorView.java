/*
 * Compound view that shows an error message and, for two specific messages, an action button. For
 * the no-houses message the button opens a create-house dialog; for the no-controllers message it
 * notifies the controller listener. A valid create-house form is sent through HouseClient on a new
 * thread, and its callbacks run on the main thread. On success the new house id is stored in
 * AuthPreferences and handed to the house listener as a House. Both listeners are optional and are
 * read only when their events fire, so they may be set before or after setErrorText.
 */
package org.cyberix.android.app.smart_home.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.auth.AuthPreferences;
import org.cyberix.android.iotapi.entity.house.House;
import org.cyberix.android.iotapi.net.HouseClient;

import timber.log.Timber;

public class ErrorView extends LinearLayout {

  private static final String TAG = "ErrorView";

  private TextView errorText;

  private Button addButton;

  private IHoseListener iHoseListener;

  private IControllerListener iControllerListener;

  public ErrorView(Context context) {
    super(context);
    init();
  }

  public ErrorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }


  private void init() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated with this view as the root, so the layout's views become children of this
    // LinearLayout and the findViewById calls below can reach them.
    inflater.inflate(R.layout.layout_error, this);

    errorText = (TextView)findViewById(R.id.error_text);
    addButton = (Button)findViewById(R.id.add_button);
  }

  /**
   * Supplies the user id for new houses and stores the id of a created house as the current one.
   */
  private AuthPreferences authPreferences = new AuthPreferences();


  public void setHouseListener(IHoseListener iListener) {
    iHoseListener = iListener;
  }

  public void setControllerListener(IControllerListener iListener) {
    iControllerListener = iListener;
  }

  /**
   * Only error_no_houses and no_controllers show the button, and each call replaces the earlier
   * click listener. Any other resource id hides it.
   */
  public void setErrorText(int resourceId) {
    errorText.setText(resourceId);
    if (resourceId == R.string.error_no_houses) {
      addButton.setVisibility(VISIBLE);
      addButton.setText(R.string.create_house);
      addButton.setOnClickListener((view) -> {
        createHouseDialog();
      });
    } else if (resourceId == R.string.no_controllers) {
      addButton.setVisibility(VISIBLE);
      addButton.setText(R.string.add_controller);
      addButton.setOnClickListener((view) -> {
        if (iControllerListener != null) {
          iControllerListener.onNewController();
        }
      });
    } else {
      addButton.setVisibility(GONE);
    }
  }

  private void createHouseDialog() {
    // autoDismiss(false) keeps the dialog open when OK is pressed, so invalid input leaves it up
    // with the error shown. It closes only through the explicit dismiss calls after a valid
    // submission or on Cancel.
    new MaterialDialog.Builder(getContext())
        .title(R.string.create_house)
        .customView(R.layout.layout_create_house, true)
        .autoDismiss(false)
        .onPositive((dialog, which) -> {
          EditText houseTitleEdit = (EditText)dialog.getCustomView().findViewById(R.id.houseTitle);
          EditText houseAddressEdit = (EditText)dialog.getCustomView().findViewById(R.id.houseAddress);
          EditText houseFlatEdit = (EditText)dialog.getCustomView().findViewById(R.id.houseFlat);

          // Clears marks from an earlier attempt so that only the field failing now is flagged.
          houseTitleEdit.setError(null);
          houseAddressEdit.setError(null);
          houseFlatEdit.setError(null);

          // Store values at the time of the create attempt.
          String houseTitle = houseTitleEdit.getText().toString();
          String houseAddress = houseAddressEdit.getText().toString();
          String houseFlat = houseFlatEdit.getText().toString();
          boolean cancel = false;
          View focusView = null;

          // Fields are checked in the order title, address, flat, and only the first empty one
          // gets an error and focus. For example, with the title filled and the other two empty,
          // only the address field is flagged.
          if (TextUtils.isEmpty(houseTitle)) {
            houseTitleEdit.setError(getContext().getString(R.string.error_house_title_required));
            focusView = houseTitleEdit;
            cancel = true;
          } else if (TextUtils.isEmpty(houseAddress)) {
            houseAddressEdit.setError(getContext().getString(R.string.error_house_address_required));
            focusView = houseAddressEdit;
            cancel = true;
          } else if (TextUtils.isEmpty(houseFlat)) {
            houseFlatEdit.setError(getContext().getString(R.string.error_house_apartment_required));
            focusView = houseFlatEdit;
            cancel = true;
          }

          if (cancel) {
            focusView.requestFocus();
          } else {
            // The dialog closes as soon as the request starts, before the server answers. A later
            // failure is reported only as a toast.
            addHouse(houseTitle, houseAddress, houseFlat, authPreferences.getUserId());
            dialog.dismiss();
          }
        })
        .positiveText(R.string.ok)
        .negativeText(R.string.cancel)
        .onNegative((dialog, which) -> {
          dialog.dismiss();
        })
        .show();
  }

  private void addHouse(String houseTitle, String houseAddress, String houseFlat, String userId) {

    Timber.tag(TAG).i("addHouse %s", houseTitle);

    HouseClient houseClient = new HouseClient();
    // newThread creates a thread for this subscription, and observeOn moves the callbacks to the
    // main thread so the toast and listener run on the UI thread.
    houseClient.addHouse(houseTitle, houseAddress, houseFlat, userId)
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new DisposableObserver<JsonObject>() {
          @Override
          public void onComplete() {
            Timber.tag(TAG).i("addHouse onCompleted");
          }

          @Override
          public void onError(Throwable e) {
            Timber.tag(TAG).e(e);
            Toast.makeText(getContext(), R.string.cannot_create_house, Toast.LENGTH_SHORT).show();
          }

          @Override
          public void onNext(JsonObject result) {
            // Expects an "id" member in the response. Gson's get returns null when it is absent,
            // which makes this line throw inside onNext.
            String houseId = result.get("id").getAsString();
            House house = new House(houseId, houseTitle);
            // The new house becomes the stored current house before the listener is told about it.
            authPreferences.setHouseId(house.id);
            if (iHoseListener != null) {
              iHoseListener.onNewHouse(house);
            }
          }
        });
  }

  public interface IHoseListener {
    void onNewHouse(House house);
  }

  public interface IControllerListener {
    void onNewController();
  }
}
