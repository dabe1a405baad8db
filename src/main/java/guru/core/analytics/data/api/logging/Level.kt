package guru.core.analytics.data.api.logging

/**
 * How much LoggingInterceptor writes: nothing, the request and status lines, also the headers,
 * or also the text bodies.
 */
enum class Level {
    /**
     * The interceptor compares levels by declaration order (level >= HEADERS), so keep them
     * ordered from least to most output.
     */
    NONE,
    BASIC,
    HEADERS,
    BODY
}
