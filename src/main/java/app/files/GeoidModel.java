package app.files;

/**
 * A geoid model: converts heights between the ellipsoid and the geoid. Callers pass latitude first,
 * then longitude (GeoidGrid's GTX lookup expects that order). GeoidManager.geoidModel holds the
 * model in use.
 */
public interface GeoidModel {
    /** File name of the model, or "None" when no geoid is loaded; shown in the settings. */
    String getName();

    /** Geoid separation N at the point, in metres. */
    double undulationAt(double lat, double lon);

    /** Ellipsoidal height from an orthometric height. */
    double toEllipsoidal(double lat, double lon, double height);

    /** Orthometric height from an ellipsoidal height. */
    double toOrthometric(double lat, double lon, double height);
}
