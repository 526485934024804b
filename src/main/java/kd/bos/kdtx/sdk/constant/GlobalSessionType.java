/*
 * Enumerates the three global session modes, pairing each with an integer code from 1 to 3 and a
 * display name fetched through BosRes once, when the enum class initializes, and not looked up
 * again afterwards.
 */
package kd.bos.kdtx.sdk.constant;

import kd.bos.bundle.BosRes;

/**
 * @Description: 会话类型
 */
public enum GlobalSessionType {

	/**
	 * 新建会话
	 */
	NEW_BUILD(1,
			BosRes.get("bos-kdtx-sdk", "new_build", "新建会话")),

	/**
	 * 可重入会话：重用上个会话
	 */
	REENTRANT(2,
			BosRes.get("bos-kdtx-sdk", "reentrant", "可重入会话：重用上个会话")),

	/**
	 * 组装会话,挂起当前会话，多个会话一起提交
	 */
	COMBINATION(3,
			BosRes.get("bos-kdtx-sdk", "combination", "组装会话,挂起当前会话，多个会话一起提交"));

	private int code;
	private String name;

	GlobalSessionType(int code, String name) {
		this.code = code;
		this.name = name;
	}

	public int getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

}
