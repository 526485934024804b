/*
 * Registers the distributed transaction SDK module through its annotation and declares no members.
 */
package kd.bos.kdtx;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(name="kd.bos.kdtx",desc = "分布式事务")
public class KdtxModule implements Module {
}
