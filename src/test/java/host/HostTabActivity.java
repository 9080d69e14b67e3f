package host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** TabActivity as on a device: the real getTabHost()/getTabWidget(), set up with the LocalActivityManager. */
@Implements(TabActivity.class)
public class HostTabActivity extends HostActivityGroup
{
}
