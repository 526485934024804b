package kd.bos.kdtx.sdk.session;

import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.kdtx.sdk.session.simpleec.SimpleECSession;
import kd.bos.kdtx.sdk.session.tcc.TCCSession;
import kd.sdk.annotation.SdkPublic;

/**
 * 用于创建事务实例的工厂类
 *
 */
@SdkPublic
public class DtxFactory {

	/**
	 * 创建ECSession
	 *
	 * @param scenesCode 业务场景标识
	 * @return ecSession ECSession 实例
	 */
	public static ECSession createEC(String scenesCode) {
		// A new session is returned on every call; the caller still has to begin it.
		ECSession session = new ECSession();
		session.setScenesCode(scenesCode);
		return session;
	}

	/**
	 * 创建TCCSession
	 *
	 * @param scenesCode 业务场景标识
	 * @return tccSession TCCSession 实例
	 */
	public static TCCSession createTCC(String scenesCode) {
		TCCSession session = new TCCSession();
		session.setScenesCode(scenesCode);
		return session;
	}

	public static SimpleECSession createSimpleEc(String scenesCode, String serializer) {
		return new SimpleECSession(scenesCode, serializer);
	}
}
