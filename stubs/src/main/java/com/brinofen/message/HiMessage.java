/* Stand-in for the integration platform's message: a request id and a body (an HiETF or an HiByteBuffer). */
package com.brinofen.message;

public class HiMessage {
    private final String requestId;
    private Object body;

    public HiMessage(String requestId, Object body) {
        this.requestId = requestId;
        this.body = body;
    }

    public String getRequestId() {
        return requestId;
    }

    public HiETF getETFBody() {
        return (HiETF) body;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public String toString() {
        return "HiMessage[" + requestId + "] " + body;
    }
}
