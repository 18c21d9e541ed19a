/*
 * Lets the user set up infrared learning for one device, either by entering a code model number
 * with thermostat settings or by teaching named commands one at a time. Properties are looked up
 * by kind in the device's channel JSON, and changes are sent through IRDeviceClient as property
 * writes. Incoming changes reach devicePropertyChanged, which writes the value into the channel
 * JSON, redraws the thermostat controls and opens or closes the learning dialog. Learning a
 * command takes two steps: the button sets the learning status to idle and the target code, then a
 * later learned status posts the pending newCommand. Favorite toggles collect in a set and are
 * sent only when apply is pressed on the second tab.
 */
package org.cyberix.android.app.smart_home.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.adapters.IIRCommandActionListener;
import org.cyberix.android.app.smart_home.adapters.IRLearnedCommandsAdapter;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.device.DeviceIRCommand;
import org.cyberix.android.iotapi.entity.device.DeviceProperty;
import org.cyberix.android.iotapi.entity.device.DevicePropertyValue;
import org.cyberix.android.iotapi.interfaces.IIRDeviceListener;
import org.cyberix.android.iotapi.net.IRDeviceClient;
import org.cyberix.android.iotapi.net.messages.DevicePropertyData;

public class IRLearningFragment extends Fragment
{
    /**
     * Read from the fragment arguments in onCreate; its channels are the JSON that every property
     * lookup here searches and that changeDeviceProperty edits in place.
     */
    private Device device;
    /**
     * Action bar title captured in onCreateView so onDestroyView can put it back; stays null when
     * there was no action bar.
     */
    private String previousFragmentTitle;

    /**
     * Holds every Rx subscription started here so onDestroyView can cancel them together.
     */
    private CompositeDisposable disposeBag;
    private IRDeviceClient irDeviceClient;

    /**
     * Backs the learned-command list; its contents drive the choice of code for a new command and
     * the duplicate check in addNewCommand.
     */
    private IRLearnedCommandsAdapter learnedCommandsAdapter;
    /**
     * Command waiting for the device to report the learned status; set when both learning requests
     * succeed and cleared once it has been added to the list.
     */
    private DeviceIRCommand newCommand;
    /**
     * Commands whose favorite flag the user has flipped but not yet saved; emptied whenever the
     * list reloads or the changes are sent.
     */
    private Set<DeviceIRCommand> irCommandsToUpdate;

    /**
     * Set point in degrees for the selected heating or cooling mode, kept in step with the seek
     * bar and sent on apply.
     */
    private int thermostatLevel;
    /**
     * Minimum and maximum of the selected set point property; stays null until heating or cooling
     * is picked on a device that has that property.
     */
    private Pair<Integer, Integer> thermostatLevelLimits;

    private LinearLayout contentLayout;
    private TabLayout learningModeTabLayout;

    private CardView automaticLearningCardView;
    private EditText modelCodeEditText;
    private LinearLayout thermostatLevelLayout;
    private TextView thermostatLevelTextView;
    private SeekBar thermostatLevelBar;
    private LinearLayout thermostatModeLayout;
    private RadioButton turnOnRadioButton;
    private RadioButton turnOffRadioButton;
    private RadioButton heatingRadioButton;
    private RadioButton coolingRadioButton;

    private CardView manualLearningCardView;
    private SwipeRefreshLayout learnedCommandsRefreshLayout;
    private RecyclerView learnedCommandsRecyclerView;
    private LinearLayout noLearnedCommandsLayout;
    private EditText commandNameEditText;
    private Button startCommandLearningButton;
    private ProgressBar progressBar;

    /**
     * Non-null exactly while the learning dialog is open, which lets show and hide be called
     * repeatedly without stacking dialogs.
     */
    private MaterialDialog learningStateDialog;

    /**
     * Stores the device as a serializable argument so the system can rebuild the fragment with the
     * same device after recreation.
     */
    public static IRLearningFragment newInstance (Device device)
    {
        IRLearningFragment fragment = new IRLearningFragment();
        Bundle args = new Bundle();

        args.putSerializable("device", device);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The pending-favorites set and the subscription bag are created here rather than with the
     * view, so they outlive a destroyed and recreated view.
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        irCommandsToUpdate = new HashSet<>();
        disposeBag = new CompositeDisposable();
        device = (Device) getArguments().getSerializable("device");
    }

    /**
     * Builds the screen hidden behind a progress bar; the tabs and content only appear once the
     * first command list load succeeds or fails.
     */
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_ir_learning, container, false);
        setHasOptionsMenu(true);

        // The title is swapped for the learning title here and restored in onDestroyView.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null)
        {
            previousFragmentTitle = actionBar.getTitle().toString();
            actionBar.setTitle(getString(R.string.learning));
        }

        contentLayout = rootView.findViewById(R.id.contentLayout);
        learningModeTabLayout = rootView.findViewById(R.id.learningModeTabLayout);

        automaticLearningCardView = rootView.findViewById(R.id.automaticLearningCardView);
        modelCodeEditText = rootView.findViewById(R.id.modelCodeEditText);
        thermostatLevelLayout = rootView.findViewById(R.id.thermostatLevelLayout);
        thermostatLevelTextView = rootView.findViewById(R.id.thermostatLevelTextView);
        thermostatLevelBar = rootView.findViewById(R.id.thermostatSetPointBar);
        thermostatModeLayout = rootView.findViewById(R.id.thermostatModeLayout);
        turnOnRadioButton = rootView.findViewById(R.id.turnOnRadioButton);
        turnOffRadioButton = rootView.findViewById(R.id.turnOffRadioButton);
        heatingRadioButton = rootView.findViewById(R.id.heatingRadioButton);
        coolingRadioButton = rootView.findViewById(R.id.coolingRadioButton);

        manualLearningCardView = rootView.findViewById(R.id.manualLearningCardView);
        learnedCommandsRefreshLayout = rootView.findViewById(R.id.commandListRefreshLayout);
        learnedCommandsRecyclerView = rootView.findViewById(R.id.learnedCommandsRecyclerView);
        noLearnedCommandsLayout = rootView.findViewById(R.id.noLearnedCommandsLayout);
        commandNameEditText = rootView.findViewById(R.id.commandNameEditText);
        startCommandLearningButton = rootView.findViewById(R.id.startCommandLearningButton);

        progressBar = rootView.findViewById(R.id.progressBar);

        // Hidden until prepareViewsWhenIRCommandsLoaded runs after the first list response.
        contentLayout.setVisibility(View.GONE);

        learningModeTabLayout.addOnTabSelectedListener(new LearningModeTabListenerImplementation());
        learningModeTabLayout.setVisibility(View.GONE);

        RadioButtonListenerImplementation thermostatModeListener = new RadioButtonListenerImplementation();
        turnOnRadioButton.setOnClickListener(thermostatModeListener);
        turnOffRadioButton.setOnClickListener(thermostatModeListener);
        heatingRadioButton.setOnClickListener(thermostatModeListener);
        coolingRadioButton.setOnClickListener(thermostatModeListener);

        thermostatLevelBar.setOnSeekBarChangeListener(new ThermostatLevelBarListenerImplementation());

        // Stays disabled until the name field holds a non-blank name.
        startCommandLearningButton.setEnabled(false);
        noLearnedCommandsLayout.setVisibility(View.GONE);

        // The lambda reads irDeviceClient only when the user swipes, which is after the client is
        // created further down.
        learnedCommandsRefreshLayout.setOnRefreshListener(() ->
                irDeviceClient.getIRLearnedCommands(device.controllerId, device.nodeId));

        commandNameEditText.addTextChangedListener(new CommandNameEditTextListenerImplementation());
        startCommandLearningButton.setOnClickListener(new CommandLearningButtonListenerImplementation());

        showLoadingIndicator();

        irDeviceClient = new IRDeviceClient();
        // The listener is attached before the first request because loaded lists, failures and
        // removals all arrive through it.
        irDeviceClient.addOnIRDeviceListener(new DeviceListenerImplementation());

        learnedCommandsAdapter = new IRLearnedCommandsAdapter(new CommandActionListenerImplementation());
        learnedCommandsRecyclerView.setAdapter(learnedCommandsAdapter);
        learnedCommandsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Runs before the list request so the code model and thermostat controls reflect the
        // device as passed in.
        applyDevicePropertiesToView();

        irDeviceClient.getIRLearnedCommands(device.controllerId, device.nodeId);

        return rootView;
    }

    /**
     * Clearing first drops items contributed by the activity or other fragments, so only this
     * screen's menu is shown.
     */
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
    {
        menu.clear();
        inflater.inflate(R.menu.menu_ir_learning, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Apply saves whichever tab is active: the first tab writes the code model and thermostat
     * settings, any other tab sends the pending favorite changes.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        if (item.getItemId() == R.id.action_apply)
        {
            if (learningModeTabLayout.getTabAt(0).isSelected())
            {
                saveCodeModelParameters();
            }
            else
            {
                saveLearnedCommands();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clearing the bag disposes pending subscriptions so their callbacks cannot reach views that
     * no longer exist, while the bag stays usable if the view is built again.
     */
    @Override
    public void onDestroyView ()
    {
        super.onDestroyView();

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null && previousFragmentTitle != null)
        {
            actionBar.setTitle(previousFragmentTitle);
        }

        disposeBag.clear();
    }

    /**
     * Handles one property change: ignores other nodes and unknown property ids, writes the new
     * value into the channel JSON, then updates controls and the learning dialog.
     */
    void devicePropertyChanged (DevicePropertyData eventData)
    {
        if (!device.nodeId.equals(eventData.nodeId))
        {
            return;
        }

        DeviceProperty changedProperty = null;
        for (DeviceProperty property : device.properties())
        {
            if (property.id.equals(eventData.propertyId))
            {
                changedProperty = property;
                break;
            }
        }

        if (changedProperty == null)
        {
            return;
        }

        // The event payload is a Gson map whose value entry holds the new value as a string; a
        // change without one skips straight to the rejected check.
        String newValue = (String) ((LinkedTreeMap) eventData.newValueObj).get("value");
        if (newValue != null)
        {
            changeDeviceProperty(changedProperty, newValue);

            // Only these kinds affect the code model card and thermostat controls, so other kinds
            // leave the view untouched.
            if (changedProperty.kind.equals("THERMOSTAT_MODE") ||
                    changedProperty.kind.equals("THERMOSTAT_SET_POINT") ||
                    changedProperty.kind.equals("CODE_MODEL"))
            {
                applyDevicePropertiesToView();
            }

            // An idle learning status means the device is waiting for a signal, so the dialog
            // opens; every other change that carries a value closes it.
            if (changedProperty.kind.equals("LEARNING_STATUS") &&
                    newValue.equals(IRLearningStatus.idle))
            {
                showLearningIndicator();
            }
            else
            {
                hideLearningIndicator();
            }

            // Learned: if this screen started the learning, the pending command is posted;
            // otherwise the whole list is reloaded from the device.
            if (changedProperty.kind.equals("LEARNING_STATUS") &&
                    newValue.equals(IRLearningStatus.learned))
            {
                if (newCommand == null)
                {
                    irDeviceClient.getIRLearnedCommands(device.controllerId, device.nodeId);
                }
                else
                {
                    addNewCommand(newCommand);
                }
            }
        }

        // Checked on the value alone, after the block above, so a rejected value always closes the
        // dialog and tells the user.
        if (newValue != null && newValue.equals(IRLearningStatus.rejected))
        {
            hideLearningIndicator();
            Toast.makeText(getActivity(), R.string.ir_command_learning_rejected, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the CODE_MODEL property: a value of 0 means manual learning, any other number means
     * automatic learning with that model. For example "0" becomes mode 1 and shows the card of the
     * current tab with thermostat controls hidden, while "17" becomes mode 0, selects the first
     * tab, fills the field with 17 and restores the thermostat mode.
     */
    private void applyDevicePropertiesToView ()
    {
        DeviceProperty deviceProperty = null;
        for (DeviceProperty property : device.properties())
        {
            if (property.kind.equals("CODE_MODEL"))
            {
                deviceProperty = property;
                break;
            }
        }

        if (deviceProperty == null)
        {
            return;
        }

        String codeModel = (String) deviceProperty.value;
        // A non-numeric code model value makes parseInt throw NumberFormatException.
        int learningMode = Integer.parseInt(codeModel);
        learningMode = learningMode == 0 ? 1 : 0;

        if (learningMode == 1)
        {
            if (learningModeTabLayout.getTabAt(0).isSelected())
            {
                automaticLearningCardView.setVisibility(View.VISIBLE);
                manualLearningCardView.setVisibility(View.GONE);
            }
            else
            {
                automaticLearningCardView.setVisibility(View.GONE);
                manualLearningCardView.setVisibility(View.VISIBLE);
            }

            thermostatModeLayout.setVisibility(View.GONE);
            thermostatLevelLayout.setVisibility(View.GONE);

            // In manual mode no model applies, so the field is emptied.
            modelCodeEditText.setText("");
        }
        else
        {
            // Selecting the first tab runs the tab listener when another tab was selected, which
            // shows the automatic card as well.
            learningModeTabLayout.getTabAt(0).select();

            automaticLearningCardView.setVisibility(View.VISIBLE);
            manualLearningCardView.setVisibility(View.GONE);
            thermostatModeLayout.setVisibility(View.VISIBLE);
            modelCodeEditText.setText(codeModel);

            DeviceProperty modeProperty;
            DeviceChannelPair channels = getChangeableDeviceChannels(device);
            String thermostatMode = (modeProperty = getPropertyByKind(channels.mainChannel, "THERMOSTAT_MODE")) == null ?
                    null : (String) modeProperty.value;
            // A device without a thermostat mode is treated as off.
            if (thermostatMode == null)
            {
                thermostatMode = "0";
            }

            // The mode is only restored when both a code model channel and a cooling channel
            // exist, since the radio listener needs both to load set points.
            if (channels.mainChannel != null && channels.coolingChannel != null)
            {
                // Each case clicks the matching radio button so its listener also loads the set
                // point and limits; a value outside these four leaves the buttons as they were.
                switch (thermostatMode)
                {
                    case "0":
                        turnOffRadioButton.callOnClick();
                        break;

                    case "1":
                        heatingRadioButton.callOnClick();
                        break;

                    case "2":
                        coolingRadioButton.callOnClick();
                        break;

                    case "5":
                        turnOnRadioButton.callOnClick();
                        break;
                }
            }
        }
    }

    /**
     * Saves the first tab; requires a non-blank model code, a code model channel, a cooling
     * channel and a CODE_MODEL property. Coming from manual mode (previous code 0) only the new
     * code model is sent and the learning dialog opens. Otherwise a changed code is sent, then the
     * checked thermostat mode and, for heating or cooling, the set point.
     */
    private void saveCodeModelParameters ()
    {
        String newModelCode = modelCodeEditText.getText().toString().trim();
        if (newModelCode == null || newModelCode.length() == 0)
        {
            return;
        }

        // The keyboard is hidden before anything is sent so the screen is not covered while the
        // device responds.
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        DevicePropertyValue requestBody = new DevicePropertyValue();
        requestBody.value = newModelCode;

        DeviceChannelPair channels = getChangeableDeviceChannels(device);
        DeviceProperty codeModelProperty = channels.mainChannel == null ? null : getPropertyByKind(channels.mainChannel, "CODE_MODEL");
        DeviceProperty thermostatModeProperty;
        DeviceProperty mainSetPointProperty;
        DeviceProperty coolingSetPointProperty;

        if (channels.mainChannel == null || channels.coolingChannel == null || codeModelProperty == null)
        {
            return;
        }

        thermostatModeProperty = getPropertyByKind(channels.mainChannel, "THERMOSTAT_MODE");
        mainSetPointProperty = getPropertyByKind(channels.mainChannel,"THERMOSTAT_SET_POINT");
        coolingSetPointProperty = getPropertyByKind(channels.coolingChannel, "THERMOSTAT_SET_POINT");

        // A previous or new code that is not a number makes parseInt throw NumberFormatException.
        int prevCodeModel = Integer.parseInt(String.valueOf(codeModelProperty.value));

        // Switching out of manual learning ends here, so no thermostat values are sent with the
        // first code model; for example previous 0 and new "42" sends only CODE_MODEL 42.
        if (prevCodeModel == 0)
        {
            showLearningIndicator();
            disposeBag.add(irDeviceClient
                    .changeDeviceProperty(device.controllerId, device.nodeId, codeModelProperty.id, requestBody)
                    .subscribe());

            return;
        }
        else if (prevCodeModel != Integer.parseInt(newModelCode))
        {
            disposeBag.add(irDeviceClient
                    .changeDeviceProperty(device.controllerId, device.nodeId, codeModelProperty.id, requestBody)
                    .subscribe());
        }

        // All three thermostat properties must exist before any mode or set point is written.
        if (thermostatModeProperty == null || mainSetPointProperty == null || coolingSetPointProperty == null)
        {
            return;
        }

        requestBody = new DevicePropertyValue();
        DevicePropertyValue setPointRequestBody = new DevicePropertyValue();

        // The radio listener leaves at most one of the four buttons checked, so at most one of
        // these blocks sends, and requestBody is shared between them.
        if (turnOnRadioButton.isChecked())
        {
            requestBody.value = IRThermostatMode.onOrContinue;
            disposeBag.add(irDeviceClient
                    .changeDeviceProperty(device.controllerId, device.nodeId, thermostatModeProperty.id, requestBody)
                    .subscribe());
        }

        if (turnOffRadioButton.isChecked())
        {
            requestBody.value = IRThermostatMode.off;
            disposeBag.add(irDeviceClient
                    .changeDeviceProperty(device.controllerId, device.nodeId, thermostatModeProperty.id, requestBody)
                    .subscribe());
        }

        // Heating writes its set point to the code model channel.
        if (heatingRadioButton.isChecked())
        {
            requestBody.value = IRThermostatMode.heating;
            setPointRequestBody.value = String.valueOf(thermostatLevel);

            disposeBag.add(irDeviceClient
                    .changeDeviceProperty(device.controllerId, device.nodeId, thermostatModeProperty.id, requestBody)
                    .subscribe());
            disposeBag.add(irDeviceClient
                    .changeDeviceProperty(device.controllerId, device.nodeId, mainSetPointProperty.id, setPointRequestBody)
                    .subscribe());
        }

        // Cooling writes its set point to the cooling channel instead.
        if (coolingRadioButton.isChecked())
        {
            requestBody.value = IRThermostatMode.cooling;
            setPointRequestBody.value = String.valueOf(thermostatLevel);

            disposeBag.add(irDeviceClient
                    .changeDeviceProperty(device.controllerId, device.nodeId, thermostatModeProperty.id, requestBody)
                    .subscribe());
            disposeBag.add(irDeviceClient
                    .changeDeviceProperty(device.controllerId, device.nodeId, coolingSetPointProperty.id, setPointRequestBody)
                    .subscribe());
        }

    }

    /**
     * A command is in the set only while its shown favorite state differs from the stored one, so
     * sending the negation of isFavorite applies the user's toggle. The set is emptied afterwards,
     * so pressing apply twice sends nothing the second time.
     */
    private void saveLearnedCommands ()
    {
        for (DeviceIRCommand command : irCommandsToUpdate)
        {
            JsonObject requestBody = new JsonObject();
            requestBody.addProperty("favorite", !command.isFavorite);
            requestBody.addProperty("code", String.valueOf(command.code));
            requestBody.addProperty("title", command.title);

            irDeviceClient.updateCommand(command.id, device.controllerId, device.nodeId, requestBody);
        }

        irCommandsToUpdate.clear();
    }

    /**
     * Reads min and max strings from the property's value limits, which Gson left as a map; for
     * example min "16" and max "30" give the pair (16, 30).
     */
    private Pair<Integer, Integer> getThermostatLimits (DeviceProperty property)
    {
        LinkedTreeMap valueLimits = (LinkedTreeMap) property.valueLimits;

        int minLimit = Integer.parseInt((String) valueLimits.get("min"));
        int maxLimit = Integer.parseInt((String) valueLimits.get("max"));

        return new Pair<>(minLimit, maxLimit);
    }

    private void showLoadingIndicator ()
    {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoadingIndicator ()
    {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Opens a dialog that cannot be dismissed by touching outside or pressing back, only by its
     * cancel button. A second call while one is open does nothing.
     */
    private void showLearningIndicator ()
    {
        if (learningStateDialog != null)
        {
            return;
        }

        learningStateDialog = new MaterialDialog.Builder(getContext())
                .cancelable(false)
                .progressIndeterminateStyle(false)
                .title(R.string.ir_command_learning)
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) ->
                {
                    dialog.dismiss();
                    learningStateDialog = null;
                }).show();
    }

    /**
     * Does nothing when no dialog is open, so it is safe to call on every property change.
     */
    private void hideLearningIndicator ()
    {
        if (learningStateDialog != null && learningStateDialog.isShowing())
        {
            learningStateDialog.dismiss();
            learningStateDialog = null;
        }
    }

    /**
     * Returns the first property in the channel's deviceProperties array whose kind matches,
     * deserialized into a new DeviceProperty, or null when none matches. Because Gson builds a new
     * object, changing the result does not change the channel JSON.
     */
    private DeviceProperty getPropertyByKind (JsonObject channel, String kind)
    {
        JsonArray properties = channel.getAsJsonArray("deviceProperties");

        for (JsonElement e : properties)
        {
            JsonObject property = e.getAsJsonObject();
            String pKind = property.get("kind").getAsString();

            if (pKind != null && pKind.equals(kind))
            {
                return (new Gson()).fromJson(property, new TypeToken<DeviceProperty>(){}.getType());
            }
        }

        return null;
    }

    /**
     * Writes the new value into the property with the same kind and id inside the channel JSON.
     * The break only leaves the inner loop, so every channel is searched.
     */
    private void changeDeviceProperty (DeviceProperty changedProperty, String newValue)
    {
        for (Map.Entry<String, JsonElement> entry : device.getChannels().entrySet())
        {
            JsonObject channel = entry.getValue().getAsJsonObject();
            JsonArray properties = channel.getAsJsonArray("deviceProperties");

            for (JsonElement e : properties)
            {
                JsonObject property = e.getAsJsonObject();

                String pId = property.get("id").getAsString();
                String pKind = property.get("kind").getAsString();

                if (pKind != null && pKind.equals(changedProperty.kind) && pId != null && pId.equals(changedProperty.id))
                {
                    property.addProperty("value", newValue);
                    break;
                }
            }
        }
    }

    /**
     * Picks the channel holding CODE_MODEL as the main channel and a channel with neither
     * CODE_MODEL nor BATTERY as the cooling channel. When several channels qualify the last one in
     * iteration order wins, and either field stays null when no channel qualifies.
     */
    private DeviceChannelPair getChangeableDeviceChannels (Device device)
    {
        DeviceChannelPair channels = new DeviceChannelPair();

        for (Map.Entry<String, JsonElement> entry : device.getChannels().entrySet())
        {
            JsonObject channel = entry.getValue().getAsJsonObject();

            DeviceProperty codeModelProperty = getPropertyByKind(channel, "CODE_MODEL");
            DeviceProperty batteryProperty = getPropertyByKind(channel, "BATTERY");

            if (codeModelProperty != null)
            {
                channels.mainChannel = channel;
            }

            if (codeModelProperty == null && batteryProperty == null)
            {
                channels.coolingChannel = channel;
            }
        }

        return channels;
    }

    /**
     * Posts the pending command to the device's learned list and adds the returned command to the
     * adapter on the main thread.
     */
    private void addNewCommand (DeviceIRCommand newCommand)
    {
        disposeBag.add(irDeviceClient.addCommand(device.controllerId, device.nodeId, newCommand.toJson())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<DeviceIRCommand>()
                {
                    @Override
                    public void onSuccess(DeviceIRCommand command)
                    {
                        // If a reload already brought in a command with the same id, it is not
                        // added twice; only the pending state and dialog are cleared.
                        for (DeviceIRCommand c : learnedCommandsAdapter.getCommands())
                        {
                            if (c.id.equals(command.id))
                            {
                                IRLearningFragment.this.newCommand = null;
                                hideLearningIndicator();

                                return;
                            }
                        }

                        learnedCommandsAdapter.addCommand(command);
                        // Emptying the field fires the text watcher, and the button is also
                        // disabled here so the next command needs a new name.
                        commandNameEditText.setText("");
                        startCommandLearningButton.setEnabled(false);

                        IRLearningFragment.this.newCommand = null;
                        hideLearningIndicator();

                        // The first learned command replaces the empty-list placeholder with the
                        // list.
                        if (learnedCommandsRefreshLayout.getVisibility() == View.GONE)
                        {
                            noLearnedCommandsLayout.setVisibility(View.GONE);
                            learnedCommandsRefreshLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        hideLearningIndicator();
                        Toast.makeText(getActivity(), R.string.ir_command_learning_failed, Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    /**
     * Values of the LEARNING_STATUS property as strings, compared against incoming property
     * values.
     */
    private final class IRLearningStatus
    {
        static final String idle = "0";
        static final String learned = "1";
        static final String waiting = "2";
        static final String learnedAll = "3";
        static final String rejected = "4";
    }

    /**
     * Values of the THERMOSTAT_MODE property; the same strings are matched when the saved mode is
     * turned back into a radio button.
     */
    private final class IRThermostatMode
    {
        static final String off = "0";
        static final String heating = "1";
        static final String cooling = "2";
        static final String onOrContinue = "5";
    }

    /**
     * Result of getChangeableDeviceChannels; both fields stay null when no channel matches.
     */
    private class DeviceChannelPair
    {
        public JsonObject mainChannel;
        public JsonObject coolingChannel;

        DeviceChannelPair ()
        {
            mainChannel = null;
            coolingChannel = null;
        }
    }

    /**
     * The first tab shows the automatic card directly. Another tab shows the manual card at once
     * when there is no code model or it is already 0; otherwise it resets the code model to 0 and
     * waits. The resulting change event reruns applyDevicePropertiesToView, which sees code 0 with
     * this tab selected and shows the manual card.
     */
    class LearningModeTabListenerImplementation implements TabLayout.OnTabSelectedListener
    {
        @Override
        public void onTabSelected (TabLayout.Tab tab)
        {
            if (tab.getPosition() == 0)
            {
                manualLearningCardView.setVisibility(View.GONE);
                automaticLearningCardView.setVisibility(View.VISIBLE);
            }
            else
            {
                DeviceChannelPair channels = getChangeableDeviceChannels(device);
                DeviceProperty modeProperty = channels.mainChannel == null ? null : getPropertyByKind(channels.mainChannel, "CODE_MODEL");
                if (modeProperty == null)
                {
                    manualLearningCardView.setVisibility(View.VISIBLE);
                    automaticLearningCardView.setVisibility(View.GONE);

                    return;
                }

                // A non-numeric code model makes parseInt throw NumberFormatException.
                int value = Integer.parseInt((String) modeProperty.value);
                if (value == 0)
                {
                    manualLearningCardView.setVisibility(View.VISIBLE);
                    automaticLearningCardView.setVisibility(View.GONE);
                }
                else
                {
                    showLearningIndicator();
                    // Resetting the code model switches the device to manual learning
                    DevicePropertyValue requestBody = new DevicePropertyValue();
                    requestBody.value = "0";

                    disposeBag.add(irDeviceClient
                            .changeDeviceProperty(device.controllerId, device.nodeId, modeProperty.id, requestBody)
                            .subscribe());
                }
            }
        }

        @Override
        public void onTabUnselected (TabLayout.Tab tab)
        {
        }

        @Override
        public void onTabReselected (TabLayout.Tab tab)
        {
        }
    }

    /**
     * Turns the zero-based bar position into a set point; with a minimum of 16, progress 8 gives
     * 24 and shows " 24°C". Moves before any limits are known are ignored.
     */
    class ThermostatLevelBarListenerImplementation implements SeekBar.OnSeekBarChangeListener
    {
        @Override
        public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
        {
            if (thermostatLevelLimits != null)
            {
                thermostatLevel = thermostatLevelLimits.first + progress;
                thermostatLevelTextView.setText(String.format(Locale.getDefault(), " %d°C", thermostatLevel));
            }
        }

        @Override
        public void onStartTrackingTouch (SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch (SeekBar seekBar)
        {
        }
    }

    /**
     * Receives results of the client's list, removal and loading calls and updates the list views.
     */
    class DeviceListenerImplementation implements IIRDeviceListener
    {
        @Override
        public void onIRCommandsLoaded (ArrayList<DeviceIRCommand> commands)
        {
            // A fresh list replaces the adapter's commands, so pending favorite toggles that refer
            // to the old list are discarded.
            learnedCommandsAdapter.setCommands(commands);
            prepareViewsWhenIRCommandsLoaded(commands.size());
            irCommandsToUpdate.clear();
        }

        @Override
        public void onIRCommandsLoadingFailed (Throwable error)
        {
            prepareViewsWhenIRCommandsLoaded(0);
            irCommandsToUpdate.clear();
        }

        @Override
        public void onIRCommandRemoved (String commandId)
        {
            learnedCommandsAdapter.removeCommand(commandId);
        }

        /**
         * Reveals the tabs and content hidden in onCreateView, stops the pull-to-refresh spinner
         * and shows either the list or the empty placeholder depending on the count.
         */
        private void prepareViewsWhenIRCommandsLoaded (int commandCount)
        {
            learningModeTabLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.VISIBLE);

            learnedCommandsRefreshLayout.setRefreshing(false);

            if (commandCount > 0)
            {
                noLearnedCommandsLayout.setVisibility(View.GONE);
                learnedCommandsRefreshLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                noLearnedCommandsLayout.setVisibility(View.VISIBLE);
                learnedCommandsRefreshLayout.setVisibility(View.GONE);
            }

            hideLoadingIndicator();
        }
    }

    /**
     * Handles per-row actions from the adapter: running is immediate, removal needs confirmation
     * and favorites are only recorded until apply.
     */
    class CommandActionListenerImplementation implements IIRCommandActionListener
    {
        @Override
        public void onCommandRun (String commandId )
        {
            irDeviceClient.runCommand(commandId, device.controllerId, device.nodeId);
        }

        @Override
        public void onCommandRemove (String commandId)
        {
            // The cancel button does nothing beyond closing the dialog; only agree sends the
            // removal request.
            new MaterialDialog.Builder(getContext())
                    .title(R.string.ir_command_removing)
                    .content(R.string.are_you_sure_you_want_to_remove_the_ir_command)
                    .negativeText(R.string.cancel)
                    .onNegative((dialog, which) -> {

                    })
                    .positiveText(R.string.agree)
                    .onPositive((dialog, which) ->
                    {
                        irDeviceClient.removeCommand(commandId, device.controllerId, device.nodeId);
                    })
                    .show();
        }

        /**
         * Toggling back to the stored state removes the command from the set, so a command flipped
         * twice is not sent.
         */
        @Override
        public void onToggleFavorite (DeviceIRCommand command, boolean favorite)
        {
            if (favorite == command.isFavorite)
            {
                irCommandsToUpdate.remove(command);
            }
            else
            {
                irCommandsToUpdate.add(command);
            }
        }
    }

    /**
     * Enables the learning button only for a name with non-whitespace characters, so "  " keeps it
     * disabled.
     */
    class CommandNameEditTextListenerImplementation implements TextWatcher
    {
        @Override
        public void beforeTextChanged (CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged (CharSequence s, int start, int before, int count)
        {
            startCommandLearningButton.setEnabled(String.valueOf(s).trim().length() > 0);
        }

        @Override
        public void afterTextChanged (Editable s)
        {

        }
    }

    /**
     * Starts learning a command: picks a free code, then sets the learning status to idle and the
     * remote learning property to that code in one go. The command itself is only posted later,
     * when the device reports the learned status.
     */
    class CommandLearningButtonListenerImplementation implements View.OnClickListener
    {
        @Override
        public void onClick (View v)
        {
            InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            showLearningIndicator();

            // Sorting a copy keeps the adapter's own list order unchanged.
            List<DeviceIRCommand> commands = new ArrayList<>(learnedCommandsAdapter.getCommands());
            Collections.sort(commands, (l, r) -> Integer.compare(l.code, r.code));

            // Picks the code for the new command. With no gap, the next code follows the highest:
            // codes 0,1,2 give 3. Otherwise the first gap wins: codes 0,1,3 give 2.
            int newCommandCode = commands.isEmpty() ? 0 : commands.get(commands.size() - 1).code + 1;

            // Use the first free code in a gap of the sorted codes, if there is one
            for (int i = 0; i < commands.size() - 1; i ++)
            {
                if (commands.get(i + 1).code - commands.get(i).code != 1)
                {
                    newCommandCode = commands.get(i).code + 1;
                    break;
                }
            }

            DevicePropertyValue idleState = new DevicePropertyValue();
            idleState.value = IRLearningStatus.idle;

            DevicePropertyValue newCommandCodeRequestBody = new DevicePropertyValue();
            newCommandCodeRequestBody.value = String.valueOf(newCommandCode);

            DeviceProperty statusProperty = null;
            DeviceProperty commandCodeProperty = null;

            // LEARNING_STATUS and REMOTE_LEARNING are both taken from the same channel; if several
            // channels have a learning status the last one wins.
            for (Map.Entry<String, JsonElement> entry : device.getChannels().entrySet())
            {
                JsonObject channel = entry.getValue().getAsJsonObject();

                DeviceProperty property;
                if ((property = getPropertyByKind(channel, "LEARNING_STATUS")) != null)
                {
                    statusProperty = property;
                    commandCodeProperty = getPropertyByKind(channel, "REMOTE_LEARNING");
                }
            }

            if (statusProperty == null || commandCodeProperty == null)
            {
                return;
            }

            // A final copy is needed because newCommandCode is reassigned above and the anonymous
            // observer can only capture effectively final locals.
            final int commandCode = newCommandCode;

            // Both writes run together; the observer completes only when both succeed and reports
            // an error if either fails.
            disposeBag.add(Completable.mergeArray(
                    irDeviceClient.changeDeviceProperty(device.controllerId, device.nodeId, statusProperty.id, idleState),
                    irDeviceClient.changeDeviceProperty(device.controllerId, device.nodeId, commandCodeProperty.id, newCommandCodeRequestBody))
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(new DisposableCompletableObserver()
            {
                @Override
                public void onComplete ()
                {
                    // The name is read when the writes finish, and the command is kept until
                    // devicePropertyChanged sees the learned status and posts it.
                    String commandTitle = String.valueOf(commandNameEditText.getText()).trim();
                    newCommand = new DeviceIRCommand(commandTitle, commandCode);
                }

                @Override
                public void onError (Throwable e)
                {
                    newCommand = null;
                    Toast.makeText(getActivity(), R.string.ir_command_learning_failed, Toast.LENGTH_SHORT).show();
                }
            }));
        }
    }

    /**
     * Makes the clicked button the only checked one of the four. On and off hide the set point;
     * heating and cooling load the set point and limits from the code model channel or the cooling
     * channel and show the bar.
     */
    class RadioButtonListenerImplementation implements View.OnClickListener
    {
        @Override
        public void onClick (View view)
        {
            for (RadioButton button : new RadioButton[]{ turnOnRadioButton, turnOffRadioButton, heatingRadioButton, coolingRadioButton })
            {
                button.setChecked(button == view);
            }

            if (turnOnRadioButton.isChecked() || turnOffRadioButton.isChecked())
            {
                thermostatLevelLayout.setVisibility(View.GONE);

                return;
            }

            DeviceChannelPair channels = getChangeableDeviceChannels(device);
            DeviceProperty mainSetPointProperty, acSetPointProperty;

            // Without both channels the set point cannot be read, so the layout is left as it is.
            if (channels.mainChannel == null || channels.coolingChannel == null)
            {
                return;
            }

            mainSetPointProperty = getPropertyByKind(channels.mainChannel, "THERMOSTAT_SET_POINT");
            acSetPointProperty = getPropertyByKind(channels.coolingChannel, "THERMOSTAT_SET_POINT");

            if (heatingRadioButton.isChecked() && mainSetPointProperty != null)
            {
                // A non-numeric set point value makes parseInt throw NumberFormatException.
                thermostatLevel = Integer.parseInt((String) mainSetPointProperty.value);
                thermostatLevelLimits = getThermostatLimits(mainSetPointProperty);
            }

            if (coolingRadioButton.isChecked() && acSetPointProperty != null)
            {
                thermostatLevel = Integer.parseInt((String) acSetPointProperty.value);
                thermostatLevelLimits = getThermostatLimits(acSetPointProperty);
            }

            if (thermostatLevelLimits != null)
            {
                // The bar is zero-based over the limit range. Limits 16..30 with a level of 24
                // give progress 8 and max 14. setMax calls the listener, which overwrites
                // thermostatLevel, so the progress is taken first.
                int progress = thermostatLevel - thermostatLevelLimits.first;
                thermostatLevelBar.setMax(thermostatLevelLimits.second - thermostatLevelLimits.first);
                thermostatLevelBar.setProgress(progress);
                thermostatLevelLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                thermostatLevelLayout.setVisibility(View.GONE);
            }
        }
    }
}
