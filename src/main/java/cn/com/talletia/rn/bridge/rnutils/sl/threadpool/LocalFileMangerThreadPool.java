package cn.com.talletia.rn.bridge.rnutils.sl.threadpool;

import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;

/**
 * Pool for local album queries and deletes; its threads are named after this class.
 */
public class LocalFileMangerThreadPool extends BaseThreadPool {
}
