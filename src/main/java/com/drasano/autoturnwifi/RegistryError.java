/*
 * Turns a failed HTTP exchange into a kind, the server's raw code and a Chinese message for the
 * user. from reads error.code and error.message from a JSON body. When a code is present,
 * kindForCode and describe decide the kind and the message. Without a code, the HTTP status alone
 * picks the kind. Callers branch on kind directly or through invalidatesCredential and
 * isRetryable, and show message.
 */
package com.drasano.autoturnwifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务端错误码 → 本地状态机的映射。调用方据此决定是重试、清凭据还是让用户重新注册。
 */
final class RegistryError {
    enum Kind {
        /** 瞬态问题：无需动凭据，稍后重试即可。 */
        TRANSIENT,
        /**
         * 凭据无效或被吊销：调用方清空本地凭据，引导用户重新注册——否则继续携带
         * 已失效凭据只会一直被拒。
         */
        CREDENTIAL_INVALID,
        /** 注册被拒绝：本次注册作废，需要重新发起。 */
        DENIED,
        /** 服务端不认可应用或其权限声明：多半需要升级应用。 */
        MISCONFIGURED_APP,
        /** 服务端侧配置缺失或不可用（含 HTTP 5xx）。 */
        MISCONFIGURED_SERVER,
        /** 注册或领取已过期（含 HTTP 410）：需要重新注册。 */
        EXPIRED,
        /** 无法识别的错误码或状态：按用户可见的错误处理，不吞掉。 */
        UNKNOWN,
    }

    final Kind kind;
    final String code;   // 服务端错误码原文，可能为空
    final String message; // 可直接给用户看的提示

    private RegistryError(Kind kind,String code,String message) {
        this.kind = kind;
        this.code = code;
        this.message = message;
    }

    /**
     * An empty or unparsable body counts as having no code. For example, status 410 with an empty
     * body gives EXPIRED with 服务器返回 HTTP 410. Status 0, passed when a request body could not be
     * built, gives UNKNOWN.
     */
    static RegistryError from(int status,String body) {
        JSONObject root = parse(body);
        JSONObject errorObj = root == null ? null : root.optJSONObject("error");
        String code = errorObj == null ? "" : errorObj.optString("code","");
        String serverMessage = errorObj == null ? "" : errorObj.optString("message","");

        if (code.isEmpty()) {
            // body 里没有错误码时按 HTTP 状态推断。
            return new RegistryError(kindForStatus(status),"",serverMessage.isEmpty() ? "服务器返回 HTTP " + status : serverMessage);
        }
        return new RegistryError(kindForCode(code),code,describe(code,serverMessage));
    }

    /**
     * Unlisted codes become UNKNOWN. body_too_large and report_too_large have their own headline
     * in describe but still map to UNKNOWN here.
     */
    private static Kind kindForCode(String code) {
        switch (code) {
            case "unauthorized":
            case "revoked":
                return Kind.CREDENTIAL_INVALID;
            case "expired":
            case "redemption_expired":
                return Kind.EXPIRED;
            case "not_approved":
            case "already_redeemed":
            case "internal_error":
                // These three codes are treated as temporary answers rather than as failures of
                // the registration itself.
                return Kind.TRANSIENT;
            case "application_id_mismatch":
            case "unknown_app":
            case "capability_not_declared":
            case "unknown_capability":
                return Kind.MISCONFIGURED_APP;
            case "admin_not_configured":
            case "database_unavailable":
                return Kind.MISCONFIGURED_SERVER;
            case "denied":           return Kind.DENIED;
            default:                 return Kind.UNKNOWN;
        }
    }

    /**
     * Used only when the body has no code. 410 means expired, 500 and above means a server-side
     * problem, and anything else, including 2xx and 0, is unknown.
     */
    private static Kind kindForStatus(int status) {
        if (status == 410) return Kind.EXPIRED;
        if (status >= 500) return Kind.MISCONFIGURED_SERVER;
        return Kind.UNKNOWN;
    }

    /** 错误码 + 服务端原 message 合成给用户看的中文。服务端原文不同于错误码时作为括号补充。 */
    private static String describe(String code,String serverMessage) {
        String headline;
        switch (code) {
            case "unauthorized":     headline = "本机凭据无效，需要重新注册。"; break;
            case "revoked":          headline = "本机凭据已被吊销，需要重新注册。"; break;
            case "expired":
            case "redemption_expired":
                headline = "本次注册已过期，需要重新发起。"; break;
            case "not_approved":     headline = "这次注册还没有被批准。"; break;
            case "already_redeemed": headline = "这次注册已经领取过凭据。"; break;
            case "denied":           headline = "这次注册已被拒绝。"; break;
            case "application_id_mismatch":
            case "unknown_app":
                headline = "服务器不认识这个应用，可能需要更新应用。"; break;
            case "capability_not_declared":
            case "unknown_capability":
                headline = "应用申请的权限与服务器登记的不一致，需要更新应用。"; break;
            case "admin_not_configured":
                headline = "服务器尚未配置审批，暂时无法注册。"; break;
            case "database_unavailable":
                headline = "服务器数据库未就绪，请稍后再试。"; break;
            case "body_too_large":
            case "report_too_large":
                headline = "内容过大，服务器拒绝接收。"; break;
            default:                 headline = "服务器拒绝了这次请求。"; break;
        }
        // A trimmed message equal to the code is dropped. For example, code revoked with message
        // revoked gives only the headline, while the message key rotated appends （key rotated）.
        String trimmed = serverMessage.trim();
        if (trimmed.isEmpty() || trimmed.equals(code)) return headline;
        return headline + "（" + trimmed + "）";
    }

    private static JSONObject parse(String body) {
        // Null, empty and non-JSON bodies all return null, so from never throws on a bad body.
        if (body == null || body.isEmpty()) return null;
        try {
            return new JSONObject(body);
        } catch (JSONException error) {
            return null;
        }
    }

    /** 凭据无效/吊销时,调用方应清空本地凭据并提示用户重新注册。 */
    boolean invalidatesCredential() {
        return kind == Kind.CREDENTIAL_INVALID;
    }

    /** 瞬态、未知或服务端侧的问题可以稍后重试。 */
    boolean isRetryable() {
        // CREDENTIAL_INVALID, DENIED, MISCONFIGURED_APP and EXPIRED return false.
        return kind == Kind.TRANSIENT || kind == Kind.UNKNOWN || kind == Kind.MISCONFIGURED_SERVER;
    }

    /**
     * toString returns the user message, so string concatenation shows the same text as message.
     */
    @Override public String toString() { return message; }
}
