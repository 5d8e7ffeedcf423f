/*
 * Holds typed references to the export sheet's views: a name input, a title, close and export
 * buttons, five option checkboxes, format choices and the containers around them. The constructor
 * stores the views as given and performs no lookup, so whoever builds the binding must pass them
 * in field order. getRoot returns the root as a plain View, while the public rootView field keeps
 * its ConstraintLayout type.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;

/**
 * Binding of sheet_export_gis_data, the export options sheet (ExportSheetFragment). Holds the
 * views the sheet and its click listener read.
 */
public final class SheetExportGisDataBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final Button btnExport;

  @NonNull
  public final CheckBox chkAllLayers;

  @NonNull
  public final CheckBox chkExportVertices;

  @NonNull
  public final CheckBox chkMediaFiles;

  @NonNull
  public final CheckBox chkPhotos;

  @NonNull
  public final CheckBox chkTracks;

  /**
   * A ConstraintLayout Group: its visibility applies to all the views it references at once.
   */
  @NonNull
  public final Group grpExportSettings;

  @NonNull
  public final LinearLayout kmzFormat;

  @NonNull
  public final LinearLayout layersLayout;

  /**
   * The type is CheckBox despite the rdo prefix, so any exclusivity between the two shapefile
   * choices has to come from listener code. RadioGroup only manages RadioButton children.
   */
  @NonNull
  public final CheckBox rdo2dShapefiles;

  @NonNull
  public final CheckBox rdo3dShapefiles;

  @NonNull
  public final RadioButton rdoKml;

  @NonNull
  public final RadioButton rdoXls;

  @NonNull
  public final LinearLayout shpFormat;

  @NonNull
  public final LinearLayout spreadsheetFormat;

  @NonNull
  public final TextInputEditText txtExportName;

  @NonNull
  public final TextView txtTitle;

  /**
   * Nineteen parameters with long runs of the same type (five CheckBoxes in a row, then more
   * CheckBoxes, RadioButtons and LinearLayouts in pairs). Argument order must follow the field
   * list exactly.
   */
  public SheetExportGisDataBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnClose,
      @NonNull Button btnExport, @NonNull CheckBox chkAllLayers,
      @NonNull CheckBox chkExportVertices, @NonNull CheckBox chkMediaFiles,
      @NonNull CheckBox chkPhotos, @NonNull CheckBox chkTracks, @NonNull Group grpExportSettings,
      @NonNull LinearLayout kmzFormat, @NonNull LinearLayout layersLayout,
      @NonNull CheckBox rdo2dShapefiles, @NonNull CheckBox rdo3dShapefiles,
      @NonNull RadioButton rdoKml, @NonNull RadioButton rdoXls, @NonNull LinearLayout shpFormat,
      @NonNull LinearLayout spreadsheetFormat, @NonNull TextInputEditText txtExportName,
      @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnExport = btnExport;
    this.chkAllLayers = chkAllLayers;
    this.chkExportVertices = chkExportVertices;
    this.chkMediaFiles = chkMediaFiles;
    this.chkPhotos = chkPhotos;
    this.chkTracks = chkTracks;
    this.grpExportSettings = grpExportSettings;
    this.kmzFormat = kmzFormat;
    this.layersLayout = layersLayout;
    this.rdo2dShapefiles = rdo2dShapefiles;
    this.rdo3dShapefiles = rdo3dShapefiles;
    this.rdoKml = rdoKml;
    this.rdoXls = rdoXls;
    this.shpFormat = shpFormat;
    this.spreadsheetFormat = spreadsheetFormat;
    this.txtExportName = txtExportName;
    this.txtTitle = txtTitle;
  }

  /**
   * Returns View although rootView is a ConstraintLayout. Callers wanting the ConstraintLayout
   * type read rootView instead.
   */
  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }
}
