/* Stand-in for Google Play services' Wearable data layer (not served by any registry): the
 * in-process link behind Wearable.DataApi, MessageApi and NodeApi, whose one node is this device
 * (id "local", display name Build.MODEL).
 *
 * A data item put or a message sent by either side (phone or watch code) is handed to every
 * WearableListenerService instance that is running (between its onCreate and onDestroy) when the
 * delivery runs; with none running it is dropped, not queued. A put whose content equals the item
 * already stored at that path is not delivered again, as on the real link. Deliveries run
 * asynchronously, one at a time, on one background HandlerThread.
 *
 * The link serves one app process: a listener coming from another Application instance (a new
 * Robolectric test) starts the link afresh, without items or listeners and on a new delivery thread;
 * calls from any other Application (an earlier test's threads) are ignored.
 *
 * Test hook (not in the real API): looper() is the Looper of the delivery thread, so a Robolectric
 * test waits until the link is idle with shadowOf(WearableLink.looper()).idle(). */
package com.google.android.gms.wearable;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class WearableLink implements DataApi, MessageApi, NodeApi {
    static final WearableLink INSTANCE = new WearableLink();

    private static final Status SUCCESS = new Status(0);
    // The real link's status code for a message to a node that is not connected.
    private static final Status TARGET_NODE_NOT_CONNECTED = new Status(4000);

    private static final Node LOCAL_NODE = new Node() {
        @Override
        public String getId() {
            return "local";
        }

        @Override
        public String getDisplayName() {
            return Build.MODEL;
        }
    };

    private final List<WearableListenerService> running = new ArrayList<>();
    private final Map<String, DataMap> items = new HashMap<>();
    private final Map<Context, Boolean> formerApps = new WeakHashMap<>();
    private Context app;
    private Handler handler;

    private WearableLink() {
    }

    public static Looper looper() {
        return INSTANCE.handler().getLooper();
    }

    private synchronized Handler handler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("WearableLink");
            thread.setDaemon(true);
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    /* Returns true when the context belongs to the Application whose listeners the link serves. */
    private boolean attach(Context context) {
        return context.getApplicationContext() == app;
    }

    synchronized void register(WearableListenerService service) {
        Context application = service.getApplicationContext();
        if (application != app) {
            if (formerApps.containsKey(application)) {
                return;
            }
            if (app != null) {
                formerApps.put(app, Boolean.TRUE);
            }
            if (handler != null) {
                handler.getLooper().quitSafely();
                handler = null;
            }
            app = application;
            running.clear();
            items.clear();
        }
        running.add(service);
    }

    synchronized void unregister(WearableListenerService service) {
        running.remove(service);
    }

    private synchronized List<WearableListenerService> runningFor(Context application) {
        if (application != app) {
            return Collections.emptyList();
        }
        return new ArrayList<>(running);
    }

    @Override
    public synchronized PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        if (attach(client.getContext())) {
            DataMap stored = items.get(request.path);
            if (stored == null || !stored.sameAs(request.dataMap)) {
                items.put(request.path, request.dataMap);
                Uri uri = new Uri.Builder().scheme("wear").authority(LOCAL_NODE.getId()).path(request.path).build();
                final List<DataEvent> events = Collections.<DataEvent>singletonList(
                        new Event(DataEvent.TYPE_CHANGED, new Item(uri, request.dataMap)));
                handler().post(new Delivery() {
                    @Override
                    void deliverTo(WearableListenerService service) {
                        service.onDataChanged(new DataEventBuffer(events));
                    }
                });
            }
        }
        return new PendingResult<DataItemResult>(new DataItemResult() {
            @Override
            public Status getStatus() {
                return SUCCESS;
            }
        });
    }

    @Override
    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, final Asset asset) {
        return new PendingResult<GetFdForAssetResult>(new GetFdForAssetResult() {
            @Override
            public Status getStatus() {
                return SUCCESS;
            }

            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(asset.data);
            }
        });
    }

    @Override
    public synchronized PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId,
            final String path, final byte[] data) {
        final Status status;
        if (!LOCAL_NODE.getId().equals(nodeId)) {
            status = TARGET_NODE_NOT_CONNECTED;
        } else {
            status = SUCCESS;
            if (attach(client.getContext())) {
                final MessageEvent event = new MessageEvent() {
                    @Override
                    public String getPath() {
                        return path;
                    }

                    @Override
                    public byte[] getData() {
                        return data;
                    }
                };
                handler().post(new Delivery() {
                    @Override
                    void deliverTo(WearableListenerService service) {
                        service.onMessageReceived(event);
                    }
                });
            }
        }
        return new PendingResult<SendMessageResult>(new SendMessageResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    @Override
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
            @Override
            public Status getStatus() {
                return SUCCESS;
            }

            @Override
            public List<Node> getNodes() {
                return Collections.singletonList(LOCAL_NODE);
            }
        });
    }

    /* One delivery, made on the delivery thread to the listeners of the app it was sent in that are
     * running by then. Created under the link's lock. */
    private abstract class Delivery implements Runnable {
        private final Context application = app;

        @Override
        public void run() {
            for (WearableListenerService service : runningFor(application)) {
                deliverTo(service);
            }
        }

        abstract void deliverTo(WearableListenerService service);
    }

    static final class Item implements DataItem {
        private final Uri uri;
        final DataMap dataMap;

        Item(Uri uri, DataMap dataMap) {
            this.uri = uri;
            this.dataMap = dataMap;
        }

        @Override
        public Uri getUri() {
            return uri;
        }
    }

    private static final class Event implements DataEvent {
        private final int type;
        private final DataItem dataItem;

        Event(int type, DataItem dataItem) {
            this.type = type;
            this.dataItem = dataItem;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public DataItem getDataItem() {
            return dataItem;
        }
    }
}
