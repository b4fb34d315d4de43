/*
 * Checks through Robolectric's shadow of the application that exactly one receiver, an instance of
 * NetworkReceiver, is registered for the connectivity-change broadcast.
 */
package com.taltarix.wenjin.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.taltarix.wenjin.WenjinTestCase;

import java.util.List;

import org.junit.Test;

public class NetworkReceiverTest extends WenjinTestCase {

	@Test
	public void theManifestRegistersItForConnectivityChanges() {
		List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(1, receivers.size());
		assertEquals(NetworkReceiver.class, receivers.get(0).getClass());
	}
}
