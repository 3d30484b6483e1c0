// Stand-in for Google Play services' maps (which draws maps and backs the camera and marker factories and
// does not exist here): Robolectric shadows, registered in src/test/resources/robolectric.properties.
package stubs.maps;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/** java.lang.reflect.Proxy for the obfuscated Play-services delegate interfaces: defaults everywhere,
 *  another proxy for interface return types, identity for equals-like zzX(sameType) methods. */
public final class FakeDelegates {
  private FakeDelegates() {}

  public static Object proxy(Class<?> type) {
    ClassLoader cl = type.getClassLoader();
    InvocationHandler h = (self, m, args) -> {
      switch (m.getName()) {
        case "equals": if (args != null && args.length == 1 && m.getParameterTypes()[0] == Object.class) return self == args[0]; break;
        case "hashCode": if (args == null) return System.identityHashCode(self); break;
        case "toString": if (args == null) return "Fake" + type.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(self)); break;
        default:
      }
      Class<?> r = m.getReturnType();
      if (r == boolean.class) return args != null && args.length == 1 && m.getParameterTypes()[0] == type && self == args[0];
      if (r == void.class) return null;
      if (r == int.class) return 0;
      if (r == long.class) return 0L;
      if (r == float.class) return 0f;
      if (r == double.class) return 0d;
      if (r == short.class) return (short) 0;
      if (r == byte.class) return (byte) 0;
      if (r == char.class) return (char) 0;
      if (r.isInterface()) return proxy(r);
      // Methods returning any other class type, such as a LatLng, get null here, while the real
      // delegate returns a value.
      return null;
    };
    return Proxy.newProxyInstance(cl, new Class<?>[] {type}, h);
  }
}
