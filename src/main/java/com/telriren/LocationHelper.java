/*
 * Obtains one location fix on a private background thread and keeps it in lastLocation. start
 * marks the helper running, creates a HandlerThread and posts a request task plus a 10-second
 * timeout task to it. Before API 30 the request registers listeners; from API 30 it asks for a
 * single current location. Whatever ends the attempt first (a fix, a disabled provider, a failure
 * or the timeout) calls finish, which under the class lock records the fix, unregisters listeners,
 * drops pending tasks and resets the shared static state, so later callers see running as false
 * and return.
 */
package com.telriren;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

public class LocationHelper {

    /**
     * handlerThread and handler are created together in start and both set to null in finish. The
     * getCurrentLocation executor reads handler under the class lock.
     */
    public static HandlerThread handlerThread = null;
    public static Handler handler = null;
    /**
     * Volatile so threads other than the helper thread see the value finish wrote; a failed
     * attempt keeps the previous fix.
     */
    public static volatile Location lastLocation;
    /**
     * Written under the class lock. It is true from start until finish, and it makes finish do its
     * cleanup once per attempt.
     */
    public static boolean running;
    public static PrimaryLocationListener primaryListener;
    public static SecondaryLocationListener secondaryListener;
    /**
     * Kept so finish can cancel the pending getCurrentLocation request when the attempt ends
     * without a fix.
     */
    public static CancellationSignal cancellationSignal;

    static {
        decode("0e787d616a717a3d29626068736d776d7176371875777161777b6b7b796476616d64747b75626a7176", 34);
        decode("0e26233f342f2463773c3e362d3329332f2869462b292f3f292530262e22333a2a252b3c342f28", 124);
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public static void logError(String provider, Throwable t) {
        if (provider != null) {
            decode("43124e1c030701131f0951", 75).concat(provider);
        }
        decode("035956584f475c5b141f47415c4f5e475c5b1415454f4d494f475c5b09", 15);
        decode("432d752c283479", 116);
        decode("431657120c1a081c1842", 79);
        t.getMessage();
    }

    /**
     * Age of the fix in milliseconds, measured on the elapsed-realtime clock. For example, a fix
     * stamped at 5,000,000,000 ns when the clock reads 7,500,000,000 ns gives 2500. A negative
     * difference is clamped to 0, and a null location or an unset timestamp of 0 gives -1.
     */
    public static long elapsedMillis(Location location) {
        if (location != null) {
            long nanos = location.getElapsedRealtimeNanos();
            return nanos > 0 ? Math.max(0, TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos() - nanos)) : -1;
        }
        return -1;
    }

    /**
     * 启动定位服务
     * 该方法启动定位服务，不直接返回定位信息
     * 其通过初始化一个后台线程和消息处理器来执行定位请求
     *
     * @param lm           LocationManager实例，用于管理定位请求
     * @param usePrimary   是否使用主要定位提供者
     * @param useSecondary 是否使用次要定位提供者
     */
    public static synchronized void start(LocationManager lm, boolean usePrimary, boolean useSecondary) {
        // 检查当前是否已经在运行定位服务，防止重复启动
        if (running) {
            decode("032827293e362d2a65793c283f3c3d3063783329322b3e2a7531793c3f2f3b3d2c001d2c1a042936233e3c3d2b",
                    126);
            return;
        }
        // 标记定位服务为运行状态
        running = true;
        // 初始化并启动一个后台线程，用于执行定位请求
        handlerThread = new HandlerThread(decode("1b7c7d7c7d51497976", 47));
        // The thread must be started first; getLooper waits for the looper of a running thread but
        // returns null for one not yet started.
        handlerThread.start();
        // 初始化消息处理器，用于将定位请求任务提交到后台线程执行
        handler = new Handler(handlerThread.getLooper());
        // 提交定位请求任务到后台线程
        handler.post(new LocationRequestTask(lm, usePrimary, useSecondary));
        // 设置定位超时任务，超时时间为10秒，超时后将结束定位过程
        handler.postDelayed(new LocationTimeoutTask(lm), 10000);
    }

    public static void requestCurrentLocation(LocationManager lm, boolean usePrimary, boolean useSecondary) {
        String provider = null;
        // The secondary provider is preferred here, the reverse of requestUpdates. A provider
        // whose isProviderEnabled throws counts as disabled.
        if (useSecondary) {
            String candidate = decode("0133293b202521", 109);
            boolean enabled;
            try {
                enabled = lm.isProviderEnabled(candidate);
            } catch (Throwable t) {
                decode("061620230e111513010d1b213607030f02050d", 89);
                logError(candidate, t);
                enabled = false;
            }
            if (enabled) {
                provider = decode("01001a08131612", 94);
            }
        }
        // 次要提供者不可用时再尝试主要提供者
        if (provider == null && usePrimary) {
            String candidate = decode("081a0e", 88);
            boolean enabled;
            try {
                enabled = lm.isProviderEnabled(candidate);
            } catch (Throwable t) {
                decode("061620230e111513010d1b213607030f02050d", 89);
                logError(candidate, t);
                enabled = false;
            }
            if (enabled) {
                provider = decode("081602", 84);
            }
        }
        if (provider == null) {
            decode("1f746b6f697b77615b4d7b6c6475787f77", 35);
            finish(lm, null);
            return;
        }

        CancellationSignal signal = new CancellationSignal();
        // The signal is published only while running is still true. If the timeout or another path
        // has already called finish, the request is never made.
        synchronized (LocationHelper.class) {
            if (!running) {
                return;
            }
            cancellationSignal = signal;
        }

        try {
            decode("03464947505843440b1752465152535e0d164250564354440104545c111f475472734245524e5f7d6649475058434407491547585c5a4844520a",
                    16);
            lm.getCurrentLocation(
                    provider,
                    signal,
                    runnable -> {
                        // Results are run on the helper thread. If finish has already cleared the
                        // handler, the result is dropped because the attempt is over.
                        Handler current;
                        synchronized (LocationHelper.class) {
                            current = handler;
                        }
                        if (current != null) {
                            current.post(runnable);
                        }
                    },
                    location -> {
                        if (location == null) {
                            decode("0c001116011d0c3d25151a14030b101727270d0f16", 67);
                        } else {
                            decode("1c352533352533", 102);
                        }
                        finish(lm, location);
                    }
            );
        } catch (SecurityException t) {
            decode("0826350f18322324332f3e0f1727282631392225", 113);
            logError(provider, t);
            decode("1c15051504181e0e25391e180516071e0502", 86);
            finish(lm, null);
        } catch (Throwable t) {
            decode("0806152f38120304130f1e2f3707080611190205", 81);
            logError(provider, t);
            decode("1d1b0706011814262601071a0918011a1d", 73);
            finish(lm, null);
        }
    }

    /**
     * 停止定位更新
     * 该方法用于停止正在进行的定位更新服务，取消注册位置监听器
     *
     * @param lm LocationManager的实例，用于管理定位服务
     */
    public static void stopUpdates(LocationManager lm) {
        // 检查LocationManager实例是否为空，避免空指针异常
        if (lm == null) {
            return;
        }

        // 如果存在次要位置监听器，则尝试移除
        if (secondaryListener != null) {
            try {
                lm.removeUpdates(secondaryListener);
            } catch (Throwable t) {
                decode("1d2b343e252f0616392839292d2a", 105);
                logError(decode("01554f5d464347", 11), t);
            }
            // Cleared even when removeUpdates threw, so a later requestUpdates builds a new
            // listener.
            secondaryListener = null;
        }

        // 如果存在主要位置监听器，则尝试移除
        if (primaryListener != null) {
            try {
                lm.removeUpdates(primaryListener);
            } catch (Throwable t) {
                decode("1d140b011a103929061706161215", 86);
                logError(decode("084450", 6), t);
            }
            primaryListener = null;
        }
    }

    /**
     * 结束定位过程
     * 当定位成功或失败时调用此方法来清理资源和重置状态
     * 状态的读写在同步块中进行
     *
     * @param lm       LocationManager实例，用于停止位置更新
     * @param location Location对象，表示最终获取到的位置信息，可能为空
     */
    public static void finish(LocationManager lm, Location location) {
        CancellationSignal signal;
        HandlerThread t;
        // 使用同步块确保线程安全
        synchronized (LocationHelper.class) {
            // 检查是否已经完成定位过程
            if (!running)
                return;

            // 如果传入的Location对象不为空，则更新最后已知位置
            if (location != null) {
                lastLocation = location;
                decode("03161917000813145b4702160102030e5d531a12120f0e181451470203130c0d5c5b1303151303154a194517080c0a1814025a",
                        64);
                location.getProvider();
                decode("4364296a687e6f7b6a722c", 61);
                location.getAccuracy();
                decode("43034e090d57", 90);
                elapsedMillis(location);
            } else {
                decode("03626d63747c67602f3376627576777a29276e66667b7a6c602533767767787928", 52);
            }

            // 清理取消信号，防止后续不必要的操作
            signal = cancellationSignal;
            cancellationSignal = null;

            // 停止LocationManager的更新，防止后续的定位更新
            stopUpdates(lm);

            // 清理Handler中的任务
            Handler h = handler;
            if (h != null) {
                // A null token removes every pending task and message, including the timeout task
                // if it has not fired yet.
                h.removeCallbacksAndMessages(null);
            }

            // 取出HandlerThread并重置状态
            t = handlerThread;
            handlerThread = null;
            handler = null;
            // After this, any late listener, consumer or timeout call returns early, and a new
            // start can begin another attempt.
            running = false;
        }

        // 如果定位失败，取消信号
        if (location == null && signal != null) {
            // A delivered fix means the request has already completed, so only an attempt with no
            // fix needs the signal cancelled.
            signal.cancel();
        }

        // 安全地退出HandlerThread
        if (t != null) {
            // Called with the lock released, using the copy taken inside it. quitSafely lets the
            // task now running, often the one that called finish, complete before the looper
            // stops.
            t.quitSafely();
        }
    }

    /**
     * 请求位置更新
     *
     * @param usePrimary   是否使用主要位置提供者
     * @param useSecondary 是否使用次要位置提供者
     * @param lm           LocationManager系统服务
     */
    public static void requestUpdates(LocationManager lm, boolean usePrimary, boolean useSecondary) {
        // Android 11及以上版本改用getCurrentLocation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requestCurrentLocation(lm, usePrimary, useSecondary);
            return;
        }

        // 标记位置更新是否成功启动，这里使用布尔型变量来标识
        boolean started = false;

        // 检查并使用主要位置提供者
        if (usePrimary) {
            String candidate = decode("08495d", 11);
            boolean enabled;
            try {
                enabled = lm.isProviderEnabled(candidate);
            } catch (Throwable t) {
                decode("061620230e111513010d1b213607030f02050d", 89);
                logError(candidate, t);
                enabled = false;
            }
            if (enabled) {
                try {
                    if (primaryListener == null) {
                        primaryListener = new PrimaryLocationListener(lm);
                    }
                    // minTime 0 and minDistance 1 metre. With no looper given, callbacks arrive on
                    // this thread's looper, which is the helper thread running this task.
                    lm.requestLocationUpdates(decode("081004", 82), 0, 1f, primaryListener);
                    started = true;
                    decode("034b444a5d554e49061a5f4b5c5f5e53001b4f5d5b4e59490c0959511c075f5c4c585e4f706b444a5d554e49736d5c4d5d595e1744184a55515745495f07125f4b",
                            29);
                } catch (Throwable t) {
                    decode("1d1f1c0c181e0f233b0b040a1d150e0939220d1c0d1d191e", 93);
                    logError(decode("084450", 6), t);
                }
            }
        }

        // 检查并使用次要位置提供者
        if (useSecondary) {
            String candidate = decode("01574d5f444145", 9);
            boolean enabled;
            try {
                enabled = lm.isProviderEnabled(candidate);
            } catch (Throwable t) {
                decode("061620230e111513010d1b213607030f02050d", 89);
                logError(candidate, t);
                enabled = false;
            }
            if (enabled) {
                try {
                    if (secondaryListener == null) {
                        secondaryListener = new SecondaryLocationListener(lm);
                    }
                    lm.requestLocationUpdates(decode("01657f6d767377", 59), 0, 1f, secondaryListener);
                    started = true;
                    decode("03373836212932357a6623372023222f7c673321273225357075252d607b2320302422330c173836212932350f1120312125226b386436292d2b3935237b673f25372c292d",
                            97);
                } catch (Throwable t) {
                    decode("1d5b58485c5a4b677f4f404e59514a4d7d66495849595d5a", 25);
                    logError(decode("013a2032292c28", 100), t);
                }
            }
        }

        // 如果最终没有成功启动位置更新，则进行相应的处理
        if (!started) {
            decode("1f3b24202634382e140234232b3a37303802092414142e2f3e3f22332e2838", 108);
            finish(lm, null);
        }
    }

    /**
     * Reads lowercase hex two digits per byte ("abcd" gives 0xab, 0xcd). It then unmasks the
     * bytes: the key i is XORed with 0x55, the first byte with 0x6F, and each later byte with the
     * already-unmasked byte before it and the key, so the order matters. The result is read as
     * UTF-8. Empty input fails at the first byte and, like any exception here, returns an empty
     * string; an odd trailing digit is ignored.
     */
    public static String decode(String s, int i) {
        try {
            int j, k;
            int len = s.length() / 2;
            char[] inChars = s.toCharArray();
            byte[] chars = new byte[len];
            String h = "0123456789abcdef";

            for (j = 0; j < len; j++) {
                k = j * 2;
                chars[j] = (byte) ((h.indexOf(inChars[k]) << 4) | h.indexOf(inChars[k + 1]));
            }

            i ^= 0x55;
            chars[0] ^= 0x6F;
            for (j = 1; j < len; j++) {
                chars[j] ^= chars[j - 1] ^ i;
            }
            return new String(chars, "UTF-8");
        } catch (Exception ignored) {
        }
        return "";
    }

}
