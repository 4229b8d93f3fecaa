package solvolor.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import solvolor.agent.R;

/**
 * Holds the views of one session history row. All six views are required, so no field is ever null
 * after bind().
 */
public final class ItemSessionHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnDelete;

  @NonNull
  public final ImageButton btnStar;

  @NonNull
  public final TextView tvItemCode;

  @NonNull
  public final TextView tvItemDate;

  @NonNull
  public final TextView tvItemIcon;

  @NonNull
  public final TextView tvItemName;

  private ItemSessionHistoryBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnDelete, @NonNull ImageButton btnStar, @NonNull TextView tvItemCode,
      @NonNull TextView tvItemDate, @NonNull TextView tvItemIcon, @NonNull TextView tvItemName) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.btnStar = btnStar;
    this.tvItemCode = tvItemCode;
    this.tvItemDate = tvItemDate;
    this.tvItemIcon = tvItemIcon;
    this.tvItemName = tvItemName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSessionHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSessionHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against the parent for layout params only, then attaches manually. The parent must
    // be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_session_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSessionHistoryBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id.
    int id;
    // Each id is assigned before its lookup, so a break leaves it pointing at the missing view.
    missingId: {
      id = R.id.btnDelete;
      ImageButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnStar;
      ImageButton btnStar = ViewBindings.findChildViewById(rootView, id);
      if (btnStar == null) {
        break missingId;
      }

      id = R.id.tvItemCode;
      TextView tvItemCode = ViewBindings.findChildViewById(rootView, id);
      if (tvItemCode == null) {
        break missingId;
      }

      id = R.id.tvItemDate;
      TextView tvItemDate = ViewBindings.findChildViewById(rootView, id);
      if (tvItemDate == null) {
        break missingId;
      }

      id = R.id.tvItemIcon;
      TextView tvItemIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvItemIcon == null) {
        break missingId;
      }

      id = R.id.tvItemName;
      TextView tvItemName = ViewBindings.findChildViewById(rootView, id);
      if (tvItemName == null) {
        break missingId;
      }

      return new ItemSessionHistoryBinding((LinearLayout) rootView, btnDelete, btnStar, tvItemCode,
          tvItemDate, tvItemIcon, tvItemName);
    }
    // The resource name, in package:id/name form, identifies which required view was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
