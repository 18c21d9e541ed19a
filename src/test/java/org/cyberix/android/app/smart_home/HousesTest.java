/*
 * Drives the Home settings screen end to end. Each test logs in as user1 through openHomeSettings,
 * acts on the house spinner and its dialogs, then checks both the spinner rows and the server's
 * house list, which it reads back through HouseClient. The current house is checked through
 * AuthPreferences.getHouseId, which the tests poll with Host.waitFor because the switch completes
 * asynchronously. Drop-down rows are built straight from the adapter, so their buttons can be
 * clicked without opening the popup. The spinner holds one row more than there are houses: the
 * last row opens the create form.
 */
package org.cyberix.android.app.smart_home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

import org.cyberix.android.app.smart_home.auth.AuthPreferences;
import org.cyberix.android.app.smart_home.ui.activity.MainActivity;
import org.cyberix.android.iotapi.entity.house.House;
import org.cyberix.android.iotapi.net.HouseClient;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home settings: the houses of user1 listed, switched, created, renamed and removed. */
public class HousesTest extends AppTest {

    @Test
    public void choosingAnotherHouseMakesItTheCurrentOne() {
        Spinner spinner = openHomeSettings();
        // Three rows: the two houses of user1 plus the trailing row that opens the create form.
        assertEquals(3, spinner.getCount());
        // A row title joins the house title and address with a newline, then adds ", flat" when
        // the house has one; the second house has none.
        assertEquals("Home\n1 Main Street, 5", title(spinner.getSelectedView()));
        spinner.setSelection(1);
        Host.settle();
        // The new current id is stored asynchronously, so the test polls until it reads h2.
        Host.waitFor(() -> "h2".equals(new AuthPreferences().getHouseId("")));
        assertEquals("Country house\n7 Forest Lane", title(spinner.getSelectedView()));
    }

    @Test
    public void createdHouseIsAddedOnTheServerAndInTheList() {
        Spinner spinner = openHomeSettings();
        // Position 2 is the last row, past both houses, so clicking it opens the create dialog.
        dropDownRow(spinner, 2).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        fill(dialog, "Flat", "2 High Street", "12");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Host.waitFor(() -> spinner.getCount() == 4);
        assertEquals("House added", ShadowToast.getTextOfLatestToast());
        // The new house comes third in the server list, after the two existing ones.
        House created = houses().get(2);
        assertEquals("Flat 2 High Street 12", created.title + " " + created.address + " " + created.apartment);
    }

    @Test
    public void renamedHouseChangesOnTheServerAndInTheList() {
        Spinner spinner = openHomeSettings();
        spinner.getRootView().findViewById(R.id.renameHouse).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The rename dialog opens filled with the selected house's title.
        assertEquals("Home", ((EditText) dialog.getCustomView().findViewById(R.id.houseTitle)).getText().toString());
        fill(dialog, "Town house", "3 New Road", "5");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The test waits for the server to hold the new title, then settles so the spinner row is
        // rebound before it is read.
        Host.waitFor(() -> "Town house".equals(houses().get(0).title));
        Host.settle();
        assertEquals("3 New Road", houses().get(0).address);
        assertEquals("Town house\n3 New Road, 5", title(spinner.getSelectedView()));
    }

    @Test
    public void removingAHouseAboveTheSelectedOneKeepsTheSelectedHouse() {
        Spinner spinner = openHomeSettings();
        spinner.setSelection(1);
        Host.settle();
        Host.waitFor(() -> "h2".equals(new AuthPreferences().getHouseId("")));
        // This removes row 0, the house above the selected one. The selection must follow h2 down
        // to position 0 rather than stay at position 1.
        dropDownRow(spinner, 0).findViewById(R.id.removeHouse).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Host.waitFor(() -> spinner.getCount() == 2);
        Host.settle();
        assertEquals("Country house\n7 Forest Lane", title(spinner.getSelectedView()));
        assertEquals("h2", new AuthPreferences().getHouseId(""));
    }

    @Test
    public void aHouseFormWithAnEmptyFieldIsRefusedAndSendsNothing() {
        Spinner spinner = openHomeSettings();
        dropDownRow(spinner, 2).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        fill(dialog, "Flat", "", "12");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Host.settle();
        // An empty address keeps the dialog open and puts the required-address error on that field
        // instead of sending anything.
        assertTrue(dialog.isShowing());
        assertEquals(spinner.getContext().getString(R.string.error_house_address_required),
                ((EditText) dialog.getCustomView().findViewById(R.id.houseAddress)).getError().toString());
        // Still two houses on the server, so nothing was created.
        assertEquals(2, houses().size());
    }

    @Test
    public void removingTheLastHouseClearsTheCurrentOneAndTheFirstNewHouseBecomesCurrent() {
        Spinner spinner = openHomeSettings();
        // Each round removes the last listed house: row 1, then row 0. After a removal the spinner
        // holds left rows, the houses that remain plus the create row (2, then 1).
        for (int left = 2; left > 0; left--) {
            View row = dropDownRow(spinner, left - 1);
            row.findViewById(R.id.removeHouse).performClick();
            MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
            // The confirmation quotes only the house title, which is the first line of the row
            // text.
            assertEquals("Are you sure you want to delete '" + title(row).split("\n")[0] + "'?", confirm.getContentView().getText().toString());
            confirm.getActionButton(DialogAction.POSITIVE).performClick();
            // Copied into an effectively final local so the lambda can capture it.
            int count = left;
            Host.waitFor(() -> spinner.getCount() == count);
            Host.settle();
        }
        // With no houses left the stored id is cleared, so the supplied default comes back.
        assertEquals("none", new AuthPreferences().getHouseId("none"));
        // Only the create row is left, at position 0.
        dropDownRow(spinner, 0).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        fill(dialog, "Flat", "2 High Street", "12");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Host.waitFor(() -> spinner.getCount() == 2);
        // The first house created after the list was emptied becomes the current one.
        Host.waitFor(() -> houses().get(0).id.equals(new AuthPreferences().getHouseId("")));
    }

    private static List<House> houses() {
        // Blocks until the house list is first emitted from the server.
        return new HouseClient().getHouses().blockingFirst();
    }

    private static View dropDownRow(Spinner spinner, int position) {
        // Builds the drop-down view for a position straight from the adapter with no recycled
        // view, so its buttons can be clicked without showing the popup.
        return spinner.getAdapter().getDropDownView(position, null, spinner);
    }

    private static void fill(MaterialDialog dialog, String title, String address, String flat) {
        ((EditText) dialog.getCustomView().findViewById(R.id.houseTitle)).setText(title);
        ((EditText) dialog.getCustomView().findViewById(R.id.houseAddress)).setText(address);
        ((EditText) dialog.getCustomView().findViewById(R.id.houseFlat)).setText(flat);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    /** Logs in as user1 through the login form and opens Home settings from the drawer. */
    private Spinner openHomeSettings() {
        MainActivity main = Host.pick(Host.login("user1"), "Home settings");
        Spinner spinner = main.findViewById(R.id.nice_spinner);
        // More than one row means at least one house has loaded besides the create row.
        Host.waitFor(() -> spinner.getCount() > 1);
        Host.settle();
        return spinner;
    }
}
