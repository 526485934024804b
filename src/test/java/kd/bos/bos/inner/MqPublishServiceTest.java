/*
 * Checks that a message registered with a SimpleECSession inside a business transaction reaches
 * the MQBroker queue once that transaction commits, stamped with its xid and seq. It also checks
 * what happens when the payload exceeds the PublisherSupport limit. The tests change static state:
 * the payload limit, a system property and the broker contents. reset restores all three after
 * each test.
 */
package kd.bos.bos.inner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.bos.servicehelper.ServiceFactory;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.simpleec.SimpleECSession;
import kd.bos.mq.MQBroker;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.PublisherSupport;

public class MqPublishServiceTest {

    private static final DBRoute BIZ = DBRoute.of("mqp_biz");
    private static final String QUEUE = "mqp_queue";
    /**
     * Captured before any test lowers the limit, so reset can put the original value back.
     */
    private static final int PAYLOAD_MAX = PublisherSupport.MQ_MESSAGE_PAYLOAD_VALUE;

    @BeforeClass
    public static void createTable() {
        DB.execute(BIZ, "CREATE TABLE IF NOT EXISTS mqp_order (fid VARCHAR(20))");
    }

    @After
    public void reset() {
        PublisherSupport.MQ_MESSAGE_PAYLOAD_VALUE = PAYLOAD_MAX;
        System.clearProperty("mq.message.overload.throw");
        MQBroker.clear();
    }

    /** Publishes one message reliably inside a business transaction; returns the xid. */
    private static String publish(String body, boolean rollback) {
        SimpleECSession session = DtxFactory.createSimpleEc("mqp_scene", MqSerialiazer.class.getName());
        Message message = new Message();
        message.setRegion("bos");
        message.setRealQueueName(QUEUE);
        message.setBody(body);
        try (TXHandle tx = TX.required()) {
            DB.execute(BIZ, "INSERT INTO mqp_order VALUES (?)", body);
            try {
                // The rollback mark is set in finally, so it applies even when register throws.
                session.register("bos", "bos", "mqPublishService", message, null);
            } finally {
                if (rollback) {
                    tx.markRollback();
                }
            }
            return session.getXid();
        }
    }

    @Test
    public void messageReachesQueueAfterCommitStamped() {
        String xid = publish("hello", false);
        List<Object> queued = MQBroker.messages(QUEUE);
        assertEquals(1, queued.size());
        Message message = (Message) queued.get(0);
        assertEquals("hello", message.getBody());
        assertEquals(xid, message.getKdtxId());
        // The single registered branch carries seq 0.
        assertEquals(0L, message.getSeq());
        // The class finds the service that the name "mqPublishService" serves.
        assertSame(ServiceFactory.getService("mqPublishService"), ServiceFactory.getService(MqPublishService.class));
    }

    @Test
    public void overloadedBodyIsLoggedOrThrows() {
        // With the limit at 10 and no throw property, the test expects the message to be published
        // anyway.
        PublisherSupport.MQ_MESSAGE_PAYLOAD_VALUE = 10;
        publish("big", false);
        assertEquals(1, MQBroker.messages(QUEUE).size());

        System.setProperty("mq.message.overload.throw", "true");
        try {
            // The throw property is now set, so the oversized message must surface as
            // KdtxException. Rollback is also marked, and the queue count staying at 1 shows
            // nothing more was published.
            publish("bigger", true);
            fail();
        } catch (KdtxException expected) {
        }
        assertEquals(1, MQBroker.messages(QUEUE).size());
    }
}
