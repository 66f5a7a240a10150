/*
 * Declares a callback interface that reports a granted or denied outcome.
 */
package cn.com.torleren.xiaohe.Util;

public class FunctionCallback {
    public interface onCallback {
        void granted();
        void denied();
    }
}
