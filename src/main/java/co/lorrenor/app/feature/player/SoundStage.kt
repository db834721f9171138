package co.lorrenor.app.feature.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow

/**
 * تقویتِ واقعیِ صدا روی نمونه‌های PCM16: سیگنال تا [MAX_BOOST_DB] ضرب می‌شود، ورودیِ
 * چندکاناله به استریو تا می‌شود (تک‌کاناله و دوکاناله دست نمی‌خورند)، و یک پوشِ محدودکننده
 * خروجی را زیرِ [CEILING] نگه می‌دارد تا کلیپ نکند.
 */
@OptIn(UnstableApi::class)
class SoundStage : BaseAudioProcessor() {

    /** دامنه‌ی تحمیلی: ۰ = ولوم خالص، ۱ = +[MAX_BOOST_DB]. */
    @Volatile
    var boost: Float = 0f
        set(value) { field = value.coerceIn(0f, 1f) }

    private var inChannels = 2
    private var outChannels = 2
    private var mix: Array<FloatArray> = arrayOf(floatArrayOf(1f, 0f), floatArrayOf(0f, 1f))
    private var gain = 1f
    private var envelope = 1f
    // ضرایبِ یک‌قطبیِ هموارسازیِ بهره (glide) و بازگشتِ پوش (release)، بر پایهٔ نرخِ نمونه.
    private var glide = 0.002f
    private var release = 0.0002f

    override fun onConfigure(
        inputAudioFormat: AudioProcessor.AudioFormat,
    ): AudioProcessor.AudioFormat {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        inChannels = inputAudioFormat.channelCount
        // A single channel stays mono. Any count of two or more comes out as stereo.
        outChannels = if (inChannels >= 2) 2 else 1
        mix = foldToStereo(inChannels)
        // The floor also keeps a zero or negative rate out of the divisions below.
        val rate = inputAudioFormat.sampleRate.coerceAtLeast(8000).toFloat()
        // At 48000 Hz the time constant is 576 samples, giving glide ≈ 0.00173 per sample.
        glide = 1f - exp(-1f / (rate * 0.012f)) // ≈۱۲ms
        release = 1f - exp(-1f / (rate * 0.150f)) // ≈۱۵۰ms
        return AudioProcessor.AudioFormat(inputAudioFormat.sampleRate, outChannels, C.ENCODING_PCM_16BIT)
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val bytes = inputBuffer.remaining()
        if (bytes == 0) return
        // Only whole frames are processed. For example, 14 bytes of stereo input give 3 frames,
        // and the 2 leftover bytes stay in the input buffer for the next call.
        val frames = bytes / (inChannels * 2)
        // Reads use absolute indices on a duplicate, so the input position moves only at the
        // explicit advance below.
        val input = inputBuffer.duplicate().order(ByteOrder.nativeOrder())
        val output = replaceOutputBuffer(frames * outChannels * 2)
        // Read once per buffer, so a boost change made mid-buffer takes effect on the next buffer.
        val target = gainFor(boost)
        val carrier = FloatArray(inChannels)
        val out = FloatArray(outChannels)
        var read = input.position()
        for (i in 0 until frames) {
            // نمونه‌های یک فریم از همهٔ کانال‌های ورودی.
            for (c in 0 until inChannels) {
                carrier[c] = input.getShort(read).toFloat()
                read += 2
            }
            // بهره به‌نرمی به‌سوی هدف می‌رود.
            gain += (target - gain) * glide
            var peak = 0f
            // ترکیب به کانال‌های خروجی و یافتنِ قلهٔ فریم.
            for (c in 0 until outChannels) {
                val coefficients = mix[c]
                var acc = 0f
                for (k in 0 until inChannels) acc += coefficients[k] * carrier[k]
                out[c] = acc * gain
                val magnitude = abs(out[c])
                if (magnitude > peak) peak = magnitude
            }
            // اگر قله از سقف بگذرد، پوش فوراً پایین می‌آید؛ سپس آهسته به ۱ برمی‌گردد.
            if (envelope * peak > CEILING) envelope = CEILING / peak
            for (c in 0 until outChannels) {
                output.putShort(
                    (out[c] * envelope).toInt()
                        .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                        .toShort(),
                )
            }
            // Release runs after the write, so a drop applies in full to this frame and recovery
            // starts on the next one.
            envelope += (1f - envelope) * release
        }
        // فقط بایت‌های فریم‌های کامل مصرف می‌شوند.
        inputBuffer.position(inputBuffer.position() + frames * 2 * inChannels)
        // Makes the written bytes readable by the next stage.
        output.flip()
    }

    override fun onFlush() {
        // پوش بازنشانی می‌شود و بهره بی‌گلاید روی مقدارِ هدف می‌نشیند.
        envelope = 1f
        // After a seek the gain starts at the target instead of gliding toward it.
        gain = gainFor(boost)
    }

    override fun onReset() {
        envelope = 1f
        // Unity gain, so the next buffer glides up from 1 toward the target.
        gain = 1f
    }

    companion object {
        const val MAX_BOOST_DB = 12f

        // سقفِ دامنهٔ PCM16 برای پوشِ محدودکننده، کمی زیرِ ۳۲۷۶۷.
        const val CEILING = 32_700f

        /**
         * Equals 1/√2, so a channel split equally to both sides keeps its power: 0.7071² + 0.7071²
         * = 1.
         */
        private const val M3DB = 0.70710677f

        /** بهرهٔ خطی برای دامنهٔ تحمیلی. */
        fun gainFor(amount: Float) =
            10f.pow(amount.coerceIn(0f, 1f) * MAX_BOOST_DB / 20f)

        /** ماتریسِ ترکیبِ n کانال به استریو، به شکلِ [کانالِ خروجی][کانالِ ورودی]. */
        fun foldToStereo(n: Int): Array<FloatArray> {
            // Also covers a channel count of 0.
            if (n <= 1) return arrayOf(floatArrayOf(1f))
            if (n == 2) return arrayOf(floatArrayOf(1f, 0f), floatArrayOf(0f, 1f))
            // هر عضو، سهمِ (چپ، راست) یک کانالِ ورودی است.
            val cols: List<Pair<Float, Float>> = when (n) {
                3 -> listOf(1f to 0f, 0f to 1f, M3DB to M3DB)
                4 -> listOf(1f to 0f, 0f to 1f, M3DB to 0f, 0f to M3DB)
                5 -> listOf(1f to 0f, 0f to 1f, M3DB to M3DB, M3DB to 0f, 0f to M3DB)
                6 -> listOf(
                    1f to 0f, 0f to 1f, M3DB to M3DB, 0.5f to 0.5f, M3DB to 0f, 0f to M3DB,
                )
                7 -> listOf(
                    1f to 0f, 0f to 1f, M3DB to M3DB, 0.5f to 0.5f, M3DB to 0f, 0f to M3DB, 0.5f to 0.5f,
                )
                // ۸ و بالاتر: کانال‌های اضافه به‌تساوی به هر دو سو می‌روند.
                else -> listOf(
                    1f to 0f, 0f to 1f, M3DB to M3DB, 0.5f to 0.5f, M3DB to 0f, 0f to M3DB,
                    M3DB to 0f, 0f to M3DB,
                ) + List(n - 8) { 0.5f to 0.5f }
            }
            val left = FloatArray(n) { cols[it].first }
            val right = FloatArray(n) { cols[it].second }
            return arrayOf(left, right)
        }
    }
}
