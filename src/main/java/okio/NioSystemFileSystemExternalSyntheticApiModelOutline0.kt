/*
 * Builds JDK objects from nullable arguments: two file-system exception types, an empty
 * CompletableFuture and an SNIHostName, and reads a value from a ClassValue. Each helper forwards
 * straight to one JDK constructor or call, with no shared state.
 */
package okio

import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException
import java.util.concurrent.CompletableFuture
import javax.net.ssl.SNIHostName

object NioSystemFileSystemExternalSyntheticApiModelOutline0 {
    // Intentionally empty.
    @JvmStatic
    fun noOpFirst() { }

    // Intentionally empty.
    @JvmStatic
    fun noOpSecond() { }

    @JvmStatic
    fun newFileSystemException(
        file: String?,
        other: String?,
        reason: String?,
    ): FileSystemException? = FileSystemException(
        file,
        other,
        reason,
    )

    @JvmStatic
    fun newNoSuchFileException(
        file: String?,
        other: String?,
        reason: String?,
    ): NoSuchFileException? = NoSuchFileException(
        file,
        other,
        reason,
    )

    @JvmStatic
    fun newCompletableFuture(): CompletableFuture<Any?>? = CompletableFuture<Any?>()

    /**
     * SNIHostName throws IllegalArgumentException when the hostname is not a valid server name.
     */
    @JvmStatic
    fun newSNIHostName(hostname: String?): SNIHostName? = SNIHostName(hostname)

    /**
     * A null cache fails at the non-null assertion with NullPointerException before get runs.
     */
    @JvmStatic
    fun getCachedValue(cache: ClassValue<*>?, clz: Class<*>?): Any? = cache!!.get(
        clz,
    )
}
