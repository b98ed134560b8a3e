// Stand-in for the Google Maps renderer on the Robolectric host: the camera, markers and overlays as plain state; draws and fetches nothing.
package stubs.mapshost;

import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzc;
import com.google.android.gms.maps.internal.zzl;
import com.google.android.gms.maps.internal.zzn;
import com.google.android.gms.maps.internal.zzr;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The map behind one SupportMapFragment. GoogleMap, its markers, overlays, UI settings and
 * projection wrap java.lang.reflect.Proxy instances of their delegate interfaces; each handler (a
 * Part) keeps a state map: setX(v) stores "X", getX()/isX() reads it, and add*(options) starts it
 * from the options' getters. A camera update applies at once; the camera listeners and the
 * animation callback then run on the main looper. Tests read it: last(), map(), parts(Marker.class),
 * state(model) (e.g. "TileProvider", "Image", "Icon": the Bitmap given to BitmapDescriptorFactory,
 * "Transparency", "Removed").
 */
public final class MapsHost {

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static MapsHost last;

    View view;
    private final List<Part> parts = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MapPart mapPart = new MapPart();
    private final IGoogleMapDelegate delegate = proxy(IGoogleMapDelegate.class, mapPart);
    private final IUiSettingsDelegate ui = proxy(IUiSettingsDelegate.class, new Part("UiSettings", null));
    private final GoogleMap map = new GoogleMap(delegate);
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int count;

    MapsHost() {
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (p, m, a) -> ObjectWrapper.wrap(new Object[]{m.getName(), a})));
        BitmapDescriptorFactory.zza(proxy(zze.class, (p, m, a) -> ObjectWrapper.wrap(a == null ? "defaultMarker" : a[0])));
        last = this;
    }

    /** The map of the fragment that last made one. */
    public static MapsHost last() {
        return last;
    }

    public GoogleMap map() {
        return map;
    }

    /** The state of the map itself: listeners ("OnCameraIdleListener"...), zoom preferences, map type. */
    public Map<String, Object> mapState() {
        return mapPart.state;
    }

    /** The live markers, ground or tile overlays (Marker.class...) in the order they were added. */
    public <T> List<T> parts(Class<T> model) {
        List<T> list = new ArrayList<>();
        try {
            for (Part p : parts) {
                if (p.kind.equals(model.getSimpleName())) list.add(model.cast(model.getConstructor(p.proxy.getClass().getInterfaces()[0]).newInstance(p.proxy)));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /** The state behind a Marker, GroundOverlay, TileOverlay or UiSettings of this host. */
    public static Map<String, Object> state(Object model) {
        try {
            for (Field f : model.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                Object v = f.get(model);
                if (v != null && Proxy.isProxyClass(v.getClass())) {
                    return ((Part) ((Guard) Proxy.getInvocationHandler(v)).inner).state;
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("not a MapsHost object: " + model);
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new Guard(handler)));
    }

    /** Answers Object's methods and asBinder, hands the rest on. */
    private static final class Guard implements InvocationHandler {
        final InvocationHandler inner;

        Guard(InvocationHandler inner) {
            this.inner = inner;
        }

        @Override
        public Object invoke(Object p, Method m, Object[] a) throws Throwable {
            if (m.getDeclaringClass() != Object.class) return m.getName().equals("asBinder") ? null : inner.invoke(p, m, a);
            return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : (Object) ("MapsHost " + inner);
        }
    }

    private static Object plain(Object v) {
        if (v instanceof BitmapDescriptor) v = ((BitmapDescriptor) v).zzb();
        return v instanceof IObjectWrapper ? ObjectWrapper.unwrap((IObjectWrapper) v) : v;
    }

    private static String key(String name) {
        return name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : null;
    }

    /** A marker, overlay or the UI settings: setters store, getters read, remove() takes it off the map. */
    private class Part implements InvocationHandler {
        final String kind;
        final Map<String, Object> state = new LinkedHashMap<>();
        Object proxy;

        Part(String kind, Object options) {
            this.kind = kind;
            if (options == null) return;
            try {
                for (Method g : options.getClass().getDeclaredMethods()) {
                    String key = key(g.getName());
                    if (key != null && g.getParameterTypes().length == 0 && java.lang.reflect.Modifier.isPublic(g.getModifiers())) {
                        state.put(key.equals("Location") ? "Position" : key, plain(g.invoke(options)));
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            if (state.get("Position") == null && state.get("Bounds") != null) {
                state.put("Position", ((LatLngBounds) state.get("Bounds")).getCenter());
            }
        }

        @Override
        public Object invoke(Object p, Method m, Object[] a) throws Throwable {
            String n = m.getName();
            int argc = a == null ? 0 : a.length;
            Class<?> r = m.getReturnType();
            if (argc == 1 && m.getParameterTypes()[0] == m.getDeclaringClass()) return p == a[0];
            if (n.startsWith("zz") && argc == 0 && r == int.class) return System.identityHashCode(p);
            switch (n) {
                case "remove": state.put("Removed", true); parts.remove(this); return null;
                case "getId": return state.get("Id");
                case "zzk": return ObjectWrapper.wrap(state.get("Tag"));
                case "zze": n = "setTag"; break;
                case "zzg": n = "setIcon"; break;
                case "zzf": n = "setImage"; break;
                default: break;
            }
            String key = key(n);
            if (n.startsWith("set") && argc == 1) {
                state.put(n.substring(3), plain(a[0]));
            } else if (key != null && argc == 0) {
                Object v = state.get(key);
                if (v != null || !r.isPrimitive()) return v;
            }
            // A boolean getter with nothing stored reads false, so the UiSettings part reports its
            // gestures, compass and toolbar as off until set, where the real map has them on by
            // default.
            if (r == boolean.class) return n.startsWith("set");
            if (r == float.class) return 0f;
            return r == int.class ? (Object) 0 : null;
        }

        @Override
        public String toString() {
            return kind + state;
        }
    }

    /** GoogleMap's delegate: the camera, the adds and the listeners; the rest as any Part. */
    private final class MapPart extends Part {
        MapPart() {
            super("Map", null);
        }

        @Override
        public Object invoke(Object p, Method m, Object[] a) throws Throwable {
            int argc = a == null ? 0 : a.length;
            switch (m.getName()) {
                case "getCameraPosition": return camera;
                // Both levels are fixed here, while the real map reports levels that can depend on
                // the map type and the place.
                case "getMinZoomLevel": return MIN_ZOOM;
                case "getMaxZoomLevel": return MAX_ZOOM;
                case "moveCamera": case "animateCamera": case "animateCameraWithCallback": case "animateCameraWithDurationAndCallback":
                    move((IObjectWrapper) a[0], argc > 1 ? (zzc) a[argc - 1] : null);
                    return null;
                case "clear":
                    for (Part part : parts) part.state.put("Removed", true);
                    parts.clear();
                    return null;
                case "getUiSettings": return ui;
                case "getProjection": return projection();
                default: break;
            }
            if (m.getName().startsWith("add")) {
                Part part = new Part(a[0].getClass().getSimpleName().replace("Options", ""), a[0]);
                part.state.put("Id", part.kind + count++);
                part.proxy = proxy(m.getReturnType(), part);
                parts.add(part);
                return part.proxy;
            }
            return super.invoke(p, m, a);
        }
    }

    /** Applies a CameraUpdate (its factory method's name and arguments), then tells the listeners. */
    private void move(IObjectWrapper update, zzc callback) {
        Object[] u = ObjectWrapper.unwrap(update);
        Object[] a = (Object[]) u[1];
        LatLng target = camera.target;
        float zoom = camera.zoom;
        CameraPosition given = null;
        switch ((String) u[0]) {
            case "newCameraPosition": given = (CameraPosition) a[0]; target = given.target; zoom = given.zoom; break;
            case "newLatLngZoom": target = (LatLng) a[0]; zoom = (Float) a[1]; break;
            // Other CameraUpdateFactory updates, such as newLatLng, zoomTo or newLatLngBounds,
            // throw here, though the real map applies them.
            default: throw new UnsupportedOperationException("MapsHost: CameraUpdateFactory." + u[0]);
        }
        Object min = mapPart.state.get("MinZoomPreference");
        Object max = mapPart.state.get("MaxZoomPreference");
        zoom = Math.max(zoom, min == null ? MIN_ZOOM : (Float) min);
        zoom = Math.min(zoom, max == null ? MAX_ZOOM : (Float) max);
        camera = new CameraPosition(target, zoom, given == null ? camera.tilt : given.tilt, given == null ? camera.bearing : given.bearing);
        CameraPosition now = camera;
        Map<String, Object> s = mapPart.state;
        handler.post(() -> {
            try {
                Object l = s.get("OnCameraMoveStartedListener");
                if (l != null) ((com.google.android.gms.maps.internal.zzt) l).onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                if ((l = s.get("OnCameraChangeListener")) != null) ((zzl) l).onCameraChange(now);
                if ((l = s.get("OnCameraMoveListener")) != null) ((zzr) l).onCameraMove();
                if (callback != null) callback.onFinish();
                if ((l = s.get("OnCameraIdleListener")) != null) ((zzn) l).onCameraIdle();
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private DisplayMetrics metrics() {
        return (view != null ? view.getResources() : Resources.getSystem()).getDisplayMetrics();
    }

    /** The fragment's view size, the screen's until it is laid out. */
    private int width() {
        return view != null && view.getWidth() > 0 ? view.getWidth() : metrics().widthPixels;
    }

    private int height() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : metrics().heightPixels;
    }

    /** Web Mercator, the world 0..1 wide. */
    private static double x(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    private static double y(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private double scale(CameraPosition c) {
        return 256 * metrics().density * Math.pow(2, c.zoom);
    }

    /**
     * Scale and offsets ignore the camera's bearing and tilt, which the real projection takes into
     * account, so a camera with either set still gets untilted, north-up coordinates.
     */
    private LatLng toLatLng(CameraPosition c, int w, int h, double sx, double sy) {
        double s = scale(c);
        double wx = x(c.target) + (sx - w / 2.0) / s;
        double wy = y(c.target) + (sy - h / 2.0) / s;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy)))), wx * 360 - 180);
    }

    /** A projection of the camera as it is now, over the fragment's view. */
    private IProjectionDelegate projection() {
        CameraPosition c = camera;
        int w = width();
        int h = height();
        return proxy(IProjectionDelegate.class, (p, m, a) -> {
            switch (m.getName()) {
                case "fromScreenLocation":
                    Point point = ObjectWrapper.unwrap((IObjectWrapper) a[0]);
                    return toLatLng(c, w, h, point.x, point.y);
                case "toScreenLocation":
                    LatLng l = (LatLng) a[0];
                    double s = scale(c);
                    return ObjectWrapper.wrap(new Point((int) Math.round(w / 2.0 + (x(l) - x(c.target)) * s),
                            (int) Math.round(h / 2.0 + (y(l) - y(c.target)) * s)));
                default: // getVisibleRegion
                    LatLng nearLeft = toLatLng(c, w, h, 0, h);
                    LatLng farRight = toLatLng(c, w, h, w, 0);
                    return new VisibleRegion(nearLeft, toLatLng(c, w, h, w, h), toLatLng(c, w, h, 0, 0), farRight,
                            new LatLngBounds(nearLeft, farRight));
            }
        });
    }
}
