/*
 * Binds the views of an ImageFragment layout to the fragment's fields and clears them again. bind
 * finds each view by id, casts it and stores it on the target, then returns an unbinder that holds
 * that fragment until unbind sets the same three fields to null.
 */
package com.elnebex.android.client.mediaviewer;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

/**
 * Binds the error text, the loading view and the PhotoView. Every view is required, so a layout
 * without one of these ids fails at bind time.
 */
public class ImageFragment$$ViewBinder<T extends ImageFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.error_message, "field 'errorMessage'");
    // castView casts to the field's type, so a view of another class under this id also fails
    // here.
    target.errorMessage = finder.castView(view, R.id.error_message, "field 'errorMessage'");
    view = finder.findRequiredView(source, R.id.loading, "field 'loadingView'");
    target.loadingView = finder.castView(view, R.id.loading, "field 'loadingView'");
    view = finder.findRequiredView(source, R.id.backgroundImage, "field 'photoView'");
    target.photoView = finder.castView(view, R.id.backgroundImage, "field 'photoView'");
    return unbinder;
  }

  /**
   * A subclass can override this to return an InnerUnbinder subclass whose unbind(T) clears more
   * fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends ImageFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // The target is nulled after the first unbind, so a second call throws here.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      // Dropping the reference lets the fragment be collected and marks the bindings as cleared.
      target = null;
    }

    protected void unbind(T target) {
      target.errorMessage = null;
      target.loadingView = null;
      target.photoView = null;
    }
  }
}
