package com.drasano.autoturnwifi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Minimal HTTPS/JSON transport for the registry using the platform's {@link HttpURLConnection}.
 * I/O failures (offline, DNS, connect/read timeout, TLS) are reported in the {@link Response}
 * rather than thrown; a non-2xx status is returned with its body.
 */
final class RegistryHttp {
    /** Default timeouts; overridable per thread through {@link #withTimeouts}. */
    static final int CONNECT_TIMEOUT_MS = 10_000;
    static final int READ_TIMEOUT_MS = 20_000;
    /** Cap how much we read so a hostile or runaway endpoint cannot exhaust memory. */
    static final int MAX_RESPONSE_BYTES = 64 * 1024;

    /** Timeouts apply per thread. */
    private static final ThreadLocal<int[]> TIMEOUTS =
            ThreadLocal.withInitial(() -> new int[] {CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS});

    /** Result of one HTTPS request. */
    static final class Response {
        final int status;
        final String body;
        /** True when the request itself failed (offline / timeout / TLS), as opposed to a non-2xx. */
        final boolean networkFailure;

        Response(int status, String body, boolean networkFailure) {
            this.status = status;
            this.body = body;
            this.networkFailure = networkFailure;
        }

        /**
         * A failure carries status 0, so it is never a success whatever the body.
         */
        boolean isSuccess() {
            return !networkFailure && status >= 200 && status < 300;
        }

        static Response failure() {
            return new Response(0, "", true);
        }
    }

    /** Runs {@code work} with the given timeouts applied to this thread's requests. */
    static void withTimeouts(int connectTimeoutMs, int readTimeoutMs, Runnable work) {
        // The previous array is saved so that nested calls put back the outer timeouts, not the
        // defaults.
        int[] previous = TIMEOUTS.get();
        TIMEOUTS.set(new int[] {connectTimeoutMs, readTimeoutMs});
        try {
            work.run();
        } finally {
            // Restored even when work throws, so later requests on this thread never inherit these
            // timeouts.
            TIMEOUTS.set(previous);
        }
    }

    /**
     * Sends one request. {@code bearerToken} is attached as {@code Authorization: Bearer ...} when
     * non-empty; {@code jsonBody} (UTF-8 JSON) is written when non-null.
     */
    static Response request(String method, String urlString, String bearerToken, byte[] jsonBody) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setRequestMethod(method);
            // The timeouts are read when the request is sent. Values set through withTimeouts on
            // this thread apply, and other threads keep their own.
            int[] timeouts = TIMEOUTS.get();
            connection.setConnectTimeout(timeouts[0]);
            connection.setReadTimeout(timeouts[1]);
            connection.setRequestProperty("Accept", "application/json");
            if (bearerToken != null && !bearerToken.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }
            if (jsonBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The length is the encoded byte count of jsonBody, not a character count.
                connection.setRequestProperty("Content-Length", String.valueOf(jsonBody.length));
                // The stream is closed before getResponseCode, so the body is fully sent before
                // the status is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(jsonBody);
                }
            }

            int status = connection.getResponseCode();
            // For error statuses HttpURLConnection.getInputStream throws IOException. Reading the
            // error stream instead lets a 4xx or 5xx come back with its body, not as a network
            // failure.
            InputStream stream = (status >= 200 && status < 300)
                    ? connection.getInputStream() : connection.getErrorStream();
            return new Response(status, readBounded(stream), false);
        } catch (IOException e) {
            return Response.failure();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Reads at most {@link #MAX_RESPONSE_BYTES} and decodes it as UTF-8. */
    private static String readBounded(InputStream stream) throws IOException {
        // getErrorStream may return null when the response has no body; that reads as an empty
        // string.
        if (stream == null) {
            return "";
        }
        try (InputStream in = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int total = 0;
            int read;
            while ((read = in.read(chunk)) != -1) {
                total += read;
                // Keep only the bytes up to the cap. Example: 63,488 bytes so far plus a
                // 4,096-byte read gives 67,584. 4,096 - 2,048 = 2,048 bytes are written, ending
                // exactly at 65,536, and the rest is never read.
                if (total > MAX_RESPONSE_BYTES) {
                    out.write(chunk, 0, read - (total - MAX_RESPONSE_BYTES));
                    break;
                }
                out.write(chunk, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    private RegistryHttp() {
    }
}
