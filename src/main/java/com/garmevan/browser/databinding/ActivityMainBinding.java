/*
 * Holds typed references to the main screen's views: the tab strip, the address and navigation
 * controls, the proxy and translate buttons, a progress bar and the WebView. Either inflate
 * overload inflates activity_main and hands the root to bind. bind looks up every required child
 * by id and builds the immutable holder only when all fourteen are found; otherwise it throws,
 * naming the first id it could not find. Callers then use getRoot for the whole tree and the
 * public final fields for each control.
 */
package com.garmevan.browser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.garmevan.browser.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private so the root is reached only through getRoot, which returns it already typed as
   * ConstraintLayout.
   */
  private final ConstraintLayout rootView;

  public final ImageButton addTabButton;

  public final EditText addressInput;

  public final ImageButton backButton;

  public final LinearLayout bottomBar;

  public final ImageButton forwardButton;

  public final ImageButton menuButton;

  public final ProgressBar progressBar;

  public final MaterialButton proxyButton;

  public final ImageButton reloadButton;

  public final LinearLayout tabContainer;

  public final LinearLayout tabRow;

  public final HorizontalScrollView tabScroll;

  public final ImageButton translateButton;

  public final WebView webView;

  /**
   * Private, so instances come only from bind after every lookup has succeeded, which means none
   * of the view fields is null.
   */
  private ActivityMainBinding(ConstraintLayout rootView, ImageButton addTabButton,
      EditText addressInput, ImageButton backButton, LinearLayout bottomBar,
      ImageButton forwardButton, ImageButton menuButton, ProgressBar progressBar,
      MaterialButton proxyButton, ImageButton reloadButton, LinearLayout tabContainer,
      LinearLayout tabRow, HorizontalScrollView tabScroll, ImageButton translateButton,
      WebView webView) {
    this.rootView = rootView;
    this.addTabButton = addTabButton;
    this.addressInput = addressInput;
    this.backButton = backButton;
    this.bottomBar = bottomBar;
    this.forwardButton = forwardButton;
    this.menuButton = menuButton;
    this.progressBar = progressBar;
    this.proxyButton = proxyButton;
    this.reloadButton = reloadButton;
    this.tabContainer = tabContainer;
    this.tabRow = tabRow;
    this.tabScroll = tabScroll;
    this.translateButton = translateButton;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_ attributes from the XML are not turned into
    // layout params, and the view is not attached anywhere; the caller must add it itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false so that inflate returns the layout's own root
    // rather than the parent. The parent, when given, only supplies layout params, and attaching
    // is done by hand just after.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // With attachToParent true and a null parent, this call fails with a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Views are looked up in a fixed order, and id always holds the one being looked up. On a
    // break it therefore names the first view missing in this sequence, not every missing one.
    missingId: {
      id = R.id.addTabButton;
      ImageButton addTabButton = ViewBindings.findChildViewById(rootView, id);
      if (addTabButton == null) {
        break missingId;
      }

      id = R.id.addressInput;
      EditText addressInput = ViewBindings.findChildViewById(rootView, id);
      if (addressInput == null) {
        break missingId;
      }

      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.forwardButton;
      ImageButton forwardButton = ViewBindings.findChildViewById(rootView, id);
      if (forwardButton == null) {
        break missingId;
      }

      id = R.id.menuButton;
      ImageButton menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.proxyButton;
      MaterialButton proxyButton = ViewBindings.findChildViewById(rootView, id);
      if (proxyButton == null) {
        break missingId;
      }

      id = R.id.reloadButton;
      ImageButton reloadButton = ViewBindings.findChildViewById(rootView, id);
      if (reloadButton == null) {
        break missingId;
      }

      id = R.id.tabContainer;
      LinearLayout tabContainer = ViewBindings.findChildViewById(rootView, id);
      if (tabContainer == null) {
        break missingId;
      }

      id = R.id.tabRow;
      LinearLayout tabRow = ViewBindings.findChildViewById(rootView, id);
      if (tabRow == null) {
        break missingId;
      }

      id = R.id.tabScroll;
      HorizontalScrollView tabScroll = ViewBindings.findChildViewById(rootView, id);
      if (tabScroll == null) {
        break missingId;
      }

      id = R.id.translateButton;
      ImageButton translateButton = ViewBindings.findChildViewById(rootView, id);
      if (translateButton == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The cast assumes the inflated root is a ConstraintLayout; binding any other root type
      // throws ClassCastException here even when all children exist.
      return new ActivityMainBinding((ConstraintLayout) rootView, addTabButton, addressInput, backButton, bottomBar, forwardButton, menuButton, progressBar, proxyButton, reloadButton, tabContainer, tabRow, tabScroll, translateButton, webView);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the message shows a
    // readable view name instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
