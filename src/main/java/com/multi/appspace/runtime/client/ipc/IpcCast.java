/*
 * Holds two helpers for service objects: an unchecked generic cast, and an InvocationHandler that
 * forwards each call to one fixed target.
 */
package com.multi.appspace.runtime.client.ipc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * IPC客户端类型转换工具类
 * 将远程服务代理对象转换为指定的接口类型
 */
public class IpcCast {
    
    /**
     * 代理调用处理器
     * 将调用转发给目标对象，调用抛出异常时抛出其原因（若存在）
     */
    static class DelegatingHandler implements InvocationHandler {
        /** 目标对象 */
        final Object target;

        DelegatingHandler(Object t) {
           target = t; 
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                return method.invoke(target, args);
            } catch (Throwable e) {
                // Method.invoke wraps anything the target throws in an InvocationTargetException,
                // so rethrowing its cause surfaces the target's own exception; a throwable without
                // a cause is rethrown unchanged.
                throw (e.getCause() != null) ? e.getCause() : e;
            }
        }
    };

    /**
     * IPC类型转换方法
     * 将对象直接转换为指定类型，不做类型检查
     * 
     * @param cls 期望的类型Class对象
     * @param obj 需要转换的对象（通常是远程服务的代理）
     * @param <T> 泛型类型参数
     * @return 转换后的对象
     */
    public static <T> T cast(Class<T> cls, Object obj) {
        return (T) obj;
    }
}
