/*
 * Profile drawer item that can carry its own background colour resource, applied to the row view
 * after the base binding, and can drop its icon by setting the inherited icon field to null.
 */
package org.cyberix.android.app.smart_home.ui;

import androidx.annotation.ColorRes;

import com.mikepenz.materialdrawer.holder.ColorHolder;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;

import java.util.List;

public class CustomProfile extends ProfileDrawerItem {

  private ColorHolder background;

  public CustomProfile withBackgroundRes(@ColorRes int colorRes) {
    this.background = ColorHolder.fromColorRes(colorRes);
    return this;
  }

  public CustomProfile withoutIcon () {
    super.icon = null;
    return this;
  }

  @Override
  public void bindView(ProfileDrawerItem.ViewHolder viewHolder, List payloads) {

    super.bindView(viewHolder, payloads);

    // No background is applied unless withBackgroundRes was called.
    if (background != null) background.applyToBackground(viewHolder.itemView);
  }
}
