/*
 * Holds the GNSS connection sidebar's views as public final fields assigned once in the
 * constructor, from references the fragment has already found. Nothing here inflates, validates or
 * wires them. All behaviour, including listeners, adapters and label text, lives in the code that
 * uses the binding.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/** Views of fragment_gnss_connection_sidebar, bound by GnssConnectionSidebarFragment.onCreateView. */
public final class GnssConnectionSidebarBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Kept beside txtInstrumentHeight. The binding only stores both views, so applying the entered
   * height is up to its user.
   */
  @NonNull
  public final ImageButton btnApplyInstrumentHt;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final Button btnConnect;

  @NonNull
  public final Button btnInstrumentModel;

  @NonNull
  public final ImageButton btnMaximize;

  @NonNull
  public final ImageButton btnRefreshDevices;

  /**
   * The binding gives this checkbox no initial state; its checked value is read and set by the
   * code using it.
   */
  @NonNull
  public final CheckBox chkRecordRaw;

  @NonNull
  public final TextView lblBaudRate;

  @NonNull
  public final TextView lblDataRate;

  @NonNull
  public final TextView lblLocation;

  @NonNull
  public final TextView lblScanning;

  /**
   * A ListView shows no rows until its user attaches an adapter; none is set here.
   */
  @NonNull
  public final ListView lstDevices;

  @NonNull
  public final ProgressBar pbar;

  /**
   * Neither spinner receives entries from this class, so both stay empty until the code using the
   * binding supplies an adapter.
   */
  @NonNull
  public final Spinner spnBaudRate;

  @NonNull
  public final Spinner spnConnectionMode;

  /**
   * A plain EditText, so any numeric parsing of the height happens outside this class.
   */
  @NonNull
  public final EditText txtInstrumentHeight;

  /**
   * Takes the root plus sixteen views in a fixed order. Many share a type, so a misordered call
   * still compiles and binds the wrong view.
   */
  public GnssConnectionSidebarBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnApplyInstrumentHt, @NonNull ImageButton btnClose, @NonNull Button btnConnect, @NonNull Button btnInstrumentModel, @NonNull ImageButton btnMaximize, @NonNull ImageButton btnRefreshDevices, @NonNull CheckBox chkRecordRaw, @NonNull TextView lblBaudRate, @NonNull TextView lblDataRate, @NonNull TextView lblLocation, @NonNull TextView lblScanning, @NonNull ListView lstDevices, @NonNull ProgressBar pbar, @NonNull Spinner spnBaudRate, @NonNull Spinner spnConnectionMode, @NonNull EditText txtInstrumentHeight) {
    this.rootView = rootView;
    this.btnApplyInstrumentHt = btnApplyInstrumentHt;
    this.btnClose = btnClose;
    this.btnConnect = btnConnect;
    this.btnInstrumentModel = btnInstrumentModel;
    this.btnMaximize = btnMaximize;
    this.btnRefreshDevices = btnRefreshDevices;
    this.chkRecordRaw = chkRecordRaw;
    this.lblBaudRate = lblBaudRate;
    this.lblDataRate = lblDataRate;
    this.lblLocation = lblLocation;
    this.lblScanning = lblScanning;
    this.lstDevices = lstDevices;
    this.pbar = pbar;
    this.spnBaudRate = spnBaudRate;
    this.spnConnectionMode = spnConnectionMode;
    this.txtInstrumentHeight = txtInstrumentHeight;
  }

  /**
   * Returns the same object as the public rootView field.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
