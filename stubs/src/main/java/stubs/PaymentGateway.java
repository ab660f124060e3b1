/*
 * Payment gateway stand-in: a plain HTTP server on 127.0.0.1 that answers the
 * session id (/token) and refund (/refund) requests of the pue components. It
 * checks each form's hmac under the one merchant key it holds and keeps no ledger.
 * Started as: PaymentGateway PORT KEY
 */
package stubs;

import com.brinofen.crypt.mac.CryptUtilImpl;
import com.brinofen.hctp.util.HiMD5SignUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PaymentGateway implements HttpHandler {
    private final String key;

    public PaymentGateway(String key) {
        this.key = key;
    }

    public static void main(String[] argv) throws IOException {
        if (argv.length != 2) {
            System.err.println("usage: PaymentGateway PORT KEY");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(argv[0]), argv[1]);
        System.out.println("payment gateway on " + server.getAddress());
    }

    /** starts a gateway on 127.0.0.1:port (0 takes a free port) */
    public static HttpServer start(int port, String key) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new PaymentGateway(key));
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> answer = new LinkedHashMap<String, String>();
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod())
                || !("/token".equals(path) || "/refund".equals(path))) {
            status = 404;
            answer.put("returnCode", "404");
            answer.put("message", "no such service");
        } else {
            Map<String, String> form = readForm(exchange.getRequestBody());
            StringBuilder signData = new StringBuilder();
            for (Map.Entry<String, String> field : form.entrySet()) {
                if (!"hmac".equals(field.getKey())) {
                    signData.append(field.getValue());
                }
            }
            if (!new HiMD5SignUtil(key).verify(signData.toString(), form.get("hmac"))) {
                answer.put("merchantId", form.get("merchantId"));
                answer.put("requestId", form.get("requestId"));
                answer.put("returnCode", "100001");
                answer.put("message", "签名错误");
            } else {
                answer.put("merchantId", form.get("merchantId"));
                answer.put("payNo", Long.toString(System.nanoTime()));
                answer.put("requestId", form.get("requestId"));
                answer.put("returnCode", "000000");
                answer.put("message", "成功");
                answer.put("signType", form.get("signType"));
                answer.put("type", form.get("type"));
                answer.put("version", form.get("version"));
                if ("/token".equals(path)) {
                    answer.put("SESSIONID", UUID.randomUUID().toString().replace("-", ""));
                } else {
                    answer.put("amount", form.get("amount"));
                    answer.put("orderId", form.get("orderId"));
                    answer.put("status", "SUCCESS");
                }
            }
        }
        answer.put("message", URLEncoder.encode(answer.get("message"), "UTF-8"));
        StringBuilder hmacData = new StringBuilder();
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : answer.entrySet()) {
            hmacData.append(field.getValue());
            body.append(field.getKey()).append('=').append(field.getValue()).append('&');
        }
        CryptUtilImpl impl = new CryptUtilImpl();
        body.append("hmac=").append(impl.cryptMd5(impl.cryptMd5(hmacData.toString(), ""), key));
        byte[] bytes = body.toString().getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=US-ASCII");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** the form's fields in the order posted, decoded as GBK */
    static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1;) {
            buf.write(chunk, 0, n);
        }
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : new String(buf.toByteArray(), StandardCharsets.US_ASCII).split("&")) {
            int eq = pair.indexOf('=');
            if (eq != -1) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "GBK"), URLDecoder.decode(pair.substring(eq + 1), "GBK"));
            }
        }
        return form;
    }
}
