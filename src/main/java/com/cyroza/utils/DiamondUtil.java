/*
 * Subscribes a listener to one Diamond group and dataId, then fetches the current value once and
 * passes it straight to the listener, so the listener gets the starting config without waiting for
 * a change.
 */
package com.cyroza.utils;

import com.taobao.diamond.manager.ManagerListenerAdapter;
import com.taobao.diamond.manager.impl.DefaultDiamondManager;

public class DiamondUtil {

    private final static int TIME_OUT = 5000;

    /**
     * 
     * @param diamondListener
     *            用户定义diamond监听逻辑类
     * @param group
     *            例如"rocketmq"
     * @param dataId
     *            例如"url"
     */
    public static DefaultDiamondManager registDiamondListener(ManagerListenerAdapter diamondListener, String group,
            String dataId) {
        DefaultDiamondManager defaultDiamondManager = new DefaultDiamondManager(group, dataId, diamondListener);
        // The fetch waits up to TIME_OUT, and its result goes to the listener without a null
        // check.
        String mqUrl = defaultDiamondManager.getAvailableConfigureInfomation(TIME_OUT);

        // 初始化触发一次
        diamondListener.receiveConfigInfo(mqUrl);
        // The manager is returned so the caller holds the subscription.
        return defaultDiamondManager;
    }

    public static void main(String[] args) {

        ManagerListenerAdapter diamondListener = new ManagerListenerAdapter() {

            @Override
            public void receiveConfigInfo(String configInfo) {
                System.out.println("restart service : " + configInfo);
            }
        };
        // The returned manager is not kept.
        registDiamondListener(diamondListener, "rocketmq", "url");
    }
}
