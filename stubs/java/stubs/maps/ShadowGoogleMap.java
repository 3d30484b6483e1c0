// Stand-in for Google Play services' maps (which draws maps and backs the camera and marker factories and
// does not exist here): Robolectric shadows, registered in src/test/resources/robolectric.properties.
package stubs.maps;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.internal.maps.zzaj;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Camera + markers for a GoogleMap built on a FakeDelegates proxy. Only public API types in signatures,
 *  except Marker's constructor argument (obfuscated zzaj), which is just another proxy. */
@Implements(GoogleMap.class)
public class ShadowGoogleMap {
  public CameraPosition position = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
  public final List<MarkerOptions> markers = new ArrayList<>();
  public final List<String> calls = new ArrayList<>();
  private GoogleMap.OnCameraMoveStartedListener moveStarted;
  private GoogleMap.OnCameraMoveListener move;
  private GoogleMap.OnCameraIdleListener idle;

  @Implementation protected CameraPosition getCameraPosition() { return position; }

  @Implementation protected void moveCamera(CameraUpdate u) { calls.add("move " + FakeCameraUpdate.of(u)); apply(u, null, false); }
  @Implementation protected void animateCamera(CameraUpdate u) { calls.add("animate " + FakeCameraUpdate.of(u)); apply(u, null, true); }
  @Implementation protected void animateCamera(CameraUpdate u, GoogleMap.CancelableCallback cb) { calls.add("animate " + FakeCameraUpdate.of(u)); apply(u, cb, true); }
  /**
   * The duration is only logged.
   */
  @Implementation protected void animateCamera(CameraUpdate u, int ms, GoogleMap.CancelableCallback cb) { calls.add("animate(" + ms + ") " + FakeCameraUpdate.of(u)); apply(u, cb, true); }

  private void apply(CameraUpdate u, GoogleMap.CancelableCallback cb, boolean async) {
    Runnable r = () -> {
      if (moveStarted != null) moveStarted.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
      position = FakeCameraUpdate.of(u).applyTo(position);
      if (move != null) move.onCameraMove();
      if (cb != null) cb.onFinish();
      if (idle != null) idle.onCameraIdle();
    };
    // An animated update lands whole in one posted main-looper message with a single onCameraMove;
    // the real map reports many moves while animating.
    if (async) new Handler(Looper.getMainLooper()).post(r); else r.run();
  }

  @Implementation protected void setOnCameraMoveStartedListener(GoogleMap.OnCameraMoveStartedListener l) { moveStarted = l; }
  @Implementation protected void setOnCameraMoveListener(GoogleMap.OnCameraMoveListener l) { move = l; }
  @Implementation protected void setOnCameraIdleListener(GoogleMap.OnCameraIdleListener l) { idle = l; }

  @Implementation protected Marker addMarker(MarkerOptions o) {
    calls.add("addMarker " + o.getPosition());
    markers.add(o);
    // A moved marker (Marker.setPosition hands its delegate a LatLng) moves its options too.
    Object plain = FakeDelegates.proxy(zzaj.class);
    return new Marker((zzaj) Proxy.newProxyInstance(zzaj.class.getClassLoader(), new Class<?>[] {zzaj.class}, (self, m, args) -> {
      if (args != null && args.length == 1 && args[0] instanceof LatLng) o.position((LatLng) args[0]);
      return m.invoke(plain, args);
    }));
  }
}
