// Stand-in for Google Play services' maps (which draws maps and backs the camera and marker factories and
// does not exist here): Robolectric shadows, registered in src/test/resources/robolectric.properties.
package stubs.maps;

import android.graphics.Point;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Without Play services CameraUpdateFactory throws NPE "CameraUpdateFactory is not initialized". */
@Implements(CameraUpdateFactory.class)
public class ShadowCameraUpdateFactory {
  private static CameraUpdate u(String kind, LatLng t, float z, CameraPosition p) { return FakeCameraUpdate.wrap(new FakeCameraUpdate(kind, t, z, p)); }
  @Implementation public static CameraUpdate newCameraPosition(CameraPosition p) { return u("newCameraPosition", null, Float.NaN, p); }
  @Implementation public static CameraUpdate newLatLng(LatLng l) { return u("newLatLng", l, Float.NaN, null); }
  @Implementation public static CameraUpdate newLatLngZoom(LatLng l, float z) { return u("newLatLngZoom", l, z, null); }
  /**
   * Keeps only the center of the bounds and ignores padding, unlike Play services, which also
   * zooms in as far as the bounds fit.
   */
  @Implementation public static CameraUpdate newLatLngBounds(LatLngBounds b, int padding) { return u("newLatLngBounds", b.getCenter(), Float.NaN, null); }
  @Implementation public static CameraUpdate newLatLngBounds(LatLngBounds b, int w, int h, int padding) { return u("newLatLngBounds", b.getCenter(), Float.NaN, null); }
  /**
   * Drops the pixel offsets; Play services scrolls the camera by them.
   */
  @Implementation public static CameraUpdate scrollBy(float x, float y) { return u("scrollBy", null, Float.NaN, null); }
  @Implementation public static CameraUpdate zoomBy(float by) { return u("zoomBy", null, by, null); }
  @Implementation public static CameraUpdate zoomBy(float by, Point focus) { return u("zoomBy", null, by, null); }
  @Implementation public static CameraUpdate zoomIn() { return u("zoomIn", null, Float.NaN, null); }
  @Implementation public static CameraUpdate zoomOut() { return u("zoomOut", null, Float.NaN, null); }
  @Implementation public static CameraUpdate zoomTo(float z) { return u("zoomTo", null, z, null); }
}
