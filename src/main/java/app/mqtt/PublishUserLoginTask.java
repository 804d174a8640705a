/*
 * Coroutine body launched by publishUserLogin. It builds a JSON object holding the mobile number,
 * the MAC address and the current time, then publishes it at QoS 1 to the users/login topic under
 * the manager's hotelId. The topic, payload and time are all computed when the task runs, and
 * errors are only logged.
 */
package app.mqtt;

import android.util.Log;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

import kotlinx.coroutines.CoroutineScope;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.coroutines.jvm.internal.DebugMetadata;

// PublishUserLoginTask: Publishes a user login (mobile, MAC, timestamp) to the hotel's login topic
@DebugMetadata(c = "in.fenvatia.fusionhotspot.mqtt.MqttClientManager$publishUserLogin$1", f = "MqttClientManager.kt", l = {}, m = "invokeSuspend")
public final class PublishUserLoginTask extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final String mac;
    public final String mobile;
    public final MqttClientManager manager;

    public PublishUserLoginTask(MqttClientManager manager, String mobile, String mac, Continuation<? super PublishUserLoginTask> continuation) {
        super(2, (Continuation) continuation);
        this.manager = manager;
        this.mobile = mobile;
        this.mac = mac;
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new PublishUserLoginTask(this.manager, this.mobile, this.mac, (Continuation) continuation);
    }

    @Override
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
        return ((PublishUserLoginTask) (Object) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        try {
            // With hotelId H1 this gives hotel/H1/users/login.
            String topic = "hotel/" + this.manager.hotelId + "/users/login";
            // Android's JSONObject.put removes the key when the value is null, so a null mobile or
            // mac leaves that key out. The timestamp is epoch milliseconds as a decimal string,
            // not a JSON number.
            String payload = new JSONObject().put("mobile", this.mobile).put("mac", this.mac).put("timestamp", String.valueOf(System.currentTimeMillis())).toString();
            Intrinsics.checkNotNullExpressionValue(payload, "toString(...)");
            byte[] bytes = payload.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            MqttMessage mqttMessage = new MqttMessage(bytes);
            // QoS 1 makes Paho resend until the broker acknowledges, so receivers can see the same
            // login twice; the in-flight copy lives only in MemoryPersistence.
            mqttMessage.setQos(1);
            MqttClient mqttClient = this.manager.client;
            if (mqttClient != null) {
                mqttClient.publish(topic, mqttMessage);
            }
        } catch (Exception e) {
            Log.e("MqttManager", "Publish failed: " + e.getMessage());
        }
        return Unit.INSTANCE;
    }
}
