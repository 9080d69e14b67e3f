package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** TabHost as on a device: real tabs, indicators and contents (activities through LocalActivityManager). */
@Implements(TabHost.class)
public class HostTabHost extends ShadowViewGroup
{
}
