// Stand-in for Google Play services' maps (which draws maps and backs the camera and marker factories and
// does not exist here): Robolectric shadows, registered in src/test/resources/robolectric.properties.
package stubs.maps;

import android.graphics.Bitmap;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.PinConfig;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Without Play services BitmapDescriptorFactory throws NPE "IBitmapDescriptorFactory is not initialized". */
@Implements(BitmapDescriptorFactory.class)
public class ShadowBitmapDescriptorFactory {
  private static BitmapDescriptor d(String s) { return new BitmapDescriptor(ObjectWrapper.wrap(s)); }
  @Implementation public static BitmapDescriptor defaultMarker() { return d("defaultMarker"); }
  @Implementation public static BitmapDescriptor defaultMarker(float hue) { return d("defaultMarker(" + hue + ")"); }
  @Implementation public static BitmapDescriptor fromAsset(String a) { return d("asset:" + a); }
  /**
   * The bitmap is ignored; the real factory builds the descriptor from its pixels.
   */
  @Implementation public static BitmapDescriptor fromBitmap(Bitmap b) { return d("bitmap"); }
  @Implementation public static BitmapDescriptor fromFile(String f) { return d("file:" + f); }
  @Implementation public static BitmapDescriptor fromPath(String p) { return d("path:" + p); }
  @Implementation public static BitmapDescriptor fromPinConfig(PinConfig c) { return d("pin"); }
  @Implementation public static BitmapDescriptor fromResource(int id) { return d("res:" + id); }
}
