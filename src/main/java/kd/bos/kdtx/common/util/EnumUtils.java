package kd.bos.kdtx.common.util;

import kd.bos.kdtx.common.constant.BranchStatus;

/**
 * 枚举工具
 */
public class EnumUtils {

    /**
     * The codes joined by commas, e.g. {PREPARING, COMMITTING} gives "0,1", for use in an SQL
     * "in ( %s )"; an empty or null array gives "".
     */
    public static String toString(BranchStatus[] statuses) {
        StringBuilder sb = new StringBuilder();
        if (statuses != null) {
            for (int i = 0; i < statuses.length; i++) {
                // A comma goes before every element but the first: one status gives "0", with no
                // trailing comma.
                if (i > 0) {
                    sb.append(",");
                }
                // A null element in the array throws NullPointerException.
                sb.append(statuses[i].getCode());
            }
        }
        // An empty result makes "in (  )", which is not valid SQL, so pass at least one status.
        return sb.toString();
    }
}
