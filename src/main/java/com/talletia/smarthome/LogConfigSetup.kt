/*
 * Fills a LogConfig with this app's log-upload and crash-report settings; as a function object it
 * can be passed wherever a (LogConfig) -> Unit is expected, and run applies every setter to that
 * one instance.
 */
package com.talletia.smarthome

import cn.com.talletia.router.logupload.LogConfig

object LogConfigSetup : (LogConfig) -> Unit {

    override fun invoke(config: LogConfig) = config.run {
        setAppName("SL")
        setCrashTestHost("http://test.crashreport.example:8888/")
        setCrashProdHost("https://crashreport.example/")
        setOpenConsole(false)
        // 单个日志文件最大 10MB
        setMaxFileSize(10L * 1024 * 1024)
        // 日志保留 2 天
        setMaxAliveTime(2L * 24 * 60 * 60)
        setNamePrefix("fttr")
        setPublicKey(
            "cd9bcae8041475d8b34f02f0b230d88a3fafa82c1057699b883b340b735aa9914e7cee4041d2df97352f72d80dcde839beaf28457d18a3efcb4d5610b8fe9018"
        )
    }
}
