/*
 * Binds WizardActivity's restore card field and three button click handlers to views in its
 * layout, and returns an object that undoes those bindings. bind looks up each view through the
 * Finder, which requires the view to be present. It then assigns the field or attaches a listener.
 * Each clicked view is also stored in the unbinder so unbind can later detach its listener. The
 * unbinder keeps the target until its first unbind call and throws on any later call.
 */
package com.elnebex.android.client.activity;

import android.support.v7.widget.CardView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

public class WizardActivity$$ViewBinder<T extends WizardActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created first so each clicked view can be recorded in it as soon as it is
    // found.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.restoreDeviceContainer, "field 'restoreContainer'");
    target.restoreContainer = finder.castView(view, R.id.restoreDeviceContainer, "field 'restoreContainer'");
    view = finder.findRequiredView(source, R.id.backupDeviceButton, "method 'openBackup'");
    // The view is kept so unbind(T) can remove this listener; the field name is used as it stands.
    unbinder.view2131689595 = view;
    // A debouncing listener drops rapid repeat clicks, and otherwise forwards the click to the
    // activity method.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openBackup();
      }
    });
    view = finder.findRequiredView(source, R.id.restoreDeviceButton, "method 'openRestore'");
    unbinder.view2131689597 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openRestore();
      }
    });
    view = finder.findRequiredView(source, R.id.skipWizardButton, "method 'skipWizard'");
    unbinder.view2131689598 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.skipWizard();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends WizardActivity> implements Unbinder {
    private T target;

    View view2131689595;

    View view2131689597;

    View view2131689598;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is set to null after the first unbind, so a second call fails here rather than
      // touching cleared views again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears the bound field and removes all three listeners; the stored view references are left
     * as they are.
     */
    protected void unbind(T target) {
      target.restoreContainer = null;

      view2131689595.setOnClickListener(null);
      view2131689597.setOnClickListener(null);
      view2131689598.setOnClickListener(null);
    }
  }
}
