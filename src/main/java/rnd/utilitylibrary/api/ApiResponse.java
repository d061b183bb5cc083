/*
 * Holds an HTTP status code and raw body text, and sorts the code into bands; parsed subclasses
 * get the status and body set after their JSON fields.
 */
package rnd.utilitylibrary.api;

public class ApiResponse {

    private int httpResponseCode;
    private String rawResponseBody;

    public ApiResponse() { }

    public ApiResponse(int httpCode, String rawResponseBody) {
        this.httpResponseCode = httpCode;
        this.rawResponseBody = rawResponseBody;
    }

    public int getHttpResponseCode() {
        return httpResponseCode;
    }

    public void setHttpResponseCode(int httpResponseCode) {
        this.httpResponseCode = httpResponseCode;
    }

    public String getRawResponseBody() {
        return rawResponseBody;
    }

    public void setRawResponseBody(String rawResponseBody) {
        this.rawResponseBody = rawResponseBody;
    }

    public boolean isSuccess() {
        return (httpResponseCode >= 200 && httpResponseCode < 300);
    }

    public boolean isUnauthorized() {
        // True for any 4xx code, not only 401; a 404, for example, counts.
        return (httpResponseCode >= 400 && httpResponseCode < 500);
    }

    public boolean isError() {
        // Codes below 200 and from 300 to 399 match none of the three checks.
        return httpResponseCode >= 500;
    }
}
