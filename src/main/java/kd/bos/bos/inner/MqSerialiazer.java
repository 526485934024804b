/*
 * Turns MQ Message objects into bytes and back through MessageSerde for the distributed
 * transaction layer. preSerialize stamps the transaction xid and sequence onto the message before
 * it is written. serialize checks the encoded size against a payload limit, and a system property
 * decides whether a breach is thrown or only logged.
 */
package kd.bos.bos.inner;

import java.io.IOException;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.service.KdtxSerializer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.PublisherSupport;

public class MqSerialiazer implements KdtxSerializer {

    Log logger = LogFactory.getLog(MqSerialiazer.class);

    @Override
    public void preSerialize(Object data, DtxParas dtxParas) {
        Message message = (Message) data;
        message.setKdtxId(dtxParas.getXid());
        message.setSeq(dtxParas.getSeq());
    }

    @Override
    public byte[] serialize(Object message) throws IOException {
        byte[] bytes = MessageSerde.get().encode((Message) message);
        int limit = PublisherSupport.MQ_MESSAGE_PAYLOAD_VALUE;
        // Over the PublisherSupport limit, the message is rejected only when the system property
        // mq.message.overload.throw is "true". Otherwise the error is logged with a stack trace
        // and the oversized bytes are still returned.
        if (bytes.length > limit) {
            String errorMsg = String.format("message body overload,limit %s bytes,actual %s bytes ", limit, bytes.length);
            if (Boolean.parseBoolean(System.getProperty("mq.message.overload.throw", "false"))) {
                throw new KDException(BosErrorCode.mqException, errorMsg);
            }
            logger.error("publish0 overload", new KDException(BosErrorCode.mqException, errorMsg));
        }
        return bytes;
    }

    @Override
    public Object deserialize(byte[] body) throws IOException {
        return MessageSerde.get().decode(body);
    }
}
