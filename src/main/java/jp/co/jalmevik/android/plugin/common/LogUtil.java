package jp.co.jalmevik.android.plugin.common;

import android.util.Log;

/**
 * Log出力のユーティリティクラス
 */
public final class LogUtil {

    /**
     * Debugデバッグ出力
     *
     * @param obj 呼び出し元
     * @param msg ログに出力するメッセージ
     */
    public static void d(Object obj, String msg) {
        // A null caller or message is logged as the literal "(null)", so Log never gets a null tag
        // or message. The tag is the runtime class's simple name, so a subclass logs under its own
        // name.
        Log.d(obj == null ? "(null)" : obj.getClass().getSimpleName(), msg == null ? "(null)" : msg);
    }

    /**
     * Debugデバッグ出力
     *
     * @param clazz 呼び出し元(static classなど)
     * @param msg   ログに出力するメッセージ
     */
    public static void d(Class<?> clazz, String msg) {
        // A class literal such as OAuth.class binds to this overload and is logged under the class's
        // simple name.
        Log.d(clazz == null ? "(null)" : clazz.getSimpleName(), msg == null ? "(null)" : msg);
    }

    /**
     * Verboseデバッグ出力
     *
     * @param obj 呼び出し元
     * @param msg ログに出力するメッセージ
     */
    public static void v(Object obj, String msg) {
        Log.v(obj == null ? "(null)" : obj.getClass().getSimpleName(), msg == null ? "(null)" : msg);
    }

    /**
     * Verboseデバッグ出力
     *
     * @param clazz 呼び出し元(static classなど)
     * @param msg   ログに出力するメッセージ
     */
    public static void v(Class<?> clazz, String msg) {
        Log.v(clazz == null ? "(null)" : clazz.getSimpleName(), msg == null ? "(null)" : msg);
    }

    /**
     * Infoデバッグ出力
     *
     * @param obj 呼び出し元
     * @param msg ログに出力するメッセージ
     */
    public static void i(Object obj, String msg) {
        Log.i(obj == null ? "(null)" : obj.getClass().getSimpleName(), msg == null ? "(null)" : msg);
    }

    /**
     * Infoデバッグ出力
     *
     * @param clazz 呼び出し元(static classなど)
     * @param msg   ログに出力するメッセージ
     */
    public static void i(Class<?> clazz, String msg) {
        Log.i(clazz == null ? "(null)" : clazz.getSimpleName(), msg == null ? "(null)" : msg);
    }

    /**
     * Warnデバッグ出力
     *
     * @param obj 呼び出し元
     * @param msg ログに出力するメッセージ
     */
    public static void w(Object obj, String msg) {
        Log.w(obj == null ? "(null)" : obj.getClass().getSimpleName(), msg == null ? "(null)" : msg);
    }

    /**
     * Warnデバッグ出力
     *
     * @param clazz 呼び出し元(static classなど)
     * @param msg   ログに出力するメッセージ
     */
    public static void w(Class<?> clazz, String msg) {
        Log.w(clazz == null ? "(null)" : clazz.getSimpleName(), msg == null ? "(null)" : msg);
    }

    /**
     * Errorデバッグ出力
     *
     * @param obj 呼び出し元
     * @param msg ログに出力するメッセージ
     */
    public static void e(Object obj, String msg) {
        Log.e(obj == null ? "(null)" : obj.getClass().getSimpleName(), msg == null ? "(null)" : msg);
    }

    /**
     * Errorデバッグ出力
     *
     * @param clazz 呼び出し元(static classなど)
     * @param msg   ログに出力するメッセージ
     */
    public static void e(Class<?> clazz, String msg) {
        Log.e(clazz == null ? "(null)" : clazz.getSimpleName(), msg == null ? "(null)" : msg);
    }

    /**
     * Errorデバッグ出力
     *
     * @param obj 呼び出し元
     * @param msg ログに出力するメッセージ
     * @param tr  ログに出力する例外
     */
    public static void e(Object obj, String msg, Throwable tr) {
        // The throwable is passed through unchanged, so Log.e appends its stack trace. Only the
        // tag and the message get the "(null)" substitution.
        Log.e(obj == null ? "(null)" : obj.getClass().getSimpleName(), msg == null ? "(null)" : msg, tr);
    }

    /**
     * Errorデバッグ出力
     *
     * @param clazz 呼び出し元(static classなど)
     * @param msg   ログに出力するメッセージ
     * @param tr    ログに出力する例外
     */
    public static void e(Class<?> clazz, String msg, Throwable tr) {
        Log.e(clazz == null ? "(null)" : clazz.getSimpleName(), msg == null ? "(null)" : msg, tr);
    }

}
