/*
 * Process-wide logger created lazily as a singleton. Each message is passed to e.a.b, and also to
 * b_3.b when d.a.a accepts its priority against c.b. The first message after a new instance is
 * created is preceded by one extra line of priority 32, tagged openSDK_LOG, holding
 * com.tencent.open.utils.e.b() plus an SDK version suffix.
 */
package com.tencent.open.a;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

/**
 * SDK日志接口，并将日志持久化写入文件
 */
public class f {

	// logger实例
	public static volatile f a_4 = null;
	// 判断SDK是否已经第一次初始化日志。
	private static boolean d_4 = false;
	// 日志持久化配置
	protected static final b c_3 = new b(c(),
			c.m,
			c.g, c.h, c.c,
			c.i, 10, c.e, c.n);

	// 持久化日志输出
	protected a b_3 = new a(c_3);

	/**
	 * 利用双重判断实现代码块锁简化单例初始化
	 */
	public static f a() {
		if (a_4 == null) {
			synchronized (f.class) {
				if (a_4 == null) {
					a_4 = new f();
					d_4 = true;
				}
			}
		}
		return a_4;
	}

	/**
	 * 私有构造
	 */
	private f() {
	}

	protected void a(int priority, String tag, String msg, Throwable t) {
		// d_4 is cleared only after the extra line is written, so an empty result from e.b()
		// leaves it set and the line is tried again on the next message.
		if (d_4) {
			String sdkInitInfo = com.tencent.open.utils.e.b();
			if (!TextUtils.isEmpty(sdkInitInfo)) {
				sdkInitInfo += " SDK_VERSION:3.3.3.lite";
				// Returning here drops the current message as well, not just the extra line.
				if (b_3 == null) {
					return;
				}
				e.a.b(32, Thread.currentThread(), System.currentTimeMillis(),
						"openSDK_LOG", sdkInitInfo, null);
				b_3.b(32, Thread.currentThread(), System.currentTimeMillis(),
						"openSDK_LOG", sdkInitInfo, null);
				d_4 = false;
			}
		}
		e.a.b(priority, Thread.currentThread(), System.currentTimeMillis(), tag, msg, t);
		// 满足最小日志级别时写入日志文件
		if (d.a.a(c.b,
				priority)) {
			if (b_3 == null) {
				return;
			}
			b_3.b(priority, Thread.currentThread(), System.currentTimeMillis(), tag, msg, t);
		}
	}

	// 输出 VERBOSE 类型日志
	public static final void a(String tag, String msg) {
		// Priorities are bit values 1, 2, 4, 8 and 16, with 32 used only for the extra line; the
		// Throwable overloads reuse 2 and 16.
		a().a(1, tag, msg, null);
	}

	// 输出 DEBUG 类型日志
	public static final void b(String tag, String msg) {
		a().a(2, tag, msg, null);
	}

	public static final void a(String tag, String msg, Throwable tr) {
		a().a(2, tag, msg, tr);
	}

	// 输出 INFO 类型日志
	public static final void c(String tag, String msg) {
		a().a(4, tag, msg, null);
	}

	// 输出 WARN 类型日志
	public static final void d(String tag, String msg) {
		a().a(8, tag, msg, null);
	}

	// 输出 ERROR 类型日志
	public static final void e(String tag, String msg) {
		a().a(16, tag, msg, null);
	}

	public static final void b(String tag, String msg, Throwable tr) {
		a().a(16, tag, msg, tr);
	}

    public static void b() {
        synchronized (f.class) {
            // a() builds an instance if none exists, so d() runs even before any logging; clearing
            // a_4 lets the next a() create a fresh instance and set d_4 again.
            a().d();
            if (a_4 != null) {
                a_4 = null;
            }
        }
    }

    protected static File c() {
		boolean isSDCardAvailable = false;
		String sdkLogPath = c.d;
		try {
			d.c sdCardInfo = d.b.b();
			if (sdCardInfo != null) {
				// External storage is used only when d.b.b() returns info whose c() exceeds c.f; a
				// null result or any Throwable falls back to com.tencent.open.utils.e.c().
				if (sdCardInfo.c() > c.f) {
					isSDCardAvailable = true;
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		File logFile = null;
		if (isSDCardAvailable) {
			logFile = new File(
					Environment.getExternalStorageDirectory(),
					sdkLogPath);
		} else {
			logFile = new File(
					com.tencent.open.utils.e.c(),
					sdkLogPath);
		}
		return logFile;
	}

	protected void d() {
		if (b_3 != null) {
			b_3.a();
			b_3.b();
			// With b_3 null, later calls on this instance skip every file write.
			b_3 = null;
		}
	}

}
