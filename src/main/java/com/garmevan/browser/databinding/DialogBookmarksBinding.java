/*
 * Wraps the bookmarks dialog layout, whose LinearLayout root must contain a ListView with id
 * bookmarkList. inflate produces the view tree and bind checks for the list before returning the
 * holder. If the list is absent, bind throws with the id's resource name.
 */
package com.garmevan.browser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garmevan.browser.R;

public final class DialogBookmarksBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final ListView bookmarkList;

  private DialogBookmarksBinding(LinearLayout rootView, ListView bookmarkList) {
    this.rootView = rootView;
    this.bookmarkList = bookmarkList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBookmarksBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBookmarksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that the layout's root, not the parent, is returned. The parent only
    // supplies layout params; addView below attaches the root when asked and fails on a null
    // parent.
    View root = inflater.inflate(R.layout.dialog_bookmarks, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBookmarksBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.bookmarkList;
      ListView bookmarkList = ViewBindings.findChildViewById(rootView, id);
      if (bookmarkList == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new DialogBookmarksBinding((LinearLayout) rootView, bookmarkList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
