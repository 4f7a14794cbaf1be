/*
 * Binds the five views of a FindNumberFragment layout to the fragment's fields, and wires the
 * submit and go-to-login buttons to its methods through debounced click listeners. bind looks up
 * each view by id, casts it into the target field, and keeps the two clickable views on an
 * InnerUnbinder. unbind later detaches their listeners and nulls every field. Each unbinder works
 * once: a second unbind call throws.
 */
package com.elnebex.android.client.numberslogin;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

public class FindNumberFragment$$ViewBinder<T extends FindNumberFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView throws, using the given description, if the id is not in the layout, so a
    // layout missing any of these ids stops binding here.
    view = finder.findRequiredView(source, R.id.signup_title, "field 'welcomeTitle'");
    target.welcomeTitle = finder.castView(view, R.id.signup_title, "field 'welcomeTitle'");
    view = finder.findRequiredView(source, R.id.country_spinner, "field 'spinner'");
    target.spinner = finder.castView(view, R.id.country_spinner, "field 'spinner'");
    view = finder.findRequiredView(source, R.id.phone_number, "field 'phoneNumber'");
    target.phoneNumber = finder.castView(view, R.id.phone_number, "field 'phoneNumber'");
    view = finder.findRequiredView(source, R.id.phone_number_send, "field 'submitButton' and method 'submitPhoneNumber'");
    target.submitButton = finder.castView(view, R.id.phone_number_send, "field 'submitButton'");
    // The view is kept on the unbinder so its listener can still be cleared after
    // target.submitButton has been set to null.
    unbinder.submitButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.submitPhoneNumber();
      }
    });
    view = finder.findRequiredView(source, R.id.go_to_login, "field 'goToLoginBtn' and method 'showLogin'");
    target.goToLoginBtn = finder.castView(view, R.id.go_to_login, "field 'goToLoginBtn'");
    unbinder.goToLoginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.showLogin();
      }
    });
    return unbinder;
  }

  /**
   * Protected so that a subclass of this binder can return its own InnerUnbinder.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends FindNumberFragment> implements Unbinder {
    private T target;

    View submitButtonView;

    View goToLoginView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // target doubles as the bound flag: it becomes null after the first unbind, so a repeated
      // call throws instead of touching cleared fields.
      if (this.target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(this.target);
      this.target = null;
    }

    protected void unbind(T target) {
      target.welcomeTitle = null;
      target.spinner = null;
      target.phoneNumber = null;
      // Removing the listeners drops the anonymous listeners' reference to target, so the views
      // stop calling into the fragment.
      submitButtonView.setOnClickListener(null);
      target.submitButton = null;
      goToLoginView.setOnClickListener(null);
      target.goToLoginBtn = null;
    }
  }
}
