/*
 * Host runner: a stand-in for the integration platform that loads the pue
 * components. It runs one request file (java.util.Properties, UTF-8):
 *   call=CLASS.METHOD    an ATC method, with arg.NAME, para.NAME and INP_DAT.NAME
 *   handler=CLASS        a handler, with set.NAME (its setters) and body
 */
package stubs;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.TreeSet;

public class Host {

    public static void main(String[] argv) throws Exception {
        if (argv.length != 1) {
            System.err.println("usage: Host FILE");
            System.exit(2);
        }
        Properties req = new Properties();
        Reader in = new InputStreamReader(new FileInputStream(argv[0]), StandardCharsets.UTF_8);
        try {
            req.load(in);
        } finally {
            in.close();
        }
        try {
            if (req.getProperty("call") != null) {
                call(req);
            } else {
                handle(req);
            }
        } catch (HiException e) {
            System.out.println("HiException: " + e.getMessage());
            System.exit(1);
        }
    }

    static void call(Properties req) throws Exception {
        String call = req.getProperty("call");
        int dot = call.lastIndexOf('.');
        Class<?> atc = Class.forName(call.substring(0, dot));
        Method method = atc.getMethod(call.substring(dot + 1), HiATLParam.class, HiMessageContext.class);
        HiATLParam args = new HiATLParam();
        HiETF root = new HiETF("ROOT");
        HiMessageContext ctx = new HiMessageContext(new HiMessage(String.valueOf(System.currentTimeMillis()), root));
        for (String key : new TreeSet<String>(req.stringPropertyNames())) {
            String value = req.getProperty(key);
            if (key.startsWith("arg.")) {
                args.put(key.substring(4), value);
            } else if (key.startsWith("para.")) {
                ctx.setPara(key.substring(5), value);
            } else if (key.startsWith("INP_DAT.")) {
                if (root.getChildNode("INP_DAT") == null) {
                    root.appendNode("INP_DAT");
                }
                root.getChildNode("INP_DAT").setChildValue(key.substring(8), value);
            }
        }
        Object target = Modifier.isStatic(method.getModifiers()) ? null : atc.newInstance();
        Object ret;
        try {
            ret = method.invoke(target, args, ctx);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof HiException ? (HiException) e.getCause() : e;
        }
        System.out.println("return: " + ret);
        for (String[] msg : ctx.getMsgs()) {
            StringBuilder line = new StringBuilder("msg: " + msg[0]);
            for (int i = 1; i < msg.length; i++) {
                line.append(" ").append(msg[i]);
            }
            System.out.println(line);
        }
        HiETF out = root.getChildNode("OUT_DAT");
        if (out != null) {
            for (HiETF field : out.getChildNodes()) {
                System.out.println(field.getName() + "=" + field.getValue());
            }
        }
    }

    static void handle(Properties req) throws Exception {
        IHandler handler = (IHandler) Class.forName(req.getProperty("handler")).newInstance();
        for (String key : new TreeSet<String>(req.stringPropertyNames())) {
            if (key.startsWith("set.")) {
                String name = key.substring(4);
                handler.getClass().getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1),
                        String.class).invoke(handler, req.getProperty(key));
            }
        }
        if (handler instanceof IServerInitListener) {
            ((IServerInitListener) handler).serverInit(new ServerEvent(HiLog.getLogger("Host")));
        }
        HiMessage msg = new HiMessage(String.valueOf(System.currentTimeMillis()),
                new HiByteBuffer(req.getProperty("body", "").getBytes()));
        handler.process(new HiMessageContext(msg));
        System.out.println(msg.getBody());
    }
}
