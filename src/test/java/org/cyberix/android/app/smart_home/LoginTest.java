/*
 * Covers the login screen from a fresh launch. With no account stored, the launcher opens
 * LoginActivity. The server-URL dialog checks and stores its input, the eye button switches the
 * password's input variation, and Host.login carries user1 through to the main screen.
 * findEditText searches depth-first for the first EditText, which is how the dialog's field is
 * reached.
 */
package org.cyberix.android.app.smart_home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.cyberix.android.app.smart_home.ui.activity.LoginActivity;
import org.cyberix.android.iotapi.net.utils.Utils;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start: the login form, its server-URL dialog, the password eye, and logging in. */
public class LoginTest extends AppTest {

    @Test
    public void withNoAccountTheLauncherShowsTheLoginForm() {
        Activity activity = Host.launch();
        assertTrue(activity instanceof LoginActivity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.username).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.password).getVisibility());
    }

    @Test
    public void serverUrlDialogRefusesABadUrlAndStoresAGoodOne() {
        Activity activity = Host.launch();
        activity.findViewById(R.id.server_url_button).performClick();
        Host.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The field is found by searching the dialog window for its first EditText.
        EditText field = findEditText(dialog.getWindow().getDecorView());

        field.setText("not a url");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A rejected URL gives a toast and leaves the dialog open for another try.
        assertEquals(activity.getString(R.string.wrong_server_url), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        field.setText("127.0.0.1:9073");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("https://127.0.0.1:9073", Utils.getAuthIOT().getServerUrl());
    }

    @Test
    public void theEyeButtonShowsAndHidesThePassword() {
        Activity activity = Host.launch();
        EditText password = activity.findViewById(R.id.password);
        View eye = activity.findViewById(R.id.button_password);
        eye.performClick();
        // Masking with TYPE_MASK_VARIATION keeps only the variation bits, dropping the class and
        // flags, so only the visible or hidden state is compared.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                password.getInputType() & InputType.TYPE_MASK_VARIATION);
        eye.performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD,
                password.getInputType() & InputType.TYPE_MASK_VARIATION);
    }

    @Test
    public void loggingInAsUser1ReachesTheMainScreenThroughTheSplash() {
        // The main screen is recognised by its toolbar.
        assertNotNull(Host.login("user1").findViewById(R.id.toolbar));
    }

    /**
     * Returns the view itself when it is an EditText, otherwise the first match among its children
     * in order, or null when there is none.
     */
    static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
