/*
 * Shows cameras in a RecyclerView, one row per camera, and forwards row taps and the edit and
 * delete menu choices to ICameraClickListener. setItems replaces the whole list sorted by id.
 * editItem, addItem and removeItem patch it by camera id and send matching fine-grained change
 * events. Each ViewHolderCamera keeps the camera it was last bound to, so its handlers act on the
 * current row contents.
 */
package org.cyberix.android.app.smart_home.adapters;

import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.iotapi.entity.camera.Camera;

public class CamerasAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "CamerasAdapter";

    /**
     * Held by reference, not copied: a list passed to the constructor or setItems is changed by
     * addItem and removeItem.
     */
    private List<Camera> mCameras;
    private ICameraClickListener iCameraClickListener;

    /**
     * Конструктор, принимающий список камер
     *
     * @param cameras список камер
     */
    public CamerasAdapter(List<Camera> cameras, ICameraClickListener iCameraClickListener) {
        mCameras = cameras;
        this.iCameraClickListener = iCameraClickListener;
    }

    /**
     * Создание элемента списка
     *
     * @param parent   - родительский контейнер
     * @param viewType тип элемента
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because the RecyclerView attaches the row itself; parent is still
        // passed so the row's layout parameters are resolved against it.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_camera, parent, false);
        view.setClickable(true);
        return new ViewHolderCamera(view);
    }

    /**
     * Привязка камеры к {@link ViewHolderCamera}
     *
     * @param holder   - ViewHolder камеры {@link ViewHolderCamera}
     * @param position - позиция элемента в списке
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because there is a single view type and onCreateViewHolder creates only
        // ViewHolderCamera instances.
        ViewHolderCamera viewHolderCamera = (ViewHolderCamera) holder;
        viewHolderCamera.setupView(mCameras.get(position));
    }

    /**
     * Установка списка камер, отсортированного по ID
     *
     * @param cameras список камер {@link Camera}
     */
    public void setItems(List<Camera> cameras) {
        Log.i(TAG, "setItems " + cameras.size());
        // Sorts the caller's list in place by the natural order of the ids before keeping it. Only
        // this method sorts, so cameras added later through addItem sit at the end.
        Collections.sort(cameras, (c1, c2) -> c1.getId().compareTo(c2.getId()));
        mCameras = cameras;
        // A full refresh, since sorting can move every row.
        notifyDataSetChanged();
    }

    public void editItem(Camera camera) {
        // Replaces every entry whose id matches and refreshes just that row; an unknown camera
        // leaves the list unchanged.
        for (int i = 0; i < mCameras.size(); i++) {
            if (camera.getId().equals(mCameras.get(i).getId())) {
                mCameras.set(i, camera);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Добавление в список новую камеру
     *
     * @param camera - камера, добавляется в список
     */
    public void addItem(Camera camera) {
        // A camera whose id is already listed is ignored. A new one is appended and announced at
        // its new last index; for a list of 3 cameras the insertion is reported at position 3.
        boolean isExist = false;
        for (Camera saveCamera : mCameras) {
            if (camera.getId().equals(saveCamera.getId())) {
                isExist = true;
            }
        }
        if (!isExist) {
            mCameras.add(camera);
            notifyItemInserted(mCameras.size() - 1);
        }
    }

    /**
     * Удаление камеры из списка
     *
     * @param camera - камера, удаляемая из списка
     */
    public void removeItem(Camera camera) {
        // position counts every entry visited, including removed ones, so a removal is reported at
        // the index the camera held before removal; for A, B, C, removing B reports position 1.
        int position = 0;
        for (Iterator<Camera> iterator = mCameras.iterator(); iterator.hasNext(); ) {
            Camera saveCamera = iterator.next();
            if (camera.getId().equals(saveCamera.getId())) {
                iterator.remove();
                notifyItemRemoved(position);
            }
            position++;
        }
    }

    /**
     * Получение количества элементов в списке
     */
    @Override
    public int getItemCount() {
        return mCameras.size();
    }

    /**
     * Элемент списка {@link CamerasAdapter}
     */
    class ViewHolderCamera extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final View mView;

        private final TextView cameraTitle;
        private final TextView cameraIp;
        private ImageView imageViewCamera;
        private Camera mCamera;

        /**
         * Конструктор, принимающий вид элемента списка
         *
         * @param view - вид элемента списка
         */
        ViewHolderCamera(View view) {
            super(view);

            mView = view;
            mView.setOnClickListener(this);
            cameraTitle = mView.findViewById(R.id.cameraTitle);
            cameraIp = mView.findViewById(R.id.cameraIp);
            imageViewCamera = mView.findViewById(R.id.imageViewCamera);
        }

        /**
         * Отрисовка и наполнение вида элемента списка
         *
         * @param camera - камера
         */
        void setupView(Camera camera) {
            mCamera = camera;
            cameraTitle.setText(camera.getTitle());
            cameraIp.setText("IP: " + mCamera.getIp());

            // Skipping the memory cache makes every bind load the thumbnail again instead of
            // reusing a copy held in memory.
            Glide.with(itemView.getContext())
                    .asDrawable()
                    .apply(new RequestOptions()
                            .skipMemoryCache(true)
                    )
                    .load(Uri.parse(camera.getThumbnailUrl()))
                    .into(imageViewCamera);

            // Runs on every bind so the menu listener captures the camera now shown in this
            // recycled row.
            setupOptions(mView, camera);
        }

        @Override
        public String toString() {
            return super.toString();
        }

        @Override
        public void onClick(View v) {
            // mCamera is the camera from the most recent setupView call.
            iCameraClickListener.onCameraClicked(mCamera);
        }

        /**
         * Установка меню опций камеры
         *
         * @param itemView вид элемента списка
         * @param camera   камера {@link Camera}
         */
        private void setupOptions(View itemView, Camera camera) {
            itemView.findViewById(R.id.device_options).setVisibility(View.VISIBLE);
            // The popup menu is inflated anew on each tap of the options button.
            itemView.findViewById(R.id.device_options).setOnClickListener(view -> {

                PopupMenu popupMenu = new PopupMenu(itemView.getContext(), view);
                Menu menu = popupMenu.getMenu();
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.menu_camera, menu);

                popupMenu.setOnMenuItemClickListener(menuItem -> {
                    if (menuItem.getItemId() == R.id.action_edit) {
                        iCameraClickListener.onCameraEdit(camera);
                    } else if (menuItem.getItemId() == R.id.action_delete) {
                        iCameraClickListener.onCameraRemove(camera);
                    }

                    // Returning false leaves the menu click unconsumed.
                    return false;
                });

                popupMenu.show();
            });
        }
    }

    /**
     * Receives row taps and the edit and delete choices; the adapter does not change its list for
     * any of these events.
     */
    public interface ICameraClickListener {
        /**
         * Слушатель нажатия на ячейку камеры
         */
        void onCameraClicked(Camera camera);

        void onCameraRemove(Camera camera);

        void onCameraEdit(Camera camera);
    }
}
