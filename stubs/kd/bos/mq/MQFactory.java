package kd.bos.mq;

/**
 * Stand-in for the platform's MQ client factory. Publishers send to the in-memory MQBroker; a
 * queue is known by the name given here (the region does not prefix it).
 */
public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createPublisher(String region, String queueName) {
        return new MessagePublisher(queueName);
    }

    public MessagePublisher $createPublisherWithRealQueueName(String region, String realQueueName) {
        return new MessagePublisher(realQueueName);
    }
}
