package co.lorrenor.app.data

class AppRepository(
    private val api: LorreNorApi,
    private val resolver: DomainResolver,
) {
    suspend fun bootstrap(): ApiResult<BootstrapConfig> {
        val result = safeCall { api.bootstrap() }
        // On failure the resolver keeps its earlier bases; the result is returned to the caller
        // either way.
        if (result is ApiResult.Success) {
            resolver.updateBases(result.data.api_bases)
            resolver.updatePriority(result.data.priority_bases)
            // A non-blank sync value is opened as a rescue packet and handed to the resolver.
            result.data.sync.takeIf(String::isNotBlank)?.let { packet ->
                RescueChannel.open(packet)?.let(resolver::acceptPacket)
            }
        }
        return result
    }

    fun currentApiBase(): String = resolver.currentBase()
}
