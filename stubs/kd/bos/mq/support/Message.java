package kd.bos.mq.support;

import java.io.Serializable;

/**
 * Stand-in for the platform's MQ message: the queue it goes to (region and real queue name), its
 * body, and the distributed transaction id and branch sequence stamped on it. The body must be
 * Serializable for MessageSerde.
 */
public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private String region;
    private String realQueueName;
    private Object body;
    private String kdtxId;
    private long seq;

    public Message() {
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRealQueueName() {
        return realQueueName;
    }

    public void setRealQueueName(String realQueueName) {
        this.realQueueName = realQueueName;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public String getKdtxId() {
        return kdtxId;
    }

    public void setKdtxId(String kdtxId) {
        this.kdtxId = kdtxId;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }
}
