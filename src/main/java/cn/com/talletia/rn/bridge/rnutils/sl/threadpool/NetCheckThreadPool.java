package cn.com.talletia.rn.bridge.rnutils.sl.threadpool;

import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;

/**
 * Pool for network checks; its threads are named after this class.
 */
public class NetCheckThreadPool extends BaseThreadPool {
}
