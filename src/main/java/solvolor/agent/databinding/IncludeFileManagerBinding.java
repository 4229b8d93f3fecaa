package solvolor.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import solvolor.agent.R;

/**
 * Holds the views of the file manager layout. Fields marked nullable may be absent from the
 * inflated layout, so callers must null-check them. Non-null fields are guaranteed by bind() or it
 * throws.
 */
public final class IncludeFileManagerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View btnCloseFileManager;

  @Nullable
  public final MaterialButton btnDownloadFile;

  @NonNull
  public final MaterialButton btnUploadFile;

  /**
   * This is the same object as the root view, exposed under the layout's own id.
   */
  @NonNull
  public final LinearLayout fileManagerOverlay;

  @Nullable
  public final LinearLayout fileTransferLayout;

  @NonNull
  public final ProgressBar fileTransferProgress;

  @Nullable
  public final TextView fileTransferText;

  @NonNull
  public final TextView fmLocalEmpty;

  @NonNull
  public final RecyclerView fmLocalList;

  @Nullable
  public final LinearLayout fmLocalPane;

  @NonNull
  public final TextView fmLocalPath;

  @NonNull
  public final ProgressBar fmLocalProgress;

  @Nullable
  public final TextView fmLocalQueue;

  @Nullable
  public final LinearLayout fmPanesContainer;

  @NonNull
  public final TextView fmRemoteEmpty;

  @NonNull
  public final RecyclerView fmRemoteList;

  @Nullable
  public final LinearLayout fmRemotePane;

  @NonNull
  public final TextView fmRemotePath;

  @NonNull
  public final ProgressBar fmRemoteProgress;

  @Nullable
  public final TextView fmRemoteQueue;

  private IncludeFileManagerBinding(@NonNull LinearLayout rootView,
      @NonNull View btnCloseFileManager, @Nullable MaterialButton btnDownloadFile,
      @NonNull MaterialButton btnUploadFile, @NonNull LinearLayout fileManagerOverlay,
      @Nullable LinearLayout fileTransferLayout, @NonNull ProgressBar fileTransferProgress,
      @Nullable TextView fileTransferText, @NonNull TextView fmLocalEmpty,
      @NonNull RecyclerView fmLocalList, @Nullable LinearLayout fmLocalPane,
      @NonNull TextView fmLocalPath, @NonNull ProgressBar fmLocalProgress,
      @Nullable TextView fmLocalQueue, @Nullable LinearLayout fmPanesContainer,
      @NonNull TextView fmRemoteEmpty, @NonNull RecyclerView fmRemoteList,
      @Nullable LinearLayout fmRemotePane, @NonNull TextView fmRemotePath,
      @NonNull ProgressBar fmRemoteProgress, @Nullable TextView fmRemoteQueue) {
    this.rootView = rootView;
    this.btnCloseFileManager = btnCloseFileManager;
    this.btnDownloadFile = btnDownloadFile;
    this.btnUploadFile = btnUploadFile;
    this.fileManagerOverlay = fileManagerOverlay;
    this.fileTransferLayout = fileTransferLayout;
    this.fileTransferProgress = fileTransferProgress;
    this.fileTransferText = fileTransferText;
    this.fmLocalEmpty = fmLocalEmpty;
    this.fmLocalList = fmLocalList;
    this.fmLocalPane = fmLocalPane;
    this.fmLocalPath = fmLocalPath;
    this.fmLocalProgress = fmLocalProgress;
    this.fmLocalQueue = fmLocalQueue;
    this.fmPanesContainer = fmPanesContainer;
    this.fmRemoteEmpty = fmRemoteEmpty;
    this.fmRemoteList = fmRemoteList;
    this.fmRemotePane = fmRemotePane;
    this.fmRemotePath = fmRemotePath;
    this.fmRemoteProgress = fmRemoteProgress;
    this.fmRemoteQueue = fmRemoteQueue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeFileManagerBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflated root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeFileManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent with attach false lets the parent supply layout params while
    // this class controls attaching.
    View root = inflater.inflate(R.layout.include_file_manager, parent, false);
    // The parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeFileManagerBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id; optional views may stay null.
    int id;
    // The id is set before each lookup, so after a break it still names the view that was missing.
    // Keep that order when adding views.
    missingId: {
      id = R.id.btnCloseFileManager;
      View btnCloseFileManager = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseFileManager == null) {
        break missingId;
      }

      // Optional view: a null result is kept and binding continues.
      id = R.id.btnDownloadFile;
      MaterialButton btnDownloadFile = ViewBindings.findChildViewById(rootView, id);

      id = R.id.btnUploadFile;
      MaterialButton btnUploadFile = ViewBindings.findChildViewById(rootView, id);
      if (btnUploadFile == null) {
        break missingId;
      }

      // The child lookup searches only descendants and never matches the root itself, so the
      // overlay is taken from the root directly.
      LinearLayout fileManagerOverlay = (LinearLayout) rootView;

      id = R.id.fileTransferLayout;
      LinearLayout fileTransferLayout = ViewBindings.findChildViewById(rootView, id);

      id = R.id.fileTransferProgress;
      ProgressBar fileTransferProgress = ViewBindings.findChildViewById(rootView, id);
      if (fileTransferProgress == null) {
        break missingId;
      }

      id = R.id.fileTransferText;
      TextView fileTransferText = ViewBindings.findChildViewById(rootView, id);

      id = R.id.fmLocalEmpty;
      TextView fmLocalEmpty = ViewBindings.findChildViewById(rootView, id);
      if (fmLocalEmpty == null) {
        break missingId;
      }

      id = R.id.fmLocalList;
      RecyclerView fmLocalList = ViewBindings.findChildViewById(rootView, id);
      if (fmLocalList == null) {
        break missingId;
      }

      id = R.id.fmLocalPane;
      LinearLayout fmLocalPane = ViewBindings.findChildViewById(rootView, id);

      id = R.id.fmLocalPath;
      TextView fmLocalPath = ViewBindings.findChildViewById(rootView, id);
      if (fmLocalPath == null) {
        break missingId;
      }

      id = R.id.fmLocalProgress;
      ProgressBar fmLocalProgress = ViewBindings.findChildViewById(rootView, id);
      if (fmLocalProgress == null) {
        break missingId;
      }

      id = R.id.fmLocalQueue;
      TextView fmLocalQueue = ViewBindings.findChildViewById(rootView, id);

      id = R.id.fmPanesContainer;
      LinearLayout fmPanesContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.fmRemoteEmpty;
      TextView fmRemoteEmpty = ViewBindings.findChildViewById(rootView, id);
      if (fmRemoteEmpty == null) {
        break missingId;
      }

      id = R.id.fmRemoteList;
      RecyclerView fmRemoteList = ViewBindings.findChildViewById(rootView, id);
      if (fmRemoteList == null) {
        break missingId;
      }

      id = R.id.fmRemotePane;
      LinearLayout fmRemotePane = ViewBindings.findChildViewById(rootView, id);

      id = R.id.fmRemotePath;
      TextView fmRemotePath = ViewBindings.findChildViewById(rootView, id);
      if (fmRemotePath == null) {
        break missingId;
      }

      id = R.id.fmRemoteProgress;
      ProgressBar fmRemoteProgress = ViewBindings.findChildViewById(rootView, id);
      if (fmRemoteProgress == null) {
        break missingId;
      }

      id = R.id.fmRemoteQueue;
      TextView fmRemoteQueue = ViewBindings.findChildViewById(rootView, id);

      return new IncludeFileManagerBinding((LinearLayout) rootView, btnCloseFileManager,
          btnDownloadFile, btnUploadFile, fileManagerOverlay, fileTransferLayout,
          fileTransferProgress, fileTransferText, fmLocalEmpty, fmLocalList, fmLocalPane,
          fmLocalPath, fmLocalProgress, fmLocalQueue, fmPanesContainer, fmRemoteEmpty,
          fmRemoteList, fmRemotePane, fmRemotePath, fmRemoteProgress, fmRemoteQueue);
    }
    // The resource name takes the form package:id/name, for example ending in id/fmLocalList, so
    // the exception says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
