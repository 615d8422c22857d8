package com.drasano.autoturnwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.RegistryServer;

@RunWith(RobolectricTestRunner.class)
public class RegistryTest {
    private RegistryServer server;
    private Application app;
    private View root;

    @Before
    public void setUp() throws Exception {
        server = new RegistryServer(0);
        server.start();
        app = RuntimeEnvironment.getApplication();
        RegistryStore.get(app).edit().putString(RegistryStore.KEY_SITE, server.site()).apply();
        root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private RegistryStore.Pending pending() {
        return RegistryStore.pending(app, System.currentTimeMillis());
    }

    private String register() {
        Screen.click(root, "注册本机");
        Device.waitFor(() -> pending() != null && Screen.shows(root, "检查批准状态"));
        assertTrue(Screen.shows(root, pending().deviceCode));
        return pending().deviceCode;
    }

    @Test
    public void anApprovedDeviceCodeGivesTheCredentialAndReRegisteringStartsANewRequest() {
        String code = register();
        assertEquals(code + " approved", server.command("approve " + code));
        Screen.click(root, "检查批准状态");
        Device.waitFor(() -> Screen.shows(root, "已注册"));
        assertTrue(Screen.shows(root, "凭据 ID " + RegistryStore.credential(app).clientId));

        Screen.click(root, "重新注册");
        Device.waitFor(() -> pending() != null);
        assertNull(RegistryStore.credential(app));
        assertNotEquals(code, pending().deviceCode);
    }

    @Test
    public void aDenialShowsItsNoteAndCancellingDropsAPendingRequest() {
        String code = register();
        server.command("deny " + code + " 不认识这台手机");
        Screen.click(root, "检查批准状态");
        Device.waitFor(() -> "本次注册已被拒绝：不认识这台手机".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Screen.shows(root, "注册本机"));

        register();
        Screen.click(root, "取消本机注册");
        assertNull(pending());
        assertTrue(Screen.shows(root, "注册本机"));
    }

    @Test
    public void withTheRegistryStoppedRegisteringFailsAndLeavesTheDeviceUnregistered() {
        server.stop();
        Screen.click(root, "注册本机");
        Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("服务器返回 HTTP 0", ShadowToast.getTextOfLatestToast());
        assertNull(pending());
        assertNull(RegistryStore.credential(app));
        assertTrue(Screen.shows(root, "注册本机"));
    }
}
