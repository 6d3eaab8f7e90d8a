// Stand-in for the WebSocket client library's com.zhangke.websocket.response.ErrorResponse, which no
// registry serves: why a message could not be sent.
package com.zhangke.websocket.response;

public class ErrorResponse {
    public static final int ERROR_NO_CONNECT = 1;
    public static final int ERROR_UNKNOWN = 2;

    private final int errorCode;
    private final String description;

    public ErrorResponse(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ErrorResponse{errorCode=" + errorCode + ", description=" + description + "}";
    }
}
