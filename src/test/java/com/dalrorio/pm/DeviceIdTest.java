/*
 * Checks how device ids are created, stored and reported to analytics under Robolectric. An id
 * must match FORM: 32 lowercase hex digits, a bar, then optional digits. analyticsLog joins every
 * message logged under the Analytics tag with newlines, so the tests can search across entries.
 * The tests cover the service start path, the id kept in an external file once permissions are
 * granted, and session and button-event logging from a screen.
 */
package com.dalrorio.pm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.dalrorio.pm.analytics.DeviceIdHelper;
import com.dalrorio.pm.service.PmService;
import com.dalrorio.pm.util.PmSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {
	static final String FORM = "[0-9a-f]{32}\\|\\d*";
	Application app = RuntimeEnvironment.getApplication();

	String analyticsLog() {
		return ShadowLog.getLogsForTag("Analytics").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
	}

	@Test
	public void serviceStartsAnalyticsWithStoredDeviceId() {
		Robolectric.buildService(PmService.class).create();
		String id = new PmSettings(app).getDeviceInfo();
		assertTrue(id, id.matches(FORM));
		assertEquals(id, DeviceIdHelper.getDeviceId(app));
		// The leading newline requires the start entry to follow at least one earlier Analytics
		// message.
		assertTrue(analyticsLog().contains("\nstart "));
		assertTrue(analyticsLog().contains("userId " + id));
	}

	@Test
	public void grantedIdIsKeptInEncryptedFile() throws Exception {
		shadowOf(app).grantPermissions("android.permission.WRITE_SETTINGS",
				"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE");
		String id = DeviceIdHelper.getDeviceId(app);
		assertTrue(id, id.matches(FORM));
		File file = new File(Environment.getExternalStorageDirectory(), "pm/.pmdev");
		// The file must not contain the id as plain text.
		assertFalse(new String(Files.readAllBytes(file.toPath())).contains(id));
		ContentResolver cr = app.getContentResolver();
		// Blanking both system settings leaves only the file as a source, so getting the same id
		// back proves it is read from there. PmSettings is expected to hold no id on this path.
		Settings.System.putString(cr, "com_dalrorio_setting_device_id", "");
		Settings.System.putString(cr, "com_dalrorio_uuid", "");
		assertEquals(id, DeviceIdHelper.getDeviceId(app));
		assertEquals("", new PmSettings(app).getDeviceInfo());
	}

	@Test
	public void screenLogsSessionAndEventWithStatus() {
		HidenAppActivity a = Robolectric.buildActivity(HidenAppActivity.class).setup().get();
		a.findViewById(R.id.start_pricavy_btn).performClick();
		String log = analyticsLog();
		assertTrue(log.contains("session start " + HidenAppActivity.class.getName()));
		// The id contains a bar, which regex treats as alternation, so it is escaped before being
		// placed in the pattern.
		assertTrue(log, log.matches("(?s).*event m_s_m_b \\{.*deviceId=" + DeviceIdHelper.getDeviceId(a).replace("|", "\\|") + ".*"));
		assertTrue(log.contains("status=0"));
	}
}
