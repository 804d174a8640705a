/*
 * Coroutine body that publishMessage launches on the manager's IO scope. It holds the manager,
 * topic and text, encodes the text as UTF-8 and publishes it once at QoS 0 through whatever client
 * the manager holds when the task runs. Errors are logged rather than thrown, so the coroutine
 * still completes normally.
 */
package app.mqtt;

import android.util.Log;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

import kotlinx.coroutines.CoroutineScope;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.coroutines.jvm.internal.DebugMetadata;

// PublishMessageTask: Sends a custom JSON or text payload inside a background coroutine
@DebugMetadata(c = "in.fenvatia.fusionhotspot.mqtt.MqttClientManager$publishMessage$1", f = "MqttClientManager.kt", l = {}, m = "invokeSuspend")
public final class PublishMessageTask extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final String text;
    public final MqttClientManager manager;
    public final String topic;

    public PublishMessageTask(MqttClientManager manager, String text, String topic, Continuation continuation) {
        super(2, continuation);
        this.text = text;
        this.manager = manager;
        this.topic = topic;
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
        // Copies the captured manager, text and topic into a new instance, so each start runs with
        // its own state; obj is ignored.
        return (Continuation<Unit>) (Continuation) new PublishMessageTask(this.manager, this.text, this.topic, continuation);
    }

    @Override
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
        return ((PublishMessageTask) (Object) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        try {
            byte[] bytes = this.text.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            MqttMessage mqttMessage = new MqttMessage(bytes);
            // QoS 0 is sent at most once with no acknowledgement, so a message lost in transit is
            // gone; the login publish uses QoS 1.
            mqttMessage.setQos(0);
            // The client is read when the task runs, not when it was launched. A null client drops
            // the message without a log line, while a disconnected client makes publish throw into
            // the catch below.
            MqttClient mqttClient = this.manager.client;
            if (mqttClient != null) {
                mqttClient.publish(this.topic, mqttMessage);
            }
        } catch (Exception e) {
            Log.e("MqttManager", "Publish failed: " + e.getMessage());
        }
        return Unit.INSTANCE;
    }
}
