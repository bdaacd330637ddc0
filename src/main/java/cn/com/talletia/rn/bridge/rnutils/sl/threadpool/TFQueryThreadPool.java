package cn.com.talletia.rn.bridge.rnutils.sl.threadpool;

import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;

/**
 * Pool for TF-card queries and the rsync watchdog; its threads are named after this class.
 */
public class TFQueryThreadPool extends BaseThreadPool {
}
