/*
 * Mutable `StatusHolder` whose state starts as `ResultCode.UNKNOWN`'s code and whose message
 * starts null until the setters change them. `getState` exists only on this class, not on the
 * interface.
 */
package ad.request;

import app.ad.enums.ResultCode;

public class DefaultStatus implements StatusHolder
{
    private int     state   = ResultCode.UNKNOWN.getCode();
    private String  message;

    public int getState() {
        return state;
    }

    @Override
    public void setState(int state) {
        this.state = state;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}
