/*
 * Carries out each registration step as one HTTP call through RegistryHttp and wraps the outcome
 * in a Result. A body that cannot be built, a non-success response and a 2xx body that fails to
 * parse all become RegistryError values, so callers check a Result instead of catching exceptions.
 * register, poll and redeem parse JSON into protocol objects, while uploadDiagnostics returns the
 * raw body. An instance holds only the base URL, which lets RegistryCard create one per request.
 */
package com.drasano.autoturnwifi;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 诊断客户端注册协议的应用层调用——URL 拼接、方法、错误映射全收口在这里,
 * 让调用方只表达"发注册 / 查状态 / 领凭据 / 上传诊断"这几个语义。
 */
final class RegistryFlow {
    private final String baseUrl;

    RegistryFlow(String baseUrl) {
        // Strips one trailing slash so the URL builders can append paths. For example, base/
        // becomes base, and base// becomes base/.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0,baseUrl.length() - 1) : baseUrl;
    }

    String baseUrl() {
        return baseUrl;
    }

    /** 提交一次新注册。成功返回注册信息，失败返回映射后的错误。 */
    Result<RegistryProtocol.Registration> register(String appVersion,String installationId) {
        JSONObject body;
        try {
            body = RegistryProtocol.registerBody(appVersion,installationId);
        } catch (JSONException error) {
            // A body that cannot be built becomes from(0, ""), an UNKNOWN error that reads 服务器返回
            // HTTP 0.
            return Result.failed(RegistryError.from(0,""));
        }
        // Registration is sent with a null token.
        return post(RegistryProtocol.registerUrl(baseUrl),null,body,RegistryProtocol::parseRegistration);
    }

    /** 轮询注册请求状态，以 pollSecret 作为令牌。 */
    Result<RegistryProtocol.Poll> poll(String requestId,String pollSecret) {
        // A status check is a GET with no body, authenticated by the poll secret.
        RegistryHttp.Response response = RegistryHttp.request("GET",RegistryProtocol.statusUrl(baseUrl,requestId),pollSecret,null);
        if (!response.isSuccess()) return failure(response);
        return parse(response,RegistryProtocol::parsePoll);
    }

    /** 用 pollSecret 领取真正的诊断凭据。 */
    Result<RegistryProtocol.Credential> redeem(String requestId,String pollSecret) {
        JSONObject body;
        try {
            body = RegistryProtocol.redeemBody(requestId);
        } catch (JSONException error) {
            return Result.failed(RegistryError.from(0,""));
        }
        // Redeem uses the same poll secret as its token and also sends the request ID in the body.
        return post(RegistryProtocol.redeemUrl(baseUrl),pollSecret,body,RegistryProtocol::parseCredential);
    }

    /** 带本机凭据上传诊断。成功时返回原始响应体。 */
    Result<String> uploadDiagnostics(String token,JSONObject report) {
        JSONObject body;
        try {
            body = RegistryProtocol.diagnosticsBody(report);
        } catch (JSONException error) {
            return Result.failed(RegistryError.from(0,""));
        }
        RegistryHttp.Response response = RegistryHttp.request(
                "POST",RegistryProtocol.diagnosticsUrl(baseUrl),token,bytes(body));
        if (!response.isSuccess()) return failure(response);
        // The upload response is not parsed, so any successful response counts as success whatever
        // its text.
        return Result.ok(response.body);
    }

    // ---- plumbing ----

    private <T> Result<T> post(String url,String token,JSONObject body,Parser<T> parser) {
        RegistryHttp.Response response = RegistryHttp.request("POST",url,token,bytes(body));
        if (!response.isSuccess()) return failure(response);
        return parse(response,parser);
    }

    /**
     * A success body that does not parse as expected is reported as from(status, ""). For example,
     * a 200 with HTML gives UNKNOWN with 服务器返回 HTTP 200.
     */
    private <T> Result<T> parse(RegistryHttp.Response response,Parser<T> parser) {
        try {
            return Result.ok(parser.parse(new JSONObject(response.body)));
        } catch (JSONException error) {
            // 2xx 但 body 不是期望结构：按状态码退化为错误，不返回半截数据。
            return Result.failed(RegistryError.from(response.status,""));
        }
    }

    private static <T> Result<T> failure(RegistryHttp.Response response) {
        // The full error body goes to RegistryError so that its code and message can be read.
        return Result.failed(RegistryError.from(response.status,response.body));
    }

    private static byte[] bytes(JSONObject body) {
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    private interface Parser<T> {
        /**
         * Lets the parser method references throw JSONException, which parse catches.
         */
        T parse(JSONObject json) throws JSONException;
    }

    /** 成功值或错误对象二选一，用 isSuccess 区分。 */
    static final class Result<T> {
        final T value;
        final RegistryError error;

        private Result(T value,RegistryError error) {
            this.value = value;
            this.error = error;
        }

        static <T> Result<T> ok(T value) { return new Result<>(value,null); }
        static <T> Result<T> failed(RegistryError error) { return new Result<>(null,error); }

        /**
         * Success depends only on error being null, so ok(null) still counts as success.
         */
        boolean isSuccess() { return error == null; }
        T value() { return value; }
        RegistryError error() { return error; }
    }
}
