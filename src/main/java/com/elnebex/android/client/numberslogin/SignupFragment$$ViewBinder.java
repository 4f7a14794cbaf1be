/*
 * Wires the signup screen's views into a SignupFragment and sends taps on its signup button and
 * terms text to the fragment's signup and showTerms methods. bind finds each view by resource id
 * in the given source and casts it into the matching field of the target. It also keeps the two
 * clickable views in an InnerUnbinder, and the Unbinder it returns later clears those fields and
 * listeners. bind runs once per inflated layout, and the returned unbind may run only once after
 * it.
 */
package com.elnebex.android.client.numberslogin;

import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

/**
 * The type bound lets subclasses of SignupFragment use the same binder; the fields written here
 * are package-private, so the binder must sit in the fragment's package.
 */
public class SignupFragment$$ViewBinder<T extends SignupFragment> implements ViewBinder<T> {
  /**
   * findRequiredView fails for any id missing from the source, and the quoted text names the field
   * in the message, so the layout must contain all six views.
   */
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    SignupFragment$$ViewBinder.InnerUnbinder<T> viewBinding = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.signup_description, "field 'signupDescription'");
    target.signupDescription = finder.castView(view, R.id.signup_description, "field 'signupDescription'");
    view = finder.findRequiredView(source, R.id.name, "field 'nameField'");
    target.nameField = finder.castView(view, R.id.name, "field 'nameField'");
    view = finder.findRequiredView(source, R.id.email, "field 'emailField'");
    target.emailField = finder.castView(view, R.id.email, "field 'emailField'");
    view = finder.findRequiredView(source, R.id.password, "field 'passwordField'");
    target.passwordField = finder.castView(view, R.id.password, "field 'passwordField'");
    // The signup button is both a field and a click target, so the same view is cast into
    // submitButton and also stored in the unbinder so its listener can be cleared later.
    view = finder.findRequiredView(source, R.id.signup_button, "field 'submitButton' and method 'signup'");
    target.submitButton = finder.castView(view, R.id.signup_button, "field 'submitButton'");
    viewBinding.signupButtonView = view;
    // DebouncingOnClickListener drops repeat clicks in quick succession, so a double tap starts
    // one signup request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.signup();
      }
    });
    view = finder.findRequiredView(source, R.id.signup_terms, "field 'signupTerms' and method 'showTerms'");
    target.signupTerms = finder.castView(view, R.id.signup_terms, "field 'signupTerms'");
    viewBinding.signupTermsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.showTerms();
      }
    });
    return viewBinding;
  }

  /**
   * A subclass binder can override this to return an InnerUnbinder subclass that clears more
   * fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  /**
   * Holds the target and the two views that got listeners; target is set to null after unbind,
   * which marks the binding as cleared.
   */
  protected static class InnerUnbinder<T extends SignupFragment> implements Unbinder {
    private T target;

    View signupButtonView;

    View signupTermsView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      T target = this.target;
      // A second unbind throws instead of touching fields that are already null.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      this.target = null;
    }

    /**
     * Nulls every bound field and detaches both click listeners, so the views no longer call back
     * into the fragment.
     */
    protected void unbind(T target) {
      target.signupDescription = null;
      target.nameField = null;
      target.emailField = null;
      target.passwordField = null;
      signupButtonView.setOnClickListener(null);
      target.submitButton = null;
      signupTermsView.setOnClickListener(null);
      target.signupTerms = null;
    }
  }
}
