/*
 * Binds one bookmark row: a LinearLayout root holding a content LinearLayout, a delete
 * ImageButton, and two TextViews for the title and URL. The row is inflated from item_bookmark,
 * optionally into a parent. bind confirms that all four children exist before building the holder;
 * a missing one aborts with a NullPointerException naming it.
 */
package com.garmevan.browser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garmevan.browser.R;

public final class ItemBookmarkBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final LinearLayout bookmarkContent;

  public final ImageButton bookmarkDelete;

  public final TextView bookmarkTitle;

  public final TextView bookmarkUrl;

  /**
   * Only bind calls this, and only after each of the four lookups returned non-null.
   */
  private ItemBookmarkBinding(LinearLayout rootView, LinearLayout bookmarkContent,
      ImageButton bookmarkDelete, TextView bookmarkTitle, TextView bookmarkUrl) {
    this.rootView = rootView;
    this.bookmarkContent = bookmarkContent;
    this.bookmarkDelete = bookmarkDelete;
    this.bookmarkTitle = bookmarkTitle;
    this.bookmarkUrl = bookmarkUrl;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBookmarkBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the row root's layout_ attributes are not applied as layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBookmarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded to the inflater, so the returned view is always the row
    // root. Passing a parent with false gives proper layout params without attaching the row.
    View root = inflater.inflate(R.layout.item_bookmark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBookmarkBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Checks run in field order, so a row lacking both title and URL reports only bookmarkTitle.
    missingId: {
      id = R.id.bookmarkContent;
      LinearLayout bookmarkContent = ViewBindings.findChildViewById(rootView, id);
      if (bookmarkContent == null) {
        break missingId;
      }

      id = R.id.bookmarkDelete;
      ImageButton bookmarkDelete = ViewBindings.findChildViewById(rootView, id);
      if (bookmarkDelete == null) {
        break missingId;
      }

      id = R.id.bookmarkTitle;
      TextView bookmarkTitle = ViewBindings.findChildViewById(rootView, id);
      if (bookmarkTitle == null) {
        break missingId;
      }

      id = R.id.bookmarkUrl;
      TextView bookmarkUrl = ViewBindings.findChildViewById(rootView, id);
      if (bookmarkUrl == null) {
        break missingId;
      }

      return new ItemBookmarkBinding((LinearLayout) rootView, bookmarkContent, bookmarkDelete, bookmarkTitle, bookmarkUrl);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
