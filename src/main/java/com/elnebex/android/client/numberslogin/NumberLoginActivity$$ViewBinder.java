/*
 * Binds the required container view of the number-login layout into NumberLoginActivity.container
 * and returns an unbinder that clears that field again. unbind may be called only once, and a
 * second call throws IllegalStateException.
 */
package com.elnebex.android.client.numberslogin;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

public class NumberLoginActivity$$ViewBinder<T extends com.elnebex.android.client.numberslogin.NumberLoginActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.container, "field 'container'");
    target.container = finder.castView(view, R.id.container, "field 'container'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends com.elnebex.android.client.numberslogin.NumberLoginActivity> implements Unbinder {
    T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      if (target == null) {
        throw new IllegalStateException("Bindings already cleared.");
      }
      unbind(target);
      // Clearing target after unbinding is what makes a repeated unbind fail.
      target = null;
    }

    protected void unbind(T target) {
      target.container = null;
    }
  }
}
