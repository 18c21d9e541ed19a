/*
 * Shows the user's houses in a spinner and lets the user pick, add, rename and remove a house, or
 * open controller management for the selected one. onCreateView reads the role, user id and house
 * id from the arguments, shows a progress bar and starts loadHouses. The loaded list becomes
 * mHouses and is then handed to CustomSpinnerAdapter as its own list. For roles other than
 * management company, a final row with id "newHouse" is appended, and its drop-down row opens the
 * create dialog. Add, rename and remove each send a HouseClient request off the main thread,
 * update that shared list on the main thread, and report the resulting house to the host activity
 * through IHouseAPI, which onAttach requires.
 */
package org.cyberix.android.app.smart_home.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.interfaces.IHouseAPI;
import org.cyberix.android.app.smart_home.ui.activity.ControllersActivity;
import org.cyberix.android.iotapi.entity.account.UserInfo;
import org.cyberix.android.iotapi.entity.house.House;
import org.cyberix.android.iotapi.interfaces.IDeviceAPI;
import org.cyberix.android.iotapi.net.HouseClient;

import retrofit2.Response;

import timber.log.Timber;

/**
 * Expects arguments holding user_role, user_id and house_id, and onCreateView calls getArguments()
 * without a null check, so the arguments bundle must be set. user_role and house_id fall back to
 * empty strings.
 */
public class HomeSettingsFragment extends Fragment {

    public final static String FRAGMENT_TAG = "home_settings";

    private static final String TAG = "HomeSettingsFragment";
    /**
     * Client behind all four house requests: load, add, rename and remove.
     */
    private HouseClient clientHouses = new HouseClient();
    private Spinner niceSpinner;
    /**
     * Null until the first load emits. After that it is the same list object the adapter holds, so
     * adapter inserts and removals show up here as well.
     */
    private List<House> mHouses;
    private IHouseAPI iHouseAPI;
    /**
     * Starts from the house_id argument and is then rewritten by every spinner selection and by
     * removeItem. The rename dialog and the controllers screen both act on it.
     */
    private String currentHouseId;
    private String userId;
    private View loadProgressBar;
    /**
     * Compared against the MANAGEMENT_COMPANY role name. That role gets no "newHouse" row, no
     * rename or controllers actions, and invisible row icons.
     */
    private String mUserRole;
    private CustomSpinnerAdapter customSpinnerAdapter;
    /**
     * False until the first onItemSelected call after the listener is attached. That first call
     * comes from the programmatic selection in onNext, so it only records currentHouseId and does
     * not notify the host.
     */
    private boolean isUserSelection = false;
    /**
     * Kept apart from requestDisposables so that onDetach can dispose the load subscription on its
     * own.
     */
    private DisposableObserver<List<House>> disposableObserver;
    /**
     * Cleared rather than disposed in onDetach. A cleared CompositeDisposable still accepts new
     * requests, so the fragment can make further requests if it is attached again.
     */
    private final CompositeDisposable requestDisposables = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called, and the menu would not be cleared
        // for this screen.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_settings, container, false);



        // The empty-string default keeps the role equals checks here and in the adapter from
        // working on null.
        mUserRole = getArguments().getString("user_role", "");
        Log.i(TAG, "userRole " + mUserRole);


        // Any role other than management company gets the rename and controllers buttons.
        // Management company users instead have the whole options block hidden.
        if (!mUserRole.equals(UserInfo.Role.MANAGEMENT_COMPANY.name())) {
            view.findViewById(R.id.renameHouse).setOnClickListener((v) -> renameHouseDialog());
            view.findViewById(R.id.manageControllers).setOnClickListener((v) -> launchControllersActivity());
        } else {
            view.findViewById(R.id.additional_house_options).setVisibility(View.GONE);
        }
        loadProgressBar = view.findViewById(R.id.loadProgressBar);
        // May be null when the argument is missing. It is passed unchanged to the add-house
        // request.
        userId = this.getArguments().getString("user_id");
        currentHouseId = this.getArguments().getString("house_id", "");
        niceSpinner = (Spinner) view.findViewById(R.id.nice_spinner);
        // Starts with an empty list so the spinner has an adapter before the load returns. The
        // list is replaced through setItems in onNext.
        customSpinnerAdapter = new CustomSpinnerAdapter(getActivity(), Collections.emptyList());
        niceSpinner.setAdapter(customSpinnerAdapter);
        // The house card stays hidden and the progress bar stays visible until the load either
        // emits or fails.
        view.findViewById(R.id.card_house).setVisibility(View.GONE);
        loadProgressBar.setVisibility(View.VISIBLE);
        loadHouses();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears whatever items are already in the menu, so none are shown while this fragment is
        // active.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Called from onNext after setSelection. Attaching the listener at that point is what makes
     * the first callback the programmatic one that isUserSelection skips.
     */
    private void setupSpinnerListener() {
        niceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Timber.tag(TAG).i("onItemSelected %s", pos);
                // The position indexes mHouses directly, which works because the adapter displays
                // that same list.
                currentHouseId = mHouses.get(pos).id;
                if (isUserSelection) {
                    iHouseAPI.onHouseChanged(mHouses.get(pos));
                } else {
                    Timber.tag(TAG).i("onItemSelected selection skipped");
                }
                // Set after the check, so only the very first callback is skipped and every later
                // one reaches the host.
                isUserSelection = true;
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Linear search by id that falls back to index 0 when nothing matches. Example: for ids [a, b,
     * newHouse], "b" gives 1, while the empty default house_id gives 0, selecting the first row.
     */
    private int getHouseIndex(final String houseId, final List<House> houses) {
        for (int i = 0; i < houses.size(); i++) {
            if (houses.get(i).id.equals(houseId)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Looks up currentHouseId in mHouses, so it returns null when that id is not in the list.
     */
    private House getCurrentHouse() {
        return getHouse(currentHouseId);
    }

    /**
     * Returns null when no loaded house has this id.
     */
    private House getHouse(String houseId) {
        for (int i = 0; i < mHouses.size(); i++) {
            if (mHouses.get(i).id.equals(houseId)) {
                return mHouses.get(i);
            }
        }
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "onAttach");
        // Attaching to a host that does not implement IHouseAPI throws right away. That lets every
        // callback below use iHouseAPI without a cast.
        if (context instanceof IHouseAPI) {
            iHouseAPI = (IHouseAPI) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement " + IHouseAPI.class);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(TAG, "onDetach");
        // Disposing here stops a late house list from reaching views after detach. The load
        // request and the add, rename and remove requests are tracked this way.
        if (disposableObserver != null && !disposableObserver.isDisposed()) {
            disposableObserver.dispose();
        }
        requestDisposables.clear();
        // Drops the reference to the host activity once the fragment is detached.
        iHouseAPI = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
    }

    public void callRequest() {

    }

    /**
     * Shows the list on the first emission; each later emission would replace mHouses and rebuild
     * the spinner. The observer is stored so onDetach can dispose it.
     */
    private void loadHouses() {
        disposableObserver = new DisposableObserver<List<House>>() {
            @Override
            public void onComplete() {
                Log.i(TAG, "loadHouses onCompleted");
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                Log.e(TAG, "loadHouses onError");
                // On failure only the progress bar is hidden. The card stays hidden and the
                // spinner keeps its empty list.
                loadProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onNext(List<House> houses) {
                Log.i(TAG, "loadHouses " + houses.size());
                // getView() returns null when the fragment has no view, so the card is only shown
                // when one exists.
                if (getView() != null) {
                    getView().findViewById(R.id.card_house).setVisibility(View.VISIBLE);
                }
                loadProgressBar.setVisibility(View.GONE);
                // Keeps the emitted list object itself, so the "newHouse" row appended next
                // becomes part of it.
                mHouses = houses;

                if (!mUserRole.equals(UserInfo.Role.MANAGEMENT_COMPANY.name())) {
                    // The "newHouse" row is always the last entry: addItem inserts before it, and
                    // removeHouse treats a count of 1 as "only this row left". Example: two loaded
                    // houses become [h1, h2, newHouse], count 3.
                    mHouses.add(new House("newHouse", getString(R.string.create_house)));
                }
                // Detaching and re-attaching the same adapter makes the spinner rebuild from it
                // before the selection is applied.
                niceSpinner.setAdapter(null);
                niceSpinner.setAdapter(customSpinnerAdapter);
                // The index is computed against mHouses, which setItems then gives to the adapter,
                // so both refer to the same positions.
                niceSpinner.setSelection(getHouseIndex(currentHouseId, mHouses));
                setupSpinnerListener();
                customSpinnerAdapter.setItems(mHouses);
            }
        };
        // Runs the request on a new thread and delivers results on the main thread, so onNext and
        // onError can touch views.
        clientHouses.getHouses()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(disposableObserver);
    }

    /**
     * houseId is fixed when the dialog is submitted, so a selection change during the request does
     * not redirect the local update.
     */
    private void renameHouse(final String houseId, String houseName, String address, String apartment) {
        Log.i(TAG, "renameHouse " + houseId + " " + address + " " + apartment);

        // Added to requestDisposables so that onDetach clears it together with the other pending
        // requests.
        requestDisposables.add(clientHouses.renameHouse(houseId, houseName, address, apartment)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Response<Void>>() {

                    @Override
                    public void onComplete() {
                        Log.i(TAG, "renameHouse onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the list is left untouched and only a toast is shown.
                        Log.e(TAG, "renameHouse onError: " + e.getCause() + " " + e.getMessage());
                        Toast.makeText(getActivity(),
                                R.string.cannot_rename_house,
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(Response<Void> response) {
                        Log.i(TAG, "House renamed: " + response);
                        // The local list is changed only after the server reports success. If no
                        // house matches houseId, the UI stays as it is.
                        House currenthouse = getHouse(houseId);
                        if (currenthouse != null) {
                            // getHouse reads mHouses, which is the adapter's list, so currenthouse
                            // is the adapter's own item. renameItem copies its fields onto itself
                            // and calls notifyDataSetChanged, and the assignments below then
                            // change that shared object the spinner shows.
                            customSpinnerAdapter.renameItem(houseId, currenthouse);
                            currenthouse.title = houseName;
                            currenthouse.address = address;
                            currenthouse.apartment = apartment;
                        }

                    }
                }));
    }

    /**
     * Unlike rename, the new house is added locally only after the server returns its id.
     */
    private void addHouse(String title, String address, String apartment) {
        Timber.tag(TAG).i("addHouse %s", title);

        requestDisposables.add(clientHouses.addHouse(title, address, apartment, userId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<JsonObject>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Timber.tag(TAG).e("addHouse onError");
                        Toast.makeText(getActivity(),
                                R.string.cannot_create_house,
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(JsonObject jsonResponseBody) {
                        // The server's JSON reply carries the new house's id in its "id" member.
                        // That id and the submitted fields form the local House.
                        final String houseId = jsonResponseBody.get("id").getAsString();
                        final House house = new House(houseId, title, address, apartment);
                        // addItem places the house just before the "newHouse" row.
                        customSpinnerAdapter.addItem(house);
                        Timber.tag(TAG).i("addHouse onNext <" + houseId + "> " + customSpinnerAdapter
                                .getCount());
                        // A count of 2 means the new house plus the "newHouse" row, so it is the
                        // only real house. Example: [newHouse] becomes [h, newHouse]. Only then is
                        // the host told about it, and the spinner selection itself is not changed
                        // here.
                        if (customSpinnerAdapter.getCount() == 2) {
                            Timber.tag(TAG).i("add single house and try select");
                            iHouseAPI.onHouseChanged(house);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }

                }));

    }

    /**
     * autoDismiss(false) keeps the dialog open when validation fails, so both buttons dismiss it
     * explicitly. It also ignores taps outside.
     */
    private void createHouseDialog() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.create_house)
                .customView(R.layout.layout_create_house, true)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .onPositive((materialDialog, dialogAction) -> {
                    EditText editTitle = materialDialog.getCustomView().findViewById(R.id.houseTitle);
                    EditText editAddress = materialDialog.getCustomView().findViewById(R.id.houseAddress);
                    EditText editApartment = materialDialog.getCustomView().findViewById(R.id.houseFlat);
                    // Errors are cleared before checking again, so messages from an earlier tap
                    // disappear.
                    editTitle.setError(null);
                    editAddress.setError(null);
                    editApartment.setError(null);
                    String title = editTitle.getText().toString();
                    String address = editAddress.getText().toString();
                    String apartment = editApartment.getText().toString();

                    boolean cancel = false;
                    View focusView = null;

                    // Fields are checked in order, and only the first empty one gets an error and
                    // focus. Example: title filled, address and apartment empty marks only the
                    // address.
                    if (TextUtils.isEmpty(title)) {
                        editTitle.setError(getString(R.string.error_house_title_required));
                        focusView = editTitle;
                        cancel = true;
                    } else if (TextUtils.isEmpty(address)) {
                        editAddress.setError(getString(R.string.error_house_address_required));
                        focusView = editAddress;
                        cancel = true;
                    } else if (TextUtils.isEmpty(apartment)) {
                        editApartment.setError(getString(R.string.error_house_apartment_required));
                        focusView = editApartment;
                        cancel = true;
                    }

                    // Every branch that sets cancel also sets focusView, so focusView is non-null
                    // here.
                    if (cancel) {
                        focusView.requestFocus();
                    } else {
                        // The dialog closes as soon as the request starts, and the result is
                        // reported only by toast.
                        addHouse(title, address, apartment);
                        materialDialog.dismiss();
                    }

                })
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .onNegative((materialDialog, dialogAction) -> {
                    materialDialog.dismiss();
                })
                .show();
    }

    /**
     * Uses the same layout and validation as the create dialog, but sends a rename for
     * currentHouseId.
     */
    private void renameHouseDialog() {
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.change)
                .customView(R.layout.layout_create_house, true)
                .autoDismiss(false)
                .onPositive((materialDialog, dialogAction) -> {
                    EditText editTitle = materialDialog.getCustomView().findViewById(R.id.houseTitle);
                    EditText editAddress = materialDialog.getCustomView().findViewById(R.id.houseAddress);
                    EditText editApartment = materialDialog.getCustomView().findViewById(R.id.houseFlat);
                    editTitle.setError(null);
                    editAddress.setError(null);
                    editApartment.setError(null);

                    String houseTitle = editTitle.getText().toString();
                    String houseAddress = editAddress.getText().toString();
                    String houseApartment = editApartment.getText().toString();

                    boolean cancel = false;
                    View focusView = null;

                    if (TextUtils.isEmpty(houseTitle)) {
                        editTitle.setError(getString(R.string.error_house_title_required));
                        focusView = editTitle;
                        cancel = true;
                    } else if (TextUtils.isEmpty(houseAddress)) {
                        editAddress.setError(getString(R.string.error_house_address_required));
                        focusView = editAddress;
                        cancel = true;
                    } else if (TextUtils.isEmpty(houseApartment)) {
                        editApartment.setError(getString(R.string.error_house_apartment_required));
                        focusView = editApartment;
                        cancel = true;
                    }

                    if (cancel) {
                        focusView.requestFocus();
                    } else {
                        // Reads currentHouseId at the moment OK is tapped, that is, whatever house
                        // the spinner last selected.
                        renameHouse(currentHouseId, houseTitle, houseAddress, houseApartment);
                        materialDialog.dismiss();
                    }

                })
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .onNegative((materialDialog, dialogAction) -> {
                    materialDialog.dismiss();
                })
                .show();

        // The fields are filled after show(), from the built dialog's custom view. If
        // currentHouseId matches no loaded house, they stay empty.
        EditText editHouseTitle = dialog.getCustomView().findViewById(R.id.houseTitle);
        EditText editHouseAddress = dialog.getCustomView().findViewById(R.id.houseAddress);
        EditText editHouseApartment = dialog.getCustomView().findViewById(R.id.houseFlat);
        House currenthouse = getCurrentHouse();
        if (currenthouse != null) {
            editHouseTitle.setText(currenthouse.title);
            editHouseAddress.setText(currenthouse.address);
            editHouseApartment.setText(currenthouse.apartment);
        }
    }

    private void launchControllersActivity() {
        // Hands the selected house id and the role to the controllers screen under the extras
        // "houseId" and "userRole", with no transition animation.
        Intent launchIntent = new Intent(getActivity(), ControllersActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        launchIntent.putExtra("houseId", currentHouseId);
        launchIntent.putExtra("userRole", this.mUserRole);
        // Request code 1. onActivityResult does not look at the request code, only at the result
        // code.
        startActivityForResult(launchIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.tag(TAG).i("onActivityResult %s", resultCode);
        // On RESULT_CANCELED the host is handed the current house, which may be null.
        if (resultCode == Activity.RESULT_CANCELED) {
            iHouseAPI.onHouseChanged(getCurrentHouse());
        }
    }

    /**
     * An inner class, so it reads the fragment's mUserRole, niceSpinner and currentHouseId and
     * opens the fragment's dialogs. The closed spinner uses the header layout, and drop-down rows
     * use the item layout.
     */
    public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

        private final Activity activity;
        private List<House> houseSummaries;

        public CustomSpinnerAdapter(Activity activity, List<House> houseSummaries) {
            this.houseSummaries = houseSummaries;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return houseSummaries.size();
        }

        @Override
        public House getItem(int position) {
            // Positions past the end are clamped to the last entry. Example: with 3 items,
            // position 5 returns index 2.
            if (position < houseSummaries.size()) {
                return houseSummaries.get(position);
            } else {
                return houseSummaries.get(houseSummaries.size() - 1);
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so an item's id changes whenever a row before it is removed.
            return position;
        }

        /**
         * Updates every entry with a matching id, calling notifyDataSetChanged once per match.
         */
        void renameItem(String houseId, House newItem) {
            for (House item : houseSummaries) {
                if (item.id.equals(houseId)) {
                    item.title = newItem.title;
                    item.address = newItem.address;
                    item.apartment = newItem.apartment;
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Returns an empty string when no entry has this id.
         */
        String getHouseTitleById(final String houseId) {
            for (House item : houseSummaries) {
                if (item.id.equals(houseId)) {
                    return item.title;
                }
            }
            return "";
        }

        @Override
        public View getDropDownView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            final House item = getItem(position);

            // A new row is inflated on every call and convertView is ignored, so click listeners
            // set below never carry over from a recycled row.
            convertView = inflater.inflate(R.layout.layout_houses_item, null, true);
            TextView txtTitle = convertView.findViewById(R.id.title);

            ImageView imgRemoveHouse = convertView.findViewById(R.id.removeHouse);
            // INVISIBLE rather than GONE keeps the icon's space, so rows line up for management
            // company users too.
            if (mUserRole.equals(UserInfo.Role.MANAGEMENT_COMPANY.name())) {
                imgRemoveHouse.setVisibility(View.INVISIBLE);
            } else {
                imgRemoveHouse.setVisibility(View.VISIBLE);
            }

            // The "newHouse" row gets accent colours, an add icon and a delimiter, and tapping
            // anywhere on it opens the create dialog. Other rows show the full title text and get
            // a remove action on their icon.
            if (houseSummaries.get(position).id.equals("newHouse")) {
                txtTitle.setText(item.title);
                convertView.findViewById(R.id.delimeter).setVisibility(View.VISIBLE);
                imgRemoveHouse.setImageResource(R.drawable.ic_content_add);
                imgRemoveHouse.setColorFilter(ContextCompat.getColor(activity, R.color.md_white_1000));
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i(TAG, "add new house");
                        createHouseDialog();
                    }
                });
                convertView.setBackgroundColor(ContextCompat.getColor(activity, R.color.accent));
                txtTitle.setTextColor(ContextCompat.getColor(activity, R.color.md_white_1000));
            } else {
                txtTitle.setText(getTitleText(item));
                convertView.findViewById(R.id.delimeter).setVisibility(View.GONE);
                // position is captured by the listener, so the click reads whichever house is at
                // that index in the list when it happens.
                imgRemoveHouse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i(TAG, "Remove House " + houseSummaries.get(position));
                        removeHouseDialog(houseSummaries.get(position));
                    }
                });
            }

            return convertView;
        }

        /**
         * Builds the title, then the address on a new line, with the apartment after a comma.
         * Example: "Home", "Main St", "12" gives "Home\nMain St, 12". Without an apartment it
         * gives "Home\nMain St".
         */
        String getTitleText(House item) {
            final StringBuilder titleBuilder = new StringBuilder();
            titleBuilder.append(item.title);
            if (!TextUtils.isEmpty(item.address)) {
                titleBuilder.append("\n");
                titleBuilder.append(item.address);
            }
            if (!TextUtils.isEmpty(item.apartment)) {
                if (!TextUtils.isEmpty(item.address)) {
                    titleBuilder.append(", ");
                }
                titleBuilder.append(item.apartment);
            }
            return titleBuilder.toString();
        }

        /**
         * If the removed row was selected, the previous row is selected instead, clamped at 0.
         * Example: with 2 selected, removing index 2 selects 1. Removing a row above the
         * selected one moves the selection up by one, so the same house stays selected.
         * currentHouseId follows the new selection.
         */
        void removeItem(String houseId) {
            // Starts from the spinner's current selection, which is adjusted below if the removed
            // row is at or above it.
            int changed = niceSpinner.getSelectedItemPosition();
            int index = 0;
            // The explicit iterator allows removing the match during the walk without a
            // ConcurrentModificationException.
            for (final Iterator<House> it = houseSummaries.iterator(); it.hasNext(); index++) {
                House item = it.next();
                if (item.id.equals(houseId)) {
                    it.remove();
                    notifyDataSetChanged();
                    Toast.makeText(getActivity(),
                            R.string.house_removed,
                            Toast.LENGTH_SHORT).show();
                    if (index <= changed) {
                        changed--;
                        if (changed < 0) {
                            changed = 0;
                        }
                    }
                    niceSpinner.setSelection(changed);
                    // Example: [h, newHouse] with 0 selected, removing h gives changed -1, clamped
                    // to 0, so currentHouseId becomes "newHouse".
                    currentHouseId = houseSummaries.get(changed).id;
                }
            }
        }

        /**
         * Inserts at size-1, just before the "newHouse" row, which stays last. Example: [h1,
         * newHouse] becomes [h1, h2, newHouse]. The list must hold at least that row.
         */
        void addItem(House add) {
            houseSummaries.add(houseSummaries.size() - 1, add);
            notifyDataSetChanged();
            Toast.makeText(getActivity(),
                    R.string.house_added,
                    Toast.LENGTH_SHORT).show();
        }

        /**
         * Stores the given list itself, not a copy, so later adapter changes also change the
         * caller's list.
         */
        void setItems(List<House> houseSummaries) {
            this.houseSummaries = houseSummaries;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            final House item = getItem(position);
            // The closed spinner shows the same title text as the drop-down rows, in the header
            // layout.
            convertView = inflater.inflate(R.layout.layout_houses_header, null, true);
            TextView txtTitle = convertView.findViewById(R.id.title);
            txtTitle.setText(getTitleText(item));
            return convertView;
        }
    }

    /**
     * Asks for confirmation before removing. Cancel does nothing beyond closing, and agree sends
     * the remove request.
     */
    private void removeHouseDialog(final House removeHousie) {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.remove_house)
                .content(getString(R.string.are_you_sure_you_want_to_delete) + removeHousie.title + "'?")
                .negativeText(R.string.cancel)
                .onNegative((materialDialog, dialogAction) -> {
                })
                .positiveText(R.string.agree)
                .onPositive((materialDialog, dialogAction) -> {
                    removeHouse(removeHousie);
                })
                .show();
    }

    private void removeHouse(final House removingHouse) {
        Timber.tag(TAG).i("removeHouse %s", removingHouse);

        requestDisposables.add(clientHouses.removeHouse(removingHouse.id)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Response<Void>>() {

                    @Override
                    public void onComplete() {
                        Timber.tag(TAG).i("removeHouse onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the list is left as it was and only a toast is shown.
                        e.printStackTrace();
                        Timber.tag(TAG).e("removeHouse onError");
                        Toast.makeText(getActivity(),
                                R.string.cannot_remove_house,
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(Response<Void> unitResponse) {
                        Timber.tag(TAG).i("removeHouse onNext %s", removingHouse.id);
                        // The row is removed only after the server reports success. removeItem
                        // also moves the selection.
                        customSpinnerAdapter.removeItem(removingHouse.id);
                        // A count of 1 means only the "newHouse" row is left, so the host is told
                        // the house was removed. Otherwise it gets the new selection. Example:
                        // [h1, h2, newHouse] with h2 selected, removing h2 selects h1, and h1 is
                        // passed to onHouseChanged.
                        if (customSpinnerAdapter.getCount() == 1) {
                            iHouseAPI.onHouseRemoved(removingHouse);
                        } else {
                            iHouseAPI.onHouseChanged((House) niceSpinner.getSelectedItem());
                        }
                    }
                }));
    }
}
