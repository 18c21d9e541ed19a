/*
 * Scans a barcode with the camera, or takes a typed MAC address, and hands the value back to the
 * caller through setResult and finish. The "mode" extra picks the case. "device" returns any
 * scanned value under the qrcode key. Any other mode accepts only a value of 12 uppercase hex
 * digits and returns it colon-separated under the mac key. The camera source is built only after
 * camera permission is granted, is started in onResume, and is stopped and released through the
 * preview in onPause and onDestroy. A ShowcaseView overlay covers the screen except for a
 * transparent window over the preview, and it carries the hint text and the "add manually" button.
 */
package org.cyberix.android.app.smart_home.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.github.amlcurran.showcaseview.ShowcaseDrawer;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.ui.activity.camera.BarcodeGraphicTracker;
import org.cyberix.android.app.smart_home.ui.activity.camera.BarcodeTrackerFactory;
import org.cyberix.android.app.smart_home.ui.activity.camera.CameraSource;
import org.cyberix.android.app.smart_home.ui.activity.camera.CameraSourcePreview;

/**
 * ScannerActivity.java
 * <p>
 * This class for search barcode
 */
public class ScannerActivity extends Activity implements BarcodeGraphicTracker.BarcodeUpdateListener {

    public static final int BARCODE_REQUEST = 1;
    public static final int QRCODE_REQUEST  = 2;
    private static final int MAC_LENGTH = 17;
    private static final String TAG = "ScannerActivity";
    /**
     * Request code passed to the Play Services error dialog; onActivityResult is not overridden
     * here, so that result is not read.
     */
    private static final int RC_HANDLE_GMS = 9001;
    private CameraSourcePreview mPreview;
    private CameraSource mCameraSource;
    private ShowcaseView showcaseView;

    /**
     * Read once in onCreate; "device" selects QR mode, and any other value, null included, selects
     * MAC mode.
     */
    private String mode;

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_scanner);
        mPreview = findViewById(R.id.scanner_view);
        mode = getIntent().getStringExtra("mode");

        //Showcase for barcode positioning
        showcaseView = new ShowcaseView.Builder(this)
                .withNewStyleShowcase()
                .setTarget(new ViewTarget(mPreview))
                .setShowcaseDrawer(new CustomShowcaseView(getResources()))
                .build();
        showcaseView.setDetailTextAlignment(Layout.Alignment.ALIGN_CENTER);
        showcaseView.forceTextPosition(3);
        // The showcase's own button is hidden, and the manual-entry button below is added to the
        // overlay so that it is drawn on top of it.
        showcaseView.hideButton();

        //button to add manually
        final RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        final int margin = (int) getResources().getDimension(R.dimen.button_margin);
        layoutParams.setMargins(margin, margin, margin, margin);
        Button button = new Button(this);
        button.setLayoutParams(layoutParams);
        button.setText(R.string.add_manually);
        button.setBackgroundColor(ContextCompat.getColor(this, R.color.accent));
        button.setTextColor(ContextCompat.getColor(this, R.color.white));
        final int paddingLR =
                getResources().getDimensionPixelSize(R.dimen.card_text_padding_widgets);
        button.setPadding(paddingLR, 0, paddingLR, 0);
        button.setOnClickListener(view -> addControllerManually());
        // In device mode the button keeps its place in the layout but is invisible, so manual
        // entry is offered only in MAC mode.
        if (isDeviceMode()) {
            button.setVisibility(View.INVISIBLE);
        }

        showcaseView.addView(button);
        // Runs last, after showcaseView exists, because both permission callbacks write their text
        // into it.
        checkPermission();
    }

    /**
     * blinking animation for the given view
     */
    private void startBlinking(final View view) {
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.blinking);
        view.startAnimation(animation);
    }

    @SuppressLint("MissingPermission")
    private void createCameraSource() {
        final Context context = getApplicationContext();

        // The detector uses default settings; each detected barcode goes through a MultiProcessor
        // to a tracker from BarcodeTrackerFactory, which gets this activity as its
        // BarcodeUpdateListener.
        final BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(this);
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());

        // A detector that is not operational is only logged, and the camera source is still built
        // with it.
        if (!barcodeDetector.isOperational()) {
            // The detector's native dependencies are not available yet; low storage is logged
            // as a possible cause.
            Log.w(TAG, "Detector dependencies are not yet available.");

            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the current sticky broadcast for the filter, so
            // a non-null result means the low-storage broadcast is in effect.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Log.w(TAG, "low storage error");
            }
        }

        //noinspection deprecation
        mCameraSource = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(0)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .setFlashMode(null)
                .build();
    }

    private boolean isDeviceMode() {
        // The constant comes first, so a missing "mode" extra yields false rather than a
        // NullPointerException.
        return "device".equals(mode);
    }

    /**
     * initialization barcode camera if we have permission
     */
    private void checkPermission() {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Log.i(TAG, "onPermissionGranted");
                // The camera source exists only from this point on; startCameraSource does nothing
                // until it is set.
                createCameraSource();
                startBlinking(findViewById(R.id.blinkView));
                showcaseView.setContentText(isDeviceMode()
                        ? getString(R.string.place_the_scanner_at_the_device_barcode)
                        : getString(R.string.place_the_scanner_at_the_controller_barcode));
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                // The toast lists each denied permission on its own line, followed by the denial
                // message.
                StringBuilder sb = new StringBuilder();
                for (String str : deniedPermissions) {
                    sb.append(str).append("\n");
                }
                Toast.makeText(ScannerActivity.this, sb.append(getString(R.string.permission_denied))
                                                       .toString(), Toast.LENGTH_LONG)
                     .show();
                showcaseView.setContentText(getString(R.string.need_camera_permission));
            }
        };
        new TedPermission(this)
                .setPermissionListener(permissionlistener)
                .setPermissions(Manifest.permission.CAMERA)
                .check();
    }

    /**
     * add Controller Manually This method is invoked when user click "add manually" button
     */
    private void addControllerManually() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.controller_mac_address);
        // Set up the input
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        builder.setView(input);
        // Set up the buttons
        builder.setPositiveButton(R.string.ok,
                (dialog, which) -> checkMac(String.valueOf(input.getText())));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
        AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The input's layout params come from the container the dialog added it to, so the
                // margins are set once the dialog is shown rather than while it is built.
                FrameLayout.LayoutParams layoutParams =
                        (FrameLayout.LayoutParams) input.getLayoutParams();
                layoutParams.setMargins(
                        (int) getResources().getDimension(R.dimen.activity_horizontal_margin),
                        0,
                        (int) getResources().getDimension(R.dimen.activity_horizontal_margin),
                        0);
                input.setLayoutParams(layoutParams);

                input.addTextChangedListener(new TextWatcher() {

                    // Last accepted formatted text. It is null until the first edit, and it is
                    // used both to detect a deleted colon and to restore the text when too many
                    // digits are typed.
                    private String mPreviousMac = null;

                    @Override
                    public void beforeTextChanged(final CharSequence s,
                                                  final int start,
                                                  final int count,
                                                  final int after) {

                    }

                    @SuppressLint("SetTextI18n")
                    @Override
                    public void afterTextChanged(final Editable s) {

                    }

                    @Override
                    public void onTextChanged(final CharSequence s,
                                              final int start,
                                              final int before,
                                              final int lenght) {

                        // The callback arguments are ignored; on every change the whole text is
                        // read again, uppercased, stripped down to hex digits and formatted again.
                        String inputMac = input.getText().toString().toUpperCase();
                        String mac = clearNonMacCharacters(inputMac);
                        int selectionStart = input.getSelectionStart();
                        mac = formatMacAddress(mac);
                        mac = handleColonDeletion(inputMac, mac, selectionStart);
                        // setMacEdit decides whether to accept the edit from the digit count of
                        // the typed text, not of the formatted one.
                        setMacEdit(clearNonMacCharacters(inputMac), mac);
                    }

                    // Compares the colons now in the typed text with those last shown. Example:
                    // deleting the last colon of "AA:BB:" gives "AA:BB" with the cursor at 5.
                    // Formatting again would bring back "AA:BB:", so the character before the
                    // cursor is cut from that, giving "AA:B:", then "AAB", and finally "AA:B".
                    // Deleting a colon therefore also deletes the digit before it.
                    private String handleColonDeletion(final String macWithColon,
                                                       final String mac,
                                                       final int selectionStart) {
                        if (mPreviousMac != null && mPreviousMac.length() > 1) {
                            int previousColonCount = colonCount(mPreviousMac);
                            int currentColonCount = colonCount(macWithColon);
                            if (currentColonCount < previousColonCount) {
                                // a colon was deleted: also remove the character before the cursor
                                String substring = mac;
                                // With the cursor at 0 the substring call throws, and the
                                // formatted text is kept unchanged.
                                try {
                                    substring = mac.substring(0, selectionStart - 1) +
                                                mac.substring(selectionStart);
                                } catch (StringIndexOutOfBoundsException ignored) {
                                }

                                return formatMacAddress(clearNonMacCharacters(substring));
                            }
                        }
                        return mac;
                    }

                    // A colon follows every complete pair, so partial input shows where the next
                    // pair starts: "AABBC" becomes "AA:BB:C" and "AABB" becomes "AA:BB:". Only at
                    // exactly 12 digits is the trailing colon dropped, giving, for example,
                    // "AA:BB:CC:DD:EE:FF", 17 characters long.
                    private String formatMacAddress(String mac) {
                        StringBuilder sb = new StringBuilder();
                        int i = 0;
                        for (int p = 0; p < mac.length(); p++) {
                            sb.append(mac.charAt(p));
                            i++;
                            if (i == 2) {
                                sb.append(":");
                                i = 0;
                            }
                        }
                        if (mac.length() == 12) {
                            sb = new StringBuilder(sb.substring(0, sb.length() - 1));
                        }
                        return sb.toString();
                    }

                    private int colonCount(final String text) {
                        // Removing every character except colons leaves a string whose length is
                        // the colon count.
                        return text.replaceAll("[^:]", "").length();
                    }

                    private String clearNonMacCharacters(final String text) {
                        // Lowercase digits pass here, but onTextChanged has already uppercased the
                        // text.
                        return text.replaceAll("[^A-Fa-f0-9]", "");
                    }

                    private void setMacEdit(final String mac, final String macWithSeparators) {
                        // Removed while the text is replaced, because setText would otherwise call
                        // onTextChanged again and recurse.
                        input.removeTextChangedListener(this);
                        // With up to 12 digits the new text is shown and remembered; a thirteenth
                        // digit brings back mPreviousMac, so the extra character is discarded.
                        if (mac.length() <= 12) {
                            input.setText(macWithSeparators);
                            mPreviousMac = macWithSeparators;
                        } else {
                            input.setText(mPreviousMac);
                        }
                        if (!TextUtils.isEmpty(input.getText())) {
                            // The cursor is moved to the end after each rewrite, because the old
                            // position no longer matches the reformatted text.
                            input.setSelection(input.getText().length());
                        }
                        input.addTextChangedListener(this);
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * Function called when barcode detected
     */
    @Override
    public void onBarcodeDetected(final Barcode barcode) {
        String barcodeValue = barcode.rawValue;
        Log.v(TAG, "onBarcodeDetected: " + barcodeValue);
        // Device mode accepts any scanned value; in MAC mode a value that is not a valid MAC is
        // ignored and scanning goes on.
        if (isDeviceMode()) {
            checkQr(barcodeValue);
        } else {
            checkMac(barcodeValue);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to the screen, so it also retries once a camera
        // source has been created.
        startCameraSource();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPreview != null) {
            // stop here pairs with the start in onResume, while release happens only once, in
            // onDestroy.
            mPreview.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            mPreview.release();
        }
    }

    /**
     * Starts or restarts the camera source, if it exists.
     */
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // This only reports the problem through the Play Services dialog; the code still goes on
        // to start the camera source.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    private void checkMac(final String mac) {
        // Only colons are removed, so a scanned value with other separators or with lowercase
        // digits, such as "aa:bb:cc:dd:ee:ff", fails validation.
        String macWithoutSeparators = mac.replaceAll(":", "");
        Log.i(TAG, "checkMac: " + macWithoutSeparators);
        if (isValidMac(macWithoutSeparators)) {
            // Inserts a colon after each pair that is followed by more text: "AABBCCDDEEFF"
            // becomes "AA:BB:CC:DD:EE:FF".
            String macWithSeparators = macWithoutSeparators.replaceAll(".{2}(?=.)", "$0:");
            setResult(Activity.RESULT_OK, getResultIntent(getString(R.string.mac), macWithSeparators));
            finish();
        }
    }

    private void checkQr(final String qr) {
        Log.i(TAG, "checkQr " + qr + " " + qr.length());
        // The raw scanned value is returned unchecked under the qrcode key.
        setResult(Activity.RESULT_OK, getResultIntent(getString(R.string.qrcode), qr));
        finish();
    }

    private boolean isValidMac(final String mac) {
        Pattern macPattern = Pattern.compile("[A-F0-9]{12}");
        Matcher m = macPattern.matcher(mac);
        // find alone would also match 12 hex digits inside a longer string; the length check makes
        // the whole value exactly 12 uppercase hex digits. "aabbccddeeff" fails because lowercase
        // letters are not in the class.
        return m.find() && mac.length() == 12;
    }

    private Intent getResultIntent(final String key, final String value) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(key, value);
        return resultIntent;
    }

    /**
     * Draws the showcase overlay: the whole bitmap is filled with the showcase colour, a rectangle
     * of the configured size around the target is made transparent, and the hint image for the
     * current mode is drawn at the top centre.
     */
    private class CustomShowcaseView implements ShowcaseDrawer {

        private final float        width;
        private final float        height;
        private final int          screenWidth;
        private final int          screenHeight;
        private final RectF        renderRect;
        private final Paint        basicPaint;
        private final Paint        eraserPaint;
        private final int          eraseColour;

        CustomShowcaseView(Resources resources) {
            Point size = new Point();
            // The screen size is read once, when the drawer is created, and later used to size and
            // centre the hint image.
            getWindowManager().getDefaultDisplay().getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
            width = resources.getDimension(R.dimen.custom_showcase_width);
            height = resources.getDimension(R.dimen.custom_showcase_height);

            PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
            eraserPaint = new Paint();
            eraserPaint.setColor(0xFF00FF);
            // With zero alpha under MULTIPLY, both the resulting alpha and colour come out as
            // zero, so any rectangle drawn with this paint becomes fully transparent and the
            // preview shows through.
            eraserPaint.setAlpha(0);
            eraserPaint.setXfermode(porterDuffXfermode);
            eraserPaint.setAntiAlias(true);

            this.eraseColour = resources.getColor(R.color.colorShowCase);

            basicPaint = new Paint();
            basicPaint.setAntiAlias(true);
            basicPaint.setFilterBitmap(true);
            basicPaint.setDither(true);

            renderRect = new RectF();
        }

        @Override
        public void setShowcaseColour(final int i) {

        }

        @Override
        public void drawShowcase(final Bitmap buffer, final float x, final float y, final float scaleMultiplier) {
            Canvas bufferCanvas = new Canvas(buffer);
            // The window is centred on the target point x, y; scaleMultiplier is not used, so the
            // window's size stays fixed.
            renderRect.left = x - width / 2;
            renderRect.right = x + width / 2;
            renderRect.top = y - height / 2;
            renderRect.bottom = y + height / 2;
            bufferCanvas.drawRect(renderRect, eraserPaint);
        }

        @Override
        public int getShowcaseWidth() {
            return (int) width;
        }

        @Override
        public int getShowcaseHeight() {
            return (int) height;
        }

        @Override
        public float getBlockedRadius() {
            // The window's width is reported as the blocked radius.
            return width;
        }

        @Override
        public void setBackgroundColour(final int i) {

        }

        @Override
        public void erase(final Bitmap bitmap) {
            // Fills the whole buffer with the overlay colour before drawShowcase cuts the window
            // out of it.
            bitmap.eraseColor(eraseColour);
        }

        @SuppressLint("DrawAllocation")
        @Override
        public void drawToCanvas(final Canvas canvas, final Bitmap bitmap) {
            // The hint image is decoded again on every draw, the QR image in device mode and the
            // barcode image otherwise.
            Bitmap tempIcon = BitmapFactory.decodeResource(getResources(),
                    isDeviceMode() ? R.drawable.showcase_qr: R.drawable.showcase1);
            canvas.drawBitmap(bitmap, 0, 0, basicPaint);
            // The image is a square one 3.2th of the screen height. Example: a 1080 by 1920 screen
            // gives a 600-pixel square placed 540 − 300 = 240 pixels from the left, centred
            // horizontally at the top.
            int icon_width_height = (int) (screenHeight / 3.2);
            int widthOffset = (screenWidth / 2) - (icon_width_height / 2);
            canvas.drawBitmap(Bitmap.createScaledBitmap(tempIcon, icon_width_height,
                                                        icon_width_height, true), widthOffset, 0,
                              basicPaint);
        }
    }
}
