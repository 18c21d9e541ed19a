/*
 * Robolectric tests for the barcode scanner and the controllers screen, run against a test server.
 * Each test drives the screens as a user would, and the helpers play the device's part.
 * startScanner grants the camera permission and takes the scanner activity that the app has just
 * started. show feeds it one synthetic camera frame that holds the code. deliver hands the
 * scanner's result back to the activity that asked for it. scan chains these three steps, so the
 * caller must already have triggered the scanner before calling it.
 */
package org.cyberix.android.app.smart_home;

import static org.cyberix.android.app.smart_home.DevicesAddRemoveTest.titles;
import static org.cyberix.android.app.smart_home.DevicesAddRemoveTest.waitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;
import java.util.List;

import org.cyberix.android.app.smart_home.ui.activity.ControllersActivity;
import org.cyberix.android.app.smart_home.ui.activity.MainActivity;
import org.cyberix.android.app.smart_home.ui.activity.ScannerActivity;
import org.cyberix.android.app.smart_home.ui.activity.camera.CameraSourcePreview;
import org.cyberix.android.app.smart_home.ui.fragment.DevicesFragment;
import org.cyberix.android.iotapi.entity.device.Controller;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The barcode scanner and the controllers screen. */
public class ControllersScannerTest extends AppTest {

    @Test
    public void aScannedQrCodeAddsASmartStartDeviceOnce() throws Exception {
        MainActivity main = Host.login("user1");
        shadowOf(main).clickMenuItem(R.id.action_add_qr);
        // titles() lists each title both alone and followed by its status, so this waits for a
        // device titled "SmartStart 23456" whose status is VIRTUAL.
        scan(main, BarcodeFormat.QR_CODE, "015400040100123456");
        Host.waitFor(() -> titles().contains("SmartStart 23456 VIRTUAL"));

        // The same code again: the server answers 409 Conflict.
        shadowOf(main).clickMenuItem(R.id.action_add_qr);
        scan(main, BarcodeFormat.QR_CODE, "015400040100123456");
        // The toast only appears after the server's asynchronous answer, so the test polls for it
        // instead of asserting at once.
        Host.waitFor(() -> main.getString(R.string.virtual_device_already_exists).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aControllerIsAddedByItsScannedMacAndAnUnknownTypedMacIsNotFound() throws Exception {
        ControllersActivity screen = openControllers("user1");
        RecyclerView list = screen.findViewById(R.id.recyclerView_controllers);
        clickAdd(list);
        // The MAC is encoded as a CODE_128 barcode without separators, and the server's matching
        // controller then shows up in the list as "Spare controller".
        scan(screen, BarcodeFormat.CODE_128, "001122334455");
        Host.waitFor(() -> Host.findText(list, "Spare controller") != null);

        clickAdd(list);
        ScannerActivity scanner = startScanner();
        // This takes the scanner's manual-entry path instead of scanning, which opens an
        // AlertDialog with a single text field.
        Host.findText(scanner.getWindow().getDecorView(), scanner.getString(R.string.add_manually)).performClick();
        Host.settle();
        AlertDialog typed = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView mac = LoginTest.findEditText(typed.getWindow().getDecorView());
        mac.setText("aabbccddeeff");
        // The field rewrites the typed hex as it goes: "aabbccddeeff" reads back as
        // "AA:BB:CC:DD:EE:FF".
        assertEquals("AA:BB:CC:DD:EE:FF", mac.getText().toString());
        typed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The scanner was started here rather than inside scan(), so its result is handed back
        // separately.
        deliver(screen, scanner);
        Host.waitFor(() -> screen.getString(R.string.controller_not_found).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anEngineerRenamesRebootsResetsAndUnlinksAController() throws Exception {
        ControllersActivity screen = openControllers("engineer");
        RecyclerView list = screen.findViewById(R.id.recyclerView_controllers);

        row(list, "Home controller").findViewById(R.id.button_edit_name).performClick();
        MaterialDialog rename = waitDialog(screen.getString(R.string.controller_name));
        rename.getInputEditText().setText("Main controller");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        Host.waitFor(() -> Host.findText(list, "Main controller") != null);
        // Host.read fetches the house JSON from the server, which shows that the rename was saved
        // there and not only in the list.
        assertTrue(Host.read("api/v1/houses/h1").toString().contains("Main controller"));

        // Reboot: the row follows the controller's status live, away and back.
        row(list, "Main controller").findViewById(R.id.reboot_controller_button).performClick();
        waitDialog(screen.getString(R.string.reboot_controller_title)).getActionButton(DialogAction.POSITIVE).performClick();
        // This captures the status view of the current row to see it go to not_available first.
        TextView status = row(list, "Main controller").findViewById(R.id.controllerStatus);
        Host.waitFor(() -> screen.getString(R.string.not_available).contentEquals(status.getText()));
        // The row is looked up again instead of reusing status, so the check holds even if the
        // list has rebound the row by the time the controller is back.
        Host.waitFor(() -> screen.getString(R.string.available).contentEquals(
                ((TextView) row(list, "Main controller").findViewById(R.id.controllerStatus)).getText()));

        // A Z-Wave reset drops the controller's devices.
        row(list, "Main controller").findViewById(R.id.reset_controller_button).performClick();
        waitDialog(screen.getString(R.string.reset_controller_title)).getActionButton(DialogAction.POSITIVE).performClick();
        Host.waitFor(() -> screen.getString(R.string.controller_reseted).equals(ShadowToast.getTextOfLatestToast()));
        // titles() reads from the server, so this checks that the reset removed the device there.
        assertFalse(titles().contains("Kitchen socket"));

        row(list, "Main controller").findViewById(R.id.removeController).performClick();
        waitDialog(screen.getString(R.string.remove_controller)).getActionButton(DialogAction.POSITIVE).performClick();
        Host.waitFor(() -> Host.findText(list, "Main controller") == null);
        assertFalse(Host.read("api/v1/houses/h1").toString().contains("Main controller"));
    }

    @Test
    public void aDisconnectedControllerMayNotAddADevice() throws Exception {
        MainActivity main = Host.login("user1");
        Fragment devices = main.getSupportFragmentManager().findFragmentByTag(DevicesFragment.FRAGMENT_TAG);
        DevicesAddRemoveTest.post("api/v1/ctl/c1/reboot", "");
        // The check reads DevicesFragment's private controllers list by reflection and waits until
        // its first controller shows DISCONNECTED, so the fragment has seen the reboot before add
        // is tapped.
        Host.waitFor(() -> "DISCONNECTED".equals(((List<Controller>) ReflectionHelpers.getField(devices, "controllers")).get(0).status));
        shadowOf(main).clickMenuItem(R.id.action_add_device);
        // This is asserted without waiting, because the refusal toast must come straight from the
        // menu click.
        assertEquals(main.getString(R.string.controller_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theControllerScannerIgnoresACodeThatIsNoMac() throws Exception {
        ControllersActivity screen = openControllers("user1");
        clickAdd(screen.findViewById(R.id.recyclerView_controllers));
        ScannerActivity scanner = startScanner();
        show(scanner, BarcodeFormat.CODE_128, "HELLO-12345");
        // The test waits 1.5 s of wall time to give the scanner a chance to accept the code; it
        // still not finishing means the non-MAC text was ignored.
        long until = System.currentTimeMillis() + 1500;
        Host.waitFor(() -> System.currentTimeMillis() > until);
        assertFalse(scanner.isFinishing());
        show(scanner, BarcodeFormat.CODE_128, "00:11:22:33:44:55");
        Host.waitFor(scanner::isFinishing);
        // The result extra's key is the string resource R.string.mac itself, not a constant.
        assertEquals("00:11:22:33:44:55", shadowOf(scanner).getResultIntent().getStringExtra(scanner.getString(R.string.mac)));
    }

    /** Logs in and opens the controllers screen from Home settings, as a user would. */
    private static ControllersActivity openControllers(String user) {
        MainActivity main = Host.login(user);
        // The drawer is private, so its selection is set by reflection: item 4 with its listener
        // fired (true), the Home settings view that holds manageControllers.
        Object drawer = ReflectionHelpers.getField(main, "drawerResult");
        ReflectionHelpers.callInstanceMethod(drawer, "setSelection",
                ReflectionHelpers.ClassParameter.from(long.class, 4L),
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        Host.settle();
        main.findViewById(R.id.manageControllers).performClick();
        // Host.settle returns the activity now in front, which after the click must be
        // ControllersActivity.
        ControllersActivity screen = (ControllersActivity) Host.settle();
        RecyclerView list = screen.findViewById(R.id.recyclerView_controllers);
        // The test waits for the seeded row so that the list is loaded before any caller acts on
        // it.
        Host.waitFor(() -> Host.findText(list, "Home controller") != null);
        return screen;
    }

    /** Scrolls to the list's footer and taps its add button. */
    private static void clickAdd(RecyclerView list) {
        String add = list.getContext().getString(R.string.add_controller);
        // The add button sits in the footer at the last adapter position; scrolling there makes
        // the RecyclerView bind it before it is searched for.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Host.waitFor(() -> Host.findText(list, add) != null);
        Host.findText(list, add).performClick();
    }

    /** The list row that shows the given title. */
    private static View row(RecyclerView list, String title) {
        View v = Host.findText(list, title);
        // The loop climbs from the matched text view to the list's direct child, which is the
        // whole row holding that row's buttons.
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Scans a code in the scanner the caller has just asked for and hands the result back. */
    private static void scan(Activity caller, BarcodeFormat format, String text) throws Exception {
        ScannerActivity scanner = startScanner();
        show(scanner, format, text);
        deliver(caller, scanner);
    }

    /** The host's part: the camera permission, then the scanner the app asked for is started. */
    private static ScannerActivity startScanner() {
        // The scanner activity waits for the camera permission; Host.settle then returns it as the
        // front activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return (ScannerActivity) Host.settle();
    }

    /** The host's part: the preview surface, then one NV21 preview frame holding the code. */
    private static void show(ScannerActivity scanner, BarcodeFormat format, String text) throws Exception {
        CameraSourcePreview preview = scanner.findViewById(R.id.scanner_view);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        // The fake surface never reports its creation by itself, so each registered callback is
        // told about it before the camera is read.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // The camera sits two private fields deep, in the scanner's mCameraSource, so it is
        // reached by reflection.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "mCameraSource"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame is a full-size luminance plane plus half as much chroma: 640x480 gives
        // 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // The fill paints the whole luminance plane white, so only the code's dark modules are
        // drawn on it.
        Arrays.fill(frame, (byte) 0xff);
        // The code is sized to 3/4 of the frame so that a white margin remains around it; at
        // 640x480 the target is 480x360.
        BitMatrix code = new MultiFormatWriter().encode(text, format, size.width * 3 / 4, size.height * 3 / 4);
        // These lines centre the code: with a width of 640 and a code 480 wide, left is 80.
        int left = (size.width - code.getWidth()) / 2;
        int top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Only the luminance plane (the first width*height bytes) is written, row by
                    // row, with 0 as black.
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        // The shadow camera passes the frame to the preview callback the scanner registered, as a
        // real camera would.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /**
     * Waits for the scanner to finish, then passes its result code and intent to the caller,
     * matched by the scanner's own start intent. Host.settle then lets the caller handle the
     * result.
     */
    private static void deliver(Activity caller, Activity scanner) {
        Host.waitFor(scanner::isFinishing);
        shadowOf(caller).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        Host.settle();
    }
}
