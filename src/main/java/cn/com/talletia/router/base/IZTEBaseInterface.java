package cn.com.talletia.router.base;

/**
 * The base service a module offers to the pages that host it.
 */
public interface IZTEBaseInterface {
}
