/*
 * Static logging front end: each level method checks a mode flag, then passes a level name, tag
 * and message towards the four-argument callLogger. That method looks up the android.util.Log
 * method of that name by reflection and calls it with the message prefixed by the caller's class,
 * method and line. The caller is read at the fixed index depth of the current stack trace, so each
 * public method must reach the four-argument callLogger through the same number of frames. In a
 * Robolectric test run the message goes to standard output instead.
 */
package com.elnebex.android.client.logging;

import com.elnebex.android.client.MyApplicationAbstract;

import java.lang.reflect.Method;

public abstract class HLLog { 

    public static final String DEFAULT_TAG = "JOTTA";

    // index in the stack trace of the method that called the logger

    static final int depth = 5;
    /**
     * Both flags are read once when the class loads; ENABLED gates every level method,
     * EXCEPTION_ENABLED only the ex methods.
     */
    private static final boolean ENABLED = MyApplicationAbstract.DEVELOPER_MODE;
    private static final boolean EXCEPTION_ENABLED = MyApplicationAbstract.EXCEPTION_LOG_MODE;

    public static void i(String message){
        if(ENABLED)
        {
            callLogger("i", DEFAULT_TAG, message);
        }
    }

    public static void i(String message, String tag){
        if(ENABLED)
        {
            callLogger("i", tag, message);
        }
    }

    public static void d(String message){
        if(ENABLED)
        {
            callLogger("d", DEFAULT_TAG, message);
        }
    }

    public static void d(String message, String tag){
        if(ENABLED)
        {
            callLogger("d", tag, message);
        }
    }

    /**
     * Logs at warning level; ee below logs at verbose and eee at error.
     */
    public static void e(String message){
        if(ENABLED)
        {	
            callLogger("w", DEFAULT_TAG, message);
        }
    }

    public static void ee(String message){
        if(ENABLED)
        {	
            callLogger("v", DEFAULT_TAG, message);
        }
    }

    public static void eee(String message){
        if(ENABLED)
        {	
            callLogger("e", DEFAULT_TAG, message);
        }
    }

    /**
     * The message is the exception's own, which may be null and then appears as "null" after the
     * trace prefix.
     */
    public static void e(Exception exception){
        if(ENABLED)
        {	
            callLoggerWithThrowable("e", DEFAULT_TAG, exception.getMessage(), exception);
        }
    }

    public static void e(String message, Throwable throwable){
        if(ENABLED)
        {	
            callLoggerWithThrowable("e", DEFAULT_TAG, message, throwable);
        }
    }

    public static void e(String message, Exception exception){
        if(ENABLED)
        {	
            callLoggerWithThrowable("e", DEFAULT_TAG, message, exception);
        }
    }

    /**
     * Use this to log out exceptions
     */
    public static void ex( Exception e){
        if(EXCEPTION_ENABLED)
        {
            // Null exceptions are ignored. This goes to the four-argument callLogger, which has
            // no ENABLED check, so exceptions are logged whenever EXCEPTION_ENABLED is set, even
            // with ENABLED off.
            if (e != null)
                callLoggerWithThrowable("e", DEFAULT_TAG, e.getMessage(), e);
        }
    }

    public static void ex( Throwable e){
        if(EXCEPTION_ENABLED)
        {
            if (e != null)
                callLoggerWithThrowable("e", DEFAULT_TAG, e.getMessage(), e);
        }
    }

    public static void e(String message, String tag){
        if(ENABLED)
        {	
            callLogger("e", tag, message);
        }
    }

    public static void w(String message){
        if(ENABLED)
        {
            callLogger("w", DEFAULT_TAG, message);
        }
    }

    public static void w(String message, String tag){
        if(ENABLED)
        {
            callLogger("w", tag, message);
        }
    }

    public static void v(String message){
        if(ENABLED)
        {
            callLogger("v", DEFAULT_TAG, message);
        }
    }

    public static void v(String message, String tag){
        if(ENABLED)
        {
            callLogger("v", tag, message);
        }
    }

    /**
     * Rechecks ENABLED and passes no throwable; this frame is the one forwarding frame that depth
     * expects for the methods without a throwable.
     */
    public static void callLogger(String loggerFunction, String tag, String message)
    {
        if(ENABLED)
        {
            callLogger(loggerFunction, tag, message, null);
        }
    }

    /**
     * The logging methods that pass a throwable come through here, one frame as the
     * three-argument callLogger is for the others, so the caller is at index depth for all.
     */
    private static void callLoggerWithThrowable(String loggerFunction, String tag, String message, Throwable throwable)
    {
        callLogger(loggerFunction, tag, message, throwable);
    }


    public static void callLogger(String loggerFunction, String tag, String message, Throwable throwable)
    {        
        if (MyApplicationAbstract.IS_RUNNING_ROBOELECTRIC_TEST)
        {
            // Android library not supported when running in roboelectric, fall back to plain stdout
            System.out.print("[" + loggerFunction + "] [" + tag + "] [" + message + "] \n");	
        }
        else
        {
            try
            {
                // Taken inside this method, so the indexes that depth counts start from this call.
                StackTraceElement[] ste =  Thread.currentThread().getStackTrace();

                @SuppressWarnings("rawtypes")
                Class clazz = Class.forName("android.util.Log");
                @SuppressWarnings("unchecked")
                Method method = null;
                // A null throwable selects the two-argument Log method, otherwise the
                // three-argument one; loggerFunction must name a static Log method with that
                // signature, as i, d, w, v and e do.
                if(throwable == null)
                {
                    // void d (String tag, String msg)
                    method = clazz.getMethod( loggerFunction, String.class, String.class);

                    method.invoke(null, tag, getTrace(ste) + message);
                }
                else
                {
                    // void e (String tag, String msg, Throwable tr)
                    method = clazz.getMethod(loggerFunction, String.class, String.class, Throwable.class);
                    method.invoke(null, tag, getTrace(ste) + message, throwable);
                }

            }
            catch (Exception e)
            {
                // Catches failures such as a missing Log method or a stack shorter than depth + 1,
                // so these do not reach the caller.
                if(e != null)
                    // Printed directly instead of through the logger itself
                    e.printStackTrace();
            }
        }
    }

    public static String getTrace(StackTraceElement[]  ste) {
        return "[" + getClassName(ste) + "][" + getMethodName(ste) + "][" + getLineNumber(ste) + "] ";
    }

    /**
     * Full class name, package included, of the caller frame.
     */
    public static String getClassPackage(StackTraceElement[] ste) {
        return ste[depth].getClassName();
    }

    /**
     * Keeps the text after the last dot: "com.a.Foo$1" gives "Foo$1".
     */
    public static String getClassName(StackTraceElement[] ste) {
        String[] temp = ste[depth].getClassName().split("\\.");
        return temp[temp.length-1];
    }

    public static String getMethodName(StackTraceElement[] ste) {
        return ste[depth].getMethodName();
    }

    public static int getLineNumber(StackTraceElement[] ste)
    {
        return ste[depth].getLineNumber();
    }
}
