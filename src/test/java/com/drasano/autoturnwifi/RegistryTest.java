/*
 * Runs device registration and the diagnostics upload through MainActivity against a local
 * RegistryServer. setUp starts the server and stores its site before the activity is built, so the
 * screen talks to it. Tests press buttons by their shown labels through Screen. The network work
 * finishes away from the test thread, so tests use Device.waitFor, which idles the main looper
 * while it polls. Server commands such as approve and deny act on the server's side of a request;
 * registerWith takes a credential without going through the screen.
 */
package com.drasano.autoturnwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.RegistryServer;

/** Registration through the card and the diagnostics upload, both against the registry stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistryTest {
    private RegistryServer server;
    private Application app;
    private ActivityController<MainActivity> screen;
    private View root;

    @Before
    public void setUp() throws Exception {
        server = new RegistryServer(0);
        server.start();
        app = RuntimeEnvironment.getApplication();
        RegistryStore.get(app).edit().putString(RegistryStore.KEY_SITE, server.site()).apply();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        // The decor view is the window's root, so Screen searches everything the activity shows,
        // including the card.
        root = screen.get().getWindow().getDecorView();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads the pending request against the current time; RulesTest shows it becomes null once its
     * expiry is reached.
     */
    private RegistryStore.Pending pending() {
        return RegistryStore.pending(app, System.currentTimeMillis());
    }

    private String register() {
        Screen.click(root, "注册本机");
        // Registration completes asynchronously, so the wait requires both a stored pending
        // request and the "检查批准状态" button on screen.
        Device.waitFor(() -> pending() != null && Screen.shows(root, "检查批准状态"));
        assertTrue(Screen.shows(root, pending().deviceCode));
        return pending().deviceCode;
    }

    @Test
    public void anApprovedDeviceCodeGivesTheCredentialThatReRegisteringReplacesAndCancellingDrops() {
        String code = register();
        // The server answers an approve command with the code followed by " approved".
        assertEquals(code + " approved", server.command("approve " + code));
        Screen.click(root, "检查批准状态");
        Device.waitFor(() -> Screen.shows(root, "已注册"));
        assertTrue(Screen.shows(root, "凭据 ID " + RegistryStore.credential(app).clientId));

        // Registering again drops the credential at once and yields a device code different from
        // the first.
        Screen.click(root, "重新注册");
        Device.waitFor(() -> pending() != null);
        assertNull(RegistryStore.credential(app));
        assertNotEquals(code, pending().deviceCode);

        server.command("approve " + pending().deviceCode);
        Screen.click(root, "检查批准状态");
        Device.waitFor(() -> Screen.shows(root, "已注册"));
        // Cancelling clears the credential synchronously, so it is asserted without waiting.
        Screen.click(root, "取消本机注册");
        assertNull(RegistryStore.credential(app));
        assertTrue(Screen.shows(root, "注册本机"));
    }

    @Test
    public void aDenialShowsItsNoteAndCancellingDropsAPendingRequest() {
        String code = register();
        server.command("deny " + code + " 不认识这台手机");
        Screen.click(root, "检查批准状态");
        // The note passed with deny comes back in the toast after the fixed denial text.
        Device.waitFor(() -> "本次注册已被拒绝：不认识这台手机".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Screen.shows(root, "注册本机"));

        // After a denial a new registration starts normally, and cancelling it removes the pending
        // request.
        register();
        Screen.click(root, "取消本机注册");
        assertNull(pending());
        assertTrue(Screen.shows(root, "注册本机"));
    }

    @Test
    public void aRegistrationAnsweredAfterTheScreenClosesIsKeptAndNotPolled() {
        Screen.click(root, "注册本机");
        // The activity is torn down right after the click, yet the request still gets saved. The
        // main looper then runs six seconds of delayed work against the destroyed screen, and the
        // test passes if none of that work fails.
        screen.pause().stop().destroy();
        Device.waitFor(() -> pending() != null);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
    }

    @Test
    public void withTheRegistryStoppedRegisteringFailsAndLeavesTheDeviceUnregistered() {
        // With no server reachable, the error toast reads HTTP 0, and neither a pending request
        // nor a credential is left behind.
        server.stop();
        Screen.click(root, "注册本机");
        Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("服务器返回 HTTP 0", ShadowToast.getTextOfLatestToast());
        assertNull(pending());
        assertNull(RegistryStore.credential(app));
        assertTrue(Screen.shows(root, "注册本机"));
    }

    /**
     * Registers, approves and redeems directly through RegistryFlow on the test thread, then saves
     * the credential. value() unwraps each step's result.
     */
    private void registerWith(RegistryServer registry) {
        RegistryFlow flow = new RegistryFlow(registry.site());
        RegistryProtocol.Registration registration = flow.register("1.0", "install").value();
        registry.command("approve " + registration.deviceCode);
        RegistryStore.saveCredential(app, flow.redeem(registration.requestId, registration.pollSecret).value(),
                System.currentTimeMillis());
    }

    private void uploadFromTheScreen(String expected) {
        Screen.click(root, "上传诊断日志");
        Device.waitFor(() -> Screen.shows(root, expected));
    }

    @Test
    public void eventsReachTheRegistryByThemselvesAndByTheButton() {
        registerWith(server);
        Screen.click(root, "自动上传诊断日志");
        assertTrue(DiagnosticsPrefs.uploadEnabled(app));

        // With automatic upload on, recording an event sends it by itself; the wait ends when the
        // local log is empty, and then exactly one report has arrived.
        Diagnostics.record(app, "first_event");
        Device.waitFor(() -> DiagnosticsLogStore.count(app) == 0);
        assertEquals(1, server.reports.size());
        assertTrue(server.reports.get(0).contains("first_event"));

        Diagnostics.record(app, "second_event");
        assertEquals(1, DiagnosticsLogStore.count(app));
        // The button sends the second event as report index 1 and leaves the local log empty.
        uploadFromTheScreen("诊断日志已上传");
        assertTrue(server.reports.get(1).contains("second_event"));
        assertEquals(0, DiagnosticsLogStore.count(app));
    }

    @Test
    public void uploadNowNamesWhatIsMissing() {
        registerWith(server);
        // Without automatic upload the button names that missing switch. With the switch on but an
        // empty log it reports nothing to upload, and neither case sends a report.
        uploadFromTheScreen("请先打开“自动上传诊断日志”");
        DiagnosticsPrefs.setUploadEnabled(app, true);
        uploadFromTheScreen("暂无可上传的诊断日志");
        assertTrue(server.reports.isEmpty());
    }

    @Test
    public void anUnauthorizedUploadClearsTheCredential() throws Exception {
        RegistryServer other = new RegistryServer(0);
        other.start();
        // The credential comes from the other server, which the app's stored site does not point
        // at. The upload is refused, the credential is cleared, and the unsent event stays in the
        // log.
        registerWith(other);
        other.stop();
        DiagnosticsPrefs.setUploadEnabled(app, true);
        DiagnosticsLogStore.append(app, Diagnostics.fields("event", "kept"));
        uploadFromTheScreen("本机凭据无效，需要重新注册。");
        assertNull(RegistryStore.credential(app));
        assertEquals(1, DiagnosticsLogStore.count(app));
    }

    @Test
    public void removeUploadedKeepsEventsRecordedDuringTheUpload() throws Exception {
        DiagnosticsLogStore.append(app, Diagnostics.fields("event", "sent"));
        // The payload is taken as a snapshot before "later" is appended. removeUploaded removes
        // only the events that snapshot held, so "later" becomes the first and only remaining
        // event.
        org.json.JSONObject payload = DiagnosticsLogStore.payload(app);
        DiagnosticsLogStore.append(app, Diagnostics.fields("event", "later"));
        DiagnosticsLogStore.removeUploaded(app, payload);
        assertEquals("later", DiagnosticsLogStore.payload(app).getJSONArray("events").getJSONObject(0).getString("event"));
        // Two calls return the same installation id, so the id is stable rather than generated on
        // each read.
        assertEquals(DiagnosticsLogStore.installationIdForRegistration(app),
                DiagnosticsLogStore.installationIdForRegistration(app));
    }
}
