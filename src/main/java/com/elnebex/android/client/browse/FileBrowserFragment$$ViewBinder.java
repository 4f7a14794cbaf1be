/*
 * ButterKnife binder for FileBrowserFragment. bind finds each view in source by id, casts it to
 * its field's type and stores it on the target, then returns an unbinder that holds the target.
 * The unbinder later nulls the same three fields and then drops its reference to the target, so a
 * second unbind call throws.
 */
package com.elnebex.android.client.browse;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

/**
 * Binds the list, the empty text and the loading overlay. Every view is required, so a layout
 * without one of these ids fails at bind time.
 */
public class FileBrowserFragment$$ViewBinder<T extends FileBrowserFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.files, "field 'recyclerView'");
    // castView fails at bind time when the view with this id is not of the field's type.
    target.recyclerView = finder.castView(view, R.id.files, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.empty_view, "field 'emptyView'");
    target.emptyView = finder.castView(view, R.id.empty_view, "field 'emptyView'");
    view = finder.findRequiredView(source, R.id.progressOverlay, "field 'progressOverlay'");
    target.progressOverlay = finder.castView(view, R.id.progressOverlay, "field 'progressOverlay'");
    return unbinder;
  }

  /**
   * A subclass binder can override this and unbind(T) to also clear fields of its own.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends FileBrowserFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      // Cleared after the fields, so the check above rejects any later call.
      target = null;
    }

    protected void unbind(T target) {
      target.recyclerView = null;
      target.emptyView = null;
      target.progressOverlay = null;
    }
  }
}
