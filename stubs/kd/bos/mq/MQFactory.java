package kd.bos.mq;

/**
 * Stand-in for the platform's MQ client factory. Publishers send to the in-memory MQBroker; a
 * queue is known by its real name (the region does not prefix it).
 */
public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher $createPublisherWithRealQueueName(String region, String realQueueName) {
        return new MessagePublisher(realQueueName);
    }
}
