/*
 * Keeps one Paho MQTT client per manager. The constructor derives a per-device client id and
 * launches three coroutines on an IO scope. One of them calls connect, which builds the client on
 * first use with a broker address read from settings, connects with a persistent session and
 * subscribes to three topics under hotelId. publishMessage and publishUserLogin launch tasks that
 * read the shared client field when they run, and disconnect cancels the scope before closing the
 * connection.
 */
package app.mqtt;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import in.fenvatia.fusionhotspot.data.AppDatabase;
import in.fenvatia.fusionhotspot.network.MikroTikApi;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

import kotlinx.coroutines.BuildersKt;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.coroutines.jvm.internal.DebugMetadata;

/**
 * Handles the lifecycle of the MQTT connection.
 * Manages connection states, publishing messages, and subscribing to control topics.
 */
public final class MqttClientManager {
    public final Context context;
    public final String hotelId;
    public final MikroTikApi mikroTikApi;
    public final AppDatabase database;
    public final String brokerUrl = "wss://broker.example:443/mqtt";
    /**
     * Built from ANDROID_ID, so it stays the same for a device, and with cleanSession false this
     * lets the broker resume the same session; when no id is available the suffix is unknown.
     */
    public final String clientId;

    /**
     * Null until connect builds it under the manager's lock; the publish tasks read it without
     * that lock and skip publishing while it is null.
     */
    public MqttClient client;
    /**
     * CoroutineScope() adds a Job, so cancelling the scope in disconnect stops every coroutine
     * launched from it.
     */
    public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());

    public MqttClientManager(Context context, String hotelId, MikroTikApi mikroTikApi, AppDatabase database) {
        Intrinsics.checkNotNullParameter(context, "context");
        // hotelId is null until a registration code is stored; the topics then read "hotel/null/...".
        this.context = context;
        this.hotelId = hotelId;
        this.mikroTikApi = mikroTikApi;
        this.database = database;
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        this.clientId = "WifiGateway_" + (androidId != null ? androidId : "unknown");

        // The three tasks start concurrently in no set order; connect's lock keeps the initial
        // connect from overlapping other connect calls on this manager.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ConnectTask(null));
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> new ConnectionSupervisorTask(this, s).run(c));
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> new HeartbeatTask(this).run(c));
    }

    // ConnectTask: Launches initial connection asynchronously on startup
    @DebugMetadata(c = "in.fenvatia.fusionhotspot.mqtt.MqttClientManager$1", f = "MqttClientManager.kt", l = {}, m = "invokeSuspend")
    final class ConnectTask extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
        ConnectTask(Continuation<? super ConnectTask> continuation) {
            super(2, (Continuation) continuation);
        }

        @Override
        public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
            return (Continuation<Unit>) (Continuation) new ConnectTask((Continuation) continuation);
        }

        @Override
        public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
            return ((ConnectTask) (Object) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
        }

        @Override
        public final Object invokeSuspend(Object obj) {
            // The body never suspends, so it blocks an IO thread for the settings read, the
            // connect and the subscribes in one step.
            ResultKt.throwOnFailure(obj);
            connect(MqttClientManager.this);
            return Unit.INSTANCE;
        }
    }

    // connect: Creates the client if needed, then connects and subscribes when it is not connected
    public static final void connect(final MqttClientManager mqttClientManager) {
        synchronized (mqttClientManager) {
            try {
                // A failed connect leaves the created client in place, so the next call retries on
                // the same instance, using the broker URL that was read when it was built.
                if (mqttClientManager.client == null) {
                    MqttClient newClient = new MqttClient(mqttClientManager.resolveBrokerUrl(), mqttClientManager.clientId, new MemoryPersistence());
                    newClient.setCallback(new MqttCallbackHandler(mqttClientManager));
                    mqttClientManager.client = newClient;
                }
                MqttClient current = mqttClientManager.client;
                // A connected client is left as it is, and subscribing happens only after a fresh
                // connect.
                if (current == null || !current.isConnected()) {
                    MqttClient existing = mqttClientManager.client;
                    if (existing != null) {
                        existing.connect(buildConnectOptions());
                    }
                    Log.i("MqttManager", "Successfully connected to MQTT Broker");
                    mqttClientManager.subscribeToTopics();
                }
            } catch (Exception e) {
                // Failures from the settings read, client construction or connect are logged and
                // swallowed, so callers cannot tell whether the connection came up.
                Log.w("MqttManager", "MQTT connect attempt failed: " + e.getMessage());
            }
        }
    }

    /** The broker comes from the mqtt_broker_url setting when one is stored, else brokerUrl. */
    public final String resolveBrokerUrl() throws InterruptedException {
        // runBlocking holds the calling thread until the settings read returns, and inside connect
        // that thread also holds the manager's lock; null or blank values fall back to brokerUrl.
        String stored = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) -> database.settingsDao().getSettingValue("mqtt_broker_url", c));
        return stored != null && !stored.isBlank() ? stored : brokerUrl;
    }

    /** Stops the startup tasks and pending publishes, then closes the connection. */
    public final void disconnect() throws MqttException {
        // Cancelling first means that a publish launched later is cancelled before it runs; client
        // is not cleared, so a later connect would reuse it.
        CoroutineScopeKt.cancel(scope, null);
        MqttClient current = client;
        if (current != null) {
            current.disconnect();
        }
    }

    /**
     * cleanSession false asks the broker to keep this client id's subscriptions and queued QoS 1
     * messages across disconnects. Automatic reconnect has Paho reconnect by itself after a
     * connection that once succeeded is lost. Times are in seconds: 10 to connect and 20 between
     * keep-alive pings.
     */
    public static MqttConnectOptions buildConnectOptions() {
        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        mqttConnectOptions.setCleanSession(false);
        mqttConnectOptions.setAutomaticReconnect(true);
        mqttConnectOptions.setConnectionTimeout(10);
        mqttConnectOptions.setKeepAliveInterval(20);
        mqttConnectOptions.setUserName("YOUR_MQTT_USERNAME");
        char[] charArray = "YOUR_MQTT_PASSWORD".toCharArray();
        Intrinsics.checkNotNullExpressionValue(charArray, "toCharArray(...)");
        mqttConnectOptions.setPassword(charArray);
        return mqttConnectOptions;
    }

    /**
     * A null topic or text throws here, on the caller's thread, before anything is launched.
     */
    public final void publishMessage(String topic, String text) {
        Intrinsics.checkNotNullParameter(topic, "topic");
        Intrinsics.checkNotNullParameter(text, "text");
        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PublishMessageTask(this, text, topic, null));
    }

    public final void publishUserLogin(String mobile, String mac) {
        // Like publishMessage, this returns at once and the outcome is only logged.
        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PublishUserLoginTask(this, mobile, mac, null));
    }

    /**
     * One try covers all three subscriptions, so a failure on the first skips the rest. With
     * hotelId H1 the first topic is hotel/H1/config/update, and each topic is subscribed at QoS 1.
     */
    public final void subscribeToTopics() {
        String id = this.hotelId;
        try {
            String configTopic = "hotel/" + id + "/config/update";
            String commandTopic = "hotel/" + id + "/mikrotik/command";
            String eventTopic = "hotel/" + id + "/pms/event";
            MqttClient configClient = this.client;
            if (configClient != null) {
                configClient.subscribe(configTopic, 1);
            }
            MqttClient commandClient = this.client;
            if (commandClient != null) {
                commandClient.subscribe(commandTopic, 1);
            }
            MqttClient eventClient = this.client;
            if (eventClient != null) {
                eventClient.subscribe(eventTopic, 1);
            }
        } catch (Exception e) {
            Log.e("MqttManager", "Failed to subscribe: " + e.getMessage());
        }
    }

}
