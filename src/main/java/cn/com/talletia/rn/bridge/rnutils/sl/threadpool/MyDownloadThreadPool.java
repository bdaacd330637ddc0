package cn.com.talletia.rn.bridge.rnutils.sl.threadpool;

import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;

/**
 * Pool for video downloads; its threads are named after this class.
 */
public class MyDownloadThreadPool extends BaseThreadPool {
}
