package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;

/**
 * Activities started by a LocalActivityManager (tab contents) see their parent, as on a device:
 * getParent() gives the one set by attach() when a test has set none.
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity
{
	@RealObject
	private Activity activity;

	@Implementation
	protected Activity getParent()
	{
		Activity parent = super.getParent();
		return parent != null ? parent : reflector(ActivityReflector.class, activity).getParent();
	}

	@ForType(Activity.class)
	interface ActivityReflector
	{
		@Accessor("mParent")
		Activity getParent();
	}
}
