/*
 * Drives the cameras screen end to end for user1, whose account starts with two cameras, "Entrance
 * camera" and "Yard camera", against the test server that AppTest starts and stops for each test.
 * Each test first calls loginAndOpenCameras, which sets the main activity and the cameras fragment
 * that the view helpers read. The tests act through menu clicks, taps, simulated touch and
 * dialogs, and Host.settle or Host.waitFor let background work finish. They then check both the
 * screen and the server's state through CamerasClient, and sometimes the local cameras database
 * too.
 */
package org.cyberix.android.app.smart_home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cyberix.android.app.smart_home.database.CamerasEntryPoint;
import org.cyberix.android.app.smart_home.ui.activity.CameraActivity;
import org.cyberix.android.app.smart_home.ui.activity.CreateCameraActivity;
import org.cyberix.android.app.smart_home.ui.fragment.CamerasFragment;
import org.cyberix.android.iotapi.entity.camera.Camera;
import org.cyberix.android.iotapi.net.CamerasClient;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Video cameras (user1 has camera platforms): list, watch, add by hand, by agent id and by QR, remove. */
public class CamerasTest extends AppTest {

    /**
     * Set by loginAndOpenCameras; list, titles, card and deliverResult all read it, so each test
     * must call that first.
     */
    private FragmentActivity main;
    private CamerasFragment fragment;

    /**
     * The list starts in one column; the switch menu item toggles between 1 and 2 grid spans.
     */
    @Test
    public void listsTheCamerasAsListOrGridAndRefreshesOnPull() throws Exception {
        loginAndOpenCameras();
        RecyclerView list = list();
        assertEquals(Arrays.asList("Entrance camera", "Yard camera"), titles());
        // A non-null Glide target tag on the preview image shows an image load was started for the
        // card.
        assertNotNull(((ImageView) card("Entrance camera").findViewById(R.id.imageViewCamera))
                .getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));

        shadowOf(main).clickMenuItem(R.id.action_switch_view);
        assertEquals(2, ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount());
        shadowOf(main).clickMenuItem(R.id.action_switch_view);
        assertEquals(1, ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount());

        // Another phone adds a camera; a pull on the list brings it in and into cameras.db.
        new CamerasClient().addCamera(Camera.newBuilder().setHouseId("h1").setTitle("Garage camera")
                .setAddress("10.0.0.9", "554").setPlatformType("RTSP").build()).blockingFirst();
        SwipeRefreshLayout swipe = fragment.getView().findViewById(R.id.swipeRefreshLayout);
        // The camera added above was not pushed to the app, so only the pull should make it
        // appear.
        pull(swipe);
        Host.waitFor(() -> titles().size() == 3);
        assertFalse(swipe.isRefreshing());
        // Garage lands between the two original cards, so the list is not in the order the cameras
        // were added.
        assertEquals(Arrays.asList("Entrance camera", "Garage camera", "Yard camera"), titles());
        assertEquals(3, new CamerasEntryPoint(main).getAllCameras().size());
    }

    /**
     * Downloading needs the storage permission; without it nothing is queued.
     */
    @Test
    public void watchesACameraAndDownloadsAnArchiveFragment() {
        loginAndOpenCameras();
        card("Entrance camera").performClick();
        Activity camera = Host.settle();
        assertTrue(Host.describe(camera), camera instanceof CameraActivity);
        assertTrue(Host.describe(camera).contains("rtsp://127.0.0.1:554/cam1?token=seedcam1"));
        Button download = (Button) Host.findText(camera.findViewById(R.id.watcher_view), "Download");
        DownloadManager manager = (DownloadManager) camera.getSystemService(Context.DOWNLOAD_SERVICE);

        download.performClick();
        assertEquals(camera.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(manager).getRequestCount());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        download.performClick();
        assertEquals(camera.getString(R.string.download_archive), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(manager).getRequestCount());
        // DownloadManager ids need not start at 0, so this scans upward for the one queued
        // request; the count check above means the loop ends.
        long id = 0;
        while (shadowOf(manager).getRequest(id) == null) {
            id++;
        }
        String url = shadowOf(shadowOf(manager).getRequest(id)).getUri().toString();
        // The digit run in the file name changes from run to run and is matched by pattern; the
        // host, the 600 part and the token must match exactly.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1/cam1/archive-\\d+-600\\.mp4\\?token=seedcam1"));
        // The button stays disabled until a completion broadcast carries this download's id.
        assertFalse(download.isEnabled());

        camera.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Host.settle();
        assertTrue(download.isEnabled());
    }

    /**
     * Adding by hand opens the player at once; the new card only shows once main gets the form's
     * result.
     */
    @Test
    public void addsACameraByHandThenEditsIt() {
        loginAndOpenCameras();
        shadowOf(main).clickMenuItem(R.id.action_add_camera);
        CreateCameraActivity create = (CreateCameraActivity) Host.settle();
        assertEquals(create.getString(R.string.create_camera), ((Toolbar) create.findViewById(R.id.toolbar)).getTitle());
        fill(create, R.id.edit_camera_name, "Porch camera");
        fill(create, R.id.edit_camera_ip, "192.168.1.70");
        fill(create, R.id.edit_camera_port, "8554");
        fill(create, R.id.edit_camera_login, "porch");
        fill(create, R.id.edit_camera_password, "secret");
        fill(create, R.id.edit_camera_params, "/live");
        pick(create, R.id.platform_type, "RTSP");
        // The dvr_deep pick list shows labels; the assertion below shows this label is stored as
        // depth "7".
        pick(create, R.id.dvr_deep, "7 дней");
        shadowOf(create).clickMenuItem(R.id.action_apply);
        Activity player = Host.settle();
        assertTrue(Host.describe(player), player instanceof CameraActivity);
        // Without this step main never hears that the form finished, and the list would not
        // change.
        deliverResult(create);
        assertTrue(titles().contains("Porch camera"));
        Camera added = serverCamera("Porch camera");
        assertEquals("192.168.1.70:8554", added.getIp() + ":" + added.getPort());
        assertEquals("RTSP", added.getPlatformType());
        assertEquals("7", added.getDvrDepth());
        assertEquals("/live", added.getRtspParameters());

        // Item 0 of the card menu opens the same form in edit mode, filled from the saved camera.
        CreateCameraActivity edit = (CreateCameraActivity) openCardMenu("Porch camera", 0);
        assertEquals(edit.getString(R.string.edit_camera), ((Toolbar) edit.findViewById(R.id.toolbar)).getTitle());
        assertEquals("8554", ((EditText) edit.findViewById(R.id.edit_camera_port)).getText().toString());
        fill(edit, R.id.edit_camera_name, "Back porch camera");
        shadowOf(edit).clickMenuItem(R.id.action_apply);
        Host.waitFor(edit::isFinishing);
        deliverResult(edit);
        assertTrue(titles().contains("Back porch camera"));
        // The id is unchanged, so the save updated the camera rather than adding a second one.
        assertEquals(added.getId(), serverCamera("Back porch camera").getId());
    }

    /**
     * With the agent box ticked, the first apply fills the form from the agent id and the second
     * saves it.
     */
    @Test
    public void addsACameraByItsAgentId() {
        loginAndOpenCameras();
        shadowOf(main).clickMenuItem(R.id.action_add_camera);
        CreateCameraActivity create = (CreateCameraActivity) Host.settle();
        create.findViewById(R.id.checkBoxFlussonicAgent).performClick();
        fill(create, R.id.edit_flussonic_agent, "AG-1001");
        shadowOf(create).clickMenuItem(R.id.action_apply);
        EditText ip = create.findViewById(R.id.edit_camera_ip);
        // The IP is filled in later, so the wait uses a non-empty IP field as the sign that the
        // lookup has finished.
        Host.waitFor(() -> ip.getText().length() > 0);
        assertEquals("Garden camera", ((EditText) create.findViewById(R.id.edit_camera_name)).getText().toString());
        assertEquals("10.0.0.5", ip.getText().toString());
        // The lookup locks the IP field so the address from the agent is kept.
        assertFalse(ip.isEnabled());
        assertEquals(View.VISIBLE, create.findViewById(R.id.camera_params_layout).getVisibility());

        shadowOf(create).clickMenuItem(R.id.action_apply);
        assertTrue(Host.settle() instanceof CameraActivity);
        Camera added = serverCamera("Garden camera");
        assertEquals("h1", added.getHouseId());
        assertEquals("10.0.0.5:554", added.getIp() + ":" + added.getPort());
    }

    /**
     * In QR mode the phone shows a Wi-Fi QR code for the camera to scan, and the form closes once
     * the server reports the camera.
     */
    @Test
    public void addsACameraThatScansTheQrCodeShownOnThePhone() throws Exception {
        loginAndOpenCameras();
        shadowOf(main).clickMenuItem(R.id.action_add_camera);
        CreateCameraActivity create = (CreateCameraActivity) Host.settle();
        create.findViewById(R.id.checkBoxFlussonicAgent).performClick();
        create.findViewById(R.id.radioByQrCode).performClick();
        assertEquals(View.VISIBLE, create.findViewById(R.id.camera_byQrCode_layout).getVisibility());
        fill(create, R.id.edit_qr_camera_title, "Nursery camera");
        fill(create, R.id.edit_qr_camera_wifi_name, "HomeWifi");
        fill(create, R.id.edit_qr_camera_wifi_password, "secret");
        shadowOf(create).clickMenuItem(R.id.action_apply);
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ImageView image = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_imageView);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Reads the dialog's bitmap row by row into ARGB ints, the input RGBLuminanceSource takes,
        // so ZXing can decode the code shown.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String qr = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertTrue(qr, qr.startsWith("WIFI:S:HomeWifi;P:secret;"));

        // Acts as the camera: the server learns of the scanned code and creates the camera, and
        // the form then finishes on its own.
        server.provisionQrCamera(qr);
        Host.waitFor(create::isFinishing);
        // RESULT_EDIT is the result code the form returns after a QR setup.
        assertEquals(CreateCameraActivity.RESULT_EDIT, shadowOf(create).getResultCode());
        Host.settle();
        Host.waitFor(() -> titles().contains("Nursery camera"));
        assertEquals("h1", serverCamera("Nursery camera").getHouseId());
    }

    @Test
    public void removesACameraAfterConfirmation() {
        loginAndOpenCameras();
        // Item 1 of the card menu asks for confirmation before removing.
        openCardMenu("Yard camera", 1);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Host.waitFor(() -> titles().size() == 1);
        assertEquals(Arrays.asList("Entrance camera"), titles());
        // Only the confirmed camera is gone from the server; the other remains.
        assertEquals(1, new CamerasClient().getCameras().blockingFirst().size());
    }

    /**
     * Checks each required field in the order the form reports them; one apply shows one error and
     * leaves fixed fields clear.
     */
    @Test
    public void theFormRefusesAMissingNameIpAgentIdOrWifiName() {
        loginAndOpenCameras();
        shadowOf(main).clickMenuItem(R.id.action_add_camera);
        CreateCameraActivity create = (CreateCameraActivity) Host.settle();
        EditText name = create.findViewById(R.id.edit_camera_name);
        EditText ip = create.findViewById(R.id.edit_camera_ip);
        shadowOf(create).clickMenuItem(R.id.action_apply);
        assertEquals(create.getString(R.string.error_camera_name_required), String.valueOf(name.getError()));
        fill(create, R.id.edit_camera_name, "Porch camera");
        shadowOf(create).clickMenuItem(R.id.action_apply);
        // Once filled, the name's error is cleared and the next missing field, the IP, is flagged.
        assertEquals(null, name.getError());
        assertEquals(create.getString(R.string.error_camera_ip_required), String.valueOf(ip.getError()));

        create.findViewById(R.id.checkBoxFlussonicAgent).performClick();
        shadowOf(create).clickMenuItem(R.id.action_apply);
        assertEquals(create.getString(R.string.error_camera_agent_required),
                String.valueOf(((EditText) create.findViewById(R.id.edit_flussonic_agent)).getError()));
        create.findViewById(R.id.radioByQrCode).performClick();
        fill(create, R.id.edit_qr_camera_title, "Porch camera");
        shadowOf(create).clickMenuItem(R.id.action_apply);
        assertEquals(create.getString(R.string.error_wifi_name_required),
                String.valueOf(((EditText) create.findViewById(R.id.edit_qr_camera_wifi_name)).getError()));
        // None of the refused applies may close the form or reach the server, so the count stays
        // at the original two.
        Host.settle();
        assertFalse(create.isFinishing());
        assertEquals(2, new CamerasClient().getCameras().blockingFirst().size());
    }

    /**
     * Logs in, taps the third bottom tab (index 2) for cameras, finds the fragment and waits until
     * the two starting cards are shown.
     */
    private void loginAndOpenCameras() {
        main = Host.login("user1");
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).getViewAtPosition(2).performClick();
        Host.settle();
        // The fragment may be nested in another fragment, so the search walks child managers too.
        fragment = find(main.getSupportFragmentManager().getFragments());
        Host.waitFor(() -> titles().size() == 2);
    }

    /**
     * Depth-first: returns the first CamerasFragment found at any depth, or null when none exists.
     */
    private static CamerasFragment find(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            CamerasFragment found = f instanceof CamerasFragment ? (CamerasFragment) f
                    : find(f.getChildFragmentManager().getFragments());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Looked up each time, so the view of the fragment's current layout is used.
     */
    private RecyclerView list() {
        return fragment.getView().findViewById(R.id.recyclerView);
    }

    /** The titles of the camera cards shown, in order. */
    private List<String> titles() {
        // Robolectric does not lay out views on its own here; this measure and layout pass, 480
        // wide and 4000 high, makes the RecyclerView bind its items into child views.
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        // Only laid-out children are read, so a card outside the 4000-pixel height would not be
        // listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.cameraTitle)).getText().toString());
        }
        return titles;
    }

    /**
     * A title not shown gives index -1, and getChildAt then returns null.
     */
    private View card(String title) {
        return list().getChildAt(titles().indexOf(title));
    }

    /** Taps the card's options and the popup item at the position (0 edit, 1 remove); returns the top activity. */
    private Activity openCardMenu(String title, int position) {
        card(title).findViewById(R.id.device_options).performClick();
        // The card's options open a popup window; its content is either the list itself or a view
        // that holds android.R.id.list.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView items = popup instanceof ListView ? (ListView) popup : popup.findViewById(android.R.id.list);
        // The position doubles as the item id; the clicked view is not needed.
        items.performItemClick(null, position, position);
        return Host.settle();
    }

    /** As Android does when an activity started for a result finishes: hands the result to main. */
    private void deliverResult(Activity finished) {
        // receiveResult finds the request by the intent that started the activity, so the finished
        // activity's own intent is passed with its result code and data.
        shadowOf(main).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        Host.settle();
    }

    /**
     * Fetches the server's current list each call and returns the first camera with that exact
     * title.
     */
    private static Camera serverCamera(String title) {
        for (Camera camera : new CamerasClient().getCameras().blockingFirst()) {
            if (title.equals(camera.getTitle())) {
                return camera;
            }
        }
        // A missing camera fails the test here rather than with a null later.
        throw new AssertionError("no camera " + title);
    }

    /**
     * The field must be an EditText; setting text goes through its normal text watchers.
     */
    private static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps a pick-list field and the item with the label. */
    private static void pick(Activity activity, int id, String label) {
        // The click opens an AlertDialog list; the latest dialog is assumed to be that one.
        activity.findViewById(id).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are compared by their string form, so a label must match the shown text
            // exactly.
            if (label.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /**
     * A finger drags the list down and lets go. Android then ends the spinner's animation on its
     * last drawn frame (View.onAnimationEnd, which tells the layout's listener); Robolectric runs
     * view animations without that call, so the host makes it.
     */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // The gesture goes down at y 50, moves in 20-pixel steps from 60 to 800 (38 moves, each
        // stamped y ms later) and lifts at 800 after 900 ms, well past the distance that starts a
        // refresh.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 800; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 100, 800, 0));
        Host.settle();
        // onAnimationEnd is protected in View, so it is reached by reflection and made accessible.
        Method onAnimationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        onAnimationEnd.setAccessible(true);
        // Every child but the list is treated as part of the spinner and gets the call, which lets
        // the layout's listener start the refresh.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (!(layout.getChildAt(i) instanceof RecyclerView)) {
                onAnimationEnd.invoke(layout.getChildAt(i));
            }
        }
    }
}
