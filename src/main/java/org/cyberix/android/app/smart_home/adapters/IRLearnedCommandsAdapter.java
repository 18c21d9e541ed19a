/*
 * Shows learned IR commands as rows with a title, a run button, a remove button and a favorite
 * switch, and passes each tap to the listener given at construction. setCommands replaces the
 * list, addCommand appends to it and removeCommand deletes from it, and each one sends the
 * matching notify call so the RecyclerView stays in step with the list. Row callbacks keep the
 * position they were bound at and look the command up again when tapped, which is why removal also
 * rebinds the rows after the removed one.
 */
package org.cyberix.android.app.smart_home.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.iotapi.entity.device.DeviceIRCommand;

public class IRLearnedCommandsAdapter extends RecyclerView.Adapter<IRLearnedCommandsAdapter.CommandViewHolder>
{
    /**
     * Receives every run, remove and favorite action raised by any row.
     */
    private IIRCommandActionListener irCommandActionListener;
    /**
     * Returned as is by getCommands, so a caller that changes it must also call the adapter's
     * notify methods itself.
     */
    private List<DeviceIRCommand> commands = new ArrayList<>();

    public IRLearnedCommandsAdapter(
            @NonNull IIRCommandActionListener irCommandActionListener
    )
    {
        this.irCommandActionListener = irCommandActionListener;
    }

    @NonNull
    @Override
    public IRLearnedCommandsAdapter.CommandViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent,
            int viewType
    )
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_ir_command_item, parent, false);
        return new CommandViewHolder(view);
    }

    @Override
    public void onBindViewHolder(
            @NonNull CommandViewHolder holder,
            int position
    )
    {
        holder.setupView(position);
    }

    @Override
    public int getItemCount()
    {
        return this.commands.size();
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach the adapter. The
     * argument must not be null, because addAll would throw.
     */
    public void setCommands(List<DeviceIRCommand> commands)
    {
        this.commands = new ArrayList<>();
        this.commands.addAll(commands);
        notifyDataSetChanged();
    }

    public List<DeviceIRCommand> getCommands()
    {
        return commands;
    }

    /**
     * Appends at the end. For example, with 3 commands the new one lands at index 3 and
     * notifyItemInserted(3) is sent.
     */
    public void addCommand(DeviceIRCommand irCommand)
    {
        this.commands.add(irCommand);
        notifyItemInserted(commands.size() - 1);
    }

    /**
     * Finds the first command whose id equals commandId by a linear scan. An id that is not found
     * leaves the list and the view unchanged.
     */
    public void removeCommand(
            @NonNull String commandId
    )
    {
        int commandPosition = -1;
        for (int i = 0; i < this.commands.size(); i++) {
            if (commands.get(i).id.equals(commandId)) {
                commandPosition = i;
                break;
            }
        }

        if (commandPosition < 0) {
            return;
        }
        commands.remove(commandPosition);
        notifyItemRemoved(commandPosition);
        // The click lambdas captured their positions at bind time, so the rows after the gap must
        // be rebound to pick up new indices. For example, removing "b" from [a, b, c] rebinds from
        // index 1 on, so "c" now reports index 1.
        notifyItemRangeChanged(commandPosition, commands.size());
    }

    class CommandViewHolder extends RecyclerView.ViewHolder
    {
        final TextView commandNameTextView;
        final ImageButton runCommandButton;
        final ImageButton removeCommandButton;
        final SwitchCompat favoriteSwitch;

        CommandViewHolder(@NonNull View itemView)
        {
            super(itemView);

            commandNameTextView = itemView.findViewById(R.id.commandNameTextView);
            runCommandButton = itemView.findViewById(R.id.runCommandButton);
            removeCommandButton = itemView.findViewById(R.id.removeCommandButton);
            favoriteSwitch = itemView.findViewById(R.id.favoriteSwitch);
        }

        void setupView(int position)
        {
            commandNameTextView.setText(commands.get(position).title);
            // Clearing the listener first stops setChecked from firing onToggleFavorite for the
            // command this recycled row showed before.
            favoriteSwitch.setOnCheckedChangeListener(null);
            favoriteSwitch.setChecked(commands.get(position).isFavorite);

            // Reads commands at click time using the position captured here, so the row must be
            // rebound whenever indices shift.
            runCommandButton.setOnClickListener(v -> irCommandActionListener.onCommandRun(commands.get(position).id));
            removeCommandButton.setOnClickListener(v -> irCommandActionListener.onCommandRemove(commands.get(position).id));
            favoriteSwitch.setOnCheckedChangeListener((switcher, isChecked) -> irCommandActionListener.onToggleFavorite(commands.get(position), isChecked));
        }
    }
}
