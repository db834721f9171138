package co.lorrenor.app.feature.offline

import androidx.media3.datasource.AesCipherDataSink
import androidx.media3.datasource.AesCipherDataSource
import androidx.media3.datasource.DataSink
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource

// Downloads are AES-encrypted on disk: the cache read path decrypts
// in flight, so the player reads a plaintext byte stream out of the encrypted files.
internal fun offlineCacheFactory(
	cache: Cache,
	key: ByteArray,
	upstream: DataSource.Factory?,
	writable: Boolean,
): CacheDataSource.Factory {
	// Cache files are split at 5 MiB; the 64 KiB buffer is scratch space for encrypting before
	// each write.
	val cacheDataSink =
		DataSink.Factory {
			AesCipherDataSink(
				key,
				CacheDataSink(cache, (5 * 1024 * 1024).toLong()),
				ByteArray(64 * 1024),
			)
		}
	return CacheDataSource
		.Factory()
		.setCache(cache)
		.setUpstreamDataSourceFactory(upstream)
		.setCacheReadDataSourceFactory(DataSource.Factory { AesCipherDataSource(key, FileDataSource()) })
		.setCacheWriteDataSinkFactory(if (writable) cacheDataSink else null)
}
