/*
 * Badgeable drawer item whose defaults are tinted icons, secondary-coloured text and icons, an
 * accent icon colour when selected, and a transparent background. It keeps its own background
 * ColorHolder, set from a colour int or a colour resource, and applies that holder to the row view
 * after the library has bound the item.
 */
package org.cyberix.android.app.smart_home.ui;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;

import com.mikepenz.materialdrawer.holder.ColorHolder;
import com.mikepenz.materialdrawer.model.AbstractBadgeableDrawerItem;

import java.util.List;

import org.cyberix.android.app.smart_home.R;

public class CustomPrimaryDrawerItem extends AbstractBadgeableDrawerItem<CustomPrimaryDrawerItem> {

  private ColorHolder background;

  public CustomPrimaryDrawerItem() {
    withIconTintingEnabled(true);
    withIconColorRes(R.color.colorTextSecondary);
    withSelectedIconColorRes(R.color.colorAccent);
    withTextColorRes(R.color.colorTextSecondary);
    // Because of this default, background is never null on items built with this constructor.
    withBackgroundRes(R.color.colorTransparent);
  }

  public CustomPrimaryDrawerItem withBackgroundColor(@ColorInt int color) {
    this.background = ColorHolder.fromColor(color);
    return this;
  }

  public CustomPrimaryDrawerItem withBackgroundRes(@ColorRes int colorRes) {
    this.background = ColorHolder.fromColorRes(colorRes);
    return this;
  }

  @Override
  public void bindView(AbstractBadgeableDrawerItem.ViewHolder viewHolder, List payloads) {

    super.bindView(viewHolder, payloads);

    // The holder is applied after super.bindView, so it is the last background this method sets on
    // the row view.
    if (background != null) background.applyToBackground(viewHolder.itemView);
  }
}
