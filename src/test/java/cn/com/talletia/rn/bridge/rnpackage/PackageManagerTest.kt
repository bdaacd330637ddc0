package cn.com.talletia.rn.bridge.rnpackage

import cn.com.talletia.rn.bridge.rnmodel.SmbUtilsModule
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PackageManagerTest {
    @Test
    fun registryHandsTheSmbModuleToTheHost() {
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        val module = PackageManager.getRNPackages().flatMap { it.createNativeModules(context) }
            .single { it.name == "SmbUtilsModule" } as SmbUtilsModule
        module.initialize()
        val answers = mutableListOf<Any?>()
        module.isConnectedSmb(PromiseImpl(Callback { answers.add(it[0]) }, Callback { answers.add(it[0]) }))
        assertEquals(listOf<Any?>(false), answers)
    }
}
