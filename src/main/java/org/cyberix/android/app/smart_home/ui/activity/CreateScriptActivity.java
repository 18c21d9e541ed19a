/*
 * Lets the user build or edit an automation script made of triggering rules, each a list of
 * conditions, and an ordered list of actions, then saves it through ScriptsClient. The script
 * comes in as the "script" intent extra, or is created empty for the stored house. The dialogs
 * change mScript in place and then rebind the matching RecyclerView adapter. Each rule is shown as
 * its own RecyclerView inside triggeringContainer, and recyclerViewTriggeringList is kept
 * index-aligned with mScript.triggeringRules so setupRules can rebind them. Saving sends the
 * actions first, takes the new script id on create, and only then sends each rule; the result
 * intent carries the script back.
 */
package org.cyberix.android.app.smart_home.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.rtugeek.android.colorseekbar.ColorSeekBar;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.adapters.CamerasSpinnerAdapter;
import org.cyberix.android.app.smart_home.adapters.DeviceKindsAdapter;
import org.cyberix.android.app.smart_home.adapters.DevicePropertyAdapter;
import org.cyberix.android.app.smart_home.adapters.ScriptsActionsAdapter;
import org.cyberix.android.app.smart_home.adapters.ScriptsConditionsAdapter;
import org.cyberix.android.app.smart_home.adapters.SimpleListAdapter;
import org.cyberix.android.app.smart_home.auth.AuthPreferences;
import org.cyberix.android.app.smart_home.database.CamerasEntryPoint;
import org.cyberix.android.app.smart_home.database.DevicesEntryPoint;
import org.cyberix.android.app.smart_home.interfaces.IScriptEditor;
import org.cyberix.android.app.smart_home.utils.Constants;
import org.cyberix.android.iotapi.entity.camera.Camera;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.device.DeviceCO2;
import org.cyberix.android.iotapi.entity.device.DeviceDimmer;
import org.cyberix.android.iotapi.entity.device.DeviceEnergyMeter;
import org.cyberix.android.iotapi.entity.device.DeviceMotionOpenClose;
import org.cyberix.android.iotapi.entity.device.DeviceProperty;
import org.cyberix.android.iotapi.entity.device.DeviceThermometer;
import org.cyberix.android.iotapi.entity.device.DeviceThermostat;
import org.cyberix.android.iotapi.entity.script.Condition;
import org.cyberix.android.iotapi.entity.script.RuleCondition;
import org.cyberix.android.iotapi.entity.script.Script;
import org.cyberix.android.iotapi.entity.script.ScriptAction;
import org.cyberix.android.iotapi.entity.script.ScriptActionRequest;
import org.cyberix.android.iotapi.entity.script.ScriptRulesRequest;
import org.cyberix.android.iotapi.enums.EScriptType;
import org.cyberix.android.iotapi.enums.ESourceType;
import org.cyberix.android.iotapi.net.ScriptsClient;

import retrofit2.Response;

import timber.log.Timber;

public class CreateScriptActivity extends AppCompatActivity {

    private static final String TAG = "CreateScriptActivity";

    /**
     * Result codes returned to the caller together with an intent that holds the script under
     * "script". RESULT_DELETE follows a confirmed server deletion and RESULT_EDIT a finished save.
     * The Up button instead returns RESULT_CANCELED with no intent.
     */
    public static final int RESULT_DELETE = 10;
    public static final int RESULT_EDIT = 11;

    private EditText mEditScriptName;
    private DevicesEntryPoint mDevicesEntryPoint;
    private CamerasEntryPoint camerasEntryPoint;
    private LinearLayout triggeringContainer;
    private RecyclerView recyclerViewActions;
    private Toolbar mToolbar;

    /**
     * The script being edited, shared by every dialog. Its title, enabled flag, actions and
     * triggeringRules are changed in place, and the same object is sent to the server and put into
     * the result intent.
     */
    Script mScript;
    private ScriptsClient mClientScripts = new ScriptsClient();
    /**
     * Blocking progress dialog for delete and save. It is reassigned on each use and dismissed
     * from the network callbacks and finishScriptEdit, which all assume it has already been set.
     */
    MaterialDialog mProgressDialog;
    /**
     * Holds only the helper of the most recently added rule list; each rule's helper stays
     * attached to its own RecyclerView after this field is overwritten.
     */
    private ItemTouchHelper conditionTouchHelper;
    private ItemTouchHelper actionsTouchHelper;
    private ScriptsActionsAdapter mScriptsActionsAdapter;
    private Switch mSwitchScript;
    /**
     * One RecyclerView per triggering rule, in display order. setupRules pairs entry i with
     * mScript.triggeringRules entry i, so both lists must grow in the same order.
     */
    private List<RecyclerView> recyclerViewTriggeringList = new ArrayList<>();
    /**
     * Last colour shown on or picked from the lamp dialog's colour bar. It outlives the dialog, so
     * each new lamp dialog overwrites it before reading it.
     */
    private int colorRgb = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_script);
        camerasEntryPoint = new CamerasEntryPoint(this);
        // A script passed by the caller is edited in place. Without one, a blank script is built
        // with an empty title and the house id from AuthPreferences, using "" as the fallback.
        mScript = (Script) getIntent().getSerializableExtra("script");
        if (mScript == null) {
            AuthPreferences preferences = new AuthPreferences();
            mScript =  Script.newBuilder().setTitle("").setHouseId(preferences.getHouseId("")).build();
        }
        // initViews reads mScript, so it must run after the script has been resolved above.
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing 0 for both animations turns off the transition animation when the activity is
        // paused.
        overridePendingTransition(0, 0);
    }

    private void initViews() {
        mToolbar = findViewById(R.id.toolbar);
        // isInited decides between the edit and create titles; onCreateOptionsMenu uses the same
        // test to hide Delete.
        mToolbar.setTitle(mScript.isInited() ? getString(R.string.edit_script) : getString(R.string.create_script));
        mToolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mEditScriptName = findViewById(R.id.edit_script_name);
        mDevicesEntryPoint = new DevicesEntryPoint(this);
        triggeringContainer = findViewById(R.id.triggeringContainer);
        mSwitchScript = findViewById(R.id.switch_script);
        // The listener is attached before setChecked below, so the initial setChecked also runs
        // it. It writes the same value back and refreshes the on/off label.
        mSwitchScript.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mScript.enabled = isChecked;
            mSwitchScript.setText(mScript.enabled ? R.string.switch_on : R.string.switch_off);
        });
        mSwitchScript.setText(mScript.enabled ? R.string.switch_on : R.string.switch_off);
        mSwitchScript.setChecked(mScript.enabled);
        mEditScriptName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps mScript.title in step with every keystroke, which is what the Apply check
                // isEmptyTitle reads; the setText call near the end of this method also passes
                // through here.
                mScript.title = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        recyclerViewActions = findViewById(R.id.script_actions);
        recyclerViewActions.setItemAnimator(new DefaultItemAnimator());
        recyclerViewActions.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewActions.setNestedScrollingEnabled(false);
        // Actions can only be dragged up and down. The swipe mask is 0, so onSwiped is never
        // reached.
        actionsTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.DOWN | ItemTouchHelper.UP, 0) {

            @Override
            public boolean onMove(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder source,
                                  RecyclerView.ViewHolder target) {
                if (recyclerView.getAdapter() instanceof ScriptsActionsAdapter) {
                    ScriptsActionsAdapter adapter = (ScriptsActionsAdapter) recyclerView.getAdapter();

                    int from = source.getAdapterPosition();
                    int to = target.getAdapterPosition();

                    // The move is allowed only when the target row's view type is movable, so rows
                    // that isMovable rejects stay put. The same index pair is swapped in
                    // mScript.actions and in the adapter, using adapter positions directly as list
                    // indices, so the saved order matches the screen.
                    if (adapter.isMovable(adapter.getItemViewType(to))) {
                        Collections.swap(mScript.actions, from, to);
                        adapter.moveItem(from, to);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (recyclerView.getAdapter() instanceof ScriptsActionsAdapter) {
                    ScriptsActionsAdapter adapter = (ScriptsActionsAdapter) recyclerView.getAdapter();

                    // Rows whose view type is not movable get no drag flags, so the helper never
                    // starts a drag on them.
                    if (adapter.isMovable(viewHolder.getItemViewType()))
                        return super.getMovementFlags(recyclerView, viewHolder);
                }
                return makeMovementFlags(0, 0);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                    // Dims the dragged row to half opacity; clearView restores full opacity when
                    // the drag ends.
                    viewHolder.itemView.setAlpha(0.5F);
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                viewHolder.itemView.setAlpha(1F);
            }
        });

        // These editor callbacks connect the actions list to this activity. The footer opens the
        // add-action menu, and tapping an action opens the dialog for its type in edit mode, with
        // its list position.
        mScriptsActionsAdapter = new ScriptsActionsAdapter(new IScriptEditor() {
            @Override
            public void performFooter() {
                Log.i(TAG, "Run add action activity");
                callAddActionDialog();
            }

            @Override
            public Device getDeviceByNodeId(String nodeId) {
                return mDevicesEntryPoint.getDeviceByNodeId(nodeId);
            }

            @Override
            public void onConditionEdit(Condition condition, int position) {
                Log.i(TAG, "onConditionEdit " + position);
            }

            @Override
            public void onActionEdit(ScriptAction action, int position) {
                Log.i(TAG, "onActionEdit " + action.type);
                // Each action type reopens the dialog that created it, and the position lets that
                // dialog edit or remove that exact entry of mScript.actions.
                if (action.type == EScriptType.SEND_NOTIFICATION) {
                    callNotificationDialog(action, position);
                } else if (action.type == EScriptType.DELAY) {
                    callDelayDialog(action.getDelaySecs(), position);
                } else if (action.type == EScriptType.SET_HOUSE_VARIABLE) {
                    callHouseModeActionDialog(action.getHouseMode(), position);
                } else if (action.type == EScriptType.SET_DEVICE_PROPERTY) {
                    // Device actions are looked up by node id and dispatched on the device kind.
                    // Only ON_OFF and RGB_LAMP devices have edit dialogs; other kinds do nothing
                    // here.
                    if (action.getNodeId() != null) {
                        Device device = mDevicesEntryPoint.getDeviceByNodeId(action.getNodeId());
                        if (device.getKind().equals("ON_OFF")) {
                            callEditActionSocketDialog(device, true, position);
                        } else if (device.getKind().equals("RGB_LAMP")) {
                            callEditActionLampDialog(device, true, position);
                        }
                    }
                } else if (action.type == EScriptType.RECORD_VIDEO) {
                    callProtectCameraDialog(action, position);
                }
            }

            @Override
            public int getHeaderTitle() {
                return R.string.no_actions;
            }

            @Override
            public int getFooterTitle() {
                return R.string.add_action;
            }

            @Override
            public int getImageCondition() {
                return R.drawable.ic_alarm_filled;
            }
        });

        // The adapter is given mScript.actions, and every later change to that list is followed by
        // another setItems call.
        mScriptsActionsAdapter.setItems(mScript.actions);

        // A script with no rules still gets one empty rule list on screen, so there is an Add
        // condition footer. That placeholder rule is not put into mScript.triggeringRules;
        // conditions added through it create or reach the first rule (see addCondition).
        if (mScript.triggeringRules.isEmpty()) {
            addRecyclerViewTriggeringRule(RuleCondition.newBuilder().build());
        } else {
            for (RuleCondition r : mScript.triggeringRules) {
                addRecyclerViewTriggeringRule(r);
            }
        }
        // Filling the name field also fires the TextWatcher, which writes the same title back.
        mEditScriptName.setText(mScript.title);

        recyclerViewActions.setAdapter(mScriptsActionsAdapter);
        actionsTouchHelper.attachToRecyclerView(recyclerViewActions);

        setConditionsVisibility(View.VISIBLE);
    }

    /**
     * Shows or hides the conditions card and the two caption views around it together.
     */
    private void setConditionsVisibility(int visible) {
        findViewById(R.id.cardConditions).setVisibility(visible);
        findViewById(R.id.textIf).setVisibility(visible);
        findViewById(R.id.textThen).setVisibility(visible);
    }

    /**
     * Appends one rule to the screen: an "or" caption when the container already has a child, then
     * a RecyclerView bound to the rule's conditions. The adapter and drag helper close over this
     * ruleCondition, so their callbacks edit this rule, or the first rule when this one has no id.
     */
    private void addRecyclerViewTriggeringRule(RuleCondition ruleCondition) {
        Log.i(TAG, "triggeringContainer.getChildCount() " + triggeringContainer.getChildCount());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // After the first list, views are added in pairs, so two rules give list, caption, list.
        // The first list instead makes sure the conditions card is visible.
        if (triggeringContainer.getChildCount() > 0) {
            TextView textViewOr = new TextView(this);
            textViewOr.setTextAppearance(this, R.style.TextCaptionStyle);
            textViewOr.setText(R.string.or);
            triggeringContainer.addView(textViewOr, params);
        } else {
            setConditionsVisibility(View.VISIBLE);
        }
        RecyclerView recyclerViewTriggering = new RecyclerView(this);
        recyclerViewTriggering.setNestedScrollingEnabled(false);
        triggeringContainer.addView(recyclerViewTriggering, params);
        recyclerViewTriggering.setItemAnimator(new DefaultItemAnimator());
        recyclerViewTriggering.setLayoutManager(new LinearLayoutManager(this));

        // Each rule list gets its own drag helper, with the same movement rules as the actions
        // helper.
        conditionTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.DOWN | ItemTouchHelper.UP, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder source,
                                  RecyclerView.ViewHolder target) {
                if (recyclerView.getAdapter() instanceof ScriptsConditionsAdapter) {
                    ScriptsConditionsAdapter adapter = (ScriptsConditionsAdapter) recyclerView.getAdapter();

                    int from = source.getAdapterPosition();
                    int to = target.getAdapterPosition();

                    if (adapter.isMovable(adapter.getItemViewType(to))) {
                        // The drag reorders the conditions of this list's own rule. A rule without
                        // an id is routed to the first rule, as in addCondition.
                        Collections.swap(TextUtils.isEmpty(ruleCondition.id) ? mScript.triggeringRules.get(0).conditions : ruleCondition.conditions, from, to);
                        adapter.moveItem(from, to);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (recyclerView.getAdapter() instanceof ScriptsConditionsAdapter) {
                    ScriptsConditionsAdapter adapter = (ScriptsConditionsAdapter) recyclerView.getAdapter();

                    if (adapter.isMovable(viewHolder.getItemViewType()))
                        return super.getMovementFlags(recyclerView, viewHolder);
                }
                return makeMovementFlags(0, 0);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                    viewHolder.itemView.setAlpha(0.5F);
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                viewHolder.itemView.setAlpha(1F);
            }
        });

        ScriptsConditionsAdapter adapter = new ScriptsConditionsAdapter(new IScriptEditor() {
            @Override
            public void performFooter() {
                Log.i(TAG, "Run add condition activity");
                // The footer of this rule's list opens the add-condition menu for this rule.
                callAddConditionDialog(ruleCondition);
            }

            @Override
            public Device getDeviceByNodeId(String nodeId) {
                return mDevicesEntryPoint.getDeviceByNodeId(nodeId);
            }

            @Override
            public void onConditionEdit(Condition condition, int position) {
                Timber.tag(TAG).i("onConditionEdit " + condition.sourceType +
                        ", position " + position + " " + ruleCondition.id);
                // Conditions reopen the dialog that matches their source type: device conditions
                // split on whether the device is a relay, then house mode, time and camera motion.
                if (condition.sourceType.equals(ESourceType.DEVICE_PROPERTY)) {
                    // The device is found through the "nodeId" entry of the condition's device
                    // property map.
                    String nodeId = (String) condition.getDeviceProperty().get("nodeId");
                    Device device = mDevicesEntryPoint.getDeviceByNodeId(nodeId);
                    if (device.isRelay()) {
                        callConditionRelayDialog(device, true, position, ruleCondition);
                    } else {
                        callEditConditionDeviceDialog(device, true, position, ruleCondition);
                    }
                } else if (condition.sourceType.equals(ESourceType.HOUSE_VARIABLE)) {
                    callHouseModeConditionDialog(condition, position, ruleCondition);
                } else if (condition.sourceType.equals(ESourceType.TIME)) {
                    // Time conditions have two modes: DAY_OF_WEEK opens the weekday picker and
                    // TIME_OF_DAY the time range picker. Any other mode does nothing.
                    if (condition.getTimeMode().equals("DAY_OF_WEEK")) {
                        callDayConditionDialog(condition, position, ruleCondition);
                    } else if (condition.getTimeMode().equals("TIME_OF_DAY")) {
                        callTimeConditionDialog(condition, position, ruleCondition);
                    }
                } else if (condition.sourceType.equals(ESourceType.CAMERA_MOTION)) {
                    // The camera dialog reads ruleCondition.conditions directly, so the rule is
                    // resolved here. A rule without an id is replaced by the first rule, matching
                    // where addCondition stores conditions.
                    callConditionCameraDialog(true, position, TextUtils.isEmpty(ruleCondition.id) ? mScript.triggeringRules.get(0) : ruleCondition);
                }
            }

            @Override
            public void onActionEdit(ScriptAction action, int position) {
                Log.i(TAG, "onActionEdit");
            }

            @Override
            public int getHeaderTitle() {
                return R.string.no_conditions;
            }

            @Override
            public int getFooterTitle() {
                return R.string.add_condition;
            }

            @Override
            public int getImageCondition() {
                return R.drawable.ic_open_on;
            }
        });
        // The adapter is bound to this rule's own conditions list; setupRules later rebinds it to
        // the mScript.triggeringRules entry at the same index.
        adapter.setItems(ruleCondition.conditions);

        recyclerViewTriggering.setAdapter(adapter);
        conditionTouchHelper.attachToRecyclerView(recyclerViewTriggering);

        // Appending here keeps the recycler list index-aligned with the order in which rules were
        // shown.
        recyclerViewTriggeringList.add(recyclerViewTriggering);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_script, menu);
        MenuItem delete = menu.findItem(R.id.action_delete);
        // Delete is only offered for an initialised script, the same test that chose the toolbar
        // title.
        if (!mScript.isInited()) {
            delete.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Up leaves without saving; the caller gets RESULT_CANCELED and no script.
                setResult(RESULT_CANCELED);
                finish();
                return true;

            case R.id.action_apply:
                // Apply checks for at least one action first, then for a title. callEditActions
                // starts the save only when both are present.
                if (mScript.isEmptyActions()) {
                    Toast.makeText(this, R.string.add_an_action, Toast.LENGTH_LONG).show();
                } else if (mScript.isEmptyTitle()) {
                    Toast.makeText(this, R.string.name_the_script, Toast.LENGTH_LONG).show();
                } else {
                    callEditActions(mScript);
                }
                return true;

            case R.id.action_delete:
                callRemoveScriptDialog();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void callRemoveScriptDialog() {
        // Deletion needs confirmation: only the positive button calls removeScript, and tapping
        // outside does not close the dialog. The message appends the script title and a closing
        // quote to the localized prompt.
        new MaterialDialog.Builder(this)
                .title(R.string.do_remove_script)
                .content(getString(R.string.are_you_sure_you_want_to_delete) + mScript.title + "'?")
                .canceledOnTouchOutside(false)
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> {
                })
                .positiveText(R.string.agree)
                .onPositive((dialog, which) -> removeScript()).show();
    }

    /**
     * Shows the action types as a list, and the chosen index picks the dialog. The order of the
     * adapter.add calls below must match the case numbers: notification, house mode, delay,
     * device, then camera.
     */
    private void callAddActionDialog() {
        MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
            @Override
            public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                Log.i(TAG, "onMaterialListItemSelected " + index);
                switch (index) {
                    case 0:
                        // A null action, an empty value and -1 mark a new action; the dialogs add
                        // instead of edit when they see them.
                        callNotificationDialog(null, -1);
                        break;
                    case 1:
                        callHouseModeActionDialog("", -1);
                        break;
                    case 2:
                        callDelayDialog("", -1);
                        break;
                    case 3:
                        // getManipulates supplies the controllable devices; callManipulateDialog
                        // shows a toast when the list is empty.
                        callManipulateDialog(mDevicesEntryPoint.getManipulates());
                        break;
                    case 4:
                        callProtectCameraDialog(null, -1);
                        break;
                }

                // The list dialog closes after each choice, whether or not the index matched a
                // case.
                dialog.dismiss();
            }
        });

        adapter.add(new MaterialSimpleListItem.Builder(this)
                .content(R.string.send_notification)
                .iconPaddingDp(6)
                .icon(R.drawable.alarm)
                .backgroundColor(ContextCompat.getColor(this, R.color.primary))
                .build());

        adapter.add(new MaterialSimpleListItem.Builder(this)
                .content(R.string.set_mode)
                .icon(R.drawable.ic_home)
                .iconPaddingDp(9)
                .backgroundColor(ContextCompat.getColor(this, R.color.primary))
                .build());

        adapter.add(new MaterialSimpleListItem.Builder(this)
                .content(R.string.delay)
                .icon(R.drawable.ic_timer_white_24dp)
                .iconPaddingDp(7)
                .backgroundColor(ContextCompat.getColor(this, R.color.primary))
                .build());

        adapter.add(new MaterialSimpleListItem.Builder(this)
                .content(R.string.device)
                .iconPaddingDp(7)
                .backgroundColor(ContextCompat.getColor(this, R.color.primary))
                .icon(R.drawable.ic_manipulate)
                .build());

        // The camera entry is added last and only when cameras exist, so index 4 can only be
        // chosen when there is at least one camera.
        List<Camera> cameraList = camerasEntryPoint.getAllCameras();
        if (cameraList != null && !cameraList.isEmpty()) {
            adapter.add(new MaterialSimpleListItem.Builder(this)
                    .content("Камера")
                    .icon(R.drawable.ic_script_notification)
                    .iconPaddingDp(9)
                    .backgroundColor(ContextCompat.getColor(this, R.color.primary))
                    .build());
        }

        new MaterialDialog.Builder(this)
                .adapter(adapter, null)
                .show();
    }

    /**
     * Chooses the camera for a RECORD_VIDEO action. A null action means a new one; otherwise the
     * neutral button removes the action at position. autoDismiss is off, so every button handler
     * closes the dialog itself.
     */
    private void callProtectCameraDialog(ScriptAction action, final int position) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(CreateScriptActivity.this)
                .title(R.string.notification)
                .canceledOnTouchOutside(false)
                .neutralText(R.string.cancel)
                .positiveText(R.string.ok)
                .autoDismiss(false)
                .customView(R.layout.layout_camera_record_dialog, true);

        if (action != null) {
            builder.onNeutral((dialog, which) -> {
                removeScriptActionAt(position);
                dialog.dismiss();
            })
                    .neutralText(R.string.remove);
        } else {
            builder.onNeutral((dialog, which) -> dialog.dismiss());
        }

        final MaterialDialog videoDialog = builder.show();
        View parent = videoDialog.getCustomView();

        // With no cameras the method stops here, leaving the spinner unfilled and no positive
        // handler set.
        List<Camera> cameraList = camerasEntryPoint.getAllCameras();
        if (cameraList == null || cameraList.isEmpty())
            return;

        Spinner spinner = parent.findViewById(R.id.camerasSpinner);
        CamerasSpinnerAdapter spinnerAdapter = new CamerasSpinnerAdapter(this, cameraList);
        spinner.setAdapter(spinnerAdapter);

        // selectedPosition stays -1 for a new action. When editing, it becomes the index in
        // cameraList of the stored camera, matched by id.
        int selectedPosition = -1;

        if (action != null && !TextUtils.isEmpty(action.getCameraID())) {
            Camera pickedCamera = camerasEntryPoint.getCameraById(action.getCameraID());
            for (int i = 0; i < cameraList.size(); i++) {
                Camera camera = cameraList.get(i);
                if (camera.getId().equals(pickedCamera.getId())) {
                    selectedPosition = i;
                }
            }
        }

        final int finalSelectedPosition = selectedPosition;
        // The positive handler is attached after show because it needs the spinner from the shown
        // layout.
        builder.onPositive((dialog, which) -> {
            // Keeping the stored camera changes nothing. For a new action the spinner position is
            // at least 0 and never equals -1, so the handler always continues.
            if (spinner.getSelectedItemPosition() == finalSelectedPosition) {
                dialog.dismiss();
                return;
            }

            Camera cameraView = (Camera) spinner.getSelectedItem();
            // A camera already used by a RECORD_VIDEO action is rejected with a toast. This also
            // applies when an edit picks a camera that another action uses.
            if (!isCameraActionExists(cameraView.getId())) {
                if (action == null) {
                    addScriptAction(EScriptType.RECORD_VIDEO, cameraView.getId());
                } else {
                    editScriptAction(EScriptType.RECORD_VIDEO, cameraView.getId(), position);
                }
            } else {
                Toast.makeText(CreateScriptActivity.this, R.string.device_already_in_use, Toast.LENGTH_LONG).show();
            }

            dialog.dismiss();
        });

        if (selectedPosition >= 0) {
            spinner.setSelection(selectedPosition);
        }
    }

    /**
     * Edits or creates a SEND_NOTIFICATION action. The message prefilled from the action also
     * chooses the buttons: a non-empty message shows Remove, an empty one only Cancel.
     */
    private void callNotificationDialog(ScriptAction action, int position) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(CreateScriptActivity.this)
                .title(R.string.notification)
                .canceledOnTouchOutside(false)
                .neutralText(R.string.cancel)
                .positiveText(R.string.ok)
                .autoDismiss(false)
                .customView(R.layout.layout_notifications_dialog, true);

        String message = "";
        if (action != null) {
            message = action.getNotificationMessage();
        }

        Timber.tag(TAG).i("callNotificationDialog <" + message + ">");

        if (!message.isEmpty()) {
            builder.onNeutral((dialog, which) -> {
                removeScriptActionAt(position);
                dialog.dismiss();
            })
                    .neutralText(R.string.remove);
        } else {
            builder.onNeutral((dialog, which) -> dialog.dismiss());
        }

        final MaterialDialog messageDialog = builder.show();
        final EditText editText = (EditText) messageDialog.getCustomView().findViewById(R.id.notificationMessageEdit);
        // Single-line text input that capitalises the first letter of each sentence.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setText(message);

        View cameraLayout = messageDialog.getCustomView().findViewById(R.id.additionCameraLayout);

        List<Camera> cameraList = camerasEntryPoint.getAllCameras();

        // Without cameras the camera block is hidden, and the action is saved with an empty camera
        // id and the camera flag false.
        if (cameraList == null || cameraList.isEmpty()) {
            cameraLayout.setVisibility(View.GONE);

            builder.onPositive((dialog, which) -> {
                // An empty message is refused with an inline error, and the dialog stays open
                // because autoDismiss is off.
                if (TextUtils.isEmpty(editText.getText().toString())) {
                    editText.setError(getString(R.string.error_input_notification));
                    editText.requestFocus();
                    return;
                }

                if (action == null) {
                    addScriptAction(EScriptType.SEND_NOTIFICATION, editText.getText().toString(), "", false);
                } else {
                    editScriptAction(EScriptType.SEND_NOTIFICATION, editText.getText().toString(), "", false, position);
                }

                dialog.dismiss();
            });

        } else {
            cameraLayout.setVisibility(View.VISIBLE);

            CheckBox checkBox = messageDialog.getCustomView().findViewById(R.id.checkboxCameraImage);
            Spinner spinner = messageDialog.getCustomView().findViewById(R.id.camerasSpinner);

            CamerasSpinnerAdapter spinnerAdapter = new CamerasSpinnerAdapter(this, cameraList);
            spinner.setAdapter(spinnerAdapter);

            int selectedPosition = -1;

            if (action != null && !TextUtils.isEmpty(action.getCameraID())) {
                Camera pickedCamera = camerasEntryPoint.getCameraById(action.getCameraID());
                for (int i = 0; i < cameraList.size(); i++) {
                    Camera camera = cameraList.get(i);
                    if (camera.getId().equals(pickedCamera.getId())) {
                        selectedPosition = i;
                    }
                }
            }

            builder.onPositive((dialog, which) -> {
                if (TextUtils.isEmpty(editText.getText().toString())) {
                    editText.setError(getString(R.string.error_input_notification));
                    editText.requestFocus();
                    return;
                }
                // The spinner's camera id is passed even when the checkbox is unchecked; the
                // boolean carries the checkbox state alongside it.
                Camera cameraView = (Camera) spinner.getSelectedItem();

                if (action == null) {
                    addScriptAction(EScriptType.SEND_NOTIFICATION, editText.getText().toString(), cameraView.getId(), checkBox.isChecked());
                } else {
                    editScriptAction(EScriptType.SEND_NOTIFICATION, editText.getText().toString(), cameraView.getId(), checkBox.isChecked(), position);
                }

                dialog.dismiss();
            });

            // The checkbox shows or hides the spinner. INVISIBLE keeps the spinner's space in the
            // layout, so the dialog does not change size.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    spinner.setVisibility(View.VISIBLE);
                } else {
                    spinner.setVisibility(View.INVISIBLE);
                }
            });

            // The checkbox starts from the action's isContainsCameraData, and false for a new
            // action. The spinner's visibility is also set directly, because setChecked(false) on
            // an unchecked box does not fire the listener.
            boolean isCameraSelect = false;
            if (action != null) {
                isCameraSelect = action.isContainsCameraData();
            }

            checkBox.setChecked(isCameraSelect);

            if (isCameraSelect) {
                spinner.setVisibility(View.VISIBLE);
            } else {
                spinner.setVisibility(View.INVISIBLE);
            }

            if (selectedPosition >= 0) {
                spinner.setSelection(selectedPosition);
            }
        }

        editText.requestFocus();
        // The soft keyboard is forced open so the message can be typed at once.
        CreateScriptActivity.this.showKeyboard();
    }

    /**
     * Edits or creates a DELAY action from a numeric input. An empty delay means a new action;
     * otherwise delay is the stored value used to find and replace it.
     */
    private void callDelayDialog(String delay, int position) {
        Log.i(TAG, "callDelayDialog <" + delay + ">");
        // inputRangeRes(1, 4, ...) limits the input to 1–4 characters. With the number input type,
        // the longest value is therefore "9999", and the given colour marks an out-of-range
        // length.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(CreateScriptActivity.this)
                .title(R.string.delay_seconds)
                .canceledOnTouchOutside(false)
                .neutralText(R.string.cancel)
                .inputRangeRes(1, 4, R.color.colorCritical)
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .input(null, delay, (dialog, input) -> {
                    Log.i(TAG, "mScript.houseId " + mScript.houseId + " " + input);
                    if (delay.isEmpty()) {
                        addScriptAction(EScriptType.DELAY, input.toString());
                    } else {
                        // Four arguments select the indexed path of editScriptAction: the old
                        // delay, the new input, an empty string in the third slot, and the
                        // position. The value is replaced only while the action at position still
                        // holds the old delay.
                        editScriptAction(EScriptType.DELAY, delay, input.toString(), "", position);
                    }
                });

        // Remove is offered only when editing; for a new delay the neutral button stays Cancel.
        if (!delay.isEmpty()) {
            builder.onNeutral((dialog, which) -> removeScriptActionAt(position))
                    .neutralText(R.string.remove);
        }

        builder.show();
    }

    /**
     * Lists controllable devices for a device action. Only ON_OFF and RGB_LAMP kinds open a
     * dialog. Position 0 is only read in edit mode, and isEdit is false here.
     */
    private void callManipulateDialog(final List<Device> devices) {
        if (devices.isEmpty()) {
            Toast.makeText(this, R.string.no_devices, Toast.LENGTH_LONG).show();
            return;
        }

        MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter((dialog, index, item) -> {
            Log.i(TAG, "callManipulateDialog " + index);
            if (devices.get(index).getKind().equals("ON_OFF")) {
                callEditActionSocketDialog(devices.get(index), false, 0);
            } else if (devices.get(index).getKind().equals("RGB_LAMP")) {
                callEditActionLampDialog(devices.get(index), false, 0);
            }
            dialog.dismiss();
        });

        for (Device device : devices) {
            adapter.add(new MaterialSimpleListItem.Builder(this)
                    .content(device.title)
                    .icon(device.getRegularIcon())
                    .build());
        }

        new MaterialDialog.Builder(this)
                .title(R.string.managed_devices)
                .canceledOnTouchOutside(false)
                .neutralText(R.string.cancel)
                .canceledOnTouchOutside(false)
                .adapter(adapter, null)
                .alwaysCallSingleChoiceCallback()
                .show();
    }

    /**
     * Edits or creates a SET_HOUSE_VARIABLE action. action is the stored mode value, empty for a
     * new action. A non-empty value adds Remove and marks its caption in the list.
     */
    private void callHouseModeActionDialog(String action, int position) {
        Log.i(TAG, "callHouseModeActionDialog <" + action + ">");
        MaterialDialog.Builder builder = new MaterialDialog.Builder(CreateScriptActivity.this)
                .title(R.string.house_mode)
                .canceledOnTouchOutside(false)
                .customView(R.layout.layout_house_mode_dialog, true);

        // Three captions in a fixed order. Constants maps between a caption and its stored value,
        // and indexOf gives -1 when the stored mode has no caption here.
        final List<String> voiceModes = Arrays.asList(getString(R.string.at_home),
                getString(R.string.not_at_home),
                getString(R.string.on_holiday));
        int checkedPosition = -1;

        if (!action.isEmpty()) {
            builder.onNeutral((dialog, which) -> removeScriptActionAt(position))
                    .neutralText(R.string.remove);
            checkedPosition = voiceModes.indexOf(Constants.getHomeModeCaption(action));
        } else {
            builder.neutralText(R.string.cancel);
        }

        final MaterialDialog dialog = builder.show();

        View parent = dialog.getCustomView();
        // The header row of the shared layout is hidden when this dialog edits an action.
        parent.findViewById(R.id.layout_homeMode_header).setVisibility(View.GONE);

        final TextView equals = dialog.getCustomView().findViewById(R.id.equals);
        final TextView not_equals = dialog.getCustomView().findViewById(R.id.not_equals);

        equals.setOnClickListener(view -> setupAccent(equals, not_equals));
        not_equals.setOnClickListener(view -> setupAccent(not_equals, equals));

        RecyclerView vocModesRv = dialog.getCustomView().findViewById(R.id.vocModesRecyclerView);
        vocModesRv.setLayoutManager(new LinearLayoutManager(this));

        // Tapping a mode saves it at once. A new action gets ("houseMode", value). An edit passes
        // the old value, the key, the new value and the position, which takes editScriptAction's
        // four-argument path.
        final SimpleListAdapter simpleListAdapter = new SimpleListAdapter(voiceModes, (position1, dialog1) -> {
            Log.i(TAG, "onItemClicked " + position1);

            String mode = Constants.getHomeModeValue(voiceModes.get(position1));

            if (action.isEmpty()) {
                addScriptAction(EScriptType.SET_HOUSE_VARIABLE, "houseMode", mode);
            } else {
                editScriptAction(EScriptType.SET_HOUSE_VARIABLE, action, "houseMode", mode, position);
            }

            dialog.dismiss();
        });

        // The stored mode's index, or -1, is handed to the list adapter as its selection.
        simpleListAdapter.setSelection(checkedPosition);
        vocModesRv.setAdapter(simpleListAdapter);
    }

    /**
     * Edits or creates a house-mode condition in ruleCondition. A null condition means a new one;
     * otherwise Remove deletes the entry at position, and the stored mode and comparison preset
     * the dialog.
     */
    private void callHouseModeConditionDialog(Condition condition, int position, RuleCondition ruleCondition) {
        Log.i(TAG, "callHouseModeConditionDialog <" + condition + ">");
        MaterialDialog.Builder builder = new MaterialDialog.Builder(CreateScriptActivity.this)
                .title(R.string.house_mode)
                .canceledOnTouchOutside(false)
                .customView(R.layout.layout_house_mode_dialog, true);

        final List<String> voiceModes = Arrays.asList(getString(R.string.at_home),
                getString(R.string.not_at_home),
                getString(R.string.on_holiday));

        int checkedPosition = -1;

        if (condition != null) {
            builder.onNeutral((dialog, which) -> removeCondition(ruleCondition, position))
                    .neutralText(R.string.remove);

            checkedPosition = voiceModes.indexOf(Constants.getHomeModeCaption(condition.getHouseMode()));
        } else {
            builder.neutralText(R.string.cancel);
        }

        final MaterialDialog dialog = builder.show();

        final TextView equals = dialog.getCustomView().findViewById(R.id.equals);
        final TextView not_equals = dialog.getCustomView().findViewById(R.id.not_equals);

        // The EQ/NE toggle starts on equals for a new condition or an EQ condition; any other
        // comparison starts on not-equals.
        if (condition == null || condition.comparison.equals("EQ")) {
            setupAccent(equals, not_equals);
        } else {
            setupAccent(not_equals, equals);
        }

        equals.setOnClickListener(view -> setupAccent(equals, not_equals));
        not_equals.setOnClickListener(view -> setupAccent(not_equals, equals));

        RecyclerView vocModesRv = dialog.getCustomView().findViewById(R.id.vocModesRecyclerView);
        vocModesRv.setLayoutManager(new LinearLayoutManager(this));

        final SimpleListAdapter simpleListAdapter = new SimpleListAdapter(voiceModes, (position1, dialog1) -> {
            Log.i(TAG, "onItemClicked " + position1);

            String mode = Constants.getHomeModeValue(voiceModes.get(position1));
            // The comparison is read from the equals view's tag. setupAccent tags the chosen view
            // "active", which gives "EQ"; otherwise the result is "NE".
            String comparation = getHouseModeComparation(equals);
            Condition condition1 = Condition.newBuilder().getHomeCondition(mode, comparation).build();
            if (condition != null) {
                editCondition(condition1, ruleCondition, position);
            } else {
                addCondition(condition1, ruleCondition);
            }
            dialog.dismiss();
        });

        simpleListAdapter.setSelection(checkedPosition);
        vocModesRv.setAdapter(simpleListAdapter);
    }

    /**
     * Picks one of four VOC levels for a device condition. The level's list index is the stored
     * value, so choosing the third row saves "2" with comparison EQ on propertyId.
     */
    private void callVocLevelConditionDialog(boolean isEdit, int position, RuleCondition ruleCondition, Device device, final String propertyId) {
        Timber.tag(TAG).i("callVocLevelConditionDialog isEdit <" + isEdit + ">");
        MaterialDialog.Builder builder = new MaterialDialog.Builder(CreateScriptActivity.this)
                .title(R.string.voc_level)
                .canceledOnTouchOutside(false)
                .customView(R.layout.layout_voc_mode_dialog, true);

        final List<String> voiceModes = Arrays.asList(getString(R.string.voc_mode_0),
                getString(R.string.voc_mode_1),
                getString(R.string.voc_mode_2),
                getString(R.string.voc_mode_3));

        int checkedPosition = 0;
        if (isEdit) {
            builder.onNeutral((dialog, which) -> removeCondition(ruleCondition, position))
                    .neutralText(R.string.remove);
            // When editing, the stored value is parsed back into the row index, so "3" marks the
            // last row. A value that is not a number is logged, and row 0 stays marked.
            String devicePropertyValue = getConditionByPosition(ruleCondition, position).getDeviceKindValue();
            try {
                checkedPosition = Integer.parseInt(devicePropertyValue);
            } catch (NumberFormatException e) {
                Timber.e(e);
            }
        } else {
            builder.neutralText(R.string.cancel);
        }

        final MaterialDialog dialog = builder.show();
        RecyclerView vocModesRv = dialog.getCustomView().findViewById(R.id.vocModesRecyclerView);
        vocModesRv.setLayoutManager(new LinearLayoutManager(this));

        final SimpleListAdapter simpleListAdapter = new SimpleListAdapter(voiceModes, (position1, dialog1) -> {
            Timber.tag(TAG).i("onItemClicked %s", position1);
            Condition condition1 = Condition.newBuilder().getDeviceCondition(device, String.valueOf(position1), propertyId, "EQ").build();
            if (isEdit) {
                editCondition(condition1, ruleCondition, position);
            } else {
                addCondition(condition1, ruleCondition);
            }
            dialog.dismiss();
        });

        simpleListAdapter.setSelection(checkedPosition);
        vocModesRv.setAdapter(simpleListAdapter);
    }

    /**
     * Edits or creates a day-of-week condition from a multi-choice list of R.array.days, preset
     * from getSelectedDays when editing.
     */
    private void callDayConditionDialog(Condition condition, int position, RuleCondition ruleCondition) {
        Log.i(TAG, "callDayConditionDialog <" + condition + ">");
        MaterialDialog.Builder builder = new MaterialDialog.Builder(CreateScriptActivity.this)
                .canceledOnTouchOutside(false)
                .title(R.string.launch_day);

        if (condition != null) {
            builder.onNeutral((dialog, which) -> removeCondition(ruleCondition, position))
                    .neutralText(R.string.remove);
        } else {
            builder.neutralText(R.string.cancel);
        }

        builder.items(R.array.days)
                .itemsCallbackMultiChoice(condition != null ? condition.getSelectedDays() : null,
                        (dialog, which, text) -> {
                            StringBuilder weekday = new StringBuilder();

                            // With nothing ticked, the callback returns without touching the
                            // script.
                            if (which.length == 0)
                                return true;

                            // Each 0-based index is written as a 1-based digit with no separator,
                            // so ticking indices 0, 2 and 4 gives "135".
                            for (Integer integer : which) {
                                weekday.append(integer + 1);
                            }

                            String data = weekday.toString();
                            Log.i(TAG, "onSelection " + data);

                            Condition dayCondition = Condition.newBuilder().getDayCondition(data).build();
                            if (condition != null) {
                                editCondition(dayCondition, ruleCondition, position);
                            } else {
                                addCondition(dayCondition, ruleCondition);
                            }

                            return true;
                        })
                .positiveText(R.string.mdtp_ok)
                .show();
    }

    /**
     * Positive button of the time dialog: builds the time condition from both pickers, then edits
     * the given condition or adds a new one to the rule.
     */
    final void onTimeConditionPositive(TimePicker fromTimePicker, TimePicker toTimePicker, Condition condition,
                                       RuleCondition ruleCondition, int position, MaterialDialog dialog, DialogAction which) {
        // The pickers are read through getHour and getMinute, which choose the getter that fits
        // the running API level.
        Log.i(TAG, "from " + getHour(fromTimePicker) + " " + getMinute(fromTimePicker));
        Log.i(TAG, "to " + getHour(toTimePicker) + " " + getMinute(toTimePicker));

        // Both pickers are always read, so the condition gets four numbers. With the defaults
        // unchanged, that is 8, 0, 17, 0.
        Condition timeCondition = Condition.newBuilder().getTimeCondition(
                getHour(fromTimePicker),
                getMinute(fromTimePicker),
                getHour(toTimePicker),
                getMinute(toTimePicker)).build();

        // A non-null condition means the dialog was opened for editing, so the entry at position
        // is replaced.
        if (condition != null) {
            editCondition(timeCondition, ruleCondition, position);
        } else {
            addCondition(timeCondition, ruleCondition);
        }
    }

    /**
     * A tile of the relay dialog: the clicked one is highlighted and marked active, the other
     * cleared.
     */
    final void onRelayTileClicked(View selectedLayout, View otherLayout, TextView selectedText,
                                  TextView otherText, View view) {
        // The chosen tile gets the primary colour and the other turns transparent. setupAccent
        // tags the chosen text "active", which the relay dialog's positive handler reads as on.
        selectedLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        otherLayout.setBackgroundColor(Color.TRANSPARENT);
        setupAccent(selectedText, otherText);
    }

    /**
     * Edits or creates a time-range condition. The dialog is built but not shown first, so both
     * pickers can be fetched and handed to the positive callback.
     */
    private void callTimeConditionDialog(Condition condition, int position, RuleCondition ruleCondition) {
        Log.i(TAG, "callTimeConditionDialog <" + condition + ">");
        MaterialDialog.Builder builder = new MaterialDialog.Builder(CreateScriptActivity.this)
                .title(R.string.launch_time)
                .canceledOnTouchOutside(false)
                .customView(R.layout.layout_time_dialog, true);
        if (condition != null) {
            builder.onNeutral((dialog, which) -> removeCondition(ruleCondition, position))
                    .neutralText(R.string.remove);
        } else {
            builder.neutralText(R.string.cancel);
        }

        MaterialDialog timeDialog = builder.build();
        final TimePicker fromTimePicker = (TimePicker) timeDialog.getCustomView().findViewById(R.id.time_from);
        final TimePicker toTimePicker = (TimePicker) timeDialog.getCustomView().findViewById(R.id.time_to);

        // The positive handler is added through the built dialog's own builder.
        // CreateScriptActivityDialogCallback receives both pickers, the condition, the rule and
        // the position.
        timeDialog.getBuilder()
                .onPositive(new CreateScriptActivityDialogCallback(this, fromTimePicker, toTimePicker, condition, ruleCondition, position))
                .positiveText(R.string.mdtp_ok)
                .show();


        final TextView equals = timeDialog.getCustomView().findViewById(R.id.equals);
        final TextView not_equals = timeDialog.getCustomView().findViewById(R.id.not_equals);

        fromTimePicker.setIs24HourView(true);
        toTimePicker.setIs24HourView(true);

        // A stored condition with four time values presets from-hour, from-minute, to-hour and
        // to-minute, in that order. Anything else falls back to 08:00–17:00.
        if (condition != null && condition.getTimesArray().length == 4) {
            Integer[] times = condition.getTimesArray();
            fromTimePicker.setCurrentHour(times[0]);
            fromTimePicker.setCurrentMinute(times[1]);
            toTimePicker.setCurrentHour(times[2]);
            toTimePicker.setCurrentMinute(times[3]);
        } else {
            fromTimePicker.setCurrentHour(8);
            fromTimePicker.setCurrentMinute(0);
            toTimePicker.setCurrentHour(17);
            toTimePicker.setCurrentMinute(0);
        }

        // The toggle starts on equals. After that, each tap shows the from picker for equals or
        // the to picker for not-equals, and hides the other.
        setupAccent(equals, not_equals);

        equals.setOnClickListener(view -> {
            setupAccent(equals, not_equals);
            fromTimePicker.setVisibility(View.VISIBLE);
            toTimePicker.setVisibility(View.GONE);
        });

        not_equals.setOnClickListener(view -> {
            setupAccent(not_equals, equals);
            fromTimePicker.setVisibility(View.GONE);
            toTimePicker.setVisibility(View.VISIBLE);
        });

    }

    /**
     * TimePicker.getHour exists from API 23; older releases use the deprecated getCurrentHour.
     */
    private int getHour(TimePicker timePicker) {
        return Build.VERSION.SDK_INT >= 23 ? timePicker.getHour() : timePicker.getCurrentHour();
    }

    private int getMinute(TimePicker timePicker) {
        return Build.VERSION.SDK_INT >= 23 ? timePicker.getMinute() : timePicker.getCurrentMinute();
    }

    /**
     * Stores a condition. With no rules yet, a first rule is created for this house and script and
     * gets the condition. Otherwise a rule without an id sends it to the first rule, and a rule
     * with an id keeps it. Every list is then rebound.
     */
    private void addCondition(Condition condition, RuleCondition ruleCondition) {
        if (mScript.triggeringRules.isEmpty()) {
            // On a new script, this turns the on-screen placeholder into rule 0: the placeholder
            // list sits at index 0 of recyclerViewTriggeringList, so setupRules binds it to the
            // new rule.
            RuleCondition mainRuleCondition = RuleCondition.newBuilder().setHouseId(mScript.houseId).setScriptId(mScript.id).build();
            mainRuleCondition.conditions.add(condition);
            mScript.triggeringRules.add(mainRuleCondition);
        } else {
            if (TextUtils.isEmpty(ruleCondition.id)) {
                mScript.triggeringRules.get(0).conditions.add(condition);
            } else {
                ruleCondition.conditions.add(condition);
            }
        }
        setupRules(mScript.triggeringRules);
    }

    private Condition getConditionByPosition(RuleCondition ruleCondition, int position) {
        // This reads from the same rule that addCondition would pick: the first rule when
        // ruleCondition has no id. It falls back to an empty condition when the script or its
        // lists are null.
        if (!TextUtils.isEmpty(ruleCondition.id)) {
            return ruleCondition.conditions.get(position);
        }
        if (mScript != null && mScript.triggeringRules != null && mScript.triggeringRules.get(0).conditions != null) {
            return mScript.triggeringRules.get(0).conditions.get(position);
        }
        return Condition.newBuilder().build();
    }

    /**
     * Replaces the condition at position, using the same rule routing as addCondition, then
     * rebinds every list.
     */
    private void editCondition(Condition condition, RuleCondition ruleCondition, int position) {
        if (TextUtils.isEmpty(ruleCondition.id)) {
            mScript.triggeringRules.get(0).conditions.set(position, condition);
        } else {
            ruleCondition.conditions.set(position, condition);
        }
        setupRules(mScript.triggeringRules);
    }

    /**
     * Deletes the condition at position from the routed rule and rebinds every list.
     */
    private void removeCondition(RuleCondition ruleCondition, int position) {
        Log.i(TAG, "removeCondition " + position + " " + mScript.triggeringRules.size() + " " + ruleCondition.conditions.size());
        if (TextUtils.isEmpty(ruleCondition.id)) {
            mScript.triggeringRules.get(0).conditions.remove(position);
        } else {
            ruleCondition.conditions.remove(position);
        }
        setupRules(mScript.triggeringRules);
    }

    private String getHouseModeComparation(TextView equals) {
        return "active".equals(equals.getTag()) ? "EQ" : "NE";
    }

    /**
     * Marks the first view as chosen (primary background, white text, tag "active") and the second
     * as not chosen (transparent, secondary text, empty tag). Later code reads the tag, not the
     * colours.
     */
    private void setupAccent(TextView equals, TextView not_equals) {
        equals.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        equals.setTextColor(ContextCompat.getColor(this, R.color.md_white_1000));
        equals.setTag("active");

        not_equals.setBackgroundColor(Color.TRANSPARENT);
        not_equals.setTextColor(ContextCompat.getColor(this, R.color.colorTextSecondary));
        not_equals.setTag("");
    }

    /**
     * Builds an action for the house and appends it. The varargs depend on type: notification
     * (message, camera id, camera flag), video (camera id), house mode (key, value), delay
     * (seconds), device property (value map, device, property id). Any other type gets a bare
     * action.
     */
    private void addScriptAction(EScriptType type, Object... objects) {
        ScriptAction.Builder builder = ScriptAction.newBuilder()
                .setHouseId(mScript.houseId);

        ScriptAction action;
        if (type == EScriptType.SEND_NOTIFICATION) {
            action = builder.setNotificationWithCameraAction((String) objects[0], getString(R.string.notification), (String) objects[1], (boolean)objects[2]).build();
        }   else if (type == EScriptType.RECORD_VIDEO) {
            action = builder.setCameraAction((String) objects[0]).build();
        } else if (type == EScriptType.SET_HOUSE_VARIABLE) {
            action = builder.setHouseModeAction((String) objects[0], (String) objects[1]).build();
        } else if (type == EScriptType.DELAY) {
            action = builder.setDelayAction((String) objects[0]).build();
        } else if (type == EScriptType.SET_DEVICE_PROPERTY) {
            action = builder.setDeviceAction((LinkedHashMap) objects[0], (Device) objects[1], (String) objects[2]).build();
        } else
            action = builder.build();

        mScript.actions.add(action);

        // If no rule list exists on screen, an empty one is added so that conditions can still be
        // entered.
        if (recyclerViewTriggeringList.isEmpty())
            addRecyclerViewTriggeringRule(RuleCondition.newBuilder().build());

        mScriptsActionsAdapter.setItems(mScript.actions);
    }

    /**
     * Edits an action in place. Exactly four arguments select the indexed path, with the position
     * last: notification (message, camera id, flag, position), delay (old, new, "", position) or
     * house mode (old, key, value, position). Other counts take the device-property path, matched
     * by property id, or the video path (camera id, position).
     */
    private void editScriptAction(EScriptType type, Object... objects) {

        if (objects.length == 4) {
            ScriptAction scriptAction = mScript.actions.get((Integer) objects[3]);

            // Both the requested type and the stored action's type must match, so a position that
            // points at another kind of action is left unchanged.
            if (type == EScriptType.SEND_NOTIFICATION && scriptAction.type == EScriptType.SEND_NOTIFICATION) {
                Log.i(TAG, "editScriptAction getNotificationMessage " + scriptAction.getNotificationMessage());
                // The camera data is updated only when the third argument is a Boolean; the
                // message is set in both cases.
                if (objects[2] instanceof Boolean) {
                    Log.d(TAG, "Bool value: " + objects[2]);
                    scriptAction.setCameraData((Boolean)objects[2], (String) objects[1]);
                } else {
                    Log.d(TAG, "Unknown value: " + objects[2]);
                }
                scriptAction.setNotificationMessage((String) objects[0]);
            } else if (type == EScriptType.DELAY && scriptAction.type == EScriptType.DELAY) {
                Log.i(TAG, "editScriptAction getDelaySecs " + scriptAction.getDelaySecs());
                // The delay is replaced only if the action still holds the old value passed in.
                if (scriptAction.getDelaySecs().equals(objects[0]))
                    scriptAction.setDelaySecs((String) objects[1]);
            } else if (type == EScriptType.SET_HOUSE_VARIABLE && scriptAction.type == EScriptType.SET_HOUSE_VARIABLE) {
                Log.i(TAG, "editScriptAction getHouseMode " + scriptAction.getHouseMode());
                if (scriptAction.getHouseMode().equals(objects[0]))
                    scriptAction.setHouseMode((String) objects[1], (String) objects[2]);
            }
        } else {
            // Every device action whose property id equals objects[2] receives the new value map,
            // so two actions on the same property both change.
            for (ScriptAction scriptAction : mScript.actions) {
                if (type == EScriptType.SET_DEVICE_PROPERTY && scriptAction.type == EScriptType.SET_DEVICE_PROPERTY) {
                    if (scriptAction.getKindPropertyId().equals(objects[2])) {
                        Log.i(TAG, "setDeviceValue " + objects[0]);
                        scriptAction.setDeviceValue((LinkedHashMap) objects[0], (String) objects[2]);
                    }
                }
            }
            // For video, the position is the second argument.
            if (type == EScriptType.RECORD_VIDEO) {
                ScriptAction scriptAction = mScript.actions.get((Integer) objects[1]);
                if (scriptAction.type == EScriptType.RECORD_VIDEO) {
                    scriptAction.setCameraId((String) objects[0]);
                }
            }
        }

        mScriptsActionsAdapter.setItems(mScript.actions);
    }

    /**
     * Removes the action at position and rebinds the list; every Remove button on an action dialog
     * ends here.
     */
    private void removeScriptActionAt(int position) {
        Timber.tag(TAG).i("removeScriptActionAt %s", position);
        mScript.actions.remove(position);
        mScriptsActionsAdapter.setItems(mScript.actions);
    }

    /**
     * Shows the condition types for ruleCondition. The index order must match the add calls:
     * device, mode, day, time, then motion camera. New conditions pass a null condition or isEdit
     * false with position 0, and the dialogs only use the position when editing.
     */
    private void callAddConditionDialog(RuleCondition ruleCondition) {
        MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
            @Override
            public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                Timber.tag(TAG).i("onMaterialListItemSelected %s", index);
                switch (index) {
                    case 0:
                        callDevicesDialog(mDevicesEntryPoint.getSensors(), ruleCondition);
                        break;
                    case 1:
                        callHouseModeConditionDialog(null, 0, ruleCondition);
                        break;
                    case 2:
                        callDayConditionDialog(null, 0, ruleCondition);
                        break;
                    case 3:
                        callTimeConditionDialog(null, 0, ruleCondition);
                        break;
                    case 4:
                        callConditionCameraDialog(false, 0, ruleCondition);
                        break;
                }

                dialog.dismiss();
            }
        });

        adapter.add(new MaterialSimpleListItem.Builder(this)
                .content(R.string.device)
                .iconPaddingDp(7)
                .icon(R.drawable.ic_device_unknown)
                .backgroundColor(ContextCompat.getColor(this, R.color.primary))
                .build());

        adapter.add(new MaterialSimpleListItem.Builder(this)
                .content(R.string.mode)
                .icon(R.drawable.ic_home)
                .iconPaddingDp(9)
                .backgroundColor(ContextCompat.getColor(this, R.color.primary))
                .build());

        adapter.add(new MaterialSimpleListItem.Builder(this)
                .content(R.string.launch_day)
                .icon(R.drawable.ic_today_white_24dp)
                .iconPaddingDp(7)
                .backgroundColor(ContextCompat.getColor(this, R.color.primary))
                .build());

        adapter.add(new MaterialSimpleListItem.Builder(this)
                .content(R.string.launch_time)
                .icon(R.drawable.ic_timer_white_24dp)
                .iconPaddingDp(7)
                .backgroundColor(ContextCompat.getColor(this, R.color.primary))
                .build());

        // The camera entry uses motion cameras and is added last only when at least one exists, so
        // index 4 requires one.
        List<Camera> cameraList = camerasEntryPoint.getMotionCameras();
        if (cameraList != null && !cameraList.isEmpty()) {
            adapter.add(new MaterialSimpleListItem.Builder(this)
                    .content("Камера")
                    .icon(R.drawable.ic_script_notification)
                    .iconPaddingDp(9)
                    .backgroundColor(ContextCompat.getColor(this, R.color.primary))
                    .build());
        }

        new MaterialDialog.Builder(this)
                .adapter(adapter, null)
                .canceledOnTouchOutside(true)
                .show();
    }

    /**
     * Lists sensors for a device condition. Relays open the on/off dialog; other devices open the
     * list of choices for their kinds.
     */
    private void callDevicesDialog(final List<Device> devices, RuleCondition ruleCondition) {
        if (devices.isEmpty()) {
            Toast.makeText(this, R.string.no_devices, Toast.LENGTH_LONG).show();
            return;
        }

        MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter((dialog, index, item) -> {
            Timber.tag(TAG).i("callDevicesDialog isRelay %s", devices.get(index).isRelay());
            if (devices.get(index).isRelay()) {
                callConditionRelayDialog(devices.get(index), false, 0, ruleCondition);
            } else {
                callEditConditionDeviceDialog(devices.get(index), false, 0, ruleCondition);
            }
            dialog.dismiss();
        });

        for (Device device : devices) {
            int dialogImage = device.getRegularIcon();
            // Motion/open-close and dimmer devices get fixed icons in this list instead of their
            // regular icon.
            if (device.deviceBehavior instanceof DeviceMotionOpenClose) {
                dialogImage = R.drawable.motion_openclose;
            } else if (device.deviceBehavior instanceof DeviceDimmer) {
                dialogImage = R.drawable.ic_dimmer;
            }
            adapter.add(new MaterialSimpleListItem.Builder(this)
                    .content(device.title)
                    .icon(dialogImage)
                    .build());
        }

        new MaterialDialog.Builder(this)
                .title(R.string.devices)
                .canceledOnTouchOutside(false)
                .neutralText(R.string.cancel)
                .adapter(adapter, null)
                .canceledOnTouchOutside(false)
                .alwaysCallSingleChoiceCallback()
                .show();
    }

    /**
     * True if any rule has a device-property condition whose "nodeId" equals that of the device at
     * position in deviceList.
     */
    private boolean isDeviceCondotionExists(List<Device> deviceList, int position) {
        for (RuleCondition r : mScript.triggeringRules) {
            for (Condition condition : r.conditions) {
                if (condition.sourceType.equals(ESourceType.DEVICE_PROPERTY)
                        && condition.getDeviceProperty().get("nodeId").equals(deviceList.get(position).nodeId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True if the routed rule already has a condition on propertyId. The first rule is used when
     * ruleCondition has no id, and with no rules at all nothing can match.
     */
    private boolean isDeviceKindInCondotionExists(String propertyId, RuleCondition ruleCondition) {
        if (TextUtils.isEmpty(ruleCondition.id)) {
            if (mScript.triggeringRules.size() > 0) {
                for (Condition condition : mScript.triggeringRules.get(0).conditions) {
                    Timber.tag(TAG).e("1" + "propertyId: " + propertyId +
                            ", condition kind " + condition.getDevicePropertyId());
                    if (propertyId.equals(condition.getDevicePropertyId())) {
                        return true;
                    }
                }
            }
        } else {
            for (Condition condition : ruleCondition.conditions) {
                Timber.tag(TAG).e("2" + "propertyId: " + propertyId +
                        ", condition kind " + condition.getDevicePropertyId());
                if (propertyId.equals(condition.getDevicePropertyId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The same duplicate test for camera ids, within the routed rule.
     */
    private boolean isCameraInConditionExists(String id, RuleCondition ruleCondition) {
        if (TextUtils.isEmpty(ruleCondition.id)) {
            if (mScript.triggeringRules.size() > 0) {
                for (Condition condition : mScript.triggeringRules.get(0).conditions) {
                    if (id.equals(condition.getCameraId())) {
                        return true;
                    }
                }
            }
        } else {
            for (Condition condition : ruleCondition.conditions) {
                if (id.equals(condition.getCameraId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True if a RECORD_VIDEO action already uses camera id; actions without a camera id are
     * skipped.
     */
    private boolean isCameraActionExists(String id) {
        for (ScriptAction action : mScript.actions) {
            if (!TextUtils.isEmpty(action.getCameraID()))
                if (action.getCameraID().equals(id) && action.type == EScriptType.RECORD_VIDEO)
                    return true;
        }
        return false;
    }

    /**
     * Edits or creates a device action for an ON_OFF device whose on/off channels and level
     * properties are offered together.
     */
    private void callEditActionSocketDialog(Device device, boolean isEdit, int position) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(CreateScriptActivity.this)
                .title(device.title)
                .canceledOnTouchOutside(false)
                .customView(R.layout.layout_socket_dialog, true);

        List<String> listKinds = new ArrayList<>();
        List<String> listNames = new ArrayList<>();
        List<DeviceProperty> devicePropertyList = new ArrayList<>();

        // ON_OFF properties come first and level properties after them, and spinner positions
        // index listKinds and devicePropertyList in this same order.
        devicePropertyList.addAll(device.getOnOffProperties());
        devicePropertyList.addAll(device.getLevelProperties());

        int numberOfChannel = 1;
        boolean loadLevel = true;
        // The channel number counts through all properties. Two ON_OFF channels and one level give
        // chanel 1, chanel 2, and the level text followed by the lower-cased chanel text and 3. A
        // single ON_OFF property uses the switcher and plain level texts. loadLevel turns false
        // once any level property is seen.
        for (DeviceProperty deviceProperty : devicePropertyList) {
            listKinds.add(deviceProperty.id);
            if (deviceProperty.kind.equals("SWITCH_MULTI_LEVEL")) {
                if (device.getOnOffProperties().size() > 1) {
                    listNames.add(getString(R.string.level) + getString(R.string.chanel).toLowerCase() + " " + numberOfChannel);
                } else {
                    listNames.add(getString(R.string.level));
                }
                loadLevel = false;
            } else if (deviceProperty.kind.equals("ON_OFF")) {
                if (device.getOnOffProperties().size() > 1) {
                    listNames.add(getString(R.string.chanel) + " " + numberOfChannel);
                } else {
                    listNames.add(getString(R.string.switcher));
                }
            }
            numberOfChannel++;
        }

        List<Boolean> valuesList = new ArrayList<>();

        if (isEdit) {
            builder.onNeutral((dialog, which) -> removeScriptActionAt(position))
                    .neutralText(R.string.remove);

            for (ScriptAction scriptAction : mScript.actions) {
                if (scriptAction.type == EScriptType.SET_DEVICE_PROPERTY && device.nodeId.equals(scriptAction.getNodeId())) {
                    Timber.tag(TAG).i("scriptAction.getDeviceValue() %s", scriptAction.getDeviceValue());
                    try {
                        valuesList.add(Boolean.parseBoolean(scriptAction.getDeviceValue()));
                    } catch (Exception ignored) {}
                }
            }
        } else {
            builder.neutralText(R.string.cancel);
        }

        builder.positiveText(R.string.ok);

        //callback
        builder.onPositive((dialog, which) -> {
            Switch switchSocket = dialog.getCustomView().findViewById(R.id.switch_socket_value);
            Timber.tag(TAG).i("switchSocket: " + switchSocket.isChecked());
            SeekBar seekBar = dialog.getCustomView().findViewById(R.id.seekbarValue);
            int seekBarValue = seekBar.getProgress();
            Timber.tag(TAG).i("seekBarValue " + seekBarValue);

            String propertyId;
            // The property comes from the spinner when there are several, is the only one when
            // there is one, and is "" when the device has none.
            if (listKinds.size() > 1) {
                Spinner spinner = dialog.getCustomView().findViewById(R.id.spinner_kinds);
                int spinnerItemPosition = spinner.getSelectedItemPosition();
                propertyId = listKinds.get(spinnerItemPosition);
                Timber.tag(TAG).i("propertyId selected: " + propertyId + " getKindByPropertyId: " + device.getKindByPropertyId(propertyId));
            } else if (listKinds.size() == 1) {
                propertyId = listKinds.get(0);
            } else {
                propertyId = "";
            }
            LinkedHashMap<String, String> deviceValue = new LinkedHashMap<>();
            // A level property stores the seek bar progress as text, for example "75". An ON_OFF
            // property stores "true" or "false". The map stays empty for any other kind.
            if (device.getKindByPropertyId(propertyId).equals("SWITCH_MULTI_LEVEL")) {
                deviceValue.put("value", String.valueOf(seekBarValue));
            } else if (device.getKindByPropertyId(propertyId).equals("ON_OFF")) {
                deviceValue.put("value", String.valueOf(switchSocket.isChecked()));
            }

            Log.i(TAG, "callEditActionSocketDialog  device " + device
                    + " kindValue " + deviceValue + ", propertyId: " + propertyId + " position: " + position);
            // A new action is appended. With one property, an edit calls editScriptAction with
            // three arguments, updating every device action with that property id. With several,
            // the action at position is changed directly, so its channel can change.
            if (!isEdit) {
                addScriptAction(EScriptType.SET_DEVICE_PROPERTY, deviceValue, device, propertyId);
            } else {
                // If its Socket with one chanel
                if (listKinds.size() == 1) {
                    editScriptAction(EScriptType.SET_DEVICE_PROPERTY, deviceValue, device, propertyId);
                    // If its Socket with many chanels
                } else {
                    ScriptAction scriptAction = mScript.actions.get(position);
                    scriptAction.setDeviceValue(deviceValue, propertyId);
                    mScriptsActionsAdapter.setItems(mScript.actions);
                }
            }
        });

        final MaterialDialog socketDialog = builder.show();
        Spinner spinnerKind = socketDialog.getCustomView().findViewById(R.id.spinner_kinds);

        Switch switchSocket = socketDialog.getCustomView().findViewById(R.id.switch_socket_value);

        final TextView socketTitle = socketDialog.getCustomView().findViewById(R.id.socketTitle);
        final TextView seekbarTitle = socketDialog.getCustomView().findViewById(R.id.seekbarTitle);
        SeekBar seekBarValue = socketDialog.getCustomView().findViewById(R.id.seekbarValue);
        seekBarValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows the progress as a percentage, so 40 becomes "40%".
                seekbarTitle.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Devices without a level property hide the percentage title.
        if (loadLevel) {
            seekbarTitle.setVisibility(View.GONE);
        }

        // If its Socket with many chanels
        if (listKinds.size() > 1) {

            // For several properties, the spinner shows the relay property titles instead of the
            // names built above, while listKinds still supplies the ids by position.
            listNames.clear();
            List<DeviceProperty> relayProperties = device.getRelayProperties(this);
            for (DeviceProperty deviceProperty : relayProperties) {
                listNames.add(deviceProperty.title);
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, listNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerKind.setVisibility(View.VISIBLE);
            spinnerKind.setAdapter(adapter);

            switchSocket.setOnCheckedChangeListener((buttonView, isChecked) -> setSocketTitle(socketTitle, isChecked));

            // Getting saved values from devices
            if (isEdit) {
                // When editing, the stored value restores the switch and the spinner row whose id
                // matches the action's property. That row's kind decides whether the level or the
                // socket block is shown.
                boolean on_off = Boolean.parseBoolean(mScript.actions.get(position).getDeviceValue());
                setSocketTitle(socketTitle, on_off);
                switchSocket.setChecked(on_off);

                for (int i = 0; i < listKinds.size(); i++) {
                    if (listKinds.get(i).equals(mScript.actions.get(position).getKindPropertyId())) {
                        // Passing false to setSelection selects the row without an animated jump.
                        spinnerKind.setSelection(i, false);
                        if (device.getKindByPropertyId(listKinds.get(i)).equals("SWITCH_MULTI_LEVEL")) {
                            socketDialog.getCustomView().findViewById(R.id.layout_level).setVisibility(View.VISIBLE);
                            seekbarTitle.setVisibility(View.VISIBLE);
                        } else {
                            socketDialog.getCustomView().findViewById(R.id.layout_socket).setVisibility(View.VISIBLE);
                            seekbarTitle.setVisibility(View.GONE);
                        }
                    }
                }
            }
            // Set default values
            else {
                // A new action starts switched on, at the first property.
                setSocketTitle(socketTitle, true);
                switchSocket.setChecked(true);
                spinnerKind.setSelection(0, false);

                if (device.getKindByPropertyId(listKinds.get(0)).equals("SWITCH_MULTI_LEVEL")) {
                    socketDialog.getCustomView().findViewById(R.id.layout_level).setVisibility(View.VISIBLE);
                    seekbarTitle.setVisibility(View.VISIBLE);
                } else {
                    socketDialog.getCustomView().findViewById(R.id.layout_socket).setVisibility(View.VISIBLE);
                    seekbarTitle.setVisibility(View.GONE);
                }
            }

            // Changing the row switches between the level block and the socket block, based on the
            // kind in devicePropertyList at that position.
            spinnerKind.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Log.i(TAG, "onItemSelected!! " + devicePropertyList.get(position).kind);
                    if (devicePropertyList.get(position).kind.equals("SWITCH_MULTI_LEVEL")) {
                        socketDialog.getCustomView().findViewById(R.id.layout_level).setVisibility(View.VISIBLE);
                        socketDialog.getCustomView().findViewById(R.id.seekbarValue).setVisibility(View.VISIBLE);
                        socketDialog.getCustomView().findViewById(R.id.layout_socket).setVisibility(View.GONE);
                        seekbarTitle.setVisibility(View.VISIBLE);
                    } else if (devicePropertyList.get(position).kind.equals("ON_OFF")) {
                        socketDialog.getCustomView().findViewById(R.id.layout_socket).setVisibility(View.VISIBLE);
                        socketDialog.getCustomView().findViewById(R.id.layout_level).setVisibility(View.GONE);
                        socketDialog.getCustomView().findViewById(R.id.seekbarValue).setVisibility(View.GONE);
                        seekbarTitle.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // If its Socket with one channel
        } else if (device.getKindByPropertyId(listKinds.get(0)).equals("ON_OFF")) {
            // A single ON_OFF property: the socket block and its on/off label are shown.
            socketDialog.getCustomView().findViewById(R.id.layout_socket).setVisibility(View.VISIBLE);
            socketTitle.setVisibility(View.VISIBLE);
            Switch sw = socketDialog.getCustomView().findViewById(R.id.switch_socket_value);

            sw.setOnCheckedChangeListener((buttonView, isChecked) -> setSocketTitle(socketTitle, isChecked));
            // When editing, the switch takes the value of any action with the same property id,
            // with the last one in list order winning. A missing or unparsable value leaves it
            // off.
            if (isEdit) {
                boolean onOffValue = false;
                try {
                    String property = listKinds.get(0);
                    for (ScriptAction action : mScript.actions) {
                        if (property.equals(action.getKindPropertyId()))
                            onOffValue = Boolean.parseBoolean(action.getDeviceValue());
                    }

                } catch (RuntimeException e) {
                    Log.e(getClass().getSimpleName(), "Cannot parse on_off value: " + e.getCause());
                }
                setSocketTitle(socketTitle, onOffValue);
                sw.setChecked(onOffValue);
            } else {
                setSocketTitle(socketTitle, true);
                sw.setChecked(true);
            }
        } else if (device.getKindByPropertyId(listKinds.get(0)).equals("SWITCH_MULTI_LEVEL")) {
            // A single level property shows only the level block.
            socketDialog.getCustomView().findViewById(R.id.layout_socket).setVisibility(View.GONE);
            socketDialog.getCustomView().findViewById(R.id.layout_level).setVisibility(View.VISIBLE);
            seekBarValue.setVisibility(View.VISIBLE);
        }

        // The level defaults to 50%. When editing, the stored value is parsed; "true" and "false"
        // values fail parsing and keep 50.
        int selectedLevel = 50;

        if (isEdit) {
            Log.i(TAG, "dev value " + mScript.actions.get(position).getDeviceValue());
            try {
                selectedLevel = Integer.parseInt(mScript.actions.get(position).getDeviceValue());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        seekbarTitle.setText(selectedLevel + "%");
        seekBarValue.setProgress(selectedLevel);
    }

    private void setSocketTitle(TextView socketTitle, boolean checked) {
        if (checked) {
            socketTitle.setText(R.string.on);
        } else {
            socketTitle.setText(R.string.off);
        }
    }

    /**
     * Edits or creates a device action for an RGB lamp, with a spinner that switches between
     * brightness level and colour.
     */
    private void callEditActionLampDialog(final Device device, boolean isEdit, int position) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(CreateScriptActivity.this)
                .title(device.title)
                .canceledOnTouchOutside(false)
                .customView(R.layout.layout_socket_dialog, true);

        // kindsList always holds two entries. The percentage title therefore drops the level
        // prefix, and the edit branch below always writes into the action at position.
        final List<String> kindsList = new ArrayList<>(Arrays.asList(getString(R.string.level), getString(R.string.color)));

        if (isEdit) {
            builder.onNeutral((dialog, which) -> removeScriptActionAt(position))
                    .neutralText(R.string.remove);
        } else {
            builder.neutralText(R.string.cancel);
        }

        builder.positiveText(R.string.ok);

        //callback
        builder.onPositive((dialog, which) -> {
            SeekBar seekBar = dialog.getCustomView().findViewById(R.id.seekbarValue);
            int colorValue = seekBar.getProgress();
            Timber.tag(TAG).i("seekBarValue %s", colorValue);

            ColorSeekBar colorSeekBar = dialog.getCustomView().findViewById(R.id.seekbarRgb);

            LinkedHashMap devValue = new LinkedHashMap<>();

            String propertyId = "";

            // Whichever bar is visible decides what is saved. The level bar gives ("value",
            // progress) for the SWITCH_MULTI_LEVEL property; the colour bar gives ("value", {r, g,
            // b}) for the RGB_LAMP property. Pure red is saved as r "255", g "0", b "0".
            if (seekBar.getVisibility() == View.VISIBLE) {
                devValue.put("value", String.valueOf(colorValue));
                propertyId = device.getKindPropertyIdByKind("SWITCH_MULTI_LEVEL");
            } else if (colorSeekBar.getVisibility() == View.VISIBLE) {
                int color = colorSeekBar.getColor();
                Timber.tag(TAG).i("COLORS " + Color.red(color) + " " + Color.green(color) + " " + Color.blue(color));
                LinkedHashMap<String, String> rgbMap = new LinkedHashMap<>();
                rgbMap.put("r", String.valueOf(Color.red(color)));
                rgbMap.put("g", String.valueOf(Color.green(color)));
                rgbMap.put("b", String.valueOf(Color.blue(color)));
                devValue.put("value", rgbMap);
                propertyId = device.getKindPropertyIdByKind("RGB_LAMP");
            }

            // If the device has no property of the chosen kind, its default property id is used.
            if (propertyId.isEmpty()) propertyId = device.getKindPropertyId();

            if (!isEdit) {
                addScriptAction(EScriptType.SET_DEVICE_PROPERTY, devValue, device, propertyId);
            } else {
                // If its Lamp with one chanel
                if (kindsList.size() == 1) {
                    editScriptAction(EScriptType.SET_DEVICE_PROPERTY, devValue, device, propertyId);
                    // If its Lamp with many chanels
                } else {
                    mScript.actions.get(position).setDeviceValue(devValue, propertyId);
                    mScriptsActionsAdapter.setItems(mScript.actions);
                }
            }
        });

        final MaterialDialog lampDialog = builder.show();

        lampDialog.getCustomView().findViewById(R.id.layout_level).setVisibility(View.VISIBLE);

        final TextView seekbarTitle = lampDialog.getCustomView().findViewById(R.id.seekbarTitle);
        SeekBar seekBar = lampDialog.getCustomView().findViewById(R.id.seekbarValue);
        ColorSeekBar colorSeekBar = lampDialog.getCustomView().findViewById(R.id.seekbarRgb);

        Spinner spinnerKind = lampDialog.getCustomView().findViewById(R.id.spinner_kinds);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, kindsList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerKind.setVisibility(View.VISIBLE);
        spinnerKind.setAdapter(adapter);


        spinnerKind.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int index, long id) {
                // Level row: shows the level bar and hides the colour bar. The title shows the
                // stored level when editing and the value is all digits, and 50% otherwise.
                if (kindsList.get(index).equals(getString(R.string.level))) {
                    lampDialog.getCustomView().findViewById(R.id.layout_level).setVisibility(View.VISIBLE);
                    lampDialog.getCustomView().findViewById(R.id.seekbarValue).setVisibility(View.VISIBLE);
                    lampDialog.getCustomView().findViewById(R.id.seekbarRgb).setVisibility(View.GONE);
                    int value = 50;
                    if (isEdit) {
                        if (TextUtils.isDigitsOnly(mScript.actions.get(position).getDeviceValue())) {
                            try {
                                value = Integer.parseInt(mScript.actions.get(position).getDeviceValue());
                            } catch (NumberFormatException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            setSeekbarTitle(seekbarTitle, value, kindsList.size());
                        }
                    }
                    setSeekbarTitle(seekbarTitle, value, kindsList.size());
                    seekbarTitle.setBackgroundColor(Color.TRANSPARENT);
                } else if (kindsList.get(index).equals(getString(R.string.color))) {
                    // Colour row: shows the colour bar at colorRgb and paints the title with that
                    // colour instead of text.
                    lampDialog.getCustomView().findViewById(R.id.layout_level).setVisibility(View.VISIBLE);
                    lampDialog.getCustomView().findViewById(R.id.seekbarValue).setVisibility(View.GONE);
                    lampDialog.getCustomView().findViewById(R.id.seekbarRgb).setVisibility(View.VISIBLE);
                    // colorRgb holds the loaded colour of an edited action, or red for a new one,
                    // until the bar is moved.
                    colorSeekBar.setColor(colorRgb);
                    seekbarTitle.setText("");
                    seekbarTitle.setBackgroundColor(colorRgb);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Each colour change is kept in colorRgb, so switching rows back to colour keeps the
        // picked colour.
        colorSeekBar.setOnColorChangeListener((colorBarPosition, alphaBarPosition, color) -> {
            colorRgb = color;
            seekbarTitle.setText("");
            seekbarTitle.setBackgroundColor(colorRgb);
        });

        int selectedLevel = 50;

        // When editing, a digits-only value is a level and selects row 0. Anything else is read as
        // a colour through getColorValue and selects row 1.
        if (isEdit) {
            Timber.tag(TAG).i("dev value %s", mScript.actions.get(position).getDeviceValue());
            try {
                if (TextUtils.isDigitsOnly(mScript.actions.get(position).getDeviceValue())) {
                    selectedLevel = Integer.parseInt(mScript.actions.get(position).getDeviceValue());
                    setSeekbarTitle(seekbarTitle, selectedLevel, kindsList.size());
                    seekBar.setVisibility(View.VISIBLE);
                    spinnerKind.setSelection(0, false);
                } else {
                    colorRgb = mScript.actions.get(position).getColorValue();
                    colorSeekBar.setColor(colorRgb);
                    seekbarTitle.setText("");
                    seekbarTitle.setBackgroundColor(colorRgb);
                    colorSeekBar.setVisibility(View.VISIBLE);
                    spinnerKind.setSelection(1, false);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            // A new lamp action starts on the level bar, with the colour preset to red.
            lampDialog.getCustomView().findViewById(R.id.seekbarValue).setVisibility(View.VISIBLE);
            colorRgb = Color.rgb(255, 0, 0);
            colorSeekBar.setColor(colorRgb);
            seekbarTitle.setText("");
            seekbarTitle.setBackgroundColor(colorRgb);
        }

        // Progress is set before the listener is attached, so this first value does not pass
        // through it.
        seekBar.setProgress(selectedLevel);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setSeekbarTitle(seekbarTitle, progress, kindsList.size());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Builds the level title. With more than one kind, it is only the percentage, such as "50%";
     * with one kind, the level text comes before the percentage.
     */
    private void setSeekbarTitle(TextView seekbarTitle, int progress, int size) {
        String title = "";
        if (size > 1) {
            title = progress + "%";
        } else {
            title = getString(R.string.level) + progress + "%";
        }
        seekbarTitle.setText(title);
    }

    /**
     * Edits or creates a camera-motion condition. ruleCondition must already be the rule that
     * holds the condition, because the edit reads ruleCondition.conditions at position directly.
     */
    private void callConditionCameraDialog(boolean isEdit, int position, RuleCondition ruleCondition) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(CreateScriptActivity.this)
                .title("Камера")
                .canceledOnTouchOutside(false)
                .customView(R.layout.layout_camera_motion_dialog, false)
                .positiveText(R.string.ok);

        if (isEdit) {
            builder.onNeutral((dialog, which) -> removeCondition(ruleCondition, position))
                    .neutralText(R.string.remove);
        } else {
            builder.onNeutral((dialog, which) -> dialog.dismiss())
                    .neutralText(R.string.cancel);
        }
        final MaterialDialog motionDialog = builder.show();

        final View motionView = motionDialog.getCustomView();

        List<Camera> cameraList = camerasEntryPoint.getMotionCameras();

        Spinner spinner = motionView.findViewById(R.id.camerasSpinner);
        CamerasSpinnerAdapter spinnerAdapter = new CamerasSpinnerAdapter(this, cameraList);
        spinner.setAdapter(spinnerAdapter);

        // The spinner starts on the camera whose id matches the stored condition, or on the first
        // camera if none matches.
        if (isEdit) {
            String cameraId = ruleCondition.conditions.get(position).getCameraId();
            int selectedPosition = 0;
            for (int i = 0; i < cameraList.size(); i++) {
                Camera camera = cameraList.get(i);
                if (camera.getId().equals(cameraId)) {
                    selectedPosition = i;
                }
            }
            spinner.setSelection(selectedPosition);
        }

        final View motionLayout = motionView.findViewById(R.id.camera_motion);
        AppCompatImageView motionIcon = motionLayout.findViewById(R.id.device_kind_image);
        final TextView motionText = motionLayout.findViewById(R.id.device_kind_title);
        motionIcon.setImageResource(R.drawable.motion_warning);
        motionText.setText(R.string.warning_motion);

        final View noMotionLayout = motionView.findViewById(R.id.camera_no_motion);
        AppCompatImageView noMotionIcon = noMotionLayout.findViewById(R.id.device_kind_image);
        final TextView noMotionText = noMotionLayout.findViewById(R.id.device_kind_title);
        noMotionIcon.setImageResource(R.drawable.motion_regular);
        noMotionText.setText(R.string.regular_motion);

        // The two tiles act as a toggle, and the motion tile's "active" tag means motion is the
        // chosen state.
        motionLayout.setOnClickListener(view -> {
            motionLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
            noMotionLayout.setBackgroundColor(Color.TRANSPARENT);
            setupAccent(motionText, noMotionText);
        });

        noMotionLayout.setOnClickListener(view -> {
            motionLayout.setBackgroundColor(Color.TRANSPARENT);
            noMotionLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
            setupAccent(noMotionText, motionText);
        });

        // A stored "true" selects motion and "false" selects no motion; a new condition starts on
        // motion. performClick runs the listeners set above, so the tags get set.
        if (isEdit) {
            String value = ruleCondition.conditions.get(position).getDeviceKindValue();
            if ("true".equals(value)) {
                motionLayout.performClick();
            } else if ("false".equals(value)) {
                noMotionLayout.performClick();
            }
        } else {
            motionLayout.performClick();
        }

        // When adding, a motion camera whose id is already in the rule is refused. Editing
        // replaces the condition without that check.
        builder.onPositive((dialog, which) -> {
            boolean isOn = "active".equals(motionText.getTag());

            Camera cameraView = (Camera) spinner.getSelectedItem();
            Condition condition = Condition.newBuilder().getCameraCondition(cameraView.getId(), isOn).build();

            if (isEdit) {
                editCondition(condition, ruleCondition, position);
            } else {
                if (!isCameraInConditionExists(cameraView.getId(), ruleCondition)) {
                    addCondition(condition, ruleCondition);
                } else {
                    Toast.makeText(CreateScriptActivity.this, R.string.device_already_in_use, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Edits or creates an on/off condition for one relay property, reusing the camera-motion
     * layout: its spinner lists the relay properties, and its two tiles stand for on and off.
     */
    private void callConditionRelayDialog(final Device device, boolean isEdit, int position, RuleCondition ruleCondition) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(CreateScriptActivity.this)
                .title(device.title)
                .canceledOnTouchOutside(false)
                .customView(R.layout.layout_camera_motion_dialog, false)
                .positiveText(R.string.ok);

        if (isEdit) {
            builder.onNeutral((dialog, which) -> removeCondition(ruleCondition, position))
                    .neutralText(R.string.remove);
        } else {
            builder.onNeutral((dialog, which) -> dialog.dismiss())
                    .neutralText(R.string.cancel);
        }
        final MaterialDialog motionDialog = builder.show();

        final View motionView = motionDialog.getCustomView();

        Spinner spinner = motionView.findViewById(R.id.camerasSpinner);
        List<DeviceProperty> devicePropertyList = device.getRelayProperties(this);

        spinner.setVisibility(View.VISIBLE);
        DevicePropertyAdapter spinnerAdapter = new DevicePropertyAdapter(this, devicePropertyList);
        spinner.setAdapter(spinnerAdapter);

        if (isEdit) {
            // getConditionByPosition resolves the rule the same way addCondition does, so this
            // also works when the rule has no id.
            String propertyId = getConditionByPosition(ruleCondition, position).getDevicePropertyId();
            int selectedPosition = 0;
            for (int i = 0; i < devicePropertyList.size(); i++) {
                DeviceProperty property = devicePropertyList.get(i);
                if (property.id.equals(propertyId)) {
                    selectedPosition = i;
                }
            }
            spinner.setSelection(selectedPosition);
        }

        final View motionLayout = motionView.findViewById(R.id.camera_motion);
        AppCompatImageView motionIcon = motionLayout.findViewById(R.id.device_kind_image);
        final TextView motionText = motionLayout.findViewById(R.id.device_kind_title);
        motionIcon.setImageResource(R.drawable.ic_relay);
        motionText.setText(R.string.regular_on_off);

        final View noMotionLayout = motionView.findViewById(R.id.camera_no_motion);
        AppCompatImageView noMotionIcon = noMotionLayout.findViewById(R.id.device_kind_image);
        final TextView noMotionText = noMotionLayout.findViewById(R.id.device_kind_title);
        noMotionIcon.setImageResource(R.drawable.ic_relay_disabled);
        noMotionText.setText(R.string.warning_on_off);

        // Each tile gets a CreateScriptActivityClickListener with the tile pair and their texts in
        // chosen-first order.
        motionLayout.setOnClickListener(new CreateScriptActivityClickListener(this, motionLayout, noMotionLayout, motionText, noMotionText));
        noMotionLayout.setOnClickListener(new CreateScriptActivityClickListener(this, noMotionLayout, motionLayout, noMotionText, motionText));

        if (isEdit) {
            String devicePropertyValue = getConditionByPosition(ruleCondition, position).getDeviceKindValue();
            if ("true".equals(devicePropertyValue)) {
                motionLayout.performClick();
            } else if ("false".equals(devicePropertyValue)) {
                noMotionLayout.performClick();
            }
        } else {
            motionLayout.performClick();
        }

        builder.onPositive((dialog, which) -> {
            boolean isOn = "active".equals(motionText.getTag());
            DeviceProperty devicePropertyView = (DeviceProperty) spinner.getSelectedItem();
            // The condition saves "true" or "false" from the tile choice, with comparison EQ on
            // the chosen property id. When adding, a property already used in the rule is refused.
            Condition condition = Condition.newBuilder().getDeviceCondition(device, String.valueOf(isOn), devicePropertyView.id, "EQ").build();

            if (isEdit) {
                editCondition(condition, ruleCondition, position);
            } else {
                if (!isDeviceKindInCondotionExists(devicePropertyView.id, ruleCondition)) {
                    addCondition(condition, ruleCondition);
                } else {
                    Toast.makeText(CreateScriptActivity.this, R.string.device_already_in_use, Toast.LENGTH_LONG).show();
                }
            }

            Timber.tag(TAG).d("isOn " + isOn + " " + devicePropertyView.title);
        });
    }

    /**
     * Builds the list of condition choices for a sensor and turns the tapped row into a condition.
     * Rows are added in a fixed order, and for two-state devices the row index itself decides the
     * value, so the order of the adds matters.
     */
    private void callEditConditionDeviceDialog(final Device device, boolean isEdit, int position, RuleCondition ruleCondition) {

        final List<DeviceKindsAdapter.DeviceKind> deviceKindList = new ArrayList<>();

        Timber.tag(TAG).i("callEditConditionDeviceDialog deviceBehavior: %s", device.getKind());

        // Motion/open-close devices get four rows: open-close warning and regular, then motion
        // warning and regular, so rows 0 and 2 are the warning states.
        if (device.deviceBehavior instanceof DeviceMotionOpenClose) {
            deviceKindList.add(new DeviceKindsAdapter.DeviceKind("OPEN_CLOSE", "", getString(R.string.warning_open_close), R.drawable.open_close_warning, device.getKindPropertyIdByKind("OPEN_CLOSE")));
            deviceKindList.add(new DeviceKindsAdapter.DeviceKind("OPEN_CLOSE", "", getString(R.string.regular_open_close), R.drawable.open_close_regular, device.getKindPropertyIdByKind("OPEN_CLOSE")));
            deviceKindList.add(new DeviceKindsAdapter.DeviceKind("MOTION", "", getString(R.string.warning_motion), R.drawable.motion_warning, device.getKindPropertyIdByKind("MOTION")));
            deviceKindList.add(new DeviceKindsAdapter.DeviceKind("MOTION", "", getString(R.string.regular_motion), R.drawable.motion_regular, device.getKindPropertyIdByKind("MOTION")));
        } else if (device.deviceBehavior instanceof DeviceCO2) {
            deviceKindList.add(new DeviceKindsAdapter.DeviceKind("CO2_ALARM", "true", getString(R.string.co2_big_contain), R.drawable.ic_co2_on, device.getKindPropertyId()));
            deviceKindList.add(new DeviceKindsAdapter.DeviceKind("CO2_ALARM", "false", getString(R.string.co2_normal), R.drawable.ic_co2_on, device.getKindPropertyId()));
        } else if (!(device.deviceBehavior instanceof DeviceEnergyMeter) && !(device.deviceBehavior instanceof DeviceDimmer) && !(device.deviceBehavior instanceof DeviceThermometer) && !(device.deviceBehavior instanceof DeviceThermostat)) {
            // Devices other than energy meters, dimmers, thermometers and thermostats get a
            // warning row and a regular row for their main property. The four excluded types get
            // only the per-property rows below.
            deviceKindList.add(new DeviceKindsAdapter.DeviceKind(device.getKind(), "", getString(device.getWarningTitle()), device.getWarningIcon(), device.getKindPropertyId()));
            deviceKindList.add(new DeviceKindsAdapter.DeviceKind(device.getKind(), "", getString(device.getRegularTitle()), device.getRegularIcon(), device.getKindPropertyId()));
        }

        // Measured properties add rows. TEMPERATURE is added once even when several properties
        // have that kind, while every other kind adds one row per property. TAMPER adds a true row
        // and a false row.
        for (DeviceProperty deviceProperty : device.properties()) {
            if ("TEMPERATURE".equals(deviceProperty.kind)) {
                boolean isAdded = false;
                for (DeviceKindsAdapter.DeviceKind kind : deviceKindList) {
                    if (kind.kind.equals("TEMPERATURE")) {
                        isAdded = true;
                    }
                }
                if (!isAdded) {
                    deviceKindList.add(new DeviceKindsAdapter.DeviceKind("TEMPERATURE", "", getString(R.string.temperature_value), R.drawable.ic_temperature, deviceProperty.id));
                }
            }
            if ("CO2".equals(deviceProperty.kind)) {
                deviceKindList.add(new DeviceKindsAdapter.DeviceKind("CO2", "", getString(R.string.co2_contain), R.drawable.ic_co2_on, deviceProperty.id));
            }
            if ("VOC".equals(deviceProperty.kind)) {
                deviceKindList.add(new DeviceKindsAdapter.DeviceKind("VOC", "", getString(R.string.voc_contain), R.drawable.ic_smoke_on, deviceProperty.id));
            }
            if ("VOC_LEVEL".equals(deviceProperty.kind)) {
                deviceKindList.add(new DeviceKindsAdapter.DeviceKind("VOC_LEVEL", "", getString(R.string.voc_level), R.drawable.ic_smoke_on, deviceProperty.id));
            }
            if ("LUMINOSITY".equals(deviceProperty.kind)) {
                deviceKindList.add(new DeviceKindsAdapter.DeviceKind("LUMINOSITY", "", getString(R.string.luminosity_value), R.drawable.ic_luminosity, deviceProperty.id));
            }
            if ("HUMIDITY".equals(deviceProperty.kind)) {
                deviceKindList.add(new DeviceKindsAdapter.DeviceKind("HUMIDITY", "", getString(R.string.humidity_value), R.drawable.ic_leak_off, deviceProperty.id));
            }
            if ("POWER".equals(deviceProperty.kind)) {
                deviceKindList.add(new DeviceKindsAdapter.DeviceKind("POWER", "", getString(R.string.power_value), R.drawable.ic_power, deviceProperty.id));
            }
            if ("VOLTAGE".equals(deviceProperty.kind)) {
                deviceKindList.add(new DeviceKindsAdapter.DeviceKind("VOLTAGE", "", getString(R.string.voltage_value), R.drawable.ic_amperage, deviceProperty.id));
            }
            if ("AMPERAGE".equals(deviceProperty.kind)) {
                deviceKindList.add(new DeviceKindsAdapter.DeviceKind("AMPERAGE", "", getString(R.string.amperage_value), R.drawable.ic_amperage, deviceProperty.id));
            }
            if ("CONSUME_ENERGY".equals(deviceProperty.kind)) {
                deviceKindList.add(new DeviceKindsAdapter.DeviceKind("CONSUME_ENERGY", "", getString(R.string.consume_value), R.drawable.ic_power, deviceProperty.id));
            }
            if ("BATTERY".equals(deviceProperty.kind)) {
                deviceKindList.add(new DeviceKindsAdapter.DeviceKind("BATTERY", "", getString(R.string.battery_value), R.drawable.ic_battery, deviceProperty.id));
            }
            if ("TAMPER".equals(deviceProperty.kind)) {
                deviceKindList.add(new DeviceKindsAdapter.DeviceKind("TAMPER", "true", getString(R.string.tamper_on), R.drawable.ic_tamper_on, deviceProperty.id));
                deviceKindList.add(new DeviceKindsAdapter.DeviceKind("TAMPER", "false", getString(R.string.tamper_off), R.drawable.ic_tamper_on, deviceProperty.id));
            }
        }

        DeviceKindsAdapter adapter = new DeviceKindsAdapter(deviceKindList, (position1, dialog) -> {
            Timber.tag(TAG).i("Clicked " + position1
                    + " " + deviceKindList.get(position1).propertyId
                    + ", ruleCondition " + ruleCondition.id
                    + " " + ruleCondition.conditions.size()
                    + ", isEdit " + isEdit);

            // Accessory kinds ask for a number and a comparison in another dialog, and VOC_LEVEL
            // kinds open the level picker. Every other row becomes an EQ condition at once.
            if (Device.isAccessoryKind(deviceKindList.get(position1).kind)) {
                dialog.dismiss();
                callAccessoryKindDialog(device, deviceKindList.get(position1), isEdit, position, ruleCondition);
            } else if (Device.isVocLevelDevice(deviceKindList.get(position1).kind)) {
                dialog.dismiss();
                callVocLevelConditionDialog(isEdit, position, ruleCondition, device, deviceKindList.get(position1).propertyId);
            } else {
                // Row 0 gives "true" and any other row "false". For motion/open-close devices,
                // rows 0 and 2 give "true", and TAMPER rows carry their own value. For example,
                // row 3 of a motion/open-close device saves "false" on its motion property.
                String value = position1 == 0 ? "true" : "false";

                if (device.deviceBehavior instanceof DeviceMotionOpenClose) {
                    value = (position1 == 0 || position1 == 2) ? "true" : "false";
                }

                if (deviceKindList.get(position1).kind.equals("TAMPER")) {
                    value = deviceKindList.get(position1).value;
                }

                Timber.tag(TAG).i("conditions " + ruleCondition.conditions.size()
                        + ", ruleCondition.id " + ruleCondition.id
                        + ", propertyId " + deviceKindList.get(position1).propertyId);

                Condition condition = Condition.newBuilder().getDeviceCondition(device, value, deviceKindList.get(position1).propertyId, "EQ").build();

                if (isEdit) {
                    editCondition(condition, ruleCondition, position);
                } else {
                    // Adding is refused when the rule already has a condition on the same property
                    // id.
                    if (!isDeviceKindInCondotionExists(deviceKindList.get(position1).propertyId, ruleCondition)) {
                        addCondition(condition, ruleCondition);
                    } else {
                        Toast.makeText(CreateScriptActivity.this, R.string.device_already_in_use, Toast.LENGTH_LONG).show();
                    }
                }

                dialog.dismiss();
            }
        });

        MaterialDialog.Builder builder = new MaterialDialog.Builder(CreateScriptActivity.this)
                .title(device.title)
                .canceledOnTouchOutside(false)
                .adapter(adapter, null)
                .alwaysCallSingleChoiceCallback();

        if (isEdit) {
            builder.onNeutral((dialog, which) -> removeCondition(ruleCondition, position))
                    .neutralText(R.string.remove);
        } else {
            builder.onNeutral((dialog, which) -> dialog.dismiss())
                    .neutralText(R.string.cancel);
        }
        builder.show();
    }

    /**
     * Asks for a threshold on a measured property and saves it as an LT or GT device condition.
     */
    private void callAccessoryKindDialog(Device device, DeviceKindsAdapter.DeviceKind kindsView, boolean isEdit, int position, RuleCondition ruleCondition) {
        Timber.tag(TAG).i("callAccessoryKindDialog <" + kindsView.value + "> deviceKind " + kindsView.kind);
        MaterialDialog dialog = new MaterialDialog.Builder(CreateScriptActivity.this)
                .title(kindsView.kindTitle)
                .canceledOnTouchOutside(false)
                .customView(R.layout.layout_kind_value_dialog, false)
                .neutralText(R.string.cancel)
                .positiveText(R.string.ok)
                .onPositive((dialog1, which) -> {
                    RadioButton radioButton = dialog1.getCustomView().findViewById(R.id.lessThan);
                    final EditText editText = dialog1.getCustomView().findViewById(R.id.kindValueEdit);
                    Timber.tag(TAG).i("mScript.houseId " + mScript.houseId + " " + editText.getText().toString());

                    // The typed text becomes the condition value and is also stored on the kind
                    // entry passed in.
                    kindsView.value = editText.getText().toString();

                    // A checked lessThan button gives "LT", anything else "GT". Typing 25 with
                    // lessThan checked gives value "25" and comparison LT.
                    String comparason = radioButton.isChecked() ? "LT" : "GT";

                    Condition condition = Condition.newBuilder().getDeviceCondition(device, kindsView.value, kindsView.propertyId, comparason).build();

                    if (isEdit) {
                        editCondition(condition, ruleCondition, position);
                    } else {
                        addCondition(condition, ruleCondition);
                    }
                    dialog1.dismiss();
                }).build();

        final EditText editText = dialog.getCustomView().findViewById(R.id.kindValueEdit);
        // Keyboard and focus are requested once the dialog is showing.
        dialog.setOnShowListener(dialogInterface -> {
            showKeyboard();
            editText.requestFocus();
        });
        dialog.show();

        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // OK is enabled only while the field has text. It starts disabled below, so an
                // empty threshold cannot be saved.
                if (TextUtils.isEmpty(s)) {
                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                } else {
                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                }
            }
        });

        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput with SHOW_FORCED opens the keyboard when it is hidden.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Rebinds list i to rule i for every rule. It needs at least as many on-screen lists as rules,
     * and it casts each adapter to ScriptsConditionsAdapter.
     */
    private void setupRules(List<RuleCondition> ruleConditions) {
        for (int i = 0; i < ruleConditions.size(); i++) {
            ((ScriptsConditionsAdapter) recyclerViewTriggeringList.get(i).getAdapter()).setItems(ruleConditions.get(i).conditions);
        }
    }

    /**
     * Deletes the script on the server behind a non-cancelable progress dialog.
     */
    private void removeScript() {
        Log.i(TAG, "removeScript");
        mProgressDialog = new MaterialDialog.Builder(CreateScriptActivity.this)
                .content(R.string.remove_script)
                .progress(true, 0)
                .cancelable(false)
                .show();
        // The request runs on a new thread and results come back on the main thread, so the dialog
        // and toasts are only touched there.
        mClientScripts.deleteScript(mScript.houseId, mScript.id)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Response<Void>>() {

                    @Override
                    public void onComplete() {
                        Log.i(TAG, "removeScript onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "removeScript: " + e.getMessage());
                        e.printStackTrace();
                        mProgressDialog.dismiss();
                        Toast.makeText(CreateScriptActivity.this, R.string.cannot_remove_script, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onNext(Response<Void> aVoid) {
                        Log.i(TAG, "removeScript: " + aVoid);
                        // Success returns the script with RESULT_DELETE and closes the activity;
                        // failure keeps the editor open and shows a toast.
                        setResult(RESULT_DELETE, getScriptIntent());
                        mProgressDialog.dismiss();
                        finish();
                    }
                });
    }

    private Intent getScriptIntent() {
        Intent intent = new Intent();
        intent.putExtra("script", mScript);
        return intent;
    }

    /**
     * Sends each rule in order: rules without an id are created under the script, and rules with
     * an id are edited. With no rules, the edit finishes at once.
     */
    private void callEditConditions(List<RuleCondition> ruleConditions) {
        Timber.tag(TAG).i("callEditConditions %s", ruleConditions.size());
        if (ruleConditions.size() == 0) {
            finishScriptEdit();
        } else {
            Observable.fromIterable(ruleConditions)
                    .doOnNext(singleRule -> {
                        // Each rule is sent with its conditions, with true as the first request
                        // argument.
                        ScriptRulesRequest scriptRulesRequest = new ScriptRulesRequest(true, singleRule.conditions);
                        // A null id means the rule has not been created on the server yet, so it
                        // goes to createCondition under mScript.id.
                        if (singleRule.id == null) {
                            // Each request is subscribed separately inside doOnNext. The rule
                            // requests therefore run concurrently, and their results arrive
                            // through their own observers rather than through this outer stream.
                            mClientScripts.createCondition(mScript.houseId, mScript.id, scriptRulesRequest)
                                    .subscribeOn(Schedulers.newThread())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new RuleCreatedObserver(CreateScriptActivity.this, singleRule));
                        } else {
                            mClientScripts.editCondition(mScript.houseId, singleRule.id, scriptRulesRequest)
                                    .subscribeOn(Schedulers.newThread())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new RuleEditedObserver(CreateScriptActivity.this));
                        }
                    })
                    .doOnError(e -> {
                        // Errors raised while iterating or building the requests reach this
                        // handler; failures of the requests themselves go to their own observers.
                        mProgressDialog.dismiss();
                        Toast.makeText(CreateScriptActivity.this, R.string.cannot_create_script, Toast.LENGTH_LONG).show();
                        Timber.tag(TAG).e(e.getCause());
                    })
                    .subscribeOn(Schedulers.io())
                    .subscribe();
        }
    }

    /**
     * Dismisses the progress dialog shown by callEditActions, returns the script with RESULT_EDIT
     * and closes the activity. It assumes mProgressDialog has been set.
     */
    final void finishScriptEdit() {
        mProgressDialog.dismiss();
        setResult(RESULT_EDIT, getScriptIntent());
        finish();
    }

    /**
     * Saves the script's title, actions and enabled flag, then its rules. An empty id creates the
     * script and takes the new id from the response; otherwise the existing script is updated.
     */
    private void callEditActions(Script script) {
        Timber.tag(TAG).i("callEditActions: " + script.id + " " + script.houseId);
        final ScriptActionRequest scriptActionRequest = new ScriptActionRequest(script.title, script.actions, script.enabled);
        Observable<?> listener;
        String message;

        if (script.id.isEmpty()) {
            listener = mClientScripts.createScript(script.houseId, scriptActionRequest);
            message = getString(R.string.create_script);
            ((Observable<JsonObject>) listener).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DisposableObserver<JsonObject>() {

                        @Override
                        public void onComplete() {
                            Timber.tag(TAG).i("callEditActions onCompleted");
                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.tag(TAG).e("callEditActions: %s", e.getMessage());
                            mProgressDialog.dismiss();
                            Toast.makeText(CreateScriptActivity.this, R.string.cannot_create_script, Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }

                        @Override
                        public void onNext(JsonObject jsonObject) {
                            Timber.tag(TAG).i("callEditActions: %s", jsonObject);
                            if (jsonObject != null) {
                                // The created script's id is read from the "id" field and stored
                                // before the rules are sent, because createCondition is called
                                // with mScript.id.
                                JsonPrimitive jsonPrimitive = jsonObject.getAsJsonPrimitive("id");
                                mScript.id = jsonPrimitive.getAsString();
                            }
                            Timber.tag(TAG).i("GET Script ID <" + mScript.id + ">");
                            callEditConditions(mScript.triggeringRules);
                        }
                    });
        } else {
            listener = mClientScripts.editScript(script.houseId, script.id, scriptActionRequest);
            message = getString(R.string.edit_script);
            ((Observable<Response<Void>>) listener).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DisposableObserver<Response<Void>>() {

                        @Override
                        public void onComplete() {
                            Timber.tag(TAG).i("callEditActions onCompleted");
                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.tag(TAG).e("callEditActions: %s", e.getMessage());
                            mProgressDialog.dismiss();
                            Toast.makeText(CreateScriptActivity.this, R.string.cannot_create_script, Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }

                        @Override
                        public void onNext(Response<Void> aVoid) {
                            // A non-2xx reply is handled like a network error: the dialog closes,
                            // a toast is shown, and the rules are not sent.
                            if (!aVoid.isSuccessful()) {
                                onError(new Exception("HTTP " + aVoid.code()));
                                return;
                            }
                            Timber.tag(TAG).i("callEditActions: %s", aVoid);
                            callEditConditions(mScript.triggeringRules);
                        }
                    });
        }

        // The progress dialog is shown after subscribing. Both observers deliver on the main
        // thread, which is busy running this method, so their callbacks can only run after
        // mProgressDialog is set.
        mProgressDialog = new MaterialDialog.Builder(CreateScriptActivity.this)
                .content(message)
                .progress(true, 0)
                .cancelable(false)
                .show();
    }
}
