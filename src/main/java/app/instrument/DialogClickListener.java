/*
 * One click handler shared by three dialogs, with kind choosing how the three untyped fields are
 * cast and used. Kind 0 passes the tapped entry of a model name array to an instrument model
 * sheet. Kind 1 deletes a feature from the open project database and reports the outcome. Any
 * other kind calls moveToPoint with a track point and reports it as a point deletion. In both
 * later cases the feature's layer is refreshed and saved attributes rechecked only on success.
 */
package app.instrument;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;

import app.callbacks.LoadingDialogs;
import app.callbacks.LoadingDialogsKt;
import app.data.model.Feature;
import app.data.model.FeatureLayer;
import app.data.model.TrackPoint;
import app.db.ProjectDatabase;
import app.geo.GeoUtils;
import app.map4.MapViewModel;
import app.quadevan.PointInfoFragment;

import np.com.softwel.swmaps.R;

public final class DialogClickListener implements DialogInterface.OnClickListener {
	public final int kind;
	public final Object first;
	public final Object second;
	public final Object third;

	public DialogClickListener(Object first, Object second, Object third, int kind) {
		this.kind = kind;
		this.first = first;
		this.second = second;
		this.third = third;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		int kind = this.kind;
		Object first = this.first;
		Object second = this.second;
		Object third = this.third;
		switch (kind) {
			case 0: {
				// which is the index of the tapped list entry, so it must lie within models;
				// tapping the third entry passes models[2].
				String[] models = (String[]) first;
				((InstrumentModelSheet) second).selectModel((GnssModelListItem) third, models[which]);
				return;
			}
			case 1: {
				Feature feature = (Feature) first;
				PointInfoFragment fragment = (PointInfoFragment) second;
				FeatureLayer layer = (FeatureLayer) third;
				MutableLiveData liveData = LoadingDialogs.openProject;
				// The open project is read from the shared LiveData, and requireValue on that same
				// LiveData is called only when the value is null.
				ProjectDatabase database = (ProjectDatabase) liveData.getValue();
				if (database == null) {
					database = (ProjectDatabase) LoadingDialogsKt.requireValue(liveData);
				}

				boolean deleted = GeoUtils.INSTANCE.deleteFeature(database, feature.getUuid());
				String name;
				if (deleted) {
					// The success message is formatted with the layer's name.
					name = fragment.getString(R.string.feature_deleted, layer.getName());
					Toast.makeText(fragment.getContext(), name, Toast.LENGTH_SHORT).show();
					fragment.checkAttributesSaved();
					fragment.getViewModel().getLayerManager().refreshLayer(feature.getLayerId());

				} else {
					Toast.makeText(fragment.getContext(), fragment.getString(R.string.failed_to_delete_feature), Toast.LENGTH_SHORT).show();
				}

				return;
			}
			// Reached for any kind other than 0 or 1. The boolean that moveToPoint returns decides
			// which toast is shown.
			default: {
				Feature feature = (Feature) first;
				TrackPoint point = (TrackPoint) second;
				PointInfoFragment fragment = (PointInfoFragment) third;
				MutableLiveData liveData = LoadingDialogs.openProject;
				ProjectDatabase projectDatabase = (ProjectDatabase) liveData.getValue();
				if (projectDatabase == null)
					projectDatabase = (ProjectDatabase) LoadingDialogsKt.requireValue(liveData);

				boolean deleted = feature.moveToPoint(projectDatabase, point);
				if (deleted) {
					Toast.makeText(fragment.getContext(), R.string.point_deleted, Toast.LENGTH_SHORT).show();
					fragment.getViewModel().getLayerManager().refreshLayer(feature.getLayerId());
					fragment.checkAttributesSaved();
				} else {
					Toast.makeText(fragment.getContext(), fragment.getString(R.string.failed_to_delete_point), Toast.LENGTH_SHORT).show();
				}
			}
		}

	}
}
