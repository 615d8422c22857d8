/*
 * Builds the registry's request URLs and JSON bodies and turns its JSON responses into small value
 * objects, without doing any network I/O itself. A caller appends a path (and, for status, an
 * encoded request id) to a site string, sends the body built here, then passes the decoded
 * response object to the matching parse method. The parsers reject missing or empty required
 * fields with a JSONException, so a returned Registration or Credential always has non-empty ids
 * and secrets. Optional fields fall back to empty strings, zero or an empty list.
 */
package com.drasano.autoturnwifi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pure, Android-free description of the registry wire protocol. It builds the request URLs/bodies
 * and parses the responses; it performs no network I/O itself.
 */
final class RegistryProtocol {
    /**
     * Default site; every URL builder below takes the site as a parameter and concatenates it with
     * a path, so a site with a trailing slash would give a double slash.
     */
    static final String SITE = "https://registry.example";
    static final String PATH_REGISTER = "/api/register";
    static final String PATH_STATUS = "/api/register/status";
    static final String PATH_REDEEM = "/api/register/redeem";
    static final String PATH_DIAGNOSTICS = "/api/v1/diagnostics";

    static final String APP_SLUG = "wifi-guard";
    static final String APPLICATION_ID = "com.drasano.autoturnwifi";
    static final String CAPABILITY = "diagnostics:write";

    /**
     * Values a status poll may report; only pending and approved have helper checks on Poll.
     */
    static final String STATUS_PENDING = "pending";
    static final String STATUS_APPROVED = "approved";
    static final String STATUS_DENIED = "denied";
    static final String STATUS_EXPIRED = "expired";
    static final String STATUS_REDEEMED = "redeemed";

    /** Hard cap on an uploaded report body. */
    static final int MAX_REPORT_BYTES = 256 * 1024;

    /** Fields the app needs from a device-registration init response. */
    static final class Registration {
        final String requestId;
        final String deviceCode;
        final String pollSecret;
        final String expiresAt;

        /**
         * Built only by parseRegistration, which guarantees the first three values are non-empty;
         * expiresAt may be "" when the server omitted it.
         */
        Registration(String requestId, String deviceCode, String pollSecret, String expiresAt) {
            this.requestId = requestId;
            this.deviceCode = deviceCode;
            this.pollSecret = pollSecret;
            this.expiresAt = expiresAt;
        }
    }

    /** Status-poll result. It carries no credential; only redeem returns one. */
    static final class Poll {
        final String status;
        final String note;
        final int retryAfterSeconds;

        /**
         * Built by parsePoll: status is non-empty, note defaults to "" and retryAfterSeconds to 0
         * when absent.
         */
        Poll(String status, String note, int retryAfterSeconds) {
            this.status = status;
            this.note = note;
            this.retryAfterSeconds = retryAfterSeconds;
        }

        boolean isPending() {
            return STATUS_PENDING.equals(status);
        }

        boolean isApproved() {
            return STATUS_APPROVED.equals(status);
        }
    }

    /** Redeemed API credential. */
    static final class Credential {
        final String clientId;
        final String apiSecret;
        final List<String> capabilities;

        /**
         * Built by parseCredential: clientId and apiSecret are non-empty, and capabilities holds
         * only non-empty entries, possibly none.
         */
        Credential(String clientId, String apiSecret, List<String> capabilities) {
            this.clientId = clientId;
            this.apiSecret = apiSecret;
            this.capabilities = capabilities;
        }
    }

    static String registerUrl(String site) {
        return site + PATH_REGISTER;
    }

    /**
     * The request id is percent-encoded, so an id such as "ab c/1" goes out as
     * "?requestId=ab%20c%2F1".
     */
    static String statusUrl(String site, String requestId) {
        return site + PATH_STATUS + "?requestId=" + urlEncode(requestId);
    }

    static String redeemUrl(String site) {
        return site + PATH_REDEEM;
    }

    static String diagnosticsUrl(String site) {
        return site + PATH_DIAGNOSTICS;
    }

    /** Builds the init request body. */
    static JSONObject registerBody(String appVersion, String installId) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("appSlug", APP_SLUG);
        body.put("applicationId", APPLICATION_ID);
        // appVersion is left out of the body entirely when null or empty, rather than sent as an
        // empty value.
        if (appVersion != null && !appVersion.isEmpty()) {
            body.put("appVersion", appVersion);
        }
        body.put("installId", installId);
        // The request always asks for exactly one capability, the diagnostics write capability.
        JSONArray capabilities = new JSONArray();
        capabilities.put(CAPABILITY);
        body.put("capabilities", capabilities);
        return body;
    }

    /** Builds the redeem request body. */
    static JSONObject redeemBody(String requestId) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("requestId", requestId);
        return body;
    }

    /** Wraps a prepared report envelope in the upload request body ({@code {"report": ...}}). */
    static JSONObject diagnosticsBody(JSONObject report) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("report", report);
        return body;
    }

    /**
     * Fails with a JSONException when requestId, deviceCode or pollSecret is missing or empty; a
     * missing expiresAt becomes "".
     */
    static Registration parseRegistration(JSONObject json) throws JSONException {
        return new Registration(
                requireString(json, "requestId"),
                requireString(json, "deviceCode"),
                requireString(json, "pollSecret"),
                json.optString("expiresAt", ""));
    }

    /**
     * Only status is required; a missing note or retryAfterSeconds yields "" or 0.
     */
    static Poll parsePoll(JSONObject json) throws JSONException {
        return new Poll(
                requireString(json, "status"),
                json.optString("note", ""),
                json.optInt("retryAfterSeconds", 0));
    }

    static Credential parseCredential(JSONObject json) throws JSONException {
        List<String> capabilities = new ArrayList<>();
        // A missing or non-array capabilities field yields an empty list, and empty entries are
        // skipped.
        JSONArray array = json.optJSONArray("capabilities");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String capability = array.optString(i, "");
                if (!capability.isEmpty()) {
                    capabilities.add(capability);
                }
            }
        }
        // The capability list is built before the required fields are checked, so a missing
        // clientId or apiSecret still throws after that loop.
        return new Credential(requireString(json, "clientId"), requireString(json, "apiSecret"), capabilities);
    }

    /** Minimal RFC 3986 unreserved-set encoder so the request id is safe in a query string. */
    private static String urlEncode(String value) {
        // Letters, digits, '-', '_' and '.' pass through unchanged; every other char becomes '%'
        // followed by its value in upper-case hex, e.g. '/' gives "%2F".
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if ((ch >= 'a' && ch <= 'z')
                    || (ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9')
                    || ch == '-' || ch == '_' || ch == '.') {
                out.append(ch);
            } else {
                out.append('%').append(String.format("%02X", (int) ch));
            }
        }
        return out.toString();
    }

    private static String requireString(JSONObject json, String name) throws JSONException {
        // A null object counts as missing, so callers may pass a possibly-null response straight
        // through.
        if (json == null || !json.has(name)) {
            throw new JSONException("response is missing \"" + name + "\"");
        }
        // Presence alone is not enough: an empty string value is rejected as well.
        String value = json.optString(name, "");
        if (value.isEmpty()) {
            throw new JSONException("response has an empty \"" + name + "\"");
        }
        return value;
    }

    private RegistryProtocol() {
    }
}
