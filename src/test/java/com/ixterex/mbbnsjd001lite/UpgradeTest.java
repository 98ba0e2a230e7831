/*
 * Drives the upgrade screen's registration against a local HTTP server on
 * RegistrationServer.DEFAULT_PORT, or against no server, and checks the message, the result code
 * and the catalog. openUpgrade stores the catalog and the pending request in fields, so it must
 * run before a test uses them. register waits on the screen's message, because the outcome shows
 * up only after the clock and the main looper move on.
 */
package com.ixterex.mbbnsjd001lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import registration.RegistrationServer;

public class UpgradeTest extends AppTestBase {
	private CatalogActivity catalog;
	private IntentForResult request;

	private UpgradeActivity openUpgrade() {
		catalog = startApp();
		tap(catalog, R.id.btn_upgrade);
		request = shadowOf(catalog).getNextStartedActivityForResult();
		return Robolectric.buildActivity(UpgradeActivity.class, request.intent).setup().get();
	}

	// Types the code, presses OK and waits for what the screen shows at the end.
	private String register(UpgradeActivity upgrade, String pcode) throws InterruptedException {
		((EditText)upgrade.findViewById(R.id.edittext_input)).setText(pcode);
		tap(upgrade, R.id.btn_ok);
		String registering = context.getString(R.string.msg_registering);
		// Polls up to 400 times 25 ms, 10 s in all, while the screen still shows msg_registering
		// and has not finished. idle(0) runs queued main-looper work so the outcome can appear.
		for (int k = 0; k < 400 && !upgrade.isFinishing() && registering.equals(text(upgrade, R.id.textview_message)); k++) {
			Thread.sleep(25);
			idle(0);
		}
		return text(upgrade, R.id.textview_message);
	}

	@Test
	public void anEmptyCodeIsRefusedAndNotSent() throws Exception {
		UpgradeActivity upgrade = openUpgrade();
		// A code of only spaces counts as empty.
		assertEquals(context.getString(R.string.msg_no_input_pcode), register(upgrade, "  "));
		// Waiting 200 ms and idling again checks that no late reply replaces the message.
		Thread.sleep(200);
		idle(0);
		assertEquals(context.getString(R.string.msg_no_input_pcode), text(upgrade, R.id.textview_message));
		assertFalse(upgrade.isFinishing());
	}

	@Test
	public void theStandInRefusesTheCodeAndTheCatalogStaysLite() throws Exception {
		HttpServer server = RegistrationServer.start(RegistrationServer.DEFAULT_PORT);
		try {
			UpgradeActivity upgrade = openUpgrade();
			assertEquals(RegistrationServer.REFUSAL, register(upgrade, "ABCD-1234"));
			assertFalse(upgrade.isFinishing());
			upgrade.finish();
			assertEquals(Activity.RESULT_CANCELED, shadowOf(upgrade).getResultCode());
			// After the cancel, the catalog still shows the upgrade button and only Unit 1's rows,
			// the lite content.
			shadowOf(catalog).receiveResult(request.intent, shadowOf(upgrade).getResultCode(), null);
			assertTrue(isVisible(catalog, R.id.btn_upgrade));
			assertEquals("Unit 1 Greetings|    1-1 Hello|    1-2 Good Morning|    1-3 Practice|", rows(catalog, R.id.listview1, R.id.textview_catalog));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void anUnreachableServerIsReported() throws Exception {
		UpgradeActivity upgrade = openUpgrade();
		// Nothing listens on the port here, so the connection fails.
		assertEquals(context.getString(R.string.msg_register_download_error), register(upgrade, "ABCD-1234"));
		assertFalse(upgrade.isFinishing());
	}

	@Test
	public void onlyTheServersSuccessReturnsResultOk() throws Exception {
		// The test's own server, on the registration address, registers every code.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), RegistrationServer.DEFAULT_PORT), 0);
		server.createContext("/register", exchange -> {
			// The body is form-encoded, so the space in AB 12 arrives as +.
			assertEquals("pcode=AB+12", new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			// The length 2 matches the two bytes of OK written next.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("OK".getBytes("UTF-8"));
			exchange.close();
		});
		server.start();
		try {
			UpgradeActivity upgrade = openUpgrade();
			register(upgrade, "AB 12");
			assertTrue(upgrade.isFinishing());
			assertEquals(context.getString(R.string.msg_register_successfully), ShadowToast.getTextOfLatestToast());
			assertEquals(Activity.RESULT_OK, shadowOf(upgrade).getResultCode());
		} finally {
			server.stop(0);
		}
	}
}
