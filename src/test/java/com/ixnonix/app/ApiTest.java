/*
 * Logs on to the stub server through APIController, then lists the fileservers with the returned
 * token, checking the status, the single server and its label.
 */
package com.ixnonix.app;

import static org.junit.Assert.assertEquals;

import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.FileserversResponse;
import com.ixnonix.app.api.response.LogonResponse;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.Extra;

import java.util.Arrays;

import org.junit.Test;

public class ApiTest extends AppTestCase {

	@Test
	public void logsOnAndListsTheUsersFileservers() {
		server.createAccount("ann@example.com", "secret1", "Ann", "Lee");
		SessionManager.getInstance().savePreferences("SESSION", Arrays.asList(new Extra("username", "ann@example.com"), new Extra("password", "secret1")));

		LogonResponse logon = APIController.Logon("ann@example.com", "secret1", server.url());
		assertEquals(1, logon.getStatus());
		FileserversResponse list = APIController.GetFileservers(logon.getToken());
		assertEquals(1, list.getStatus());
		assertEquals(1, list.getFileservers().size());
		assertEquals("Ann Lee", list.getFileservers().get(0).getLabel());
		// Changing the stub's stored label and fetching again shows that the list is read anew on
		// each call, and that an empty label comes back empty rather than replaced.
		server.fileservers().get(0).label = "";
		assertEquals("", APIController.GetFileservers(logon.getToken()).getFileservers().get(0).getLabel());
	}
}
