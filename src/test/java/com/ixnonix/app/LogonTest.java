package com.ixnonix.app;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.ixnonix.app.activities.FileserversActivity;

import org.junit.Test;

public class LogonTest extends AppTestCase {

	@Test
	public void logsOnToTheDashboard() {
		server.createAccount("ann@example.com", "secret1", "Ann", "Lee");
		FileserversActivity fileservers = openFileservers(logOn("ann@example.com", "secret1"));
		assertEquals(1, ((ListView) fileservers.findViewById(R.id.server_list)).getAdapter().getCount());
	}
}
