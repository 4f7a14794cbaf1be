/*
 * Binds a ValidateCodeFragment to its layout: the description text, the two halves of the code,
 * and the submit and back controls, whose clicks call submitCode and back. bind returns an
 * InnerUnbinder that holds the two clicked views so unbind can clear their listeners along with
 * the fields. The fragment binds once in onCreateView and unbinds once in onDestroyView.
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

public class ValidateCodeFragment$$ViewBinder<T extends ValidateCodeFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    ValidateCodeFragment$$ViewBinder.InnerUnbinder<T> viewBinding = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.phone_verify_desc, "field 'description'");
    target.description = finder.castView(view, R.id.phone_verify_desc, "field 'description'");
    view = finder.findRequiredView(source, R.id.validation_code_1, "field 'validationCodeField1'");
    target.validationCodeField1 = finder.castView(view, R.id.validation_code_1, "field 'validationCodeField1'");
    view = finder.findRequiredView(source, R.id.validation_code_2, "field 'validationCodeField2'");
    target.validationCodeField2 = finder.castView(view, R.id.validation_code_2, "field 'validationCodeField2'");
    // The submit button is kept both as a fragment field and in the unbinder, so its listener can
    // be removed.
    view = finder.findRequiredView(source, R.id.submit_code, "field 'submitButton' and method 'submitCode'");
    target.submitButton = finder.castView(view, R.id.submit_code, "field 'submitButton'");
    viewBinding.submitButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.submitCode();
      }
    });
    // The back control only gets a listener; the fragment has no field for it, so only the
    // unbinder keeps this view.
    view = finder.findRequiredView(source, R.id.phone_back, "method 'back'");
    viewBinding.backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.back();
      }
    });
    return viewBinding;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  /**
   * target also works as a cleared flag: it is null after the first unbind.
   */
  protected static class InnerUnbinder<T extends ValidateCodeFragment> implements Unbinder {
    private T target;

    View submitButtonView;

    View backButtonView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      T target = this.target;
      // Unbinding twice throws rather than working on fields that are already cleared.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      this.target = null;
    }

    /**
     * Fields are nulled and listeners removed so the views stop calling back into a fragment whose
     * view is gone.
     */
    protected void unbind(T target) {
      target.description = null;
      target.validationCodeField1 = null;
      target.validationCodeField2 = null;
      submitButtonView.setOnClickListener(null);
      target.submitButton = null;
      backButtonView.setOnClickListener(null);
    }
  }
}
