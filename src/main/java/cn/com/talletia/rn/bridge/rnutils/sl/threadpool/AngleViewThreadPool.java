package cn.com.talletia.rn.bridge.rnutils.sl.threadpool;

import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;

/**
 * Pool for the camera's angle-view jobs; its threads are named after this class.
 */
public class AngleViewThreadPool extends BaseThreadPool {
}
