package cn.com.talletia.rn.bridge.rnpackage

import cn.com.talletia.rn.RnHostRun
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class PackageManagerTest {
    /** The README example: the host asks the registry's SmbUtilsModule isConnectedSmb, as JS would. */
    @Test
    fun hostReachesTheSmbModuleThroughTheRegistry() {
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out, true))
        try {
            RnHostRun().run()
        } finally {
            System.setOut(console)
        }
        assertTrue(out.toString(), out.toString().contains("[host] promise resolved: false"))
    }
}
