package kr.galrirel.keeper.v2.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kr.galrirel.keeper.v2.App

/**
 * 화면 캡처 및 저장 유틸리티
 * - 캡처 → 리사이즈 → 저장 로직 공통화
 * - ScreenCaptor를 통한 디스플레이 캡처
 */
object ScreenCaptureUtil {

    const val DEFAULT_CAPTURE_SIZE = 128
    const val SCREEN_COMMAND_CAPTURE_SIZE = 480

    /**
     * 화면 캡처 후 PNG 파일로 저장
     *
     * @param targetSize 리사이즈할 이미지 크기 (DEFAULT_CAPTURE_SIZE, SCREEN_COMMAND_CAPTURE_SIZE 등)
     * @param fileName 저장할 파일명
     * @param tempSuffix 임시 파일명에 추가할 접미사
     * @return 저장 성공 시 저장된 파일, 실패 시 null
     */
    fun captureScreenAndSave(
        targetSize: Int,
        fileName: String,
        tempSuffix: String = ""
    ): File? {
        var tempFile: File? = null
        var originalBitmap: Bitmap? = null

        try {
            val saveDir = App.SCREEN_FOLDER
            if (!saveDir.exists()) {
                saveDir.mkdirs()
            }

            tempFile = ScreenCaptor.createTempFile(saveDir, tempSuffix)
            originalBitmap = ScreenCaptor.captureBitmap(tempFile)

            if (originalBitmap == null) {
                return null
            }

            val resultFile = File(saveDir, fileName)
            val resizedBitmap = resizeWithLetterbox(originalBitmap, targetSize)

            // An existing file with the same name is overwritten.
            FileOutputStream(resultFile).use { fos ->
                resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }

            return resultFile

        } catch (e: Exception) {
            // Any failure is reported only as null; the caller cannot tell capture errors from
            // write errors.
            return null
        } finally {
            // Runs on every exit, including the null-bitmap return, so the capture bitmap is
            // released and the temp file removed.
            originalBitmap?.recycle()
            tempFile?.let { if (it.exists()) it.delete() }
        }
    }

    /**
     * 저장할 파일명 생성
     *
     * @param infoFileName 사용자가 지정한 파일명 (null 또는 공백이면 날짜 기반 생성)
     * @return 완성된 파일명
     */
    fun generateFileName(infoFileName: String?): String {
        // A blank or null name falls back to the day's date, so two such captures on one day share
        // a file name and the later one overwrites the earlier.
        return infoFileName?.takeIf { it.isNotBlank() }
            ?: SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date()) + ".png"
    }

    /**
     * 비트맵을 지정 크기로 리사이즈 (레터박스 스타일)
     * - 원본 비율 유지하며 맞춤
     * - 남은 공간은 투명 채움
     */
    private fun resizeWithLetterbox(source: Bitmap, targetSize: Int): Bitmap {
        // Always a square canvas; ARGB_8888 keeps the unpainted margins transparent in the saved
        // PNG.
        val result = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        val srcW = source.width.toFloat()
        val srcH = source.height.toFloat()
        // The smaller ratio fits the whole source inside the square, e.g. 1920x1080 into 128 gives
        // scale 0.0667, drawn 128x72.
        val scale = minOf(targetSize.toFloat() / srcW, targetSize.toFloat() / srcH)

        val scaledW = srcW * scale
        val scaledH = srcH * scale
        // Centres the scaled image; for 128x72 the margins are 28 px above and below, none at the
        // sides.
        val left = (targetSize - scaledW) / 2f
        val top = (targetSize - scaledH) / 2f

        val destRect = RectF(left, top, left + scaledW, top + scaledH)
        // A null source rect draws the whole bitmap, scaled into destRect.
        canvas.drawBitmap(source, null, destRect, paint)

        return result
    }
}
