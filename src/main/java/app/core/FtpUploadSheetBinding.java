/*
 * Holds the root and the six views of the FTP upload sheet, so the sheet reaches them without
 * repeated lookups. The constructor only stores what it is given.
 */
package app.core;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * Binding of sheet_ftp_upload (FtpUploadSheet). The fields are typed View; callers cast them to
 * the widget class the layout declares. kind records which layout was bound (5: the FTP sheet).
 */
public final class FtpUploadSheetBinding implements ViewBinding {
  public final int kind;

  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final View btnClose;

  @NonNull
  public final View btnUpload;

  @NonNull
  public final View txtDestinationFolder;

  @NonNull
  public final View txtPassword;

  @NonNull
  public final View txtServerAddress;

  @NonNull
  public final View txtUsername;

  public FtpUploadSheetBinding(@NonNull ConstraintLayout rootView, @NonNull View btnClose,
      @NonNull View btnUpload, @NonNull View txtDestinationFolder, @NonNull View txtPassword,
      @NonNull View txtServerAddress, @NonNull View txtUsername, int kind) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnUpload = btnUpload;
    this.txtDestinationFolder = txtDestinationFolder;
    this.txtPassword = txtPassword;
    this.txtServerAddress = txtServerAddress;
    this.txtUsername = txtUsername;
    this.kind = kind;
  }

  @Override
  @NonNull
  public View getRoot() {
    // Returns the ConstraintLayout that callers attach or show as the sheet's content.
    return rootView;
  }
}
