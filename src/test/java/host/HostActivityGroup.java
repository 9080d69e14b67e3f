package host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/** ActivityGroup as on a device: getCurrentActivity() asks the real LocalActivityManager. */
@Implements(ActivityGroup.class)
public class HostActivityGroup extends HostActivity
{
}
