/*
 * Built through ClientBuilder. bodyParams is package-private, so code in this package such as
 * HttpUtils reads it directly. It stays empty when addBodyParams is never called, and a second
 * addBodyParams call replaces the body rather than merging it.
 */
package com.fenvabex.network.http;

/**
 * A request's JSON body.
 */
public class HttpRequest {
    final String bodyParams;

    private HttpRequest(String bodyParams) {
        this.bodyParams = bodyParams;
    }

    public static class ClientBuilder {
        private String bodyParams = "";

        public ClientBuilder addBodyParams(String json) {
            bodyParams = json;
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(bodyParams);
        }
    }
}
