// Stands in for Sakai: builds the stand-in host's objects as java.lang.reflect.Proxy instances of
// Sakai's own API interfaces that answer only the members the project calls.
package com.quatatec.turningtool.host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/** A proxy's answers, one per method name (a method sees its arguments and tells overloads apart by them). */
final class Answers implements InvocationHandler {

    interface Answer {
        Object answer(Object[] args) throws Exception;
    }

    private final Object state;
    private final Map<String, Answer> answers = new HashMap<String, Answer>();

    /** @param state the stand-in record the proxy shows (read back with {@link #state(Object)}) */
    Answers(Object state) {
        this.state = state;
    }

    Answers on(String method, Answer answer) {
        answers.put(method, answer);
        return this;
    }

    @SuppressWarnings("unchecked")
    <T> T as(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, this);
    }

    /** The record behind a proxy made here. */
    @SuppressWarnings("unchecked")
    static <T> T state(Object proxy) {
        return (T) ((Answers) Proxy.getInvocationHandler(proxy)).state;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Answer answer = answers.get(method.getName());
        if (answer != null) {
            return answer.answer(args == null ? new Object[0] : args);
        }
        switch (method.getName()) {
        case "equals":
            return args[0] != null && Proxy.isProxyClass(args[0].getClass())
                    && Proxy.getInvocationHandler(args[0]) == this;
        case "hashCode":
            return System.identityHashCode(this);
        case "toString":
            return proxy.getClass().getInterfaces()[0].getSimpleName() + "(" + state + ")";
        default:
            // Any method with no answer throws here, where Sakai's own service would carry it out;
            // equals, hashCode and toString fall back to proxy identity.
            throw new UnsupportedOperationException(method.getDeclaringClass().getName() + "." + method.getName()
                    + " is not answered by the stand-in host");
        }
    }
}
