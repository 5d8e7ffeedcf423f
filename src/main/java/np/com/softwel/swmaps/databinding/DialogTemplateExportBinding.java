/*
 * Inflates dialog_template_export without a parent and hands back two text fields and two
 * checkboxes. The lookups run in order, and the first missing view ends the chain with a
 * NullPointerException that names it.
 */
package np.com.softwel.swmaps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import np.com.softwel.swmaps.R;

/**
 * Binding for dialog_template_export (ExportTemplateDialog).
 */
public final class DialogTemplateExportBinding implements ViewBinding {
  /**
   * Private, so callers reach the root only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText txtTemplateName;

  @NonNull
  public final EditText txtTemplateAuthor;

  @NonNull
  public final CheckBox chkReadOnly;

  @NonNull
  public final CheckBox chkExternalLayers;

  private DialogTemplateExportBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText txtTemplateName, @NonNull EditText txtTemplateAuthor,
      @NonNull CheckBox chkReadOnly, @NonNull CheckBox chkExternalLayers) {
    this.rootView = rootView;
    this.txtTemplateName = txtTemplateName;
    this.txtTemplateAuthor = txtTemplateAuthor;
    this.chkReadOnly = chkReadOnly;
    this.chkExternalLayers = chkExternalLayers;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTemplateExportBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root's layout_ attributes are dropped, and whoever attaches the view
    // sizes it.
    View root = inflater.inflate(R.layout.dialog_template_export, null, false);
    int id = R.id.txtTemplateName;
    EditText txtTemplateName = ViewBindings.findChildViewById(root, id);
    if (txtTemplateName != null) {
      id = R.id.txtTemplateAuthor;
      EditText txtTemplateAuthor = ViewBindings.findChildViewById(root, id);
      if (txtTemplateAuthor != null) {
        id = R.id.chkReadOnly;
        CheckBox chkReadOnly = ViewBindings.findChildViewById(root, id);
        if (chkReadOnly != null) {
          id = R.id.chkExternalLayers;
          CheckBox chkExternalLayers = ViewBindings.findChildViewById(root, id);
          if (chkExternalLayers != null) {
            // Reached only when all four lookups succeeded. A root of any class other than
            // ConstraintLayout would throw ClassCastException here.
            return new DialogTemplateExportBinding((ConstraintLayout) root, txtTemplateName,
                txtTemplateAuthor, chkReadOnly, chkExternalLayers);
          }
        }
      }
    }
    // getResourceName gives the full package:type/entry name, for example chkReadOnly's name when
    // that view is absent from the layout.
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
