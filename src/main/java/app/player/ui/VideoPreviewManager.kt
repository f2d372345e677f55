/*
 * Shows a preview thumbnail for a seek position by cropping one tile out of a single large preview
 * image. applyConfig parses a JSON description and either stores grid parameters or starts a
 * background download of a VTT cue list. bindViews finds the views, sizes the frame and loads the
 * whole image at full size into the ImageView. updateProgress then picks the tile for a position
 * and shifts the image with a matrix so that tile fills the frame. The image is loaded only in
 * bindViews, using whatever applyConfig left in place, and cues reach the list only through a post
 * to the main thread.
 */
package app.player.ui

import android.content.Context
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * 视频预览管理器 (VideoPreviewManager)。
 * 负责进度预览图（雪碧图/VTT）的加载和定位。
 */
class VideoPreviewManager(private val context: Context) {

    private var container: LinearLayout? = null
    private var previewFrame: FrameLayout? = null
    private var previewImage: ImageView? = null
    private var currentTimeView: TextView? = null
    private var totalTimeView: TextView? = null

    /**
     * True only after a config with a usable url; it gates both the image load and the tile
     * display.
     */
    private var hasPreview: Boolean = false
    private var previewUrl: String? = null
    private var vttUrl: String? = null
    private var vttReady: Boolean = false
    /**
     * "VTT" reads tiles from the parsed cues and draws them 1.8 times larger; any other value uses
     * the grid fields, and "ALGO" also shifts the index past 15 seconds.
     */
    private var type: String = "NONE"

    // 雪碧图参数
    private var thumbWidth: Int = 100
    private var thumbHeight: Int = 56
    private var columns: Int = 15
    /**
     * Only non-VTT configs overwrite these, with these defaults for missing keys; widths and
     * heights are image pixels, and intervalSeconds is the seconds of video per tile.
     */
    private var intervalSeconds: Int = 10

    /**
     * One tile, shown while the position is in [startMs, endMs) and cropped from the image at x, y
     * with size w by h.
     */
    data class VttCue(
        val startMs: Long,
        val endMs: Long,
        val x: Int,
        val y: Int,
        val w: Int,
        val h: Int,
    )

    /**
     * Read and replaced only on the main thread; the download builds a separate list and swaps it
     * in there.
     */
    private val cues = mutableListOf<VttCue>()

    fun bindViews(rootView: View) {
        container = rootView.findViewById(ViewIds.previewContainer)
        currentTimeView = rootView.findViewById(ViewIds.currentTimeText)
        totalTimeView = rootView.findViewById(ViewIds.totalTimeText)
        previewFrame = rootView.findViewById(ViewIds.previewFrame)
        previewImage = rootView.findViewById(ViewIds.previewImage)

        /**
         * The frame's parent must be a LinearLayout, because its layout params are cast to that
         * type. The size is the tile size in dp times the scale; e.g. 100×56 at density 2 gives a
         * 200×112 px frame. SIZE_ORIGINAL keeps the image at its own pixel size, so tile
         * coordinates line up with the bitmap.
         */
        if (hasPreview && !previewUrl.isNullOrEmpty() && previewFrame != null) {
            val density = context.resources.displayMetrics.density
            val layoutParams = previewFrame!!.layoutParams as LinearLayout.LayoutParams
            val scale = if (type == "VTT") 1.8f else 1.0f
            layoutParams.width = (thumbWidth * scale * density).toInt()
            layoutParams.height = (thumbHeight * scale * density).toInt()
            layoutParams.gravity = android.view.Gravity.CENTER_HORIZONTAL
            previewFrame!!.layoutParams = layoutParams
            
            Glide.with(context)
                .asBitmap()
                .load(previewUrl)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .into(previewImage!!)
        }
    }

    fun hide() {
        container?.visibility = View.GONE
    }

    /**
     * 解析并应用雪碧图/VTT 配置。
     */
    fun applyConfig(imagePreviewJson: String?) {
        // Every call first clears the previous preview. A failed or empty config therefore leaves
        // no preview, and an earlier VTT download for a different address can no longer install
        // its cues.
        hasPreview = false
        previewUrl = null
        vttUrl = null
        cues.clear()
        vttReady = false

        if (imagePreviewJson.isNullOrBlank() || imagePreviewJson == "null" || imagePreviewJson == "{}") {
            return
        }

        try {
            val obj = JSONObject(imagePreviewJson)
            previewUrl = obj.optString("url")
            // optString yields an empty string for a missing key, and the literal "null" is also
            // refused, so both mean no preview.
            if (!previewUrl.isNullOrEmpty() && previewUrl != "null") {
                hasPreview = true
                type = obj.optString("type", "ALGO")

                if (type == "VTT") {
                    vttUrl = obj.optString("vttUrl")
                    if (vttUrl?.isNotEmpty() == true) {
                        // The cue list is parsed on a background thread and handed over on the
                        // main thread. Until it is ready, updateProgress shows no VTT tile.
                        startVttDownload(vttUrl!!)
                    }
                } else {
                    thumbWidth = obj.optInt("w", 100)
                    thumbHeight = obj.optInt("h", 56)
                    columns = obj.optInt("cols", 15)
                    intervalSeconds = obj.optInt("interval", 10)
                }
            }
        } catch (e: Exception) {
            // Malformed JSON fails in the JSONObject constructor before any field is set, so it is
            // only logged and no preview is shown.
            Log.e("VideoPreviewManager", "雪碧图报文解析失败", e)
        }
    }

    /**
     * 根据当前进度和手势拖动进度，更新预览图的显示和位置。
     *
     * @param currentPosition 目标预览的毫秒级进度
     * @param totalTimeStr 视频总时长格式化字符串
     * @param currentTimeStr 当前预览的时间格式化字符串
     */
    fun updateProgress(
        currentPosition: Long,
        totalTimeStr: String,
        currentTimeStr: String
    ) {
        // Nothing happens until bindViews has found the container.
        if (container == null) return

        currentTimeView?.text = currentTimeStr
        totalTimeView?.text = totalTimeStr

        val frame = previewFrame
        if (hasPreview && previewImage != null && frame != null) {
            if (frame.visibility != View.VISIBLE) {
                frame.visibility = View.VISIBLE
            }

            val density = context.resources.displayMetrics.density
            var pw = thumbWidth
            var ph = thumbHeight
            val offX: Float
            val offY: Float

            if (type == "VTT") {
                if (!vttReady) return
                // Picks the cue covering the position, else the last cue that has already ended,
                // else the last cue. Example with cues [0,10000) and [10000,20000): 25000 ms takes
                // the second cue. If the first cue starts at 5000, a position of 2000 matches
                // neither rule and takes the last cue.
                val cue = cues.firstOrNull { currentPosition >= it.startMs && currentPosition < it.endMs }
                    ?: cues.lastOrNull { currentPosition >= it.endMs }
                    ?: cues.lastOrNull()
                if (cue != null) {
                    offX = cue.x.toFloat()
                    offY = cue.y.toFloat()
                    pw = cue.w
                    ph = cue.h
                } else {
                    offX = 0f
                    offY = 0f
                }
            } else {
                // Plain index: with a 10-second interval, 10000 ms is index 1.
                val seconds = (currentPosition / 1000).toInt()
                var idx = seconds / intervalSeconds

                // ALGO 模式下超过 15 秒后，索引按额外 15 秒计算
                if (type == "ALGO" && seconds > 15) {
                    idx = (seconds + 15) / intervalSeconds
                }

                // The index wraps row by row: with 15 columns, index 14 is column 14 of row 0 at
                // offset 1400 px for 100 px tiles, and index 16 is column 1 of row 1.
                val col = idx % columns
                val row = idx / columns
                offX = (col * thumbWidth).toFloat()
                offY = (row * thumbHeight).toFloat()
            }

            // Non-positive sizes from a cue fall back to the defaults, which keeps the scale
            // division below from dividing by zero.
            if (pw <= 0) pw = 100
            if (ph <= 0) ph = 56

            val scale = if (type == "VTT") 1.8f else 1.0f
            val targetWidth = (pw.toFloat() * scale * density).toInt()
            val targetHeight = (ph.toFloat() * scale * density).toInt()

            val lp = frame.layoutParams
            // Layout params are reassigned only when the size changes, since assigning them
            // requests a new layout.
            if (lp.width != targetWidth || lp.height != targetHeight) {
                lp.width = targetWidth
                lp.height = targetHeight
                frame.layoutParams = lp
            }

            // The matrix scales the whole image so one tile fills the frame, then moves the tile's
            // scaled corner to the origin. Example: a 100 px grid tile at density 2 gives scale 2,
            // and column 3 at offset 300 translates by -600.
            val scaleX = targetWidth.toFloat() / pw
            val scaleY = targetHeight.toFloat() / ph

            val matrix = Matrix()
            matrix.postScale(scaleX, scaleY)
            matrix.postTranslate(-offX * scaleX, -offY * scaleY)

            previewImage?.imageMatrix = matrix
        } else {
            // Without a preview, only the time labels are shown.
            previewFrame?.visibility = View.GONE
        }

        container?.visibility = View.VISIBLE
    }

    /**
     * Keeps the network read off the main thread.
     */
    private fun startVttDownload(vttUrl: String) {
        Thread { downloadVtt(vttUrl, this) }.start()
    }

    private fun downloadVtt(targetUrl: String, manager: VideoPreviewManager) {
        try {
            val url = URL(targetUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "GET"

            // An error status makes reading the input stream throw, which ends in the catch with
            // nothing handed over.
            val inputStream = connection.inputStream
            val content = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), 8192).use { it.readText() }

            // Timing lines must carry hours, as in 00:01:05.250 --> 00:01:10.000; a timestamp
            // written without hours does not match, and the tile below it is skipped.
            val timeMatcher = Regex("(\\d+):(\\d{2}):(\\d{2})\\.(\\d{3})\\s*-->\\s*(\\d+):(\\d{2}):(\\d{2})\\.(\\d{3})")
            // The coordinates may sit anywhere in the line, such as a trailing xywh=0,0,160,90.
            val coordsMatcher = Regex("xywh=(\\d+),(\\d+),(\\d+),(\\d+)")

            var currentStart = -1L
            var currentEnd = -1L
            val parsed = mutableListOf<VttCue>()

            // Splitting on "\n" and trimming each line also drops a trailing "\r".
            val lines = content.split("\n")
            for (line in lines) {
                val trimmedLine = line.trim()

                val timeMatch = timeMatcher.find(trimmedLine)
                if (timeMatch != null) {
                    val g = timeMatch.groupValues
                    currentStart = parseTimestamp(g[1], g[2], g[3], g[4])
                    currentEnd = parseTimestamp(g[5], g[6], g[7], g[8])
                    continue
                }

                val coordsMatch = coordsMatcher.find(trimmedLine)
                // A coordinates line counts only after a timing line; resetting currentStart
                // afterwards means a second coordinates line under the same timing is ignored.
                if (coordsMatch != null && currentStart != -1L) {
                    val g = coordsMatch.groupValues
                    parsed.add(
                        VttCue(
                            startMs = currentStart,
                            endMs = currentEnd,
                            x = g[1].toInt(),
                            y = g[2].toInt(),
                            w = g[3].toInt(),
                            h = g[4].toInt()
                        )
                    )
                    currentStart = -1L
                }
            }
            // The cues are handed over on the main thread, where applyConfig and updateProgress run,
            // and only while this address is still the configured one. The cue list counts as
            // ready only when at least one cue was parsed.
            Handler(Looper.getMainLooper()).post {
                if (manager.vttUrl == targetUrl && parsed.isNotEmpty()) {
                    manager.cues.clear()
                    manager.cues.addAll(parsed)
                    manager.vttReady = true
                }
            }
        } catch (e: Exception) {
            Log.e("VideoPreviewManager", "VTT 地图下载或解析失败", e)
        }
    }

    private fun parseTimestamp(h: String, m: String, s: String, ms: String): Long {
        // Example: "00", "01", "05", "250" gives 60000 + 5000 + 250 = 65250 ms.
        return h.toLong() * 3600000L + m.toLong() * 60000L + s.toLong() * 1000L + ms.toLong()
    }
}
