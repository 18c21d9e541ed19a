/*
 * Runs a form screen that creates a new camera, or edits the one passed in the "camera" extra,
 * using the "houseId" and user-info extras for the house and the platform choices. onCreate reads
 * the extras and initViews fills the form. In create mode a checkbox swaps the parameter form for
 * a Flussonic agent form that works by agent ID or by QR code. The apply menu item dispatches to
 * one of three attempt methods; each validates its own fields and calls CamerasClient on a new
 * thread, with results handled on the main thread. A successful add or update refetches the
 * camera, returns it with RESULT_EDIT and finishes, and an add also opens CameraActivity; a
 * CameraMessage from EventBus while the screen is started ends it the same way.
 */
package org.cyberix.android.app.smart_home.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.ui.view.editspinner.ClickToSelectEditText;
import org.cyberix.android.app.smart_home.ui.view.editspinner.DaysValue;
import org.cyberix.android.app.smart_home.ui.view.editspinner.Listable;
import org.cyberix.android.iotapi.entity.account.UserInfo;
import org.cyberix.android.iotapi.entity.camera.Camera;
import org.cyberix.android.iotapi.net.CamerasClient;
import org.cyberix.android.iotapi.net.messages.CameraMessage;
import org.cyberix.android.iotapi.net.messages.VariableMessage;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class CreateCameraActivity extends AppCompatActivity
{
    public static final int RESULT_DELETE = 10;
    /**
     * Result code that finishCameraEdit sets after both an add and an update, with the camera in
     * the "camera" extra.
     */
    public static final int RESULT_EDIT = 11;
    private static final String TAG = "CreateCameraActivity";

    private Toolbar mToolbar;

    private EditText mCameraName;
    private EditText mCameraIp;
    private EditText mCameraPort;
    private EditText mCameraLogin;
    private EditText mCameraPassword;
    private EditText mEditQRCameraTitle;
    private EditText mEditQRCameraWifiName;
    private EditText mEditQRCameraWifiPassword;
    private EditText mCameraParameters;
    private EditText mFlussonicAgentID;
    /**
     * Platform selector filled from the user's platform list; its raw text is what gets sent as
     * the platform type.
     */
    private ClickToSelectEditText mPlatformEdit;
    /**
     * The DVR depth and lock-day selectors share one list of day values.
     */
    private ClickToSelectEditText mDvrDepth;
    private ClickToSelectEditText mDvrLockDays;
    private EditText mDvrSpace;
    /**
     * Offered only in create mode. While checked, apply goes through the agent or QR flow instead
     * of the parameter form; once an agent lookup succeeds, the box is unchecked, hidden and
     * disabled.
     */
    private CheckBox mCheckBoxFlussonicAgent;
    private CheckBox mCheckBoxMotionDetector;

    /**
     * House the camera belongs to; it is sent with new cameras and QR requests and set on
     * agent-lookup results.
     */
    private String mHouseId;
    private UserInfo mUserInfo;

    /**
     * One progress dialog reference shared by every request; each new request overwrites it, and
     * callbacks dismiss whatever it holds at that moment.
     */
    private MaterialDialog mProgressDialog;
    /**
     * Null in create mode, otherwise the camera being edited. It is later replaced by an
     * agent-lookup result, a refetched camera or a CameraMessage camera, and it is what the result
     * intent returns.
     */
    private Camera mCamera;

    /**
     * Reads the extras before initViews, which branches on mCamera and reads mUserInfo; without a
     * "camera" extra getSerializableExtra yields null and the screen runs in create mode.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_create_camera );

        mCamera = (Camera) getIntent().getSerializableExtra( "camera" );
        mHouseId = getIntent().getStringExtra("houseId");
        mUserInfo = (UserInfo) getIntent().getSerializableExtra(getString( R.string.key_extra_userinfo ) );
        initViews();

    }

    /**
     * Zero animation resources turn off the window transition for the switch that paused this
     * activity.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        overridePendingTransition( 0, 0 );
    }

    /**
     * Binds views, fills the day and platform selectors, then branches on mCamera: create mode
     * installs the checkbox listener and defaults, and edit mode copies the camera's fields and
     * hides the agent controls. mUserInfo and its platform list must be non-null here, since both
     * are dereferenced without checks.
     */
    private void initViews()
    {
        mToolbar = (Toolbar) findViewById( R.id.toolbar );
        mCameraName = (EditText) findViewById( R.id.edit_camera_name );
        mCameraIp = (EditText) findViewById( R.id.edit_camera_ip );
        mCameraPort = (EditText) findViewById( R.id.edit_camera_port );
        mCameraLogin = (EditText) findViewById( R.id.edit_camera_login );
        mCameraPassword = (EditText) findViewById( R.id.edit_camera_password );
        mEditQRCameraTitle = (EditText) findViewById( R.id.edit_qr_camera_title );
        mEditQRCameraWifiName = (EditText) findViewById( R.id.edit_qr_camera_wifi_name );
        mEditQRCameraWifiPassword = (EditText) findViewById( R.id.edit_qr_camera_wifi_password );
        mCameraParameters = (EditText) findViewById( R.id.edit_camera_params );
        mPlatformEdit = (ClickToSelectEditText) findViewById( R.id.platform_type );
        mFlussonicAgentID = (EditText) findViewById( R.id.edit_flussonic_agent );
        mCheckBoxFlussonicAgent = (CheckBox) findViewById( R.id.checkBoxFlussonicAgent );
        mDvrDepth = (ClickToSelectEditText) findViewById( R.id.dvr_deep );
        mDvrLockDays = (ClickToSelectEditText) findViewById( R.id.dvr_lock_days );
        mDvrSpace = (EditText) findViewById( R.id.dvr_space );
        mCheckBoxMotionDetector = (CheckBox) findViewById( R.id.check_camera_events );

        // Sixteen fixed day choices: 0 through 7, then 10, 14, 30, 40, 60, 120, 180 and 365. The
        // same list instance backs both DVR selectors.
        final List<DaysValue> daysList = new ArrayList<>();
        daysList.add(new DaysValue(String.valueOf(0)));
        daysList.add(new DaysValue(String.valueOf(1)));
        daysList.add(new DaysValue(String.valueOf(2)));
        daysList.add(new DaysValue(String.valueOf(3)));
        daysList.add(new DaysValue(String.valueOf(4)));
        daysList.add(new DaysValue(String.valueOf(5)));
        daysList.add(new DaysValue(String.valueOf(6)));
        daysList.add(new DaysValue(String.valueOf(7)));
        daysList.add(new DaysValue(String.valueOf(10)));
        daysList.add(new DaysValue(String.valueOf(14)));
        daysList.add(new DaysValue(String.valueOf(30)));
        daysList.add(new DaysValue(String.valueOf(40)));
        daysList.add(new DaysValue(String.valueOf(60)));
        daysList.add(new DaysValue(String.valueOf(120)));
        daysList.add(new DaysValue(String.valueOf(180)));
        daysList.add(new DaysValue(String.valueOf(365)));
        mDvrDepth.setItems(daysList);
        mDvrLockDays.setItems(daysList);

        mCameraName.requestFocus();

        // Switching to a password input type can replace the field's font, so the typeface is read
        // before and restored after; the WiFi password field gets the same treatment.
        final Typeface tf = mCameraPassword.getTypeface();
        mCameraPassword.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
        mCameraPassword.setTypeface( tf );

        final Typeface tf2 = mEditQRCameraWifiPassword.getTypeface();
        mEditQRCameraWifiPassword.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
        mEditQRCameraWifiPassword.setTypeface( tf2 );

        List<String> platforms = mUserInfo.platforms;

        List<Listable> platformList = new ArrayList<>();
        Timber.tag( TAG ).i( "mUserInfo.platforms %s", mUserInfo.platforms );
        for (String platform : mUserInfo.platforms)
        {
            // A platform is shown and saved under its own name (a DaysValue label adds "days").
            platformList.add(new Listable()
            {
                @Override
                public String getLabel()
                {
                    return platform;
                }

                @Override
                public String getValue()
                {
                    return platform;
                }
            }) ;
        }
        mPlatformEdit.setItems(platformList);
        // The selector is locked when exactly one platform exists, so that one stays chosen; with
        // none or with several it stays editable.
        mPlatformEdit.setEnabled(platforms.size() != 1);

        if( mCamera == null )
        {
            mToolbar.setTitle( getString( R.string.create_camera ) );
            // Default RTSP path prefilled for a new camera; edit mode shows the stored value
            // instead.
            mCameraParameters.setText( "/H264?ch=1&subtype=0" );

            // Only create mode gets this listener. It swaps between the agent layouts and the
            // parameter layout each time the box changes state.
            mCheckBoxFlussonicAgent.setOnCheckedChangeListener( (buttonView, isChecked) ->
            {
                if( isChecked )
                {
                    switchToFlussonicAgentView();
                }
                else
                {
                    switchToCameraParamsView();
                }
            } );

            // A new camera starts on the first platform entry with motion detection off.
            mPlatformEdit.setSelectedItem(0);
            mCheckBoxMotionDetector.setChecked( false );
        }
        else
        {
            mCameraName.setText( mCamera.getTitle() );
            // Moves the cursor to the end of the title; an empty or null title skips this, so
            // length() is never called on null.
            if( !TextUtils.isEmpty( mCamera.getTitle() ) )
            {
                mCameraName.setSelection( mCamera.getTitle().length() );
            }
            mCameraIp.setText( mCamera.getIp() );
            mCameraPort.setText( mCamera.getPort() );
            mCameraLogin.setText( mCamera.getLogin() );
            mCameraPassword.setText( mCamera.getPassword() );
            mCameraParameters.setText( mCamera.getRtspParameters() );

            // The stored platform selects its own entry; one the user's list lacks is shown as
            // stored, so saving keeps it.
            final int platformIndex = platforms.indexOf( mCamera.getPlatformType() );
            if( platformIndex >= 0 )
                mPlatformEdit.setSelectedItem( platformIndex );
            else
                mPlatformEdit.setText( mCamera.getPlatformType() );

            mToolbar.setTitle( getString( R.string.edit_camera ) );

            // Edit mode hides the Flussonic header, the agent layout and the checkbox, so an
            // existing camera is changed only through the parameter form.
            findViewById( R.id.camera_byAgentID_layout ).setVisibility( View.GONE );
            findViewById( R.id.camera_flussonic_header_layout ).setVisibility( View.GONE );
            findViewById( R.id.checkBoxFlussonicAgent ).setVisibility( View.GONE );

            // Stored day values are wrapped in DaysValue labels so the field text has the same
            // form as the list entries, even for a value the list lacks.
            mDvrDepth.setText(new DaysValue(mCamera.getDvrDepth()).getLabel());
            mDvrLockDays.setText(new DaysValue(mCamera.getDvrLockDays()).getLabel());
            mDvrSpace.setText( mCamera.getDvrSpace() );


            mCheckBoxMotionDetector.setChecked( mCamera.isMotionDetectionEnabled() );
        }

        // Runs after the title is chosen; getSupportActionBar only returns the toolbar once
        // setSupportActionBar has run, which the up arrow relies on.
        setSupportActionBar( mToolbar );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
    }

    /**
     * Hides the parameter form and shows the Flussonic header plus either the agent-ID layout or
     * the QR layout, chosen by the current radio state, so the form matches the radio whenever the
     * box is checked again.
     */
    private void switchToFlussonicAgentView()
    {
        findViewById( R.id.camera_params_layout ).setVisibility( View.GONE );

        final boolean checked = ((RadioButton) findViewById( R.id.radioByAgentID )).isChecked();
        if( checked )
        {
            findViewById( R.id.camera_byAgentID_layout ).setVisibility( View.VISIBLE );
            findViewById( R.id.camera_byQrCode_layout ).setVisibility( View.GONE );

            mFlussonicAgentID.requestFocus();
        }
        else
        {
            findViewById( R.id.camera_byAgentID_layout ).setVisibility( View.GONE );
            findViewById( R.id.camera_byQrCode_layout ).setVisibility( View.VISIBLE );
        }
        findViewById( R.id.camera_flussonic_header_layout ).setVisibility( View.VISIBLE );
    }

    /**
     * Reverses switchToFlussonicAgentView: shows only the parameter layout and returns focus to
     * the name field.
     */
    private void switchToCameraParamsView()
    {
        findViewById( R.id.camera_params_layout ).setVisibility( View.VISIBLE );
        findViewById( R.id.camera_byAgentID_layout ).setVisibility( View.GONE );
        findViewById( R.id.camera_byQrCode_layout ).setVisibility( View.GONE );
        findViewById( R.id.camera_flussonic_header_layout ).setVisibility( View.GONE );

        mCameraName.requestFocus();
    }

    /**
     * Validates the parameter form and sends it as an update or an add. Only name and IP are
     * required, and they are checked in order, so with both empty only the name error shows and
     * takes focus. Example: name "Gate" with IP empty gives the IP error, focus on IP, and no
     * request.
     */
    private void attemptParamsChanges()
    {
        // Clears old errors first so a field fixed since the last tap does not keep its message.
        mCameraName.setError( null );
        mCameraIp.setError( null );

        String cameraName = mCameraName.getText().toString();
        String cameraIp = mCameraIp.getText().toString();
        String cameraPort = mCameraPort.getText().toString();
        String cameraLogin = mCameraLogin.getText().toString();
        String cameraPassword = mCameraPassword.getText().toString();
        String cameraParameters = mCameraParameters.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if( TextUtils.isEmpty( cameraName ) )
        {
            mCameraName.setError( getString( R.string.error_camera_name_required ) );
            focusView = mCameraName;
            cancel = true;
        }
        else if( TextUtils.isEmpty( cameraIp ) )
        {
            mCameraIp.setError( getString( R.string.error_camera_ip_required ) );
            focusView = mCameraIp;
            cancel = true;
        }

        if( cancel )
        {
            focusView.requestFocus();
        }
        else
        {
            // Build the camera and either update it or add it as a new one
            Camera.Builder camera = Camera.newBuilder()
                    .setId( mCamera != null ? mCamera.getId() : null )
                    .setHouseId(mHouseId)
                    .setTitle( cameraName )
                    .setAddress( cameraIp, cameraPort )
                    .setTitle( cameraName )
                    .setAuth(cameraLogin, cameraPassword)
                    .setPlatformType(String.valueOf(mPlatformEdit.getText()))
                    .setRtspParameters( cameraParameters )
                    .setDvrDepth(mDvrDepth.getNumberValue())
                    .setDvrLockDays(mDvrLockDays.getNumberValue())
                    .setDvrSpace( mDvrSpace.getText().toString() )
                    .setMotionDetectorEnabled( String.valueOf( mCheckBoxMotionDetector.isChecked() ) );

            // The id is copied from mCamera, or null when creating. The motion flag goes in as the
            // string "true" or "false", and the platform as the selector's raw text, which for an
            // unlisted stored platform is that stored name.
            Camera cam = camera.build();

            Timber.tag( TAG ).i( "Apply , getId " + cam.getId() + " " );

            // Updates only while the checkbox is still enabled and the camera has an id. After an
            // agent lookup the box is disabled, so the fetched camera, id included, goes through
            // addCamera; a new camera has a null id and is added as well.
            if( mCheckBoxFlussonicAgent.isEnabled() && !TextUtils.isEmpty( cam.getId() ) )
            {
                updateCamera( cam );
            }
            else
            {
                addCamera(cam);
            }
        }
    }

    /**
     * Looks up a camera by Flussonic agent ID and, on success, loads it into the parameter form
     * instead of finishing; the user then confirms with apply again.
     */
    private void attemptFlussonicAgentChanges()
    {
        mFlussonicAgentID.setError( null );
        View focusView = null;
        boolean cancel;

        final String flussonicAgentID = mFlussonicAgentID.getText().toString();
        // An empty ID stops here with an error and focus on the field; no dialog or request is
        // started.
        if( TextUtils.isEmpty( flussonicAgentID ) )
        {
            mFlussonicAgentID.setError( getString( R.string.error_camera_agent_required ) );
            focusView = mFlussonicAgentID;
            cancel = true;
        }
        else
        {
            cancel = false;
        }
        if( cancel )
        {
            focusView.requestFocus();
        }
        else
        {
            // Show a progress dialog and attempt to add a camera
            mProgressDialog = new MaterialDialog.Builder( this )
                    .content( getString( R.string.adding_camera ) )
                    .progress( true, 0 )
                    .cancelable( false )
                    .show();

            // The non-cancelable dialog stays up until onError or onNext dismisses it.
            final CamerasClient camerasClient = new CamerasClient();
            camerasClient
                    .flussonicAgentCamera( flussonicAgentID )
                    .subscribeOn( Schedulers.newThread() )
                    .observeOn( AndroidSchedulers.mainThread() )
                    .subscribe( new DisposableObserver<Camera>()
                    {
                        @Override
                        public void onComplete()
                        {
                            Timber.tag( TAG ).i( "addCamera onCompleted" );
                        }

                        @Override
                        public void onError( final Throwable e )
                        {
                            e.printStackTrace();
                            Timber.tag( TAG ).e( "addCamera onError %s", e.getMessage() );
                            // Picks a message by searching the error text: invalid parameters
                            // first, then not found, then access denied, otherwise a generic
                            // failure. A null message falls through to the generic toast.
                            if (e.getMessage() != null && e.getMessage().contains("Invalid parameters"))
                            {
                                Toast.makeText(CreateCameraActivity.this, getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
                            }else if (e.getMessage() != null && e.getMessage().contains("not found"))
                            {
                                Toast.makeText(CreateCameraActivity.this, "Agent ID не найден", Toast.LENGTH_SHORT).show();
                            }else if (e.getMessage() != null && e.getMessage().contains("Access denied"))
                            {
                                Toast.makeText(CreateCameraActivity.this, "В доступе отказано", Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(CreateCameraActivity.this, "Не удалось добавить камеру", Toast.LENGTH_SHORT).show();
                            }
                            if( mProgressDialog != null )
                            {
                                mProgressDialog.dismiss();
                            }
                        }

                        @Override
                        public void onNext( final Camera camera )
                        {
                            if( mProgressDialog != null )
                            {
                                mProgressDialog.dismiss();
                            }

                            // Unchecking fires the create-mode listener, which switches back to
                            // the parameter layout. Hiding and disabling the box then keeps the
                            // agent flow from being chosen again and routes the next apply to
                            // addCamera.
                            mCheckBoxFlussonicAgent.setChecked( false );
                            mCheckBoxFlussonicAgent.setVisibility( View.GONE );
                            mCheckBoxFlussonicAgent.setEnabled( false );

                            Timber.tag( TAG ).i( "addCamera: " + camera.getId() + " " + camera.getTitle() + " "
                                                 + camera.getStreamUrl() );
                            // The fetched camera gets this screen's house before it becomes
                            // mCamera, whose id the next apply copies.
                            camera.setHouseId(mHouseId);
                            mCamera = camera;
                            mCameraName.setText( camera.getTitle() );
                            if( !TextUtils.isEmpty( camera.getTitle() ) )
                                mCameraName.setSelection( mCameraName.getText().length() );
                            mCameraIp.setText( camera.getIp() );
                            mCameraPort.setText( camera.getPort() );
                            mCameraLogin.setText( camera.getLogin() );
                            mCameraPassword.setText( camera.getPassword() );
                            mCameraParameters.setText( camera.getRtspParameters() );

                            // Connection fields come from the agent and are locked; title,
                            // platform, DVR and motion fields stay editable.
                            mCameraIp.setEnabled( false );
                            mCameraPort.setEnabled( false );
                            mCameraLogin.setEnabled( false );
                            mCameraPassword.setEnabled( false );
                            mCameraParameters.setEnabled( false );
                        }
                    } );
        }
    }

    /**
     * Requests QR content for a new camera from its title and WiFi credentials and shows it as an
     * image in a dialog; it never finishes the activity or sets a result. Title and WiFi name are
     * required and checked in that order; the WiFi password may be empty.
     */
    private void attemptFlussonicQrChanges()
    {
        Timber.i( "QR REQUEST" );
        boolean cancel;
        View focusView;
        final String cameraTitle = mEditQRCameraTitle.getText().toString();
        final String wifiName = mEditQRCameraWifiName.getText().toString();
        final String wifiPassword = mEditQRCameraWifiPassword.getText().toString();
        if( TextUtils.isEmpty( cameraTitle ) )
        {
            mEditQRCameraTitle.setError( getString( R.string.error_camera_name_required ) );
            focusView = mEditQRCameraTitle;
            cancel = true;
        }
        else if( TextUtils.isEmpty( wifiName ) )
        {
            mEditQRCameraWifiName.setError( getString( R.string.error_wifi_name_required ) );
            focusView = mEditQRCameraWifiName;
            cancel = true;
        }
        else
        {
            cancel = false;
            focusView = null;
        }

        if( cancel )
        {
            focusView.requestFocus();
        }
        else
        {
            // A request starts only when no dialog has been created yet or the last one reports
            // cancelled; otherwise the tap does nothing.
            if( mProgressDialog == null || mProgressDialog.isCancelled() )
            {
                // Show a progress dialog and request a QR code for the camera
                mProgressDialog = new MaterialDialog.Builder( this )
                        .content( getString( R.string.adding_camera ) )
                        .progress( true, 0 )
                        .cancelable( false )
                        .show();

                // generateQr receives the house id with the entered values and emits the text to
                // encode.
                new CamerasClient()
                        .generateQr( mHouseId, cameraTitle, wifiName, wifiPassword )
                        .subscribeOn( Schedulers.newThread() )
                        .observeOn( AndroidSchedulers.mainThread() )
                        .subscribe( new DisposableObserver<String>()
                        {
                            @Override
                            public void onNext( final String qrContent )
                            {
                                // The progress dialog is dismissed before the QR dialog is built,
                                // so the two do not stack.
                                mProgressDialog.dismiss();
                                Timber.i( "Generated QR" );
                                final AlertDialog.Builder builder = new AlertDialog.Builder( CreateCameraActivity.this );
                                final View dialogLayout = LayoutInflater.from( CreateCameraActivity.this )
                                                                        .inflate( R.layout.image_dialog, null );
                                builder.setView( dialogLayout );
                                builder.setNeutralButton(
                                        R.string.cancel,
                                        (dialog, which) ->
                                        {
                                            dialog.dismiss();
                                        } );

                                final AlertDialog dialog = builder.create();
                                // Rendering waits until the dialog is shown and then reads the
                                // decor view width as the QR side, so the code spans the dialog.
                                dialog.setOnShowListener( dialogInterface ->
                                {
                                    dialog.getButton( AlertDialog.BUTTON_NEUTRAL )
                                          .setTextColor( ContextCompat
                                                  .getColor( getBaseContext(), R.color.accent ) );

                                    final ImageView imageView = (ImageView) dialogLayout.findViewById( R.id.dialog_imageView );
                                    try
                                    {
                                        // A null bitmap from encodeAsBitmap leaves the image view
                                        // empty; a WriterException is only printed, and the dialog
                                        // stays blank.
                                        Bitmap bitmap = encodeAsBitmap(
                                                qrContent,
                                                dialog.getWindow().getDecorView().getWidth() );
                                        imageView.setImageBitmap( bitmap );
                                        imageView.invalidate();
                                    } catch( WriterException e )
                                    {
                                        e.printStackTrace();
                                    }
                                } );
                                dialog.show();
                            }

                            @Override
                            public void onError( final Throwable e )
                            {
                                // Any failure closes the progress dialog and shows one long toast.
                                mProgressDialog.dismiss();
                                Timber.e( e );
                                Toast.makeText( CreateCameraActivity.this,
                                        "Не удалось сгенерировать QR-код",
                                        Toast.LENGTH_LONG ).show();
                            }

                            @Override
                            public void onComplete()
                            {
                            }
                        } );
            }
        }
    }

    /**
     * Renders str as a square QR code, black on white, with side w, or the writer's smallest side
     * when w is smaller. Returns null if the writer rejects the arguments; a WriterException is
     * passed to the caller.
     */
    private Bitmap encodeAsBitmap(String str, final int w) throws WriterException
    {
        // Asks ZXing for a w by w QR matrix with default hints, then converts it row by row into
        // opaque black and white ARGB pixels.
        final BitMatrix result;
        try
        {
            result = new MultiFormatWriter().encode( str,
                    BarcodeFormat.QR_CODE, w, w, null );
        } catch( IllegalArgumentException iae )
        {
            // Unsupported format
            iae.printStackTrace();
            return null;
        }
        // Sizes come from the matrix rather than w, because the writer enlarges it when w is below
        // the code's minimum size.
        final int w1 = result.getWidth();
        final int h = result.getHeight();
        // One int per module: a 300 by 300 matrix needs 90,000 entries.
        final int[] pixels = new int[w1 * h];
        for( int y = 0; y < h; y++ )
        {
            // Row-major layout: in a 300-wide matrix, module x 5, y 2 lands at index 2 × 300 + 5 =
            // 605.
            int offset = y * w1;
            for( int x = 0; x < w1; x++ )
            {
                pixels[offset + x] = result.get( x, y ) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        // ARGB_8888 keeps the full-alpha colors; setPixels uses stride w1 to match the array rows.
        final Bitmap bitmap = Bitmap.createBitmap( w1, h, Bitmap.Config.ARGB_8888 );
        bitmap.setPixels( pixels, 0, w1, 0, 0, w1, h );

        return bitmap;
    }

    /**
     * Shows a blocking progress dialog and posts the new camera. Success does not finish directly:
     * it refetches the camera by the server's id with the dialog still up, and asks for
     * CameraActivity to open.
     */
    private void addCamera( final Camera camera )
    {
        mProgressDialog = new MaterialDialog.Builder( this )
                .content( getString( R.string.adding_camera ) )
                .progress( true, 0 )
                .cancelable( false )
                .show();

        final CamerasClient camerasClient = new CamerasClient();
        camerasClient
                .addCamera( camera )
                .subscribeOn( Schedulers.newThread() )
                .observeOn( AndroidSchedulers.mainThread() )
                .subscribe( new DisposableObserver<Camera>()
                {
                    @Override
                    public void onComplete()
                    {
                        Timber.tag( TAG ).i( "addCamera onCompleted" );
                    }

                    @Override
                    public void onError( final Throwable e )
                    {
                        e.printStackTrace();
                        Timber.tag( TAG ).e( "addCamera onError" );
                        // Only an invalid-parameters error gets a toast; any other failure just
                        // closes the dialog and leaves the form as it was.
                        if (e.getMessage() != null && e.getMessage().contains("Invalid parameters"))
                        {
                            Toast.makeText(CreateCameraActivity.this, getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
                        }
                        mProgressDialog.dismiss();
                    }

                    @Override
                    public void onNext( final Camera newCamera )
                    {
                        // Logs the returned id beside the title and stream URL of the camera that
                        // was sent.
                        Timber.tag( TAG ).i( "addCamera: " + newCamera.getId() + " " + camera.getTitle() + " " + camera.getStreamUrl() );
                        // The refetch uses the id the server assigned; true makes
                        // cameraDetailsRequest open CameraActivity after finishing.
                        cameraDetailsRequest( newCamera.getId(), true );
                    }

                } );
    }

    /**
     * Same flow as addCamera for an existing id, with the edit title in the dialog and no camera
     * screen opened afterwards.
     */
    private void updateCamera( final Camera camera )
    {
        mProgressDialog = new MaterialDialog.Builder( this )
                .content( getString( R.string.edit_camera ) )
                .progress( true, 0 )
                .cancelable( false )
                .show();

        final CamerasClient camerasClient = new CamerasClient();
        camerasClient
                .updateCamera( camera )
                .subscribeOn( Schedulers.newThread() )
                .observeOn( AndroidSchedulers.mainThread() )
                .subscribe( new DisposableObserver<Camera>()
                {
                    @Override
                    public void onComplete()
                    {
                        Timber.tag( TAG ).i( "updateCamera onCompleted" );
                    }

                    @Override
                    public void onError( final Throwable e )
                    {
                        e.printStackTrace();
                        Timber.tag( TAG ).e( "updateCamera onError" );
                        if (e.getMessage() != null && e.getMessage().contains("Invalid parameters"))
                        {
                            Toast.makeText(CreateCameraActivity.this, getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
                        }
                        mProgressDialog.dismiss();
                    }

                    @Override
                    public void onNext( final Camera cam )
                    {
                        Timber.tag( TAG ).i( "updateCamera: %s", cam.getTitle() );
                        cameraDetailsRequest( cam.getId(), false );
                    }

                } );
    }

    /**
     * Fetches the full camera by id, stores it as mCamera for the result intent and finishes, then
     * optionally opens CameraActivity with it. On failure only the progress dialog is closed; the
     * screen stays open and no result is set.
     */
    private void cameraDetailsRequest( final String id, final boolean needToLaunchCamera )
    {
        final CamerasClient camerasClient = new CamerasClient();
        camerasClient
                .getCamera( id )
                .subscribeOn( Schedulers.newThread() )
                .observeOn( AndroidSchedulers.mainThread() )
                .subscribe( new DisposableObserver<Camera>()
                {
                    @Override
                    public void onComplete()
                    {
                        Timber.tag( TAG ).i( "cameraDetailsRequest onCompleted" );
                    }

                    @Override
                    public void onError( final Throwable e )
                    {
                        e.printStackTrace();
                        Timber.tag( TAG ).e( "cameraDetailsRequest onError" );
                        mProgressDialog.dismiss();
                    }

                    @Override
                    public void onNext( final Camera newCamera )
                    {
                        mCamera = newCamera;
                        // finish only schedules teardown, so the launch below still runs from this
                        // finishing activity.
                        finishCameraEdit();

                        if( needToLaunchCamera )
                        {
                            launchCameraActivity( newCamera );
                        }
                    }
                } );
    }

    private void launchCameraActivity( final Camera camera )
    {
        Timber.tag( TAG ).i( "launchCameraActivity %s", camera.getTitle() );
        // setFlags replaces all flags, so it must come before addFlags; the camera travels under
        // the same "camera" key this screen reads.
        final Intent intent = new Intent( this, CameraActivity.class );
        intent.setFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
        intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
        intent.putExtra( "camera", camera );
        startActivity( intent );
    }

    /**
     * Shared end point for request success and CameraMessage events; the null check covers an
     * event that arrives before any dialog was made.
     */
    private void finishCameraEdit()
    {
        if( mProgressDialog != null )
        {
            mProgressDialog.dismiss();
        }

        setResult( RESULT_EDIT, getCameraIntent() );
        finish();
    }

    private Intent getCameraIntent()
    {
        final Intent intent = new Intent();
        intent.putExtra( "camera", mCamera );
        return intent;
    }

    /**
     * Only logs; variable updates do not change this screen.
     */
    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onMessageEvent( final VariableMessage variableMessage )
    {
        Timber.i( "variableMessage %s", variableMessage.value );
    }

    /**
     * Any CameraMessage delivered while the screen is started replaces mCamera and finishes with
     * RESULT_EDIT; nothing matches it against the camera being edited.
     */
    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onMessageEvent( final CameraMessage cameraMessage )
    {
        Timber.i( "cameraMessage %s", cameraMessage.camera );
        mCamera = cameraMessage.camera;
        finishCameraEdit();
    }

    /**
     * Unregistering here pairs with registering in onStart, so events arrive only while the screen
     * is visible and a restart does not register twice, which EventBus rejects.
     */
    @Override
    protected void onStop()
    {
        EventBus.getDefault().unregister( this );
        Timber.i( "onStop" );
        super.onStop();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Timber.i( "onStart" );
        EventBus.getDefault().register( this );
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        getMenuInflater().inflate( R.menu.menu_edit_camera, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId()) {
            // Apply routes by the checkbox and radio: checked with the agent-ID radio goes to the
            // agent lookup, checked otherwise goes to the QR request, and unchecked goes to the
            // parameter form. Edit mode hides the box, so the user cannot switch away from the
            // route it starts with.
            case R.id.action_apply:
                final boolean checked = mCheckBoxFlussonicAgent.isChecked();
                if( checked )
                {
                    if( ((RadioButton) findViewById( R.id.radioByAgentID )).isChecked() )
                    {
                        attemptFlussonicAgentChanges();
                    }
                    else
                    {
                        attemptFlussonicQrChanges();
                    }
                }
                else
                {
                    attemptParamsChanges();
                }
                return true;
            case R.id.action_delete:
                return true;
            // Up returns RESULT_CANCELED without saving anything.
            case android.R.id.home:
                setResult( RESULT_CANCELED );
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Click handler for the two radios; the cast assumes the view is a RadioButton. Only the
     * button that becomes checked acts, toggling the agent-ID and QR layouts and leaving the
     * header and parameter layout alone.
     */
    public void onRadioButton(final View view)
    {
        final boolean checked = ((RadioButton) view).isChecked();

        switch (view.getId())
        {
            case R.id.radioByAgentID:
                if (checked) {
                    Timber.i( "onCheckedChanged byAgentID 11" );
                    findViewById( R.id.camera_byAgentID_layout ).setVisibility( View.VISIBLE );
                    findViewById( R.id.camera_byQrCode_layout ).setVisibility( View.GONE );
                }
                break;
            case R.id.radioByQrCode:
                if (checked) {
                    Timber.i( "onCheckedChanged byQrCode 11" );
                    findViewById( R.id.camera_byAgentID_layout ).setVisibility( View.GONE );
                    findViewById( R.id.camera_byQrCode_layout ).setVisibility( View.VISIBLE );
                }
                break;
        }

    }

}
