package kd.bos.kdtx.common.mq;

import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * Publishers for EC transactions run in MQ mode: each registered branch is published as one
 * DtxParas message to the kdtx branch queue, whatever the scene (the message carries its scene
 * code). The caller closes the publisher.
 */
public class PublishManager {

    /**
     * MQ region of the kdtx queues.
     */
    public static final String REGION = "kdtx";

    /**
     * The queue the branch messages of every scene go to.
     */
    public static final String QUEUE_NAME = "kdtx_branch_queue";

    /**
     * A new publisher to the branch queue, or null when none can be created (the caller then
     * publishes nothing).
     */
    public static MessagePublisher getPublisher(String scenesCode) {
        try {
            // The scene code does not choose the queue: every call creates a new publisher on the
            // same real queue name, and the caller must close it.
            return MQFactory.get().$createPublisherWithRealQueueName(REGION, QUEUE_NAME);
        } catch (Exception e) {
            // The failure is logged with the scene code, and null goes back in place of the
            // exception.
            ExceptionLogger.error(PublishManager.class, "KdtxMonitorLog create publisher error, scene=" + scenesCode, e);
            return null;
        }
    }
}
