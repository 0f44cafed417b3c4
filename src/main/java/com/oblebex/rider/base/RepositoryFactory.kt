package com.oblebex.rider.base

/**
 * One shared instance of each repository class, made on first use with its no-argument constructor.
 */
object RepositoryFactory {
    private val repositories = mutableMapOf<Class<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T : Any> getRepository(cls: Class<T>): T =
        repositories.getOrPut(cls) { cls.getDeclaredConstructor().newInstance() } as T
}
