// Stand-in for Google Play services' maps (which draws maps and backs the camera and marker factories and
// does not exist here): Robolectric shadows, registered in src/test/resources/robolectric.properties.
package stubs.maps;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.dynamic.ObjectWrapper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import com.google.android.gms.dynamic.IObjectWrapper;

/** What a shadowed CameraUpdateFactory puts inside a real CameraUpdate (its package-private ctor takes an IObjectWrapper). */
public final class FakeCameraUpdate {
  public final String kind;
  public final LatLng target;   // may be null
  public final float zoom;      // NaN = keep
  public final CameraPosition position; // for newCameraPosition

  FakeCameraUpdate(String kind, LatLng target, float zoom, CameraPosition position) {
    this.kind = kind; this.target = target; this.zoom = zoom; this.position = position;
  }

  static CameraUpdate wrap(FakeCameraUpdate u) {
    return ReflectionHelpers.callConstructor(CameraUpdate.class,
        ClassParameter.from(IObjectWrapper.class, ObjectWrapper.wrap(u)));
  }

  /** Reads the FakeCameraUpdate back out of a CameraUpdate built by ShadowCameraUpdateFactory. */
  public static FakeCameraUpdate of(CameraUpdate update) {
    IObjectWrapper w = ReflectionHelpers.callInstanceMethod(update, "zza"); // obfuscated getter; only place we touch one
    return (FakeCameraUpdate) ObjectWrapper.unwrap(w);
  }

  public CameraPosition applyTo(CameraPosition p) {
    if (position != null) return position;
    LatLng t = target != null ? target : p.target;
    float z = Float.isNaN(zoom) ? p.zoom : zoom;
    // Zoom is not clamped here, unlike a real GoogleMap, which keeps the camera zoom between its
    // minimum and maximum levels.
    if (kind.equals("zoomIn")) z = p.zoom + 1; else if (kind.equals("zoomOut")) z = p.zoom - 1;
    else if (kind.equals("zoomBy")) z = p.zoom + zoom;
    return new CameraPosition(t, z, p.tilt, p.bearing);
  }

  @Override public String toString() { return "FakeCameraUpdate(" + kind + ", " + target + ", " + zoom + ", " + position + ")"; }
}
