/*
 * Keeps the registry credential and any in-flight device-authorization request in one private
 * SharedPreferences file, and reads the registry site, which falls back to RegistryProtocol.SITE.
 * A registration response is stored with savePending; once redeemed, saveCredential writes the
 * credential and drops the pending keys in the same edit. Reads return null rather than partial
 * data: a credential needs both a client id and a secret, and a pending request needs a request
 * id, a poll secret and an expiry still in the future. Expired pending entries are removed as a
 * side effect of reading them.
 */
package com.drasano.autoturnwifi;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Local storage for the registry credential and any in-flight device-authorization request, plus
 * the shared SharedPreferences file accessor.
 */
final class RegistryStore {
    private static final String FILE = "diagnostics_settings";

    private static final String KEY_CLIENT_ID = "registry_client_id";
    private static final String KEY_API_SECRET = "registry_api_secret";
    private static final String KEY_CAPABILITIES = "registry_capabilities";
    private static final String KEY_REGISTERED_AT = "registry_registered_at";

    private static final String KEY_PENDING_REQUEST_ID = "registry_pending_request_id";
    private static final String KEY_PENDING_POLL_SECRET = "registry_pending_poll_secret";
    private static final String KEY_PENDING_DEVICE_CODE = "registry_pending_device_code";
    private static final String KEY_PENDING_EXPIRES_AT = "registry_pending_expires_at";
    /** The registry site; a run can point it at this machine. */
    static final String KEY_SITE = "registry_site";

    /** A stored credential. */
    static final class Credential {
        final String clientId;
        final String apiSecret;
        final List<String> capabilities;

        Credential(String clientId, String apiSecret, List<String> capabilities) {
            this.clientId = clientId;
            this.apiSecret = apiSecret;
            this.capabilities = capabilities;
        }
    }

    /** An in-flight device-authorization request awaiting approval. */
    static final class Pending {
        final String requestId;
        final String pollSecret;
        final String deviceCode;
        final long expiresAt;

        Pending(String requestId, String pollSecret, String deviceCode, long expiresAt) {
            this.requestId = requestId;
            this.pollSecret = pollSecret;
            this.deviceCode = deviceCode;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Every read and write in this class goes through this one file, so the credential, the
     * pending request and the site override share storage.
     */
    static SharedPreferences get(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * A stored site value overrides the built-in site; without one, RegistryProtocol.SITE is used.
     */
    static String site(Context context) {
        return get(context).getString(KEY_SITE, RegistryProtocol.SITE);
    }

    /** The stored credential, or null when the app has not been authorized. */
    static Credential credential(Context context) {
        // A credential missing either its id or its secret is treated as absent, not returned
        // partially.
        SharedPreferences prefs = get(context);
        String clientId = prefs.getString(KEY_CLIENT_ID, "");
        String secret = prefs.getString(KEY_API_SECRET, "");
        if (clientId.isEmpty() || secret.isEmpty()) {
            return null;
        }
        return new Credential(clientId, secret, readCapabilities(prefs));
    }

    /** Stores a redeemed credential and clears any pending authorization request. */
    static void saveCredential(Context context, RegistryProtocol.Credential credential, long registeredAtMillis) {
        // Capabilities are stored as a JSON array string, which readCapabilities parses back.
        JSONArray capabilities = new JSONArray();
        for (String capability : credential.capabilities) {
            capabilities.put(capability);
        }
        get(context).edit()
                .putString(KEY_CLIENT_ID, credential.clientId)
                .putString(KEY_API_SECRET, credential.apiSecret)
                .putString(KEY_CAPABILITIES, capabilities.toString())
                .putLong(KEY_REGISTERED_AT, registeredAtMillis)
                .remove(KEY_PENDING_REQUEST_ID)
                .remove(KEY_PENDING_POLL_SECRET)
                .remove(KEY_PENDING_DEVICE_CODE)
                .remove(KEY_PENDING_EXPIRES_AT)
                .apply();
    }

    /** Removes the stored credential. */
    static void clearCredential(Context context) {
        get(context).edit()
                .remove(KEY_CLIENT_ID)
                .remove(KEY_API_SECRET)
                .remove(KEY_CAPABILITIES)
                .remove(KEY_REGISTERED_AT)
                .apply();
    }

    /**
     * Returns 0 when no credential has been saved or it has been cleared.
     */
    static long registeredAt(Context context) {
        return get(context).getLong(KEY_REGISTERED_AT, 0L);
    }

    private static List<String> readCapabilities(SharedPreferences prefs) {
        List<String> capabilities = new ArrayList<>();
        // A missing capability key parses as an empty array, so an older save without capabilities
        // reads as none.
        String raw = prefs.getString(KEY_CAPABILITIES, "[]");
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                String capability = array.optString(i, "");
                if (!capability.isEmpty()) {
                    capabilities.add(capability);
                }
            }
        } catch (JSONException ignored) {
            // A corrupt capability list simply reads as none; it does not grant anything.
        }
        return capabilities;
    }

    /** The pending authorization request, or null when there is none (or it has expired). */
    static Pending pending(Context context, long nowMillis) {
        // Request id and poll secret are both required; the device code may come back as "".
        SharedPreferences prefs = get(context);
        String requestId = prefs.getString(KEY_PENDING_REQUEST_ID, "");
        String pollSecret = prefs.getString(KEY_PENDING_POLL_SECRET, "");
        if (requestId.isEmpty() || pollSecret.isEmpty()) {
            return null;
        }
        String deviceCode = prefs.getString(KEY_PENDING_DEVICE_CODE, "");
        // A missing expiry reads as 0, which is always at or before now, so such an entry is
        // treated as expired.
        long expiresAt = prefs.getLong(KEY_PENDING_EXPIRES_AT, 0L);
        // Reading an expired entry also deletes it, so the next call finds nothing without
        // comparing times again.
        if (expiresAt <= nowMillis) {
            clearPending(context);
            return null;
        }
        return new Pending(requestId, pollSecret, deviceCode, expiresAt);
    }

    /** Records a pending authorization request. */
    static void savePending(Context context, RegistryProtocol.Registration registration, long expiresAtMillis) {
        get(context).edit()
                .putString(KEY_PENDING_REQUEST_ID, registration.requestId)
                .putString(KEY_PENDING_POLL_SECRET, registration.pollSecret)
                .putString(KEY_PENDING_DEVICE_CODE, registration.deviceCode)
                .putLong(KEY_PENDING_EXPIRES_AT, expiresAtMillis)
                .apply();
    }

    /** Discards a pending authorization request. */
    static void clearPending(Context context) {
        get(context).edit()
                .remove(KEY_PENDING_REQUEST_ID)
                .remove(KEY_PENDING_POLL_SECRET)
                .remove(KEY_PENDING_DEVICE_CODE)
                .remove(KEY_PENDING_EXPIRES_AT)
                .apply();
    }

    /** Parses the server-provided expiry, falling back to a short local window when missing. */
    static long parseExpiry(String expiresAt, long nowMillis) {
        // Accepts only an ISO-8601 instant as Instant.parse reads it, such as one ending in 'Z';
        // any other text falls through to the default.
        if (expiresAt != null && !expiresAt.isEmpty()) {
            try {
                return Instant.parse(expiresAt).toEpochMilli();
            } catch (RuntimeException ignored) {
                // Fall through to the local default below.
            }
        }
        // Fallback window is 30 minutes: with nowMillis 1,000 the result is 1,801,000.
        return nowMillis + 30L * 60L * 1000L;
    }

    private RegistryStore() {
    }
}
