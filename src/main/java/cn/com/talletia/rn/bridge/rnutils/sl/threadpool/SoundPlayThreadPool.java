package cn.com.talletia.rn.bridge.rnutils.sl.threadpool;

import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;

/**
 * Pool for camera sound and talk; its threads are named after this class.
 */
public class SoundPlayThreadPool extends BaseThreadPool {
}
