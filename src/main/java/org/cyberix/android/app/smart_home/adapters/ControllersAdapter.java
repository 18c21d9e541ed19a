/*
 * Lists controllers in a RecyclerView followed by one footer row with an add button and a
 * no-controllers message. The footer always takes the last position, so positions 0 to size minus
 * 1 map directly to mControllers indexes. setItems loads a copy with virtual controllers removed
 * and records the user role, which decides whether the engineer-only reboot and reset buttons
 * appear. addItem, removeItem, renameItem and notifyControllerStatus patch entries by id. Buttons
 * and the rename dialog only report to IControllerClickListener and leave list changes to these
 * methods.
 */
package org.cyberix.android.app.smart_home.adapters;

import android.graphics.Typeface;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.iotapi.entity.account.UserInfo;
import org.cyberix.android.iotapi.entity.device.Controller;
import org.cyberix.android.iotapi.entity.device.ControllerRename;
import org.cyberix.android.iotapi.net.messages.ControllerStatusMessage;

/**
 * Реализация адаптера списка контроллеров для {@link RecyclerView}
 */
public class ControllersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types returned by getItemViewType; the footer type only ever occupies the last
     * position.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;
    /**
     * Always a list created by the adapter, never the caller's own list, and kept free of virtual
     * controllers by setItems and addItem.
     */
    private ArrayList<Controller> mControllers;
    private IControllerClickListener iControllerClickListener;
    /**
     * Role from setItems, compared with ENGINEER in setupView; while it is null the engineer
     * buttons stay hidden.
     */
    private String mUserRole;

    /**
     * Конструктор
     */
    public ControllersAdapter(IControllerClickListener iControllerClickListener) {
        this.iControllerClickListener = iControllerClickListener;
        mControllers = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        View v;
        if (viewType == TYPE_FOOTER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_error, parent, false);
            vh = new FooterViewHolder(v);

        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_controller_item, parent, false);
            vh = new ControllerViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == TYPE_ITEM) {
            ControllerViewHolder controllerViewHolder = (ControllerViewHolder) holder;
            controllerViewHolder.setupView(position);
        } else if (holder.getItemViewType() == TYPE_FOOTER) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            // An item count of 1 means only the footer exists, so it expands to full height and
            // shows the no-controllers text; with any controller present it collapses to wrap its
            // button.
            if (getItemCount() > 1) {
                footerViewHolder.collapse();
            } else {
                footerViewHolder.expand();
            }
            footerViewHolder.setFooterTitle(footerViewHolder.itemView.getContext().getString(R.string.add_controller));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The first position past the last controller is the footer; with an empty list, position
        // 0 is the footer.
        if (position == mControllers.size()) {
            return TYPE_FOOTER;
        } else {
            return TYPE_ITEM;
        }
    }


    /**
     * Получение количества элементов списка
     */
    @Override
    public int getItemCount() {
        // One extra position for the footer, so an empty list still shows one row.
        return mControllers.size() + 1;
    }

    /**
     * Метод передачи в адаптер общего списка обнаруженных контроллеров
     *
     * @param controllers список контроллеров
     */
    public void setItems(List<Controller> controllers, String role) {
        // The list is copied, but the Controller objects inside it are shared with the caller.
        // Virtual controllers are then stripped from the copy.
        mControllers = new ArrayList<>(controllers);
        removeVirtualControllers();
        mUserRole = role;
        notifyDataSetChanged();
    }

    /**
     * Метод добавления одного контроллера в список
     *
     * @param controller {@link Controller} - добавляемый контроллер
     */
    public void addItem(Controller controller) {
        // A controller whose id is already listed, or a virtual one, is ignored. A new one is
        // appended and the whole list refreshed, which also rebinds the footer and collapses it.
        boolean isChange = false;
        for (Controller saveController : mControllers) {
            if (saveController.id.equals(controller.id)) {
                isChange = true;
            }
        }
        if (!isChange && !controller.virtual) {
            mControllers.add(controller);
            notifyDataSetChanged();
        }
    }

    public void removeItem(String controllerId) {
        // Removes every entry with the id, and each removal triggers a full refresh so the footer
        // expands again when the last controller goes.
        for (Iterator<Controller> iterator = mControllers.iterator(); iterator.hasNext(); ) {
            Controller saveController = iterator.next();
            if (saveController.id.equals(controllerId)) {
                iterator.remove();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs only on the freshly copied list inside setItems, before its full refresh, so it sends
     * no change events itself.
     */
    private void removeVirtualControllers() {
        for (Iterator<Controller> iterator = mControllers.iterator(); iterator.hasNext(); ) {
            Controller saveController = iterator.next();
            if (saveController.virtual) {
                iterator.remove();
            }
        }
    }

    /**
     * Метод изменения параметра аттрибута контроллера
     *
     * @param controllerId    ID контроллера в строковом представлении
     * @param controllerTitle Новое значение названия контроллера
     */
    public void renameItem(String controllerId, String controllerTitle) {
        // Sets the title on the shared Controller object itself; the rename dialog in
        // ControllerViewHolder does not call this.
        for (Controller saveController : mControllers) {
            if (saveController.id.equals(controllerId)) {
                saveController.title = controllerTitle;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Метод изменения статуса контроллера в списке
     *
     * @param controllerStatusMessage изменённый контроллер
     */
    public void notifyControllerStatus(ControllerStatusMessage controllerStatusMessage) {
        // Because the footer follows all controllers, index i is also the adapter position, so
        // only that row is rebound.
        for (int i = 0; i < mControllers.size(); i++) {
            if (mControllers.get(i).id.equals(controllerStatusMessage.controllerId)) {
                mControllers.get(i).status = controllerStatusMessage.status;
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Maps a status string to its label; any other value, including DISCONNECTED, shows as not
     * available.
     */
    @StringRes
    private int getControllerStatus(@NonNull String status) {
        switch (status) {
            case "SYNC_IN_PROGRESS":
                return R.string.synchronization;
            case "CONNECTED":
                return R.string.available;
            case "REMOVING":
                return R.string.removing;
            default:
                return R.string.not_available;
        }
    }

    /**
     * Класс для работы с контроллером {@link Controller}
     */
    class ControllerViewHolder extends RecyclerView.ViewHolder {

        private TextView controllerTitle;
        private TextView controllerStatus;
        private TextView controllerLastActivity;
        private TextView controllerModel;
        private TextView controllerSoftwareVersion;
        private TextView controllerMac;
        private TextView controllerIp;
        private ImageView buttonImageName;
        private Controller controller;
        private Button rebootController;
        private Button resetController;

        /**
         * Listeners are attached once per holder and read the controller field at click time, so
         * they act on whichever controller setupView bound last.
         */
        ControllerViewHolder(View view) {
            super(view);
            controllerTitle = view.findViewById(R.id.controllerTitle);
            controllerStatus = view.findViewById(R.id.controllerStatus);
            controllerLastActivity = view.findViewById(R.id.controllerLastActivity);
            controllerModel = view.findViewById(R.id.controllerModel);
            controllerSoftwareVersion = view.findViewById(R.id.controllerSoftwareVersion);
            controllerMac = view.findViewById(R.id.controllerMac);
            controllerIp = view.findViewById(R.id.controllerIp);
            buttonImageName = view.findViewById(R.id.button_edit_name);

            rebootController = view.findViewById(R.id.reboot_controller_button);
            rebootController.setOnClickListener(v -> iControllerClickListener.onControllerReboot(controller.id));

            resetController = view.findViewById(R.id.reset_controller_button);
            resetController.setOnClickListener(v -> iControllerClickListener.onControllerReset(controller.id));

            View removeControllerButton = view.findViewById(R.id.removeController);
            removeControllerButton.setOnClickListener(v -> iControllerClickListener.onControllerRemove(controller.id));
        }

        /**
         * Метод для отображения контроллера на экране
         *
         * @param position Позиция контроллера в адаптере
         */
        void setupView(int position) {
            controller = mControllers.get(position);
            controllerTitle.setText(controller.title);
            // status must be non-null here, since it is switched on and compared with DISCONNECTED
            // below.
            controllerStatus.setText(getControllerStatus(controller.status));
            controllerLastActivity.setText(getControllerLastActivity(controller.lastActivity));

            controllerModel.setText(controller.getModel());
            controllerSoftwareVersion.setText(controller.getSoftwareVersion());
            controllerMac.setText(controller.getMacAddress());
            controllerIp.setText(controller.ipAddress);

            // The dialog starts with the current title and accepts 1 to 100 characters, marking
            // input outside that range in the critical color.
            buttonImageName.setOnClickListener(v -> new MaterialDialog.Builder(itemView.getContext())
                    .title(R.string.controller_name)
                    .neutralText(R.string.cancel)
                    .inputRangeRes(1,
                            100,
                            R.color.colorCritical)
                    .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                    .input(null,
                            controller.title,
                            (dialog, input) -> changeControllerName(String.valueOf(input)))
                    .show());

            // Reboot and reset appear only for an engineer viewing a Z_WAY controller with
            // capabilities; both branches set visibility because rows are recycled.
            if (UserInfo.Role.ENGINEER.toString().equals(mUserRole)
                    && controller.getControllerType().equals("Z_WAY")
                    && controller.isContainsCapabilities()) {
                rebootController.setVisibility(View.VISIBLE);
                resetController.setVisibility(View.VISIBLE);
            } else {
                rebootController.setVisibility(View.GONE);
                resetController.setVisibility(View.GONE);
            }

            // Disconnected controllers get a bold, critical-colored status; the else branch
            // restores the normal style on recycled rows.
            if (controller.status.equals("DISCONNECTED")) {
                controllerStatus.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorCritical));
                controllerStatus.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
            } else {
                controllerStatus.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorTextSecondary));
                controllerStatus.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            }
        }

        /**
         * lastActivity is in seconds, and multiplying by 1000 gives the milliseconds Date expects,
         * so 90 becomes 90000. The text uses the device's default time zone.
         */
        private String getControllerLastActivity(long lastActivity) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date resultDate = new Date(lastActivity * 1000);
            return sdf.format(resultDate);
        }

        /**
         * Reports the new name through the listener only; the shown title changes only after
         * renameItem or setItems.
         */
        private void changeControllerName(String newName) {
            Log.i("ControllersAdapter", "newName " + newName);
            iControllerClickListener.onControllerRename(controller.id, new ControllerRename(newName));
        }
    }

    /**
     * Footer row shown after all controllers; its add button reports to onControllerAdd.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final Button addController;
        private final TextView errorText;

        FooterViewHolder(View view) {
            super(view);
            addController = view.findViewById(R.id.add_button);
            addController.setOnClickListener(this);
            errorText = view.findViewById(R.id.error_text);
        }

        /**
         * Установка титульного текста
         */
        void setFooterTitle(String text) {
            // The message text is always no_controllers; only the button label comes from the
            // argument.
            errorText.setText(R.string.no_controllers);
            addController.setText(text);
        }

        /**
         * Изменение размера вьюхолдера
         */
        void collapse() {
            // Hides the message and shrinks the container to its content, for lists with at least
            // one controller.
            errorText.setVisibility(View.GONE);
            LinearLayout linearLayout = itemView.findViewById(R.id.layout_error);
            linearLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Changing the params object alone takes effect only after a new layout pass is
            // requested.
            linearLayout.requestLayout();
        }

        /**
         * Изменение размера вьюхолдера
         */
        void expand() {
            // Shows the message and stretches the container to fill its parent, for an empty list.
            errorText.setVisibility(View.VISIBLE);
            LinearLayout linearLayout = itemView.findViewById(R.id.layout_error);
            linearLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            linearLayout.requestLayout();
        }

        @Override
        public void onClick(View v) {
            iControllerClickListener.onControllerAdd();
        }
    }

    /**
     * Слушатель событий контроллера
     */
    public interface IControllerClickListener {
        void onControllerAdd();

        void onControllerRemove(String controllerId);

        void onControllerRename(String controllerId, ControllerRename controllerRename);

        void onControllerReset(String controllerId);

        void onControllerReboot(String controllerId);
    }
}
