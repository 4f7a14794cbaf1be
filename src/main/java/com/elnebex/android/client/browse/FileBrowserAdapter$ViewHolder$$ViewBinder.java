package com.elnebex.android.client.browse;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

/**
 * Binds the five views of one row. ButterKnife looks this class up by the binary name of the
 * nested ViewHolder, hence the "$ViewHolder" in its name.
 */
public class FileBrowserAdapter$ViewHolder$$ViewBinder<T extends FileBrowserAdapter.ViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The row's root view carries row_view itself; findViewById also matches the view it is
    // called on.
    view = finder.findRequiredView(source, R.id.row_view, "field 'contentView'");
    target.contentView = view;
    view = finder.findRequiredView(source, R.id.row_icon, "field 'imageView'");
    target.imageView = finder.castView(view, R.id.row_icon, "field 'imageView'");
    view = finder.findRequiredView(source, R.id.row_title, "field 'title'");
    target.title = finder.castView(view, R.id.row_title, "field 'title'");
    view = finder.findRequiredView(source, R.id.row_description, "field 'description'");
    target.description = finder.castView(view, R.id.row_description, "field 'description'");
    view = finder.findRequiredView(source, R.id.row_size, "field 'fileSize'");
    target.fileSize = finder.castView(view, R.id.row_size, "field 'fileSize'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends FileBrowserAdapter.ViewHolder> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second unbind throws, because target is nulled after the first.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.contentView = null;
      target.imageView = null;
      target.title = null;
      target.description = null;
      target.fileSize = null;
    }
  }
}
