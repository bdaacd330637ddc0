package cn.com.talletia.rn.bridge.rnutils.sl.threadpool;

import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;

/**
 * Pool for snapshots and record covers; its threads are named after this class.
 */
public class PicCatchThreadPool extends BaseThreadPool {
}
