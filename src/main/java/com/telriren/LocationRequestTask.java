/*
 * Carries a LocationManager and the two provider flags from start to the helper's background
 * thread. There, run hands them to requestUpdates, so listener registration happens on the thread
 * whose looper will deliver the callbacks.
 */
package com.telriren;

import android.location.LocationManager;

/**
 * 定位请求任务类
 * 该类实现了Runnable接口，用于执行定位请求的具体操作。
 * 它封装了启动定位更新所需的参数，使得定位请求的逻辑与其发起过程分离。
 */
public final class LocationRequestTask implements Runnable {

    // 使用的定位管理器
    public final LocationManager locationManager;
    // 是否使用主要定位提供者
    public final boolean usePrimary;
    // 是否使用次要定位提供者
    public final boolean useSecondary;

    /**
     * 构造函数初始化定位管理器及提供者使用标识
     * 该构造函数用于创建LocationRequestTask对象，传入LocationManager实例和两个布尔值，
     * 以决定是否使用主要和次要的定位提供者。
     *
     * @param lm           LocationManager实例，用于执行定位请求
     * @param usePrimary   是否使用主要定位提供者
     * @param useSecondary 是否使用次要定位提供者
     */
    public LocationRequestTask(LocationManager lm, boolean usePrimary, boolean useSecondary) {
        this.locationManager = lm;
        this.usePrimary = usePrimary;
        this.useSecondary = useSecondary;
    }

    /**
     * 定位请求执行逻辑，委托给LocationHelper进行实际的定位更新请求操作
     * 该重写方法定义了定位请求任务的具体执行逻辑，它通过调用LocationHelper的requestUpdates方法
     * 实现定位更新的请求，传入的参数决定了使用哪些定位提供者
     */
    @Override
    public final void run() {
        // Runs on whichever thread executes the posted task; start posts it to the helper's
        // HandlerThread.
        LocationHelper.requestUpdates(locationManager, usePrimary, useSecondary);
    }

}
