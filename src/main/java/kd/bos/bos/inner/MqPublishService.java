/*
 * Publishes an MQ message as an eventual-consistency branch: the Message passed as param is
 * serialized by MqSerialiazer and sent through a publisher opened for the message's region and
 * real queue name, and the call returns null.
 */
package kd.bos.bos.inner;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.Message;

public class MqPublishService extends EventualConsistencyService {

    private MqSerialiazer mqSerialiazer = new MqSerialiazer();
    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        Message message = (Message) param;
        MessagePublisher publisher = null;
        try {
            publisher = MQFactory.get().$createPublisherWithRealQueueName(message.getRegion(), message.getRealQueueName());
            publisher.$$publishConfirm(mqSerialiazer.serialize(message));
        } finally {
            if (publisher != null) {
                publisher.close();
            }
        }
        return null;
    }
}
