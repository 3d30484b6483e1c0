// Stand-in for Google Play services' maps (which draws maps and backs the camera and marker factories and
// does not exist here): Robolectric shadows, registered in src/test/resources/robolectric.properties.
package stubs.maps;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import java.lang.reflect.Proxy;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Hands maps-compose a GoogleMap whose IGoogleMapDelegate is a do-nothing proxy; ShadowGoogleMap does the camera. */
@Implements(MapView.class)
public class ShadowMapView extends ShadowViewGroup {
  public static volatile GoogleMap lastMap;
  private GoogleMap map;

  @Implementation
  protected void getMapAsync(OnMapReadyCallback callback) {
    if (map == null) {
      map = new GoogleMap((IGoogleMapDelegate) FakeDelegates.proxy(IGoogleMapDelegate.class));
      lastMap = map;
    }
    GoogleMap m = map;
    new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(m));
  }
}
