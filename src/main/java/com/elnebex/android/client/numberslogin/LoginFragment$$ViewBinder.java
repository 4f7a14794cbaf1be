/*
 * Wires the login layout's views into a LoginFragment. bind looks up each required view by id and
 * stores it in the fragment's fields. It also attaches click listeners that call the fragment's
 * submitPassword, goToSignup and forgotPassword methods. The returned InnerUnbinder keeps the
 * three clicked views so that unbind can later detach their listeners and clear the fragment's
 * fields, and it can be used only once.
 */
package com.elnebex.android.client.numberslogin;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

public class LoginFragment$$ViewBinder<T extends com.elnebex.android.client.numberslogin.LoginFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created first so that each clickable view can be recorded on it as soon as
    // it is bound.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.usernameField, "field 'usernameField'");
    target.usernameField = finder.castView(view, R.id.usernameField, "field 'usernameField'");
    view = finder.findRequiredView(source, R.id.passwordField, "field 'passwordField'");
    target.passwordField = finder.castView(view, R.id.passwordField, "field 'passwordField'");
    view = finder.findRequiredView(source, R.id.submit_password, "field 'submitButton' and method 'submitPassword'");
    target.submitButton = finder.castView(view, R.id.submit_password, "field 'submitButton'");
    // Kept on the unbinder because unbind clears target.submitButton and still needs this view to
    // remove its listener.
    unbinder.submitPasswordView = view;
    // DebouncingOnClickListener drops a click that arrives right after another, so a double tap
    // starts one login rather than two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submitPassword();
      }
    });
    view = finder.findRequiredView(source, R.id.go_to_signup, "field 'goToSignupBtn' and method 'goToSignup'");
    target.goToSignupBtn = finder.castView(view, R.id.go_to_signup, "field 'goToSignupBtn'");
    unbinder.goToSignupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToSignup();
      }
    });
    // This view gets only a listener and no fragment field, so the unbinder's reference is the
    // only one kept.
    view = finder.findRequiredView(source, R.id.forgot_password, "method 'forgotPassword'");
    unbinder.forgotPasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.forgotPassword();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends com.elnebex.android.client.numberslogin.LoginFragment> implements Unbinder {
    T target;

    View submitPasswordView;

    View goToSignupView;

    View forgotPasswordView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second unbind call fails here because target is cleared at the end of the first.
      if (target == null) {
        throw new IllegalStateException("Bindings already cleared.");
      }
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.usernameField = null;
      target.passwordField = null;
      submitPasswordView.setOnClickListener(null);
      target.submitButton = null;
      goToSignupView.setOnClickListener(null);
      target.goToSignupBtn = null;
      forgotPasswordView.setOnClickListener(null);
    }
  }
}
