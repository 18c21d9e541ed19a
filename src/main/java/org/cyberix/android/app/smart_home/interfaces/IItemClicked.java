/*
 * Callback that reports a clicked item's position together with a MaterialDialog.
 */
package org.cyberix.android.app.smart_home.interfaces;

import com.afollestad.materialdialogs.MaterialDialog;

public interface IItemClicked {
   void onItemClicked(int itemPosition, MaterialDialog dialog);
}
