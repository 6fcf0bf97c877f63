/*
 * Unchecked exception for a failed MQTT 5 publish; the message embeds the code and reason, and
 * code stays readable as a field.
 */
package com.solbevo.horizon.sg.common.rte.mqtt;

import com.hivemq.client.mqtt.mqtt5.message.Mqtt5ReasonCode;

public class MqttPublishException extends RuntimeException {

    public final Mqtt5ReasonCode code;

    public MqttPublishException(Mqtt5ReasonCode code, String reason) {

        super(String.format("MQTT publish failed. code=%s, reason=%s", code, reason));
        this.code = code;

    }

}
