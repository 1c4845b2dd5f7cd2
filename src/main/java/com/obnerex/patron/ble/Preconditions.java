/*
 * Argument checks that throw on bad input: requireNonNull throws NullPointerException for null and
 * otherwise returns the object, and checkArgument throws IllegalArgumentException when its
 * condition is false.
 */
package com.obnerex.patron.ble;

/**
 * 一般的对方法参数的预处理方法
 */
public class Preconditions {

    /**
     * 确保非空，否则抛出空指针异常NPE
     */
    public static <T> T requireNonNull(T object) {
        if (object == null) {
            throw new NullPointerException();
        }
        return object;
    }

    /**
     * 条件不成立时抛出 IllegalArgumentException，消息为 message 的字符串形式
     */
    public static void checkArgument(boolean mustBeTrue, Object message) {
        if (!mustBeTrue) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
    }
}
