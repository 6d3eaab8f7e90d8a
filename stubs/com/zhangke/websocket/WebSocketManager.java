// Stand-in for the WebSocket client library's com.zhangke.websocket.WebSocketManager, which no registry
// serves. Built on org.java-websocket's client: connects with the setting's URL and headers, sends and
// receives, and calls the listeners on the main thread. A reconnect waits the setting's reconnect
// frequency, in seconds, before it tries.
package com.zhangke.websocket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zhangke.websocket.response.ErrorResponse;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebSocketManager {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<SocketListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable connectTask = new Runnable() {
        @Override
        public void run() {
            connect();
        }
    };
    private WebSocketSetting setting;
    private volatile Client client;

    WebSocketManager(WebSocketSetting setting) {
        this.setting = setting;
    }

    public WebSocketSetting getSetting() {
        return setting;
    }

    public void addListener(SocketListener listener) {
        listeners.add(listener);
    }

    public boolean isConnect() {
        Client c = client;
        return c != null && c.isOpen();
    }

    public void start() {
        connect();
    }

    public void reconnect() {
        reconnect(setting);
    }

    public void reconnect(WebSocketSetting setting) {
        this.setting = setting;
        disConnect();
        mainHandler.postDelayed(connectTask, setting.getReconnectFrequency() * 1000L);
    }

    public void disConnect() {
        mainHandler.removeCallbacks(connectTask);
        Client c = client;
        client = null;
        if (c != null) {
            c.close();
        }
    }

    public void send(String text) {
        Client c = client;
        if (c == null || !c.isOpen()) {
            final ErrorResponse error = new ErrorResponse(ErrorResponse.ERROR_NO_CONNECT, "not connected: " + text);
            dispatch(null, new Event() {
                public void to(SocketListener l) {
                    l.onSendDataError(error);
                }
            });
            return;
        }
        c.send(text);
    }

    private void connect() {
        mainHandler.removeCallbacks(connectTask);
        Log.d("WebSocketManager", "connecting to " + setting.getConnectUrl());
        Client c;
        try {
            c = new Client(new URI(setting.getConnectUrl()));
        } catch (final Exception e) {
            dispatch(null, new Event() {
                public void to(SocketListener l) {
                    l.onConnectFailed(e);
                }
            });
            return;
        }
        Client old = client;
        client = c;
        if (old != null) {
            old.close();
        }
        c.setConnectionLostTimeout(setting.getConnectionLostTimeout());
        c.connect();
    }

    private interface Event {
        void to(SocketListener listener);
    }

    /** Runs the event for every listener on the main thread; events of a replaced client are dropped. */
    private void dispatch(final Client from, final Event event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (from != null && from != client) {
                    return;
                }
                for (SocketListener l : listeners) {
                    event.to(l);
                }
            }
        });
    }

    private class Client extends WebSocketClient {
        private volatile boolean opened;

        Client(URI uri) {
            super(uri, new Draft_6455(), setting.getHttpHeaders(), setting.getConnectTimeout());
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            opened = true;
            dispatch(this, new Event() {
                public void to(SocketListener l) {
                    l.onConnected();
                }
            });
        }

        @Override
        public void onMessage(final String message) {
            dispatch(this, new Event() {
                public void to(SocketListener l) {
                    l.onMessage(message, null);
                }
            });
        }

        @Override
        public void onMessage(final ByteBuffer bytes) {
            dispatch(this, new Event() {
                public void to(SocketListener l) {
                    l.onMessage(bytes, null);
                }
            });
        }

        @Override
        public void onWebsocketPing(WebSocket conn, final Framedata f) {
            super.onWebsocketPing(conn, f);
            dispatch(this, new Event() {
                public void to(SocketListener l) {
                    l.onPing(f);
                }
            });
        }

        @Override
        public void onWebsocketPong(WebSocket conn, final Framedata f) {
            dispatch(this, new Event() {
                public void to(SocketListener l) {
                    l.onPong(f);
                }
            });
        }

        @Override
        public void onClose(int code, final String reason, boolean remote) {
            if (opened) {
                dispatch(null, new Event() {
                    public void to(SocketListener l) {
                        l.onDisconnect();
                    }
                });
            } else {
                dispatch(this, new Event() {
                    public void to(SocketListener l) {
                        l.onConnectFailed(new Exception(reason));
                    }
                });
            }
        }

        @Override
        public void onError(Exception ex) {
            // onClose follows every error and tells the listeners.
        }
    }
}
