// Stand-in for the WebSocket client library's com.zhangke.websocket.WebSocketHandler, which no registry
// serves: holds the app's one default WebSocketManager.
package com.zhangke.websocket;

public class WebSocketHandler {
    private static WebSocketManager defaultManager;

    /** Makes a new default manager; the one before it is disconnected. */
    public static WebSocketManager init(WebSocketSetting setting) {
        if (defaultManager != null) {
            defaultManager.disConnect();
        }
        defaultManager = new WebSocketManager(setting);
        return defaultManager;
    }

    /** The default manager, or null before init. */
    public static WebSocketManager getDefault() {
        return defaultManager;
    }
}
