package host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * startService, bindService and stopService reach the app's own services, as on a device: the
 * service is created once, then gets onStartCommand or onBind, and the connection gets its binder,
 * each later on the main looper; unbindService of its last client gives it onUnbind. Other
 * intents go to Robolectric's records only.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl
{
	private static Application app;
	private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	private static final Map<ServiceConnection, Service> bound = new HashMap<ServiceConnection, Service>();
	/** The bindings made with BIND_AUTO_CREATE: only those keep a service from stopService, as on a device. */
	private static final Map<ServiceConnection, Service> keeping = new HashMap<ServiceConnection, Service>();
	private static int startId;
	private static Application alarmApp;
	private static Object alarmManager;

	/** One AlarmManager for all contexts, as a device has one alarm service (else each child activity has its own). */
	@Implementation
	protected Object getSystemService(String name)
	{
		if (!Context.ALARM_SERVICE.equals(name))
			return super.getSystemService(name);
		if (alarmApp != RuntimeEnvironment.getApplication()) {
			alarmApp = RuntimeEnvironment.getApplication();
			alarmManager = super.getSystemService(name);
		}
		return alarmManager;
	}

	@Implementation
	protected ComponentName startService(final Intent intent)
	{
		ComponentName name = super.startService(intent);
		final Class<? extends Service> c = serviceClass(intent);
		if (c != null)
			post(new Runnable() {
				public void run() {
					service(c, true).onStartCommand(intent, 0, ++startId);
				}
			});
		return name;
	}

	@Implementation
	protected boolean bindService(final Intent intent, final ServiceConnection conn, final int flags)
	{
		final Class<? extends Service> c = serviceClass(intent);
		if (c == null)
			return super.bindService(intent, conn, flags);
		post(new Runnable() {
			public void run() {
				Service s = service(c, (flags & Context.BIND_AUTO_CREATE) != 0);
				if (s == null)
					return;
				bound.put(conn, s);
				if ((flags & Context.BIND_AUTO_CREATE) != 0)
					keeping.put(conn, s);
				conn.onServiceConnected(new ComponentName(s, c), s.onBind(intent));
			}
		});
		return true;
	}

	@Implementation
	protected void unbindService(ServiceConnection conn)
	{
		final Service s = bound.remove(conn);
		// Robolectric's unbind tells the connection it is disconnected; a device does not
		if (s == null)
			super.unbindService(conn);
		keeping.remove(conn);
		// as on a device: the service gets onUnbind once its last client is gone
		if (s != null)
			post(new Runnable() {
				public void run() {
					if (!bound.containsValue(s))
						s.onUnbind(null);
				}
			});
	}

	@Implementation
	protected boolean stopService(Intent intent)
	{
		boolean stopped = super.stopService(intent);
		final Class<? extends Service> c = serviceClass(intent);
		if (c != null)
			post(new Runnable() {
				public void run() {
					Service s = services.get(c);
					if (s != null && !keeping.containsValue(s)) {
						services.remove(c);
						s.onDestroy();
					}
				}
			});
		return stopped;
	}

	/** The running service of class c, created when create is true and it does not run. */
	private static Service service(Class<? extends Service> c, boolean create)
	{
		if (app != RuntimeEnvironment.getApplication()) {
			app = RuntimeEnvironment.getApplication();
			services.clear();
			bound.clear();
			keeping.clear();
		}
		Service s = services.get(c);
		if (s == null && create) {
			// attached by the controller; onCreate called here, as the controller's create() would
			// also run the rest of the looper's queue
			s = Robolectric.buildService(c).get();
			services.put(c, s);
			s.onCreate();
		}
		return s;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(Intent intent)
	{
		if (intent == null || intent.getComponent() == null)
			return null;
		try {
			Class<?> c = Class.forName(intent.getComponent().getClassName(), false, HostContextImpl.class.getClassLoader());
			return Service.class.isAssignableFrom(c) ? (Class<? extends Service>) c : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}
}
