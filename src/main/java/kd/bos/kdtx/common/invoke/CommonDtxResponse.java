/*
 * Generic DtxResponse carrying a success flag, a message and a data payload. The flag starts as
 * true, so a response is read as successful unless setSuccess(false) is called. Data is typed
 * Object, so its class is whatever the caller stores.
 */
package kd.bos.kdtx.common.invoke;

/**
 * 通用响应结果
 */
public class CommonDtxResponse extends DtxResponse {

    private static final long serialVersionUID = 4410683502736781190L;

    private boolean success = true;

    private String message;

    private Object data;

    public CommonDtxResponse() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
