package host;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** No activity of this host is an SDK sandbox activity (ActivityThread.startActivityNow asks). */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class HostSdkSandboxActivityAuthority
{
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent)
	{
		return false;
	}
}
