package cn.com.talletia.rn.bridge.rnutils.sl.threadpool;

import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;

/**
 * Pool for payment requests; its threads are named after this class.
 */
public class MyPaymentThreadPool extends BaseThreadPool {
}
