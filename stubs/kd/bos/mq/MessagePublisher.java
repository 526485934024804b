package kd.bos.mq;

import java.io.IOException;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.support.MessageSerde;

/**
 * Stand-in for the platform's MQ publisher of one queue. It publishes to the in-memory MQBroker
 * and refuses to publish once closed.
 */
public class MessagePublisher {

    private final String queueName;
    private volatile boolean closed;

    MessagePublisher(String queueName) {
        this.queueName = queueName;
    }

    /**
     * The message object itself is put in the queue.
     */
    public void publish(Object message, String appId) {
        assertOpen();
        MQBroker.send(queueName, message);
    }

    /**
     * Publishes a message already encoded by MessageSerde; the queue holds the decoded message.
     */
    public void $$publishConfirm(byte[] encoded) {
        assertOpen();
        Object message;
        try {
            message = MessageSerde.get().decode(encoded);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.mqException, "cannot decode message for queue " + queueName);
        }
        MQBroker.send(queueName, message);
    }

    public void close() {
        closed = true;
    }

    private void assertOpen() {
        if (closed) {
            throw new KDException(BosErrorCode.mqException, "publisher of queue " + queueName + " is closed");
        }
    }
}
