package net.tccn.zhub;

/**
 * Stand-in for the zhub bus RPC call: the value sent and the topic that takes the answer.
 */
public class Rpc<T> {

    private String ruk;
    private T value;

    public RpcResult render() {
        return render(null);
    }

    public <R> RpcResult<R> render(R result) {
        RpcResult<R> r = new RpcResult<>();
        r.setResult(result);
        return r;
    }

    public RpcResult retError(String info) {
        RpcResult r = new RpcResult();
        r.setRetcode(1);
        r.setRetinfo(info);
        return r;
    }

    public String getRuk() {
        return ruk;
    }

    public void setRuk(String ruk) {
        this.ruk = ruk;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
