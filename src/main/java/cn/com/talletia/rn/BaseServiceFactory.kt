/*
 * Looks up IZTEBaseInterface providers with java.util.ServiceLoader and returns the first one
 * found.
 */
package cn.com.talletia.rn

import cn.com.talletia.router.base.IZTEBaseInterface
import java.util.ServiceLoader

/** Finds the base service that a module of the app provides; null when none does. */
object BaseServiceFactory {
    /**
     * Each call uses a new loader, so the provider is instantiated anew.
     */
    fun create(): IZTEBaseInterface? =
        ServiceLoader.load(IZTEBaseInterface::class.java).firstOrNull()
}
