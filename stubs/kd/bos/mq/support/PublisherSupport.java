package kd.bos.mq.support;

/**
 * Stand-in for the platform's publisher settings. The largest message body in bytes comes from the
 * system property mq.message.payload.max, 4 MB when unset; it is read once, when this class loads.
 */
public class PublisherSupport {

    public static int MQ_MESSAGE_PAYLOAD_VALUE = Integer.getInteger("mq.message.payload.max", 4 * 1024 * 1024);
}
