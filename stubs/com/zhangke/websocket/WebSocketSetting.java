// Stand-in for the WebSocket client library's com.zhangke.websocket.WebSocketSetting, which no registry
// serves: the connection settings that WebSocketService fills in.
package com.zhangke.websocket;

import java.util.Map;

public class WebSocketSetting {
    private String connectUrl;
    private Map<String, String> httpHeaders;
    private int connectTimeout;
    private int connectionLostTimeout;
    private int reconnectFrequency;

    public String getConnectUrl() {
        return connectUrl;
    }

    public void setConnectUrl(String connectUrl) {
        this.connectUrl = connectUrl;
    }

    public Map<String, String> getHttpHeaders() {
        return httpHeaders;
    }

    public void setHttpHeaders(Map<String, String> httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    /** Milliseconds. */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /** Seconds without a pong before the connection counts as lost. */
    public int getConnectionLostTimeout() {
        return connectionLostTimeout;
    }

    public void setConnectionLostTimeout(int connectionLostTimeout) {
        this.connectionLostTimeout = connectionLostTimeout;
    }

    /** Seconds a reconnect waits before it tries. */
    public int getReconnectFrequency() {
        return reconnectFrequency;
    }

    public void setReconnectFrequency(int reconnectFrequency) {
        this.reconnectFrequency = reconnectFrequency;
    }
}
