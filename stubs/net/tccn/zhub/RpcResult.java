package net.tccn.zhub;

/**
 * Stand-in for the zhub bus RPC answer: retcode 0 on success.
 */
public class RpcResult<R> {

    private int retcode;
    private String retinfo;
    private R result;

    public int getRetcode() {
        return retcode;
    }

    public void setRetcode(int retcode) {
        this.retcode = retcode;
    }

    public String getRetinfo() {
        return retinfo;
    }

    public void setRetinfo(String retinfo) {
        this.retinfo = retinfo;
    }

    public R getResult() {
        return result;
    }

    public void setResult(R result) {
        this.result = result;
    }
}
