package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** TabHost.TabSpec as on a device. */
@Implements(TabHost.TabSpec.class)
public class HostTabSpec
{
}
